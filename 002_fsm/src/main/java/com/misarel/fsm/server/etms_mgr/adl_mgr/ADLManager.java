package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.ArrivalAirport.ElementType;
import com.misarel.fsm.lib.airport.ArrivalAirport.ProgramType;
import com.misarel.fsm.lib.airport.BroadcastData;
import com.misarel.fsm.lib.airport.ControlledElement;
import com.misarel.fsm.lib.airport.ElementDefinition;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.etms_mgr.ETMSManager;
import com.misarel.fsm.server.etms_mgr.ETMSOptions;
import com.misarel.fsm.server.etms_mgr.ETMSProcessor;
import com.misarel.fsm.server.etms_mgr.ETMSService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

//**********************************************************************************************************************
/**
 * Manages an ADL service connection with an ETMS server.
 */
public class ADLManager extends ETMSManager {

    /**
     * Bit forms of the request types; the index form used by getType, removeAirport and the cache
     * is the bit minus one, so arrivals=0, departures=1, both=2, FEA=3 and FCA=7.
     */
    public  static final int    REQ_AP_ARRIVALS_BIT =        1;  // Arrival airport ADL reports
    public  static final int    REQ_AP_DEPARTURES_BIT =      2;  // Departure airport ADL reports
    public  static final int    REQ_FEA_BIT =                4;  // FEA ADL reports
    public  static final int    REQ_FCA_BIT =                8;  // FCA ADL reports
    
    /**
     * Path placed in the body of every REGISTER message sent to the server.
     */
    public static final String  BOGUS_REGISTER_PATH = "/fsm_bogus_path/";
    /**
     * Wildcard in archive lists: "***" alone matches every element, and "***.TYPE" (built by
     * getStarArchive) matches every element of that type.
     */
    public static final String  STAR_ARCHIVE = "***";
    
    /**
     * 4 * 60 * 1000 = 240000 ms; reRegAirports asks for a fresh broadcast when the last one is
     * older than this or none has arrived.
     */
    private static final long   REQ_BROADCAST_THRESHHOLD = 4 * 60 * 1000L;  // If last auto monitor message is this old 
                                                                            //     then request a new one
    private static final int    MAX_PENDING_ELEMENTS = 30;  // maximum number of elements which can be pending because
                                                            //     their initial ADL has not yet been received
    private static final int    PENDING_REGISTRATION_BUFFER = 5;  // minimum number of empty slots in the pending list
                                                                  //     before we try adding items to the pending list
    
    private final ETMSService      etmsService;
    /**
     * Handles replies from the server and hands out the tags that clientCommand attaches to
     * forwarded commands.
     */
    private final AdlMessageHandler adlProcessor;
    private final ADLOptions        adlOptions;
    
    /**
     * Per historical manager, the element keys and wildcards it archives; a null list means it
     * archives nothing, which the readers below skip.
     */
    private final Map<FSMSvcAddress, List> archiveAp = new HashMap<FSMSvcAddress, List>();
    /**
     * Per client, the element keys it monitors by default as set by monitorAp; archiveAp consults
     * it so it does not unsubscribe an element the client still monitors.
     */
    private final Map<FSMSvcAddress, List> defaultAp = new HashMap<FSMSvcAddress, List>();
    /**
     * Null until postStartup; also used as the lock around registration bookkeeping and entry
     * iteration.
     */
    AirportCache etmsDB;
    
    /**
     * Volatile so a value written by setLastAdl on one thread is seen by readers of getLastAdl on
     * another.
     */
    private volatile long lastAdl;
    /**
     * Latest auto-monitor broadcast; read and written only while holding the autoMonitorSvcs lock.
     */
    private BroadcastData lastAutoMonitor;
    /**
     * Clients that asked for auto-monitor broadcasts with an AUTO_MONITOR_REQ whose short data is
     * 0; each gets the last broadcast on subscribing and every later one.
     */
    private final List<FSMSvcAddress> autoMonitorSvcs = new LinkedList<FSMSvcAddress>();
    /**
     * Facility names whose REGISTER was sent but whose first ADL has not arrived; keyed by
     * facility name alone, not by the full key. Its monitor also guards pendingRegistrations.
     */
    private final Set<String> pendingElements = new HashSet<String>();
    /**
     * Registrations held back by the throttle, keyed by facility name in insertion order; putting
     * an existing facility replaces its message but keeps its place in the queue.
     */
    private final Map<String,FSMMessage> pendingRegistrations = new LinkedHashMap<String,FSMMessage>();

    //******************************************************************************************************************
    static String[] splitString(String s)
    {
        // Splits "FAC type" on whitespace; an input with no token makes nextToken throw
        // NoSuchElementException.
        StringTokenizer t = new StringTokenizer(s);
        // Index 0 is the upper-cased facility, index 1 the optional type token as given, left null
        // when absent.
        String[] a = new String[2];
        
        a[0] = t.nextToken().trim().toUpperCase();
        if (t.hasMoreTokens()) a[1] = t.nextToken().trim();
        return a;
    }
    
    //******************************************************************************************************************
    static String getType(String s)
    {
        // APT is the default for a null, non-numeric or unrecognised type.
        String type = ElementType.APT.name();
        if (s != null) {
            try {
                // The token is in index form, so one is added before matching bits: "7" gives 8
                // and so FCA, "3" gives 4 and so FEA, "0" gives 1 and stays APT.
                int dt = Integer.parseInt(s) + 1;
                switch (dt) {
                    case REQ_FCA_BIT:
                        type = ElementType.FCA.name();
                        break;
                    case REQ_FEA_BIT:
                        type = ElementType.FEA.name();
                        break;
                }
            } catch (NumberFormatException e)  {
            }
        }
        return type;
    }
    
    //******************************************************************************************************************
    static String getStarArchive(String[] a)
    {
        // Builds the type wildcard for a split key: {"JFK","FEA"} gives "***.FEA", while {"JFK"},
        // a null or an empty type gives "***.APT".
        StringBuffer b = new StringBuffer(STAR_ARCHIVE).append('.');
        if (a.length == 1 || a[1] == null || a[1].length() == 0)  b.append(ElementType.APT.name());
        else  b.append(a[1]);
        return b.toString();
    }
    
    //******************************************************************************************************************
    static boolean autoMonitor(ControlledElement e, ADLOptions.AutoMonitor am)
    {
        // An active program qualifies under any setting except NONE.
        if (e.hasActiveProgram()) {
            if (am != ADLOptions.AutoMonitor.NONE)  return true;
        } else if (e.hasProposedProgram()) {
            // A proposed program needs a setting other than NONE and ACTIVE.
            if ((am != ADLOptions.AutoMonitor.NONE) && (am != ADLOptions.AutoMonitor.ACTIVE))  return true;
        } else {                                    // No Active or Proposed program -- check Old programs
            // With no active or proposed program, COMPLETE requires at least one old program,
            // EXISTS accepts the element as is, and any other setting rejects it.
            if (am == ADLOptions.AutoMonitor.COMPLETE) {
                List<String> types = e.getOldPrograms();
                if ((types != null) && (types.size() > 0))  return true;
            } else if (am == ADLOptions.AutoMonitor.EXISTS) return true;
        }
        return false;
    }
    
