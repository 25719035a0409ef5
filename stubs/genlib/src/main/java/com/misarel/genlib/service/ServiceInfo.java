// Stand-in for com.misarel.genlib.service.ServiceInfo of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

/**
 * A named service, as seen by other services through the kernel's service export.
 */
public interface ServiceInfo {

  String getName();

  /**
   * Export hook: the kernel hands each consumer (the KernelInterface that set the export listener)
   * the object this returns, once, and gives the same object to lostExportService; an exporter that
   * needs a separate object per consumer (the message service) overrides it.
   */
  default ServiceInfo getExportFor(KernelInterface consumer) {
    return this;
  }
}
