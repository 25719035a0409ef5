/*
 * Opens a file log in a temp directory twice and checks that each open writes a separate file.
 * Each file starts with a new-file heading from the log's own entry. The heading is followed by
 * the event written through a SysInfo bound to the Test entry.
 */
package com.misarel.fsm.lib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSMLogTest {

  @TempDir
  Path tmp;

  @Test
  void eachOpenStartsTheNextFileWithHeadings() throws Exception {
    FSMLog log = new FSMLog("Server", "FSMCtl", tmp.toString(), "FSM_CTL", 2);
    SysInfo info = new SysInfo(log.getEntry("Test"));
    log.setRegenerating(true);
    log.setFlushing(true);
    log.open();
    info.writeEvent(SysInfo.LM_ERROR, "first file");
    log.close();
    log.open();
    info.writeEvent(SysInfo.LM_WARNING, "second file");
    log.close();

    // Sorting the listing must put the first open's file first, since the two reads below take the
    // first two names as the first and second files.
    String[] names = tmp.toFile().list();
    Arrays.sort(names);
    String first = Files.readString(tmp.resolve(names[0]));
    String second = Files.readString(tmp.resolve(names[1]));
    assertTrue(first.contains(" INFO [FSMCtl] New FSM Server Log File"), first);
    assertTrue(first.contains(" ERROR [Test] first file"), first);
    assertTrue(second.contains(" INFO [FSMCtl] New FSM Server Log File"), second);
    assertTrue(second.contains(" WARN [Test] second file"), second);
  }
}
