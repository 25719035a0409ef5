/*
 * Builds placeholder "popup" arrival flights that hold back capacity in a ground delay program,
 * spreads them over the program window by a per-15-minute popup reserve rate, and splits them into
 * controlled and uncontrolled sets. The constructor does all of this: it generates the holders,
 * then classifies them. In revision mode the inner DASDelay turns the program delays of
 * already-sequenced flights into a smoothed delay per quarter hour and gives each holder a CTA
 * from it. Getters return the internal lists themselves, so changes made by remove, sort and
 * flightModified are visible through them.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.AirportInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.CoverData;
import com.misarel.fsm.lib.algorithm.GdpParam;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PopupQueue {
	
    /**
     * Departure airport given to every holder flight.
     */
    private static final String DEP_APT = "POP_DEP_APT";	
    private static final String DEP_CTR = "POP_DEP_CTR";	

	private static final DecimalFormat N_FORMAT = new DecimalFormat("000");
	/**
	 * Holders are built as departing one minute before their arrival-side times.
	 */
	private static final long ETE = 1 * 60000L;
	/**
	 * Read once at class load; generatePopupFlights reads the same default again into a local.
	 */
	private static final long TAXI_IN = DefaultValues.getDefaultTaxiIn() * 60000L;
	/**
	 * Length in minutes of each rate bucket and each delay bucket.
	 */
	private static final int RATE_INTERVAL = 15;
	
	private final String eleName;
	private final GdpParam gdpParam;
	private final AirportInfo eleInfo;
	private final String destApt;
    private final String destCtr;
	private final boolean isAirspace;
	private final List<FSMFlightRecord> popupFlights;
	private List<FSMFlightRecord> popupCtlFlights  ;
	private List<FSMFlightRecord> popupNotCtlFlights;
	private final List<FSMFlightRecord> modifiedFlights;
	private final boolean isRevision;
	
	public PopupQueue(ArrivalAirport arptEle, GdpParam gdpParam, List<FSMFlightRecord> fSequence) {
		
		eleName = arptEle.getElementName();
		this.gdpParam = gdpParam;
		eleInfo = AirportInfoDB.instance().getAirportInfo(eleName);
		
		isAirspace = arptEle.isAirspace();
    	// Revision mode, the only mode that can give holders a CTA, is on only when the parameter
    	// flag is ACTUAL.
    	isRevision = arptEle.getGdpParamFlag().equals(ArrivalAirport.ParamType.ACTUAL);
    	
		if (isAirspace) {
			// An airspace element is not an airport, so holders get placeholder destination codes.
			destApt = "POP_ARR_APT";
			destCtr = "POP_ARR_CTR";
        } else {
			destApt = eleName;
			destCtr = eleInfo.getCenter();
		}

		popupFlights = generatePopupFlights();
		
	    modifiedFlights     =new ArrayList<FSMFlightRecord>();
	    // Do this last so that all made up flights can be classified

		GdpParam param = null;
		if (isRevision) {
			param = (GdpParam) arptEle.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
			// The actual parameters get this queue's window, so DASDelay clamps its delay horizon
			// to it; this changes the object held by arptEle.
			param.setStartTime(this.gdpParam.getStartTimeInMillis());
			param.setEndTime(this.gdpParam.getEndTimeInMillis());
		}
		classifyPopupFlights(fSequence, param);
    }   
	
	public List<FSMFlightRecord> getPopupFlights() {
		return popupFlights;
	}
	
	public void remove(FSMFlightRecord fSFlight) {
		popupFlights.remove(fSFlight);
	}
	
	// Call this method when sorted order is desired
	public void sort() {
		int[] orderBy = {FsmFltComparator.BY_SLOT, FsmFltComparator.BY_IGTA};
        final FsmFltComparator fltComp = new FsmFltComparator(orderBy);
        Collections.sort(popupFlights, fltComp);
	}
	
	public void flightModified(FSMFlightRecord fSFlight) {
		// Keeps the list free of duplicates as judged by equals.
		if (!modifiedFlights.contains(fSFlight)) {
			modifiedFlights.add(fSFlight);
		}
	}
	
	public void clearModifiedFlights() {
		modifiedFlights.clear();
	}
	
	public List<FSMFlightRecord> getModifiedFlights() {
		return modifiedFlights;
	}
	
	public List<FSMFlightRecord> getCtlPopups() {
		return popupCtlFlights;
	}
	
	public List<FSMFlightRecord> getNotCtlPopups() {
		return popupNotCtlFlights;
	}
	
	private void classifyPopupFlights(List<FSMFlightRecord> fSequence, GdpParam param) {
		popupCtlFlights   = new ArrayList<FSMFlightRecord>();
		popupNotCtlFlights = new ArrayList<FSMFlightRecord>();
		// With no sequenced flights or outside revision mode, every holder is uncontrolled and the
		// controlled list stays empty.
		if (fSequence.size() != 0 && isRevision) {
			new DASDelay(fSequence, param).classifyFlights(popupFlights,
														   popupCtlFlights, 
														   popupNotCtlFlights);
		} else {
			popupNotCtlFlights.addAll(popupFlights);
		}
	}
	
	private List<FSMFlightRecord> generatePopupFlights() {
		
		ProgramRate programRate = gdpParam.getProgramRate();
		List<FSMFlightRecord> popupFlts = new ArrayList<FSMFlightRecord>();
		long taxiIn = DefaultValues.getDefaultTaxiIn() * 60000L;
		long startTime = gdpParam.getStartTimeInMillis();
		long endTime   = gdpParam.getEndTimeInMillis();
		FlightTime time = new FlightTime(startTime);
		time.set(Calendar.MILLISECOND, 0);
		time.set(Calendar.SECOND, 0);
		// Floors to the quarter hour, e.g. 10:07:30.250 becomes 10:00:00.000.
		time.set(Calendar.MINUTE, (time.get(Calendar.MINUTE) / RATE_INTERVAL) * RATE_INTERVAL);
		int popupFlightNum = 0;
		// The carry is the unplaced fraction of a holder, taken into the next interval; it stays
		// below one, so a zero rate never reaches the division.
		BigDecimal carry = new BigDecimal("0.5");
		
		 // At this stage, 'time' will be at the start of the 15-minute interval to which
		 // startTime is expected to belong

		while(time.getTimeInMillis() < endTime) {
			BigDecimal rate15 = programRate.getPopupReserveRate15At(time);
			BigDecimal sum = carry.add(rate15);
			if (sum.compareTo(BigDecimal.ONE) >= 0) {
				long startIntervalMillis = time.getTimeInMillis();
				// Whole holders due in this interval, e.g. carry 0.5 plus rate 2 gives 2.
				int count = sum.intValue();
				for (int i = 1; i <= count; i++) {
					// Places holder i at (i - carry) / rate of the way through the interval. With
					// carry 0.5 and rate 1 this is 0.5 * 15 = 7.5, truncated to minute 7. The int
					// argument is a rounding mode (0 is ROUND_UP) and the quotient keeps the
					// dividend's scale.
					int minute = BigDecimal.valueOf(i)
				                           .subtract(carry)
				                           .divide(rate15, 0)
				                           .multiply(BigDecimal.valueOf(RATE_INTERVAL))
				                           .intValue();
					long eta = startIntervalMillis + minute * 60000L;
					// Holders whose taxi-in-adjusted time falls outside the program window are
					// dropped, but their share is still used up below.
					if (eta - taxiIn >= startTime && eta - taxiIn <= endTime) {
						popupFlts.add(new PopHolderFlight(getFlightID(popupFlightNum++), eta));
					}
					sum = sum.subtract(BigDecimal.ONE);
				}
			}
			// Whatever is left below one carries into the next interval.
			carry = sum;
			time.add(Calendar.MINUTE, RATE_INTERVAL); // step ahead to next interval
		}	
		return popupFlts;
	}
	
	private String getFlightID(int n) {
		StringBuffer sb = new StringBuffer();
		sb.append("POP");
		// Zero-padded to three digits, e.g. 7 gives POP007; 1000 and above print in full.
		sb.append(N_FORMAT.format(n));
		return sb.toString();
	}
		
	private class PopHolderFlight extends FSMFlightRecord {
		
		PopHolderFlight(String flightID, long eta) {
			super(flightID, DEP_APT, destApt, eta - ETE);
			// Gate-side time shifted back by the default taxi-in to give the runway-side time used
			// for most fields.
			long ORD_ETA    = eta - TAXI_IN ;

			setFltNormal(true);
			setFltArrival(true);
		    setIGTA(eta);
		    setETD(ORD_ETA - ETE);
		    setETA(ORD_ETA);
		    setBETD(ORD_ETA - ETE);
		    setBETA(ORD_ETA);
		       if (isAirspace) {
		    	   // Must come before setIENTRY, which reads IGTA back, so airspace holders get
		    	   // the runway-side time there too.
		    	   setIGTA(ORD_ETA);
		    	   setENTRY(ORD_ETA);
				   setIENTRY(getIGTAInMillis());
		    	   setOENTRY(ORD_ETA);
       		       setBENTRY(ORD_ETA);
		    	}   
		    
		       setLbCtd(ORD_ETA - ETE);
       		   setLbCta(ORD_ETA);
	           setERTD(ORD_ETA - ETE);
        	   setERTA(ORD_ETA);
		       if (isAirspace) {
		           setEENTRY(ORD_ETA);
		       }
			
		       // The derive calls run last so they see every time set above.
		       deriveEte(false);
		       deriveWheelTimes();
		       deriveEarliestAz(false);
		}
		
		@Override
		public boolean isPopupHolderFlight() {
			return true;
		}    
}
	
