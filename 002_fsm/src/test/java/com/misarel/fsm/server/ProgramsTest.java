/*
 * Each test launches a main class in a child JVM with the test classpath and config/fsm.policy,
 * using the temp directory as its working directory. It then checks the exit code, the merged
 * stdout and stderr, and the log files written there. The run helper fills exitCode and output for
 * the assertions that follow. The writeConfig helper puts the ini file in place, and file finds
 * the one log that results. ProbeService is loaded by class name, and its log lines show which
 * kernel commands ran.
 */
package com.misarel.fsm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server Controller and the UI kernel StartUp as their users do, each in its own JVM
 * with the shipped policy, in a directory holding its config file.
 */
class ProgramsTest {

  private static final String PROBE = ProbeService.class.getName();

  @TempDir
  Path dir;

  private int exitCode;
  private String output;

  private void run(String mainClass, String... args) throws Exception {
    List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.security.policy=" + Paths.get("config/fsm.policy").toAbsolutePath(),
        "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(Arrays.asList(args));
    // The working directory is the temp dir, so relative config and log paths resolve there.
    // Merging stderr puts both streams into output.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // The whole output is read before waitFor, so the child never blocks on a full pipe. The read
    // returns once the child closes its output.
    byte[] out = p.getInputStream().readAllBytes();
    // Fails instead of hanging if the program is still alive 30 seconds after its output closed.
    assertTrue(p.waitFor(30, TimeUnit.SECONDS), "program did not end");
    exitCode = p.exitValue();
    output = new String(out, StandardCharsets.UTF_8);
  }

  private void writeConfig(String name, String... lines) throws IOException {
    Files.write(dir.resolve(name), Arrays.asList(lines));
  }

  /** The text of the one file in the directory whose name matches the pattern. */
  private static String file(Path in, String regex) throws IOException {
    try (Stream<Path> files = Files.list(in)) {
      Path[] found = files.filter(p -> p.getFileName().toString().matches(regex)).toArray(Path[]::new);
      // Exactly one file must match. If there are none or several, the message lists the
      // directory's contents.
      assertEquals(1, found.length, "files matching " + regex + " in " + Arrays.asList(in.toFile().list()));
      // ISO_8859_1 maps every byte to one char, so the read cannot fail on bytes that are not
      // valid UTF-8.
      return new String(Files.readAllBytes(found[0]), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  void versionPrintsFsmAndGenlibVersions() throws Exception {
    run("com.misarel.fsm.server.Controller", "-version");
    assertEquals(0, exitCode);
    assertTrue(output.contains("FSM version 13.3"), output);
    // The FSM banner names the GenLib version it requires; genlib's own line names it again.
    assertEquals(2, output.lines().filter(l -> l.contains("GenLib") && l.contains("3.0.0")).count(), output);
    // Printing the version must leave the working directory empty, with no log or other file
    // created.
    assertEquals(0, dir.toFile().list().length);
  }

  @Test
  void serverStartsFromItsConfigFile() throws Exception {
    Files.createDirectory(dir.resolve("logs"));
    writeConfig("fsm_server.ini",
        "LOG_DIR logs",
        "LOG_NAME SRV",
        "LOG_FORMAT $NAME-$DATE-$2INDEX.txt",
        "LOG_LEVEL 7F8",
        "LOG_FLUSHING true",
        "LOG_CRITICAL_NAME CRIT",
        "LOG_CRITICAL_LEVEL 780",
        "KERNEL", "{",
        "  COMMAND loadCriticalService NORMAL " + PROBE + " PROBE",
        "  COMMAND loadCriticalService NORMAL com.example.Missing MISSING",
        "}",
        "PROBE", "{", "  SERVICE_NAME probe", "}");
    run("com.misarel.fsm.server.Controller", "fsm_server.ini");
    assertEquals(0, exitCode, output);

    // With LOG_FORMAT $NAME-$DATE-$2INDEX.txt and LOG_NAME SRV, the first log matches SRV-, eight
    // digits, then -00.txt.
    String log = file(dir.resolve("logs"), "SRV-\\d{8}-00\\.txt");
    assertTrue(log.contains("Checking package com.misarel.genlib.util"), log);
    assertFalse(log.contains("Wrong version"), log);
    assertTrue(log.contains("Loaded module critialServiceController"), log);
    assertTrue(log.contains("Loaded module SecurityModule"), log);
    assertTrue(log.contains("ProbeService probe started, block PROBE"), log);
    // The critical log uses another name pattern, CRIT.digits.00.log. It must hold the failed load
    // of the missing class but not the probe's start event.
    String critical = file(dir.resolve("logs"), "CRIT\\.\\d{8}\\.00\\.log");
    assertTrue(critical.contains("com.example.Missing"), critical);
    assertFalse(critical.contains("ProbeService"), critical);
  }

  @Test
  void serverRunsOnDefaultsWithoutConfigFile() throws Exception {
    run("com.misarel.fsm.server.Controller");
    assertEquals(0, exitCode, output);
    // Without a config file the log lands in the working directory under the name FSM_CTL.
    String log = file(dir, "FSM_CTL\\.\\d{8}\\.00\\.log");
    assertTrue(log.contains("Could not open configuration file: fsm_server.ini"), log);
  }

  @Test
  void shutdownFSMServerStopsTheServicesAndExits() throws Exception {
    writeConfig("fsm_server.ini",
        "LOG_LEVEL 7F8",
        "LOG_FLUSHING true",
        "KERNEL", "{",
        "  COMMAND loadCriticalService NORMAL " + PROBE + " PROBE",
        "  COMMAND shutdownFSMServer",
        "  COMMAND loadCriticalService NORMAL " + PROBE + " LATE",
        "}",
        "PROBE", "{", "  SERVICE_NAME probe", "}",
        "LATE", "{", "  SERVICE_NAME late", "}");
    run("com.misarel.fsm.server.Controller", "fsm_server.ini");
    assertEquals(0, exitCode, output);
    String log = file(dir, "FSM_CTL\\.\\d{8}\\.00\\.log");
    assertTrue(log.contains("ProbeService probe stopped"), log);
    // Stopping through shutdownFSMServer must not trigger a critical-service restart. The
    // loadCriticalService after it in the KERNEL block must never start LATE.
    assertFalse(log.contains("Restarting critical service"), log);
    assertFalse(log.contains("ProbeService late"), log);
  }

  @Test
  void startUpLoadsTheServicesOfItsKernelBlock() throws Exception {
    writeConfig("ui_server.ini",
        "KERNEL", "{",
        "  COMMAND loadService NORMAL " + PROBE + " PROBE",
        "}",
        "PROBE", "{", "  SERVICE_NAME probe", "}");
    run("com.misarel.fsm.server.ui_mgr.server.StartUp", "ui_server.ini");
    assertEquals(0, exitCode, output);
    // StartUp's probe line is looked for in the process output rather than in a log file.
    assertTrue(output.contains("ProbeService probe started, block PROBE"), output);
  }

  @Test
  void startUpWithoutConfigFileLoadsNothingAndEnds() throws Exception {
    run("com.misarel.fsm.server.ui_mgr.server.StartUp", "missing.ini");
    assertEquals(0, exitCode, output);
    // A missing config file still ends with exit code 0 and this message.
    assertTrue(output.contains("No KERNEL block in the configuration"), output);
  }
}
