package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds arrival rates, pop-up factors and pop-up reserves for a 37-hour window, each split into 4
 * quarter hours; all three tables are always 37 by 4.
 */
public class ProgramRate implements Serializable
{
	public static final long serialVersionUID = -5494950902471881519L;
	
	/** public static final Strings */
	public static final String START_PR = "START_PROGRAM_RATE";
	public static final String END_PR = "END_PROGRAM_RATE";
	public static final String START_POP = "START_POPUP_FACTOR";
	public static final String END_POP = "END_POPUP_FACTOR";
	public static final String START_POP_RESERVE = "START_RESERVED_RATE";
	public static final String END_POP_RESERVE = "END_RESERVED_RATE";
	
	public static String  PROGRAM_RATE_START_TAG  = "programRateStart";
	public static String PROGRAM_RATE_TAG = "programRate";
	public static String POPUP_FACTOR_TAG = "popupFactor";
	public static String POPUP_RESERVE_TAG = "popupReserve";
	
	/** Program Rate size = 37 hours * 4 quarter hours */
	public static final int RATE_HOUR_SIZE = 37;	// hour
	public static final int RATE_QUARTER_SIZE = 4;	// quarter hour
	
	/** private member variables */
	private long			startTime;
	private long			endTime;
	private int				programRate[][]; // arrival rate per quarter hour
	private int				popupFactor[][]; // Pop-Up Factor per quarter hour
	private int				defaultProgRate[]; // default program rate
	private BigDecimal [][] popupReserve;	 // arrival reserved per quarter hour
	
	
	/** default constructor */
	public ProgramRate()
	{
		// Both times stay BAD_TIME_IN_MILLIS until setStartTime runs, and getStartTimeInMillis
		// throws while they do.
		startTime = FlightTime.BAD_TIME_IN_MILLIS;
		endTime = FlightTime.BAD_TIME_IN_MILLIS;
		programRate = new int[RATE_HOUR_SIZE][RATE_QUARTER_SIZE];
		popupFactor = new int[RATE_HOUR_SIZE][RATE_QUARTER_SIZE];
		defaultProgRate = new int[RATE_QUARTER_SIZE];
		popupReserve = new BigDecimal[RATE_HOUR_SIZE][RATE_QUARTER_SIZE];
		
		// Reserves start at ZERO rather than null so that sums and formatting never meet a null
		// cell.
		for (int i=0; i<popupReserve.length; i++)
		{
			for (int j=0; j<popupReserve[i].length; j++)
				popupReserve[i][j] = BigDecimal.ZERO;
		}
	}
	
	/** the parameters are not used; same as the default constructor */
	public ProgramRate(BaseParam param)
	{
		this();
	}
	
	/**
	 * use start time by user input 
	 * @param input specified startTime 
	 */
	public ProgramRate(long input)
	{
		this();
		setStartTime(input);
	}
	
	/**
	 * set start time to the passed in time
	 * @param input	new setting for start time 
	 */
	public void setStartTime(long input)
	{
		// round down to the hour
		startTime = ((input / 3600000L) 
				* (3600000L));
		
		// 37 hours: duration
		endTime = startTime + 37 * 3600000L;
	}
	
	/**
	 * return start time of the program rate in milli-seconds 
	 * @return start time in milli-seconds
	 */
	public long getStartTimeInMillis()
	{
		// check if starting time is set
		if (startTime == FlightTime.BAD_TIME_IN_MILLIS)
			throw new IllegalStateException("Start time of the program rate is not set.");
		
		// Always a whole hour, since setStartTime rounds down; for example 10:47:30 becomes
		// 10:00:00.
		return startTime;
	}
	
	/**
	 * return Arrival Rate for the quarter hour containing the specified time
	 * @param time 
	 * @return arrival rate of the specified time
	 */
	public int getProgramRate15At(FlightTime time)
	{
		// checking for valid time interval 
		long timeInMillis = time.getTimeInMillis();
		// The quarter comes from the calendar minute, so minute 44 gives quarter 2 and minute 45
		// gives quarter 3.
		int minute = time.get(Calendar.MINUTE);
		int min15 = minute / 15;
		
		// outside the program rate interval the default rate is used
		if (timeInMillis < startTime || timeInMillis >= endTime)
			return defaultProgRate[min15];
		else
		{
			// Only reached inside [startTime, endTime), so the index is always 0 to 36.
			int hour = getHourIndex(time);
			return programRate[hour][min15];
		}
	}
	
