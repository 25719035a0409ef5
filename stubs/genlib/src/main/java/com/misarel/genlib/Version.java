// Stand-in for com.misarel.genlib.Version of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib;

/**
 * Version information of genlib.
 */
public class Version {

  private static final String GENLIB_VERSION = "3.0.0";

  /**
   * Prints the genlib version; args are ignored and may be null.
   */
  public static void main(String[] args) {
    System.out.println("GenLib version " + GENLIB_VERSION);
  }
}
