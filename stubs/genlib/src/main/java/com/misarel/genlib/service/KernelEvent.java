// Stand-in for com.misarel.genlib.service.KernelEvent of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

/**
 * A kernel event: 301 a service started, 302 a service stopped; the object is the service's
 * KernelInterface.
 */
public class KernelEvent {

  private final int id;
  private final Object obj;

  public KernelEvent(int id, Object obj) {
    this.id = id;
    this.obj = obj;
  }

  public int getID() {
    return id;
  }

  public Object getObject() {
    return obj;
  }

  public String toString() {
    return "KernelEvent(" + id + ", " + obj + ")";
  }
}
