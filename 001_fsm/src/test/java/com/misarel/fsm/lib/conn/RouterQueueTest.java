/*
 * Exercises a RouterQueue's tag bookkeeping. Router addresses get tags 0 to 127 in order, and a
 * tag finds its router again. Freed tags are handed out again in the order they were freed, and a
 * client's tag is nested under its router's tag.
 */
package com.misarel.fsm.lib.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.util.Log;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class RouterQueueTest {

  private static FSMSvcAddress router(long routerID, int serviceID) {
    return new FSMSvcAddress(FSMSvcType.FSM, routerID, serviceID);
  }

  /** 128 router tags, given in order, reused after release in the order released. */
  @Test
  void routerTagsAreAllocatedAndReleased() {
    SysInfo.createMainInfo("RouterQueueTest", Log.getSystemLog());
    RouterQueue queue = new RouterQueue(null, FSMSvcType.FSM);
    for (int i = 0; i < 128; i++) {
      assertEquals(i, queue.getTag(router(1L, i)));
    }
    assertSame(queue.getRouter(router(1L, 5)), queue.getRouter(5));
    // Router 2 has no tag yet, so looking it up by address throws instead of allocating one.
    assertThrows(NoSuchElementException.class, () -> queue.getRouter(router(2L, 0)));

    queue.removeRouter(router(1L, 5));
    queue.removeRouter(router(1L, 9));
    assertNull(queue.getRouter(5));
    // Tags 5 and 9 were freed in that order, so the next two routers receive 5 and then 9.
    assertEquals(5, queue.getTag(router(2L, 0)));
    assertEquals(9, queue.getTag(router(2L, 1)));

    // A client's tag carries its router's tag in the top byte.
    RouterEntry last = queue.getRouter(127);
    ClientEntry client = last.findClient(42, true);
    // 127 shifted left 24 bits is 0x7F000000; OR with client 42 gives 0x7F00002A.
    assertEquals((127 << 24) | 42, client.getTag());
    assertSame(client, last.findClient(42, false));
    // After removeClient the lookup without creation must return null.
    client.removeClient();
    assertNull(last.findClient(42, false));
  }
}
