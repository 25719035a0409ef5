/*
 * Builds and caches parsers that turn one whitespace-separated ADL data line into a FlightRecord.
 * getParser(int) picks the header layout for a version, and getParser(String) keeps one
 * FlightParser per exact header string. The constructor maps each header after the leading ACID
 * column to a FieldParser. parseFlight splits a data line, sets the identity fields from the first
 * token, and hands each later token, in order, to the matching field parser. It then fills a
 * missing BETD or BETA from other times, updating the record's data status at each stage.
 */
package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class parses flight data lines from ADL flight files.
 * It can handle different field order formats.
 * Every header field consumes one token of the line; fields without
 * a known parser are skipped.
 */
public class FlightParser
{
	/**
	 * 10 * 60 * 1000 = 600000 ms; parseFlight adds it to IGTD and subtracts it from IGTA when
	 * deriving BETD and BETA.
	 */
	public static final int TAXI_TIME = 10 * 60 * 1000;	//10 min in ms
	
	/* The following reflection Fields corresponds to the FlightRecord fields that
	 * are set from the ACID value and identified by their field constant name.
	 */
	private static final Field ACID_FIELD 		= FlightRecord.getFieldForConstant("mACID");
	/**
	 * ACID_FIELD and this field both receive the whole first token, while the airline and flight
	 * number fields get the two pieces split at getIDindex.
	 */
	private static final Field ETMSID_FIELD 	= FlightRecord.getFieldForConstant("etmsID");
	private static final Field AIRLINE_FIELD	= FlightRecord.getFieldForConstant("mAC");
	private static final Field FLIGHT_NUM_FIELD	= FlightRecord.getFieldForConstant("mID");
	
