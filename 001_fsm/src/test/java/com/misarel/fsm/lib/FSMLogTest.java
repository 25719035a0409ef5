package com.misarel.fsm.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
    // Writing before open is dropped without an exception.
    info.writeEvent(SysInfo.LM_ERROR, "before open");
    log.setRegenerating(true);
    log.setFlushing(true);
    log.open();
    info.writeEvent(SysInfo.LM_ERROR, "first file");
    log.close();
    log.open();
    info.writeEvent(SysInfo.LM_WARNING, "second file");
    log.close();

    String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    String[] names = tmp.toFile().list();
    Arrays.sort(names);
    assertEquals(Arrays.asList("FSM_CTL." + date + ".00.log", "FSM_CTL." + date + ".01.log"), Arrays.asList(names));
    String first = Files.readString(tmp.resolve(names[0]));
    String second = Files.readString(tmp.resolve(names[1]));
    assertTrue(first.startsWith(date.substring(0, 4)) && first.contains(" INFO [FSMCtl] New FSM Server Log File"), first);
    assertTrue(first.contains(" ERROR [Test] first file"), first);
    assertFalse(first.contains("before open"), first);
    assertTrue(second.contains(" INFO [FSMCtl] New FSM Server Log File"), second);
    assertTrue(second.contains(" WARN [Test] second file"), second);
  }
}
