package com.misarel.fsm.lib.flt;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.filter.FSMComparator;
import com.misarel.fsm.lib.msg.FSMMessage;
import com.misarel.fsm.lib.msg.FSMMsgType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A GMT calendar time for flights. Times can be built from and converted to
 * the day+hour+minute (DDHHMM) integer format, which is resolved against a
 * reference time to find the month and year.<br>
 * <br>
 * A bad flight time is represented by 1 January of year 1, 00:00, or by
 * the DDHHMM value 9999.<br>
 * <br>
 * The boolean 'secondsValid' keeps track of whether the seconds field is
 * valid. If either time in a comparison does not have valid seconds, the
 * seconds are ignored.<br>
 * <br>
 * The comparison methods lessThan, lessThanEqual, greaterThan and
 * greaterThanEqual accept other flight times, calendars, dates, longs,
 * DDHHMM or HHMM integers and strings.
 */
@SuppressWarnings("serial")
public class FlightTime extends GregorianCalendar implements FSMComparator, Serializable, Cloneable {

	/**
	 * Default number of days a DDHHMM day may differ from the day of the
	 * reference time when the month is resolved.
	 */
	public static final int DAY_TOLERANCE = 5;

	public static final int AIRSPACE_ADL_END_TOLERANCE = 8;

	/** Represents a bad flight time in day+hour+minute format. */
	public static final int BAD_FLIGHT_TIME = 9999;

	/** TimeZone for GMT */
	public static final TimeZone GMT_TZ = TimeZone.getTimeZone("GMT");

	/** Represents the bad Flight time in milliseconds since the epoch */
	public static final long BAD_TIME_IN_MILLIS = new FlightTime().getTimeInMillis();

	/* Various time constants */
	public static final long MILLIS_PER_MINUTE = 60L*1000L;
	public static final long MILLIS_PER_HOUR = 60L*MILLIS_PER_MINUTE;
	public static final long MILLIS_PER_DAY = 24L*MILLIS_PER_HOUR;
	

	public static	final		long		serialVersionUID = -2624673828731011114L;

	private static final Comparator<Object> FLIGHT_TIME_COMPARATOR = new FlightTimeComparator();
	/**
	 * -1 means no simulation time is set, and currentTimeMillis() then uses the system clock.
	 */
	private static long currentSimTime = -1;
	private static volatile boolean canSwitchToSimTime = false;

	/**
	 * Hour before which an HHMM time is taken to belong to the next day
	 * when comparing.
	 */
	protected static int beginningOfDayHour = 8;

	/**
	 * String format to use in toString() unless a different one is specified
	 * using toString(somethingElse)
	 */
	protected static DateFormat stringFmt = new SimpleDateFormat("dd/HHmm");
	static {
		stringFmt.setTimeZone(GMT_TZ);
	}

	public static synchronized long currentTimeMillis() {
		if (currentSimTime == -1) {
			return System.currentTimeMillis();
		} else {
			return currentSimTime;
		}
	}

	public static synchronized long getCurrentSimTime() {
		return currentSimTime;
	}

	public static synchronized void setCurrentSimTime(long simTime) {
		SysInfo.logEvent(2, MessageFormat.format("Setting current simulation time to {0,date,dd-MMM-yyyy HHmm z}", new Date(simTime)));
		currentSimTime = simTime;
	}

