/*
 * Keeps a nick-keyed allow list split into an active set and a bounded set of expired entries.
 * Each set is held twice: in a Hashtable keyed by the collator-normalized nick and in a Vector
 * that keeps insertion order. Active entries carry the channels they were added for, and dropping
 * an entry's last channel moves it to the expired set. trimExpired then discards the oldest
 * expired entries beyond 100. The public remove, setSetting and collect calls all funnel into
 * apply, which picks a whole-list, wildcard or single-nick path, and every change to the four
 * collections happens under lock.
 */
package app.irc;

import app.filter.level.ScriptEngine;
import app.util.ExposedVector;
import app.util.MutableString;

import java.util.Hashtable;
import java.util.Vector;

// 允许名单
public final class AccessList {

  /**
   * Supplies normalize, which builds every lookup key, and matches, which apply uses to test
   * stored masks against wildcard masks.
   */
  private IrcCollator settings;

  /**
   * Only the mutating calls (addToGroup, removeFromGroup, removeAllFromGroup, addEntry, rename,
   * removeGroup) check this flag; lookups and the apply-based calls run regardless. Assigning it
   * directly skips the clearing that setEnabled does.
   */
  public boolean enabled = true;
  /**
   * Guards the four collections below; each hash and its vector are changed together so that an
   * entry is in both or in neither.
   */
  private Object lock = new Object();

  private Hashtable entriesByKey = new Hashtable();
  private Vector entries = new Vector();

  /**
   * Upper bound used by trimExpired; with 103 expired entries, the 3 oldest are dropped.
   */
  private int maxExpired = 100;
  private Hashtable expiredByKey = new Hashtable();
  /**
   * Expired entries, oldest first: new ones are appended, so trimExpired cuts from the front.
   */
  private ExposedVector expiredEntries = new ExposedVector();

