/*
 * Computes the start and end times of a window for an arrival airport, on top of BaseTime built
 * with offsets 0 and 96. Both times are set at construction and again on each update, after the
 * base class refreshes, so they follow the current adlTime and max time.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.ElementDefinition;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;

public class DefaultGDPTime extends BaseTime
{
	/**
	 * Hours added to the ADL time for the end when no GDP start is known.
	 */
	public static final int DEFAULT_GDP_DURATION = 8;

  public static final int MIN_TIME_OFFSET = 0;
  public static final int MAX_TIME_OFFSET = 96;

  private long startTime;
  private long endTime;

  public DefaultGDPTime(ArrivalAirport arpt)
  {
  	super(arpt, MIN_TIME_OFFSET, MAX_TIME_OFFSET);
  	updateStartEndTime(arpt);
  }

  public FlightTime getStartTime() { return new FlightTime(startTime); }
  public long getStartTimeInMillis() { return startTime; }

  public FlightTime getEndTime() { return new FlightTime(endTime); }
  public long getEndTimeInMillis() { return endTime; }

  @Override
  public void update(ArrivalAirport arpt)
  {
  	// Base state is refreshed first so the window below uses the new adlTime and max time.
  	super.update(arpt);
  	updateStartEndTime(arpt);
  }

  private void updateStartEndTime(ArrivalAirport arpt)
  {
  	// For FEAs and FCAs, use the defined element start/end to define time range 
  	if (arpt.isAirspace() && arpt.getElementDef()!=null)
  	{
  		ElementDefinition element = arpt.getElementDef();
  		startTime = element.getStartTime();
  		// The element start is moved up to adlTime if earlier, and its end is capped at the max
  		// time.
  		if(startTime < adlTime)
  			startTime = adlTime;
			endTime = element.getEndTime();
			long maxTime = getMaxTime().getTimeInMillis();
			if (endTime > maxTime)
				endTime = maxTime;
  	}
  	else
  	{
			if (arpt.isAirspace())
			{
				SysInfo.logEvent(64, "Unable to determine start/end time for FEA/FCA: "
					+ arpt.getElementName() + ". Defaulting to GDP start/end time logic");
			}

			startTime = arpt.getGdpActualStartTimeInMillis();
			endTime = arpt.getGdpActualEndTimeInMillis();

			if (startTime == FlightTime.BAD_TIME_IN_MILLIS)
			{
				startTime = adlTime;
				FlightTime endFT = getADLTime();
				// For example, an ADL time of 14:20 gives an end of 22:59.
				endFT.add(Calendar.HOUR_OF_DAY, DEFAULT_GDP_DURATION);
				endFT.set(Calendar.MINUTE, 59);
				endTime = endFT.getTimeInMillis();
			}
			else if (startTime < adlTime)
				startTime = adlTime;
  	}
  }
}
