// Stand-in for etms.nwa.events.DataMessage of the ETMS NWA Java API: a message carrying bytes.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.IOException;

/**
 * A message carrying a block of bytes. The packet type defaults to MessageHeader.DATA; callers
 * may set another one in the header.
 */
public class DataMessage extends Message {

	/**
	 * The two ints and the flag are accepted and not used by this stand-in.
	 */
	public DataMessage(Address dest, int a, int b, byte[] data, boolean flag) throws BadMessageParameterException {
		super(MessageHeader.DATA, dest, data);
	}

	public DataMessage(Address dest, byte[] data) throws BadMessageParameterException {
		super(MessageHeader.DATA, dest, data);
	}

	/** Reads the data of a received message. */
	public DataMessage(MessageHeader mh) throws IOException {
		super(mh);
	}

	public byte[] getData() {
		return getHeader().body;
	}
}
