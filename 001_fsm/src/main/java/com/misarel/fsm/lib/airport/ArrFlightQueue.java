/*
 * Arrival-side flight queue that keeps the parent airport's osFltQ in step with its own contents.
 * Removals take the airport write lock and drop the same flights from osFltQ as from this queue,
 * so the two change together. Updates delegate to FlightQueue first. They then fill in a missing
 * slot time from the CTA and adjust the airport's open-slot bookkeeping: cancelled and DO flights
 * give their slot back, while delayed flights free a slot whose record may then be dropped from
 * osFltQ.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Set;

public class ArrFlightQueue extends FlightQueue
{
	private static final long serialVersionUID = 8710845123428153470L;
	
	public ArrFlightQueue(ArrivalAirport arrAirport)
	{
		super(arrAirport);
	}
	
	// Also removes the flights from the airport's osFltQ
	@Override
	public boolean removeAll(FlightQueue fltQToRemove)
	{
		// Entry-set removal matches on both key and value, so an osFltQ entry goes only when it
		// equals an entry of fltQToRemove.
		Set osEntrySet = parentAirport.getOsFltQ().fltQueue.entrySet();
		parentAirport.acquireWriteLock();
		try {
			// osFltQ is cleaned before this queue while the same write lock is held, so no reader
			// under the airport lock sees one changed without the other.
			osEntrySet.removeAll(fltQToRemove.fltQueue.entrySet());
			return super.removeAll(fltQToRemove);
		}
		finally {
			parentAirport.releaseWriteLock();
		}
	}
	
	@Override
	public FSMFlightRecord removeFlight(FSMFlightRecord fltRec)
	{
		// Remove from this queue and the airport's osFltQ under the airport lock.
		final FSMFlightRecord removedRec;
		parentAirport.acquireWriteLock();
		try {
			removedRec = super.removeFlight(fltRec);
			// The flight leaves osFltQ even when super.removeFlight found nothing to remove here.
			parentAirport.getOsFltQ().fltQueue.remove(fltRec);
		}
		finally {
			parentAirport.releaseWriteLock();
		}
		return removedRec;
	}
	
	@Override
	public FSMFlightRecord updateFlight(FSMFlightRecord fltRec, boolean reclassify)
	{
		FSMFlightRecord rr = super.updateFlight(fltRec, reclassify);
		if (rr != null) {
			// A flight that has a CTA but no slot time gets one from the incoming record's CTA,
			// tagged with postfix 'Z'.
			if (rr.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS
				&& rr.getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
				rr.getSlotInfo().setSlotTime(fltRec.getCTAInMillis());
				rr.getSlotInfo().setPostfix('Z');
			}
			// Make sure slot availability is correct for cancelled & DO flights
			if ((rr.isFsCNX()) || (rr.isFsDO())) {
				// add to openSlotQ
				parentAirport.updateOpenSlot(rr, true);
			} 
			else {
				// BAD_TIME_IN_MILLIS stays here for non-delayed flights, which skip the osFltQ
				// clean-up below.
				long azOsTime = FlightTime.BAD_TIME_IN_MILLIS;
				if (rr.isFsDelayed()) {
					// updateOpenSlot(rr, false) returns the record of the slot that was freed; its
					// ETA is compared below against the earliest time this flight could arrive.
					final FSMFlightRecord freedSlotRec = parentAirport.updateOpenSlot(rr, false);
					azOsTime = rr.getEarliestAzInMillis();
					// With no earliest AZ time, the earliest arrival time is used instead,
					// computed with the airport's isNotSwappedAirspace flag.
					if (azOsTime == FlightTime.BAD_TIME_IN_MILLIS) {
						final boolean nonSwapped = parentAirport.isNotSwappedAirspace();
						final FlightTime ecta = rr.getEarliestArrivalTime(nonSwapped);
						azOsTime = ecta.getTimeInMillis();
					}
					if (freedSlotRec.getETAInMillis() >= azOsTime) {
						// Remove from osFltQ
						parentAirport.getOsFltQ().removeFlight(freedSlotRec);
						SysInfo.logEvent(4, freedSlotRec.getACID() + " flight removed from osFltQ " + "ETA >= Earliest CTA");
					} else {
						// Otherwise the freed record is still dropped when its slot postfix lies
						// in 'P'..'Z' inclusive; for example 'Z', as set above, qualifies while
						// 'A' does not.
						if ( (freedSlotRec.getSlotInfo().getPostfix() >= 'P') 
								&& (freedSlotRec.getSlotInfo().getPostfix() <= 'Z')) {
							// Remove from osFltQ if slot is P thru Z
							parentAirport.getOsFltQ().removeFlight(freedSlotRec);
							SysInfo.logEvent(4, freedSlotRec.getACID() + " flight removed from osFltQ " +"- P thru Z slot");
						}
					}
				}
			}
		}
		
		return rr;
	}
}
