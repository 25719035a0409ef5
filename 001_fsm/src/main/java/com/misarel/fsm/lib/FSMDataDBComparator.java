/*
 * Orders the relative data paths held by FSMDataDB, of the form year, year/month or
 * year/month/rest. The four-digit year is compared first, then the month abbreviation by its
 * position in the default locale's short month names.
 */
package com.misarel.fsm.lib;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Comparator;

class FSMDataDBComparator
  implements Comparator<String>, Serializable
{
   public FSMDataDBComparator()
   {
   }

   public boolean equals(Object fdcObj)
   {
      return (fdcObj instanceof FSMDataDBComparator);
   }

   /**
    * Needs strings of at least four characters, with the month at positions 5 to 7. When both
    * months match, the text from position 9 on is compared alphabetically.
    */
   public int compare(String s1, String s2)
   {
      int c = s1.substring(0,4).compareTo(s2.substring(0,4));
      if (s1.length() < 5) {
	return c;
      } else if (c == 0) {
	String t1 = s1.substring(5,8);
	String t2 = s2.substring(5,8);
	if (s1.length() < 9) {
	  String sm[] =
	    (new DateFormatSymbols()).getShortMonths();
	  int a = -1, b = -1;
	  for (int i = 0; i < sm.length && a == -1 && b == -1; i++) {
	    if (a == -1 && t1.equals(sm[i])) a = i;
	    if (b == -1 && t2.equals(sm[i])) b = i;
	  }
	  c = b-a;
	} else {
	  if (t1.equals(t2)) {
	    c = s1.substring(9).compareTo(s2.substring(9));
	  } else {
	    String sm[] =
	      (new DateFormatSymbols()).getShortMonths();
	    int a = -1, b = -1;
	    for (int i = 0; i < sm.length && a == -1 && b == -1; i++) {
	      if (a == -1 && t1.equals(sm[i])) a = i;
	      if (b == -1 && t2.equals(sm[i])) b = i;
	    }
	    c = b-a;
	  }
	}
      }
      return c;
    }     
}
