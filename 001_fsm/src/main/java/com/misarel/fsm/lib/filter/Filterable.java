package com.misarel.fsm.lib.filter;

/**
 * Classes implementing this interface should proved a way to compare
 * constraints.
 */
public interface Filterable {

  /**
   * Returns <tt>true</tt> if the object matches constraint.
   */
  public boolean constraintTrue(String name,
                                ConstraintOperator op,
                                Object testValue);


}
