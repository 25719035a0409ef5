/*
 * Boots the FSM server and runs as its critical-service kernel module. main sets the time zone and
 * host properties, loads the config file (which also builds the main and critical logs), checks
 * library versions, then starts a kernel and loads this Controller and a SecurityModule into it.
 * The static log fields are shared between startup and later config reloads, which rebuild the
 * logs only when their settings change. Each instance keeps a synchronized list of critical
 * service interfaces. Services loaded through the KC_ commands are added to that list, and a
 * kernel event with ID 302 for a listed interface triggers a restart.
 */
package com.misarel.fsm.server;

import com.misarel.fsm.lib.CriticalService;
import com.misarel.fsm.lib.FSMLog;
import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.security.SecurityModule;
import com.misarel.genlib.service.AbstractKernelModule;
import com.misarel.genlib.service.DefaultKernel;
import com.misarel.genlib.service.Kernel;
import com.misarel.genlib.service.KernelCommandException;
import com.misarel.genlib.service.KernelEvent;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.service.KernelListener;
import com.misarel.genlib.service.Service;
import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.ConfigManager;
import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.DefaultConfigManager;
import com.misarel.genlib.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AllPermission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * The Controller class is an implementation of the KernelModule that handles
 * basic kernel commands such as loading and unloading services.
 */
public final class Controller extends AbstractKernelModule implements KernelListener {
	
	/**
	 * Process exit statuses: 0 for a normal exit (after -version and after shutdown); 1 to 5 each
	 * match one version check in main whose failure ends startup.
	 */
	private static final int EXIT_NO_ERROR = 0;
	private static final int EXIT_BAD_LIBFSM = 1;
	private static final int EXIT_BAD_GENLIB = 2;
	private static final int EXIT_BAD_JRE = 3;
	private static final int EXIT_BAD_XERCES = 4;
	private static final int EXIT_BAD_XMLAPI = 5;
	
	/**
	 * Both logs are owned by createMainLog, which may close, replace or keep them on each config
	 * reload.
	 */
	private static Log mainLog;
	private static Log criticalLog;

	/**
	 * At startup up, the Kernel is created, then the Controller is created,
	 * followed by all the required modules.
	 */
	public static void main(String[] args) {

		// A bare file name like this resolves against the process working directory.
		String configFileName = "fsm_server.ini";

		// Set before any logging, so timestamps written afterwards use GMT.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));

		// POSSIBLE ARGUMENTS:
		// No arguments:
		// assume config file is default
		//
		// "-version":
		// Prints the version information.
		//
		// If first arg isn't "-version", then assume that it's the config file name.
		//
		if (args.length > 0 && args[0].equals("-version")) {
			// Passing null prints the full banner, because Version.main only looks at options when
			// args is non-null.
			com.misarel.fsm.Version.main(null);
			com.misarel.genlib.Version.main(null);
			System.exit(EXIT_NO_ERROR);
		}

		// Any first argument other than -version, even -v, is taken as the config file name.
		if (args.length > 0) {
			configFileName = args[0];
		}

		try {
			// If the lookup fails, both properties stay unset, and the startup message below shows
			// "null[null]" for the host.
			InetAddress inetAddr = InetAddress.getLocalHost();
			System.setProperty("fsm.hostname", inetAddr.getHostName());
			System.setProperty("fsm.hostip", inetAddr.getHostAddress());
		} catch (UnknownHostException uhe) {
			System.err.println("Can't find the local hostname: " + uhe);
		}

		// This must come before any SysInfo.logEvent call because it creates the main log; it
		// returns null when the file is missing or unreadable, and startup continues without
		// config.
		ConfigManager theConfigManager = processConfigFile(configFileName);

		SysInfo.logEvent(32, "Starting FSM Server version 13.3/FSMLib-13.3/GenLib-3.0.0] on host "
				+ System.getProperty("fsm.hostname") + "[" + System.getProperty("fsm.hostip") + "]");

		SysInfo.logEvent(32, "Running under OS: " + System.getProperty("os.name")
				+ " (v" + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + ")");

		// Check version of library in jar file
		checkPackage("com.misarel.fsm.server", "13.3");

		// Only the first failing check decides the exit code; later checks are not run. The two
		// library checks below need an exact string match, not a compatible version.
		if (!checkPackage("java.lang", "1.8")) {
			System.exit(EXIT_BAD_JRE);
		} else if (!checkPackage("com.misarel.genlib.util", "3.0.0")) {
			System.exit(EXIT_BAD_GENLIB);
		} else if (!checkPackage("com.misarel.fsm.lib", "13.3")) {
			System.exit(EXIT_BAD_LIBFSM);
		} else if (!checkVersion(org.apache.xerces.impl.Version.getVersion(), "Xerces-J 2.9.1")) {
			System.exit(EXIT_BAD_XERCES);
		} else if (!checkVersion(org.apache.xmlcommons.Version.getVersion(), "XmlCommonsExternal 1.3.04")) {
			System.exit(EXIT_BAD_XMLAPI);
		}

		DefaultKernel thisKernel = new DefaultKernel();
		// mainLog is non-null here because processConfigFile always calls createMainLog, which
		// falls back to the system log if its own file cannot be opened.
		thisKernel.setLogEntry(mainLog.getEntry("Kernel"));

		thisKernel.startup();

		Controller thisController = new Controller(thisKernel);
		// The Controller is loaded as a module before it is registered as a listener, so it
		// receives kernel events such as 302 only from this point on.
		thisKernel.kernelCommand(thisKernel, new Command("loadModule", thisController));
		thisKernel.addKernelListener(thisController);

		SecurityModule securitymd = createSecurityModule(thisKernel,
				theConfigManager == null ? null : theConfigManager.getConfigParam("PASSWORD_FILE"));
		thisKernel.kernelCommand(thisKernel, new Command("loadModule", securitymd));

		// The config manager is attached only after both modules are loaded, and the second
		// startup runs with it in place.
		thisKernel.setConfigManager(theConfigManager);
		thisKernel.startup();
	}

