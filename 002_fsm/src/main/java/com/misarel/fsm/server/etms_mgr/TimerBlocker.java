package com.misarel.fsm.server.etms_mgr;

import java.util.TimerTask;

/**
 * A TimerTask that parks the Timer thread until cancel() notifies it. Every other task on the same
 * Timer waits behind it.
 */
final class TimerBlocker extends TimerTask {

	// #BEGIN-BeanProperty LOCK< >
		/**
		 * Blocking object 
		 */
		private final Object lock = new Object();

		/**
		 * Set once cancel() has been called
		 */
		private boolean cancelled = false;

	// #END-BeanProperty

	// #BEGIN-BeanProperty SERVICE< >
		/**
		 * The owner service  
		 */
		private ETMSService service;

	// #END-BeanProperty

	// #BEGIN-BeanProperty BLOCKED-SINCE<long timestamp>
		/**
		 * Start of the lock operation 
		 */
		private long blockedSince = 0;

	// #END-BeanProperty

	// #BEGIN-ConstructorProperty TIMERBLOCKER142
	/**
	 * Constructor for <code>TimerBlocker</code>
	 * @param service the owner service
	 */
	TimerBlocker(ETMSService service) {
		super();
		this.service = service;
	}
	// #END-ConstructorProperty

	// #ENTER-OPERATIONS >>>> DO NOT REMOVE THIS COMMENT <<<<
	// #BEGIN-Operation RUN
		/**
		 * <p>Inserted into the ETMS service Timer to prevent TimerTasks from
		 * running while a reconnect is being processed.  The <code>cancel</code>
		 * method is overridden so that TimerTasks can continue once a
		 * successful reconnect is achieved.</p>
		 */
		public final void run() {
			synchronized (lock) {
				service.info.writeEvent(
						2,
						"Blocking all TimerTasks");

				blockedSince = System.currentTimeMillis();

				try {
					// This wakes on cancel(). No loop guards against spurious wakeups, so such a
					// wakeup also unblocks the timer.
					if (!cancelled) {
						lock.wait();
					}
				} catch (InterruptedException ex) {}

				final long blockTime = System.currentTimeMillis() - blockedSince;

				service.info.writeEvent(
						4,
						"Unblocking TimerTasks after " + blockTime + "ms");
			}
		}
	// #END-Operation

	// #BEGIN-Operation CANCEL
		/**
		 * Overridden TimerTask method to free up the task.
		 *
		 * @return Overridden method's return value
		 */
		public final boolean cancel() {
			// super.cancel() alone does not free a task that is already running. The notify
			// releases the Timer thread from lock.wait().
			final boolean val = super.cancel();
			synchronized (lock) {
				cancelled = true;
				lock.notify();
			}
			return val;
		}
	// #END-Operation

	// #ENTER-PRIVATE >>>> DO NOT REMOVE THIS COMMENT <<<<
}
