/*
 * Each test writes an ini file for a kernel with the message service, an FSMManager paired with a
 * ClientRouter on a free loopback port, and the ClientJobsProbe. Client sockets then speak the FSM
 * framing directly to the router. The probe shows the manager's side: its STATUS lines list
 * clients as "CLIENT desc:tag", and it sends messages as a service and runs kernel commands.
 * sessions adds a second manager and router pair with ENCRYPT_CLIENTS on encPort. AfterEach shuts
 * the kernel down through the probe.
 */
package com.misarel.fsm.server.fsm_mgr;

import static com.misarel.fsm.server.MsgTestKernels.freePort;
import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.msg.FSMInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.opsnet.OpsnetInfoDB;
import com.misarel.fsm.server.MsgTestKernels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client handling: FSM clients on loopback sockets reach the FSMManager through the
 * ClientRouter of a kernel started from an ini file, with the shipped data files.
 */
class ClientJobsTest {

  /**
   * Written into the ENC_MANAGER block as ENCRYPT_KEY and expected back as the data of both
   * PASSWORD messages.
   */
  private static final String KEY = "clientKey";

  @TempDir
  Path dir;

  private ClientJobsProbe probe;
  private int port;
  private int encPort;

  @AfterEach
  void stopKernel() {
    // probe stays null if start failed before the probe was looked up.
    if (probe != null)
      probe.command("shutdown");
  }

  /** Version, encryption, identity and removal of clients. */
  @Test
  void sessions() throws Exception {
    start("J1", true);
    try (Client a = new Client(port); Client b = new Client(port); Client e = new Client(encPort)) {
      // Version 15 is accepted with short data 1, while 14 below gets short data 0.
      a.send(FSMMsgType.CDM_VERSION, 15, null);
      FSMMessage version = a.read(FSMMsgType.CDM_VERSION);
      assertEquals(1, version.getShortData());
      // Year, zero-based month and day, hour and minute.
      Calendar now = Calendar.getInstance();
      String date = String.format("%d %02d %02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH),
          now.get(Calendar.DAY_OF_MONTH) - 1);
      assertTrue(version.getDataAsString().matches(date + " \\d\\d \\d\\d"), version.getDataAsString());
      // The tag of the version reply is the one the manager's STATUS later lists after "desk1:".
      int tag = version.getTag();

      a.send(FSMMsgType.CDM_VERSION, 14, null);
      assertEquals(0, a.read(FSMMsgType.CDM_VERSION).getShortData());

      // An id without the FSM: prefix gets short data 1 and one with it gets 0. Both replies carry
      // the AIRLINE_NAME.
      a.send(FSMMsgType.FSM_ID, 0, "XX:desk1");
      FSMMessage id = a.read(FSMMsgType.FSM_ID);
      assertEquals(1, id.getShortData());
      assertEquals("TESTAIR", id.getDataAsString());
      a.send(FSMMsgType.FSM_ID, 0, "FSM:desk1");
      assertEquals(0, a.read(FSMMsgType.FSM_ID).getShortData());
      // STATUS comes asynchronously, so until polls the probe's last status lines.
      assertTrue(until(() -> probe.status().contains("CLIENT desk1:" + tag)), probe.status().toString());

      a.send(FSMMsgType.DEL_FSM_CLIENT, 0, null);
      assertTrue(until(() -> !probe.status().contains("CLIENT desk1:" + tag)), probe.status().toString());

      // A client that closes its socket is removed too.
      int tagB = b.session("desk2");
      // The tag returned by session is the one listed in STATUS, shown by the same "desk2:" check
      // used for desk1.
      assertTrue(until(() -> probe.status().contains("CLIENT desk2:" + tagB)), probe.status().toString());
      b.close();
      assertTrue(until(() -> !probe.status().contains("CLIENT desk2:" + tagB)), probe.status().toString());

      // With ENCRYPT_CLIENTS the key comes in clear, then the connection is encrypted both ways.
      e.send(FSMMsgType.CDM_VERSION, 15, null);
      FSMMessage password = e.read(FSMMsgType.PASSWORD);
      // The clear PASSWORD has short data 1, and its bytes become the key for both directions.
      assertEquals(1, password.getShortData());
      assertEquals(KEY, password.getDataAsString());
      // Must run before the next read, since every later message on this socket is encrypted.
      e.encrypt(password.getByteData());
      FSMMessage encVersion = e.read(FSMMsgType.CDM_VERSION);
      assertEquals(2, encVersion.getShortData());
      assertTrue(encVersion.getDataAsString().startsWith(date), encVersion.getDataAsString());
      // After the key, the version reply (short data 2) and a second PASSWORD (short data 0)
      // arrive encrypted.
      FSMMessage actual = e.read(FSMMsgType.PASSWORD);
      assertEquals(0, actual.getShortData());
      assertEquals(KEY, actual.getDataAsString());
      e.send(FSMMsgType.FSM_ID, 0, "FSM:secure");
      FSMMessage encId = e.read(FSMMsgType.FSM_ID);
      assertEquals(0, encId.getShortData());
      assertEquals("SECAIR", encId.getDataAsString());
      // Another version is still unknown.
      e.send(FSMMsgType.CDM_VERSION, 14, null);
      assertEquals(0, e.read(FSMMsgType.CDM_VERSION).getShortData());
      // raw keeps the bytes as received, before decryption, so readable date or airline text would
      // mean a block went unencrypted.
      assertFalse(e.raw().contains(date) || e.raw().contains("SECAIR"), "data blocks are encrypted");
    }
  }

