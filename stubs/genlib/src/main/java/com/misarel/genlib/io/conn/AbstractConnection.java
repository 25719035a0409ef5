// Stand-in for com.misarel.genlib.io.conn.AbstractConnection of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io.conn;

import com.misarel.genlib.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A connection over a socket. Not a Thread: subclasses start their own in startup(). shutdown()
 * closes the socket once and tells the listeners (action 0).
 */
public abstract class AbstractConnection {

  protected final Socket socket;
  protected final InetAddress remoteAddress;
  protected boolean connectedFlag;
  protected Log.LogEntry connLog = Log.getSystemLog().getEntry("Connection");

  private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
  private final AtomicBoolean closed = new AtomicBoolean();
  private String name;

  public AbstractConnection(Socket s) {
    socket = s;
    remoteAddress = s.getInetAddress();
    connectedFlag = s.isConnected() && !s.isClosed();
    name = "Connection " + remoteAddress + ":" + s.getPort();
  }

  public abstract void startup();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void addConnectionListener(ConnectionListener l) {
    listeners.add(l);
  }

  public void shutdown() {
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    connectedFlag = false;
    try {
      socket.close();
    } catch (IOException e) {
      connLog.warn("Closing " + name + ": " + e);
    }
    fireConnectionEvent(ConnectionEvent.CLOSED);
  }

  protected void fireConnectionEvent(int action) {
    ConnectionEvent ev = new ConnectionEvent(this, action);
    for (ConnectionListener l : listeners) {
      l.connectionEvent(ev);
    }
  }

  protected void fireSoTimeoutEvent() {
    fireConnectionEvent(ConnectionEvent.SO_TIMEOUT);
  }

  protected void fireExceptionEvent(Exception e) {
    connLog.warn(name + ": " + e);
    fireConnectionEvent(ConnectionEvent.EXCEPTION);
  }

  protected void fireErrorEvent(Error e) {
    connLog.error(name + ": " + e);
    fireConnectionEvent(ConnectionEvent.ERROR);
  }
}
