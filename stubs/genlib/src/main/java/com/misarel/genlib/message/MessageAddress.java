// Stand-in for com.misarel.genlib.message.MessageAddress of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import java.io.Serializable;

/**
 * The address of a service: its name, the id of its message router and its id on that router.
 * Equal addresses have the same router and service ids; the name does not count. A router id
 * holds the router's IPv4 address in its upper 32 bits. (-1, -1) is an unresolved address.
 */
public class MessageAddress implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final long routerID;
  private final int serviceID;

  public MessageAddress(String name, long routerID, int serviceID) {
    this.name = name;
    this.routerID = routerID;
    this.serviceID = serviceID;
  }

  public String getName() {
    return name;
  }

  public long getRouterID() {
    return routerID;
  }

  public int getServiceID() {
    return serviceID;
  }

  /**
   * The router's IPv4 address in dotted form.
   */
  public String getRouterIPString() {
    long ip = routerID >>> 32;
    return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
  }

  public boolean sameRouter(MessageAddress other) {
    return other != null && other.routerID == routerID;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof MessageAddress)) {
      return false;
    }
    MessageAddress other = (MessageAddress) obj;
    return other.routerID == routerID && other.serviceID == serviceID;
  }

  public int hashCode() {
    return Long.hashCode(routerID) * 31 + serviceID;
  }

  public String toString() {
    return name + "@" + getRouterIPString() + "(" + routerID + "," + serviceID + ")";
  }
}
