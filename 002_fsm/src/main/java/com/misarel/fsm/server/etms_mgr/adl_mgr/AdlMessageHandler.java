/*
 * Dispatches messages from ETMS for the ADL manager. Connection and registration replies become
 * status changes, airport removals, a shutdown or log events, and reply messages are passed on to
 * the manager. An ADL file arrives as START_FILE, then FILE_DATA, then END_FILE. START_FILE
 * derives a file name into currentFile and sets the zip flags. FILE_DATA may write the bytes under
 * the ADL directory and, when its short data is 0, parses them into an Airport for the manager.
 * END_FILE may ask the manager to transmit the file, then clears currentFile. Any other message
 * type is only logged.
 */
package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;
import com.misarel.fsm.server.etms_mgr.ETMSProcessor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Handles the messages received from ETMS for the ADL manager.
 */
public final class AdlMessageHandler extends ETMSProcessor {

	private ADLManager adlManager;
	private ADLOptions adlOptions;

	/**
	 * Creates the handler for the given manager.
	 * 
	 * @param tg
	 *            a reference to the ThreadGroup instance that will establish
	 *            the thread group for this Thread
	 * @param manager
	 *            the parent ADLManager responsible for this Thread
	 */
	public AdlMessageHandler(ThreadGroup tg, ADLManager manager) {
		super(tg, manager);

		adlManager = manager;
		// The options object is kept, but its values are read at each use, so later config changes
		// are seen by later messages.
		adlOptions = (ADLOptions) adlManager.getOptions();
	}

	/** the adl file currently being processed */
	private String currentFile = null;

	/** whether the adl file should be kept compressed */
	private boolean zipAdlEnabled;

	/** whether the current file name has a ".gz" extension */
	private boolean gzipped;

