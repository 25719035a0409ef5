/*
 * Runs the GdpAnalysis process for an arrival airport under an AFPParam and keeps the flights that
 * the exemption step marks. modelAFP links the parameters to this model and holds the airport
 * write lock while it swaps the flight data fields and runs gdpProc. Without a power run or a
 * delayed swap it swaps the fields back and adjusts them against the saved airport. runModel
 * always requests the delayed swap. recoverVSFlights gives each kept flight a fresh slot, restores
 * its saved state and marks it BY_DO_VS_STATUS.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AFPAnalyzer extends GdpAnalysis {
    
    
    private static final long serialVersionUID = 2039203780657975689L;
    private AFPParam afpData;
    /**
     * Filled by assignFltExemption and emptied at the start of every modelAFP call, so it holds
     * flights of the latest run only.
     */
    private List<FSMFlightRecord> vsFlights = new ArrayList<FSMFlightRecord>(); 
    
    public AFPAnalyzer(ArrivalAirport ap, AFPParam afp){
        super(ap, afp);
        afpData = (AFPParam)getControlParam();
    }
    
    public AFPParam getAFPParam() {
        return afpData;
    }
    
    public void setAFPParam(AFPParam afp) {
        afpData = afp;
        setGdpParam(afpData);
    }
    public void runModel() throws BadModelInputException  {
        setDelaySwapData(true);
        modelAFP();
    }
    public void modelAFP() throws BadModelInputException {
        vsFlights.clear();
        afpData.setAssociatedModel(this);
        mAirport.acquireWriteLock();
        try {
            mAirport.swapFlightDataFields();
            gdpProc();
            if ((! afpData.isPowerrun()) && (!getDelaySwapData())) {
                mAirport.swapFlightDataFields();
                mAirport.adjustFields(mSavedApt);  
            }
        }
        finally {
            // The lock is released even when gdpProc throws BadModelInputException, so a failed
            // run leaves the airport unlocked.
            mAirport.releaseWriteLock();
        }
    }
    protected void recoverVSFlights() {
        FSMFlightRecord fe = null;
        for(Iterator<FSMFlightRecord> it = vsFlights.iterator(); it.hasNext();) {
            fe = it.next();
            mExemptQ .remove(fe);
            mNonExemptQ .remove(fe);
           
            // The old slot is detached from the flight before a new SlotInfo replaces it, so the
            // old slot no longer points at this flight.
            fe.getSlotInfo().setAssociatedFlight(null);
            fe.setASLOT(new SlotInfo()); // force creation of new SlotInfo obj
            fe = recoverSavedState(fe);
            // recoverSavedState may return null, in which case no status is set for that flight.
            if(fe != null) {
                fe.setExemptStatus(ExemptStatus.BY_DO_VS_STATUS);
            }
        }
    }
    
    protected void assignFltExemption(FSMFlightRecord fr, boolean isPowerRun) {
        super.assignFltExemption(fr, isPowerRun);
        
        // A flight is tracked when the control-element check moved its CTA, or when it is not
        // excluded and isFsDOnotCNX holds.
        if ((afpData.exemptByControlElement(fr)) || (!fr.isExempt(ExemptStatus.EXCLUDED) && fr.isFsDOnotCNX()))
            vsFlights.add(fr);
    }
    
}
