package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.server.etms_mgr.ETMSOptions;
import com.misarel.genlib.util.ConfigParam;

import java.io.File;

/**
 * <b>ADLOptions</b> keeps track of the ADL options and the parameters
 * associated with those options. The values are validated in checkOptions(),
 * but no effort is made to eliminate conflicts among the options.
 * 
 */
public class ADLOptions extends ETMSOptions {
	/**
	 * Time (hhmm) in day of next new ADL file.
	 */
	private int dayMark = 800;

	/**
	 * The data type desired by the user. Must be 0, 1 or 2.
	 */
	private int dataType = 0;

	/**
	 * The airport timeout, read from config param AIRPORT_TIMEOUT.
	 */
	private int airportTimeout;

	/** Directory where ADL reports are written */
	private String adlDirectory;

	/**
	 * A flag to indicate if the delta file should be written.
	 */
	private boolean writeDelta;

	/**
	 * A flag indicating if the delta file should be compressed.
	 */
	private boolean zipDelta;

	/** A flag to indicate if the adl files received should be written. */
	private boolean writeAdl;

	/**
	 * A flag indicating if the adl file should be kept compressed.
	 */
	private boolean zipAdl = true;

	/** Directory where BM reports are written */
	private String broadcastDir;

	/** A flag to indicate if the Broadcast Messages should be written. */
	private boolean writeBroadcast = false;

	/**
	 * A flag indicating if Broadcast Message should be compressed.
	 */
	private boolean zipBroadcast = true;

	/** Airport Auto-Monitor flag */
	private AutoMonitor airportAuto = AutoMonitor.NONE;

	/** FCA Auto-Monitor flag */
	private AutoMonitor fcaAuto = AutoMonitor.NONE;

	/** FEA Auto-Monitor flag */
	private AutoMonitor feaAuto = AutoMonitor.NONE;

	/**
	 * Flag read from config param FWD_ELEMENT_DELETED.
	 */
	private boolean fwdElementDeleted = true;

	public ADLOptions(ADLManager manager) {
		super(manager);
	}

	public synchronized int getDayMark() {
		return dayMark;
	}

	public synchronized int getDataType() {
		return dataType;
	}

	public synchronized int getAirportTimeout() {
		return airportTimeout;
	}

	public synchronized String getAdlDirectory() {
		return adlDirectory;
	}

	public synchronized boolean getWriteDelta() {
		return writeDelta;
	}

	public synchronized boolean getZipDelta() {
		return zipDelta;
	}

	public synchronized boolean getWriteAdl() {
		return writeAdl;
	}

	public synchronized boolean getZipAdl() {
		return zipAdl;
	}

	public synchronized String getBroadcastDir() {
		return broadcastDir;
	}

	public synchronized boolean getWriteBroadcast() {
		return writeBroadcast;
	}

	public synchronized boolean getZipBroadcast() {
		return zipBroadcast;
	}

	public synchronized AutoMonitor getAirportAuto() {
		return airportAuto;
	}

	public synchronized boolean getFwdElementDeleted() {
		return fwdElementDeleted;
	}

	public synchronized AutoMonitor getFcaAuto() {
		return fcaAuto;
	}

	public synchronized AutoMonitor getFeaAuto() {
		return feaAuto;
	}

	/**
	 * Checks if any of the auto monitors are set (not none).
	 * 
	 * @return true if at least one auto monitor is not NONE
	 */
	public synchronized boolean autoMonitorSet() {
		// True when at least one of the airport, FCA and FEA monitors is set to something other
		// than NONE.
		return !((airportAuto == AutoMonitor.NONE)
				&& (fcaAuto == AutoMonitor.NONE) && (feaAuto == AutoMonitor.NONE));
	}

	/**
	 * Checks that the report directory exist. If the report directory does not
	 * exist, it will be created.
	 * 
	 * @return true if the checking process succeeds, otherwise false.
	 */
	@Override
	public synchronized boolean checkOptions() {
		SysInfo.logEvent(2, getClass().getName()
				+ ": Checking ADL parameters");

		// A missing ADL_REPORTS directory fails the whole check, because the broadcast directory
		// below falls back to it.
		if (adlDirectory == null) {
			SysInfo.logEvent(128, "Config param ADL_REPORTS not set");
			return false;
		} else {
			File fd = new File(adlDirectory);

			if (fd.isDirectory()) {
				SysInfo.logEvent(4, "ADL reports directory found: "
						+ adlDirectory);
			} else if (fd.exists()) {
				SysInfo.logEvent(128, "ADL reports path is not a "
						+ "directory: " + adlDirectory);
				// The directory is reset to null so that later callers never see a path that
				// failed the check.
				adlDirectory = null;
				return false;
			} else {
				// mkdirs also creates any missing parent directories; a false result fails the
				// check.
				if (!fd.mkdirs()) {
					SysInfo.logEvent(128,
							"Can't create ADL reports directory: "
									+ adlDirectory);
					adlDirectory = null;
					return false;
				}
			}
		}

		if (broadcastDir == null) {
			// When BROADCAST_DIR is not set, broadcast messages go to the ADL reports directory.
			broadcastDir = adlDirectory;
		} else {
			File bm = new File(broadcastDir);

			if (bm.isDirectory()) {
				SysInfo.logEvent(4,
						"Broadcast Message directory found: " + broadcastDir);
			} else if (bm.exists()) {
				// Unlike the ADL directory, a bad broadcast directory is only logged at level 64
				// and replaced by the ADL directory, so the check still passes.
				SysInfo.logEvent(64, "Broadcast Message path is "
						+ "not a directory: " + broadcastDir
						+ "\nUsing ADL Reports Directory: " + adlDirectory);
				broadcastDir = adlDirectory;
			} else {
				if (!bm.mkdirs()) {
					SysInfo.logEvent(64,
							"Can't create Broadcast Message directory: "
									+ broadcastDir
									+ "\nUsing ADL Reports Directory: "
									+ adlDirectory);
					broadcastDir = adlDirectory;
				}
			}
		}

		// DEFAULT_DATA_TYPE is only range-checked here; the value was already stored when it was
		// parsed.
		if (dataType != 0 && dataType != 1 && dataType != 2) {
			SysInfo.logEvent(128, "Bad value for config param"
					+ " DEFAULT_DATA_TYPE: " + dataType);
			return false;
		}

		// NEW_DATE is hhmm, so only the 0..2359 bounds are checked; a value such as 1275 passes
		// even though 75 is not a valid minute.
		if (dayMark < 0 || dayMark > 2359) {
			SysInfo.logEvent(128,
					"Bad value for config param NEW_DATE: " + dayMark);
			return false;
		}

		// The parent options are checked only after every ADL check has passed.
		return super.checkOptions();
	}

