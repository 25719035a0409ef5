/*
 * Consumes one data token and only examines its first character, leaving the FlightRecord
 * unchanged.
 */
package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

/**
 * Deprecated status field parser; parsing a field sets nothing.
 */
@Deprecated
public class StatusFieldParser
extends FieldParser
{
	private final int statusBit;
	
	@Deprecated
	public StatusFieldParser(int statusBit)
	{
		super();
		this.statusBit = statusBit;
	}
	
	@Override
	@Deprecated
	public void parseField(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		if (id.charAt(0) == 'Y') {}
	}
}
