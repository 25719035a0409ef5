package com.misarel.fsm.lib.msg;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * encodes the identifier for a specific message by unique name
 */
public class UserMsgType extends FSMMsgType {

  static final long serialVersionUID = -1976340325997189215L;

  private static final Map usrMsgMap = new HashMap();
  
  /**
   * Returns the UserMsgType corresponding to given usr msg value, else creates it.
   * @return unique usr msg type associated with usrMsgName
   */
  public static UserMsgType getUsrMsg(String usrMsgName) {
    // Lookup and creation run under one lock, so two callers cannot both create the same name.
    synchronized(usrMsgMap) {
      UserMsgType usrMsgType = (UserMsgType) usrMsgMap.get(usrMsgName);
      // The constructor registers the new object in the map itself.
      return (usrMsgType != null) ? usrMsgType : (new UserMsgType(usrMsgName));
    }//sync
  } // getUsrMsg();

  /**
   * Returns a list of all UserMsgType objects created so far
   */
  public static List getUsrMsgList() {
    synchronized (usrMsgMap) { return(new ArrayList(usrMsgMap.values())); }
  } // getUsrMsgList();

  public final String usrMsgName;

  /**
   * use getUsrMsg(String) to return a UserMsgType object
   */
  public UserMsgType(String usrMsgName) {
    // All user messages share USR_MSG's value and are told apart by name.
    super(usrMsgName, USR_MSG.msgVal);
    this.usrMsgName = usrMsgName;
    synchronized(usrMsgMap) {
      // Calling the constructor directly with a name already in use throws. Use getUsrMsg to reuse
      // an existing instance.
      if (usrMsgMap.containsKey(usrMsgName)) throw new IllegalArgumentException("addToUsrMsgMap: Name " + usrMsgName + " is already in use");
      usrMsgMap.put(usrMsgName, this); 
    } //sync
  } // UserMsgType();

  /**
   * Hash by usrMsgName, which is unique within the system
   * @return hash based upon usrMsgName
   */
  public int hashCode() { return(msgVal + usrMsgName.hashCode()); }

  /**
   * Equal only if names are equal
   */
  public boolean equals(Object rhs) {
    if (rhs instanceof UserMsgType) return(((UserMsgType)rhs).usrMsgName.equals(usrMsgName));
    return(false);
  } // equals();

  /**
   * Returns the registered instance for the name, creating and registering it if this process has
   * not seen the name.
   */
  Object readResolve() throws InvalidObjectException { return(getUsrMsg(usrMsgName)); }
} // class UserMsgType;
