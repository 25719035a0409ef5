/*
 * Works out the new controlled arrival and departure times, and the delays in minutes, for one
 * flight under a ground delay programme. It does this in two forms: one limited to the allowed CTA
 * range in EcrParam, and one that may run to the latest assigned slot. deriveNewCta checks that
 * the parameters give a CTA range, then runs LeastResistanceEcr and turns its two CTAs into
 * departure times by subtracting the flight's en-route time. Two private searches are also
 * defined. One compares a per-minute flow rate with the 15-minute AAR. The other sums a
 * time-sorted demand balance map built from the airport's arrival queue. Results stay in fields
 * for the getters to read.
 */
package com.misarel.fsm.lib.algorithm.ecr;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.algorithm.util.BadModelInputException;
import com.misarel.fsm.lib.algorithm.util.FlwRate;
import com.misarel.fsm.lib.algorithm.util.GaussianFlwRate;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

public class EcrAnalysis {
	/**
	 * Supplies the airport, the flight and the CTA window. It must be set before deriveNewCta,
	 * which reads it straight away.
	 */
	private EcrParam mEcrData;
	/**
	 * Until a derivation runs, the times hold FlightTime.BAD_TIME_IN_MILLIS and the delays hold
	 * 9999.
	 */
	private long mLimitedCtd = FlightTime.BAD_TIME_IN_MILLIS;
	private long mLimitedCta = FlightTime.BAD_TIME_IN_MILLIS;
	private int mLimitedDly = 9999;
	private long mUnLimitedCtd = FlightTime.BAD_TIME_IN_MILLIS;
	private long mUnLimitedCta = FlightTime.BAD_TIME_IN_MILLIS;
	private int unlimitedDly = 9999;
	/**
	 * Maps a time in millis to a net count. TreeMap keeps the keys in time order, so iterating it
	 * walks forward through time.
	 */
	private TreeMap mAbhMap;
/** 
 * Flow rate model used when searching for feasible control times.
 */
	private static FlwRate frModel; 

	public EcrAnalysis() {
		super();
	} 

	public EcrAnalysis(EcrParam data) {
		mEcrData = data;
	} 
	public EcrParam getEcrParam() {
		return mEcrData;
	} 
	public void setEcrParam(EcrParam data) {
		mEcrData =data;
	} 

	public long getLimitedCtdInMillis(){
		return mLimitedCtd;
	}
	public FlightTime getLimitedCtd(){
		return new FlightTime(mLimitedCtd);
	}
	public long getLimitedCtaInMillis(){
		return mLimitedCta;
	}
	public FlightTime getLimitedCta(){
		return new FlightTime(mLimitedCta);
	}
	public int getLimitedDelay(){
		return mLimitedDly;
	} 
	public int getUnlimitedDelay(){
		return unlimitedDly;
	}
	public long getUnLimitedCtdInMillis(){
		return mUnLimitedCtd;
	}
	public FlightTime getUnLimitedCtd(){
		return new FlightTime(mUnLimitedCtd);
	}
	public long getUnLimitedCtaInMillis(){
		return mUnLimitedCta;
	}
	public FlightTime getUnLimitedCta(){
		return new FlightTime(mUnLimitedCta);
	}