	/**
     * Sets the current simulation time to the time contained in the FSMMessage.
     * 
     * @param fsmMessage should be a SET_SIMULATION_TIME message
     */
	public static void setCurrentSimTime(FSMMessage fsmMessage) {
		try {
			if (fsmMessage.getType() != FSMMsgType.SET_SIMULATION_TIME) {
				SysInfo.logEvent(128, "Invalid message type for setting simulation time: " +
											  fsmMessage.getType());
			} else {
				if (fsmMessage.getData() instanceof Long) {
					setCurrentSimTime(((Long)fsmMessage.getData()).longValue());
				} else {
					// Any other data type is parsed as a decimal string of millis; a parse failure
					// is logged, not thrown.
					setCurrentSimTime(Long.parseLong(fsmMessage.getDataAsString()));
				}
			}
		} catch (ClassCastException e) {
			SysInfo.logEvent(128, "Invalid data type in message type for setting simulation time: " +
										  "expecting Long, got " + fsmMessage.getData().getClass());
		} catch (NumberFormatException e) {
			SysInfo.logEvent(128, "Error parsing simulation time '" +
										  fsmMessage.getData() + "': " + e);
		}
	}
	
	public static boolean canSwitchToSimTime() {
		return canSwitchToSimTime;
	}

	public static void setCanSwitchToSimTime(boolean canSwitchToSimTime) {
		FlightTime.canSwitchToSimTime = canSwitchToSimTime;
	}

	/**
	 * Sets the default format used by toString().
	 *
	 * @param newFmt the new default format
	 */
	public static void setStringFmt(DateFormat newFmt) {
		stringFmt = newFmt;
	}

	/** Constructs a bad flight time. */
	public FlightTime () {
		super(GMT_TZ);
		// Year 1, January 1, 00:00 GMT is the bad-time marker that isBadFT() checks for.
		setTime(1, 1, 1, 0, 0);
	}
    
	/** Constructs a bad flight time. */
	public FlightTime (boolean secValid) {
		this();
		this.secondsValid = secValid;
	}

	/** Construct a flight time by standard Java means. */
	public FlightTime (long tw) {
		super(GMT_TZ);
		setTimeInMillis (tw);
	}

	/** Construct a flight time by standard Java means. */
	public FlightTime (long tw, boolean secValid) {
		this(tw);
		this.secondsValid = secValid;
	}

	/**
	 * Construct a flight time from an integer and a reference time.
	 * If the int is 9999, then it creates a bad flight time.
	 *
	 * @param     intTime the time in DDHHMM format.
	 * @param     refDt   the reference time to build the ft from
	 */
	public FlightTime (int intTime, FlightTime refDt) {
		super(GMT_TZ);
		setTime (intTime, refDt);
	}

	/**
	 * Construct a flight time from an integer and a reference time.
	 * If the int is 9999, then it creates a bad flight time.
	 *
	 * @param     intTime the time in DDHHMM format.
	 * @param     refDt   the reference time to build the ft from
	 * @param sec if true, then seconds are valid.
	 */
	public FlightTime (int intTime, FlightTime refDt, boolean sec) {
		this(intTime,refDt);
		this.secondsValid = sec;
	}

	/**
	 * Construct a flight time from a string and a reference time.
	 * If the string starts with '-', then it creates a bad flight time.
	 *
	 * @param     strTime the time in DDHHMM format.
	 * @param     refDt   the reference time to build the ft from
	 */
	public FlightTime (String strTime, FlightTime refDt) {
		super(GMT_TZ);
		setTime (strTime, refDt);
	}

	/**
	 * Construct a flight time from a string and a reference time.
	 * If the string starts with '-', then it creates a bad flight time.
	 *
	 * @param     strTime the time in DDHHMM format.
	 * @param     refDt   the reference time to build the ft from
	 * @param sec if true, then seconds are valid.
	 */
	public FlightTime (String strTime, FlightTime refDt, boolean sec) {
		this(strTime,refDt);
		this.secondsValid = sec;
	}

	/**
	 * Construct a flight time from its calendar fields.
	 *
	 * @param year calendar year (in 4 digits)
	 * @param month month of the year (Jan=1)
	 * @param day day of the month (first day = 1)
	 * @param hhmm hour + minute (24 hr format)
	 */
	public FlightTime (int year, int month, int day, int hhmm) {
		super(GMT_TZ);
		setTime (year, month, day, hhmm);
	}

