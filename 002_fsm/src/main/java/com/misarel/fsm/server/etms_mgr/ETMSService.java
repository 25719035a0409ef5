package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.ETMSInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcType;
import com.misarel.genlib.util.Command;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>
 * ETMSService is a permanent thread in the ETMSManager process that maintains a
 * socket connection to the ETMS.  The ETMS Service provides a means to send
 * messages to ETMS via <code>sendMessage()</code>.
 * </p>
 */
public class ETMSService extends Thread {

	/**
	 * Index 0 is the fallback for any unknown code, and the reader appends nothing to it; indexes
	 * 1 to 4 match the reject codes sent by the server. Code 4 is the one the reader treats as
	 * final.
	 */
	public static final String[] errorMessages = 
	{
		"Unknown error code: ",
		"Unknown message source.",
		"Invalid password.",
		"Server processing currently not available.",
		"Client tag already in use."
	};

	// #BEGIN-BeanProperty MANAGER< >
		/**
		 * The owner <code>ETMSManager</code> 
		 */
		protected final ETMSManager manager;

	// #END-BeanProperty

	// #BEGIN-BeanProperty PROCESSOR< >
		/**
		 * The owner <code>ETMSProcessor</code> 
		 */
		protected final ETMSProcessor processor;

	// #END-BeanProperty

	// #BEGIN-BeanProperty OPTIONS< >
		/**
		 * The ETMS options 
		 */
		protected final ETMSOptions options;

	// #END-BeanProperty

	// DATA >>> 
	protected final SysInfo info;
	/**
	 * One Timer runs every scheduled ETMS task in sequence, so a TimerBlocker parked in it holds
	 * back every task queued after it.
	 */
	private Timer timer;
	private ETMSReader reader;
	private TimerBlocker blocker;  // Blocks ETMS TimerTasks during disconnects
	/**
	 * Earliest wall-clock time for the next write. sendToEtms spaces writes by the configured
	 * message delay.
	 */
	private long nextSendTime = 0;
	protected volatile boolean running = false;
	private final LinkedBlockingQueue commandQueue = new LinkedBlockingQueue();
	Socket socket;
	private FSMOutputStream outputStream;
	/**
	 * Value 2 is never used. Any non-zero value means socket-level connected, and 3 means the
	 * server accepted the connect message.
	 */
	private volatile int connectionStatus = 0;  // 0 = not connected, 1 = connected, 3 = accepted

	// #BEGIN-BeanProperty CONNECTED< >
		/**
		 * @return true if ETMS service is connected at the socket level 
		 */
		public final synchronized boolean isConnected() {
			return connectionStatus != 0;
		}

	// #END-BeanProperty

	// #BEGIN-BeanProperty ACCEPTED< >
		/**
		 * @return true if ETMS service is connected to server at the application level 
		 */
		public final synchronized boolean isAccepted() {
			return connectionStatus == 3;
		}

	// #END-BeanProperty

	// #BEGIN-BeanProperty CURRENT-CONNECTION< >
		/**
		 * @return the current ETMS connection 
		 */
		public final EtmsEndpoint getCurrentConnection() {
			// The list is shared with nextConnection and reconnectWithPriority, so every read or
			// change locks on it. It can hold a null retry marker, so this may return null.
			final LinkedList connList = options.getConnList();
			synchronized (connList) {
				return (EtmsEndpoint) connList.getFirst();
			}
		}

	// #END-BeanProperty

	// #BEGIN-ClassProperty CONNECTIONSTATUS
		/**
		 * @param connectionStatus 0 (not connected), 1 (connected) or 3 (accepted)
		 */
		protected synchronized void setConnectionStatus(int connectionStatus) {
			// Only 0, 1 and 3 are valid, which keeps the checks in isConnected and isAccepted
			// meaningful.
			if (connectionStatus != 0 && connectionStatus != 1 && connectionStatus != 3)
				throw new IllegalArgumentException("Bad value for connectionStatus");
			this.connectionStatus = connectionStatus;
			// The manager is told about each change once it is running, including changes that
			// happen during the constructor and startup.
			if (manager != null && manager.isAlive())
				manager.statusChanged();
		}
	// #END-ClassProperty <<

	// #BEGIN-ConstructorProperty ETMSSERVICE142
	// #BEGIN-Auto getProcessor()
	// #BEGIN-Auto getTypeName()
	// #BEGIN-Auto getOptions()

