/*
 * Holds the settings for stepping a compression run over a window of start times: the earliest and
 * latest start as epoch milliseconds, plus an integer step. getElement nests the inherited
 * CompParam element inside Comp_Pwr_Parameters and writes both times through the inherited
 * getTimeString. loadElement parses the times back with getTimeInMillis and reads the step as an
 * integer. A bare CompParam element may also be loaded, which sets only the inherited fields.
 */
package com.misarel.fsm.lib.algorithm.power;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.CompParam;
import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;

import java.text.ParseException;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Compression algorithm parameters with a start time range and step size.
 */
public class CompPwrParam extends CompParam {

    // --------------------------------------------------------------------
    // Member Data
    // --------------------------------------------------------------------

    public static String ROOT_TAG = "Comp_Pwr_Parameters";

    protected static String EARLIEST_START_TAG = "earliestStart";
    /**
     * The latest start is written and read under the tag string "maxAdj" rather than a name of its
     * own; stored documents depend on that string, so changing it breaks loading them.
     */
    protected static String LATEST_START_TAG = "maxAdj";
    protected static String STEP_SIZE_TAG = "stepSize";

    /**
     * Times are in milliseconds; nothing here enforces that the earliest start comes before the
     * latest.
     */
    protected long earliestStart;
    protected long latestStart;
    protected int stepSize;

    // --------------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------------

    public CompPwrParam() {
        super();
    }

    public CompPwrParam(String arrivalAirportName) {
        super(arrivalAirportName);
    }

    public CompPwrParam(ArrivalAirport arrivalAirport) {
        super(arrivalAirport);
    }

    public CompPwrParam(String arrivalAirportName, FlightTime startTime, String programName, FlightTime endTime) {
        super(arrivalAirportName, startTime, programName, endTime);
    }

    public CompPwrParam(Element element, FlightTime currentTime) {
        super(element, currentTime);
    }

    // --------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------

    public long getEarliestStartTime() {
        return earliestStart;
    }

    public void setEarliestStartTime(long earliestStart) {
        this.earliestStart = earliestStart;
    }

    public long getLatestStartTime() {
        return latestStart;
    }

    public void setLatestStartTime(long latestStart) {
        this.latestStart = latestStart;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    // -------------------------------------------------------------------------
    // <Comp_Pwr_Parameters>
    // (CompParam element)
    // <earliestStart>time</earliestStart>
    // <maxAdj>time</maxAdj>
    // <stepSize>int</stepSize>
    // </Comp_Pwr_Parameters>
    // -------------------------------------------------------------------------

    @Override
    public Element getElement(Document document) {
        // The one-argument form always writes the advanced variant.
        return getElement(document, true);
    }

    @Override
    public Element getElement(Document doc, boolean advancedAlgorithm) {

        // Build parent element
        DOMUtils.ElementBuilder parent = new DOMUtils.ElementBuilder(doc, ROOT_TAG);

        // Append parent class information
        parent.child(super.getElement(doc, advancedAlgorithm));

        // Append child elements
        parent.child(EARLIEST_START_TAG, getTimeString(earliestStart));
        // Both times go through getTimeString so that getTimeInMillis in loadElement can parse
        // them back.
        parent.child(LATEST_START_TAG, getTimeString(latestStart));
        parent.child(STEP_SIZE_TAG, Integer.toString(stepSize));

        // Finished
        return parent.getElement();
    }

    @Override
    public void loadElement(Element element) {
        if (element == null)
            throw new IllegalArgumentException("CompPwrParam.loadElement: element is null");
        // A bare CompParam element loads only the inherited fields and leaves the start window and
        // step at their current values.
        if (element.getTagName().equals(ROOT_TAG) == false) {
            if (element.getTagName().equals(CompParam.ROOT_TAG)) {
                super.loadElement(element);
                return;
            } else {
                throw new IllegalArgumentException("CompPwrParam.loadElement: element is not " + ROOT_TAG);
            }
        }

        // Load child elements
        for (Iterator i = DOMUtils.childIterator(element); i.hasNext();) {
            Element child = (Element) i.next();
            String tag = child.getTagName();
            try {
                if (tag.equals(CompParam.ROOT_TAG)) {
                    super.loadElement(child);
                } else if (tag.equals(EARLIEST_START_TAG)) {
                    // Text that getTimeInMillis cannot parse raises a ParseException, which is
                    // caught below.
                    setEarliestStartTime(getTimeInMillis(DOMUtils.getText(child)));
                } else if (tag.equals(LATEST_START_TAG)) {
                    setLatestStartTime(getTimeInMillis(DOMUtils.getText(child)));
                } else if (tag.equals(STEP_SIZE_TAG)) {
                    setStepSize(DOMUtils.getInt(child));
                } else {
                    // Children read before the bad one have already been applied when this throws.
                    throw new IllegalArgumentException("CompPwrParam.loadElement: unrecognized child element \"" + tag + "\"");
                }
            } catch (ParseException ex) {
                // Date failures and integer failures are both converted to
                // IllegalArgumentException carrying the tag and the raw text.
                throw new IllegalArgumentException(": CompPwrParam.loadElement: " + tag + ": malformed date: \""
                        + DOMUtils.getText(child) + "\": " + ex.toString());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(": CompPwrParam.loadElement: " + tag + ": malformed number: \""
                        + DOMUtils.getText(child) + "\": " + ex.toString());
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        // These defaults depend on the clock when init runs: the window opens at
        // FlightTime.currentTimeMillis() and closes 60 * 60000 ms, which is one hour, later, with
        // a step of 60.
        earliestStart = FlightTime.currentTimeMillis();
        latestStart = earliestStart + 60 * 60000;
        stepSize = 60;
    }
}