  public AccessList(IrcCollator settings) {
    this.settings = settings;
  }

  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Disabling discards all active and expired entries, so re-enabling starts from an empty
      // list.
      if (!enabled) clear();
    }
  }

  public final void clear() {
    synchronized (lock) {
      entriesByKey.clear();
      entries.removeAllElements();

      expiredByKey.clear();
      expiredEntries.removeAllElements();
    }
  }

  /**
   * Passes false as apply's flag, so matched active entries are dropped outright rather than moved
   * to the expired set, and matching expired entries are removed too. Returns the number removed,
   * or for a bare "*" the active count before clearing.
   */
  public final int remove(String mask) {
    return removeEntries(mask, false);
  }

  private int removeEntries(String mask, boolean remove) {
    return apply(mask, null, null, null, remove, 1);
  }

  public final boolean lookup(String hostmask, MutableString setting) {
    return lookupSetting(hostmask, setting);
  }

  /**
   * Only the nick part of the hostmask is looked up; user and host are not compared with the
   * stored mask. A hostmask accepted by isWildcard never matches.
   */
  private boolean lookupSetting(String hostmask, MutableString setting) {
    if (ScriptEngine.isWildcard(hostmask)) return false;
    String nick;
    if ((nick = HostMask2.nickOf(hostmask)) == null || nick.length() == 0) {
      return false;
    }

    AccessEntry entry;
    if ((entry = findEntry(nick)) != null) {
      // The setting is copied only on a hit, so a miss leaves the caller's MutableString
      // untouched.
      if (setting != null) setting.value = entry.setting;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Passes true to apply, so only active entries get the new setting; expired ones keep theirs.
   */
  public final int setSetting(String mask, String setting) {
    return setSettingEntries(mask, setting, true);
  }

  private int setSettingEntries(String mask, String setting, boolean addIfMissing) {
    return apply(mask, null, null, setting, addIfMissing, 3);
  }

  /**
   * Adds matching active entries to collected and returns how many matched; expired ones are
   * skipped because the flag is true. With a channel and a non-wildcard mask, the entry must also
   * belong to that channel.
   */
  public final int collect(String mask, Channel channel, Vector collected) {
    return collectFiltered(mask, channel, collected, true);
  }

  /**
   * Same as collect but with no channel restriction, so a mask of "*" appends every active entry.
   */
  public final int collectInto(String hostmask, Vector collected) {
    return collectFiltered(hostmask, null, collected, true);
  }

  private int collectFiltered(String mask, Channel channel, Vector collected, boolean addIfMissing) {
    return apply(mask, channel, collected, null, addIfMissing, 2);
  }

  // action: 1 移除, 2 收集到 collected, 3 设置 setting
  private int apply(String mask, Channel channel, Vector collected, String setting, boolean addIfMissing, int action) {
    // Single worker behind remove, setSetting and the collect calls. Outside the bare "*" case, a
    // true flag limits the search to active entries and makes removals (action 1) move entries
    // into the expired set. A false flag also searches expired entries and makes removals final. A
    // null mask does nothing and returns 0.
    if (mask == null) return 0;

    synchronized (lock) {
      // A bare "*" with no channel acts on the whole list without matching. The returned count is
      // the active size taken before the action, so expired entries collected or updated here are
      // not counted.
      if (mask.equals("*") && channel == null) {
        int count = entries.size();
        switch (action) {
          case 1:
            // clear takes the same lock again, which Java monitors allow, and it empties the
            // expired set whatever the flag.
            clear();
            break;
          case 2:
            if (collected != null) {
              collected.addAll(entries);
              if (!addIfMissing) collected.addAll(expiredEntries);
            }
            break;
          case 3:
            for (int i = 0; i < entries.size(); i++) {
              AccessEntry e = (AccessEntry)entries.elementAt(i);
              e.setting = setting;
            }
            if (!addIfMissing) {
              for (int i = 0; i < expiredEntries.size(); i++) {
                AccessEntry e = (AccessEntry)expiredEntries.elementAt(i);
                e.setting = setting;
              }
            }
            break;
        }
        return count;
      }

      // A mask accepted by isWildcard is matched against each stored mask with settings.matches
      // rather than looked up by nick.
      if (ScriptEngine.isWildcard(mask)) {
        // With a channel, only nicks currently in that channel are tried: each is looked up by
        // key, and its stored mask must also match the wildcard.
        if (channel != null) {
          Vector nicks;
          if ((nicks = channel.getNicks()) == null) return 0;
 
          int count = 0;
          for (int i = 0; i < nicks.size(); i++) {
            String nick = (String)nicks.elementAt(i);

            AccessEntry entry;
            if ((entry = findEntry(nick)) != null && settings.matches(entry.mask, mask)) {
              switch (action) {
                case 1:
                  entries.removeElement(entry);
                  entriesByKey.remove(entry.key);
                  count++;
                  if (addIfMissing) {
                    expiredByKey.put(entry.key, entry);
                    expiredEntries.addElement(entry);
                  }
                  // continue skips the expired check below for this nick, so an entry just moved
                  // into the expired set is not found there again.
                  continue;
                case 2:
                  if (collected != null) collected.addElement(entry);
                  count++;
                  break;
                case 3:
                  entry.setting = setting;
                  count++;
                  break;
              }
            }

            // Expired entries are reached here only when the flag is false.
            if (!addIfMissing && (entry = findExpired(nick)) != null && settings.matches(entry.mask, mask)) {
              switch (action) {
                case 1:
                  expiredEntries.removeElement(entry);
                  expiredByKey.remove(entry.key);
                  count++;
                  break;
                case 2:
                  if (collected != null) collected.addElement(entry);
                  count++;
                  break;
                case 3:
                  entry.setting = setting;
                  count++;
                  break;
              }
            }
          }

          // Trimming runs only after removals, since only action 1 can grow the expired set.
          if (action == 1) trimExpired();
          return count;
        }

        int count = 0;
        // The index advances only when nothing was removed at it, because removeElementAt shifts
        // the next entry into position i. For example, removing index 2 of 5 leaves the old index
        // 3 at 2, to be tested next.
        for (int i = 0; i < entries.size();) {
          AccessEntry entry = (AccessEntry)entries.elementAt(i);
          if (settings.matches(entry.mask, mask)) {
            switch (action) {
              case 1:
                entries.removeElementAt(i);
                entriesByKey.remove(entry.key);
                count++;
                if (addIfMissing) {
                  expiredByKey.put(entry.key, entry);
                  expiredEntries.addElement(entry);
                }
                continue;
              case 2:
                if (collected != null) collected.addElement(entry);
                count++;
                break;
              case 3:
                entry.setting = setting;
                count++;
                break;
            }
          }
          i++;
        }

        // With the flag true the expired set is not scanned: removals were just appended to it,
        // and collect or setSetting only see active entries.
        if (addIfMissing) {
          if (action == 1) trimExpired();
          return count;
        }

        for (int i = 0; i < expiredEntries.size();) {
          AccessEntry entry = (AccessEntry)expiredEntries.elementAt(i);
          if (settings.matches(entry.mask, mask)) {
            switch (action) {
              case 1:
                expiredEntries.removeElementAt(i);
                expiredByKey.remove(entry.key);
                count++;
                continue;
              case 2:
                if (collected != null) collected.addElement(entry);
                count++;
                break;
              case 3:
                entry.setting = setting;
                count++;
                break;
            }
          }
          i++;
        }
        return count;
      }

      // A mask that is neither a bare "*" nor a wildcard is reduced to its nick and looked up by
      // key, so the mask's user and host parts are not compared.
      String nick;
      if ((nick = HostMask2.nickOf(mask)) == null || nick.length() == 0) {
        return 0;
      }

      AccessEntry entry;
      if ((entry = findEntry(nick)) != null) {
        // With a channel, an entry never added for that channel counts as no match and yields 0.
        if (channel != null && !entry.hasGroup(channel)) return 0;

        switch (action) {
          case 1:
            entriesByKey.remove(entry.key);
            entries.removeElement(entry);
            if (addIfMissing) {
              expiredByKey.put(entry.key, entry);
              expiredEntries.addElement(entry);
              trimExpired();
            }
            break;
          case 2:
            if (collected != null) collected.addElement(entry);
            break;
          case 3:
            entry.setting = setting;
            break;
        }
        // This path reports at most one hit.
        return 1;
      }

      // With the flag true, a missing active entry ends the search; expired entries are not
      // consulted.
      if (addIfMissing) return 0;

      if ((entry = findExpired(nick)) != null) {
        if ((channel != null) && !entry.hasGroup(channel)) return 0;

        switch (action) {
          case 1:
            expiredByKey.remove(entry.key);
            expiredEntries.removeElement(entry);
            break;
          case 2:
            if (collected != null) collected.addElement(entry);
            break;
          case 3:
            entry.setting = setting;
            break;
        }
        return 1;
      }
      return 0;
    }
  }

  /**
   * Every key in both hashes goes through this, so two nicks that normalize to the same string
   * share one slot.
   */
  private String normalizeKey(String key) {
    return settings.normalize(key);
  }

  private AccessEntry findEntry(String nickOrMask) {
    if (nickOrMask == null || nickOrMask.length() == 0) return null;
    return (AccessEntry)entriesByKey.get(normalizeKey(nickOrMask));
  }

  private AccessEntry findExpired(String nickOrMask) {
    if (nickOrMask == null || nickOrMask.length() == 0) return null;
    return (AccessEntry)expiredByKey.get(normalizeKey(nickOrMask));
  }

  /**
   * Active entries win over expired ones with the same key. With activeOnly true, an expired-only
   * nick is reported as absent, which is how contains and getMask behave.
   */
  private AccessEntry find(String nickOrMask, boolean activeOnly) {
    AccessEntry entry;
    if ((entry = findEntry(nickOrMask)) != null) return entry;
    if (!activeOnly) return findExpired(nickOrMask);
    return null;
  }

  public final boolean contains(String nickOrMask) {
    return containsEntry(nickOrMask, true);
  }

  private boolean containsEntry(String nickOrMask, boolean activeOnly) {
    if (find(nickOrMask, activeOnly) != null) return true;
    return false;
  }

  public final String getMask(String nickOrMask) {
    return getMaskEntry(nickOrMask, true);
  }

  private String getMaskEntry(String nickOrMask, boolean activeOnly) {
    AccessEntry entry;
    if ((entry = find(nickOrMask, activeOnly)) != null) return entry.mask;
    return null;
  }

  /**
   * These static readers expect a Vector filled by collect or collectInto; an element that is not
   * an AccessEntry throws ClassCastException.
   */
  public final static String nickAt(Vector entries, int index) {
    return ((AccessEntry)entries.elementAt(index)).nick;
  }

  public final static String userAt(Vector entries, int index) {
    return ((AccessEntry)entries.elementAt(index)).user;
  }

  public final static String hostAt(Vector entries, int index) {
    return ((AccessEntry)entries.elementAt(index)).host;
  }

  public final static String maskAt(Vector entries, int index) {
    return ((AccessEntry)entries.elementAt(index)).mask;
  }

  public final static String settingAt(Vector entries, int index) {
    return ((AccessEntry)entries.elementAt(index)).setting;
  }

  /**
   * Only a nick already in the given channel becomes an active entry tied to that channel. Without
   * a channel, or for a nick not in it, the mask goes to addEntry, which at most records it in the
   * expired set.
   */
  public final boolean addToGroup(String mask, Channel channel) {
    if (!enabled) return false;
    if (channel == null) return addEntry(mask);

    String nick;
    if ((nick = HostMask2.nickOf(mask)) == null || nick.length() == 0) return false;

    // 该昵称当前不在此群中
    if (!channel.hasNick(nick)) return addEntry(mask);

    synchronized (lock) {
      AccessEntry entry;
      if ((entry = findEntry(nick)) != null) {
        entry.addGroup(channel);
      } else {
        entry = new AccessEntry(mask);
        // A mask lacking any of nick, user or host is rejected and nothing is stored; for example,
        // "nick@host" has no '!', so user stays null.
        if (!entry.valid) return false;

        entry.addGroup(channel);

        String key = entry.key;
        AccessEntry expired;
        // A new active entry replaces any expired entry with the same key, keeping a key out of
        // both sets at once.
        if ((expired = (AccessEntry)expiredByKey.remove(key)) != null) {
          expiredEntries.removeElement(expired);
        }

        entriesByKey.put(key, entry);
        entries.addElement(entry);
      }
    }
    return true;
  }

  public final boolean removeAllFromGroup(String[] users, Channel channel) {
    if (!enabled) return false;
    // Returns true once the array is non-empty, whatever each removeFromGroup call returned.
    if (users == null || users.length == 0) return false;

    for (int i = 0; i < users.length; i++) {
      removeFromGroup(users[i], channel);
    }
    return true;
  }

  public final boolean removeFromGroup(String mask, Channel channel) {
    if (!enabled) return false;
    // Without a channel, this behaves exactly like addEntry.
    if (channel == null) return addEntry(mask);

    String nick;
    if ((nick = HostMask2.nickOf(mask)) == null || nick.length() == 0) return false;

    synchronized (lock) {
      AccessEntry entry;

      // 当前不在列表中, 因此将其添加为过期信息
      if ((entry = findEntry(nick)) == null) return addEntry(mask);

      // 从群中移除当前昵称失败
      if (!entry.removeGroup(channel)) return false;

      // 移除群以后, 没有其它的群与当前昵称存在关联
      if (entry.groupCount() == 0) {
        String key = entry.key;
        entriesByKey.remove(key);
        entries.removeElement(entry);

        // The entry keeps its setting and its now empty group list when it moves to the expired
        // set.
        expiredByKey.put(key, entry);
        expiredEntries.addElement(entry);

        trimExpired(); // 修剪, 以缩减尺寸
      }
    }
    return true;
  }

  public final boolean addEntry(String hostmask) {
    if (!enabled) return false;

    String nick;
    if ((nick = HostMask2.nickOf(hostmask)) == null || nick.length() == 0) {
      return false;
    }
 
    synchronized (lock) {
      AccessEntry entry;

      // An already active or already expired nick returns true without touching the stored mask,
      // so a new user or host for a known nick is not recorded.
      if ((entry = findEntry(nick)) != null) return true;

      if ((entry = findExpired(nick)) == null) {
        entry = new AccessEntry(hostmask);
        if (!entry.valid) return false;

        // New masks land only in the expired set; entries become active only through addToGroup.
        expiredByKey.put(entry.key, entry);
        expiredEntries.addElement(entry);
        trimExpired(); // 修剪, 以缩减尺寸
      }
    }
    return true;
  }

  /**
   * Both arguments go through nickOf, so full hostmasks are accepted. The entry is re-keyed in
   * place: setNick changes nick and key, while mask, user and host keep their old text.
   */
  public final boolean rename(String oldNick, String newNick) {
    if (!enabled) return false;

    String oldKey;
    if ((oldKey = HostMask2.nickOf(oldNick)) == null || oldKey.length() == 0) return false;

    String newKey;
    if ((newKey = HostMask2.nickOf(newNick)) == null || newKey.length() == 0) return false;

    synchronized (lock) {
      AccessEntry entry;

      if ((entry = findEntry(oldKey)) != null) {
        entriesByKey.remove(entry.key);

        entry.setNick(newKey);

        String key = entry.key;
        AccessEntry other;
        // put returns whatever held the new key; a different entry there is taken out of the
        // vector, since the hash slot now belongs to the renamed one.
        if ((other = (AccessEntry)entriesByKey.put(key, entry)) != null && other != entry) {
          entries.removeElement(other);
        }

        // Any expired entry under the new key is discarded so that the key lives in only one set.
        if ((entry = (AccessEntry)expiredByKey.remove(key)) != null) {
          expiredEntries.removeElement(entry);
        }
        return true;
      }

      if ((entry = findExpired(oldKey)) != null) {
        expiredByKey.remove(entry.key);

        entry.setNick(newKey);

        String key = entry.key;
        AccessEntry other;
        if ((other = (AccessEntry)expiredByKey.put(key, entry)) != null && other != entry) {
          expiredEntries.removeElement(other);
        }

        // If an active entry already owns the new key, the renamed expired entry is discarded
        // instead.
        if ((entriesByKey.get(key)) != null) {
          expiredByKey.remove(key);
          expiredEntries.removeElement(entry);
        }
        return true;
      }
    }
    return false;
  }

  public final boolean removeGroup(Channel channel) {
    if (!enabled) return false;

    if (channel == null) return false;

    Vector nicks;
    // A channel with no nick list is treated as done and returns true.
    if ((nicks = channel.getNicks()) == null) return true;

    for (int i = 0; i < nicks.size(); i++) {
      removeFromGroup((String)nicks.elementAt(i), channel);
    }
    return true;
  }

  /**
   * Keys of the first count entries are removed from the hash before removeRange deletes those
   * elements, so the hash and vector stay in step.
   */
  private void trimExpired() {
    synchronized (lock) {
      int size;
      if ((size = expiredEntries.size()) > maxExpired) {
        int count = size - maxExpired;
        for (int i = 0; i < count; i++) {
          AccessEntry entry = (AccessEntry)expiredEntries.elementAt(i);
          expiredByKey.remove(entry.key);
        }
        expiredEntries.removeRange(0, count);
      }
    }
  }

  private final class AccessEntry {

    public boolean valid = false;

    public String nick;
    public String user;
    public String host;

    public String key;

    public String mask;

    public String setting;

    private Vector groups;

    /**
     * Valid only when all three parts are non-empty: "nick!user@host" has '!' at 4 and '@' at 9,
     * giving nick "nick", user "user" and host "host". Any early return leaves valid false; mask
     * is set only on success, though key may already be set.
     */
    public AccessEntry(String hostmask) {
      super();

      int at = hostmask.indexOf('@');
      if (at != -1) {
        host = hostmask.substring(at + 1);
        if (host.length() == 0) return;
      }

      int ex = hostmask.indexOf('!');
      if (ex != -1) {
        user = at != -1 ?
          hostmask.substring(ex + 1, at) :
          hostmask.substring(ex + 1);

        if (user.length() == 0) return;
      }

      nick = ex != -1 ?
        hostmask.substring(0, ex) :
        (at != -1 ? hostmask.substring(0, at) : hostmask);

      if (nick.length() == 0) return;

      key = AccessList.this.normalizeKey(nick);
      
      if ((nick == null) || (user == null) || (host == null)) return;

      this.mask = hostmask;
      valid = true;
    }

    public final void setNick(String nick) {
      this.nick = nick;
      this.key = AccessList.this.normalizeKey(nick);
    }

    /**
     * The group list is created on first use; a channel already present is not added twice and
     * returns false.
     */
    public final boolean addGroup(Channel channel) {
      if (groups == null) {
        groups = new Vector();
      } else if (groups.contains(channel)) {
        return false;
      }

      groups.addElement(channel);
      return true;
    }

    /**
     * Returns false when the channel was not in the list, and removeFromGroup passes that result
     * back to its caller.
     */
    public final boolean removeGroup(Channel channel) {
      if (groups == null) return false;
      return groups.removeElement(channel);
    }

    public final int groupCount() {
      if (groups == null) {
        return 0;
      } else {
        return groups.size();
      }
    }

    public final boolean hasGroup(Channel channel) {
      if ((groups != null) && groups.contains(channel)) return true;
      return false;
    }
  }
};
