// Stand-in for com.misarel.genlib.util.ConfigManager of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

/**
 * Access to a configuration tree.
 */
public interface ConfigManager {

  /**
   * Returns the top-level entry with that key, or null when it is absent.
   */
  ConfigParam getConfigParam(String key);

  /**
   * Returns a root entry whose children are the top-level entries.
   */
  ConfigParam getRootConfigParam();
}
