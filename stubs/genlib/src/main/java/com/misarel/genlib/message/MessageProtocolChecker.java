// Stand-in for com.misarel.genlib.message.MessageProtocolChecker of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Run by both ends of a new connection before any message; an IOException refuses the connection.
 */
public interface MessageProtocolChecker {

  void checkProtocol(MessageConnection con, DataInputStream dis, DataOutputStream dos) throws IOException;
}
