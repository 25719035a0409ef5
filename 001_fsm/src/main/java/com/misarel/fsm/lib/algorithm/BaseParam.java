/*
 * Holds the parameter set shared by every traffic-program type: element identity, operation type,
 * program and cumulative times, delay settings, and the charge-to and impacting-condition data. It
 * moves these between three forms. The XML form is written by getElement and read back by
 * loadElement, and readDocument picks the concrete subclass from the root tag. The line-based
 * keyword text form is read by parseParameters and parseParameterToken and written by the
 * add…String helpers. Display strings come from the get…String methods. Times are epoch
 * milliseconds, with FlightTime.BAD_TIME_IN_MILLIS marking an unset value shown as "NA", and the
 * formatting methods share one static SimpleDateFormat and FlightTime, so each reapplies its
 * pattern before use.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.AirportInfo;
import com.misarel.fsm.lib.airport.AirportInfoDB;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.power.AFPPwrParam;
import com.misarel.fsm.lib.algorithm.power.BlktPwrParam;
import com.misarel.fsm.lib.algorithm.power.CompPwrParam;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.algorithm.util.RatesParam;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.genlib.transform.PointXY;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class BaseParam implements Serializable, Cloneable
{
    /**
     * Degree/radian conversion factors, pi/180 and 180/pi. getNmiDistanceFromPointToPoint uses the
     * same degree-to-radian value as a literal, and its near-zero test uses a literal equal to
     * SMALL_DEG_DIFF.
     */
    public static final double DEG_TO_RAD = 0.017453292519943295;
    public static final double RAD_TO_DEG = 57.29577951308232;
    public static final float SMALL_DEG_DIFF = 1e-07F;
    private static final long serialVersionUID = 8171940490196918005L;
    /**
     * Bound used by both capDelayValue overloads, so the delay figures written by
     * addProgStatsString stay within -9999999..9999999.
     */
    public static final int MAX_DELAY_CAP = 9999999;
    public static final int DEFAULT_DISTANCE = 200;
    /**
     * Counted in hours. deriveAdlEndTime adds it to an airspace element's ADL start time to cap
     * that element's ADL end.
     */
    public static final int MAX_ADL_DURATION = 37;
    /**
     * These are the only two strings setProgramActionType(String) keeps as given; any other text
     * becomes "UNKNOWN".
     */
    public static final String ACTUAL = "ACTUAL";
    public static final String PROPOSED = "PROPOSED";
    /**
     * Child tag names of the Base_Parameters element. getElement and loadElement spell the same
     * strings as literals, so a tag changed here must also change in both methods, or stored
     * documents stop loading.
     */
    protected static final String ELEMENT_NAME_TAG = "elementName";
    protected static final String ELEMENT_TYPE_TAG = "elementType";
    protected static final String ADL_TIME_TAG = "adlTime";
    protected static final String DATA_TIME_TAG = "dataTime";
    protected static final String START_TIME_TAG = "startTime";
    protected static final String END_TIME_TAG = "endTime";
    protected static final String CUML_START_TAG = "cumlStart";
    protected static final String CUML_END_TAG = "cumlEnd";
    protected static final String TAXI_TIME_TAG = "mTaxi";
    protected static final String OPERATION_TYPE_TAG = "mType";
    protected static final String POPUP_MODE_TAG = "popupMode";
    protected static final String DELAY_LIMIT_TAG = "delayLimit";
    protected static final String TARGET_DELAY_MULTIPLIER_TAG = "targetDelayMultiplier";
    protected static final String EARLIEST_RSLOT_TAG = "earliestRSlot";
    protected static final String MAX_FA_DELAY_DELTA_TAG = "maxFaDelta";
    public static final String ROOT_TAG = "Base_Parameters";
    public static final String BAD_TIME_DISPLAY_VALUE = "NA";
    public static final String IMPACT_CONDITION_TAG = "impactingCondition";
    public static final String CHARGE_TO_TAG = "chargeTo";
    protected static final String CHARGE_TO_TYPE_TAG = "chargeToType";
    protected static final String CHARGE_TO_ID_TAG = "chargeToID";
    protected static final String CHARGE_TO_NON_FAA_TAG = "chargeToNonFAA";
    protected static final String IC_CODE_TAG = "icCode";
    protected static final String IC_TEXT_TAG = "icText";
    protected static final String IC_ADVISORY_TAG = "icAdvisory";
    protected static final String IC_CATEGORY_TAG = "icCategory";
    protected static final String IC_CAUSE_TAG = "icCause";
    protected static final String IC_FAA_TAG = "icFAA";
    protected static final String IC_SCHEDULED_TAG = "icScheduled";
    /**
     * Text-form layouts. DTF_FULL is for DATA_TIME, ADL_TIME and REPORT_TIME_FULL, DTF_MEDIUM for
     * the event and cumulative times, and DTF_SHORT for REPORT_TIME. They are static, so every
     * instance uses the same formatter objects.
     */
    public static final DateFormat DTF_FULL = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final DateFormat DTF_MEDIUM = new SimpleDateFormat("yyyyMMddHHmm");
    public static final DateFormat DTF_SHORT = new SimpleDateFormat("ddHHmmss");
    public static final String TMF_DDHHMMSS = "ddHHmmss";
    public static final String TMF_DDHHMM = "ddHHmm";
    public static final String TMF_HHMM = "HHmm";
    /**
     * Equipment filter values used by getEqTypeString and addProgramScopeString. When the text
     * form is written, any value other than JET_ONLY or PROP_ONLY goes out as ALL.
     */
    public static final int ALL = 0;
    public static final int JET_ONLY = 1;
    public static final int PROP_ONLY = 2;
    /**
     * Set only through setIsByDistance; init clears it.
     */
    private boolean isExemptByDistance;
    protected static final String DATA_DATE_FORMAT_PATERN = "yyyyMMddHHmmss";
    protected String elementName;
    protected ArrivalAirport.ElementType elementType;
    protected BaseModel baseModel;
    /**
     * adlTime is the ADL update time. adlEndTime ends the ADL window and is set either by
     * setInitialValues or by the element and text constructors from their argument.
     */
    protected FlightTime adlTime;
    protected FlightTime adlEndTime;
    /**
     * Epoch milliseconds, or FlightTime.BAD_TIME_IN_MILLIS when unset; init starts every one of
     * them that way. dataTime is the base to which the exempt, purge-exempt and earliest-CTD
     * minute offsets are added.
     */
    protected long dataTime;
    protected long startTime;
    protected long endTime;
    protected long reportTime;
    /**
     * Offsets in minutes, each added to dataTime by the matching get…ExemptTimeInMillis method.
     */
    protected int plusTime;
    protected int earliestCtdPlus = 0;
    /**
     * Refreshed by setEarliestCtdPlusTime only while dataTime is known. getEarliestCtdInMillis
     * recomputes its value from dataTime and does not read this field.
     */
    protected long earliestCtdMillis;
    protected int gdpPurgePlusTime;
    protected int gsPurgePlusTime;
    protected int taxiPurgePlusTime;
    protected int gaapDelayLimit;
    /**
     * Starts at 15 here. It is written and read under the maxFaDelta tag.
     */
    protected int maxFaDelta = 15;
    /**
     * Cumulative program window. It is set by updateCumulativeTimes, by loadElement, or by the
     * CUMULATIVE_START_TIME and CUMULATIVE_END_TIME text keywords.
     */
    protected long cumlStart;
    protected long cumlEnd;
    /**
     * Holds "ACTUAL", "PROPOSED" or "UNKNOWN". addCommonParamString writes it alone as the first
     * line of the text form.
     */
    protected String actionType;
    protected boolean isPower;
    /**
     * Operation type code taken from the BaseModel constants. It decides the display label, the
     * TMI category, purge detection, which optional XML elements getElement writes and whether
     * STACK_VALUE is reported.
     */
    private int mType;
    protected DelayMode delayMode;
    private String chargeToFacilityType = "";
    private String chargeToFacilityID = "";
    private boolean isChargeToNonFAA;
    /**
     * Each …Valid flag records whether the matching Y/N value was supplied at all.
     * getChargeToElement and getImpactConditionElement leave the Y/N elements out while the flag
     * is false, rather than writing "N".
     */
    private boolean isChargeToNonFAAValid;
    /**
     * An icCode of 0 means no impacting condition: getElement and addOpsnetString both skip the
     * code then.
     */
    private int icCode;
    private String icText = "";
    private String icAdvisory = "";
    private String icCategory = "";
    private String icCause = "";
    private boolean isEquipmentFAA;
    private boolean isEquipmentScheduled;
    private boolean isEquipmentValid;
    protected double targetDelayMultiplier;
    /**
     * Minutes after startTime for the earliest pop-up slot; see getEarliestPopSlotTime.
     */
    protected int rSlotPlus;
    /**
     * Static scratch objects shared by all instances. Every method that formats or parses with
     * simpleDateFormat applies its own pattern first, because another method may have left a
     * different pattern in place.
     */
    protected static SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
    protected static FlightTime flightTime = new FlightTime();

    /**
     * Chooses the concrete subclass from the root tag. Several legacy root tags map to one class:
     * the AdjDelay root maps to BlktPwrParam (its Purge_Parameters root to PurgeParam), and
     * CompParam maps to CompPwrParam. An unknown root throws.
     */
    public static BaseParam readDocument(String fileName, FlightTime adlEndTime)
        throws FileNotFoundException, IllegalArgumentException, SAXException, IOException
    {
        // The file is parsed into a DOM, and only the root tag name is examined here. The chosen
        // subclass constructor reads the rest of the tree and keeps adlEndTime as its ADL end.
        Element root = DOMUtils.parse(new FileInputStream(fileName)).getDocumentElement();
        String tagName = root.getTagName();
        BaseParam param;
        if(tagName.equals(BlktPwrParam.ROOT_TAG) || tagName.equals(AdjDelayParam.ROOT_TAG))
            param = new BlktPwrParam(root, adlEndTime);
        else
        if(tagName.equals(PurgeParam.PURGE_ROOT_TAG))
            param = new PurgeParam(root, adlEndTime);
        else
        if(tagName.equals(AirborneParam.ROOT_TAG))
            param = new AirborneParam(root, adlEndTime);
        else
        if(tagName.equals(CompSlotsParam.ROOT_TAG))
            param = new CompSlotsParam(root, adlEndTime);
        else
        if(tagName.equals(CompPwrParam.ROOT_TAG) || tagName.equals(CompParam.ROOT_TAG))
            param = new CompPwrParam(root, adlEndTime);
        else
        if(tagName.equals(AFPPwrParam.ROOT_TAG))
            param = new AFPPwrParam(root, adlEndTime);
        else
        if(tagName.equals(AFPParam.ROOT_TAG))
            param = new AFPParam(root, adlEndTime);
        else
        if(tagName.equals(GdpParam.ROOT_TAG))
            param = new GdpParam(root, adlEndTime);
        else
        if(tagName.equals(GsParam.ROOT_TAG))
            param = new GsParam(root, adlEndTime);
        else
        if(tagName.equals(SubsParam.ROOT_TAG))
            param = new SubsParam(root, adlEndTime);
        else
            throw new IllegalArgumentException("BaseParam.readDocument: unrecognized root element \"" + tagName + "\"");
        return param;
    }

    /**
     * Labels for the ALL, JET_ONLY and PROP_ONLY values. Any other value gives
     * "Unknown".
     */
    public static String getEqTypeString(int eqType)
    {
        String text = "";
        switch(eqType)
        {
        case ALL:
            text = "ALL";
            break;

        case JET_ONLY:
            text = "Jet Only";
            break;

        case PROP_ONLY:
            text = "Prop Only";
            break;

        default:
            text = "Unknown";
            break;
        }
        return text;
    }

    /**
     * Joins each element's toString with the delimiter between items, not after the last: [A, B,
     * C] with "," gives "A,B,C". A null collection gives "", and a null delimiter throws.
     */
    public static String getStringFromCollection(Collection collection, String delimiter)
        throws IllegalArgumentException
    {
        if(delimiter == null)
            throw new IllegalArgumentException("BaseParam.getStringFromCollection: delimiter=null");
        StringBuffer buffer = new StringBuffer();
        if(collection != null)
        {
            for(Iterator iterator = collection.iterator(); iterator.hasNext();)
            {
                buffer.append(iterator.next().toString());
                if(iterator.hasNext())
                    buffer.append(delimiter);
            }

        }
        return buffer.toString();
    }

    /**
     * A non-empty delimiter is a set of separator characters for StringTokenizer, so runs of
     * separators give no empty entries: "A,,B" with "," gives [A, B]. An empty delimiter splits
     * the text into single characters, so "ABC" gives [A, B, C]. Null text gives an empty list.
     */
    public static Collection<String> getCollectionFromString(String text, String delimiter)
        throws IllegalArgumentException
    {
        if(delimiter == null)
            throw new IllegalArgumentException("BaseParam.getCollectionFromString: delimiter=null");
        Collection<String> collection = new ArrayList<String>();
        if(text != null)
            if(delimiter.equals(""))
            {
                for(int i = 0; i < text.length(); i++)
                    collection.add(text.substring(i, i + 1));

            } else
            {
                StringTokenizer tokenizer = new StringTokenizer(text, delimiter);
                while(tokenizer.hasMoreTokens()) 
                    collection.add(tokenizer.nextToken());
            }
        return collection;
    }

    /**
     * Shorthand using "item", the same child tag that every array reader below requires.
     */
    public static Collection<String> getCollectionFromElement(Element element)
        throws IllegalArgumentException
    {
        return getCollectionFromElement(element, "item");
    }

    /**
     * Every child must be an itemTag element, or the call throws. The text of each item is kept in
     * document order.
     */
    public static Collection<String> getCollectionFromElement(Element element, String itemTag)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getCollectionFromElement: element=null");
        Collection<String> collection = new ArrayList<String>();
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals(itemTag))
                throw new IllegalArgumentException("BaseParam.getCollectionFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + itemTag + "\"");
            collection.add(DOMUtils.getText(item));
        }

        return collection;
    }

    /**
     * The array is sized from the child element count and filled in iteration order. A child with
     * another tag, or with text that DOMUtils.getByte rejects, throws IllegalArgumentException
     * naming the parent tag and the bad text.
     */
    public static byte[] getByteArrayFromElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getByteArrayFromElement: element=null");
        byte values[] = new byte[DOMUtils.countChildElements(element)];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.getByteArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = DOMUtils.getByte(item);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.getByteArrayFromElement: " + element.getTagName() + ": malformed byte array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Same pattern as the byte reader, but for ints: <x><item>5</item><item>7</item></x> gives {5,
     * 7}, and an element with no children gives an empty array.
     */
    public static int[] getIntArrayFromElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getIntArrayFromElement: element=null");
        int values[] = new int[DOMUtils.countChildElements(element)];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.getIntArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = DOMUtils.getInt(item);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.getIntArrayFromElement: " + element.getTagName() + ": malformed integer array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Reads two levels of item elements, each outer item through getIntArrayFromElement. So
     * <x><item><item>1</item><item>2</item></item><item/></x> gives {{1, 2}, {}}, and rows may
     * differ in length.
     */
    public static int[][] get2DIntArrayFromElement(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.get2DIntArrayFromElement: element=null");
        int values[][] = new int[DOMUtils.countChildElements(element)][];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.get2DIntArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = getIntArrayFromElement(item);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.get2DIntArrayFromElement: " + element.getTagName() + ": malformed int array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Same shape as get2DIntArrayFromElement, with each row read by getDoubleArrayFromElement.
     */
    public static double[][] get2DDblArrayFromElement(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.get2DDblArrayFromElement: element=null");
        double values[][] = new double[DOMUtils.countChildElements(element)][];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.get2DDblArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = getDoubleArrayFromElement(item);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.get2DDblArrayFromElement: " + element.getTagName() + ": malformed int array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Same shape again, with each row read by getBigDecimalArrayFromElement, so the decimal text
     * is kept exactly and never passes through double.
     */
    public static BigDecimal[][] get2DBigDecimalArrayFromElement(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.get2DDblArrayFromElement: element=null");
        BigDecimal values[][] = new BigDecimal[DOMUtils.countChildElements(element)][];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.get2DDblArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = getBigDecimalArrayFromElement(item);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.get2DDblArrayFromElement: " + element.getTagName() + ": malformed int array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Each item's text goes through Long.parseLong. Text such as "12.5", or an empty item, throws
     * IllegalArgumentException quoting that text.
     */
    public static long[] getLongArrayFromElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: element=null");
        long values[] = new long[DOMUtils.countChildElements(element)];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.getLongArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = Long.parseLong(DOMUtils.getText(item));
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.getLongArrayFromElement: " + element.getTagName() + ": malformed long array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Each item is a yyyyMMddHHmmss time or "NA", converted by getTimeInMillis. "NA" items become
     * BAD_TIME_IN_MILLIS, and any other text the pattern cannot parse throws
     * IllegalArgumentException.
     */
    public static long[] getTimeInMillisArrayFromElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getTimeInMillisArrayFromElement: element=null");
        long values[] = new long[DOMUtils.countChildElements(element)];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.getTimeInMillisArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = getTimeInMillis(DOMUtils.getText(item));
            }
            catch(ParseException parseexception)
            {
                throw new IllegalArgumentException("BaseParam.getTimeInMillisArrayFromElement: " + element.getTagName() + ": malformed date array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Items go through Double.parseDouble, which accepts exponent forms such as "1e3" as well as
     * plain decimals.
     */
    public static double[] getDoubleArrayFromElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: element=null");
        double values[] = new double[DOMUtils.countChildElements(element)];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = Double.parseDouble(DOMUtils.getText(item));
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: " + element.getTagName() + ": malformed double array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Items go through the BigDecimal(String) constructor, which keeps the scale of the text, so
     * "1.50" and "1.5" are not equal under equals.
     */
    public static BigDecimal[] getBigDecimalArrayFromElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: element=null");
        BigDecimal values[] = new BigDecimal[DOMUtils.countChildElements(element)];
        int index = 0;
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element item = (Element)iterator.next();
            if(!item.getTagName().equals("item"))
                throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: " + element.getTagName() + ": unrecognized child element \"" + item.getTagName() + "\", expecting \"" + "item" + "\"");
            try
            {
                values[index++] = new BigDecimal(DOMUtils.getText(item));
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException("BaseParam.getDoubleArrayFromElement: " + element.getTagName() + ": malformed double array item: \"" + DOMUtils.getText(item) + "\"");
            }
        }

        return values;
    }

    /**
     * Inverse of getTimeInMillis. BAD_TIME_IN_MILLIS gives "NA", and any other value is printed as
     * yyyyMMddHHmmss through the shared static FlightTime and formatter.
     */
    public static String getTimeString(long timeInMillis)
    {
        String text = null;
        if(timeInMillis == FlightTime.BAD_TIME_IN_MILLIS)
        {
            text = "NA";
        } else
        {
            flightTime.setTime(timeInMillis);
            // The pattern is reapplied on every call because the display methods leave the shared
            // formatter holding HHmm or ddHHmm.
            simpleDateFormat.applyPattern(DATA_DATE_FORMAT_PATERN);
            text = flightTime.toString(simpleDateFormat);
        }
        return text;
    }

    /**
     * Reads the yyyyMMddHHmmss form that getTimeString writes. "NA" maps back to
     * BAD_TIME_IN_MILLIS, and text the pattern cannot parse throws ParseException.
     */
    public static long getTimeInMillis(String text)
        throws ParseException
    {
        long timeInMillis = FlightTime.BAD_TIME_IN_MILLIS;
        if(text.equals("NA"))
        {
            timeInMillis = FlightTime.BAD_TIME_IN_MILLIS;
        } else
        {
            simpleDateFormat.applyPattern(DATA_DATE_FORMAT_PATERN);
            timeInMillis = simpleDateFormat.parse(text).getTime();
        }
        return timeInMillis;
    }

    // Great-circle distance in nautical miles between two lon/lat points given in degrees.
    public static float getNmiDistanceFromPointToPoint(PointXY from, PointXY to)
    {
        double angle;
        // Points closer than SMALL_DEG_DIFF in both coordinates return 0 at once, which skips the
        // trigonometry for identical points.
        if(Math.abs(to.y - from.y) < 1e-07F && Math.abs(to.x - from.x) < 1e-07F)
            return 0.0F;
        // x holds longitude and y latitude, both in degrees; each is converted to radians here.
        double lat2 = to.y * 0.017453292519943295;
        double lat1 = from.y * 0.017453292519943295;
        double lon2 = to.x * 0.017453292519943295;
        double lon1 = from.x * 0.017453292519943295;
        double cosLat2 = Math.cos(lat2);
        double cosLat1 = Math.cos(lat1);
        // dx, dy and dz are the differences between the two points' unit-sphere vectors, so
        // chordSquared is the squared straight-line distance c² through the sphere.
        double dx = cosLat2 * Math.cos(lon2) - cosLat1 * Math.cos(lon1);
        double dy = cosLat2 * Math.sin(lon2) - cosLat1 * Math.sin(lon1);
        double dz = Math.sin(lat2) - Math.sin(lat1);
        double chordSquared = dx * dx + dy * dy + dz * dz;
        // For central angle A, cos A = 1 - c²/2 and sin² A = c²(1 - c²/4). atan(sin A / cos A)
        // then recovers A.
        double cosAngle = 1.0 - chordSquared / 2.0;
        // When cos A is near zero the ratio would grow without bound, so the angle is set to pi/2
        // directly.
        if(Math.abs(cosAngle) <= 1e-06)
        {
            angle = 1.5707963267948966;
        } else
        {
            double sinSquared = chordSquared * (1.0 - chordSquared / 4.0);
            // Rounding can leave sinSquared slightly negative; clamping it to 0 keeps Math.sqrt
            // from returning NaN.
            if(sinSquared < 0.0)
                sinSquared = 0.0;
            angle = Math.atan(Math.sqrt(sinSquared) / cosAngle);
            // atan only returns values in -pi/2..pi/2, so for an obtuse angle (cos A < 0) pi is
            // added to place A in pi/2..pi.
            if(cosAngle < 0.0)
                angle += 3.141592653589793;
        }
        // The factor converts the angle in radians to nautical miles. Example: (0,0) to (1,0), one
        // degree of longitude on the equator, gives A = 0.0174533 and a distance of about 60.0.
        return (float)(3437.7467 * angle);
    }

    /**
     * Object.clone copies fields one by one, so the clone shares mutable references such as
     * adlTime, adlEndTime and baseModel with the original. Replacing a FlightTime on one object
     * leaves the other alone, but changing it in place affects both.
     */
    @Override
    public BaseParam clone()
    {
        try
        {
            return (BaseParam)super.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            // BaseParam implements Cloneable, so super.clone does not throw here. The checked
            // exception is turned into an error so that clone need not declare it.
            throw new InternalError(clonenotsupportedexception.toString());
        }
    }

    /**
     * Cumulative times are chosen in priority order. An ACTUAL GDP wins. Otherwise the GDP, AFP
     * and ground-stop types (RBS, RBS2, AFP, GS) are left without cumulative times. An ACTUAL ground stop
     * is used only for GS_CNX. Anything else logs an alert and falls back to this parameter's own
     * start and end.
     */
    public void updateCumulativeTimes(ArrivalAirport airport)
    {
        if(airport.getGdpParamFlag() == ArrivalAirport.ParamType.ACTUAL)
        {
            // Whatever the airport stores under GDP_ACTUAL is cast to GdpParam, so it must be one
            // or this throws ClassCastException.
            GdpParam gdpParam = (GdpParam)airport.getProgramParam(ArrivalAirport.ProgramType.GDP_ACTUAL);
            cumlStart = gdpParam.cumlStart;
            cumlEnd = gdpParam.cumlEnd;
        } else
        if(mType == BaseModel.RBS || mType == BaseModel.RBS2 || mType == BaseModel.AFP || mType == BaseModel.GS)
        {
            cumlStart = FlightTime.BAD_TIME_IN_MILLIS;
            cumlEnd = FlightTime.BAD_TIME_IN_MILLIS;
        } else
        if(airport.getGsParamFlag() == ArrivalAirport.ParamType.ACTUAL && mType == BaseModel.GS_CNX)
        {
            GsParam gsParam = (GsParam)airport.getProgramParam(ArrivalAirport.ProgramType.GS_ACTUAL);
            cumlStart = gsParam.cumlStart;
            cumlEnd = gsParam.cumlEnd;
        } else
        {
            // Falls back to this parameter's own event window, after logging an alert with code
            // 128.
            SysInfo.logAlert(128, "Cannot find ACTUAL GDP parameters!");
            cumlStart = startTime;
            cumlEnd = endTime;
        }
    }

    public void setDataTime(long dataTime)
    {
        this.dataTime = dataTime;
    }

    public int getPlusTime()
    {
        return plusTime;
    }

    public void setPlusTime(int plusTime)
    {
        this.plusTime = plusTime;
    }

    public long getExemptTimeInMillis()
    {
        // The offset is in minutes: plusTime 45 adds 45 * 60 * 1000 = 2,700,000 ms to dataTime.
        // The product is computed in int arithmetic and then added to the long.
        return dataTime + plusTime * 60 * 1000;
    }

    public String getExemptTimeString()
    {
        // Clock-only HHmm form, produced by passing the shared formatter to the DateFormat
        // overload.
        simpleDateFormat.applyPattern("HHmm");
        return getExemptTimeString(simpleDateFormat);
    }

    /**
     * Gives "NA" when FlightTime reports the computed exempt time as bad, otherwise that time in
     * the given format.
     */
    public String getExemptTimeString(DateFormat format)
    {
        String text = "NA";
        FlightTime time = new FlightTime(getExemptTimeInMillis());
        if(!time.isBadFT())
            text = time.toString(format);
        return text;
    }

    public int getGDPPurgePlusTime()
    {
        return gdpPurgePlusTime;
    }

    public void setGDPPurgePlusTime(int gdpPurgePlusTime)
    {
        this.gdpPurgePlusTime = gdpPurgePlusTime;
    }

    public long getGDPPurgeExemptTimeInMillis()
    {
        // Same minute-offset rule as getExemptTimeInMillis, using gdpPurgePlusTime: 30 gives
        // dataTime + 1,800,000 ms. The GS and taxi purge variants below work the same way.
        return dataTime + gdpPurgePlusTime * 60 * 1000;
    }

    public int getGSPurgePlusTime()
    {
        return gsPurgePlusTime;
    }

    public void setGSPurgePlusTime(int gsPurgePlusTime)
    {
        this.gsPurgePlusTime = gsPurgePlusTime;
    }

    public long getGSPurgeExemptTimeInMillis()
    {
        return dataTime + gsPurgePlusTime * 60 * 1000;
    }

    public int getTaxiPurgePlusTime()
    {
        return taxiPurgePlusTime;
    }

    public void setTaxiPurgePlusTime(int taxiPurgePlusTime)
    {
        this.taxiPurgePlusTime = taxiPurgePlusTime;
    }

    public long getTaxiPurgeExemptTimeInMillis()
    {
        return dataTime + taxiPurgePlusTime * 60 * 1000;
    }

    public void setGaapDelayLimit(int gaapDelayLimit)
    {
        this.gaapDelayLimit = gaapDelayLimit;
    }

    public int getGaapDelayLimit()
    {
        return gaapDelayLimit;
    }

    public void setMaxFADelayDelta(int maxFaDelta)
    {
        this.maxFaDelta = maxFaDelta;
    }

    public int getMaxFADelayDelta()
    {
        return maxFaDelta;
    }

    /**
     * Binds the model. When the model has an airport, it also copies the airport's element name
     * and type and takes its update time as the ADL time. A null model clears the link but leaves
     * those fields as they were.
     */
    public void setAssociatedModel(BaseModel model)
    {
        baseModel = model;
        if(model != null)
        {
            ArrivalAirport airport = model.getAirport();
            if(airport != null)
            {
                elementName = airport.getElementName();
                elementType = airport.getElementType();
                setAdlUpdateTime(airport.getUpdateTime().getTimeInMillis());
            }
        }
    }

    public BaseModel getAssociatedModel()
    {
        return baseModel;
    }

    public FlightTime getAdlUpdateTime()
    {
        return adlTime;
    }

    public long getAdlUpdateTimeInMillis()
    {
        return adlTime.getTimeInMillis();
    }

    public void setAdlUpdateTime(long timeInMillis)
    {
        // A new FlightTime is created instead of the old one being changed, so a clone that shares
        // the old object keeps its own value.
        adlTime = new FlightTime(timeInMillis);
    }

    public String getAdlUpdateTimeString()
    {
        // ddHHmm is day of month, hour and minute, the same short form getDataTimeString uses.
        simpleDateFormat.applyPattern("ddHHmm");
        return getAdlUpdateTimeString(simpleDateFormat);
    }

    public String getAdlUpdateTimeString(DateFormat format)
    {
        String text = "NA";
        // isBadFT catches the BAD_TIME case, which is then shown as "NA".
        if(!getAdlUpdateTime().isBadFT())
            text = getAdlUpdateTime().toString(format);
        return text;
    }

    public String getElementName()
    {
        return elementName;
    }

    public void setElementName(String elementName)
    {
        this.elementName = elementName;
    }

    public ArrivalAirport.ElementType getElementType()
    {
        return elementType;
    }

    public void setElementType(ArrivalAirport.ElementType elementType)
    {
        this.elementType = elementType;
    }

    public long getDataTimeInMillis()
    {
        return dataTime;
    }

    public FlightTime getADLEndTime()
    {
        return adlEndTime;
    }

    public void setADLEndTime(FlightTime adlEndTime)
    {
        this.adlEndTime = adlEndTime;
    }

    public String getDataTimeString()
    {
        simpleDateFormat.applyPattern("ddHHmm");
        return getDataTimeString(simpleDateFormat);
    }

    public String getDataTimeString(DateFormat format)
    {
        String text = "NA";
        FlightTime time = new FlightTime(getDataTimeInMillis());
        if(!time.isBadFT())
            text = time.toString(format);
        return text;
    }

    public long getCumulativeStartTimeInMillis()
    {
        return cumlStart;
    }

    public long getCumulativeEndTimeInMillis()
    {
        return cumlEnd;
    }

    public long getStartTimeInMillis()
    {
        return startTime;
    }

    public String getStartTimeString()
    {
        simpleDateFormat.applyPattern("HHmm");
        return getStartTimeString(simpleDateFormat);
    }

    public String getStartTimeString(DateFormat format)
    {
        String text = "NA";
        FlightTime time = new FlightTime(getStartTimeInMillis());
        if(!time.isBadFT())
            text = time.toString(format);
        return text;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTimeInMillis()
    {
        return endTime;
    }

    public String getEndTimeString()
    {
        simpleDateFormat.applyPattern("HHmm");
        return getEndTimeString(simpleDateFormat);
    }

    public String getEndTimeString(DateFormat format)
    {
        String text = "NA";
        FlightTime time = new FlightTime(getEndTimeInMillis());
        if(!time.isBadFT())
        {
            text = time.toString(format);
        } else
        {
            // Compression without an end time falls back to the last CTA in the arrival queue.
            if(mType != BaseModel.COMP || baseModel == null || baseModel.getAirport() == null)
                return text;
            time.setTimeInMillis(baseModel.getAirport().getArrFltQ().getLastCTAInMillis());
            if(!time.isBadFT())
                text = time.toString(format);
        }
        return text;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public String getProgramTimeString()
    {
        // Start and end in HHmm, joined by "-", for example "1400-1830". Either side may read
        // "NA".
        String text = getStartTimeString() + "-" + getEndTimeString();
        return text;
    }

    public String getProgramTimeString(DateFormat format)
    {
        String text = getStartTimeString(format) + "-" + getEndTimeString(format);
        return text;
    }

    public int getTaxiOut()
    {
        // Taxi times are not held per instance. These getters and setters go to the static
        // DefaultValues, so a set on one parameter, including loadElement's handling of mTaxi,
        // changes the value for every parameter.
        return DefaultValues.getDefaultTaxiOut();
    }

    public int getTaxiIn()
    {
        return DefaultValues.getDefaultTaxiIn();
    }

    public void setTaxiOut(int taxiOut)
    {
        DefaultValues.setDefaultTaxiOut(taxiOut);
    }

    public void setTaxiIn(int taxiIn)
    {
        DefaultValues.setDefaultTaxiIn(taxiIn);
    }

    public long getReportTimeInMillis()
    {
        return reportTime;
    }

    public String getReportTimeString()
    {
        simpleDateFormat.applyPattern("HHmm");
        return getReportTimeString(simpleDateFormat);
    }

    public String getReportTimeString(DateFormat format)
    {
        String text = "NA";
        FlightTime time = new FlightTime(getReportTimeInMillis());
        if(!time.isBadFT())
            text = time.toString(format);
        return text;
    }

    public void setReportTime(long reportTime)
    {
        this.reportTime = reportTime;
    }

    public void setProgramActionType(String type)
    {
        // The comparison is exact and case-sensitive, so "actual" becomes "UNKNOWN".
        if(!type.equals("ACTUAL") && !type.equals("PROPOSED"))
            actionType = "UNKNOWN";
        else
            actionType = type;
    }

    /**
     * Enum form; any ParamType other than ACTUAL or PROPOSED gives "UNKNOWN".
     */
    public void setProgramActionType(ArrivalAirport.ParamType type)
    {
        if(type == ArrivalAirport.ParamType.ACTUAL)
            actionType = "ACTUAL";
        else
        if(type == ArrivalAirport.ParamType.PROPOSED)
            actionType = "PROPOSED";
        else
            actionType = "UNKNOWN";
    }

    public int getOperationType()
    {
        return mType;
    }

    /**
     * Display label for mType. RBS and RBS2 both read "GDP", while NOT_KNOWN, CNX and any unlisted
     * code fall through to "Unknown".
     */
    public String getOperationTypeString()
    {
        String text = "";
        switch(getOperationType())
        {
        case BaseModel.RBS:
        case BaseModel.RBS2:
            text = "GDP";
            break;

        case BaseModel.AFP:
            text = "AFP";
            break;

        case BaseModel.AHLD:
            text = "Airborne Holding";
            break;

        case BaseModel.GHLD:
            text = "Ground Holding";
            break;

        case BaseModel.COMP:
            text = "Compression";
            break;

        case BaseModel.SUBS:
            text = "Substitution";
            break;

        case BaseModel.ADJ:
            text = "Blanket";
            break;

        case BaseModel.GS:
            text = "Ground Stop";
            break;

        case BaseModel.FA:
            text = "Fuel Advisory";
            break;

        case BaseModel.GDP_CNX:
            // GDP_CNX depends on elementType, which must not be null.
            if(getElementType().isAirspace())
                text = "AFP CNX";
            else
                text = "GDP CNX";
            break;

        case BaseModel.GS_CNX:
            text = "GS CNX";
            break;

        case BaseModel.CNX:
        default:
            text = "Unknown";
            break;
        }
        return text;
    }

    /**
     * Groups operation types into TMI categories. RBS, RBS2 and AFP all count as GDP, both
     * cancellation types as Purge, and every other code as Other, so the result is never null.
     */
    public TMIType getTMIType()
    {
        TMIType type = null;
        switch(getOperationType())
        {
        case BaseModel.RBS:
        case BaseModel.RBS2:
        case BaseModel.AFP:
            type = TMIType.GDP;
            break;

        case BaseModel.COMP:
            type = TMIType.Compression;
            break;

        case BaseModel.GS:
            type = TMIType.GS;
            break;

        case BaseModel.ADJ:
            type = TMIType.Blanket;
            break;

        case BaseModel.GDP_CNX:
        case BaseModel.GS_CNX:
            type = TMIType.Purge;
            break;

        case BaseModel.AHLD:
        case BaseModel.GHLD:
        case BaseModel.SUBS:
        case BaseModel.FA:
        case BaseModel.CNX:
        default:
            type = TMIType.Other;
            break;
        }
        return type;
    }

    /**
     * Protected so only this class and its subclasses set the type; loadElement derives it from
     * the mType tag.
     */
    protected void setOperationType(int mType)
    {
        this.mType = mType;
    }

    public void setDelayMode(DelayMode delayMode)
    {
        this.delayMode = delayMode;
    }

    public DelayMode getDelayMode()
    {
        return delayMode;
    }

    /**
     * True only in DAS mode, which init makes the default.
     */
    public boolean isDAS()
    {
        return delayMode == DelayMode.DAS;
    }

    public boolean isUDP()
    {
        return delayMode == DelayMode.UDP;
    }

    /**
     * Also refreshes the cached earliestCtdMillis, but only when dataTime is already known. While
     * dataTime is still BAD_TIME_IN_MILLIS, the cache keeps its previous value.
     */
    public void setEarliestCtdPlusTime(int earliestCtdPlus)
    {
        this.earliestCtdPlus = earliestCtdPlus;
        if(dataTime != FlightTime.BAD_TIME_IN_MILLIS)
            earliestCtdMillis = dataTime + this.earliestCtdPlus * 60000L;
    }

    public int getEarliestCtdPlusTime()
    {
        return earliestCtdPlus;
    }

    public long getEarliestCtdInMillis()
    {
        // Computed fresh from dataTime on each call, with 60000L keeping the product in long: 30
        // minutes adds 1,800,000 ms.
        return dataTime + earliestCtdPlus * 60000L;
    }

    public void setChargeToFacilityType(String chargeToFacilityType)
    {
        this.chargeToFacilityType = chargeToFacilityType;
    }

    public String getChargeToFacilityType()
    {
        return chargeToFacilityType;
    }

    public void setChargeToFacilityID(String chargeToFacilityID)
    {
        this.chargeToFacilityID = chargeToFacilityID;
    }

    public String getChargeToFacilityID()
    {
        return chargeToFacilityID;
    }

    public void setIsChargeToNonFAA(boolean isChargeToNonFAA)
    {
        this.isChargeToNonFAA = isChargeToNonFAA;
    }

    public void setIsChargeToNonFAAValid(boolean isChargeToNonFAAValid)
    {
        this.isChargeToNonFAAValid = isChargeToNonFAAValid;
    }

    public boolean getIsChargeToNonFAAValid()
    {
        return isChargeToNonFAAValid;
    }

    public boolean getIsChargeToNonFAA()
    {
        return isChargeToNonFAA;
    }

    public void setIcCode(int icCode)
    {
        this.icCode = icCode;
    }

    public int getIcCode()
    {
        return icCode;
    }

    public void setIcText(String icText)
    {
        this.icText = icText;
    }

    public void setIcAdvisory(String icAdvisory)
    {
        this.icAdvisory = icAdvisory;
    }

    public String getIcText()
    {
        return icText;
    }

    public String getIcAdvisory()
    {
        return icAdvisory;
    }

    public void setIcCategory(String icCategory)
    {
        this.icCategory = icCategory;
    }

    public String getIcCategory()
    {
        return icCategory;
    }

    public void setIcCause(String icCause)
    {
        this.icCause = icCause;
    }

    public String getIcCause()
    {
        return icCause;
    }

    public void setIsEquipmentFAA(boolean isEquipmentFAA)
    {
        this.isEquipmentFAA = isEquipmentFAA;
    }

    public boolean getIsEquipmentFAA()
    {
        return isEquipmentFAA;
    }

    public void setIsEquipmentScheduled(boolean isEquipmentScheduled)
    {
        this.isEquipmentScheduled = isEquipmentScheduled;
    }

    public boolean getIsEquipmentScheduled()
    {
        return isEquipmentScheduled;
    }

    public void setIsEquipmentValid(boolean isEquipmentValid)
    {
        this.isEquipmentValid = isEquipmentValid;
    }

    public boolean getIsEquipmentValid()
    {
        return isEquipmentValid;
    }

    public void setTargetDelayMultiplier(double targetDelayMultiplier)
    {
        this.targetDelayMultiplier = targetDelayMultiplier;
    }

    public double getTargetDelayMultiplier()
    {
        return targetDelayMultiplier;
    }

    public String getTargetDelayMultiplierString()
    {
        // One decimal place: 2 gives "2.0" and 1.26 gives "1.3".
        DecimalFormat format = new DecimalFormat("0.0");
        return format.format(targetDelayMultiplier);
    }

    public void setRSlotPlus(int rSlotPlus)
    {
        this.rSlotPlus = rSlotPlus;
    }

    public int getRSlotPlus()
    {
        return rSlotPlus;
    }

    public long getEarliestPopSlotTime()
    {
        // Gives the time rSlotPlus minutes after the event start; an offset of 15 adds 15 * 60000
        // = 900,000 ms to startTime.
        return startTime + rSlotPlus * 60000L;
    }

    /**
     * Factory hook. Each concrete parameter class returns the BaseModel to run for the given
     * airport.
     */
    public abstract BaseModel constructModelInstance(ArrivalAirport airport);

    /**
     * Case-insensitive membership test: "kjfk" matches "KJFK". Elements are cast to String, so the
     * collection must hold only strings. An empty collection returns false.
     */
    public static boolean isStringInCollection(String text, Collection collection)
    {
        boolean found = false;
        Iterator iterator = collection.iterator();
        if(collection.size() == 0)
            return found;
        do
        {
            if(!iterator.hasNext())
                break;
            String candidate = (String)iterator.next();
            if(text.equalsIgnoreCase(candidate))
            {
                found = true;
                break;
            }
        } while(true);
        return found;
    }

    /**
     * CNX counts as purge here, although getOperationTypeString labels it "Unknown".
     */
    public boolean isPurge()
    {
        int operationType = getOperationType();
        return operationType == BaseModel.GDP_CNX || operationType == BaseModel.GS_CNX || operationType == BaseModel.CNX;
    }

    /**
     * Base time is the start time, falling back to the data time and then the current time. It is
     * then advanced by 10 days to give a time beyond any program time in use.
     */
    public long findBigTimeInMillis()
    {
        long baseTime;
        if(startTime != FlightTime.BAD_TIME_IN_MILLIS)
            baseTime = startTime;
        else
        if(dataTime != FlightTime.BAD_TIME_IN_MILLIS)
            baseTime = dataTime;
        else
            baseTime = FlightTime.currentTimeMillis();
        FlightTime time = new FlightTime(baseTime);
        // Calendar arithmetic carries over month and year ends, so the result is always ten
        // calendar days after the base time.
        time.add(Calendar.DATE, 10);
        return time.getTimeInMillis();
    }

    @Override
    public abstract String toString();

    /**
     * The whole-document form always passes includeOpsnet false, so createDocument and
     * writeDocument never write charge-to or impacting-condition data, whatever the operation
     * type.
     */
    public Document createDocument()
    {
        Document document = DOMUtils.newDocument();
        document.appendChild(getElement(document, false));
        return document;
    }

    /**
     * Purge types (GDP_CNX, GS_CNX, CNX) are written without the charge-to and impacting-condition elements.
     * All other types include them when they are set.
     */
    public Element getElement(Document document)
    {
        if(mType == BaseModel.GDP_CNX || mType == BaseModel.GS_CNX || mType == BaseModel.CNX)
            return getElement(document, false);
        else
            return getElement(document, true);
    }

    /**
     * Writes every common field under the Base_Parameters root in a fixed order. Times go through
     * getTimeString, so unset ones appear as "NA". elementType and delayMode must be non-null
     * here. elementType is written before mType so that loadElement already knows the element type
     * when it reads mType back.
     */
    public Element getElement(Document document, boolean includeOpsnet)
    {
        DOMUtils.ElementBuilder builder = new DOMUtils.ElementBuilder(document, "Base_Parameters");
        builder.child("elementName", getElementName());
        builder.child("elementType", getElementType().toString());
        builder.child("adlTime", getTimeString(getAdlUpdateTimeInMillis()));
        builder.child("dataTime", getTimeString(getDataTimeInMillis()));
        builder.child("startTime", getTimeString(getStartTimeInMillis()));
        builder.child("endTime", getTimeString(getEndTimeInMillis()));
        builder.child("cumlStart", getTimeString(getCumulativeStartTimeInMillis()));
        builder.child("cumlEnd", getTimeString(getCumulativeEndTimeInMillis()));
        // mTaxi carries the shared default taxi-in time, not a value held by this instance.
        builder.child("mTaxi", Long.toString(getTaxiIn()));
        // The type is written as BaseModel's string name and read back through
        // BaseModel.getOperationType.
        builder.child("mType", BaseModel.getOperationTypeString(getOperationType()));
        builder.child("popupMode", getDelayMode().name());
        builder.child("delayLimit", Integer.toString(getGaapDelayLimit()));
        builder.child("targetDelayMultiplier", getTargetDelayMultiplierString());
        builder.child("earliestRSlot", Integer.toString(getRSlotPlus()));
        builder.child("maxFaDelta", Integer.toString(getMaxFADelayDelta()));
        if(includeOpsnet)
        {
            // Charge-to is written only when an ID is set, and the impacting condition only when
            // icCode is non-zero.
            if(!getChargeToFacilityID().equals(""))
                builder.child(getChargeToElement(document));
            if(getIcCode() != 0)
                builder.child(getImpactConditionElement(document));
        }
        return builder.getElement();
    }

    public Element getChargeToElement(Document document)
    {
        // chargeToNonFAA is written only when its valid flag is set, so a value that was never
        // supplied does not appear as "N".
        DOMUtils.ElementBuilder builder = new DOMUtils.ElementBuilder(document, "chargeTo");
        builder.child("chargeToType", getChargeToFacilityType());
        builder.child("chargeToID", getChargeToFacilityID());
        if(getIsChargeToNonFAAValid())
            builder.child("chargeToNonFAA", getIsChargeToNonFAA() ? "Y" : "N");
        return builder.getElement();
    }

    public Element getImpactConditionElement(Document document)
    {
        DOMUtils.ElementBuilder builder = new DOMUtils.ElementBuilder(document, "impactingCondition");
        builder.child("icCode", Integer.toString(getIcCode()));
        builder.child("icText", getIcText());
        builder.child("icCategory", getIcCategory());
        builder.child("icCause", getIcCause());
        builder.child("icAdvisory", getIcAdvisory());
        // icFAA and icScheduled share one valid flag, so they are written together or not at all.
        if(getIsEquipmentValid())
        {
            builder.child("icFAA", getIsEquipmentFAA() ? "Y" : "N");
            builder.child("icScheduled", getIsEquipmentScheduled() ? "Y" : "N");
        }
        return builder.getElement();
    }

    public void writeDocument(String fileName)
        throws IOException, FileNotFoundException
    {
        Document document = createDocument();
        DOMUtils.serialize(document, fileName);
    }

    /**
     * Reads the children of a Base_Parameters element in document order. Every top-level child tag
     * must be known or the call throws, while unknown children inside chargeTo and
     * impactingCondition are skipped. Date and number errors are rethrown as
     * IllegalArgumentException naming the tag and its text. Fields with no child element keep the
     * values init gave them.
     */
    public void loadElement(Element element)
        throws IllegalArgumentException
    {
        if(element == null)
            throw new IllegalArgumentException("BaseParam.loadElement: element is null");
        if(!element.getTagName().equals("Base_Parameters"))
            throw new IllegalArgumentException("BaseParam.loadElement: element is not Base_Parameters");
        for(Iterator iterator = DOMUtils.childIterator(element); iterator.hasNext();)
        {
            Element child = (Element)iterator.next();
            String tagName = child.getTagName();
            try
            {
                if(tagName.equals("elementName"))
                {
                    setElementName(DOMUtils.getText(child));
                } else
                if(tagName.equals("elementName"))
                {
                    setElementName(DOMUtils.getText(child));
                } else
                if(tagName.equals("elementType"))
                {
                    setElementType(ArrivalAirport.ElementType.getElementType(DOMUtils.getText(child)));
                } else
                if(tagName.equals("adlTime"))
                {
                    setAdlUpdateTime(getTimeInMillis(DOMUtils.getText(child)));
                    // When this object is a RatesParam, its program rate's start time is set to
                    // the loaded ADL time.
                    if(this instanceof RatesParam)
                        ((RatesParam)this).getProgramRate().setStartTime(getAdlUpdateTimeInMillis());
                } else
                if(tagName.equals("dataTime"))
                    setDataTime(getTimeInMillis(DOMUtils.getText(child)));
                else
                if(tagName.equals("startTime"))
                    setStartTime(getTimeInMillis(DOMUtils.getText(child)));
                else
                if(tagName.equals("endTime"))
                    setEndTime(getTimeInMillis(DOMUtils.getText(child)));
                else
                if(tagName.equals("cumlStart"))
                    cumlStart = getTimeInMillis(DOMUtils.getText(child));
                else
                if(tagName.equals("cumlEnd"))
                    cumlEnd = getTimeInMillis(DOMUtils.getText(child));
                else
                if(tagName.equals("mTaxi"))
                {
                    // Goes through setTaxiIn, so loading any document changes the shared default
                    // taxi-in time.
                    setTaxiIn(DOMUtils.getInt(child));
                } else
                {
                    if(tagName.equals("mType"))
                    {
                        // The airport test uses elementType as loaded so far, so the elementType
                        // tag must come before mType. getElement writes them in that order.
                        boolean isAirport = false;
                        if(elementType == ArrivalAirport.ElementType.APT)
                            isAirport = true;
                        setOperationType(BaseModel.getOperationType(DOMUtils.getText(child), isAirport));
                        continue;
                    }
                    if(tagName.equals("popupMode"))
                        setDelayMode(DelayMode.valueOf(DOMUtils.getText(child)));
                    else
                    if(tagName.equals("delayLimit"))
                        setGaapDelayLimit(DOMUtils.getInt(child));
                    else
                    if(tagName.equals("targetDelayMultiplier"))
                        setTargetDelayMultiplier(DOMUtils.getDouble(child));
                    else
                    if(tagName.equals("earliestRSlot"))
                        setRSlotPlus(DOMUtils.getInt(child));
                    else
                    if(tagName.equals("maxFaDelta"))
                        setMaxFADelayDelta(DOMUtils.getInt(child));
                    else
                    if(tagName.equals("chargeTo"))
                    {
                        Iterator chargeIterator = DOMUtils.childIterator(child);
                        while(chargeIterator.hasNext()) 
                        {
                            Element chargeChild = (Element)chargeIterator.next();
                            String chargeTag = chargeChild.getTagName();
                            if(chargeTag.equals("chargeToID"))
                                setChargeToFacilityID(DOMUtils.getText(chargeChild));
                            else
                            if(chargeTag.equals("chargeToType"))
                                setChargeToFacilityType(DOMUtils.getText(chargeChild));
                            else
                            if(chargeTag.equals("chargeToNonFAA"))
                            {
                                // Only "Y" reads as true; any other text, including "y", gives
                                // false. Either way the valid flag is set.
                                if(DOMUtils.getText(chargeChild).equals("Y"))
                                    setIsChargeToNonFAA(true);
                                else
                                    setIsChargeToNonFAA(false);
                                setIsChargeToNonFAAValid(true);
                            }
                        }
                    } else
                    if(tagName.equals("impactingCondition"))
                    {
                        for(Iterator conditionIterator = DOMUtils.childIterator(child); conditionIterator.hasNext();)
                        {
                            Element conditionChild = (Element)conditionIterator.next();
                            String conditionTag = conditionChild.getTagName();
                            if(conditionTag.equals("icCode"))
                                setIcCode(DOMUtils.getInt(conditionChild));
                            else
                            if(conditionTag.equals("icCategory"))
                                setIcCategory(DOMUtils.getText(conditionChild));
                            else
                            if(conditionTag.equals("icCause"))
                                setIcCause(DOMUtils.getText(conditionChild));
                            else
                            if(conditionTag.equals("icText"))
                                setIcText(DOMUtils.getText(conditionChild));
                            else
                            if(conditionTag.equals("icAdvisory"))
                                setIcAdvisory(DOMUtils.getText(conditionChild));
                            else
                            if(conditionTag.equals("icFAA"))
                            {
                                if(DOMUtils.getText(conditionChild).equals("Y"))
                                    setIsEquipmentFAA(true);
                                else
                                    setIsEquipmentFAA(false);
                                // Either equipment tag on its own marks the equipment pair as
                                // valid.
                                setIsEquipmentValid(true);
                            } else
                            if(conditionTag.equals("icScheduled"))
                            {
                                if(DOMUtils.getText(conditionChild).equals("Y"))
                                    setIsEquipmentScheduled(true);
                                else
                                    setIsEquipmentScheduled(false);
                                setIsEquipmentValid(true);
                            }
                        }

                    } else
                    {
                        throw new IllegalArgumentException("BaseParam.loadElement: unrecognized element \"" + tagName + "\"");
                    }
                }
            }
            catch(ParseException parseexception)
            {
                throw new IllegalArgumentException(": BaseParam.loadElement: " + tagName + ": malformed date: \"" + DOMUtils.getText(child) + "\": " + parseexception.toString());
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new IllegalArgumentException(": BaseParam.loadElement: " + tagName + ": malformed number: \"" + DOMUtils.getText(child) + "\": " + numberformatexception.toString());
            }
        }

    }

    public boolean isPowerrun()
    {
        return isPower;
    }

    /**
     * Setter overload of isPowerrun: the argument replaces isPower.
     */
    public void isPowerrun(boolean isPower)
    {
        this.isPower = isPower;
    }

    public boolean isByDistance()
    {
        return isExemptByDistance;
    }

    public void setIsByDistance(boolean isExemptByDistance)
    {
        this.isExemptByDistance = isExemptByDistance;
    }

    public String getActionType()
    {
        return actionType;
    }

    public boolean checkValid(List<StringBuffer> list)
    {
        // This class gives no implementation: calling it throws UnsupportedOperationException, so
        // a subclass must override it before it is used.
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses return their warning and error messages as buffers. The protected check… helpers
     * below append messages to lists of the same type.
     */
    public abstract List<StringBuffer> check4Warnings(ArrivalAirport airport);

    public abstract List<StringBuffer> check4Errors(ArrivalAirport airport);

    // Returns the text between the first two ':' characters, or "" if there is no such pair.
    public static String extractKeyword(String line)
    {
        String keyword = "";
        int start = line.indexOf(':');
        // ++start is below 1 only when indexOf returned -1. Example: "KEY :ABC: X Y" gives "ABC".
        if(++start < 1)
            return keyword;
        int end = line.indexOf(':', start);
        if(end < 0)
            return keyword;
        keyword = line.substring(start, end);
        return keyword;
    }

    // Strips '#' comments and any ":keyword:" sections from a parameter line.
    public static String removeComments(String line)
    {
        boolean unclosedAtStart = false;
        boolean unclosedInside = false;
        String text = line.trim();
        int hashIndex = text.indexOf("#");
        // A '#' in first position makes the whole line a comment; a later '#' cuts off the rest of
        // the line.
        if(hashIndex == 0)
            return "";
        if(hashIndex > 0)
            text = text.substring(0, hashIndex);
        int colonIndex = text.indexOf(':');
        switch(colonIndex)
        {
        case -1: 
            break;

        // For a leading ':', everything up to the closing colon is dropped, so ":ACT: RATE 30"
        // becomes " RATE 30". An unclosed leading colon is left in place.
        case 0:
            int closeIndex = text.indexOf(':', 1);
            if(closeIndex >= 0)
                text = text.substring(closeIndex + 1, text.length());
            else
                unclosedAtStart = true;
            break;

        // For a colon inside the text, everything from it through the next colon is cut: "RATE :X:
        // 30" becomes "RATE  30". An unclosed colon stops further stripping.
        default:
            int nextIndex = text.indexOf(':', colonIndex + 1);
            if(nextIndex >= 0)
                text = text.substring(0, colonIndex) + text.substring(nextIndex + 1, text.length());
            else
                unclosedInside = true;
            break;
        }
        // Recursion runs only while a colon remains past position 0. "IC_EQUIPMENT
        // :FAA:Y:SCHEDULED:N" therefore takes two passes, first to "IC_EQUIPMENT Y:SCHEDULED:N"
        // and then to "IC_EQUIPMENT YN".
        if(unclosedInside || unclosedAtStart || text.indexOf(':') <= 0)
        {
            return text.trim();
        } else
        {
            String result = removeComments(text);
            return result;
        }
    }

    /**
     * Derives the end of the ADL window. Airspace elements are capped at the ADL start plus
     * MAX_ADL_DURATION hours; airports keep the airport's own ADL end
     * time unchanged.
     */
    private FlightTime deriveAdlEndTime(ArrivalAirport airport)
    {
        FlightTime adlEnd = airport.getAdlEndTime();
        if(airport.isAirspace())
        {
            FlightTime limit = airport.getAdlStartTime();
            // Example: an ADL start at hour 12 gives a limit 37 hours later, at hour 1 two days
            // on. Whichever is earlier, this limit or the airport's end, is kept.
            limit.add(Calendar.HOUR, MAX_ADL_DURATION);
            if(limit.before(adlEnd))
                adlEnd = limit;
        }
        return adlEnd;
    }

    /**
     * Data and ADL update times are the airport's update time with seconds and milliseconds zeroed.
     * The update time object is changed in place before both are set. setTimes runs last, so
     * subclasses see these values.
     */
    protected void setInitialValues(ArrivalAirport airport)
    {
        setElementType(airport.getElementType());
        FlightTime updateTime = airport.getUpdateTime();
        updateTime.set(Calendar.SECOND, 0);
        updateTime.set(Calendar.MILLISECOND, 0);
        setDataTime(updateTime.getTimeInMillis());
        setAdlUpdateTime(updateTime.getTimeInMillis());
        setADLEndTime(deriveAdlEndTime(airport));
        setTimes(airport);
    }

    /**
     * Empty hook that setInitialValues calls last, once the element type, data, ADL and ADL-end
     * times are in place, so an override can derive start and end times from them.
     */
    protected void setTimes(ArrivalAirport airport)
    {
    }

    /**
     * Every time starts as BAD_TIME_IN_MILLIS and mType starts at NOT_KNOWN (reported as "Unknown").
     * Plus-times and the multiplier start from the shared DefaultValues.
     */
    protected void init()
    {
        isExemptByDistance = false;
        elementName = "";
        elementType = ArrivalAirport.ElementType.NONE;
        baseModel = null;
        adlTime = new FlightTime();
        dataTime = FlightTime.BAD_TIME_IN_MILLIS;
        startTime = FlightTime.BAD_TIME_IN_MILLIS;
        endTime = FlightTime.BAD_TIME_IN_MILLIS;
        cumlStart = FlightTime.BAD_TIME_IN_MILLIS;
        cumlEnd = FlightTime.BAD_TIME_IN_MILLIS;
        reportTime = FlightTime.BAD_TIME_IN_MILLIS;
        actionType = "UNKNOWN";
        mType = BaseModel.NOT_KNOWN;
        isPower = false;
        earliestCtdPlus = DefaultValues.getDefaultEarliestCTDPlus();
        earliestCtdMillis = FlightTime.BAD_TIME_IN_MILLIS;
        // New parameters start in DAS mode, so isDAS is true until setDelayMode changes it.
        delayMode = DelayMode.DAS;
        gdpPurgePlusTime = DefaultValues.getDefaultGdpPurgePlus();
        gsPurgePlusTime = DefaultValues.getDefaultGsPurgePlus();
        taxiPurgePlusTime = DefaultValues.getDefaultTaxiPurgePlus();
        targetDelayMultiplier = DefaultValues.getDefaultTargetDelayMultiplier();
        rSlotPlus = DefaultValues.getDefaultRSlotPlus();
    }

    /**
     * Every other constructor chains to this one, so init's defaults are in place before any
     * loading or parsing.
     */
    public BaseParam()
    {
        init();
    }

    public BaseParam(String elementName)
    {
        this();
        setElementName(elementName);
    }

    /**
     * Sets the name first, then runs setInitialValues, which reads the airport's times and calls
     * the setTimes hook.
     */
    public BaseParam(ArrivalAirport airport)
    {
        this(airport.getElementName());
        setInitialValues(airport);
    }

    /**
     * The XML form carries no ADL end, so it is taken from the caller after loadElement has run.
     */
    public BaseParam(Element element, FlightTime adlEndTime)
        throws IllegalArgumentException
    {
        this();
        loadElement(element);
        setADLEndTime(adlEndTime);
    }

    /**
     * Text form. parameters holds newline-separated keyword lines, and referenceTime completes
     * 6-digit ddHHmm times to a full date.
     */
    public BaseParam(String parameters, FlightTime referenceTime, String context, FlightTime adlEndTime)
    {
        this();
        parseParameters(parameters, referenceTime, context);
        setADLEndTime(adlEndTime);
    }

    /**
     * Each line is handled separately. Its :qualifier: is taken from the raw line before
     * removeComments strips it, blank and comment-only lines are skipped, and the first
     * whitespace-separated token is the keyword. Any exception is logged with code 128 and parsing
     * moves on, so one bad line does not stop the rest.
     */
    protected void parseParameters(String parameters, FlightTime referenceTime, String context)
    {
        StringTokenizer lines = new StringTokenizer(parameters, "\n");
        while(lines.hasMoreTokens()) 
        {
            String line = lines.nextToken();
            try
            {
                String qualifier = extractKeyword(line);
                line = removeComments(line);
                if(line.equals(""))
                    continue;
                StringTokenizer lineTokens = new StringTokenizer(line);
                String keyword = lineTokens.nextToken();
                // The rest of the line and the line tokenizer itself are both passed along, so an
                // overriding handler can consume further lines.
                parseParameterToken(keyword, qualifier, lineTokens, lines, referenceTime, context);
            }
            catch(Exception exception)
            {
                SysInfo.logEvent(128, "Error parsing line <" + line + "> " + exception);
                SysInfo.logEvent(128, exception);
            }
        }
    }

    /**
     * Handles the common keywords and silently skips any other, including the bare action-type
     * line that addCommonParamString writes first. A keyword whose value token is missing throws
     * NoSuchElementException, which parseParameters logs.
     */
    protected void parseParameterToken(String keyword, String qualifier, StringTokenizer lineTokens, StringTokenizer lines, FlightTime referenceTime, String context)
    {
        if(keyword.equals("ELEM_NAME"))
            setElementName(lineTokens.nextToken());
        else
        if(keyword.equals("ELEM_TYPE"))
            setElementType(ArrivalAirport.ElementType.getElementType(lineTokens.nextToken()));
        else
        if(keyword.equals("DATA_TIME"))
            setDataTime((new FlightTime(lineTokens.nextToken(), DTF_FULL)).getTimeInMillis());
        else
        if(keyword.equals("START_TIME") || keyword.equals("EVENT_START_TIME"))
            setStartTime(parseTimeString(lineTokens.nextToken(), DTF_MEDIUM, referenceTime).getTimeInMillis());
        else
        if(keyword.equals("END_TIME") || keyword.equals("EVENT_END_TIME"))
        {
            setEndTime(parseTimeString(lineTokens.nextToken(), DTF_MEDIUM, referenceTime).getTimeInMillis());
        } else
        {
            if(keyword.equals("CUMULATIVE_START_TIME"))
            {
                cumlStart = parseTimeString(lineTokens.nextToken(), DTF_MEDIUM, referenceTime).getTimeInMillis();
                return;
            }
            if(keyword.equals("CUMULATIVE_END_TIME"))
            {
                cumlEnd = parseTimeString(lineTokens.nextToken(), DTF_MEDIUM, referenceTime).getTimeInMillis();
                return;
            }
            if(keyword.equals("DELAY_MODE"))
                setDelayMode(DelayMode.valueOf(lineTokens.nextToken()));
            else
            if(keyword.equals("DELAY_LIMIT"))
            {
                setGaapDelayLimit(Integer.parseInt(lineTokens.nextToken()));
            } else
            {
                if(keyword.equals("DELAY_MULTIPLIER"))
                {
                    setTargetDelayMultiplier(Double.parseDouble(lineTokens.nextToken()));
                    return;
                }
                if(keyword.equals("EARLIEST_SLOT"))
                {
                    setRSlotPlus(Integer.parseInt(lineTokens.nextToken()));
                    return;
                }
                if(keyword.equals("ADL_TIME"))
                {
                    String value = lineTokens.nextToken();
                    // Three forms are accepted. Fourteen digits are read as yyyyMMddHHmmss, and a
                    // leading '-' means unset. Otherwise the value is ddHHmmss: the first six
                    // digits are completed from referenceTime and the next two are seconds, so
                    // "15123045" gives day 15 at 12:30:45.
                    if(value.length() == 14)
                    {
                        setAdlUpdateTime((new FlightTime(value, DTF_FULL)).getTimeInMillis());
                        if(this instanceof RatesParam)
                            ((RatesParam)this).getProgramRate().setStartTime(getAdlUpdateTimeInMillis());
                    } else
                    if(value.charAt(0) == '-')
                    {
                        setAdlUpdateTime(FlightTime.BAD_TIME_IN_MILLIS);
                    } else
                    {
                        String dayHourMinute = value.substring(0, 6);
                        int seconds = Integer.parseInt(value.substring(6, 8));
                        FlightTime adlUpdate = new FlightTime(dayHourMinute, referenceTime);
                        adlUpdate.set(Calendar.SECOND, seconds);
                        setAdlUpdateTime(adlUpdate.getTimeInMillis());
                    }
                } else
                if(keyword.equals("REPORT_TIME"))
                {
                    String value = lineTokens.nextToken();
                    // Written as ddHHmmss plus 'Z', for example "15123045Z". If the seconds are
                    // missing, substring throws, and the empty catch keeps the time as completed
                    // from ddHHmm, so "151230" still parses.
                    if(value.charAt(0) == '-')
                    {
                        setReportTime(FlightTime.BAD_TIME_IN_MILLIS);
                    } else
                    {
                        String dayHourMinute = value.substring(0, 6);
                        FlightTime report = new FlightTime(dayHourMinute, referenceTime);
                        try
                        {
                            int seconds = Integer.parseInt(value.substring(6, 8));
                            report.set(Calendar.SECOND, seconds);
                        }
                        catch(Throwable throwable) { }
                        setReportTime(report.getTimeInMillis());
                    }
                } else
                if(keyword.equals("REPORT_TIME_FULL"))
                    setReportTime((new FlightTime(lineTokens.nextToken(), DTF_FULL)).getTimeInMillis());
                else
                if(keyword.equals("CHARGE_TO"))
                {
                    // Two values, facility type then ID, in the order addOpsnetString writes them.
                    setChargeToFacilityType(lineTokens.nextToken());
                    setChargeToFacilityID(lineTokens.nextToken());
                } else
                if(keyword.equals("CHARGE_TO_NONFAA"))
                {
                    setIsChargeToNonFAAValid(true);
                    setIsChargeToNonFAA(lineTokens.nextToken().equals("Y"));
                } else
                if(keyword.equals("IC_CODE"))
                    setIcCode(Integer.parseInt(lineTokens.nextToken()));
                else
                if(keyword.equals("IC_TEXT"))
                    setIcText(lineTokens.nextToken("\n").trim());
                else
                if(keyword.equals("IC_CATEGORY"))
                    setIcCategory(lineTokens.nextToken("\n").trim());
                else
                if(keyword.equals("IC_CAUSE"))
                    setIcCause(lineTokens.nextToken("\n").trim());
                else
                if(keyword.equals("IC_EQUIPMENT"))
                {
                    // After removeComments the value arrives as two letters, the FAA flag then the
                    // scheduled flag: "YN" sets FAA true and scheduled false.
                    String value = lineTokens.nextToken();
                    setIsEquipmentValid(true);
                    setIsEquipmentFAA(value.startsWith("Y"));
                    setIsEquipmentScheduled(value.endsWith("Y"));
                }
            }
        }
    }

    /**
     * Fills HelperData from program-scope keywords and returns whether the keyword was one of
     * them, so a caller can try other keywords when it gets false. EXEMPT_SCHED_USER is accepted
     * but has no effect. List keywords take every remaining token on the line, and
     * AIRPORT_IF_DISTANCE and the NONEXEMPT_ keywords also store the line's qualifier.
     */
    protected boolean parseProgramScopeToken(String keyword, String qualifier, StringTokenizer tokens, HelperData helperData)
    {
        boolean handled = true;
        if(keyword.equals("AIRCRAFT_TYPE"))
            helperData.setEqType(tokens.nextToken());
        else
        if(keyword.equals("NOW_PLUS"))
            helperData.setPlusTime(Integer.parseInt(tokens.nextToken()));
        else
        if(keyword.equals("ARRIVAL_FIX"))
            helperData.setInArrFix(tokens.nextToken());
        else
        if(keyword.equals("CARRIER_NAME"))
            helperData.setInCarrier(tokens.nextToken());
        else
        if(keyword.equals("EXEMPT_DISTANCE"))
            helperData.setExptDistance(Integer.parseInt(tokens.nextToken()));
        else
        if(keyword.equals("AIRPORT_IF_DISTANCE"))
        {
            ArrayList<String> airports = new ArrayList<String>();
            while(tokens.hasMoreTokens()) 
                airports.add(tokens.nextToken());
            helperData.setIfDistanceAirports(airports);
            helperData.setIfDistanceKeyword(qualifier);
        } else
        if(keyword.equals("EXEMPT_CENTER_ORIG"))
        {
            ArrayList<String> centers = new ArrayList<String>();
            while(tokens.hasMoreTokens()) 
                centers.add(tokens.nextToken());
            helperData.setExemptedCenters(centers);
        } else
        if(keyword.equals("EXEMPT_AIRPORT_ORIG"))
        {
            ArrayList<String> airports = new ArrayList<String>();
            while(tokens.hasMoreTokens()) 
                airports.add(tokens.nextToken());
            helperData.setExemptedAirports(airports);
        } else
        if(keyword.equals("EXEMPT_FLIGHT"))
        {
            ArrayList<String> flights = new ArrayList<String>();
            // Each flight ID passes through FlightRecord.stripCallSign before it is stored.
            while(tokens.hasMoreTokens()) 
                flights.add(FlightRecord.stripCallSign(tokens.nextToken()));
            helperData.setExemptedFlights(flights);
        } else
        if(keyword.equals("NONEXEMPT_CENTER_ORIG"))
        {
            helperData.setIncludedCenterKeyword(qualifier);
            ArrayList<String> centers = new ArrayList<String>();
            while(tokens.hasMoreTokens()) 
                centers.add(tokens.nextToken());
            helperData.setIncludedCenters(centers);
        } else
        if(keyword.equals("NONEXEMPT_AIRPORT_ORIG"))
        {
            helperData.setIncludedAirportKeyword(qualifier);
            ArrayList<String> airports = new ArrayList<String>();
            while(tokens.hasMoreTokens()) 
                airports.add(tokens.nextToken());
            helperData.setIncludedAirports(airports);
        } else
        if(!keyword.equals("EXEMPT_SCHED_USER"))
            handled = false;
        return handled;
    }

    protected FlightTime parseTimeString(String text, DateFormat format, FlightTime referenceTime)
    {
        // Six characters are read as ddHHmm and completed from referenceTime. Anything else is
        // parsed with the given format, such as DTF_MEDIUM for 12-digit yyyyMMddHHmm.
        if(text.length() == 6)
            return new FlightTime(text, referenceTime);
        else
            return new FlightTime(text, format);
    }

    protected String formatNumber(int value, int width, char padChar, boolean padRight)
    {
        // Pads the decimal form of value to width with padChar: 7, width 3 and '0' give "007", or
        // "700" with padRight. A value already at or over width comes back unpadded.
        StringBuffer buffer = new StringBuffer(Integer.toString(value));
        if(buffer.length() >= width)
            return buffer.toString();
        int padCount = width - buffer.length();
        for(int i = 0; i < padCount; i++)
            if(padRight)
                buffer.append(padChar);
            else
                buffer.insert(0, padChar);

        return buffer.toString();
    }

    protected String formatTime(long timeInMillis, DateFormat format)
    {
        // Wraps the millis in a FlightTime and formats it as is; unlike the get…String methods,
        // this makes no "NA" substitution.
        FlightTime time = new FlightTime(timeInMillis);
        return time.toString(format);
    }

    protected Collection<String> collectAirportsInDistance(int distance, Collection<String> airports)
    {
        // Keeps, in input order, the airports within distance nautical miles of this element, the
        // limit included. Points are built as (longitude, latitude) to match
        // getNmiDistanceFromPointToPoint. If the database or this element's own entry is missing,
        // the result is empty, and airports with no entry are left out.
        ArrayList<String> result = new ArrayList<String>();
        AirportInfoDB airportInfoDB = AirportInfoDB.instance();
        if(airportInfoDB != null)
        {
            AirportInfo elementInfo = airportInfoDB.getAirportInfo(elementName);
            if(elementInfo != null)
            {
                PointXY elementPoint = new PointXY(elementInfo.getLongitude(), elementInfo.getLatitude());
                for(Iterator iterator = airports.iterator(); iterator.hasNext();)
                {
                    String airport = (String)iterator.next();
                    AirportInfo airportInfo = airportInfoDB.getAirportInfo(airport);
                    if(airportInfo != null)
                    {
                        PointXY airportPoint = new PointXY(airportInfo.getLongitude(), airportInfo.getLatitude());
                        if(getNmiDistanceFromPointToPoint(airportPoint, elementPoint) <= distance)
                            result.add(airport);
                    }
                }

            }
        }
        return result;
    }

    protected void addCommonParamString(StringBuffer buffer)
    {
        // Writes the common text block that parseParameterToken reads back: first the bare
        // action-type line, then one keyword line per field. REPORT_TIME is DTF_SHORT plus 'Z',
        // which the parser's ddHHmmss branch accepts. The end time comes from getEndTimeInMillis,
        // so a subclass override of that method applies.
        FlightTime report = new FlightTime(reportTime);
        buffer.append(actionType).append('\n');
        buffer.append("ELEM_NAME").append(' ').append(elementName).append('\n');
        buffer.append("ELEM_TYPE").append(' ').append(elementType).append('\n');
        buffer.append("DATA_TIME").append(' ').append(formatTime(dataTime, DTF_FULL)).append('\n');
        buffer.append("ADL_TIME").append(' ').append(adlTime.toString(DTF_FULL)).append('\n');
        buffer.append("REPORT_TIME").append(' ').append(report.toString(DTF_SHORT)).append("Z\n");
        buffer.append("REPORT_TIME_FULL").append(' ').append(report.toString(DTF_FULL)).append('\n');
        buffer.append("EVENT_START_TIME").append(' ').append(formatTime(startTime, DTF_MEDIUM)).append('\n');
        buffer.append("EVENT_END_TIME").append(' ').append(formatTime(getEndTimeInMillis(), DTF_MEDIUM)).append('\n');
        buffer.append("CUMULATIVE_START_TIME").append(' ').append(formatTime(cumlStart, DTF_MEDIUM)).append('\n');
        buffer.append("CUMULATIVE_END_TIME").append(' ').append(formatTime(cumlEnd, DTF_MEDIUM)).append('\n');
    }

    protected void addProgramScopeString(StringBuffer buffer, HelperData helperData)
    {
        // Writes the program-scope lines that parseProgramScopeToken reads. Lists go through
        // colToString, which supplies the leading spaces and the trailing newline. Where the
        // parser stores a qualifier, a :keyword: marker is written before the values.
        buffer.append("AIRCRAFT_TYPE");
        if(helperData.getEqType() == JET_ONLY)
            buffer.append(" Jet_Only\n");
        else
        if(helperData.getEqType() == PROP_ONLY)
            buffer.append(" Prop_Only\n");
        else
            buffer.append(" ALL\n");
        buffer.append("ARRIVAL_FIX").append(' ').append(helperData.getInArrFix()).append('\n');
        buffer.append("CARRIER_NAME").append(' ').append(helperData.getInCarrier()).append('\n');
        buffer.append("NOW_PLUS").append(' ').append(helperData.getPlusTime()).append('\n');
        // A positive exempt distance selects By_Distance and sets both included-keyword values in
        // the caller's helperData to MANUAL, so the NONEXEMPT_ lines below carry :MANUAL:.
        if(helperData.getExptDistance() > 0)
        {
            buffer.append("EXEMPT_TYPE").append(" By_Distance\n");
            helperData.setIncludedCenterKeyword("MANUAL");
            helperData.setIncludedAirportKeyword("MANUAL");
            buffer.append("EXEMPT_DISTANCE").append(' ').append(helperData.getExptDistance()).append('\n');
            if(helperData.getIfDistanceAirports().size() > 0)
                buffer.append("AIRPORT_IF_DISTANCE").append(" :").append(helperData.getIfDistanceKeyword()).append(':').append(colToString(helperData.getIfDistanceAirports()));
            if(helperData.getExemptedCenters().size() > 0)
                buffer.append("EXEMPT_CENTER_ORIG").append(" :").append("MANUAL").append(':').append(colToString(helperData.getExemptedCenters()));
        } else
        {
            // Otherwise By_Tiers is written; the if-distance airports and exempt centers appear
            // only in distance mode.
            buffer.append("EXEMPT_TYPE").append(" By_Tiers\n");
        }
        if(helperData.getExemptedAirports().size() > 0)
            buffer.append("EXEMPT_AIRPORT_ORIG").append(" :").append("MANUAL").append(':').append(colToString(helperData.getExemptedAirports()));
        if(helperData.getExemptedFlights().size() > 0)
            buffer.append("EXEMPT_FLIGHT").append(colToString(helperData.getExemptedFlights()));
        if(helperData.getIncludedCenters().size() > 0)
            buffer.append("NONEXEMPT_CENTER_ORIG").append(" :").append(helperData.getIncludedCenterKeyword()).append(':').append(colToString(helperData.getIncludedCenters()));
        if(helperData.getIncludedAirports().size() > 0)
            buffer.append("NONEXEMPT_AIRPORT_ORIG").append(" :").append(helperData.getIncludedAirportKeyword()).append(':').append(colToString(helperData.getIncludedAirports()));
    }

    /**
     * Each figure is clipped to plus or minus MAX_DELAY_CAP so a runaway value keeps a bounded width.
     */
    protected void addProgStatsString(StringBuffer buffer, CoverData coverData)
    {
        DecimalFormat format = new DecimalFormat("0.0");
        buffer.append("TOTAL_FLIGHTS").append(' ').append(coverData.getTotalFltNumb()).append('\n');
        buffer.append("AFFECTED_FLIGHTS").append(' ').append(coverData.getTotalAffectedFltNumb()).append('\n');
        // STACK_VALUE is written only for the GDP and AFP operation types (RBS, RBS2 and AFP).
        if(mType == BaseModel.RBS || mType == BaseModel.RBS2 || mType == BaseModel.AFP)
            buffer.append("STACK_VALUE").append(' ').append(coverData.getStackValue()).append('\n');
        buffer.append("TOTAL_DELAY_BEFORE").append(' ').append(capDelayValue(coverData.getTotalDelay(CoverData.BEFORE))).append('\n');
        buffer.append("TOTAL_DELAY_AFTER").append(' ').append(capDelayValue(coverData.getTotalDelay(CoverData.AFTER))).append('\n');
        // Differences are taken from the raw values and capped afterwards, so large before and
        // after figures still give their true difference when it lies within range.
        int totalDifference = coverData.getTotalDelay(CoverData.AFTER) - coverData.getTotalDelay(CoverData.BEFORE);
        buffer.append("TOTAL_DELAY_DIFFERENCE").append(' ').append(capDelayValue(totalDifference)).append('\n');
        buffer.append("MAX_DELAY_BEFORE").append(' ').append(capDelayValue(coverData.getMaxDelay(CoverData.BEFORE))).append('\n');
        buffer.append("MAX_DELAY_AFTER").append(' ').append(capDelayValue(coverData.getMaxDelay(CoverData.AFTER))).append('\n');
        int maxDifference = coverData.getMaxDelay(CoverData.AFTER) - coverData.getMaxDelay(CoverData.BEFORE);
        buffer.append("MAX_DELAY_DIFFERENCE").append(' ').append(capDelayValue(maxDifference)).append('\n');
        buffer.append("MIN_DELAY_BEFORE").append(' ').append(capDelayValue(coverData.getMinDelay(CoverData.BEFORE))).append('\n');
        buffer.append("MIN_DELAY_AFTER").append(' ').append(capDelayValue(coverData.getMinDelay(CoverData.AFTER))).append('\n');
        int minDifference = coverData.getMinDelay(CoverData.AFTER) - coverData.getMinDelay(CoverData.BEFORE);
        buffer.append("MIN_DELAY_DIFFERENCE").append(' ').append(capDelayValue(minDifference)).append('\n');
        // Averages are doubles, capped by the double overload and printed with one decimal.
        buffer.append("AVG_DELAY_BEFORE").append(' ').append(format.format(capDelayValue(coverData.getAvgDelay(CoverData.BEFORE)))).append('\n');
        buffer.append("AVG_DELAY_AFTER").append(' ').append(format.format(capDelayValue(coverData.getAvgDelay(CoverData.AFTER)))).append('\n');
        double avgDifference = coverData.getAvgDelay(CoverData.AFTER) - coverData.getAvgDelay(CoverData.BEFORE);
        buffer.append("AVG_DELAY_DIFFERENCE").append(' ').append(format.format(capDelayValue(avgDifference))).append('\n');
    }

    protected void addOpsnetString(StringBuffer buffer)
    {
        // CHARGE_TO needs both a type and an ID. The text and code lines are written only when
        // non-empty or non-zero. IC_EQUIPMENT uses :FAA: and :SCHEDULED: markers, which
        // removeComments strips on reading, leaving the two letters.
        if(!getChargeToFacilityType().equals("") && !getChargeToFacilityID().equals(""))
        {
            buffer.append("CHARGE_TO").append(' ').append(getChargeToFacilityType());
            buffer.append(' ').append(getChargeToFacilityID()).append('\n');
        }
        // CHARGE_TO_NONFAA is written on every call, with N whenever the flag is false.
        buffer.append("CHARGE_TO_NONFAA").append(' ');
        buffer.append(getIsChargeToNonFAA() ? 'Y' : 'N').append('\n');
        if(getIcCode() != 0)
        {
            buffer.append("IC_CODE").append(" ").append(Integer.toString(getIcCode()));
            buffer.append('\n');
        }
        if(!getIcText().equals(""))
            buffer.append("IC_TEXT").append(' ').append(getIcText()).append('\n');
        if(!getIcCategory().equals(""))
        {
            buffer.append("IC_CATEGORY").append(' ').append(getIcCategory());
            buffer.append('\n');
        }
        if(!getIcCause().equals(""))
        {
            buffer.append("IC_CAUSE").append(' ').append(getIcCause());
            buffer.append('\n');
        }
        if(getIsEquipmentValid())
        {
            buffer.append("IC_EQUIPMENT").append(" :FAA:");
            buffer.append(getIsEquipmentFAA() ? 'Y' : 'N').append(":SCHEDULED:");
            buffer.append(getIsEquipmentScheduled() ? 'Y' : 'N').append('\n');
        }
    }

    protected String colToString(Collection collection)
    {
        // Puts a space before each item and a newline at the end: [A, B] gives " A B\n", and an
        // empty collection gives "\n".
        StringBuffer buffer = new StringBuffer();
        for(Iterator iterator = collection.iterator(); iterator.hasNext(); buffer.append(' ').append(iterator.next().toString()));
        buffer.append('\n');
        return buffer.toString();
    }

    protected static int capDelayValue(int delay)
    {
        // Clamps the value to -9999999..9999999: 12,345,678 becomes 9,999,999 and -10,000,000
        // becomes -9,999,999.
        if(delay > MAX_DELAY_CAP)
            return MAX_DELAY_CAP;
        return delay >= -MAX_DELAY_CAP ? delay : -MAX_DELAY_CAP;
    }

    /**
     * The double form uses the same plus or minus MAX_DELAY_CAP bounds as the int form.
     */
    protected static double capDelayValue(double delay)
    {
        if(delay > MAX_DELAY_CAP)
            return MAX_DELAY_CAP;
        return delay >= -MAX_DELAY_CAP ? delay : -MAX_DELAY_CAP;
    }

    protected boolean checkValidAirports(List<StringBuffer> list, Collection<String> exemptAirports, Collection<String> nonExemptAirports)
    {
        // Runs every check and appends one message per failed check, so the caller sees all
        // problems at once. Each list gets a count limit and an ID check, and the invalid IDs are
        // gathered into one message per list in input order. Returns false if any check failed.
        boolean valid = true;
        if(exemptAirports.size() > DefaultValues.getMaxExemptApts())
        {
            valid = false;
            list.add(new StringBuffer("Cannot enter more than ").append(DefaultValues.getMaxExemptApts()).append(" airports in the Airports Exempt field."));
        }
        ArrayList<String> invalidExempt = new ArrayList<String>();
        for(Iterator iterator = exemptAirports.iterator(); iterator.hasNext();)
        {
            String airport = (String)iterator.next();
            if(!DefaultValues.validAirportID(airport))
                invalidExempt.add(airport);
        }

        if(invalidExempt.size() > 0)
        {
            valid = false;
            StringBuffer buffer = new StringBuffer("The Airports Exempt field contains an invalid entry. Only airports configured in FSM that are within the 20 CONUS and 7 Canadian Centers are allowed. The following invalid airports have been listed;\n\n");
            for(Iterator iterator = invalidExempt.iterator(); iterator.hasNext(); buffer.append(' ').append((String)iterator.next()));
            buffer.append("\n\nIf additional airports need to be specified a request should be made to the TFMM Helpdesk to update \"airports.dat\".");
            list.add(buffer);
        }
        if(nonExemptAirports.size() > DefaultValues.getMaxNonExemptApts())
        {
            valid = false;
            list.add(new StringBuffer("Cannot enter more than ").append(DefaultValues.getMaxNonExemptApts()).append(" airports in the Airports Non-Exempt field."));
        }
        List<String> invalidNonExempt = new ArrayList<String>();
        for(Iterator iterator = nonExemptAirports.iterator(); iterator.hasNext();)
        {
            String airport = (String)iterator.next();
            if(!DefaultValues.validAirportID(airport))
                invalidNonExempt.add(airport);
        }

        if(invalidNonExempt.size() > 0)
        {
            valid = false;
            StringBuffer buffer = new StringBuffer("The Airports Non-Exempt field contains an invalid entry. Only airports configured in FSM that are within the 20 CONUS and 7 Canadian Centers are allowed. The following invalid airports have been listed;\n\n");
            for(Iterator iterator = invalidNonExempt.iterator(); iterator.hasNext(); buffer.append(' ').append((String)iterator.next()));
            buffer.append("\n\nIf additional airports need to be specified a request should be made to the TFMM Helpdesk to update \"airports.dat\".");
            list.add(buffer);
        }
        return valid;
    }

    protected boolean checkDistExemption(List<StringBuffer> list, Collection<String> ifDistanceAirports, Collection<String> exemptCenters, Collection<String> nonExemptCenters)
    {
        // Same pattern as checkValidAirports, applied to three lists. The if-distance airports
        // must pass the Canadian airport check, and both center lists must pass validCenterID.
        boolean valid = true;
        if(ifDistanceAirports.size() > DefaultValues.getMaxIfDistNonExemptApts())
        {
            valid = false;
            list.add(new StringBuffer("Cannot enter more than ").append(DefaultValues.getMaxIfDistNonExemptApts()).append(" airports in the Airports Non-Exempt if Distance field."));
        }
        ArrayList<String> invalidAirports = new ArrayList<String>();
        for(Iterator iterator = ifDistanceAirports.iterator(); iterator.hasNext();)
        {
            String airport = (String)iterator.next();
            if(!DefaultValues.validCanadianAirportID(airport))
                invalidAirports.add(airport);
        }

        if(invalidAirports.size() > 0)
        {
            valid = false;
            StringBuffer buffer = new StringBuffer("The If-Distance field contains an invalid entry. Only Canadian airports configured in FSM that are within the 7 Canadian Centers are allowed. The following invalid airports have been listed;\n\n");
            for(Iterator iterator = invalidAirports.iterator(); iterator.hasNext(); buffer.append(' ').append((String)iterator.next()));
            buffer.append("\n\nIf additional airports need to be specified a request should be made to the TFMM Helpdesk to update \"airports.dat\".");
            list.add(buffer);
        }
        if(exemptCenters.size() > DefaultValues.getMaxExemptCtrs())
        {
            valid = false;
            list.add(new StringBuffer("Cannot enter more than ").append(DefaultValues.getMaxExemptCtrs()).append(" centers in the Centers Exempt field."));
        }
        List<String> invalidExemptCenters = new ArrayList<String>();
        for(Iterator iterator = exemptCenters.iterator(); iterator.hasNext();)
        {
            String center = (String)iterator.next();
            if(!DefaultValues.validCenterID(center))
                invalidExemptCenters.add(center);
        }

        if(invalidExemptCenters.size() > 0)
        {
            valid = false;
            StringBuffer buffer = new StringBuffer("The Centers Exempt field contains an invalid entry. Only the 20 CONUS and 7 Canadian Centers are allowed. The following invalid centers have been listed;\n\n");
            for(Iterator iterator = invalidExemptCenters.iterator(); iterator.hasNext(); buffer.append(' ').append((String)iterator.next()));
            list.add(buffer);
        }
        if(nonExemptCenters.size() > DefaultValues.getMaxNonExemptCtrs())
        {
            valid = false;
            list.add(new StringBuffer("Cannot enter more than ").append(DefaultValues.getMaxNonExemptCtrs()).append(" centers in the Centers Non-Exempt field."));
        }
        List<String> invalidNonExemptCenters = new ArrayList<String>();
        for(Iterator iterator = nonExemptCenters.iterator(); iterator.hasNext();)
        {
            String center = (String)iterator.next();
            if(!DefaultValues.validCenterID(center))
                invalidNonExemptCenters.add(center);
        }

        if(invalidNonExemptCenters.size() > 0)
        {
            valid = false;
            StringBuffer buffer = new StringBuffer("The Centers Non-Exempt field contains an invalid entry. Only the 20 CONUS and 7 Canadian Centers are allowed. The following invalid centers have been listed;\n\n");
            for(Iterator iterator = invalidNonExemptCenters.iterator(); iterator.hasNext(); buffer.append(' ').append((String)iterator.next()));
            list.add(buffer);
        }
        return valid;
    }

    protected boolean checkExemptFlights(List<StringBuffer> list, Collection<String> flights)
    {
        // The count check runs first. The ID check then stops at the first flight that fails
        // validFlightID and adds one message that does not name the flight.
        boolean valid = true;
        if(flights.size() > DefaultValues.getMaxExemptFlts())
        {
            valid = false;
            list.add(new StringBuffer("Cannot enter more than ").append(DefaultValues.getMaxExemptFlts()).append(" flights in the Exempt Individual Flights field."));
        }
        Iterator iterator = flights.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            String flight = (String)iterator.next();
            if(!DefaultValues.validFlightID(flight))
            {
                valid = false;
                list.add(new StringBuffer("The Exempt Individual Flights field contains an invalid entry.  Flights must consist of 2 to 7 alphanumeric identifiers."));
                break;
            }
        } while(true);
        return valid;
    }

    /**
     * Keywords of the line-based text form. The parsers and the add…String writers use literals
     * with the same spelling, so both sides must change together.
     */
    protected static final String START_COMMON_PARAM = "START_COMMON_PARAM";
    public static final String CTL_PROGRAM = "CTL_PROGRAM";
    public static final String ELEM_NAME = "ELEM_NAME";
    public static final String ELEM_TYPE = "ELEM_TYPE";
    public static final String DATA_TIME = "DATA_TIME";
    public static final String ADL_TIME = "ADL_TIME";
    public static final String REPORT_TIME = "REPORT_TIME";
    public static final String REPORT_TIME_FULL = "REPORT_TIME_FULL";
    /**
     * Still accepted by parseParameterToken, but the writer emits EVENT_START_TIME and
     * EVENT_END_TIME instead.
     */
    @Deprecated
    public static final String START_TIME = "START_TIME";
    public static final String EVENT_START_TIME = "EVENT_START_TIME";
    @Deprecated
    public static final String END_TIME = "END_TIME";
    public static final String EVENT_END_TIME = "EVENT_END_TIME";
    public static final String CUML_START = "CUMULATIVE_START_TIME";
    public static final String CUML_END = "CUMULATIVE_END_TIME";
    public static final String PURGE_BEFORE_REVISION = "PURGE_BEFORE_REVISION";
    public static final String PURGE_AFTER_REVISION = "PURGE_AFTER_REVISION";
    public static final String DELAY_MODE = "DELAY_MODE";
    public static final String EXEMPT_SCHED_USER = "EXEMPT_SCHED_USER";
    public static final String DELAY_LIMIT = "DELAY_LIMIT";
    public static final String DELAY_MULTIPLIER = "DELAY_MULTIPLIER";
    public static final String EARLIEST_SLOT = "EARLIEST_SLOT";
    public static final String AIRCRAFT_TYPE = "AIRCRAFT_TYPE";
    public static final String ARRIVAL_FIX = "ARRIVAL_FIX";
    public static final String CARRIER_NAME = "CARRIER_NAME";
    public static final String NOW_PLUS = "NOW_PLUS";
    public static final String EXEMPT_TYPE = "EXEMPT_TYPE";
    public static final String EXEMPT_DISTANCE = "EXEMPT_DISTANCE";
    public static final String AIRPORT_IF_DISTANCE = "AIRPORT_IF_DISTANCE";
    public static final String EXEMPT_AIRPORT_ORIG = "EXEMPT_AIRPORT_ORIG";
    public static final String EXEMPT_FLIGHT = "EXEMPT_FLIGHT";
    public static final String NONEXEMPT_CENTER_ORIG = "NONEXEMPT_CENTER_ORIG";
    public static final String EXEMPT_CENTER_ORIG = "EXEMPT_CENTER_ORIG";
    public static final String EXEMPT_CENTER_DEST = "EXEMPT_CENTER_DEST";
    public static final String EXEMPT_AIRPORT_DEST = "EXEMPT_AIRPORT_DEST";
    public static final String NONEXEMPT_AIRPORT_DEST = "NONEXEMPT_AIRPORT_DEST";
    public static final String OVERRIDE_AFP = "OVERRIDE_AFP";
    public static final String NONEXEMPT_AIRPORT_ORIG = "NONEXEMPT_AIRPORT_ORIG";
    public static final String OVERRIDE_CARRIER = "OVERRIDE_CARRIER";
    public static final String END_COMMON_PARAM = "END_COMMON_PARAM";
    public static final String DEP_EXEMPT_TYPE = "DEP_EXEMPT_TYPE";
    public static final String TOTAL_FLIGHTS = "TOTAL_FLIGHTS";
    public static final String AFFECTED_FLIGHTS = "AFFECTED_FLIGHTS";
    public static final String TOTAL_DELAY = "TOTAL_DELAY";
    public static final String TOTAL_DELAY_BEFORE = "TOTAL_DELAY_BEFORE";
    public static final String TOTAL_DELAY_AFTER = "TOTAL_DELAY_AFTER";
    public static final String TOTAL_DELAY_DIFFERENCE = "TOTAL_DELAY_DIFFERENCE";
    public static final String MIN_DELAY = "MIN_DELAY";
    public static final String MIN_DELAY_BEFORE = "MIN_DELAY_BEFORE";
    public static final String MIN_DELAY_AFTER = "MIN_DELAY_AFTER";
    public static final String MIN_DELAY_DIFFERENCE = "MIN_DELAY_DIFFERENCE";
    public static final String MAX_DELAY = "MAX_DELAY";
    public static final String MAX_DELAY_BEFORE = "MAX_DELAY_BEFORE";
    public static final String MAX_DELAY_AFTER = "MAX_DELAY_AFTER";
    public static final String MAX_DELAY_DIFFERENCE = "MAX_DELAY_DIFFERENCE";
    public static final String AVG_DELAY = "AVG_DELAY";
    public static final String AVG_DELAY_BEFORE = "AVG_DELAY_BEFORE";
    public static final String AVG_DELAY_AFTER = "AVG_DELAY_AFTER";
    public static final String AVG_DELAY_DIFFERENCE = "AVG_DELAY_DIFFERENCE";
    public static final String STACK_VALUE = "STACK_VALUE";
    public static final String MANUAL = "MANUAL";
    public static final String CHARGE_TO = "CHARGE_TO";
    public static final String CHARGE_TO_NONFAA = "CHARGE_TO_NONFAA";
    public static final String IC_CODE = "IC_CODE";
    public static final String IC_TEXT = "IC_TEXT";
    public static final String IC_CATEGORY = "IC_CATEGORY";
    public static final String IC_CAUSE = "IC_CAUSE";
    public static final String IC_EQUIPMENT = "IC_EQUIPMENT";
    public static final String EMPTY_STR = "";


    /**
     * Stored and read back by name, through name() in getElement and valueOf in loadElement and
     * DELAY_MODE parsing, so renaming a constant breaks existing documents.
     */
    public static enum DelayMode
    {
        DAS,
        GAAP,
        UDP;
    }

    /**
     * Category returned by getTMIType.
     */
    public static enum TMIType
    {
        GDP, Compression, GS, Blanket, Purge, Other;
    }
}
