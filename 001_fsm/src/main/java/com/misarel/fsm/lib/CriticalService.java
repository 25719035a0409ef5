/*
 * Defines a service that can also be restarted with a kernel interface.
 */
package com.misarel.fsm.lib;

public interface CriticalService extends com.misarel.genlib.service.Service {
  
  public void restart(com.misarel.genlib.service.KernelInterface kernel);
}