  /** The three databases from the shipped files, and the re-send after the daily reload. */
  @Test
  void referenceData() throws Exception {
    start("J2", false);
    try (Client a = new Client(port)) {
      a.session("desk");
      a.send(FSMMsgType.REQ_AIRPORT_INFO_DB, 0, null);
      AirportInfoDB airports = (AirportInfoDB) a.object(FSMMsgType.REQ_AIRPORT_INFO_DB);
      // Both lists come back sorted, so the string comparison fixes their order as well as their
      // content.
      assertEquals("[ATL, BOS, DFW, EWR, JFK, LAX, LGA, ORD, SFO]", airports.getAirportList().toString());
      assertEquals("ZNY", airports.getAirportInfo("JFK").getCenter());
      a.send(FSMMsgType.REQ_CENTER_INFO_DB, 0, null);
      CenterInfoDB centers = (CenterInfoDB) a.object(FSMMsgType.REQ_CENTER_INFO_DB);
      assertEquals("[ZAU, ZBW, ZFW, ZLA, ZNY, ZOA, ZTL]", centers.getCenterList().toString());
      assertEquals("New York Center", centers.getCenterInfo("ZNY").getName());
      a.send(FSMMsgType.REQ_OPSNET_INFO_DB, 0, null);
      OpsnetInfoDB opsnet = (OpsnetInfoDB) a.object(FSMMsgType.REQ_OPSNET_INFO_DB);
      assertEquals("[Equipment, Volume, Weather]", new TreeSet<String>(opsnet.getConditions().keySet()).toString());
      assertEquals(9, opsnet.getTerminals().size());

      // The file changes; the daily task re-reads it and sends the new database again.
      Path file = dir.resolve("airports.dat");
      // Inserts a PHL line before the END_AIRPORTS marker, leaving the rest of the file as
      // shipped.
      Files.writeString(file, Files.readString(file).replace("END_AIRPORTS", "PHL ZNY 36 39.87 -75.24\nEND_AIRPORTS"));
      // Runs the reload task directly on the kernel's FSMManager. The client then reads the
      // re-sent database without asking again.
      new StaticDataReloadTask(probe.service(FSMManager.class)).run();
      AirportInfoDB reloaded = (AirportInfoDB) a.object(FSMMsgType.REQ_AIRPORT_INFO_DB);
      assertTrue(reloaded.getAirportList().contains("PHL"), reloaded.getAirportList().toString());
    }
  }

