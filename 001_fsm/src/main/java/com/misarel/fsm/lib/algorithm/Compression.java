package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrFlightQueue;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.algorithm.util.PopupQueue;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Compression runtime model (Runs both Compression Arrivals and Slots).
 */
public class Compression extends Substitution {
	
	private static final long serialVersionUID = 7775646265237839760L;

	private CompParam mCompData;
	private final ProgSyno mCompStats;
	private boolean delaySwapData;

	/**
	 * Creates the compression program runtime.
	 * @param airport The associated {@link ArrivalAirport}.
	 * @param param The {@link CompArrParam} or {@link CompSlotsParam}.
	 */
	public Compression(ArrivalAirport airport, CompParam param) {
		super(airport, param);
		this.mCompStats = new ProgSyno();
		this.delaySwapData = false;
		mCompData = (CompParam)getControlParam();
	}
	
	/**
	 * Get associated program parameter.
	 * @return The model's parameter set.
	 */
	public CompParam getCompParam() {
		return mCompData;
	}
	
	/**
	 * Sets the associated program parameters.
	 * @param param The updated {@link CompParam} or {@link CompArrParam}.
	 */
	public void setCompParam(CompParam param) {
		mCompData = param;
	}
	
	/**
	 * Get the {@link ProgSyno} data from the model run.
	 * 
	 * @return The data generated from this model run.
	 */
	public ProgSyno getCompInfo() {
		return mCompStats;
	}
	
	/**
	 * Get whether swapping the airspace flight data fields back after the run is deferred.
	 * @return True : Don't swap the flight data fields back after the run. False: Swap
	 * them back after the run.
	 */
	public boolean getDelaySwapData() {
		return delaySwapData;
	}
	
	/**
	 * Set whether swapping the airspace flight data fields back after the run is deferred.
	 * @param value The new value.
	 */
	public void setDelaySwapData(boolean value) {
		delaySwapData = value;
	}

	/**
	 * Drives the compression runtime used for system operation.
	 * @throws BadModelInputException If the data passed to the model is incomplete preventing
	 * further processing.
	 */
	public void runModel() throws BadModelInputException {
		modelCompression();
	}
	
	/**
	 * Drives the compression runtime used for test operation.
	 * @param airport The associated {@link ArrivalAirport}.
	 * @param comParam The {@link CompSlotsParam} or {@link CompArrParam}associated with the airport.
	 * @throws BadModelInputException If the data passed to the model is incomplete preventing
	 * further processing.
	 */
	public void modelCompression(ArrivalAirport airport, CompParam comParam) throws BadModelInputException {
		mAirport = airport;
		mCompData = comParam;
		
		modelCompression();
	}
	
	public void modelCompression() throws BadModelInputException {
		mCompData.setAssociatedModel(this);
		// The write lock is held for the whole run, including both field swaps, and the finally
		// block releases it even if the model throws.
		mAirport.acquireWriteLock();
		
		try {
			// Airspace elements swap their flight data fields before the run so the model can work
			// on the same fields it uses for airports.
			if (mAirport.isAirspace())
				mAirport.swapFlightDataFields();
			
			normalCompression();
			
			// The swap back is skipped in power runs or when deferred; the caller then has to
			// restore the fields itself.
			if (mAirport.isAirspace() && !mCompData.isPowerrun() && !getDelaySwapData()) {
				mAirport.swapFlightDataFields();
				mAirport.adjustFields(mSavedApt);
			}
		} finally {
			mAirport.releaseWriteLock();
		}
	}
	
