/*
 * Holds the settings for a repeated AFP run across capacity percentages: a minimum, maximum and
 * step percentage, plus a 37-by-4 table of original quarter-hour arrival rates and an average
 * quarter-hour demand. The three range values round-trip through XML as children of an element
 * that also nests the inherited AFPParam element. The rate table and the demand are set only
 * through their setters and are not written to XML. The reset methods overwrite the program's
 * quarter-hour rates for every hour in the program window in one of three ways: from the saved
 * table, from a percentage of the average demand, or by scaling each saved hour with
 * scaleAndDistribute.
 */
package com.misarel.fsm.lib.algorithm.power;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.AFPParam;
import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.flt.FlightTime;

import java.awt.Point;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AFP algorithm parameters with a capacity percentage range and step size.
 */
public class AFPPwrParam extends AFPParam {

    // --------------------------------------------------------------------
    // Member Data
    // --------------------------------------------------------------------

    public static String ROOT_TAG = "AFP_Pwr_Parameters";

    /**
     * Child tag names that loadElement matches exactly, so renaming one makes documents written
     * under the old name unreadable.
     */
    protected static String MIN_PERCENT_TAG = "minPercent";
    protected static String MAX_PERCENT_TAG = "maxPercent";
    protected static String STEP_SIZE_TAG = "stepSize";

    // Original rates: 37 hours by 4 quarter hours
    protected final int[][] origAAR = new int[37][4];

    /**
     * Average demand per quarter hour; resetAARInProgramHours multiplies it by a percentage to get
     * one flat rate.
     */
    protected double avgQtrDemand;
    /**
     * The setters and loadElement store these values as given, with no ordering enforced between
     * minimum and maximum.
     */
    protected int minPercent;
    protected int maxPercent;
    protected int stepSize;

    // --------------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------------

    public AFPPwrParam() {
        super();
    }

    public AFPPwrParam(String arrivalAirportName) {
        super(arrivalAirportName);
    }

    public AFPPwrParam(ArrivalAirport arrivalAirport) {
        super(arrivalAirport);
    }

    public AFPPwrParam(String arrivalAirportName, FlightTime startTime, String programName, FlightTime endTime) {
        super(arrivalAirportName, startTime, programName, endTime);
    }

    public AFPPwrParam(Element element, FlightTime currentTime) {
        super(element, currentTime);
    }

    // --------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------

    public int getMinPercent() {
        return minPercent;
    }

    public void setMinPercent(int minPercent) {
        this.minPercent = minPercent;
    }

    public int getMaxPercent() {
        return maxPercent;
    }

