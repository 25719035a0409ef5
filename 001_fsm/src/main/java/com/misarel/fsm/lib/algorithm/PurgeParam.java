package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Script "parameters" (inputs) for a Purge program
 * 
 *  
 */
public class PurgeParam extends BaseParam {

	private static final long serialVersionUID = -4104421964313020007L;

	/** Element used for loading and saving */
	public static String PURGE_ROOT_TAG = "Purge_Parameters";
			
	/**
	 * Leading keyword of the text written by toString.
	 */
	public static final String PGM_TERMINATED = "PGM_TERMINATED";

	/**
	 * Month, day, hour, minute, second format; toString appends Z after it.
	 */
	private static final String TMF_CNX = "MMddHHmmss";

	/**
	 * Constructor
	 */
	public PurgeParam() {
		super();
	}
	
	/**
	 * Constructor
	 *
	 * @param fileName name of file to read parameters from
	 */
	public PurgeParam(String fileName) {
		super(fileName);
	}
	
	/**
	 * Construct Purge Parameters for the specified arrival airport.
	 * 
	 * @param arrivalAirport
	 */
	public PurgeParam(ArrivalAirport arrivalAirport) {
		super(arrivalAirport);
		
		// Same precedence as Purge.runModel: a GDP wins over a ground stop.
		if (arrivalAirport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			setOperationType(BaseModel.GDP_CNX);
			
		} else if (arrivalAirport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			setOperationType(BaseModel.GS_CNX);
			
		} else {
			// make it a gdp cancel op
			setOperationType(BaseModel.GDP_CNX);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#PurgeParam(
	 * org.w3c.dom.Element, com.misarel.fsm.lib.flt.FlightTime)
	 */
	public PurgeParam(Element rootElement, FlightTime fsmSoftwareReleaseTime) {
		super(rootElement, fsmSoftwareReleaseTime);
	}

		/**
	 * Constructor
	 * 
	 * @param cnxDate
	 * @param reportTime
	 * @param pgname The short name of this program
	 * @param type
	 */
	public PurgeParam(String pgname,
					  FlightTime reportTime,
					  String cnxDate,
			          FlightTime updateTime,
					  ArrivalAirport.ParamType programActionType) {
		this(pgname, reportTime, cnxDate, updateTime);
		setProgramActionType(programActionType);
	}

		/**
	 * Constructor
	 * 
	 * @param cnxDate
	 * @param reportTime
	 * @param pgname The short name of this program
	 */
	public PurgeParam(String pgname,
					  FlightTime reportTime,
					  String cnxDate,
				      FlightTime updateTime) {
		super(pgname, reportTime, cnxDate, updateTime);
	}

		/*
	 * (non-Javadoc)
	 * 
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#getElement(org.w3c.dom.Document)
	 */
	public Element getElement(Document doc) {
		return getElement(doc, true);
	}

	/**
	 * Return a DOM element for this object's saved data of type only specified by param controlFlag
	 * @param document
	 * @param controlFlag
	 * @return Element
	 */
	public Element getElement(Document document, boolean controlFlag) {
		DOMUtils.ElementBuilder builder = new DOMUtils.ElementBuilder(document, getRootTag());
		
		builder.child(super.getElement(document, controlFlag));
		
		return builder.getElement();
	}
	
		/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#getRootTag()
	 */
	public String getRootTag() {
		return PURGE_ROOT_TAG;
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#checkValid(java.util.List)
	 */
	public boolean checkValid(List<StringBuffer> warningList) {
		// Purge has no parameters of its own to validate.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#check4Warnings(com.misarel.fsm.lib.airport.ArrivalAirport)
	 */
	public List<StringBuffer> check4Warnings(ArrivalAirport arrivalAirport) {
		// Returns null, not an empty list, so callers must handle null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#check4Errors(com.misarel.fsm.lib.airport.ArrivalAirport)
	 */
	public List<StringBuffer> check4Errors(ArrivalAirport arrivalAirport) {
		// The only error is that neither a GDP nor a ground stop is active.
		List errorList = new ArrayList();
		
		if (arrivalAirport.getGdpParamFlag() != ArrivalAirport.ParamType.ACTUAL
				&& arrivalAirport.getGsParamFlag() != ArrivalAirport.ParamType.ACTUAL) {
			errorList.add(new StringBuffer("No program to purge."));
		}
		
		return errorList;
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#constructModelInstance(com.misarel.fsm.lib.airport.ArrivalAirport)
	 */
	public BaseModel constructModelInstance(ArrivalAirport arrivalAirport) {
		return new Purge(arrivalAirport, this);
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#loadElement(org.w3c.dom.Element)
	 */
	public void loadElement(Element element) throws IllegalArgumentException {
		if (element == null) {
			throw new IllegalArgumentException("PurgeParam.loadElement: element is null");
		}
		// The tag must match exactly; the child loop accepts only Base_Parameters and throws on
		// any other child.
		if (!element.getTagName().equals(PURGE_ROOT_TAG)) {
			throw new IllegalArgumentException("PurgeParam.loadElement: element is not " + PURGE_ROOT_TAG);
		}
		
		for (Iterator i = DOMUtils.childIterator(element); i.hasNext(); ) {
			Element subElement = (Element) i.next();
			String tag = subElement.getTagName();
			
			try {
				if (tag.equals("Base_Parameters")) {
					super.loadElement(subElement);
				} else {
					throw new IllegalArgumentException(
							"PurgeParam.loadElement: unrecognized child element \"" + tag + "\"");
				}
			} catch (NumberFormatException e) {
				// The message names AdjDelayParam though it is thrown from this class.
				throw new IllegalArgumentException(
						": AdjDelayParam.loadElement: " + tag + ": malformed number: \"" +
						DOMUtils.getText(subElement) + "\": " + e.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// For example, a report time of 14:05:09 on March 2 is written as PGM_TERMINATED
		// 0302140509Z.
		FlightTime saveDate = new FlightTime(reportTime);
		buf.append(PGM_TERMINATED).append(' ').
			append(saveDate.toString(PurgeParam.TMF_CNX)).
			append("Z\n");
		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseParam#clone()
	 */
	public PurgeParam clone() {
		return (PurgeParam)super.clone();
	}
	
	/**
	 * Set the startTime and the EndTime of this running param.
	 * 
	 * @param airport The airport this param is associated with.
	 */
	protected void setTimes(ArrivalAirport airport) {
		super.setTimes(airport);
		
		setStartTime(getAdlUpdateTimeInMillis());
		setEndTime(airport.findLastEta());
	}
}
