package com.misarel.fsm.lib.center;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.io.Magic;
import com.misarel.fsm.lib.io.MetronFileReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Singleton class: Holds and allows retrieval of information from the input
 * centers file.
 */
public class CenterInfoDB implements Serializable
{
   public static final long serialVersionUID = -8108230854745167640L;
//   A few 3-letter country codes used for centers
   public static final String USA = "USA";
   public static final String CDN = "CDN";
   public static final String MEX = "MEX";
   public static final String OTHER = "OTHER";
   public static final List<String> COUNTRY_CODES = new ArrayList<String>(4);
   static {
      COUNTRY_CODES.add(USA);
      COUNTRY_CODES.add(CDN);
      COUNTRY_CODES.add(MEX);
      COUNTRY_CODES.add(OTHER);
   }

   /**
    * The single shared instance; null until createInfoDB or setInfoDB is called.
    */
   private static CenterInfoDB FCID = null;

   /**
    * Get an instance of the class
    *
    * @return The instance
    */
   public static synchronized CenterInfoDB instance()
   {
      return(FCID);
   }

   /**
    * Create the class from the given input file
    *
    * @param csFile The centers file
    * @return True if successfully created
    */
   public static boolean createInfoDB(String csFile)
   {
      CenterInfoDB fcid = new CenterInfoDB();
      // The instance is only published after the whole file reads successfully, so a failed read
      // keeps the previous one.
      if(fcid.readCenterInfoDB(csFile))
      {
         setInfoDB(fcid);
         return true;
      }
      else
         return false;
   }

   /**
    * Set the instance of the class
    *
    * @param fcid The instance
    */
   public static synchronized void setInfoDB(CenterInfoDB fcid)
   {
      FCID = fcid;
   }

