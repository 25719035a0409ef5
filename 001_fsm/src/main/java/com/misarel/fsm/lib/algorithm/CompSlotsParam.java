package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class extends the Compress (Slots) data structures
 * defined in the base class and provides methods to load the parameters from
 * XML and return the parameters as XML.
 */
public class CompSlotsParam extends CompParam {

	public static String ROOT_TAG = "Compress_Slots_Param";
	private GdpParam gdpParam;
	
	/**
	 * Constructor that acquires the information from the {@link ArrivalAirport} object.
	 * @param apt The associated {@link ArrivalAirport}.
	 */
	public CompSlotsParam (ArrivalAirport apt) {
		super(apt);
		// The parameters come from the actual GDP; when there is none, every time field keeps its
		// base-class default and isValid() returns false.
		gdpParam = (GdpParam)apt.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
		
		if (gdpParam != null) {
			elementName = apt.getElementName();
			elementType = apt.getElementType();
			adlTime = apt.getUpdateTime();
			dataTime = adlTime.getTimeInMillis();
			startTime = gdpParam.cumlStart;
			
			// The start is clamped to the data update time, so a program that began earlier is
			// compressed only from the current time forward.
			if (startTime < apt.getUpdateTime().getTimeInMillis())
				startTime = apt.getUpdateTime().getTimeInMillis();
			
			endTime = gdpParam.cumlEnd;
			cumlStart = gdpParam.cumlStart;
			cumlEnd = gdpParam.cumlEnd;
			// Compression always runs to the end of the GDP's cumulative window for slot
			// compression.
			setCompressEnd(true);
			
			delayMode = gdpParam.delayMode;
		}
	}
	
	/**
	 * Constructor that uses an DOM representation of a Compress (Slots)
	 * parameter set.
	 * @param elem An Element containing the Compress (Slots)
	 * parameter set.
	 * @param newTime The time that the elements are generated if it is different than
	 * the time included in XML data. If the time is not need then set it to null.
	 */
	public CompSlotsParam (Element elem, FlightTime newTime) {
		super(elem, newTime);
	}
	
	/**
	 * Returns the unique name of the object's root tag.
	 * 
	 * @return The root tag.
	 */
	public String getRootTag() {
		return ROOT_TAG;
	}
	
	/**
	 * Loads the data from the DOM element supplied into this object.
	 * 
	 * @param elem The DOM element to parse.
	 * @throws IllegalArgumentException If the element is malformed or does
	 * not contain the proper element tag.
	 */
	public void loadElement (Element elem) throws IllegalArgumentException {
		if (elem == null)
			throw new IllegalArgumentException("CompSlotsParam.loadElement: element is null");
		
		if (!elem.getTagName().equals(ROOT_TAG))
			throw new IllegalArgumentException("CompSlotsParam.loadElement: element is not " + ROOT_TAG);	
		
		// The only accepted child is the base CompParam element; any other tag aborts the whole
		// load.
		for (Iterator it = DOMUtils.childIterator(elem); it.hasNext();) {
			Element child = (Element)it.next();
			String childTag = child.getTagName();
			
			try {
				if (childTag.equals(CompParam.ROOT_TAG)) {
					super.loadElement(child);
				} else {
					throw new IllegalArgumentException("CompSlotsParam.loadElement: " + 
							"unrecognized element \"" + childTag + "\"");
				}
			} catch (NumberFormatException e) {
				// Number parse errors are rethrown as IllegalArgumentException with the tag and
				// raw text, so callers only have to handle one exception type.
				throw new IllegalArgumentException(": CompSlotsParam.loadElement: " + childTag
						+ ": malformed number: " + "\"" + DOMUtils.getText(child) + "\": "
						+ e.toString());
			}       
		}           
	}
	
	/**
	 * Returns this object as a DOM Element.
	 * 
	 * @param doc The DOM document used to generate the element.
	 * @return The element.
	 */		
	public Element getElement (Document doc) {
		return getElement (doc, true);
	}
	    
	/**
	 * Returns this object as a DOM Element.
	 * @param deep Whether to include all the elements of the parameter set in the element.
	 * @param doc The DOM document used to generate the element.
	 * @return The element.
	 */
	public Element getElement (Document doc, boolean deep) {		
		Element elem = doc.createElement(getRootTag());
		// The base parameters are nested inside this root tag, matching the structure that
		// loadElement expects.
		elem.appendChild(super.getElement(doc, deep));
		
		return elem;
	}
	
	/**
	 * Gets the associated Gdp Program parameter.
	 * @return The associated {@link GdpParam}.
	 */
	public GdpParam getAssociatedGdpParam() {
		return gdpParam;
	}
	
	/**
	 *  Returns the absolute end time of the parameters.
	 *  @return The cumulative end time.
	 */
	public long getEndTimeInMillis() {
		return endTime;
	}
	
	/**
	 * Checks to see if the slots were issued under Gdp Rates.
	 * @return True: Slots were issued Under Gdp Rate. False: Otherwise.
	 */
	public boolean isValid () {
		// Slots count as GDP-rate slots only when a GDP exists and it is not issuing DAS delays.
		if (gdpParam == null || gdpParam.isDAS())
			return false;
		else
			return true;
	}
	
	public BaseModel constructModelInstance(ArrivalAirport airport) {
		return new CompSlots(airport, this);
	}
	
	/**
	 * Initialize data structures.
	 */
	protected void init() {
		super.init();
		compType = CompType.SLOTS;
	}
}
