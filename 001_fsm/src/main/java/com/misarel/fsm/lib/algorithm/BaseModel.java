/*
 * Abstract base for the flight-control models. A model wraps one live arrival airport or airspace
 * element and its own clone of the parameter set, prepares every arrival flight in the
 * constructor, and leaves runModel to subclasses. Construction derives per-flight ETE, wheel and
 * earliest-arrival times, may snapshot the airport into mSavedApt, and marks ADL exemptions;
 * removeSmallCTDChange, recoverSavedState and the CSV report later read that snapshot. Shared
 * helpers shift flights in bulk (runBlanket), pick slot letters (modifySlotId), purge controls
 * (purgeFlights) and copy results onto impact elements, collecting diagnostics that
 * setPreOperationStatus clears. The report writers cast this to the subclass that matches the
 * operation type and write Excel or CSV analysis.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.AnalysisGenerator;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.algorithm.util.RatesParam;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * Purpose: <b>BaseModel</b> is the top level class( abstract ) of all models. It defines the
 * features common to the models, such as access methods, inner flight record queues and
 * operation associated static data such as the operation type.
 * </p>
 * 
 * <p>
 * Usage: <b>BaseModel</b> is extended by the different models.
 * </p>
 */
public abstract class BaseModel implements Serializable{
	// Operation categories
	public static final int    NOT_KNOWN     = -1;
	/**
	 * Operation codes, each paired with the string used to parse and print it; RBS2 and AFP share
	 * the printed form RBSPP.
	 */
	public static final String NOT_KNOWN_STR = "UNKN";
	public static final int    RBS           = 0;
	public static final String RBS_STR       = "RBS";
	public static final int    RBS2		 = 1;
	public static final String RBS2_STR      = "RBSPP";
	public static String      GDP_STR        = "GDP";
	public static final int    AHLD          = 2;
	public static final String AHLD_STR      = "AHLD";
	public static final int    GHLD          = 3;
	public static final String GHLD_STR      = "GHLD";
	public static final int    COMP          = 4;
	public static final String COMP_STR      = "COMP";
	public static final int    SUBS          = 5;
	public static final String SUBS_STR      = "SUBS";
	public static final int    ADJ           = 6;
	public static final String ADJ_STR       = "BLKT";
	public static final int    GS            = 7;
	public static final String GS_STR        = "GS";
	public static final int    FA            = 8;
	public static final String FA_STR        = "FA";
	public static final int GDP_CNX          = 9;
	public static final String GDP_CNX_STR   = "GDP_CNX";
	public static final int GS_CNX           = 10;
	public static final String GS_CNX_STR    = "GS_CNX";
	public static final int CNX              = 11;
	public static final String CNX_STR       = "CNX";
	public static final int AFP              = 12;
	public static final String AFP_STR       = "AFP";
	
	/**
	 * Equipment-type codes and the strings that getEqType and getEqTypeString convert between; any
	 * other value maps to EQ_UNKN and UNKN.
	 */
	public static final int EQ_UNKN = -1;
	public static String EQ_UNKN_STR = "UNKN";
	public static final int    ALL               = 0;
	public static String      ALL_STR        = "ALL";
	public static final int    JET_ONLY          = 1;
	public static final String JET_ONLY_STR      = "JET_ONLY";
	public static final int    PROP_ONLY         = 2;
	public static final String PROP_ONLY_STR     = "PROP_ONLY";
	
	/**
	 * Report section numbers. They choose the worksheet or CSV block, whether the slot-position
	 * and Slot columns are filled (COMP and POST only), and whether the queue and CTA columns
	 * appear (RBS only).
	 */
	public static final int RBS_SECTION = 0;
	public static final int COMP_SECTION = 1;
	public static final int POST_SECTION = 2;
	public static final int OTHER_SECTION = 3;
	
	/**
	 * mAirport is the live airport the model changes. mSavedApt is the snapshot taken in
	 * assignInitialCondition and stays null when that method decides not to save, so every method
	 * that reads it needs the snapshot to exist.
	 */
	protected ArrivalAirport mAirport;
	protected ArrivalAirport mSavedApt;
	/**
	 * Filled by subclasses and may be null; getIncludedFlights treats a null queue as empty.
	 */
	protected List<FSMFlightRecord> mNonExemptQ;
	protected List<FSMFlightRecord> mExemptQ;
	/**
	 * Assigned once in the constructor from param.clone(); getControlParam returns this object, so
	 * setOperationType writes into it and every report switch reads the value from it.
	 */
	private final BaseParam         baseParam;         // Model parameter set
	protected final CoverData       mCoverData      = new CoverData(); // Cover information
	/**
	 * Flights whose slot time runBlanket pulled back to the ADL end time.
	 */
	protected final List<FSMFlightRecord> outRangeCtlFlights = new ArrayList<FSMFlightRecord>(); 
	/**
	 * Flights that share a target slot time but whose postfix is outside A to Z, as found by
	 * modifySlotId.
	 */
	protected final HashSet<FlightRecord> badSuffixFlights    = new HashSet<FlightRecord>();
	/**
	 * Slot times for which modifySlotId found no free postfix; the TreeSet keeps them sorted and
	 * unique.
	 */
	protected final TreeSet<FlightTime> duplicateSlotTimes  = new TreeSet<FlightTime>();
	// Time format for print
	public static final SimpleDateFormat SLOT_FORMAT = new SimpleDateFormat("ddHHmm");
	protected static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmm");
	
	/**
	 * Minute thresholds for ctMsgNotSent. A flight counts as having no CT message yet only when
	 * its OCTD is more than 55 minutes and its CTD more than 40 minutes after the truncated update
	 * time.
	 */
	private static final int OCTD_TO_ADL = 55;
	private static final int CTD_TO_ADL = 40;
	  
	  
	/**
	 * Constructor with common operation/facility information
	 */
	public BaseModel(final ArrivalAirport apt, BaseParam param) {
		// mAirport has to be set first, because both the cover data name and
		// assignInitialCondition read it.
		mAirport = apt;
		mCoverData.setElementName(mAirport.getElementName());
		// The association is set on the caller's object before cloning, and from then on the model
		// works only on its clone.
		param.setAssociatedModel(this);
		baseParam = param.clone(); // Save a copy of model parameters
		// This runs inside the constructor, so an override in a subclass executes before that
		// subclass's own field initializers.
		assignInitialCondition(baseParam); // Setup initial condition for running all models
	}

	public ArrivalAirport getAirport() {
		return mAirport;
	}
	
	/**
	 * Delegates to the cloned parameters, so the reports use whatever type was last set through
	 * setOperationType.
	 */
	public int getOperationType() {
		return getControlParam().getOperationType();
	}
	
	public void setOperationType(int type) {
		getControlParam().setOperationType(type);
	}
	
	public CoverData getCoverData() {
		return mCoverData;
	}
	
	public BaseParam getControlParam() {
		return baseParam;
	}
	
	public ArrivalAirport getSavedAirport() {
		return mSavedApt;
	}
	
	/** get the model's exempt flights and its non-exempt flights except popup holders */
    public List<FSMFlightRecord> getIncludedFlights()
    {
        // Builds a fresh list on each call: all exempt flights first, then non-exempt flights in
        // queue order with popup holders left out.
        List<FSMFlightRecord> pl = new ArrayList<FSMFlightRecord>();
        if (mExemptQ != null) {
            pl.addAll(mExemptQ);
        }
        if (mNonExemptQ != null) {
            for (FSMFlightRecord f : mNonExemptQ) {
                if (!f.isPopupHolderFlight())
                    pl.add(f);
            }
        }

        return pl;
    }
	
	/**
	 * The base model reports zero; subclasses may override this.
	 */
	public int getUnrecoverableDelay() {
		return 0;
	}
    
    
    /** Model Runner method: child class must implement it to run model */
    public abstract void runModel()throws BadModelInputException;

	/** 
	 *  clone a copy of flight list  
	 */
	public static List<FSMFlightRecord> cloneFlightList(List<FSMFlightRecord> fList) {
		// Builds a new list from each record's clone(), so adding or removing entries does not
		// touch fList. A null fList throws NullPointerException.
		List<FSMFlightRecord> cList = new ArrayList<FSMFlightRecord>();
		for (FSMFlightRecord r: fList) {
			cList.add(r.clone());
		}
		return cList;
	} 
	
