/*
 * Holds the outcome of one evaluated arrival program: summary delay statistics written through the
 * protected setters, plus hourly arrays of rate, demand, open slots and running stack. The aar
 * array read by both compute methods is filled only by setAar, so it has to run first. computeDos
 * counts demand for flights passing the carrier, fix and equipment filters, adds open slots and
 * builds the stack, then marks the solution valid only if no hour in the window has demand above
 * rate. computeCompDos counts the same way without those filters and always ends valid.
 * computeUnrecoverable divides by totalDly, so the total delay must already be set.
 */
package com.misarel.fsm.lib.algorithm.power;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.HelperData;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Iterator;

public class PElement {
  private          String category;
  private          Object parameter;
  private          int    totalFlts;
  private          int    affectFlts;
  private          int    totalDly;
  private          int    maxDly;
  private          double avgDly;
  private          int    maxAirHld;
  private          double avgAirHld;
  private          int    stack;
  private          int    unrecov;
  private          double percentUnrecov;
  private          double dlyStdev;
  private          int    ema;
  private          int    emf;
  //<<<extra
  private          int    totDlyDiff;
  private          int    maxDlyDiff;
  private          double avgDlyDiff;
  //>>>extra
  private          int    endIndexPlus;
  /**
   * time is indexed by offset from the start hour, while aar, demand, openSlots and hrStack are
   * indexed by clock hour 0 to 23.
   */
  private          long[] time;
  private          int[]  aar;
  private          int[]  demand;
  private          int[]  openSlots;
  private          int[]  hrStack;
  private          long   decisionTime;
  private          boolean isValid;
  private          boolean zeroAarGS;
  
  public PElement() {
	category      = null;
	parameter     = null;
	totalFlts     = 0;
	affectFlts    = 0;
	totalDly      = 0;
	maxDly        = 0;
	avgDly        = 0.0;
	maxAirHld     = 0;
	avgAirHld     = 0.0;
	stack         = 0;
	unrecov       = 0;
	percentUnrecov= 0.0;
	dlyStdev      = 0.0;
	ema           = 0;
	emf           = 0;
    //<<<extra
    totDlyDiff    = 0;
    maxDlyDiff    = 0;
    avgDlyDiff    = 0.0;    
    //>>>extra
    endIndexPlus  = 23;
	time          = new long[24];
	aar           = new int [24];
	demand        = new int [24];
	openSlots     = new int [24];
	hrStack       = new int [24];
	decisionTime  = FlightTime.BAD_TIME_IN_MILLIS;
	isValid       = false;
	zeroAarGS     = false;
  }

  public String getCategory() {
	return category;
  }
  
  public void setCategory(String category) {
	this.category = category;
  }
	
  public Object getParameter() {
	return parameter;
  }
		
  public void setParameter(Object parameter) {
	this.parameter = parameter;
  }

  public int getTotalFlights() {
	return totalFlts;
  }
	
  protected void setTotalFlights(int totalFlts) {
	this.totalFlts = totalFlts;
  }
  
  public int getAffectedFlights() {
	return affectFlts;
  }
	
  protected void setAffectedFlights(int affectFlts) {
	this.affectFlts = affectFlts;
  }

  public int getTotalDelay() {
	return totalDly;
  }
	
  protected void setTotalDelay(int totalDly) {
	this.totalDly = totalDly;
  }

  public int getMaxDelay() {
	return maxDly;
  }
	
  protected void setMaxDelay(int maxDly) {
	this.maxDly = maxDly;
  }
  
  public double getAvgDelay() {
	return avgDly;
  }
	
  protected void setAvgDelay(double avgDly) {
	this.avgDly = avgDly;
  }

  public int getMaxAirHld() {
	return maxAirHld;
  }
  
	protected void setMaxAirHld(int maxAirHld) {
		this.maxAirHld = maxAirHld;
	}
  public double getAvgAirHld() {
	return avgAirHld;
  }
  
