package com.misarel.fsm.server;

import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.stubs.client.FsmClientStandIn;
import com.misarel.fsm.stubs.etms.EtmsStandIn;
import com.misarel.genlib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ETMS managers: an ADLManager and an FDManager, loaded from an ini file with a FSMManager and
 * a ClientRouter, against the ETMS stand-in (stubs/etms), with the FSM client stand-in as the client.
 */
class EtmsJobsTest {

  /**
   * Resolved against the working directory of the test run.
   */
  private static final Path DATA = Paths.get("../stubs/etms/data");

  @TempDir
  Path dir;
  private Path data;
  private EtmsStandIn etms;
  private ByteArrayOutputStream etmsLog;
  private EtmsStandIn fdEtms;
  private final ByteArrayOutputStream fdLog = new ByteArrayOutputStream();
  private final List<String> kernels = new ArrayList<String>();
  private final List<Client> clients = new ArrayList<Client>();
  private int clientPort;

  @BeforeEach
  void copyData() throws IOException {
    // Each test gets its own copy because tests write new ADLs and broadcasts into this directory.
    data = Files.createDirectory(dir.resolve("data"));
    for (String name : new String[] { "JFK___.lcdm.adl", "broadcast.xml" })
      Files.copy(DATA.resolve(name), data.resolve(name));
  }

  @AfterEach
  void stop() throws IOException {
    for (Client c : clients)
      c.socket.close();
    for (String k : kernels)
      ProbeService.started.get(k + ":Probe").command("shutdown");
    if (etms != null)
      etms.close();
    if (fdEtms != null)
      fdEtms.close();
  }

  /** Connect, accept, heartbeats, reconnect after a restart of ETMS; a missing option stops the manager. */
  @Test
  void connectsKeepsHeartbeatsAndReconnects() throws Exception {
    startServer("E1", "");
    assertTrue(etmsSaw("ETMS< ATMS_CONNECT short=0 tag=0", 5000));
    assertTrue(etmsSaw("ETMS> ATMS_ACCEPT short=0 tag=0", 5000));
    assertTrue(etmsSaw("ETMS> HB_ACK short=2 tag=0", 5000), "second heartbeat answered");
    Client c = connect();
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK");
    c.next(FSMMsgType.AIRPORT_UPDATE);
    // Exactly one connect means no reconnect happened while heartbeats were being answered.
    assertEquals(1, count("ETMS< ATMS_CONNECT short=0 tag=0"), "answered heartbeats keep the connection");

    // ETMS restarts on the same port: the manager connects again, registers JFK again and, its
    // cache cleared on the disconnect, sends the client JFK's ADL in full again.
    int port = etms.getPort();
    etms.close();
    startEtms(port, null);
    assertTrue(etmsSaw("ETMS< ATMS_CONNECT short=0 tag=0", 10000));
    assertTrue(etmsSaw("ETMS< REGISTER short=0 tag=0 FSM JFK /fsm_bogus_path/ 13.3", 5000));
    assertTrue(c.next(FSMMsgType.AIRPORT_UPDATE).contains("Airport JFK 12/0830"));

    // Without CLIENT_TAG the manager stops at once; the main log (SysInfo's) says so.
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    // Only write is overridden, so every message sent to this log lands in logged.
    Log capture = new Log(dir.toString(), "capture", 2) {
      protected synchronized void write(String level, String entry, String msg) {
        new PrintStream(logged, true).println(msg);
      }
    };
    Log main = SysInfo.createMainInfo(Log.getSystemLog(), "EtmsJobsTest");
    main.addOutputLog(capture);
    try {
      // A line holding only "CLIENT_TAG" removes that key from the ADL block.
      startServer("E1B", "CLIENT_TAG", "");
      assertTrue(until(() -> logged.toString().contains("MANAGER NOT STARTED!"), 5000));
    } finally {
      // The capture is removed in finally so it stays off the main log for later tests.
      main.removeOutputLog(capture);
    }
  }