    //******************************************************************************************************************
    public ADLManager() {
        super(FSMSvcType.ADL_MGR);
        // Options, processor and service are built here, the latter two on the inherited
        // etmsGroup, and each is passed this manager.
        adlOptions = new ADLOptions(this);
        adlProcessor = new AdlMessageHandler(etmsGroup, this);
        etmsService = new AdlEtmsService(this, etmsGroup, this);
        // Starts the ADL age clock at construction so getLastAdl is meaningful before the first
        // ADL arrives.
        lastAdl = FlightTime.currentTimeMillis();
    }

    //******************************************************************************************************************
    @Override
    public ETMSOptions getOptions()  { return adlOptions; }
    
    //******************************************************************************************************************
    @Override
    public ETMSService getService()  { return etmsService; }

    //******************************************************************************************************************
    @Override
    public ETMSProcessor getProcessor()  { return adlProcessor; }

    //******************************************************************************************************************
    public long getLastAdl()  { return lastAdl; }
    //******************************************************************************************************************
    public boolean etmsDBisEmpty()
    {
        // Also true before postStartup has created the cache.
        if (etmsDB == null || etmsDB.isEmpty())  return true;
        return false;
    }
   
    //******************************************************************************************************************
    void setLastAdl(long lastAdl)  { this.lastAdl = lastAdl; }

    //******************************************************************************************************************
    
    /**
        * See {@link ETMSManager#postStartup}
        */
    @Override
    public synchronized void postStartup()  {
        // The cache is built before the superclass startup; the other methods dereference etmsDB
        // directly, so it must exist before any work begins.
        etmsDB = new AirportCache(this, adlOptions);
        super.postStartup();
    }
    
    //******************************************************************************************************************
    /**
     * Overrides {@link ETMSManager#lostFSMSvcAddress} to clean up when a client is lost.
     */
    @Override
    public void lostFSMSvcAddress(FSMSvcAddress a)
    {
        // Only historical manager addresses are dropped from the archive, default and auto-monitor
        // lists; every lost address is unsubscribed from the cache.
        sInfo.writeEvent(2, "lost address for: "+a);
        if (a.getType() == FSMSvcType.HIST_MGR) {
            synchronized (archiveAp) {
                archiveAp.remove(a);
            }
            synchronized (defaultAp) {
                defaultAp.remove(a);
            }
            synchronized (autoMonitorSvcs) {
                autoMonitorSvcs.remove(a);
            }
        }
        etmsDB.unsubscribeAddress(a);
        super.lostFSMSvcAddress(a);
    }
    
    //******************************************************************************************************************
    /**
        * See {@link ETMSManager#currentStatus}
        */
    @Override
    public ArrayList currentStatus() {
        // Adds the receive time of the last broadcast, read under the autoMonitorSvcs lock that
        // guards lastAutoMonitor, followed by the cache's own status lines.
        ArrayList l = super.currentStatus();
        synchronized (autoMonitorSvcs) {
            if (lastAutoMonitor != null) {
                String str = "LAST_BROADCAST"+" ";
                FlightTime ft = new FlightTime(lastAutoMonitor.getTimeReceived());
                if (ft.isBadFT()) str += "<bad_update_time>";
                else str += ft.toString("MM/dd/yyyy HHmm");
                l.add(str);
            }
        }
        l.addAll(etmsDB.getStatusList());
        return l;
    }
  
