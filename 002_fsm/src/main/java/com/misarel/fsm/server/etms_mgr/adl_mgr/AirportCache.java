package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.ArrivalAirport.ElementType;
import com.misarel.fsm.lib.airport.ArrivalAirport.ProgramType;
import com.misarel.fsm.lib.algorithm.BaseParam;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMSvcAddress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * AirportCache contains an in memory collection of per-airport cache entries
 * and manages subscriptions for the airports in the cache.
 */
final class AirportCache{

    /** Reference to ADL Manager. */
    private final ADLManager manager;
    
    private final ADLOptions options;
    /**
     * Maps the airport key (facility, a dot, then element type) to its AirportEntry; every access
     * except entryIterator holds this object's lock.
     */
    private final Map entries;
    private final SysInfo sysInfo;
    private boolean enabled = false;
    
    /**
     * Day of month of the last full timeout sweep; updateAirport sweeps all entries once an update
     * for another day arrives from an entry in day phase 1.
     */
    private int dayOfMonth;

    /**
     * Construct an empty ETMS Airport database.
     *
     * @param parent the parent object that is signalled with updates.
     *
     * @throws IllegalArgumentException if parent is <code>null</code>.
     */
    AirportCache(ADLManager parent, ADLOptions options){
        if(parent == null){
            throw new
                IllegalArgumentException("ETMSAirportDB: parent cannot be null");
        }

        this.manager = parent;
        this.options = options;
        entries = new HashMap();
        sysInfo = new SysInfo("ETMS_APDB");
        // Starts from the local calendar day, so the first update stamped with a different day
        // triggers a full sweep.
        dayOfMonth = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);
    }
    
    public final synchronized Collection getEntries(){
        // Returns the map's live view, not a copy; iterating it after the lock is released can
        // meet concurrent changes.
        return entries.values();
    }
    
    public final synchronized int getEntryCount(){
        return entries.size();
    }
    
    /**
     * Get the enabled flag of this cache.
     *
     * @return the <code>enabled</code> flag.
     */
    protected final synchronized boolean isEnabled(){
        return enabled;
    }
    
    /**
     * Set the enabled flag of this cache.
     *
     * @param val the new value of the enabled flag.
     */
    protected final synchronized void
        setEnabled(boolean val){
        enabled = val;
    }

    /**
     * Drop the cached airport of every entry, keeping the entries and their
     * subscriptions, and set the enabled flag.
     *
     * @param val the new value of the enabled flag.
     */
    final synchronized void clear(boolean val){
        for(Iterator i = entries.values().iterator(); i.hasNext();){
            ((AirportEntry) i.next()).clearAirport();
        }
        enabled = val;
    }

    /**
     * Return an iterator over all entries.
     *
     * @return an iterator over all entries.
     */
    final Iterator entryIterator(){
        // Not synchronized and returns a live iterator, so callers must lock this cache themselves
        // while iterating.
        return entries.entrySet().iterator();
    }
    
    /**
     * Add an airport to the list of airports, or set the priority of an
     * existing one.
     *
     * @param key the key (facility + element type) of the airport to be added.
     * @param priority the priority of that entry.
     */
    public final synchronized void addAirport(String key, int priority){
        AirportEntry airport = (AirportEntry) entries.get(key);
        
        sysInfo.writeEvent(2, "addAirport: "+key + 
            " "+priority);
        
        // An unknown key creates the entry with the given priority; a known key keeps its
        // addresses and airport and only gets a new priority, which also resets its update time.
        if(airport == null){
            airport = new AirportEntry(priority, key, options);
            entries.put(key,airport);
        }else{
            airport.setPriority(priority);
        }
    }

    /**
     * See if an airport with a given key is in the list.
     *
     * @param key the airport key of the airport to check for.
     */
    public final boolean hasAirport(String key){
        boolean foundIt = false;
        
        if(key != null){
            synchronized(this){
                // Only the lookup is locked, so a null key returns false without taking the lock.
                foundIt = entries.containsKey(key);
            }
        }
        return foundIt;
    }
    
    /**
     * Get the priority of the entry with a given key.
     *
     * @param key the airport key of the entry.
     *
     * @return the priority of the entry, or -1 if there is no such entry.
     */
    public final synchronized int getAirportIndex(String key){
        int index = -1;
        AirportEntry entry = key == null ? null : (AirportEntry) entries.get(key);
        
        if(entry != null){
            index = entry.getPriority();
        }
        return index;
    }

    /**
     * Add an airport update to the cache.
     *
     * @param airport the airport to add into the cache.
     *
     * @return the delta of this airport if an existing airport
     *         or the airport if a new one, or <code>null</code>
     *         if nothing has changed.
     */
    public final synchronized Airport
        updateAirport(Airport airport){
        AirportEntry entry = null;
        Airport delta = null;
        
        if(airport == null){
            return null;
        }
        
        // Cross reference the airport with the db.
        String key = airport.getElementKey();
        entry = (AirportEntry) entries.get(key);
        if(entry != null){
            // The entry is updated before the timeout check, so an update that refreshes its time
            // keeps it from timing out here.
            delta = entry.update(airport);
            // A day change is only acted on once the entry has passed its day mark; before that
            // only this entry is checked.
            if ((dayOfMonth != airport.getDay()) && (entry.getDayPhase() == 1)) {
            sysInfo.writeEvent(4,"Running full element check");
                // Check every entry for a time-out.
                for(Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry e = (Map.Entry)iterator.next();
                    // checkTimeout may call manager.unregisterAirport, which must not remove
                    // entries from this map directly while the loop runs, or the iterator fails.
                    checkTimeout((String)e.getKey(), (AirportEntry)e.getValue());
                }
                // Recorded after the sweep so the full check runs only once per new day.
                dayOfMonth = airport.getDay();
            }else{
                checkTimeout(key, entry);
            }
        }
        // Updates for keys not in the cache are dropped and return null.
        return delta;
    }
    
    public final synchronized AirportEntry getEntry(String key){
        if(key == null){
            return null;
        }
        return (AirportEntry) entries.get(key);
    }
    
    public final synchronized AirportEntry findEntry(String facility){
        AirportEntry entry = null;
        
        if(facility == null){
            return null;
        }
        
        for(Iterator i = entries.values().iterator(); i.hasNext();){
            AirportEntry temp = (AirportEntry)i.next();
            if(facility.equals(temp.facility)){
                // Take the first match, and replace the held entry while it is an APT.
                if(entry == null || ElementType.APT.name().equals(entry.elementType))
                    entry = temp;
            }
        }
        return entry;
    }

    /**
     * Remove an airport element from the airport cache.
     *
     * @param key the key of the airport to remove.
     *
     * @return the removed entry, or <code>null</code> if there was none.
     */
    public final synchronized AirportEntry removeEntry(String key){
        return (AirportEntry) entries.remove(key);
    }        

    /**
     * Subscribe an address to all entries of the element type given in the
     * key (or to all entries if the key holds no element type) and send the
     * current airport of each entry to the address.
     *
     * @param fsmAddr the address of the FSM Manager.
     * @param key the airport to subscribe.
     */
    public final synchronized void subscribeAddress(FSMSvcAddress fsmAddr, String key){
        AirportEntry entry = null;
        Airport airport = null;
        // Keys of four characters or fewer match every entry; a longer key's tail from the fifth
        // character on is compared with the element type, e.g. "ABCDEFG" selects entries of type
        // "EFG".
        boolean looking = key.length() <= 4 ? true : false;
        String keyTail = looking ? null : key.substring(4);
        
        if(fsmAddr != null){
            for(Iterator i = entries.values().iterator(); i.hasNext();){
                entry = (AirportEntry)i.next();
                // A null key throws NullPointerException above, before the address is checked.
                if(!looking && !(entry.elementType.equals(keyTail))){
                    continue;
                }
                entry.addAddress(fsmAddr);
                if((airport = entry.getAirport()) != null){
                    // Only entries that already hold an airport send it; the address is still
                    // added to entries without one.
                    manager.sendAirport(fsmAddr, airport, entry.getDayPhase());
                }
            }
        }
        return;
    }
    
    /**
     * Associate an FSMSvcAddress to an element, creating the entry if it
     * does not exist yet.
     *
     * @param fsmAddr the address of the FSM Manager.
     * @param key the airport/runway to subscribe.
     * @param pinned whether the current airport of an existing entry is sent
     *               to the address at once.
     */
    public final synchronized void subscribeAirport(FSMSvcAddress fsmAddr, String key, boolean pinned){
        AirportEntry entry = null;
        
        if(fsmAddr != null && key != null){
            entry = (AirportEntry) entries.get(key);

            if(entry == null){
                // An entry created here gets priority -1 and is not sent anything, since it holds
                // no airport yet.
                entry = new AirportEntry(-1, key, options);
                entries.put(key, entry);
            }else if(pinned){
                Airport airport = entry.getAirport();
                if(airport != null){
                    manager.sendAirport(fsmAddr, airport, entry.getDayPhase());
                }
            }
            // Added after any send; addAddress ignores an address already in the list.
            entry.addAddress(fsmAddr);
        }
        return;
    }
    
    /**
     * Associate an element to a list of addresses and send the current
     * airport of the element to each of them.
     *
     * @param addrList the list of addresses to subscribe.
     * @param key the element to subscribe to.
     */
    public final synchronized void subscribeAddresses(List addrList, String key){
        AirportEntry entry = null;
        Airport txAirport = null;
        
        if(addrList != null && key != null){
            entry = (AirportEntry) entries.get(key);
            if(entry == null){
                entry = new AirportEntry(-1, key, options);
                entries.put(key, entry);
            }else{
                // Only an existing entry can have an airport to send; a new one is subscribed
                // silently.
                txAirport = entry.getAirport();
            }
            for(Iterator i = addrList.iterator(); i.hasNext();){
                FSMSvcAddress fsmAddr = (FSMSvcAddress)i.next();
                entry.addAddress(fsmAddr);
                if(txAirport != null){
                    manager.sendAirport(fsmAddr, txAirport, entry.getDayPhase());
                }
            }
        }
    }
    
    /**
     * Remove the subscription for an address from all entries.
     *
     * @param fsmAddr the address to unsubscribe.
     */
    public final synchronized void unsubscribeAddress(FSMSvcAddress fsmAddr){
        AirportEntry entry = null;
        
        if(fsmAddr != null){
            for(Iterator i = entries.values().iterator(); i.hasNext();){
                if((entry = (AirportEntry)i.next()) != null){
                    entry.removeAddress(fsmAddr);
                }
            }
        }
    }
    
    /**
     * Remove the subscription for an address from an airport/runway.
     *
     * @param fsmAddr the address to unsubscribe.
     * @param key the airport to remove.
     */
    public final synchronized void unsubscribeAirport(FSMSvcAddress fsmAddr, String key){
        AirportEntry entry = null;
        
        if(fsmAddr != null && key != null){
            if((entry = (AirportEntry)entries.get(key)) != null){
                entry.removeAddress(fsmAddr);
            }
        }
    }
    
    /**
     * Remove the subscription for an address from all entries of the specified
     * element type as long as the entry is not contained in the given list.
     * If the list is empty, the address is removed from all entries.
     *
     * @param fsmAddr the address to unsubscribe.
     * @param key The element type and first element of subscription.
     * @param subList the list of elements that should remain subscribed.
     */
    public final synchronized void unsubscribeExcept(FSMSvcAddress fsmAddr, String key, List subList){
        AirportEntry entry = null;
        // Same key rule as subscribeAddress: four characters or fewer select all element types.
        boolean looking = key.length() <= 4 ? true : false;
        String keyTail = looking ? null : key.substring(4);
        Map.Entry mEntry = null;
        
        // A null or empty keep list drops the address from every entry regardless of element type.
        if(subList != null && !(subList.isEmpty())){    
            if(fsmAddr != null){
                for(Iterator i = entries.entrySet().iterator(); i.hasNext();){
                    mEntry = (Map.Entry)i.next();
                    entry = (AirportEntry)mEntry.getValue();
                    if(looking || ((entry.elementType).equals(keyTail))){
                        if(!(subList.contains(mEntry.getKey()))){
                            entry.removeAddress(fsmAddr);
                        }
                    }
                }
            }
        }else{
            // Reenters this object's lock, which Java monitors allow.
            unsubscribeAddress(fsmAddr);
        }
    }
    
    public final synchronized boolean isEmpty(){
        return entries.isEmpty();
    }

    /**
     * Get a list of status lines for all the elements in the cache.
     *
     * @return the status lines.
     */
    public final synchronized ArrayList getStatusList(){
        // Sized to the entry count because each entry adds at most one line.
        ArrayList<String> statusList = new ArrayList<String>(entries.size()); 

        for(Iterator i = entries.values().iterator(); i.hasNext();){
            AirportEntry entry = (AirportEntry) i.next();
            if(entry != null){
                statusList.add(entry.getStatusLine());
            }
        }

        return statusList;            
    }
            
    /**
     * Return a sorted set of the time keys of the airports in the set.
     *
     * @return a sorted set of the time keys of the airports in the set.
     */
    public final synchronized TreeSet getSortedKeys(){
        // Entries with equal time keys collapse into one, so the set can be smaller than the
        // cache.
        TreeSet list = new TreeSet();
        for(Iterator i = entries.values().iterator(); i.hasNext();){
            AirportEntry entry = (AirportEntry) i.next();
            if(entry != null){
                list.add(entry.getTimeKey());
            }
        }
        return list;
    }
    
    /**
     * Get the cached airport/runway for a key.
     *
     * @param key the key of the airport.
     *
     * @return the cached airport/runway, or <code>null</code> if the key is
     *         <code>null</code>, empty or unknown.
     */
    public final Airport getAirport(String key){
        AirportEntry entry = null;
        Airport airport = null;

        // Try to cross reference id.
        if((key != null) && !(key.equals(""))){
            // The entry's own lock guards its airport, so this lock is released before reading it.
            synchronized(this){
                entry = (AirportEntry) entries.get(key);
            }
            if(entry != null){
                airport = entry.getAirport();
            }
        }
        return airport;
    }
  
    /**
     * Get the program parameters of a cached airport.
     *
     * @param key the key to the airport keys in the cache.
     *
     * @param paramType the enumerated type of parameters to return.
     *
     * @return the requested parameters.
     */
    public final BaseParam getProgramParam(String key, ProgramType paramType){
        Airport airport = null;
        BaseParam param = null;
        
        if((airport = getAirport(key)) != null){
            if((param = airport.getProgramParam(paramType)) == null){
                // A missing airport and missing parameters are logged separately; both return
                // null.
                sysInfo.writeEvent(64, "Cannot get program parameters.  " +
                    "No GDP or GS actuals available.");
            }
        }else{
                sysInfo.writeEvent(64, "No airport object available.  Could " +
                    "not get program parameters.");
        }
        
        return param;
    }
    
    /**
     * Check for the time out of an element.  An element that is not the
     * default, has no FSM address and is not pinned is unregistered once it
     * has not been updated for the airport timeout (in minutes).
     */
    private void checkTimeout(String key, AirportEntry entry){
        // Default elements, entries with an FSM manager or client, and pinned entries never time
        // out here.
        if (!(manager.isDefault(key)) && !(entry.hasFsmAddress()) && !(entry.isPinned())){
            long now = FlightTime.currentTimeMillis();
            // The timeout option is in minutes; 60000 ms per minute, so 30 gives 1,800,000 ms. The
            // product is int, so very large option values overflow before widening.
            long period = options.getAirportTimeout() * 60000;

            // getEffectiveTime returns the current time for pinned or FSM-attached entries, so
            // they would never exceed the period.
            if ((now - entry.getEffectiveTime()) > period){
                sysInfo.writeEvent(8, "Element timed-out: " + key);
                // Unregistration goes through the manager with the entry's priority; this method
                // does not remove the entry from the map.
                manager.unregisterAirport(key, entry.getPriority());
            }
        }
    }
}