	// Check if this jar was built with the right version of the package. This is done by checking
	// there is a specification version of the package that matches the target package
	private static boolean checkPackage(String targetPackage, String packageVersion) {

		Package pkg;
		// Package.getPackage returns null if no class of that package has been loaded by the
		// caller's class loader, and that case is logged but still passes.
		if ((pkg = Package.getPackage(targetPackage)) == null) {
			SysInfo.logEvent(128, targetPackage + " package not found!");
		} else {
			String version = pkg.getSpecificationVersion();
			SysInfo.logEvent(32, "Checking " + pkg);
			if (version == null) {
				SysInfo.logEvent(64, "Specification version of " + targetPackage
						+ " was not set in jar file");
				// Jars without a specification version are accepted, so the check cannot fail for
				// them.
				return true;
			}
			// Versions starting or ending with a letter skip the compatibility check
			char first = version.charAt(0);
			char last = version.charAt(version.length() - 1);
			// Package.isCompatibleWith parses both versions as dotted numbers, so a version
			// beginning or ending with a letter skips it and is accepted. Example: a found version
			// "13.4" against a required "13.3" is compatible, is not equal, and logs the
			// newer-version notice.
			if (Character.isLetter(first) || Character.isLetter(last) || pkg.isCompatibleWith(packageVersion)) {
				if (!version.equals(packageVersion)) {
					SysInfo.logEvent(64, targetPackage + " version (" + version
							+ ") is newer than the required version (" + packageVersion + ")"
							+ " This may not be a problem.");
				}
				SysInfo.logEvent(32, targetPackage + " implementation version: "
						+ pkg.getImplementationVersion());
			} else {
				SysInfo.logEvent(256, "Wrong version of " + targetPackage
						+ " in jar: required(" + packageVersion + "); found(" + version + ")\n"
						+ "Contact FSM Support Personnel");
				return false;
			}
		}
		return true;
	}

