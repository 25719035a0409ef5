/*
 * Holds everything known about one flight: identifiers and location codes as strings, many time
 * points as epoch milliseconds with FlightTime.BAD_TIME_IN_MILLIS meaning unset, status flags and
 * an alarm bitmap. It converts the flight to and from a tab-separated text line. A FlightParser
 * fills a record in place through readAscii, while writeAscii emits only the columns allowed by
 * the output file's version number, so column order there must match what readers of each version
 * expect. Several values are derived, not stored directly: update cuts mAC and mID from the ACID,
 * setCenter and setAirport pick the center and airport, and setOrUpdateTMART computes tTMART, so
 * each must be recomputed after its inputs change. A dataStatus of 0 freezes the record against
 * setDataStatus and reflective set calls, and hashing and equals rest on etmsID plus origin,
 * destination and I-GTD.
 */
package com.misarel.fsm.lib.flt;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.flt.parser.FlightParser;
import com.misarel.fsm.lib.io.MetronInputFile;
import com.misarel.fsm.lib.io.MetronOutputFile;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 *	A FlightRecord represents the relevant information needed from a flight plan. Aircraft ID, departure fix,
 *	arrival time, currently slot are all stored here.
 */
public class FlightRecord implements Cloneable, Serializable
{
	/**
	 * Flag columns are written as "Y" plus tab for true and "-" plus tab for false or unset; the
	 * tab is part of each constant, so one append emits a whole column.
	 */
	public static final	String			Y_TAB		= "Y\t";
	public static final	String			DASH_TAB	= "-\t";
	public static final	char			TAB			= '\t';

	public static final int MAX_AIRLINE_LEN	= 3;
	public static final int MAX_FLTNUM_LEN	= 6;
	public static final int MAX_CENTER_LEN	= 5;
	public static final int MAX_AIRPORT_LEN	= 5;
	
	public static final long 		serialVersionUID = 8873183260753736774L;

	//	Alarm status constants
	public static final int	FLT_ALARM_CC	= 0x00000001;
	/**
	 * Each alarm code is a separate bit, so any mix can be OR-ed into alarmStatus and tested one
	 * by one by the isFltAlarm methods; for example EA with CF gives 0x04 | 0x10 = 0x14, which
	 * writeAscii prints as "0x14".
	 */
	public static final int	FLT_ALARM_EC	= 0x00000002;
	public static final int	FLT_ALARM_EA	= 0x00000004;
	public static final int	FLT_ALARM_SF	= 0x00000008;
	public static final int	FLT_ALARM_CF	= 0x00000010;
	
	//	Sub-status constants
	public static final int		FLT_SS_MAT		= 0x0001;	// Substituted a.part
	public static final int		FLT_SS_CLS1		= 0x0002;	// Special Class 1 (for future user)
	public static final int		FLT_SS_CLS2		= 0x0004;	// Special Class 2 (for future user)
	public static final int		FLT_SS_REL		= 0x0008;	// Scheduled department is released.

	/* Equipment Type Class	*/
	public static final int		PROPELLER		= 0;
	public static final int		TURBO			= 1;
	public static final int		JET				= 2;
	public static final int		ET_UNKNOWN		= 3;
	public static final int		UNSELECTED_ET	= 4;
	/**
	 * One past the largest equipment type code above, so the codes 0 through 4 all lie below it.
	 */
	public static final int		MAX_EQ_TYPE		= 5;

	/* Equipment Weight Class	*/
	public static final int		SMALL			= 0;
	public static final int		LIGHT			= 1;
	public static final int		HEAVY			= 2;
	public static final int		EW_UNKNOWN		= 3;
	public static final int		UNSELECTED_EW	= 4;
	/**
	 * One past the largest weight class code above, so the codes 0 through 4 all lie below it.
	 */
	public static final int		MAX_EQ_WEIGHT	= 5;
	
	// required fields (must never be null)
	private String			mACID			;

	/**
	 * Key field: hashCode uses it alone, and equals compares it together with origin, destination
	 * and tIGTD.
	 */
	private String		etmsID			;				// xxxxxxxxxxxxx, 13 units
	/**
	 * update does not copy this field or mID from the source; it cuts both from the new ACID using
	 * the length of the source's mAC.
	 */
	private String		mAC				;				// call sign
	private String		mID				;				// yyyyyy, 6 units, '-' if none
	private String		majorCarrier	;				// zzz, 3 units, '-' if none

	private String		aFix			;
	private String		dFix			;
	/**
	 * Set by setCenter, which picks depCenter or arrCenter from the departure flag; writeAscii
	 * does not write it, but toString prints it last.
	 */
	private String		mCenter			;				// zzzzz, 5 units, '-' if none
	private String		depCenter		;				// zzzzz, 5 units, '-' if none
	private String		arrCenter		;				// zzzzz, 5 units, '-' if none
	/**
	 * Set by setAirport, which picks destAp or origAp from the departure flag.
	 */
	private String		mAirport		;
	private String		origAp			;
	private String		destAp			;
	private String		equipType		;
	private String		ctlType			;
	private String		ctlElem			;
	private String		ctlPrgm			;
	/**
	 * This prefix decides isActive, hasDeparted, the TMART rule in setOrUpdateTMART and the Active
	 * status in getAzStatus, and getDispETD pairs it with the ETD for display.
	 */
	private char		estDzPrefix		;				// A, E or M; '-' if unfilled
	private char		estAzPrefix		;				// A or M; '-' if unfilled
	private String		acCat			;
	private String		weightClass		;
	private String		gmUser			;				// G or M; '-' if unfilled
	private String		divFlag			;				// DV, '-' if unfilled
	protected String	ctlExmpt		;
	protected String	slHold			;
	protected String	depProcedure	;				// reporting dept fix etc
	protected String	depTransition	;				// Departure procedure transision code
	protected String	arrProcedure	;				// reporting arrival fix etc.
	protected String	arrTransition	;				// Arrival procedure transision code

	// times, in milliseconds; FlightTime.BAD_TIME_IN_MILLIS when not set
	private long		tARTD;		// A-RTD(T7)
	private long		tARTA;		// A-RTA(T9)
	private long 		crTime;		// CR-TIME
	private long		tSGTD;		// S-GTD(T2)
	private long		tSGTA;		// S-GTA(T3)
	private long		tBETD;		// B-ETD
	private long		tBETA;		// B-ETA
	private long		tOCTD;		// O-CTD
	private long		tOCTA;		// O-CTA
	private long		tCTD;		// C-TD(T1)
	private long		tCTA;		// C-TA(T4)
	private long		tETD;		// E-TD(T0)
	private long		tETA;		// E-TA(T5)
	private long		tERTD;		// E-RTD(T10)
	private long		tERTA;		// E-RTA(T11)
	private long		tLRTD;		// L-RTD(T8)
	private long		tLRTA;		// L-RTA(T12)
	private long		tLGTD;		// L-GTD(T17)
	private long		tLGTA;		// L-GTA(T18)
	private long		tIGTD;		// I-GTD(sched out time)
	/**
	 * Derived value kept by setOrUpdateTMART; update and the copy constructor recompute it after
	 * copying the fields it depends on.
	 */
	private long		tTMART; 	// I-GTD + taxi time
	private long		tIGTA;		// I-GTA(T13)
	private long		tPGTD;		// P-GTD(T16)
	private long		tPGTA;		// P-GTA(T14)
	private long		tEDFT;		// E-DFIX Time
	private long		tEFTA;		// E-AFIX Time
	
	/**
	 * Created here so a new record never starts with a null slot; clone and update give the copy
	 * its own SlotInfo when cloning succeeds.
	 */
	private SlotInfo	mASLOT = new SlotInfo();			// A-SLOT
	private long		tOUT;		// OUT time
	private long		tOFF;		// OFF time
	private long		tON;		// ON  time
	private long		tIN;		// IN  time
	private long		tOETD;		// O-ETD
	private long		tOETA;		// O-ETA

	/**
	 * These six are initialized at their declaration, not in the no-arg constructor, so every
	 * constructor starts with them unset.
	 */
	private long		tENTRY = FlightTime.BAD_TIME_IN_MILLIS;	// ENTRY
	private long		tEXIT = FlightTime.BAD_TIME_IN_MILLIS;	// EXIT

	private long		tIENTRY = FlightTime.BAD_TIME_IN_MILLIS;
	private long		tEENTRY = FlightTime.BAD_TIME_IN_MILLIS;
	private long		tOENTRY = FlightTime.BAD_TIME_IN_MILLIS;
	private long		tBENTRY = FlightTime.BAD_TIME_IN_MILLIS;

	
	/**
	 * Both default to true and are written as Y or N; subFlag is written only for file version 11
	 * and later.
	 */
	private boolean		cdmMember	= true;				// CDM Flag(Y/N)
	private boolean		subFlag		= true;				// Substitution Flag(Y/N)

