package com.misarel.fsm.lib.security;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/* A UserPermissionCollection stores a set of UserPemission permissions.
*/

final class UserPermissionCollection extends PermissionCollection implements Serializable {
	
	/**
	 * Keyed by permission name, with one entry per name whose mask is the union of everything
	 * added under that name.
	 */
	private Hashtable permTable = new Hashtable();
	
	public UserPermissionCollection() {}
	
	/**
     * Adds a permission to this permission collection.
     *
     * @param permission the Permission object to add.
     *
     * @exception SecurityException - if this PermissionCollection
     * object has been marked readonly
     * @exception IllegalArgumentException - if this PermissionCollection
     * object is a homogeneous collection and the permission
     * is not of the correct type.
     */
	@Override
	public void add(Permission permission) {
		
		// The type check runs first, so a wrong type reports IllegalArgumentException even on a
		// read-only collection.
		if (!(permission instanceof UserPermission))
			throw new IllegalArgumentException("invalid permission: " + permission);
		
		if (isReadOnly())
			throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
		
		UserPermission newPerm = (UserPermission) permission;
		String name = newPerm.getName();
		// A later permission for an existing name replaces the entry with a new object carrying
		// both masks. For example, set_pw then create gives "set_pw,create", and neither added
		// object is altered.
		UserPermission curPerm = (UserPermission) permTable.get(newPerm.getName());
		if (curPerm != null) {	
			int oldMask = curPerm.getPermMask();
			int newMask = newPerm.getPermMask();
			
			// If no permission difference exists, permission already exists
			if (oldMask == newMask)
				return;
			
			// Need to create a new permission combining both permMask
			String actions = UserPermission.getActions(oldMask | newMask);
			UserPermission effectivePerm = new UserPermission(name, actions);
			permTable.put(name, effectivePerm);
			
		}
		else
			permTable.put(newPerm.getName(), permission);
	}
	
	  /**
     * Checks to see if this object's actions are "implied" by the permissions
     * of this PermissionCollection object.
     *<p>
     * The actions of the "*" entry, the exact name and the "a.b.*" wildcard
     * entries are combined until the requested actions are covered.
     * 
     * @param permission  the UserPermission object to check against.
     * @return true if the actions of "permission" are covered by the
     * matching permissions in the set, false if not.
     */
	@Override
	public boolean implies(Permission permission) {
		
		if (permission instanceof UserPermission == false)
			return false;
		
		UserPermission perm = (UserPermission) permission;
		int mask = perm.getPermMask();
		int effectiveMask = 0;

		// Masks from "*", the exact name and each wildcard ancestor accumulate. A request can
		// therefore be met by several entries together, not just one.
		UserPermission effectivePerm = (UserPermission) permTable.get("*");
		if (effectivePerm != null) {
			effectiveMask |= effectivePerm.getPermMask();
			if ((effectiveMask & mask) == mask) {
				return true;
			}
		}
		
		String name = perm.getName();
		effectivePerm = (UserPermission) permTable.get(name);
		if (effectivePerm != null)
		{
			effectiveMask |= effectivePerm.getPermMask();            
			if ((effectiveMask & mask) == mask) {
				return true;
			}
		}
		
		// strategy:
		// Check for full match first. Then work our way up the
		// name looking for matches on a.b.*

		int last, offset;
		// For "a.b.c" this looks up "a.b.*" then "a.*". Searching from offset - 1 skips the dot
		// just used, and a name without dots checks no wildcards.
		last = name.length() - 1;
		while ((offset = name.lastIndexOf(".", last)) != -1) {
			name = name.substring(0, offset+1) + "*";

			effectivePerm = (UserPermission) permTable.get(name);
			if (effectivePerm != null) {

				effectiveMask |= effectivePerm.getPermMask();
				if ((effectiveMask & mask) == mask)
					return true;
			}
			last = offset - 1;
		}
		
		return false;
	}
	
    /**
     * Returns an enumeration of all the UserPermission objects in the container.
     *
     * @return an enumeration of all the UserPermission objects.
     */
	@Override
	public Enumeration elements() {
		return permTable.elements();
	}
    
}
