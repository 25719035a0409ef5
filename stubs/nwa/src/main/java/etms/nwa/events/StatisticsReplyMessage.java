// Stand-in for etms.nwa.events.StatisticsReplyMessage of the ETMS NWA Java API: the text answering a statistics request.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The text answering a statistics request.
 */
public class StatisticsReplyMessage extends Message {

	/**
	 * The flag is accepted and not used by this stand-in.
	 */
	public StatisticsReplyMessage(Address dest, String text, boolean flag) throws BadMessageParameterException {
		super(MessageHeader.STATISTICS_REPLY, dest, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
	}

	public StatisticsReplyMessage(MessageHeader mh) throws IOException {
		super(mh);
	}

	public String getText() {
		return new String(getHeader().body, StandardCharsets.UTF_8);
	}
}