	/**
	 * Compute unrecoverable delay
	 */
	public static int computeUnrecoverableDelay(final List<FSMFlightRecord> fList) {
		// Sums the program delay of every flight that is not cancelled; an empty list gives 0.
		// Example: delays 10 and 15 plus a cancelled flight delayed 30 give 25.
		int udelay = 0;
		for (FSMFlightRecord r: fList) {
			if (!r.isFsCNX()) { // don't count cancelled flight
				udelay += r.getProgramDelay();
			}
		}
		return udelay;
	}
	
    public void saveExcelAnalysisReport(File outputFile) throws IOException {
        boolean generateReport = true;

        // Each case casts this to the subclass for its operation type, so a model whose class does
        // not match its type throws ClassCastException.
        AnalysisGenerator excelGen = new AnalysisGenerator(this);

        final int opType = getOperationType();
        switch (opType) {
            case RBS:
            	excelGen.addWorksheet("RBS", ((GdpAnalysis) this).getRbsInfo(), 0, RBS_SECTION);
            	break;
            case RBS2:
            // RBS2 and AFP write three worksheets: RBS, compression and post-processing.
            case AFP:
    			excelGen.addWorksheet("RBS", ((GdpAnalysis) this).getRbsInfo(), 0, RBS_SECTION);
                excelGen.addWorksheet("COMPRESSION", ((GdpAnalysis) this).getCompInfo(), 1, COMP_SECTION);
                excelGen.addWorksheet("POST_PROC",((GdpAnalysis) this).getPostProcInfo(), 1, POST_SECTION);
                break;
            case COMP:
                excelGen.addWorksheet("COMPRESSION", ((Compression) this).getCompInfo(), 1, COMP_SECTION);
                break;
            case SUBS:
                excelGen.addWorksheet("SUBS", ((Substitution) this).getSubsInfo(), 1, OTHER_SECTION);
                break;
            case ADJ:
                excelGen.addWorksheet("ADJ", ((AdjDelay) this).getAdjInfo(), 0, OTHER_SECTION);
                break;
            case GS:
                excelGen.addWorksheet("GS", ((GroundStop)this).getGsInfo(), 0, OTHER_SECTION);
            	break;
            case GDP_CNX:
            case GS_CNX:
            case CNX:
                excelGen.addWorksheet("PURGE", ((Purge)this).getPurgeInfo(), 0, OTHER_SECTION);
            	break;
            // FA, AHLD, GHLD and NOT_KNOWN only log here, and no workbook is written.
            default:
                SysInfo.logEvent(128, "Operation Type: " + getOperationType() +
                                                ".  No Analysis Report.\n");
                generateReport = false;
        }
        
        if (generateReport)
        	excelGen.writeWorkbook(outputFile);
    }
    
    public void writeCvsAnalysisReport(Writer writer) throws IOException {

        final int opType = getOperationType();
        
        String reportTitle;
        // The title prefix is the element name, then the update time in " MM/dd/yy HH:mm" form,
        // then "Z ".
        FlightTime rt = mAirport.getUpdateTime();
        String airport = rt.toString(" MM/dd/yy HH:mm") + "Z ";
        airport = mAirport.getElementName() + airport;
        
        // Get model parameters (gdp/gs parameters, ADL time and so on)
        BaseParam param = getControlParam();
        
        // Get report time/start time/end time
        StringBuffer strBuf = new StringBuffer();
        // The three header lines are written for every operation type, including the unknown ones.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd:HHmm");
		strBuf.append("REPORT_TIME").append(',').append(mCoverData.getReportTimeString(format)).append('\n');
		strBuf.append("EVENT_START_TIME").append(',').append(param.getStartTimeString(format)).append('\n');
		strBuf.append("EVENT_END_TIME").append(',').append(param.getEndTimeString(format)).append("\n\n");
		writer.write(strBuf.toString());

		// Generate report (operation specific)
        switch (opType) {
            // The first argument is the delay mode. RBS (0) makes the delay column use program
            // delay, while 1 uses absolute delay; see formatCsvFlightLine.
            case RBS:
                final ProgSyno rbs = ((GdpAnalysis) this).getRbsInfo();
                reportTitle = airport + "RBS\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(RBS,rbs,RBS_SECTION, writer);
    			break;
            // AFP and RBS2 write three sections in a row, each after a blank line and its own
            // title.
            case AFP:
            case RBS2:
                final ProgSyno rbs2 = ((GdpAnalysis) this).getRbsInfo();
                reportTitle = airport + "RBS/RBS++\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(RBS,rbs2,RBS_SECTION, writer);
    			
                final ProgSyno comp = ((GdpAnalysis) this).getCompInfo();
                reportTitle = "\n" + airport + "Compression/RBS++\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(1,comp,COMP_SECTION, writer);
                
    			final ProgSyno postProc = ((GdpAnalysis) this).getPostProcInfo();
                reportTitle = "\n" + airport + "Post_Proc/RBS++\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(1,postProc, POST_SECTION, writer);
                break;
            case COMP:
                final ProgSyno compP = ((Compression) this).getCompInfo();
                reportTitle = airport + "Compression\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(1,compP, COMP_SECTION, writer);
                break;
            case SUBS:
                final ProgSyno subs = ((Substitution) this).getSubsInfo();
                reportTitle = airport + "Substitution\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(1,subs, OTHER_SECTION, writer);
                break;
            case ADJ:
                final ProgSyno adj = ((AdjDelay) this).getAdjInfo();
                reportTitle = airport + "Adjustment Delay\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(RBS,adj, OTHER_SECTION, writer);
                break;
            case GS:
                final ProgSyno gs = ((GroundStop) this).getGsInfo();
                reportTitle = airport + "Ground Stop\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(RBS,gs, OTHER_SECTION, writer);
                break;
			case GDP_CNX:
			case GS_CNX:
			case CNX:				
                final ProgSyno purg = ((Purge)this).getPurgeInfo();
                reportTitle = airport + "Purge Program\n";
                writer.write(reportTitle);
    			writeCvsAnalysisReportSection(RBS,purg, OTHER_SECTION, writer);
				break;			
            // Unknown types still get the time header and a one-line notice instead of flight
            // data.
            default:
                reportTitle = airport + "Operation Type: " + getOperationType() + "\n";
                writer.write(reportTitle);
                writer.write("No Analysis Report for this operation type\n");
        }
        // Flushes only; the caller still owns the writer and must close it.
        writer.flush();
    }
    
    
    /**
     * Get Equipment type from its <String> format
     */
    public static int getEqType(final String eqTypeStr) {
    	// Matching ignores case. Strings that match nothing give EQ_UNKN, and a null string throws
    	// NullPointerException.
    	int eqType = EQ_UNKN;
    	if (eqTypeStr.equalsIgnoreCase(ALL_STR)) {
    		eqType = ALL;
    	} else if (eqTypeStr.equalsIgnoreCase(JET_ONLY_STR)) {
    		eqType = JET_ONLY;
    	} else if (eqTypeStr.equalsIgnoreCase(PROP_ONLY_STR)) {
    		eqType = PROP_ONLY;
    	}
    	return eqType;
    }
    
    
    /**
     * Get Equipment type in <String> format
     */
    public static String getEqTypeString(final int eqType) {
    	String eqTypeName = EQ_UNKN_STR;
    	switch (eqType) {
    	case ALL: eqTypeName = ALL_STR; break;
    	case JET_ONLY: eqTypeName = JET_ONLY_STR; break;
    	case PROP_ONLY: eqTypeName = PROP_ONLY_STR; break;
    	default: break;
    	}
    	return eqTypeName;
    }
    
