/*
 * Extends the base sound set's default names with three more names at the end. When the superclass
 * returns null, only the three new names are returned.
 */
package app.irc;

import sound.SoundSet;

public final class NoticeNames extends SoundSet
{
  public final String[] defaultNames()
  {
    String[] supClass, names;
    int index;

    supClass = super.defaultNames();
    if (supClass == null)
    {
      names = new String[3];
      index = 0;
    }
    else
    {
      // For example, four inherited names give an array of 7, with the new names at indexes 4, 5
      // and 6.
      names = new String[supClass.length + 3];
      System.arraycopy(supClass, 0, names, 0, supClass.length);
      index = supClass.length;
    }

    names[index++] = "errNickSel";
    names[index++] = "errNoConn";
    names[index] = "privMsg";

    return names;
  }
}
