package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.lang.reflect.Field;

public class PrefixTimeFieldParser
extends TimeFieldParser
{
	private final Field prefixField;
	
	public PrefixTimeFieldParser(String prefixFName, String fName)
	{
		super(fName);
		Field ff = null;
		try
		{
			// prefixField receives the first character of the token; the rest is parsed as a time
			// into fName.
			ff = FlightRecord.class.getDeclaredField(prefixFName);
		}
		catch (NoSuchFieldException nsfe)
		{
			SysInfo.logEvent(1024, "Error initializing StringFieldParser for '" +
					fName + "': " + nsfe);
			// A missing field name ends the whole process at class set-up time.
			System.exit(999);
		}
		prefixField = ff;
	}
	
	@Override
	protected Object convertString(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		// The first character is stored even when it is '-', and the remainder is then parsed as a
		// time; an empty remainder yields a bad time, and a token of length 0 throws.
		flr.set(prefixField, new Character(id.charAt(0)));
		if (id.length() == 1)
			return new Long(FlightTime.BAD_TIME_IN_MILLIS);
		return super.convertString(flr, id.substring(1), theFlightTime);
	}
}
