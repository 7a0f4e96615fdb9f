package app.irc;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.UiUtils;
import sound.SoundPlayer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Panel for browsing, and in editable mode editing, a ServerList as a network combo and a server
 * combo. The editable flag decides which components exist: text fields, check box and buttons when
 * editable, plain labels otherwise. The other set stays null, so every access branches on
 * editable.
 */
public final class HostsPanel extends GridPanel2 {
   private WindowManager wm;
   private ServerList serverList;
   private boolean editable;

   private JComboBox networkCombo;
   private JComboBox serverCombo;
   private JComboBox portCombo;
   private JLabel serverCountLabel;
   private JLabel connectsLabel;

   private DefaultComboBoxModel networkModel;
   private DefaultComboBoxModel serverModel;
   private DefaultComboBoxModel portModel;

   private JLabel networkDescriptionLabel;
   private JLabel continentLabel;
   private JLabel countryLabel;
   private JLabel cityLabel;
   private JLabel serverDescriptionLabel;
   private JLabel sslLabel;
   private JLabel passwordLabel;
   private JTextField networkDescriptionField;
   private JTextField continentField;
   private JTextField countryField;
   private JTextField cityField;
   private JTextField serverDescriptionField;
   private JButton changeButton;
   private JCheckBox sslCheckBox;
   private JTextField passwordField;

   private JButton saveNetworkButton, saveServerButton;
   private JButton addServerButton, updateListButton, resetListButton;
   private JButton removeNetworkButton, removeServerButton;

   private Server initialSelection;
   /**
    * While true, onNetworkChanged and onServerChanged ignore combo events, so in-place model edits
    * do not trigger a refresh halfway through.
    */
   private boolean updatingFlag = false;
   private boolean hasMinimumSize = false;
   private int minimumWidth, minimumHeight;
   /**
    * When true, network model index 0 is the "-" entry and network i of serverList.networks sits
    * at model index i + 1. Every translation between the two goes through this flag.
    */
   private boolean hasNoNetworkEntry;
   /**
    * Model positions last shown by showNetwork and onServerChanged, or -1. The commit methods
    * write the field values back into these entries. Resetting one to -1 forces the next selection
    * to redraw even if the index does not change.
    */
   private int selectedNetwork = -1;
   private int selectedServer = -1;

   /**
    * A network named "Foo" with 12 servers is shown as "Foo (12)".
    */
   private static String getNetworkString(NetworkConfig n) {
      return n.name + " (" + n.getServerCount() + ")";
   }

   /*
    Returns false if the server is not in the host list, otherwise true.
    */
   public boolean selectHost(Server s) {
      if (s == null)
         return false;

      int networkIndex = -1;
      NetworkConfig n = null;

      // If server has networks, get the network
      Hashtable networks = s.getNetworks();
      // Networks are only searched when the server has some. A server without them, or one
      // listed only under the "-" entry, is never found and false is returned.
      if (networks != null && networks.size() > 0) {
         // Have engine data, it should match the network
         Vector vn;
         if ((vn = serverList.networks) != null) {
            Object[] networkArray = vn.toArray();
            for (int i = 0; i < networkArray.length; i++) {
               NetworkConfig n2 = (NetworkConfig)networkArray[i];
               // The first network that accepts the server wins, even if a later one would also
               // accept it.
               if (s.accepts(n2)) {
                  n = n2;
                  networkIndex = i;
                  if (hasNoNetworkEntry) {
                     networkIndex++;  // Adjust for the extra entry
                  }
                  break;
               }
            }
         }
      }

      // If no network, return false
      if (n == null)
         return false;

      // This fires onNetworkChanged, which refills serverModel from n.servers in the same order.
      // So the index j found below is also the server combo index.
      networkCombo.setSelectedIndex(networkIndex);
      Vector vServer = n.servers;
      String hostname = s.getName();
      IrcServer irc = null;
      int serverIndex = -1;

      if (vServer != null) {
         // Have servers
         Object[] serverArray = vServer.toArray();
         for (int j = 0; j < serverArray.length; j++) {
            IrcServer s2 = (IrcServer)serverArray[j];
            if (s2.hostEquals(hostname)) {
               irc = s2;
               serverIndex = j;
               break;
            }
         }
      }

      if (irc == null)
         return false;

      // This fires onServerChanged, which fills the port list that selectPort searches next.
      serverCombo.setSelectedIndex(serverIndex);

      // Finally, select the same port
      return selectPort(s.port);
   }

   /*
    Returns true if we have another server in the same network,
    false otherwise.
    */
   public boolean nextServer(int startPos, int currentPos) {
      if (currentPos == -1)
         return false;

      int count = serverCombo.getItemCount();
      if (count == 1)
         return false;

      // The index wraps to the start of the list. With 3 servers, startPos 1 and currentPos 0,
      // nextPos becomes 1 and false is returned because the loop is back where it began.
      int nextPos = (currentPos + 1) % count;
      serverCombo.setSelectedIndex(nextPos);
      return (nextPos != startPos);
   }