	/**
	 * Whole hours since startTime, truncated toward zero; no range check, so a time outside the
	 * window gives an index the arrays cannot hold.
	 */
	public int getHourIndex(FlightTime time)
	{
		return (int) ((time.getTimeInMillis() - startTime) / 3600000L);
	}
	
	/**
	 * return Arrival Rate at the time specified by hour and quarter
	 * @param hour	specified hour of the arrival rate (hour 0 by Program Rate class)
	 * @param quarter	specified quarter of the arrival rate
	 * @return arrival rate of the specified quarter
	 */
	public int getProgramRateAt(int hour, int quarter)
	{
		// Indexes are not checked; values outside 0..36 and 0..3 throw
		// ArrayIndexOutOfBoundsException.
		return programRate[hour][quarter];
	}
	
	
	/**
	 * return the Arrival Rate at for the hour specified by time
	 * @param time start time for searching  
	 * @return arrival rate of the specified hour
	 */
	public int getProgramRate60At(FlightTime time)
	{
		// checking for valid interval 
		long timeInMillis = time.getTimeInMillis();
		// The index is computed before the window check but is only used inside the window.
		int hour = getHourIndex(time);
		
		// Outside the window the hourly rate is the sum of the four default quarters, for example
		// 10+10+11+9 = 40.
		if (timeInMillis < startTime || timeInMillis >= endTime)
			return ( defaultProgRate[0] + defaultProgRate[1] 
					+ defaultProgRate[2] + defaultProgRate[3] ); 
		else
			return getProgramRate60(hour);
	}
	
	/**
	 * The hourly rate is the sum of the four quarter rates of that hour.
	 */
	public int getProgramRate60(int hour)
	{
		return programRate[hour][0] + programRate[hour][1] + programRate[hour][2] + programRate[hour][3];
	}
	
	/**
	 * set Arrival Rate at the time specified by hour and quarter
	 * @param hour	specified hour of the arrival rate
	 * @param quarter	specified quarter of the arrival rate
	 * @param newRate 	new setting of the arrival rate
	 */
	public void setProgramRateAt(int hour, int quarter, int newRate)
	{
		// boundary check 
		if (hour < 0 || hour >= RATE_HOUR_SIZE)
			return;
		// Out-of-range indexes are dropped without any error, so a larger input array has its
		// extra rows and columns ignored.
		if (quarter < 0 || quarter >= RATE_QUARTER_SIZE)
			return;
		
		// check for negative value, set it to zero 
		if (newRate < 0)
			newRate = 0;
		
		// Stored rates are never negative.
		programRate[hour][quarter] = newRate;
	}
	
	/**
	 * return the entire Program Rate array 
	 * @return int array of the program rate
	 */
	public int[][] getProgramRates()
	{
		// Returns a copy, so changes to the result do not reach this object.
		int[][] nRate = new int[RATE_HOUR_SIZE][RATE_QUARTER_SIZE];
		
		// copy the program rate array 
		for (int i=0; i < RATE_HOUR_SIZE; ++i)
			for (int j=0; j<RATE_QUARTER_SIZE; ++j)
				nRate[i][j] = programRate[i][j];
		
		return nRate;
	}
	
	/**
	 * set the entire Program Rate array 
	 * @param nRate  new program rate to be set
	 */
	public void setProgramRates(int[][] nRate)
	{
		// copy the program rate array 
		for (int hour = 0; hour < nRate.length; hour++)
			for (int min15 = 0; min15 < nRate[hour].length; min15++)
				setProgramRateAt(hour, min15, nRate[hour][min15]);
	}
	
