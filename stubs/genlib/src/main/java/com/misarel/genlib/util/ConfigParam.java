// Stand-in for com.misarel.genlib.util.ConfigParam of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One entry of a configuration tree: a key, an optional value and an ordered list of children.
 * Keys keep their case and are matched case-insensitively; duplicate keys are kept in order.
 */
public class ConfigParam {

  private final String key;
  private String value;
  private List<ConfigParam> subParams = new ArrayList<ConfigParam>();

  public ConfigParam(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  /**
   * Returns the value, or null if the entry has none.
   */
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * True for the values true, yes, on and 1 (any case).
   */
  public boolean isValueTrue() {
    if (value == null) {
      return false;
    }
    String v = value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on")
      || v.equals("1");
  }

  public boolean hasSubParams() {
    return !subParams.isEmpty();
  }

  public int getSubParamCount() {
    return subParams.size();
  }

  public ConfigParam getSubParam(int index) {
    return subParams.get(index);
  }

  /**
   * Returns the first child with the given key, or null.
   */
  public ConfigParam getSubParam(String key) {
    for (ConfigParam p : subParams) {
      if (p.key != null && p.key.equalsIgnoreCase(key)) {
        return p;
      }
    }
    return null;
  }

  /**
   * Returns the children; an empty list when there are none.
   */
  public List<ConfigParam> getSubParams() {
    return subParams;
  }

  public void setSubParams(List<ConfigParam> params) {
    subParams = (params == null) ? new ArrayList<ConfigParam>() : new ArrayList<ConfigParam>(params);
  }

  public void addSubParam(ConfigParam param) {
    subParams.add(param);
  }

  public void removeSubParam(ConfigParam param) {
    subParams.remove(param);
  }

  /**
   * Removes every child with the given key.
   */
  public void removeSubParam(String key) {
    for (Iterator<ConfigParam> it = subParams.iterator(); it.hasNext();) {
      ConfigParam p = it.next();
      if (p.key != null && p.key.equalsIgnoreCase(key)) {
        it.remove();
      }
    }
  }

  /**
   * Sets the value of the first child with the same key and returns that child's old value as an
   * entry; appends param and returns null when there is no such child.
   */
  public ConfigParam setSubParam(ConfigParam param) {
    ConfigParam sub = getSubParam(param.key);
    if (sub == null) {
      subParams.add(param);
      return null;
    }
    ConfigParam old = new ConfigParam(sub.key, sub.value);
    sub.value = param.value;
    return old;
  }

  /**
   * Returns "KEY value", or the key alone when there is no value.
   */
  public String toString() {
    return (value == null) ? String.valueOf(key) : key + " " + value;
  }
}
