/*
 * Holds one controlled element, airport or FCA, as XML and parses it on first access into its
 * name, type, times and program lists. Every getter checks xmlParsed and calls the synchronized
 * parseXML, which re-checks the flag under the lock and then makes the program lists read-only.
 * Each PROGRAM child is condensed by parseProgram into a one-line description and filed under
 * active, proposed or old according to its status. AirportInfoDB uses the type and name to attach
 * an instance to the matching airport or FCA entry.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Class for parsing & storing controlled element data<br>
 *
 */
public class ControlledElement extends XmlData implements Serializable
{
    public final static String ELEMENT_NAME_TAG  = "ELEM_NAME";
    public final static String ELEMENT_TYPE_TAG  = "ELEM_TYPE";
    public final static String ISSUED_TIME_TAG  = "ISSUED";
    public final static String MODIFIED_TIME_TAG  = "LAST_MODIFIED";
    public final static String START_TIME_TAG  = "CUM_START";
    public final static String END_TIME_TAG  = "CUM_END";
    public final static String PROGRAM_TAG  = "PROGRAM";
    public final static String PROG_TYPE_TAG  = "PROG_TYPE";
    public final static String PROG_NAME_TAG  = "PROG_NAME";
    public final static String PROG_START_TAG  = "PROG_START";
    public final static String PROG_END_TAG  = "PROG_END";
    public final static String PROG_STATUS_TAG  = "PROG_STATUS";
	
	public static final long serialVersionUID = 6793856929503153053L;

	/**
	 * All parsed fields are transient and so are not written by serialization.
	 */
	private transient String elementName;
	private transient ArrivalAirport.ElementType elementType;
	private transient long issuedTime;
	private transient long lastModifiedTime;
	private transient long cumStartTime;
	private transient long cumEndTime;

	private transient List<String> proposedPrograms;
	private transient List<String> activePrograms;
	private transient List<String> oldPrograms;
    
	/**
	 * Creates a ControlledElement from XML text. The contents are parsed on request.
	 * @param xmlString The controlled element XML
	 */
	public ControlledElement(String xmlString, FlightTime refTime)
	{
		super(xmlString);
		// refTime is stored in the inherited field right away, before any getter triggers parsing
		// of the time tags.
		this.refTime = refTime;
	}
	
	/**
	 * Creates a ControlledElement from an XML element. The contents are parsed on request.
	 * @param ctlElem The controlled element XML element
	 */
	public ControlledElement(Element ctlElem, FlightTime refTime)
	{
		super(ctlElem);
		this.refTime = refTime;
	}
	
