package com.misarel.fsm.lib.filter;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * This class defines the operators used in Constraint's.  By defining these
 * as classes, we can provide functionality to Constraint's that is more robust
 * than simply doing a switch. This class is designed to be extended.<p>
 *
 * There are constants defined for each op to simplify programming FilterGroup's
 * and Constraint's.
 *
 * ConstraintOperator objects should be considered immutable.
 */
public class ConstraintOperator implements Serializable {
  /**
   * Returns an instance of a ConstraintOperator from the internal list of
   * ConstraintOperators. Will return <code>null</code> if an op by that
   * name is not in the list.
   */
  public static ConstraintOperator getOperator(String name) {
    // Matches either the name or the symbol, so "LESS_THAN" and "<" both find the same operator;
    // the first hit in loadedOps order wins. A null name finds nothing and returns null.
    for (int ii = 0; ii < loadedOps.length; ii++) {
      if (loadedOps[ii].opName.equals(name) ||
        loadedOps[ii].opSymbol.equals(name))
        return loadedOps[ii];
    }
    return null;
  }

  /**
   * Returns an array of the names of all loaded operators.
   */
  public static String[] getOperatorNames() {
    // The names come out in loadedOps order, one per loaded operator, and never the symbols.
    String[] opNames = new String[loadedOps.length];
    for (int i = 0; i < loadedOps.length; i++) {
      opNames[i] = loadedOps[i].opName;
    }
    return opNames;
  }

