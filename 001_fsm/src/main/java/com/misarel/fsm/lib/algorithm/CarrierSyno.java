package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.flt.FlightTime;

/**
 * CarrierSyno describes a synopsis of the delays and compression results (if
 * any) of a specified major carrier.
 */
public class CarrierSyno implements Comparable
{
    /**
     * Identity used by compareTo; defaults to "UNK" until a name is given, and compareTo assumes
     * it is never null.
     */
    private String mName;                  // major carrier name (ex., SWA)
    private int    mCtrlFlts;              // # of flights controlled
    private int    mAffFlts;               // # of flights affected
    /**
     * Each per-stage array has two entries, so stage must be 0 or 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private int    mTotalDly[];            // total delay for each flight controlled for ground or e/r
    private double mAvgDly[];              // mTotalDly[] / mCtrlFlts[].
    private int    mMaxDly[];              // max delay for each flight controlled
    private int    mMinDly[];              // min delay for each flight controlled
    private double mAffAvgDly[];           // delays across affected flights
    private double mPrctDly[];             // % of total delays accounted for by delays of this carrier
    private double mEquMetr[];             // mPrctDly / percent of all flights accounted for by this carrier
    private int    mSumSlotPos;            // sum of old slot position - new slot position

    // Compression stats

    private int    mOSlotCnx;              // # of original slots resulting in cancellations
    private int    mCnxFlts;               // # of cancelled flights
    private int    mOSlotCnxMv;            // # of original slots resulting in cancellations from a position before the slot appears in the schedule
    private int    mOSlotDly;              // # of original slots resulting in delay
    private int    mOSlotDlyMv;            // # of original slots resulting in delay from a position before the slot appears in the schedule
    private int    mOSlotDlyAft;           // # of original slots resulting in delay from a position after the slot appears in the schedule
    private long   mLatestEta;             // latest uncompressed eta of any flight of this carrier

    /**
     * Starts every counter at zero with no latest ETA, the minimum at 999 so the first real delay
     * replaces it, and the equity metric at -1 until compDerivedStats has run for that stage.
     */
    public CarrierSyno()
    {
        mName      = "UNK"; mCtrlFlts  = 0; mAffFlts  = 0; mSumSlotPos = 0;
        mOSlotCnx  = 0;     mCnxFlts   = 0; mOSlotCnxMv = 0;
        mOSlotDly  = 0;     mOSlotDlyMv = 0;
        mOSlotDlyAft = 0; mLatestEta = FlightTime.BAD_TIME_IN_MILLIS;
        mTotalDly  = new int[2]; mAvgDly    = new double[2];
        mMaxDly    = new int[2];
        mMinDly    = new int[2];  mAffAvgDly = new double[2];
        mPrctDly   = new double[2];
        mEquMetr   = new double[2];
        for ( int j=0; j<2; j++) {
            mMinDly[j]    = 999;   mTotalDly[j]  = 0;    mMaxDly[j]   = 0;
            mAvgDly[j]    = 0.0;   mAffAvgDly[j] = 0.0;  mPrctDly[j]  = 0.0;
            mEquMetr[j]   = -1.0;
        }
    }

    public CarrierSyno(String carrierName)
    {
        this();
        mName = carrierName;
    }

    public String getCarrierName() { return (mName); }
    protected void setCarrierName(String carrierName) { mName = carrierName; }
    public int    getNumbCtrlFlts() { return (mCtrlFlts); }
    protected void setNumbCtrlFlts(int numb) { mCtrlFlts = numb; }
    public int    getNumbAfftFlts() { return (mAffFlts); }
    protected void setNumbAfftFlts(int numb) { mAffFlts = numb; }
    /**
     * Holds whatever add2TotalDelay accumulated; calling setTotalDelay afterwards overwrites the
     * sum but leaves max and min alone.
     */
    public int    getTotalDelay(int stage) { return (mTotalDly[stage]); }
    protected void setTotalDelay(int stage, int delay) { mTotalDly[stage] = delay; }
    
    public double getAvgDelay(int stage) { return (mAvgDly[stage]); }
    protected void setAvgDelay(int stage, double delay) { mAvgDly[stage] = delay; }
    public int    getMaxDelay(int stage) { return (mMaxDly[stage]); }
    protected void setMaxDelay(int stage, int delay) { mMaxDly[stage] = delay; }
    public int    getMinDelay(int stage) { return (mMinDly[stage]); }
    protected void setMinDelay(int stage, int delay) { mMinDly[stage] = delay; }
    public double getAffAvgDelay(int stage) { return (mAffAvgDly[stage]); }
    protected void setAffAvgDelay(int stage, double delay) { mAffAvgDly[stage] = delay; }
    public double getPercentDelay(int stage) { return (mPrctDly[stage]); }
    protected void setPercentDelay(int stage, double delay) { mPrctDly[stage] = delay; }
    public double getEquityMetric(int stage) { return (mEquMetr[stage]); }
    public int    getSumSlotPos() { return (mSumSlotPos); }
    protected void setSumSlotPos(int delta) { mSumSlotPos = delta; }

