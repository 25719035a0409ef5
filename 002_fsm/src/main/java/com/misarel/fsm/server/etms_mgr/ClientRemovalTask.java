package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.msg.FSMSvcAddress;

import java.util.TimerTask;

/**
 *  Timer task to prevent ephemeral registration leaks.  The task is scheduled
 *  with a delay by removeClientAddress.  The delay allows reconnecting
 *  clients to be restored.
 */
final class ClientRemovalTask extends TimerTask
{
   private ETMSProcessor processor;
   private final FSMSvcAddress address;

   ClientRemovalTask(ETMSProcessor processor, FSMSvcAddress address)
      { 
      this.processor = processor; 
      this.address = address;
      }
   
   
   public final void run()
      { 
      // If the client already reconnected, its entry is gone and this does nothing.
      Integer tag = (Integer)processor.removedTagByAddress.remove(address);

      processor.info.writeEvent(8,
         "Removing client from removed lists. " + address);

      if(tag != null) processor.removedAddressByTag.remove(tag);  
      }
   }