	/**
	 * Construct a flight time from its calendar fields.
	 *
	 * @param year calendar year (in 4 digits)
	 * @param month month of the year (Jan=1)
	 * @param day day of the month (first day = 1)
	 * @param hhmm hour + minute (24 hr format)
	 * @param sec if true, then seconds are valid
	 */
	public FlightTime (int year, int month, int day, int hhmm, boolean sec) {
		this(year,month,day,hhmm);
		this.secondsValid = sec;
	}

	/**
	 * Construct a flight time from its calendar fields; seconds are not valid.
	 *
	 * @param year calendar year (in 4 digits)
	 * @param month month of the year (Jan=1)
	 * @param day day of the month (first day = 1)
	 * @param hour hour (24 hr format)
	 * @param minute minute within the hour
	 */
	public FlightTime(int year, int month, int day, int hour, int minute) {
		super(GMT_TZ);
		setTime (year, month, day, hour, minute, 0);
		secondsValid = false;
	}

	/**
	 * Construct a flight time from its calendar fields; seconds are valid.
	 *
	 * @param year calendar year (in 4 digits)
	 * @param month month of the year (Jan=1)
	 * @param day day of the month (first day = 1)
	 * @param hour hour (24 hr format)
	 * @param minute minute within the hour
	 * @param sec second within the minute
	 */
	public FlightTime(int year, int month, int day, int hour, int minute, int sec) {
		super(GMT_TZ);
		setTime (year, month, day, hour, minute, sec);
		secondsValid = true;
	}

	/**
	 * Construct a flight time by standard Java means.
	 *
	 * @param  strDt the string for the date
	 * @param  fmt the format of the string
	 */
	public FlightTime ( String strDt, DateFormat fmt ) {
		super(GMT_TZ);
		setTime (strDt,fmt);
	}

	public Comparator<Object> getComparator() {
		return FLIGHT_TIME_COMPARATOR;
	}

	/**
	 * Returns 'true' if 'this' is "less" than 'flightTime2'
	 * <p><i>Note: a bad flight time will return false that it is less than 'flightTime2'.<i>
	 * @param flightTime2
	 * @return
	 */
	public boolean lessThan(Object flightTime2) {
		if (isBadFT()) {
			return false;
		} else {
			return getComparator().compare(this, flightTime2) < 0;
		}
	}
   
	/**
	 * Returns 'true' if (this <= flightTime2)
	 * <p><i>Note: a bad flight time will return false to this comparison<i>
	 * @param flightTime2
	 * @return
	 */
	public boolean lessThanEqual(Object flightTime2) {
		if (isBadFT()) {
			return false;
		} else {
			return getComparator().compare(this, flightTime2) <= 0;
		}
	}

	/**
	 * returns true if 'this' time is greater than the 'flightTime2'
	 * <p><i>Note: a bad flight time will return false to this comparison</i>
	 * @param flightTime2
	 * @return
	 */
	public boolean greaterThan(Object flightTime2) {
		if (isBadFT()) {
			return false;
		} else {
			return getComparator().compare(this, flightTime2) > 0;
		}
	}
       
	/**
	 * returns true if 'this' time is >= to the 'flightTime2'
	 * <p><i>note: A bad flight time will return false to this comparison</i>
	 * @param flightTime2
	 * @return
	 */
	public boolean greaterThanEqual(Object flightTime2) {
		if (isBadFT()) {
			return false;
		} else {
			return getComparator().compare(this, flightTime2) >= 0;
		}
	}
    
	/**
	 * Compares this time with the specified Calendar.
	 *
	 * @param cal the calendar to compare with
	 * @return -1, 0 or 1 as this time is before, equal to or after cal
	 */
	public int compareTo(Calendar cal) {
		return FLIGHT_TIME_COMPARATOR.compare(this, cal);
	}
	
	/** 
	 * Flag for whether seconds field is valid. 
	 */
	private boolean secondsValid = false;
	
