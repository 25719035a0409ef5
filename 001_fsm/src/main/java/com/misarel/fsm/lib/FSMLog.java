/*
 * Log for one FSM airport that writes INFO heading lines each time the underlying log file is
 * regenerated. The headings give the airport name, the main log level, fixed version strings, and
 * the host name and address from the fsm.hostname and fsm.hostip system properties. They also give
 * the operating system's name, version and architecture.
 */
package com.misarel.fsm.lib;

import com.misarel.genlib.util.Log;

public class FSMLog extends Log
{
   private String apName;

   private String hdPrefix;

   public FSMLog(String apName, String hdPrefix, String logDir, String logName,
     int bufSz)
   {
      super(logDir, logName, bufSz);
      this.apName = apName;
      this.hdPrefix = hdPrefix;
   }

   /**
    * Headings are written after the parent's regeneration has run.
    */
   protected void regenerate()
   {
      super.regenerate();
      printNewHeadings();
   }

   private void printNewHeadings() 
   {
      StringBuffer sB = new StringBuffer();
      writeHeading("New FSM " + apName + " Log File");
      writeHeading("Main " + SysInfo.dispLogLevel(SysInfo.getMainLogLevel()));
      sB.append("FSM ").append(apName).append(" version ").
        append("13.3");
      sB.append("/FSMLib-").append("13.3");
      sB.append("/GenLib-").append("3.0.0");
      sB.append(" on host ").append(
        System.getProperty("fsm.hostname")).append('[').
        append(System.getProperty("fsm.hostip")).append(']');
      writeHeading(sB.toString());
      sB = new StringBuffer();
      sB.append("Running under OS: ").append(System.getProperty("os.name"));
      sB.append(" (v").append(System.getProperty("os.version")).append("; ");
      sB.append(System.getProperty("os.arch")).append(')');
      writeHeading(sB.toString());
   }

   private void writeHeading(String msg)
   {
      // Every heading carries the prefix given at construction.
      write("INFO", hdPrefix, msg);
   }
}