	protected void setAvgAirHld(double avgAirHld) {
		this.avgAirHld = avgAirHld;
	}
  public int getStack() {
	return stack;
  }
	
  protected void setStack(int stack) {
	this.stack = stack;
  }
  
  public int getUnrecovDly() {
	return unrecov;
  }
	
  protected void setUnrecovDly(int unrecov) {
	this.unrecov = unrecov;
  }
  
  public double getPercentUnrecovDly() {
	return percentUnrecov;
  }
	
  protected void setPercentUnrecovDly(double percentUnrecov) {
	this.percentUnrecov = percentUnrecov;
  }
  
  public double getDelayStdev() {
	return dlyStdev;
  }
	
  protected void setDelayStdev(double dlyStdev) {
	this.dlyStdev = dlyStdev;
  }

  public int getEma() {
	return ema;
  }
	
  protected void setEma(int ema) {
	this.ema = ema;
  }

  public int getEmf() {
	return emf;
  }

  protected void setEmf(int emf) {
	this.emf = emf;
  }	
  
  //<<<extra
  public int getTotalDlyDiff() {
	return totDlyDiff;
  }

  protected void setTotalDlyDiff(int totDlyDiff) {
	this.totDlyDiff = totDlyDiff;
  }
  
  public int getMaxDlyDiff() {
	return maxDlyDiff;
  }

  protected void setMaxDlyDiff(int maxDlyDiff) {
	this.maxDlyDiff = maxDlyDiff;
  }

  public double getAvgDlyDiff() {
	return avgDlyDiff;
  }

  protected void setAvgDlyDiff(double avgDlyDiff) {
	this.avgDlyDiff = avgDlyDiff;
  }
  //>>>extra
  
  public long getDecisionTime() {
    return decisionTime;
  }

  protected void setDecisionTime(long decisionTime) {
	this.decisionTime = decisionTime;
  }
  						
  public boolean isValidSolution() {
    return isValid;
  }

  public int getEndIndexPlus() {
    return endIndexPlus;
  }

  public long getIndexTimeInMillis(int index) {
	return time[index];
  }
  
  public int getAar(int index) {
	return aar[index];
  }

  protected void setAar(ProgramRate pr, long startTimeInMillis) {
    // Integer division drops the part of the hour, so a start of 10:25 becomes 10:00 after the
    // multiply below; each of the following 24 hours then writes its rate into the slot for its
    // clock hour.
    long startAnchorTimeInMillis = startTimeInMillis / ((long) 60 * 60 * 1000);
               // turn it into the beginning of hour time
               // assuming time will always start at beginning of hours
    startAnchorTimeInMillis *= ((long) 60 * 60 * 1000);
    FlightTime decisionTime = new FlightTime(startAnchorTimeInMillis);
    int index;
    for (int i = 0 ; i < 24 ; i++) {
	  index = decisionTime.get(FlightTime.HOUR_OF_DAY);
               // size of aar is 24
      aar[index] = pr.getProgramRate60At(decisionTime);
      decisionTime.add(FlightTime.HOUR_OF_DAY, 1);
    } //for
  }
  
  public int getDemand(int index) {
	return demand[index];
  }
  
  public int getOpenSlots(int index) {
	return openSlots[index];
  }
  
  public int getHrStack(int index) {
	return hrStack[index];
  }
  
  protected void setZeroAARGs(boolean val) {
    zeroAarGS = val;
  }
  
  public boolean isZeroAARGs() {
    return zeroAarGS;
  }
      
