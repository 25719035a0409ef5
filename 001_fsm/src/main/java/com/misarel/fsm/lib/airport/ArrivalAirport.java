package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.algorithm.AFPParam;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.GdpParam;
import com.misarel.fsm.lib.algorithm.GsParam;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.filter.Constraint;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.flt.parser.SlotTimeFieldParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds one element's flight queues, hourly rate tables, program parameters and flags. Most
 * mutable state is guarded by apLock. The FlightTime fields instead use their own monitors, and
 * callers lock on those objects directly.
 */
public class ArrivalAirport implements Serializable {

	public static final long serialVersionUID = 8216807875408672242L;

	/**
	 * Maximum wait time to acquire a lock.
	 */
	protected static final int LOCK_WAIT_TIME = 15000; // maximum wait time to acquire a lock

	/**
	 * The model tables hold NUM_AR hours of HR_INC quarter-hours each. Hour index 0 is 06:00 of
	 * the model day; see hourIndex.
	 */
	public static final int NUM_AR = 61;		// Hourly AARs.
	public static final int HR_INC = 4;			// Accounted in quarter-hours.

	// Allowed flight time range (ETA minus ETD), in hours.
	public static final int FLT_TIME_MIN_HRS = -2;
	public static final int FLT_TIME_MAX_HRS = 15;

	public static enum QueueType {

		// element 					 types				       fltTyp
		// ==========================================================
		ARRIVE 					("Arrivals"),					// Arr
		DEPART					("Departures"),					// Dep	
		OPEN_SLOT				("Open_Slots"),					// All
		DROPPED_ARRIVE			("Dropped_Arrivals"),			// Arr
		DROPPED_DEPART			("Dropped_Departures");			// Dep

		private final String queueName;

		private QueueType (final String name) {
			queueName = name;
		}

		@Override
		public String toString() {
			return queueName;
		}
	}

	public static enum FadtStat {

		// element 		 			 types				       
		// ===========================================
		NONE,						// Null info line
		TERMINATED,					// Terminated, for transient TM delays
		ACTUAL,						// Actual program
		NO_MOD						// For delta systems only

	}

	public static enum ParamType {

		// element 		 			 types				       
		// ===========================================
		NONE,						// No such program
		TERMINATED,					// Terminated
		PROPOSED,						// Proposed program
		ACTUAL,						// Actual program
		NO_MOD;						// For delta systems only

		/**
		 * Maps NONE to -1, TERMINATED to 0 and so on. Changing the declaration order changes these
		 * codes.
		 */
		public int value() {
			return ordinal() - 1;
		}
	}

	public static enum ProgramType {
		GDP_ACTUAL,
		GDP_PROPOSED,
		GS_ACTUAL,
		GS_PROPOSED;

		/**
		 * The ordinal must lie in 0..3, otherwise the array access throws.
		 */
		public static ProgramType getProgramType(int ordinal) 
				throws ArrayIndexOutOfBoundsException {
			return values()[ordinal];
		}
	}

	public static enum ElementType {

		NONE {
			public String toString() {
				return "-";
			}
		},
		APT,				// Arrival airport.
		FEA,				// Flow Evaluation Area.
		FCA;				// Flow Constrained Area.

		/**
		 * The ordinal must be a valid index into values(); 0 is NONE.
		 */
		public static ElementType getElementType(int ordinal) 
				throws ArrayIndexOutOfBoundsException {
			return values()[ordinal];
		}

		/**
		 * Any name that is not an exact constant name, including the wrong case, falls back to
		 * NONE rather than throwing.
		 */
		public static ElementType getElementType (final String value) {

			ElementType type = null;

			try {
				type = valueOf(value);
			}catch (IllegalArgumentException e) {
				type = NONE;
			}

			return type;
		}

		public boolean isAirspace() {
			return ((this ==  FCA) || (this == FEA));
		}
	}

	/** Confidence level in the pop-up factor */
	public static enum ConfidenceLevel {							
		HIGH,
		MEDIUM,
		LOW;
	}

	/** Spreads an hourly rate over the quarter hours; extra units go to quarters 0, 2, 1, 3 in turn. */
	public static void distributeAR(int[] quarterHours, int newAR) {

		int[] order = {0, 2, 1, 3};

		int hourlyAR, remainder;

		// The arithmetic shift floors toward negative infinity, so a negative rate such as -1
		// gives hourlyAR -1 and remainder 3.
		hourlyAR = newAR >> 2;	/* Divide by HR_INC */

		/* Remainder should always be positive, but just in case, */
		/* check for negative and maintain desired total. */

		remainder = newAR - (hourlyAR << 2);
		// With a floored quotient the remainder is already 0 to 3; this branch keeps the total
		// intact if the quotient is ever computed another way.
		if (remainder < 0) {
			hourlyAR--;
			remainder += HR_INC;
		}

		for (int i = 0; i < HR_INC; i++) {
			if (remainder > 0) {
				quarterHours[order[i]] = hourlyAR + 1;
				--remainder;
			} else {
				quarterHours[order[i]] = hourlyAR;
			}
		}

	}

	/** Spreads an hourly rate with one decimal place over the quarter hours. */
	public static void distributeAR(BigDecimal[] quarterHours, BigDecimal newAR) {

		int rate;
		int[] rates;

		rate = newAR.multiply(BigDecimal.TEN).intValue() ;

		rates = new int[HR_INC];

		distributeAR(rates, rate);

		for (int i=0; i<rates.length; i++) {
			quarterHours[i] = BigDecimal.valueOf(rates[i]).divide(BigDecimal.TEN);
		}

	}

	protected final String elementName;

	protected String ctlProgram;

	protected ElementType elementType = ElementType.APT;

	protected ElementDefinition elementDef;

	protected boolean gdpReported = false;

	// Arrival flight queue.
	protected final ArrFlightQueue arrFltQ;

	// Open slot queue.
	protected final FlightQueue osFltQ;

	// Dropped arrival queue, kept in separate list for use with deltas.
	protected FlightQueue drpArrFltQ;

	/* Unassigned slot info. */

	protected final InternalSlotList unassignedSlotList = new InternalSlotList();

	/* flag to indicate that arrival/departure data fields are currently swapped. */
	protected boolean dataSwapped;
	/* ------------------------------------------------------------------------ */
	/** Raw AAR info line, used for logging */
	protected String aarInfoLine;
	/** Parsed AAR rates, used by GS and GDP modules for scheduling and identifying constraints */
	protected final int[] defaultAAR = new int[HR_INC];
	/**
	 * modelAAR is the working copy used for program modelling. curAAR holds the rates parsed from
	 * the AAR info line, or the defaults.
	 */
	protected final int[][] modelAAR = new int[NUM_AR][HR_INC];
	protected final int[][] curAAR = new int[NUM_AR][HR_INC];
	/* ------------------------------------------------------------------------ */

	/* Pop-up factor provided by Demand Predictor */

	/** Parsed pop-up factor, where raw data gives average number of pop-ups for previous three days of the arrival airport  */
	protected final int[][] modelPopUp = new int[NUM_AR][HR_INC];
	/** The pop-up Reserve Rate, used to schedule the flight including pop-up population into GDP, defined as 
	 * (Previous Last Assigned Slot in AAR - Previous Last DZ)/Previous Last Assigned Slot in AAR) * Pop-up Factor added to new proposed program in the next hour */
	protected final BigDecimal[][] modelPopUpReserve = new BigDecimal[NUM_AR][HR_INC];

	/* ------------------------------------------------------------------------ */

	/* Expected million pop-up flight counts for a given confidence value. */
	protected final HistoricalPopUp[] historicalPopUp = 
			new HistoricalPopUp[ConfidenceLevel.values().length];

	/* ------------------------------------------------------------------------ */

	/** raw FEA/FCA info line, used for logging */
	protected String afixInfoLine;

	/* Airport date. */

	protected int mDay = -1;
	protected int mMonth = -1;
	protected int mYear = -1;

	/* FlightTime structure for handling TRSP arithmetic. */ 

	protected final FlightTime firstUpdate = new FlightTime(true);
	protected final FlightTime updateTime = new FlightTime(true);

	/** The start time of SDL prediction horizon */
	protected final FlightTime adlStartTime = new FlightTime(true);
	/** The end time of SDL prediction horizon */
	protected final FlightTime adlEndTime = new FlightTime(true);

	/* GDP Information. */

	protected final ProgramParam gdpParam;
	protected final ProgramParam gsParam;
	protected final ProgramParam ctopParam;
	protected final BasicParam<ParamType> compParam;
	protected final BasicParam<ParamType> blanketParam;

	/* GS, CMP, BLKT cancelled/modified flag. */

	protected final FadtParam fadtParam;

	/** Airport is in "substitution" (SUB) mode.  If false, no SUB messages will be
	 * accepted.  Used in exemption-based GUI. */

	protected boolean subFlag;
	/** Airport is in Current Slot Substitution (SUB) mode.  If false, no SUB messages will be
	 * accepted.  
	 * Different from subFlag, only when SUB and is set, bridging SUB is allowed.  In addition, 
	 * this flag is by default set to be true.*/

	protected boolean scsFlag;

	protected boolean adptFlag;
	/** Substitution or substitution status changed.  Used in exemption-based GUI. */

	protected boolean subFlagChanged;
	/** Hash Set to hold no bridge carriers information. */

	protected final Set<String> noBridgeCarriers = new HashSet<String>();

	/* METAR FORMATTED MESSAGE */

	protected String wxMetar;

	/* TAF FORMATTED MESSAGE */

	protected String wxTaf;
	protected boolean isDelta;
	protected boolean isReadOnly = false;

	/**
	 * ReentrantReadWriteLock is not serializable, so it is transient and readObject must recreate
	 * it. A thread holding only the read lock cannot upgrade to the write lock; it would block on
	 * itself. Take the write lock first when both are needed.
	 */
	protected transient ReentrantReadWriteLock apLock = new ReentrantReadWriteLock();

	public ArrivalAirport() {

		this("<UNKNOWN>");

	}

	public ArrivalAirport(String elementName) {

		this(elementName, false);

	}

	/**
	 * Construction order matters. The params must exist before clrParams runs, and defaultAAR must
	 * be set to -1 before it is copied into modelAAR and curAAR. Every hour therefore starts with
	 * -1 in each quarter, which sums to -4 per hour.
	 */
	public ArrivalAirport(String elementName, boolean isDelta) {

		this.elementName = elementName;
		this.isDelta = isDelta;

		gdpParam = new ProgramParam();
		gsParam = new ProgramParam();
		ctopParam = new ProgramParam();
		compParam = new BasicParam<ParamType>(ParamType.NONE);
		blanketParam = new BasicParam<ParamType>(ParamType.NONE);
		fadtParam = new FadtParam();

		arrFltQ = new ArrFlightQueue(this);

		osFltQ = new FlightQueue(this);

		drpArrFltQ = new FlightQueue(this);

		// Default AAR rates start out undefined (-1).

		for (int idx = 0; idx < HR_INC; idx++) {
			defaultAAR[idx] = -1;
		}

		for (int idx = 0; idx < historicalPopUp.length; idx++) {
			historicalPopUp[idx] = new HistoricalPopUp(ConfidenceLevel.values()[idx]);
		}

		for (int idx = 0; idx < modelPopUpReserve.length; idx++) {
			for (int idx2 = 0; idx2 < modelPopUpReserve[idx].length; idx2++) {	
				modelPopUpReserve[idx][idx2] = BigDecimal.ZERO;
			}
		}

		// clrParams reads isDelta, so it must run after isDelta is assigned.
		clrParams();

		initializeRate(modelAAR, defaultAAR);
		initializeRate(curAAR, defaultAAR);

	}

	/**
	 * The copy goes through copyFields with copyData false, which clears this airport and takes a
	 * full copy rather than a delta merge.
	 */
	public ArrivalAirport(ArrivalAirport airport) {

		this(airport.elementName, airport.isDelta);

		copyFields(airport, false);

	}

	public ArrFlightQueue getArrFltQ() {
		return arrFltQ;
	}

	public FlightQueue getDrpArrFltQ() {
		return drpArrFltQ;
	}

	public FlightQueue getOsFltQ() {
		return osFltQ;
	}

	/**
	 * @throws IllegalArgumentException always
	 */
	public FlightQueue getDepFltQ() {
		// Arrival airports have no departure queue; callers must check QueueType before asking for
		// one.
		throw new IllegalArgumentException("Element does not contain "
				+ QueueType.DEPART);
	}

	public SlotList getUnassignedSlotList() {
		return unassignedSlotList;
	}

	/**
	 * Clearing the queues here releases flight references only if the runtime ever finalizes this
	 * object.
	 */
	@Override
	protected void finalize() throws Throwable {

		arrFltQ.clear();
		drpArrFltQ.clear();
		osFltQ.clear();
		unassignedSlotList.clear();

		super.finalize();
	}

	@Override
	public String toString() {

		String str;

		// updateTime is guarded by its own monitor, not by apLock.
		synchronized (updateTime) {
			str = MessageFormat.format("{0} {1,date,dd/HHmm}", elementName, updateTime.getTime());
		}

		return str;

	}

	/**
	 * Returns this airport's name
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * Returns this airport's source program
	 */
	public String getCtlProgram() {
		String localProgram;

		acquireReadLock();
		localProgram = ctlProgram;
		releaseReadLock();

		return localProgram;
	}

	/**
	 * Set this airport's source program
	 */
	public void setCtlProgram(final String program) {

		acquireWriteLock();
		ctlProgram = program;
		releaseWriteLock();

	}

	/**
	 * @return The type of element represented by this class
	 */
	public ElementType getElementType() {
		return elementType;
	}

	/**
	 * @return The element type key for shim containting this element
	 * that is used in hash tables, concatenation of element name and
	 * element type.
	 */
	public String getElementKey() {

		// The key is the name and type joined by a dot and upper-cased, for example "abc.APT"
		// gives "ABC.APT". NONE contributes "-".
		StringBuffer key = new StringBuffer(elementName);

		key.append('.').append(elementType.toString());

		return (key.toString().toUpperCase());

	}

	void setElementType (final String eType) {
		elementType = ElementType.getElementType(eType);
	}

	/**
	 * @return the definition of explicitly defined elements, may be null
	 */
	public ElementDefinition getElementDef() {
		return elementDef;
	}

	void setElementDef (final String elemDef) {
		elementDef = new ElementDefinition(elemDef);
	}

	public boolean isReadOnly() {
		boolean mode;

		acquireReadLock();
		mode = isReadOnly;
		releaseReadLock();

		return mode;
	}

	/**
	 * This is not locked. Once set, acquireWriteLock(true) throws for this airport, and every
	 * setter that calls acquireWriteLock() is affected too.
	 */
	public void setReadOnly() {
		isReadOnly = true;
	}

	FlightTime getFirstUpdateObj() {
		return firstUpdate;
	}

	public FlightTime getFirstUpdate() {

		FlightTime firstUpd;

		// A clone is returned, so callers can change it without affecting firstUpdate.
		synchronized (firstUpdate) {
			firstUpd = (FlightTime) firstUpdate.clone();
		}

		return firstUpd;

	}

	public String getAarInfoLine() {
		String localAars;

		acquireReadLock();
		localAars = aarInfoLine;
		releaseReadLock();

		return localAars;
	}