	/**
	 * Compress substitute open slots with flights on the inclusion list.
	 * 
	 * @param subsOsq The substitute open slots to compress.
	 * @param inclFlights The flights who can be substituted into the open slots.
	 * @param exclFlights Flights ineligible for substitution.
	 * @param popupQ A holder queue that attempts to defer popup when applicable.
	 */
	protected void interCompress(List<FSMFlightRecord> subsOsq, List<FSMFlightRecord> inclFlights,
			List<FSMFlightRecord> exclFlights, PopupQueue popupQ) {
		List<SlotInfo> uaSlots = getProgUnassignedSlots();
		OpenSlotManager osMgr = new OpenSlotManager(subsOsq, exclFlights);
		UnassignedSlotManager uasMgr = new UnassignedSlotManager(uaSlots, popupQ);
	
		// Open slots are handled one at a time. After the candidates are tried, unassigned slots
		// and popups keep being pulled in until the slot complies or nothing more matches.
		while (osMgr.loadNextOpenSlot()) {
			compressOpenSlot(osMgr, inclFlights);
			
			if (uasMgr.getSize() > 0)
				while (!osMgr.isInCompliance() && uasMgr.compressOpenFlight(osMgr)) {
					if (!osMgr.isInCompliance()) //only compress if still out of compliance
						compressOpenSlot(osMgr, inclFlights);
				}
		}
		
		for (FSMFlightRecord fltData : inclFlights)
			fltData.updateProgramDelay(mAirport);
		
		// Don't return slots to model when issuing DAS
		if (mCompData.getDelayMode() != BaseParam.DelayMode.DAS)
			updateProgUnassignedSlots(uasMgr.getUnassignedList());
	}
	
	/**
	 * Get the unassigned slots associated with the azimuth list.
	 * @return The unassigned slot used by the model.
	 */
	protected List<SlotInfo> getProgUnassignedSlots() {
		List<SlotInfo> list = new ArrayList<SlotInfo>();
		
		// Don't return slots to model when issuing DAS
		if (mCompData.getDelayMode() != BaseParam.DelayMode.DAS) {
			list.addAll(mAirport.getUnassignedSlotList().getSlotList());
			
			if (list.size() > 0)
				Collections.sort(list);
		}
		
		return list;
	}
	
	/**
	 * Updates the airport slot list to remove any now used slots and add any new slots generated and
	 * still unused.
	 * @param list The unassigned slot list.
	 */
	protected void updateProgUnassignedSlots(List<SlotInfo> list) {
		mAirport.getUnassignedSlotList().clear();
		
		if (list.size() > 0) {
			Collections.sort(list);
			mAirport.getUnassignedSlotList().addSlots(list);
		}
	}
	
	
	/*
	 *  Private Methods
	 */
	
	/*******************************************************************************************
	 *  Normal Compression  
	 ******************************************************************************************/
	