  /** A service's text reaches every client, FORCE_EXIT only its own. */
  @Test
  void textAndForceExit() throws Exception {
    start("J3", false);
    try (Client a = new Client(port); Client b = new Client(port)) {
      int tagA = a.session("deskA");
      b.session("deskB");
      // The probe addresses the manager itself with tag 0 and short data 1, and every client of
      // the router gets the text.
      probe.send(FSMMsgType.SEND_TEXT_MSG, probe.fsmManager(), 0, 1, "going down at noon");
      assertEquals("going down at noon", a.read(FSMMsgType.SEND_TEXT_MSG).getDataAsString());
      assertEquals("going down at noon", b.read(FSMMsgType.SEND_TEXT_MSG).getDataAsString());

      // The FSMManager's tag for a client: its router's tag (0, the first router) above the client's.
      FSMSvcAddress toClients = new FSMSvcAddress(FSMSvcType.FSM, probe.fsmManager());
      // With tagA equal to 3, the tag is 0 in the top byte ORed with 3, which is 3, so only a is
      // addressed.
      probe.send(FSMMsgType.FORCE_EXIT, toClients, (0 << 24) | tagA, 0, null);
      assertEquals(FSMMsgType.FORCE_EXIT, a.read().getType());
      // b receives nothing within 500 ms, so its read times out.
      assertThrows(SocketTimeoutException.class, () -> b.read(500));
    }
  }

  /** The status lists the clients; a lost client router takes its clients with it. */
  @Test
  void statusAndLostRouter() throws Exception {
    start("J4", false);
    try (Client a = new Client(port); Client b = new Client(port)) {
      int tagA = a.session("deskA");
      int tagB = b.session("deskB");
      assertTrue(until(() -> probe.status().containsAll(Arrays.asList("CLIENT deskA:" + tagA, "CLIENT deskB:" + tagB))),
          probe.status().toString());

      // Unloading the router closes its client sockets, so a's next read ends with EOF instead of
      // a message.
      probe.command("unloadService", probe.service(ClientRouter.class));
      assertThrows(EOFException.class, () -> a.read(2000));
      // The FSMManager learns of the loss when its next message finds no route.
      probe.send(FSMMsgType.SEND_TEXT_MSG, probe.fsmManager(), 0, 1, "anyone there?");
      // Once no client line is left, the manager has dropped every client of the lost router.
      assertTrue(until(() -> probe.status().stream().noneMatch(s -> s.startsWith("CLIENT"))), probe.status().toString());
    }
  }

  /**
   * Starts a kernel with the message service, an FSMManager with its ClientRouter on a free
   * loopback port, the probe and, if asked, a second pair with ENCRYPT_CLIENTS.
   */
  private void start(String site, boolean encrypted) throws Exception {
    // Copies the shipped data files into the temp dir, so referenceData can edit airports.dat
    // without touching config.
    for (String name : new String[] { "airports.dat", "center.dat", "opsnet.dat" })
      Files.copy(Paths.get("config", name), dir.resolve(name));
    // Both ports are taken even when encrypted is false; encPort is then unused.
    port = freePort();
    encPort = freePort();
    StringBuilder ini = new StringBuilder("KERNEL\n{\n");
    ini.append("  COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE\n");
    ini.append("  COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.FSMManager FSM_MANAGER\n");
    ini.append("  COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.ClientRouter CLIENT_ROUTER\n");
    if (encrypted) {
      ini.append("  COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.FSMManager ENC_MANAGER\n");
      ini.append("  COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.ClientRouter ENC_ROUTER\n");
    }
    ini.append("  COMMAND loadService NORMAL com.misarel.fsm.server.fsm_mgr.ClientJobsProbe PROBE\n}\n");
    ini.append("MSG_SERVICE\n{\n}\n");
    ini.append(pair("FSM_MANAGER", "CLIENT_ROUTER", site, "TESTAIR", port, ""));
    if (encrypted)
      ini.append(pair("ENC_MANAGER", "ENC_ROUTER", site + "ENC", "SECAIR", encPort,
          "  ENCRYPT_CLIENTS true\n  ENCRYPT_KEY " + KEY + "\n"));
    // The probe's FSM_MGR_SVC_NAME names the plain manager, so its STATUS lines come from that
    // manager and not from ENC_MANAGER.
    ini.append("PROBE\n{\n  SERVICE_NAME " + site + ":UIManager\n  FSM_MGR_SVC_NAME " + site + ":FSMManager\n}\n");
    MsgTestKernels.start(dir, "fsm_server", ini.toString());
    // byName is filled in newMessageInterface, so the probe is present here once its message
    // interface has been given to it.
    probe = ClientJobsProbe.byName.get(site + ":UIManager");
    // The manager's first STATUS shows that the routers know it too.
    assertTrue(until(() -> probe.fsmStatus != null), "FSMManager found");
  }

