/*
 * Test service that exports its address and records every address it learns of in found. Once its
 * message interface arrives, it registers itself by service name. Its single status line is "TEXT
 * " plus the STATUS_TEXT value, e.g. "TEXT first". Tests read found, text and listened from their
 * own threads, hence the concurrent list and the volatile field.
 */
package com.misarel.fsm.server;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.ConfigParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test service of type FSM_MGR: exports its address, keeps the addresses it is told of, and reports the STATUS_TEXT of its config
 * block in its status lines.
 */
public class MsgStatusSource extends FSMServiceThread {

  /**
   * Filled in newMessageInterface, so a test can fetch an instance only after that call; keyed by
   * serviceName.
   */
  static final Map<String, MsgStatusSource> byName = new ConcurrentHashMap<String, MsgStatusSource>();

  final List<FSMSvcAddress> found = new CopyOnWriteArrayList<FSMSvcAddress>();
  volatile String text;

  public MsgStatusSource() {
    super(FSMSvcType.FSM_MGR);
  }

  /**
   * The key is matched ignoring case; any other key goes to the superclass, so SERVICE_NAME still
   * takes effect.
   */
  protected void evalConfigParam(ConfigParam cp) {
    if (cp.getKey().equalsIgnoreCase("STATUS_TEXT"))
      text = cp.getValue();
    else
      super.evalConfigParam(cp);
  }

  public void newMessageInterface(MessageInterface mi) {
    mi.exportAddress();
    byName.put(serviceName, this);
  }

  public ArrayList<String> currentStatus() {
    // Shows "TEXT null" while text is null, e.g. right after a test clears it.
    ArrayList<String> list = new ArrayList<String>();
    list.add("TEXT " + text);
    return list;
  }

  public void serviceMessage(FSMMessage msg) {
  }

  public void newFSMSvcAddress(FSMSvcAddress svcAddr) {
    found.add(svcAddr);
  }

  public void lostFSMSvcAddress(FSMSvcAddress svcAddr) {
  }

  FSMSvcAddress address() {
    return myAddr;
  }

  boolean listened() {
    return hasStatusListener();
  }

  void stopKernel() {
    kernelInterface.kernelCommand(new Command("shutdown"));
  }
}
