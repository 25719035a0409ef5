/*
 * Orders flight records by a configurable list of keys, given as the BY_ constants. compare(a, b)
 * tries each key in turn and stops at the first that differs, and a full tie falls back to IGTD
 * time, then origin, then ETMS ID. Time keys go through compareMillis, which puts the BAD_TIME
 * sentinel after every real time. A missing or empty key list, or an unknown key code, is logged
 * and treated as equal.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Comparator;

public class FsmFltComparator implements Comparator<FSMFlightRecord> {

    public static final int BY_ETA = 0;
    public static final int BY_ETD = 1;
    public static final int BY_SLOT = 2;
    public static final int BY_ERTA = 3;
    public static final int BY_WHEEL_AZ = 4;
    public static final int BY_PARENT = 5;
    public static final int BY_IGTA = 6;
    public static final int BY_BETA = 7;
    public static final int BY_BETD = 8;
    public static final int BY_UID = 9;
    public static final int BY_CTD = 10;
    public static final int BY_EARLIEST_AZ = 11;
    public static final int BY_CTL_ELEM = 12;


    /**
     * Both the constructor and setComprCat keep the caller's array itself, not a copy, so later
     * edits to that array change the ordering.
     */
    private int[] mFields = null;

    public FsmFltComparator() {
    }

    public FsmFltComparator(int[] comprFields) {
        this();
        this.mFields = comprFields;
    }

    /**
     *
     * @return a reference to the internal list of comparison fields.
     */
    public int[] getComprFields() {
        return mFields;
    }

    public void setComprCat(int[] comprFields) {
        this.mFields = comprFields;
    }

    public int compare(FSMFlightRecord flt1, FSMFlightRecord flt2) {
        int compValue = 0;

        // With no keys, every pair compares equal, without even the unique fallback.
        if (null == mFields) {
            SysInfo.logEvent(64, "Comparison Criteria Not Defined!\n");
            return compValue;
        }

        if (0 == mFields.length) {
            SysInfo.logEvent(64, "Comparison Criteria Empty!\n");
            return compValue;
        }

        // Example: with keys {BY_ETA, BY_CTD}, flights with equal ETAs are decided on CTD, and if
        // both tie, compareUnique decides.
        for (int k = 0; k < mFields.length; k++) {
            compValue = compare(flt1, flt2, mFields[k]);
            if (compValue != 0) {
                break;
            } // if
        } // for

        if (0 == compValue) {
            compValue = compareUnique(flt1, flt2);                              // make sure all is fully compared
        }


        return compValue;


    } // compare

    /**
     * Compares on one key; unknown codes log and return 0. Slot order is whatever getSlotInfo's
     * compareTo defines, and control elements compare ignoring case.
     */
    public int compare(FSMFlightRecord flt1, FSMFlightRecord flt2, int type) {

        int compValue;

        switch (type) {
            case BY_ETA:
                compValue = compareMillis(flt1.getETAInMillis(), flt2.getETAInMillis());
                break;
            case BY_ETD:
                compValue = compareMillis(flt1.getETDInMillis(), flt2.getETDInMillis());
                break;

            case BY_SLOT:
                compValue = flt1.getSlotInfo().compareTo(flt2.getSlotInfo());
                break;

            case BY_ERTA:
                compValue = compareMillis(flt1.getERTAInMillis(), flt2.getERTAInMillis());
                break;

            case BY_WHEEL_AZ:
                compValue = compareMillis(flt1.getWheelAzInMillis(), flt2.getWheelAzInMillis());
                break;

            case BY_PARENT:
                compValue = compareParent(flt1, flt2);
                break;

            case BY_IGTA:
                compValue = compareMillis(flt1.getIGTAInMillis(), flt2.getIGTAInMillis());
                break;

            case BY_BETD:
                compValue = compareMillis(flt1.getBETDInMillis(), flt2.getBETDInMillis());
                break;

            case BY_BETA:
                compValue = compareMillis(flt1.getBETAInMillis(), flt2.getBETAInMillis());
                break;

            case BY_UID:
                compValue = compareUnique(flt1, flt2);
                break;

            case BY_CTD:
                compValue = compareMillis(flt1.getCTDInMillis(), flt2.getCTDInMillis());
                break;

            case BY_EARLIEST_AZ:
                compValue = compareMillis(flt1.getEarliestAzInMillis(), flt2.getEarliestAzInMillis());
                break;

            case BY_CTL_ELEM:
                compValue = flt1.getCtlElem().compareToIgnoreCase(flt2.getCtlElem());
                break;

            default:
                compValue = 0;
                SysInfo.logEvent(64, "Undefined Comparison Requested: " + type + ".\n");
                break;

        } // switch

        return compValue;

    }

    /**
     * Sentinel handling: (BAD, BAD) gives 0, (BAD, t) gives 1 and (t, BAD) gives -1, so flights
     * without a time sort last in ascending order; any other pair is compared numerically.
     */
    private int compareMillis(long val1, long val2) {

        int compValue  = 0;

        if (val1 == FlightTime.BAD_TIME_IN_MILLIS) {
            if (val1 == val2) {
                compValue = 0;
            } else {
                compValue = 1;
            }
        } else if (val2 == FlightTime.BAD_TIME_IN_MILLIS) {
            compValue = -1;
        } else if (val1 < val2) {
            compValue = -1;
        } else if (val1 > val2) {
            compValue = 1;
        } else {
            compValue = 0;
        }
        return compValue;

    }

    /**
     * Groups flights by major, where an Other flight for a GM user is relabelled GA\M so it sorts
     * apart from the remaining Other flights; ties are broken by ETMS ID.
     */
    private int compareParent(FSMFlightRecord flt1, FSMFlightRecord flt2) {
        int compValue = 0;

        String major1 = flt1.getMajor();
        if (major1.equals("Other") && flt1.isGmUser()) {
            major1 = "GA\\M";
        }
        String major2 = flt2.getMajor();
        if (major2.equals("Other") && flt2.isGmUser()) {
            major2 = "GA\\M";
        }

        compValue = major1.compareTo(major2);
        if (compValue == 0) {
            compValue = flt1.getEtmsID().compareTo(flt2.getEtmsID());
        } //if

        return compValue;
    }

    /**
     * Tie-breaker chain of IGTD, origin and ETMS ID; a pair equal on all three is logged and
     * returns 0.
     */
    private int compareUnique(FSMFlightRecord flt1, FSMFlightRecord flt2) {

        int tmpDiff = 0;

        tmpDiff = compareMillis(flt1.getIGTDInMillis(), flt2.getIGTDInMillis());
        if (0 != tmpDiff) {
            return tmpDiff;
        }
        tmpDiff = flt1.getORIG().compareTo(flt2.getORIG());
        if (0 != tmpDiff) {
            return tmpDiff;
        }

        tmpDiff = flt1.getEtmsID().compareTo(flt2.getEtmsID());

        if (0 == tmpDiff) {
            SysInfo.logEvent(64, "Failed to uniquely compare 2 flights: "
                    + flt1.getEtmsID() + ".\n");
        }

        return tmpDiff;
    }
}