	/**
	 * Run Compression: build the open slot and eligible flight lists, compress the open
	 * slots, mark the moved flights as controlled by compression and, if not in power run,
	 * calculate the statistics and report data.
	 */
	private void normalCompression() throws BadModelInputException {
		List<FSMFlightRecord> subsOsq = new ArrayList<FSMFlightRecord>();
		List<FSMFlightRecord> sFltQ = new ArrayList<FSMFlightRecord>();
		ArrayList<FSMFlightRecord> analOpenSlots = new ArrayList<FSMFlightRecord>();
		ArrayList<FSMFlightRecord> inclFlights = new ArrayList<FSMFlightRecord>();
		
		// The big time must be derived before any floor-time or end-time check, since those checks
		// use it as the "no limit" value.
		mCompData.deriveBigTimeInMillis();
		mCompData.setLastCta(mAirport.getArrFltQ().getLastCTAInMillis());
		
		updateSlotHoldStatus();
		
		// Create open slots for compression.
		createCompOsq(subsOsq, true);
		
		// Create full list with all flights (including unassigned) for analysis purposes
		createCompOsq(analOpenSlots, false);
		
		// If substitution Q is empty then we're done.
		if (subsOsq.size() == 0) {
			SysInfo.logEvent(64, "No eligible open slots for Compression.");
			throw BadModelInputException.NO_OPEN_SLOTS;
		}
		
		// Get the flights holding the open slots
		for (FSMFlightRecord osFlt : subsOsq) 
			sFltQ.add(mAirport.getArrFltQ().
				getFlight(osFlt.getEtmsID(), osFlt.getORIG(), osFlt.getDEST(), osFlt.getIGTDInMillis()));
		
		// Get eligible flights
		assignInclFlightQ (inclFlights);
		
		if (inclFlights.size() == 0) {
			SysInfo.logEvent(64, "No eligible flights for Compression.");
			throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
		}
		
		// Pre-compression statistics
		SysInfo.logEvent(2, "Run Compression.");
		if (!mCompData.isPowerrun()) {
			mCompStats.setElementName(mAirport.getElementName());
			mCompStats.setOperationType("COMP");
			mCompStats.setDataTime(mCompData.getDataTimeInMillis());
			mCompStats.calCompStats(mAirport, inclFlights, analOpenSlots, 0);
		}

		// Compression Delay
		mCoverData.calculateCompDelay(inclFlights,CoverData.BEFORE);

		// Assign open slots
		interCompress(subsOsq, inclFlights, analOpenSlots, null);

		// Eliminate small CTD changes
		removeSmallCTDChange(inclFlights);
		
		// Calculate compression delay after performing compression.
		mCoverData.calculateCompDelay(inclFlights, CoverData.AFTER);
		
		// Calculate statistics relative to Run Compression
		if (!mCompData.isPowerrun()) {
			mCompStats.calCompStats(mAirport, inclFlights, analOpenSlots, 1);
			mCoverData.loadAirportData(this);		
		}
		
		// Mark moved flights as controlled by compression (Skip if nothing changed)
		for (FSMFlightRecord subsFlt : inclFlights) {				
			// Only flights whose CTA actually changed are stamped with this element as the COMP
			// controller.
			if (subsFlt.getCTAInMillis() != subsFlt.getPreCompCtaInMillis()) {
				subsFlt.setCtlElem(mAirport.getElementName());
				subsFlt.setCtlPrgm(mAirport.getElementName());
				subsFlt.setCtlType("COMP");		
			}
		}
		
		for (FSMFlightRecord sFlt : sFltQ) {			
			if (sFlt.getCTAInMillis() != sFlt.getPreCompCtaInMillis()) {
				sFlt.setCtlElem(mAirport.getElementName());
				sFlt.setCtlPrgm(mAirport.getElementName());
				sFlt.setCtlType("COMP");	
			}
		}
		
		if (! mCompData.isPowerrun()) {
		
			// Recalculate estimated times.
			updateEstimatedTimes(inclFlights);
				
			mCoverData.constructFadtData(this);
			mCoverData.computeUnassignedSlotCount(mAirport.getUnassignedSlotList());
			mCompData.setReportTime(mCoverData.getReportTimeInMillis());
		} 
	}
	