   /**
    * Create an empty instance
    */
   private CenterInfoDB()
   {
      centerQ = new HashMap<String, CenterInfo>();
      generalCenterKeywordQ = new HashMap<String,Collection<String>>();
      generalAirportKeywordQ = new HashMap<String,Collection<String>>();
   }

/**
 * Read in the global centers database.
 * @param cfile the path to the centers file
 * @return True if the file was read
 */
   private boolean readCenterInfoDB(String cfile)
   {
      boolean readGood = false;
   	// Tokens are parsed as sections: START_CENTERS must come before the keyword sections, since
   	// center lookups happen while keywords are read.
   	String buf, keyptr;
   	int i = 0;
   	CenterInfo newCenterInfo;
      MetronFileReader mfr;
      
      try
      {
         mfr = new MetronFileReader(Magic.PROD_FAA, Magic.MAGIC_CENTER_INFO, cfile, true);
         SysInfo.logEvent(2, "Reading center file: " + cfile);
         // Only version 2 of the centers file is accepted.
         if(mfr.getVersionNumber() != 2)
         {
            SysInfo.logEvent(128, "Wrong version number ("
                    + mfr.getVersionNumber() + ") for center data file:\n" + cfile + "\n");
            return(false);
         }		

         while((buf=mfr.readToken()) != null)
         {
            if(buf.equals("START_CENTERS"))
            {
               i = 0;
               while((buf = mfr.readToken()) != null && !buf.equals("END_CENTERS"))
               {
                  // Center numbers follow file order, starting at 0 for each START_CENTERS
                  // section.
                  newCenterInfo = new CenterInfo(buf, i++);
                  keyptr = mfr.readToken();
                  // Any token other than USE_GDP turns GDP off for this center.
                  newCenterInfo.setUseGDP(keyptr.equals("USE_GDP"));
                  newCenterInfo.setCountry(mfr.readToken());
                  newCenterInfo.setName(stripQuotes(mfr.readLine()));
                  centerQ.put(newCenterInfo.getID(), newCenterInfo);
               }
               SysInfo.logEvent(2, "Read " + centerQ.size() +
                       " centers.");
            }
            else if(buf.equals("START_GENERAL_KEYWORDS"))
            {
               while((keyptr = mfr.readToken()) != null &&
                     !keyptr.equals("END_GENERAL_KEYWORDS"))
               {
                  if(keyptr.equals("START_CENTER_KEYWORD"))
                  {
                     processCenterKeyword(mfr, null);
                  }
                  else if(keyptr.equals("START_AIRPORT_KEYWORD"))
                  {
                     processAirportKeyword(mfr, null);
                  }
               }
               SysInfo.logEvent(2, "Read " +
                               generalCenterKeywordQ.size() + " general center keywords.");
               SysInfo.logEvent(2, "Read " +
                               generalAirportKeywordQ.size() + " general airport keywords.");
            }
            else if(buf.equals("START_CENTER"))
            {
               keyptr = mfr.readToken();
               // A START_CENTER block for an unknown center is not read, so its tokens are parsed
               // again by the outer loop.
               newCenterInfo = centerQ.get(keyptr);
               if(newCenterInfo != null)
               {
                  // add a keyword for "all centers I have control of"
                  addCenterKeyword(newCenterInfo, "ALL",
                          getAllKeyword(newCenterInfo.getID()));
                  while((keyptr = mfr.readToken()) != null && !keyptr.equals("END_CENTER"))
                  {
                     if(keyptr.equals("START_CENTER_KEYWORD"))
                     {
                        processCenterKeyword(mfr, newCenterInfo);
                     }
                     else if(keyptr.equals("START_AIRPORT_KEYWORD"))
                     {
                        processAirportKeyword(mfr, newCenterInfo);
                     }
                  }
                  SysInfo.logEvent(2, "Read " +
                             newCenterInfo.getCenterKeywords().size() +
                             " center keywords for " + newCenterInfo.getID() + ".");
                  SysInfo.logEvent(2, "Read " +
                             newCenterInfo.getAirportKeywords().size() +
                             " airport keywords for " + newCenterInfo.getID() + ".");
               }
            }
         }

         readGood = true;
      }
      catch (FileNotFoundException fnfe)
      {
         SysInfo.logEvent(128, "Failed to access center data file:\n"
                                       + cfile + "\n" + fnfe);
         return(false);
      }
      catch (IOException e)
      {
         SysInfo.logEvent(128, "Error reading center data file:\n"
                                       + cfile + "\n" + e);
         return(false);
      }
      finally
      {
         mfr = null;
      }// finally

      return(readGood);
   }

   /**
    * Strips quotes from around a string
    *
    * @param inputLine The string
    * @return The stripped string
    */
   private static String stripQuotes(String inputLine)
   {
      int q1 = inputLine.indexOf("\"");
      int q2 = inputLine.lastIndexOf("\"");

      // Takes the text between the first and last double quote; a line without quotes makes this
      // throw.
      return(inputLine.substring(q1+1, q2));
   }

