package com.misarel.fsm.lib.algorithm.rci;

import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

/**
 * 
 * This class represents a flight that includes relevant RCI information and 
 * implements methods from the <RCIFlight> interface
 */
public class RCIFlightRecord implements RCIFlight {
	
	// ETMS ID
	private String mEtmsID;
	
	// Origin airport
	private String origApt;
	
	// Destination airport
	private String destApt;
	
	// Initial Gate Time of Departure
	private long mIGTD;
	
	// Controlled Time of Departure
	private long mCTD;
	
	// Controlled Time of Arrival
	private long mCTA;
	
	// Estimated Time of Departure
	private long mETD;
	
	// Estimated Time of Arrival
	private long mETA;
	
	// Prefix of ETD
	private String etdPrefix;
	
	// Prefix of ETA
	private String etaPrefix;

	// Whether the flight is cancelled or not
	private boolean isCnx;
	
	/**
	 * Default constructor 
	 */
	public RCIFlightRecord() {
		// Unknown airports and prefixes default to "UNK"; the ETMS ID stays null.
		origApt = "UNK";
		destApt = "UNK";
		
		// All times start at BAD_TIME_IN_MILLIS, so RCIAnalysis ignores the record until a CTA is
		// set.
		mIGTD = FlightTime.BAD_TIME_IN_MILLIS;
		mCTD = FlightTime.BAD_TIME_IN_MILLIS;
		mCTA = FlightTime.BAD_TIME_IN_MILLIS;
		mETD = FlightTime.BAD_TIME_IN_MILLIS;
		mETA = FlightTime.BAD_TIME_IN_MILLIS;
		
		etdPrefix = "UNK";
		etaPrefix = "UNK";
		
		isCnx = false;
		
	}
	
	/**
	 * Constructor that takes in an actual <FlightRecord>
	 * @param flightRecord
	 */
	public RCIFlightRecord(FlightRecord flightRecord) {
		// Every field is read once here; later changes to the FlightRecord do not reach this
		// object.
		mEtmsID = flightRecord.getEtmsID();
		origApt = flightRecord.getORIG();
		destApt = flightRecord.getDEST();
		
		mIGTD = flightRecord.getIGTDInMillis();
		mCTD = flightRecord.getCTDInMillis();
		mCTA = flightRecord.getCTAInMillis();
		mETD = flightRecord.getETDInMillis();
		mETA = flightRecord.getETAInMillis();
		
		etdPrefix = flightRecord.getETDPrefix();
		etaPrefix = flightRecord.getETAPrefix();
		
		isCnx = flightRecord.isFsCNX();
	}

	/**
	 * Implementation of <RCIFlight> getter methods
	 * @return etmsID
	 */
	@Override
	public String getEtmsID() {
		return mEtmsID;
	}
	
	public void setEtmsID(String etmsID) {
		mEtmsID = etmsID;
	}
	
	@Override
	public String getORIG() {
		return origApt;
	}
	
	public void setORIG(String orig) {
		origApt = orig;
	}
	
	@Override
	public String getDEST() {
		return destApt;
	}
	
	public void setDEST(String dest) {
		destApt = dest;
	}
	
	@Override
	public long getIGTDInMillis() {
		return mIGTD;
	}

	public void setIGTDInMillis(long igtdInMillis) {
		this.mIGTD = igtdInMillis;
	}
	
	@Override
	public long getCTDInMillis() {
		return mCTD;
	}
	
	/**
	 * Despite its name, this overload sets the CTD.
	 */
	public void getCTDInMillis(long ctdInMillis) {
		this.mCTD = ctdInMillis;
	}
	
	@Override
	public long getCTAInMillis() {
		return mCTA;
	}
	
	public void setCTAInMillis(long ctaInMillis) {
		this.mCTA = ctaInMillis;
	}
	
	@Override
	public long getETDInMillis() {
		return mETD;
	}
	
	public void setETDInMillis(long etdInMillis) {
		this.mETD = etdInMillis;
	}
	
	@Override
	public String getETDPrefix() {
		return etdPrefix;
	}

	public void setETDPrefix(String etdPrefix) {
		this.etdPrefix = etdPrefix;
	}
	
	@Override
	public long getETAInMillis() {
		return mETA;
	}
	
	public void setETAInMillis(long etaInMillis) {
		this.mETA = etaInMillis;
	}
	
	@Override
	public String getETAPrefix() {
		return etaPrefix;
	}
	
	public void setETAPrefix(String etaPrefix) {
		this.etaPrefix = etaPrefix;
	}
	
	@Override
	public boolean isFsCNX() {
		return isCnx;
	}
	
	/**
	 * This overload sets the cancellation flag that isFsCNX() returns.
	 */
	public void isFsCNX(boolean isCnx){
		this.isCnx = isCnx;
	}

}
