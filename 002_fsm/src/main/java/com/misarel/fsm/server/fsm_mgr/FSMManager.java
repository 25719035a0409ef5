/*
 * Acts as a service that links client routers to the airport, center and OPSNET info databases and
 * to other services. Messages from FSM-type sources go through the router queue to client
 * handling: the version handshake, identity check, client removal and database requests. All other
 * messages go to the parent path, which forwards to clients by tag, reacts to its own service-down
 * and startup notices, and merges broadcast data into the airport database. Every address that
 * requests a database is kept in one of three lists, each locked on itself, so that a database can
 * be pushed again whenever it is reloaded or changed. A timer started after startup rereads the
 * three data files once a day.
 */
package com.misarel.fsm.server.fsm_mgr;

import com.misarel.fsm.lib.SvcListService;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.BroadcastData;
import com.misarel.fsm.lib.airport.ControlledElement;
import com.misarel.fsm.lib.airport.ElementDefinition;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.conn.ClientEntry;
import com.misarel.fsm.lib.conn.RouterEntry;
import com.misarel.fsm.lib.conn.RouterQueue;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.opsnet.OpsnetInfoDB;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.ConfigParam;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;

public class FSMManager extends SvcListService {
// constants

   public static final    String    ID_PREFIX                 = "FSM:" ;
   /**
    * Used by the FSM_ID handling to strip the prefix, so the identity "FSM:abc" is stored as
    * "abc".
    */
   public static final    int       ID_PREFIX_LEN             = ID_PREFIX.length() ;


   /**
    * configuration file parameters
    */
   public final static String AIRPORTS_FILE_KEY  = "AIRPORTS_FILE";
   public final static String CENTER_FILE_KEY    = "CENTER_FILE";
   public final static String OPSNET_FILE_KEY    = "OPSNET_FILE";

   /**
    * Minutes after the NEW_DATE time at which the data files are processed.
    */
   public final static int DATA_OFFSET_TIME = 5;

// member data

   private String                   airlineName = "UNK";
   private  String          airportsFile = "airports.dat";
   private  String          centerFile   = "center.dat";
   private  String          opsnetFile   = "opsnet.dat";

   /**
    * Should the fsm clients be encrypted
    */
   private boolean encryptClients = false;

   /**
    * Key sent to the clients when encryption is on.
    */
   private String encryptKey = "abcdefghijklmnopqrstuvwxyz";

   /**
    * Holds one entry per connected router, and each router holds its own clients; lost routers are
    * removed in lostFSMSvcAddress.
    */
   private final RouterQueue        routerQ ;
   /**
    * These three lists hold the addresses that asked for each database. addManager keeps them free
    * of duplicates, and every read or change synchronizes on the list itself; apInfoMgrs also
    * guards the airport merge in updateAirportDB.
    */
   private final LinkedList         apInfoMgrs ;
   private final LinkedList         centerInfoMgrs ;
   private final LinkedList         opsnetInfoMgrs ;

   /**
    * Uses HHMM form, so 800 is 08:00; it is static, so every manager instance shares the last
    * NEW_DATE value read.
    */
   private static int newDate          = 800;  //Default 08:00

// constructors

   public FSMManager()
   {
      super(FSMSvcType.FSM_MGR) ;
      routerQ          = new RouterQueue(this, FSMSvcType.FSM) ;
      apInfoMgrs       = new LinkedList() ;
      centerInfoMgrs   = new LinkedList();
      opsnetInfoMgrs   = new LinkedList();
   }


   /**
    * Removes an FSM-type address from the router queue and logs it only if a router was registered
    * there; any other type goes to the parent. In both cases the address is then dropped from all
    * three requester lists, so no later database push goes to it.
    */
   public void lostFSMSvcAddress(FSMSvcAddress fsmSvcAddr)
   {
      FSMSvcType       svcType ;

      if ((svcType = fsmSvcAddr.getType()) == FSMSvcType.FSM)
      {
         RouterEntry    router ;

         if ((router = routerQ.getRouter(fsmSvcAddr)) != null)
         {
            SysInfo.logEvent(16,
                                 "Lost client router connection from " + fsmSvcAddr) ;
            routerQ.removeRouter(fsmSvcAddr) ;
            statusChanged() ;
         }
      }
      else
         super.lostFSMSvcAddress(fsmSvcAddr) ;


      synchronized (apInfoMgrs) {
         removeManager(fsmSvcAddr, apInfoMgrs);
      }
      synchronized (centerInfoMgrs) {
         removeManager(fsmSvcAddr, centerInfoMgrs);
      }
      synchronized (opsnetInfoMgrs) {
         removeManager(fsmSvcAddr, opsnetInfoMgrs);
      }

   }