    //******************************************************************************************************************
    /**
     * This method is called after a message has been verified to be from a connected client.  This method should
     * handle all known messages.
     * 
     * @param msg Last incoming message
     */
    @Override
    protected void processClientMessage(FSMMessage msg) {
        // Dispatches on message type; each handled branch returns, so reaching the end means the
        // type is not handled here and is logged.
        FSMSvcAddress source = msg.getSrc();
        FSMMsgType msgType = msg.getType();
        sInfo.writeEvent(2, "Got message: "+msg);
        // An AUTO_MONITOR_REQ with short data 0 subscribes the client to broadcasts; any other
        // short data falls through and is forwarded to the server by clientCommand.
        if (msgType == FSMMsgType.AUTO_MONITOR_REQ && msg.getShortData() == 0) {
            FSMMessage response = null;
            synchronized (autoMonitorSvcs) {
                autoMonitorSvcs.add(source);
                if (lastAutoMonitor != null)  response = new FSMMessage(FSMMsgType.AUTO_MONITOR_MESSAGE, 
                        myAddr, source, msg.getTag(), 0, lastAutoMonitor);
            }
            // The reply is sent after the lock is released so sending does not hold
            // autoMonitorSvcs.
            if (response != null)  sendMessage(response);
            return;
        } else if (msgType == FSMMsgType.AUTO_MONITOR_REQ      || msgType == FSMMsgType.EDCT_COMMAND        ||
                msgType == FSMMsgType.ADD_ADL_AAR              || msgType == FSMMsgType.ADD_ADL_ADR         ||
                msgType == FSMMsgType.ADD_ADL_AAR_GDP          || msgType == FSMMsgType.ADD_ADL_GDP_PARAM   ||
                msgType == FSMMsgType.ADD_ADL_AFP_PARAM        || msgType == FSMMsgType.ADD_ADL_COMP_PARAM  ||
                msgType == FSMMsgType.ADD_ADL_BLANK_PARAM      || msgType == FSMMsgType.ADD_ADL_GS_PARAM    ||
                msgType == FSMMsgType.DEL_ADL_AAR              || msgType == FSMMsgType.DEL_ADL_ADR         ||
                msgType == FSMMsgType.DEL_ADL_AAR_GDP          || msgType == FSMMsgType.DEL_ADL_GDP_PARAM   ||
                msgType == FSMMsgType.DEL_ADL_AFP_PARAM        || msgType == FSMMsgType.DEL_ADL_COMP_PARAM  || 
                msgType == FSMMsgType.DEL_ADL_BLANK_PARAM      || msgType == FSMMsgType.DEL_ADL_GS_PARAM    ||
                msgType == FSMMsgType.UPDATE_ADL_REQ           || msgType == FSMMsgType.WEATHER_COMMAND     ||
                msgType == FSMMsgType.REQ_COMMAND) {
            clientCommand(msg);
            return;
        } else if (msgType == FSMMsgType.MON_AIRPORT) {
            monitorAp(msg);
            return;
        } else if (msgType == FSMMsgType.ARC_AIRPORT) {
            archiveAp(msg);
            return;
        } else if (msgType == FSMMsgType.CHOOSE_LIVE) { // message from client DC Option
            FSMMessage r = null;
            String s = msg.getDataAsString();
            String[] facilityType = null;
            
            if (msg.getShortData() == 0) {  // user has chosen an item from a list
                facilityType = splitString(s);
                s = facilityType[0] + "." + getType(facilityType[1]);
            }
            synchronized (etmsDB) {
               // A known element returns its current data and subscribes the client with the flag
               // false, without registering again.
               if (etmsDB.hasAirport(s)) {       // airport in the database.  Get current data and subscribe
                    Airport a = etmsDB.getAirport(s);
                    if (a != null)  
                        r = new FSMMessage(FSMMsgType.AIRPORT_UPDATE, myAddr, msg.getSrc(), 
                                msg.getTag(), 0, a);
                    // need to subscribe client to future data
                    etmsDB.subscribeAirport(msg.getSrc(), s, false);
                } else {                        // this is not in our database
                    // An unknown key given directly is refused with NO_AIRPORT and tag -1, while
                    // one picked from a list is registered, with its archivers and the client
                    // subscribed first.
                    if (facilityType == null) {
                        r = new FSMMessage(FSMMsgType.NO_AIRPORT, myAddr, msg.getSrc(), -1,
                                0, s);
                        sInfo.writeEvent(8, s+" cannot be monitored. Responding with:\n"+r);
                    } else {
                        etmsDB.subscribeAddresses(archiveSvcList(s), s);
                        etmsDB.subscribeAirport(source, s, false);
                        registerAp(facilityType, s);
                    }
                }
            }
            if (r != null)  sendMessage(r);
            return;
        } else if (msgType == FSMMsgType.REQ_AIRPORT_LIST) { // message from client requesting airport list
            sInfo.writeEvent(2, "Generating airport list");
            FSMMessage r = new FSMMessage(FSMMsgType.AIRPORT_LIST, myAddr, source, msg.getTag(),
                                0, etmsDB.getSortedKeys());
            sendMessage(r);
            return;
        } else if (msgType == FSMMsgType.CLIENT_START_DC) { // message from client DC Option
            // The facility is the file name between the last "/" and ".DAT": "/data/jfk.dat" is
            // upper-cased to "/DATA/JFK.DAT" and gives "JFK".
            String dcm = msg.getDataAsString().trim().toUpperCase();
            int loc = dcm.lastIndexOf("/")+1;
            String fac;
            int e = dcm.lastIndexOf(".DAT");
            if (e == -1) fac = dcm.substring(loc);          // no extension
            else  fac = dcm.substring(loc, e);              // strip the .DAT extension
            FSMMessage response = new FSMMessage(FSMMsgType.DC_STARTED, myAddr, source, msg.getTag(),
                    0, msg.getData());
            String e_type = fac;
            boolean register = false;
            // Positive short data is a bit form: 4 gives FEA, 8 gives FCA, 1, 2 or 3 give APT, and
            // any other value throws IllegalArgumentException out of this method with no reply
            // sent.
            if (msg.getShortData() > 0) {  // If the data is specified for this data collection init the etmsDB
                int reqType = msg.getShortData();
                e_type += '.';
                switch (reqType) {
                    case REQ_FEA_BIT:
                        e_type += ElementType.FEA.name();
                        break;
                    case REQ_FCA_BIT:
                        e_type += ElementType.FCA.name();
                        break;
                    case REQ_AP_ARRIVALS_BIT:
                    case REQ_AP_DEPARTURES_BIT:
                    case REQ_AP_DEPARTURES_BIT | REQ_AP_ARRIVALS_BIT:
                        e_type += ElementType.APT.name();
                        break;
                    default:
                        throw new IllegalArgumentException("Bad request type ("+reqType+") for "+fac);
                }
                register = registerAp(fac, e_type, reqType);
            } else {    // use the default mapping
                // Without short data the element is an APT registered with the configured default
                // data type, because the second slot stays null.
                String[] fa = new String[2];
                fa[0] = fac;
                e_type += "." + ElementType.APT.name();
                register = registerAp(fa, e_type);
            }
            // Short data 1 in the DC_STARTED reply tells the client a new or widened registration
            // was made; otherwise it stays 0.
            if (register)  {
                etmsDB.subscribeAddresses(archiveSvcList(e_type), e_type);
                response.setShortData(1);
                statusChanged();
            }
            sendMessage(response);
            return;
        } else if (msgType == FSMMsgType.CLIENT_STOP_DC) { // message from client DC Option
            String s = msg.getDataAsString().toUpperCase().trim();
            // Short data 0 means the data is a bare facility, so the APT suffix is added to form
            // the key.
            if (msg.getShortData() == 0)  s += "." + ElementType.APT.name();
            if (etmsDB != null)  etmsDB.unsubscribeAirport(msg.getSrc(), s);
            return;
        } else if (msgType == FSMMsgType.REQ_PROGRAM_PARAM) { // data collection program parameters
            String e = msg.getDataAsString().toUpperCase().trim();
            FSMMessage response = new FSMMessage(FSMMsgType.REQ_PROGRAM_PARAM, myAddr, msg.getSrc(), msg.getTag(),
                    0);
            if (etmsDB.hasAirport(e)) {
                // The short data selects the program type; an index out of range makes
                // getProgramType throw ArrayIndexOutOfBoundsException, and a null type is then
                // passed to the cache.
                int type = msg.getShortData();
                ProgramType pm;
                try  {
                    pm = ArrivalAirport.ProgramType.getProgramType(type);
                } catch (ArrayIndexOutOfBoundsException ex)  {
                    pm = null;
                }
                // need to send parameters to client
                BaseParam param = etmsDB.getProgramParam(e, pm);
                if (param != null)  response.setData(param);
                else {
                    sInfo.writeEvent(64, "Cannot obtain program parameters.  "+
                            "No parameters for: "+e);
                    // Short data -1 with a text explanation marks a failed request for the client.
                    response.setShortData(-1);
                    response.setData("Element "+e+" has no program parameters");
                }
            } else {
                sInfo.writeEvent(64, "Cannot obtain program parameters.  "+
                        "Not monitoring: "+e);
                response.setShortData(-1);
                response.setData("Element "+e+" is not being monitored by FSM Server.  Program parameters not available.");
            }
            sendMessage(response);
            return;
        }
        sInfo.writeEvent(128, "Wrong type of message from "+source+": "+msgType);
    }
    
