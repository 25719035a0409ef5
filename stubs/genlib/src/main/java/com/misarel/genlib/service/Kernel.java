// Stand-in for com.misarel.genlib.service.Kernel of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

import com.misarel.genlib.util.ConfigManager;

import java.util.List;

/**
 * The kernel; as a KernelInterface it acts with the highest permission level.
 */
public interface Kernel extends KernelInterface {

  ConfigManager getConfigManager();

  /**
   * The live list of the loaded services' KernelInterfaces.
   */
  List<KernelInterface> getServiceList();

  KernelInterface getKernelInterface(Service svc, int permissionLevel);

  void fireKernelEvent(KernelEvent ev);
}
