package com.misarel.fsm.server;

import com.misarel.fsm.lib.CriticalService;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.genlib.service.AbstractService;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.util.Command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-only critical service, loaded by class name from a KERNEL block. It logs its starts and
 * stops and lets a test issue kernel commands through its KernelInterface.
 */
public class ProbeService extends AbstractService implements CriticalService {

  /** The started probes by service name. */
  static final Map<String, ProbeService> started = new ConcurrentHashMap<String, ProbeService>();

  int starts;
  int stops;

  /**
   * Starts again with the block name kept from the first start.
   */
  public void restart(KernelInterface ki) {
    startup(ki, startupConfigBlockName);
  }

  /**
   * Registered under its service name on every start, so a second probe with the same name
   * replaces the first. ProgramsTest looks for this log text.
   */
  protected void postStartup() {
    starts++;
    started.put(serviceName, this);
    SysInfo.logEvent(16, "ProbeService " + serviceName + " started, block " + startupConfigBlockName);
  }

  /**
   * ProgramsTest looks for the "stopped" text in the server log.
   */
  protected void preShutdown() {
    stops++;
    SysInfo.logEvent(16, "ProbeService " + serviceName + " stopped");
  }

  String block() {
    return startupConfigBlockName;
  }

  KernelInterface iface() {
    return kernelInterface;
  }

  Object command(String cmd, Object... args) {
    return kernelInterface.kernelCommand(new Command(cmd, args)).getResult();
  }
}