   public void newMessageInterface(MessageInterface mi)
   {
      mi.exportAddress();
   }


   /**
    * Any exception thrown while handling, including one from a router or client lookup, is logged
    * at level 128 and the message is dropped, so one bad message does not stop the service.
    */
   public void serviceMessage(FSMMessage msg)
   {
      try
      {
         if ( msg.getSrc().getType() == FSMSvcType.FSM )
         {
            RouterEntry router ;
            ClientEntry client ;

            router   = routerQ.getRouter(msg.getSrc()) ;
            client   = router.findClient(msg.getTag(), true) ;
            processClientMsg(client, msg) ;
         }
         else if ( msg.getType() == FSMMsgType.STATUS )
         {
            super.serviceMessage(msg) ; // produces status message
         }
         else
            processParentMsg(msg) ;
      }
      catch (Exception e)
      {
         sInfo.writeEvent(128,
                             "Exception generated when processing message: " + msg + ": " + e) ;
      }
   }


   /**
    * Builds one "CLIENT <client>:<tag>" line per client across all routers, and returns an empty
    * list when no routers are connected.
    */
   public ArrayList currentStatus()
   {
      ArrayList         list ;

      list = new ArrayList() ;
      for (Iterator r=routerQ.iterator(); r.hasNext(); )
      {
         RouterEntry    router ;

         router = (RouterEntry)r.next() ;
         for (Iterator c=router.clients(); c.hasNext(); )
         {
            ClientEntry    client ;

            client = (ClientEntry)c.next() ;
            list.add("CLIENT "+client+":"+client.getFsmTag()) ;
         }
      }
      return list ;
   }


   /**
    * Evaluate the passed in configuration from a configuration file line.
    *
    * @param param the configuration parameter
    */
   public void evalConfigParam(ConfigParam param)
   {
      String      key      = param.getKey();
      String      value    = param.getValue();

      try
      {
         if (key.equals("AIRLINE_NAME")) {
            airlineName = value;
         }
         else if (key.equals("ENCRYPT_CLIENTS")) {
            encryptClients = Boolean.valueOf(value);
         }
         else if (key.equals("ENCRYPT_KEY")) {
            encryptKey = value;
         }
         else if (key.equals("NEW_DATE")) {
            //Format: HHMM
            newDate = Integer.parseInt(value);
         }
         else if (key.equals(AIRPORTS_FILE_KEY)) {
            airportsFile = value;
            AirportInfoDB.createInfoDB(airportsFile);
            sendApInfoDB();
         }
         else if (key.equals(CENTER_FILE_KEY)) {
            centerFile = value;
            CenterInfoDB.createInfoDB(centerFile);
            sendCenterInfoDB() ;
         }
         else if (key.equals(OPSNET_FILE_KEY)) {
            opsnetFile = value;
            OpsnetInfoDB.createInfoDB(opsnetFile);
            sendOpsnetInfoDB();
         }
         else if (key.equals("SHOW_RUN_BUTTON"))
         {
            // accepted but ignored
         }
         else
            super.evalConfigParam(param) ;
      }
      catch (NumberFormatException e)
      {
         sInfo.writeEvent(64,
                             "Could not parse '" + value + "' for key " + key + ": " + e) ;
      }
   }

   /**
    * Process final calls prior to a <CODE>shutdown</CODE>.
    */
   protected synchronized void preShutdown()
   {
      // Cancelling first stops any further scheduled reload from starting while the parent shuts
      // the service down.
      taskTimer.cancel();
      super.preShutdown() ;
   }

