package com.misarel.fsm.lib.center;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Holds information about a given control center.
 */
public class CenterInfo implements Serializable
{
   public static final long serialVersionUID = 7905370084820808475L;
//   The center identifier e.g. ZLA, ZOB, ZAN
   private final String mID;
//   Center number from 0 to (N-1), where N = # centers in file used
   private final int mIDNumber;
//   Whether the center uses GDP
   private boolean useGDP = false;
//   Should be one of these:  "USA", "CDN", "MEX", or "OTHER" at this point
   private String mCountry;
//   The center name e.g. "SALT LAKE ARTCC"
   private String mName;

//   array that holds the keywords that can be applied to airports as well as centers
   private final List<String> centerKeywords;
//   hashmap that holds the center-only or airport-only info for the center keywords
   private final HashMap<String, Collection<String>> ckCenterOnlyQ;
   private final HashMap<String, Collection<String>> ckAirportOnlyQ;
//   array that holds the keywords that can be applied to airports only
   private final List<String> airportKeywords;
//   hashmap that holds the airport info for the airport keywords
   private final HashMap<String, Collection<String>> airportKeywordQ;

   /**
    * Create an empty instance
    *
    * @param id The center identifier, e.g. ZLA, ZOB, ZAN
    * @param idNum  Center number from 0 to (N-1), where N = # centers in file used
    */
   public CenterInfo(String id, int idNum)
   {
      mID = id;
      mIDNumber = idNum;
      centerKeywords = new ArrayList<String>();
      ckCenterOnlyQ = new HashMap<String,Collection<String>>();
      ckAirportOnlyQ = new HashMap<String,Collection<String>>();
      airportKeywords = new ArrayList<String>();
      airportKeywordQ = new HashMap<String,Collection<String>>();
   }

   /**
    * Get the center ID, e.g. ZLC, ZOB, ZAN, etc.
    *
    * @return The ID
    */
   public String getID()
   {
      return mID;
   }

   /**
    * Get the center number (from 0 to (N-1))
    *
    * @return The number
    */
   public int getIDNumber()
   {
      return mIDNumber;
   }

   public boolean getUseGDP()
   {
      return useGDP;
   }

   public void setUseGDP(boolean useIt)
   {
      useGDP = useIt;
   }

   /**
    * Get the country
    *
    * @return The country
    */
   public String getCountry()
   {
      return mCountry;
   }

   /**
    * Set the country
    *
    * @param cy Country ID
    */
   public void setCountry(String cy)
   {
      mCountry = cy;
   }

   /**
    * Get the center name
    *
    * @return The name
    */
   public String getName()
   {
      return mName;
   }

   /**
    * Set the center name
    *
    * @param nm Center name
    */
   public void setName(String nm)
   {
      mName = nm;
   }

   /**
    * Get a list of all the keywords that apply to the center
    *
    * @return The keyword list
    */
   public List<String> getCenterKeywords()
   {
      // A copy is returned so callers cannot change the keyword list held here.
      return new ArrayList<String>(centerKeywords);
   }

   /**
    * Get the center keyword info (i.e. collections of centers and/or airports
    * for the named keyword)
    *
    * @param ckey The keyword to lookup
    * @return List of centers/airports for the keyword
    */
   public Collection<String> getCenterKeywordInfo(String ckey)
   {
      // Merges the center part and the airport part of the keyword; an unknown keyword gives an
      // empty list.
      Collection<String> infoList = new ArrayList<>();
      Collection<String> infoQ = ckCenterOnlyQ.get(ckey);
      if(infoQ != null)
         infoList.addAll(infoQ);
      infoQ = ckAirportOnlyQ.get(ckey);
      if(infoQ != null)
         infoList.addAll(infoQ);

      return infoList;
   }

   /**
    * Get the list of centers for a center keyword
    *
    * @param ckey The keyword to lookup
    * @return List of centers for the keyword
    */
   public Collection<String> getCentersByCenterKeyword(String ckey)
   {
      // The keyword must exist here; the ArrayList copy constructor throws NullPointerException on
      // a missing key.
      return new ArrayList<String>(ckCenterOnlyQ.get(ckey));
   }

   /**
    * Get a list of all airports for a center keyword
    *
    * @param ckey The keyword to lookup
    * @return List of airports for the keyword
    */
   public Collection<String> getAirportsByCenterKeyword(String ckey)
   {
      // Same as for centers: an unknown keyword throws NullPointerException.
      return new ArrayList<String>(ckAirportOnlyQ.get(ckey));
   }

   /**
    * Get a list of all airport keywords for the center
    *
    * @return The airport keyword list
    */
   public List<String> getAirportKeywords()
   {
      return new ArrayList<String>(airportKeywords);
   }

   /**
    * Get a collection of airport for the airport keyword
    *
    * @param key The keyword to lookup
    * @return The airport collection
    */
   public Collection<String> getAirportKeywordInfo(String key)
   {
      // An unknown airport keyword throws NullPointerException rather than returning an empty
      // list.
      return new ArrayList<String>(airportKeywordQ.get(key));
   }

   /**
    * Get a string representation of all the center information
    *
    * @return The info
    */
   @Override
   public String toString()
   {
      String retval = "Center " + mID;
      retval += " " + useGDP;
      retval += " " + mCountry;
      retval += " " + mName;
      retval += "\n" + "Center Keywords = " + centerKeywords + "\n";
      retval += "Airport Keywords = " + airportKeywordQ;

      return(retval);
   }

   /**
    * Add a new center keyword
    *
    * @param ckey The center keyword
    * @param centers Collection of centers linked to the keyword
    * @param airports Collection of airports linked to the keyword
    */
   protected void addCenterKeyword(String ckey, Collection<String> centers,
                                        Collection<String> airports)
   {
      // Adding the same keyword twice lists it twice but the maps keep only the last collections.
      centerKeywords.add(ckey);
      ckCenterOnlyQ.put(ckey, centers);
      ckAirportOnlyQ.put(ckey, airports);
   }

   /**
    * Add a new airport keyword
    *
    * @param akey Airport keyword
    * @param airports Airports linked to the keyword
    */
   protected void addAirportKeyword(String akey, Collection<String> airports)
   {
      airportKeywords.add(akey);
      airportKeywordQ.put(akey, airports);
   }
}
