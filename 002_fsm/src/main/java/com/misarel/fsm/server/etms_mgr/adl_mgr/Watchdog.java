package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.server.etms_mgr.ETMSManager;
import com.misarel.fsm.server.etms_mgr.ETMSService;
import com.misarel.genlib.util.ConfigParam;

import java.util.TimerTask;

/**
 * The <b>Watchdog</b> class is used to determine if ADL has been received
 * within the configured interval. If ADL are not received the Watchdog class
 * reconnects to Volpe.
 * 
 */
public class Watchdog extends TimerTask {

	/** The SysInfo for Logging the information */
	private final SysInfo sInfo = new SysInfo("ADL_Watchdog");

	/** The watchdog interval read from the config param. */
	private final long watchdogInterval;

	/** Reference to the ADLManager. */
	private final ADLManager adlMgr;

	/***
	 * Reads the watchdog interval from WATCHDOG_INTERVAL, or from TIMER_PERIOD
	 * if that is not set.
	 * 
	 * @param etmsMgr
	 *            the ADLManager to watch
	 * @param cp
	 *            the config param holding the interval sub params
	 */

	public Watchdog(ETMSManager etmsMgr, ConfigParam cp) {
		ConfigParam wparam;

		if ((wparam = cp.getSubParam("WATCHDOG_INTERVAL")) == null) {
			wparam = cp.getSubParam("TIMER_PERIOD");
		}

		// If neither sub param exists, wparam is null and this throws NullPointerException; a
		// non-numeric value throws NumberFormatException.
		watchdogInterval = Long.parseLong(wparam.getValue());

		adlMgr = (ADLManager) etmsMgr;
	}

	/**
	 * Cancels itself once the manager has stopped; otherwise reconnects when no
	 * ADL has been received within the interval.
	 */
	@Override
	public void run() {

		long now = FlightTime.currentTimeMillis();
		sInfo.writeEvent(2, "Watch Dog starts to check.");

		// The task cancels itself once the manager stops, so the timer stops firing without
		// needing outside cleanup.
		if (!adlMgr.isRunning()) {
			sInfo.writeEvent(64,
					"ADL Manager has shutdown.  Shutting down Watch Dog.");
			this.cancel();
			return;
		}

		// The interval is compared in milliseconds with the time of the last ADL received.
		if (now - adlMgr.getLastAdl() > watchdogInterval) {
			ETMSService adlET = adlMgr.getService();

			// A reconnect is only attempted while connected and with a non-empty ETMS DB, which
			// avoids repeated reconnects while nothing is registered.
			if (!adlMgr.etmsDBisEmpty() && adlET.isConnected()) {
				sInfo.writeEvent(128,
						"Watch dog routine executed.  Reconnecting to Volpe...");

				// reconnect is called with false.
				adlET.reconnect(false);
			}
		}
	}
}
