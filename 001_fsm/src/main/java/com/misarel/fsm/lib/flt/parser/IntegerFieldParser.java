/*
 * Converts one token to an Integer before StringFieldParser stores it in its reflected field. A
 * token starting with '-', or one that Integer.parseInt rejects, is stored as nullValue; a parse
 * failure is also logged.
 */
package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

public class IntegerFieldParser
extends StringFieldParser
{
	int nullValue;
	
	public IntegerFieldParser(String id)
	{
		// With no null value given, 9999 is used.
		this(id, 9999);
	}
	
	public IntegerFieldParser(String id, int nullValue)
	{
		super(id);
		this.nullValue = nullValue;
	}
	
	@Override
    protected Object convertString(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		int ival = nullValue;
		// Any token starting with '-' is treated as empty, so "-" and "-5" both become nullValue,
		// and negative numbers are never stored.
		if (id.charAt(0) != '-')
		{
			try
			{
				ival = Integer.parseInt(id);
			}
			catch (NumberFormatException nfe)
			{
				SysInfo.logEvent(64, "Error parsing field " + 
						theField.getName() + " '" + id + 
						"' for " + flr.getACID() + ": " + nfe);
			}
		}
		return new Integer(ival);
	}
}
