package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.SlotList;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.algorithm.util.RatesParam;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *
 * This class holds the common model output data and builds the FADT report.
 *
 */
public class CoverData implements Serializable {

	/**
	 * Generated serial version
	 */
	private static final long serialVersionUID = -8443458099213848705L;

	/**
	 * Default maximum delay difference allowed between adjacent quarters.
	 */
	public static final int DEFAULT_MAX_FA_DELTA = 15;

	/**
	 * XML tag for element name.
	 */
	protected static final String ELEMENT_NAME_TAG = "elementName";

	/**
	 * XML tag for element definition.
	 */
	public static final String ELEMENT_DEF_TAG = "elementDefinition";


	/**
	 * XML tag for operation type.
	 */
	protected static final String OPERATION_TYPE_TAG = "mOpType";

	/**
	 * XML tag for total flight number.
	 */
	public static final String TOTAL_FLIGHTS_TAG = "mTotalFlts";

	/**
	 * XML tag for total affected flight number.
	 */
	public static final String TOTAL_AFFECTED_FLIGHTS_TAG = "mTotalAffFlts";

	/**
	 * XML tag for affected flight number.
	 */
	public static final String AFFECTED_FLIGHTS_TAG = "mAffFlts";

	/**
	 * XML tag for stack value.
	 */
	public static final String STACK_VALUE_TAG = "mStackValue";

	/**
	 * XML tag for stack AAR.
	 */
	public static final String STACK_AAR_TAG = "mStackAar";

	/**
	 * XML tag for total delay.
	 */
	public static final String TOTAL_DELAY_TAG = "mTotalDelay";

	/**
	 * XML tag for max delay.
	 */
	public static final String MAX_DELAY_TAG = "mMaxDelay";

	/**
	 * XML tag for minimum delay.
	 */
	public static final String MIN_DELAY_TAG = "mMinDelay";

	/**
	 * XML tag for average delay.
	 */
	public static final String AVG_DELAY_TAG = "mAvgDelay";

	/**
	 * XML tag for the number of data points in the demand table.
	 */
	public static final String DEMAND_TABLE_N_POINTS_TAG = "mNP";

	/**
	 * XML tag for demand table of ETA.
	 */
	public static final String DEMAND_TABLE_ETA_TAG = "mTblEta";

	/**
	 * XML tag for demand table of delay.
	 */
	public static final String DEMAND_TABLE_DELAY_TAG = "mTblDly";

	/**
	 * XML tag for demand table of target delay.
	 */
	public static final String DEMAND_TABLE_TARGET_DELAY_TAG = "mTblTgtDly";

	/**
	 * XML tag for demand table of original demand.
	 */
	public static final String DEMAND_TABLE_ORIG_DEMAND_TAG = "mTblDmd";

	/**
	 * XML tag for demand table of AAR.
	 */
	public static final String DEMAND_TABLE_AAR_TAG = "mTblAar";

    /**
     * XML Tag for demand table of popup factor.
     */
    public static final String POPUP_FACTOR_TAG = "popFactor";

    /**
     * XML Tag for demand table of popup reservation rate.
     */
    public static final String POPUP_RESERVE_TAG = "popReserve";

	/**
	 * XML tag for demand table of peak demand.
	 */
	public static final String DEMAND_PEAK_TABLE_TAG = "mPeakDmd";

	/**
	 * XML tag for demand table of unassigned slot number.
	 */
	public static final String DEMAND_TABLE_UNASSIGNED_SLOT_COUNT_TAG = "mTblUnassigned";

	/**
	 * XML tag for start time.
	 */
	protected static final String START_TIME_TAG = "mStart";

	/**
	 * XML tag for end time.
	 */
	protected static final String END_TIME_TAG = "mEnd";

	/**
	 * XML tag for report time.
	 */
	public static final String REPORT_TIME_TAG = "mReportTime";

	/**
	 * XML tag for delay mode.
	 */
	public static final String DELAY_MODE_TAG = "delayMode";

	/**
	 * the tag for root element.
	 */
	public static final String ROOT_TAG = "Cover_Data";

	/**
	 * this static final field defines decimal format used to display average of delays.
	 */
	public static final DecimalFormat AVG_FORMAT = new DecimalFormat("0");

	/**
	 * String template to create FADT Block B6-B8 header.
	 */
	public static final String APT_B6_B8_HEADER = "ACID    ASLOT          DEP  ARR  CTD    CTA    TYPE EX CX SH ERTA   IGTD\n";

	/**
	 * String template to create FADT Block B9 header.
	 */
	public static final String APT_B9_HEADER = "ACID    ASLOT          DEP  ARR  CTD    CTA    TYPE EX CX IGTD\n";

	/**
	 * Index of the statistics computed before the program.
	 */
	public static final int BEFORE = 0;

	/**
	 * Index of the statistics computed after the program.
	 */
	public static final int AFTER = 1;

	/**
	 * name of the element associated.
	 */
	private String elementName;

	/**
	 * the operation type (GS, GDP, COMP, etc)
	 */
	private String mOpType;

	/**
	 * Airspace element definition.
	 */
	private String elementDef;

	/**
	 * the total number of flights included when constructing model.
	 */
	private int mTotalFlts;

	/**
	 * the number of affected flights (not including cancelled) for model.
	 */
	private int mAffFlts;

	/**
	 * the value of stack.
	 */
	private int mStackValue;

	/**
	 * the program rate for 60 minutes after end time of the program.
	 */
	private int mStackAar;

	/**
	 * Accumulated total delay for model (in minutes), index: 0 for BEFORE and 1 for AFTER.
	 */
	private int[] mTotalDelay;

	/**
	 * Maximum delay for model (in minutes), index: 0 for BEFORE and 1 for AFTER.
	 */
	private int[] mMaxDelay;

	/**
	 * Minimum delay for model (in minutes), index: 0 for BEFORE and 1 for AFTER.
	 */
	private int[] mMinDelay;

	/**
	 * the average delay for model (in minutes).
	 */
	private double[] mAvgDelay;

	/**
	 * the number of data points in the demand table (ETA, delays, AAR, demand, etc)
	 */
	private int mNP;

	/**
	 * the ETA flight time array
	 */
	private long[] mTblEta;

	/**
	 * the delay value table for corresponding slot. For GDP, it is the expected
	 * average GDP delay for that time interval
	 */
	private double[] mTblDly;

	/**
	 * the target delay value table for corresponding slot. For GDP, it is the target
	 * average GDP delay for that time interval
	 */
	private double[] mTblTgtDly;

	/**
	 * the original demand table for each 15 minute time slot
	 */
	private int[] mTblDmd;

	/**
	 * Peak per-minute demand within each quarter.
	 */
	private byte[] mTblPeakDmd;

	/**
	 * AAR value per quarter used to construct AAR table.
	 */
	private int[] mTblAar;

	/**
	 * Popup factors used in RBT.
	 */
	private int[] popFactor;

	/**
	 * Popup reserve rates used in RBT.
	 */
	private BigDecimal[] popReserve;

	/**
	 * The number of affected flights for each time slot.
	 */
	private int[] mTblAff;

	/**
	 * the unassigned slot number table for corresponding slot.
	 */
	private int[] mTblUnassigned;

	/**
	 * the start time for model construction period.
	 */
	private long mStart;

	/**
	 * the end time for model construction period.
	 */
	private long mEnd;

	/**
	 * report time.
	 */
	private long mReportTime;

	/**
     * Holds delay mode for computing delay.
     */
    private BaseParam.DelayMode delayMode = BaseParam.DelayMode.DAS;

    /**
	 * Holds flight data that should be printed associated with each departure center
	 */
	private Map<String, List<FSMFlightRecord>> mB6Map;

	/**
	 * Holds flight data that should be printed associated with each of major
	 * and aircraft carriers.
	 */
	private Map<String, List<FSMFlightRecord>> mB8Map;

	/**
	 * this is the string that will store FADT if created.
	 */
	private String fadtString;

	/**
	 * the index within demand table where actual starts.
	 */
	private int startIndex;

	/**
	 * the index within demand table where actual ends.
	 */
	private int endIndex;

	/**
	 * flag to identify if the element is airspace.
	 */
	private boolean isAirspace;

	/**
	 * Read the configuration from the file. If the file could not be used to construct a CoverData object,
	 * then an IllegalArgumentException is thrown.
	 *
	 * @param filePath input file path.
	 * @return new CoverData object loaded from input file.
	 * @throws ParserConfigurationException if parsing fails
	 * @throws IOException if I/O error occurs
	 * @throws SAXException if XML container format errors are detected
	 * @throws FileNotFoundException if the given File does not exist, or is not a readable file
	 * @throws IllegalArgumentException if the document element is not Cover_Data
	 */
	public static CoverData readDocument(final String filePath)
	throws ParserConfigurationException, IOException, SAXException, FileNotFoundException, IllegalArgumentException {
		// The stream is never closed by this method.
		final FileInputStream input = new FileInputStream(filePath);
		final Element docElement = DOMUtils.parse(input).getDocumentElement();
		if (docElement.getTagName().equals(ROOT_TAG)) {
			return new CoverData(docElement);
		} else {
			throw new IllegalArgumentException("CoverData.readDocument: unrecognized root element \"" +
					docElement.getTagName() + "\"");
		}
	}

	/**
	 * the constructor for CoverData class. It will initialize class level variables with
	 * default values.
	 */
	public CoverData() {
		this.elementName = "UNK";		// default value
		this.mOpType = "UNK";		// default value
		this.elementDef = null;
		this.mTotalFlts = 0;
		this.mAffFlts = 0;
		this.mStackValue = 0;
		this.mStackAar = 0;
		this.mTotalDelay = new int[2];
		mMaxDelay = new int[2];
		mMinDelay = new int[2];
		mAvgDelay = new double[2];

		this.fadtString = "";
		this.mB6Map = new TreeMap<String, List<FSMFlightRecord>>();
	    this.mB8Map = new TreeMap<String, List<FSMFlightRecord>>();
	}

	/**
	 * the constructor for CoverData class loading its data from the given element.
	 *
	 * @param elemTag <code>Element</code> the element containing data to be loaded
	 * @throws IllegalArgumentException if the given element does not represent a CoverData object
	 */
	public CoverData(final Element elemTag) throws IllegalArgumentException {
		this();
		loadElement(elemTag);
	}

	/**
	 * Get the element name of the CoverData object
	 * @return elementName the element name of the CoverData
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * Set the element name of the CoverData object
	 * @param name the element name to set.
	 */
	protected void setElementName(final String name) {
	    this.elementName = name;
	}

	public String getElementDef() {
	    return elementDef;
	}

	/**
	 * Sets element definition.
	 *
	 * @param def element definition string.
	 */
	public void setElementDef(final String def) {
		elementDef = def;
	}

	/**
	 * Get the operation type of the CoverData object
	 * @return opType the operation type of the CoverData
	 */
	public String getOperationType() {
		return mOpType;
	}

	/**
	 * Set the operation type of the CoverData object
	 * @param opType the operation type to set
	 */
	protected void setOperationType(final String opType) {
		mOpType = opType;
	}
	/**
	 * Get the total flight number of the CoverData object
	 * @return totalFlts the total flight number of the CoverData
	 */
	public int getTotalFltNumb() {
		return mTotalFlts;
	}

	/**
	 * Set the total flight number of the CoverData object
	 * @param totalFlts the total flight number to set
	 */
	protected void setTotalFltNumb(final int totalFlts) {
		mTotalFlts = totalFlts;
	}

	/**
	 * Get the total affected flight number of the CoverData object
	 * @return totalFlts the total affected flight number of the CoverData
	 */
	public int getTotalAffectedFltNumb() {
		return mAffFlts;
	}

