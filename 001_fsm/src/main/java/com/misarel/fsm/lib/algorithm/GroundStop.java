package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Models a ground stop: every non-exempt flight whose ETA falls in a GS statement (the primary one
 * or an extended one with its own airports, centers and times) is held on the ground until that
 * statement ends.
 */

public class GroundStop extends BaseModel {
  private static final long serialVersionUID = -4104421964313020004L;
  private GsParam mGsData;
  private ManipHelper mHelper;
  private final ProgSyno mGsStats = new ProgSyno();
  private List<FSMFlightRecord> purgedFlights;
  // GS end of the statement that holds each non-exempt flight
  private final Map<FSMFlightRecord, Long> mHoldEnd = new IdentityHashMap<FSMFlightRecord, Long>();
  private long mLastAffectedEta = FlightTime.BAD_TIME_IN_MILLIS;

  public GroundStop(final ArrivalAirport apt, final GsParam param) {
    super(apt, param);
    mGsData = (GsParam) this.getControlParam();
    mHelper = new ManipHelper(mAirport, mGsData);
  }

  public GsParam getGsParam() {
    return mGsData;
  }

  public ProgSyno getGsInfo() {
    return mGsStats;
  }

  /**
   * @return the flights whose earlier GS control of this element was purged before the run
   */
  public List<FSMFlightRecord> getPurgedFlights() {
    return purgedFlights;
  }

  /**
   * @return the latest new ETA of the held flights, BAD_TIME_IN_MILLIS when none is held
   */
  public long getLastAffectedETA() {
    return mLastAffectedEta;
  }

  @Override
  public void runModel() throws BadModelInputException {
    modelGroundStop();
  }

  /**
   * Calls up the modeling of a Ground Stop.
   * 
   * @throws BadModelInputException
   */
  public void modelGroundStop() throws BadModelInputException {
    SysInfo.logEvent(2, "Run Ground Stop!");
    this.setOperationType(GS);
    mGsData.setAssociatedModel(this);

    // The queues, hold ends and last ETA are rebuilt on every run, so running again does not add
    // to the previous run's results.
    mExemptQ = new ArrayList<FSMFlightRecord>();
    mNonExemptQ = new ArrayList<FSMFlightRecord>();
    mHoldEnd.clear();
    mLastAffectedEta = FlightTime.BAD_TIME_IN_MILLIS;

    // The lock covers purge, categorizing, holding and statistics. It is released in finally,
    // including when NO_ELIGIBLE_FLIGHTS is thrown.
    mAirport.acquireWriteLock();
    try {
      // An earlier ground stop of this element is replaced by this one.
      purgedFlights = findEarlierGsFlights();
      if (purgedFlights.size() > 0) {
        purgeFlights(purgedFlights);
      }

      assignGsExemptStatus();
      // Flights excluded outright are in neither queue, so a run where every flight is excluded
      // counts as having none eligible.
      if (0 == mNonExemptQ.size() && 0 == mExemptQ.size()) {
        SysInfo.logEvent(64, "No eligible flights for Ground Stop.");
        throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
      }
      // The pre-operation status is recorded after categorizing and before any flight is held.
      this.setPreOperationStatus();

      long stime = mGsData.getStartTimeInMillis();
      long etime = mGsData.getEndTimeInMillis();
      // The BEFORE statistics and program statistics are only gathered outside a power run. The
      // AFTER statistics are always computed.
      if (!mGsData.isPowerrun()) {
        mGsStats.setElementName(mAirport.getElementName());
        mGsStats.setOperationType(GS_STR);
        mGsStats.setDataTime(mGsData.getDataTimeInMillis());
        mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, etime, false, CoverData.BEFORE, mAirport);
        // The same call is made with 0 here and with 1 after the flights are held.
        mGsStats.calProgStats(mAirport, stime, etime, mNonExemptQ, mExemptQ, 0);
      }

      holdFlights();

      if (!mGsData.isPowerrun()) {
        mGsStats.calProgStats(mAirport, stime, etime, mNonExemptQ, mExemptQ, 1);
      }
      mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, etime, false, CoverData.AFTER, mAirport);

