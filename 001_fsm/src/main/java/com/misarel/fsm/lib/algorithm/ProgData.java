package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.algorithm.util.RatesParam;

/**
 * Model type specific parameters.
 * 
 *  
 */
public interface ProgData extends HelperData, RatesParam {
		
	/**
	 * Get Attribute isExptByDepTime
	 * 
	 * @return boolean mExptByDepTime, true if flights are exempted based on their actual departure time, false otherwise.
	 */
	public boolean isExptByDepTime();

	/**
	 * Set attribute    
	 *
	 * @param exptByDepTime true if flights are exempted based on their actual departure time, false otherwise. 
	 */
	public void isExptByDepTime(boolean exptByDepTime);
	
}
