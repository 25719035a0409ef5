package com.misarel.fsm.lib.algorithm.rci;

/**
 *	An interface that contains getter implementations
 *	for a flight property
 */
interface RCIFlight {
    
    /**
     * This retrieves the ETMS ID of a flight.
     * @return ETMS ID of the flight
     */
	public String getEtmsID();
	
    /**
     * This retrieves the origin, or ORIG, airport of a flight.
     * @return origin airport of the flight
     */
	public String getORIG();
	
    /**
     * This retrieves the destination, or DEST, airport of a flight.
     * @return destination airport of the flight
     */
	public String getDEST();
	
    /**
     * This retrieves the initial gate time of departure, or IGTD, of a flight
     * in milliseconds.
     * @return IGTD of the flight in milliseconds
     */
	public long getIGTDInMillis();
	
    /**
     * This retrieves the controlled time of departure, or CTD, of a 
     * flight in milliseconds.
     * @return CTD of the flight in milliseconds
     */
	public long getCTDInMillis();

    /**
     * This retrieves the controlled time of arrival, or CTA, of a
     * flight in milliseconds.
     * @return CTA of the flight in milliseconds
     */
	public long getCTAInMillis();
	
    /**
     * This retrieves the estimated time of departure, or ETD, of a flight
     * in milliseconds.
     * @return ETD of the flight in milliseconds
     */
	public long getETDInMillis();
	
    /**
     * This retrieves the prefix of the ETD.
     * @return prefix of the ETD
     */
	public String getETDPrefix();
	
    /**
     * This retrieves the estimated time of arrival, or ETA, of a flight
     * in milliseconds.
     * @return ETA of the flight in milliseconds
     */
	public long getETAInMillis();
	
    /**
     * This retrieves the prefix of the ETA.
     * @return prefix of the ETA
     */
	public String getETAPrefix();
	
    /**
     * This retrieves whether a flight has been cancelled or not.
     * @return whether or not the flight has been cancelled
     */
	public boolean isFsCNX();
}