	/**
	 * Check to see if the seconds in the Calendar are valid.
	 * @return true if seconds are valid
	 */
	public boolean isSecondsValid()
	{
		return secondsValid;
	}

	/**
	 * Go ahead and set the time in this flight based on the date.
	 *
	 * @param  info the string of the date e.g. '270800'
	 * @param  rDt the reference time.
	 * @param  fudge the 'fuzz factor where we'll give advantage to this time
	 *               over the REFER time - if it says 27 (today is 29),
	 *               then '27' could be three days from now, or one
	 *               day behind.
	 */
	public void setTime (String info, FlightTime rDt, int fudge) {
		// An empty string throws StringIndexOutOfBoundsException, and non-numeric text throws
		// NumberFormatException.
		if (info.charAt(0) != '-') {
			setTime (Integer.parseInt(info), rDt, fudge);
		} else {
			setTime (1, 1, 1, 0, 0);    // bad time
		}
	}

	/**
	 * Go ahead and set the time in this flight based on the date.
	 *
	 * @param  info the string of the date e.g. '270800'
	 * @param  refDt the reference time.
	 */
	public void setTime (String info, FlightTime refDt) {
		if (info.charAt(0) != '-') {
			setTime (Integer.parseInt(info), refDt);
		} else {
			setTime (1, 1, 1, 0, 0);    // bad time
		}
	}
        
	public void setTime(String info, DateFormat fmt) {
		try
		{
			// Strict parsing makes out-of-range fields fail, and any parse failure leaves a bad
			// time instead of throwing.
			fmt.setLenient(false);
			this.setTime(fmt.parse(info));
		}
		catch (Exception e)
		{
			setTime (1, 1, 1, 0, 0);
		}
	}
	
	/**
	 * Go ahead and set the time in this flight based on the date,
	 * using a tolerance of DAY_TOLERANCE days.
	 *
	 * @param  info the date in DDHHMM format e.g. 270800
	 * @param  refDt the reference time.
	 */
	public void setTime (int info, FlightTime refDt) {
		setTime(info, refDt, DAY_TOLERANCE);
	}
	
	/**
	 * Go ahead and set the time in this flight based on the date.
	 *
	 * @param  info the date in DDHHMM format e.g. 270800
	 * (or if ss is valid, then 'DDHHMMSS')
	 * @param  refDt The reference time.
	 * @param  fudge This 'fuzz factor' controls where we'll give advantage to 
	 *               this time over the REFER time - if it says 27 (today is 29), 
	 *               then '27' could be three days from now, 
	 *               or one day behind.
	 */
	public void setTime (int info, FlightTime refDt, int fudge) {
		if (info == BAD_FLIGHT_TIME) {
			// 9999 takes the '-' branch of the string setter, which gives a bad time.
			setTime("-", refDt);
			return;
		}
		int ss = 0;
		// Seven or more digits are taken as DDHHMMSS; for example 2708001 is split into ss=1 and
		// info=27080.
		if (info >= 1_000_000) {
			ss = info % 100;
			info = info/100;
		}
		int dd = info/10000;
		int hh = (info/100) % 100;
		int mm = info%100;
	
		// the first approximation
		FlightTime ft = new FlightTime(refDt.getTimeInMillis());
		// The day is placed within fudge days of the reference day. Example: reference 29 Jan,
		// dd=27 gives n=-2, so the result is 27 Jan.
		int n = dd - ft.get(DAY_OF_MONTH);
		// Example: reference 2 Mar, dd=28, fudge 5. Here n=26, and day 2 is within 5, so the time
		// steps back to 28 Feb; the distance is 2 - 28 + 28 = 2.
		if (n > fudge) {
			// can the previous month fit in our sweep window?
			int day = ft.get(DAY_OF_MONTH);
			if (day <= fudge) {
			ft.add(DAY_OF_MONTH,-day);
			// Now see if the day is within the window in the previous month
			int n2 = day - dd + ft.get(DAY_OF_MONTH);
			if (n2 <= fudge) {
					// Ok, move to the requested day of that month.
				ft.add (DAY_OF_MONTH, dd-ft.get(DAY_OF_MONTH));
			}
			}
		} else if (n < -fudge) {
			// can the next month fit in our sweep window?
			int day = ft.getActualMaximum(DAY_OF_MONTH)-ft.get(DAY_OF_MONTH)+1;
			if (day <= fudge) {
			ft.add(DAY_OF_MONTH,day);
			// Now see if the day is within the window in the next month
			int n2 = day + dd - ft.get(DAY_OF_MONTH);
			if (n2 <= fudge) {
					// Ok, move to the requested day of that month.
				ft.add (DAY_OF_MONTH, dd-ft.get(DAY_OF_MONTH));
			}
			}
		} else if (n != 0){
			// this is the normal case
			ft.add (DAY_OF_MONTH, n);
		}
		// check to see if it worked out.
		if (ft.get (DAY_OF_MONTH) != dd) {
			// there is a bad DAY!!!
			setTime("-", refDt);      // bad time
			SysInfo.logEvent ( 64, "bad value for today passed to FlightTime.setTime("+info+","+refDt+")");
		} else {
			set(ft.get(YEAR),ft.get(MONTH),dd,hh,mm,ss);
			set(MILLISECOND, 0);
		}
	}