  private String pair(String mgrBlock, String routerBlock, String site, String airline, int port, String extra) {
    return mgrBlock + "\n{\n  SERVICE_NAME " + site + ":FSMManager\n  AIRLINE_NAME " + airline + "\n"
        + "  MIN_STATUS_DELAY 0\n" + extra
        + "  AIRPORTS_FILE " + dir.resolve("airports.dat") + "\n  CENTER_FILE " + dir.resolve("center.dat") + "\n"
        + "  OPSNET_FILE " + dir.resolve("opsnet.dat") + "\n}\n"
        + routerBlock + "\n{\n  SERVICE_NAME " + site + ":ClientRouter\n  PORT 127.0.0.1 " + port + "\n"
        + "  FSM_MGR_SVC_NAME " + site + ":FSMManager\n}\n";
  }

  /** An FSM client on a loopback socket, framing with the project's streams; keeps the raw input. */
  private static final class Client implements AutoCloseable {

    private final Socket socket;
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    private final FSMInputStream in;
    private final FSMOutputStream out;

    Client(int port) throws IOException {
      socket = new Socket(InetAddress.getLoopbackAddress(), port);
      // Copies every byte taken from the socket into raw before FSMInputStream decrypts or parses
      // it.
      InputStream tee = new FilterInputStream(socket.getInputStream()) {
        public int read() throws IOException {
          int b = super.read();
          if (b >= 0)
            raw.write(b);
          return b;
        }

        public int read(byte[] buf, int off, int len) throws IOException {
          int n = super.read(buf, off, len);
          // n is -1 at end of stream and can be 0, and neither adds anything to raw.
          if (n > 0)
            raw.write(buf, off, n);
          return n;
        }
      };
      in = new FSMInputStream(tee, true);
      out = new FSMOutputStream(socket.getOutputStream(), true);
    }

    void send(FSMMsgType type, int shortData, String data) throws IOException {
      out.writeMessage(new FSMMessage(type, FSMSvcType.FSM, FSMSvcType.FSM_MGR, 0, shortData, data));
    }

    FSMMessage read(int ms) throws IOException {
      // The timeout applies to this read. If no message arrives in time, a SocketTimeoutException
      // reaches the caller.
      socket.setSoTimeout(ms);
      return in.readMessage();
    }

    FSMMessage read() throws IOException {
      return read(5000);
    }

    /** Reads past other messages up to the first of the type. */
    FSMMessage read(FSMMsgType type) throws IOException {
      FSMMessage msg;
      // Skips messages of other types. If the wanted type never comes, the 5-second read throws a
      // timeout.
      while ((msg = read()).getType() != type)
        ;
      return msg;
    }

    Object object(FSMMsgType type) throws Exception {
      byte[] data = read(type).getByteData();
      // The byte data is a Java-serialized object, decoded here into the database the test casts
      // it to.
      return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    }

    /** Version 15 and FSM_ID; returns the tag the router gave this client. */
    int session(String desc) throws IOException {
      send(FSMMsgType.CDM_VERSION, 15, null);
      // The tag comes from the version reply. The FSM_ID reply is read just to wait until the
      // router has taken the id.
      int tag = read(FSMMsgType.CDM_VERSION).getTag();
      send(FSMMsgType.FSM_ID, 0, "FSM:" + desc);
      read(FSMMsgType.FSM_ID);
      return tag;
    }

    void encrypt(byte[] key) {
      in.enableEncryption(key);
      out.enableEncryption(key);
    }

    String raw() {
      // ISO_8859_1 maps each byte to one char, so ASCII text can be searched in arbitrary
      // encrypted bytes.
      return new String(raw.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void close() throws IOException {
      socket.close();
    }
  }
}