	/**
	 * The start time is set first, so the rows copied below line up with hour 0 of the new window.
	 */
	public void setProgramRates(
			long startTime,
			int[][] programRates,
			int[][] popUpFactors,
			BigDecimal[][] popupReserve)
	{
		setStartTime(startTime);
		
		// copy the program rate array 
		for (int hour = 0; hour < programRates.length; hour++)	
			for (int qtr = 0; qtr < programRates[hour].length; qtr++)
				setProgramRateAt(hour, qtr, programRates[hour][qtr]);
		
		// copy the popupFactor array 
		if (popUpFactors != null)
		{
			// A null pop-up array leaves the current factors as they are, while a null rate or
			// reserve array throws NullPointerException.
			for (int hour = 0; hour < popUpFactors.length; hour++)	
				for (int qtr = 0; qtr < popUpFactors[hour].length; qtr++)
					setPopupFactorAt(hour, qtr, popUpFactors[hour][qtr]);
		}
		
		// copy the popup reserve array 
		for (int hour = 0; hour < popupReserve.length; hour++)	
			for (int qtr = 0; qtr < popupReserve[hour].length; qtr++)
				setPopupReserveRateAt(hour, qtr, popupReserve[hour][qtr]);
		
		// A size mismatch is only logged after the copy; the cells that fit are still taken.
		if (programRates.length != RATE_HOUR_SIZE 
				|| programRates[0].length != RATE_QUARTER_SIZE)
		{
			SysInfo.logAlert(512, 
					"The Program Rate is not the expected length.");
		}
	}
	
	/**
	 * return the entire Pop-Up Factor array 
	 * @return int array of the popup factor 
	 */
	public int[][] getPopupFactors()
	{
		// Returns a copy of the factors.
		int[][] result = new int[RATE_HOUR_SIZE][RATE_QUARTER_SIZE];
		
		// copy the popup factor array 
		for (int i=0; i < RATE_HOUR_SIZE; ++i)
			for (int j=0; j<RATE_QUARTER_SIZE; ++j)
				result[i][j] = popupFactor[i][j];
		
		return result;
	}
	
	/**
	 * Outside the window the hourly pop-up factor is 0.
	 */
	public int getPopupFactor60At(FlightTime time)
	{		
		// outside the interval the popup factor is zero 
		long timeMillis = time.getTimeInMillis();
		int hour = getHourIndex(time);
		
		if (timeMillis >= startTime && timeMillis < endTime)
			return getPopupFactor60(hour);
		else
			return 0;
	}
		
	
	public int getPopupFactor60(int hour)
	{		
		return popupFactor[hour][0] + popupFactor[hour][1] +
			   popupFactor[hour][2] + popupFactor[hour][3];
	}
		
	/**
	 * return the popup factor for the quarter hour specified by time
	 * @param time specified time to get popup factor
	 * @return the popup factor for the quarter hour specified by time
	 */
	public int getPopupFactor15At(FlightTime time)
	{
		// outside the interval the popup factor is zero 
		long timeMillis = time.getTimeInMillis();
		// Index and quarter are computed before the window check but are only used inside it.
		int hour = getHourIndex(time);
		int min15 = time.get(Calendar.MINUTE) / 15;  // minute in terms of quarter
		
		if (timeMillis >= startTime && timeMillis < endTime)
			return popupFactor[hour][min15];
		else
			return 0;
	}

	/**
	 * return Pop-Up Factor at the time specified by hour and quarter
	 * @param hour	specified hour of the Pop-Up Factor
	 * @param quarter	specified quarter of the Pop-Up Factor
	 * @return Pop-Up Factor of the specified quarter
	 */
	public int getPopupFactorAt(int hour, int quarter)
	{
		return popupFactor[hour][quarter];
	}

	/**
	 * set popup factor array
	 * @param hour	specified hour of the Pop-Up Factor
	 * @param quarter	specified quarter of the Pop-Up Factor
	 * @param newFactor 	new setting of the Pop-Up Factor
	 */
	public void setPopupFactorAt(int hour, int quarter, int newFactor)
	{
		// boundary check 
		if (hour < 0 || hour >= RATE_HOUR_SIZE)
			return;
		// Out-of-range indexes are dropped without any error.
		if (quarter < 0 || quarter >= RATE_QUARTER_SIZE)
			return;
		
		// check for negative value, set it to zero 
		if (newFactor < 0)
			newFactor = 0;
		
		popupFactor[hour][quarter] = newFactor;
	}
	

	/**
	 * set the entire Pop-Up Factor array 
	 * @param nRate  new Pop-Up Factor to be set
	 */
	public void setPopupFactors(int[][] nRate)
	{
		// copy the popup factor array 
		for (int hour = 0; hour < nRate.length; hour++)
			for (int min15 = 0; min15 < nRate[hour].length; min15++)
				setPopupFactorAt(hour, min15, nRate[hour][min15]);
	}
	
