/*
 * Test service of type UI_MGR that registers itself by name when it gets its message interface. It
 * keeps the data list of each STATUS message whose source is an FSM_MGR. It also gives tests
 * helpers to send FSMMessages, find the active FSM manager, look up a kernel service by class and
 * run kernel commands.
 */
package com.misarel.fsm.server.fsm_mgr;

import com.misarel.fsm.lib.SvcListService;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.util.Command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test service of type UI_MGR in the server's kernel: finds the FSMManager by FSM_MGR_SVC_NAME
 * (which starts its STATUS), keeps its last status lines, sends to it as a service does and reaches
 * the kernel's services.
 */
public class ClientJobsProbe extends SvcListService {

  /**
   * Filled in newMessageInterface rather than in postStartup.
   */
  static final Map<String, ClientJobsProbe> byName = new ConcurrentHashMap<String, ClientJobsProbe>();

  volatile List<String> fsmStatus;

  public ClientJobsProbe() {
    super(FSMSvcType.UI_MGR);
  }

  public void newMessageInterface(MessageInterface mi) {
    byName.put(serviceName, this);
  }

  public void serviceMessage(FSMMessage msg) {
    if (msg.getType() == FSMMsgType.STATUS && msg.getSrc().getType() == FSMSvcType.FSM_MGR)
      fsmStatus = new ArrayList<String>((List<String>) msg.getData());
    super.serviceMessage(msg);
  }

  public ArrayList<String> currentStatus() {
    return new ArrayList<String>();
  }

  List<String> status() {
    List<String> s = fsmStatus;
    // Returns an empty list before the first STATUS, so callers can use contains without a null
    // check.
    return (s == null) ? Collections.<String>emptyList() : s;
  }

  FSMSvcAddress fsmManager() {
    return getActiveSvc(FSMSvcType.FSM_MGR, false);
  }

  void send(FSMMsgType type, FSMSvcAddress dest, int tag, int shortData, Object data) {
    sendMessage(new FSMMessage(type, myAddr, dest, tag, shortData, data));
  }

  /** The kernel's service of the given class. */
  <T> T service(Class<T> type) {
    // Each entry is cast to KernelInterface. The first service that is an instance of type is
    // returned, or null if none is.
    List<?> services = (List<?>) kernelInterface.kernelCommand(new Command("getServiceList")).getResult();
    for (Object s : services) {
      Object svc = ((KernelInterface) s).getService();
      if (type.isInstance(svc))
        return type.cast(svc);
    }
    return null;
  }

  void command(String name, Object... args) {
    kernelInterface.kernelCommand(new Command(name, args));
  }
}
