/*
 * Builds an Excel (HSSF) workbook that reports how a traffic program changed flights, using data
 * pulled from a BaseModel. Each addWorksheet call adds one sheet with these parts, in order:
 * optional general-info rows, an airline summary table from the ProgSyno carrier stats, an
 * optional block of unassigned slots, and a flight detail section. Every private helper takes the
 * next free row index and returns the index after the rows it wrote, so the sections stack without
 * gaps or overlap. Flights are grouped by classifiedFlights into categories, each paired with its
 * before-program record, and emitted in FLT_CATEGORY order. For airspace elements, entry times
 * replace arrival times in both the headers and the data cells.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.BaseModel;
import com.misarel.fsm.lib.algorithm.BaseModel.FlightPair;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.CarrierSyno;
import com.misarel.fsm.lib.algorithm.CoverData;
import com.misarel.fsm.lib.algorithm.ProgSyno;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * This class take all the data from the model and writes a xls file with a
 * summary of the information.
 * 
 */
public class AnalysisGenerator {
    /**
     * SUM_TITLE1 and SUM_TITLE2 are written as two stacked header rows, so column i of each
     * together forms one label. Both have 15 entries, matching the 15 cells that addSummaryData
     * writes per carrier in the same order.
     */
    private static final String[] SUM_TITLE1 = { "", "Controlled", "Flights", 
        "Total Delay", "Ave Delay", "Total Delay", "Ave Delay",
        "Total Delay", "Ave Delay", "Canceled", "Canceled", "Delayed", "Delayed",
        "Delayed", "Slot" };
    private static final String[] SUM_TITLE2 = { "AOC", "Flights", "Affected",
        "Before", "Before", "After", "After", "Diff", "Diff",
        "Open Slots", "Moved Slots", "Open Slots", "Moved Slots",
        "Slots After", "Position"
    };
    
    /**
     * Column order must match the cell order written by addFlightRow and addPopReserveFlightRow
     * (44 cells, plus one in comprehensive reports). addFlightHeader finds entries by their exact
     * text, so renaming one here would make indexOf return -1 and the following set call fail.
     */
    private static final List<String> FLT_HEADER = Arrays.asList(new String[]{
        "Category", "MAJOR", "ACID", "ORIG", "DCENTR", "SGTD", "SGTA", "IGTD", "IGTA", "BETD", "BETA",
        "LRTD", "LRTA", "LGTD", "LGTA", "ERTD", "ERTA", "b_OCTD", "b_OCTA",
        "b_ETDpre", "b_ETDtime", "b_ETApre", "b_ETAtime", "b_CTD", "b_CTA",
        "b_ASLOTtime", "b_ASLOT", "a_ETDpre", "a_ETDtime", "a_ETApre",
        "a_ETAtime", "a_CTD", "a_CTA", "a_ASLOTtime", "a_ASLOT",
        "Delay_Diff",
        "Slot_Position", "Slot_Hold", "Queue", "FA_Flag", "Earliest_ETD","Earliest_ETA", "E_CTD", "E_CTA"
    });

    /**
     * These strings are the map keys in classifiedFlights and set the order in which addFlightData
     * emits rows. Every type assigned in classifiedFlights must appear here, or flightsMap.get
     * returns null for it.
     */
    private static final String[] FLT_CATEGORY = new String[]{"pop_rsvd", "cnx", "arbn", "exmpt","purge" ,"other"};
    /**
     * Unassigned slots wrap after this many cells. For example, 23 slots fill rows of 10, 10 and
     * 3.
     */
    private static final int NUM_SLOTS_PER_ROW = 10;
    private static final String POP_MAJOR = "POPUP";
    
    /**
     * Accumulates every sheet from successive addWorksheet calls until writeWorkbook saves them
     * together.
     */
    private FSMWorkbook workBook = new FSMWorkbook();
    private final BaseModel baseModel;
    /**
     * Selects the report title wording, whether unassigned slots are listed and whether the
     * comprehensive lbCta column gets a value.
     */
    private final int opType;
    private final ArrivalAirport currAirport;
    private final ArrivalAirport savedAirport;
    private final BaseParam baseParam;
    private final CoverData coverData;
    /**
     * Captured once at construction. Drives the header renames in addFlightHeader, the
     * getETA/getIGTA/getBETA/getERTA accessors and the latest-delay basis.
     */
    private final boolean isAirspace;

