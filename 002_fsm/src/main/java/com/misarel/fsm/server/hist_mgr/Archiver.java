package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.genlib.util.ConfigParam;

/**
 * Interface for archiving airport data. This interface handles
 * the setting and evaluating of configuration parameters for
 * which the particular archiver can capture data.
 */
public interface Archiver {
    /** Evaluates the configuration param for its use in archiving
     * airports.
     * */
    public void evalConfigParam(ConfigParam param);

    /** Called by the hist_mgr to archive the airport data with this
     * particular archiver. */
    void archiveAirport(Airport airport, FSMMessage message, boolean createdFile);

    /** Perform any cleanup needed for this airport as it is being removed
     * from being archived. */
    void removeAirport(String airport);
}