	/**
	 * Set the total affected flight number of the CoverData object
	 * @param totalFlts the total affected flight number to set
	 */
	protected void setTotalAffectedFltNumb(final int totalFlts) {
		mAffFlts = totalFlts;
	}


	/**
	 * Get the value of stack of the CoverData object
	 * @return stackValue the value of stack of the CoverData
	 */
	public int getStackValue() {
		return mStackValue;
	}

	/**
	 * Set the value of stack of the CoverData object
	 * @param stack the value of stack to set
	 */
	protected void setStackValue(final int stack) {
		mStackValue = stack;
	}

	/**
	 * Get the stack AAR of the CoverData object
	 * @return stackAar the program rate for 60 minutes after end time
	 */
	public int getStackAar() {
		return mStackAar;
	}

	/**
	 * Set the stack AAR of the CoverData object
	 * @param stackAar program rate for 60 minutes after end time
	 */
	protected void setStackAar(final int stackAar) {
		mStackAar = stackAar;
	}

	/**
	 * Get the total delay of the CoverData object
	 * @param i index to element (0 for before and 1 for after)
	 * @return totalDelay the total delay of the CoverData
	 */
	public int getTotalDelay(final int i) {
		return mTotalDelay[i];
	}

	/**
	 * Get the difference of total delay between after and before.
     *
     * @return total delay difference of the CoverData.
	 */
	public int getTotalDelayDiff() {
		// A positive result means the program added delay.
		return mTotalDelay[AFTER] - mTotalDelay[BEFORE];
	}

	/**
	 * Get the maximum delay of the CoverData object.
	 *
	 * @param i index to element (0 for before and 1 for after)
	 * @return the maximum delay of the CoverData.
	 */
	public int getMaxDelay(final int i) {
		return mMaxDelay[i];
	}

	/**
	 * Get the difference of maximum delay between after and before
	 * @return the maximum delay difference of the CoverData
	 */
	public int getMaxDelayDiff() {
		return mMaxDelay[AFTER] - mMaxDelay[BEFORE];
	}

	/**
	 * Get the minimum delay of the CoverData object.
	 *
	 * @param i index to element (0 for before and 1 for after)
	 * @return minDelay the minimum delay of the CoverData
	 */
	public int getMinDelay(final int i) {
		return mMinDelay[i];
	}

	/**
	 * Get the average delay of the CoverData object.
	 *
	 * @param i index to element (0 for before and 1 for after)
	 * @return the average delay of the CoverData.
	 */
	public double getAvgDelay(final int i) {
		return mAvgDelay[i];
	}

	/**
	 * Get the average delay of the CoverData object as formatted string.
	 *
	 * @param i index to element (0 for before and 1 for after)
	 * @return the average delay of the CoverData.
	 */
	public String getAvgDelayAsString(final int i) {
		return AVG_FORMAT.format(mAvgDelay[i]);
	}

	/**
	 * Get the difference of average delay between after and before, in minutes
	 * @return the average delay difference of the CoverData in minutes
	 */
	public double getAvgDelayDiff() {
		return mAvgDelay[AFTER]-mAvgDelay[BEFORE];
	}


	/**
	 * Get the number of data points in the demand table (ETA, delays, AAR, demand, etc).
	 *
	 * @return number of data points in the demand table
	 */
	public int getDmdTblDataNumb() {
		return mNP;
	}

	/**
	 * @param i index to element
	 * @return the ETA flight time array(in millis).
	 */
	public long getEtaRangeStartInMillis(final int i) {
		return mTblEta[i];
	}

	/**
	 * @param i index to element
	 * @return the average ground delay value for corresponding slot.
	 */
	public double getQuarterAvgDelay(final int i) {
		return mTblDly[i];
	}

	 /**
     * @param i index to element
     * @return the the target ground delay value for corresponding slot.
     */
	public double getQuarterTgtDelay(final int i) {
	    return mTblTgtDly[i];
	}
	/**
	 * @param i index to element
	 * @return the count of all flights before being delayed for each quarter.
	 */
	public int getQuarterDemand(final int i) {
		return mTblDmd[i];
	}

	/**
	 * @param i index to element
	 * @return Peak demand count of all flights before being delayed for each quarter.
	 */
	public byte getQuarterPeakDmd(final int i) {
		return mTblPeakDmd[i];
	}


	/**
	 * @param i index to element
	 * @return the count of flights affected by action for each quarter.
	 */
	public int getQuarterAffFltNum(final int i) {
		return mTblAff[i];
	}

	/**
	 * @param i index to element
	 * @return the arrival program rate.
	 */
	public int getQuarterAar(final int i) {
		return mTblAar[i];
	}

	 /**
     * @param i index to element
     * @return the RBT popup factor.
     */
    public int getQuarterPopupFactor(final int i) {
        return popFactor[i];
    }

    /**
     * @param i index to element
     * @return the RBT popup reserve rates.
     */
    public BigDecimal getQuarterPopupReserve(final int i) {
        return popReserve[i];
    }

    /**
	 * @param i index to element
	 * @return the count of unassigned slots for the quarter.
	 */
	public int getUnassignedSlots(final int i) {
		return mTblUnassigned[i];
	}

	/**
	 * Get the Start Time as long value in millis
	 *
	 * @return start time in millis
	 */
	public long getStartTimeInMillis() {
		return mStart;
	}

	public String getStartTimeString() {
		// This method changes the pattern of a shared format. Concurrent callers of the other
		// time-string methods can interfere with each other.
		BaseParam.simpleDateFormat.applyPattern("HHmm");
		return getStartTimeString(BaseParam.simpleDateFormat);
	}

	public String getStartTimeString(final DateFormat format) {
		String ft = "NA";
		FlightTime realTime = new FlightTime(getStartTimeInMillis());
		if (!realTime.isBadFT()) {
			ft = realTime.toString(format);
		}
		return ft;
	}

	/**
	 * Get the End Time as long value in millis
	 *
	 * @return end time in millis
	 */
	public long getEndTimeInMillis() {
		return mEnd;
	}

	public String getEndTimeString() {
		BaseParam.simpleDateFormat.applyPattern("HHmm");
		return getEndTimeString(BaseParam.simpleDateFormat);
	}

	public String getEndTimeString(final DateFormat format) {
		String ft = "NA";
		FlightTime realTime = new FlightTime(getEndTimeInMillis());
		if (!realTime.isBadFT()) {
			ft = realTime.toString(format);
		}
		return ft;
	}

	/**
	 * Get the Report Time as long value in millis
	 *
	 * @return report time in millis
	 */
	public long getReportTimeInMillis() {
		return mReportTime;
	}

	public String getReportTimeString() {
		BaseParam.simpleDateFormat.applyPattern("HHmm");
		return getReportTimeString(BaseParam.simpleDateFormat);
	}

	public String getReportTimeString(final DateFormat format) {
		String ft = "NA";
		FlightTime realTime = new FlightTime(getReportTimeInMillis());
		if (!realTime.isBadFT()) {
			ft = realTime.toString(format);
		}
		return ft;
	}


	/**
	 * Get the created FADT string.
	 *
	 * @return FADT string.
	 */
	public String getFadtReportString() {
	    return fadtString;
	}

	/**
	 * To clear FADT report string. This method is used to free up memory
	 * after FADT string is no longer needed.
	 */
	public void clearFadtReportString() {
	    fadtString = "";
	}

	/**
	 * Construct FADT Program Type
	 *
	 * @param param the parameter used by the program.
	 * @return FADT program type string
	 */
	public String constructFADTProgramType(final BaseParam param) {
		String fadtProgramType = BaseModel.getOperationTypeFileNameString(param.getOperationType());

		if (fadtProgramType.equals("COMP")) {
			if (param instanceof CompSlotsParam) {
				fadtProgramType = "COMP-SLOT";
			} else {	// assume anything else is CompFlightParam
				fadtProgramType = "COMP-FLIGHT";
			}
		}

		return fadtProgramType;
	}

	/**
	 * To construct FADT title. The parameter FA constraints (time, element name and
	 * program type) are assembled together to form the title of the FADT.
	 *
	 * @param param the parameter used by the program.
	 * @return FADT title.
	 */
	public String constructFADTTitle (final BaseParam param) {
	    // No title is produced until a report string exists.
	    if (fadtString.isEmpty()) {
			return "";
		}

	    StringBuffer titleBuffer = new StringBuffer();

	    FlightTime startTime = new FlightTime(param.getCumulativeStartTimeInMillis());
	    FlightTime endTime = new FlightTime(param.getCumulativeEndTimeInMillis());
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
	    titleBuffer.append("FADT ");
	    titleBuffer.append(elementName).append(" ");
	    titleBuffer.append(startTime.toString(sdf)).append(" ");
	    titleBuffer.append(endTime.toString(sdf)).append(" ");
	    titleBuffer.append(constructFADTProgramType(param));

	    return titleBuffer.toString();
	}

	/**
	 * Generates a full slot list for a given airport for provided carrier (major).  Only
	 * slot B8 section is generated.
	 *
	 * @param carrier the carrier for which slot list is required.
	 * @param airport the airport.
	 * @return slot list in text format.
	 */
	public String generateSlotList(final String carrier, final ArrivalAirport airport) {
		return getSlotListByCarrier(airport, carrier);
	}

	/**
	 * Get slot list by air carrier and arrival airport.
	 *
	 * @param airport arrival airport whose slot list is requested.
	 * @param carrier air carrier code.
	 * @return slot list in string format.
	 */
	public String getSlotListByCarrier(final ArrivalAirport airport, final String carrier) {
		final String apt = airport.getElementName();
		final StringBuffer slotListBuffer = new StringBuffer();
		boolean doAllCarriers = false;

		// These carrier codes list the flights of all carriers.
		if (carrier.equalsIgnoreCase("METRON") ||
				carrier.equalsIgnoreCase("NC_Y") ||
				carrier.equalsIgnoreCase("ATCSCC")) {
		    doAllCarriers = true;
		}

		//Clean all the data before parsing.
		mB8Map.clear();

		// loop by all flights in the airport and place them to right list.
		for (final FSMFlightRecord curr : airport.getArrFltQ().getFlights()) {

			// check if flight has CTA, control element matches airport, ETA prefix is not actual,
			// and flight is not military
			if (curr.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS &&
			        curr.getCtlElem().equals(apt) &&
		    		!curr.isMilitaryFlight() &&
		    		!curr.getETAPrefix().equals("A")) {
				if (doAllCarriers || carrier.equals(curr.getMajor()) || carrier.equals(curr.getAC())) {
					putFlightInB8(curr);
				}
			}
		}

		sortMap(mB8Map);

		// write content to string buffer
		final boolean isAirspace = airport.isAirspace();
		final String header;
		if (isAirspace) {
		    // On airspace elements the ERTA column header becomes EENTRY.
		    header = APT_B6_B8_HEADER.replaceFirst("ERTA  ", "EENTRY");
		} else {
		    header = APT_B6_B8_HEADER;
		}

		slotListBuffer.append("\n        " + "B8 LIST REPORT\n");
		for (String key : mB8Map.keySet()) {
			slotListBuffer.append("\n     AIRLINE  ").append(key).append('\n');
			slotListBuffer.append(header);

			final List<FSMFlightRecord> currList= mB8Map.get(key);
			for (FSMFlightRecord flt : currList) {
			    if (isAirspace) {
			        long erta = flt.getERTAInMillis();
			        // EENTRY is written into the ERTA field so the shared formatter prints it. The
			        // original ERTA is put back straight after.
			        flt.setERTA(flt.getEENTRYInMillis());
			        slotListBuffer.append(formatFadtFltLine(flt, airport.getElementName(),
		    				flt.getCtlExmpt(), false, false));
				    flt.setERTA(erta);
			    } else {
			        slotListBuffer.append(formatFadtFltLine(flt, airport.getElementName(),
		    				flt.getCtlExmpt(), false, false));
			    }
			}
		}
		mB8Map.clear();

		return slotListBuffer.toString();
	}

