/*
 * Builds a day directory holding a plain and a gzipped update file, an unrelated text file and an
 * empty file. It then runs this class's main in a child JVM on a private Xvfb display. main drives
 * the UpdateWorker and MainWindow, waits for two rows in an UpdateTableModel, and prints the
 * header and each row after "|". The test keeps only those lines and checks column names and
 * per-file values. If Xvfb cannot be started, the test is aborted rather than failed.
 */
package com.misarel.fsm.server.data_qc;

import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update table of a day directory as DataQc shows it. The worker reports to its window, which
 * needs a display: the window runs in its own JVM on an Xvfb display of its own.
 */
class DataQcTest {

  @TempDir
  Path tmp;

  private static void write(Path file, String... updates) throws Exception {
    StringBuilder sb = new StringBuilder(":Product Code: 0xfaa\n:Magic Number: 0xfaa1\n"
      + ":Version Num : 0xd\n#\n:Date        : 5/12/2024\n:First Update: 12083000\n#\n");
    for (String u : updates) {
      // Each update string becomes a START_UPDATE and END_UPDATE pair after the header, so four
      // strings give four updates.
      sb.append("START_UPDATE ").append(u).append("\nEND_UPDATE ").append(u).append("\n#\n");
    }
    // A .gz suffix selects gzip, which exercises compressed files alongside plain ones.
    try (OutputStream out = file.toString().endsWith(".gz")
        ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
      out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }
  }

  @Test
  void updateNowShowsUpdateCountsOfEachFile() throws Exception {
    write(tmp.resolve("jfk.apt.dat"), "12083000", "12084500", "12100000", "13030000");
    write(tmp.resolve("bos.apt.dat.gz"), "12120000");
    Files.write(tmp.resolve("notes.txt"), Collections.singletonList("not an update file"));
    Files.write(tmp.resolve("atl.apt.dat"), new byte[0]); // no header yet: left out, the rest still read

    Process xvfb = null;
    try {
      // -displayfd 1 makes Xvfb write the display number it picked to its stdout, which is read
      // below.
      xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      Assumptions.abort("the window needs Xvfb: " + e);
    }
    List<String> table;
    try {
      // Blocks until Xvfb has written its display number.
      String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
      ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path"), DataQcTest.class.getName(), tmp.toString());
      pb.environment().put("DISPLAY", ":" + display);
      Process window = pb.redirectErrorStream(true).start();
      // Reads until the child closes its output, which happens at System.exit in main.
      String out = new String(window.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Only lines starting with "|" are table lines, so log or other output from the child is
      // dropped.
      table = Arrays.stream(out.split("\n")).filter(l -> l.startsWith("|")).map(l -> l.substring(1))
          .collect(Collectors.toList());
      assertTrue(window.waitFor(60, TimeUnit.SECONDS), "window JVM did not end");
    } finally {
      // Stops Xvfb even when starting or reading the child JVM throws.
      xvfb.destroy();
    }

    // the column names, then the update files in name order
    assertEquals(3, table.size(), table.toString());
    assertEquals("08", table.get(0).split(",")[5]);
    assertEquals("07", table.get(0).split(",")[28]);
    String[] jfk = new String[29];
    Arrays.fill(jfk, "-");
    // jfk has 29 columns, all "-" except the first eight and index 24. For four updates, the first
    // is 12/0830 and the last 13/0300.
    System.arraycopy(new String[] {"jfk.apt.dat", "12/0830", "13/0300", "4", "1020", "2", "-", "1"}, 0, jfk, 0, 8);
    jfk[24] = "1";
    assertEquals(String.join(",", jfk), table.get(2));
    assertTrue(table.get(1).startsWith("bos.apt.dat.gz,"), table.get(1));
    assertEquals("1", table.get(1).split(",")[9]);
  }

  /** As DataQc on the directory given, then Update Now; prints the table's column names and rows after "|". */
  public static void main(String[] args) {
    UpdateWorker updater = new UpdateWorker(args[0]);
    MainWindow window = new MainWindow(updater);
    window.setDirectory(args[0]);
    updater.wake();
    UpdateTableModel model = new UpdateTableModel(updater.getUpdates());
    // notes.txt is no update file and atl.apt.dat has no header, so only jfk and bos give rows.
    until(() -> model.getRowCount() == 2, 30000);
    // Row -1 prints the column names, and rows 0 onward print their values.
    for (int r = -1; r < model.getRowCount(); r++) {
      StringBuilder row = new StringBuilder("|");
      for (int c = 0; c < model.getColumnCount(); c++)
        row.append(c == 0 ? "" : ",").append(r < 0 ? model.getColumnName(c) : model.getValueAt(r, c));
      System.out.println(row);
    }
    // exit ends the JVM even though the window's threads are still running.
    System.exit(0);
  }
}
