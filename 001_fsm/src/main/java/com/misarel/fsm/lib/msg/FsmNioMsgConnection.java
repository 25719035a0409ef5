/*
 * Wraps the parent NIO connection so that each write first checks the connection: a message sent
 * while disconnected is logged and dropped, while a failed write is logged, shuts the connection
 * down and rethrows. isConnected and writeMessage are synchronized on this object, so the check
 * and the write run under one lock. Debug output goes to connLog when it is set, else to the
 * parent.
 */
package com.misarel.fsm.lib.msg;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.genlib.io.conn.ConnectionManager;
import com.misarel.genlib.message.Message;
import com.misarel.genlib.message.MessageManager;
import com.misarel.genlib.message.MessageProtocolChecker;
import com.misarel.genlib.message.NIOMessageConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * NIO message connection that logs through SysInfo and shuts itself down when a write fails.
 */
public class FsmNioMsgConnection extends NIOMessageConnection {
  
  public FsmNioMsgConnection(MessageManager inMgr, ConnectionManager inMgrConns, Socket inSock) throws IOException {
    this(inMgr, inMgrConns, inSock, null);
  } // FsmNioMsgConnection();

  public FsmNioMsgConnection(MessageManager inMgr, ConnectionManager inMgrConns,
                             Socket inSock, MessageProtocolChecker inProtChecker) throws IOException {
    super(inMgr, inMgrConns, inSock, inProtChecker);
  } // FsmNioMsgConnection();
  
  public void shutdown() {
    // Returning early makes repeated calls, such as the one from a failed write, skip
    // super.shutdown once disconnected.
    if (!isConnected()) return;
    super.shutdown();
  } // shutdown();
  
  public synchronized boolean isConnected() { return (super.isConnected()); }

  protected synchronized void writeMessage(Message inMsg) throws IOException {
    // Unlike a failed write, this case throws nothing; the caller cannot tell that the message was
    // dropped.
    if (!isConnected()) {
      SysInfo.logEvent(4, toString() + " is no longer connected; msg not sent:\n" + inMsg);
      return;
    }
    try { super.writeMessage(inMsg); }
    catch (IOException err) {
      SysInfo.logEvent(128, "Exception [" + err.toString() + "] on FsmNioMsgConnection: shutting down " + toString());
      // Shutting down before rethrowing makes later writes take the logged, dropped path instead
      // of retrying the socket.
      shutdown();
      throw(err);
    }
  } // writeMessage();

  protected void debugOut(String inMsg) {
    if (connLog != null) connLog.debug(inMsg);
    else super.debugOut(inMsg);
  } // debugOut();
  
  protected void debugException(Exception inExc) {
    if (connLog != null) connLog.warn(inExc);
    else super.debugException(inExc);
  } // debugException();
} // class FsmNioMsgConnection;
