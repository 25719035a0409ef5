package com.misarel.fsm.lib.filter;

import com.misarel.fsm.lib.SysInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A filter list of Constraint objects, matching if the filtered object matches any of the Constraint
 * object.  Specifically, this is a type of InclusiveFilterList that allows only one type of 
 * constraint, but multiple possible match values.  This reduces the amount of code necessary to
 * match an attribute that are using an equivalency operator against a set of values (permitting
 * all of the filtered Constraint objects to be sorted independently).  For example:  permitting 
 * the filter element, REG == UAL_730 OR REG == N920MA, is equivalent to REG == [UAL_730 N920MA]: both
 * are true if REG == UAL_730 or REG == N920MA.  The ConstraintFilterList is highly optimized for
 * speed.  If a sublist containing Constraint objects of with the same the same attribute name and operator, 
 * the filter is changed at run-time into an instance of this class.
 * 
 */
public class ConstraintFilterList extends InclusiveFilterList {

 	public static final String FILTER_TYPE = "CONSTRAINT_LIST";
   	protected static final HashMap wrappedOps = new HashMap();

 	static {
		String[] opNames = ConstraintOperator.getOperatorNames();
		for (int i = 0; i < opNames.length; i++) {
			ConstraintOperator op = ConstraintOperator.getOperator(opNames[i]);
			wrappedOps.put(op, new ConstraintFilterListOperator(op));
		}
	}

	 // Variables
 	protected String attributeName;
 	protected ConstraintFilterListOperator relationalOp;
 	protected List matchValues = new ArrayList();
 	
 	/**
	 * Optimize the contents for speed if it's composed only of Constraint objects with the same relationalOp,
	 * and return a ConstraintFilterlist object with a List of matching values populated from the original
	 * InclusiveFilterList.  Otherwise return the original.
	 * 
	 * @param input
	 * @return InclusiveFilterList
	 */
 	public static InclusiveFilterList optimizeFilter(InclusiveFilterList input) {
 		// Lists of zero or one filter are returned unchanged.
 		if (input.size() <= 1) {
 			return input;
 		}
 		Constraint candidate = null;
 		Constraint last = null;
 		boolean optimize = true;
 		for (int i = 0; i < input.size() && optimize; i++) {
 			Filter f = input.getFilter(i); 
 			if (f instanceof Constraint) {
 				candidate = (Constraint) f;
 				if (last != null) {
 					if (!(candidate.getAttributeName().equals(last.getAttributeName()))
 							||candidate.getRelationalOp() != last.getRelationalOp()) {
 						optimize = false;
 					}
 				}
 				last = candidate;
 			} else {
 				optimize = false;
 			}
 		}
 		if (optimize) {
 			ConstraintFilterList rval = new ConstraintFilterList(input.getFilterName());
 			rval.attributeName = candidate.getAttributeName();
 			rval.setRelationalOp(candidate.getRelationalOp());
 			// The new list shares the input's filter collection instead of copying it.
 			rval.theFilters = input.theFilters;
 			Iterator i = rval.theFilters.iterator();
 			while (i.hasNext()) {
 				Filter f = (Filter) i.next();
 				rval.matchValues.add(((Constraint) f).getMatchValue());
 			}
 			return rval;
 		}
 		return input;
 	}

	/**
 	 * Allocate a template 
	 */
 	public ConstraintFilterList() {
 		// With a null operator, the map lookup leaves relationalOp null and matches() returns
 		// false.
 		this(null, null);
 	}
 
 	/**
 	 * @param name
 	 */
 	public ConstraintFilterList(String name) {
 		super(name);
 		filterType = FILTER_TYPE;
 	}
 
 	public ConstraintFilterList(String name, ConstraintOperator op) {
 		attributeName = name;
 		filterType = FILTER_TYPE;
 		setRelationalOp(op);
 	}
 	
 	public Object clone() {
 		// The clone gets the filters together with the attribute, operator, type and match values,
 		// so it matches like the original.
 		ConstraintFilterList theClone = new ConstraintFilterList(this.getFilterName());
 		theClone.theFilters.addAll(theFilters);
 		theClone.attributeName = attributeName;
 		theClone.relationalOp = relationalOp;
 		theClone.filterType = filterType;
 		theClone.matchValues.addAll(matchValues);
 		return theClone;
 	}
 	
