package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.airport.ArrivalAirport;
import com.misarel.genlib.util.ConfigParam;

import java.util.StringTokenizer;

/**
 * Negates the filter in the subparams. Just generates new truth values
 * from delegation hierarchy.
 *
 *
 */
public class NegatedFilter extends Filter{

  /**
   * This stays null until initialize or a setter gives it a value; matches, isEmpty and update
   * would throw NullPointerException before then.
   */
  private Filter theFilter;

  /**
   * Creates a new empty filter.
   */
  public NegatedFilter() {
    filterType = "NEGATE";
  }

  /**
   * Set the member field 'theFilter' to filter.
   * Just negates the <code>matches()</code> truth condition.
   */
  public NegatedFilter(Filter filter) {
    filterType = "NEGATE";
    theFilter = filter;
  }

  /**
   * Automatically generate a filter name, based on the contents of the filter.
   * Returns the filter name, prepended with <tt>"NOT"</tt>.
   *
   * Do not use this method if you want permanence, as the names may change.
   */
  public String autoGenerateName() {
    String temp = theFilter.getFilterName();
    if (temp == null || temp.equals(Filter.DEFAULT_NAME))
      temp = theFilter.autoGenerateName();
    return "NOT("+ temp + ")";
  }

  /**
   * Initialize the filter from ConfigParam subparamaters. Used to allow
   * packaging of the backup fast-time filter with filter group definition.
   */
  public void initialize(ConfigParam theParam, ArrivalAirport arrAp) {
    // use first element as filter type
    String line = theParam.getValue();
    // An optional quoted name comes first, for example "\"north\" CONSTRAINT x"; the name takes
    // length plus 2 characters, one for each quote.
    if (line.startsWith("\"")) {
      StringTokenizer strTokens = new StringTokenizer(line,"\"");
      String name = strTokens.nextToken();
      setFilterName(name);
      // add two for quotes
      line = line.substring(name.length()+2).trim();
    }

    // The first token of what is left becomes the key of the wrapped filter, and the rest of the
    // line becomes its value; a blank line throws NoSuchElementException.
    StringTokenizer strTokens = new StringTokenizer(line);
    String key = strTokens.nextToken();
    // remove the key
    line = line.substring(key.length()).trim();

    ConfigParam backupParam = new ConfigParam(key, line);
    // The wrapped filter gets this parameter's sub-parameters, so a negated list still builds its
    // children.
    backupParam.setSubParams(theParam.getSubParams());

    // The result may be null if createFilter could not build the wrapped filter.
    theFilter = Filter.createFilter(backupParam, arrAp);
  }

  /**
   * Returns <tt>true</tt> if <code>filter</code> is empty.
   */
  public boolean isEmpty() {
    return theFilter.isEmpty();
  }


  /**
   * Returns the opposite of what the sub filter would return from matching.
   */
  public boolean matches (Filterable theObject) {
    return !theFilter.matches(theObject);
  }

  /**
   * recursive toString, printed the archived string
   * NEGATE "filterName"    filter
   */
  public String toFullString(String indentation) {
    // Compares by reference, so only the shared DEFAULT_NAME object counts as unnamed; an equal
    // string built somewhere else prints as a quoted name.
    if (getFilterName() == Filter.DEFAULT_NAME)
      return indentation + "NEGATE\t" +theFilter.toFullString(indentation);
    else
      return indentation + "NEGATE \"" + getFilterName() +  "\"\t " +
                                        theFilter.toFullString(indentation);
  }

  /**
   * Get the filter that this filter negates.
   */
  public Filter getFilter() {
    return theFilter;
  }

  /**
   * Set the filter that will be negated.
   *
   * @param filter filter that represents this Filter
   */
  public void setFilter(Filter filter) {
    theFilter = filter;
  }

  /**
   * Update the composite filter.
   */
  public void update(ArrivalAirport arrAp) {
      theFilter.update(arrAp);
  }

  /**
   * Print the single subfilter prepended with <tt>NEGATE</tt>
   */
  public String toString() {
    return "NEGATE " + theFilter;
  }

}
