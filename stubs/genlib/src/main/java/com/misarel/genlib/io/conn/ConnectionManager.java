// Stand-in for com.misarel.genlib.io.conn.ConnectionManager of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io.conn;

import com.misarel.genlib.util.ConfigParam;
import com.misarel.genlib.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes sockets in its own thread and hands each to its owner. Its address comes from a config
 * entry whose value is <code>[host] port</code>.
 */
public abstract class ConnectionManager implements Runnable {

  protected final ConnectionListener owner;
  protected Log.LogEntry log = Log.getSystemLog().getEntry("ConnectionManager");
  protected String host;
  protected int port = -1;
  protected volatile boolean running;

  private final List<ConnectionManagerListener> listeners = new CopyOnWriteArrayList<ConnectionManagerListener>();
  private String name = getClass().getSimpleName();
  private Thread thread;

  protected ConnectionManager(ConnectionListener owner) {
    this.owner = owner;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLogEntry(Log.LogEntry log) {
    this.log = log;
  }

  /**
   * Reads the address from the entry's value, <code>[host] port</code>. A bad port throws
   * NumberFormatException.
   */
  public void setConfigParams(ConfigParam param) {
    String value = (param.getValue() == null) ? "" : param.getValue().trim();
    String[] words = value.split("\\s+");
    port = Integer.parseInt(words[words.length - 1]);
    host = (words.length > 1) ? words[0] : null;
  }

  public void addConnectionManagerListener(ConnectionManagerListener l) {
    listeners.add(l);
  }

  public void removeConnectionManagerListener(ConnectionManagerListener l) {
    listeners.remove(l);
  }

  public synchronized void startup() {
    if (thread != null) {
      return;
    }
    running = true;
    thread = new Thread(this, name);
    thread.start();
  }

  public void shutdown() {
    running = false;
    closeManager();
    Thread t;
    synchronized (this) {
      t = thread;
    }
    if (t != null && t != Thread.currentThread()) {
      t.interrupt();
    }
  }

  /**
   * Releases what the manager holds open, so that its thread ends.
   */
  protected abstract void closeManager();

  protected void fireConnectionManagerEvent(int action) {
    ConnectionEvent ev = new ConnectionEvent(this, action);
    for (ConnectionManagerListener l : listeners) {
      l.connectionManagerEvent(ev);
    }
  }

  public String toString() {
    return name + "(" + ((host == null) ? "" : host) + ":" + port + ")";
  }
}
