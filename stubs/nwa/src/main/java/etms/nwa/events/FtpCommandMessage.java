// Stand-in for etms.nwa.events.FtpCommandMessage of the ETMS NWA Java API: asks the NWA FTP service to copy a file.
package etms.nwa.events;

import etms.nwa.Address;
import etms.nwa.AddressFieldId;

import java.io.IOException;

/**
 * Asks the NWA FTP service to copy the file named by the source spec
 * ("$site./nfs/node/path") to the destination path.
 */
public class FtpCommandMessage extends Message {

	private final String srcSpec;
	private final String destPath;

	/**
	 * Only the source spec and the destination path are used by this stand-in; the
	 * notification addresses, user data, acknowledgement text, interval and flags are accepted
	 * and not used.
	 */
	public FtpCommandMessage(String srcSpec, String destPath, Address[] notify, short notifyCount, byte[] userData,
			String ack, short mode, int interval, short retries) throws BadMessageParameterException {
		super(MessageHeader.FTP_COMMAND, new Address(new AddressFieldId("any"), new AddressFieldId("any"),
				new AddressFieldId("ftp"), (short)0, (short)0), encode(srcSpec, destPath));
		this.srcSpec = srcSpec;
		this.destPath = destPath;
	}

	public FtpCommandMessage(MessageHeader mh) throws IOException {
		super(mh);
		String[] values = decode(mh, 2);
		srcSpec = values[0];
		destPath = values[1];
	}

	public String getSrcSpec() {
		return srcSpec;
	}

	public String getDestPath() {
		return destPath;
	}
}
