/*
 * Runs the historical-data service. It tracks one primary ADL manager and a queue of backups.
 * Airport updates from the primary are fed into an ArchiveManager with worker threads, and that
 * manager is told which airports to monitor and archive. Requests from FSM, FSM manager and user
 * services are either answered directly with file listings or queued onto a HistoryClientThread
 * kept for each source address and tag. Configuration parameters fill the airport lists, the
 * flight data directory, the worker count and pluggable Archiver instances, and a changed data
 * directory restarts the ArchiveManager; the failover path and the restart path share the adlMgrs
 * lock.
 */
package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.FSMDataDB;
import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.ConfigParam;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HistManager extends FSMServiceThread {

    /**
     * Two-level map from service address to an inner map of Integer tag to its
     * HistoryClientThread. It is guarded by its own monitor, and an inner map is dropped once it
     * becomes empty.
     */
    private final Map clientInfos;
    /**
     * Backup ADL manager addresses in arrival order; the first one is promoted when the primary is
     * lost. Its monitor also serializes starting and stopping the ArchiveManager.
     */
    private final LinkedList adlMgrs;
    /**
     * Archivers built from ARCHIVER parameters; the list is cleared and rebuilt under its own lock
     * on reread.
     */
    private final List regArchivers = new ArrayList();
    /**
     * Null until an ADL manager is found, and null again after shutdown; startAirportInfo creates
     * one only while this is null.
     */
    private ArchiveManager airportInfo;

    private FSMSvcAddress adlSvcAddr; // set by newFSMSvcAddress -
    // used by sendArchiveAp and
    // sendMonitorAp
    private String adlSvcName = "";  // set by evalConfigParam

    private FSMSvcAddress uiSvcAddr = null; // set by processUiMgrMsg - used
    // by processFsmClientMsg

    private String fsmSvcName; // set by evalConfigParam
    /**
     * Upper-cased airport names sent to the ADL manager with MON_AIRPORT; duplicates are skipped
     * when they are read.
     */
    private final List monitorAp;
    /**
     * Archive keys in name.type form, sent to the ADL manager with ARC_AIRPORT.
     */
    private final List archiveAp;

    /**
     * Static, so every instance and getArchiveDir caller shares one directory; it is also pushed
     * into FSMDataDB when read.
     */
    private static String fltDataDir;
    /**
     * Number of ArchiveWorkerThreads started for each ArchiveManager; keeps its prior value if the
     * parameter does not parse.
     */
    private int numWorkerThreads = 2;

    public HistManager() {
        super(FSMSvcType.HIST_MGR);
        airportInfo = null;
        monitorAp = new ArrayList();
        archiveAp = new ArrayList();
        clientInfos = new HashMap(5);
        adlMgrs = new LinkedList();
    }

    /**
     * Returns the list object itself, not a copy.
     */
    public List getRegArchivers() {
        synchronized (regArchivers) {
            return regArchivers;
        }
    }

    /**
     * serviceMessage - dispatches a received FSMMessage according to the type
     * of the service that sent it
     */
    public void serviceMessage(FSMMessage msg) {
        // The primary ADL address is tested before any type check, so its messages always take the
        // ADL path.
        FSMSvcAddress src = msg.getSrc();

        if (src.equals(adlSvcAddr)) {
            processAdlMgrMsg(msg);
        } else if (src.getType() == FSMSvcType.FSM || src.getType() == FSMSvcType.FSM_MGR || src.getType().isUserService()) {
            if (msg.getType() == FSMMsgType.REQ_AIRPORT_LIST) {
                processAirportList(msg);
            } else if (msg.getType() == FSMMsgType.REQ_HISTORICAL_DATA_DIR) {
                processHistDataDir(msg);
            } else {
                processFsmClientMsg(msg);
            }
        } else if (src.getType() == FSMSvcType.UI_MGR) {
            processUiMgrMsg(msg);
        } else if (src.getType() == FSMSvcType.HIST_MGR) {
            // Messages from a HIST_MGR source are handed straight to sendMessage rather than
            // handled here.
            sendMessage(msg);
        }
    }

    /**
     * processAdlMgrMsg - handles these msg types from the ADL Manager and
     * passes them to the AirportInfo: AIRPORT_UPDATE MON_AIRPORT ARC_AIRPORT
     *
     * @param msg FSMMessage
     */
    private void processAdlMgrMsg(FSMMessage msg) {
        if (msg != null) {
            FSMMsgType msgType = msg.getType();

            if (msgType == FSMMsgType.AIRPORT_UPDATE) {
                Airport inAirport = (Airport) msg.getData();

                if (inAirport == null) {
                    sInfo.writeEvent(128,
                            "No airport object" + " in message type "
                            + "AIRPORT_UPDATE");
                } else {
                    // A valid update is queued on the ArchiveManager and also refreshes the
                    // op-info file for the update's archive day.
                    airportInfo.addMessage(msg);
                    updateOpInfos(msg);
                }
            } else if (msgType == FSMMsgType.MON_AIRPORT
                    || msgType == FSMMsgType.ARC_AIRPORT) {
                airportInfo.addMessage(msg);
            } else {
                sInfo.writeEvent(128,
                        "Unknown Message Type received: " + msg.toString());
            }
        } else {
            sInfo.writeEvent(128, "processAdlMgrMsg: msg == null");
        }
    }

    private void processFsmClientMsg(FSMMessage msg) {
        if (msg != null) {
            FSMMsgType type = msg.getType();
            // Reply to the request sent in newFSMSvcAddress: the received database replaces the
            // shared singleton unless it already is that instance, and the new airport list is
            // then pushed to the UI manager if one has asked before.
            if (type == FSMMsgType.REQ_AIRPORT_INFO_DB) {
                sInfo.writeEvent(2,
                        "processFsmClientMsg :" + msg);

                AirportInfoDB updateDb = (AirportInfoDB) msg.getData();
                if (updateDb != null
                        && updateDb != AirportInfoDB.instance()) {
                    sInfo.writeEvent(2, "AirportInfoDB.setInfoDB()");
                    AirportInfoDB.setInfoDB(updateDb);
                }
                if (uiSvcAddr != null) {
                    sendAirportList(uiSvcAddr);
                }
            } else if (type == FSMMsgType.DEL_FSM_CLIENT
                    || type == FSMMsgType.FSM_AIRPORT) {
                // The client is done with this tag, so the thread for this source and tag is
                // stopped and forgotten.
                removeClientInfo(msg.getTag(), msg.getSrc());
            } else {
                // Any other request is queued on the thread for this source and tag, which is
                // created and started on first use.
                HistoryClientThread cInfo = findClientInfo(msg.getTag(),
                        msg.getSrc());
                cInfo.addMessage(msg);
            }
        }
    }

    /**
     * processUiMgrMsg - receives these msg types and forwards them to
     * sendAirportList: REQ_AIRPORT_LIST
     *
     * @param msg FSMMessage
     */
    private void processUiMgrMsg(FSMMessage msg) {
        if (msg.getType() == FSMMsgType.REQ_AIRPORT_LIST) {
            // Replies first, then remembers the UI address so that later AirportInfoDB updates are
            // pushed to it too.
            sendAirportList(msg.getSrc());
            uiSvcAddr = msg.getSrc();
        } else {
            sInfo.writeEvent(8, "Unknown message type from UI manager. ");
        }
    }

    /**
     * sendAirportList - sends the AIRPORT_LIST message to the given service
     *
     * @param dest FSMSvcAddress
     */
    private void sendAirportList(FSMSvcAddress dest) {
        FSMMessage out = new FSMMessage(FSMMsgType.AIRPORT_LIST,
                myAddr, dest, 0, 0);
        out.setData(AirportInfoDB.instance().getAirportList());
        sInfo.writeEvent(1, "Sending Element List to service: " + out);
        sendMessage(out);
    }

    private void processAirportList(FSMMessage msg) {
        // The short field selects the search method and the byte field carries the search key;
        // both are handed unchanged to FSMDataDB.
        int searchMethod = msg.getShortData();
        byte[] search = msg.getByteData();

        FSMSvcAddress dest = msg.getSrc();
        int tag = msg.getTag();
        FSMMessage out;

        // set the directory to search for historical files
        FSMDataDB.setFltDataDir(fltDataDir);

        // FSMDataDB reads the static directory set just above, so the directory must be set before
        // construction.
        FSMDataDB fileDB = new FSMDataDB(searchMethod, search);
        // An empty result is answered with 0 in the fifth constructor argument and no file set;
        // otherwise with 1 and the file set. Both replies carry the request's tag.
        if (fileDB.isEmpty()) {
            out = new FSMMessage(FSMMsgType.AIRPORT_LIST,
                    myAddr, dest, tag, 0);
        } else {
            out = new FSMMessage(FSMMsgType.AIRPORT_LIST,
                    myAddr, dest, tag, 1,
                    fileDB.getFileSet());
        }
        sendMessage(out);
    }

    private void processHistDataDir(FSMMessage msg) {
        FSMSvcAddress dest = msg.getSrc();
        int tag = msg.getTag();
        String sfMaintMon = null;
        // The whitespace-separated words of the request become one relative path joined by the
        // platform separator, so "a b c" gives "a/b/c" where the separator is '/'. Absent or blank
        // data passes null to FSMDataDB.
        if (msg.getData() != null) {
            String histDataDir = msg.getDataAsString();
            if (histDataDir != null) {
                StringTokenizer tokenizer = new StringTokenizer(histDataDir);
                if (tokenizer.hasMoreTokens()) {
                    StringBuilder sb = new StringBuilder(histDataDir.length());
                    sb.append(tokenizer.nextToken());
                    while (tokenizer.hasMoreTokens()) {
                        sb.append(java.io.File.separator);
                        sb.append(tokenizer.nextToken());
                    }
                    sfMaintMon = sb.toString();
                }
            }
        }
        FSMDataDB fileDB = new FSMDataDB(sfMaintMon);
        FSMMessage out = new FSMMessage(FSMMsgType.REQ_HISTORICAL_DATA_DIR,
                myAddr, dest, tag, 1,
                fileDB.getFileSet());
        sendMessage(out);
    }

    public void newMessageInterface(MessageInterface msgInt) {
        msgInt.exportAddress();
    }

    public void newFSMSvcAddress(FSMSvcAddress fsmSvc) {
        FSMSvcType type = fsmSvc.getType();
        FSMMessage msg;

        // Only the ADL manager whose name matches the one derived from SERVICE_NAME is used.
        if (type == FSMSvcType.ADL_MGR && fsmSvc.getName().equals(adlSvcName)) {
            synchronized (adlMgrs) {
                // The first match becomes primary. adlSvcAddr must be set before sendApLists,
                // because the send methods skip sending while it is null. Later matches wait as
                // backups.
                if (adlSvcAddr == null) {
                    sInfo.writeEvent(8, "Found ADL Manager: " + fsmSvc);
                    startAirportInfo();
                    adlSvcAddr = fsmSvc;
                    sendApLists(true);
                } else {
                    sInfo.writeEvent(8, "Found Backup ADL Manager: " + fsmSvc);
                    adlMgrs.add(fsmSvc);
                }
            }
        } else if (type == FSMSvcType.FSM_MGR && fsmSvc.getName().equals(fsmSvcName)) {
            //  request airport info here
            msg = new FSMMessage(FSMMsgType.REQ_AIRPORT_INFO_DB,
                    myAddr, fsmSvc, 0, 0);
            // Asks the matching FSM manager for its AirportInfoDB; the reply arrives in
            // processFsmClientMsg.
            sendMessage(msg);
        }
    }

    public void lostFSMSvcAddress(final FSMSvcAddress fsmSvc) {
        FSMSvcType type = fsmSvc.getType();
        sInfo.writeEvent(2, "lost address for: " + fsmSvc);
        if (type == FSMSvcType.ADL_MGR) {
            synchronized (adlMgrs) {
                // Losing the primary stops its ArchiveManager. The oldest backup, if any, is then
                // promoted with a fresh ArchiveManager and sent the airport lists. Losing a backup
                // only removes it from the queue.
                if (fsmSvc.equals(adlSvcAddr)) {
                    shutdownAirportInfo();
                    if (adlMgrs.size() == 0) {
                        adlSvcAddr = null;
                    } else {
                        sInfo.writeEvent(4, "adlSvcAddr: " + fsmSvc);
                        startAirportInfo();
                        adlSvcAddr = (FSMSvcAddress) adlMgrs.removeFirst();
                        sendApLists(true);
                    }
                } else {
                    removeManager(fsmSvc, adlMgrs);
                }
            }
        } else if (type == FSMSvcType.UI_MGR) {
            if (fsmSvc.equals(uiSvcAddr)) {
                uiSvcAddr = null;
            }
        } else {
            // For any other lost service, all of its per-tag client threads are stopped and its
            // entry is removed.
            synchronized (clientInfos) {
                Map tmpMap = (Map) clientInfos.remove(fsmSvc);
                if (tmpMap != null) {
                    Iterator iter = tmpMap.values().iterator();
                    while (iter.hasNext()) {
                        HistoryClientThread clientInfo = (HistoryClientThread) iter.next();
                        clientInfo.shutdown();
                    }
                    tmpMap.clear();
                }
            }
        }
    }

    /**
     * Turns each ArchiveManager key of the form name.type into "type name", so "ABC.APT" gives
     * "APT ABC". The list is empty when no ArchiveManager is running, and each key must contain a
     * '.'.
     */
    public ArrayList currentStatus() {
        ArrayList airports = new ArrayList();
        if (airportInfo != null) {
            List airportKeys = airportInfo.getAirportKeys();

            java.util.StringTokenizer tokenizer = null;
            for (Iterator iter = airportKeys.iterator(); iter.hasNext();) {
                String elementKey = (String) iter.next();
                tokenizer = new java.util.StringTokenizer(elementKey, ".");
                String elementName = tokenizer.nextToken();
                String elementType = tokenizer.nextToken();
                String status = elementType + " " + elementName;
                airports.add(status);
            }
        }
        return airports;
    }

    /**
     * rereadConfigParams - rereads these parameters from the cfg file:
     * SERVICE_NAME MONITOR_AIRPORT ARCHIVE_AIRPORT
     */
    @Override
    protected void rereadConfigParams() {
        // Saved so that a changed FLIGHT_DATA_DIR can be detected after the reread.
        String oldFltDataDir = fltDataDir;

        sInfo.writeEvent(2, "Re-reading Configuration parameters.");

        // reread config parameters
        synchronized (regArchivers) {
            // Cleared first because evalConfigParam only adds to these lists. The clearing and
            // refilling happen under the same lock that getRegArchivers takes.
            regArchivers.clear();
            monitorAp.clear();
            archiveAp.clear();
            super.rereadConfigParams();
        }
        // On a directory change, the ADL manager is first told to drop both lists, and the
        // ArchiveManager is then restarted under the failover lock.
        if (!oldFltDataDir.equals(fltDataDir)) {
            sInfo.writeEvent(2, "Switching flight data directory.  Need to restart AirportInfo.");
            sendApLists(false);
            synchronized (adlMgrs) {
                shutdownAirportInfo();
                startAirportInfo();
            }
        }
        // Runs on every reread so the ADL manager receives the freshly read lists.
        sendApLists(true);
        statusChanged();
    }

    @Override
    protected synchronized void postStartup() {
        super.postStartup();
    }

    /**
     * preShutdown - clears the archiver and airport lists and shuts down the
     * AirportInfo and ClientInfo objects.
     */
    @Override
    protected synchronized void preShutdown() {
        sInfo.writeEvent(16, "Shutting down the Historical Manager system.");
        regArchivers.clear();
        monitorAp.clear();
        archiveAp.clear();
        shutdownAirportInfo();
        shutdownClientInfos();
        // With the addresses cleared, later sendMonitorAp and sendArchiveAp calls only log instead
        // of sending.
        adlSvcAddr = null;
        uiSvcAddr = null;
        super.preShutdown();
    }

    /**
     * evalConfigParam - evaluates a single configuration parameter.
     *
     * @param cp config parameter
     */
    @Override
    protected void evalConfigParam(ConfigParam cp) {
        String key;

        // Keys are matched case-insensitively; a null parameter or a null key is ignored.
        if (cp == null || (key = cp.getKey()) == null) {
            return;
        }
        key = key.toUpperCase();

        if (key.equals("SERVICE_NAME")) {
            super.evalConfigParam(cp);
            int length = serviceName.length();

            // The derived names replace the last 11 characters of the service name. For example,
            // "SiteHistManager" (15 characters) keeps "Site" and gives "SiteADLManager" and
            // "SiteFSMManager". The service name must be at least 11 characters long.
            adlSvcName = serviceName.substring(0, length - 11)
                    + "ADLManager";
            sInfo.writeEvent(2,
                    "ADL_MGR Service Name = " + adlSvcName);

            fsmSvcName = serviceName.substring(0, length - 11)
                    + "FSMManager";
            sInfo.writeEvent(2,
                    "FSM_MGR Service Name = " + fsmSvcName);
        } else if (key.equals("MONITOR_AIRPORT")) {
            String airport = cp.getValue();
            airport = airport.toUpperCase();
            sInfo.writeEvent(2,
                    "MONITOR_AIRPORT = " + airport);
            if (!monitorAp.contains(airport)) {
                monitorAp.add(airport);
            }
        } else if (key.equals("ARCHIVE_AIRPORT")) {
            String ap = cp.getValue();
            ap = ap.toUpperCase();
            // A bare name gets the APT type, so "abc" is stored as "ABC.APT".
            if (ap.indexOf('.') == -1) {
                ap = ap + "." + ArrivalAirport.ElementType.APT.name();
            }
            sInfo.writeEvent(2,
                    "ARCHIVE_AIRPORT = " + ap);
            if (!archiveAp.contains(ap)) {
                archiveAp.add(ap);
            }
        } else if (key.equals("FLIGHT_DATA_DIR")) {
            fltDataDir = cp.getValue();
            sInfo.writeEvent(2, "FLIGHT_DATA_DIR = " + fltDataDir);
            // Also pushed into FSMDataDB's static setting, so file lookups use the new directory
            // at once.
            FSMDataDB.setFltDataDir(fltDataDir);
        } else if (key.equals("NUM_WORKER_THREADS")) {
            try {
                numWorkerThreads = Integer.parseInt(cp.getValue());
                sInfo.writeEvent(2, "NUM_WORKER_THREADS = "
                        + numWorkerThreads);
            } catch (NumberFormatException e) {
                sInfo.writeEvent(128,
                        "Error parsing NUM_WORKER_THREADS value: "
                        + cp.getValue() + ": " + e);
            }
        } else if (key.equals("ARCHIVER")) {
            try {
                // The value names an Archiver class with a public no-argument constructor. Its
                // sub-parameters are passed to the new archiver, and any failure is logged and the
                // archiver skipped.
                Class cls = Class.forName(cp.getValue());
                Class clss = cls.asSubclass(Archiver.class);
                Archiver archiver = (Archiver) clss.newInstance();

                if (cp.hasSubParams()) {
                    for (Iterator i = cp.getSubParams().iterator(); i.hasNext();) {
                        ConfigParam tmpCp = (ConfigParam) i.next();
                        archiver.evalConfigParam(tmpCp);
                    }
                }
                regArchivers.add(archiver);
            } catch (Exception e) {
                sInfo.writeEvent(128,
                        "Could not add archiver: " + cp.getValue() + ": " + e);
            }
        } else {
            // Keys not handled here go to the base class.
            super.evalConfigParam(cp);
        }
    }

    /**
     * returns the directory to which to archive data
     */
    public static String getArchiveDir(String baseDir, FSMMessage msg) {
        // The message data must be an Airport. A short-data value of 0 files the update under the
        // day before its update time; any other value uses the update day itself.
        Airport ap = (Airport) msg.getData();
        StringBuffer archiveDir = new StringBuffer(15);
        Date utcDate;
        FlightTime fltTime = ap.getUpdateTime();
        if (msg.getShortData() == 0) {
            // archive under the previous day
            fltTime.add(Calendar.DATE, -1);
        }
        utcDate = fltTime.getTime();

        // The path is the year, the three-letter month name and the two-digit day, joined by the
        // system separator. It is returned relative to baseDir, and the full directory is created
        // first if missing.
        String sep = System.getProperty("file.separator");
        String yearStr = MessageFormat.format("{0,date,yyyy}", utcDate);
        String monthStr = MessageFormat.format("{0,date,MMM}", utcDate);
        String dateStr = MessageFormat.format("{0,date,dd}", utcDate);
        archiveDir.append(yearStr);
        archiveDir.append(sep);
        archiveDir.append(monthStr);
        archiveDir.append(sep);
        archiveDir.append(dateStr);

        java.io.File file = new java.io.File(baseDir
                + sep + archiveDir);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return archiveDir.toString();
    }

    private void shutdownAirportInfo() {
        sInfo.writeEvent(2, "Shutting Down AirportInfo. ");

        // Nulling the field lets startAirportInfo build a new ArchiveManager later; statusChanged
        // then reports the now empty status.
        if (airportInfo != null) {
            airportInfo.shutdown();
            airportInfo = null;
            statusChanged();
        } else {
            sInfo.writeEvent(64,
                    "AirportInfo equals null.");
        }
    }

    private void shutdownClientInfos() {
        synchronized (clientInfos) {
            // Stops every client thread of every source, then empties both levels of the map.
            for (Iterator iter = clientInfos.values().iterator(); iter.hasNext();) {
                Map tmpMap = (Map) iter.next();
                Iterator iter2 = tmpMap.values().iterator();
                while (iter2.hasNext()) {
                    HistoryClientThread clientInfo = (HistoryClientThread) iter2.next();
                    clientInfo.shutdown();
                }
                tmpMap.clear();
            }
            clientInfos.clear();
        }
    }

    private void startAirportInfo() {
        // Does nothing while one is running, so callers stop it first to force a restart.
        if (airportInfo == null) {
            airportInfo = new ArchiveManager(this);

            // start worker threads for the airport info
            if (airportInfo.useWorkerThreads) {
                airportInfo.threadGroup = new ThreadGroup("HistMgrAI");
                // Worker threads are named HistMgrAI:1 through HistMgrAI:n, where n is
                // NUM_WORKER_THREADS (default 2), and they share one ThreadGroup.
                for (int i = 1; i <= numWorkerThreads; i++) {
                    new ArchiveWorkerThread(airportInfo, "HistMgrAI:" + i, 2).start();
                }
            }
            statusChanged();
        } else {
            sInfo.writeEvent(2, "AirportInfo already started.");
        }
    }

    private HistoryClientThread findClientInfo(int tag,
            FSMSvcAddress fsmSvc) {
        HistoryClientThread clientInfo = null;
        // Lookup, creation, start and insert all happen under one lock, so concurrent calls for
        // the same source and tag get the same thread.
        synchronized (clientInfos) {
            Map tmpMap = (Map) clientInfos.get(fsmSvc);
            Integer tagObj = new Integer(tag);
            if (tmpMap == null) {
                tmpMap = new HashMap();
                clientInfos.put(fsmSvc, tmpMap);
            } else {
                clientInfo = (HistoryClientThread) tmpMap.get(tagObj);
            }
            if (clientInfo == null) {
                clientInfo = new HistoryClientThread(this, tag);
                clientInfo.start();
                tmpMap.put(tagObj, clientInfo);
            }
        }
        return clientInfo;
    }

    private void removeClientInfo(int tag,
            FSMSvcAddress fsmSvc) {
        synchronized (clientInfos) {
            Map tmpMap = (Map) clientInfos.get(fsmSvc);
            if (tmpMap != null) {
                HistoryClientThread clientInfo = (HistoryClientThread) tmpMap.remove(Integer.valueOf(tag));
                if (clientInfo != null) {
                    sInfo.writeEvent(2,
                            "Removing ClientInfo on tag " + tag
                            + " and FSMSvcAddress " + fsmSvc);
                    clientInfo.shutdown();
                } else {
                    sInfo.writeEvent(64,
                            "ClientInfo not found for removal on tag " + tag
                            + " and FSMSvcAddress " + fsmSvc);
                }
                // A source's inner map is removed once its last thread is gone, so clientInfos
                // keeps no empty entries.
                if (tmpMap.isEmpty()) {
                    clientInfos.remove(fsmSvc);
                }
            } else {
                sInfo.writeEvent(64,
                        "No hashmap found for FSMSvcAddress " + fsmSvc
                        + " for ClientInfo removal.");
            }
        }
    }

    private void removeManager(FSMSvcAddress fsmSvcAddr, List lst) {
        // Removes only the first equal address.
        for (Iterator iter = lst.iterator(); iter.hasNext();) {
            FSMSvcAddress addr = (FSMSvcAddress) iter.next();
            if (addr.equals(fsmSvcAddr)) {
                iter.remove();
                return;
            }
        }
    }

    private void sendApLists(boolean addAp) {
        sendMonitorAp(addAp);
        sendArchiveAp(addAp);
    }

    private void sendMonitorAp(boolean addAp) {
        // Adding sends the whole list with 1 in the fifth argument; removing sends -1 and no list.
        // Nothing is sent while there is no primary ADL address.
        if (adlSvcAddr != null) {
            FSMMessage msg = null;
            if (addAp) {
                sInfo.writeEvent(2,
                        "Sending monitor airport arraylist: " + monitorAp);
                msg = new FSMMessage(FSMMsgType.MON_AIRPORT,
                        myAddr, adlSvcAddr, 0, 1, monitorAp);
            } else {
                sInfo.writeEvent(2,
                        "Sending message to remove monitor airports.");
                msg = new FSMMessage(FSMMsgType.MON_AIRPORT,
                        myAddr, adlSvcAddr, 0, -1);
            }
            sendMessage(msg);
        } else {
            sInfo.writeEvent(64,
                    "Can't send monitor ap list to a non-existent "
                    + "ADL_MGR service address.");
        }
    }

    private void sendArchiveAp(boolean addAp) {
        // Same scheme as sendMonitorAp, using ARC_AIRPORT and archiveAp.
        if (adlSvcAddr != null) {
            FSMMessage msg = null;
            if (addAp) {
                sInfo.writeEvent(2,
                        "Sending archive airport arraylist: " + archiveAp);
                msg = new FSMMessage(FSMMsgType.ARC_AIRPORT,
                        myAddr, adlSvcAddr, 0, 1, archiveAp);
            } else {
                sInfo.writeEvent(2,
                        "Sending message to remove archive airports.");
                msg = new FSMMessage(FSMMsgType.ARC_AIRPORT,
                        myAddr, adlSvcAddr, 0, -1);
            }
            sendMessage(msg);
        } else {
            sInfo.writeEvent(64,
                    "Can't send archive ap list to an non-existent "
                    + "ADL_MGR service address.");
        }
    }

    private void updateOpInfos(FSMMessage msg) {
        Airport tmpAirport = (Airport) msg.getData();
        String sfMaintMon = null;
        String sep = System.getProperty("file.separator");
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmm");

        if (tmpAirport != null) {
            // Absolute dated folder for this update, created by getArchiveDir if it is missing.
            sfMaintMon = fltDataDir + sep + HistManager.getArchiveDir(fltDataDir, msg);

            // The read lock is held only while the GDP, GS and CTOP times are formatted as ddHHmm
            // for the log. It is released before the op-info file is written.
            tmpAirport.acquireReadLock();
            sInfo.writeEvent(4,
                    "UpdateOpInfos: airport = " + tmpAirport.getElementName()
                    + " GDP start = " + tmpAirport.getGdpActualStartTime(sdf)
                    + " GDP end = " + tmpAirport.getGdpActualEndTime(sdf)
                    + " GS start = " + tmpAirport.getGsActualStartTime(sdf)
                    + " GS end = " + tmpAirport.getGsActualEndTime(sdf)
                    + " CTOP start = " + tmpAirport.getCtopActualStartTime(sdf)
                    + " CTOP end = " + tmpAirport.getCtopActualEndTime(sdf));
            tmpAirport.releaseReadLock();
            FSMDataDB.updateOpInfoFile(sfMaintMon, tmpAirport);
        }
    }
}
