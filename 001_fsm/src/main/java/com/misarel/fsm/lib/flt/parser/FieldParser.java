/*
 * Maps external flight field names to parser objects that write parsed values into FlightRecord
 * fields. The static initializer builds the whole table when the class loads. getParser then looks
 * a name up, and callers run parseField on the result with the record, the raw text and a
 * FlightTime. Parsers bind to their FlightRecord field when constructed, so a name that
 * BooleanFieldParser cannot resolve ends the process while this class is still loading.
 */
package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Base field parsing class.  The base implementation ignores the field value.
 * <p/>
 * Known parsers are registered by field name and looked up with getParser.
 */
public class FieldParser {

    /**
     * Shared do-nothing parser, mapped to UPT so that name is known but its value is dropped; an
     * unregistered name differs, since getParser returns null for it.
     */
    public static final FieldParser NULL_PARSER = new FieldParser();

    /**
     * Reflective handle for subFlag, looked up through FlightRecord once when the class loads and
     * visible within this package.
     */
    static final Field SUB_FLAG_FIELD = FlightRecord.getFieldForConstant("subFlag");

    /**
     * Map of known parsers, indexed by field name (e.g., "CTL_ALM")
     */
    private static final HashMap<String, FieldParser> PARSER_LIST = new HashMap<>();

