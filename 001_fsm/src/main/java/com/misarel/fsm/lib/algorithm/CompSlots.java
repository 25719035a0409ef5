/*
 * Runs slot compression: works out which slots of the airport's actual GDP are left free, and
 * publishes them as the airport's unassigned slot list. Flights at this airport that hold a slot,
 * and whose slot, entry or ETA time falls in the compression window, are sorted by slot. Each in
 * turn removes the first remaining slot at or after its own time. Slots outside the GDP's
 * cumulative window, with its start clipped to the airport update time, are then dropped. The rest
 * are sorted into the unassigned list and passed to the cover data, which builds the report text
 * and the slot count.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.algorithm.util.SlotQueue;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CompSlots extends Compression {
    /**
     * A new queue is built on each run from the GDP parameters, so slots taken by an earlier run
     * do not carry over.
     */
    private SlotQueue mSlotQ;

    public CompSlots(ArrivalAirport airport, CompSlotsParam param) {
        super(airport, param);
    }
    
    public void runModel() throws BadModelInputException {
        modelCompSlots();
    }
    
    public void modelCompSlots() throws BadModelInputException {
        
        CompSlotsParam controlParam = (CompSlotsParam)getControlParam();
        
        GdpParam associatedGdpParam = controlParam.getAssociatedGdpParam();
        // An associated GDP is set only in some cases; otherwise the airport's actual GDP is used.
        // With neither, the run stops with BadModelInputException.
        if (associatedGdpParam == null) // parameters read from XML
            associatedGdpParam = (GdpParam) mAirport.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
        String airportCode = mAirport.getElementName();
        List fltList = new ArrayList();
        FsmFltComparator cfc = new FsmFltComparator();
        boolean airspace = mAirport.isAirspace();
        long slotOrEta;

        // create slot queue
        if (associatedGdpParam != null) {
            mSlotQ = new SlotQueue(associatedGdpParam, mAirport);
        } else {
            throw new BadModelInputException("No actual GDP param found in dataset for Slot Compression.");
        }
        
        // populate/order flight list
        long compSt = controlParam.getStartTimeInMillis();
        long compEt = controlParam.getActualEndTimeInMillis();
        
        FSMFlightRecord f;
        Iterator flightIt = mAirport.getArrFltQ().getFlights().iterator();
        while(flightIt.hasNext()) {
            f = ((FSMFlightRecord)flightIt.next());
            // Flights with no slot, or controlled by another element, cannot consume a slot and
            // are skipped.
            if(f.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) continue;
            if(!airportCode.equals(f.getCtlElem())) continue;
            
            // flight is eligible — get slot or eta time
            if(f.isFsCNX()) {
                slotOrEta = f.getSlotTimeInMillis();
            } else if(airspace) {
                slotOrEta = f.getENTRYInMillis();
            } else {
                slotOrEta = f.getETAInMillis();
            }
            // also ensure the flight's slot/eta time is within compression range
            if(slotOrEta >= compSt && slotOrEta <= compEt) {
                fltList.add(f);
            }
        }
        if(fltList.size() > 0) {
            // Sorting by slot, with IGTA and BETA as tie-breakers, lets earlier-slotted flights
            // claim slots first.
            cfc.setComprCat(new int[]{FsmFltComparator.BY_SLOT, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETA});
            Collections.sort(fltList, cfc);
        }
        
        List slots = mSlotQ.getSlots();
        SlotInfo s;
        for(Iterator i = fltList.iterator(); i.hasNext();) {
            f = (FSMFlightRecord)i.next();
            // remove the first slot at or after the flight's time
            
            if(f.isFsCNX()) {
                slotOrEta = f.getSlotTimeInMillis();
            } else if(airspace) {
                slotOrEta = f.getENTRYInMillis();
            } else {
                slotOrEta = f.getETAInMillis();
            }
            
            // Greedy matching takes one slot per flight at most. For example, with slots 10:00,
            // 10:05 and 10:10, a flight at 10:03 takes 10:05; a later flight at 10:01 then takes
            // 10:10, because 10:00 is before its time. A flight with no slot at or after its time
            // removes nothing.
            for(Iterator j = slots.iterator(); j.hasNext();) {
                s = (SlotInfo)j.next();
                if(s.getSlotTimeInMillis() >= slotOrEta) {
                    j.remove();
                    break;
                }
            }
        }
        
        // Clear any slots that are outside of the GDP Cumulative timeframe
        // limited to the airport's update time, as well
        long startTime = mAirport.getUpdateTime().getTimeInMillis();
        long gdpCumStartTime = associatedGdpParam.getCumulativeStartTimeInMillis();
        long gdpCumEndTime = associatedGdpParam.getCumulativeEndTimeInMillis();
        // For example, with a cumulative window of 08:00–20:00 and an update time of 10:30, only
        // slots from 10:30 to 20:00 inclusive are kept.
        if(gdpCumStartTime < startTime) {
            gdpCumStartTime = startTime;
        }
        
        long slotTimeInMillis;
        for(Iterator i = slots.iterator(); i.hasNext();) {
            slotTimeInMillis = ((SlotInfo)i.next()).getSlotTimeInMillis();
            if(slotTimeInMillis < gdpCumStartTime || slotTimeInMillis > gdpCumEndTime) {
                i.remove();
            }
        }
        
        // The list is cleared first so that slots published by an earlier run are replaced rather
        // than added to.
        mAirport.getUnassignedSlotList().clear();
        if(slots.size() > 0) {
            Collections.sort(slots);
            mAirport.getUnassignedSlotList().addSlots(slots);
        }
        // generate coverData, slot queue, and related output strings
        mCoverData.createCompressSlotsFadtString(controlParam, associatedGdpParam, slots, mAirport);
        controlParam.setReportTime(mCoverData.getReportTimeInMillis());
        
        mCoverData.loadAirportData(this);
        mCoverData.computeUnassignedSlotCount(mAirport.getUnassignedSlotList());
    }
}