   /**
    * Computes and schedules the running of the data file processing task.
    */
   private void  scheduleDataFileProcess()
   {
     FlightTime fltTime         = new FlightTime(FlightTime.currentTimeMillis());
     int        nowHr           = fltTime.get(Calendar.HOUR_OF_DAY);
     int        newHr           = newDate/100;
     int        newMin          = (newDate%100) + DATA_OFFSET_TIME;

     int        minOverflow     = newMin/60;

     if (minOverflow > 1)
     {
       SysInfo.logEvent(128, "Invalid NEW_DATE in FSM_MANAGER config.");
       newMin = newMin - (60 * minOverflow);
     }
     else if (minOverflow== 1)
     {
       newHr = newHr + 1;
       newMin = newMin -  60;
     }

     // Only the hour is compared, so when the current hour equals the target hour the offset wraps
     // to 24 and the first run is the next day, even if the minute is still ahead.
     int hourOffset = (newHr - nowHr);
     if (hourOffset <= 0)
       hourOffset += 24;

     fltTime.add(Calendar.HOUR_OF_DAY, hourOffset);
     fltTime.set(Calendar.MILLISECOND, 0);
     fltTime.set(Calendar.SECOND, 0);
     fltTime.set(Calendar.MINUTE, newMin);

     StaticDataReloadTask reload = new StaticDataReloadTask(this);
     taskTimer.scheduleAtFixedRate(reload, fltTime.getTime(), (24 * 3600 * 1000));
   }

   /**
    * Created with the manager and shared by every reload it schedules; preShutdown cancels it.
    */
   private final Timer  taskTimer      = new Timer();

   /**
    * Reprocess the static data files.
    */
   final void reprocessStaticDataFiles()
   {
     ConfigParam cfgParam     = null;

     SysInfo.logEvent(16, "Start Re-Read static data files.");
      
     if (startupConfigBlockName != null) {
       cfgParam = systemConfigManager.getConfigParam(startupConfigBlockName);
     }

     if (cfgParam == null) {
         cfgParam = systemConfigManager.getConfigParam( (getName().toUpperCase()) );
     }
     if (cfgParam == null) {
         SysInfo.logEvent(128, "Read Static Data Files: Cannot find the config block.");
         return;
     }
     //------------------  Airports ------------------------
     ConfigParam        airports      = cfgParam.getSubParam(AIRPORTS_FILE_KEY);
     if (airports != null)
     {
       airportsFile = airports.getValue();
       if (AirportInfoDB.createInfoDB(airportsFile))
       {
         sendApInfoDB() ;
         SysInfo.logEvent(16,"Read Airports File: done.");
       }
       else
         SysInfo.logEvent(128,"Read Airports File: failed.");

     }
     else
         SysInfo.logEvent(128, "Read Airports File: Missing from config.");


    //-------------------- Center ----------------------------
     ConfigParam        center        = cfgParam.getSubParam(CENTER_FILE_KEY);
     if (center != null) {
       centerFile = center.getValue();

       if (CenterInfoDB.createInfoDB(centerFile))
       {
         sendCenterInfoDB();
         SysInfo.logEvent(16, "Read Center File: done.");
       }
       else
         SysInfo.logEvent(128, "Read Center File: failed.");
     }
     else
         SysInfo.logEvent(128, "Read Center File: Missing from config.");

    //-------------------- OPSNET ------------------------------
     ConfigParam        opsnet        = cfgParam.getSubParam(OPSNET_FILE_KEY);
     if (opsnet != null) {
         opsnetFile = opsnet.getValue();

         if (OpsnetInfoDB.createInfoDB(opsnetFile))
         {
           sendOpsnetInfoDB();
           SysInfo.logEvent(16, "Read OPSNET File: done.");
         }
         else
           SysInfo.logEvent(128, "Read OPSNET File: failed.");
     }
     else
         SysInfo.logEvent(128, "Read OPSNET File: Missing from config.");


    SysInfo.logEvent(16, "Done: Re-Read static data files.");
   }


  /**
   * Schedules the daily static data reload after startup.
   */
  protected void postStartup()
  {
    super.postStartup();
    scheduleDataFileProcess();
  }



// private methods

