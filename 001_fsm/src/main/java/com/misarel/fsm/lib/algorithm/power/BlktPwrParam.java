/*
 * Holds the settings for stepping an adjusted-delay run over a range of adjustments: a minimum, a
 * maximum and a step, with defaults of -20, 20 and 5. getElement wraps the inherited AdjDelayParam
 * element and the three integers inside a Blanket_Pwr_Parameters element. loadElement reads that
 * shape back, or hands a plain parent element, in either of its two tag forms, to the inherited
 * loader.
 */
package com.misarel.fsm.lib.algorithm.power;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.algorithm.AdjDelayParam;
import com.misarel.fsm.lib.algorithm.DOMUtils;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adjusted delay parameters with an adjustment range and step size.
 */
public class BlktPwrParam extends AdjDelayParam {

    // --------------------------------------------------------------------
    // Member Data
    // --------------------------------------------------------------------

    public static String ROOT_TAG = "Blanket_Pwr_Parameters";

    /**
     * Tag names that loadElement matches exactly; renaming one makes stored documents unreadable.
     */
    protected static String MIN_ADJ_TAG = "minAdj";
    protected static String MAX_ADJ_TAG = "maxAdj";
    protected static String STEP_SIZE_TAG = "stepSize";

    /**
     * Stored as given by the setters and the loader, with no ordering enforced between the minimum
     * and the maximum.
     */
    protected int minAdj;
    protected int maxAdj;
    protected int stepSize;

    // --------------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------------

    public BlktPwrParam() {
        super();
    }

    public BlktPwrParam(String arrivalAirportName) {
        super(arrivalAirportName);
    }

    public BlktPwrParam(ArrivalAirport arrivalAirport) {
        super(arrivalAirport);
    }

    public BlktPwrParam(String arrivalAirportName, FlightTime startTime, String programName, FlightTime endTime) {
        super(arrivalAirportName, startTime, programName, endTime);
    }

    public BlktPwrParam(Element element, FlightTime currentTime) {
        super(element, currentTime);
    }

    // --------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------

    public int getMinAdj() {
        return minAdj;
    }

    public void setMinAdj(int minAdj) {
        this.minAdj = minAdj;
    }

    public int getMaxAdj() {
        return maxAdj;
    }

    public void setMaxAdj(int maxAdj) {
        this.maxAdj = maxAdj;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    // -------------------------------------------------------------------------
    // <Blanket_Pwr_Parameters>
    // (AdjDelayParam element)
    // <minAdj>int</minAdj>
    // <maxAdj>int</maxAdj>
    // <stepSize>int</stepSize>
    // </Blanket_Pwr_Parameters>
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
        parent.child(MIN_ADJ_TAG, Integer.toString(minAdj));
        // The parent element is appended before these three, which matches the documented layout
        // above.
        parent.child(MAX_ADJ_TAG, Integer.toString(maxAdj));
        parent.child(STEP_SIZE_TAG, Integer.toString(stepSize));

        // Finished
        return parent.getElement();
    }

    @Override
    public void loadElement(Element element) {
        if (element == null)
            throw new IllegalArgumentException("BlktPwrParam.loadElement: element is null");
        String tag = element.getTagName();
        // Either parent root tag, including the purge variant, is handed whole to the inherited
        // loader, and the adjustment range and step keep their current values.
        if (tag.equals(AdjDelayParam.ROOT_TAG) || tag.equals(AdjDelayParam.PURGE_ROOT_TAG)) {
            super.loadElement(element);
            return;
        }
        if (element.getTagName().equals(ROOT_TAG) == false) {
            throw new IllegalArgumentException("BlktPwrParam.loadElement: element is not " + ROOT_TAG);
        }

        // Load child elements
        for (Iterator i = DOMUtils.childIterator(element); i.hasNext();) {
            // Inside this class's own root, only the plain AdjDelayParam tag is treated as the
            // nested parent element; a purge-tagged child reaches the unrecognized branch and
            // throws.
            Element child = (Element) i.next();
            tag = child.getTagName();
            try {
                if (tag.equals(AdjDelayParam.ROOT_TAG)) {
                    super.loadElement(child);
                } else if (tag.equals(MIN_ADJ_TAG)) {
                    setMinAdj(DOMUtils.getInt(child));
                } else if (tag.equals(MAX_ADJ_TAG)) {
                    setMaxAdj(DOMUtils.getInt(child));
                } else if (tag.equals(STEP_SIZE_TAG)) {
                    setStepSize(DOMUtils.getInt(child));
                } else {
                    // Children read before the bad one have already been applied when this throws.
                    throw new IllegalArgumentException("BlktPwrParam.loadElement: unrecognized child element \"" + tag + "\"");
                }
            } catch (NumberFormatException ex) {
                // A NumberFormatException from a non-integer value is rethrown as
                // IllegalArgumentException carrying the tag and the raw text, so callers handle
                // one exception type.
                throw new IllegalArgumentException(": BlktPwrParam.loadElement: " + tag + ": malformed number: \""
                        + DOMUtils.getText(child) + "\": " + ex.toString());
            }
        }
    }

    @Override
    protected void init() {
        // Inherited defaults are set first, then the symmetric range -20 to 20 with a step of 5.
        super.init();
        minAdj = -20;
        maxAdj = 20;
        stepSize = 5;
    }
}