	/**
	 * Parse failures are logged and swallowed. The raw line is still stored, and curAAR may have
	 * been partly overwritten before the error.
	 */
	void setAarInfoLine (final String info) {

		acquireWriteLock();

		aarInfoLine = info;

		// A null or empty line leaves curAAR unchanged.
		if (aarInfoLine != null && !aarInfoLine.equals("")) {

			try {

				parseRates(curAAR, aarInfoLine);

			}catch (Throwable t) {

				SysInfo.logEvent(128, "Error parsing AarInfoLine: " + aarInfoLine + ": " + t);

			}

		}

		releaseWriteLock();

	}

	/**
	 * Returns the pop-up information for this airport and confidence level
	 */
	public HistoricalPopUp getHistoricalPopUp (ConfidenceLevel conf) {
		return historicalPopUp[conf.ordinal()];
	}

	/**
	 * Parses a historical pop-up line: confidence level, percent confidence
	 * (or "-") and one value per ADL hour.
	 */
	void setHistoricalPopUpLine (final String histPopUpLine) {

		StringTokenizer hpopStr = new StringTokenizer(histPopUpLine, " \t\n\r\f()");

		int counter = 0;

		ConfidenceLevel confidenceLevel;
		int percentConfidence;

		int historicalpopUpSize;

		/* ADL start and end times are initialized to 00:00 */

		historicalpopUpSize = ((int)(adlEndTime.getTimeInMillis() / 3600000L) -
				(int)(adlStartTime.getTimeInMillis() / 3600000L)) + 1;

		acquireWriteLock();

		try {

			// A wrong-size or missing line never leaves a partial array in place. The array is
			// stored only after it has been fully filled.
			BigDecimal[] historicalpopUp = new BigDecimal[historicalpopUpSize];

			String str;

			confidenceLevel = 
					ConfidenceLevel.valueOf(hpopStr.nextToken());

			str = hpopStr.nextToken();
			// A "-" percent is stored as -1, which HistoricalPopUp.toString treats as having no
			// data.
			if (str.equals("-")) {

				/* Use a code of -1 to indicate an invalid percent confidence value. */

				percentConfidence = -1;

			}else {

				percentConfidence = Integer.parseInt(str);

			}

			while (hpopStr.hasMoreTokens() && counter < historicalpopUp.length) {

				str = hpopStr.nextToken();

				// Only one decimal digit is kept. "1.25" is cut to "1.2", which truncates rather
				// than rounds.
				String[] splitStr = str.split("\\.");
				if (splitStr.length == 2 &&
						splitStr[1].length() > 1) {

					SysInfo.logEvent(128,
							"Error parsing HistoricalPopUpLine: " + "More than one decimal place for " + str);

					// In case of more than one digit past the decimal, remove digits (rounding down).

					str = str.substring(0, str.length() - splitStr[1].length() + 1);

				}

				historicalpopUp[counter] = new BigDecimal(str);

				// Values of 10 or more keep only the integer part, so "12.5" becomes 12.
				if (historicalpopUp[counter].compareTo(BigDecimal.TEN) >= 0 &&
						splitStr.length == 2) {

					SysInfo.logEvent(128,
							"Error parsing HistoricalPopUpLine: " + "Value >= 10 and a decimal value " + str);

					// In case of >= 10 and a decimal value, remove decimal values.

					historicalpopUp[counter] = new BigDecimal(splitStr[0]);

				}

				counter++;

			}

			/* Tokens left over mean more entries were given than expected. */

			if (hpopStr.countTokens() > 0) {

				SysInfo.logEvent(128,
						"Error parsing HistoricalPopUpLine: " +
								"Incorrect number of values listed.  " +
								(counter + hpopStr.countTokens()) + " listed, expected " + 
								historicalpopUp.length + ".  Ignoring remaining values.");

			}

			// Fill the hourly Historical Population counts with zeros
			// if the value wasn't given by the full array length.

			if (counter < historicalpopUp.length ) {

				SysInfo.logEvent(128,
						"Error parsing HistoricalPopUpLine: " +
								"Incorrect number of values listed.  " +
								counter + " listed, expected " + 
								historicalpopUp.length + ".  Setting missing values to zero.");

				// Missing hours are padded with zero rather than rejecting the line.
				for (; counter < historicalpopUp.length; counter++) {
					historicalpopUp[counter] = BigDecimal.ZERO;
				}

			}

			historicalPopUp[confidenceLevel.ordinal()].setPercentConfidence(percentConfidence);
			historicalPopUp[confidenceLevel.ordinal()].setHistoricalpopUps(historicalpopUp);

		}catch (Throwable t) {

			SysInfo.logEvent(128,
					"Error parsing HistoricalPopUpLine: " + histPopUpLine + ": " + t);

		}

		releaseWriteLock();

	}

	/**
	 * Returns the AAR for the requested hour.
	 * @param idx The model hour index
	 */
	public int getModelAAR60 (final int idx) {

		int totAAR;

		// An out-of-range hour returns the default hourly total and logs the index; it never
		// throws.
		if (idx >= 0 && idx < NUM_AR) {

			acquireReadLock();
			totAAR = modelAAR[idx][0] + modelAAR[idx][1] +
					modelAAR[idx][2] + modelAAR[idx][3];
			releaseReadLock();

		}else {

			totAAR = getDefaultAAR60();

			SysInfo.logEvent(128,
					"Invalid index (" + idx + ") passed to getModelAAR60. " +
					"Returning default AAR.");

		}

		return totAAR;

	}

