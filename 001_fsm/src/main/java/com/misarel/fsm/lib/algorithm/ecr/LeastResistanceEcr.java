package com.misarel.fsm.lib.algorithm.ecr;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.algorithm.util.SlotParam;
import com.misarel.fsm.lib.algorithm.util.SlotQueue;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 *  Model to determine the earliest reasonable ECR scheduling time.
 **/
public class LeastResistanceEcr implements SlotParam {
	/*
	 *  M E M B E R  V A R I A B L E S
	 */
	private Airport						aptData		= null;
	private EcrParam					ecrParam	= null;
	private ProgramRate					aarRate		= null;
	private long						startTime	= 0L;
	private long						endTime		= 0L;
	private FSMFlightRecord				ecrFlight	= null;
	private SlotQueue					slotQ		= null;
	private List<SimpleFlight>			scopeFlights= null;
	private long						limitedCTA	= FlightTime.BAD_TIME_IN_MILLIS;
	private long						unlimitedCTA= FlightTime.BAD_TIME_IN_MILLIS;

	public LeastResistanceEcr(EcrParam param)
	{
		super();
		initialize(param);
	}

	/**
	 *  Contains logic to actually execute the model.
	 **/
	public void runModel() throws BadModelInputException {
		// The read lock is held for the whole derivation and released in finally even when
		// BadModelInputException propagates.
		aptData.acquireReadLock();
		try {
			deriveECRTimes();
		} catch (BadModelInputException ipmImpe) {
			throw ipmImpe;
		} finally {
			aptData.releaseReadLock();
		}
	}

	/**
	 * Retrieve the first available time to schedule for the ECR flight that
	 * does not cause an increase in an (A)HLD.
	 * @return  Time in millis.
	 **/
	public long getLimitedCTA() {
		return limitedCTA;
	}

	/**
	 * Retrieve the first available time to schedule for the ECR flight when
	 * (A)HLDs are permitted.
	 * @return  Time in millis.
	 **/
	public long getUnlimitedCTA() {
		return unlimitedCTA;
	}

	/* S L O T  Q U E U E  P A R A M E T E R  M E T H O D S */
	/* +++++++++++++++++++++++++++++++++++++++++++++++++++ */
	public BaseParam.DelayMode getDelayMode()	{ return BaseParam.DelayMode.DAS; }
	public ProgramRate getProgramRate()		{ return aarRate; }
	public long getStartTimeInMillis()		{ return startTime; }
	public long getEndTimeInMillis()		{ return endTime; }
	/**
	 * Duplicate slot times are ignored by this model.
	 */
	public void duplicateSlotTime(FlightTime slotTime) { return; }

	/*
	 *  P R I V A T E  M E T H O D S
	 */
	private void initialize(EcrParam modelParam) {
		// Initialize the parameter information
		ecrParam = modelParam;

		// Initialize data model by retrieving the airport for the specified element
		ecrFlight = modelParam.getECRFlight();
		aptData = modelParam.getAirport();

		// Determine the time in millis of the time frame over which to model.
		// (Start) - Beginning of FCP or start of update,whichever is later.
		startTime = ecrParam.getGdpParam().getCumulativeStartTimeInMillis();
		long aptUpdateTime = aptData.getUpdateTime().getTimeInMillis();
		// The window never opens before the airport's last update; e.g. a program start of 1200Z
		// with an update at 1215Z models from 1215Z.
		if (startTime < aptUpdateTime) {
			startTime = aptUpdateTime;
		}
		// (End) - Latest CTA/A-SLOT time
		endTime = ecrParam.getLatestASlotInMillis();
		// The end of the window is the later of the latest A-SLOT and the latest CTA.
		if (endTime < ecrParam.getLatestCTAInMillis()) {
			endTime = ecrParam.getLatestCTAInMillis();
		}

		// Initialize the program rates for this modeler to that established
		// for the airport.
		aarRate = new ProgramRate(startTime);
		aarRate.setProgramRates(aptData.getCurAAR15(new FlightTime(startTime)));
		aarRate.setDefaultProgRate(aptData);

		// Instantiate the slot queue.
		slotQ  = new SlotQueue(this, aptData);
		// First Process: Eliminate slots which occur prior to 'startTime'
		Iterator<SlotInfo>				sqItr;
		// The queue is assumed ordered by slot time, so pruning stops at the first slot at or
		// after startTime; later slots are kept.
		for (sqItr = slotQ.getSlots().iterator(); sqItr.hasNext(); ) {
			SlotInfo validateSlot = sqItr.next();
			if (validateSlot.getSlotTimeInMillis() < startTime) {
				sqItr.remove();
			} else {
				break;
			}
		}
	}

