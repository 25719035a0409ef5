/*
 * Extends the inherited parameter set with the settings a compression run needs: the CompRule that
 * picks eligible flights, a flag for compressing through the last CTA, the last CTA time, the last
 * affected ETA, and the CompType. init sets the defaults. They are then filled from keyword tokens
 * in parseParameterToken or from child elements in loadElement, and written back out by toString
 * or getElement. getEndTimeInMillis can replace the stored end time with lastCta or with the start
 * time. check4Errors rejects a start time that falls outside the airport's actual GDP.
 * constructModelInstance passes these parameters to a Compression model.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * CompParam models a set of compression parameters.
 */

public class CompParam extends SubsParam {

    private static final long serialVersionUID = -2727891459516375754L;

	/**
	 * compRule holds this enum; the int constants below with the same names are used only by the
	 * static lookup getCompRule(String).
	 */
	public static enum CompRule { MEMBER_FIRST, MEMBER_ONLY, MEMBER_ALL }

    protected static String COMPRESSION_RULE_TAG = "compRule";
    protected static String COMPRESSION_TYPE_TAG = "compType";

    public static String ROOT_TAG = "Compression_Parameters";

    public static final int    CDM_MEMBER     =  0;
    public static final int    CDM_NON_MEMBER =  1;
    public static final int    CDM_ALL_MEMBER =  2;
    public static final int    UNKNOWN        = -1;
    public static final String UNKNOWN_STR    = "UNKNOWN";

    public static final int    MEMBER_FIRST     =  0;
    public static final String MEMBER_FIRST_STR = "MEMBER_FIRST";
    public static final int    MEMBER_ONLY      =  1;
    public static final String MEMBER_ONLY_STR  = "MEMBER_ONLY";
    public static final int    MEMBER_ALL       =  2;
    public static final String MEMBER_ALL_STR   = "MEMBER_ALL";


    /**
     * These are the keywords of the line-based text form: parseParameterToken reads them, and
     * toString writes them between START_COMP_PARAMS and END_COMP_PARAMS.
     */
    public static final String START_COMP_PARAMS      = "START_COMP_PARAMS";
    public static final String END_COMP_PARAMS        = "END_COMP_PARAMS";
    public static final String COMP_RULE              = "COMP_RULE";
    public static final String COMPRESS_LAST_CTA      = "COMPRESS_LAST_CTA";
    public static final String COMPRESSION_TYPE       = "COMPRESSION_TYPE";

    private CompRule compRule;      // Controls how to select eligible flights
    private long     lastAffEta;
    private boolean  compressEnd;   // Compress through last affected flight's ETA
    /**
     * Holds FlightTime.BAD_TIME_IN_MILLIS until set; getEndTimeInMillis then falls back to the
     * start time.
     */
    private long     lastCta;       // CTA of the last affected flight.
    protected CompType compType;

	public enum CompType { FLIGHTS, SLOTS }

    public CompParam() {
        super();
    }

    public CompParam(String airportCode) {
        super(airportCode);
    }

    public CompParam (ArrivalAirport airport) {
        super(airport);
    }

    public CompParam(Element paramElement, FlightTime flightTime)
    {
        super(paramElement, flightTime);
    }

    public CompParam(String ctlElement, FlightTime startTime,
                     String airportCode, FlightTime endTime,
                     ArrivalAirport.ParamType actionType)
    {
        this(ctlElement, startTime, airportCode, endTime);
        setProgramActionType(actionType);
    }

    public CompParam(String ctlElement, FlightTime startTime,
                     String airportCode, FlightTime endTime)
    {
        super(ctlElement, startTime, airportCode, endTime);
    }

    public CompType getCompType () {
    	return compType;
    }
    
	public CompRule getCompRule() {
        return compRule;
    }

    public void setLastAffectedEta(long lastAffEta)
    {
        this.lastAffEta = lastAffEta;
    }

    public long getLastAffectedEta()
    {
        return lastAffEta;
    }

    public void setLastCta(long lastCta)
    {
        this.lastCta = lastCta;
    }

    public long getLastCta()
    {
        return lastCta;
    }
    
    /**
     * Returns the stored end time with none of the substitution done by getEndTimeInMillis below;
     * CompSlots uses it to bound its flight window.
     */
    public long getActualEndTimeInMillis() {
    	return super.getEndTimeInMillis();
    }

    public boolean isCompressLastCTA () {
    	return compressEnd;
    }

