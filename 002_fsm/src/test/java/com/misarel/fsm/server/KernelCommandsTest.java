/*
 * Starts the server Controller once, from a generated ini file. The file loads the probe service
 * four times, at the KERNEL, FULL, NORMAL and MINIMAL levels. Each test then issues kernel
 * commands through a probe's command method. The admin probe carries most commands: user
 * management, listing, loading and unloading critical services, and rereading the configuration.
 * The server, security module and temp directory are static and shared, so users or services a
 * test adds stay for the tests after it.
 */
package com.misarel.fsm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.security.SecurityModule;
import com.misarel.fsm.lib.security.User;
import com.misarel.genlib.service.KernelCommandException;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.util.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PropertyPermission;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the server's main once (the Controller, SecurityModule and SysInfo keep static state) with
 * probe services at four permission levels, and issues kernel commands through their interfaces as
 * the UI manager does.
 */
class KernelCommandsTest {

  /**
   * Fully qualified class name put into every loadCriticalService line and passed to each load
   * call.
   */
  private static final String PROBE = ProbeService.class.getName();

  @TempDir
  static Path dir;
  /**
   * Kept so the reload test can rewrite the same file the Controller was started on.
   */
  private static Path ini;

  /**
   * The policy property must be set before Controller.main runs, because the security checks of
   * the started services depend on it.
   */
  @BeforeAll
  static void startServer() throws Exception {
    // The user checks of lib.security need the shipped policy (see README).
    System.setProperty("java.security.policy", Paths.get("config/fsm.policy").toAbsolutePath().toString());
    ini = dir.resolve("fsm_server.ini");
    Files.write(ini, config());
    // Run only once for the whole class; startup also writes the password file that the user test
    // reads back.
    Controller.main(new String[] { ini.toString() });
  }

  /**
   * Returns a mutable list so the reload test can append a line. Each name becomes a block, e.g.
   * "spare" gives SPARE { SERVICE_NAME spare }. ADMIN to GUEST are loaded at startup; SPARE,
   * BYNAME and RESTART are used only by later load calls.
   */
  private static List<String> config() {
    List<String> lines = new ArrayList<String>(Arrays.asList(
        "LOG_DIR " + dir,
        "PASSWORD_FILE " + dir.resolve("password.fsm"),
        "KERNEL", "{",
        "  COMMAND loadCriticalService KERNEL " + PROBE + " ADMIN",
        "  COMMAND loadCriticalService FULL " + PROBE + " OPERATOR",
        "  COMMAND loadCriticalService NORMAL " + PROBE + " USER",
        "  COMMAND loadCriticalService MINIMAL " + PROBE + " GUEST",
        "}"));
    for (String name : new String[] { "admin", "operator", "user", "guest", "spare", "byname", "restart" }) {
      lines.addAll(Arrays.asList(name.toUpperCase(), "{", "  SERVICE_NAME " + name, "}"));
    }
    return lines;
  }

  /**
   * Looks a started probe up by its service name, e.g. "admin" for the one from the ADMIN block.
   */
  private static ProbeService probe(String name) {
    return ProbeService.started.get(name);
  }

  @SuppressWarnings("unchecked")
  private static List<KernelInterface> services() {
    // The cast is unchecked; load relies on this list having the newest service last.
    return (List<KernelInterface>) probe("admin").command("getServiceList");
  }

  /** Loads through KC_loadCriticalService and returns the interface the Controller listed. */
  private static KernelInterface load(Object... args) {
    // Only the KERNEL-level admin probe issues the load, so the permission check never gets in the
    // way here.
    probe("admin").command("loadCriticalService", args);
    List<KernelInterface> list = services();
    return list.get(list.size() - 1);
  }

  private static String block(KernelInterface ki) {
    // The block name the probe was loaded with, or null when no block argument was given.
    return ((ProbeService) ki.getService()).block();
  }

  @Test
  void usersAreCreatedChangedWrittenAndLoaded() throws Exception {
    Path pwFile = dir.resolve("password.fsm");
    // ISO_8859_1 maps every byte to a char, so reading cannot fail whatever bytes the file holds.
    String written = new String(Files.readAllBytes(pwFile), StandardCharsets.ISO_8859_1);
    assertTrue(written.contains("grant root") && written.contains("grant nobody"), written);

    ProbeService admin = probe("admin");
    admin.command("createUser", "alice");
    admin.command("createUser", "bob", "pw1");
    Permissions perms = new Permissions();
    perms.add(new PropertyPermission("fsm.*", "read"));
    admin.command("setPermissions", "alice", null, perms);
    admin.command("changePassword", "bob", "pw1", "pw2");
    admin.command("writeSecurityFile");

    // Reloads the file just written, so the getUser calls below see users read back from disk.
    SecurityModule.instance(null, null).loadSecurityFile();
    User bob = (User) admin.command("getUser", "bob");
    // checkPassword throws AccessControlException on a mismatch, so the new password must pass and
    // the old one must fail.
    bob.checkPassword("pw2");
    assertThrows(AccessControlException.class, () -> bob.checkPassword("pw1"));
    User alice = (User) admin.command("getUser", "alice");
    assertTrue(alice.implies(new PropertyPermission("fsm.x", "read")));
    KernelCommandException kce = assertThrows(KernelCommandException.class, () -> admin.command("getUser", "nosuch"));
    assertTrue(kce.getMessage().contains("no such user"), kce.getMessage());
  }

