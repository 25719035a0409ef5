package com.misarel.fsm.lib.msg;

import java.io.InvalidObjectException;
import java.io.Serializable;

/**
 * An object of this class encodes the identifier for a
 * specific service of the system (e.g. FSM_CLIENT,
 * FSM_MGR, UI_MGR, etc).  Each service value is registered
 * once in a static table, so getSvcType() and deserialization
 * return the appropriate static object for a valid value.
 */
public class FSMSvcType implements Serializable {
	
	private static final long serialVersionUID = 7622396724384320298L;
	
/**
 * Size of svcList: index 0 for VOLPE_SERVER plus indexes 1..12 for values 101..112.
 */
public static final int NUM_SERVICES = 13;
private static final FSMSvcType[] svcList = new FSMSvcType[NUM_SERVICES];

/**
 * Maps a service value to its svcList slot: 0 maps to 0 and 105 maps to 5. Values 1..100 and
 * negatives throw. Values above 112 return an index past the table, so the array access throws.
 */
public static int getIndex(int inVal) throws ArrayIndexOutOfBoundsException {
  // if server type ...
  if (inVal == 0) return(0);

  if (inVal > 100) return(inVal-100);

  throw new ArrayIndexOutOfBoundsException("bad service value");
} // getIndex();

/**
 * Inverse of getIndex for indexes 0..12: index 5 maps to 105. Indexes at or above NUM_SERVICES
 * throw. Negative indexes are returned as value+100.
 */
public static int getVal(int index) {
  if (index == 0) return(0);
  if (index < NUM_SERVICES) return(index+100);
  throw new ArrayIndexOutOfBoundsException("bad service index");
} // getVal();

public static FSMSvcType getSvcType(int inSvcVal) throws ArrayIndexOutOfBoundsException {
  int index = getIndex(inSvcVal);
  return(svcList[index]);
} // getSvcType();

public final int svcVal;
public final transient String svcName;

/**
 * These constants must follow svcList's initializer, since the constructor writes into svcList
 * during static initialization.
 */
public static final FSMSvcType VOLPE_SERVER = new FSMSvcType("VOLPE_SERVER",0);
public static final FSMSvcType FSM_SERVER = new FSMSvcType("FSM_SERVER",   101);
public static final FSMSvcType ALARM_MGR  = new FSMSvcType("ALARM_MGR",    102);
public static final FSMSvcType ADL_MGR    = new FSMSvcType("ADL_MGR",      103);
public static final FSMSvcType FSM_MGR    = new FSMSvcType("FSM_MGR",      104);
public static final FSMSvcType FSM        = new FSMSvcType("FSM_CLIENT",    105);
public static final FSMSvcType ADC_SERVER = new FSMSvcType("ADC_SERVER",   106);
public static final FSMSvcType UI_MGR     = new FSMSvcType("UI_MGR",       107);
public static final FSMSvcType UI_CLIENT  = new FSMSvcType("UI_CLIENT",    108);
public static final FSMSvcType HIST_MGR   = new FSMSvcType("HIST_MGR",     109);
public static final FSMSvcType NWA_MGR    = new FSMSvcType("NWA_MGR",      110);
public static final FSMSvcType FD_MGR     = new FSMSvcType("FD_MGR",       111);
public static final FSMSvcType USR_SVC    = new FSMSvcType("USR_SVC",      112);

/**
 * Blocks construction with no value, so every instance carries a checked svcVal.
 */
FSMSvcType() { throw new InternalError(); }

/**
 * Throws for an unmapped value before any field is set, so no instance exists with a bad value.
 */
FSMSvcType(String inSvcName, int inSvcVal) throws ArrayIndexOutOfBoundsException {

  // index into svcList; throws for a bad service value
  int index = getIndex(inSvcVal);

  svcName = inSvcName;
  svcVal = inSvcVal;

  // the first object created for a value is the registered one
  if (svcList[index] == null) svcList[index] = this;
} // FSMSvcType();

/**
 * svcName is transient, so a deserialized copy has no name. Replacing it with the registered
 * object restores the name and keeps one object per value.
 */
Object readResolve() throws InvalidObjectException {
  try { return(getSvcType(svcVal)); }
  catch (ArrayIndexOutOfBoundsException err) {
    throw new InvalidObjectException("bad svcVal read for FSMSvcType: " + err);
  }
} // readResolve();

public String toString() { return(svcName); }

/**
 * Equality and hash use svcVal only, so subclasses sharing a value compare equal here unless they
 * override.
 */
public int hashCode() { return(svcVal); }

public boolean equals(Object rhs) {
  if (rhs instanceof FSMSvcType) return(((FSMSvcType)rhs).svcVal == svcVal);
  return(false);
} // equals();

public int getIndex() throws ArrayIndexOutOfBoundsException { return(getIndex(svcVal)); }

public boolean isUserService() { return(svcVal == USR_SVC.svcVal); }

} // class FSMSvcType;
