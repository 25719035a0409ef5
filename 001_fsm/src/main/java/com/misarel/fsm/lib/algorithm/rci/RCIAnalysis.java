package com.misarel.fsm.lib.algorithm.rci;

import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;
import java.util.List;

/**
 *	This class represents an object that takes a List of RCIFlights and start
 *	and end times (represented as longs) and runs an RCI analysis on the flights
 */

class RCIAnalysis {
    /**
     * Start and end times of the blocks period 
     */ 
    private long startTime = FlightTime.BAD_TIME_IN_MILLIS;
    /**
     * Both times are in milliseconds; runRCI fails and leaves the RCI values at -1 unless endTime
     * is strictly after startTime.
     */
    private long endTime = FlightTime.BAD_TIME_IN_MILLIS;
    
    // arrays for block counts
    private int[] pBuckets = null;
    private int[] rBuckets = null;
    
    /**
     * Start and end times of the bucketed period
     * nB is the number of 15-minute blocks between start and end
     */
    private int nB = 0;
    /**
     * bucketStart is startTime floored to its 15-minute boundary, and every block index is counted
     * from it.
     */
    private long bucketStart = FlightTime.BAD_TIME_IN_MILLIS;
    private long bucketEnd = FlightTime.BAD_TIME_IN_MILLIS;
    
    private int totalFlights = 0;
    /**
     * Both RCI values stay -1 until a run succeeds or when their worst case is zero.
     */
    private int nominalRci = -1;
    private int aggregateRci = -1;
    
    /**
     * Default status message - if an error occurs, this will be overwritten
     * by any method in the RCIAnalysis class 
     */
    private String statusInfo = "OK";	
    
    /**
     * Default constructor
     */
    public RCIAnalysis() {
    }
    
    /**
     * Basic accessors
     */
    public int getAggregateRci(){ 
        return aggregateRci; 
    }
    public int getNominalRci(){ 
        return nominalRci; 
    }
    public String getStatusInfo(){ 
        return statusInfo; 
    }
    
    /**
     * Run the analysis.  Those flights that should be included majorly are defined as: 
     *   1. CTA must not be BAD_TIME_IN_MILLIS
     *   
     * @param estart
     * @param eend
     * @param fltList
     * @return boolean
     */
    public boolean runRCI(long estart, long eend, List<RCIFlight> fltList) { 	
        // reset 
        this.statusInfo = "OK";
        this.startTime = estart;
        this.endTime = eend;
        this.aggregateRci = -1;
        this.nominalRci = -1;
        
        // This check runs before createBuckets, so nB is never computed from a reversed or empty
        // window.
        if (endTime <= startTime) { 
            statusInfo = "Invalid Start Time/End Time";
            return false;
        }
        
        // Initialize the blocks
        createBuckets();
        
        // The buckets are rebuilt before this return, so an empty list still leaves fresh zeroed
        // arrays sized for the new window.
        if (fltList.size() <= 0) { 
            statusInfo = "Empty Flight List";
            return false;
        }
        
        // Spit out the distribution; this method produces flight count
        totalFlights = produceDistributions(fltList);
        
        if (this.totalFlights <= 0) {
            statusInfo = "No qualified flights in the flight list";
            return false;
        }
        
        aggregateRci = computeAggregate();
        // Only controlled flights whose CTA block falls in [0, nB) are scored here, the same
        // filter produceDistributions applies.
        nominalRci = computeNominal(fltList);
        
        return true;
    }
    
    /**
     * Computes the nominal RCI given the computed blocks and the list of flights
     * @param fltList
     * @return nominal RCI
     */
    private int computeNominal(List<RCIFlight> fltList) { 
        int s, e;
        double totalErr = 0.0, worstCase = 0.0;
        for (RCIFlight f : fltList) { 
            if (f.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) { 
                continue;	// only count controlled flights
            }
            
            s = findIndex(f.getCTAInMillis());	
            // A flight is skipped when its CTA lies before bucketStart or at or after the padded
            // bucketEnd.
            if (s < 0 || s >= nB) continue;     // flight must be in block period
            
            // A cancelled flight, or one with no ETA, is charged from its CTA block up to the last
            // block, the largest possible error for that flight.
            if(f.isFsCNX()){
                e = nB-1;
            }else if (f.getETAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) { 
                e = findIndex(f.getETAInMillis());	
                // An ETA outside the window is clamped to the first or last block, so e is always
                // a valid index.
                if (e < 0) e = 0;
                if (e >= nB) e = nB - 1;
            }
            else{
                e = nB-1;
            }
            
            // find block counts with these blocks
            worstCase += (nB - s);	    // add blocks to total
            totalErr += Math.abs(e-s);  // add blocks to error
        }
        
        if(worstCase == 0.0){
            statusInfo = "Warning: Worst Case Norminal Is Zero!";
            return -1;
        }else{
            // With nB = 10, one flight at s = 2 with e = 5 gives worstCase 8 and error 3, so the
            // result is (int)(62.5 + 0.5) = 63.
            return (int)(100.0*(1.0-totalErr/worstCase)+0.5);
        }
    }
    
