/*
 * Models a ground delay program for one arrival element, driven by a GdpParam. It holds the
 * airport's write lock while it does the following: it clears and reassigns the exemption status
 * of every arrival flight, splits the included flights into an exempt queue and a non-exempt
 * queue, and gives each flight the first available slot at or after its lower-bound CTA. From
 * those slots it sets CTA, CTD, ETA and ETD. For the AFP and RBS2 operation types it then
 * compresses open slots and runs a post-processing pass, held in GDPPostProc, which moves flights
 * whose slot lies before their earliest arrival. Flight records, the slot queue, the open-slot
 * queue and the airport's unassigned slot list are all changed in place. Statistics go into
 * ProgSyno objects except on a power run.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.airport.FlightQueue;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.BadOpenSlotException;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.PopupQueue;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.algorithm.util.SlotQueue;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Extends Compression, from which it inherits mExemptQ, mNonExemptQ, mAirport, mSavedApt,
 * mCoverData, outRangeCtlFlights and routines such as interCompress, runBlanket and
 * recoverSavedState.
 */
public class GdpAnalysis extends Compression {
	private static final long serialVersionUID = 1599373261057401869L;
	/**
	 * Static, so every instance shares it. normalGdp replaces it only when the message text
	 * changes; otherwise the same exception object is thrown again.
	 */
	private static BadModelInputException noSubableEx = null;
	
	/**
	 * Set from the control parameter in the constructor. It is replaced by setGdpParam or by
	 * modelGdp(airport, param).
	 */
	private GdpParam mGdpData;
	/**
	 * Built anew by each normalGdp run and null before the first run. getProgUnassignedSlots,
	 * updateAirportUnassignedSlots and the post-processing pass all read it.
	 */
	private SlotQueue mSlotQ;
	private final ProgSyno mRbsStats = new ProgSyno();
	/**
	 * Created only for the AFP and RBS2 operation types, so getPostProcInfo returns null after any
	 * other run type.
	 */
	private GDPPostProc postProc;
	/**
	 * Assigned in createGdpQs only when the parameters are UDP. It is not cleared when they are
	 * not, so the callers test it for null before use.
	 */
	private PopupQueue popupQ;
	/**
	 * Null when neither purge-before nor purge-after revision is set, and an empty list when no
	 * flight matches.
	 */
	private List<FSMFlightRecord> purgedFlights;
	/**
	 * Rebuilt by assignCta. It holds the slots of this run's flights that lie after the program
	 * end time; updateAirportUnassignedSlots drops one equal slot for each of them.
	 */
	private List<SlotInfo> spillOverQ;
	
	public GdpAnalysis(ArrivalAirport airport, GdpParam param) {
		super(airport, param);

		// The cast depends on the control parameter being the GdpParam passed to the superclass
		// constructor.
		mGdpData = (GdpParam) getControlParam();
	}
	
	public GdpParam getGdpParam() {
		return mGdpData;
	}

	public void setGdpParam(GdpParam param) {
		mGdpData = param;
	}

	public List<FSMFlightRecord> getNonExemptQ() {
		return mNonExemptQ;
	}
	
	public List<FSMFlightRecord> getExemptQ() {
		return mExemptQ;
	}
	
	public ProgSyno getRbsInfo() {
		return mRbsStats;
	}

	public ProgSyno getPostProcInfo() {
		// Null until a run of type AFP or RBS2 has created the post-processor.
		return postProc != null ? postProc.getPostProcInfo() : null;
	}

	public List<FSMFlightRecord> getPurgedFlights() {
		return purgedFlights;
	}
	
	@Override
	public void runModel() throws BadModelInputException {
		modelGdp();
	}

	@Override
	public int getUnrecoverableDelay() {
		// Works on copies of the non-exempt queue, so the blanket run cannot disturb the modeled
		// flights.
		List<FSMFlightRecord> flights = cloneFlightList(mNonExemptQ);
		long time = mGdpData.getAssumedCnxTime();
		
		// When the assumed time is unset, the program start time is used as the time the blanket
		// starts from.
		if (time == FlightTime.BAD_TIME_IN_MILLIS) {
			time = mGdpData.getStartTimeInMillis();
		}
		
		// The delay that runBlanket leaves on the copied flights is what computeUnrecoverableDelay
		// reads.
		runBlanket(flights, time, -999, true, true);
		return computeUnrecoverableDelay(flights);
	}

	public void modelGdp(ArrivalAirport airport, GdpParam gdpParam) throws BadModelInputException {
		mAirport = airport;
		mGdpData = gdpParam;
		
		modelGdp();
	}
	
	public void modelGdp() throws BadModelInputException {
		// Links the parameter back to this model before any modeling step runs.
		mGdpData.setAssociatedModel(this);
		
		// The write lock covers the whole run. The finally block releases it even when gdpProc
		// throws BadModelInputException or BadOpenSlotException.
		mAirport.acquireWriteLock();
		
		try {
			gdpProc();
		} finally {
			mAirport.releaseWriteLock();
		}
	}

	/**
	 * Recomputes exemption status only, under the same lock. No queues or slots are built.
	 */
	public void modelGDPExemption() {
		mAirport.acquireWriteLock();
		
		try {
			assignExemptStatus();
		} finally {
			mAirport.releaseWriteLock();
		}
	}
	
	/**
	 * The order matters. preProcesses sets the last GDP end time, which both assignExemptStatus
	 * and createGdpQs read. Purging happens before exemption, so purged flights are already
	 * handled when statuses are assigned.
	 */
	protected void gdpProc() throws BadModelInputException {
		preProcesses();
		
		// A null return means purging is off; an empty list means nothing lay outside the time
		// frame.
		purgedFlights = findPurgeFlightsOutTimeFrame();
		
		if (purgedFlights != null && purgedFlights.size() > 0) {
			purgeFlights(purgedFlights);
		}
		
		assignExemptStatus();
		normalGdp();
	}
	
	private void preProcesses() {
		mGdpData.clearUnusedRates();
		
		GdpParam lastGdp = null;
		ArrivalAirport airport = getAirport();
		
		// A previous program end is taken only when the airport's GDP parameter flag is ACTUAL.
		// Otherwise BAD_TIME_IN_MILLIS marks that there was no earlier program, and later steps
		// test for that marker.
		if (airport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			lastGdp = (GdpParam) airport.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
		}
		
		if (lastGdp != null) {
			mGdpData.setLastGdpEndTime(lastGdp.getEndTimeInMillis());
		} else {
			mGdpData.setLastGdpEndTime(FlightTime.BAD_TIME_IN_MILLIS);
		}
	}	

	protected void normalGdp() throws BadModelInputException {
		int gdpType = mGdpData.getOperationType();
		Collection<String> carriers = mGdpData.getOverrideCarriers();
		List<FSMFlightRecord> compQ = new ArrayList<FSMFlightRecord>();
		// In DAS delay mode, cancelled flights are not specially unlinked in the final loop, and
		// no unassigned slots are gathered.
		boolean checkUnassignedSlots = (mGdpData.getDelayMode() != BaseParam.DelayMode.DAS);
		
		mRbsStats.setElementName(mAirport.getElementName());
		
		// Operation type AFP selects the AFP labels and RBS2 selects RBS++. Both of these run the
		// compression stage after RBS.
		if (gdpType == AFP) {
			mRbsStats.setOperationType("AFP/RBS");
		}
		else if (gdpType == RBS2) {
			mRbsStats.setOperationType("RBS++/RBS");
		}
		else  {
			mRbsStats.setOperationType("RBS/RBS");		
		}
		
		mRbsStats.setDataTime(mGdpData.getDataTimeInMillis());
		
		SysInfo.logEvent(2, "Enter Normal GDP for " + mAirport.getElementName() + ".");
		
		// For AFP and RBS2 the override carriers are emptied while the queues and
		// before-statistics are built. They are restored only around updateSlotHoldStatus, emptied
		// again, and restored once more before compression.
		if (gdpType == RBS2 || gdpType == AFP) {
			mGdpData.setOverrideCarriers(new ArrayList<String>());
		}
		
		mGdpData.deriveBigTimeInMillis();

		createGdpQs();
		
		// The shared NO_INCLUDED_FLIGHTS exception ends the run when neither queue has any flight.
		if ((mNonExemptQ.size() == 0) && (mExemptQ.size() == 0)) {
			SysInfo.logEvent(64, "No included flights in specified GDP period.");
			throw BadModelInputException.NO_INCLUDED_FLIGHTS;
		}

		// For a single carrier (anything other than ALL, compared without case), the run stops
		// when no included flight in either queue has its sub flag set.
		if (!mGdpData.getInCarrier().equalsIgnoreCase("ALL") && noSubableFlights()) {
			String msg = "No sub-able flights for " + mGdpData.getInCarrier() + " in included flights.";
			
			SysInfo.logEvent(64, msg);
			
			if ((noSubableEx == null) || !noSubableEx.getMessage().equals(msg)) {
				noSubableEx = new BadModelInputException(msg);
			}
			
			throw noSubableEx;
		}

		setPreOperationStatus();
		
		// Before-statistics are skipped on a power run. The matching after-statistics near the end
		// are skipped as well.
		if (!mGdpData.isPowerrun()) { 
			mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mGdpData.getEndTimeInMillis(), false, CoverData.BEFORE, mAirport);
			mRbsStats.calProgStats(mAirport, mGdpData.getStartTimeInMillis(), mGdpData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 0);
			
			if (popupQ != null) {
				mRbsStats.setB4PopFlights(popupQ);
			}
		}
		
		if (gdpType == RBS2 || gdpType == AFP) {
			mGdpData.setOverrideCarriers(carriers);
		}

		updateSlotHoldStatus();
		
		if (gdpType == RBS2 || gdpType == AFP) {
			mGdpData.setOverrideCarriers(new ArrayList<String>());
		}
		
		releaseACSDelay();

		// The slot queue is built only after releaseACSDelay, so the released exempt flights
		// search from their new lbCta and in their re-sorted order.
		mSlotQ = new SlotQueue(mGdpData, mAirport);
		
