/*
 * Keeps one global set of scheduling defaults and limits in static fields, plus lookups that
 * decide whether airport, center and flight IDs are usable. The static initializer builds the
 * single instance, and its private constructor loads the starting values into the static fields,
 * so the values exist as soon as the class is loaded. Static setters overwrite a value for every
 * caller at once, with no range checks. The ID checks consult AirportInfoDB and CenterInfoDB, and
 * toString reports the taxi, delay and purge settings as name and value lines.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.AirportInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.center.CenterInfo;
import com.misarel.fsm.lib.center.CenterInfoDB;

public class DefaultValues {

    /**
     * Keys written as labels by toString.
     */
    public final static String TAXI_TIME = "TAXI_TIME";
    public final static String TAXI_OUT_TIME = "TAXI_OUT_TIME";
    public final static String TAXI_IN_TIME = "TAXI_IN_TIME";
    public final static String DELAY_CEILING = "DELAY_CEILING";
    public final static String DEFAULT_DELAY_LIMIT = "DEFAULT_DELAY_LIMIT";
    public final static String TARGET_DELAY_MULTIPLIER = "TARGET_DELAY_MULTIPLIER";
    public final static String EARLIEST_RSLOT_PLUS = "EARLIEST_RSLOT_PLUS";
    public final static String MAX_FA_DELAY_DELTA = "MAX_FA_DELAY_DELTA";
    public final static String EARLIEST_CTD_PLUS = "EARLIEST_CTD_PLUS";
    public final static String GDP_PURGE_PLUS_TIME = "GDP_PURGE_PLUS_TIME";
    public final static String GS_PURGE_PLUS_TIME = "GS_PURGE_PLUS_TIME";
    public final static String TAXI_PURGE_PLUS_TIME = "TAXI_PURGE_PLUS_TIME";
    public final static String MIN_CTD_CHANGE = "MIN_CTD_CHANGE";

    public final static int INITIAL_DEFAULT_DISTANCE = 199;
    
    /**
     * Single instance; it carries no state of its own, since every value lives in the static
     * fields below.
     */
    private final static DefaultValues DEFAULT_VALUES;

    /*
     * setting default values
     */
    static {
        // Creating the instance here runs the constructor, which assigns the defaults. The static
        // fields below have no initializers, and Java runs static initializers in textual order,
        // so adding one such as = 0 would run after this block and wipe the value the constructor
        // set.
        DEFAULT_VALUES = new DefaultValues();
    }

    /**
     * Taxi-out and taxi-in defaults; GaussianFlwRate applies the taxi-in value as minutes.
     */
    protected static int dftTaxiOut;
    protected static int dftTaxiIn;
    protected static int dftDlyCeiling;
    protected static int dftGaapDlyLimit;
    protected static double dftTargetDelayMultiplier;
    protected static int dftRSlotPlus;
    protected static int dftMaxFADlyDelta;
    protected static int dftErlstCTDPlus;
    protected static int dftGdpPurgePlus;
    protected static int dftGsPurgePlus;
    protected static int dftTaxiPurgePlus;
    protected static int minCTDChange;
    protected static int maxExemptApts;
    protected static int maxNonExemptApts;
    protected static int maxIfDistNonExemptApts;
    protected static int maxExemptCtrs;
    protected static int maxNonExemptCtrs;
    protected static int maxExemptFlts;
    protected static int maxRelax;


    private DefaultValues() {
        // These assignments go to static fields, not instance fields, so any further construction
        // would reset every value to these defaults; only the static initializer constructs one.
        dftTaxiOut = 10;
        dftTaxiIn = 10;
        dftDlyCeiling = 999;
        dftGaapDlyLimit = 180;
        dftTargetDelayMultiplier = 1.0;
        dftRSlotPlus = 0;
        dftMaxFADlyDelta = 15;
        dftErlstCTDPlus = 10;
        dftGdpPurgePlus = 45;
        dftGsPurgePlus = 20;
        dftTaxiPurgePlus = 20;
        minCTDChange = 2;
        maxExemptApts = 24;
        maxNonExemptApts = 16;
        maxIfDistNonExemptApts = 16;
        maxExemptCtrs = 36;
        maxNonExemptCtrs = 16;
        maxExemptFlts = 24;
        maxRelax = 5;
    }

    /**
     * Returns the instance made at class load; it is needed only for toString, as every other
     * member is static.
     */
    public static DefaultValues getInstance() {
        return DEFAULT_VALUES;
    }

    public static final int getDefaultTaxiOut() {
        return dftTaxiOut;
    }

    public static final int getDefaultTaxiIn() {
        return dftTaxiIn;
    }

    /**
     * Changes the value for all later readers; no check is made on sign or range.
     */
    public static final void setDefaultTaxiOut(int taxiOut) {
        dftTaxiOut = taxiOut;
    }

    public static final void setDefaultTaxiIn(int taxiIn) {
        dftTaxiIn = taxiIn;
    }
    
    public static final int getDefaultDlyCeiling() {
        return dftDlyCeiling;
    }

    public static final void setDefaultDlyCeiling(int dlyCeiling) {
        dftDlyCeiling = dlyCeiling;
    }

    public static final int getDefaultGaapDlyLimit() {
        return dftGaapDlyLimit;
    }

    public static final void setDefaultGaapDlyLimit(int dlyLimit) {
        dftGaapDlyLimit = dlyLimit;
    }

    public static final double getDefaultTargetDelayMultiplier() {
        return dftTargetDelayMultiplier;
    }

    public static final void setDefaultTargetDelayMultiplier(double multiplier) {
        dftTargetDelayMultiplier = multiplier;
    }

    public static final int getDefaultRSlotPlus() {
        return dftRSlotPlus;
    }

    public static final void setDefaultRSlotPlus(int slotPlus) {
        dftRSlotPlus = slotPlus;
    }

    public static final int getDefaultMaxFaDlyDelta() {
        return dftMaxFADlyDelta;
    }

    public static final void setDefaultMaxFaDlyDelta(int faDlyDelta) {
        dftMaxFADlyDelta = faDlyDelta;
    }

    public static final int getDefaultEarliestCTDPlus() {
        return dftErlstCTDPlus;
    }

    public static final void setDefaultEarliestCTDPlus(int earliestCTDPlus) {
        dftErlstCTDPlus = earliestCTDPlus;
    }

    public static final int getDefaultGdpPurgePlus() {
        return dftGdpPurgePlus;
    }

    public static final void setDefaultGdpPurgePlus(int purgePlus) {
        dftGdpPurgePlus = purgePlus;
    }

    public static final int getDefaultGsPurgePlus() {
        return dftGsPurgePlus;
    }

    public static final void setDefaultGsPurgePlus(int purgePlus) {
        dftGsPurgePlus = purgePlus;
    }

    public static final int getDefaultTaxiPurgePlus() {
        return dftTaxiPurgePlus;
    }

    public static final void setDefaultTaxiPurgePlus(int purgePlus) {
        dftTaxiPurgePlus = purgePlus;
    }

    public static final int getMinCTDChange() {
        return minCTDChange;
    }

    public static final void setMinCTDChange(int minChange) {
        minCTDChange = minChange;
    }

    public static final int getMaxExemptApts() {
        return maxExemptApts;
    }

    public static final void setMaxExemptApts(int maxApts) {
        maxExemptApts = maxApts;
    }

    public static final int getMaxNonExemptApts() {
        return maxNonExemptApts;
    }

    public static final void setMaxNonExemptApts(int maxApts) {
        maxNonExemptApts = maxApts;
    }
    
    public static final int getMaxIfDistNonExemptApts() {
        return maxIfDistNonExemptApts;
    }
    
    public static final void setMaxIfDistNonExemptApts(int maxIfDistNonExemptApts) {
        DefaultValues.maxIfDistNonExemptApts = maxIfDistNonExemptApts;
    }

    public static final int getMaxExemptCtrs() {
        return maxExemptCtrs;
    }

    public static final void setMaxExemptCtrs(int maxCtrs) {
        maxExemptCtrs = maxCtrs;
    }

    public static final int getMaxNonExemptCtrs() {
        return maxNonExemptCtrs;
    }

    public static final void setMaxNonExemptCtrs(int maxCtrs) {
        maxNonExemptCtrs = maxCtrs;
    }

    public static final int getMaxExemptFlts() {
        return maxExemptFlts;
    }

    public static final void setMaxExemptFlts(int maxFlts) {
        maxExemptFlts = maxFlts;
    }

    /**
     * No setter is provided, so the value stays at the constructor's 5 unless code with access to
     * the protected field changes it.
     */
    public static final int getMaxRelax() {
        return maxRelax;
    }

    public String toString() {
        // Builds nine lines of the form NAME value, one per taxi, delay and purge setting, with no
        // newline after the last; with the starting values the first line reads TAXI_OUT_TIME 10.
        StringBuffer sb = new StringBuffer();

        sb.append(TAXI_OUT_TIME).append(' ').append(dftTaxiOut).append('\n');
        sb.append(TAXI_IN_TIME).append(' ').append(dftTaxiIn).append('\n');
        sb.append(DELAY_CEILING).append(' ').append(dftDlyCeiling).append('\n');
        sb.append(DEFAULT_DELAY_LIMIT).append(' ').append(dftGaapDlyLimit).append('\n');

        sb.append(MAX_FA_DELAY_DELTA).append(' ').append(dftMaxFADlyDelta).append('\n');
        sb.append(EARLIEST_CTD_PLUS).append(' ').append(dftErlstCTDPlus).append('\n');
        sb.append(GDP_PURGE_PLUS_TIME).append(' ').append(dftGdpPurgePlus).append('\n');
        sb.append(GS_PURGE_PLUS_TIME).append(' ').append(dftGsPurgePlus).append('\n');
        sb.append(TAXI_PURGE_PLUS_TIME).append(' ').append(dftTaxiPurgePlus);

        return sb.toString();
    }

    // airports
    public static boolean validAirportID(String id) {
        AirportInfo ai;

        // An unknown airport is invalid; a known one is valid only if its center passes
        // validCenterID.
        ai = AirportInfoDB.instance().getAirportInfo(id);
        if (ai == null)   return false;

        return validCenterID(ai.getCenter());
    }

    // airport
    public static boolean validCanadianAirportID(String id) {
        AirportInfo ai;
        CenterInfo ci;

        // Runs the general check first, so the airport must also have a GDP-enabled center; the
        // airport is then looked up again to reach its center.
        if (validAirportID(id) == false)    return false;

        ai = AirportInfoDB.instance().getAirportInfo(id);
        if (ai == null)   return false;

        ci = CenterInfoDB.instance().getCenterInfo(ai.getCenter());
        // Canadian means the center's country code equals CDN exactly, case included.
        return ((ci != null) && (ci.getCountry().equals("CDN")));
    }

    public static boolean validCenterID(String id) {
        CenterInfo ci;

        // An unknown center gives false; a known one is valid only when getUseGDP is true.
        ci = CenterInfoDB.instance().getCenterInfo(id);
        if (ci == null)   return false;

        return ci.getUseGDP();
    }

    public static boolean validFlightID(String id) {
        // Accepts IDs of 2 to 7 characters: AB passes, while A and any 8-character ID fail. The
        // content is not checked, and id must not be null.
        if ((id.length() <= 1) || (id.length() >= 8))     return false;

        return true;
    }
}
