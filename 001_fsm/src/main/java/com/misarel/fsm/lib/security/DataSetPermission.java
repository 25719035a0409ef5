package com.misarel.fsm.lib.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A permission whose name follows BasicPermission naming and whose actions are a set of
 * upper-cased data set names. One permission implies another only when the name matches and every
 * requested data set is held.
 */
public final class DataSetPermission extends BasicPermission implements Serializable {

	/**
	 * Transient because readObject rebuilds it from userActions. The sorted order makes getActions
	 * deterministic: data sets "b, a" come out as "A,B".
	 */
	private transient TreeSet dataSets = new TreeSet();

	private String userActions;

	/**
	 * Write the data set database names and the container into one string. The items
	 * are separated by a comma, or empty string is returned.
	 * @param	ts	TreeSet	Container object.
	 * @return	String	The data sets database names in one string.
	 */
	static String getActions(TreeSet ts) {
		// An empty set gives "" rather than a string with a stray comma.
		if (ts.isEmpty()) return "";

		Iterator i = ts.iterator();
		StringBuffer sb = new StringBuffer((String) i.next());

		while (i.hasNext()) sb.append(',').append((String) i.next());

		return sb.toString();
	}

	/**
	 * The constructor, or this class takes a name and a string of data sets separated
	 * by valid separator.
	 * @param	name	String	The name of the permission.
	 * @param	actions	The String		The data sets database name string.
	 */
	public DataSetPermission(String name, String actions) {

		super(name, actions);

		setDataSets(actions);
	}

	/**
	 * Private constructor, this is used by the collection's add() method to merge
	 * the data sets of two permissions with the same name.
	 * @param	name	String	The name of the permission.
	 * @param	ts		TreeSet	The data sets database names in Container object.
	 */
	private DataSetPermission(String name, TreeSet ts) {

		// BasicPermission ignores the actions argument, so the data sets live only in this
		// object's own set.
		super(name, (String) null);

		// The elements are copied into this object's own set, so later changes to ts do not reach
		// this permission.
		dataSets.addAll(ts);
	}

	/**
	 * Set the data sets container. It is a simple string tokenizer.
	 * The names are upper-cased; duplicates are kept only once.
	 * @param	actions The String		The data sets database name string.
	 */
	private void setDataSets(String actions) {
		// Upper-casing makes names case-insensitive: "db1, Db2" becomes {DB1, DB2}. Blanks and
		// commas both separate names, and a string of only separators gives an empty set. actions
		// must not be null.
		StringTokenizer st = new StringTokenizer(actions.toUpperCase(), " \t\n\r\f,");

		while(st.hasMoreTokens()) dataSets.add(st.nextToken());
	}

	/**
	 * The method returns true if the name of this object implies the name of p
	 * and all data sets of p are contained in this object.
	 * @return	boolean	A boolean indicates the operation is succeeded or failed.
	 * @param	p		The Permission object.
	 */
	public boolean implies(Permission p) {
		if(!(p instanceof DataSetPermission)) return false;
		// BasicPermission matches the name, including a trailing "*" wildcard.
		if(!super.implies(p)) return false;
		// A permission with no data sets is implied as soon as the name matches.
		Iterator i = ((DataSetPermission) p).dataSets.iterator();
		while(i.hasNext()) if(!dataSets.contains(i.next())) return false;
		return true;
	}

