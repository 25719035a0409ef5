// Stand-in for com.misarel.genlib.service.AbstractKernelModule of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

/**
 * A kernel module. The kernel runs its public methods KC_<command>(KernelInterface caller, args...)
 * as kernel commands.
 */
public abstract class AbstractKernelModule {

  protected Kernel theKernel;

  public AbstractKernelModule(Kernel k) {
    theKernel = k;
  }

  public abstract String getModuleName();

  /**
   * Throws KernelCommandException when the caller's permission level is below requiredLevel.
   */
  protected void assertPermissionCheck(int requiredLevel, KernelInterface caller) {
    if (caller.getPermissionLevel() < requiredLevel) {
      throw new KernelCommandException("permission denied: level " + caller.getPermissionLevel()
          + " is below " + requiredLevel);
    }
  }

  /**
   * Creates an instance of the named class with its public no-argument constructor.
   */
  protected Object getClassInstance(String className) throws Exception {
    return Class.forName(className).getConstructor().newInstance();
  }
}