   /**
    * Create a new center keyword from the settings in the input centers file
    *
    * @param mfr File reader instance used to parse the file
    * @param currCI The center information object to get the keyword info
    * @throws IOException
    */
   private void processCenterKeyword(MetronFileReader mfr, CenterInfo currCI)
                               throws IOException
   {
      // The first token names the keyword; the remaining tokens up to END_CENTER_KEYWORD build its
      // contents in order.
      String key, ckey = mfr.readToken();
      Collection<String> clist = new ArrayList<String>();

      while((key = mfr.readToken()) != null &&
            !key.equals("END_CENTER_KEYWORD"))
      {
         // Checks run in a fixed order: centers, general center keywords, general airport
         // keywords, then this center's keywords; the first match wins.
         if(centerQ.containsKey(key))
            clist.add(key);           // it's a valid top-level center
         else if(key.startsWith("-") && centerQ.containsKey(key.substring(1)))
         {// remove key
            clist.remove(key.substring(1));
         }
         else if(generalCenterKeywordQ.containsKey(key))
            clist.addAll(generalCenterKeywordQ.get(key));
         else if(key.startsWith("-") && generalCenterKeywordQ.containsKey(key.substring(1)))
         {
            clist.removeAll(generalCenterKeywordQ.get(key.substring(1)));
         }
         else if(generalAirportKeywordQ.containsKey(key))
         {   // key is a general airport keyword
            clist.addAll(generalAirportKeywordQ.get(key));
         }
         else if(key.startsWith("-") && generalAirportKeywordQ.containsKey(key.substring(1)))
         {
            clist.removeAll(generalAirportKeywordQ.get(key.substring(1)));
         }
         else if(currCI != null && currCI.getCenterKeywords().contains(key))
         {
            clist.addAll(currCI.getCenterKeywordInfo(key));
         }
         else if(currCI != null && key.startsWith("-") &&
                 currCI.getCenterKeywords().contains(key.substring(1)))
         {
            clist.removeAll(currCI.getCenterKeywordInfo(key.substring(1)));
         }
         else if(currCI != null && currCI.getAirportKeywords().contains(key))
         {   // key is one of the center's airport keywords
            clist.addAll(currCI.getAirportKeywordInfo(key));
         }
         else if(currCI != null && key.startsWith("-") &&
                 currCI.getAirportKeywords().contains(key.substring(1)))
         {
            clist.removeAll(currCI.getAirportKeywordInfo(key.substring(1)));
         }
         else if(key.startsWith("-"))   // it's a bad airport, just remove it
            clist.remove(key.substring(1));
         else                      // it's an airport that has to be added
            clist.add(key);
      }
   // if no "current center" then we are processing general keywords,
   // just add the keyword to the collection
      if(currCI == null)
      {
         generalCenterKeywordQ.put(ckey, clist);
      }
   // otherwise process the keyword and add to the current center info
      else
      {
         addCenterKeyword(currCI, ckey, clist);
      }
   }

   /**
    * Add a keyword to the center info
    *
    * @param ci The center info
    * @param key The new keyword
    * @param items The center/airport info from the keyword
    */
   private void addCenterKeyword(CenterInfo ci, String key,
                                 Collection<String> items)
   {
      Iterator<String> iter = items.iterator();
      Collection<String> centerList = new ArrayList<String>(),
                           apList = new ArrayList<String>();

      // The ALL keyword keeps every item as a center and has no airports.
      if(key.equalsIgnoreCase("ALL"))
         ci.addCenterKeyword(key, items, apList);
      else
      {
         while(iter.hasNext())
         {
            String item = iter.next();
            // Items that are known centers go into the center list, everything else is taken as an
            // airport.
            if(centerQ.containsKey(item))
               centerList.add(item); // it's a valid top-level center
            else
               apList.add(item);  // it's an airport
         }
         ci.addCenterKeyword(key, centerList, apList);
      }
   }

   /**
    * Create a new airport keyword from the settings in the input centers file
    *
    * @param mfr File reader instance used to parse the file
    * @param currCI The center information object to get the keyword info
    * @throws IOException
    */
   private void processAirportKeyword(MetronFileReader mfr, CenterInfo currCI)
                             throws IOException
   {
      String key, ckey = mfr.readToken();
      Collection<String> clist = new ArrayList<String>();

      while((key = mfr.readToken()) != null &&
            !key.equals("END_AIRPORT_KEYWORD"))
      {
         // Airport keywords only look at airport keywords; center names here are taken as
         // airports.
         if(generalAirportKeywordQ.containsKey(key))
         {   // key is a general airport keyword
            clist.addAll(generalAirportKeywordQ.get(key));
         }
         else if(key.startsWith("-") && generalAirportKeywordQ.containsKey(key.substring(1)))
         {
            clist.removeAll(generalAirportKeywordQ.get(key.substring(1)));
         }
         else if(currCI != null && currCI.getAirportKeywords().contains(key))
         {   // key is one of the center's airport keywords
            clist.addAll(currCI.getAirportKeywordInfo(key));
         }
         else if(currCI != null && key.startsWith("-") &&
                 currCI.getAirportKeywords().contains(key.substring(1)))
         {
            clist.removeAll(currCI.getAirportKeywordInfo(key.substring(1)));
         }
         else if(key.startsWith("-"))
         {
            clist.remove(key.substring(1));
         }
         else  // it's an airport
         {
            clist.add(key);
         }
      }
   // if no "current center" then we are processing general keywords,
   // just add the keyword to the collection
      if(currCI == null)
      {
         generalAirportKeywordQ.put(ckey, clist);
      }
   // otherwise process the keyword and add to the current center info
      else
      {
         currCI.addAirportKeyword(ckey, clist);
      }
   }

