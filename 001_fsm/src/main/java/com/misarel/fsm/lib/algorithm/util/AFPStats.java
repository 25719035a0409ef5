package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.GdpAnalysis;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class extends {@code AbstractProgramStats} to provide
 * statistics summaries about AFP programs
 * 
 */
public class AFPStats extends AbstractProgramStats {

	/**
	 * Private constructor: instances will be created only by the static methods in this class
	 */
	private AFPStats() {
	}

	/**
	 * Get a list of statistics for actively running program(s) on a given airport
	 * @param g the GdpAnalysis to generate stats from
	 * @return active program
	 */
	public static List<AbstractProgramStats> getProgramStats(GdpAnalysis g) {
		List<AbstractProgramStats> list = new ArrayList<AbstractProgramStats>();
		ArrivalAirport airport = g.getAirport();
		// Both the airport and the GDP parameters must be set; if either is missing the call
		// throws instead of returning an empty list.
		if (airport == null || g.getGdpParam() == null)
			throw new IllegalStateException("Dataset or Param is not specified.");
		if (!airport.isAirspace()) {
			// Exemptions are modelled first, because deduceProgramStats filters flights on their
			// exempt and excluded status.
			g.modelGDPExemption();
			list.addAll( deduceProgramStats(airport).values() );
		}
		
		return list;
	}
	
	/**
	 * Identify the program(s) that apply to the given airport; create corresponding
	 * {@code AFPStats} and populate them
	 * @param airport the airport to create stats from
	 * @return map from program elements to program stats
	 */
	private static Map<String, AbstractProgramStats> deduceProgramStats(ArrivalAirport airport) {
		// retrieve data
		Map<String, AbstractProgramStats> map = new TreeMap<String, AbstractProgramStats> ();
		// Stats are keyed by the control element, and the TreeMap returns them sorted by name.
		List<FSMFlightRecord> fltList = airport.getArrFltQ().getFlights();
		String airportCode = airport.getElementName();
		
		// iterate over flights controlled by other elements, add to corresponding program
		
		for (FSMFlightRecord f : fltList) {
			// Only flights with a slot time that are controlled by an element other than this
			// airport are counted.
			if( f.getSlotInfo().getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
				continue;
			if( airportCode.equals(f.getCtlElem())) continue;
				if( f.isExcluded()) continue;
			if( f.isExempt(ExemptStatus.EXCLUDED)) continue;
			if (f.isAFPControlled()) {
				String programName = f.getCtlElem();
				AbstractProgramStats programStat = map.get(programName);
				if (programStat == null) {
					programStat = new AFPStats();
					programStat.programName = programName;
					map.put(programName, programStat);
				}
				programStat.addFlight(f);
			}
		}
		
		// normalize, sort flight list
		for (AbstractProgramStats programStat : map.values()) {
			if(programStat.nonExempted > 0){
				// Until this point avgDelay holds the summed delay in minutes; it is divided only
				// when at least one flight is non-exempt.
				programStat.avgDelay /= (double) programStat.nonExempted;
			}
			sortFlights(programStat);
		}
		return map;
	}
	
}
