package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.SysInfo;

import java.util.Iterator;

/**
 * Used to apply a bunch of filters to an object. Is true if all
 * filters in the list are true. An empty filter list returns true<p>
 *
 * Additional filters can be added to the group, so is not immutable.
 * The matches() method is an &&ing of all filters.<p>
 *
 */
public class ExclusiveFilterList extends FilterList {

  public static final String FILTER_TYPE = "AND";

  /**
   * Creates a new ExclusiveFilterList with no filters and
   * <code>&lt;anonymous></code> name.
   */
  public ExclusiveFilterList() {
    super();
    filterType = FILTER_TYPE;
  }

  /**
   * Create a new filter with zero Filter's in it and name.
   */
  public ExclusiveFilterList(String filterName) {
    super(filterName);
    filterType = FILTER_TYPE;
  }

  /**
   * returns true if the filter matches the Filterable object.
   */
  public boolean matches (Filterable theObject) {
    boolean result = true;
    Filter aFilter = null;
    Iterator iter = theFilters.iterator();

    // Stops at the first filter that fails. With no filters the loop never runs, so the result
    // stays true.
    while (result && iter.hasNext()) {
      aFilter = (Filter)iter.next();
      try {
        result = aFilter.matches(theObject);
      } catch (Exception e) {
        // The filter is still null only when the null came from the list itself, because the
        // iterator handed back a null entry; the whole list is logged to show where it is.
        if (aFilter == null)  {
          SysInfo.logEvent(128, "ExclusiveFilterList " + getFilterName() + " has a null filter.");
          Iterator filters = theFilters.iterator();
          while (filters.hasNext()) {
            Filter filter = (Filter)filters.next();
            if (filter != null) {
              SysInfo.logEvent(128, filter.toFullString(""));
            } else {
              SysInfo.logEvent(128, "Null filter");
            }
          }
        } else {
          SysInfo.logEvent(128, "Error matching ExclusiveFilterList: " + aFilter.toFullString("") + " to: " + theObject);
        }
        // Any exception makes the whole list fail to match rather than being passed on to the
        // caller.
        return false;
      }
    }
    return result;
  }


  public Object clone() {
    // A shallow copy: the new list holds the same Filter objects as this one, not copies of them.
    ExclusiveFilterList newOne = new ExclusiveFilterList(getFilterName());
    newOne.theFilters.addAll(theFilters);
    return newOne;
  }

}