/**
 * Turns sequenced flights' program delays into a delay in minutes for each quarter hour of the
 * horizon, used as CTA offsets for holders.
 */
private class DASDelay {

	// Divides a whole horizon into 15-minute segments
	private int[] dasDelay;
	private long refTime;
	private long startTime;
	private long endTime;
	
	public DASDelay(List<FSMFlightRecord> fSequence, GdpParam param) {
		// The horizon starts at the latest of cumulative start, ADL update and program start, and
		// ends at the earlier of cumulative end and program end.
		startTime = param.getCumulativeStartTimeInMillis();
		if (startTime < param.getAdlUpdateTimeInMillis()) {
			startTime = param.getAdlUpdateTimeInMillis();
		}
		if (startTime < param.getStartTimeInMillis()) {
			startTime = param.getStartTimeInMillis();
		}
		endTime = param.getCumulativeEndTimeInMillis();
		if (endTime > param.getEndTimeInMillis()) {
			endTime = param.getEndTimeInMillis();
		}
		long qRP = RATE_INTERVAL * 60000L;
		int unit = (int)(startTime / qRP);
		// Floors to a quarter-hour boundary counted from the epoch; refTime anchors every minute
		// offset below.
		startTime = unit * qRP;
		refTime = startTime;
		int count = 1 + (int)(endTime / qRP);
		// endTime becomes the last minute of its quarter. For a start of 10:07 and an end of
		// 11:20, the horizon is 10:00 to 11:29, six buckets.
		endTime = count * qRP - 60000L;
		dasDelay = new int[count - unit];
		computeDasDelay(constructDelayList(fSequence));
	}