	/**
	 * Zero means no filed ETE; writeAscii then writes a dash and toString prints " -   ".
	 */
	private int			filedEte;						// Filed ETE in minutes
	private boolean		fltNormal = false;
	private boolean		fltUpdateCancelled = false;
	private boolean		fltAirlineCancelled = false;
	private boolean		fltNasCancelled = false;
	private boolean		fltRsCancelled = false;
	private boolean		fltTimeoutCancelled = false;
	private boolean		fltDiversionCancelled = false;
	private boolean		fltIdCancelled = false;
	private boolean		fltRemoveCancelled = false;
	private boolean		fltAirlineDelayed = false;
	private boolean		fltGdpDelayed = false;
	private boolean		fltDasDelayed = false;
	private boolean		fltGsDelayed = false;
	private boolean		fltTimeoutDelayed = false;
	private boolean		fltAfpDelayed = false;
	private boolean		fltCtopDelayed = false;
	private boolean		fltRmkNRP = false;	// NOT REPLANNED
	private boolean		fltRmkLFG = false;	// LIFEGUARD
	private boolean		fltRmkIII = false;	// ILS INOPERATIVE
	private boolean		fltRmkATV = false;	// ADVISORY
	private boolean		fltRmkSWP = false;	// STREAM / WEATHER PREF. ROUTE
	private boolean		fltRmkDVT = false;	// DEVIATION
	private boolean		fltRmkADC = false;	// ATC DIRECTED / RE-ENTRY
	private boolean		fltRmkFCA = false;	// FCA ROUTE
	private boolean		fltRmkWXR = false;	// NEED WEATHER REROUTE
	private boolean		fltRmkNRS = false;	// NO RESUME

	private boolean		fltSubstituted = false;	// Substituted a.part
	private boolean		fltOpenSlot = false;	// Open Slot
	private boolean		fltToBePurged = false;	// to be Purged
	private boolean		fltArrival = false;		// Arrival
	private boolean		fltDeparture = false;	// Departure
	private boolean		fltDropout = false;		// DropOut

	/**
	 * OR of FLT_ALARM_* bits; writeAscii writes it in hexadecimal with a 0x prefix.
	 */
	private int			alarmStatus;				// bitmap
	private int			dcTimeStamp;				// Time Stamp of DC Status
	private int			gcDistance;					// Great Circle Distance
	/**
	 * Used as minutes by setOrUpdateTMART, which multiplies it by 60000; 9999 is the unset value
	 * from the no-arg constructor and is written as a dash.
	 */
	private int			mLtod;						// Latest Takeoff Delay

	/**
	 * Zero freezes the record: setDataStatus and set then throw IllegalStateException. update
	 * copies this field directly and does not check it.
	 */
	private int			dataStatus = 9999;

	/**********  Class methods  **********/

	// One "ddHHmm" formatter per thread, since SimpleDateFormat is not thread-safe
	private static final	ThreadLocal	timeFormat = new ThreadLocal()
	{
		// Runs once per thread, on that thread's first get, so each thread builds its own
		// formatter lazily.
		protected Object initialValue()
		{
			return new SimpleDateFormat("ddHHmm");
		}
	};

	/**
	 * Returns the calling thread's formatter, so pass it only to code on the same thread. No time
	 * zone is set, so it formats in the JVM default zone.
	 */
	public static SimpleDateFormat	getTimeFormat()
	{
		return (SimpleDateFormat)timeFormat.get();
	}
	
	/**
	 * Looks up a field of this class by name for use with set. An unknown name does not return
	 * null or throw: it logs a fatal event and ends the JVM with exit status 999.
	 */
	public static Field getFieldForConstant( String fieldName )
	{
		Field f = null;
		try
		{
			f = FlightRecord.class.getDeclaredField(fieldName);
		}
		catch( NoSuchFieldException e )
		{
			SysInfo.logEvent(1024, "FATAL: Cannot get field in FlightRecord: " + e );
			System.exit(999);
		}
		return f;
	}

	
	/**
	 * Removes leading zeros from the # part of the Call sign.
	 * @param ID  Call sign with possible leading zeros, e.g.: WS0931
	 * @return the call sign without the leading zeros
	 */
	public static String stripCallSign(String ID)
	{
		// A three-character ID has no number part to strip. Otherwise FlightParser.getIDindex
		// gives the split point, and only an index of exactly 3 leads to stripping; any other
		// index returns the ID unchanged.
		if (ID.length() == 3)
			return ID;
		int		idx = FlightParser.getIDindex(ID);
		if (idx != 3)
			return ID;
		// For example "ABC0042" with index 3 becomes "ABC" plus "42" = "ABC42".
		return stripCallSign(ID.substring(0, idx), ID.substring(idx));
	}

	
	/**
	 * Removes leading zeros from the callsign.
	 * @param carrier  Aircraft carrier code.
	 * @param number  Aircraft number, with leading zeros
	 * @return carrier + number without the leading zeros
	 */
	public static String stripCallSign(String carrier, String number)
	{
		// The loop stops one short of the last character, so an all-zero number keeps one digit:
		// "000" leaves "0". An empty number gives lmt of -1, skips the loop and returns just the
		// carrier.
		int		idx=0, lmt = number.length() - 1;	// so we don't strip the number off completely
		
		for (idx=0; idx < lmt && number.charAt(idx) == '0'; idx++) {}
		String str		= number.substring(idx);
		return carrier + str;
	}

	
	/**
	 * Strips the leading zeros from every call sign in a delimited list.
	 */
	public static Collection<String>	stripCallSigns( String idList )
	{
		// Any mix of whitespace, commas, semicolons and colons separates tokens, and runs of
		// delimiters yield no empty tokens. An empty or delimiter-only list returns an empty list,
		// and every token is stripped in order, duplicates included.
		StringTokenizer st = new StringTokenizer( idList, " \t\n\r\f,;:" );
		ArrayList<String>	idCol = new ArrayList<String>();
		while( st.hasMoreTokens() )
		{
			String id = st.nextToken();
			idCol.add( FlightRecord.stripCallSign( id ) );
		}
		return idCol;
	}


	/**
	 * Strips the leading zeros from every call sign in a collection of strings.
	 */
	public static Collection<String>	stripCallSigns( Collection col )
	{
		Iterator 	iter;
		String 		id;
		ArrayList<String>	newCol;

		iter  = col.iterator();
		newCol = new ArrayList<String>();
		while( iter.hasNext() )
		{
			// Each element is cast to String, so a non-String element throws ClassCastException,
			// and a null element fails in stripCallSign on length(). The input collection is left
			// as is, and the result keeps its iterator order.
			id = (String) iter.next();
			newCol.add( FlightRecord.stripCallSign( id ) );
		}
		return newCol;
	}

	/**********  Constructors and update  **********/

	public FlightRecord()
	{
		// Every string field starts as "-", the marker writeAscii writes for an empty column, so
		// methods that call equals or charAt on these fields do not meet null on a fresh record.
		mACID			= "-";
		etmsID			= "-";
		mAC				= "-";
		mID				= "-";
		majorCarrier	= "-";
		aFix			= "-";
		dFix			= "-";
		mCenter			= "-";
		depCenter		= "-";
		arrCenter		= "-";
		mAirport		= "-";
		origAp			= "-";
		destAp			= "-";
		equipType		= "-";
		ctlType			= "-";
		ctlElem			= "-";
		ctlPrgm			= "-";
		estDzPrefix		= '-';
		estAzPrefix		= '-';
		acCat			= "-";
		weightClass		= "-";
		gmUser			= "-";
		divFlag			= "-";
		ctlExmpt		= "-";
		slHold			= "-";
		depProcedure	= "-";
		depTransition	= "-";
		arrProcedure	= "-";
		arrTransition	= "-";

		// All times start unset; the FlightTime getters wrap the raw sentinel without checking it.
		tARTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tARTA			= FlightTime.BAD_TIME_IN_MILLIS;
		crTime			= FlightTime.BAD_TIME_IN_MILLIS;
		tSGTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tSGTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tBETD			= FlightTime.BAD_TIME_IN_MILLIS;
		tBETA			= FlightTime.BAD_TIME_IN_MILLIS;
		tOCTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tOCTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tCTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tCTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tETD			= FlightTime.BAD_TIME_IN_MILLIS;
		tETA			= FlightTime.BAD_TIME_IN_MILLIS;
		tERTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tERTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tLRTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tLRTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tLGTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tLGTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tIGTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tTMART 			= FlightTime.BAD_TIME_IN_MILLIS;
		tIGTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tPGTD			= FlightTime.BAD_TIME_IN_MILLIS;
		tPGTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tEDFT			= FlightTime.BAD_TIME_IN_MILLIS;
		tEFTA			= FlightTime.BAD_TIME_IN_MILLIS;
		tOUT			= FlightTime.BAD_TIME_IN_MILLIS;
		tOFF			= FlightTime.BAD_TIME_IN_MILLIS;
		tON				= FlightTime.BAD_TIME_IN_MILLIS;
		tIN				= FlightTime.BAD_TIME_IN_MILLIS;
		tOETD			= FlightTime.BAD_TIME_IN_MILLIS;
		tOETA			= FlightTime.BAD_TIME_IN_MILLIS;

		// 9999 marks distance and latest takeoff delay as unset; writeAscii writes a dash for it.
		gcDistance		= 9999;
		mLtod			= 9999;
	}
	
