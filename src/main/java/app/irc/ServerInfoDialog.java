/*
 * Builds a read-only dialog showing an IRC session's host, server version, user-mode characters
 * and channel-mode characters, followed by a two-column table of server variables when the session
 * has any. The constructor stores the session before calling build(), and createContent reads
 * every value it shows from that session.
 */
package app.irc;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** this dialog box displays server information: name, version,
  * user and channel modes, and a table of server variables
  */
public final class ServerInfoDialog extends OkCancelDialog {
  
  private IrcSession server;
  
    /** creates component */
  public ServerInfoDialog(Frame parent,IrcSession s) {
    super(parent,Lang.getDecodedString("ui.servinfo.title"),2,false);
    
    server=s;
    
    disableCancel();
    build();
  }
  
  protected final Component createContent() {
    GridPanel2 panel;
    // Each row puts a label in column 0 and its value in column 1, for rows 0 to 3. The trailing
    // numbers differ only in that value cells get 1 where label cells get 0.
    addToLayout(panel=new GridPanel2(),new FormLabel(Lang.getEscapedString("ui.servinfo.name")+": "),0,0,1,1,0,0);
    addToLayout(panel,new JLabel(server.host),1,0,1,1,1,0);
    addToLayout(panel,new FormLabel(Lang.getEscapedString("ui.servinfo.version")+": "),0,1,1,1,0,0);
    addToLayout(panel,new JLabel(server.serverVersion),1,1,1,1,1,0);
    addToLayout(panel,new FormLabel(Lang.getEscapedString("ui.servinfo.uModes")+": "),0,2,1,1,0,0);
    addToLayout(panel,new JLabel(server.userModeChars),1,2,1,1,1,0);
    addToLayout(panel,new FormLabel(Lang.getEscapedString("ui.servinfo.chanModes")+": "),0,3,1,1,0,0);
    addToLayout(panel,new JLabel(server.chanModeChars),1,3,1,1,1,0);
    
    Vector data=server.serverVariables;
    // When the variable list is null or empty, the dialog shows just the four label rows and no
    // table.
    if(data==null||data.size()==0) return panel;
    
    // Copies each StringPair into a row of key and value, so three pairs give a 3x2 array.
    Object[][] rowData=new Object[data.size()][2];
    for(int i=0;i<data.size();i++) {
      StringPair p=(StringPair)data.elementAt(i);
      rowData[i][0]=p.key;
      rowData[i][1]=p.value;
    }
    
    Object[] columnNames={
      Lang.getDecodedString("ui.servinfo.var"),
      Lang.getDecodedString("ui.servinfo.value"),};
    // Overriding isCellEditable to return false keeps every cell display-only.
    DefaultTableModel model=new DefaultTableModel(rowData,columnNames) {
      public final boolean isCellEditable(int i,int j) {
        return false;
      }
    };
    JTable table=new JTable(model);
    // The visible area asks for 300x100 pixels, and longer lists scroll inside the JScrollPane.
    table.setPreferredScrollableViewportSize(new Dimension(300,100));
    // The table goes in row 4, spans both columns and takes the extra trailing layout argument.
    addToLayout(panel,new JScrollPane(table),0,4,2,1,1,1,1);
    
    return panel;
  }
  
} /* end class ServerInfoDialog */