    /**
     * AnalysisGenerator constructor.
     * 
     * @param baseModel
     */
    public AnalysisGenerator(BaseModel baseModel) {
        this.baseModel = baseModel;
        this.opType = baseModel.getOperationType();
        this.currAirport = baseModel.getAirport();
        this.savedAirport = baseModel.getSavedAirport();
        this.baseParam = baseModel.getControlParam();
        this.coverData = baseModel.getCoverData();
        isAirspace = currAirport.isAirspace();
    }

    /**
     * This method add the information on the synopsis to a worksheet in the
     * workbook.
     * 
     * @param shName -
     *            name of the worksheet
     * @param syno -
     *            synopsis to be added
     * @param analysisType
     * @param reportType
     */
    public void addWorksheet(String shName, ProgSyno syno, int analysisType, int reportType) {
        // reportType 0 is the comprehensive report: it gets the general info, the Earliest_SLOT
        // column, queue labels and lbCta values. Type 3 also gets the general info, and types 1
        // and 2 enable the latest-delay cell for cancelled before-flights.
        boolean isComprehensive = reportType == 0;
        HSSFSheet sh = workBook.createSheet(shName);
        int row = 0;
        if (isComprehensive || reportType == 3) {
            row = addGeneralInfo(sh, row);
        }
        // Each call returns the next free row, and that value feeds the next call so sections
        // never land on the same rows.
        row = addSummaryHeader(sh, row);
        row = addSummaryData(sh, row, syno.getCarrierStats());
        
        // identify unassinged slots
        if((opType == BaseModel.AFP || opType == BaseModel.RBS2) && !baseParam.isDAS()){
            List<String> unAssignedSlots = syno.getUnaasignedSlots();
            if(unAssignedSlots.size() > 0){
                row = addUnassignedSlots(sh, row, unAssignedSlots);
            }
        }

        // The return value of addFlightData is not needed because the flight detail section is the
        // last on the sheet.
        row = addFlightHeader(sh, row, isComprehensive);
        Map<String, List<FlightPair>> mFlightPairs = this.classifiedFlights(syno);
        addFlightData(sh, row, mFlightPairs, syno, analysisType, reportType);
    }
    
    /**
     * This method add the caption and date/time information for the worksheet
     * @param sh
     * @param row
     */
    private int addGeneralInfo(HSSFSheet sh, int row){
        // A single FlightTime is reset with setTime for each time row below, not rebuilt for each
        // one.
        FlightTime flightTime = new FlightTime();
        HSSFRow rowHeader = sh.createRow(row++);
        String title;
        // RBS2 is titled GDP and AFP keeps its own name. Every other operation type uses
        // BaseModel.getOperationTypeString.
        if (opType == BaseModel.AFP) {
            title = currAirport.getElementName() + " AFP Analysis Report";
        } else if (opType == BaseModel.RBS2) {
            title = currAirport.getElementName() + " GDP Analysis Report";
        } else{
            title = currAirport.getElementName() + " " + BaseModel.getOperationTypeString(opType) + " Analysis Report";
        }
        workBook.setCellValue(rowHeader.createCell(0), title);

        rowHeader = sh.createRow(row++);
        flightTime.setTime(coverData.getReportTimeInMillis());
        workBook.setCellValue(rowHeader.createCell(0), "ADL_TIME");
        // ADL_TIME is split into a date cell in column 2 and a time cell in column 3. The other
        // time rows put one FlightTime value in column 2.
        workBook.setCellValue(rowHeader.createCell(2), currAirport.getUpdateTime(), workBook.getRegDateStyle());
        workBook.setCellValue(rowHeader.createCell(3), currAirport.getUpdateTime(), workBook.getRegTimeStyle());

        rowHeader = sh.createRow(row++);
        flightTime.setTime(coverData.getReportTimeInMillis());
        workBook.setCellValue(rowHeader.createCell(0), "REPORT_TIME");
        workBook.setCellValue(rowHeader.createCell(2), flightTime);

        rowHeader = sh.createRow(row++);
        flightTime.setTime(baseParam.getStartTimeInMillis());
        workBook.setCellValue(rowHeader.createCell(0), "EVENT_START_TIME");
        workBook.setCellValue(rowHeader.createCell(2), flightTime);

        rowHeader = sh.createRow(row++);
        flightTime.setTime(baseParam.getEndTimeInMillis());
        workBook.setCellValue(rowHeader.createCell(0), "EVENT_END_TIME");
        workBook.setCellValue(rowHeader.createCell(2), flightTime);

        rowHeader = sh.createRow(row++);
        flightTime.setTime(baseParam.getCumulativeStartTimeInMillis());
        workBook.setCellValue(rowHeader.createCell(0), "CUMULATIVE_START_TIME");
        workBook.setCellValue(rowHeader.createCell(2), flightTime);

        rowHeader = sh.createRow(row++);
        flightTime.setTime(baseParam.getCumulativeEndTimeInMillis());
        workBook.setCellValue(rowHeader.createCell(0), "CUMULATIVE_END_TIME");
        workBook.setCellValue(rowHeader.createCell(2), flightTime);

        // Skips one row so a blank line separates this block from the summary header.
        row++;
        return row;
    }
    
