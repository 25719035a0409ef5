package com.misarel.fsm.server.data_qc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update table of a day directory as data_qc's worker builds it; needs no display.
 */
class DataQcTest {

  @TempDir
  Path tmp;

  private static void write(Path file, String... updates) throws Exception {
    StringBuilder sb = new StringBuilder(":Product Code: 0xfaa\n:Magic Number: 0xfaa1\n"
      + ":Version Num : 0xd\n#\n:Date        : 5/12/2024\n:First Update: 12083000\n#\n");
    for (String u : updates) {
      sb.append("START_UPDATE ").append(u).append("\nEND_UPDATE ").append(u).append("\n#\n");
    }
    try (OutputStream out = file.toString().endsWith(".gz")
        ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
      out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }
  }

  @Test
  void tableShowsUpdateCountsOfEachFile() throws Exception {
    write(tmp.resolve("jfk.apt.dat"), "12083000", "12084500", "12100000", "13030000");
    write(tmp.resolve("bos.apt.dat.gz"), "12120000");
    Files.write(tmp.resolve("notes.txt"), Collections.singletonList("not an update file"));

    // As UpdateWorker.run: the update files of the directory in name order, one row each.
    String[] names = tmp.toFile().list(new DatFileFilter());
    Arrays.sort(names);
    Method analyze = UpdateWorker.class.getDeclaredMethod("analyzeFile", String.class, String.class);
    analyze.setAccessible(true);
    Vector<Object> rows = new Vector<Object>();
    for (String name : names) {
      rows.add(analyze.invoke(null, tmp.toString(), name));
    }
    UpdateTableModel model = new UpdateTableModel(rows);

    assertEquals(2, model.getRowCount());
    assertEquals("08", model.getColumnName(5));
    assertEquals("07", model.getColumnName(28));
    String[] jfk = new String[29];
    Arrays.fill(jfk, "-");
    System.arraycopy(new String[] {"jfk.apt.dat", "12/0830", "13/0300", "4", "1020", "2", "-", "1"}, 0, jfk, 0, 8);
    jfk[24] = "1";
    for (int c = 0; c < 29; c++) {
      assertEquals(jfk[c], model.getValueAt(1, c), model.getColumnName(c));
    }
    assertEquals("bos.apt.dat.gz", model.getValueAt(0, 0));
    assertEquals("1", model.getValueAt(0, 9));
  }
}
