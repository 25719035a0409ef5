/*
 * Holds the settings of a ground stop and turns them into a GroundStop model through
 * constructModelInstance. The settings can be read from a parameter text through
 * parseParameterToken, or from XML through loadElement, and written back through toString and
 * getElement. check4Errors and check4Warnings report problems before modeling. The collection
 * fields are created in init, and the setters clear and refill them in place, so init must have
 * run before any setter is used. The primary statement primeGs follows the base start and end
 * times and the included airports and centers, while xtGsData keeps further statements that
 * getAllGsStatements merges with it in end-time order.
 */
package com.misarel.fsm.lib.algorithm;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.ProgramRate;
import com.misarel.fsm.lib.flt.ExemptStatus;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Title: GsParam </p>
 * <p>
 * Description: Parameters are used to pass to ground stop model </p>
 */
public class GsParam extends BaseParam implements ProgData {

    private static final long serialVersionUID = 1582314873261422570L;

    /**
     * Child tag names that getElement writes and loadElement matches; renaming one stops documents
     * saved under the old name from loading, since loadElement rejects unknown tags.
     */
    protected static String PLUS_TIME_TAG = "plusTime";
    protected static String EXEMPT_BY_DEPARTURE_TIME_TAG = "exptByDepTime";
    protected static String EXEMPT_TIME_TAG = "exemptTime";
    protected static String EQP_TYPE_TAG = "eqType";
    protected static String INCLUDED_ARRIVAL_FIXES_TAG = "inArrFix";
    protected static String INCLUDED_CARRIERS_TAG = "inCarrier";
    protected static String EXEMPTED_FLIGHTS_TAG = "exptFlights";
    protected static String INCLUDED_AIRPORTS_TAG = "inAirports";
    protected static String INCLUDED_AIRPORTS_KEYWORD_TAG = "inAirportKeyword";
    protected static String IF_DISTANCE_KEYWORD_TAG = "ifDistanceKeyword";
    protected static String EXEMPTED_AIRPORTS_TAG = "exptAirports";
    protected static String IF_DISTANCE_AIRPORTS_TAG = "ifDistanceAirports";
    protected static String INCLUDED_CENTERS_TAG = "inCenters";
    protected static String INCLUDED_CENTERS_KEYWORD_TAG = "ctrKeyword";
    protected static String EXEMPTED_CENTERS_TAG = "exptCenters";
    protected static String EXEMPTION_DISTANCE_TAG = "mDistance";
    protected static String IS_POWER_RUN_TAG = "isPower";
    protected static String PRIMARY_GS_PARAM_TAG = "primeGs";
    protected static String XT_GS_DATA_TAG = "xtGsData";
    protected static String XT_GS_PARAM_TAG = "xtGsData";
    protected static String EXEMPT_CATEGORIES_TAG = "exemptSchedUser";

    /**
     * Name of the root element; loadElement refuses any element with another tag name, and
     * getElement creates its root with this name.
     */
    public static String ROOT_TAG = "GS_Parameters";
    /**
     * Markers that toString writes as the first and last lines of the parameter text block.
     */
    public static final String START_GS_PARAMS = "START_GS_PARAMS";
    public static final String END_GS_PARAMS = "END_GS_PARAMS";
    /**
     * A statement block between these markers is skipped token by token in parseParameterToken
     * rather than parsed.
     */
    private static final String START_GS_STATEMENT = "START_GS_STATEMENT";
    private static final String END_GS_STATEMENT = "END_GS_STATEMENT";

    /**
     * Duration limit in minutes for check4Warnings; a stop from 1200 to 1315 is exactly 75 minutes
     * and already draws the warning, because the test is greater than or equal.
     */
    private static final int GS_DURATION_WARNING = 75;

    /**
     * List containing the categories: S,I,E...etc of the flights that need to
     * exempt.
     */
    private Collection<String> exemptSchedUser;

    /**
     * If the flag is true, it is determined by filed departure time. If it is
     * false, it is determined by the flight status;
     */
    private boolean exptByDepTime;
    /**
     * Equipment type code as produced by BaseModel.getEqType; init sets it to ALL.
     */
    private int eqType;
    private String inArrFix;
    private String inCarrier;
    /**
     * Arrival rates and pop-up factors for the program, filled from the airport model in
     * setInitialValues or from the rate tokens and XML rate tags.
     */
    private ProgramRate programRate;
    /**
     * Exempted flight identifiers; when loaded from XML they first pass through
     * FlightRecord.stripCallSigns.
     */
    private Collection<String> exptFlights;
    private Collection<String> inAirports;
    private Collection<String> exptAirports;
    private String inAirportKeyword;
    private String ctrKeyword;
    private Collection<String> ifDistanceAirports;
    private String ifDistanceKeyword;
    private Collection<String> inCenters;
    private Collection<String> exptCenters;
    /**
     * Primary statement; setStartTime, setEndTime, setIncludedAirports and setIncludedCenters also
     * write into it, so it follows the base settings.
     */
    private GsXtParam primeGs;
    /**
     * Extra statements with their own end times and scopes; neither getElement nor loadElement
     * carries them through XML.
     */
    private Collection<GsXtParam> xtGsData;
    /**
     * Exemption distance; any value above zero switches the scope to by-distance (see
     * isByDistance).
     */
    private int mDistance;

    public GsParam() {
        super();
    }

    public GsParam(String fileName) {
        super(fileName);
    }

    public GsParam(ArrivalAirport arrivalAirport) {
        super(arrivalAirport);
    }

    /**
     * creates GsParam from Xml element
     *
     * @param element
     * @param adl
     */
    public GsParam(Element element, FlightTime adl) {
        super(element, adl);
    }

    public GsParam(String airport, FlightTime startTime, String fix, FlightTime endTime, ArrivalAirport.ParamType paramType) {
        this(airport, startTime, fix, endTime);
        this.setProgramActionType(paramType);
    }

    public GsParam(String airport, FlightTime startTime, String fix, FlightTime endTime) {
        super(airport, startTime, fix, endTime);
    }

    @Override
    public Collection<String> getExemptSchedUser() {
        // Returns a copy, so changes made by the caller do not reach the stored list.
        return new ArrayList<>(this.exemptSchedUser);
    }

