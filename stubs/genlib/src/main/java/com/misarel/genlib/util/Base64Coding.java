// Stand-in for com.misarel.genlib.util.Base64Coding of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public class Base64Coding {

  public static String encodeArray(byte[] data) throws UnsupportedEncodingException {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] uncodeArray(String s) throws UnsupportedEncodingException {
    try {
      return Base64.getDecoder().decode(s.trim());
    } catch (IllegalArgumentException e) {
      throw new UnsupportedEncodingException("Not Base64: " + e.getMessage());
    }
  }
}
