package com.misarel.fsm.lib.security;

import com.misarel.fsm.lib.SysInfo;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * This class represents a single user.  It includes both the standard
 * getters/setter's for the name and password, but also includes setter/getter's
 * for the permissions, and the ability to execute code within the context
 * of a user (doPrivileged()).
 * <p>
 * Note that this class has both 'guts' - the setters/getters for all of the
 * data, and an access layer.  The guts and access are split up (into
 * package-private and public methods respectively) so that we can allow access to
 * guts from code within the security module package!
 */
public class User implements Principal, Cloneable, Serializable {
  /********************************************************************/
  /********************************************************************/
  /**
   * The user name.
   */
  private final String userName;
  /**
   * The encrypted password.
   */
  private Password userPassword;
  /**
   * The permissions that this user has.
   */
  private Permissions userPermissions;
  /**
   * A transient variable used to indicate if the user had his or her password checked
   * during the last exchange.
   */
  private transient boolean passwordChecked = false;
  /**
   * The access context object associated with this user.
   */
  private transient AccessControlContext accessContext;
  /**
   * The setPasswordPermission is the object used to control access level.
   * Only those who have this permission can execute the setPassword().
   */
  private transient UserPermission setPasswordPermission;
  /**
   * The setPermissionsPermission is the object used to control access level.
   * Only those who have this permission can execute the setPermissions().
   */
  private transient UserPermission setPermissionsPermission;
  /**
   * Creates a user without password or permissions.
   * @param name the name of the user.
   */
  public User(String name) {
    this(name, null, null);
  }
  /**
   * Creates a user without permissions.
   * @param name the name of the user.
   * @param pw the password.  Can be String or Password object.
   */
  public User(String name, Object pw) {
    this(name, pw, null);
  }
  /**
   * Creates a user.
   * @param name the name of the user.
   * @param pw the password.  Can be String or Password object.
   * @param p the set of permissions.
   */
  public User(String name, Object pw, Permissions p) {
    super();
    if(name == null) {
      throw new IllegalArgumentException("user name cannot be null");
    }
    userName = name;
    // A null password makes a user for whom every password check passes.
    if((pw == null) || (pw instanceof Password)) {
      userPassword = (Password)pw;
    }
    else if(pw instanceof String) {
      // A String is hashed with a new salt. A Password object is used as it is.
      userPassword = new Password((String)pw, false);
    }
    else {
      throw new IllegalArgumentException("password is of unrecognized type: " +
          pw.getClass());
    }
    if(p == null) {
      // Without permissions the user is given an empty set and is granted nothing.
      userPermissions = new Permissions();
    }
    else {
      userPermissions = p;
    }
  }
  /**
   * Tells if the password has been checked successfully.
   * @return	the boolean indicates the user has his or her password checked during the last exchange.
   */
  public synchronized boolean getPasswordChecked() {
    return passwordChecked;
  }
  /**
   * Check if this user's permissions imply a specific permission.
   * @param	pw	The String object of the password.
   * @param	perm	The Permission object
   * @return	The boolean value indicates the permission is as declared or not.
   */
  public synchronized boolean implies(String pw, Permission perm) {
    // A wrong password throws AccessControlException instead of returning false.
    checkPassword(pw);
    return userPermissions.implies(perm);
  }
  /**
   * Check if this user's permissions imply a specific permission; the
   * password must already have been checked.
   * @param	perm	The Permission object
   * @return	The boolean value indicates the permission is as declared or not.
   */
  public synchronized boolean implies(Permission perm) {
    // Relies on an earlier checkPassword on this same object. A clone starts unchecked.
    verifyPasswordChecked();
    return userPermissions.implies(perm);
  }
  /**
   * Set up a new password after checking the old one.
   * @param  op	the old password.
   * @param  pw	the new Password object.
   */
  public synchronized void setPassword(String op, Password pw) {
    checkPassword(op);
    // Built lazily because the field is transient. userName is final, so the cached permission
    // stays valid.
    if(setPasswordPermission == null) {
      setPasswordPermission = new UserPermission(userName, "SET_PW");
    }
    // Knowing the old password is not enough: the calling context must also hold SET_PW for this
    // user.
    AccessController.checkPermission(setPasswordPermission);
    userPassword = pw;
  }
  /**
   * Set up a new password; the password must already have been checked.
   * @param  pw	the Password object to set up.
   */
  public synchronized void setPassword(Password pw) {
    verifyPasswordChecked();
    if(setPasswordPermission == null) {
      setPasswordPermission = new UserPermission(userName, "SET_PW");
    }
    AccessController.checkPermission(setPasswordPermission);
    userPassword = pw;
  }
  /**
   * Two users are equal if they have the same name.
   * @param	o	The Object o user to compare for security.
   * @return	A boolean indicates the operation is succeeded or failed.
   */
  public boolean equals(Object o) {
    if(o instanceof User) {
      // Only the name is compared, which agrees with hashCode. Password and permissions are
      // ignored.
      return ((User)o).userName.equals(this.userName);
    }
    return false;
  }
  /**
   * Overrides the Object method to return the user name.
   * @return	the String object username.
   */
  public String getName() {
    return userName;
  }
  /**
   * Overrides the Object method, hashCode(), to return the hashCode of the object.
   * @return	the hash code of the user.
   */
  public int hashCode() {
    return userName.hashCode();
  }
  /**
   * Returns the user name.
   * @return	the String user name.
   */
  public String toString() {
    return userName;
  }
  /**
   * Returns a copy of this object with a read-only copy of the permissions.
   * @return 		An Object object.
   * @exception	CloneNotSupportedException
   */
  public synchronized Object clone()
      throws CloneNotSupportedException {
    // The Permission objects are copied into a new container, so setReadOnly on the clone leaves
    // the original writable.
    Enumeration e = userPermissions.elements();
    User clone = (User)super.clone();
    clone.userPermissions = new Permissions();
    while(e.hasMoreElements()) {
      clone.userPermissions.add((Permission)e.nextElement());
    }
    clone.userPermissions.setReadOnly();
    // The copy must pass its own password check before its permission or privileged methods work.
    clone.passwordChecked = false;

    return clone;
  }
  /**
   * Verify the password.
   * @param p the password to verify.
   * @throws AccessControlException if password doesn't match.
   */
  public synchronized void checkPassword(String p)
      throws AccessControlException {
    // Reset first so that a failed check leaves the flag false rather than keeping an earlier
    // success.
    passwordChecked = false;
    // A user without a password passes for any p, including null.
    if(userPassword != null) {
      if(p == null) {
        throw new AccessControlException("password is null for checking user: " +
            userName);
      }
      // Password.equals hashes p with the stored salt before comparing.
      if(!userPassword.equals(p)) {
        throw new AccessControlException("wrong password for user: " + userName);
      }
    }
    passwordChecked = true;
  }
  /**
   * Run an action with this user's permissions.
   * @param pw the user's password.
   * @param pa the action performer.
   */
  public Object doPrivileged(String pw, PrivilegedAction pa) {
    checkPassword(pw);
    // The action runs with at most this user's permissions, further limited by the calling code's
    // own domain.
    return AccessController.doPrivileged(pa, getContext());
  }
  /**
   * Run an action with this user's permissions.  Fails if the user
   * has a password that has not been checked.
   */
  public Object doPrivileged(PrivilegedAction pa) {
    verifyPasswordChecked(); // will throw exception if password not checked
    return AccessController.doPrivileged(pa, getContext());
  }
  /**
   * Run an action with this user's permissions.
   */
  public Object doPrivileged(String pw, PrivilegedExceptionAction pea)
      throws PrivilegedActionException {
    checkPassword(pw);
    return AccessController.doPrivileged(pea, getContext());
  }
  /**
   * Run an action with this user's permissions.  Fails if the user
   * has a password that has not been checked.
   */
  public Object doPrivileged(PrivilegedExceptionAction pea)
      throws PrivilegedActionException {
    verifyPasswordChecked(); // will throw exception if password not checked
    return AccessController.doPrivileged(pea, getContext());
  }
  /*******************************************************************/
  /**
   * Get the user's name and the encrypted password, plus the permission.
   * Generate the user block.
   * @return	the user's name and the encrypted password in String format.
   */
  synchronized String getUserBlock() {
    Permission perm;
    String a;

    // Matches loadSecurityFile: a user "bob" with no password and no permissions gives "grant
    // bob{\n}\n".
    StringBuffer retValue = new StringBuffer("grant ").append(userName);
    Enumeration pe = userPermissions.elements();

    if(userPassword != null) {
      // The Base64 salt plus digest, read back with isEncoded true.
      retValue.append("{\n\tpassword\t" + new String(userPassword.getEncoded()));
    } else {
      retValue.append("{");
    }

    while(pe.hasMoreElements()) {
      perm = (Permission)pe.nextElement();
      a = perm.getActions();
      retValue.append("\n\tpermission\t").append(perm.getClass().getName());
      // The quotes are delimiters in addPermission's tokenizer, so they are dropped again on
      // reading.
      retValue.append(" \"").append(perm.getName());
      if(a != null && a.length() > 0) {
        retValue.append("\" \"").append(a);
      }
      retValue.append("\"\n");
    }
    retValue.append("\n}\n");
    return retValue.toString();
  }