	/**
	 * Get slot list by center and arrival airport.
	 *
	 * @param airport the airport.
	 * @param center the departure center ids whose flights are listed.
	 * @return slot list in string format.
	 */
	public String getSlotListByCenter(final ArrivalAirport airport, final List<String> center) {
		final String apt = airport.getElementName();
		final StringBuffer slotListBuffer = new StringBuffer();

		//Clean all the data before parsing
		mB6Map.clear();

		// loop by all flights in the airport and place them to right list.
		for (final FSMFlightRecord curr : airport.getArrFltQ().getFlights()) {

			// check if flight has CTA, control element matches airport and ETA prefix is not actual
			if (curr.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS &&
			        curr.getCtlElem().equals(apt) &&
		    		!curr.getETAPrefix().equals("A")) {
				if (center.contains(curr.getDCENTR())) {
					putFlightInB6(curr, false);
				}
			}
		}

		sortMap(mB6Map);

		// write content to string buffer
		final boolean isAirspace = airport.isAirspace();
		final String header;
		if (isAirspace) {
		    header = APT_B6_B8_HEADER.replaceFirst("ERTA  ", "EENTRY");
		} else {
		    header = APT_B6_B8_HEADER;
		}

		slotListBuffer.append("\n        " + "B6 LIST REPORT\n");
		for (String key : mB6Map.keySet()) {
			slotListBuffer.append("\n    DEP CNTR  ").append(key).append('\n');
			slotListBuffer.append(header);

			final List<FSMFlightRecord> currList = mB6Map.get(key);
			for (FSMFlightRecord flt : currList) {
			    if (isAirspace) {
			        long erta = flt.getERTAInMillis();
			        flt.setERTA(flt.getEENTRYInMillis());
		            slotListBuffer.append(formatFadtFltLine(flt, apt,
					    flt.getCtlExmpt(), false, false));
		            flt.setERTA(erta);
			    } else {
			        slotListBuffer.append(formatFadtFltLine(flt, apt,
		    				flt.getCtlExmpt(), false, false));
			    }
			}
		}
		mB6Map.clear();

		return slotListBuffer.toString();
	}

	/**
	 * Get an element representing the CoverData object.
	 *
	 * @param parent parent of newly created element
	 * @return constructed XML element
	 */
	public Element getElement(final Document parent) {
		final DOMUtils.ElementBuilder elementBuilder = new DOMUtils.ElementBuilder(parent, ROOT_TAG);

		elementBuilder.child(ELEMENT_NAME_TAG, this.getElementName());
		if (this.getElementDef() != null) {
		    elementBuilder.child(ELEMENT_DEF_TAG, this.getElementDef());
		}
		elementBuilder.child(OPERATION_TYPE_TAG, this.getOperationType());
		elementBuilder.child(TOTAL_FLIGHTS_TAG, Integer.toString(this.getTotalFltNumb()));
		elementBuilder.child(TOTAL_AFFECTED_FLIGHTS_TAG, Integer.toString(this.getTotalAffectedFltNumb()));
		elementBuilder.child(STACK_VALUE_TAG, Integer.toString(this.getStackValue()));
		elementBuilder.child(STACK_AAR_TAG, Integer.toString(this.getStackAar()));

		elementBuilder.child(TOTAL_DELAY_TAG, this.getTotalDelayArray());
		elementBuilder.child(MAX_DELAY_TAG, this.getMaxDelayArray());
		elementBuilder.child(MIN_DELAY_TAG, this.getMinDelayArray());
		elementBuilder.child(AVG_DELAY_TAG, this.getAvgDelayArray());

		elementBuilder.child(DEMAND_TABLE_N_POINTS_TAG, Integer.toString(this.getDmdTblDataNumb()));
		elementBuilder.child(DEMAND_TABLE_ETA_TAG, this.getETAArray());
		elementBuilder.child(DEMAND_TABLE_DELAY_TAG, this.getDelayArray());
		elementBuilder.child(DEMAND_TABLE_TARGET_DELAY_TAG, this.getTargetDelayArray());
		elementBuilder.child(DEMAND_TABLE_ORIG_DEMAND_TAG, this.getDemandArray());
		elementBuilder.child(DEMAND_PEAK_TABLE_TAG, this.getPeakDemandArray());
		elementBuilder.child(DEMAND_TABLE_AAR_TAG, this.getAARArray());
		elementBuilder.child(POPUP_FACTOR_TAG, this.getPopupArray());
		elementBuilder.child(POPUP_RESERVE_TAG, this.getPopupReserveArray());
		elementBuilder.child(AFFECTED_FLIGHTS_TAG, this.getAffectedFltArray());
		elementBuilder.child(DEMAND_TABLE_UNASSIGNED_SLOT_COUNT_TAG, this.getUnassignedSlotsArray());
		elementBuilder.child(START_TIME_TAG, BaseParam.getTimeString(this.getStartTimeInMillis()));
		elementBuilder.child(END_TIME_TAG, BaseParam.getTimeString(this.getEndTimeInMillis()));
		elementBuilder.child(REPORT_TIME_TAG, BaseParam.getTimeString(this.getReportTimeInMillis()));
		elementBuilder.child(DELAY_MODE_TAG, this.delayMode.name());

		return elementBuilder.getElement();
	}

	/**
	 * Load the CoverData object from an element. If the element does not
	 * represent a valid CoverData, an IllegalArgumentException will be thrown.
	 *
	 * @param element XML template to be loaded
	 * @throws IllegalArgumentException if the document element is not "Cover_Data"
	 */
	public void loadElement(final Element element) throws IllegalArgumentException {
		if (!element.getTagName().equals(ROOT_TAG)) {
			throw new IllegalArgumentException("CoverData.loadElement: element is not Cover_Data");
		}

		for (Iterator iter = DOMUtils.childIterator(element); iter.hasNext();) {
			final Element child = (Element) iter.next();
			final String tagName = child.getTagName();
			final String text = DOMUtils.getText(child);

			try {
				if (tagName.equals(ELEMENT_NAME_TAG)) {
		        	setElementName(text);
		        } else if (tagName.equals(ELEMENT_DEF_TAG)) {
                    setElementDef(text);
                } else if (tagName.equals(OPERATION_TYPE_TAG)) {
					setOperationType(text);
				} else if (tagName.equals(TOTAL_FLIGHTS_TAG)) {
					setTotalFltNumb(Integer.parseInt(text));
				} else if (tagName.equals(TOTAL_AFFECTED_FLIGHTS_TAG)) {
					setTotalAffectedFltNumb(Integer.parseInt(text));
				} else if (tagName.equals(STACK_VALUE_TAG)) {
					setStackValue(Integer.parseInt(text));
				}  else if (tagName.equals(STACK_AAR_TAG)) {
					setStackAar(Integer.parseInt(text));
				}  else if (tagName.equals(AFFECTED_FLIGHTS_TAG)) {
					setAffectedFltArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(TOTAL_DELAY_TAG)) {
					setTotalDelayArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(MAX_DELAY_TAG)) {
					setMaxDelayArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(MIN_DELAY_TAG)) {
					setMinDelayArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(AVG_DELAY_TAG)) {
					setAvgDelayArray(BaseParam.getDoubleArrayFromElement(child));
				} else if (tagName.equals(DEMAND_TABLE_N_POINTS_TAG)) {
					setDmdTblDataNumb(Integer.parseInt(text));
				} else if (tagName.equals(DEMAND_TABLE_ETA_TAG)) {
					setETAArray(BaseParam.getTimeInMillisArrayFromElement(child));
				} else if (tagName.equals(DEMAND_TABLE_DELAY_TAG)) {
					setDelayArray(BaseParam.getDoubleArrayFromElement(child));
				} else if (tagName.equals(DEMAND_TABLE_TARGET_DELAY_TAG)) {
					setTargetDelayArray(BaseParam.getDoubleArrayFromElement(child));
				} else if (tagName.equals(DEMAND_TABLE_ORIG_DEMAND_TAG)) {
					setDemandArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(DEMAND_PEAK_TABLE_TAG)) {
					setPeakDemandArray(BaseParam.getByteArrayFromElement(child));
				} else if (tagName.equals(DEMAND_TABLE_AAR_TAG)) {
					setAARArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(POPUP_FACTOR_TAG)) {
				    setPopupArray(BaseParam.getIntArrayFromElement(child));
	            } else if (tagName.equals(POPUP_RESERVE_TAG)) {
	                 setPopupReserveArray(BaseParam.getBigDecimalArrayFromElement(child));
				} else if (tagName.equals(DEMAND_TABLE_UNASSIGNED_SLOT_COUNT_TAG)) {
					setUnassignedSlotsArray(BaseParam.getIntArrayFromElement(child));
				} else if (tagName.equals(START_TIME_TAG)) {
					setStartTime(BaseParam.getTimeInMillis(text));
				} else if (tagName.equals(END_TIME_TAG)) {
					setEndTime(BaseParam.getTimeInMillis(text));
				} else if (tagName.equals(REPORT_TIME_TAG)) {
					setReportTime(BaseParam.getTimeInMillis(text));
				} else if (tagName.equals(DELAY_MODE_TAG)) {
                    // valueOf throws IllegalArgumentException for an unknown mode name.
                    delayMode = BaseParam.DelayMode.valueOf(text);
                } else {
					// Unknown child tags are rejected, not ignored.
					throw new IllegalArgumentException("CoverData.loadElement: unrecognized element \"" +
							tagName + "\"");
				}
			} catch (ParseException exception) {
				throw new IllegalArgumentException(": CoverData.loadElement: " + tagName +
						": malformed date: \"" + text + "\": " + exception.toString());
			} catch(NumberFormatException exception) {
				throw new IllegalArgumentException(": CoverData.loadElement: " + tagName +
						": malformed number: \"" + text + "\": " + exception.toString());
			}
		}
	}

	/**
	 * Returns the tag for the root element.
	 * This is assumed to be "Cover_Data".
	 *
	 * @return the tag for the root element
	 */
	public static String getRootTag() {
		return ROOT_TAG;
	}


	/**
	 * Creates representation of the CoverData object in a new DOM Document object.
	 *
	 * @return the new DOM document object
	 */
	public Document createDocument() {
		final Document doc = DOMUtils.newDocument();
		doc.appendChild(this.getElement(doc));
		return doc;
	}

	/**
	 * Creates an XML document containing the CoverData information.
	 *
	 * @param filename path of the file to write
	 * @throws IOException if an IO error occurs
	 */
	public void writeDocument(final String filename) throws IOException {
		//Save to the XML document
		final FileOutputStream fout = new FileOutputStream(filename);
		// The output is written as ISO-8859-1 with indentation.
		final OutputFormat format = new OutputFormat("XML","ISO-8859-1",true);
		final XMLSerializer xmlSer = new XMLSerializer(fout,format);
		xmlSer.asDOMSerializer();
		xmlSer.serialize(this.createDocument().getDocumentElement());
		// The stream is not closed when serializing throws.
		fout.close();
	}

	/**
	 * Get the affected flight array of the CoverData object
	 * @return integer array containing the number of affected flight
	 */
	public int[] getAffectedFltArray() {
		return mTblAff;
	}

