/*
 * Moves one airport's ADL updates between an ascii data file and the Airport model: the public
 * constructor and readAscii parse text into curAp, while createDataFile and writeAscii write curAp
 * back out. Each update is framed by START_UPDATE and END_UPDATE and holds tagged START_x ...
 * END_x blocks for rates, program parameters, substitution flags, slots and the four flight
 * queues. Reading and writing share the firstUpdate and updateTime objects taken from the airport,
 * which anchor the short time strings in the file, and the flightParser chosen by a '#ACID' header
 * or by file version. Inside free-text blocks the reader switches the input's comment markers to
 * '^' and restores '#' and ':' afterwards, so each block reader must restore them before control
 * returns to the main loop.
 */
package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport.ConfidenceLevel;
import com.misarel.fsm.lib.airport.ArrivalAirport.ElementType;
import com.misarel.fsm.lib.airport.ArrivalAirport.FadtStat;
import com.misarel.fsm.lib.airport.ArrivalAirport.InternalSlotList;
import com.misarel.fsm.lib.airport.ArrivalAirport.ParamType;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.flt.parser.FlightParser;
import com.misarel.fsm.lib.io.MetronInputFile;
import com.misarel.fsm.lib.io.MetronOutputFile;
import com.misarel.fsm.lib.io.MetronRandomAccessFile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Reads and writes a FSM ascii ADL record for an active airport.
 */

class AirportReaderWriter
{
    /** Used in mark(MARK_BUFFER_SIZE) */
    public static final int MARK_BUFFER_SIZE = 25;

    /** Version 13 files are the most currently supported output format. */
    public static final int CURRENT_VERSION = 13;

    /** Airport model that this class controls. */
    private Airport curAp;

    /** Input file is not null when reading. */
    private final MetronInputFile inFile;
    
    /** Reference to output file. This is not null when writing to file. */
    private final MetronOutputFile outFile;
    
    /** True when close() is called. */
    private boolean isClosed;
    
    /** First update time of the airport. */
    private FlightTime firstUpdate;
    
    /** Current update time of the airport. */
    private FlightTime updateTime;

    /** Parses the flight records in the ascii file. */
    private FlightParser flightParser;

    /**
     * Creates a new data file.
     * @param ap Airport model that this data file represents.
     * @param outFile an open output file.
     * @return A new data file initialized with file headers.
     * @throws IOException if write errors
     */
    public static AirportReaderWriter createDataFile(Airport ap, MetronOutputFile outFile) throws IOException {
        // new data files must have version number == CURRENT_VERSION
        if(outFile.getVersionNumber() != CURRENT_VERSION)
            throw new IOException("version number must be " + CURRENT_VERSION + " for new data files");

        // The private constructor reads no header, so firstUpdate here is whatever the airport
        // already holds; it is written below as the file's first-update line.
        AirportReaderWriter dataFile = new AirportReaderWriter(outFile, ap);

        // Header layout: a '#' line, a date line, a first-update line, then two '#' lines. The
        // labels sit between colons, the ':' marker the reader restores after each block, so a
        // reader's first two tokens are the date and the time, as the public constructor and
        // rewind expect.
        outFile.writeLine("#");
        outFile.writeLine(":Date        : " + ap.getMonth() + "/" + ap.getDay() + "/" + ap.getYear());
        outFile.writeLine(":First Update: " + dataFile.firstUpdate.fullTimeString());
        outFile.writeLine("#");
        outFile.writeLine("#");
        return dataFile;
    }

    /**
     * Creates a new reader/writer ready to read ascii data into the Airport. <P>
     *
     * @param ap the airport model to read to/write from.
     * @param inFile file to read ascii data from.
     * @throws IOException IO Errors
     * @throws NumberFormatException if bad date/time format is read.
     */
    AirportReaderWriter(Airport ap, MetronInputFile inFile) throws IOException, NumberFormatException {
        // The reader constructor consumes the two header tokens, date then time, so the file is
        // left at the first START_UPDATE when it returns.
        curAp    = ap;
        this.inFile  = inFile;
        // When the input object is also an output file, the same stream serves both roles and
        // canWrite reports true.
        if(inFile instanceof MetronOutputFile)
            outFile = (MetronOutputFile)inFile;
        else
            outFile = null;

        isClosed = false;
        
        // Later time parsing resolves short time strings against these two objects, so they must
        // be set before any update is read.
        firstUpdate = ap.getFirstUpdateObj();
        updateTime = ap.getUpdateTimeObj();

        // read the first update date
        String strDate = this.inFile.readToken();
        if(strDate == null) throw new IOException("Failed to read in first update date token");
        // The date token is split on its two slashes: month is the text before the first, day the
        // text between them, year the text after the second. A token without two slashes makes
        // indexOf return -1, and substring or parseInt then throws.
        int slash      = strDate.indexOf('/');
        int slash2     = strDate.indexOf('/',slash+1);
        int month      = Integer.parseInt(strDate.substring(0,slash));
        int day        = Integer.parseInt(strDate.substring(slash+1,slash2));
        int year       = Integer.parseInt(strDate.substring(slash2+1));

        // read the first update time
        String strTime = this.inFile.readToken();
        if(strTime == null) throw new IOException("Failed to read in first update time token");

        // A read-only airport keeps its own date; the tokens are still consumed and parsed, so a
        // malformed header fails either way.
        if(!ap.isReadOnly()) {
            ap.setMonth(month);
            ap.setDay(day);
            ap.setYear(year);
            // Calendar months are zero-based, so the file's month 1 is stored as 0.
            firstUpdate.set(Calendar.MONTH, month-1);
            firstUpdate.set(Calendar.DAY_OF_MONTH, day);
            firstUpdate.set(Calendar.YEAR, year);
            // The time string is resolved against firstUpdate itself, which by now carries the
            // header's date.
            firstUpdate.setTime(strTime,firstUpdate);
        }
    }

    /** Initializes a new data file for writing. */
    private AirportReaderWriter(MetronOutputFile outFile, Airport ap) {
        curAp       = ap;

        // Unlike the public constructor, no header tokens are consumed here, even when the output
        // is also readable.
        this.outFile    = outFile;
        if(outFile instanceof MetronInputFile)
            inFile = (MetronInputFile)outFile;
        else
            inFile = null;
        
        firstUpdate         = ap.getFirstUpdateObj();
        updateTime          = ap.getUpdateTimeObj();
    }

