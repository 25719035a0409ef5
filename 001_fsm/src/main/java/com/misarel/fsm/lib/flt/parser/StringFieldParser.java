/*
 * Writes one token into a FlightRecord field through reflection: parseField stores whatever
 * convertString returns. Subclasses override convertString to produce Integer, Long or other
 * values.
 */
package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.lang.reflect.Field;

public class StringFieldParser
extends FieldParser
{
	protected final Field theField;
	
	public StringFieldParser(Field f)
	{
		super();
		theField = f;
	}
	
	/**
	 * If the name does not match a declared FlightRecord field, the error is logged and the JVM
	 * exits with status 999 during construction.
	 */
	public StringFieldParser(String fName)
	{
		super();
		Field ff = null;
		try
		{
			ff = FlightRecord.class.getDeclaredField(fName);
		}
		catch (NoSuchFieldException nsfe)
		{
			SysInfo.logEvent(1024, "Error initializing FieldParser: " + nsfe);
			System.exit(999);
		}
		theField = ff;
	}
	
	@Override
	public void parseField(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		flr.set(theField, convertString(flr, id, theFlightTime));
	}
	
	/**
	 * The default conversion returns the token unchanged, so the target field must accept a
	 * String.
	 */
	protected Object convertString(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		return id;
	}
}
