/*
 * Keeps the Blowfish keys for each connection and the one master key that checks the passphrase,
 * and stores them in a zipped XML file. The constructor loads the file. setKey unlocks by building
 * a cipher from the passphrase and checking it against the master key, then tells every
 * connection's KeyStore to decrypt its keys; lock clears the passphrase, cipher and master key and
 * empties every store. The key methods work only while unlocked and call saveSettings after each
 * change. The connections Vector is shared with WindowManager, so each walk over it synchronizes
 * on it.
 */
package app.irc;

import app.Log;
import app.lang.Lang;
import app.net.Element2;
import app.net.ParentElement;
import app.net.ReaderSource;
import app.net.XmlParser;
import app.util.MutableBoolean;
import app.util.StringUtil;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Blowfish encryption settings.
 *
 * The settings file format:
 * <pre>
 * &lt;blowfish version=&quot;1.0&quot; enabled=&quot;true&quot; handlemeow=&quot;true&quot;&gt;
 *  &lt;masterkey value=&quot;123456&quot; encryptnames=&quot;true&quot;/&gt;
 *  &lt;connection id=&quot;0&quot; enabled=&quot;true&quot;&gt;
 *   &lt;key name=&quot;#chat&quot; key=&quot;123&quot; enabled=&quot;true&quot;/&gt;
 *   &lt;key name=&quot;MyName&quot; key=&quot;456&quot; enabled=&quot;true&quot;/&gt;
 *  &lt;/connection&gt;
 * &lt;/blowfish&gt;
 * </pre>
 */
public final class BlowfishSettings
{
  /**
   * Supplies the data directories, the connection tabs looked up by id, and the applet flag; in
   * applet mode nothing is read or written.
   */
  private WindowManager app;
  /**
   * appDataFile is the file that is read; saveSettings writes to defaultDataFile and hands both
   * files to WindowManager.commitFile.
   */
  private File appDataFile, defaultDataFile;
  private boolean encryptNames = true;
  public String key;
  /**
   * The passphrase encrypted with itself; a candidate passphrase is right when decrypting this
   * value with it gives the candidate back.
   */
  private String masterKey;
  /**
   * Non-null exactly while unlocked; isUnlocked tests only this field.
   */
  private BlowfishCipher cipher;
  private int failedAttempts = 0; // 3 failures locks the cipher
  public boolean enabled = true;
  public boolean handleMeow = true;
  /**
   * Same Vector object as app.connections; its elements are ServerConfig, each of which may carry
   * a KeyStore in its listener field.
   */
  private Vector connections;

  public BlowfishSettings(WindowManager app)
  {
    this.app = app;
    // Applet mode leaves both files null, which is harmless only because loadSettings and
    // saveSettings return before touching them.
    if (!app.hasApplet()) {
      appDataFile = new File
        (app.appDir.toString() + File.separatorChar + "Blowfish.zml");
      defaultDataFile = new File
        (app.logFile.toString() + File.separatorChar + "Blowfish.zml");
    }
    this.connections = app.connections;
    // Must come after the file fields and connections are set, since loading reads appDataFile and
    // attaches KeyStores to connection tabs.
    loadSettings();
  }

  /**
   * Verifies if a key equals to the master key.
   */
  public final boolean verifyKey(String key)
  {
    BlowfishCipher cipher;

    // An empty or null passphrase, or no stored master key, never verifies; unlike setKey, a
    // failure here does not count towards failedAttempts.
    if ((key==null) || (key.length()==0))
      return false;
    if (masterKey==null)
      return false;
    try {
      cipher = new BlowfishCipher(key);
      if (cipher.decryptRaw(masterKey).equals(key))
        return true;
      else
        return false;
    } catch (Exception e) {
      if (Log.verbose)
        e.printStackTrace();
      return false;
    }
  }