    /**
     * Get operation type in <String> format
     */
    public static String getOperationTypeString(final int opType) {
	    String opStr;
	    // AFP and RBS2 both print as RBSPP, so turning the string back into a code needs the
	    // powerrun flag. CNX has no case here and prints as UNKN.
	    switch (opType) {
	    case RBS: opStr = RBS_STR; break;
	    case AFP:
	    case RBS2: opStr = RBS2_STR; break;
	    case COMP: opStr = COMP_STR; break;
	    case SUBS: opStr = SUBS_STR; break;
	    case ADJ: opStr = ADJ_STR; break;
	    case GS: opStr = GS_STR; break;
		case FA: opStr = FA_STR; break;
		case GDP_CNX: opStr = GDP_CNX_STR; break;
		case GS_CNX: opStr = GS_CNX_STR; break;
    	case AHLD: opStr = AHLD_STR; break;
    	case GHLD: opStr = GHLD_STR; break;
		
		default: opStr = NOT_KNOWN_STR; break;
	    }
	    return opStr;
    }
    
    
    /**
     * Get operation type in <String> format for file names
     */
    public static String getOperationTypeFileNameString(final int opType) {
	    String opStr;
	    // For file names, RBS and RBS2 both use GDP_STR while AFP keeps AFP_STR, which also labels
	    // the CSV detail blocks of AFP runs.
	    switch (opType) {
	    case RBS: opStr = GDP_STR; break;
	    case RBS2: opStr = GDP_STR; break;
	    case COMP: opStr = COMP_STR; break;
	    case SUBS: opStr = SUBS_STR; break;
	    case ADJ: opStr = ADJ_STR; break;
	    case GS: opStr = GS_STR; break;
		case FA: opStr = FA_STR; break;
		case GDP_CNX: opStr = GDP_CNX_STR; break;
		case GS_CNX: opStr = GS_CNX_STR; break;
    	case AHLD: opStr = AHLD_STR; break;
    	case GHLD: opStr = GHLD_STR; break;
    	case AFP: opStr = AFP_STR; break;
		
		default: opStr = NOT_KNOWN_STR; break;
	    }
	    return opStr;
    }
    
    /**
     * Get Operation type
     */
    public static int getOperationType(final String opTypeStr, boolean powerrun) {
    	// RBSPP is the only string that maps to two codes: powerrun gives RBS2, otherwise AFP.
    	// Strings such as AFP or CNX match nothing here and give NOT_KNOWN.
    	int opType = NOT_KNOWN;
    	if (opTypeStr.equalsIgnoreCase(RBS_STR)) {
    		opType = RBS;
    	} else if (opTypeStr.equalsIgnoreCase(RBS2_STR)) {
    		if (powerrun)
    			opType = RBS2;
    		else
    			opType = AFP;
    	} else if (opTypeStr.equalsIgnoreCase(COMP_STR)) {
    		opType = COMP;
    	} else if (opTypeStr.equalsIgnoreCase(SUBS_STR)) {
    		opType = SUBS;
    	} else if (opTypeStr.equalsIgnoreCase(ADJ_STR)) {
    		opType = ADJ;
    	} else if (opTypeStr.equalsIgnoreCase(GS_STR)) {
    		opType = GS;
    	} else if (opTypeStr.equalsIgnoreCase(FA_STR)) {
    		opType = FA;
    	} else if (opTypeStr.equalsIgnoreCase(GDP_CNX_STR)) {
    		opType = GDP_CNX;
    	} else if (opTypeStr.equalsIgnoreCase(GS_CNX_STR)) {
    		opType = GS_CNX;
    	} else if (opTypeStr.equalsIgnoreCase(AHLD_STR)) {
    		opType = AHLD;
    	} else if (opTypeStr.equalsIgnoreCase(GHLD_STR)) {
    		opType = GHLD;
    	}
    	
    	
    	return opType;
    }
    
    
	/**
	 * Runs procImpactElement once per element with the same source list; each element's own queue
	 * is updated in place.
	 */
	public static void procImpactElements(final List<ArrivalAirport> impactElements, 
								   		  final List<FSMFlightRecord> fList) {
		// Process each impact elements
		for (ArrivalAirport elem: impactElements) {
			procImpactElement(elem, fList);
		}
	}
	
	/**
	 * Get flight records which fall out of ADL window
	 */
	public List getOutAdlRangeFlights() {
		// Read-only views over the model's collections. They reflect later additions and clears,
		// and callers cannot change them through the view.
		return Collections.unmodifiableList(outRangeCtlFlights);
	}
	
	public Set<FlightRecord> getBadSlotSuffixFlights() {
		return Collections.unmodifiableSet(badSuffixFlights);
	}
	
	public Set<FlightTime> getDuplicateSlotTimes() {
		return Collections.unmodifiableSet(duplicateSlotTimes);
	}

    /**
     * The TreeSet ignores a time that is already present.
     */
    public void addDuplicateSlotTime(final FlightTime slotTime) {
        duplicateSlotTimes.add(slotTime);
    }
    
    /**
     * Set a flight's CTD back to the saved one when the CTD change is small
     */
    protected void removeSmallCTDChange(List<FSMFlightRecord> fList) {
        // Needs mSavedApt. Each flight that is not a popup holder is compared with its saved copy,
        // and small CTD moves are undone.
        final ArrFlightQueue savedFltQ = mSavedApt.getArrFltQ();
        boolean eligible4CTreduction;
        long eligibleTime = mAirport.getUpdateTime().getTimeInMillis();
        int ctdChg;
        int threshold = DefaultValues.getMinCTDChange();
        long oriCTD;
        long newCTD;
	    long dzTime;
	    
	    // Truncates the update time to a whole minute, so the minute differences in ctMsgNotSent
	    // are not shifted by leftover seconds.
	    eligibleTime = (eligibleTime / 60000) * 60000;
	    
	    for (FSMFlightRecord r : fList) {
	        if (r.isPopupHolderFlight()) 
	        	continue;
	        // savedFlt may be null; isEligible4CTReduction then returns false before the saved
	        // record is read.
	        FSMFlightRecord savedFlt = savedFltQ.getFlight(r);
	        eligible4CTreduction = isEligible4CTReduction(savedFlt, eligibleTime);
	        
	        if (eligible4CTreduction) {
	        oriCTD = savedFlt.getCTDInMillis();
	        newCTD = r.getCTDInMillis();
		    
		    dzTime = r.getEarliestDzInMillis();
		    // get ctd change in minutes
		    ctdChg = (int) ((newCTD - oriCTD)/60000);
		    // Reverts only when the change is between 1 and threshold minutes and either the
		    // original CTD is not before the earliest departure-zone time or the new CTD is before
		    // it. Example with threshold 5: saved CTD 1000 and new CTD 1003 give 3, so CTD goes
		    // back to 1000 when the dz condition holds; a 7-minute change stays.
		    if ( (Math.abs(ctdChg) <= threshold) && 
		    	 (Math.abs(ctdChg) > 0) && 
		    	 (oriCTD >= dzTime || newCTD < dzTime) ) 
		    {
		    	// small change, set back to original
		        r.setCTD(oriCTD);
		    }
        	}
	    }
    }
    
    /**
     * Controlled flight  handling in ADL adjustment 
     */
	protected void updateAdlExemption() {
		// Flights that match neither rule keep their current exemption status; nothing is cleared
		// here.
		if (mAirport == null)
			return;
		
		// Perform exemption calculation on airport arrival flight queue
		for (FSMFlightRecord r: mAirport.getArrFltQ().getFlights()) {
			// A Y control-exempt flag wins even when the CTA is invalid.
			if (r.getCtlExmpt().equalsIgnoreCase("Y")) {
				r.setExemptStatus(ExemptStatus.BY_ADL);
			} else {
				// Check if the flight have valid CTA
				if (!r.hasValidCTA()) {
				  r.setExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
				}
				
			}
		}
	}
	
	/**
	 * Update estimated times ETD/ETA of flights that have not departed
	 */
	protected void updateEstimatedTimes(List<FSMFlightRecord> fList) {
		// For airspace element, calculate ENTRY using CTD and FCA ETE
		if (mAirport.isAirspace()) {
			// For airspace elements, ENTRY is first set to CTD plus FCA ETE. Departed flights keep
			// all of their times.
			for (FSMFlightRecord r: fList) {
				if (r.hasDeparted()) {
					continue;
				}
				r.setENTRY(r.getCTDInMillis() + r.getFcaEteInMillis());
			}
		}
		// Update standard ETD/ETA
		for (FSMFlightRecord r: fList) {
			// For flights that have not departed, ETD is reset to CTD and ETA to that plus ETE,
			// replacing any earlier estimate. Example: CTD 1200 with an ETE of 95 minutes gives
			// ETA 1335.
			if (r.hasDeparted()) {
				continue;
			}
			// ETD is equals to CTD
			r.setETD(r.getCTDInMillis());
			
			// Calculate ETA
			r.setETA(r.getETDInMillis() + r.getEteInMillis());
		}
	}
	 
