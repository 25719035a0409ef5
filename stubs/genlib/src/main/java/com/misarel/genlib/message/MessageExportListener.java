// Stand-in for com.misarel.genlib.message.MessageExportListener of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

/**
 * Told of every exported address, local and remote, as it appears and as it goes.
 */
public interface MessageExportListener {

  void newMessageAddress(MessageAddress addr);

  void lostMessageAddress(MessageAddress addr);
}