	// Check if a specific package version is wanted
	private static boolean checkVersion(String libVersion, String desiredVersion) {
		SysInfo.logEvent(32, "Checking " + desiredVersion);
		// Example: a found "Xerces-J 2.9.2" against the desired "Xerces-J 2.9.1" fails. A null
		// libVersion also fails, because equals on the desired string returns false.
		if (!desiredVersion.equals(libVersion)) {
			SysInfo.logEvent(256, "Wrong library version loaded: required("
					+ desiredVersion + "); found(" + libVersion + ")\n" + "Contact FSM Support Personnel");
			return false;
		}
		return true;
	}

	/**
	 * Returns null on any failure instead of throwing, and the logs are still set up either way.
	 */
	public static ConfigManager processConfigFile(final String fileName) {
		
		DefaultConfigManager configManager = null;

		try {
			File file = new File(fileName);
			// A missing file is turned into an exception so that it is reported through the same
			// catch as any other open failure.
			if (!file.exists())
				throw new FileNotFoundException();

			configManager = new DefaultConfigManager(fileName, "w");
		} catch (Throwable excp) {
			System.err.println("Cannot open configuration file: " + fileName + ": " + excp);
		}

		// Error log is a special case.
		createMainLog(configManager);

		// This logging works only because createMainLog has just run.
		if (configManager == null)
			SysInfo.logEvent(64, "Could not open configuration file: "
					+ fileName);
		else
			SysInfo.logEvent(32, "Read configuration file: " + fileName);
		return configManager;
	}

	/**
	 * Used both at startup and by KC_reloadConfigParams. With a null config manager every setting
	 * keeps the default below, and no critical log is created because its name stays null.
	 */
	private static void createMainLog(ConfigManager configManager) {
		ConfigParam param;
		String logLevel = null;
		String logDir = null;
		String logName = "FSM_CTL";
		String logFormat = "$NAME.$DATE.$2INDEX.log";
		String logLevelCritical = null;
		String logDirCritical = null;
		String logNameCritical = null;
		String logFormatCritical = "$NAME.$DATE.$2INDEX.log";
		boolean logFlushing = false;

		if (configManager != null) {
			if ((param = configManager.getConfigParam("LOG_DIR")) != null) {
				logDir = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_NAME")) != null) {
				logName = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_FORMAT")) != null) {
				logFormat = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_LEVEL")) != null) {
				logLevel = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_CRITICAL_DIR")) != null) {
				logDirCritical = param.getValue();
			} else {
				// The critical log inherits the main log directory unless LOG_CRITICAL_DIR is set.
				logDirCritical = logDir;
			}

			if ((param = configManager.getConfigParam("LOG_CRITICAL_NAME")) != null) {
				logNameCritical = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_CRITICAL_FORMAT")) != null) {
				logFormatCritical = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_CRITICAL_LEVEL")) != null) {
				logLevelCritical = param.getValue();
			}

			if ((param = configManager.getConfigParam("LOG_FLUSHING")) != null) {
				logFlushing = param.isValueTrue();
			}
		}

		if (mainLog != null) {
			// Only a change of file-name format recreates the main log; a changed LOG_DIR or
			// LOG_NAME alone keeps the open log and updates only flushing.
			if (!mainLog.getFileNameFormat().equals(logFormat)) {
				mainLog.close();
				mainLog = null;
			} else {
				mainLog.setFlushing(logFlushing);
			}
		}

		if (criticalLog != null) {
			// Removing LOG_CRITICAL_NAME from the config closes the critical log and detaches it
			// from the main log's outputs.
			if (logNameCritical == null) {
				criticalLog.close();
				if (mainLog != null) {
					mainLog.removeOutputLog(criticalLog);
				}
				criticalLog = null;
			} else if (!criticalLog.getDirectory().equals(logDirCritical)
					|| !criticalLog.getName().equals(logNameCritical)
					|| !criticalLog.getFileNameFormat().equals(logFormatCritical)) {
				// A change in directory, name or format drops the current critical log, so the
				// block below builds a new one.
				criticalLog = null;
			}
		}

		if (mainLog == null) {
			try {
				FSMLog fsmLog = new FSMLog("Server", "FSMCtl", logDir, logName, 2);
				mainLog = SysInfo.createMainInfo(fsmLog, "FSMCtl");
				mainLog.setRegenerating(true);
				mainLog.setFlushing(logFlushing);
				mainLog.setFileNameFormat(logFormat);
				mainLog.open();
			} catch (Throwable excp) {
				System.err.println("Cannot create log file: " + excp);
				// The fallback means mainLog is never left null after this method runs.
				mainLog = SysInfo.createMainInfo("FSMCtl", Log.getSystemLog());
			}
		}

		if (logLevel != null) {
			try {
				int mask = SysInfo.parseHex(logLevel);
				SysInfo.setMainLogLevel(mask);

				// 0x20 is 32, the level this message is logged at. The level summary is logged
				// only when the new mask includes that bit.
				if ((mask & 0x20) != 0)
					SysInfo.logEvent(32, "Main "
							+ SysInfo.dispLogLevel(mask));

			} catch (NumberFormatException nfe) {
				SysInfo.logEvent(128, "Cannot parse log level: " + logLevel);
			}
		}

		if (criticalLog == null && logNameCritical != null) {
			try {
				// The critical log is created only when a critical log name is configured.
				criticalLog = SysInfo.createCriticalInfo(logDirCritical, logNameCritical, 2);
				criticalLog.setRegenerating(true);
				criticalLog.setFileNameFormat(logFormatCritical);
				criticalLog.open();
			} catch (Throwable excp) {
				SysInfo.logEvent(128, "Cannot create critical log file: "
						+ excp);
			}
		}

		if (logLevelCritical != null) {
			try {
				int mask = SysInfo.parseHex(logLevelCritical);
				SysInfo.setCriticalLogLevel(mask);

				if ((mask & 0x20) != 0)
					SysInfo.logEvent(32, "Critical "
							+ SysInfo.dispLogLevel(mask));

			} catch (NumberFormatException nfe) {
				SysInfo.logEvent(128, "Cannot parse critical log level: "
						+ logLevelCritical);
			}
		}
	}

