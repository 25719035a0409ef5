package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.FlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.FlightMap;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.PopupQueue;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p> This holds a set of program information corresponding to one execution of
 * Program command in FSM.
 *
 */
public class ProgSyno {

  /**
   * These constants name the operation types and also serve as indexes into the two-slot delay
   * arrays, where NORMAL (0) holds the before value and AHLD (1) holds the after value.
   */
  public static final int NORMAL = 0;
  public static final int AHLD = 1;
  public static final int GHLD = 2;
  private String elementName;
  private String mOpType;  // one of NORMAL, AHLD or GHLD
  private long mDataTime;  // data time, rounded to the minutes
  private List<CarrierSyno> mCarrStats;  // array of carrier statistics
  private List<CenterSyno> mCenterStats;  // array of center statistics
  private int mExemptNo;
  private int mNonExemptNo;
  private int mNonGdpIncldNo;
  private int mNexArpIncNo;
  private int mExArpIncNo;
  private int mNexArpExNo;
  private int mExArpExNo;
  private int mTotalFlts;
  private int mAffFlts;
  private int mStackValue;  // number of affected flights after cutoffEta
  private int[] mTotalDelay;
  private int[] mMaxDelay;
  private int[] mMinDelay;
  private double[] mAvgDelay;
  private double[] mAffAvgDelay;
  private int mDeltaDelay;    // delta delay, stored as minutes
  private long mLatestEta;
  private ArrivalAirport mBeforeArpt;
  private List<FSMFlightRecord> mFlightQ;
  private List<String> mCarrierQ;
  private boolean carrierQDone;
  private FlightMap mBeforeFltQ;
  private int mEma;
  private int mEmf;
  private double mDlyStdev;
  private List<String> mUsCanadaCenters;
  /**
   * This stays BAD_TIME_IN_MILLIS until calCompStats runs in mode 1, which sets it back to
   * BAD_TIME_IN_MILLIS when no flight's ETA changed.
   */
  private long mLastAffEta = FlightTime.BAD_TIME_IN_MILLIS;
  private final List<String> unassignedSlots;
  private final List<FSMFlightRecord> b4PopFlights;

  /**
   * <p> Constructs a ProgSyno object and initializes all data structures.
   */
  public ProgSyno() {
    // Every statistic starts at zero so that a single run of mode 0 and then mode 1 adds onto a
    // clean object.
    elementName = "UNK";
    mOpType = "UNK";
    mDataTime = 0;
    mCarrierQ = new ArrayList<>();
    mCarrStats = new ArrayList<>();
    mCenterStats = new ArrayList<>();
    mBeforeFltQ = new FlightMap(333);

    mExemptNo = 0;
    mNonExemptNo = 0;
    mNonGdpIncldNo = 0;
    mNexArpIncNo = 0;
    mExArpIncNo = 0;
    mNexArpExNo = 0;
    mExArpExNo = 0;
    mTotalFlts = 0;
    mAffFlts = 0;
    mStackValue = 0;

    mEma = 0;
    mEmf = 0;
    mDlyStdev = 0.0d;

    mTotalDelay = new int[2];
    mMaxDelay = new int[2];
    mMinDelay = new int[2];
    mAvgDelay = new double[2];
    mAffAvgDelay = new double[2];

    for (int i = 0; i < 2; i++) {
      mMaxDelay[i] = 0;
      mTotalDelay[i] = 0;
      // 999 is the starting minimum, so the first delay recorded replaces it. If no flight
      // contributes a delay, 999 stays and is returned as the minimum.
      mMinDelay[i] = 999;
      mAvgDelay[i] = 0;
      mAffAvgDelay[i] = 0;
    }
    mDeltaDelay = 0;
    mLatestEta = 0;
    mBeforeArpt = new ArrivalAirport("X007");
    mFlightQ = new ArrayList<>();
    // This is the set of centers that deduceCenterName keeps by name. Any other center is grouped
    // as "International".
    mUsCanadaCenters = CenterInfoDB.instance().getCountryCenterList("USA");
    mUsCanadaCenters.addAll(CenterInfoDB.instance().getCountryCenterList("CDN"));
    unassignedSlots = new ArrayList<>();
    b4PopFlights = new ArrayList<>();
  }

  /**
   * <p> Returns the name of an element.
   *
   * @return An element name.
   */
  public String getElementName() {
    return elementName;
  }

  /**
   * <p> Set the name of this element.
   *
   * @param elementName A name of an element.
   */
  protected void setElementName(String elementName) {
    this.elementName = elementName;
  }

  /**
   * <p> Returns the type of the ProgSyno: one of NORMAL, AHLD or GHLD
   *
   * @return Operation type.
   */
  public String getOperationType() {
    return mOpType;
  }

  /**
   * <p> Set the type of ProgSyno to be one of NORMAL, AHLD(AHOLD), GHLD(GHOLD).
   *
   * @param opType Operation type.
   */
  protected void setOperationType(String opType) {
    mOpType = opType;
  }

  /**
   * <p> Returns the data time in milliseconds.
   *
   * <p> As a reminder, both the seconds and milliseconds are reset to 0.
   *
   * @return A long value of data time.
   */
  public long getDataTimeInMillis() {
    return mDataTime;
  }

  /**
   * <p> Set the data time.
   *
   * <p> As a reminder, both the seconds and milliseconds are reset to 0.
   *
   * @param dt a long data time value.
   */
  protected void setDataTime(long dt) {
    mDataTime = dt;
    // A BAD_TIME_IN_MILLIS value is stored as it is, so the sentinel survives. Any other time is
    // cut down to the whole minute, for example 14:05:37.250 becomes 14:05:00.000.
    if (mDataTime != FlightTime.BAD_TIME_IN_MILLIS) {
      FlightTime ft = new FlightTime(dt);
      ft.clear(Calendar.SECOND);
      ft.clear(Calendar.MILLISECOND);
      mDataTime = ft.getTimeInMillis();
    }
  }

  /**
   * <p> Returns the array of carrier statistics.
   *
   * @return An array of carrier statistics.
   */
  public List<CarrierSyno> getCarrierStats() {
    return mCarrStats;
  }

  /**
   * Returns a carrier given a flight. Both {@code GA\M} and {@code Other} are treated as groups. If
   * the flight belongs to {@code Other} group, its airline will become another group.
   *
   * @param flight a FSMFlightRecord object
   * @return a CarrierSyno object
   */
  public CarrierSyno getCarrier(FSMFlightRecord flight) {
    // The carrier name is worked out the same way as in the statistics passes, so the lookup finds
    // the same group. The carrier is created if it is missing.
    String carrierName = deduceCarrierName(flight);
    return getMyCarrier(carrierName, flight);
  }

  /**
   * Returns the a list of CenterSyno.
   *
   * @return A list of CenterSyno.
   */
  public List getCenterStats() {
    return mCenterStats;
  }

  /**
   * <p> Add a new carrier statistics to the internal array.
   *
   * @param oneStat the carrier statistics to add.
   */
  protected void addOneCarrierStat(CarrierSyno oneStat) {
    mCarrStats.add(oneStat);
  }

  /**
   * <p> Returns the number of exempted flights.
   *
   * @return The number of exempted flights.
   */
  public int getExemptedNumber() {
    return mExemptNo;
  }

