package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FsmFltComparator;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class for "purge" operation
 * 
 */
public class Purge extends BaseModel {
	private static final long serialVersionUID = -4104421964313020003L;
	private PurgeParam cParams;
	private final ProgSyno pStats = new ProgSyno();
	
	/**
	 * Constructor.
	 * <p>Initializes running parameters.
	 *
	 * @param airport    the arrival airport the program is to be executed for
	 * @param controlParam   the parameters this Purge will use
	 */
	public Purge(ArrivalAirport airport, PurgeParam controlParam) {
		super(airport, controlParam);
		cParams = controlParam;	
	}
	
	/**
	 * Get program stats
	 * 
	 * @return ProgSyno
	 */
	public ProgSyno getPurgeInfo() {
		return pStats;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.misarel.fsm.lib.algorithm.BaseModel#getControlParam()
	 */
	@Override
	public BaseParam getControlParam() {
		return cParams;
	}

	/* (non-Javadoc)
	 * @see com.misarel.fsm.lib.algorithm.BaseModel#runModel()
	 */
	public void runModel() throws BadModelInputException {
		// A GDP takes precedence when both programs are active.
		if (mAirport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			modelGdpCnx();
		} else if (mAirport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) {
			modelGsCnx();
		} else {
			throw new BadModelInputException("No program to purge.");
		}
	}

	/**
	 * 
	 * @throws BadModelInputException
	 */
	public void modelGdpCnx() throws BadModelInputException {
		// Decided before the swap so airspace fields are swapped only once even if they are
		// already swapped.
		boolean swap = mAirport.isAirspace() && !mAirport.isFlightDataFieldsSwapped();
		
		SysInfo.logEvent(2, "Run GDP Cancel!");

		setOperationType(GDP_CNX);
		cParams.setAssociatedModel(this);
		
		// Every airport change below happens under the write lock; the finally block always
		// releases it, also when no flights are eligible.
		mAirport.acquireWriteLock();
		try {
			// Swap airspace airport flight data fields.
			if (swap) mAirport.swapFlightDataFields();
			
			mExemptQ = new ArrayList();
			mNonExemptQ = new ArrayList();
	
			cParams.setStartTime(mAirport.getUpdateTime().getTimeInMillis());
			cParams.setEndTime(mAirport.findLastEta());
			
			// Run exemption algorithm 
			assignPurgeExemptStatus();
			
			// Throwing here skips all statistics and purging; for airspace the swap done above is
			// undone first on this path.
			if ((mNonExemptQ.size() == 0) && (mExemptQ.size() == 0)) {
				SysInfo.logEvent(64, "No eligible flights for GDP Cancel operation.");
				if (swap) mAirport.swapFlightDataFields();
				throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
			}
			
			// Collect airport current delay/slot assignment status  			
			setPreOperationStatus();
			
			// Create overall pre-program statistics
			mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, cParams.getEndTimeInMillis(), false, CoverData.BEFORE, mAirport);
			
			// Get Program Stats before purge 
			pStats.calProgStats(mAirport, 
					cParams.getStartTimeInMillis(), cParams.getEndTimeInMillis(), 
					mNonExemptQ, mExemptQ, 
					0);
							
			// Purge non-exempt flights
			purgeFlights(mNonExemptQ);

			// Clear cache stored from previous operations.
			mAirport.getUnassignedSlotList().clear();
			
			// Gather post-purge statistics
			pStats.calProgStats(mAirport, 
					cParams.getStartTimeInMillis(), 
					cParams.getEndTimeInMillis(), 
					mNonExemptQ, mExemptQ, 1);
			
			
			mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, cParams.getEndTimeInMillis(), false, CoverData.AFTER, mAirport);
			
			// purge operation does not need 4-count, set them to 0.
			mCoverData.setStackAar(0);
			mCoverData.setStackValue(0);
			
			// if apt is airspace, swap data fields back, and adjust fields 
			if (mAirport.isAirspace()) {
				mAirport.swapFlightDataFields();
				mAirport.adjustFields(mSavedApt, mNonExemptQ);
			}
		} finally {
			mAirport.releaseWriteLock();
		}

