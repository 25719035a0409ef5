package com.misarel.fsm.server.hist_mgr;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.Command;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test service in the server's kernel. Named ...:UIManager it asks the HistManager as the UI
 * manager does; named ...:ADLManager or ...:FSMManager it is where the HistManager sends to those.
 * It keeps every message it gets and runs kernel commands.
 */
public class HistProbe extends FSMServiceThread {

  /**
   * This map is filled as the kernel hands each probe its interface. Tests look probes up by
   * service name once the kernel has started.
   */
  static final Map<String, HistProbe> byName = new ConcurrentHashMap<String, HistProbe>();

  private final BlockingQueue<FSMMessage> received = new LinkedBlockingQueue<FSMMessage>();
  private final Map<FSMSvcType, FSMSvcAddress> found = new ConcurrentHashMap<FSMSvcType, FSMSvcAddress>();

  public HistProbe() {
    // The probe registers as UI_MGR whatever service name it is loaded under.
    super(FSMSvcType.UI_MGR);
  }

  public void serviceMessage(FSMMessage msg) {
    received.add(msg);
  }

  public void newMessageInterface(MessageInterface mi) {
    // The probe exports its address so that the other services find it.
    mi.exportAddress();
    byName.put(serviceName, this);
  }

  public void newFSMSvcAddress(FSMSvcAddress addr) {
    found.put(addr.getType(), addr);
  }

  public void lostFSMSvcAddress(FSMSvcAddress addr) {
  }

  public ArrayList<String> currentStatus() {
    return new ArrayList<String>();
  }

  /** The next message of the type, passing over others; null when none comes within 5 s. */
  FSMMessage next(FSMMsgType type) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    // The 5 s deadline is for the whole search, not per message. Messages of other types are
    // dropped, not kept for later calls.
    for (FSMMessage m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
      if (m.getType() == type)
        return m;
    return null;
  }

  boolean found(FSMSvcType type) {
    return found.containsKey(type);
  }

  void send(FSMMsgType type, FSMSvcType to) {
    // found.get(to) is the address last reported for the type. Callers first wait for found(to).
    sendMessage(new FSMMessage(type, myAddr, found.get(to), 0, 0));
  }

  void shutdownKernel() {
    kernelInterface.kernelCommand(new Command("shutdown"));
  }
}