	/**
	 * Constructor for <code>ETMSService</code>
	 * @param tg the thread group
	 * @param mgr the owning manager
	 */
	public ETMSService(ThreadGroup tg, ETMSManager mgr) {
		// The reader is put in the same thread group, so both threads are handled as one unit.
		super(tg, "ETMSsvc");
		this.timer = new Timer();
		this.info = new SysInfo(mgr.getTypeName() + "/ETMSsvc");
		this.manager = mgr;
		this.processor = mgr.getProcessor();
		this.options = mgr.getOptions();
		reader = new ETMSReader(this, tg);
	}
	// #END-ConstructorProperty

	// #ENTER-OPERATIONS >>>> DO NOT REMOVE THIS COMMENT <<<<
//===============================================================================================================================
	// #BEGIN-Operation SHUTDOWN< >
		/**
		 * <p>Stops the ETMSService via the <c>running</c> flag.</p>  
		 */
		public final void shutdown() {
			running = false;
			// The blocker is cancelled after the timer, so a TimerTask parked in lock.wait() is
			// released and the timer thread can exit.
			timer.cancel();
			if ( blocker != null)
				blocker.cancel();
			// Interrupting wakes take(), wait() or sleep() in this thread. With running now false,
			// the loop exits and calls disconnect().
			interrupt();  // this implicitly disconnects
		}
	// #END-Operation

	// #BEGIN-Operation SEND-HEARTBEAT<int seq>
		/**
		 * <p>Queues a heartbeat request message to echo test the
		 * communication links between the client and server.</p>
		 * 
		 * @param seq The one-up heartbeat message number.
		 */
		public final void sendHeartbeat(int seq) {
			FSMMessage msg = new FSMMessage(FSMMsgType.HB_REQ, FSMSvcType.ADL_MGR, FSMSvcType.VOLPE_SERVER, options.getClientTag(), seq);
			info.writeEvent(8, "Sending HB request #" + seq);
			enqueue(new Command("MESSAGE", msg));
		}
	// #END-Operation

	// #BEGIN-Operation SEND-MESSAGE<FSMMessage msg>
		/**
		 * Queues and sends the specified message.
		 *
		 * @param msg the message to send
		 */
		public final void sendMessage(FSMMessage msg) {
			enqueue(new Command("MESSAGE", msg));
		}
	// #END-Operation

	// #BEGIN-Operation RECONNECT<boolean priority>
		/**
		 * Sends a command to reconnect to the ETMS.
		 * @param priority true to put the null marker at the front of the connection list
		 */
		public final void reconnect(boolean priority) {
			// Messages still queued would be sent over the dying connection or after the
			// reconnect, so they are dropped. Only the reconnect command remains.
			commandQueue.clear();
			enqueue(new Command("RECONNECT", Boolean.valueOf(priority)));
		}
	// #END-Operation

	// #BEGIN-Operation RUN
		/**
		 * Thread start point -- runs main command queue processing loop.
		 */
		public void run() {
			Command cmd = null;
			info.writeEvent(2, "Starting ETMS service thread");
			running = true;

			// Connect to ETMS (which starts the reader listening) and schedule all timer tasks
			boolean connectResult = connect();
			// Timer tasks are scheduled only after a successful first connect. A later reconnect
			// schedules them if they are still missing.
			if ( connectResult )
				options.scheduleTimerTasks(timer);

			while ( running) {
				try {
					cmd = (Command) commandQueue.take();
					final String c;
					final Command oldcommand = cmd;
					// Identity comparison with ==. This works only because the command names come
					// from the same string literals used in enqueue.
					if (( c = oldcommand.getCommand()) == "RECONNECT") {
						reconnectWithPriority(((Boolean) oldcommand.getArgument(0)).booleanValue());
					} else if ( c == "MESSAGE") {
						// A failed write triggers a non-priority reconnect, which puts the null
						// wait marker at the end of the connection list.
						if (!sendToEtms(
							(FSMMessage) oldcommand.getArgument(0)))
							reconnect(false);
					} else {
						info.writeEvent(128, "Unknown command: " + c);
					}
				} catch (InterruptedException ex) {
					// empty -- thread is shutting down
				} catch (Exception ex) {
					// cmd is the last command taken, so it is not null when a command fails.
					info.writeEvent(128, "Exception processing '" + cmd.toFullString() + "' command: " + ex);
				}
			}
			disconnect();  // clean up the connection
		}
	// #END-Operation

