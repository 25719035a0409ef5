package com.misarel.fsm.lib.msg;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * encodes the identifier for a specific service by unique name.
 * Names of UserSvc's must be unique; the key is the uppercase name.
 */
public class UserSvcType extends FSMSvcType implements Serializable {
  
  static final long serialVersionUID = -1592772864332806101L;
  
  private static final Map usrSvcMap = new HashMap();

  public static UserSvcType getUsrSvc(String usrSvcName) {
    synchronized(usrSvcMap) {
    	// Lookup is case-insensitive: "abc" and "ABC" give the same object, keeping the first
    	// spelling as its name.
    	UserSvcType usrSvcType = (UserSvcType)(usrSvcMap.get(usrSvcName.toUpperCase()));
    	if (usrSvcType == null) {
    	  usrSvcType = new UserSvcType(usrSvcName);
    	  // The constructor already stored this entry; this put stores the same mapping again.
    	  usrSvcMap.put(usrSvcType.usrSvcKey, usrSvcType);
    	} //if
    	return(usrSvcType);
    }//sync
  } // getUsrSvc();
  
  /**
   * Returns a list of all UserSvcType objects created so far
   */
  public static List<UserSvcType> getUsrSvcList() { 
  	synchronized (usrSvcMap) { return(new ArrayList(usrSvcMap.values())); }
  } // getUsrSvcList();
  
  public final String usrSvcKey; //all svcName's should be uppercase
  private String usrSvcName;

  /**
   * @throws IllegalArgumentException if name is not unique & this also registers name to this unique key
   */
  public UserSvcType(String usrSvcName) throws IllegalArgumentException {
    // All user services share USR_SVC's value, so the superclass registry keeps only the first
    // object created for that value.
    super(usrSvcName, USR_SVC.svcVal);
    usrSvcKey = usrSvcName.toUpperCase(); //key is the uppercase string - service key
    this.usrSvcName = usrSvcName;
    synchronized(usrSvcMap) { 
      // Direct construction with a key already in use throws. Use getUsrSvc to reuse an existing
      // instance.
      if (usrSvcMap.containsKey(usrSvcKey)) throw new IllegalArgumentException("addToUsrSvcMap: " + usrSvcKey + " is already in use");
      usrSvcMap.put(usrSvcKey, this); //registering this new service in the global map with its uppercase key
    }//sync
  } // UserSvcType();
  
  public synchronized String getUsrSvcName() { return(usrSvcName); }
  
  /**
   * Changes only the display name; the key, equality and hash are unaffected.
   */
  public synchronized void setUsrSvcName(String n) { usrSvcName = n; }
  
  /**
   * Hash by usrSvcKey, which is unique within the system
   * @return hash based upon usrSvcKey (that is, where it is an uppercase version of usrSvcName)
   */
  public int hashCode() { return(svcVal + usrSvcKey.hashCode()); }

  /**
   * Compares two UserSvcTypes based only on key--usrSvcName is irrelevant
   */
  public boolean equals(Object rhs) {
    if (rhs instanceof UserSvcType) return(((UserSvcType)rhs).usrSvcKey.equals(usrSvcKey));
    return(false);
  } // equals();

  /**
   * Resolves by key, so a deserialized object's display name becomes that of the registered
   * instance.
   */
  Object readResolve() throws InvalidObjectException { return(getUsrSvc(usrSvcKey)); }
} // class UserSvcType;
