// Stand-in for the connection handler interface of the maker's genlib 3.0.0 (not available); its
// name is not visible in the callers.
package com.misarel.genlib.io.conn;

import java.net.Socket;

/**
 * The owner of connection managers: it gets each socket they accept or make, and the events of the
 * connections it builds on them.
 */
public interface ConnectionListener {

  void newConnection(ConnectionManager connMgr, Socket socket);

  void connectionEvent(ConnectionEvent ce);
}
