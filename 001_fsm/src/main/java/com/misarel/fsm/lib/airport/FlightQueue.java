package com.misarel.fsm.lib.airport;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.filter.Filter;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.flt.IdWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

//-----------------------------------------------------------------------------------------------------------------
// FlightQueue -- Basic system flight queue
//
// Flight records of an airport, stored in a map keyed by the records themselves.  All access goes through the
// read/write lock of the parent airport.
//
public class FlightQueue implements Serializable
{
    public static final long serialVersionUID = 2946452987166651039L;

    public static final int INITIAL_QUEUE_SIZE = 111;
    
    protected final HashMap<FSMFlightRecord,FSMFlightRecord> fltQueue;
        
    protected final ArrivalAirport parentAirport;
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Create an empty flight queue.
     */
    public FlightQueue(ArrivalAirport parent)
    {
        fltQueue = new HashMap<FSMFlightRecord,FSMFlightRecord>(INITIAL_QUEUE_SIZE);
        parentAirport = parent;
    }
    
    /**
     * Copy a flight queue.  Does not call clone() on the flight records.
     * @param copyQueue
     */
    public FlightQueue(FlightQueue copyQueue)
    {
        // The records themselves are shared with the source queue, so updating a record through
        // either queue changes both; only the map is new.
        this.fltQueue = new HashMap<FSMFlightRecord,FSMFlightRecord>(copyQueue.fltQueue);
        this.parentAirport = copyQueue.parentAirport;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    public void clear()
    {
        fltQueue.clear();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Get the flight associated with the FlightRecord parameters.  The callSign is stripped before the lookup.
     * @param callSign
     * @param msn
     * @param orig
     * @param dest
     * @param offTime
     * @return
     */
    public FSMFlightRecord getFlight(String callSign, String msn, String orig, String dest, FlightTime offTime )
    {
        return getFlight( callSign, msn, orig, dest, offTime.getTimeInMillis() );
    }
    
    public FSMFlightRecord getFlight(String callSign, String msn, String orig, String dest, long offTimeInMillis )
    {
        return getFlight( FlightRecord.stripCallSign( callSign, msn ), orig, dest, offTimeInMillis );
    }
    
    public FSMFlightRecord getFlight( String etmsID, String orig, String dest, FlightTime offTime )
    {
        return getFlight( etmsID, orig, dest, offTime.getTimeInMillis() );
    }
    
    /**
     * If the given orig, dest, and offTimeInMillis match the associated values on the cached flight object with
     * the same etmsID, the cached flight object is returned.  Otherwise a new FlightRecord object is built from the
     * parameters and looked up in the queue.
     * @param etmsID
     * @param orig
     * @param dest
     * @param offTimeInMillis
     * @return
     */
    public FSMFlightRecord getFlight(String etmsID, String orig, String dest, long offTimeInMillis )
    {
        FSMFlightRecord resultFlight = null;

        parentAirport.acquireReadLock();
        // An IdWrapper can only find a record whose equals/hashCode match on the ID alone, so this
        // first lookup is a fast path by ETMS ID.
        resultFlight = fltQueue.get( new IdWrapper( etmsID ) );
        
        if( resultFlight != null )
        {
            // A cached record with the same ID but a different off time, origin or destination is
            // not taken as a match; the full key is looked up instead and may give null.
            if ( offTimeInMillis != resultFlight.getIGTDInMillis()
                || !orig.equals( resultFlight.getORIG() )
                || !dest.equals( resultFlight.getDEST() ) )
            {
                // A temporary record is built only as a lookup key; it is never stored.
                resultFlight = fltQueue.get( new FSMFlightRecord( etmsID, orig, dest, offTimeInMillis ) );
            }
        }
        // This method and most of the other getters hold no try/finally, so an exception between acquire
        // and release leaves the read lock held.
        parentAirport.releaseReadLock();
        
        return resultFlight;
    }
    
    /**
     * Return the flight object in the queue that FlightRecord.equals() true with the given flight.
     * @param flight
     * @return
     */
    public FSMFlightRecord getFlight( FSMFlightRecord flight )
    {
        FSMFlightRecord rcrd = null;

        parentAirport.acquireReadLock();
        rcrd = fltQueue.get( flight );
        parentAirport.releaseReadLock();
        
        return( rcrd );
    }

    /**
     * Return the flight with the corresponding ETMS_ID in the queue.
     * @param etmsID
     * @return            
     */
    public FSMFlightRecord getFlight( String etmsID )
    {
        FSMFlightRecord rcrd = null;

        parentAirport.acquireReadLock();
        rcrd = fltQueue.get( new IdWrapper( etmsID ) );
        parentAirport.releaseReadLock();
        
        return( rcrd );
    }

    /**
     * Return a list of all FlightRecords in this queue.
     * @return A new list holding the queued flights.  This list is not sorted.
     */
    
    public List<FSMFlightRecord> getFlights()
    {
        ArrayList<FSMFlightRecord> rcrds;
        
        parentAirport.acquireReadLock();
        rcrds = new ArrayList<FSMFlightRecord>( fltQueue.values() );
        parentAirport.releaseReadLock();
        
        return( rcrds );
    }

    /**
     * Search for the given collection of FlightRecords in the queue and return the matches.
     * @param searchRecords The collection of flights to match against this flight queue.
     * @return The list of flights from the flight queue, in the same order as the parameter searchRecords.
     * Flights that are not found are logged and left out.
     */
    public Collection<FSMFlightRecord> getFlights(Collection searchRecords )
    {
        FSMFlightRecord rcrd;
        Collection clones = new ArrayList( searchRecords.size() );
        
        parentAirport.acquireReadLock();
        for ( Iterator it = searchRecords.iterator(); it.hasNext(); )
        {
            Object searchRecord = it.next();
            // Search items are used as map keys as they are, so any object whose equals/hashCode
            // match a queued record will find it.
            if ( ( rcrd = fltQueue.get( searchRecord ) ) != null )
            {
                clones.add( rcrd );
            }
            else
            {
                // A record that is not found is logged and skipped, so the result may be shorter
                // than the input.
                SysInfo.logEvent( 128, "Can't find flight in queue: " + searchRecord );
            }
        }
        parentAirport.releaseReadLock();
        
        return clones;
    }

    /**
     * getFlights with filtering.
     * @param filter
     * @return List of flight objects which pass the filter.  This list is not sorted.
     */
    public List<FSMFlightRecord> getFlights( Filter filter )
    {
        if( filter != null )
        {
            // Sized for the whole queue and trimmed after the filter runs.
            ArrayList<FSMFlightRecord> filteredList = new ArrayList<FSMFlightRecord>( fltQueue.size() );

            parentAirport.acquireReadLock();
            try
            {
                for( FSMFlightRecord rcrd : fltQueue.values() )
                {
                    if( filter.matches( rcrd ) )
                    {
                        filteredList.add( rcrd );
                    }
                }
            }
            finally
            {
                parentAirport.releaseReadLock();
            }
            filteredList.trimToSize();
            return filteredList;
        }
        else
        {
            // A null filter returns every queued flight.
            return getFlights();
        }
    }

    public int numFlights()
    {
        parentAirport.acquireReadLock();
        int x = fltQueue.size();
        parentAirport.releaseReadLock();

        return x;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Remove all flights in the removeQueue from this queue
     * @param removeQueue
     * @return
     */
    public boolean removeAll( FlightQueue removeQueue )
    {
        boolean changes;

        parentAirport.acquireWriteLock();
        try
        {
            // Entries are removed only where both key and value are equal to an entry in the other
            // queue.
            changes = fltQueue.entrySet().removeAll( removeQueue.fltQueue.entrySet() );
        }
        finally
        {
            parentAirport.releaseWriteLock();
        }

        return changes;
    }

    /**
     * Remove the given flight from the queue and return it.
     * @param flight The exact flight to remove from the queue.
     * @return The flight removed from the queue.  null is returned if the queue does not contain the flight.
     * @see com.misarel.fsm.lib.flt.FlightRecord#equals(Object) FlightRecord.equals( Object rcrd )
     */
    public FSMFlightRecord removeFlight( FSMFlightRecord flight )
    {
        FSMFlightRecord rcrd;

        parentAirport.acquireWriteLock();
        rcrd = fltQueue.remove( flight );
        parentAirport.releaseWriteLock();

        return rcrd;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Update the flight in the queue if it exists or add it.  Flights not valid for the parent airport are ignored.
     * @param flight The flight to update in the queue.
     * @param suppressInactiveDups Ignore an inactive new flight that matches an existing active flight
     * @return The queued flight, or null if the flight is not valid for the parent airport.
     */
    @SuppressWarnings( "boxing" )
    public FSMFlightRecord updateFlight( FSMFlightRecord flight, boolean suppressInactiveDups )
    {
        FSMFlightRecord qRcrd = null;
        FSMFlightRecord retVal = null;

        // Checked before the write lock, so a flight rejected by the airport never takes the lock.
        if ( !parentAirport.validFlight( flight ) )
        {
            return null;
        }

        parentAirport.acquireWriteLock();
        try
        {
            // getFlight takes the read lock while the write lock is already held; this relies on
            // the parent airport's lock allowing that nesting.
            if ( ( qRcrd = getFlight( flight ) ) == null )
            {
                retVal = addFlight( flight );
            }
            else if ( suppressInactiveDups && ! flight.isActive() && qRcrd.isActive() )
            {
                retVal = qRcrd;
                SysInfo.logEvent( 64, "Duplicate flight ignored: " + flight );
            }
            else 
            {
                // The queued record is changed in place, so references handed out earlier see the
                // update.
                qRcrd.update( flight );
                retVal = qRcrd;
            }
            // Runs on every path, including the ignored duplicate.
            retVal.updateProgramDelay( parentAirport );
        }
        finally
        {
            parentAirport.releaseWriteLock();
        }

        return retVal;
    }

    public long getLastCTAInMillis()
    {
        // Starts at BAD_TIME_IN_MILLIS, which is returned if no flight controlled by this element
        // has a later CTA.
        long lastCTA = FlightTime.BAD_TIME_IN_MILLIS, rcrdCTA;
        FSMFlightRecord rcrd;
        String ctlElem = parentAirport.getElementName();

        parentAirport.acquireReadLock();
        for( Iterator it = fltQueue.values().iterator(); it.hasNext(); )
        {
            rcrd = ( FSMFlightRecord )it.next();
            // only flights controlled by this airport's element count
            if( ( rcrdCTA = rcrd.getCTAInMillis() ) > lastCTA && rcrd.getCtlElem().equals( ctlElem ) )
            {
                lastCTA = rcrdCTA;
            }
        }
        parentAirport.releaseReadLock();

        return lastCTA;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------

        
    /**
     * Add a clone of this flight record as a new flight in this object's queue.
     * @param flight
     * @return The clone that was put into the queue.
     */
    @SuppressWarnings( "boxing" )
    FSMFlightRecord addFlight( FSMFlightRecord flight )
    {
        FSMFlightRecord rcrd;

        // The queue holds a clone, so later changes to the caller's record do not reach the queue.
        rcrd = flight.clone();
        // Takes no lock; callers hold the write lock or own the queue.
        fltQueue.put( rcrd, rcrd );
      
        return rcrd;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    
    void generateDelta( FlightQueue newFlights, FlightQueue modFlights, FlightQueue missingFlights )
    {
        FSMFlightRecord modFlight, newFlight, oldFlight;
        HashSet<FSMFlightRecord> matched = new HashSet<FSMFlightRecord>();
        int numNew = 0, numMod = 0, numNoMod = 0, numMissing = 0;
        
        for ( Iterator<FSMFlightRecord> it = newFlights.getFlightIterator(); it.hasNext(); )
        {
            modFlight = null;
            newFlight = it.next();
            // Matches on ID, origin, destination and off time, so a flight whose route or off time
            // changed counts as new and its old record as missing.
            oldFlight = getFlight( newFlight.getEtmsID(), newFlight.getORIG(), newFlight.getDEST(), newFlight.getIGTDInMillis() );
            if ( oldFlight == null )
            {
                modFlight = newFlight;
                numNew++;
            }
            else
            {
                if ( !newFlight.isIdentical( oldFlight ) )
                {
                    // keep the TMART of the queued flight
                    newFlight.setOrUpdateTMART( oldFlight.getTMARTInMillis() );
                    modFlight = newFlight;
                    numMod++;
                }
                else
                {
                    numNoMod++;
                }
                
                matched.add( oldFlight );
            }
            
            if ( modFlight != null )
            {
                modFlights.addFlight( modFlight );
            }
        }

        for ( Iterator it = getFlightIterator(); it.hasNext(); )
        {
            oldFlight = ( FSMFlightRecord )it.next();
            if ( !matched.contains( oldFlight ) )
            {
                // A copy is marked cancelled so the record in this queue keeps its state.
                FSMFlightRecord unattachedFlight = new FSMFlightRecord( oldFlight );

                unattachedFlight.setFltIdCancelled( true );
                missingFlights.addFlight( unattachedFlight );
                numMissing++;
            }
        }
        
        SysInfo.logEvent( 4, parentAirport.getElementName() + ": " + numNew + " New    " + numMod
                          + " Mod    " + numNoMod + " No_Mod " + numMissing + " Drop" );
        matched.clear();
    }  
    
    //-----------------------------------------------------------------------------------------------------------------
    
    Iterator<FSMFlightRecord> getFlightIterator()
    {
        // Not locked and backed by the live map; changing the queue while iterating fails.
        return( fltQueue.values().iterator() );
    }
}
