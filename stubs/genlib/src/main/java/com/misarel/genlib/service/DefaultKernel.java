// Stand-in for com.misarel.genlib.service.DefaultKernel of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.CommandResult;
import com.misarel.genlib.util.CommandResultError;
import com.misarel.genlib.util.ConfigManager;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kernel. It runs built-in commands and the KC_ methods of its modules, keeps the list of
 * loaded services and passes service exports to the services' export listeners.
 *
 * Built-ins (any caller): loadModule(module), loadService([level] class [block]), unloadService(service),
 * getServiceList, getConfigManager, shutdown, setServiceExportListener(listener),
 * removeServiceExportListener, exportService(serviceInfo). An exporter's exports end when it is unloaded.
 */
public class DefaultKernel implements Kernel {

  private static final String[] LEVEL_NAMES = { "NONE", "MINIMAL", "NORMAL", "TRUSTED", "FULL", "KERNEL" };
  private static final int[] LEVELS = { 0, 100, 200, 300, 500, 900 };

  private final List<KernelInterface> serviceList = new CopyOnWriteArrayList<KernelInterface>();
  private final List<AbstractKernelModule> modules = new CopyOnWriteArrayList<AbstractKernelModule>();
  private final List<KernelListener> kernelListeners = new CopyOnWriteArrayList<KernelListener>();

  // Guarded by exportLock; listeners are called outside it.
  private final Object exportLock = new Object();
  private final Map<ServiceInfo, KernelInterface> exports = new IdentityHashMap<ServiceInfo, KernelInterface>();
  private final Map<KernelInterface, ServiceExportListener> exportListeners =
      new IdentityHashMap<KernelInterface, ServiceExportListener>();
  private final Map<ServiceInfo, Map<KernelInterface, ServiceInfo>> handedOut =
      new IdentityHashMap<ServiceInfo, Map<KernelInterface, ServiceInfo>>();

  private ConfigManager configManager;
  private Log.LogEntry logEntry = Log.getSystemLog().getEntry("Kernel");

  public DefaultKernel() {
  }

  public void setLogEntry(Log.LogEntry logEntry) {
    this.logEntry = logEntry;
  }

  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  public ConfigManager getConfigManager() {
    return configManager;
  }

  /**
   * Runs the value of each entry of the config's KERNEL block as a command line, as the kernel.
   * Without a config manager it does nothing; loaded modules and services stay.
   */
  public void startup() {
    if (configManager == null) {
      logEntry.info("Kernel started without configuration");
      return;
    }
    ConfigParam block = configManager.getConfigParam("KERNEL");
    if (block == null) {
      logEntry.warn("No KERNEL block in the configuration");
      return;
    }
    for (int i = 0; i < block.getSubParamCount(); i++) {
      String line = block.getSubParam(i).getValue();
      if (line == null || line.trim().length() == 0) {
        continue;
      }
      String[] words = line.trim().split("\\s+");
      logEntry.info("Kernel command: " + line.trim());
      try {
        kernelCommand(this, new Command(words[0], (Object[]) Arrays.copyOfRange(words, 1, words.length)));
      } catch (RuntimeException e) {
        logEntry.error("Kernel command failed: " + line.trim() + ": " + e.getMessage());
      }
    }
  }

  public CommandResult kernelCommand(Command cmd) {
    return kernelCommand(this, cmd);
  }

  public Service getService() {
    return null;
  }

  public int getPermissionLevel() {
    return 900;
  }

  public List<KernelInterface> getServiceList() {
    return serviceList;
  }

  public KernelInterface getKernelInterface(Service svc, int permissionLevel) {
    return new ServiceInterface(svc, permissionLevel);
  }

  public void addKernelListener(KernelListener l) {
    kernelListeners.add(l);
  }

  public void fireKernelEvent(KernelEvent ev) {
    for (KernelListener l : kernelListeners) {
      try {
        l.kernelEvent(ev);
      } catch (RuntimeException e) {
        logEntry.error("Kernel listener failed on " + ev + ": " + e);
      }
    }
  }