    static {
        // Keys are the exact external names, and values are parsers bound to FlightRecord field
        // names, which need not match the key. The map is written only here, during class
        // initialization, so later lookups see a fixed table; a repeated key would replace the
        // earlier parser.
        PARSER_LIST.put("ETMSID", new StringFieldParser("etmsID"));
        PARSER_LIST.put("DEST", new StringFieldParser("destAp"));
        PARSER_LIST.put("ACENTR", new StringFieldParser("arrCenter"));
        PARSER_LIST.put("ORIG", new StringFieldParser("origAp"));
        PARSER_LIST.put("DCENTR", new StringFieldParser("depCenter"));
        PARSER_LIST.put("DFIX", new StringFieldParser("dFix"));
        PARSER_LIST.put("EDFT", new TimeFieldParser("tEDFT"));
        PARSER_LIST.put("AFIX", new StringFieldParser("aFix"));
        PARSER_LIST.put("EAFT", new TimeFieldParser("tEFTA"));
        PARSER_LIST.put("USR", new StringFieldParser("gmUser"));
 		PARSER_LIST.put("TYPE", new StringFieldParser("equipType"));
 		PARSER_LIST.put("CTG", new StringFieldParser("acCat"));
 		PARSER_LIST.put("CLS", new StringFieldParser("weightClass"));
        // ETD and ETA use a parser built from two FlightRecord field names rather than the single
        // name used elsewhere.
        PARSER_LIST.put("ETD", new PrefixTimeFieldParser("estDzPrefix", "tETD"));
        PARSER_LIST.put("ETA", new PrefixTimeFieldParser("estAzPrefix", "tETA"));
        PARSER_LIST.put("ARTD", new TimeFieldParser("tARTD"));
        PARSER_LIST.put("ARTA", new TimeFieldParser("tARTA"));
        PARSER_LIST.put("SGTD", new TimeFieldParser("tSGTD"));
        PARSER_LIST.put("SGTA", new TimeFieldParser("tSGTA"));
        PARSER_LIST.put("IGTD", new TimeFieldParser("tIGTD"));
        PARSER_LIST.put("IGTA", new TimeFieldParser("tIGTA"));
        PARSER_LIST.put("PGTD", new TimeFieldParser("tPGTD"));
        PARSER_LIST.put("PGTA", new TimeFieldParser("tPGTA"));
        PARSER_LIST.put("PETE", new IntegerFieldParser("filedEte", 0));
        PARSER_LIST.put("LRTD", new TimeFieldParser("tLRTD"));
        PARSER_LIST.put("LRTA", new TimeFieldParser("tLRTA"));
        PARSER_LIST.put("LGTD", new TimeFieldParser("tLGTD"));
        PARSER_LIST.put("LGTA", new TimeFieldParser("tLGTA"));
        PARSER_LIST.put("ERTD", new TimeFieldParser("tERTD"));
        PARSER_LIST.put("ERTA", new TimeFieldParser("tERTA"));
        PARSER_LIST.put("OUT", new TimeFieldParser("tOUT"));
        PARSER_LIST.put("OFF", new TimeFieldParser("tOFF"));
        PARSER_LIST.put("ON", new TimeFieldParser("tON"));
        PARSER_LIST.put("IN", new TimeFieldParser("tIN"));
        PARSER_LIST.put("OETD", new TimeFieldParser("tOETD"));
        PARSER_LIST.put("OETA", new TimeFieldParser("tOETA"));
        PARSER_LIST.put("BETD", new TimeFieldParser("tBETD"));
        PARSER_LIST.put("BETA", new TimeFieldParser("tBETA"));
        PARSER_LIST.put("OCTD", new TimeFieldParser("tOCTD"));
        PARSER_LIST.put("OCTA", new TimeFieldParser("tOCTA"));
        PARSER_LIST.put("CTD", new TimeFieldParser("tCTD"));
        PARSER_LIST.put("CTA", new TimeFieldParser("tCTA"));
        PARSER_LIST.put("ENTRY", new TimeFieldParser("tENTRY"));
        PARSER_LIST.put("EXIT", new TimeFieldParser("tEXIT"));
        PARSER_LIST.put("IENTRY", new TimeFieldParser("tIENTRY"));
        PARSER_LIST.put("EENTRY", new TimeFieldParser("tEENTRY"));
        PARSER_LIST.put("OENTRY", new TimeFieldParser("tOENTRY"));
        PARSER_LIST.put("BENTRY", new TimeFieldParser("tBENTRY"));
        PARSER_LIST.put("CR_TIME", new TimeFieldParser("crTime"));
        PARSER_LIST.put("ASLOT", new SlotTimeFieldParser("mASLOT"));
        PARSER_LIST.put("CTL_ELEM", new StringFieldParser("ctlElem"));
        PARSER_LIST.put("CTL_PRGM", new StringFieldParser("ctlPrgm"));
        PARSER_LIST.put("CTL_TYPE", new StringFieldParser("ctlType"));
        PARSER_LIST.put("CTL_EXMPT", new StringFieldParser("ctlExmpt"));
        PARSER_LIST.put("SL_HOLD", new StringFieldParser("slHold"));
        PARSER_LIST.put("DVREC", new StringFieldParser("divFlag"));

        // SI and UX target the same field, and a boolean parser passes false for anything but 'Y',
        // so whichever is parsed later decides: SI=Y followed by UX=N ends with false written
        // last.
        PARSER_LIST.put("SI", new BooleanFieldParser("fltUpdateCancelled"));
        PARSER_LIST.put("UX", new BooleanFieldParser("fltUpdateCancelled"));
        PARSER_LIST.put("FX", new BooleanFieldParser("fltAirlineCancelled"));
        PARSER_LIST.put("RZ", new BooleanFieldParser("fltNasCancelled"));
        PARSER_LIST.put("RS", new BooleanFieldParser("fltRsCancelled"));
        PARSER_LIST.put("TO", new BooleanFieldParser("fltTimeoutCancelled"));
        PARSER_LIST.put("DV", new BooleanFieldParser("fltDiversionCancelled"));

        PARSER_LIST.put("DO", new BooleanFieldParser("fltDropout"));

        PARSER_LIST.put("RM", new BooleanFieldParser("fltRemoveCancelled"));
        PARSER_LIST.put("ID", new BooleanFieldParser("fltIdCancelled"));

        PARSER_LIST.put("ALD", new BooleanFieldParser("fltAirlineDelayed"));
        PARSER_LIST.put("GDP", new BooleanFieldParser("fltGdpDelayed"));
        PARSER_LIST.put("AFP", new BooleanFieldParser("fltAfpDelayed"));
        PARSER_LIST.put("CTOP", new BooleanFieldParser("fltCtopDelayed"));
        // One instance serves both FAD and DAS; it holds only the resolved Field, so sharing it
        // acts like two separate parsers, and the later value wins.
        final BooleanFieldParser fadParser = new BooleanFieldParser("fltDasDelayed");
        PARSER_LIST.put("FAD", fadParser);
        PARSER_LIST.put("DAS", fadParser);
        PARSER_LIST.put("GSD", new BooleanFieldParser("fltGsDelayed"));
        PARSER_LIST.put("TOD", new BooleanFieldParser("fltTimeoutDelayed"));

        // Overrides the string conversion so alarmStatus gets an Integer from SysInfo.parseHex
        // rather than the text itself.
        PARSER_LIST.put("CTL_ALM", new StringFieldParser("alarmStatus") {

            protected Object convertString(FlightRecord flt, String tmpStr, FlightTime nb)
                    throws IllegalAccessException {
                int aInt = 0;
                if (tmpStr.charAt(0) != '-') { // a leading '-' leaves the status at 0
                    try {
                        // A value that parseHex rejects is logged with the flight's ACID and the
                        // status stays 0, so a bad alarm field does not stop the rest of the
                        // record.
                        aInt = SysInfo.parseHex(tmpStr);
                    } catch (NumberFormatException e) {
                        SysInfo.logEvent(64, "Error parsing alarm status '" + tmpStr + "' for " + flt.getACID()
                                + ": " + e);
                    }
                }
                // Also reached for a leading '-'; an empty value fails earlier at charAt(0) with
                // an index exception.
                return aInt;
            }
        });

        PARSER_LIST.put("CDM_MBR", new BooleanFieldParser("cdmMember"));
        PARSER_LIST.put("SUB", new BooleanFieldParser("subFlag"));

        // A leading '-' means there is no major carrier; majorCarrier is then set to "Other".
        PARSER_LIST.put("MAJOR", new StringFieldParser("majorCarrier") {

            // Both branches go through the base conversion, so the substituted "Other" is handled
            // exactly like a real carrier code; an empty value throws at charAt(0).
            protected Object convertString(FlightRecord flt, String tmpStr, FlightTime nb)
                    throws IllegalAccessException {
                if (tmpStr.charAt(0) == '-') {
                    return super.convertString(flt, "Other", nb);
                } else {
                    return super.convertString(flt, tmpStr, nb);
                }
            }
        });


        PARSER_LIST.put("GCD", new IntegerFieldParser("gcDistance"));
        PARSER_LIST.put("LTOD", new IntegerFieldParser("mLtod"));

        PARSER_LIST.put("NRP", new BooleanFieldParser("fltRmkNRP"));
        PARSER_LIST.put("LFG", new BooleanFieldParser("fltRmkLFG"));
        PARSER_LIST.put("III", new BooleanFieldParser("fltRmkIII"));
        PARSER_LIST.put("ATV", new BooleanFieldParser("fltRmkATV"));
        PARSER_LIST.put("SWP", new BooleanFieldParser("fltRmkSWP"));
        PARSER_LIST.put("DVT", new BooleanFieldParser("fltRmkDVT"));
        PARSER_LIST.put("ADC", new BooleanFieldParser("fltRmkADC"));

        PARSER_LIST.put("UPT", NULL_PARSER);
        PARSER_LIST.put("FCA", new BooleanFieldParser("fltRmkFCA"));
        PARSER_LIST.put("WXR", new BooleanFieldParser("fltRmkWXR"));
        PARSER_LIST.put("NRS", new BooleanFieldParser("fltRmkNRS"));

        PARSER_LIST.put("DP", new StringFieldParser("depProcedure"));
        PARSER_LIST.put("DTRSN", new StringFieldParser("depTransition"));
        PARSER_LIST.put("STAR", new StringFieldParser("arrProcedure"));
        PARSER_LIST.put("STRSN", new StringFieldParser("arrTransition"));
    }

    /**
     * Exact, case-sensitive HashMap lookup; an unregistered name yields null, so callers must
     * check before calling parseField.
     */
    public static FieldParser getParser(String fName) {
        return PARSER_LIST.get(fName);
    }

    /**
     * Subclasses override this, and NULL_PARSER relies on the empty body to discard a field.
     */
    public void parseField(FlightRecord flt, String value, FlightTime nb)
            throws IllegalAccessException {
    }
}
