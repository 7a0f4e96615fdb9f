/*
 * A tabbed OK/Cancel dialog with one tab for each TabPanel child of the given ServerConfig. Only
 * the first tab's view is built up front; every other view is built the first time its tab is
 * selected. Leaving a tab runs that panel's handleEvent check. If the check fails, the selection
 * snaps back, the message is shown and the reported component gets focus. OK checks the current
 * tab in the same way, resets every panel whose view was built, and only then hands over to the
 * base class.
 */
package app.irc;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.lang.Lang;
import app.ui.OkCancelDialog;
import app.util.MutableString;
import app.util.ValueHolder;

// A dialog for editing the connection children definition
public final class ConnectionTabsDialog extends OkCancelDialog
{
  // The settings for all tabs
  private ServerConfig tabProvider;
  /**
   * Holds one tab per entry of tabPanels, in the same order, so a tab index is also an index into
   * tabPanels.
   */
  private JTabbedPane tabs;
  private java.util.Vector tabPanels;

  // The most recently selected tab
  private int lastIndex = -1;

  //===========================================================================
  public ConnectionTabsDialog(Frame parent, ServerConfig tabProvider)
  {
    super(parent, Lang.getDecodedString("set.connTabTitle"),
      2, false);
    this.tabProvider = tabProvider;

    build();
  }

  //---------------------------------------------------------------------------
  // UI initialization
  //---------------------------------------------------------------------------
  protected final Component createContent()
  {
    JComponent comp;
    TabPanel panel;
    int index;

    tabs = new JTabbedPane();
    tabs.addChangeListener(new ChangeListener()
	{
	  public final void stateChanged(ChangeEvent e)
      {
        onTabChanged();
      }
	});

    tabPanels = tabProvider.getChildren();
    for (index = 0; index < tabPanels.size(); index++)
    {
      panel = (TabPanel)tabPanels.elementAt(index);
      comp = null;
      // Tabs after the first get a null component here, which onTabChanged later uses as the sign
      // that the view still has to be built.
      if(index == 0)
        comp = panel.buildView(false);
      tabs.addTab(panel.getTitle(), null, comp, panel.getHint());
    }
    tabs.setSelectedIndex(0);

    return tabs;
  }

  //---------------------------------------------------------------------------
  private void reportFailure(MutableString message, ValueHolder component)
  {
    // Either part may be absent: a null message shows no error, and a null component moves no
    // focus.
    if (message.value != null) showError(message.value);
    if (component.value != null)
      ((Component)component.value).requestFocus();
  }

  //---------------------------------------------------------------------------
  private void onTabChanged()
  {
    int index;
    Component comp;
    MutableString message;
    ValueHolder component;
    TabPanel panel;

    index = tabs.getSelectedIndex();

    // Handle the selection
    if (lastIndex != -1)
    {
      // Reverting the selection with setSelectedIndex(lastIndex) fires this listener again with
      // the same index, and this early return keeps that from validating the tab a second time.
      if (lastIndex == index) return;

      panel = (TabPanel)tabPanels.elementAt(lastIndex);
      message = new MutableString();
      component = new ValueHolder();

      if (!panel.handleEvent(message, component))
      {
        // Keeps the user on the tab that failed, so its bad input can be corrected before moving
        // on.
        tabs.setSelectedIndex(lastIndex);
        reportFailure(message, component);
        return;
      }
    }
    // The pane reports -1 when no tab is selected, and tab 0 is then forced back.
    if (index == -1)
    {
      tabs.setSelectedIndex(0);
      return;
    }

    lastIndex = index;
    // A null component means this tab has never been shown, so its view is built now, once.
    if ((comp = tabs.getComponentAt(index)) == null)
    {
      // Create the component
      panel = (TabPanel)tabPanels.elementAt(index);
      tabs.setComponentAt(index, panel.buildView(false));
    }
}

//---------------------------------------------------------------------------
private boolean validateTabs()
{
  int index;
  MutableString message;
  ValueHolder component;
  TabPanel panel;

  index = tabs.getSelectedIndex();

  // Handle the current selection
  if (index != -1)
  {
    // Only the visible tab is checked here, since the other tabs were already checked when the
    // user left them.
    panel = (TabPanel)tabPanels.elementAt(index);
    message = new MutableString();
    component = new ValueHolder();

    if (!panel.handleEvent(message, component))
    {
      reportFailure(message, component);
      return false;
    }
  }

  // Store tab settings
  for(index = 0; index < tabPanels.size(); index++)
  {
    panel = (TabPanel) tabPanels.elementAt(index);

    // Check if the tab was created
    if (panel.component != null)
      panel.reset();
  }

  return true;
}

//---------------------------------------------------------------------------
protected final boolean onOk()
{
  // If any check fails, the base OK handling is never reached.
  if (!validateTabs()) return false;
  return super.onOk();
}
}