   /*
    Returns false if the port is not in the host list,
    otherwise true.
    */
   private boolean selectPort(int selPort) {
      // Just compare strings
      String ps = Integer.toString(selPort);
      // In editable mode range entries read like "6660-6669", so only single-port entries can
      // match there.
      for (int i = 0; i < portModel.getSize(); i++) {
         String p = (String)portModel.getElementAt(i);
         if (p.equals(ps)) {
            portCombo.setSelectedIndex(i);
            return true;
         }
      }
      // Port not found, clear the selection
      portCombo.setSelectedIndex(-1);
      return false;
   }

   public void setHostList(ServerList newList) {
      this.serverList = newList;

      // This local String hides the int field of the same name, so the field is reached through
      // "this." below. Both items are read before the models are cleared.
      String selectedNetwork = (String)networkCombo.getSelectedItem();
      String selectedHost = (String)serverCombo.getSelectedItem();

      networkModel.removeAllElements();
      serverModel.removeAllElements();

      // Both fields are reset so that showNetwork and onServerChanged do not treat the new
      // selection as unchanged and skip the redraw.
      this.selectedNetwork = -1;
      this.selectedServer = -1;

      Vector vs;
      // Same rule as in buildUI. Both places must agree, or every index offset in this class
      // shifts by one.
      if (((vs = serverList.servers) != null && vs.size() > 0) || editable) {
         // Add a "-" entry to indicate that we have non-network servers
         // if we are editable or have non-network servers in the list
         hasNoNetworkEntry = true;
         networkModel.addElement("-");
      } else {
         hasNoNetworkEntry = false;
      }

      int selectIndex = -1;
      Vector vn;
      if ((vn = serverList.networks) != null) {
         for (int i = 0; i < vn.size(); i++) {
            NetworkConfig n = (NetworkConfig)vn.elementAt(i);
            String name = n.name;
            // The model entries carry the "(count)" suffix, and the count may have changed.
            if (selectedNetwork != null && selectedNetwork.startsWith(name + " (")) {
               selectIndex = i;
            }
            networkModel.addElement(getNetworkString(n));
         }
      }

      if (selectIndex == -1) {
         // If previous selected network could not be found,
         // select the first network in the list
         networkCombo.setSelectedIndex(networkCombo.getItemCount() > 0? 0: -1);
         return;
      }
      if (hasNoNetworkEntry) {
         selectIndex++;  // Make room for the -
      }
      networkCombo.setSelectedIndex(selectIndex);

      // Network was selected.  If no selected host, bail out
      if (selectedHost == null)
         return;

      selectIndex = -1;
      // serverModel was already refilled by the network combo listener when the index was set
      // above.
      for (int i = 0; i < serverModel.getSize(); i++) {
         String hostname = (String)serverModel.getElementAt(i);
         if (hostname.equals(selectedHost)) {
            selectIndex = i;
            break;
         }
      }
      if (selectIndex == -1) {
         // It could not find it, so select the first host
         serverCombo.setSelectedIndex(serverCombo.getItemCount() > 0? 0: -1);
         return;
      }
      serverCombo.setSelectedIndex(selectIndex);
   }

   public HostsPanel(WindowManager wm, ServerList sl, boolean editable,
                     int minWidth, int minHeight, int columnCount) {
      // Passes no initial selection. The minimum size is only recorded after buildUI has run.
      this(wm, sl, editable, null, columnCount);
      this.minimumWidth = minWidth;
      this.minimumHeight = minHeight;
      this.hasMinimumSize = true;
   }

   public HostsPanel(WindowManager wm, ServerList sl, boolean editable,
                     Server initialSelection, int columnCount) {
      super(columnCount);
      this.wm = wm;
      this.serverList = sl;
      this.editable = editable;
      this.initialSelection = initialSelection;
      buildUI();
   }

