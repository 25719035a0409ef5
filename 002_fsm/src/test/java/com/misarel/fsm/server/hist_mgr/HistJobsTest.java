package com.misarel.fsm.server.hist_mgr;

import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.FSMDataDB;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.server.MsgTestKernels;
import com.misarel.fsm.stubs.client.FsmClientStandIn;
import com.misarel.fsm.stubs.etms.EtmsStandIn;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Historical data: a HistManager loaded from an ini file with a FSMManager, a ClientRouter and
 * an ADLManager fed by the ETMS stand-in (stubs/etms), with the FSM client stand-in as the client.
 */
class HistJobsTest {

  private static final Path ADL = Paths.get("../stubs/etms/data/JFK___.lcdm.adl");
  /**
   * The path under FLIGHT_DATA_DIR where the HistManager in startServer archives JFK. It matches
   * the 2024/May/12 the ADL times fall on.
   */
  private static final String ARCHIVE = "flight_data/2024/May/12/jfk.apt.dat.gz";

  @TempDir
  Path dir;
  private EtmsStandIn etms;
  private HistProbe probe;
  private int clientPort;
  private Socket socket;
  private FsmClientStandIn client;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private int lines;

  @AfterEach
  void stop() throws IOException {
    // Each resource is null-checked because a test can fail before it has opened all of them.
    if (socket != null)
      socket.close();
    if (probe != null)
      probe.shutdownKernel();
    if (etms != null)
      etms.close();
  }

