package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.io.Magic;
import com.misarel.fsm.lib.io.MetronFileReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds a process-wide airport database that is replaced as a whole on reload, while FCAs are
 * added and removed in place under the fcaQ lock.
 */
public class AirportInfoDB implements Serializable
{
	public final static int MAX_NAME_LEN = 6;

	public static final long serialVersionUID = 8210033526067399392L;
    // Made unmodifiable once the airport files have been read.
	private Map<String, AirportInfo> airportQ = new HashMap<String, AirportInfo>();
	private final Map<String, FcaInfo> fcaQ = new HashMap<String, FcaInfo>();

	private static AirportInfoDB FAID = null;

    public static synchronized AirportInfoDB instance()
	{
		return FAID;
	}
	
	/**
	 * The ".local" file is read first and its result is ignored, so a missing local file is
	 * allowed; entries in the main file with the same name replace the local ones. Returns false,
	 * and keeps the current instance, when the main file fails.
	 */
	public static boolean createInfoDB(final String airportFileName)
	{
		final AirportInfoDB faid = new AirportInfoDB();
		
		final String localAirportFileName = airportFileName + ".local";
		SysInfo.logEvent(2, "Reading local airports file: " + localAirportFileName);
		faid.readAirportFile(localAirportFileName);
		
		SysInfo.logEvent(2, "Reading airports file: " + airportFileName);
		final boolean success = faid.readAirportFile(airportFileName);
		if (success) {
			// After this point airportQ is never modified, which is why reading it needs no lock.
			faid.airportQ = Collections.unmodifiableMap(faid.airportQ);
			
			// FCAs and controlled element info live only in memory, so they are copied from the
			// old instance; airports missing from the new file lose their info.
			if (FAID != null) {
				// Carry state over from the previous instance under the class lock.
				synchronized(AirportInfoDB.class) {
				
					// Preserve any old fcaInfo
					synchronized(FAID.fcaQ) {
						faid.fcaQ.putAll(FAID.fcaQ);
					}
					
					// Preserve ControlledElement info
					for (Iterator it = FAID.airportQ.entrySet().iterator();  it.hasNext();)
					{
						Map.Entry entry = (Map.Entry)it.next();
						AirportInfo newAirInfo = faid.getAirportInfo((String)entry.getKey());
						if (newAirInfo != null) 
							newAirInfo.setCtlInfo(((AirportInfo)entry.getValue()).getCtlInfo());
					}
				}
			}
			// The new instance is published only after it is fully built, so callers of instance()
			// never see a partly loaded database.
			setInfoDB(faid);
		}
		return success;
	}

	public static synchronized void setInfoDB(AirportInfoDB faid)
	{
		FAID = faid;
	}
	
	/**
	 * Accepts a bare ID or a file path, e.g. "data/kbos.arr.dat" gives "KBOS" when "ARR" is a
	 * known element type suffix. Throws NoSuchElementException when the ID is longer than
	 * MAX_NAME_LEN or, if checkExist is set, when it is not known.
	 */
	public static String validateAirport(String arg, boolean checkExist) throws NoSuchElementException
	{
		int arglen = arg.length();
		int lastDirSep = arg.lastIndexOf("/") + 1;
		if (lastDirSep == 0) {
			lastDirSep = arg.lastIndexOf("\\") + 1;
		}
		
		// ".dat.gz" does not end with ".dat", so the two suffixes cannot both match.
		if (arg.endsWith(".dat")) {
			// Chop off ".dat" that could be from given file name
			arglen -= 4;
		}
		else if (arg.endsWith(".dat.gz")) {
			// Chop off ".dat.gz" that could be from given file name
			arglen -= 7;
		}
		
		String targetAirport = arg.substring(lastDirSep, arglen).toUpperCase();
		int periodPos = targetAirport.lastIndexOf('.');
		if (periodPos != -1) {
			if (ArrivalAirport.ElementType.getElementType(targetAirport.substring(periodPos+1)) != ArrivalAirport.ElementType.NONE) {
				// There's a suffix. Remove it.
				targetAirport = targetAirport.substring(0, periodPos);
			}
		}
		
		if (targetAirport.length() > AirportInfoDB.MAX_NAME_LEN) {
			throw new NoSuchElementException("Invalid ID: Is greater than " + AirportInfoDB.MAX_NAME_LEN + " letters: " + targetAirport);
		}
		// Needs a database already created by createInfoDB when checkExist is true, because FAID
		// is read directly here.
		if (checkExist && FAID.getAirportInfo(targetAirport) == null) {
			throw new NoSuchElementException("Can't find airport " + targetAirport);
		}
		return targetAirport;
	}
	