	public void classifyFlights(List<FSMFlightRecord> popupFlights,
			List<FSMFlightRecord> popupCtlFlights,
			List<FSMFlightRecord> popupNotCtlFlights) {
		for (FSMFlightRecord fSFlight : popupFlights) {
			long beta = fSFlight.getBETAInMillis();
			int index = getDelayIndex(beta);
			if (index < 0) {
				// out of bound
				popupNotCtlFlights.add(fSFlight);
			} else {
				// The bucket's delay is applied to BETA, and the result becomes both the slot time
				// and the CTA.
				long delay = dasDelay[index] * 60000;
				long cta   = beta + delay;
				fSFlight.getSlotInfo().setSlotTime(cta);
				fSFlight.setCTA(cta);
				popupCtlFlights.add(fSFlight);
			}
		}
	}

	// returns the corresponding index of dasDelay, or -1 if the time is
	// out of bound of the array
	private int getDelayIndex(long time) {
		if (time < startTime || time > endTime) {
			return -1; // out of range
		}
		// Whole quarter hours elapsed since refTime.
		int index = (int) ((time - refTime) / 60000 / RATE_INTERVAL);
		if (index < 0 || index >= dasDelay.length) {
			return -1; // out of range
		}
		return index;
	}
	
	private List<CoverData.TimedDelay> constructDelayList(List<FSMFlightRecord> fSequence) {
		List<CoverData.TimedDelay> timeDelayList = new ArrayList<CoverData.TimedDelay>();
		for (FSMFlightRecord fSFlight : fSequence) {
			if (!fSFlight.isFltCancelled() 
					&& fSFlight.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
			   	 // Only flights that are not cancelled, have a CTA and are not dropouts add to the
			   	 // profile.
			   	 if (fSFlight.isFltDropout() == false) {
				     // Minutes from refTime; flights before the horizon get negative offsets.
				     int minutes = (int) ((fSFlight.getBETAInMillis() - refTime) / 60000);
				     timeDelayList.add(new CoverData.TimedDelay(minutes, 
                                                                fSFlight.getProgramDelay()));	
	             }
            }    
		}
		if (timeDelayList.size() > 0) {
			Collections.sort(timeDelayList);
		}
		return timeDelayList;
	}
	