  /** The first update whole, the later ones as deltas in order, ops_info, the workers. */
  @Test
  void archivesTheUpdatesOfTheAdlManager() throws Exception {
    startServer("A1");
    adls("12084500", "12090000", "12091500", "12093000");
    String text = archive();
    // The lazy [^!]*? pairs each START_UPDATE with the first START_ARRIVALS after it, so each
    // entry is "update time:arrival count".
    Matcher m = Pattern.compile("START_UPDATE (\\d+)[^!]*?START_ARRIVALS (\\d+)").matcher(text);
    List<String> updates = new ArrayList<String>();
    while (m.find())
      updates.add(m.group(1) + ":" + m.group(2));
    // The first update is written whole, with the ADL's 2 arrivals. Each later ADL adds one
    // flight, so each later update holds only that 1 arrival. Nothing here proves it is a delta.
    assertEquals("[12083000:2, 12084500:1, 12090000:1, 12091500:1, 12093000:1]", updates.toString());
    // The archive separates fields with tabs, whereas the ADL lines from adl() use spaces.
    assertTrue(text.contains("UAL3\tUAL3\tJFK"), "the delta of 0915 holds the flight added then");

    try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dir.resolve("flight_data/2024/May/12/ops_info")))) {
      assertEquals("GDP 12/1400 12/2000", ((Hashtable<?, ?>) in.readObject()).get("jfk.apt").toString());
    }
    // until keeps polling because the worker threads may not all be running yet. The 3 comes from
    // NUM_WORKER_THREADS 3 in startServer.
    assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().startsWith("HistMgrAI:")).count() == 3), "NUM_WORKER_THREADS workers");
  }

  /** The monitor and archive lists go to the ADL manager, the database is asked of the FSMManager. */
  @Test
  void sendsItsListsAndAsksForTheAirportDatabase() throws Exception {
    MsgTestKernels.start(dir, "H2", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.hist_mgr.HistProbe ADL
          COMMAND loadService NORMAL com.misarel.fsm.server.hist_mgr.HistProbe FSM
          COMMAND loadService NORMAL com.misarel.fsm.server.hist_mgr.HistManager HIST_MANAGER
        }
        MSG_SERVICE
        {
        }
        ADL
        {
          SERVICE_NAME H2:ADLManager
        }
        FSM
        {
          SERVICE_NAME H2:FSMManager
        }
        HIST_MANAGER
        {
          SERVICE_NAME H2:HistManager
          MONITOR_AIRPORT jfk
          MONITOR_AIRPORT ORD
          ARCHIVE_AIRPORT JFK
          ARCHIVE_AIRPORT ***.FCA
          FLIGHT_DATA_DIR %s
        }
        """.formatted(dir));
    probe = HistProbe.byName.get("H2:ADLManager");
    FSMMessage mon = probe.next(FSMMsgType.MON_AIRPORT);
    assertEquals(1, mon.getShortData());
    // The lowercase "jfk" comes back uppercased.
    assertEquals("[JFK, ORD]", mon.getData().toString());
    FSMMessage arc = probe.next(FSMMsgType.ARC_AIRPORT);
    assertEquals(1, arc.getShortData());
    // JFK gains the .APT suffix, while ***.FCA goes through unchanged.
    assertEquals("[JFK.APT, ***.FCA]", arc.getData().toString());
    assertNotNull(HistProbe.byName.get("H2:FSMManager").next(FSMMsgType.REQ_AIRPORT_INFO_DB));
  }

  /** REQ_AIRPORT_LIST for an element and dates, REQ_HISTORICAL_DATA_DIR down to the days. */
  @Test
  void listsTheArchive() throws Exception {
    startServer("A3");
    connect();
    // Days 1 to 31 of May include the 12th. Each entry is the file path followed by its ops_info
    // text.
    assertTrue(airportList("jfk", 1, 31).endsWith("data=java.util.Collections$UnmodifiableSortedSet "
        + "[2024/May/12/jfk.apt.dat.gz/GDP 12/1400 12/2000]"));
    // short=0 with nothing else is the empty answer, since no archived day comes on or after the
    // 13th.
    assertTrue(airportList("jfk", 13, 31).startsWith("read AIRPORT_LIST short=0 "), "nothing after the 12th");
    FSMMsgType dirs = FSMMsgType.REQ_HISTORICAL_DATA_DIR;
    assertTrue(ask("REQ_HISTORICAL_DATA_DIR@HIST_MGR", 0, null, dirs).endsWith(" [2024]"));
    assertTrue(ask("REQ_HISTORICAL_DATA_DIR@HIST_MGR", 0, "2024", dirs).endsWith(" [2024/May]"));
    assertTrue(ask("REQ_HISTORICAL_DATA_DIR@HIST_MGR", 0, "2024 May", dirs).endsWith(" [2024/May/12]"));
  }

  /** CHOOSE_HIST at a time, UPDATE forward and back, RESET, NO_AIRPORT, DEL_FSM_CLIENT. */
  @Test
  void replaysTheArchive() throws Exception {
    startServer("A4");
    adls("12084500", "12090000");
    connect();
    FSMMsgType update = FSMMsgType.AIRPORT_UPDATE;
    // The short data is ddHHmm: 120845 means the 12th at 08:45.
    assertTrue(ask("CHOOSE_HIST@HIST_MGR", 120845, "2024/May/12/jfk.apt.dat", update)
        .matches("read AIRPORT_UPDATE short=0 tag=\\d+ from HIST_MGR data=.*Airport JFK 12/0845"));
    assertTrue(ask("UPDATE@HIST_MGR", 120900, null, update).endsWith("Airport JFK 12/0900"));
    assertTrue(ask("UPDATE@HIST_MGR", 120845, null, update).endsWith("Airport JFK 12/0845"));
    // RESET goes back to the first archived update, 0830, whatever the current position.
    assertTrue(ask("RESET@HIST_MGR", 0, null, update).endsWith("Airport JFK 12/0830"));
    // There is no archive for the 13th, so the answer is NO_AIRPORT.
    assertNotNull(ask("CHOOSE_HIST@HIST_MGR", 9999, "2024/May/13/jfk.apt.dat", FSMMsgType.NO_AIRPORT));

    // The shorter timeout bounds the wait for a reply that should never come.
    socket.setSoTimeout(1000);
    client.send("DEL_FSM_CLIENT@HIST_MGR", 0, null);
    assertNull(ask("UPDATE@HIST_MGR", 120900, null, update), "the replay ended with DEL_FSM_CLIENT");
  }

  /** A client whose connection ends during a replay has its replay ended. */
  @Test
  void endsTheReplayOfAClientThatHasGone() throws Exception {
    startServer("A6");
    connect();
    String line = ask("CHOOSE_HIST@HIST_MGR", 120830, "2024/May/12/jfk.apt.dat", FSMMsgType.AIRPORT_UPDATE);
    // The replay thread is named HistMgrClient followed by the tag of the CHOOSE_HIST reply.
    String replay = "HistMgrClient" + line.replaceAll(".* tag=(\\d+) .*", "$1");
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(replay)), replay);
    socket.close();
    assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(replay))),
        "the replay ended with its client");
  }

  /** The status lists the archived elements. */
  @Test
  void statusListsTheArchivedElements() throws Exception {
    startServer("A5");
    assertTrue(until(() -> probe.found(FSMSvcType.HIST_MGR)));
    probe.send(FSMMsgType.START_STATUS, FSMSvcType.HIST_MGR);
    assertEquals("APT JFK", ((List<?>) probe.next(FSMMsgType.STATUS).getData()).get(0));
  }

  /** An update written with writePrunedUpdate and later ones with generateDelta read back as sent. */
  @Test
  void deltaRoundTrip() throws Exception {
    SysInfo.createMainInfo("HistJobsTest", Log.getSystemLog());
    FSMDataDB.setFltDataDir(dir.toString());
    HistoricalArchiver archiver = new HistoricalArchiver();
    // ZIP_FILE true makes the archiver write the .dat.gz file that the read loop opens.
    archiver.evalConfigParam(new ConfigParam("ZIP_FILE", "true"));
    // A changed ETA, then a dropped flight and a new AAR.
    Airport[] sent = { airport(adl("12083000", 0)), airport(adl("12084500", 1).replace("E121700", "E121730")),
      airport(adl("12090000", 2).replace("AAL123 AAL123 JFK ORD P121400 E121600\n", "")
          .replace("ARRIVALS 4", "ARRIVALS 3").replace("40\nEND_AAR", "36\nEND_AAR")) };
    // All three go to the same file in order. The first is written whole and the later ones
    // against the one before.
    for (Airport a : sent)
      archiver.archiveAirport(a, new FSMMessage(FSMMsgType.AIRPORT_UPDATE, FSMSvcType.ADL_MGR, FSMSvcType.HIST_MGR, 0, 1, a), false);
    for (int i = 0; i < sent.length; i++) {
      Airport read = new Airport("JFK");
      assertTrue(read.openFile(dir.resolve("2024/May/12/jfk.apt.dat.gz").toString(), null, false));
      // Each update is found by its own update time, so the order of the reads does not matter.
      assertTrue(read.readAscii(sent[i].getUpdateTime()));
      read.closeFile();
      // The comparison goes through the written text because the test has no other way to compare
      // two Airports.
      assertEquals(written(sent[i], "sent" + i), written(read, "read" + i), sent[i].toString());
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Starts the ETMS stand-in with the JFK ADL and a kernel with the FSMManager, the ClientRouter,
   * the ADLManager, the HistManager monitoring and archiving JFK, and the probe as UI manager;
   * waits until the first ADL is archived.
   */
  private void startServer(String site) throws Exception {
    // createDirectory throws if the directory exists, so startServer runs once per test.
    Files.createDirectory(dir.resolve("etms"));
    Files.writeString(dir.resolve("etms/JFK___.lcdm.adl"), adl("12083000", 0));
    etms = new EtmsStandIn(0, dir.resolve("etms").toFile(), null, new PrintStream(new ByteArrayOutputStream()));
    clientPort = MsgTestKernels.freePort();
    MsgTestKernels.start(dir, site, """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.FSMManager FSM_MANAGER
          COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.ClientRouter CLIENT_ROUTER
          COMMAND loadService NORMAL com.misarel.fsm.server.etms_mgr.adl_mgr.ADLManager ADL_MANAGER
          COMMAND loadService NORMAL com.misarel.fsm.server.hist_mgr.HistManager HIST_MANAGER
          COMMAND loadService NORMAL com.misarel.fsm.server.hist_mgr.HistProbe PROBE
        }
        MSG_SERVICE
        {
        }
        FSM_MANAGER
        {
          SERVICE_NAME %1$s:FSMManager
          AIRPORTS_FILE config/airports.dat
          CENTER_FILE config/center.dat
          OPSNET_FILE config/opsnet.dat
        }
        CLIENT_ROUTER
        {
          SERVICE_NAME %1$s:ClientRouter
          PORT 127.0.0.1 %2$d
          HIST_MGR_SVC_NAME %1$s:HistManager
        }
        ADL_MANAGER
        {
          SERVICE_NAME %1$s:ADLManager
          ETMS_CONNECTION_INFO 127.0.0.1 %3$d
          CLIENT_TAG 1
          AOC_USERID FSM
          ADL_REPORTS %4$s/adl
        }
        HIST_MANAGER
        {
          SERVICE_NAME %1$s:HistManager
          MIN_STATUS_DELAY 0
          MONITOR_AIRPORT JFK
          ARCHIVE_AIRPORT JFK
          FLIGHT_DATA_DIR %4$s/flight_data
          NUM_WORKER_THREADS 3
          ARCHIVER com.misarel.fsm.server.hist_mgr.HistoricalArchiver
          {
            ZIP_FILE true
          }
        }
        PROBE
        {
          SERVICE_NAME %1$s:UIManager
        }
        """.formatted(site, clientPort, etms.getPort(), dir));
    probe = HistProbe.byName.get(site + ":UIManager");
    // archive() returns "" while the gzip cannot be read whole, so until keeps polling.
    assertTrue(until(() -> archive().contains("END_UPDATE 12083000")), "first ADL archived");
  }

  /** The JFK ADL at the time (ddHHmmss) with n more arrivals UAL1..UALn. */
  private static String adl(String time, int n) throws IOException {
    // The base ADL holds 2 arrivals, so the count is 2 + n. For example, n = 3 gives
    // START_ARRIVALS 5 followed by UAL1..UAL3 with ETAs E121801..E121803.
    StringBuilder arrivals = new StringBuilder("START_ARRIVALS " + (2 + n));
    for (int i = 1; i <= n; i++)
      arrivals.append("\nUAL").append(i).append(" UAL").append(i).append(" JFK DEN P121600 E12180").append(i);
    // Every occurrence of the base time is replaced, not just the header.
    return Files.readString(ADL).replace("12083000", time).replace("START_ARRIVALS 2", arrivals);
  }

  /** ETMS sends the ADLs one after the other, each with one more arrival; waits for the last in the archive. */
  /** Sends each ADL once the one before it is archived, as ETMS sends them minutes apart. */
  private void adls(String... times) throws Exception {
    for (int i = 0; i < times.length; i++) {
      // The same file is overwritten each time. Step i carries i + 1 added flights, one more than
      // the step before.
      Files.writeString(dir.resolve("etms/JFK___.lcdm.adl"), adl(times[i], i + 1));
      etms.command("adl JFK___.lcdm.adl");
      String end = "END_UPDATE " + times[i];
      assertTrue(until(() -> archive().contains(end)), end);
    }
  }

  /** The archive's text; empty while it cannot be read whole. */
  private String archive() {
    // A read that runs while the archiver is still writing can end early and throw, which gives
    // "".
    try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve(ARCHIVE)))) {
      return new String(in.readAllBytes());
    } catch (IOException e) {
      return "";
    }
  }

  private static Airport airport(String adl) {
    Airport a = new Airport("JFK");
    a.openFile(new StringReader(adl), false);
    a.readAscii();
    a.closeFile();
    return a;
  }

  /** The airport's update as writePrunedUpdate writes it, without the flights it keeps as dropped. */
  private String written(Airport a, String name) throws IOException {
    a.writePrunedUpdate(dir.toString(), name);
    String s = Files.readString(dir.resolve(name));
    // (?s) lets the match span lines. The greedy .* runs to the last END_DROPPED_ARRIVALS.
    return s.substring(s.indexOf("START_UPDATE")).replaceAll("(?s)START_DROPPED_ARRIVALS.*END_DROPPED_ARRIVALS\\n", "");
  }

  private void connect() throws IOException {
    socket = new Socket(InetAddress.getLoopbackAddress(), clientPort);
    // This makes a read wait at most 5 s for a reply.
    socket.setSoTimeout(5000);
    client = new FsmClientStandIn(socket, new PrintStream(printed, true));
  }

  /** Sends; returns the printed line of the first reply of the type, null when none comes in time. */
  private String ask(String type, int shortData, String data, FSMMsgType reply) throws IOException {
    client.send(type, shortData, data);
    return reply(reply);
  }

  private String reply(FSMMsgType type) throws IOException {
    client.readReplies(type);
    // printed keeps every line ever printed. The field lines marks how far earlier calls have
    // read, so each reply is returned only once.
    String[] all = printed.toString().split("\n");
    while (lines < all.length)
      if (all[lines++].startsWith("read " + type + " "))
        return all[lines - 1];
    return null;
  }

  /** REQ_AIRPORT_LIST for the element from day d1 to d2 of May 2024, its binary data in hex as a user types it. */
  private String airportList(String elem, int d1, int d2) throws IOException {
    // The element's bytes come first, then six 8-digit hex ints: d1, month 5, year 2024, d2, 5,
    // 2024. For example, jfk with days 1 and 31 gives 0x6a666b00000001000000050000 07E8... with
    // 2024 written as 000007E8.
    String data = "0x" + HexFormat.of().formatHex(elem.getBytes()) + "%08X%08X%08X%08X%08X%08X".formatted(d1, 5, 2024, d2, 5, 2024);
    return ask("REQ_AIRPORT_LIST@HIST_MGR", elem.length(), data, FSMMsgType.AIRPORT_LIST);
  }
}