	/**
	 * Set the time from a year, a month and a DDHHMM string.
	 *
	 * @param  dt the string of the day in DDHHMM format.
	 * @param month calendar month (JAN=1)
	 * @param year year
	 */
	public void setTime (int year, int month, String dt) {
		setTime (year, month, Integer.parseInt(dt));
	}

	/**
	 * Set the time from a year, a month and a DDHHMM value.
	 *
	 * @param  dt is the encoded DDHHMM date.
	 * @param month calendar month (JAN=1)
	 * @param year year
	 */
	public void setTime (int year, int month, int dt) {
		setTime (year, month, dt/10000, (dt/100)%100, dt%100);
	}

	/**
	 * Set the time from a year, a month, a day and an HHMM value.
	 *
	 * @param day is the day of the month(first day = 1)
	 * @param month calendar month (JAN=1)
	 * @param year year
	 * @param hhmm hour + minute
	 */
	public void setTime (int year, int month, int day, int hhmm) {
		setTime (year, month, day, hhmm/100, hhmm%100);
	}

	/**
	 * Set the time from its calendar fields; seconds are set to zero.
	 *
	 * @param day is the day of the month(first day = 1)
	 * @param month calendar month (JAN=1)
	 * @param year year
	 * @param hour hour (24 hr format)
	 * @param minute
	 */
	public void setTime (int year, int month, int day, int hour, int minute) {
		set(year,month-1,day,hour,minute,0);
		set(MILLISECOND, 0);
	}

	/**
	 * Set the time from its calendar fields.
	 *
	 * @param day is the day of the month(first day = 1)
	 * @param month calendar month (JAN=1)
	 * @param year year
	 * @param hour hour (24 hr format)
	 * @param minute
	 * @param second
	 */
	public void setTime (int year, int month, int day, int hour, int minute, int second) {
		set(year,month-1,day,hour,minute,second);
		set(MILLISECOND, 0);
	}

	/**
	 * Set the time to the long value.
	 *
	 * @param tw is the new time.
	 */ 
	public void setTime (long tw) {
		setTimeInMillis(tw);
	}

	/**
	 * Compares the flight time to another, and returns if they are equal.
	 *
	 * @param  ft is the other flight time.
	 * @return true if they are equal.
	 */
	public boolean equals (Object ft) {
		return FLIGHT_TIME_COMPARATOR.compare(this, ft) == 0;
	}
	
