// Stand-in for com.misarel.genlib.message.MessageConnection of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.io.conn.AbstractConnection;
import com.misarel.genlib.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A connection to a peer message router. Its thread first runs the protocol check over the raw
 * socket, then reads messages and hands them to the manager. On the wire each message is an int
 * length followed by the message's Java serialization. processMessage sends a message; before the
 * check has passed, messages are dropped.
 */
public abstract class MessageConnection extends AbstractConnection implements MessageListener {

  private final MessageManager messageManager;
  private final MessageProtocolChecker protocolChecker;
  private final DataInputStream checkIn;
  private final DataOutputStream checkOut;
  private volatile boolean open;

  protected MessageConnection(MessageManager mgr, Socket s, MessageProtocolChecker pc, DataInputStream checkIn,
                              DataOutputStream checkOut) {
    super(s);
    messageManager = mgr;
    protocolChecker = pc;
    this.checkIn = checkIn;
    this.checkOut = checkOut;
    addConnectionListener(mgr);
  }

  public void setLogEntry(Log.LogEntry log) {
    connLog = log;
  }

  public boolean isConnected() {
    return connectedFlag;
  }

  public void startup() {
    Thread t = new Thread(this::runConnection, getName());
    t.setDaemon(true);
    t.start();
  }

  private void runConnection() {
    try {
      if (protocolChecker != null) {
        try {
          protocolChecker.checkProtocol(this, checkIn, checkOut);
        } catch (IOException e) {
          connLog.warn(getName() + " refused: " + e.getMessage());
          return;
        }
      }
      protocolChecked();
      open = true;
      messageManager.connectionReady(this);
      while (isConnected()) {
        messageManager.messageReceived(this, readMessage());
      }
    } catch (IOException e) {
      if (isConnected()) {
        debugOut(getName() + " closed: " + e);
      }
    } catch (ClassNotFoundException | RuntimeException e) {
      debugException(e);
    } finally {
      shutdown();
    }
  }

  /**
   * Sends the message to the peer; a failed write shuts the connection down.
   */
  public void processMessage(Message msg) {
    if (!open || !isConnected()) {
      debugOut(getName() + " not open; dropped " + msg);
      return;
    }
    try {
      writeMessage(msg);
    } catch (IOException e) {
      debugOut(getName() + " write failed: " + e);
      shutdown();
    }
  }

  /**
   * Called once the protocol check has passed, before the first message is read.
   */
  protected void protocolChecked() throws IOException {
  }

  protected abstract void writeMessage(Message msg) throws IOException;

  protected abstract Message readMessage() throws IOException, ClassNotFoundException;

  protected void debugOut(String s) {
    connLog.debug(s);
  }

  protected void debugException(Exception e) {
    connLog.warn(e);
  }

  protected static byte[] toBytes(Message msg) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(msg);
    out.close();
    return bytes.toByteArray();
  }

  protected static Message fromBytes(byte[] b) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
    return (Message) in.readObject();
  }

  public String toString() {
    return getName();
  }
}
