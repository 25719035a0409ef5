package com.misarel.fsm.server.data_qc;

/**
 * Represents the different phases of counting and reading the update
 * files.
 */

final class Phase {
  
  // Fields
  
  /** Count updating phase. */
  
  public static final int COUNT_PASS = 1;
  
  /** Analyzing phase. */
  
  public static final int ANALYZE_PASS = 2;
  
  /** Reading phase. */
  
  public static final int READ_PASS = 3;
  
  /**
   * Phase values in the order they run.
   */
  private static final int[] PASSES = new int[] {COUNT_PASS, ANALYZE_PASS, READ_PASS};
  
}