    //******************************************************************************************************************
    @Override
    protected void rereadConfigParams()  {
        // With auto-monitoring off, or no broadcast yet, both lists stay null, so
        // autoMonitorElements registers nothing and its pin pass unpins every entry.
        List programs = null;
        List fcas = null;
        sInfo.writeEvent(2, "Re-reading Configuration parameters.");
        super.rereadConfigParams();
        if (adlOptions.autoMonitorSet()) {
            synchronized (autoMonitorSvcs) {
                if (lastAutoMonitor != null)  {
                    programs = lastAutoMonitor.getCurrentPrograms();
                    fcas = lastAutoMonitor.getCurrentFcas();
                }
            }
        }
        autoMonitorElements(programs, fcas);
    }
    
    //******************************************************************************************************************
    public boolean isDefault(String e)  {
        // Matches against full "FAC.TYPE" keys from every client's default list, ignoring case,
        // and stops at the first hit.
        boolean rc = false;
        if (e != null) {
            String s = e.toUpperCase();
            synchronized (defaultAp) {
                Iterator it = defaultAp.values().iterator();
                while (!rc && it.hasNext()) {
                    List l = (List) it.next();
                    rc = l.contains(s);
                }
            }
        }
        return rc;
    }
    
    //******************************************************************************************************************
    void sendAirport(FSMSvcAddress client, Airport airport, int dt) 
    {
        sInfo.writeEvent(2, "Send "+airport+" to "+client);
        // The data type goes in the message's short data.
        FSMMessage m = new FSMMessage(FSMMsgType.AIRPORT_UPDATE, myAddr, client, 0, dt, airport);
        sendMessage(m);
    }
    
    //******************************************************************************************************************
    void removeAirport(String airport) {
        // Looks the entry up by facility and rebuilds the full key from its element type before
        // unregistering with the entry's priority.
        AirportEntry entry = etmsDB.findEntry(airport);
        if (entry != null) {
            StringBuffer b = new StringBuffer(airport).append('.');
            b.append(entry.elementType);
            String key = b.toString();
            // etmsDB.removeEntry is called later in this chain.
           List addresses = unregisterAirport(key, entry.getPriority());
            if (addresses != null)  {
                Iterator it = addresses.iterator();
                while (it.hasNext()) {
                    FSMSvcAddress addr = (FSMSvcAddress) it.next();
                    // Historical managers are skipped here because unregisterAirport has already
                    // told them to stop archiving; other subscribers get NO_AIRPORT with tag -1.
                    if (addr.getType() != FSMSvcType.HIST_MGR) {
                        FSMMessage msg = new FSMMessage(FSMMsgType.NO_AIRPORT, myAddr, addr, -1,
                                0, key);
                        sInfo.writeEvent(8, "Sending msg to client: "+msg);
                        sendMessage(msg);
                    }
                }
            }
        }
    }

    //******************************************************************************************************************
    void removeAirport(String airport, int type) {
        StringBuffer b = new StringBuffer(airport).append('.');
        // The type is in index form: 7 gives 8 and so "X.FCA", 3 gives 4 and so "X.FEA", and
        // anything else gives "X.APT".
        switch (type+1) {
            case REQ_FCA_BIT:
                b.append(ElementType.FCA.name());
                break;
            case REQ_FEA_BIT:
                b.append(ElementType.FEA.name());
                break;
            default:
                b.append(ElementType.APT.name());
        }
        List addresses = unregisterAirport(b.toString(), type);
        if (addresses != null)  {
            String data;
            FSMMsgType m;
            // The option picks between an ELEMENT_DELETED message carrying the key and a plain
            // text notice.
            if (adlOptions.getFwdElementDeleted()) {
                data = b.toString();
                m = FSMMsgType.ELEMENT_DELETED;
            } else {
                data = "No further updates are available for "+airport;
                m = FSMMsgType.SEND_TEXT_MSG;
            }
            Iterator it = addresses.iterator();
            while (it.hasNext()) {
                FSMSvcAddress addr = (FSMSvcAddress) it.next();
                if (addr.getType() != FSMSvcType.HIST_MGR) {
                    FSMMessage msg = new FSMMessage(m, myAddr, addr, 0, 0, data);
                    sendMessage(msg);
                }
            }
        }
    }

    //******************************************************************************************************************
    List unregisterAirport(String key, int type) {
        // Splits at the first dot only: "JFK.APT" gives {"JFK","APT"}, and a key with no dot gives
        // a one-element array, which getStarArchive handles.
        String[] a = key.split("[.]", 2);
        sInfo.writeEvent(2, "Stop monitoring airport "+key);
        // Inform Historical Managers
        synchronized (archiveAp) {
            String star = getStarArchive(a);
            Iterator archive = archiveAp.entrySet().iterator();
            while (archive.hasNext()) {
                Map.Entry me = (Map.Entry) archive.next();
                FSMSvcAddress client = (FSMSvcAddress) me.getKey();
                List mal = (List) me.getValue();
                if (mal == null) continue;    // client is not archiving any airports
                // A historical manager is told to stop if it archives the exact key, its type
                // wildcard or the global wildcard; short data -1 in ARC_AIRPORT marks a stop.
                if (mal.contains(star) || mal.contains(STAR_ARCHIVE) || mal.contains(key)) {
                    sInfo.writeEvent(4, "Tell Historical manager to stop archiving "+key);
                    FSMMessage ma = new FSMMessage(FSMMsgType.ARC_AIRPORT, myAddr, client, 0, 
                            -1, key);
                    sendMessage(ma);
                }
            }
        }
        
        // The server is told by facility name and type, then the cache entry is dropped; its
        // subscriber list is returned, or null when the key was not cached.
        sendUnregisterAp(a[0], type);
        AirportEntry entry = etmsDB.removeEntry(key);
        statusChanged();
        if (entry == null) return null;
        return entry.getAddresses();
    }
    