  /**
   * Sets the new key and decrypts any encrypted data.
   * This also sets the master key if it isn't set already.
   */
  public final boolean setKey(String key)
  {
    BlowfishCipher cipher;
    String masterKey;
    boolean save = false;

    // Already unlocked: re-keys. A new cipher and master key are derived from the new passphrase
    // without checking it against the old one, and the file is rewritten so the stored keys are
    // encrypted under it.
    if (this.key!=null) {
      try {
        cipher = new BlowfishCipher(key);
        masterKey = cipher.encryptRaw(key);
      } catch (Exception e) {
        if (Log.verbose)
          e.printStackTrace();
        return false;
      }
      this.key = key;
      this.masterKey = masterKey;
      this.cipher = cipher;
      save = true;
    } else {
      try {
        cipher = new BlowfishCipher(key);
      } catch (Exception e) {
        if (Log.verbose)
          e.printStackTrace();
        return false;
      }
      // No master key yet: the first passphrase given becomes the master key and is saved, so any
      // non-empty key succeeds here. After lock() the master key is null too, so the next setKey
      // also takes this path.
      if (this.masterKey==null) {
        // new file; must set master key
        try {
          this.masterKey = cipher.encryptRaw(key);
          save = true;
        } catch (Exception e) {
          if (Log.verbose)
            e.printStackTrace();
          return false;
        }
      } else {
        // With a stored master key, each wrong passphrase or cipher error adds one to
        // failedAttempts; this check rejects every attempt once the count is above 3, and only a
        // successful call or lock() resets it.
        if (failedAttempts>3)
          return false;
        // verify the key with the master key
        try {
          if (!cipher.decryptRaw(this.masterKey).equals(key))
            throw new Exception("Invalid key!");
        } catch (Exception e) {
          failedAttempts++;
          return false;
        }
      }
      this.key = key;
      this.cipher = cipher;
      KeyStore listener;
      // Only after a successful check do the stores decrypt their keys with the new cipher; a
      // failed attempt leaves them untouched.
      synchronized (connections) {
        for (int i=0; i<connections.size(); i++) {
          ServerConfig server = (ServerConfig)connections.elementAt(i);
          listener = server.listener;
          if (listener!=null)
            listener.decryptAll(this.cipher);
        }
      }
    }

    if (save)
      saveSettings();
    // Reached only on success, so the failure count is cleared by any accepted key.
    failedAttempts = 0;
    return true;
  }

  /**
   * Locks the cipher.
   */
  public final void lock()
  {
    // Clearing masterKey as well as key makes hasMasterKey false until a key is set again.
    key = null;
    masterKey = null;
    cipher = null;
    failedAttempts = 0;

    KeyStore listener;
    synchronized (connections) {
      for (int i=0; i<connections.size(); i++) {
        ServerConfig server = (ServerConfig)connections.elementAt(i);
        listener = server.listener;
        if (listener!=null)
          listener.clear();
      }
    }
  }

  /**
   * Returns true if the cipher has been set up.
   * This returns true even if it is locked.
   */
  public final boolean hasMasterKey()
  {
    // After loading a file, masterKey is set while key is still null, so this is true while
    // locked; after lock() it is false.
    return ((key!=null) || (masterKey!=null));
  }

  /**
   * Returns true if the cipher is not locked.
   */
  public final boolean isUnlocked()
  {
    return (cipher!=null);
  }

  /**
   * Returns true if too many keys have failed verification.
   */
  public final boolean isLockedOut()
  {
    return (failedAttempts>=3);
  }

  /**
   * Adds a new key.
   */
  public final boolean addKey(ConnectionConfig node, String name, String key)
  {
    if (!isUnlocked())
      return false;
    KeyStore listener;
    listener = node.listener;
    // The connection's KeyStore is created on the first key, so connections without keys have no
    // store and are not saved.
    if (listener==null) {
      listener = new KeyStore(this, node);
      node.listener = listener;
    }
    // When putKey returns false nothing is saved.
    if (!listener.putKey(name, key))
      return false;
    saveSettings();
    return true;
  }

  /**
   * Gets a key for a name.
   */
  public final String getKey(ConnectionConfig node, String name)
  {
    // Returns null when locked, when encryption is globally off, when the connection has no store,
    // or when its store is disabled.
    if (!isUnlocked() || !enabled)
      return null;
    KeyStore listener = node.listener;
    if ((listener==null) || !listener.enabled)
      return null;
    // The true argument is passed on to KeyStore.getKey.
    return listener.getKey(name, true);
  }

  /**
   * Returns a snapshot of the keys of a node.
   */
  public final KeyStore.KeyEnumerator getKeySnapshot(ConnectionConfig node)
  {
    if (!isUnlocked())
      return null;
    KeyStore listener;
    listener = node.listener;
    if (listener==null)
      return null;
    return listener.enumerate();
  }