   private void buildUI() {
      // Network and network description
      {
         GridPanel2 netPanel = new GridPanel2();
         netPanel.setBorder(BorderFactory.createTitledBorder(Lang.getDecodedString("ui.hosts.network")));

         networkModel = new DefaultComboBoxModel();
         Vector vs;
         if (((vs = serverList.servers) != null && vs.size() > 0) || editable) {
            // Add a "-" entry to indicate that we have non-network servers
            // if we are editable or have non-network servers in the list
            hasNoNetworkEntry = true;
            networkModel.addElement("-");
         } else {
            hasNoNetworkEntry = false;
         }

         Vector vn;
         if ((vn = serverList.networks) != null) {
            for (int i = 0; i < vn.size(); i++) {
               NetworkConfig n = (NetworkConfig)vn.elementAt(i);
               networkModel.addElement(getNetworkString(n));
            }
         }

         networkCombo = new JComboBox(networkModel);
         networkCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               onNetworkChanged();
            }
         });
         if (editable) {
            // Show combo box + remove button
            networkCombo.setEditable(true);
            {
               // Add button on the right
               removeNetworkButton = new JButton(Lang.getStringOrEmpty("ui.button.remove"));
               removeNetworkButton.setMnemonic(Lang.getChar("ui.button.removeChar"));
               removeNetworkButton.addActionListener(new ActionListener() {
                  public final void actionPerformed(ActionEvent e) {
                     removeNetwork();
                  }
               });
               GridPanel2 addButtonPanel = new GridPanel2(false);
               addComponentTo(addButtonPanel, networkCombo, 0, 1, 1, 1, 1, 0);
               addComponentTo(addButtonPanel, removeNetworkButton, 1, 1, 1, 1, 0, 0);
               addComponentTo(netPanel, addButtonPanel, 0, 0, 2, 1, 1, 0);
            }
         } else {
            // Show only the combo box
            addComponentTo(netPanel, networkCombo, 0, 0, 2, 1, 1, 0);
         }

         {
            addComponentTo(netPanel, new FormLabel(Lang.getEscapedString("ui.hosts.description") + ": "), 0, 1, 1, 1, 0, 0);
            if (editable) {
               // Show text field
               networkDescriptionField = new JTextField();
               addComponentTo(netPanel, networkDescriptionField, 1, 1, 1, 1, 1, 0);
            } else {
               // Show label
               networkDescriptionLabel = new JLabel();
               addComponentTo(netPanel, networkDescriptionLabel, 1 , 1, 1, 1, 1, 0);
            }
         }

         {
            addComponentTo(netPanel, new FormLabel(Lang.getEscapedString("ui.hosts.serverNumber") + ": "), 0, 2, 1, 1, 0, 0);
            serverCountLabel = new JLabel();
            addComponentTo(netPanel, serverCountLabel, 1, 2, 1, 1, 1, 0);
         }
         if (editable) {
            // Lastly: button
            saveNetworkButton = new JButton(Lang.getStringOrEmpty("ui.hosts.save"));
            saveNetworkButton.setMnemonic(Lang.getChar("ui.hosts.saveChar"));
            saveNetworkButton.addActionListener(new ActionListener() {
               public final void actionPerformed(ActionEvent e) {
                  saveNetwork();
               }
            });
            addComponentTo(netPanel, saveNetworkButton, 0, 3, 2, 1, 1, 0);
         }
         addComponentTo(this, netPanel, 0, 0, 2, 1, 1, 0);
      }

      {
         // Server and network data
         GridPanel2 serverPanel = new GridPanel2();
         serverPanel.setBorder(BorderFactory.createTitledBorder(Lang.getDecodedString("ui.hosts.server")));

         serverModel = new DefaultComboBoxModel();
         serverCombo = new JComboBox(serverModel);
         serverCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               onServerChanged();
            }
         });
         if (editable) {
            // Show combo box + remove button
            serverCombo.setEditable(true);
            {
               // Add button on the right
               removeServerButton = new JButton(Lang.getStringOrEmpty("ui.button.remove"));
               removeServerButton.setMnemonic(Lang.getChar("ui.button.removeChar2"));
               removeServerButton.addActionListener(new ActionListener() {
                  public final void actionPerformed(ActionEvent e) {
                     removeServer();
                  }
               });
               GridPanel2 addButtonPanel = new GridPanel2(false);
               addComponentTo(addButtonPanel, serverCombo, 0, 1, 1, 1, 1, 0);
               addComponentTo(addButtonPanel, removeServerButton, 1, 1, 1, 1, 0, 0);
               addComponentTo(serverPanel, addButtonPanel, 0, 0, 2, 1, 1, 0);
            }
         } else {
            // Show only combo box
            addComponentTo(serverPanel, serverCombo, 0, 0, 2, 1, 1, 0);
         }
         
         String s = (editable)? "ui.hosts.ports" : "ui.hosts.port";
         addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString(s) + ": "), 0, 1, 1, 1, 0, 0);

         portModel = new DefaultComboBoxModel();
         portCombo = new JComboBox(portModel);
         if (editable) {
            // Show combo box + change button
            {
               // Add button on the right
               changeButton = new JButton(Lang.getStringOrEmpty("ui.hosts.change") + "...");
               changeButton.setMnemonic(Lang.getChar("ui.hosts.changeChar"));
               changeButton.addActionListener(new ActionListener() {
                  public final void actionPerformed(ActionEvent e) {
                     editServer();
                  }
               });
               GridPanel2 addButtonPanel = new GridPanel2(false);
               addComponentTo(addButtonPanel, portCombo, 0, 1, 1, 1, 1, 0);
               addComponentTo(addButtonPanel, changeButton, 1, 1, 1, 1, 0, 0);
               addComponentTo(serverPanel, addButtonPanel, 1, 1, 1, 1, 0, 0);
            }
         } else {
            // Show only combo box
            addComponentTo(serverPanel, portCombo, 1, 1, 1, 1, 1, 0);
         }

         {
            addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.continent") + ": "), 0, 2, 1, 1, 0, 0);
            if (editable) {
               // Show text field
               continentField = new JTextField();
               addComponentTo(serverPanel, continentField, 1, 2, 1, 1, 1, 0);
            } else {
               // Show label
               continentLabel = new JLabel();
               addComponentTo(serverPanel, continentLabel, 1, 2, 1, 1, 1, 0);
            }
         }

         {
            addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.country") + ": "), 0, 3, 1, 1, 0, 0);
            if (editable) {
               // Show text field
               countryField = new JTextField();
               addComponentTo(serverPanel, countryField, 1, 3, 1, 1, 1, 0);
            } else {
               // Show label
               countryLabel = new JLabel();
               addComponentTo(serverPanel, countryLabel, 1, 3, 1, 1, 1, 0);
            }
         }

         {
            addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.city") + ": "), 0, 4, 1, 1, 0, 0);
            if (editable) {
               // Show text field
               cityField = new JTextField();
               addComponentTo(serverPanel, cityField, 1, 4, 1, 1, 1, 0);
            } else {
               // Show label
               cityLabel = new JLabel();
               addComponentTo(serverPanel, cityLabel, 1, 4, 1, 1, 1, 0);
            }
         }

         {
            addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.description") + ": "), 0, 5, 1, 1, 0, 0);
            if (editable) {
               // Show text field
               serverDescriptionField = new JTextField();
               addComponentTo(serverPanel, serverDescriptionField, 1, 5, 1, 1, 1, 0);
            } else {
               // Show label
               serverDescriptionLabel = new JLabel();
               addComponentTo(serverPanel, serverDescriptionLabel, 1, 5, 1, 1, 1, 0);
            }
         }

         {
            addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.connects") + ": "), 0, 6, 1, 1, 0, 0);
            connectsLabel = new JLabel();
            addComponentTo(serverPanel, connectsLabel, 1, 6, 1, 1, 1, 0);
         }

         {
            JComponent c;
            int x, w;
            double weight;
            if (editable) {
               sslCheckBox = new JCheckBox(Lang.getStringOrEmpty("ui.hosts.useSSL"));
               sslCheckBox.setMnemonic(Lang.getChar("ui.hosts.useSSLChar"));
               c = sslCheckBox;
               x = 0;
               w = 2;
               weight = 0;
            } else {
               addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.sslConn") + ": "), 0, 7, 1, 1, 0, 0);
               sslLabel = new JLabel();
               c = sslLabel;
               x = 1;
               w = 1;
               weight = 1;
            }
            addComponentTo(serverPanel, c, x, 7, w, 1, weight, 0);
         }

         {
            addComponentTo(serverPanel, new FormLabel(Lang.getEscapedString("ui.hosts.password") + ": "), 0, 8, 1, 1, 0, 0);
            if (editable) {
               // Show text field
               passwordField = new JTextField();
               addComponentTo(serverPanel, passwordField, 1, 8, 1, 1, 1, 0);
            } else {
               // Show label
               passwordLabel = new JLabel();
               addComponentTo(serverPanel, passwordLabel, 1, 8, 1, 1, 1, 0);
            }
         }

         if (editable) {
            // Lastly: button
            saveServerButton = new JButton(Lang.getStringOrEmpty("ui.hosts.save"));
            saveServerButton.setMnemonic(Lang.getChar("ui.hosts.saveChar2"));
            saveServerButton.addActionListener(new ActionListener() {
               public final void actionPerformed(ActionEvent e) {
                  saveServer();
               }
            });
            addComponentTo(serverPanel, saveServerButton, 0, 9, 2, 1, 1, 0);
         }
         addComponentTo(this, serverPanel, 0, 1, 2, 1, 1, 0);
      }

      if (editable) {
         // Row of list buttons
         GridPanel2 buttonPanel = new GridPanel2(false);
         addServerButton = new JButton(Lang.getStringOrEmpty("ui.hosts.addServer") + "...");
         addServerButton.setMnemonic(Lang.getChar("ui.hosts.addServerChar"));
         addServerButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               addNetwork();
            }
         });
         addComponentTo(buttonPanel, addServerButton, 0, 0, 1, 1, 1, 0);

         updateListButton = new JButton(Lang.getStringOrEmpty("ui.hosts.updateList"));
         updateListButton.setMnemonic(Lang.getChar("ui.hosts.updateListChar"));
         updateListButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               updateList();
            }
         });
         addComponentTo(buttonPanel, updateListButton, 1, 0, 1, 1, 1, 0);

         resetListButton = new JButton(Lang.getStringOrEmpty("ui.hosts.resetList"));
         resetListButton.setMnemonic(Lang.getChar("ui.hosts.resetListChar"));
         resetListButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
               resetList();
            }
         });
         addComponentTo(buttonPanel, resetListButton, 2, 0, 1, 1, 1, 0);
         addComponentTo(this, buttonPanel, 0, 2, 2, 1, 1, 0);
      }

      int size = networkModel.getSize();
      if (initialSelection != null) {
         selectHost(initialSelection);
      } else {
         // In editable mode the "-" entry always exists, so index 1 skips it to the first real
         // network. The value is clamped to the model size. Editable with no networks gives min(1,
         // 0) = 0, the "-" entry. An empty model gives -1.
         int initialSelectIndex = (editable)? 1: 0;
         int n = Math.min(initialSelectIndex, size - 1);
         networkCombo.setSelectedIndex(n);
      }
   }

   /*
    Called when the network combo box selection changes.
    */
   private void onNetworkChanged() {
      // A name typed into the combo (no index) keeps the shown network, so that Save renames it.
      if (updatingFlag || networkCombo.getSelectedIndex() == -1 && networkCombo.getSelectedItem() != null) {
         return;
      }
      selectNetwork(networkCombo.getSelectedIndex());
   }

   /*
    Called when remove button is pressed, or network is otherwise removed.
    */
   private void removeNetwork() {
      NetworkConfig n;

      int selected = networkCombo.getSelectedIndex();
      // selected is the model index and pos becomes the index in serverList.networks once the "-"
      // offset is removed.
      int pos = selected;
      if (pos == -1) {
         // If nothing is selected, there is nothing to remove
         SoundPlayer.play("error");
         return;
      }
      if (hasNoNetworkEntry) {
         if (pos == 0) {
            // If no network is selected when the first entry (-) is selected,
            // we can't remove them either
            SoundPlayer.play("error");
            return;
         }
         pos--;
      }
      n = serverList.getNetworkAt(pos);
      // The flag suppresses the listener while the model entry is removed. Otherwise an
      // intermediate selection would be redrawn against a list that has already changed.
      updatingFlag = true;
      serverList.removeNetwork(n);

      // Remove the item in-place
      networkModel.removeElementAt(selected);
      updatingFlag = false;
      // The network before the removed one is selected when the "-" entry exists. Model ["-", A,
      // B, C] with B removed (selected 2, pos 1) becomes ["-", A, C] and index 1, A, is chosen.
      // Without the "-" entry, the next network moves into the removed slot.
      selected = Math.min(pos, networkModel.getSize() - 1);
      // Forces showNetwork to redraw even when the new index equals the old one.
      selectedNetwork = -1;
      networkCombo.setSelectedIndex(selected);
   }

   /*
    Called when removeServerButton is pressed.
    */
   private void removeServer() {
      int selected = serverCombo.getSelectedIndex();
      if (selected == -1) {
         // If nothing is selected, there is nothing to remove
         SoundPlayer.play("error");
         return;
      }
      NetworkConfig n = getSelectedNetwork();
      IrcServer h = getServer(selected);
      if (h == null) {
         SoundPlayer.play("error");
         return;
      }
      // A null network means the "-" entry is selected, so the server is removed from the list's
      // own server vector.
      if (n == null) {
         updatingFlag = true;
         serverList.removeServer(h);

         // Remove the item in-place
         serverModel.removeElementAt(selected);
         serverCountLabel.setText(Integer.toString(serverList.getServerCount()));
      } else {
         // A network is never left empty here; removing its last server removes the network
         // instead.
         if (n.getServerCount() == 1) {
            // Last entry => remove the entire network
            removeNetwork();
            return;
         }

         updatingFlag = true;
         n.removeServer(h);

         // Remove the item in-place
         serverModel.removeElementAt(selected);
         serverCountLabel.setText(Integer.toString(n.getServerCount()));

         // Replace the network entry in-place so its "(count)" suffix matches the new count
         int netPos = networkCombo.getSelectedIndex();
         networkModel.removeElementAt(netPos);
         networkModel.insertElementAt(getNetworkString(n), netPos);
         networkCombo.setSelectedIndex(netPos);
      }
      updatingFlag = false;

      // The following server takes the removed slot, or the last one if the removed server was at
      // the end. An empty model gives -1.
      selected = Math.min(selected, serverModel.getSize() - 1);
      selectedServer = -1;
      serverCombo.setSelectedIndex(selected);
   }

   /*
    Called when someone presses "Save" for a network.
    */
   private void saveNetwork() {
      commitSelectedNetwork();
   }

   /*
    Called when someone presses "Save" for a server.
    */
   private void saveServer() {
      commitSelectedServer();
   }

   private void selectNetwork(int index) {
      showNetwork(index, false);
   }

   /*
    Returns true if commited without error, on error it shows an error dialog
    and returns false.
    */
   private boolean commitSelectedNetwork() {
      // Commits the network currently shown, tracked by selectedNetwork, which is not necessarily
      // the one the combo now points at.
      return commitNetwork(selectedNetwork);
   }

   private boolean commitNetwork(int pos /* within model */) {
      // Nothing is committed for the "-" entry, since getNetwork returns null for it, and this
      // counts as success.
      if (editable && pos != -1) {
         NetworkConfig n = getNetwork(pos);
         if (n == null) {
            return true;
         }

         // In editable mode the combo item is the text typed into the combo, which serves as the
         // new name.
         String newName = (String)networkCombo.getSelectedItem();
         if (newName.length() == 0) {
            // No name or host name is specified, quit
            String info = Lang.getDecodedString("ui.hosts.errServers");
            showError(Lang.getStringOrEmpty("ui.hosts.errNetwork"), info);
            return false;
         }

         // An entry left as listed, with its "(count)" suffix, keeps the name.
         if (!newName.equals(n.name) && !newName.equals(getNetworkString(n))) {
            // Before changing it, check if it exists
            Vector vn;
            if ((vn = serverList.networks) != null) {
               for (int i = 0; i < vn.size(); i++) {
                  NetworkConfig n2 = (NetworkConfig)vn.elementAt(i);
                  String name = n2.name;
                  // The renamed network itself is in this loop. So a change of case alone, such as
                  // "foo" to "Foo", is rejected as a duplicate.
                  if (name.equalsIgnoreCase(newName)) {
                     String info = Lang.getDecodedString("ui.hosts.errServers");
                     showError(Lang.formatOne("ui.hosts.errNetworkDup", newName), info);
                     // No other network may have the same (even a different case
                     // or spelling)
                     return false;
                  }
               }
            }
            
            n.wrapText(newName);  // Set the new name
            networkModel.removeElementAt(pos);  // Remove at old position
            // The entry is replaced at the same index so the model stays aligned with
            // serverList.networks.
            networkModel.insertElementAt(newName, pos);  // Add the new name at the same position
         }
         n.description = networkDescriptionField.getText();
      }
      return true;
   }

   /*
    Update GUI with this network.
    */
   private void showNetwork(int pos /* in model */, boolean allowUnchanged) {
      // Callers that need a forced redraw either pass true or reset selectedNetwork to -1 first.
      if (!allowUnchanged && pos == selectedNetwork) {
         return;
      }

      // Stored as the model position, before the "-" offset is removed below.
      selectedNetwork = pos;
      if (pos == -1) {
         // No network selected and nothing to show, disable fields
         serverModel.removeAllElements();
         serverCombo.setSelectedIndex(-1);
         if (editable) {
            networkDescriptionField.setEnabled(false);
            networkDescriptionField.setText("");
            saveNetworkButton.setEnabled(false);
            removeNetworkButton.setEnabled(false);
         } else {
            networkDescriptionLabel.setText("");
         }
         return;
      }

      serverModel.removeAllElements();
      Vector servers = null;

      // Index 0 lists the servers that belong to no network, and the network fields are disabled
      // because there is nothing to edit.
      if (hasNoNetworkEntry) {
         if (pos == 0) {
            servers = serverList.servers;
            // Disable network name/description fields
            if (!editable) {
               networkDescriptionLabel.setText("");
            } else {
               networkDescriptionField.setEnabled(false);
               networkDescriptionField.setText("");
               saveNetworkButton.setEnabled(false);
               removeNetworkButton.setEnabled(false);
            }
         } else {
            // Adjust offset
            pos--;
            if (editable) {
               // Enable network name/description fields
               networkDescriptionField.setEnabled(true);
               saveNetworkButton.setEnabled(true);
               removeNetworkButton.setEnabled(true);
            }
         }
      }
      if (servers == null && !(hasNoNetworkEntry && selectedNetwork == 0)) {
         NetworkConfig n = serverList.getNetworkAt(pos);
         if ((servers = n.servers) != null) {
            // Show network description
            if (editable) {
               networkDescriptionField.setText(n.description);
            } else {
               networkDescriptionLabel.setText(n.description);
            }
         } else {
            if (editable) {
               networkDescriptionField.setText("");
            } else {
               networkDescriptionLabel.setText("");
            }
         }
      }
      if (servers != null) {
         for (int i = 0; i < servers.size(); i++) {
            IrcServer host = (IrcServer)servers.elementAt(i);
            serverModel.addElement(host.host);
         }
      }
      // The count reflects the entries just listed.
      serverCountLabel.setText(Integer.toString(serverModel.getSize()));
      // Select the first host
      serverCombo.setSelectedIndex((serverModel.getSize() == 0)? -1: 0);
   }

   /*
    Returns the network from the front panel.  If no selected network
    or the layer selected does not contain a network, returns null.
    Will not show error message to user.
    */
   private NetworkConfig getNetwork(int pos) {
      if (pos == -1) {
         return null;
      }
      if (hasNoNetworkEntry) {
         if (pos == 0) {
            // First entry (with -) => no network
            return null;
         }
         // Removes the "-" offset. Model index 3 maps to network index 2.
         pos--;
      }
      return serverList.getNetworkAt(pos);
   }

   /*
    Returns the selected network from the front panel.  If no selected network
    or the layer selected does not contain a network, returns null.
    Will not show error message to user.
    */
   public NetworkConfig getSelectedNetwork() {
      int pos = networkCombo.getSelectedIndex();
      return getNetwork(pos);
   }

   /*
    Returns the server from the front panel.  If no selected server
    or the layer selected does not contain a network, returns null.
    Will not show error message to user.
    */
   private IrcServer getServer(int pos) {
      if (pos == -1) {
         return null;
      }

      // Get the selected network
      int selectedNet = networkCombo.getSelectedIndex();
      if (selectedNet == -1) {
         return null;
      }

      Vector servers = null;
      if (hasNoNetworkEntry) {
         if (selectedNet == 0) {
            servers = serverList.servers;
         } else {
            selectedNet--;
         }
      }
      if (servers == null) {
         NetworkConfig n;
         n = serverList.getNetworkAt(selectedNet);
         servers = n.servers;
      }
      // Relies on serverModel listing the servers in vector order, as showNetwork builds it, so
      // pos is also the vector index.
      return (IrcServer)servers.elementAt(pos);
   }

   /*
    Returns the server from the front panel.  If no selected server
    or the layer selected does not contain a network, returns null.
    Will not show error message to user.
    */
   public IrcServer getSelectedServer() {
      int pos = serverCombo.getSelectedIndex();
      return getServer(pos);
   }

   /*
    Gets the server and port from the combo boxes.
    */
   public Server getSelection() {
      IrcServer ircServer = getSelectedServer();
      int port = getSelectedPort();

      // Returns null as well when the selected port entry is not a single number, as with the
      // range entries of editable mode.
      if (ircServer == null || port == -1)
         return null;

      return new Server(ircServer, port);
   }

   public int getSelectedServerIndex() {
      return serverCombo.getSelectedIndex();
   }

   public int getSelectedPort() {
      int selectedPort = portCombo.getSelectedIndex();
      if (selectedPort == -1) {
         return -1;
      }

      try {
         // Range entries like "6660-6669" fail to parse and yield -1.
         return Integer.parseInt((String)portCombo.getSelectedItem());
      } catch (Exception e) {
         return -1;
      }
   }

   /*
    Returns true if commited without error, on error it shows an error dialog
    and returns false.
    */
   private boolean commitSelectedServer() {
      return commitServer(selectedServer);
   }

   /*
    Returns true if commited without error, on error it shows an error dialog
    and returns false.
    */
   private boolean commitServer(int pos /* in model */) {
      if (editable && pos != -1) {
         IrcServer h = getServer(pos);
         if (h == null) {
            return true;
         }

         // The editable combo's text is used as the new host name.
         String newHost = (String)serverCombo.getSelectedItem();

         if (newHost.length() == 0) {
            // No name or host name is specified, quit
            String info = Lang.getDecodedString("ui.hosts.errServers");
            showError(Lang.getStringOrEmpty("ui.hosts.errHost"), info);
            return false;
         }

         if (!newHost.equals(h.host)) {
            // Check for dupes
            for (int i = 0; i < serverModel.getSize(); i++) {
               String hostname = (String)serverModel.getElementAt(i);
               if (hostname.equalsIgnoreCase(newHost)) {
                  String info = Lang.getDecodedString("ui.hosts.errServers");
                  showError(Lang.formatOne("ui.hosts.errHostDup", newHost), info);
                  return false;
               }
            }
            h.host = newHost;
            serverModel.removeElementAt(pos);
            serverModel.insertElementAt(newHost, pos);
         }
         // The remaining fields are written even when the host name did not change.
         h.continent = continentField.getText();
         h.country = countryField.getText();
         h.city = cityField.getText();
         h.description = serverDescriptionField.getText();
         h.ssl = sslCheckBox.isSelected();
         h.password = passwordField.getText();
      }
      return true;
   }

   /*
    Returns true if valid and updates the underlying data structure.
    On errors it shows an error dialog and returns false.
    */
   public boolean validateAndCommit() {
      // The network is committed first. If it fails, the server is not committed either.
      if (!commitSelectedNetwork()) {
         return false;
      }

      if (!commitSelectedServer()) {
         return false;
      }

      return true;
   }

   /*
    Fills the port list for the server and selects the default port.
    */
   private void showServer(IrcServer h) {
      // Add ports
      portModel.removeAllElements();
      Vector ports;
      // Each port entry is either an IntRange or an Integer. A null or empty list leaves the port
      // combo empty with no selection.
      if ((ports = h.ports) != null && ports.size() > 0) {
         int defaultSelection = 0;
         int pos = 0;
         for (int i = 0; i < ports.size(); i++) {
            Object o = ports.elementAt(i);
            if (o instanceof IntRange) {
               IntRange r = (IntRange)o;
               int start = r.start;
               int end = r.end;

               if (editable) {
                  // Add this as an entry
                  String entry = Integer.toString(start) + "-" + end;
                  portModel.addElement(entry);
                  // The range containing 6667 becomes the default entry. If several entries match,
                  // the last one wins. With no match the first entry is the default.
                  if (6667 >= start && 6667 <= end) {
                     defaultSelection = pos;
                  }
                  pos++;
                  continue;
               }

               // Add each port
               for (int j = start; j <= end; j++) {
                  String entry = Integer.toString(j);
                  portModel.addElement(entry);
                  if (6667 == j) {
                     defaultSelection = pos;
                  }
                  pos++;
               }
            } else {
               Integer port = (Integer)o;
               int p = port.intValue();
               String entry = Integer.toString(p);
               portModel.addElement(entry);
               if (6667 == p) {
                  defaultSelection = pos;
               }
               pos++;
            }
         }
         portCombo.setSelectedIndex(defaultSelection);
      }
   }

   /*
    Update the other components when a new server is selected.
    */
   private void onServerChanged() {
      // A host typed into the combo (no index) keeps the shown server, so that Save renames it.
      if (updatingFlag || serverCombo.getSelectedIndex() == -1 && serverCombo.getSelectedItem() != null) {
         return;
      }

      int selectedPos = serverCombo.getSelectedIndex();
      // Repeated events for the same index are ignored. removeServer resets selectedServer to -1
      // to force a redraw.
      if (selectedPos == selectedServer) {
         return;
      }
      selectedServer = selectedPos;

      IrcServer h = getSelectedServer();
      if (h != null) {
         // Enable fields and set their values
         if (editable) {
            removeServerButton.setEnabled(true);
            continentField.setEnabled(true);
            changeButton.setEnabled(true);
            continentField.setText(h.continent);
            countryField.setEnabled(true);
            countryField.setText(h.country);
            cityField.setEnabled(true);
            cityField.setText(h.city);
            serverDescriptionField.setEnabled(true);
            serverDescriptionField.setText(h.description);
            sslCheckBox.setEnabled(true);
            sslCheckBox.setSelected(h.ssl);
            passwordField.setEnabled(true);
            passwordField.setText(h.password);
            saveServerButton.setEnabled(true);
         } else {
            continentLabel.setText(h.continent);
            countryLabel.setText(h.country);
            cityLabel.setText(h.city);
            serverDescriptionLabel.setText(h.description);
            sslLabel.setText(Lang.getStringOrEmpty((h.ssl)?
                                                  "ui.hosts.sslYes": "ui.hosts.sslNo"));
            passwordLabel.setText(h.password);
         }
         connectsLabel.setText(Integer.toString(h.connects));

         // Ports are listed only after the fields, so the default port is chosen for this server.
         showServer(h);
         return;
      }

      if (editable) {
         // No server selected => disable server fields
         removeServerButton.setEnabled(false);
         changeButton.setEnabled(false);
         continentField.setEnabled(false);
         continentField.setText("");
         countryField.setEnabled(false);
         countryField.setText("");
         cityField.setEnabled(false);
         cityField.setText("");
         serverDescriptionField.setEnabled(false);
         serverDescriptionField.setText("");
         sslCheckBox.setEnabled(false);
         passwordField.setEnabled(false);
         passwordField.setText("");
         saveServerButton.setEnabled(false);
      } else {
         continentLabel.setText("");
         countryLabel.setText("");
         cityLabel.setText("");
         serverDescriptionLabel.setText("");
         sslLabel.setText("");
         passwordLabel.setText("");
      }
      // The port list is cleared so that getSelectedPort returns -1 while no server is selected.
      portModel.removeAllElements();
      connectsLabel.setText("");
   }

   /*
    Called when someone presses the "Change..." button for a server.
    */
   private void editServer() {
      IrcServer h = getSelectedServer();
      if (h == null) {
         SoundPlayer.play("error");
         return;
      }

      // The dialog edits h directly. Only on confirmation is the port list rebuilt from it.
      PortDialog d = new PortDialog(UiUtils.findDialog(this), h);
      if (d.confirmed) {
         showServer(h);
      }
   }

   private void addNetwork() {
      AddServerDialog d = new AddServerDialog(UiUtils.findDialog(this), serverList);

      if (d.confirmed) {
         // Rebuilds both combos and tries to keep the current network and host selected.
         setHostList(serverList);
      }
   }

   private void updateList() {
      // The combos are rebuilt from the same list object after the window manager call.
      wm.loadServerList(serverList);
      setHostList(serverList);
   }

   private void resetList() {
      wm.reloadServers(serverList);
      setHostList(serverList);
   }

   public Dimension getMinimumSize() {
      if (!hasMinimumSize) {
         return super.getMinimumSize();
      }
      // Fixed minimum when one was given to the constructor.
      return new Dimension(minimumWidth, minimumHeight);
   }

   public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      if (!hasMinimumSize) {
         return d;
      }
      // The preferred size is never smaller than the given minimum in either dimension. For
      // example, 300x200 preferred with a 400x150 minimum gives 400x200.
      return new Dimension(Math.max(d.width, minimumWidth),
                           Math.max(d.height, minimumHeight));
   }
}
