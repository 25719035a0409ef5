/*
 * Rebuilds an ops_info file in each directory named on the command line and in every subdirectory
 * below it. processDir removes any existing ops_info, then passes each .dat or .dat.gz file to
 * processAirport. processAirport reads that file's ascii records one at a time through Airport and
 * calls FSMDataDB.updateOpInfoFile after each one. The default time zone is set to GMT before any
 * directory is processed.
 */
package com.misarel.fsm.lib;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.File;

/**
 * This class recreates the ops_info database from ascii dat files.
 *
 * java CreateOps <input flat file directory> 
 */

public class CreateOps
{

  public static void main(String[] args) {
    
    //Force default time zone to be GMT
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT"));
    
    int i = 0;
    
    // A failure on one argument is printed and the loop goes on to the next argument.
    for (i = 0; i < args.length; i++) {
      try { 
        processDir(args[i]);
      } catch (Exception e) {
        System.err.println("Exception processing arg " + args[i]);
        e.printStackTrace();
      }
    }
    
  }

  public static void processAirport(String dir, String fileName) {
    
    // The airport id is the name up to the first dot, so both KJFK.dat and KJFK.dat.gz give KJFK.
    String id = fileName.substring(0, fileName.indexOf("."));
    Airport airport = new Airport(id);
    FlightTime time = new FlightTime();
    
    System.out.println("Processing airport " + fileName);
    airport.openFile(dir, fileName);
    
    while (airport.readAscii(time)) 
    {
      // Called once per record read, with the airport as that read left it.
      FSMDataDB.updateOpInfoFile(dir, airport);
      // Resets the shared FlightTime to BAD_TIME_IN_MILLIS before the next readAscii call fills
      // it.
      time.setTime(FlightTime.BAD_TIME_IN_MILLIS);
    }
    
  }

  public static void processDir(String dirName) {
    
    File dir = new File(dirName);
    
    if (!dir.isDirectory()) {
      System.err.println("Command line arg " + dirName + " is not a directory");
      return;
    }
    
    System.out.println("Processing directory " + dirName);
    
    StringBuffer fileName = new StringBuffer();
    
    fileName.append(dirName);
    fileName.append(File.separator);
    fileName.append("ops_info");
    
    File opsInfoFile = new File(fileName.toString());
    
    // The old ops_info is removed before the scan, even when the directory has no .dat files to
    // rebuild it from.
    if (opsInfoFile.exists()) {
      System.out.println("Deleting existing ops_info file");
      opsInfoFile.delete();
    }
    
    String[] fileNames = dir.list();
    
    for (int i = 0; i < fileNames.length; i++) 
    {
      
      fileName = new StringBuffer();
      
      fileName.append(dirName);
      fileName.append(File.separator);
      fileName.append(fileNames[i]);
      
      File tmpFile = new File(fileName.toString());
      
      // A subdirectory is handled by a recursive call and gets its own ops_info.
      if (tmpFile.isDirectory()) {
        
        processDir(fileName.toString());
        
      } else if (fileNames[i].endsWith(".dat") || 
        fileNames[i].endsWith(".dat.gz")) 
      {
        
        // The directory is passed separately from the name, and processAirport uses it both to
        // open the file and to locate the ops_info it updates.
        processAirport(dirName, fileNames[i]);
        
      }
      
    }
  }

}