    /**
     * Reads an ADL from the opened data file and updates a flights in the Airport's flight queues.
     * @param time   time to skip to in file. If this is a bad time it is set to the start time of the first update read.
     * @return True if a ADL was read, false otherwise.
     * @throws IOException on bad flight data input or if the file is not open for reading.
     * @throws IllegalArgumentException if ADL definition conflicts with Airport model.
     * @throws UnsupportedOperationException on unsupported flight data.
     */
    public boolean readAscii(FlightTime time) throws IOException, IllegalArgumentException, UnsupportedOperationException {
        // startTime is reused for every update the outer loop finds.
        FlightTime startTime = new FlightTime();
        // readADL reports only the most recent update: true after its END_UPDATE, false if input
        // ended before END_UPDATE.
        boolean readADL = false;

        // make sure the data file is open for reading
        if(inFile == null) {
            throw new IOException("Data file has not been opened for reading");
        }
        
        // make sure the data file is not closed
        if(isClosed) {
            throw new IOException("Data file has been closed");
        }
        
        // now read in the fadl
        while(true){
            // The mark is set before START_UPDATE so that, if this update starts after the
            // requested time, the reader can step back and leave it for the next call. The mark
            // only has to cover the START_UPDATE token and its time. A failed mark is logged
            // rather than thrown.
            try{ inFile.mark(MARK_BUFFER_SIZE); } catch(IOException e) {
                SysInfo.logEvent(64,"Could not set mark for "+curAp+": "+e);
            }

            String token1 = inFile.readToken();

            // Anything but START_UPDATE, including end of input, ends the call with the result of
            // the last update read, or false when none was read.
            if(token1 == null || !token1.equals("START_UPDATE")) return readADL;
            // Each update's time string is resolved against the first-update date.
            startTime.setTime(inFile.readToken(), firstUpdate);

            // if requested reset current time to start reading in update
            if (time.isBadFT()) {
                // A bad requested time is overwritten with the first update's start, so the
                // caller's object changes. Example: with a bad time and updates starting at 10:00
                // and 10:15, the first pass sets time to 10:00 and reads that update; the second
                // pass sees 10:00 before 10:15, resets and returns, so exactly one update is read.
                time.setTime(startTime.getTime());
            } // make sure the start time is not greater than requested reset time.
            else if (time.before(startTime) && !time.equals(startTime)) {
                // This update starts after the requested time: step back to the mark so
                // START_UPDATE is read again by the next call, and stop. Every update starting at
                // or before the requested time is applied in turn, so the airport ends at the last
                // update not later than that time.
                try{ inFile.reset(); } catch(IOException e) {
                    SysInfo.logEvent(64,"Could not set reset file to mark for "+curAp+": "+e);
                }
                return readADL;
            }

            // Each update's start becomes the airport's update time before any of its blocks is
            // parsed.
            curAp.setUpdateTime(startTime);

            // Reads tagged blocks until END_UPDATE or end of input; a word matching no branch is
            // ignored and the next token is tried.
            MAIN: for (boolean keepReading = true; keepReading;)
            {
                // While the word is read, '^' rather than '#' marks end-of-line comments, so a
                // line starting with '#' comes back as a word and reaches the '#' branches below;
                // '#' is restored straight after.
                inFile.setToEOLComment("^");
                // read next word in file
                String word = inFile.readToken();
                inFile.setToEOLComment("#");

                // End of input inside an update is logged and marks it as not read; the outer loop
                // then finds no START_UPDATE and returns false.
                if(word == null){
                    SysInfo.logEvent(128,"ADL file format error: missing END_UPDATE");
                    keepReading = false;
                    readADL = false;
                    continue MAIN;
                }
                else if(word.equals("#ACID")) {
                    // An '#ACID' line is a field header: the word plus the rest of its line
                    // selects the flight parser, which stays in effect for later flight blocks and
                    // later updates.
                    flightParser = FlightParser.getParser(word + inFile.readLine());
                    continue MAIN;
                }
                else if(word.startsWith("#")) {
                    // Any other '#' word starts a comment, and the rest of its line is dropped.
                    inFile.skipToEOL();
                    continue MAIN;
                }

                // read AAR info
                if(word.equals("START_AAR")) {
                    // read default aar
                    String aarDefaultStr = inFile.readToken();
                    // The token after START_AAR is consumed whether or not it is DEFAULT; only
                    // with DEFAULT is the following token parsed as the default rate.
                    if(aarDefaultStr.startsWith("DEFAULT")){
                        // set default aar rate
                        int tmp = Integer.parseInt(inFile.readToken());
                        curAp.setDefaultAAR(tmp);
                    }

                    // The next line is either END_AAR, leaving no info line, or one info line that
                    // must be followed by END_AAR; anything else is logged and the info line
                    // cleared, so the block holds at most one info line.
                    String nextToken = inFile.readLine();
                    if(nextToken.startsWith("END_AAR")){
                        curAp.setAarInfoLine("");
                    }
                    else{
                        curAp.setAarInfoLine(nextToken);
                        nextToken = inFile.readToken();
                        if(!nextToken.startsWith("END_AAR")) {
                            SysInfo.logEvent(128,"AAR SECTION OF FILE INVALID - Token = "+nextToken);
                            curAp.setAarInfoLine("");
                        }
                    }
                }

                // read ADR info
                else if(word.equals("START_ADR")){
                    // read default ADR
                    String adrDefaultStr = inFile.readToken();
                    // Same layout and rules as the AAR block, for the departure rate.
                    if(adrDefaultStr.startsWith("DEFAULT")){
                        // set default adr rate
                        int tmp = Integer.parseInt(inFile.readToken());
                        curAp.setDefaultADR(tmp);
                    }

                    String nextToken = inFile.readLine();
                    if(nextToken.startsWith("END_ADR")){
                        curAp.setAdrInfoLine("");
                    }
                    else{
                        curAp.setAdrInfoLine(nextToken);
                        nextToken = inFile.readToken();
                        if(!nextToken.startsWith("END_ADR")) {
                            SysInfo.logEvent(128,"ADR SECTION OF FILE INVALID - Token = "+nextToken);
                            curAp.setAdrInfoLine("");
                        }
                    }
                }

                // read historical popup info
                else if(word.equals("START_HISTORICAL_POPUPS"))
                {
                    // Each line up to END_HISTORICAL_POPUPS is handed to the airport in turn; the
                    // writer emits one line per confidence level.
                    while(true) {
                        String line = inFile.readLine();
                        if(line.equals("END_HISTORICAL_POPUPS")) break;
                        curAp.setHistoricalPopUpLine(line);
                    }
                }

                // read AFIX info
                else if(word.equals("START_AFIX")){
                    StringBuffer strBuf    = new StringBuffer();
                    // AFIX text is gathered token by token, each on its own line, so spacing
                    // inside a line is not kept. The stored text ends with a newline, which
                    // writeAscii relies on when it writes END_AFIX straight after it.
                    while(true){
                        String tmp = inFile.readToken();
                        if(tmp.equals("END_AFIX")){
                            curAp.setAfixInfoLine(strBuf.toString());
                            break;
                        }
                        else{
                            strBuf.append(tmp).append("\n");
                        }
                    }
                }

                // read DFIX info
                else if(word.equals("START_DFIX")){
                    // Same as AFIX, ending at END_DFIX.
                    StringBuffer strBuf    = new StringBuffer();
                    while(true){
                        String tmp = inFile.readToken();
                        if(tmp.equals("END_DFIX")){
                            curAp.setDfixInfoLine(strBuf.toString());
                            break;
                        }
                        else{
                            strBuf.append(tmp).append("\n");
                        }
                    }
                }

                // read ADL definition
                else if(word.equals("START_ADL_DEFINITION")){
                    // Checks the element name and sets the type and ADL window; see
                    // readAdlDefinition.
                    readAdlDefinition("END_ADL_DEFINITION");
                }

                // read element definition
                else if(word.equals("START_ELEMENT_DEFINITION")){
                    // The block text is stored as read; the writer emits an element definition
                    // only for elements whose type is not APT.
                    curAp.setElementDef(getBlock("END_ELEMENT_DEFINITION"));
                }

                // read arrival flight data
                else if(word.equals("START_ARRIVALS")){
                    // Arrivals are placed in the arrival queue, and each is first removed from the
                    // dropped-arrival queue.
                    readFlightData(curAp.getArrFltQ(), curAp.getDrpArrFltQ(), true,false,false);
                }

                // read dropped arrival flight data
                else if(word.equals("START_DROPPED_ARRIVALS")){
                    // Dropped arrivals are the mirror case, with the queues swapped and the
                    // records flagged as id-cancelled.
                    readFlightData(curAp.getDrpArrFltQ(), curAp.getArrFltQ(), true, false,true);
                }

                else if(word.equals("START_GDP_PARAMS"))
                {
                    // If an earlier update left the GDP TERMINATED, the stored actual text is
                    // cleared first, so terminated text does not carry into a new PROPOSED or
                    // ACTUAL program.
                    StringBuffer strBuf    = new StringBuffer();

                    // if a program was terminated then set this value before continuing
                    if(curAp.getGdpParamFlag() == ParamType.TERMINATED)
                        curAp.setGdpParamActual("");

                    // The control type decides what the block feeds: PROPOSED and ACTUAL set the
                    // flag and go on to line reading, a type ending in PGM_TERMINATED terminates
                    // the program, and END_GDP_PARAMS straight away means no program.
                    String strControlType = inFile.readToken();

                    if(strControlType.equals("PROPOSED")){
                        curAp.setGdpParamFlag(ParamType.PROPOSED);
                    }
                    else if(strControlType.equals("ACTUAL")){
                        curAp.setGdpParamFlag(ParamType.ACTUAL);
                    }
                    else if(strControlType.endsWith("PGM_TERMINATED")){
                        // Termination stores the type token joined with the rest of its line as
                        // the actual text, clears all GDP times, and also terminates the COMP and
                        // BKT parameters and clears the substitution-change flag. The lines that
                        // follow up to END_GDP_PARAMS are still read below, but with the flag
                        // TERMINATED they set no times and no text.
                        curAp.setGdpParamFlag(ParamType.TERMINATED);
                        curAp.setGdpParamProposed("");
                        strBuf.append(strControlType).append(inFile.readLine().trim()).append("\n");
                        curAp.setGdpParamActual(strBuf.toString());
                        curAp.setGdpActualEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGdpActualStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGdpProposedEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGdpProposedStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCompParamFlag(ParamType.TERMINATED);
                        curAp.setCompParam("");
                        curAp.setBlanketParamFlag(ParamType.TERMINATED);
                        curAp.setBlanketParam("");
                        curAp.setSubFlagChanged(false);
                    }
                    else if(strControlType.equals("END_GDP_PARAMS")){
                        // An empty block clears every GDP field. The plain continue restarts the
                        // MAIN loop, since the line loop below has not been entered yet.
                        curAp.setGdpParamFlag(ParamType.NONE);
                        curAp.setGdpParamProposed("");
                        curAp.setGdpParamActual("");
                        curAp.setGdpActualEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGdpActualStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGdpProposedEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGdpProposedStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCompParam("");
                        curAp.setBlanketParam("");
                        continue;
                    }

                    // Inside the block '^' is the marker for both comment kinds, so '#' and ':' in
                    // parameter lines are kept as text.
                    inFile.setToEOLComment("^");
                    inFile.setToNextComment('^');

                    // skipEdit is true only for lines strictly between a START_PROGRAM_RATE or
                    // START_POPUP_FACTOR line and its END line: the START line is appended
                    // unchanged because the flag is set after appending, and the END line clears
                    // the flag before appending.
                    boolean skipEdit = false;
                    while(true){
                        String gdpLine = inFile.readLine();
                        if(gdpLine.startsWith("END_GDP_PARAMS")){
                            break;
                        }
                        if(gdpLine.startsWith("EVENT_START_TIME")){
                            // Splitting on spaces, tabs and colons drops the key, so the second
                            // token is the time, stored as actual or proposed by the block's flag.
                            // Example: 'EVENT_START_TIME: 141500' gives EVENT_START_TIME and
                            // 141500, and the six-character string is resolved against the update
                            // time.
                            StringTokenizer tok = new StringTokenizer(gdpLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "EVENT_START_TIME" token from string
                                if(curAp.getGdpParamFlag() == ParamType.ACTUAL)
                                    curAp.setGdpActualStartTime(parseTime(tok.nextToken()));
                                else if(curAp.getGdpParamFlag() == ParamType.PROPOSED)
                                    curAp.setGdpProposedStartTime(parseTime(tok.nextToken()));
                            }
                        }
                        else if(gdpLine.startsWith("EVENT_END_TIME")){
                            // Same as the start time, for the end time.
                            StringTokenizer tok = new StringTokenizer(gdpLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "EVENT_END_TIME" token from string
                                if(curAp.getGdpParamFlag() == ParamType.ACTUAL)
                                    curAp.setGdpActualEndTime(parseTime(tok.nextToken()));
                                else if(curAp.getGdpParamFlag() == ParamType.PROPOSED)
                                    curAp.setGdpProposedEndTime(parseTime(tok.nextToken()));
                            }
                        }
                        else if(gdpLine.startsWith("END_PROGRAM_RATE") || gdpLine.startsWith("END_POPUP_FACTOR")) {
                            skipEdit = false;
                        }

                        if(skipEdit) {
                            // Rate lines are reshaped by modifiedRateLine, which also supplies
                            // their newline.
                            strBuf.append(modifiedRateLine(gdpLine));
                        }
                        else {
                            strBuf.append(gdpLine.trim()).append("\n");
                        }

                        if(gdpLine.startsWith("START_PROGRAM_RATE") || gdpLine.startsWith("START_POPUP_FACTOR"))
                            skipEdit = true;
                    }
                    // The usual '#' and ':' markers are restored before the next block token is
                    // read.
                    inFile.setToEOLComment("#");
                    inFile.setToNextComment(':');
                    // The gathered text, trimmed and ended with one newline, goes to the proposed
                    // or actual slot matching the flag; a terminated block stores nothing here.
                    if(curAp.getGdpParamFlag() == ParamType.PROPOSED)
                        curAp.setGdpParamProposed(strBuf.toString().trim() + "\n");
                    else if(curAp.getGdpParamFlag() == ParamType.ACTUAL)
                        curAp.setGdpParamActual(strBuf.toString().trim() + "\n");
                    }
                else if(word.equals("START_CTOP_PARAMS")){
                    String strControlType  = "";
                    StringBuffer strBuf    = new StringBuffer();

                    // if a program was terminated then set this value before continuing
                    if(curAp.getCtopParamFlag() == ParamType.TERMINATED)
                        curAp.setCtopParamActual("");

                    // Same scheme as the GDP block, for CTOP parameters; unlike GDP, termination
                    // leaves the COMP, BKT and substitution fields alone.
                    strControlType = inFile.readToken();

                    if(strControlType.equals("PROPOSED")){
                        curAp.setCtopParamFlag(ParamType.PROPOSED);
                    }
                    else if(strControlType.equals("ACTUAL")){
                        curAp.setCtopParamFlag(ParamType.ACTUAL);
                    }
                    else if(strControlType.endsWith("PGM_TERMINATED")){
                        curAp.setCtopParamFlag(ParamType.TERMINATED);
                        curAp.setCtopParamProposed("");
                        strBuf.append(strControlType).append(inFile.readLine().trim()).append("\n");
                        curAp.setCtopParamActual(strBuf.toString());
                        curAp.setCtopActualEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCtopActualStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCtopProposedEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCtopProposedStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                    }
                    else if(strControlType.equals("END_CTOP_PARAMS")){
                        curAp.setCtopParamFlag(ParamType.NONE);
                        curAp.setCtopParamProposed("");
                        curAp.setCtopParamActual("");
                        curAp.setCtopActualEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCtopActualStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCtopProposedEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setCtopProposedStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        continue;
                    }

                    inFile.setToEOLComment("^");
                    inFile.setToNextComment('^');

                    boolean skipEdit = false;
                    while(true){
                        String gdpLine = inFile.readLine();
                        if(gdpLine.startsWith("END_CTOP_PARAMS")){
                            break;
                        }
                        // CTL_PROGRAM takes the program name from its second token, whatever the
                        // block's flag.
                        if(gdpLine.startsWith("CTL_PROGRAM")){
                            StringTokenizer tok = new StringTokenizer(gdpLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "CTL_PROGRAM" token from string
                                curAp.setCtlProgram(tok.nextToken());
                            }
                        }
                        else if(gdpLine.startsWith("EVENT_START_TIME")){
                            StringTokenizer tok = new StringTokenizer(gdpLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "EVENT_START_TIME" token from string
                                if(curAp.getCtopParamFlag() == ParamType.ACTUAL)
                                    curAp.setCtopActualStartTime(parseTime(tok.nextToken()));
                                else if(curAp.getCtopParamFlag() == ParamType.PROPOSED)
                                    curAp.setCtopProposedStartTime(parseTime(tok.nextToken()));
                            }
                        }
                        else if(gdpLine.startsWith("EVENT_END_TIME")){
                            StringTokenizer tok = new StringTokenizer(gdpLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "EVENT_END_TIME" token from string
                                if(curAp.getCtopParamFlag() == ParamType.ACTUAL)
                                    curAp.setCtopActualEndTime(parseTime(tok.nextToken()));
                                else if(curAp.getCtopParamFlag() == ParamType.PROPOSED)
                                    curAp.setCtopProposedEndTime(parseTime(tok.nextToken()));
                            }
                        }
                        else if(gdpLine.startsWith("END_PROGRAM_RATE")){
                            // In CTOP blocks only the START_PROGRAM_RATE and END_PROGRAM_RATE
                            // lines toggle rate editing.
                            skipEdit = false;
                        }
                        if(skipEdit){
                            strBuf.append(modifiedRateLine(gdpLine));
                        }
                        else{
                            strBuf.append(gdpLine.trim()).append("\n");
                        }
                        if(gdpLine.startsWith("START_PROGRAM_RATE")){
                            skipEdit = true; // start manually editing the program rate.
                        }
                    }
                    inFile.setToEOLComment("#");
                    inFile.setToNextComment(':');
                    if(curAp.getCtopParamFlag() == ParamType.PROPOSED)
                        curAp.setCtopParamProposed(strBuf.toString().trim() + "\n");
                    else if(curAp.getCtopParamFlag() == ParamType.ACTUAL)
                        curAp.setCtopParamActual(strBuf.toString().trim() + "\n");
                }
                else if(word.equals("START_GS_PARAMS")){
                    String strControlType  = "";
                    StringBuffer strBuf    = new StringBuffer();

                    // Same scheme again for GS parameters, but with no reset of terminated text
                    // beforehand and no rate editing.
                    strControlType = inFile.readToken();

                    if(strControlType.equals("PROPOSED")){
                        curAp.setGsParamFlag(ParamType.PROPOSED);
                    }
                    else if(strControlType.equals("ACTUAL")){
                        curAp.setGsParamFlag(ParamType.ACTUAL);
                    }
                    else if(strControlType.endsWith("PGM_TERMINATED")){
                        curAp.setGsParamFlag(ParamType.TERMINATED);
                        curAp.setGsParamProposed("");
                        strBuf.append(strControlType).append(inFile.readLine().trim()).append("\n");
                        curAp.setGsParamActual(strBuf.toString());
                        curAp.setGsActualStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGsActualEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGsProposedStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGsProposedEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                    }
                    else if(strControlType.equals("END_GS_PARAMS")){
                        curAp.setGsParamFlag(ParamType.NONE);
                        curAp.setGsParamActual("");
                        curAp.setGsParamProposed("");
                        curAp.setGsActualStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGsActualEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGsProposedStartTime(FlightTime.BAD_TIME_IN_MILLIS);
                        curAp.setGsProposedEndTime(FlightTime.BAD_TIME_IN_MILLIS);
                        continue;
                    }

                    inFile.setToEOLComment("^");
                    inFile.setToNextComment('^');

                    while(true){
                        String gsLine   = inFile.readLine();
                        if(gsLine.startsWith("END_GS_PARAMS")){
                            break;
                        }
                        else if(gsLine.startsWith("EVENT_START_TIME")){
                            StringTokenizer tok = new StringTokenizer(gsLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "EVENT_START_TIME" token from string
                                if(curAp.getGsParamFlag() == ParamType.ACTUAL)
                                    curAp.setGsActualStartTime(parseTime(tok.nextToken()));
                                else if(curAp.getGsParamFlag() == ParamType.PROPOSED)
                                    curAp.setGsProposedStartTime(parseTime(tok.nextToken()));
                            }
                        }
                        else if(gsLine.startsWith("EVENT_END_TIME")){
                            StringTokenizer tok = new StringTokenizer(gsLine, " :\t\n");
                            if(tok.countTokens() >= 2){
                                tok.nextToken(); // eliminate "EVENT_END_TIME" token from string
                                if(curAp.getGsParamFlag() == ParamType.ACTUAL)
                                    curAp.setGsActualEndTime(parseTime(tok.nextToken()));
                                else if(curAp.getGsParamFlag() == ParamType.PROPOSED)
                                    curAp.setGsProposedEndTime(parseTime(tok.nextToken()));
                            }
                        }
                        // Every GS line, the time lines included, is kept in the stored text.
                        strBuf.append(gsLine.trim()).append("\n");
                    }
                    inFile.setToEOLComment("#");
                    inFile.setToNextComment(':');
                    if(curAp.getGsParamFlag() == ParamType.PROPOSED)
                        curAp.setGsParamProposed(strBuf.toString().trim() + "\n");
                    else if(curAp.getGsParamFlag() == ParamType.ACTUAL)
                        curAp.setGsParamActual(strBuf.toString().trim() + "\n");
                }
                else if(word.equals("START_COMP_PARAMS")){
                    String strControlType  = "";
                    StringBuffer strBuf    = new StringBuffer();

                    // COMP parameters carry no times; the text up to END_COMP_PARAMS becomes the
                    // stored parameter.
                    strControlType = inFile.readToken();

                    if(strControlType.equals("PROPOSED")){
                        curAp.setCompParamFlag(ParamType.PROPOSED);
                    }
                    else if(strControlType.equals("ACTUAL")){
                        curAp.setCompParamFlag(ParamType.ACTUAL);
                    }
                    else if(strControlType.endsWith("PGM_TERMINATED")){
                        curAp.setCompParamFlag(ParamType.TERMINATED);
                        // For a terminated block the terminated line is already in strBuf, so
                        // getBlock below appends the remaining lines after it and replaces the
                        // text just stored.
                        strBuf.append(strControlType).append(inFile.readLine().trim()).append("\n");
                        curAp.setCompParam(strBuf.toString());
                    }
                    else if(strControlType.equals("END_COMP_PARAMS")){
                        curAp.setCompParamFlag(ParamType.NONE);
                        curAp.setCompParam("");
                        continue;
                    }

                    // getBlock restores the '#' and ':' markers itself.
                    curAp.setCompParam(getBlock(strBuf,"END_COMP_PARAMS"));
                    } // start comp params
                else if(word.equals("START_BKT_PARAMS")){
                    String strControlType  = "";
                    StringBuffer strBuf    = new StringBuffer();

                    // BKT blocks follow the COMP rules exactly.
                    strControlType = inFile.readToken();

                    if(strControlType.equals("PROPOSED")){
                        curAp.setBlanketParamFlag(ParamType.PROPOSED);
                    }
                    else if(strControlType.equals("ACTUAL")){
                        curAp.setBlanketParamFlag(ParamType.ACTUAL);
                    }
                    else if(strControlType.endsWith("PGM_TERMINATED")){
                        curAp.setBlanketParamFlag(ParamType.TERMINATED);
                        strBuf.append(strControlType).append(inFile.readLine().trim()).append("\n");
                        curAp.setBlanketParam(strBuf.toString());
                    }
                    else if(strControlType.equals("END_BKT_PARAMS")){
                        curAp.setBlanketParamFlag(ParamType.NONE);
                        curAp.setBlanketParam("");
                        continue;
                    }

                    curAp.setBlanketParam(getBlock(strBuf,"END_BKT_PARAMS"));
                }
                else if(word.equals("START_FADT_TIMES")){
                    // count is the number of FADT lines kept and becomes the FADT total.
                    StringBuffer strBuf = new StringBuffer();
                    int count = 0;

                    inFile.setToEOLComment("^");
                    inFile.setToNextComment('^');

                    while(true){
                        String line   = inFile.readLine();
                        // A line equal to the TERMINATED constant's text ends FADT: total 0, and
                        // the lines gathered so far plus the rest of the block up to
                        // END_FADT_TIMES are stored through getBlock, which also restores the
                        // markers, so control jumps straight to the next block token.
                        if(line.equals(FadtStat.TERMINATED.toString())){
                            curAp.setFadtParamFlag(ArrivalAirport.FadtStat.TERMINATED);
                            curAp.setFadtTotal(0);
                            curAp.setFadtParam(getBlock(strBuf,"END_FADT_TIMES"));
                            continue MAIN;
                        }
                        else if(line.startsWith("END_FADT_TIMES")){
                            break;
                        }

                        strBuf.append(line).append("\n");
                        count++;
                    }

                    inFile.setToEOLComment("#");
                    inFile.setToNextComment(':');

                    // An empty block means no FADT and any line makes it ACTUAL. Unlike other
                    // blocks, lines are stored untrimmed.
                    if(count == 0) {
                        curAp.setFadtParamFlag(ArrivalAirport.FadtStat.NONE);
                    }
                    else {
                        curAp.setFadtParamFlag(ArrivalAirport.FadtStat.ACTUAL);
                    }

                    curAp.setFadtTotal(count);
                    curAp.setFadtParam(strBuf.toString());
                }

                else if(word.equals("START_METAR")){
                    // METAR and TAF blocks are stored as trimmed text ending in one newline.
                    curAp.setMetar(getBlock("END_METAR"));
                }

                else if(word.equals("START_TAF")){
                    curAp.setTaf(getBlock("END_TAF"));
                }

                // read departing flight data
                else if(word.equals("START_DEPARTURES")){
                    // Departures and dropped departures mirror the arrival handling on the
                    // departure queues.
                    readFlightData(curAp.getDepFltQ(), curAp.getDrpDepFltQ(), false,true,false);
                }

                // read dropped departing flight data
                else if(word.equals("START_DROPPED_DEPARTURES")){
                    readFlightData(curAp.getDrpDepFltQ(), curAp.getDepFltQ(),false,true,true);
                }

                else if(word.equals("START_SUB_FLAG")){
                    // The first token after START_SUB_FLAG is a key, except in files older than
                    // version 7, where it is the SUBS value itself.
                    String key = inFile.readToken();
                    String value;

                    if(inFile.getVersionNumber() < 7) {
                        // older files only carry the SUBS value; the rest of the block is skipped.
                        parseSubsFlag("SUBS", key);
                        while(true){
                            String tok = inFile.readToken();
                            if (tok.equals("END_SUB_FLAG")) break;
                        }
                    }
                    else {
                        // Version 7 and later list key and value pairs; the no-bridge carrier list
                        // is cleared first so it holds only this update's carriers. Example: 'SUBS
                        // ON SCS OFF BRIDGING OFF C1 END_SUB_FLAG' sets SUBS on and SCS off and
                        // adds C1, whose token parseSubsFlag reads itself.
                        curAp.clearNoBridgeCarriers();
                        while(true){
                            if (key.equals("END_SUB_FLAG")) break;
                            value = inFile.readToken();
                            parseSubsFlag(key, value);
                            key = inFile.readToken();
                        }
                    }
                }

                else if(word.equals("START_UNASSIGNED_SLOTS")){
                    // The slot list is reset whenever the block appears; its block flag starts
                    // true and a NO_UNASSIGNED_SLOTS line turns it off, which the writer turns
                    // back into that same line.
                    InternalSlotList slotList = curAp.unassignedSlotList;
                    slotList.clear();
                    slotList.setHasSlotListBlock(true);

                    inFile.setToEOLComment("^");
                    inFile.setToNextComment('^');
                    while(true){
                        String line   = inFile.readLine();
                        if(line.equals("NO_UNASSIGNED_SLOTS")) {
                            slotList.setHasSlotListBlock(false);
                        }
                        else if(line.startsWith("END_UNASSIGNED_SLOTS")){
                            break;
                        }
                        else {
                            // Every other line is handed to the list as slot data.
                            slotList.parseSlotString(line);
                        }
                    }
                    inFile.setToEOLComment("#");
                    inFile.setToNextComment(':');
                }

                else if(word.equals("END_UPDATE")){
                    // The token after END_UPDATE is consumed so the next outer pass starts at the
                    // next START_UPDATE.
                    inFile.readToken(); // read in date token (but ignore ... not needed)
                    keepReading = false; // break out of main loop.
                    readADL = true;
                }
            } // end MAIN
        } // end while(true)
    }

