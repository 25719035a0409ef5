package com.misarel.fsm.lib.algorithm.util;

/** Thrown when there is logical error in the model input
 * @note a series of static exception objects are defined as convenience 
 * 
 */
public class BadModelInputException extends Exception {
	/** AAR value of zero (all program hours)
	 */
	public static final BadModelInputException ZERO_AAR = new BadModelInputException("Program Rate zero in all program hours.");
	/** no flights included
	 */
	public static final BadModelInputException NO_INCLUDED_FLIGHTS = new BadModelInputException("No included flights found.");
	/** no eligible open slots
	 */
	public static final BadModelInputException NO_OPEN_SLOTS = new BadModelInputException("No eligible open slots found.");
	/** no flights eligible for model
	 */
	public static final BadModelInputException NO_ELIGIBLE_FLIGHTS = new BadModelInputException("No eligible flights found.");
	/** should have at least two flights included
	 */
	public static final BadModelInputException LESS_THAN_TWO_FLIGHTS = new BadModelInputException("At least two included flights required.");

	/** default, no-argument constructor
	 */
	public BadModelInputException () {
	}
	/** constructor with detailed message
	 * @param message string description
	 */
	public BadModelInputException (String message) {
		super (message);
	}
}