  protected void computeDos(ArrivalAirport aptObj, HelperData hdObj) {
    // Stays 24, so every offset is rate checked, unless an hour start past the end target is
    // found.
    int defaultIndexPlus = 24;
    int index;
	ArrFlightQueue afq = aptObj.getArrFltQ();
	FlightTime helperTime = new FlightTime();
    // start time truncated to the beginning of the hour
    FlightTime startTime = new FlightTime(hdObj.getStartTimeInMillis());
    startTime.clear(FlightTime.MINUTE);
    startTime.clear(FlightTime.SECOND);
    startTime.clear(FlightTime.MILLISECOND);
    long endTarget = hdObj.getEndTimeInMillis();
    boolean indexPlusSet = false;
	// set time array
	for (int i = 0 ; i < 24 ; i++) {
	  time[i] = startTime.getTimeInMillis();
	  demand[i] = openSlots[i] = hrStack[i] = 0;
	  // Example: start 06:00 and end 14:30 give time[9] = 15:00 as the first start past the end,
	  // so offsets 0 to 8 (06:00 to 14:00) are checked, including the partial last hour.
	  if (time[i] > endTarget && !indexPlusSet) {
		defaultIndexPlus = i;
		endIndexPlus = i; // What about the partial hour??
		indexPlusSet = true;
	  }
	  startTime.add(FlightTime.HOUR_OF_DAY, 1);
	} // for i
	
	// Only ETAs within 24 hours of time[0] are counted, so each clock hour index receives flights
	// from just one calendar hour.
	long timeDiff = 86400000L;
    long etaTime = 0L;
	for (FSMFlightRecord fltObj : aptObj.getArrFltQ().getFlights()) {
	  if (fltObj.isFsCNX()) continue;
	  if (!isInSelectedGrp(fltObj, hdObj)) continue;
	  etaTime = fltObj.getETAInMillis();
	  if (etaTime >= time[0] && etaTime < (time[0] + timeDiff)) { 
		helperTime.setTime(etaTime);
	    index = helperTime.get(FlightTime.HOUR_OF_DAY);
		demand[index]++;
	  }
	}
	
	// Iterate through all and localize open slots to arrFltQ and then count
	FlightTime helperTime2 = new FlightTime();
    FSMFlightRecord tmpFltObj = null;
	// Each open slot record is matched to its arrival queue flight by ID, origin, destination and
	// IGTD; an unmatched record is logged and not counted.
	for (FSMFlightRecord fltObj : aptObj.getOsFltQ().getFlights()) {
	  tmpFltObj = afq.getFlight(fltObj.getEtmsID(),fltObj.getORIG(),fltObj.getDEST(),
	      fltObj.getIGTDInMillis());
	  if (tmpFltObj == null) {
		SysInfo.logEvent(128, "Cannot find open slot flight " + 
		    fltObj.getEtmsID() +  " in the arrivals!");
		continue;
	  }
	  //Blocked open slot: skipped
	  if (tmpFltObj.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) continue;
	  etaTime = fltObj.getETAInMillis();
	  if (etaTime >= time[0] && etaTime < (time[0] + timeDiff)) {
		helperTime.setTime(etaTime);
	    index = helperTime.get(FlightTime.HOUR_OF_DAY);
	    // The open slot counts in its own ETA hour when the matched flight is cancelled; otherwise
	    // it counts only if the matched flight's current ETA falls in a different clock hour.
	    if (tmpFltObj.isFsCNX())
	    	openSlots[index]++;
	    else {
	      //both original and new in same hour?
	      etaTime = tmpFltObj.getETAInMillis();
	      helperTime2.setTime(etaTime);
	      if (index != helperTime2.get(FlightTime.HOUR_OF_DAY)) openSlots[index]++;
	    }
	  }
	}
	
	// With this flag set, the counts above are kept, hrStack stays all zero and no rate check is
	// made, so the solution is valid.
	if (zeroAarGS) {
	  isValid = true;
	  return;
	}
	
	// Compute hourly stack
	for (int i = 0 ; i < 24 ; i++) {
	  //Since the time array is not starting at 0H all the time (ex. 6HA), 
	  //we convert that to hour values with 0H = 0-1, 1H = 1-2 and so forth
	  helperTime.setTime(time[i]);
	  index = helperTime.get(FlightTime.HOUR_OF_DAY);
	  // Each hour starts from the previous clock hour's stack; the hour before the start is the
	  // last offset, not yet filled in this pass, so it reads zero. Example: carried stack 3,
	  // demand 10, open slots 1, aar 12 gives 2.
	  hrStack[index] = hrStack[(index == 0) ? 23 : (index - 1)];
	  hrStack[index] += demand[index] + openSlots[index] - aar[index];
	  // Stack never goes below zero, so spare rate in one hour is not banked for later hours.
	  if (hrStack[index] < 0) hrStack[index] = 0;
	} // for i
	
    //Compute DoS
	isValid = true;
	// This loop maps each offset i to the clock hour of time[i], so it checks the hours counted
	// from time[0] up to offset defaultIndexPlus-1.
	for (int i = 0 ; i < defaultIndexPlus ; i++) {
	  helperTime.setTime(time[i]);
	  index = helperTime.get(FlightTime.HOUR_OF_DAY);
	  // Only demand against rate decides validity; open slots and stack are not part of this test.
	  if (demand[index] > aar[index]) {
		isValid = false;
		break;
	  }
	} // for i
  }     // computeDos()