	/**
	 * Used to translate an internal format to the old format used by
	 * C++.
	 *
	 * @return the Day in DD format (days of the month start at 1)
	 */
	public int dispDay () {
		// Any time with year 1 or later keeps its real fields; BAD_FLIGHT_TIME is only returned for years
		// below 1.
		return (get(YEAR) > 0)?get(DAY_OF_MONTH):BAD_FLIGHT_TIME;
	}

	/**
	 * Used to translate an internal format to the old format used by
	 * C++.
	 *
	 * @return the HHMM (24 hr) format
	 */
	public int dispHHMM () {
		return (get(YEAR) > 0)?get(HOUR_OF_DAY)*100+get(MINUTE):BAD_FLIGHT_TIME;
	}

	/**
	 * Used to translate an internal format to the old format used by
	 * C++. This converts the time to the old DDHHMM.
	 *
	 * @return the DDHHMM format
	 */
	public int dispDDHHMM () {
		return (get(YEAR) > 0 && !isBadFT())?(dispDay()*10000 + dispHHMM()):BAD_FLIGHT_TIME;
	}

	/**
	 * Check to see if this is a correct 'bad' flight time.
	 */
	public boolean isBadFT () {
		return (get(YEAR) == 1 && get(MONTH) == JANUARY && get(DAY_OF_MONTH) == 1
				&& get(HOUR_OF_DAY) == 0 && get(MINUTE) == 0); 
	}

	/**
	 * Encodes this time into a three-day table relative to 'today': yesterday maps to 0000-2359,
	 * today to 2400-4759 and tomorrow to 4800-7159. Example: today at 1330 gives 3730. Anything
	 * else returns 9999 and is logged.
	 */
	public int getValue(FlightTime today) {
		if (isBadFT()) {
			return BAD_FLIGHT_TIME;
		}
	
		int dayOffset;
		if ( get(YEAR) == today.get(YEAR)) {
			dayOffset = get(DAY_OF_YEAR) - today.get(DAY_OF_YEAR);
		} else if (get(YEAR) <  today.get(YEAR)) {
			// Handles the year boundary. 31 Dec is exactly one day before 1 Jan; any other earlier
			// year is out of range.
			if ((get(MONTH) == DECEMBER && get(DAY_OF_MONTH) == 31) &&
					(today.get(MONTH) == JANUARY && today.get(DAY_OF_MONTH) == 1)) {
				dayOffset = -1;
			} else {
				dayOffset = -999;
			}
		} else {
			if ((get(MONTH) == JANUARY && get(DAY_OF_MONTH) == 1) &&
					(today.get(MONTH) == DECEMBER && today.get(DAY_OF_MONTH) == 31)) {
				dayOffset = 1;
			} else {
				dayOffset = 999;
			}
		}
		int returnVal = dispHHMM();
		if (dayOffset == 1) {
			returnVal += 2400*2;
		} else if (dayOffset == 0) {
			returnVal += 2400;
		} else if (dayOffset != -1) {
			returnVal = BAD_FLIGHT_TIME;
			SysInfo.logEvent(64, "getValue: " + this.toString() + " is outside the bounds of the C++ day table; today=" + today);
		} // else yesterday - leave value at dispHHMM()
		return returnVal;
	}

