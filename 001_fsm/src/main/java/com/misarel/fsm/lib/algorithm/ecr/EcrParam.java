package com.misarel.fsm.lib.algorithm.ecr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.GdpParam;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Input for EcrAnalysis: the airport, ECR flight, earliest CTD and maximum additional delay, with
 * the CTA window derived from them.
 */
public class EcrParam {
	public static final int NOT_KNOWN = -1;
	public static String NOT_KNOWN_STR = "UNKN";
	
	public static final int LIMITED = 0;
	public static String LIMITED_STR = "Limited";
	
	public static final int UNLIMITED = 1;
 	public static String UNLIMITED_STR = "Unlimited";
	
	public static final int SCS = 2;
	public static String SCS_STR = "SCS";

	public static final int MAX_ADD_DELAY = 20;
    
	private Airport mAirport;
/** 
 * Reference to Actual GDP Param.
 * Initialized from Airport object.
 */
	private GdpParam gdpParam;
/** 
 * Reference to ECR Flight.
 */
	private FSMFlightRecord mEcrFlt;
/** 
 * GDP Program Actual Start Time value in millis.
 */
	private long mStartTime = FlightTime.BAD_TIME_IN_MILLIS;
/** 
 * User specified EST CTD time in millis.
 */
	private long mEarliestCtd = FlightTime.BAD_TIME_IN_MILLIS;
/** 
 * Earliest CTA time in millis, derived from the earliest CTD plus the ETE.
 */
	private long mEarliestCta = FlightTime.BAD_TIME_IN_MILLIS;
/** 
 * Latest CTA time in millis, derived from the earliest CTA plus
 * the maximum additional delay.
 */
	private long mLatestCta   = FlightTime.BAD_TIME_IN_MILLIS;
/** 
 * Latest slot time in millis among the flights controlled by this element.
 */
	private long mLastAslot   = FlightTime.BAD_TIME_IN_MILLIS;
/** 
 * Maximum additional delay.
 */
	private int mMad = MAX_ADD_DELAY; // minutes
/** 
 * ADL update time in millis.
 */
	private long mAdlTime = FlightTime.BAD_TIME_IN_MILLIS;
/** 
 * The later of ADL time and Act GDP program start time in millis. Used as lower
 * cutoff time when deriving ABH map.
 */
	private long mLowerTime = FlightTime.BAD_TIME_IN_MILLIS;

	public EcrParam() {
		super();
	} 

	public EcrParam(Airport airport) {
		mAirport = airport;
		init();
	} 

	public EcrParam(Airport airport, FSMFlightRecord flight) {
		mAirport = airport;
		mEcrFlt = flight;
		init();
	} 

	/**
	 * Only this constructor and setAirport derive the CTA range at construction; the others leave
	 * it unset until earliest CTD and flight are both given.
	 */
	public EcrParam(Airport airport, FSMFlightRecord flight, long earliestCtd, int maxDelay) {
		mAirport = airport;
		mEcrFlt = flight;
		mEarliestCtd = earliestCtd;
		mMad = maxDelay;
		init();
		deriveCtaRange();
	} 

	public void setAirport(Airport airport) {
		mAirport = airport;
		init();
		deriveCtaRange();
	}
	public Airport getAirport() {
		return mAirport;
	} 
	public GdpParam getGdpParam() {
		return gdpParam;
	} 
	public long getStartTimeInMillis() {
		return mStartTime;
	} 
	public FSMFlightRecord getECRFlight() {
		return mEcrFlt;
	} 
	public void setECRFlight(FSMFlightRecord flight) {
		mEcrFlt = flight;
		// The CTA range is derived only once the earliest CTD is known, because it is built from
		// it.
		if (mEarliestCtd != FlightTime.BAD_TIME_IN_MILLIS) {
			deriveCtaRange();
		}
	} 

	public long getEarliestCTDInMillis() {
		return mEarliestCtd;
	} 
	public FlightTime getEarliestCTD() {
		return new FlightTime(mEarliestCtd);
	} 
	public void setEarliestCTD(long time) {
		mEarliestCtd = time;
		if (mEcrFlt!=null) {
			deriveCtaRange();
		}
	} 
	public long getEarliestCTAInMillis() {
		return mEarliestCta;
	} 

	public FlightTime getEarliestCTA() {
		return new FlightTime(mEarliestCta);
	} 
	/**
	 * Always uses the estimated ETE, even for airspace elements where deriveCtaRange uses the FCA
	 * ETE.
	 */
	public long getNewERTAInMillis() {
		return mEarliestCtd + mEcrFlt.getEstEteInMillis();
	} 
	public long getLatestCTAInMillis() {
		return mLatestCta;
	} 
	public FlightTime getLatestCTA() {
		return new FlightTime(mLatestCta);
	}