	/**
	 * Keyed by the exact header text, so headers that differ only in spacing get separate parsers;
	 * entries are never removed.
	 */
	private static final Map<String, FlightParser> PARSER_LIST = new HashMap<String, FlightParser>();
	/**
	 * Indexed by version, so the valid versions are 0 to 13; slots 0 to 2 stay null and
	 * getParser(int) rejects them.
	 */
	private static String[] adlFieldHeaders = new String[14];
	static {
		// Every layout starts with "#ACID", which the constructor requires; each later name
		// consumes exactly one token of a data line.
		adlFieldHeaders[3] = "#ACID     DEST   ACENTR  ORIG   DCENTR  DFIX    AFIX    EAFT    USR  TYPE  CTG  CLS  ETD      ETA      ARTD    ARTA    SGTD    SGTA    IGTD    IGTA    PGTD    PGTA    PETE  LRTD    LRTA    LGTD    LGTA    ERTD    ERTA    OUT     OFF     ON      IN      OETD    OETA    BETD    BETA    OCTD    OCTA    CTD     CTA     ASLOT        CTL_ELEM  CTL_TYPE  CTL_EXMPT  SL_HOLD  DVREC  SI  FX  RZ  RS  TO  DV  ID    ALD  GDP  FAD  GSD  TOD    CTL_ALM  CDM_MBR  MAJOR";
		adlFieldHeaders[4] = "#ACID     DEST   ACENTR  ORIG   DCENTR  DFIX    EDFT    AFIX    EAFT    USR  TYPE  CTG  CLS  ETD      ETA      ARTD    ARTA    SGTD    SGTA    IGTD    IGTA    PGTD    PGTA    PETE  LRTD    LRTA    LGTD    LGTA    ERTD    ERTA    OUT     OFF     ON      IN      OETD    OETA    BETD    BETA    OCTD    OCTA    CTD     CTA     ASLOT        CTL_ELEM  CTL_TYPE  CTL_EXMPT  SL_HOLD  DVREC  SI  FX  RZ  RS  TO  DV  ID    ALD  GDP  FAD  GSD  TOD    CTL_ALM  CDM_MBR  MAJOR";
		adlFieldHeaders[5] = "#ACID     DEST   ACENTR  ORIG   DCENTR  DFIX    EDFT    AFIX    EAFT    USR  TYPE  CTG  CLS  ETD      ETA      ARTD    ARTA    SGTD    SGTA    IGTD    IGTA    PGTD    PGTA    PETE  LRTD    LRTA    LGTD    LGTA    ERTD    ERTA    OUT     OFF     ON      IN      OETD    OETA    BETD    BETA    OCTD    OCTA    CTD     CTA     ASLOT        CTL_ELEM  CTL_TYPE  CTL_EXMPT  SL_HOLD  DVREC  SI  FX  RZ  RS  TO  DV  RM    ALD  GDP  FAD  GSD  TOD    CTL_ALM  CDM_MBR  MAJOR  GCD    LTOD  NRP  LFG  III  ATV  SWP  DVT  ADC  UPT  WXR";
		adlFieldHeaders[6] = "#ACID     DEST   ACENTR  ORIG   DCENTR  DFIX    EDFT    AFIX    EAFT    USR  TYPE  CTG  CLS  ETD      ETA      ARTD    ARTA    SGTD    SGTA    IGTD    IGTA    PGTD    PGTA    PETE  LRTD    LRTA    LGTD    LGTA    ERTD    ERTA    OUT     OFF     ON      IN      OETD    OETA    BETD    BETA    OCTD    OCTA    CTD     CTA     ASLOT        CTL_ELEM  CTL_TYPE  CTL_EXMPT  SL_HOLD  DVREC  SI  FX  RZ  RS  TO  DV  RM    ALD  GDP  FAD  GSD  TOD    CTL_ALM  CDM_MBR  MAJOR  GCD    LTOD  NRP  LFG  III  ATV  SWP  DVT  ADC  FCA  WXR";
		adlFieldHeaders[7] = "#ACID     DEST   ACENTR  ORIG   DCENTR  ETD      ETA      DFIX    EDFT    DP      DTRSN  AFIX    EAFT    STAR    STRSN  USR  TYPE  CTG  CLS  ARTD    ARTA    SGTD    SGTA    IGTD    IGTA    PGTD    PGTA    PETE  LRTD    LRTA    LGTD    LGTA    ERTD    ERTA    OUT     OFF     ON      IN      OETD    OETA    BETD    BETA    OCTD    OCTA    CTD     CTA     ASLOT        CTL_ELEM  CTL_TYPE  CTL_EXMPT  SL_HOLD  DVREC  UX  FX  RZ  RS  TO  DV  RM    ALD  GDP  FAD  GSD  TOD    CTL_ALM   CDM_MBR  MAJOR  GCD    LTOD  NRP  LFG  III  ATV  SWP  DVT  ADC  FCA  WXR";
		adlFieldHeaders[8] = "#ACID     ETMSID     DEST   ACENTR  ORIG   DCENTR  ETD      ETA      DFIX    EDFT    DP      DTRSN  AFIX    EAFT    STAR    STRSN  USR  TYPE  CTG  CLS  ARTD    ARTA    SGTD    SGTA    IGTD    IGTA    PGTD    PGTA    PETE  LRTD    LRTA    LGTD    LGTA    ERTD    ERTA    OUT     OFF     ON      IN      OETD    OETA    BETD    BETA    OCTD    OCTA    CTD     CTA     ASLOT        CTL_ELEM  CTL_TYPE  CTL_EXMPT  SL_HOLD  DVREC  UX  FX  RZ  RS  TO  DV  RM    ALD  GDP  FAD  GSD  TOD    CTL_ALM   CDM_MBR  MAJOR  GCD    LTOD  NRP  LFG  III  ATV  SWP  DVT  ADC  FCA  WXR";
		// Shares the same String instance as version 8, so both versions resolve to one cached
		// parser.
		adlFieldHeaders[9] = adlFieldHeaders[8];
		adlFieldHeaders[10] = "#ACID   ETMSID  DEST    ACENTR  ORIG    DCENTR  ETD     ENTRY   EXIT    ETA     DFIX    EDFT    DP      DTRSN   AFIX    EAFT    STAR    STRSN   USR     TYPE    CTG     CLS     ARTD    ARTA    CR_TIME SGTD    SGTA    IGTD    IENTRY  IGTA    PGTD    PGTA    PETE    LRTD    LRTA    LGTD    LGTA    ERTD    EENTRY  ERTA    OUT     OFF     ON      IN      OETD    OENTRY  OETA    BETD    BENTRY   BETA   OCTD    OCTA    CTD     CTA   ASLOT CTL_ELEM CTL_TYPE CTL_EXMPT SL_HOLD DVREC   DO      UX      FX      RZ      RS      TO      DV      RM      ALD     GDP     AFP     DAS     GSD     TOD     CTL_ALM CDM_MBR MAJOR   GCD     LTOD    NRP     LFG     III     ATV     SWP     DVT     ADC     FCA     WXR";
		adlFieldHeaders[11] = "#ACID   ETMSID  DEST    ACENTR  ORIG    DCENTR  ETD     ENTRY   EXIT    ETA     DFIX    EDFT    DP      DTRSN   AFIX    EAFT    STAR    STRSN   USR     TYPE    CTG     CLS     ARTD    ARTA    CR_TIME SGTD    SGTA    IGTD    IENTRY  IGTA    PGTD    PGTA    PETE    LRTD    LRTA    LGTD    LGTA    ERTD    EENTRY  ERTA    OUT     OFF     ON      IN      OETD    OENTRY  OETA    BETD    BENTRY   BETA   OCTD    OCTA    CTD     CTA   ASLOT CTL_ELEM CTL_TYPE CTL_EXMPT SL_HOLD DVREC   DO      UX      FX      RZ      RS      TO      DV      RM      ALD     GDP     AFP     DAS     GSD     TOD     CTL_ALM CDM_MBR SUB     MAJOR   GCD     LTOD    NRP     LFG     III     ATV     SWP     DVT     ADC     FCA     WXR";
		// Version 12 shares version 11's layout and therefore its cached parser.
		adlFieldHeaders[12] = adlFieldHeaders[11];
		adlFieldHeaders[13] = "#ACID   ETMSID  DEST    ACENTR  ORIG    DCENTR  ETD     ENTRY   EXIT    ETA     DFIX    EDFT    DP      DTRSN   AFIX    EAFT    STAR    STRSN   USR     TYPE    CTG     CLS     ARTD    ARTA    CR_TIME SGTD    SGTA    IGTD    IENTRY  IGTA    PGTD    PGTA    PETE    LRTD    LRTA    LGTD    LGTA    ERTD    EENTRY  ERTA    OUT     OFF     ON      IN      OETD    OENTRY  OETA    BETD    BENTRY   BETA   OCTD    OCTA    CTD     CTA   ASLOT CTL_ELEM CTL_PRGM CTL_TYPE CTL_EXMPT SL_HOLD DVREC   DO      UX      FX      RZ      RS      TO      DV      RM      ALD     GDP     AFP     CTOP     DAS     GSD     TOD     CTL_ALM CDM_MBR SUB     MAJOR   GCD     LTOD    NRP     LFG     III     ATV     SWP     DVT     ADC     FCA     WXR";
	}
	