  /**
   * <p> Set the number of exempted flights.
   *
   * @param value the new number of exempted flights.
   */
  protected void setExemptedNumber(int value) {
    mExemptNo = value;
  }

  /**
   * <p> Returns the number of Non-Exempted flights.
   *
   * @return The number of Non-Exempted flights.
   */
  public int getNoneExemptedNumber() {
    return mNonExemptNo;
  }

  /**
   * <p> Set the number of Non-Exempted flights.
   *
   * @param value the new number of Non-Exempted flights.
   */
  protected void setNoneExemptedNumber(int value) {
    mNonExemptNo = value;
  }

  /**
   * <p> Returns the number of none GDP-Included flights.
   *
   * @return The number of none GDP-Included flights.
   */
  public int getNoneGdpIncldNumber() {
    return mNonGdpIncldNo;
  }

  /**
   * <p> Set the number of none GDP-Included flights.
   *
   * @param value the new number of none GDP-Included flights.
   */
  protected void setNoneGdpIncldNumber(int value) {
    mNonGdpIncldNo = value;
  }

  /**
   * <p> Returns the number of Exempted Operator flights that arrives at the selected airport.
   *
   * @return The number of Exempted operator flights that arrives at the selected airport.
   */
  public int getNexArpIncldNumber() {
    return mNexArpIncNo;
  }

  /**
   * <p> Set the number of Exempted Operator flights that arrives at the selected airport.
   *
   * @param value the new number of Exempted Operator flights that arrives at the selected airport.
   */
  protected void setNexArpIncldNumber(int value) {
    mNexArpIncNo = value;
  }

  /**
   * <p> Returns the number of Non-Exempted Operator flights that arrives at the selected airport.
   *
   * @return the number of Non-Exempted Operator flights that
   * <br>arrives at the selected airport.
   */
  public int getExArpIncldNumber() {
    return mExArpIncNo;
  }

  /**
   * <p> Set the number of Non-Exempted Operator flights that arrives at the selected airport.
   *
   * @param value number of Non-Exempted Operator flights that arrives at the selected airport.
   */
  protected void setExArpIncldNumber(int value) {
    mExArpIncNo = value;
  }

  /**
   * <p> Returns the number of Exempted Operator flights that arrives at other airports.
   *
   * @return the number of Exempted Operator flights that arrives at other airports.
   */
  public int getNexArpExNumber() {
    return mNexArpExNo;
  }

  /**
   * <p> Set the number of Exempted Operator flights that arrives at other airports.
   *
   * @param value number of Exempted Operator flights that arrives at other airports.
   */
  protected void setNexArpExNumber(int value) {
    mNexArpExNo = value;
  }

  /**
   * <p> Returns the number of none Exempted Operator flights that arrive at other airports.
   *
   * @return the number of none Exempted Operator flights that arrive at other airports.
   */
  public int getExArpExNumber() {
    return mExArpExNo;
  }

  /**
   * <p> Set the number of none Exempted Operator flights that arrive at other airports.
   *
   * @param value number of none Exempted Operator flights that arrive at other airports.
   */
  protected void setExArpExNumber(int value) {
    mExArpExNo = value;
  }

  /**
   * <p> Returns the number of flights not exempted that are in control.
   *
   * @return number of flights not exempted that are in control.
   */
  public int getTotalFltNumb() {
    return mTotalFlts;
  }

  /**
   * <p> Set the number of flights not exempted that are in control.
   *
   * @param value number of flights not exempted that are in control.
   */
  protected void setTotalFltNumb(int value) {
    mTotalFlts = value;
  }

  /**
   * <p> Returns the number of controlled flights that are affected.
   *
   * @return number of controlled flights that are affected.
   */
  public int getTotalAffectedFltNumb() {
    return mAffFlts;
  }

  /**
   * <p> Set the number of controlled flights that are affected.
   *
   * @param value number of controlled flights that are affected.
   */
  protected void setTotalAffectedFltNumb(int value) {
    mAffFlts = value;
  }

  /**
   * <p> Returns the number of affected flights after cutoffEta.
   *
   * @return number of affected flights after cutoffEta
   */
  public int getStackValue() {
    return mStackValue;
  }

  /**
   * <p> Set the number of affected flights after cutoffEta.
   *
   * @param value number of affected flights after cutoffEta
   */
  protected void setStackValue(int value) {
    mStackValue = value;
  }

  /**
   * <p> Returns the total delay.
   *
   * @param index Either 0 or 1
   * @return The total delay.
   */
  public int getTotalDelay(int index) {
    return mTotalDelay[index];
  }

  /**
   * <p> Returns the maximum delay.
   *
   * @param index Either 0 or 1
   * @return The maximum delay.
   */
  public int getMaxDelay(int index) {
    return mMaxDelay[index];
  }

  /**
   * <p> Returns the minimum delay.
   *
   * @param index Either 0 or 1
   * @return The minimum delay.
   */
  public int getMinDelay(int index) {
    return mMinDelay[index];
  }

  /**
   * <p> Returns the average delay.
   *
   * @param index Either 0 or 1
   * @return The average delay.
   */
  public double getAvgDelay(int index) {
    return mAvgDelay[index];
  }

  /**
   * <p> Returns the average delay of affected flights.
   *
   * @param index Either 0 or 1
   * @return The average delay of affected flights.
   */
  public double getAffAvgDelay(int index) {
    return mAffAvgDelay[index];
  }

  /**
   * <p> Returns the delta delay.
   *
   * @return The delta delay.
   */
  public int getDeltaDelay() {
    return mDeltaDelay;
  }

  /**
   * <p> Set the delta delay.
   *
   * @param value the new delta delay.
   */
  protected void setDeltaDelay(int value) {
    mDeltaDelay = value;
  }

  /**
   * <p> Returns the latest ETA.
   *
   * @return the latest ETA.
   */
  public long getLatestEtaInMillis() {
    return mLatestEta;
  }

  /**
   * <p> Set the latest ETA.
   *
   * @param etm the latest ETA in milliseconds.
   */
  protected void setLatestEta(long etm) {
    mLatestEta = etm;
  }

  public int getEma() {
    return mEma;
  }

  public int getEmf() {
    return mEmf;
  }

  public double getDlyStdev() {
    return mDlyStdev;
  }

  /**
   * <p> Returns a
   * <code>List</code> of flights for the latest program.
   *
   * @return A
   * <code>List</code> of flights for latest program.
   */
  public List<FSMFlightRecord> getFlightList() {
    return mFlightQ;
  }

  public long getLastAffectedEta() {
    return mLastAffEta;
  }

  /**
   * <p> Returns a
   * <code>ArrivalAirport</code> object for the airport before program.
   *
   * @return An
   * <code>ArrivalAirport</code> object for the airport before program.
   */
  public ArrivalAirport getBeforeAirport() {
    return mBeforeArpt;
  }

  /**
   * <p> Returns an array of string that are representing the unassigned slots after program.
   *
   * @return An array of string for the unassigned slots.
   */
  public List<String> getUnaasignedSlots() {
    return unassignedSlots;
  }

  /**
   * <p> Returns a list of flights that are held by popup.
   *
   * @return A list of FSMFlightRecord that are held by popup.
   */
  public List<FSMFlightRecord> getB4PopFlights() {
    return b4PopFlights;
  }