		// The report time is set only after the lock is released and only on success.
		long time = System.currentTimeMillis();
		mCoverData.setReportTime(time);
		cParams.setReportTime(time);
	}

	/**
	 * 
	 * @throws BadModelInputException
	 */
	public void modelGsCnx() throws BadModelInputException {			
		SysInfo.logEvent(2, "Run GS Cancel!");
		setOperationType(GS_CNX);

		cParams.setAssociatedModel(this);
		
		mAirport.acquireWriteLock();
		try {			
			mExemptQ = new ArrayList();
			mNonExemptQ = new ArrayList();

			cParams.setStartTime(mAirport.getUpdateTime().getTimeInMillis());
			cParams.setEndTime(mAirport.findLastEta());
		
			// Run exemption algorithm. 
			assignPurgeExemptStatus();

			if ((mNonExemptQ.size() == 0) && (mExemptQ.size() == 0)) {
				SysInfo.logEvent(64, "No eligible flights for GS Cancel operation.");
				throw BadModelInputException.NO_ELIGIBLE_FLIGHTS;
			}
									
			// Collect airport current delay/slot assignment status  
			setPreOperationStatus();
			
			// Create overall pre-program statistics
			mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, cParams.getEndTimeInMillis(), false, CoverData.BEFORE, mAirport);
			
			// Get Program Stats before purge 
			pStats.calProgStats(mAirport, 
					cParams.getStartTimeInMillis(), cParams.getEndTimeInMillis(), 
					mNonExemptQ, mExemptQ, 
					0);
			
			// Purge non-exempt flights
			purgeFlights(mNonExemptQ);

			// Clear cache stored from previous operations.
			mAirport.getUnassignedSlotList().clear();
			
			// Gather post-purge statistics
			pStats.calProgStats(mAirport, 
					cParams.getStartTimeInMillis(), 
					cParams.getEndTimeInMillis(), mNonExemptQ, mExemptQ, 1);

			mCoverData.calGeneralStats(mNonExemptQ, mExemptQ, cParams.getEndTimeInMillis(), false, CoverData.AFTER, mAirport);
			
			// purge operation does not need 4-count, set them to 0.
			mCoverData.setStackAar(0);
			mCoverData.setStackValue(0);
		} finally {
			mAirport.releaseWriteLock();
		}
		
		long time = System.currentTimeMillis();
		mCoverData.setReportTime(time);
		cParams.setReportTime(time);
	}	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.misarel.fsm.lib.algorithm.BaseModel#getIncludedFlights()
	 */
	public List<FSMFlightRecord> getIncludedFlights() {
		String ctlName = mAirport.getElementName() + " Purged";
		List included = new ArrayList();
		
		if (mExemptQ != null) {
			included.addAll(mExemptQ);
		}
		
		if (mNonExemptQ != null) {
			included.addAll(mNonExemptQ);
		}
		
		Iterator iter = included.iterator();
		while (iter.hasNext()) {
			FSMFlightRecord record = (FSMFlightRecord) iter.next();
			if (record.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
				record.setCtlElem(ctlName);
				record.setCtlPrgm(ctlName);
			}
		}		
		 
		return included;
	}
	
	/**
	 * Run Exemption Algorithm.
	 */
	private void assignPurgeExemptStatus() {
		Iterator iter = mAirport.getArrFltQ().getFlights().iterator();
		
		FlightTime temptime = mAirport.getUpdateTime();
		String ctlElem = mAirport.getElementName();
		
		// Truncated to the minute so a data time in the same minute as the update counts as
		// current.
		temptime.clear(Calendar.SECOND);
		temptime.clear(Calendar.MILLISECOND);
		long updateTime = temptime.getTimeInMillis();
		boolean prgmTimeAfterAdl = cParams.getDataTimeInMillis() >= updateTime;
		
		while (iter.hasNext()) {
			FSMFlightRecord fltRec = (FSMFlightRecord) iter.next();
			fltRec.getExemptStatus().clearExemptStatus();
			
			// exclude flights without a slot time
			if (fltRec.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
				fltRec.addExemptStatus(ExemptStatus.BY_ARR_EXCLUSION);
				continue;
			}		
			
			if (!fltRec.getCtlElem().equalsIgnoreCase(ctlElem)) {
				fltRec.addExemptStatus(ExemptStatus.BY_CTL_ELEMENT);
				continue;
			}
							
			if (prgmTimeAfterAdl)
				ManipHelper.exemptByDepStatus(fltRec);
			
			// Assign flight exemption status.
			if (fltRec.isNotExempt()) {
				mNonExemptQ.add(fltRec);
			} else {
				mExemptQ.add(fltRec);
			}
		}
		
		// sort both exempted and non-exempted queues
		int[] fields = new int[] {FsmFltComparator.BY_ETA, FsmFltComparator.BY_IGTA, FsmFltComparator.BY_BETD};
		FsmFltComparator comparator = new FsmFltComparator(fields);
		
		if (mExemptQ.size() > 0) {
			Collections.sort(mExemptQ, comparator);
		}
		
		if (mNonExemptQ.size() > 0) {
			Collections.sort(mNonExemptQ, comparator);
		}
	}
}
