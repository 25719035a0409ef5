package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FSMFlightRecord;

/**
 * This class represents an air carrier and is used by
 * {@link CarrierReport CarrierReport}
 */
public class CarrierData implements Comparable<CarrierData>
{
  /**
   * PGM and ABS index every two-element statistic array: program delay and absorption delay.
   */
  public static final int PGM = 0;
  public static final int ABS = 1;
  public static final int ON_TIME_THRESHOLD = 15;

  private String mName = "UNK";

  private int totalFlts, nexptFlts, exptFlts, cnxFlts;
  private int[] onTimeFlts, totalDly, maxDly, minDly;
  private double[] pctDly, avgDly, affAvgDly, pctRatio;
  private String cdmMember;


  /**
   * Constructor. Set cdmMember to NA.
   */
  public CarrierData()
  {
    cnxFlts = 0;
    totalFlts = exptFlts = nexptFlts = 0;
    onTimeFlts = new int[2];
    totalDly = new int[2];
    avgDly = new double[2];
    affAvgDly = new double[2];
    maxDly = new int[2];
    minDly = new int[2];
    pctDly = new double[2];
    pctRatio = new double[2];

    for ( int i = 0; i < 2; i++ )
    {
      onTimeFlts[i] = totalDly[i] = maxDly[i] = 0;
      // A minimum starts at 9999 so that the first flight's delay replaces it; a carrier with no
      // counted flights keeps reporting 9999.
      minDly[i] = 9999;
      avgDly[i] = affAvgDly[i] = pctDly[i] = 0.0;
      pctRatio[i] = 0.0;
    }
    cdmMember = "NA";
  }

  /**
   * Constructor. Sets the carrier name and cdmMember to NA
   */
  public CarrierData(String carrierName)
  {
    this(carrierName, "NA");
  }

  /**
   * Constructor. Sets the carrier name and CDM member flag
   */
  public CarrierData(String carrierName, String isCdmMember)
  {
    this();
    this.mName = carrierName;
    this.cdmMember = isCdmMember;
  }


  public String getCarrierName() { return mName; }
  public int getTotalFlts() { return totalFlts; }
  public int getNonExemptFlts() { return nexptFlts; }
  public int getExemptFlts() { return exptFlts; }
  public int getCnxFlts() { return cnxFlts; }
  public int getOnTimeFlts(int dlyType) { return onTimeFlts[dlyType]; }
  public int getTotalDelay(int dlyType) { return totalDly[dlyType]; }
  public double getAvgDelay(int dlyType) { return avgDly[dlyType]; }
  public double getAffAvgDelay(int dlyType) { return affAvgDly[dlyType]; }
  public int getMaxDelay(int dlyType) { return maxDly[dlyType]; }
  public int getMinDelay(int dlyType) { return minDly[dlyType]; }
  public double getPercentDelay(int dlyType) { return pctDly[dlyType]; }
  public double getPercentRatio(int dlyType) { return pctRatio[dlyType]; }
  protected void setPercentRatio(int dlyType, double val) { pctRatio[dlyType] = val; }
  public String getCdmMember() { return cdmMember; }
  protected void setCdmMember(String isCdmMember) { cdmMember = isCdmMember; }

  /**
   * String is compared lexically case-sensitive
   * @param rec the other object to compare
   */
  public int compareTo(CarrierData rec)
  {
    return this.mName.compareTo(rec.getCarrierName());
  }

