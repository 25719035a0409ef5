package com.misarel.fsm.server;

import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMsgService;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The message service, each case through kernels started from ini files.
 */
class MessageJobsTest {

  @TempDir
  Path dir;

  @AfterEach
  void stopKernels() {
    // Stops every kernel MsgTestKernels started, so the next test starts with none running.
    MsgTestKernels.stopAll();
  }

  /** Services of one kernel find each other by name and exchange status messages. */
  @Test
  void routesWithinOneServer() throws Exception {
    // MIN_STATUS_DELAY 0 lets STATUS follow START_STATUS without a wait.
    MsgTestKernels.start(dir, "server", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusSource SOURCE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusWatcher WATCHER
        }
        MSG_SERVICE
        {
        }
        SOURCE
        {
          SERVICE_NAME J1:FSMManager
          MIN_STATUS_DELAY 0
          STATUS_TEXT first
        }
        WATCHER
        {
          SERVICE_NAME J1:UIClient
          FSM_MGR_SVC_NAME J1:FSMManager
        }
        """);
    // The byName maps are filled when the services start, under their SERVICE_NAME.
    MsgStatusWatcher watcher = MsgStatusWatcher.byName.get("J1:UIClient");
    MsgStatusSource source = MsgStatusSource.byName.get("J1:FSMManager");
    try {
      // Finding the FSM manager by its configured name sends START_STATUS; its STATUS comes back.
      assertTrue(until(() -> hasStatus(watcher, "TEXT first"), 5000), "STATUS after START_STATUS");

      // REREAD_CFG makes the source read its block again.
      source.text = null;
      watcher.send(FSMMsgType.REREAD_CFG, source.address(), null);
      assertTrue(until(() -> "first".equals(source.text), 5000), "block read again");

      // After STOP_STATUS a status change reaches nobody.
      MsgTestKernels.assertStatusStops(watcher, source.address(), source);
    } finally {
      watcher.stopKernel();
    }
  }

  /** A UI server kernel connects to the server; exported addresses and messages cross. */
  @Test
  void connectsASecondKernel() throws Exception {
    int port = MsgTestKernels.freePort();
    // The server listens on NIO_RECEIVER; the UI server calls the same port through CALLER.
    MsgStatusSource source = MsgTestKernels.source(dir, ExclusiveFSMMsgService.class, "NIO_RECEIVER 127.0.0.1 " + port,
        "J2:FSMManager", "STATUS_TEXT across");
    MsgStatusWatcher w = MsgTestKernels.watcher(dir, "CALLER 127.0.0.1 " + port, "J2:UIClient",
        "FSM_MGR_SVC_NAME J2:FSMManager");

    assertTrue(until(() -> w.found.contains(source.address()), 5000), "server address seen by the UI server");
    assertTrue(until(() -> source.found.contains(w.address()), 5000), "UI server address seen by the server");
    assertTrue(until(() -> hasStatus(w, "TEXT across"), 5000), "STATUS across the connection");
    // Across the connection the two addresses belong to different routers.
    assertFalse(source.address().sameRouter(w.address()));
  }

  /**
   * Heartbeats go out every HEARTBEAT_INTERVAL seconds; a peer that leaves them unanswered
   * is dropped after HEARTBEAT_TOLERANCE misses, one that answers stays.
   */
  @Test
  void dropsASilentPeer() throws Exception {
    int port = MsgTestKernels.freePort();
    // The watcher's kernel receives, and both peers call it. Interval 1 s with tolerance 2 means
    // two unanswered rounds are allowed.
    MsgStatusWatcher watcher = MsgTestKernels.watcher(dir,
        "HEARTBEAT_INTERVAL 1\nHEARTBEAT_TOLERANCE 2\nRECEIVER 127.0.0.1 " + port, "J3:UIClient",
        "FSM_MGR_SVC_NAME J3S:FSMManager");
    FSMSvcAddress silentAddr = peer("J3S", port, "TEST_SILENT true").address();
    FSMSvcAddress answeringAddr = peer("J3A", port, "").address();
    long start = System.currentTimeMillis();
    assertTrue(until(() -> watcher.found.contains(silentAddr) && watcher.found.contains(answeringAddr), 5000));

    // Requests at 1 s and 2 s go unanswered; the third run, about 3 s in, drops the peer.
    assertTrue(until(() -> watcher.lost.contains(silentAddr), 8000), "silent peer dropped");
    // The lower bound of 1.5 s is kept loose against the expected 3 s so that timing jitter does
    // not fail it.
    assertTrue(System.currentTimeMillis() - start > 1500, "not before the tolerance is used up");
    assertTrue(watcher.lostRouters.contains(silentAddr.getRouterID()), "lostRouters told");
    MsgTestService answeringMsg = MsgTestService.byName.get("J3A:MSG");
    // The answering peer was polled at least twice, so it was kept while being asked, not just
    // never asked.
    assertTrue(answeringMsg.received.stream().filter(x -> x.getCode() == FSMMsgType.HB_REQ.msgVal).count() >= 2);
    assertFalse(watcher.lost.contains(answeringAddr), "answering peer kept");
  }

  /** A message to an address with no route comes back as a NoRouteToHostMessage. */
  @Test
  void returnsUndeliverableMessages() throws Exception {
    int port = MsgTestKernels.freePort();
    MsgStatusSource source = MsgTestKernels.source(dir, FSMMsgService.class, "RECEIVER 127.0.0.1 " + port,
        "J4:FSMManager", "");
    MsgStatusWatcher w = MsgTestKernels.watcher(dir, "CALLER 127.0.0.1 " + port, "J4:UIClient", "");
    FSMSvcAddress there = source.address();
    assertTrue(until(() -> w.found.contains(there), 5000));

    // unknown router; unknown service on the peer router, refused over the connection
    FSMSvcAddress nowhere = new FSMSvcAddress(FSMSvcType.FSM_MGR, 12345L, 1);
    FSMSvcAddress gone = new FSMSvcAddress(FSMSvcType.FSM_MGR, there.getRouterID(), there.getServiceID() + 100);
    w.send(FSMMsgType.START_STATUS, nowhere, null);
    w.send(FSMMsgType.START_STATUS, gone, null);
    // Returned messages are reported to the sender, which records them in lost.
    assertTrue(until(() -> w.lost.contains(nowhere) && w.lost.contains(gone), 5000), "both returned");
  }

  /**
   * A second server on the same receiver address says "A FSM Server is already running on
   * this machine" and exits with -1.
   */
  @Test
  void refusesASecondServer() throws Exception {
    int port = MsgTestKernels.freePort();
    // The first server holds the port until stopAll.
    MsgTestKernels.source(dir, ExclusiveFSMMsgService.class, "RECEIVER 127.0.0.1 " + port,
        "J5:FSMManager", "");
    Path second = dir.resolve("second");
    Files.createDirectories(second);
    // LOG_DIR . and the relative PASSWORD_FILE keep the second server's files inside second.
    Files.writeString(second.resolve("fsm_server.ini"), """
        LOG_DIR .
        LOG_NAME FSM_CTL
        LOG_FLUSHING true
        PASSWORD_FILE password.fsm
        KERNEL
        {
          COMMAND loadCriticalService NORMAL com.misarel.fsm.server.ExclusiveFSMMsgService MSG_SERVICE
        }
        MSG_SERVICE
        {
          RECEIVER 127.0.0.1 %d
        }
        """.formatted(port));
    Process p = null;
    try {
      p = MsgTestKernels.server(second);
      assertTrue(p.waitFor(30, TimeUnit.SECONDS), "second server ends");
      // exit(-1) shows as 255 because a process exit status keeps only the low 8 bits (-1 & 0xFF =
      // 255).
      assertEquals(255, p.exitValue());
      StringBuilder out = new StringBuilder();
      // Every file is read because the log file's full name is not fixed.
      try (Stream<Path> files = Files.list(second)) {
        for (Path f : (Iterable<Path>) files::iterator)
          out.append(Files.readString(f));
      }
      assertTrue(out.toString().contains("A FSM Server is already running on this machine"), out.toString());
    } finally {
      // Kills the process if waitFor timed out, so it cannot keep running after the test.
      if (p != null)
        p.destroyForcibly();
    }
  }

  /** SET_SIMULATION_TIME sent to the message service goes to every connection. */
  @Test
  void relaysSimulationTime() throws Exception {
    int port = MsgTestKernels.freePort();
    MsgStatusWatcher watcher = MsgTestKernels.watcher(dir, "RECEIVER 127.0.0.1 " + port, "J6:UIClient",
        "FSM_MGR_SVC_NAME J6A:FSMManager");
    try {
      for (String name : new String[] { "J6A", "J6B" }) {
        FSMSvcAddress peer = peer(name, port, "").address();
        assertTrue(until(() -> watcher.found.contains(peer), 5000));
      }

      // As ETMSReader does: to the full broadcast address (router 0, service -2).
      long simTime = System.currentTimeMillis() - 3600000L;
      // Without this switch the time is not applied; the finally block turns it off again.
      FlightTime.setCanSwitchToSimTime(true);
      watcher.send(FSMMsgType.SET_SIMULATION_TIME, new FSMSvcAddress(FSMSvcType.FSM_SERVER, 0L, -2), simTime);
      for (String name : new String[] { "J6A:MSG", "J6B:MSG" }) {
        MsgTestService peerMsg = MsgTestService.byName.get(name);
        assertTrue(until(() -> peerMsg.received.stream().anyMatch(x -> x.getCode() == FSMMsgType.SET_SIMULATION_TIME.msgVal), 5000), name);
      }
      // FlightTime is static, so this reads the value the peer services applied in this JVM.
      assertTrue(until(() -> FlightTime.getCurrentSimTime() == simTime, 5000), "applied by the peers");
    } finally {
      FlightTime.setCanSwitchToSimTime(false);
      // -1 means no simulation time, the value the handshake sends when it has none.
      FlightTime.setCurrentSimTime(-1L);
    }
  }

  /** A peer kernel calling the port: a MsgTestService name:MSG with the extra lines, and a source name:FSMManager. */
  private MsgStatusSource peer(String name, int port, String msgLines) throws IOException {
    return MsgTestKernels.source(dir, MsgTestService.class, "SERVICE_NAME " + name + ":MSG\nCALLER 127.0.0.1 " + port
        + "\n" + msgLines, name + ":FSMManager", "");
  }

  private static boolean hasStatus(MsgStatusWatcher w, String line) {
    // String.valueOf turns null data into "null" instead of throwing.
    return w.status.stream().anyMatch(m -> String.valueOf(m.getData()).contains(line));
  }
}