	/**
	 * Tests the name to see if it is the name of a flow constrained area.
	 * @param name The name.
	 * @return <code>true</code> if this is the name of a flow constrained area, <code>false</code> otherwise.
	 */
	public static boolean isFCAname(String name)
	{
		return (name.startsWith("FCA") || name.startsWith("FEA"));
	}
	
	private AirportInfoDB() {}

	// Returns number of airportInfo entries in the database
	public int numAirports()
	{
		return airportQ.size();		// Does not need to be synchronized
	}
	
	public int numFcas()
	{
		synchronized(fcaQ) {
			return fcaQ.size();
		}
	}
	
	/**
	 * Looks in airports first, then FCAs; an unknown name starting with "FCA" or "FEA" gets a new
	 * FcaInfo that is not stored in fcaQ.
	 */
	public AirportInfo getAirportInfo(String airportName)
	{
    	AirportInfo airInfo = airportQ.get(airportName);
		if (airInfo == null) {
			airInfo = getFcaInfo(airportName);
			if (airInfo == null && isFCAname(airportName)) {
				// Program from broadcast msg, for now assume it is an FCA
				airInfo = new FcaInfo(airportName);
			}
		}
    	return airInfo;
	}

	public FcaInfo getFcaInfo(final String fcaName)
	{
		final FcaInfo fcaInfo;
		synchronized(fcaQ) {
			fcaInfo = fcaQ.get(fcaName);
		}
		return fcaInfo;
	}
	
	public SortedSet<String> getAirportList()
	{
		return new TreeSet<String>(airportQ.keySet());
	}

	public SortedSet<String> getFcaList()
	{
		synchronized(fcaQ) {
			return new TreeSet<String>(fcaQ.keySet());
		}
	}

	/**
	 * Returns a new set each call, so callers may change it freely.
	 */
	public SortedSet<String> getElementList()
	{
		SortedSet<String> elementList = getAirportList();
		elementList.addAll(getFcaList());
		return elementList;
	}
	
	public boolean isFCA(String elemName)
	{
        boolean isFCA = false;
		synchronized(fcaQ) {
	        isFCA = fcaQ.containsKey(elemName);
        }
        if (!isFCA) {
        	// Check name
        	isFCA = isFCAname(elemName);
        }
        return isFCA;
	}
	
	/**
	 * Returns true only when the element was found and its info differs from what is stored; a
	 * null element or unknown name is ignored.
	 */
	public boolean updateCtlInfo(ControlledElement ce)
	{
		boolean ceSet=false;
		if (ce!=null) {
			String elemName = ce.getElementName().toUpperCase();
			final AirportInfo ai;
			// Airports go through getAirportInfo, which can return a temporary FcaInfo for
			// FCA-like names, so a value set on it is not kept.
			if (ce.getElementType() == ArrivalAirport.ElementType.APT) {
				ai = getAirportInfo(elemName);
			}
			else {
				ai = getFcaInfo(elemName);
			}
			if (ai!=null && !ce.equals(ai.getCtlInfo())) {
				ai.setCtlInfo(ce);
				ceSet = true;
			}
		}
		return ceSet;
	}
	
	public boolean addFCA(ElementDefinition fca)
	{
		boolean fcaAdded=false;
		synchronized(fcaQ) {
			String fcaElemName = fca.getElementName();
			FcaInfo fcaInfo = fcaQ.get(fcaElemName);
			FcaInfo newInfo = new FcaInfo(fca);
			// Replaces an existing entry only when the new definition differs, so the return value
			// tells whether anything changed.
			if (!newInfo.equals(fcaInfo)) {
				fcaAdded=true;
				fcaQ.put(fcaElemName, newInfo);
			}
		}
		return fcaAdded;
	}
	
