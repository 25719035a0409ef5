package com.misarel.fsm.server.etms_mgr;

import com.misarel.fsm.lib.airport.BroadcastData;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.ETMSInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;

import java.io.IOException;

/**
 * There is one reader thread per service, and it is started once. After a stream closes, the
 * thread waits for attachStream to give it a new stream.
 */
final class ETMSReader extends Thread {

	// #BEGIN-BeanProperty STREAM< >
		/**
		 * the stream to listen to 
		 */
		private ETMSInputStream stream;

	// #END-BeanProperty

	// #BEGIN-BeanProperty CLOSING< >
		/**
		 * the close flag.  If true, exceptions are not reported as errors.  
		 */
		private volatile boolean closing;

	// #END-BeanProperty

	// #BEGIN-BeanProperty SERVICE< >
		/**
		 * the owner service 
		 */
		private ETMSService service;

	// #END-BeanProperty

	// #BEGIN-ConstructorProperty READER142
	/**
	 * Constructor for <code>ETMSReader</code>
	 * @param service the owner service
	 * @param tg the thread group
	 */
	ETMSReader(ETMSService service, ThreadGroup tg) {
		super(tg, "ETMSReader");
		this.service = service;
	}
	// #END-ConstructorProperty

	// #ENTER-OPERATIONS >>>> DO NOT REMOVE THIS COMMENT <<<<
	// #BEGIN-Operation ATTACH-STREAM<ETMSInputStream stream>
		/**
		 * <p>Attaches an input stream to the reader.  If the reader thread is
		 * not running, the thread is started and listens to the specified
		 * input stream.  If a previous stream is still attached, it is closed
		 * first and the reader waits until it has been released.</p>
		 *
		 * @param stream the stream to read from
		 */
		public final synchronized void attachStream(ETMSInputStream stream) {

			/* If the stream is already connected, wait until it is closed to
			 * take on the new stream.
			 */
			while ( this.stream != null) {
				service.info.writeEvent(
						64,
						"readerThread startup: previous ETMS connection listener not shutdown - waiting");
			this.closeStream();

			try {
				wait(10000);
			} catch (InterruptedException ex) {}
			}

			// closing is reset only after the old stream is gone, so run's read loop starts again
			// for the new stream.
			closing = false;
			this.stream = stream;

			// Start the thread if it is not already running
			if ( isAlive())
				notify();
			else
				start();
		}
	// #END-Operation

	// #BEGIN-Operation CLOSE-STREAM
		/**
		 * Stops listening to the current input stream.  To restart the reader
		 * call attachStream with a valid stream.
		 */
		public final void closeStream() {
			// This is not synchronized. It is called from disconnect() on the service thread while
			// run() may be blocked in readMessage on the monitor.
			if ( stream != null) {
				closing = true;

				try {
					stream.close();
					// If close() throws, stream is not cleared here. run's finally block clears it
					// instead.
					stream = null;
				} catch (Exception ex) {
					service.info.writeEvent(
							128,
							"Exception closing connection: " + ex);
				}
			}
		}
	// #END-Operation