	@Override
	protected final void processMessage(FSMMessage msg) {
		// A null message is ignored without logging.
		if (msg == null) {
			return;
		}

		FSMMsgType msgTyp = msg.getType();

		if (msgTyp == FSMMsgType.ATMS_ACCEPT) {
			adlManager.reRegAirports();
			adlManager.statusChanged();
			return;
		}

		if (msgTyp == FSMMsgType.SHUTDOWN) {
			adlManager.statusChanged();
			return;
		}

		if (msgTyp == FSMMsgType.ATMS_REJECT) {
			// A reject with short data 4 shuts the manager down; any other reject code only
			// reports a status change.
			if (msg.getShortData() == 4) {
				adlManager.shutdown();
				return;
			}

			adlManager.statusChanged();
			return;
		}

		if (msgTyp == FSMMsgType.ELEMENT_DELETED) {
			info.writeEvent(4, "Received ELEMENT_DELETED msg from ETMS");

			// The element name is uppercased before removal, and the short data is passed along
			// with it.
			adlManager.removeAirport(msg.getDataAsString().toUpperCase(), msg.getShortData());

			return;
		}

		if (msgTyp == FSMMsgType.REGISTER_ACK) {
			int encRef;
			String eid = null;
			StringBuffer stb = new StringBuffer("Rcvd ").append(msgTyp);

			// The data is checked for null before conversion, so eid may be null; that null
			// reaches removeAirport for codes 1 and 3.
			eid = msg.getData() == null ? null : msg.getDataAsString().toUpperCase();

			if (eid == null) {
				stb.append(" msg from ETMS");
			} else {
				stb.append(" msg from ETMS for ").append(eid);
			}

			// The ack code picks the log level and text; only codes 1 and 3 also drop the airport
			// from the manager.
			switch (msg.getShortData()) {
			case 0:
				encRef = 4;
				break;

			case 1:
				encRef = 128;
				stb.append(": Unknown Element");
				adlManager.removeAirport(eid);
				break;

			case 2:
				encRef = 8;
				stb.append(": Element Already Registered");
				break;

			case 3:
				encRef = 64;
				stb.append(": Maximum Number of Elements Exceeded");
				adlManager.removeAirport(eid);
				break;

			default:
				encRef = 128;
				stb.append(": Unknown error code: ").append(msg.getShortData());
			}

			info.writeEvent(encRef, stb.toString());

			return;
		}

		if (msgTyp == FSMMsgType.UN_REGISTER_ACK) {
			String eid = msg.getDataAsString();
			// Code 0 logs at level 4, and any other code logs at level 64.
			int sysMsgType = msg.getShortData() == 0 ? 4 : 64;

			StringBuffer stb = new StringBuffer("Rcvd ").append(msgTyp);
			if (eid == null) {
				stb.append(" msg from ETMS");
			} else {
				stb.append(" msg from ETMS for ").append(eid);
			}

			info.writeEvent(sysMsgType, stb.toString());

			return;
		}

		if (msgTyp == FSMMsgType.START_FILE) {
			String fileString = msg.getDataAsString();
			fileString = fileString.trim();
			int extLoc = fileString.lastIndexOf(".enc");
			int dirLoc = fileString.lastIndexOf('/');

			// A new START_FILE replaces the file in progress, so that file's remaining data is
			// written under the new name.
			if (currentFile != null) {
				info.writeEvent(256,
						"Received new START_FILE message while" + " still processing ADL "
								+ currentFile + "\nOld message ignored in favor of " + msg);
			}

			// Example: "/in/KBOS__.adl.gz.enc" gives "/KBOS__.adl.gz", keeping the leading '/',
			// while "KBOS__.adl.gz.enc" gives "KBOS__.adl.gz".
			if (extLoc != -1) {
				if (dirLoc != -1) {
					// name includes directory & extension
					currentFile = fileString.substring(dirLoc, extLoc);
				} else {
					// name includes extension but not directory
					currentFile = fileString.substring(0, extLoc);
				}
			} else {
				// name includes directory but not extension
				if (dirLoc != -1) {
					currentFile = fileString.substring(dirLoc);
				} else {
					// name does not include directory nor extension
					currentFile = fileString;
				}
			}

			zipAdlEnabled = adlOptions.getZipAdl();
			extLoc = currentFile.lastIndexOf(".gz");
			// When the name contains ".gz" but ZIP_ADL is off, the name is cut at ".gz"
			// ("/KBOS__.adl.gz" becomes "/KBOS__.adl"), and writeFile decompresses the data to
			// match.
			gzipped = (extLoc != -1);

			if (!zipAdlEnabled && gzipped) {
				currentFile = currentFile.substring(0, extLoc);
			}

			String adlDirString = adlOptions.getAdlDirectory();
			// The name is appended directly to the directory string, so the joined path must
			// resolve to a location under that directory. Otherwise currentFile is cleared and
			// later FILE_DATA is ignored.
			if (!isInsideDirectory(adlDirString, adlDirString + currentFile)) {
				info.writeEvent(256, "File name in START_FILE message is outside the ADL directory: "
						+ fileString + "\nFILE IGNORED");
				currentFile = null;
			}
			return;
		}

		if (msgTyp == FSMMsgType.FILE_DATA) {
			writeFile(msg);
			return;
		}

		if (msgTyp == FSMMsgType.END_FILE) {
			int zipState = msg.getShortData();

			if (zipState != 0) {
				// After FILE_DATA, currentFile holds the full path, because writeFile prefixed it
				// with the directory.
				adlManager.transmitFile(currentFile, zipState);
			}

			currentFile = null;
			return;
		}

		if (msgTyp == FSMMsgType.ADL_DATA_ACK || msgTyp == FSMMsgType.EDCT_REPLY
				|| msgTyp == FSMMsgType.REQ_REPLY || msgTyp == FSMMsgType.WEATHER_REPLY) {
			adlManager.clientReply(msg);
			return;
		}

		if (msgTyp == FSMMsgType.AUTO_MONITOR_REPLY) {
			adlManager.processAutoMonitor(msg);

			// The manager always processes the reply, but it goes to the client only when the
			// short data is nonzero.
			if (msg.getShortData() != 0) {
				adlManager.clientReply(msg);
			}

			return;
		}

		if (msgTyp == FSMMsgType.AUTO_MONITOR_MESSAGE) {
			adlManager.processAutoMonitor(msg);
			return;
		}

		info.writeEvent(64, "Message from ETMS not processed: " + msg);
	}