    /** Parses a string and returns the time in milliseconds.
     *  This returns BAD_TIME_IN_MILLIS if the string does not represent a valid time.
     *  @param timeStr the string to represent parse.
     */
    long parseTime(String timeStr) {
        FlightTime timeObj = new FlightTime();    // used to return value
        // Null or empty input gives a bad time rather than an error.
        if(timeStr == null || timeStr.equals("")) return FlightTime.BAD_TIME_IN_MILLIS;
        // Length picks the format: six characters are resolved against the current update time,
        // twelve are parsed with the medium date-time format, and any other length gives a bad
        // time.
        if(timeStr.length() == 6){
            timeObj.setTime(timeStr,updateTime);
        }
        else if(timeStr.length() == 12){
            timeObj.setTime(timeStr,BaseParam.DTF_MEDIUM);
        }
        else{
            return FlightTime.BAD_TIME_IN_MILLIS;
        }
        return timeObj.getTimeInMillis();
    }

    /**
     * Writes the current Airport model out in ascii format.
     * @return True if the ADL was written out, false otherwise.
     * @throws IOException if an output error is encountered.
     */
    public boolean writeAscii() throws IOException {
        // APT elements get the ADR, GS, AFIX, DFIX, METAR and TAF blocks; other elements get the
        // element definition instead.
        boolean isApt = curAp.getElementType().equals(ElementType.APT);
        
        // Writing needs an output stream and a file not yet closed.
        if(outFile == null) throw new IOException("Data file has not been opened for writing");
        if(isClosed)throw new IOException("Data file has been closed");

        // Each START line carries its queue's size, and readFlightData reads exactly that many
        // records back, so the count must match the records written.
        int arrQSize    = curAp.getArrFltQ().numFlights();
        int depQSize    = curAp.getDepFltQ().numFlights();

        // write fadl out to data file
        outFile.writeLine("START_UPDATE " + curAp.getUpdateTimeObj().fullTimeString());

        // The reader accepts blocks in any order; writing the ADL definition first means a
        // mismatched element name fails before any flight data is read back.
        outFile.writeLine("#\nSTART_ADL_DEFINITION");
        outFile.writeLine("ELEM_NAME "+curAp.getElementName());
        outFile.writeLine("ELEM_TYPE "+curAp.getElementType());
        outFile.writeLine("ADL_START_TIME "+curAp.getAdlStartTime().fullTimeString());
        outFile.writeLine("ADL_END_TIME "+curAp.getAdlEndTime().fullTimeString());
        outFile.writeLine("END_ADL_DEFINITION\n#");

        outFile.writeLine("START_AAR\nDEFAULT  "+curAp.getDefaultAAR60());
        String aarInfo    = curAp.getAarInfoLine();
        // An empty info line is left out, which reads back as an empty info line.
        if(!aarInfo.equals(""))outFile.writeLine(aarInfo);
        outFile.writeLine("END_AAR");

        if(isApt) {
            outFile.writeLine("START_ADR\nDEFAULT  " + curAp.getDefaultADR60());
            String adrInfo = curAp.getAdrInfoLine();
            if(!adrInfo.equals(""))outFile.writeLine(adrInfo);
            outFile.writeLine("END_ADR");
        }

        outFile.writeLine("START_HISTORICAL_POPUPS");
        // One line per confidence level, in enum order.
        for (ConfidenceLevel confidence : ConfidenceLevel.values()) {
            outFile.writeLine(curAp.getHistoricalPopUp(confidence).toString());
        }
        outFile.writeLine("END_HISTORICAL_POPUPS");

        // A CTOP airport writes its CTOP block in place of the GDP block.
        if(curAp.isCTOP())
            writeParamBlock(curAp.getCtopParamFlag(),"START_CTOP_PARAMS", "END_CTOP_PARAMS", curAp.getCtopParamActual(),curAp.getCtopParamProposed());
        else
            writeParamBlock(curAp.getGdpParamFlag(),"START_GDP_PARAMS", "END_GDP_PARAMS", curAp.getGdpParamActual(),curAp.getGdpParamProposed());

        String fadtParam = curAp.getFadtParam();
        // FADT is written only when it has text and its flag is neither NONE nor NO_MOD; the
        // stored text already ends each line with a newline.
        if(curAp.getFadtParamFlag() != FadtStat.NONE &&
           curAp.getFadtParamFlag() != FadtStat.NO_MOD && 
           !fadtParam.equals("")){
            outFile.writeLine("#\nSTART_FADT_TIMES\n"+fadtParam+"END_FADT_TIMES\n#");
        }
        // COMP and BKT follow the simpler rules of writeSimpleParamBlock.
        writeSimpleParamBlock(curAp.getCompParamFlag(),"START_COMP_PARAMS","END_COMP_PARAMS",curAp.getCompParam());
        writeSimpleParamBlock(curAp.getBlanketParamFlag(),"START_BKT_PARAMS","END_BKT_PARAMS",curAp.getBlanketParam());

        if(isApt) {
            writeParamBlock(curAp.getGsParamFlag(),"START_GS_PARAMS", "END_GS_PARAMS", curAp.getGsParamActual(),curAp.getGsParamProposed());
        }
        outFile.writeLine("START_SUB_FLAG");

        // SUBS, SCS and ADPT are written only when the change flag is set, which parseSubsFlag
        // does and a terminated GDP clears; the no-bridge carriers are listed in every case.
        if(curAp.getSubFlagChanged()) {
            outFile.writeLine("SUBS "+((curAp.getSubFlag()  == true)?"ON":"OFF"));
            outFile.writeLine("SCS "+((curAp.getScsFlag()  == true)?"ON":"OFF"));
            outFile.writeLine("ADPT "+((curAp.getAdptFlag() == true)?"ON":"OFF"));
        }

        for(String carrier : curAp.getNoBridgeCarriers()) {
            // Each carrier becomes a 'BRIDGING OFF carrier' line, the three-token form
            // parseSubsFlag reads back.
            outFile.writeLine("BRIDGING OFF "+carrier);
        }

        outFile.writeLine("END_SUB_FLAG\n#");

        if(isApt) {
            String strAfixInfo    = curAp.getAfixInfoLine();
            if(!strAfixInfo.equals(""))outFile.writeLine("START_AFIX\n"+strAfixInfo+"END_AFIX\n#");

            String strDfixInfo    = curAp.getDfixInfoLine();
            if(!strDfixInfo.equals(""))outFile.writeLine("START_DFIX\n"+strDfixInfo+"END_DFIX\n#");

            String metar = curAp.getMetar();
            if(!metar.equals(""))outFile.writeLine("START_METAR\n"+metar+"END_METAR\n#");

            String taf = curAp.getTaf();
            if(!taf.equals("")) outFile.writeLine("START_TAF\n" + taf + "END_TAF\n#");
        }
        else {
            if(curAp.getElementDef() != null) {
                outFile.writeLine("START_ELEMENT_DEFINITION");
                outFile.write(curAp.getElementDef().getXML());
                outFile.writeLine("END_ELEMENT_DEFINITION\n#");
            }
        }

        // Without a block flag the explicit NO_UNASSIGNED_SLOTS marker is written on every update;
        // with it, the list is written only when it has changed, and an empty list as NONE.
        if(!curAp.getUnassignedSlotList().hasSlotListBlock()) {
            outFile.writeLine("START_UNASSIGNED_SLOTS");
            outFile.writeLine("NO_UNASSIGNED_SLOTS");
            outFile.writeLine("END_UNASSIGNED_SLOTS\n#");
        }
        // the slot list is only written when it has changed
        else if(curAp.unassignedSlotList.hasChanged()){
            outFile.writeLine("START_UNASSIGNED_SLOTS");
            if(curAp.unassignedSlotList.getNumSlots() != 0) {
                outFile.writeLine(curAp.getUnassignedSlotList().getSlotsString());
            }
            else {
                outFile.writeLine("NONE");
            }

            outFile.writeLine("END_UNASSIGNED_SLOTS\n#");
        }
        // A null header means no field header line is written, so a reader falls back to the
        // parser for the file's version.
        String adlFieldHeaders = FlightParser.getAdlFieldHeaders(CURRENT_VERSION);
        if(adlFieldHeaders != null) // if there are any additional fields will follow
            outFile.writeLine(adlFieldHeaders);

        // Each flight queue is written only when it is not empty, as START_x with its count, one
        // record per flight, and END_x.
        if(arrQSize > 0){
            // write out arrivals
            outFile.writeLine("START_ARRIVALS " + arrQSize);
            Iterator fltIter = curAp.getArrFltQ().getFlightIterator();
            while(fltIter.hasNext()){
                ((FSMFlightRecord)fltIter.next()).writeAscii(outFile);
            }
            outFile.writeLine("END_ARRIVALS");
        }

        int drpArrQSize    = curAp.getDrpArrFltQ().numFlights();
        int drpDepQSize    = curAp.getDrpDepFltQ().numFlights();

        if(drpArrQSize > 0){
            // write out dropped arrivals
            outFile.writeLine("START_DROPPED_ARRIVALS " + drpArrQSize);
            Iterator fltIter = curAp.getDrpArrFltQ().getFlightIterator();
            while(fltIter.hasNext()){
                ((FSMFlightRecord)fltIter.next()).writeAscii(outFile);
            }
            outFile.writeLine("END_DROPPED_ARRIVALS");
        }

        if(depQSize > 0){
            // write out departures
            outFile.writeLine("START_DEPARTURES " + depQSize);
            Iterator fltIter = curAp.getDepFltQ().getFlightIterator();
            while(fltIter.hasNext()){
                ((FSMFlightRecord)fltIter.next()).writeAscii(outFile);
            }
            outFile.writeLine("END_DEPARTURES");
        }

        if(drpDepQSize > 0){
            // write out dropped departures
            outFile.writeLine("START_DROPPED_DEPARTURES " + drpDepQSize);
            Iterator fltIter = curAp.getDrpDepFltQ().getFlightIterator();
            while(fltIter.hasNext()){
                ((FSMFlightRecord)fltIter.next()).writeAscii(outFile);
            }
            outFile.writeLine("END_DROPPED_DEPARTURES");
        }

        // The closing tag repeats the update time; the reader consumes and ignores that token.
        outFile.writeLine("END_UPDATE " + curAp.getUpdateTimeObj().fullTimeString() + "\n#");
        // Flushed so the whole update reaches the stream before returning.
        outFile.flush();

        return true;
    }

