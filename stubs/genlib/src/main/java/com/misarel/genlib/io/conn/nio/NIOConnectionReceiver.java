// Stand-in for com.misarel.genlib.io.conn.nio.NIOConnectionReceiver of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io.conn.nio;

import com.misarel.genlib.io.conn.ConnectionListener;
import com.misarel.genlib.io.conn.ConnectionReceiver;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

/**
 * A receiver whose accepted sockets have a SocketChannel, for NIO connections.
 */
public class NIOConnectionReceiver extends ConnectionReceiver {

  public NIOConnectionReceiver(ConnectionListener owner) {
    super(owner);
  }

  protected ServerSocket openServerSocket() throws IOException {
    return ServerSocketChannel.open().socket();
  }
}