    /**
     * This method write the workbook
     * 
     * @param file
     * @throws FileNotFoundException 
     * @throws IOException 
     * 
     */
    public void writeWorkbook(File file) throws FileNotFoundException, IOException {
        // Writes every sheet added so far. It can follow any number of addWorksheet calls.
        FileOutputStream out = new FileOutputStream(file);
        workBook.write(out);
        out.close();
    }

    private int addSummaryHeader(HSSFSheet sh, int row) {
        HSSFRow rowHeader = sh.createRow(row++);
        workBook.setCellValue(rowHeader.createCell(0), "AIRLINE SUMMARY");
        // Writes the two stacked column-title rows, so the summary section occupies three header
        // rows in all.
        row = addRow(sh, row, SUM_TITLE1);
        row = addRow(sh, row, SUM_TITLE2);
        return row;
    }

    private int addSummaryData(HSSFSheet sh, int row, List<CarrierSyno> carrierStats) {
        // Writes one row per carrier in list order. Index 0 of getTotalDelay and getAffAvgDelay
        // fills the Before columns and index 1 fills the After columns.
        for (CarrierSyno cs : carrierStats) {
            HSSFRow rowHeader = sh.createRow(row++);
            int i = 0;
            workBook.setCellValue(rowHeader.createCell(i++), cs.getCarrierName());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getNumbCtrlFlts());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getNumbAfftFlts());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getTotalDelay(0));
            workBook.setCellValue(rowHeader.createCell(i++), cs.getAffAvgDelay(0));
            workBook.setCellValue(rowHeader.createCell(i++), cs.getTotalDelay(1));
            workBook.setCellValue(rowHeader.createCell(i++), cs.getAffAvgDelay(1));

            // The difference is after minus before. For example, a total delay of 120 before and
            // 90 after gives -30, meaning less delay.
            int delayDiff = cs.getTotalDelay(1) - cs.getTotalDelay(0);
            workBook.setCellValue(rowHeader.createCell(i++), delayDiff);
            double avgDelayDiff = cs.getAffAvgDelay(1) - cs.getAffAvgDelay(0);
            workBook.setCellValue(rowHeader.createCell(i++), avgDelayDiff);

            workBook.setCellValue(rowHeader.createCell(i++), cs.getOSlotCnx());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getOSlotCnxMv());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getOSlotDly());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getOSlotDlyMv());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getOSlotDlyAft());
            workBook.setCellValue(rowHeader.createCell(i++), cs.getSumSlotPos());
        }
        return row;
    }
    
    private int addUnassignedSlots(HSSFSheet sh, int row, List<String> unAssignedSlots){
        // An empty spacer row comes first. The START_UNASSIGNED_SLOTS and END_UNASSIGNED_SLOTS
        // marker rows then bracket the slot rows.
        sh.createRow(row++);
        HSSFRow rowHeader = sh.createRow(row++);
        int i = 0;
        workBook.setCellValue(rowHeader.createCell(i++), "START_UNASSIGNED_SLOTS");
        rowHeader = sh.createRow(row++);
        i = 0;
        for(String s: unAssignedSlots){
            // The first slot row is created before the loop and a new row only when 10 cells are
            // full. A list of exactly 10 slots therefore leaves no empty trailing row.
            if(i >= NUM_SLOTS_PER_ROW){
                i = 0;
                rowHeader = sh.createRow(row++);
            }
            workBook.setCellValue(rowHeader.createCell(i++), s);
        }
        
        rowHeader = sh.createRow(row++);
        workBook.setCellValue(rowHeader.createCell(0), "END_UNASSIGNED_SLOTS");
        return row;
    }

    private int addFlightHeader(HSSFSheet sh, int row, boolean isComprehensive) {
        // A spacer row, then the START_FLIGHT_DETAILS marker. The matching END marker is written
        // by addFlightData.
        sh.createRow(row++);
        HSSFRow rowHeader = sh.createRow(row++);
        workBook.setCellValue(rowHeader.createCell(0), "START_FLIGHT_DETAILS");
        Object[] fltHeaders;
        // The constant list is used as-is only when nothing changes. Otherwise it is copied,
        // because Arrays.asList cannot grow for the add below, and set would alter the shared
        // static list for later sheets.
        if(!isAirspace && !isComprehensive){
            fltHeaders = FLT_HEADER.toArray();
        }else{
            List<String> fltHdrs = new ArrayList<String>(FLT_HEADER);
            // Renames the arrival-based columns to entry columns, matching the values the get*
            // accessors return for airspace elements.
            if(isAirspace){
                fltHdrs.set(fltHdrs.indexOf("IGTA"), "IENTRY");
                fltHdrs.set(fltHdrs.indexOf("BETA"), "BENTRY");
                fltHdrs.set(fltHdrs.indexOf("ERTA"), "EENTRY");
                fltHdrs.set(fltHdrs.indexOf("b_ETApre"), "b_ENTRYpre");
                fltHdrs.set(fltHdrs.indexOf("b_ETAtime"), "b_ENTRYtime");
                fltHdrs.set(fltHdrs.indexOf("a_ETApre"), "a_ENTRYpre");
                fltHdrs.set(fltHdrs.indexOf("a_ETAtime"), "a_ENTRYtime");
                fltHdrs.set(fltHdrs.indexOf("Earliest_ETA"), "Earliest_ENTRY");
            }
            if(isComprehensive){
                // Inserting at Earliest_ETD's index puts Earliest_SLOT just before it. This lines
                // up with the extra lbCta cell that addFlightRow writes only when reportType is 0.
                fltHdrs.add(fltHdrs.lastIndexOf("Earliest_ETD"), "Earliest_SLOT");
            }
            fltHeaders = fltHdrs.toArray();
        }
        
        row = addRow(sh, row, fltHeaders);
        return row;
    }
    
    private Map<String, List<FlightPair>> classifiedFlights(ProgSyno syno){
        // Each program flight is paired with its before-program record for the b_ columns. The
        // saved queue is used for the lookup check and the purge test.
        ArrFlightQueue savedAfq = savedAirport.getArrFltQ();
        ArrFlightQueue beforeProgramAfq = syno.getBeforeAirport().getArrFltQ();
        Map<String, List<FlightPair>> flightsMap = new HashMap<String, List<FlightPair>>();
        // Field swapping applies only to airspace elements whose before-program data is flagged as
        // swapped.
        boolean swapBeforeProgramFlight = isAirspace && syno.getBeforeAirport().isFlightDataFieldsSwapped();
        // initialize all flight lists
        for(String s: FLT_CATEGORY)flightsMap.put(s, new ArrayList<FlightPair>());
        String type;
        List<FSMFlightRecord> popReserves = syno.getB4PopFlights();
        for(FSMFlightRecord fr : syno.getFlightList()){
            // Popup holder flights skip the queue lookups. They pair with the equal record in the
            // before-popup list, or with null when there is none; addPopReserveFlightRow accepts
            // that null.
            if(fr.isPopupHolderFlight()){
                type = "pop_rsvd";
                int index = popReserves.indexOf(fr);
                FSMFlightRecord pop = index >= 0 
                        ? popReserves.get(index) : null; 
                flightsMap.get(type).add(new FlightPair(fr, pop));
                continue;
            }
            
            FSMFlightRecord fsBefore = beforeProgramAfq.getFlight(fr);
            FSMFlightRecord savedFlight = savedAfq.getFlight(fr);
            
            // A flight missing from either the before-program queue or the saved queue is left out
            // of the report entirely.
            if(fsBefore == null || savedFlight == null) continue;
            // Swaps and adjusts the before record against the saved record before it is
            // categorized and written, so the b_ columns read the adjusted fields.
            if(swapBeforeProgramFlight){
                fsBefore.swapDataFields(true);
                fsBefore.adjustDataFields(savedFlight);
            }
            
            // The first matching test wins. For example, a flight that is exempt and also has ETD
            // prefix "A" is filed under arbn, not exmpt.
            if(fr.isFsCNX() || fr.isFsDO()){
                type = "cnx";
            }else if(fr.getETDPrefix().equals("A") || fr.getETDPrefix().equals("E")){
                type = "arbn";
            }else if(!fr.isNotExempt()){
                type = "exmpt";
            }else if(savedFlight != null && savedFlight.isFltToBePurged()){
                type = "purge";
            }else{
                type = "other";
            }
            flightsMap.get(type).add(new FlightPair(fr, fsBefore));
        }
        return flightsMap;
    }
    
    private int addFlightData(HSSFSheet sh, int row, 
            Map<String, List<FlightPair>> flightsMap, ProgSyno syno, int analysisType, int reportType) {

        // Rows come out grouped in FLT_CATEGORY order, with all popup holders first. Within a
        // category they keep the order of syno.getFlightList().
        for (String cat : FLT_CATEGORY) {
            List<FlightPair> flights = flightsMap.get(cat);
            if (cat.equals("pop_rsvd")) {
                for (FlightPair fp : flights) {
                    row = addPopReserveFlightRow(sh, row, cat, fp, analysisType, reportType);
                }
            } else {
                for (FlightPair fp : flights){
                    row = addFlightRow(sh, row, cat, fp, syno, analysisType, reportType);
                }
            }
        }

        // Closes the block opened by the START_FLIGHT_DETAILS marker in addFlightHeader.
        HSSFRow rowHeader = sh.createRow(row++);
        workBook.setCellValue(rowHeader.createCell(0), "END_FLIGHT_DETAILS");
        return row;
    }
    
    /**
     * The current flight fills the schedule, estimate and a_ columns, and the before flight fills
     * the b_ columns. The before flight is never null here, because classifiedFlights skips pairs
     * without one.
     */
    private int addFlightRow(HSSFSheet sh, int row, String category, FlightPair fp, ProgSyno syno, int analysisType, int reportType){
        int col = 0;
        FSMFlightRecord currentFlt = fp.getCurrentFlight();
        FSMFlightRecord beforeFlight = fp.getBeforeFlight();
        HSSFRow rowHeader = sh.createRow(row++);

        workBook.setCellValue(rowHeader.createCell(col++), category);
        String carrierName = CarrierReport.deduceCarrierName(currentFlt);
        workBook.setCellValue(rowHeader.createCell(col++), carrierName);
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getEtmsID());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getORIG());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getDCENTR());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getSGTD());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getSGTA());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getIGTD());
        workBook.setCellValue(rowHeader.createCell(col++), getIGTA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getBETD());
        workBook.setCellValue(rowHeader.createCell(col++), getBETA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getLRTD());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getLRTA());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getLGTD());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getLGTA());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getERTD());
        workBook.setCellValue(rowHeader.createCell(col++), getERTA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getOCTD());
        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getOCTA());

        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getETDPrefix());
        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getETD());

        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getETAPrefix());
        workBook.setCellValue(rowHeader.createCell(col++), getETA(beforeFlight));

        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getCTD());
        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getCTA());

        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getASLOT());
        // The slot is written twice: once as the raw value and once as text formatted with
        // BaseModel.SLOT_FORMAT.
        workBook.setCellValue(rowHeader.createCell(col++), beforeFlight.getASLOT().toString(BaseModel.SLOT_FORMAT));

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getETDPrefix());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getETD());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getETAPrefix());
        workBook.setCellValue(rowHeader.createCell(col++), getETA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getCTD());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getCTA());

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getASLOT());
        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getASLOT().toString(BaseModel.SLOT_FORMAT));
        
        
        // There are 60,000 milliseconds in a minute. It converts the millisecond differences below
        // into whole minutes.
        long mSecondsInMinute = 60 * 1000;
        
        int delayDiff;
        // analysisType 1 compares absolute delays. Otherwise program delays are compared, except
        // for a cancelled current flight, which uses the ETA difference. For example, an ETA of
        // 14:45 after versus 14:15 before gives 1,800,000 ms / 60,000 = 30. The division
        // truncates, so 89,999 ms gives 1.
        if(analysisType == 1){
            delayDiff = currentFlt.getAbsDelay(false) - beforeFlight.getAbsDelay(false);
        }else if(!currentFlt.isFsCNX()){
            delayDiff = currentFlt.getProgramDelay() - beforeFlight.getProgramDelay();
        }else{
            delayDiff = (int)((currentFlt.getETAInMillis() - beforeFlight.getETAInMillis()) / mSecondsInMinute);
        }
        
        workBook.setCellValue(rowHeader.createCell(col++), delayDiff);
        
        int latestDelay;
        // Only in report types 1 and 2, and only for a flight cancelled before the program, does
        // the cell hold the carrier's latest ETA minus the before ETA (or entry time for
        // airspace). For example, 16:00 minus 15:20 gives 40. Otherwise it holds "-".
        if(beforeFlight.isFsCNX() && (reportType == 1 || reportType == 2)){
            if(isAirspace)
                latestDelay = (int)((syno.getCarrier(currentFlt).getLatestEtaInMillis() 
                        - beforeFlight.getENTRYInMillis()) / mSecondsInMinute);
            else 
                latestDelay = (int)((syno.getCarrier(currentFlt).getLatestEtaInMillis() 
                        - beforeFlight.getETAInMillis()) / mSecondsInMinute);
            workBook.setCellValue(rowHeader.createCell(col++), latestDelay);
        }else{
            workBook.setCellValue(rowHeader.createCell(col++), "-");
        }

        workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getSlHold());
        // The queue label appears only in comprehensive reports with a nonzero queue type. For
        // example, type 2 gives "Q2".
        if(reportType == 0 && currentFlt.getGdpQType() != 0)workBook.setCellValue(rowHeader.createCell(col++), "Q" + currentFlt.getGdpQType());
        else workBook.setCellValue(rowHeader.createCell(col++), "-");
        
        if(currentFlt.isFsDAS()) workBook.setCellValue(rowHeader.createCell(col++),"Y" );
        else workBook.setCellValue(rowHeader.createCell(col++), "-");
        
        // This cell exists only in comprehensive reports, to fill the inserted Earliest_SLOT
        // column. It holds lbCta for AFP or RBS, or for RBS2 with analysisType 0, and then only
        // when the queue type is nonzero.
        if(reportType == 0 ){
            if((opType == BaseModel.AFP || opType == BaseModel.RBS
                    || (opType == BaseModel.RBS2 && analysisType == 0))
                    && currentFlt.getGdpQType() != 0)
                workBook.setCellValue(rowHeader.createCell(col++), currentFlt.getLbCta());
            else
                workBook.setCellValue(rowHeader.createCell(col++), "-");
        }
        
        // The earliest times are computed with the airport's isNotSwappedAirspace flag.
        FlightTime flightTime = currentFlt.getEarliestDepartureTime(currAirport.isNotSwappedAirspace());
        workBook.setCellValue(rowHeader.createCell(col++), flightTime);
        
        flightTime = currentFlt.getEarliestArrivalTime(currAirport.isNotSwappedAirspace());
        workBook.setCellValue(rowHeader.createCell(col++), flightTime);
        
        // A new FlightTime is built here instead of calling setTime on the object returned by
        // getEarliestArrivalTime, so that returned object is not overwritten. The new object is
        // then reset for the Az value.
        flightTime = new FlightTime(currentFlt.getEarliestDzInMillis());
        workBook.setCellValue(rowHeader.createCell(col++), flightTime);
        
        flightTime.setTime(currentFlt.getEarliestAzInMillis());
        workBook.setCellValue(rowHeader.createCell(col++), flightTime);
        return row;
    }
    
    /**
     * Writes the same 44 (or 45) columns as addFlightRow, but most schedule and before-program
     * cells are "-". MAJOR is fixed to POPUP, and the before flight may be null.
     */
    private int addPopReserveFlightRow(HSSFSheet sh, int row, String category, FlightPair fp, int analysisType, int reportType){
        String defaultNAString = "-";
        int i = 0;
        FSMFlightRecord currentFlt = fp.getCurrentFlight();
        FSMFlightRecord beforeFlight = fp.getBeforeFlight();
        HSSFRow rowHeader = sh.createRow(row++);

        workBook.setCellValue(rowHeader.createCell(i++), category);
        workBook.setCellValue(rowHeader.createCell(i++), POP_MAJOR);
        workBook.setCellValue(rowHeader.createCell(i++), currentFlt.getEtmsID());

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // ORIG
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // DCENTR

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // SGTD
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // SGTA

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // IGTD
        workBook.setCellValue(rowHeader.createCell(i++), getIGTA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // BETD
        workBook.setCellValue(rowHeader.createCell(i++), getBETA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // LRTD
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // LRTA

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // LGTD
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // LGTA

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // ERTD
        workBook.setCellValue(rowHeader.createCell(i++), getERTA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // b_OCTD
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // b_OCTA

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // b_ETDpre
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // b_ETDtime
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // b_ETApre
        // Without a before flight, five "-" cells stand in for b_ETAtime, b_CTD, b_CTA and both
        // slot columns. This keeps both branches the same width, so later columns stay aligned.
        if (beforeFlight == null) {
            workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);
            workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);

            workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);
            workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);

            workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);
        } else {
            workBook.setCellValue(rowHeader.createCell(i++), getETA(beforeFlight));
            workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);

            workBook.setCellValue(rowHeader.createCell(i++), beforeFlight.getCTA());

            workBook.setCellValue(rowHeader.createCell(i++), beforeFlight.getASLOT());
            workBook.setCellValue(rowHeader.createCell(i++), beforeFlight.getASLOT().toString(BaseModel.SLOT_FORMAT));
        }

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // after
        workBook.setCellValue(rowHeader.createCell(i++), getETA(currentFlt));

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);

        workBook.setCellValue(rowHeader.createCell(i++), currentFlt.getCTA());

        workBook.setCellValue(rowHeader.createCell(i++), currentFlt.getASLOT());
        workBook.setCellValue(rowHeader.createCell(i++), currentFlt.getASLOT().toString(BaseModel.SLOT_FORMAT));
        
        // Stays 0 when there is no before flight. Otherwise it is the ETA difference in whole
        // minutes, as in addFlightRow.
        int delayDiff = 0;
        long mSecondsInMinute = 60 * 1000;
        if (beforeFlight != null) {
            delayDiff = (int) ((currentFlt.getETAInMillis() - beforeFlight.getETAInMillis()) / mSecondsInMinute);
        }
        workBook.setCellValue(rowHeader.createCell(i++), delayDiff);

        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // slotPosition
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // slotHold
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // q
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString); // faFlag
        // Unlike addFlightRow, the comprehensive lbCta cell here is filled regardless of operation
        // type or queue type.
        if(reportType == 0 ){
            workBook.setCellValue(rowHeader.createCell(i++), currentFlt.getLbCta());
        }
        // One Az-based FlightTime fills both the Earliest_ETA and E_CTA columns, and the two
        // departure columns get "-".
        FlightTime flightTime = new FlightTime(currentFlt.getEarliestAzInMillis());
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);
        workBook.setCellValue(rowHeader.createCell(i++), flightTime);
        workBook.setCellValue(rowHeader.createCell(i++), defaultNAString);
        workBook.setCellValue(rowHeader.createCell(i++), flightTime);
        return row;
    }
    
    /**
     * Writes each object to consecutive cells starting at column 0 and returns the row after the
     * one it created.
     */
    private int addRow(HSSFSheet sh, int row, Object[] cellArray) {
        int i = 0;
        HSSFRow rowHeader = sh.createRow(row++);
        for (Object obj : cellArray) {
            workBook.setCellValue(rowHeader.createCell(i++), obj);
        }
        return row;
    }
    
    /***************************************************************
     * below is the methods used to get arrival information based on the 
     * flight and isAirspace constant.
     */
    /**
     * This method is used to fetch the ETA based on the airport type
     * 
     * @param fr
     * @return
     */
    private FlightTime getETA(FSMFlightRecord fr){
        // For airspace elements, each of these four accessors returns the matching entry time
        // instead of the arrival time. This keeps the cell values consistent with the renamed
        // headers.
        if(isAirspace)return fr.getENTRY();
        else return fr.getETA();
    }
    
    /**
     * This method is used to fetch the IGTA based on the airport type
     * 
     * @param fr
     * @return
     */
    private FlightTime getIGTA(FSMFlightRecord fr){
        if(isAirspace)return fr.getIENTRY();
        else return fr.getIGTA();
    }
    
    /**
     * This method is used to fetch the BETA based on the airport type
     * 
     * @param fr
     * @return
     */
    private FlightTime getBETA(FSMFlightRecord fr){
        if(isAirspace)return fr.getBENTRY();
        else return fr.getBETA();
    }
    
    /**
     * This method is used to fetch the ERTA based on the airport type
     * 
     * @param fr
     * @return
     */
    private FlightTime getERTA(FSMFlightRecord fr){
        if(isAirspace)return fr.getEENTRY();
        else return fr.getERTA();
    }
}
