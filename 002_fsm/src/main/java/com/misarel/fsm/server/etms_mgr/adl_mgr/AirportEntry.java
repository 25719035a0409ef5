package com.misarel.fsm.server.etms_mgr.adl_mgr;

import com.misarel.fsm.lib.airport.Airport;
import com.misarel.fsm.lib.airport.ArrivalAirport.ParamType;
import com.misarel.fsm.lib.flt.FlightTime;
import com.misarel.fsm.lib.msg.FSMSvcAddress;
import com.misarel.fsm.lib.msg.FSMSvcType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Airport Cache Entry
 */
final class AirportEntry{
    /** The facility identifier for this airport.*/
    public final String facility;
    /** The ETMS element type for this entry.*/
    public final String elementType;
	private final ADLOptions options;
	
    private Airport         airport;
    private int             priority;
    private long            lastUpdateTime;
    private ArrayList       addresses;
    /**
     * 0 before the configured day mark, 1 after; update only moves it on an update whose time is
     * not BAD_FLIGHT_TIME.
     */
    private int             dayPhase;
    private boolean         dayChanged;
    private boolean		    pinned = false;

    /**
     * Construct an initial AirportEntry.
     *
     * @param priority an initial priority for this entry or -1 to inactivate.
     * @param key the identifier of the airport we are monitoring in form facility.type.
     */
    AirportEntry(int priority, String key, ADLOptions options){
        // A key without a dot yields the whole key as facility and is rejected below; an empty key
        // throws NoSuchElementException from nextToken.
        StringTokenizer st = new StringTokenizer(key, ".");
        facility = st.nextToken();
        if (!st.hasMoreTokens()) {
            throw new IllegalArgumentException("missing '.' in airport key: " + key);
        }
        // Only the second dot-separated token is kept; anything after a further dot is ignored.
        elementType = st.nextToken();

        airport = null;
        this.priority = priority;
        lastUpdateTime = FlightTime.currentTimeMillis();
        addresses = new ArrayList();
        dayPhase = 0;
        this.options = options;
        dayChanged = false;
    }
   
    /**
     * Get the cached airport.
     *
     * @return the cached airport.
     */
    final synchronized Airport getAirport(){
        return airport;
    }

    /**
     * Drop the cached airport, so the next update is taken as a full packet.
     */
    final synchronized void clearAirport(){
        airport = null;
    }
    /**
     * Return the current priority.  A priority of -1 means that no
     * airport will be monitored.
     *
     * @return the current priority.
     */
    public final int getPriority(){
        return priority;
    }
  
    /**
     * Return the current day phase, 0 before the day mark
     * or 1 after it.
     *
     * @return the current day phase.
     */
    public final int getDayPhase(){
        return dayPhase;
    }   
    /**
     * Return the state of the day changed field.
     *
     * @return true if the day has rolled.
     */
    public final boolean isDayChanged(){
        return dayChanged;
    }
    
    /**
     * Return the state of the pinned flag.
     *
     * @return the pinned flag.
     */
    public final synchronized boolean isPinned(){
        return pinned;
    }
    
    /**
     * Set the pinned flag.
     *
     * @param pinned the new value of the pinned flag.
     */
    public final synchronized void setPinned(boolean pinned){
        this.pinned = pinned;
    }
    
    /**
     * Add an FSM address to the list of registered FSM modules.
     *
     * @param fsmAddr the FSM to add.
     */
    public final synchronized void addAddress(FSMSvcAddress fsmAddr){
        if(addresses == null){
            addresses = new ArrayList();
        }
        if(!(addresses.contains(fsmAddr))){
            addresses.add(fsmAddr);
            // The update time is refreshed only when a new address is really added.
            lastUpdateTime = FlightTime.currentTimeMillis();
        }
        return;
    }
    
    /**
     * Remove an address from the list of nodes that will receive the airport
     * packet.  When the list becomes empty, the priority is set to -1.
     *
     * @param fsmAddr is the address of the FSM module to remove.
     */
    public final synchronized void removeAddress(FSMSvcAddress fsmAddr){
        int index = -1;

        if(fsmAddr != null){
            // Removes a single occurrence; addAddress keeps the list free of duplicates.
            if(addresses.contains(fsmAddr)){
                index = addresses.indexOf(fsmAddr);
                addresses.remove(index);
                // Dropping the last address deactivates the entry and restarts its timeout clock.
                if(addresses.isEmpty()){
                    priority = -1;
                    lastUpdateTime = FlightTime.currentTimeMillis();
                }
            }
        }
    }
    
    /**
     * Get a copy of the address list.
     *
     * @return a copy of the address list.
     */
    public final synchronized List getAddresses(){
        // A copy, so callers can iterate without holding this entry's lock.
        List addrList = new ArrayList(addresses);
        return addrList;
    }
    