	/**
	 * Setup operation status before running the operation
	 */
	protected void setPreOperationStatus() {
		if (mAirport == null) {
			return;
		}
		// Remember each flight's ETA before the operation
		for (FSMFlightRecord r: mAirport.getArrFltQ().getFlights()) {
			// Stores each ETA from before the run so that delay can later be measured against it.
			r.setPreGdpEta(r.getETAInMillis());
		}
		// Clear out-range flight remembered in last running
		outRangeCtlFlights.clear();
		// Has to run before the model, so that the diagnostic getters report only the coming run.
		badSuffixFlights.clear();
		duplicateSlotTimes.clear();
	}

	protected void assignInitialCondition(BaseParam param) {
		int operationType = param.getOperationType();
		
		// Operations other than the GDP ones take their delay mode and GAAP delay limit from the
		// airport's actual GDP parameters when the airport marks them ACTUAL; GDP runs keep their
		// own settings.
		if (operationType != AFP && operationType != RBS && operationType != RBS2){
		    if (mAirport.getGdpParamFlag()== ArrivalAirport.ParamType.ACTUAL )
		    {
		    	GdpParam gdpParm = new GdpParam(mAirport.getGdpParamActual(),mAirport.getUpdateTime(),mAirport.getElementName(),mAirport.getAdlEndTime());
		    	param.setDelayMode(gdpParm.getDelayMode());
		    	param.setGaapDelayLimit(gdpParm.getGaapDelayLimit());
		
		    }
		}
		
		// Setup standard attributes for each flight record: ete, wheel times, earliest arrival
		for (FSMFlightRecord r: mAirport.getArrFltQ().getFlights()) { 
			// The derived ETE and earliest-arrival times later feed runBlanket's CTD and ETA
			// limits.
			r.deriveEte(mAirport.isNotSwappedAirspace());
			r.deriveWheelTimes();
			r.deriveEarliestAz(mAirport.isNotSwappedAirspace());
		}    
		
		// Check if we need to save current airport (aka flight records)
		boolean saveAirport;
		// Compression parameters and ADJ always save, AHLD never does, and every other case saves
		// unless this is a powerrun. When nothing is saved, mSavedApt stays null.
		if (param instanceof CompParam || operationType == ADJ) {
			saveAirport = true;
		} else if (operationType == AHLD) {
			saveAirport = false;
		} else {
			saveAirport = !param.isPowerrun();
		}
		
		if (saveAirport) {
			// The snapshot is taken after the derived times are set and before the exemption
			// update below.
			mSavedApt = new ArrivalAirport(mAirport);
		}
		
		// Update flight exemption status for ADL adjustment
		updateAdlExemption();
		
		// Rates parameters get the airport's default program rate.
		if (param instanceof RatesParam) {
			RatesParam rp = (RatesParam) param;
			rp.getProgramRate().setDefaultProgRate(mAirport);
		}
		
	}
	
	
	/**
	 * Delay/Advance flights in flight list, move flights by <e>delayTime</e> minutes.
	 * 
	 * @param fltQ airport flight record List
	 * @param adlTime ADL time in milliseconds
	 * @param delayTime delay time. number of minutes
	 * @param useAPI skip flights whose CTD is before the ADL time plus the CTD/purge plus time
	 * @param blanketAll only set the slot time instead of assigning a new slot id
	 */
	public void runBlanket(List<FSMFlightRecord> fltQ, long adlTime, int delayTime, boolean useAPI, boolean blanketAll) {
		// Moves each flight's slot by delayTime minutes. Positive delays (ground hold) and
		// negative ones (advance) follow different rules below, and both clamp slots to the ADL
		// end time from the parameters.
		final BaseParam mp = getControlParam();
        long recordEarliestCtd = mp.getEarliestCtdInMillis();
        long newCTD;
        long adlEnd;
        long maxCtdPlusVal;
        // Earliest CTD a flight may get
        long minCtaCtvrStatic;

		// if delay time is 0, we don't need run Blanket
        if (delayTime == 0) {
        	// When delayTime is 0, nothing changes and nothing is logged.
        	return;
        }
		SysInfo.logEvent(2, "Start Blanket.");

		// Slot times in both branches are clamped to this ADL end time.
		adlEnd = getControlParam().getADLEndTime().getTimeInMillis();

        // With useAPI, the floor is adlTime plus the larger of the earliest-CTD plus time and the
        // GDP purge plus time, in minutes. Example: ADL time 1200 with plus times of 30 and 45
        // gives 1245, and flights whose CTD is before 1245 are skipped.
        if (useAPI) {
        	maxCtdPlusVal = mp.getEarliestCtdPlusTime() > mp.getGDPPurgePlusTime() ?
        						          mp.getEarliestCtdPlusTime():mp.getGDPPurgePlusTime();
        	minCtaCtvrStatic = adlTime + (maxCtdPlusVal*60000);
	    } else {
	    	// Without useAPI, ADJ uses the later of the parameter's earliest CTD and adlTime, and
	    	// every other operation uses adlTime.
	    	if (getOperationType() == ADJ) {
	    			minCtaCtvrStatic = recordEarliestCtd > adlTime? recordEarliestCtd:adlTime;
	    	} else {
	    			minCtaCtvrStatic = adlTime;
	    	} 
	    	
        }
		// The long literal makes the multiplication run in long, so large minute counts do not
		// overflow int.
		long ctdShift = delayTime * 60000L;

		for (Iterator<FSMFlightRecord> it = fltQ.iterator(); it.hasNext();) {
		    final FSMFlightRecord fr = it.next();

			// skip flights whose CTD is before the earliest allowed CTD
	    	if (useAPI && minCtaCtvrStatic > fr.getCTDInMillis()) {
			    	continue;
	    	}
			
	    	long ete = fr.getEteInMillis();
		    // The new slot is the old slot moved by the shift. Example: slot 1400 with delayTime
		    // 20 gives 1420.
		    long slotTime = fr.getSlotTimeInMillis() + ctdShift;
		    long eta;
		    
	        if (delayTime > 0) { // Ground Hold
	            // Delay branch: a slot past adlEnd is pulled back to adlEnd and the flight is
	            // recorded in outRangeCtlFlights.
	            if (slotTime > adlEnd) { // slot time fall outside ADL
	                slotTime = adlEnd;
	                outRangeCtlFlights.add(fr);
	            }
			    // Update slot time
			    if (blanketAll)
			    	fr.getSlotInfo().setSlotTime(slotTime);
			    else
			    	modifySlotId(fr, slotTime);
			    
			    // update eta to slot time
			    eta = fr.getETAInMillis();
			    // The old ETA is read before ETA is overwritten, so it can be restored below.
			    fr.setETA(slotTime);
			    
			    // Update CTA to slot time
			    fr.setCTA(slotTime);
			    
			    // if airborne, no need to modify CTD
			    if (!fr.getETDPrefix().equalsIgnoreCase("A") && (!fr.getETDPrefix().equalsIgnoreCase("E"))) {
			    	// CTD becomes slot minus ETE only when the ETD prefix is neither A nor E.
			    	// Example: slot 1420 with an ETE of 90 minutes gives CTD 1250.
			    	fr.setCTD(slotTime - ete);
			    }
			    
			    // If ETA > slot time keep the ETA, otherwise adjust ETD
			    if (eta > slotTime) {
			    	// An old ETA later than the slot is kept, and ETD is left as it was; otherwise
			    	// ETD moves to slot minus ETE. Example: an old ETA of 1430 against slot 1420
			    	// keeps 1430.
			    	fr.setETA(eta);
			
			    } else {
		            fr.setETD(slotTime - ete);
			    }
	        } else { // Advance CTD
		        // Advance branch: under ADJ, a flight whose CTD is already at or before the floor
		        // is removed from fltQ through the iterator, so the caller's list shrinks.
		        if (getOperationType() == ADJ && fr.getCTDInMillis() <= minCtaCtvrStatic) 
		        {		// can't advance aircraft CTD in ADJ DELAY, remove from queue
				    it.remove();
				    continue;
				}
		        
		        long earliestTime = 0;
		        // The earliest time is the earliest arrival, or the wheel arrival when that is
		        // unset, but never later than the current ETA.
		        if (fr.getEarliestAzInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
		        	earliestTime = fr.getEarliestAzInMillis();
		        }
		        else
		        	earliestTime = fr.getWheelAzInMillis();
		        
		        if (earliestTime > fr.getETAInMillis())
		        	earliestTime = fr.getETAInMillis();
		       
			    // The slot cannot move earlier than the earliest time.
			    if (slotTime < earliestTime) {
			    		slotTime = earliestTime;
			    }
		
			    // can't move CTD earlier than the earliest allowed CTD
				newCTD = slotTime - ete;
				// If the CTD would fall before the floor, CTD is set to the floor and the slot is
				// recomputed. Example: delay -30 turns slot 1400 into 1330; an earliest time of
				// 1340 raises it to 1340; an ETE of 60 gives CTD 1240; a floor of 1250 lifts CTD
				// to 1250 and the slot to 1350.
				if (newCTD < minCtaCtvrStatic) {
					 newCTD = minCtaCtvrStatic;
					 slotTime = newCTD + ete ;
				}
		        
			    // As in the delay branch, a slot past adlEnd is clamped and the flight is
			    // recorded.
			    if (slotTime > adlEnd) { // slot time fall outside ADL            
			        slotTime = adlEnd;
			        outRangeCtlFlights.add(fr);
			    }
			      
			    // Update slot time
			    if (blanketAll)
			    	fr.getSlotInfo().setSlotTime(slotTime);
			    else
			    	modifySlotId(fr, slotTime);
		
				// Update CTA to slot time
		        fr.setCTA(slotTime);
		        if (!fr.getETDPrefix().equalsIgnoreCase("A") &&
		        	(!fr.getETDPrefix().equalsIgnoreCase("E"))) {
		          fr.setCTD(newCTD);
		        }
		
		        // Calculate ETA
			    eta = fr.getETAInMillis();
			    // ETA moves by the same shift, then is raised to the slot and to the earliest
			    // time. ETD is then set to ETA minus ETE for every flight in this branch.
			    eta = eta + ctdShift;
			    
			    if (eta < slotTime) {// move eta close to slot
			        eta = slotTime;
			    }
		        
		        if (eta < earliestTime) {
		        	eta = earliestTime;
		        }
			    fr.setETA(eta);
			    fr.setETD(eta - ete);
			}
	        
	        // Record generic control info
	        fr.setCtlElem(mAirport.getElementName());
	        fr.setCtlPrgm(mAirport.getElementName());
	        fr.setCtlType("BLKT");
	        fr.updateProgramDelay(mAirport);
	
            // Update the matching flight of the OS flight queue for delayed or cancelled flights
            if (fr.isFsDelayed() || fr.isFsCNX()) {
				// The matching OS flight is found by ETMS ID, origin, destination and IGTD, and
				// its ETA becomes the slot. A flight that is not cancelled leaves the OS queue
				// once the slot reaches its ERTA.
				FSMFlightRecord f = mAirport.getOsFltQ().getFlight(fr.getEtmsID(), fr.getORIG(), fr.getDEST(), fr.getIGTDInMillis());
				if (f != null) {
				    f.setETA(slotTime);
				    
				    // Check off flights
				    if (!fr.isFsCNX()) {
				        final long ta = f.getERTAInMillis();
				        if (slotTime >= ta) {
				            // Flight is marked off
				            mAirport.getOsFltQ().removeFlight(f);
				        }
				    }
				}
            }
		}
		
		SysInfo.logEvent(2, "End Blanket.");

    }
	/**
	 * Modify the slot ID of a flight record<br>
	 * Numerous flights may be assigned the same slot time <br>
	 * 
	 * @param fr flight record
	 * @param slotTime slot time in milliseconds
	 */
	protected void modifySlotId(final FlightRecord fr, final long slotTime) {
	    // Postfixes are the letters A to Z, ASCII 65 to 90, one for each flight that shares a slot
	    // time.
	    final int numSlotIds = 26;
	    final int asciiA = 65;
	    final boolean slotFree[] = new boolean[numSlotIds]; // array of 26
			
	    // The slot time is set first. The scan below reads the airport's whole arrival queue, so
	    // if fr is in it, fr's own current postfix counts as taken.
	    fr.getSlotInfo().setSlotTime(slotTime);
			
	    // Initialize boolean array
	    for (int i = 0; i < numSlotIds; i++) {
	        slotFree[i] = true;
	    }
	    // Check for existing slot in flight queue
	    final ArrFlightQueue fltQ = mAirport.getArrFltQ();
	    for (FlightRecord fltRecord : fltQ.getFlights()) {
		    // Flights without a slot time are ignored.
		    if (fltRecord.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
		            // Do nothing
		    }
		    else if (fltRecord.getSlotTimeInMillis() == slotTime) {
				// use slot Id as array index since slot Id ranges [A..Z]
				final char slotId = fltRecord.getSlotInfo().getPostfix();
				// A letter outside A to Z cannot index the array, so that flight goes to
				// badSuffixFlights instead.
				if (slotId < (asciiA + numSlotIds) && slotId >= asciiA) {
					slotFree[slotId - asciiA] = false;
				} else {
					badSuffixFlights.add(fltRecord);
				}
		    }
	    }

			
	    // Find first available slot Id
	    int i = 0;
	    // Only indices 0 to 24 (A to Y) are tried, in order. Example: when A and B are taken at
	    // this time, C is chosen.
	    for (i = 0; i < (numSlotIds-1); i++) {
	    	if (slotFree[i]) {
	    		fr.getSlotInfo().setPostfix((char) (asciiA + i));
	    		break;
	    	}
	    }
	    // No free slot Id found: remember the duplicate slot time
		if (i > (numSlotIds-2)){
			// When the loop ends without a break, i is 25, the time is recorded as a duplicate and
			// fr falls back to postfix A.
			duplicateSlotTimes.add(new FlightTime(slotTime));
			fr.getSlotInfo().setPostfix('A');
		}
	    
	}
	