    @Override
    public void setExemptSchedUser(Collection<String> exemptSchedUser) {
        // Clearing and refilling in place keeps the same list object; a null argument leaves the
        // list empty. Passing in a list earlier returned by the getter is fine, since that is a
        // copy.
        this.exemptSchedUser.clear();
        if (exemptSchedUser != null) {
            this.exemptSchedUser.addAll(exemptSchedUser);
        }
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Keeps the primary statement's start in step with the base start; this needs primeGs to
        // exist, as it does after init.
        this.primeGs.setStartTime(startTime);
    }

    @Override
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.primeGs.setEndTime(endTime);
    }

    @Override
    public boolean isExptByDepTime() {
        return this.exptByDepTime;
    }

    @Override
    public void isExptByDepTime(boolean isByDepTime) {
        this.exptByDepTime = isByDepTime;
    }

    @Override
    public int getEqType() {
        return this.eqType;
    }

    public void setEqType(int eqType) {
        this.eqType = eqType;
    }

    @Override
    public void setEqType(String eqType) {
        // Converts the text form to the numeric code through BaseModel.getEqType, the same
        // conversion loadElement uses for the eqType tag.
        this.eqType = BaseModel.getEqType(eqType);
    }

    @Override
    public String getInArrFix() {
        return this.inArrFix;
    }

    @Override
    public void setInArrFix(String inArrFix) {
        this.inArrFix = inArrFix;
    }

    @Override
    public String getInCarrier() {
        return this.inCarrier;
    }

    @Override
    public void setInCarrier(String inCarrier) {
        this.inCarrier = inCarrier;
    }

    @Override
    public ProgramRate getProgramRate() {
        return this.programRate;
    }

    @Override
    public String getIncludedAirportKeyword() {
        return this.inAirportKeyword;
    }

    @Override
    public void setIncludedAirportKeyword(String keyword) {
        this.inAirportKeyword = keyword;
    }

    @Override
    public String getIfDistanceKeyword() {
        return this.ifDistanceKeyword;
    }

    @Override
    public void setIfDistanceKeyword(String keyword) {
        this.ifDistanceKeyword = keyword;
    }

    @Override
    public String getIncludedCenterKeyword() {
        return this.ctrKeyword;
    }

    @Override
    public void setIncludedCenterKeyword(String keyword) {
        this.ctrKeyword = keyword;
    }

    @Override
    public Collection<String> getIncludedCenters() {
        return new ArrayList<>(this.inCenters);
    }

    /**
     * returns the included center string
     *
     * @return getIncludedCentersString
     */
    public String getIncludedCentersString() {
        // Each center is followed by one space, so two centers A and B give "A B " with a trailing
        // space; an empty list gives "".
        StringBuffer include = new StringBuffer();
        for (String center : this.inCenters) {
            include.append(center).append(' ');
        }
        return include.toString();
    }

    @Override
    public void setIncludedCenters(Collection<String> includedCenters) {
        this.inCenters.clear();

        if (includedCenters != null) {
            this.inCenters.addAll(includedCenters);
        }

        // The primary statement gets the same centers; it handles null as empty in the same way.
        this.primeGs.setIncludedCenters(includedCenters);
    }

    @Override
    public Collection<String> getExemptedCenters() {
        return new ArrayList<>(this.exptCenters);
    }

    /**
     * returns the exempted center names each followed by a space.
     * For example: A3 A32 A75
     *
     * @return String
     */
    public String getExemptedCentersString() {
        StringBuffer exempt = new StringBuffer();
        for (String center : this.exptCenters) {
            exempt.append(center).append(' ');
        }
        return exempt.toString();
    }

    @Override
    public void setExemptedCenters(Collection<String> exemptedCenters) {

        this.exptCenters.clear();

        if (exemptedCenters != null) {
            this.exptCenters.addAll(exemptedCenters);
        }
    }

    @Override
    public Collection<String> getIncludedAirports() {
        return new ArrayList<>(this.inAirports);
    }

    public String getIncludedAirportsString() {
        StringBuffer include = new StringBuffer();
        for (String includedAirport : this.inAirports) {
            include.append(includedAirport).append(' ');
        }
        return include.toString();
    }

    @Override
    public void setIncludedAirports(Collection<String> includedAirports) {
        this.inAirports.clear();

        if (includedAirports != null) {
            this.inAirports.addAll(includedAirports);
        }

        // Mirrors the included airports into the primary statement, as setIncludedCenters does for
        // centers.
        this.primeGs.setIncludedAirports(includedAirports);
    }

    public GsXtParam getPrimaryGsParam() {
        return this.primeGs;
    }

    public void setPrimaryGsParam(GsXtParam primaryGsParam) {
        // Stores the given object itself, not a copy, so later changes to it appear here;
        // setStartTime and the scope setters then write into this new object.
        this.primeGs = primaryGsParam;
    }

    @Override
    public Collection<String> getExemptedAirports() {
        return new ArrayList<>(this.exptAirports);
    }

    public String getExemptedAirportsString() {
        StringBuffer exempt = new StringBuffer();
        // Works on a copy from the getter; like the other string forms, each entry is followed by
        // one space.
        for (String exemptedAirport : getExemptedAirports()) {
            exempt.append(exemptedAirport).append(' ');
        }
        return exempt.toString();
    }

    /**
     * returns the if distance list as a collection
     *
     * @return collection of if distance airports
     */
    @Override
    public Collection<String> getIfDistanceAirports() {
        return new ArrayList<>(this.ifDistanceAirports);
    }

    /**
     * @return if distance list as a string
     */
    public String getIfDistanceAirportsString() {
        // Same format as the other string forms, for example two airports A and B give "A B ".
        StringBuffer exempt = new StringBuffer();
        for (String ifDistanceAirport : this.ifDistanceAirports) {
            exempt.append(ifDistanceAirport).append(' ');
        }
        return exempt.toString();
    }

    @Override
    public void setExemptedAirports(Collection<String> exemptedAirports) {
        this.exptAirports.clear();

        if (exemptedAirports != null) {
            this.exptAirports.addAll(exemptedAirports);
        }
    }

    @Override
    public void setIfDistanceAirports(Collection<String> airports) {
        this.ifDistanceAirports.clear();

        if (airports != null) {
            this.ifDistanceAirports.addAll(airports);
        }

    }

    @Override
    public Collection<String> getExemptedFlights() {
        return new ArrayList<>(this.exptFlights);
    }

    public String getExemptedFlightsString() {
        StringBuffer exempt = new StringBuffer();
        for (String exemptedFlight : this.exptFlights) {
            exempt.append(exemptedFlight).append(' ');
        }
        return exempt.toString();
    }

    @Override
    public void setExemptedFlights(Collection<String> exemptedFlights) {
        this.exptFlights.clear();

        if (exemptedFlights != null) {
            this.exptFlights.addAll(exemptedFlights);
        }
    }

    /**
     * returns the exemption distance
     *
     * @return the exemption distance
     */
    @Override
    public int getExptDistance() {
        return this.mDistance;
    }

    /**
     * sets the exmeption distance
     *
     * @param exptDistance
     */
    @Override
    public void setExptDistance(int exptDistance) {
        this.mDistance = exptDistance;
    }

    /**
     * determines if the entity is tmi by distance
     *
     * @return true if isbyDistance else false
     */
    @Override
    public boolean isByDistance() {
        // Distance scope is on only for a positive distance; zero, the init default, and negative
        // values both mean the scope comes from the included centers.
        return this.mDistance > 0;
    }

    public boolean isZeroAarGS() {
        // True when every rate in the program rate is zero, as judged by ProgramRate.
        return this.getProgramRate().isProgramRateAllZero();
    }

    /**
     * returns if valid or not
     *
     * @param errors list
     * @return true if valid else false
     */
    @Override
    public boolean checkValid(List<StringBuffer> errors) {
        // Each check runs even after an earlier one fails, so the errors list gathers everything
        // the helpers report rather than stopping at the first problem.
        boolean isValid = true;
        //for groundStops, an airport cannot be both exempt and nonexempt
        if (!checkValidAirports(errors, this.exptAirports, this.inAirports)) {
            isValid = false;
        }
        //for groundStops, an airport cannot be specified both as if distance and nonexempt
        if (isByDistance()) {
            // The if-distance airports are only checked against the center lists when the scope is
            // by distance.
            if (!checkDistExemption(errors, this.ifDistanceAirports, this.exptCenters, this.inCenters)) {
                isValid = false;
            }
        }
        if (!checkExemptFlights(errors, this.exptFlights)) {
            isValid = false;
        }
        return isValid;
    }

    @Override
    public BaseModel constructModelInstance(ArrivalAirport arrivalAirport) {
        return new GroundStop(arrivalAirport, this);
    }

    @Override
    public List<StringBuffer> check4Errors(ArrivalAirport arrivalAirport) {
        // Unlike checkValid, this starts a fresh list and finishes by running checkValid on it, so
        // the caller gets both sets of messages together.
        List<StringBuffer> errors = new ArrayList<>();
        if (isByDistance()) {
            if (getExptDistance() <= 0) {
                errors.add(new StringBuffer("Please select a scope before modeling the TMI."));
            }
            // Compares every pair, so each airport that is both non-exempt and
            // non-exempt-if-distance gets its own message, once for each matching entry.
            for (String nonExempt : this.inAirports) {
                for (String ifDist : this.ifDistanceAirports) {
                    if (nonExempt.equals(ifDist)) {
                        errors.add(new StringBuffer(nonExempt).append(" is listed as both Non-Exempt if Distance and Non-Exempt."));
                    }
                }
            }
        } else {
            // Without a distance the scope comes from the centers, so at least one included center
            // is required.
            if (this.inCenters.size() == 0) {
                errors.add(new StringBuffer("Please select a scope before modeling the TMI."));
            }
        }
        //an airport cannot be both exempt and nonexempt

        if ((this.inAirports.size() > 0) && (this.exptAirports.size() > 0)) {
            // Collects the airports found in both lists as a comma-joined list; for non-exempt A,
            // B, C and exempt B, C the text becomes "B,C" after the trailing comma is dropped.
            StringBuffer error = new StringBuffer();
            for (String non : this.inAirports) {
                if (this.exptAirports.contains(non)) {
                    error.append(non).append(',');
                }
            }
            // The buffer is only empty when no airport is in both lists, and then no message is
            // added.
            if (error.length() > 0) {
                error.deleteCharAt(error.length() - 1);
                error.append(" cannot be both Non-Exempt and Exempt. Please remove accordingly.");
                errors.add(error);
            }
        }
        // Same check for if-distance airports that are also exempt, with its own message text.
        if ((this.ifDistanceAirports.size() > 0) && (this.exptAirports.size() > 0)) {
            StringBuffer error = new StringBuffer();
            for (String non : this.ifDistanceAirports) {
                if (this.exptAirports.contains(non)) {
                    error.append(non).append(',');
                }
            }
            if (error.length() > 0) {
                error.deleteCharAt(error.length() - 1);
                error.append(" cannot be both Non-Exempt if Distance and Exempt. Please remove accordingly.");
                errors.add(error);
            }
        }
        checkValid(errors);
        return errors;
    }

    @Override
    public List<StringBuffer> check4Warnings(ArrivalAirport arrivalAirport) {
        List<StringBuffer> warnings = new ArrayList<>();
        FlightTime currAdl = arrivalAirport.getUpdateTime();
        // Minutes from the start time to the current ADL time, positive when the start is earlier;
        // integer division drops seconds, so a start 10 minutes 59 seconds before the ADL gives 10
        // and no warning, while 15 minutes before gives 15 and a warning.
        long timeDiff = (currAdl.getTimeInMillis() - getStartTimeInMillis()) / 60000L;
        if ((int) timeDiff > 10) {
            warnings.add(new StringBuffer("Start Time is more than 10 minutes prior to the ADL time."));
        }

        // Compared in milliseconds with the limit converted from minutes, 75 times 60000.
        if ((getEndTimeInMillis() - getStartTimeInMillis()) >= GS_DURATION_WARNING * 60000L) {
            warnings.add(new StringBuffer("GS duration exceeds ").append(GS_DURATION_WARNING).append(" minutes."));
        }
        return warnings;
    }

    /**
     * parses the parameter token
     *
     * @param tokenString
     * @param paramValueAsString
     * @param st
     * @param rateSt
     * @param runTime
     * @param arrAirport
     */
    @Override
    protected void parseParameterToken(String tokenString, String paramValueAsString, StringTokenizer st,
            StringTokenizer rateSt, FlightTime runTime, String arrAirport) {

        // The scope tokens are tried first; when parseProgramScopeToken handles the token, nothing
        // else runs.
        if (parseProgramScopeToken(tokenString, paramValueAsString, st, this)) {
            return;
        } else if (tokenString.equals("START_PROGRAM_RATE")) {
            // The rate and pop-up blocks read their values from rateSt, not from st.
            this.programRate.parsePRString(rateSt);
        } else if (tokenString.equals("START_POPUP_FACTOR")) {
            this.programRate.parsePopString(rateSt);
        } else if (tokenString.equals("DEP_EXEMPT_TYPE")) {
            String type = st.nextToken();

            // Only the exact word By_Time selects departure time; any other value, including the
            // By_Status that toString writes, selects status.
            if (type.equals("By_Time")) {
                this.isExptByDepTime(true);
            } else {
                this.isExptByDepTime(false);
            }
        } else if (tokenString.equals(START_GS_STATEMENT)) {
            // skip the statement block up to its end marker
            while (rateSt.hasMoreTokens()) {
                // Comments are stripped before the end-marker test; if no end marker follows,
                // every remaining token in rateSt is used up.
                String token = removeComments(rateSt.nextToken());
                if (token.startsWith(END_GS_STATEMENT)) {
                    break;
                }
            }
        } else {
            // Tokens that are not ground-stop tokens go to the shared parser in the base class.
            super.parseParameterToken(tokenString, paramValueAsString, st, rateSt, runTime, arrAirport);
        }
    }

    @Override
    protected void init() {
        // The base class is set up first; then each collection is created, the keywords default to
        // MANUAL, the fix and carrier filters default to "ALL", and the distance starts at 0 so
        // the scope is by centers.
        super.init();
        this.exemptSchedUser = new ArrayList<>();
        this.exptByDepTime = false;
        this.eqType = ALL;
        this.inArrFix = "ALL";
        this.inCarrier = "ALL";
        this.programRate = new ProgramRate();
        this.exptFlights = new ArrayList<>();
        this.inAirports = new ArrayList<>();
        this.exptAirports = new ArrayList<>();
        this.inAirportKeyword = "MANUAL";
        this.ifDistanceKeyword = "MANUAL";
        this.ctrKeyword = "MANUAL";
        this.ifDistanceAirports = new ArrayList<>();
        this.inCenters = new ArrayList<>();
        this.exptCenters = new ArrayList<>();
        this.primeGs = new GsXtParam();
        this.xtGsData = new ArrayList<>();
        this.mDistance = 0;
        // Default plus time for a ground stop is 30.
        this.setPlusTime(30);
        // Marks these settings as a ground stop operation.
        setOperationType(BaseModel.GS);
    }

    @Override
    public void loadElement(Element element) throws IllegalArgumentException {
        if (element == null) {
            throw new IllegalArgumentException("GsParam.loadElement: element is null");
        }
        if (!element.getTagName().equals(ROOT_TAG)) {
            throw new IllegalArgumentException("GsParam.loadElement: element is not " + ROOT_TAG);
        }
        // Every child must be one of the known tags, or the load stops with
        // IllegalArgumentException; date and number errors are rethrown with the tag name and the
        // bad text.
        Iterator<?> iterator = DOMUtils.childIterator(element);

        while (iterator.hasNext()) {
            // Later children overwrite earlier values; the included airport and center tags also
            // write into the current primeGs, which a later primeGs tag then replaces, and
            // getElement writes primeGs after them.
            Element e = (Element) iterator.next();
            String tag = e.getTagName();

            try {
                if (tag.equals("Base_Parameters")) {
                    super.loadElement(e);
                } else if (tag.equals(PLUS_TIME_TAG)) {
                    // DOMUtils.getInt may throw NumberFormatException, which the catch below turns
                    // into an IllegalArgumentException.
                    this.setPlusTime(DOMUtils.getInt(e));

                } else if (tag.equals(EXEMPT_BY_DEPARTURE_TIME_TAG)) {
                    // Only the text "y", as getElement writes it, turns the flag on; any other
                    // text turns it off.
                    this.isExptByDepTime(DOMUtils.getText(e).equals("y"));

                } else if (tag.equals(EQP_TYPE_TAG)) {
                    this.setEqType(BaseModel.getEqType(DOMUtils.getText(e)));

                } else if (tag.equals(INCLUDED_ARRIVAL_FIXES_TAG)) {
                    this.setInArrFix(DOMUtils.getText(e));

                } else if (tag.equals(INCLUDED_CARRIERS_TAG)) {
                    this.setInCarrier(DOMUtils.getText(e));

                } else if (tag.equals(ProgramRate.PROGRAM_RATE_START_TAG)) {

                    // The rate start time must parse as a time string, or the ParseException
                    // handler reports a malformed date.
                    this.programRate.setStartTime(getTimeInMillis(DOMUtils.getText(e)));

                } else if (tag.equals(ProgramRate.PROGRAM_RATE_TAG) || tag.equals("mAar")) {

                    // Both the current rate tag and the name "mAar" are read into the rate table.
                    this.getProgramRate().setProgramRates(get2DIntArrayFromElement(e));

                } else if (tag.equals(EXEMPTED_FLIGHTS_TAG)) {
                    // Flight identifiers are passed through stripCallSigns before they are stored.
                    this.setExemptedFlights(FlightRecord.stripCallSigns(getCollectionFromElement(e)));

                } else if (tag.equals(INCLUDED_AIRPORTS_TAG)) {
                    this.setIncludedAirports(getCollectionFromElement(e));

                } else if (tag.equals(INCLUDED_AIRPORTS_KEYWORD_TAG)) {
                    this.setIncludedAirportKeyword(DOMUtils.getText(e));

                } else if (tag.equals(IF_DISTANCE_KEYWORD_TAG)) {
                    this.setIfDistanceKeyword(DOMUtils.getText(e));

                } else if (tag.equals(EXEMPTED_AIRPORTS_TAG)) {
                    this.setExemptedAirports(getCollectionFromElement(e));

                } else if (tag.equals(IF_DISTANCE_AIRPORTS_TAG)) {
                   this.setIfDistanceAirports(getCollectionFromElement(e));

                } else if (tag.equals(INCLUDED_CENTERS_TAG)) {
                    this.setIncludedCenters(getCollectionFromElement(e));

                } else if (tag.equals(INCLUDED_CENTERS_KEYWORD_TAG)) {
                    this.setIncludedCenterKeyword(DOMUtils.getText(e));

                } else if (tag.equals(EXEMPTED_CENTERS_TAG)) {
                    this.setExemptedCenters(getCollectionFromElement(e));

                } else if (tag.equals(EXEMPTION_DISTANCE_TAG)) {
                    this.setExptDistance(DOMUtils.getInt(e));

                } else if (tag.equals(IS_POWER_RUN_TAG)) {
                    // getElement writes "y" or "n"; "y" and "true" turn this flag on.
                    this.isPowerrun(DOMUtils.getText(e).matches("true|y"));

                } else if (tag.equals(PRIMARY_GS_PARAM_TAG)) {
                    // Takes the first GsXtParam element inside the tag; if there is none, item(0)
                    // returns null and the GsXtParam constructor throws IllegalArgumentException.
                    Element prime = (Element) e.getElementsByTagName(GsXtParam.ROOT_TAG).item(0);
                    this.setPrimaryGsParam(new GsXtParam(prime));

                } else if (tag.equals(XT_GS_DATA_TAG)) {
                    // extended GS data is not loaded
                } else if (tag.equals(EXEMPT_CATEGORIES_TAG)) {
                    // Replaces the exempt categories with the listed values.
                    this.setExemptSchedUser(getCollectionFromElement(e));
                } else if (tag.equals(EXEMPT_TIME_TAG)) {
                    // ignored
                } else {
                    // Unknown tags are an error rather than being skipped, so a document with a
                    // newer tag fails to load.
                    throw new IllegalArgumentException("GsParam.loadElement: " + "unrecognized element \"" + tag + "\"");
                }
            } catch (ParseException pe) {
                // Both handlers keep the tag and the offending text in the message to show which
                // child failed.
                throw new IllegalArgumentException(": GsParam.loadElement: " + tag + ": malformed date: \""
                        + DOMUtils.getText(e) + "\": " + pe.toString());
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(": GsParam.loadElement: " + tag + ": malformed number: \""
                        + DOMUtils.getText(e) + "\": " + nfe.toString());
            }
        }
    }

    @Override
    public GsParam clone() {
        // The base clone is shallow, so each collection below is replaced with a new list to keep
        // the copy's lists apart from the original's.
        GsParam gsParam = (GsParam) super.clone();
        gsParam.exemptSchedUser = new ArrayList<>();
        gsParam.exemptSchedUser.addAll(this.exemptSchedUser);
        gsParam.exptFlights = new ArrayList<>();
        gsParam.exptFlights.addAll(this.exptFlights);
        gsParam.inAirports = new ArrayList<>();
        gsParam.inAirports.addAll(this.inAirports);
        gsParam.exptAirports = new ArrayList<>();
        gsParam.exptAirports.addAll(this.exptAirports);
        gsParam.ifDistanceAirports =  new ArrayList<>();
        gsParam.ifDistanceAirports.addAll(this.ifDistanceAirports);
        gsParam.inCenters = new ArrayList<>();
        gsParam.inCenters.addAll(this.inCenters);
        gsParam.exptCenters = new ArrayList<>();
        gsParam.exptCenters.addAll(this.exptCenters);
        gsParam.xtGsData = new ArrayList<>();
        // Only the list is new; the extended statement objects in it are the same objects as in
        // the original.
        gsParam.xtGsData.addAll(this.xtGsData);
        // The primary statement is cloned, so its time and scope lists are separate from the
        // original's.
        gsParam.primeGs = (GsXtParam) this.primeGs.clone();
        gsParam.programRate = new ProgramRate();
        // The copy gets its own ProgramRate, filled through copyFields.
        gsParam.programRate.copyFields(this.programRate);
        return gsParam;
    }

    @Override
    public void updateCumulativeTimes(ArrivalAirport arrivalAirport) {
        super.updateCumulativeTimes(arrivalAirport);
        // If the base class left either cumulative time unset, both fall back to this stop's own
        // window, so start and end always come from the same source.
        if ((this.cumlStart == FlightTime.BAD_TIME_IN_MILLIS) || (this.cumlEnd == FlightTime.BAD_TIME_IN_MILLIS)) {
            this.cumlStart = this.startTime;
            this.cumlEnd = this.endTime;
        }
    }

    /**
     * returns the string representation of all params
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        // Writes the block in the same token form that parseParameterToken reads, bracketed by the
        // start and end markers.
        result.append(START_GS_PARAMS).append('\n');

        addCommonParamString(result);
        addProgramScopeString(result, this);
        result.append("DEP_EXEMPT_TYPE");
        if (isExptByDepTime()) {
            // The By_Status word written here is read back as false, because any word other than
            // By_Time means status.
            result.append(" By_Time\n");
        } else {
            result.append(" By_Status\n");
        }
        // Program statistics and OPSNET lines are only added once a model has been built for these
        // settings.
        if (this.baseModel != null) {
            addProgStatsString(result, this.baseModel.getCoverData());
            addOpsnetString(result);
        }

        result.append(END_GS_PARAMS).append('\n');
        return result.toString();
    }

    public void assignCurrentGsParam(GsXtParam xtParam) {
        // Writes the fields directly instead of going through setStartTime and the scope setters,
        // so primeGs is left unchanged; the lists become the fresh copies returned by the getters.
        this.startTime = xtParam.getStartTimeInMillis();
        this.endTime = xtParam.getEndTimeInMillis();
        this.inAirports = xtParam.getIncludedAirports();
        this.inCenters = xtParam.getIncludedCenters();
    }

    /**
     * gather all the parameter and pass it through the collection
     *
     * @return collection of gsxtparam
     */
    public Collection<GsXtParam> getAllGsStatements() {
        // Copies the list of extended statements but not the statements themselves, adds a clone
        // of the primary one, and sorts by end time; with extended ends at 1400 and a primary end
        // at 1300 the primary comes first. The casts need xtGsData to be an ArrayList, which init
        // and clone ensure.
        Collection<GsXtParam> all = (Collection<GsXtParam>) ((ArrayList<GsXtParam>) this.xtGsData).clone();
        all.add((GsXtParam) this.primeGs.clone());
        Collections.sort((ArrayList<GsXtParam>) all);
        return all;
    }

    public void addXtGsData(GsXtParam gsXtParamToAdd) {
        this.xtGsData.add(gsXtParamToAdd);
    }

    /**
     * returns the different XT GS parameters.
     *
     * @return collection of GsXtParams.
     */
    public Collection<GsXtParam> getAllXtGsParams() {
        // Returns a new list, though the statements in it are the stored objects.
        return new ArrayList<>(this.xtGsData);
    }

    public String getAllXtGsParamsString() {
        StringBuffer result = new StringBuffer();
        // Changes the pattern of the shared formatter, so it stays ddHHmm after this call for
        // anyone else who uses it.
        simpleDateFormat.applyPattern("ddHHmm");
        for (GsXtParam paramXt : this.xtGsData) {
            result.append('[');
            for (String airport : paramXt.getIncludedAirports()) {
                result.append(airport).append(' ');
            }
            for (String ctr : paramXt.getIncludedCenters()) {
                result.append(ctr).append(' ');
            }
            // Drops the space after the last airport or center; when both lists are empty the last
            // character is '[' and nothing is removed, giving "[]".
            if (result.charAt(result.length() - 1) == ' ') {
                result.deleteCharAt(result.length() - 1);
            }
            // Each entry looks like "[A B] 121400 - 121530; ", with "NA" for an unset time.
            result.append("] ").append(paramXt.getStartTimeString(simpleDateFormat)).
                    append(" - ").append(paramXt.getEndTimeString(simpleDateFormat)).append("; ");
        }
        // Removes the final "; " pair, a semicolon and then a space; with no extended statements
        // the result stays empty.
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * returns the included centers
     *
     * @return List
     */
    public List<String> getAllIncludedCenters() {
        // Covers the primary statement and every extended one; a center named in more than one
        // statement appears more than once.
        List<String> centers = new ArrayList<>();
        for (GsXtParam param : getAllGsStatements()) {
            centers.addAll(param.getIncludedCenters());
        }
        return centers;
    }

    /**
     * consolidates all included airports across the GS series
     *
     * @return List
     */
    public List<String> getAllIncludedAirports() {
        List<String> airports = new ArrayList<>();
        // Like getAllIncludedCenters, duplicates are kept and the order follows the statements'
        // end times.
        for (GsXtParam param : getAllGsStatements()) {
            airports.addAll(param.getIncludedAirports());
        }
        return airports;
    }

    public void setAllXtGsParams(Collection<GsXtParam> params) {
        // Stores the given statement objects themselves; null leaves the list empty.
        this.xtGsData.clear();
        if (params != null) {
            this.xtGsData.addAll(params);
        }
    }

    public void clearXtGsData() {
        this.xtGsData.clear();
    }

    /**
     * returns a new element appended by document
     *
     * @param doc
     * @return element
     */
    @Override
    public org.w3c.dom.Element getElement(org.w3c.dom.Document doc) {
        // Writes the base part with recognizedPipe set to true.
        return getElement(doc, true);
    }

    /**
     * returns a new element appended by document
     *
     * @param doc
     * @param recognizedPipe
     * @return element
     */
    @Override
    public Element getElement(Document doc, boolean recognizedPipe) {
        // The base parameters come first, then one child per setting; extended statements and the
        // exempt time are not written, matching what loadElement skips.
        DOMUtils.ElementBuilder builder = new DOMUtils.ElementBuilder(doc, ROOT_TAG);
        builder.child(super.getElement(doc, recognizedPipe));
        builder.child(PLUS_TIME_TAG, Integer.toString(this.getPlusTime()));
        // Written as "y" or "n", the form loadElement reads back for this tag.
        builder.child(EXEMPT_BY_DEPARTURE_TIME_TAG, isExptByDepTime() ? "y" : "n");
        builder.child(EQP_TYPE_TAG, BaseModel.getEqTypeString(getEqType()));
        builder.child(INCLUDED_ARRIVAL_FIXES_TAG, getInArrFix());
        builder.child(INCLUDED_CARRIERS_TAG, getInCarrier());
        // The rate start time is written as a time string, which loadElement parses back into
        // milliseconds.
        builder.child(ProgramRate.PROGRAM_RATE_START_TAG, getTimeString(this.programRate.getStartTimeInMillis()));
        builder.child(ProgramRate.PROGRAM_RATE_TAG, this.getProgramRate().getProgramRates());
        builder.child(EXEMPTED_FLIGHTS_TAG, getExemptedFlights());
        builder.child(INCLUDED_AIRPORTS_TAG, getIncludedAirports());
        builder.child(INCLUDED_AIRPORTS_KEYWORD_TAG, getIncludedAirportKeyword());
        builder.child(IF_DISTANCE_KEYWORD_TAG, getIfDistanceKeyword());
        builder.child(EXEMPTED_AIRPORTS_TAG, getExemptedAirports());
        builder.child(IF_DISTANCE_AIRPORTS_TAG, getIfDistanceAirports());
        builder.child(INCLUDED_CENTERS_TAG, getIncludedCenters());
        builder.child(INCLUDED_CENTERS_KEYWORD_TAG, getIncludedCenterKeyword());
        builder.child(EXEMPTED_CENTERS_TAG, getExemptedCenters());
        builder.child(EXEMPTION_DISTANCE_TAG, Integer.toString(this.getExptDistance()));
        builder.child(IS_POWER_RUN_TAG, this.isPowerrun() ? "y" : "n");
        // primeGs is written after the included airports and centers, so on reload its own scope
        // lists replace the ones the scope setters copied into the previous primeGs.
        builder.child(PRIMARY_GS_PARAM_TAG, this.primeGs.getElement(doc));
        builder.child(EXEMPT_CATEGORIES_TAG, getExemptSchedUser());
        return builder.getElement();
    }

    public static String getRootTag() {
        return ROOT_TAG;
    }

    /**
     * enforces exemption by schedule user based on cat of S, I, E..etc
     *
     * @param flightRecord
     */
    final void exemptBySchedUser(FSMFlightRecord flightRecord) {

        // With no categories listed, no flight gets an exemption here.
        if (this.exemptSchedUser.size() == 0) {
            // are there any exemptions?
            return;
        }

        // Category "S" exempts any flight that has a usable scheduled departure or scheduled
        // arrival time; only one of the two needs to be set.
        if (this.exemptSchedUser.contains("S")) {
            if ((flightRecord.getSGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS)
                    || (flightRecord.getSGTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS)) {
                flightRecord.addExemptStatus(ExemptStatus.BY_SCHL_STATUS);
            }
        }
        // The flight's user category is trimmed and upper-cased before the lookup, but the stored
        // categories are compared exactly as given, so a stored "s" would not match here.
        String userCategoryString = flightRecord.getUSR().toUpperCase().trim();
        if (this.exemptSchedUser.contains(userCategoryString)) {
            flightRecord.addExemptStatus(ExemptStatus.BY_USR_CAT);
        }
    }

    /**
     * sets the initial values
     *
     * @param arrAirport
     */
    @Override
    protected void setInitialValues(ArrivalAirport arrAirport) {
        super.setInitialValues(arrAirport);
        // The current data time picks the hour whose modeled 15-minute arrival rate, pop-up value
        // and pop-up reserve seed the program rate.
        FlightTime adlTime = new FlightTime(getDataTimeInMillis());
        int index = arrAirport.hourIndex(adlTime);
        this.getProgramRate().setProgramRates(adlTime.getTimeInMillis(),
                arrAirport.getModelAAR15(index),
                arrAirport.getModelPopUp15(index),
                arrAirport.getModelPopUpReserve15(index));

    }

    /**
     * sets the times
     *
     * @param arrivalAirport
     */
    @Override
    protected void setTimes(ArrivalAirport arrivalAirport) {
        // Starts 10 minutes before the data time, which stays within the 10-minute check in
        // check4Warnings.
        FlightTime minStart = new FlightTime(getDataTimeInMillis());
        minStart.add(Calendar.MINUTE, -10);
        this.setStartTime(minStart.getTimeInMillis());
        // The end is one hour after the start, rounded up to the next quarter hour: a data time of
        // 1207 gives a start of 1157, 1257 after the hour, a remainder of 12, and an end of 1300.
        // A data time of 1225 gives a start of 1215 and an end of exactly 1315; seconds are not
        // rounded.
        minStart.add(Calendar.HOUR_OF_DAY, 1);
        int mod15 = minStart.get(Calendar.MINUTE) % 15;
        if (mod15 != 0) {
            minStart.add(Calendar.MINUTE, 15 - mod15);
        }
        this.setEndTime(minStart.getTimeInMillis());
    }

    /**
     * This class ued to store Ground Stop end times, and an included airport list where GS
     * is applied until the corresponding end time has reached.
     */
    public static class GsXtParam implements Comparable, Cloneable, Serializable {

        private static final long serialVersionUID = -4277698814818230620L;

        public static String ROOT_TAG = "GS_XT_Parameters";

        /**
         * start time. BAD_TIME_IN_MILLIS indicates not set.
         */
        private long startTime = FlightTime.BAD_TIME_IN_MILLIS;

        /**
         * end time
         */
        private long endTime = FlightTime.BAD_TIME_IN_MILLIS;
        /**
         * included airports. Never null.
         */
        private Collection<String> inAirports;
        /**
         * included centers. Never null.
         */
        private Collection<String> inCenters;

        /**
         * Wraps one child per statement under the given tag; a null collection gives an empty
         * element.
         */
        public static Element getElement(
                Document doc,
                String tag,
                Collection<GsXtParam> others) {
            Element result = doc.createElement(tag);
            if (others != null) {
                for (GsXtParam other : others) {
                    result.appendChild(other.getElement(doc));
                }
            }
            return result;
        }

        /**
         * Every child must be a GsXtParam element; any other tag name stops the read with
         * IllegalArgumentException.
         */
        public static Collection<GsXtParam> getCollection(Element element) throws IllegalArgumentException {
            if (element == null) {
                throw new IllegalArgumentException("GsParam.GsXtParam.getCollection: element=null");
            }
            Collection<GsXtParam> result = new ArrayList<>();
            Iterator<?> iter = DOMUtils.childIterator(element);
            while (iter.hasNext()) {
                Element e = (Element) iter.next();
                if (!e.getTagName().equals(ROOT_TAG)) {
                    throw new IllegalArgumentException("GsParam.GsXtParam.getCollection: "
                            + element.getTagName() + ": unrecognized child element \"" + e.getTagName()
                            + "\", expecting \"" + ROOT_TAG + "\"");
                }
                result.add(new GsXtParam(e));
            }
            return result;
        }

        /**
         * Creates a new GsXtParam with empty airport and center collections.
         */
        public GsXtParam() {
            inAirports = new ArrayList<>();
            inCenters = new ArrayList<>();
        }

        public GsXtParam(Element element) throws IllegalArgumentException {
            // The lists are created first because loadElement fills them in place.
            this();
            loadElement(element);
        }

        /**
         * Creates a new GsXtParam
         *
         * @param startTime time in milliseconds.
         * @param endTime in msec
         * @param inAirports airports
         * @param inCenters centers
         */
        public GsXtParam(
                long startTime,
                long endTime,
                Collection<String> inAirports,
                Collection<String> inCenters) {
            // Both collections must be non-null, since they are added with addAll; unlike the
            // setters, this constructor does not treat null as empty.
            this();
            this.startTime = startTime;
            this.endTime = endTime;
            this.inAirports.addAll(inAirports);
            this.inCenters.addAll(inCenters);
        }

        /**
         * Gets start time
         *
         * @return The start time in milliseconds.
         */
        public long getStartTimeInMillis() {
            return startTime;
        }

        public String getStartTimeString() {
            // Sets the shared formatter to HHmm before using it.
            simpleDateFormat.applyPattern("HHmm");
            return getStartTimeString(simpleDateFormat);
        }

        public String getStartTimeString(DateFormat df) {
            // An unset start time gives "NA" instead of a formatted time.
            String result = "NA";
            FlightTime flightTime = new FlightTime(getStartTimeInMillis());
            if (!flightTime.isBadFT()) {
                result = flightTime.toString(df);
            }
            return result;
        }

        /**
         * Sets start time.
         *
         * @param time in milliseconds.
         */
        public void setStartTime(long time) {
            this.startTime = time;
        }

        /**
         * Gets end time
         *
         * @return The end time in milliseconds.
         */
        public long getEndTimeInMillis() {
            return endTime;
        }

        public String getEndTimeString() {
            simpleDateFormat.applyPattern("HHmm");
            return getEndTimeString(simpleDateFormat);
        }

        public String getEndTimeString(DateFormat df) {
            // Like the start time, an unset end gives "NA".
            String result = "NA";
            FlightTime flightTime = new FlightTime(getEndTimeInMillis());
            if (!flightTime.isBadFT()) {
                result = flightTime.toString(df);
            }
            return result;
        }

        /**
         * Sets end time.
         *
         * @param time end time in milliseconds.
         */
        public void setEndTime(long time) {
            this.endTime = time;
        }

        /**
         * Gets inAirports
         *
         * @return The collection of airport inAirports.
         */
        public Collection<String> getIncludedAirports() {
            Collection<String> inAirportsCopy = new ArrayList<>(inAirports);
            return inAirportsCopy;
        }

        /**
         * Sets inAirports
         *
         * @param inAirports An airport list. If null, resets inAirports to empty.
         */
        public void setIncludedAirports(Collection<String> inAirports) {
            // Cleared and refilled in place so the list is never null; null empties it.
            this.inAirports.clear();
            if (inAirports != null) {
                this.inAirports.addAll(inAirports);
            }
        }

        /**
         * Gets inCenters
         *
         * @return The collection of center inCenters.
         */
        public Collection<String> getIncludedCenters() {
            Collection<String> inCentersCopy = new ArrayList<>(inCenters);
            return inCentersCopy;
        }

        /**
         * Sets inCenters
         *
         * @param inCenters A center list. If null, resets inCenters to empty.
         */
        public void setIncludedCenters(Collection<String> inCenters) {
            this.inCenters.clear();
            if (inCenters != null) {
                this.inCenters.addAll(inCenters);
            }
        }

        /**
         * Compare based on end time
         *
         * @param other the other GS Xt parameter to compare to.
         * @return negative if this < other, zero id equal, positive if this > other.
         */
        @Override
        public int compareTo(Object other) {
            // Throws ClassCastException for any other type. Only end times are compared, so two
            // statements with the same end compare equal whatever their start or scope.
            GsXtParam otherParam = (GsXtParam) other;
            return new Long(endTime).compareTo(new Long(otherParam.getEndTimeInMillis()));
        }

        /**
         * Clones.
         */
        @Override
        public Object clone() {
            GsXtParam result = new GsXtParam();
            try {
                // The shallow clone copies the two times; the lists are then replaced with new
                // copies so the clone's scope changes stay separate.
                result = (GsXtParam) super.clone();
                result.inAirports = new ArrayList<>(inAirports);
                result.inCenters = new ArrayList<>(inCenters);
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
            return result;
        }

        public Element getElement(Document doc) {
            Element root = doc.createElement(ROOT_TAG);
            // Writes the same four children that loadElement reads: start and end as time strings,
            // then the airport and center lists.
            root.appendChild(DOMUtils.createElement(doc, "startTime", BaseParam.getTimeString(getStartTimeInMillis())));
            root.appendChild(DOMUtils.createElement(doc, "endTime", BaseParam.getTimeString(getEndTimeInMillis())));
            root.appendChild(DOMUtils.createElement(doc, INCLUDED_AIRPORTS_TAG, getIncludedAirports()));
            root.appendChild(DOMUtils.createElement(doc, INCLUDED_CENTERS_TAG, getIncludedCenters()));
            return root;
        }

        public void loadElement(Element element) throws IllegalArgumentException {
            if (element == null) {
                throw new IllegalArgumentException("GsParam.GsXtParam.loadElement: element is null");
            }
            if (!element.getTagName().equals(ROOT_TAG)) {
                throw new IllegalArgumentException("GsParam.GsXtParam.loadElement: "
                        + element.getTagName() + ":  element is not " + ROOT_TAG);
            }
            // Children may come in any order; any tag other than the four known ones stops the
            // load with IllegalArgumentException.
            Iterator<?> iterator = DOMUtils.childIterator(element);

            while (iterator.hasNext()) {
                Element e = (Element) iterator.next();
                String tag = e.getTagName();
                try {
                    if (tag.equals("startTime")) {
                        setStartTime(getTimeInMillis(DOMUtils.getText(e)));
                    } else if (tag.equals("endTime")) {
                        setEndTime(getTimeInMillis(DOMUtils.getText(e)));
                    } else if (tag.equals(INCLUDED_AIRPORTS_TAG)) {
                        setIncludedAirports(getCollectionFromElement(e));
                    } else if (tag.equals(INCLUDED_CENTERS_TAG)) {
                        setIncludedCenters(getCollectionFromElement(e));
                    } else {
                        throw new IllegalArgumentException("GsParam.GsXtParam.loadElement: "
                                + "unrecognized element \"" + tag + "\"");
                    }
                } catch (ParseException pe) {
                    // Date and number errors are rethrown with the tag name and the bad text so
                    // the failing child can be found.
                    throw new IllegalArgumentException(": GsParam.GsXtParam.loadElement: "
                            + tag + ": malformed date: \"" + DOMUtils.getText(e)
                            + "\":" + pe.getMessage());
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(": GsParam.GsXtParam.loadElement: "
                            + tag + ": malformed number: \"" + DOMUtils.getText(e)
                            + "\":" + nfe.getMessage());
                }
            }
        }
    }
}
