/*
 * Sends messages through FSMOutputStream and reads them back through FSMInputStream, with
 * encryption enabled on both ends with the same key. The output stream's size shows how each body
 * is padded, and a search of the raw bytes checks that a file-name body is not sent as plain text.
 * A second test checks that ETMSInputStream gives a message the source address registered for its
 * service type.
 */
package com.misarel.fsm.lib.msg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EncryptedStreamTest {

  @Test
  void encryptedBodiesArePaddedAndReadBack() throws Exception {
    // The sizes fall below 8, on 8, just past 8, and on a large size that is not a multiple of 4;
    // for example, 5 pads to 8 (40 bytes in all) and 9 pads to 12 (44 bytes).
    int[] sizes = {1, 5, 8, 9, 10001};
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    FSMOutputStream out = new FSMOutputStream(wire, true);
    out.enableEncryption(new byte[] {7});
    int expected = 0;
    for (int n : sizes) {
      byte[] body = new byte[n];
      Arrays.fill(body, (byte) 'A');
      // The body size goes in the tag, so the reader can tell which message it got.
      out.writeMessage(new FSMMessage(FSMMsgType.FILE_DATA, FSMSvcType.ADL_MGR, FSMSvcType.FSM, n, 0, body));
      // Eight header ints, then the body padded to 8 bytes, or to a multiple of 4 beyond that.
      expected += 32 + (n < 8 ? 8 : 4 * ((n + 3) / 4));
      assertEquals(expected, wire.size());
    }
    out.writeMessage(new FSMMessage(FSMMsgType.START_FILE, FSMSvcType.ADL_MGR, FSMSvcType.FSM, 0, 0, "JFK.gz.enc"));
    // -1 means the bytes of "JFK" appear nowhere on the wire, so the string body was not written
    // as plain text.
    assertEquals(-1, indexOf(wire.toByteArray(), "JFK".getBytes()));

    FSMInputStream in = new FSMInputStream(new ByteArrayInputStream(wire.toByteArray()), true);
    in.enableEncryption(new byte[] {7});
    for (int n : sizes) {
      FSMMessage msg = in.readMessage();
      assertEquals(n, msg.getTag());
      byte[] data = msg.getByteData();
      byte[] body = new byte[n];
      Arrays.fill(body, (byte) 'A');
      // Only the first n bytes are compared, since the body that comes back keeps its padding.
      assertArrayEquals(body, Arrays.copyOf(data, n));
      // Padding reads back as NUL bytes.
      assertArrayEquals(new byte[data.length - n], Arrays.copyOfRange(data, n, data.length));
    }
    assertEquals("JFK.gz.enc", in.readMessage().getDataAsString());
    // Nothing is left once the last message is read, so reading used up exactly the bytes that
    // were written.
    assertEquals(0, in.available());
  }

  @Test
  void etmsStreamGivesTheMappedFsmAddress() throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    new FSMOutputStream(wire, false).writeMessage(
        new FSMMessage(FSMMsgType.FILE_DATA, FSMSvcType.FSM, FSMSvcType.ADL_MGR, 0, 0, "x"));
    ETMSInputStream in = new ETMSInputStream(new ByteArrayInputStream(wire.toByteArray()), new byte[] {7});
    FSMSvcAddress fsm = new FSMSvcAddress(FSMSvcType.FSM);
    // With the mapping in place, the message's source is the very address object registered here,
    // not an equal copy.
    in.addSvcMapping(FSMSvcType.FSM, fsm);
    assertSame(fsm, in.readMessage().getSrc());
  }

  /**
   * Slides a window across hay and returns the first index where needle matches, or -1 if there is
   * none; an empty needle gives 0.
   */
  private static int indexOf(byte[] hay, byte[] needle) {
    for (int i = 0; i + needle.length <= hay.length; i++) {
      if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle)) {
        return i;
      }
    }
    return -1;
  }
}