  /** CHOOSE_LIVE, each ADL as AIRPORT_UPDATE, WRITE_ADL, WRITE_DELTA, REQ_AIRPORT_LIST, data collection. */
  @Test
  void sendsLiveDataToTheClient() throws Exception {
    // ZIP_ADL false lets the written ADL be compared byte for byte with the source.
    startServer("E2", "WRITE_ADL true\nZIP_ADL false\nWRITE_DELTA true");
    Client c = connect();
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK");
    assertTrue(c.next(FSMMsgType.AIRPORT_UPDATE).contains("Airport JFK"));
    Path reports = dir.resolve("adl");
    assertArrayEquals(Files.readAllBytes(data.resolve("JFK___.lcdm.adl")),
        Files.readAllBytes(reports.resolve("JFK___.lcdm.adl")), "raw ADL under ADL_REPORTS");
    assertTrue(Files.readString(reports.resolve("JFK___.dcdm.adl")).contains("ELEM_NAME JFK"), "delta file");

    // A later ADL with one more arrival reaches the client.
    newAdl("12084500", "UAL789");
    c.next(FSMMsgType.AIRPORT_UPDATE);

    c.send("REQ_AIRPORT_LIST@ADL_MGR", 0, null);
    // The list entry carries the time of the later ADL, 12084500.
    assertTrue(c.next(FSMMsgType.AIRPORT_LIST).contains("[JFK_120845_2_"));

    // Data collection registers ORD once; stopping it ends the client's JFK updates.
    Files.writeString(data.resolve("ORD___.lcdm.adl"), Files.readString(DATA.resolve("JFK___.lcdm.adl"))
        .replace("JFK", "ORD"));
    c.send("CLIENT_START_DC@ADL_MGR", 0, "/data/ord.dat");
    assertTrue(c.next(FSMMsgType.DC_STARTED).startsWith("read DC_STARTED short=1 "));
    assertTrue(etmsSaw("ETMS< REGISTER short=0 tag=0 FSM ORD ", 5000));
    c.send("CLIENT_START_DC@ADL_MGR", 0, "/data/ord.dat");
    // Asking again for the same file is answered with short data 0, and ORD is not registered a
    // second time.
    assertTrue(c.next(FSMMsgType.DC_STARTED).startsWith("read DC_STARTED short=0 "));
    c.send("CLIENT_STOP_DC@ADL_MGR", 0, "JFK");
    // The manager answers in order: once the list comes, the stop is done.
    c.send("REQ_AIRPORT_LIST@ADL_MGR", 0, null);
    c.next(FSMMsgType.AIRPORT_LIST);
    newAdl("12090000", "UAL790");
    // JFK's ADL is still written to the reports directory, yet the client must get no update for
    // it.
    assertTrue(until(() -> read(reports.resolve("JFK___.lcdm.adl")).contains("UAL790"), 5000));
    assertNull(c.next(FSMMsgType.AIRPORT_UPDATE, 1000));
  }

