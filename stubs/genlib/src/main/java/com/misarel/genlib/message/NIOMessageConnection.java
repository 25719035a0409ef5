// Stand-in for com.misarel.genlib.message.NIOMessageConnection of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.io.conn.ConnectionManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A message connection over the socket's channel: the protocol check runs blocking, then the
 * channel is non-blocking and reads wait on a selector. The wire format is that of
 * DefaultMessageConnection. The socket must come from an NIOConnectionReceiver.
 */
public class NIOMessageConnection extends MessageConnection {

  private static final long WRITE_WAIT = 5;

  private final SocketChannel channel;
  private final ByteBuffer header = ByteBuffer.allocate(4);
  private ByteBuffer body;
  private volatile Selector selector;

  /**
   * The connection manager is accepted for callers and not used.
   */
  public NIOMessageConnection(MessageManager mgr, ConnectionManager connMgr, Socket s, MessageProtocolChecker pc)
    throws IOException {
    super(mgr, s, pc, new DataInputStream(s.getInputStream()),
          new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
    channel = s.getChannel();
    if (channel == null) {
      throw new IOException("Socket has no channel: " + s);
    }
  }

  protected void protocolChecked() throws IOException {
    channel.configureBlocking(false);
    selector = Selector.open();
    channel.register(selector, SelectionKey.OP_READ);
  }

  protected synchronized void writeMessage(Message msg) throws IOException {
    byte[] b = toBytes(msg);
    ByteBuffer buf = ByteBuffer.allocate(4 + b.length);
    buf.putInt(b.length).put(b).flip();
    while (buf.hasRemaining()) {
      if (channel.write(buf) == 0) {
        try {
          Thread.sleep(WRITE_WAIT);
        } catch (InterruptedException e) {
          throw new InterruptedIOException("Write interrupted");
        }
      }
    }
  }

  protected Message readMessage() throws IOException, ClassNotFoundException {
    try {
      return readFrame();
    } catch (IOException e) {
      selector.close();
      throw e;
    }
  }

  private Message readFrame() throws IOException, ClassNotFoundException {
    while (true) {
      ByteBuffer buf = (body == null) ? header : body;
      int n = channel.read(buf);
      if (n < 0) {
        throw new EOFException("Closed by peer");
      }
      if (!buf.hasRemaining()) {
        if (body == null) {
          header.flip();
          int len = header.getInt();
          header.clear();
          if (len < 0) {
            throw new IOException("Invalid message length " + len);
          }
          body = ByteBuffer.allocate(len);
        } else {
          byte[] b = body.array();
          body = null;
          return fromBytes(b);
        }
      } else if (n == 0) {
        selector.select();
        selector.selectedKeys().clear();
        if (!channel.isOpen()) {
          throw new EOFException("Closed");
        }
      }
    }
  }

  public void shutdown() {
    super.shutdown();
    Selector sel = selector;
    if (sel != null) {
      sel.wakeup();
    }
  }
}
