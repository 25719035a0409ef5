/*
 * Extends the base flight record with exemption bits, cached derived times in milliseconds and
 * delay figures, and lets callers read any public no-argument getter by a string name. A static
 * initializer reflects over the public methods once and fills two shared maps: an accessor map
 * used by get and constraintTrue, and a display map used by getDisp and the display-field
 * listings. Several derived values (wheel times, ETE, max ETE) sit at a sentinel until their
 * getter first runs the matching derive method. ETE should be set by deriveEte before other
 * methods read it. Exemption bits are rebuilt from the inherited ctlExmpt flag after copying or
 * reading, and are written back into that flag only while writeAscii runs.
 */
package com.misarel.fsm.lib.flt;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.util.DefaultValues;
import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.filter.ConstraintOperator;
import com.misarel.fsm.lib.filter.Filterable;
import com.misarel.fsm.lib.flt.parser.FlightParser;
import com.misarel.fsm.lib.io.MetronInputFile;
import com.misarel.fsm.lib.io.MetronOutputFile;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class FSMFlightRecord extends FlightRecord implements Cloneable, Serializable, Filterable {
    /**
     * Codes held in mQType through setGdpQType and getGdpQType; every new record starts at NONE_Q.
     */
    public static final int NONE_Q = 0;
    public static final int EXEMPT_Q = 1;
    public static final int NON_EXEMPT_Q = 2;
    public static final int NON_GDP_INCLUDED_Q = 3;
    public static final long serialVersionUID = 5604605461329051761L;

    private static final boolean USE_MAX_ETE = false;
    /**
     * Maps a field name to a public, non-static, zero-argument getter. It is filled once by the
     * static block and shared by all records.
     */
    private static TreeMap<String, Method> accessorMethods;
    /**
     * Maps a display name to its getter. It is a filtered subset of the accessor methods, and
     * pruneDisplayMethodsList can shrink it for every record at once.
     */
    private static TreeMap<String, Method> displayMethods;

    static {
        TreeMap<String, Method> dmTmp;
        // getMethods also returns inherited public methods, so the base record's getters are
        // mapped as well. Its order is unspecified, which is why the getDisp rule below does not
        // depend on it.
        Method[] methods = FSMFlightRecord.class.getMethods();
        // Methods left out of both the accessor and the display maps (currently none)
        String[] skipped_fields = new String[0];
        // Must stay sorted in String.compareTo order, where upper case sorts before lower case,
        // because it is searched with Arrays.binarySearch. Names here still get accessor entries;
        // they are kept only out of the display map.
        String[] nondisplay_fields = new String[]{"getATCdelay", "getAirport",
                "getAlarmStatus", "getCenter", "getClass",
                "getComparisonTime", "getDataStatus",
                "getDcTimeStamp", "getDispCtlEte",
                "getDispDoCnx", "getETAPrefix", "getETDPrefix",
                "getEarliestArrivalTime",
                "getEarliestDepartureTime", "getFcaETE",
                "getGdpQType", "getIdCnx", "getLbCta",
                "getLbCtd", "getPostGdpEta",
                "getPreGdpEta", "getSlotPostfix",
                "getSlotPostfixChar", "getSlotTime",
                "isAFPControlled", "isAirportControlled",
                "isCtopControlled", "isFCAControlled",
                "isFltAfpDelayed", "isFltAirlineCancelled",
                "isFltAirlineDelayed", "isFltArrival",
                "isFltCancelled", "isFltCtopDelayed",
                "isFltDasDelayed", "isFltDelayed",
                "isFltDeparture", "isFltDiversionCancelled",
                "isFltDropout", "isFltDropoutNotCancelled",
                "isFltGdpDelayed", "isFltGsDelayed",
                "isFltIdCancelled", "isFltInTaxi",
                "isFltNasCancelled", "isFltNormal",
                "isFltOpenSlot", "isFltRemoveCancelled",
                "isFltRmkNRS", "isFltRsCancelled",
                "isFltSubstituted", "isFltTimeoutCancelled",
                "isFltTimeoutDelayed",
                "isFltUpdateCancelled", "isFsDOnotCNX",
                "isFsFAD", "isFsIdCnx", "isFsNormal",
                "isFsSelected", "isGmUser", "isOpenSlot"};

        accessorMethods = new TreeMap<>(new CompareStringsIgnoreCase());
        // dmTmp and displayMethods refer to the same map.
        dmTmp = displayMethods =
                new TreeMap<>(new CompareStringsIgnoreCase());
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // get(field, m) invokes with no arguments, so only public instance methods without
            // parameters can be mapped. get(String) and getEarliestArrivalTime(boolean) are
            // therefore skipped.
            if (!Modifier.isPublic(m.getModifiers())
                    || Modifier.isStatic(m.getModifiers())
                    || m.getParameterTypes().length != 0) continue;
            String name = m.getName();
            if (Arrays.binarySearch(skipped_fields, name) >= 0) continue;
            String disp_name = null;
            if (name.startsWith("get")) {
                String default_disp = name.substring(3);
                // The TMART getter is reachable under two accessor keys, "TMART" and "TMA-RT",
                // which point to the same Method.
                if (default_disp.equals("TMART")) accessorMethods.put("TMA-RT", m);
                accessorMethods.put(default_disp, m);
                // The accessor key keeps the "Disp" part (getDispUSR becomes "DispUSR"), but the
                // display name drops "getDisp" ("USR"). A plain getter is added only if no display
                // entry exists, and a getDisp method always overwrites one, so getDispUSR wins
                // over getUSR in either order.
                if (name.startsWith("getDisp"))
                    disp_name = name.substring(7);
                else if (!dmTmp.containsKey(default_disp)) disp_name = default_disp;
            } else if (m.getReturnType() == Boolean.TYPE
                    && (name.startsWith("has") || name.startsWith("is"))) {
                accessorMethods.put(name, m);
                // Prefixes are tested from most to least specific, and startsWith is
                // case-sensitive. isFsCNX does not match "isFsCnx", so it falls to the "isFs"
                // branch and displays as "CNX". isFltRmkDVT gives "DVT", hasValidCTA gives
                // "ValidCTA", and isGAFlight gives "GAFlight".
                if (name.startsWith("has"))
                    disp_name = name.substring(3);
                else if (name.startsWith("isFsCnx"))
                    disp_name = name.substring(7);
                else if (name.startsWith("isFs"))
                    disp_name = name.substring(4);
                else if (name.startsWith("isFltRmk"))
                    disp_name = name.substring(8);
                else if (name.startsWith("isFltAlarm"))
                    disp_name = name.substring(10);
                else
                    disp_name = name.substring(2);
            }
            // Getters ending in InMillis keep their accessor entries, so get("PreGdpEtaInMillis")
            // works while getDisp with that name throws.
            if (disp_name != null && !name.endsWith("InMillis") &&
                    Arrays.binarySearch(nondisplay_fields, name) < 0)
                dmTmp.put(disp_name, m);
        }
    }

    /**
     * Removes entries from the shared static display map, so the change affects every record and
     * all later calls to getDisp and getDisplayFields. Keys that are not present are ignored.
     */
    public static void pruneDisplayMethodsList(Collection key_list) {
        for (Iterator it = key_list.iterator(); it.hasNext(); ) {
            displayMethods.remove(it.next());
        }
    }

    /**
     * The returned set is a read-only view, so later pruning shows through it.
     */
    public static Set<String> getDisplayFields() {
        return Collections.unmodifiableSet(displayMethods.keySet());
    }

    public static SortedMap<String, Method> getDisplayMethods() {
        return Collections.unmodifiableSortedMap(displayMethods);
    }

    public static SortedMap<String, Method> getAccessorMethods() {
        return Collections.unmodifiableSortedMap(accessorMethods);
    }

    /**
     * Each record has its own object; clone copies it so that bit changes on a copy stay local.
     */
    private ExemptStatus exemptStatus = new ExemptStatus();

    /**
     * Effective GDP Arrival time. Unit = milliseconds
     */
    private long preGdpEta = FlightTime.BAD_TIME_IN_MILLIS;
    /**
     * Milliseconds; BAD_TIME_IN_MILLIS means no value has been set.
     */
    private long preCompCta = FlightTime.BAD_TIME_IN_MILLIS;
    private long postGdpEta = FlightTime.BAD_TIME_IN_MILLIS;
    /**
     * Filled lazily by deriveWheelTimes the first time getWheelAzInMillis or getWheelDzInMillis
     * finds it still at BAD_TIME_IN_MILLIS.
     */
    private long mWheelAz = FlightTime.BAD_TIME_IN_MILLIS;
    private long mWheelDz = FlightTime.BAD_TIME_IN_MILLIS;
    /**
     * Set only by deriveEarliestAz or the setters; the getters return whatever is stored,
     * including BAD_TIME_IN_MILLIS.
     */
    private long mEarliestAz = FlightTime.BAD_TIME_IN_MILLIS;
    private long mEarliestDz = FlightTime.BAD_TIME_IN_MILLIS;
    private int mQType = NONE_Q;

    /**
     * Unit = milliseconds
     */
    private long mMaxEte = -1;
    /**
     * -1 means not yet derived. deriveEte clamps its result to at least 0, so once derived the
     * value never returns to -1.
     */
    private long mEte = -1;
    private long mLbCtd = FlightTime.BAD_TIME_IN_MILLIS;
    private long mLbCta = FlightTime.BAD_TIME_IN_MILLIS;
    /**
     * Filled by setEtaOffsetInMillis and setEtdOffsetInMillis; each is 0 when its base time is
     * missing.
     */
    private long mEtaOffset = 0, mEtdOffset = 0;
    /**
     * Milliseconds. updateProgramDelay sets it and never leaves it negative; swapIGTAwithASLOT
     * resets it to 0.
     */
    private long mPgrmDelay = 0;

    /**
     * Returned directly by getOwners, so callers add and remove owners in place. As a TreeSet it
     * is sorted and holds no duplicates.
     */
    private final Set<String> mElements = new TreeSet<>();

    /**
     * Construct with no initial values.
     */
    public FSMFlightRecord() {
    }

    /**
     * Construct with specified initial key values.
     *
     * @param acid        Flight aircraft id
     * @param org         Flight origin airport
     * @param dst         Flight destination airport
     * @param etd_in_min  Estimated departure time for the flight. Unit =
     *                    minutes.
     */
    public FSMFlightRecord(String acid, String org, String dst,
                           long etd_in_min) {
        // Unlike the copy constructor, this one does not derive exemption bits from ctlExmpt.
        super(acid, org, dst, etd_in_min);
    }

    /**
     * Copy constructor
     */
    public FSMFlightRecord(FlightRecord rec) {
        super(rec);
        // Only base-record fields come from rec. The FSM-specific times, offsets and owners start
        // at their defaults even when rec is an FSMFlightRecord. Exemption bits are rebuilt from
        // the copied ctlExmpt.
        updateADLExemptStatus();
    }

    /**
     * Return true if the constaint tests true.
     */
    public boolean constraintTrue(String field,
                                  ConstraintOperator op,
                                  Object lhs) {
        // Resolves field through the accessor map, so names use accessor keys. An unknown field, a
        // failing getter, or an IllegalArgumentException from the operator is logged, and the
        // method returns false.
        boolean rc = false;
        try {
            rc = op.constraintTrue(get(field), lhs);
        } catch (IllegalArgumentException ex) {
            SysInfo.logEvent(128,
                    "constraint is false: " + ex);
        }
        return rc;
    }

    public ExemptStatus getExemptStatus() {
        return (exemptStatus);
    }

    /**
     * Stores the given object itself, so later changes made by the caller affect this record.
     */
    public void setExemptStatus(ExemptStatus status) {
        exemptStatus = status;
    }

    public void setExemptStatus(ExemptStatus.StatusBit status) {
        exemptStatus.setExemptStatus(status);
    }

    public void addExemptStatus(ExemptStatus.StatusBit status) {
        exemptStatus.addExemptStatus(status);
    }

    public boolean isNotExempt() {
        return exemptStatus.isNotExempt();
    }

    public boolean isExempt(ExemptStatus.StatusBit status) {
        return exemptStatus.isExempt(status);
    }

    /**
     * Compares USR case-insensitively, so "g" and "m" count too.
     */
    public boolean isGmUser() {
        return getUSR().equalsIgnoreCase("G")
                || getUSR().equalsIgnoreCase("M");
    }

    public boolean isGAFlight() {
        return getUSR().equalsIgnoreCase("G");
    }

    public boolean isMilitaryFlight() {
        return getUSR().equalsIgnoreCase("M");
    }

    /**
     * Wraps the stored long in a new FlightTime on each call, so editing the result leaves the
     * field unchanged.
     */
    public FlightTime getPreGdpEta() {
        return (new FlightTime(preGdpEta));
    }

    public long getPreGdpEtaInMillis() {
        return (preGdpEta);
    }

    public void setPreGdpEta(long et) {
        preGdpEta = et;
    }

    public void setPreGdpEta(FlightTime et) {
        preGdpEta = et.getTimeInMillis();
    }

    public long getPreCompCtaInMillis() {
        return (preCompCta);
    }

    public void setPreCompCta(long et) {
        preCompCta = et;
    }

    public FlightTime getPostGdpEta() {
        return (new FlightTime(postGdpEta));
    }

    public long getPostGdpEtaInMillis() {
        return (postGdpEta);
    }

    public void setPostGdpEta(long et) {
        postGdpEta = et;
    }

    public void setPostGdpEta(FlightTime et) {
        postGdpEta = et.getTimeInMillis();
    }

    public long getWheelAzInMillis() {
        // deriveWheelTimes recomputes both wheel times, so this call also overwrites any value
        // given earlier to setWheelDz. If the final fallback is itself BAD_TIME_IN_MILLIS, the
        // derivation repeats on every call.
        if (mWheelAz == FlightTime.BAD_TIME_IN_MILLIS) deriveWheelTimes();
        return (mWheelAz);
    }

    public void setWheelAz(long t) {
        mWheelAz = t;
    }

    public long getWheelDzInMillis() {
        if (mWheelDz == FlightTime.BAD_TIME_IN_MILLIS) deriveWheelTimes();
        return (mWheelDz);
    }

    public void setWheelDz(long t) {
        mWheelDz = t;
    }

    public long getEarliestAzInMillis() {
        return (mEarliestAz);
    }

    public void setEarliestAz(long t) {
        mEarliestAz = t;
    }

    public long getEarliestDzInMillis() {
        return (mEarliestDz);
    }

    public void setEarliestDz(long t) {
        mEarliestDz = t;
    }

    public long getMaxEteInMillis() {
        // Derived lazily and cached until setMaxEte or deriveMaxEte replaces it.
        if (mMaxEte == -1) deriveMaxEte();
        return (mMaxEte);
    }

    public void setMaxEte(long e) {
        mMaxEte = e;
    }

    public FlightTime getLbCtd() {
        return (new FlightTime(mLbCtd));
    }

    public long getLbCtdInMillis() {
        return (mLbCtd);
    }

    public void setLbCtd(long t) {
        mLbCtd = t;
    }

    public FlightTime getLbCta() {
        return (new FlightTime(mLbCta));
    }

    public long getLbCtaInMillis() {
        return (mLbCta);
    }

    public void setLbCta(long t) {
        mLbCta = t;
    }

    public int getGdpQType() {
        return (mQType);
    }

    public void setGdpQType(int q) {
        mQType = q;
    }

    public void setASLOT(SlotInfo value) {
        // Links the slot back to this record before the base class stores it.
        value.setAssociatedFlight(this);
        super.setASLOT(value);
    }

    public void setNewSlot(SlotInfo slot) {
        // CTA becomes the slot time. CTD becomes the slot time minus ETE only when mayModifyCTD
        // allows it. For example, a 10:00 slot with a 90-minute ETE gives a CTD of 08:30. If
        // deriveEte has not run, getEteInMillis derives ETE and logs a message.
        long slot_in_millis = slot.getSlotTimeInMillis();
        setASLOT(slot);
        setCTA(slot_in_millis);
        if (mayModifyCTD())
            setCTD(slot_in_millis - getEteInMillis());
    }

    public void adjustDataFields(FSMFlightRecord rec) {
        // Shifts EXIT and ETA by how far this record's ENTRY differs from rec's. For example,
        // ENTRY 12:10 against 12:00 adds 10 minutes to both fields. Equal entries change nothing.
        long diff = getENTRYInMillis() - rec.getENTRYInMillis();
        if (diff != 0) {
            long tmp = 0;
            setEXIT(getEXITInMillis() + diff);

            tmp = getETAInMillis();
            setETA(tmp + diff);
        }
    }

    /**
     * Exchanges each arrival field with its entry counterpart: ETA with ENTRY, ERTA with EENTRY,
     * OETA with OENTRY and BETA with BENTRY. These plain swaps undo themselves when repeated. The
     * IGTA/IENTRY pair is adjusted by the default taxi-in and must be undone with the opposite
     * flag.
     */
    public void swapDataFields(boolean swap) {
        long dummy = 0;

        dummy = getETAInMillis();
        setETA(getENTRYInMillis());
        setENTRY(dummy);

        if (swap) {
            // With taxi-in 10, IGTA 12:00 and IENTRY 11:30, swap=true gives IGTA 11:30 and IENTRY
            // 11:50. A later swap=false gives IGTA 11:50+10=12:00 and IENTRY 11:30, which restores
            // the pair. The 60000L keeps the minute-to-millisecond product in long arithmetic.
            dummy = getIGTAInMillis() - DefaultValues.getDefaultTaxiIn() * 60000L;
            setIGTA(getIENTRYInMillis());
            setIENTRY(dummy);
        } else {
            dummy = getIGTAInMillis();
            setIGTA(getIENTRYInMillis() + DefaultValues.getDefaultTaxiIn() * 60000L);
            setIENTRY(dummy);
        }

        dummy = getERTAInMillis();
        setERTA(getEENTRYInMillis());
        setEENTRY(dummy);

        dummy = getOETAInMillis();
        setOETA(getOENTRYInMillis());
        setOENTRY(dummy);

        dummy = getBETAInMillis();
        setBETA(getBENTRYInMillis());
        setBENTRY(dummy);
    }

    public Object getDisp(String field) throws IllegalArgumentException {
        // Looks up display names, which can differ from accessor keys: getDisp("USR") calls
        // getDispUSR and returns text such as "Air Carrier", while get("USR") calls getUSR.
        // Unknown or pruned names throw IllegalArgumentException.
        return (get(field, displayMethods.get(field)));
    }

    public Object get(String field) throws IllegalArgumentException {
        return (get(field, accessorMethods.get(field)));
    }

    public FSMFlightRecord clone() {
        // The base clone copies fields; exemptStatus is then cloned so the copy's bits are
        // independent.
        FSMFlightRecord fr = (FSMFlightRecord) super.clone();
        fr.exemptStatus = (ExemptStatus) exemptStatus.clone();
        return (fr);
    }

    public int readAscii(MetronInputFile src, FlightParser parser, FlightTime tbase) {
        // After the base class parses the record, any exemption bits set earlier are discarded and
        // rebuilt from the parsed ctlExmpt.
        int arg = super.readAscii(src, parser, tbase);
        updateADLExemptStatus();
        return arg;
    }

    private void updateADLExemptStatus() {
        // The comparison with "Y" is case-sensitive, and any other value leaves the record with no
        // exemption bits.
        exemptStatus.clearExemptStatus();
        if (ctlExmpt.equals("Y"))
            exemptStatus.addExemptStatus(ExemptStatus.BY_ADL);
    }

    public boolean writeAscii(MetronOutputFile file) {
        // Any exemption bit, not just the ADL one, is written out as "Y"; no bits are written as
        // "-". The in-memory flag is put back after the base write, so the record keeps its parsed
        // value.
        String save_val = ctlExmpt;
        if (exemptStatus.isNotExempt())
            ctlExmpt = "-";
        else
            ctlExmpt = "Y";
        boolean arg = super.writeAscii(file);
        ctlExmpt = save_val;
        return (arg);
    }

    public Set<String> getOwners() {
        return (mElements);
    }

    public String getCarrierName() {
        // The result is "GA\M" (one backslash) for G or M users whose major is "Other", the AC
        // value for CDM members, and "Other" otherwise. Any other major is returned unchanged.
        String carrier = getMajor();
        if (carrier.equalsIgnoreCase("Other"))
            if (isGmUser())
                carrier = "GA\\M";
            else if (getCdmMbr())
                carrier = getAC();
        return (carrier);
    }

    public boolean hasValidCTA() {
        return (getCTAInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS);
    }

    public boolean isAirportControlled() {
        // A control element that does not start with "FCA" counts as airport control. A null
        // element means neither airport nor FCA control.
        if (getCtlElem() != null && !getCtlElem().startsWith("FCA"))
            return (true);
        return (false);
    }

    public boolean isCtopControlled() {
        // Requires an FCA element and a program starting with "CTP". For element "FCA001", program
        // "CTP1" is CTOP-controlled, while program "FCA001" is AFP-controlled below; both count as
        // FCA-controlled.
        if (getCtlElem() != null && getCtlElem().startsWith("FCA")
                && getCtlPrgm() != null
                && getCtlPrgm().startsWith("CTP")) {
            return (true);
        }
        return (false);
    }

    public boolean isFCAControlled() {
        if (getCtlElem() != null && getCtlElem().startsWith("FCA"))
            return (true);
        return (false);
    }

    public boolean isAFPControlled() {
        if (getCtlElem() != null && getCtlElem().startsWith("FCA") &&
                getCtlPrgm() != null && getCtlPrgm().equals(getCtlElem())) {
            return (true);
        }
        return (false);
    }

    public boolean isDivRecFlight() {
        // True only when DVREC is not "-", the DVT remark is set, and isFsCNX is false.
        return (!getDVREC().equalsIgnoreCase("-")
                && isFltRmkDVT()
                && !isFsCNX());
    }

    public boolean isPopupHolderFlight() {
        // Always false here. As an is-method outside nondisplay_fields, it appears in the display
        // map as "PopupHolderFlight".
        return (false);
    }

    /**
     * Swap IGTA with ETA; the new ETA is the old IGTA moved back by the
     * given number of minutes.
     */
    public void swapIGTAwithETA(int adjusted) {
        // With adjusted 5, IGTA 12:00 and ETA 11:40, the result is IGTA 11:40 and ETA 11:55.
        // swapBackIGTAwithETA(5) then gives ETA 11:40 and IGTA 12:00 again, so both calls must use
        // the same minutes.
        long tmp = getIGTAInMillis() - adjusted * 60000L;
        setIGTA(getETAInMillis());
        setETA(tmp);
    }

    public void swapBackIGTAwithETA(int adjusted) {
        long tmp = getETAInMillis() + adjusted * 60000L;
        setETA(getIGTAInMillis());
        setIGTA(tmp);
    }

    public void swapIGTAwithASLOT(int adjusted) {
        long tmp = getIGTAInMillis() - adjusted * 60000L;
        setIGTA(getSlotTimeInMillis());
        getSlotInfo().setSlotTime(tmp);
        // swapBackIGTAwithASLOT does not restore this value; it stays 0 until updateProgramDelay
        // runs again.
        mPgrmDelay = 0;
    }

    public void swapBackIGTAwithASLOT(int adjusted) {
        long tmp = getSlotTimeInMillis() + adjusted * 60000L;
        getSlotInfo().setSlotTime(getIGTAInMillis());
        setIGTA(tmp);
    }

    public boolean isExcluded() {
        // BY_ADL is not among these bits, so an exemption carried only from the input flag does
        // not make a flight excluded.
        return (exemptStatus.isExempt(ExemptStatus.BY_CARRIER) ||
                exemptStatus.isExempt(ExemptStatus.BY_EQUIP) ||
                exemptStatus.isExempt(ExemptStatus.BY_AFIX) ||
                exemptStatus.isExempt(ExemptStatus.BY_DO_STATUS) ||
                exemptStatus.isExempt(ExemptStatus.BY_ARR_EXCLUSION) ||
                exemptStatus.isExempt(ExemptStatus.BY_DEP_EXCLUSION));
    }

    public FlightTime getEarliestDepartureTime(boolean use_entry) {
        long fca_time;
        long fca_ete;
        int taxiout_in_minutes = DefaultValues.getDefaultTaxiOut();

        // Tries sources in a fixed order and returns the first one present. ERTD comes first. Next
        // is the entry or arrival time minus the matching ETE, so ERTA 14:00 with ETA-ETD of 2
        // hours gives 12:00. Then LRTD is used, then LGTD, PGTD or SGTD plus the default taxi-out.
        // BETD is the logged last resort.
        if (getERTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS)
            return (getERTD());
        if (use_entry) {
            fca_time = getEENTRYInMillis();
            fca_ete = getFcaEteInMillis();
        } else {
            fca_time = getERTAInMillis();
            fca_ete = getEstEteInMillis();
        }
        if (fca_time != FlightTime.BAD_TIME_IN_MILLIS) {
            return (new FlightTime(fca_time - fca_ete));
        }
        if (getLRTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS)
            return (getLRTD());
        if (getLGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_etd = getLGTD();
            early_etd.add(Calendar.MINUTE, taxiout_in_minutes);
            return (early_etd);
        }
        if (getPGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_etd = getPGTD();
            early_etd.add(Calendar.MINUTE, taxiout_in_minutes);
            return (early_etd);
        }
        if (getSGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_etd = getSGTD();
            early_etd.add(Calendar.MINUTE, taxiout_in_minutes);
            return (early_etd);
        }
        SysInfo.logEvent(64,
                "Failed deriving earliest arrival time for " + getACID());
        return (getBETD());
    }

    public FlightTime getEarliestArrivalTime(boolean use_entry) {
        long fca_time;
        int fca_ete;
        int taxiout_in_minutes = DefaultValues.getDefaultTaxiOut();

        // fca_ete is whole minutes; the integer division truncates any seconds in the estimated
        // ETE.
        if (use_entry) {
            fca_time = getEENTRYInMillis();
            fca_ete = getFcaETE();
        } else {
            fca_time = getERTAInMillis();
            fca_ete = (int) (getEstEteInMillis() / 60000);
        }
        // A present entry or arrival time is returned as it is. Otherwise a departure time is
        // pushed forward by the ETE. Gate times also add taxi-out, so LGTD 10:00 with taxi-out 15
        // and an ETE of 70 gives 11:25. BETA is the logged fallback.
        if (fca_time != FlightTime.BAD_TIME_IN_MILLIS) {
            return (new FlightTime(fca_time));
        }
        if (getERTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_time = getERTD();
            early_time.add(Calendar.MINUTE, fca_ete);
            return (early_time);
        }
        if (getLRTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_time = getLRTD();
            early_time.add(Calendar.MINUTE, fca_ete);
            return (early_time);
        }
        if (getLGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_time = getLGTD();
            early_time.add(Calendar.MINUTE, taxiout_in_minutes + fca_ete);
            return (early_time);
        }
        if (getPGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_time = getPGTD();
            early_time.add(Calendar.MINUTE, taxiout_in_minutes + fca_ete);
            return (early_time);
        }
        if (getSGTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            FlightTime early_time = getSGTD();
            early_time.add(Calendar.MINUTE, taxiout_in_minutes + fca_ete);
            return (early_time);
        }
        SysInfo.logEvent(64,
                "Failed deriving earliest arrival time for " + getACID());
        return (getBETA());
    }

    public void deriveWheelTimes() {
        int taxiout_in_minutes = DefaultValues.getDefaultTaxiOut();
        int taxiin_in_minutes = DefaultValues.getDefaultTaxiIn();
        long taxiout_in_millis = 60000L * ((long) taxiout_in_minutes);
        long taxiin_in_millis = 60000L * ((long) taxiin_in_minutes);

        // Arrival priority is IGTA, SGTA, LRTA, LGTA, then PGTA, else BETA. Gate times lose the
        // default taxi-in, so IGTA 15:00 with taxi-in 10 gives 14:50. LRTA is used without any
        // adjustment.
        if (getIGTAInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelAz = getIGTAInMillis() - taxiin_in_millis;
        else if (getSGTAInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelAz = getSGTAInMillis() - taxiin_in_millis;
        else if (getLRTAInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelAz = getLRTAInMillis();
        else if (getLGTAInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelAz = getLGTAInMillis() - taxiin_in_millis;
        else if (getPGTAInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelAz = getPGTAInMillis() - taxiin_in_millis;
        else
            mWheelAz = getBETAInMillis();

        // Departure priority is IGTD, SGTD, LGTD, then PGTD, each plus the default taxi-out, else
        // BETD without adjustment.
        if (getIGTDInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelDz = getIGTDInMillis() + taxiout_in_millis;
        else if (getSGTDInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelDz = getSGTDInMillis() + taxiout_in_millis;
        else if (getLGTDInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelDz = getLGTDInMillis() + taxiout_in_millis;
        else if (getPGTDInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS)
            mWheelDz = getPGTDInMillis() + taxiout_in_millis;
        else
            mWheelDz = getBETDInMillis();
    }

    public void deriveEarliestAz(boolean use_entry) {
        long offset;
        long ete_in_millis = getEteInMillis();

        // Once departed, the current ETA (or ENTRY when use_entry is true) and ETD are taken as
        // they are, without any ETE reconciliation.
        if (hasDeparted()) {
            mEarliestAz = getETAInMillis();
            mEarliestDz = getETDInMillis();
            if (use_entry)
                mEarliestAz = getENTRYInMillis();
            return;
        }
        mEarliestAz = getEarliestArrivalTime(use_entry).getTimeInMillis();
        mEarliestDz = getEarliestDepartureTime(use_entry).getTimeInMillis();
        // Moves whichever end is too early so that Az minus Dz equals the ETE. Az 12:00, Dz 10:00
        // and ETE 90 give an offset of +30, so Dz becomes 10:30. Az 11:00 with the same Dz and ETE
        // gives -30, so Az becomes 11:30.
        offset = mEarliestAz - mEarliestDz - ete_in_millis;
        if (offset > 0) {
            mEarliestDz += offset;
        } else {
            mEarliestAz -= offset;
        }
    }

    public long deriveMaxEte() {
        long est_ete = getEstEteInMillis();
        long ctl_ete = getCtlEteInMillis();

        // With no control ETE (CTA or CTD missing), the original estimated ETE is used. Otherwise
        // the larger of the estimated and control ETE is cached.
        if (ctl_ete == -1)
            return (mMaxEte = getOrigEstEteInMillis());
        return (mMaxEte =
                est_ete > ctl_ete ? est_ete : ctl_ete);
    }

    public long deriveEte(boolean use_fca_times) {
        // The FCA choice measures ENTRY minus ETD and the other measures ETA minus ETD. A negative
        // result is stored as 0, so the -1 sentinel never survives a derivation.
        if (use_fca_times)
            mEte = getFcaEteInMillis();
        else
            mEte = getEstEteInMillis();
        if (mEte < 0)
            mEte = 0;
        return (mEte);
    }

    public long getEteInMillis() {
        // The fallback always uses estimated times and logs a message. Callers working with FCA
        // times must call deriveEte(true) beforehand.
        if (mEte == -1) {
            deriveEte(false);
            SysInfo.logEvent(64,
                    getACID() + ": ETE value is not calculated.\nA new value has been derived."
            );
        }
        return (mEte);
    }

    public long getActualEteInMillis() {
        // Returns 0 unless both actual times are present, so 0 also stands for "unknown".
        if (getARTAInMillis() != FlightTime.BAD_TIME_IN_MILLIS &&
                getARTDInMillis() != FlightTime.BAD_TIME_IN_MILLIS) {
            return (getARTAInMillis() - getARTDInMillis());
        }
        return (0);
    }

    public long getAETE() {
        // Whole minutes of actual ETE, truncated toward zero.
        long actual_ete = (int) getActualEteInMillis();
        actual_ete /= 60000;
        return ((int) actual_ete);
    }

    public int getDispOETE() {
        int ete = getOETE();
        // A value of 9999 is shown as 0.
        if (ete == 9999)
            ete = 0;
        return (ete);
    }

    public String getDispCTG() {
        // Matching is exact and case-sensitive; any other code, lower case included, shows as
        // "Unknown".
        String value = getCTG();
        if (value.equals("J"))
            return ("Jet");
        else if (value.equals("P"))
            return ("Props");
        else if (value.equals("T"))
            return ("Turbo");
        else
            return ("Unknown");
    }

    public String getDispCLS() {
        String value = getCLS();
        if (value.equals("H"))
            return ("Heavy");
        else if (value.equals("L"))
            return ("Large");
        else if (value.equals("S"))
            return ("Small");
        else
            return ("Unknown");
    }

    public String getDispCdmMbr() {
        if (getCdmMbr())
            return ("Y");
        return ("N");
    }

    public String getDispSubFlag() {
        if (getSubFlag())
            return ("Y");
        return ("N");
    }

    /**
     * Return if the flight is CANCELLED via Do-Not-CNX advisory.
     */
    public String getDispDoCnx() {
        // Listed in nondisplay_fields, so it is reachable only as get("DispDoCnx"), not through
        // getDisp.
        if (isFsDO())
            return ("Y");
        return ("-");
    }

    public String getDispUSR() {
        String value = getUSR();
        if (value.equals("C"))
            return ("Air Carrier");
        else if (value.equals("F"))
            return ("Freight/Cargo Carrier");
        else if (value.equals("G"))
            return ("General Aviation");
        else if (value.equals("M"))
            return ("Military");
        else if (value.equals("T"))
            return ("Air Taxi");
        else
            return ("Other");
    }

    public long getDispCtlEte() {
        int ctl_ete = (int) getCtlEteInMillis();
        // The -1 "no CTA or CTD" result is shown as 0 minutes; otherwise the value is converted to
        // whole minutes.
        if (ctl_ete == -1)
            ctl_ete = 0;
        else
            ctl_ete /= 60000;
        return ctl_ete;
    }

    public int getETE() {
        long eta = getETAInMillis();
        long etd = getETDInMillis();
        // 9999 signals that ETA or ETD is missing. For example, ETA 12:30 and ETD 10:00 give 150.
        int ete = 9999;
        if (eta != FlightTime.BAD_TIME_IN_MILLIS &&
                etd != FlightTime.BAD_TIME_IN_MILLIS) {
            ete = (int) ((eta - etd) / 60000L);
        }
        return (ete);
    }

    /**
     * Return the FCA ETE.
     *
     * @return ETE computed based on
     * (ENTRY - ETD). Unit = minutes.
     */
    public int getFcaETE() {
        return (int) (getFcaEteInMillis() / 60000L);
    }

    /**
     * Return the FCA ETE.
     *
     * @return ETE computed based on
     * (ENTRY - ETD). Unit = milliseconds.
     */
    public long getFcaEteInMillis() {
        return getENTRYInMillis() - getETDInMillis();
    }

    /**
     * Return the FCA exit ETE.
     *
     * @return ETE computed based on
     * (EXIT - ETD). Unit = milliseconds.
     */
    public long getFcaExitEteInMillis() {
        return getEXITInMillis() - getETDInMillis();
    }

    public int getOETE() {
        return (int) (getOrigEstEteInMillis() / 60000L);
    }

    /**
     * Return the original estimated ETE.
     *
     * @return Initial ETE computed based on
     * (ORIG ETA - ORIG ETD). Unit = milliseconds.
     */
    public long getOrigEstEteInMillis() {
        return getOETAInMillis() - getOETDInMillis();
    }

    public long getOrigCtlEteInMillis() {
        long octa = getOCTAInMillis();
        long octd = getOCTDInMillis();

        // -1 means OCTA or OCTD is missing; a real difference is returned otherwise.
        if (octa == FlightTime.BAD_TIME_IN_MILLIS || octd == FlightTime.BAD_TIME_IN_MILLIS)
            return (-1);
        return octa - octd;
    }

    /**
     * Return the base line ETE.
     *
     * @return Base line ETE computed based on
     * (BETA - BETD). Unit = milliseconds.
     */
    public long getBaseEteInMillis() {
        return getBETAInMillis() - getBETDInMillis();
    }

    public long getCtlEteInMillis() {
        long cta = getCTAInMillis();
        long ctd = getCTDInMillis();

        // -1 means CTA or CTD is missing. deriveMaxEte and getDispCtlEte test for this value.
        if (cta == FlightTime.BAD_TIME_IN_MILLIS || ctd == FlightTime.BAD_TIME_IN_MILLIS)
            return (-1);
        return cta - ctd;
    }

    /**
     * Return the estimated ETE.
     *
     * @return ETE computed based on
     * (ETA - ETD). Unit = milliseconds.
     */
    public long getEstEteInMillis() {
        return getETAInMillis() - getETDInMillis();
    }

    public long getEtaOffsetInMillis() {
        return (mEtaOffset);
    }

    public void setEtaOffsetInMillis(boolean use_entry) {
        // The sign depends on the flag. With ENTRY 11:40 and ETA 12:00, use_entry gives -20
        // minutes and the other branch gives +20. A missing base time gives 0.
        if (use_entry) {
            if (getETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
                mEtaOffset = 0;
            else
                mEtaOffset = getENTRYInMillis() - getETAInMillis();
        } else if (getENTRYInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            mEtaOffset = 0;
        else
            mEtaOffset = getETAInMillis() - getENTRYInMillis();
    }

    public long getEtdOffsetInMillis() {
        return (mEtdOffset);
    }

    public void setEtdOffsetInMillis(boolean use_entry) {
        // With use_entry true it measures ETA minus ETD, otherwise ENTRY minus ETD; a missing base
        // time gives 0.
        long base = use_entry ? getETAInMillis() : getENTRYInMillis();
        if (base == FlightTime.BAD_TIME_IN_MILLIS)
            mEtdOffset = 0;
        else
            mEtdOffset = base - getETDInMillis();
    }

    public long getGateEteInMillis() {
        long gta = getPGTAInMillis();
        long gtd = getPGTDInMillis();

        // -1 means PGTA or PGTD is missing.
        if (gta == FlightTime.BAD_TIME_IN_MILLIS || gtd == FlightTime.BAD_TIME_IN_MILLIS)
            return (-1);
        return gta - gtd;
    }

    public long compOctdBetdDelayInMillis() {
        // 0 when either time is missing; otherwise the result may be negative.
        if (getOCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                getBETDInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        return (getOCTDInMillis() - getBETDInMillis());
    }

    /**
     * Calculate program delay.
     */
    public long updateProgramDelay(ArrivalAirport arrAp) {
        final String elem = arrAp.getElementName();
        final String fca = getCtlElem();

        // Zero when isFsCNX or isFsDO is true, when there is no CTA, or when neither the airport's
        // element name nor DEST matches the control element case-insensitively. A null control
        // element matches neither.
        if (isFsCNX() || isFsDO() || getCTAInMillis() ==
                FlightTime.BAD_TIME_IN_MILLIS ||
                !(elem.equalsIgnoreCase(fca) ||
                        getDEST().equalsIgnoreCase(fca))) {
            mPgrmDelay = 0;
        } else {
            // Unswapped airspace elements measure from BENTRY; swapDataFields moves that baseline
            // into BETA, which the other branch reads. For example, CTA 14:20 and BETA 14:00 give
            // 20 minutes.
            if (arrAp.isAirspace() && !arrAp.isFlightDataFieldsSwapped()) {
                if (getBENTRYInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
                    mPgrmDelay = 0;
                else
                    mPgrmDelay = getCTAInMillis() - getBENTRYInMillis();
            } else {
                if (getBETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
                    mPgrmDelay = 0;
                else
                    mPgrmDelay = getCTAInMillis() - getBETAInMillis();
            }
        }
        // Negative delays are clamped, so getProgramDelay never reports early arrival.
        if (mPgrmDelay < 0) mPgrmDelay = 0;
        return (mPgrmDelay);
    }

    public long compRbsDelayInMillis() {
        long scta = getCTAInMillis();
        long rsdta = 0;

        if (scta == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        // getWheelAzInMillis derives wheel times on demand and already falls back to BETA. The
        // result is CTA minus that time, and it can be negative.
        if (getWheelAzInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS) {
            rsdta = getWheelAzInMillis();
        } else if (getBETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        else
            rsdta = getBETAInMillis();
        return (scta - rsdta);
    }

    public long compEstDelayInMillis() {
        // 0 when either time is missing; otherwise ETD minus BETD, which may be negative.
        if (getETDInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                getBETDInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        return (getETDInMillis() - getBETDInMillis());
    }

    public long compIgtaDelayInMillis() {
        long igta = 0;
        long rsdta = 0;

        // IGTA only has to be present; the value returned is ETA minus the wheel arrival time, or
        // minus BETA when no wheel time exists.
        if (getIGTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        if (getETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        igta = getETAInMillis();
        if (getWheelAzInMillis() !=
                FlightTime.BAD_TIME_IN_MILLIS) {
            rsdta = getWheelAzInMillis();
        } else if (getBETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        else
            rsdta = getBETAInMillis();
        return (igta - rsdta);
    }

    public long compAbsDelayInMillis() {
        return (compAbsDelayInMillis(false));
    }

    public long compAbsDelayInMillis(boolean fcaTimes) {
        long delay = compScheduleVariationInMillis(fcaTimes);

        // Keeps only the positive part of the schedule variation, so an early flight reports 0.
        if (delay > 0)
            return (delay);
        return (0);
    }

    public int getAbsDelay() {
        // Whole minutes, truncated.
        return ((int) (compAbsDelayInMillis() / 60000L));
    }

    public int getAbsDelay(boolean fcaTimes) {
        return ((int) (compAbsDelayInMillis(fcaTimes) / 60000L));
    }

    public int getProgramDelay() {
        return ((int) (mPgrmDelay / 60000L));
    }

    public long getProgramDelayInMillis() {
        return (mPgrmDelay);
    }

    public long getSchedVar() {
        // Whole minutes, truncated toward zero, and may be negative for early flights.
        long diff = compScheduleVariationInMillis();
        diff /= 60000L;
        return (diff);
    }

    /**
     * Return GDP delay in millisecond.
     */
    public long compAhdDelayInMillis() {
        // 0 when either time is missing; otherwise the slot time minus ETA.
        if (getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                getETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        return (getSlotTimeInMillis() - getETAInMillis());
    }

    /**
     * Return GDP ground delay in millisecond: the slot is an arrival time, so the departure it
     * gives (slot less the en-route time) is compared with the ETD.
     */
    public long compGhdDelayInMillis() {
        if (getSlotTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                getETDInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        // Slot 14:00, a 2-hour ETE and ETD 11:30 give 30 minutes of ground delay.
        return (getSlotTimeInMillis() - getEteInMillis() - getETDInMillis());
    }

    public long compScheduleVariationInMillis() {
        return (compScheduleVariationInMillis(false));
    }

    public long compScheduleVariationInMillis(boolean fcaTimes) {
        // 0 when isFsCNX or isFsDO is true or a needed time is missing. Otherwise the current
        // minus the initial time plus the default taxi-in: IGTA 15:00, ETA 14:55 and taxi-in 10
        // give +5 minutes.
        if (isFsCNX() || isFsDO())
            return (0);
        if (fcaTimes) {
            if (getIENTRYInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                    getENTRYInMillis() ==
                            FlightTime.BAD_TIME_IN_MILLIS)
                return (0);
            return ((getENTRYInMillis() - getIENTRYInMillis()) +
                    DefaultValues.getDefaultTaxiIn() * 60000L);
        }
        if (getIGTAInMillis() == FlightTime.BAD_TIME_IN_MILLIS ||
                getETAInMillis() == FlightTime.BAD_TIME_IN_MILLIS)
            return (0);
        return ((getETAInMillis() - getIGTAInMillis()) +
                DefaultValues.getDefaultTaxiIn() * 60000L);
    }

    /**
     * Return value in the specified record field.
     *
     * @exception IllegalArgumentException  if field is undefined or cannot be read
     */
    protected Object get(String field, Method m) {
        // A null method means the name was not in the map that was searched.
        if (m == null)
            throw new IllegalArgumentException("No such field: " + field);
        try {
            // Primitive results come back boxed. Any failure, including an exception thrown by the
            // getter itself, is rethrown as IllegalArgumentException.
            return (m.invoke(this));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Can't get field "
                    + field + ": " + ex);
        }
    }

    private void adjustEarliestDz(long ctl_start) {
        long ctd = 0;
        int taxiout_in_minutes = DefaultValues.getDefaultTaxiOut();
        long taxiout_in_millis = 60000L * ((long) taxiout_in_minutes);

        if (getCTDInMillis() == FlightTime.BAD_TIME_IN_MILLIS) {
            ctd = getIGTDInMillis() + taxiout_in_millis;
            if (ctd > mEarliestDz)
                mEarliestDz = ctd;
            return;
        }
        if (getCTDInMillis() > ctl_start)
            ctd = ctl_start;
        else
            ctd = getCTDInMillis();
        if (ctd > mEarliestDz)
            mEarliestDz = ctd;
    }

    public boolean mayModifyCTD() {
        // A CTD may be replaced only when none is set or the record is not active.
        return (getCTDInMillis() ==
                FlightTime.BAD_TIME_IN_MILLIS ||
                !isActive());
    }
}
