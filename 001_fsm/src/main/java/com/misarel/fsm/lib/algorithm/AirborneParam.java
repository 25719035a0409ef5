package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.algorithm.util.RatesParam;
import com.misarel.fsm.lib.flt.FlightTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parameter class for the AHLD Modeling
 * The AirborneParam is used by the Airborne model
 * It represents all the configuration data needed to run a model
 */
public class AirborneParam extends BaseParam implements RatesParam {
	protected static String USED_TIME_TYPE_TAG = "usedTime";
	public static String ROOT_TAG = "AirborneParam";

	//Define the following constants:
	public static final int
		BY_ETA = 0,
		BY_BETA = 1,
		BY_WHEEL_AZ = 2,
		BY_OCTA = 3,
		BY_CTA = 4,
		BY_EAFT = 5,
		BY_DEPART = 6;
	
	/**
	 * One of the BY_* constants; getUsedTimeType hands it to Airborne to choose the time each
	 * flight is placed by.
	 */
	private int usedTime;		//Set the used time to the appropriate constant
	private ProgramRate programRate;
	
	public AirborneParam() {
		super();		
	}

	public AirborneParam(String name) {
		super(name);
	}
	
	public AirborneParam(ArrivalAirport airport) {
		super(airport);
	}

	public AirborneParam(Element e, FlightTime pTime) {
		super(e, pTime);
	}

	/**
	 * Retrieves the used time type.
	 * One of ETA BETA WHEELAZ OCTA CTA EAFT DEPART
	 * @see #BY_ETA
	 * @see #BY_BETA
	 * @see #BY_WHEEL_AZ
	 * @see #BY_OCTA
	 * @see #BY_CTA
	 * @see #BY_EAFT
	 * @see #BY_DEPART
	 * @return The used time type.
	 */
	public int getUsedTimeType() {
		return usedTime;
	}
	
	/**
	 * Sets the used time type.
	 * @param usedTime The new used time type.
	 * @see #BY_ETA
	 * @see #BY_BETA
	 * @see #BY_WHEEL_AZ
	 * @see #BY_OCTA
	 * @see #BY_CTA
	 * @see #BY_EAFT
	 * @see #BY_DEPART
	 */
	public void setUsedTimeType(int usedTime) {
			this.usedTime = usedTime;
		}

	public ProgramRate getProgramRate() {
		return programRate;
	}
	
	protected void init() {
		super.init();
		usedTime = BY_ETA;
		programRate = new ProgramRate();
		setOperationType(BaseModel.AHLD);
	}
	