  /**
   * <p> Returns a CarrierSyno object given an airline. This is an internal method. If the carrier
   * is not found and a flight is given, then a new one is created; otherwise null is returned.</p>
   *
   * @param airline the name of an airline.
   * @param flight the flight used to create a new carrier, may be null.
   * @return A CarrierSyno object, or null.
   */
  private CarrierSyno getMyCarrier(String airline, FSMFlightRecord flight) {
    // This is a linear search by exact, case-sensitive name. A duplicate name can never be added,
    // because a match is always returned before anything is created.
    CarrierSyno oneCarrier;

    for (Iterator it = mCarrStats.iterator(); it.hasNext();) {
      oneCarrier = (CarrierSyno) it.next();
      if (airline.equals(oneCarrier.getCarrierName())) {
        return oneCarrier;
      }
    }

    // A null flight means look up only. compDerivedStats depends on this to find GA\M and Other
    // without creating empty groups.
    if (flight == null) {
      return null;
    }

    oneCarrier = new CarrierSyno(airline);
    // A new carrier starts with this flight's ETA as its latest ETA. Later passes only move that
    // value forward.
    oneCarrier.setLatestEta(flight.getETAInMillis());
    mCarrStats.add(oneCarrier);
    return oneCarrier;
  }

  /**
   * <p> Returns a CenterSyno object given a center name. This is an internal method. If the center
   * is not found, then a new one is created.</p>
   *
   * @param centerId the name of a center.
   * @return A CenterSyno object.
   */
  private CenterSyno getMyCenter(String centerId) {
    CenterSyno oneCenter;

    for (Iterator it = mCenterStats.iterator(); it.hasNext();) {
      oneCenter = (CenterSyno) it.next();
      if (centerId.equals(oneCenter.getCenterName())) {
        return oneCenter;
      }
    }

    // An unknown center is created on first sight, so every name passed in ends up with exactly
    // one entry.
    oneCenter = new CenterSyno(centerId);
    mCenterStats.add(oneCenter);
    return oneCenter;
  }

  /**
   * <p> This computes derived stats, which are average delay of all flights and of affected
   * flights. A "Total" carrier summing all carriers is appended after the sorted carriers, with
   * "GA\M" and "Other" moved to the end, and the derived statistics of each carrier are computed.</p>
   *
   * <p> This is an internal method.</p>
   */
  private void compDerivedStats(boolean isAirspace) {
    // This must run after all per-flight counting for mode 1. It rebuilds the carrier order and
    // overwrites mTotalFlts and mAffFlts with the carrier totals.
    int index;
    int totalFlts;
    int[] delaySums = new int[2];
    CarrierSyno oneCarrier;
    CarrierSyno total = new CarrierSyno("Total");
    CarrierSyno gaOneCarr;
    CarrierSyno other;
    Iterator it = mCarrStats.iterator();

    for (index = 0; index < 2; index++) {
      // When there are no flights, the averages stay at their previous value (0 on a fresh object)
      // instead of dividing by zero.
      if (mTotalFlts > 0) {
        mAvgDelay[index] = (double) mTotalDelay[index] / mTotalFlts;
      }

      // In airspace mode the affected-flight average equals the all-flight average. Otherwise it
      // is the total delay divided by the affected count, for example 120 minutes over 8 affected
      // flights gives 15.0.
      if (isAirspace) {
        mAffAvgDelay[index] = mAvgDelay[index];
      } else {
        if (mAffFlts > 0) {
          mAffAvgDelay[index] = (double) mTotalDelay[index] / mAffFlts;
        }
      }
    }

    // Total is summed before sorting and before it is added to the list, so it never counts
    // itself.
    while (it.hasNext()) {
      oneCarrier = (CarrierSyno) it.next();

      total.setNumbCtrlFlts(total.getNumbCtrlFlts() + oneCarrier.getNumbCtrlFlts());
      total.setNumbAfftFlts(total.getNumbAfftFlts() + oneCarrier.getNumbAfftFlts());
      total.setTotalDelay(0, total.getTotalDelay(0) + oneCarrier.getTotalDelay(0));
      total.setTotalDelay(1, total.getTotalDelay(1) + oneCarrier.getTotalDelay(1));

      if (oneCarrier.getMaxDelay(0) > total.getMaxDelay(0)) {
        total.setMaxDelay(0, oneCarrier.getMaxDelay(0));
      }
      if (oneCarrier.getMaxDelay(1) > total.getMaxDelay(1)) {
        total.setMaxDelay(1, oneCarrier.getMaxDelay(1));
      }
      // Total starts with CarrierSyno's own minimum. Only a carrier whose minimum is lower
      // replaces it.
      if (oneCarrier.getMinDelay(0) < total.getMinDelay(0)) {
        total.setMinDelay(0, oneCarrier.getMinDelay(0));
      }
      if (oneCarrier.getMinDelay(1) < total.getMinDelay(1)) {
        total.setMinDelay(1, oneCarrier.getMinDelay(1));
      }

      total.setSumSlotPos(total.getSumSlotPos() + oneCarrier.getSumSlotPos());
      total.setOSlotCnx(total.getOSlotCnx() + oneCarrier.getOSlotCnx());
      total.setNumbCnxFlts(total.getNumbCnxFlts() + oneCarrier.getNumbCnxFlts());
      total.setOSlotCnxMv(total.getOSlotCnxMv() + oneCarrier.getOSlotCnxMv());
      total.setOSlotDly(total.getOSlotDly() + oneCarrier.getOSlotDly());
      total.setOSlotDlyMv(total.getOSlotDlyMv() + oneCarrier.getOSlotDlyMv());
      total.setOSlotDlyAft(total.getOSlotDlyAft() + oneCarrier.getOSlotDlyAft());
    }

    // Sorting happens first. Then GA\M and then Other are moved to the end, so the order is the
    // sorted carriers, GA\M, Other, and finally Total.
    Collections.sort(mCarrStats);

    gaOneCarr = getMyCarrier("GA\\M", null);
    if (gaOneCarr != null) {
      mCarrStats.remove(gaOneCarr);
      mCarrStats.add(gaOneCarr);
    }

    other = getMyCarrier("Other", null);
    if (other != null) {
      mCarrStats.remove(other);
      mCarrStats.add(other);
    }

    // Total is added last, after the sort and the moves, so it always stays in the final position.
    mCarrStats.add(total);

    delaySums[0] = total.getTotalDelay(0);
    delaySums[1] = total.getTotalDelay(1);

    // Every carrier, Total included, is normalized against the same grand totals. This gives each
    // carrier's share relative to the whole program.
    totalFlts = total.getNumbCtrlFlts();
    // normalize for each carrier
    for (Iterator it2 = mCarrStats.iterator(); it2.hasNext();) {
      oneCarrier = (CarrierSyno) it2.next();
      oneCarrier.compDerivedStats(delaySums[0], totalFlts, 0, isAirspace);
      oneCarrier.compDerivedStats(delaySums[1], totalFlts, 1, isAirspace);
    }

    // update program statistics
    mTotalFlts = total.getNumbCtrlFlts();
    mAffFlts = total.getNumbAfftFlts();
  }

  protected void add1ExemptFlts() {
    mExemptNo++;
  }

  protected void add1NonExemptFlts() {
    mNonExemptNo++;
  }

  protected void add1NexArpIncNo() {
    mNexArpIncNo++;
  }