	/**
	 * Get the total delay array of the CoverData object
	 * @return integer array containing the total delay of the CoverData
	 */
	public int[] getTotalDelayArray() {
		return mTotalDelay;
	}

	/**
	 * Get the maximum delay array of the CoverData object
	 * @return integer array containing the maximum delay of the CoverData
	 */
	public int[] getMaxDelayArray() {
		return mMaxDelay;
	}

	/**
	 * Get the minimum delay array of the CoverData object
	 * @return integer array containing the minimum delay of the CoverData
	 */
	public int[] getMinDelayArray() {
		return mMinDelay;
	}

	/**
	 * Get the average delay array of the CoverData object
	 * @return double array containing the average delay of the CoverData
	 */
	public double[] getAvgDelayArray() {
		return mAvgDelay;
	}

	/**
	 * Get the ETA array of the CoverData object
	 * @return long array containing the ETA of the CoverData
	 */
	public long[] getETAArray() {
		return mTblEta;
	}

	/**
	 * Get the ground delay array of the CoverData object
	 * @return double array containing the ground delay of the CoverData
	 */
	public double[] getDelayArray() {
		return mTblDly;
	}


	/**
     * Get the target ground delay array of the CoverData object
     * @return double array containing the target ground delay of the CoverData
     */
	public double[] getTargetDelayArray() {
		return mTblTgtDly;
	}

	/**
	 * Get the original demand array of the CoverData object
	 * @return integer array containing the demand of the CoverData
	 */
	public int[] getDemandArray() {
		return mTblDmd;
	}

	/**
	 * Get the peak demand array of the CoverData object
	 * @return byte array containing the peak demand of the CoverData
	 */
	public byte[] getPeakDemandArray() {
		return mTblPeakDmd;
	}


	/**
	 * Get the AAR array of the CoverData object
	 * @return integer array containing the AAR of the CoverData
	 */
	public int[] getAARArray() {
		return mTblAar;
	}

	 /**
     * Gets the RBT popup factors.
     *
     * @return an integer array containing the popup factors of the CoverData.
     */
    protected int[] getPopupArray() {
        return popFactor;
    }

    /**
     * Gets the RBT popup reserve rates.
     *
     * @return the popup reserve rate array of the CoverData.
     */
    protected BigDecimal[] getPopupReserveArray() {
        return popReserve;
    }

	/**
	 * Get the unassigned slot array of the CoverData.
	 *
	 * @return integer array containing the unassigned slot of the CoverData.
	 */
	public int[] getUnassignedSlotsArray() {
		return mTblUnassigned;
	}

	/**
	 * Is airspace element.
	 *
	 * @return <code>true</code> element is airspace.
	 */
	public boolean isAirspace() {
	    return isAirspace;
	}

	/**
     * Is delay mode is DAS?
     *
     * @return <code>true</code> if delay mode is DAS.
     */
    public boolean isDasDelayMode() {
        return (delayMode == BaseParam.DelayMode.DAS);
    }

    /**
     * Is delay mode is UDP?
     *
     * @return <code>true</code> if delay mode is UDP.
     */
    public boolean isUdpDelayMode() {
        return (delayMode == BaseParam.DelayMode.UDP);
    }

	/***********************************************************
	 * <p>
	 * Setters below.
	 * </p>
	 ***********************************************************/


	/**
	 * Set the affected flight array of the CoverData object
	 * @param affFlts integer array containing the number of affected flight
	 */
	public void setAffectedFltArray(final int[] affFlts) {
		mTblAff = affFlts;
	}

	/**
	 * Set the total delay array of the CoverData object
	 * @param totalDelay the total delay of the CoverData to set
	 */
	protected void setTotalDelayArray(final int[] totalDelay) {
		mTotalDelay = totalDelay;
	}

	/**
	 * Set the maximum delay array of the CoverData object
	 * @param maxDelay integer array containing the max delay of the CoverData to set
	 */
	protected void setMaxDelayArray(final int[] maxDelay) {
		mMaxDelay = maxDelay;
	}

	/**
	 * Set the minimum delay array of the CoverData object
	 * @param minDelay integer array containing the minimum delay of the CoverData to set
	 */
	protected void setMinDelayArray(final int[] minDelay) {
		mMinDelay = minDelay;
	}

	/**
	 * Set the average delay array of the CoverData object
	 * @param avgDelay double array containing the average delay of the CoverData to set
	 */
	protected void setAvgDelayArray(final double[] avgDelay) {
		mAvgDelay = avgDelay;
	}

	/**
	 * Set the ETA array of the CoverData object
	 * @param eta long array containing the ETA of the CoverData to set
	 */
	protected void setETAArray(final long[] eta) {
		mTblEta = eta;
	}

	/**
	 * Set the ground delay array of the CoverData object
	 * @param delay double array containing the ground delay of the CoverData to set
	 */
	protected void setDelayArray(final double[] delay) {
		mTblDly = delay;
	}


	/**
     * Set the target ground delay array of the CoverData object
     * @param delay double array containing the target ground delay of the CoverData to set
     */
    protected void setTargetDelayArray(final double[] delay) {
        mTblTgtDly = delay;
    }

	/**
	 * Set the demand array of the CoverData object
	 * @param demand integer array containing the demand of the CoverData to set
	 */
	protected void setDemandArray(final int[] demand) {
		mTblDmd = demand;
	}

	/**
	 * Set the peak demand array of the CoverData object
	 * @param peakDemand byte array containing the peak demand of the CoverData to set
	 */
	protected void setPeakDemandArray(final byte[] peakDemand) {
		mTblPeakDmd = peakDemand;
	}

	/**
	 * Set the AAR array of the CoverData object
	 * @param aar integer array containing the AAR of the CoverData to set
	 */
	protected void setAARArray(final int[] aar) {
		mTblAar = aar;
	}

	/**
     * Set the RBT popup factor integer array of the CoverData object
     * @param popFactor integer array containing the stored popup factor information.
     */
    protected void setPopupArray(final int[] popFactor) {
        this.popFactor = popFactor;
    }

    /**
     * Set the RBT popup reserve rate array of the CoverData object
     * @param popReserve array containing the stored popup reserve rate information.
     */
    protected void setPopupReserveArray(final BigDecimal[] popReserve) {
        this.popReserve = popReserve;
    }

	/**
	 * @param unassigned integer array containing the unassigned slot of the CoverData to set.
	 */
	protected void setUnassignedSlotsArray(final int[] unassigned) {
		this.mTblUnassigned = unassigned;
	}

	/**
	 * @param start start time of model construction period to set.
	 */
	protected void setStartTime(final long start) {
		this.mStart = start;
	}

	/**
	 * @param end end time of model construction period to set.
	 */
	protected void setEndTime(final long end) {
		this.mEnd = end;
	}

	/**
	 * @param reportTime report time to set.
	 */
	protected void setReportTime(final long reportTime) {
		this.mReportTime = reportTime;
	}

	/**
	 * To get all keywords stored by B6 map.
	 *
	 * @return the B6 keywords.
	 */
	protected Set <String> getB6Keywords() {
		return mB6Map.keySet();
	}
	/**
	 * for a particular B6 keyword get the flight list.
	 *
	 * @param s the B6 keyword.
	 * @return the flights stored under the keyword.
	 */
	protected List<FSMFlightRecord> getB6FltList(final String s) {
		return mB6Map.get(s);
	}
	/**
	 * To get all keywords stored by B8 map
	 *
	 * @return the B8 keywords.
	 */
	protected Set <String> getB8Keywords() {
		return mB8Map.keySet();
	}

	/**
	 * for a particular B8 keyword get the flight list.
	 *
	 * @param s the B8 keyword.
	 * @return the flights stored under the keyword.
	 */
	protected List<FSMFlightRecord> getB8FltList(final String s) {
		return mB8Map.get(s);
	}

	/**
	 * Set the current size of the demand table.
	 *
	 * @param tblSize the size of demand table (does not include padding).
	 */
	public void setDmdTblDataNumb(final int tblSize) {
	    this.mNP = tblSize;
	}

	/**
	 * For given <code>BaseModel</code> generate FADT report and cache it
	 * in the string.
	 *
	 * @param model baseModel for which FADT report is required.
	 * @throws BadModelInputException if the B6 section contains no flights.
	 */
	protected void constructFadtData(final BaseModel model) throws BadModelInputException {
        final ArrivalAirport apt = model.getAirport();

        final int opType = model.getControlParam().getOperationType();
        BaseParam cParam = model.getControlParam();
        Iterator<FSMFlightRecord> iter = apt.getArrFltQ().getFlights().iterator();
        FSMFlightRecord flight = null;
		GdpAnalysis modelOp = null;
		GdpParam param = null;
		boolean applyBeta = false;

		elementName = apt.getElementName();
        mOpType = BaseModel.getOperationTypeString(opType);

        if (apt.getElementType().isAirspace()) {
            try {
                elementDef = apt.getElementDef().serializeXML();
            } catch (IOException e) {
                // ignore this problem and set element definition to empty.
                elementDef = "";
            }
        }

        mB6Map.clear();
        mB8Map.clear();

        // determine whether beta should be used later on.
        if (opType == BaseModel.AFP || opType == BaseModel.RBS || opType == BaseModel.RBS2) {
        		modelOp = (GdpAnalysis) model;
        		param = modelOp.getGdpParam();
        		applyBeta = param.getDelayMode() != BaseParam.DelayMode.DAS;
        }

       	while (iter.hasNext()) {
            flight = iter.next();

            // If delay elements don't match, ignore this flight.
            if (!flight.getCtlElem().equals(elementName)) {
                continue;
            }

            // Skip to next flight if flight is uninteresting.
            if (opType == BaseModel.AFP || opType == BaseModel.RBS ||
            	opType == BaseModel.RBS2) {
				if (flight.isFltRemoveCancelled()) {
					// A flight removed by cancellation is looked up in the saved airport, because
					// its slot is recorded there. It is listed under ZZZ only if that slot is at
					// or after the program start.
					FSMFlightRecord flt = modelOp.getSavedAirport().getArrFltQ().getFlight(
							flight.getEtmsID(), flight.getORIG(), flight.getDEST(),
							flight.getIGTDInMillis());
					if (flt != null && flt.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					    // add to the fadt list only if removed flight was issue for
					    // affected time range.
					    long startTime = param.getStartTimeInMillis();
					    if (flt.getSlotTimeInMillis() >= startTime) {
					    	putFlightInB6(flt, true);
						}
					}
                    continue;
				}

                // don't put cancelled flights into B6 or B8 lists
                if (applyBeta && flight.isFltCancelled() && !flight.getSubFlag())
                    continue;
            }

			if (flight.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
					(opType == BaseModel.GS && (!flight.getCtlType().equals("GS") || flight.isActive()))) {
			    continue;
			}


            // Read and set CTD to 09:01 from 09:00
            if(flight.getCTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
                FlightTime ctd = flight.getCTD();
                // A CTD displayed as 0900 is moved to 0901. This updates the flight record itself,
                // not a copy.
                if(ctd.dispHHMM() == 900) {
                    ctd.add(Calendar.MINUTE, 1);
                    flight.setCTD(ctd.getTimeInMillis());
                }
            }

			if (!flight.getETAPrefix().equals("A")) {
    			if (!flight.isMilitaryFlight()) {
    				putFlightInB8(flight);
    			}

			    putFlightInB6(flight, false);
			}
		}

       	// do this step if GS, GDP, or AFP
        if (opType == BaseModel.AFP || opType == BaseModel.RBS ||
        	opType == BaseModel.RBS2 || opType == BaseModel.GS) {

        	// handle purged flights as the process is similar
        	Collection<FSMFlightRecord> purged;
        	if (opType == BaseModel.GS) {
        		// A GS model is cast to GroundStop. The other types in this branch are
        		// cast to GdpAnalysis.
        		purged = ((GroundStop) model).getPurgedFlights();
        	} else {
        		purged = ((GdpAnalysis) model).getPurgedFlights();
        	}

        	if (purged != null && purged.size() > 0) {
                ArrivalAirport savedAirport = model.getSavedAirport();
                for (Iterator<FSMFlightRecord> iter2 = purged.iterator(); iter2.hasNext();) {
                    FSMFlightRecord purgedFlight = iter2.next();
                    // Only purged flights that no longer have a CTD are listed. Both the saved
                    // copy and the live record are marked, so the line prints as PURGED.
                    if (purgedFlight.getCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
                        FSMFlightRecord flt = savedAirport.getArrFltQ().getFlight(
                                purgedFlight.getEtmsID(), purgedFlight.getORIG(), purgedFlight.getDEST(),
                                purgedFlight.getIGTDInMillis());
                        // list the saved flight only if it had an assigned slot.
                        if (flt != null && flt.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
                            flt.setFltToBePurged(true);
                            purgedFlight.setFltToBePurged(true);
                            putFlightInB6(flt, true);
                        }
                    }
                }
        	}
        }

    	sortMap(mB6Map);
        sortMap(mB8Map);

        // filterData runs after both lists are built and before the text is written, so the stack
        // values it clears do not reach later users.
        filterData(model);

        // filtering is done, let's now create fadt string
        createFadtString(model, cParam);

        // The maps are cleared after the text is built, because only fadtString is kept
        // afterwards.
        mB6Map.clear();
        mB8Map.clear();
	}

