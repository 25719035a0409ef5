/*
 * Records which exemption reasons apply to a flight as bits in a BitSet and names one of them as
 * the main reason shown. Each StatusBit registers itself in a shared list when created and takes
 * the next bit number. addExemptStatus keeps the main reason at the lowest bit number set, and
 * clearing resets it to none. setExemptStatus is a clear followed by an add. A deserialized
 * StatusBit is swapped back for the registered instance.
 */
package com.misarel.fsm.lib.flt;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

@SuppressWarnings("serial")
public class ExemptStatus implements Cloneable, Serializable {
	// The order of declaration gives the bit numbers; a lower bit number takes
	// precedence as the main status.
	public final static StatusBit BY_ADL = new StatusBit("(from ADL)");
	public final static StatusBit EDCT_LT_FLOOR = new StatusBit("by Departure Time");
	public final static StatusBit BY_ETE = new StatusBit("by Enroute Time");
	public final static StatusBit BY_FACILITY = new StatusBit("by Facility");
	public final static StatusBit BY_EQUIP = new StatusBit("by Aircraft Type");
	public final static StatusBit BY_DO_STATUS = new StatusBit("by DO Status");
	public final static StatusBit BY_DO_VS_STATUS = new StatusBit("by DO Virtual Slot");
	public final static StatusBit BY_ARR_EXCLUSION = new StatusBit("by Arrival Time");
	/**
	 * Has the same label as EDCT_LT_FLOOR, so both give the same text from toString, but equals
	 * still tells them apart because it compares bits.
	 */
	public final static StatusBit BY_DEP_EXCLUSION = new StatusBit("by Departure Time");
	public final static StatusBit BY_DEP_STATUS = new StatusBit("by Departure Status");
	public final static StatusBit BY_DEP_AIRPORT = new StatusBit("by Departing Airport");
	public final static StatusBit BY_ARR_AIRPORT = new StatusBit("by Arrival Airport");
	public final static StatusBit BY_DEP_CENTER = new StatusBit("by Departing Center");
	public final static StatusBit BY_ARR_CENTER = new StatusBit("by Arrival Center");
	public final static StatusBit BY_AFP = new StatusBit("by AFP");
	public final static StatusBit BY_CTOP = new StatusBit("by CTOP");
	public final static StatusBit BY_SPECIFIC = new StatusBit("by Specific Flight");
	public final static StatusBit BY_AFIX = new StatusBit("by Arrival Fix");
	public final static StatusBit BY_CARRIER = new StatusBit("by Carrier");
	public final static StatusBit EXCLUDED = new StatusBit("and Excluded");
	public final static StatusBit BY_SCHED_TIME = new StatusBit("by Sched Arr Time");
	public final static StatusBit BY_DISTANCE = new StatusBit("by Distance");
	public final static StatusBit BY_SCHL_STATUS = new StatusBit("by Schedule Status");
	public final static StatusBit BY_USR_CAT = new StatusBit("by User Category");
	public final static StatusBit BY_CTL_ELEMENT = new StatusBit("by Control Element");
	
	private BitSet statusBits = new BitSet(StatusBit.numBits());

	/**
	 * Holds the lowest-numbered bit that is set, or null when none is set; addExemptStatus and
	 * clearExemptStatus keep it matched to the bits.
	 */
	private StatusBit mainStatusBit;
	
	ExemptStatus() {
	}

	/**
	 * Shows only the main reason; for example, with BY_ETE and BY_CARRIER set, this returns
	 * "Exempted by Enroute Time".
	 */
	public String toString() {
		if (isNotExempt()) {
			return "Not Exempted";
		} else {
			return mainStatusBit.toString();
		}
	}
	
	/**
	 * Only the bits are compared, because the main status is derived from them.
	 */
	public boolean equals(Object other) {
		if (other instanceof ExemptStatus) {
			return ((ExemptStatus)other).statusBits.equals(statusBits);
		} else {
			return false;
		}
	}
	
	public Object clone() {
		try {
			ExemptStatus theClone  = (ExemptStatus)super.clone();
			// super.clone copies only the field reference, so without this line the clone and the
			// original would share and change one BitSet; the immutable StatusBit can be shared.
			theClone.statusBits = (BitSet)statusBits.clone();
			return theClone;
		} catch (CloneNotSupportedException e) {
			// this should be impossible
			throw new InternalError(e.toString());
		}
	}
	
	public boolean isNotExempt() {
		return mainStatusBit == null;
	}
	
	public boolean isExempt(StatusBit skipBit) {
		return statusBits.get(skipBit.bitNum);
	}

	public void clearExemptStatus() {
		for (int bit = 0; bit < StatusBit.numBits(); bit++) {
			statusBits.clear(bit);
		}
		mainStatusBit = null;
	}

	public void setExemptStatus(StatusBit exemptStatus) {
		clearExemptStatus();
		addExemptStatus(exemptStatus);
	}

	public void addExemptStatus(StatusBit exemptStatus) {
		statusBits.set(exemptStatus.bitNum);
		// Adding BY_ETE and then BY_ADL makes BY_ADL the main status, since it was declared
		// earlier; adding BY_CARRIER afterwards leaves BY_ADL in place.
		if (mainStatusBit == null || exemptStatus.bitNum < mainStatusBit.bitNum) {
			mainStatusBit = exemptStatus;
		}
	}
	
	public static class StatusBit implements Serializable {
		private static final long serialVersionUID = 4113293456119408756L;
		private final static ArrayList BIT_LIST = new ArrayList();
		/**
		 * This field is transient, so a freshly read copy has no name until readResolve replaces
		 * it with the registered instance.
		 */
		public final transient String bitName;
		private final int bitNum;
		static int numBits() {
			return BIT_LIST.size();
		}
		StatusBit(String bitName) {
			this.bitName = bitName;
			// The current list size becomes the bit number, so numbers run 0, 1, 2 and so on in
			// creation order.
			this.bitNum = BIT_LIST.size();
			BIT_LIST.add(this);
		}
		public String toString() {
			return "Exempted " + bitName;
		}
		/**
		 * Numbers outside the registered range are rejected with InvalidObjectException before the
		 * list is read.
		 */
		private Object readResolve() throws ObjectStreamException {
			if (bitNum < 0 || bitNum >= BIT_LIST.size()) {
				throw new InvalidObjectException("bad bit: " + bitNum);
			} else {
				return BIT_LIST.get(bitNum);
			}
		}
	}
}
