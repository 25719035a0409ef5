/*
 * Counts flights into fixed-length minute buckets aligned to multiples of the interval since the
 * epoch, using a long millisecond value read from a named field of each record. Times before the
 * first bucket or after the last are tallied separately. getIndex and getTimeInMillis share the
 * conversion between bucket index and time.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

public class IntervalFlightNumerator {
    private final String tmField;
    private final long refIndex;      // index of the first interval since the epoch
    private final int tmInterval;     // stored as minutes
    private final int numInterval;
    private final int[] fltCount;
    private int b4Count;
    private int aftCount;

    public IntervalFlightNumerator(long startTime, long stopTime, int interval, String tmField) {
        if ((startTime == FlightTime.BAD_TIME_IN_MILLIS)
            || (stopTime == FlightTime.BAD_TIME_IN_MILLIS)
            || (startTime > stopTime)
            || (interval < 1))
            throw new IllegalArgumentException("IntervalFlightCount initiated with invalid parameters.");
        this.tmField = tmField;
        this.tmInterval = interval;
        // Bucket number of start. Example: start at minute 125 with a 15-minute interval gives 8,
        // so bucket 0 begins at minute 120, before start.
        refIndex = (startTime / 1000 / 60) / tmInterval;
        // With stop at minute 170, this gives 11 - 8 + 1 = 4 buckets, starting at minutes 120,
        // 135, 150 and 165.
        numInterval = (int)(((stopTime / 1000 / 60) / tmInterval) - refIndex) + 1;
        fltCount = new int[numInterval];
    } // IntervalFlightNumerator

    public void countFlight(FSMFlightRecord flt) {
        Object o = flt.get(tmField);
        // Only Long values are counted; null is skipped silently and any other type is logged.
        if (o instanceof Long) {
            int i = getIndex((Long)o);
            if (i < 0)                  b4Count++;
            else if (i >= numInterval)  aftCount++;
            else                        fltCount[i]++;
        } // if
        else if (o != null)         SysInfo.logEvent(128, "Invalid value for " + tmField);
    } // countFlight

    public int getBeforeCount() {
        return b4Count;
    } // getBeforeCount

    public int getAfterCount() {
        return aftCount;
    } // getAfterCount

    public int getIntervalNumber() {
        return numInterval;
    } // getIntervalNumber

    public long getTimeInMillis(int index) {
        // Start of the bucket; because of the alignment, index 0 may fall before startTime.
        return (refIndex + index) * tmInterval * 1000 * 60;
    } // getTimeInMillis

    public FlightTime getTime(int index) {
        return new FlightTime(getTimeInMillis(index));
    } // getTime

    public int getValueAt(int index) {
        return fltCount[index];
    } // getValueAt

    public int[] getFlightCount() {
        // Returns the live array, so callers see the counts and can change them.
        return fltCount;
    } // getFlightCount

    public int getIndex(long ms) {
        return (int)((ms / 1000 / 60 / tmInterval) - refIndex);
    } // getIndex
} // class IntervalFlightNumerator