	// #ENTER-PRIVATE >>>> DO NOT REMOVE THIS COMMENT <<<<
	// #BEGIN-Operation ENQUEUE< Command cmd>
		/**
		 * Adds the specified Command to the command queue.
		 * If we can't add it to the queue, something is very wrong.
		 *
		 * @param cmd the command to queue
		 */
		private void enqueue(Command cmd) {
			// This runs on the caller's thread, which may be the reader, the timer or another
			// thread. The queue is unbounded, so put() does not block in practice.
			info.writeEvent(4, "Adding command: " + cmd.toFullString());

			try {
				commandQueue.put(cmd);
			} catch (InterruptedException ex) {
				throw new IllegalStateException("Could not add command to ETMS queue: " + cmd, ex);
			}
		}
	// #END-Operation

	// #BEGIN-Operation CONNECT
		/**
		 * <p>Tries to establish a connection to the ETMS server (aka VOLPE).
		 * If no connection can be made, it will wait.</p> 
		 *  
		 * @return true if and only if a connection succeeded
		 */
		private synchronized boolean connect() {
			// Closes any earlier socket, streams and reader before the endpoint rotation starts.
			if ( socket != null) {
				info.writeEvent(8, "Cleaning up previous connection...");
				disconnect();
			}

			info.writeEvent(2, "Start connecting");
			while ( running) {
				// Get the next connection in the list
				EtmsEndpoint ec;
				// A null entry marks the end of one full pass over the endpoints. The loop waits
				// the reconnect time, then moves on to the entry after the marker.
				if (( ec = nextConnection()) == null) {
					// A null entry in the list: wait, then take the next connection
					try {
						int tmp;
						info.writeEvent(
							64,
							"Cannot establish a connection. Retrying in " + (tmp = options.getReconnectTime()) + " seconds");
						// This is wait(), not sleep(), so the monitor is released. For example, a
						// reconnect time of 30 gives a 30000 ms wait.
						wait(tmp * 1000);  // secs * 1000 msecs/sec
					}
					catch (InterruptedException ex) {}

					// If the list holds only the null marker, ec stays null here.
					ec = nextConnection();
				}

				// If the ec connection is valid, then see if we can establish a socket to it
				if (( socket = ec.connect(manager.getTypeName())) != null) {  // connection is good
					try {
						// setup IO streams
						final InputStream is = socket.getInputStream();
						final FSMMessage connectMsg = new FSMMessage(FSMMsgType.ATMS_CONNECT, FSMSvcType.ADL_MGR, FSMSvcType.VOLPE_SERVER, options.getClientTag(), 0);
						// The connect message is written first, and the reader is attached
						// afterwards, so the server's ACCEPT or REJECT reply is read by the new
						// stream.
						outputStream = new FSMOutputStream(socket.getOutputStream(), false);
						outputStream.writeMessage(connectMsg);

						reader.attachStream(new ETMSInputStream(is, options.getEtmsKey()));

						options.getHbHandler().resetMissed();  // reset heartbeat count
						info.writeEvent(
							4,
							"Connection to ETMS successful.  Started input/output streams");

						// Status is 1 only, not accepted. The reader sets 3 when ATMS_ACCEPT
						// arrives.
						setConnectionStatus(1);

						return true;
					} catch (IOException ex) {
						info.writeEvent(
							128,
							"Connection failed.  Unable to establish an ETMS stream to " + socket.toString() + ": " + ex);
					}
				}  

				// If we get to this point, the connection is bad.  Wait a specified amount of time and try again.
				try {
					final int connInterval;
					info.writeEvent(
							128,
							"Retrying connection in " + (connInterval = options.getConnectInterval()) + " seconds");
					// For example, a connect interval of 10 gives a 10 second wait before the next
					// endpoint is tried. shutdown() cuts this short by interrupting the thread.
					wait(connInterval * 1000);
				}
				catch (InterruptedException ex) {}
			}  // while (running)

			// Reached only when running becomes false, which means a shutdown.
			setConnectionStatus(0);
			return false;
		}
	// #END-Operation

