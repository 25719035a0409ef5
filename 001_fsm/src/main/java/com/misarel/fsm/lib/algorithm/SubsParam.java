/*
 * Holds the parameters for a substitution run, layered on BaseParam: plus time, an override option
 * with its carrier list, window size, minimum moveup, a power-run flag and an internal big time in
 * milliseconds. init sets the defaults, parseParameterToken reads the line-based text format, and
 * loadElement reads an XML element. getElement writes XML and toString writes the text form.
 * Neither format stores the override option; it is derived from the first carrier, where "ALL"
 * gives OVERRIDE_ALL and any other value gives OVERRIDE_CARRIERS. clone gives the copy its own
 * carrier list.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubsParam extends BaseParam {

    private static final long serialVersionUID = 118052494570548319L;

    /**
     * Names of the child elements that getElement writes and loadElement matches, compared with
     * exact, case-sensitive equals.
     */
    protected static String PLUS_TIME_TAG               = "plusTime";
    protected static String EXEMPT_TIME_TAG             = "exemptTime";
    protected static String OVERRIDE_CARRIERS_TAG       = "ovrdCarriers";
    protected static String SUBSTITUTION_WINDOW_SIZE_TAG= "subWindow";
    protected static String MINIMUM_MOVEUP_TAG          = "minMoveup";
    protected static String IS_POWER_RUN_TAG            = "isPower";
    protected static String BIG_MILLIS_TAG              = "mBigMillis";
    
    /**
     * getElement names its element with this tag, and loadElement rejects any element whose tag
     * differs from it.
     */
    public static String ROOT_TAG = "Substitution_Parameters";

    public static final int SUB_OWN_FIRST               = 0;
    public static final int SUB_ALL                     = 1;

    /**
     * Values held in ovrdOption. init starts at OVERRIDE_OFF, and parsing a carrier list sets
     * OVERRIDE_ALL or OVERRIDE_CARRIERS; OVERRIDE_NA is not set anywhere in this class.
     */
    public static final int OVERRIDE_NA                 = 0;
    public static final int OVERRIDE_OFF                = 1;
    public static final int OVERRIDE_ALL                = 2;
    public static final int OVERRIDE_CARRIERS           = 3;


    /////////////////////////////////////////////////////////////////////////////
    //////////  Hidden FSM2 Constants  ///////////////////////////////////////////

    // Format Identifiers
    protected static final String WINDOW_PARAMETER = "WINDOW_PARAMETER";
    /**
     * Keywords that parseParameterToken compares exactly against the line keyword to pick the
     * window size and minimum moveup setters.
     */
    protected static final String MIN_MOVEUP       = "MIN_MOVEUP";


    /**
     * Creates a substitution parameters with default values.
     */
    public SubsParam()  {  super();  }

    public SubsParam(String plan)  {  super(plan);  }

    public SubsParam(ArrivalAirport arrPort)  {  super(arrPort);  }

    public SubsParam(Element element, FlightTime refDate)  {  super(element, refDate);  }

    public SubsParam(String  inAfpText,    FlightTime  inTimeFmt,
                        String  inTargetAfpText,  FlightTime  inTargetTimeFmt)
    {
        super(inAfpText, inTimeFmt, inTargetAfpText, inTargetTimeFmt);
    }


    /**
     * Gets the override option.
     * 
     * @return The override option.
     */
    public int getOvrdOption()  {  return ovrdOption;  }

    public String getOvrdOptionString()
    {
        String rval;

        // Any value outside the four constants, for example 7, falls to the default branch and
        // yields "Unknown".
        switch( getOvrdOption() )
        {
        case OVERRIDE_NA:           rval = "Not applicable";  break;
        case OVERRIDE_OFF:          rval = "Off";             break;
        case OVERRIDE_ALL:          rval = "All";             break;
        case OVERRIDE_CARRIERS:     rval = "Carriers";        break;
        default:                    rval = "Unknown";         break;
        }

        return( rval );
    }

    /**
     * @param ovrdOption The ovrdOption to set.
     */
    public void setOvrdOption(int ovrdOption) {  this.ovrdOption = ovrdOption;  }


    /**
     * Gets the override capable carriers.
     * 
     * @return The override capable carriers.
     */
    public Collection<String> getOverrideCarriers()  {  return ovrdCarriers;  }

    public String getOverrideCarriersString()
    {
    	StringBuffer rval = new StringBuffer();
        // Each carrier is followed by one space, so ["AA", "BB"] gives "AA BB " with a trailing
        // space, and an empty list gives "".
        for (String carrier : getOverrideCarriers()) {
            rval.append(carrier).append(' ');
        }
    	return( rval.toString());
    }


    /**
     * @param carriers The overrideCarriers to set.
     */
    public void setOverrideCarriers(Collection<String> carriers) { 
    	// A non-null argument is stored as given rather than copied, so later changes the caller
    	// makes to it show here. A null argument empties the current list, so ovrdCarriers stays
    	// non-null for toString, loadElement and clone.
    	if (carriers != null){
    		this.ovrdCarriers = carriers;
    	}else{
    		this.ovrdCarriers.clear();;
    	}
    }


    /**
     * Gets the substitution window size.
     * 
     * @return The substitution window size.
     */
    public int getSubsWindowSize()  {  return subWindow;  }

    /**
     * @param subWindow The subWindow to set.
     */
    public void setSubsWindowSize(int subWindow)  {  this.subWindow = subWindow;  }


    /**
     * Gets the minimum moveup.
     * 
     * @return The minimum moveup.
     */
    public int getMinMoveup()  {  return minMoveup;  }

    /**
     * @param minMoveup The minMoveup to set.
     */
    public void setMinMoveup(int minMoveup)  {  this.minMoveup = minMoveup;  }


    /**
     * Gets the internal "big time" as milliseconds.
     * 
     * @return the internal "big time" as milliseconds.
     */
    public long getBigTimeInMillis()  {  return mBigMillis;  }


    /**
     * Gets an XML DOM element corresponding to this object.
     * 
     * @param doc XML document.
     * @return An XML DOM element corresponding to this object.
     */
    @Override
    public Element getElement(Document doc)  {  return getElement(doc, true);  }

    /**
     * Gets an XML DOM element corresponding to this object.
     * 
     * @param doc XML document.
     * @param inclBigTime <tt>true</tt> if internal "big time" should
     *        be included, <tt>false</tt> otherwise.
     * @return An XML DOM element corresponding to this object.
     */
    @Override
    public Element getElement(Document doc, boolean inclBigTime)
    {
        // The root is Substitution_Parameters, and the Base_Parameters element built by BaseParam
        // is added as its first child.
        DOMUtils.ElementBuilder rval = new DOMUtils.ElementBuilder(doc, ROOT_TAG);

        // "Base_Parameters"
        rval.child(super.getElement(doc, inclBigTime));

        // PLUS_TIME_TAG
        rval.child(PLUS_TIME_TAG, Integer.toString(getPlusTime()));

        // EXEMPT_TIME_TAG is not written.

        // OVERRIDE_CARRIERS_TAG
        rval.child(OVERRIDE_CARRIERS_TAG, getOverrideCarriers());

        // SUBSTITUTION_WINDOW_SIZE_TAG
        rval.child(SUBSTITUTION_WINDOW_SIZE_TAG, Integer.toString(getSubsWindowSize()));

        // MINIMUM_MOVEUP_TAG
        rval.child(MINIMUM_MOVEUP_TAG, Integer.toString(getMinMoveup()));

        // IS_POWER_RUN_TAG
        rval.child(IS_POWER_RUN_TAG, isPowerrun() ? "y" : "n");

        return( rval.getElement() );
    }

    public String getRootTag()  {  return ROOT_TAG;  }


    @Override
    public List<StringBuffer> check4Warnings(ArrivalAirport inArrAirport)
    {
        // Every call throws UnsupportedOperationException, and so do check4Errors and
        // constructModelInstance below, so callers must not reach these through a SubsParam.
        throw new UnsupportedOperationException();
    }


    @Override
    public List<StringBuffer> check4Errors(ArrivalAirport inArrAirport)
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public BaseModel constructModelInstance(ArrivalAirport inArrAirport)
    {
        throw new UnsupportedOperationException("This operation is not supported.");
    }

    @Override
    protected void parseParameterToken(  String           inLine,
            String           inSuffix,
            StringTokenizer  inValTokenizer,
            StringTokenizer  inTokenizer,
            FlightTime          inTimeFmt,
            String           inCaOpText)
    {
        // Each branch reads its value from inValTokenizer. Integer.parseInt throws
        // NumberFormatException on non-numeric text, and nextToken throws if no value follows.
        // Keywords that match none of the branches go to BaseParam.
        if( inLine.equals("NOW_PLUS") )
            setPlusTime(Integer.parseInt(inValTokenizer.nextToken()));
        else
            if( inLine.equals("OVERRIDE_CARRIER") )
            {
                String carrier = inValTokenizer.nextToken();
                
                ArrayList<String> overrideCarriers;
                // "ALL" in any letter case selects OVERRIDE_ALL, stores "ALL" in upper case and
                // ignores later tokens. Otherwise this token and every remaining token become
                // carriers, so "AA BB" gives [AA, BB] with OVERRIDE_CARRIERS.
                if( carrier.equalsIgnoreCase("ALL")){
                	setOvrdOption(OVERRIDE_ALL);
                	overrideCarriers = new ArrayList<String>();
                    overrideCarriers.add("ALL");
                }else {
                	setOvrdOption(OVERRIDE_CARRIERS);
                    overrideCarriers = new ArrayList<String>();
                    overrideCarriers.add(carrier);
                    while(inValTokenizer.hasMoreTokens()) {
                        overrideCarriers.add(inValTokenizer.nextToken());
                    }
                }
                // The freshly built list replaces the current one rather than being appended to
                // it.
                setOverrideCarriers(overrideCarriers);
            }
            else
                if( inLine.equals(WINDOW_PARAMETER) )
                	setSubsWindowSize(Integer.parseInt(inValTokenizer.nextToken()));
                else
                    if( inLine.equals(MIN_MOVEUP) )
                    	setMinMoveup(Integer.parseInt(inValTokenizer.nextToken()));
                    else
                        super.parseParameterToken(inLine, inSuffix, inValTokenizer, inTokenizer,
                                inTimeFmt, inCaOpText);
    }


    @Override
    protected void init()
    {
        // Base defaults are set first so that the substitution defaults below take effect after
        // them.
        super.init();

        // Defaults: plus time 30, override off, empty carrier list, window 0 and minimum moveup
        // 10. Big time is Long.MAX_VALUE until deriveBigTimeInMillis or setBigTime replaces it,
        // and the operation type is marked SUBS.
        setPlusTime(30);
        ovrdOption          = OVERRIDE_OFF;
        ovrdCarriers        = new ArrayList<String>();
        subWindow           = 0;
        minMoveup			= 10;
        mBigMillis          = Long.MAX_VALUE;
        setOperationType(BaseModel.SUBS);
    }


    @Override
    public void loadElement(Element inEl) throws IllegalArgumentException
    {
        // Ensure we got a valid element.
        if( inEl == null )
            throw new IllegalArgumentException("SubsParam.loadElement: element is null");

        // The tag must match Substitution_Parameters exactly, so a bare Base_Parameters element
        // passed here is rejected.
        if( !inEl.getTagName().equals(ROOT_TAG) )
            throw new IllegalArgumentException("SubsParam.loadElement: element is not "
                    + ROOT_TAG);

        // Children are handled in document order; fields whose tags are absent keep their current
        // values. Any unknown tag aborts the load with IllegalArgumentException, which may leave
        // fields from earlier children already set.
        for( Iterator i = DOMUtils.childIterator(inEl);  i.hasNext();  )
        {
            Element el = (Element)i.next();
            String tag = el.getTagName();

            try
            {
                // Set field values according to child tags.
                // "Base_Parameters"
                if( tag.equals("Base_Parameters") )
                    super.loadElement(el);		// process parameters common across algorithms

                else
                    // PLUS_TIME_TAG
                    if( tag.equals(PLUS_TIME_TAG) )
                        setPlusTime(DOMUtils.getInt(el));

                    else
                        // EXEMPT_TIME_TAG
                        if( tag.equals(EXEMPT_TIME_TAG) )
                            ;   // ignored

                        else
                            // OVERRIDE_CARRIERS_TAG
                            if( tag.equals(OVERRIDE_CARRIERS_TAG) )
                            	setOverrideCarriers(getCollectionFromElement(el));

                            else
                                // SUBSTITUTION_WINDOW_SIZE_TAG
                                if( tag.equals(SUBSTITUTION_WINDOW_SIZE_TAG) )
                                	setSubsWindowSize(DOMUtils.getInt(el));

                                else
                                    // MINIMUM_MOVEUP_TAG
                                    if( tag.equals(MINIMUM_MOVEUP_TAG) )
                                    	setMinMoveup(DOMUtils.getInt(el));

                                    else
                                        // IS_POWER_RUN_TAG
                                        if( tag.equals(IS_POWER_RUN_TAG) )
                                            isPowerrun(DOMUtils.getText(el).equals("true")
                                                    || DOMUtils.getText(el).equals("y"));

                                            else
                                                throw new IllegalArgumentException(
                                                        "SubsParam.loadElement: unrecognized child element \""
                                                        + tag + "\"");
            }
            catch( NumberFormatException e )
            {
                // Number parse failures are rethrown as IllegalArgumentException with the tag and
                // raw text, so callers deal with a single exception type.
                throw new IllegalArgumentException(
                    ": SubsParam.loadElement: " + tag
                    + ": malformed number: \"" + DOMUtils.getText(el) + "\": "
                    + e.toString());
            }
        }
        // The override option is not written; as in the text format, it follows the carriers.
        if( !ovrdCarriers.isEmpty() )
            setOvrdOption(ovrdCarriers.iterator().next().equals("ALL") ? OVERRIDE_ALL : OVERRIDE_CARRIERS);
    }





    @Override
    public String toString()
    {
        StringBuffer out = new StringBuffer();
        String carrier;

        // The block is bracketed by START_SUBS_PARAMS and END_SUBS_PARAMS, and the shared
        // parameters come from addCommonParamString.
        out.append("START_SUBS_PARAMS\n");

        addCommonParamString(out);

        out.append("NOW_PLUS"+" "+getPlusTime()+"\n");
		// An empty list writes no override line. If the first carrier is "ALL", only that line is
		// written; otherwise each carrier gets its own OVERRIDE_CARRIER line. Window size, minimum
		// moveup and the power-run flag are not part of this text.
		if( ovrdCarriers.size() > 0 ){
            Iterator itr = ovrdCarriers.iterator();
			
			
			carrier = itr.next().toString();
			out.append("OVERRIDE_CARRIER"+" "+carrier+"\n");
			if(!carrier.equals("ALL")) {
				while(itr.hasNext()) {
					out.append("OVERRIDE_CARRIER"+" "+itr.next()+"\n");
				}
			}

		}

        out.append("END_SUBS_PARAMS\n");

        return( out.toString() );
    }
    
    
    @Override
    public SubsParam clone()
    {
        // super.clone is cast to SubsParam, and copying ovrdCarriers into a new ArrayList keeps
        // carrier changes on the copy from reaching this object, or the reverse.
        SubsParam rval = (SubsParam)super.clone();
        rval.ovrdCarriers = new ArrayList<String>(ovrdCarriers);
        return(rval);
    }
    
    protected void deriveBigTimeInMillis() {
    	// Replaces the stored big time with the value from findBigTimeInMillis, overwriting both
    	// the Long.MAX_VALUE default and any value from setBigTime.
    	mBigMillis = findBigTimeInMillis();
    }


    /**
     * ovrdOption holds one of the OVERRIDE_* values. ovrdCarriers is kept non-null by init and
     * setOverrideCarriers, and a first element of "ALL" marks override all.
     */
    protected int ovrdOption;
    protected Collection<String> ovrdCarriers;
    protected int subWindow;
    protected int minMoveup;	
    protected long mBigMillis;
    
	/**
	 * Sets big time directly, without the derivation done by deriveBigTimeInMillis.
	 */
	protected void setBigTime(long inBigMillis)  {  mBigMillis = inBigMillis;  }

}