	/**
	 * Converts a time to its value in the C++ day table, with this time
	 * as 'today'.
	 *
	 * @param timeMillis the time in milliseconds since the epoch
	 * @return the day table value, or BAD_FLIGHT_TIME
	 */
	public int getTimeValue(long timeMillis) {
		if (timeMillis == BAD_TIME_IN_MILLIS) {
			return BAD_FLIGHT_TIME;
		}
		
		int aMJDay = (int)(timeMillis/MILLIS_PER_DAY);
		long theRemainder = timeMillis % MILLIS_PER_DAY;
		int aHour = (int)(theRemainder/MILLIS_PER_HOUR);
		theRemainder %= MILLIS_PER_HOUR;
		int aMinute = (int)(theRemainder/MILLIS_PER_MINUTE);
		int dispHHMM = aHour*100 + aMinute;
		int todayMJDay = (int)(getTimeInMillis()/MILLIS_PER_DAY);
		
		// Uses the same three-day table as getValue, counting whole UTC days since the epoch; the
		// +1 makes yesterday start at 0.
		int dayOffset = (aMJDay - todayMJDay) + 1;
		int returnVal = 0;
		returnVal += dispHHMM +  dayOffset*2400;
		// Only values from 0 to 7199 fit the table; two or more days away falls outside it.
		if (returnVal < 0 || returnVal >= (2400*3)) {
			// Only the time of day is logged here, since theRemainder is the leftover milliseconds
			// within the hour.
			FlightTime ft = new FlightTime(theRemainder);
			returnVal = BAD_FLIGHT_TIME;
			SysInfo.logEvent(64, "getTimeValue: " + ft + " is outside the bounds of the C++ day table; today=" + this.toString());
		}
		return returnVal;
	}
    
	public void dump () {
		SysInfo.logEvent (4, "Year  = "+get(YEAR));
		SysInfo.logEvent (4, "Month = "+(get(MONTH)+1));        // JANUARY=1...
		SysInfo.logEvent (4, "Day   = "+get(DAY_OF_MONTH));
		SysInfo.logEvent (4, "Hour  = "+get(HOUR_OF_DAY));
		SysInfo.logEvent (4, "Min   = "+get(MINUTE));
		SysInfo.logEvent (4, "Sec   = "+get(SECOND));
		SysInfo.logEvent (4, "String= "+fullTimeString());
	}
    
	/** Returns the time as a string (e.g. \"ddHHmmss\")
	 * @return fullTimeString, the time as string (e.g. "ddHHmmss")
	 */
	public String fullTimeString () {
		return toString("ddHHmmss");
	}

	/** Returns the time as a string in the default stringFormat (e.g. 'dd/HHmm')
	 * @return dateString
	 */
	@Override
	public String toString () {
		return toString(stringFmt);
	}

	/** Returns the time as a string (e.g. \"dd/HHmm\")
	 * @param fmt The date format pattern to use.
	 * @return The string, or "-" for a bad flight time
	 */
	public String toString (String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		sdf.setTimeZone(GMT_TZ);
		return toString(sdf);
	}
    
	/** Returns the time as a string (e.g. \"dd/HHmm\")
	 * @param fmt The date format to use.
	 * @return The string, or "-" for a bad flight time
	 */
	public String toString (DateFormat fmt) {
		return (isBadFT()?"-":fmt.format(getTime()));
	}

