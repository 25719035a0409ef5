// Stand-in for com.misarel.genlib.util.CommandResult of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

/**
 * The result of a kernel command.
 */
public class CommandResult {

  private final Object result;

  public CommandResult(Object result) {
    this.result = result;
  }

  public Object getResult() {
    return result;
  }
}
