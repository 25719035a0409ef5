package com.misarel.fsm.lib.algorithm.ipm;

/**
 * Special object used to signify an error was caught and the message was
 * placed in the scenario error list.
 */
public class IPMModelException extends Exception {
	/*
	 *  M E M B E R   V A R I A B L E S
	 */
	public static final IPMModelException RECORDED_EXCEPTION = new IPMModelException("Exception Recorded");

	/*
	 *  C O N S T R U C T O R
	 */
	private IPMModelException(String msg)
	{
		super(msg);
	}
}