   private void processClientMsg(ClientEntry client, FSMMessage msg)
   {
      FSMMsgType  type ;

      type = msg.getType() ;
      sInfo.writeEvent(1,
         "Processing client msg: "+msg) ;
      // Version 15 is the only one accepted. The reply code is 1 when encryption is off and 2 when
      // it is on, and any other version gets 0. With encryption on, one PASSWORD message with
      // short data 1 goes to the FSM_SERVER address built from the source before the reply, and
      // one with short data 0 goes after it.
      if (type == FSMMsgType.CDM_VERSION)
      {
         FSMMessage     version ;
         FSMSvcAddress  passAddr = null;
         Date           now   ;
         GregorianCalendar Cal;
         int            month;
         int            day;
         now      = new Date(FlightTime.currentTimeMillis()) ;
         version  = msg.forward(myAddr, msg.getSrc()) ;

         switch(msg.getShortData()) {
            case 15:
               if(!this.encryptClients) {
                  //Encryption off: no PASSWORD message follows
                  version.setShortData((short)1);
               }else {
                  //Encryption on: a PASSWORD message is sent first
                  version.setShortData((short)2);
                  passAddr = new FSMSvcAddress(FSMSvcType.FSM_SERVER, msg.getSrc()) ;
                  sendMessage(new FSMMessage(FSMMsgType.PASSWORD, myAddr, passAddr, msg.getTag(), (short)1, encryptKey.getBytes()));
               }

               break;
            default:
               //Any other version is reported as unknown
               version.setShortData((short)0);
         }

         
         Cal = new GregorianCalendar();
         Cal.setTime(now);
         // Both month and day are zero-based here, because Calendar.MONTH starts at 0 and one is
         // taken off the day. So 5 March is sent as "yyyy 02 04 HH mm".
         month = Cal.get(GregorianCalendar.MONTH);
         day = Cal.get(GregorianCalendar.DAY_OF_MONTH) - 1;
         //Year, zero-based month and day, hour and minute
         version.setData(MessageFormat.format("{0,date,yyyy} {1,number,00} {2,number,00} {3,date,HH mm}",
            new Object[] {Cal.getTime(), new Integer(month), new Integer(day), Cal.getTime() }));
         sendMessage(version) ;

         //If encryption is on send the actual password.
         if (this.encryptClients) {
            sendMessage(new FSMMessage(FSMMsgType.PASSWORD, myAddr, passAddr, msg.getTag(), (short)0, this.encryptKey.getBytes()));
         }

      }
      else if (type == FSMMsgType.FSM_ID)
      {
         String      desc ;
         FSMMessage  fsmId ;

         // A description without the "FSM:" prefix gets reply code 1 and is not stored. In every
         // case the reply carries the airline name, and the status is refreshed.
         desc  = msg.getDataAsString() ;
         fsmId = msg.forward(myAddr, msg.getSrc()) ;
         if (!desc.startsWith("FSM:"))
         {
            //Not a valid identity
            fsmId.setShortData((short)1); //Set one to indicate to the client there is an error.
         }
         else
         {
            fsmId.setShortData((short)0);
            client.setClientDesc(desc.substring(ID_PREFIX_LEN)) ;
         }
         fsmId.setData(airlineName) ;
         sendMessage(fsmId) ;

         statusChanged() ;
      }
      else if (type == FSMMsgType.DEL_FSM_CLIENT)
      {
         client.removeClient() ;
         statusChanged() ;
      }
      else if (type == FSMMsgType.REQ_AIRPORT_INFO_DB ) {
        FSMMessage forward;

        // The source is registered and answered while the list lock is held, so a push from
        // sendApInfoDB cannot interleave between the registration and this reply; the center and
        // OPSNET branches work the same way.
        synchronized (apInfoMgrs) {
          forward = msg.forward(myAddr, msg.getSrc());
          addManager(msg.getSrc(), apInfoMgrs);
          forward.setData(AirportInfoDB.instance());
          sendMessage(forward);
        }
      }
      else if (type == FSMMsgType.REQ_CENTER_INFO_DB) {
        FSMMessage forward;

        synchronized (centerInfoMgrs) {

          forward = msg.forward(myAddr, msg.getSrc());
          addManager(msg.getSrc(), centerInfoMgrs);
          forward.setData(CenterInfoDB.instance());
          sendMessage(forward);
        }
      }
      else if (type == FSMMsgType.REQ_OPSNET_INFO_DB) {
        FSMMessage forward;

        synchronized (opsnetInfoMgrs) {
          forward = msg.forward(myAddr, msg.getSrc());
          addManager(msg.getSrc(), opsnetInfoMgrs);
          forward.setData(OpsnetInfoDB.instance());
          sendMessage(forward);
        }
      }
      else
         sInfo.writeEvent(128, "Unknown Msg:\n"+msg);
   }