  /** The broadcast is stored, forwarded, written gzipped, and its elements are monitored. */
  @Test
  void handlesBroadcasts() throws Exception {
    Path bcast = dir.resolve("bcast");
    startServer("E3", "WRITE_BROADCAST true\nBROADCAST_DIR " + bcast + "\nAIRPORT_AUTO 3\nFCA_AUTO 4\nFEA_AUTO 4");
    assertTrue(etmsSaw("ETMS> AUTO_MONITOR_REPLY short=0 tag=0", 5000));
    assertTrue(etmsSaw("ETMS< REGISTER short=0 tag=0 FSM JFK ", 5000), "active program monitored");
    assertTrue(etmsSaw("ETMS< REGISTER short=7 tag=0 FSM FCA001 ", 5000), "FCA monitored");
    // The file name carries the broadcast's time stamp.
    Path file = bcast.resolve("fsm_broadcast_202405120830.xml.gz");
    assertTrue(until(() -> Files.exists(file), 5000));
    assertEquals(Files.readString(data.resolve("broadcast.xml")),
        new String(new GZIPInputStream(Files.newInputStream(file)).readAllBytes()));

    Client c = connect();
    c.send("AUTO_MONITOR_REQ@ADL_MGR", 0, null);
    assertTrue(c.next(FSMMsgType.AUTO_MONITOR_MESSAGE).contains("BroadcastData</broadcast/fsm_broadcast_202405120830.xml>"));
    c.send("REQ_AIRPORT_INFO_DB", 0, null);
    c.next(FSMMsgType.REQ_AIRPORT_INFO_DB);

    // A new broadcast with an FEA reaches the subscriber and the FSMManager, which sends its
    // changed AirportInfoDB again; the FEA is monitored.
    Files.writeString(data.resolve("broadcast2.xml"), Files.readString(data.resolve("broadcast.xml"))
        .replace("202405120830", "202405120845")
        .replace("</CURRENT_FEAS_FCAS>", "<FCA><NAME>FEA001</NAME><TYPE>FEA</TYPE></FCA></CURRENT_FEAS_FCAS>"));
    etms.command("monitor broadcast2.xml");
    assertTrue(c.next(FSMMsgType.AUTO_MONITOR_MESSAGE).contains("fsm_broadcast_202405120845.xml"));
    c.next(FSMMsgType.REQ_AIRPORT_INFO_DB); // the FSMManager sends its updated DB
    assertTrue(etmsSaw("ETMS< REGISTER short=3 tag=0 FSM FEA001 ", 5000), "FEA monitored");
  }

  /** Commands go to ETMS with the client's tag and their replies come back; REQ_PROGRAM_PARAM. */
  @Test
  void passesCommandsAndReplies() throws Exception {
    startServer("E4", "");
    Client c = connect();
    c.send("EDCT_COMMAND@ADL_MGR", 5, "EDCT SHOW AAL123");
    assertTrue(c.next(FSMMsgType.ETMS_MGR_REPLY).contains("EDCT SHOW AAL123 sent to ETMS."));
    // The manager sets bit 24 above the client's short data: 1 << 24 | 5 = 16777221. The
    // ADL_REPORTS directory follows on a new line.
    assertTrue(etmsSaw("ETMS< EDCT_COMMAND short=" + (1 << 24 | 5) + " tag=0 EDCT SHOW AAL123\n" + dir.resolve("adl"), 5000));
    String reply = c.next(FSMMsgType.EDCT_REPLY);
    // The reply gets the client's own short data, 5, back.
    assertTrue(reply.startsWith("read EDCT_REPLY short=5 ") && reply.endsWith("data=EDCT SHOW AAL123"), reply);

    String[][] commands = { { "REQ_COMMAND", "REQ_REPLY" }, { "WEATHER_COMMAND", "WEATHER_REPLY" },
      { "UPDATE_ADL_REQ", "ADL_DATA_ACK" }, { "ADD_ADL_AAR", "ADL_DATA_ACK" }, { "DEL_ADL_GS_PARAM", "ADL_DATA_ACK" } };
    for (int i = 0; i < commands.length; i++) {
      c.send(commands[i][0] + "@ADL_MGR", 10 + i, "JFK");
      // The reply type is looked up by name through reflection.
      String line = c.next((FSMMsgType) FSMMsgType.class.getField(commands[i][1]).get(null));
      assertTrue(line.startsWith("read " + commands[i][1] + " short=" + (10 + i) + " "), line);
    }

    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK");
    c.next(FSMMsgType.AIRPORT_UPDATE);
    c.send("REQ_PROGRAM_PARAM@ADL_MGR", 0, "JFK.APT");
    assertTrue(c.next(FSMMsgType.REQ_PROGRAM_PARAM).contains("GdpParam"));
    c.send("REQ_PROGRAM_PARAM@ADL_MGR", 0, "ORD.APT");
    // An element without a program is answered with short data -1.
    assertTrue(c.next(FSMMsgType.REQ_PROGRAM_PARAM).startsWith("read REQ_PROGRAM_PARAM short=-1 "));
  }

