/*
 * Collects the ETMS manager settings from configuration parameters, checks them before startup and
 * puts them back to defaults before a reread. evalConfigParam fills the fields, the endpoint list
 * and the timer task entries; checkOptions then confirms the required values and loads the
 * optional encrypt key; scheduleTimerTasks hands the stored entries to a caller's Timer. Where
 * locks nest, they are taken in the order this object, timerTasks, connList.
 */
package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.genlib.io.BlowfishInputStream;
import com.misarel.genlib.util.ConfigParam;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Timer;

/**
 *  Bean style configuration object for all ETMSManager parameters.
 */
public class ETMSOptions 
{
   /**
    * Package-private so TimerTaskEntry can pass the manager to the constructors of the task
    * classes it loads by name.
    */
   final ETMSManager etmsManager;

   /**
    * Endpoints in configuration order, behind a null first element added by the constructor and by
    * resetOptions, so a list holding only that null has no real endpoint.
    */
   private final LinkedList connList = new LinkedList();

   /**
    * TimerTaskEntry objects from HB_INTERVAL and TIMER_TASK, held until scheduleTimerTasks; the
    * list also serves as the lock for timerTasksScheduled.
    */
   private final ArrayList timerTasks = new ArrayList(1);

   private String aocID;
   /**
    * -1 means not set; evalConfigParam throws on negative values, so -1 comes only from the
    * default or resetOptions.
    */
   private int clientTag = -1;
   private String airlineName = "UNKNOWN";
   private String keyFile;
   /**
    * Replaced only when checkOptions reads a key file.
    */
   private byte[] etmsKey = new byte[1];

   private int reconnectTime = 60;
   private int connectInterval = 10;
   private long msgDelay = 0;
   private HeartbeatTask hbHandler;

   private boolean timerTasksScheduled = false;

   /**
    * Milliseconds; ETMSManager uses it as the client reply resend delay and ETMSProcessor reads it
    * once when constructed.
    */
   private long clientReconnectTime = 60000;
   private int queueWarningSize = 100;
   private int queueWarningInterval = 10;


   /**
    * Constructor requires the manager since information from it will be needed
    * in order to configure things.
    */
   public ETMSOptions(ETMSManager etmsManager)
      {
      this.etmsManager = etmsManager;
      // Sentinel element at index 0; checkOptions relies on it by requiring more than one element.
      connList.addFirst(null);
      // Heartbeat task that HB_INTERVAL schedules and HB_MAX_TIMEOUTS configures.
      hbHandler = new HeartbeatTask(etmsManager);
      }


   public synchronized LinkedList getConnList()
      { return connList; }

   public synchronized String getAocID()
      { return aocID; }

   public synchronized int getClientTag()
      { return clientTag; }

   public synchronized String getAirlineName()
      { return airlineName; }

   /**
    * Returns the array itself, so callers share it with this object.
    */
   public synchronized byte[] getEtmsKey()
      { return etmsKey; }

   public synchronized int getReconnectTime()
      { return reconnectTime; }

   /** Return the resend interval in milliseconds */
   public synchronized long getClientReconnectTime()
      { return clientReconnectTime; }

   public synchronized int getConnectInterval()
      { return connectInterval; }

   public synchronized long getMsgDelay()
      { return msgDelay; }

   public ETMSManager getEtmsManager()
      { return etmsManager; }

   public int getQueueWarningSize()
      { return queueWarningSize; }

   public int getQueueWarningInterval()
      { return queueWarningInterval; }

   public synchronized HeartbeatTask getHbHandler()
      { return(hbHandler); }

   public boolean getTimerTasksScheduled()
      { 
      // Read under the same lock that resetOptions and scheduleTimerTasks use to write it.
      synchronized(timerTasks)
         { return(timerTasksScheduled); }
      }


   /**
    *  Check the general (ETMS-wide) configuration parameters.
    */
   public synchronized boolean checkOptions()
      {
      int nconn = 0;
      File key;
      byte[] buf;

      SysInfo.logEvent(2,
         getClass().getName()+": Checking base parameters");

      // Checks run in order and stop at the first failure, which returns false.
      if(clientTag == -1)
         {
         SysInfo.logEvent(128,
            "Config param CLIENT_TAG not set");
         return(false);
         }

      if(aocID == null)
         {
         SysInfo.logEvent(128,
            "Config param AOC_USERID not set");
         return(false);
         }

      synchronized(connList)
         { nconn = connList.size(); }
      // A size of 1 means only the null sentinel is present.
      if(nconn <= 1)
         {
         SysInfo.logEvent(128,
            "Config param CONNECTION_INFO not set");
         return(false);
         }

      // check key file for encrypting ETMS queries
      if(keyFile != null)
         {
         key = new File(keyFile);
         if(!key.exists())
            {
            SysInfo.logEvent(128,
               "Encrypt key file can't be found: "+keyFile);
            return(false);
            }
         else
            SysInfo.logEvent(4,
               "Encrypt key file found: "+keyFile);

         try
            {
            // The bytes of a fixed string are the key for decrypting the key file stream.
            buf = new String("KEY_PLACEHOLDER").getBytes();
            FileInputStream fis = new FileInputStream(key);
            BlowfishInputStream bis = new BlowfishInputStream(fis, buf, true);

            // The decrypted size reported by available() sets the length of the key buffer.
            int len = bis.available();
            if(len > 0)
               {
               etmsKey = new byte[len];
               bis.read(etmsKey);
               }
            else
               {
               etmsKey = new byte[] {0x00, 0x00, 0x00};
               }
            }
         catch(Exception e)
            {
            SysInfo.logEvent(128,
               "Can't read the key file: "+keyFile+": "+e);
            return(false);
            }
         }

      return(true);
      }