	/** Reads the object and recomputes the calendar fields from the time. */
	 private void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		// Recomputes the calendar fields from the stored millis, so they match the time after
		// deserialisation.
		setTime(getTimeInMillis());
	 }

	protected static class FlightTimeComparator implements Comparator<Object> {
		
		/**
		 * Compares its two argument for order.  Returns a negative integer,
		 * zero, or a positive integer as the first argument is less than,
		 * equal to, or greater than the second.
		 * 
		 * <p>It is assumed that the first argument is of class FlightTime.
		 * <br>The second argument may be a FlightTime, a Calendar, a Date, a Long,
		 * the string "CURRENTTIME", or a DDHHMM or HHMM value as an Integer or String
		 * ("-" or 9999 for a bad time).</p>
		 * 
		 * @param ftArg1 the first FlightTime
		 * @param ftArg2 the object to compare with
		 * @return -1 if the first is less, 0 if they're the same, or +1 if it's greater.
		 */
		public int compare(Object ftArg1, Object ftArg2) {
			FlightTime ft1 = (FlightTime) ftArg1;
			long ms1 = ft1.getTimeInMillis();
			long ms2;
			boolean secondsValid2 = false;
			if (ftArg2 instanceof FlightTime) {
				// Locks the argument while its millis are read, so a concurrent set() on it cannot
				// be seen half done; ft1 itself is not locked.
				synchronized(ftArg2) {
					ms2 = ((FlightTime)ftArg2).getTimeInMillis();
					secondsValid2 = ((FlightTime)ftArg2).isSecondsValid();
				}
			} else if (ftArg2 instanceof Calendar) {
				synchronized(ftArg2) {
					ms2 = ((Calendar)ftArg2).getTimeInMillis();
				}
				secondsValid2 = true;
			} else if (ftArg2 instanceof Date) {
				ms2 = ((Date)ftArg2).getTime();
				secondsValid2 = true;
			} else if (ftArg2 instanceof Long) {
				ms2 = (Long) ftArg2;
				secondsValid2 = true;
			} else if (ftArg2 instanceof String && ((String)ftArg2).toUpperCase().equals("CURRENTTIME")) {
				ms2 = FlightTime.currentTimeMillis();
				secondsValid2 = true;
			} else {
				int ddhhmm;
				if (ftArg2 instanceof Integer) {
					// it's a day+hour+minute
					ddhhmm = ((Integer)ftArg2).intValue();
				} else if (ftArg2 instanceof String && ((String)ftArg2).equals("-")) {
					ddhhmm = BAD_FLIGHT_TIME;
				} else {
					// Any other object type ends up here; a non-numeric String throws
					// NumberFormatException, and a non-String throws ClassCastException.
					ddhhmm = Integer.parseInt((String)ftArg2);
				}
				// A bad first time is less than any real DDHHMM/HHMM value and equal only to a bad
				// one; this return skips the seconds handling below.
				if (ft1.isBadFT()) {
					if (ddhhmm == BAD_FLIGHT_TIME) {
						return 0;
					} else {
						return -1;
					}
				}
				// we know the first time is not bad:
				if (ddhhmm == BAD_FLIGHT_TIME) {
					ms2 = BAD_TIME_IN_MILLIS;
				} else if (ddhhmm > BAD_FLIGHT_TIME) {
					FlightTime newContent = new FlightTime(ddhhmm, ft1);
					ms2 = newContent.getTimeInMillis();
					secondsValid2 = newContent.isSecondsValid();
				} else {
					if (ms1 != BAD_TIME_IN_MILLIS) {
						// keep only the time of day, so it can be compared with an HHMM value
						ms1 = ms1%MILLIS_PER_DAY;
						// Times before beginningOfDayHour are pushed to the next day, so with the
						// default of 8, 0700 sorts after 2300 of the same operating day.
						if(ft1.get(HOUR_OF_DAY) < beginningOfDayHour) {
							ms1 = ms1 + MILLIS_PER_DAY;
						}
					}
					// what we do is just pop in the hour and minute into the 'time in millisecs'
					ms2 = (ddhhmm%100) * MILLIS_PER_MINUTE + (ddhhmm/100) * MILLIS_PER_HOUR;
					// The HHMM value gets the same roll-forward rule as ms1, so both sides are
					// measured on the same shifted day; for example 0130 becomes 25.5 hours.
					if ((ddhhmm/100) < beginningOfDayHour) {
						// roll this time ahead
						ms2 += MILLIS_PER_DAY;
					}
				}
			}
			// if either argument doesn't have valid seconds, ignore seconds
			// in the comparison.
			if ((!secondsValid2) || (!ft1.isSecondsValid())) {
				// Seconds and milliseconds are dropped from both sides, so for example 10:15:59
				// equals 10:15:00 unless both sides have valid seconds.
				ms1 = ms1 - (ms1%MILLIS_PER_MINUTE);
				ms2 = ms2 - (ms2%MILLIS_PER_MINUTE);
			}
			long delta = (ms1 - ms2);
			// The sign of the long delta is used instead of casting it to int, which could
			// overflow for differences larger than about 24 days.
			return delta < 0 ? -1 : (delta == 0 ? 0 : 1);
		}
	}
	
}
