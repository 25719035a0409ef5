// Stand-in for the socket receiver of the maker's genlib 3.0.0 (not available); its name is not
// visible in the callers.
package com.misarel.genlib.io.conn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on its address (all interfaces when the entry names no host) and hands each accepted
 * socket to the owner. It binds in startup(), so the port is open when startup() returns.
 */
public class ConnectionReceiver extends ConnectionManager {

  private ServerSocket serverSocket;

  public ConnectionReceiver(ConnectionListener owner) {
    super(owner);
  }

  protected ServerSocket openServerSocket() throws IOException {
    return new ServerSocket();
  }

  public synchronized void startup() {
    if (serverSocket != null) {
      return;
    }
    try {
      ServerSocket ss = openServerSocket();
      ss.bind((host == null) ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
      serverSocket = ss;
    } catch (IOException e) {
      log.error(this + ": cannot listen: " + e);
      return;
    }
    log.info(this + ": listening on " + serverSocket.getLocalSocketAddress());
    super.startup();
  }

  public void run() {
    while (running) {
      try {
        Socket socket = serverSocket.accept();
        owner.newConnection(this, socket);
      } catch (IOException e) {
        if (running) {
          log.error(this + ": accept failed: " + e);
        }
        break;
      }
    }
    running = false;
  }

  protected void closeManager() {
    ServerSocket ss;
    synchronized (this) {
      ss = serverSocket;
    }
    if (ss != null) {
      try {
        ss.close();
      } catch (IOException e) {
        log.warn(this + ": " + e);
      }
    }
  }
}
