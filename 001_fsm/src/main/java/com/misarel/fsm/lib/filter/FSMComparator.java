package com.misarel.fsm.lib.filter;

import java.util.Comparator;

/**
 * This interface is used in conjunction with the <code>CONSTRAINT</code> op to
 * implement user defined ways of determining greater than, less than, and
 * equality. Also defines a type of Comparator for compound keys.<p>
 *
 * Important note: all compound keys must contain a Comparator that is used for
 * doing sorting. It is important that these Comparators are consistent with
 * equals (see the <code>Comparable</code> interface for information about
 * comparing objects). p>
 *
 * Note for all lessThan, etc. methods, the current object is on the left
 * and the argument on the right. (for constr a op b)
 *
 */
public interface FSMComparator {

  /**
   * Defines a natural ordering for some group of objects.
   *
   * @return a comparator
   */
  public abstract Comparator<Object> getComparator();

  /**
   * Returns true if the current object is smaller than the argument
   */
  public abstract boolean lessThan(Object otherObj);

  /**
   * Returns true if the current object is smaller or equal to the argument
   */
  public abstract boolean lessThanEqual(Object otherObj);

  /**
   * Returns true if this object is bigger than the argument.
   */
  public abstract boolean greaterThan(Object otherObj);


  /**
   * Returns true if this object is bigger or equal than the argument.
   */
  public abstract boolean greaterThanEqual(Object otherObj);

}
