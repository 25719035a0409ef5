/*
 * Sets a boolean field of a FlightRecord from text, finding the field by reflection once at
 * construction and writing it on each parseField call.
 */
package com.misarel.fsm.lib.flt.parser;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.lang.reflect.Field;

/**
 * Parser for 'Y'/'N' fields.
 */
public class BooleanFieldParser extends FieldParser {

    protected final Field theField;

    public BooleanFieldParser(String fName) {
        Field f = null;
        try {
            f = FlightRecord.class.getDeclaredField(fName);
        } catch (NoSuchFieldException e) {
            SysInfo.logEvent(1024, "Error initializing FieldParser: " + e);
            System.exit(999);
        }
        theField = f;
    }

    public void parseField(FlightRecord flt, String value, FlightTime nb)
            throws IllegalAccessException {
        // Only an uppercase 'Y' as first character gives true, and an empty value throws.
        flt.set(theField, value.charAt(0) == 'Y');
    }
}