	/** 
	 * set Pop-Up Factor at the specified hour 
	 * popup is distributed evenly among 4 q-hours
	 * if extra needs to be eg 3, then we will 
	 * distribute 1 to 3 of the q-hour (prefer 0,2,1,3)
	 * @param hour specified hour of the Pop-Up Factor to be set   
	 * @param pop  new Pop-Up Factor 
	 */
	public void setPopupFactor(int hour, int pop)
	{
		// The order in which quarters receive the leftover units: 0, then 2, then 1, then 3.
		int[] preference = {0, 2, 1, 3};
				
		// Clears the hour first, so the result is the new total alone and not added to the old
		// one.
		for (int min=0; min < RATE_QUARTER_SIZE; min++)
			setPopupFactorAt(hour, min, 0);
		
		// Hands out one unit per quarter per round; pop 7 gives quarters {2,2,2,1}, with the extra
		// units going to 0, 2 and 1. A pop of 0 or less leaves the hour at zero, and an hour out
		// of range does nothing.
		while (pop > 0)
			for (int min=0; min<RATE_QUARTER_SIZE && pop>0; ++min, --pop)
				setPopupFactorAt(hour, preference[min], getPopupFactorAt(hour, preference[min])+1);
	}
	
	/**
	 * Returns a new array, but the BigDecimal values are shared, which is harmless because
	 * BigDecimal is immutable.
	 */
	public BigDecimal[][] getPopupReserveRate()
	{
		BigDecimal[][] ppReserves = new BigDecimal[RATE_HOUR_SIZE][RATE_QUARTER_SIZE];
		
		// copy the popup reserve array 
		for (int i=0; i < RATE_HOUR_SIZE; ++i)
			for (int j=0; j<RATE_QUARTER_SIZE; ++j)
				ppReserves[i][j] = popupReserve[i][j];
		
		return ppReserves;
	}
	
	/**
	 *	Get Pop Up Reserve rate between a specified hour
	 *	@param time specified hour to get reserve rate
	 *	@return Pop Up Reserve rate between specified hour
	 */
	public BigDecimal getPopupReserveRate60At(FlightTime time)
	{
		// checking for valid interval 
		long tMillis = time.getTimeInMillis();
		int hour = getHourIndex(time);
		
		if (tMillis < startTime || tMillis >= endTime)
			return BigDecimal.ZERO;
		else
			return getPopupReserveRate60(hour);
	}
	
	public BigDecimal getPopupReserveRate60(int hour)
	{
		// Hourly reserve is the exact BigDecimal sum of the four quarters.
		return popupReserve[hour][0].add(popupReserve[hour][1]).add(popupReserve[hour][2]).add(popupReserve[hour][3]);
	}
	
	/**
	* return the Pop Up Reserve rate for specific quarter hour that 
	* contains an input time
	* @param time specified time to get quarter hour for its reserve rate
	* @return PopUp Reserve rate contains its quarter hour 
	*/
	public BigDecimal getPopupReserveRate15At(FlightTime time)
	{
		// checking for valid interval 
		long tMillis = time.getTimeInMillis();
		int hour, min15;
		
		if (tMillis < startTime || tMillis >= endTime)
			return BigDecimal.ZERO;
	
		hour = getHourIndex(time);
		min15 = time.get(Calendar.MINUTE) / 15;
		
		return popupReserve[hour][min15];
	}
	
	/**
	 * Indexes are not checked.
	 */
	public BigDecimal getPopupReserveRateAt(int hour, int qtrHour)
	{
        return popupReserve[hour][qtrHour];
    }
    
	/**
	*	set new AR rate for each qtr hour, new array will overwrite the old values
	* 	@param newARs new amount of Pop Up Reserve to set with
	*/
	
	public void setPopupReserveRates(BigDecimal[][] newARs)
	{
		// The source shape sets the limits; cells out of range are skipped by
		// setPopupReserveRateAt.
		for (int i=0; i < newARs.length; i++)
			for (int j=0; j<newARs[i].length; j++)
				setPopupReserveRateAt(i, j, newARs[i][j]);
	}
	
	/**
	 * 	Set a new component level AR Rate
	 * 	@param hour specified hour to set
	 *  @param newAR Pop Up Reserve rate need to be assigned to the hour
	 */
	public void setPopupReserveRate(int hour, BigDecimal newAR)
	{
		// boundary check 
		if (hour < 0 || hour >= RATE_HOUR_SIZE)
			return;
		
		// A negative total is clamped to zero; a null newAR throws NullPointerException.
		if (newAR.compareTo(BigDecimal.ZERO) < 0)
			newAR = BigDecimal.ZERO;

		// Splitting the total across the four quarters is done by ArrivalAirport.distributeAR,
		// which writes into this hour's row.
		ArrivalAirport.distributeAR(popupReserve[hour], newAR);
	}
	