	public FlightRecord(FlightRecord f)
	{
		// update copies tTMART only when the source has a real value. Without this line, a source
		// with no value would leave the long at its default 0, and setOrUpdateTMART keeps that 0
		// for 'A' and 'E' prefixes.
		tTMART = FlightTime.BAD_TIME_IN_MILLIS;
		update( f );
	}
	
	public FlightRecord( String flightID, String orig, String dest, long sgtd )
	{
		// this() runs first so every other field gets its default. The four values set next are
		// exactly the ones equals compares, so this record equals any record with the same ID,
		// origin, destination and I-GTD.
		this();
		etmsID		= flightID;
		origAp		= orig;
		destAp		= dest;
		tIGTD		= sgtd;
	}
	

	// copy field data to this obj from the param
	public void update(FlightRecord f)
	{
		// Copies f field by field, with three exceptions: mAC and mID are derived again, the slot
		// is cloned, and tTMART is copied only when set. The TMART step at the end must stay last,
		// after estDzPrefix, tETD, fltTimeoutDelayed and mLtod have been copied.
		mACID			= f.mACID;
		etmsID			= f.etmsID;
		// The new ACID is split at the length of f.mAC: with ACID "ABC123" and f.mAC "ABC", mAC
		// becomes "ABC" and mID "123". An f.mAC longer than the ACID throws
		// StringIndexOutOfBoundsException.
		mAC				= mACID.substring( 0, f.mAC.length() );
		mID				= mACID.substring( f.mAC.length() );
		majorCarrier	= f.majorCarrier;
		aFix			= f.aFix;
		dFix			= f.dFix;
		mCenter			= f.mCenter;
		depCenter		= f.depCenter;
		arrCenter		= f.arrCenter;
		mAirport		= f.mAirport;
		origAp			= f.origAp;
		destAp			= f.destAp;
		equipType		= f.equipType;
		ctlType			= f.ctlType;
		ctlElem			= f.ctlElem;
		ctlPrgm			= f.ctlPrgm;
		estDzPrefix		= f.estDzPrefix;
		estAzPrefix		= f.estAzPrefix;
		acCat			= f.acCat;
		weightClass		= f.weightClass;
		gmUser			= f.gmUser;
		divFlag			= f.divFlag;
		ctlExmpt		= f.ctlExmpt;
		slHold			= f.slHold;
		depProcedure	= f.depProcedure;
		depTransition	= f.depTransition;
		arrProcedure	= f.arrProcedure;
		arrTransition	= f.arrTransition;

		tARTD			= f.tARTD;
		tARTA			= f.tARTA;
		crTime			= f.crTime;
		tSGTD			= f.tSGTD;
		tSGTA			= f.tSGTA;
		tBETD			= f.tBETD;
		tBETA			= f.tBETA;
		tOCTD			= f.tOCTD;
		tOCTA			= f.tOCTA;
		tCTD			= f.tCTD;
		tCTA			= f.tCTA;
		tETD			= f.tETD;
		tETA			= f.tETA;
		tERTD			= f.tERTD;
		tERTA			= f.tERTA;
		tLRTD			= f.tLRTD;
		tLRTA			= f.tLRTA;
		tLGTD			= f.tLGTD;
		tLGTA			= f.tLGTA;
		tIGTD			= f.tIGTD;
		tIGTA			= f.tIGTA;
		tPGTD			= f.tPGTD;
		tPGTA			= f.tPGTA;
		tEDFT			= f.tEDFT;
		tEFTA			= f.tEFTA;
		tOUT			= f.tOUT;
		tOFF			= f.tOFF;
		tON				= f.tON;
		tIN				= f.tIN;
		tOETD			= f.tOETD;
		tOETA			= f.tOETA;
		tENTRY			= f.tENTRY;
		tEXIT			= f.tEXIT;
		tIENTRY			= f.tIENTRY;
		tEENTRY			= f.tEENTRY;
		tOENTRY			= f.tOENTRY;
		tBENTRY			= f.tBENTRY;
		
		cdmMember		= f.cdmMember;
		subFlag			= f.subFlag;
		filedEte		= f.filedEte;

		fltNormal 				= f.fltNormal;
		fltUpdateCancelled 		= f.fltUpdateCancelled;
		fltAirlineCancelled 	= f.fltAirlineCancelled;
		fltNasCancelled 		= f.fltNasCancelled;
		fltRsCancelled 			= f.fltRsCancelled;
		fltTimeoutCancelled 	= f.fltTimeoutCancelled;
		fltDiversionCancelled 	= f.fltDiversionCancelled;
		fltIdCancelled 			= f.fltIdCancelled;
		fltRemoveCancelled 		= f.fltRemoveCancelled;
		fltAirlineDelayed 		= f.fltAirlineDelayed;
		fltGdpDelayed 			= f.fltGdpDelayed;
		fltDasDelayed 			= f.fltDasDelayed;
		fltGsDelayed 			= f.fltGsDelayed;
		fltTimeoutDelayed 		= f.fltTimeoutDelayed;
		fltAfpDelayed 			= f.fltAfpDelayed;
		fltCtopDelayed 			= f.fltCtopDelayed;
		fltRmkNRP 				= f.fltRmkNRP;
		fltRmkLFG 				= f.fltRmkLFG;
		fltRmkIII 				= f.fltRmkIII;
		fltRmkATV 				= f.fltRmkATV;
		fltRmkSWP 				= f.fltRmkSWP;
		fltRmkDVT 				= f.fltRmkDVT;
		fltRmkADC 				= f.fltRmkADC;
		fltRmkFCA 				= f.fltRmkFCA;
		fltRmkWXR 				= f.fltRmkWXR;
		fltRmkNRS 				= f.fltRmkNRS;

		fltSubstituted	= f.fltSubstituted;
		fltOpenSlot		= f.fltOpenSlot;
		fltToBePurged	= f.fltToBePurged;
		fltArrival		= f.fltArrival;
		fltDeparture	= f.fltDeparture;
		fltDropout		= f.fltDropout;

		alarmStatus		= f.alarmStatus;
		dcTimeStamp		= f.dcTimeStamp;
		gcDistance		= f.gcDistance;
		mLtod			= f.mLtod;
		dataStatus		= f.dataStatus;

		try
		{
			// Falling back to the same SlotInfo object means both records then share one slot, and
			// a change made through either shows in both.
			mASLOT = (SlotInfo)f.mASLOT.clone();
		}
		catch( Exception e )
		{
			mASLOT = f.mASLOT;
		}

		// A set source value overwrites this record's own. An unset one leaves the existing value
		// for setOrUpdateTMART to keep or replace.
		if( f.tTMART != FlightTime.BAD_TIME_IN_MILLIS )
			tTMART		= f.tTMART;

		// this needs to be updated any time a related field is updated
		this.setOrUpdateTMART();
	}

	public String getACID()
	{
		return mACID;
	}

	public String getEtmsID()
	{
		return etmsID;
	}

	public String getAC()
	{
		return mAC;
	}

	public String getID()
	{
		return mID;
	}

	public String getMajor()
	{
		return majorCarrier;
	}

	public String getDfix()
	{
		return dFix;
	}

	public String getAfix()
	{
		return aFix;
	}

	public String getCenter()
	{
		return mCenter;
	}

	/**
	 * A departure takes the arrival center and any other record takes the departure center; for
	 * example a departure with arrCenter ZNY gets mCenter ZNY. The result is a snapshot, so call
	 * this again after the departure flag or either center changes.
	 */
	public void setCenter()
	{
		if(isFltDeparture() == true)
		{
			mCenter = arrCenter;
		}
		else
		{
			mCenter = depCenter;
		}
	}

	public String getDCENTR()
	{
		return depCenter;
	}

	public String getACENTR()
	{
		return arrCenter;
	}

	public String getAirport()
	{
		return mAirport;
	}

	/**
	 * Makes the same choice as setCenter: a departure takes the destination airport and any other
	 * record takes the origin, so call it after setFltDeparture.
	 */
	public void setAirport()
	{
		if(isFltDeparture() == true)
		{
			mAirport = destAp;
		}
		else
		{
			mAirport = origAp;
		}
	}

	public String getORIG()
	{
		return origAp;
	}

	public String getDEST()
	{
		return destAp;
	}

	public String getTYPE()
	{
		return equipType;
	}

	public String getCtlType()
	{
		return ctlType;
	}

	public void setCtlType( String newCtlType)
	{
		ctlType = newCtlType;
	}

	public String getCtlElem()
	{
		return ctlElem;
	}

	public void setCtlElem( String elem)
	{
		ctlElem = elem;
	}

	public void setCtlPrgm( String prgm)
	{
		ctlPrgm = prgm;
	}

