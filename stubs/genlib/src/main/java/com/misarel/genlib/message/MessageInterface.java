// Stand-in for com.misarel.genlib.message.MessageInterface of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import com.misarel.genlib.service.ServiceInfo;

/**
 * A service's access to the message service, exported to the kernel as "MessageService"; each
 * consuming service gets its own object.
 */
public interface MessageInterface extends ServiceInfo {

  /**
   * Gives the service an address on the local router, named after the service; messages to it go
   * to the listener.
   */
  void register(MessageListener l);

  void unregister();

  /**
   * The registered address, or null.
   */
  MessageAddress getAddress();

  /**
   * Makes the address known to every router's export listeners.
   */
  void exportAddress();

  /**
   * Tells l of the exported addresses now known and of later changes.
   */
  void setExportListener(MessageExportListener l);

  void unsetExportListener();

  void setRouterListener(RouterListener l);

  /**
   * Routes by the message's destination; an undeliverable message comes back to the listener as a
   * NoRouteToHostMessage.
   */
  void sendMessage(Message m);
}