	/**
	 * Clamps negatives to zero; a null newAR throws NullPointerException.
	 */
	public void setPopupReserveRateAt(int hour, int quarter, BigDecimal newAR)
	{
	   // boundary check 
		if (hour < 0 || hour >= RATE_HOUR_SIZE)
			return;
		
	   if (quarter < 0 || quarter >= RATE_QUARTER_SIZE)
			return;
	   
	   if (newAR.compareTo(BigDecimal.ZERO) < 0)
	   	newAR = BigDecimal.ZERO;
	   popupReserve[hour][quarter] = newAR;
	}
	
	public int getDefaultProgRate(int index)
	{
		return defaultProgRate[index];
	}
	
	/**
	 * The default rate is taken from the first source that has data: the airport default AAR, then
	 * the latest current AAR, then the last non-zero program-rate hour. If none has data, the
	 * defaults are left unchanged.
	 */
	public void setDefaultProgRate(ArrivalAirport airport)
	{
		// from defaultAAR 
		if (airport.getDefaultAAR60() > 0)
		{
			for (int i=0; i < RATE_QUARTER_SIZE; ++i)
				defaultProgRate[i] = airport.getDefaultAAR15(i);
			
			return;
		}
		
		// from last current AAR 
		for (int hour=60; hour>=0; --hour)
		{
			// Scans hours 60 down to 0, so the latest hour with a positive rate wins.
			if (airport.getCurAAR60(hour) > 0)
			{
				for (int i=0; i < RATE_QUARTER_SIZE; ++i)
					defaultProgRate[i] = airport.getCurAAR15(hour, i);
				
				return;
			}
		}
		
		// from program rate with last non-zero
		
		// check if starting time is set
		if (startTime == FlightTime.BAD_TIME_IN_MILLIS)
			throw new IllegalStateException("Start time of the program rate is not set.");
						
		// The start-time check above comes first, so this fallback only runs on a window that has
		// been set.
		for (int hour=RATE_HOUR_SIZE-1; hour>=0; --hour)
		{
			if (getProgramRate60(hour) > 0)
			{
				for (int i=0; i < RATE_QUARTER_SIZE; ++i)
					defaultProgRate[i] = programRate[hour][i];
				
				return;
			}
		}
	}
	
	/**
	 * In UDP mode the raw program rate is used; in any other mode the pop-up factor is subtracted
	 * first. The result is never below 0.
	 */
	public int getActualRateAt(int hour, int qtr, BaseParam.DelayMode delayMode)
	{
		int rate;
		
		if (delayMode == BaseParam.DelayMode.UDP)	
			rate = programRate[hour][qtr];
		else
			rate = getActualRateAt(hour, qtr);
		
		return (rate > 0) ? rate : 0;
	}
	
	/**
	 * Same as the hour/quarter form, but times outside the window fall back to the default rates.
	 */
	public int getActualRateAt(FlightTime time, BaseParam.DelayMode delayMode)
	{
		int rate;
		
		if (delayMode == BaseParam.DelayMode.UDP)
			rate = getProgramRate15At(time);
		else
			rate = getActualRateAt(time);
		
		return (rate > 0) ? rate : 0;
	}

	/**
	 * Reserves are kept only in UDP mode and pop-up factors only in DAS mode; the others are
	 * zeroed.
	 */
	public void clearUnusedRates(BaseParam.DelayMode delayMode)
	{
		int i, j;
		
		// clear the AR
		if (delayMode != BaseParam.DelayMode.UDP)
		{
			for (i= 0; i < popupReserve.length; ++i)
				for (j=0; j< popupReserve[i].length; ++j)
					popupReserve[i][j] = BigDecimal.ZERO;
		}
		
		// clear the PopUpFactor
		if (delayMode != BaseParam.DelayMode.DAS)
		{
			for (i=0; i < popupFactor.length; ++i)
				for (j=0; j < popupFactor[i].length; ++j)	
					popupFactor[i][j] = 0;
		}
	}
	