	private static boolean isInsideDirectory(String dir, String path) {
		try {
			// Canonical paths resolve ".." and symbolic links. The separator added to the prefix
			// stops "/r2/x" from passing as inside "/r". A null directory becomes the string
			// "null". An IOException counts as outside.
			String base = new File(String.valueOf(dir)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void writeFile(FSMMessage msg) {
		String adlDirString = adlOptions.getAdlDirectory();
		long strtTime = FlightTime.currentTimeMillis();
		info.writeEvent(2, "Received new file data");

		if (currentFile == null) {
			info.writeEvent(256, "START_FILE message not received prior to: " + msg
					+ "\nFILE IGNORED");

			return;
		}

		// From here on, currentFile is the full path, and it stays so until END_FILE or the next
		// START_FILE.
		currentFile = adlDirString + currentFile;

		// Bytes are written only when WRITE_ADL is set or the short data is nonzero.
		if (adlOptions.getWriteAdl() || msg.getShortData() != 0) {
			byte[] data = msg.getByteData();

			int count = 0, readSize = 1024;
			byte[] buffer;
			info.writeEvent(4, "The adl file location is : " + currentFile);
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(currentFile));

				// The data is inflated in 1024-byte chunks so the file on disk matches the name
				// shortened at START_FILE.
				if (!zipAdlEnabled && gzipped) {
					GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));

					buffer = new byte[readSize];
					count = gis.read(buffer, 0, readSize);
					while (count != -1) {
						bos.write(buffer, 0, count);
						count = gis.read(buffer, 0, readSize);
					}

				} else {
					bos.write(data, 0, data.length);
				}

				info.writeEvent(4, "Wrote file: " + currentFile);

				bos.close();
			} catch (Exception e) {
				info.writeEvent(128,
						("Error writing file: " + currentFile + ": " + e));
				info.writeEvent(128, e);
			}
			long endTime = FlightTime.currentTimeMillis();
			info.writeEvent(4, "Total time for writing file is " + (endTime - strtTime));

		}

		if (msg.getShortData() == 0) {
			// A leading '/' that START_FILE kept is skipped. Example: directory "/r" and
			// "/r/KBOS__.adl" give "KBOS__.adl".
			String fileString = currentFile.substring(adlDirString.length());
			if (fileString.startsWith("/")) {
				fileString = fileString.substring(1);
			}
			adlManager.setLastAdl(FlightTime.currentTimeMillis());

			try {
				// airport name is the part before the first '.', without trailing underscores
				int dotLoc = fileString.indexOf('.') - 1;
				// Example: for "KBOS__.adl", the dot is at index 6, so loc starts at 5, steps back
				// over '_' at 5 and 4, and stops at 3, giving "KBOS". A name without '.' makes
				// charAt(-1) throw, which is caught and logged below.
				int loc = dotLoc;
				while (fileString.charAt(loc) == '_') {
					loc--;
				}

				String currString = fileString.substring(0, loc + 1).toUpperCase();
				Airport apt = new Airport(currString);

				info.writeEvent(4, "Airport name is " + currString);
				apt.openFile(msg.getByteDataReader(), false);

				if (apt.readAscii()) {
					apt.closeFile();
					apt.setReadOnly();
					info.writeEvent(8, currString + ": " + apt.getArrFltQ().numFlights()
							+ " arrivals; " + apt.getDepFltQ().numFlights() + " departures; "
							+ apt.getOsFltQ().numFlights() + " open slots");

				} else {
					// A failed parse is logged at level 128 like any other error, and the airport
					// is not sent.
					throw new IllegalStateException("ADL read failed");
				}

				// The manager gets the directory and the relative name separately, not the full
				// path.
				adlManager.sendAirport(apt, adlDirString, fileString);
				long endTime = FlightTime.currentTimeMillis();
				info.writeEvent(4, currString + ": Total time for generating airport is "
						+ (endTime - strtTime));

			} catch (Exception e) {
				info.writeEvent(128,
						("Error processing adl file: " + currentFile + ": " + e));
				info.writeEvent(128, e);
			}
		}

	}
}