  /**
   * Increment stats based on flight input
   *
   * @param flt
   *          flight record
   * @param compAhdDly
   *          use the computed airborne holding delay as both program and
   *          absorption delay
   * @param arpt
   *          arrival airport
   */
  protected void updateCarrierStats(FSMFlightRecord flt, boolean compAhdDly, ArrivalAirport arpt)
  {
    // Every flight, cancelled ones included, counts toward the total, so totalFlts can exceed
    // exempt plus non-exempt.
    ++totalFlts;

    // Check for cancelled flights
    if (flt.isFsCNX())
    {
      ++cnxFlts;
      // Cancelled flights not counted in other statistics.
      // Take no further action
      return;
    }

    int aAbsDly, aProgDly;
    if (flt.isNotExempt()) ++nexptFlts;
    else ++exptFlts;

    // With computed airborne holding, minutes are truncated, e.g. 125,999 ms gives 2, and the same
    // value feeds both program and absorption.
    if (compAhdDly)
      aProgDly = aAbsDly = (int) (flt.compAhdDelayInMillis() / 60000L);
    else
    {
      aProgDly = flt.getProgramDelay();
      aAbsDly = flt.getAbsDelay(arpt.isFlightDataFieldsSwapped());
    }

    // Absorption delay covers every non-cancelled flight, exempt or not.
    totalDly[ABS] += aAbsDly;

    // Find Max Absorption Delay
    if (aAbsDly > maxDly[ABS])
      maxDly[ABS] = aAbsDly;

    // Find Min Absorption
    if (aAbsDly < minDly[ABS])
      minDly[ABS] = aAbsDly;

    // Now find number of flights that are delayed at most 15 minutes.
    if (aAbsDly <= ON_TIME_THRESHOLD)
      ++onTimeFlts[ABS];

    // Compute program delay for non-exempt flight
    if (compAhdDly || flt.isNotExempt())
    {
      totalDly[PGM] += aProgDly;

      // Find Max Program Delay
      if (aProgDly > maxDly[PGM])
        maxDly[PGM] = aProgDly;

      // Find Min Program Delay
      if (aProgDly < minDly[PGM])
        minDly[PGM] = aProgDly;

      // A delay of exactly 15 minutes still counts as on time.
      if (aProgDly <= ON_TIME_THRESHOLD)
        ++onTimeFlts[PGM];
    }
  }

  // compute some of the derived statistics
  protected void compDerivedStats(int totFlts, int[] totDly) // totDly = {PGM, ABS}
  {
    int tot;

    // Compute % of total program/absorption delay
    if (totDly[PGM] > 0)
      pctDly[PGM] = (double) (this.totalDly[PGM]) / totDly[PGM] * 100.0;
    if (totDly[ABS] > 0)
      pctDly[ABS] = (double) (this.totalDly[ABS]) / totDly[ABS] * 100.0;

    // Compute average, and affected average delay
    tot = nexptFlts + exptFlts;
    if (tot > 0)
    {
      // average
      avgDly[PGM] = (double) totalDly[PGM] / tot;
      avgDly[ABS] = (double) totalDly[ABS] / tot;
    }
    if (nexptFlts > 0)
    {
      // affected average
      affAvgDly[PGM] = (double) totalDly[PGM] / (double) nexptFlts;
      affAvgDly[ABS] = (double) totalDly[ABS] / (double) nexptFlts;
    }

    if (totFlts > 0)
    {
      // Compute % of total flights
      double pctTotFlts = ((double) tot / totFlts) * 100.0;

      // Compute the ratio of % delay to % total flights.
      if (pctTotFlts > 0)
      {
        // A ratio above 1 means the carrier takes more than its share of delay, e.g. 30% of delay
        // at 15% of flights gives 2.0.
        pctRatio[PGM] = pctDly[PGM] / pctTotFlts;
        pctRatio[ABS] = pctDly[ABS] / pctTotFlts;
      }
    }
  }

  /**
   * Constructs the "Total" stats
   * @param scheduled
   *          reference to the "Scheduled" stats
   * @param nonsched
   *          reference to the "Non-Sched" stats
   */
  protected void constructGlobalTotal(CarrierData scheduled, CarrierData nonsched)
  {
    totalFlts = scheduled.totalFlts + nonsched.totalFlts;
    nexptFlts = scheduled.nexptFlts + nonsched.nexptFlts;
    exptFlts = scheduled.exptFlts + nonsched.exptFlts;
    cnxFlts = scheduled.cnxFlts + nonsched.cnxFlts;

    onTimeFlts[PGM] = scheduled.onTimeFlts[PGM] + nonsched.onTimeFlts[PGM];
    onTimeFlts[ABS] = scheduled.onTimeFlts[ABS] + nonsched.onTimeFlts[ABS];

    totalDly[PGM] = scheduled.totalDly[PGM] + nonsched.totalDly[PGM];
    totalDly[ABS] = scheduled.totalDly[ABS] + nonsched.totalDly[ABS];

    maxDly[PGM] = ( scheduled.maxDly[PGM] > nonsched.maxDly[PGM] ? scheduled.maxDly[PGM] : nonsched.maxDly[PGM] );
    maxDly[ABS] = ( scheduled.maxDly[ABS] > nonsched.maxDly[ABS] ? scheduled.maxDly[ABS] : nonsched.maxDly[ABS] );

    minDly[PGM] = ( scheduled.minDly[PGM] < nonsched.minDly[PGM] ? scheduled.minDly[PGM] : nonsched.minDly[PGM] );
    minDly[ABS] = ( scheduled.minDly[ABS] < nonsched.minDly[ABS] ? scheduled.minDly[ABS] : nonsched.minDly[ABS] );
  }

}