	/**
	 * Remove an FCA from the list.
	 * @param fcaName The name of the FCA
	 */
	public void removeFCA(String fcaName) throws IllegalArgumentException
	{
		synchronized(fcaQ) {
			fcaQ.remove(fcaName);
		}
	}

	/**
	 * Removes all expired FCAs.
	 * @return <code>true</code> if some FCAs were removed, <code>false</code> otherwise.
	 */
	public boolean removeExpiredFCAs()
	{
		boolean removed = false;
		final long currTime = FlightTime.currentTimeMillis();
		synchronized(fcaQ) {
			for (Iterator it = fcaQ.values().iterator();  it.hasNext();) {
				FcaInfo fcaInfo = (FcaInfo)it.next();
				
				ElementDefinition fca = fcaInfo.getElementDef();
				// An FCA without a definition is treated as expired; removal goes through the
				// iterator to avoid a ConcurrentModificationException.
				if (fca==null || fca.getEndTime()<currTime) {
					// Remove FCA
					it.remove();
					removed = true;
				}
			}
		}
		return removed;
	}
	
	/**
	 * Checks whether an FCA other than the one passed in has an active program.
	 * @param programToExcl The name of the FCA to exclude 
	 * @return <code>true</code> if another FCA has an active program.
	 */
	public boolean hasOtherActiveAFP(String programToExcl)
	{
		boolean otrAfpExists=false;
		synchronized(fcaQ) {
			for (Iterator iter = fcaQ.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String fcaName = (String) entry.getKey();
				FcaInfo fcaObj = (FcaInfo) entry.getValue();
				ControlledElement ce = fcaObj.getCtlInfo();
				// The name comparison ignores case, so the excluded FCA matches whatever case the
				// caller uses.
				if (ce!=null && ce.hasActiveProgram() && !fcaName.equalsIgnoreCase(programToExcl)) {
					otrAfpExists=true;
					break; // exit iteration
				}
			}
		}
		return otrAfpExists;
	}
	
	private boolean readAirportFile(String fileName)
	{
		boolean success = false;
		int count = 0;
		try
		{
			// Open FAID data file
			MetronFileReader reader = new MetronFileReader(Magic.PROD_FAA, Magic.MAGIC_AIRPORT_LIST, fileName, true);
			String curToken;
			// Reading stops at end of file or at the END_AIRPORTS marker. Each record is name,
			// center, AAR, latitude and longitude, and the rest of the line is skipped.
			while (((curToken = reader.readToken()) != null) && !curToken.equals("END_AIRPORTS"))
			{
				String name = curToken;
				final String center = reader.readToken();
				// A non-numeric field throws NumberFormatException, which ends the read with
				// false; airports read before it stay in airportQ.
				final int recAAR = Integer.parseInt(reader.readToken());
				final float lat = Float.valueOf(reader.readToken());
				final float lon = Float.valueOf(reader.readToken());
				AirportInfo airportInfo = new AirportInfo(name, center, recAAR, lat, lon);
				reader.skipToEOL();
				airportQ.put(name, airportInfo);
				count ++;
			}
			
			SysInfo.logEvent(2, "Read " + count + " airports.");

			success = true;
		}
		catch (FileNotFoundException e) {
			SysInfo.logEvent(128, "Failed to acces airport data file:\n" + fileName + '\n' + e);
		}
		catch (NumberFormatException e) {
			SysInfo.logEvent(128, "Can't parse value in airport data file:\n" + fileName + '\n' + e);
		}
		catch (IOException e) {
        	SysInfo.logEvent(128, "Error reading airport data file:\n" + fileName + '\n' + e);
		}
		
		return success;
	}
	
	// Serialize while holding the fcaQ lock, since fcaQ may be modified concurrently.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
    	synchronized(fcaQ) {
    		out.defaultWriteObject();
    	}
    }
}
