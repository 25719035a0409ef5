/*
 * Runs three operations on an arrival airport's flights: a +/- delay adjustment by a set number of
 * minutes, a GDP cancellation and a ground stop cancellation. Each run sets its operation type and
 * binds the parameter object to this model. Under the airport's write lock it then sorts flights
 * into exempt and non-exempt lists, throws NO_ELIGIBLE_FLIGHTS when both are empty, and records
 * the pre-operation status. It takes statistics with pass 0 before and pass 1 after changing the
 * non-exempt flights. The delay run reshapes times through runBlanket, while the cancellations
 * purge the non-exempt flights.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Models +/- delay adjustments and GDP/GS cancellations.
 */

public class AdjDelay extends BaseModel {
  private static final long serialVersionUID = -4104421964313020002L;
  /**
   * Parameter object for the runs; replacing it through setAdjDelayParam also rebuilds mHelper so
   * both stay consistent.
   */
  private AdjDelayParam mAdjData;
  private ManipHelper mHelper;
  /**
   * Rebuilt at the start of each run: mNonExemptQ holds the flights the operation changes,
   * mExemptQ the eligible flights it leaves alone, and flights excluded outright go in neither.
   */
  private List<FSMFlightRecord> mExemptQ;
  private List<FSMFlightRecord> mNonExemptQ;

  /**
   * Filled by assignFltCategory during a +/- delay run; mNeffeaNo and mEffeaNo split the flights
   * exempted by departure airport by whether another rule would still exempt them.
   */
  private int mExemptNo, mNonExemptNo, mNeffiaNo, mEffiaNo, mNeffeaNo, mEffeaNo;
  /**
   * Progress statistics, filled with pass 0 before and pass 1 after the change to the non-exempt
   * list, and exposed through getAdjInfo.
   */
  private final ProgSyno mAdjStats = new ProgSyno();

  public AdjDelay(final ArrivalAirport apt, final AdjDelayParam param) {
    super(apt, param);
    // Taken from what the base class stores rather than from the argument, so this field and
    // BaseModel see the same object.
    mAdjData = (AdjDelayParam) this.getControlParam();
    mHelper = new ManipHelper(mAirport, mAdjData);
  }

  public AdjDelayParam getAdjDelayParam() {
    return mAdjData;
  }

  public void setAdjDelayParam(final AdjDelayParam adjp) {
    mAdjData = adjp;
    // The helper holds the parameter object, so it is rebuilt to apply the new exemption settings.
    mHelper = new ManipHelper(mAirport, mAdjData);
  }

  public ProgSyno getAdjInfo() {
    return mAdjStats;
  }

  @Override
  public void runModel() throws BadModelInputException {
    modelAdjDelay();
  }

  
  /**
   * Calls up the modeling of +/- Delay
   * 
   * @throws BadModelInputException
   */
  public void modelAdjDelay() throws BadModelInputException {
    int min = mAdjData.getAMin();

    SysInfo.logEvent(2, "Run '+/- Delay'!");
    this.setOperationType(ADJ);
    // A zero-minute adjustment is rejected unless this is a power run; a power run also skips the
    // statistics, estimated times and report data below.
    if (0 == min && !mAdjData.isPowerrun()) {
      String evt = "Unexpected input: 0 minutes for +/- delay.";
      SysInfo.logEvent(64, evt);
      throw new BadModelInputException(evt);
    }

    mExemptQ = new ArrayList<FSMFlightRecord>();
    mNonExemptQ = new ArrayList<FSMFlightRecord>();

    mAdjData.setAssociatedModel(this);

    // Everything from classification to the report data runs under the write lock, and the finally
    // block releases it even when the no-eligible-flights exception is thrown.
    mAirport.acquireWriteLock();
    try {
      assignAdjExemptStatus();
      if (0 == mNonExemptQ.size() && 0 == mExemptQ.size()) {
        SysInfo.logEvent(64, "No eligible flights for +/- delay.");
        throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
      }
      this.setPreOperationStatus();
      mCoverData.calculateFaDelay(mAirport, 0);
      if (!mAdjData.isPowerrun()) {
        mAdjStats.calProgStats(mAirport, mAdjData.getStartTimeInMillis(), 
            mAdjData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 0);
      }

      // Only non-exempt flights are shifted; exempt flights stay in mExemptQ and feed only the
      // statistics.
      runBlanket(mNonExemptQ, mAdjData.getExemptTimeInMillis(), min, false, false);
      removeSmallCTDChange(mNonExemptQ);
      
      // calculate the progressive statistics
      if (!mAdjData.isPowerrun()) {
        mAdjStats.calProgStats(mAirport, mAdjData.getStartTimeInMillis(), 
            mAdjData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 1);
      }
      
      // FA delay after the adjustment
      mCoverData.calculateFaDelay(mAirport, 1);

      if (!mAdjData.isPowerrun()) {
        this.updateEstimatedTimes(mNonExemptQ);
        mCoverData.loadAirportData(this);
        mCoverData.constructFadtData(this);
        mCoverData.computeUnassignedSlotCount(mAirport.getUnassignedSlotList());
        mAdjData.setReportTime(mCoverData.getReportTimeInMillis());
      }
      mCoverData.setStackAar(0); 
    } finally {
      mAirport.releaseWriteLock();
    }
  }