	private void computeDasDelay(List<CoverData.TimedDelay> delayList) {
		
		int coverSize = -1; // will be incremented to start at 0;
		// Reads and writes the outer queue's parameters, not those passed to DASDelay; a missing
		// or non-positive limit defaults to 15 and is stored back.
		int maxCoverSize = gdpParam.getMaxFADelayDelta();
		if (maxCoverSize < 1) {
			maxCoverSize = 15;
		    gdpParam.setMaxFADelayDelta(maxCoverSize);
		}
		int max;
		// Each pass widens the averaging window by one quarter hour on each side, starting from
		// the bucket alone, until neighbouring buckets differ by no more than maxCoverSize
		// minutes.
		do {
			max = 0;
			coverSize++; // keep increasing
			for (int i = 0; i < dasDelay.length; i++) {
				double sum = 0;
				double weight = 0.0;
				int start = i * RATE_INTERVAL;
				int end = start + RATE_INTERVAL - 1;
				// With coverSize 0 the range equals the bucket, so the weight formulas, which
				// divide by coverSize, are never reached.
				int rangeStart = start - RATE_INTERVAL * coverSize;
				int rangeEnd = end + RATE_INTERVAL * coverSize;
				for (CoverData.TimedDelay t : delayList) {
					int index = t.getTimeIndex();
					int delay = t.getDelayValue();
					if (index < rangeStart) {
						// too early to care
						continue;
					} else if (index < start) {
						// Weight falls linearly outside the bucket, e.g. coverSize 1 and 5 minutes
						// early gives 1 - 5/15 = 0.67.
						double w = 1.0 - (double) (start - index) / coverSize
								/ RATE_INTERVAL;
						weight += w;
						sum += delay * w;
					} else if (index <= end) {
						weight += 1.0;
						sum += delay;
					} else if (index < rangeEnd) {
						double w = 1.0 - (double) (index - end) / coverSize
								/ RATE_INTERVAL;
						weight += w;
						sum += delay * w;
					} else {
						// too late to care
						break; // rest of the list can be safely ignored since
						// delayList is ordered
					}
				}
				// Weighted mean rounded half up for non-negative values; buckets with no flights
				// in range get zero delay.
				if (weight > 0) {
					// round to nearest
					dasDelay[i] = (int) (sum / weight / 1 + 0.5);
				} else {
					dasDelay[i] = 0;
				}
				if (i > 0) {
					int diff = Math.abs(dasDelay[i] - dasDelay[i - 1]);
					if (diff > max) { // keep the maximum difference
						max = diff;
					}
					// Stops this pass as soon as a jump exceeds the limit, since the window must
					// be widened anyway.
					if (max > maxCoverSize) { 
						break;
					}
				}
			}
		} while (max > maxCoverSize);
	}
}
}
