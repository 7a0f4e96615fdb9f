/*
 * Shows an OK/Cancel form with a network combo box, a server field and a port field, and on OK
 * adds the server to the shared ServerList. The combo box is filled from the list's network names
 * but is editable, so a new network name can be typed. onOk checks the input in order: server
 * text, then ports, then whether the list accepts the server. Each failure shows a localized error
 * and returns false; only when all checks pass does it defer to the base class's OK handling.
 */
package app.irc;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

public final class AddServerDialog extends OkCancelDialog
{
  private ServerList serverList;
  private JComboBox networkBox;
  private JTextField serverField;
  private JTextField portField;

  public AddServerDialog (JDialog parent, ServerList serverList)
  {
    super(parent, Lang.getDecodedString("ui.addserver.title"), 2, false);

    // createContent reads serverList to fill the network box, so it is assigned before build().
    this.serverList = serverList;
    build();
  }

  protected final Component createContent ()
  {
    GridPanel2 panel = new GridPanel2();

    DefaultComboBoxModel model = new DefaultComboBoxModel();
    // The network list may be null; the box then starts empty but stays editable.
    Vector networks = this.serverList.networks;
    if (networks != null)
      for (int i = 0; i < networks.size(); i++)
      {
        NetworkConfig nc = (NetworkConfig)networks.elementAt(i);
        model.addElement(nc.name);
      }
    addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addserver.network") + ": "), 0, 0, 1, 1, 0.0, 0.0);
    this.networkBox = new JComboBox(model);
    this.networkBox.setEditable(true);
    addToLayout(panel, this.networkBox, 1, 0, 1, 1, 1.0, 0.0);

    addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addserver.server") + ": "), 0, 1, 1, 1, 0.0, 0.0);
    this.serverField = new JTextField();
    addToLayout(panel, this.serverField, 1, 1, 1, 1, 1.0, 0.0);

    addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addserver.port") + ": "), 0, 2, 1, 1, 0.0, 0.0);
    this.portField = new JTextField();
    // The port text defaults to 6667.
    this.portField.setText(Integer.toString(6667));
    addToLayout(panel, this.portField, 1, 2, 1, 1, 1.0, 0.0);

    return panel;
  }

  protected final boolean onOk ()
  {
    // On an editable box the selected item is the typed text, or a picked network name; both are
    // Strings.
    String network = (String)this.networkBox.getSelectedItem();
    // An empty name becomes null, so addServerOrMerge gets null rather than "" when no network is
    // given.
    if (network != null && network.length() == 0)
      network = null;

    String server = this.serverField.getText();
    if (server == null || server.length() == 0)
    {
      showError(Lang.getStringOrEmpty("ui.addserver.errNoServer"));
      return false;
    }
    String portStr = this.portField.getText();
    Vector ports = new Vector();
    // A port text that fails to parse and one that parses to no ports are both rejected.
    if (!IrcServer.parsePorts(portStr, ports) || ports.size() == 0)
    {
      showError(Lang.getStringOrEmpty("ui.addserver.errPort"));
      return false;
    }

    IrcServer serv = new IrcServer(server, ports);

    if (!this.serverList.addServerOrMerge(network, serv, false))
    {
      showError(Lang.getStringOrEmpty("ui.addserver.errServer"));
      return false;
    }

    // Reached only when the server was added or merged.
    return super.onOk();
  }
}
