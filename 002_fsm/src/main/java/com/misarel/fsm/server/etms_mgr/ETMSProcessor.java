package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMSvcAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The abstract EtmsProcessor class handles messages taken off the message
 * queue and maintains a unique tag for each client that sent a message.
 */
public abstract class ETMSProcessor extends Thread
{
   /**
    * The queue is unbounded. Large backlogs are only reported, never refused.
    */
   private final BlockingQueue messageQueue = new LinkedBlockingQueue();
   private final Map tagByAddress;    // the current pair of structures
   private final Map addressByTag;    // for translating between tags and addresses
   /**
    * Tags of disconnected clients are parked here, so a client that reconnects within the
    * reconnect time gets its old tag back.
    */
   final Map removedTagByAddress;     // the removed pair for disconnected clients
   final Map removedAddressByTag;
   private int tagCounter = 0;    // last tag handed out
   protected final SysInfo info;
   private volatile boolean running = true;
   private long clientReconnectTime;
   private ETMSOptions options;


   /**
    * Constructor provides the thread group and reference to the ETMSManager.
    */
   public ETMSProcessor(ThreadGroup threadGroup, ETMSManager etmsManager)
      {
      super(threadGroup, "ETMSprocessor");
      info = new SysInfo(etmsManager.getTypeName() + "/processor");
      tagByAddress = Collections.synchronizedMap(new HashMap());
      addressByTag = Collections.synchronizedMap(new HashMap());
      removedTagByAddress = Collections.synchronizedMap(new HashMap());
      removedAddressByTag = Collections.synchronizedMap(new HashMap());
      options = etmsManager.getOptions();
      // This value is read once at construction, so a later change to CLIENT_RECONNECT_TIME does
      // not affect this processor.
      clientReconnectTime = options.getClientReconnectTime();
      }


   /**
    * Add a message to the queue for processing.  If the queue size
    * gets too large add alerts to the log.
    * @param newMsg the message to queue.
    */
   public final void addMessage(FSMMessage newMsg)
      {
      int msgQueueSize = messageQueue.size();
      int warningSize = options.getQueueWarningSize();

      if(newMsg == null)
         throw new IllegalArgumentException("addMessage: null message");

      messageQueue.add(newMsg);

      // The size is measured before adding. With a warning size of 100 and an interval of 10,
      // warnings fire at sizes 100, 110, 120 and so on.
      if(msgQueueSize > 0 && msgQueueSize >= warningSize && 
            (msgQueueSize - warningSize) %
            options.getQueueWarningInterval() == 0)
         {
         StringBuilder sb = new StringBuilder();

         sb.append("Message queue size is unusally large: ").append(msgQueueSize);

         for(StackTraceElement e : getStackTrace())
            {
            sb.append("\n\tat ").append(e);
            }

         info.writeEvent(64, sb.toString());
         }

      // The thread is restarted only while running is true, so a queued message after shutdown
      // never revives it.
      if(running && !isAlive())
         {
         info.writeEvent(256, "Processor died unexpectedly - restarting");
         start();
         }
      }


   /**
    * Stop the EtmsProcessor thread and clean up.
    */
   public final void shutdown()
      {
      running = false;
      interrupt();
      }


   /**
    * The main run() thread method.
    */
   public void run()
      {
      FSMMessage localMsg;
    
      info.writeEvent(2, "thread running");

      while(running)
         {
         try
            {
            localMsg = (FSMMessage)messageQueue.take();
            info.writeEvent(1, "processing FSMMessage " + localMsg);
            processMessage(localMsg);
            }
         catch (InterruptedException e)
            {
            }
         catch(Exception e)
            {
            info.writeEvent(128,
               "Uncaught exception: " + e);
            }
         }

      info.writeEvent(8, "EtmsProcessor exiting");
      }
      

   /**
    *  Process a message taken off the queue.
    */
   protected abstract void processMessage(FSMMessage message);

      
   /**
    * Add a client to the tag manager.
    */
   public final void addClientAddress(FSMSvcAddress client)
      {
      // Only clients whose tag was parked are restored. New clients get a tag later, from
      // assignTag.
      Integer tag = (Integer)removedTagByAddress.remove(client);

      info.writeEvent(2, "ETMSProcessor.addClientAddr(" + client + ")");

      if(tag != null)
         {
         info.writeEvent(8, "Client Reconnected.");
         removedAddressByTag.remove(tag);  
         tagByAddress.put(client, tag);    
         addressByTag.put(tag, client);    
         }
      }
      
      
   /**
    * Remove a client from the tag manager.
    */
   public void removeClientAddress(FSMSvcAddress client)
      {
      Integer tag = (Integer)tagByAddress.remove(client);

      info.writeEvent(2, "ETMSProcessor.removeClientAddr(" + client + ")");

      if(tag != null)
         {
         addressByTag.remove(tag);
         removedTagByAddress.put(client, tag);
         removedAddressByTag.put(tag, client);

         // The parked tag is cleared after the reconnect window unless addClientAddress reclaimed
         // it first.
         new Timer().schedule(new ClientRemovalTask(this, client), clientReconnectTime);
         }
      }


   /**
    *  Returns the client for a return message.
    */
   public final FSMSvcAddress getClientAddress(int tagged)
      {
      // The client tag is the top byte of the value built by assignTag.
      int tag = tagged >>> 24;
      FSMSvcAddress client = (FSMSvcAddress)addressByTag.get(tag);

      return(client);
      }


   /**
    * Assign a tag for a client request.
    */
   public final int assignTag(FSMSvcAddress client)
      {
      Integer tag;
      int newTag;
      
      if((tag = (Integer)tagByAddress.get(client)) != null)
         {
         newTag = tag.intValue();
         }
      else
         {
         // Tags cycle through 1 to 255 and then 0, skipping numbers still held by a current or
         // parked client while any number is free.
         int tries = 0;
         do
            tagCounter = (tagCounter + 1) % 256;
         while((addressByTag.containsKey(tagCounter) || removedAddressByTag.containsKey(tagCounter))
               && ++tries < 256);
         tag = new Integer(newTag = tagCounter);
         tagByAddress.put(client, tag);
         addressByTag.put(tag, client);
         }

      // The tag goes into the top byte, so a tag of 3 becomes 0x03000000, leaving the low 24 bits
      // for data.
      return(newTag << 24);
      }
   }