	public void loadElement(Element e) throws IllegalArgumentException {
		if (e == null)
			throw new IllegalArgumentException("AirborneParam.loadElement: element is null");
		if (!e.getTagName().equals(getRootTag()))
			throw new IllegalArgumentException("AirborneParam.loadElement: element is not " + getRootTag());

		// Child order is free, but any unknown tag aborts the whole load with
		// IllegalArgumentException.
		for (Iterator it = DOMUtils.childIterator(e); it.hasNext(); ) {
			Element c = (Element) it.next();
			String tag = c.getTagName();
			try {
				if (tag.equals("Base_Parameters")) {
					super.loadElement(c);
				}		
				else if (tag.equals(USED_TIME_TYPE_TAG)) {
					setUsedTimeType(Integer.parseInt(DOMUtils.getText(c)));
				}
				else if (tag.equals(ProgramRate.PROGRAM_RATE_START_TAG)) {
					programRate.setStartTime(getTimeInMillis(DOMUtils.getText(c)));
				}
				else if (tag.equals(ProgramRate.PROGRAM_RATE_TAG) || tag.equals("mAar")) {
					getProgramRate().setProgramRates(get2DIntArrayFromElement(c));
				}
				else if (tag.equals(ProgramRate.POPUP_FACTOR_TAG)) {
					getProgramRate().setPopupFactors(get2DIntArrayFromElement(c));
				}
				else {
					throw new IllegalArgumentException("AirborneParam.loadElement: unrecognized child element \"" + c.getTagName() + "\"");
				}
			} catch (ParseException pe) {
				throw new IllegalArgumentException(
					": AirborneParam.loadElement: " + tag +
					": malformed date: \"" + DOMUtils.getText(c) + "\": " + pe.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(
					": AirborneParam.loadElement: " + c.getTagName() +
					": malformed number: \"" + DOMUtils.getText(c) + "\": " + nfe.getMessage());
			}
				
		}
	}
		
	public List<StringBuffer> check4Errors(ArrivalAirport aside) {
		ArrayList<StringBuffer> errors = new ArrayList<StringBuffer>();
		
		programRate.check4Error(errors);	
		return errors;
	}

	
	public List<StringBuffer> check4Warnings(ArrivalAirport aside) {
		List<StringBuffer> warnings = new ArrayList<StringBuffer>();

		//Here check to make sure that there are AAR values that are greater than ZERO
		int i=0;
		boolean isAnyNonZero = false;
		// Steps an hour at a time through the program; the end is pushed to minute 59 so the final
		// hour is checked too.
		FlightTime pTime = new FlightTime(getStartTimeInMillis());
		FlightTime lastTimeOfDay = new FlightTime(getEndTimeInMillis());
		lastTimeOfDay.set(Calendar.MINUTE, 59);
		while(pTime.before(lastTimeOfDay)) {
			i =  programRate.getProgramRate60At(pTime);
			if(i > 0) {
				isAnyNonZero = true;
				break;
			}
			pTime.add(Calendar.HOUR, 1);
		}

		if(!isAnyNonZero) {
			StringBuffer warning = new StringBuffer("Program Rate zero for all program hours.");
			warnings.add(warning);
		}
		
		return warnings;
	}

	/**
	* Constructs an Airborne model.
	*
	* @return Airborne model that uses this data
	* @param airport - an airport to run algorithm on
	 */
	public BaseModel constructModelInstance(ArrivalAirport airport) {
		return new Airborne(airport, this);
	}

	public String toString() {
		StringBuffer data;
		data = new StringBuffer();

		data.append("START_AIRBORNE_PARAMS\n");
		addCommonParamString(data);

		data.append(programRate.getPRString());

		data.append("USED_TIME ").append(usedTime).append('\n');
		
		data.append("END_AIRBORNE_PARAMS\n");
		return data.toString();
	}
	
	/**
	 * Loads data from current rates and AARs.
	 * 
	 * @param base
	 *            the parameters supplying name and times
	 * @param progData
	 *            the rates and AARs to use
	 */
	public void loadData(BaseParam base, ProgData progData) {
		elementName = base.getElementName();
		dataTime = base.getDataTimeInMillis();
		startTime = base.getStartTimeInMillis();
		endTime = base.getEndTimeInMillis();

		// A missing end time is taken from base.findBigTimeInMillis().
		if (endTime == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = base.findBigTimeInMillis();
		}

		usedTime = BY_ETA;
		programRate.copyFields(progData.getProgramRate());
	}

	/**
	 * Loads data from current rates and AARs.
	 * 
	 * @param gdpData
	 *            the GDP parameters with the rates and AARs to use
	 */
	public void loadData(GdpParam gdpData) {
		elementName = gdpData.getElementName();
		dataTime = gdpData.getDataTimeInMillis();
		startTime = gdpData.getStartTimeInMillis();
		endTime = gdpData.getEndTimeInMillis();
		usedTime = BY_ETA;
		programRate.copyFields(gdpData.getProgramRate());
	}	

	/**
	 * Loads data from current rates and AARs.        
	 * @param gs
	 *            the GS based on which AHLD run will be constructed
	 */
	public void loadData(GroundStop gs) {
		GsParam gsData = gs.getGsParam();
		long lastAffectedETA = gs.getLastAffectedETA();

		elementName = gsData.getElementName();
		dataTime = gsData.getDataTimeInMillis();
		usedTime = BY_ETA;
		programRate.copyFields(gsData.getProgramRate());
		// A ground-stop based run starts at the ground stop data time and lasts until an hour
		// after its last affected ETA, never ending before that start.
		startTime = gsData.getDataTimeInMillis();
		if (lastAffectedETA < startTime) {
			lastAffectedETA = startTime;
		}
		endTime = lastAffectedETA + 3600 * 1000;
		FlightTime pTime = new FlightTime(endTime);
		// Extends the end to minute 59 of its hour, e.g. 14:20 becomes 14:59, so the last hour is
		// covered in full.
		if (pTime.get(Calendar.MINUTE) < 59) {
			pTime.set(Calendar.MINUTE, 59);
			endTime = pTime.getTimeInMillis();
		}
	}

	public Element getElement(Document doc) {
		return getElement(doc, true);
	}
	
	public Element getElement(Document doc, boolean useAbsoluteTimes) {
		DOMUtils.ElementBuilder elb = new DOMUtils.ElementBuilder(doc, getRootTag());		
		elb.child(super.getElement(doc, useAbsoluteTimes));
		elb.child(USED_TIME_TYPE_TAG, Integer.toString(getUsedTimeType()));
		
		elb.child(ProgramRate.PROGRAM_RATE_START_TAG, getTimeString(programRate.getStartTimeInMillis()));
		elb.child(ProgramRate.PROGRAM_RATE_TAG, getProgramRate().getProgramRates());
		elb.child(ProgramRate.POPUP_FACTOR_TAG, getProgramRate().getPopupFactors());

		return elb.getElement();
		
	}
	

        /**
         * <code>getRootTag</code> returns the XML tag for the top of the <code>AirborneParam</code> element.
         *
         * @return a <code>String</code> value
         */
        public static String getRootTag() {
                return ROOT_TAG;
        }

	public AirborneParam clone() {
		AirborneParam result = (AirborneParam) super.clone();
		// The program rate fields are copied again into the clone, so rate edits in either object
		// do not show up in the other, provided super.clone() gave the clone its own ProgramRate
		// instance.
		result.programRate.copyFields(programRate);
		return result;
	}
}
