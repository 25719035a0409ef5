package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;

/** Base time holder, providing minimum/maximum allowed times as offsets
 * (in 15-minute blocks) from the base time.
 * <p>
 * The maximum is stepped back one minute when it falls on the top of the hour
 * (59 vs 00).
 * 
 */
public class BaseTime {
	/** ADL time, truncated to the minute */
	protected long adlTime; // in millis
	/** current base-time */
	protected long baseTime; // in millis
	/** offset for minimum allowed time (number of 15-minutes blocks length)
	 */
	private final int minValue;
	/** offset for maximum allowed time (number of 15-minutes blocks length)
	 */
	private final int maxValue;
	
	/** 
	 * Creates a new base time.
	 * @param a the {@code ArrivalAirport} this class is based on (basically needs
	 * 			the ADL time
	 * @param minValue offset in 15-minute blocks from base time for the minimum
	 * @param maxValue offset in 15-minute blocks from base time for the maximum
	 */
	public BaseTime (ArrivalAirport a, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		// minValue and maxValue are kept as block counts; times are rebuilt from baseTime on each
		// call.
		updateBaseTime (a.getUpdateTime());
	}
	
	/** 
	 * @return the ADL time
	 */
	public FlightTime getADLTime(){
		return new FlightTime(adlTime);
	}
	
	/** 
	 * @return the base time
	 */
	public FlightTime getBaseTime(){
		return new FlightTime(baseTime);
	}
	
	/** @return maximum allowed time for current base time block
	 */
	public FlightTime getMaxTime () {
		FlightTime max = new FlightTime (baseTime);
		max.add(Calendar.MINUTE, maxValue * 15);
		// step back one minute if on the top of the hour
		if (max.get(Calendar.MINUTE) == 0) { 
			max.add(Calendar.MINUTE, -1);
		}
		return max;
	}

	/** 
	 * @return minimum allowed time in the current base time block
	 */
	public FlightTime getMinTime () {
		FlightTime min = new FlightTime (baseTime);
		min.add (Calendar.MINUTE, minValue * 15);
		return min;
	}
	
	/** Update the various times during execution
	 * @param a the arrivalAirport to update the various times into
	 */
	public void update (ArrivalAirport a) {
		updateBaseTime(a.getUpdateTime());
	}

	/** Update the base time and ADL time using the given arrStart time parameter
	 * @param arrStart time containing the arrStart Time
	 */
	private void updateBaseTime (FlightTime arrStart) {
		// compute current ADL time
		FlightTime current = new FlightTime (arrStart.getTimeInMillis());
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		adlTime = current.getTimeInMillis();

		// compute current base time: top of the previous hour
		current.set(Calendar.MINUTE, 0);
		// Base time is the top of the hour before the ADL hour, so 14:37:20 gives an ADL time of
		// 14:37 and a base of 13:00.
		current.add(Calendar.HOUR_OF_DAY, -1);
		baseTime = current.getTimeInMillis();
	}	
}