		mGdpData.updateCumulativeTimes(mAirport);

		// Exempt flights are placed first, so they take slots before any non-exempt flight
		// searches the same queue.
		assignSlots(mExemptQ, mSlotQ);
		assignSlots(mNonExemptQ, mSlotQ);
		// assignCta also removes EXCLUDED flights from mExemptQ, so compQ, built next, never
		// contains them.
		assignCta();

		compQ.addAll(mExemptQ);
		compQ.addAll(mNonExemptQ);

		// Earliest times must be raised before assignOpenSlot compares each slot time with the
		// earliest arrival.
		adjustEarliestTimes(compQ);
		assignOpenSlot(compQ);
		
		if (!mGdpData.isPowerrun()) {
			mRbsStats.calProgStats(mAirport, mGdpData.getStartTimeInMillis(), mGdpData.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 1);
			
			if (mGdpData.getDelayMode() != BaseParam.DelayMode.DAS) {
				mRbsStats.addUnaasignedSlots(getProgUnassignedSlots());
			}
		}

		if (gdpType == RBS2 || gdpType == AFP) {
			ProgSyno compInfo = getCompInfo();
			compInfo.setElementName(mAirport.getElementName());
			
			if (gdpType == AFP) {
				compInfo.setOperationType("AFP/COMP");
			}
			else {
				compInfo.setOperationType("RBS++/COMP");
			}
			
			compInfo.setDataTime(mGdpData.getDataTimeInMillis());
			
			mGdpData.setOverrideCarriers(carriers);
			
			// The only difference between the two lists: with true, cancelled flights whose slot
			// hold is "Y" are left out; with false they are kept.
			List<FSMFlightRecord> allOsQ = createOpenSlotQ(true);
			List<FSMFlightRecord> osQ = createOpenSlotQ(false);
			List<FSMFlightRecord> fltQ = createGdpCompFltQ();
			
			// Compression runs only when there is at least one open slot and at least one
			// candidate flight. Otherwise only post-processing follows.
			if (allOsQ.size() > 0 && fltQ.size() > 0) {
				if (!mGdpData.isPowerrun()) {
					compInfo.calCompStats(mAirport, fltQ, osQ, 0);
					
					if (popupQ != null) {
						compInfo.setB4PopFlights(popupQ);
					}
				}

				int moveup = mGdpData.getMinMoveup();
				
				// Compress with a minimum move-up of one slot, then restore the setting
				mGdpData.setMinMoveup(1);
				interCompress(allOsQ, fltQ, osQ, popupQ);
				mGdpData.setMinMoveup(moveup);
				
				if (!mGdpData.isPowerrun()) {
					compInfo.calCompStats(mAirport, fltQ, osQ, 1);
					
					if (popupQ != null) {
						compInfo.addModifiedFlights(popupQ.getModifiedFlights());
						popupQ.clearModifiedFlights();
					}
					
					if (mGdpData.getDelayMode() != BaseParam.DelayMode.DAS) {
						compInfo.addUnaasignedSlots(getProgUnassignedSlots());
					}
				}
			}

			// Post-processing runs for AFP and RBS2 even when compression was skipped.
			postProc = new GDPPostProc(popupQ);
			postProc.runPostProc();
		}

		Iterator<FSMFlightRecord> itr = compQ.iterator();
		// Slots later than the ADL end time are pulled back to it in the loop below.
		long relaxtime = mGdpData.getADLEndTime().getTimeInMillis();
		
		while (itr.hasNext()) {
			FSMFlightRecord flight = itr.next();
			
			if (flight.isPopupHolderFlight()) {
				continue;
			}
			
			if (checkUnassignedSlots && flight.isFltCancelled() && !flight.getSubFlag()) {
				/*
				 * Exemption can happen with cancelled flights when swap is on. An unassigned slot
				 * will be created for and it will be wrong.
				 */
				flight.getSlotInfo().setAssociatedFlight(null);
				recoverSavedState(flight);
			} else {
				// Example: if relaxtime is 18:00 and the slot is 18:15, the old slot is unlinked
				// and a copy is attached with its id changed for 18:00. CTA and ETA become 18:00,
				// CTD becomes 18:00 minus ETE when it may be changed, and the flight is recorded
				// as out of range.
				if (flight.getSlotInfo().getSlotTimeInMillis() > relaxtime) {
					flight.getSlotInfo().setAssociatedFlight(null);										
					flight.setASLOT(new SlotInfo(flight.getSlotInfo()));
					modifySlotId(flight, relaxtime);
					flight.setCTA(relaxtime);
					
					if (flight.mayModifyCTD()) {
						flight.setCTD(relaxtime - flight.getEteInMillis());
					}
					
					flight.setETA(relaxtime);
					outRangeCtlFlights.add(flight);
				}
				
				/*
				 * If exempted, the program delay will not be reset in assignExemptStatus probably because
				 * the actual CTA, ETA, CTD, ETD times reset will be reset in this stage. Therefore, a safe thing
				 * to do is to update program delay here.
				 */
				flight.updateProgramDelay(mAirport);
			}
		}

		// The airport's unassigned slot list must be rebuilt before the cover data reads it in
		// computeUnassignedSlotCount.
		updateAirportUnassignedSlots();

		if (!mGdpData.isPowerrun()) { 
			mCoverData.loadAirportData(this);
		}
		