 	public String getAttributeName() {
 		return attributeName;
 	}
 
  	public ConstraintOperator getRelationalOp() {
 		// This throws a NullPointerException when no operator wrapper is set.
 		return relationalOp.delegateOperator;
 	}
 
 	public void setRelationalOp(ConstraintOperator op) {
 		relationalOp = (ConstraintFilterListOperator) wrappedOps.get(op);
 	}
 	
 	public String autoGenerateName() {
 		if (size() == 0) return "";
 		// The type is compared by reference to the constant, which works because only this
 		// constant or the literal "OR" is ever assigned here.
 		if (filterType == FILTER_TYPE) {
 			StringBuffer name = new StringBuffer(attributeName);
 			name.append(" ").append(getRelationalOp().opName).append(" ").append(matchValues.toString());
 			return name.toString();
 		} else {
 			return super.autoGenerateName();
 		}
 	}
 	
 	public void clear() {
 		matchValues.clear();
 		super.clear();
 	}
 
 	public boolean matches(Filterable entry) {
 		if (filterType == FILTER_TYPE) {
 			if (relationalOp != null) {
 				// All values are passed at once; the wrapper operator returns true if any one
 				// matches, and true for an empty list.
 				return entry.constraintTrue(attributeName, relationalOp, matchValues);
 			} else {
 				SysInfo.logEvent(128, this.toString() + ": relationalOp not set - match is false");
 				return false;
 			}
 		} else {
 			return super.matches(entry);
 		}
 	}
 
    public String toString() {
 		return "OR " + filterName;
 	}
 
 	public void addMatchValue(Object matchValue)
 	{
 		addFilter(new Constraint(attributeName, getRelationalOp(), matchValue));
 	}
 	
 	public void addMatchValues(String matchValueStrings)
 	{
 		if (matchValueStrings != null && matchValueStrings.length()>0)
 		{
 			// Commas, colons, semicolons and spaces all separate values, and runs of them count as
 			// one separator.
 			String[] vals = matchValueStrings.split("[,:; ]+");
 			for(int i=0; i<vals.length;i++)
 			{
 				Constraint c = new Constraint(attributeName, getRelationalOp(), vals[i]);
 				c.setFilterName(vals[i]);
 				addFilter(c);
 			}
 		}
 	}
 	
	public void addFilter(Filter newFilter) throws IllegalArgumentException {
		if (newFilter instanceof ConstraintFilterList) {
			ConstraintFilterList cFilterList = (ConstraintFilterList) newFilter;
 			if (attributeName != null && 
 					attributeName.equals(cFilterList.attributeName)
 					&& getRelationalOp().equals(cFilterList.getRelationalOp())) {
 				Iterator i = ((FilterList) newFilter).theFilters.iterator();
 				while (i.hasNext()) {
 					Filter f = (Filter) i.next();
 					this.addFilter(f);
 				}
 				return;
 			} 
    	
 		} 

 		if (!(newFilter instanceof Constraint)) {
			// Any non-Constraint child turns the list into a general OR list for good; later
			// constraints no longer switch it back.
			filterType = "OR";
		} else {
			Constraint c = (Constraint) newFilter;
 			// The first constraint added fixes the attribute and operator for the fast path.
 			if (theFilters.size() == 0) {
 				attributeName = c.attributeName;
 				setRelationalOp(c.getRelationalOp());
 				filterType = FILTER_TYPE;
 			}
 			// This throws a NullPointerException if a constraint with no attribute is the first
 			// one added.
 			if (filterType == FILTER_TYPE && attributeName.equals(c.attributeName)
 					&& getRelationalOp().equals(c.getRelationalOp()))
 			{
 				// Save match value separately.
 				matchValues.add(c.getMatchValue());
 			} else
 			{
 				filterType = "OR";
 			}
 		}
 		super.addFilter(newFilter);
    }
	
}
