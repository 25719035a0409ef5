package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

public class SlotTimeFieldParser
extends TimeFieldParser
{
	
	/**
	 * parse the 7 or more character string into a SlotInfo:
	 * a prefix, plus a 6 digit time, plus a one character code.
	 * throws NumberFormatException only if the 6 digit time is bad.
	 */
	public static SlotInfo parseSlot(String id, FlightTime theFlightTime)
	throws NumberFormatException
	{
		SlotInfo result = null;
		// The index of the last character, which holds the one-character code. For example
		// "AB1214305X" has slash 9, prefix "AB", time "121430" and code 'X'.
		int slash = id.length() - 1;
		
		if (slash < 6)
		{
			// A lone "-" is the expected empty marker and is not logged; other short tokens are
			// logged, and both yield an empty SlotInfo.
			if ((slash != 0) || (id.charAt(0) != '-'))
				SysInfo.logEvent(64, "Bad slot time found: " + id);
			result = new SlotInfo();
		}
		else
		{
			int slot = slash- 6;
			String prefix = id.substring(0, slot);
			long slottime = TimeFieldParser.parseTime(id.substring(slot,slash),theFlightTime);
			result = new SlotInfo(slottime, id.charAt(slash), prefix);
		}
		return result;
	}
	
	public SlotTimeFieldParser(String id)
	{
		super(id);
	}
	
	@Override
	protected Object convertString(FlightRecord flr, String id, FlightTime theFlightTime)
	throws IllegalAccessException
	{
		SlotInfo val = null;
		try
		{
			val = parseSlot(id, theFlightTime);
		}
		catch (NumberFormatException nfe)
		{
			SysInfo.logEvent(64, "Error parsing flight time '" + id + "' for "
					+ flr.getACID() + ": " + nfe);
		}
		// Keeps the field from being set to null when the time fails to parse.
		if (val == null)
		{
			val = new SlotInfo();
		}
		return val;
	}
}
