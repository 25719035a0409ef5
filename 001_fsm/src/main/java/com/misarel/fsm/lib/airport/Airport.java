package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.io.Magic;
import com.misarel.fsm.lib.io.MetronFileReader;
import com.misarel.fsm.lib.io.MetronFileWriter;
import com.misarel.fsm.lib.io.MetronGzipAppendFile;
import com.misarel.fsm.lib.io.MetronInputFile;
import com.misarel.fsm.lib.io.MetronOutputFile;
import com.misarel.fsm.lib.io.MetronRandomAccessFile;
import com.misarel.fsm.lib.msg.FSMMessage;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

// Define arrival/departure airport
public class Airport
	extends ArrivalAirport
	implements Serializable {

	/**
	 * Fixed serial ID so serialized airports stay readable while the class changes.
	 */
	public static final long serialVersionUID = -8181275183803188654L;
    // departure flight queue and flights dropped from
    // the departure list in the delta
    protected final FlightQueue depFltQ;
    protected FlightQueue drpDepFltQ;

    // departure rate info line
    protected String adrInfoLine;

    // airport departure rate default values (one per 15-minute quarter)
    protected final int[] defaultADR = new int[HR_INC];

    // modeled and current departure rates per TEAS slot and quarter
    protected final int[][] modelADR = new int[NUM_AR][HR_INC];
    protected final int[][] curADR = new int[NUM_AR][HR_INC];

    // departure fix info line
    protected String dfixInfoLine;

    // airport file header information
    protected int versionNumber = -1;

    // I/O classes
    // database connector reader/writer need to use transients
    protected transient AirportReaderWriter apReaderWriter;
    protected transient String airportDataFile;

    // Create empty arrival airport config with unknown name
    public Airport() {

        this(
            "<UNKNOWN>",
            false);
    }

    // Create empty arrival airport config with provided name
    public Airport(String name) {

        this(
            name,
            false);
    }

    // Create empty airport config with provided name
    public Airport(String name, boolean isDelta) {

        super(
            name,
            isDelta);

        // set delta flag
        this.isDelta = isDelta;

        // departure and dropped departure queues
        depFltQ = new FlightQueue(this);
        drpDepFltQ = new FlightQueue(this);

        // set each rate to a default rate of -1
        // (uncontrolled)
        for (int i = 0; i < HR_INC; i++) {
            defaultADR[i] = -1;
        }

	// clear (i.e. initialize) parameters
        clrParams();

	// initialize rates to default rates (uncontrolled, by default)
        initializeRate(modelADR, defaultADR);
        initializeRate(curADR, defaultADR);
    }

    // Copy constructor
    public Airport(Airport a) {

        this(a.elementName, a.isDelta);

	// use copyFields to perform actual copy
        copyFields(a, false);
    }
    
    public Airport(ArrivalAirport a) {

        this(a.elementName, a.isDelta);

	// use copyFields to perform actual copy
        copyFields(a, false);
    }
    
    // get departure FlightQueue
    @Override
	public FlightQueue getDepFltQ() {

        return (depFltQ);
    }

    public FlightQueue getDrpDepFltQ() {

        return drpDepFltQ;
    }

    /**
     *  ArrivalAirport.getFlightQueue
     *
     *  Get flight queue based on queue type
     */
      @Override
      public FlightQueue getFlightQueue ( ArrivalAirport.QueueType type) {

            FlightQueue fq = null;
            
            if ( type == ArrivalAirport.QueueType.DEPART ) fq = depFltQ;
            else if ( type == ArrivalAirport.QueueType.DROPPED_DEPART ) fq = drpDepFltQ;
            else fq = super.getFlightQueue(type);

            return fq;
      }

    /**
     * get total modeled ADR at specified time slot
     *
     * @param index time slot (0..60)
     *
     * @return total modeled ADR rate in time slot specified by index
     */
    public int getModelADR60(int index) {

        int totalADR;

        // validate index
        if (index < 0 || index >= NUM_AR) {

            totalADR = getDefaultADR60();

	    // needs to be audit logged
            SysInfo.logEvent(128,
                "Invalid index (" + index + ") "
                + "passed to getModelADR60. Returning default ADR.");
        }
        else {

            acquireReadLock();
            totalADR = modelADR[index][0] + modelADR[index][1] + modelADR[index][2] + modelADR[index][3];
            releaseReadLock();
        }

        return (totalADR);
    }

    /**
     * get modeled ADR for specified 30-minute time slot
     *
     * @param index time slot (0..60)
     * @param whichHalf first (0) or second (1) half of specified index
     *
     * @return modeled ADR rate in time slot specified by 30-minutes index
     */
    public int getModelADR30(int index, int whichHalf) {

        int totalADR;

        // validate index
        if (index < 0 || index >= NUM_AR) {

            totalADR = getDefaultADR30(whichHalf);

	    // needs to be audit logged
            SysInfo.logEvent(128,
                "Invalid index (" + index + ") "
                + "passed to getModelADR30. Returning default ADR.");
        }
        else {

            acquireReadLock();
            // whichHalf 0 reads quarters 0 and 1, whichHalf 1 reads quarters 2 and 3; only index
            // is range-checked here, so whichHalf must be 0 or 1.
            totalADR = modelADR[index][whichHalf << 1]
                + modelADR[index][(whichHalf << 1) + 1];
            releaseReadLock();
        }

        return (totalADR);
    }

    /**
     * get modeled ADR at specified 15-minute time slot
     *
     * @param index specifies time slot in which to read ADR
     * @param whichQuarter 15-minute quarter to return modeled ADR for
     *
     * @return ADR value for specified quarter of specified index.
     */
    public int getModelADR15(int index, int whichQuarter) {

        int modeledADR;

        // validate index
        if (index < 0 || index >= NUM_AR) {

            modeledADR = getDefaultADR15(whichQuarter);

	    // needs to be audit logged
            SysInfo.logEvent(128,
                "Invalid index (" + index + ") "
                + "passed to getModelADR15. Returning default ADR.");
        }
        else {

            acquireReadLock();
            // Only index is validated; whichQuarter must lie in 0..3.
            modeledADR = modelADR[index][whichQuarter];
            releaseReadLock();
        }

        return (modeledADR);
    }

    /**
     * get modeled TEAs ADR in all 15-minute quarter time slots
     *
     * @return modeled TEAs ADR in all 15-minute quarter time slots
     */
    public int[][] getModelADR15(int index) {

        int[][] modelADRClone;

        acquireReadLock();
        modelADRClone = getRate15(
            index,
            modelADR,
            defaultADR,
            "getModelADR15");
        releaseReadLock();

        return (modelADRClone);
    }

    /**
     * set modeled ADR for specified TEAS slot distributing evenly over all
     * quarters.
     *
     * @param index TEAS slot
     * @param rate total rate to set (assumed to be even integer
     *        to be distributed evenly among all quarters)
     */
    public void setModelADR60(int index, int rate) {

        acquireWriteLock();

        try {
            // Index is not validated here, unlike the getters; it must lie in 0..60.
            distributeAR(modelADR[index], rate);
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * set modeled ADR for specified 30-minute time slot
     * @param index specifies TEA slot in which to modify ADR
     * @param whichHalf specifies 30-minute half of TEAS slot to set ADR
     * @param rate total rate to set for specified 30-minute half
     *        (distributed among quarters 0 and 1 or quarters 2 and 3,
     *        depending on whether 0 or 1 was the value passed in for
     *        whichHalf; an odd remainder goes to the first quarter)
     */
    public void setModelADR30(int index, int whichHalf, int rate) {

        // Splits a half-hour rate across its two quarters, e.g. rate 7 gives 3 with remainder 1,
        // so the first quarter gets 4 and the second 3; rate 6 gives 3 and 3.
        int firstQuarterRate = rate >> 1;
        int remainder = rate - (firstQuarterRate << 1);

        acquireWriteLock();

        try {

            // A negative odd rate leaves a remainder of -1, not 1, so both quarters get the
            // floored value and the pair sums to one less than the rate, e.g. -7 gives -4 and -4.
            if (remainder > 0) {
                modelADR[index][whichHalf << 1] = firstQuarterRate + 1;
            }
            else {
                modelADR[index][whichHalf << 1] = firstQuarterRate;
            }
            modelADR[index][(whichHalf << 1) + 1] = firstQuarterRate;

        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * set modeled ADR for specified TEAS quarter to specified value
     *
     * @param index TEAS slot
     * @param quarter 15-minute quarter to set
     * @param rate total rate to set
     */
    public void setModelADR15(int index, int quarter, int rate) {

        acquireWriteLock();

        try {
            modelADR[index][quarter] = rate;
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * get current ADR at specified time slot
     *
     * @param index time slot (0..60)
     *
     * @return current ADR rate in time slot specified by index
     */
    public int getCurADR60(int index) {

        int totalADR;

        // validate index
        if (index < 0 || index >= NUM_AR) {

            totalADR = getDefaultADR60();

	    // needs to be audit logged
            SysInfo.logEvent(128,
                "Invalid index (" + index + ") "
                + "passed to getCurADR60. Returning default ADR.");
        }
        else {

            acquireReadLock();
            totalADR = curADR[index][0] + curADR[index][1] + curADR[index][2] + curADR[index][3];
            releaseReadLock();
        }

        return (totalADR);
    }

    /**
     * get current ADR for specified 30-minute time slot
     *
     * @param index time slot (0..60)
     * @param whichHalf first (0) or second (1) half of specified index
     *
     * @return current ADR rate in time slot specified by 30-minutes index
     */
    public int getCurADR30(int index, int whichHalf) {

        int totalADR;

        // validate index
        if (index < 0 || index >= NUM_AR) {

            totalADR = getDefaultADR30(whichHalf);

	    // needs to be audit logged
            SysInfo.logEvent(128,
                "Invalid index (" + index + ") "
                + "passed to getCurADR30. Returning default ADR.");
        }
        else {

            acquireReadLock();
            totalADR = curADR[index][whichHalf << 1]
                + curADR[index][(whichHalf << 1) + 1];
            releaseReadLock();
        }

        return (totalADR);
    }

    /**
     * get current ADR value for specified TEAS slot at specified quarter
     *
     * @param index TEAS slot
     * @param whichQuarter 0-based 15-minute quarter
     *
     * @return current ADR value at specified slot and quarter
     */
    public int getCurADR15(int index, int whichQuarter) {

        int aar;

        // validate index
        if (index < 0 || index >= NUM_AR) {

            aar = getDefaultADR15(whichQuarter);

	    // needs to be audit logged
            SysInfo.logEvent(128,
                "Invalid index (" + index + ") "
                + "passed to getCurADR15. Returning default ADR.");
        }
        else {

            acquireReadLock();
            aar = curADR[index][whichQuarter];
            releaseReadLock();
        }

        return (aar);
    }

    /**
     * get current ADR in all 15-minute quarter time slots
     *
     * @return current ADR in all 15-minute quarter time slots
     */
    public int[][] getCurADR15(int index) {

        int[][] curADRCopy;

        acquireReadLock();
        curADRCopy = getRate15(
            index,
            curADR,
            defaultADR,
            "getCurADR15");
        releaseReadLock();

        return (curADRCopy);
    }

    /**
     * get total default ADR
     *
     * @return sum of the default ADR over all quarters
     */
    public int getDefaultADR60() {

        int totalADR;

        acquireReadLock();
        totalADR = defaultADR[0] + defaultADR[1] + defaultADR[2] + defaultADR[3];
        releaseReadLock();

        return (totalADR);
    }

    /**
     * get default ADR for the specified 30-minute half
     *
     * @param whichHalf first (0) or second (1) half
     *
     * @return default ADR rate in the specified half
     */
    public int getDefaultADR30(int whichHalf) {

        int totalADR;

        acquireReadLock();
        totalADR = defaultADR[whichHalf << 1]
        + defaultADR[(whichHalf << 1) + 1];
        releaseReadLock();

        return (totalADR);
    }

    /**
     * get default ADR of the specified 15-minute quarter
     *
     * @return default ADR in the specified quarter
     */
    public int getDefaultADR15(int whichQuarter) {

        int aar;

        acquireReadLock();
        aar = defaultADR[whichQuarter];
        releaseReadLock();

        return (aar);
    }

    /**
     * set default AR to specified rate. Assumes rate is even integer
     *
     * @parm rate total rate to set
     *        (assumed to be even integer & divisible by 4)
     */
    void setDefaultADR(int rate) {

        // Changing the default also resets every current rate to it; modeled rates are left
        // unchanged.
        acquireWriteLock();
        distributeAR(defaultADR,
            rate);
        initializeRate(curADR,
            defaultADR);
        releaseWriteLock();
    }

    public String getDfixInfoLine() {

        acquireReadLock();
        String l = dfixInfoLine;
        releaseReadLock();

        return (l);
    }

    void setDfixInfoLine(String l) {

        acquireWriteLock();
        dfixInfoLine = l;
        releaseWriteLock();
    }

    // Update the modeled ADR for the queue
    public void updateModelADRRates(int[][] newRates) {

        acquireWriteLock();
        try {
            for (int i = 0; i < NUM_AR; i++) {
                for (int j = 0; j < HR_INC; j++) {
                    // newRates must have at least 61 rows of 4 entries each; when called with
                    // curADR this copies the current rates into the modeled rates.
                    modelADR[i][j] = newRates[i][j];
                }
            }
        }
        finally {
            releaseWriteLock();
        }
    }

    // method updateModelADRRates -- update the model queue throughput
    // (no arguments) update the model execution queue throughput rate to
    // to the internal queue throughput
    public void updateModelADRRates() {
        updateModelADRRates(curADR);
    }

    /**
     * Update both model execution and planning queue rates
     */
    public void updateModelRates()  {

        acquireWriteLock();
        try {
        	for ( int i = 0; i < NUM_AR; i++ )	{
        		for ( int j = 0; j < HR_INC; j++ )	{
        			modelADR[i][j] = curADR[i][j];
        		}

        	}
        	// Runs while the write lock is still held, so the program rate is rebuilt from a
        	// consistent set of modeled rates.
        	updateProgramRate();

        } finally {
        	releaseWriteLock();
        }
    }

    // reset the modeled departure rates to the defaults
    public void resetModelADRRates() {

        acquireWriteLock();
        try {
            for (int i = 0; i < NUM_AR; i++) {
                for (int j = 0; j < HR_INC; j++) {
                    modelADR[i][j] = defaultADR[j];
                }
            }
        }
        finally {
            releaseWriteLock();
        }
    }

    public String getAdrInfoLine() {

        acquireReadLock();
        String l = adrInfoLine;
        releaseReadLock();

        return (l);
    }

    void setAdrInfoLine(String l) {

        acquireWriteLock();
        try {

            // copy to internal buffer
            adrInfoLine = l;

            // process line, update ADRs
            if (adrInfoLine != null && !(adrInfoLine.equals("")))
                parseRates(curADR, adrInfoLine);
        }
        catch (Throwable t) {
            SysInfo.logEvent(128,
                "Error parsing AdrInfoLine: " +
                l + ": " + t);
        }
        finally {
            releaseWriteLock();
        }
    }

    // clear data not related to user i/p, defaults, output from TAPM etc.
    @Override
	public void clrData() {

        acquireWriteLock();
        try {
            super.clrData();

            depFltQ.clear();
            drpDepFltQ.clear();

        }
        finally {
            releaseWriteLock();
        }
    }

    // clear user i/p to tap arrival airport data, defaults, controlled rates
    // to give to user
    @Override
    public void clrParams() {

        acquireWriteLock();

        super.clrParams();

        dfixInfoLine = "";
        adrInfoLine = "";

        releaseWriteLock();
    }

    public void copyRates(Airport a) {

        // The write lock on this airport is taken before the read lock on the source; calling this
        // on two airports in opposite directions at the same time can block both.
        acquireWriteLock();
        a.acquireReadLock();
        try {

            // copy arrival rates in the superclass
            super.copyRates(a);

            // The getters on the source take its read lock again while it is already held by this
            // method.
            this.adrInfoLine = a.getAdrInfoLine();

            for (int i = 0; i < HR_INC; i++) {
                defaultADR[i] = a.getDefaultADR15(i);
            }

            for (int i = 0; i < NUM_AR; i++) {
                for (int j = 0; j < HR_INC; j++) {
                    curADR[i][j] = a.getCurADR15(i, j);
                }
            }
        }

        finally {
            releaseWriteLock();
            a.releaseReadLock();
        }
    }

    // copyFields(a)
    // -- copy fields from provided a
    protected void copyFields(Airport a, boolean deltaOnly) {

        acquireWriteLock();
        a.acquireReadLock();

        // copy fields from superclass
        super.copyFields(
            a,
            deltaOnly);

        // copy version number
        versionNumber = a.versionNumber;

        // Manage copy of flight queues
        // delta source: remove drops, update flights,
        // and don't adjust model rates.
        if (deltaOnly && a.getIsDelta()) {

	    // remove dropped flights 
            // from the departure list 
            depFltQ.removeAll(a.drpDepFltQ);

	    // now update or add flights not already in list
            Iterator<FSMFlightRecord> itFDepQ = a.depFltQ.getFlightIterator();
            while (itFDepQ.hasNext()) {
                FSMFlightRecord r = itFDepQ.next();
                depFltQ.updateFlight(r,
                    false);
            }
        }
        else {

            // copy all flights on departure airport list
            Iterator<FSMFlightRecord> itQ = a.depFltQ.getFlightIterator();
            while (itQ.hasNext()) {
                depFltQ.addFlight(itQ.next());
            }

	    // now copy flights on dropped queue
            itQ = a.drpDepFltQ.getFlightIterator();
            while (itQ.hasNext()) {
                drpDepFltQ.addFlight(itQ.next());
            }

            // copy the modeled rates
            updateModelADRRates(a.modelADR);
        }

        // Called after the queue copy in both branches, so default and current rates always come
        // from the source.
        copyRates(a);

        this.dfixInfoLine = a.dfixInfoLine;

        // Locks are released without a finally block, so an exception during the copy leaves both
        // locks held.
        releaseWriteLock();
        a.releaseReadLock();
    }

    // airport finalizer
    @Override
	protected void finalize()
	throws Throwable {

	// close file associated with
        // Airport object, if any
        if (apReaderWriter != null) {
            apReaderWriter.close();
        }

        // clear flight lists prior to exiting
        depFltQ.clear();
        drpDepFltQ.clear();

        super.finalize();
    }

    public void dump() {

	SysInfo.logEvent(4,
            "Dump Airport " + elementName);

        SysInfo.logEvent(4,
            "  Arr/Dep/OS: " + arrFltQ.numFlights() + " " + depFltQ.numFlights()
            + " " + osFltQ.numFlights());
    }

    public int getVersionNumber() {

        acquireReadLock();
        int v = versionNumber;
        releaseReadLock();

        return (v);
    }

    // close file
    public void closeFile() {
        // Passing false to acquireWriteLock is also used by the open methods, so closeFile can run
        // while those hold the lock.
        acquireWriteLock(false);
        try {

            if (apReaderWriter != null) {
                apReaderWriter.close();
            }
        }
        catch (IOException ioe) {
        }
        finally {
            // Set to null even if close throws, so a later open starts fresh.
            apReaderWriter = null;
            releaseWriteLock();
        }
    }

    public boolean openFile(String baseDir,
        String fileName) {

        return (openFile(
            baseDir,
            fileName,
            true,
            false));
    }

    public boolean openFile(String baseDir,
        String fileName,
        boolean doClear) {

        return (openFile(
            baseDir,
            fileName,
            doClear,
            false));
    }

    // open file using apdio reader/writer
    public boolean openFile(String baseDir,
        String fileName,
        boolean doClear,
        boolean exists) {

        // initialize input and output files
        MetronInputFile apIn = null;
        MetronOutputFile apOut = null;
        boolean fileExists = false;
        boolean retv = true;

        acquireWriteLock(false);

        // Any reader/writer left from a previous open is closed before the new file is set up.
        closeFile();

        // A null fileName means baseDir already holds the full path.
        if (fileName == null) {
            airportDataFile = baseDir;
        } else {
            airportDataFile = baseDir + System.getProperty("file.separator") + fileName;
        }

        try {

            // With exists set, an existing file is opened for read and write and a missing one is
            // created; without it the file is always read and fileExists is forced true.
            if (exists) {

                File f = new File(airportDataFile);

                fileExists = f.exists();

                if (fileExists && f.getName().endsWith(".gz")) {
                    apIn = new MetronGzipAppendFile(Magic.PROD_FAA, Magic.MAGIC_FLIGHTS, f);
                    apOut = (MetronOutputFile) apIn;
                } else if (fileExists) {
                    apIn = new MetronRandomAccessFile(Magic.PROD_FAA, Magic.MAGIC_FLIGHTS, f, true, AirportReaderWriter.CURRENT_VERSION);
                    apOut = (MetronOutputFile) apIn;
                } else {
                    apOut = new MetronFileWriter(Magic.PROD_FAA, Magic.MAGIC_FLIGHTS, f, true, AirportReaderWriter.CURRENT_VERSION);
                }
            }
            else {
                fileExists = true;
                apIn = new MetronFileReader(Magic.PROD_FAA,
                    Magic.MAGIC_FLIGHTS,
                    airportDataFile,
                    true);
            }
        }
        catch (Exception e) {
            SysInfo.logEvent(128,
                "Failed to open airport data file: " +
                airportDataFile + ": " +
                e);

            airportDataFile = null;
            retv = false;
        }

        try {

            if (retv) {

                if (fileExists) {

                    apReaderWriter = new AirportReaderWriter(this, apIn);

                    versionNumber = apIn.getVersionNumber();

                    if (doClear) clrData();

                    synchronized (firstUpdate) {
                        SysInfo.logEvent(4,
                            "file opened successfully; " + "firstUpdate = " + firstUpdate);
                    }
                }
                else {

                    apReaderWriter = AirportReaderWriter.createDataFile(this, apOut);

                    versionNumber = apOut.getVersionNumber();

                    synchronized (firstUpdate) {
                        SysInfo.logEvent(4,
                            "file created successfully; " + "firstUpdate = " + firstUpdate);
                    }
                }
            }
        }
        catch (Throwable t) {

            SysInfo.logEvent(128,
                "Error (" + t + ") creating airport reader/writer for: " + airportDataFile);

            // Which stream to close depends on whether the file existed; the other one may be
            // null.
            if (fileExists) {

                try {
                    apIn.close();
                }
                catch (IOException ioe) {
                }
            }
            else {

                try {
                    apOut.close();
                }
                catch (IOException ioe) {
                }
            }

            apReaderWriter = null;

            return (false);
        }
        finally {
            releaseWriteLock();
        }
        return (retv);
    }

    // open file using apdio reader
    public boolean openFile(Reader r,
        boolean doClear) {

        // initialize input file
        MetronInputFile apIn = null;
        boolean retv = false;

        acquireWriteLock(false);

        // The previous file is always closed, even when opening the new reader fails.
        closeFile();

        try {
            apIn = new MetronFileReader(Magic.PROD_FAA,
                Magic.MAGIC_FLIGHTS,
                r,
                true);
            retv = true;
        }
        catch (Exception e) {
            SysInfo.logEvent(128,
                "Failed to open airport data file: " +
                e);
        }

        try {

            if (retv) {

                // create read/write reader
                apReaderWriter = new AirportReaderWriter(this,
                    apIn);

                // set version number
                versionNumber = apIn.getVersionNumber();

                // clear internal data if requested
                if (doClear) clrData();

                synchronized (firstUpdate) {
                    SysInfo.logEvent(4,
                        "file opened successfully; " +
                        "firstUpdate = " + firstUpdate);
                }
            }
        }
        catch (Throwable t) {

            SysInfo.logEvent(128,
                "Error (" + t + ") creating airport reader");

            try {
                apIn.close();
            }
            catch (IOException ioe) {
            }
            apReaderWriter = null;

            return (false);
        }
        finally {
            releaseWriteLock();
        }
        return (retv);
    }

    // Read specified AirportDataFile
    public boolean readAscii() {
        synchronized (firstUpdate) {
            return (readAscii(firstUpdate));
        }
    }

    // Read specified AirportDataFile
    public boolean readAscii(FlightTime reqDataTime) {

        boolean result = false;

        // test if requested time is prior to first segment
        synchronized (firstUpdate) {
            if (!reqDataTime.isBadFT() &&
                reqDataTime.before(firstUpdate)) {
                SysInfo.logEvent(4,
                    "Req time before first update - return now..");
                return (true);
            }
        }

        acquireWriteLock();

        try {

            // Returns false before any file has been opened with openFile.
            if (apReaderWriter == null) {
                SysInfo.logEvent(128,
                    elementName + ": Attempting to read file before being opened.");
                return (result);
            }
            return (apReaderWriter.readAscii(reqDataTime));
        }
        catch (Throwable t) {
            synchronized (updateTime) {
                SysInfo.logEvent(128,
                    elementName +
                    ": Caught " + t +
                    " while reading " + updateTime + " update");
                result = false;
            }
        }
        finally {
            releaseWriteLock();
        }

        return (result);
    }

    // write all arrival/fixes to output file(s)
    public boolean writeAscii() {

        boolean result = false;

        try {
            acquireReadLock();

            if (apReaderWriter == null) {
                SysInfo.logEvent(128,
                    elementName + " Attempting to write file before being opened.");
            }
            else {
                result = apReaderWriter.writeAscii();
            }
        }
        catch (Throwable t) {
            SysInfo.logEvent(128,
                elementName + ": Caught " + t + "while writing");
        }
        finally {
            releaseReadLock();
        }

        return (result);
    }

    public boolean writePrunedUpdate(String baseDir,
        String fileName) {

        if (openFile(baseDir,
            fileName,
            false,
            true) == false) {
            return (false);
        }

        acquireWriteLock(false);

        FlightQueue reservedDrpArrFltQ = drpArrFltQ;
        FlightQueue reservedDrpDepFltQ = drpDepFltQ;
        // The live dropped queues are swapped for copies so pruning and writing never alter them;
        // the finally block restores the originals and the read-only flag even if writing throws.
        drpArrFltQ = new FlightQueue(drpArrFltQ);
        drpDepFltQ = new FlightQueue(drpDepFltQ);
        boolean reservedIsReadOnlyFlag = isReadOnly;
        boolean retv = false;

        try {
            // The read-only flag is cleared only for the duration of this write and restored
            // afterwards.
            isReadOnly = false;
            pruneDrpFltQ();
            retv = writeAscii();
            closeFile();
        }
        finally {
            drpArrFltQ = reservedDrpArrFltQ;
            drpDepFltQ = reservedDrpDepFltQ;
            isReadOnly = reservedIsReadOnlyFlag;
            releaseWriteLock();
        }

        return (retv);
    }

    public boolean updateAirport(Airport a) {

        if (!(elementName.equals(a.getElementName()))) {
            SysInfo.logEvent(128,
                elementName + ": Airport name in message doesn't match!");
            return (false);
        }

        copyFields(
            a,
            true);

        return (true);
    }

    // update an airport using a FSM message
    // this can be a a ADL message as a String (or byte array)
    // containing the file name, or an airport data record
    // containing the delta
    public boolean updateAirport(FSMMessage m) {

        // retrieve data field
        // if it is an Airport object,
	// update directly, otherwise
        // if it is a string or byte array,
	// retrieve a file name from it an
        // perform an ADL.  If it is
        // anything else, return false
        Object obj = m.getData();

        // this is an airport do delta processing
        if (obj instanceof Airport) {

	        // copy from ADP (cast to Airport)
            Airport a = (Airport) obj;

            if (!(getElementName().equals(a.getElementName()))) {
                SysInfo.logEvent(128,
                    elementName + ": Airport name in message doesn't match!");
                return (false);
            }

            copyFields(
                (Airport) obj,
                true);

        }

        // Do an ADL
        else if (obj instanceof String || obj instanceof byte[]) {

            // tokenize object
            StringTokenizer st = new StringTokenizer(m.getDataAsString());

            // get message ID and make sure that the
            // airport name in the message matches the
            // airport name in this ARRIVAL_AIRPORT
            // object.
            st.nextToken();
            if (!(getElementName().equals(st.nextToken()))) {
                SysInfo.logEvent(128,
                    elementName + ": Airport name in ADL message doesn't match!");
                return (false);
            }

            // retrieve the file name and send to ADL
            String airportDataFile = st.nextToken();

            SysInfo.logEvent(2,
                "New ADL: " + airportDataFile);

            // cleans the airport structure to
            // avoid old parameters
            clrParams();

            // perform the update
            if (!openFile(airportDataFile,
                null,
                true)) {

                SysInfo.logEvent(128,
                    elementName + ": Could not open ADL file: " + airportDataFile);
                return (false);
            }

            try {
                if (!readAscii()) {
                    SysInfo.logEvent(128,
                        elementName + ": Error reading ADL file: " + airportDataFile);
                    return (false);
                }
            }
            finally {
                // The file is closed whether or not the read succeeds.
                closeFile();
            }
        }
        else {
            // return false with no error recorded -- not our type of message.
            return (false);
        }

        // successful update
        return (true);
    }

    @SuppressWarnings("all")
	public AirportReaderWriter getApReaderWriter() {
        acquireReadLock();
        AirportReaderWriter l = apReaderWriter;
        releaseReadLock();
        return l;
    }

    /**
     * Coupling (from AirportReaderWriter) and decoupling (from Airport) of
     * readers/writers
     * 
     */
    public void switchApReaderWriter(Airport a) {

        // replace case
        if (a == null) {
            acquireWriteLock();
            apReaderWriter = null;
            releaseWriteLock();
        }
        // decouple case
        else {
            acquireWriteLock();
            apReaderWriter = a.getApReaderWriter();
            releaseWriteLock();
            // Runs outside this airport's lock; the reader/writer is pointed at this airport
            // before the source airport loses its reference to it.
            apReaderWriter.updateAirport(this);
            a.acquireWriteLock();
            a.apReaderWriter = null;
            a.releaseWriteLock();
        }
    }

    /**
     * Generate delta airport representing differences between argument and this.
     * 
     * @param dataAirport source of airport delta
     * @return a delta airport, or <code>null</code> if elements in airport are
     *         invalid or up to date
     */
    public Airport generateDelta(Airport dataAirport) {

        Airport a = null;

        acquireReadLock();
        dataAirport.acquireReadLock();

        try {

            // check that data for correct airport
            if (!dataAirport.getElementName().equals(elementName)) {
                SysInfo.logEvent(128,
                    "No delta airport generated: " +
                    elementName + "!=" + dataAirport.getElementName());
                return (null);
            }

            // don't continue if the update time is bad
            FlightTime newUpdateTime = dataAirport.getUpdateTime();

            if (newUpdateTime.isBadFT()) {
                SysInfo.logEvent(128,
                    "No delta airport generated: " +
                    "Update time = BAD_FLIGHT_TIME");
                return (null);
            }

            // don't continue if this update time is not later than current update
            // time
            synchronized (updateTime) {
                // Only a strictly later update time produces a delta; an equal time is treated as
                // up to date.
                if (newUpdateTime.getTimeInMillis() <= updateTime.getTimeInMillis()) {
                    SysInfo.logEvent(64,
                        "No delta airport generated: " +
                        "Update time: " + newUpdateTime + " is not later than " + updateTime);
                    return (null);
                }
            }

            // set delta flag
            a = new Airport(
                elementName,
                true);

            // set version number
            a.versionNumber = dataAirport.versionNumber;

            // generate airport variables
            a.setUpdateTime(newUpdateTime);

            a.setFirstUpdate(newUpdateTime);

            a.setYear(newUpdateTime.get(Calendar.YEAR));
            // Calendar months run 0 to 11, so 1 is added to store 1 to 12.
            a.setMonth(newUpdateTime.get(Calendar.MONTH) + 1); // adjust for 0-11 month basis
            a.setDay(newUpdateTime.get(Calendar.DAY_OF_MONTH));

            a.setAdlStartTime(dataAirport.getAdlStartTime());
            a.setAdlEndTime(dataAirport.getAdlEndTime());

            a.elementType = elementType;
            // A null definition in the data keeps this airport's definition; an equal one is not
            // copied.
            a.ctlProgram = dataAirport.ctlProgram;
            if (dataAirport.elementDef == null) {
                a.elementDef = elementDef;
            }
            else // redundant copy check to make sure it is not same
            if (!dataAirport.elementDef.equals(elementDef)) {
                a.elementDef = dataAirport.elementDef;
            }

            // process arrivals
            SysInfo.logEvent(4,
                elementName +
                ": Process New Arrival Data (" + dataAirport.getArrFltQ().numFlights() + " flights)");
            arrFltQ.generateDelta(dataAirport.getArrFltQ(), a.getArrFltQ(), a.getDrpArrFltQ());

            // process departures
            SysInfo.logEvent(4,
                elementName +
                ": Process New Departure Data (" + dataAirport.getDepFltQ().numFlights() + " flights)");
            depFltQ.generateDelta(dataAirport.getDepFltQ(), a.getDepFltQ(), a.getDrpDepFltQ());

            // unassigned slot list
            unassignedSlotList.generateDelta(dataAirport.unassignedSlotList, a.unassignedSlotList);

            // GDP parameters

            a.gdpParam.copyParam(dataAirport.gdpParam);

            // If same as prior params, make new params empty
            if ((dataAirport.getGdpParamFlag() != getGdpParamFlag())
                || (!dataAirport.getGdpParamActual().equals(getGdpParamActual()))
                || (!dataAirport.getGdpParamProposed().equals(getGdpParamProposed()))) {
            }
            else {
                a.setGdpParamFlag(ArrivalAirport.ParamType.NO_MOD);
                a.gdpParam.setActualParam("");
                a.gdpParam.setProposedParam("");
            }

            // FADT Parameters
            a.fadtParam.copyParam(dataAirport.fadtParam);
            // Total going from non-zero to zero ends the flood gate; a changed non-zero total
            // marks it ACTUAL.
            if ((getFadtTotal() != 0) && (dataAirport.getFadtTotal() == 0)) {
                // complete flood gate
                a.setFadtParamFlag(ArrivalAirport.FadtStat.TERMINATED);
                a.setFadtParam(ArrivalAirport.FadtStat.TERMINATED.toString() +
                    '\n');
            }
            else if ((dataAirport.getFadtTotal() != 0) &&
                (!(dataAirport.getFadtParam().equals(getFadtParam())))) {
                // partial flood gate
                a.setFadtParamFlag(ArrivalAirport.FadtStat.ACTUAL);
            }
            else {
                // no flood gate
                a.setFadtParamFlag(ArrivalAirport.FadtStat.NO_MOD);
            }

            // COMPRESSION PARAMETERS
            if ((dataAirport.getCompParamFlag() == getCompParamFlag()) &&
                (dataAirport.getCompParam().equals(getCompParam()))) {
                a.setCompParamFlag(ArrivalAirport.ParamType.NO_MOD);
            }
            else if ((dataAirport.getGdpParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                getGdpParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                !(dataAirport.getGdpParamProposed().equals(getGdpParamProposed()))) && (
                getCompParamFlag() == ArrivalAirport.ParamType.PROPOSED)) {
                a.setCompParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else if ((dataAirport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                !(dataAirport.getGdpParamActual().equals(getGdpParamActual()))) && (
                getCompParamFlag() == ArrivalAirport.ParamType.ACTUAL)) {
                a.setCompParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else if ((dataAirport.getGsParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                getGsParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                !(dataAirport.getGsParamProposed().equals(getGsParamProposed()))) && (
                getCompParamFlag() == ArrivalAirport.ParamType.PROPOSED)) {
                a.setCompParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else if ((dataAirport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) &&
                (!(dataAirport.getGsParamActual().equals(getGsParamActual()))) &&
                (getCompParamFlag() == ArrivalAirport.ParamType.ACTUAL)) {
                a.setCompParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else {
                a.setCompParamFlag(dataAirport.getCompParamFlag());
                a.setCompParam(dataAirport.getCompParam());
            }

            // BLANKET PARAMETERS
            if ((dataAirport.getBlanketParamFlag() == getBlanketParamFlag()) &&
                (dataAirport.getBlanketParam().equals(getBlanketParam()))) {
                a.setBlanketParamFlag(ArrivalAirport.ParamType.NO_MOD);
            }
            else if ((dataAirport.getGdpParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                getGdpParamFlag() == ArrivalAirport.ParamType.PROPOSED) &&
                (!(dataAirport.getGdpParamProposed().equals(getGdpParamProposed()))) &&
                (getBlanketParamFlag() == ArrivalAirport.ParamType.PROPOSED)) {
                a.setBlanketParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else if ((dataAirport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                !(dataAirport.getGdpParamActual().equals(getGdpParamActual()))) && (
                getBlanketParamFlag() == ArrivalAirport.ParamType.ACTUAL)) {
                a.setBlanketParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else if ((dataAirport.getGsParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                getGsParamFlag() == ArrivalAirport.ParamType.PROPOSED) && (
                !(dataAirport.getGsParamProposed().equals(getGsParamProposed()))) && (
                getBlanketParamFlag() == ArrivalAirport.ParamType.PROPOSED)) {
                a.setBlanketParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else if ((dataAirport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL) && (
                !(dataAirport.getGsParamActual().equals(getGsParamActual()))) && (
                getBlanketParamFlag() == ArrivalAirport.ParamType.ACTUAL)) {
                a.setBlanketParamFlag(ArrivalAirport.ParamType.TERMINATED);
            }
            else {
                a.setBlanketParamFlag(dataAirport.getBlanketParamFlag());
                a.setBlanketParam(dataAirport.getBlanketParam());
            }

            // GROUND STOP PARAMETERS
            a.setGsProposedStartTime(dataAirport.getGsProposedStartTimeInMillis());
            a.setGsActualStartTime(dataAirport.getGsActualStartTimeInMillis());
            a.setGsProposedEndTime(dataAirport.getGsProposedEndTimeInMillis());
            a.setGsActualEndTime(dataAirport.getGsActualEndTimeInMillis());

            if ((dataAirport.getGsParamFlag() == getGsParamFlag()) &&
                (dataAirport.getGsParamProposed().equals(getGsParamProposed())) &&
                (dataAirport.getGsParamActual().equals(getGsParamActual())))
            {
                a.setGsParamFlag(ArrivalAirport.ParamType.NO_MOD);
            }
            else {
                a.setGsParamFlag(dataAirport.getGsParamFlag());
                a.setGsParamProposed(dataAirport.getGsParamProposed());
                a.setGsParamActual(dataAirport.getGsParamActual());
            }

            // CTOP PARAMETERS
            a.setCtopProposedStartTime(dataAirport.getCtopProposedStartTimeInMillis());
            a.setCtopActualStartTime(dataAirport.getCtopActualStartTimeInMillis());
            a.setCtopProposedEndTime(dataAirport.getCtopProposedEndTimeInMillis());
            a.setCtopActualEndTime(dataAirport.getCtopActualEndTimeInMillis());

            if ((dataAirport.getCtopParamFlag() == getCtopParamFlag()) &&
                (dataAirport.getCtopParamProposed().equals(getCtopParamProposed())) &&
                (dataAirport.getCtopParamActual().equals(getCtopParamActual())))
            {
                a.setCtopParamFlag(ArrivalAirport.ParamType.NO_MOD);
            }
            else {
                a.setCtopParamFlag(dataAirport.getCtopParamFlag());
                a.setCtopParamProposed(dataAirport.getCtopParamProposed());
                a.setCtopParamActual(dataAirport.getCtopParamActual());
            }

            // ADDITIONAL CONSTRAINTS
            if ((getSubFlag() == dataAirport.getSubFlag()) &&
                (getScsFlag() == dataAirport.getScsFlag()) &&
                (getAdptFlag() == dataAirport.getAdptFlag())) {
                a.setSubFlagChanged(false);
            }
            else {
                a.setSubFlagChanged(true);
            }

            a.setSubFlag(dataAirport.getSubFlag());
            a.setScsFlag(dataAirport.getScsFlag());
            a.setAdptFlag(dataAirport.getAdptFlag());

         a.noBridgeCarriers.addAll(dataAirport.noBridgeCarriers);

            // SET METAR and TAF only if they have changed
            if (!dataAirport.getMetar().equals(getMetar()))
                a.setMetar(dataAirport.getMetar());
            if (!dataAirport.getTaf().equals(getTaf()))
                a.setTaf(dataAirport.getTaf());

            a.setAfixInfoLine(dataAirport.getAfixInfoLine());
            a.setDfixInfoLine(dataAirport.getDfixInfoLine());

            // copy airport acceptance rates from data airport
            a.copyRates(dataAirport);

        }
        finally {
            releaseReadLock();
            dataAirport.releaseReadLock();
        }

        return (a);
    }

    /**
     * Prune dropped records more than one hour older than the update time.
     */
    public void pruneDrpFltQ() {
        Iterator<FSMFlightRecord> it;

        acquireWriteLock();
        try {

			// get time one hour prior to update
            FlightTime ft = getUpdateTime();
            // Cut-off is one hour before the update time with seconds and milliseconds zeroed,
            // e.g. update 14:25:40 gives 13:25:00.
            ft.add(Calendar.HOUR_OF_DAY, -1);
            ft.set(Calendar.SECOND, 0);
            ft.set(Calendar.MILLISECOND, 0);
            long prunedTimeInMillis = ft.getTimeInMillis();

	    // remove flights on dropped departure queue
            // that are out-of-date (i.e. ETD is less
            // than pruned time)
            it = drpDepFltQ.getFlightIterator();
            while (it.hasNext()) {

		    if (it.next().getETDInMillis() < prunedTimeInMillis) {
                    it.remove();
                }
            }

            // remove flights on dropped arrival queue
            // (and from the OS queue)
            // that are out-of-date (i.e. ETA (ENTRY for
            // airspace) is less than pruned time)
            it = drpArrFltQ.getFlightIterator();
            while (it.hasNext()) {

                FSMFlightRecord r = it.next();

                // Airspace elements use the entry time in place of the arrival time; pruned
                // arrivals are also removed from the OS queue.
                if ((isAirspace() ? r.getENTRYInMillis() : r.getETAInMillis()) < prunedTimeInMillis) {
                    it.remove();
                    osFltQ.removeFlight(r);
                }
            }
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * Reset airport, clear parameter and data.
     * 
     */
    public void resetAirport() {

        acquireWriteLock();
        try {

            // Assumes a file is open; rewinding is tried first, and the file is reopened by path
            // if that fails or is unsupported.
            if (apReaderWriter.canRewind()) {
                try {
                    apReaderWriter.rewind();
                }
                catch (IOException ioe) {
                    closeFile();
                    openFile(
                        airportDataFile,
                        null,
                        true);
                }
            }
            else {
            	// brute force method to re-read file
            	closeFile();
            	openFile(
                    airportDataFile,
                    null,
                    true);
            }

	    // clear old data
            clrData();

	    // clear old parameters
            clrParams();
        }
        finally {
            releaseWriteLock();
        }
    }

    // readObject: Used by Object Input Stream to finish deserialization;
    // transient fields are reset
    @SuppressWarnings("all")
	private void readObject(ObjectInputStream aStream)
	throws IOException, ClassNotFoundException {

        aStream.defaultReadObject();

	// set airportDataFile & apReaderWriter
        // to null
        apReaderWriter = null;
        airportDataFile = null;
    }
}