	/**
	 * Fails with BadModelInputException when no earliest or latest CTA has been derived, adding a
	 * note when the earliest CTD itself is missing. Otherwise it fills every result field.
	 */
	public void deriveNewCta() throws BadModelInputException {
		StringBuffer errMsg = new StringBuffer();
		if (mEcrData.hasInitialized()==false) {
			errMsg.append("ECR Param has not been initialized.");
			if (mEcrData.getEarliestCTDInMillis()==FlightTime.BAD_TIME_IN_MILLIS) {
				errMsg.append("\nEarliest CTD is not specified.");
			}
			throw new BadModelInputException(errMsg.toString());
		}
		deriveBestECRTimes();
	} 
	private void deriveBestECRTimes() throws BadModelInputException {
		boolean isAirspace = mEcrData.getAirport().getElementType().isAirspace();
		FSMFlightRecord fr = mEcrData.getECRFlight();
		LeastResistanceEcr lrEcrModel = new LeastResistanceEcr(mEcrData);
		lrEcrModel.runModel();
		// Airspace elements use the FCA ETE and airports use the EST ETE, the same choice EcrParam
		// makes when it derives the CTA range, so CTD plus ETE equals CTA.
		long ete = ( isAirspace==false )? fr.getEstEteInMillis() : fr.getFcaEteInMillis();
		long earliestCTA = mEcrData.getEarliestCTAInMillis();
		mLimitedCta = lrEcrModel.getLimitedCTA();
		mLimitedCtd = mLimitedCta - ete;
		// Delay is in whole minutes, truncated. For example, a CTA 17 min 40 s after the earliest
		// CTA gives 17.
		mLimitedDly = (int) ((mLimitedCta - earliestCTA)/(1000*60l));
		mUnLimitedCta = lrEcrModel.getUnlimitedCTA();
		mUnLimitedCtd = mUnLimitedCta - ete;
		unlimitedDly = (int) ((mUnLimitedCta - earliestCTA)/(1000*60l));
	}
/** 
 * Find the first minute whose Flw Rate does not exceed the 15 min AAR.
 * If none satisfies the above criteria, then
 * find the min difference between Flw Rate and AAR.
 * Assign it to Unlimited CTA, and to Limited CTA if within the latest CTA.
 */
	private void findFeasibleControlTimes() {
		Airport ap = mEcrData.getAirport();
		boolean isAirspace = ap.getElementType().isAirspace();
		FSMFlightRecord fr = mEcrData.getECRFlight();

		String fRateType = isAirspace==false ? "ETA" : "ENTRY";
		frModel = new GaussianFlwRate();
      	long ete = ( isAirspace==false )? fr.getEstEteInMillis() : fr.getFcaEteInMillis();
		long earliestCTA = mEcrData.getEarliestCTAInMillis();
		long latestCTA = mEcrData.getLatestCTAInMillis();
		long latestSlot = mEcrData.getLatestASlotInMillis();
		// Lets the scan run at least as far as the latest CTA, even when every assigned slot comes
		// earlier.
		if (latestSlot < latestCTA) {
			latestSlot = latestCTA;
		}
		FlightTime start = new FlightTime(earliestCTA);
		FlightTime end = new FlightTime(latestSlot);

		// Counts minutes inclusively. For example, a 20-minute window gives 21 per-minute entries,
		// indexes 0 to 20.
		int latestLessEarlier = (int) ((latestCTA-earliestCTA)/(1000*60l)) + 1;

		long startOfHour, endOfHour;
		startOfHour = start.getTimeInMillis() - start.get(Calendar.SECOND)*14 - start.get(Calendar.MILLISECOND);
		endOfHour = end.getTimeInMillis() - end.get(Calendar.SECOND)*14 - end.get(Calendar.MILLISECOND);

		double[] flwRate = frModel.getFlowRate(ap.getArrFltQ().getFlights(),fRateType,startOfHour, endOfHour);

		// The first minute that fits under the AAR becomes the unlimited CTA. If no minute fits,
		// the minute with the smallest excess over the AAR is used instead, searched across the
		// whole flow-rate array.
		long limitedCta = getFirstLowerFlowRate(startOfHour,flwRate,ap);
		if (limitedCta!=FlightTime.BAD_TIME_IN_MILLIS) {
			mUnLimitedCta =limitedCta;
			mUnLimitedCtd = mUnLimitedCta - ete;
		}
		else {
			limitedCta = getMinimumLoc(flwRate.length,startOfHour,flwRate,ap); // Run Min Diff Algorithm
			mUnLimitedCta = limitedCta;
			mUnLimitedCtd = mUnLimitedCta - ete;
		}
		unlimitedDly = (int) ((mUnLimitedCta - earliestCTA)/(1000*60l));

		// When the unlimited pick falls after the latest CTA, the limited CTA is searched again
		// over only the in-window minutes. Otherwise both results share the same time.
		if (limitedCta > latestCTA) {
			limitedCta = getMinimumLoc(latestLessEarlier,startOfHour,flwRate,ap); // Run Min Diff Algorithm
		}
		mLimitedCta = limitedCta;
		mLimitedCtd = mLimitedCta - ete;
		mLimitedDly = (int) ((mLimitedCta - earliestCTA)/(1000*60l));
		
	}
	/**
	 * Entry i stands for minute startOfHour + i minutes. Its AAR comes from the hour index and the
	 * quarter, which is minute/15 with values 0 to 3; minute 37, for example, is quarter 2.
	 * latestLessEarlier must not exceed flwRate.length.
	 */
	private long getMinimumLoc(int latestLessEarlier, long startOfHour, double[] flwRate, Airport ap ) {
		FlightTime temp = new FlightTime(startOfHour);
		int hr = ap.hourIndex(temp);
		int quad = temp.get(Calendar.MINUTE)/15;
		double aar = ap.getCurAAR15(hr,quad);
		double Min = flwRate[0] - aar;
		int PickItem = 0;
		for (int i=0; i<latestLessEarlier; i++) {
            temp.setTimeInMillis(startOfHour + i*60000l);
			hr = ap.hourIndex(temp);
			quad = temp.get(Calendar.MINUTE)/15;
			aar = ap.getCurAAR15(hr,quad);
			double diff = flwRate[i] - aar;
			// The strict comparison keeps the earliest minute when several share the smallest
			// excess.
			if (diff < Min) {
				Min = diff;
				PickItem = i;
			}
		}
		return (startOfHour + PickItem*60000l);
	}
	/**
	 * Returns the time of the first minute whose flow rate is at or below that quarter's AAR. It
	 * returns BAD_TIME_IN_MILLIS when none is, including when the array is empty.
	 */
	private long getFirstLowerFlowRate(long startOfHour, double[] flwRate, Airport ap) {
		long newCta = FlightTime.BAD_TIME_IN_MILLIS;
		FlightTime temp = new FlightTime(startOfHour);
		int hr, quad;
		double aar;
		for (int i=0; i<flwRate.length; i++) {
            temp.setTimeInMillis(startOfHour + i*60000l);
			hr = ap.hourIndex(temp);
			quad = temp.get(Calendar.MINUTE)/15;
			aar = ap.getCurAAR15(hr,quad);
            if (flwRate[i]<=aar) {
                newCta = temp.getTimeInMillis();
                break;
            }
        }
        return newCta;
	}
	/**
	 * Walks the balance map in time order with a running sum. The first time the sum goes negative
	 * is taken at once. Otherwise the time with the lowest sum is taken. The limited pass stops
	 * after the latest CTA, and the unlimited pass continues up to the latest assigned slot.
	 */
	private void origDeriveNewCta() throws BadModelInputException {
		deriveAbhMap();
		if (mAbhMap.isEmpty()==true) {
			throw new BadModelInputException("No valid controlled flights found.");
		}
		
		long limitedCta, bestCta;
		int minAbh;
		Object key = mAbhMap.firstKey();
		limitedCta = (Long)key;
		Iterator iter = mAbhMap.keySet().iterator();

		long ete = ( !mEcrData.getAirport().isAirspace() )? mEcrData.getECRFlight().getEstEteInMillis() : mEcrData.getECRFlight().getFcaEteInMillis();
		long earliestCTA = mEcrData.getEarliestCTAInMillis();
		bestCta = earliestCTA;

		int cumulative = 0;
		// Find first slot at or after the earliest CTA, accumulating the counts before it
		while(iter.hasNext()) {
			key = iter.next();
			limitedCta = (Long)key;
			// A negative balance before the earliest CTA is cleared, so demand freed before the
			// window cannot count toward it.
			if (cumulative<0) {
				cumulative = 0;
			}
			if (limitedCta >= earliestCTA) {
				bestCta = limitedCta;
				break;
			}
			else {
				cumulative += ((Integer)mAbhMap.get(key)).intValue();
			}
		}
		long latestCTA = mEcrData.getLatestCTAInMillis();
		// Seeds the minimum with the sum at the first in-window key. The first pass of the do loop
		// therefore only replaces bestCta if the sum goes negative.
		minAbh = cumulative + ((Integer)mAbhMap.get(key)).intValue();
		do {
			cumulative += ((Integer)mAbhMap.get(key)).intValue();
			if (cumulative<0) {
				bestCta = limitedCta;
				break;
			}
			if (cumulative<minAbh) {
				minAbh = cumulative;
				bestCta = limitedCta;
			}
			if (iter.hasNext()) {
				key = iter.next();
				limitedCta = (Long)key;
			}
			else {
				break;
			}
		} while (limitedCta <= latestCTA);
		mLimitedCta = bestCta;
		mLimitedCtd = mLimitedCta - ete;
		mLimitedDly = (int) ((mLimitedCta - mEcrData.getEarliestCTAInMillis())/(1000*60l));

		// Now run another round to find Unlimited CTA if negative cumulative not found before
		if (cumulative<0) {
			mUnLimitedCta = mLimitedCta;
			mUnLimitedCtd = mLimitedCtd;
		}
		else {
			// The do loop leaves on a key it has read but not yet added, so that key's value is
			// added here first.
			cumulative += ((Integer)mAbhMap.get(key)).intValue();
			if(cumulative>=0) {
				if (cumulative<minAbh) {
					minAbh=cumulative;
					bestCta = limitedCta;
				}
				long latestAslot = mEcrData.getLatestASlotInMillis();
				// Advance Iterator and look for the least cumulative value
				while (iter.hasNext()) {
					key = iter.next();
					limitedCta = (Long)key;
					if (limitedCta > latestAslot) {
						break;
					}
					cumulative += ((Integer)mAbhMap.get(key)).intValue();
					if (cumulative<0) {
						bestCta = limitedCta;
						break;
					}
					if (cumulative<minAbh) {
						minAbh=cumulative;
						bestCta = limitedCta;
					}
				}
			}
			else {
				bestCta = limitedCta;
			}
			mUnLimitedCta = bestCta;
			mUnLimitedCtd = mUnLimitedCta - ete;
		}
		unlimitedDly = (int) ((mUnLimitedCta - mEcrData.getEarliestCTAInMillis())/(1000*60l));
	}
	/**
	 * Adds +1 at a time for each arriving flight that still needs a slot. It adds -1 at each
	 * assigned slot and at the ECR flight's own arrival. Only times between the lower cutoff and
	 * the latest assigned slot count.
	 */
	private void deriveAbhMap() {
/* 
 * This loading is based on:
 * filed CTDs with CTA value, filed CTAs. Note that if GDP references entry point,
 * FlightData Entry time is used in place of arrTime, i.e. EST arrTime.
 */
		boolean isAirspace = mEcrData.getAirport().isAirspace();
		long arrTime, ctaTime;
		long start = mEcrData.getLowerTimeInMillis();
		long end = mEcrData.getLatestASlotInMillis();
		mAbhMap = new TreeMap();
		Iterator arIter = mEcrData.getAirport().getArrFltQ().getFlights().iterator();
		FSMFlightRecord fr;
		while (arIter.hasNext()) {
			fr = (FSMFlightRecord)arIter.next();
			// A cancelled flight with a CTA whose slot is held gets +1 and also -1 at its slot
			// time below, netting 0. One whose slot is not held only frees the slot, giving -1.
			if (fr.isFsCNX()) {
				if (fr.getCTAInMillis()!=FlightTime.BAD_TIME_IN_MILLIS) {
					arrTime = fr.getSlotTimeInMillis();
					if ( arrTime >= start && arrTime <= end) {
						if (fr.getSlHold().equalsIgnoreCase("Y")) { // SL is held, need to backfill
							addValue2Map(mAbhMap, new Integer(1), new Long(arrTime));
						}
					}
				}
			}
			else {
				arrTime = (isAirspace) ? fr.getENTRYInMillis() : fr.getETAInMillis();
				if ( arrTime >= start && arrTime <= end) {
					addValue2Map(mAbhMap, new Integer(1), new Long(arrTime));
				}
			}
			if (fr.getCTAInMillis()!=FlightTime.BAD_TIME_IN_MILLIS) {
				ctaTime = fr.getSlotTimeInMillis();
				if ( ctaTime >= start && ctaTime <= end) {
					addValue2Map(mAbhMap, new Integer(-1), new Long(ctaTime));
				}
			}
		}
		// Now add values to map for ECR Flight
		arrTime = (isAirspace) ? mEcrData.getECRFlight().getENTRYInMillis() : mEcrData.getECRFlight().getETAInMillis();
		if ( arrTime >= start && arrTime <= end) {
			addValue2Map(mAbhMap, new Integer(-1), new Long(arrTime));
		}
	}
	/**
	 * Sums values per key. For example, two +1 entries and one -1 entry at the same minute leave
	 * 1.
	 */
	private void addValue2Map(TreeMap mapping, Integer value, Long key) {
		if (mapping.get(key)==null) {
			mapping.put(key, value);
		}
		else {
			mapping.put(key,new Integer(((Integer)mapping.get(key)).intValue()+value.intValue()));
		}
	}
}