  /**
   * Builds the same hourly arrays as computeDos but counts every non-cancelled flight, counts
   * blocked slots, ignores zeroAarGS and never sets the solution invalid.
   */
  protected void computeCompDos(ArrivalAirport aptObj, HelperData hdObj) {
	int index;
	ArrFlightQueue afq = aptObj.getArrFltQ();
	FlightTime helperTime = new FlightTime();
    // start time truncated to the beginning of the hour
    FlightTime startTime = new FlightTime(hdObj.getStartTimeInMillis());
    startTime.clear(FlightTime.MINUTE);
    startTime.clear(FlightTime.SECOND);
    startTime.clear(FlightTime.MILLISECOND);
    long endTarget = hdObj.getEndTimeInMillis();
    // When no end time is given, the last CTA in the arrival queue is used, and failing that the
    // airport update time plus 24 hours.
    if (endTarget == FlightTime.BAD_TIME_IN_MILLIS) {
      endTarget = afq.getLastCTAInMillis();
      if (endTarget == FlightTime.BAD_TIME_IN_MILLIS) {
        endTarget = aptObj.getUpdateTime().getTimeInMillis() + 86400000L;
      }
    }
	boolean indexPlusSet = false;
	// Reset here so a value from an earlier call does not survive when no hour start passes the
	// end target.
	endIndexPlus = 23;
	
	// set time array
	for (int i = 0 ; i < 24 ; i++) {
	  time[i] = startTime.getTimeInMillis();
	  demand[i] = openSlots[i] = hrStack[i] = 0;
	  if (time[i] > endTarget && !indexPlusSet) {
		endIndexPlus = i; // What about the partial hour??
		indexPlusSet = true;
	  }
	  startTime.add(FlightTime.HOUR_OF_DAY, 1);
	} // for i
	
	long timeDiff = 86400000L;
    long etaTime = 0L;
	for (FSMFlightRecord fltObj : aptObj.getArrFltQ().getFlights()) {
	  if (fltObj.isFsCNX()) continue;
	  etaTime = fltObj.getETAInMillis();
	  if (etaTime >= time[0] && etaTime < (time[0] + timeDiff)) { 
		helperTime.setTime(etaTime);
	    index = helperTime.get(FlightTime.HOUR_OF_DAY);
		demand[index]++;
	  }
	}
	
	// Iterate through all and localize open slots to arrFltQ and then count
	FlightTime helperTime2 = new FlightTime();
    FSMFlightRecord tmpFltObj = null;
	for (FSMFlightRecord fltObj : aptObj.getOsFltQ().getFlights()) {
	  tmpFltObj = afq.getFlight(fltObj.getEtmsID(),fltObj.getORIG(),fltObj.getDEST(),
	      fltObj.getIGTDInMillis());
	  if (tmpFltObj == null) {
		SysInfo.logEvent(128, "Cannot find open slot flight " + 
		    fltObj.getEtmsID() +  " in the arrivals!");
		continue;
	  }
	  etaTime = fltObj.getETAInMillis();
	  if (etaTime >= time[0] && etaTime < (time[0] + timeDiff)) {
		helperTime.setTime(etaTime);
	    index = helperTime.get(FlightTime.HOUR_OF_DAY);
	    if (tmpFltObj.isFsCNX())
	    	openSlots[index]++;
	    else {
	      //both original and new in same hour?
	      etaTime = tmpFltObj.getETAInMillis();
	      helperTime2.setTime(etaTime);
	      if (index != helperTime2.get(FlightTime.HOUR_OF_DAY)) openSlots[index]++;
	    }
	  }
	}
	
	// Compute hourly stack
	for (int i = 0 ; i < 24 ; i++) {
	  helperTime.setTime(time[i]);
	  index = helperTime.get(FlightTime.HOUR_OF_DAY);
	  hrStack[index] = hrStack[(index == 0) ? 23 : (index - 1)];
	  hrStack[index] += demand[index] + openSlots[index] - aar[index];
	  if (hrStack[index] < 0) hrStack[index] = 0;
	} // for i
	
	isValid = true;
  }     // computeCompDos()

