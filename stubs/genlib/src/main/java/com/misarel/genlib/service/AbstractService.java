// Stand-in for com.misarel.genlib.service.AbstractService of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.CommandResult;
import com.misarel.genlib.util.CommandResultError;
import com.misarel.genlib.util.ConfigManager;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the kernel's services. startup reads the service's config block and calls postStartup;
 * shutdown calls preShutdown and tells the kernel, which fires event 302. A service may be started
 * again after a shutdown.
 */
public abstract class AbstractService implements Service {

  protected String serviceName = getClass().getSimpleName();
  protected String startupConfigBlockName;
  protected KernelInterface kernelInterface;
  protected ConfigManager systemConfigManager;
  protected Log.LogEntry logEntry = Log.getSystemLog().getEntry(serviceName);

  private final AtomicBoolean started = new AtomicBoolean();

  public AbstractService() {
  }

  public String getName() {
    return serviceName;
  }

  public void startup(KernelInterface ki, String configBlockName) {
    kernelInterface = ki;
    startupConfigBlockName = configBlockName;
    CommandResult result = ki.kernelCommand(new Command("getConfigManager"));
    systemConfigManager = (result instanceof CommandResultError) ? null : (ConfigManager) result.getResult();
    processSystemConfigs(configBlockName);
    started.set(true);
    postStartup();
  }

  /**
   * Does nothing when the service is not started.
   */
  public void shutdown() {
    if (!started.compareAndSet(true, false)) {
      return;
    }
    logEntry.info("Shutting down " + serviceName);
    preShutdown();
    kernelInterface.kernelCommand(new Command("unloadService", this));
  }

  /**
   * Hands each child of the block to evalConfigParam in file order. Without the block, the block
   * named getName().toUpperCase() is used; without either, nothing is read.
   */
  protected void processSystemConfigs(String blockName) {
    if (systemConfigManager == null) {
      return;
    }
    ConfigParam block = (blockName == null) ? null : systemConfigManager.getConfigParam(blockName);
    if (block == null) {
      block = systemConfigManager.getConfigParam(getName().toUpperCase());
    }
    if (block == null) {
      logEntry.warn("No config block " + blockName + " for " + serviceName);
      return;
    }
    List<ConfigParam> params = new ArrayList<ConfigParam>(block.getSubParams());
    for (ConfigParam cp : params) {
      evalConfigParam(cp);
    }
  }

  /**
   * Handles SERVICE_NAME; other keys are logged and ignored.
   */
  protected void evalConfigParam(ConfigParam cp) {
    if (cp.getKey().equalsIgnoreCase("SERVICE_NAME")) {
      serviceName = cp.getValue();
    } else {
      logEntry.debug("Ignoring config entry " + cp.getKey() + " in " + serviceName);
    }
  }

  protected void postStartup() {
  }

  protected void preShutdown() {
  }
}
