// Stand-in for com.misarel.genlib.service.KernelCommandException of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

/**
 * A kernel command failed.
 */
public class KernelCommandException extends RuntimeException {

  public KernelCommandException(String msg) {
    super(msg);
  }
}