  /** Past 255 connections: a command's reply with the client's tag in bits 16-23 reaches that client only. */
  @Test
  void repliesToTheTaggedClientAfter255Connections() throws Exception {
    startServer("E9", "");
    Client a = connect();
    // 255 connections are opened and closed so that b's tag lies past 255.
    for (int i = 0; i < 255; i++)
      new Socket(InetAddress.getLoopbackAddress(), clientPort).close();
    Client b = connect();
    b.send("CDM_VERSION", 15, null);
    // b's tag is taken from the tag= field of its CDM_VERSION line.
    int tag = Integer.parseInt(b.next(FSMMsgType.CDM_VERSION).replaceAll(".* tag=(\\d+) .*", "$1"));
    // The tag goes in bits 16-23 above the short data. For tag 2, that is 2 << 16 | 5 = 131077.
    b.send("EDCT_COMMAND@ADL_MGR", tag << 16 | 5, "EDCT SHOW AAL123");
    String reply = b.next(FSMMsgType.EDCT_REPLY);
    assertTrue(reply.startsWith("read EDCT_REPLY short=" + (tag << 16 | 5) + " tag=" + tag + " "), reply);
    assertNull(a.next(FSMMsgType.EDCT_REPLY, 500));
  }

  /** ELEMENT_DELETED reaches the client and the HistManagers; the Watchdog reconnects when ADLs stop. */
  @Test
  void deletesElementsAndWatchesTheFeed() throws Exception {
    // The extra text replaces the closing brace of the KERNEL block, so it must end that block
    // itself before the HIST block.
    startServer("E5", "TIMER_TASK com.misarel.fsm.server.etms_mgr.adl_mgr.Watchdog\n{\nTIMER_PERIOD 200\n"
        + "WATCHDOG_INTERVAL 2500\n}", """
          COMMAND loadService NORMAL com.misarel.fsm.server.ArchivePeer HIST
        }
        HIST
        {
          SERVICE_NAME E5:HistManager
          ARCHIVE_AIRPORT JFK.APT
        }
        """);
    ArchivePeer hist = ArchivePeer.byName.get("E5:HistManager");
    Client c = connect();
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK");
    c.next(FSMMsgType.AIRPORT_UPDATE);
    // The peer's ARC_AIRPORT message, sent with short data 1, makes the manager send it JFK's
    // updates.
    assertTrue(until(() -> received(hist, FSMMsgType.AIRPORT_UPDATE, 1, null), 2000), "archived element sent");
    etms.command("delete JFK");
    assertTrue(c.next(FSMMsgType.ELEMENT_DELETED).endsWith("data=JFK.APT"));
    // The deletion reaches the HistManager as ARC_AIRPORT with short data -1 and the element name.
    assertTrue(until(() -> received(hist, FSMMsgType.ARC_AIRPORT, -1, "JFK.APT"), 2000), "HistManager told");

    // With an element registered and no ADL for WATCHDOG_INTERVAL, the manager connects anew.
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK");
    c.next(FSMMsgType.AIRPORT_UPDATE);
    assertTrue(etmsSaw("ETMS< DISCONNECT", 5000), "no ADL for WATCHDOG_INTERVAL");
    assertTrue(until(() -> count("ETMS< ATMS_CONNECT short=0 tag=0") >= 2, 5000), "connected again");
  }

