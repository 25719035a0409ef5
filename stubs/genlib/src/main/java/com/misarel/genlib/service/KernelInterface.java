// Stand-in for com.misarel.genlib.service.KernelInterface of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

import com.misarel.genlib.util.Command;
import com.misarel.genlib.util.CommandResult;

/**
 * A caller's handle on the kernel; commands run as this caller, with its permission level.
 */
public interface KernelInterface {

  /**
   * Failures are thrown as KernelCommandException.
   */
  CommandResult kernelCommand(Command cmd);

  /**
   * The service this handle belongs to; null for the kernel itself.
   */
  Service getService();

  /**
   * NONE 0, MINIMAL 100, NORMAL 200, TRUSTED 300, FULL 500, KERNEL 900.
   */
  int getPermissionLevel();
}