  /**
   * Add a new permission to the user's list of permission tokens. String name may be empty, one token just name, or two tokens
   * @param name - class name || name :
   * @param token is the rest :
    permission FBSMonitorPermission fred monitor log ;
    or:
    permission HelpPermission 1 "fscd.html";
    or :
    permission FbsMonitorPermissionTool;
   * 
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   */
  synchronized void addPermission(String name, String token)
    throws ClassNotFoundException, InstantiationException,
  IllegalAccessException, NoSuchMethodException,
  InvocationTargetException {
    // Quotes and whitespace both separate tokens: "X" "A,B" gives X and A,B.
    StringTokenizer st = new StringTokenizer( token, " \t\n\r\f\"");
    SysInfo.logEvent(2, userName + ": adding permission " + name + " " + token);
    
    // name must be a fully qualified class name. Zero tokens pick the no-argument constructor, one
    // picks (String), and two or more pick (String, String). Any tokens after the second are
    // ignored.
    Class c = Class.forName(name);
    String name1 = st.hasMoreTokens() ? st.nextToken() : null;
    Permission p;
    if(name1 == null) {
      p = (Permission)c.getConstructor().newInstance();
    }
    else if(st.hasMoreTokens()) {
      String name2 = st.nextToken();
      // A comma standing alone between name and actions is skipped. If it is the last token,
      // nextToken throws NoSuchElementException.
      if( name2.equals(",")){
        name2 = st.nextToken(); // drop the comma and take the next token
      }
      p = (Permission)c.getConstructor(String.class, String.class).newInstance(name1, name2 );
    }
    else {
      p = (Permission)c.getConstructor(String.class).newInstance(name1);
    }
    userPermissions.add(p);
  }


