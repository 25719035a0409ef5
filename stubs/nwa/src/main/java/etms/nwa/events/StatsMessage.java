// Stand-in for etms.nwa.events.StatsMessage of the ETMS NWA Java API: an operator's statistics request.
package etms.nwa.events;

import etms.nwa.Address;

import java.io.IOException;

/**
 * A statistics request of level 0..9; the level is in the packet type.
 */
public class StatsMessage extends Message {

	public StatsMessage(Address dest, int level) throws BadMessageParameterException {
		super(MessageHeader.STATS_LEVEL_0 + level, dest, new byte[0]);
		if (level < 0 || level > 9)
			throw new BadMessageParameterException("statistics level " + level + " not in 0..9");
	}

	public StatsMessage(MessageHeader mh) throws IOException {
		super(mh);
	}
}