   /**
    * Copy taken under the lock; it includes the null sentinel at index 0 when present.
    */
   public Object[] getConnectionArray()
      {
      Object[] ary;

      synchronized(connList)
         { ary = connList.toArray(); }

      return(ary);
      }


   /**
    * Clears the null sentinel as well.
    */
   public void removeAllConnections()
      {
      synchronized(connList)
         { connList.clear(); }
      }


   /**
    * Parses the text as an endpoint and removes the first entry with the same host and port,
    * skipping the null sentinel.
    */
   public void removeConnection(String text)
      {
      Iterator itor;
      EtmsEndpoint newep = new EtmsEndpoint(text);
      EtmsEndpoint curep;

      synchronized(connList)
         {
         itor = connList.iterator();
         while(itor.hasNext())
            {
            curep = (EtmsEndpoint)itor.next();
            if(curep != null && curep.getPort() == newep.getPort() &&
                  curep.getHost().equals(newep.getHost()))
               {
               itor.remove();
               break;
               }
            }
         }
      }


   /**
    * Puts most fields back to their defaults; aocID and the queue warning settings keep their
    * values.
    */
   public synchronized void resetOptions()
      {
      TimerTaskEntry tte;
      clientTag = -1;
      airlineName = "UNKNOWN";
      keyFile = null;
      reconnectTime = 60;
      connectInterval = 10;
      msgDelay = 0;
      clientReconnectTime = 60000;
      
      synchronized(timerTasks)
         {
         // Each task is cancelled before the list is cleared so scheduled tasks stop running.
         for(Iterator ttis = timerTasks.iterator(); ttis.hasNext(); )
            {
            tte = (TimerTaskEntry)ttis.next();
            tte.task.cancel();
            }
         synchronized(connList)
            {
            connList.clear();
            connList.addFirst(null); // first connection = null
            }
         timerTasks.clear();
         // A fresh heartbeat task, since java.util.Timer refuses to schedule a cancelled task
         // again.
         hbHandler = new HeartbeatTask(etmsManager);
         timerTasksScheduled = false;
         } 
      }


   /**
    * Schedule the actions that must be executed by the timer
    */
   public void scheduleTimerTasks(Timer ttimer)
      {
      TimerTaskEntry tte;

      synchronized(timerTasks)
         {
         for(Iterator ttis = timerTasks.iterator(); ttis.hasNext(); )
            {
            tte = (TimerTaskEntry)ttis.next();
            // Delay and period are in milliseconds.
            ttimer.schedule(tte.task, tte.delay, tte.period);
            }
         timerTasksScheduled = true;
         }
      }

   /**
    * Process a configuration parameter.
    * @param key The key for the label to be set.
    * @param value The string value for the key.
    * @param param The ConfigParam containing the information.
    * @return false if the parameter was not handled here
    */
   protected synchronized boolean evalConfigParam(String key,
         String value, ConfigParam param)
      {
      // Keys match exactly; ETMSManager upper-cases them before calling here.
      if(key.equals("ETMS_CONNECTION_INFO"))
         {
         EtmsEndpoint ep = new EtmsEndpoint(value);
         synchronized(connList)
            {
            connList.addLast(ep);
            }
         }
      else if(key.equals("CLIENT_TAG"))
         {
         // Unparsable numbers here and below throw NumberFormatException to the caller.
         clientTag = Integer.parseInt(value);
         if(clientTag < 0)
            throw new IllegalArgumentException("must be positive");
         }
      else if(key.equals("AOC_USERID"))
         {
         aocID = value;
         }
      else if(key.equals("AIRLINE_NAME"))
         {
         airlineName = value;
         }
      else if(key.equals("ETMS_ENCRYPT_KEY_FILE"))
         {
         keyFile = value;
         }
      else if(key.equals("RECONNECT_TIME"))
         {
         reconnectTime = Integer.parseInt(value);
         }
      else if(key.equals("CONNECT_INTERVAL"))
         {
         connectInterval = Integer.parseInt(value);
         }
      else if(key.equals("MSG_DELAY"))
         {
         msgDelay = Long.parseLong(value);
         }
      else if(key.equals("HB_INTERVAL"))
         {
         // For example 30 becomes 30000 for both the first delay and the period; each HB_INTERVAL
         // adds another entry.
         long i = Long.parseLong(value) * 1000;    // convert to ms
         synchronized(timerTasks)
            {
            timerTasks.add(new TimerTaskEntry(this, hbHandler, i, i));
            }
         }
      else if(key.equals("HB_MAX_TIMEOUTS"))
         {
         hbHandler.setMaxMissed(Integer.parseInt(value));
         }
      else if(key.equals("TIMER_TASK"))
         {
         synchronized(timerTasks)
            {
            // The entry loads and builds the task class by name; any failure propagates to the
            // caller.
            timerTasks.add(new TimerTaskEntry(this, value, param));
            }
         }
      else if(key.equals("CLIENT_RECONNECT_TIME"))
         {
         clientReconnectTime = Long.parseLong(value);
         }
      else if(key.equals("QUEUE_WARNING_SIZE"))
         {
         queueWarningSize = Integer.parseInt(value);
         }
      else if(key.equals("QUEUE_WARNING_INTERVAL"))
         {
         queueWarningInterval = Integer.parseInt(value);
         }
      else // don't know what this is
         return(false);
      return(true);
      }
      
      
   /**
    *  Remove excess whitespace
    */
   public static String trim(String source)
      {
      // Rejoins whitespace-separated tokens with single spaces, e.g. "  a   b " becomes "a b".
      StringBuffer sb = new StringBuffer();
      StringTokenizer toker = new StringTokenizer(source);

      while(toker.hasMoreTokens())
         sb.append(toker.nextToken()).append(' ');

      return(sb.toString().trim());
      }
   }
