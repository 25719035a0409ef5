package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Substitution extends BaseModel {

    private static final long serialVersionUID = 6534289148563219502L;

    private SubsParam mSubsData;

    protected int mTracer;

    private final ProgSyno mSubsStats = new ProgSyno();

    public Substitution(final ArrivalAirport _AirportInfo, final SubsParam _control) {
        super(_AirportInfo, _control);

        this.mSubsData = (SubsParam) getControlParam();
    }

    /**
     * @return the mSubsData
     */
    public SubsParam getSubsParam() {
        return this.mSubsData;
    }

    /**
     * @param _inData the mSubsData to set
     */
    public void setSubsParam(final SubsParam _inData) {
        this.mSubsData = _inData;
    }

    /**
     * @return the mSubsStats
     */
    public ProgSyno getSubsInfo() {
        return this.mSubsStats;
    }

    /** {@inheritDoc} */
    @Override
    public void runModel() throws BadModelInputException {
        throw new UnsupportedOperationException("This operation is not supported.");
    }

    public void modelSubstitution(final ArrivalAirport _AirportInfo, final SubsParam _control)
            throws BadModelInputException {
        this.mAirport = _AirportInfo;
        this.mSubsData = _control;

        modelSubstitution();
    }

    public void modelSubstitution() throws BadModelInputException {
        this.mSubsData.setAssociatedModel(this);
        this.mAirport.acquireWriteLock();
        try {
            normalSubstitution();
        } finally {
            this.mAirport.releaseWriteLock();
        }
    }

    private void normalSubstitution() throws BadModelInputException {
        List<FSMFlightRecord> subsOslot = new ArrayList<FSMFlightRecord>();
        List<FSMFlightRecord> flightQ = new ArrayList<FSMFlightRecord>();
        List<FSMFlightRecord> subsOslotFli = new ArrayList<FSMFlightRecord>();
        ArrayList<FSMFlightRecord> subsOsq = new ArrayList<FSMFlightRecord>();

        // Bigtime must be derived before any floor time is computed in intraCompress and
        // generalSub.
        mSubsData.deriveBigTimeInMillis();
        /*
         * Release the slot holds overridden by the parameters.
         */
        updateSlotHoldStatus();

        /*
         * Setup open slot queue.
         */
        createSubsOsq(subsOslot, true);
        if (subsOslot.size() == 0) {
            SysInfo.logEvent(64, "No eligible open slots for Substitution.");
            throw BadModelInputException.NO_OPEN_SLOTS;
        }
        createSubsOsq(subsOsq, false);

        /*
         * Set up the eligible flight queue.
         */
        assignInclFlightQ(flightQ);
        if (flightQ.size() == 0) {
            SysInfo.logEvent(64, "No eligible flights for Substitution.");
            throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
        }

        /*
         * Look up the arrival flight of each open slot.
         */
        for (FSMFlightRecord osSubsFli : subsOslot) {
            // The lookup can yield null for a slot with no arrival flight. The marking loop below
            // assumes every slot has a match.
            subsOslotFli.add(this.mAirport.getArrFltQ().getFlight(osSubsFli.getEtmsID(), osSubsFli.getORIG(),
                    osSubsFli.getDEST(), osSubsFli.getIGTDInMillis()));
        }

        /*
         * Save the list as the DATA stats for Substitution.
         */
        if (!this.mSubsData.isPowerrun()) {
            this.mSubsStats.setElementName(this.mAirport.getElementName());
            this.mSubsStats.setOperationType("SUBS");
            this.mSubsStats.setDataTime(mSubsData.getDataTimeInMillis());
            this.mSubsStats.calCompStats(this.mAirport, flightQ, subsOsq, 0);
        }

        /*
         * Save the list of open slot and slot flights and program as the input data coverage.
         */
        this.mCoverData.calGeneralStats(flightQ, new ArrayList<FSMFlightRecord>(), mSubsData.getEndTimeInMillis(),
                false, CoverData.BEFORE, this.mAirport);

        /*
         * Fill the open slots of the current program element with the eligible flights. Bigtime has already been
         * derived above.
         */
        intraCompress(subsOslot, flightQ);

        /*
         * Mark the open slot records whose CTA has changed as substituted.
         */
        for (FSMFlightRecord osSubsFli : subsOslot) {
            if (osSubsFli.getCTAInMillis() != osSubsFli.getPreCompCtaInMillis()) {
                osSubsFli.setCtlElem(this.mAirport.getElementName());
                osSubsFli.setCtlPrgm(this.mAirport.getElementName());
                osSubsFli.setCtlType("SUB");
            }
        }

        /*
         * Same for the arrival flights of the open slots.
         */
        for (FSMFlightRecord subsofli : subsOslotFli) {
            if (subsofli.getCTAInMillis() != subsofli.getPreCompCtaInMillis()) {
                subsofli.setCtlElem(new String(this.mAirport.getElementName()));
                subsofli.setCtlPrgm(new String(this.mAirport.getElementName()));
                subsofli.setCtlType("SUB");
            }
        }

        /*
         * Save the statistics after the compression.
         */
        if (!this.mSubsData.isPowerrun()) {
            this.mSubsStats.calCompStats(this.mAirport, flightQ, subsOsq, 1);
        }
        /*
         * Update the coverData after compression result for post subsStats.
         */
        if (!this.mSubsData.isPowerrun()) {
            this.mCoverData.loadAirportData(this);
            this.mCoverData.computeUnassignedSlotCount(mAirport.getUnassignedSlotList());
        }
        /*
         * update the input coverage data with the flight input and output status.
         */
        this.mCoverData.calGeneralStats(flightQ, new ArrayList<FSMFlightRecord>(), this.mCoverData.getEndTimeInMillis(),
                false, CoverData.AFTER, this.mAirport);

        this.mCoverData.constructFadtData(this);
        this.mSubsData.setReportTime(this.mCoverData.getReportTimeInMillis());

        return;
    }

    /**
     * Fills the open slots, starting from the end of the list, with the eligible flights. A second pass then drops the
     * open slots of non-cancelled flights that have reached their ERTA.
     * 
     * @param openSlots
     * @param eligibleFlights
     */
    private void intraCompress(final List<FSMFlightRecord> openSlots, final List<FSMFlightRecord> eligibleFlights) {

        // Open slots are walked from the end of the sorted list backward, so removals through the
        // iterator leave the elements not yet visited in place.
        ListIterator<FSMFlightRecord> liter = openSlots.listIterator(openSlots.size());
        long bigTime, openSlotUpperBound;
        int subsWindowSize, minMoveup;

        FSMFlightRecord flt;
        FSMFlightRecord openSlot;
        bigTime = mSubsData.getBigTimeInMillis();
        subsWindowSize = mSubsData.getSubsWindowSize();
        minMoveup = mSubsData.getMinMoveup();

        /*
         * First iteration: try to fill each open slot.
         */
        while (liter.hasPrevious()) {
            openSlot = liter.previous();
            openSlot.setPreGdpEta(openSlot.getETAInMillis());
            flt =
                    mAirport.getArrFltQ().getFlight(openSlot.getEtmsID(), openSlot.getORIG(), openSlot.getDEST(),
                            openSlot.getIGTDInMillis());
            if (flt == null) {
                SysInfo.logEvent(64,
                        "Open Slot " + openSlot.getEtmsID() + " DOES NOT Have an associated flight in the arrivals!");
                liter.remove();
                continue;
            }
            // A slot whose ETA is already at or past its ceiling is dropped from both the list and
            // the airport's open slot queue without any attempt to fill it.
            openSlotUpperBound = deriveFloorTime(openSlot, bigTime);
            // if this slot is already above the floor then we don't need to try to fill it..
            if (openSlot.getETAInMillis() >= openSlotUpperBound) {
                liter.remove();
                mAirport.getOsFltQ().removeFlight(openSlot);
                continue;
            }
            // the eligible flights are passed as a copy
            if (substituteFlight(openSlot, flt, (ArrayList<FSMFlightRecord>) ((ArrayList<FSMFlightRecord>) eligibleFlights)
                    .clone(), subsWindowSize, minMoveup)) {
                /*
                 * Without an ERTA the open slot flight follows the open slot's new arrival time; otherwise the open
                 * slot is done once its ETA reaches the ERTA.
                 */
                if (openSlot.getERTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
                    long csta = openSlot.getETAInMillis();
                    flt.setETA(csta);
                    flt.setETD(csta - flt.getEteInMillis());
                } else if (openSlot.getETAInMillis() >= openSlot.getERTAInMillis()) {
                    liter.remove();
                    mAirport.getOsFltQ().removeFlight(openSlot);
                }
            }
        }

        /*
         * Second iteration.
         */
        liter = openSlots.listIterator(openSlots.size());
        // The second pass runs after every fill, and drops the slots of non-cancelled flights that
        // have reached their ERTA. When the ERTA is BAD_TIME, the result depends on how that value
        // compares with the ETA.
        while (liter.hasPrevious()) {
            openSlot = liter.previous();
            openSlot.setPreGdpEta(openSlot.getETAInMillis());
            flt =
                    mAirport.getArrFltQ().getFlight(openSlot.getEtmsID(), openSlot.getORIG(), openSlot.getDEST(),
                            openSlot.getIGTDInMillis());
            if (flt == null) {
                SysInfo.logEvent(64,
                        "Open Slot " + openSlot.getEtmsID() + " DOES NOT Have an associated flight in the arrivals!");
                liter.remove();
                continue;
            }

            // a non-cancelled flight's open slot is done once its ETA reaches the ERTA
            if (!flt.isFltCancelled()) {
                if (openSlot.getETAInMillis() >= openSlot.getERTAInMillis()) {
                    liter.remove();
                    mAirport.getOsFltQ().removeFlight(openSlot);
                }
            }
        }

    }

    protected void assignInclFlightQ(List<FSMFlightRecord> eligibleFlights) {

        FlightTime updTime = mAirport.getUpdateTime();
        Iterator<FSMFlightRecord> fiter = this.mAirport.getArrFltQ().getFlights().iterator();
        String elemName = mAirport.getElementName();
        long dataTime = mSubsData.getDataTimeInMillis();
        long actctime;
        long earliestCtd;
        long startTime;

        // Seconds and milliseconds are cleared so the update time compares to the data time at
        // minute precision. This modifies the airport's update time object in place unless
        // getUpdateTime returns a copy.
        updTime.clear(Calendar.SECOND);
        updTime.clear(Calendar.MILLISECOND);
        long updateTime = updTime.getTimeInMillis();

        startTime = mSubsData.getStartTimeInMillis();
        earliestCtd = mSubsData.getEarliestCtdInMillis();

        while (fiter.hasNext()) {
            FSMFlightRecord flt = fiter.next();

            if (!flt.isFltCancelled()) {
                if (flt.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
                    continue;
                }
                if (flt.getCtlType().equalsIgnoreCase("DAS")) {
                    continue;
                }
                if (flt.getETAInMillis() < startTime) {
                    continue;
                }
                if (!flt.getCtlElem().equalsIgnoreCase(elemName)) {
                    continue;
                }
                if (flt.isFltDropout()) {
                    continue;
                }
                // The departure time is taken from the first set value among ETD, CTD, OCTD and
                // BETD. Flights with none of these are skipped.
                if (flt.getETDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
                    actctime = flt.getETDInMillis();
                } else if (flt.getCTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
                    actctime = flt.getCTDInMillis();
                } else if (flt.getOCTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
                    actctime = flt.getOCTDInMillis();
                } else if (flt.getBETDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
                    actctime = flt.getBETDInMillis();
                } else {
                    continue;
                }
                /*
                 * Skip flights with an actual or estimated departure once the update time has reached the data time.
                 */
                if (updateTime >= dataTime && (flt.getETDPrefix().equalsIgnoreCase("A") || flt.getETDPrefix()
                        .equalsIgnoreCase("E"))) {
                    continue;
                }
                if (actctime < earliestCtd) {
                    continue;
                }
                flt.setPreGdpEta(flt.getETAInMillis());
                // save the lower bound by the user specified earliest ctd.
                flt.setLbCtd(earliestCtd);
                // The pre-compression CTA is recorded so that changed flights can be detected
                // after the fill.
                flt.setPreCompCta(flt.getSlotTimeInMillis());
                eligibleFlights.add(flt);
            }
        }

        // Eligible flights are sorted with these comparator fields. This sets the order in
        // which generalSub tries candidates.
        int[] fieldList = { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD };
        FsmFltComparator fComparator = new FsmFltComparator(fieldList);
        if (eligibleFlights.size() > 0) {
            Collections.sort(eligibleFlights, fComparator);
        }
        return;
    }

    /**
     * Releases the slot hold of all flights when the first override carrier is ALL, otherwise of the held flights
     * whose carrier or ETMS id is in the override list.
     */
    protected void updateSlotHoldStatus() {

        Iterator<FSMFlightRecord> fiter = this.mAirport.getArrFltQ().getFlights().iterator();
        String overrideName, carrierName, flightName;
        Object[] clst;

        if (mSubsData.getOverrideCarriers().size() > 0) {
            clst = mSubsData.getOverrideCarriers().toArray();
            /*
             * Override either all flights or by carrier names or ETMS IDs.
             */
            if (clst[0].toString().equalsIgnoreCase("ALL")) {
                while (fiter.hasNext()) {
                    fiter.next().setSlHold("-");
                }
            } else {
                while (fiter.hasNext()) {
                    FSMFlightRecord flt = fiter.next();
                    if (flt.getSlHold().equalsIgnoreCase("Y")) {
                        carrierName = flt.getMajor();
                        // Carriers named Other are matched by their AC value instead, the same
                        // rule generalSub uses.
                        if (carrierName.equalsIgnoreCase("Other")) {
                            carrierName = flt.getAC();
                        }
                        flightName = flt.getEtmsID();
                        for (int j = 0; j < clst.length; j++) {
                            overrideName = clst[j].toString();
                            if (overrideName.equalsIgnoreCase(carrierName) || overrideName.equalsIgnoreCase(flightName)) {
                                flt.setSlHold("-");
                                break;
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    private void createSubsOsq(List<FSMFlightRecord> osq, boolean updateStats) {

        Iterator<FSMFlightRecord> fiter = this.mAirport.getOsFltQ().getFlights().iterator();
        FSMFlightRecord oslotFlight, osFlight;
        long startTime;
        ArrFlightQueue arrFlightQ = mAirport.getArrFltQ();

        startTime = mSubsData.getStartTimeInMillis();

        while (fiter.hasNext()) {
            oslotFlight = fiter.next();
            if (oslotFlight.getETAInMillis() < startTime) {
                continue;
            }
            osFlight =
                    arrFlightQ.getFlight(oslotFlight.getEtmsID(), oslotFlight.getORIG(), oslotFlight.getDEST(),
                            oslotFlight.getIGTDInMillis());
            if (osFlight == null) {
                SysInfo.logEvent(128,
                        "Cannot find open slot flight " + oslotFlight.getEtmsID() + " in the arrivals!");
                continue;
            }
            if (osFlight.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
                continue;
            }
            if (osFlight.getCtlType().equalsIgnoreCase("DAS")) {
                continue;
            }
            if (osFlight.isFltDasDelayed()) {
                continue;
            }
            if (osFlight.isFltDropoutNotCancelled()) {
                continue;
            }
            /*
             * Skip cancelled flights whose slot is still held.
             */
            if (osFlight.isFltCancelled() && updateStats) {
                if (osFlight.getSlHold().equalsIgnoreCase("Y")) {
                    if (!osFlight.isFltRemoveCancelled()) {
                        continue;
                    }
                }
            }
            osFlight.setPreCompCta(osFlight.getSlotTimeInMillis());
            osq.add(oslotFlight);
        }
        // Open slots are sorted with these comparator fields. intraCompress then fills them
        // starting from the end of this order.
        int[] fieldList = { FsmFltComparator.BY_ERTA, FsmFltComparator.BY_SLOT, FsmFltComparator.BY_BETA };
        FsmFltComparator fComparator = new FsmFltComparator(fieldList);
        if (osq.size() > 0) {
            Collections.sort(osq, fComparator);
        }
        return;

    }

    protected boolean substituteFlight(FSMFlightRecord oslot, FSMFlightRecord oslotF,
            List<FSMFlightRecord> eligibleFlights, int subsWindowSize, int minMinutes) {
        /*
         * Do Program element specific substitution
         */
        if (oslotF.isGmUser() == true && oslotF.getMajor().equalsIgnoreCase("Other") == false) {
            return false;
        }

        if (oslotF.isFltDasDelayed() == true) {
            return false;
        }

        if (oslotF.isFltRemoveCancelled()) {
            return false;
        }

        return generalSub(oslot, oslotF, eligibleFlights, subsWindowSize, minMinutes);
    }

    /**
     * Moves eligible flights of the open slot flight's carrier up into the open slot, as long as they fit within the
     * substitution window and gain at least the minimum move-up. Moved flights are removed from the given list. Stops
     * once the open slot reaches its floor time.
     */
    protected boolean generalSub(FSMFlightRecord openSlot, FSMFlightRecord targetFlight,
            List<FSMFlightRecord> eligibleFlights, int subsWindowSize, int minMoveup) {
        boolean success = false;
        FSMFlightRecord flt;
        long flightSeta, flightEta, slotTime, minumumETA;
        // The minimum move-up and the window are in minutes, so both are converted to
        // milliseconds. Example: 15 minutes gives 900000 ms. The product is taken in int
        // arithmetic before widening to long.
        long moveup64 = minMoveup * 60000;
        String targetCarrier, fliCarrier;
        long openSlotCeiling;
        long bigTime = mSubsData.getBigTimeInMillis();
        openSlotCeiling = deriveFloorTime(openSlot, bigTime);

        targetCarrier = targetFlight.getMajor();
        if (targetCarrier.equalsIgnoreCase("Other")) {
            targetCarrier = targetFlight.getAC();
        }

        for (Iterator<FSMFlightRecord> liter = eligibleFlights.iterator(); liter.hasNext();) {
            flt = liter.next();
            fliCarrier = flt.getMajor();
            if (fliCarrier.equalsIgnoreCase("Other")) {
                fliCarrier = flt.getAC();
            }

            // The target is compared by identity, so only the very same record is skipped.
            if (flt == targetFlight) {
                continue;
            }
            if (!(targetCarrier.equalsIgnoreCase(fliCarrier))) {
                continue;
            }
            if (flt.isGmUser() == true && targetFlight.getMajor().equalsIgnoreCase("Other") == false) {
                continue;
            }

            if (flt.isFltDasDelayed() == true) {
                continue;
            }

            if (flt.isFltRemoveCancelled()) {
                continue;
            }

            // this flight cannot be moved up to this slot..
            slotTime = flt.getSlotTimeInMillis();
            flightSeta = openSlot.getETAInMillis();
            // Only flights whose slot lies strictly after the open slot and not past its ceiling
            // are candidates.
            if (slotTime <= flightSeta) {
                continue;
            }
            if (slotTime > openSlotCeiling) {
                continue;
            }
            // latest arrival allowed by the substitution window
            flightEta = flightSeta + 60000 * subsWindowSize;
            minumumETA = flt.getEarliestAzInMillis();
            // The earliest arrival cannot come from a departure earlier than the user's lower
            // bound CTD. Example: with an earliest arrival of 10:00, an ETE of 60 minutes and a
            // lower bound of 09:30, the earliest arrival becomes 10:30.
            if (minumumETA - flt.getEteInMillis() < flt.getLbCtdInMillis()) {
                minumumETA = flt.getEteInMillis() + flt.getLbCtdInMillis();
            }
            if (minumumETA > flightEta) {
                continue;
            }
            // if slot time is below either of those then we cannot move the flight up
            if (flightSeta > minumumETA) {
                minumumETA = flightSeta;
            }
            // Candidates that gain less than the minimum move-up are not moved. Example: a slot at
            // 11:00 with a minimum ETA of 10:50 and a 15 minute minimum is rejected.
            if (slotTime - minumumETA < moveup64) {
                continue;
            }

            success = true;
            flt = moveUpFlt(flt, openSlot, targetFlight, slotTime, minumumETA);
            // Removing the flight from the caller's copy stops it from being used twice within
            // this open slot. The list is a clone, so the eligible queue in intraCompress is left
            // unchanged.
            liter.remove();
            // recalculate in case we have changed the bigTime
            openSlotCeiling = deriveFloorTime(openSlot, bigTime);
            if (openSlot.getETAInMillis() >= openSlotCeiling) {
                break;
            }
        }

        if (success == true) {
            targetFlight.setPostGdpEta(openSlot.getETAInMillis());
        }

        return success;
    }

    /**
     * Moves a flight up into the open slot. If its slot is not earlier than the open slot flight's slot, the two
     * flights swap slots; otherwise the flight only advances to minEta, bounded by its BETD.
     */
    protected static FSMFlightRecord moveUpFlt(FSMFlightRecord moveup, FSMFlightRecord flt, FSMFlightRecord subsFli,
            long slot, long minEta) {
        long subsCta, flightCta, subsEte, flightEte, subsCtd, flightCtd;
        SlotInfo subsSlot;

        subsEte = subsFli.getEteInMillis();
        flightEte = moveup.getEteInMillis();
        /*
         * Move up control.
         */
        if (moveup.getSlotTimeInMillis() >= subsFli.getSlotTimeInMillis()) {
            subsSlot = subsFli.getSlotInfo();
            subsFli.setASLOT(moveup.getSlotInfo());
            moveup.setASLOT(subsSlot);

            subsCta = subsFli.getSlotTimeInMillis();
            flightCta = moveup.getSlotTimeInMillis();
            subsFli.setCTA(subsCta);
            moveup.setCTA(flightCta);

            subsCtd = subsCta - subsEte;
            if (subsFli.mayModifyCTD()) {
                subsFli.setCTD(subsCtd);
            }
            // The open slot record follows the open slot flight's new CTA, so later candidates in
            // generalSub are checked against the updated open slot ETA.
            flt.setETA(subsCta);
            flt.setPostGdpEta(subsCta);

            flightCtd = flightCta - flightEte;
            if (moveup.mayModifyCTD()) {
                moveup.setCTD(flightCtd);
            }
            moveup.setETD(flightCtd);
            moveup.setETA(flightCta);
            moveup.setPostGdpEta(flightCta);
        } else {
            // Only this flight's ETD and ETA move: the open slot flight keeps its slot, and the
            // moved flight is not put on an earlier departure than its BETD. Example: minEta 10:30
            // with an ETE of 90 minutes gives 09:00; with a BETD of 09:15 the result is ETD 09:15
            // and ETA 10:45.
            long eta = minEta;
            long etd = eta - flightEte;
            if (etd < moveup.getBETDInMillis()) {
                etd = moveup.getBETDInMillis();
                eta = etd + flightEte;
            }
            moveup.setETD(etd);
            moveup.setETA(eta);
            moveup.setPostGdpEta(eta);
        }
        moveup.setFltSubstituted(true);
        return moveup;
    }

    /**
     * The ERTA acts as the ceiling when it is set; otherwise the given bigtime is used. Callers
     * pass the bigtime derived in normalSubstitution.
     */
    protected long deriveFloorTime(FSMFlightRecord openSlot, long openSlotCeiling) {
        long ceil;
        if (openSlot.getERTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            ceil = openSlot.getERTAInMillis();
        } else {
            ceil = openSlotCeiling;
        }
        return ceil;
    }
}
