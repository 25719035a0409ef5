// Stand-in for com.misarel.genlib.io.BlowfishOutputStream of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with Blowfish in CFB mode with 8-bit segments (zero IV), so every byte written goes
 * out at once. The cipher state runs on across data blocks; a reader stays in step by reading
 * exactly the bytes written.
 * <p>
 * flush() ends a data block: n bytes written since the last flush are padded with zero bytes to
 * 8 if n &lt; 8, else to a multiple of 4, and the underlying stream is flushed.
 */
public class BlowfishOutputStream extends OutputStream {

  private final OutputStream out;
  private final Cipher cipher;
  private long count;

  /**
   * The flag is accepted for callers (all pass true) and not used.
   */
  public BlowfishOutputStream(OutputStream out, byte[] key, boolean flag) {
    this.out = out;
    this.cipher = cipher(Cipher.ENCRYPT_MODE, key);
  }

  /**
   * A Blowfish/CFB8 cipher. A key shorter than 4 bytes is repeated whole up to at least 4 bytes,
   * which keeps Blowfish's cyclic key schedule; keys longer than 56 bytes are cut to 56.
   */
  static Cipher cipher(int mode, byte[] key) {
    if (key == null || key.length == 0) {
      throw new IllegalArgumentException("Empty Blowfish key");
    }
    byte[] k = key;
    while (k.length < 4) {
      byte[] longer = new byte[k.length + key.length];
      System.arraycopy(k, 0, longer, 0, k.length);
      System.arraycopy(key, 0, longer, k.length, key.length);
      k = longer;
    }
    if (k.length > 56) {
      byte[] shorter = new byte[56];
      System.arraycopy(k, 0, shorter, 0, 56);
      k = shorter;
    }
    try {
      Cipher c = Cipher.getInstance("Blowfish/CFB8/NoPadding");
      c.init(mode, new SecretKeySpec(k, "Blowfish"), new IvParameterSpec(new byte[8]));
      return c;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Blowfish not available", e);
    }
  }

  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException {
    if (len > 0) {
      out.write(cipher.update(b, off, len));
      count += len;
    }
  }

  /**
   * Pads and emits the current data block, then flushes the underlying stream.
   */
  public synchronized void flush() throws IOException {
    if (count > 0) {
      long padded = (count < 8) ? 8 : 4 * ((count + 3) / 4);
      if (padded > count) {
        out.write(cipher.update(new byte[(int) (padded - count)]));
      }
      count = 0;
    }
    out.flush();
  }

  public void close() throws IOException {
    flush();
    out.close();
  }
}
