// Stand-in for com.misarel.genlib.message.MessageListener of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

/**
 * Receives messages.
 */
public interface MessageListener {

  void processMessage(Message msg);
}
