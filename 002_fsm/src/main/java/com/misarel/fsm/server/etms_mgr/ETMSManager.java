package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.ConfigParam;

import java.util.ArrayList;
import java.util.Timer;

/**
 *  The FSMServiceThread subclass responsible for sending messages to and
 *  receiving messages from ETMS and replying to FSM client threads.
 */
public abstract class ETMSManager extends FSMServiceThread
{
   /** The ThreadGroup containing the client message processes */
   protected final ThreadGroup etmsGroup;

   /**
    *  Create the manager for the given service type and its thread group.
    */
   public ETMSManager(FSMSvcType type)
           
      {
      // The thread group name is the service name; the processor and service threads are expected
      // to join this group.
      super(type);
      etmsGroup = new ThreadGroup(type.svcName);
      return;
      }


   public abstract ETMSOptions getOptions();
   public abstract ETMSProcessor getProcessor();
   public abstract ETMSService getService();
   
   protected abstract void processClientMessage(FSMMessage fm);
   
   final void logEvent(int severity, String event)
      {
      sInfo.writeEvent(severity, event);
      }
   
   
   /**
    *  Verify that important configuration parameters have been set before the
    *  superclass connects to the FSM and finally make the superclass post
    *  startup call.
    */
   public synchronized void postStartup()
      {
      ETMSOptions options;
      // The processor and service threads start only when every required option is present. On
      // failure the manager shuts itself down, so no thread is left talking to ETMS with a partial
      // configuration.
      if((options = getOptions()).checkOptions())
         {
         // The superclass startup (the FSM connection) runs before the processor and service
         // start, so replies from ETMS always have a switchboard to go to.
         super.postStartup();
         getProcessor().start();
         getService().start();
         }
      else
         {
         sInfo.writeEvent(256,
               "Serious problems with configuration parameters: MANAGER NOT STARTED!");
         this.shutdown();
         }
      return;
      }


   /**
    *  Disconnect from ETMS before starting the disconnect sequence.
    */
   public synchronized void preShutdown()
      {
      // Shutdown runs in the reverse order of startup. The ETMS link closes first, then the
      // processor, then the FSM side.
      getService().shutdown();
      getProcessor().shutdown();
      super.preShutdown();
      return;
      }


   /**
    *  Process the message received from the FSM switchboard.
    */
   public void serviceMessage(FSMMessage msg)
      {
      sInfo.writeEvent(1, "Receive FSM Message " + msg);

      try
         {
         // Routing depends on the address type. A message addressed to the ETMS server goes out
         // over the service. A message claiming to come from the ETMS server over the switchboard
         // is only logged and dropped. Anything else is treated as a client request.
         if(msg.getDest().getType() == FSMSvcType.VOLPE_SERVER)
            {
            sInfo.writeEvent(4, "Got message to send to ETMS");
            getService().sendMessage(msg);
            return;
            }
         else if(msg.getSrc().getType() == FSMSvcType.VOLPE_SERVER)
            {
            sInfo.writeEvent(128, "Got spoofed message marked from ETMS: " + msg);
            }
         else
            {
            sInfo.writeEvent(4, "Got message from client");
            processClientMessage(msg);
            return;
            }
         }
      catch (Exception exp)
         {
         // A failure in one message is logged and swallowed, so the switchboard thread keeps
         // serving later messages.
         sInfo.writeEvent(128,exp + " while processing message " + msg);
         sInfo.writeEvent(128, exp);
         return;
         }
      }


   /**
    *  Export the address of a new message interface if it has one.
    */
   public void newMessageInterface(MessageInterface mi)
      {
      // Only interfaces that already have an address are exported. Address-less interfaces are
      // ignored.
      if(mi.getAddress() != null)
         mi.exportAddress();
      }


   /**
    *  Register the address of the new client with the EtmsProcessor.
    */
   public void newFSMSvcAddress(FSMSvcAddress addr)
      {
      getProcessor().addClientAddress(addr);
      }


   /**
    *  Unregister the address of the lost client with the EtmsProcessor.
    */
   public void lostFSMSvcAddress(FSMSvcAddress addr)
      {
      getProcessor().removeClientAddress(addr);
      }