  /**
   * Removes a key.
   */
  public final boolean removeKey(ConnectionConfig node, String name)
  {
    if (!isUnlocked())
      return false;
    KeyStore listener;
    listener = node.listener;
    if (listener==null)
      return false;
    if (!listener.remove(name))
      return false;
    saveSettings();
    return true;
  }

  /**
   * Gets a key for a name. Sets the valid flag on status.
   */
  public final String getKeyWithFlags
    (ConnectionConfig node, String name, boolean validate,
     MutableBoolean valid, MutableBoolean encDisabled)
  {
    if (!isUnlocked())
      return null;
    KeyStore listener;
    listener = node.listener;
    if (listener==null)
      return null;
    // A caller may pass null for valid; a local holder is used so the store can still report.
    if (valid==null)
      valid = new MutableBoolean();
    String key = listener.getKeyAndSetEnabled(name, validate, valid);
    if (key==null)
      return null;
    // The file is rewritten only when the store's reported flag differs from the requested one,
    // e.g. validate true and valid set to false.
    if (!valid.matchesValue(validate))
      saveSettings();
    // Set to true only when encryption is on both globally and for this connection.
    if (encDisabled!=null)
      encDisabled.value = (enabled && listener.enabled);
    return key;
  }

  /**
   * Gets a key for a name. Toggles the status.
   */
  public final String getKeyWithStatus
    (ConnectionConfig node, String name, MutableBoolean status,
     MutableBoolean encDisabled)
  {
    if (!isUnlocked())
      return null;
    KeyStore listener;
    listener = node.listener;
    if (listener==null)
      return null;
    if (status==null)
      status = new MutableBoolean();
    String key = listener.getKeyAndToggle(name, status);
    if (key==null)
      return null;
    // the store reports the state before the toggle; callers are given the new one
    status.value = !status.value;
    // Every successful toggle is saved at once.
    saveSettings();
    if (encDisabled!=null)
      encDisabled.value = (enabled && listener.enabled);
    return key;
  }

