package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.SysInfo;

import java.util.TimerTask;

/**
 * <p>HeartbeatTask counts the heartbeats sent since the last message
 * received from ETMS.  If the number of missed heartbeats reaches
 * the maximum number of missed heartbeats, the connection is assumed
 * to be broken and a reconnect is requested.
 * </p>
 */
public final class HeartbeatTask extends TimerTask {

	// #BEGIN-BeanProperty MANAGER< >
		/**
		 * The ETMSManager that owns this HeartbeatTask. 
		 */
		private final ETMSManager manager;

	// #END-BeanProperty

	// #BEGIN-BeanProperty HEARTBEATS-MISSED<int @>
		/**
		 * The current number of heartbeats missed since the missed count
		 * was last reset. 
		 */
		private int heartbeatsMissed;

	// #END-BeanProperty

	// #BEGIN-BeanProperty MAX-MISSED<int @>
		/**
		 * The maximum number of missed heartbeats before reconnecting to
		 * the server.
		 */
		private int maxMissed = 5;

	// #END-BeanProperty

	// #BEGIN-BeanProperty SEQUENCE<int @>
		/**
		 *  The current heartbeat message number. 
		 */
		private int sequence;

	// #END-BeanProperty

	// #BEGIN-ConstructorProperty HEARTBEATTASK101<ETMSManager fem>
	/**
	 * Constructor for <code>HeartbeatTask</code>
	 * @param fem the owning manager
	 */
	public HeartbeatTask(ETMSManager fem) {
		super();
		manager = fem;
		heartbeatsMissed = 0;
		sequence = 0;
	}
	// #END-ConstructorProperty

	// #ENTER-OPERATIONS >>>> DO NOT REMOVE THIS COMMENT <<<<
	// #BEGIN-Operation RUN
		/**
		 * This is the method called by Timer.  It sends a heartbeat request
		 * while connected, or requests a reconnect once too many heartbeats
		 * have been missed.
		 */
		public final synchronized void run() {
			final ETMSService svc = manager.getService();
			final SysInfo hbInfo = new SysInfo(manager.getTypeName() + "/HB");

			if ( svc.isConnected()) {
				// The count rises once per run and is reset by any received message. With
				// maxMissed 5, the sixth run with no traffic reconnects.
				if ( heartbeatsMissed >= maxMissed) {
					hbInfo.writeEvent(
							128,
							"ETMS not responding (" + heartbeatsMissed + " out of " + maxMissed + " HB). Reconnecting...");

					// Reestablish connection to the ETMS server
					svc.reconnect(true);
				} else {
					heartbeatsMissed++;
					// Sequence numbers cycle through 1 to 200, then wrap back to 1.
					if ( sequence >= 200)
						sequence = 0;
					svc.sendHeartbeat(++sequence);
			}
			} else {
				hbInfo.writeEvent(
						4,
						"Not connected to ETMS -- skipping HB");
			}
		}
	// #END-Operation

	// #BEGIN-Operation SET-MAX-MISSED
		/**
		 * Sets the number max missed.
		 * @param max the maximum number of missed heartbeats
		 */
		public final void setMaxMissed(int max) {
			// Not synchronized, unlike run and resetMissed. A new value is read on a later run.
			this.maxMissed = max;
		}
	// #END-Operation

	// #BEGIN-Operation RESET-MISSED
		/**
		 * Resets the missed heartbeat count.
		 */
		public final synchronized void resetMissed() {
			this.heartbeatsMissed = 0;
		}
	// #END-Operation

	// #ENTER-PRIVATE >>>> DO NOT REMOVE THIS COMMENT <<<<
}