	// #BEGIN-Operation DISCONNECT
		/**
		 * Stops the Volpe Connection.  This involves closing the IO streams
		 * which will disconnect from VOLPE.
		 */
		protected final synchronized void disconnect() {
			info.writeEvent(2, "Stopping connection to ETMS...");
			// Setup a blocker task if one doesn't already exist
			if ( running && blocker == null) {
				blocker = new TimerBlocker(this);
				timer.schedule(blocker, 0);
			}
			try {
				if (manager != null && manager.isAlive())
					manager.statusChanged();

				final FSMMessage disconnectMsg = 
					new FSMMessage(FSMMsgType.DISCONNECT, FSMSvcType.ADL_MGR, 
							FSMSvcType.VOLPE_SERVER, options.getClientTag(), 0);
				// A DISCONNECT is sent while the status is still connected. sendToEtms writes
				// nothing once the status is 0.
				sendToEtms(disconnectMsg);
				setConnectionStatus(0);

				// This gives the DISCONNECT up to 500 ms to go out before the streams are closed.
				// The monitor is released during the wait.
				wait(500);

				// Close the reader's stream so the reader goes back to
				// waiting for a connection.
				reader.closeStream();

				if ( outputStream != null) {
					outputStream.close();
					info.writeEvent(4, "Stream to ETMS closed");
				}

				if ( socket != null)
					socket.close();
			} catch (Throwable t) {
				info.writeEvent(128, "Exception closing Volpe Connection: " + t);
			} finally {
				// Both fields are cleared even if closing fails, so connect() does not try to
				// clean up the same socket twice.
				outputStream = null;
				socket = null;
			}

			// Commands queued for the old connection are discarded, including a RECONNECT that is
			// already queued.
			commandQueue.clear();
		}
	// #END-Operation

	// #BEGIN-Operation NEXT-CONNECTION
		/**
		 * Moves the current connection to the end of the connection list
		 * and returns the new first entry.
		 *
		 * @return the new current connection, which may be <tt>null</tt>
		 */
		private EtmsEndpoint nextConnection() {
			final LinkedList connList = options.getConnList();
			synchronized (connList) {
				// Take the current connection from the beginning of the list
				// and move it to the end of the list.
				connList.addLast(connList.removeFirst());
				return (EtmsEndpoint) connList.getFirst();
			}
		}
	// #END-Operation

	// #BEGIN-Operation RECONNECT-WITH-PRIORITY<boolean immediate>
		/**
		 * @param immediate true to put the null marker at the front of the
		 *		connection list, false to put it at the end
		 */
		private synchronized void reconnectWithPriority(boolean immediate) {
			final LinkedList connList = options.getConnList();
			info.writeEvent(8, "Reconnecting...");
			synchronized (connList) {
				// remove(null) takes out only the first null, so at most one marker remains when
				// this runs.
				connList.remove(null);  // ensure only one null connection is in the list
				if ( immediate)
					connList.addFirst(null);
				else
					connList.addLast(null);
			}

			if ( connect()) {
				if (!options.getTimerTasksScheduled())
					options.scheduleTimerTasks(timer);

				if (blocker != null) {
					// A cancelled blocker can never be rescheduled, so the field is cleared and
					// disconnect() will build a new one.
					blocker.cancel();
					blocker = null;
				}
			}  
		}
	// #END-Operation

	// #BEGIN-Operation SEND-TO-ETMS<FSMMessage msg>
		/**
		 * Sends the specified message to ETMS (VOLPE).
		 * 
		 * @param msg the <code>Message</code> to transmit
		 * @return true if the message was transmitted successfully
		 */
		private boolean sendToEtms(FSMMessage msg) {

			boolean msgSent = false;

			// This is negative or zero when the delay has passed. The first send has nextSendTime
			// 0, so it never waits.
			long delay = nextSendTime - System.currentTimeMillis();

			if ( isConnected() && delay > 0) {
				info.writeEvent(
						4,
						"msgToETMS: delay " + delay + "ms");
				try {
					sleep(delay);
				} catch (InterruptedException ex) {
						info.writeEvent(
								4,
								ex.toString());
				}
			}
			if ( isConnected()) {
				try {
					outputStream.writeMessage(msg);
					msgSent = true;
					info.writeEvent(1, "Sent to ETMS: " + msg);
				} catch (IOException ex) {
					info.writeEvent(128, "Error sending " + msg + " to ETMS: " + ex);
				} catch (NullPointerException e) { 
					info.writeEvent(128, "Connection closed. " + msg + " not sent to ETMS"); 
				}
				// The spacing clock is set after every attempt, whether it succeeded or failed.
				nextSendTime = System.currentTimeMillis() + options.getMsgDelay();
			}
			return msgSent;
		}
	// #END-Operation

	// #LEAVE-PRIVATE >>>> DO NOT REMOVE THIS COMMENT <<<<
}
