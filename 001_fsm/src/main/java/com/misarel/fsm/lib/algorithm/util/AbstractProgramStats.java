package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.flt.FSMFlightRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A class to hold statistics on a program, see subclasses for details
 */
public abstract class AbstractProgramStats {
	/** @see #getProgramName () */
	protected String programName;
	/** @see #getNumberOfFlights () */ 
	protected int numFlights;
	/** @see #getNumberOfNonExempted() */
	protected int nonExempted;
	/** @see #getAvgDelay () */
	protected double avgDelay;
	/** @see #getMaxDelay () */
	protected int maxDelay;
	/** @see #getFlightList () */
	protected final List<FSMFlightRecord> fltList = new ArrayList<FSMFlightRecord>();

	/** @return ctlElem/program of the stats
	 */
	public String getProgramName () {
		return programName;
	}

	/** @return number of flights controlled by the program
	 */
	public int getNumberOfFlights () {
		return numFlights;
	}

	/** @return number of flights incurring delay
	 */
	public int getNumberOfNonExempted () {
		return nonExempted;
	}

	/** @return average delay for the program (not including flights exempt from delay)
	 */
	public int getAvgDelay () {
		// Rounds half up, for example 12.5 becomes 13.
		return (int) (avgDelay + 0.5);
	}

	/** @return maximum delay for the program
	 */
	public int getMaxDelay () {
		return maxDelay;
	}

	/** @return list of flights and info for the program
	 */
	public List<FSMFlightRecord>getFlightList () {
		return fltList;
	}

	/** Add a flight to the flight list for the program, adjust statistics accordingly
	 * @param flt flight to add
	 */
	protected void addFlight (FSMFlightRecord flt) {
		fltList.add(flt);
		numFlights += 1;
		if (flt.isNotExempt()) {
			// Delay is CTD minus BETD in whole minutes, truncated toward zero.
			int delay = (int) ( (flt.getCTDInMillis() - flt.getBETDInMillis()) / 60000 );
			nonExempted += 1;
			avgDelay += delay;
			// maxDelay starts at 0, so negative delays never lower it.
			if (delay > maxDelay) {
				maxDelay = delay;
			}
		}
	}

	/** sort flight list for a program stats using customized comparator
	 * @param entry program stat to sort
	 */
	static protected void sortFlights (AbstractProgramStats entry) {
	    FsmFltComparator fltcmp = new FsmFltComparator();
			if (entry.getFlightList().size() > 0) {
			// comparison categories, in order of precedence
			int [] cat = {FsmFltComparator.BY_CTL_ELEM, FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_PARENT};
			fltcmp.setComprCat (cat);
			Collections.sort(entry.getFlightList(), fltcmp);
		}
	}
}