  /** Flight-data requests and replies, broadcasts to registered clients, REGISTER and UN_REGISTER. */
  @Test
  void relaysFlightData() throws Exception {
    startServer("E6", "");
    assertTrue(until(() -> fdLog.toString().contains("ETMS> ATMS_ACCEPT short=0 tag=0"), 5000));
    Client c = connect();
    c.send("REGISTER@FD_MGR", 0, null);
    assertTrue(c.next(FSMMsgType.REGISTER_ACK).startsWith("read REGISTER_ACK short=0 "));
    String[][] requests = { { "FLT_DATA_PACKET", "FLT_DATA_REPLY" }, { "SS_DATA_PACKET", "FLT_DATA_REPLY" },
      { "GDP_REQ", "GDP_REPLY" } };
    for (int i = 0; i < requests.length; i++) {
      c.send(requests[i][0] + "@FD_MGR", 3 + i, "query" + i);
      // As for the ADL manager, bit 24 is set: for i = 0, 1 << 24 | 3 = 16777219.
      String sent = "ETMS< " + requests[i][0] + " short=" + (1 << 24 | (3 + i)) + " tag=0 query" + i;
      assertTrue(until(() -> fdLog.toString().contains(sent), 5000));
      String line = c.next((FSMMsgType) FSMMsgType.class.getField(requests[i][1]).get(null));
      assertEquals("read " + requests[i][1] + " short=" + (3 + i) + " tag=0 from FD_MGR data=query" + i, line);
    }
    fdEtms.command("send SLOT_DATA 0 slot list");
    assertTrue(c.next(FSMMsgType.SLOT_DATA).endsWith("data=slot list"));
    fdEtms.command("send GDP_MESSAGE 0 gdp text");
    assertTrue(c.next(FSMMsgType.GDP_MESSAGE).endsWith("data=gdp text"));

    c.send("UN_REGISTER@FD_MGR", 0, null);
    assertTrue(c.next(FSMMsgType.UN_REGISTER_ACK).startsWith("read UN_REGISTER_ACK short=0 "));
    c.send("UN_REGISTER@FD_MGR", 0, null);
    // A client that is no longer registered is answered with -1.
    assertTrue(c.next(FSMMsgType.UN_REGISTER_ACK).startsWith("read UN_REGISTER_ACK short=-1 "));

    // While ETMS is down REGISTER is answered with -1.
    fdEtms.close();
    // The request is repeated because the manager may not yet have noticed that ETMS went down.
    assertNotNull(c.ask("REGISTER@FD_MGR", 0, null, FSMMsgType.REGISTER_ACK, l -> l.contains(" short=-1 ")));
  }

  /** An encrypted .gz.enc ADL is decrypted, unzipped and read. */
  @Test
  void readsAnEncryptedAdl() throws Exception {
    Path key = dir.resolve("etms.key");
    EtmsStandIn.main(new String[] { "-makekey", key.toString(), "etms-secret" });
    startEtms(0, key.toFile());
    startServer("E7", "ETMS_ENCRYPT_KEY_FILE " + key + "\nWRITE_ADL true");
    Client c = connect();
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK");
    assertTrue(c.next(FSMMsgType.AIRPORT_UPDATE).contains("Airport JFK"));
    assertTrue(etmsSaw("ETMS> START_FILE short=0 tag=0 /adl/JFK___.lcdm.adl.gz.enc", 5000));
    Path written = dir.resolve("adl").resolve("JFK___.lcdm.adl.gz");
    assertEquals(Files.readString(data.resolve("JFK___.lcdm.adl")),
        new String(new GZIPInputStream(Files.newInputStream(written)).readAllBytes()));
  }

