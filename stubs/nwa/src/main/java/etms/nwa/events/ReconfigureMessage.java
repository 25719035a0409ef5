// Stand-in for etms.nwa.events.ReconfigureMessage of the ETMS NWA Java API: an operator's reconfigure command.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An operator's reconfigure command, naming a config file.
 */
public class ReconfigureMessage extends Message {

	public ReconfigureMessage(Address dest, String configFileName) throws BadMessageParameterException {
		super(MessageHeader.RECONFIGURE, dest,
				configFileName == null ? null : configFileName.getBytes(StandardCharsets.UTF_8));
	}

	public ReconfigureMessage(MessageHeader mh) throws IOException {
		super(mh);
	}

	public String getConfigFileName() {
		return new String(getHeader().body, StandardCharsets.UTF_8);
	}
}
