package com.misarel.fsm.server.ui_mgr.client;

import static com.misarel.fsm.server.MsgTestKernels.freePort;
import static com.misarel.fsm.server.MsgTestKernels.replace;
import static com.misarel.fsm.server.MsgTestKernels.serverLog;
import static com.misarel.fsm.server.MsgTestKernels.set;
import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.msg.FSMInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.security.User;
import com.misarel.fsm.server.MsgTestKernels;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;
import com.misarel.genlib.message.MessageAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UI functions that run without a display. The FSM server runs from the shipped
 * fsm_server.ini (free ports, the test's users) in its own process; the UI server's kernel starts
 * in this JVM from the shipped ui_server.ini, with a UIClient that opens no window and a probe UI
 * client that sends the window's requests and keeps the UI manager's answers.
 */
class UiJobsTest {

  /** root (password root) may do all; oper (password oper) may monitor and reread; nobody may monitor. */
  private static final String USERS = ":Product Code: 0xfaa\n:Magic Number: 0xc0de\n:Version Num : 0x1\n\n"
      // Salt 0 followed by the SHA-1 of salt and password, as lib.security.Password writes it.
      + "grant root{\n\tpassword\tAAD3Ro1p6JTd06710OXYZzeJDd4WCg==\n"
      + "\tpermission\tjava.security.AllPermission \"<all permissions>\" \"<all actions>\"\n}\n\n"
      + "grant oper{\n\tpassword\tAAC4+mU0vi+lAlImvCYo1ght+sus0w==\n"
      + "\tpermission\tcom.misarel.fsm.server.ui_mgr.UIMgrPermission \"monitor\"\n"
      + "\tpermission\tcom.misarel.fsm.server.ui_mgr.UIMgrPermission \"reread\"\n}\n\n"
      + "grant nobody{\n\tpermission\tcom.misarel.fsm.server.ui_mgr.UIMgrPermission \"monitor\"\n}\n";

  private static final String SHUTDOWN_TEXT = "*** !! CONTROLLER ORDERED SHUTDOWN !! ***";

  @TempDir
  Path dir;

  private Process server;
  private HeadlessUIClient client;
  private UiProbe probe;
  private FSMSvcAddress uiMgr;
  private int routerPort;

  @AfterEach
  void stop() throws Exception {
    if (probe != null)
      probe.stopKernel();
    if (server != null)
      MsgTestKernels.stop(server);
  }

  /** After the acknowledgement the configured server shows its four monitors with live status and config. */
  @Test
  void connectedServerShowsItsMonitors() throws Exception {
    start();
    FSMInfo fsm = (FSMInfo) info("FSM Manager");
    ETMSADLInfo adl = (ETMSADLInfo) info("ADL Manager");
    ETMSFDInfo fd = (ETMSFDInfo) info("FD Manager");
    HISTInfo hist = (HISTInfo) info("Hist Manager");
    assertTrue(until(() -> fsm.isActive() && adl.isActive() && fd.isActive() && hist.isActive(), 10000),
        "all four active");
    int tag = Integer.parseInt(value("FD_MANAGER", "CLIENT_TAG"));
    assertTrue(until(() -> !hist.getRestart().equals("<null>") && fd.getTag() == tag), "status and config");
    assertEquals(1, fd.getConnectionArray().length);
    MessageAddress addr = (MessageAddress) router().getData();
    assertTrue(client.implies(addr, new UIMgrPermission("monitor")));

    // A UI manager of another version is not shown.
    ArrayList ack = new ArrayList(Arrays.asList(new User("nobody"), "13.2", "13.3", "3.0.0"));
    client.serviceMessage(new FSMMessage(FSMMsgType.UI_CONNECTION_ACK,
        new FSMSvcAddress(FSMSvcType.UI_MGR, new MessageAddress("FSM:UIManager", 0x7F000002L << 32, 1)),
        new FSMSvcAddress(FSMSvcType.UI_CLIENT), 0, 0, ack));
    assertEquals(1, client.getRoot().getChildByName("localhost").getChildCount());

    // A user whose password the client can't check grants nothing.
    MessageAddress other = new MessageAddress("FSM:UIManager", 0x7F000003L << 32, 1);
    ack = new ArrayList(Arrays.asList(new User("oper", "oper"), "13.3", "13.3", "3.0.0"));
    client.serviceMessage(new FSMMessage(FSMMsgType.UI_CONNECTION_ACK, new FSMSvcAddress(FSMSvcType.UI_MGR, other),
        new FSMSvcAddress(FSMSvcType.UI_CLIENT), 0, 0, ack));
    assertFalse(client.implies(other, new UIMgrPermission("monitor")));
  }

  /** A wrong password is refused, the right one changes the user, and the password can be changed. */
  @Test
  void loginAndPasswordChange() throws Exception {
    start();
    send(FSMMsgType.UI_CHANGE_USER, list("root", "wrong"));
    assertEquals("Incorrect password for root", next(FSMMsgType.UI_SECURITY_ERROR).getData());
    assertEquals("nobody", user(next(FSMMsgType.UI_USER)));
    FSMMessage login = login("root", "root");
    assertEquals(1, login.getShortData(), "a login, not a forced logout");

    // The window logs in through its client, which then answers its panels' permission checks.
    MessageAddress addr = (MessageAddress) router().getData();
    client.changeUser(null, "oper", "oper");
    assertTrue(until(() -> client.implies(addr, new UIMgrPermission("reread"))), "oper logged in");
    assertFalse(client.implies(addr, new UIMgrPermission("config")));

    login("oper", "oper");
    String users = Files.readString(dir.resolve("password.fsm"));
    send(FSMMsgType.UI_CHANGE_PASSWORD, list("oper", "secret"));
    assertTrue(until(() -> !read(dir.resolve("password.fsm")).equals(users)), "password file written");
    send(FSMMsgType.UI_CHANGE_USER, list("oper", "oper"));
    assertEquals("Incorrect password for oper", next(FSMMsgType.UI_SECURITY_ERROR).getData());
    next(FSMMsgType.UI_USER);
    login("oper", "secret");
  }

  /** An FD config change is saved to fsm_server.ini and reaches the watchers; reread of one service and of all. */
  @Test
  void configChangeIsSavedShownAndReread() throws Exception {
    start();
    login("root", "root");
    ETMSFDInfo fd = (ETMSFDInfo) info("FD Manager");
    assertTrue(until(() -> fd.getConnectionArray().length == 1), "FD config");
    String old = fd.getConnectionArray()[0].toString();
    send(FSMMsgType.UI_MONITOR, list("FSM:FDManager"));
    next(FSMMsgType.UI_CONFIG);

    send(FSMMsgType.UI_CONFIG, list(new UIParam("FSM:FDManager"), new UIParam("HB_INTERVAL", "77"),
        new UIParam("ADD", "ETMS_CONNECTION_INFO localhost 7003"),
        new UIParam("REMOVE", "ETMS_CONNECTION_INFO " + old)));
    assertEquals("FSM:FDManager", ((UIParam) ((List) next(FSMMsgType.UI_CONFIG).getData()).get(0)).getKey());
    List<String> block = block("FD_MANAGER");
    assertTrue(block.contains("HB_INTERVAL 77") && block.contains("ETMS_CONNECTION_INFO localhost 7003")
        && !block.contains("ETMS_CONNECTION_INFO " + old), block.toString());
    assertTrue(until(() -> fd.getHBint() == 77 && fd.getConnectionArray().length == 1
        && fd.getConnectionArray()[0].toString().equals("localhost 7003")), "the window's client shows it");

    // The window's client asks for the rereads; its user needs "reread" too.
    MessageAddress addr = (MessageAddress) router().getData();
    client.changeUser(null, "oper", "oper");
    assertTrue(until(() -> client.implies(addr, new UIMgrPermission("reread"))), "oper logged in");
    setServerIni("FD_MANAGER", "CLIENT_TAG", "7");
    client.sendReread("UICLIENT\\localhost\\127.0.0.1\\FD Manager");
    assertTrue(until(() -> fd.getTag() == 7), "reread of the service");
    setServerIni("FD_MANAGER", "CLIENT_TAG", "8");
    client.sendReread("UICLIENT");
    assertTrue(until(() -> fd.getTag() == 8), "reread of all");
  }

  /** Services stop and start from their panels; the FSMManager takes its ClientRouter along. */
  @Test
  void servicesStopAndStart() throws Exception {
    start();
    login("root", "root");
    ETMSFDInfo fd = (ETMSFDInfo) info("FD Manager");
    FSMInfo fsm = (FSMInfo) info("FSM Manager");
    assertTrue(until(() -> fd.isActive() && fsm.isActive(), 10000), "active");

    send(FSMMsgType.UI_STOP, "FSM:FDManager");
    assertTrue(until(() -> !fd.isActive()), "FD stopped");
    send(FSMMsgType.UI_START, "FSM:FDManager");
    assertTrue(until(() -> fd.isActive()), "FD started");

    send(FSMMsgType.UI_STOP, "FSM:FSMManager");
    assertTrue(until(() -> !fsm.isActive() && !listening(routerPort)), "FSMManager and ClientRouter stopped");
    send(FSMMsgType.UI_START, "FSM:FSMManager");
    assertTrue(until(() -> fsm.isActive() && listening(routerPort)), "FSMManager and ClientRouter started");
  }

  /** Client message and client shutdown reach an FSM client; server shutdown stops the server. */
  @Test
  void clientMessagesAndServerShutdown() throws Exception {
    start();
    login("root", "root");
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), routerPort)) {
      socket.setSoTimeout(8000);
      FSMOutputStream out = new FSMOutputStream(socket.getOutputStream(), true);
      FSMInputStream in = new FSMInputStream(socket.getInputStream(), true);
      out.writeMessage(new FSMMessage(FSMMsgType.CDM_VERSION, FSMSvcType.FSM, FSMSvcType.FSM_MGR, 0, 15, null));
      out.writeMessage(new FSMMessage(FSMMsgType.FSM_ID, FSMSvcType.FSM, FSMSvcType.FSM_MGR, 0, 0, "FSM:uitest"));
      read(in, FSMMsgType.FSM_ID);

      send(FSMMsgType.UI_MESSAGE, list("FSM:FSMManager", "hello clients"));
      assertEquals("hello clients", read(in, FSMMsgType.SEND_TEXT_MSG).getDataAsString());
      send(FSMMsgType.UI_CLIENT_SHUTDOWN, list("FSM:FSMManager", SHUTDOWN_TEXT));
      assertEquals(SHUTDOWN_TEXT, read(in, FSMMsgType.SEND_TEXT_MSG).getDataAsString());
    }

    send(FSMMsgType.UI_SERVER_SHUTDOWN, null);
    assertTrue(server.waitFor(10, TimeUnit.SECONDS), "server stopped");
    assertEquals(0, server.exitValue());
    assertTrue(until(() -> router() == null, 10000), "the window's client lost the server");
  }

  /** A user without the permission is refused each action, which is not done. */
  @Test
  void actionsWithoutPermissionAreRefused() throws Exception {
    start();
    send(FSMMsgType.UI_CHANGE_PASSWORD, list("", "x"));
    assertEquals("SECURITY FAILURE:USER NOBODY PASSWORD CANNOT BE CHANGED", error());
    login("oper", "oper");
    String ini = Files.readString(dir.resolve("fsm_server.ini"));

    send(FSMMsgType.UI_CONFIG, list(new UIParam("FSM:FDManager"), new UIParam("HB_INTERVAL", "30")));
    assertEquals("SECURITY FAILURE:USER CANNOT CHANGE CONFIG", error());
    send(FSMMsgType.UI_STOP, "FSM:FDManager");
    assertEquals("SECURITY FAILURE:USER CANNOT STOP SERVICE", error());
    send(FSMMsgType.UI_START, "FSM:FDManager");
    assertEquals("SECURITY FAILURE:USER CANNOT START SERVICE", error());
    send(FSMMsgType.UI_MESSAGE, list("FSM:FSMManager", "x"));
    assertEquals("SECURITY FAILURE:USER CANNOT SEND MESSAGE", error());
    send(FSMMsgType.UI_CLIENT_SHUTDOWN, list("FSM:FSMManager", SHUTDOWN_TEXT));
    assertEquals("SECURITY FAILURE:USER CANNOT SHUT DOWN CLIENT", error());
    send(FSMMsgType.UI_SERVER_SHUTDOWN, null);
    assertEquals("SECURITY FAILURE:USER CANNOT SHUT DOWN SERVER", error());

    // reread is granted; its config answer comes after every refusal above was handled
    send(FSMMsgType.UI_REREAD, "FSM:FDManager");
    next(FSMMsgType.UI_CONFIG);
    assertEquals(ini, Files.readString(dir.resolve("fsm_server.ini")));
    assertTrue(server.isAlive());
    assertTrue(((ETMSFDInfo) info("FD Manager")).isActive());
  }

  /** The config edits: ADD replaces the entry of the same airport, REMOVE by airport or value, a block replaces its entry. */
  @Test
  void configEditsAddRemoveAndReplace() throws Exception {
    start();
    login("root", "root");
    String archiverClass = "com.misarel.fsm.server.hist_mgr.HistoricalArchiver";
    UIParam archiver = new UIParam("ARCHIVER", archiverClass);
    archiver.addSubParam("ZIP_FILE", "false");
    send(FSMMsgType.UI_CONFIG, list(new UIParam("FSM:HistManager"),
        new UIParam("ADD", "MONITOR_AIRPORT JFK 3"),
        new UIParam("ADD", "MONITOR_AIRPORT BOS 3"),
        new UIParam("ADD", "MONITOR_AIRPORT JFK 5"),
        new UIParam("REMOVE", "MONITOR_AIRPORT BOS"),
        new UIParam("ADD", "ARCHIVE_AIRPORT LGA"),
        new UIParam("ADD", "ARCHIVE_AIRPORT EWR"),
        new UIParam("REMOVE", "ARCHIVE_AIRPORT   LGA"),
        archiver));
    HISTInfo hist = (HISTInfo) info("Hist Manager");
    // The replaced archiver is the last edit the window's client applies.
    assertTrue(until(() -> ((UIParam) hist.getArchivers().get(archiverClass)).getSubParam(0).toString()
        .equals("ZIP_FILE false")), "the window's client got the change");
    List<String> block = block("HIST_MANAGER");
    assertEquals(Arrays.asList("MONITOR_AIRPORT JFK 5"), startingWith(block, "MONITOR_AIRPORT"));
    assertEquals(Arrays.asList("ARCHIVE_AIRPORT JFK", "ARCHIVE_AIRPORT EWR"), startingWith(block, "ARCHIVE_AIRPORT"));
    int at = block.indexOf("ARCHIVER " + archiverClass);
    assertEquals(Arrays.asList("ARCHIVER " + archiverClass, "{", "ZIP_FILE false", "}"), block.subList(at, at + 4));
    assertEquals(1, startingWith(block, "ARCHIVER").size());
    assertEquals(Arrays.asList("JFK 5"), new ArrayList(hist.getMonitor()));
    assertTrue(hist.getArchive().contains("EWR"));
  }

  /**
   * Starts the server process from the shipped fsm_server.ini and the UI server's kernel from the
   * shipped ui_server.ini, and waits until the UI manager acknowledged both UI clients.
   */
  private void start() throws Exception {
    Path config = Paths.get("config");
    for (String name : new String[] { "airports.dat", "center.dat", "opsnet.dat", "fsm.policy" })
      Files.copy(config.resolve(name), dir.resolve(name));
    Files.writeString(dir.resolve("password.fsm"), USERS);
    int msgPort = freePort();
    routerPort = freePort();
    String ini = Files.readString(config.resolve("fsm_server.ini"));
    ini = set(ini, "NIO_RECEIVER", "127.0.0.1 " + msgPort);
    ini = set(ini, "PORT", "127.0.0.1 " + routerPort);
    ini = set(ini, "ETMS_CONNECTION_INFO", "127.0.0.1 " + freePort());
    // The NWA manager needs the NWA stand-ins; these tests do without it.
    ini = replace(ini, "(  COMMAND .*NWAManager.*)", "#$1");
    Files.writeString(dir.resolve("fsm_server.ini"), ini);
    server = MsgTestKernels.server(dir, "-Djava.security.policy=fsm.policy");
    assertTrue(until(() -> serverLog(dir).contains("ui_mgr.server.Controller"), 20000), "server started");

    String ui = Files.readString(config.resolve("ui_server.ini"));
    ui = set(ui, "CALLER", "127.0.0.1 " + msgPort);
    ui = ui.replace(UIClient.class.getName() + " UI_CLIENT", HeadlessUIClient.class.getName() + " UI_CLIENT\n"
        + "  COMMAND loadService NORMAL " + UiProbe.class.getName() + " PROBE");
    ui += "PROBE\n{\n  SERVICE_NAME TEST:UIClient\n}\n";
    HeadlessUIClient.latest = null;
    UiProbe.latest = null;
    MsgTestKernels.start(dir, "ui_server", ui);
    assertTrue(until(() -> HeadlessUIClient.latest != null && UiProbe.latest != null), "UI server started");
    client = HeadlessUIClient.latest;
    probe = UiProbe.latest;
    assertTrue(until(() -> router() != null, 15000), "UI client acknowledged");
    uiMgr = next(FSMMsgType.UI_CONNECTION_ACK).getSrc();
  }

  /** The router node of the configured server "localhost", present while its UI manager is connected. */
  private UINode router() {
    UINode serverNode = client.getRoot().getChildByName("localhost");
    return (serverNode == null || serverNode.getChildCount() == 0) ? null : (UINode) serverNode.getFirstChild();
  }

  private Object info(String monitor) {
    return router().getChildByName(monitor).getData();
  }

  private void send(FSMMsgType type, Object data) {
    probe.send(uiMgr, type, data);
  }

  private FSMMessage login(String name, String password) throws InterruptedException {
    send(FSMMsgType.UI_CHANGE_USER, list(name, password));
    FSMMessage msg = next(FSMMsgType.UI_USER);
    assertEquals(name, user(msg));
    return msg;
  }

  private String error() throws InterruptedException {
    return (String) next(FSMMsgType.UI_SECURITY_ERROR).getData();
  }

  /** Takes the first message of the type the probe received, waiting for it. */
  private FSMMessage next(FSMMsgType type) throws InterruptedException {
    FSMMessage[] found = new FSMMessage[1];
    assertTrue(until(() -> {
      for (FSMMessage m : probe.received) {
        if (m.getType() == type) {
          found[0] = m;
          return true;
        }
      }
      return false;
    }), type + " in " + probe.received);
    probe.received.remove(found[0]);
    return found[0];
  }

  private static String user(FSMMessage msg) {
    return ((User) msg.getData()).getName();
  }

  private static ArrayList list(Object... items) {
    return new ArrayList(Arrays.asList(items));
  }

  private static FSMMessage read(FSMInputStream in, FSMMsgType type) throws IOException {
    FSMMessage msg;
    while ((msg = in.readMessage()).getType() != type)
      ;
    return msg;
  }

  private static boolean listening(int port) {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** The lines of a top-level block of the server's fsm_server.ini, trimmed. */
  private List<String> block(String name) throws IOException {
    List<String> lines = Files.readAllLines(dir.resolve("fsm_server.ini"));
    List<String> block = new ArrayList<String>();
    int depth = 0;
    for (int i = lines.indexOf(name) + 2; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      depth += line.equals("{") ? 1 : line.equals("}") ? -1 : 0;
      if (depth < 0)
        break;
      block.add(line);
    }
    return block;
  }

  /** The value of a key in a top-level block of the server's fsm_server.ini. */
  private String value(String block, String key) throws IOException {
    for (String line : block(block))
      if (line.startsWith(key + " "))
        return line.substring(key.length() + 1);
    return null;
  }

  /** Edits the server's fsm_server.ini by hand: the value of a key in a top-level block. */
  private void setServerIni(String block, String key, String value) throws IOException {
    Path ini = dir.resolve("fsm_server.ini");
    String text = Files.readString(ini);
    Matcher m = Pattern.compile("(?ms)^" + block + "$.*?^\\s*" + key + " (.*?)$").matcher(text);
    assertTrue(m.find(), block + " " + key);
    Files.writeString(ini, text.substring(0, m.start(1)) + value + text.substring(m.end(1)));
  }

  private static List<String> startingWith(List<String> lines, String key) {
    List<String> found = new ArrayList<String>();
    for (String line : lines)
      if (line.startsWith(key + " "))
        found.add(line);
    return found;
  }

  private static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (IOException e) {
      return "";
    }
  }
}
