/*
 * A HashMap from each flight record to itself, with a lookup that first tries a bare flight ID and
 * then the full four-value key.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.flt.FSMFlightRecord;
import com.misarel.fsm.lib.flt.IdWrapper;

import java.util.HashMap;

public class FlightMap extends HashMap
{

public FlightMap()
{
super();
} // FlightMap

public FlightMap(int cap)
{
super(cap);
} // FlightMap

public void addFlight(FSMFlightRecord flt)
{
put(flt, flt);
} // addFlight

/**
 * Probes with an IdWrapper of id, and a hit is returned only if its IGTD time, origin and
 * destination also match; otherwise a new record built from the four values is used as a second
 * probe. A miss on the first probe returns null.
 */
public FSMFlightRecord getFlight(String id, String orig, String dest, long ft)
{
FSMFlightRecord rFlt = null;
FSMFlightRecord flt = (FSMFlightRecord)get(new IdWrapper(id));
if (flt != null)
  {
  if ((ft == flt.getIGTDInMillis()) && orig.equals(flt.getORIG())
      && dest.equals(flt.getDEST()))
    {
    rFlt = flt;
    } //if
  else
    {
    FSMFlightRecord ff = new FSMFlightRecord(id, orig, dest, ft);
    rFlt = (FSMFlightRecord)get(ff);
    } //else
  } //if
return rFlt;
} // getFlight
} // class FlightMap