	/**
	 * To generate fadt string for compress slots model.
	 *
	 * @param cParam the compress slots parameter.
	 * @param gdpParam the GDP parameter used for the scope blocks.
	 * @param unassigned the unassigned slots.
	 * @param apt the airport.
	 */
	protected void createCompressSlotsFadtString(final CompSlotsParam cParam, final GdpParam gdpParam,
			final List<SlotInfo> unassigned, final ArrivalAirport apt) {
        final StringBuffer fadt = new StringBuffer();

        final boolean isAirspace = apt.isAirspace();
        if (isAirspace) {
            try {
                elementDef = apt.getElementDef().serializeXML();
            } catch (IOException e) {
                // ignore this problem and set element definition to empty.
                elementDef = "";
            }
        }

        fadt.append(constructFADTParamBlock(cParam));
        fadt.append(constructFADTUnassignSlotBlock(unassigned));
        fadt.append(constructFADTScopeBlocks(gdpParam));

        final String header;
        if (isAirspace) {
            header = APT_B6_B8_HEADER.replaceFirst("ERTA  ", "EENTRY");
        } else {
            header = APT_B6_B8_HEADER;
        }

        fadt.append("\n        " + "B6 LIST REPORT\n");
        fadt.append("\n    DEP CNTR  ").append("ZZZ").append('\n');
        fadt.append(header);
        fadt.append("-\n");

        fadtString = fadt.toString();
	}

	/**
	 * Create FADT string that is used to generate a file.
	 *
	 * @param model the base model.
	 * @param param model's parameter.
	 * @throws BadModelInputException if the B6 section contains no flights.
	 */
	protected void createFadtString(final BaseModel model, final BaseParam param) throws BadModelInputException {
        final StringBuffer fadt = new StringBuffer();
        final NumberFormat formatter = NumberFormat.getInstance();
        final int opType = param.getOperationType();
        final ArrivalAirport apt = model.getAirport();

        final boolean isAirspace = apt.isAirspace();

        fadt.append(constructFADTParamBlock(param));

        switch (opType) {
            case BaseModel.RBS:
            case BaseModel.RBS2:
            case BaseModel.COMP:
            case BaseModel.ADJ:
            case BaseModel.GS:
            case BaseModel.AFP:
                // unassigned slots are listed only for non-DAS delay modes and never for GS
                if (!(param.getDelayMode() == BaseParam.DelayMode.DAS) && opType != BaseModel.GS) {
                    List<SlotInfo> unasgn = apt.getUnassignedSlotList().getSlotList();
                    fadt.append(constructFADTUnassignSlotBlock(unasgn));
                }
                if (opType != BaseModel.GS) {
                	GdpParam gdpParam = null;
                	switch (opType) {
                		case BaseModel.RBS:
                		case BaseModel.RBS2:
                		case BaseModel.AFP:
                			gdpParam = (GdpParam) param;
                		break;

                		case BaseModel.COMP:
                		case BaseModel.ADJ:
                			// COMP and ADJ take their scope from the airport's actual GDP
                			// parameters. A missing parameter throws.
                			gdpParam = (GdpParam) apt.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
        	    		break;

                		default:
                			break;
                	}
                	if (gdpParam == null) {
        	    		throw new IllegalStateException("No proper param for FADT.");
                	}
                	fadt.append(constructFADTScopeBlocks(gdpParam));
                }
                if (opType != BaseModel.GS) {
                    fadt.append("\nSTART_DAS\n");

                    formatter.setMinimumIntegerDigits(3);
                    // Only the quarters between the program's start and end indexes are written. A
                    // delay is capped at 999 so that it fits the three-digit field.
                    for (int i = startIndex; i <= endIndex; i++) {
                        FlightTime ft = new FlightTime(mTblEta[i]);
                        int delay = (int) mTblDly[i];
                        if (delay > 999) {
                            delay = 999;
                        }
                        fadt.append(' ').append(ft.toString("ddHHmm")).append(' ').append(
                                formatter.format(delay)).append('\n');
                    }
                    fadt.append("END_DAS\n");
                }

                // now add B6 list for all opType.
                final String header;
                if (isAirspace) {
                    header = APT_B6_B8_HEADER.replaceFirst("ERTA  ", "EENTRY");
                } else {
                    header = APT_B6_B8_HEADER;
                }

                // if B6 list is not empty
                fadt.append("\n        " + "B6 LIST REPORT\n");
                if (!getB6Keywords().isEmpty()) {
                    for (String key : getB6Keywords()) {
                		Iterator<FSMFlightRecord> iter = getB6FltList(key).iterator();
                        fadt.append("\n    DEP CNTR  ").append(key).append('\n');
                        fadt.append(header);
                        // removed cancelled flights of GDP type programs are printed as REMOVED.
                        while (iter.hasNext()) {
                            FSMFlightRecord flight = iter.next();
                            // The && is evaluated before the ||. Outside GDP types, every flight
                            // prints normally. Within GDP types, only flights removed by
                            // cancellation print as REMOVED.
                            if (opType != BaseModel.AFP && opType != BaseModel.RBS
                            		&& opType != BaseModel.RBS2 || !flight.isFltRemoveCancelled()) {
                            	fadt.append(formatFadtFltLine(flight, elementName,
                            			determineExemption(flight, opType), false, false));
                            } else {
                            	fadt.append(formatFadtFltLine(flight, elementName,
		                                determineExemption(flight, opType), true, false));
                            }
                        }
                    }

                    fadt.append("\n        " + "B8 LIST REPORT\n");
                    if (!getB8Keywords().isEmpty()) {
                        for (String key : getB8Keywords()) {
                            Iterator<FSMFlightRecord> iter = getB8FltList(key).iterator();
                            fadt.append("\n     AIRLINE  ").append(key).append('\n');
                            fadt.append(header);
                            while (iter.hasNext()) {
                                FSMFlightRecord flight = iter.next();
                                fadt.append(formatFadtFltLine(flight, elementName,
                                        determineExemption(flight, opType), false, false));
                            }
                        }

                    } else {
                        SysInfo.logAlert(64, "B8 and B9 sections of the FADT are empty.");
                    }

                    fadt.append("\n        " + "B9 LIST REPORT\n");
                    for (String key : getB8Keywords()) {
                        Iterator<FSMFlightRecord> iter = getB8FltList(key).iterator();
                        fadt.append("\n     AIRLINE  ").append(key).append('\n');
                        fadt.append(APT_B9_HEADER);
                        while (iter.hasNext()) {
        					FSMFlightRecord flight = iter.next();
        					fadt.append(formatFadtFltLine(flight, elementName,
        							determineExemption(flight, opType), false, true));
                        }
                    }

                } else {
                    // if the B6 list is empty
                    SysInfo.logEvent(64, "B6 section of the FADT is empty.");
                    // An empty B6 list aborts the whole report, and fadtString is left unchanged.
                    throw BadModelInputException.NO_INCLUDED_FLIGHTS;
                }
                break;
        }
        fadtString = fadt.toString();
	}

	/**
	 * Create a list of center that are complimentary to the center in given list.
	 *
	 * @param centers list of centers that should be excluded.
	 * @return the list of centers that are complimentary to given list.
	 */
	protected static Collection<String> deriveComplimentCenters(final Collection<String> centers) {
	    Collection<String> centerList = CenterInfoDB.instance().getCountryCenterList("USA");
	    // This relies on getCountryCenterList returning a list that can be modified. The centers
	    // "ZZZ" and the given ones are then removed from it.
	    centerList.addAll(CenterInfoDB.instance().getCountryCenterList("CDN"));
	    centerList.remove("ZZZ");
	    centerList.removeAll(centers);
	    return centerList;
	}

	 /**
     * Loads flight data from the model's <code>ArrivalAirport</code> and computes the
     * demand table and delay data.
     *
     * @param model the model whose parameter and airport are used.
     */
    protected void loadAirportData(final BaseModel model) {
        final BaseParam params = model.getControlParam();
        final int opType = model.getOperationType();
        final ArrivalAirport apt = model.getAirport();

        // check all flights in the list and determine which flights need to be processed further.
        List<TimedDelay> unsortedDelay = new ArrayList<TimedDelay>();

        initialize(params, apt);

        constructDelayList(unsortedDelay, opType, apt);
        computeDasDelay(model, unsortedDelay);
    }

    /**
     * Computes the general delay statistics.
     *
     * @param inclFlights included flights.
     * @param exclFlights excluded flights.
     * @param cutoffTime flights with CTA after this time count towards the stack.
     * @param isCompAhdEnabled whether compression-ahead delay is used.
     * @param i index to data table.
     * @param apt the airport.
     */
    protected void calGeneralStats(final List<FSMFlightRecord> inclFlights,
            final List<FSMFlightRecord> exclFlights, final long cutoffTime,
            final boolean isCompAhdEnabled, final int i, final ArrivalAirport apt) {
        int stackValue = 0;
        int totalDelay = 0;
        int minDelay = 9999;
        int maxDelay = 0;
        int affFlights;
        // totalFlights and affFlights both start at the number of included flights. Open slots,
        // dropouts and popup holders are removed from both. Cancelled flights are removed only
        // from the affected count.
        int totalFlights = affFlights = inclFlights.size();
        long delay;
        int intdelay;

        for (FSMFlightRecord flt : inclFlights) {
            // for totals need to exclude those slots which does not have any assigned
            // slots or those flights which are cancelled.
            if (flt.isFltOpenSlot() || flt.isFltDropoutNotCancelled() || flt.isPopupHolderFlight()) {
                totalFlights--;
                affFlights--;
                continue;
            } else if (flt.isFltCancelled()) {
                affFlights--;
                continue;
            }

            if (isCompAhdEnabled) {
                delay = flt.compAhdDelayInMillis();
            } else {
                delay = flt.getProgramDelayInMillis();
            }

            // convert delay to minutes
            intdelay = (int) (delay / 60000L);

            totalDelay += intdelay;
            // Negative delays still add to the total but are ignored for max and min. A min left
            // at 9999 means no flight had a non-negative delay, so it is reported as 0.
            if (intdelay >= 0) {
                if (intdelay > maxDelay) {
                    maxDelay = intdelay;
                }

                if (intdelay < minDelay) {
                    minDelay = intdelay;
                }
            }

            if (flt.getCTAInMillis() > cutoffTime) {
                stackValue++;
            }
        }

        totalFlights += exclFlights.size();
        for (FSMFlightRecord flt : exclFlights) {
            // for totals need to exclude those slots which does not have any assigned
            // slots or those flights which are cancelled.
            if (flt.isFltOpenSlot() || flt.isFltDropoutNotCancelled()) {
                totalFlights--;
            } else if (!flt.isFltCancelled() && flt.getCTAInMillis() > cutoffTime) {
                stackValue++;
            }
        }

        mTotalFlts = totalFlights;
        mAffFlts = affFlights;
        mMaxDelay[i] = maxDelay;

        if (minDelay == 9999) {
            minDelay = 0;
        }
        mMinDelay[i] = minDelay;
        mTotalDelay[i] = totalDelay;
        mStackValue = stackValue;
        if (affFlights > 0) {
            mAvgDelay[i] = totalDelay / (double)affFlights;
        } else {
            mAvgDelay[i] = 0;
        }
    }

