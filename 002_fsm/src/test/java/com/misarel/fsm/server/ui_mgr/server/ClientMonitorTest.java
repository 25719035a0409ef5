/*
 * Tests that a ClientMonitor falls back to the nobody user when its idle timer fires, and that a
 * monitor for an NWA manager schedules no idle timer. The monitor gets a Timer at construction and
 * calls schedule from resetTimer. A Timer subclass overrides that schedule call to record each
 * task and delay, so the test fires a task by hand instead of waiting.
 */
package com.misarel.fsm.server.ui_mgr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.security.User;
import com.misarel.fsm.server.ui_mgr.UIMgrPermission;

import java.security.AllPermission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.jupiter.api.Test;

/**
 * The ClientMonitor's idle logout: a logged-in user falls back to nobody 10 minutes after the last
 * request. The monitor's timer is caught instead of waited for.
 */
class ClientMonitorTest {

  @Test
  void idleUserFallsBackToNobody() {
    List<Long> delays = new ArrayList<Long>();
    List<TimerTask> tasks = new ArrayList<TimerTask>();
    // No recorded task ever runs on its own, and the lists keep call order, so index 1 holds the
    // second resetTimer's task.
    Timer timer = new Timer(true) {
      public void schedule(TimerTask task, long delay) {
        tasks.add(task);
        delays.add(delay);
      }
    };
    Permissions all = new Permissions();
    all.add(new AllPermission());
    User root = new User("root", "pw", all);
    root.checkPassword("pw");
    ClientMonitor monitor = new ClientMonitor(new FSMSvcAddress(FSMSvcType.UI_MGR, 1L, 1),
        new FSMSvcAddress(FSMSvcType.UI_CLIENT, 1L, 2), new User("nobody"), timer);

    monitor.resetTimer();
    assertTrue(tasks.isEmpty(), "nobody is not logged out");
    monitor.changeUser(root, true);
    monitor.resetTimer();
    monitor.resetTimer();
    // 600000 ms is 10 minutes; each resetTimer while root is logged in adds one scheduling.
    assertEquals(List.of(600000L, 600000L), delays);
    assertTrue(monitor.implies(new UIMgrPermission("config")));

    // Running the task stands for 10 idle minutes passing, which logs root out.
    tasks.get(1).run();
    assertEquals("nobody", monitor.getName());
    assertFalse(monitor.implies(new UIMgrPermission("config")));

    // An NWA manager is never logged out.
    ClientMonitor nwa = new ClientMonitor(new FSMSvcAddress(FSMSvcType.UI_MGR, 1L, 1),
        new FSMSvcAddress(FSMSvcType.NWA_MGR, 1L, 3), new User("nobody"), timer);
    nwa.changeUser(root, true);
    nwa.resetTimer();
    // Still two tasks: the NWA monitor's resetTimer scheduled nothing.
    assertEquals(2, tasks.size());
  }
}