    /** @return True if this file has an open input stream. */
    public boolean canRead() { return (inFile != null); }

    /** @return True if this file has an open output stream. */
    public boolean canWrite() { return (outFile != null); }

    /** @return True if this data file can be rewound in any random access subclass */
    public boolean canRewind() { return (inFile instanceof MetronRandomAccessFile); }

    /** Rewinds the input file to the beginning ready to read the first line. */
    public void rewind() throws  UnsupportedOperationException, IOException{
        // Only random-access inputs can rewind; any other input leads to
        // UnsupportedOperationException.
        try { ((MetronRandomAccessFile)inFile).rewind(); }
        catch (ClassCastException e) {
            throw new UnsupportedOperationException(e.toString());
        }
        // skip first line
        inFile.readToken();
        // The two header tokens, date and time, are skipped again so the next read starts at the
        // first START_UPDATE, just as after the constructor.
        inFile.readToken();
    }

    /** Closes this data file and no more reads/writes may occur. */
    public void close() throws IOException {
        // The flag is set first so later reads and writes are refused. When one object is both
        // input and output, closing inFile closes it once.
        isClosed = true;
        if(inFile != null)inFile.close();
        else outFile.close();
    }
    
    /** Points this reader/writer at the specified airport. */
    void updateAirport(Airport ap) {curAp = ap;}