    /**
     * Computes the aggregate
     * @return aggregate RCI
     */
    private int computeAggregate() { 
        double totalErr = 0.0, worstCase = 0.0;
        int curAtc = 0;
        
        // iterate through EACH block 
        for (int bi = 0; bi < nB; bi++) { 
            // find block counts with these blocks
            worstCase += pBuckets[bi] * (nB - bi);	// add blocks to total
            // curAtc is the running count of flights that reach block bi in rBuckets minus those
            // in pBuckets; its absolute value is added as error for each block.
            curAtc += rBuckets[bi] - pBuckets[bi];	// # going into the air
            totalErr += Math.abs(curAtc);			// add blocks to error
        }

        if(worstCase == 0.0){
            statusInfo = "Warning: Worst Case Aggregate Is Zero!";
            return -1;
        }else{
            return (int)(100.0*(1.0-totalErr/worstCase)+0.5);
        }
    }
    
    /**
     * Creates the buckets for the distributions
     */
    private void createBuckets() { 		
        FlightTime eStart = new FlightTime(startTime);
        FlightTime eEnd = new FlightTime(endTime);
        
        // get the beginning of the current 15 minute block 
        eStart.clear(Calendar.MILLISECOND);
        eStart.clear(Calendar.SECOND);
        // round minutes down to last 15 minute period
        eStart.set(Calendar.MINUTE, (eStart.get(Calendar.MINUTE)/15)*15);
        bucketStart = eStart.getTimeInMillis();
        
        // round down to last 15 minute block, then extend the
        // bucket length by 30 extra minutes
        eEnd.clear(Calendar.MILLISECOND);
        eEnd.clear(Calendar.SECOND);
        eEnd.set(Calendar.MINUTE, (eEnd.get(Calendar.MINUTE)/15)*15);
        // The end is floored to its block and then pushed two blocks later, so flights a little
        // past endTime still get a block.
        eEnd.add(Calendar.MINUTE, 30);
        bucketEnd = eEnd.getTimeInMillis();
        
        // For a start of 10:07 and an end of 11:20 this gives 10:00 to 11:45, so nB = 7.
        nB = findIndex(bucketEnd);
        
        // initialize buckets
        pBuckets = new int[nB];
        rBuckets = new int[nB];
        for (int i=0; i<nB; i++) { 
            pBuckets[i] = 0;
            rBuckets[i] = 0;
        }
    }
    
    /**
     * Produce the distributions for all flights in the specified bucket duration 
     * @param fltList a list of flights 
     * @return the number of flights considered for computation
     */
    private int produceDistributions(List<RCIFlight> fltList) {
        int s=0, e=0, count= 0;
        for (RCIFlight f : fltList) { 
            if (f.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) continue;
            
            s = findIndex(f.getCTAInMillis());
            if (s < 0 || s >= nB) continue;
            pBuckets[s]++;
            
            // Cancelled flights, and flights with no ETA, are counted in the last block.
            e = nB-1;
            if(f.isFsCNX()){
                e = nB-1;
            }else if(f.getETAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) { 
                e = findIndex(f.getETAInMillis());	
                if (e < 0) e = 0;
                if (e >= nB) e = nB - 1;
            }
            rBuckets[e]++;
            count++;
        }
        return count;
    }
    
    /**
     * Find the block index into the congestion array for a particular time
     */
    private int findIndex(long millis) {
        // convert millis to minutes. Divide by 15 since index increments for every 15 minutes
        int bin = (int) Math.floorDiv(millis - bucketStart, 60000L * 15);	
        
        return bin;
    }
}