	/**
	 * get the current ADL Field headers for a specific ADLversion
	 * returns null if headers for a specific NAS version are unknown
	 */
	public static String getAdlFieldHeaders(int version)
	{
		// Versions 0 to 2 fall through to a null slot and also return null; a negative version
		// passes this check and the array access then throws ArrayIndexOutOfBoundsException.
		if (version < adlFieldHeaders.length)
			return adlFieldHeaders[version];
		else
			return null;
	}

	/**
	 * Lookup the proper parser for the specified NAS version ADL file.
	 * If version is unknown, will throw UnsupportedOperationException.
	 * or IllegalArgumentException for other problems creating a parser
	 */
	public static FlightParser getParser(int version)
	throws UnsupportedOperationException, IllegalArgumentException
	{
		SysInfo.logEvent(2, "Creating parser for version " + version + " ADL files");
		
		// The length test runs first so that the array index on the next line stays in range.
		if ((version >= adlFieldHeaders.length)
		|| (adlFieldHeaders[version] == null))
			throw new UnsupportedOperationException("no support for version "+version+" ADLs");
		
		return getParser(adlFieldHeaders[version]);
	}
	
	/**
	 * Returns a FlightParser with the specified field headers.
	 * Will throw IllegalArgumentException if headers are bad.
	 */
	public static FlightParser getParser(String headers)
	throws IllegalArgumentException
	{
		// The first request for a header string builds and stores a parser, and later requests
		// reuse it along with its field parser list.
		FlightParser parser = PARSER_LIST.get(headers);
		if (parser == null)
		{
			// If the constructor throws IllegalArgumentException, nothing is stored and the next
			// call tries again.
			parser = new FlightParser(headers);
			PARSER_LIST.put(headers, parser);
		}
		return parser;
	}
	
	/**
	 * get the index for the second section of the ACID (this is where the ACID
	 * divides into the airline and the flight number).
	 */
	public static int getIDindex(String acid)
	{
		// The first character always goes to the airline part, and at most three characters do.
		// For "AAL123", the limit is 3, positions 1 and 2 are letters, and the result is 3, giving
		// "AAL" and "123". For "N12", the limit is 2 and position 1 is a digit, giving "N" and
		// "12". Any id of two or more characters therefore leaves a non-empty flight number.
		int limit = 3;
		if (acid.length() <= 3) limit = acid.length() - 1;
		
		int i = 1;
		while ((i < limit) && Character.isLetter(acid.charAt(i)))
			i++;
		return i;
	}
	