    //******************************************************************************************************************
    void transmitFile(String fname, int info)  {
        // Resolves the client from the packed info value before anything is sent.
        FSMSvcAddress ca = adlProcessor.getClientAddress(info);
        // The low 24 bits go into the reply tag and bits 16 to 23 form the client id: info
        // 0x123456 gives the tag "\nETMS Reply\n1193046" and id 0x12 = 18.
        String tag = "\nETMS Reply\n"+(info & 0xffffff);
        int id = (info >>> 16) & 0xff;
        File f = new File(fname);
        sInfo.writeEvent(2, "Send file to client "+id);
        if (ca == null)  { // Could not find client
            sInfo.writeEvent(8, "Client not found: "+id);
            return;
        }
        String s = f.getName()+tag;
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
        } catch(FileNotFoundException e) {
            sInfo.writeEvent(64, "Could not open file "+fname+" for transmission to client "+id);
        }
        // If the file cannot be opened, the client gets a FILE_START carrying "FILE_GIVEN_ERROR"
        // instead of a file name and no chunks or FILE_STOP follow.
        if (is == null) {   // Could not open file locally
            FSMMessage msg = new FSMMessage(FSMMsgType.FILE_START, myAddr, ca, id, info, "FILE_GIVEN_ERROR");
            sendMessage(msg);
            return;
        } else {            // Successfully opened file
            FSMMessage msg = new FSMMessage(FSMMsgType.FILE_START, myAddr, ca, id, info, f.getName());
            sendMessage(msg);
        }
        try {
            // Each chunk is sized by available(), with a minimum of 1 so read always has room and
            // end of file can be seen.
            int sz = is.available();
            if (sz <= 0) sz = 1;
            for(;;) {
                byte[] buffer = new byte[sz];
                int sent = is.read(buffer);
                if (sent == -1) break;      // End of File
                else if (sent != buffer.length)  {
                    // A short read is trimmed to the bytes read.
                    byte[] trimmed = new byte[sent];
                    // Copying the short read keeps unread zero bytes at the end of the buffer out
                    // of the chunk.
                    System.arraycopy(buffer, 0, trimmed, 0, sent);
                    buffer = trimmed;
                }
                FSMMessage msg = new FSMMessage(FSMMsgType.FILE_CHUNK, myAddr, ca, id, info, buffer);
                sendMessage(msg);
                sz = is.available();
                if (sz <= 0) sz = 1;
            }
        } catch(IOException e) {
            // A read error ends the chunk loop, but the stream is still closed and FILE_STOP is
            // still sent below.
            sInfo.writeEvent(128, 
                    "Error reading file "+fname+"; transmission to client "+id+" interrupted.");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        // FILE_STOP carries the file name plus the reply tag, closing the FILE_START and
        // FILE_CHUNK sequence.
        FSMMessage msg = new FSMMessage(FSMMsgType.FILE_STOP, myAddr, ca, id, info, s);
        sendMessage(msg);
    }

    //******************************************************************************************************************
    /**
     * After processing an Airport (ADL) update it must be sent to any clients that are monitoring that airport.
     * 
     * @param airport updated airport data
     */
    void sendAirport(Airport airport, String aocID, String fileName) {
        // The entry is looked up first; the throttle step below runs even if the element is no
        // longer cached.
        AirportEntry entry = etmsDB.getEntry(airport.getElementKey());
        synchronized (pendingElements) {
            // The first ADL for this facility frees a pending slot, whether or not this was its
            // first update.
            pendingElements.remove(airport.getElementName());
            int availableElements = MAX_PENDING_ELEMENTS - pendingElements.size();
            // Queued registrations are released only once at least 5 slots are free: with 30
            // allowed and 25 pending after removal, 5 are free and up to 5 queued messages go out
            // in queue order.
            if (availableElements >= PENDING_REGISTRATION_BUFFER && pendingRegistrations.size() > 0) {
                // Move some pending registrations to the active list
                Iterator<Map.Entry<String,FSMMessage>> it = pendingRegistrations.entrySet().iterator();
                while (availableElements-- > 0 && it.hasNext()) {
                    Map.Entry<String,FSMMessage> e = it.next();
                    sInfo.writeEvent(8, "Sending delayed registration for "+e.getKey());
                    pendingElements.add(e.getKey());
                    etmsService.sendMessage(e.getValue());
                    it.remove();
                }
            }
        }
        // An update for an element no longer in the cache is dropped after the throttle
        // bookkeeping.
        if (entry == null) {
            return;
        }
        // The cache merges the update and returns the airport to send, which is made read-only
        // before it is shared with every client.
        Airport a = etmsDB.updateAirport(airport);
        sInfo.writeEvent(2, "Send "+a);
        if (a != null) {
            List clients = entry.getAddresses();
            a.setReadOnly();
            if (adlOptions.getWriteDelta()) {
                // The dot position is taken before "lcdm" becomes "dcdm"; both are four
                // characters, so the positions still hold after the swap.
                int loc = fileName.indexOf('.');
                StringBuffer b = new StringBuffer(fileName.length());
                if (fileName.indexOf("lcdm") != -1) fileName = fileName.replaceFirst("lcdm", "dcdm");
                else sInfo.writeEvent(128, "ADL filename: "+fileName+" format missing \"lcdm\".");
                int cnt = 0;
                while ((loc != -1) && (cnt++ < 5))  loc = fileName.indexOf('.', loc+1);
                if (loc == -1)  b.append(fileName);
                else  b.append(fileName.substring(0, loc));
                if (adlOptions.getZipDelta())  b.append(".gz");
                a.openFile(aocID, b.toString(), false, true);
                a.writeAscii();
                a.closeFile();
            }
            Iterator it = clients.iterator();
            while (it.hasNext()) {
                FSMSvcAddress client = (FSMSvcAddress) it.next();
                // A client is skipped when it is null or when the inherited msgInt is null; each
                // message has tag -1 and the entry's day phase as short data.
                if (client != null && msgInt != null) {
                    FSMMessage m = new FSMMessage(FSMMsgType.AIRPORT_UPDATE, myAddr, client, -1,
                            entry.getDayPhase(), a);
                    // After a day change the airport as received is sent in place of the merged
                    // result.
                    if (entry.isDayChanged()) {
                        sInfo.writeEvent(2, 
                                "After midnight send complete airport data: "+airport.getElementName());
                        m.setData(airport);
                    }
                    sendMessage(m);
                }
            }
            statusChanged();
        }
    }
    