  protected void add1ExArpIncNo() {
    mExArpIncNo++;
  }

  protected void add1NexArpExNo() {
    mNexArpExNo++;
  }

  protected void add1ExArpExNo() {
    mExArpExNo++;
  }

  /**
   * Mode 0 records the state before the program and mode 1 records the state after it. Any other
   * mode does nothing. Mode 1 compares against the mBeforeArpt copy made in mode 0, so mode 0 must
   * run first.
   */
  protected void calProgStats(ArrivalAirport progArpt, long cutoffEta, long cutoffCta,
          List<FSMFlightRecord> affectedFlights, List<FSMFlightRecord> cnxFlights, int mode) {
    if ((mode < 0) || (mode > 1)) {
      return;
    }

    String carrName;
    String centerName;
    CarrierSyno oneCarrier;
    CenterSyno oneCenter;
    long slotTime;
    FSMFlightRecord oneFlight;
    int tmpDelay;
    int minPos;

    if (mode == 0) {
      // This takes a copy of the airport in mode 0, so later changes to progArpt do not change the
      // baseline used in mode 1.
      mBeforeArpt = new ArrivalAirport(progArpt);
    }

    for (Iterator it = affectedFlights.iterator(); it.hasNext();) {
      // updates the carrier statistics
      oneFlight = (FSMFlightRecord) it.next();
      // Do-not-cancel flights and popup holder flights are left out of every metric, in both
      // modes.
      if (oneFlight.isFsDOnotCNX() || oneFlight.isPopupHolderFlight()) {
        // this type is not counted for any metrics
        continue;
      }
      carrName = deduceCarrierName(oneFlight);
      oneCarrier = getMyCarrier(carrName, oneFlight);
      centerName = deduceCenterName(oneFlight);
      oneCenter = getMyCenter(centerName);

      // Cancelled flights count toward the carrier but add no delay. Only live flights update the
      // total, maximum and minimum delay for this mode.
      if (!oneFlight.isFsCNX()) {
        tmpDelay = oneFlight.getProgramDelay();
        oneCarrier.add2TotalDelay(tmpDelay, mode);
        mTotalDelay[mode] += tmpDelay;
        if (tmpDelay > mMaxDelay[mode]) {
          mMaxDelay[mode] = tmpDelay;
        }

        if (tmpDelay < mMinDelay[mode]) {
          mMinDelay[mode] = tmpDelay;
        }

      } // end if
      // The latest ETA per carrier is only advanced before the program. Mode 0 cancel handling
      // measures slot positions from it.
      if (mode == 0) {
        if (oneFlight.getETAInMillis() > oneCarrier.getLatestEtaInMillis()) {
          oneCarrier.setLatestEta(oneFlight.getETAInMillis());
        }
        if (oneFlight.getETAInMillis() > mLatestEta) {
          mLatestEta = oneFlight.getETAInMillis();
        }

      } // end if

    } // end for loop

    // Cancelled flights are visited here after the first loop has set every carrier's latest ETA,
    // because the slot-position minutes depend on that value.
    if (mode == 0) {
      // scan canceled flights
      for (Iterator it = cnxFlights.iterator(); it.hasNext();) {
        oneFlight = (FSMFlightRecord) it.next();
        if (oneFlight.isFsDOnotCNX()) {
          continue;
        }
        // get the carrier name
        if (!oneFlight.isFsCNX()) {
          continue;
        }
        // Cancelled flights that are exempt as EXCLUDED give no slot credit.
        if (oneFlight.getExemptStatus().isExempt(ExemptStatus.EXCLUDED)) {
          continue;
        }

        carrName = deduceCarrierName(oneFlight);
        oneCarrier = getMyCarrier(carrName, oneFlight);

        slotTime = oneCarrier.getLatestEtaInMillis();

        // difference in minutes
        long delta = (slotTime - oneFlight.getETAInMillis()) / 60000L;
        // The slot position is the carrier's latest ETA minus this flight's ETA, in whole minutes.
        // For example, 14:30 minus 14:05 gives 25. A negative result is recorded as 0.
        minPos = (int) delta;
        oneCarrier.add2SumSlotPos((minPos > 0) ? minPos : 0);
        oneCarrier.add1CnxFlt();
        oneCarrier.add1OSlotCnx();
      }

      // This handles cancelled flights that appear among the affected flights, in the same way as
      // the cnxFlights list above.
      for (Iterator it = affectedFlights.iterator(); it.hasNext();) {
        oneFlight = (FSMFlightRecord) it.next();
        if (oneFlight.isFsDOnotCNX() || oneFlight.isPopupHolderFlight()) {
          continue; // not counted for any metrics                 
        }

        if (!oneFlight.isFsCNX()) {
          continue;
        }

        carrName = deduceCarrierName(oneFlight);
        oneCarrier = getMyCarrier(carrName, oneFlight);

        slotTime = oneCarrier.getLatestEtaInMillis();
        long delta = (slotTime - oneFlight.getETAInMillis()) / 60000L;
        minPos = (int) delta;
        oneCarrier.add2SumSlotPos((minPos > 0) ? minPos : 0);
        oneCarrier.add1CnxFlt();
        oneCarrier.add1OSlotCnx();
      }
    }

    if (mode == 1) {
      // calculate metrics
      if (mFlightQ.size() > 0) {
        // The after-program flight list is rebuilt from scratch on each mode 1 run.
        mFlightQ.clear();
      }

      for (Iterator it = affectedFlights.iterator(); it.hasNext();) {
        // updates the carrier statistics
        oneFlight = (FSMFlightRecord) it.next();
        if (oneFlight.isFsDOnotCNX()) {
          continue;
        }

        // Clones are stored so that later changes to the live records do not change the snapshot.
        // Popup holder flights are listed here but not counted in the metrics below.
        mFlightQ.add(oneFlight.clone());
        if (oneFlight.isPopupHolderFlight()) {
          // this type is not counted for any metrics
          continue;
        }

        // A cancelled flight holding an open slot is left out of the counts.
        if ((oneFlight.isFsCNX()) && (oneFlight.isOpenSlot())) {
          continue;
        }

        carrName = deduceCarrierName(oneFlight);
        oneCarrier = getMyCarrier(carrName, oneFlight);
        centerName = deduceCenterName(oneFlight);
        oneCenter = getMyCenter(centerName);


        // Only flights that are not cancelled count as affected. They also count toward the stack
        // value when their CTA falls after cutoffCta and they are not an open slot.
        if (!oneFlight.isFsCNX()) {
          // Net 
          oneCarrier.add1NumbAfftFlts();

          oneCenter.add1NumbAfftFlts();
          mAffFlts++;

          if ((oneFlight.getCTAInMillis() > cutoffCta) && (!oneFlight.isOpenSlot())) {
            mStackValue++;
          }
        }

        // Controlled counts include cancelled flights but exclude open slots.
        if (!oneFlight.isOpenSlot()) {
          mTotalFlts++;

          oneCarrier.add1NumbCtrlFlts();
          oneCenter.add1NumbCtrlFlts();
        }
      } // end for loop

      for (Iterator it = cnxFlights.iterator(); it.hasNext();) {
        oneFlight = (FSMFlightRecord) it.next();
        if (oneFlight.isFsDOnotCNX()) {
          continue;
        }

        // Cancelled-list flights are added to the snapshot even if they are open slots. They are
        // only counted when they are not an open slot.
        mFlightQ.add(oneFlight.clone());

        if (!oneFlight.isOpenSlot()) {
          carrName = deduceCarrierName(oneFlight);
          oneCarrier = getMyCarrier(carrName, oneFlight);

          // Net + Shares
          oneCarrier.add1NumbCtrlFlts();

          mTotalFlts++;

          if ((oneFlight.getCTAInMillis() > cutoffCta) && (!oneFlight.isFsCNX())) {
            mStackValue++;
          }

        }
      }

      // Sort mFlightQ
      FsmFltComparator comparator = new FsmFltComparator(
              new int[]{FsmFltComparator.BY_PARENT});
      if (mFlightQ.size() > 0) {
        Collections.sort(mFlightQ, comparator);
      }

    }

    // The open-slot statistics for both modes come from the airport's open-slot queue, limited to
    // cutoffEta. This must come before compDerivedStats, so that the open-slot counters are
    // included in Total.
    calOpenSlotStats(mode, progArpt, createOpenSlotQueue(progArpt, cutoffEta), false);

    if (mode == 1) {
      compDerivedStats(false);
    }
  }