	/**
	 * This function is used to check if input parameters are valid or not 
	 * @param errList    Output: list containing errors messages
	 */
	public void check4Error(List<StringBuffer> errList)
	{
		/*** Check for Pop-Up Factor greater than Program Rates ***/
		// check for Pop_Up factor > Program Rates
		boolean valid = true;
		// Despite the name, this holds the largest single quarter rate, not a sum.
		int totalPR = 0;
		// Sum of |rate - factor| over all cells; 0 means the factor equals the rate in every cell.
		int totalPF = 0;
		
 		for (int i=0; i < RATE_HOUR_SIZE; ++i)
		{
			for (int q=0; q < RATE_QUARTER_SIZE; ++q)
			{
				// The 'valid' flag makes sure this message is added only once, however many cells
				// fail.
				if (valid && popupFactor[i][q] > programRate[i][q])
				{
					errList.add(new StringBuffer("One or more hours has a Pop-Up Factor greater than the Program Rate.\n")
										.append("Please adjust values."));
					valid = false;
				}
				
				if (programRate[i][q] > totalPR)
					totalPR = programRate[i][q];
				
				totalPF += Math.abs(programRate[i][q]-popupFactor[i][q]);
			}
		}
		
		// if the total PR-PF is 0, means PR = PF for all hours
		if (totalPF == 0 && totalPR > 0)
		{
			errList.add(new StringBuffer("Program Rate and Pop-Up factor cannot be equal for all hours.\n")
		                .append("Please adjust your parameters."));
		}
		
		// check for when the program rate is 0, and it stills need to report error
		if (totalPR == 0)
		{
			// Reported even when the equality error above was skipped because every value was
			// zero.
			errList.add(new StringBuffer("Program Rate cannot be zero for all times."));
		}
	}
	
	/**
	 * copy from srcRates to destRates
	 * base on their time intervals   
	 * @param srcRates		source rate 
	 * @param srcStartTime	start time of the source rate
	 * @param destRates		destination rate
	 * @param destStartTime	start time of the destination rate
	 */
	public static void exchangeRates(int[][] srcRates, FlightTime srcStartTime,
			int[][] destRates, FlightTime destStartTime)
	{
		// idx of src = idx of dest - idxDiff
		
		int idxDiff = (int) (
				srcStartTime.getTimeInMillis()/3600000L 
				- destStartTime.getTimeInMillis()/3600000L);
		
		// Copies the hours where both windows overlap. For example, if the source starts 2 hours
		// after the destination, idxDiff = 2 and destination hours 2..36 take source hours 0..34.
		int idxStart = 0;
		int idxEnd = RATE_HOUR_SIZE;
		
		if (idxDiff > 0)
			idxStart += idxDiff;
		else
			idxEnd += idxDiff;
		
		
		for (int destHour = idxStart; destHour < idxEnd; ++destHour)
		{
			// Stays within 0..36 because of the bounds chosen above.
			int srcHour = destHour - idxDiff;
			
			for (int qtr = 0; qtr < RATE_QUARTER_SIZE; ++qtr)
			{
				destRates[destHour][qtr] =  srcRates[srcHour][qtr];
			}
		}
	}
	
	/**
	 * copy members from source to this object  
	 * 	@param rate initial source to copy data from
	 */
	public void copyFields(ProgramRate rate)
	{
		
		// copy the network arrival rate 
		for (int i=0; i < RATE_HOUR_SIZE; ++i)
		{
			// Reserve values are shared, which is harmless since BigDecimal is immutable; default
			// rates are not copied.
			for (int j=0; j < RATE_QUARTER_SIZE; ++j)
			{
				// copy program rate 
				programRate[i][j] = rate.programRate[i][j];
				
				// copy pop-up factor
				popupFactor[i][j] = rate.popupFactor[i][j];
				
				// copy popup reserve
				popupReserve[i][j] = rate.popupReserve[i][j];
			}
		}
		
		// copy start time 
		startTime = rate.startTime;
		
		// set end time 
		endTime = rate.endTime;
	}
	