    /** Reads the ADL definition block and sets curAp's adlStartTime, adlEndTime.*/
    private void readAdlDefinition(String endTag) throws IOException,IllegalArgumentException
    {
        String word = null;
        // One time object serves both the start and the end time.
        FlightTime timeObj = new FlightTime(true);

        // now read in the values
        for(word = inFile.readToken(); !word.equals(endTag); word = inFile.readToken())
        {
            // Keys are read until endTag, and each known key consumes its value token; an unknown
            // key is logged with only the key consumed, so its value is then read as the next key.
            if(word.equals("ELEM_NAME")) {
                word = inFile.readToken();
                if(!word.equalsIgnoreCase(curAp.getElementName()))
                    throw new IllegalArgumentException("Element name mismatch: "+word+" != "+curAp.getElementName());
            }
            else if(word.equals("ELEM_TYPE")) {
                word = inFile.readToken();
                // A writable airport takes the type from the file; a read-only one must already
                // match it, ignoring case.
                if(!curAp.isReadOnly())
                    curAp.setElementType(word);
                else if(!word.equalsIgnoreCase(curAp.getElementType().toString()))
                    throw new IllegalArgumentException("Element type mismatch: "+word+" != "+curAp.getElementType());
            }
            else if(word.equals("ADL_START_TIME")) {
                // The ADL start time is resolved against the first-update date.
                timeObj.setTime(inFile.readToken(), firstUpdate);
                curAp.setAdlStartTime(timeObj);
            }
            else if(word.equals("ADL_END_TIME")) {
                word = inFile.readToken();
                // Airspace elements resolve the end time from the ADL start time with the argument
                // 8 as passed; other elements resolve it against the first-update date.
                if(curAp.isAirspace())
                    timeObj.setTime(word, curAp.getAdlStartTime(), 8);
                else
                    timeObj.setTime(word, firstUpdate);
                curAp.setAdlEndTime(timeObj);
            }
            else
                SysInfo.logEvent(128,"Unknown ADL Definition key: "+word);
        }
    }