	/**
	 * Returns the module even if the password file could not be read or written.
	 */
	private static SecurityModule createSecurityModule(Kernel thisKernel, ConfigParam fileNameParam) {
		String securityFile;
		if (fileNameParam != null)
			securityFile = fileNameParam.getValue();
		else
			securityFile = "password.fsm";

		SecurityModule securitymd = SecurityModule.instance(thisKernel, securityFile);
		try {
			// The password file name defaults to "password.fsm" when PASSWORD_FILE is not
			// configured.
			securitymd.loadSecurityFile();
		} catch (FileNotFoundException fnfe) {
			// A missing password file leads to a default user set: "root" gets AllPermission,
			// "nobody" gets no permissions, and the result is written back to the file.
			Permissions perms = new Permissions();
			SysInfo.logEvent(64, "Creating default users -- Could not load password file '"
					+ securityFile + "': " + fnfe);
			perms.add(new AllPermission());
			try {
				securitymd.KC_setPermissions(thisKernel, "root", "PASSWORD_PLACEHOLDER", perms);
				securitymd.KC_createUser(thisKernel, "nobody"); // No passwd, no perms
				securitymd.KC_writeSecurityFile(thisKernel);
			} catch (Throwable tr) {
				SysInfo.logEvent(64, "Could not create new password file: " + tr);
			}
		} catch (IOException ioe) {
			// Any other read error is only logged, and no default users are created.
			SysInfo.logEvent(128, "Error loading password file '"
					+ securityFile + "': " + ioe);
		}
		return securitymd;
	}

	/*==================================================================
		Controller class proper
	==================================================================*/

	// Critical services
	private final ArrayList criticalServices;
	/**
	 * Blocks re-entry while a restart is in progress. The method is synchronized, but the same
	 * thread could still re-enter it if restart or fireKernelEvent delivered another 302 event
	 * back synchronously.
	 */
	private boolean restartingService = false;

	public Controller(Kernel kernel) {
		super(kernel);
		// Holds the KernelInterface of each loaded critical service. It is read and changed only
		// inside synchronized methods.
		criticalServices = new ArrayList();
	}

	public final String getModuleName() {
		return "critialServiceController";
	}