  /** The element name is the START_FILE name up to the first dot, without trailing '_'. */
  @Test
  void takesTheElementNameFromTheStartFileName() throws Exception {
    // "ewr_.v2.adl" gives the name "ewr": everything up to the first dot, with the trailing '_'
    // dropped.
    Files.writeString(data.resolve("ewr_.v2.adl"), Files.readString(DATA.resolve("JFK___.lcdm.adl")).replace("JFK", "EWR"));
    Files.writeString(data.resolve("LGA.adl"), Files.readString(DATA.resolve("JFK___.lcdm.adl")));
    startServer("E8", "");
    Client c = connect();
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "EWR");
    assertTrue(c.next(FSMMsgType.AIRPORT_UPDATE).contains("Airport EWR"));
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "LGA");
    // Both files were sent, so the LGA file was seen and not taken for JFK.
    assertTrue(until(() -> count("ETMS> END_FILE") == 2, 5000));
    assertNull(c.next(FSMMsgType.AIRPORT_UPDATE, 1500), "an ADL of JFK under the name LGA is not read");
  }

  /** An element chosen from a list may carry its data type; the name is the cache key's. */
  @Test
  void choosesAnElementWithItsDataType() throws Exception {
    startServer("E9", "");
    Client c = connect();
    // "0" after the name is the data type. Only "JFK" is used as the cache key.
    c.send("CHOOSE_LIVE@ADL_MGR", 0, "JFK 0");
    assertTrue(c.next(FSMMsgType.AIRPORT_UPDATE).contains("Airport JFK"));
  }

  // ---------------------------------------------------------------------------------------------

  /** Sends JFK's ADL again, of a later time and with one more arrival. */
  private void newAdl(String time, String acid) throws IOException {
    Path adl = data.resolve("JFK___.lcdm.adl");
    // All three time fields are set to the new time so the ADL reads as a later one.
    String text = Files.readString(adl).replaceAll("(First Update: |START_UPDATE |END_UPDATE )\\d+", "$1" + time);
    // (?s) lets .* span lines. An arrival count of 3 becomes 4 with the new arrival line.
    int n = Integer.parseInt(text.replaceAll("(?s).*START_ARRIVALS (\\d+).*", "$1"));
    Files.writeString(adl, text.replace("START_ARRIVALS " + n,
        "START_ARRIVALS " + (n + 1) + "\n" + acid + " " + acid + " JFK DEN P121600 E121800"));
    etms.command("adl JFK___.lcdm.adl");
  }

  private static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (IOException e) {
      // A file that is not yet there reads as "", so the caller's polling keeps going.
      return "";
    }
  }

  private static boolean received(ArchivePeer peer, FSMMsgType type, int shortData, String data) {
    return peer.received.stream().anyMatch(m -> m.getType() == type && m.getShortData() == shortData
        && (data == null || data.equals(m.getDataAsString())));
  }

  private void startEtms(int port, File key) throws IOException {
    etmsLog = new ByteArrayOutputStream();
    etms = new EtmsStandIn(port, data.toFile(), key, new PrintStream(etmsLog, true));
  }

  private boolean etmsSaw(String text, long ms) throws InterruptedException {
    return until(() -> etmsLog.toString().contains(text), ms);
  }

  private int count(String text) {
    // The -1 keeps trailing empty parts, so an occurrence at the very end still counts. "aXbX"
    // split on "X" gives 3 parts, so the count is 2.
    return etmsLog.toString().split(Pattern.quote(text), -1).length - 1;
  }

  private void startServer(String name, String adlLines) throws IOException {
    startServer(name, adlLines, "");
  }

  /**
   * Starts a kernel with the FSM manager, the client router, the ADL and FD managers (the ADL
   * block gets the extra lines; a line holding only a key removes that key) and any more services.
   * The ADL manager uses the ETMS stand-in started by the test (one without a key if none is), the
   * FD manager one of its own.
   */
  private void startServer(String name, String adlLines, String more) throws IOException {
    if (etms == null)
      startEtms(0, null);
    if (fdEtms == null)
      fdEtms = new EtmsStandIn(0, data.toFile(), null, new PrintStream(fdLog, true));
    // These are the default ADL block lines. adlLines may add to them or remove from them.
    List<String> adl = new ArrayList<String>(Arrays.asList("SERVICE_NAME " + name + ":ADLManager",
        "ETMS_CONNECTION_INFO 127.0.0.1 " + etms.getPort(), "CLIENT_TAG 0", "AOC_USERID FSM",
        "ADL_REPORTS " + dir.resolve("adl"), "AIRPORT_TIMEOUT 60", "HB_INTERVAL 1", "RECONNECT_TIME 1",
        "CONNECT_INTERVAL 1"));
    for (String line : adlLines.split("\n")) {
      // A line that is only an upper-case key, such as "CLIENT_TAG", drops every default line
      // starting with that key and a blank. Empty lines are skipped.
      if (line.trim().indexOf(' ') < 0 && line.matches("[A-Z_]+"))
        adl.removeIf(l -> l.startsWith(line + " "));
      else if (!line.isEmpty())
        adl.add(line);
    }
    clientPort = MsgTestKernels.freePort();
    MsgTestKernels.start(dir, name, """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.ProbeService PROBE
          COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.FSMManager FSM_MANAGER
          COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.ClientRouter CLIENT_ROUTER
          COMMAND loadService NORMAL com.misarel.fsm.server.etms_mgr.adl_mgr.ADLManager ADL_MANAGER
          COMMAND loadService NORMAL com.misarel.fsm.server.etms_mgr.fd_mgr.FDManager FD_MANAGER
        %4$s
        MSG_SERVICE
        {
        }
        PROBE
        {
          SERVICE_NAME %1$s:Probe
        }
        FSM_MANAGER
        {
          SERVICE_NAME %1$s:FSMManager
          AIRPORTS_FILE config/airports.dat
          CENTER_FILE config/center.dat
          OPSNET_FILE config/opsnet.dat
          ADL_MGR_SVC_NAME %1$s:ADLManager
          FD_MGR_SVC_NAME %1$s:FDManager
        }
        CLIENT_ROUTER
        {
          SERVICE_NAME %1$s:ClientRouter
          PORT 127.0.0.1 %2$d
          FSM_MGR_SVC_NAME %1$s:FSMManager
          ADL_MGR_SVC_NAME %1$s:ADLManager
          FD_MGR_SVC_NAME %1$s:FDManager
          HIST_MGR_SVC_NAME %1$s:HistManager
        }
        ADL_MANAGER
        {
        %3$s
        }
        FD_MANAGER
        {
          SERVICE_NAME %1$s:FDManager
          ETMS_CONNECTION_INFO 127.0.0.1 %5$d
          CLIENT_TAG 0
          AOC_USERID FSM
          RECONNECT_TIME 1
          CONNECT_INTERVAL 1
        }
        """.formatted(name, clientPort, String.join("\n", adl), more.isEmpty() ? "}" : more, fdEtms.getPort()));
    kernels.add(name);
  }

  private Client connect() throws IOException {
    Client c = new Client(clientPort);
    clients.add(c);
    return c;
  }

  /** An FSM client stand-in whose printed lines are read back. */
  private static final class Client {
    final Socket socket;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final FsmClientStandIn fsm;
    final List<String> pending = new ArrayList<String>();
    int lines;

    Client(int port) throws IOException {
      socket = new Socket(InetAddress.getLoopbackAddress(), port);
      fsm = new FsmClientStandIn(socket, new PrintStream(out, true));
    }

    void send(String type, int shortData, String data) throws IOException {
      fsm.send(type, shortData, data);
    }

    /** The line of the next message of the type, which must come within five seconds. */
    String next(FSMMsgType type) throws IOException {
      String line = next(type, 5000);
      assertNotNull(line, "no " + type);
      return line;
    }

    /** The line of the next message of the type, or null when none has come within the time. */
    String next(FSMMsgType type, int ms) throws IOException {
      // Lines already read but not yet taken are checked before waiting on the socket.
      String line = take(type);
      if (line == null) {
        // The read timeout bounds how long readReplies can block.
        socket.setSoTimeout(ms);
        fsm.readReplies(type);
        line = take(type);
      }
      return line;
    }

    /**
     * Sends the message every half second until a reply of the type matches, for up to five
     * seconds; returns that reply or null.
     */
    String ask(String type, int shortData, String data, FSMMsgType reply, Predicate<String> match) throws IOException {
      // Each attempt waits up to 500 ms for a reply, for five seconds in all.
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
        send(type, shortData, data);
        String line = next(reply, 500);
        if (line != null && match.test(line))
          return line;
      }
      return null;
    }

    private String take(FSMMsgType type) {
      // The whole output is split again each time. lines counts the lines already scanned, so each
      // one is queued only once.
      String[] all = out.toString().split("\n");
      for (; lines < all.length; lines++)
        if (all[lines].startsWith("read "))
          pending.add(all[lines]);
      // The oldest line of the type is taken. Lines of other types stay queued for later calls.
      for (int i = 0; i < pending.size(); i++)
        if (pending.get(i).startsWith("read " + type + " "))
          return pending.remove(i);
      return null;
    }
  }
}
