package com.misarel.fsm.server.ui_mgr.client;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node carrying a display name, a service name and an arbitrary payload. Children are assumed
 * to be UINode.
 */
class UINode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 8633933736758422110L;
	
	private String mName = null;

	private String mServiceName = null;

	private Object mData = null;

	public UINode() {
		super();
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @return Returns the serviceName.
	 */
	public String getServiceName() {
		return mServiceName;
	}

	/**
	 * @param serviceName
	 *            The serviceName to set.
	 */
	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}

	/**
	 * @return Returns the data.
	 */
	public Object getData() {
		return mData;
	}

	/**
	 * @param data
	 *            The data to set.
	 */
	public void setData(Object data) {
		this.mData = data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The tree renders this text, and it is null until setName is called.
		return mName;
	}

	/**
	 * @param uinodename
	 * @return true if found node with given name from childs
	 */
	public boolean containsChild(String uinodename) {
		// Linear scan of direct children only. Throws ClassCastException if any child is not a
		// UINode, and NullPointerException if uinodename is null.
		Enumeration childs = this.children();

		while (childs.hasMoreElements())
			if (uinodename.equals(((UINode) childs.nextElement()).getName()))
				return true;

		return false;
	}

	/**
	 * @param uinodename
	 * @return node with given name from childs
	 */
	public UINode getChildByName(String uinodename) {
		// Returns the first match, so duplicate names shadow later children.
		Enumeration childs = this.children();
		UINode child;

		while (childs.hasMoreElements()) {
			child = (UINode) childs.nextElement();
			if (uinodename.equals(child.getName())) 
				return child;
		}
		return null;
	}

	/**
	 * @param servicename
	 * @return node with given service from childs
	 */
	public UINode getChildByServiceName(String servicename) {
		// Compares against the child's service name rather than its display name. The first match
		// wins.
		Enumeration childs = this.children();
		UINode child;

		while (childs.hasMoreElements()) {
			child = (UINode) childs.nextElement();
			if (servicename.equals(child.getServiceName())) 
				return child;
		}
		return null;
	}

}