	/**
	 * The base time is the first one set among ETA, CTA and BETA; when none is set, the flight is
	 * left unchanged. delayTime is in milliseconds.
	 */
	protected void adjustFlightDelay(final FSMFlightRecord fr, final long delayTime) {
		long newETA;
	    if (fr.getETAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) { 
			newETA = fr.getETAInMillis();
	    } else if (fr.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
			newETA = fr.getCTAInMillis();
	    } else if (fr.getBETAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
			newETA = fr.getBETAInMillis();
	    } else {
	    	return;
	    }
	    
	    // can't advance earlier than BETA
	    if (delayTime < 0) {
	    	// Advances stop at BETA. Example: ETA 1500 with a delay of -20 minutes gives 1440,
	    	// which is raised to BETA when BETA is 1450.
	    	long newCTA = newETA + delayTime;
	        if (newCTA < fr.getBETAInMillis()) {
	            newCTA = fr.getBETAInMillis();
		    }
	        
	        newETA = newCTA;
	    } else {// move later
	    	newETA = newETA + delayTime;
	    }

	    // Calculate ETA
	    fr.setETA(newETA);
	    // ETD follows ETA as ETA minus ETE.
	    fr.setETD(newETA - fr.getEteInMillis());
	}

	protected void purgeFlights(final List<FSMFlightRecord> fltQ) {
        long oTime;
        long newETD;
        long newETA;
        
	    for (Iterator<FSMFlightRecord> it = fltQ.iterator(); it.hasNext();) {
		    final FSMFlightRecord fr = it.next();
		    // Exemption status is cleared for every flight, departed ones included, because this
		    // comes before the departed check.
		    fr.getExemptStatus().clearExemptStatus();

		    // oTime is compared directly with CTD and ETD, so it serves as an absolute time in
		    // milliseconds.
		    oTime = getPurgeMinNotifyTime(fr);
		    final long ete = fr.getEstEteInMillis();
		    final long ctd = fr.getCTDInMillis();
		    // if flight has departed, do not change its ETD/ETA
		    if (fr.getETDPrefix().equalsIgnoreCase("A") || (fr.getETDPrefix().equalsIgnoreCase("E")))
		    {
		    	// Departed flights (prefix A or E) skip every step after this, so their CTD, CTA,
		    	// slot and control fields stay as they are.
		    	continue;
		    }
		    
		    // Only flights whose CTD is after oTime get a new ETD: the first of ERTD, ERTA minus
		    // ETE, OETD and wheel departure that is set, raised to oTime. Example: with ERTD
		    // unset, ERTA 1600 and an ETE of 120 minutes give 1400; with oTime 1415, ETD becomes
		    // 1415 and ETA 1615.
		    if (ctd > oTime) {
		       long oetd;
		       if (fr.getERTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
		    	   oetd = fr.getERTDInMillis();
		       } else if (fr.getERTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
		    	   oetd = fr.getERTAInMillis() - ete;
		       	} else if (fr.getOETDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
		       		oetd = fr.getOETDInMillis();
		       	} else {
		       		oetd = fr.getWheelDzInMillis();
		       	}
		       
		       newETD = oetd;
		       if (newETD <= oTime) {
		       	newETD  = oTime;
		       }
		       
		       newETA = newETD + ete;
		       fr.setETD(newETD);
			   fr.setETA(newETA);
		    }
		    
		    // Every flight that has not departed loses its control times and slot and gets "-"
		    // control fields, whatever its CTD.
		    fr.setCTD(FlightTime.BAD_TIME_IN_MILLIS);
		    fr.setCTA(FlightTime.BAD_TIME_IN_MILLIS);
		    fr.setASLOT(new SlotInfo());
	        
	        // Record generic control info
		    fr.setCtlElem("-");
		    fr.setCtlPrgm("-");
		    fr.setCtlType("-");
	        fr.updateProgramDelay(mAirport);
	
            // Remove the matching flight of the OS flight queue for delayed or cancelled flights
            if (fr.isFsDelayed() || fr.isFsCNX()) {
				// Delayed or cancelled flights lose their OS queue entry, found with the same
				// four-key lookup as in runBlanket.
				FSMFlightRecord f = mAirport.getOsFltQ().getFlight(fr.getEtmsID(), fr.getORIG(), fr.getDEST(), fr.getIGTDInMillis());
				if (f != null) {
				    mAirport.getOsFltQ().removeFlight(f);
				}
		    }
		}
	}

