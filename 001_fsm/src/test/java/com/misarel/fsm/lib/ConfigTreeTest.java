package com.misarel.fsm.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.DefaultConfigManager;

class ConfigTreeTest {

  @TempDir
  Path tmp;

  private static String dump(ConfigParam p, String indent) {
    StringBuilder sb = new StringBuilder();
    for (ConfigParam c : p.getSubParams()) {
      sb.append(indent).append(c.getKey()).append('=').append(c.getValue()).append('\n');
      sb.append(dump(c, indent + "  "));
    }
    return sb.toString();
  }

  @Test
  void treeIsReadEditedSavedAndReadBack() throws Exception {
    Path ini = tmp.resolve("fsm_server.ini");
    Files.write(ini, Arrays.asList(
      "# FSM server",
      "LOG_DIR   logs",
      "LOG_FLUSHING yes",
      "KERNEL",
      "{",
      "  COMMAND loadCriticalService NORMAL  com.misarel.fsm.server.fsm_mgr.FSMManager FSM_MANAGER",
      "  COMMAND loadCriticalService NORMAL com.misarel.fsm.server.ExclusiveFSMMsgService MSG",
      "}",
      "",
      "UI_CLIENT",
      "{",
      "  SERVER fsm1",
      "  {",
      "    MONITOR adl",
      "    {",
      "      TYPE ETMS-ADL",
      "    }",
      "  }",
      "  FRAME_ICON",
      "}"));
    DefaultConfigManager cm = new DefaultConfigManager(ini.toString(), "w");

    assertEquals("logs", cm.getConfigParam("log_dir").getValue());
    assertTrue(cm.getConfigParam("LOG_FLUSHING").isValueTrue());
    ConfigParam kernel = cm.getConfigParam("KERNEL");
    assertEquals(2, kernel.getSubParamCount());
    assertEquals("loadCriticalService NORMAL  com.misarel.fsm.server.fsm_mgr.FSMManager FSM_MANAGER",
      kernel.getSubParam(0).getValue());
    ConfigParam client = cm.getConfigParam("UI_CLIENT");
    assertEquals("ETMS-ADL", client.getSubParam("SERVER").getSubParam("MONITOR").getSubParam("type").getValue());
    assertNull(client.getSubParam("FRAME_ICON").getValue());
    assertNull(cm.getConfigParam("PASSWORD_FILE"));

    // Edits as the UI manager makes them, then saved and read back into the same manager.
    kernel.removeSubParam("COMMAND");
    kernel.addSubParam(new ConfigParam("COMMAND", "loadCriticalService NORMAL x.Y Y_BLOCK"));
    cm.getRootConfigParam().setSubParam(new ConfigParam("LOG_DIR", "/var/log/fsm"));
    cm.getRootConfigParam().addSubParam(new ConfigParam("PASSWORD_FILE", "password.fsm"));
    String edited = dump(cm.getRootConfigParam(), "");
    cm.saveConfigFile();
    cm.reloadConfigFile();

    assertEquals(edited, dump(cm.getRootConfigParam(), ""));
    assertEquals("/var/log/fsm", cm.getConfigParam("LOG_DIR").getValue());
  }
}