    /**
     * Applies one SUB_FLAG key and value to the airport, counting any value not starting with OFF
     * as on. SUBS off also turns SCS and ADPT off, and SUBS, SCS and ADPT each set the change flag
     * so writeAscii emits them. For BRIDGING OFF the carrier is read here as a third token.
     */
    private void parseSubsFlag(String key, String value) throws IOException {
        // subs flag
        boolean isOn = !value.startsWith("OFF");
        if(key.equals("SUBS")) {
            curAp.setSubFlag(isOn);
            if(!isOn) {
                curAp.setScsFlag(false);
                curAp.setAdptFlag(false);
            }
            curAp.setSubFlagChanged(true);
        }
        else if(key.equals("SCS")) {
            curAp.setScsFlag(isOn);
            curAp.setSubFlagChanged(true);
        }
        else if(key.equals("ADPT")) {
            curAp.setAdptFlag(isOn);
            curAp.setSubFlagChanged(true);
        }
        else if(key.equals("BRIDGING")) {
            if(!isOn) {
                curAp.addNoBridgeCarrier(inFile.readToken());
            }
        }
        else {
            // An unknown key is logged and skipped; the caller has already consumed its value
            // token.
            SysInfo.logEvent(128,"Unknown SUB_FLAG: "+key);
        }
    }
    