  /**
   * Runs the command as the caller: a built-in, else the module method KC_<command> whose parameters
   * after the KernelInterface match the arguments in number and runtime type. A single String
   * argument holding whitespace is taken as its words. Failures are thrown as KernelCommandException.
   */
  public CommandResult kernelCommand(KernelInterface caller, Command cmd) {
    String name = cmd.getCommand();
    Object[] args = cmd.getArguments();
    if (args.length == 1 && args[0] instanceof String && ((String) args[0]).trim().matches(".*\\s.*")) {
      args = ((String) args[0]).trim().split("\\s+");
    }

    if (name.equals("getConfigManager") && args.length == 0) {
      return (configManager == null) ? new CommandResultError("no configuration") : new CommandResult(configManager);
    } else if (name.equals("getServiceList") && args.length == 0) {
      return new CommandResult(serviceList);
    } else if (name.equals("loadModule") && args.length == 1 && args[0] instanceof AbstractKernelModule) {
      modules.add((AbstractKernelModule) args[0]);
      logEntry.info("Loaded module " + ((AbstractKernelModule) args[0]).getModuleName());
      return new CommandResult(null);
    } else if (name.equals("loadService") && args.length >= 1 && args.length <= 3) {
      return new CommandResult(loadService(args));
    } else if (name.equals("unloadService") && args.length == 1 && args[0] instanceof Service) {
      unloadService((Service) args[0]);
      return new CommandResult(null);
    } else if (name.equals("shutdown") && args.length == 0) {
      shutdown();
      return new CommandResult(null);
    } else if (name.equals("setServiceExportListener") && args.length == 1
        && args[0] instanceof ServiceExportListener) {
      setServiceExportListener(caller, (ServiceExportListener) args[0]);
      return new CommandResult(null);
    } else if (name.equals("removeServiceExportListener") && args.length == 0) {
      removeServiceExportListener(caller);
      return new CommandResult(null);
    } else if (name.equals("exportService") && args.length == 1 && args[0] instanceof ServiceInfo) {
      exportService(caller, (ServiceInfo) args[0]);
      return new CommandResult(null);
    }
    return new CommandResult(runModuleCommand(caller, name, args));
  }

