package com.misarel.fsm.lib.security;

import com.misarel.fsm.lib.SysInfo;
import com.misarel.fsm.lib.io.Magic;
import com.misarel.fsm.lib.io.MetronFileReader;
import com.misarel.fsm.lib.io.MetronFileWriter;
import com.misarel.genlib.service.AbstractKernelModule;
import com.misarel.genlib.service.Kernel;
import com.misarel.genlib.service.KernelInterface;

import java.io.IOException;
import java.security.AccessController;
import java.security.Permissions;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Kernel module that keeps users by name in memory and loads or saves them in the password file.
 * Every change sets needWrite.
 */
public final class SecurityModule extends AbstractKernelModule {
  /**
   * The name of the file used to store encoded passwords
   */
  private final String pwFileName;

  /**
   * The table of users in the system.
   */
  private final HashMap userTable;

  /**
   * Facility for logging events.
   */
  private SysInfo sInfo;

  /**
   * Singleton instance of the SecurityModule.
   */
  private static SecurityModule singletonInstance;

  /**
   * Indicates that we need to save the security file.
   */
  private boolean needWrite = false;

  /********************************************************
   *  Constructor and argument setup
   */
  /**
   * Singleton access to the SecurityModule.
   */
  public synchronized static SecurityModule instance(Kernel k, String pwFile) {
    // Only the first call's kernel and file name are used; later arguments are ignored.
    if(singletonInstance == null) {
      singletonInstance = new SecurityModule(k, pwFile);
    }
    return singletonInstance;
  }

  /**
   * Create the security module.
   * @param kernel the reference to the central kernel.
   * @param pwFileName the name of the file used to store passwords.
   */
  private SecurityModule(Kernel kernel, String pwFileName) {
    super(kernel);
    sInfo = new SysInfo("*SecurityModule*");
    this.pwFileName = pwFileName;
    userTable = new HashMap();
    sInfo.writeEvent(8, "Creating new Security Module.");
  }

  public String getModuleName() {
    return "SecurityModule";
  }

  /****************************************************************/
  /****************************************************************/
  /**
   * The system call to utilize the writeSecurityFile(), which is the
   * kernel call to write the security file out.
   * @param	ki		The KernelInterface object.
   * @see	#writeSecurityFile
   */
  public synchronized void KC_writeSecurityFile(KernelInterface ki)
      throws IOException {
    assertPermissionCheck(900, ki);
    writeSecurityFile();
  }

  /**
   * Create a new user. If the user already exists, its permissions are replaced.
   * The security database is marked for saving.
   * @param	ki		The KernelInterface object.
   * @param	userName	User's name.
   */
  public synchronized void KC_createUser(KernelInterface ki, String userName) {
    // Creates the user with no password and empty permissions. For an existing user who has a
    // password, the null password fails the check.
    KC_setPermissions(ki, userName, null, null);
  }

  /**
   * Create a new user. If the user already exists, its permissions are replaced.
   * The security database is marked for saving.
   * @param	ki		The KernelInterface object.
   * @param	userName	User's name.
   * @param	password	User's password.
   */
  public synchronized void KC_createUser(KernelInterface ki, String userName, String password) {
    KC_setPermissions(ki, userName, password, null);
  }

  /**
   * Set the permissions for a user, creating the user if it does not exist.
   * @param	ki		The KernelInterface object.
   * @param	userName	User's name.
   * @param	password	User's password.
   * @param	p		The Permissions container object.
   */
  public synchronized void KC_setPermissions(KernelInterface ki, String userName, String password, Permissions p) {
    assertPermissionCheck(500, ki);
    User u = (User)userTable.get(userName);
    if(u == null) {
      // "create" is checked only for new users. Existing users are changed through
      // User.setPermissions, which checks SET_PERM.
      AccessController.checkPermission(new UserPermission(userName, "create"));
      u = new User(userName, password, p);
      userTable.put(userName, u);
    } else {
      u.setPermissions(password, p);
    }
    needWrite = true;
  }

  /**
   * Return a copy of the user with read-only permissions.
   * @param	ki		The KernelInterface object.
   * @param	userName	User's name.
   */
  public synchronized User KC_getUser(KernelInterface ki, String userName) {
    User u = null;
    assertPermissionCheck(200, ki);
    try {
      // getUser throws for an unknown name. The copy has read-only permissions and an unchecked
      // password, so callers must check the password on the copy itself.
      u = (User)getUser(userName).clone();
    }catch(CloneNotSupportedException e) {
      sInfo.writeEvent(128, "Can't clone user " + userName + ": " + e);
    }
    return u;
  }

  /**
   * Save user's password.
   * @param	ki		The KernelInterface object.
   * @param	userName	User's name.
   * @param	oldPW		User's old password.
   * @param	newPW		User's new password.
   */
  public synchronized void KC_changePassword(KernelInterface ki, String userName, String oldPW, String newPW) {
    assertPermissionCheck(200, ki);
    // A fresh salt is made for the new password here.
    changePassword(userName, oldPW, new Password(newPW, false));
  }

  /**
   * Save user's password.
   * @param	ki		The KernelInterface object.
   * @param	userName	User's name.
   * @param	oldPW		User's old password.
   * @param	newPW		User's new password.
   */
  public synchronized void KC_changePassword(KernelInterface ki, String userName, String oldPW, Password newPW) {
    assertPermissionCheck(200, ki);
    changePassword(userName, oldPW, newPW);
  }

