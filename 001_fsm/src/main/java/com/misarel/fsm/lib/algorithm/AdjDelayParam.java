package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdjDelayParam 
extends BaseParam 
implements HelperData
{
//
//--------------------------------------------------------------------------- DATA
//
	private static final long serialVersionUID = 6503981717547658583L;
	
	// tags
	protected static String ADJUSTING_TIME_TAG = "aMin";
	protected static String PLUS_TIME_TAG = "plusTime";	
	protected static String EXEMPT_TIME_TAG = "exemptTime";
    protected static String EQUIPMENT_TYPE_TAG = "eqType";
    protected static String INCLUDED_ARRIVAL_FIXES_TAG = "inArrFix";
    protected static String INCLUDED_CARRIERS_TAG = "inCarrier";
    protected static String EXEMPTED_FLIGHTS_TAG = "exptFlights";
    protected static String INCLUDED_AIRPORTS_TAG = "inAirports";
    protected static String INCLUDED_AIRPORTS_KEYWORD_TAG = "inAirportKeyword";
    protected static String IF_DISTANCE_KEYWORD_TAG = "ifDistanceKeyword";
    protected static String EXEMPTED_AIRPORTS_TAG = "exptAirports";
    protected static String INCLUDED_CENTERS_TAG = "inCenters";
    protected static String EXEMPTED_CENTERS_TAG = "exptCenters";
    protected static String INCLUDED_CENTERS_KEYWORD_TAG = "ctrKeyword";

    /** The exemption list of scheduling user categories. */
    private Collection<String> exemptSchedUser;

	protected static String EXEMPT_CATEGORIES_TAG = "exemptSchedUser";
    protected static String IS_POWER_RUN_TAG = "isPower";
    
    // static data
    public static String ROOT_TAG = "Blanket_Parameters";
    public static String PURGE_ROOT_TAG = "Purge_Parameters";  //agdp purge

    private static final String TMF_CNX = "MMddHHmmss"; //agdp purge
    
    public static final String START_BKT_PARAMS = "START_BKT_PARAMS";
    public static final String END_BKT_PARAMS = "END_BKT_PARAMS";
    public static final String PGM_TERMINATED = "PGM_TERMINATED";
    
    /** Keyword for ADJ program. */
    protected static final String ADJUST_MINUTE = "ADJUST_MINUTE";

    // instance data
    private int aMin;
    private int eqType;
    private String inArrFix;
    private String inCarrier;
    private Collection<String> exptFlights;
    private String inAirportKeyword;
    private String ifDistanceKeyword; // distance based exemption
	private String ctrKeyword;
    private Collection<String> inAirports;
    private Collection<String> exptAirports;
    private Collection<String> ifDistanceAirports; // if-distance airports
    private Collection<String> inCenters;
    private Collection<String> exptCenters;
    private int mDistance;              // exempt TRACON distance
    
//
//--------------------------------------------------------------------------- CONSTRUCTOR
//
    /**
     * Create AdjDelayParam
     */
    public AdjDelayParam(){}

    /**
     * Create a AdjDelayParam.
     */
    public AdjDelayParam(String programType)
    {
		super(programType);
    }
    
    /**
     * Create a AdjDelayParam by airport.
     */
    public AdjDelayParam(ArrivalAirport airport)
    {
		super(airport);
    }

    /**
      * Create a AdjDelayParam loading data from xml element.
      */
    public AdjDelayParam(Element param, FlightTime refTime)
    {
    	super(param, refTime);
    }

   /**
     * Create a AdjDelayParam with ARP parameters and a program action type.
     */
    public AdjDelayParam(String aprName, FlightTime arpStartTime, 
    		String aprType, FlightTime issuedTime, ArrivalAirport.ParamType airportType)
    {
        this(aprName, arpStartTime, aprType, issuedTime);
        setProgramActionType(airportType);
    }
    
    /**
     * Create a AdjDelayParam with ARP parameters.
     */
    public AdjDelayParam(String aprName, FlightTime arpStartTime, 
    		String aprType, FlightTime issuedTime)
    {
		super(aprName, arpStartTime, aprType, issuedTime);
    }
//
//--------------------------------------------------------------------------- BASIC ACCESS
//
    /**
     * Return a list of the exempted schedule user. 
     */
    public Collection<String> getExemptSchedUser() { return new ArrayList<String>(exemptSchedUser); }

    /**
     * Set the list of the exempted schedule user to the given.
     */
    public void setExemptSchedUser(Collection<String> users) {
        // A null argument empties the list rather than leaving it unchanged.
        exemptSchedUser.clear();
        if (users != null)
            exemptSchedUser.addAll(users);
    }

    
    /**
     * Set to adjust program.
     */
    public void setADJ()
    {
    	// ADJ is also the default set in init and marks an adjust program.
    	setOperationType(BaseModel.ADJ);
    }
   /**
    * Set to end immediately (cancel GDP)
    */
    public void setGDP_CNX()
    {
    	setOperationType(BaseModel.GDP_CNX);
    }
    /**
     * Set to end immediately (cancel Ground Stop)
     */
    public void setGS_CNX()
    {
    	setOperationType(BaseModel.GS_CNX);
    }
    /**
     * Set to end immediately (cancel program)
     */
    public void setCNX()
    {
    	setOperationType(BaseModel.CNX);
    }

    /** Get the Adjusting Time. */
    public int getAMin()
    {
	return aMin;
    }

     /**
      * Set Adjusting Time to the given.
      * @param minutes adjusting time in minutes.
      */
    public void setAMin(int minutes)
    {
	aMin = minutes;
    }

    /** Get G/S cancellation program plus time. */
    @Deprecated
    public int getGSPlusTime()
    {
        return getGSPurgePlusTime();
    }
    
    /** Set G/S cancellation program plus time. */
    @Deprecated
    public void setGSPlusTime(int c)
    {
        setGSPurgePlusTime(c);
    }
    
    /** Get taxi purge program plus time. */
    @Deprecated
    public int getTaxiPlusTime()
    {
        return getTaxiPurgePlusTime();
    }

    /** Set taxi purge program plus time. */
    @Deprecated
    public void setTaxiPlusTime(int s)
    {
        setTaxiPurgePlusTime(s);
    }

    /** Get the equipment qualifier type. */
    public int getEqType()
    {
	return eqType;
    }
    	
    /**
     * Set equipment qualifier type.
     * @param type the equipment qualifier type (See <tt>BaseModel</tt> for definition).
     */
    public void setEqType(int type)
    {
	eqType = type;
    }

    /**
     * Set equipment qualifier type.
     * @param type the equipment qualifier type (See <tt>BaseModel</tt> for definition).
     */
    public void setEqType(String type) {
        // The text is converted through BaseModel.getEqType, the same mapping loadElement uses.
        eqType = BaseModel.getEqType(type);
    }

    /** Get the Included Arrival fixes */
    public String getInArrFix()
    {
	return inArrFix;
    }
	
    /**
     * Set Included Arrival fixes.
     * @param fix arrival fixes strings.
     */
    public void setInArrFix(String fix)
    {
	inArrFix = fix;
    }

    /** Get the Included carriers. */
    public String getInCarrier()
    {
	return inCarrier;
    }

    public void setInCarrier(String carrier)
    {
	inCarrier = carrier;
    }


    /*---- agdp purge parameters ------*/
    
    /** 
     *  Getter and Setter for included airport keyword. 
     *  Void if included airports is set manually.
     */
    public String getIncludedAirportKeyword() {
    	return inAirportKeyword;
    }
    public void setIncludedAirportKeyword(String s) {
        inAirportKeyword = s;
    }
    
    public String getIfDistanceKeyword() {
    	return ifDistanceKeyword;
    }
    public void setIfDistanceKeyword(String s) {
    	ifDistanceKeyword = s;
    }
    
    /**
     * Getter and Setter for included centers' keyword. 
     * Void if included centers is set manually.
     */
    public String getIncludedCenterKeyword() {
    	return ctrKeyword;
    }
    
    public void setIncludedCenterKeyword(String s) {
    	ctrKeyword = s;
    }
    
    /** 
     * Getter for and Setter included centers. 
     */
    public Collection<String> getIncludedCenters() { 
    	return new ArrayList<String>(inCenters);
    }
    /**
     * Each center is followed by a space, so a non-empty result ends with a trailing space and an
     * empty list gives "".
     */
    public String getIncludedCentersString() {
    	StringBuffer buf = new StringBuffer();
    	for (String center : inCenters)
    		buf.append(center).append(' ');
    		return buf.toString();
    }
    /**
     * A null argument empties the list; otherwise the given entries are copied in, not the
     * collection itself.
     */
    public void setIncludedCenters(Collection<String> centers) {
        inCenters.clear();
        if (centers != null)
        	inCenters.addAll(centers);
    }

    
    /** 
     * Getter for and Setter of exempted center list. 
     */
    public Collection<String> getExemptedCenters(){ 
    	return new ArrayList<String>(exptCenters);
    }
    public void setExemptedCenters(Collection<String> centers){ 
        exptCenters.clear();
        if (centers != null)
            exptCenters.addAll(centers);
    }

    
    /** 
     * Getter for and Setter of included airport list. 
     */
    public Collection<String> getIncludedAirports() { 
    	return new ArrayList<String>(inAirports);
    }
    public String getIncludedAirportsString() {
    	StringBuffer buf = new StringBuffer();
    	for (String airport : inAirports)
    		buf.append(airport).append(' ');
    	return buf.toString();
    }
    public void setIncludedAirports(Collection<String> airports) {
        inAirports.clear();
        if (airports != null)
        	inAirports.addAll(airports);
    }

    /** Getter and Setter of exempted airport list. */
    public Collection<String> getExemptedAirports() { 
    	return new ArrayList<String>(exptAirports);
    }
    public String getExemptedAirportsString() {
    	StringBuffer buf = new StringBuffer();
    	for (String airport : exptAirports)
    		buf.append(airport).append(' ');
    	return buf.toString();
    }
    public void setExemptedAirports(Collection<String> airports) { 
        exptAirports.clear();
        if (airports != null)
        	exptAirports.addAll(airports);
    }

    /** Getter and Setter of if-distance airport list. */
    public Collection<String> getIfDistanceAirports() { 
    	return new ArrayList<String>(ifDistanceAirports);
    }
    public String getIfDistanceAirportsString() {
    	StringBuffer buf = new StringBuffer();
    	for (String airport : ifDistanceAirports)
    		buf.append(airport).append(' ');
    	return buf.toString();
    }
    public void setIfDistanceAirports(Collection<String> airports) { 
        ifDistanceAirports.clear();
        if (airports != null)
        	ifDistanceAirports.addAll(airports);
    }


    /**
     * Getter of exempted flights list. 
     */
    public Collection<String> getExemptedFlights() {
    	return new ArrayList<String>(exptFlights);
    }
    public String getExemptedFlightsString() {
    	StringBuffer buf = new StringBuffer();
    	for (String flight : exptFlights)
    		buf.append(flight).append(' ');
    	return buf.toString();
    }
    public void setExemptedFlights(Collection<String> flights) { 
        exptFlights.clear();
        if (flights != null)
        	exptFlights.addAll(flights);
    }

    /** Getter of exempted distance. */
    public int getExptDistance(){ return mDistance; }
  
    public void setExptDistance(int c) {
    	mDistance = c;
    	// A distance of zero turns distance-based exemption off, and any other value, including
    	// negative, turns it on.
    	setIsByDistance(!(mDistance == 0));
    }

        
 //
//--------------------------------------------------------------------------- OTHER ACCESS
//
    public Element getElement(Document doc)
    {
    	return getElement( doc, true);
    }
    
	public Element getElement(Document doc, boolean sequenceOrderRequired)
	{
		String amin;
		
		DOMUtils.ElementBuilder p = new DOMUtils.ElementBuilder(doc, getRootTag()); 
		
		// The base parameters are written first as a nested child, matching the "Base_Parameters"
		// branch in loadElement.
		p.child(super.getElement(doc, sequenceOrderRequired));

		amin = Integer.toString(getAMin());
		
		p.child(ADJUSTING_TIME_TAG, amin);
		
		p.child(PLUS_TIME_TAG, Integer.toString(getPlusTime()));
		p.child(EQUIPMENT_TYPE_TAG, BaseModel.getEqTypeString(getEqType()));
		
		p.child(INCLUDED_ARRIVAL_FIXES_TAG, getInArrFix());
		p.child(INCLUDED_CARRIERS_TAG, getInCarrier());
		p.child(EXEMPTED_FLIGHTS_TAG, getExemptedFlights());
		p.child(INCLUDED_AIRPORTS_TAG, getIncludedAirports());
		
		p.child(INCLUDED_AIRPORTS_KEYWORD_TAG, getIncludedAirportKeyword());
		p.child(IF_DISTANCE_KEYWORD_TAG, getIfDistanceKeyword());
		p.child(EXEMPTED_AIRPORTS_TAG, getExemptedAirports());
		
		p.child(INCLUDED_CENTERS_TAG, getIncludedCenters());
		p.child(INCLUDED_CENTERS_KEYWORD_TAG, getIncludedCenterKeyword());
		p.child(EXEMPTED_CENTERS_TAG, getExemptedCenters());
		
		p.child(EXEMPT_CATEGORIES_TAG, getExemptSchedUser());
		// Written as "y" or "n"; loadElement also accepts "true".
		p.child(IS_POWER_RUN_TAG, isPowerrun() ? "y" : "n");
		
		return p.getElement();
	}

	/**
	 * The root tag depends on the operation type at write time, so it must be set before
	 * getElement is called.
	 */
	public String getRootTag() {
		int opType = getOperationType();
		// GS_CNX and GDP_CNX are purge programs
		if (opType == BaseModel.GS_CNX || opType == BaseModel.GDP_CNX)
            return PURGE_ROOT_TAG;
        else
        	return ROOT_TAG;
	}
	
//--------------------------------------------------------------------------- CHECK VALIDITY
//
	
	public boolean checkValid(List<StringBuffer> rc)
	{

		// Every check runs even after one fails, so rc collects the messages from all failing
		// checks.
		boolean passed = true;

		if (!checkValidAirports( rc, exptAirports, inAirports))
    	{
    		passed = false;
    	}

		// The distance exemption settings are only validated when distance-based exemption is
		// active.
		if (isByDistance())
		{
    		if (!checkDistExemption( rc, ifDistanceAirports, exptCenters, inCenters))
    		{
    			passed = false;
    		}
		}

 		if (!checkExemptFlights( rc, exptFlights))
    	{
    		passed = false;
    	}

		return passed;
	}
	
	
	
//--------------------------------------------------------------------------- CHECK VALIDITY
//
	public List<StringBuffer> check4Warnings(ArrivalAirport airport)
	{
		// Not supported for this parameter type; calling either check4 method always throws.
		throw new UnsupportedOperationException();
	}
	
	public List<StringBuffer> check4Errors(ArrivalAirport airport)
	{
		throw new UnsupportedOperationException();
	}
	public BaseModel constructModelInstance(ArrivalAirport airport)
	{
		// The model keeps a reference to this parameter object rather than a copy.
		return new AdjDelay(airport, this);
	}

	
	/** Parse the ADJ program parameter tokens, passing others to the base class. */
    protected void parseParameterToken(String parameterToken, 
               String parameterSource, StringTokenizer parameterLine,
               StringTokenizer beginTokens, FlightTime referenceTime,String fileType)
	{					   
		// Program scope tokens are tried first; only when that parse declines the token are
		// ADJUST_MINUTE and then the base class tried.
		if (parseProgramScopeToken(parameterToken, parameterSource, parameterLine, this))
			return;

		if (parameterToken.equals(ADJUST_MINUTE))
		{
			// A missing value throws NoSuchElementException and a non-integer value throws
			// NumberFormatException; neither is caught here.
			setAMin(Integer.parseInt(parameterLine.nextToken()));
		}
		else
		{
			super.parseParameterToken(parameterToken, parameterSource, 
				parameterLine, beginTokens, referenceTime,fileType);
		}
	}
	
    /**
     * All collections are created here rather than at declaration; the setters and getters call
     * clear and copy on them and fail if init has not run first.
     */
    protected void init()
	{
		super.init();

        // exemptSchedUser must be non-null before setExemptSchedUser is called, since that method
        // clears it without a null check.
        exemptSchedUser = new ArrayList<String>();
	
		// ADJ
		aMin = 0;
		eqType = ALL;

		// "ALL" is the default for both included fixes and carriers, and "MANUAL" for the three
		// keywords.
		inArrFix = "ALL";
		inCarrier = "ALL";
		exptFlights = new ArrayList<String>();	//agdp purge out

		//agdp purge
		inAirportKeyword = "MANUAL";
		ifDistanceKeyword = "MANUAL";
		ctrKeyword = "MANUAL";
	
        inAirports = new ArrayList<String>();
        exptAirports = new ArrayList<String>();
        ifDistanceAirports = new ArrayList<String>();
        inCenters = new ArrayList<String>();
        exptCenters = new ArrayList<String>();
        mDistance = 0; //agdp purge
		
		// New parameters default to a plus time of 30 and operation type ADJ, the same value setADJ
		// uses.
		setPlusTime(30);
		
		setOperationType(BaseModel.ADJ);
	}
	
	public void loadElement(Element e) throws IllegalArgumentException
	{
		String tag;

		if (e == null){
			throw new IllegalArgumentException("AdjDelayParam.loadElement: element is null");
		}
			
		tag = e.getTagName();
		// Both root tags are accepted because getRootTag writes PURGE_ROOT_TAG for operation types
		// 9 and 10 and ROOT_TAG otherwise, so either form written by getElement can be read back.
		if (!tag.equals(ROOT_TAG) && !tag.equals(PURGE_ROOT_TAG)) {
			throw new IllegalArgumentException(
				"AdjDelayParam.loadElement: element is neither " + ROOT_TAG + " nor " + PURGE_ROOT_TAG);
		}

		// Children are applied in document order, so a later element of the same tag overwrites an
		// earlier one.
		for (Iterator<?> i = DOMUtils.childIterator(e); i.hasNext(); ) 
		{
			// The cast assumes DOMUtils.childIterator yields only Element children; any
			// unrecognised element name ends the load with an exception.
			Element ee = (Element) i.next();
			String tagName = ee.getTagName();
			
			try
			{
				if (tagName.equals("Base_Parameters")) {
					super.loadElement(ee);
				}
				else if (tagName.equals(ADJUSTING_TIME_TAG)) {
					int aMin = DOMUtils.getInt(ee);
					setAMin(aMin);
				}
				else if (tagName.equals(PLUS_TIME_TAG)) {
					int plusTime = DOMUtils.getInt(ee);
					setPlusTime(plusTime);
				}
				else if (tagName.equals(EXEMPT_TIME_TAG)) {
					// NOT USED
				}
				else if (tagName.equals(EQUIPMENT_TYPE_TAG)) {
					setEqType(BaseModel.getEqType(DOMUtils.getText(ee)));
				}
				else if (tagName.equals(INCLUDED_ARRIVAL_FIXES_TAG)) {
					setInArrFix(DOMUtils.getText(ee));
				}
				else if (tagName.equals(INCLUDED_CARRIERS_TAG)) {
					setInCarrier(DOMUtils.getText(ee));
				} 
				else if (tagName.equals(EXEMPTED_FLIGHTS_TAG)) {
					// Exempted flights pass through FlightRecord.stripCallSigns before storing, so
					// the loaded list may differ from the raw element text.
					setExemptedFlights(FlightRecord.stripCallSigns(getCollectionFromElement(ee)));
				} 
				else if (tagName.equals(INCLUDED_AIRPORTS_TAG)) {
					setIncludedAirports(getCollectionFromElement(ee));
				} 
				else if (tagName.equals(INCLUDED_AIRPORTS_KEYWORD_TAG)) {
					//agdp purge
					setIncludedAirportKeyword(DOMUtils.getText(ee));
				} 
				else if (tagName.equals(IF_DISTANCE_KEYWORD_TAG)) {
					//agdp purge
					setIfDistanceKeyword(DOMUtils.getText(ee));
				} 
				else if (tagName.equals(EXEMPTED_AIRPORTS_TAG)) {
					setExemptedAirports(getCollectionFromElement(ee));
				} 
				else if (tagName.equals(INCLUDED_CENTERS_TAG)) {
					setIncludedCenters(getCollectionFromElement(ee));
				} 
				else if (tagName.equals(INCLUDED_CENTERS_KEYWORD_TAG)) {
					//agdp purge
					setIncludedCenterKeyword(DOMUtils.getText(ee));
				}
				else if (tagName.equals(EXEMPTED_CENTERS_TAG)) {
					setExemptedCenters(getCollectionFromElement(ee));
				}
				else if (tagName.equals(AdjDelayParam.EXEMPT_CATEGORIES_TAG))
				{
			    	setExemptSchedUser(getCollectionFromElement( ee));
				}
				else if (tagName.equals(AdjDelayParam.IS_POWER_RUN_TAG))
				{
					// getElement writes "y"/"n"
					String power = DOMUtils.getText(ee);
					// getElement writes "y" or "n", and "true" is also taken as on; any other
					// text, including "n", clears the power-run flag.
					isPowerrun(power.equals("true") || power.equals("y"));
				}
				else
					throw new IllegalArgumentException(
										"AdjDelayParam.loadElement: unrecognized child element \"" 
										+ tagName + "\"");
			}	
			catch (java.lang.NumberFormatException ex)
			{
				// A malformed number in any child is rethrown as IllegalArgumentException naming
				// the tag and the offending text, so callers only need to catch one exception
				// type.
				throw new IllegalArgumentException( ": AdjDelayParam.loadElement: " + tagName + ": malformed number: \"" + DOMUtils.getText(ee) + "\": " + ex.toString());
			}
		}
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
        FlightTime refTime = new FlightTime(reportTime);

        int opType = getOperationType();
        // GS_CNX and GDP_CNX only report the termination time
        if (opType == BaseModel.GS_CNX || opType == BaseModel.GDP_CNX) {
            // For example a report time of 14 March 09:05:00 would print as "PGM_TERMINATED
            // 0314090500Z".
            buf.append(PGM_TERMINATED).append(' ').append(refTime.toString(TMF_CNX)).append("Z\n");
        }
		else {
            buf.append(START_BKT_PARAMS).append('\n');
            
			addCommonParamString(buf);
				
			addProgramScopeString(buf, this);
			
			buf.append(ADJUST_MINUTE).append(' ').append(aMin).append('\n');
			
			// Program statistics and OPSNET lines are only written once a model is attached.
			if (baseModel != null)
			{
				addProgStatsString(buf, baseModel.getCoverData());
				addOpsnetString(buf);
			}
			
			buf.append(END_BKT_PARAMS).append('\n');
		}

		return buf.toString();
	}
	
    //------------------------------------------------- CLONE
    /**
     * Create a copy of this AdjDelayParam instance.
     */
	public AdjDelayParam clone()
    {
        // The superclass clone copies references, so every collection is replaced with its own
        // list here; otherwise the copy and the original would share and mutate the same lists.
        AdjDelayParam p = (AdjDelayParam)super.clone();
        p.exemptSchedUser = new ArrayList<String>(this.exemptSchedUser);
        p.exptFlights = new ArrayList<String>(this.exptFlights);

			p.inAirports = new ArrayList<String>(this.inAirports);
			p.exptAirports = new ArrayList<String>(this.exptAirports);
			p.ifDistanceAirports = new ArrayList<String>(this.ifDistanceAirports);
			p.inCenters = new ArrayList<String>(this.inCenters);
			p.exptCenters = new ArrayList<String>(this.exptCenters);
       
		return p;
    }
	
	/**
     * Check if the <code>FSMFlightRecord</code> contains a scheduled status
     * and the user has a schedule category that is exempt from this program.
     *
     */
	final void exemptBySchedUser(FSMFlightRecord frt)
	{
		// With an empty exemption list no flight is exempted here and the user-category check
		// below is skipped.
		if (exemptSchedUser.size() == 0)
		{
			return;
		}
		else if (exemptSchedUser.contains( "S")) {
			// has schedule status
			if ((frt.getSGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) ||
				(frt.getSGTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS)) {
				frt.addExemptStatus(ExemptStatus.BY_SCHL_STATUS);
			}
		} 

	    // contains other schedule users
	    String usr = frt.getUSR().toUpperCase().trim();
	    // A flight can receive both BY_SCHL_STATUS and BY_USR_CAT when the list holds "S" and also
	    // its user category.
	    if (exemptSchedUser.contains(usr)) {
	    	frt.addExemptStatus(ExemptStatus.BY_USR_CAT);
	    	return;
	    }
	}

}
