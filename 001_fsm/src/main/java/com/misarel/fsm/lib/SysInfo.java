/*
 * Routes log events, chosen by bitmask level, to one process-wide main log, with an optional
 * critical log attached to it as an extra output, and queues Swing alert dialogs. Static fields
 * hold the main and critical instances, the level masks and the alert switch. Instance writeEvent
 * filters against the main mask, then picks error, warn or info. createMainInfo must run before
 * the String constructor and before static logEvent has any effect. Alerts are written to the log
 * first, then, if displayAlerts is set, handed to the QDialogThread queue instead of being shown
 * directly.
 */
package com.misarel.fsm.lib;

import com.misarel.fsm.lib.qdialog.DialogParameters;
import com.misarel.fsm.lib.qdialog.QDialogThread;
import com.misarel.genlib.util.Log;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SysInfo  {

  public static final int LM_MSG_TRACE =  0x0001;
  public static final int LM_TRACE     =  0x0002;
  public static final int LM_DEBUG     =  0x0004;
  public static final int LM_INFO      =  0x0008;
  public static final int LM_NOTICE    =  0x0010;
  public static final int LM_STARTUP   =  0x0020;
  public static final int LM_WARNING   =  0x0040;
  public static final int LM_ERROR     =  0x0080;
  public static final int LM_CRITICAL  =  0x0100;
  public static final int LM_ALERT     =  0x0200;
  public static final int LM_EMERGENCY =  0x0400;
  /**
   * The eleven flags above ORed together: 0x001 through 0x400 gives 0x07FF.
   */
  public static final int LM_NUM_BITS  = 0x07FF; // 11 accounted for

  private static SysInfo mainInfo;
  private static SysInfo criticalInfo;

  /** 
   * default level
   * LM_NOTICE    0x0010;
   * LM_WARNING   0x0040;
   * LM_ERROR     0x0080;
   * LM_CRITICAL  0x0100;
   * LM_ALERT     0x0200;
   * LM_EMERGENCY 0x0400;
   */  
  private static int mainLogLevel = 0x7D0;   

  /**
   * 0x780 = LM_ERROR|LM_CRITICAL|LM_ALERT|LM_EMERGENCY (0x80+0x100+0x200+0x400); an event sharing
   * any bit with this mask is written with logEntry.error.
   */
  private static int criticalLogLevel = 0x780;
  private static boolean displayAlerts = false;

  private Log siLog;
  private Log.LogEntry logEntry;


  public static boolean doesDisplayAlerts() {
      return displayAlerts;
   }

   public static void setDisplayAlerts(boolean displayAlerts) {
      SysInfo.displayAlerts = displayAlerts;
   }
  
  /**
   * Without a main instance from createMainInfo the event is dropped silently.
   */
  public static void logEvent(int logLevel,String msg) {
    if (mainInfo != null) {
      mainInfo.writeEvent(logLevel,msg);
    }
  }

  public static void logEvent(int logLevel, Throwable e) {
      if (mainInfo != null) {
         mainInfo.writeEvent(logLevel, e);
      }
  }

  public static void logAlert(int logLevel, String msg) {
     logAlert(null, logLevel, msg);
  }
  
  /**
   * With no main instance the alert can only be displayed, never logged.
   */
  public static void logAlert(Component comp, int logLevel, String msg) {
    if (mainInfo != null) {
      mainInfo.showAlert(comp, logLevel, msg);
    } else {
      displayAlert(comp, logLevel, msg);
    }
  }

  /**
   * Only a lowercase "0x" prefix is stripped, so "0x7D0" gives 2000 while "0X7D0" throws
   * NumberFormatException.
   */
  public static int parseHex(String log_level) throws NumberFormatException {
    if (log_level.startsWith("0x")) {
      log_level = log_level.substring(2);
    }
    return Integer.parseInt(log_level,16);
  }


  /**
   * Insert numbers for each element.
   * This method inserts a line number at the start of each line so the
   * list doesn't just run together.
   */
  public static void insertNumbering(List<StringBuffer> list) {
     for (int i = 0; i < list.size(); i++) {
        StringBuffer sb = list.get(i);
        // Numbering starts at 1 and edits the buffers in place: ["a","b"] becomes ["1. a","2. b"].
        sb.insert(0,(i+1)+". ");
     }
  }


  /**
   * Describes a log level: its hex value followed by the name of each
   * known bit that is set, one per line, and any remaining unknown bits.
   *
   *  @return String containing the bits set in the int
   */
  public static String dispLogLevel(int level) {
    StringBuffer sb = new StringBuffer("log level set to 0x");
    sb.append(Integer.toString(level,16));
    if ((level & LM_MSG_TRACE) != 0) {
      sb.append("\n\tLM_MSG_TRACE");
      // Each named bit is cleared once reported, so what is left at the end is unknown bits only;
      // for 0x850 the output names LM_NOTICE and LM_WARNING, then reports "other log levels =
      // 0x800".
      level &= ~LM_MSG_TRACE;
    }
    if ((level & LM_TRACE) != 0) {
      sb.append("\n\tLM_TRACE");
      level &= ~LM_TRACE;
    }
    if ((level & LM_DEBUG) != 0) {
      sb.append("\n\tLM_DEBUG");
      level &= ~LM_DEBUG;
    }
    if ((level & LM_INFO) != 0) {
      sb.append("\n\tLM_INFO");
      level &= ~LM_INFO;
    }
    if ((level & LM_NOTICE) != 0) {
      sb.append("\n\tLM_NOTICE");
      level &= ~LM_NOTICE;
    }
    if ((level & LM_WARNING) != 0) {
      sb.append("\n\tLM_WARNING");
      level &= ~LM_WARNING;
    }
    if ((level & LM_STARTUP) != 0) {
      sb.append("\n\tLM_STARTUP");
      level &= ~LM_STARTUP;
    }
    if ((level & LM_ERROR) != 0) {
      sb.append("\n\tLM_ERROR");
      level &= ~LM_ERROR;
    }
    if ((level & LM_CRITICAL) != 0) {
      sb.append("\n\tLM_CRITICAL");
      level &= ~LM_CRITICAL;
    }
    if ((level & LM_ALERT) != 0) {
      sb.append("\n\tLM_ALERT");
      level &= ~LM_ALERT;
    }
    if ((level & LM_EMERGENCY) != 0) {
      sb.append("\n\tLM_EMERGENCY");
      level &= ~LM_EMERGENCY;
    }
    if (level != 0) {
      sb.append("\n\tother log levels = 0x");
      sb.append(Integer.toString(level,16));
    }

    return sb.toString();
  }

  private static void displayAlert(Component comp, int logLevel, String msg) {
    if (displayAlerts) {
      int d_type = JOptionPane.INFORMATION_MESSAGE;
      String d_title = "FSM Information";
      // Severity is chosen by numeric comparison, not by mask; since the flags rise in value with
      // severity, a combined level such as 0xC0 (LM_WARNING|LM_ERROR) is at least LM_ERROR and
      // gets an error dialog.
      if (logLevel >= LM_ERROR) {
        d_type = JOptionPane.ERROR_MESSAGE;
        d_title = "FSM Error";
      }
      else if (logLevel >= LM_WARNING) {
        d_type = JOptionPane.WARNING_MESSAGE;
        d_title = "FSM Warning";
      }
      
      QDialogThread qpThread = QDialogThread.getInstance();
      qpThread.addNotificationToQueue(
         new DialogParameters(comp, msg, d_title, d_type));
    }
  }
  
  public SysInfo(Log.LogEntry log) {
    this.logEntry = log;
  }
  
  public SysInfo(String logName) {
      // Requires createMainInfo to have run; otherwise mainInfo is null and this throws
      // NullPointerException.
      this.logEntry = SysInfo.mainInfo.siLog.getEntry(logName);
  }
  
  private SysInfo() {
  }
  
  /**
   * If a main instance already exists, nothing changes but the passed log is still returned; the
   * (Log, String) variant below returns the existing main log instead.
   */
  public static synchronized Log createMainInfo(String logName, Log log) {
    if (mainInfo == null) {
      mainInfo = new SysInfo();
      mainInfo.siLog = log;
      mainInfo.logEntry = log.getEntry(logName);
      // Attaching an already created critical log here means createMainInfo and createCriticalInfo
      // can run in either order.
      if (criticalInfo != null) {
        log.addOutputLog(criticalInfo.siLog);
      }
    }
    return log;
  }

  public static Log createMainInfo(String logName, String sysName,
                                   String logPath, int maxEntries) {
      if (mainInfo == null) {
         Log log = new Log(sysName, logPath, maxEntries);
         // Delegates to the synchronized variant, which checks mainInfo again under the lock and
         // returns the existing main log if another thread got there first.
         return createMainInfo(log, logName);
      }
      else {
         return mainInfo.siLog;
      }
  }

  /**
   * uses the given Log for the main info, if none exists yet,
   * and gets a new LogEntry for the given name
   */
  public static synchronized Log createMainInfo(Log log, String logName) {
    if (mainInfo == null) {
      mainInfo = new SysInfo();
      mainInfo.siLog = log;
      mainInfo.logEntry = log.getEntry(logName);
      if (criticalInfo != null) {
        log.addOutputLog(criticalInfo.siLog);
      }
    }
    else {
        return mainInfo.siLog;
    }

    return log;
  }


  /**
   *@param maxEntries maximum number of entries in the log file
   */
  public static synchronized Log createCriticalInfo
   (String logName, String logPath, int maxEntries) {
    // The old critical log is detached from the main log before it is closed, so the main log is
    // not left holding an output that has been closed.
    if (criticalInfo != null) {
      if (mainInfo != null) {
        mainInfo.siLog.removeOutputLog(criticalInfo.siLog);
      }
      criticalInfo.siLog.close();
    }

    criticalInfo = new SysInfo();
    criticalInfo.siLog = new Log(logName,logPath,maxEntries);
    // The critical log's own level is set to "ERROR" by name, separate from the criticalLogLevel
    // bitmask used in writeEvent.
    criticalInfo.siLog.setLoggingLevel("ERROR");
    if (mainInfo != null) {
      mainInfo.siLog.addOutputLog(criticalInfo.siLog);
    }
    return criticalInfo.siLog;
  }

  public static synchronized int getMainLogLevel() {
    return mainLogLevel;
  }

  public static synchronized void setMainLogLevel(int logLevel) {
      mainLogLevel = logLevel;
  }

  public static synchronized int getCriticalLogLevel() {
    return criticalLogLevel;
  }

  public static synchronized void setCriticalLogLevel(int logLevel) {
    criticalLogLevel = logLevel;
  }


  public synchronized void setLogEntry(Log.LogEntry logEntry) {
    this.logEntry = logEntry;
  }

  public synchronized Log.LogEntry getLogEntry() {
      return logEntry;
   }

  public synchronized void writeEvent(int logLevel ,String msg) {

    // By default LM_DEBUG is dropped here, because 0x4 & 0x7D0 = 0.
    if ((logEntry == null) || ((mainLogLevel & logLevel) == 0)) {
      return;
    }

    // Whenever debug is enabled in the main mask, every message written gets the current thread as
    // a prefix.
    if ((mainLogLevel & LM_DEBUG) != 0) {
       Thread thread = Thread.currentThread();
       msg = "["+thread.toString()+"] "+msg;
    }

    // With the default masks, LM_ERROR (0x80 & 0x780) goes to error; LM_WARNING (0x40) misses the
    // critical mask but is >= LM_WARNING, so it goes to warn; LM_NOTICE (0x10) goes to info.
    if ((logLevel & criticalLogLevel) != 0) {
       logEntry.error(msg);
    }
    else if(logLevel >= LM_WARNING) {
       logEntry.warn(msg);
    }
    else {
       logEntry.info(msg);
    }
    
  }

  public synchronized void writeEvent(int logLevel, Throwable t) {
     // Uses the same filter and routing as the String variant, but adds no thread prefix.
     if ( (logEntry == null) || ((mainLogLevel & logLevel) == 0) ) {
        return;
     }
     
     if ((logLevel & criticalLogLevel) != 0) {
        logEntry.error(t);
     }
     else if(logLevel >= LM_WARNING) {
        logEntry.warn(t);
     }
     else {
        logEntry.info(t);
     }
  }
  
  public void showAlert(int logLevel, String msg) {
     showAlert(null, logLevel, msg);
  }
  
   public void showAlert(Component comp, int logLevel, String msg) {
     // The alert is always passed to writeEvent, even when no dialog is shown.
     writeEvent(logLevel, msg);
     displayAlert(comp, logLevel, msg);
  }
  
  public JDialog showAlert(Component comp, int logLevel, String msg, 
     PropertyChangeListener listener) {
     writeEvent(logLevel, msg);

     if (displayAlerts) {
        int d_type = JOptionPane.INFORMATION_MESSAGE;
        String d_title = "FSM Information";
        if (logLevel >= LM_ERROR) {
           d_type = JOptionPane.ERROR_MESSAGE;
           d_title = "FSM Error";
        }
        else if (logLevel >= LM_WARNING) {
           d_type = JOptionPane.WARNING_MESSAGE;
           d_title = "FSM Warning";
        }
        final JOptionPane optionPane = new JOptionPane(msg, d_type,
           JOptionPane.DEFAULT_OPTION, 
           null, null, null);
        
        // The dialog is created here but not shown; it is queued to QDialogThread and returned,
        // and the listener sees the "value" change when the user picks an option.
        JDialog dialog = optionPane.createDialog(comp, d_title);
        optionPane.addPropertyChangeListener("value", listener);
        
        final JDialog thisDialog = dialog;
        // On the event dispatch thread the enqueue is deferred with invokeLater until the current
        // event finishes; on any other thread it is done immediately.
        if (SwingUtilities.isEventDispatchThread()) {
           SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                 QDialogThread qpThread = QDialogThread.getInstance();
                 qpThread.addNotificationToQueue(
                    new DialogParameters(thisDialog));
              }
           });
        }
        else {
           QDialogThread qpThread = QDialogThread.getInstance();
           qpThread.addNotificationToQueue(
              new DialogParameters(thisDialog));
           
        }
      return dialog;
     }
   // Null means displayAlerts was off; the message has still been passed to writeEvent.
   return null;
  }  
}
