// Stand-in for etms.nwa.events.Message of the ETMS NWA Java API: the base of all NWA messages.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of all NWA messages: a header that holds the type, the addresses and the body.
 */
public abstract class Message {

	public static class BadMessageParameterException extends Exception {
		private static final long serialVersionUID = 1L;

		public BadMessageParameterException(String msg) {
			super(msg);
		}
	}

	private final MessageHeader header;

	Message(int packetType, Address dest, byte[] body) throws BadMessageParameterException {
		if (dest == null)
			throw new BadMessageParameterException("no destination address");
		if (body == null)
			throw new BadMessageParameterException("no body");
		header = new MessageHeader(packetType, dest);
		header.body = body;
	}

	/** Rebuilds a message from a received header. */
	Message(MessageHeader mh) throws IOException {
		if (mh.body == null)
			throw new IOException("message " + mh.packetType + " without body");
		header = mh;
	}

	public MessageHeader getHeader() {
		return header;
	}

	/** Encodes the strings of a message body. */
	static byte[] encode(String... values) throws BadMessageParameterException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (String value : values) {
				if (value == null)
					throw new BadMessageParameterException("null message parameter");
				out.writeUTF(value);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new BadMessageParameterException("message parameter too long: " + e);
		}
	}

	/** Decodes the n strings of a received message body. */
	static String[] decode(MessageHeader mh, int n) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(mh.body));
		String[] values = new String[n];
		for (int i = 0; i < n; i++)
			values[i] = in.readUTF();
		return values;
	}
}
