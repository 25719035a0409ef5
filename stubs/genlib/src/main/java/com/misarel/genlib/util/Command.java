// Stand-in for com.misarel.genlib.util.Command of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

/**
 * A named command with arguments, sent to the kernel or queued.
 */
public class Command {

  private final String command;
  private final Object[] args;

  /**
   * An explicit Object[] is taken as the argument list.
   */
  public Command(String command, Object... args) {
    this.command = command;
    this.args = (args == null) ? new Object[0] : args;
  }

  /**
   * Returns the very String given to the constructor.
   */
  public String getCommand() {
    return command;
  }

  public Object getArgument(int i) {
    return args[i];
  }

  public Object[] getArguments() {
    return args;
  }

  /**
   * Returns the command with its arguments, e.g. name(arg1, arg2).
   */
  public String toFullString() {
    StringBuilder sb = new StringBuilder(command).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(args[i]);
    }
    return sb.append(')').toString();
  }

  public String toString() {
    return command;
  }
}
