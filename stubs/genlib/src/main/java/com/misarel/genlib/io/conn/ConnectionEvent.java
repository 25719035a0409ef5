// Stand-in for com.misarel.genlib.io.conn.ConnectionEvent of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io.conn;

import java.util.EventObject;

/**
 * An event of a connection or of a connection manager. Actions: 0 closed (source: the connection),
 * 1 connect failed and 2 connected (source: the ConnectionManager), 3 read timeout, 4 exception,
 * 5 error (source: the connection).
 */
public class ConnectionEvent extends EventObject {

  private static final long serialVersionUID = 1L;
  private static final String[] NAMES = { "closed", "connect failed", "connected", "timeout", "exception", "error" };

  public static final int CLOSED = 0;
  public static final int CONNECT_FAILED = 1;
  public static final int CONNECTED = 2;
  public static final int SO_TIMEOUT = 3;
  public static final int EXCEPTION = 4;
  public static final int ERROR = 5;

  private final int action;

  public ConnectionEvent(Object source, int action) {
    super(source);
    this.action = action;
  }

  public int getAction() {
    return action;
  }

  public String toString() {
    String name = (action >= 0 && action < NAMES.length) ? NAMES[action] : String.valueOf(action);
    return "ConnectionEvent[" + name + ", " + getSource() + "]";
  }
}
