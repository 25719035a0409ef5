package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.genlib.util.ConfigParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Used to apply a bunch of filters to an object. Subclasses define how
 * the filters in the list are combined.<p>
 *
 * Additional filters can be added to the group, so is not immutable.<p>
 *
 */
public abstract class FilterList extends Filter {

  protected List<Filter> theFilters;

  /**
   * Creates a new FilterList with no filters and
   * <code>&lt;anonymous></code> name.
   */
  public FilterList() {
    super();
    theFilters = new ArrayList<Filter>();
  }

  /**
   * Create a new filter with zero Filter's in it and name.
   */
  public FilterList(String filterName) {
    super(filterName);
    theFilters = new ArrayList<Filter>();
  }

  /**
   * Automatically generates a name for this filter, based on the contents
   * of this list.
   */
  public String autoGenerateName() {
    // For example, the children "A" and "B" under "AND" build "A AND B AND ", and the last
    // connector is then cut off, leaving "A AND B".
    String connector = " " + filterType + " ";
    StringBuffer temp = new StringBuffer(50);
    Iterator iter = theFilters.iterator();
    while (iter.hasNext()) {
      temp.append(((Filter)iter.next()).getFilterName()).append(connector);
    }
    // remove last connector
    if (temp.length() >= connector.length()) {
      return temp.substring(0, temp.length() - connector.length());
    } else {
      return "";
    }
  }

  /**
   * recursive toString.
   */
  public String toFullString(String indentation) {
    StringBuffer temp = new StringBuffer(indentation);
    Iterator iter = theFilters.iterator();
    String newIndentation = indentation + "    ";
    temp.append(toString());
    temp.append('\n').append(indentation).append("{\n");
    // for a generic filter type, add the class name
    if (filterType.equals("FILTER")) {
      temp.append(newIndentation).append(getClass()).append('\n');
    }
    while (iter.hasNext()) {
      temp.append(((Filter)iter.next()).toFullString(newIndentation));
    }
    temp.append(indentation).append("}\n");
    return temp.toString();
  }

  /**
   * Initialize the filter from ConfigParam subparamaters. This version
   * parses each subparameter into filters. Used to allow
   * packaging of the backup fast-time filter with filter group definition.
   */
   protected void initialize(ConfigParam theParam, ArrivalAirport arrAp) {
     // Each sub-parameter becomes one child filter, in config order. Sub-parameters that cannot be
     // built into a filter are skipped without notice.
     Iterator iter = theParam.getSubParams().iterator();
     while (iter.hasNext()) {
       ConfigParam frameParam = (ConfigParam)iter.next();
       // create with factory
       Filter aFilter = Filter.createFilter(frameParam, arrAp);
       // Only non-null filters are added here, but addFilter itself still accepts null.
       if (aFilter != null) addFilter(aFilter);
     }
   }

  /**
   * adds a filter to the list.
   */
  public void addFilter(Filter aFilter) {
    theFilters.add(aFilter);
  }

  /**
   * Remove all filters.
   */
  public void clear(){
    theFilters.clear();
  }

  /**
   * Returns <tt>true</tt> if the filter has no filters in it.
   */
  public boolean isEmpty() {
    return theFilters.size() == 0 ? true : false;
  }

  /**
   * Returns the number of filters making up this list.
   */
  public int size() {
    return theFilters.size();
  }

  /**
   * Returns filter at <code>index</code>, starting at zero.
   * If index is outside of range, will return <code>null</code>.
   */
  public Filter getFilter(int index) {
    // Out-of-range indices return null instead of throwing.
    if (index < 0 || index >= theFilters.size()) return null;
    return theFilters.get(index);
  }

  /**
   * Updates every filter in the list.
   */
  public void update(ArrivalAirport arrAp) {
    Filter aFilter = null;
    Iterator iter = theFilters.iterator();
    while (iter.hasNext()) {
      aFilter = (Filter)iter.next();
      // A null entry in the list would throw a NullPointerException here.
      aFilter.update(arrAp);
    }
  }

  public abstract Object clone();

}