	/**
	 * The method return true if the parameter obj is the same as this object.
	 * @return	boolean	A boolean indicates the operation is succeeded or failed.
	 * @param	obj		The Object object.
	 */
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof DataSetPermission)) return false;
		DataSetPermission that = (DataSetPermission) obj;
		return that.getName().equals(this.getName()) && that.dataSets.equals(this.dataSets);
	}

	/**
	 * The method hashCode() for this class.
	 * @return	int	The hash code for this class.
	 */
	public int hashCode() {
		// Hashing on the name alone agrees with equals, because equal permissions always have
		// equal names.
		return getName().hashCode();
	}

	/**
	 * Get the the data sets in a string separated by valid separator. 
	 * @return	The String	The data sets database name string.
	 */
	public String getActions() {
		// The cached string stays valid because dataSets is filled only during construction or
		// readObject.
		if (userActions == null)
		userActions = getActions(dataSets);

		return userActions;
	}

	/**
	 * A new DataSetPermissionCollection is created and returned.
	 * A PermissionCollection stores a set of Permissions.
	 * @return PermissionCollection An empty PermissionCollection object.
	 */
	public PermissionCollection newPermissionCollection() {
		return new DataSetPermissionCollection();
	}

	/**
	 * Makes sure userActions is filled in from the data sets before the
	 * default serialization writes the object out.
	 * @param	out The ObjectOutputStream object.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		// userActions is the only serialized form of the data sets. Without this, a permission
		// whose actions were never read would write null, and setDataSets would fail on reading.
		if (userActions == null) getActions();
		out.defaultWriteObject();
	}

	/**
	 * Restores the object's state with defaultReadObject() and then rebuilds
	 * the transient data sets from userActions.
	 * @param	in The ObjectInputStream object.
	 */
	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// defaultReadObject leaves transient fields null, so the set must be created before it is
		// filled.
		dataSets = new TreeSet();
		setDataSets(userActions);
	}

	static final class DataSetPermissionCollection extends PermissionCollection implements Serializable {

		/**
		 * Key is name of the object, value is Permission object
		 * 
		 * @serial
		 */
		private Hashtable permTable;

		public DataSetPermissionCollection() {
			permTable = new Hashtable();
		}

		/**
		 * Adds a permission to the DataSetPermissions. The key for the hash is
		 * the permission name; permissions with the same name are merged.
		 *
		 * @param permission
		 *            the Permission object to add.
		 *
		 * @exception IllegalArgumentException
		 *                - if the permission is not a DataSetPermission
		 *
		 * @exception SecurityException -
		 *                if this DataSetPermissionCollection object has been
		 *                marked read-only
		 */
		public void add(Permission permission) {
			if (!(permission instanceof DataSetPermission)) throw new IllegalArgumentException("invalid permission: " + permission);

			if (isReadOnly()) throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");

			DataSetPermission dp = (DataSetPermission) permission;
			String name = dp.getName();
			DataSetPermission existing = (DataSetPermission) permTable.get(name);
			if (existing != null) {
				// An equal permission adds nothing. Otherwise a new merged permission replaces the
				// stored one, so stored permissions are never changed: {A} plus {B} gives {A,B}.
				if (!existing.equals(dp)) {
					TreeSet ts = (TreeSet) existing.dataSets.clone();
					ts.addAll(dp.dataSets);
					DataSetPermission np = new DataSetPermission(name, ts);
					permTable.put(name, np);
				}
			} else permTable.put(name, permission);
		}

		/**
		 * Check and see if this set of permissions implies the permissions
		 * expressed in "permission".
		 * 
		 * @param permission
		 *            the Permission object to compare
		 * 
		 * @return true if the data sets of "permission" are covered by the
		 *         permissions in the set; false if not.
		 */

		public boolean implies(Permission permission) {
			// remove the data sets covered by "*", the exact name and each
			// "prefix:*" wildcard until nothing is left
			if (!(permission instanceof DataSetPermission)) return false;

			DataSetPermission requested = (DataSetPermission) permission;

			// Work on a copy, because matched data sets are removed as each entry is checked.
			TreeSet ts = (TreeSet) requested.dataSets.clone();

			// A "*" entry covers every name. Data sets may be covered jointly by several entries.
			DataSetPermission pp = (DataSetPermission) permTable.get("*");

			if (pp != null) {
				ts.removeAll(pp.dataSets);
				if (ts.isEmpty()) return true;
			}

			String name = requested.getName();
			pp = (DataSetPermission) permTable.get(name);
			if (pp != null) {
				ts.removeAll(pp.dataSets);
				if (ts.isEmpty()) return true;
			}

			// Walk back through colon-separated prefixes: "a:b:c" tries "a:b:*" and then "a:*".
			int last;
			int offset = name.length() - 1;
			while ((last = name.lastIndexOf(":", offset)) != -1) {
				name = name.substring(0, last + 1) + "*";
				pp = (DataSetPermission) permTable.get(name);
				if (pp != null) {
					ts.removeAll(pp.dataSets);
					if (ts.isEmpty()) return true;
				}
				offset = last - 1;
			}

			// A request with no data sets is also refused unless some matching entry exists.
			return false;
		}

		/**
		 * Returns an enumeration of all the DataSetPermission objects in the
		 * container.
		 * 
		 * @return an enumeration of all the DataSetPermission objects.
		 */
		public Enumeration elements() {
			return permTable.elements();
		}
	}
}
