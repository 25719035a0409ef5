package com.misarel.fsm.server.data_qc;

import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This table model allows the update number counts over various hours
 * of each day to be read.
 */

public final class UpdateTableModel extends AbstractTableModel {
  
  // Fields
  private final Vector rows;
  /**
   * Names for the first five columns; the hour columns get their names from getColumnName.
   */
  public static final String [] HEADERS = {"File", "First upd", "Last upd", "Num upd", "Max gap"};
  
  // Methods
  
  /**
   * Initializes the model.  The Vector should contain as its elements Vectors of the row
   * values.  Columns for the number of updates for a given hour are taken to start at 0800.
   */
   
  public UpdateTableModel(Vector update) {
    // The list is the worker's own Vector, shared and not copied, so changes show once
    // refreshTable is called.
    rows = update;
  }
  
  public final int getColumnCount() {
    // Five summary columns plus 24 hour columns; each row from analyzeFile has the same 29 values.
    return 29;
  }
  
  public final int getRowCount() {
    return rows.size();
  }
  
  public final Object getValueAt(int rowIndex, int columnIndex) {
    return ((Vector) rows.elementAt(rowIndex)).elementAt(columnIndex);
  }
  
  public final Class getColumnClass(int columnIndex) {
    
    if (columnIndex >= 3) {
      // Count, gap and hour columns are declared as numbers, although they hold strings.
      return Number.class;
    } else {
      return Object.class;
    }
    
  }
  
  public final String getColumnName(int column) {
    
    if (column < 5) {
      return HEADERS[column];
    } else {
      // Column 5 is 08 and the names wrap after 23; for example column 21 gives (16 + 8) % 24 =
      // 00.
      return MessageFormat.format("{0,number,00}", new Integer(((column - 5) + 8) % 24));
    }
    
  }
  
}