	/*
	 *  Internal rules to determine the ECR delivery time.
	 *      1. Earliest Reasonable CTA
	 *      2. Earliest CTA Not Increasing (A)HLDs
	 *      3. Earliest Reasonable A-SLOT
	 */
	private void deriveECRTimes() throws BadModelInputException {
		long earliestCTA = ecrParam.getEarliestCTAInMillis();
		long latestCTA = ecrParam.getLatestCTAInMillis();
		long latestASlot = ecrParam.getLatestASlotInMillis();
		if (latestASlot < latestCTA) {
			latestASlot = latestCTA;
		}

		// Special Case: Is the CTA available now?
		unlimitedCTA = findUnassignedSlot(startTime);
		// When a free slot already falls at or before the latest CTA, both results are that slot
		// and no hold counting is done.
		if (unlimitedCTA <= latestCTA) {
			// CTA is actually available prior to the latest reasonable
			// delivery time.  Option one would not be available.
			limitedCTA = unlimitedCTA;
			return;
		}

		// Walk through the data and apply queue logic.
		int minHoldCount = Integer.MAX_VALUE;
		Queue<SimpleFlight> incQ = new LinkedList<SimpleFlight>(scopeFlights);
		Queue<SimpleFlight> holdQ = new LinkedList<SimpleFlight>();
		// With no scopeFlights no minute is walked; otherwise it steps minute by minute from the
		// first flight's ETA.
		long currentTime = incQ.isEmpty() ? earliestCTA : incQ.peek().mEta;
		// Minutes before the earliest CTA only advance the queues so hold counts are correct once
		// recommendations begin.
		while (currentTime < earliestCTA && !incQ.isEmpty()) {
			updateAhldCount(currentTime, incQ, holdQ);
			currentTime += 60000L;
		}
		while (currentTime <= latestCTA && !incQ.isEmpty()) {
			int holdCount = updateAhldCount(currentTime, incQ, holdQ);

			// Are there less holds in this recommendation than
			// previously calculated?
			if (holdCount < minHoldCount) {
				minHoldCount = holdCount;
				limitedCTA = currentTime;
			}
			currentTime += 60000L;
		}

		// Is a CTA found in the earliest reasonable range OR does the correct
		// CTA occur within the 'latest CTA' boundary.  (remember: CTA is an
		// option, so if the CTA does not occur within this range, the model
		// will waste time when it cannot be found.
		if (unlimitedCTA > latestASlot) {
			unlimitedCTA = limitedCTA;
			while (currentTime <= latestASlot && !incQ.isEmpty()) {
				int holdCount = updateAhldCount(currentTime, incQ, holdQ);

				// Are there less holds in this recommendation than
				// previously calculated?
				if (holdCount < minHoldCount) {
					minHoldCount = holdCount;
					unlimitedCTA = currentTime;
				}
				currentTime += 60000L;
			}
		}

		// If no minute was scored, a result stays BAD_TIME_IN_MILLIS and the inputs are reported
		// as bad.
		if (limitedCTA == FlightTime.BAD_TIME_IN_MILLIS ||
			unlimitedCTA == FlightTime.BAD_TIME_IN_MILLIS) {
			throw new BadModelInputException("Bad Input Conditions for ECR.");
		}
	}

	/**
	 * Counts flights airborne-holding at scopeTime: ETA reached but slot still later. Both queues
	 * must be ordered and scopeTime must never decrease between calls, since removed flights are
	 * not revisited.
	 */
	private int updateAhldCount(long scopeTime, Queue<SimpleFlight> incQ, Queue<SimpleFlight> holdQ) {
		// Add the number of flights whose 'eta' is less than the scopeTime
		while (!incQ.isEmpty() && incQ.peek().mEta <= scopeTime) {
			SimpleFlight checkFlt = incQ.remove();
			// A flight whose slot is at or before scopeTime needs no hold and is dropped at once.
			if (checkFlt.mSlot > scopeTime) {
				// Hold
				holdQ.add(checkFlt);
			}
		}
		// Subtract the number of flights whose 'slot' is less than the scopeTime
		while (!holdQ.isEmpty() && holdQ.peek().mSlot <= scopeTime) {
			holdQ.remove();
		}
		return holdQ.size();
	}
	
