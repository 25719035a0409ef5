package com.misarel.fsm.server.ui_mgr.server;

import java.util.TimerTask;

/**
 * Fired by the shared Timer after inactivity. It reverts the session to the nobody user and
 * notifies the client with a logout UI_USER message.
 */
final class AutoLogoutTask extends TimerTask {
    
    private ClientMonitor monitor;

    /**
     * Creates an auto logout task.
     * 
     * @param monitor
     */
    AutoLogoutTask(ClientMonitor monitor) {
	this.monitor = monitor;
    }
    
    /* (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    public final void run() {
	// Reset user to nobody
	this.monitor.changeUser(this.monitor.mNobody, false);
    }
}