    public void setMaxPercent(int maxPercent) {
        this.maxPercent = maxPercent;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * Copies value by value into the fixed 37-by-4 table, so later changes to the caller's array
     * do not reach it. The argument needs at least 37 rows of at least 4 entries, or an
     * ArrayIndexOutOfBoundsException is thrown; anything beyond that is ignored.
     */
    public void setOrigAAR(int[][] origAAR) {
        for (int i = 0; i < 37; i++) {
            for (int j = 0; j < 4; j++) {
                this.origAAR[i][j] = origAAR[i][j];
            }
        }
    }

    public int[][] getOrigAAR() {
        // Returns a fresh copy, so callers can edit the result without touching the saved rates.
        int[][] copy = new int[37][4];
        for (int i = 0; i < 37; i++) {
            for (int j = 0; j < 4; j++) {
                copy[i][j] = origAAR[i][j];
            }
        }
        return copy;
    }

    public void setAvgQtrDemand(double avgQtrDemand) {
        this.avgQtrDemand = avgQtrDemand;
    }

    public double getAvgQtrDemand() {
        return avgQtrDemand;
    }

    // -------------------------------------------------------------------------
    // <AFP_Pwr_Parameters>
    // (AFPParam element)
    // <minPercent>int</minPercent>
    // <maxPercent>int</maxPercent>
    // <stepSize>int</stepSize>
    // </AFP_Pwr_Parameters>
    // -------------------------------------------------------------------------

    @Override
    public Element getElement(Document document) {
        // The one-argument form always writes the advanced variant.
        return getElement(document, true);
    }

    @Override
    public Element getElement(Document doc, boolean advancedAlgorithm) {

        // Build parent element
        DOMUtils.ElementBuilder parent = new DOMUtils.ElementBuilder(doc, ROOT_TAG);

        // Append parent class information
        parent.child(super.getElement(doc, advancedAlgorithm));

        // Append child elements
        parent.child(MIN_PERCENT_TAG, Integer.toString(minPercent));
        parent.child(MAX_PERCENT_TAG, Integer.toString(maxPercent));
        parent.child(STEP_SIZE_TAG, Integer.toString(stepSize));

        // Finished
        return parent.getElement();
    }

    @Override
    public void loadElement(Element element) {
        if (element == null)
            throw new IllegalArgumentException("AFPPwrParam.loadElement: element is null");
        // A bare AFPParam element is also accepted: it loads only the inherited fields and leaves
        // the percentage range and step at their current values.
        if (element.getTagName().equals(ROOT_TAG) == false) {
            if (element.getTagName().equals(AFPParam.ROOT_TAG)) {
                super.loadElement(element);
                return;
            } else {
                throw new IllegalArgumentException("AFPPwrParam.loadElement: element is not " + ROOT_TAG);
            }
        }

        // Load child elements
        for (Iterator i = DOMUtils.childIterator(element); i.hasNext();) {
            // Each child is either the nested AFPParam element or one of the three integer tags.
            // Any other tag aborts the load, and children read before it have already been
            // applied.
            Element child = (Element) i.next();
            String tag = child.getTagName();
            try {
                if (tag.equals(AFPParam.ROOT_TAG)) {
                    super.loadElement(child);
                } else if (tag.equals(MIN_PERCENT_TAG)) {
                    setMinPercent(DOMUtils.getInt(child));
                } else if (tag.equals(MAX_PERCENT_TAG)) {
                    setMaxPercent(DOMUtils.getInt(child));
                } else if (tag.equals(STEP_SIZE_TAG)) {
                    setStepSize(DOMUtils.getInt(child));
                } else {
                    throw new IllegalArgumentException("AFPPwrParam.loadElement: unrecognized child element \"" + tag + "\"");
                }
            } catch (NumberFormatException ex) {
                // A non-integer value is rethrown as IllegalArgumentException carrying the tag and
                // the raw text.
                throw new IllegalArgumentException(": AFPPwrParam.loadElement: " + tag + ": malformed number: \""
                        + DOMUtils.getText(child) + "\": " + ex.toString());
            }
        }
    }

    // -------------------------------------------------------
    // Reset program rates to the original program rates or
    // the given percentage of the average demand.
    // -------------------------------------------------------
    public void resetAARInProgramHours(Object arg) {
        // A null arg restores the saved rates; otherwise arg must be an Integer percentage, and
        // any other type throws ClassCastException at the cast below. The edited table is handed
        // back through setProgramRates at the end.
        int[][] programRates = getProgramRate().getProgramRates();
        ProgramRate pr = this.getProgramRate();

        // The start is rounded down to a whole hour of epoch time, and the end is rounded down and
        // moved one hour on, so a partial last hour is covered. For example, a 10:45 to 12:15
        // window visits 10:00, 11:00 and 12:00, and an end exactly at 12:00 still includes hour
        // 12.
        long startTime = getStartTimeInMillis() / 3600000 * 3600000; // in milliseconds
        long endTime = getEndTimeInMillis() / 3600000 * 3600000 + 3600000;
        FlightTime time = new FlightTime(startTime);
        if (arg == null) {
            while (time.getTimeInMillis() < endTime) {
                // The hour index from ProgramRate addresses both the program table and origAAR, so
                // it must stay below 37 for the saved-table lookup.
                int hrIndex = pr.getHourIndex(time);
                for (int qrt = 0; qrt < 4; qrt++) {
                    programRates[hrIndex][qrt] = this.origAAR[hrIndex][qrt];
                }
                time.add(Calendar.HOUR_OF_DAY, 1);
            }
        } else {
            // Rounds half up: 80 percent of an average of 9.4 gives 7.52 + 0.5, truncated to 8.
            // Every quarter of every window hour then gets that same value.
            int rate = (int) ((((Integer) arg).intValue() * this.avgQtrDemand / 100.0) + 0.5);
            while (time.getTimeInMillis() < endTime) {
                int hrIndex = pr.getHourIndex(time);
                for (int qrt = 0; qrt < 4; qrt++) {
                    programRates[hrIndex][qrt] = rate;
                }
                time.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        pr.setProgramRates(programRates);
    }

    // ------------------------------------------------------
    // Reset program rates to the given percentage of the
    // original program rates in Program Hours.
    // ------------------------------------------------------
    public void resetAARByPercentCapacity(int percent) {
        // Uses the same hour window as resetAARInProgramHours, but scales each hour's four saved
        // quarters, so the hour's total follows the percentage while the shape within the hour is
        // kept.
        ProgramRate pr = this.getProgramRate();
        int[][] programRates = getProgramRate().getProgramRates();

        long startTime = getStartTimeInMillis() / 3600000 * 3600000; // in milliseconds
        long endTime = getEndTimeInMillis() / 3600000 * 3600000 + 3600000;
        FlightTime time = new FlightTime(startTime);
        while (time.getTimeInMillis() < endTime) {
            int hrIndex = pr.getHourIndex(time);
            // The row is replaced by the new array returned from scaleAndDistribute rather than
            // written in place.
            programRates[hrIndex] = scaleAndDistribute(this.origAAR[hrIndex], percent);
            time.add(Calendar.HOUR_OF_DAY, 1);
        }
        pr.setProgramRates(programRates);
    }

    // ------------------------------------------------
    // Scale and distribute the given rates
    // ------------------------------------------------
    protected int[] scaleAndDistribute(int[] origRates, int percent) {
        // Keeps the hour's total at the rounded percentage of its original total. Each quarter
        // gets the whole part of its proportional share, and the leftover units go to the quarters
        // that lost the largest fractions.
        MyPoint[] diffs = new MyPoint[4];
        int[] rates = { 0, 0, 0, 0 };
        boolean allEqual = true;
        double totalRates = 0.0;
        int prevRate = origRates[0];
        for (int qrt = 0; qrt < 4; qrt++) {
            totalRates += origRates[qrt];
            // prevRate stays the first quarter's rate, so allEqual ends true only when every
            // quarter matches the first.
            if (origRates[qrt] != prevRate)
                allEqual = false;
        }
        // A zero total returns zeros, which also avoids dividing by zero below.
        if (totalRates == 0.0) {
            return rates;
        }

        // Example: {11, 9, 10, 10} at 50 percent gives a target of 20; the shares 5.5, 4.5, 5 and
        // 5 floor to 5, 4, 5 and 5, with fraction scores of 50, 50, 0 and 0.
        int newRates = (int) ((totalRates * percent / 100.0) + 0.5);
        int sumRates = 0;
        for (int qrt = 0; qrt < 4; qrt++) {
            double newQtrRate = origRates[qrt] * newRates / totalRates;
            rates[qrt] = (int) newQtrRate;
            // y holds the lost fraction in hundredths, 0 to 99, for ranking; x remembers the
            // quarter index after sorting.
            diffs[qrt] = new MyPoint(qrt, (int) ((newQtrRate - rates[qrt]) * 100));
            sumRates += rates[qrt];
        }
        // The remainder is below 4 because each quarter lost less than one unit, so one pass over
        // the four quarters places all of it; in the example, 1 remains.
        newRates -= sumRates;
        if (newRates > 0) {
            // Equal quarters: hand out the remainder to the 1st, 3rd, 2nd, then 4th quarter.
            if (allEqual) {
                // Equal quarters all lose the same fraction, so fixed scores set the order. For
                // example, {10, 10, 10, 10} at 75 percent gives 7 each with 2 left over and ends
                // as {8, 7, 8, 7}.
                diffs[0].y = 3;
                diffs[1].y = 1;
                diffs[2].y = 2;
                diffs[3].y = 0;
            }
            // Arrays.sort on objects is stable, so tied fractions keep quarter order: in the
            // unequal example, quarter 0 wins the tie over quarter 1 and the result is {6, 4, 5,
            // 5}.
            Arrays.sort(diffs);
            for (int qrt = 0; qrt < 4; qrt++) {
                if (newRates > 0) {
                    rates[diffs[qrt].x]++;
                    newRates--;
                } else
                    break;
            }
        }
        return rates;
    }

    @Override
    protected void init() {
        // Inherited defaults are set first, then the percentage range 50 to 100 in steps of 10.
        super.init();
        minPercent = 50;
        maxPercent = 100;
        stepSize = 10;
    }

    // ---------------------------------------------------------
    // Inner Classes
    // Sorts in descending order of y.
    private class MyPoint extends Point implements Comparable {

        public MyPoint(int x, int y) {
            super(x, y);
        }

        @Override
        public int compareTo(Object obj) {
            // Subtracting in reverse gives descending order of y; scores stay between 0 and 99, so
            // the subtraction cannot overflow.
            return ((Point) obj).y - this.y;
        }
    }
}
