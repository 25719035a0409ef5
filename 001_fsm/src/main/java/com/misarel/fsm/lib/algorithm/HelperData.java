package com.misarel.fsm.lib.algorithm;

import java.util.Collection;

/**
 * Program scope data used by ManipHelper for exemptions: equipment type, arrival fix, carrier,
 * include and exempt lists of centers, airports and flights, the distance exemption and the
 * program times. Implemented by GdpParam, GsParam (through ProgData) and AdjDelayParam.
 */
public interface HelperData {

	public Collection<String> getExemptSchedUser();

	public void setExemptSchedUser(Collection<String> c);

	/** @return 0 all, 1 jet, 2 prop */
	public int getEqType();

	/**
	 * The type is set as text, while getEqType returns the 0/1/2 code; converting between them is
	 * up to the implementation.
	 */
	public void setEqType(String t);

	/** "All" means no arrival fix filter. */
	public String getInArrFix();

	public void setInArrFix(String inArrFix);

	/** "All" means no carrier filter. */
	public String getInCarrier();

	public void setInCarrier(String inCarrier);

	/**
	 * The included airports, the distance exemption and the included centers each pair a keyword
	 * with its own collection.
	 */
	public String getIncludedAirportKeyword();

	public void setIncludedAirportKeyword(String inAirportKeyword);

	public String getIfDistanceKeyword();

	public void setIfDistanceKeyword(String ifDistanceKeyword);

	public String getIncludedCenterKeyword();

	public void setIncludedCenterKeyword(String inCenterKeyword);

	public Collection<String> getIncludedCenters();

	public void setIncludedCenters(Collection<String> inCenters);

	public Collection<String> getExemptedCenters();

	public void setExemptedCenters(Collection<String> exptCenters);

	public Collection<String> getIncludedAirports();

	public void setIncludedAirports(Collection<String> inAirports);

	public Collection<String> getExemptedAirports();

	public void setExemptedAirports(Collection<String> exptAirports);

	public Collection<String> getIfDistanceAirports();

	public void setIfDistanceAirports(Collection<String> ifDistanceAirports);

	/**
	 * Flights named here are exempt whatever the rest of the scope says.
	 */
	public Collection<String> getExemptedFlights();

	public void setExemptedFlights(Collection<String> exptFlights);

	/** @return the exemption distance in nmi */
	public int getExptDistance();

	public void setExptDistance(int distance);

	/** Implemented by BaseParam. */
	public int getPlusTime();

	public void setPlusTime(int t);

	/**
	 * These times are in milliseconds, the same scale as the flights' ETAs they are compared with.
	 */
	public long getStartTimeInMillis();

	public long getEndTimeInMillis();

	public long getDataTimeInMillis();

	public long getExemptTimeInMillis();

	public int getOperationType();
}