    /**
     * Read arrival/departing flight data.
     * @param fltQ  put flights in this queue
     * @param otherFltQ  delete flights from this queue
     * @param isArr  if true then flights read from this fadl are submitted as arrivals
     * @param isdep  if true then flights read from this fadl are submitted as departures
     * @param isIdC if true then flights read from this fadl are submitted as idCancelled flights
     * @return  number of records read
     * @throws IOException  on i/o error
     */
    private int readFlightData(FlightQueue fltQ, FlightQueue otherFltQ, boolean isArr,boolean isdep, boolean isIdC)
        throws IOException, UnsupportedOperationException
    {
        // add the flights to the airports respective queues
        int n     = 0;
        // isGoodCheck limits bad-record logging to the first bad record of the block.
        boolean isGoodCheck = true;
        // Flights are told whether this is the first update, judged by firstUpdate equalling
        // updateTime.
        boolean isFirstUpdate = firstUpdate.equals(updateTime);
        
        // if no parser was set by an "#ACID" header, use the one for the file's version.
        if(flightParser == null) {
            flightParser = FlightParser.getParser(inFile.getVersionNumber());
        }

        // read flight record count
        int flt_count = Integer.parseInt(inFile.readToken());

        // The count read after START_x drives the loop; a count that is not numeric throws
        // NumberFormatException.
        for (int i = 0; i < flt_count; i++)
        {
            FSMFlightRecord flt = new FSMFlightRecord();

            // readAscii returns -1 to stop, 0 for a bad record and any other value for a good one;
            // record times are resolved against the first-update date.
            int result = flt.readAscii(inFile, flightParser, firstUpdate);

            // a result of -1 stops reading this block.
            if(result == -1) {
                SysInfo.logEvent(64,"Bad flt record count in data file "
                                                   + inFile + ": Expected: "+flt_count+" Read: "+n);
                // Returns at once, without reading the block's END_ line.
                return n;
            }

            // if result is 0 then a bad record was loaded. Need to send an error message and keep going.
            if(result == 0)
            {
                // A bad record is left out of n but still flagged and queued below like a good
                // one.
                if(isGoodCheck)
                {
                    isGoodCheck = false;
                    SysInfo.logEvent(64, "ERROR in " + inFile + "\n"
                            + "Update Time: " + updateTime.dispDDHHMM() + " Record count = " + i + " of " + flt_count);
                }
            }
            else
                n++;

            // The caller's direction and id-cancelled flags are set before the center and airport
            // are derived.
            flt.setFltArrival( isArr );
            flt.setFltDeparture( isdep );
            flt.setFltIdCancelled(isIdC);
            flt.setCenter();
            flt.setAirport();

            // do not send these records (ignore open slots received in ADL)
            if(flt.isFltOpenSlot())
                SysInfo.logEvent(64,"Ignoring open slot received in ADL: "+flt);
            else {
                // remove the flight from the other queue and place it in this queue.
                otherFltQ.removeFlight(flt);
                // The other queue gives up the flight before this queue updates it, so a flight
                // moving between the active and dropped lists leaves its old list.
                fltQ.updateFlight(flt,isFirstUpdate);
            }
        }// for each flight record

        // Try to read the end of the flight record block, skipping any lines beyond the record count.
        String word = inFile.readLine(); // try to go directly to end of block.
        // Normally the next line is the END_ tag; otherwise the mismatch is logged once and lines
        // are read past up to the next one starting with END_ or end of input, and a read error
        // there is logged, not thrown.
        if(word != null && !word.startsWith("END_")) {
            SysInfo.logEvent(64,"Bad flt record count in data file " + inFile + ": Expected: "+flt_count+" Read: "+n);
            try {
                for(;word != null && !word.startsWith("END_"); n++) {
                    word = inFile.readLine();
                }
            }
            catch(IOException e){ SysInfo.logEvent(4,"Failed to readFlightData on error: "+e); }
        }
        return n;
    }

