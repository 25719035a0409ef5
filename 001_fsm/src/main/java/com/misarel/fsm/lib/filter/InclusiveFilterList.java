package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.SysInfo;

import java.util.Iterator;

/**
 * Used to apply a bunch of filters to an object. Is true if one of the
 * filters in the list is true. An empty filter list returns true<p>
 *
 * Additional filters can be added to the group, so is not immutable.<p>
 *
 */
public class InclusiveFilterList extends FilterList {

  public static final String FILTER_TYPE = "OR";

  /**
   * Creates a new InclusiveFilterList with no filters and
   * <code>&lt;anonymous></code> name.
   */
  public InclusiveFilterList() {
    super();
    filterType = FILTER_TYPE;
  }

  /**
   * Create a new filter with zero Filter's in it and name.
   */
  public InclusiveFilterList(String filterName) {
    super(filterName);
    filterType = FILTER_TYPE;
  }

  /**
   * returns true if the filter matches the Filterable object.
   */
  public boolean matches (Filterable theObject) {

    boolean result = false;
    Filter aFilter = null;
    Iterator iter = null;
    // Just return true if no filters in frame list
    if (theFilters.size() == 0) {
      result = true;
    } else {
      iter = theFilters.iterator();
      // Stops at the first filter that matches.
      while (result == false && iter.hasNext()) {
        aFilter = (Filter)iter.next();
        try {
          result = aFilter.matches(theObject);
        } catch (Exception e) {
          if (aFilter == null)  {
            SysInfo.logEvent(128, "InclusiveFilterList " + getFilterName() + " has a null filter.");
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
            SysInfo.logEvent(128, "Error matching InclusiveFilterList: " + aFilter.toFullString("") + " to: " + theObject);
          }
          // An exception makes the whole list fail to match, even if an earlier filter had
          // matched.
          return false;
        }
      }
    }
    return result;
  }


  /**
   * Remember to cast the return value of this method
   */
  public Object clone() {
    InclusiveFilterList newOne = new InclusiveFilterList(getFilterName());
    // A shallow copy: the child filters are shared between the two lists.
    newOne.theFilters.addAll(theFilters);
    return newOne;
  }


}