	/**
	 * Find the first reasonable slot to assign based on the scope of this
	 * modeling effort.
	 **/
	private long findUnassignedSlot(long startTimeInMillis)
			throws BadModelInputException {
		Iterator<SlotInfo>				sqItr;
		SlotInfo						validateSlot = new SlotInfo();

		// Can the CTA be assigned to an earlier slot?
		long earliestCTA = ecrParam.getEarliestCTAInMillis();
		scopeFlights = new ArrayList<SimpleFlight>();
		for (Iterator<FSMFlightRecord> fltItr = aptData.getArrFltQ().getFlights().iterator(); fltItr.hasNext();) {
			FSMFlightRecord flight = fltItr.next();
			// The ECR flight itself and cancelled flights without a usable slot are left out of
			// scope.
			if (flight.equals(ecrFlight) ||
				((flight.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
				   flight.isFsCnxRM()) && flight.isFsCNX())) {
				continue;
			}
			// A held slot time stands in for the ETA; otherwise the ETA is used.
			long pEta = (flight.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS) ?
				flight.getSlotTimeInMillis() : flight.getETAInMillis();
			if (pEta >= startTimeInMillis) {
				scopeFlights.add(new SimpleFlight(pEta));
			}
		}
		// Quick Check:  Only require looping if there were scopeFlights.
		if (scopeFlights.size() > 0) {
			// Sorting by minute means flights within the same minute may keep any relative order.
			Collections.sort(scopeFlights);
			for (Iterator<SimpleFlight> spltItr = scopeFlights.iterator(); spltItr.hasNext();) {
				SimpleFlight rateTimeFlight = spltItr.next();
				long thisETA = rateTimeFlight.mEta;
			traverseSlotRates:
				for (boolean slotFound = false; !slotFound; ) {
					for (sqItr = slotQ.getSlots().iterator(); sqItr.hasNext();) {
						validateSlot = sqItr.next();

						// Is the scheduled slotTimeInMillis arriving at or after the
						// flights 'eta'?
						if (validateSlot.getSlotTimeInMillis() >= thisETA) {
							// Record the slot time & eliminate it from the queue
							rateTimeFlight.mSlot = validateSlot.getSlotTimeInMillis();
							sqItr.remove();
							slotFound = true;
							break;
						} else if (validateSlot.getSlotTimeInMillis() >= earliestCTA) {
							// Already found an earlier CTA that can be assigned to this
							// flight.
							return validateSlot.getSlotTimeInMillis();
						} else {
							// Eliminate slot from queue, as it is now unavailable
							sqItr.remove();
						}
					} // END: for (SQ ITERATOR)
					// Running out of slots grows the queue; a failure to grow is reported as a
					// low-AAR condition.
					if (!slotFound) {
						// Extend the slotQ *or* if a fault occurs, it is
						// presumed that no more slots can be generated.
						try {
							slotQ.expandSlotQ();
						} catch (BadModelInputException ipmSqPp) {
							throw new BadModelInputException(
								"Due to a low AAR set for an extended time period,\n" +
								"modeling cannot be completed.\nUse of a MANUAL update is recommended.");
						}
					}
				} // END: traverseSlotRates
			} // END: for (SPLT FLT ITERATOR)
		}

		// Unable to assign CTA to a time up to the slot which would allow the
		// passing of the ECR.  Pick the next available CTA in the queue.
		boolean slotFound = false;
	traverseSlotRates:
		for (;!slotFound; ) {
			for (sqItr = slotQ.getSlots().iterator(); sqItr.hasNext();) {
				validateSlot = sqItr.next();
				// Unlike the loop above, the found slot stays in the queue.
				if (validateSlot.getSlotTimeInMillis() >= earliestCTA) {
					// Keep slot in queue & return the CTA arrival time
					slotFound = true;
					break;
				} else {
					// Eliminate slot from queue, as it is now unavailable
					sqItr.remove();
				}
			} // END: for (SQ ITERATOR)
			if (!slotFound) {
				// Extend the slotQ *or* if a fault occurs, it is
				// presumed that no more slots can be generated.
				try {
					slotQ.expandSlotQ();
				} catch (BadModelInputException ipmSqPp) {
					throw new BadModelInputException(
						"Due to a low AAR set for an extended time period,\n" +
						"modeling cannot be completed.\nUse of a MANUAL update is recommended.");
				}
			}
		} // End: traverseSlotRates

		// Holds the slot that ended the loop, since the loop only exits with slotFound set.
		return validateSlot.getSlotTimeInMillis();
	}

	private class SimpleFlight implements Comparable<SimpleFlight> {
		public long mEta = 0L;
		public long mSlot = FlightTime.BAD_TIME_IN_MILLIS;

		public SimpleFlight(long eta) {
			mEta = eta;
		}
		// Ordering by ETA, compared in whole minutes
		public int compareTo(SimpleFlight other) {
			// Differences under a minute compare equal; the int cast assumes spreads well below
			// the int range in minutes.
			return (int)((mEta - other.mEta) / 60000L);
		}
	}
}
