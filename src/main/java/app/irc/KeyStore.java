/*
 * Holds per-name cipher keys for nicks or channels, keyed by a name normalized through the
 * connection's ignore-list collator. A name that arrives encrypted cannot be keyed yet, so add
 * parks its entry in a pending list until decryptAll receives a cipher, decrypts it and merges it
 * into the table. decryptAll also decrypts stored values and drops entries that fail. encrypt and
 * decrypt find the entry, require both this store and the owning settings to be enabled, and
 * lazily build a BlowfishCipher from its value. save writes each entry back as a key element with
 * its value re-encrypted.
 */
package app.irc;

import app.Log;
import app.util.MutableBoolean;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class KeyStore {

  private BlowfishSettings owner;
  private IrcCollator settings;

  private Hashtable entries = new Hashtable();
  /**
   * Entries whose names are still encrypted, or null when none wait; only decryptAll moves them
   * into entries.
   */
  private Vector    pending;

  /**
   * Checked only by encrypt and decrypt; getKey and the other lookups ignore it.
   */
  public boolean enabled = true;

  public KeyStore(BlowfishSettings owner, ConnectionConfig node) {
    super();

    this.owner = owner;
    this.settings = node.manager.ignoreList;
  }

  private String normalizeKey(String key) {
    return settings.normalize(key);
  }

  public final boolean putKey(String name, String key) {
    return add(name, false, key, false, true);
  }

  /**
   * An entry with an encrypted name has no key name, because getKeyName returns null, so it is
   * held in pending rather than hashed. An invalid one is refused up front; otherwise addEntry
   * validates and merges it.
   */
  public final synchronized boolean add(String name, boolean nameEncrypted, String key, boolean keyEncrypted, boolean enabled) {
    KeyEntry entry = new KeyEntry(name, nameEncrypted, key, keyEncrypted, enabled);
    if (nameEncrypted) {
      if (!entry.isValid()) return false;
      if (pending == null) pending = new Vector();
      pending.addElement(entry);
      return true;
    } else {
      return addEntry(entry);
    }
  }

  private KeyEntry findEntry(String name) {
    return (KeyEntry)entries.get(normalizeKey(name));
  }

  public final String getKey(String name, boolean onlyEnabled) {
    KeyEntry entry;
    if ((entry = findEntry(name)) == null) return null;
    if (onlyEnabled && !entry.enabled) return null;
    // null means no entry, a disabled entry when onlyEnabled is set, or a value that is still
    // encrypted.
    return entry.getValue();
  }

  public final synchronized boolean remove(String name) {
    String key = normalizeKey(name);
    if (entries.remove(key) != null) return true;
    return false;
  }

  public final String getKeyAndSetEnabled(String name, boolean enabled, MutableBoolean previous) {
    KeyEntry entry;
    if ((entry = findEntry(name)) == null) return null;
    // previous is written only when the entry exists. The flag is changed even when the value is
    // still encrypted and null is returned.
    if (previous != null) previous.value = entry.enabled;
    entry.enabled = enabled;
    return entry.getValue();
  }

  public final String getKeyAndToggle(String name, MutableBoolean previous) {
    KeyEntry entry;
    if ((entry = findEntry(name)) == null) return null;
    if (previous != null) previous.value = entry.enabled;
    entry.toggle();
    return entry.getValue();
  }

  /**
   * An existing entry under the same normalized name keeps its object and cached cipher but takes
   * the new value, encryption flag and enabled state. For example, re-adding "#chan" with a new
   * key updates the stored entry rather than replacing it.
   */
  private boolean addEntry(KeyEntry newEntry) {
    if ((newEntry == null) || !newEntry.isValid()) return false;

    String name = newEntry.getKeyName();
    KeyEntry oldEntry;
    if ((oldEntry = (KeyEntry)entries.get(name)) != null) {
      oldEntry.update(newEntry.value, newEntry.valueEncrypted, newEntry.enabled);
    } else {
      entries.put(name, newEntry);
    }

    return true;
  }

  public final synchronized void clear() {
    entries.clear();
    if (pending != null) pending = null;
  }

  public final KeyEnumerator enumerate() {
    return new KeyEnumerator();
  }

  public final synchronized void decryptAll(BlowfishCipher cipher) {
    if (pending != null) {
      for (int i = 0; i < pending.size(); i++) {
        KeyEntry entry = (KeyEntry)pending.elementAt(i);

        // Entries whose fields decrypt are passed to addEntry, which may still reject them; the
        // rest are lost when pending is discarded.
        if (entry.decryptFields(cipher)) addEntry(entry);
      }
      pending = null;
    }

    // Entries already in plain text pass through decryptFields unchanged and count as success.
    // Failed entries are gathered and removed only after the enumeration ends.
    Vector invalid = null;
    for (Enumeration e = entries.elements(); e.hasMoreElements();) {
      KeyEntry entry = (KeyEntry)e.nextElement();

      if (!entry.decryptFields(cipher)) {
        if (invalid == null) invalid = new Vector();
        invalid.addElement(entry);
      }
    }

    if (invalid != null) {
      for (int i = 0; i < invalid.size(); i++) {
        KeyEntry entry = (KeyEntry)invalid.elementAt(i);
        entries.remove(entry.getKeyName());
      }
    }
  }

  public final String encrypt(String name, String data) throws Exception {
    if (!owner.enabled || !enabled) return null;

    KeyEntry entry;
    if ((entry = findEntry(name)) == null || !entry.enabled) return null;

    BlowfishCipher cipher;
    // getCipher yields null while the value is still encrypted or when building the cipher failed.
    // This method throws in that case, whereas decrypt returns null.
    if ((cipher = entry.getCipher()) == null) throw new Exception("No encoder!");

    return cipher.encrypt(data);
  }

  public final String decrypt(String nickOrChannel, String data) {
    if (!owner.enabled || !enabled) return null;

    KeyEntry entry;
    if ((entry = findEntry(nickOrChannel)) == null || !entry.enabled) return null;

    BlowfishCipher cipher;
    if ((cipher = entry.getCipher()) == null) return null;

    // Any failure during decryption is reported as null, the same result as a missing or disabled
    // key.
    try {
      return cipher.decryptMessage(data);
    } catch (Exception e) {
      return null;
    }
  }

  public final synchronized void save(PrintWriter pw, int indent, BlowfishCipher cipher, boolean useMasterKey) {
    for (Enumeration e = entries.elements(); e.hasMoreElements();) {
      KeyEntry entry = (KeyEntry)e.nextElement();

      try {
        String name = entry.getName();
        // Names are encrypted only when useMasterKey is set, while values are always encrypted
        // with the given cipher. A failure in either skips that entry, and its trace is printed
        // only under verbose logging.
        if (useMasterKey) name = cipher.encryptRaw(entry.getName());
        String key = cipher.encryptRaw(entry.getValue());

        StringUtil.writeIndent(pw, indent);
        pw.println("<key name=\"" + StringUtil.escapeXml(name) + "\" key=\"" + StringUtil.escapeXml(key) + "\" enabled=\"" + entry.enabled + "\"/>");
      } catch (Exception ex) {
        if (Log.verbose) ex.printStackTrace();
      }
    }
  }

  public final class KeyEntry {

    private String  name;
    private boolean nameEncrypted;

    public String  value;
    public boolean valueEncrypted;

    public boolean enabled;

    private BlowfishCipher cipher;

    public KeyEntry(String name, boolean nameEncrypted, String value, boolean valueEncrypted, boolean enabled) {
      super();

      this.name = name;
      this.nameEncrypted = nameEncrypted;

      this.value = value;
      this.valueEncrypted = valueEncrypted;

      this.enabled = enabled;
    }

    /**
     * Requires a non-empty name and a value that BlowfishCipher.isEncodedKeyDefault accepts;
     * neither encryption flag affects the result.
     */
    public final boolean isValid() {
      if ((name == null) || (name.length() <= 0)) return false;
      if (!BlowfishCipher.isEncodedKeyDefault(value)) return false;

      return true;
    }

    public final void toggle() {
      enabled = !enabled;
    }

    public final String getName() {
      // Encrypted fields read as null until decryptFields has turned them into plain text.
      return nameEncrypted ? null : name;
    }

    public final String getValue() {
      return valueEncrypted ? null : value;
    }

    public final String getKeyName() {
      return nameEncrypted ? null : normalizeKey(name);
    }

    public final boolean update(String newKey, boolean encrypted, boolean enabled) {
      // enabled is applied even when the value is unchanged. A new value is pushed into an already
      // built cipher; if setKey throws, the value has already been replaced but false is returned.
      this.enabled = enabled;
      if (value.equals(newKey)) return true;

      value = newKey;
      valueEncrypted = encrypted;

      if (cipher != null) {
        if (Log.verbose && encrypted) Log.log("Blowfish key error!!!");
        try {
          cipher.setKey(newKey);
        } catch (Exception ex) {
          if (Log.verbose) ex.printStackTrace();
          return false;
        }
      }

      return true;
    }

    /**
     * The cipher is built once from the plain value and cached, and later value changes reach it
     * through update.
     */
    public final BlowfishCipher getCipher() {
      if (cipher != null) return cipher;

      if (valueEncrypted) return null;

      try {
        cipher = new BlowfishCipher(value);
      } catch (Exception e) {
        if (Log.verbose) e.printStackTrace();
        return null;
      }
      return cipher;
    }

    /**
     * Each field is decrypted only while still flagged. If the value fails after the name
     * succeeded, the name stays decrypted with its flag cleared.
     */
    public final boolean decryptFields(BlowfishCipher cipher) {
      try {
        if (nameEncrypted) {
          name = cipher.decryptRaw(name);
          nameEncrypted = false;
        }

        if (valueEncrypted) {
          value = cipher.decryptRaw(value);
          valueEncrypted = false;
        }

        return true;
      } catch (Exception e) {
        if (Log.verbose) e.printStackTrace();
        return false;
      }
    }
  }

  public final class KeyEnumerator implements Enumeration {

    private Enumeration enumeration;

    public KeyEnumerator() {
      super();

      // Bound to the entries table at construction; nextEntry casts each element to KeyEntry.
      enumeration = entries.elements();
    }

    public final boolean hasMoreElements() {
      return enumeration.hasMoreElements();
    }

    public final Object nextElement() {
      return enumeration.nextElement();
    }

    public final KeyEntry nextEntry() {
      return (KeyEntry)nextElement();
    }
  }
}