    /** Reads lines up to the line starting with endStr into the string buffer (strBuff). While reading,
     *  '^' is used as the comment marker; afterwards the comment markers are set back to "#" and ':'.
     */
    private String getBlock(StringBuffer strBuff,String endStr) throws IOException
    {
        inFile.setToEOLComment("^");
        inFile.setToNextComment('^');
        while(true){
            String line   = inFile.readLine();
            // The end line is matched by prefix, so it may carry trailing text. Lines are trimmed
            // and the result is trimmed and ended with one newline. Example: lines '  A ', 'B' and
            // 'END_X' give 'A\nB\n'.
            if(line.startsWith(endStr)){
                break;
            }
            strBuff.append(line.trim()).append("\n");
        }
        inFile.setToEOLComment("#");
        inFile.setToNextComment(':');

        return strBuff.toString().trim() + "\n";
    }

    /** Reads lines up to the line starting with endStr into a new string buffer. */
    private String getBlock(String endStr) throws IOException {
        // Used when no leading text is needed.
        return getBlock(new StringBuffer(),endStr);
    }

    /** Writes an fadl parameter block. */
    private void writeParamBlock(ParamType flag, String startTag, String endTag, String actual, String proposed)
        throws IOException {

        // NO_MOD writes nothing at all, not even the '#' separators.
        if(flag == ParamType.NO_MOD) return;

        outFile.writeLine("#");

        // write next line
        if(flag == ParamType.NONE){
            outFile.writeLine(startTag);
            outFile.writeLine(endTag);
        }
        else if(flag == ParamType.TERMINATED){
            // TERMINATED writes the stored actual text, which readAscii filled with the terminated
            // line.
            outFile.writeLine(startTag);
            outFile.write(actual);
            outFile.writeLine(endTag);
        }
        else{
            // Otherwise proposed and actual are written as separate blocks, each only if it is not
            // empty; reading them back sets the flag from each block in turn, so a later ACTUAL
            // block leaves the flag ACTUAL.
            if(proposed.length() > 0){
                outFile.writeLine(startTag);
                outFile.writeLine("PROPOSED");
                outFile.write(proposed);
                outFile.writeLine(endTag);
            }
            if(actual.length() > 0){
                outFile.writeLine(startTag);
                outFile.writeLine("ACTUAL");
                outFile.write(actual);
                outFile.writeLine(endTag);
            }
        }
        outFile.writeLine("#");
    }

    /** Writes an fadl parameter block w/o both actual and proposed tags. */
    private void writeSimpleParamBlock(ParamType ctrlFlag, String startTag, String endTag, String strConText)
        throws IOException {

        // The '#' separators are written for every flag, so TERMINATED and NO_MOD give only an
        // empty pair of separators.
        outFile.writeLine("#");

        // write next line
        if(ctrlFlag == ParamType.NONE){
            outFile.writeLine(startTag);
            outFile.writeLine(endTag);
        }
        else if(ctrlFlag != ParamType.TERMINATED && ctrlFlag != ParamType.NO_MOD){
            outFile.writeLine(startTag);
            // The flag's text becomes the control type line that readAscii reads back after the
            // start tag.
            outFile.writeLine(ctrlFlag.toString());

            // When set by readAscii through getBlock, this text already ends with a newline.
            outFile.write(strConText);

            outFile.writeLine(endTag);
        }
        outFile.writeLine("#");
    }

    /** Inserts "- " at column 14 of a trimmed program rate line unless a '-' is already there,
      * and ends the line with a newline.
      */
    private String modifiedRateLine(String str) {
        StringBuffer sb = new StringBuffer(str.trim());

        // Index 14 is checked after trimming, so the trimmed line must have at least 15 characters
        // or charAt throws. Example: 'ABCDEFGHIJKLMNOP' becomes 'ABCDEFGHIJKLMN- OP' plus a
        // newline, while a line with '-' already there only gains the newline.
        if(sb.charAt(14) != '-')
            sb.insert(14,"- ");

        sb.append('\n');

        return sb.toString();
    }
}