  protected void addUnaasignedSlots(List<SlotInfo> slots) {
    for (SlotInfo slot : slots) {
      // Each slot is stored as the text of its slot time.
      unassignedSlots.add(slot.getSlotTime().toString());
    }
  }

  protected void addModifiedFlights(List<FSMFlightRecord> modifiedFlts) {
    for (FSMFlightRecord modifiedFlight : modifiedFlts) {
      mFlightQ.add(modifiedFlight.clone());
    }
  }

  protected void setB4PopFlights(PopupQueue popQ) {
    // This replaces the previous popup snapshot with clones of the current popup flights.
    b4PopFlights.clear();
    for (FSMFlightRecord holderFlight : popQ.getPopupFlights()) {
      b4PopFlights.add(holderFlight.clone());
    }
  }

  /**
   * <p> Calculate the program statitistics.
   *
   * @param progArpt current arrival airport
   * @param affectedFlights a <code>List</code> of FSMFlightRecord objects
   * @param openSlotFlights a <code>List</code> of FSMFlightRecord objects
   * @param mode 0 for before program and 1 for after program calculation
   *
   */
  protected void calCompStats(ArrivalAirport progArpt, List<FSMFlightRecord> affectedFlights,
          List<FSMFlightRecord> openSlotFlights, int mode) {
    if ((mode < 0) || (mode > 1)) {
      return;
    }

    String carrName;
    CarrierSyno oneCarrier;
    FSMFlightRecord oneFlight;
    int absDelay;
    int minPos;

    // As in calProgStats, mode 1 looks up each flight in the mode 0 copy of the airport. Mode 0
    // has to come first.
    if (mode == 0) {
      mBeforeArpt = new ArrivalAirport(progArpt);
    }

    Iterator it = affectedFlights.iterator();

    if (mode == 0) {
      // mode is 0
      while (it.hasNext()) {
        oneFlight = (FSMFlightRecord) it.next();

        if (oneFlight.isFsDOnotCNX() || oneFlight.isPopupHolderFlight()) {
          continue;
        }

        carrName = deduceCarrierName(oneFlight);
        oneCarrier = getMyCarrier(carrName, oneFlight);

        if (!oneFlight.isFsCNX()) {
          if (oneFlight.getETAInMillis() > oneCarrier.getLatestEtaInMillis()) {
            oneCarrier.setLatestEta(oneFlight.getETAInMillis());
          }

          if (oneFlight.getETAInMillis() > mLatestEta) {
            mLatestEta = oneFlight.getETAInMillis();
          }
        }

      }

      // calculate cancel/delay operator statistics
      for (it = affectedFlights.iterator(); it.hasNext();) {
        oneFlight = (FSMFlightRecord) it.next();

        if (oneFlight.isPopupHolderFlight() || oneFlight.isFsDOnotCNX()) {
          continue;
        }

        carrName = deduceCarrierName(oneFlight);
        oneCarrier = getMyCarrier(carrName, oneFlight);

        // The before delay uses the airport's swapped-fields flag. The after pass calls
        // getAbsDelay(false).
        absDelay = oneFlight.getAbsDelay(progArpt.isFlightDataFieldsSwapped());
        oneCarrier.add2TotalDelay(absDelay, mode);
        mTotalDelay[mode] += absDelay;
        if (absDelay > mMaxDelay[mode]) {
          mMaxDelay[mode] = absDelay;
        }
        if (absDelay < mMinDelay[mode]) {
          mMinDelay[mode] = absDelay;
        }

        if (oneFlight.isFsCNX()) {
          long delta = (oneCarrier.getLatestEtaInMillis() - oneFlight.getETAInMillis())
                  / 60000L;
          minPos = (int) delta;
          oneCarrier.add2SumSlotPos((minPos > 0) ? minPos : 0);
        }

      }

    } // end if BEFORE COMPRESSION
    else {
      // mode is 1: calculate metrics; must be run after before
      // get before flight queue

      if (mFlightQ.size() > 0) {
        mFlightQ.clear();
      }

      while (it.hasNext()) {
        oneFlight = (FSMFlightRecord) it.next();
        if (oneFlight.isFsDOnotCNX()) {
          continue;
        }
        mFlightQ.add(oneFlight.clone());
      }

      FsmFltComparator comparator = new FsmFltComparator(
              new int[]{FsmFltComparator.BY_PARENT});
      if (mFlightQ.size() > 0) {
        Collections.sort(mFlightQ, comparator);
      }

      long afterEtm;
      // 0 marks "no affected flight found yet". If it is still 0 after the loop, it becomes
      // BAD_TIME_IN_MILLIS.
      mLastAffEta = 0;

      // check change of-carriers statistics
      ArrFlightQueue beforeArrFlts = mBeforeArpt.getArrFltQ();

      // build carrier statistics
      for (it = affectedFlights.iterator(); it.hasNext();) {
        // updates the carrier statistics
        oneFlight = (FSMFlightRecord) it.next();

        if (oneFlight.isPopupHolderFlight() || oneFlight.isFsDOnotCNX()) {
          continue;
        }

        carrName = deduceCarrierName(oneFlight);
        oneCarrier = getMyCarrier(carrName, oneFlight);
        // find the flight before compression,  use the original data fields
        FSMFlightRecord beforeArrFlt = beforeArrFlts.getFlight(oneFlight.getEtmsID(), oneFlight.getORIG(),
                oneFlight.getDEST(), oneFlight.getIGTDInMillis());

        // Every counted flight is controlled. It is affected only when it is not cancelled and its
        // current ETA differs from its ETA before compression.
        oneCarrier.add1NumbCtrlFlts();
        // The latest-affected value is taken from the before-compression ETA, not from the
        // flight's current ETA.
        afterEtm = beforeArrFlt.getETAInMillis();

        if ((!oneFlight.isFsCNX()) && (oneFlight.getETAInMillis() != afterEtm)) {
          oneCarrier.add1NumbAfftFlts();

          if (afterEtm > mLastAffEta) {
            mLastAffEta = afterEtm;
          }
        }

        // For airspace, clones of both records are swapped and adjusted against each other, so the
        // originals are left as they are. The delay is then read from the adjusted current clone.
        if (progArpt.isAirspace()) {
          final FSMFlightRecord clonedFlightBeforeComp = beforeArrFlt.clone();
          final FSMFlightRecord clonedFlighOfCurrentData = oneFlight.clone();
          clonedFlightBeforeComp.swapDataFields(true);
          clonedFlighOfCurrentData.swapDataFields(true);
          clonedFlighOfCurrentData.adjustDataFields(clonedFlightBeforeComp);
          absDelay = clonedFlighOfCurrentData.getAbsDelay(false);
        } else {
          absDelay = oneFlight.getAbsDelay(false);
        }
        // update the delay statistics (disregard those not counting)
        oneCarrier.add2TotalDelay(absDelay, mode);
      }

      if (mLastAffEta == 0) {
        mLastAffEta = FlightTime.BAD_TIME_IN_MILLIS;
      }
    } // end else

    calOpenSlotStats(mode, progArpt, openSlotFlights, true);

    if (mode == 1) {
      compDerivedStats(true);
    }

  }