   private void processParentMsg(FSMMessage msg)
   {
      FSMMsgType  type ;

      type = msg.getType() ;
      sInfo.writeEvent(1,
         "Processing parent msg: "+msg) ;
      // A destination of FSM type is checked before the message type, so any such message is
      // forwarded to a client by tag, whatever its type.
      if (msg.getDest().getType() == FSMSvcType.FSM)
         fwdFsmMessage(msg) ;
      else if (type == FSMMsgType.FORCE_EXIT)
         shutdown() ;

      else if (type == FSMMsgType.REQ_AIRPORT_INFO_DB) {
        FSMMessage forward;

        synchronized (apInfoMgrs) {
            forward = msg.forward(myAddr, msg.getSrc());
            addManager(msg.getSrc(), apInfoMgrs);
            forward.setData(AirportInfoDB.instance());
            sendMessage(forward);
        }
      }
      else if (type == FSMMsgType.REQ_CENTER_INFO_DB) {
        FSMMessage forward;

        synchronized (centerInfoMgrs) {
          forward = msg.forward(myAddr, msg.getSrc());
          addManager(msg.getSrc(), centerInfoMgrs);
          forward.setData(CenterInfoDB.instance());
          sendMessage(forward);
        }
      }
      else if (type == FSMMsgType.REQ_OPSNET_INFO_DB) {
        FSMMessage forward;

        synchronized (opsnetInfoMgrs) {
          forward = msg.forward(myAddr, msg.getSrc());
          addManager(msg.getSrc(), opsnetInfoMgrs);
          forward.setData(OpsnetInfoDB.instance());
          sendMessage(forward);
        }
      }
      else if (type == FSMMsgType.PROCESS_DOWN && msg.getSrc() == myAddr) {
          FSMSvcAddress   saddr        = (FSMSvcAddress)msg.getData();
          FSMSvcType      stype        = saddr.getType();

          if ((stype == FSMSvcType.ADL_MGR)
                  && (getActiveSvc(FSMSvcType.ADL_MGR, true) == null)) {
              FSMSvcAddress newAddr = getActiveSvc(saddr.getType(), false);
              if (newAddr != null) {
                //Request a monitor from the active ADL manager.
                sendMessage(new FSMMessage(FSMMsgType.AUTO_MONITOR_REQ, myAddr, newAddr, (short)0, (short)0));
              }
          }
          return;
      }
      else if (type == FSMMsgType.ETMS_STARTUP && msg.getSrc() == myAddr) {

          FSMSvcAddress   saddr        = (FSMSvcAddress)msg.getData();
          FSMSvcType      stype        = saddr.getType();

          if (stype == FSMSvcType.ADL_MGR) {
              //Request a monitor from the first available ADL MGR, but only if the
              //configured ADL MGR is down.
              if (getActiveSvc(FSMSvcType.ADL_MGR, true) == null) {
                FSMSvcAddress newAddr = getActiveSvc(saddr.getType(), false);
                if (newAddr != null) {
                  //Request a monitor from the active ADL manager.
                  sendMessage(new FSMMessage(FSMMsgType.AUTO_MONITOR_REQ, myAddr, newAddr, (short)0, (short)0));
                }
              }
          }
          return;
      }
      else if ((type == FSMMsgType.AUTO_MONITOR_MESSAGE) || (type == FSMMsgType.AUTO_MONITOR_REPLY)) {
         Object      data     = msg.getData();
         BroadcastData   bd;

         if (data instanceof BroadcastData) {
            bd = (BroadcastData)data;

         }
         else {
            bd = new BroadcastData((String)data, FlightTime.currentTimeMillis());
         }
         updateAirportDB(bd);
      }
      else if (type == FSMMsgType.SEND_TEXT_MSG) {
         broadcastMsgText(msg);
      }

      else
         sInfo.writeEvent(128, "Unknown Msg:\n"+msg);
   }

   /**
    * Sends the same message object unchanged to every client of every router, with no tag rewrite.
    */
   private void broadcastMsgText(FSMMessage msg) {
      for (Iterator r=routerQ.iterator(); r.hasNext(); )
      {
         RouterEntry    router ;

         router = (RouterEntry)r.next() ;
         for (Iterator c=router.clients(); c.hasNext(); )
         {
            ClientEntry    client ;

            client = (ClientEntry)c.next() ;
            client.sendMsg(msg);
         }

      }

   }

   /**
    * The tag packs the router id in its top 8 bits and a sequence number in its low 24 bits.
    * Example: 0x03000010 gives router 3 and sequence 16. It returns null when the router is
    * unknown.
    */
   private ClientEntry findClient(int tag)
   {
      RouterEntry    router ;
      int            seqNum ;

      router   = routerQ.getRouter(tag>>>24) ;
      seqNum   = tag&0x00FFFFFF ;
      if (router == null)
         return null ;
      return router.findClient(seqNum, false) ;
   }


