package com.misarel.fsm.lib.algorithm.util;

/** A custom exception that indicates the flight does not have a good open slot
 * 
 */
public class BadOpenSlotException extends NullPointerException {
	/** no-argument constructor
	 */
	public BadOpenSlotException () {
	}
	/** constructor that takes a string description of the exception
	 * @param message message describing the exception
	 */
	public BadOpenSlotException (String message) {
		// Because this extends NullPointerException, a handler that catches NullPointerException
		// also catches this exception.
		super (message);
	}
}
