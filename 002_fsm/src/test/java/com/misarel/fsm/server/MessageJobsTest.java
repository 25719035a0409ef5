package com.misarel.fsm.server;

import static com.misarel.fsm.server.MsgTestKernels.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the message service (issue 4), each through kernels started from ini files.
 */
class MessageJobsTest {

  @TempDir
  Path dir;

  /** Job 1: services of one kernel find each other by name and exchange status messages. */
  @Test
  void routesWithinOneServer() throws Exception {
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
      watcher.send(FSMMsgType.STOP_STATUS, source.address(), null);
      Thread.sleep(300);
      int seen = watcher.status.size();
      source.text = "second";
      source.statusChanged();
      Thread.sleep(500);
      assertEquals(seen, watcher.status.size(), "no STATUS after STOP_STATUS");
    } finally {
      watcher.stopKernel();
    }
  }

  /** Job 2: a UI server kernel connects to the server; exported addresses and messages cross. */
  @Test
  void connectsASecondKernel() throws Exception {
    int port = MsgTestKernels.freePort();
    MsgTestKernels.start(dir, "server", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.server.ExclusiveFSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusSource SOURCE
        }
        MSG_SERVICE
        {
          NIO_RECEIVER 127.0.0.1 %d
        }
        SOURCE
        {
          SERVICE_NAME J2:FSMManager
          STATUS_TEXT across
        }
        """.formatted(port));
    MsgStatusSource source = MsgStatusSource.byName.get("J2:FSMManager");
    MsgStatusWatcher watcher = null;
    try {
      MsgTestKernels.start(dir, "ui_server", """
          KERNEL
          {
            COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
            COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusWatcher WATCHER
          }
          MSG_SERVICE
          {
            CALLER 127.0.0.1 %d
          }
          WATCHER
          {
            SERVICE_NAME J2:UIClient
            FSM_MGR_SVC_NAME J2:FSMManager
          }
          """.formatted(port));
      watcher = MsgStatusWatcher.byName.get("J2:UIClient");
      MsgStatusWatcher w = watcher;

      assertTrue(until(() -> w.found.contains(source.address()), 5000), "server address seen by the UI server");
      assertTrue(until(() -> source.found.contains(w.address()), 5000), "UI server address seen by the server");
      assertTrue(until(() -> hasStatus(w, "TEXT across"), 5000), "STATUS across the connection");
      assertFalse(source.address().sameRouter(w.address()));
    } finally {
      if (watcher != null)
        watcher.stopKernel();
      source.stopKernel();
    }
  }

  /**
   * Job 3: heartbeats go out every HEARTBEAT_INTERVAL seconds; a peer that leaves them unanswered
   * is dropped after HEARTBEAT_TOLERANCE misses, one that answers stays.
   */
  @Test
  void dropsASilentPeer() throws Exception {
    int port = MsgTestKernels.freePort();
    MsgTestKernels.start(dir, "server", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusWatcher WATCHER
        }
        MSG_SERVICE
        {
          HEARTBEAT_INTERVAL 1
          HEARTBEAT_TOLERANCE 2
          RECEIVER 127.0.0.1 %d
        }
        WATCHER
        {
          SERVICE_NAME J3:UIClient
          FSM_MGR_SVC_NAME J3S:FSMManager
        }
        """.formatted(port));
    MsgStatusWatcher watcher = MsgStatusWatcher.byName.get("J3:UIClient");
    MsgStatusSource silent = null;
    MsgStatusSource answering = null;
    try {
      for (String name : new String[] { "J3S", "J3A" }) {
        MsgTestKernels.start(dir, name, """
            KERNEL
            {
              COMMAND loadService NORMAL com.misarel.fsm.server.MsgTestService MSG_SERVICE
              COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusSource SOURCE
            }
            MSG_SERVICE
            {
              SERVICE_NAME %s:MSG
              TEST_SILENT %s
              CALLER 127.0.0.1 %d
            }
            SOURCE
            {
              SERVICE_NAME %s:FSMManager
            }
            """.formatted(name, name.equals("J3S"), port, name));
      }
      silent = MsgStatusSource.byName.get("J3S:FSMManager");
      answering = MsgStatusSource.byName.get("J3A:FSMManager");
      FSMSvcAddress silentAddr = silent.address();
      FSMSvcAddress answeringAddr = answering.address();
      long start = System.currentTimeMillis();
      assertTrue(until(() -> watcher.found.contains(silentAddr) && watcher.found.contains(answeringAddr), 5000));

      // Requests at 1 s and 2 s go unanswered; the third run, about 3 s in, drops the peer.
      assertTrue(until(() -> watcher.lost.contains(silentAddr), 8000), "silent peer dropped");
      assertTrue(System.currentTimeMillis() - start > 1500, "not before the tolerance is used up");
      assertTrue(watcher.lostRouters.contains(silentAddr.getRouterID()), "lostRouters told");
      MsgTestService answeringMsg = MsgTestService.byName.get("J3A:MSG");
      assertTrue(answeringMsg.received.stream().filter(x -> x.getCode() == FSMMsgType.HB_REQ.msgVal).count() >= 2);
      assertFalse(watcher.lost.contains(answeringAddr), "answering peer kept");
    } finally {
      for (MsgStatusSource s : new MsgStatusSource[] { silent, answering })
        if (s != null)
          s.stopKernel();
      watcher.stopKernel();
    }
  }

  /** Job 4: a message to an address with no route comes back as a NoRouteToHostMessage. */
  @Test
  void returnsUndeliverableMessages() throws Exception {
    int port = MsgTestKernels.freePort();
    MsgTestKernels.start(dir, "server", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusSource SOURCE
        }
        MSG_SERVICE
        {
          RECEIVER 127.0.0.1 %d
        }
        SOURCE
        {
          SERVICE_NAME J4:FSMManager
        }
        """.formatted(port));
    MsgStatusSource source = MsgStatusSource.byName.get("J4:FSMManager");
    MsgStatusWatcher watcher = null;
    try {
      MsgTestKernels.start(dir, "ui_server", """
          KERNEL
          {
            COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
            COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusWatcher WATCHER
          }
          MSG_SERVICE
          {
            CALLER 127.0.0.1 %d
          }
          WATCHER
          {
            SERVICE_NAME J4:UIClient
          }
          """.formatted(port));
      watcher = MsgStatusWatcher.byName.get("J4:UIClient");
      MsgStatusWatcher w = watcher;
      FSMSvcAddress there = source.address();
      assertTrue(until(() -> w.found.contains(there), 5000));

      // unknown router; unknown service on the peer router, refused over the connection
      FSMSvcAddress nowhere = new FSMSvcAddress(FSMSvcType.FSM_MGR, 12345L, 1);
      FSMSvcAddress gone = new FSMSvcAddress(FSMSvcType.FSM_MGR, there.getRouterID(), there.getServiceID() + 100);
      w.send(FSMMsgType.START_STATUS, nowhere, null);
      w.send(FSMMsgType.START_STATUS, gone, null);
      assertTrue(until(() -> w.lost.contains(nowhere) && w.lost.contains(gone), 5000), "both returned");
    } finally {
      if (watcher != null)
        watcher.stopKernel();
      source.stopKernel();
    }
  }

  /**
   * Job 5: a second server on the same receiver address says "A FSM Server is already running on
   * this machine" and exits with -1.
   */
  @Test
  void refusesASecondServer() throws Exception {
    int port = MsgTestKernels.freePort();
    String msgBlock = """
        MSG_SERVICE
        {
          RECEIVER 127.0.0.1 %d
        }
        """.formatted(port);
    MsgTestKernels.start(dir, "first", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.server.ExclusiveFSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusSource SOURCE
        }
        SOURCE
        {
          SERVICE_NAME J5:FSMManager
        }
        """ + msgBlock);
    MsgStatusSource first = MsgStatusSource.byName.get("J5:FSMManager");
    Path second = dir.resolve("second");
    Files.createDirectories(second);
    Files.writeString(second.resolve("fsm_server.ini"), """
        LOG_DIR .
        LOG_NAME FSM_CTL
        LOG_FLUSHING true
        PASSWORD_FILE password.fsm
        KERNEL
        {
          COMMAND loadCriticalService NORMAL com.misarel.fsm.server.ExclusiveFSMMsgService MSG_SERVICE
        }
        """ + msgBlock);
    Process p = null;
    try {
      p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                             "-cp", System.getProperty("java.class.path"),
                             "com.misarel.fsm.server.Controller", "fsm_server.ini")
        .directory(second.toFile()).redirectErrorStream(true)
        .redirectOutput(second.resolve("console.txt").toFile()).start();
      assertTrue(p.waitFor(30, TimeUnit.SECONDS), "second server ends");
      assertEquals(255, p.exitValue());
      StringBuilder out = new StringBuilder();
      try (Stream<Path> files = Files.list(second)) {
        for (Path f : (Iterable<Path>) files::iterator)
          out.append(Files.readString(f));
      }
      assertTrue(out.toString().contains("A FSM Server is already running on this machine"), out.toString());
    } finally {
      if (p != null)
        p.destroyForcibly();
      first.stopKernel();
    }
  }

  /** Job 6: SET_SIMULATION_TIME sent to the message service goes to every connection. */
  @Test
  void relaysSimulationTime() throws Exception {
    int port = MsgTestKernels.freePort();
    MsgTestKernels.start(dir, "server", """
        KERNEL
        {
          COMMAND loadService NORMAL com.misarel.fsm.lib.msg.FSMMsgService MSG_SERVICE
          COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusWatcher WATCHER
        }
        MSG_SERVICE
        {
          RECEIVER 127.0.0.1 %d
        }
        WATCHER
        {
          SERVICE_NAME J6:UIClient
          FSM_MGR_SVC_NAME J6A:FSMManager
        }
        """.formatted(port));
    MsgStatusWatcher watcher = MsgStatusWatcher.byName.get("J6:UIClient");
    List<MsgStatusSource> peers = new ArrayList<MsgStatusSource>();
    try {
      for (String name : new String[] { "J6A", "J6B" }) {
        MsgTestKernels.start(dir, name, """
            KERNEL
            {
              COMMAND loadService NORMAL com.misarel.fsm.server.MsgTestService MSG_SERVICE
              COMMAND loadService NORMAL com.misarel.fsm.server.MsgStatusSource SOURCE
            }
            MSG_SERVICE
            {
              SERVICE_NAME %s:MSG
              CALLER 127.0.0.1 %d
            }
            SOURCE
            {
              SERVICE_NAME %s:FSMManager
            }
            """.formatted(name, port, name));
        peers.add(MsgStatusSource.byName.get(name + ":FSMManager"));
      }
      for (MsgStatusSource peer : peers)
        assertTrue(until(() -> watcher.found.contains(peer.address()), 5000));

      // As ETMSReader does: to the full broadcast address (router 0, service -2).
      long simTime = System.currentTimeMillis() - 3600000L;
      FlightTime.setCanSwitchToSimTime(true);
      watcher.send(FSMMsgType.SET_SIMULATION_TIME, new FSMSvcAddress(FSMSvcType.FSM_SERVER, 0L, -2), simTime);
      for (String name : new String[] { "J6A:MSG", "J6B:MSG" }) {
        MsgTestService peerMsg = MsgTestService.byName.get(name);
        assertTrue(until(() -> peerMsg.received.stream().anyMatch(x -> x.getCode() == FSMMsgType.SET_SIMULATION_TIME.msgVal), 5000), name);
      }
      assertTrue(until(() -> FlightTime.getCurrentSimTime() == simTime, 5000), "applied by the peers");
    } finally {
      FlightTime.setCanSwitchToSimTime(false);
      FlightTime.setCurrentSimTime(-1L);
      for (MsgStatusSource peer : peers)
        peer.stopKernel();
      watcher.stopKernel();
    }
  }

  private static boolean hasStatus(MsgStatusWatcher w, String line) {
    return w.status.stream().anyMatch(m -> String.valueOf(m.getData()).contains(line));
  }
}
