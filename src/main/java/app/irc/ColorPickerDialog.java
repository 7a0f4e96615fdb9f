/*
 * Lets the user pick a foreground and a background colour from a palette shown as a grid of
 * swatches, with a preview label underneath. The dialog is its own table model, cell renderer and
 * selection listener. The model maps each cell to a palette index row by row, and the renderer
 * paints each swatch. Selection changes write the picked index into the working foreground or
 * background index, whichever radio button is on. The caller's two MutableInt values are read when
 * the content is built and written back only on OK; Cancel sets both to -1.
 */
package app.irc;

import app.lang.Lang;
import app.ui.OkCancelDialog;
import app.util.MutableInt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class ColorPickerDialog extends OkCancelDialog
implements TableModel, TableCellRenderer, ListSelectionListener
{
  private Color []colors;
  /**
   * Caller-owned in/out values. On entry they must be valid indexes into colors, since they are
   * used directly as array indexes. After closing they hold the chosen indexes, or -1 on cancel.
   */
  private MutableInt fgIndexRef;
  private MutableInt bgIndexRef;
  private int rowCount;
  private int columnCount;
  /**
   * Working copies edited while the dialog is open, so the caller's values stay unchanged until
   * OK.
   */
  private int fgIndex;
  private int bgIndex;
  private JTable colorTable;
  private JLabel previewLabel;
  private JRadioButton fgRB;
  private JRadioButton bgRB;

  public ColorPickerDialog( Frame parent, int buttonMask, Color []colors, MutableInt fgIndexRef, MutableInt bgIndexRef)
  {
    super( parent, Lang.getDecodedString( "ui.colors.title"), buttonMask, false);
    this.colors = colors;
    this.fgIndexRef = fgIndexRef;
    this.bgIndexRef = bgIndexRef;
    layoutGrid();
  }
  
  public ColorPickerDialog( Dialog parent, int buttonMask, Color []colors, MutableInt fgIndexRef, MutableInt bgIndexRef)
  {
    super( parent, Lang.getDecodedString( "ui.colors.title"), buttonMask, false);
    this.colors = colors;
    this.fgIndexRef = fgIndexRef;
    this.bgIndexRef = bgIndexRef;
    layoutGrid();
  }
  
  private void layoutGrid()
  {
    // Makes a near-square grid: rows are the floor of the square root, and columns are rounded up
    // to fit every colour. With 10 colours, rows = 3 and 10 / 3 = 3 columns gives only 9 cells, so
    // columns becomes 4 and the last two cells stay empty.
    rowCount    = (int) Math.sqrt( colors.length);
    columnCount = colors.length / rowCount;
    if ((rowCount*columnCount) < colors.length) {
      columnCount++;
    }
    build();
  }
  
  /**
   * Linear search using equals; returns the first matching position, or -1 when the colour is not
   * in the array.
   */
  public static int indexOfColor( Color []a, Color c)
  {
    for( int i=0; i<a.length; i++)
      if( a[i].equals( c))
        return i;
    return -1;
  }
  
  protected final Component createContent()
  {
    final Container container = getContentPane();
    fgIndex = fgIndexRef.value;
    bgIndex = bgIndexRef.value;
    final JPanel panelTop = new JPanel( new FlowLayout());
    fgRB = new JRadioButton( Lang.getEscapedString( "ui.colors.fg"), true);
    bgRB = new JRadioButton( Lang.getEscapedString( "ui.colors.bg"), false);
    final ButtonGroup group = new ButtonGroup();
    fgRB.setMnemonic( Lang.getChar( "ui.colors.fgChar"));
    fgRB.addActionListener( new ActionListener() {
      public final void actionPerformed( ActionEvent ae) {
        selectColorIndex( fgIndex);
      }
    });
    panelTop.add( fgRB);
    group.add( fgRB);
    bgRB.setMnemonic( Lang.getChar( "ui.colors.bgChar"));
    bgRB.addActionListener( new ActionListener() {
      public final void actionPerformed( ActionEvent ae) {
        selectColorIndex( bgIndex);
      }
    });
    panelTop.add( bgRB);
    group.add( bgRB);
    container.add( "North", panelTop);
    final JPanel panel = new JPanel( new BorderLayout());
    colorTable = new JTable( rowCount, columnCount);
    // The dialog itself becomes the model, so row and column counts and cell values come from the
    // methods below rather than from the sizes given to the JTable constructor.
    colorTable.setModel( this);
    colorTable.setShowGrid( true);
    colorTable.setColumnSelectionAllowed( false);
    colorTable.setRowSelectionAllowed( false);
    colorTable.setCellSelectionEnabled( true);
    colorTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
    colorTable.setRowHeight( 30);
    colorTable.setIntercellSpacing( new Dimension( 4, 4));
    // Listens on both the row and the column selection models, since moving to another cell may
    // change only one of them.
    colorTable.getSelectionModel().addListSelectionListener( this);
    final TableColumnModel tcm = colorTable.getColumnModel();
    final int n = tcm.getColumnCount();
    tcm.getSelectionModel().addListSelectionListener( this);
    for( int i=0; i<n; i++) {
      final TableColumn tc = tcm.getColumn( i);
      tc.setCellRenderer( this);
      tc.setPreferredWidth( 30);
    }
    panel.add( "Center", colorTable);
    previewLabel = new JLabel( Lang.getStringOrEmpty( "ui.colors.text"));
    previewLabel.setForeground( colors[ fgIndex]);
    previewLabel.setBackground( colors[ bgIndex]);
    previewLabel.setOpaque( true);
    previewLabel.setFont( new Font( "Monospaced", 0, 24));
    previewLabel.setPreferredSize( new Dimension( 100, 65));
    // Must run after colorTable and previewLabel exist, because the resulting selection events
    // call valueChanged, which updates the preview. With the foreground button on, this only
    // writes fgIndex back unchanged.
    selectColorIndex( fgIndex);
    panel.add( "South", previewLabel);
    container.add( "Center", panel);
    // Components are added straight to the content pane, so nothing is returned.
    return null;
  }

  protected final boolean onOk()
  {
    // Indexes are committed only when the base class accepts the OK.
    if (super.onOk()) {
      fgIndexRef.value = fgIndex;
      bgIndexRef.value = bgIndex;
      return true;
    }    
    else { return false; }
  }

  protected final boolean onCancel()
  {
    if (super.onCancel()) {
      // -1 tells the caller that no colour was chosen.
      fgIndexRef.value = -1;
      bgIndexRef.value = -1;
      return true;
    }    
    else { return false; }
  }

  /**
   * Turns a palette index into a cell: with 4 columns, index 6 is column 2, row 1.
   */
  private void selectColorIndex( int index)
  {
    final int col = index % columnCount;
    final int row = index / columnCount;
    selectCell( col, row);
  }
  
  private void selectCell( int col, int row)
  {
    // Each interval change fires valueChanged. Between the two calls the selection can briefly
    // point at the new column in the old row; the second call settles it on the intended cell.
    colorTable.setColumnSelectionInterval( col, col);
    colorTable.setRowSelectionInterval( row, row);
  }

  ////////////////////////////////////////////////////////////////////
  
  public final int getRowCount() { return rowCount; }

  public final int getColumnCount() { return columnCount; }

  public final String getColumnName( int columnIndex) { return null; }

  public final Class getColumnClass( int columnIndex) { return Color.red.getClass(); }

  public final boolean isCellEditable( int rowIndex, int columnIndex) { return false; }

  public final Object getValueAt( int rowIndex, int columnIndex) {
    // Row-major mapping: with 4 columns, row 2, column 1 is index 9. Cells past the last colour
    // return null.
    int i = (rowIndex * columnCount) + columnIndex;
    return (i < colors.length) ? colors[ i] : null;
  }

  public final void setValueAt( Object aObj, int rowIndex, int columnIndex) { }

  // the model never changes, so listeners are not kept
  public final void addTableModelListener( TableModelListener tml) { }
  
  public final void removeTableModelListener( TableModelListener tml) { }

  /////////////////////////////////////////////////////////////
  
  public final Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // A fresh panel is made per call; a null value leaves it in its default look, which draws the
    // empty trailing cells as blank.
    JPanel panel = new JPanel();
    if (value != null) {
      Color color = (Color) value;
      panel.setBackground( color);
      if (isSelected) {
        // border in the inverted colour marks the selected cell
        int r = (color.getRed()   ^ 0xff);
        int g = (color.getGreen() ^ 0xff);
        int b = (color.getBlue()  ^ 0xff);
        // XOR with 0xff flips each channel, so pure red (255, 0, 0) gets a cyan (0, 255, 255)
        // outer line two pixels wide, with a one-pixel white line inside it.
        panel.setBorder( new CompoundBorder(
          BorderFactory.createLineBorder( new Color( r, g, b), 2),
          BorderFactory.createLineBorder( Color.white, 1)
        ));
      }
    }
    return panel;
  }
  
  //////////////////////////////////////////////

  public final void valueChanged( ListSelectionEvent event)
  {
    final int row = colorTable.getSelectedRow();
    final int col = colorTable.getSelectedColumn();
    // -1 means no row or column is currently selected.
    if (row == -1 || col == -1) { return; }
    final int index = row * columnCount + col;
    // empty cells at the end of the grid hold no colour
    if (index >= colors.length) { return; }
    // The radio buttons decide which working index the picked cell updates.
    if (fgRB.isSelected()) {
      fgIndex = index;
      previewLabel.setForeground( colors[ index]);
    }
    else {
      bgIndex = index;
      previewLabel.setBackground( colors[ index]);
    }
  }
}
