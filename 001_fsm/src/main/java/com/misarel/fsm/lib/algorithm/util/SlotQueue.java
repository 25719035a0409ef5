package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.FlightTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a queue of all the left over slots (i.e. those not used by excluded
 * flights) during an FSM run
 */
public class SlotQueue implements Cloneable
{
   public static final char MAX_POSTFIX = 'Y';

//   a list of all the available slots
   private List<SlotInfo> slotQ;
   private SlotParam slotParam;
//   a list of used slots
   private Map<Long, ArrayList<Character>> usedSlots;
   private FlightTime nextHour;
   private String aptName;

   /**
    * Create the slot queue from the slot parameters and arrival airport
    *
    * @param slotParam The slot parameters
    * @param arrAirport The arrival airport
    */
   public SlotQueue(SlotParam slotParam, ArrivalAirport arrAirport)
   {
      this.slotParam = slotParam;

      // The read lock covers reading the airport's flights while the used slots are collected.
      arrAirport.acquireReadLock();
      initializeQ(arrAirport);
      arrAirport.releaseReadLock();
   }

   /**
    * Get the list of slots in queue
    *
    * @return The slot list
    */
   public List<SlotInfo> getSlots()
   {
      return slotQ;
   }

   /**
    * Expand the slot queue by one hour
    *
    * @throws BadModelInputException When no slots are created
    */
   public void expandSlotQ() throws BadModelInputException
   {
      // Each attempt moves nextHour on by one hour, so up to 37 consecutive hours are tried before
      // giving up on a zero rate.
      int ptr = 0;
      do
      {
         if(createSlots4CurrentHour(nextHour) > 0)
            return;
      }
      while(++ptr < 37);

      SysInfo.logEvent(64, "Failed to expand new slot queue!");
      throw BadModelInputException.ZERO_AAR;
   }

   /**
    * Remove slots outside of start/end time
    */
   public void cleanseSlotQueue()
   {
      if(slotQ.size() > 0)
      {
         long startTime = slotParam.getStartTimeInMillis();
         long endTime = slotParam.getEndTimeInMillis();

         Iterator<SlotInfo> iter = slotQ.iterator();
         while(iter.hasNext())
         {
            long slotTime = iter.next().getSlotTimeInMillis();
            // Both bounds are inclusive; slots exactly at the start or end time are kept.
            if(slotTime < startTime || slotTime > endTime)
                iter.remove();
         }
      }
   }

   /**
    * Get the list of still unassigned slots
    *
    * @return The list
    */
   public List<SlotInfo> getProgUnassignedSlotList()
   {
      ArrayList<SlotInfo> unsubSlotList = new ArrayList<SlotInfo>();
      if(slotQ.size() > 0)
      {
         long startTime = slotParam.getStartTimeInMillis();
         long endTime = slotParam.getEndTimeInMillis();
         for(SlotInfo si : slotQ)
         {
            long slotTime = si.getSlotTimeInMillis();
            if(si.isAvailable() && slotTime >= startTime && slotTime <= endTime)
               unsubSlotList.add(si);
         }
      }

      return unsubSlotList;
   }

   /**
    * Sort the slot queue
    */
   public void reorderSlotQueue()
   {
      if(slotQ.size() > 0)
         Collections.sort(slotQ);
   }

   /**
    * Build the slot queue for the slot parameters and arrival airport
    *
    * @param arrAirport The arrival airport
    */
   private void initializeQ(ArrivalAirport arrAirport)
   {
      this.aptName = arrAirport.getElementName().toUpperCase();
      FlightTime startTime = new FlightTime(slotParam.getStartTimeInMillis());
      startTime.clear(Calendar.SECOND);
      startTime.clear(Calendar.MILLISECOND);
      // One extra hour past the end time is generated so the slot queue covers the last partial
      // hour.
      FlightTime endTime = new FlightTime(slotParam.getEndTimeInMillis() + 60 * 60 * 1000);

      slotQ = new ArrayList<SlotInfo>();
      collectUsedSlots(arrAirport);

      while(startTime.before(endTime))
         createSlots4CurrentHour(startTime);

      // nextHour is left at the first hour not yet filled, so expandSlotQ continues from there.
      nextHour = startTime;
   }

