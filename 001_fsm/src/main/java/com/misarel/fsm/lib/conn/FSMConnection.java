package com.misarel.fsm.lib.conn;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.msg.FSMInputStream;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMOutputStream;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.genlib.io.conn.AbstractConnection;
import com.misarel.genlib.message.MessageListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * The Connection class is responsible for the special behavior need for working
 * with a persistent event connection, as opposed to a request/response
 * connection, so it also starts the thread that listens for messages.
 * 
 * 
 */
public class FSMConnection extends AbstractConnection implements Runnable
{
	private int fsmTag;
	private MessageListener fsmRouter;
	private FSMInputStream fsmIn;
	private FSMOutputStream fsmOut;
	private final SysInfo log = new SysInfo(connLog);
	private Thread connThread;
	private volatile boolean shuttingDown;

	/** Construct an event connection.
	 * 
	 * @param router
	 * @param socket
	 * @param fsmTag
	 * @param fileIOPermission
	 */
	public FSMConnection(MessageListener router, Socket socket, int fsmTag, boolean fileIOPermission)
	{
		this(router, socket, fsmTag, fileIOPermission, null);
	}

	/** Construct an event connection.
	 * 
	 * @param router
	 * @param socket
	 * @param fsmTag
	 * @param fileIOPermission
	 * @param sendList
	 */
	public FSMConnection(MessageListener router, Socket socket, int fsmTag, boolean fileIOPermission, FSMSvcAddress[] sendList)
	{
		super(socket);
		// The socket must already be connected; a failure to open either stream is only logged and
		// leaves that stream null.
		this.setName("Connection: " + socket.getInetAddress());
		try
		{
			fsmIn = new FSMInputStream(socket.getInputStream(), fileIOPermission, sendList);
			fsmOut = new FSMOutputStream(socket.getOutputStream(), fileIOPermission);
		} catch (IOException e)
		{
			log.writeEvent(128, "Could not open FSM streams: " + e);
		}
		
		fsmRouter = router;
		this.fsmTag = fsmTag;
		// The thread is created here but started only by startup(), and only if the connection is
		// marked connected.
		connThread = new Thread(this, this.toString());
	}

	/** Startup the connection thread.
	 * 
	 */
	public void startup()
	{
		if (connectedFlag)
		{
			shuttingDown = false;
			connThread.start();
		}
	}

	/** Shutdown the connection and interrupt the connection thread (if it's running).
	 * 
	 */
	public void shutdown()
	{
		// Prevent recursion in AbstractConnection.shutdown() via event listener:
		if (!shuttingDown)
		{
			shuttingDown = true;
			log.writeEvent(16, "Shutting down the connection.");
			connThread.interrupt();
			super.shutdown();
		}
	}

	/** Get the FSM tag.
	 * 
	 * @return int
	 */
	public int getFsmTag()
	{
		return fsmTag;
	}

	/** Set the priority of the connection thread.
	 * 
	 * @param priority
	 */
	public void setPriority(int priority)
	{
		connThread.setPriority(priority);
	}

	/** Enable reader encryption.
	 * 
	 * @param readerKeyBuffer
	 */
	public void enableInputEncryption(byte[] readerKeyBuffer)
	{
		log.writeEvent(2, "Enabling encryption on socket input.");
		fsmIn.enableEncryption(readerKeyBuffer);
	}

	/** Enable writer encryption.
	 * 
	 * @param writerKeyBuffer
	 */
	public void enableOutputEncryption(byte[] writerKeyBuffer)
	{
		log.writeEvent(2, "Enabling encryption on socket output.");
		fsmOut.enableEncryption(writerKeyBuffer);
	}

	/** Write a single message and flush the output stream.
	 * 
	 * @param message
	 */
	public void writeMessage (FSMMessage message)
	{
		try
		{
			// Any write failure tears down the whole connection, not just this message.
			fsmOut.writeMessage(message);
			fsmOut.flush();
		} catch (Exception e)
		{
			log.writeEvent(64, "write error: " + e);
			shutdown();
		}
	}

	/**
	 * Run method for the Connection thread.
	 */
	public void run()
	{
		log.writeEvent(2, "Connection thread running.");
		try
		{
			FSMMessage message = null;

			while (!shuttingDown)
			{
				try
				{
					message = fsmIn.readMessage();
					// A negative fsmTag leaves the tag the peer sent; otherwise every incoming
					// message is stamped with this connection's tag.
					if (fsmTag >= 0)
					{
						message.setTag(fsmTag);
					}
					log.writeEvent(1, "Reading message: " + message);
					fsmRouter.processMessage(message);
					// The reference is cleared so a long wait in the next read does not keep the
					// last message reachable.
					message = null;
				} catch (InterruptedIOException ioe)
				{
					log.writeEvent(64, "readObject: " + ioe);
					// A read timeout ends the thread but does not call shutdown(); whatever
					// handles the timeout event decides what happens next.
					fireSoTimeoutEvent();
					break;
				} catch (EOFException eof)
				{
					log.writeEvent(16, "connection closed: " + eof);
					// End of stream and a broken socket both shut down the connection before the
					// loop ends.
					shutdown();
					break;
				}
				catch (SocketException se)
				{
					log.writeEvent(16, "connection broken: " + se);
					shutdown();
					break;
				} catch (Exception e)
				{
					log.writeEvent(64, "readObject: " + e);
					log.writeEvent(64, e);
					// Any other read or processing error ends the reader thread and is reported to
					// listeners without a shutdown here.
					fireExceptionEvent(e);
					break;
				}
			}
		} catch (Exception e)
		{
			log.writeEvent(256, "*** Uncaught exception in FSMConnection: " + e);
			log.writeEvent(256, e);
			fireExceptionEvent(e);
		} catch (Error err)
		{
			log.writeEvent(256, "*** Uncaught error in FSMConnection: " + err);
			log.writeEvent(256, err);
			fireErrorEvent(err);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "FSMConn/" + remoteAddress;
	}

}