    //******************************************************************************************************************
    void reRegAirports()
    {
        List removeList = new ArrayList();
        // Nothing is re-registered until the server connection has been accepted.
        if (!etmsService.isAccepted())  return;
        // Request automonitor message
        synchronized (autoMonitorSvcs) {
            // A broadcast is requested when none has been received or the last is more than four
            // minutes old.
            if (lastAutoMonitor == null || FlightTime.currentTimeMillis() > 
                    lastAutoMonitor.getTimeReceived()+REQ_BROADCAST_THRESHHOLD) {
                FSMMessage r = new FSMMessage(FSMMsgType.AUTO_MONITOR_REQ, myType, FSMSvcType.VOLPE_SERVER, 
                        adlOptions.getClientTag(), 0);
                etmsService.sendMessage(r);
            }
        }
        
        // Send re-register requests
        synchronized (pendingElements) {
            // Earlier pending and queued registrations are discarded because every cached entry is
            // registered again below.
            pendingElements.clear();
            pendingRegistrations.clear();
        }
        synchronized (etmsDB) {
            Iterator<AirportEntry> it = etmsDB.getEntries().iterator();
            sInfo.writeEvent(8, "Re-Registering "+etmsDB.getEntryCount()+" elements");
            while (it.hasNext()) {
                AirportEntry entry = it.next();
                String s = entry.facility;
                int dt = entry.getPriority();
                // A negative priority removes the entry through the iterator instead of
                // registering it; the entry is kept so historical managers can be told afterwards.
                if (dt < 0) {
                    sInfo.writeEvent(64, "Removing "+entry.facility+" from being re-registered.");
                    it.remove();
                    removeList.add(entry);
                } else {
                    // With the pending state just cleared, the first 30 entries are sent at once
                    // and the rest queue: 40 entries give 30 sent and 10 waiting for sendAirport
                    // to release them.
                    sendRegisterAp(s, dt);
                }
            }
            // Enabling the cache lets registerAp send REGISTER straight away from now on; while
            // disabled, registerAp only records entries and this method replays them.
            etmsDB.setEnabled(true);
        }
        
        if (removeList.size() > 0) {    // Clients can not monitor removed elements
            // Inform Historical Managers
            synchronized (archiveAp) {
                Iterator<AirportEntry> it = removeList.iterator();
                while (it.hasNext()) {
                    AirportEntry entry = it.next();
                    // Builds the same exact key and type wildcard that unregisterAirport matches
                    // against.
                    String[] a = new String[] {entry.facility, entry.elementType};
                    String star = getStarArchive(a);
                    String key = entry.facility+"."+entry.elementType;
                    Iterator archive = archiveAp.entrySet().iterator();
                    while (archive.hasNext()) {
                        Map.Entry me = (Map.Entry) archive.next();
                        FSMSvcAddress client = (FSMSvcAddress) me.getKey();
                        List mal = (List) me.getValue();
                        if (mal == null)  continue;    // client is not archiving any airports
                        if (!mal.contains(star) && !mal.contains(STAR_ARCHIVE) && !mal.contains(key))  continue;
                        sInfo.writeEvent(4, "Tell Historical manager to stop archiving "+key);
                        FSMMessage ma = new FSMMessage(FSMMsgType.ARC_AIRPORT, myAddr, client, 0, 
                                -1, key);
                        sendMessage(ma);
                    }
                }
            }
        }
    }
    
    //******************************************************************************************************************
    void processAutoMonitor(FSMMessage msg)  {
        List forwardList;
        BroadcastData data;
        // Stores the broadcast, optionally writes it to disk and builds one forwarded copy per
        // subscriber, all under the lock that guards lastAutoMonitor and autoMonitorSvcs.
        synchronized (autoMonitorSvcs) {
            forwardList = new ArrayList(autoMonitorSvcs.size());
            data = (BroadcastData) msg.getData();
            lastAutoMonitor = data;
            if (adlOptions.getWriteBroadcast()) {
                try {
                    writeBroadcast(lastAutoMonitor.getFileName(), lastAutoMonitor.getXML());
                } catch (IOException e) {
                    sInfo.writeEvent(64, 
                            "Error saving broadcast file "+lastAutoMonitor.getFileName());
                }
            }
            Iterator it = autoMonitorSvcs.iterator();
            while (it.hasNext()) {
                FSMSvcAddress fa = (FSMSvcAddress) it.next();
                FSMMessage m = msg.forward(myAddr, fa);
                m.setData(lastAutoMonitor);
                forwardList.add(m);
            }
        }
        // The copies are sent after the lock is released, so a slow send does not block new
        // subscribers.
        Iterator it = forwardList.iterator();
        while (it.hasNext()) {
            FSMMessage m = (FSMMessage) it.next();
            sendMessage(m);
        }
        forwardList.clear();
        // The broadcast's program and FCA lists then drive automatic registration and pinning.
        autoMonitorElements(data.getCurrentPrograms(), data.getCurrentFcas());
        statusChanged();
    }
    
