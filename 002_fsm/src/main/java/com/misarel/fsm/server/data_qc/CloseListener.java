package com.misarel.fsm.server.data_qc;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This object is used by main windows such that clicking on the close
 * button or pressing Alt-F4 generates exitApp().
 */

final class CloseListener extends WindowAdapter {
  
  /**
   * Events from any other window are ignored.
   */
  private Frame window;
  private MainWindow owner;
  
  /**
   * Creates a listener for the given window.
   */
   
  public CloseListener(MainWindow owner, Frame window) {
    super();
    this.owner = owner;
    this.window = window;
  }
  
  /**
   * Converts window closing events into the execution of the exitApp() method.
   */
  
  public final void windowClosing(WindowEvent e) {
    if (e.getSource() == window) {
      MainWindow.exitApp();
    }
  }
  
}
