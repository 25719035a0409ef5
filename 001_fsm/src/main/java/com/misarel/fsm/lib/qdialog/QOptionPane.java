/*
 * Declares an empty public class with no fields or methods.
 */
package com.misarel.fsm.lib.qdialog;

public class QOptionPane {
}