  /**
   * == operator. Should work for all classes of objects
   */
  public static final ConstraintOperator EQUALS =
    new ConstraintOperator("EQUALS", "=") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        // The left value must not be null or a NullPointerException follows; a null right value
        // just compares unequal.
        if (leftVal.equals(rightVal)) {
          return true;
        } else {
          return false;
        }
      }
    };

  /**
   * != operator. Should work for all classes of objects
   */
  public static final ConstraintOperator NOT_EQUALS =
    new ConstraintOperator("NOT_EQUALS", "!=") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        if (leftVal.equals(rightVal)) {
          return false;
        } else {
          return true;
        }
      }
    };

  /**
   * < operator.
   */
  public static final ConstraintOperator LESS_THAN =
    new ConstraintOperator("LESS_THAN", "<") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        // An FSMComparator on the left decides the ordering itself; any other left value must be
        // Comparable or the cast throws ClassCastException.
        if (leftVal instanceof FSMComparator) {
          return ((FSMComparator)leftVal).lessThan(rightVal);
        } else {
          Comparable left = (Comparable) leftVal;
          // compareTo may also throw ClassCastException when the right value is of a type the left
          // one cannot compare against.
          if (left.compareTo(rightVal) < 0) {
            return true;
          } else {
            return false;
          }
        }
      }
    };

  /**
   * <= operator.
   */
  public static final ConstraintOperator LESS_THAN_EQUAL =
    new ConstraintOperator("LESS_THAN_EQUAL", "<=") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        if (leftVal instanceof FSMComparator) {
          return ((FSMComparator)leftVal).lessThanEqual(rightVal);
        } else {
          Comparable left = (Comparable) leftVal;
          if (left.compareTo(rightVal) <= 0) {
            return true;
          } else {
            return false;
          }
        }
      }
    };

  /**
   * > operator.
   */
  public static final ConstraintOperator GREATER_THAN =
    new ConstraintOperator("GREATER_THAN", ">") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        if (leftVal instanceof FSMComparator) {
          return ((FSMComparator)leftVal).greaterThan(rightVal);
        } else {
          Comparable left = (Comparable) leftVal;
          if (left.compareTo(rightVal) > 0) {
            return true;
          } else {
            return false;
          }
        }
      }
    };

  /**
   * >= operator.
   */
  public static final ConstraintOperator GREATER_THAN_EQUAL =
    new ConstraintOperator("GREATER_THAN_EQUAL", ">=") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        if (leftVal instanceof FSMComparator) {
          return ((FSMComparator)leftVal).greaterThanEqual(rightVal);
        } else {
          Comparable left = (Comparable) leftVal;
          if (left.compareTo(rightVal) >= 0) {
            return true;
          } else {
            return false;
          }
        }
      }
    };

  /**
   * Checks to see if the leftVal starts with the rightVal.  Only works
   * for String objects.
   */
  public static final ConstraintOperator STARTS_WITH =
    new ConstraintOperator("STARTS_WITH") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        // Both values must be Strings, otherwise the cast throws ClassCastException; an empty
        // right string always matches.
        String left = (String) leftVal;
        String right = (String) rightVal;
        if (left.startsWith(right)) {
          return true;
        } else {
          return false;
        }
      }
    };

  /**
   * Checks to see if the leftVal ends with the rightVal.  Only works
   * for String objects.
   */
  public static final ConstraintOperator ENDS_WITH =
    new ConstraintOperator("ENDS_WITH") {
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        String left = (String) leftVal;
        String right = (String) rightVal;
        if (left.endsWith(right)) {
          return true;
        } else {
          return false;
        }
      }
    };

  /**
   * Checks to see if the leftVal contains (the rightVal) anywhere.
   * Only works for String objects.
   */
  public static final ConstraintOperator CONTAINS =
    new ConstraintOperator("CONTAINS"){
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        String left = (String) leftVal;
        String right = (String) rightVal;
        // indexOf returns -1 only when the right string is absent, so an empty right string always
        // counts as contained.
        if (left.indexOf(right) != -1) {
          return true;
        } else {
         return false;
        }
      }
    };

  /**
   * Checks to see if leftVal matches rightVal as a regular expression.
   */
  public static final ConstraintOperator MATCHES =
    new ConstraintOperator("MATCHES"){
      private Object readResolve() throws ObjectStreamException {
        return super.readResolve();
      }
      public boolean constraintTrue(Object leftVal, Object rightVal) {
        // The left value may be any CharSequence, but the right value must be a String pattern.
        // The whole left value has to match, not just a part of it, and the pattern is compiled
        // again on every call.
        CharSequence left = (CharSequence) leftVal;
        String right = (String) rightVal;
        if (Pattern.matches(right, left)) {
          return true;
        } else {
          return false;
        }
      }
    };

  /**
   * This is the lookup table behind getOperator and readResolve. It is declared after the
   * constants so they are already built when the array is filled; an operator left out of it
   * cannot be found by name or deserialized.
   */
  protected static ConstraintOperator[] loadedOps = {
      EQUALS,
      NOT_EQUALS,
      LESS_THAN,
      LESS_THAN_EQUAL,
      GREATER_THAN,
      GREATER_THAN_EQUAL,
      STARTS_WITH,
      ENDS_WITH,
      CONTAINS,
      MATCHES
  };

  protected String opName;

  /**
   * Operators built with the one-argument constructor keep their name as their symbol, so
   * STARTS_WITH has the symbol "STARTS_WITH".
   */
  public final String opSymbol;

  /**
   * Creates a new ConstraintOp object with
   * the same name as the operator symbol.
   */
  protected ConstraintOperator(String opName) {
    this(opName, opName);
  }

  /**
   * Creates a new ConstraintOp object with an operator name,
   * whose symbol is used to call the constraintTrue(leftVal, rightVal) method
   * in the expected format <code>leftVal opName rightVal</code>
   */
  protected ConstraintOperator(String opName, String opSymbol) {
    this.opName = opName;
    this.opSymbol = opSymbol;
  }

  /**
   * This method should be overriden for any specific calls to a new
   * ConstraintOp object. the operator is between the two arguments,
   * so they could be restated as:<p>
   *
   * OP0.constraintTrue(leftVal, rightVal)
   * is equivalent to
   * leftVal OP0 rightVal
   *
   * @param leftVal the value to be compared on the left
   * @param rightVal the value to be compared on the right side
   * @return <tt>true</tt> if the corresponding (comparison) is true
   */
  public boolean constraintTrue(Object leftVal, Object rightVal) {
    // The base operator is never true; subclasses must override this method to do any test.
    return false;
  }

  /**
   * Returns a String rep for the operator name.
   * Care should be taken so it can be recreated with the getOperator(String)
   * method.
   */
  public String toString() {
    // Returns the name, not the symbol, so the result can be passed straight back to getOperator.
    return opName;
  }

  // Used for deserialization
  private Object readResolve()  throws ObjectStreamException {
    // Swaps the deserialized copy for the loaded instance with the same name, so operators can
    // still be compared by identity after deserialization.
    ConstraintOperator op = ConstraintOperator.getOperator(this.opName);
    if (op == null) {
      // An operator whose name is not in loadedOps cannot be deserialized at all.
      throw new InvalidObjectException("object not found in loaded list");
    } else {
      return op;
    }
  }
}