	public String  getCtlPrgm( )
	{
		return ctlPrgm;
	}

	public int  getPETE()
	{
		return filedEte;
	}

	/**
	 * Returns the one-character prefix as a string, "-" when unfilled.
	 */
	public String getETDPrefix()
	{
		return String.valueOf(estDzPrefix);
	}

	public String getETAPrefix()
	{
		return String.valueOf(estAzPrefix);
	}

	public String getCTG()
	{
		return acCat;
	}

	public String getCLS()
	{
		return weightClass;
	}

	public String getUSR()
	{
		return gmUser;
	}

	public String getDVREC()
	{
		return divFlag;
	}

	public String getCtlExmpt()
	{
		return ctlExmpt;
	}

	public void setCtlExempt(String ctlExmpt)
	{
		this.ctlExmpt = ctlExmpt;
	}

	public String getSlHold()
	{
		return slHold;
	}

	public void setSlHold(String slHold)
	{
		this.slHold = slHold;
	}

	public String getDP()
	{
		return depProcedure;
	}

	public String getDTRSN()
	{
		return depTransition;
	}

	public String getSTAR()
	{
		return arrProcedure;
	}

	public String getSTRSN()
	{
		return arrTransition;
	}
	public FlightTime getARTD()
	{
		return new FlightTime( tARTD );
	}

	public long getARTDInMillis()
	{
		return tARTD;
	}

	public FlightTime getARTA()
	{
		return new FlightTime( tARTA );
	}

	public long getARTAInMillis()
	{
		return tARTA;
	}

	public FlightTime getCR_TIME()
	{
		return new FlightTime( crTime );
	}
	
	public long getCR_TIMEInMillis()
	{
		return crTime;
	}

	public FlightTime getSGTD()
	{
		return new FlightTime( tSGTD );
	}

	public long getSGTDInMillis()
	{
		return tSGTD;
	}

	public FlightTime getSGTA()
	{
		return new FlightTime( tSGTA );
	}

	public long getSGTAInMillis()
	{
		return tSGTA;
	}

	public FlightTime getBETD()
	{
		return new FlightTime( tBETD );
	}

	public long getBETDInMillis()
	{
		return tBETD;
	}

	public void setBETD( long betd )
	{
		tBETD = betd;
	}	

	public FlightTime getBETA()
	{
		return new FlightTime( tBETA );
	}

	public long getBETAInMillis()
	{
		return tBETA;
	}
	
	public void setBETA( long beta )
	{
		tBETA = beta;
	}	

	public FlightTime getOCTD()
	{
		return new FlightTime( tOCTD );
	}

	public long getOCTDInMillis()
	{
		return tOCTD;
	}

	public void setOCTD(long octd)
	{
		tOCTD = octd;
	}

	public FlightTime getOCTA()
	{
		return new FlightTime( tOCTA );
	}
	
	public long getOCTAInMillis()
	{
		return tOCTA;
	}

	public void setOCTA(long octa)
	{
		tOCTA = octa;
	}

	public FlightTime getCTD()
	{
		return new FlightTime( tCTD );
	}
	
	public long getCTDInMillis()
	{
		return tCTD;
	}
	
	public void setCTD(long ctd)
	{
		tCTD = ctd;
	}

	public FlightTime getCTA()
	{
		return new FlightTime( tCTA );
	}

	public long getCTAInMillis()
	{
		return tCTA;
	}

	public void setCTA(long cta)
	{
		tCTA = cta;
	}


	public FlightTime getETD()
	{
		return new FlightTime( tETD );
	}

	/**
	 * Pairs the departure prefix with tETD; writeAscii and toString print the two together through
	 * this object.
	 */
	public CharFlightTime getDispETD()
	{
		return new CharFlightTime( estDzPrefix, tETD );
	}

	public long getETDInMillis()
	{
		return tETD;
	}

	public void setETD( long etd )
	{
		tETD=etd;
	}

	public FlightTime getETA()
	{
		return new FlightTime( tETA );
	}

	public CharFlightTime getDispETA()
	{
		return new CharFlightTime( estAzPrefix, tETA );
	}
	
	public long getETAInMillis()
	{
		return tETA;
	}

	public void setETA( long eta )
	{
		tETA = eta;
	}

	public FlightTime getERTD()
	{
		return new FlightTime( tERTD );
	}
	
	public long getERTDInMillis()
	{
		return tERTD;
	}
	
	public void setERTD( long ertd )
	{
		tERTD=ertd;
	}

	public FlightTime getERTA()
	{
		return new FlightTime( tERTA );
	}

	public long getERTAInMillis()
	{
		return tERTA;
	}

	public void setERTA( long erta)
	{
		tERTA = erta;
	}

	public FlightTime getLRTD()
	{
		return new FlightTime( tLRTD );
	}

	public long getLRTDInMillis()
	{
		return tLRTD;
	}

	public FlightTime getLRTA()
	{
		return new FlightTime( tLRTA );
	}

	public long getLRTAInMillis()
	{
		return tLRTA;
	}

	public FlightTime getLGTD()
	{
		return new FlightTime( tLGTD );
	}

	public long getLGTDInMillis()
	{
		return tLGTD;
	}

	public FlightTime getLGTA()
	{
		return new FlightTime( tLGTA );
	}

	public long getLGTAInMillis()
	{
		return tLGTA;
	}

	public FlightTime getIGTD()
	{
		return new FlightTime( tIGTD );
	}

	public long getIGTDInMillis()
	{
		return tIGTD;
	}

	/**
	 * No plain setter exists for tTMART; only update and setOrUpdateTMART change it.
	 */
	public FlightTime getTMART()
	{
		return new FlightTime( tTMART );
	}
	
	public long getTMARTInMillis()
	{
		return tTMART;
	}	

	public FlightTime getIGTA()
	{
		return new FlightTime( tIGTA );
	}
    
	public long getIGTAInMillis()
	{
		return tIGTA;
	}

	public void setIGTA ( long igta )
	{
		tIGTA = igta;
	}
    
	public FlightTime getPGTD()
	{
		return new FlightTime( tPGTD );
	}

	public long getPGTDInMillis()
	{
		return tPGTD;
	}

	public FlightTime getPGTA()
	{
		return new FlightTime( tPGTA );
	}

	public long getPGTAInMillis()
	{
		return tPGTA;
	}

	public FlightTime getEDFT()
	{
		return new FlightTime( tEDFT );
	}

	public long getEDFTInMillis()
	{
		return tEDFT;
	}

	public FlightTime getEAFT()
	{
		return new FlightTime( tEFTA );
	}

	public long getEAFTInMillis()
	{
		return tEFTA;
	}

	public CharFlightTime getASLOT()
	{
		return new CharFlightTime( mASLOT );
	}

	/**
	 * Returns the record's own SlotInfo, not a copy, so changes made through it change this
	 * record.
	 */
	public SlotInfo getSlotInfo()
	{
		return mASLOT;
	}

	public long getSlotTimeInMillis()
	{
		return mASLOT.getSlotTimeInMillis();
	}

	/**
	 * Stores the given object itself, so the caller and this record share it until clone or update
	 * gives a copy its own.
	 */
	public void setASLOT(SlotInfo slotInfo)
	{
		mASLOT = slotInfo;
	}
	
	public FlightTime getOUT()
	{
		return new FlightTime( tOUT );
	}

	public long getOutTimeInMillis()
	{
		return tOUT;
	}

	public FlightTime getOFF()
	{
		return new FlightTime( tOFF );
	}

	public long getOffTimeInMillis()
	{
		return tOFF;
	}

	public FlightTime getON()
	{
		return new FlightTime( tON );
	}

	public long getOnTimeInMillis()
	{
		return tON;
	}

	public FlightTime getIN()
	{
		return new FlightTime( tIN );
	}

	public long getInTimeInMillis()
	{
		return tIN;
	}

	public FlightTime getOETD()
	{
		return new FlightTime( tOETD );
	}

	public long getOETDInMillis()
	{
		return tOETD;
	}

	public FlightTime getOETA()
	{
		return new FlightTime( tOETA );
	}

	public long getOETAInMillis()
	{
		return tOETA;
	}

	public void setOETA( long oeta )
	{
		tOETA = oeta;
	}

	public FlightTime getBENTRY()
	{
		return new FlightTime( tBENTRY );
	}

	public long getBENTRYInMillis()
	{
		return tBENTRY;
	}

	public void setBENTRY ( long bentry )
	{
		tBENTRY = bentry;
	}
	
	public FlightTime getEENTRY()
	{
		return new FlightTime( tEENTRY );
	}

	public long getEENTRYInMillis()
	{
		return tEENTRY;
	}
	
	public void setEENTRY ( long eentry )
	{
		tEENTRY = eentry;
	}

	public FlightTime getENTRY()
	{
		return new FlightTime( tENTRY );
	}

	public long getENTRYInMillis()
	{
		return tENTRY;
	}
	
	public void setENTRY ( long entry )
	{
		tENTRY = entry;
	}