	// #BEGIN-Operation RUN
		/**
		 * Start point for the Reader thread.  This thread listens for messages
		 * from the ETMS server (VOLPE), handles connection and heartbeat
		 * messages and forwards the others to the processor.
		 * */
		public final void run() {
			service.info.writeEvent(2, "readerThread starting");

			while ( service.running) {
				ETMSInputStream current = null;
				try {
					// keep waiting if no connection has been set up yet
					synchronized (this){
					while ( stream == null) {
						service.info.writeEvent(2, "readerThread: Waiting for a connection...");
						wait();
					}
					}

					// read messages, quit on exit flag or IO error
					while ( !closing) {
						final FSMMessage incomingMsg;
						synchronized (this)	{
							// The monitor is held during a blocking read, so attachStream waits
							// until the read returns or fails.
							current = stream;
							incomingMsg = stream == null ? null : stream.readMessage();
						}

						if ( incomingMsg != null) {
							boolean forwardToProcessor = true;
							if(incomingMsg.getType() == FSMMsgType.ATMS_ACCEPT) {
								// confirmation from ETMS that a good connection 
								// has been made			 
								service.info.writeEvent(32, 
										"Received an ACCEPT msg from ETMS. Successfully connected to " + service.socket);
								service.setConnectionStatus(3);
							} 
							else if(incomingMsg.getType() == FSMMsgType.ATMS_REJECT) {
								int errorCode = incomingMsg.getShortData();
								service.disconnect();
								// Codes at or past the table length are reported and mapped to
								// entry 0. Negative codes are not checked.
								if (errorCode >= ETMSService.errorMessages.length) {
									service.info.writeEvent(
										4,
										"Bad error code " + errorCode + "in message:\n" + incomingMsg);
									errorCode = 0;
								}
								final String reason = ETMSService.errorMessages[errorCode];
								service.info.writeEvent(
									128,
									"Received a REJECT msg from ETMS: " + reason);
								// 4 = client tag already in use
								if(errorCode != 4)	
									service.reconnect(false);
							} 
							else if(incomingMsg.getType() == FSMMsgType.SHUTDOWN) {
								service.info.writeEvent(8, "Received a SHUTDOWN msg from ETMS.  Trying to reconnect...");
								service.reconnect(false);
							} 
							else if(incomingMsg.getType() == FSMMsgType.HB_REQ) {
								service.info.writeEvent(
										8,
										"HB BOUNCE (Seq = " + incomingMsg.getShortData() + ")");
								service.sendMessage(
									new FSMMessage(
											FSMMsgType.HB_ACK,
											FSMSvcType.ADL_MGR, 
											FSMSvcType.VOLPE_SERVER, 
											service.options.getClientTag(), 
											incomingMsg.getShortData()));
								forwardToProcessor = false;
							} 
							else if(incomingMsg.getType() == FSMMsgType.HB_ACK) {
								service.info.writeEvent(
										8,
										"Got HB Reply #" + incomingMsg.getShortData());
								forwardToProcessor = false;
							} 
							else if(incomingMsg.getType() == FSMMsgType.SET_SIMULATION_TIME) {
								//  Update local simulation time
								FlightTime.setCurrentSimTime(incomingMsg);
								// Send simulation time from server to clients
								final FSMSvcAddress fullBroadcastAddress
									= new FSMSvcAddress(FSMSvcType.FSM_SERVER, 0L, -2);
								final FSMMessage newsimmsg
										= incomingMsg.forward(incomingMsg.getSrc(), fullBroadcastAddress);
								newsimmsg.setData(new Long(FlightTime.getCurrentSimTime()));
								service.manager.sendMessage(newsimmsg);
								forwardToProcessor = false;
							} 
							else if(incomingMsg.getType() == FSMMsgType.AUTO_MONITOR_REPLY
								 || incomingMsg.getType() == FSMMsgType.AUTO_MONITOR_MESSAGE) {
								// set reception time in the FSM field
								incomingMsg.setData(
									new BroadcastData(
										incomingMsg.getDataAsString(),
										FlightTime.currentTimeMillis()));
							}


							// Any message received counts as proof of life, including heartbeats
							// and messages not forwarded to the processor.
							service.options.getHbHandler().resetMissed();  // reset missed HB count

							if ( forwardToProcessor)
								service.processor.addMessage(incomingMsg);
						} else {
							// Received a null message, don't do anything but debug log it.
							service.info.writeEvent(
									4,
									"Got a NULL message.  Ignoring");
						}
					}
				} catch (IOException ex) {
					// Print out the exception as informational if we are closing,
					// otherwise as an error.
					if ( closing || !service.isConnected()) {
						service.info.writeEvent(
								8,
								"Connection to ETMS Stopped.");
					} else {
						service.info.writeEvent(
								128,
								"Connection to ETMS failed: " + ex);
					}
				} catch (Throwable t) {
					// Log the exception as a warning unless we are closing.
					if ( !closing && service.isConnected()) {
						service.info.writeEvent(
								64,
								"Connection to ETMS failed: " + t);
					}
				} finally {
					synchronized (this) 
					{
						// Clearing stream and notifying releases an attachStream that is waiting
						// for the old stream to go.
						if ( stream == current)
							stream = null;
						notify();
					}

					// Only an unexpected loss while connected requests a reconnect, to avoid
					// starting a second reconnect during a disconnect.
					if ( !closing && service.isConnected()) {
						service.info.writeEvent(
								64,
								"Unexpected connection error.  Try to reconnect");
						service.reconnect(false);
					}
				}
			}
		} // run()

	// #END-Operation

	// #ENTER-PRIVATE >>>> DO NOT REMOVE THIS COMMENT <<<<
}