  public void setPwrAhldQueue(List flights, ArrivalAirport progArpt) {
    Iterator it = flights.iterator();
    FSMFlightRecord oneFlight;
    FSMFlightRecord newClone;

    // This stores the baseline for the power AHOLD metrics. Do-not and cancelled flights are
    // skipped, so later lookups in mBeforeFltQ return null for them.
    mBeforeFltQ.clear();

    // get before flight queue
    while (it.hasNext()) {
      oneFlight = (FSMFlightRecord) it.next();
      if (oneFlight.isFsDO() || oneFlight.isFsCNX()) {
        continue;
      }
      newClone = oneFlight.clone();
      mBeforeFltQ.addFlight(newClone);
    }

    // build carriers Q
    setCarriersQueue(progArpt);

  }

  /**
   * <p> Load PWR-AHOLD data for specified mode.
   *
   * <p> In mode 1 this also calculates the ema, emf and delay standard deviation.
   *
   * @param progArpt current arrival airport
   * @param mode 0 for before computing CTA, and 1 for after computing CTA.
   */
  public void loadPwrAhldData(ArrivalAirport progArpt, int mode) {
    // Mode 0 saves the before queue. Mode 1 needs that queue, because flights without a before
    // match are skipped there.
    Iterator arrIt = progArpt.getArrFltQ().getFlights().iterator();
    FSMFlightRecord oneFlight;
    FSMFlightRecord newClone;
    FSMFlightRecord beforeFlight;
    CarrierSyno oneCarrier;
    int aholdDly;
    int progDly;

    if (mode == 0) {
      mBeforeFltQ.clear();
      mCarrStats.clear();

      // get flight queue before GHOLD
      while (arrIt.hasNext()) {
        oneFlight = (FSMFlightRecord) arrIt.next();
        if (oneFlight.isFsDO() || oneFlight.isFsCNX()) {
          continue;
        }
        newClone = oneFlight.clone();
        mBeforeFltQ.addFlight(newClone);
      }
    } // end if

    else {
      // get flights
      mTotalFlts = 0;
      // In mode 1, index mode (1) holds the program delay and NORMAL (0) holds the AHOLD delay
      // from the saved flight. calculEmf reads both averages from these slots.
      mTotalDelay[mode] = 0;
      mTotalDelay[NORMAL] = 0;

      mCarrStats.clear();

      // calculate metrics
      while (arrIt.hasNext()) {
        oneFlight = (FSMFlightRecord) arrIt.next();

        if (oneFlight.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
          continue;  // no slot assigned
        }
        if (oneFlight.isFsCNX()) {
          continue;
        }
        if (oneFlight.isFsDO()) {
          continue;
        }

        // find the flight before compression
        beforeFlight = mBeforeFltQ.getFlight(
                oneFlight.getEtmsID(), oneFlight.getORIG(),
                oneFlight.getDEST(), oneFlight.getIGTDInMillis());

        if (beforeFlight == null) {
          continue;
        }
        // The carrier is grouped with deduceMajorCarrierName, which depends on mCarrierQ being
        // built by setPwrAhldQueue or calculStdev.
        oneCarrier = getMyCarrier(deduceMajorCarrierName(oneFlight), oneFlight);

        // get modified delay and ahd delay
        progDly = oneFlight.getProgramDelay();
        // The AHOLD delay comes from the before flight and is converted from milliseconds to whole
        // minutes, truncating. For example, 125000 ms gives 2 minutes.
        aholdDly = (int) (beforeFlight.compAhdDelayInMillis() / 60000L);
        oneCarrier.add1NumbCtrlFlts();
        oneCarrier.add2TotalDelay(progDly, mode);
        oneCarrier.add2TotalDelay(aholdDly, NORMAL);
        mTotalFlts++;
        mTotalDelay[mode] += progDly;
        mTotalDelay[NORMAL] += aholdDly;
      }

      if (mTotalFlts > 0) {
        mAvgDelay[mode] = (double) mTotalDelay[mode] / mTotalFlts;
        mAvgDelay[NORMAL] = (double) mTotalDelay[NORMAL] / mTotalFlts;
      }

      for (Iterator it = mCarrStats.iterator(); it.hasNext();) {
        oneCarrier = (CarrierSyno) it.next();
        oneCarrier.compDerivedStats(mTotalDelay[mode], mTotalFlts, mode, false);
        oneCarrier.compDerivedStats(mTotalDelay[NORMAL], mTotalFlts, NORMAL, false);
      }

      // The order matters. calculEma uses the carrier stats built above, and calculEmf uses
      // mAvgDelay. calculStdev then clears and rebuilds mCarrStats and mTotalFlts.
      calculEma();
      calculEmf(progArpt);
      calculStdev(progArpt);
    }

  }

  public double calculStdev(ArrivalAirport airport) {
    Iterator arrIt = airport.getArrFltQ().getFlights().iterator();
    FSMFlightRecord oneFlight;
    CarrierSyno oneCarrier;
    int modifiedDly;

    // The carrier queue is built only once, unless setPwrAhldQueue rebuilds it.
    if (!carrierQDone) {
      setCarriersQueue(airport);
    }

    // This rebuilds the carrier stats and totals, so the caller's earlier carrier results are
    // discarded.
    mCarrStats.clear();

    // calculate metrics
    mTotalFlts = 0;
    mTotalDelay[AHLD] = 0;

    while (arrIt.hasNext()) {
      oneFlight = (FSMFlightRecord) arrIt.next();

      if (oneFlight.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
        continue;
      }
      if (oneFlight.isFsCNX()) {
        continue;
      }
      if (oneFlight.isFsDO()) {
        continue;
      }
      oneCarrier = getMyCarrier(deduceMajorCarrierName(oneFlight), oneFlight);

      // get modified delay
      if (oneFlight.isNotExempt()) {
        // Exempt flights are counted with zero delay, so they lower the averages without adding
        // delay.
        modifiedDly = oneFlight.getProgramDelay();

      } else {
        modifiedDly = 0;
      }

      oneCarrier.add1NumbCtrlFlts();
      oneCarrier.add2TotalDelay(modifiedDly, AHLD);

      mTotalFlts++;
      mTotalDelay[AHLD] += modifiedDly;
    }

    if (mTotalFlts <= 0) {
      // With no usable flights, -1.0 is returned as a "no value" marker instead of 0.
      mDlyStdev = -1.0;
      return mDlyStdev;
    }

    for (Iterator it = mCarrStats.iterator(); it.hasNext();) {
      oneCarrier = (CarrierSyno) it.next();
      oneCarrier.compDerivedStats(mTotalDelay[AHLD], mTotalFlts, AHLD, false);
    }

    double oneAvg;
    double sqSum = 0.0;
    double linSum = 0.0;
    int validCarrierNo = mCarrStats.size();

    for (Iterator it = mCarrStats.iterator(); it.hasNext();) {
      oneCarrier = (CarrierSyno) it.next();
      oneAvg = oneCarrier.getAvgDelay(AHLD);

      // A negative carrier average is taken as "no value" and that carrier is left out of both the
      // sums and the count.
      if (oneAvg < 0.0d) {
        --validCarrierNo;
        continue;
      }

      sqSum += oneAvg * oneAvg;
      linSum += oneAvg;
    }

    mDlyStdev = 0d;

    if (validCarrierNo > 0) {
      // This is the population standard deviation of the carrier averages, sqrt((Σx² −
      // (Σx)²/n)/n). For averages 2 and 4: (20 − 36/2)/2 = 1, so the result is 1.0.
      mDlyStdev = Math.sqrt((sqSum - linSum * linSum / validCarrierNo) / validCarrierNo);
    }

    return mDlyStdev;
  }

