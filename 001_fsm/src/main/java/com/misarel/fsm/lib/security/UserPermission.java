package com.misarel.fsm.lib.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * Permission class used for (create, set password, and set permission) operations on users.
 * The target name is the userID.  The user has one instance of this permission object with a 
 * subset of the possible actions.  To determine if a user has perform a specific action, implies
 * method verifies the action is a subset of their user permission.
*/
public final class UserPermission extends BasicPermission implements Serializable {
	
	/**
	 * Each action owns one bit, so masks combine with OR and subset tests use AND.
	 */
	private static final int SET_PW = 0x1;
	private static final int SET_PERM = 0x2;
	private static final int CREATE = 0x4;

	private transient int permMask;
	private String userActions;
	
	/**
	 * Builds the action string in the fixed order set_pw, set_perm, create. For example, mask 0x5
	 * gives "set_pw,create" and mask 0 gives "".
	 */
	static String getActions(int mask) {
		StringBuffer buffer = new StringBuffer();
		boolean comma = false;

		if ((mask & SET_PW) == SET_PW) {
			comma = true;
			buffer.append("set_pw");
		}

		if ((mask & SET_PERM) == SET_PERM) {
			if (comma) {
				buffer.append(',');
			} else {
				comma = true;
			}
			buffer.append("set_perm");
		}

		if ((mask & CREATE) == CREATE) {
			if (comma) {
				buffer.append(',');
			}
			buffer.append("create");
		}

		return buffer.toString();
	}
	
	public UserPermission(String name, String actions) {
		super(name, actions); // BasicPermission enforces the pattern matching in name
		
		setPermMask(actions);
	}
	
	int getPermMask() {
		return permMask;
	}

	/**
	 * Tokens are case-insensitive and split on whitespace or commas, so "create, Set_pw" yields
	 * 0x5. An empty string yields mask 0, repeated tokens change nothing, and null actions throw
	 * here.
	 */
	private void setPermMask(String a) {
		int mask = 0;
		// unknown action tokens are rejected
		StringTokenizer tokenizer = new StringTokenizer(a.toUpperCase(), " \t\n\r\f,");

		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equals("SET_PW")) {
				mask |= SET_PW;
			} else if (token.equals("SET_PERM")) {
				mask |= SET_PERM;
			} else if (token.equals("CREATE")) {
				mask |= CREATE;
			} else {
				throw new IllegalArgumentException("invalid permission: " + token);
			}
		}
		permMask = mask;

	}
	
	/*
	 * Checks if the specified permission's action are "implied" by this
	 * object's action's. This must be implemented by subclasses of
	 * Permission, so that the Policy mechanism can check policies
	 * implemented as PermissionCollections.
	 */
	@Override
	public boolean implies(Permission p) {
		
		// The action mask must be a subset before BasicPermission matches the name with its
		// wildcard rules. A requested mask of 0 passes whenever the name matches.
		if (p instanceof UserPermission) {
			UserPermission uPerm = (UserPermission) p;
			// check if the permission's action is implied by it's own permission
			if ((permMask & uPerm.permMask) == uPerm.permMask)
			{
				// check if it is implied by it's own base permission
				return super.implies(uPerm);

			}
		}
		
		return false;

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (!(obj instanceof UserPermission))
			return false;

		UserPermission that = (UserPermission) obj;

		return (this.permMask == that.permMask) && this.getName().equals(that.getName());
	}
	
	/**
	 * Hashing on the name alone agrees with equals, since equal objects always share a name.
	 */
	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}
	
	// return action list
	@Override
	public String getActions() {
		// The cache cannot go stale because permMask is set only during construction or
		// deserialization.
		if (userActions == null)
			userActions = getActions(permMask);
		return userActions;
	}
	
	// return a new PermissionCollection
	@Override
	public PermissionCollection newPermissionCollection() {
		return new UserPermissionCollection();

	}

	/*
	 * WriteObject is called to save the state of the Permission to a stream. The
	 * actions are serialized, and the superclass takes care of the name.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		// Write out the actions. The superclass takes care of the name
		// call getActions to make sure actions field is initialized
		if (userActions == null)
			getActions();
		// userActions must be filled before default serialization because permMask is transient.
		// readObject rebuilds the mask from this string, and a null string would fail there.
		s.defaultWriteObject();
	}

	/*
	 * readObject is called to restore the state of the Permission. The actions
	 * are deserialized, and the superclass takes care of the name.
	 */
	private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Read in the actions, then rebuild the mask from them.
		s.defaultReadObject();
		// Restores the transient mask. An unknown token in the stream throws
		// IllegalArgumentException.
		setPermMask(userActions);
	}


}
