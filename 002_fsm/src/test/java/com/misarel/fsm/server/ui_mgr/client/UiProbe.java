package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test service of type UI client on the UI server's router: sends the requests the window sends
 * and keeps every message the UI manager answers with.
 */
public class UiProbe extends FSMServiceThread {

  /**
   * Set only after exportAddress returns, so a non-null value means this probe's address has been
   * exported. Volatile so that the write is seen by threads other than the one calling
   * newMessageInterface.
   */
  static volatile UiProbe latest;

  /**
   * serviceMessage adds to this list, so it is a CopyOnWriteArrayList and can be read while
   * messages still arrive.
   */
  final List<FSMMessage> received = new CopyOnWriteArrayList<FSMMessage>();

  public UiProbe() {
    super(FSMSvcType.UI_CLIENT);
  }

  public void newMessageInterface(MessageInterface mi) {
    // The UI manager starts a ClientMonitor for the exported address.
    mi.exportAddress();
    latest = this;
  }

  public void serviceMessage(FSMMessage msg) {
    received.add(msg);
  }

  public void newFSMSvcAddress(FSMSvcAddress addr) {
  }

  public void lostFSMSvcAddress(FSMSvcAddress addr) {
  }

  public ArrayList<String> currentStatus() {
    return new ArrayList<String>();
  }

  void send(FSMSvcAddress uiMgr, FSMMsgType type, Object data) {
    // Every request goes with tag 0 and short data 0.
    sendMessage(new FSMMessage(type, myAddr, uiMgr, 0, 0, data));
  }

  void stopKernel() {
    kernelInterface.kernelCommand(new Command("shutdown"));
  }
}
