// Stand-in for com.misarel.genlib.service.KernelListener of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.service;

public interface KernelListener {

  void kernelEvent(KernelEvent ev);
}
