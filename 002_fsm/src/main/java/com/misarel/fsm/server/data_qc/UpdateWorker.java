/*
 * Runs the background loop behind the window. It waits on its own monitor, then either walks a
 * batch directory tree or turns each update file of one directory into a table row, and on request
 * replays files into ops_info data. The window's actions change flags under the same lock and
 * notify it. An intervalMillis of zero means wait until notified; a positive value means rescan on
 * that period in auto mode. The rows Vector is shared with the table model, and progress and notes
 * go back through the registered view.
 */
package com.misarel.fsm.server.data_qc;

import com.misarel.fsm.lib.FSMDataDB;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public final class UpdateWorker extends Thread {
  
  // Fields
  private Vector updates = new Vector(10, 5);
  /**
   * rootDir keeps the startup directory under which todayDir builds dated paths; currentDir
   * follows the directory actually scanned.
   */
  private String currentDir;
  private String rootDir;
  private long intervalMillis;
  private boolean autoUpdate;
  private MainWindow view;
  /**
   * Shared progress counter, advanced once per analyzed file in batch mode and once per record
   * read.
   */
  private int updateCount;
  /**
   * Set by the window's thread and read by the loop outside the lock.
   */
  private volatile boolean requested;
  private String pendingDir;
  
  // Methods
  
  public UpdateWorker(String dir) {
    super();
    currentDir = dir;
    rootDir = dir;
    intervalMillis = 0;
    autoUpdate = false;
    view = null;
    updateCount = 0;
    requested = false;
    // The thread starts at once, but with intervalMillis at 0 its first wait lasts until a notify.
    start();
  }
  
  public final Vector getUpdates() {
    return updates;
  }
  
  public final String getCurrentDir() {
    return currentDir;
  }
  
  public final void setView(MainWindow w) {
    view = w;
  }
  
  /*
   * Reads and sets the requested interval.
   */
  
  private boolean readInterval() {
    // A zero interval from the window means auto mode cannot start, so false is returned and the
    // previous interval is kept.
    long millis = (view.readInterval(60) * 1000);
    if (millis == 0) {
      return false;
    } else {
      synchronized(this) {
        intervalMillis = millis;
      }
      return true;
    }
  }
  
  public final String todayDir() {
    Calendar c;
    SimpleDateFormat f;
    String file_sep = System.getProperty("file.separator");
    
    // Appends a path of the form sep yyyy sep MMM sep dd, using the platform separator and a short
    // month name, to rootDir.
    f = new SimpleDateFormat(file_sep + "yyyy" + file_sep + "MMM" + file_sep + "dd");
    c = Calendar.getInstance();
    
    /* Shift the date so that the change occurs at 0800. */
    
    if (c.get(Calendar.HOUR_OF_DAY) < 8) {
      // Before 08:00 local hour the previous day is used, so one day's folder covers 08:00 to
      // 07:59.
      c.add(Calendar.DATE, -1);
    }
    
    /* And we calculate it in Zulu time. */
    
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    return (rootDir + f.format(c.getTime()));
  }
  
  public final void setAutoUpdate(boolean b) {
    
    // Enabling needs a nonzero interval. Disabling always goes ahead and notifies, so the loop
    // drops its timer.
    if (b == true && !readInterval()) {
      return;
    } else {
      view.setAutoMode(b);
      synchronized(this) {
        autoUpdate = b;
        notify();
      }
    }
    
  }
  
  public final synchronized void wake() {
    // A notify with no flag changed just ends the current wait and forces one rescan.
    notify();
  }
  
  public final synchronized void requestOpsInfo() {
    requested = true;
    notify();
  }
  
  public final synchronized void requestBatch(String dir) {
    requested = true;
    // A non-null pendingDir makes the next loop pass run in batch mode instead of scanning a
    // single directory.
    pendingDir = dir;
    notify();
  }
  
  public final void run() {
    DateFormat f;
    String[] names;
    int i, c;
    File afile, newdir;
    
    while (true) {
      
      synchronized(this) {
        try {
          // Zero waits until notified; a positive value makes auto mode rescan once the period has
          // passed.
          this.wait(intervalMillis);
        } catch (java.lang.InterruptedException e) {
          System.out.println("DataQcData.run() caught an InterruptedException");
        }
        // After auto mode is turned off the interval is still set. This clears it and goes back to
        // an untimed wait without scanning.
        if ((autoUpdate == false) && (intervalMillis > 0)) {
          intervalMillis = 0;
          continue;
        }
      }
      
      if (pendingDir != null) {
        
        /* Batch mode: load the update files below the pending directory. */
        
        newdir = new File(pendingDir);
        // Three passes over the tree. The first counts files to bound the analysis progress, the
        // second sums their update counts to bound the reading, and the third reads every file.
        c = scanDir(newdir, Phase.COUNT_PASS);
        view.startProgress("Analyzing files", c);
        c = scanDir(newdir, Phase.ANALYZE_PASS);
        view.closeProgress();
        view.setTotal(c);
        scanDir(newdir, Phase.READ_PASS);
        view.closeProgress();
        pendingDir = null;
        // requested stays true through the read pass, so readFile keeps going until the last file
        // or a cancel.
        requested = false;
        
      } else {
        
        if (autoUpdate) {
          currentDir = todayDir();
          view.setDirectory(currentDir);
        } else {
          // In manual mode the field is read on every pass, so an edit takes effect at the next
          // wake.
          currentDir = view.getDirectory();
        }
        
        /* Check directory validity. */
        
        afile = new File(currentDir);
        // list returns null for a path that is not a directory; the check below skips the pass
        // before names is used.
        names = afile.list(new DatFileFilter());
        if (!afile.isDirectory()) {
          System.out.println("\"" + currentDir + "\" is not a valid directory.");
          continue;
        }
        
        /* Otherwise add entries to the update table. */
        
        f = SimpleDateFormat.getTimeInstance();
        System.out.println(f.format(new java.util.Date()) + " Counting updates");
        view.setUpdateEnabled(false);
        view.setLatest("Updating...");
        updates.clear();
        Arrays.sort(names);
        // Files are analyzed in sorted name order. A file that fails is reported and left out, and
        // the table is refreshed after each row.
        for (i = 0; i < names.length; i++) {
          try {
            updates.add(UpdateWorker.analyzeFile(currentDir, names[i]));
            view.refreshTable();
          } catch (Exception e) {
            System.out.println("Caught an IOException: " + e.toString());
            e.printStackTrace();
          }
        }
        view.refreshTable();
        f = new SimpleDateFormat("yyyy MMM d, HH:mm:ss z");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        view.setLatest(f.format(new java.util.Date()));
        view.setUpdateEnabled(true);
        f = SimpleDateFormat.getTimeInstance();
        System.out.println(f.format(new java.util.Date()) + " Done");
        
        /* Other requests */
        
        if (requested) {
          
          // The directory matching todayDir is refused, and only an alert is logged.
          if (view.getDirectory().compareTo(todayDir()) == 0) {
            SysInfo.logAlert(128, "Can't create an ops_info for the directory\n" +
                             "corresponding with today's date.");
          } else {
            for (c = 0, i = 0; i < updates.size(); i++) {
              // Column 3 of each row holds the update count as a String; the sum becomes the
              // progress maximum.
              c += Integer.parseInt((String) ((Vector) updates.elementAt(i)).elementAt(3));
            }
            view.setTotal(c);
            // The loop stops early once a cancel in readFile clears requested.
            for (i = 0; (i < names.length) && requested; i++) {
              view.setNote("Reading " + names[i]);
              readFile(currentDir, names[i], true);
            }
            view.closeProgress();
          }
          
          requested = false;
          
        }
      } /* end else (pendingDir == null) */
    } /* end while */
        
  }
  
  /**
   * Returns one 29-element row. It holds the file name, the first and last update times, the
   * update count, the largest gap in minutes, and then 24 hourly counts from hour 08 onwards, with
   * "-" for hours without updates.
   */
  private static Vector analyzeFile(String dir, String fileName) throws IOException {
    Vector update;
    int c, n, p, maxGap;
    String line;
    BufferedReader r;
    int[] hours;
    FlightTime baseDate, firstUpd, updHeld, prevUpd;
    String file_sep = System.getProperty("file.separator");
    StringTokenizer tok;
    
    n = c = maxGap = 0;
    hours = new int[24];
    firstUpd = prevUpd = baseDate = null;
    updHeld = null;
    
    if (fileName.indexOf(".dat.gz") >= 0) {
      r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(dir + file_sep + fileName))));
    } else {
      r =  new BufferedReader(new FileReader(dir + file_sep + fileName));
    }
    
    // Lines before the first one starting ":Date" are skipped; the text after character 15 of that
    // line holds three slash-separated numbers.
    while ((line = r.readLine()) != null) {
      if (line.startsWith(":Date")) {
        break;
      }
    }
    
    tok = new StringTokenizer(line.substring(15), "/");
    int first = Integer.parseInt(tok.nextToken());
    int second = Integer.parseInt(tok.nextToken());
    int third = Integer.parseInt(tok.nextToken());
    // The tokens are passed to FlightTime in the order third, first, second.
    baseDate = new FlightTime(third, first, second, 0);
    
    while ((line = r.readLine()) != null) {
      if (line.indexOf("START_UPDATE ") >= 0) {
        n += 1;
        // The time after the 13-character "START_UPDATE " prefix is read relative to the base
        // date.
        updHeld = new FlightTime(line.substring(13), baseDate);
        if (firstUpd == null) {
          firstUpd = updHeld;
        } else {
          /* Largest gap between consecutive updates, in minutes. */
          maxGap = Math.max(maxGap, (int) ((updHeld.getTimeInMillis() - prevUpd.getTimeInMillis()) / 1000L / 60L));
        }
        // Hours are shifted so the day starts at 08. Hour 8 goes to slot 0 and hour 23 to slot 15,
        // while hour 3 becomes 27 and lands in slot 19, which is table column 24, labelled 03.
        p = (updHeld.dispHHMM() / 100);
        if (p < 8) {
          p += 24;
        }
        hours[p - 8]++;
        prevUpd = updHeld;
      }
    }
    r.close();
    
    /* Put everything into a Vector and return it. */
    
    update = new Vector(UpdateTableModel.HEADERS.length);
    update.add(fileName);
    update.add(firstUpd.toString());
    update.add(updHeld.toString());
    update.add(Integer.toString(n));
    update.add(Integer.toString(maxGap));
    for (p = 0; p < hours.length; p++) {
      c = hours[p];
      if (c == 0) {
        update.add("-");
      } else {
        update.add(Integer.toString(c));
      }
    }
    
    return update;
    
  }
  
  /**
   * Replays one update file record by record into the ops_info data for its airport and advances
   * the shared progress counter per record. A cancel clears requested, which ends this loop and
   * the file loops in run.
   */
  private void readFile(String dir, String fileName, boolean outputLog) {
    Airport airport;
    
    airport = new Airport(AirportInfoDB.validateAirport(fileName, false));
    airport.openFile(dir, fileName);
    // readAscii is evaluated before requested, so once requested is false each later call still
    // reads one record but applies nothing.
    while (airport.readAscii(new FlightTime()) && requested) {
      FSMDataDB.updateOpInfoFile(dir, airport);
      view.setProgress(++updateCount);
      if (view.isCancelled()) {
        requested = false;
      }
    }
  }
  
  /**
   * Walks dir recursively and handles each regular .dat or .dat.gz file by phase. COUNT_PASS adds
   * 1, ANALYZE_PASS adds the file's update count, and READ_PASS replays the file and adds nothing.
   * Subdirectories add their own totals, and a null listing gives 0.
   */
  private int scanDir(File dir, int phase) {
    
    int c, i;
    DatFileFilter filter;
    File file;
    String[] files;
    
    c = 0;
    filter = new DatFileFilter();
    
    if ((files = dir.list()) != null) {
      for (String afile : files) {
        file = new File(dir.getPath(), afile);
        if (file.isFile() && filter.accept(dir, afile)) {
          if (phase == Phase.COUNT_PASS) {
            c += 1;
          } else if (phase == Phase.ANALYZE_PASS) {
            view.setNote("Analyzing " + file.getAbsolutePath());
            try {
              i = Integer.parseInt((String) UpdateWorker.analyzeFile(dir.getAbsolutePath(), afile).elementAt(3));
              c += i;
            } catch (Exception e) {
              System.out.println("Caught an IOException: " + e.toString());
              e.printStackTrace();
            }
            view.setProgress(++updateCount);
          } else {
            view.setNote("Reading " + file.getAbsolutePath());
            readFile(dir.getAbsolutePath(), afile, true);
          }
        } else if (file.isDirectory()) {
          c += scanDir(file, phase);
        }
      }
    }
    
    return c;
    
  }
  
}
