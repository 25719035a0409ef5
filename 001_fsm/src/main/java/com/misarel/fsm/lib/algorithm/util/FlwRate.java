/*
 * Contract for strategies that turn a flight list, a named time field and a start and end time
 * into an array of rates.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.flt.FSMFlightRecord;

import java.util.List;

public interface FlwRate {
    public double[] getFlowRate(List<FSMFlightRecord> inputFlights, String field, long start, long end);
}