  /********************************************************************/
  /********************************************************************/
  public void loadSecurityFile()
      throws IOException {
    // Load the security file; the product code and magic number are hard-coded here.

    MetronFileReader fre;
    try {
      fre = new MetronFileReader(
          Magic.PROD_FAA,
          Magic.MAGIC_PASSWORD_FILE,
          pwFileName, true);
    } catch (IOException ioe){
      sInfo.writeEvent(128, "Error opening security file '" + pwFileName + "': " + ioe);
      throw ioe;
    }

    sInfo.writeEvent(16, "Loading new security file: " + pwFileName);

    // Snapshot taken so that a failed load restores the users held before.
    HashMap previousTable = new HashMap(userTable);
    userTable.clear();

    try {
      String tok;

      // Expected blocks are: grant NAME { [password BASE64] permission CLASS args... }. A null
      // token ends the file.
      while((tok=fre.readToken()) != null) { // tok = "grant"
        if(!tok.equals("grant")){
          throw new ParseException("file correupted - expecting 'grant', got " + tok, userTable.size());
        }

        tok = fre.readToken();
        int tok_size = tok.length() - 1;
        // The brace may be joined to the name: "alice{" gives "alice". A missing brace is only
        // logged.
        if (tok.charAt(tok_size) == '{') {
          tok = tok.substring(0,tok_size);
        } else {
          if (!fre.readToken().equals("{")){
            sInfo.writeEvent(64, "missing { at end of grant line");
          }
        }
        String userName = tok;
        String perm = null;

        fre.mark(10);
        tok = fre.readToken();
        if(tok.equals("password")) {
          perm = fre.readToken();
          tok = fre.readToken();
        }

        // Okay - add the user
        sInfo.writeEvent(4, "Creating " + "user " + userName + "; pw=" + (perm == null ? null : "********"));
        User u;
        if(perm == null) {
          u = new User(userName);
        }
        else{
          // true because the file holds the Base64 salt plus digest, not the clear password.
          u = new User(userName, new Password(perm, true));
        }

        // A permission that cannot be built is logged and skipped. The rest of the user is still
        // loaded.
        while(tok.equals("permission")) {
          // read in a permission - format is
          // permission className name "actions"
          // or permission className name , "actions"
          try {
            perm = fre.readToken();
            sInfo.writeEvent(4, "Adding permission " + perm);
            u.addPermission(perm, fre.readLine());
          } catch (Exception e){
            sInfo.writeEvent(64, "Could not parse permission for '" + userName + "' " + e);
          }
          tok = fre.readToken();
        }
        // Both "}" and "};" close a block.
        if(!(tok.equals("}") || tok.equals("};"))){
          throw new ParseException("file correupted - expecting '}', got " + tok, userTable.size());
        }

        // A repeated user name replaces the earlier block.
        userTable.put(userName, u);
      }
    }catch(Exception pe) {
      sInfo.writeEvent(128, "Exception reading in security file '" +
          pwFileName + "': " + pe);
      userTable.clear();
      userTable.putAll(previousTable);
      IOException e = new IOException("Exception reading in security file '" +
          pwFileName + "': " + pe);
      e.initCause(pe);
      throw e;
    }finally {
      // After a failure this counts the restored table.
      sInfo.writeEvent(8, "Read " + userTable.size() + " users into security table");
      try{
        // Close errors are dropped so they do not replace the exception already being thrown.
        fre.close();
      }
      catch(IOException ioe) {}
    }
  }

  /********************************************************************/
  /********************************************************************/

  private void writeSecurityFile()
      throws IOException {
    MetronFileWriter fwr = new MetronFileWriter(
        Magic.PROD_FAA,
        Magic.MAGIC_PASSWORD_FILE,
        pwFileName, true, 1);
    try {
      fwr.newLine();
      Iterator i = userTable.values().iterator();
      while(i.hasNext()) {
        User u = (User)i.next();
        // Each block is written in the format loadSecurityFile reads back.
        fwr.writeLine(u.getUserBlock());
      }
    } catch(Exception ioe) {
      sInfo.writeEvent(128, "Exception writing security file '" +
          pwFileName + "': " + ioe);
      IOException e = new IOException("Exception writing security file '" +
          pwFileName + "': " + ioe);
      e.initCause(ioe);
      throw e;
    }
    finally {
      fwr.close();
    }
    // Cleared only when every block was written; a failed write leaves the save pending.
    needWrite = false;
  }
  /****************************************************************/
  /****************************************************************/
  private void changePassword(String userName, String oldPW, Password newPW) {
    // setPassword checks the old password and SET_PW before replacing it.
    getUser(userName).setPassword(oldPW, newPW);
    needWrite = true;
  }

  /***********************************************************/
  // Access method
  private User getUser(String un) {
    // throw here rather than return null, which would cause a
    // null pointer exception later on
    User u = (User)userTable.get(un);
    if(u == null) {
      throw new NoSuchElementException("no such user: " + un);
    }
    return u;
  }


  protected void finalize() throws Throwable {
    if(needWrite) {
      writeSecurityFile();
    }
  }


}