    /**
     * One entry per header after the first, in header order; entry k consumes the k-th token after
     * the id.
     */
    private final List<FieldParser> fieldParsers;
	
	private FlightParser(String headers)
	throws IllegalArgumentException
	{
		fieldParsers = new LinkedList<FieldParser>();
		
		// Default delimiters are whitespace and runs collapse, so column padding in the header
		// text does not matter. An empty header string makes the next line throw
		// NoSuchElementException rather than IllegalArgumentException.
		StringTokenizer tokenizer = new StringTokenizer(headers);
		String headerBuf = tokenizer.nextToken();
		SysInfo.logEvent(2, "Creating parser for field order: '" + headers + "'");
		// endsWith rather than equals lets the leading '#' marker through.
		if (! headerBuf.endsWith("ACID"))
		{
			throw new IllegalArgumentException("Field headers must begin with ACID");
		}
		
		while (tokenizer.hasMoreTokens())
		{
			headerBuf = tokenizer.nextToken();
			FieldParser fp = FieldParser.getParser(headerBuf);
			// An unknown header still gets a parser so its token is consumed, keeping every later
			// column aligned with its data.
			if (fp == null)
			{
				SysInfo.logEvent(64, "Cannot find parser for '" + headerBuf + "' field - SKIPPING!");
				fp = FieldParser.NULL_PARSER;
			}
			fieldParsers.add(fp);
		}
	}
	
	/** Sets up all the fields in the flight from the data line.
	 *  Synchronizes on flr while the fields and the data status are updated.
	 */
	public void parseFlight(FlightRecord flr, String line, FlightTime theDate)
	throws IllegalAccessException, NoSuchElementException, IllegalStateException
	{
		StringTokenizer tokenizer = new StringTokenizer(line);
		// The first token is the id. A blank line throws NoSuchElementException before the record
		// is touched.
		String id = tokenizer.nextToken();
		// fieldNo counts down and is written as the data status: -1 while the id fields are set,
		// -2 for the first header column, -3 for the second, and so on. If an exception escapes,
		// the status holds the failing column; for example, a bad third column leaves -4.
		int fieldNo = -1;
		// Holding the record's monitor means other code locking on flr cannot observe it between
		// the first status change and the final update.
		synchronized (flr)
		{
			flr.setDataStatus(fieldNo);
			
			flr.set(ACID_FIELD, id);
			flr.set(ETMSID_FIELD, id);
			int index = FlightParser.getIDindex(id);
			flr.set(AIRLINE_FIELD, id.substring(0, index));
			flr.set(FLIGHT_NUM_FIELD, id.substring(index));
			// Each parser takes exactly one token. A line with fewer tokens than headers throws
			// NoSuchElementException from nextToken, with the status naming the missing column.
			for (FieldParser fp : fieldParsers)
			{
				fieldNo--;
				flr.setDataStatus(fieldNo);
				id = tokenizer.nextToken();
				fp.parseField(flr, id, theDate);
			}
			
			// Tokens left over mark the status one step past the last column and throw; fields
			// already set remain in the record.
			if (tokenizer.hasMoreTokens())
			{
				fieldNo--;
				flr.setDataStatus(fieldNo);	//set to Error for Extra data at end of line 
				throw new IllegalStateException("Extra data at end of line: " + tokenizer.nextToken());
			}
			
			// Status 1 covers the derivation of missing times below.
			flr.setDataStatus(1);
			// set BETD and/or BETA if they are missing
			if (flr.getBETDInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
			{
				// Without IGTD, BETD copies ETD. Otherwise it is IGTD plus taxi time, so an IGTD
				// of 12:00 gives a BETD of 12:10.
				if (flr.getIGTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
					flr.setBETD(flr.getETDInMillis());
				else
					flr.setBETD(flr.getIGTDInMillis()+FlightParser.TAXI_TIME);
			}
			if (flr.getBETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
			{
				// Without IGTA, BETA copies ETA. Otherwise it is IGTA minus taxi time, so an IGTA
				// of 14:00 gives a BETA of 13:50.
				if (flr.getIGTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS) 
					flr.setBETA(flr.getETAInMillis());
				else
					flr.setBETA(flr.getIGTAInMillis()-FlightParser.TAXI_TIME);
			}
			// Status 0 marks the record as fully parsed before setOrUpdateTMART runs.
			flr.setDataStatus(0);
			//
			// finally set the revised MT_ART
			flr.setOrUpdateTMART();
		}
	}
}
