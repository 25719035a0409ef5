package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.FSMDataDB;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcType;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Provides communications between the FSMServers FSMMessage handler and the
 * rest of the historical update nuances to process the FSMMessages. */
public final class HistoryClientThread extends Thread {

    /**
     * The historical manager which processes the reply messages.
     */
    private final HistManager histManager;
    private final int clientId;
    private final SysInfo clientInfo;

    private final BlockingQueue queue = new LinkedBlockingQueue();

    /**
     * Read and written only under this object's monitor, through isRunning and shutdown.
     */
    private boolean running = true;

    private Airport currentAirport;

    /**
     * Construct a HistoryClient
     *
     * @param server the historical manager.
     * @param id the client id.
     */
    public HistoryClientThread(final HistManager server,
                               final int id) {

        super("HistMgrClient" + id);
        this.histManager = server;
        this.clientId = id;
        this.clientInfo = new SysInfo("ClientInfo_" + this.clientId);
    }

    ;

    private synchronized boolean isRunning() {
        return this.running;
    }

    ;

    /**
     * Closes the old airport's file before dropping it, so a new CHOOSE_HIST or a shutdown never
     * leaves a file open.
     */
    private synchronized void replaceCurrentAirport(final Airport newAirport) {
        if (currentAirport != null) {
            currentAirport.closeFile();
        }

        currentAirport = newAirport;
    }

    // Processes queued messages until this thread is shut down.
    @Override
    public final void run() {
        clientInfo.writeEvent(2, "thread running");
        FSMMessage m = null;
        // take() does not hold this object's lock, so shutdown can run while this thread is
        // waiting.
        while (isRunning()) {
            try {
                m = (FSMMessage) this.queue.take();
            } catch (InterruptedException ie) {
                // An interrupt is treated as no message; the loop then rechecks running.
                m = null;
            }

            if (m != null) {
                FSMMsgType msgType = m.getType();
                if (msgType == FSMMsgType.CHOOSE_HIST) {
                    this.chooseHistory(m);
                } else if (msgType == FSMMsgType.UPDATE) {
                    this.handleUpdate(m);
                } else if (msgType == FSMMsgType.RESET) {
                    this.handleReset(m);
                } else if (msgType == FSMMsgType.SHUTDOWN) {
                    clientInfo.writeEvent(8,
                            "SHUTDOWN received");
                } else {
                    clientInfo.writeEvent(128,
                            "Unknown Message Type (" + msgType
                                    + ") for Historical Mode.");
                }
            }
        }

        clientInfo.writeEvent(4, "thread exiting");
    }

    ;


    /**
     * Helper method used to add FSM messages to be processed.
     *
     * @param m FSMMessage to be processed.
     */
    public final void addMessage(final FSMMessage m) {
        try {
            if (this.isRunning()) {
                // Messages added after shutdown are dropped without notice.
                this.queue.put(m);
            }
        } catch (InterruptedException ie) {
            clientInfo.writeEvent(64,
                    "adding message to queue interrupted: " + m);
        }
    }

    ;

    /**
     * Stops this worker thread from running and waiting in {@link #run()}.
     */
    public final synchronized void shutdown() {
        this.running = false;
        this.replaceCurrentAirport(null);
        this.queue.clear();
        // Wakes a thread blocked in take(); it logs the SHUTDOWN message, sees running false and
        // exits.
        this.queue.add(new FSMMessage(FSMMsgType.SHUTDOWN, FSMSvcType.HIST_MGR, FSMSvcType.HIST_MGR, 0, 0));
    }

    // passes a reply message to the historical manager
    private void processMessage(final FSMMessage m) {
        histManager.processMessage(m);
    }

