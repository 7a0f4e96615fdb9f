/*
 * Lets the user pick the session's own user modes. It starts from the session's current mode chars
 * and modes plus the shared mode list and table, and applying a selection sends the changes
 * through the session and always reports success.
 */
package app.irc;

import java.awt.Frame;
import java.util.Hashtable;

import app.lang.Lang;

public final class UserModeDialog extends ModeSelectDialog
{
  private IrcSession session;

  public UserModeDialog (Frame parent, IrcSession session)
  {
    super(parent, Lang.getDecodedString("ui.usermode.title"));
    this.session = session;
    init(session.userModeChars, session.userModes, IrcSession.getModeList(), IrcSession.getModeTable());
  }

  protected final boolean applySelection (Hashtable m)
  {
    this.session.sendModeChanges(m);
    return true;
  }

  protected final String getModeName ()
  {
    return Lang.getStringOrEmpty("ui.usermode.user");
  }
}