    /**
     * For example, with compressEnd true and lastCta at 14:00, this returns 14:00 whatever end
     * time is stored. If lastCta is still BAD_TIME_IN_MILLIS, it returns the start time, so the
     * window is empty. A missing stored end time triggers the same substitution even when
     * compressEnd is false.
     */
    public long getEndTimeInMillis() {
        long ttlCmpseq = super.getEndTimeInMillis();
        if(isCompressLastCTA() || ttlCmpseq == FlightTime.BAD_TIME_IN_MILLIS) {
        	if(lastCta != FlightTime.BAD_TIME_IN_MILLIS) {
        		ttlCmpseq = lastCta;
        	} else {
        		ttlCmpseq = getStartTimeInMillis();
        	}
        }
        return  ttlCmpseq;
    }

    /**
     * Matching ignores case. Unrecognized text returns -1, the same value as UNKNOWN. A null
     * argument throws NullPointerException, because equalsIgnoreCase is called on it.
     */
    public static int getCompRule(String strCompRule) {
        int iRt = -1;
        if( strCompRule.equalsIgnoreCase(MEMBER_ONLY_STR)) {
            iRt = CompParam.MEMBER_ONLY;
        } else  if( strCompRule.equalsIgnoreCase(MEMBER_FIRST_STR)) {
            iRt = CompParam.MEMBER_FIRST;
        } else  if( strCompRule.equalsIgnoreCase(MEMBER_ALL_STR)) {
            iRt = CompParam.MEMBER_ALL;
        }
        return iRt;
    }

    public String getFormattedCompRuleString()
    {
        String formattedRule;

        // MEMBER_ALL has no case of its own, so it gets the default text.
        switch (compRule) {
        case MEMBER_FIRST:
            formattedRule = "CDM Members First";
            break;

        case MEMBER_ONLY:
            formattedRule = "CDM Members Only";
            break;

        default:
            formattedRule = "All Eligible Flights";
            break;
        }

        return formattedRule;
    }

    public void setCompressEnd(boolean compressEnd) {
        this.compressEnd = compressEnd;
    }

    public void setCompRule(CompRule compRule) {
        this.compRule = compRule;
    }

    public BaseModel constructModelInstance(ArrivalAirport airport)
    {
        return new Compression(airport, this);
    }

    /**
     * Each of the three keywords consumes exactly one more token. Any other keyword goes to the
     * superclass. CompRule.valueOf is case-sensitive and throws IllegalArgumentException on an
     * unknown name, while a bad COMPRESSION_TYPE is only logged.
     */
    protected void parseParameterToken(String word, String firstArg, StringTokenizer tokenizer,
            StringTokenizer subtokenizer, FlightTime flightTime, String line)
    {
        if (word.equals(COMP_RULE))
        {
            setCompRule(CompRule.valueOf(tokenizer.nextToken()));
        }
        else if (word.equals(COMPRESS_LAST_CTA))
        {
            if(tokenizer.nextToken().equals("Y"))
            {
                // endTime is the inherited field as parsed so far, so lastCta takes the program
                // end time only if the end-time keyword came before COMPRESS_LAST_CTA in the
                // input.
                lastCta = endTime;
                compressEnd = true;
            }
            else
            {
                compressEnd = false;
            }
        }
        else if (word.equals(COMPRESSION_TYPE))
        {
            setCompType(tokenizer.nextToken());
        }
        else
        {
            super.parseParameterToken(word, firstArg, tokenizer, subtokenizer, flightTime, line);
        }
    }

    /**
     * super.init runs first so that the compression defaults below override anything the
     * superclass sets.
     */
    protected void init()
    {
        super.init();
        compRule =  CompRule.MEMBER_FIRST;
        lastAffEta = FlightTime.BAD_TIME_IN_MILLIS;
        lastCta = FlightTime.BAD_TIME_IN_MILLIS;
        compressEnd = true;
        compType = CompType.FLIGHTS;
        setOperationType(BaseModel.COMP);
    }