	/** 
	 * Get earliest cancellation time 
	 */
    private long getPurgeMinNotifyTime(final FSMFlightRecord fr) {
		BaseParam mp = getControlParam();

		long minNotifyTime;
		
		// For taxi-out flights
		if (fr.isFltInTaxi()) {
			minNotifyTime = mp.getTaxiPurgeExemptTimeInMillis();
		} else if (fr.getCtlType().equals(GS_STR)) { // Ground stop controlled
			minNotifyTime = mp.getGSPurgeExemptTimeInMillis();
		} else { // GDP controlled flight
			minNotifyTime = mp.getGDPPurgeExemptTimeInMillis();
		}
		return minNotifyTime;
	}
        
    // Restore a flight record from its saved state and update it in the current airport
    protected FSMFlightRecord recoverSavedState(final FSMFlightRecord fr) {
        // Needs mSavedApt. A saved match is cloned and its swap state aligned with the live
        // airport; with no match, fr itself is written back. The result of updateFlight is
        // returned.
        final FSMFlightRecord sr = mSavedApt.getArrFltQ().getFlight(fr); // find save flight record
        FSMFlightRecord recoveredFr = fr;
        
        if (sr != null) {
        	recoveredFr = sr.clone();
        	if (mAirport.isFlightDataFieldsSwapped() != mSavedApt.isFlightDataFieldsSwapped()) {
        		recoveredFr.swapDataFields(mSavedApt.isFlightDataFieldsSwapped());
        	}
        }
        // Update original airport status (modify origin arr flights directly)
        return mAirport.getArrFltQ().updateFlight(recoveredFr, false);
    }
    
    /** Update corresponding impact element's flight related attributes */
    private static void procImpactElement(final ArrivalAirport elementAirport, List<FSMFlightRecord> fList) {
    	// Flights of fList that have no counterpart in the element's queue are skipped.
    	ArrFlightQueue fltQ = elementAirport.getArrFltQ();
    	boolean airspaceElem = elementAirport.isAirspace();
    	
    	for (FSMFlightRecord fr: fList) {
			// Find corresponding element flight based on unique flight id
    		FSMFlightRecord elementFlight = fltQ.getFlight(fr);
    		if (elementFlight == null) { // Not a candidate flight
    			continue;
    		}

    		// For airspace elements, ENTRY and EXIT keep their offsets from the element's old ETD.
    		// Example: element ETD 1000, ENTRY 1040 and new ETD 1015 give ENTRY 1055.
    		long etd = fr.getETDInMillis();
    		// For airspace, need recalculate entry and exit
    		if (airspaceElem) {
    			long entry = elementFlight.getENTRYInMillis();
    			long etdElem = elementFlight.getETDInMillis();
    			elementFlight.setENTRY(etd + (entry-etdElem));
    			
    			// The element's setETD comes only after both offsets are computed, so EXIT still
    			// measures from the old ETD; setting ETD earlier would cancel the EXIT shift.
    			long exit = elementFlight.getEXITInMillis();
    			elementFlight.setEXIT(etd + (exit-elementFlight.getETDInMillis()));
    		}
    		
    		// Sync time fields from destined element flight
    		elementFlight.setCTD(fr.getCTDInMillis());
    		elementFlight.setCTA(fr.getCTAInMillis());
    		elementFlight.setASLOT(fr.getSlotInfo());
    		elementFlight.setETD(etd);
    		elementFlight.setETA(fr.getETAInMillis());
      
    		// Control element, program and type are copied too, so the element shows the same
    		// control as the source flight.
    		elementFlight.setCtlElem(fr.getCtlElem());
    		elementFlight.setCtlPrgm(fr.getCtlPrgm());
    		elementFlight.setCtlType(fr.getCtlType());
    		
    	}
    }
    
    /**
     * Check if flight eligible for CTD reduction
     */
    private boolean isEligible4CTReduction(FSMFlightRecord fltCtChg, long eligibleTime )
    {
	    // A flight is not eligible when it has no saved copy, is cancelled or isFsDO, has no CTD,
	    // is GS controlled, or counts as having no CT message yet.
	    if(fltCtChg==null ||
	       fltCtChg.isFsCNX() ||
	       fltCtChg.isFsDO()||
	       fltCtChg.getCTDInMillis()==FlightTime.BAD_TIME_IN_MILLIS ||
	       fltCtChg.getCtlType().equals("GS") ||
	       ctMsgNotSent(fltCtChg,eligibleTime)) 
		return false;
	    return true;
    }

    /**
     * Check if CT msg not yet sent for flight
     */
    private boolean ctMsgNotSent(FSMFlightRecord f, long eligibleTime)
    {
    	// Minute differences from the truncated update time. Example: update 1200, OCTD 1300 and
    	// CTD 1250 give 60 > 55 and 50 > 40, so the message counts as not sent.
    	int minToAdlOctd = (int)((f.getOCTDInMillis() - eligibleTime)/60000);
    	int minToAdlCtd = (int)((f.getCTDInMillis() - eligibleTime)/60000);
    	return (minToAdlOctd > OCTD_TO_ADL && minToAdlCtd > CTD_TO_ADL);
    }

