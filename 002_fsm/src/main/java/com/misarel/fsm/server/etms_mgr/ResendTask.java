package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.msg.FSMMessage;

import java.util.TimerTask;

/**
 *  Timer task to resend messages that have been replied to if the original 
 *  sender has disconnected.
 */
final class ResendTask extends TimerTask
{
   private ETMSManager manager;
   private final FSMMessage message;

   ResendTask(ETMSManager manager, FSMMessage message)
      {
      this.manager = manager;
      this.message = message;
      }
   
   
   public final void run()
      {
      manager.logEvent(8, "Resending ETMS message " + message);
      // Passing false prevents the resend from scheduling another resend.
      manager.clientReply(message, false);  // no more retries
      }
   }
