package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.Airborne;
import com.misarel.fsm.lib.algorithm.BaseModel;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides per-carrier advisory statistics.
 */
public class CarrierReport
{
  /**
   * This value stands for a missing number. It prints as "-" and returns the smallest value of
   * each numeric type.
   */
  public static final Number BAD_NUM_VALUE = new Number() {
    public double doubleValue() { return Double.MIN_VALUE; }
    public float floatValue() { return Float.MIN_VALUE; }
    public int intValue() { return Integer.MIN_VALUE; }
    public long longValue() { return Long.MIN_VALUE; }
    public String toString() { return "-"; }
  };

  public static final FlightTime BAD_FT = new FlightTime();

  private String elementName = "UNK";
  private FlightTime mUpdateTime = new FlightTime();
	private List<CarrierData> mCarrStats = new ArrayList<CarrierData>();



	public String getElementName() { return elementName; }
	public FlightTime getUpdateTime() { return mUpdateTime; }
	public List getCarrierStats() { return mCarrStats; }


	/**
	 * Constructs the carrier name of the given flight record. If member of CDM program,
	 * non-member put under "Other", member put under its own carrier name. GA are
	 * tracked as "GA\M".
	 * @param flt flight record
	 * @return carrier name including scheme for special cases. The method calls
	 * <code>FSMFlightRecord.getMajor()</code> to get the carrier name. CDM carrier
	 * names are also extracted here.
	 * @see FSMFlightRecord#getMajor()
	 */
	public static String deduceCarrierName(FSMFlightRecord flt)
	{
		// Only the carrier named "Other" is split further. General-aviation flights win over CDM
		// membership.
		String carrier = flt.getMajor();

		// Is this a cdm member other than major carrier or unknown carrier?
		if (carrier.equalsIgnoreCase("Other"))
		{
			if (flt.isGmUser())
				carrier = "GA\\M"; // Its a GA so "GA\M"
			else if (flt.getCdmMbr())
				carrier = flt.getAC();
		}

		return carrier;
	}