	/**
	 * Writes one CSV section: an airline summary, then flight detail lines grouped by category,
	 * between START and END markers that carry the same tag.
	 */
	private void writeCvsAnalysisReportSection(int delayMode, ProgSyno section,int sectNumber, Writer writer) throws IOException {
		// Average delays are printed with one decimal.
		DecimalFormat df = new DecimalFormat("0.0");
		final boolean airspaceElem = mAirport.isAirspace();

		int postProcSlotChgs = 0;
		final StringBuffer temp = new StringBuffer();
		FlightPair fp;
		int opType = getOperationType();
		
		// Before-state records come from the section's own before-airport, while mSavedApt is used
		// only for the purge check.
		ArrFlightQueue fltQ = section.getBeforeAirport().getArrFltQ();
		
		// Generate airline summary
		temp.append("ANALYSIS REPORT\n")
		    .append("AIRLINE SUMMARY\n")
		    .append(",Controlled,Flights,Total Delay,Ave Delay,Total Delay,Ave Delay,Total Delay,Ave Delay,Canceled,Canceled,Delayed,Delayed,Delayed,Slot\n")
		    .append("AOC,Flights,Affected,Before,Before,After,After,Diff,Diff, Open Slots,Moved Slots,Open Slots,Moved Slots,Slots After,Position\n");
		writer.write(temp.toString());
		
		
  	 	 
		// One row per carrier. The difference columns are after minus before, and slot position is
		// filled only for COMP and POST sections, 0 otherwise.
		for (CarrierSyno as : section.getCarrierStats()) {
			postProcSlotChgs = 0;
			if (sectNumber == COMP_SECTION || sectNumber == POST_SECTION)
				postProcSlotChgs = as.getSumSlotPos();
			writer.write(as.getCarrierName() + ','
			  + as.getNumbCtrlFlts() + ','
			  + as.getNumbAfftFlts() + ','
			  + as.getTotalDelay(0) + ','
			  + df.format(as.getAffAvgDelay(0)) + ','
			  + as.getTotalDelay(1) + ','
			  + df.format(as.getAffAvgDelay(1)) + ','
			  + (as.getTotalDelay(1) - as.getTotalDelay(0)) + ','	  
			  + df.format(as.getAffAvgDelay(1) - as.getAffAvgDelay(0)) + ','
			  + as.getOSlotCnx() + ','
			  + as.getOSlotCnxMv() + ','
			  + as.getOSlotDly() + ','
			  + as.getOSlotDlyMv() + ','
			  + as.getOSlotDlyAft() + ','
			  + postProcSlotChgs
			  +'\n');
		    			 
		}
	
		// Generate flight details
		temp.setLength(0);
		String str = "";
		// RBS2 tags the detail block by section; other types use the file-name string, so every
		// AFP section is tagged AFP.
		if (opType == RBS2) {
		   switch(sectNumber) {
		   	case RBS_SECTION: str = "RBSPP_RBS"; break;
		   	case COMP_SECTION: str = "RBSPP_COMP"; break;
		   	case POST_SECTION: str = "RBSPP_POST"; break;
		   	default: str = "RBSPP_UNK"; break;
		   }
		} else {
			str = getOperationTypeFileNameString(opType);
		}
			
		temp.append("\nSTART_FLIGHT_DETAILS_").append(str);
		if (airspaceElem)
			temp.append("\n,,,,,,,,,,,,,,,,,OCTD,OCTA,ETD,ENTRY,CTD,CTA,ASLOT,ETD,ENTRY,CTD,CTA,");
		else
			temp.append("\n,,,,,,,,,,,,,,,,,OCTD,OCTA,ETD,ETA,CTD,CTA,ASLOT,ETD,ETA,CTD,CTA,");
		temp.append("ASLOT,Delay,Slot,Slot,,FA");
		
		  // RBS sections get one extra header column for the CTA written by formatCsvFlightLine.
		  if (sectNumber == RBS_SECTION)
		    {
			  temp.append(",Earliest,Earliest,Earliest\n");
		    }
		  else
		    {
			  temp.append(",Earliest,Earliest\n");
		    }
		
		if (airspaceElem)
			temp.append("Category,AOC,ACID,ORIG,Dept. Center,SGTD,SGTA,IGTD,IENTRY,BETD,BENTRY,LRTD,LRTA,LGTD,LGTA,ERTD,EENTRY,");
		else
			temp.append("Category,AOC,ACID,ORIG,Dept. Center,SGTD,SGTA,IGTD,IGTA,BETD,BETA,LRTD,LRTA,LGTD,LGTA,ERTD,ERTA,");

			temp.append("Before,Before,Before,Before,Before,Before,Before,After,After,After,After,After,Difference,Position,Hold,Queue,Delay Flag");
			if (sectNumber == RBS_SECTION)
			{
			  temp.append(",CTA,Departure,Arrival");
			}
			else
			{
				temp.append(",Departure,Arrival");
			}
			temp.append(",E_CTD,E_CTA\n");
		writer.write(temp.toString());
		
		// Each flight is looked up by ETMS ID, origin, destination and IGTD in both the
		// before-airport and mSavedApt, which must exist.
		Iterator flightIter = section.getFlightList().iterator();
		FSMFlightRecord fr;
		FSMFlightRecord before;
		FSMFlightRecord saved;
		
		ArrayList<FlightPair> cnxLst = new ArrayList<FlightPair>();
		ArrayList<FlightPair> arbnLst = new ArrayList<FlightPair>();
		ArrayList<FlightPair> exmptLst = new ArrayList<FlightPair>();
		ArrayList<FlightPair> purgedLst = new ArrayList<FlightPair>();
		ArrayList<FlightPair> otherLst = new ArrayList<FlightPair>();
		
		while (flightIter.hasNext()) {
			fr = (FSMFlightRecord)flightIter.next();
			before = fltQ.getFlight(fr.getEtmsID(), fr.getORIG(), fr.getDEST(), fr.getIGTDInMillis()); 
			saved = mSavedApt.getArrFltQ().getFlight(fr.getEtmsID(), fr.getORIG(), fr.getDEST(), fr.getIGTDInMillis());
			// For airspace, fr and before are changed in place by the swap and adjust calls, not
			// copied.
			if (airspaceElem) { // For airspace, swapping flight data fields from original to internal
				fr.swapDataFields(true);
				before.swapDataFields(true);
				fr.adjustDataFields(before);
			}
			
			// Categories are checked in order: cancelled or isFsDO, then departed, then exempt,
			// then saved as to-be-purged, then other. Each flight lands in exactly one list.
			if (fr.isFsCNX() || fr.isFsDO()) {
				cnxLst.add(new FlightPair(fr, before));
				continue;
			} else if(fr.getETDPrefix().equals("A") || (fr.getETDPrefix().equals("E")) ) {
				arbnLst.add(new FlightPair(fr, before));
				continue;
			} else if (!fr.isNotExempt()) { 
				exmptLst.add(new FlightPair(fr, before));
				continue;
			}
			// Check if purged flight
			if (saved != null && saved.isFltToBePurged()) {
				purgedLst.add(new FlightPair(fr, before));
				continue;
			}
			
			otherLst.add(new FlightPair(fr, before));
		}
		
		Iterator it;
		// The groups are written in the fixed order cnx, arbn, exmpt, purged, other, each line
		// prefixed with its category.
		for (it = cnxLst.iterator(); it.hasNext(); ) {
			fp = (FlightPair)it.next();
			fr = fp.getCurrentFlight();
			before = fp.getBeforeFlight();
			writer.write("cnx," + formatCsvFlightLine(section, fr, before, delayMode, sectNumber));
		}
		
		for (it = arbnLst.iterator(); it.hasNext(); ) {
			fp = (FlightPair)it.next();
			fr = fp.getCurrentFlight();
			before = fp.getBeforeFlight();
			writer.write("arbn," + formatCsvFlightLine(section, fr, before, delayMode, sectNumber));
		}
		
		for (it = exmptLst.iterator(); it.hasNext(); ) {
			fp = (FlightPair)it.next();
			fr = fp.getCurrentFlight();
			before = fp.getBeforeFlight();
			writer.write("exmpt," + formatCsvFlightLine(section, fr, before, delayMode, sectNumber));
		}
		
		for (it = purgedLst.iterator(); it.hasNext(); ) {
			fp = (FlightPair)it.next();
			fr = fp.getCurrentFlight();
			before = fp.getBeforeFlight();
			writer.write("purged," + formatCsvFlightLine(section, fr, before, delayMode, sectNumber));
		}
		
		for (it = otherLst.iterator(); it.hasNext(); ) {
			fp = (FlightPair)it.next();
			fr = fp.getCurrentFlight();
			before = fp.getBeforeFlight();
			writer.write("other," + formatCsvFlightLine(section, fr, before, delayMode, sectNumber));
		}
			
		temp.setLength(0);
		// The end marker reuses the start tag, so readers can pair the two markers.
		temp.append("END_FLIGHT_DETAILS_").append(str).append('\n');
		writer.write(temp.toString());

							
	}
	
	
	