    /**
     * Calculate the compression delay.
     *
     * @param flightList List of <code>FsmFlightRecord</code> objects.
     * @param i index to data table.
     */
    protected void calculateCompDelay(final List flightList, final int i) {
    	final Iterator iterator = flightList.iterator();
    	int programDelay;

        mTotalDelay[i] = 0;
        mMaxDelay[i] = 0;
  	  	mMinDelay[i] = 9999;
  	  	mTotalFlts = flightList.size();
  	  	mAffFlts = 0;

  	  	while (iterator.hasNext()) {
    		final FSMFlightRecord currentFlight = (FSMFlightRecord)iterator.next();

  	  	    if (i == AFTER) {
  	  	        // In the AFTER pass, a flight counts as affected when its CTA differs from its
  	  	        // pre-compression CTA.
  	  	        if (currentFlight.getCTAInMillis() != currentFlight.getPreCompCtaInMillis()) {
                    mAffFlts++;
  	  	        }
  	  	    }

  	  		programDelay = currentFlight.getProgramDelay();

  	  		/** accumulate the total delay */
  	  		mTotalDelay[i] += programDelay;

  	  		/** find maximum delay */
  	  		if (programDelay >= 0) {
  	  			if (programDelay > mMaxDelay[i]) {
  	  				mMaxDelay[i] = programDelay;
  	  			}
  	  			/** find minimum delay */
  	  			if (programDelay < mMinDelay[i]) {
  	  				mMinDelay[i] = programDelay;
  	  			}
  	  		}
  	  	}

  	  	/** if there is no delay for any flight, set the min delay to zero */
        if (mMinDelay[i] == 9999) {
            mMinDelay[i] = 0;
        }

        if (mTotalFlts > 0) {
            // Compression averages over all listed flights, not over affected ones.
            mAvgDelay[i] = mTotalDelay[i] / (double)mTotalFlts;	/** find average delay */
        } else {
            mAvgDelay[i] = 0;
        }
    }

    /**
     * Calculate FA delay.
     *
     * @param apt airport containing flight list to be searched.
     * @param i index to data table.
     */
    protected void calculateFaDelay(final ArrivalAirport apt, final int i) {
        int affFlts = 0;
    	int totalFlts = 0;
    	int programDelay;

        int totalDelay = 0;
        int maxDelay = 0;
        int minDelay = 9999;

        for (FSMFlightRecord currentFlight : apt.getArrFltQ().getFlights()) {
            // don't count flights which table editor stripped
            if (currentFlight.isExcluded()) {
                continue;
            } else {
                totalFlts++;
            }

            // disregard cancelled, dropout and exempt flights
            if (currentFlight.isFltCancelled() || currentFlight.isFltDropout()
                    || !currentFlight.isNotExempt()) {
                continue;
            }

            affFlts++;

            programDelay = currentFlight.getProgramDelay();

            // Negative program delays are left out of the total, unlike in calGeneralStats.
            if (programDelay >= 0) {
                 // update total, max and min delays
                totalDelay += programDelay;

                if (programDelay > maxDelay) {
                    maxDelay = programDelay;
                }
                if (programDelay < minDelay) {
                    minDelay = programDelay;
                }
            }
        }

        mTotalFlts = totalFlts;
        mAffFlts = affFlts;
        mMaxDelay[i] = maxDelay;

        // if there is no delay set the minimum delay to zero
        if (minDelay == 9999) {
            minDelay = 0;
        }
        mMinDelay[i] = minDelay;
        mTotalDelay[i] = totalDelay;
        mStackValue = 0;

        if (affFlts != 0) {
            mAvgDelay[i] = totalDelay / (double)affFlts;
        } else {
            mAvgDelay[i] = 0;
        }
    }

