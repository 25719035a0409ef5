/*
 * Test client service that exports its address, listens for lost routers and registers itself by
 * service name. Each address and message callback first records into a concurrent list, then hands
 * on to SvcListService, so the superclass handling still runs. Only messages of type STATUS are
 * kept in status. send builds an FSMMessage from this service's own address, the way tests issue
 * START_STATUS, STOP_STATUS, REREAD_CFG and SET_SIMULATION_TIME.
 */
package com.misarel.fsm.server;

import com.misarel.fsm.lib.SvcListService;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.message.RouterListener;
import com.misarel.genlib.util.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test SvcListService of type UI_CLIENT: exports its address, finds its managers by the *_SVC_NAME keys of its block
 * and keeps what reaches it (STATUS messages, found and lost addresses, lost routers).
 */
public class MsgStatusWatcher extends SvcListService implements RouterListener {

  /**
   * Filled in newMessageInterface, so a test can find an instance only after its kernel has handed
   * over the interface.
   */
  static final Map<String, MsgStatusWatcher> byName = new ConcurrentHashMap<String, MsgStatusWatcher>();

  final List<FSMMessage> status = new CopyOnWriteArrayList<FSMMessage>();
  final List<FSMSvcAddress> found = new CopyOnWriteArrayList<FSMSvcAddress>();
  final List<FSMSvcAddress> lost = new CopyOnWriteArrayList<FSMSvcAddress>();
  final List<Object> lostRouters = new CopyOnWriteArrayList<Object>();

  public MsgStatusWatcher() {
    super(FSMSvcType.UI_CLIENT);
  }

  public void newMessageInterface(MessageInterface mi) {
    mi.exportAddress();
    // Without this registration the lostRouters callback would never reach this service.
    mi.setRouterListener(this);
    byName.put(serviceName, this);
  }

  public void newFSMSvcAddress(FSMSvcAddress addr) {
    found.add(addr);
    super.newFSMSvcAddress(addr);
  }

  public void lostFSMSvcAddress(FSMSvcAddress addr) {
    lost.add(addr);
    super.lostFSMSvcAddress(addr);
  }

  public void serviceMessage(FSMMessage msg) {
    // Other message types are not recorded but still go to the superclass below.
    if (msg.getType() == FSMMsgType.STATUS)
      status.add(msg);
    super.serviceMessage(msg);
  }

  /**
   * The raw List comes from RouterListener; its elements are stored as Object without being
   * inspected.
   */
  public void lostRouters(List routerIDs) {
    lostRouters.addAll(routerIDs);
  }

  /**
   * Always an empty list, so the watcher reports no status lines of its own.
   */
  public ArrayList<String> currentStatus() {
    return new ArrayList<String>();
  }

  FSMSvcAddress address() {
    return myAddr;
  }

  void send(FSMMsgType type, FSMSvcAddress dest, Object data) {
    sendMessage(new FSMMessage(type, myAddr, dest, 0, 0, data));
  }

  void stopKernel() {
    kernelInterface.kernelCommand(new Command("shutdown"));
  }
}
