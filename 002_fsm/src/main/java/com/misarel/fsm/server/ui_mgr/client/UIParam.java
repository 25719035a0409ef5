package com.misarel.fsm.server.ui_mgr.client;

import com.misarel.genlib.util.ConfigParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Configuration item with an optional ordered list of nested items. subList stays null until a sub
 * param is added or copied.
 */
public class UIParam implements Serializable {
	private static final long serialVersionUID = -5699368723782067301L;

	protected String cfgKey; // Configuration name

	protected String cfgValue; // Configuration value

	protected List subList; // Sub param after this param.

	/**
	 * Create config item according to config param.
	 * 
	 * @param param
	 */
	public UIParam(ConfigParam param) {
		// Recursively converts the whole ConfigParam subtree.
		this(param.getKey(), param.getValue());

		if (param.hasSubParams()) {
			List subParams = param.getSubParams();
			this.subList = new ArrayList(subParams.size());
			Iterator it = subParams.iterator();
			while (it.hasNext())
				subList.add(new UIParam((ConfigParam) it.next()));
		}
	}

	/**
	 * Create config item with specified key
	 * 
	 * @param cfgkey
	 */
	public UIParam(String cfgkey) {
		this.cfgKey = cfgkey;
	}

	/**
	 * Deep copy: every sub param is copied recursively, so later edits to the copy never touch
	 * org.
	 */
	public UIParam(UIParam org) {
		this(org.getKey(), org.getValue());

		if (org.hasSubParams()) {
			List subParams = org.getSubParams();
			this.subList = new ArrayList(subParams.size());
			Iterator it = subParams.iterator();
			while (it.hasNext())
				subList.add(new UIParam((UIParam) it.next()));
		}
	}

	/**
	 * @param cfgkey configuration name
	 * @param cfgvalue configuration value
	 */
	public UIParam(String cfgkey, String cfgvalue) {
		this.cfgKey = cfgkey;
		this.cfgValue = cfgvalue;
	}

	/**
	 * Get configuration value.
	 * 
	 * @return configuration value
	 */
	public String getValue() {
		return cfgValue;
	}

	/**
	 * set configuration value.
	 * 
	 * @param cfgvalue
	 */
	public void setValue(String cfgvalue) {
		this.cfgValue = cfgvalue;
	}
	
	/**
	 * @return sub parameters linked after this item.
	 */
	public List getSubParams() {
		return subList;
	}

	/**
	 * @return sub param with given index
	 */
	public UIParam getSubParam(int i) {
		// Throws if there are no sub params, because subList is null.
		return (UIParam) subList.get(i);
	}

	
	public void setSubParams(List subParams) {
		// Shallow copy of the list, so the element objects are still shared with the caller.
		subList = new ArrayList(subParams);
	}

	/**
	 * @return number of sub parameters
	 */
	public int getSubParamCount() {
		if (this.subList == null)
			return 0;
		else
			return subList.size();
	}

	/**
	 * @return configuration key name
	 */
	public String getKey() {
		return this.cfgKey;
	}

	/**
	 * Whether sub parameters exist.
	 * 
	 * @return true if multi-value item.
	 */
	public boolean hasSubParams() {
		if (this.subList == null || this.subList.size() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Add new sub param
	 * 
	 * @param param
	 */
	public void addSubParam(UIParam param) {

		// Guards against a direct self-reference only. Deeper cycles are not detected.
		if (param == this)
			return;

		if (this.subList == null)
			this.subList = new ArrayList();
		this.subList.add(param);
	}

	/**
	 * @param key
	 * @param value
	 */
	public void addSubParam(String key, String value) {
		this.addSubParam(new UIParam(key, value));
	}

	/**
	 * @param param
	 * @return old sub param with same key
	 */
	public UIParam setSubParam(UIParam param) {

		// Returns param itself when nothing changed, and null when param was appended as new.
		if (param == this)
			return param;

		if (this.subList != null) {
			Iterator it = this.subList.iterator();
			while (it.hasNext()) {
				UIParam sub = (UIParam) it.next();
				if (sub == param)
					return param;
				else if (sub.cfgKey.equals(param.cfgKey)) {
					// The returned old value is a deep copy taken before only the value is
					// overwritten. The existing sub's own children are kept and param's children
					// are ignored.
					UIParam old = new UIParam(sub);
					sub.cfgValue = param.cfgValue;
					return old;
				}
			}
		}

		this.addSubParam(param);

		return null;
	}

	/**
	 * @param key
	 * @param value
	 * @return old sub param with same key
	 */
	public UIParam setSubParam(String key, String value) {
		return this.setSubParam(new UIParam(key, value));
	}

	/**
	 * @return config param
	 */
	public ConfigParam getConfigParam() {
		// Recursively rebuilds a ConfigParam tree, the inverse of the ConfigParam constructor.
		ConfigParam param = new ConfigParam(this.cfgKey, this.cfgValue);

		if (this.hasSubParams()) {
			Iterator it = this.subList.iterator();
			while (it.hasNext()) {
				param.addSubParam(((UIParam) it.next()).getConfigParam());
			}
		}

		return param;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if (this.cfgValue != null)
			return this.cfgKey + " " + cfgValue;
		else
			return this.cfgKey;
	}
}
