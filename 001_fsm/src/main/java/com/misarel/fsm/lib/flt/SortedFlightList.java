package com.misarel.fsm.lib.flt;

import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Flights kept in time order by FlightComparator; since this is a set, two flights the comparator
 * ranks equal are kept only once.
 */
public class SortedFlightList<T extends FlightRecord> extends TreeSet<T> {

    private static final FlightComparator FLT_CMP = new FlightComparator();

    public SortedFlightList() {
        super(FLT_CMP);
    }

    /**
     * Goes through this() so the comparator is installed before addAll inserts anything.
     */
    public SortedFlightList(Collection<? extends T> l) {
        this();
        this.addAll(l);
    }

    @Override
    public boolean add(T flt) {
        return super.add(flt);
    }

    /**
     * Get a list of the flights sorted by time within the next (15 * pInt) minutes
     *
     * @param startTime is the start of the next upcoming period
     * @param pInt      is the number of 15-minute periods to include in the list, starting with 'startTime'
     * @return sorted string with one flight per line
     */
    public synchronized String getList(GregorianCalendar startTime, int pInt) {
        GregorianCalendar endTime = (GregorianCalendar) startTime.clone();
        endTime.add(GregorianCalendar.MINUTE, 15 * pInt);
        // Quick reject: the set is scanned only when the window [startTime, endTime) can overlap
        // the span from first() to last().
        if (!isEmpty() && first().compareTime(endTime) <= 0 && last().compareTime(startTime) >= 0) {
            // first is FlightRecord object based on FLT_CMP TreeSet's comparator
            Iterator<T> i = iterator();
            StringBuffer flist = new StringBuffer(50);
            T flt = i.next();
            // Skips flights earlier than startTime; stops on the last flight even if it is still
            // early, which the next loop then handles.
            while (flt.compareTime(startTime) < 0 && i.hasNext()) {
                flt = i.next();
            }
            // flt time >= startTime or no more in group
            while (flt.compareTime(endTime) < 0) {
                flist.append(flt).append('\n');
                // The loop ends here when the set runs out, since the while test alone would
                // repeat the last flight forever.
                if (!i.hasNext()) {
                    break;
                }
                flt = i.next();
            }
            return flist.toString();
        }
        // An empty set or a window that misses every flight gives a single newline, not an empty
        // string.
        return "\n";
    }

    /**
     * Comparator for FlightRecords in a TreeSet to ensure correct sort order.
     */
    private static class FlightComparator implements Comparator<FlightRecord> {

        FlightComparator() {
        }

        /**
         * Ties on time are broken by ACID, then departure before arrival, then ORIG or DEST, then
         * IGTD, so that distinct flights at the same time are not merged by the set.
         */
        public int compare(FlightRecord f1, FlightRecord f2) {
            int cmp = f1.compareTime(f2);
            // Equal records return 0 at once and collapse into one set entry.
            if (cmp == 0 && !f1.equals(f2)) {
                cmp = f1.getACID().compareTo(f2.getACID());
                if (cmp == 0) {
                    if (f1.isDeparture()) {
                        if (f2.isDeparture())
                            cmp = f1.getORIG().compareTo(f2.getORIG());
                        else
                            cmp = -1;
                    } else {
                        // f1 is not a departure here; an f2 that is not an arrival sorts first.
                        if (f2.isArrival())
                            cmp = f1.getDEST().compareTo(f2.getDEST());
                        else
                            cmp = 1;
                    }
                    if (cmp == 0) {
                        // Equal IGTD still leaves 0, and the set then drops the second of two
                        // unequal records.
                        if (f1.getIGTD().equals(f2.getIGTD()))
                            cmp = 0;
                        else if (f1.getIGTD().after(f2.getIGTD()))
                            cmp = 1;
                        else
                            cmp = -1;
                    }
                }
            }
            return cmp;
        }
    }
}