  /**  
   * Calls up the modeling of GDP Cancellation.
   * 
   * @throws BadModelInputException
   */
  public void modelGdpCnx() throws BadModelInputException {
    // an airspace whose data fields are not yet swapped gets them swapped for the run
    boolean airspace = mAirport.isAirspace() && !mAirport.isFlightDataFieldsSwapped();

    SysInfo.logEvent(2, "Run GDP Cancel!");
    this.setOperationType(GDP_CNX);
    mAdjData.setAssociatedModel(this);
    mAirport.acquireWriteLock();
    try {
      // set status of airport data fields to swapped
      if (airspace) {
        // Swapped only when the flag was set, so an airspace whose fields are already swapped is
        // not toggled back.
        mAirport.swapFlightDataFields();
      }
      mExemptQ = new ArrayList<FSMFlightRecord>();
      mNonExemptQ = new ArrayList<FSMFlightRecord>();

      // The cancellation window runs from the airport's update time to the value of findLastEta.
      mAdjData.setStartTime(mAirport.getUpdateTime().getTimeInMillis());
      mAdjData.setEndTime(mAirport.findLastEta());

      assignPurgeExemptStatus();
      if (0 == mNonExemptQ.size() && 0 == mExemptQ.size()) {
        SysInfo.logEvent(64, "No eligible flights for GDP Cancel operation.");
        // Undoes the swap before throwing, leaving the data fields as they were before the call.
        if (airspace) {
          mAirport.swapFlightDataFields();
        }
        throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
      }
      this.setPreOperationStatus();

      mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mAdjData.getEndTimeInMillis(), false, CoverData.BEFORE, mAirport);
      mAdjStats.calProgStats(mAirport, mAdjData.getStartTimeInMillis(), 
          mAdjData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 0);

      purgeFlights(mNonExemptQ);
      mAdjStats.calProgStats(mAirport, mAdjData.getStartTimeInMillis(), 
          mAdjData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 1);

      mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mAdjData.getEndTimeInMillis(), false, CoverData.AFTER, mAirport);
      mCoverData.setStackAar(0);
      mCoverData.setStackValue(0);
      // Tests isAirspace itself rather than the flag, then swaps the fields and adjusts them
      // against mSavedApt and the purged flights.
      if (mAirport.isAirspace()) {
        mAirport.swapFlightDataFields();
        mAirport.adjustFields(mSavedApt, mNonExemptQ);
      }
    } finally {
      mAirport.releaseWriteLock();
    }
    /* 
     * Update airport report time to current time.
     */
    long now = System.currentTimeMillis();
    // Reached only after a successful run, since an exception leaves the method before this point.
    mCoverData.setReportTime(now);
    mAdjData.setReportTime(now);
  }

  
  /**
   * Calls up the modeling of Ground Stop Cancellation.
   * 
   * @throws BadModelInputException
   */
  public void modelGsCnx() throws BadModelInputException {

    SysInfo.logEvent(2, "Run GS Cancel!");
    this.setOperationType(GS_CNX);
    mAdjData.setAssociatedModel(this);

    // Follows the same steps as modelGdpCnx but never swaps airspace data fields.
    mAirport.acquireWriteLock();
    try {
      mExemptQ = new ArrayList<FSMFlightRecord>();
      mNonExemptQ = new ArrayList<FSMFlightRecord>();

      mAdjData.setStartTime(mAirport.getUpdateTime().getTimeInMillis());
      mAdjData.setEndTime(mAirport.findLastEta());

      this.assignPurgeExemptStatus();

      if (0 == mNonExemptQ.size() && 0 == mExemptQ.size()) {
        SysInfo.logEvent(64, "No eligible flights for GS Cancel operation.");
        throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
      }
      this.setPreOperationStatus();

      mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mAdjData.getEndTimeInMillis(), false, CoverData.BEFORE, mAirport);
      mAdjStats.calProgStats(mAirport, mAdjData.getStartTimeInMillis(), 
          mAdjData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 0);

      purgeFlights(mNonExemptQ);
      mAdjStats.calProgStats(mAirport, mAdjData.getStartTimeInMillis(), 
          mAdjData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 1);

      mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mAdjData.getEndTimeInMillis(), false, CoverData.AFTER, mAirport);
      mCoverData.setStackAar(0);
      mCoverData.setStackValue(0);
    } finally {
      mAirport.releaseWriteLock();
    }
    long now = System.currentTimeMillis();
    mCoverData.setReportTime(now);
    mAdjData.setReportTime(now);
  }

  
  /**
   * Categorizes flights based on exemption status before modeling of GDP/GS Cancellation.
   * Only the slot time, control element and departure status are checked here.
   */
  private void assignPurgeExemptStatus() {
    Iterator<FSMFlightRecord> ite = mAirport.getArrFltQ().getFlights().iterator();
    FlightTime updt = mAirport.getUpdateTime();
    String facility = mAirport.getElementName();

    // drop seconds and milliseconds
    updt.clear(Calendar.SECOND);
    updt.clear(Calendar.MILLISECOND);

    long refTime = updt.getTimeInMillis();
    // Departure status is checked only when the parameter's data time is at or after the update
    // time truncated to the minute; for example, an update time of 10:05:10 becomes 10:05:00, so a
    // data time of 10:05:00 gives true and 10:04:59 gives false.
    boolean swapped = (mAdjData.getDataTimeInMillis() >= refTime);

    while (ite.hasNext()) {
      FSMFlightRecord rcd = ite.next();
      // Each flight starts from a cleared status so flags from an earlier run do not carry over.
      rcd.getExemptStatus().clearExemptStatus();
      // Flights without a slot time, or controlled by another element, are flagged and put in
      // neither list, so the purge never touches them.
      if (rcd.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
        rcd.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
      } else if (!rcd.getCtlElem().equalsIgnoreCase(facility)) {
        rcd.addExemptStatus(ExemptStatus.BY_CTL_ELEMENT);
      } else {
        if (swapped) {
          ManipHelper.exemptByDepStatus(rcd);
        }
        if (rcd.isNotExempt()) {
          mNonExemptQ.add(rcd);
        } else {
          mExemptQ.add(rcd);
        }
      }
    }

    // Both lists are ordered by the comparator keys ETA, IGTA and BETD, given in that order.
    FsmFltComparator comp = new FsmFltComparator(new int[] { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD });

    if (mExemptQ.size() > 0) {
      Collections.sort(mExemptQ, comp);
    }
    if (mNonExemptQ.size() > 0) {
      Collections.sort(mNonExemptQ, comp);
    }
  }

  
  /**
   * Categorizes flights before modeling of +/- Delay.
   * Exemption strategies include exempted airports, departure times, specific flights, and 
   * center and facility exemptions.
   */
  private void assignAdjExemptStatus() {
    Iterator<FSMFlightRecord> ite = mAirport.getArrFltQ().getFlights().iterator();
    String facility = mAirport.getElementName();

    mNeffeaNo = mEffiaNo = mNeffiaNo = 0;
    mNonExemptNo = mExemptNo = 0;

    long stime = mAdjData.getStartTimeInMillis();
    long etime = mAdjData.getEndTimeInMillis();

    while (ite.hasNext()) {
      FSMFlightRecord rcd = ite.next();
      rcd.getExemptStatus().clearExemptStatus();
      long eta;

      if (rcd.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
        rcd.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
      }
      if (!rcd.getCtlElem().equalsIgnoreCase(facility)) {
        rcd.addExemptStatus(ExemptStatus.BY_CTL_ELEMENT);
      }
      // A DO flight is marked exempt by its DO status whatever the checks above found.
      if (rcd.isFsDO()) {
        rcd.setExemptStatus(ExemptStatus.BY_DO_STATUS);
      }

      mHelper.exemptByEquip(rcd);
      mHelper.exemptByAfix(rcd);
      mHelper.exemptByCarrier(rcd);

      // Flights already exempt at this point go in neither list and skip the window and category
      // checks.
      if (!rcd.isNotExempt()) {
        continue;
      }
      eta = rcd.getETAInMillis();
      // The window is inclusive at both ends, so a flight whose ETA equals the end time is
      // eligible; any flight outside it gets arrival exclusion and goes in no list.
      if (eta <= etime && eta >= stime) {
        // assignFltExemption clears the status first, which loses nothing because only non-exempt
        // flights reach here.
        assignFltExemption(rcd, false);
        assignFltCategory(rcd);  
        if (rcd.isNotExempt()) {
          mNonExemptQ.add(rcd);
        } else {
          mExemptQ.add(rcd);
        }
      } else {
        rcd.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
      }
    }

    FsmFltComparator comp = new FsmFltComparator(new int[] { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD });
    // Only the non-exempt list is sorted; mExemptQ keeps the order of the airport's flight list.
    if (mNonExemptQ.size() > 0) {
      Collections.sort(mNonExemptQ, comp);
    }
  }

  
  /**
   * Assigns the exemption status of a flight.
   * @param flight the flight to check
   * @param skipAirportExemption indicates to check or not to check airport exemption
   */
  private void assignFltExemption(final FSMFlightRecord flight, final boolean skipAirportExemption) {
    // Clearing first lets assignFltCategory run this again on the same flight with the airport
    // check skipped.
    flight.getExemptStatus().clearExemptStatus();
    // The airport and specific-flight checks run only when those lists are set; the other checks
    // always run.
    if (null != mAdjData.getExemptedAirports() && !skipAirportExemption) {
      mHelper.exemptByAirport(flight);
    }
    mHelper.exemptByDepTime(flight);
    if (null != mAdjData.getExemptedFlights()) {
      mHelper.exemptBySpecific(flight);
    }     
    mHelper.exemptByCenter(flight);
    mHelper.exemptByFacility(flight);
    mAdjData.exemptBySchedUser(flight);   
  }
  
  
  /**
   * Categorizes the eligible/exempt/affected flights.
   * Flights exempted by departure airport are re-checked without the airport exemption.
   * @param flight the flight to count
   */
  private void assignFltCategory(final FSMFlightRecord flight) {
    if (flight.isNotExempt()) {
      ++mNonExemptNo;
      if (mHelper.includedByAirports(flight)) {
        ++mNeffiaNo;
      }
    } else {
      ++mExemptNo;
      // A flight exempted by departure airport is reclassified without the airport rule. If
      // nothing else then exempts it, it counts in mNeffeaNo; otherwise it counts in mEffeaNo.
      if (flight.isExempt(ExemptStatus.BY_DEP_AIRPORT)) {
        ExemptStatus status = (ExemptStatus) flight.getExemptStatus().clone();
        this.assignFltExemption(flight, true);
        if (flight.isNotExempt()) {
          ++mNeffeaNo;
        } else {
          ++mEffeaNo;
        }
        // Restores the saved clone, since the recheck overwrote the flight's real flags.
        flight.setExemptStatus(status);
      }
      // mEffiaNo counts each exempt flight that includedByAirports accepts, whatever the reason
      // for its exemption.
      if (mHelper.includedByAirports(flight)) {
        ++mEffiaNo;
      }
    }
  }
 
}
