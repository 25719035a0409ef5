/*
 * Estimates a smoothed per-minute flow rate. Each flight not flagged isFsCNX or isFsDO is binned
 * by the minute of the chosen time field, and the counts are convolved with a 61-minute Gaussian
 * kernel (sigma 10) and scaled by rateScale. The bins extend 30 minutes past each end, so every
 * output minute sees a full kernel.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;
import java.util.List;

public class GaussianFlwRate implements FlwRate {

    private static final int GAUSSIAN_SIGMA = 10;
    /**
     * Weights for offsets of -30 to +30 minutes; dividing by their sum normalizes the kernel to a
     * total of 1.
     */
    private static double[] gaussianConstants = new double[61];
    private static double gaussianConstantsSum = 0;

    static {
        for (int i = 0; i < gaussianConstants.length; i++) {
            gaussianConstants[i] = 1 / (GAUSSIAN_SIGMA * Math.sqrt(2 * Math.PI)) * Math.pow(Math.E, -Math.pow(i - 30, 2)
                    / (2 * Math.pow(GAUSSIAN_SIGMA, 2)));
            gaussianConstantsSum += gaussianConstants[i];
        }
    }
    private int rateScale;

    public GaussianFlwRate() {
        this(15);
    }

    public GaussianFlwRate(int rateScale) {
        this.rateScale = rateScale;
    }

    @Override
    public double[] getFlowRate(List<FSMFlightRecord> inputFlights, String field, long start, long stop) {
        FlightTime currentFt;
        FSMFlightRecord tmpFlt;
        int featurePos;
        // Minutes from start to stop inclusive; e.g. a one-hour span gives 61 points.
        int intervalNumber = (int) ((stop - start) / 1000 / 60) + 1;



        double[] flowRate = new double[intervalNumber];
        // half an hour of margin on each side for the smoothing window
        long firstMsTime = start - 1800000L;
        long lastMsTime = stop + 1800000L;
        // Covers start minus 30 to stop plus 30 minutes; a time equal to lastMsTime lands in bin
        // intervalNumber+59, the last index.
        double initialFlowRate[] = new double[intervalNumber + 60];


        for (FSMFlightRecord inputFlight : inputFlights) {
            tmpFlt = inputFlight;
            if (tmpFlt.isFsCNX() || tmpFlt.isFsDO()) {
                continue;
            }

            currentFt = (FlightTime) tmpFlt.get(field);
            if (field.equals("IGTA")) {
                // IGTA is shifted back by the default taxi-in minutes before binning.
                currentFt.add(Calendar.MINUTE, -DefaultValues.getDefaultTaxiIn());
            }
            long currentTime = currentFt.getTimeInMillis();
            if (currentTime < firstMsTime || currentTime > lastMsTime) {
                continue;
            }


            featurePos = (int) ((currentTime - firstMsTime) / 1000 / 60);

            initialFlowRate[featurePos]++;



        }

        for (int i = 0; i < intervalNumber; i++) {

            double flowRatePoint = 0;

            for (int j = 0; j < gaussianConstants.length; j++) {
                // The window of bins i to i+60 is centred on bin i+30, which is minute i after
                // start.
                flowRatePoint = flowRatePoint + initialFlowRate[i + j] * gaussianConstants[j];
            }
            // Normalized count times rateScale; with the default of 15, a steady one flight per
            // minute yields 15.
            flowRate[i] = flowRatePoint / gaussianConstantsSum * rateScale;
        }

        return flowRate;

    }
}
