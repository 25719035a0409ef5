/*
 * Compares two strings alphabetically while ignoring differences in letter case.
 */
package com.misarel.fsm.lib.flt;

import java.util.Comparator;

class CompareStringsIgnoreCase implements Comparator<String> {
	public int compare(String str1, String str2) {
		return str1.compareToIgnoreCase(str2);
	}
}
