package app.irc;

import app.lang.Lang;
import app.util.StringUtil;

import javax.swing.DefaultListModel;

/**
 *  A window that displays exceptions to limit joins.
 */
public final class ExceptListWindow extends ListEditDialog
{
    /**
     *  Creates a new list viewer dialog.
     *
     * @param  parent        The chat session we're associated with
     * @param  channel       The channel we're editing
     * @param  list          The list we're editing
     * @param  frameManager  The window manager used to manage service windows
     * @param  owner         The parent window
     */
    public ExceptListWindow(IrcSession parent, String channel, DefaultListModel list, WindowManager frameManager, WindowManager.FrameOwner owner)
    {
        // set title to indicate that we're an exception list
        super(Lang.formatWithEscaping("ui.exceptlist.title", channel), parent, channel, list, frameManager, owner);
    }


    /**
     *  Resets this window to its original size.
     */
    public void reset()
    {
        // restore the saved window or use the default size
        if (!settings.restoreWindowState(this, "exceptlist", 10))
        {
            this.setSize(480, 300);
            this.center();
        }
    }


    /**
     *  Returns the key used to represent this window.
     */
    public String getWindowKey()
    {
        return "exceptlist " + channel;
    }


    /**
     *  Tests to see if this window accepts an event.
     *
     * @param  type  The type of the event
     * @param  target  The name of the event
     * @return  true if the specified event is one that this window accepts
     */
    public boolean accepts(String type, String target)
    {
        if (StringUtil.equalsIgnoreCaseNullSafe(type, "exceptlist") && (session.ignoreList.compare2(target, channel) == 0))
        {
            return true;
        }

        return false;
    }


    /**
     * Called when this window is hidden.
     */
    public void hideWindow()
    {
        settings.saveWindowState(this, "exceptlist", 10);
        super.hideWindow();
    }


    /**
     * Tests if a mask string is valid.
     */
    private boolean validateItem(String host)
    {
        // if item is invalid
        if ((host == null) || (host.length() == 0) || (host.indexOf(' ') != -1))
        {
            // show error message
            showError(Lang.getStringOrEmpty("ui.exceptlist.errItem"));
            focusInput();

            return false;
        }

        return true;
    }


    /**
     * Called when the user wishes to add an item.
     */
    public void onAdd(String host)
    {
        // test if item is valid
        if (!validateItem(host))
        {
            return;
        }

        // send command
        sendMode('e', host, true);
    }


    /**
     * Called when the user wishes to remove an item.
     */
    public void onRemove(String host)
    {
        // test if item is valid
        if (!validateItem(host))
        {
            return;
        }

        // send command
        sendMode('e', host, false);
    }
}
