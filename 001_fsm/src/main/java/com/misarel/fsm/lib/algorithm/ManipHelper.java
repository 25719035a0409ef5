/*
 * Applies exemption rules to one flight record at a time, using the program inputs in mData and
 * the arrival airport in mAirport. Each exemptBy method tests a single criterion and, when it
 * matches, adds an ExemptStatus flag to the record; no method here clears flags, so a record can
 * pick up several. The caller chooses which rules to apply and in what order. The includedBy
 * methods are shared checks that let facility, distance and center rules spare listed origins or
 * departure centers.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to help Manip classes to complete some tasks. 
 * 
 */

class ManipHelper {
	private ArrivalAirport mAirport;
	/**
	 * May also implement ProgData, or be an AdjDelayParam when its operation type is ADJ;
	 * exemptByFacility and exemptByCenter cast to those types to read distance and center
	 * settings.
	 */
	private HelperData mData;	
	
	/**
	 * Center IDs for the country "USA", loaded once when the class is initialised and shared by
	 * all instances; exemptByFacility checks departure centers against it.
	 */
	private static final List mUsaCenters;
	
	static {
		mUsaCenters = CenterInfoDB.instance().getCountryCenterList("USA");
	}
	
	/**
	 * Constructor
	 * 
	 * @param rp
	 * @param params
	 */
	protected ManipHelper(ArrivalAirport rp, HelperData params) {
		mAirport = rp;
		mData = params;
	}

	/**
	 * Get attribute <code>mAirport</code>
	 * 
	 * @return ArrivalAirport
	 */
	protected ArrivalAirport getAirport() {
		return mAirport;
	}

	/**
	 * Set attribute <code>mAirport</code>
	 * 
	 * @param airport
	 */
	protected void setAirport(ArrivalAirport airport) {
		this.mAirport = airport;
	}

	/**
	 * Get attribute <code>mData</code>
	 * 
	 * @return HelperData
	 */
	protected HelperData getHelperData() {
		return mData;
	}

	/**
	 * Set attribute <code>mData</code>
	 * 
	 * @param data HelperData to set
	 */
	protected void setHelperData(HelperData data) {
		this.mData = data;
	}

