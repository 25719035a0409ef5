package com.misarel.fsm.server;

import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.AirportInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.ControlledElement;
import com.misarel.fsm.lib.airport.ElementDefinition;
import com.misarel.fsm.lib.airport.FcaInfo;
import com.misarel.fsm.lib.airport.FlightQueue;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.center.CenterInfo;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgService;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.opsnet.ConditionInfo;
import com.misarel.fsm.lib.opsnet.OpsnetInfoDB;
import com.misarel.genlib.message.MessageAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the message service: how addresses match, and which peers the handshake refuses.
 */
class MessageRulesTest {

  /** The classes FSMMsgService.checkProtocol compares, in its order. */
  private static final Class<?>[] CHECKED = { ProgramRate.class, FSMFlightRecord.class, FlightTime.class,
    FlightRecord.class, FlightQueue.class, ControlledElement.class, ElementDefinition.class, ArrivalAirport.class,
    Airport.class, CenterInfoDB.class, CenterInfo.class, AirportInfoDB.class, AirportInfo.class, FcaInfo.class,
    OpsnetInfoDB.class, ConditionInfo.class };

  @TempDir
  static Path dir;
  /**
   * One server and port serve every test in this class.
   */
  static int port;
  static MsgStatusSource source;

  @BeforeAll
  static void startServer() throws Exception {
    port = MsgTestKernels.freePort();
    source = MsgTestKernels.source(dir, FSMMsgService.class, "RECEIVER 127.0.0.1 " + port, "R:FSMManager",
        "MIN_STATUS_DELAY 0\nSTATUS_TEXT rules");
  }

  @AfterAll
  static void stopServer() {
    MsgTestKernels.stopAll();
  }

  /**
   * The address built from the export callback, with the service type of its *_SVC_NAME key, matches
   * the source of the messages from another router, so STOP_STATUS from there ends the status.
   */
  @Test
  void matchesAddressesByRouterAndService() throws Exception {
    MsgStatusWatcher watcher = MsgTestKernels.watcher(dir, "CALLER 127.0.0.1 " + port, "R:UIClient",
        "FSM_MGR_SVC_NAME R:FSMManager");
    assertTrue(until(() -> !watcher.status.isEmpty(), 5000), "STATUS from the other router");
    FSMSvcAddress found = watcher.found.stream().filter(a -> a.getName().equals("R:FSMManager")).findFirst().get();
    FSMMessage status = watcher.status.get(0);
    // Looking up by the message source proves equals and hashCode agree with the exported address.
    Map<MessageAddress, String> byAddress = new HashMap<MessageAddress, String>();
    byAddress.put(found, "found");
    assertEquals("found", byAddress.get(status.getSrc()));

    MsgTestKernels.assertStatusStops(watcher, found, source);
  }

  /**
   * A peer with the handshake of this version is taken (after it the server sends messages); one
   * with another genlib version, other serialized classes or a simulation time it cannot follow is
   * refused.
   */
  @Test
  void handshakeRefusesAMismatchedPeer() throws Exception {
    assertTrue(handshake("3.0.0", 0, -1L), "message after the handshake");
    assertFalse(handshake("2.9.9", 0, -1L), "another genlib version");
    assertFalse(handshake("3.0.0", 1, -1L), "other serialVersionUIDs");
    assertFalse(handshake("3.0.0", 0, System.currentTimeMillis()), "a simulation time");
  }

  /**
   * Plays a peer's side of FSMMsgService.checkProtocol against the server with the given genlib
   * version, serialVersionUID offset and simulation time. True when the server then sends a
   * message, false when it closes the connection.
   */
  private static boolean handshake(String genlib, long uidOffset, long simTime) throws Exception {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
      // A read timeout is not caught below, so a server that neither answers nor closes fails the
      // test.
      s.setSoTimeout(5000);
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      DataInputStream in = new DataInputStream(s.getInputStream());
      // the server may close as soon as it reads a value that differs, while the rest is written
      try {
        // The server echoes this first int, and it is checked below.
        out.writeInt(-15);
        writeString(out, "13.3");
        writeString(out, genlib);
        for (Class<?> c : CHECKED)
          out.writeLong(c.getField("serialVersionUID").getLong(null) + uidOffset);
        out.writeLong(simTime);
        out.flush();
        assertEquals(-15, in.readInt());
        // Skips the server's two strings as int length plus 2 bytes per char: 4 + 8 + 4 + 10 = 26
        // bytes. This assumes the server sends strings of the same lengths.
        in.skipNBytes(4 + 2 * "13.3".length() + 4 + 2 * "3.0.0".length());
        // Skips 16 serialVersionUIDs and the simulation time: 8 × 17 = 136 bytes.
        in.skipNBytes(8 * CHECKED.length + 8);
        // The first int after the handshake is a message length; a positive one means a message
        // followed.
        int len = in.readInt();
        return len > 0;
      } catch (EOFException | java.net.SocketException e) {
        return false;
      }
    }
  }

  /**
   * Writes an int char count, then UTF-16 chars of 2 bytes each, the layout the skips above
   * assume.
   */
  private static void writeString(DataOutputStream out, String s) throws IOException {
    out.writeInt(s.length());
    out.writeChars(s);
  }
}
