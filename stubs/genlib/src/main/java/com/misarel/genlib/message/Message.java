// Stand-in for com.misarel.genlib.message.Message of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import java.io.Serializable;

/**
 * A message from one address to another. Messages cross processes by Java serialization.
 */
public class Message implements Serializable {

  private static final long serialVersionUID = 1L;

  private final MessageAddress destAddress;
  private final MessageAddress origAddress;

  public Message(MessageAddress dest, MessageAddress orig) {
    destAddress = dest;
    origAddress = orig;
  }

  public MessageAddress getDestAddress() {
    return destAddress;
  }

  public MessageAddress getOrigAddress() {
    return origAddress;
  }
}