  private int calculEma() {
    // calculate ema
    double expTerm = 0.0d;
    double delay0;
    double delay1;
    CarrierSyno oneCarrier;
    int carNo;
    int blankNo;

    carNo = mCarrStats.size();

    blankNo = 0;
    for (Iterator it = mCarrStats.iterator(); it.hasNext();) {
      oneCarrier = (CarrierSyno) it.next();

      delay0 = oneCarrier.getEquityMetric(0);
      delay1 = oneCarrier.getEquityMetric(1);

      // A carrier with either equity value negative is counted as blank and left out.
      if ((delay0 < 0.0) || (delay1 < 0.0)) {
        blankNo++;
      } else {
        expTerm += Math.abs(delay0 - delay1);
      }
    }

    if (carNo == blankNo) {
      // -99 means no carrier had both values.
      mEma = -99;
    } else {
      expTerm /= Math.sqrt((double) (carNo - blankNo));
      // The exponent is Σ|e0−e1| divided by the square root of the number of non-blank carriers.
      // The result is rounded and capped at 99. For example, differences adding to 1.0 across 4
      // carriers give 0.5, e^0.5 ≈ 1.65, which rounds to 2.
      mEma = (int) (Math.exp(expTerm) + 0.5);

      if (mEma > 99) {
        mEma = 99;
      }

    } // end else

    return mEma;
  }

  private int calculEmf(ArrivalAirport airport) {
    Iterator arrIt = airport.getArrFltQ().getFlights().iterator();
    // These averages come from loadPwrAhldData mode 1, which must run first. Index 0 is the AHOLD
    // average and index 1 is the program average.
    double avgAhd = mAvgDelay[0];
    double avgProg = mAvgDelay[1];
    FSMFlightRecord oneFlight;
    FSMFlightRecord beforeFlight;
    int progDelay;
    long ahdDelay;
    int oneValidFltNo;
    double sumFactor;
    double expTerm;

    // A zero or negative average would make the relative terms below divide by zero or flip sign,
    // so -99 is returned instead.
    if ((avgProg <= 0.0d) || (avgAhd <= 0.0d)) {
      mEmf = -99;
      return mEmf;
    }

    // calculate metrics
    oneValidFltNo = 0;
    sumFactor = 0.0;

    while (arrIt.hasNext()) {
      oneFlight = (FSMFlightRecord) arrIt.next();

      if (oneFlight.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
        continue;
      }
      if (oneFlight.isFsCNX()) {
        continue;
      }
      if (oneFlight.isFsDO()) {
        continue;
      }

      // find the flight before compression
      beforeFlight = mBeforeFltQ.getFlight(oneFlight.getEtmsID(),
              oneFlight.getORIG(), oneFlight.getDEST(), oneFlight.getIGTDInMillis());

      if (beforeFlight == null) {
        continue;
      }

      // get modified delay and ahd delay
      progDelay = oneFlight.getProgramDelay();
      ahdDelay = beforeFlight.compAhdDelayInMillis() / 60000L;
      // This compares each flight's relative distance from its own average under the program
      // against the same under AHOLD. For example, a program delay of 30 against an average of 20
      // gives 0.5, and an AHOLD delay of 10 against an average of 20 gives −0.5, so the term is
      // 1.0.
      expTerm = Math.abs(
              ((double) progDelay - avgProg) / avgProg - ((double) ahdDelay - avgAhd) / avgAhd);
      sumFactor += expTerm;
      oneValidFltNo++;
    }

    if (oneValidFltNo > 0) {
      sumFactor /= oneValidFltNo;
      // The mean term is doubled before the exponential. The result is rounded and capped at 99.
      // For example, a mean of 0.5 gives e^1 ≈ 2.72, which rounds to 3.
      sumFactor *= 2;
      mEmf = (int) (Math.exp(sumFactor) + 0.5);

      if (mEmf > 99) {
        mEmf = 99;
      }

    } // end if
    else {
      mEmf = -99;
    }

    return mEmf;
  }

  private static List<FSMFlightRecord> createOpenSlotQueue(ArrivalAirport currentArp, long cutoffEta) {
    List<FSMFlightRecord> openSlotFlights = new ArrayList<>();
    ArrivalAirport airport = currentArp;
    ArrFlightQueue arrFltQ = airport.getArrFltQ();
    // calculate open slots
    FlightQueue osFltQ = airport.getOsFltQ();
    FSMFlightRecord oneOpen;
    FSMFlightRecord arrFlt;

    for (Iterator it = osFltQ.getFlights().iterator(); it.hasNext();) {
      oneOpen = (FSMFlightRecord) it.next();
      // An open slot is kept only when its flight is still in the arrivals with a slot, is not
      // do-not-cancel, and has an ETA at or after cutoffEta.
      arrFlt = arrFltQ.getFlight(
              oneOpen.getEtmsID(), oneOpen.getORIG(),
              oneOpen.getDEST(), oneOpen.getIGTDInMillis());

      if (arrFlt == null) {
        SysInfo.logEvent(128,
                "Cannot find open slot flight " + oneOpen.getEtmsID() + " in the arrivals!");
        continue;
      }

      if (arrFlt.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
        continue;
      }
      if (arrFlt.isFsDOnotCNX()) {
        continue;
      }

      // filter too behind open slots
      if (oneOpen.getETAInMillis() < cutoffEta) {
        continue;
      }

      openSlotFlights.add(oneOpen);
    }

    return openSlotFlights;
  }

