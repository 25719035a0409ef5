package com.misarel.fsm.lib.flt;

/**
 * Wrapper for Strings that are Flight IDs that allows them to be placed in
 * HashSets, BinarySearchTrees, etc.
 */
public class IdWrapper {

	public final String theId;

	public IdWrapper(String id) {
		theId = id;
	}

	public int hashCode() {
		// Throws NullPointerException if the ID is null, even though equals accepts a null ID.
		return theId.hashCode();
	}
    
	/**
	 * equality is deemed if the other object is an 'IdWrapper'
	 * and its ID equals() this ID; or the other object
	 * is not an 'IdWrapper' but it equals() this ID.
	 * A null object is equal only if this ID is null.
	 *
	 * @param other the 'other' object to test for equals against
	 * @return true if they are equal.
	 */
	public boolean equals(Object other) {
		if (other == null) return theId == null;
		if (other instanceof IdWrapper) {
			return ((IdWrapper)other).theId.equals(theId);
		} else {
			// This delegates to the other object's equals on the String, so an IdWrapper equals
			// its plain String ID but the String does not equal the wrapper back.
			return other.equals(theId);
		}
	}
    
	public String toString() {
		return theId;
	}

}
