// Stand-in for com.misarel.genlib.message.NoRouteToHostMessage of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

/**
 * Returned to the sender of a message that could not be delivered.
 */
public class NoRouteToHostMessage extends Message {

  private static final long serialVersionUID = 1L;

  private final Message message;

  public NoRouteToHostMessage(MessageAddress dest, MessageAddress orig, Message message) {
    super(dest, orig);
    this.message = message;
  }

  /**
   * The message that could not be delivered.
   */
  public Message getMessage() {
    return message;
  }

  public String toString() {
    return "NoRouteToHost[" + message + "]";
  }
}