   /**
    * Create a list of slots available in the current hour
    *
    * @param hourStart The hour to create slots
    * @return The number created
    */
   private int createSlots4CurrentHour(FlightTime hourStart)
   {
      FlightTime hourEnd = null;
      char postfix = 'A';
      List<Character> slotsUsedCurrMin = null;
      int flightsThisHour = 0;
      FlightTime currTime = (FlightTime) hourStart.clone();

      // hourEnd is the same object as hourStart, so advancing it also moves the caller's time to
      // the next hour; the initial loop and nextHour rely on this.
      hourEnd = hourStart;
      hourEnd.add(Calendar.HOUR_OF_DAY, 1);
      hourEnd.clear(Calendar.MINUTE);
      hourEnd.clear(Calendar.SECOND);
      hourEnd.clear(Calendar.MILLISECOND);

      while(currTime.before(hourEnd))
      {
         /*
          * Slots are created one 15-minute block at a time, using the
          * rate in effect for that block.
          */
         int currQuarter = currTime.get(Calendar.MINUTE) / 15;
         int currRate = slotParam.getProgramRate().getActualRateAt(currTime,
                                       slotParam.getDelayMode());
         if(currRate <= 0)
         {
            // With no rate in this block, jump to the start of the next quarter hour without
            // creating slots; at minute 7 this adds 8 minutes.
            int nextTime = (currQuarter + 1) * 15 - currTime.get(Calendar.MINUTE);
            currTime.add(Calendar.MINUTE, nextTime);
            currTime.clear(Calendar.SECOND);
            currTime.clear(Calendar.MILLISECOND);
            continue;
         }
         // The interval is rounded down, so the leftover milliseconds are skipped first to make
         // the rate fit the block exactly; at rate 7, 900000 / 7 = 128571 ms and the first slot
         // starts 3 ms into the block.
         int slotInterval = 15 * 60 * 1000 / currRate;
         currTime.add(Calendar.MILLISECOND, 15 * 60 * 1000 - slotInterval * currRate);

         int lastMinute = -1;
         int currMin = currTime.get(Calendar.MINUTE);
         while(currMin / 15 == currQuarter)
         {
            // Slot times are truncated to the whole minute, so several slots can share one minute
            // and are told apart by their postfix letter.
            long slotMillis = currTime.getTimeInMillis() / 60000 * 60000;
            if(currMin != lastMinute)
            {
               postfix = 'A';
               lastMinute = currMin;
               // get the list of occupied slots in THIS minute
               slotsUsedCurrMin = usedSlots.get(slotMillis);
            }
            else
            {
               ++postfix;
            }
            // check if the slot is occupied
            if(slotsUsedCurrMin != null)
            {
               // Postfixes held by excluded flights in this minute are skipped so no new slot
               // repeats one of them.
               while(slotsUsedCurrMin.contains(postfix))
                  ++postfix;
            }
            // Past the last allowed postfix the minute is reported as a duplicate slot time and
            // lettering restarts at 'A'.
            if(postfix > MAX_POSTFIX)
            {
               FlightTime duplicateTime = new FlightTime(slotMillis);
               slotParam.duplicateSlotTime(duplicateTime);
               postfix = 'A';
            }
            SlotInfo si = new SlotInfo(slotMillis, postfix, aptName);
            slotQ.add(si);
            flightsThisHour++;

            // advance to the next slot in this quarter hour
             currTime.add(Calendar.MILLISECOND, slotInterval);
             currMin = currTime.get(Calendar.MINUTE);
         }
         // currTime is now completely into the next quarter-hour;
         // move back to the start of that quarter hour
         currTime.set(Calendar.MINUTE, 15 * (currMin / 15));
         currTime.clear(Calendar.SECOND);
         currTime.clear(Calendar.MILLISECOND);
      }// while currTime.before(hourEnd)

      return flightsThisHour;
   }

   /**
    * Collect the slot times of all excluded flights
    * @param arrAirport The arrival airport
    */
   private void collectUsedSlots(ArrivalAirport arrAirport)
   {
      Iterator<FSMFlightRecord> cFlt = arrAirport.getArrFltQ().getFlights().iterator();
      usedSlots = new HashMap<Long, ArrayList<Character>>();

      while(cFlt.hasNext())
      {
         FSMFlightRecord currFlt = cFlt.next();
         // Only excluded flights with a valid slot time that are not flagged by isFsCnxRM reserve
         // a postfix in their minute.
         if(currFlt.isExcluded() && currFlt.getSlotTimeInMillis() != FlightTime.BAD_TIME_IN_MILLIS
                                 && !currFlt.isFsCnxRM())
            addValue2Map(usedSlots, new Character(currFlt.getSlotInfo().getPostfix()),
                    new Long(currFlt.getSlotTimeInMillis()));
      }
   }

   /**
    * Append a value to the list stored under a key
    *
    * @param <KEY> Key type for map
    * @param <VAL> Value type for array list
    * @param h The map
    * @param newValue The value to insert
    * @param inputKey The key used to store the value
    */
   private <KEY, VAL> void addValue2Map(Map<KEY, ArrayList<VAL>> h, VAL newValue,
                   KEY inputKey)
   {
      ArrayList<VAL> currValues = null;

      // Creates the list the first time a key is seen; later values for the same key are appended,
      // duplicates included.
      if(h.get(inputKey) == null)
      {
         currValues = new ArrayList<VAL>();
      }
      else
         currValues = h.get(inputKey);
      currValues.add(newValue);
      h.put(inputKey, currValues);
   }
}
