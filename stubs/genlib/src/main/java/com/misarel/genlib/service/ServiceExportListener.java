// Stand-in for com.misarel.genlib.service.ServiceExportListener of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

/**
 * Told about services exported through the kernel; lostExportService gets the very object
 * newExportService got.
 */
public interface ServiceExportListener {

  void newExportService(ServiceInfo svc);

  void lostExportService(ServiceInfo svc);
}