	/**
	 * Load advisory data for entities currently in the airborne queue
	 * @param fm model; only an Airborne model is processed
	 */
	public void loadAhldData(BaseModel fm)
	{
		ArrivalAirport arpt = fm.getAirport();
		// The airport is read before the type check, so a non-Airborne model must still return a
		// usable airport.
		if (!(fm instanceof Airborne)) return;
		Airborne apt = (Airborne) fm;

		elementName = arpt.getElementName();
		mUpdateTime = arpt.getUpdateTime();

		// Clear existing data, if any.
		if (mCarrStats.size() > 0)
			mCarrStats.clear();

		// Add carrier stats
		CarrierData sched = new CarrierData("Scheduled");
		CarrierData nonsched = new CarrierData("Non-Sched");
		CarrierData total = new CarrierData("Total");

		// First we accumulate all the data
		for ( FSMFlightRecord flt : apt.getNonExemptQ() )
		{
			// Each flight goes into two rows, its own carrier row and either Scheduled or
			// Non-Sched. This keeps Total equal to the sum of those two.
			getMyCarrier(deduceCarrierName(flt), flt).updateCarrierStats(flt, true, arpt);

			// Separate Non-Sched from Scheduled
			if (flt.getSGTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
				nonsched.updateCarrierStats(flt, true, arpt);
			else
				sched.updateCarrierStats(flt, true, arpt);
		}
		total.constructGlobalTotal(sched, nonsched);  // Construct "Total" stats.

		// Now we derived some other stats
		int totFlts = total.getTotalFlts();
		int[] totDly = new int[2]; // Holds both ABS and PGM
		totDly[CarrierData.PGM] = total.getTotalDelay(CarrierData.PGM);
		totDly[CarrierData.ABS] = total.getTotalDelay(CarrierData.ABS);
		// The aggregate rows are not yet in mCarrStats at this point, so this loop reaches carrier
		// rows only.
		for ( CarrierData stats : mCarrStats )
    {
			stats.compDerivedStats(totFlts, totDly);
    }

		sched.compDerivedStats(totFlts, totDly);
		nonsched.compDerivedStats(totFlts, totDly);
		total.compDerivedStats(totFlts, totDly);

		// Sorting orders rows by case-sensitive name. The aggregate rows are still excluded, so
		// they end up after all carriers.
		Collections.sort(mCarrStats);

		// After sorting, the "Other" and GA rows are put at the end.
		CarrierData otherStats = getMyCarrier("Other", null);
		CarrierData gaStats = getMyCarrier("GA\\M", null);

		// Move Other and GA rows to last
		if ( otherStats != null )
		{
			mCarrStats.remove(otherStats);
			mCarrStats.add(otherStats);
		}
		if ( gaStats != null )
		{
			mCarrStats.remove(gaStats);
			mCarrStats.add(gaStats);
		}

		// Total, scheduled, and non-sched rows get a fixed percent ratio of 9999.
		total.setPercentRatio(CarrierData.PGM, 9999.0);
		total.setPercentRatio(CarrierData.ABS, 9999.0);
		sched.setPercentRatio(CarrierData.PGM, 9999.0);
		sched.setPercentRatio(CarrierData.ABS, 9999.0);
		nonsched.setPercentRatio(CarrierData.PGM, 9999.0);
		nonsched.setPercentRatio(CarrierData.ABS, 9999.0);

		//  Add the derived data to mCarrStats list
		mCarrStats.add(total);
		mCarrStats.add(sched);
		mCarrStats.add(nonsched);
	}

	/**
	 * Load data and compute the statistics of the current advisory.
	 * @param arpt
	 *          airport of the current advisory
	 * @see ArrivalAirport
	 */
	public void loadData(ArrivalAirport arpt)
	{
		elementName = arpt.getElementName();
		mUpdateTime = arpt.getUpdateTime();

		// Clear existing data, if any.
		if (mCarrStats.size() > 0) mCarrStats.clear();

		// Add carrier stats
		CarrierData sched = new CarrierData("Scheduled");
		CarrierData nonsched = new CarrierData("Non-Sched");
		CarrierData total = new CarrierData("Total");

    // First we accumulate all the data for the current advisory only
		for ( FSMFlightRecord flt : arpt.getArrFltQ().getFlights() )
		{
      // Exclude flight not in current advisory
      if ( (flt.getCTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) ||
           !flt.getCtlElem().equalsIgnoreCase(elementName) ) continue;

      // Accumulate stats based on its carrier
      getMyCarrier(deduceCarrierName(flt), flt).updateCarrierStats(flt, false, arpt);

			// Separate Non-Sched from Scheduled
			if ( flt.getSGTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
				nonsched.updateCarrierStats(flt, false, arpt);
			else
				sched.updateCarrierStats(flt, false, arpt);
		}
		total.constructGlobalTotal(sched, nonsched);  // Construct "Total" stats.

		// Now we derived some other stats
		int totFlts = total.getTotalFlts();
		int[] totDly = new int[2]; // Holds both ABS and PGM
		totDly[CarrierData.PGM] = total.getTotalDelay(CarrierData.PGM);
		totDly[CarrierData.ABS] = total.getTotalDelay(CarrierData.ABS);
		for ( CarrierData stats : mCarrStats )
			stats.compDerivedStats(totFlts, totDly);

		sched.compDerivedStats(totFlts, totDly);
		nonsched.compDerivedStats(totFlts, totDly);
		total.compDerivedStats(totFlts, totDly);

		Collections.sort(mCarrStats);

		// After sorting, the "Other" and GA rows are put at the end.
		CarrierData otherStats = getMyCarrier("Other", null);
		if (otherStats != null)
		{
			mCarrStats.remove(otherStats);
			mCarrStats.add(otherStats);
		}
		CarrierData gaStats = getMyCarrier("GA\\M", null);
		if (gaStats != null)
		{
			mCarrStats.remove(gaStats);
			mCarrStats.add(gaStats);
		}

		// Total, scheduled, and non-sched rows get a fixed percent ratio of 9999.
		total.setPercentRatio(CarrierData.PGM, 9999.0);
		total.setPercentRatio(CarrierData.ABS, 9999.0);
		sched.setPercentRatio(CarrierData.PGM, 9999.0);
		sched.setPercentRatio(CarrierData.ABS, 9999.0);
		nonsched.setPercentRatio(CarrierData.PGM, 9999.0);
		nonsched.setPercentRatio(CarrierData.ABS, 9999.0);

		//  Add the derived data to mCarrStats list
		mCarrStats.add(total);
		mCarrStats.add(sched);
		mCarrStats.add(nonsched);
	}

	// Get the carrier statistics based on carrier name specified
	private CarrierData getMyCarrier(String carrierName, FSMFlightRecord flt)
	{
		// Search carrier name in list
    for ( CarrierData stats : mCarrStats )
    {
			if (carrierName.equals(stats.getCarrierName())) return stats;
    }

		// No such carrier and no flight to create it from, so return null.
		if ( flt == null ) return null;

		// Default carrier stats
		String isCdmMbr = (flt.getCdmMbr()) ? "Y" : "N";
		CarrierData stats = new CarrierData(carrierName, isCdmMbr);
		mCarrStats.add(stats);

		return stats;
	}

}
