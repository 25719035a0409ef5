package com.misarel.fsm.lib.algorithm.ipm;

/**
 * The two numbers shown per key and per total in the scenario statistics: value1 (count, delay
 * or average) and value2 (change in delay, or its average). Both default to 0.
 */
public class DisplayFormat {
	private Number value1;
	private Number value2;

	/**
	 * Both values start as Integer zero, so neither is null unless set to null.
	 */
	public DisplayFormat() {
		this(Integer.valueOf(0), Integer.valueOf(0));
	}

	public DisplayFormat(Number v1) {
		this(v1, Integer.valueOf(0));
	}

	public DisplayFormat(Number v1, Number v2) {
		value1 = v1;
		value2 = v2;
	}

	public Number getValue1() {
		return value1;
	}

	public Number getValue2() {
		return value2;
	}

	public void setValue1(Number v) {
		value1 = v;
	}

	public void setValue2(Number v) {
		value2 = v;
	}

	@Override
	public String toString() {
		// For example, 3 and 15 print as "3 15".
		return value1 + " " + value2;
	}
}
