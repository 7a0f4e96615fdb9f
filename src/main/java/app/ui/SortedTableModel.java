/*
 * A table model whose rows live in a TreeSet ordered by the given comparator, so a row's index is
 * its position in sorted order. An array snapshot of the set answers index lookups; each change
 * drops the snapshot and the next indexed access rebuilds it. Subclasses supply cell values and
 * editability, and row events carry an index only while listeners are registered.
 */
package app.ui;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public abstract class SortedTableModel extends AbstractTableModel {
  public String[] columnNames;
  /**
   * A row that the comparator rates equal to an existing one is not added, so the comparator
   * decides what counts as a duplicate.
   */
  private SortedSet rows;
  private Object[] cache;
  /**
   * Mirrors the number of registered listeners, so addRow, updateRow and removeRow can skip their
   * linear index search when nobody listens.
   */
  private int listenerCount = 0;

  public SortedTableModel(String[] columnNames, Comparator comparator) {
    this.columnNames = columnNames;
    rows = new TreeSet(comparator);
  }

  private void invalidateCache() {
    cache = null;
  }

  private void ensureCache() {
    if (cache == null) {
      cache = rows.toArray();
    }
  }

  public void addTableModelListener(TableModelListener listener) {
    super.addTableModelListener(listener);
    listenerCount = getTableModelListeners().length;
  }

  public void removeTableModelListener(TableModelListener listener) {
    super.removeTableModelListener(listener);
    listenerCount = getTableModelListeners().length;
  }

  // true while at least one listener is registered
  public final boolean hasListeners() {
    return (listenerCount > 0);
  }

  // Hook called before the column structure is read; subclasses may override.
  public void ensureInitialized() {
  }

  public String getColumnName(int columnIndex) {
    ensureInitialized();
    return columnNames[columnIndex];
  }

  public int findColumn(String columnName) {
    ensureInitialized();
    for (int i = 0; i < columnNames.length; i++) {
      if (columnNames[i].equals(columnName)) return i;
    }
    return -1;
  }

  public Class getColumnClass(int columnIndex) {
    return String.class;
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    ensureInitialized();
    return columnNames.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    ensureCache();
    return getCellValue(cache[rowIndex], columnIndex);
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    ensureCache();
  }

  public abstract Object getCellValue(Object row, int columnIndex);

  public abstract boolean isCellEditable(int row, int col);

  /**
   * After a successful add, the snapshot is rebuilt and scanned by identity for the new index; for
   * example, adding b to {a, c} gives [a, b, c] and fires an insert at 1.
   */
  public final void addRow(Object row) {
    if (rows.add(row)) {
      invalidateCache();
      if (listenerCount > 0) {
        ensureCache();
        for (int i = 0; i < cache.length; i++) {
          if (cache[i] == row) {
            fireTableRowsInserted(i, i);
            return;
          }
        }
      }
    }
  }

  public final Object getRow(int index) {
    ensureCache();
    return cache[index];
  }

  /**
   * Only notifies listeners: the row is found by identity, and its place in the set is not
   * changed.
   */
  public final void updateRow(Object row) {
    if (listenerCount > 0) {
      ensureCache();
      for (int i = 0; i < cache.length; i++) {
        if (cache[i] == row) {
          fireTableRowsUpdated(i, i);
          break;
        }
      }
    }
  }

  public final void clearRows() {
    rows.clear();
    invalidateCache();
    fireTableDataChanged();
  }

  /**
   * The index is looked up before removal, because once the row leaves the set the rebuilt
   * snapshot no longer holds it; with no listeners no index is sought and no event fires.
   */
  public final boolean removeRow(Object row) {
    int index = -1;
    if (listenerCount > 0) {
      ensureCache();
      for (int i = 0; i < cache.length; i++) {
        if (cache[i] == row) {
          index = i;
          break;
        }
      }
    }
    boolean success;
    if (success = rows.remove(row)) {
      invalidateCache();
      if (index != -1) {
        fireTableRowsDeleted(index, index);
      }
    }
    return success;
  }
}
