// Stand-in for com.misarel.genlib.io.conn.ConnectionManagerListener of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io.conn;

/**
 * Told by a ConnectionManager when it connects (action 2) or fails to (action 1).
 */
public interface ConnectionManagerListener {

  void connectionManagerEvent(ConnectionEvent ev);
}
