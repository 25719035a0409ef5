package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.flt.CharFlightTime;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.io.Serializable;

/**
 * A slot is identified by its time and postfix; the airport name, availability and flight do not
 * affect ordering, equality or hash.
 */
public class SlotInfo implements Comparable<SlotInfo>, Cloneable, Serializable
{
	private static final long serialVersionUID = -2385242692495906657L;
	public static final int TIME_LEN = 6;
	private String				aptName;
	private long				slotTime;	// slot time in milli second
	private char				slotPostfix;
	private boolean				mAvailable;	// flag registered slot is available or not 
    private FSMFlightRecord		mFlt;		// associated flight to this slot
    
	/**
	 * Default to slot with invalid time 
	 * and airport adaption name "UNK"
	 */
	public SlotInfo()
	{
		// The pair 'X' and BAD_TIME_IN_MILLIS is what isBadSlot checks for.
		this(FlightTime.BAD_TIME_IN_MILLIS, 'X', "UNK", true);
	}
	
	/**
	 * 
	 * @param slotTime	starting time of this slot 
	 * @param slotPostfix	postfix of this slot  
	 * @param apt		airport adaption name
	 */
	public SlotInfo(long slotTime, char slotPostfix, String apt)
	{
		this(slotTime, slotPostfix, apt, true);
	}
	
	/**
	 * 
	 * @param slotTime	starting time of this slot 
	 * @param slotPostfix	postfix of this slot  
	 * @param apt		airport adaption name
	 * @param available	specified whether this slot is available or not
	 */
	public SlotInfo(long slotTime, char slotPostfix, String apt, boolean available)
	{
		this.slotTime = slotTime;
		this.slotPostfix = slotPostfix;
		mAvailable = available;
		mFlt = null;
		
	    // A null airport name becomes "" so toString never sees null.
	    if (apt == null || apt.length() == 0)
		   this.aptName = "";
	    else
		   this.aptName = apt;
	}
	
	/**
	 * Construct a new UDPSlot that has identical field as parameter UDPSlot 
	 * @param si	initial UDP slot  
	 */
	public SlotInfo(SlotInfo si)
	{
	    // Does not copy the associated flight, so the new slot has none.
	    update(si);
	}
	
	public String getElementName()
	{
	    return aptName;
	}
    
	/**
	 * 
	 * @return	starting time of this slot in milliseconds
	 */
	public long getSlotTimeInMillis()
	{
		return slotTime;
	}
   
    public CharFlightTime getSlotTime()
    {
        return new CharFlightTime(this);
    }
	
    /**
     * 
     * @param slotTime	set starting time of this slot in millisecond
     */
	public void setSlotTime(long slotTime)
	{
		this.slotTime = slotTime;
	}
   
	
   /**
    *	Set new slot time if GDP is extended
    * 	@param newSlotTime the new slot time to set
    */ 
    public void setSlotTime(FlightTime newSlotTime)
    {
        this.slotTime = newSlotTime.getTimeInMillis();
    }
	
    /**
	 * 
	 * @return	postfix code of this slot
	 */
	public char getPostfix()
	{
		return slotPostfix;
	}
	
	/**
	 * 
	 * @param slotPostfix	set postfix code for this slot
	 */
	public void setPostfix(char slotPostfix)
	{
		this.slotPostfix = slotPostfix;
	}
	
	/**
	 * @return	return if this slot is available or not
	 */
	public boolean isAvailable()
	{
		return mAvailable;
	}
	
	/**
	 * set slot to be available in case of UDP
	 * or set slot unavailable when it is matched with flight 
	 * @param available	set if this slot is available or not
	 */
	public void isAvailable(boolean available)
	{
		mAvailable = available;
	}
	
	public boolean isBadSlot()
	{
		// Bad only when both the postfix and the time hold their default values.
		return (slotPostfix == 'X' && slotTime == FlightTime.BAD_TIME_IN_MILLIS); 
	}
	
	/**
	 * return flight that this slot is associated with
	 * @return flight that this slot is associated with
	 */
	public FSMFlightRecord getAssociatedFlight()
	{
	    return mFlt;
	}
	
	/**
	 * set flight according the input
	 * set availability to true if passed in flight is null
	 * @param flt  flight to set 
	 */
	public void setAssociatedFlight(FSMFlightRecord flt)
	{
	    // keep original setting
	    mFlt = flt;
	    
	    // set availability according to nullity of flight 
	    if (mFlt == null)
	        mAvailable = true;
	    else
	        mAvailable = false;
	}
	
	/*********************** Interface implementation ********************************/
	/**
	 * @return negative or positive number as this time 
	 * is less than or greater than input object
	 */
	public int compareTo(SlotInfo other)
	{
		int ret;
		
		// Ordered by time, then by postfix character, which matches equals.
		if (slotTime < other.getSlotTimeInMillis())
			ret = -1;
		else if (slotTime > other.getSlotTimeInMillis())
			ret = 1;
		else
			ret = slotPostfix - other.getPostfix();
		
		return ret;
	}
	
	/**
	 * Update UDPSlot based on the input UDPSlot info.  
	 * @param si	UDP Slot to copy from 
	 * This slot will be updated with
	 * airport information and slot time
	 */
	public void update(SlotInfo si)
	{
		// copy slot information
		aptName = si.aptName;
		mAvailable = si.mAvailable;
		slotPostfix = si.slotPostfix;
		slotTime = si.slotTime;
	}
	
	public Object clone()
	{
		try
		{
			// A shallow copy, so the clone shares the same flight record.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
	
	/**
	 * @return	true if this slot has one time with input slot, otherwise false
	 */
	public boolean equals(Object obj)
	{
	    boolean ret = false;
	    
	    if (obj != null && obj instanceof SlotInfo)
	    {
	        SlotInfo other = (SlotInfo) obj;
	        ret = (slotTime == other.slotTime && slotPostfix == other.slotPostfix);
	    }
	    
	    return ret;
	}
	
	public int hashCode()
	{
	    // Uses only the low 32 bits of the time; equal slots have equal times, so they get equal
	    // hashes.
	    return (int) (slotTime & 0xFFFFFFFF);
	}
	
	/**
	 * @return return airport name followed by ddHHmm slot time  
	 */
	public String toString()
	{
	    String ret;
	    
         // A bad slot prints as "-"; any other slot prints as name '.' ddHHmm, without doubling a
         // trailing dot.
         if (isBadSlot())
         {
            ret = "-";
         }
         else  
         {
             StringBuffer buf = new StringBuffer(aptName);
             if (aptName.endsWith("."))
            	 buf.append(getSlotTime().toString("ddHHmm"));
             else
            	 buf.append('.').append(getSlotTime().toString("ddHHmm"));
             
             ret = buf.toString();
         }
            
         return ret;
	}
}