    /**
	 * Initialize the <code>Model</code> object.  Set the start and end times, element type,
	 * and other basic data values.
	 *
	 * @param params the <code>Param</code> object used by the modeled operation.
	 * @param apt the <code>ArrivalAirport</code> data.
	 */
	private void initialize(final BaseParam params, final ArrivalAirport apt) {
		this.delayMode = params.getDelayMode();

	    // get the NP based on the start and end times.
		params.updateCumulativeTimes(apt);
		isAirspace = apt.isAirspace();
	    mStart = params.getCumulativeStartTimeInMillis();
		mEnd = params.getCumulativeEndTimeInMillis();
		FlightTime startTime = new FlightTime(mStart);
		FlightTime endTime = new FlightTime(mEnd);
		// This is the quarter within the hour, 0 to 3. For example, a start at 10:37 gives 2.
		startIndex = startTime.get(Calendar.MINUTE) / 15;
		endIndex = endTime.get(Calendar.MINUTE) / 15;

		// truncate out minutes, seconds, and millis.
		startTime.set(Calendar.MILLISECOND, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MINUTE, 0);

		endTime.set(Calendar.MILLISECOND, 0);
		endTime.set(Calendar.SECOND, 0);
		// The end is pushed to the last quarter of its hour, so the table always covers whole
		// hours.
		endTime.set(Calendar.MINUTE, 45);

		mNP = (int) ((endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 60000L);
		// This is the number of quarters from the start hour's :00 through the end hour's :45,
		// inclusive. For example, 10:00 to 12:45 is 165 minutes, which gives 1 + 11 = 12 quarters.
		mNP = 1 + mNP/15;

		/** initialize the ETA table */
		mTblEta = new long[mNP];

		/** initialize the delay table */
		mTblDly = new double[mNP];

		/** initialize the target delay table.
		 *  This will be different from actual delay table
		 *  for UDP and GAAP model input.
		 */
		mTblTgtDly = new double[mNP];

		/** initialize the demand table */
		mTblDmd = new int[mNP];
		mTblPeakDmd = new byte[mNP];

		/** initialize the AAR table */
		mTblAar = new int[mNP];

		/** initialize the popup tables */
		popFactor = new int[mNP];
		popReserve = new BigDecimal[mNP];

		/** initialize number of affected flight table */
		mTblAff = new int[mNP];

		/** initialize number of unassigned slot for each time interval */
		mTblUnassigned = new int[mNP];

		/** reset the endIndex */
		endIndex = mNP - (4 - endIndex);

		long time = startTime.getTimeInMillis();
		for (int i = 0; i < mNP; i++) {
			FlightTime ft = new FlightTime(time);
			int quarterHr = ft.get(Calendar.MINUTE)/15;
			mTblEta[i] = time;
			mTblDly[i] = 0;
			mTblTgtDly[i] = 0;
			mTblDmd[i] = 0;
			mTblUnassigned[i] = 0;
			if (params instanceof RatesParam) {
			    ProgramRate pRate = ((RatesParam) params).getProgramRate();
			    mTblAar[i] = pRate.getProgramRate15At(ft);
			    popFactor[i] = pRate.getPopupFactor15At(ft);
			    popReserve[i] = pRate.getPopupReserveRate15At(ft);
			} else {
	    		int index = apt.hourIndex(ft);
	    		mTblAar[i] = apt.getModelAAR15(index, quarterHr);
			    popFactor[i] = 0;
			    popReserve[i] = BigDecimal.ZERO;
			}
			mTblAff[i] = 0;
			// 900000 ms is 15 minutes, so mTblEta[i] is the start of quarter i.
			time += 900000L;
		}

		// now corresponding number for stack value
		FlightTime aftHour = endTime;
		aftHour.add(Calendar.HOUR_OF_DAY, 1);
	    if (params instanceof RatesParam) {
			mStackAar = ((RatesParam) params).getProgramRate().getProgramRate60At(aftHour);
		} else {
			final int hourInx = apt.hourIndex(aftHour);
			mStackAar = apt.getModelAAR60(hourInx);
		}
	}

    private void constructDelayList(final List<TimedDelay> unsortedDelay,
            final int opType, final ArrivalAirport apt) {
        final long startTime = mTblEta[0];
        final long endTime = mTblEta[mNP - 1] + 900000L;
        final Iterator<FSMFlightRecord> iter = apt.getArrFltQ().getFlights().iterator();
        FSMFlightRecord flight;
        // This holds per-minute counts over the whole table, 15 slots per quarter. Bytes wrap past
        // 127 flights in a single minute.
        final byte[] quarterDmd = new byte[mNP * 15];
        Arrays.fill(quarterDmd, (byte)0);

        long beta;
        int currIdx;

        while (iter.hasNext()) {
            flight = iter.next();
            if (flight.isFltCancelled() ||
                flight.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                flight.isFltDropout()) {
                continue;
            }
            
            // For models other than GDP type create a delay list but consider all flights.
            if (opType != BaseModel.RBS && opType != BaseModel.RBS2 && opType != BaseModel.AFP) {
            	beta = flight.getBETAInMillis();
            	// currIdx is the minute offset from the table start. Flights before the start give
            	// a negative index, and integer division rounds toward zero, so minutes -14 to -1
            	// map to quarter 0. The time check on the next lines excludes them.
            	currIdx = (int) ((beta - startTime)/60000L);
            	int minute = currIdx/15;
            	if (minute >= 0 && minute < mNP) {
            		if (beta >= startTime && beta < endTime) {
            			quarterDmd[currIdx]++;
                		mTblDmd[minute]++;
                		mTblAff[minute]++;
            		}
            	}
            	// The delay entry is added even when the time falls outside the table. The
            	// smoothing window can still pick it up as a neighbour.
            	unsortedDelay.add(new TimedDelay(currIdx, flight.getProgramDelay()));
            }

            else {
            	if (flight.isExcluded()) {
                    continue;
                }
            	
            	// For GDP-type programs, demand is counted by the pre-program ETA, while affected
            	// flights and delays are counted by BETA. Only non-exempt flights contribute
            	// delay.
            	final long eta = flight.getPreGdpEtaInMillis();
                currIdx = (int) ((eta - startTime)/60000L);
                int minute = currIdx/15;
                if (minute >= 0 && minute < mNP) {
                    if (eta >= startTime && eta < endTime) {
                        mTblDmd[minute]++;
                        quarterDmd[currIdx]++;
                    }
                }
            	
                if (flight.isNotExempt()) {
                	beta = flight.getBETAInMillis();
                	currIdx = (int) ((beta - startTime)/60000L);
                	minute = currIdx/15;
                	if (beta >= startTime && minute >= 0 && minute < mNP) {
                		if (beta >= startTime && beta < endTime) {
                    		mTblAff[minute]++;
                		}
                	}
                	unsortedDelay.add(new TimedDelay(currIdx, flight.getProgramDelay()));	
                }            	
            }
        }
        
        for (int i = 0; i < mNP; i++) {
			final int index = (i+1)*15;
			// The peak is the largest per-minute count within the quarter's 15 minutes.
			mTblPeakDmd[i] = quarterDmd[index - 15];

			for (int k = index-15; k < index; k++) {
				if (mTblPeakDmd[i] < quarterDmd[k]) {
					mTblPeakDmd[i] = quarterDmd[k];
				}
			}
        }

        if (unsortedDelay.size() > 0) {
            // The list is sorted by time index. computeDasDelay relies on this order for its early
            // break.
            Collections.sort(unsortedDelay);
        }
    }

    /**
     * Compute DAS delay.
     *
     * @param model the <code>BaseModel</code> whose program results are to be cached.
     * @param unsortedDelay the list of sorted delay.
     */
    private void computeDasDelay(final BaseModel model, final List<TimedDelay> unsortedDelay) {
        final BaseParam params = model.getControlParam();
        // the averaging window widens by one quarter on each side per pass until the
        // delay difference between adjacent quarters does not exceed the allowed delta.
        int increase = -1;
        final long startTime = mTblEta[0];
        int delayDelta = params.getMaxFADelayDelta();

        // reset the index to probable default value
        if (delayDelta < 1) {
            // A stored delta below 1 is replaced by the default and written back into params. This
            // changes the caller's parameter object.
            delayDelta = DEFAULT_MAX_FA_DELTA;
            params.setMaxFADelayDelta(delayDelta);
        }

        int maxDiff;
        do {
            maxDiff = 0;
            increase++;

            // Loop through each of quarters in the model and determine srt quarters.
            // The outer loop determines the srt quarter while the inner loop determines
            // the weighted average delay.
            for (int i = 0; i < mNP; i++) {
                double delay = 0;
                double totalDly = 0;
                double weight = 0;
                // From all the flights find the flights that lie the range
                // [srt, srt + minute in quarter]

                final int quarterStart = (int) ((mTblEta[i] - startTime)/60000L);

                final int quarterEnd = quarterStart + 14;
                // Each pass widens the averaging window by one quarter on each side. For example,
                // with increase 2 and quarter minutes 30 to 44, flights from minute 0 up to minute
                // 74 count toward this quarter's average.
                final int start = quarterStart - (15 * increase);
                final int end = quarterEnd + (15 * increase);

                for (TimedDelay currTDelay : unsortedDelay) {
                    // Find the first flight that satisfies the lower bound
                    if (currTDelay.timeIndex < start) {
                        continue;
                    } else if (currTDelay.timeIndex < quarterStart) {
                        // Flights before the quarter get a weight that falls off linearly with
                        // distance. For example, with increase 1, a flight 5 minutes before
                        // quarterStart gets a weight of 1 - 5/1/15 = 0.667. This branch is never
                        // reached when increase is 0, because start then equals quarterStart.
                        weight = 1 - (double)(quarterStart - currTDelay.timeIndex)/increase/15;
                        delay += weight * currTDelay.delayValue;
                        totalDly += weight;
                    } else if (currTDelay.timeIndex <= quarterEnd) {
                        weight = 1;
                        delay += weight * currTDelay.delayValue;
                        totalDly += weight;
                    } else if (currTDelay.timeIndex < end) {
                        weight = 1 - (double)(currTDelay.timeIndex - quarterEnd)/increase/15;
                        delay += weight * currTDelay.delayValue;
                        totalDly += weight;
                    } else { // index over bound. Exit the loop
                        // The list is sorted by timeIndex, so every remaining entry also lies past
                        // the window. This break depends on constructDelayList having sorted the
                        // list.
                        break;
                    }
                }
                if (totalDly > 0) {
                    // The weighted mean is rounded half up to whole minutes. For example, 12.5
                    // becomes 13. The value is stored as a double but is always integral.
                    mTblDly[i] = (int)(delay/totalDly + 0.5);
                } else {
                    mTblDly[i] = 0; // no flights in time interval so no delay
                }

                // No need to do diff. if current index is 0
                if (i > 0) {
                    int diff = Math.abs((int)(mTblDly[i] - mTblDly[i-1]));
                    if (diff > maxDiff) {
                        maxDiff = diff;
                        if (maxDiff > delayDelta) {
                            // One gap over the limit is enough to force another, wider pass, so
                            // the rest of this pass's quarters are skipped. Their values are
                            // recomputed on the next pass.
                            break;
                        }
                    }
                }
            } // all quarters done
        } while (maxDiff > delayDelta);

        // if UDP or GAAP mode then compute target delay and cap both
        // actual and target delay at the limit.
        if (!isDasDelayMode()) {
            double multiplier = params.getTargetDelayMultiplier();
            for (int i = 0; i < mNP; i++) {
                // The target delay is derived from the smoothed delay before it is capped. Both
                // values are then capped at the same limit.
                mTblTgtDly[i] = mTblDly[i] * multiplier;
            }

            int limit = params.getGaapDelayLimit();
            for (int i = 0; i < mNP; i++) {
            	if (mTblDly[i] > limit) {
            		mTblDly[i] = limit;
            	}

                if (mTblTgtDly[i] > limit) {
                    mTblTgtDly[i] = limit;
                }
            }
        }
    }

    /**
     * Computes unassigned slot count for each demand table element.
     *
     * @param slotList list of unassigned slots.
     */
    public void computeUnassignedSlotCount(final SlotList slotList) {
        // reset array
        for (int i = 0; i < mNP; i++) {
            mTblUnassigned[i] = 0;
        }

        if (!(isDasDelayMode())) {
            final long start = mTblEta[0];
            final long end = mTblEta[mNP-1] + 900000L;
            long time = 0;
            int idx = 0;

            for (SlotInfo slot : slotList.getSlotList()) {
                time = slot.getSlotTimeInMillis();
                if (time >= start && time < end) {
                	// figure out index of the slot.
                	idx = (int) ((time - start)/60000L)/15;
                	if (idx < mNP) {
                		mTblUnassigned[idx]++;
                	}
                }
            }
        }
    }

    private void computeAvgDelay(final int opType, final ArrivalAirport apt) {
        final long startTime = mTblEta[0];
        long delay = 0;
        int index = 0;

        for (FSMFlightRecord flight : apt.getArrFltQ().getFlights()) {
            if (flight.isFltCancelled() ||
                flight.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                flight.isFltDropout()) {
                continue;
            } else if (opType != BaseModel.RBS && opType != BaseModel.RBS2 && opType != BaseModel.AFP) {
            	// for models other than GDP type consider all flights.
                index = (int) ((flight.getBETAInMillis() - startTime)/60000L)/15;
                if (index >= 0 && index < mNP) {
                	mTblDmd[index]++;
                	mTblAff[index]++;
                	mTblDly[index] += flight.getProgramDelay();
                }
            } else {
            	if (flight.isExcluded()) {
 					continue;
 	            }
 	
 				index = (int)
 	                    ((flight.getPreGdpEtaInMillis() - startTime)/60000L)/15;
 	
 				if (index >= 0 && index < mNP) {
 				    mTblDmd[index]++;
 				}
 				
            	if (flight.isNotExempt()) {
 					delay = flight.getBETAInMillis();
 					if (delay >= startTime) {
 	                    index = (int) ((delay - startTime)/60000L)/15;
 	                    if (index >= 0 && index < mNP) {
 	                    	if (delay >= startTime) {
 	                        	mTblAff[index]++;
 	                        	mTblDly[index] += flight.getProgramDelay();  
 	                    	}       
 	                    }
 					}
 	
 				}
            }
        }

        for (int i = 0; i < mNP; i++) {
            if (mTblAff[i] > 0) {
                // This is integer-free division into the double table, giving the mean delay per
                // affected flight.
                mTblDly[i] = mTblDly[i]/mTblAff[i];
            }
        }
    }

    private static void sortMap(final Map<String, List<FSMFlightRecord>> map) {
    	final FsmFltComparator comparator = new FsmFltComparator(
    			new int[] {FsmFltComparator.BY_CTD, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETA});
		for (List<FSMFlightRecord> list : map.values()) {
			Collections.sort(list, comparator);
		}
    }

    private void putFlightInB6(final FSMFlightRecord srcFlight, final boolean assignAllToZzz) {
        // The lists hold clones, so later edits to the listed flights, such as the CTD shift, do
        // not affect these entries.
        final FSMFlightRecord flight = srcFlight.clone();
        
        String center = flight.getDCENTR();
		// Entries that are flagged for ZZZ, or have no departure center ("-"), are grouped under
		// ZZZ.
		if (assignAllToZzz || center.equals("-")) {
			// flights without a departure center are placed in keyword ZZZ
			center = "ZZZ";
		}

        final List<FSMFlightRecord> infoList;
		if (mB6Map.containsKey(center)) {
			infoList = mB6Map.get(center);
		} else {
			infoList = new ArrayList<FSMFlightRecord>();
			mB6Map.put(center, infoList);
		}
		infoList.add(flight);
    }

    private void putFlightInB8(final FSMFlightRecord srcFlight) {
        final FSMFlightRecord flight = srcFlight.clone();

    	final String major = flight.getMajor();
    	final String iata = flight.getAC();
    	final List<FSMFlightRecord> infoList;
        final String GA = ".GA";

		// A flight is filed under its AC code when that key already exists, even for GA flights.
		// Otherwise GA flights go under ".GA".
		if (mB8Map.containsKey(iata)) {
			infoList = mB8Map.get(iata);
		} else if (flight.isGAFlight() == false) {
			infoList = new ArrayList<FSMFlightRecord>();
			mB8Map.put(iata, infoList);
		} else { // general aviation
			if (mB8Map.containsKey(GA)) {
				infoList = mB8Map.get(GA);
			} else {
				infoList = new ArrayList<FSMFlightRecord>();
				mB8Map.put(GA, infoList);
			}
		}
		infoList.add(flight);

		// The same clone is also filed under its major, unless the major equals the AC code or is
		// "Other". This means a flight can appear in two B8 groups.
		if (!major.equals(iata) && !major.equals("Other")) {
		    if (mB8Map.containsKey(major)) {
				mB8Map.get(major).add(flight);
			} else {
				final List<FSMFlightRecord> list =
					new ArrayList<FSMFlightRecord>();
				mB8Map.put(major, list);
				list.add(flight);
			}
		}
    }

    private static String formatFadtFltLine(final FSMFlightRecord flt, final String elementName,
    		final String exemption, final boolean isRemoved, final boolean excludeERTA) {
    	final StringBuffer line = new StringBuffer();

        final String BLANKS = "            ";

        final String asltime;
        if (isRemoved) {
            asltime = "REMOVED";
        } else if (flt.isFltToBePurged()) {
            asltime = "PURGED";
        } else {
            asltime = elementName + '.' + flt.getASLOT().toString("ddHHmm");
        }

        final String sh;
        if (flt.isFltCancelled()) {
            sh = "Y";
        } else {
            sh = "-";
        }

        final String erta = formatTimeString(flt.getERTAInMillis());
        final String igtd = formatTimeString(flt.getIGTDInMillis());
        final String ctd = formatTimeString(flt.getCTDInMillis());
        final String cta = formatTimeString(flt.getCTAInMillis());

        final String acid = flt.getEtmsID();
        // Fields are padded to fixed widths. A value longer than its width makes substring throw.
        line.append(acid).append(BLANKS.substring(0, 8 - acid.length())).append(asltime).append(
                BLANKS.substring(0, 15 - asltime.length()));
        String temp = flt.getORIG();
        line.append(temp).append(BLANKS.substring(0, 5 - temp.length()));
        temp = flt.getDEST();
        line.append(temp).append(BLANKS.substring(0, 5 - temp.length())).append(ctd).append(
                ' ').append(cta).append(' ');
        temp = flt.getCtlType();
        line.append(temp).append(BLANKS.substring(0, 5 - temp.length()));
		line.append(exemption).append("  ").append(sh).append("  ");
		if (!excludeERTA) {
			line.append(flt.getSlHold()).append("  ").append(erta).append(' ');
		}
		line.append(igtd).append('\n');

        return line.toString();

    }

    private static String determineExemption(final FSMFlightRecord flight, final int opType) {
		final String exemption;
		switch(opType) {
		    case BaseModel.RBS:
		    case BaseModel.RBS2:
		    case BaseModel.AFP:
		        // For GDP-type programs, excluded flights show their control exemption code. Other
		        // flights show "-" when not exempt and "Y" when exempt.
		        if (flight.isExcluded()) {
		        	exemption = flight.getCtlExmpt();
		        } else if (flight.isNotExempt()) {
		            exemption = "-";
		        } else {
		            exemption = "Y";
		        }
				break;

		    case BaseModel.GS:
		    	exemption = "-";
		    	break;

		    case BaseModel.ADJ:
		    	if (flight.isNotExempt()) {
		    		exemption = "-";
		    	} else {
		    		exemption = flight.getCtlExmpt();
		    	}
		    	break;

		    case BaseModel.COMP:
		    default:
		    	exemption = flight.getCtlExmpt();
		}
		return exemption;
    }

    private static String formatTimeString(final long time) {
        final String string;
        if (time == FlightTime.BAD_TIME_IN_MILLIS) {
            // A missing time prints as "-" padded to the six characters of ddHHmm, which keeps the
            // columns aligned.
            string = "-     ";
        } else {
        	final FlightTime flightTime = new FlightTime(time);
        	string = flightTime.toString("ddHHmm");
        }
        return string;
    }

    /**
     * Post processing of the model data to filter out certain elements.
     *
     * @param model the model whose stack info is filtered.
     */
    private void filterData(final BaseModel model) {
    	final int opType = model.getControlParam().getOperationType();

    	if (opType == BaseModel.COMP) {
	        final Compression comp = (Compression) model;
	        final ProgSyno compInfo = comp.getCompInfo();
	        final CompParam compParam = comp.getCompParam();

	        // Compression and ground stop programs report no stack.
	        mStackValue = 0;
	        mStackAar = 0;
	    	compParam.setLastAffectedEta(compInfo.getLastAffectedEta());
    	} else if (opType == BaseModel.GS) {
        	mStackValue = 0;
        	mStackAar = 0;
        }
    }

    private String constructFADTUnassignSlotBlock(final List<SlotInfo> unasgn) {
    	final StringBuffer unasgnBuffer = new StringBuffer();
        final Iterator<SlotInfo> iter = unasgn.iterator();
        final int lineGroupSize = 50;
        int lineGrpCntr;

        unasgnBuffer.append("\nSTART_UNASSIGNED_SLOTS\n");
        if (iter.hasNext()) {
            while (iter.hasNext()) {
                lineGrpCntr = 0;
                // The post-increment limits each line to 50 slots.
                while (iter.hasNext() && lineGrpCntr++ < lineGroupSize) {
                    SlotInfo slotInfo = iter.next();
                    unasgnBuffer.append(' ').append(slotInfo);
                }
                unasgnBuffer.append('\n');
            }
        } else {
            unasgnBuffer.append(" NONE\n");
        }
        unasgnBuffer.append("END_UNASSIGNED_SLOTS\n");
        return unasgnBuffer.toString();
    }

    private String constructFADTParamBlock(final BaseParam param) {
    	final StringBuffer paramBuff = new StringBuffer();
        final int opType = param.getOperationType();

        // Building the parameter block also resets the report time to now.
        mReportTime = System.currentTimeMillis();
    	final FlightTime time = new FlightTime(mReportTime);
        final String programType = BaseModel.getOperationTypeFileNameString(opType);
        final String TIME_FORMAT = "yyyyMMddHHmm";
        final SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);

        paramBuff.append("START_PARAMETERS");
        paramBuff.append("\n CTL_ELEM ").append(this.elementName);
        paramBuff.append("\n REPORT_TIME ").append(time.toString("ddHHmmss"));
        paramBuff.append("\n TYPE ").append(programType);
        paramBuff.append("\n DELAY_MODE ").append(param.getDelayMode().name());

        // get FlightTime
        final FlightTime start = new FlightTime(param.getStartTimeInMillis());
        final FlightTime end = new FlightTime(param.getEndTimeInMillis());
        paramBuff.append("\n EVENT_START_TIME ").append(start.toString(formatter));
        paramBuff.append("\n EVENT_END_TIME ").append(end.toString(formatter));

        final FlightTime cumuStart = new FlightTime(param.getCumulativeStartTimeInMillis());
        final FlightTime cumuEnd = new FlightTime(param.getCumulativeEndTimeInMillis());
        paramBuff.append("\n CUMULATIVE_START_TIME ").append(cumuStart.toString(formatter));
        paramBuff.append("\n CUMULATIVE_END_TIME ").append(cumuEnd.toString(formatter));


        // in case of UDP and GAAP extra information is supplied.
        if (!(param.getDelayMode() == BaseParam.DelayMode.DAS)) {
	        paramBuff.append("\n DELAY_LIMIT ").append(param.getGaapDelayLimit());
	        paramBuff.append("\n DELAY_MULTIPLIER ").append(param.getTargetDelayMultiplierString());
        }

        if (param instanceof AFPParam) {
	    	AFPParam afpParam = (AFPParam) param;
	        paramBuff.append("\n OVERRIDE_AFP ").append(afpParam.isOverrideAFP() ? 'Y' : 'N');
        }
        paramBuff.append("\nEND_PARAMETERS\n");

        return paramBuff.toString();
    }