  /**
   * Set the permissions for an existing user.
   * @param	password	User's password.
   * @param	perm		The Permissions container object.
   */
  synchronized void setPermissions(String password, Permissions perm) {
    checkPassword(password);
    if(setPermissionsPermission == null) {
      setPermissionsPermission = new UserPermission(userName, "SET_PERM");
    }
    AccessController.checkPermission(setPermissionsPermission);
    userPermissions = perm;
    // Cleared so the next getContext builds its domain from the new permissions.
    accessContext = null;
  }
  /**
   * Verify user has his or her passwored verified.
   * @throws AccessControlException.
   */
  private synchronized void verifyPasswordChecked()
      throws AccessControlException {
    // Users without a password never need a check.
    if((userPassword != null) && (!passwordChecked)) {
      throw new AccessControlException("password not checked");
    }
  }
  /**
   * Returns the object which contains the protection domain for the
   * user.
   * Each user's code will have the permissions (and only the permissions)
   * which the user has.
   */
  private synchronized AccessControlContext getContext() {
    if(accessContext == null) {
      ProtectionDomain[] pd = new ProtectionDomain[1];
      // we give the protection domain a generic code source, since the
      // permissions belong to the user rather than to any code
      pd[0] = new ProtectionDomain(new CodeSource(null, (Certificate[])null), userPermissions);
      accessContext = new AccessControlContext(pd);
    }
    return accessContext;
  }
}