	public List<String> getActivePrograms()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return activePrograms;
	}

	public long getCumEndTime()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return cumEndTime;
	}

	public long getCumStartTime()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return cumStartTime;
	}

	public String getElementName()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return elementName;
	}

	public ArrivalAirport.ElementType getElementType()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return elementType;
	}

	public long getIssuedTime()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return issuedTime;
	}
	
	public long getLastModifiedTime()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return lastModifiedTime;
	}

	public List<String> getOldPrograms()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return oldPrograms;
	}

	public List<String> getProposedPrograms()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return proposedPrograms;
	}

	public boolean hasActiveProgram()
	{
		if (!xmlParsed) {
			parseXML();
		}
		// Null and empty both count as no active program; the list is null when no PROGRAM had
		// status ACTIVE.
		return (activePrograms!=null && activePrograms.size()>0);
	}
	
	public boolean hasProposedProgram()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return (proposedPrograms!=null && proposedPrograms.size()>0);
	}
	
	@Override
	protected void init(){
		super.init();
		elementName = null;
		elementType = null;
        // BAD_TIME_IN_MILLIS and null mark values whose tag was absent; each program list stays
        // null unless at least one program of that status is found.
        issuedTime = FlightTime.BAD_TIME_IN_MILLIS;
        lastModifiedTime = FlightTime.BAD_TIME_IN_MILLIS;
        cumStartTime = FlightTime.BAD_TIME_IN_MILLIS;
        cumEndTime = FlightTime.BAD_TIME_IN_MILLIS;
        proposedPrograms = null;
        activePrograms = null;
        oldPrograms = null;
	}
	
	@Override
	protected synchronized void parseXML(){
		// Getters test xmlParsed without the lock, so two threads can both reach this method; the
		// re-check keeps a thread arriving after parsing from parsing and wrapping again.
		if(!xmlParsed){
			super.parseXML();
			// Wrapping comes after super.parseXML because parseProgram appends to these lists
			// during parsing; afterwards callers get read-only views.
			if (activePrograms!=null) {
				activePrograms = Collections.unmodifiableList(activePrograms);
			}
			if (proposedPrograms!=null) {
				proposedPrograms = Collections.unmodifiableList(proposedPrograms);
			}
			if (oldPrograms!=null) {
				oldPrograms = Collections.unmodifiableList(oldPrograms);
			}
		}
	}
	
	@Override
	protected void parseElement(String name, Element element){
		if (name.equals(ELEMENT_NAME_TAG)) {
			elementName = DOMUtils.getText(element);
		}
		else if(name.equals(ELEMENT_TYPE_TAG)){
			// In AirportInfoDB.updateCtlInfo this type decides whether the name is looked up as an
			// airport or as an FCA.
			elementType = ArrivalAirport.ElementType.getElementType(DOMUtils.getText(element));
		}
		else if (name.equals(ISSUED_TIME_TAG)) {
			issuedTime = parseTime(DOMUtils.getText(element).trim());
		}
		else if (name.equals(MODIFIED_TIME_TAG)) {
			lastModifiedTime = parseTime(DOMUtils.getText(element).trim());
		}
		else if (name.equals(START_TIME_TAG)) {
			cumStartTime = parseTime(DOMUtils.getText(element).trim());
		}
		else if (name.equals(END_TIME_TAG)) {
			cumEndTime = parseTime(DOMUtils.getText(element).trim());
		}
		else if(name.equals(PROGRAM_TAG)){
			parseProgram(DOMUtils.childIterator(element));
		}
	}

	private void parseProgram(Iterator progElemIter){
        String startStr;
        String endStr;
        final StringBuffer sb = new StringBuffer();
		// Defaults for missing child tags: "UNKNOWN" text and BAD_TIME_IN_MILLIS times. A program
		// without PROG_STATUS therefore has status "UNKNOWN" and lands in oldPrograms.
		String pType = "UNKNOWN";
		String pName = "UNKNOWN";
		String progStatus = "UNKNOWN";
		long pStartTime = FlightTime.BAD_TIME_IN_MILLIS;
		long pEndTime = FlightTime.BAD_TIME_IN_MILLIS;                    
		while(progElemIter.hasNext()){
			final Element progElem = (Element)progElemIter.next();
			final String progElemName = progElem.getTagName();
			// PROG_TYPE is tested on its own; the chain below handles the other tags, and
			// unrecognised children are ignored.
			if (progElemName.equals(PROG_TYPE_TAG)) {
				pType = DOMUtils.getText(progElem);
			} 					
			if (progElemName.equals(PROG_NAME_TAG)) {
				pName = DOMUtils.getText(progElem);
			} else	if (progElemName.equals(PROG_START_TAG)) {
				startStr = DOMUtils.getText(progElem).trim();
				pStartTime = parseTime(startStr);
			} else if (progElemName.equals(PROG_END_TAG)) {
				endStr = DOMUtils.getText(progElem).trim();
				pEndTime = parseTime(endStr);
			} else if (progElemName.equals(PROG_STATUS_TAG)) {
				progStatus = DOMUtils.getText(progElem);
			}
		}
		
		// Add the program description to the list matching its status
		List<String> activeProgList;
		// The status match is exact and case-sensitive: only "ACTIVE" and "PROPOSED" are singled
		// out, and any other value, "active" included, goes to oldPrograms.
		if ("ACTIVE".equals(progStatus)) {
			if (activePrograms==null) {
				activePrograms = new LinkedList<String>();
			}
			activeProgList = activePrograms;
		}
		else if ("PROPOSED".equals(progStatus)) {
			if (proposedPrograms==null) {
				proposedPrograms = new LinkedList<String>();
			}
			activeProgList = proposedPrograms;
		}
		else { // Any other status
			if (oldPrograms==null) {
				oldPrograms = new LinkedList<String>();
			}
			activeProgList = oldPrograms;
		}

		// Example: PROG_TYPE "T1", PROG_NAME "P1" and PROG_STATUS "ACTIVE" give "T1 P1 ACTIVE (",
		// then the start time's text, " - ", the end time's text and ")", and this string is added
		// to activePrograms.
		sb.append(pType).append(' ').append(pName).append(' ').append(progStatus);
		FlightTime flightTimeObj = new FlightTime(pStartTime);
		sb.append(" (").append(flightTimeObj);
		// One FlightTime object serves both times: append has already turned the start time into
		// text, so resetting it to the end time leaves what was written unchanged.
		flightTimeObj.setTime(pEndTime);
		sb.append(" - ").append(flightTimeObj).append(')');
        activeProgList.add(sb.toString());
	}
}
