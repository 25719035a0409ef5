/*
 * Immutable, serializable record of one impact condition: a numeric code, a category, a cause, and
 * two text strings. All five are fixed in the constructor and only read back through getters;
 * OpsnetInfoDB creates one for each parsed condition line and groups them by category.
 */
package com.misarel.fsm.lib.opsnet;

import java.io.Serializable;

public class ConditionInfo implements Serializable {
	public static final long serialVersionUID = -7956723654647330180L;
	private final int      mCode;
	private final String   mCategory;
	private final String   mCause;
	private final String   opsnetText;
	private final String   advisoryText;

	public ConditionInfo( int code, String category, String cause, String opsnetText, String advisoryText ) {
		mCode         = code;
		mCategory     = category;
		mCause        = cause;
		this.opsnetText   = opsnetText;
		this.advisoryText = advisoryText;
	}

	public int getCode() {
		return mCode;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getCause() {
		return mCause;
	}

	public String getOpsnetText() {
		return opsnetText;
	}

	public String getAdvisoryText() {
		return advisoryText;
	}

	/*** (non-Javadoc)
	********************************************************************************
	**** @see java.lang.Object#toString()
	********************************************************************************/
	public String toString() {
		// Joins the five fields with single spaces, so a null field prints as "null" and fields
		// that contain spaces cannot be split apart again from this string.
		return (
			   mCode         + " " +
			   mCategory     + " " +
			   mCause        + " " +
			   opsnetText   + " " +
			   advisoryText
		);
	}
}