	/**
	 *  Get list of compression eligible open slots. Excludes open slots whose flights meet the following:
	 *  Flights not controlled by this element
	 *  Flights whose slot was previously rejected
	 *  Flights without a slot time
	 *  Flights controlled under DAS
	 *  Cancels held by another program (when excludeHeldCnx is set)
	 *  Flights already in compliance (these open slots are removed)
	 *  Non-member flights when only members may be compressed
	 *  Do not include flights with open slots outside of the start and end
     *
     *  @param theList The list to store the substitute open slots.
     *  @param excludeHeldCnx True: If the flight has been Canceled by another Program other than
     *  Compression then the open slot will be excluded. False: The flight with the canceled by another
     *  program will still be included.
	 */
	private void createCompOsq(List<FSMFlightRecord> theList, boolean excludeHeldCnx) {
		CompParam.CompRule rule = mCompData.getCompRule();
		String mailbox = mAirport.getElementName();
		
		ArrFlightQueue arrFltQ = mAirport.getArrFltQ();
		long firstETA = mCompData.getStartTimeInMillis();
		long lastETA = mCompData.getActualEndTimeInMillis();
		
		// When compressing to the last CTA, or when no end time is set, the window has no upper
		// bound and uses the big time.
		if (mCompData.isCompressLastCTA() || (lastETA == FlightTime.BAD_TIME_IN_MILLIS))
			lastETA = mCompData.getBigTimeInMillis();
		
		for (FSMFlightRecord osFlt : mAirport.getOsFltQ().getFlights()) {
			
			// Exclude open slots outside of the start and end
			if ((osFlt.getETAInMillis() >= firstETA) && (osFlt.getETAInMillis() <= lastETA)) {
				FSMFlightRecord flt = arrFltQ.getFlight(osFlt.getEtmsID(), osFlt.getORIG(),
						osFlt.getDEST(), osFlt.getIGTDInMillis());
			
				if (flt == null) {
					SysInfo.logEvent(128, "Cannot find open slot flight " + osFlt.getEtmsID() + " in the arrivals!");
					continue;
				}
				
				// Flight is not in compression's mailbox, skip it.
				if (! flt.getCtlElem().equalsIgnoreCase(mailbox))
					continue;
				
				// Slot was previously rejected, do not include slot in optimization
				if (flt.isFsDOnotCNX())
					continue;
				
				if (flt.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
					continue;			
				
				// Flight is controlled under DAS
				if (flt.getCtlType().equalsIgnoreCase("DAS"))
					continue;
							
				// Skip Cancels held by another program
				if (flt.isFsCNX() && excludeHeldCnx && flt.getSlHold().equalsIgnoreCase("Y")
						&& ! flt.isFsCnxRM())
					continue;
				
				// Cancelled flights skip the compliance check; for any other flight, an open slot
				// at or after the flight's earliest arrival does not need compression and is
				// removed from the airport queue.
				if (! flt.isFsCNX()) {
					osFlt.setERTA(flt.getEarliestAzInMillis());
					// Flight is already in compliance.
					if (osFlt.getETAInMillis() >= osFlt.getERTAInMillis()) {
						mAirport.getOsFltQ().removeFlight(osFlt);
						continue;
					}
				}
		
				// GM user flights are always included
				if (flt.isGmUser()) {
					theList.add(osFlt);
					// The pre-compression CTA recorded here is later compared with the new CTA to
					// decide which flights were moved.
					flt.setPreCompCta(flt.getSlotTimeInMillis());
					
					continue;
				}
				
				if ((rule == CompParam.CompRule.MEMBER_ONLY) && ! flt.getCdmMbr())
					continue;
				
				// Save the slots ETA pre compression. 
				flt.setPreCompCta(flt.getSlotTimeInMillis());
				
				theList.add(osFlt);
			}
		}

		// Sort substitution open queue 
		FsmFltComparator comparator = new FsmFltComparator(new int[] { FsmFltComparator.BY_ERTA, FsmFltComparator.BY_SLOT, FsmFltComparator.BY_BETA });
		
		if (theList.size() > 0)
			Collections.sort(theList,comparator);
	}
	
	
	/**
	 * Compress open slots.
	 * @param manager The open slot manager.
	 * @param candidates List of candidate flights eligible for movement.
	 */
	private void compressOpenSlot(OpenSlotManager manager, List<FSMFlightRecord> candidates) {
		FSMFlightRecord openSlot = manager.getCurrentFlight();
		// A copy is made so that matched candidates removed during this slot do not shrink the
		// caller's inclusion list.
		candidates = new ArrayList<FSMFlightRecord> (candidates); 
		
		// DAS and cancel-removed slots are public slots and go through the move-up search; all
		// other slots first try owner substitution.
		if (openSlot.isFsDAS() || openSlot.isFsCnxRM())
			compressPublicSlot(manager, candidates);
		else
			compressOwnerSlot(manager, candidates);
	}
	
	/**
	 * Compress open public/member slot.
	 * @param manager The open slot manager.
	 * @param candidates List of candidate flights eligible for movement.
	 */
	private void compressPublicSlot(OpenSlotManager manager, List<FSMFlightRecord> candidates) {
		CompParam.CompRule compRule = mCompData.getCompRule();
		int maxFlexible = mCompData.getSubsWindowSize();
		int minMoveUp = mCompData.getMinMoveup();		
		int trgMoveUp = minMoveUp;
		int maxMoveUp = minMoveUp;
		
		FSMFlightRecord flt = null;
		
		while (manager.isValid()) {
			flt = compressFlight(manager, candidates, compRule, maxFlexible, maxMoveUp);
			
			if (flt == null) {
				// No match, check to see whether movement is possible with a smaller move-up
				while ((--trgMoveUp) > 0)
					if ((flt = compressFlight(manager, candidates, compRule, maxFlexible, trgMoveUp)) != null) {
						break;
					}
				
				// No match with a smaller move-up, give up looking for operative flights.
				if (flt == null)
					break;
				
				// After a match at a smaller move-up, the next search starts again from the
				// configured minimum.
				trgMoveUp = maxMoveUp = minMoveUp;
			}
		}
	}
		
	/**
	 * Compress open owner slot.
	 * @param manager The open slot manager.
	 * @param candidates List of candidate flights eligible for movement.
	 */
	private void compressOwnerSlot(OpenSlotManager manager, List<FSMFlightRecord> candidates) {
		CompParam.CompRule compRule = mCompData.getCompRule();
		int maxFlexible = mCompData.getSubsWindowSize();
		int minMoveUp = mCompData.getMinMoveup();
		
		FSMFlightRecord flt = null;
		FSMFlightRecord openSlot = manager.getCurrentOpenSlot();
		FSMFlightRecord osFlt = manager.getCurrentFlight();
		
		int trgMoveUp = minMoveUp;
		boolean match = false;
		
		// Scan candidate list to see whether movement is possible at the current move-up
		while (manager.isValid()) {
			
			while (manager.isValid()) {
				// Substitute as long as substitutions succeed
				do {
					match = substituteFlight(openSlot, osFlt, candidates, maxFlexible, trgMoveUp);
				} while (manager.isValid() && match);
				
				if (manager.isValid())
					flt = compressFlight(manager, candidates, compRule, maxFlexible, trgMoveUp);
				
				if (flt == null)
					break;
			}
			
			// No match, retry with a smaller move-up or give up.
			if (!manager.isValid() || (--trgMoveUp) <= 0)
				break;
		}
	}

	/**
	 *  Find the first operative flight on the flight list matching the compression
	 *  selection rule. Return a reference to that flight or null in none is found.
	 * @param manager The open slot manager.
	 * @param candidates List of eligible candidate flights.
	 * @param compRule Specifies which flights are matched (member first, member only
	 * or all flights).
	 * @param maxFlexible The number of minutes after the open slot within which the
	 * candidate's earliest arrival must lie.
	 * @param maxMoveUp The minimum number of minutes a candidate must move up.
	 * @return The flight record if a match is found. <b>null</b> if no match is found.
	 */
	private FSMFlightRecord compressFlight(OpenSlotManager manager, List<FSMFlightRecord> candidates, 
			CompParam.CompRule compRule, int maxFlexible, int maxMoveUp) {
		FSMFlightRecord match = null; 
		
		if (compRule == CompParam.CompRule.MEMBER_FIRST) {
			match = compressMember(manager, candidates, 0, maxFlexible, maxMoveUp);
			
			if (match == null)
				match = compressMember(manager, candidates, 1, maxFlexible, maxMoveUp);
		} else if (compRule == CompParam.CompRule.MEMBER_ONLY)
			match = compressMember(manager, candidates, 0, maxFlexible, maxMoveUp);
		else
			match = compressMember(manager, candidates, 2, maxFlexible, maxMoveUp);
		
		return match;
	}
	
	/**
	 *  Find the first operative flight on the flight list matching the memberType
	 *  selection identified. Return a reference to that flight or null in none is found.
	 *  
	 * @param manager The open slot manager.
	 * @param candidates List of eligible candidate flights.
	 * @param memberFilter 0: only member flights, 1: only non-member flights,
	 * 2: all flights.
	 * @param maxFlexible The number of minutes after the open slot within which the
	 * candidate's earliest arrival must lie.
	 * @param minMoveUp The minimum number of minutes a candidate must move up.
	 * @return The flight record if a match is found. <b>null</b> if no match is found.
	 */
	private FSMFlightRecord compressMember(OpenSlotManager manager, List<FSMFlightRecord> candidates, 
			int memberFilter, int maxFlexible, int minMoveUp) {
		FSMFlightRecord match = null;
		long bigTimeInMillis = mCompData.getBigTimeInMillis();
		
		FSMFlightRecord osFlt = manager.getCurrentOpenSlot();
		FSMFlightRecord opSlot = manager.getCurrentFlight();

		FSMFlightRecord candFlt; 
		long cctaInMillis;
		long actaInMillis;
		
		long floorTimeInMillis = deriveFloorTime(osFlt, bigTimeInMillis);	
		long openETAInMillis = osFlt.getETAInMillis();
		// The flexibility window is given in minutes; for example, 10 minutes after an ETA of
		// 12:00 gives a latest earliest-arrival of 12:10.
		long maxTimeInMillis = openETAInMillis + (maxFlexible * 60000);
		long minGapInMillis = minMoveUp * 60000;
	
		// Next find the first operative flight with the proper member status
		for (Iterator<FSMFlightRecord> it = candidates.iterator(); it.hasNext();) {
			candFlt = it.next();
			cctaInMillis = candFlt.getSlotTimeInMillis();

			if (candFlt == opSlot)
				continue;
			
			// Candidate flight preceeds open slot
			if (cctaInMillis <= openETAInMillis)
				continue;
				
			// Candidate flight is beyond the floor time
			if (cctaInMillis > floorTimeInMillis)
				continue;
			
			if (((memberFilter == 0) && candFlt.getCdmMbr()) ||
		        ((memberFilter == 1) && ! candFlt.getCdmMbr()) ||
		        memberFilter == 2) {
				
				// Earliest arrival, bounded by the earliest departure
				actaInMillis = candFlt.getEarliestAzInMillis();
				
				// The earliest arrival can be no earlier than the lower-bound CTD plus the
				// en-route time.
				if (actaInMillis - candFlt.getEteInMillis() < candFlt.getLbCtdInMillis())
					actaInMillis = candFlt.getLbCtdInMillis() + candFlt.getEteInMillis();
				
				// Cannot process flights that can't be compressed to the open slot
				if (actaInMillis > maxTimeInMillis)
					continue;
				
				// See whether minGU can be preserved
				cctaInMillis = candFlt.getSlotTimeInMillis();
				
				// A flight cannot arrive before the open slot, so its usable arrival is raised to
				// the slot ETA.
				if (openETAInMillis > actaInMillis)
					actaInMillis = openETAInMillis;
				
				// Candidate qualifies for match when gap is greater than threshhold
				if (cctaInMillis - actaInMillis >= minGapInMillis) {
					match = moveUpFlt(candFlt, osFlt, opSlot, cctaInMillis, actaInMillis);
					opSlot.setPostGdpEta(osFlt.getETAInMillis());
					
					// Remove candidate from list
					it.remove();
					break;
				}
			}
		}
		
		return match;
	}
	
	/*******************************************************************************************
	*       Inner classes
	******************************************************************************************/
	
	/**
	 * Manages open slots.
	 */
	class OpenSlotManager {
		private final List<FSMFlightRecord> openSlots;
		private final List<FSMFlightRecord> analSlots;
		private final ListIterator<FSMFlightRecord> osIter;
		private FSMFlightRecord currOpenSlot;
		private FSMFlightRecord currFlight;
		private long bigMillis;
		private long compEnd;
		private boolean isValid;
		
		/**
		 * Constructs a new {@link OpenSlotManager}.
		 * @param openSlots Formatted substitution data.
		 * @param analSlots Formatted substitution data.
		 */
		public OpenSlotManager(List<FSMFlightRecord> openSlots, List<FSMFlightRecord> analSlots) {
			this.openSlots = openSlots;
			this.analSlots = analSlots;			
			// The iterator starts at the end so that open slots are loaded in reverse of the
			// sorted order.
			osIter = this.openSlots.listIterator(this.openSlots.size());
			bigMillis = mCompData.getBigTimeInMillis();
			compEnd = mCompData.getActualEndTimeInMillis();
			
			if (mCompData.isCompressLastCTA() || (compEnd == FlightTime.BAD_TIME_IN_MILLIS))
				compEnd = bigMillis;
		}
		
		/**
		 * Loads the next viable open slot.
		 * @return True if a valid open slot was loaded, false if none have a viable flight.
		 */
		public boolean loadNextOpenSlot() {
			long floorMillis;
			validateCurrent();
			
			isValid = false;
			currOpenSlot = null;
			currFlight = null;
			
			while (!isValid && osIter.hasPrevious()) {
				currOpenSlot = osIter.previous();
				currFlight = mAirport.getArrFltQ().getFlight(currOpenSlot);
				
				if (currFlight == null) {
					osIter.remove();
					analSlots.remove(currOpenSlot);
					SysInfo.logEvent(64, "Open Slot " + currOpenSlot.getEtmsID() + " DOES NOT Have an associated flight in the arrivals!");
				} else {
					floorMillis = deriveFloorTime(currOpenSlot, bigMillis);

					// Slots at or past their floor time can no longer take a flight, so they are
					// removed from the work list, the analysis list and the airport queue.
					if (currOpenSlot.getETAInMillis() >= floorMillis) {
						osIter.remove();
						analSlots.remove(currOpenSlot);
						mAirport.getOsFltQ().removeFlight(currOpenSlot);
					} else
						isValid = isValid();
				}
			}
			
			if (!isValid) {
				currOpenSlot = null;
				currFlight = null;
			}
			
			return isValid;
		}
		
		/**
		 * Returns the open slot in process.
		 * @return The open slot.
		 */
		public FSMFlightRecord getCurrentOpenSlot() {
			return currOpenSlot;
		}
		
		/**
		 * Returns the flight associated with the open slot in process.
		 * @return The flight.
		 */
		public FSMFlightRecord getCurrentFlight() {
			return currFlight;
		}
	
		/**
		 * Is the open slot still valid.
		 * @return True: The open slot is valid. False: No other flights can be moved into
		 * the currently loaded slot.
		 */
		public boolean isValid() {
			long floorMillis;
			long openEta;
			isValid = false;
			
			if ((currOpenSlot != null) && (currFlight != null)) {
				floorMillis = deriveFloorTime(currOpenSlot, bigMillis);
				openEta = currOpenSlot.getETAInMillis();
				
				if ((openEta < floorMillis) && (openEta < compEnd))
					isValid = true;
			}
			
			return isValid;
		}
		
		/**
		 * Is the flight in the slot already in compliance.
		 * @return True : The flight is already in compliance. False: The flight needs compression.
		 */
		public boolean isInCompliance() {
			long slotInMillis = currFlight.getEarliestAzInMillis();
			
			// A flight that is cancelled, has no bounded earliest arrival, sits in a slot that
			// is no longer valid, or whose open slot is at or after its earliest arrival is
			// treated as compliant, which ends the unassigned-slot loop.
			if (currFlight.isFsCNX() || (slotInMillis == bigMillis) || !isValid()
					|| (currOpenSlot.getETAInMillis() >= slotInMillis))
				return true;
			else
				return false;
		}
		
		/**
		 * Set a new slot time for the associated flight. (Keep open flight ETA synched
		 * to slot time).
		 * @param slot The new slot
		 */
		public void setNewSlot(SlotInfo slot) {
			currFlight.setNewSlot(slot);
			long cta = slot.getSlotTimeInMillis();
			currOpenSlot.setETA(cta);
			currOpenSlot.setPostGdpEta(cta);
		}
		
		/**
		 * Check whether the current allowable movement changed and drop it from the
		 * list if it did.
		 */
		private void validateCurrent() {
			long floorTime;
			
			if ((currOpenSlot != null) && (currFlight != null)) {
				floorTime = deriveFloorTime(currOpenSlot, bigMillis);

				// A floor equal to the big time means there is no limit, so the slot is kept.
				if (floorTime != bigMillis) {
					if (currOpenSlot.getETAInMillis() >= floorTime) {
						osIter.remove();
						analSlots.remove(currOpenSlot);
						mAirport.getOsFltQ().removeFlight(currOpenSlot);
					}
				}
			}
		}
	}
	
	/**
	 * Manages the unassigned slot list and the existing popup queue. 
	 */
	class UnassignedSlotManager {
		List<SlotInfo> combinedList;
		private PopupQueue popupQ;
		
		/**
		 * Constructs a new {@link UnassignedSlotManager}.
		 * @param unassigned List of unassigned slots.
		 * @param popupQ The popup queue.
		 */
		public UnassignedSlotManager(List<SlotInfo> unassigned, PopupQueue popupQ) {
			this.popupQ = popupQ;
			this.combinedList = new ArrayList<SlotInfo>(unassigned);
			
			if (popupQ != null) {
				for (FSMFlightRecord fltData : popupQ.getPopupFlights())
					combinedList.add(fltData.getSlotInfo());
			}
		}
		
		/**
		 * Gets the number of slots and flights with valid slots to consider filling the open slot.
		 * @return The number of slots.
		 */
		public int getSize() {
			return combinedList.size();
		}
		
		/**
		 * Gets list of remaining unassigned slots.
		 * @return List of remaining unassigned slots.
		 */
		public List<SlotInfo> getUnassignedList() {
			List<SlotInfo> uasList = new ArrayList<SlotInfo>();
			
			for (SlotInfo slot : combinedList)
				if (slot.getAssociatedFlight() == null)
					uasList.add(slot);
			
			Collections.sort(uasList);
			return uasList;
		}
		
		/**
		 * Determines whether an open slot can be matched to an unassigned slot or a
		 * stored held flight. If there is a match the open slot is compressed and slot
		 * assigned.
		 * @param manager The open slot manager.
		 * @return True if a flight or slot matches the current open open slot. False
		 * otherwise.
		 */
		public boolean compressOpenFlight(OpenSlotManager manager) {
			boolean retValue = false;
			
			FSMFlightRecord currFlt = manager.getCurrentOpenSlot();
			long floorMillis = deriveFloorTime(currFlt, mCompData.getBigTimeInMillis());
			long oaetaInMillis = currFlt.getETAInMillis();
			SlotInfo newSlot;
			FSMFlightRecord cctaFlt;
			long cctaInMillis;
			
			// The list is sorted ascending so that the loop can stop at the first slot past the
			// floor time.
			Collections.sort(combinedList);
			
			for (SlotInfo slot : combinedList) {
				cctaInMillis = slot.getSlotTimeInMillis();

				if (cctaInMillis > floorMillis)
					break;
				else if (cctaInMillis <= oaetaInMillis)
					continue;
					
				cctaFlt = slot.getAssociatedFlight();
		
				// CCTA slot is not associated with an popup held flight
				if (cctaFlt == null) {
					// The loop breaks right after the list is changed, so the for-each iterator is
					// never advanced after a modification.
					combinedList.remove(slot);
					newSlot = swapSlot(slot, manager);
					combinedList.add(newSlot);
					retValue = true;
					break;
				} else if (oaetaInMillis >= cctaFlt.getWheelAzInMillis()) {
					combinedList.remove(slot);
					swapFlightSlot(cctaFlt, manager);
					combinedList.add(cctaFlt.getSlotInfo());
					retValue = true;
					break;
				}
			}
			
			return retValue;
		}
		
		/*
		 * Swap the slot position; returns the freed slot of the current flight.
		 */
		private SlotInfo swapSlot(SlotInfo newSlot, OpenSlotManager manager) {
			SlotInfo oldSlot = manager.getCurrentFlight().getSlotInfo();
			// The released slot no longer has a flight, so getUnassignedList will return it to the
			// airport.
			oldSlot.setAssociatedFlight(null);
			manager.setNewSlot(newSlot);
			
			return oldSlot;	
		}
		
		/*
		 * Swap flight and slot positions.
		 */
		private void swapFlightSlot(FSMFlightRecord popupFlt, OpenSlotManager manager) {
			SlotInfo popupSlot = popupFlt.getSlotInfo();
			SlotInfo currSlot = manager.getCurrentFlight().getSlotInfo();
			
			manager.setNewSlot(popupSlot);
			popupFlt.setNewSlot(currSlot);

			if ((popupQ != null) && popupFlt.isPopupHolderFlight())
				popupQ.flightModified(popupFlt);
		}
	}
}
