package com.misarel.fsm.server;

import com.misarel.fsm.lib.FSMServiceThread;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.message.MessageInterface;
import com.misarel.genlib.util.ConfigParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test service of type HIST_MGR in the place of a HistManager: it sends the ARCHIVE_AIRPORT keys of
 * its block to the ADL manager it finds (ARC_AIRPORT, short data 1) and keeps what reaches it.
 */
public class ArchivePeer extends FSMServiceThread {

  /**
   * Static, keyed by service name, so a test can find the instance the kernel created.
   */
  static final Map<String, ArchivePeer> byName = new ConcurrentHashMap<String, ArchivePeer>();

  /**
   * Appended by the service thread while the test thread streams over it.
   */
  final List<FSMMessage> received = new CopyOnWriteArrayList<FSMMessage>();
  private final List<String> archive = new ArrayList<String>();

  public ArchivePeer() {
    super(FSMSvcType.HIST_MGR);
  }

  public void newMessageInterface(MessageInterface mi) {
    mi.exportAddress();
    byName.put(serviceName, this);
  }

  public void newFSMSvcAddress(FSMSvcAddress addr) {
    if (addr.getType() == FSMSvcType.ADL_MGR)
      sendMessage(new FSMMessage(FSMMsgType.ARC_AIRPORT, myAddr, addr, 0, 1, new ArrayList<String>(archive)));
  }

  public void lostFSMSvcAddress(FSMSvcAddress addr) {
  }

  public void serviceMessage(FSMMessage msg) {
    received.add(msg);
  }

  public ArrayList<String> currentStatus() {
    return new ArrayList<String>();
  }

  protected void evalConfigParam(ConfigParam cp) {
    // Each ARCHIVE_AIRPORT line adds one key. Other keys go to the superclass.
    if (cp.getKey().equalsIgnoreCase("ARCHIVE_AIRPORT"))
      archive.add(cp.getValue());
    else
      super.evalConfigParam(cp);
  }
}
