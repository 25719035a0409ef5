package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.genlib.message.MessageInterface;

/**
 * Test UI client: the UIClient as the UI server loads it, but it opens no window (the tests run
 * without a display).
 */
public class HeadlessUIClient extends UIClient {

  /**
   * Set on the kernel's thread when the kernel hands this client its message interface; start()
   * polls it.
   */
  static volatile HeadlessUIClient latest;

  public void newMessageInterface(MessageInterface mi) {
    super.newMessageInterface(mi);
    latest = this;
  }

  /**
   * Opens no window, so the tests run without a display.
   */
  public void newGUI(String title, boolean show) {
  }
}