    private String constructFADTScopeBlocks(final GdpParam gdpParam) {
        final StringBuffer scopeBuff = new StringBuffer();
        AFPParam afp = null;

        // check if param is AFP. if so, extract information.
        if (gdpParam instanceof AFPParam) {
            afp = (AFPParam) gdpParam;
        }

        // create included filter block
        final StringBuffer filterBuff = new StringBuffer();
        if (afp == null) {
            if (gdpParam.getEqType() == BaseParam.JET_ONLY) {
                filterBuff.append(" TYPE JET\n");
            } else if (gdpParam.getEqType() == BaseParam.PROP_ONLY) {
                filterBuff.append(" TYPE PROP\n");
            }

            // The include-only block is written only for non-AFP parameters, and only when some
            // filter is set.
            if (!gdpParam.getInArrFix().equalsIgnoreCase("ALL")) {
                filterBuff.append(" ARRIVAL_FIX ").append(gdpParam.getInArrFix()).append('\n');
            }

            if (!gdpParam.getInCarrier().equalsIgnoreCase("ALL")) {
                filterBuff.append(" AIRLINE ").append(gdpParam.getInCarrier()).append('\n');
            }
        }

        if (filterBuff.length() > 0) {
            scopeBuff.append("\nSTART_INCLUDE_ONLY\n");
            scopeBuff.append(filterBuff.toString());
            scopeBuff.append("END_INCLUDE_ONLY\n");
        }

        // create exempted list block
        scopeBuff.append("\nSTART_EXEMPTIONS\n");
        // add flights which are exempted based on airport id
        for (String exptApt : gdpParam.getExemptedAirports()) {
            scopeBuff.append(" AIRPORT_ORIG ").append(exptApt).append('\n');
        }

        // add flights which are exempted based on distance
        if (gdpParam.isByDistance()) {
            // write the distance
            scopeBuff.append(" DISTANCE ").append(gdpParam.getExptDistance()).append('\n');

            // add the centers that are exempted
            for (String center : gdpParam.getExemptedCenters()) {
                scopeBuff.append(" CENTER_ORIG ").append(center).append('\n');
            }

            // add all Canadian centers
            for (String center : CenterInfoDB.instance().getCountryCenterList("CDN")) {
                scopeBuff.append(" CENTER_ORIG ").append(center).append('\n');
            }
        } else {
            // if flights are not exempted by distance, then another method is used that
            // find the complimentary centers to the included lists and add those centers into
            // exempted list.
            Collection<String> compCenter = deriveComplimentCenters(gdpParam.getIncludedCenters());
            for (String center : compCenter) {
                scopeBuff.append(" CENTER_ORIG ").append(center).append('\n');
            }
        }

        // for AFP exempted flights are included based on destination airport
        // and centers.
        if (afp != null) {
            for (String apt : afp.getExemptedArrAirports()) {
                scopeBuff.append(" AIRPORT_DEST ").append(apt).append('\n');
            }

            for (String center : afp.getExemptedArrCenters()) {
                scopeBuff.append(" CENTER_DEST ").append(center).append('\n');
            }
        }

        scopeBuff.append("END_EXEMPTIONS\n");


        filterBuff.setLength(0);
        // add included airport list
        for (String apt: gdpParam.getIncludedAirports()) {
            filterBuff.append(" AIRPORT_ORIG ").append(apt).append('\n');
        }

        if (afp != null) {
            for (String apt : afp.getIncludedArrAirports()) {
                filterBuff.append(" AIRPORT_DEST ").append(apt).append('\n');
            }
        }

        if (gdpParam.isByDistance()) {
            // add airport for which distance may be used.
            for (String apt : gdpParam.getIfDistanceAirports()) {
                filterBuff.append(" AIRPORT_IF_DISTANCE ").append(apt).append('\n');
            }

            for (String center : gdpParam.getIncludedCenters()) {
                filterBuff.append(" CENTER_ORIG ").append(center).append('\n');
            }
        }

        if (filterBuff.length() > 0) {
            scopeBuff.append("\nSTART_NON_EXEMPTIONS\n");
            scopeBuff.append(filterBuff.toString());
            scopeBuff.append("END_NON_EXEMPTIONS\n");
        }

        return scopeBuff.toString();
    }

    /**
     * This inner class represents the delay value and index of the slot
     * associated with a flight.
     *
     */
    public static class TimedDelay implements Comparable<TimedDelay> {

    	/**
    	 * time index.
    	 */
    	final int timeIndex;

    	/**
    	 * it represents the delay in minutes.
    	 */
    	final int delayValue;

    	/**
    	 * Creates an object of this class.
    	 *
    	 * @param index for corresponding demand index.
    	 * @param dly the value in minutes.
    	 */
    	public TimedDelay(final int index, final int dly) {
    	    timeIndex = index;
    	    delayValue = dly;
    	}

    	/**
    	 * @return time index.
    	 */
    	public int getTimeIndex() {
    	    return timeIndex;
    	}

    	/**
    	 * @return delayValue.
    	 */
    	public int getDelayValue() {
    	    return delayValue;
    	}

    	/**
    	 * @return comparison result with given object.
    	 */
    	public int compareTo(final TimedDelay delay) {
    		int result = 0;
    		// The ordering uses only the time index. Entries with equal times compare as 0, and
    		// the sort keeps their original order.
    		if (timeIndex < delay.timeIndex) {
    		    result = -1;
    		} else if (timeIndex > delay.timeIndex) {
    		    result = 1;
    		}

    		return result;
    	}
    }
}
