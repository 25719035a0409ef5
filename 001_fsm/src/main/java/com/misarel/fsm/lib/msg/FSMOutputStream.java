package com.misarel.fsm.lib.msg;

import com.misarel.genlib.io.BlowfishOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * a DataOutputStream that knows how to write msgs
 */
public class FSMOutputStream extends DataOutputStream
{
    /**
     * Body bytes go through this stream, which either is this stream itself or an encrypting
     * wrapper that writes into it. Either way the header and the body share one underlying stream.
     */
    private OutputStream bfStream = this;
    private final boolean isFSMstream;

    /**
     * a DataOutputStream that knows how to write msgs to the given stream
     */
    public FSMOutputStream(OutputStream os, boolean isFSMstream)
    {
        super(os);
        this.isFSMstream = isFSMstream;
    }

    /**
     * determine if this is a stream for Msgs (with extra padding)
     */
    public boolean isFSMstream() { return isFSMstream; }

    /**
     * turn on/off encryption of the message data
     */
    public synchronized void enableEncryption(byte[] key)
    {
        // A null key turns encryption off. The switch is synchronized with writeMessage, so it
        // never changes in the middle of a message.
        if (key != null) {
            bfStream = new BlowfishOutputStream(this, key, true);
        } else {
            bfStream = this;
        }
    }

    /**
     * Write a message to this stream.
     * @param msg the message.
     * @throws java.io.IOException thrown if an I/O error occurs.
     */
    public synchronized void writeMessage(FSMMessage msg) throws IOException
    {
        // The header is five ints: message code, source service code, destination service code,
        // tag and short data. Readers must expect this exact order.
        writeInt(msg.getType().msgVal);
        writeInt(msg.getSrc().getType().svcVal);
        writeInt(msg.getDest().getType().svcVal);
        writeInt(msg.getTag());
        writeInt(msg.getShortData());

        // FSM streams carry two extra -1 ints of padding after the header. Readers of such streams
        // must skip 8 more bytes.
        if (isFSMstream) {
            writeInt(-1);
            writeInt(-1);
        }

        // A zero-length body writes only a 0 length and nothing more.
        byte[] buf = msg.getByteDataObj();
        int bytlen = buf.length;
        if (bytlen > 0) {
            // When encrypted, the announced length is the padded ciphertext size, not buf.length.
            // For example, 5 bytes gives 8, 13 gives 16, and 8 gives 8.
            if (bfStream != this) {
                // report the padded length of the encrypted data
                if (bytlen < 8)
                    bytlen = 8;
                else
                    bytlen = 4*((bytlen + 3)/4); // 4-byte alignment
            }

            // write buffer length and contents
            writeInt(bytlen);
            // The length is flushed out before the body, and the body is flushed in turn, so each
            // message leaves fully and without holding data in buffers.
            flush();
            bfStream.write(buf);
            bfStream.flush();
        } else {
            // write empty buffer indicator
            writeInt(0);
            flush();
        }
    }

}
