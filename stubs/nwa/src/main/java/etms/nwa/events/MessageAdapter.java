// Stand-in for etms.nwa.events.MessageAdapter of the ETMS NWA Java API: the receiver of inbound NWA messages.
package etms.nwa.events;

import etms.nwa.EtmsNwa;

import java.io.IOException;

/**
 * Receives every inbound message through onMessage, which passes it to the typed callback for
 * its packet type. All callbacks do nothing here; subclasses override those they need.
 */
public class MessageAdapter {

	protected EtmsNwa etmsNwa;

	public MessageAdapter(EtmsNwa etmsNwa) {
		this.etmsNwa = etmsNwa;
	}

	/**
	 * Called by EtmsNwa on its reader thread for each inbound message.
	 *
	 * @throws IllegalArgumentException if the message body cannot be read
	 */
	public void onMessage(MessageHeader mh) {
		try {
			switch (mh.packetType) {
			case MessageHeader.STATS_LEVEL_0 + 0: onStatsLevel0Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 1: onStatsLevel1Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 2: onStatsLevel2Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 3: onStatsLevel3Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 4: onStatsLevel4Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 5: onStatsLevel5Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 6: onStatsLevel6Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 7: onStatsLevel7Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 8: onStatsLevel8Message(new StatsMessage(mh)); break;
			case MessageHeader.STATS_LEVEL_0 + 9: onStatsLevel9Message(new StatsMessage(mh)); break;
			case MessageHeader.RECONFIGURE: onReconfigureMessage(new ReconfigureMessage(mh)); break;
			case MessageHeader.FTP_TRANSFER_OK: onFtpTransferOkMessage(new FtpReplyMessage(mh)); break;
			case MessageHeader.FTP_TRANSFER_BAD: onFtpTransferBadMessage(new FtpReplyMessage(mh)); break;
			default: onDataMessage(new DataMessage(mh)); break;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("unreadable message of packet type " + mh.packetType + ": " + e.getMessage());
		}
	}

	public void onStatsLevel0Message(StatsMessage sm) {
	}

	public void onStatsLevel1Message(StatsMessage sm) {
	}

	public void onStatsLevel2Message(StatsMessage sm) {
	}

	public void onStatsLevel3Message(StatsMessage sm) {
	}

	public void onStatsLevel4Message(StatsMessage sm) {
	}

	public void onStatsLevel5Message(StatsMessage sm) {
	}

	public void onStatsLevel6Message(StatsMessage sm) {
	}

	public void onStatsLevel7Message(StatsMessage sm) {
	}

	public void onStatsLevel8Message(StatsMessage sm) {
	}

	public void onStatsLevel9Message(StatsMessage sm) {
	}

	public void onDataMessage(DataMessage dm) {
	}

	public void onReconfigureMessage(ReconfigureMessage rm) {
	}

	public void onFtpTransferOkMessage(FtpReplyMessage ftm) {
	}

	public void onFtpTransferBadMessage(FtpReplyMessage ftm) {
	}
}
