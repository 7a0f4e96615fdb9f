package app.ui;

import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

// helper class for managing tab mnemonics
//
public final class MnemonicManager {


  private final class MnemonicEntry {
    public String text;
    /**
     * 0xffff marks "no mnemonic assigned". No key uses this code.
     */
    public int mnemonic = 0xffff;

    private MnemonicEntry(String s, int m) {
      text = s;
      mnemonic = m;
    }

    public MnemonicEntry(String s) { 
      this(s,0xffff); 
    }

    public final boolean hasMnemonic() {
      if (mnemonic != 0xffff) return true;
      else return false;
    }

    public final void setText(String s) {
      text = s;
      mnemonic = 0xffff;
    }
  }

  // mnemonic entries
  private Vector entries = new Vector();
  // available menubars (to prevent conflicting mnemonics)
  private Vector menuBars;


  // add mnemonic from text. trying to use special mnemonic chars first, and after that
  //   letters or digits of the text
  //
  private boolean assignMnemonic(MnemonicEntry mn, Object o, int tabIdx, String special) {
    // Only entries already stored in this manager can get a mnemonic.
    int id = entries.indexOf(mn);
    if (id == -1) return false;

    String text = mn.text;
    if (text == null || text.length()==0) return false;

    // first try with special mnemonics (if specified)
    if (special != null) {
      for (int i=0; i<special.length(); i++) {

        // Special chars are upper-cased but not limited to A-Z and 0-9, unlike the chars taken
        // from the label text.
        char c = Character.toUpperCase(special.charAt(i));

        // avoid duplicates here and in other menubars ...
        if (indexOfMnemonic(c) != -1) continue;
        // Skips chars already held by another entry here or by a top-level menu in a registered
        // menubar.
        if (isMnemonicUsed(c)) continue;

        // Stored before it is set on the tab, so later lookups see it as taken even if the tab
        // call fails.
        mn.mnemonic = c;
        // set the mnemonic
        return setTabMnemonic(c, o, tabIdx, true);
      }
    }

    // normal case; use first application-specific mnemonic available
    for (int i=0; i<text.length(); i++) {
      char c = Character.toUpperCase(text.charAt(i));

      // allow only mnemonics A-Z or 0-9
      if (!((c>='A' && c<='Z') || (c>='0' && c<='9'))) continue;

      // avoid duplicates here and in other menubars ...
      if (indexOfMnemonic(c) != -1) continue;
      if (isMnemonicUsed(c)) continue;

      mn.mnemonic = c;
      // set the mnemonic
      return setTabMnemonic(c, o, tabIdx, true);
    }

    // no available mnemonic
    return false;
  }


  // services for JTabbedPane only.
  //
  private static boolean setTabMnemonic(int code, Object o, int tabIdx, boolean newMn) {
    if (o instanceof JTabbedPane) {
      JTabbedPane tp = (JTabbedPane)o;
      // Only on update: clears the old underline index before the new key is set.
      if (!newMn) tp.setDisplayedMnemonicIndexAt(tabIdx, -1);
      tp.setMnemonicAt(tabIdx,code);
      return true;
    }
    return false;
  }


  private static boolean isTabbedPane(Object o) {
    if (o instanceof JTabbedPane) return true;
    return false;
  }


  // add a new mnemonic
  //
  public final boolean addMnemonic(Object o, int tabIdx, String label, String specials) {

    // nothing to do if not tabbed pane ...
    if (!isTabbedPane(o)) return false;

    MnemonicEntry mn = new MnemonicEntry(label);
    entries.addElement(mn);

    return assignMnemonic(mn,o,tabIdx,specials);
  }


  // insert a new mnemonic (at specified position)
  //
  public final boolean insertMnemonic(Object o, int tabIdx, String label, int pos,
                                                                 String specials) {
    // nothing to do if not tabbed pane ...
    if (!isTabbedPane(o)) return false;

    MnemonicEntry mn = new MnemonicEntry(label);
    // pos must be between 0 and the entry count. Entries are looked up by position, so they have
    // to follow the callers' tab order.
    entries.insertElementAt(mn,pos);

    return assignMnemonic(mn,o,tabIdx,specials);
  }


  // update an existing mnemonic
  //
  public final boolean updateMnemonic(Object o, int tabIdx, String label, int pos, 
                                                               String specials) {

    MnemonicEntry mn = (MnemonicEntry)entries.elementAt(pos);

    // if old mnemonic detected, keep it in favorite specials
    if (mn.hasMnemonic()) {

      // The old char is cleared on the tab and put first in the specials, so the tab keeps its old
      // key if that key is still free. setText() below resets the entry, so its own old char does
      // not count as a duplicate.
      setTabMnemonic(0xffff,o,tabIdx,false);
      char myMn = (char)mn.mnemonic;

      if (specials == null) specials = Character.toString(myMn);
      else if (specials.indexOf(myMn) == -1) {
        specials = Character.toString(myMn)+specials;
      }

    }

    // update label
    mn.setText(label);

    return assignMnemonic(mn,o,tabIdx,specials);
  }


  // remove an existing mnemonic
  //
  public final void removeMnemonic(int pos) {
    // Only drops the entry. Any mnemonic already set on the tab stays.
    entries.removeElementAt(pos);
  }


  // retrieve a mnemonic for given index
  //
  public final int getMnemonicAt(int pos) {
    MnemonicEntry mn = (MnemonicEntry)entries.elementAt(pos);
    return mn.mnemonic;
  }


  // find index of given char inside our mnemonic entries
  //
  private int indexOfMnemonic(int c) {
    for (int i=0; i<entries.size(); i++) {
      MnemonicEntry mn = (MnemonicEntry)entries.elementAt(i);
      if (mn.mnemonic == c) return i;
    }
    return -1;
  }


  // add menubar
  //
  public final void addMenuBar(JMenuBar mnb) {
    if (menuBars == null) menuBars = new Vector();
    menuBars.addElement(mnb);
  }


  // search other mnemonics to prevent duplicates
  //
  private boolean isMnemonicUsed(int mnemonic) {
    if (menuBars == null) return false;
    char c = Character.toUpperCase((char)mnemonic);
    for (int i=0; i<menuBars.size(); i++) {
      Object o = menuBars.elementAt(i);
      if (!(o instanceof JMenuBar)) continue;
      JMenuBar mnb = (JMenuBar)o;
      int n = mnb.getMenuCount();
      for (int j=0; j<n; j++) {
        JMenu m = mnb.getMenu(j);
        // JMenu.getMnemonic() returns 0 when none is set, and 0 never matches an upper-cased
        // candidate.
        if (Character.toUpperCase((char)m.getMnemonic()) == c) return true;
      }
    }
    return false;
  } 

}
