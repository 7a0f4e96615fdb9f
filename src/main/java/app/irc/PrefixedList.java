package app.irc;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * The nick list of a channel. Each entry is the nick's prefix character followed by the nick
 * (Channel.Nick.displayName); the list is wide enough for a nick of the longest allowed length.
 */
final class PrefixedList extends JList
{
  public PrefixedList (ListModel model, int maxNickLength)
  {
    super(model);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    StringBuffer prototype = new StringBuffer(" ");
    for (int i = 0; i < maxNickLength; i++)
      prototype.append('W');
    setPrototypeCellValue(prototype.toString());
  }

  /** the selected nick without its prefix character, or null */
  public final String getSelectedNick ()
  {
    String entry = (String)getSelectedValue();
    return entry != null ? entry.substring(1) : null;
  }
}