    public int    getNumbCnxFlts() { return (mCnxFlts); }
    protected void setNumbCnxFlts(int numb) { mCnxFlts = numb; }
    public int    getOSlotCnx() { return (mOSlotCnx); }
    protected void setOSlotCnx(int numb) { mOSlotCnx = numb; }
    public int    getOSlotCnxMv()  { return (mOSlotCnxMv); }
    protected void setOSlotCnxMv(int numb) { mOSlotCnxMv = numb; }
    public int    getOSlotDly() { return (mOSlotDly); }
    protected void setOSlotDly(int numb) { mOSlotDly = numb; }
    public int    getOSlotDlyMv() { return (mOSlotDlyMv); }
    protected void setOSlotDlyMv(int numb) { mOSlotDlyMv = numb; }
    public int    getOSlotDlyAft() { return (mOSlotDlyAft); }
    protected void setOSlotDlyAft(int numb) { mOSlotDlyAft = numb; }
    public long   getLatestEtaInMillis() { return (mLatestEta); }
    protected void setLatestEta(long eta) { mLatestEta = eta; }
    
    /**
     * Orders by carrier name only, so two summaries for the same carrier compare equal; a
     * non-CarrierSyno argument throws ClassCastException.
     */
    public int compareTo(Object o)
    {
        CarrierSyno syno = (CarrierSyno)o;
        String carName = syno.getCarrierName();
        return (mName.compareTo(carName));
    }

    /**
     * Recomputes averages, percentages and the equity metric for one stage from the raw counts and
     * totals, resetting each to 0.0 first so a zero denominator leaves 0.0 rather than NaN or
     * infinity.
     */
    protected void compDerivedStats(int totalDelay, int totalFlts,
                                    int stage, boolean allAffected)
    {
        double percent = 0.0;
        // Averages
        mEquMetr[stage] = 0.0;  mAvgDly[stage] = 0.0;  mAffAvgDly[stage] = 0.0;
        mPrctDly[stage] = 0.0;
        if (mCtrlFlts > 0) {
            mAvgDly[stage] = (double)mTotalDly[stage] / (double)mCtrlFlts;
        }
        // When every controlled flight counts as affected, the affected average equals the
        // controlled average, even if mAffFlts was never incremented.
        if (allAffected) {
            mAffAvgDly[stage] = mAvgDly[stage];
        } else if (mAffFlts > 0) {
            mAffAvgDly[stage] = (double)mTotalDly[stage] / (double)mAffFlts;
        }
        // Percentages
        if (totalDelay > 0) {
            // This carrier's share of the delay of all carriers: 30 of 300 minutes gives 10.0.
            mPrctDly[stage] = ((double)mTotalDly[stage] / (double)totalDelay) * 100.0;
        }
        if (totalFlts > 0) {
            percent = ((double)mCtrlFlts/(double)totalFlts) * 100.0;
        }
        // Example: mPrctDly 40.0 with 10 of 50 controlled flights (20%) gives an equity metric of
        // 2.0; it stays 0.0 when this carrier has no controlled flights.
        if (percent > 0.0) {
            mEquMetr[stage] = mPrctDly[stage]/percent;
        }
    }

    // Used during model execution to accumulate CarrierSyno statistics.

    protected void add1NumbCtrlFlts() { mCtrlFlts++; }
    protected void add1NumbAfftFlts() { mAffFlts++; }
    protected void add1CnxFlt()       { mCnxFlts++; }
    protected void add1OSlotCnx()     { mOSlotCnx++; }
    protected void add1OSlotCnxMv()   { mOSlotCnxMv++; }
    protected void add1OSlotDly()     { mOSlotDly++; }
    protected void add1OSlotDlyMv()   { mOSlotDlyMv++; }
    protected void add1OSlotDlyAft()  { mOSlotDlyAft++; }
    /**
     * Updates the running total, maximum and minimum together, so all three must be fed through
     * this method; a minimum still at 999 means no delay was added for that stage.
     */
    protected void add2TotalDelay(int delay, int stage) { 
        mTotalDly[stage] += delay;
        if (delay > mMaxDly[stage]) mMaxDly[stage] = delay;
        if (delay < mMinDly[stage]) mMinDly[stage] = delay;
    }
    protected void add2SumSlotPos(int deltaSlotPos) { mSumSlotPos += deltaSlotPos; }
}
