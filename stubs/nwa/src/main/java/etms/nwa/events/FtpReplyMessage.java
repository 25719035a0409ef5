// Stand-in for etms.nwa.events.FtpReplyMessage of the ETMS NWA Java API: the outcome of an FTP command.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.IOException;

/**
 * The outcome of an FTP command: transfer ok or bad, for the command's source spec.
 */
public class FtpReplyMessage extends Message {

	private final String srcPath;
	private final String errorMsg;

	public FtpReplyMessage(Address dest, boolean ok, String srcPath, String errorMsg) throws BadMessageParameterException {
		super(ok ? MessageHeader.FTP_TRANSFER_OK : MessageHeader.FTP_TRANSFER_BAD, dest, encode(srcPath, errorMsg));
		this.srcPath = srcPath;
		this.errorMsg = errorMsg;
	}

	public FtpReplyMessage(MessageHeader mh) throws IOException {
		super(mh);
		String[] values = decode(mh, 2);
		srcPath = values[0];
		errorMsg = values[1];
	}

	public String getSrcPath() {
		return srcPath;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