	public long getLatestASlotInMillis() {
		return mLastAslot;
	}
	public long getMaxUnlimitedCTAInMillis() {
		// Unlimited search goes to the later of the latest CTA and the last assigned slot.
		return (mLastAslot<mLatestCta)? mLatestCta : mLastAslot;
	}

	public FlightTime getMaxUnlimitedCTA() {
		return new FlightTime(this.getMaxUnlimitedCTAInMillis());
	}

	/**
	 * Whole minutes from earliest CTA to the unlimited maximum; e.g. 45 minutes apart gives 45.
	 */
	public int getUnlimitedMad() {
		return (int)((this.getMaxUnlimitedCTAInMillis()-mEarliestCta)/(1000*60l));
	}

	public int getMaxAdditionalDelay() {
		return mMad;
	} 
	public void setMaxAdditionalDelay(int value){ // minutes
		mMad = value;
		if (mEcrFlt!=null) {
			deriveCtaRange();
		}
	} 
	public long getLowerTimeInMillis() {
		return mLowerTime;
	}
	
	public boolean hasInitialized() {
		if (mEarliestCta==FlightTime.BAD_TIME_IN_MILLIS ||
			mLatestCta==FlightTime.BAD_TIME_IN_MILLIS) {
			return false;
		}
		else {
			return true;
		}
	} 
	public String getCTARangeString(){
		FlightTime ct1 = new FlightTime(mEarliestCta);
		FlightTime ct2 = new FlightTime(mLatestCta);
		SimpleDateFormat format = new SimpleDateFormat("dd/HHmm");
		return ct1.toString(format)+" - "+ct2.toString(format);
	} 
/**
 * Load the Actual GDP param and derive the ADL time, program start time,
 * latest slot time and lower cutoff time from the airport.
 */
	protected void init() {
		// Times are loaded only when the airport holds an actual GDP param; otherwise they stay
		// BAD_TIME_IN_MILLIS and an event is logged.
		if (mAirport.getGdpParamFlag()==ArrivalAirport.ParamType.ACTUAL &&
			(gdpParam = mAirport.getGDPProgramParam())!=null) {
			FlightTime uTime = mAirport.getUpdateTime();
			FlightTime aTime = new FlightTime(mAirport.getGdpActualStartTimeInMillis());
			mAdlTime = uTime.getTimeInMillis();
			mStartTime = aTime.getTimeInMillis();
			mLastAslot = latestSlotTime();
			// The lower cutoff is the later of the ADL time and program start, so earlier slots
			// are excluded from the map.
			mLowerTime = (mAdlTime>mStartTime)? mAdlTime : mStartTime;
			// latestSlotTime returns 0 when no flight controlled by this element has a slot.
			if (mLastAslot == 0 || mLastAslot<mStartTime) {
				SysInfo.logEvent(128, "No Controlled Flights with valid slots found.\n");
			}
		}
		else {
				SysInfo.logEvent(128, "No Actual GDP param found.\n");
		}
	}
	private long latestSlotTime() {
		long latestAslot = 0l;
		Iterator iter = mAirport.getArrFltQ().getFlights().iterator();
		FSMFlightRecord fr;
		String elem = mAirport.getElementName();
		long tmp;
		while (iter.hasNext()) {
			fr = (FSMFlightRecord)iter.next();
			tmp = fr.getSlotTimeInMillis();
			if (tmp!=FlightTime.BAD_TIME_IN_MILLIS) {
				// Only flights whose control element matches this airport's element name count
				// toward the latest slot.
				if (elem.equals(fr.getCtlElem()) && tmp>latestAslot) {
					latestAslot = tmp;
				}	
			}
		}
		return latestAslot;
	} 
	private void deriveCtaRange() {
		if (mEarliestCtd != FlightTime.BAD_TIME_IN_MILLIS) {
			// Needs mEcrFlt and mAirport set whenever the earliest CTD is known.
			long ete = ( mAirport.isAirspace()==false )? mEcrFlt.getEstEteInMillis() : mEcrFlt.getFcaEteInMillis();
			mEarliestCta = mEarliestCtd + ete;
			// Latest CTA is maximum additional delay minutes after the earliest CTA; e.g. 20
			// minutes adds 1200000 ms.
			mLatestCta = mEarliestCta + mMad*60000l;
		}
		else {
			mEarliestCta = FlightTime.BAD_TIME_IN_MILLIS;
			mLatestCta = FlightTime.BAD_TIME_IN_MILLIS;
		}
	} 
}