	/**
	 * Evaluates the specified option according to the newly specified
	 * parameter value.
	 * 
	 * @param key
	 *            the name of the Option that needs to be evaluated
	 * @param value
	 *            new value of the Option
	 * @param cp
	 *            the config param holding the value
	 * @return true if the specified param was evaluated by this manager.
	 */
	@Override
	protected synchronized boolean evalConfigParam(String key, String value,
			ConfigParam cp) {
		// Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing here
		// catches it.
		if (key.equals("NEW_DATE")) {
			dayMark = Integer.parseInt(value);
		} else if (key.equals("DEFAULT_DATA_TYPE")) {
			dataType = Integer.parseInt(value);
		} else if (key.equals("AIRPORT_TIMEOUT")) {
			airportTimeout = Integer.parseInt(value);
		} else if (key.equals("ADL_REPORTS")) {
			adlDirectory = value;
		} else if (key.equals("DELTA_FILE") || key.equals("WRITE_DELTA")) {
			writeDelta = cp.isValueTrue();
		} else if (key.equals("ZIP_DELTA")) {
			zipDelta = cp.isValueTrue();
		} else if (key.equals("WRITE_ADL")) {
			writeAdl = cp.isValueTrue();
		} else if (key.equals("ZIP_ADL")) {
			zipAdl = cp.isValueTrue();
		} else if (key.equals("WRITE_BROADCAST")) {
			writeBroadcast = cp.isValueTrue();
		} else if (key.equals("ZIP_BROADCAST")) {
			zipBroadcast = cp.isValueTrue();
		} else if (key.equals("BROADCAST_DIR")) {
			broadcastDir = value;
		} else if (key.equals("AIRPORT_AUTO")) {
			// getType indexes VALS directly, so any value outside 0..4 throws
			// ArrayIndexOutOfBoundsException.
			airportAuto = AutoMonitor.getType(Integer.parseInt(value));
		} else if (key.equals("FCA_AUTO")) {
			fcaAuto = AutoMonitor.getType(Integer.parseInt(value));
		} else if (key.equals("FEA_AUTO")) {
			feaAuto = AutoMonitor.getType(Integer.parseInt(value));
		} else if (key.equals("FWD_ELEMENT_DELETED")) {
			fwdElementDeleted = cp.isValueTrue();
		} else {
			// Keys not handled here are passed to the parent; its result says whether any manager
			// handled the key.
			return super.evalConfigParam(key, value, cp);
		}

		return true;
	};

	/***************************************************************************
	 * An AutoMonitor value describes an auto-monitor level.
	 */
	public final static class AutoMonitor {
		/*   ALL   */public static final AutoMonitor NONE = new AutoMonitor("0 - NONE", 0);
		/*   APT   */public static final AutoMonitor COMPLETE = new AutoMonitor(
				"1 - COMPLETE", 1);
		/*   APT   */public static final AutoMonitor OPERATIONAL = new AutoMonitor(
				"2 - OPERATIONAL", 2);
		/*   APT   */public static final AutoMonitor ACTIVE = new AutoMonitor(
				"3 - ACTIVE", 3);
		/*   FEA   */public static final AutoMonitor EXISTS = new AutoMonitor(
				"4 - EXISTS", 4);

		/**
		 * VALS is ordered so that each entry's index equals its typeValue, which is what getType
		 * relies on.
		 */
		public final static AutoMonitor[] VALS = { NONE, COMPLETE,
				OPERATIONAL, ACTIVE, EXISTS };

		/**
		 * APT_VALS, FCA_VALS and FEA_VALS list the levels valid for each element kind, matching
		 * the tags beside each constant.
		 */
		public final static AutoMonitor[] APT_VALS = { NONE, COMPLETE,
				OPERATIONAL, ACTIVE };
		public final static AutoMonitor[] FCA_VALS = VALS;
		public final static AutoMonitor[] FEA_VALS = { NONE, EXISTS };

		public static AutoMonitor getType(int i) {
			return VALS[i];
		}

		public final int typeValue;
		public final String printName;

		private AutoMonitor(String prtName, int value) {
			typeValue = value;
			printName = prtName;
		}

		public final int getTypeValue() {
			return typeValue;
		}

		@Override
		public final String toString() {
			return printName;
		}
	}
}