	public FlightTime getEXIT()
	{
		return new FlightTime( tEXIT );
	}

	public long getEXITInMillis()
	{
		return tEXIT;
	}
	
	public void setEXIT ( long exit )
	{
		tEXIT = exit;
	}
	
	public FlightTime getIENTRY()
	{
		return new FlightTime( tIENTRY );
	}

	public long getIENTRYInMillis()
	{
		return tIENTRY;
	}

	public void setIENTRY ( long ientry )
	{
		tIENTRY = ientry;
	}

	public FlightTime getOENTRY()
	{
		return new FlightTime( tOENTRY );
	}

	public long getOENTRYInMillis()
	{
		return tOENTRY;
	}
	
	public void setOENTRY ( long oentry )
	{
		tOENTRY = oentry;
	}

	public boolean getCdmMbr()
	{
		return cdmMember;
	}

	public boolean getSubFlag()
	{
		return subFlag;
	}

public int getAlarmStatus()
	{
		return alarmStatus;
	}

	public int getDcTimeStamp()
	{
		return dcTimeStamp;
	}

	public int getGCD()
	{
		return gcDistance;
	}

	public int getLtod()
	{
		return mLtod;
	}

	/**
	 * 	Is this flight currently in the air?
	 * @return true if Est. Departure Zulu prefix is 'A' and Est. Arrival Zulu prefix is not 'A'
	 */
	public synchronized boolean isActive()
	{
		// For example prefixes A and E give true, while A and A give false.
		return estDzPrefix == 'A' && estAzPrefix != 'A';
	}

	/**
	 * 	Has this flight departed its origin airport (but not necessarily yet
	 * 	arrived at its destination).
	 * @return true if Est. Departure Zulu prefix is 'A' or 'E'
	 */
	public synchronized boolean hasDeparted()
	{
		// Only the departure prefix is checked, so an arrived flight with prefix 'A' still counts
		// as departed.
		return estDzPrefix == 'A' || estDzPrefix == 'E';
	}

	/**
	 * It is Departure
	 * @return true if fltDeparture is st to the Departure
	 */
	public boolean isFltDeparture()
	{
		return fltDeparture;
	}

	public void setFltDeparture(boolean isDeparture)
	{
		fltDeparture = isDeparture;
	}

	@Deprecated
	public boolean isDeparture()
	{
		return isFltDeparture();
	}

	/**
	 * It is Arrival
	 * @return true if fltArrival is st to the Arrival
	 */
	public boolean isFltArrival()
	{
		return fltArrival;
	}

	public void setFltArrival(boolean isArrival)
	{
		fltArrival = isArrival;
	}

	@Deprecated
	public boolean isArrival()
	{
		return isFltArrival();
	}

	/**
	 * It is a Open Slot
	 * @return true if fltOpenSlot is st
	 */
	public boolean isFltOpenSlot()
	{
		return fltOpenSlot;
	}

	public void setFltOpenSlot(boolean isOpen)
	{
		fltOpenSlot = isOpen;
	}

	@Deprecated
	public boolean isOpenSlot()
	{
		return isFltOpenSlot();
	}

	public boolean isFltNormal()
	{
		return fltNormal;
	}

	public void setFltNormal(boolean fsNormal)
	{
		fltNormal = fsNormal;
	}

	@Deprecated
	public boolean isFsNormal()
	{
		return isFltNormal();
	}

	public boolean isFltUpdateCancelled()
	{
		return fltUpdateCancelled;
	}

	public void setFltUpdateCancelled(boolean isFsFlagUX)
	{
		fltUpdateCancelled = isFsFlagUX;
	}

	@Deprecated
	public boolean isFsCnxUX()
	{
		return isFltUpdateCancelled();
	}

	public boolean isFltAirlineCancelled()
	{
		return fltAirlineCancelled;
	}

	public void setFltAirlineCancelled(boolean isFsFlagFX)
	{
		fltAirlineCancelled = isFsFlagFX;
	}

	@Deprecated
	public boolean isFsCnxFX()
	{
		return isFltAirlineCancelled();
	}

	public boolean isFltNasCancelled()
	{
		return fltNasCancelled;
	}

	public void setFltNasCancelled(boolean isFsFlagRZ)
	{
		fltNasCancelled = isFsFlagRZ;
	}

	@Deprecated
	public boolean isFsCnxRZ()
	{
		return isFltNasCancelled();
	}

	public boolean isFltRsCancelled()
	{
		return fltRsCancelled;
	}

	public void setFltRsCancelled(boolean isFsFlagRS)
	{
		fltRsCancelled = isFsFlagRS;
	}

	@Deprecated
	public boolean isFsCnxRS()
	{
		return isFltRsCancelled();
	}

	public boolean isFltTimeoutCancelled()
	{
		return fltTimeoutCancelled;
	}

	public void setFltTimeoutCancelled(boolean isFsFlagTO)
	{
		fltTimeoutCancelled = isFsFlagTO;
	}

	@Deprecated
	public boolean isFsCnxTO()
	{
		return isFltTimeoutCancelled();
	}

	public boolean isFltDiversionCancelled()
	{
		return fltDiversionCancelled;
	}

	public void setFltDiversionCancelled(boolean isFsFlagDV)
	{
		fltDiversionCancelled = isFsFlagDV;
	}

	@Deprecated
	public boolean isFsCnxDV()
	{
		return isFltDiversionCancelled();
	}

	public boolean isFltIdCancelled()
	{
		return fltIdCancelled;
	}

	public void setFltIdCancelled(boolean isFsFlagID)
	{
		fltIdCancelled = isFsFlagID;
	}

	@Deprecated
	public boolean isFsIdCnx()
	{
		return isFltIdCancelled();
	}

	public boolean isFltRemoveCancelled()
	{
		return fltRemoveCancelled;
	}

	public void setFltRemoveCancelled(boolean isFsFlagRM)
	{
		fltRemoveCancelled = isFsFlagRM;
	}

	@Deprecated
	public boolean isFsCnxRM()
	{
		return isFltRemoveCancelled();
	}

	public boolean isFltCancelled()
	{
		// True when any of the eight cancel flags is set; getAzStatus and isFltDropoutNotCancelled
		// rely on this combined test.
		return ( isFltUpdateCancelled() || isFltAirlineCancelled() ||
				isFltNasCancelled() || isFltRsCancelled() || isFltTimeoutCancelled() ||
				isFltDiversionCancelled() || isFltIdCancelled() || isFltRemoveCancelled() );
	}

	@Deprecated
	public boolean isFsCNX()
	{
		return isFltCancelled();
	}

	public boolean isFltAirlineDelayed()
	{
		return fltAirlineDelayed;
	}

	public void setFltAirlineDelayed(boolean isFsFlagALD)
	{
		fltAirlineDelayed = isFsFlagALD;
	}

	@Deprecated
	public boolean isFsALD()
	{
		return isFltAirlineDelayed();
	}

	public boolean isFltGdpDelayed()
	{
		return fltGdpDelayed;
	}

	public void setFltGdpDelayed(boolean isFsFlagGDP)
	{
		fltGdpDelayed = isFsFlagGDP;
	}

	@Deprecated
	public boolean isFsGDP()
	{
		return isFltGdpDelayed();
	}

	public boolean isFltDasDelayed()
	{
		return fltDasDelayed;
	}

	public void setFltDasDelayed(boolean isFsFlagDAS)
	{
		fltDasDelayed = isFsFlagDAS;
	}

	@Deprecated
	public boolean isFsDAS()
	{
		return isFltDasDelayed();
	}

	public boolean isFltGsDelayed()
	{
		return fltGsDelayed;
	}

	public void setFltGsDelayed(boolean isFsFlagGSD)
	{
		fltGsDelayed = isFsFlagGSD;
	}

	@Deprecated
	public boolean isFsGSD()
	{
		return isFltGsDelayed();
	}

	public boolean isFltTimeoutDelayed()
	{
		return fltTimeoutDelayed;
	}

	public void setFltTimeoutDelayed(boolean isFsFlagTOD)
	{
		fltTimeoutDelayed = isFsFlagTOD;
	}

	@Deprecated
	public boolean isFsTOD()
	{
		return isFltTimeoutDelayed();
	}

	public boolean isFltAfpDelayed()
	{
		return fltAfpDelayed;
	}

	public void setFltAfpDelayed(boolean isFsFlagAFP)
	{
		fltAfpDelayed = isFsFlagAFP;
	}

	@Deprecated
	public boolean isFsAFP()
	{
		return isFltAfpDelayed();
	}

	public boolean isFltCtopDelayed()
	{
		return fltCtopDelayed;
	}

	public void setFltCtopDelayed(boolean isFsFlagCTOP)
	{
		fltCtopDelayed = isFsFlagCTOP;
	}

	@Deprecated
	public boolean isFsCTOP()
	{
		return isFltCtopDelayed();
	}