      if (!mGsData.isPowerrun()) {
        mCoverData.loadAirportData(this);
        mCoverData.constructFadtData(this);
        mGsData.setReportTime(mCoverData.getReportTimeInMillis());
      }
      // A ground stop reports no stack.
      mCoverData.setStackAar(0);
      mCoverData.setStackValue(0);
    } finally {
      mAirport.releaseWriteLock();
    }
    SysInfo.logEvent(2, "Ground Stop Finished.");
  }

  /**
   * Finds the undeparted flights held by an earlier ground stop of this element.
   */
  private List<FSMFlightRecord> findEarlierGsFlights() {
    List<FSMFlightRecord> flights = new ArrayList<FSMFlightRecord>();
    String elem = mAirport.getElementName();

    for (FSMFlightRecord rcd : mAirport.getArrFltQ().getFlights()) {
      // A flight qualifies only if its slot time is set and its control type is GS. The element is
      // compared ignoring case, and flights that have departed are left alone.
      if (rcd.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS && rcd.getCtlElem().equalsIgnoreCase(elem)
          && rcd.getCtlType().equals(GS_STR) && !rcd.hasDeparted()) {
        flights.add(rcd);
      }
    }
    return flights;
  }

  /**
   * Categorizes flights before modeling the Ground Stop. A flight is checked against each GS
   * statement whose times hold its ETA, the latest ending first, with that statement's airports
   * and centers as the scope; the first statement under which it is not exempt holds it.
   */
  private void assignGsExemptStatus() {
    // The list is copied so that reversing it leaves GsParam's own list unchanged.
    List<GsParam.GsXtParam> statements = new ArrayList<GsParam.GsXtParam>(mGsData.getAllGsStatements());
    Collections.reverse(statements);

    for (FSMFlightRecord rcd : mAirport.getArrFltQ().getFlights()) {
      // Status from earlier runs is cleared before this run's checks.
      rcd.getExemptStatus().clearExemptStatus();
      if (rcd.isFltCancelled() || rcd.isFltDropout()) {
        rcd.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
        continue;
      }

      mHelper.exemptByEquip(rcd);
      mHelper.exemptByAfix(rcd);
      mHelper.exemptByCarrier(rcd);

      // Flights exempt by equipment, arrival fix or carrier never enter either queue.
      if (!rcd.isNotExempt()) {
        continue;
      }

      long eta = rcd.getETAInMillis();
      boolean inWindow = false;
      GsParam.GsXtParam holding = null;
      for (GsParam.GsXtParam st : statements) {
        // Both bounds are inclusive: with a statement of 0900-1030, ETAs of 0900 and 1030 are both
        // inside it.
        if (eta < st.getStartTimeInMillis() || eta > st.getEndTimeInMillis()) {
          continue;
        }
        inWindow = true;
        // This switches the scope used by the exemption checks. It is set back to the primary
        // statement after the loop.
        mGsData.assignCurrentGsParam(st);
        assignFltExemption(rcd, false);
        if (rcd.isNotExempt()) {
          holding = st;
          break;
        }
      }

      // A flight whose ETA is in no statement's window is excluded and joins neither queue.
      if (!inWindow) {
        rcd.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
        continue;
      }
      // The category is taken from the status left by the last statement checked.
      assignFltCategory(rcd);
      if (holding != null) {
        mNonExemptQ.add(rcd);
        mHoldEnd.put(rcd, holding.getEndTimeInMillis());
      } else {
        mExemptQ.add(rcd);
      }
    }
    mGsData.assignCurrentGsParam(mGsData.getPrimaryGsParam());

    // Ties on ETA are broken by IGTA and then by BETD.
    FsmFltComparator comp = new FsmFltComparator(new int[] { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD });
    if (mNonExemptQ.size() > 0) {
      Collections.sort(mNonExemptQ, comp);
    }
  }

  /**
   * Holds each non-exempt flight on the ground until the end of its GS statement.
   */
  private void holdFlights() {
    String elem = mAirport.getElementName();

    for (FSMFlightRecord rcd : mNonExemptQ) {
      // Every flight in mNonExemptQ got an entry when it was queued, so the unboxing has a value.
      long ctd = mHoldEnd.get(rcd);
      // For example, a statement ending at 1030 and an ETE of 1h20 give a CTD of 1030 and a CTA of
      // 1150.
      long cta = ctd + rcd.getEteInMillis();

      modifySlotId(rcd, cta);
      // The original controlled times are set only once, so a later run keeps the first program's
      // values.
      if (rcd.getOCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
        rcd.setOCTA(cta);
        rcd.setOCTD(ctd);
      }
      rcd.setCTA(cta);
      // The CTD is changed only where the flight allows it. CTA, ETA and ETD are always set.
      if (rcd.mayModifyCTD()) {
        rcd.setCTD(ctd);
      }
      rcd.setETA(cta);
      rcd.setETD(ctd);

      rcd.setCtlElem(elem);
      rcd.setCtlPrgm(elem);
      rcd.setCtlType(GS_STR);
      rcd.setFltNormal(false);
      rcd.setFltGsDelayed(true);
      rcd.updateProgramDelay(mAirport);

      if (cta > mLastAffectedEta) {
        mLastAffectedEta = cta;
      }
    }
  }

  /**
   * Assigns the exemption status of a flight.
   * @param flight the flight to check
   * @param skipAirportExemption indicates to check or not to check airport exemption
   */
  private void assignFltExemption(final FSMFlightRecord flight, final boolean skipAirportExemption) {
    flight.getExemptStatus().clearExemptStatus();
    if (!skipAirportExemption) {
      mHelper.exemptByAirport(flight);
    }
    // Departed flights are exempt by their status, or by their departure time when so chosen.
    if (mGsData.isExptByDepTime()) {
      mHelper.exemptByDepTime(flight);
    } else {
      ManipHelper.exemptByDepStatus(flight);
    }
    mHelper.exemptBySpecific(flight);
    mHelper.exemptByCenter(flight);
    mHelper.exemptByFacility(flight);
    mGsData.exemptBySchedUser(flight);
  }

  /**
   * Counts the flight in the exempt or non-exempt statistics; flights exempted by departure
   * airport are re-checked without the airport exemption.
   * @param flight the flight to count
   */
  private void assignFltCategory(final FSMFlightRecord flight) {
    if (flight.isNotExempt()) {
      mGsStats.add1NonExemptFlts();
      if (mHelper.includedByAirports(flight)) {
        mGsStats.add1NexArpIncNo();
      }
    } else {
      mGsStats.add1ExemptFlts();
      if (flight.isExempt(ExemptStatus.BY_DEP_AIRPORT)) {
        // The status is saved and restored so that the recheck only feeds the statistics and never
        // changes the flight's exemption.
        ExemptStatus status = (ExemptStatus) flight.getExemptStatus().clone();
        this.assignFltExemption(flight, true);
        if (flight.isNotExempt()) {
          mGsStats.add1NexArpExNo();
        } else {
          mGsStats.add1ExArpExNo();
        }
        flight.setExemptStatus(status);
      }
      if (mHelper.includedByAirports(flight)) {
        mGsStats.add1ExArpIncNo();
      }
    }
  }
}
