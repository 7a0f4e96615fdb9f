package app.ui;

import javax.swing.table.DefaultTableModel;

/**
 * Table model over rows of values; cells are changed by code only, not edited in the table.
 */
public class RowTableModel extends DefaultTableModel {
  public RowTableModel(Object[][] data, Object[] columnNames) {
    super(data, columnNames);
  }

  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
