// Stand-in for com.misarel.genlib.io.conn.ConnectionCaller of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io.conn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects to its address (loopback when the entry names no host) and hands the socket to the
 * owner; calls again once that socket is closed. Events: 2 connected, 1 connect failed. With a
 * negative retry interval it stops after the first attempt.
 */
public class ConnectionCaller extends ConnectionManager {

  private static final int CONNECT_TIMEOUT = 5000;
  private static final long CLOSE_POLL = 200;

  private long retryInterval = 5000;

  public ConnectionCaller(ConnectionListener owner) {
    super(owner);
  }

  /**
   * Milliseconds between attempts; negative means a single attempt.
   */
  public void setRetryInterval(long ms) {
    retryInterval = ms;
  }

  public void run() {
    while (running) {
      Socket socket = new Socket();
      try {
        InetAddress addr = (host == null) ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
        socket.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT);
      } catch (IOException e) {
        close(socket);
        log.debug(this + ": cannot connect: " + e);
        fireConnectionManagerEvent(ConnectionEvent.CONNECT_FAILED);
        if (retryInterval < 0 || !pause(retryInterval)) {
          break;
        }
        continue;
      }
      log.info(this + ": connected to " + socket.getRemoteSocketAddress());
      fireConnectionManagerEvent(ConnectionEvent.CONNECTED);
      if (!running) {
        close(socket);
        break;
      }
      owner.newConnection(this, socket);
      if (retryInterval < 0) {
        break;
      }
      while (running && !socket.isClosed() && pause(CLOSE_POLL)) {
        // wait for the connection to end
      }
      if (!pause(retryInterval)) {
        break;
      }
    }
    running = false;
  }

  protected void closeManager() {
  }

  private boolean pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      return false;
    }
    return running;
  }

  private static void close(Socket s) {
    try {
      s.close();
    } catch (IOException e) {
      // nothing to do
    }
  }
}
