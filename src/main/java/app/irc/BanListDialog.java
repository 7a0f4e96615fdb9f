package app.irc;

import app.lang.Lang;
import app.util.StringUtil;

import javax.swing.DefaultListModel;

/**
 * A dialog for maintaining a channel's ban list.
 */
public final class BanListDialog extends ListEditDialog
{
  /**
   * Creates the ban list dialog for the given channel.
   */
  public BanListDialog(final IrcSession session, final String channel,
    final DefaultListModel model, final WindowManager settings,
    final WindowManager.FrameOwner linkListener)
  {
    super(Lang.formatWithEscaping("ui.banlist.title", channel),
      session, channel, model, settings, linkListener);
  }

  /** Restores the saved geometry, or applies a default size and position. */
  public final void reset()
  {
    // The "banlist" key and 9 must match the values used in hideWindow. When nothing is restored,
    // the dialog gets 480 by 300 and is centred.
    if (!settings.restoreWindowState(this, "banlist", 9))
    {
      setSize(480, 300);
      center();
    }
  }

  /** Returns the command that refreshes the list. */
  public final String getWindowKey()
    { return "banlist " + channel; }

  /**
   * Checks whether the given command is a ban list command for this
   * channel.
   */
  public final boolean accepts(final String command, final String params)
  {
    // The command match ignores case and allows null; the channel counts as matching when
    // compare2 returns 0.
    if (StringUtil.equalsIgnoreCaseNullSafe(command, "banlist") &&
        session.ignoreList.compare2(params, channel) == 0)
      return true;
    return false;
  }

  /**
   * Hides this dialog, saving its geometry to the settings.
   */
  public final void hideWindow()
  {
    // Geometry is saved before the superclass hides the window.
    settings.saveWindowState(this, "banlist", 9);
    super.hideWindow();
  }

  //*****************************************************************************

  /**
   * Checks a list entry before it is sent. Shows an error and focuses
   * the input if the entry is unusable.
   *
   * @param      args        The list element to test.
   * @return                 <tt>true</tt> if the mask is not empty and
   *                         contains no spaces, <tt>false</tt> otherwise.
   */
  private boolean isValidEntry(final String args)
  {
    // A null or empty entry fails, and so does one with a space, such as "a b".
    if (args != null && args.length() != 0 && args.indexOf(' ') == -1)
      return true;
    showError(Lang.getStringOrEmpty("ui.banlist.errItem"));
    focusInput();
    return false;
  }

  /**
   * Called to add an item to the list.
   */
  public final void onAdd(final String args)
  {
    // Mode 'b' is sent with true for adding and false for removing; an invalid entry sends
    // nothing.
    if (isValidEntry(args))
      sendMode('b', args, true);
  }

  /**
   * Called to remove an item from the list.
   */
  public final void onRemove(final String args)
  {
    if (isValidEntry(args))
      sendMode('b', args, false);
  }
} // BanListDialog