  /**
   * Loads a zml connection section.
   */
  private boolean loadConnection(XmlParser reader, ParentElement p)
  {
    int intVal;

    // A connection element without an id is skipped, as is one whose id matches no open tab.
    intVal = reader.getIntAttributeOr(p, "id", -1);
    if (intVal==-1)
      return false;
    ConnectionConfig node = app.findTabById(intVal);
    KeyStore listener = null;
    boolean enabled = reader.getBoolAttributeOr(p, "enabled", true);
    String name, key;
    if (node==null)
      return false;

    Vector v = p.children;
    if (v!=null) {
      Element2 e;

      for (int i=0; i<v.size(); i++) {
        e = (Element2)v.elementAt(i);
        if (e.isParent()) {
          p = (ParentElement)e;
          String tag = p.tagName;
          if (tag.equals("key")) {
            name = reader.getAttributeValue(p, "name");
            key = reader.getAttributeValue(p, "key");
            boolean keyEnabled = reader.getBoolAttributeOr(p, "enabled", true);
            if ((name!=null) && (key!=null)) {
              // The store is created lazily, so a connection element whose key elements all lack a
              // name or key attribute leaves the tab without a store; the connection's enabled
              // flag goes on the store itself.
              if (listener==null) {
                listener = new KeyStore(this, node);
                listener.enabled = enabled;
                node.listener = listener;
              }
              // encryptNames comes from the masterkey element, so it takes effect only if that
              // element appears before the connection elements in the file.
              listener.add(name, encryptNames, key, true, keyEnabled);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Saves the current settings XML file.
   */
  private synchronized boolean saveSettings()
  {
    // Nothing is written while locked, because the master key is rebuilt below from the passphrase
    // and the cipher.
    if (key==null)
      return false;
    // In applet mode saving is reported as successful without writing anything.
    if (app.hasApplet())
      return true;

    PrintWriter file;
    boolean err = false;
    try {
      // If the zip writer for defaultDataFile cannot be created, an error is shown and nothing is
      // committed.
      file = WindowManager.createZipWriterWithEncoding
        (defaultDataFile, "Blowfish.xml",
         "CBIRC Blowfish settings", "UTF-8");
    } catch (Exception e) {
      WindowManager.showError(Lang.getStringOrEmpty("io.blowfish.errSave"));
      return false;
    }

    try {
      WindowManager.writeHeader(file, "blowfish");
      file.println("<blowfish version=\"1.0\" enabled=\""
                   +enabled+"\" handlemeow=\""+handleMeow+"\">");
      // The master key is written freshly as the passphrase encrypted with itself, escaped for use
      // in an XML attribute.
      file.println(" <masterkey value=\""
                   + StringUtil.escapeXml(cipher.encryptRaw(key))
                   + "\" encryptnames=\"" + encryptNames + "\"/>");

      ServerConfig server;
      KeyStore listener;
      synchronized (connections) {
        for (int i=0; i<connections.size(); i++) {
          server = (ServerConfig)connections.elementAt(i);
          listener = server.listener;
          // Only connections that have a KeyStore get a connection element; each is tagged with
          // its server id, which loadConnection later resolves with findTabById.
          if (listener!=null) {
            file.println(" <connection id=\"" + server.id
                         + "\" enabled=\"" + listener.enabled + "\">");
            listener.save(file, 2, cipher, encryptNames);
            file.println(" </connection>");
          }
        }
      }
      file.println("</blowfish>");
      WindowManager.writeFooter(file);
    } catch (Exception e) {
      if (Log.verbose)
        e.printStackTrace();
      // A failure partway through still reaches commitFile, with err set to true.
      err = true;
    }

    // commit
    if (!WindowManager.commitFile(file, defaultDataFile, appDataFile, err)) {
      WindowManager.showError(Lang.getStringOrEmpty("io.blowfish.errSave"));
      return false;
    }

    return true;
  }

  /**
   * Loads the zml settings file.
   */
  private boolean loadSettings()
  {
    if (app.hasApplet())
      return true;
    // A missing file counts as first use: nothing is loaded, the master key stays null, and the
    // first setKey creates one.
    if (!appDataFile.exists()) {
      // first time load
      return false;
    }
    ReaderSource reader;
    try {
      ZipInputStream zin = WindowManager.openZip(appDataFile);
      ZipEntry entry = zin.getNextEntry();
      // The archive is accepted only if its first entry is named Blowfish.xml; otherwise it is
      // closed and reported as corrupt.
      if ((entry==null) || !entry.getName().equals("Blowfish.xml")) {
        // corrupt file
        zin.close();
        WindowManager.showError(Lang.getStringOrEmpty("io.blowfish.errCorrupt"));
        return false;
      }
      reader = new ReaderSource
        (new InputStreamReader(zin, "UTF-8"), false, true);
    } catch (Exception e) {
      WindowManager.showError(Lang.getStringOrEmpty("io.blowfish.errURL"));
      return false;
    }
    if (reader.parse()) {
      String tag;
      // A well-formed file with a different doctype is ignored without a message, and all fields
      // keep their defaults.
      if (reader.doctype.key.equals("blowfish")) {
        ParentElement root = reader.rootElement;
        enabled = reader.getBoolAttributeOr(root, "enabled", true);
        handleMeow = reader.getBoolAttributeOr(root, "handlemeow", true);
        Vector v = root.children;
        if (v!=null) {
          Element2 e;
          ParentElement p;
  
          for (int i=0; i<v.size(); i++) {
            e = (Element2)v.elementAt(i);
            if (e.isParent()) {
              p = (ParentElement)e;
              tag = p.tagName;
              if (tag.equals("connection"))
                loadConnection(reader, p);
              else if (tag.equals("masterkey")) {
                masterKey = reader.getAttributeValue(p, "value");
                encryptNames = reader.getBoolAttributeOr(p, "encryptnames",
                                                         true);
              } else if (Log.verbose)
                Log.log("Unknown Blowfish element: " + tag);
            }
          }
        }
        return true;
      } else {
        return false;
      }
    } else {
      // parse error; report
      int error = reader.state;
      // Parser state 3 gets its own read-error text; any other state is shown by number in the
      // generic file message.
      WindowManager.showError(error==3 ? Lang.getStringOrEmpty("io.blowfish.errRead")
                     : Lang.formatOne("io.blowfish.errFile",
                                      Integer.toString(error)));
      return false;
    }
  }

}