   /**
    * The tag is replaced with the client's own tag before sending, so the client sees its tag
    * rather than the packed one. A message for an unknown client is logged at level 4 and dropped.
    */
   private void fwdFsmMessage(FSMMessage msg)
   {
      ClientEntry    client ;

      if ((client=findClient(msg.getTag())) != null)
      {
         sInfo.writeEvent(2,
            "Forwarding message to client: "+msg) ;
         msg.setTag(client.getFsmTag()) ;
         client.sendMsg(msg) ;
      }
      else
         sInfo.writeEvent(4,
            "fwdFsmMessage can't find client for "+msg) ;
   }

   /**
    * Removes only the first equal address; callers hold the list's lock.
    */
   private void removeManager(FSMSvcAddress addr, LinkedList list)
   {
        for (Iterator i = list.iterator(); i.hasNext();) {
           FSMSvcAddress mgr = (FSMSvcAddress) i.next();
           if (mgr.equals(addr)) {
             i.remove();
             return;
          }
        }
   }

   /**
    * Adds the address only when no equal one is already present, so a repeated request does not
    * cause duplicate pushes; callers hold the list's lock.
    */
   private void addManager(FSMSvcAddress addr, LinkedList list) {
     for (Iterator i = list.iterator(); i.hasNext();) {
        FSMSvcAddress mgr = (FSMSvcAddress) i.next();
        if (mgr.equals(addr)) {
          return;
       }
     }
     list.add(addr);
   }

   /**
    * Pushes the current instance to each registered address, using the request type as the message
    * type. An empty list sends nothing; the center and OPSNET versions below work the same way.
    */
   private void sendApInfoDB() {
     synchronized (apInfoMgrs) {
       for (Iterator i = apInfoMgrs.iterator(); i.hasNext(); ) {
         FSMSvcAddress   manager = (FSMSvcAddress)i.next();

         sendMessage(new FSMMessage(FSMMsgType.REQ_AIRPORT_INFO_DB, myAddr, manager, (short)0, (short)0, AirportInfoDB.instance()));

       }
     }

   }

   private void sendCenterInfoDB() {
     synchronized (centerInfoMgrs) {
       for (Iterator i = centerInfoMgrs.iterator(); i.hasNext(); ) {
         FSMSvcAddress   manager = (FSMSvcAddress)i.next();

         sendMessage(new FSMMessage(FSMMsgType.REQ_CENTER_INFO_DB, myAddr, manager, (short)0, (short)0, CenterInfoDB.instance()));
       }
     }
   }

   private void sendOpsnetInfoDB() {

     synchronized (opsnetInfoMgrs) {
       for (Iterator i = opsnetInfoMgrs.iterator(); i.hasNext(); ) {
         FSMSvcAddress   manager = (FSMSvcAddress)i.next();
         sendMessage(new FSMMessage(FSMMsgType.REQ_OPSNET_INFO_DB, myAddr, manager, (short)0, (short)0, OpsnetInfoDB.instance()));
        }
     }
   }

   /**
    * Expired FCAs are removed first. Each broadcast FCA name is then taken out of the set from
    * getFcaList and passed to addFCA, and any names left in that set are removed with removeFCA.
    * When fcas is null, every name in the set is removed. Example: set {A,B} with broadcast {B,C}
    * leaves {A}, so A is removed. Programs are applied next, and the database is pushed only if
    * some step reports a change.
    */
   private void updateAirportDB(BroadcastData bd) {
       List            fcas          = bd.getCurrentFcas();
       List            programs      = bd.getCurrentPrograms();
       boolean         updated       = false;

       AirportInfoDB   apInfo        = AirportInfoDB.instance();

       synchronized(apInfoMgrs) {
           updated        = apInfo.removeExpiredFCAs();

           SortedSet      ars           = apInfo.getFcaList();
           if (fcas != null) {
               for (int i=0, isize=fcas.size(); i<isize; i++) {
                   ElementDefinition ed        = (ElementDefinition)fcas.get(i);
                   ars.remove(ed.getElementName());
                   if (apInfo.addFCA(ed)) {
                       updated  = true;
                   }
               }
           }
           //If there are any elements left over then remove them
           if (ars.size() > 0) {
               updated  = true;
               for (Iterator i=ars.iterator(); i.hasNext();) {
                   String    nuke     = (String)i.next();
                   apInfo.removeFCA(nuke);
               }
           }

           if (programs != null) {
               for (int i=0, isize=programs.size(); i<isize; i++) {
                   ControlledElement ctl    = (ControlledElement)programs.get(i);
                   if (apInfo.updateCtlInfo(ctl)) {
                       updated  = true;
                   }
               }
           }

           if (updated) {
               sendApInfoDB();
           }
       }
   }


}