  private Object runModuleCommand(KernelInterface caller, String name, Object[] args) {
    for (AbstractKernelModule module : modules) {
      for (Method m : module.getClass().getMethods()) {
        if (m.getName().equals("KC_" + name) && matches(m.getParameterTypes(), args)) {
          Object[] callArgs = new Object[args.length + 1];
          callArgs[0] = caller;
          System.arraycopy(args, 0, callArgs, 1, args.length);
          try {
            return m.invoke(module, callArgs);
          } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof KernelCommandException) {
              throw (KernelCommandException) t;
            }
            throw failure(name + " failed: " + t, t);
          } catch (IllegalAccessException e) {
            throw failure(name + " failed: " + e, e);
          }
        }
      }
    }
    throw new KernelCommandException("Unknown kernel command: " + name + Arrays.asList(args));
  }

  private static boolean matches(Class<?>[] params, Object[] args) {
    if (params.length != args.length + 1 || !params[0].isAssignableFrom(KernelInterface.class)) {
      return false;
    }
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null ? params[i + 1].isPrimitive() : !params[i + 1].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static KernelCommandException failure(String msg, Throwable cause) {
    KernelCommandException e = new KernelCommandException(msg);
    e.initCause(cause);
    return e;
  }

  /**
   * loadService class | level class | class block | level class block; the level defaults to NORMAL.
   */
  private KernelInterface loadService(Object[] args) {
    String levelName = "NORMAL";
    String className;
    String block = null;
    if (args.length == 3) {
      levelName = String.valueOf(args[0]);
      className = String.valueOf(args[1]);
      block = String.valueOf(args[2]);
    } else if (args.length == 2 && levelOf(String.valueOf(args[0])) >= 0) {
      levelName = String.valueOf(args[0]);
      className = String.valueOf(args[1]);
    } else {
      className = String.valueOf(args[0]);
      block = (args.length == 2) ? String.valueOf(args[1]) : null;
    }
    int level = levelOf(levelName);
    if (level < 0) {
      throw new KernelCommandException("invalid service permission level for load service: " + levelName);
    }
    logEntry.info("Loading service " + className);
    KernelInterface iface;
    try {
      Service svc = (Service) Class.forName(className).getConstructor().newInstance();
      iface = getKernelInterface(svc, level);
      svc.startup(iface, block);
    } catch (Exception e) {
      throw failure("Cannot load service " + className + ": " + e, e);
    }
    serviceList.add(iface);
    fireKernelEvent(new KernelEvent(301, iface));
    return iface;
  }

  private static int levelOf(String name) {
    for (int i = 0; i < LEVEL_NAMES.length; i++) {
      if (LEVEL_NAMES[i].equalsIgnoreCase(name)) {
        return LEVELS[i];
      }
    }
    return -1;
  }

  /**
   * Takes the service off the list, ends its exports and export listener, shuts it down and, if it
   * was listed, fires 302. A service's own shutdown comes back here; the second pass finds nothing.
   */
  private void unloadService(Service svc) {
    KernelInterface iface = null;
    for (KernelInterface ki : serviceList) {
      if (ki.getService() == svc) {
        iface = ki;
        break;
      }
    }
    if (iface != null) {
      serviceList.remove(iface);
      logEntry.info("Unloading service " + svc.getName());
    }
    endExports(svc);
    try {
      svc.shutdown();
    } catch (RuntimeException e) {
      logEntry.error("Shutdown of " + svc.getName() + " failed: " + e);
    }
    if (iface != null) {
      fireKernelEvent(new KernelEvent(302, iface));
    }
  }

  /**
   * Drops the modules and kernel listeners, then unloads the services, last loaded first.
   */
  private void shutdown() {
    logEntry.info("Kernel shutting down");
    modules.clear();
    kernelListeners.clear();
    while (!serviceList.isEmpty()) {
      unloadService(serviceList.get(serviceList.size() - 1).getService());
    }
  }

  private void setServiceExportListener(KernelInterface caller, ServiceExportListener l) {
    List<ServiceInfo> current;
    synchronized (exportLock) {
      exportListeners.put(caller, l);
      current = new ArrayList<ServiceInfo>(exports.keySet());
    }
    for (ServiceInfo export : current) {
      l.newExportService(objectFor(export, caller));
    }
  }

  private void removeServiceExportListener(KernelInterface caller) {
    synchronized (exportLock) {
      exportListeners.remove(caller);
      for (Map<KernelInterface, ServiceInfo> given : handedOut.values()) {
        given.remove(caller);
      }
    }
  }

  private void exportService(KernelInterface caller, ServiceInfo export) {
    Map<KernelInterface, ServiceExportListener> listeners;
    synchronized (exportLock) {
      exports.put(export, caller);
      handedOut.put(export, new IdentityHashMap<KernelInterface, ServiceInfo>());
      listeners = new IdentityHashMap<KernelInterface, ServiceExportListener>(exportListeners);
    }
    logEntry.info("Exported service " + export.getName());
    for (Map.Entry<KernelInterface, ServiceExportListener> e : listeners.entrySet()) {
      e.getValue().newExportService(objectFor(export, e.getKey()));
    }
  }

  /**
   * The object the consumer was (or now is) handed for the export.
   */
  private ServiceInfo objectFor(ServiceInfo export, KernelInterface consumer) {
    synchronized (exportLock) {
      Map<KernelInterface, ServiceInfo> given = handedOut.get(export);
      if (given != null && given.containsKey(consumer)) {
        return given.get(consumer);
      }
    }
    ServiceInfo obj = export.getExportFor(consumer);
    synchronized (exportLock) {
      Map<KernelInterface, ServiceInfo> given = handedOut.get(export);
      if (given != null) {
        given.put(consumer, obj);
      }
    }
    return obj;
  }

  /**
   * Removes the service's export listener, then its exports, telling each consumer that was handed
   * an object for them.
   */
  private void endExports(Service svc) {
    List<Map<KernelInterface, ServiceInfo>> lost = new ArrayList<Map<KernelInterface, ServiceInfo>>();
    Map<KernelInterface, ServiceExportListener> listeners;
    synchronized (exportLock) {
      for (Iterator<KernelInterface> i = exportListeners.keySet().iterator(); i.hasNext(); ) {
        KernelInterface ki = i.next();
        if (ki.getService() == svc) {
          i.remove();
          for (Map<KernelInterface, ServiceInfo> given : handedOut.values()) {
            given.remove(ki);
          }
        }
      }
      for (Iterator<Map.Entry<ServiceInfo, KernelInterface>> i = exports.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry<ServiceInfo, KernelInterface> e = i.next();
        if (e.getValue().getService() == svc) {
          lost.add(handedOut.remove(e.getKey()));
          i.remove();
        }
      }
      listeners = new IdentityHashMap<KernelInterface, ServiceExportListener>(exportListeners);
    }
    for (Map<KernelInterface, ServiceInfo> given : lost) {
      for (Map.Entry<KernelInterface, ServiceInfo> e : given.entrySet()) {
        ServiceExportListener l = listeners.get(e.getKey());
        if (l != null) {
          l.lostExportService(e.getValue());
        }
      }
    }
  }

  /**
   * A service's handle on this kernel.
   */
  private class ServiceInterface implements KernelInterface {

    private final Service service;
    private final int level;

    ServiceInterface(Service service, int level) {
      this.service = service;
      this.level = level;
    }

    public CommandResult kernelCommand(Command cmd) {
      return DefaultKernel.this.kernelCommand(this, cmd);
    }

    public Service getService() {
      return service;
    }

    public int getPermissionLevel() {
      return level;
    }

    public String toString() {
      return "KernelInterface(" + service.getName() + ", " + level + ")";
    }
  }
}