    /**
     * Opens the historical file of the requested airport, reads it from the
     * requested time and replies with an AIRPORT_UPDATE message, or with a
     * NO_AIRPORT message if no file can be found or opened.
     *
     * @param fsmMsg instance of FSMMessage to be processed.
     */
    private synchronized void chooseHistory(final FSMMessage fsmMsg) {

        FSMMessage returnFsmMsg;

        String airportName = FSMDataDB.findMatchedFileName(fsmMsg.getDataAsString());

        // if the client specifies a time then send the airport data beginning
        // at that time.
        FlightTime updateTime = new FlightTime();

        clientInfo.writeEvent(2, "CHOOSE_HIST");
        try {
            if (airportName == null) {
                throw new NoSuchElementException("No airport specified");
            }

            this.replaceCurrentAirport(new Airport(AirportInfoDB.validateAirport(airportName, false)));

            if (currentAirport.openFile(airportName, null, false)) {
                // Short data is an offset from the airport's first update time.
                updateTime.setTime(fsmMsg.getShortData(),
                        currentAirport.getFirstUpdate());

                // check if an update is before the first update time
                if (!updateTime.isBadFT()
                        && updateTime.before(currentAirport.getFirstUpdate())) {
                    updateTime = new FlightTime();
                }

                int status = currentAirport.readAscii(updateTime)
                        ? 0 : 1;

                clientInfo.writeEvent(8,
                        "Num Arrival Flights: "
                                + currentAirport.getArrFltQ().numFlights());
                // A status of 0 means readAscii succeeded and 1 means it failed. The reply carries
                // a copy, so later reads here do not alter what was sent.
                returnFsmMsg = new FSMMessage(FSMMsgType.AIRPORT_UPDATE,
                        fsmMsg.getDest(), fsmMsg.getSrc(), fsmMsg.getTag(),
                        status, new Airport(currentAirport));
            } else {
                clientInfo.writeEvent(64,
                        "Historical file cannot be opened: " + airportName);
                returnFsmMsg = new FSMMessage(FSMMsgType.NO_AIRPORT,
                        fsmMsg.getDest(), fsmMsg.getSrc(), fsmMsg.getTag(),
                        0);
            }
        } catch (NoSuchElementException e) {
            clientInfo.writeEvent(64,
                    "No historical file found: " + e);
            returnFsmMsg = new FSMMessage(FSMMsgType.NO_AIRPORT,
                    fsmMsg.getDest(), fsmMsg.getSrc(), fsmMsg.getTag(),
                    0);
        }

        this.processMessage(returnFsmMsg);
    }

    ;

    private synchronized void handleUpdate(final FSMMessage fsmMsg) {
        FSMMessage returnFsmMsg;

        if (currentAirport != null) {
            currentAirport.setIsDelta(true);

            // clear previous data and parameters in preparation for the update
            currentAirport.clrData();
            currentAirport.clrParams();

            // if the client specifies a time then send the airport data beginning
            // at that time.
            FlightTime updateTime;
            // Short data of -1 means the absolute time is carried in the message data; a null
            // value there falls back to a default FlightTime.
            if (fsmMsg.getShortData() == -1) {
                // uses the updateTime passed in data
                updateTime = (FlightTime) fsmMsg.getData();
                if (updateTime == null) {
                    updateTime = new FlightTime();
                }
            } else {
                /* uses the short data relative to the first update */
                updateTime = new FlightTime(fsmMsg.getShortData(),
                        currentAirport.getFirstUpdate());
            }

            clientInfo.writeEvent(2, "UPDATE" + updateTime);

            // Deltas only move forward, so going back before the last update resets the airport
            // and rereads it as a full update.
            if (!updateTime.isBadFT()
                    && updateTime.before(currentAirport.getUpdateTime())) {
                /* updateTime is prior to last update: reset the airport
                 * before reading the ascii file again
                 */
                currentAirport.setIsDelta(false);
                currentAirport.resetAirport(); // reset the airport
                // If the reset left the update time after the requested time, the request is
                // replaced with a bad time.
                if (updateTime.before(currentAirport.getFirstUpdate())) {
                    updateTime.setTime(FlightTime.BAD_FLIGHT_TIME, currentAirport.getUpdateTime());
                }
            }

            int status = currentAirport.readAscii(updateTime)
                    ? 0 : 1;

            clientInfo.writeEvent(8,
                    "Num Arrival Flights: "
                            + currentAirport.getArrFltQ().numFlights());
            returnFsmMsg = new FSMMessage(FSMMsgType.AIRPORT_UPDATE, fsmMsg.getDest(),
                    fsmMsg.getSrc(), fsmMsg.getTag(), status,
                    new Airport(currentAirport));
            this.processMessage(returnFsmMsg);
        } else {
            clientInfo.writeEvent(128, "No historical file found");
        }

    }

    ;

    private synchronized void handleReset(final FSMMessage fsmMsg) {
        FSMMessage returnFsmMsg;

        clientInfo.writeEvent(2, "RESET");
        if (currentAirport != null) {
            currentAirport.resetAirport();
            // Rereads the file from the start after the reset. The reply is sent as a full airport
            // update.
            int status = currentAirport.readAscii() ? 0
                    : 1;

            clientInfo.writeEvent(8,
                    "Num Arrival Flights: "
                            + currentAirport.getArrFltQ().numFlights());
            returnFsmMsg = new FSMMessage(FSMMsgType.AIRPORT_UPDATE, fsmMsg.getDest(),
                    fsmMsg.getSrc(), fsmMsg.getTag(), status,
                    new Airport(currentAirport));
            this.processMessage(returnFsmMsg);
        } else {
            clientInfo.writeEvent(128, "No historical airport found");
        }
    }
    ;
}
