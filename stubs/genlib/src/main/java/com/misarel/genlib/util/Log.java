// Stand-in for com.misarel.genlib.util.Log of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A log written to files in a directory, named by a file-name format, or to the console (the
 * system log). Entries written to a log are also passed to its output logs, each of which applies
 * its own logging level.
 * <p>
 * Format tokens: <code>$NAME</code> (the log name), <code>$DATE</code> (yyyyMMdd) and
 * <code>$&lt;n&gt;INDEX</code> (the file index, zero-padded to n digits). A new file takes the
 * first index not yet used for its name; with regeneration on, a new file is started when the
 * date changes. Without flushing, open files are flushed when the JVM exits.
 */
public class Log {

  private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};
  private static final int DEBUG = 0;
  private static final int INFO = 1;
  private static final int WARN = 2;
  private static final int ERROR = 3;
  private static final Pattern INDEX = Pattern.compile("\\$(\\d*)INDEX");
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private static final Set<Log> OPEN_LOGS = Collections.synchronizedSet(new HashSet<Log>());
  private static Log systemLog;

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      for (Log log : new ArrayList<Log>(OPEN_LOGS)) {
        log.setFlushing(true);
      }
    }));
  }

  private final String directory;
  private final String name;
  private final boolean console;
  private final List<Log> outputLogs = new CopyOnWriteArrayList<Log>();
  private String fileNameFormat = "$NAME.$DATE.$2INDEX.log";
  private volatile int level = DEBUG;
  private boolean regenerating;
  private boolean flushing;
  private PrintWriter out;
  private String fileDate;

  /**
   * Creates a file log; nothing is opened until open(). A null directory is the current
   * directory. The int argument is kept for callers (all pass 2) and not used.
   */
  public Log(String directory, String name, int n) {
    this(directory, name, false);
  }

  private Log(String directory, String name, boolean console) {
    this.directory = (directory == null) ? "." : directory;
    this.name = (name == null) ? "log" : name;
    this.console = console;
  }

  /**
   * Returns the log writing to standard output (errors and warnings to standard error). It needs
   * no open().
   */
  public static synchronized Log getSystemLog() {
    if (systemLog == null) {
      systemLog = new Log(".", "system", true);
    }
    return systemLog;
  }

  public String getDirectory() {
    return directory;
  }

  public String getName() {
    return name;
  }

  public String getFileNameFormat() {
    return fileNameFormat;
  }

  /**
   * A null format leaves the current one.
   */
  public void setFileNameFormat(String format) {
    if (format != null) {
      fileNameFormat = format;
    }
  }

  public synchronized void setRegenerating(boolean b) {
    regenerating = b;
  }

  public synchronized void setFlushing(boolean b) {
    flushing = b;
    if (b && out != null) {
      out.flush();
    }
  }

  /**
   * Sets the lowest level written: DEBUG, INFO, WARN or ERROR.
   */
  public void setLoggingLevel(String levelName) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(levelName.trim())) {
        level = i;
        return;
      }
    }
    throw new IllegalArgumentException("Unknown logging level: " + levelName);
  }

  public void addOutputLog(Log log) {
    outputLogs.add(log);
  }

  public void removeOutputLog(Log log) {
    outputLogs.remove(log);
  }

  public LogEntry getEntry(String entryName) {
    return new LogEntry(entryName);
  }

  /**
   * Starts the first file. Throws UncheckedIOException when it cannot be created.
   */
  public synchronized void open() {
    if (!console) {
      regenerate();
    }
  }

  public synchronized void close() {
    if (out != null) {
      out.close();
      out = null;
      OPEN_LOGS.remove(this);
    }
  }

  /**
   * Closes the current file and starts a new one for today's date. Subclasses may write headings
   * after calling it.
   */
  protected synchronized void regenerate() {
    close();
    String date = ZonedDateTime.now().format(DATE);
    String format = fileNameFormat.replace("$NAME", name).replace("$DATE", date);
    Matcher m = INDEX.matcher(format);
    File file;
    if (m.find()) {
      String digits = m.group(1);
      String pad = digits.isEmpty() ? "%d" : "%0" + digits + "d";
      int index = 0;
      do {
        file = new File(directory, m.replaceFirst(String.format(pad, index++)));
      } while (file.exists());
    } else {
      file = new File(directory, format);
    }
    try {
      out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot open log file " + file, e);
    }
    fileDate = date;
    OPEN_LOGS.add(this);
  }

  /**
   * Writes one line with timestamp, level and entry name; never starts a new file. Does nothing
   * on a file log that is not open.
   */
  protected synchronized void write(String levelName, String entryName, String msg) {
    String line = ZonedDateTime.now().format(STAMP) + " " + levelName + " [" + entryName + "] " + msg;
    if (console) {
      PrintStream ps = (levelName.equals("ERROR") || levelName.equals("WARN")) ? System.err : System.out;
      ps.println(line);
    } else if (out != null) {
      out.println(line);
      if (flushing) {
        out.flush();
      }
    }
  }

  private void log(int lvl, String entryName, String msg) {
    if (lvl >= level) {
      synchronized (this) {
        if (regenerating && out != null && !ZonedDateTime.now().format(DATE).equals(fileDate)) {
          try {
            regenerate();
          } catch (RuntimeException e) {
            System.err.println(e);
          }
        }
        write(LEVELS[lvl], entryName, msg);
      }
    }
    for (Log log : outputLogs) {
      log.log(lvl, entryName, msg);
    }
  }

  private static String trace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString().trim();
  }

  /**
   * A named writer into its log.
   */
  public class LogEntry {

    private final String entryName;

    protected LogEntry(String entryName) {
      this.entryName = entryName;
    }

    public void error(String msg) {
      log(ERROR, entryName, msg);
    }

    public void warn(String msg) {
      log(WARN, entryName, msg);
    }

    public void info(String msg) {
      log(INFO, entryName, msg);
    }

    public void debug(String msg) {
      log(DEBUG, entryName, msg);
    }

    public void error(Throwable t) {
      log(ERROR, entryName, trace(t));
    }

    public void warn(Throwable t) {
      log(WARN, entryName, trace(t));
    }

    public void info(Throwable t) {
      log(INFO, entryName, trace(t));
    }
  }
}
