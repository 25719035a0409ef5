package com.misarel.fsm.lib.security;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.genlib.util.Base64Coding;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Holds two salt bytes followed by the digest of salt and password.
 */
public final class Password implements Key, Serializable {
  // encryption algorithm
  private static final String ENCRYPT_ALGORITHM = "SHA";
  // object used for actual encryption (null if algorithm fails to load)
  private static MessageDigest encryptAlgorithm;
  static {
    try {
      // A single shared digest object; encrypt locks it because MessageDigest keeps state between
      // calls.
      encryptAlgorithm = MessageDigest.getInstance(ENCRYPT_ALGORITHM);
    } catch (NoSuchAlgorithmException nsae) {
      SysInfo.logEvent(512, "Cannot load encryption algorithm: " + nsae);
      SysInfo.logEvent(512, "Passwords will not be encrypted!");
      encryptAlgorithm = null;
    }
  }

  // the encrypted password
  private final byte [] thePassword;

  /**
   * The constructor has package access only.
   */
  Password(String s, boolean isEncoded) {
    super();
    if(s == null) {
      throw new IllegalArgumentException("password cannot be null");
    }
    // An encoded value is the Base64 form of salt plus digest, as written by getEncodedString, so
    // it is decoded and not hashed again.
    if(isEncoded) {
      // Already encrypted password - just decode
      byte [] b = null;
      try{
        b = Base64Coding.uncodeArray(s);
      } catch (UnsupportedEncodingException uee){
        SysInfo.logEvent(128, "Exception in creating Password: " + uee);
        thePassword = null;
        return;
      }
      thePassword = b;

    } else {
      // password needs to be encrypted
      thePassword = encrypt(s);
    }
  }

  /************************************************************
   *   Set/Get Methods
   */
  public String getAlgorithm() {
    return ENCRYPT_ALGORITHM;
  }

  public String getFormat() {
    return "base64";
  }

  public byte [] getEncoded() {
    return getEncodedString().getBytes();
  }

  /**
   * Get the encoded String password.
   * @return the String password which is Base64 encoded.
   */

  public String getEncodedString() {
    String pwString = null;
    try{
      pwString = Base64Coding.encodeArray(thePassword);
    } catch (UnsupportedEncodingException uee){
      SysInfo.logEvent(128, "Exception getting encoded String :" + uee);
    }
    return pwString;
  }

  /************************************************************/
  /************************************************************
   *   Other (public) Methods
   */

  public boolean equals(Object o) {
    byte [] pw2;
    if(o instanceof Password) {
      pw2 = ((Password)o).thePassword;
    }
    else if(o instanceof String) {
      // The candidate is hashed with the stored salt, which is the first 2 bytes of thePassword,
      // so matching text gives equal arrays.
      pw2 = encrypt((String)o, thePassword);
    }
    else {
      SysInfo.logEvent(128, "Attempting to compare password with object of type " + o.getClass().toString());
      return false;
    }
    return Arrays.equals(thePassword, pw2);
  }

  public String toString() {
    return new String(thePassword);
  }

  /************************************************************/
  /************************************************************
   *   Private (utility) Methods
   */
  /**
   * Encrypts the password using the ENCRYPT_ALGORITHM.
   * Returns the 2-byte salt followed by the digest of the password.
   * <p>
   * @param pw the password as a String
   */
  private byte [] encrypt(String pw) {
    // create a 2-byte time-based code that we use for encryption
    byte [] rand = new byte[2];
    long l = System.currentTimeMillis();
    // The salt is the low 16 bits of the current time: l = 0x1234ABCD gives {0xAB, 0xCD}.
    rand[0] = (byte) ((l >>> 8) & 0xff);
    rand[1] = (byte) (l & 0xff);
    return encrypt(pw, rand);
  }

  // only the first 2 bytes of r are used as the salt
  private byte [] encrypt(String pw, byte [] r) {
    byte [] result;
    byte [] b1 = pw.getBytes();
    if(encryptAlgorithm == null) {
      result = b1;                // algorithm problem - no encryption!!!!!
    }
    else {
      synchronized(encryptAlgorithm){
        encryptAlgorithm.reset();
        // Only 2 bytes of r are read, so the whole stored array can be passed as the salt.
        encryptAlgorithm.update(r, 0, 2);
        encryptAlgorithm.update(b1);
        result = encryptAlgorithm.digest();
      }
    }
    // The length is the digest length plus 2. SHA yields 20 bytes, so the result is 22. Without a
    // digest, the salt is followed by the raw password bytes.
    byte [] pw2 = new byte[result.length+2];
    System.arraycopy(r, 0, pw2, 0, 2);
    System.arraycopy(result, 0, pw2, 2, result.length);

    return pw2;
  }

}
