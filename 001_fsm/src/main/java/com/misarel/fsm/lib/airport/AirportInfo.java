package com.misarel.fsm.lib.airport;

import java.io.Serializable;

/**
 * Immutable apart from the controlled element info, which is swapped in by AirportInfoDB and
 * carried over when the database is reloaded.
 */
public class AirportInfo implements Serializable
{
	public static final long serialVersionUID = -2950267662712558869L;

	private final String mName;
    private final String mCenter;
    private final int defaultAAR;
    private final float mLatitude;
    private final float mLongitude;

	private ControlledElement ctlInfo;	// Synchronized internally
	
	public AirportInfo(String name,
			           String center,
			           int defAAR, 
					   float latitude,
					   float longitude)
	{
		mName = name;
		mCenter = center;
		defaultAAR = defAAR;
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	/**
	 * @return Returns the name of the airport.
	 */
	public String getName()
	{
		return mName;
	}

	public String getCenter()
	{
		return mCenter;
	}
	
	/**
	 * @return Returns the default Airport Acceptance Rate (AAR) of the airport.
	 */
	public int getDefaultAAR()
	{
		return defaultAAR;
	}
	
	/**
	 * @return Returns the latitude of the airport's location.
	 */
	public float getLatitude()
	{
		return mLatitude;
	}
	
	/**
	 * @return Returns the longitude of the airport's location.
	 */
	public float getLongitude()
	{
		return mLongitude;
	}
	
	/**
	 * Synchronized so a reader on another thread sees the latest element set by setCtlInfo.
	 */
	public synchronized ControlledElement getCtlInfo()
	{
		return ctlInfo;
	}
	
	/**
	 * Package-private so only this package, mainly AirportInfoDB, can replace the controlled
	 * element info.
	 */
	synchronized void setCtlInfo(ControlledElement ce)
	{
		ctlInfo = ce;
	}
}
