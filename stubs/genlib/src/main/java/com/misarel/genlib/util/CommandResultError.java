// Stand-in for com.misarel.genlib.util.CommandResultError of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

/**
 * The result of a failed kernel command; the result is the error (a message or a Throwable).
 */
public class CommandResultError extends CommandResult {

  public CommandResultError(Object error) {
    super(error);
  }
}
