package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.genlib.util.ConfigParam;

/**
 * Stand alone filters, composite filters, and other filter objects should all
 * derive from this Filter object.<p>
 *
 * Use Filterable interface in order to create custom ways of doing keyword
 * matching / constraint truth operators.<p>
 *
 */
public abstract class Filter {

  protected String filterType = "FILTER";

  /**
   * Creates a filter from a ConfigParam.
   * The member values of the filter are set in the <code>initialize</code>
   * method of the filter.
   */
  public static Filter createFilter(ConfigParam theParam, ArrivalAirport arrAp) {
    Filter aFilter = null;
    // Keys are matched without regard to case; an unknown key leaves aFilter null.
    String key = theParam.getKey().toUpperCase();
    String value = null;
    ConfigParam classParam = theParam.getSubParam("class");
    // class is a special value and used if FILTER has class arg
    value = (theParam.getValue() == null) ? "" : theParam.getValue();

    if (key.equals("CONSTRAINT")) {
      aFilter = new Constraint(value);
    } else if (key.equals("NEGATE")) {
      aFilter = new NegatedFilter();
    } else if (key.equals("CONSTRAINT_LIST")) {
      aFilter = new ConstraintFilterList(value);
    } else if ( key.equals("OR") ||
                key.equals("INCLUSIVE_FILTER_LIST")) {
      aFilter = new InclusiveFilterList(value);
    } else if ( key.equals("AND") ||
                key.equals("EXCLUSIVE_FILTER_LIST")) {
      aFilter = new ExclusiveFilterList(value);
    } else if (key.equals("FILTER")) {
      // Generic class field used. User must pass in class name for a
      // Filter at value.
      // This new filter must not depend on other classes that have
      // not been loaded (cannot load jar as well)
      if (classParam != null && classParam.getValue() != null) {
        try {
          // The class must be a Filter with a public no-argument constructor. Any failure here is
          // logged and the method returns null.
          aFilter = (Filter)Class.forName(classParam.getValue()).newInstance();
          aFilter.setFilterName(value);
        }catch (Exception e) {
          SysInfo.logEvent(128,
            "Exception creating '" + value + "' filter: " + e);
        }
      } else {
         SysInfo.logEvent(128,
            "No class specified for generic filter: " + value);
      }
    }

    // A filter that fails to build is logged and returned as null; callers such as
    // FilterList.initialize just drop it.
    if (aFilter == null) {
      SysInfo.logEvent(64, "Could not create filter from '" + key +
        "' configuration parameter.");
    } else {
      // initialize runs before the OR optimization, so optimizeFilter sees the list with its
      // children already filled in.
      aFilter.initialize(theParam, arrAp);
      if (aFilter instanceof InclusiveFilterList) {
        // Convert to a ConstraintFilterList if possible for optimization
        aFilter = ConstraintFilterList.optimizeFilter(
          (InclusiveFilterList)aFilter);
      }
    }
    return aFilter;
  }

  protected static final String DEFAULT_NAME = "<anonymous>";

  // Used to identify this filter
  protected String filterName;

  /**
   * Creates a filter, initially clear and named <code>&lt;anonymous></code>.
   */
  public Filter() {
    this(DEFAULT_NAME);
  }

  /**
   * Creates a filter named name.
   */
  public Filter(String name){
    this.filterName = name;
  }

  /**
   * Returns the type of this filter.
   */
  public String getFilterType() {
    return filterType;
  }

  /**
   * All subclasses have this value. Used for quick output
   * generation.
   */
  void setFilterType(String type) {
    this.filterType = type;
  }

  /**
   * Get the name of this filter
   */
  public String getFilterName() {
    return filterName;
  }

  /**
   * Automatically generate a filter name, based on the contents of the filter.
   * Returns the filter name, if this is not <code>&lt;anonymous></code>.
   *
   * Do not use this method if you want permanence, as the names may change.
   */
  public String autoGenerateName() {
    return getFilterName();
  }
  /**
   * Set the name of this filter
   */
  public void setFilterName(String name) {
    this.filterName = name;
  }

  /**
   * Initialize the filter from ConfigParam subparamaters. Used to allow
   * packaging of the backup fast-time filter with filter group definition.
   */
   protected abstract void initialize(ConfigParam theParam,
                                      ArrivalAirport arrAp);
  /**
   * Returns <tt>true</tt> if the filter does not do any filtering.
   */
  public abstract boolean isEmpty();

  /**
   * returns true if the object matches the filter.
   */
  public abstract boolean matches(Filterable theObject);

  /**
   * Makes full string output (with lots of white space)
   */
  public abstract String toFullString(String indentation);

  /**
   * Updates the filter for the given airport. Does nothing by default.
   */
  public void update(ArrivalAirport arrAp) {
    return;
  }

  /**
   * recursive toString.
   */
  public String toString() {
    return filterType + " " + filterName;
  }

}
