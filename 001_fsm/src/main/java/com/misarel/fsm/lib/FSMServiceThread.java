/*
 * Runs a service's message handling on its own worker thread and leaves the service-specific work
 * to subclasses. The message layer calls processMessage, which only queues FSM messages and wakes
 * the worker. run drains the queue, handles status subscriptions and config rereads itself, and
 * passes every other message to serviceMessage. Status broadcasts are requested through
 * statusChanged and sent to subscribed listeners no more often than minStatusDelay. postStartup
 * starts the thread and asks the kernel for service exports, newExportService binds the
 * MessageService and flushes messages sent before it existed, and preShutdown stops the loop and
 * unregisters.
 */
package com.misarel.fsm.lib;

import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.msg.UserSvcType;
import com.misarel.genlib.message.Message;
import com.misarel.genlib.message.MessageAddress;
import com.misarel.genlib.message.MessageExportListener;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.message.MessageListener;
import com.misarel.genlib.message.NoRouteToHostMessage;
import com.misarel.genlib.service.AbstractService;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.service.ServiceExportListener;
import com.misarel.genlib.service.ServiceInfo;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.ConfigParam;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public abstract class FSMServiceThread extends AbstractService implements ServiceExportListener, MessageExportListener,
      MessageListener, Runnable, CriticalService
{

   public static final String ADLMANAGER = "ADLManager";
   public static final String CLIENTROUTER = "ClientRouter";
   public static final String CORE = "Core";
   public static final String FDMANAGER = "FDManager";
   public static final String FSMMANAGER = "FSMManager";
   public static final String HISTMANAGER = "HistManager";
   public static final String NWAMANAGER = "NWAManager";
   public static final String UIMANAGER = "UIManager";
   public static final String UICLIENT = "UIClient";

   /**
    * conformServiceName uses these to restore the canonical capitalization of a name's last
    * segment after the whole name has been upper-cased.
    */
   public static final String[] SUFFIXES = new String[] { CLIENTROUTER, CORE, ADLMANAGER, FDMANAGER, FSMMANAGER,
         HISTMANAGER, NWAMANAGER, UIMANAGER, UICLIENT };

   /**
    * Value in milliseconds, replacing the 5000 ms default of minStatusDelay; evalConfigParam
    * handles this key itself and does not pass it to the base class.
    */
   public static final String MIN_STATUS_DELAY_KEY = "MIN_STATUS_DELAY";

   protected final FSMSvcType myType;
   protected String startTime = "LAST_RESTART <not_started>";
   protected FSMSvcAddress myAddr;
   protected MessageInterface msgInt;
   protected final SysInfo sInfo;
   /**
    * Filled by processMessage on the message layer's thread and drained only by run; being a
    * Vector, each add and remove is synchronized on its own.
    */
   protected final List<FSMMessage> msgQueue;
   /**
    * Created lazily by sendMessage when the service is running but no MessageService is bound,
    * then flushed and reset to null by sendPendingMsgs.
    */
   protected List<FSMMessage> pendingMsgQueue;
   protected Thread myThread;

   /**
    * Its monitor also guards statusChanged, so run can check listeners and the flag under one
    * lock; a source subscribing twice is stored twice and gets two copies of each status.
    */
   private final List<FSMSvcAddress> statusListeners;
   private long minStatusDelay = 5000;
   private boolean statusChanged = false;

   /**
    * Read by processMessage to decide whether the worker may be blocked and must be notified.
    */
   protected volatile boolean isWaiting = false;
   protected volatile boolean isRunning = false;

   public FSMServiceThread(FSMSvcType myType)
   {
      this.myType = myType;
      // Built from serviceName as it stands when this constructor runs.
      sInfo = new SysInfo(serviceName);
      logEntry = sInfo.getLogEntry();

      msgQueue = new Vector<FSMMessage>(10, 5);
      statusListeners = new LinkedList<FSMSvcAddress>();
   }

   public String getStartTime()
   {
      return startTime;
   }

   public boolean isAlive()
   {
      // Stays false until postStartup creates the thread, and is false again once run finishes and
      // clears it.
      return (myThread == null) ? false : myThread.isAlive();
   }

   public boolean isRunning()
   {
      return isRunning;
   }

   protected boolean hasStatusChanged()
   {
      synchronized (statusListeners)
      {
         return statusChanged;
      }
   }

   private void setStatusChanged(boolean statusChanged)
   {
      synchronized (statusListeners)
      {
         this.statusChanged = statusChanged;
      }
   }

   public abstract void serviceMessage(FSMMessage msg);

   public abstract void newMessageInterface(MessageInterface mi);

   public abstract void newFSMSvcAddress(FSMSvcAddress svcAddr);

   public abstract void lostFSMSvcAddress(FSMSvcAddress svcAddr);

   public abstract ArrayList<String> currentStatus();

   @Override
   public void newExportService(ServiceInfo svc)
   {
      if (svc.getName().equals("MessageService"))
      {
         sInfo.writeEvent(2, "Found MessageService; registering ...");
         // Holding this lock, which sendMessage also takes, keeps new sends from going out before
         // the pending ones; msgInt must be set before sendPendingMsgs, which does nothing while
         // it is null.
         synchronized (this)
         {
            msgInt = (MessageInterface) svc;
            msgInt.register(this);
            myAddr = new FSMSvcAddress(myType, msgInt.getAddress());

            msgInt.setExportListener(this);
            newMessageInterface(msgInt);
            sendPendingMsgs();
         }
      }
   }

   @Override
   public void lostExportService(ServiceInfo svc)
   {
      // Compared by identity. msgInt is cleared before shutdown so preShutdown skips unregistering
      // from the lost interface.
      if (svc == msgInt)
      {
         sInfo.writeEvent(64, "Lost access to MessageService");
         synchronized (this)
         {
            msgInt = null;
            shutdown();
         }
      }
   }

   @Override
   public void newMessageAddress(MessageAddress svc)
   {
      // Addresses whose names findType cannot map are ignored.
      FSMSvcType svcType = findType(svc.getName());

      if (svcType != null)
      {
         newFSMSvcAddress(new FSMSvcAddress(svcType, svc));
      }
   }

   @Override
   public void lostMessageAddress(MessageAddress svc)
   {
      FSMSvcType svcType = findType(svc.getName());

      if (svcType != null)
      {
         FSMSvcAddress addr = new FSMSvcAddress(svcType, svc);
         // The lost peer is dropped from the status listeners before the subclass is told, so no
         // further status is sent to it.
         removeStatusListener(addr);
         lostFSMSvcAddress(addr);
      }
   }

   @Override
   public void processMessage(Message msg)
   {
      // Runs on the caller's thread; after preShutdown clears isRunning, arriving messages are
      // only logged.
      if (isRunning() == false)
      {
         sInfo.writeEvent(4, "processMessage: Service not running; Ignoring: " + msg);
      }
      else if (msg instanceof FSMMessage)
      {
         msgQueue.add((FSMMessage) msg);
         // notify must be called while holding myThread's monitor; if isWaiting is still false,
         // the worker checks the queue again before it waits.
         if (isWaiting)
         {
            synchronized (myThread)
            {
               myThread.notify();
            }
         }
      }
      else if (msg instanceof NoRouteToHostMessage)
      {
         NoRouteToHostMessage nrthm = (NoRouteToHostMessage) msg;
         if (nrthm.getMessage() instanceof FSMMessage)
         {
            FSMMessage fmsg = (FSMMessage) nrthm.getMessage();
            sInfo.writeEvent(1, "processing " + msg);

            // An undeliverable status update only unsubscribes that destination, while any other
            // undeliverable FSM message is treated as losing the destination itself.
            if (fmsg.getType() == FSMMsgType.STATUS)
            {
               removeStatusListener(fmsg.getDest());
            }
            else
            {
               lostFSMSvcAddress(fmsg.getDest());
            }
         }
      }
      else
      {
         sInfo.writeEvent(4, "processMessage: Ignoring non FSMMessage: " + msg);
      }
   }

   @Override
   public void restart(KernelInterface ki)
   {
      startup(ki, startupConfigBlockName);
   }

   public void run()
   {
      // Starting at 0 lets the first status change be sent at once.
      long lastStatusSent = 0;
      long waitTime = 0;
      sInfo.writeEvent(2, "Thread starting.");
      try
      {
         while (isRunning())
         {
            isWaiting = false;

            // The whole queue is drained before status throttling is considered, so subscription
            // changes made by these messages apply to the next broadcast.
            while (msgQueue.size() > 0)
            {
               FSMMessage msg = msgQueue.remove(0);
               FSMMsgType type = msg.getType();

               if (type == FSMMsgType.START_STATUS)
               {
                  addStatusListener(msg.getSrc());
                  // sendStatus goes to every current listener, not only the new subscriber.
                  sendStatus();
               }
               else if (type == FSMMsgType.STOP_STATUS)
               {
                  removeStatusListener(msg.getSrc());
               }
               else if (type == FSMMsgType.REREAD_CFG)
               {
                  rereadConfigParams();
               }
               else if (type == FSMMsgType.STATUS && myAddr.equals(msg.getDest()) == false)
               {
                  synchronized (statusListeners)
                  {
                     if (!hasStatusListener())
                        setStatusChanged(false);
                  }
               }
               else
               {
                  serviceMessage(msg);
               }
            }

            if (hasStatusChanged())
            {
               // Example: with minStatusDelay 5000, a status last sent at 10000 and now 12000,
               // waitTime is 3000. The worker waits up to 3000 ms and recomputes; at 15000 or
               // later waitTime is at most 0 and the status is sent.
               waitTime = (lastStatusSent + minStatusDelay) - System.currentTimeMillis();
               if (!hasStatusListener())
               {
                  waitTime = 0;
                  setStatusChanged(false);
               }
               else if (waitTime <= 0)
               {
                  waitTime = 0;
                  setStatusChanged(false);
                  sendStatus();
                  lastStatusSent = System.currentTimeMillis();
               }
            }

            try
            {
               synchronized (myThread)
               {
                  // Set before the queue is checked, so a message queued after the check sees it
                  // and notifies.
                  isWaiting = true;
                  if (msgQueue.size() == 0)
                  {
                     // A waitTime of 0 blocks until notified or interrupted. A positive value
                     // wakes the loop when the status delay expires.
                     myThread.wait(waitTime);
                  }
               }
            }
            catch (InterruptedException ie)
            {
               // woken up; the loop re-checks whether the service is still running
            }
         }
      }
      catch (OutOfMemoryError error)
      {
         // After an OutOfMemoryError or Exception the loop is left and execution falls through to
         // the normal stop path below.
         sInfo.writeEvent(256, "*** Out of memory error: " + error);
         sInfo.writeEvent(256, "*** Free memory = " + Runtime.getRuntime().freeMemory());
         sInfo.writeEvent(256, "*** Total memory = " + Runtime.getRuntime().totalMemory());
         sInfo.writeEvent(256, "*** Max memory = " + Runtime.getRuntime().maxMemory());
         sInfo.writeEvent(256, error);

      }
      catch (Exception exception)
      {
         sInfo.writeEvent(256, "*** Uncaught exception in service: " + exception);
         sInfo.writeEvent(256, exception);
      }
      catch (Error error)
      {
         sInfo.writeEvent(256, "*** Uncaught error in service: " + error);
         sInfo.writeEvent(256, error);
         // shutdown is called here because the rethrow skips the stop path below.
         shutdown();
         throw error;
      }
      sInfo.writeEvent(2, "Thread stopping.");
      // Cleared so isAlive reports false; shutdown runs even when the loop ended because isRunning
      // was cleared.
      myThread = null;
      shutdown();
   }

   @Override
   protected void evalConfigParam(ConfigParam cp)
   {
      // Keys are matched case-insensitively.
      String key = cp.getKey().toUpperCase();
      if (key.equals("SERVICE_NAME"))
      {
         String s = cp.getValue();
         if (s != null)
         {
            sInfo.writeEvent(16, "conforming SERVICE_NAME=" + s);
            // The conformed name is written back before super.evalConfigParam, so the base class
            // sees the canonical form, e.g. "usrsrv:abc:core" becomes "USRSRV:ABC:Core".
            cp.setValue(conformServiceName(s));

            if (myType.isUserService())
            {
               String[] parts = cp.getValue().split(":");
               // Both checks only log; a nonconforming user service name is still accepted.
               if (parts[0].equals("USRSRV") == false)
               {
                  sInfo.writeEvent(16, "User service name does not start with USRSRV");
               }
               if (parts[parts.length - 1].equals(myType.svcName) == false)
               {
                  sInfo.writeEvent(16, "User service name does not end with user service type");
               }
            }
         }
         super.evalConfigParam(cp);
      }
      else if (key.equals(MIN_STATUS_DELAY_KEY))
      {
         try
         {
            // An unparsable value is logged and the previous delay is kept.
            minStatusDelay = Long.parseLong(cp.getValue());
         }
         catch (java.lang.NumberFormatException nfe)
         {
            sInfo.writeEvent(128, "Cannot parse " + cp + ": " + nfe);
         }
      }
      else
      {
         super.evalConfigParam(cp);
      }
   }

   protected synchronized void postStartup()
   {
      Date date = new Date(FlightTime.currentTimeMillis());
      // The time comes from FlightTime rather than the system clock, and sendStatus appends it to
      // every status.
      startTime = MessageFormat.format("LAST_RESTART {0,date,MM/dd/yyyy HHmm}", date);
      isWaiting = false;
      // Set before the thread starts so run does not exit its loop at once.
      isRunning = true;
      // Registers this object for service exports, which is how newExportService later receives
      // the MessageService.
      kernelInterface.kernelCommand(new Command("setServiceExportListener", this));
      myThread = new Thread(this, serviceName);
      myThread.start();
   }

   protected synchronized void preShutdown()
   {
      isRunning = false;
      // Clearing isRunning makes run exit its loop, and the interrupt ends any wait, so queued
      // messages are dropped rather than served.
      msgQueue.clear();
      if (myThread != null)
      {
         myThread.interrupt();
      }
      startTime = "LAST_RESTART <stopped>";

      if (msgInt != null)
      {
         msgInt.unsetExportListener();
         msgInt.unregister();
      }
      kernelInterface.kernelCommand(new Command("removeServiceExportListener"));
   }

   public static String conformServiceName(String name)
   {
      // Example: "fsmclient:adlmanager" becomes "FSMCLIENT:ADLMANAGER", index is 10, and
      // "ADLMANAGER" matches ADLMANAGER, giving "FSMCLIENT:ADLManager". With no colon, index is 0
      // and the whole name is the short name; unmatched short names stay upper-case.
      name = name.toUpperCase();
      int index = name.lastIndexOf(':') + 1;
      String shortName = name.substring(index);
      for (int i = 0; i < SUFFIXES.length; i++)
      {
         if (shortName.equalsIgnoreCase(SUFFIXES[i]))
         {
            shortName = SUFFIXES[i];
            break;
         }
      }
      return name.substring(0, index) + shortName;
   }

   public synchronized void sendMessage(FSMMessage msg)
   {
      if (msgInt != null)
      {
         try
         {
            msgInt.sendMessage(msg);
         }
         catch (UnsupportedOperationException e)
         {
            // The message is logged and dropped, not queued for retry.
            sInfo.writeEvent(64, "Unable to send: " + msg + "\n" + e);
         }
      }
      else if (isRunning)
      {
         // With no interface and the service not running, the message is silently discarded.
         addPendingMsg(msg);
      }
   }

   public void statusChanged()
   {
      // Only the first call since the flag was last cleared queues a wake-up message; later calls
      // before the broadcast are merged into it.
      if (!hasStatusChanged())
      {
         setStatusChanged(true);
         processMessage(new FSMMessage(FSMMsgType.STATUS, FSMSvcType.FSM_SERVER, FSMSvcType.FSM_SERVER, 0, 0));
      }

   }

   protected void addStatusListener(FSMSvcAddress src)
   {
      synchronized (statusListeners)
      {
         statusListeners.add(src);
      }
   }

   protected boolean hasStatusListener()
   {
      synchronized (statusListeners)
      {
         return !statusListeners.isEmpty();
      }
   }

   protected void removeStatusListener(FSMSvcAddress src)
   {
      synchronized (statusListeners)
      {
         // Removes one occurrence, so a listener added twice must be removed twice.
         statusListeners.remove(src);
      }
   }

   protected void rereadConfigParams()
   {
      processSystemConfigs(startupConfigBlockName);
   }

   protected FSMSvcType findType(String name)
   {
      FSMSvcType svcType;

      // Checks run in this order and the first match wins. Suffix checks are case-sensitive and
      // prefix checks ignore case; a null result makes the callers ignore the address.
      if (name.endsWith(ADLMANAGER))
         svcType = FSMSvcType.ADL_MGR;
      else if (name.endsWith(FDMANAGER))
         svcType = FSMSvcType.FD_MGR;
      else if (name.endsWith(FSMMANAGER))
         svcType = FSMSvcType.FSM_MGR;
      else if (name.toUpperCase().startsWith("FSMCLIENT"))
         svcType = FSMSvcType.FSM;
      else if (name.endsWith(UIMANAGER))
         svcType = FSMSvcType.UI_MGR;
      else if (name.endsWith(UICLIENT))
         svcType = FSMSvcType.UI_CLIENT;
      else if (name.endsWith(HISTMANAGER))
         svcType = FSMSvcType.HIST_MGR;
      else if (name.toUpperCase().startsWith("ADC:SERVER"))
         svcType = FSMSvcType.ADC_SERVER;
      else if (name.endsWith(NWAMANAGER))
         svcType = FSMSvcType.NWA_MGR;
      else if (name.toUpperCase().startsWith("USRSVC"))
      {
         String[] parts = name.split(":");
         // The user service type is looked up by the last colon-separated segment, e.g.
         // "USRSVC:HOST:NAME" uses "NAME".
         svcType = UserSvcType.getUsrSvc(parts[parts.length - 1]);
      }
      else
      {
         sInfo.writeEvent(4, "new unrecognized service: " + name);
         svcType = null;
      }

      return svcType;
   }

   protected void sendStatus()
   {
      // startTime is added to the list the subclass returns, and that one list instance is
      // attached to every listener's message.
      List<String> entries = currentStatus();
      synchronized (statusListeners)
      {
         entries.add(startTime);
         for (FSMSvcAddress dest : statusListeners)
         {
            sendMessage(new FSMMessage(FSMMsgType.STATUS, myAddr, dest, 0, 0, entries));
         }
      }
   }

   private void addPendingMsg(FSMMessage msg)
   {
      // Only reached from sendMessage, which holds this object's lock.
      if (pendingMsgQueue == null)
      {
         pendingMsgQueue = new LinkedList<FSMMessage>();
      }

      pendingMsgQueue.add(msg);
   }

   private void sendPendingMsgs()
   {
      if (pendingMsgQueue != null && msgInt != null)
      {
         // Sent in the order they were queued, directly through msgInt rather than through
         // sendMessage.
         for (FSMMessage msg : pendingMsgQueue)
         {
            msgInt.sendMessage(msg);
         }

         pendingMsgQueue.clear();
         pendingMsgQueue = null;
      }
   }
}
