// Stand-in for com.misarel.genlib.io.BlowfishInputStream of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Decrypts what BlowfishOutputStream writes (Blowfish, CFB mode with 8-bit segments). Each read
 * takes only the bytes it returns from the underlying stream, so nothing is read ahead.
 */
public class BlowfishInputStream extends InputStream {

  private final InputStream in;
  private final Cipher cipher;

  /**
   * The flag is accepted for callers (all pass true) and not used.
   */
  public BlowfishInputStream(InputStream in, byte[] key, boolean flag) {
    this.in = in;
    this.cipher = BlowfishOutputStream.cipher(Cipher.DECRYPT_MODE, key);
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    int n = read(b, 0, 1);
    return (n < 0) ? -1 : (b[0] & 0xff);
  }

  public synchronized int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      System.arraycopy(cipher.update(b, off, n), 0, b, off, n);
    }
    return n;
  }

  /**
   * The decrypted bytes readable without blocking: those of the underlying stream.
   */
  public int available() throws IOException {
    return in.available();
  }

  public void close() throws IOException {
    in.close();
  }
}
