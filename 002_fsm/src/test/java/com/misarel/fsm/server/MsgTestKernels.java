package com.misarel.fsm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.msg.FSMMsgService;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.server.ui_mgr.server.StartUp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared by the server tests: starts kernels the way the UI server starts (StartUp on an ini file)
 * and the server program in its own JVM, on loopback ports that are free, and polls for conditions.
 */
public final class MsgTestKernels {

  /** Shut-downs of the kernels started by source and watcher, the last started first. */
  private static final Deque<Runnable> RUNNING = new ArrayDeque<Runnable>();

  /**
   * Static helpers only; no instances.
   */
  private MsgTestKernels() {
  }

  /**
   * Port 0 lets the system pick a free port. The socket is closed before the port is returned, so
   * the port is only likely to be still free when a kernel binds it.
   */
  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /**
   * Writes name.ini into dir, overwriting any file of that name, and runs StartUp's main in this
   * JVM.
   */
  public static void start(Path dir, String name, String ini) throws IOException {
    Path file = dir.resolve(name + ".ini");
    Files.writeString(file, ini);
    StartUp.main(new String[] { file.toString() });
  }

  /** Starts a kernel of the message service and a MsgStatusSource named name, with the lines of their blocks. */
  static MsgStatusSource source(Path dir, Class<?> msgService, String msgLines, String name, String lines)
      throws IOException {
    // The SERVICE_NAME line comes first; the caller's lines follow it.
    start(dir, name, msgService, msgLines, MsgStatusSource.class, "SERVICE_NAME " + name + "\n" + lines);
    MsgStatusSource source = MsgStatusSource.byName.get(name);
    // If the service has not registered under name by the time start returns, source is null and
    // this bound method reference throws NullPointerException.
    RUNNING.push(source::stopKernel);
    return source;
  }

  /** Starts a kernel of an FSMMsgService and a MsgStatusWatcher named name, with the lines of their blocks. */
  static MsgStatusWatcher watcher(Path dir, String msgLines, String name, String lines) throws IOException {
    start(dir, name, FSMMsgService.class, msgLines, MsgStatusWatcher.class, "SERVICE_NAME " + name + "\n" + lines);
    MsgStatusWatcher watcher = MsgStatusWatcher.byName.get(name);
    RUNNING.push(watcher::stopKernel);
    return watcher;
  }

  /** Shuts down every kernel started by source and watcher. */
  static void stopAll() {
    // Pops the most recent entry first, so the last kernel started is the first stopped.
    while (!RUNNING.isEmpty())
      RUNNING.pop().run();
  }

  private static void start(Path dir, String name, Class<?> msgService, String msgLines, Class<?> service,
      String lines) throws IOException {
    // Only the file name has ':' replaced; for example "J1:a" gives J1_a.ini. SERVICE_NAME keeps
    // the colon.
    start(dir, name.replace(':', '_'), "KERNEL\n{\n"
        + "  COMMAND loadService NORMAL " + msgService.getName() + " MSG_SERVICE\n"
        + "  COMMAND loadService NORMAL " + service.getName() + " SERVICE\n}\n"
        + "MSG_SERVICE\n{\n" + msgLines + "\n}\nSERVICE\n{\n" + lines + "\n}\n");
  }

  /**
   * The watcher sends STOP_STATUS to the source at the address given; the source must drop the
   * watcher, and a status change after it must reach the watcher no more.
   */
  static void assertStatusStops(MsgStatusWatcher watcher, FSMSvcAddress to, MsgStatusSource source)
      throws InterruptedException {
    watcher.send(FSMMsgType.STOP_STATUS, to, null);
    // Waits up to 5 s for the source to drop its listener.
    assertTrue(until(() -> !source.listened(), 5000), "STOP_STATUS matched the watcher's address");
    // The count is taken only after the listener is gone. The 500 ms sleep then gives any STATUS
    // sent after the change time to arrive.
    int seen = watcher.status.size();
    source.statusChanged();
    Thread.sleep(500);
    assertEquals(seen, watcher.status.size(), "no STATUS after STOP_STATUS");
  }

  /** Starts the server Controller on fsm_server.ini in its own JVM in the directory; its console goes to console.txt. */
  public static Process server(Path dir, String... jvmOptions) throws IOException {
    List<String> cmd = new ArrayList<String>();
    // Uses the same Java installation and class path as the test JVM.
    cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    // JVM options must come before -cp and the main class, because java passes everything after
    // the class name to the program.
    cmd.addAll(Arrays.asList(jvmOptions));
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Controller.class.getName(), "fsm_server.ini"));
    // Standard error is merged into standard output, and both go to console.txt in the directory.
    return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(dir.resolve("console.txt").toFile()).start();
  }

  public static void stop(Process server) throws InterruptedException {
    // Asks the process to end, and kills it only if it has not ended within 10 s.
    server.destroy();
    if (!server.waitFor(10, TimeUnit.SECONDS))
      server.destroyForcibly();
  }

  /** The text of the server's FSM_CTL logs in the directory; empty before there are any. */
  public static String serverLog(Path dir) {
    StringBuilder sb = new StringBuilder();
    // Joins every file whose name starts with FSM_CTL, in listing order. An IOException returns
    // what was gathered up to that point, which is empty if the directory cannot be listed.
    try (var files = Files.list(dir)) {
      for (Path f : (Iterable<Path>) files::iterator)
        if (f.getFileName().toString().startsWith("FSM_CTL"))
          sb.append(Files.readString(f));
    } catch (IOException e) {
      // not there yet
    }
    return sb.toString();
  }

  /** Sets the value of every entry with the key in an ini text; fails if the text has none. */
  public static String set(String text, String key, String value) {
    // For example, set("  LOG_LEVEL 7F8", "LOG_LEVEL", "0") gives "  LOG_LEVEL 0". The indent is
    // kept and the rest of the line is replaced. \b stops LOG_LEVEL from matching LOG_LEVELS. The
    // key is used as a regex, while the value is quoted so that $ and \ stay literal.
    return replace(text, "([ \\t]*)" + key + "\\b.*", "$1" + key + " " + Matcher.quoteReplacement(value));
  }

  /** Replaces each match of the regex at a line start; fails if there is none. */
  public static String replace(String text, String regex, String replacement) {
    // (?m) makes ^ match at the start of every line, not only at the start of the text.
    Matcher m = Pattern.compile("(?m)^" + regex).matcher(text);
    assertTrue(m.find(), regex);
    return m.replaceAll(replacement);
  }

  public static boolean until(BooleanSupplier condition) {
    // Default wait of 8 s.
    return until(condition, 8000);
  }

  /**
   * Polls the condition until it holds or the time is up.
   */
  public static boolean until(BooleanSupplier condition, long ms) {
    // Checks the condition before the clock, so a condition already true returns true at once. It
    // polls every 20 ms. An interrupt sets the flag again and returns false.
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }
}