    //******************************************************************************************************************
    void autoMonitorElements(List programs, List fcas)
    {
        // Collects every key that auto-monitoring selects; the final pass pins exactly these
        // entries and unpins all others.
        List pinList = new ArrayList();
        // Register Airport programs according to the options
        if (programs != null && adlOptions.autoMonitorSet()) {
            Iterator it = programs.iterator();
            while (it.hasNext()) {
                ControlledElement ca = (ControlledElement) it.next();
                ElementType facType = ca.getElementType();
                int dt = 0;
                String facility = ca.getElementName().toUpperCase();
                // Names longer than six characters are logged and skipped; dt stays 0 for them and
                // for any element type other than APT and FCA.
                if (facility.length() > 6)  {
                    sInfo.writeEvent(64, "Cannot auto monitor element "+facility+
                            ".  Element name is longer than 6 characters");
                } else if (facType == ElementType.APT && autoMonitor(ca, adlOptions.getAirportAuto())) {
                    // Airports use the configured data type, converted from index to bit form by
                    // adding one.
                    dt = adlOptions.getDataType()+1;
                } else if (facType == ElementType.FCA && autoMonitor(ca, adlOptions.getFcaAuto())) {
                    dt = REQ_FCA_BIT;
                }
                if (dt > 0) {
                    String fes = facility + '.' + facType.name();
                    // An element already registered with these bits returns false and is not
                    // subscribed again, but it is still pinned.
                    if (registerAp(facility, fes, dt)) {
                        etmsDB.subscribeAddresses(archiveSvcList(fes), fes);
                        statusChanged();
                    }
                    pinList.add(fes);
                }
            }
        }
        // Register FCAs and FEAs according to the options
        if (fcas != null && (adlOptions.getFcaAuto() == ADLOptions.AutoMonitor.EXISTS || 
                adlOptions.getFeaAuto() == ADLOptions.AutoMonitor.EXISTS)) {
            boolean addFca = adlOptions.getFcaAuto() == ADLOptions.AutoMonitor.EXISTS;
            boolean addFea = adlOptions.getFeaAuto() == ADLOptions.AutoMonitor.EXISTS;
            Iterator it = fcas.iterator();
            while (it.hasNext()) {
                ElementDefinition fca = (ElementDefinition) it.next();
                ElementType type = fca.getElementType();
                String facility = fca.getElementName().toUpperCase();
                String fes = facility + '.' + type.name();
                if (facility.length() > 6)  {
                    sInfo.writeEvent(64, "Cannot auto monitor element "+facility+
                            ".  Element name is longer than 6 characters");
                } else if (addFca && type == ElementType.FCA && !pinList.contains(fes)) {
                    if (registerAp(facility, fes, REQ_FCA_BIT)) {
                        etmsDB.subscribeAddresses(archiveSvcList(fes), fes);
                        statusChanged();
                    }
                    pinList.add(fes);
                } else if (addFea && type == ElementType.FEA && !pinList.contains(fes)) {
                    if (registerAp(facility, fes, REQ_FEA_BIT)) {
                        etmsDB.subscribeAddresses(archiveSvcList(fes), fes);
                        statusChanged();
                    }
                    pinList.add(fes);
                }
            }
        }
        // Check entries for pinned status
        synchronized (etmsDB) {
            Iterator it = etmsDB.entryIterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                AirportEntry entry = (AirportEntry) me.getValue();
                // remove returns whether the key was selected, so each entry's pinned flag is set
                // to match, and only changes are logged.
                boolean pin = pinList.remove(me.getKey());
                if (entry.isPinned() != pin) {
                    entry.setPinned(pin);
                    sInfo.writeEvent(8, "Auto Monitor "+(pin?"ON":"OFF")+": "+(String) me.getKey());
                }
            }
        }
    }
    
    //******************************************************************************************************************
    private void writeBroadcast(String fld, String xml)  {
        // A null file name means there is nowhere to write the broadcast, so it is only logged.
        if (fld == null) { // Xml is full broadcast
            SysInfo.logEvent(128, "No file name found in auto monitor message:\n"+xml);
            return;
        }
        String fname;
        // Only the last path segment of the given name is kept and placed under the broadcast
        // directory: "x/y/b.xml" with directory "/bc" gives "/bc/b.xml", since the substring keeps
        // its leading '/'.
        int loc = fld.lastIndexOf('/');
        String path = adlOptions.getBroadcastDir();
        if (loc == -1)  fname = path + File.separatorChar + fld;
        else  fname = path + fld.substring(loc);
        try {
            Writer w;
            // With zipping on, ".gz" is appended and the text goes through a GZIP stream;
            // otherwise it is written as plain text.
            if (adlOptions.getZipBroadcast()) {
                fname += ".gz";
                w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fname)));
            } else {
                w = new FileWriter(fname);
            }
            
            w.write(xml);
            w.close();
            SysInfo.logEvent(8, "Auto monitor message successfully written to: "+fname);
        } catch (IOException e)  {
            StringBuffer b = new StringBuffer("Error writing auto monitor message to file: ").append(fname);
            b.append(": ").append(e.toString());
            SysInfo.logEvent(128, b.toString());
        }
    }
    
   //******************************************************************************************************************
    private void sendRegisterAp(String airport, int reqType)  
    {
        // The body is the AOC id, the facility, BOGUS_REGISTER_PATH and a fixed value, separated
        // by spaces; the data type goes in short data.
        StringBuffer s = new StringBuffer(adlOptions.getAocID());
        s.append(' ').append(airport).append(' ');
        s.append(ADLManager.BOGUS_REGISTER_PATH + ' ').append("13.3");
        sInfo.writeEvent(8, "Registering "+airport+" "+reqType);;
        FSMMessage msg = new FSMMessage(FSMMsgType.REGISTER, FSMSvcType.ADL_MGR, FSMSvcType.VOLPE_SERVER,
                adlOptions.getClientTag(), reqType, s.toString());
        synchronized (pendingElements) {
            // A message is queued when 30 elements are already pending or when others are already
            // queued, so no registration can overtake one that was delayed.
            if (pendingElements.size() >= MAX_PENDING_ELEMENTS ||
                    pendingRegistrations.size() > 0)
            {
                // Send registration message later.
                StringBuilder b = new StringBuilder("Waiting for initial ADL for ").append(pendingElements.size());
                b.append(" elements. Delaying registration message:\n");
                b.append(msg.toString());
                sInfo.writeEvent(8, b.toString());
                pendingRegistrations.put(airport, msg);
            } else {
                // Send registration message now
                pendingElements.add(airport);
                etmsService.sendMessage(msg);
            }
        }
    }
    
    //******************************************************************************************************************
    private boolean registerAp(String[] facAndType, String key)  
    {
        // The second slot holds the type in index form; it is parsed with Integer.parseInt, so a
        // non-numeric value throws NumberFormatException, and null uses the configured data type.
        String fac = facAndType[0];
        int dt;
        if (facAndType[1] != null)  dt = Integer.parseInt(facAndType[1]);
        else dt = adlOptions.getDataType();
        dt++;
        return registerAp(fac, key, dt);
    }

    //******************************************************************************************************************
    private boolean registerAp(String airport, String key, int reqType)  
    {
        // reqType is in bit form; it is converted to index form only just before it is stored and
        // sent.
        int dt = reqType;
        // Update or add to list
        if (etmsDB.hasAirport(key)) {
            // The stored index plus one gives the bits already registered, and nothing is done if
            // they cover every requested bit.
            int currentDT = etmsDB.getAirportIndex(key) + 1;
            sInfo.writeEvent(4, "Current type: "+(currentDT-1)+"; adding: "+(reqType-1));
            if ((currentDT & reqType) == reqType)  return false;  // Already registered
          // Replace the existing registration with the combined type
            sendUnregisterAp(airport, currentDT-1);
            dt |= currentDT;
        }
        dt--;
        sInfo.writeEvent(8, "Adding "+airport+" "+dt+" to ETMSService");;
        synchronized (etmsDB) {
            // The cache always records the registration, but REGISTER is sent only while it is
            // enabled; reRegAirports replays every entry when it enables the cache.
            etmsDB.addAirport(key, dt);
            if (etmsDB.isEnabled())  {
                sendRegisterAp(airport, dt);
            }
        }
        return true;
    }
    
    //******************************************************************************************************************
    private void sendUnregisterAp(String airport, int dataType)
    {
        sInfo.writeEvent(8, "Unregistering "+airport);
        // Unregistration goes straight to the service and bypasses the pending throttle; the type
        // index is carried in short data.
        FSMMessage msg = new FSMMessage(FSMMsgType.UN_REGISTER, FSMSvcType.ADL_MGR, 
                FSMSvcType.VOLPE_SERVER, adlOptions.getClientTag(), dataType,
                adlOptions.getAocID()+' '+airport);
        etmsService.sendMessage(msg);
    }
    
    //******************************************************************************************************************
    private void clientCommand(FSMMessage msg) {
        FSMSvcAddress source = msg.getSrc();
        FSMMsgType msgType = msg.getType();
        int shortData = msg.getShortData();
        // The client's short data is ORed with a tag the processor assigns to the source, and the
        // result goes in the forwarded message's short data.
        int tag = shortData | adlProcessor.assignTag(source);
        String data;
        if (msgType == FSMMsgType.EDCT_COMMAND || msgType == FSMMsgType.REQ_COMMAND) {
                // EDCT and REQ commands get the ADL directory appended on a new line; every other
                // command is forwarded as received.
                data = msg.getDataAsString()+'\n'+adlOptions.getAdlDirectory();
        } else data = msg.getDataAsString();
        FSMMessage m = new FSMMessage(msgType, FSMSvcType.FSM, FSMSvcType.VOLPE_SERVER,
                adlOptions.getClientTag(), tag, data);
        etmsService.sendMessage(m);
        // Only EDCT commands get an immediate acknowledgement, whose text depends on whether the
        // service is connected when it is built.
        if (msgType == FSMMsgType.EDCT_COMMAND) {    // let client know we sent it
            String reply;
            if (etmsService.isConnected()) 
                reply = msg.getDataAsString()
                        +" sent to ETMS. The reply will be displayed as soon as it arrives.\nETMS Command Status\n"
                        +shortData;
            else reply = "Unable to send: "+msg.getDataAsString()+"\nETMS Command Status";
            FSMMessage rmsg = new FSMMessage(FSMMsgType.ETMS_MGR_REPLY, myAddr, msg.getSrc(), msg.getTag(),
                    shortData, reply);
            sendMessage(rmsg);
        }
    }

    //******************************************************************************************************************
    /** 
     * Updates the elements a client monitors by default; elements no longer listed are unsubscribed.
     * 
     * @param msg Message from Client (GUI) to monitor airport(s).  Message may contain a list of airports or may be
     *            empty.
     */
    private void monitorAp(FSMMessage msg) {
        // The whole update runs under the defaultAp lock, so a client's old and new lists change
        // together.
        synchronized(defaultAp) {
            FSMSvcAddress client = msg.getSrc();
            List old = defaultAp.get(client);
            List news = new ArrayList();
            int command = msg.getShortData();
            if (old == null) old = new ArrayList();
            // Short data 1 replaces the client's list, -1 clears it because the new list stays
            // empty, and any other value is logged and changes nothing.
            if (command == 1) {
                List data = (List) msg.getData();
                Iterator it = data.iterator();
                while (it.hasNext()) {
                    String s = (String) it.next();
                    String[] ft = splitString(s);
                    // Each "FAC type" is turned into a key: "ORD 7" gives "ORD.FCA", and
                    // registerAp parses 7 into bits 8.
                    String fe = ft[0] + '.' + getType(ft[1]);
                    // registerAp is evaluated first, so registration is attempted for every listed
                    // element; the flag is also true for elements already on the old list.
                    boolean register = registerAp(ft, fe) || old.contains(fe);
                    etmsDB.subscribeAirport(client, fe, register);
                    // Removing each listed key from the old list leaves only the dropped elements,
                    // which are unsubscribed below: old [JFK.APT, BOS.APT] with new [JFK, ORD 7]
                    // unsubscribes only BOS.APT.
                    old.remove(fe);
                    news.add(fe);
                }
            } else if (command == -1) {
                sInfo.writeEvent(2, "Remove monitored airports :"+old);
            } else {
                sInfo.writeEvent(128, 
                        "Bad value in short data for MON_AIRPORT message: "+command);
                return;
            }
            Iterator it = old.iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                etmsDB.unsubscribeAirport(client, s);
            }
            defaultAp.put(client, news);
        }
        statusChanged();
    }

    //******************************************************************************************************************
    /** 
     * Updates the elements archived for a client; elements no longer listed are unsubscribed unless the client
     * monitors them by default.
     * 
     * @param msg Message with the list of elements to archive.
     */
    private void archiveAp(FSMMessage msg) {
        // Entries are trimmed and upper-cased before comparison so they match the keys used
        // elsewhere.
        FSMSvcAddress client = msg.getSrc();
        List aps = (List) msg.getData();
        List newAp = null;
        List saveList;
        int command = msg.getShortData();
        
        if (aps != null) {
            newAp = new ArrayList(aps.size());
            Iterator it = aps.iterator();
            while (it.hasNext()) {
                String entry = (String) it.next();
                entry = entry.trim().toUpperCase();
                newAp.add(entry);
            }
        }
        synchronized (defaultAp) {
            // The client's default list is read under its own lock and used below to keep elements
            // the client also monitors by default.
            saveList = defaultAp.get(client);    
        }
        if (saveList == null) saveList = new ArrayList();
        synchronized (archiveAp) {
            List old = archiveAp.get(client);
            // If adding to archive we need to get/subscribe the data manager for these airports.
            if (command == 1 && newAp != null) {
                sInfo.writeEvent(4, "ADD archive airports :"+newAp.toString());
                
                Iterator it = newAp.iterator();
                while (it.hasNext()) {
                    String fes = (String) it.next();
                    // Wildcard entries subscribe the address to a pattern, known elements are
                    // subscribed with the flag true only when new to this client's list, and
                    // unknown elements are only recorded for archiveSvcList to find when they are
                    // registered later.
                    if (fes.startsWith(STAR_ARCHIVE)) {
                        etmsDB.subscribeAddress(client, fes);
                    } else if (etmsDB.hasAirport(fes)) {
                        if (old != null && old.contains(fes)) {
                            etmsDB.subscribeAirport(client, fes, false);    
                        } else {
                            etmsDB.subscribeAirport(client, fes, true);
                        }
                    }
                }
            }
            // Remove items that are in the old list and not in the new list.
            if (old != null) {
                // Remove all items from the new list.
                if (newAp != null) old.removeAll(newAp);    
                sInfo.writeEvent(4, "REMOVE archive airports :"+old.toString());
                Iterator it = old.iterator();
                while (it.hasNext()) {
                    String fes = (String) it.next();
                    if (fes.startsWith(STAR_ARCHIVE)) {
                        // Dropping a wildcard unsubscribes everything it matched except the
                        // client's default elements.
                        etmsDB.unsubscribeExcept(client, fes, saveList);
                    } else if (!saveList.contains(fes)) {
                        etmsDB.unsubscribeAirport(client, fes);
                    }
                }
            }
            // The new list always replaces the old one; when the message had no list it is stored
            // as null, meaning the client archives nothing.
            archiveAp.put(client, newAp);
        }
    }
    
    //******************************************************************************************************************
    private List archiveSvcList(String e) 
    {
        // Returns the historical managers whose archive list matches the element by exact key,
        // type wildcard or global wildcard; "jfk.fea" checks "JFK.FEA", "***.FEA" and "***", and
        // null gives an empty list.
        List rc = new ArrayList();
        if (e == null)  return rc;
        synchronized (archiveAp) {
            String key = e.toUpperCase();
            String star = getStarArchive(key.split("[.]", 2));
            Iterator it = archiveAp.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                List ra = (List) me.getValue();
                if ((ra != null) && (ra.contains(key) || ra.contains(star) || ra.contains(STAR_ARCHIVE)))  
                    rc.add(me.getKey());
            }
        }
        return rc;
    }
}
//**********************************************************************************************************************
