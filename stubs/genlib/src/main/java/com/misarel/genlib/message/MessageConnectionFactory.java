// Stand-in for com.misarel.genlib.message.MessageConnectionFactory of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.io.conn.ConnectionManager;

import java.net.Socket;

/**
 * Builds the connection for each socket of a message service; null refuses the socket.
 */
public interface MessageConnectionFactory {

  MessageConnection createMessageConnection(MessageManager mgr, ConnectionManager connMgr, Socket socket);
}
