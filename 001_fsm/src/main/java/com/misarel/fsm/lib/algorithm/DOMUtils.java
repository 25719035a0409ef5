/*
 * Reads and writes the parameter, cover data and message XML through the DOM, keeping every value
 * as element text. Parsing and new documents each use a freshly made builder; building goes
 * through createElement or ElementBuilder, which writes arrays and collections as nested "item"
 * children; serialize writes a Document or an Element through the Xerces XMLSerializer. Text read
 * back by getText and the number getters must be plain decimal, since they trim and then parse it.
 */
package com.misarel.fsm.lib.algorithm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the parameter, cover data and message XML. All data lives in element text;
 * lists are written as "item" children, which BaseParam reads back.
 */
public final class DOMUtils {

	private DOMUtils() {
	}

	/**
	 * @return the text content of the element, "" when it has none (never null)
	 */
	public static String getText(final Element e) {
		// getTextContent joins the text of all descendants, so for an element holding item
		// children this returns their texts run together; the null guard lets the number getters
		// call trim without a check.
		final String text = e.getTextContent();
		return text == null ? "" : text;
	}

	public static int getInt(final Element e) {
		// A missing or non-numeric value throws NumberFormatException; surrounding whitespace from
		// indented files is removed first.
		return Integer.parseInt(getText(e).trim());
	}

	public static double getDouble(final Element e) {
		return Double.parseDouble(getText(e).trim());
	}

	public static byte getByte(final Element e) {
		return Byte.parseByte(getText(e).trim());
	}

	/**
	 * Iterates the Element children of e in document order; other nodes are skipped.
	 */
	public static Iterator<Element> childIterator(final Element e) {
		return childElements(e).iterator();
	}

	public static int countChildElements(final Element e) {
		return childElements(e).size();
	}