	/**
	 * Returns the AAR for the requested half-hour slot.
	 * @param hr The model hour index
	 * @param hfr The half hour index, [0-1]
	 */
	public int getModelAAR30 (final int hr, final int hfr) {

		int totAAR;

		// Only hr is range-checked. hfr must be 0 or 1, otherwise the array access throws.
		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			// Half hour 0 covers quarters 0 and 1, half hour 1 covers quarters 2 and 3.
			totAAR = modelAAR[hr][(hfr << 1)] + modelAAR[hr][(hfr << 1) + 1];
			releaseReadLock();

		}else {

			totAAR = getDefaultAAR30(hfr);

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getModelAAR30. " +
					"Returning default AAR.");

		}

		return totAAR;

	}

	/**
	 * Returns the AAR for the requested quarter-hour slot.
	 * @param hr The model hour index
	 * @param qhr The quarter hour index, [0-3]
	 */
	public int getModelAAR15 (final int hr, final int qhr) {

		int rate;

		// qhr is not range-checked; it must be 0..3.
		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			rate = modelAAR[hr][qhr];
			releaseReadLock();

		}else {

			rate = getDefaultAAR15(qhr);

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getModelAAR15. " +
					"Returning default AAR.");

		}

		return rate;

	}

	/**
	 * Returns 37 hours of quarter-hour rates starting at the given hour index.
	 */
	public int[][] getModelAAR15 (final int startIdx) {

		int[][] rate15;

		acquireReadLock();
		rate15 = getRate15(startIdx, modelAAR, defaultAAR, "getModelAAR15");
		releaseReadLock();

		return rate15;

	}

	/**
	 * Sets the hourly model rate as one of HR_INC quarter-hours.
	 */
	public void setModelAAR60 (final int idx, final int rate) {

		acquireWriteLock();

		try {
			distributeAR(modelAAR[idx], rate);
		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Sets the half-hourly model rate as one of (HR_INC << 1) quarter-hours.
	 */
	public void setModelAAR30 (final int hr, final int hfr, final int rate) {

		// Odd rates put the extra unit in the first quarter of the half hour. For example, 7 gives
		// 4 then 3.
		int hlfRate, remainder;

		// As in distributeAR, the shift floors negative rates, so the remainder stays 0 or 1.
		hlfRate = rate >> 1;
		remainder = rate - (hlfRate << 1);

		acquireWriteLock();

		try {

			if (remainder > 0) {
				modelAAR[hr][(hfr << 1)] = hlfRate + 1;
			}else {
				modelAAR[hr][(hfr << 1)] = hlfRate;
			}

			modelAAR[hr][(hfr << 1) + 1] = hlfRate;

		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Sets the quarter-hourly model rate as one of HR_INC quarter-hours.
	 */
	public void setModelAAR15 (final int hr, final int qhr, final int rate) {

		acquireWriteLock();

		try {
			modelAAR[hr][qhr] = rate;
		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Returns the million pop-up factor for the requested hour.
	 * @param idx The model hour index
	 */
	public int getModelPopUp60 (final int idx) {

		int totPopUp;

		if (idx >= 0 && idx < NUM_AR) {

			acquireReadLock();
			totPopUp = modelPopUp[idx][0] + modelPopUp[idx][1] +
					modelPopUp[idx][2] + modelPopUp[idx][3];
			releaseReadLock();

		}else {

			// Unlike the AAR getters, an out-of-range hour gives 0 pop-ups rather than a default.
			totPopUp = 0;

			SysInfo.logEvent(128,
					"Invalid index (" + idx + ") passed to getModelPopUp60. " +
					"Returning default PopUp.");

		}

		return totPopUp;

	}

	/**
	 * Returns the million pop-up factor for the requested half-hour slot.
	 * @param hr The model hour index
	 * @param hfr The half hour index, [0-1]
	 */
	public int getModelPopUp30 (final int hr, final int hfr) {

		int totPopUp;

		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			totPopUp = modelPopUp[hr][(hfr << 1)] + modelPopUp[hr][(hfr << 1) + 1];
			releaseReadLock();

		}else {

			totPopUp = 0;

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getModelPopUp30. " +
					"Returning default PopUp.");

		}

		return totPopUp;

	}

	/**
	 * Returns the million pop-up factor for the requested quarter-hour slot.
	 * @param hr The model hour index
	 * @param qhr The quarter hour index, [0-3]
	 */
	public int getModelPopUp15 (final int hr, final int qhr) {

		int popUp;

		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			popUp = modelPopUp[hr][qhr];
			releaseReadLock();

		}else {

			popUp = 0;

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getModelPopUp15. " +
					"Returning default PopUp.");

		}

		return popUp;

	}

	/**
	 * Returns 37 hours of quarter-hour pop-up factors starting at the given hour index.
	 */
	public int[][] getModelPopUp15 (final int startIdx) {

		int[][] rate15;

		acquireReadLock();
		// The default row of zeros means hours beyond the table contribute no pop-ups.
		rate15 = getRate15(startIdx, modelPopUp, new int[] {0, 0, 0, 0},
				"getModelPopUp15");
		releaseReadLock();

		return rate15;

	}	

	/**
	 * Sets the hourly model rate as one of HR_INC quarter-hours.
	 */
	public void setModelPopUp60 (final int idx, final int rate) {

		acquireWriteLock();

		try {
			distributeAR(modelPopUp[idx], rate);
		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Sets the half-hourly model rate as one of (HR_INC << 1) quarter-hours.
	 */
	public void setModelPopUp30 (final int hr, final int hfr, final int rate) {

		int hlfRate, remainder;

		hlfRate = rate >> 1;
		remainder = rate - (hlfRate << 1);

		acquireWriteLock();

		try {

			if (remainder > 0) {
				modelPopUp[hr][(hfr << 1)] = hlfRate + 1;
			}else {
				modelPopUp[hr][(hfr << 1)] = hlfRate;
			}

			modelPopUp[hr][(hfr << 1) + 1] = hlfRate;

		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Sets the quarter-hourly model rate as one of HR_INC quarter-hours.
	 */
	public void setModelPopUp15 (final int hr, final int qhr, final int rate) {

		acquireWriteLock();

		try {
			modelPopUp[hr][qhr] = rate;
		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Returns the million pop-up Reserve Rate for the requested hour.
	 * @param idx The model hour index
	 */
	public BigDecimal getModelPopUpReserve60 (final int idx) {

		BigDecimal totPopUpRsRate;

		if (idx >= 0 && idx < NUM_AR) {

			acquireReadLock();
			totPopUpRsRate = modelPopUpReserve[idx][0].add(modelPopUpReserve[idx][1]).
					add(modelPopUpReserve[idx][2]).add(modelPopUpReserve[idx][3]);
			releaseReadLock();

		}else {

			totPopUpRsRate = BigDecimal.ZERO;

			SysInfo.logEvent(128,
					"Invalid index (" + idx + ") passed to getModelPopUp60. " +
					"Returning default PopUp.");

		}

		return totPopUpRsRate;

	}

	/**
	 * Returns the million pop-up Reserve Rate for the requested half-hour slot.
	 * @param hr The model hour index
	 * @param hfr The half hour index, [0-1]
	 */
	public BigDecimal getModelPopUpReserve30 (final int hr, final int hfr) {

		BigDecimal totPopUpRsRate;

		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			totPopUpRsRate = modelPopUpReserve[hr][(hfr << 1)].add(modelPopUpReserve[hr][(hfr << 1) + 1]);
			releaseReadLock();

		}else {

			totPopUpRsRate = BigDecimal.ZERO;

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getModelPopUp30. " +
					"Returning default PopUp.");

		}

		return totPopUpRsRate;

	}

	/**
	 * Returns the million pop-up Reserve Rate for the requested quarter-hour slot.
	 * @param hr The model hour index
	 * @param qhr The quarter hour index, [0-3]
	 */
	public BigDecimal getModelPopUpReserve15 (final int hr, final int qhr) {

		BigDecimal popUpRsRate;

		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			popUpRsRate = modelPopUpReserve[hr][qhr];
			releaseReadLock();

		}else {

			popUpRsRate = BigDecimal.ZERO;

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getModelPopUp15. " +
					"Returning default PopUp.");

		}

		return popUpRsRate;

	}

	/**
	 * Returns 37 hours of quarter-hour pop-up reserve rates starting at the given hour index.
	 */
	public BigDecimal[][] getModelPopUpReserve15 (final int startIdx) {

		BigDecimal[][] rate15;

		acquireReadLock();
		// The default row uses BigDecimal.ZERO for each quarter so padded hours add nothing.
		BigDecimal zero = BigDecimal.ZERO;
		rate15 = getRate15(startIdx, modelPopUpReserve, 
				new BigDecimal[] {zero, zero, zero, zero},
				"getModelPopUpReserve15");
		releaseReadLock();

		return rate15;

	}

	/**
	 * Sets the hourly model rate as one of HR_INC quarter-hours.
	 */
	public void setModelPopUpReserve60 (final int idx, final BigDecimal rate) {

		acquireWriteLock();

		try {
			// Splits to one decimal place; see distributeAR(BigDecimal[], BigDecimal).
			distributeAR(modelPopUpReserve[idx], rate);
		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Sets the half-hourly model rate as one of (HR_INC << 1) quarter-hours.
	 */
	public void setModelPopUpReserve30 (final int hr, final int hfr, final BigDecimal rate) {

		int hlfRate, remainder;

		// The rate is scaled to tenths before halving. For example, 1.5 becomes 15, giving 0.8 and
		// 0.7. Digits past the first decimal are truncated.
		hlfRate = rate.multiply(BigDecimal.TEN).intValue() >> 1;
		remainder = rate.multiply(BigDecimal.TEN).intValue() - (hlfRate << 1);

		acquireWriteLock();

		try {

			if (remainder > 0) {
				modelPopUpReserve[hr][(hfr << 1)] = (BigDecimal.valueOf(hlfRate + 1)).divide(BigDecimal.TEN);

			}else {
				modelPopUpReserve[hr][(hfr << 1)] = (BigDecimal.valueOf(hlfRate)).divide(BigDecimal.TEN);

			}

			modelPopUpReserve[hr][(hfr << 1) + 1] = (BigDecimal.valueOf(hlfRate)).divide(BigDecimal.TEN);

		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Sets the quarter-hourly model rate as one of HR_INC quarter-hours.
	 */
	public void setModelPopUpReserve15 (final int hr, final int qhr, final BigDecimal rate) {

		acquireWriteLock();

		try {
			modelPopUpReserve[hr][qhr] = rate;
		}finally {
			releaseWriteLock();
		}

	}

	/** Returns the AAR for the requested hour. */
	public int getCurAAR60 (final int idx) {

		int totAAR;

		if (idx >= 0 && idx < NUM_AR) {

			acquireReadLock();
			totAAR = curAAR[idx][0] + curAAR[idx][1] +
					curAAR[idx][2] + curAAR[idx][3];
			releaseReadLock();

		}else {

			totAAR = getDefaultAAR60();

			SysInfo.logEvent(128,
					"Invalid index (" + idx + ") passed to getCurAAR60. " +
					"Returning default AAR.");

		}

		return totAAR;

	}

	/**
	 * Returns the sum of two quarter-hour AAR values that correspond
	 * to the requested half-hour slot.
	 * @param hr The model hour index
	 * @param hfr The half hour index, [0-1]
	 */
	public int getCurAAR30 (final int hr, final int hfr) {

		int totAAR;

		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			totAAR = curAAR[hr][(hfr << 1)] + curAAR[hr][(hfr << 1) + 1];
			releaseReadLock();

		}else {

			totAAR = getDefaultAAR30(hfr);

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getCurAAR30. " +
					"Returning default AAR.");

		}

		return totAAR;

	}

	/**
	 * Returns the AAR for the requested quarter-hour slot.
	 * @param hr The model hour index
	 * @param qhr The quarter hour index, [0-3]
	 */
	public int getCurAAR15 (final int hr, final int qhr) {

		int rate;

		if (hr >= 0 && hr < NUM_AR) {

			acquireReadLock();
			rate = curAAR[hr][qhr];
			releaseReadLock();

		}else {

			rate = getDefaultAAR15(qhr);

			SysInfo.logEvent(128,
					"Invalid index (" + hr + ") passed to getCurAAR15. " +
					"Returning default AAR.");

		}

		return rate;

	}

	/** 
	 * @see ArrivalAirport#getCurAAR15(int) 
	 */
	public int[][] getCurAAR15 (final FlightTime startTime) {
		// The time is converted to a model hour index first; a time before 06:00 of the model day
		// gives a negative index and a default table.
		return getCurAAR15( hourIndex(startTime) );
	}

	/**
	 * Returns 37 hours of quarter-hour rates starting at the given hour index.
	 */
	public int[][] getCurAAR15 (final int startIdx) {

		int[][] rate15;

		acquireReadLock();
		rate15 = getRate15(startIdx, curAAR, defaultAAR, "getCurAAR15");
		releaseReadLock();

		return rate15;

	}

	/** Returns the base RSC AAR for the requested hour. */
	public int getDefaultAAR60 () {

		int totAAR;

		acquireReadLock();
		totAAR = defaultAAR[0] + defaultAAR[1] +
				defaultAAR[2] + defaultAAR[3];
		releaseReadLock();

		return totAAR;

	}

	/**
	 * Returns the sum of two quarter-hour non_RSC AAR values that correspond
	 * to the requested half-hour slot.
	 * @param hlfIndex The half-hour index, [0-1] 
	 */
	public int getDefaultAAR30 (final int hlfIndex) {

		int totAAR;

		acquireReadLock();
		totAAR = defaultAAR[(hlfIndex << 1)] + defaultAAR[(hlfIndex << 1) + 1];
		releaseReadLock();

		return totAAR;

	}

	/**
	 * Returns the non_RSC AAR for the requested quarter-hour slot.
	 * @param qhrIndex The quarter hour index, [0-3]
	 */
	public int getDefaultAAR15 (final int qhrIndex) {

		int rate;

		acquireReadLock();
		rate = defaultAAR[qhrIndex];
		releaseReadLock();

		return rate;

	}

	/** Returns a copy of the default quarter-hour AAR values. */
	public int[] getDefaultAAR15 () {

		int[] rates = new int[HR_INC];

		acquireReadLock();

		for (int i = 0; i < HR_INC; i++) {
			rates[i] = defaultAAR[i];
		}

		releaseReadLock();

		return rates;

	}

	/** Sets the base RSC AAR value, which is applied to all 
	 * times within the model time range. Also sets the 
	 * AAR for all hours in the current dataset that 
	 * equals the RSC rate. */
	void setDefaultAAR (final int rate) {

		acquireWriteLock();

		try {

			distributeAR(defaultAAR, rate);

			initializeRate(curAAR, defaultAAR);

		}finally {
			releaseWriteLock();
		}

	}

	/**
	 * Returns the raw FEA/FCA info line.
	 */
	public String getAfixInfoLine() {
		String localAfix;

		acquireReadLock();
		localAfix = afixInfoLine;
		releaseReadLock();

		return localAfix;
	}

	protected void setAfixInfoLine (final String aFix) {

		acquireWriteLock();
		afixInfoLine = aFix;
		releaseWriteLock();

	}

	public ParamType getGdpParamFlag() {
		return gdpParam.getParamFlag();
	}

	public void setGdpParamFlag (final ParamType flag) {
		gdpParam.setParamFlag(flag);
	}

	public String getGdpParamActual() {
		return gdpParam.getActualParam();
	}

	protected void setGdpParamActual (final String program) {
		gdpParam.setActualParam(program);
	}

	public String getGdpActualStartTime (final DateFormat dFormatter) {

		long timeInMillis;
		String startTime;

		timeInMillis = gdpParam.getActualStartTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			startTime = "";
		}else {
			startTime = dFormatter.format(new Date(timeInMillis));
		}

		return startTime;

	}

	public long getGdpActualStartTimeInMillis() {
		return gdpParam.getActualStartTime();
	}

	void setGdpActualStartTime (final long startTime) {
		gdpParam.setActualStartTime(startTime);
	}

	public String getGdpActualEndTime (final DateFormat dFormatter) {

		long timeInMillis;
		String endTime;

		timeInMillis = gdpParam.getActualEndTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = "";
		}else {
			endTime = dFormatter.format(new Date(timeInMillis));
		}

		return endTime;

	}

	public long getGdpActualEndTimeInMillis() {
		return gdpParam.getActualEndTime();
	}

	void setGdpActualEndTime (final long endTime) {
		gdpParam.setActualEndTime(endTime);
	}

	public String getGdpParamProposed() {
		return gdpParam.getProposedParam();
	}

	protected void setGdpParamProposed (final String program) {
		gdpParam.setProposedParam(program);
	}

	public String getGdpProposedStartTime (final DateFormat dFormatter) {

		long timeInMillis;
		String startTime;

		timeInMillis = gdpParam.getProposedStartTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			startTime = "";
		}else {
			startTime = dFormatter.format(new Date(timeInMillis));
		}

		return startTime;

	}

	public long getGdpProposedStartTimeInMillis() {
		return gdpParam.getProposedStartTime();
	}

	void setGdpProposedStartTime (final long startTime) {
		gdpParam.setProposedStartTime(startTime);
	}

	public String getGdpProposedEndTime (final DateFormat dFormatter) {

		long timeInMillis;
		String endTime;

		timeInMillis = gdpParam.getProposedEndTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = "";
		}else {
			endTime = dFormatter.format(new Date(timeInMillis));
		}

		return endTime;

	}

	public long getGdpProposedEndTimeInMillis() {
		return gdpParam.getProposedEndTime();
	}

	void setGdpProposedEndTime (final long endTime) {
		gdpParam.setProposedEndTime(endTime);
	}

	public ParamType getCtopParamFlag() {
		return ctopParam.getParamFlag();
	}

	public void setCtopParamFlag (final ParamType flag) {
		ctopParam.setParamFlag(flag);
	}

	public String getCtopParamActual() {
		return ctopParam.getActualParam();
	}

	protected void setCtopParamActual (final String program) {
		ctopParam.setActualParam(program);
	}

	public String getCtopActualStartTime (final DateFormat dFormatter) {

		long timeInMillis;
		String startTime;

		timeInMillis = ctopParam.getActualStartTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			startTime = "";
		}else {
			startTime = dFormatter.format(new Date(timeInMillis));
		}

		return startTime;

	}

	public long getCtopActualStartTimeInMillis() {
		return ctopParam.getActualStartTime();
	}

	void setCtopActualStartTime (final long startTime) {
		ctopParam.setActualStartTime(startTime);
	}

	public String getCtopActualEndTime (final DateFormat dFormatter) {

		long timeInMillis;
		String endTime;

		timeInMillis = ctopParam.getActualEndTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = "";
		}else {
			endTime = dFormatter.format(new Date(timeInMillis));
		}

		return endTime;

	}

	public long getCtopActualEndTimeInMillis() {
		return ctopParam.getActualEndTime();
	}

	void setCtopActualEndTime (final long endTime) {
		ctopParam.setActualEndTime(endTime);
	}

	public String getCtopParamProposed() {
		return ctopParam.getProposedParam();
	}

	protected void setCtopParamProposed (final String program) {
		ctopParam.setProposedParam(program);
	}

	public String getCtopProposedStartTime (final DateFormat dFormatter) {

		long timeInMillis;
		String startTime;

		timeInMillis = ctopParam.getProposedStartTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			startTime = "";
		}else {
			startTime = dFormatter.format(new Date(timeInMillis));
		}

		return startTime;

	}

	public long getCtopProposedStartTimeInMillis() {
		return ctopParam.getProposedStartTime();
	}

	void setCtopProposedStartTime (final long startTime) {
		ctopParam.setProposedStartTime(startTime);
	}

	public String getCtopProposedEndTime (final DateFormat dFormatter) {

		long timeInMillis;
		String endTime;

		timeInMillis = ctopParam.getProposedEndTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = "";
		}else {
			endTime = dFormatter.format(new Date(timeInMillis));
		}

		return endTime;

	}

	public long getCtopProposedEndTimeInMillis() {
		return ctopParam.getProposedEndTime();
	}

	void setCtopProposedEndTime (final long endTime) {
		ctopParam.setProposedEndTime(endTime);
	}

	public ParamType getGsParamFlag() {
		return gsParam.getParamFlag();
	}

	public void setGsParamFlag (final ParamType flag) {
		gsParam.setParamFlag(flag);
	}

	public String getGsParamActual() {
		return gsParam.getActualParam();
	}

	protected void setGsParamActual (final String program) {
		gsParam.setActualParam(program);
	}

	public String getGsActualStartTime (final DateFormat dFormatter) {

		long timeInMillis;
		String startTime;

		timeInMillis = gsParam.getActualStartTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			startTime = "";
		}else {
			startTime = dFormatter.format(new Date(timeInMillis));
		}

		return startTime;

	}

	public long getGsActualStartTimeInMillis() {
		return gsParam.getActualStartTime();
	}

	protected void setGsActualStartTime (final long startTime) {
		gsParam.setActualStartTime(startTime);
	}

	public String getGsActualEndTime (final DateFormat dFormatter) {

		long timeInMillis;
		String endTime;

		timeInMillis = gsParam.getActualEndTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = "";
		}else {
			endTime = dFormatter.format(new Date(timeInMillis));
		}

		return endTime;

	}

	public long getGsActualEndTimeInMillis() {
		return gsParam.getActualEndTime();
	}

	protected void setGsActualEndTime (final long endTime) {
		gsParam.setActualEndTime(endTime);
	}

	public String getGsParamProposed() {
		return gsParam.getProposedParam();
	}

	protected void setGsParamProposed (final String program) {
		gsParam.setProposedParam(program);
	}

	public String getGsProposedStartTime (final DateFormat dFormatter) {

		long timeInMillis;
		String startTime;

		timeInMillis = gsParam.getProposedStartTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			startTime = "";
		}else {
			startTime = dFormatter.format(new Date(timeInMillis));
		}

		return startTime;

	}

	public long getGsProposedStartTimeInMillis() {
		return gsParam.getProposedStartTime();
	}

	protected void setGsProposedStartTime (final long startTime) {
		gsParam.setProposedStartTime(startTime);
	}

	public String getGsProposedEndTime (final DateFormat dFormatter) {

		long timeInMillis;
		String endTime;

		timeInMillis = gsParam.getProposedEndTime();

		if (timeInMillis == FlightTime.BAD_TIME_IN_MILLIS) {
			endTime = "";
		}else {
			endTime = dFormatter.format(new Date(timeInMillis));
		}

		return endTime;

	}

	public long getGsProposedEndTimeInMillis() {
		return gsParam.getProposedEndTime();
	}

	protected void setGsProposedEndTime (final long endTime) {
		gsParam.setProposedEndTime(endTime);
	}

	public ParamType getCompParamFlag() {
		return compParam.getParamFlag();
	}

	public void setCompParamFlag (final ParamType flag) {
		compParam.setParamFlag(flag);
	}

	public String getCompParam() {
		return compParam.getActualParam();
	}

	protected void setCompParam (final String program) {
		compParam.setActualParam(program);
	}

	public ParamType getBlanketParamFlag() {
		return blanketParam.getParamFlag();
	}

	public void setBlanketParamFlag (final ParamType flag) {
		blanketParam.setParamFlag(flag);
	}

	public String getBlanketParam() {
		return blanketParam.getActualParam();
	}

	protected void setBlanketParam (final String program) {
		blanketParam.setActualParam(program);
	}

	public FadtStat getFadtParamFlag() {
		return fadtParam.getParamFlag();
	}

	public void setFadtParamFlag (FadtStat flag) {
		fadtParam.setParamFlag(flag);
	}

	public String getFadtParam() {
		return fadtParam.getActualParam();
	}

	protected void setFadtParam (final String program) {
		fadtParam.setActualParam(program);
	}

	public int getFadtTotal() {
		return fadtParam.getFadtTotal();
	}

	protected void setFadtTotal (final int total) {
		fadtParam.setFadtTotal(total);
	}

	public boolean getSubFlag() {

		boolean flag;

		acquireReadLock();
		flag = subFlag;
		releaseReadLock();

		return flag;

	}

	protected void setSubFlag (final boolean flag) {

		acquireWriteLock();
		subFlag = flag;
		releaseWriteLock();

	}

	public boolean getScsFlag() {

		boolean flag;

		acquireReadLock();
		flag = scsFlag;
		releaseReadLock();

		return flag;

	}

	protected void setScsFlag (final boolean flag) {

		acquireWriteLock();
		scsFlag = flag;
		releaseWriteLock();

	}

	public boolean getAdptFlag() {

		boolean flag;

		acquireReadLock();
		flag = adptFlag;
		releaseReadLock();

		return flag;

	}

	protected void setAdptFlag (final boolean flag) {

		acquireWriteLock();
		adptFlag = flag;
		releaseWriteLock();

	}

	public boolean getSubFlagChanged() {

		boolean changed;

		acquireReadLock();
		changed = subFlagChanged;
		releaseReadLock();

		return changed;

	}

	protected void setSubFlagChanged (final boolean flagChanged) {

		acquireWriteLock();
		subFlagChanged = flagChanged;
		releaseWriteLock();

	}

	/** 
	 * Returns carrier code status regarding whether the carrier
	 * is included in NoBridgeCarriers or not.
	 */
	public boolean isNoBridgeCarrier (final String carrierCode) {

		boolean isCarrier;

		acquireReadLock();
		isCarrier = noBridgeCarriers.contains(carrierCode);
		releaseReadLock();

		return isCarrier;

	}

	/** Returns an unmodifiable view of the No Bridging Carriers (NBC). */
	public Set<String> getNoBridgeCarriers() {
		return Collections.unmodifiableSet(noBridgeCarriers);
	}

	/**
	 * Clears the No Bridging Carriers set.
	 */
	void clearNoBridgeCarriers() {

		acquireWriteLock();
		noBridgeCarriers.clear();
		releaseWriteLock();

	}

	/**
	 * Adds supplied carrier code to the NBC set.
	 */
	void addNoBridgeCarrier (final String carrierCode) {

		acquireWriteLock();
		noBridgeCarriers.add(carrierCode);
		releaseWriteLock();

	}

	/** Returns the Metar weather message for this airport. */
	public String getMetar() {
		String localMetar;

		acquireReadLock();
		localMetar = wxMetar;
		releaseReadLock();

		return localMetar;
	}

	/** Sets the Metar weather message for this airport. */
	protected void setMetar (final String metarMessage) {

		acquireWriteLock();
		wxMetar = metarMessage;
		releaseWriteLock();

	}

	/** Returns the Taf weather message for this airport. */
	public String getTaf() {
		String localTaf;

		acquireReadLock();
		localTaf = wxTaf;
		releaseReadLock();

		return localTaf;
	}

	/** Sets the Taf weather message for this airport. */
	protected void setTaf (final String tafMessage) {

		acquireWriteLock();
		wxTaf = tafMessage;
		releaseWriteLock();

	}

	public boolean getIsDelta() {
		boolean mode;

		acquireReadLock();
		mode = isDelta;
		releaseReadLock();

		return mode;
	}

	public void setIsDelta (final boolean mode) {

		acquireWriteLock();
		isDelta = mode;
		releaseWriteLock();

	}

	FlightTime getUpdateTimeObj() {

		FlightTime updateTm;

		synchronized (updateTime) {
			updateTm = updateTime;
		}

		return updateTm;
	}

	public FlightTime getUpdateTime() {

		FlightTime updateTm;

		synchronized (updateTime) {
			updateTm = (FlightTime) updateTime.clone();
		}

		return updateTm;
	}

	protected void setUpdateTime (final FlightTime updTime) {

		synchronized (updateTime) {
			updateTime.setTime(updTime.getTimeInMillis());
		}

	}

	public void setConstraintUpdateTime(Constraint constraint) {

		synchronized (updateTime) {
			constraint.setMatchValue(updateTime);
		}

	}

	protected void setFirstUpdate (final FlightTime updTime) {

		synchronized (firstUpdate) {
			firstUpdate.setTime(updTime.getTimeInMillis());
		}

	}

	protected void setAdlStartTime (final FlightTime updTime) {

		synchronized (adlStartTime) {
			adlStartTime.setTime(updTime.getTimeInMillis());
		}

	}

	public FlightTime getAdlStartTime() {

		FlightTime adlStartTm;

		synchronized (adlStartTime) {
			adlStartTm = (FlightTime) adlStartTime.clone();
		}

		return adlStartTm;
	}

	protected void setAdlEndTime (final FlightTime updTime) {

		synchronized (adlEndTime) {
			adlEndTime.setTime(updTime.getTimeInMillis());
		}

	}

	public FlightTime getAdlEndTime() {

		FlightTime adlEndTm;

		synchronized (adlEndTime) {
			adlEndTm = (FlightTime) adlEndTime.clone();
		}

		return adlEndTm;
	}

	public int getMonth() {
		int month;

		acquireReadLock();
		month = mMonth;
		releaseReadLock();

		return month;
	}

	protected void setMonth (int month) {

		acquireWriteLock();
		mMonth = month;
		releaseWriteLock();

	}

	public int getDay() {
		int day;

		acquireReadLock();
		day = mDay;
		releaseReadLock();

		return day;
	}

	protected void setDay (int day) {

		acquireWriteLock();
		mDay = day;
		releaseWriteLock();

	}

	public int getYear() {
		int year;

		acquireReadLock();
		year = mYear;
		releaseReadLock();

		return year;
	}

	protected void setYear (int year) {

		acquireWriteLock();
		mYear = year;
		releaseWriteLock();

	}

	public String getFileDate() {

		String fileDate;

		acquireReadLock();
		fileDate = mDay + "/" + mMonth + "/" + mYear;
		releaseReadLock();

		return fileDate;

	}

	public boolean isAirspace() {

		boolean isAirspace;

		acquireReadLock();
		isAirspace = elementType.isAirspace();
		releaseReadLock();

		return isAirspace;

	}

	/** 
	 * Returns true if this airport has an active
	 * CTOP program; otherwise false. 
	 */
	public boolean isCTOP() {

		// Only airspace elements (FEA/FCA) can report CTOP; an airport always returns false.
		boolean active = false;
		ParamType flag;

		if (!isAirspace()) {
			active = false;
		}else {

			flag = getCtopParamFlag();

			if (flag == ParamType.ACTUAL ||
					flag == ParamType.PROPOSED) {
				active = true;
			}

		}

		return active;

	}

	/** 
	 * Returns true if this airport has an active
	 * AFP program; otherwise false. 
	 */
	public boolean isAFP() {

		// An AFP is the GDP parameter on an airspace element, so this reads the GDP flag.
		boolean active = false;
		ParamType flag;

		if (!isAirspace()) {
			active = false;
		}else {

			flag = getGdpParamFlag();

			if (flag == ParamType.ACTUAL ||
					flag == ParamType.PROPOSED) {
				active = true;
			}

		}

		return active;

	}

	/** 
	 * Returns true if the arrival and departure flight data fields
	 * of airspace elements have been swapped; otherwise false. 
	 */
	public boolean isFlightDataFieldsSwapped() {

		boolean dataFldsSwapped;

		acquireReadLock();
		dataFldsSwapped = dataSwapped;
		releaseReadLock();

		return dataFldsSwapped;

	}

	/** 
	 * Returns true if the this element is an airspace and the arrival 
	 * and departure flight data fields have not been swapped; otherwise false. 
	 * Always returns false for airports.  
	 */
	public boolean isNotSwappedAirspace() {

		boolean notSwapped;

		acquireReadLock();
		// The read lock is reentrant, so isAirspace can take it again here.
		notSwapped = isAirspace() &&  !dataSwapped;
		releaseReadLock();

		return notSwapped;

	}

	/**
	 * Only flights holding a valid CTA and controlled by this element are adjusted. Their matches
	 * in updateAirport are looked up without locking that airport.
	 */
	public void adjustFields (final ArrivalAirport updateAirport) 
	{
		FSMFlightRecord refFlight, updateFlight;

		acquireWriteLock();

		/* Walk the arrival queue. */

		Iterator<FSMFlightRecord> iteArrFlt = arrFltQ.getFlights().iterator();

		while (iteArrFlt.hasNext()) {

			refFlight = iteArrFlt.next();

			/* Compare flight in queue to those in update airport. */

			if (refFlight.hasValidCTA() &&
					refFlight.getCtlElem().equals(elementName)) {

				updateFlight = updateAirport.getArrFltQ().getFlight(refFlight);

				if (updateFlight != null) {

					refFlight.adjustDataFields(updateFlight);

				}

			}

		}

		releaseWriteLock();

	}

	/**
	 * Unlike the single-argument form, every flight in fltList is adjusted, whatever its CTA or
	 * control element.
	 */
	public void adjustFields (final ArrivalAirport referenceAirport, 
			final List<FSMFlightRecord> fltList) 
	{
		FSMFlightRecord refFlight, updateFlight;

		acquireWriteLock();

		/* Walk the supplied flight list. */

		Iterator<FSMFlightRecord> iteArrFlt = fltList.iterator();

		while (iteArrFlt.hasNext()) {

			refFlight = iteArrFlt.next();

			/* Compare flight in list to those in reference airport. */

			updateFlight = referenceAirport.getArrFltQ().getFlight(refFlight);

			if (updateFlight != null) {

				refFlight.adjustDataFields(updateFlight);

			}

		}

		releaseWriteLock();

	}

	/**
	 * Swaps the EDCT with the Etas and the CTA with the ETDs of the 
	 * arrivals to this airspace, or swaps them back.
	 * NOTE: When swapping dates, the offsets are either explicitly reset or 
     * preserved to be re-derived.
	 */
	public void swapFlightDataFields() {

		for (FSMFlightRecord flight : arrFltQ.getFlights()) {

			if (!dataSwapped) {

				/* Wheel times must be derived for use in the swapped state;
				 * offsets are reset so they are relative to the entry time
				 * rather than the ETA. */

				flight.deriveWheelTimes();

				/* Accounts for airspace changes. */

				flight.deriveEarliestAz(isNotSwappedAirspace());

				// Offsets must be reset before setWheelAz so the wheel time is measured from entry
				// rather than from the old ETA.
				flight.setEtdOffsetInMillis(false);
				flight.setEtaOffsetInMillis(false);

				/* Set wheel times relative to entry to derive a valid
                 * slot time when swapping back to arrival mode.
                 * if IENTRY is not available, use ENTRY */

				if (flight.getIENTRYInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					flight.setWheelAz(flight.getIENTRYInMillis());
				}else {
					flight.setWheelAz(flight.getENTRYInMillis());
				}

			}

			flight.swapDataFields(dataSwapped);

			/* set wheel times here based on relative offsets. */

			if (dataSwapped) {

				// When swapping back, wheel times are rebuilt from the relative offsets saved on
				// the way in.
				flight.deriveWheelTimes();

				flight.deriveEarliestAz(isNotSwappedAirspace());

			}

		}

		// The flag flips only after every flight is swapped; an exception part way leaves the
		// queue mixed.
		dataSwapped = !dataSwapped;

	}

	/** 
	 * Returns the index in the dataset of the hour containing the supplied FlightTime. 
	 * Returns an index relative to 06:00 of the model day, which is derived from 
	 * the model's first update time.
	 */

	public int hourIndex(final FlightTime inTime) {

		FlightTime indexTime;
		int updYear;
		int updMonth;
		int updDay;
		int index;

		/* Make a copy of the first update time. */

		indexTime = getFirstUpdate();

		/* Before 08:00 the model day started on the previous day. */

		if (indexTime.get(Calendar.HOUR_OF_DAY) < 8) {
			indexTime.add(Calendar.DAY_OF_MONTH, -1);
		}

		/* Set the reference to 06:00, then restore year, month and day,
		 * since setting the hour may move the date. */

		updYear = indexTime.get(Calendar.YEAR);
		updMonth = indexTime.get(Calendar.MONTH);
		updDay = indexTime.get(Calendar.DAY_OF_MONTH);
		indexTime.set(Calendar.HOUR_OF_DAY, 6);
		indexTime.set(Calendar.YEAR, updYear);
		indexTime.set(Calendar.MONTH, updMonth);
		indexTime.set(Calendar.DAY_OF_MONTH, updDay);

		index = (int)(inTime.getTimeInMillis() / 3600000L) -
				(int)(indexTime.getTimeInMillis() / 3600000L);

		return index;

	}

	/** 
	 * Create a string with the current AAR file information for 
	 * this airport, in this airport's format. 
	 */
	public String createAARLine() {

		StringBuffer aars = new StringBuffer();

		int[][] quarterHour = new int[37][HR_INC];
		int hour;

		FlightTime startTime;

		/* Tag to indicate default AARs. */

		aars.append("00\nSTART_AAR").append('\n');

		acquireReadLock();

		/* Make a copy of start model time. */

		synchronized (updateTime) {
			// A clone is taken because createRateLine advances the time it is given.
			startTime = (FlightTime) updateTime.clone();
		}

		/* Back up one hour. */

		startTime.add(Calendar.HOUR_OF_DAY, -1);

		/* What hour index has start date. */

		hour = hourIndex(startTime);

		/* Create quarter-hour array with temporary AARs. */

		for (int idx = 0; idx < 37; idx++) {

			for (int jdx = 0; jdx < HR_INC; jdx++) {

				quarterHour[idx][jdx] = (hour + idx >= 0 && hour + idx < NUM_AR) ?
						curAAR[hour + idx][jdx] : defaultAAR[jdx];

			}

		}

		/* Create the hourly AAR line for the AARs. */

		aars.append(createRateLine(quarterHour, true, (FlightTime) startTime.clone()));

		// The lock covers the copy and hourIndex. It is held while formatting, so no write can
		// change curAAR in the middle.
		releaseReadLock();

		aars.append("\nEND_AAR\n");

		/* Prepend element and date. */

		aars.insert(0, getElementName() + ' ' +
				startTime.toString("ddHH"));

		return aars.toString();

	}

	/** 
	 * Create a string with the current AAR file information for 
	 * this airport, in this airport's format. 
	 */
	public String createAARLine(ProgramRate program) {

		StringBuffer aars = new StringBuffer();
		FlightTime tmpTime = new FlightTime(program.getStartTimeInMillis());

		int[][] quarterHour = program.getProgramRates();

		//
		// Tag to indicate default AARs.
		//

		aars.append("00\nSTART_AAR").append('\n');

		//
		// Create the hourly line for the AARs.
		//

		aars.append(createRateLine(quarterHour, true, (FlightTime) tmpTime.clone()));

		//
		// Append stop tag.
		//

		aars.append("\nEND_AAR\n");

		//
		// Prepend element and date.
		//

		aars.insert(0, getElementName() + ' ' +
				tmpTime.toString("ddHH"));

		return aars.toString();

	}

	/** 
	 * Creates the rate time and rate strings.
	 * May be called with a lock on the airport held.
	 * 
	 * If isFromHour is true, the rate array is indexed by hour of day,
	 * starting at the hour of the supplied time; otherwise by model hour index.
	 */
	public StringBuffer createRateLine (final int[][] quarterHour,
			int[][] supportQuarterHour, final boolean aar,
			final FlightTime updTime, boolean isFromHour) {

		StringBuffer hourlyLine = new StringBuffer();

		FlightTime startTime;
		String rateType;

		/* Expects rates for 24 hours. */

		int startHour;

		/* Fail if no data. */

		if (quarterHour == null) {
			return hourlyLine;
		}

		/* Working time variable. */

		startTime = updTime;

		/* Derive the rate type. */

		if (aar) {
			rateType = "AAR";
		}else {
			rateType = "ADR";
		}

		startHour = hourIndex(startTime);

		/* Create model hours. */

		hourlyLine.append(rateType).append("_TIME ").append(startTime.toString("ddHH")).
		append("00 IDX ").append(startHour).append(' ').append(rateType).
		append("-15");

		// With isFromHour, rows are read by hour of day, so quarterHour needs 24 rows. Otherwise
		// they are read by model index, so it needs startHour + 24 rows.
		int startHr = isFromHour ? 0 : startHour;

		//
		// Create parsable hourly logging message.
		//   Parsed in ArrivalAirport::parseRates().
		//

		for (int idx = startHr; idx < startHr + 24; idx++) {

			int localHour = isFromHour ? startTime.get(Calendar.HOUR_OF_DAY) : idx;
			if (isFromHour) {
				startTime.add(Calendar.HOUR_OF_DAY, 1);
			}

			for (int jdx = 0; jdx < HR_INC; jdx++) {

				if (quarterHour[localHour][jdx] != -1) {
					hourlyLine.append(' ').append(quarterHour[localHour][jdx]);
				}else if (supportQuarterHour != null) {
					hourlyLine.append(' ').append(supportQuarterHour[localHour][jdx]);
				}else {
					hourlyLine.append(" -1");
				}

			}

		}

		return hourlyLine;

	}
	
	/** 
	 * Creates the rate time and rate strings.
	 * May be called with a lock on the airport held.
	 */
	public StringBuffer createRateLine (final int[][] quarterHour,
			final boolean aar, final FlightTime updTime) {

		StringBuffer hourlyLine = new StringBuffer();

		FlightTime startTime;
		String rateType;

		int startHour;

		/* Fail if no data. */

		if (quarterHour == null) {
			return hourlyLine;
		}

		/* Working time variable. */

		startTime = updTime;

		/* Derive the rate type. */

		if (aar) {
			rateType = "AAR";
		}else {
			rateType = "ADR";
		}

		startHour = hourIndex(startTime);

		/* Create model hours. */

		hourlyLine.append(rateType).append("_TIME ").append(startTime.toString("ddHH")).
		append("00 IDX ").append(startHour).append(' ').append(rateType).
		append("-15");

		//
		// Create parsable hourly logging message.
		//   Parsed in ArrivalAirport::parseRates().
		//

		for (int idx = 0; idx < quarterHour.length; idx++) {
            
			startTime.add(Calendar.HOUR_OF_DAY, 1);

			for (int jdx = 0; jdx < HR_INC; jdx++) {
				hourlyLine.append(' ').append(quarterHour[idx][jdx]);
			}

		}

		return hourlyLine;

	}

	/** 
	 * Finds the latest arrival ETA for any arrival to this element, and returns the 
	 * larger of this value (in milliseconds) and the current update time.
	 */
	public long findLastEta() {

		long endTime, fltEta;
		String localApt;

		/* Set initial time to update time for comparison. */

		endTime = getUpdateTime().getTimeInMillis();
		localApt = getElementName();

		/* Iterate through all flights in the queue and see if any have later ETAs.  */

		for (FSMFlightRecord flight : getArrFltQ().getFlights()) {

			/* Only make comparisons for flights with CTAs controlled by this element. */

			if (flight.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS &&
					flight.getCtlElem().equalsIgnoreCase(localApt)) {

				fltEta = flight.getETAInMillis();

				if (fltEta != FlightTime.BAD_TIME_IN_MILLIS && fltEta > endTime) {
					endTime = fltEta;
				}

			}

		}

		return endTime;

	}

	/** Acquires a read lock on this airport. */
	public void acquireReadLock() {

		// The state checks are only for logging contention; they are not atomic with the lock
		// call.
		if (apLock.isWriteLocked() && !apLock.isWriteLockedByCurrentThread()) {

			SysInfo.logEvent(2,
					elementName + "(acquireReadLock) " + apLock +
					"/" + apLock.getQueueLength() + " queued threads");

		}

		apLock.readLock().lock();

	}

	/** Releases the lock on this airport. */
	public void releaseReadLock() {

		if ((apLock.hasQueuedThreads()) && 
				!apLock.isWriteLockedByCurrentThread()) {

			SysInfo.logEvent(2,
					elementName + "(releaseReadLock) " + apLock +
					"/" + apLock.getQueueLength() + " queued threads");

		}

		// Releasing without holding the lock is logged instead of thrown, so unbalanced acquire
		// and release pairs show up only in the log.
		try {
			apLock.readLock().unlock();
		}catch (IllegalMonitorStateException ime) {
			SysInfo.logEvent(256,
					"Error releasing read lock: " + ime);
		}

	}

	/** Acquires a write lock on this airport. */
	public void acquireWriteLock() {
		acquireWriteLock(true);
	}

	/** Acquires a write lock on this airport. */
	public void acquireWriteLock(boolean failOnReadOnly) {

		// getReadLockCount includes read locks held by this thread. Acquiring the write lock while
		// holding one of them never returns.
		if ((apLock.isWriteLocked() && !apLock.isWriteLockedByCurrentThread()) 
				|| apLock.getReadLockCount() > 0) {

			SysInfo.logEvent(2,
					elementName + "(acquireWriteLock) " + apLock);

		}

		if (failOnReadOnly && isReadOnly)
			throw new IllegalStateException
			("can't get write-lock for read-only airport: " +
					elementName);

		apLock.writeLock().lock();

	}

	/** Releases the lock on this airport. */
	public void releaseWriteLock() {

		if ((apLock.hasQueuedThreads()) && 
				apLock.getWriteHoldCount() == 1) {
			SysInfo.logEvent(2,
					elementName + "(releaseWriteLock) " + apLock +
					"/" + apLock.getQueueLength() + " queued threads");
		}

		try {
			apLock.writeLock().unlock();
		}catch (IllegalMonitorStateException ime) {
			SysInfo.logEvent(256,
					"Error releasing write lock: " + ime);
		}

	}

	/** Copies the AAR rates and historical pop-ups from a supplied airport
	 * into this airport. */
	public void copyRates (final ArrivalAirport source) {

		/* Get write/read locks on airports. */

		acquireWriteLock();
		source.acquireReadLock();

		try {

			aarInfoLine = source.getAarInfoLine();
			// The source getters take the source read lock again, which is reentrant.
			for (int i = 0; i < HR_INC; i++)
				defaultAAR[i] = source.getDefaultAAR15(i);
			for (int hour = 0; hour < NUM_AR; hour++)
				for (int i = 0; i < HR_INC; i++)
					curAAR[hour][i] =
					source.getCurAAR15(hour, i);

			for (int idx = 0; idx < ConfidenceLevel.values().length; idx++) {

				// Each level's array is copied element by element. A null source array leaves this
				// level's existing data in place.
				historicalPopUp[idx].copyValues(source.getHistoricalPopUp(ConfidenceLevel.values()[idx]));

			}

		}finally {

			/* Remove locks. */

			releaseWriteLock();
			source.releaseReadLock();

		}

	}

	/**
	 * Replaces contents of this airport with the contents of the supplied
	 * airport.
	 *
	 * @return true if contents were successfully replaced.
	 * @throws NullPointerException if updateAirport is null
	 */
	public boolean updateAirport (final ArrivalAirport updateAirport) {

		/* Verify input parameters. */

		if (!elementName.equals(updateAirport.getElementName())) {
			SysInfo.logEvent(128,
					elementName + ": Airport name in message doesn't match!");
			return false;
		}

		/* Copy the fields. */

		copyFields(updateAirport, true);

		return true;

	}

	/** Clears the flight queues and slot list for this
	 * airport. */
	public void clrData() {

		acquireWriteLock();

		try {

			/* Clear flight queues. */

			arrFltQ.clear();
			osFltQ.clear();
			drpArrFltQ.clear();

			unassignedSlotList.clear();

		}finally {
			releaseWriteLock();
		}

	}

	/** Clears GDP/GS/CMP params and sets params to initial values. */
	public void clrParams() {

		ParamType defState;

		acquireWriteLock();

		if (isDelta) {
			defState = ParamType.NO_MOD;
			elementDef = null;
		}else {
			defState = ParamType.NONE;
		}

		gdpParam.clrParam(defState);
		ctopParam.clrParam(defState);
		gsParam.clrParam(defState);
		compParam.clrParam(defState);
		blanketParam.clrParam(defState);
		fadtParam.clrParam();

		/* subFlag, scsFlag and adptFlag are initialized to true. */

		setSubFlag(true);
		setScsFlag(true);
		setAdptFlag(true);
		setSubFlagChanged(false);

		wxTaf = "";
		wxMetar = "";

		afixInfoLine = "";
		aarInfoLine = "";

		releaseWriteLock();

	}

	/**
	 * Returns true if flight data record is valid; otherwise false.
	 */
	public boolean validFlight (final FSMFlightRecord data) {

		long fltEtd;
		long fltArr;
		long fltIgt;
		long fltIgta;
		long fltBet;
		long fltBeta;
		long fltEntry;
		long fltEarlyMsg;

		/* Flights with a cancelled id are always accepted. */
		
		if (data.isFltIdCancelled()){
			return true;
		}

		/* Messages are accepted up to two hours before the first update,
		 * truncated to the start of that hour. */

		synchronized (firstUpdate) {
			// The threshold is two hours before the first update with its minutes removed. For
			// example, a first update of 10:37 gives 08:00; seconds are kept.
			fltEarlyMsg = firstUpdate.getTimeInMillis() + -7200000L
					- 60000L * firstUpdate.get(Calendar.MINUTE);
		}

		if (data.getDataStatus() < 0) {

			/* Flight status is not valid. */

			synchronized (updateTime) {

				SysInfo.logEvent(16,
						MessageFormat.format("FLIGHT DATA ERROR (Bad Stat): " +
								"Stat={0} ({1} {2} {3,number,000000})",
								data.getDataStatus(), (data.isFltDeparture() ? "DEP" : "ARR"), 
										elementName, updateTime.dispDDHHMM()));

			}

			return false;

		}

		if (data.getORIG().equals("-")) {

			/* Departure airport is no source. */

			synchronized (updateTime) {

				SysInfo.logEvent(16,
						MessageFormat.format("FLIGHT DATA ERROR (No src  ): " +
								"Flt = {0}{1} ({2} {3} {4,number,000000})",
								data.getAC(), data.getID(),
								(data.isFltDeparture() ? "DEP" : "ARR"), elementName, 
										updateTime.dispDDHHMM()));

			}

			return false;

		}

		/* Validate ETD for departures and ETA for arrivals. */

		if (data.isFltDeparture()) {

			/* Validate departure airport and ETD. */

			if (elementType == ElementType.APT && 
					!data.getORIG().equals(elementName)) {

				/* Erroneous source airport. */

				synchronized (updateTime) {

					SysInfo.logEvent(16,
							MessageFormat.format("FLIGHT DATA ERROR (Bad src ): " +
									"Flt = {0}{1} (DEP {2} {3,number,000000})",
									data.getAC(), data.getID(), elementName, updateTime.dispDDHHMM()));

				}

				return false;

			}

			fltEtd = data.getETDInMillis();

			if (fltEtd == FlightTime.BAD_TIME_IN_MILLIS) {

				/* No ETD. */

				synchronized (updateTime) {

					SysInfo.logEvent(16,
							MessageFormat.format("FLIGHT DATA ERROR (No ETD  ): " +
									"Flt = {0}{1} (DEP {2} {3,number,000000})",
									data.getAC(), data.getID(), elementName, updateTime.dispDDHHMM()));

				}

				return false;

			}

			/* Compare ETD, IGTD and BETD with the early message threshold. */

			fltIgt = data.getIGTDInMillis();
			fltBet = data.getBETDInMillis();

			// A time is rejected only if ETD and every known alternative (IGTD, BETD) fall before
			// the threshold. A missing IGTD or BETD does not save it.
			if ((fltEtd < fltEarlyMsg) &&
					(fltIgt == FlightTime.BAD_TIME_IN_MILLIS || fltIgt < fltEarlyMsg) &&
					(fltBet == FlightTime.BAD_TIME_IN_MILLIS || fltBet < fltEarlyMsg)) {

				/* ETD is invalid. */

				synchronized (updateTime) {

					SysInfo.logEvent(16,
							MessageFormat.format("FLIGHT DATA ERROR (Bad ETD ): " +
									"Flt = {0}{1} (DEP {2} {3,number,000000})",
									data.getAC(), data.getID(), elementName, updateTime.dispDDHHMM()));

				}

				return false;

			}

		}else {

			/* Validate destination airport and ETA. */

			if (elementType == ElementType.APT && 
					!data.getDEST().equals(elementName)) {

				/* Erroneous destination. */

				synchronized (updateTime) {

					SysInfo.logEvent(16,
							MessageFormat.format("FLIGHT DATA ERROR (Bad Dest): " +
									"Flt = {0}{1} (ARR {2} {3,number,000000})",
									data.getAC(), data.getID(), elementName, updateTime.dispDDHHMM()));

				}

				return false;

			}

			fltArr = data.getETAInMillis();

			if (fltArr == FlightTime.BAD_TIME_IN_MILLIS) {

				/* No ETA. */

				synchronized (updateTime) {

					SysInfo.logEvent(16,
							MessageFormat.format("FLIGHT DATA ERROR (No ETA  ): " +
									"Flt = {0}{1} (ARR {2} {3,number,000000})",
									data.getAC(), data.getID(), elementName, updateTime.dispDDHHMM()));

				}

				return false;

			}

			/* Compare ETA, IGTA and BETA with the early message threshold. */

			fltIgta = data.getIGTAInMillis();
			fltBeta = data.getBETAInMillis();

			if ((fltArr < fltEarlyMsg) &&
					(fltIgta == FlightTime.BAD_TIME_IN_MILLIS || fltIgta < fltEarlyMsg) &&
					(fltBeta == FlightTime.BAD_TIME_IN_MILLIS || fltBeta < fltEarlyMsg)) {

				/* ETA is invalid. */

				synchronized (updateTime) {

					SysInfo.logEvent(16,
							MessageFormat.format("FLIGHT DATA ERROR (Bad ETA ): " +
									"Flt = {0}{1} (ARR {2} {3,number,000000})",
									data.getAC(), data.getID(), elementName, updateTime.dispDDHHMM()));

				}

				return false;

			}

		}

		/* An actual departure time must not be later than the update time. */

		fltEtd = data.getETDInMillis();

		synchronized (updateTime) {

			// An "A" prefix marks an actual departure, which cannot lie after the current update.
			if (data.getETDPrefix().equals("A")
					&& fltEtd > updateTime.getTimeInMillis()) {

				SysInfo.logEvent(16,
						MessageFormat.format("FLIGHT DATA ERROR (Bad DZ  ): " +
								"Flt = {0}{1} ({2}) DZ={3}{4,date,ddHHmm} > " +
								"Update={5,date,ddHHmm}",
								data.getAC(), data.getID(), elementName, data.getETDPrefix(), 
								new Date(fltEtd), updateTime.getTime()));

				return false;

			}

		}

		/* Airspace flights must have an entry time. */
		if (isAirspace()) {

			fltEntry = data.getENTRYInMillis();

			if (fltEntry == FlightTime.BAD_TIME_IN_MILLIS) {

				// updateTime is read here without its monitor, unlike the other log messages.
				SysInfo.logEvent(16,
						MessageFormat.format("FLIGHT DATA ERROR (Bad ENTRY):" + 
								"Flt = {0}{1} ({2}) ENTRY={3,date,ddHHmm} > " +
								"Update={4,date,ddHHmm}",
								data.getAC(), data.getID(), elementName, new Date(fltEntry), updateTime.getTime()));

				return false;

			}

		}

		return true;

	}

	public String getStatus() {

		StringBuffer retBuff = new StringBuffer();

		/* Create time formatter for program times. */

		SimpleDateFormat timeFormat = new SimpleDateFormat("ddHHmm");
		
		acquireReadLock();

		// updateTime is held for the whole status build so the header and program times come from
		// one update.
		synchronized (updateTime) {

			retBuff.append(createStatusString(getElementName(),getUpdateTimeObj()));

			getCtopParamFlag();
			ParamType gdpFlag = getGdpParamFlag();
			ParamType gsFlag = getGsParamFlag();

			// CTOP status replaces the GDP/AFP and GS entries. It applies only to airspace
			// elements.
			if (isCTOP()) {

		  		  if (!getCtopParamActual().equals("")) {

					  retBuff.append('|');

					  retBuff.append(createProgramString(getCtlProgram(),"ACTUAL",
						getCtopActualStartTime(timeFormat),getCtopActualEndTime(timeFormat)));

				  }

				  if (!getCtopParamProposed().equals("")) {

					  retBuff.append('|');

					  retBuff.append(createProgramString(getCtlProgram(),"PROPOSED",
					getCtopProposedStartTime(timeFormat),getCtopProposedEndTime(timeFormat)));

				  }

			} else {

				if (gdpFlag == ParamType.ACTUAL || gdpFlag == ParamType.PROPOSED) {

					// The same GDP parameter is labelled AFP on airspace elements.
					String gdpStr = isAirspace() ? "AFP" : "GDP";

					if (!getGdpParamActual().equals("")) {

						retBuff.append('|');

						retBuff.append(createProgramString(gdpStr,"ACTUAL",
								getGdpActualStartTime(timeFormat),
								getGdpActualEndTime(timeFormat)));

					}

					if (!getGdpParamProposed().equals("")) {

						retBuff.append('|');

						retBuff.append(createProgramString(gdpStr,"PROPOSED",
								getGdpProposedStartTime(timeFormat),
								getGdpProposedEndTime(timeFormat)));

					}

				}

			    if (gsFlag == ParamType.ACTUAL || gsFlag == ParamType.PROPOSED) {

				  if (!getGsParamActual().equals("")) {

					  retBuff.append('|');

					  retBuff.append(createProgramString("GS","ACTUAL",
										getGsActualStartTime(timeFormat),
										getGsActualEndTime(timeFormat)));

				  }

				  if (!getGsParamProposed().equals("")) {

					  retBuff.append('|');

					  retBuff.append(createProgramString("GS","PROPOSED",
										getGsProposedStartTime(timeFormat),
										getGsProposedEndTime(timeFormat)));

				  }

			   }

			}

		}

		releaseReadLock();

		return retBuff.toString();

	}

	/** Returns the flight queue of the specified type. */
	public FlightQueue getFlightQueue (final QueueType queueType) {

		FlightQueue fltQueue;

		if (queueType == QueueType.ARRIVE) {
			fltQueue = arrFltQ;
		}else if (queueType == QueueType.OPEN_SLOT) {
			fltQueue = osFltQ;
		}else if (queueType == QueueType.DROPPED_ARRIVE) {
			fltQueue = drpArrFltQ;
		}else {
			throw new IllegalArgumentException("Element does not contain "
					+ queueType);
		}

		return fltQueue;

	}

	/** Store the AARs, Popups in the model arrays from a new GdpParam. */
	public void updateProgramRate() 
	{
        int hourIndex;
		// This takes the read lock and is called before the write lock. Taking it after would
		// attempt a read-to-write upgrade in the other order.
		GdpParam program = getGDPProgramParam();

		/* Must lock the airport to update model rate values. */

		acquireWriteLock();

		try {

			/* Reset the model rates to the current rates. */

			for (int i=0; i<NUM_AR; i++) {

				for (int j=0; j<HR_INC; j++) {

					modelAAR[i][j] = curAAR[i][j];
					modelPopUp[i][j] = 0;
					modelPopUpReserve[i][j] = BigDecimal.ZERO;
				}

			}

			/* Add program rate values to the model rates. */
			if (program != null) {   // checking for empty program

				int[][] rates, pops;
				BigDecimal[][] popRsRates;
				rates = program.getProgramRate().getProgramRates();
				pops = program.getProgramRate().getPopupFactors();
				popRsRates = program.getProgramRate().getPopupReserveRate();

				/* Overwrite current model rates with program rates.  Check against
				 * Model start/stop times to make sure we have a valid model hour. */

				FlightTime startTime = new FlightTime(
						program.getProgramRate().getStartTimeInMillis());

	  	  hourIndex = hourIndex(startTime);

				// Rows before index 0 are skipped but still counted. The loop stops at the last
				// model hour.
				for (int i = 0; i < rates.length; i++) {

					for (int j = 0; j < HR_INC; j++) {

						if (hourIndex >= 0 && hourIndex < NUM_AR) {

							modelAAR[hourIndex][j] = rates[i][j];
							modelPopUp[hourIndex][j] = pops[i][j];
							modelPopUpReserve[hourIndex][j] = popRsRates[i][j];

						}

					}

					if (++hourIndex >= NUM_AR) {
						break;
					}

				}

			}

		}finally {
			releaseWriteLock();
		}

	}

	/** Store an array of new values for the model AARs. */
	public void updateModelAARRates (int[][] aars) {

		acquireWriteLock();

		try {

		for (int i=0; i<NUM_AR; i++)
			for (int j=0; j<HR_INC; j++)
				modelAAR[i][j] = aars[i][j];

		}finally {
			releaseWriteLock();
		}

	}

	/** Revert the model AAR rate array to the default AAR rates. */
	public void resetModelAARRates () {

		acquireWriteLock();

		try {

		for (int i=0; i<NUM_AR; i++)
			for (int j=0; j<HR_INC; j++)
				modelAAR[i][j] = defaultAAR[j];

		}finally {
			releaseWriteLock();
		}

	}

	/** Store an array of new values for the model popup 
	 *  factors. */
	public void updateModelPopUp (int[][] pops) {

		acquireWriteLock();

		try {

		for (int i=0; i<NUM_AR; i++)
			for (int j=0; j<HR_INC; j++)
				modelPopUp[i][j] = pops[i][j];

		}finally {
			releaseWriteLock();
		}

	}

	/** Reset the model popup factor array to zero. */

	public void resetModelPopUp () {

		acquireWriteLock();

		try {

		for (int i=0; i<NUM_AR; i++)
			for (int j=0; j<HR_INC; j++)
				modelPopUp[i][j] = 0;

		}finally {
			releaseWriteLock();
		}

	}

	/** Store an array of new values for the model popup Reserve Rate. */
	public void updateModelPopUpReserve (BigDecimal[][] popRsRates) {

		acquireWriteLock();

		try {

		for (int i=0; i<NUM_AR; i++)
			for (int j=0; j<HR_INC; j++)
				modelPopUpReserve[i][j] = popRsRates[i][j];

		}finally {
			releaseWriteLock();
		}

	}

	/** Reset the model popup Reserve Rate array to zero. */
	public void resetModelPopUpReserve () {

		acquireWriteLock();

		try {

		for (int i=0; i<NUM_AR; i++)
			for (int j=0; j<HR_INC; j++)
				modelPopUpReserve[i][j] = BigDecimal.ZERO;

		}finally {
			releaseWriteLock();
		}

	}

	/** Returns the current GDP Param model value from the most recent active program. */
	public GdpParam getGDPProgramParam() {

		GdpParam prog = null;

		// An ACTUAL program wins over PROPOSED. NONE, TERMINATED and NO_MOD return null.
		acquireReadLock();

		if (getGdpParamFlag() == ParamType.ACTUAL) {
               prog = new GdpParam(getGdpParamActual(),
            		   getUpdateTime(), getElementName(),getAdlEndTime());
               prog.setProgramActionType("ACTUAL");
        } else if (getGdpParamFlag() == ParamType.PROPOSED) {
               prog = new GdpParam(getGdpParamProposed(),
            		   getUpdateTime(), getElementName(),getAdlEndTime());
               prog.setProgramActionType("PROPOSED");
        } 	

		releaseReadLock();

		return prog;

	}	

	/** Returns the current GDP or GS Param model value from the most recent active program. */

	public BaseParam getProgramParam() {

		BaseParam prog = null;

		acquireReadLock();

		if (getGdpParamFlag() == ParamType.ACTUAL) {
              prog = new GdpParam(getGdpParamActual(),
            		   getUpdateTime(), getElementName(),getAdlEndTime());
              prog.setProgramActionType("ACTUAL");
        } else if (getGsParamFlag() == ParamType.ACTUAL) {
              prog = new GsParam(getGsParamActual(), 
            		  getUpdateTime(), getElementName(),getAdlEndTime());
              prog.setProgramActionType("ACTUAL");

        } else if (getGdpParamFlag() == ParamType.PROPOSED) {
              prog = new GdpParam(getGdpParamProposed(),
            		  getUpdateTime(), getElementName(),getAdlEndTime());
              prog.setProgramActionType("PROPOSED");
        } else if (getGsParamFlag() == ParamType.PROPOSED) {
              prog = new GsParam(getGsParamProposed(),
            		  getUpdateTime(),getElementName(),getAdlEndTime());
              prog.setProgramActionType("PROPOSED");
        }	

		releaseReadLock();

		return prog;

	}

	/** Returns the current Param model value from the most recent requested active program. */

	public BaseParam getProgramParam(ProgramType progType) {

		BaseParam prog = null;

		acquireReadLock();

		if (progType == ProgramType.GDP_ACTUAL) {	

			String param = getGdpParamActual();

			// Only GDP_ACTUAL checks the flag. The other types only need a non-empty parameter
			// string, so a terminated program whose string is still set is returned.
			if (getGdpParamFlag() == ParamType.ACTUAL && !param.equals("")) {
				if (isAirspace()) {
					prog = new AFPParam(param,getUpdateTime(), getElementName(),getAdlEndTime());
				} else {
					prog = new GdpParam(param,getUpdateTime(), getElementName(),getAdlEndTime());
				}

				prog.setProgramActionType("ACTUAL");

			}

		} else if (progType == ProgramType.GS_ACTUAL) {
			String param = getGsParamActual();
			if (!param.equals("")) {
				prog = new GsParam(param,getUpdateTime(), getElementName(),getAdlEndTime());
				prog.setProgramActionType("ACTUAL");
			} 
		} else if (progType == ProgramType.GDP_PROPOSED) {
			String param = getGdpParamProposed();
			if (!param.equals("")) {
				prog = new GdpParam(param,getUpdateTime(), getElementName(),getAdlEndTime());
				prog.setProgramActionType("PROPOSED");
			}
		} else if (progType == ProgramType.GS_PROPOSED) {
			String param = getGsParamProposed();
			if (!param.equals("")) {
				prog = new GsParam(param,getUpdateTime(), getElementName(),getAdlEndTime());
				prog.setProgramActionType("PROPOSED");
			}	
		} 

		releaseReadLock();

		return prog;

	}

	/** Returns end time of the current GDP Param model value from the most 
	 * recent active GDP program. */
	public long getLastGdpEndTime () {

		long endTime;
		BaseParam prog = getProgramParam(ProgramType.GDP_ACTUAL);

		// BAD_TIME_IN_MILLIS means no actual GDP.
		endTime = prog == null ?
				FlightTime.BAD_TIME_IN_MILLIS : prog.getEndTimeInMillis();

		return endTime;

	}	

	/** Initializes the supplied AAR/ADR array to the supplied rate. */
	protected void initializeRate (int[][] rates, int[] defaultRates) {

		for (int hour = 0; hour < NUM_AR; hour++) {

			for (int qhr = 0; qhr < HR_INC; qhr++)	{
				rates[hour][qhr] = defaultRates[qhr];
			}

		}

	}

	/** Sets the AAR/ADR rate information for this airport
	 * based upon the supplied string. */
	void parseRates (final int[][] rates, final String rateString) {

		StringTokenizer rateTokenizer = new StringTokenizer(rateString);
		FlightTime tempDate;
		String nextToken, rateKey;
		int localHour, quarterHour, recordedValue;
		int lineHour;

		rateKey = rateTokenizer.nextToken();
		if (! ( (rateKey.equals ("AAR_TIME")) || 
				(rateKey.equals ("ADR_TIME")) ) ) {
			throw new IllegalArgumentException("expecting " +
					"AAR_TIME" + " or " +
					"ADR_TIME" +
					"; found " + rateKey);
		}

		synchronized (updateTime) {
			// The time token is interpreted relative to the current update time.
			tempDate = new FlightTime (rateTokenizer.nextToken(), updateTime);
		}

		nextToken = rateTokenizer.nextToken();
		if (! ( nextToken.equals ("IDX") ) ) {
			throw new IllegalArgumentException("expecting " +
					"IDX" +
					"; found " + nextToken);
		}

		localHour = Integer.parseInt(rateTokenizer.nextToken());
		lineHour = hourIndex(tempDate);
		/* The message may contain yesterday's rates. */
		if (lineHour != localHour) {
			if (lineHour != localHour - 24)
				throw new IllegalArgumentException("bad hour index for " +
						tempDate + ": expecting " + localHour +
						"; found " +
						lineHour);
			SysInfo.logEvent(4, 
					"found yesterday's AARs: " + rateString);
		}

		nextToken = rateTokenizer.nextToken();
		if (nextToken.equals ("AARs") ||
				nextToken.equals ("ADRs")) {

			/* Hourly rates; skip hours before the dataset start. */

			for (; rateTokenizer.hasMoreTokens() &&
			lineHour < 0; lineHour++) {
				rateTokenizer.nextToken();
			}

			while (rateTokenizer.hasMoreTokens() &&
					lineHour < NUM_AR) {

				recordedValue = Integer.parseInt(rateTokenizer.nextToken());

				distributeAR(rates[lineHour++], recordedValue);

			}

		}else if (nextToken.equals("AAR-15") ||
				nextToken.equals("ADR-15")) {

			quarterHour = 0;

			/* Quarter-hour rates; skip hours before the dataset start. */

			for (; rateTokenizer.hasMoreTokens() &&
			lineHour < 0; lineHour++) {

				for (int jdx = 0; jdx < HR_INC; jdx++) {
					rateTokenizer.nextToken();
				}

			}

			while (rateTokenizer.hasMoreTokens() &&
					lineHour < NUM_AR) {

				recordedValue = Integer.parseInt(rateTokenizer.nextToken());

				rates[lineHour][quarterHour] = recordedValue;
				quarterHour++;

				// A trailing partial hour leaves its later quarters with their old values.
				if (quarterHour == HR_INC) {
					quarterHour = 0;
					lineHour++;
				}

			}

		}

	}

	/**
	 * Copies the fields and members from the specified airport
	 * to this airport.
	 *
	 * @param copyData true when applying an update; a delta source then
	 * only updates flights and keeps values it marks as unmodified.
	 * false for a full copy of the source.
	 */
	protected void copyFields(final ArrivalAirport airport, final boolean copyData) {

		// gdpFound is 1 when a delta update brings a different GDP than this airport has, which
		// triggers a model rate rebuild below.
		int gdpFound = 0;

		/* Get read/write locks on airports. */

		acquireWriteLock();
		airport.acquireReadLock();

		/* Update times for assuring data consistency. */

		synchronized (airport.updateTime) {
			setUpdateTime(airport.updateTime);
		}

		synchronized (airport.adlStartTime) {
			setAdlStartTime(airport.adlStartTime);
		}

		synchronized (airport.adlEndTime) {
			setAdlEndTime(airport.adlEndTime);
		}

		/* Copy the data fields. */

		dataSwapped = airport.dataSwapped;

		if (copyData && airport.getIsDelta()) {

			/* Remove dropped arrivals and
			 * update existing arrivals. */

			arrFltQ.removeAll(airport.drpArrFltQ);

			Iterator<FSMFlightRecord> sourceIte = airport.arrFltQ.getFlightIterator();

			while (sourceIte.hasNext()) {
				arrFltQ.updateFlight(sourceIte.next(), false);
			}

			// For deltas, a source without a slot block clears the list, a changed block replaces
			// it, and an unchanged block keeps it.
			if (! airport.unassignedSlotList.hasSlotListBlock()) {

				/* Clear existing slot list. */

				unassignedSlotList.clear();

			}else if (airport.unassignedSlotList.hasChanged()) {

				/* Clear existing slot list and copy new values. */

				unassignedSlotList.clear();
				unassignedSlotList.addSlots
				(airport.unassignedSlotList);

			}

			unassignedSlotList.setHasSlotListBlock
			(airport.unassignedSlotList.hasSlotListBlock());

			/* Check GDPs. */

			gdpFound = gdpParam.getActualParam().equals(
					airport.gdpParam.getActualParam()) &&
					(!gdpParam.getActualParam().equals("") || 
							gdpParam.getProposedParam().equals(airport.gdpParam.getProposedParam())) ?
									0 : 1;

		}else {

			/* Clear this airport. */

			clrData();
			clrParams();

			/* Add full arrival queue list. */

			Iterator<FSMFlightRecord> sourceIte = airport.arrFltQ.getFlightIterator();

			while (sourceIte.hasNext()) {
				arrFltQ.addFlight(sourceIte.next());
			}

			/* Add open slot queue list. */

			sourceIte = airport.osFltQ.getFlightIterator();

			while (sourceIte.hasNext()) {
				osFltQ.addFlight(sourceIte.next());
			}

			/* Add dropped arrival queue list. */

			sourceIte = airport.drpArrFltQ.getFlightIterator();

			while (sourceIte.hasNext()) {
				drpArrFltQ.addFlight(sourceIte.next());
			}

			/* Move over unassigned slot list. */

			unassignedSlotList.setHasSlotListBlock
			(airport.unassignedSlotList.hasSlotListBlock());

			if (airport.unassignedSlotList.hasChanged()) {
				unassignedSlotList.addSlots(airport.unassignedSlotList);
			}

			// These re-take the write lock already held and read the source tables directly.
			updateModelAARRates(airport.modelAAR);
			updateModelPopUp(airport.modelPopUp);
			updateModelPopUpReserve(airport.modelPopUpReserve);

			synchronized (airport.firstUpdate) {
				setFirstUpdate(airport.firstUpdate);
			}

			/* Copy over airport date. */

			mDay = airport.mDay;
			mMonth = airport.mMonth;
			mYear = airport.mYear;

			/* Set up whether we have a delta. */

			isDelta = airport.isDelta;

		}

		/* Other fields for copy. */

		copyRates(airport);

		afixInfoLine = airport.afixInfoLine;

		elementType = airport.elementType;

		ctlProgram = airport.ctlProgram;

		/* Keep elementDef value when cloning or when supplied value is null as in delta decodes. */

		if (!copyData || airport.elementDef != null) 
			elementDef = airport.elementDef;

		gdpReported = airport.gdpReported;

		/* Copy params, unless this is a delta which indicates no modification. */

		if (!copyData || (airport.gdpParam.getParamFlag() != ParamType.NO_MOD) ) {

			gdpParam.copyParam(airport.gdpParam);

			/* For the delta case, if the GDP program changed, then adjust
			 * the model AAR and Pop-up arrays  to reflect that of the updated GDP program. */

			if (gdpFound != 0) {
				// The rebuild runs after the new GDP params are in place, because
				// updateProgramRate reads them.
				updateProgramRate();
			}

		}

		if (!copyData || (airport.ctopParam.getParamFlag() != ParamType.NO_MOD) ) {
			ctopParam.copyParam(airport.ctopParam);
		}

		if (!copyData || (airport.gsParam.getParamFlag() != ParamType.NO_MOD) ) {
			gsParam.copyParam(airport.gsParam);
		}

		if (!copyData || (airport.compParam.getParamFlag() != ParamType.NO_MOD) ) {
			compParam.copyParam(airport.compParam);
		}

		if (!copyData || (airport.blanketParam.getParamFlag() != ParamType.NO_MOD) ) {
			blanketParam.copyParam(airport.blanketParam);
		}

		// With copyData true, an FADT marked NO_MOD or NONE is skipped. Because && binds tighter
		// than ||, a full copy always copies.
		if (!copyData || (airport.fadtParam.getParamFlag() != FadtStat.NO_MOD)
				&& airport.fadtParam.getParamFlag() != FadtStat.NONE ) {
			fadtParam.copyParam(airport.fadtParam);
		}

		// The SUB flags change only on a full copy or when the source marks them changed.
		if (!copyData || airport.subFlagChanged) {
			subFlag = airport.subFlag;
			scsFlag = airport.scsFlag;
			adptFlag = airport.adptFlag;
			subFlagChanged = airport.subFlagChanged;
		}

		// No-bridge carriers are always replaced, even when the source set is empty.
		noBridgeCarriers.clear();
		noBridgeCarriers.addAll(airport.noBridgeCarriers);

		// For deltas an empty weather string means no change. A null here would throw.
		if (!copyData || ! airport.wxMetar.equals("")) {
			wxMetar = airport.wxMetar;
		}

		if (!copyData || ! airport.wxTaf.equals("")) {
			wxTaf = airport.wxTaf;
		}

		/* Unlock airports. */

		releaseWriteLock();
		airport.releaseReadLock();

	}

	/** Updates the open slot queue with the supplied flight if
	 * applicable, otherwise it removes the flight from the open
	 * slot queue.
	 *
	 * @param updateFlight The flight to apply to the open slot
	 * queue.
	 * @param removeEta The boolean indicator for removing a flight's
	 * ERTA.
	 * @return The open slot queue flight that was updated or removed,
	 * or null if none was found for removal.
	 */
	public FSMFlightRecord updateOpenSlot (final FSMFlightRecord updateFlight, 
			final boolean removeEta) {

		return updateOpenSlot
				(updateFlight, removeEta, false);

	}

	/** Updates the open slot queue with the supplied flight if
	 * applicable, otherwise it removes the flight from the open
	 * slot queue.
	 * Cancelled flights without a slot time, and dropouts unless 
	 * keepDropoutFlight is true, are removed from the open slot queue;
	 * all other flights are added or updated.
	 *
	 * @param updateFlight The flight to apply to the open slot
	 * queue.
	 * @param removeEta The boolean indicator for removing a flight's
	 * ERTA.
	 * @param keepDropoutFlight The boolean indicator for whether a dropout
	 * flight should be kept in the open slot queue.
	 * @return The open slot queue flight that was updated or removed,
	 * or null if none was found for removal.
	 */
	public FSMFlightRecord updateOpenSlot
	(final FSMFlightRecord updateFlight, final boolean removeEta, boolean keepDropoutFlight) {

		// No airport lock is taken; the open slot queue's own handling governs concurrent access.
		FSMFlightRecord osqFlight = null;
		long slotTime;
		long scheduledTime;

		slotTime = updateFlight.getSlotTimeInMillis();
		scheduledTime = 0;

	    /* Remove flight from open slot queue. */
        
		if (((updateFlight.isFltRemoveCancelled ()) && 
			 (slotTime == FlightTime.BAD_TIME_IN_MILLIS)) ||
		    ((updateFlight.isFltDropoutNotCancelled()) && 
			 (!keepDropoutFlight))) {

			osqFlight = osFltQ.getFlight(updateFlight);

			if (osqFlight != null) {
				osFltQ.removeFlight(osqFlight);
			}

	     /* Insert flight to open slot queue. */

		}else {

			// A copy is queued, so the open slot entry can be changed without touching
			// updateFlight.
			osqFlight = new FSMFlightRecord(updateFlight);

			osqFlight.setFltOpenSlot(true);

			osqFlight = osFltQ.updateFlight(osqFlight, false);

			// A null from updateFlight means the queue rejected the record. It is logged with its
			// times and raised as an exception.
			if (osqFlight == null) {

				StringBuffer errMsg = new StringBuffer();

				errMsg.append("Invalid Flight In Update Open Slot.").
				append('\n').append("ACID ").append(updateFlight.getACID());

				if (updateFlight.getIGTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					errMsg.append("   IGTA ").append(updateFlight.getIGTA().toString());
				}else {
					errMsg.append("   IGTA null");
				}

				if (updateFlight.getBETAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					errMsg.append("   BETA ").append(updateFlight.getBETA().toString());
				}else {
					errMsg.append("   BETA null");
				}

				if (updateFlight.getETAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					errMsg.append("   ETA ").append(updateFlight.getETA().toString());
				}else {
					errMsg.append("   ETA null");
				}

				errMsg.append("   FirstUpdate ").append(firstUpdate.toString());

		  errMsg.append("   UpdateTime ").append(updateTime.toString());

				SysInfo.logEvent(128, errMsg.toString());

				throw new NullPointerException(errMsg.toString());

			}

		  /* Remove ERTAs from open slot queue flights if required. Otherwise set ERTA to
		     the earliest arrival time of the update flight. */

			if (removeEta) {

				osqFlight.setERTA(FlightTime.BAD_TIME_IN_MILLIS);

			}else {

				long EarliestAz = updateFlight.getEarliestAzInMillis();

				// When EarliestAz is not set, the earliest arrival is derived from the swapped
				// state.
				if (EarliestAz == FlightTime.BAD_TIME_IN_MILLIS) {

					/* Applies value properly based upon swapped state. */

					EarliestAz = updateFlight.getEarliestArrivalTime(
							isNotSwappedAirspace()).getTimeInMillis();

				}

				osqFlight.setERTA(EarliestAz);

			}

			/* Use the slot time as ETA if the flight is controlled by this element.
			 * Otherwise derive the ETA from the update flight, based upon swapped state.
			 */

			if ((slotTime != FlightTime.BAD_TIME_IN_MILLIS) && (updateFlight.getCtlElem().equals(elementName))) {

				osqFlight.setETA(slotTime);

			}else {

					if (isAirspace()) {

					if (dataSwapped) {
						// In swapped mode IGTA holds the entry-based time, and default taxi-in is
						// subtracted. Without an IGTA the ETA is used instead.
						scheduledTime = updateFlight.getIGTAInMillis();

						if (scheduledTime == FlightTime.BAD_TIME_IN_MILLIS) {
							scheduledTime = updateFlight.getETAInMillis();
						}else {
							scheduledTime -= DefaultValues.getDefaultTaxiIn() * 60000L;
						}

					}else{

						long IENTRY = updateFlight.getIENTRYInMillis();

						if (IENTRY != FlightTime.BAD_TIME_IN_MILLIS) {
							scheduledTime = IENTRY;
						}else {
							scheduledTime = updateFlight.getENTRYInMillis();
						}

					}

					osqFlight.setETA(scheduledTime);

			}else {

				/* must use the wheel time which may be relative (if dataSwapped)
						 * or actual (if !dataSwapped). */

				osqFlight.setETA(updateFlight.getWheelAzInMillis());
			}

		}

			// CTA always mirrors the ETA chosen above for queued slots. On the removal path
			// osqFlight may be null, and the removal path is also bracketed into this statement.
			osqFlight.setCTA(osqFlight.getETAInMillis());

		}

		return osqFlight;

	}

	private String createProgramString(String program, String setType,
		String startTime, String endTime)
	{

	  StringBuffer retVal = new StringBuffer();
	  retVal.append(program).append(' ').append(setType);

	  // The range is added only when both times are six-character ddHHmm strings. For example,
	  // 101530 is shown as 10/1530. Empty times from BAD_TIME_IN_MILLIS give just the program and
	  // type.
	  if (startTime.length() == 6 && endTime.length() == 6)
	  {

	     StringBuffer stBuff = new StringBuffer(startTime);
	     StringBuffer endBuff = new StringBuffer(endTime);

	     stBuff.insert(2,'/');
	     endBuff.insert(2,'/');

	     retVal.append(" (");
	     retVal.append(stBuff.toString());
		 retVal.append(" - ");
		 retVal.append(endBuff.toString());
		 retVal.append(')');

	  }

      return retVal.toString();

    }

	private String createStatusString(String element, FlightTime updTime)
	{

	  return MessageFormat.format( "{0} {1,date,dd}/{1,date,HHmm}",
		element, updTime.getTime());

	}

	private void readObject(ObjectInputStream in) throws IOException, 
	ClassNotFoundException {

		in.defaultReadObject();

		// The lock must exist before any getter runs on the deserialized object.
		apLock = new ReentrantReadWriteLock();

	}

	private void writeObject(ObjectOutputStream out) throws IOException {

		// The read lock keeps writers out while the fields are serialized. The inner params, slot
		// list and queues are written too.
		synchronized (this) {

			acquireReadLock();

			try {

				out.defaultWriteObject();

			}finally {
				releaseReadLock();
			}

		}

	}

	/**
	 * Returns NUM_AR - 24 = 37 rows starting at startIdx. For example, startIdx 30 copies hours 30
	 * to 60 and pads 6 rows with defaultArray. A negative start returns all defaults. Rows from
	 * the default array share the same row values.
	 */
	protected int[][] getRate15 (final int startIdx,
			final int[][] rateArray,
			final int[] defaultArray,
			final String rateType) {

		int maxIdx;
		int[][] rate15 = new int[NUM_AR - 24][HR_INC];

		if (startIdx < 0) {

			SysInfo.logEvent(128, "Invalid start_index "
					+ startIdx + " passed to " + rateType + "\n" + " Returning default rates.");

			for (int idx = 0; idx < NUM_AR - 24; idx++) {

				for (int jdx = 0; jdx < HR_INC; jdx++) {

					rate15[idx][jdx] = defaultArray[jdx];

				}

			}

			return rate15;

		}

		maxIdx = Math.max(Math.min(startIdx + NUM_AR - 24, NUM_AR), startIdx);

		for (int idx = startIdx; idx < maxIdx; idx++) {

			for (int jdx = 0; jdx < HR_INC; jdx++) {

				rate15[idx - startIdx][jdx] = rateArray[idx][jdx];

			}

		}

		if (maxIdx < startIdx + NUM_AR - 24) {

			SysInfo.logEvent(64,
					"Required end_hour_index " + (startIdx + NUM_AR - 25) + " for "
					+ rateType +
					" is greater than the max hour index " + (NUM_AR - 1) +
					" in the dataset.\nFill the extra hours with default rates.");

			for (int idx = maxIdx; idx < startIdx + NUM_AR - 24; idx++) {

				for (int jdx = 0; jdx < HR_INC; jdx++) {

					rate15[idx - startIdx][jdx] = defaultArray[jdx];

				}

			}

		}

		return rate15;

	}

	/**
	 * The same as the int form; padded rows reuse the default BigDecimal instances.
	 */
	protected BigDecimal[][] getRate15 (final int startIdx,
			final BigDecimal[][] rateArray,
			final BigDecimal[] defaultArray,
			final String rateType) {

		int maxIdx;
		BigDecimal[][] rate15 = new BigDecimal[NUM_AR - 24][HR_INC];

		if (startIdx < 0) {

			SysInfo.logEvent(128, "Invalid start_index "
					+ startIdx + " passed to " + rateType + "\n" + " Returning default rates.");

			for (int idx = 0; idx < NUM_AR - 24; idx++) {

				for (int jdx = 0; jdx < HR_INC; jdx++) {

					rate15[idx][jdx] = defaultArray[jdx];

				}

			}

			return rate15;

		}

		maxIdx = Math.max(Math.min(startIdx + NUM_AR - 24, NUM_AR), startIdx);

		for (int idx = startIdx; idx < maxIdx; idx++) {

			for (int jdx = 0; jdx < HR_INC; jdx++) {

				rate15[idx - startIdx][jdx] = rateArray[idx][jdx];

			}

		}

		if (maxIdx < startIdx + NUM_AR - 24) {

			SysInfo.logEvent(64,
					"Required end_hour_index " + (startIdx + NUM_AR - 25) + " for "
					+ rateType +
					" is greater than the max hour index " + (NUM_AR - 1) +
					" in the dataset.\nFill the extra hours with default rates.");

			for (int idx = maxIdx; idx < startIdx + NUM_AR - 24; idx++) {

				for (int jdx = 0; jdx < HR_INC; jdx++) {

					rate15[idx - startIdx][jdx] = defaultArray[jdx];

				}

			}

		}

		return rate15;

	}

	/** 
	 * Program flag and actual parameter string, guarded by the airport lock.
	 */
	protected class BasicParam<PT> implements Serializable {

		private static final long serialVersionUID = -5308998830537075761L;
		private PT paramFlag;
		private String actualParam;

		BasicParam(PT initFlag) {

			actualParam = "";
			paramFlag = initFlag;

		}

		public PT getParamFlag() {

			Object flag;

			acquireReadLock();

			flag = paramFlag;

			releaseReadLock();

			// This cast is unchecked; the field only ever holds values set through PT.
			return (PT)flag;

		}

		public void setParamFlag(PT flag) {

			acquireWriteLock();

			paramFlag = flag;

			releaseWriteLock();

		}

		public String getActualParam() {

			String param;

			acquireReadLock();

			param = actualParam;

			releaseReadLock();

			return param;

		}

		public void setActualParam(String param) {

			acquireWriteLock();

			actualParam = param;

			releaseWriteLock();

		}

		/** 
		 * Clears the program parameters and sets initial flag value.
		 */
		public void clrParam(PT flag) {

			acquireWriteLock();

			paramFlag = flag;
			actualParam = "";

			releaseWriteLock();

		}

		/**
		 * Copies the parameters from the specified parameter set
		 * into this parameter set.
		 * @param copyParam The parameter to copy.
		 */
		public void copyParam(BasicParam<? extends PT> copyParam) {

			// Both params may belong to different airports. The order is the target write lock,
			// then the source read lock.
			acquireWriteLock();
			copyParam.acquireAirportReadLock();

			paramFlag = copyParam.paramFlag;
			actualParam = copyParam.actualParam;

			copyParam.releaseAirportReadLock();
			releaseWriteLock();

		}

		/**
		 * These lock the source param's own airport, which may differ from this param's airport.
		 */
		protected void acquireAirportReadLock() {
			acquireReadLock();
		}

		protected void releaseAirportReadLock() {
			releaseReadLock();
		}

	}

	/** 
	 * Contains return data, start/end time for GDP/GS/CTOP parameters.
	 */
	protected class ProgramParam extends BasicParam<ParamType> {

		private static final long serialVersionUID = 2964415207340483410L;

		private String proposedParam;

		/** Actual program/sequence start time. */
		private long actualStartTime;

		/** Actual program/sequence end time. */
		private long actualEndTime;

		/** Proposed program/sequence start time. */
		private long proposedStartTime;

		/** Proposed program/sequence end time. */
		private long proposedEndTime;

		ProgramParam() {

			super(ParamType.NONE);

			proposedParam = "";
			actualStartTime = FlightTime.BAD_TIME_IN_MILLIS;
			actualEndTime = FlightTime.BAD_TIME_IN_MILLIS;
			proposedStartTime = FlightTime.BAD_TIME_IN_MILLIS;
			proposedEndTime = FlightTime.BAD_TIME_IN_MILLIS;

		}

		public long getActualEndTime() {

			long time;

			acquireReadLock();

			time = actualEndTime;

			releaseReadLock();

			return time;

		}

		public void setActualEndTime(long time) {

			acquireWriteLock();

			actualEndTime = time;

			releaseWriteLock();

		}

		public long getActualStartTime() {

			long time;

			acquireReadLock();

			time = actualStartTime;

			releaseReadLock();

			return time;

		}

		public void setActualStartTime(long time) {

			acquireWriteLock();

			actualStartTime = time;

			releaseWriteLock();

		}

		public long getProposedEndTime() {

			long time;

			acquireReadLock();

			time = proposedEndTime;

			releaseReadLock();

			return time;

		}

		public void setProposedEndTime(long time) {

			acquireWriteLock();

			proposedEndTime = time;

			releaseWriteLock();

		}

		public String getProposedParam() {

			String param;

			acquireReadLock();

			param = proposedParam;

			releaseReadLock();

			return param;

		}

		public void setProposedParam(String param) {

			acquireWriteLock();

			proposedParam = param;

			releaseWriteLock();

		}

		public long getProposedStartTime() {

			long time;

			acquireReadLock();

			time = proposedStartTime;

			releaseReadLock();

			return time;

		}

		public void setProposedStartTime(long time) {

			acquireWriteLock();

			proposedStartTime = time;

			releaseWriteLock();

		}

		/** 
		 * Clears the program parameters and sets initial flag value.
		 */
		public void clrParam(ParamType flag) {

			// The superclass also takes the write lock; the hold is reentrant.
			acquireWriteLock();
			super.clrParam(flag);

			proposedParam = "";
			proposedStartTime = FlightTime.BAD_TIME_IN_MILLIS;
			proposedEndTime = FlightTime.BAD_TIME_IN_MILLIS;
			actualStartTime = FlightTime.BAD_TIME_IN_MILLIS;
			actualEndTime = FlightTime.BAD_TIME_IN_MILLIS;

			releaseWriteLock();

		}

		/**
		 * Copies the parameters from the specified parameter set
		 * into this parameter set.
		 * @param copyParam The parameter to copy.
		 */
		public void copyParam(ProgramParam copyParam) {

			// The source read lock is held across super.copyParam so both parts come from one
			// state.
			acquireWriteLock();
			copyParam.acquireAirportReadLock();
			super.copyParam(copyParam);

			actualStartTime = copyParam.actualStartTime;
			actualEndTime = copyParam.actualEndTime;
			proposedStartTime = copyParam.proposedStartTime;
			proposedEndTime = copyParam.proposedEndTime;
			proposedParam = copyParam.proposedParam;

			copyParam.releaseAirportReadLock();
			releaseWriteLock();

		}

	}

	/** 
	 * FADT flag, parameter string and flight total.
	 */
	protected class FadtParam extends BasicParam<FadtStat> {

		private static final long serialVersionUID = 3170863067461509323L;

		/** Used to indicate total number of flights marked per program and should be
		 * no greater than the number of cancelled flights if cancelled flights exist. */
		private int fadtTotal;

		FadtParam() {
			super(FadtStat.NONE);
		}

		public int getFadtTotal () {

			acquireReadLock();
			int total = fadtTotal;
			releaseReadLock();

			return total;

		}

		public void setFadtTotal (int fadtTotal) {

			acquireWriteLock();
			this.fadtTotal = fadtTotal;
			releaseWriteLock();

		}

		/** 
		 * Clears the program parameters and sets initial flag value.
		 */
		public void clrParam() {

			acquireWriteLock();
			super.clrParam(FadtStat.NONE);

			fadtTotal = 0;
			releaseWriteLock();

		}

		/**
		 * Copies the parameters from the specified parameter set
		 * into this parameter set.
		 * @param copyParam The parameter to copy.
		 */
		public void copyParam(FadtParam copyParam) {

			acquireWriteLock();
			copyParam.acquireAirportReadLock();
			super.copyParam(copyParam);

			fadtTotal = copyParam.fadtTotal;
			copyParam.releaseAirportReadLock();
			releaseWriteLock();

		}

	}

	/** Historical hourly pop-up counts for one confidence level. */
	public class HistoricalPopUp implements Serializable {

		private static final long serialVersionUID = 15332046205679072L;

		private final ConfidenceLevel confidenceLevel;
		private int percentConfidence;
		private BigDecimal[] mData;

		public HistoricalPopUp (final ConfidenceLevel confidenceLevel) {

			this.confidenceLevel = confidenceLevel;
			percentConfidence = -1;
			mData = null;

		}

		public ConfidenceLevel getConfidenceLevel() {
			return confidenceLevel;
		}

		public int getPercentConfidence() {
			return percentConfidence;
		}

		protected void setPercentConfidence (int percentConfidence) {
			this.percentConfidence = percentConfidence;
		}

		/**
		 * Returns the stored array itself, so changes by the caller alter this object.
		 */
		public BigDecimal[] getHistoricalPopUps() {
			return mData;
		}

		protected void setHistoricalpopUps (BigDecimal[] data) {
			mData = data;
		}

		protected void copyValues (final HistoricalPopUp copyObj) {

			BigDecimal[] tmpData;

			percentConfidence = copyObj.getPercentConfidence();

			tmpData = copyObj.getHistoricalPopUps();

			if (tmpData != null) {

				mData = new BigDecimal[tmpData.length];

				for (int i = 0; i < tmpData.length; i++) {
					mData[i] = tmpData[i];
				}

			}

		}

		@Override
		public String toString() {

			StringBuffer popStr = new StringBuffer();
			DecimalFormat format = new DecimalFormat("0.#");

			popStr.append(confidenceLevel.toString()).append(" (");

			// With no percent the output is one zero per ADL hour. Here the hours are the
			// rounded-down difference in milliseconds, not the difference of truncated hours used
			// when parsing.
			if (percentConfidence == -1) {

				/* ADL start and end times are initialized to 00:00 */

				int historicalpopUpSize = 
						(int) ((adlEndTime.getTimeInMillis() - 
								adlStartTime.getTimeInMillis()) / 3600000L) + 1;

				popStr.append('-').append(')');

				for (int i = 0; i < historicalpopUpSize; i++) {
					popStr.append(" 0");
				}

			}else {
				popStr.append(percentConfidence).append(')');

				for (int i = 0; i < mData.length; i++) {
					popStr.append(' ').append(format.format(mData[i]));
				}

			}

			return popStr.toString();

		}

	}

	/**
	 * Slot list for the element. hasChanged tracks whether addSlots ran since the last clear, and
	 * hasSlotListBlock tracks whether a slot block was present in the input.
	 */
	public class InternalSlotList implements SlotList, Serializable {

		private static final long serialVersionUID = 5236430143539145235L;

		private boolean hasSlotListBlock = false;
		private boolean hasChanged = false;
		private final List<SlotInfo> slotList = new ArrayList<SlotInfo>();

		@Override
		public boolean hasSlotListBlock() {
			return hasSlotListBlock;
		}

		@Override
		public boolean hasChanged() {
			return hasChanged;
		}

		void setHasSlotListBlock(boolean flag) {
			hasSlotListBlock = flag;
		}

		@Override
		public List<SlotInfo> getSlotList() {
			// The view is live, so it reflects later changes to the list.
			return Collections.unmodifiableList(slotList);
		}

		@Override
		public int getNumSlots() {

			int numSlots;

			acquireReadLock();
			numSlots = slotList.size();
			releaseReadLock();

			return numSlots;

		}

		@Override
		public SlotInfo getSlot(int index)
				throws IndexOutOfBoundsException {

			SlotInfo entry;

			acquireReadLock();
			entry = slotList.get(index);
			releaseReadLock();

			return entry;

		}

		@Override
		public String getSlotsString() {

			StringBuffer slotsStr = new StringBuffer();
			Iterator<SlotInfo> slotsIte;
			int counter = 0;

			acquireReadLock();

			for (slotsIte = slotList.iterator();
			slotsIte.hasNext(); counter++) {

				if (counter != 0 && counter % 10 == 0) {
					slotsStr.append('\n');
				}

				slotsStr.append(' ').append(slotsIte.next());

			}

			releaseReadLock();

			return slotsStr.toString();

		}

		/** Removes all slots from the slot list. */
		@Override
		public void clear() {

			// clear and addSlots do not lock; callers must hold the airport write lock.
			hasChanged = false;
			slotList.clear();

		}

		/** Resets the slot list block flag and clears the slot list. */
		@Override
		public void reset() {

			/* Clear list and flag. */

			hasSlotListBlock = false;

			/* Clear this slot list. */

			clear();

		}

		/**
		 * Copies supplied slots to the internal slot list and marks
		 * the list as changed.
		 * @param updateSlots Slots to add to this slot list.
		 */
		@Override
		public void addSlots(Collection<SlotInfo> updateSlots) {

			Iterator<SlotInfo> iterator;
			SlotInfo clonedSlot;

			/* Clone and add new slots. */

			for (iterator = updateSlots.iterator();
			iterator.hasNext();) {

				// Slots are cloned so later edits to the source list do not reach this one.
				clonedSlot = (SlotInfo) iterator.next().clone();

				slotList.add(clonedSlot);

			}

			/* Mark slot list as having changes. */

			hasChanged = true;

		}

		void addSlots(InternalSlotList slotList) {
			addSlots(slotList.slotList);
		}

		/**
		 * Create a delta slot list with the supplied slot list values.
		 */
		void generateDelta(InternalSlotList updateSlotList,
				InternalSlotList dltaSlotList) {

			/* Create delta slot list. */

			dltaSlotList.clear();

			/* Copy the slot list block flag. */

			dltaSlotList.hasSlotListBlock = updateSlotList.hasSlotListBlock;

			/* Only add slots when the update has a slot block
			 * that differs from this list. */

			if (updateSlotList.hasSlotListBlock() &&
					!slotList.equals(updateSlotList.slotList)) {
				dltaSlotList.addSlots(updateSlotList.slotList);
			}           

		}

		/**
		 * Creates requested slot list from input slot string.
		 */
		void parseSlotString(final String slotString) {

			StringTokenizer slotTokenizer;
			SlotInfo slot;
			String nextToken;

			/* Create tokenizer for slots. */

			slotTokenizer = new StringTokenizer(slotString);

			nextToken = null;
			ArrivalAirport.this.acquireWriteLock();

			try {

				hasChanged = true;
				hasSlotListBlock = true;

				try {

					while (slotTokenizer.hasMoreTokens()) {

						nextToken = slotTokenizer.nextToken();

						/* Slot strings begin with the element name except for no
			     slot assignments, which consist of "NONE". */

						if (nextToken.startsWith(ArrivalAirport.this.elementName)) {

							slot = SlotTimeFieldParser.parseSlot(
									nextToken, updateTime);

							slotList.add(slot);

						}else if (!nextToken.equals("NONE")) {

							throw new IllegalArgumentException
							("Slot does not start with " +
									ArrivalAirport.this.elementName);

						}

					}

				}catch (IllegalArgumentException iae) {

					/* Log one message for the slot block and stop parsing. */

					StringBuffer errMsg = new StringBuffer("Could not parse slot: ");

					errMsg.append(nextToken).append('\n').append(iae).
					append("\nSlot parsing stopped; ").
					append(slotList.size()).append(" slots successfully parsed");

					SysInfo.logEvent(64, errMsg.toString());

				}

			}finally {
				ArrivalAirport.this.releaseWriteLock();
			}

		}

	}

}
