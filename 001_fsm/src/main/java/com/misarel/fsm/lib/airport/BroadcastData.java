/*
 * Holds one received broadcast as XML text and parses it on demand. Every getter except
 * getTimeReceived and toString checks xmlParsed and calls parseXML, which hands top-level elements
 * to parseElement. The header supplies the file name and the update time. The update time also
 * becomes the reference time given to each ControlledElement built from the program list. FCA
 * definitions and programs end up in read-only lists.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A class for parsing & storing broadcast data
 *
 */
public class BroadcastData extends XmlData implements Serializable
{
	public final static String HEADER_TAG = "HEADER";
	public final static String CURRENT_PROGRAMS_TAG = "CURRENT_PROGRAMS";
	public final static String CURRENT_FCAS_TAG = "CURRENT_FEAS_FCAS";
    
	public final static String UPDATE_TIME_TAG = "UPDATE_TIME";
	public final static String FILE_NAME_TAG = "FILE_NAME";

	public final static String FCA_TAG = "FCA";
	public final static String CTL_ELEM_TAG = "CTL_ELEM";
	
	static final long serialVersionUID = 4539655483446025676L;

	/**
	 * Not transient, unlike the parsed fields, so serialization keeps it while they are not
	 * written.
	 */
	final long timeReceived;

	private transient String fileName;
	private transient long updateTime;
	
	private transient List currentFcas;
	private transient List currentPrograms;
    
	/**
	 * Creates a BroadcastData from the XML text. The contents are parsed on request.
	 * @param xmlString The broadcast XML
	 * @param timeReceived The time the broadcast was received
	 */
	public BroadcastData(String xmlString, long timeReceived)
	{
		super(xmlString);
		this.timeReceived = timeReceived;
	}
	
	public String getFileName()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return fileName;
	}
	
	public long getUpdateTime()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return updateTime;
	}
	
	public List getCurrentFcas()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return currentFcas;
	}

	public List getCurrentPrograms()
	{
		if (!xmlParsed) {
			parseXML();
		}
		return currentPrograms;
	}

	public long getTimeReceived()
	{
		return timeReceived;
	}
	
	@Override
    public String toString()
    {
        return "BroadcastData<" + getFileName() + '>';
    }
	
	@Override
	protected void init(){
		super.init();
		// Values kept when the matching tag is not parsed, so getCurrentFcas and
		// getCurrentPrograms can return null for a broadcast without that section.
		fileName = "fsm_broadcast";
        updateTime = FlightTime.BAD_TIME_IN_MILLIS;
        currentFcas = null;
        currentPrograms = null;
	}
	
	@Override
	protected void parseElement(String name, Element element){
		// Top-level tags other than these three are ignored.
		if(name.equals(HEADER_TAG)){
			parseHeader(DOMUtils.childIterator(element));
		} else if(name.equals(CURRENT_FCAS_TAG)){
			parseFcas(DOMUtils.childIterator(element));
		} else if(name.equals(CURRENT_PROGRAMS_TAG)){
			parsePrograms(DOMUtils.childIterator(element));
		}
	}
	
	private void parseHeader(Iterator it){
		while(it.hasNext()){
			final Element headerElem = (Element)it.next();
			final String headerElemName = headerElem.getTagName();
                        
			if (headerElemName.equals(FILE_NAME_TAG)) {
				fileName = DOMUtils.getText(headerElem);
			} else if (headerElemName.equals(UPDATE_TIME_TAG)) {
				final String updTime = DOMUtils.getText(headerElem).trim();
				updateTime = parseTime(updTime);
				// refTime is replaced here, so HEADER must come before CURRENT_PROGRAMS for the
				// programs to be built with this broadcast's update time; otherwise they get
				// whatever refTime held before.
				refTime = new FlightTime(updateTime);
			}
		}
	}
	
	private void parseFcas(Iterator it){
		ArrayList fcas = new ArrayList();
		while(it.hasNext()){
			Element fcaElem = (Element)it.next();
			// Children with other tag names are skipped; once this section is parsed the list may
			// be empty but is not null.
			if(fcaElem.getTagName().equals(FCA_TAG)) {
				fcas.add(new ElementDefinition(fcaElem));
			}
		}
		// Trimming and wrapping make the stored list compact and read-only for callers.
		fcas.trimToSize();
		currentFcas = Collections.unmodifiableList(fcas);
	}
	
	private void parsePrograms(Iterator it){
		ArrayList programs = new ArrayList();
		while(it.hasNext()){
			Element progElem = (Element)it.next();
			if(progElem.getTagName().equals(CTL_ELEM_TAG)){
				programs.add(new ControlledElement(progElem, refTime));
			}
		}
		programs.trimToSize();
		currentPrograms = Collections.unmodifiableList(programs);
	}
}
