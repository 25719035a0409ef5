/*
 * Holds AFPParam settings on top of GdpParam: lists of exempted arrival centers, exempted arrival
 * airports and included arrival airports, plus an override flag. These settings are written to and
 * read from XML through getElement and loadElement, and to and from a token text format through
 * afpSpecificParamString and parseParameterToken. clone copies the lists deeply. During exemption,
 * exemptByAirport and exemptByCenter add statuses from the lists, and exemptByControlElement moves
 * or exempts flights whose CTA came from another element. constructModelInstance binds an
 * AFPAnalyzer to this object. init creates the empty lists and fixes the operation type.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.DefaultGDPTime;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.center.CenterInfoDB;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AFPParam extends GdpParam {
    
    private static final long serialVersionUID = 6145753275539871808L;
    /**
     * loadElement accepts only an element with this tag name and rejects any other.
     */
    public static String ROOT_TAG = "AFP_Parameters";
    
    protected static String EXEMPTED_ARR_CENTERS_TAG = "exptArrCenters";
    protected static String EXEMPTED_ARR_AIRPORTS_TAG = "exptArrAirports";
    protected static String INCLUDED_ARR_AIRPORTS_TAG = "incldArrAirports";
    protected static String OVERRIDE_AFP_TAG = "isOvrdAfp";
    
    /**
     * Created empty in init. The setters clear and refill these lists in place, while loadElement
     * and parseParameterToken replace them with new collections.
     */
    private Collection<String> exptArrCenters;
    private Collection<String> exptArrAirports;
    private Collection<String> incldArrAirports;
    /**
     * When true, exemptByControlElement recomputes the CTA of a flight held by another element
     * that is neither airport nor CTOP controlled, instead of exempting it.
     */
    private boolean isOvrdAfp; 
    // -------------------------------------------------------------------------
    //  Constructor.
    //--------------------------------------------------------------------------
    public AFPParam() {
    }
    
    public AFPParam(String name) {
        super(name);
    }
    
    public AFPParam(ArrivalAirport arrAirport) {
        super(arrAirport);
    }
    public AFPParam(Element elem, FlightTime rfrshTime)  {
        super(elem, rfrshTime);
    }
    
    public AFPParam(String el, FlightTime st, String nm, FlightTime et,
            ArrivalAirport.ParamType paramType) {
        this(el, st, nm, et);
        setProgramActionType(paramType);
    }
    
    public AFPParam(String el, FlightTime st, String nm, FlightTime et) {
        super(el, st, nm, et);
    }
    
    
    /**
     * Always false, whatever the settings; init also sets the exempt distance to 0.
     */
    public boolean isByDistance() {
        return false;
        
    }
    
    public Collection<String> getExemptedArrCenters(){ 
        // Returns a copy, so changes a caller makes do not reach the stored list.
        return new ArrayList<String>(exptArrCenters);
    }
    
    public void setExemptedArrCenters(Collection<String> newCenters){ 
        // Refills the existing list, so it needs init to have created it; a null argument leaves
        // the list empty.
        exptArrCenters.clear();
        if(newCenters != null){
            exptArrCenters.addAll(newCenters);
        }
    }
    
    public Collection<String> getExemptedArrAirports(){ 
        return new ArrayList<String>(exptArrAirports);
    }
    
    public String getExemptedArrAirportsString(){ 
        StringBuffer sb = new StringBuffer();    		
        // Each code is followed by one space: ["X", "Y"] gives "X Y " with a trailing space, and
        // an empty list gives "".
        for(String ap: exptArrAirports){
            sb.append(ap.toString()).append(' ');	
        }
        return sb.toString();
    }

    public void setExemptedArrAirports(Collection<String> newAPs){ 
        exptArrAirports.clear();
        if(newAPs != null){
            exptArrAirports.addAll(newAPs);
        }
    }
    
    public Collection<String> getIncludedArrAirports(){ 
        return new ArrayList<String>(incldArrAirports);
    }
    
    public void setIncludedArrAirports(Collection<String> newAPs){ 
        incldArrAirports.clear();
        if(newAPs != null){
            incldArrAirports.addAll(newAPs);
        }
    }
       
    public void setOverrideAFP(boolean val) { 
    	this.isOvrdAfp = val;
    }
    
    public boolean isOverrideAFP() { 
    	return isOvrdAfp;
    }
    
    // ----------------------------------------------------------------------------
    //  clone
    //-----------------------------------------------------------------------------
    public AFPParam clone() {
        AFPParam ec = (AFPParam)super.clone();
        // create brand new lists
        ec.exptArrCenters = new ArrayList<String>();
        ec.exptArrCenters.addAll(this.exptArrCenters);
        
        ec.exptArrAirports = new ArrayList<String>();
        ec.exptArrAirports.addAll(this.exptArrAirports);
        
        ec.incldArrAirports = new ArrayList<String>();
        ec.incldArrAirports.addAll(this.incldArrAirports);
        
        return ec;
    }
    
    //--------------------------------------------------------------------------
    //   getElement
    //--------------------------------------------------------------------------
    public Element getElement(Document doc) {
        return getElement(doc, true);
    }
    
    public Element getElement(Document doc, boolean full) {
        
        DOMUtils.ElementBuilder eb = new DOMUtils.ElementBuilder(doc, ROOT_TAG);
        
        // full is passed only to the base element. The children follow in a fixed order: the
        // GdpParam element, the three lists, then the flag written as "y" or "n".
        eb.child(super.getElement(doc, full));
        eb.child(EXEMPTED_ARR_CENTERS_TAG, exptArrCenters); 
        eb.child(EXEMPTED_ARR_AIRPORTS_TAG, exptArrAirports);
        eb.child(INCLUDED_ARR_AIRPORTS_TAG, incldArrAirports);
        eb.child(OVERRIDE_AFP_TAG, (isOvrdAfp ? "y" : "n"));
        return eb.getElement();
    }
    
    //----------------------------------------------------------------------------
    //    loadElement
    //----------------------------------------------------------------------------
    public void loadElement(Element el) throws IllegalArgumentException {
        
        if (el == null) {
            throw new IllegalArgumentException
                ("AFPParam.loadElement: element is null");
        }
        if (! el.getTagName().equals(ROOT_TAG)) {
            throw new IllegalArgumentException
            ("AFPParam.loadElement: element is not " + ROOT_TAG);
        }

        String childName;
        // Each child is matched by tag. A child that is absent leaves its field as it was, and any
        // unknown tag aborts the load with an IllegalArgumentException.
        for (Iterator it = DOMUtils.childIterator(el); it.hasNext(); ) {
            Element child = (Element) it.next();
            childName = child.getTagName();
            try {
                if (childName.equals(GdpParam.ROOT_TAG)) {
                    super.loadElement(child);
                }
                else if  (childName.equals(EXEMPTED_ARR_CENTERS_TAG))  {
                    exptArrCenters = getCollectionFromElement(child); 
                }
                else if  (childName.equals(EXEMPTED_ARR_AIRPORTS_TAG))  {
                	exptArrAirports = getCollectionFromElement(child);
                }
                else if  (childName.equals(INCLUDED_ARR_AIRPORTS_TAG))  {
                	incldArrAirports = getCollectionFromElement(child);
                }
                else if  (childName.equals(OVERRIDE_AFP_TAG))  {
                	// Only the exact text "y" gives true, so "Y" reads as false here, while
                	// parseParameterToken accepts either case.
                	isOvrdAfp = ((DOMUtils.getText(child)).equals("y") ? true : false);
                }
                else {
                    throw new IllegalArgumentException
                    ("AFPParam.loadElement: unrecognized element \"" 
                            + childName + "\"");
                }
            }
            catch(NumberFormatException nfe) {
                // A NumberFormatException raised while loading a child is rethrown as an
                // IllegalArgumentException that names the child and its text.
                throw new IllegalArgumentException
                (": AFPParam.loadElement: " + childName + ": malformed number: \""
                        + DOMUtils.getText(child)+ "\": " + nfe.toString());
            }
        }
    }
    
    public String getRootTag() {
        return ROOT_TAG;
    }
    
 // ----------------------------------------------------------------------------
     //   check4Warnings
     //----------------------------------------------------------------------------
     public List<StringBuffer> check4Warnings(ArrivalAirport arrAirport) {
         List<StringBuffer> warnings = super.check4Warnings(arrAirport);
         DefaultGDPTime gdpTime =  new DefaultGDPTime(arrAirport);
         // When either time differs from the default, one of two warnings is chosen. A window
         // inside the default (default 1200–1800, program 1300–1700) puts its warning first in the
         // list. A window reaching outside (1100–1700) appends the other warning at the end.
         if ((startTime != gdpTime.getStartTimeInMillis()) || (endTime != gdpTime.getEndTimeInMillis())) {
             if ((startTime >= gdpTime.getStartTimeInMillis()) && (endTime <= gdpTime.getEndTimeInMillis())) {
            	 warnings.add(0, new StringBuffer("Program start/end time has been changed from the default."));	
             } else {
            	 warnings.add( new StringBuffer("Modeling outside of the element start/end time is not recommended."));	
             }
             
         }
         
         // 24 hours in milliseconds
         if (this.getEndTimeInMillis()-this.getStartTimeInMillis() >= 86400000L) {
        	 // The test uses >=, so a program lasting exactly 24 hours already triggers this
        	 // warning.
        	 warnings.add( new StringBuffer("AFP duration exceeds 24 hours."));	 
         } 
        
         return warnings;
    }
    
    // ---------------------------------------------------------------------------------
    //   init()
    // ---------------------------------------------------------------------------------
    protected void init() {  
        super.init();
        // A zero exempt distance is consistent with isByDistance returning false.
        setExptDistance(0);  
        this.exptArrAirports = new ArrayList<String>();
        this.exptArrCenters = new ArrayList<String>();
        this.incldArrAirports = new ArrayList<String>(); 
        // The operation type is always forced to AFP, the same value parseParameterToken sets.
        setOperationType(BaseModel.AFP); 
     }
    
    protected void setInitialValues(ArrivalAirport arrAirport) {
    	// The ALL keyword and the USA center list are set before the base initial values are
    	// applied.
    	this.setIncludedCenterKeyword("ALL");
    	setIncludedCenters(CenterInfoDB.instance().getCountryCenterList("USA")); 
    	super.setInitialValues(arrAirport);
     }
	
    // ----------------------------------------------------------------------------
    //    exemptByAirport
    // -----------------------------------------------------------------------------
    protected void exemptByAirport(FSMFlightRecord flight) { 
        // The base airport exemptions run first, then BY_ARR_AIRPORT is added when the destination
        // is in the exempted arrival airports.
        super.exemptByAirport(flight);
      
        if (isExemptedByArrAirports(flight)) {
        	flight.addExemptStatus(ExemptStatus.BY_ARR_AIRPORT);
        }
    } 
    // ----------------------------------------------------------------------------
    //    exemptByCenter
    // -----------------------------------------------------------------------------
    protected void exemptByCenter(FSMFlightRecord flight) { 
        super.exemptByCenter(flight);
      
        // Inclusion wins over center exemption: a flight to an exempted arrival center whose
        // destination is in the included arrival airports does not get BY_ARR_CENTER.
        if ( isExemptedByArrCenters(flight) && (! includedByArrAirports(flight)) ) {
                flight.addExemptStatus(ExemptStatus.BY_ARR_CENTER);
        }
    } 
    // ----------------------------------------------------------------------------
    //    exemptByControlElement
    // -----------------------------------------------------------------------------
    protected boolean exemptByControlElement(FSMFlightRecord flight) {
    	// Returns true only in the dropout branch. Flights with no CTA, or whose CTA belongs to
    	// this element, are left unchanged and yield false.
    	boolean changeCTADueToVs = false;
    	
    	// Check to see whether the record in question has an CTA, if not there is nothing to do
    	if(flight.getCTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS){
    		// The CTA was assigned by another control element. If the flight is neither
    		// airport nor CTOP controlled and this program overrides AFPs, its CTA is
    		// recomputed from its CTD and its original en-route time.
    		if(!flight.getCtlElem().equalsIgnoreCase(elementName)){
    			// The override branch is tested first, so a dropout flight that meets the override
    			// conditions has its CTA moved but still returns false and is not tracked.
    			if (!flight.isAirportControlled() && isOvrdAfp && !flight.isCtopControlled()) {
    				long orgTtaAllocationDelay = (flight.getETAInMillis() - flight.getETDInMillis());
    				// The CTA is moved to follow the CTD by the original en-route time: ETD 10:00
    				// and ETA 10:40 give 40 minutes, so CTD 10:25 yields CTA 11:05, which is set
    				// on both the slot and the flight.
    				long newCTA = flight.getCTDInMillis() + orgTtaAllocationDelay;
    				flight.getSlotInfo().setSlotTime(newCTA);
    				flight.setCTA(newCTA);
    			} else if(!flight.isFltCancelled() && flight.isFltDropout()){
    				// For a flight that dropped out, move its CTA to follow its CTD.
    				long orgTtaAllocationDelay = (flight.getETAInMillis() - flight.getETDInMillis());
    				long newCTA = flight.getCTDInMillis() + orgTtaAllocationDelay;
    				flight.getSlotInfo().setSlotTime(newCTA);
    				flight.setCTA(newCTA);
    				changeCTADueToVs = true;
    			} else {
    				// A flight held by another element that neither branch handles, a cancelled
    				// dropout included, is exempted rather than moved.
    				flight.addExemptStatus(ExemptStatus.BY_CTL_ELEMENT);
    			}
    		}
    	}
    	return changeCTADueToVs;
    } 
    
    public BaseModel constructModelInstance(ArrivalAirport arr) { 
    	// Each call builds a new analyzer that reads and updates this parameter object.
    	return new AFPAnalyzer(arr, this);
    }
	
	protected void parseParameterToken(String el, String ty, StringTokenizer value, 
            StringTokenizer lastModel, FlightTime rfrshTime, String nm) {
		
		// Each list keyword replaces its collection with all remaining tokens, so a value with no
		// tokens leaves an empty list.
		if (el.equals("EXEMPT_CENTER_DEST")) {  
            ArrayList<String> centers = new ArrayList<String>();
            while (value.hasMoreTokens()) {
                centers.add(value.nextToken());
            }	
            this.exptArrCenters = centers;
        }
        else if (el.equals("EXEMPT_AIRPORT_DEST"))  {
            ArrayList<String> destAps = new ArrayList<String>();
            while (value.hasMoreTokens()) {
                destAps.add(value.nextToken());
            }
            this.exptArrAirports = destAps;
        }
        else if (el.equals("NONEXEMPT_AIRPORT_DEST"))  {
            ArrayList<String> incldAps = new ArrayList<String>();
            while (value.hasMoreTokens()) {
                incldAps.add(value.nextToken());
            }
            this.incldArrAirports = incldAps;
        }
        else if (el.equals("OVERRIDE_AFP"))  {
            // Reads exactly one token and compares it case-insensitively. StringTokenizer throws
            // NoSuchElementException when the value has no token.
            if(value.nextToken().equalsIgnoreCase("Y"))	//isActive
            	this.isOvrdAfp = true;
            else
            	this.isOvrdAfp = false;	
        }
        else if (el.equals("OPERATION_TYPE"))  { 
        	// The token's value is ignored; the type is always AFP.
        	this.setOperationType(BaseModel.AFP); 
        }
        else {
        	// Any keyword not handled above goes to GdpParam's parser.
        	super.parseParameterToken(el, ty, value, lastModel, rfrshTime, nm);
        }
	}
	
	protected String afpSpecificParamString() {
		StringBuffer sb = new StringBuffer();
		// A list is written only when it is non-empty, in the form "NAME :MANUAL:" followed by
		// colToString of the list.
		if (exptArrCenters.size() > 0) {
			sb.append("EXEMPT_CENTER_DEST").append(" :")
                .append("MANUAL")
                .append(':').append(colToString(exptArrCenters));
		}
		if (exptArrAirports.size() > 0) {
			sb.append("EXEMPT_AIRPORT_DEST").append(" :")
                .append("MANUAL")
                .append(':').append(colToString(exptArrAirports));
		}
		if (incldArrAirports.size() > 0) {
			sb.append("NONEXEMPT_AIRPORT_DEST").append(" :")
                .append("MANUAL")
                .append(':').append(colToString(incldArrAirports));
		}

		// OVERRIDE_AFP is always written as Y or N with a newline, so reading it back restores the
		// flag.
		sb.append("OVERRIDE_AFP");
        sb.append( (isOvrdAfp ? " Y\n" : " N\n"));
      
        // The RBS++ written here does not survive a reload, since parseParameterToken discards the
        // OPERATION_TYPE value.
        sb.append("OPERATION_TYPE").append(" ").append("RBS++").append("\n");
        
        return sb.toString();
	}
	

    /**
     * Checks the exAps and noAps arguments, and also this object's own exptArrAirports field,
     * which is not a parameter. Each check appends its own warning instead of stopping at the
     * first failure. The method returns false if any check fails.
     */
    protected boolean checkValidAirports(List<StringBuffer> warnings, 
			Collection<String> exAps, 
            Collection<String> noAps) {
    	
    	boolean noErrors = true;
        
        // check for too many airports by airport exempt
        if (exAps.size() > DefaultValues.getMaxExemptApts()) {
            noErrors = false;
            warnings.add( new StringBuffer("Cannot enter more than ")
            .append(DefaultValues.getMaxExemptApts())
            .append(" airports in the Departure Facilities - Airports Exempt field."));
        }
        
        // check for any bad airports ids in exempt field
        String fldName = "Departure Facilities - Airports Exempt";
        // Every ID rejected by validAirportID is collected and listed in a single warning for this
        // field.
        List<String> badApts = new ArrayList<String>();
        for (String ap: exAps)    {
            if (! DefaultValues.validAirportID(ap)) {
                    badApts.add(ap);
            }
        }
        if (badApts.size() > 0) {
            noErrors = false;
            StringBuffer sb = new StringBuffer(
                    "The " + fldName + " field contains an invalid entry. " +
                    "Only airports configured in FSM that are within the 20 CONUS and 7 Canadian Centers " +
                    "are allowed. The following invalid airports have been listed;\n\n");
            for (String ap :badApts) {
                sb.append(' ').append(ap);    
            }
            sb.append("\n\nIf additional airports need to be specified a request should be made to the TFMM Helpdesk to update " +
            	"\"airports.dat\".");
            warnings.add(sb);
        }
        
        // This check reads the exptArrAirports field, not an argument, so its result depends on
        // the state of this object.
        if (this.exptArrAirports.size() > DefaultValues.getMaxExemptApts()) {
            noErrors = false;
            warnings.add( new StringBuffer("Cannot enter more than ")
            .append(DefaultValues.getMaxExemptApts())
            .append(" airports in the Arrival Facilities - Airports Exempt field."));
        }
        
        // check for any bad airports ids in exempt field
        fldName = "Arrival Facilities - Airports Exempt";
        badApts = new ArrayList<String>();
        for (String ap: exptArrAirports)    {
            if (! DefaultValues.validAirportID(ap)) {
                    badApts.add(ap);
            }
        }
        if (badApts.size() > 0) {
            noErrors = false;
            StringBuffer sb = new StringBuffer(
                    "The " + fldName + " field contains an invalid entry. " +
                    "Only airports configured in FSM that are within the 20 CONUS and 7 Canadian Centers " +
                    "are allowed. The following invalid airports have been listed;\n\n");
            for (String ap :badApts) {
                sb.append(' ').append(ap);    
            }
            sb.append("\n\nIf additional airports need to be specified a request should be made to the TFMM Helpdesk to update " +
            	"\"airports.dat\".");
            warnings.add(sb);
        }
        
        
        // check for too many  non exempt destinations
        if (noAps.size() > DefaultValues.getMaxNonExemptApts()) {
            noErrors = false;
            warnings.add( new StringBuffer("Cannot enter more than ")
            .append(DefaultValues.getMaxNonExemptApts())
            .append(" airports in the Departure Facilities - Airports Non-Exempt field."));
        }
        
        // check for any bad airports ids in non_exempt field
        fldName = "Airports Non-Exempt";
        badApts = new ArrayList<String>();
        for (String ap: noAps)    {
            if (! DefaultValues.validAirportID(ap)) {
                    badApts.add(ap);
            }
        }
        if (badApts.size() > 0) {
            noErrors = false;
            StringBuffer sb = new StringBuffer(
                    "The " + fldName + " field contains an invalid entry. " +
                    "Only airports configured in FSM that are within the 20 CONUS and 7 Canadian Centers " +
                    "are allowed. The following invalid airports have been listed;\n\n");
            for (String ap :badApts) {
                sb.append(' ').append(ap);    
            }
            sb.append("\n\nIf additional airports need to be specified a request should be made to the TFMM Helpdesk to update " +
            	"\"airports.dat\".");
            warnings.add(sb);
        }
    	return noErrors;
    } 
    
    // -----------------------------------------------------------------------
    //    includedByArrAirports
    // -----------------------------------------------------------------------
    private boolean includedByArrAirports(FSMFlightRecord flight) {
        // An empty include list returns false at once, so it never blocks BY_ARR_CENTER.
        if (incldArrAirports.size() <= 0) {
            return false;
        }
        
        String now = flight.getDEST();
        for (String ap: incldArrAirports) {
            // Matching ignores case, so "abc" in the list matches a destination of "ABC".
            if (now.equalsIgnoreCase(ap)) {
                return true;
            }
        }
        return false;
    }
    
    
    // ----------------------------------------------------------------------------
    //    isExemptedByArrCenters
    // -----------------------------------------------------------------------------
    private boolean isExemptedByArrCenters(FSMFlightRecord flight) { 
        // Looks up the flight's ACENTR value in the exempted arrival centers.
        return (isStringInCollection(flight.getACENTR(), exptArrCenters));
    }
    
    // ----------------------------------------------------------------------------
    //    isExemptedByArrAirports
    // -----------------------------------------------------------------------------
    private boolean isExemptedByArrAirports(FSMFlightRecord flight) { 
        // Looks up the flight's DEST value in the exempted arrival airports.
        return (isStringInCollection(flight.getDEST(), exptArrAirports));
    }
 
	
}
