/*
 * Tests CreateOps by writing small flight-data files, plain or gzipped, into a temporary
 * directory, running it, and then reading back the ops_info file it leaves in each directory.
 * Expected results are compared as maps from element key to program text.
 */
package com.misarel.fsm.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateOpsTest {

  @TempDir
  Path tmp;

  /** A flight-data file of the given element; each update is "ddHHmmss body-lines". */
  static String dat(String elem, String type, String... updates) {
    // The header is the same for every file; each update string starts with its eight-digit update
    // time, and the rest is its body.
    StringBuilder sb = new StringBuilder(":Product Code: 0xfaa\n:Magic Number: 0xfaa1\n"
      + ":Version Num : 0xd\n#\n:Date        : 5/12/2024\n:First Update: 12083000\n#\n");
    for (int i = 0; i < updates.length; i++) {
      String time = updates[i].substring(0, 8);
      sb.append("START_UPDATE ").append(time).append('\n');
      // Only the first update carries the element definition and the default AAR.
      if (i == 0) {
        sb.append("START_ADL_DEFINITION\nELEM_NAME ").append(elem).append("\nELEM_TYPE ").append(type)
          .append("\nADL_START_TIME 12080000\nADL_END_TIME 13080000\nEND_ADL_DEFINITION\n")
          .append("START_AAR\nDEFAULT 40\nEND_AAR\n");
      }
      sb.append(updates[i].substring(8).trim()).append("\nEND_UPDATE ").append(time).append("\n#\n");
    }
    return sb.toString();
  }

  static String params(String kind, String control, String start, String end) {
    return "START_" + kind + "_PARAMS " + control + "\nEVENT_START_TIME " + start
      + "\nEVENT_END_TIME " + end + "\nEND_" + kind + "_PARAMS";
  }

  static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    // A ".gz" suffix gzips the text, so the tests cover both plain and compressed input.
    try (OutputStream out = file.toString().endsWith(".gz")
        ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.US_ASCII));
    }
  }

  /** The ops_info of a directory as element key to program text. */
  static Map<String, String> opsInfo(Path dir) throws Exception {
    Map<String, String> m = new TreeMap<String, String>();
    // ops_info is a Java-serialized Hashtable; its values are compared by their toString, and the
    // TreeMap gives a stable order when a failed assertion prints it.
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve("ops_info").toFile()))) {
      for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) in.readObject()).entrySet()) {
        m.put((String) e.getKey(), e.getValue().toString());
      }
    }
    return m;
  }

  @Test
  void rebuildsOpsInfoPerDirectory() throws Exception {
    Path top = tmp.resolve("top");
    write(top.resolve("jfk.apt.dat"), dat("JFK", "APT", "12083000",
      "12091500 " + params("GDP", "ACTUAL", "121500", "121800")));
    write(top.resolve("ewr.apt.dat"), dat("EWR", "APT", "12083000"));
    write(top.resolve("sub/bos.apt.dat.gz"), dat("BOS", "APT", "12083000",
      "12090000 " + params("GS", "ACTUAL", "120900", "121030")));
    // An entry left from an earlier run: the expected map below has no old.apt key, so ops_info
    // must be rebuilt from the files rather than merged with the old one.
    Hashtable<String, String> stale = new Hashtable<String, String>();
    stale.put("old.apt", "GDP 01/0000 01/0100");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(top.resolve("ops_info").toFile()))) {
      out.writeObject(stale);
    }
    String missing = tmp.resolve("missing").toString();

    PrintStream oldErr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      // The missing path comes first, and the test expects processing to carry on with the next
      // argument after reporting it.
      CreateOps.main(new String[] {missing, top.toString()});
    } finally {
      System.setErr(oldErr);
    }

    assertTrue(err.toString().contains("Command line arg " + missing + " is not a directory"), err.toString());
    // EWR has no program, so it gets no entry; event times such as 121500 appear as 12/1500, and
    // the subdirectory gets its own ops_info.
    assertEquals(Map.of("jfk.apt", "GDP 12/1500 12/1800"), opsInfo(top));
    assertEquals(Map.of("bos.apt", "GS 12/0900 12/1030"), opsInfo(top.resolve("sub")));
  }

  @Test
  void keepsFirstActualProgramOfEachElement() throws Exception {
    Path dir = tmp.resolve("day");
    // A proposed ground stop does not count; the later GDP stays after a ground stop follows.
    write(dir.resolve("lga.apt.dat"), dat("LGA", "APT",
      "12083000 " + params("GS", "PROPOSED", "120900", "121000"),
      "12090000 " + params("GDP", "ACTUAL", "121400", "122000"),
      "12093000 " + params("GS", "ACTUAL", "121000", "121100")));
    // A program of a flow constrained area is an AFP.
    write(dir.resolve("fca001.fca.dat.gz"), dat("FCA001", "FCA",
      "12083000 " + params("GDP", "ACTUAL", "121600", "122300")));

    CreateOps.processDir(dir.toString());

    // LGA keeps its first actual program, the GDP, and the FCA element's GDP is reported as AFP.
    assertEquals(Map.of("lga.apt", "GDP 12/1400 12/2000", "fca001.fca", "AFP 12/1600 12/2300"), opsInfo(dir));
  }

  @Test
  void keepsOpsInfoWhenAProgramHasNoEndTime() throws Exception {
    Path dir = tmp.resolve("day");
    write(dir.resolve("lga.apt.dat"), dat("LGA", "APT", "12090000 " + params("GDP", "ACTUAL", "121400", "122000")));
    write(dir.resolve("jfk.apt.dat"), dat("JFK", "APT",
      "12090000 START_GDP_PARAMS ACTUAL\nEVENT_START_TIME 121500\nEND_GDP_PARAMS"));

    // Processed one file at a time: the entry written for LGA must stay after JFK, whose program
    // has no end time, adds nothing.
    CreateOps.processAirport(dir.toString(), "lga.apt.dat");
    CreateOps.processAirport(dir.toString(), "jfk.apt.dat");

    assertEquals(Map.of("lga.apt", "GDP 12/1400 12/2000"), opsInfo(dir));
  }
}