   /**
    * Get the centers covered by the "ALL" keyword of the specified center:
    * all US centers for a US center, all US and Canadian centers for a
    * Canadian center
    *
    * @param topID The center identifier
    * @return The center identifiers, or null if the center is unknown
    */
   private Collection<String> getAllKeyword(String topID)
   {
      CenterInfo topCI = centerQ.get(topID);
      if(topCI == null)
         return(null);
      String country = topCI.getCountry();
      Iterator<CenterInfo> iter = centerQ.values().iterator();
      // A TreeSet gives the ids in sorted order with no duplicates.
      Collection<String> list = new TreeSet<String>();
      CenterInfo currCI;
      while(iter.hasNext())
      {
         currCI = iter.next();
         // Only US and Canadian centers get a non-empty ALL list: US includes US centers, Canadian
         // includes US and Canadian centers.
         if(country.equals(USA) && currCI.getCountry().equals(USA))
            list.add(currCI.getID());
         else if(country.equals(CDN) &&
            (currCI.getCountry().equals(USA) || currCI.getCountry().equals(CDN)))
            list.add(currCI.getID());
      }

      return(list);
   }

   /**
    * Get the number of centers in the database
    *
    * @return The number
    */
   public int numCenters()
   {
      return(centerQ.size());
   }

   /**
    * Get the info for the given center
    *
    * @param centerID The id of the center (e.g., ZAB, ZAN, etc.)
    * @return The center info
    */
   public CenterInfo getCenterInfo(String centerID)
   {
      return(centerQ.get(centerID));
   }

   /**
    * Get the info for the given center
    *
    * @param numID The id number of the center
    * @return The center info
    */
   public CenterInfo getCenterInfo(int numID)
   {
      // Linear scan; returns null when no center has that number.
      Iterator<CenterInfo> iter = centerQ.values().iterator();
      CenterInfo currCI;
      while(iter.hasNext())
      {
         currCI = iter.next();
         if(currCI.getIDNumber() == numID)
            return(currCI);
      }

      return(null);
   }

   /**
    * Get a sorted set of all the centers
    *
    * @return The list
    */
   public SortedSet<String> getCenterList()
   {
      return new TreeSet<String>(centerQ.keySet());
   }

   /**
    * Get a list of a country's centers
    * 
    * @param country The country
    * @return The list
    */
   public List<String> getCountryCenterList(String country)
   {
      List<String> centerList = new ArrayList<String>();
      CenterInfo ci;
      for(String cID : centerQ.keySet())
      {
         ci = centerQ.get(cID);
         // Matching ignores case; the result is sorted by center id.
         if(ci.getCountry().equalsIgnoreCase(country))
            centerList.add(cID);
      }
      Collections.sort(centerList);
      return(centerList);
   }

   /**
    * Get a list of all airports for the keyword
    *
    * @param keyword The keyword to lookup
    * @return The airport list
    */
   public List<String> getGeneralKeywordAirports(String keyword)
   {
      // Returns the stored collection itself, not a copy, and null for an unknown keyword.
      return((List<String>)generalAirportKeywordQ.get(keyword));
   }

// Center data structures
   private final HashMap<String, CenterInfo> centerQ;

//   map that holds the general keywords that can be applied to airports as well as centers
   private final HashMap<String, Collection<String>> generalCenterKeywordQ;
//   map that holds the general keywords that can be applied to airports only
   private final HashMap<String, Collection<String>> generalAirportKeywordQ;

}