	/**
	 * @param rec
	 * @return boolean
	 */
	protected boolean includedByAirports(FSMFlightRecord rec) {
		Collection airports = mData.getIncludedAirports();
		String recAirport = rec.getORIG();
		
		// An empty include list means no origin counts as included; matching is case-insensitive.
		if (airports.size() <= 0) return false;
		
		Iterator apIter = airports.iterator();
		
		while (apIter.hasNext()) {			
			if (recAirport.equalsIgnoreCase((String)apIter.next()))
				return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param rec
	 * @return boolean
	 */
	protected boolean includedByCenters(FSMFlightRecord rec) {
		Collection avCenters = mData.getIncludedCenters();
		String recCenter = rec.getDCENTR();
		
		if (avCenters.size() <= 0) return false;
		
		Iterator centerIter = avCenters.iterator();	

		while (centerIter.hasNext()) {
			if (recCenter.equalsIgnoreCase((String)centerIter.next()))
				return true;			
		}
		return false;
	}
	
	/**
	 * 
	 * @param rec
	 * @param countryToExempt
	 */
	protected static void exemptByEte(FSMFlightRecord rec, int countryToExempt) {
		// exempt by ETE
		if (countryToExempt > 0) { 
			// A value of zero or less turns this rule off. Example: with 3600000 and an ETE of
			// 5400000, the record gets BY_ETE.
			if (rec.getEstEteInMillis() > countryToExempt) 
				rec.addExemptStatus(ExemptStatus.BY_ETE);
		}
	}	
	
	/**
	 * 
	 * @param rec
	 */
	protected void exemptBySchedArr(FSMFlightRecord rec) {
		long startime	=  mData.getStartTimeInMillis();
		long endtime	=  mData.getEndTimeInMillis();
		long schedAirTAA = rec.getETAInMillis();
		long airTAA;

		// Uses the controlled arrival time when one is set, otherwise the time from
		// getWheelAzInMillis. Example: start 1000, end 5000, arrival 900, ETA 2000 gives
		// BY_SCHED_TIME; an ETA of exactly 1000 does not, because both bounds are strict.
		if (rec.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
			airTAA = rec.getCTAInMillis();
		} else {
			airTAA = rec.getWheelAzInMillis();
		}
	
		if (airTAA < startime && schedAirTAA >startime && schedAirTAA <endtime) {
			rec.addExemptStatus(ExemptStatus.BY_SCHED_TIME);
		}
	}

	/**
	 * 
	 * @param rec
	 */
	protected void exemptByFacility(FSMFlightRecord rec) {
		Collection ifDistanceAirports = new ArrayList();
		// Stays zero when mData is neither ProgData nor an ADJ operation, which sends control to
		// the plain facility check below.
		int countryToExempt = 0;
		
		if (mData instanceof ProgData) {
			ProgData pm = (ProgData)mData;
			countryToExempt =  pm.getExptDistance();
			ifDistanceAirports = pm.getIfDistanceAirports();		
		} else if (mData.getOperationType() == BaseModel.ADJ) {
			// The cast relies on operation type ADJ always being carried by an AdjDelayParam.
			AdjDelayParam pm = (AdjDelayParam)mData;
			countryToExempt =  pm.getExptDistance();
			ifDistanceAirports = pm.getIfDistanceAirports();	
		}
		
		if (countryToExempt > 0)
		{
			// check for domestic(national) flights
			if (rec.getGCD() > countryToExempt) {
				//check for foreign airports or exempt centers
				if (!includedByCenters(rec) && !includedByAirports(rec))
					rec.addExemptStatus(ExemptStatus.BY_DISTANCE);
			}			
			
			// Example with a limit of 500: a flight with a GCD of 800 gets BY_DISTANCE unless its
			// center or origin is included. A flight with a GCD of 300 gets BY_FACILITY only when
			// its center is not in the USA list and its origin is not in the distance airports.
			// These two lookups use contains and are case-sensitive.
			if (rec.getGCD() <= countryToExempt){
				//check foreign airports for exemption
				if (!mUsaCenters.contains(rec.getDCENTR()) && !ifDistanceAirports.contains(rec.getORIG()))					
					rec.addExemptStatus(ExemptStatus.BY_FACILITY);		
				}
			
		} else {		
			// includedBy returns false on empty lists, so with both lists empty every record gets
			// BY_FACILITY.
			if (!includedByCenters(rec) && !includedByAirports(rec))
				rec.addExemptStatus(ExemptStatus.BY_FACILITY);
		}
	}

	/**
	 * @param rec
	 */
	protected void exemptBySpecific(FSMFlightRecord rec) {		
		String recEtmsID = rec.getEtmsID();
		Collection exemptedIds = mData.getExemptedFlights();
		
		if (exemptedIds.size() <= 0) return;
		
		Iterator idIter = exemptedIds.iterator();
		
		while (idIter.hasNext()) {
			if (recEtmsID.equalsIgnoreCase((String)idIter.next())) {
				rec.addExemptStatus(ExemptStatus.BY_SPECIFIC);
				return;
			}
		}
	}
	
	/**
	 * @param rec
	 */
	protected void exemptByDepTime(FSMFlightRecord rec) {
		FlightTime temptime = mAirport.getUpdateTime();

		// Cuts the update time down to whole minutes before comparing. Example: a data time of
		// 12:00:30 against an update of 12:00:45 becomes a comparison with 12:00:00, so the
		// departure-status check runs.
		temptime.clear(Calendar.SECOND);
		temptime.clear(Calendar.MILLISECOND);
		long updateTime = temptime.getTimeInMillis();
		boolean prgmTimeAfterAdl = mData.getDataTimeInMillis() >= updateTime;
						
		// exempt departed flights when the program data time is not before the update time
		if (prgmTimeAfterAdl)
			exemptByDepStatus(rec);
				
		// Uses the controlled departure time when set, otherwise the wheels-off time. A time
		// strictly before the exempt floor gives EDCT_LT_FLOOR.
		long edctInMillis = rec.getCTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS
			? rec.getCTDInMillis() : rec.getWheelDzInMillis();
		
		if (edctInMillis < mData.getExemptTimeInMillis())
			rec.addExemptStatus(ExemptStatus.EDCT_LT_FLOOR);		
	}

	/**
	 * @param rec
	 */
	protected static void exemptByDepStatus(FSMFlightRecord rec) {
		// Flags flights whose ETD prefix is "A" or "E", in any case.
		if (rec.getETDPrefix().equalsIgnoreCase("A") ||
			rec.getETDPrefix().equalsIgnoreCase("E"))
			rec.addExemptStatus(ExemptStatus.BY_DEP_STATUS);
	}
	
	/**
	 * @param rec
	 */
	protected void exemptByAirport(FSMFlightRecord rec) {
		Collection exemptedAirports = mData.getExemptedAirports();
		String recAirport = rec.getORIG();
		
		if (exemptedAirports.size() <= 0) return;
		
		Iterator apIter = exemptedAirports.iterator();
				
		while (apIter.hasNext()) {			
			if (recAirport.equalsIgnoreCase((String)apIter.next())) {
				rec.addExemptStatus(ExemptStatus.BY_DEP_AIRPORT);
				return;
			}
		}		
	}
	
	/**
	 * @param rec
	 */
	protected void exemptByCenter(FSMFlightRecord rec) {
		// Only ProgData and ADJ parameters carry an exempted-center list; any other type returns
		// here without flagging.
		Collection exemptedCenters;
		
		// other model types: early return, do nothing.
		if (mData instanceof ProgData) {
			exemptedCenters = ((ProgData)mData).getExemptedCenters();
		} else if (mData.getOperationType() == BaseModel.ADJ) {
			exemptedCenters = ((AdjDelayParam)mData).getExemptedCenters();
		} else {
			return;		
		}

		if (exemptedCenters.size() <= 0) return;
				
		// A matching center is overridden when the origin airport is in the included list.
		if (isExemptedByCenters(rec, exemptedCenters.iterator()) && !includedByAirports(rec))
			rec.addExemptStatus(ExemptStatus.BY_DEP_CENTER);		
	}

	/**
	 * @param rec
	 * @param iter
	 * @return
	 */
	protected static boolean isExemptedByCenters(FSMFlightRecord rec, Iterator iter) {
		// Consumes the iterator it is given, so each call needs a fresh one.
		String recCenter = rec.getDCENTR();

		while (iter.hasNext()) {
			if (recCenter.equalsIgnoreCase((String)iter.next())) 
				return true;
		}

		return false;
	}
	
	/**
	 * @param rec
	 */
	protected void exemptByEquip(FSMFlightRecord rec) {
		// JET_ONLY keeps only category J; PROP_ONLY keeps only T and P; ALL and any other value
		// exempt nothing.
		switch (mData.getEqType()) {
			case BaseParam.ALL:
				break;
			
			// JET_ONLY keeps only category J; PROP_ONLY keeps only T and P. ALL and any other
			// value exempt nothing.
			case BaseParam.JET_ONLY:
				if (!rec.getCTG().equalsIgnoreCase("J")) 
					rec.addExemptStatus(ExemptStatus.BY_EQUIP);
				break;
	
			case BaseParam.PROP_ONLY:
				if (!rec.getCTG().equalsIgnoreCase("T") && 
					!rec.getCTG().equalsIgnoreCase("P"))
					rec.addExemptStatus(ExemptStatus.BY_EQUIP);
				break;
		}		
	}
	
	/**
	 * @param rec
	 */
	protected void exemptByAfix(FSMFlightRecord rec) {
		String afixParam = mData.getInArrFix();
		String afixRec = rec.getAfix();
		
		// A record with no arrival fix, or a parameter of "All" in any case, is never exempted by
		// fix.
		if (afixRec == null || afixParam.equalsIgnoreCase("All"))
			return;
		
		if (!afixRec.equalsIgnoreCase(afixParam))
			rec.addExemptStatus(ExemptStatus.BY_AFIX);
	}

	/**
	 * @param rec
	 */
	protected void exemptByCarrier(FSMFlightRecord rec) {
		String carrierParam = mData.getInCarrier();
		
		if (carrierParam.equalsIgnoreCase("ALL"))
			return;
	
		String carrierRec = rec.getMajor();
		// When the major carrier is "Other", the record's AC value is compared with the requested
		// carrier instead.
		if (carrierRec.equalsIgnoreCase("Other")) {
			carrierRec = rec.getAC();
		}
		
		if (!carrierRec.equalsIgnoreCase(carrierParam))
			rec.addExemptStatus(ExemptStatus.BY_CARRIER);	 
	}	
}
