/*
 * Builds and queries the catalogue of flight data files kept under a shared root directory laid
 * out as year, month abbreviation and day. The static part resolves relative names to readable
 * files, falling back to a ".gz" copy. It also records each airport's active program in a
 * serialized ops_info table per directory. An instance holds a sorted set of relative names,
 * filled either by walking the day directories in a date range or by listing one directory level.
 * In the date-range walk, each data file name gets its ops_info entry appended. All lookups and
 * constructors resolve paths against the root set through setFltDataDir.
 */
package com.misarel.fsm.lib;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.ArrivalAirport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class FSMDataDB
{
   /**
    * Year bounds used by the date-range constructor when a start or stop year arrives negative.
    */
   public static final int FIRST_YEAR = 1901;
   public static final int LAST_YEAR = 2199;

   /////////////////////////////////
   // Directory Data Management
   /////////////////////////////////

   //
   // Root of flight data file dirs
   //
   private static String fltDataDir;

   public static synchronized void setFltDataDir(String fdd)
   {
      fltDataDir = fdd;
   }

   public static synchronized String getFltDataDir()
   {
      return fltDataDir;
   }

   /**
    * Resolves a "/"-separated name relative to the data root, one path element per token, e.g.
    * "2024/Jan/05/abc.dat" becomes root/2024/Jan/05/abc.dat. If that file is missing or unreadable
    * and the name does not already end in ".gz", the same path with ".gz" appended is tried.
    * Returns the full path found, or null when neither candidate is readable.
    */
   public static String findMatchedFileName(String filename)
   {
      String searchName = null;
      String pathName;

      StringTokenizer strTok = new StringTokenizer(filename,"/");
      pathName = getFltDataDir();
      File fileObj = null;
      while (strTok.hasMoreTokens()) {
         fileObj = new File(pathName,strTok.nextToken());
         pathName = fileObj.getPath();
      }
      // A name with no tokens leaves fileObj null, so there is nothing to resolve.
      if (fileObj == null) return null;
      searchName = pathName;
      SysInfo.logEvent(4, "Checking for file " + searchName);
      // Fall back to the compressed file
      if ((!fileObj.exists() || !fileObj.canRead()) &&
        !pathName.endsWith(".gz")) {
         searchName += ".gz";
         fileObj = new File(searchName);
      }
      if (!fileObj.exists() || !fileObj.canRead()) {
         SysInfo.logEvent(16, searchName + " does not exist.");
         searchName = null;
      }
      return searchName;
   }

   /**
    * Records the airport's active program and its times in the
    * ops_info file of the given directory.
    *
    * @param directory Contains the operational file
    * @param eA Contains the airport data
    */
   public static void updateOpInfoFile(String directory, Airport eA)
   {
      boolean flagPreviousFile = false;
      ObjectInputStream opsfReader = null;          // Ops File Reader
      ObjectOutputStream opsfWriter = null;         // Ops File Writer
      FileInputStream opsfInStream = null;
      FileOutputStream opsfOutStream = null;

      // Times come back as day, hour and minute, e.g. "051430" for day 05 at 14:30; an empty
      // string means that program has no start time.
      SimpleDateFormat genTimeFormat = new SimpleDateFormat("ddHHmm");
      // The read lock covers only the copying of the times and the control program name; the file
      // work below runs without it.
      eA.acquireReadLock();
      String initTime = eA.getGdpActualStartTime(genTimeFormat);
      String endTime = eA.getGdpActualEndTime(genTimeFormat);
      String initGSTime = eA.getGsActualStartTime(genTimeFormat);
      String endGSTime = eA.getGsActualEndTime(genTimeFormat);
      String initCTOPTime = eA.getCtopActualStartTime(genTimeFormat);
      String endCTOPTime = eA.getCtopActualEndTime(genTimeFormat);
      String ctlProgram = eA.getCtlProgram();
      eA.releaseReadLock();
      String gdpOp;
      String gdpStart;
      String gdpStop;
      // Picks one program in priority order: a GDP or AFP start time wins, then a ground stop with
      // actual parameters, then a control program with actual parameters, whose name becomes the
      // type. With none of these, the method returns without touching the file.
      if (!initTime.equals("")) {
         gdpOp = eA.isAirspace() ? "AFP" : "GDP";
         gdpStart = initTime;
         gdpStop = endTime;
      } else if (!initGSTime.equals("") && 
        eA.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
         gdpOp = "GS";
         gdpStart = initGSTime;
         gdpStop = endGSTime;
      } else if (!initCTOPTime.equals("") && ctlProgram != null &&
        !ctlProgram.equals("") && 
        eA.getCtopParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
         gdpOp = ctlProgram;
         gdpStart = initCTOPTime;
         gdpStop = endCTOPTime;
      } else {
         return;
      }
      try {
         String sep = System.getProperty("file.separator");
         File existingOpInfoFile = new File(directory + sep + "ops_info");
         Hashtable opInfo = null;

         // Read preexisting file
         if (existingOpInfoFile.exists()) {  
            flagPreviousFile = true;
            opsfInStream = new FileInputStream(existingOpInfoFile);
            opsfReader = openOpInfoStream(opsfInStream);
            opInfo = (Hashtable)opsfReader.readObject();
            opsfReader.close();
            // The old file is kept until the new contents have been written in full to a
            // separate file, which then takes its place.
         } else {
            opInfo = new Hashtable(60);
         } 
         // Keys are lower-cased element keys, the form addFiles looks up using the part of a data
         // file name before ".dat".
         String fID = eA.getElementKey().toLowerCase();

         // If this is the first time through, add it to the hashtable
         if (!opInfo.containsKey(fID)) {
            StringBuffer fA = new StringBuffer(10);
            fA.append(gdpStart.substring(0,2));
            fA.append("/");
            fA.append(gdpStart.substring(2));
            StringBuffer tA = new StringBuffer(10);
            tA.append(gdpStop.substring(0,2));
            tA.append("/");
            tA.append(gdpStop.substring(2));
            opInfo.put(fID,new Gdp(gdpOp, fA.toString(),
              tA.toString()));
         } 

         // write output file
         File newOpInfoFile = new File(directory + sep + "ops_info.tmp");
         opsfOutStream = new FileOutputStream(newOpInfoFile);
         opsfWriter =
            new ObjectOutputStream(opsfOutStream);
         opsfWriter.writeObject (opInfo);
         opsfWriter.close();
         existingOpInfoFile.delete();
         if (!newOpInfoFile.renameTo(existingOpInfoFile)) {
            throw new IOException("Cannot replace " + existingOpInfoFile);
         }

      } catch (Exception e) {
         SysInfo.logEvent(128, 
           "Exception in Reading OpInfo : "+e);
      } finally {
         try {
            if (flagPreviousFile) {
               opsfInStream.close();
               opsfReader.close();
            }
             opsfOutStream.close();
            opsfWriter.close();
         } catch (Exception e1) {
            SysInfo.logEvent(128, 
              "Exception in closing stream for OpInfo file: "+ e1);
         }
      }
   } // end of updateOpInfoFile(String... )

   /**
    * Opens an object stream over an ops_info file that only resolves the
    * classes making up the stored Hashtable of Gdp entries.
    */
   private static ObjectInputStream openOpInfoStream(InputStream in)
     throws IOException
   {
      // Any class other than these three makes readObject throw InvalidClassException; both
      // callers catch and log it.
      return new ObjectInputStream(in) {
         protected Class<?> resolveClass(ObjectStreamClass desc)
           throws IOException, ClassNotFoundException
         {
            String name = desc.getName();
            if (!name.equals(Hashtable.class.getName()) &&
              !name.equals(Gdp.class.getName()) &&
              !name.equals(String.class.getName())) {
               throw new InvalidClassException(name,
                 "Unexpected class in ops_info");
            }
            return super.resolveClass(desc);
         }
      };
   }

   /**
    * Program type with its start and end times, stored per airport in the
    * serialized ops_info Hashtable and appended to the listed file names.
    */
   private static class Gdp
     implements Serializable
   {
      private final String gdpOp;
      private final String startTime;
      private String endTime;

      /**
       * fH and tH are the start and end times in "dd/HHmm" form, as built by updateOpInfoFile.
       */
      public Gdp(String gdpOp, String fH, String tH)
      {
         this.gdpOp = gdpOp;
         startTime = fH;
         endTime = tH;
      }

      public void setEndTime(String tH)
      {
         endTime = tH;
      }

      /**
       * Gives the text appended to listed file names, e.g. "GDP 05/1430 05/1800".
       */
      public String toString()
      {
         return new StringBuffer(gdpOp).append(" ").append(startTime).
           append(" ").append(endTime).toString();
      }
    };

   
   /**
    * Ordered by FSMDataDBComparator; names the comparator ranks equal count as duplicates, and
    * only the first one added is kept.
    */
   private TreeSet<String> fnameQ; // Sorted file name queue

   /**
    * Creates an empty FSMDataDB.
    */ 

   public FSMDataDB()
   {
      fnameQ = new TreeSet<String>(new FSMDataDBComparator());
   }

   /**
    * Creates FSMDataDB from the data files in a date range.
    * timeSpecs holds an optional zero-padded airport name of apLen bytes,
    * followed by start day, month, year and stop day, month, year as
    * big-endian ints; a negative year means no limit.
    */
   public FSMDataDB(int apLen, byte[] timeSpecs)
   {
      // One-element argument array reused by every MessageFormat call below.
      Object[] args = new Object[1];

      fnameQ = new TreeSet<String>(new FSMDataDBComparator());
      FilenameFilter filter;
      String apRef;
      int idx = 0;
      // apLen counts the name field including its zero padding. idx skips the whole field while
      // apLen shrinks past the trailing zero bytes, e.g. "abc" padded to 4 bytes gives idx 4 and a
      // name of length 3.
      if (apLen > 0) {
         idx = apLen;
        while (timeSpecs[apLen-1] == 0) apLen--;
         apRef = new String(timeSpecs, 0, apLen).toLowerCase();
         filter = new FSMFilenameFilter(apRef);
      } else {
         filter = new FSMFilenameFilter();
      }
      // Each value is four bytes, most significant first, e.g. bytes 0, 0, 0, 12 give 12.
      int d1 = (timeSpecs[idx++]&0xff) << 24 | (timeSpecs[idx++]&0xff) << 16 |
        (timeSpecs[idx++]&0xff) << 8 | (timeSpecs[idx++]&0xff);
      int m1 = (timeSpecs[idx++]&0xff) << 24 | (timeSpecs[idx++]&0xff) << 16 |
        (timeSpecs[idx++]&0xff) << 8 | (timeSpecs[idx++]&0xff);
      int y1 = (timeSpecs[idx++]&0xff) << 24 | (timeSpecs[idx++]&0xff) << 16 |
        (timeSpecs[idx++]&0xff) << 8 | (timeSpecs[idx++]&0xff);
      int d2 = (timeSpecs[idx++]&0xff) << 24 | (timeSpecs[idx++]&0xff) << 16 |
        (timeSpecs[idx++]&0xff) << 8 | (timeSpecs[idx++]&0xff);
      int m2 = (timeSpecs[idx++]&0xff) << 24 | (timeSpecs[idx++]&0xff) << 16 |
        (timeSpecs[idx++]&0xff) << 8 | (timeSpecs[idx++]&0xff);
      int y2 = (timeSpecs[idx++]&0xff) << 24 | (timeSpecs[idx++]&0xff) << 16 |
        (timeSpecs[idx++]&0xff) << 8 | (timeSpecs[idx++]&0xff);
      SysInfo.logEvent(4, "start: " + m1 + "/" + d1 + "/" + y1 +
        ", stop: " + m2 + "/" + d2 + "/" + y2);
      if (y1 < 0) y1 = FIRST_YEAR;
      if (y2 < 0) y2 = LAST_YEAR;
      // Months arrive 1-based and are shifted to the 0-based months GregorianCalendar takes, so 1
      // becomes 0 for January.
      m1--;
      m2--;
      // Every year but the last runs through month 11, December; the last year stops at m2, which
      // is set only if that year's directory exists.
      int stopM = 11;
      for (int yr = y1; yr <= y2; yr++) {
         args[0] = new Integer(yr);
         // Year directory names are four digits, e.g. 987 gives "0987".
         String yy = MessageFormat.format("{0,number,0000}", args);
         File yearObj = new File(getFltDataDir(), yy);
         if (yearObj.exists() && yearObj.canRead()) {
            if (yr == y2) stopM = m2;
            for (int mm = m1; mm <= stopM; mm++) {

               // Hack to obtain correct month abbreviation for mm.
               // Seems to give the correct abbreviation when java
               // is running with English as the first language, but will 
               // probably give out-of-phase month names otherwise.
               GregorianCalendar cal = new GregorianCalendar(yr, mm, 1);
               args[0] = cal.getTime();
               String MMM = MessageFormat.format("{0,date,MMM}", args);
               File monthObj = new File(yearObj, MMM);
               if (monthObj.exists() && monthObj.canRead()) {
                  int stopD;
                  // Only the final month of the final year stops at d2. Other months run to their
                  // last day, found by moving to the first of the next month and back one day,
                  // e.g. February 2024 gives 29.
                  if (mm == stopM && yr == y2) stopD = d2;
                  else {
                     cal.add(GregorianCalendar.MONTH, 1);
                     cal.add(GregorianCalendar.DATE, -1);
                     stopD = cal.get(GregorianCalendar.DATE);
                  }
                  for (int dd = d1; dd <= stopD; dd++) {
                     args[0] = new Integer(dd);
                     // Day directory names are two digits, e.g. 5 gives "05".
                     String DD = MessageFormat.format("{0,number,00}", args);
                     File dayObj = new File(monthObj, DD);
                     if (dayObj.exists() && dayObj.canRead()) {
                        addFiles(dayObj, yy + "/" + MMM + "/" + DD,
			  dayObj.list(filter));
		     }
		  }
	       }
	       // Only the first month walked starts at the given day; later months start at day 1.
	       d1 = 1;
	    }
	 }
         // Only the first year walked starts at the given month; later years start at January.
         m1 = 0;
      }
   }

   /** 
    * Creates FSMDataDB from static directory structure.
    *
    * @param dirPath  Null refers to root of flight data file dirs.
    */
   public FSMDataDB(String dirPath)
   {
      fnameQ = new TreeSet<String>(new FSMDataDBComparator());

      File fdd;
      if (dirPath != null) 
	fdd = new File(getFltDataDir(), dirPath);
      else fdd = new File(getFltDataDir());
      // Lists a single directory level and does not descend into the entries it finds.
      String[] names = fdd.list();
      
      SysInfo.logEvent(4, "Adding " + names.length + " airport data files to FSMDataDB");
      for (int f = 0; f < names.length; f++) {
	String nn = names[f];
	StringBuffer fname = null;
	// Under a given directory, entries are kept as dirPath/name when they are three-letter month
	// abbreviations or two-digit days. At the root, only four-digit year names are kept.
	if (dirPath != null) {
	  if (nn.length() == 3 && validShortMonth(nn))
	    fname = new StringBuffer(dirPath).append("/").append(nn);
	  if (nn.length() == 2 && validDay(nn))
	    fname = new StringBuffer(dirPath).append("/").append(nn);
	} else if (nn.length() == 4 && validYear(nn))
	  fname = new StringBuffer(nn);
	if (fname != null) {
          
          fnameQ.add(fname.toString());
        }
      }
   }

   /**
    * Returns a sorted, unmodifiable view of array of filenames.
    *
    * @return     Sorted, unmodifiable set of filenames.
    */
   public SortedSet<String> getFileSet()
   {
      // The view reflects later additions to this set but cannot be used to change it.
      return Collections.unmodifiableSortedSet(fnameQ);
   }

   public boolean isEmpty()
   {
      return fnameQ.isEmpty();
   }

   public Iterator<String> iterator()
   {
      return fnameQ.iterator();
   }

   /**
    * Accepts text that parses to an integer from 1901 to 9998; anything that does not parse gives
    * false.
    */
   private boolean validYear(String yyy)
   {
      boolean good = true;
      try {
        int y = Integer.parseInt(yyy);
        good = y > 1900 && y < 9999;
      } catch (NumberFormatException e) {
	good = false;
      }
      return good;
    }

   /**
    * Compares case-insensitively against the short month names of the default locale.
    */
   private boolean validShortMonth(String mmm)
   {
      int f = 0;
      if (mmm.length() == 3) {
	DateFormatSymbols dfs = new DateFormatSymbols();
	String[] sm = dfs.getShortMonths();
	for (int i = 0; i < sm.length; i++) {
	  if (mmm.equalsIgnoreCase(sm[i])) {
	    f = 1;
	    break;
	  }
	}
      }
      return f == 1;
    }

   /**
    * Accepts exactly two characters parsing to 1 through 31, e.g. "07"; "00", "32" and "7" are
    * rejected.
    */
   private boolean validDay(String dd)
   {
      boolean good = true;
      try {
	if (dd.length() != 2) throw new NumberFormatException();
	int d = Integer.parseInt(dd);
	if (d <= 0 || d > 31) throw new NumberFormatException();
      } catch (NumberFormatException e) {
	good = false;
      }
      return good;
    }
    
   /**
    * Reads the directory's ops_info table, then adds each listed file as cursor/name/ followed by
    * its program text when the table has an entry. A missing or unreadable table leaves the map
    * empty, so the files are still added, just without program info.
    */
   private void addFiles(File dir, String cursor, String[] fs)
   {
      Hashtable<String, FSMDataDB.Gdp> opInfo = new Hashtable<String, FSMDataDB.Gdp>();
      FileInputStream opsfInStream = null;
      ObjectInputStream opsfReader = null;
      String line = "";
      try {
         File existingOpInfoFile = new File(dir,"ops_info");
         opsfInStream = new FileInputStream (existingOpInfoFile) ;
         opsfReader = openOpInfoStream (opsfInStream) ;
         opInfo = (Hashtable<String, FSMDataDB.Gdp>) opsfReader.readObject();
      } catch (FileNotFoundException e) {
         SysInfo.logEvent(64, "No ops file found in " + dir.getPath());
      } catch (NoSuchElementException e) {
         SysInfo.logEvent(128, "Error parsing ops file line: " +
           line);
      } catch (IOException e) {
        SysInfo.logEvent(128, "Error reading ops file: " + e);
      } catch (ClassNotFoundException e) {
        SysInfo.logEvent(128, "Error reading ops info hashtable: " + e);
      } finally {
        try {
          if (opsfInStream != null) {
             opsfInStream.close() ;
          }
          if (opsfReader != null) {
             opsfReader.close ();
          }
        } catch (IOException ioe) {}
        opsfInStream = null;
        opsfReader = null;
      }

      SysInfo.logEvent(4, "Adding " + fs.length + " airport data files to FSMDataDB");
      for (int i = 0; i < fs.length; i++) {
	String ffc = fs[i];
	StringBuffer fname = new StringBuffer(cursor).append("/")
	  .append(ffc).append("/");
        // For "abc.dat.gz" the key is "abc", giving e.g. "2024/Jan/05/abc.dat.gz/GDP 05/1430
        // 05/1800".
        int loc = ffc.indexOf(".dat");
        // A name with no ".dat" gives loc -1 and is listed without program info.
        if (loc >= 0 && opInfo.containsKey(ffc.substring(0,loc))) {
          fname = fname.append(opInfo.get(ffc.substring(0,loc)));
        }
	fnameQ.add(fname.toString());
        SysInfo.logEvent(4, fname.toString());
      }
    }
    
   private class FSMFilenameFilter
     implements FilenameFilter
   {
     private String airportName;

     public FSMFilenameFilter(String apName)
     {
	airportName = apName;
      }

     public FSMFilenameFilter()
     {
        airportName = null;
      }

     /**
      * Strips ".gz", then ".dat", then one of ".apt", ".fca" or ".fea", in that order, so
      * "abc.fca.dat.gz" reduces to "abc". With an airport name, the rest must equal it exactly.
      * Without one, it must be 1 to 6 letters, digits, '-' or '_'.
      */
     public boolean accept(File dir, String name)
     {
       int n = name.length();
        boolean accept = false;
       if (name.endsWith(".gz")) {
         n -= 3;
         name = name.substring(0, n);
       }
       if (name.endsWith(".dat")) {
         n -= 4;
         name = name.substring(0, n);
       }
       if (name.endsWith(".apt") || name.endsWith(".fca") || 
         name.endsWith(".fea")) {
         n -= 4;
         name = name.substring(0, n);
       }
       if (airportName != null) {
	  if (name.equals(airportName))
	    accept = true;
         } else if (n > 0 && n <= 6) {
	    accept = true;
	    int i = 0;
	    char c;
	    while (accept && i < n) {
	      c = name.charAt(i);
	      if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
		accept = false;
	      }
	      i++;                   
	    }
	}
	return accept;
     }
   }
}
