package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;

public class TimeFieldParser
extends StringFieldParser
{
	/**
	 * parse a ddhhmm or ddhhmmss time and return the time in milliseconds
	 * (BAD_TIME_IN_MILLIS if it has dashes) but will throw NumberFormatException
	 * if this is not a valid time
	 * theFlightTime supplies the date: if the day matches, the time is offset from it,
	 * otherwise a new FlightTime is built from the parsed value and theFlightTime.
	 */
	public static long parseTime(String id, FlightTime theFlightTime)
	throws NumberFormatException
	{
		long val = FlightTime.BAD_TIME_IN_MILLIS;
		
		// Only the first character is checked, so "-1234" counts as empty, while an empty string
		// throws StringIndexOutOfBoundsException.
		if (id.charAt(0) != '-')
		{
			int timeBuf = Integer.parseInt(id);
			
			// format including seconds: ddhhmmss
			int seconds = 0;
			// Values of 7 or more digits are read as ddhhmmss. A 7-digit "1214305" becomes 121430
			// with 5 seconds, and a day under 10 shows only 7 digits.
			if (timeBuf >= 1000000)
			{
				seconds = timeBuf % 100;
				timeBuf /= 100;
			}
			// if day is the same, just offset the hours, minutes and seconds
			int daybuf = timeBuf / 10000;
			// Same day: the result is computed as an offset from theFlightTime. For example, if
			// theFlightTime is 12 10:00:00, then "121430" is 4.5 h later (16200000 ms).
			if (daybuf == theFlightTime.get(Calendar.DATE))
			{
				int hour = (timeBuf / 100) % 100;
				int minutes = timeBuf % 100;
				val = theFlightTime.getTimeInMillis()
						+ (hour - theFlightTime.get(Calendar.HOUR_OF_DAY)) * 3600000L
						+ (minutes - theFlightTime.get(Calendar.MINUTE)) * 60000L
						+ (seconds - theFlightTime.get(Calendar.SECOND)) * 1000;
			}
			else // otherwise create a new FlightTime from the ddhhmm value
			{
				FlightTime ttime = new FlightTime(timeBuf, theFlightTime);
				val = ttime.getTimeInMillis();
				// A timeBuf of BAD_FLIGHT_TIME is taken as an intended empty marker and does
				// not throw.
				if ((val == FlightTime.BAD_TIME_IN_MILLIS) && (timeBuf != FlightTime.BAD_FLIGHT_TIME))
					throw new NumberFormatException("Error parsing time");
			}
		}
		
		return val;
	}
	
	public TimeFieldParser(String id)
	{
		super(id);
	}
	
	@Override
	protected Object convertString(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		long val = FlightTime.BAD_TIME_IN_MILLIS;
		
		try
		{
			val = parseTime(id, theFlightTime);
		}
		catch (NumberFormatException nfe)
		{
			SysInfo.logEvent(64, "Error parsing flight time '" + id + "' field "
				+ theField.getName() + " for " + flr.getACID() + " Orig=" + flr.getORIG()
				+ " Dest=" + flr.getDEST() + ": " + nfe);
		}
		// A parse failure is logged, and BAD_TIME_IN_MILLIS is stored instead of throwing.
		return new Long(val);
	}
}
