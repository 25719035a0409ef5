package com.misarel.fsm.lib.filter;

import java.util.Iterator;
import java.util.List;

/*
* A ConstraintFilterList-aware operator wrapper that forces a return true if the List
* is empty and determines if any value in the List returns true for the wrapped ConstraintOperator.
*/
class ConstraintFilterListOperator extends ConstraintOperator {

	private static final long serialVersionUID = -4178662521796013637L;
	ConstraintOperator delegateOperator;
	
	public ConstraintFilterListOperator(
			ConstraintOperator delegateOperator) {
		super(delegateOperator.opName, delegateOperator.opSymbol);
		this.delegateOperator = delegateOperator;
	}

	public boolean constraintTrue(Object op1, Object matchValues)
	{
		List theList = (List) matchValues;
		// An empty value list counts as a match, so an empty list filters nothing out.
		boolean result = false;
		if (theList.size() == 0) {
			result = true;
		} else {
			Iterator i = theList.iterator();
			// This stops at the first value for which the wrapped operator is true.
			while (!result && i.hasNext()) {
				result = delegateOperator.constraintTrue(op1, i.next());
			}
		}
		return result;
	}

	public String toString() {
		return delegateOperator.toString();
	}

}