	public final void kernelEvent(KernelEvent event) {
		// The code handles ID 302 by restarting the interface carried in the event. The two-second
		// sleep runs before the synchronized restart method, so it does not hold the lock.
		if (event.getID() == 302) {
			try {
				// sleep thread for a moment, just in case.
				Thread.sleep(2000);
			} catch (InterruptedException ie) { }

			// try to restart service
			restartCriticalService((KernelInterface) event.getObject());
		}
	}

	/*====================================================================*/
	// Methods exposed through Kernel Command Interface

	public final void KC_reloadConfigParams(KernelInterface kernelIface) {
		// Each KC_ command checks for permission level 500 first, which matches the FULL level in
		// loadCriticalService.
		assertPermissionCheck(500, kernelIface);

		DefaultConfigManager configManager = (DefaultConfigManager) theKernel.getConfigManager();

		try {
			// If the reload fails, the logs are still rebuilt from the manager's existing values.
			configManager.reloadConfigFile();
		} catch (IOException ioe) {
			SysInfo.logEvent(2, "Cannot reload "
					+ configManager.getFileName());
		}

		createMainLog(configManager);
	}

	public final void KC_setCriticalService(KernelInterface kernelIface, String className) { }

	public final void KC_setCriticalService(KernelInterface kernelIface, String className, String permissions) { }

	public final void KC_setCriticalService(KernelInterface kernelIface, String serviceName, String className,
			String configName)
	{
		// !!TODO: Impelement this command.
	}

	public final void KC_loadCriticalService(KernelInterface kernelIface, String serviceName) {
		assertPermissionCheck(500, kernelIface);
		// Defaults to the NORMAL level (200) with no config file.
		loadCriticalService("NORMAL", serviceName, null);
	}

	// The first argument is either a permission level followed by the class name,
	// or the class name followed by the config name.
	public final void KC_loadCriticalService(KernelInterface kernelIface, String permissionsOrClass,
			String classOrConfig) {
		assertPermissionCheck(500, kernelIface);

		String permissionsUc = permissionsOrClass.toUpperCase();
		// Example: ("trusted", "a.B") loads class a.B at level TRUSTED with no config. ("a.B",
		// "b.ini") loads a.B at NORMAL with config b.ini. The class name passes through with its
		// case unchanged.
		if (permissionsUc.equals("NONE")
				|| permissionsUc.equals("MINIMAL")
				|| permissionsUc.equals("NORMAL")
				|| permissionsUc.equals("TRUSTED")
				|| permissionsUc.equals("FULL")
				|| permissionsUc.equals("KERNEL"))
		{
			loadCriticalService(permissionsUc, classOrConfig, null);
		} else {
			loadCriticalService("NORMAL", permissionsOrClass, classOrConfig);
		}
	}

	public final void KC_loadCriticalService(KernelInterface kernelIface, String permissions, String className,
			String configName)
	{
		assertPermissionCheck(500, kernelIface);
		// Upper-casing makes the level case-insensitive. An unknown level throws before any
		// instance is created.
		loadCriticalService(permissions.toUpperCase(), className, configName);
	}

	public final void KC_unloadCriticalService(KernelInterface kernelIface, CriticalService service) {
		assertPermissionCheck(500, kernelIface);
		unloadCriticalService(service);
	}

	public final void KC_unloadCriticalService(KernelInterface kernelIface, String serviceName) {
		assertPermissionCheck(500, kernelIface);

		// Unloads only the first critical service with a matching name; if no service matches,
		// nothing happens.
		List services = theKernel.getServiceList();
		for (Iterator i = services.iterator(); i.hasNext(); ) {
			KernelInterface iface = (KernelInterface)i.next();
			Service svc = iface.getService();
			if (svc instanceof CriticalService && svc.getName().equals(serviceName)) {
				unloadCriticalService((CriticalService) svc);
				return;
			}
		}
	}

	public final void KC_shutdownFSMServer(KernelInterface kernelIface) {
		assertPermissionCheck(500, kernelIface);
		shutdownFSMServer();
	}