	public boolean isFltDelayed()
	{
		// True when any of the seven delay flags is set.
		return ( isFltAirlineDelayed() || isFltGdpDelayed() ||
				isFltDasDelayed() || isFltGsDelayed() || isFltTimeoutDelayed() ||
				isFltAfpDelayed() || isFltCtopDelayed() );
	}

	@Deprecated
	public boolean isFsDelayed()
	{
		return isFltDelayed();
	}

	public boolean isFltRmkNRP()
	{
		return fltRmkNRP;
	}

	public boolean isFltRmkLFG()
	{
		return fltRmkLFG;
	}

	public boolean isFltRmkIII()
	{
		return fltRmkIII;
	}

	public boolean isFltRmkATV()
	{
		return fltRmkATV;
	}

	public boolean isFltRmkSWP()
	{
		return fltRmkSWP;
	}

	public boolean isFltRmkDVT()
	{
		return fltRmkDVT;
	}

	public boolean isFltRmkADC()
	{
		return fltRmkADC;
	}

	public boolean isFltRmkFCA()
	{
		return fltRmkFCA;
	}

	public boolean isFltRmkWXR()
	{
		return fltRmkWXR;
	}

	public boolean isFltRmkNRS()
	{
		return fltRmkNRS;
	}

	public boolean isFltSubstituted()
	{
		return fltSubstituted;
	}

	public void setFltSubstituted(boolean isFsSubstituted)
	{
		fltSubstituted = isFsSubstituted;
	}

	@Deprecated
	public boolean isFsSubstituted()
	{
		return isFltSubstituted();
	}

	public boolean isFltToBePurged()
	{
		return fltToBePurged;
	}

	public void setFltToBePurged(boolean isToBePurged)
	{
		fltToBePurged = isToBePurged;
	}

	/**
	 * Is it a drop out flight
	 * @return true if fltDropout is st
	 */
	public boolean isFltDropout()
	{
		return fltDropout;
	}

	public void setFltDropout(boolean isDropOut)
	{
		fltDropout = isDropOut;
	}

	@Deprecated
	public boolean isFsDO()
	{
		return isFltDropout();
	}

	public boolean isFltDropoutNotCancelled()
	{
		// A dropout with any cancel flag set returns false here.
		return isFltDropout() && !isFltCancelled();
	}

	@Deprecated
	public boolean isFsDOnotCNX()
	{
		return isFltDropoutNotCancelled();
	}

	public synchronized boolean isFltAlarmCC()
	{
		return (alarmStatus & FLT_ALARM_CC) != 0;
	}

	public synchronized boolean isFltAlarmEC()
	{
		return (alarmStatus & FLT_ALARM_EC) != 0;
	}

	public synchronized boolean isFltAlarmEA()
	{
		return (alarmStatus & FLT_ALARM_EA) != 0;
	}

	public synchronized boolean isFltAlarmSF()
	{
		return (alarmStatus & FLT_ALARM_SF) != 0;
	}

	public synchronized boolean isFltAlarmCF()
	{
		return (alarmStatus & FLT_ALARM_CF) != 0;
	}

	/**
	* 	Is this flight currently taxiiing?
	* @return boolean
	*/
	public synchronized boolean isFltInTaxi()
	{
		long outTime = getOutTimeInMillis() ; 
		long slotTime = getLGTDInMillis() ; 
		long takeoffTime = getARTDInMillis();

		boolean ret = false ; 
		// Taxiing needs an OUT time and an L-GTD, no actual takeoff yet, and OUT no earlier than
		// L-GTD. For example OUT at 10:05 with L-GTD 10:00 gives true, OUT at 09:55 gives false,
		// and any unset OUT or L-GTD gives false.
		if( (outTime != FlightTime.BAD_TIME_IN_MILLIS) && (slotTime != FlightTime.BAD_TIME_IN_MILLIS) && takeoffTime == FlightTime.BAD_TIME_IN_MILLIS )
			ret = (outTime >= slotTime);
			
		return ret ; 
	}

	public int getDataStatus()
	{
		return dataStatus;
	}

	// a data status of 0 means the record is frozen
	public void setDataStatus(int status) throws IllegalStateException
	{
		// Once the status is 0 it cannot be changed here again, since every later call throws.
		if (dataStatus == 0)
			throw new IllegalStateException("FlightRecord status frozen");
		dataStatus = status;
	}

	public void set(Field field, Object value)
		throws IllegalStateException, IllegalAccessException
	{
		// Assigns any field through reflection, for example one obtained from getFieldForConstant,
		// unless the record is frozen; a value of the wrong type makes Field.set throw
		// IllegalArgumentException.
		if (dataStatus == 0)
			throw new IllegalStateException("FlightRecord protected fields frozen");
		field.set(this, value);
	}

