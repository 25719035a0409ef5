/*
 * Runs the manager's daily static file reload on the timer thread, logging any exception so that a
 * failure is recorded and the timer keeps its later runs.
 */
package com.misarel.fsm.server.fsm_mgr;

import com.misarel.fsm.lib.SysInfo;

import java.util.TimerTask;

/**
 * Task used to Reload the static data files.
 *
 */
  final class StaticDataReloadTask extends TimerTask {

      private FSMManager manager;

      StaticDataReloadTask(FSMManager mgr) {
        manager = mgr;
      }

      public final void run() {
        try {
          manager.reprocessStaticDataFiles();
        }
        catch (Exception ex) {
          SysInfo.logEvent(128,"Failed to reread files: " + ex);
          SysInfo.logEvent(128,ex);
        }
      }


  }