	/*====================================================================*/
	// Critical service methods

	private void loadCriticalService(String permissions, String serviceName, String configFileName) {
		SysInfo.logEvent(2, "loading critical service: "
				+ serviceName);

		int permissionLevel;
		if (permissions.equals("NONE")) {
			permissionLevel = 0;
		} else if (permissions.equals("MINIMAL")) {
			permissionLevel = 100;
		} else if (permissions.equals("NORMAL")) {
			permissionLevel = 200;
		} else if (permissions.equals("TRUSTED")) {
			permissionLevel = 300;
		} else if (permissions.equals("FULL")) {
			permissionLevel = 500;
		} else if (permissions.equals("KERNEL")) {
			permissionLevel = 900;
		} else {
			throw new KernelCommandException("invalid service permission level"
					+ " for load service: " + permissions);
		}

		try {
			// If startup throws, the service is added neither to the critical list nor to the
			// kernel list, and the error is rethrown as a KernelCommandException.
			CriticalService critService = (CriticalService) getClassInstance(serviceName);
			KernelInterface serviceIface = theKernel.getKernelInterface(critService, permissionLevel);
			critService.startup(serviceIface, configFileName);
			addCriticalService(serviceIface);
			theKernel.getServiceList().add(serviceIface);
			// Event 301 is sent only after the interface has been recorded in both lists.
			theKernel.fireKernelEvent(new KernelEvent(301, serviceIface));
		}
		catch (Exception excp) {
			throw new KernelCommandException("exception loading critical service: "
					+ serviceName +"\n  " + excp);
		}
	}

	private void unloadCriticalService(CriticalService service) {
		Command unloadCmd = new Command("unloadService", new Object[] { service });
		SysInfo.logEvent(2, "unloading critical service: "
				+ service.getName());
		try {
			// Removing the service first means any later 302 event for it finds no entry and
			// triggers no restart. The unload command is still sent if removal fails.
			removeCriticalService(service);
		} catch (Throwable tr) {
			SysInfo.logEvent(64, "Could not remove '" +
				service.getName() + "' from critical" +
				" service list: " + tr);
		}
		theKernel.kernelCommand(unloadCmd);
	}

	private synchronized void addCriticalService(KernelInterface iface) {
		criticalServices.add(iface);
	}

	private synchronized void removeCriticalService(CriticalService service) {
		for (Iterator i = criticalServices.iterator(); i.hasNext(); ) {
			KernelInterface iface = (KernelInterface) i.next();
			Service s = iface.getService();
			// Matches by identity, not by name.
			if (s == service) {
				i.remove();
				return;
			}
		}

		throw new KernelCommandException("Critical service not found: "
				+ service.getName());
	}

	private synchronized void shutdownFSMServer() {
		// The list is cleared before the kernel shuts down, so services that end during shutdown
		// are not restarted. Being synchronized, this waits for any restart in progress.
		criticalServices.clear();

		theKernel.kernelCommand(new Command("shutdown"));

		System.exit(EXIT_NO_ERROR);
	}

	private synchronized void restartCriticalService(KernelInterface deadIface) {
		if (restartingService) {
			return;
		}

		for (int i = 0, n = criticalServices.size(); i < n; i++) {
			KernelInterface iface = (KernelInterface) criticalServices.get(i);
			// Only interfaces still in the critical list are restarted; an unknown or unloaded
			// interface is ignored.
			if (deadIface == iface) {
				// restart service
				CriticalService service = (CriticalService) iface.getService();
				try {
					restartingService = true;
					SysInfo.logEvent(8, "Restarting critical service: "
							+ service.getName());
					service.restart(iface);
					// On success the interface goes back into the kernel service list and 301 is
					// fired again. On failure the error is logged and the interface stays in the
					// critical list.
					theKernel.getServiceList().add(iface);
					theKernel.fireKernelEvent(new KernelEvent(301, iface));
				} catch (Throwable tr) {
					SysInfo.logEvent(128, "Exception restarting critical service "
							+ service.getName() + ": " + tr);
				} finally {
					restartingService = false;
				}

				return;
			}
		}
	}
}