   /**
    *  Create a status list with the current ETMS connection info.
    */
   public ArrayList currentStatus()
      {
      ETMSService service = getService();
      EtmsEndpoint endpoint = null;
      ArrayList stat = new ArrayList();

      // The endpoint is only queried while connected, so a stale endpoint is never reported as
      // live.
      if(service.isConnected()) endpoint = service.getCurrentConnection();

      if(endpoint == null)
         stat.add("CONNECTION NONE");
      else
         stat.add("CONNECTION " + endpoint.toString());
      
      return(stat);
      }
   

   /**
    * Pass the parameter to the options object; parameters it does not handle
    * go to super.evalConfigParam.
    * @param param A ConfigParam instance whose key is the name of the parameter
    * to evaluate and the value is the text formatted value.
    */
   protected void evalConfigParam(ConfigParam param)
      {
      // A parameter without a key is ignored silently rather than passed to the superclass.
      if(param == null || param.getKey() == null) return;

      ETMSOptions options = getOptions();
      // Keys are upper-cased before matching, so the option names are case-insensitive.
      String key = param.getKey().toUpperCase();
      String value = param.getValue();

      if(options == null)
         {
         sInfo.writeEvent(256, "evalConfigParam: No ETMSOptions class created.");
         // This is thrown rather than logged only, because every parameter would otherwise be lost
         // without notice.
         throw new IllegalStateException("No ETMSOptions class created");
         }

      try 
         {
         // A parse or range error is logged and the parameter is dropped. It is not forwarded to
         // the superclass.
         if(!options.evalConfigParam(key, value, param)) 
            super.evalConfigParam(param); 
         }
      catch (NumberFormatException e)
         {
         sInfo.writeEvent(128,
               "Can't parse value for "+key+": "+value);
         }
      catch(Exception e)
         {
         sInfo.writeEvent(128,
               "Bad value for "+key+": "+value+": " +e);
         }
      } 


   /**
    * Reset the options, reread the config parameters and reconnect the
    * ETMS service.
    */
   protected void rereadConfigParams()
      {
      // The options are reset before rereading. Otherwise list-valued parameters (connections,
      // timer tasks) would be appended twice.
      getOptions().resetOptions();
      super.rereadConfigParams();
      // Reconnect comes last, so the service picks up the freshly read connection list.
      getService().reconnect(true);
      }


   /** Reply to a client, retrying once if the client can't be found */
   public void clientReply(FSMMessage fsm)
      { clientReply(fsm, true); }


   /**
    *  Intercept and reply to a client.
    *
    *  @param fsm  incoming message from ETMS that will be forwarded to client
    *  @param retry  if true, start a timer task to retry message send
    */
   public void clientReply(FSMMessage fsm, boolean retry)
      {
      FSMMsgType t = fsm.getType();
      int short_data = fsm.getShortData();
      // The top byte carries the client tag used to find the client, and bits 16–23 become the
      // message tag. For example, 0x05123456 maps to client tag 5, message tag 0x12, and data
      // 0x123456.
      int tag = (short_data >>> 16) & 0xFF;
      int data = short_data & 0xFFFFFF;

      FSMSvcAddress client = getProcessor().getClientAddress(short_data);

      sInfo.writeEvent(2,
            "Processing "+t+" message from ETMS");

      if(client != null)
         {
         FSMMessage newfsm = fsm.forward(myAddr, client);
         newfsm.setTag(tag);
         newfsm.setShortData(data);

         // Only these two reply types get the ETMS data appended to their text body.
         if(t == FSMMsgType.EDCT_REPLY || t == FSMMsgType.REQ_REPLY)
            {
            String s = fsm.getDataAsString();
            newfsm.setData(s + "\nETMS REPLY\n" + data);
            }

         sendMessage(newfsm);
         }
      /* The client may be reconnecting; reschedule the reply processing so
       * the client address may be found later.
       */
      else if(retry)
         {
         sInfo.writeEvent(8,"Can't find the client for FSMMessage " +
               fsm + ".  Starting resend timer.");

         // Each retry uses its own Timer. The resend passes retry=false, so a message is retried
         // at most once before being discarded.
         new Timer().schedule(new ResendTask(this, fsm),
               getOptions().getClientReconnectTime());
         }
      else
         {
         sInfo.writeEvent(64, "Can't find the client for FSMMessage " +
               fsm + ".  Discarding message.");
         }
      }
      
      
   /**
    *  Get the name of the type of manager for monitoring purposes.
    */
   public String getTypeName()
      { return myType.svcName; }
}