		// The after-statistics are computed even on a power run, unlike the other statistics
		// calls.
		mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, mGdpData.getEndTimeInMillis(), false, CoverData.AFTER, mAirport);

		if (gdpType != AFP) {
			// Change the GS flights control type to GDP for delay calculation later.
			for (FSMFlightRecord flight : mNonExemptQ) {
				if (flight.getCtlType().equalsIgnoreCase("GS")) {
					flight.setCtlType("GDP");
				}
			}
		}
		
		/*
		 * An update in model may change a CTA/CTD but misses the ETA/ETD. This corrects it.
		 */
		updateEstimatedTimes();
		
		if (!mGdpData.isPowerrun()) {
			mCoverData.constructFadtData(this);
			mCoverData.computeUnassignedSlotCount(mAirport.getUnassignedSlotList());
			mGdpData.setReportTime(mCoverData.getReportTimeInMillis());
		}
		
		// Remove-cancelled flights are purged last, after every statistic has been computed.
		purgeRMFlights();
		
		SysInfo.logEvent(2, "Normal GDP Finished.");
	}
	
	@Override
	protected List<SlotInfo> getProgUnassignedSlots() {
		List<SlotInfo> progUnassignedSlots = mSlotQ.getProgUnassignedSlotList();
		
		if (progUnassignedSlots.size() > 0) {
			Collections.sort(progUnassignedSlots);
		}
		
		return progUnassignedSlots;
	}
	
	@Override
	protected void updateProgUnassignedSlots(List<SlotInfo> unassignedSlots) {
		// Does nothing here. The airport's unassigned slot list is instead rebuilt by
		// updateAirportUnassignedSlots.
		return;
	}
	
	/**
	 * Collects the flights that this element controls, exempt ones first, and passes them to the
	 * list overload.
	 */
	protected void updateEstimatedTimes() {
		List<FSMFlightRecord> eflights = new ArrayList<FSMFlightRecord>();
		String elem = mAirport.getElementName();
		
		for (FSMFlightRecord flight : mExemptQ) {
			if (flight.getCtlElem().equals(elem)) {
				eflights.add(flight);
			}
		}
		
		for (FSMFlightRecord flight : mNonExemptQ) {
			if (flight.getCtlElem().equals(elem)) {
				eflights.add(flight);
			}
		}
		
		updateEstimatedTimes(eflights);
	}
	
	/**
	 * Does nothing here. runPostProc calls it only for an initial AFP.
	 */
	protected void recoverVSFlights() {
		return;
	}
	
	private boolean isInitialAFP() {
		// True for an airspace element whose GDP parameter flag is not ACTUAL. Callers use it to
		// keep dropped-out but not cancelled flights.
		return mAirport.isAirspace() && !mAirport.getGdpParamFlag().equals(ArrivalAirport.ParamType.ACTUAL);
	}
	
	/**
	 * Returns false as soon as any flight in either queue has its sub flag set. With both queues
	 * empty it returns true, but normalGdp has already thrown in that case.
	 */
	private boolean noSubableFlights() {
		for (FSMFlightRecord flt : mExemptQ) {
			if (flt.getSubFlag()) {
				return false;
			}
		}
		
		for (FSMFlightRecord flt : mNonExemptQ) {
			if (flt.getSubFlag()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Rebuilds the airport's unassigned slot list. In DAS mode the list is only cleared.
	 */
	private void updateAirportUnassignedSlots() {
		FlightTime updateTime = mAirport.getUpdateTime();
		
		if (mGdpData.getDelayMode() == BaseParam.DelayMode.DAS) {
			mAirport.getUnassignedSlotList().clear();
			return;
		}
		
		long runStart = mGdpData.getStartTimeInMillis();
		long runEnd = mGdpData.getEndTimeInMillis();
		long startTime = -1;
		long endTime = -1;
		
		// Truncates the update time to the hour and steps back one hour. Example: an update at
		// 14:37:20 gives 13:00, which is the window start unless purge-before revision selects the
		// run start.
		updateTime.clear(Calendar.MILLISECOND);
		updateTime.clear(Calendar.SECOND);
		updateTime.clear(Calendar.MINUTE);

		updateTime.add(Calendar.HOUR_OF_DAY, -1);
		
		if (mGdpData.purgeBeforeRevision()) {
			startTime = runStart;
		} else {
			startTime = updateTime.getTimeInMillis();
		}

		// Adding 37 hours to the 13:00 start gives 02:00 two days later, 36 hours past the
		// truncated update hour, unless purge-after revision selects the run end.
		updateTime.add(Calendar.HOUR_OF_DAY, 37);
		
		if (mGdpData.purgeAfterRevision()) {
			endTime = runEnd;
		} else {
			endTime = updateTime.getTimeInMillis();
		}
		
		List<SlotInfo> newSlota = new ArrayList<SlotInfo>();
		
		// Keeps existing slots that lie outside the run period but inside the window. Slots inside
		// the run period are dropped, because this run supplies its own.
		for (SlotInfo slot : mAirport.getUnassignedSlotList().getSlotList()) {
			long slotTime = slot.getSlotTimeInMillis();
			
			if (slotTime >= runStart && slotTime <= runEnd) {
				continue;
			}

			if (slotTime < startTime || slotTime > endTime) {
				continue;
			}

			newSlota.add(slot);
		}
		
		// A remove-cancelled flight whose slot lies after the run end and no later than the window
		// end gives up a clone of its slot.
		for (FSMFlightRecord flight : mAirport.getArrFltQ().getFlights()) {
			long slotTime = flight.getSlotInfo().getSlotTimeInMillis();
			
			if (flight.isFltRemoveCancelled() && slotTime != FlightTime.BAD_TIME_IN_MILLIS && slotTime > runEnd && slotTime <= endTime) {
				newSlota.add((SlotInfo) flight.getSlotInfo().clone());
			}
		}

		// Each spill-over slot removes at most one equal slot from the new list, since that time
		// is held by a flight of this run.
		if (spillOverQ.size() > 0 && newSlota.size() > 0) {
			for (SlotInfo spillover : spillOverQ) {
				boolean diff = true;
				
				Iterator<SlotInfo> itr = newSlota.iterator();
				
				while (itr.hasNext() && diff) {
					SlotInfo slot = itr.next();
					
					if (spillover.equals(slot)) {
						diff = false;
						itr.remove();
					}
				}
			}
		}
		
		// Adds the program's unassigned slots from the slot queue.
		newSlota.addAll(mSlotQ.getProgUnassignedSlotList());
		
		// Slots of popup holder flights are unlinked from their holder and added unless an equal
		// slot is already present.
		if (mGdpData.isUDP()) {
			for (FSMFlightRecord popup : popupQ.getPopupFlights()) {
				SlotInfo slot = popup.getSlotInfo();

				slot.setAssociatedFlight(null);
				
				if (!newSlota.contains(slot)) {
					newSlota.add(slot);
				}
			}
		}
		
		// The list is cleared even when no new slots remain.
		mAirport.getUnassignedSlotList().clear();
		
		if (newSlota.size() > 0) {
			Collections.sort(newSlota);
			
			// A final filter keeps only slots inside the cumulative program window.
			startTime = mGdpData.getCumulativeStartTimeInMillis();
			endTime = mGdpData.getCumulativeEndTimeInMillis();
			
			Iterator<SlotInfo> itr = newSlota.iterator();
			
			while (itr.hasNext()) {
				SlotInfo slot = itr.next();
				long slotTime = slot.getSlotTimeInMillis();

				if (slotTime < startTime || slotTime > endTime) {
					itr.remove();
				}
			}

			mAirport.getUnassignedSlotList().addSlots(newSlota);
		}
	}
	
	/**
	 * Releases the held delay of exempted flights that are not controlled by the control element,
	 * an AFP or a CTOP, so that their slots become available to the other flights in the program.
	 */
	private void releaseACSDelay() {
		List<FSMFlightRecord> fltq = new ArrayList<FSMFlightRecord>();
		
		if (mExemptQ.size() <= 0) {
			return;
		}
		
		for (FSMFlightRecord flight : mExemptQ) {
			// Flights exempt by the control element, by an AFP or by a CTOP are tested first. A
			// flight that also carries one of the other statuses is therefore never released.
			if (flight.isExempt(ExemptStatus.BY_CTL_ELEMENT) || flight.isExempt(ExemptStatus.BY_AFP) || flight.isExempt(ExemptStatus.BY_CTOP)) {
				continue;
			} else if (flight.isExempt(ExemptStatus.BY_DEP_AIRPORT) || flight.isExempt(ExemptStatus.BY_ARR_AIRPORT) || 
					flight.isExempt(ExemptStatus.BY_FACILITY) || flight.isExempt(ExemptStatus.BY_SPECIFIC) ||
					flight.isExempt(ExemptStatus.BY_DISTANCE)) {
				long slotTime = flight.getSlotTimeInMillis();
				
				// A flight is released only if it has a slot, is not cancelled, and has a CTD
				// after the exempt time.
				if (slotTime != FlightTime.BAD_TIME_IN_MILLIS && !flight.isFltCancelled() && flight.getCTDInMillis() > mGdpData.getExemptTimeInMillis()) {
					fltq.add(flight);
				}
			}
		}
		
		if (fltq.size() <= 0) {
			return;
		}
		
		// runBlanket restarts the released flights from the exempt time. Their new ETA then
		// becomes the lower bound for slot assignment.
		runBlanket(fltq, mGdpData.getExemptTimeInMillis(), -999, false, true);
		
		/*
		 * The released flights get their lbCta from the new ETA, and the exempt queue is re-sorted
		 * because runBlanket changes the order of the released flights.
		 */
		for (FSMFlightRecord flight : fltq) {
			flight.setLbCta(flight.getETAInMillis());
		}
		
		// Uses the same ETA, IGTA, BETD order that createGdpQs used for the exempt queue.
		FsmFltComparator comparator = new FsmFltComparator(new int [] { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD });
		
		if (mExemptQ.size() > 0) {
			Collections.sort(mExemptQ, comparator);
		}
	}
	
	/**
	 * Walks the airport's open-slot flights and returns the open-slot records, not the arrival
	 * records, sorted by ERTA, slot and BETA. Each record is kept only if its arrival flight has a
	 * slot held by this element, is not DAS controlled and is not remove-cancelled, and passes the
	 * dropout, cancel-hold and compliance rules below.
	 */
	private List<FSMFlightRecord> createOpenSlotQ(boolean useAllFlights) {
		List<FSMFlightRecord> osQ = new ArrayList<FSMFlightRecord>();
		CompParam.CompRule complianceStatus = mGdpData.getCompRule();
		long startTime = mGdpData.getDataTimeInMillis();
		String elementName = mAirport.getElementName();
		ArrFlightQueue arrQ = mAirport.getArrFltQ();
		boolean alwaysInclude = isInitialAFP();
		// When the last CTA is compressed, the window reaches to the big time instead of the
		// program end.
		long endTime = mGdpData.isCompressLastCTA() ? mGdpData.getBigTimeInMillis() : mGdpData.getEndTimeInMillis();
		
		for (FSMFlightRecord osFlight : mAirport.getOsFltQ().getFlights()) {
			FSMFlightRecord flight = arrQ.getFlight(osFlight);
			
			// An open slot with no matching arrival flight is logged and skipped.
			if (flight == null) {
				SysInfo.logEvent(128, "Cannot find open slot flight " + osFlight.getEtmsID() + " in the arrivals!");
				continue;
			}
			
			// The ETA window is tested on the open-slot record, while every other test uses the
			// arrival record.
			long eta = osFlight.getETAInMillis();
			
			if (flight.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS && 
					flight.getCtlElem().equals(elementName) && !flight.getCtlType().equals("DAS") &&
					!flight.isFltRemoveCancelled() && (!flight.isFltDropoutNotCancelled() || alwaysInclude) &&
					(eta >= startTime && eta <= endTime) &&
					!(flight.isFltCancelled() && useAllFlights && flight.getSlHold().equals("Y")) && 
					(flight.isGmUser() || flight.getCdmMbr() || complianceStatus != CompParam.CompRule.MEMBER_ONLY)) {
				osQ.add(osFlight);
			}
		}

		FsmFltComparator comparator = new FsmFltComparator(new int[] { FsmFltComparator.BY_ERTA, FsmFltComparator.BY_SLOT, FsmFltComparator.BY_BETA });
		
		if (osQ.size() > 0) {
			Collections.sort(osQ, comparator);
		}

		return osQ;
	}	
	
	/**
	 * Candidates for compression are flights that have not departed, are not cancelled and are not
	 * dropped out, have a slot of this element, and have an ETA at or after the data time.
	 * Exemption by the control element keeps a flight out. Each candidate's lbCtd is set to its
	 * earliest departure as a side effect, and the list is sorted by ETA, IGTA and BETD.
	 */
	private List<FSMFlightRecord> createGdpCompFltQ() {
		List<FSMFlightRecord> fltQ = new ArrayList<FSMFlightRecord>();
		long startTime = mGdpData.getDataTimeInMillis();
		FlightTime updateTime = mAirport.getUpdateTime();
		String elementName = mAirport.getElementName();
		
		updateTime.clear(Calendar.SECOND);
		updateTime.clear(Calendar.MILLISECOND);
		
		for (FSMFlightRecord fltRecord : mAirport.getArrFltQ().getFlights()) {
			if (fltRecord.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS && fltRecord.getSlotInfo().getElementName().equalsIgnoreCase(elementName) && 
					!fltRecord.hasDeparted() && !fltRecord.isFltCancelled() && !fltRecord.getCtlType().equals("DAS") && 
					fltRecord.getETAInMillis() >= startTime && !fltRecord.isFltDropout() && !fltRecord.getExemptStatus().isExempt(ExemptStatus.BY_CTL_ELEMENT)) {
				fltRecord.setLbCtd(fltRecord.getEarliestDzInMillis());
				fltQ.add(fltRecord);
			}
		}

		FsmFltComparator comparator = new FsmFltComparator(new int[] { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD });
		
		if (fltQ.size() > 0) {
			Collections.sort(fltQ, comparator);
		}
		
		return fltQ;
	}
	
	// Raises earliest times that lie before the earliest CTD, so that no pre-earliest takeoff time
	// is used for the open slot time calculation.
	private void adjustEarliestTimes(List<FSMFlightRecord> flist) {
		// ETDs come from the saved copy of the airport, so they reflect the times from before
		// modeling.
		ArrFlightQueue arrQ = mSavedApt.getArrFltQ();
		long earliestCTD = mGdpData.getEarliestCtdInMillis();
		
		for (FSMFlightRecord flight : flist) {
			if (!flight.isFltCancelled() && !flight.isFltDropout() && !flight.isPopupHolderFlight()) {
				long dz = flight.getEarliestDzInMillis();
				long etd = arrQ.getFlight(flight).getETDInMillis();
				
				// Example: earliestCTD is 10:00, dz is 09:40 and ETE is 90 minutes. A non-exempt
				// flight gets dz 10:00 and az 11:30. An exempt flight whose saved ETD is 09:50
				// gets max(09:40, 09:50), which is 09:50, and az 11:20.
				if (dz < earliestCTD) {
					if (flight.isNotExempt() || etd >= earliestCTD) {
						flight.setEarliestDz(earliestCTD);
						flight.setEarliestAz(earliestCTD + flight.getEteInMillis());
					} else {
						long time = Math.max(dz, etd);
						
						flight.setEarliestDz(time);
						flight.setEarliestAz(time + flight.getEteInMillis());
					}
				}
			}
		}
	}
		
	/**
	 * Cancelled and dropped-out flights build an open slot. A live flight whose slot lies before
	 * its earliest arrival gets a virtual open slot. Any other live flight loses its existing
	 * open-slot record. Popup holder flights are skipped.
	 */
	private void assignOpenSlot(List<FSMFlightRecord> flist) {
		FlightQueue osFlights = mAirport.getOsFltQ();
		boolean alwaysInclude = isInitialAFP();
		
		for (FSMFlightRecord fltRecord : flist) {
			if (fltRecord.isPopupHolderFlight()) {
				continue;
			}
			
			if (fltRecord.isFltCancelled() || fltRecord.isFltDropout()) {
				updateOpenSlot(fltRecord, true, alwaysInclude);
			} else {
				if (fltRecord.getSlotTimeInMillis() < fltRecord.getEarliestAzInMillis()) {
					updateOpenSlot(fltRecord, false, false);
				} else {
					FSMFlightRecord osFlight = osFlights.getFlight(fltRecord);
					
					if (osFlight != null) {
						osFlights.removeFlight(osFlight);
					}
				}
				
				// Program delay is recomputed only for flights that are neither cancelled nor
				// dropped out.
				fltRecord.updateProgramDelay(mAirport);
			}
		}
	}
	
	/**
	 * Delegates to the airport. When no open slot is being built, it stamps the returned open-slot
	 * record's OCTA with the flight's slot time.
	 */
	private void updateOpenSlot(FSMFlightRecord fltRecord, boolean buildOpenSlot,
			boolean alwaysInclude) {
		try {
			FSMFlightRecord openSlotFlight = 
				mAirport.updateOpenSlot(fltRecord, buildOpenSlot, alwaysInclude);
			
			if (!buildOpenSlot && openSlotFlight != null) {
				openSlotFlight.setOCTA(fltRecord.getSlotTimeInMillis());
			}
		} catch (NullPointerException e) {
			StringBuffer buff = new StringBuffer();
			
			buff.append("Invalid data has caused an error when modeling the program.\n\n");
			buff.append("ACID: ").append(fltRecord.getACID()).append('\n');
			buff.append("ADL Time: ").append(mAirport.getUpdateTime()).append('\n');
			
			if (mAirport.isAirspace()) {
				buff.append("IENTRY: ").append(fltRecord.getIGTA()).append('\n');
				buff.append("BENTRY: ").append(fltRecord.getBETA()).append('\n');
				buff.append("ENTRY: ").append(fltRecord.getETA()).append('\n');
			} else {
				buff.append("IGTA: ").append(fltRecord.getIGTA()).append('\n');
				buff.append("BETA: ").append(fltRecord.getBETA()).append('\n');
				buff.append("ETA: ").append(fltRecord.getETA()).append('\n');
			}
			
			buff.append("\nRecommend exempting the flight and remodeling.");
			
			// Thrown without a throws clause, so it is unchecked and passes up through
			// assignOpenSlot and normalGdp to the caller of modelGdp.
			throw new BadOpenSlotException(buff.toString());
		}
	}
	
	/**
	 * Turns each assigned slot into controlled times. Exempt flights use their slot time directly.
	 * Non-exempt flights use the slot time capped by the maximum delay. Both record slots that lie
	 * after the program end in spillOverQ.
	 */
	private void assignCta() {
		long endTime = mGdpData.getEndTimeInMillis();
		String ctrlType = (mGdpData.getOperationType() == AFP ? 
				"AFP" : "GDP"); 
		
		spillOverQ = new ArrayList<SlotInfo>();
		
		for (Iterator<FSMFlightRecord> itr = mExemptQ.iterator(); itr.hasNext(); ) {
			FSMFlightRecord fltRecord = itr.next();
			
			// EXCLUDED flights give up their slot and leave mExemptQ here, so they never reach
			// compQ or the open-slot steps.
			if (fltRecord.isExempt(ExemptStatus.EXCLUDED)) {
				fltRecord.getSlotInfo().setAssociatedFlight(null);
				fltRecord.setASLOT(new SlotInfo());

				itr.remove();
				
				continue;
			}
			
			long ete = fltRecord.getEteInMillis();
			long slotTime = fltRecord.getSlotTimeInMillis();
			// Example: a slot at 15:20 with an ETE of 2 hours gives a CTD of 13:20.
			long ctd = slotTime - ete;
			
			fltRecord.setCTA(slotTime);
			
			if (fltRecord.mayModifyCTD()) {
				fltRecord.setCTD(ctd);
			}

			// The original CTA and CTD are written only while unset, so an earlier run's values
			// are kept.
			if (fltRecord.getOCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
				fltRecord.setOCTA(slotTime);
				fltRecord.setOCTD(ctd);
			}
			
			SlotInfo slot = fltRecord.getSlotInfo();
			
			if (slot.getSlotTimeInMillis() > endTime) {
				spillOverQ.add(slot);
			}
			
			// Flights exempt by the control element keep their existing control type, element and
			// delay flags.
			if (!fltRecord.getExemptStatus().isExempt(ExemptStatus.BY_CTL_ELEMENT)) {
				fltRecord.setCtlType(ctrlType);
				fltRecord.setCtlElem(mAirport.getElementName());
				fltRecord.setCtlPrgm(mAirport.getElementName());
				fltRecord.setFltNormal(false);

				if (ctrlType.equals("AFP")) {
					fltRecord.setFltAfpDelayed(true);
				} else {
					fltRecord.setFltGdpDelayed(true);
				}
			}
		}
		
		// The maximum delay is stored in minutes. Example: with 180 minutes, a BETA of 12:00 and a
		// post-GDP ETA of 15:30, the delay is 210 minutes, so the CTA is capped at 15:00 and the
		// slot id is changed for 15:00.
		long maxDelay = mGdpData.getMaxDelay() * 60000;
		
		for (Iterator<FSMFlightRecord> itr = mNonExemptQ.iterator(); itr.hasNext(); ) {
			FSMFlightRecord fltRecord = itr.next();

			long ete = fltRecord.getEteInMillis();
			// The post-GDP ETA was set by assignSlots to the time of the slot the flight took.
			long cta = fltRecord.getPostGdpEtaInMillis();
			long betaTime = fltRecord.getBETAInMillis();
			
			long delay = cta - betaTime;
			
			if (delay > maxDelay) {
				cta = betaTime + maxDelay;
				modifySlotId(fltRecord, cta);
			}
			
			long ctd = cta - ete;
			
			if (fltRecord.getOCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
				fltRecord.setOCTA(cta);
				fltRecord.setOCTD(ctd);
			}
			
			fltRecord.setCTA(cta);
			
			if (fltRecord.mayModifyCTD()) {
				fltRecord.setCTD(ctd);
			}
			
			// A delayed flight's open-slot record is removed only once its CTA reaches its
			// earliest arrival.
			if (fltRecord.isFltDelayed()) {
				FSMFlightRecord osFlight = 
					mAirport.getOsFltQ().getFlight(fltRecord.getEtmsID(), 
							fltRecord.getORIG(), fltRecord.getDEST(), fltRecord.getIGTDInMillis());

				if (osFlight != null && cta >= fltRecord.getEarliestAzInMillis()) {
					mAirport.getOsFltQ().removeFlight(osFlight);
				}
			}

			// ETA and ETD are set for every non-exempt flight, even when CTD may not be changed.
			fltRecord.setETA(cta);
			fltRecord.setETD(ctd);

			fltRecord.setCtlElem(mAirport.getElementName());
			fltRecord.setCtlPrgm(mAirport.getElementName());
			
			// GS control is kept here. For non-AFP runs normalGdp turns it into GDP later.
			if (!fltRecord.getCtlType().equalsIgnoreCase("GS")) {
				fltRecord.setCtlType(ctrlType);
			}
			
			SlotInfo slot = fltRecord.getSlotInfo();
			
			if (slot.getSlotTimeInMillis() > endTime) {
				spillOverQ.add(slot);
			}
			
			fltRecord.setFltNormal(false);
			
			if (ctrlType.equals("AFP")) {
				fltRecord.setFltAfpDelayed(true);
			} else {
				fltRecord.setFltGdpDelayed(true);
			}
		}
	}
	
	/**
	 * Runs in two passes over the same list. The first pass handles flights exempt by the control
	 * element. The second gives every remaining flight the first available slot at or after its
	 * lbCta, growing the slot queue whenever none is found.
	 */
	private void assignSlots(List<FSMFlightRecord> flist, SlotQueue slotQ) throws BadModelInputException {
		long earliestPopSlot = mGdpData.getEarliestPopSlotTime();
		long latestSlot = mGdpData.getCumulativeEndTimeInMillis();
		long startTime = mGdpData.getStartTimeInMillis();
		
		for (Iterator<FSMFlightRecord> itr = flist.iterator(); itr.hasNext(); ) {
			FSMFlightRecord fltRecord = itr.next();
			long lastCta = fltRecord.getLbCtaInMillis();

			if (fltRecord.isExempt(ExemptStatus.BY_CTL_ELEMENT)) {
				// A control-element-exempt flight whose lbCta is before the program start simply
				// leaves the list.
				if (lastCta < startTime) {
					itr.remove();
					continue;
				}
				
				/*
				 * A flight exempted by the control element takes the first available slot at or after
				 * its lbCta out of the queue and is restored to its saved state.
				 */
				boolean diff = true;
				
				while (diff) {
					Iterator<SlotInfo> iter = slotQ.getSlots().iterator();
					
					while (iter.hasNext()) {
						SlotInfo slot = iter.next();
						long slotTime = slot.getSlotTimeInMillis();
						
						if (slot.isAvailable() && slotTime >= lastCta) {
							boolean flip = fltRecord.isExempt(ExemptStatus.BY_CTL_ELEMENT);
							
							if (flip) {
								// The slot is taken out of the queue, the flight is restored to
								// its saved state and removed from the list. It therefore never
								// searches for a slot in the second pass.
								iter.remove();
								fltRecord = recoverSavedState(fltRecord);
								
								if (fltRecord != null) {
									/*
									 * The restored exemption will remove all exemption status. So, it needs to be set again.
									 */
									fltRecord.setExemptStatus(ExemptStatus.BY_CTL_ELEMENT);
								}
								
								itr.remove();
							}
							
							diff = false;							
							break;
						}
					}
					
					// expandSlotQ may throw BadModelInputException, which ends the run.
					if (diff) {
						mSlotQ.expandSlotQ();
					}
				}
			} 
		}
		
		for (Iterator<FSMFlightRecord> itr = flist.iterator(); itr.hasNext(); ) {
			FSMFlightRecord fltRecord = itr.next();
			long lastCta = fltRecord.getLbCtaInMillis();
			boolean diff = true;
			
			while (diff) {
				// Every search starts again at the head of the queue and takes the first slot that
				// still reports itself available.
				Iterator<SlotInfo> iter = slotQ.getSlots().iterator();
				
				while (iter.hasNext()) {
					SlotInfo slot = iter.next();
					long slotTime = slot.getSlotTimeInMillis();

					if (slot.isAvailable() && slotTime >= lastCta) {
						fltRecord.setPostGdpEta(slotTime);
						fltRecord.setASLOT(slot);

						diff = false;						
						break;
					}
				}
				
				if (diff) {
					mSlotQ.expandSlotQ();
				}
			}
			
			if (fltRecord.isPopupHolderFlight()) {
				long slotTime = fltRecord.getSlotTimeInMillis();
				
				// Popup holders whose slot falls before the earliest popup slot or after the
				// cumulative end lose the slot and leave both this list and the popup queue.
				if (slotTime < earliestPopSlot || slotTime > latestSlot) {
					SlotInfo slot = fltRecord.getSlotInfo();
					
					fltRecord.setASLOT(new SlotInfo());
					slot.setAssociatedFlight(null);
					
					itr.remove();
					
					popupQ.remove(fltRecord);
				}
			}
		}
	}
	
	/**
	 * Builds mExemptQ and mNonExemptQ. Queue type 1 is exempt, sorted by ETA. Type 2 is held by
	 * this control element, sorted by slot. Type 3 is the delay queue, sorted by wheels-on.
	 * mNonExemptQ is the type 2 queue followed by the type 3 queue. Some times are swapped only
	 * for the sorts and swapped back after them.
	 */
	private void createGdpQs() {
		long oldGdpEnd = mGdpData.getLastGdpEndTime();
		List<FSMFlightRecord> ignoredList = new ArrayList<FSMFlightRecord>();
		List<FSMFlightRecord> ctlElemQ = new ArrayList<FSMFlightRecord>();
		List<FSMFlightRecord> delayQ = new ArrayList<FSMFlightRecord>();
		FsmFltComparator comparator = new FsmFltComparator();
		List<FSMFlightRecord> divTimeFlights = new ArrayList<FSMFlightRecord>();
		List<FSMFlightRecord> divSlotFlights = new ArrayList<FSMFlightRecord>();
		boolean isAirport = mAirport.getElementType().equals(ArrivalAirport.ElementType.APT);
		String elem = mAirport.getElementName();
		List<FSMFlightRecord> afpFlights = new ArrayList<FSMFlightRecord>();
		List<FSMFlightRecord> ctopFlights = new ArrayList<FSMFlightRecord>();
		
		mExemptQ = new ArrayList<FSMFlightRecord>(300);
		mNonExemptQ = new ArrayList<FSMFlightRecord>(500);
		
		for (FSMFlightRecord flight : mAirport.getArrFltQ().getFlights()) {
			if (flight.isExcluded()) {
				continue;
			}

			long wons = flight.getWheelAzInMillis();
			long eta;
			
			// Clears the post-GDP ETA, so only assignSlots sets it again.
			flight.setPostGdpEta(FlightTime.BAD_TIME_IN_MILLIS);

			// EXCLUDED comes from assignExemptStatus for flights whose only exemption is by
			// arrival. They enter the exempt queue with lbCta equal to ETA, and assignCta later
			// removes them.
			if (flight.isExempt(ExemptStatus.EXCLUDED)) {
				flight.setLbCta(flight.getETAInMillis());
				flight.setGdpQType(1);
				mExemptQ.add(flight);
				
				/*
				 * Diverted-recovery flights have their IGTA temporarily swapped with the ETA;
				 * it is swapped back after the queue is sorted.
				 */
				if (flight.isDivRecFlight() && (isAirport || flight.getCtlElem().equalsIgnoreCase(mAirport.getElementName()))) {
					flight.swapIGTAwithETA(DefaultValues.getDefaultTaxiIn());
					divTimeFlights.add(flight);
				}

				continue;
			}
			
			if (flight.isNotExempt()) {
				eta = flight.getEteInMillis();
				// A non-exempt flight's lower bound is its wheels-on time.
				flight.setLbCta(wons);

				if (flight.isDivRecFlight() && (isAirport || flight.getCtlElem().equalsIgnoreCase(mAirport.getElementName()))) {
					flight.setGdpQType(2);
					ctlElemQ.add(flight);
					
					/*
					 * Diverted-recovery flights have their IGTA temporarily swapped with the assigned slot;
					 * it is swapped back after the queues are sorted.
					 */
					flight.swapIGTAwithASLOT(DefaultValues.getDefaultTaxiIn());
					
					divSlotFlights.add(flight);
				} else if (flight.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
					/*
					 * Undelayed flights with an assigned slot go into the slot queue and carry
					 * their CTA forward as wheels-on time.
					 */
    				if (!flight.isFltAfpDelayed() && !flight.isFltCtopDelayed() && !flight.isFltGdpDelayed() && 
    						!flight.isFltGsDelayed() && !flight.isFltDasDelayed()) {
    					// Undelayed flights with a slot are sorted by their CTA, put in for the
    					// moment as wheels-on time. Being on ignoredList, they have their wheel
    					// times derived again after the sort.
    					flight.setWheelAz(flight.getCTAInMillis());
    					flight.setGdpQType(3);
    					delayQ.add(flight);
    					ignoredList.add(flight);
    				} else if (isAirport && (flight.isFltAfpDelayed() || flight.isFltCtopDelayed())) {
    					/*
    					 * Since the AFP/CTOP delayed flights will be put in slot queue, the state needs to change.
    					 */
    					flight.setFltAfpDelayed(false);
    					flight.setFltCtopDelayed(false);
    					flight.setGdpQType(3);
    					delayQ.add(flight);
    				} else {
    					if (!elem.equals(flight.getCtlElem())) {
    						/*
    						 * Flights controlled by another element get their slot time reset from the CTD.
    						 */
    						long cteta = flight.getCtlEteInMillis();
    						SlotInfo slot = flight.getSlotInfo();
    						
    						// Example: a CTD of 13:10 and a control ETE of 95 minutes give a slot
    						// time of 14:45.
    						slot.setSlotTime(flight.getCTDInMillis() + cteta);
    					}

    					flight.setGdpQType(2);
    					ctlElemQ.add(flight);
    				}
				} else {
					// A flight with no slot whose ETA is before the previous GDP end takes its ETA
					// as slot time and joins the control-element queue. Any other such flight
					// joins the delay queue.
					if (flight.getETAInMillis() < oldGdpEnd) {
						flight.getSlotInfo().setSlotTime(flight.getETAInMillis());
						flight.setGdpQType(2);
						ctlElemQ.add(flight);
					} else {
						flight.setGdpQType(3);
						delayQ.add(flight);
					}
				}
				continue;
			} 
			
			if (flight.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
				if (flight.isExempt(ExemptStatus.BY_AFP)) {
					// For AFP and CTOP exemptions, ETA is rebuilt from CTD plus ETE, and the old
					// ETA is parked in CTA for the exempt-queue sort. Example: a CTD of 12:00 and
					// an ETE of 1:30 sort the flight at 13:30. The swap-back below restores the
					// old ETA and leaves 13:30 as CTA.
					eta = flight.getCTDInMillis() + flight.getEteInMillis();
					
					flight.setEarliestAz(eta);
					flight.setEarliestDz(eta - flight.getEteInMillis());
					flight.setCTA(flight.getETAInMillis());
					flight.setETA(eta);
					
					afpFlights.add(flight);
				} else if (flight.isExempt(ExemptStatus.BY_CTOP)) {
					eta = flight.getCTDInMillis() + flight.getEteInMillis();
					
					flight.setEarliestAz(eta);
					flight.setEarliestDz(eta - flight.getEteInMillis());
					flight.setCTA(flight.getETAInMillis());
					flight.setETA(eta);

					ctopFlights.add(flight);
				} else if (flight.isExempt(ExemptStatus.BY_CTL_ELEMENT)) {
					// Uses the flight's own ETA minus ETD. Example: ETD 12:00 and ETA 13:45 give
					// 105 minutes, so a CTD of 12:20 gives 14:05.
					long realTaxi = flight.getETAInMillis() - flight.getETDInMillis();
					
					eta = flight.getCTDInMillis() + realTaxi;
				} else {
					// Takes the earlier of ETA and wheels-on.
					eta = flight.getETAInMillis();
					eta = wons < eta ? wons : eta;
				}
			} else {
				flight.getEteInMillis();
				
				eta = flight.getETAInMillis();
				eta = wons < eta ? wons : eta;
			}

			flight.setLbCta(eta);
			flight.setGdpQType(1);
			mExemptQ.add(flight);
			
			if (flight.isDivRecFlight() && (isAirport || flight.getCtlElem().equalsIgnoreCase(elem))) {
				flight.swapIGTAwithETA(DefaultValues.getDefaultTaxiIn());
				divTimeFlights.add(flight);
			}			
		}
		
		if (mExemptQ.size() > 0) {
			comparator.setComprCat(new int[] { FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD });
			// The sort runs while diverted-recovery flights still carry swapped times, so the sort
			// sees those times.
			Collections.sort(mExemptQ, comparator);
		}
		
		if (divTimeFlights.size() > 0) {
			// Swap flight time back before going to next step
			for (FSMFlightRecord flight : divTimeFlights) {
				flight.swapBackIGTAwithETA(DefaultValues.getDefaultTaxiIn());
			}
		}

		if (afpFlights.size() > 0) {
			for (FSMFlightRecord flight : afpFlights) {
				long cta = flight.getETAInMillis();
				
				flight.setETA(flight.getCTAInMillis());
				flight.setCTA(cta);
			}
		}

		if (ctopFlights.size() > 0) {
			for (FSMFlightRecord flight : ctopFlights) {
				long cta = flight.getETAInMillis();
				
				flight.setETA(flight.getCTAInMillis());
				flight.setCTA(cta);
			}
		}

		// Popups are added before the queues are sorted, so they take their sorted place in the
		// control-element and delay queues.
		if (mGdpData.isUDP()) {
			popupQ = new PopupQueue(mAirport, mGdpData, ctlElemQ);
			delayQ.addAll(popupQ.getNotCtlPopups());
			ctlElemQ.addAll(popupQ.getCtlPopups());
		}
		
		if (ctlElemQ.size() > 0) {
			comparator.setComprCat(new int[] { FsmFltComparator.BY_SLOT, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETA });
			Collections.sort(ctlElemQ, comparator);
		}

		if (delayQ.size() > 0) {
			comparator.setComprCat(new int[] { FsmFltComparator.BY_WHEEL_AZ, FsmFltComparator.BY_BETA, FsmFltComparator.BY_BETD });
			Collections.sort(delayQ, comparator);
		}
		
		// Swapped back only after both sorts, which read the swapped IGTA values.
		if (divSlotFlights.size() > 0) {
			for (FSMFlightRecord flight : divSlotFlights) {
				flight.swapBackIGTAwithASLOT(DefaultValues.getDefaultTaxiIn());
			}			
		}
		
		for (FSMFlightRecord flight : ignoredList) {
			flight.deriveWheelTimes();
		}

		mNonExemptQ.addAll(ctlElemQ);
		mNonExemptQ.addAll(delayQ);
	}
	
	/**
	 * Clears and reassigns the exemption status of every arrival flight. Arrival exclusion,
	 * dropout, and cancellation inside the previous program are settled first. Equipment, fix and
	 * carrier checks come next. Only flights still not exempt then go through the time-window and
	 * full exemption rules.
	 */
	protected void assignExemptStatus() {
		long oldGdpEnd = mGdpData.getLastGdpEndTime();
		boolean alwaysInclude = isInitialAFP();
		String elementName = mAirport.getElementName();
		boolean isDistribution = (mGdpData.getDelayMode() != BaseParam.DelayMode.DAS);
		boolean checkRemove = mAirport.getGdpParamFlag().equals(ArrivalAirport.ParamType.ACTUAL) && isDistribution; 
		
		// Plus time is kept only when exemption by departure time is on.
		if (!mGdpData.isExptByDepTime() && mGdpData.getPlusTime() != 0) {
			mGdpData.setPlusTime(0);
		}
		
		long startTime = mGdpData.getStartTimeInMillis();
		long endTime = mGdpData.getEndTimeInMillis();
		long removeBegin = FlightTime.BAD_TIME_IN_MILLIS;
		long removeEnd = FlightTime.BAD_TIME_IN_MILLIS;
		
		// The removal window is taken from the previous program only for an ACTUAL parameter flag
		// outside DAS mode.
		if (checkRemove) {
			GdpParam previousGdp = mAirport.getGDPProgramParam();
			
			removeBegin = previousGdp.getCumulativeStartTimeInMillis();
			removeEnd = previousGdp.getCumulativeEndTimeInMillis();
		}

		for (FSMFlightRecord flight : mAirport.getArrFltQ().getFlights()) {
			flight.getExemptStatus().clearExemptStatus();

			// A flight is excluded by arrival if it is remove-cancelled, or if it has an ARTA, an
			// ETA at or before the start, and there was a previous program.
			if (flight.isFltRemoveCancelled() || (flight.getARTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS && 
					flight.getETAInMillis() <= startTime && oldGdpEnd != FlightTime.BAD_TIME_IN_MILLIS)) {
				flight.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
				continue;
			}
			
			if (flight.isFltDropoutNotCancelled() && !alwaysInclude) {
				flight.addExemptStatus(ExemptStatus.BY_DO_STATUS);
				continue;
			}
			
			// Cancelled flights without their sub flag whose IGTA lies in the previous program
			// window are excluded by arrival.
			if (checkRemove && flight.isFltCancelled() && !flight.getSubFlag()) {
				long igta = flight.getIGTAInMillis();
				
				if (igta >= removeBegin && igta <= removeEnd) {
					flight.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
					continue;
				}
			}
			
			mGdpData.exemptByEquip(flight);
			mGdpData.exemptByAfix(flight);
			mGdpData.exemptByCarrier(flight);

			if (flight.isNotExempt()) {
				long wheelon = flight.getWheelAzInMillis();
				
				// Wheels-on outside the program window excludes the flight by arrival unless the
				// ETA rescues it. Example: with a window of 14:00 to 20:00, a flight controlled
				// here with a slot, wheels-on at 13:50 and ETA 14:10 has its status cleared again.
				if (wheelon < startTime || wheelon > endTime) {
					flight.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
					
					if (flight.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS && flight.getCtlElem().equals(elementName)) {
						if (flight.getETAInMillis() >= startTime) {
							flight.getExemptStatus().clearExemptStatus();
						}
					} else {
						long eta = flight.getETAInMillis();
						
						if (eta >= startTime && eta <= endTime) {
							flight.getExemptStatus().clearExemptStatus();
						}
					}
				} else {
					flight.getExemptStatus().clearExemptStatus();
					
					// With no previous program, a flight whose ETA is before the start and whose
					// ETD prefix is A or E is excluded by arrival.
					if (oldGdpEnd == FlightTime.BAD_TIME_IN_MILLIS && flight.getETAInMillis() < startTime && 
							(flight.getETDPrefix().equalsIgnoreCase("A") || flight.getETDPrefix().equalsIgnoreCase("E"))) {
						flight.setExemptStatus(ExemptStatus.BY_ARR_EXCLUSION); 
					}
				}

				if (!flight.isExempt(ExemptStatus.BY_ARR_EXCLUSION)) {
					// subroutine to assign the non-arr exemption status.
					assignFltExemption(flight, false);
					assignFltCategory(flight);
				} else if (flight.getETAInMillis() > startTime) {
					assignFltExemption(flight, false);
					
					if (flight.isNotExempt()) {
						flight.setExemptStatus(ExemptStatus.BY_ARR_EXCLUSION); 
					} else {
						// Consider exempt the undecided flights for which the only exemption
						// is ARR.
						flight.setExemptStatus(ExemptStatus.EXCLUDED);
					}
				}
			} 
		}
	}
	
	/**
	 * Updates the RBS statistics counts for the flight's exemption category.
	 * 
	 * @param flight
	 */
	private void assignFltCategory(FSMFlightRecord flight) {
		// Counts each flight once as exempt or non-exempt, and adds a count for inclusion by
		// airport.
		if (flight.isNotExempt()) {
			mRbsStats.add1NonExemptFlts();
							
			if (mGdpData.includedByAirports(flight)) {
				mRbsStats.add1NexArpIncNo();
			}
		} else {
    		mRbsStats.add1ExemptFlts();
    	
			if (flight.isExempt(ExemptStatus.BY_DEP_AIRPORT)) {
				// The status is cloned and exemption is rerun without the departure-airport rule,
				// so the counts show whether the flight would otherwise be exempt. The clone is
				// then restored.
				ExemptStatus st = (ExemptStatus) flight.getExemptStatus().clone();
				
				assignFltExemption(flight, true);
				
    			if (flight.isNotExempt()) {
    				mRbsStats.add1NexArpExNo();
    			} else {
    				mRbsStats.add1ExArpExNo();
    			}
    			
    			flight.setExemptStatus(st);
    		}
    	
    		if (mGdpData.includedByAirports(flight)){ 
    			mRbsStats.add1ExArpIncNo();
    		}
    	}		
	}

	/**
	 * Assigns the non-arrival exemption status.
	 * 
	 * @param flight
	 * @param ignoreDepArpExemption
	 */
	protected void assignFltExemption(FSMFlightRecord flight, boolean ignoreDepArpExemption) {
		// Clears any existing status first. The result reflects only the checks below.
		flight.getExemptStatus().clearExemptStatus();
		
		if (!ignoreDepArpExemption) {
			mGdpData.exemptByAirport(flight);
		}
		
		// Without exemption by departure time, departure status decides. With it, GS flights still
		// use status when that option is set.
		if (!mGdpData.isExptByDepTime()) {
			// Exempts by departure status.
			mGdpData.exemptByDepStatus(flight);
		} else {
			/*
			 * GS flights may be exempted by departure status instead of by departure time.
			 */
	    	if (mGdpData.isExptGsByStatus() && flight.getCtlType().equalsIgnoreCase("GS")) {
	    		mGdpData.exemptByDepStatus(flight);
	    	} else {
	    		mGdpData.exemptByDepTime(flight);
	    	}
		}

		if (mGdpData.getExemptedFlights() != null) {
			mGdpData.exemptBySpecific(flight);    	
		}
		
    	// Exempts by original Center (originating airports)
		mGdpData.exemptByCenter(flight);
    
		mGdpData.exemptByFacility(flight);
		
		mGdpData.exemptBySchedArr(flight);
		
		mGdpData.exemptByEte(flight);
		
		mGdpData.exemptBySchedUser(flight);

        // Exempt AFPs (from external programs) if they were not controlled by this GDP
		if (flight.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS && !flight.getCtlElem().equals(mAirport.getElementName()) 
				&& !mAirport.isAirspace() && (mGdpData.getExemptAFPs().size() > 0)) {
			mGdpData.exemptByAFP(flight);
		}
		
        // Exempt CTOPs (from external programs) if they were not controlled by this GDP
		if (flight.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS && !flight.getCtlElem().equals(mAirport.getElementName()) 
				&& !mAirport.isAirspace() && (mGdpData.getExemptCTOPs().size() > 0)) {
			mGdpData.exemptByCTOP(flight);
		}
	}
	
	/**
	 * Selects flights that have a slot controlled by this element, an ETD prefix other than A or
	 * E, and a wheels-on time before the start (when purge-before revision is set) or after the
	 * end (when purge-after revision is set).
	 */
	private List<FSMFlightRecord> findPurgeFlightsOutTimeFrame() {
		List<FSMFlightRecord> purgeList = new ArrayList<FSMFlightRecord>();
		String elem = mAirport.getElementName();
		
		if (!mGdpData.purgeBeforeRevision() && !mGdpData.purgeAfterRevision()) {
			return null;
		}
		
		long startTime = mGdpData.getStartTimeInMillis();
		long endTime = mGdpData.getEndTimeInMillis();
				
		for (FSMFlightRecord flight : mAirport.getArrFltQ().getFlights()) {
			
			if (flight.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS || !flight.getCtlElem().equalsIgnoreCase(elem)) {
				continue;
			}
			
			String status = flight.getETDPrefix();
			
			if (status.equalsIgnoreCase("A") || status.equalsIgnoreCase("E")) {
				continue;
			}
			
			long wheelon = flight.getWheelAzInMillis();
			
			if ((mGdpData.purgeBeforeRevision() && wheelon < startTime) || 
				(mGdpData.purgeAfterRevision() && wheelon > endTime)){
				purgeList.add(flight);
			}
		}
		
		return purgeList;
	}
	
	/**
	 * Purges remove-cancelled flights that hold a slot of this element at or after the run start.
	 */
	private void purgeRMFlights() {
        // If flight is remove cancelled, we purge it
		List<FSMFlightRecord> removedFlights = new ArrayList<FSMFlightRecord>();
		List<FSMFlightRecord> afltFlights = mAirport.getArrFltQ().getFlights();
		String elemName = mAirport.getElementName();
		long runStart = mGdpData.getStartTimeInMillis();
		
		for (FSMFlightRecord flight : afltFlights) {
			if (flight.isFltRemoveCancelled()) {
				long slotTime = flight.getSlotTimeInMillis();
				
				if (slotTime != FlightTime.BAD_TIME_IN_MILLIS && flight.getCtlElem().equals(elemName) && slotTime >= runStart) {
					removedFlights.add(flight);
				}
			}
		}
		
		if (removedFlights.size() > 0) {
			purgeFlights(removedFlights);
			
			/*
			 * For an airspace, restore the entry time of the purged flights that have not departed.
			 */
			if (mAirport.isAirspace()) {
				// For an airspace, each purged flight that has not departed gets its ENTRY reset
				// to its ETD plus the estimated ETE from the saved copy of the airport.
				for (FSMFlightRecord aflight : removedFlights) {
					if (!aflight.hasDeparted()) {
						FSMFlightRecord sflight = mSavedApt.getArrFltQ().getFlight(aflight);
						long entryTime = sflight.getEstEteInMillis();
						
						aflight.setENTRY(aflight.getETDInMillis() + entryTime);
					}
				}
			}
		}	
	}
	
	/**
	 * Inner class, so it reads and changes the outer model's slot queue, parameters and queues
	 * directly.
	 */
	private class GDPPostProc {
		private List<FSMFlightRecord> compFlights;
		private PopupQueue popupQ;
		/**
		 * Labeled AFP or RBS++ post-processing, with the data time set in the constructor.
		 */
		private final ProgSyno procStats = new ProgSyno();
		
		public GDPPostProc(PopupQueue popupQ) {
			this.popupQ = popupQ;
			procStats.setDataTime(mGdpData.getDataTimeInMillis());
			
			if (mGdpData.getOperationType() == AFP) {
				procStats.setOperationType("AFP/Post Processing");
			} else {
				procStats.setOperationType("RBS++/Post Processing");
			}
		}
		
		/**
		 * Finds included flights whose slot lies before their earliest arrival and tries relaxed
		 * compression for each. When that fails it tries an insert shift. It then refreshes open
		 * slots, gathers statistics, pulls exempt flights back to their saved times and calls
		 * removeSmallCTDChange.
		 */
		public void runPostProc() {
			if (isInitialAFP()) {
				recoverVSFlights();
			}

			List<FSMFlightRecord> incFlightQ = getIncludedFlights();

			if (!mGdpData.isPowerrun()) {
				List<FSMFlightRecord> osQ = createOpenSlotQ(false);
				
				procStats.calCompStats(mAirport, incFlightQ, osQ, 0);
				
				if (popupQ != null) {
					procStats.setB4PopFlights(popupQ);
					popupQ.clearModifiedFlights();
				}
			}
			
			List<FSMFlightRecord> fltq = findNonComplianceFlights();		

			if (!fltq.isEmpty()) {
				// compFlights is built only when some flight is not compliant. insertShift and
				// relaxedCompression both compress against it.
				compFlights = generateCompList();
				
				List<FSMFlightRecord> fltQ = new ArrayList<FSMFlightRecord>();
				List<FSMFlightRecord> osList = new ArrayList<FSMFlightRecord>();
				int minMoveup = mGdpData.getMinMoveup();

				// Compress with a minimum move-up of one slot, then restore the setting
				mGdpData.setMinMoveup(1);
				// Reorders the slot queue before the searches. useUnassignedSlots stops at the
				// first slot past its window, so it depends on slots being in time order.
				mSlotQ.reorderSlotQueue();

				for (FSMFlightRecord flight : fltq) {
					relaxedCompression(flight, fltQ, osList);
					// A flight still before its earliest arrival after relaxed compression moves
					// on to the insert shift.
					if (flight.getSlotTimeInMillis() < flight.getEarliestAzInMillis()) {
						insertShift(flight, fltQ, osList);
					}
				}
			
				// Open slots are refreshed for all included flights once every shift is done.
				assignOpenSlot(incFlightQ);
				
				mGdpData.setMinMoveup(minMoveup);
			} 

			if (!mGdpData.isPowerrun()) {
				List<FSMFlightRecord> osQ = createOpenSlotQ(false);
				List<FSMFlightRecord> modifiedFlights = findModifiedFlights(incFlightQ, procStats);
				
				procStats.calCompStats(mAirport, modifiedFlights, osQ, 1);
				
				if (popupQ != null) {
					procStats.addModifiedFlights(popupQ.getModifiedFlights());
					popupQ.clearModifiedFlights();
				}
				
				if (mGdpData.getDelayMode() != BaseParam.DelayMode.DAS) {
					procStats.addUnaasignedSlots(getProgUnassignedSlots());
				}
			}
			
			adjustExemptedflights(mExemptQ);
			removeSmallCTDChange(incFlightQ);
		}
		
		public ProgSyno getPostProcInfo() {
			return procStats;
		}
		
		/**
		 * Walks the slot queue in order and collects each slot's flight when that flight is not
		 * cancelled, not dropped out, belongs to this element and has an ETA at or after the
		 * start.
		 */
		private List<FSMFlightRecord> generateCompList() {
			List<FSMFlightRecord> fltq = new ArrayList<FSMFlightRecord>();
			Iterator<SlotInfo> itr = mSlotQ.getSlots().iterator();
			String elem = mAirport.getElementName();
			long startTime = mGdpData.getStartTimeInMillis();
 			
			while (itr.hasNext()) {
				SlotInfo slot = itr.next();
				FSMFlightRecord flight = slot.getAssociatedFlight();
				
				if (flight != null && !flight.isFltCancelled() && slot.getElementName().equalsIgnoreCase(elem) && flight.getETAInMillis() >= startTime && !flight.isFltDropout()) {
					fltq.add(flight);
				}
			}
			
			return fltq;
		}
		
		/**
		 * Exempt flights controlled here move earlier to their saved times when the saved arrival
		 * is before their slot. Example: a saved ETA of 14:00 with a slot at 14:20 sets CTA and
		 * ETA to 14:00, CTD to 14:00 minus ETE when allowed, and ETD to the saved ETD.
		 */
		private void adjustExemptedflights(List<FSMFlightRecord> elist) {
			ArrFlightQueue arrQ = mSavedApt.getArrFltQ();
			String elem = mAirport.getElementName();
			boolean airspaceNotSwapped = mSavedApt.isNotSwappedAirspace();
			
			for (FSMFlightRecord flight : elist) {
				if (!flight.isFltCancelled() && !flight.isFltDropout()) {
					if (flight.getCtlElem().equals(elem)) {
						FSMFlightRecord saved = arrQ.getFlight(flight);
						long etd = saved.getETDInMillis();
						long eta;
						
						// When the saved element is an airspace that was not swapped, the saved
						// ENTRY time stands in for the ETA.
						if (airspaceNotSwapped) {
							eta = saved.getENTRYInMillis();
						} else {
							eta = saved.getETAInMillis();
						}
						
						if (eta < flight.getSlotTimeInMillis()) {
							flight.setCTA(eta);
							
							if (flight.mayModifyCTD()) {
								flight.setCTD(eta - flight.getEteInMillis());
							}
							
							flight.setETA(eta);
							flight.setETD(etd);
						}
					}
				}
			}
			
		}
		
		/**
		 * A flight counts as modified when its slot time differs from the same flight in the
		 * statistics' before-airport. Flights not found there are skipped.
		 */
		private List<FSMFlightRecord> findModifiedFlights(List<FSMFlightRecord> flist, ProgSyno stats) {
			List<FSMFlightRecord> modifiedFlights = new ArrayList<FSMFlightRecord>();
			ArrFlightQueue arrQ = stats.getBeforeAirport().getArrFltQ();
			
			for (FSMFlightRecord flight : flist) {
				FSMFlightRecord oldFlight = arrQ.getFlight(flight);
				
				if (oldFlight != null) {
					if (flight.getSlotTimeInMillis() != oldFlight.getSlotTimeInMillis()) {
						modifiedFlights.add(flight);
					}
				}
			}
			
			return modifiedFlights;
		}
		
		/**
		 * Gives the flight a virtual open slot at the big time and compresses with it alone, then
		 * drops any leftover open slot and unlinks the flight's slot. It then looks for a free
		 * slot within the maximum relax minutes of the earliest arrival. When none is found, it
		 * forces a ripple from the end of that window.
		 */
		private void insertShift(FSMFlightRecord fltRecord, List<FSMFlightRecord> fltQ, List<FSMFlightRecord> osQ) {
			long lastSlotTime = mGdpData.getBigTimeInMillis();
			int maxDelay = DefaultValues.getMaxRelax();

			long eta = fltRecord.getEarliestAzInMillis();
			
			// First assigns a virtual slot for the target flight
			fltRecord.setEarliestAz(lastSlotTime);
			fltQ.clear();	
			
			updateOpenSlot(fltRecord, false, false);				
			
			FSMFlightRecord osFlight = mAirport.getOsFltQ().getFlight(fltRecord);
			
			if (osFlight != null) {
				fltQ.add(osFlight);

				// Then runs Inter-Compression
				interCompress(fltQ, compFlights, osQ, popupQ);
				
				// Remove the remaining open slot flight of the target flight
				osFlight = mAirport.getOsFltQ().getFlight(fltRecord);
		
				if (osFlight != null) {
					mAirport.getOsFltQ().removeFlight(osFlight);
				}
			}

			// Example: a maximum relax of 60 minutes and an earliest arrival of 15:00 give a
			// search window of 15:00 to 16:00. The 60000L keeps the product in long.
			long multiEta = eta + maxDelay * 60000L;
			SlotInfo slot = fltRecord.getSlotInfo();
			
			slot.setAssociatedFlight(null);

			// Then searches for unassigned slots
			if (!useUnassignedSlots(fltRecord, eta, multiEta)) {
			
				// If none is found, the maximum delay is considered.
				fltRecord.setEarliestAz(multiEta);

				// Then force flight to ripple
				makeFltCompliant(fltRecord);
			}
			// Resets the earliest ETA back to the original
			fltRecord.setEarliestAz(eta);
		}
		
		/**
		 * Raises the flight's earliest arrival one minute at a time and compresses after each
		 * step. It stops once the slot reaches the original earliest arrival or after the maximum
		 * relax count of steps.
		 */
		private void relaxedCompression(FSMFlightRecord flight, List<FSMFlightRecord> flist, List<FSMFlightRecord> os) {
			int increment = 0;
			int maxDelay = DefaultValues.getMaxRelax();
			long earliestTime = flight.getEarliestAzInMillis();
			long slotTime = flight.getSlotTimeInMillis();
			long eta = earliestTime;

			flist.clear();
			
			updateOpenSlot(flight, false, false);
			
			FSMFlightRecord osFlight = mAirport.getOsFltQ().getFlight(flight);
			
			if (osFlight != null) {
				flist.add(osFlight);

				// The test compares against the original earliest time. Example: with eta 15:00,
				// the tried values are 15:00, 15:01, 15:02 and so on, until the slot is at or
				// after 15:00.
				while (slotTime < eta && increment < maxDelay) {
					earliestTime = eta + ((long) increment++) * 60000L;
				
					flight.setEarliestAz(earliestTime);
					osFlight.setERTA(earliestTime);

					/*
					 * Here, the FSM interCompress function is to be used. It is inter-compression in nature.
					 */
					interCompress(flist, compFlights, os, popupQ);
					
					slotTime = flight.getSlotTimeInMillis();
				}

				// The original earliest arrival is restored, and the virtual open slot is removed
				// only if the flight ended up compliant.
				flight.setEarliestAz(eta);
				
				/*
				 * Note the earliest eta of the flight is reset back and a virtual open slot flight
				 * needs to be removed. 
				 */
				if (flight.getSlotTimeInMillis() >= flight.getEarliestAzInMillis()) {
					osFlight = mAirport.getOsFltQ().getFlight(flight);
					
					if (osFlight != null) {
						mAirport.getOsFltQ().removeFlight(osFlight);
					}
				}
			} else {
				SysInfo.logEvent(128, "Failed to produce open slot for flight: " + flight.getACID());
			}
		}
		
		/**
		 * Takes the first slot in the window that has no flight, and sets CTA, CTD when allowed,
		 * and for non-exempt flights ETA and ETD from it. Returns false when no such slot lies in
		 * the window.
		 */
		private boolean useUnassignedSlots(FSMFlightRecord fltRecord, long start, long end) {
			boolean available = false;
			
			for (SlotInfo slot : mSlotQ.getSlots()) {
				long slotTime = slot.getSlotTimeInMillis();
				
				if (slotTime > end) {
					break;
				}
				
				if (slotTime >= start && slot.getAssociatedFlight() == null) {
					fltRecord.setASLOT(slot);
					
					fltRecord.setCTA(slot.getSlotTimeInMillis());
		
					if (fltRecord.mayModifyCTD()) {
						fltRecord.setCTD(slot.getSlotTimeInMillis() - fltRecord.getEteInMillis());
					}
					
					if (fltRecord.isNotExempt()) {
						fltRecord.setETA(slot.getSlotTimeInMillis());
						fltRecord.setETD(fltRecord.getCTDInMillis());
					}
					
					available = true;
					break;
				}
			}
			
			return available;
		}
		
		/**
		 * Ripples the flight forward. It takes the first slot at or after its earliest arrival
		 * that is not held by a departed flight, and the displaced flight continues the scan from
		 * the next slot. Example: with 16:00 held by X and 16:05 free, the flight takes 16:00, X
		 * takes 16:05, and the chain ends.
		 */
		private void makeFltCompliant(FSMFlightRecord flight) {
			long setime = flight.getEarliestAzInMillis();
			Iterator<SlotInfo> itr = mSlotQ.getSlots().iterator();
			
			while (flight != null) {
				while (flight != null && itr.hasNext()) {
					SlotInfo slot = itr.next();
					FSMFlightRecord oldFlight = slot.getAssociatedFlight();
	
					if (slot.getSlotTimeInMillis() < setime || (oldFlight != null && oldFlight.hasDeparted())) {
						continue;
					}
					
					flight.setASLOT(slot);
					
					flight.setCTA(slot.getSlotTimeInMillis());
		
					if (flight.mayModifyCTD()) {
						flight.setCTD(slot.getSlotTimeInMillis() - flight.getEteInMillis());
					}
					
					if (flight.isNotExempt()) {
						flight.setETA(slot.getSlotTimeInMillis());
						flight.setETD(flight.getCTDInMillis());
					}
					
					if (popupQ != null && oldFlight != null && oldFlight.isPopupHolderFlight()) {
						popupQ.flightModified(oldFlight);
					}
					
					flight = oldFlight;
				}
				
				// When the queue runs out while a flight is still displaced, the queue is
				// expanded. The new iterator skips the entries already scanned.
				if (flight != null) {
					try {
						int size = mSlotQ.getSlots().size();
						
						mSlotQ.expandSlotQ();
						itr = mSlotQ.getSlots().iterator();
						
						for (int i = 0; i < size; i++) {
							itr.next();
						}
					} catch (BadModelInputException e) {
						SysInfo.logAlert(256, e.getMessage());
						return;
					}
				}
			}
		}
		
		private List<FSMFlightRecord> findNonComplianceFlights() {
			List<FSMFlightRecord> fltQ = new ArrayList<FSMFlightRecord>();
			long lastSlotTime = mGdpData.getADLEndTime().getTimeInMillis();
			String elem = mAirport.getElementName();
			
			for (FSMFlightRecord flight : getIncludedFlights()) {
				if (flight.isFltCancelled()) {
					continue;
				}
				
				/* 
				 * Flights whose earliest arrival is after the ADL end time are moved to
				 * the ADL end time and treated as out of range.
				 */
				if (flight.getEarliestAzInMillis() > lastSlotTime) {
					SlotInfo slot = flight.getSlotInfo();
					
					slot.setAssociatedFlight(null);										
					flight.setASLOT(new SlotInfo(slot));
					modifySlotId(flight, lastSlotTime);
					flight.setCTA(lastSlotTime);
					
					if (flight.mayModifyCTD()) {
						flight.setCTD(lastSlotTime - flight.getEteInMillis());
					}
					
					outRangeCtlFlights.add(flight);
				} else if (flight.getSlotTimeInMillis() < flight.getEarliestAzInMillis() && flight.getCtlElem().equalsIgnoreCase(elem)) {
					fltQ.add(flight);
				}
			}
			
			// Sorted by slot, then earliest arrival, then BETA, so the earliest slots are handled
			// first.
			if (fltQ.size() > 1) {
				Collections.sort(fltQ, new FsmFltComparator(new int[] { FsmFltComparator.BY_SLOT, FsmFltComparator.BY_EARLIEST_AZ, FsmFltComparator.BY_BETA }));
			}
			
			return fltQ;
		}
	}
}
