/*
 * Records each XMessage passed to processMessage and can hold back replies to heartbeat requests.
 * Each instance registers itself by service name once started, so a test can find it, count its
 * connections and shut down its kernel.
 */
package com.misarel.fsm.server;

import com.misarel.fsm.lib.msg.FSMMsgService;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.genlib.message.Message;
import com.misarel.genlib.message.XMessage;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.ConfigParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test message service: keeps the codes of the XMessages that reach it and, with TEST_SILENT true
 * in its block, leaves heartbeat requests unanswered.
 */
public class MsgTestService extends FSMMsgService {

  /**
   * Filled in postStartup, so a service appears here only after its startup has run. A later
   * service with the same name replaces the earlier entry.
   */
  static final Map<String, MsgTestService> byName = new ConcurrentHashMap<String, MsgTestService>();

  final List<XMessage> received = new CopyOnWriteArrayList<XMessage>();
  volatile boolean silent;

  protected void evalConfigParam(ConfigParam cp) {
    // The TEST_SILENT key is handled here and never reaches the superclass. Every other key goes
    // to the superclass unchanged.
    if (cp.getKey().equalsIgnoreCase("TEST_SILENT"))
      silent = cp.isValueTrue();
    else
      super.evalConfigParam(cp);
  }

  protected void postStartup() {
    super.postStartup();
    byName.put(serviceName, this);
  }

  public void processMessage(Message msg) {
    if (msg instanceof XMessage) {
      XMessage x = (XMessage) msg;
      received.add(x);
      // The message is recorded above before this check. A test can therefore see that a heartbeat
      // request arrived even when it was left unanswered.
      if (silent && x.getCode() == FSMMsgType.HB_REQ.msgVal)
        return;
    }
    super.processMessage(msg);
  }

  int connections() {
    return connectionList.size();
  }

  void stopKernel() {
    kernelInterface.kernelCommand(new Command("shutdown"));
  }
}