    /**
     * Each child must be the nested superclass element, the type or the rule; any other tag
     * throws. A NumberFormatException from superclass parsing is rethrown as
     * IllegalArgumentException naming the element. An IllegalArgumentException from
     * CompRule.valueOf passes through without being wrapped.
     */
    public void loadElement (Element paramRoot) throws IllegalArgumentException
    {
        if (paramRoot == null) {
            throw new IllegalArgumentException ("CompParam.loadElement: element is null");
        }

        if (!paramRoot.getTagName().equals (ROOT_TAG)) {
            throw new IllegalArgumentException ("CompParam.loadElement: element is not " +
                    ROOT_TAG);
        }

        Iterator itor = DOMUtils.childIterator (paramRoot);

        while (itor.hasNext ()) {
            Element element = (Element) itor.next ();
            String elementName = element.getTagName ();
            try {
                if (elementName.equals (SubsParam.ROOT_TAG)) {
                    super.loadElement (element);
                } else if (elementName.equals(COMPRESSION_TYPE_TAG)) {
                    setCompType(DOMUtils.getText (element));
                } else if (elementName.equals(COMPRESSION_RULE_TAG)) {
                    setCompRule(CompRule.valueOf(DOMUtils.getText (element)));
                } else {
                    throw new IllegalArgumentException ("CompParam.loadElement: unrecognized element \"" +
                            elementName + "\"");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException (": CompParam.loadElement: " + elementName + ": malformed number: \"" +
                        DOMUtils.getText (element) + "\": " + e.toString());
            }
        }
    }

    /**
     * Check for fatal conditions that preclude creation of this parameter object.
     *
     * @return a non-empty List on discovery of any such condition (when list
     * entries are used to generate those messages), otherwise an empty List.
     */
    public List<StringBuffer> check4Errors(ArrivalAirport airport)
    {
        // With no actual GDP, the only message is "No program to compress." Otherwise both checks
        // run, so one start time can produce two messages. For a GDP of 12:00–18:00, a start of
        // 11:00 adds only the "cannot be before" message, and a start of 19:00 adds only "No
        // program to compress."
        List<StringBuffer> list = new ArrayList<StringBuffer>();

        BaseParam gdpController = airport.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);

        if (gdpController != null)
        {
             if (startTime > gdpController.getEndTimeInMillis())
             {
                 list.add(new StringBuffer("No program to compress."));
             }

             if (startTime < gdpController.getStartTimeInMillis())
             {
                 list.add(new StringBuffer("Compression Start Time cannot be before ").append(new FlightTime(gdpController.getStartTimeInMillis()).toString()).append('.'));
             }
        }
        else
        {
            list.add(new StringBuffer("No program to compress."));
        }

        return list;
    }

    /**
     * Check for conditions that merit NON-fatal warnings.
     *
     * @return always null; compression parameters produce no warnings.
     */
    public List<StringBuffer> check4Warnings(ArrivalAirport airport)
    {
        // Callers must test for null here rather than for an empty list.
        return null;
    }

    /**
     * toString writes no lastCta; when the text is read back with Y, lastCta is taken again from
     * endTime. Statistics and OPSNET lines appear only once a model has been attached through
     * baseModel.
     */
    public String toString() {
        StringBuffer sBuf = new StringBuffer();
        sBuf.append(START_COMP_PARAMS)                                      .append('\n');
        addCommonParamString(sBuf);
        sBuf.append(COMP_RULE)          .append(' ') .append(compRule.name()).append('\n');
        sBuf.append(COMPRESS_LAST_CTA)  .append(isCompressLastCTA() ? " Y\n" : " N\n");
        sBuf.append(COMPRESSION_TYPE)   .append(' ') .append(compType.name()).append('\n');
        if(ovrdCarriers.size() > 0) {
            Iterator itor = ovrdCarriers.iterator();
            sBuf.append("OVERRIDE_CARRIER");
            while(itor.hasNext()) {
                sBuf.append(' ').append(itor.next());
            }
            sBuf.append('\n');
        }
        if (baseModel != null)
        {
            addProgStatsString(sBuf, baseModel.getCoverData());
            addOpsnetString(sBuf);
        }
        sBuf.append(END_COMP_PARAMS)                                        .append('\n');
        return sBuf.toString();
    }

    /**
     * Returns a DOM Element representing this object.
     */
    public Element getElement (Document doc) {
        return getElement(doc, true);
    }

    /**
     * This XML form has only the superclass element, the type and the rule, which are the three
     * children loadElement accepts; compressEnd and lastCta are not carried through XML.
     */
    public Element getElement (Document doc, boolean logMessages) {

        Element element = doc.createElement (ROOT_TAG);

        // Base parameter
        element.appendChild(super.getElement (doc, logMessages));
        element.appendChild(DOMUtils.createElement (doc, COMPRESSION_TYPE_TAG, compType.name()));
        element.appendChild(DOMUtils.createElement (doc, COMPRESSION_RULE_TAG, getCompRule().name()));
        return element;
    }

    public String getRootTag () {
        return ROOT_TAG;
    }

    /**
     * An unknown name is logged and compType keeps its previous value, which is FLIGHTS right
     * after init.
     */
    protected void setCompType(String typeName)
    {
        try {
        	compType = CompType.valueOf(typeName);
        } catch (IllegalArgumentException iae) {
        	SysInfo.logAlert(128, "Invalid compression type: " + typeName);
        }
    }

}
