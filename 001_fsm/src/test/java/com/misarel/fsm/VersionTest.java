/*
 * Checks the text that Version prints for each command-line switch by capturing standard output.
 */
package com.misarel.fsm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

  /**
   * Restores the real System.out even if main throws, and turns CRLF into LF so the expected
   * strings hold on any platform.
   */
  private static String run(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      Version.main(args);
    } finally {
      System.setOut(old);
    }
    return buf.toString().replace("\r\n", "\n");
  }

  @Test
  void printsBareVersionsOrBanner() {
    // Both switches print only the library version, -g prints only the required GenLib version,
    // and no argument or an unknown one prints the three-line banner.
    assertEquals("13.3\n", run("-v"));
    assertEquals("13.3\n", run("--fsmlib-req-version"));
    assertEquals("3.0.0\n", run("-g"));
    String banner = "FSM version 13.3\nBuild Date April 05 2017\n"
      + "Requires GenLib version 3.0.0 and JRE version 1.8\n";
    assertEquals(banner, run());
    assertEquals(banner, run("-x"));
  }
}
