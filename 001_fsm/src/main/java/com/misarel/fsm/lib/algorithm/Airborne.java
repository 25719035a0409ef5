package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*******************************************************************************
 * AHLD (airborne holding) modeling class. An <code>Airborne</code> object runs the AHLD modeling
 * procedure, assigning slots to the flights in the program window from the program rates
 * and recording delay statistics in the cover data.
 *
 * @see com.misarel.fsm.lib.flt.FSMFlightRecord
 ******************************************************************************/
public class Airborne extends BaseModel {
	private static final long serialVersionUID = 4211481658092853669L;
	private AirborneParam mAhldData;
	private List<FSMFlightRecord> mNonExemptQ;
	private List<FSMFlightRecord> mExemptQ;
	/**
	 * Step in milliseconds between consecutive slots for each of 37 program hours and 4 quarter
	 * hours; -1 marks a quarter with no positive rate.
	 */
	private final int[][] stepTime = new int[37][4];
	/**
	 * Step per quarter used once the slot time is at or past hour index 37; a quarter whose
	 * default rate is not positive keeps its previous value, zero on a new model.
	 */
	private int[] defaultStep = new int[4];

	/**
	 * Constructs an AHLD model for an <code>airport</code>.
	 * 
	 * @param airport
	 *            the airport to model.
	 * @param aData
	 *            AHLD modeling data holder.
	 */
	public Airborne(ArrivalAirport airport, AirborneParam aData) {
		super(airport, aData);
		mAhldData = aData;
	}

	public AirborneParam getAhldParam() {
		return mAhldData;
	}

	public BaseParam getControlParam() {
		return mAhldData;
	}

	public void setAhldParam(AirborneParam aData) {
		mAhldData = aData;
	}

	public Vector<FSMFlightRecord> getNonExemptQ() {
		return new Vector<FSMFlightRecord>(mNonExemptQ);
	}

	public List<FSMFlightRecord> getNoneExemptQ() {
		return mNonExemptQ;
	}

	public int getMaxDly() {
		return mCoverData.getMaxDelay(CoverData.AFTER);
	}

	public double getAvgDly() {
		return mCoverData.getAvgDelay(CoverData.AFTER);
	}

	/**
	 * Runs the AHLD model, using the power flag of the parameters.
	 * 
	 * @throws BadModelInputException
	 */
	public void runModel() throws BadModelInputException {
		modelAhld(mAhldData.isPower);
	}

