/*
 * Declares what a slot-building caller supplies: a delay mode, a ProgramRate and a time window;
 * ProgramRate.getActualRateAt uses the delay mode to choose raw program rates (UDP) or rates minus
 * pop-up factors.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.flt.FlightTime;

public interface SlotParam 
{
	public BaseParam.DelayMode		getDelayMode();
	public ProgramRate				getProgramRate();
	public long				 		getStartTimeInMillis();
	public long				 		getEndTimeInMillis();
	
	public void						duplicateSlotTime(FlightTime time);
	
}
