// Stand-in for com.misarel.genlib.message.MessageManager of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.io.conn.ConnectionListener;

/**
 * What a MessageConnection reports to: the end of its protocol check, each message it reads, and
 * (as ConnectionListener) its close.
 */
public interface MessageManager extends ConnectionListener {

  void connectionReady(MessageConnection con);

  void messageReceived(MessageConnection con, Message msg);
}
