// Stand-in for com.misarel.genlib.service.Service of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

/**
 * A service run by the kernel.
 */
public interface Service extends ServiceInfo {

  /**
   * Starts the service with its kernel handle and the name of its config block (may be null).
   */
  void startup(KernelInterface ki, String configBlockName);

  void shutdown();
}