	/* Clone a FlightRecord. The slot info is cloned as well.
	 *	@see com.misarel.fsm.lib.algorithm.util.SlotInfo#clone
	 */
	public Object clone()
	{
		try
		{
			FlightRecord	rec;
			
			// super.clone copies every field shallowly, so the slot is cloned again to keep the
			// two records from sharing one SlotInfo.
			rec = (FlightRecord)super.clone();
			rec.mASLOT = (SlotInfo)mASLOT.clone();
			return rec;
		}
		catch (CloneNotSupportedException e)
		{
			// FlightRecord implements Cloneable, so Object.clone does not throw here; the catch
			// only satisfies the checked exception.
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Reads the next flight line from the file and parses it into this record.
	 * @return 1 if a flight was read, -1 at the end of the data, 0 on error
	 */
	public int readAscii(MetronInputFile fi, FlightParser psr, FlightTime time)
	{
		int		flag = 0;
		String	buff = null;
		
		try
		{
			buff = fi.readLine();
			// A missing line or one starting with "END_" ends the data and returns -1 without
			// touching the record.
			if (buff == null || buff.startsWith("END_"))
				flag = -1;
			else
			{
				// The parser fills this record in place. If it throws partway, some fields may
				// already be overwritten while the method returns 0.
				psr.parseFlight(this, buff, time);
				flag = 1;
			}
		}
		catch (IOException e)
		{
			// Both kinds of failure are logged through SysInfo with code 64 and leave flag at 0;
			// the log includes the current dataStatus.
			SysInfo.logEvent(64,
								"Error reading flight data: " + e +
								"\nstatus = " + dataStatus);
		}
		catch (Exception e)
		{
			SysInfo.logEvent(64,
								"Error parsing flight data: " + e +
								"\nstatus = " + dataStatus + ", line = " + buff);
		}
		return flag;
	}

	/**
	 * Writes the FlightRecord to the MetronOutputFile.
	 * Note: the version must be kept backward compatible.
	 */
	public boolean	writeAscii(MetronOutputFile fo)
	{
		// Each column is written only when the output file's version is at or above the version
		// that introduced it, so moving a column or changing a threshold changes the line format
		// for that version.
		int				version = fo.getVersionNumber();
		// One FlightTime is reset with setTime for each time column, not built anew per column.
		FlightTime		t = new FlightTime();
		// 624 is only the initial capacity; the buffer grows when a line is longer.
		StringBuffer	buff = new StringBuffer(624);

		try
		{
			SimpleDateFormat	time_f;
			
			// Versions below 3 write nothing and return false.
			if (version < 3)
			{
				SysInfo.logEvent(64, "Airport data files earlier than version 3 are not supported by this release.");
				return false;
			}
			time_f = getTimeFormat();

			buff.append(mACID).append(TAB);
			// etmsID has its own column only from version 8.
			if (version >= 8)
				buff.append(etmsID).append(TAB);
			buff.append(destAp).append(TAB)
				.append(arrCenter).append(TAB)
				.append(origAp).append(TAB)
				.append(depCenter).append(TAB);
			// From version 7 the ETD and ETA display values come before the fixes, which are
			// followed by procedure and transition codes. Older versions write the fixes first and
			// put ETD and ETA after the category and weight columns.
			if (version >= 7)
			{
				buff.append(getDispETD().toString(time_f)).append(TAB);
				// The ENTRY and EXIT times sit between ETD and ETA only for version 10 and later.
				if (version >= 10)
				{
					t.setTime(tENTRY);
					buff.append(t.toString(time_f)).append(TAB);
					t.setTime(tEXIT);
					buff.append(t.toString(time_f)).append(TAB);
				}
				t.setTime(tEDFT);
				buff.append(getDispETA().toString(time_f)).append(TAB)
					.append(dFix).append(TAB).append(t.toString(time_f)).append(TAB)
					.append(depProcedure).append(TAB)
					.append(depTransition).append(TAB);

				t.setTime(tEFTA);
				buff.append(aFix).append(TAB)
					.append(t.toString(time_f)).append(TAB)
					.append(arrProcedure).append(TAB)
					.append(arrTransition).append(TAB);

				buff.append(gmUser).append(TAB).append(equipType).append(TAB);

				buff.append(acCat).append(TAB).append(weightClass).append(TAB);
			}
			else
			{
				// The departure fix and its time appear only from version 4; version 3 starts this
				// block with the arrival fix.
				if (version >= 4)
				{
					t.setTime(tEDFT);
					buff.append(dFix).append(TAB).append(t.toString(time_f)).append(TAB);
				}

				t.setTime(tEFTA);
				buff.append(aFix).append(TAB)
					.append(t.toString(time_f)).append(TAB);

				buff.append(gmUser).append(TAB).append(equipType).append(TAB);
				buff.append(acCat).append(TAB).append(weightClass).append(TAB);

				buff.append(getDispETD().toString(time_f)).append(TAB);
				buff.append(getDispETA().toString(time_f)).append(TAB);
			}
			// From here on all versions write the same columns, apart from the version-10
			// additions: CR time after ARTA, and each entry time after the matching departure
			// time.
			t.setTime(tARTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tARTA);
			buff.append(t.toString(time_f)).append(TAB);
			if (version >= 10)
			{
				t.setTime(crTime);
				buff.append(t.toString(time_f)).append(TAB);
			}
			
			t.setTime(tSGTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tSGTA);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tIGTD);
			buff.append(t.toString(time_f)).append(TAB);
			if (version >= 10)
			{
				t.setTime(tIENTRY);
				buff.append(t.toString(time_f)).append(TAB);
			}
			t.setTime(tIGTA);
			buff.append(t.toString(time_f)).append(TAB);

			t.setTime(tPGTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tPGTA);
			buff.append(t.toString(time_f)).append(TAB);
			// A zero filed ETE is written as a dash, any other value as the minute count, for
			// example 95.
			if (filedEte == 0)
				buff.append(DASH_TAB);
			else
				buff.append(filedEte).append(TAB);

			t.setTime(tLRTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tLRTA);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tLGTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tLGTA);
			buff.append(t.toString(time_f)).append(TAB);

			t.setTime(tERTD);
			buff.append(t.toString(time_f)).append(TAB);
			if (version >= 10)
			{
				t.setTime(tEENTRY);
				buff.append(t.toString(time_f)).append(TAB);
			}
			t.setTime(tERTA);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tOUT);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tOFF);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tON);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tIN);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tOETD);
			buff.append(t.toString(time_f)).append(TAB);
			if (version >= 10)
			{
				t.setTime(tOENTRY);
				buff.append(t.toString(time_f)).append(TAB);
			}
			t.setTime(tOETA);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tBETD);
			buff.append(t.toString(time_f)).append(TAB);
			if (version >= 10)
			{
				t.setTime(tBENTRY);
				buff.append(t.toString(time_f)).append(TAB);
			}
			t.setTime(tBETA);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tOCTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tOCTA);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tCTD);
			buff.append(t.toString(time_f)).append(TAB);
			t.setTime(tCTA);
			buff.append(t.toString(time_f)).append(TAB);

			// The slot is appended through its own string form, followed by the control element.
			buff.append(mASLOT).append(TAB);
			buff.append(ctlElem).append(TAB);

			// Control program has a column only from version 13.
			if (version >= 13)
			{
				buff.append(ctlPrgm).append(TAB);
			}

			buff.append(ctlType).append(TAB)
				.append(ctlExmpt).append(TAB)
				.append(slHold).append(TAB)
				.append(divFlag).append(TAB);


			// From version 10 a dropout flag leads the flag run; each flag writes Y or a dash plus
			// its tab.
			if (version >= 10)
				buff.append(getStringValForBoolean(isFltDropout()));

			buff.append(getStringValForBoolean(isFltUpdateCancelled())).
				append(getStringValForBoolean(isFltAirlineCancelled())).
				append(getStringValForBoolean(isFltNasCancelled())).
				append(getStringValForBoolean(isFltRsCancelled())).
				append(getStringValForBoolean(isFltTimeoutCancelled())).
				append(getStringValForBoolean(isFltDiversionCancelled()));

			// The seventh cancel column holds the remove-cancel flag from version 5 and the
			// ID-cancel flag in earlier versions.
			if (version >= 5)
				buff.append(getStringValForBoolean(isFltRemoveCancelled()));
			else
				buff.append(getStringValForBoolean(isFltIdCancelled()));
				

			// The delay flags are written in this fixed order, which is not their declaration
			// order: airline, GDP, AFP, then CTOP from version 13, then DAS, GS and timeout.
			buff.append(getStringValForBoolean(isFltAirlineDelayed())).
				append(getStringValForBoolean(isFltGdpDelayed())).
				append(getStringValForBoolean(isFltAfpDelayed()));

			if (version >= 13)
				buff.append(getStringValForBoolean(isFltCtopDelayed()));

			buff.append(getStringValForBoolean(isFltDasDelayed())).
				append(getStringValForBoolean(isFltGsDelayed())).
				append(getStringValForBoolean(isFltTimeoutDelayed()));

			// Written in hex without padding, for example alarmStatus 20 becomes "0x14", and 0
			// becomes "0x0".
			buff.append("0x").append(Integer.toString(alarmStatus, 16)).append(TAB);

			if (cdmMember)
				buff.append(Y_TAB);
			else
				buff.append("N" + TAB);

			// The else belongs to the inner if, so below version 11 no substitution column is
			// written at all.
			if (version >= 11)
				if (subFlag)
					buff.append(Y_TAB);
				else
					buff.append("N" + TAB);

			// A major carrier of "Other" is written as a dash.
			if (majorCarrier.equals("Other"))
				buff.append(DASH_TAB);
			else
				buff.append(majorCarrier).append(TAB);

			// Version 5 and later add the distance, the latest takeoff delay and the remark flags;
			// 9999 in either number is written as a dash.
			if (version >= 5)
			{
				if (gcDistance == 9999)
					buff.append(DASH_TAB);
				else
					buff.append(gcDistance).append(TAB);
				if (mLtod == 9999)
					buff.append(DASH_TAB);
				else
					buff.append(mLtod).append(TAB);

				buff.append(getStringValForBoolean(isFltRmkNRP())).
					append(getStringValForBoolean(isFltRmkLFG())).
					append(getStringValForBoolean(isFltRmkIII())).
					append(getStringValForBoolean(isFltRmkATV())).
					append(getStringValForBoolean(isFltRmkSWP())).
					append(getStringValForBoolean(isFltRmkDVT())).
					append(getStringValForBoolean(isFltRmkADC())).
					append(getStringValForBoolean(isFltRmkFCA()));
				// The last remark column is a single character with no tab, so the line runs
				// straight into the terminator.
				if (isFltRmkWXR())
					buff.append( 'Y' );
				else
					buff.append( '-' );
			}
			// Each record ends with a newline, a "#" line and another newline.
			buff.append("\n#\n");
			fo.write( buff.toString());
			return true;
		}
		catch (IOException e)
		{
			SysInfo.logEvent(64,
							"Error writing flight data: " + e);
			return false;
		}
	}
	
	/**
	 * Maps a flag to Y_TAB or DASH_TAB, so each flag column carries its own tab.
	 */
	private String getStringValForBoolean(boolean bVal)
	{
		if (bVal)
			return Y_TAB;
		else
			return DASH_TAB;
	}

	// Gets a display status for the flight.
	public String getAzStatus(GregorianCalendar current)
	{
		String	r;
		// The status checks run in priority order: cancelled, dropout, arrived, active, ground
		// stop, then time-based. An actual departure time or an 'E' prefix counts as Active even
		// before ARTA is set.
		if( isFltCancelled() )
			r = "Cancelled";
		else if( isFltDropout() )
			r = "Drop Out";
		else if( tARTA != FlightTime.BAD_TIME_IN_MILLIS )
			r = "Arrived";
		else if( tARTD != FlightTime.BAD_TIME_IN_MILLIS || estDzPrefix == 'E' )
			r = "Active";
		else if( ctlType.equals("GS") )
			r = "Grnd Stop";
		else
		{
			// getETD returns a FlightTime, used here as a GregorianCalendar. For example a flight
			// with no actual times, no GS control and ETD 10:00 is Past EDT at 10:05; at 09:50 it
			// is EDCT if an OCTD is set, else Departing.
			GregorianCalendar	etd = getETD();
			if( current.after( etd ) )
				r = "Past EDT";
			else if( tOCTD != FlightTime.BAD_TIME_IN_MILLIS )
				r = "EDCT";
			else
				r = "Departing";
		}
		return r;
	}

	public Date getComparisonTime()
	{
		// A departure is ordered by its ETD and any other record by its ETA.
		return isFltDeparture() ? new Date(tETD) : new Date(tETA);
	}
	
	public int compareTime(FlightRecord f)
	{
		Date	t, t1;
		
		// Only this record's departure flag chooses the time, and f's matching time is used
		// whatever f's own flag is. The result is -1, 0 or 1, and unset times compare by their raw
		// sentinel values.
		if (isFltDeparture())
		{
			t = new Date(tETD);
			t1 = new Date(f.tETD);
		}
		else
		{
			t = new Date(tETA);
			t1 = new Date(f.tETA);
		}
		
		if (t.before(t1))
			return -1;
		if (t.equals(t1))
			return 0;
		return 1;
	}

	public int compareTime(GregorianCalendar c)
	{
		GregorianCalendar	d;
		
		// Calendar.equals compares calendar settings such as time zone as well as the instant, so
		// equal instants with different settings return 1, not 0.
		d = isFltDeparture() ? getETD() : getETA();
		if (d.before(c))
			return -1;
		if (d.equals(c))
			return 0;
		return 1;
	}

	public int hashCode()
	{
		// Consistent with equals, since equal records share etmsID; records with the same ID but a
		// different route or I-GTD land in the same hash bucket.
		return etmsID.hashCode();
	}
	
	public boolean	equals(Object obj)
	{
		if (obj == null )
			return false;
		// Two records are equal when ID, I-GTD, origin and destination match; all other fields are
		// ignored.
		if( obj instanceof FlightRecord )
		{
			FlightRecord f = (FlightRecord)obj;
			return( tIGTD == f.tIGTD &&
				etmsID.equals(f.etmsID) &&
				destAp.equals(f.destAp) &&
				origAp.equals(f.origAp) );
		}
		else if( obj instanceof String )
		{
			// A String argument matches on etmsID alone, so record.equals("X") can be true while
			// "X".equals(record) is false.
			String s = (String)obj;
			return( etmsID.equals(s) );
		}
		else
		{
			return false;
		}
	}
	
	public boolean	isIdentical(FlightRecord f)
	{
		// Compares nearly every field, including the derived tTMART and the slot via
		// SlotInfo.equals. It leaves out origAp, destAp, mAC, mID, majorCarrier, mCenter,
		// mAirport, dcTimeStamp and dataStatus, so records that differ only in those still count
		// as identical.
		if (mACID.equals(f.mACID) &&
		    etmsID.equals(f.etmsID) &&
			arrCenter.equals(f.arrCenter) &&
			depCenter.equals(f.depCenter) &&
			dFix.equals(f.dFix) &&
			aFix.equals(f.aFix) &&
			tEFTA == f.tEFTA &&
			tEDFT == f.tEDFT &&
			equipType.equals(f.equipType) &&
			acCat.equals(f.acCat) &&
			weightClass.equals(f.weightClass) &&
			estDzPrefix == f.estDzPrefix &&
			tETD == f.tETD &&
			estAzPrefix == f.estAzPrefix &&
			tETA == f.tETA &&
			tARTD == f.tARTD &&
			tARTA == f.tARTA &&
			crTime == f.crTime &&
			tSGTD == f.tSGTD &&
			tSGTA == f.tSGTA &&
			tBETD == f.tBETD &&
			tBETA == f.tBETA &&
			tIGTD == f.tIGTD &&
			tIGTA == f.tIGTA &&
			tPGTD == f.tPGTD &&
			tPGTA == f.tPGTA &&
			tOCTD == f.tOCTD &&
			tOCTA == f.tOCTA &&
			tCTD == f.tCTD &&
			tCTA == f.tCTA &&
			tLRTD == f.tLRTD &&
			tLRTA == f.tLRTA &&
			tLGTD == f.tLGTD &&
			tLGTA == f.tLGTA &&
			tERTD == f.tERTD &&
			tERTA == f.tERTA &&
			tOUT == f.tOUT &&
			tOFF == f.tOFF &&
			tON == f.tON &&
			tIN == f.tIN &&
			tOETD == f.tOETD &&
			tOETA == f.tOETA &&
			tENTRY == f.tENTRY &&
			tEXIT == f.tEXIT &&
			tIENTRY == f.tIENTRY &&
			tEENTRY == f.tEENTRY &&
			tOENTRY == f.tOENTRY &&
			tBENTRY == f.tBENTRY &&
			tTMART == f.tTMART &&
			divFlag.equals(f.divFlag) &&
			slHold.equals(f.slHold) &&
			ctlElem.equals(f.ctlElem) &&
			ctlPrgm.equals(f.ctlPrgm) &&
			ctlType.equals(f.ctlType) &&
			depProcedure.equals(f.depProcedure) &&
			depTransition.equals(f.depTransition) &&
			arrProcedure.equals(f.arrProcedure) &&
			arrTransition.equals(f.arrTransition) &&
			filedEte == f.filedEte &&
			mASLOT.equals( f.mASLOT ) &&
			fltNormal == f.fltNormal &&
			fltUpdateCancelled == f.fltUpdateCancelled &&
			fltAirlineCancelled == f.fltAirlineCancelled &&
			fltNasCancelled == f.fltNasCancelled &&
			fltRsCancelled == f.fltRsCancelled &&
			fltTimeoutCancelled == f.fltTimeoutCancelled &&
			fltDiversionCancelled == f.fltDiversionCancelled &&
			fltIdCancelled == f.fltIdCancelled &&
			fltRemoveCancelled == f.fltRemoveCancelled &&
			fltAirlineDelayed == f.fltAirlineDelayed &&
			fltGdpDelayed == f.fltGdpDelayed &&
			fltDasDelayed == f.fltDasDelayed &&
			fltGsDelayed == f.fltGsDelayed &&
			fltTimeoutDelayed == f.fltTimeoutDelayed &&
			fltAfpDelayed == f.fltAfpDelayed &&
			fltCtopDelayed == f.fltCtopDelayed &&
			fltRmkNRP == f.fltRmkNRP &&
			fltRmkLFG == f.fltRmkLFG &&
			fltRmkIII == f.fltRmkIII &&
			fltRmkATV == f.fltRmkATV &&
			fltRmkSWP == f.fltRmkSWP &&
			fltRmkDVT == f.fltRmkDVT &&
			fltRmkADC == f.fltRmkADC &&
			fltRmkFCA == f.fltRmkFCA &&
			fltRmkWXR == f.fltRmkWXR &&
			fltRmkNRS == f.fltRmkNRS &&
			fltSubstituted == f.fltSubstituted &&
			fltOpenSlot == f.fltOpenSlot &&
			fltToBePurged == f.fltToBePurged &&
			fltArrival == f.fltArrival &&
			fltDeparture == f.fltDeparture &&
			fltDropout == f.fltDropout &&
			alarmStatus == f.alarmStatus &&
			cdmMember == f.cdmMember &&
			gmUser.equals(f.gmUser) &&
			ctlExmpt.equals(f.ctlExmpt) &&
			subFlag == f.subFlag &&
			gcDistance == f.gcDistance &&
			mLtod == f.mLtod
		)
			return true;
		else
			return false;
	}

	public String toString()
	{
		// Ten spaces pad each column: substring on the field's length pads the ID to 10
		// characters, and the equipment type and both airports to 6 each.
		String s = "          ";
		char   c = gmUser.charAt( 0 );
		String id;
		// A gmUser starting with M or G hides the ACID behind "XXXXXXX"; an empty gmUser throws at
		// charAt.
		if( c == 'M' || c == 'G' )
			id = "XXXXXXX";
		else
			id = mACID;
			
		StringBuffer buf = new StringBuffer( id );

		// An ID longer than 10 characters, or an equipment or airport code longer than 6, makes
		// substring throw StringIndexOutOfBoundsException.
		buf.append( s.substring( id.length() ) );
		buf.append( equipType );
		// For example equipType "B737" has length 4, so substring(8) adds 2 spaces and the column
		// is 6 characters wide.
		buf.append( s.substring( 4 + equipType.length() ) );
		buf.append( getDispETD().toString() );
		buf.append( origAp );
		buf.append( s.substring( 4 + origAp.length() ) );
		buf.append( getDispETA().toString() );
		buf.append( destAp );
		buf.append( s.substring( 4 + destAp.length() ) );
		if( filedEte == 0 )
			buf.append( " -   " );
		else
			buf.append( MessageFormat.format( "{0,number,000}  ", new Integer(filedEte)) );
		buf.append( mCenter );
		return buf.toString();
	}
	
	public void	setOrUpdateTMART()
	{
		// With an 'M' prefix TMART equals the ETD, or the ETD less mLtod minutes when the flight
		// is timeout-delayed; for example ETD 12:00 with mLtod 15 gives 12:00 minus 900000 ms,
		// which is 11:45. An 'A' or 'E' prefix keeps whatever value is already held, and any other
		// prefix clears it.
		if (estDzPrefix == 'M')
		{
			if (fltTimeoutDelayed)
				tTMART = tETD - mLtod * 60000;
			else
				tTMART = tETD;
		}
		else if (estDzPrefix == 'A' || estDzPrefix == 'E')
		{
			// departed flights keep their current value
		}
		else
			tTMART = FlightTime.BAD_TIME_IN_MILLIS;
	}
	
	public void	setOrUpdateTMART(long etd)
	{
		// A given ETD is stored first but lasts only when the prefix is 'A' or 'E': with 'M' the
		// next call overwrites it from tETD, and any other prefix clears it. An unset etd leaves
		// the current value for that call.
		if (etd != FlightTime.BAD_TIME_IN_MILLIS)
			tTMART = etd;
		setOrUpdateTMART();
	}
}
