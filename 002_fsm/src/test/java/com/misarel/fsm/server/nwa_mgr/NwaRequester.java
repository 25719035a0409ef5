package com.misarel.fsm.server.nwa_mgr;

import com.misarel.fsm.lib.SvcListService;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test service of type FSM client ("FSMCLIENT..." name) on a router connected to the server: finds
 * the NWA manager by NWA_MGR_SVC_NAME, sends it requests with their data objects and keeps what
 * comes back.
 */
public class NwaRequester extends SvcListService {

  static final Map<String, NwaRequester> byName = new ConcurrentHashMap<String, NwaRequester>();

  final List<FSMMessage> replies = new CopyOnWriteArrayList<FSMMessage>();

  public NwaRequester() {
    super(FSMSvcType.FSM);
  }

  public void newMessageInterface(MessageInterface mi) {
    mi.exportAddress();
    byName.put(serviceName, this);
  }

  public void serviceMessage(FSMMessage msg) {
    if (msg.getType() != FSMMsgType.STATUS)
      replies.add(msg);
    super.serviceMessage(msg);
  }

  public ArrayList<String> currentStatus() {
    return new ArrayList<String>();
  }

  FSMSvcAddress nwaManager() {
    return getActiveSvc(FSMSvcType.NWA_MGR, false);
  }

  void send(FSMMsgType type, int tag, Object data) {
    sendMessage(new FSMMessage(type, myAddr, nwaManager(), tag, 0, data));
  }

  void stopKernel() {
    kernelInterface.kernelCommand(new Command("shutdown"));
  }
}
