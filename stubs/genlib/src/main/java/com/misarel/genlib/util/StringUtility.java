// Stand-in for com.misarel.genlib.util.StringUtility of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

/**
 * String helpers.
 */
public class StringUtility {

  /**
   * Returns src with every occurrence of from replaced by to.
   */
  public static String replaceSubstring(String src, String from, String to) {
    return src.replace(from, to);
  }
}
