// Stand-in for etms.nwa.events.MessageHeader of the ETMS NWA Java API: the header of an NWA message.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.Serializable;

/**
 * The header of an NWA message. It is what travels on the wire (Java serialization); it also
 * carries the message body, from which the typed messages are rebuilt.
 */
public class MessageHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Packet type of a plain data message. */
	public static final int DATA = 190;
	/** Packet type of a statistics request of level n is STATS_LEVEL_0 + n (n = 0..9). */
	public static final int STATS_LEVEL_0 = 9000;
	public static final int STATISTICS_REPLY = 9010;
	public static final int RECONFIGURE = 9020;
	public static final int FTP_COMMAND = 9030;
	public static final int FTP_TRANSFER_OK = 9031;
	public static final int FTP_TRANSFER_BAD = 9032;
	/** Sent once by EtmsNwa.start so the peer learns the address of the connecting process. */
	public static final int HELLO = 9040;

	public int packetType;
	public Address srcAddress;
	public Address destAddress;
	byte[] body;

	public MessageHeader(int packetType, Address destAddress) {
		this.packetType = packetType;
		this.destAddress = destAddress;
	}
}
