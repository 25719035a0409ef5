// Stand-in for com.misarel.genlib.message.DefaultMessageConnection of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.io.conn.ConnectionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A message connection over the socket's blocking streams.
 */
public class DefaultMessageConnection extends MessageConnection {

  private final DataInputStream in;
  private final DataOutputStream out;

  /**
   * The connection manager is accepted for callers and not used.
   */
  public DefaultMessageConnection(MessageManager mgr, ConnectionManager connMgr, Socket s, MessageProtocolChecker pc)
    throws IOException {
    this(mgr, s, pc, new DataInputStream(new BufferedInputStream(s.getInputStream())),
         new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
  }

  private DefaultMessageConnection(MessageManager mgr, Socket s, MessageProtocolChecker pc, DataInputStream in,
                                   DataOutputStream out) {
    super(mgr, s, pc, in, out);
    this.in = in;
    this.out = out;
  }

  protected void writeMessage(Message msg) throws IOException {
    byte[] b = toBytes(msg);
    synchronized (out) {
      out.writeInt(b.length);
      out.write(b);
      out.flush();
    }
  }

  protected Message readMessage() throws IOException, ClassNotFoundException {
    int len = in.readInt();
    if (len < 0) {
      throw new IOException("Invalid message length " + len);
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return fromBytes(b);
  }
}
