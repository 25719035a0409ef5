/*
 * Starts data_qc. It reads three flags: -d for the directory, -i for the interval in seconds (300
 * if absent) and -a for auto-update. It then opens a log and builds the worker thread and its
 * window. The window must exist before auto mode is switched on, because setAutoUpdate reads the
 * interval field and updates the window.
 */
package com.misarel.fsm.server.data_qc;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.genlib.util.Log;

/**
 * Main class for data_qc, which scans directories of FSM
 * update files and generates ops_info files for each airport. 
 */

public class DataQc {
  
  public static void main(String[] args) {
    int i;
    UpdateWorker updater;
    MainWindow window;
    int interval = 300;
    String dir = "";
    boolean autoUpdate = false;
    
    for (i = 0; i < args.length; i++) {
      if (args[i].compareTo("-d") == 0) {
        dir = args[++i];
      } else if (args[i].compareTo("-i") == 0) {
        interval = Integer.parseInt(args[++i]);
      } else if (args[i].compareTo("-a") == 0) {
        autoUpdate = true;
      }
    }
    
    Log mainLog;
    
    try {
      mainLog = SysInfo.createMainInfo("DataQc", "./", "data_qc", 2);
      mainLog.setRegenerating(true);
      mainLog.setFlushing(true);
      mainLog.open();
    } catch (Throwable e) {
      System.err.println("Cannot create log file: " + e);
      SysInfo.createMainInfo("DataQc", Log.getSystemLog());
    }
    
    // The worker's thread starts here, but its first wait has no timeout and ends only on a
    // notify, so it uses no window before MainWindow registers itself.
    updater = new UpdateWorker(dir);
    window = new MainWindow(updater);
    window.setInterval(interval);
    if (autoUpdate) {
      updater.setAutoUpdate(true);
    }
    window.setVisible(true);
  }
  
}
