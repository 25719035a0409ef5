package com.misarel.fsm.server.etms_mgr.adl_mgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.etms_mgr.ETMSProcessor;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the ETMS managers, on an ADLManager outside a kernel: the client tag bits of the short
 * data and the option checks. (The element name taken from a START_FILE name is in EtmsJobsTest.)
 */
class EtmsRulesTest {

  private ADLManager manager;

  @BeforeAll
  static void mainLog() {
    SysInfo.createMainInfo("EtmsRulesTest", Log.getSystemLog());
  }

  @BeforeEach
  void create() {
    manager = new ADLManager();
  }

  @AfterEach
  void stop() {
    // The manager's service is shut down after each test, so each test gets a fresh manager.
    manager.getService().shutdown();
  }

  /** A client's tag is the top byte of the short data; ETMS echoes it and the reply finds the client. */
  @Test
  void tagsClientsInTheTopByteOfTheShortData() {
    ETMSProcessor p = manager.getProcessor();
    FSMSvcAddress a = new FSMSvcAddress(FSMSvcType.FSM, 11L, 1);
    FSMSvcAddress b = new FSMSvcAddress(FSMSvcType.FSM, 12L, 1);
    // Tags are handed out in order: the first is 1 << 24 (16777216), the next 2 << 24.
    int tag = p.assignTag(a);
    assertEquals(1 << 24, tag);
    assertEquals(2 << 24, p.assignTag(b));
    assertEquals(tag, p.assignTag(a), "a client keeps its tag");
    // A lookup uses only the top byte: tag | 0x123456 still finds a.
    assertSame(a, p.getClientAddress(tag | 0x123456));
    assertSame(b, p.getClientAddress(2 << 24 | 5));

    // A client that goes keeps its tag for CLIENT_RECONNECT_TIME and has it again when it is back.
    p.removeClientAddress(a);
    assertNull(p.getClientAddress(tag));
    // Adding a back returns its old tag, not a new one.
    p.addClientAddress(a);
    assertSame(a, p.getClientAddress(tag));
  }

  /** The options checked before the manager starts its threads. */
  @Test
  void checksTheOptions(@TempDir Path dir) {
    ADLOptions o = (ADLOptions) manager.getOptions();
    Path reports = dir.resolve("reports");
    // Each missing required option makes checkOptions return false, one after another in this
    // order.
    assertFalse(o.checkOptions(), "ADL_REPORTS missing");
    set(o, "ADL_REPORTS", reports.toString());
    assertFalse(o.checkOptions(), "CLIENT_TAG missing");
    // The ADL_REPORTS directory is created even when a later option then fails the check.
    assertTrue(Files.isDirectory(reports), "ADL_REPORTS made");
    set(o, "CLIENT_TAG", "3");
    assertFalse(o.checkOptions(), "AOC_USERID missing");
    set(o, "AOC_USERID", "FSM");
    assertFalse(o.checkOptions(), "ETMS_CONNECTION_INFO missing");
    set(o, "ETMS_CONNECTION_INFO", "127.0.0.1 7001");
    assertTrue(o.checkOptions());

    set(o, "DEFAULT_DATA_TYPE", "3");
    // DEFAULT_DATA_TYPE must be 0 to 2.
    assertFalse(o.checkOptions(), "data type 0-2");
    set(o, "DEFAULT_DATA_TYPE", "2");
    set(o, "NEW_DATE", "2400");
    // NEW_DATE must be 0 to 2359; 0800 is accepted.
    assertFalse(o.checkOptions(), "NEW_DATE 0-2359");
    set(o, "NEW_DATE", "0800");
    assertTrue(o.checkOptions());
    set(o, "ETMS_ENCRYPT_KEY_FILE", dir.resolve("missing.key").toString());
    // A named key file must exist.
    assertFalse(o.checkOptions(), "key file must exist");
    // A negative CLIENT_TAG is rejected when it is set, by an exception, not by checkOptions
    // returning false.
    assertThrows(IllegalArgumentException.class, () -> set(o, "CLIENT_TAG", "-1"));
  }

  private static void set(ADLOptions o, String key, String value) {
    // evalConfigParam returns true for a key it takes; the assertion names the key that was
    // refused.
    assertTrue(o.evalConfigParam(key, value, new ConfigParam(key, value)), key);
  }
}