	/**
	 * Walks the direct children only, skipping text, comment and other node types. The result is a
	 * fresh list, so iterating it is unaffected by later changes to the DOM, and removing through
	 * the iterator does not change the document.
	 */
	private static List<Element> childElements(final Element e) {
		final List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static DocumentBuilder newBuilder() {
		try {
			// A new factory and builder are made on each call, so nothing is shared between
			// threads; the checked configuration exception becomes an unchecked one so callers
			// need not declare it.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (final ParserConfigurationException e) {
			throw new IllegalStateException("DOMUtils: no XML parser: " + e.getMessage(), e);
		}
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	/**
	 * Parses the stream; the stream is not closed.
	 */
	public static Document parse(final InputStream in) throws SAXException, IOException {
		// The caller owns the stream and must close it after this returns or throws.
		return newBuilder().parse(in);
	}

	public static Document parse(final InputSource src) throws SAXException, IOException {
		return newBuilder().parse(src);
	}

	/**
	 * @return {@code <tag>text</tag>}, not attached
	 */
	public static Element createElement(final Document d, final String tag, final String text) {
		final Element e = d.createElement(tag);
		// A null text leaves the element empty, e.g. <tag/>, which getText reads back as "".
		if (text != null) {
			e.appendChild(d.createTextNode(text));
		}
		return e;
	}

	/**
	 * @return {@code <tag><item>s1</item>...</tag>}, not attached
	 */
	public static Element createElement(final Document d, final String tag, final Collection<String> items) {
		final Element e = d.createElement(tag);
		if (items != null) {
			// Each string becomes its own item child; a null string gives an empty item, and a
			// null collection gives an element with no children.
			for (final String s : items) {
				e.appendChild(createElement(d, "item", s));
			}
		}
		return e;
	}

	public static void serialize(final Node n, final Writer w) throws IOException {
		serialize(n, w, new OutputFormat());
	}

	public static void serialize(final Node n, final Writer w, final OutputFormat f) throws IOException {
		final XMLSerializer ser = new XMLSerializer(w, f);
		serialize(ser, n);
	}

	/**
	 * Writes the document to a file as ISO-8859-1 with indentation.
	 */
	public static void serialize(final Document d, final String fileName) throws IOException {
		final OutputStream out = new FileOutputStream(fileName);
		try {
			// The arguments are the output method, the encoding and indenting on; characters
			// outside ISO-8859-1 are left to the serializer to handle.
			final XMLSerializer ser = new XMLSerializer(out, new OutputFormat("XML", "ISO-8859-1", true));
			serialize(ser, d);
		} finally {
			// Closed in finally, so the file handle is released even when serialization throws.
			out.close();
		}
	}

	/** The node is a Document or an Element. */
	private static void serialize(final XMLSerializer ser, final Node n) throws IOException {
		ser.asDOMSerializer();
		if (n instanceof Document) {
			ser.serialize((Document) n);
		} else {
			// Any node that is neither a Document nor an Element fails here with
			// ClassCastException.
			ser.serialize((Element) n);
		}
	}

	/**
	 * Builds one element and appends children to it. A null text or array gives an empty child.
	 */
	public static class ElementBuilder {
		private final Document doc;
		private final Element element;

		public ElementBuilder(final Document doc, final String tagName) {
			this.doc = doc;
			this.element = doc.createElement(tagName);
		}

		public Element getElement() {
			return element;
		}

		public void child(final Element e) {
			element.appendChild(e);
		}

		public void child(final String tag, final String text) {
			element.appendChild(createElement(doc, tag, text));
		}

		/**
		 * Wraps an existing element in a new tag, e.g. <tag><e/></tag>; under the DOM rules e must
		 * belong to doc or appendChild throws.
		 */
		public void child(final String tag, final Element e) {
			final Element c = doc.createElement(tag);
			c.appendChild(e);
			element.appendChild(c);
		}

		public void child(final String tag, final Collection<String> c) {
			element.appendChild(createElement(doc, tag, c));
		}

		public void child(final String tag, final byte[] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				// Each byte is written in decimal, e.g. -5 as "-5"; a null array gives an empty
				// tag, as in every array overload here.
				c.appendChild(createElement(doc, "item", Byte.toString(v[i])));
			}
			element.appendChild(c);
		}

		public void child(final String tag, final int[] v) {
			element.appendChild(items(tag, v));
		}

		/** Each value is a time in millis, written as BaseParam.getTimeString (read by getTimeInMillisArrayFromElement). */
		public void child(final String tag, final long[] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				c.appendChild(createElement(doc, "item", BaseParam.getTimeString(v[i])));
			}
			element.appendChild(c);
		}

		public void child(final String tag, final double[] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				// Double.toString may write exponent form, e.g. 1.0E10, which Double.parseDouble
				// reads back.
				c.appendChild(createElement(doc, "item", Double.toString(v[i])));
			}
			element.appendChild(c);
		}

		public void child(final String tag, final BigDecimal[] v) {
			element.appendChild(items(tag, v));
		}

		public void child(final String tag, final int[][] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				// Each row becomes one item that holds its own items, so {{1,2},{3}} gives two
				// item rows, the first with items 1 and 2; a null row gives an empty item.
				c.appendChild(items("item", v[i]));
			}
			element.appendChild(c);
		}

		public void child(final String tag, final BigDecimal[][] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				c.appendChild(items("item", v[i]));
			}
			element.appendChild(c);
		}

		private Element items(final String tag, final int[] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				c.appendChild(createElement(doc, "item", Integer.toString(v[i])));
			}
			return c;
		}

		private Element items(final String tag, final BigDecimal[] v) {
			final Element c = doc.createElement(tag);
			for (int i = 0; v != null && i < v.length; i++) {
				// A null entry gives an empty item, which keeps the positions of the other
				// entries.
				c.appendChild(createElement(doc, "item", v[i] == null ? null : v[i].toString()));
			}
			return c;
		}
	}
}