	/**
	 * Formats one detail line: identity and schedule fields, the before block, the after block,
	 * then delay, slot, hold, queue, delay flag, optional CTA and earliest times, ending with a
	 * newline.
	 */
	private String formatCsvFlightLine(ProgSyno section, FSMFlightRecord fr, FSMFlightRecord before, int delayMode, int sectNumber) {
		final StringBuffer temp= new StringBuffer();
		final boolean airspaceElem = mAirport.isAirspace();
		String carrierName;
		// A missing record yields an error line instead of the flight columns.
		if (fr == null || before == null)
			return "Error: invalid flight records.\n";
			
		// A GM user whose major is Other prints as GA\M; a non-CDM member prints as Other; any
		// other flight prints its major, or its AC when the major is Other.
		if (fr.isGmUser() && fr.getMajor().equals("Other")) {
			carrierName = "GA\\M";
		} else if (!fr.getCdmMbr()) {
			carrierName = "Other";
		} else {
			carrierName = fr.getMajor();
			if (carrierName.equals("Other")) 
				carrierName = fr.getAC();
		}

		int opType = getOperationType();
		// Airspace elements print ENTRY fields where airports print arrival fields, so the column
		// positions match the header written by the caller.
		if (airspaceElem) {
		  temp.append(carrierName).append(',')
		    .append(fr.getEtmsID()).append(',')
		    .append(fr.getORIG()).append(',')
		    .append(fr.getDCENTR()).append(',')
		    .append(fr.getSGTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getSGTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getIGTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getIENTRY().toString(TIME_FORMAT)).append(',')
		    .append(fr.getBETD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getBENTRY().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLRTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLRTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLGTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLGTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getERTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getEENTRY().toString(TIME_FORMAT)).append(',');
		} else {
		  temp.append(carrierName).append(',')
		    .append(fr.getEtmsID()).append(',')
		    .append(fr.getORIG()).append(',')
		    .append(fr.getDCENTR()).append(',')
   		    .append(fr.getSGTD().toString(TIME_FORMAT)).append(',')
   		    .append(fr.getSGTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getIGTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getIGTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getBETD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getBETA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLRTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLRTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLGTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getLGTA().toString(TIME_FORMAT)).append(',')
		    .append(fr.getERTD().toString(TIME_FORMAT)).append(',')
		    .append(fr.getERTA().toString(TIME_FORMAT)).append(',');
		}
		
		// Before block: OCTD, OCTA, prefixed ETD, prefixed ETA or ENTRY, CTD, CTA, and ASLOT in
		// SLOT_FORMAT.
		if (airspaceElem) {
            temp.append(before.getOCTD().toString(TIME_FORMAT)).append(',')
            .append(before.getOCTA().toString(TIME_FORMAT)).append(',')
            .append(before.getETDPrefix()).append(before.getETD().toString(TIME_FORMAT)).append(',')
            .append(before.getETAPrefix()).append(before.getENTRY().toString(TIME_FORMAT)).append(',')
            .append(before.getCTD().toString(TIME_FORMAT)).append(',')
            .append(before.getCTA().toString(TIME_FORMAT)).append(',')
            .append(before.getASLOT().toString(SLOT_FORMAT)).append(',');
		
		}

		else 
  
	  		temp.append(before.getOCTD().toString(TIME_FORMAT)).append(',')
	       .append(before.getOCTA().toString(TIME_FORMAT)).append(',')
	       .append(before.getETDPrefix()).append(before.getETD().toString(TIME_FORMAT)).append(',')
	       .append(before.getETAPrefix()).append(before.getETA().toString(TIME_FORMAT)).append(',')
	       .append(before.getCTD().toString(TIME_FORMAT)).append(',')
	       .append(before.getCTA().toString(TIME_FORMAT)).append(',')
	       .append(before.getASLOT().toString(SLOT_FORMAT)).append(',');
	    
	    if (airspaceElem) {
            temp.append(fr.getETDPrefix()).append(fr.getETD().toString(TIME_FORMAT)).append(',')
            .append(fr.getETAPrefix()).append(fr.getENTRY().toString(TIME_FORMAT)).append(',')
            .append(fr.getCTD().toString(TIME_FORMAT)).append(',')
            .append(fr.getCTA().toString(TIME_FORMAT)).append(',')
            .append(fr.getASLOT().toString(SLOT_FORMAT)).append(',');
            
		}
		else
			
    		temp.append(fr.getETDPrefix()).append(fr.getETD().toString(TIME_FORMAT)).append(',')
    	       .append(fr.getETAPrefix()).append(fr.getETA().toString(TIME_FORMAT)).append(',')
    	       .append(fr.getCTD().toString(TIME_FORMAT)).append(',')
     		   .append(fr.getCTA().toString(TIME_FORMAT)).append(',')
    	       .append(fr.getASLOT().toString(SLOT_FORMAT)).append(',');
    	    

		int delay;
		// Mode 1 uses the change in absolute delay. Otherwise the change in program delay is used,
		// except for cancelled flights, which use the ETA difference in minutes. Example: before
		// ETA 1400 and a cancelled after-ETA of 1425 give 25.
		if (delayMode == 1) {
			delay = fr.getAbsDelay(false) - before.getAbsDelay(false);
		} else {
			if (!fr.isFsCNX()) {
				delay = fr.getProgramDelay() - before.getProgramDelay();
			} else {
				delay = (int)((fr.getETAInMillis() - before.getETAInMillis())/60000);
			}
		}

		temp.append(delay).append(',');
		// The Slot column is filled only for flights cancelled before a COMP or POST section: the
		// carrier's latest ETA minus the before ETA (or ENTRY for airspace), in minutes; otherwise
		// "-".
		if (before.isFsCNX() && (sectNumber == COMP_SECTION || sectNumber == POST_SECTION)) {
			if (airspaceElem) {
				temp.append((int)((section.getCarrier(fr).getLatestEtaInMillis() - before.getENTRYInMillis())/60000)).append(',');
			 } else {
				temp.append((int)((section.getCarrier(fr).getLatestEtaInMillis() - before.getETAInMillis())/60000)).append(',');
			 }
		} else {
		  temp.append("-,");
		}

		// Hold column, followed by the queue column, which is filled only in RBS sections.
		temp.append(fr.getSlHold()).append(',');
    	
		// A non-zero GDP queue type in an RBS section prints as Q plus the type, for example Q2.
		if (sectNumber == RBS_SECTION && fr.getGdpQType()!=0) {
		    temp.append('Q').append(fr.getGdpQType()).append(',');
		} else {
			temp.append("-,");
		}
		
		
		// The delay-flag column is Y when isFsDAS, otherwise "-".
		if (fr.isFsDAS()) {
			temp.append("Y,");
		} else {
			temp.append("-,");
		}

		// The CTA column exists only in RBS sections. It shows lbCta for queued flights under AFP
		// or RBS, or under RBS2 with delay mode RBS, and "-" otherwise.
		if (sectNumber == RBS_SECTION) { // Output control status for GDP only
			if ((opType == AFP || opType == RBS || (opType == RBS2 && delayMode == RBS)) && fr.getGdpQType()!=0)
			    temp.append(fr.getLbCta().toString("HHmm"));
			else
				temp.append('-');
		    temp.append(',');
		}
		// Print departure/arrival earliest times
		temp.append(fr.getEarliestDepartureTime(mAirport.isNotSwappedAirspace()).toString("HHmm")).append(',');
		temp.append(fr.getEarliestArrivalTime(mAirport.isNotSwappedAirspace()).toString("HHmm")).append(',');
		// Print FCA/EDST earliest times
		final FlightTime eftime = new FlightTime(fr.getEarliestDzInMillis());
		// One FlightTime object is reused: first for the earliest departure-zone time (E_CTD),
		// then reset to the earliest arrival time (E_CTA).
		temp.append(eftime.toString("HHmm")).append(',');
		eftime.setTime(fr.getEarliestAzInMillis());
		temp.append(eftime.toString("HHmm")).append('\n');
		
		return temp.toString();
				
	}
	

	
	
	/**
	 * Pairs a flight's after-run record with its before-run record, so the CSV writer can sort
	 * flights into groups and print both states.
	 */
	public static class FlightPair {
		private FSMFlightRecord curr_flt;
		private FSMFlightRecord b4Flight;
		
		/**
		 * The no-argument form leaves both records null.
		 */
		public FlightPair() {
			
		}
		
		public FlightPair(FSMFlightRecord fr, final FSMFlightRecord b4) {
			curr_flt = fr;
			b4Flight = b4;
		}
		
		public FSMFlightRecord getCurrentFlight() {
			return curr_flt;
		}
		
		public FSMFlightRecord getBeforeFlight() {
			return b4Flight;
		}
	}
		
}