	/**
	 * Assigns program-rate based airborne slots and, for power modeling, computes the delay statistics.
	 * 
	 * @param isPower
	 *            - true => signify Power modeling
	 * @throws BadModelInputException
	 */
	public void modelAhld(boolean isPower) throws BadModelInputException {

		long currentTime;

		SysInfo.logEvent(2, "Start Airborne Holding Proc...\n");
		mAhldData.setAssociatedModel(this);
		// The write lock covers the field swap, the flag resets on every flight and the slot
		// assignment, so no other holder of the lock sees flights half modeled; the statistics
		// below run after it is released.
		mAirport.acquireWriteLock();
		try {
			// Airspace data has its fields swapped once before modeling; the flag stops a second
			// run from swapping them back.
			if (mAirport.isAirspace() && !mAirport.isFlightDataFieldsSwapped()) // airspace data not yet swapped
				mAirport.swapFlightDataFields();
			assignAhldExemptStatus();
			// Fewer than two candidate flights is rejected; this also keeps the first iter.next()
			// in assignSlotTime from failing on an empty queue.
			if (mNonExemptQ.size() <= 1) {
				String msg = "A minimum of two flights is required to model.";

				if (!isPower) {
					SysInfo.logEvent(64, msg);
				}
				throw BadModelInputException.LESS_THAN_TWO_FLIGHTS;
			}
			if (!assignSlotTime()) {
				SysInfo.logEvent(64, "Invalid AARs for AHLD.");
				throw BadModelInputException.ZERO_AAR;
			}
		} finally {
			mAirport.releaseWriteLock();
		}

		if (isPower) {
			mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mAhldData.getEndTimeInMillis(), true, CoverData.AFTER, mAirport);
			currentTime = System.currentTimeMillis();
			mCoverData.setReportTime(currentTime);
			mAhldData.setReportTime(currentTime);
		}
		SysInfo.logEvent(2, "End Airborne Holding Proc...\n");
	}

	/*************************************************************************
	 * 
	 * <p>
	 * method to assign slot and slot post fix
	 * 
	 ************************************************************************/
	private boolean assignSlotTime() {
		ProgramRate arPr;
		arPr = mAhldData.getProgramRate();
		FlightTime pTime = new FlightTime();
		long lastSlot, flightETA, flightTime;
		int hour, quarter;
		final long quarterHour = 15 * 60 * 1000;

		if (!assignStepTime()) {
			return false;
		}
		Iterator<FSMFlightRecord> iter = mNonExemptQ.iterator();
		// The earliest flight after sorting gets its own ETA as slot and sets the starting point
		// for every later slot.
		FSMFlightRecord flPtr = iter.next();
		flightETA = flPtr.getETAInMillis();
		lastSlot = flightETA;
		flPtr.getSlotInfo().setSlotTime(lastSlot);
		flPtr.getSlotInfo().setPostfix('Z');
		for (; iter.hasNext();) {
			flPtr = iter.next();
			pTime.setTime (lastSlot);
			hour = arPr.getHourIndex(pTime);
			quarter = pTime.get(Calendar.MINUTE) / 15;

			// Hour index 37 or higher is outside the program table, so the default step applies.
			if (hour >= 37) { // if it is after the program
				lastSlot += defaultStep[quarter];
			} else if (stepTime[hour][quarter] >= 0) {
				lastSlot += stepTime[hour][quarter];
			} else { // no rate in this quarter: move to the next quarter that has one
				// Walks ahead one quarter at a time until a quarter with a rate is found or the
				// table runs out.
				for (; hour < 37; hour = arPr.getHourIndex(pTime), quarter = pTime
						.get(Calendar.MINUTE) / 15) {
					if (stepTime[hour][quarter] < 0) { 
						pTime.add(Calendar.MINUTE, 15);
					} else {
						break;
					}
				}
				// Snaps to the start of the quarter found, e.g. 10:07 in an open quarter gives
				// 10:00.
				pTime.set(Calendar.MINUTE, quarter * 15);
				if (hour < 37) {
					lastSlot = pTime.getTimeInMillis();
				} else { // It is possible that pTime move after the program
							// end time
					if (pTime.getTimeInMillis() > lastSlot) {
						lastSlot = pTime.getTimeInMillis();
					}
					lastSlot += defaultStep[quarter];
				}
			}

			// If adding the step crossed into another quarter, the slot is rounded down to that
			// quarter's start, so each quarter starts its spacing afresh. With a rate of 8 the
			// step is 112500 ms; 10:13:07.5 plus one step lands at 10:14:60 = 10:15:00, which
			// stays there.
			if (quarter != ((lastSlot % (3600 * 1000)) / 60 / 1000 / 15)) { // quarter changed: round down to its start
				lastSlot -= lastSlot % quarterHour;
			}
			flightTime = flPtr.getETAInMillis();

			// A flight is never slotted before its own ETA; a later ETA becomes the new spacing
			// reference.
			if (flightTime <= lastSlot) {
				flightTime = lastSlot;
			} else{
				lastSlot = flightTime;
			}
			flPtr.getSlotInfo().setSlotTime(flightTime);
			flPtr.getSlotInfo().setPostfix('Z');
		}
		return true;
	}

	/*
	 * Computes the slot step of each quarter hour from the program rates; quarters without a
	 * positive rate get -1. Returns whether any quarter has a positive rate.
	 */
	private boolean assignStepTime() {
		ProgramRate arPr;
		int i, j, rate;
		boolean hasSlot = false;
		arPr = mAhldData.getProgramRate();

		for (i = 0; i < 37; i++) {
			for (j = 0; j < 4; j++) {
				rate = arPr.getActualRateAt(i, j, mAhldData.getDelayMode());
				if (rate <= 0) {
					stepTime[i][j] = -1;
				} else {
					hasSlot = true;
					// Example: a rate of 4 per quarter gives 900000 / 4 = 225000 ms, a slot every
					// 3.75 minutes. Integer division drops remainders, so slots can run a little
					// ahead of the exact rate.
					stepTime[i][j] = (15 * 60 * 1000) / rate;
				}
			}
		}
		for (j = 0; j < 4; j++) {
			if (arPr.getDefaultProgRate(j) > 0) {
				defaultStep[j] = (15 * 60 * 1000) / arPr.getDefaultProgRate(j);
			}
		}
		return hasSlot;
	}

	/**
	 * Chooses the time that places a flight in the program window, by the used time type; ETA is
	 * the fallback when no time is found. The value of isOk is never returned.
	 */
	private long dedeuceUsedTime(FSMFlightRecord fldPtr, Boolean includeCnxled) {
		long fltTm = FlightTime.BAD_TIME_IN_MILLIS;

		Boolean isOk = true;
		switch (mAhldData.getUsedTimeType()) {
		case AirborneParam.BY_ETA:
			if (fldPtr.isFltCancelled()) {
				isOk = true;

				if ((fldPtr.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS)) // existing slot
					fltTm = fldPtr.getSlotTimeInMillis();
				else
					fltTm = fldPtr.getWheelAzInMillis(); // use wheel az
			}
			break;

		case AirborneParam.BY_BETA:
			if (fldPtr.isFltCancelled())
				isOk = false;

			fltTm = fldPtr.getBETAInMillis();

			if (fltTm == FlightTime.BAD_TIME_IN_MILLIS) {
				// no BETA: fall back to wheel az
				fltTm = fldPtr.getWheelAzInMillis();
			}
			break;

		case AirborneParam.BY_WHEEL_AZ:
			if (fldPtr.isFltCancelled())
				isOk = false;
			fltTm = fldPtr.getWheelAzInMillis();
			break;

		case AirborneParam.BY_OCTA:
			isOk = false;
			fltTm = fldPtr.getOCTAInMillis();
			if (fltTm == FlightTime.BAD_TIME_IN_MILLIS) {
				// no OCTA: fall back to BETA, then wheel az
				isOk = true;
				fltTm = fldPtr.getBETAInMillis();
				if (fltTm == FlightTime.BAD_TIME_IN_MILLIS) {
					fltTm = fldPtr.getWheelAzInMillis();
				}
			}
			break;

		case AirborneParam.BY_CTA:
			if (fldPtr.isFltCancelled())
				isOk = true;
			fltTm = fldPtr.getCTAInMillis();
			break;

		case AirborneParam.BY_EAFT:
			if (fldPtr.isFltCancelled())
				isOk = true;
			fltTm = fldPtr.getEAFTInMillis();
			if (fltTm == FlightTime.BAD_TIME_IN_MILLIS) {
				fltTm = fldPtr.getBETAInMillis();
				if (fltTm == FlightTime.BAD_TIME_IN_MILLIS) {
					fltTm = fldPtr.getWheelAzInMillis();
				}
			}
			break;

		case AirborneParam.BY_DEPART:
			if (fldPtr.isFltCancelled()) {
				isOk = true;
			}
			break;
		}

		if (fldPtr.isFltUpdateCancelled()) {
			if (fldPtr.getARTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS
					|| fldPtr.getARTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
				isOk = false;

			}
		}

		if (fltTm == FlightTime.BAD_TIME_IN_MILLIS) // defaulting to ETA for
													// Flights without Used
													// Time
			fltTm = fldPtr.getETAInMillis();

		return fltTm;
	}

	// build the non-exempt list from all arrival traffic
	private void assignAhldExemptStatus() {
		Boolean includeCnxled = true;
		long fltTm, startTime, endTime;
		// Both queues are rebuilt on every run; the exempt queue is always left empty here.
		mNonExemptQ = new ArrayList<FSMFlightRecord>();
		mExemptQ = new ArrayList<FSMFlightRecord>();
		startTime = mAhldData.getStartTimeInMillis();
		endTime = mAhldData.getEndTimeInMillis();

		// GENERATE AHLD LIST
		for (FSMFlightRecord fldPtr : mAirport.getArrFltQ().getFlights()) {
			fltTm = dedeuceUsedTime(fldPtr, includeCnxled);

			// Cancelled flights are always skipped, because includeCnxled is always true.
			if (fldPtr.isFltDropout() || (fldPtr.isFltCancelled() && includeCnxled)
					|| fltTm < startTime || fltTm > endTime) {
				// skip dropped flight or flight out of time range
				continue;
			}
			// non Ahld exempted list
			fldPtr.getExemptStatus().clearExemptStatus();
			// The used time overwrites the stored ETA, so slot assignment and sorting go by it.
			fldPtr.setETA(fltTm); // set used time to ETA
			fldPtr.setFltAirlineCancelled(false);
			fldPtr.setFltNasCancelled(false);
			fldPtr.setFltUpdateCancelled(false);
			fldPtr.setFltRsCancelled(false);
			fldPtr.setFltTimeoutCancelled(false);
			fldPtr.setFltDiversionCancelled(false);
			fldPtr.setFltIdCancelled(false);
			mNonExemptQ.add(fldPtr);
		}
		// assignSlotTime needs the queue in this order.
		FsmFltComparator fltComparator = new FsmFltComparator(new int[] {
				FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA,
				FsmFltComparator.BY_BETD });
		if (mNonExemptQ.size() > 0)
			Collections.sort(mNonExemptQ, fltComparator);
	}
}
