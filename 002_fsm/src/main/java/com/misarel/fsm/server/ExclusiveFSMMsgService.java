package com.misarel.fsm.server;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMMsgService;
import com.misarel.genlib.io.conn.ConnectionCaller;
import com.misarel.genlib.io.conn.ConnectionEvent;
import com.misarel.genlib.io.conn.ConnectionManager;
import com.misarel.genlib.io.conn.ConnectionManagerListener;
import com.misarel.genlib.service.KernelInterface;
import com.misarel.genlib.util.ConfigParam;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The ExclusiveFSMMsgService is an extended FSMMsgService that first
 * checks, through callers, whether another FSM server is already running
 * and shuts down if one is. Otherwise it creates the configured
 * connection receivers.
 */
public class ExclusiveFSMMsgService extends FSMMsgService implements ConnectionManagerListener {
	private LinkedList callerList = new LinkedList();
	private LinkedList receiverList = new LinkedList();
	
	public void connectionManagerEvent(ConnectionEvent event) {
		ConnectionManager mgr = (ConnectionManager)event.getSource();
		switch (event.getAction()) {
		case ConnectionEvent.CONNECT_FAILED:
			SysInfo.logEvent(8, "No other server detected.");
			synchronized(callerList) {
				// Each caller that finds no server removes itself; the last one wakes the thread
				// waiting in startup.
				callerList.remove(mgr);
				if (callerList.size() == 0) {
					callerList.notify();
				}
			}
			break;
			
		case ConnectionEvent.CONNECTED:
			SysInfo.logAlert(256,"A FSM Server is already running on this machine\nShutting down...");
			mgr.removeConnectionManagerListener(this);
			mgr.shutdown();
			// Ends the whole process at once; nothing after this line runs.
			System.exit(-1);
			break;
			
		default:
			SysInfo.logEvent(4, event.toString());
		}
	}
	
	/**
	 * This method creates a caller instead of a receiver if this
	 * method is called.
	 */
	//////////////////////////////////////////////////////////////////////
	@Override
	public void makeConnectionReceiver(ConfigParam param) {
		ConnectionCaller caller = new ConnectionCaller(this);
		SysInfo.logEvent(2, "Checking for existing server.");
		initConnectionManager(caller, "EXCLUSIVE_CALLER");
		caller.setConfigParams(param);
		// A negative interval is passed so the caller is configured not to retry.
		caller.setRetryInterval(-1L);
		caller.addConnectionManagerListener(this);
		synchronized(callerList) {
			callerList.addLast(caller);
			// The config is kept so a receiver can be built from it once no other server is found.
			receiverList.addLast(param);
		}
		// Started once listed, so a caller that fails at once still finds itself to remove.
		startConnectionManager(caller);
	}
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * After the service is started, the main thread must wait until the
	 * all of the callers have decided whether to make a connector or not.
	 */
	//////////////////////////////////////////////////////////////////////
	@Override
	public void startup(KernelInterface iface, String configFileName) {
		SysInfo.logEvent(2, "ExclusiveFSMMsgService::startup()");
		// The parent startup calls makeConnectionReceiver, which fills callerList before the wait
		// below.
		super.startup(iface, configFileName);
		synchronized (callerList) {
			if (callerList.size() != 0) {
				try {
					// Only one notify is sent, after the last caller reports. Because the wait is
					// not in a loop, a spurious wakeup or interrupt leaves callers pending, and
					// then no receivers are created.
					callerList.wait();
				} catch (InterruptedException ie) { }
			}
			
			if (callerList.size() == 0) {
				Iterator i = receiverList.iterator();
				SysInfo.logEvent(4, "Creating receivers...");
				while (i.hasNext()) {
					super.makeConnectionReceiver((ConfigParam)i.next());
					i.remove();
				}
			}
			
			// Both lists are dropped, so a later event or receiver request would fail on null.
			callerList = null;
			receiverList = null;
		}
	}
	//////////////////////////////////////////////////////////////////////
}
