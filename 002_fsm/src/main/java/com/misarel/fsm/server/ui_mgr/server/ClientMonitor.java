package com.misarel.fsm.server.ui_mgr.server;

import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.fsm.lib.security.User;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Per-client outbound message pump. Messages are queued and sent to the Controller on a dedicated
 * thread, named after the client address.
 */
public final class ClientMonitor implements Runnable {

	private final FSMSvcAddress clientAddress;

	private final FSMSvcAddress controllerAddress;

	private Controller mController; // Controller

	private User mUser;

	/**
	 * default user of client connection.
	 */
	final User mNobody;

	private ArrayList mServices; // services list

	private final BlockingQueue msgQueue = new LinkedBlockingQueue();

	private volatile boolean isRunning = true;

	private Thread myThread; 

	private static final long TIMEOUT = 10 * 60 * 1000; 

	private final Timer mTimer;

	private TimerTask autoLogoutTask;

	/**
	 * Constructor of ClientMonitor
	 * 
	 * @param controller
	 * @param client
	 * @param user
	 * @param timer
	 */
	public ClientMonitor(FSMSvcAddress controller, FSMSvcAddress client,
			User user, Timer timer) {
		
		controllerAddress = controller;

		clientAddress = client;

		mUser = user;
		
		// The user supplied at connection is the "nobody" identity. Auto logout reverts to it, and
		// resetTimer treats it as not logged in.
		mNobody = user;

		mTimer = timer;
	}

	/**
	 * @return the clientAddress
	 */
	public final FSMSvcAddress getAddress() {
		return clientAddress;
	}

	/**
	 * @return the services
	 */
	public final List getServices() {
		return mServices;
	}

	/**
	 * Put new service into client service list
	 * 
	 * @param servicename
	 */
	public final void putService(String servicename) {
		// mServices is only created in start(), so this throws before start.
		mServices.add(servicename);
	}

	/**
	 * Remove service from client service list
	 * 
	 * @param servicename
	 */
	public final void removeService(String servicename) {
		mServices.remove(servicename);
	}

	/**
	 * @param msg
	 */
	public final void addMessage(FSMMessage msg) {
		this.msgQueue.add(msg);
	}

	/**
	 * start service
	 * 
	 * @param controller
	 */
	public final void start(Controller controller) {

		this.mController = controller;

		// The thread must start before the acknowledgement is queued. The queue is unbounded, so
		// ordering is preserved either way.
		this.mServices = new ArrayList();

		myThread = new Thread(this, clientAddress.getName());

		myThread.start();

		ArrayList args = new ArrayList(4);
		args.add(this.mUser);
		args.add("13.3");
		args.add("13.3");
		args.add("3.0.0");

		// Always the first message queued to a new client.
		this.addMessage(new FSMMessage(
				FSMMsgType.UI_CONNECTION_ACK,
				controllerAddress, 
				this.clientAddress,
				0,0,
				args));
	}

	/**
	 * @param user
	 * @param isLogin
	 */
	public final void changeUser(User user, boolean isLogin) {
		this.mUser = user;
		FSMMessage m = new FSMMessage(
				FSMMsgType.UI_USER,
				controllerAddress,
				clientAddress,
				0, (isLogin ? 1 : 0),
				mUser);
		this.addMessage(m);
	}

	/**
	 * Restart the auto logout timer for a logged in user.
	 */
	public final void resetTimer() {

		// Clients of type NWA_MGR are never auto logged out.
		if (this.clientAddress.getType() == FSMSvcType.NWA_MGR)
			return;

		if (this.mUser == this.mNobody)
			return;
		// Each call restarts the 10 minute (600000 ms) countdown, so activity keeps the session
		// alive.
		if (autoLogoutTask != null)
			autoLogoutTask.cancel();
		autoLogoutTask = new AutoLogoutTask(this);
		mTimer.schedule(autoLogoutTask, TIMEOUT);
	}

	/**
	 * @param permission
	 * @return true if the current user has the permission
	 */
	public final boolean implies(Permission permission) {
		return this.mUser.implies(permission);
	}

	public final String getName() {
		if (this.mUser != null)
			return this.mUser.getName();
		else
			return null;
	}

	public final boolean isUser(User user) {
		if (this.mUser != null)
			return this.mUser.equals(user);
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// The interrupt from shutdown breaks take(). The loop then exits because isRunning is
		// false, dropping any queued messages.
		while (this.isRunning) {
			try {
				FSMMessage m;
				// Take first message from queue.
				m = (FSMMessage)this.msgQueue.take();
				// Handle message
				mController.sendMessage(m);
			}catch(InterruptedException e) {
			}
		}
	}

	public final void shutdown() {
		if (this.isRunning) {
			this.isRunning = false;
			this.myThread.interrupt();
		} 
	}

	/**
	 * Identity is the client address only, which is consistent with equals.
	 */
	public final int hashCode() {
		return this.clientAddress.hashCode();
	}

	/**
	 * @param obj
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof ClientMonitor) {
			ClientMonitor client = (ClientMonitor)obj;
			if (client.getAddress().equals(clientAddress))
				return true;
			else
				return false;
		}else
			return false;
	}

	public final String toString() {
		return new StringBuilder("ClientMonitor <")
		.append(this.clientAddress)
		.append(">").toString();
	}
}