  private void calOpenSlotStats(
          int mode, ArrivalAirport progArpt, List<FSMFlightRecord> afterOpenSlotFlights, boolean isAirspace) {
    long cnxSlotTime;
    FSMFlightRecord oneOpen;
    FSMFlightRecord curFlight;
    FSMFlightRecord afterOpen;
    int minPos;
    String carrName;
    CarrierSyno oneCarrier;
    Iterator it = afterOpenSlotFlights.iterator();

    // An empty list changes nothing. In mode 1 this also skips the leftover pass below.
    if (afterOpenSlotFlights.size() <= 0) {
      return;
    }

    // calculate cancel/delay operator statistics
    it = afterOpenSlotFlights.iterator();
    if (mode == 0) {
      // before GHOLD
      mBeforeArpt.getOsFltQ().clear();

      while (it.hasNext()) {
        oneOpen = (FSMFlightRecord) it.next();

        // save before arrival queue
        mBeforeArpt.getOsFltQ().updateFlight(oneOpen.clone(), false);

        // check ERTA field
        if (oneOpen.getERTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
          // cancel type
          curFlight = progArpt.getArrFltQ().getFlight(
                  oneOpen.getEtmsID(), oneOpen.getORIG(),
                  oneOpen.getDEST(), oneOpen.getIGTDInMillis());

          if (curFlight == null) {
            SysInfo.logEvent(64, "Open Slot " + oneOpen.getEtmsID()
                    + " DOES NOT Have an associated flight in the arrivals!");
            continue;
          }

          // Slot-position credit for cancelled open slots is only given in airspace mode.
          // Non-airspace runs credit cancels in calProgStats.
          if (curFlight.isFsCNX() && isAirspace) {
            carrName = deduceCarrierName(oneOpen);
            oneCarrier = getMyCarrier(carrName, oneOpen);

            cnxSlotTime = oneCarrier.getLatestEtaInMillis();
            long delta = (cnxSlotTime - curFlight.getETAInMillis()) / 60000L;
            minPos = (int) delta;
            oneCarrier.add2SumSlotPos((minPos > 0) ? minPos : 0);
            oneCarrier.add1OSlotCnx();
          }
        } // end if

        else {
          carrName = deduceCarrierName(oneOpen);
          oneCarrier = getMyCarrier(carrName, oneOpen);
          oneCarrier.add1OSlotDly();
        }
      }

    } // end if BEFORE COMPRESSION
    if (mode == 1) {
      while (it.hasNext()) {
        oneOpen = (FSMFlightRecord) it.next();

        // find the open slot in the BEFORE open slot queue
        curFlight = mBeforeArpt.getOsFltQ().getFlight(
                oneOpen.getEtmsID(), oneOpen.getORIG(),
                oneOpen.getDEST(), oneOpen.getIGTDInMillis());

        // Each open slot found in the before queue is removed after processing. Slots that were
        // there before but are missing now are left behind and counted below as moved.
        if (curFlight != null) {
          if (oneOpen.getERTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
            if (isAirspace) {
              // cancel type
              // After AHOLD
              afterOpen = progArpt.getArrFltQ().getFlight(
                      oneOpen.getEtmsID(), oneOpen.getORIG(),
                      oneOpen.getDEST(), oneOpen.getIGTDInMillis());

              if (afterOpen == null) {
                SysInfo.logEvent(64, "Open Slot " + oneOpen.getEtmsID()
                        + " DOES NOT Have an associated flight in the arrivals!");
                mBeforeArpt.getOsFltQ().removeFlight(curFlight);
                continue;
              }

              // In airspace mode the live arrival record is added to mFlightQ, not a clone.
              mFlightQ.add(afterOpen);
            }
          } // end if

          if (oneOpen.getERTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            carrName = deduceCarrierName(oneOpen);
            oneCarrier = getMyCarrier(carrName, oneOpen);
            oneCarrier.add1OSlotDlyAft();
          }

          // check for open slot change before and after
          if (oneOpen.getETAInMillis() != curFlight.getETAInMillis()) {
            // the position changed
            carrName = deduceCarrierName(oneOpen);
            oneCarrier = getMyCarrier(carrName, oneOpen);

            if (oneOpen.getERTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
              oneCarrier.add1OSlotCnxMv();
            } else {
              oneCarrier.add1OSlotDlyMv();
            }
          }

          mBeforeArpt.getOsFltQ().removeFlight(curFlight);
        }
      } // end for

      // Anything still in the before queue is an open slot that disappeared after the program. It
      // is counted as a delay move for its carrier.
      for (Iterator it2 = mBeforeArpt.getOsFltQ().getFlights().iterator(); it2.hasNext();) {
        oneOpen = (FSMFlightRecord) it2.next();
        carrName = deduceCarrierName(oneOpen);
        oneCarrier = getMyCarrier(carrName, oneOpen);
        oneCarrier.add1OSlotDlyMv();
      }

    } // end for AFTER COMPRESSION
  }  // end calOpenSlotStats

  // create a slightly different mCarrierQ
  private void setCarriersQueue(ArrivalAirport progArpt) {
    // Only CDM members are listed. A major of "Other" is replaced by the aircraft operator. Names
    // are deduplicated ignoring case, keeping the first spelling seen.
    Iterator arrIt = progArpt.getArrFltQ().getFlights().iterator();
    FSMFlightRecord oneFlight;
    String major;
    boolean isFound;

    mCarrierQ.clear();
    while (arrIt.hasNext()) {
      oneFlight = (FSMFlightRecord) arrIt.next();
      major = oneFlight.getMajor();
      if (oneFlight.getCdmMbr()) {
        if (major.equalsIgnoreCase("Other")) {
          major = oneFlight.getAC();
        }

        isFound = false;
        for (Iterator it3 = mCarrierQ.iterator(); it3.hasNext();) {
          if (major.equalsIgnoreCase((String) it3.next())) {
            isFound = true;
            break;
          }
        } // end for

        if (!isFound) {
          mCarrierQ.add(major);
        }
      }
    }

    carrierQDone = true;
  }

  private String deduceMajorCarrierName(FSMFlightRecord oneFlight) {
    String major = oneFlight.getMajor();
    String newCarrierName;
    Iterator it = mCarrierQ.iterator();

    // The result is either a major found in mCarrierQ (ignoring case) or one of the groups GA\M or
    // Other. A major not in the queue always falls into one of those two groups.
    if (major.equalsIgnoreCase("Other")) {
      major = oneFlight.getAC();
    }

    if (!major.equalsIgnoreCase("Other")) {
      while (it.hasNext()) {
        if (major.equalsIgnoreCase((String) it.next())) {
          return major;
        }
      }
    }

    if (oneFlight.isGmUser()) {
      newCarrierName = "GA\\M";
    } else {
      newCarrierName = "Other";
    }

    return newCarrierName;
  }

  // precondition, major is not "Total"
  private static String deduceCarrierName(FSMFlightRecord flight) {
    String major = flight.getMajor();
    String newCarrierName;

    // Only a major of "Other" is split: GA\M users go to GA\M, CDM members go to their operator,
    // and everyone else stays as Other. Any other major is returned as it is.
    if (major.equalsIgnoreCase("Other")) {
      if (flight.isGmUser()) {
        newCarrierName = "GA\\M";

      } else if (flight.getCdmMbr()) {
        newCarrierName = flight.getAC();
      } else {
        newCarrierName = major;
      }
    } else {
      newCarrierName = major;
    }
    return newCarrierName;
  }

  private String deduceCenterName(FSMFlightRecord flight) {
    String center = flight.getDCENTR();

    // The check is an exact, case-sensitive match against the US and Canadian center list.
    if (!mUsCanadaCenters.contains(center)) {
      center = "International";
    }

    return center;
  }
}