  @Test
  void callersBelowTheRequiredLevelAreRefused() {
    // MINIMAL is below what getUser needs, while NORMAL (the user probe) is enough.
    assertThrows(KernelCommandException.class, () -> probe("guest").command("getUser", "root"));
    assertNotNull(probe("user").command("getUser", "root"));
    assertThrows(KernelCommandException.class, () -> probe("user").command("createUser", "carol"));
    // Fails only because carol does not exist yet; the FULL operator probe then may create her.
    assertThrows(KernelCommandException.class, () -> probe("admin").command("getUser", "carol"));
    probe("operator").command("createUser", "carol");
    assertNotNull(probe("admin").command("getUser", "carol"));
    // writeSecurityFile needs more than FULL, and reloadConfigParams more than NORMAL.
    assertThrows(KernelCommandException.class, () -> probe("operator").command("writeSecurityFile"));
    assertThrows(KernelCommandException.class, () -> probe("user").command("reloadConfigParams"));
  }

  @Test
  void commandsPickTheOverloadByArgumentCountAndType() {
    KernelInterface ki = load(PROBE);
    // With the class name alone, the level defaults to 200 and there is no block.
    assertEquals(200, ki.getPermissionLevel());
    assertNull(block(ki));

    // Paired by index with levels, e.g. TRUSTED loads at 300 and KERNEL at 900.
    String[] words = { "NONE", "MINIMAL", "NORMAL", "TRUSTED", "FULL", "KERNEL" };
    int[] levels = { 0, 100, 200, 300, 500, 900 };
    for (int i = 0; i < words.length; i++) {
      assertEquals(levels[i], load(words[i], PROBE).getPermissionLevel());
    }
    ki = load(PROBE, "SPARE");
    assertEquals(200, ki.getPermissionLevel());
    assertEquals("SPARE", block(ki));

    // Three arguments in one String, as the UI manager re-issues a KERNEL line.
    ki = load("trusted " + PROBE + " SPARE");
    assertEquals(300, ki.getPermissionLevel());
    assertEquals("SPARE", block(ki));
    // An unknown level word makes the whole command fail.
    assertThrows(KernelCommandException.class, () -> load("SUPER", PROBE, "SPARE"));

    ProbeService svc = (ProbeService) ki.getService();
    // Unloading by the service object stops it once, with no restart.
    probe("admin").command("unloadCriticalService", svc);
    assertFalse(services().contains(ki));
    assertEquals(1, svc.stops);

    ki = load(PROBE, "BYNAME");
    // Unloads by the SERVICE_NAME of the BYNAME block; a starts count of 1 shows it was not
    // restarted.
    probe("admin").command("unloadCriticalService", "byname");
    assertFalse(services().contains(ki));
    assertEquals(1, ((ProbeService) ki.getService()).starts);

    assertThrows(KernelCommandException.class, () -> probe("admin").command("noSuchCommand"));
    // getUser with no argument matches no overload and is refused.
    assertThrows(KernelCommandException.class, () -> probe("admin").command("getUser"));
  }

  @Test
  void criticalServiceIsRestartedAfterItStops() {
    KernelInterface ki = load(PROBE, "RESTART");
    ProbeService svc = (ProbeService) ki.getService();
    // The service stops by itself; the kernel fires 302 and the Controller restarts it.
    svc.shutdown();
    assertEquals(1, svc.stops);
    assertEquals(2, svc.starts);
    assertSame(ki, svc.iface());
    assertTrue(services().contains(ki));
  }

  @Test
  void reloadConfigParamsRereadsTheFileAndRecreatesTheLogs() throws Exception {
    List<String> lines = config();
    // Appending the key to the file and reloading proves the file is read again, not just a cached
    // copy.
    lines.add("LOG_CRITICAL_NAME RELOADED");
    Files.write(ini, lines);
    probe("admin").command("reloadConfigParams");

    ConfigManager cm = (ConfigManager) probe("admin").command("getConfigManager");
    assertEquals("RELOADED", cm.getConfigParam("LOG_CRITICAL_NAME").getValue());
    try (java.util.stream.Stream<Path> files = Files.list(dir)) {
      // A file with the RELOADED. prefix shows the logs were recreated under the new name.
      assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("RELOADED.")));
    }
  }
}