  /**
   * Consumes the iterator and sums program delay of the flights that are not cancelled.
   */
  protected void computeUnrecoverable(Iterator<FSMFlightRecord> fltList) {
	unrecov = 0;
	FSMFlightRecord fltObj = null;
	while (fltList.hasNext()) {
	  fltObj = fltList.next();
      if (fltObj.isFsCNX()) continue;
	  unrecov += fltObj.getProgramDelay();
	}
	// Example: 30 unrecoverable over 120 total gives 25.0; a total of zero or less yields -1
	// instead of dividing by zero.
	if (totalDly > 0)
	  this.percentUnrecov = ((double)unrecov/(double)totalDly)*100.00;
	else
	  this.percentUnrecov = -1;
  }
  
  /**
   * A flight is in the group only when the equipment, arrival fix and carrier filters all accept
   * it.
   */
  protected boolean isInSelectedGrp(FSMFlightRecord fltObj, HelperData hd) {
	if (isSelectedAcType(fltObj, hd) && isSelectedAfixType(fltObj, hd) &&
		isSelectedCarrier(fltObj, hd)) return true;
	return false;
  }
  
  private boolean isSelectedCarrier(FSMFlightRecord fltObj, HelperData hd) {
    // A filter value of All, in any case, accepts every flight; flights whose major carrier is
    // Other are compared by their AC value instead.
    if (hd.getInCarrier().equalsIgnoreCase("All")) return true;
	String carrier = fltObj.getMajor();
	if (carrier.equalsIgnoreCase("Other")) carrier = fltObj.getAC();
	if (hd.getInCarrier().equalsIgnoreCase(carrier)) return true;
	else return false;
  }

  private boolean isSelectedAfixType(FSMFlightRecord fltObj, HelperData hd) {
    // All accepts any fix; otherwise the flight's arrival fix must match, ignoring case.
    if (hd.getInArrFix().equalsIgnoreCase("All")) return true;
    if (hd.getInArrFix().equalsIgnoreCase(fltObj.getAfix())) return true;
	return false;
  }

  /**
   * Any equipment type other than JET_ONLY or PROP_ONLY accepts every flight.
   */
  private boolean isSelectedAcType(FSMFlightRecord fltObj, HelperData hd) {
    // Jet only keeps category J; prop only keeps category T or P.
    if (hd.getEqType() == BaseParam.JET_ONLY) {
      if (!fltObj.getCTG().equalsIgnoreCase("J")) return false;
    }  
    else if (hd.getEqType() == BaseParam.PROP_ONLY) {
      if (!fltObj.getCTG().equalsIgnoreCase("T") &&
    	  !fltObj.getCTG().equalsIgnoreCase("P")) return false;
    }  
    return true;
  }
}