    /**
     * Update this entry with a new (full picture) delta.  The full picture
     * is cached here and the changes against the cached picture are returned.
     *
     * @param delta contains the update values for the element.  This parameter
     *              may be a full packet or a delta.
     *
     * @return this is the updated element or delta.
     */
    public final synchronized Airport update(Airport delta){
        Airport txPkt = null;
        
        if(delta != null){
            FlightTime updateTime = delta.getFirstUpdate();
            int hhmm = updateTime.dispHHMM();
            int currDay = -1;
            
            // The first airport, or one whose first update is earlier than the cached one,
            // replaces the cache outright and is sent whole.
            if(airport == null || updateTime.before(airport.getFirstUpdate()) ){
                lastUpdateTime = FlightTime.currentTimeMillis();
                airport = delta;
                txPkt = airport;
                // Set the day phase from the update time unless it is BAD_FLIGHT_TIME.
                if (hhmm != FlightTime.BAD_FLIGHT_TIME) {
                	dayPhase =
                		(hhmm < options.getDayMark()) ? 0 : 1;
                }
            }
            else {
            	currDay = airport.getDay();
                // Moving from phase 0 past the day mark sends the whole new airport, not a delta,
                // and sets phase 1 even without a diff.
                if (hhmm >= options.getDayMark()
                        && dayPhase == 0) {
                    // Day boundary crossed, send a full packet.
                    dayPhase = 1;
                    txPkt = delta;
                    airport = delta;
                } else {
                    // A null delta means nothing changed: the cached airport is kept and null is
                    // returned.
                    Airport temp = airport.generateDelta(delta);
                    if (temp != null) {
                        txPkt = temp;
                        airport = delta;
                        if (hhmm != FlightTime.BAD_FLIGHT_TIME) {
                        // update day phase.
	                        dayPhase = (hhmm < options.getDayMark()) ? 0
	                                : 1;
	                    }
                    }
                }
                
                // Only entries with an FSM manager or client are kept fresh by updates; others age
                // toward timeout.
                if(hasFsmAddress()){
                    lastUpdateTime = FlightTime.currentTimeMillis();
                }
                // Compares the day of the cached airport before and after this update.
                dayChanged = (currDay != airport.getDay()) ? true : false;
            }//else
        }
        
        if(airport != null && (airport.getGdpParamFlag() != ParamType.PROPOSED)){
            if(airport.getGdpParamFlag() == ParamType.ACTUAL){
                // No action is taken for actual parameters.
            }
        }
        return txPkt;
    }
    
    /**
     * Get the effective queuing time of this entry.  If the airport
     * has a fsm manager/client on it or is pinned, return the current time.
     *
     * @return the queuing time of this entry.
     */
    public final synchronized long getEffectiveTime(){
        long effTime = 0l;
        
        // Pinned or FSM-attached entries report the current time, which keeps them from ever
        // timing out.
        if(!pinned && !hasFsmAddress()){
            effTime = lastUpdateTime;
        }else{
            effTime = FlightTime.currentTimeMillis();
        }
        return effTime;
    }
    
    /**
     * Set the entry priority to the given value.
     *
     * @param pri the priority that is assigned to this entry.
     */
    public final synchronized void setPriority(int pri){
        priority = pri;
        // Any priority change, including to -1, restarts the timeout clock.
        lastUpdateTime = FlightTime.currentTimeMillis();
    }
  
    /**
     * Search the address list to see if there is an FSM Manager or
     * Client subscribed to the airport.
     *
     * @return a <code>true</code> value if there is an FSM Manager   
     *         or Client subscribed to the address.
     */
    public final synchronized boolean hasFsmAddress(){
        FSMSvcAddress fsmAddr = null;
        boolean fsmAttached = false;
        int count = addresses.size();
        
        for(int i = 0; i < count; i++){
            fsmAddr = (FSMSvcAddress)addresses.get(i);
            // Only FSM_MGR and FSM addresses count; other service types do not keep an entry
            // alive.
            if(fsmAddr.getType() == FSMSvcType.FSM_MGR || fsmAddr.getType() == FSMSvcType.FSM){
                fsmAttached = true;
                break;
            }
        }
        return fsmAttached;
    }
    
    /**
     * An airport status line printed for user inspection.
     *
     * @return a very concise status line for all airport elements.
     */
    public final synchronized String getStatusLine(){
        String status = elementType + " ";

        if(airport == null){
            status += this.facility;
        }else{
            status += airport.getStatus();
        }
        
        return status;
    }
    
    /**
     * Get the key under which this airport appears in the sorted
     * table.  This string holds the facility and the first update
     * time and, if GDP parameters are present, the parameter flag and
     * the start and end times of the GDP parameters.
     *
     * @return a string containing the airport ID along with GDP info.
     */
    public final synchronized String getTimeKey(){
        StringBuffer ts = new StringBuffer(facility);
        // ddHHmm, e.g. 051430 for the 5th at 14:30; used for the GDP start and end times.
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmm");
       
        if(airport == null){
            ts.append("_<None>");
        }else{
            FlightTime ft = airport.getFirstUpdate();
            ts.append('_');
            // With no GDP parameters the key is just facility, underscore and first update, e.g. a
            // facility followed by "_051430".
            ts.append(ft.dispDDHHMM());

            // If the actual flag is set, use the actual GDP times,
            // else the proposed ones.
            if(airport.getGdpParamFlag() == ParamType.ACTUAL){
                ts.append('_');
                ts.append(airport.getGdpParamFlag().value());
                ts.append('_');
                ts.append(airport.getGdpActualStartTime(sdf));
                ts.append('_');
                ts.append(airport.getGdpActualEndTime(sdf));
            }else if(airport.getGdpParamFlag() == ParamType.PROPOSED){
                ts.append('_');
                ts.append(airport.getGdpParamFlag().value());
                ts.append('_');
                ts.append(airport.getGdpProposedStartTime(sdf));
                ts.append('_');
                ts.append(airport.getGdpProposedEndTime(sdf));
            }
        }
        return ts.toString();
    }   
}
