package com.misarel.fsm.server.ui_mgr.server;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.genlib.service.DefaultKernel;
import com.misarel.genlib.util.ConfigManager;
import com.misarel.genlib.util.DefaultConfigManager;
import com.misarel.genlib.util.Log;

/**
 * Entry point. The configuration file name defaults to ui_server.ini when no argument is given.
 */
public class StartUp {

	private String configFile;
	
	private ConfigManager configManager;
	
	private DefaultKernel kernel;

	public static void main(String[] args) {
		new StartUp(args);
	}
		
	private StartUp(String[] args) {
		// Obtain the name of the configuration file
		if (args == null || args.length == 0)
			configFile = "ui_server.ini";
		else
			configFile = args[0];
		// Services log through SysInfo, which needs the main info first (Controller.processConfigFile).
		SysInfo.createMainInfo("UIServer", Log.getSystemLog());
		// Load configuration manager
		try {
			// A configuration load failure is logged and ends the process with exit status -1.
			configManager = new DefaultConfigManager(configFile, "w");
		} catch (Exception e) {
			SysInfo.logEvent(128, e);
			System.exit(-1);
		}
		// Configure the kernel
		kernel = new DefaultKernel();
		kernel.setLogEntry(Log.getSystemLog().getEntry("KERNEL"));
		kernel.setConfigManager(configManager);
		
		// Start kernel
		kernel.startup();
	}
}