	/**
	 * check if all values in the program rates are zero 
	 * @return return true if all are non-positive, otherwise false
	 */
	public boolean isProgramRateAllZero()
	{
		for (int i=0; i < RATE_HOUR_SIZE; ++i)
		{
			for (int j=0; j < RATE_QUARTER_SIZE; ++j)
			{
				if (programRate[i][j] > 0)
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * format the input parameter into a embedded string
	 * @return string for network arrival rate 
	 */
	public String getPRString()
	{
	   // Output has a header line, one line per hour in the form ":time - total: q0 q1 q2 q3",
	   // then the end line; parsePRString reads the same layout.
	   return getRatesString(START_PR, END_PR, programRate);
	}
	
	public String getPopString()
	{
	   return getRatesString(START_POP, END_POP, popupFactor);
	}
	
	public String getPopReserveString()
	{
	   return getRatesString(START_POP_RESERVE, END_POP_RESERVE, popupReserve);
	}
	
	public void parsePRString(StringTokenizer st)
	{
		parseRatesString(st, programRate);
	}
	
	public void parsePopString(StringTokenizer st)
	{
		parseRatesString(st, popupFactor);
	}
	
	public void parsePopReserveString(StringTokenizer st)
	{
	   parseRatesString(st, popupReserve);
	}
	
	/**
	 * This function is used to calculate actual rate based on 
	 * program rate and popup factor.
	 * @param hour	hour of the actual rate  
	 * @param quarter	quarter of the actual rate 
	 * @return	actual rate for specified hour & quarter
	 */
	private int getActualRateAt(int hour, int quarter)
	{
		int actualRate = programRate[hour][quarter] - popupFactor[hour][quarter];
		
		return (actualRate > 0) ? actualRate : 0;	
	}
	
	/**
	 * This function is used to calculate actual rate based on 
	 * program rate and popup factor.
	 * @param time	time within the quarter hour of the actual rate  
	 * @return	actual rate for the quarter hour containing the time
	 */
	private int getActualRateAt(FlightTime time)
	{
		int actualRate = getProgramRate15At(time) - getPopupFactor15At(time);
		
		return (actualRate > 0) ? actualRate : 0;
	}
	
	/**
	 * format the input parameter into a embedded string
	 * @param header first line of the table 
	 * @param end    last line of the table 
	 * @param source source using to fill the string 
	 * @return string for network arrival rate 
	 */
	private String getRatesString(String header, String end, int[][] source)
	{
		// Each row is labelled with its clock hour, starting from the window start.
		FlightTime cTime = new FlightTime(startTime);
        StringBuffer ret = new StringBuffer();
        String newLine = System.getProperty("line.separator");
       
        ret.append(header).append(newLine);
        
        // write 37 hours data 
        for (int i=0; i < RATE_HOUR_SIZE; ++i)
        {
        	int total = 0;
        	for (int j=0; j < RATE_QUARTER_SIZE; ++j)
        		total += source[i][j];
        	
        	ret.append(':').append(cTime.toString(BaseParam.DTF_MEDIUM)).append(" - ").append(total).append(": ");
            
        	// append 4 quarter hours data 
        	for (int j=0; j < RATE_QUARTER_SIZE; ++j)
        		ret.append(source[i][j]).append(' ');
        	
        	 ret.append(newLine);
        	    	
        	// set to next clock hour 
        	cTime.add(Calendar.HOUR, 1);
        }
        
        // append endHeader to the results 
        ret.append(end).append(newLine);
        return ret.toString();
	}
	
	/**
	 * format the input parameter into a embedded string
	 * @param header first line of the table 
	 * @param end    last line of the table 
	 * @param source source using to fill the string 
	 * @return string for network arrival rate 
	 */
	private String getRatesString(String header, String end, BigDecimal[][] source)
	{
		DecimalFormat formatter = new DecimalFormat("##0.0");
		FlightTime cTime = new FlightTime(startTime);
        StringBuffer ret = new StringBuffer();
        String newLine = System.getProperty("line.separator");
       
        ret.append(header).append(newLine);
        
        // write 37 hours data 
        for (int i=0; i < RATE_HOUR_SIZE; ++i)
        {
        	BigDecimal total = BigDecimal.ZERO;
        	for (int j=0; j < RATE_QUARTER_SIZE; ++j)
        		total = total.add(source[i][j]);
        	    	
        	ret.append(':').append(cTime.toString(BaseParam.DTF_MEDIUM)).append(" - ").append(formatter.format(total)).append(": ");
        	
        	// append 4 quarter hours data 
        	for (int j=0; j < RATE_QUARTER_SIZE; ++j)
        		ret.append(formatter.format(source[i][j])).append(' ');
        	
        	ret.append(newLine);
        	    	
            // set to next clock hour 
        	cTime.add(Calendar.HOUR, 1);
        }
        
        // append endHeader to the results 
        ret.append(end).append(newLine);
        return ret.toString();
	}
	
	/**
	 * convert the input string into internal class object 
	 * for network arrival rate
	 * @param st   tokenizer using to convert into object 
	 */
	private void parseRatesString(StringTokenizer st, int[][] source)
	{
		// Clears the table first, so hours missing from the input read as zero.
		int i, j;
		
		// pre-condition 
		for (i=0; i < RATE_HOUR_SIZE; ++i)
			for (j=0; j < RATE_QUARTER_SIZE; ++j)
				source[i][j] = 0;
		
		// first line is start time 
        int idx = 0;
        String aLine; 
        StringTokenizer curSt;
        
        // get the start time from the first line and 4 quarter hours 
        FlightTime cTime; 
        aLine = st.nextToken(); 
        // The first line's keyword gives the window start; only its first 12 characters are
        // parsed, in DTF_MEDIUM format.
        cTime = new FlightTime(BaseParam.extractKeyword(aLine).substring(0, 12), BaseParam.DTF_MEDIUM);
        
        // set the time from first line 
        setStartTime(cTime.getTimeInMillis());
        
        // Only the 4 quarter values, taken after the comments are removed, are parsed as numbers.
        aLine = BaseParam.removeComments(aLine);
        curSt = new StringTokenizer(aLine);
        
        // read first 4 figures 
        for (j=0; j<RATE_QUARTER_SIZE; ++j)
        	 source[idx][j] = Integer.parseInt(curSt.nextToken());
        
        // read following lines until end is reached 
        while (!(aLine = st.nextToken()).startsWith("END") && 
        		idx < RATE_HOUR_SIZE - 1)
        {
        	// increase the line 
        	++idx;
        	
        	// Keywords on later lines are ignored; row order alone decides the hour.
        	BaseParam.extractKeyword(aLine);
        	aLine = BaseParam.removeComments(aLine);
        	curSt = new StringTokenizer(aLine);
        	
        	// read 4 quarter hours of the line 
        	for (j=0; j<RATE_QUARTER_SIZE; ++j)
        		source[idx][j] = Integer.parseInt(curSt.nextToken());
        	
        	// check if there are more lines 
        	if (!st.hasMoreTokens())
        		break;
        }
	}
	
	/**
	 * convert the input string into internal class object 
	 * for network arrival rate
	 * @param st   tokenizer using to convert into object 
	 */
	private void parseRatesString(StringTokenizer st, BigDecimal[][] source)
	{
		// Same as the int parser but for BigDecimal; zeros fill any hours not given.
		int i, j;
		
		// pre-condition 
		for (i=0; i < RATE_HOUR_SIZE; ++i)
			for (j=0; j < RATE_QUARTER_SIZE; ++j)
				source[i][j] = BigDecimal.ZERO;
		
		// first line is start time 
        int idx = 0;
        String aLine; 
        StringTokenizer curSt;
        
        // get the start time from the first line and 4 quarter hours 
        FlightTime cTime; 
        aLine = st.nextToken(); 
        cTime = new FlightTime(BaseParam.extractKeyword(aLine).substring(0, 12), BaseParam.DTF_MEDIUM);
        
        // set the time from first line 
        setStartTime(cTime.getTimeInMillis());
        
        aLine = BaseParam.removeComments(aLine);
        curSt = new StringTokenizer(aLine);
        
        // read first 4 figures 
        for (j=0; j<RATE_QUARTER_SIZE; ++j)
        	 source[idx][j] = new BigDecimal(curSt.nextToken());
        
        // read following lines until end is reached 
        while (!(aLine = st.nextToken()).startsWith("END") && 
        		idx < RATE_HOUR_SIZE - 1)
        {
        	// increase the line 
        	++idx;
        	
        	BaseParam.extractKeyword(aLine);
        	aLine = BaseParam.removeComments(aLine);
        	curSt = new StringTokenizer(aLine);
        	
        	// read AR for 4 quarter hours 
        	for (j=0; j<RATE_QUARTER_SIZE; ++j)
        		source[idx][j] = new BigDecimal(curSt.nextToken());
        	
        	// check if there are more lines 
        	if (!st.hasMoreTokens())
        		break;
        }
	}
	    
}
