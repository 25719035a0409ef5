package com.misarel.fsm.lib.flt;

import com.misarel.fsm.lib.algorithm.util.SlotInfo;
import com.misarel.fsm.lib.filter.FSMComparator;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;

/**
 * A flight time that has an added character, written either before or
 * after the time when the flight time is shown as a string.
 */
@SuppressWarnings("serial")
public class CharFlightTime extends FlightTime implements FSMComparator {

        /** The character associated with the time. */
        protected    char    timeChar;

        /** True if the character is a prefix; false if it is a postfix. */
        protected    final    boolean    isPrefix;
        
        /**
         * One shared comparator, so the character is part of ordering for lessThan, greaterThan
         * and the other inherited comparisons.
         */
        private static    final    Comparator<Object>    CHAR_FLIGHT_TIME_COMPARATOR
                        = new CharFlightTimeComparator();

        /**
         * Construct a CharFlightTime.
         *
         * @param    tChar        The character to be associated with the time.
         * @param    tw		The time in milliseconds.
         * @param    isPre	True if timeChar is a prefix; false if it is a postfix.
         */
        public CharFlightTime(char tChar, long tw, boolean isPre)
        {
                super(tw);
                // timeChar can be changed after construction, but isPrefix is final and fixed
                // here.
                timeChar = tChar;
                isPrefix = isPre;
        }

        /**
         * Construct a CharFlightTime with the character as a prefix.
         *
         * @param    tChar        The character to be associated with the time.
         * @param    tw		The time in milliseconds.
         */
        public CharFlightTime(char tChar, long tw)
        {
                this(tChar, tw, true);
        }
    
        /**
         * Creates a new instance of CharFlightTime constructed from a SlotInfo object,
         * with the slot's postfix character as a postfix.
         */
        public CharFlightTime(SlotInfo slotInfo) {
                // The slot's postfix character always goes after the time, never before it.
                this(slotInfo.getPostfix(), slotInfo.getSlotTimeInMillis(), false);
        }

    /**
     * Gets the timeChar attribute of the CharFlightTime object.
     *
     * @return    timeChar.
     */
        public char getTimeChar()
        {
                return timeChar;
        }

        /**
         * Set the character associated with the time.
         *
         * @param    tc        The new character to use.
         */
        public void setTimeChar(char tc)
        {
                timeChar = tc;
        }

        /**
         * Returns true if the character is a prefix and false if it is
         * a postfix.
         *
         * @return    True if the character in the object is a prefix.
         */
        public boolean isPrefix()
        {
                return isPrefix;
        }

        /**
         * Returns the comparator for comparing Objects with CharFlightTime objects.
         *
         * @return the CharFlightTime comparator
         */
        public Comparator<Object> getComparator() {
                return CHAR_FLIGHT_TIME_COMPARATOR;
        }
    
        /**
         * Compares this object with the specified Calendar object.
         *
         * @param cal the calendar to compare with
         * @return -1, 0 or 1 as this time is before, equal to or after cal
         */
        public int compareTo(Calendar cal) {
                return CHAR_FLIGHT_TIME_COMPARATOR.compare(this, cal);
        }
        
        @Override
        public boolean equals (Object ft)
        {
                // Equality follows the comparator, so the character only counts when the other
                // object is also a CharFlightTime; hashCode is not overridden here to match.
                return CHAR_FLIGHT_TIME_COMPARATOR.compare(this, ft) == 0;
        }

        /**
         * Create a string representation of the time with the character.
         *
         * @param    dateFmt    The format to use for the time.
         * @return            A string representation of the time.
         */
        public String toString(DateFormat dateFmt)
        {
                // A bad time prints as "-" with no character, so the prefix or postfix never shows
                // up on it.
                if (isBadFT())
                {
                        return "-";
                }

                StringBuffer strbuf = new StringBuffer();
                if (isPrefix)
                {
                        strbuf.append(timeChar).append(super.toString(dateFmt));
                }
                else
                {
                        strbuf.append(super.toString(dateFmt)).append(timeChar);
                }
        
                return strbuf.toString();
        }
        
        protected static class CharFlightTimeComparator extends FlightTime.FlightTimeComparator {

                /**
                 * The first argument must be a FlightTime, and it must be a CharFlightTime
                 * whenever the second one is; otherwise the cast below throws ClassCastException.
                 */
                public int compare(Object first, Object second) {
                        int diff = super.compare(first, second);
                        if ((diff == 0) && (second instanceof CharFlightTime)) {
                                // The character is compared only when both times are equal and the
                                // second object is a CharFlightTime; it breaks ties by char code,
                                // so a Calendar or Long at the same minute still compares as
                                // equal.
                                diff = ((CharFlightTime)first).timeChar - ((CharFlightTime)second).timeChar;
                        }
                        return diff;
                }
        }
    
}
