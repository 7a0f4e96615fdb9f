/*
 * Keeps the program's scripting state and runs script code. Loaded script files sit in a vector
 * that is copied before each use, and its lock also guards a registry of named groups shared by
 * all files; global aliases and global variables each live in a hash table keyed by a case-folded
 * name, mirrored into list and table models for the interface. The program asks an is/has...Hooked
 * method whether any loaded file handles an event, then calls the matching fire, on or run method,
 * which wraps the data in an IrcMessage and hands it to each file in load order, often in two
 * phases around showing a line. Code is compiled by items and Parser into a statement tree that
 * exec runs with a fresh Scope per run holding the locals; each command has its brackets, words,
 * variables and $identifiers expanded before an alias or a session command runs it. A shared stop
 * counter lets stopAll end every running script at its next statement.
 */
package app.filter.level;

import app.Log;
import app.irc.Alias;
import app.irc.Channel;
import app.irc.Command;
import app.irc.CommandArgs;
import app.irc.ConnectionConfig;
import app.irc.ConnectionHandler;
import app.irc.DccChat;
import app.irc.DccChatEntry;
import app.irc.DccTransfer;
import app.irc.IrcCollator;
import app.irc.IrcDocument;
import app.irc.IrcServer;
import app.irc.IrcSession;
import app.irc.Message;
import app.irc.QueryModel;
import app.irc.ServerConfig;
import app.irc.WindowManager;
import app.lang.Lang;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.ui.ItemListModel;
import app.ui.SortedTableModel;
import app.util.Md5Digest;
import app.util.MutableBoolean;
import app.util.MutableString;
import app.util.StringUtil;
import app.util.UUCodec;
import app.util.ValueHolder;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * The script engine of the program: loaded script files, aliases, variables, groups, user levels,
 * the event hooks and the interpreter of the script language.
 */
public final class ScriptEngine {
    /**
     * While false, hooked reports no handler and fire returns 0 without dispatching, so no event
     * reaches any file; runBlock and runCommand do not look at it.
     */
    public boolean enabled = true;
    /**
     * Only isRawHooked reads it; fireRaw and fireUnknown dispatch event 17 regardless of it.
     */
    public boolean rawEvents = false;
    public int maxDepth = 100;

    /**
     * Loaded files in load order, which is the order events, menus and alias searches visit them.
     * Its monitor also guards groups, so group registry changes happen together with file list
     * changes.
     */
    private Vector scripts = new Vector();
    /**
     * One NameList per group name, names compared ignoring case, counting how many loaded files
     * declare it; the entry's enabled flag is the group's on/off state.
     */
    private Vector groups = new Vector();
    private UserLevels userLevels = new UserLevels();
    /**
     * Global aliases keyed by upper-case name; aliasModel holds the same objects for the alias
     * list and is changed together with this table under the table's lock.
     */
    private Hashtable aliases = new Hashtable();
    private ItemListModel aliasModel = new ItemListModel(Alias.getComparator());
    /**
     * Global variables keyed by lower-case name, each row also added to variableModel; the locals
     * of a run live in its Scope instead.
     */
    private Hashtable variables = new Hashtable();
    /**
     * Two columns, name and value, with rows sorted by variable name ignoring case.
     */
    private SortedTableModel variableModel = new SortedTableModel(new String[] {
            Lang.getStringOrEmpty("ui.scrcenter.vars.var"), Lang.getStringOrEmpty("ui.scrcenter.vars.value")},
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((ValueLookup) o1).key.compareToIgnoreCase(((ValueLookup) o2).key);
                }
            }) {
        public Object getCellValue(Object row, int column) {
            // The value column calls getValue, so a counting variable shows its current count
            // whenever the cell is read.
            return column == 0 ? ((ValueLookup) row).key : ((ValueLookup) row).getValue();
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /** Raised by stopAll; a run that started under an older count ends with -2. */
    private volatile int stopCount = 0;
    /**
     * Source of the random choices made by $rand.
     */
    private Random random = new Random();

    // ---- state

    public final void enable() { this.enabled = true; }
    public final void disable() { this.enabled = false; }
    public final void enableRawEvents() { this.rawEvents = true; }
    public final void disableRawEvents() { this.rawEvents = false; }
    public final boolean isEnabled() { return this.enabled; }

    /** /STOP: every running script ends at its next statement. */
    public final void stopAll() { this.stopCount++; }

    // ---- script files and groups

    private ScriptFile[] scriptList() {
        // Copies the list under the lock and returns the copy, so callers can loop over files and
        // run their handlers without holding the lock while another thread loads or unloads a
        // file.
        synchronized (this.scripts) {
            ScriptFile[] list = new ScriptFile[this.scripts.size()];
            this.scripts.copyInto(list);
            return list;
        }
    }

    private ScriptFile findScript(URL url) {
        ScriptFile[] list = scriptList();
        for (int i = 0; i < list.length; i++) {
            // Files match by the text form of their URL, spelling and case included.
            if (list[i].getUrlString().equals(url.toString())) {
                return list[i];
            }
        }
        return null;
    }

    /** A file loaded again replaces the copy loaded before; LOAD fires in the new one. */
    public final boolean load(CommandArgs ctx, URL url, MutableString error) {
        // The new copy is read and parsed first; on failure the method returns false with error
        // filled, and the copy loaded before stays in place.
        ScriptFile script = new ScriptFile(url, this);
        if (!script.load(error)) {
            return false;
        }
        // Only after a successful read is an older copy of the same URL removed, giving back its
        // aliases and group counts, before the new one is added.
        ScriptFile old = findScript(url);
        if (old != null) {
            removeScript(old);
        }
        addScript(script);
        // Event 0 goes only to the new file and only when a command context with a session is
        // given, with the engine's default level and no level entry of a sender.
        if (ctx != null && ctx.parent != null) {
            script.dispatch(0, new IrcMessage(ctx.parent, ctx.owner, ctx.listener, null, 0), this.userLevels.userLevel, null);
        }
        return true;
    }

    public final boolean unload(CommandArgs ctx, URL url) {
        // Returns false when no file of that URL is loaded.
        ScriptFile script = findScript(url);
        if (script == null) {
            return false;
        }
        // Event 1 reaches this file while it is still in the list and its groups are still
        // registered; removal follows.
        if (ctx != null && ctx.parent != null) {
            script.dispatch(1, new IrcMessage(ctx.parent, ctx.owner, ctx.listener, null, 0), this.userLevels.userLevel, null);
        }
        removeScript(script);
        return true;
    }

    /** Groups of all files share one registry entry per name, which holds the on/off state. */
    private void addScript(ScriptFile script) {
        // The first file that declares a group name supplies the registry entry and later files
        // with that name reuse it, so a group switched off stays off when another file of it is
        // loaded.
        synchronized (this.scripts) {
            this.scripts.addElement(script);
            for (int i = 0; script.groups != null && i < script.groups.size(); i++) {
                NameList group = (NameList) script.groups.elementAt(i);
                NameList known = findGroup(group.name);
                if (known == null) {
                    this.groups.addElement(known = group);
                }
                // Each file registers as a listener of the shared entry, and the count lets
                // removeScript drop the entry once the last file using it goes.
                known.addListener(script);
                known.increment();
            }
        }
    }

    private void removeScript(ScriptFile script) {
        synchronized (this.scripts) {
            this.scripts.removeElement(script);
            for (int i = 0; script.groups != null && i < script.groups.size(); i++) {
                NameList known = findGroup(((NameList) script.groups.elementAt(i)).name);
                if (known != null) {
                    known.removeListener(script);
                    // When the count falls to zero the entry leaves the registry and its on/off
                    // state is forgotten; a later file declaring that name starts from the state
                    // of its own NameList.
                    if (known.decrement() <= 0) {
                        this.groups.removeElement(known);
                    }
                }
            }
        }
        // The file's own aliases are released outside the lock, after the file has left the list.
        Enumeration e = script.aliases != null ? script.aliases.elements() : null;
        while (e != null && e.hasMoreElements()) {
            ((Alias) e.nextElement()).release();
        }
    }

    private NameList findGroup(String name) {
        // Takes the lock itself; Java monitors are reentrant, so addScript, removeScript and
        // listGroups can call it while already holding the lock.
        synchronized (this.scripts) {
            for (int i = 0; i < this.groups.size(); i++) {
                NameList group = (NameList) this.groups.elementAt(i);
                // Group names compare ignoring case.
                if (group.name.equalsIgnoreCase(name)) {
                    return group;
                }
            }
            return null;
        }
    }

    /** /GROUPS [-ed]: e lists only enabled groups, d only disabled ones. */
    public final int listGroups(IrcSession session, CommandArgs args) {
        // With both e and d given no group passes the filter, and the noGroups line is shown.
        boolean onlyOn = args.hasFlag('e');
        boolean onlyOff = args.hasFlag('d');
        int count = 0;
        synchronized (this.scripts) {
            for (int i = 0; i < this.groups.size(); i++) {
                NameList group = (NameList) this.groups.elementAt(i);
                if (onlyOn && !group.enabled || onlyOff && group.enabled) {
                    continue;
                }
                // A null file list is shown as empty text.
                String files = group.join();
                session.sendMessageCommand(Lang.formatThree("script.group", group.name,
                        Lang.getStringOrEmpty(group.enabled ? "irc.enabled" : "irc.disabled"), files == null ? "" : files), args);
                count++;
            }
        }
        if (count == 0) {
            session.sendMessageCommand(Lang.getStringOrEmpty("script.noGroups"), args);
        }
        // Always 0, whether or not any group was listed.
        return 0;
    }

    public final boolean setGroupEnabled(String group, boolean on) {
        // Unknown names give false and create no entry; the flag lives on the shared entry, so it
        // switches the group in every file that declares it.
        NameList known = findGroup(group);
        if (known == null) {
            return false;
        }
        known.enabled = on;
        return true;
    }

    /** True when every named group is on; unknown groups and null count as on. */
    public final boolean groupsEnabled(String[] upperGroupNames) {
        for (int i = 0; upperGroupNames != null && i < upperGroupNames.length; i++) {
            // One switched-off group is enough for false: names {A, B} with A on and B off give
            // false.
            NameList group = findGroup(upperGroupNames[i]);
            if (group != null && !group.enabled) {
                return false;
            }
        }
        return true;
    }

    /** The script menus of that name (channel, nicklist, ...) from every loaded file, added to popup. */
    public final int buildMenus(IrcSession session, Object source, IrcDocument doc, String menuName, JPopupMenu popup, String[] args) {
        // Each file's runMenus gets the level returned by the file before it, starting at 0, and
        // the last file's result is returned; with no files loaded the result is 0.
        int level = 0;
        ScriptFile[] list = scriptList();
        for (int i = 0; i < list.length; i++) {
            level = list[i].runMenus(session, source, doc, menuName, popup, null, level, args);
        }
        return level;
    }

    public static ScriptFile contextOf(Object scope) {
        // Only a Scope made by this engine carries a script file; any other object, null included,
        // gives null, and callers then use the global tables only.
        return scope instanceof Scope ? ((Scope) scope).block.file : null;
    }

    public static void logEvent(Object scope, String kind, Object name) {
        // Does nothing unless verbose logging is on; the file part is added only when the scope
        // belongs to a script file.
        if (Log.verbose) {
            ScriptFile file = contextOf(scope);
            Log.log("script " + kind + " " + name + (file != null ? " in " + file.getUrlString() : ""));
        }
    }

    // ---- aliases

    public final boolean addAlias(String name, String code, int flags) {
        return defineAlias(name, code, 1, flags, null);
    }

    /** replacedOut receives the alias of the same name that the new one replaces, or null. */
    public final boolean defineAlias(String name, String code, int line, int flags, ValueHolder replacedOut) {
        // Invalid names give false and leave the table unchanged.
        if (!isValidName(name)) {
            return false;
        }
        Alias alias = new Alias(name, code, line, flags, this);
        Alias old;
        synchronized (this.aliases) {
            // The key is the upper-case name, so names differing only in case replace each other;
            // the replaced alias leaves the model and is released before the new one is added, all
            // under the table's lock.
            if ((old = (Alias) this.aliases.put(alias.getNameUpper(), alias)) != null) {
                this.aliasModel.removeItem(old);
                old.release();
            }
            this.aliasModel.addItem(alias);
        }
        // replacedOut is written after the lock is released; it gets null when nothing was
        // replaced.
        if (replacedOut != null) {
            replacedOut.value = old;
        }
        return true;
    }

    public final boolean removeAlias(String name) {
        // Looked up by upper-case name; false when no global alias of that name exists. Aliases of
        // script files are not touched.
        synchronized (this.aliases) {
            Alias old = (Alias) this.aliases.remove(name.toUpperCase());
            if (old == null) {
                return false;
            }
            this.aliasModel.removeItem(old);
            old.release();
            return true;
        }
    }

    /** The code, comment and enabled state move to the new name; the hotkey follows the name. */
    public final boolean renameAlias(String oldName, String newName) {
        synchronized (this.aliases) {
            Alias old = (Alias) this.aliases.get(oldName.toUpperCase());
            // A new name that already exists fails, the old name in another case included:
            // renaming foo to FOO finds foo under the key FOO and returns false.
            if (old == null || !isValidName(newName) || this.aliases.get(newName.toUpperCase()) != null) {
                return false;
            }
            // removeAlias takes the same lock again, which the owning thread may do; the old alias
            // is released before the new one is built from its fields.
            removeAlias(oldName);
            // Bit 1 of the flags carries the old parsed state and bit 2 its disabled state.
            defineAlias(newName, old.name, 1, (old.isParsed() ? 1 : 0) | (old.isDisabled() ? 2 : 0), null);
            ((Alias) this.aliases.get(newName.toUpperCase())).comment = old.comment;
            return true;
        }
    }

    /**
     * The alias of the scope's own script file comes first, then the global table, then (with
     * searchScripts) every loaded file. Lookups for running (searchScripts) skip aliases that are
     * disabled or sit in a group that is off.
     */
    public final Alias findAlias(Object scope, String name, boolean searchScripts) {
        ScriptFile file = contextOf(scope);
        // The scope's own file is searched even when searchScripts is false.
        Alias alias = file != null ? file.getAlias(name) : null;
        if (alias == null) {
            alias = (Alias) this.aliases.get(name.toUpperCase());
        }
        // Other files are searched only for a run and only when nothing has been found yet; the
        // first file in load order that has the name wins.
        ScriptFile[] list = searchScripts && alias == null ? scriptList() : new ScriptFile[0];
        for (int i = 0; alias == null && i < list.length; i++) {
            alias = list[i].getAlias(name);
        }
        // The runnable check applies to the first alias found, so a disabled alias of the scope's
        // own file yields null instead of falling through to a global alias of the same name.
        return alias != null && searchScripts && !alias.canRun() ? null : alias;
    }

    /** The alias, global or of a loaded file, whose name gives the key as its hotkey; aliases that don't run are skipped. */
    public final Alias findHotkey(KeyStroke key) {
        // Global aliases are checked before file aliases, each set in the order its table gives;
        // the first runnable alias whose hotkey equals the key wins, and none gives null.
        Vector all = new Vector(this.aliases.values());
        ScriptFile[] list = scriptList();
        for (int i = 0; i < list.length; i++) {
            if (list[i].aliases != null) {
                all.addAll(list[i].aliases.values());
            }
        }
        for (int i = 0; i < all.size(); i++) {
            Alias alias = (Alias) all.elementAt(i);
            if (key.equals(alias.hotkey) && alias.canRun()) {
                return alias;
            }
        }
        return null;
    }

    public final CheckError checkAlias(String code, MutableBoolean failed) {
        ValueHolder error = new ValueHolder();
        CompiledBlock block = compile(code, null, null, 6, null, 1, error, 0);
        failed.value = block == null;
        return (CheckError) error.value;
    }

    public final ItemListModel getAliasModel() { return this.aliasModel; }

    /** Alias names start with a letter and hold letters, digits, '_' and '-'. */
    public static boolean isValidName(String name) {
        // Examples: "away-2" and "my_x" pass; "2away", "" and "a.b" fail.
        if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
                return false;
            }
        }
        return true;
    }

    // ---- variables

    /**
     * A variable row. Flags: 1 counts down by one at each read and is removed at zero, 2 counts by
     * one a second from since, 4 plain text, 8 removed at expiry.
     */
    public static final class ValueLookup {
        /**
         * The name as written, '%' included; the tables use its lower-case form as key.
         */
        public String key;
        private String value;
        /**
         * The bits described on the class; changeVariable and setVariable replace them on every
         * write.
         */
        private int flags;
        /**
         * Time in milliseconds at which a row with flag 8 counts as expired.
         */
        private long expiry;
        /**
         * When changeVariable last stored the value; with flag 2 the count runs from here.
         */
        private long since;
        /**
         * +1 after an increment, -1 after a decrement; the per-second count moves by this much.
         */
        private int step;

        ValueLookup(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public final String getValue() {
            // The stored value is not changed; the count is added on each read. Example: value 10,
            // step -1, read 3.7 seconds after since gives 3 whole seconds, so 10 + -1 * 3 = 7 and
            // "7" is returned.
            if ((this.flags & 2) == 2 && isNum(this.value)) {
                return num(dbl(this.value) + this.step * ((System.currentTimeMillis() - this.since) / 1000));
            }
            return this.value;
        }

        private boolean isExpired() {
            // Rows without flag 8 never expire, whatever expiry holds.
            return (this.flags & 8) == 8 && System.currentTimeMillis() >= this.expiry;
        }
    }

    public static final class NameChecks {
        /** "%name", the name made of letters, digits and '_'. */
        public static boolean isVariable(String name) {
            // "%count_2" passes; "%", "%a-b" and "count" fail.
            return name != null && name.length() > 1 && name.charAt(0) == '%' && nameEnd(name, 1) == name.length();
        }
    }

    private static int nameEnd(String text, int start) {
        // Returns start itself when the first character is not a name character, which callers use
        // to spot an empty name.
        while (start < text.length() && (Character.isLetterOrDigit(text.charAt(start)) || text.charAt(start) == '_')) {
            start++;
        }
        return start;
    }

    private static Hashtable locals(Object scope) {
        // Only a Scope made by this engine has locals; for any other scope the lookups go straight
        // to the globals.
        return scope instanceof Scope ? ((Scope) scope).locals : null;
    }

    /** The local of the scope first, then the global; expired rows are dropped on the way. */
    public final ValueLookup lookupValue(Object scope, String name) {
        // Names compare ignoring case because both tables use lower-case keys.
        String key = name.toLowerCase();
        Hashtable local = locals(scope);
        // A local hides a global of the same name.
        ValueLookup v = local != null ? (ValueLookup) local.get(key) : null;
        if (v == null) {
            v = (ValueLookup) this.variables.get(key);
        }
        // An expired row is removed where it was found and the lookup gives null, even when a
        // global of that name sits under an expired local.
        if (v != null && v.isExpired()) {
            removeValue(scope, v);
            return null;
        }
        return v;
    }

    private void removeValue(Object scope, ValueLookup v) {
        Hashtable local = locals(scope);
        // The row leaves the locals only if that very object is stored there; otherwise it is
        // treated as a global and leaves the model only when it was in the global table.
        if (local != null && local.get(v.key.toLowerCase()) == v) {
            local.remove(v.key.toLowerCase());
        } else if (this.variables.remove(v.key.toLowerCase()) != null) {
            this.variableModel.removeRow(v);
        }
    }

    /** The existing local or global of that name, or a new global. */
    private ValueLookup slot(Object scope, String name) {
        // Rows made here are always global, start empty and appear in the table at once; in this
        // class locals are made only by the var command.
        ValueLookup v = lookupValue(scope, name);
        if (v == null) {
            this.variables.put(name.toLowerCase(), v = new ValueLookup(name, ""));
            this.variableModel.addRow(v);
        }
        return v;
    }

    /** A value given as "= expression" is computed unless flag 4 (plain text) is set. */
    public final String setVariable(Object scope, String name, String value, int flags, long expiry) {
        // Returns null on success, or an error text for the caller to show.
        if (!NameChecks.isVariable(name)) {
            return Lang.formatOne("script.errVarName", name);
        }
        // Example: "= 2 * 3" is stored as "6", and with flag 4 as "2 * 3". A value without a
        // leading '=' is stored unchanged, and null is stored as empty text.
        if (value != null && value.startsWith("=")) {
            value = StringUtil.trimSpaces(value.substring(1));
            if ((flags & 4) == 0) {
                value = compute(value);
            }
        }
        ValueLookup v = slot(scope, name);
        v.value = value == null ? "" : value;
        // Flags and expiry replace the old ones on every set, so a set clears an earlier countdown
        // or expiry.
        v.flags = flags;
        v.expiry = expiry;
        this.variableModel.updateRow(v);
        return null;
    }

    public final String setVariable(String name, String value) {
        // With no scope only globals are seen or created; flags and expiry are cleared.
        return setVariable(null, name, value, 0, 0);
    }

    /** /INC, /DEC: the amount defaults to 1; flag 2 keeps counting by one a second. */
    public final String changeVariable(Object scope, String name, String value, int flags, long expiry, boolean increment) {
        if (!NameChecks.isVariable(name)) {
            return Lang.formatOne("script.errVarName", name);
        }
        // The amount must be a number; anything else gives an error and changes nothing.
        if (value != null && !isNum(value)) {
            return Lang.formatOne("script.errVarNumber", value);
        }
        ValueLookup v = slot(scope, name);
        // getValue is used so a variable that is already counting continues from its current
        // count; an empty variable counts as 0.
        String current = v.getValue();
        if (current.length() > 0 && !isNum(current)) {
            return Lang.formatOne("script.errVarNumber", name);
        }
        // Example: %x holding "5" and a decrement by "2" becomes "3" with step -1, so with flag 2
        // it reads "2" one second later.
        double amount = value == null ? 1 : dbl(value);
        v.value = num(dbl(current) + (increment ? amount : -amount));
        v.flags = flags;
        v.expiry = expiry;
        // since restarts at every change, so the per-second count starts again from the new value.
        v.since = System.currentTimeMillis();
        v.step = increment ? 1 : -1;
        this.variableModel.updateRow(v);
        return null;
    }

    /** A name with '*' or '?' removes every local and global it matches. */
    public final boolean unsetVariable(Object scope, String name) {
        // Without wildcards only the first match, local before global, is removed; the result
        // tells whether one was found.
        if (!isWildcard(name)) {
            ValueLookup v = lookupValue(scope, name);
            if (v != null) {
                removeValue(scope, v);
            }
            return v != null;
        }
        // With wildcards the result is true even when nothing matched.
        Vector found = matchVariables(scope, name);
        for (int i = 0; i < found.size(); i++) {
            removeValue(scope, (ValueLookup) found.elementAt(i));
        }
        return true;
    }

    /** Locals of the scope and globals whose names match the mask, sorted by name. */
    private Vector matchVariables(Object scope, String mask) {
        Vector found = new Vector();
        Hashtable[] tables = {locals(scope), this.variables};
        // Locals are visited first, then globals; a local and a global of the same name both end
        // up in the result.
        for (int t = 0; t < 2; t++) {
            Enumeration e = tables[t] != null ? tables[t].elements() : null;
            while (e != null && e.hasMoreElements()) {
                ValueLookup v = (ValueLookup) e.nextElement();
                // The insertion point is found by a linear scan before the mask test, which keeps
                // found ordered by name ignoring case.
                int at = 0;
                while (at < found.size() && ((ValueLookup) found.elementAt(at)).key.compareToIgnoreCase(v.key) < 0) {
                    at++;
                }
                // Expired rows are skipped here but stay in their tables.
                if (wildcardMatch(v.key, mask) && !v.isExpired()) {
                    found.insertElementAt(v, at);
                }
            }
        }
        return found;
    }

    public final void clearVariables(Object scope) {
        // Clears the scope's locals, then every global variable as well.
        Hashtable local = locals(scope);
        if (local != null) {
            local.clear();
        }
        removeAllVariables();
    }

    public final void removeVariable(String name) {
        // Globals only; a local of that name is not looked at.
        ValueLookup v = (ValueLookup) this.variables.get(name.toLowerCase());
        if (v != null) {
            removeValue(null, v);
        }
    }

    public final void removeAllVariables() {
        // Table and model are emptied together so the view matches the table.
        this.variables.clear();
        this.variableModel.clearRows();
    }

    /** Drops expired variables and shows the current values. */
    public final void updateVariables() {
        // Works on a clone so rows can be removed while the enumeration runs; each remaining row
        // is redrawn so counting values refresh.
        Enumeration e = ((Hashtable) this.variables.clone()).elements();
        while (e.hasMoreElements()) {
            ValueLookup v = (ValueLookup) e.nextElement();
            if (v.isExpired()) {
                removeValue(null, v);
            } else {
                this.variableModel.updateRow(v);
            }
        }
    }

    public final SortedTableModel getVariableModel() { return this.variableModel; }

    // ---- static helpers

    /** '*' stands for any text and '?' for one character; case is ignored. */
    public static boolean wildcardMatch(String text, String pattern) {
        StringBuffer regex = new StringBuffer();
        // Example: the mask "a?c*" becomes the expression a.c.* and matches "ABCdef"; a '.' in the
        // mask is escaped and matches only a dot.
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Character.isLetterOrDigit(c) ? "" + c : "\\" + c);
        }
        // DOTALL lets '*' also span line breaks; the whole text must match, not just a part of it.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(text == null ? "" : text).matches();
    }

    public static boolean isWildcard(String mask) {
        // Null gives false.
        return mask != null && (mask.indexOf('*') != -1 || mask.indexOf('?') != -1);
    }

    public static boolean isWindowName(String name) {
        // "@" alone gives false; a window name needs at least one character after the '@'.
        return name != null && name.length() > 1 && name.charAt(0) == '@';
    }

    /** The shown frame whose title is the window name without its '@'. */
    public static JFrame findFrame(String name) {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            // Only JFrames that are showing count; the title compares ignoring case and the first
            // match in Frame.getFrames order is returned. The name must hold at least its '@'.
            if (frames[i] instanceof JFrame && frames[i].isShowing() && name.substring(1).equalsIgnoreCase(frames[i].getTitle())) {
                return (JFrame) frames[i];
            }
        }
        return null;
    }

    private static WindowManager.FrameOwner mainFrame() {
        // The first displayable frame that is a FrameOwner, or null when none is, which the
        // identifiers that need it turn into empty text.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] instanceof WindowManager.FrameOwner && frames[i].isDisplayable()) {
                return (WindowManager.FrameOwner) frames[i];
            }
        }
        return null;
    }

    // ---- user levels

    public final int getDefaultLevel() { return this.userLevels.userLevel; }
    public final boolean setDefaultLevel(int level) { return this.userLevels.setUserLevel(level); }

    public final LevelSpec findLevel(String mask, IrcCollator collator) {
        return this.userLevels.findEntry(mask, collator);
    }

    public final int setUserInfo(String mask, String info, IrcCollator collator) {
        return this.userLevels.updateEntries(mask, info, collator);
    }

    /** /AUSER [-a] levels mask [info]: -a merges into the entry of that mask. */
    public final int addUserLevel(IrcSession session, CommandArgs args, boolean merge, String levels, String mask, String info) {
        // Invalid level text gives an error message and status 8 with nothing stored.
        LevelSpec spec = new LevelSpec(this, levels, mask, info);
        if (!spec.valid) {
            session.sendMessage(Lang.formatOne("script.errLevel", levels), args);
            return 8;
        }
        // The session's ignore list is passed as the collator that compares masks.
        this.userLevels.addEntry(spec, merge, session.ignoreList);
        session.sendMessageCommand(Lang.formatTwo("script.levelAdded", mask, levels), args);
        return 0;
    }

    /** /FLUSH [-lf] [levels]: l only removes the levels, f looks at this session only. */
    public final int flushUnknownNicks(IrcSession session, CommandArgs args) {
        String levels = args.getText();
        // No level text means "*", every level.
        LevelSpec spec = new LevelSpec(this, levels == null ? "*" : levels);
        if (!spec.valid) {
            session.sendMessage(Lang.formatOne("script.errLevel", levels), args);
            return 8;
        }
        Vector sessions = new Vector();
        Vector configs = session.server.connections;
        // Without f the sessions of all the server's connections are collected; the current
        // session is added once if missing, so with f only it is flushed.
        for (int i = 0; !args.hasFlag('f') && configs != null && i < configs.size(); i++) {
            sessions.addElement(((ServerConfig) configs.elementAt(i)).manager);
        }
        if (!sessions.contains(session)) {
            sessions.addElement(session);
        }
        IrcSession[] list = new IrcSession[sessions.size()];
        sessions.copyInto(list);
        // l passes true so that only levels are taken away; the number removed is shown and the
        // status is 0.
        int removed = this.userLevels.removeMatching(list, spec, args.hasFlag('l'));
        session.sendMessageCommand(Lang.formatInteger("script.flushed", new Integer(removed)), args);
        return 0;
    }

    // ---- event hooks

    private boolean hooked(int event) {
        // While disabled nothing counts as hooked, so callers skip building the message at all.
        if (!this.enabled) {
            return false;
        }
        ScriptFile[] list = scriptList();
        for (int i = 0; i < list.length; i++) {
            CommandEvent[][] table = list[i].getEvents();
            // A file counts when its event table exists and holds an entry at that index.
            if (table != null && table[event] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches to every loaded file, with the sender's user level; the first non-zero result
     * ends it (-1 and -2 also set the message's halt flag).
     */
    private int fire(int event, IrcMessage msg) {
        if (!this.enabled) {
            return 0;
        }
        // The sender's level entry is looked up only when the message has both a source and a
        // session; otherwise files get only the default level.
        LevelSpec spec = msg.source != null && msg.parent != null ? findLevel(msg.source, msg.parent.ignoreList) : null;
        ScriptFile[] list = scriptList();
        for (int i = 0; i < list.length; i++) {
            // Files are visited in load order on a snapshot, so a file loaded during dispatch does
            // not see this event.
            int result = list[i].dispatch(event, msg, this.userLevels.userLevel, spec);
            // Once a file returns non-zero, later files do not see the event and the result goes
            // to the caller.
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * The hooks that take the program's own message fire in two phases: the ^ handlers before the
     * message is shown (a halt there keeps it from showing), the others after it.
     */
    private void show(int event, IrcMessage msg, Message shown) {
        // A fresh flag per call, false until a handler of the first phase sets it.
        msg.state = new MutableBoolean(false);
        // Bits 0x20 and 0x40 are both set for the first phase; clearing 0x40 after the display
        // step turns the same message into the second phase.
        msg.flags2 |= 0x60;
        fire(event, msg);
        // With shown null nothing is displayed either way.
        if (!msg.state.value && shown != null) {
            msg.parent.sendToSource(shown);
        }
        msg.flags2 &= ~0x40;
        // The second phase runs whether or not the line was shown, and its result is ignored.
        fire(event, msg);
    }

    private static IrcMessage at(String cmd, String raw, Channel channel, String prefix, String target, String text) {
        // Channel messages always carry flags 2; the session form takes flags from its caller,
        // which in this class passes 1 for the user-directed events and 0 for the rest.
        return new IrcMessage(cmd, raw, channel, prefix, target, text, null, 2);
    }

    private static IrcMessage at(String cmd, String raw, IrcSession session, String prefix, String target, String text, int flags) {
        return new IrcMessage(cmd, raw, session, prefix, target, text, null, flags);
    }

    /** Fires START in every loaded file; the window manager calls it once the program runs. */
    public final void start(IrcSession session) {
        // Event 2 with the session and its window and no text.
        fire(2, new IrcMessage(session, null, session.window, null, 0));
    }

    /** Fires EXIT in every loaded file when the program ends. */
    public final void exit(IrcSession session) {
        fire(3, new IrcMessage(session, null, session.window, null, 0));
    }

    /**
     * Requires both rawEvents and a handler of event 17.
     */
    public final boolean isRawHooked() { return this.rawEvents && hooked(17); }

    /** RAW in two phases: pre (halted given) before the program handles the line, then post. */
    public final void fireRaw(String cmd, String raw, IrcSession session, String prefix, String params, MutableBoolean halted, boolean pre) {
        // Bit 0x40 is set only for the pre call; halted is the caller's own flag, so a halt there
        // is seen by the caller.
        fire(17, new IrcMessage(cmd, raw, session, prefix, null, params, halted, 0x20 | (pre ? 0x40 : 0)));
    }

    public final void fireUnknown(String cmd, String raw, Message shown, IrcSession session, String prefix, String params) {
        // Unknown lines use the same event as fireRaw but go through show, so the line appears
        // unless a handler of the first phase halts.
        show(17, at(cmd, raw, session, prefix, null, params, 0), shown);
    }

    public final boolean isNotifyOnHooked() { return hooked(12); }
    public final boolean isNotifyOffHooked() { return hooked(13); }

    public final void fireNotify(IrcSession session, Message shown, String nick, boolean online) {
        // The nick is both source and text; event 12 when it came online, 13 when it went off.
        show(online ? 12 : 13, at(null, null, session, nick, null, nick, 0), shown);
    }

    public final boolean isPingHooked() { return hooked(14); }
    public final boolean isPongHooked() { return hooked(15); }

    public final void firePing(String cmd, String raw, Message shown, IrcSession session, String prefix, String params) {
        show(14, at(cmd, raw, session, prefix, null, params, 0), shown);
    }

    public final void firePong(String cmd, String raw, Message shown, IrcSession session, String prefix, String params) {
        show(15, at(cmd, raw, session, prefix, null, params, 0), shown);
    }

    public final boolean isJoinHooked() { return hooked(51); }

    public final void fireJoin(String cmd, String raw, Message shown, Channel channel, String prefix) {
        // The channel name is the target; there is no text.
        show(51, at(cmd, raw, channel, prefix, channel.name, null), shown);
    }

    public final boolean isErrorHooked() { return hooked(34); }

    public final void fireError(String cmd, String raw, IrcSession session, String text, Message shown) {
        show(34, at(cmd, raw, session, null, null, text, 0), shown);
    }

    public final boolean isQuitHooked() { return hooked(53); }
    public final boolean isPartHooked() { return hooked(52); }

    public final void fireQuit(String cmd, String raw, Message shown, Channel channel, String prefix, String reason) {
        // The channel name is the target and the reason the text; the call is made per channel.
        show(53, at(cmd, raw, channel, prefix, channel.name, reason), shown);
    }

    public final void firePart(String cmd, String raw, Message shown, Channel channel, String prefix, String reason) {
        show(52, at(cmd, raw, channel, prefix, channel.name, reason), shown);
    }

    public final boolean isNickHooked() { return hooked(56); }

    public final void fireNickChange(String cmd, String raw, Message shown, Channel channel, String prefix, String newNick) {
        // The new nick is the text.
        show(56, at(cmd, raw, channel, prefix, channel.name, newNick), shown);
    }

    public final boolean isKickHooked() { return hooked(55); }

    /** The kicked nick is the target (compared by level operators) and $1; the reason is $2-. */
    public final void fireKick(String cmd, String raw, Message shown, Channel channel, String prefix, String kicked, String reason) {
        // Example: kicked "bob" with reason "go away" gives the text "bob go away"; with no reason
        // the text is just "bob".
        show(55, at(cmd, raw, channel, prefix, kicked, reason == null ? kicked : kicked + " " + reason), shown);
    }

    public final boolean isModeHooked() { return hooked(16); }

    public final void fireMode(String cmd, String raw, Message shown, IrcSession session, String options, String modes) {
        // The session's own nick is the target and the mode text is the text.
        show(16, at(cmd, raw, session, null, session.nick, modes, 0), shown);
    }

    public final boolean isWallopsHooked() { return hooked(36); }

    public final void fireWallops(String cmd, String raw, Message shown, IrcSession session, String prefix, String text) {
        show(36, at(cmd, raw, session, prefix, null, text, 0), shown);
    }

    public final boolean isPrivmsgHooked() { return hooked(27); }
    public final boolean isNoticeHooked() { return hooked(29); }

    public final void firePrivmsgChannel(String cmd, String raw, Message shown, Channel channel, String prefix, String target, String text) {
        // Channel forms carry flags 2 and user forms flags 1; messages use event 27 and notices
        // event 29 in both.
        show(27, at(cmd, raw, channel, prefix, target, text), shown);
    }

    public final void fireNoticeChannel(String cmd, String raw, Message shown, Channel channel, String prefix, String target, String text) {
        show(29, at(cmd, raw, channel, prefix, target, text), shown);
    }

    public final void firePrivmsgUser(String cmd, String raw, Message shown, IrcSession session, String prefix, String target, String text) {
        show(27, at(cmd, raw, session, prefix, target, text, 1), shown);
    }

    public final void fireNoticeUser(String cmd, String raw, Message shown, IrcSession session, String prefix, String target, String text) {
        show(29, at(cmd, raw, session, prefix, target, text, 1), shown);
    }

    public final boolean hasTopicInfoHook() { return hooked(58); }

    public final void onTopicInfo(String origin, String raw, Message shown, Channel channel, String prefix) {
        show(58, at(origin, raw, channel, prefix, channel.name, null), shown);
    }

    public final boolean hasTopicHook() { return hooked(57); }

    public final void onTopic(String origin, String raw, Message shown, Channel channel, String prefix, String topic) {
        show(57, at(origin, raw, channel, prefix, channel.name, topic), shown);
    }

    public final boolean hasModeHook() {
        // True when any of the per-mode events 37 to 47 has a handler.
        for (int event = 37; event <= 47; event++) {
            if (hooked(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One mode change: b BAN/UNBAN, e BANEXC/UNBANEXC, o OP/DEOP (SERVEROP when a server gives
     * it), v VOICE/DEVOICE, h HELP/DEHELP. The parameter is the target and $1.
     */
    public final void onMode(Channel channel, char mode, boolean set, String prefix, String param, String allModes, Vector params, String signs, boolean first, boolean last, int index) {
        // Example: +o from a user maps 'o' to index 2 and event 41; from a server, a prefix
        // without '!', it becomes 47; -h maps index 4 to event 46. Modes outside "beovh" fire
        // nothing.
        int event = "beovh".indexOf(mode);
        if (event == -1) {
            return;
        }
        event = set ? new int[] {37, 39, 41, 42, 43}[event] : new int[] {38, 40, 44, 45, 46}[event];
        if (event == 41 && prefix != null && prefix.indexOf('!') == -1) {
            event = 47;
        }
        // The parameter is both target and text; the event goes through fire alone, without show,
        // and no line is displayed here.
        IrcMessage msg = at("MODE", null, channel, prefix, param, param);
        // Only op and voice changes record their direction on the message.
        if (mode == 'o') {
            msg.setOp(set);
        } else if (mode == 'v') {
            msg.setVoice(set);
        }
        // The result is not used.
        fire(event, msg);
    }

    public final boolean hasModesHook() {
        return hooked(49) || hooked(50);
    }

    public final boolean hasRawModesHook() { return hooked(48); }

    /** MODE (SERVERMODE when set by a server) gets the parsed modes, RAWMODE the mode text. */
    public final void onModes(Channel channel, String prefix, String modeText, Message shown, String modes, Vector params, String signs, boolean modesHook, boolean rawHook) {
        // One message with one state flag serves both hooks, and the line is shown only if the
        // flag is still false after both have run.
        IrcMessage msg = at("MODE", null, channel, prefix, channel.name, modeText);
        msg.state = new MutableBoolean(false);
        if (rawHook) {
            fire(48, msg);
        }
        // The parsed hook runs only when modes were parsed; the parameters go to setParams and
        // extra holds the signs, a blank, then the mode letters.
        if (modesHook && modes != null) {
            String[] list = new String[params.size()];
            params.copyInto(list);
            msg.setParams(list, null);
            msg.extra = signs + " " + modes;
            // A prefix without '!' fires 50; a null prefix fires 49.
            fire(prefix != null && prefix.indexOf('!') == -1 ? 50 : 49, msg);
        }
        if (!msg.state.value && shown != null) {
            channel.connection.sendToSource(shown);
        }
    }

    public final boolean hasInviteHook() { return hooked(54); }

    public final void onInvite(String origin, String raw, Message shown, IrcSession session, String channel, String prefix) {
        // The channel name is both target and text.
        show(54, at(origin, raw, session, prefix, channel, channel, 1), shown);
    }

    private static IrcMessage ctcp(String cmd, String raw, Object runner, String host, String target, String text) {
        // A runner that is not a Channel must be an IrcSession, or the cast fails.
        return runner instanceof Channel ? at(cmd, raw, (Channel) runner, host, target, text)
                : at(cmd, raw, (IrcSession) runner, host, target, text, 1);
    }

    public final boolean hasRequestHooks() { return hooked(32); }

    /** A halt (-1) stops the program's answer, a stopped script (-2) only hides the request. */
    public final void runRequestHook(String cmd, String raw, Object runner, String host, String target, String text, String ctcpCmd, MutableBoolean stop, MutableBoolean suppress) {
        int result = fire(32, ctcp(cmd, raw, runner, host, target, text));
        // Any other non-zero result leaves both flags false.
        stop.value = result == -1;
        suppress.value = result == -2;
    }

    public final boolean hasActionHooks() { return hooked(28); }

    public final void runActionHook(String cmd, String raw, Message shown, IrcSession session, String host, String target, String text) {
        show(28, at(cmd, raw, session, host, target, text, 1), shown);
    }

    public final void runChannelActionHook(String cmd, String raw, Message shown, Channel channel, String host, String target, String text) {
        show(28, at(cmd, raw, channel, host, target, text), shown);
    }

    public final boolean hasReplyHooks() { return hooked(33); }

    public final void runReplyHook(String cmd, String raw, IrcSession session, String host, String target, String text, String ctcpCmd, MutableBoolean stop, MutableBoolean suppress) {
        int result = fire(33, at(cmd, raw, session, host, target, text, 1));
        stop.value = result == -1;
        suppress.value = result == -2;
    }

    private void logon(IrcSession session, IrcServer server, int port, InetAddress address, MutableBoolean stop, int flags) {
        // The server host is the text, and the server, port and address are attached to the
        // message.
        IrcMessage msg = new IrcMessage(session, null, session.window, server.host, stop, flags);
        msg.setEndpoint(server, port, address);
        fire(11, msg);
    }

    /** LOGON pre-phase: a halting handler keeps PASS/NICK/USER from being sent. */
    public final void onConnecting(IrcSession session, IrcServer server, int port, InetAddress address, MutableBoolean stop) {
        logon(session, server, port, address, stop, 0x60);
    }

    public final void onConnected(IrcSession session, IrcServer server, int port, InetAddress address) {
        // Second phase: 0x20 without 0x40 and no stop flag, so nothing can be prevented any more.
        logon(session, server, port, address, null, 0x20);
    }

    public final boolean hasConnectedHandler() { return hooked(8); }

    public final void onReady(IrcSession session) {
        fire(8, new IrcMessage(session, null, session.window, null, 0));
    }

    public final boolean hasErrorHandler() { return hooked(9); }

    public final void onError(IrcSession session, String message, Message shown) {
        // Goes through show, so the error line appears unless a handler of the first phase halts.
        show(9, new IrcMessage(session, null, session.window, message, null, 0), shown);
    }

    public final void onDisconnected(IrcSession session) {
        fire(10, new IrcMessage(session, null, session.window, null, 0));
    }

    /** OPEN ? in two phases: cancel given (pre) may stop the query from opening, null (post). */
    public final void notifyQueryOpen(QueryModel query, String nick, String mask, MutableBoolean cancel) {
        // Bit 0x40, the one show clears between phases, is added only when cancel is given.
        IrcMessage msg = new IrcMessage(query.target, query, query.state, nick, cancel, 0x24 | (cancel != null ? 0x40 : 0));
        // The nick is the text and the mask the source.
        msg.source = mask;
        fire(59, msg);
    }

    public final boolean hasQueryCloseListeners() { return hooked(60); }

    public final void notifyQueryClose(QueryModel query, String nick, String mask) {
        IrcMessage msg = new IrcMessage(query.target, query, query.state, nick, null, 4);
        msg.source = mask;
        fire(60, msg);
    }

    public final boolean hasDnsListeners() { return hooked(26); }

    public final void fireDnsResult(IrcSession session, String[] nicks, Object[] addresses) {
        StringBuffer text = new StringBuffer();
        // The addresses' string forms are joined with single blanks into the text, with no leading
        // blank; nicks and addresses also go in as parameters.
        for (int i = 0; i < addresses.length; i++) {
            text.append(i > 0 ? " " : "").append(addresses[i]);
        }
        IrcMessage msg = at("DNS", null, session, null, null, text.toString(), 0);
        msg.setParams(nicks, addresses);
        fire(26, msg);
    }

    public final boolean isSignalHooked() { return hooked(18); }

    /** SIGNAL matches the signal name; the data are $1-. */
    public final void raiseSignal(IrcSession session, Object owner, IrcDocument listener, String name, String data) {
        IrcMessage msg = new IrcMessage(session, owner, listener, data, null, 0);
        // The signal name rides in the channel field and the data are the text.
        msg.channel = name;
        fire(18, msg);
    }

    public final boolean isDccServerHooked() { return hooked(21); }

    /** DCCSERVER matches the protocol; a halting handler refuses the connection. */
    public final void onConnect(ConnectionHandler handler, String remote, String target, String protocol, MutableBoolean stop) {
        // The protocol is the text, target the source and the remote address the host name.
        IrcMessage msg = new IrcMessage(handler.context, handler, handler.context.window, protocol, stop, 0);
        msg.source = target;
        msg.hostname = remote;
        fire(21, msg);
    }

    private void transfer(int event, DccTransfer transfer, String target, String file, String reason) {
        // The file name is the text, the other side the source, and reason the note, which is null
        // for completed transfers.
        IrcMessage msg = new IrcMessage(transfer.context, transfer, transfer.context.window, file, null, 0);
        msg.source = target;
        msg.note = reason;
        fire(event, msg);
    }

    public final boolean hasSendCompleteHook() { return hooked(22); }
    public final boolean hasReceiveCompleteHook() { return hooked(23); }
    public final boolean hasSendFailedHook() { return hooked(24); }
    public final boolean hasReceiveFailedHook() { return hooked(25); }

    public final void onSendComplete(DccTransfer transfer, String target, String file) {
        transfer(22, transfer, target, file, null);
    }

    public final void onReceiveComplete(DccTransfer transfer, String target, String file) {
        transfer(23, transfer, target, file, null);
    }

    public final void onSendFailed(DccTransfer transfer, String target, String file, String reason) {
        transfer(24, transfer, target, file, reason);
    }

    public final void onReceiveFailed(DccTransfer transfer, String target, String file, String reason) {
        transfer(25, transfer, target, file, reason);
    }

    /** A DCC chat line is a private TEXT; the chat shows it unless a handler halts. */
    public final boolean handlesChatMessages() { return hooked(27); }

    public final void onChatMessage(String text, DccChatEntry entry, DccChat chat, String target, String options) {
        // A local flag catches a halt; the entry goes to the chat's queue only when no handler set
        // it.
        MutableBoolean halted = new MutableBoolean(false);
        fire(27, new IrcMessage("PRIVMSG", null, chat, target, target, text, halted, 0x09));
        if (!halted.value) {
            chat.enqueue(entry);
        }
    }

    /** OPEN = in two phases: stop given (pre) may close the chat, null (post). */
    public final boolean hasChatHooks() { return hooked(59); }

    public final void onChatEvent(DccChat chat, String network, String target, MutableBoolean stop) {
        // Bit 0x40 goes in only when stop is given, so the same call serves both phases.
        fire(59, new IrcMessage(null, null, chat, target, target, target, stop, 0x28 | (stop != null ? 0x40 : 0)));
    }

    public final boolean hasChatStartHooks() { return hooked(31); }

    public final void onChatStart(DccChat chat, String network, String target) {
        fire(31, new IrcMessage(null, null, chat, target, target, target, null, 8));
    }

    // ---- saved state

    public final void writeXml(PrintWriter out, int indent) {
        StringUtil.writeIndent(out, indent);
        // The two switches are written as true or false attributes, then each file, each global
        // alias in model order and the user levels, one level deeper.
        out.println("<scripts enabled=\"" + this.enabled + "\" rawevents=\"" + this.rawEvents + "\">");
        ScriptFile[] list = scriptList();
        for (int i = 0; i < list.length; i++) {
            list[i].writeXml(out, indent + 1);
        }
        for (int i = 0; i < this.aliasModel.getSize(); i++) {
            ((Alias) this.aliasModel.itemAt(i)).writeXml(out, indent + 1);
        }
        this.userLevels.write(out, indent + 1);
        StringUtil.writeIndent(out, indent);
        out.println("</scripts>");
    }

    public final void read(XmlParser parser, ParentElement root) {
        // Missing attributes keep the current values.
        this.enabled = parser.getBoolAttributeOr(root, "enabled", this.enabled);
        this.rawEvents = parser.getBoolAttributeOr(root, "rawevents", this.rawEvents);
        for (int i = 0; root.children != null && i < root.children.size(); i++) {
            Element2 child = (Element2) root.children.elementAt(i);
            // Children that are not elements with children are skipped; unknown tag names are
            // ignored.
            if (!child.isParent()) {
                continue;
            }
            ParentElement element = (ParentElement) child;
            if (element.tagName.equals("scriptfile")) {
                ScriptFile script = ScriptFile.loadFromElement(parser, element, this);
                if (script != null) {
                    // Files from saved state are added without firing any event and without
                    // replacing a file of the same URL.
                    addScript(script);
                }
            } else if (element.tagName.equals("alias")) {
                Alias alias = Alias.fromXml(parser, element, 0, this);
                // Aliases whose names fail isValidName are dropped.
                if (isValidName(alias.name2)) {
                    synchronized (this.aliases) {
                        this.aliases.put(alias.getNameUpper(), alias);
                        this.aliasModel.addItem(alias);
                    }
                }
            } else if (element.tagName.equals("levels")) {
                this.userLevels.read(parser, element, this);
            }
        }
    }

    // ---- interpreter

    private static final int SEQ = 0, CMD = 1, IF = 2, WHILE = 3, LABEL = 4, GOTO = 5, BREAK = 6, CONTINUE = 7, OPEN = 8, CLOSE = 9;
    /** Run results beside the command codes: leave a loop, next round, jump, return. */
    private static final int DO_BREAK = 100, DO_CONTINUE = 101, DO_GOTO = 102, DO_RETURN = 103;

    /** A statement: IF has its condition in text, then in body and else in other. */
    private static final class Node {
        /**
         * OPEN and CLOSE exist only in the item list; a finished tree holds SEQ, CMD, IF, WHILE,
         * LABEL, GOTO, BREAK and CONTINUE nodes.
         */
        int type;
        /**
         * Command text for CMD, the condition for IF and WHILE, the label name for LABEL and GOTO.
         */
        String text;
        int line;
        /**
         * The statements of a SEQ, in order.
         */
        Vector list;
        Node body;
        Node other;

        Node(int type, String text, int line) {
            this.type = type;
            this.text = text;
            this.line = line;
        }
    }

    public static final class CompiledBlock {
        /**
         * Null for mode 1 blocks and after release; runBlock then returns 1.
         */
        private Node root;
        private String text;
        /**
         * The script file the code came from; runCommand and checkAlias compile with null here.
         */
        private ScriptFile file;
        /**
         * 0 when statements were parsed, 1 when the whole text is evaluated as one.
         */
        private int mode;
    }

    /** A code error, naming the kind and name of the item and the line. */
    public final class CheckError {
        private String message;
        /**
         * Item kind, turned into words by CommandItem.describeKind for the message.
         */
        private int kind;
        private String label;
        private int line;

        CheckError(String message, int kind, String label, int line) {
            this.message = message;
            this.kind = kind;
            this.label = label;
            this.line = line;
        }

        public final String getMessage() {
            // Built anew on each call from the kind's description, the label or empty text, the
            // line and the parser's message.
            return Lang.format("script.checkError", new Object[] {CommandItem.describeKind(this.kind, true),
                    this.label == null ? "" : this.label, new Integer(this.line), this.message});
        }

        public final void report(CommandArgs args) {
            // Shown to the session of args when there is one; otherwise written to the log only in
            // verbose mode, and dropped if not.
            if (args != null && args.parent != null) {
                args.parent.sendMessage(getMessage(), args);
            } else if (Log.verbose) {
                Log.log(getMessage());
            }
        }
    }

    /** One run of a block: its locals (the scope the commands get as CommandArgs.data). */
    private final class Scope {
        /**
         * The compiled code this run executes; its file decides which aliases are searched first.
         */
        CompiledBlock block;
        /**
         * The arguments that $N, $chan, $nick and the other run identifiers read.
         */
        CommandArgs args;
        int depth;
        /**
         * Locals made by var; lookups check these before the globals.
         */
        Hashtable locals = new Hashtable();
        /**
         * Set by return and handed back through runBlock.
         */
        String result;
        /**
         * Target of the last goto, read by the label search of the enclosing sequences.
         */
        String label;
        /**
         * The stop counter when the run began; exec compares it with the current value before
         * every node.
         */
        int stops = ScriptEngine.this.stopCount;
        /**
         * True when the run comes from an alias called as an identifier; $isid reports it.
         */
        boolean isId;

        Scope(CompiledBlock block, CommandArgs args, int depth) {
            this.block = block;
            this.args = args;
            this.depth = depth;
            this.isId = args instanceof IdentifierArgs;
        }
    }

    /** The arguments of an alias called as $identifier(...). */
    private static final class IdentifierArgs extends CommandArgs {
        IdentifierArgs(CommandArgs from, String[] tokens) {
            // The identifier's evaluated arguments become the tokens, so $1 is its first argument;
            // session, owner, window and flags come from the caller.
            super(from.parent, from.owner, from.listener, tokens, from.getFlags());
        }
    }

    /** Mode 0 parses statements; mode 1 (menu labels) keeps the code as one text to evaluate. */
    public final CompiledBlock compile(String code, ScriptFile ctx, CommandItem owner, int itemKind, String label, int line, ValueHolder errOut, int mode) {
        CompiledBlock block = new CompiledBlock();
        block.file = ctx;
        block.mode = mode;
        // Null code compiles as empty text.
        block.text = code == null ? "" : code;
        // Mode 1 blocks stop here with no tree; their text is evaluated whole when run.
        if (mode == 1) {
            return block;
        }
        Parser parser = new Parser(items(block.text, line));
        // Parsed as top level, so a stray '}' is an error.
        block.root = parser.sequence(false);
        // Goto targets are checked only after parsing, so a jump may name a label further down; a
        // label anywhere in the block counts, even one in another sequence.
        for (int i = 0; parser.error == null && i < parser.gotos.size(); i++) {
            Node jump = (Node) parser.gotos.elementAt(i);
            if (parser.labels.get(jump.text.toLowerCase()) == null) {
                parser.fail(Lang.formatOne("script.errLabel", jump.text), jump.line);
            }
        }
        if (parser.error != null) {
            // Only the first error is kept, with the item kind and label so the message names the
            // item.
            errOut.value = new CheckError(parser.error, itemKind, label, parser.errorLine);
            return null;
        }
        return block;
    }

    public final void release(CompiledBlock block) {
        if (block != null) {
            // Clears only the tree; runBlock on the block then returns 1.
            block.root = null;
        }
    }

    public final int runBlock(CompiledBlock block, CommandArgs args, int depth, MutableString result) {
        Node root = block.root;
        if (root == null) {
            return 1;
        }
        // Each run gets a new scope, so locals never outlive it.
        Scope frame = new Scope(block, args, depth);
        int status = exec(frame, root);
        if (result != null) {
            result.value = frame.result;
        }
        // A return ends as 0 with its value in result, and so does a goto whose label no enclosing
        // sequence holds; -1 for halt, -2 for a stopped run and command statuses pass through.
        return status == DO_RETURN || status == DO_GOTO ? 0 : status;
    }

    /** Appends the text of a mode 1 block, or the return value of a statement block. */
    public final int runCompiled(CompiledBlock block, CommandArgs args, StringBuffer out) {
        if (block.mode == 1) {
            // A mode 1 block gets a fresh scope at depth 0 and its whole text evaluated.
            out.append(evaluate(new Scope(block, args, 0), block.text));
            return 0;
        }
        MutableString result = new MutableString();
        int status = runBlock(block, args, 0, result);
        // Nothing is appended when the block returned no value.
        if (result.value != null) {
            out.append(result.value);
        }
        return status;
    }

    /** A typed "//line": the line runs as code, with identifiers and variables evaluated. */
    public final int runCommand(String line, CommandArgs args, int depth, MutableString result, boolean topLevel) {
        ValueHolder error = new ValueHolder();
        CompiledBlock block = compile(line, null, null, 5, null, 1, error, 0);
        if (block == null) {
            ((CheckError) error.value).report(args);
            return 1;
        }
        return runBlock(block, args, depth, result);
    }

    /** Commands and standalone braces of the code, with their lines; ';' lines are comments. */
    private static Vector items(String code, int line) {
        Vector items = new Vector();
        // Newlines come back as tokens, so each one, those of empty lines included, advances the
        // line count.
        StringTokenizer lines = new StringTokenizer(code, "\n", true);
        while (lines.hasMoreTokens()) {
            String text = lines.nextToken();
            if (text.equals("\n")) {
                line++;
                continue;
            }
            // Tabs and carriage returns become blanks before braces are looked for.
            text = text.replace('\r', ' ').replace('\t', ' ');
            // Lines starting with ';' after any blanks are dropped whole.
            if (text.trim().startsWith(";")) {
                continue;
            }
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                // A brace counts only as a word of its own: at line start or after a blank, and at
                // line end or before a blank or another brace. Example: "if (%a) { echo hi }"
                // gives the items "if (%a)", OPEN, "echo hi", CLOSE, while "{x" stays inside
                // command text.
                boolean brace = i < text.length() && (text.charAt(i) == '{' || text.charAt(i) == '}')
                        && (i == 0 || text.charAt(i - 1) == ' ') && (i + 1 == text.length() || " {}".indexOf(text.charAt(i + 1)) != -1);
                if (brace || i == text.length()) {
                    // Text between braces is trimmed and dropped when empty, so "{ }" gives just
                    // OPEN and CLOSE.
                    String part = StringUtil.trimSpaces(text.substring(start, i));
                    if (part.length() > 0) {
                        items.addElement(new Node(CMD, part, line));
                    }
                    if (brace) {
                        items.addElement(new Node(text.charAt(i) == '{' ? OPEN : CLOSE, null, line));
                    }
                    start = i + 1;
                }
            }
        }
        return items;
    }

    /** Builds the statement tree from the items; the first error is kept with its line. */
    private static final class Parser {
        Vector items;
        /**
         * Index of the next item to parse.
         */
        int pos = 0;
        /**
         * While nesting depth, used to reject break and continue outside a loop.
         */
        int loops = 0;
        /**
         * Line of the last statement begun, used for errors found at the end.
         */
        int line = 1;
        String error;
        int errorLine;
        /**
         * Label names in lower case, shared with the inline parsers of the same block.
         */
        Hashtable labels = new Hashtable();
        /**
         * Every goto node, checked against labels once parsing ends.
         */
        Vector gotos = new Vector();

        Parser(Vector items) {
            this.items = items;
        }

        void fail(String message, int at) {
            // Later failures are ignored so the first error and its line survive.
            if (this.error == null) {
                this.error = message;
                this.errorLine = at;
            }
        }

        Node peek() {
            return this.pos < this.items.size() ? (Node) this.items.elementAt(this.pos) : null;
        }

        void push(String text) {
            // The new item goes in at pos, so it is the next one parsed; it takes the current
            // line.
            this.items.insertElementAt(new Node(CMD, text, this.line), this.pos);
        }

        Node sequence(boolean block) {
            // With block true, inside braces, running out of items is an error and the closing
            // brace ends the sequence and is consumed.
            Node seq = new Node(SEQ, null, this.line);
            seq.list = new Vector();
            while (this.error == null) {
                Node next = peek();
                if (next == null) {
                    if (block) {
                        fail(Lang.getStringOrEmpty("script.errNoClose"), this.line);
                    }
                    break;
                }
                if (next.type == CLOSE) {
                    // At top level a '}' with no '{' is an error; it is still consumed.
                    if (!block) {
                        fail(Lang.getStringOrEmpty("script.errClose"), next.line);
                    }
                    this.pos++;
                    break;
                }
                // Each pass either consumes an item or sets error, so the loop always ends.
                seq.list.addElement(statement());
            }
            return seq;
        }

        /** A body on the same line (with its '|' parts) or the next statement. */
        Node body(String text) {
            // Inline text gets its own parser over one item, so its '|' parts split there; loop
            // depth, labels and gotos are shared so break, continue and goto checks still apply.
            if (text.length() > 0) {
                Parser inline = new Parser(new Vector());
                inline.items.addElement(new Node(CMD, text, this.line));
                inline.loops = this.loops;
                inline.labels = this.labels;
                inline.gotos = this.gotos;
                Node seq = inline.sequence(false);
                // Only the first error of the inline parser carries over.
                fail(inline.error, inline.errorLine);
                return seq;
            }
            // A condition with nothing after it at the end of the code is an error and gets an
            // empty body.
            if (peek() == null) {
                fail(Lang.getStringOrEmpty("script.errNoCommand"), this.line);
                return new Node(SEQ, null, this.line);
            }
            return statement();
        }

        Node statement() {
            // pos moves past the item first, so any recursion starts at the next one.
            Node item = (Node) this.items.elementAt(this.pos++);
            this.line = item.line;
            if (item.type == OPEN) {
                return sequence(true);
            }
            String text = item.text;
            // Leading slashes are dropped, so "//echo" and "echo" parse alike.
            while (text.startsWith("/")) {
                text = text.substring(1);
            }
            int space = text.indexOf(' ');
            // The first word, lower-cased, picks the statement kind; "if" and "while" must be
            // followed by a blank, since "if(" stays one word and parses as a command.
            String word = (space == -1 ? text : text.substring(0, space)).toLowerCase();
            String rest = space == -1 ? "" : StringUtil.trimSpaces(text.substring(space + 1));
            // ":name rest" records the label in lower case and pushes rest back as the next
            // statement, so a label can share its line with a command.
            if (text.startsWith(":")) {
                this.labels.put(word.substring(1), word);
                if (rest.length() > 0) {
                    push(rest);
                }
                return new Node(LABEL, word.substring(1), item.line);
            }
            if (word.equals("if") || word.equals("while")) {
                Node node = new Node(word.equals("if") ? IF : WHILE, null, item.line);
                // The condition must open with '(' and close with its matching ')' inside the
                // text; close returns the text length when nothing matches, which is an error
                // here.
                int end = rest.startsWith("(") ? close(rest, 0) : -1;
                if (end == -1 || end >= rest.length()) {
                    fail(Lang.getStringOrEmpty("script.errCondition"), item.line);
                    return node;
                }
                node.text = rest.substring(1, end);
                rest = StringUtil.trimSpaces(rest.substring(end + 1));
                if (node.type == IF) {
                    // Example: "if (%x > 1) echo big else echo small" gives the condition "%x >
                    // 1"; "else echo small" is pushed back and the body is "echo big". That else
                    // is then the next item, and its rest becomes the else branch.
                    int split = findWord(rest, "else");
                    if (split != -1) {
                        push(rest.substring(split));
                        rest = StringUtil.trimSpaces(rest.substring(0, split));
                    }
                    node.body = body(rest);
                    Node next = peek();
                    // A blank is appended so a bare "else" or "elseif" also matches the prefixes
                    // below.
                    String nextWord = next != null && next.type == CMD ? next.text.toLowerCase() + " " : "";
                    if (nextWord.startsWith("elseif ") || nextWord.startsWith("elseif(")) {
                        // "elseif (c) ..." is rewritten as "if (c) ..." and parsed as a nested IF
                        // in the else branch, which builds the chain.
                        next.text = "if " + next.text.substring(6);
                        node.other = statement();
                    } else if (nextWord.startsWith("else ")) {
                        this.pos++;
                        this.line = next.line;
                        // An else with nothing after it on its line takes the next statement, such
                        // as a braced block.
                        node.other = body(StringUtil.trimSpaces(next.text.substring(4)));
                    }
                } else {
                    // The loop depth is raised only while the body is parsed.
                    this.loops++;
                    node.body = body(rest);
                    this.loops--;
                }
                return node;
            }
            if (word.equals("else") || word.equals("elseif")) {
                // An else that follows no if body is an error; the item is still returned as a
                // command.
                fail(Lang.getStringOrEmpty("script.errElse"), item.line);
            } else if (word.equals("goto")) {
                Node jump = new Node(GOTO, rest, item.line);
                // The target is kept as written and checked in compile.
                this.gotos.addElement(jump);
                return jump;
            } else if (word.equals("break") || word.equals("continue")) {
                // break or continue outside any while body is an error found when compiling.
                if (this.loops == 0) {
                    fail(Lang.formatOne("script.errLoop", word), item.line);
                }
                return new Node(word.equals("break") ? BREAK : CONTINUE, null, item.line);
            }
            // A '|' standing as a word of its own outside parentheses splits the line, and the
            // rest is pushed back as the next statement.
            int pipe = findWord(text, "|");
            if (pipe != -1) {
                push(StringUtil.trimSpaces(text.substring(pipe + 1)));
                text = StringUtil.trimSpaces(text.substring(0, pipe));
            }
            return new Node(CMD, text, item.line);
        }
    }

    /** Index of the matching ')' for the '(' at start, or the text length. */
    private static int close(String text, int start) {
        // Example: close("(a(b))c", 0) is 5. With no match the text length comes back, which
        // callers check.
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                depth++;
            } else if (text.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return text.length();
    }

    /** Index of a word of its own (case ignored) outside parentheses, or -1. */
    private static int findWord(String text, String word) {
        // Example: findWord("echo x else y", "else") is 7; "elsewhere" and "(a else b)" give -1,
        // as the word must stand alone and outside parentheses.
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && (i == 0 || text.charAt(i - 1) == ' ') && text.regionMatches(true, i, word, 0, word.length())
                    && (i + word.length() == text.length() || text.charAt(i + word.length()) == ' ')) {
                return i;
            }
        }
        return -1;
    }

    private int exec(Scope frame, Node node) {
        // Checked before every node, so stopAll ends a run at its next statement, inside loops
        // too.
        if (frame.stops != this.stopCount) {
            return -2;
        }
        switch (node.type) {
        case SEQ:
            for (int i = 0; i < node.list.size(); i++) {
                int status = exec(frame, (Node) node.list.elementAt(i));
                // A goto is resolved in this sequence only: if a label of that name is here,
                // running resumes after it; otherwise DO_GOTO goes up to the enclosing sequence,
                // out of loops too, to be tried there.
                if (status == DO_GOTO) {
                    for (int j = 0; j < node.list.size(); j++) {
                        Node label = (Node) node.list.elementAt(j);
                        if (label.type == LABEL && label.text.equalsIgnoreCase(frame.label)) {
                            // i becomes the label's index and the for loop's increment moves on to
                            // the statement after it; a label earlier in the list makes a backward
                            // jump.
                            i = j;
                            status = 0;
                            break;
                        }
                    }
                }
                // Any non-zero status, a command's 1 included, ends the sequence and goes up.
                if (status != 0) {
                    return status;
                }
            }
            return 0;
        case IF:
            // IF returns whatever its chosen branch returns, so loop control and returns pass out
            // through it.
            if (condition(frame, node.text)) {
                return exec(frame, node.body);
            }
            return node.other != null ? exec(frame, node.other) : 0;
        case WHILE:
            // The condition is evaluated again before each round.
            while (condition(frame, node.text)) {
                int status = exec(frame, node.body);
                // DO_BREAK ends only this loop and DO_CONTINUE starts the next round; other
                // non-zero statuses leave the loop and go up.
                if (status == DO_BREAK) {
                    break;
                }
                if (status != 0 && status != DO_CONTINUE) {
                    return status;
                }
            }
            // A loop that ends after stopAll returns -2 instead of 0.
            return frame.stops != this.stopCount ? -2 : 0;
        case GOTO:
            // The label is stored in the scope for the sequence search.
            frame.label = node.text;
            return DO_GOTO;
        case BREAK:
            return DO_BREAK;
        case CONTINUE:
            return DO_CONTINUE;
        case CMD:
            return command(frame, node.text);
        // LABEL nodes do nothing when reached.
        default:
            return 0;
        }
    }

    /** One command: var, return, halt, %x = value, or an alias or a command of the session. */
    private int command(Scope frame, String text) {
        // name keeps its case for the alias and session lookups; lower is used for the built-in
        // words.
        int space = text.indexOf(' ');
        String name = space == -1 ? text : text.substring(0, space);
        String rest = space == -1 ? "" : StringUtil.trimSpaces(text.substring(space + 1));
        String lower = name.toLowerCase();
        if (lower.equals("var")) {
            // Example: "var %a = 1 + 2, %b x" makes the local %a "3" and %b "x"; a bad name stops
            // with an error message and status 1, keeping the locals made before it.
            Vector parts = split(rest, ',');
            for (int i = 0; i < parts.size(); i++) {
                String part = (String) parts.elementAt(i);
                int at = part.indexOf(' ');
                String var = at == -1 ? part : part.substring(0, at);
                if (!NameChecks.isVariable(var)) {
                    frame.args.parent.sendMessage(Lang.formatOne("script.errVarName", var), frame.args);
                    return 1;
                }
                // Each local replaces an earlier one of the same name in this scope; the value is
                // evaluated now.
                frame.locals.put(var.toLowerCase(), new ValueLookup(var, assigned(frame, at == -1 ? "" : StringUtil.trimSpaces(part.substring(at + 1)))));
            }
            return 0;
        }
        if (lower.equals("return")) {
            // The value is evaluated text, handed back through runBlock's result.
            frame.result = evaluate(frame, rest);
            return DO_RETURN;
        }
        if (lower.equals("halt")) {
            // -1 goes up unchanged and ends the run.
            return -1;
        }
        // The right side is evaluated and the added '=' makes setVariable compute arithmetic; a
        // local is updated when one exists, else a global. Example: "%n = %n + 1" with %n "4"
        // stores "5".
        if (NameChecks.isVariable(name) && rest.startsWith("=")) {
            return setVariable(frame, name, "=" + evaluate(frame, StringUtil.trimSpaces(rest.substring(1))), 0, 0) == null ? 0 : 1;
        }
        // Bracket groups are expanded before the words are evaluated.
        rest = brackets(frame, rest);
        // Example: "set -u5 %a $+ b 1" gives "-u5 %ab 1": flags and the name stay as written, $+
        // glues name parts, and only the value is evaluated. unset takes every following word as a
        // name.
        if (lower.equals("set") || lower.equals("unset") || lower.equals("inc") || lower.equals("dec")) {
            // flags and variable names stay as written, joined where $+ stands
            Vector words = words(rest);
            StringBuffer out = new StringBuffer();
            int i = 0;
            while (i < words.size() && ((String) words.elementAt(i)).startsWith("-")) {
                out.append(words.elementAt(i++)).append(' ');
            }
            do {
                String var = i < words.size() ? (String) words.elementAt(i++) : "";
                while (i + 1 < words.size() && words.elementAt(i).equals("$+")) {
                    var += (String) words.elementAt(i + 1);
                    i += 2;
                }
                out.append(var).append(' ');
            } while (lower.equals("unset") && i < words.size());
            StringBuffer value = new StringBuffer();
            while (i < words.size()) {
                value.append(words.elementAt(i++)).append(' ');
            }
            rest = StringUtil.trimSpaces(out.append(join(frame, words(value.toString()))).toString());
        } else {
            // Other commands get all their words evaluated.
            rest = join(frame, words(rest));
        }
        // An alias, searched from the scope's file first, takes precedence over a session command
        // of the same name.
        Alias alias = findAlias(frame, name, true);
        if (alias != null) {
            // The alias gets the evaluated text as its arguments, parsed against the alias, and
            // this scope as data; depth grows by one per call.
            CommandArgs args = new CommandArgs(frame.args.parent, frame.args.owner, frame.args.listener, rest, frame.args.getFlags());
            args.parse(alias);
            args.data = frame;
            return alias.runAt(args, frame.depth + 1, null, false);
        }
        IrcSession session = frame.args.parent;
        // Session commands also get this scope and depth + 1.
        int status = session.sendCommand(frame.args.owner, frame.args.listener, name, rest, frame.depth + 1, null, frame, frame.args.getFlags());
        // Status 1 from a name the session does not list gives the unknown-command message; for
        // listed commands the 1 goes up without a message.
        if (status == 1 && !isCommand(session, name)) {
            session.sendMessage(Lang.formatOne("irc.errCommand", name), frame.args);
        }
        return status;
    }

    private static boolean isCommand(IrcSession session, String name) {
        // Names match ignoring case; any name starting with "timer" also counts as a command.
        Vector commands = session.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getCeObject().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return name.toLowerCase().startsWith("timer");
    }

    /** The value after "=" is computed, otherwise it is the evaluated text. */
    private String assigned(Scope frame, String text) {
        if (text.startsWith("=")) {
            return compute(evaluate(frame, StringUtil.trimSpaces(text.substring(1))));
        }
        return evaluate(frame, text);
    }

    /** Arithmetic text ("1 + 2") gives its result; any other text stays as it is. */
    private static String compute(String text) {
        if (text.length() > 1 && text.matches("[-+*/%^().\\s0-9]+") && text.trim().substring(1).matches(".*[-+*/%^].*")) {
            Double value = StringUtil.evaluate(text, new MutableString());
            if (value != null) {
                return num(value.doubleValue());
            }
        }
        return text;
    }

    /** Replaces each "[ ... ]" (words of their own) by its evaluated content, innermost first. */
    private String brackets(Scope frame, String text) {
        while (true) {
            int open = -1;
            int close = -1;
            int depth = 0;
            // Brackets count only as words of their own; the scan finds the first outermost pair.
            for (int i = 0; i < text.length() && close == -1; i++) {
                char c = text.charAt(i);
                if ((c == '[' || c == ']') && (i == 0 || text.charAt(i - 1) == ' ') && (i + 1 == text.length() || text.charAt(i + 1) == ' ')) {
                    if (c == '[' && depth++ == 0) {
                        open = i;
                    } else if (c == ']' && depth > 0 && --depth == 0) {
                        close = i;
                    }
                }
            }
            // With no complete pair left the text is final, and a lone '[' stays as written.
            if (close == -1) {
                return text;
            }
            // evaluate expands pairs nested inside first; the result then replaces the pair and
            // the scan starts over. Example: "echo [ %a ] x" with %a "1" gives "echo 1 x".
            String inner = evaluate(frame, text.substring(open + 1, close));
            text = text.substring(0, open) + inner + text.substring(close + 1);
        }
    }

    private String evaluate(Scope frame, String text) {
        // Brackets first, then words, then each word's value joined.
        return join(frame, words(brackets(frame, text)));
    }

    /** Words split at blanks; "$name(...)" keeps its arguments together. */
    private static Vector words(String text) {
        Vector words = new Vector();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ' ') {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && text.charAt(i) != ' ') {
                // Inside a word that starts with '$', a '(' jumps to its matching ')', so blanks
                // in the arguments do not split the word. Example: "echo $left(a b, 1) x" gives
                // "echo", "$left(a b, 1)" and "x".
                if (text.charAt(i) == '(' && text.charAt(start) == '$') {
                    i = close(text, i);
                }
                i++;
            }
            // When no ')' matches, the word runs to the end of the text.
            words.addElement(text.substring(start, Math.min(i, text.length())));
        }
        return words;
    }

    /** Evaluated words joined by blanks; $+ joins its neighbours and empty values drop out. */
    private String join(Scope frame, Vector words) {
        StringBuffer out = new StringBuffer();
        boolean glue = false;
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            // "$+" alone or with text after it, but not "$+(" which is the $+ identifier, glues
            // the next value on without a blank. Example: "a $+ b" and "a $+b" both give "ab".
            if (word.startsWith("$+") && (word.length() == 2 || word.charAt(2) != '(')) {
                // a $+ with nothing before it stays for an outer evaluation to join
                glue = out.length() > 0;
                if (!glue) {
                    out.append("$+");
                }
                if (word.length() == 2) {
                    continue;
                }
                word = word.substring(2);
            }
            String value = word(frame, word);
            // Empty values are dropped with their blank, so "a %none b" gives "a b" when %none is
            // unset.
            if (value.length() > 0) {
                if (out.length() > 0 && !glue) {
                    out.append(' ');
                }
                out.append(value);
                glue = false;
            }
        }
        // A $+ left at the end is kept as " $+" for an outer join.
        return glue ? out.append(" $+").toString() : out.toString();
    }

    /** One word: "#", %variable, $N parameters or $identifier, with any text after it. */
    private String word(Scope frame, String word) {
        if (word.equals("#")) {
            // "#" is the current channel name, or empty.
            String channel = frame.args.getCeName();
            return channel == null ? "" : channel;
        }
        // Plain words and one-character words pass through unevaluated.
        if (word.length() < 2 || word.charAt(0) != '%' && word.charAt(0) != '$') {
            return word;
        }
        if (word.charAt(0) == '%') {
            int end = nameEnd(word, 1);
            // Text after the name is kept: "%a," with %a "1" gives "1,". A '%' followed by no name
            // character stays as written.
            return end == 1 ? word : read(frame, word.substring(0, end)) + word.substring(end);
        }
        // $N forms: "$2" one parameter, "$2-" all from the second, "$2-3" a range; text after them
        // stays, as in "$1.".
        if (Character.isDigit(word.charAt(1))) {
            int end = 1;
            while (end < word.length() && Character.isDigit(word.charAt(end))) {
                end++;
            }
            int first = Integer.parseInt(word.substring(1, end));
            int last = first;
            if (end < word.length() && word.charAt(end) == '-') {
                int from = ++end;
                while (end < word.length() && Character.isDigit(word.charAt(end))) {
                    end++;
                }
                // "$2-" has no end number and takes every parameter from the second on.
                last = end > from ? Integer.parseInt(word.substring(from, end)) : Integer.MAX_VALUE;
            }
            return param(frame.args, first, last) + word.substring(end);
        }
        // "$+" is a name of its own; other names are letters, digits and '_'.
        int end = word.charAt(1) == '+' ? 2 : nameEnd(word, 1);
        String name = word.substring(1, end).toLowerCase();
        String[] args = null;
        if (end < word.length() && word.charAt(end) == '(') {
            // Arguments are split at commas outside parentheses and passed raw; call decides
            // whether to evaluate them.
            int stop = close(word, end);
            Vector parts = split(word.substring(end + 1, stop), ',');
            args = new String[parts.size()];
            parts.copyInto(args);
            end = Math.min(stop + 1, word.length());
        }
        String property = null;
        // A dot followed by a letter after the name or arguments starts a property; otherwise the
        // dot stays as trailing text.
        if (end + 1 < word.length() && word.charAt(end) == '.' && Character.isLetter(word.charAt(end + 1))) {
            int stop = nameEnd(word, end + 1);
            property = word.substring(end + 1, stop).toLowerCase();
            end = stop;
        }
        // A '$' followed by no name and no arguments is returned unchanged, as with "$-" or "$!".
        if (end == 1 && args == null) {
            return word;
        }
        return call(frame, name, args, property) + word.substring(end);
    }

    /** $0 is the number of parameters; $N, $N- and $N-M give them, or "". */
    private static String param(CommandArgs args, int first, int last) {
        // Example: with parameters "a b c", $0 gives "3", $2 "b", $2- and $2-9 "b c", while $4 and
        // $3-2 give "".
        int count = args.getTokenCount();
        if (first == 0) {
            return Integer.toString(count);
        }
        if (first > count || last < first) {
            return "";
        }
        return last >= count ? args.getTokenRest(first - 1) : args.getTokenRange(first - 1, last - 1);
    }

    /** A variable read: one marked -z counts down and goes at zero. */
    private String read(Scope frame, String name) {
        ValueLookup v = lookupValue(frame, name);
        if (v == null) {
            return "";
        }
        String value = v.getValue();
        // Flag 1 counts down on reads, and the value returned is the one before counting. Example:
        // "3" is returned and "2" stored; reading "1" returns "1" and removes the variable.
        if ((v.flags & 1) == 1 && isNum(value)) {
            if (dbl(value) - 1 <= 0) {
                removeValue(frame, v);
            } else {
                v.value = num(dbl(value) - 1);
                this.variableModel.updateRow(v);
            }
        }
        return value;
    }

    /** Split at the separator outside parentheses, each part trimmed of blanks. */
    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int depth = 0;
        int start = 0;
        // The end of the text acts as one more separator, so the last part is always added and
        // empty text gives one empty part. Example: "a, $f(b, c), d" gives "a", "$f(b, c)" and
        // "d".
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : separator;
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == separator && depth <= 0) {
                parts.addElement(StringUtil.trimSpaces(text.substring(start, i)));
                start = i + 1;
            }
        }
        return parts;
    }

    // ---- conditions

    private boolean condition(Scope frame, String text) {
        // at is a one-element array so the parsing position is shared through the recursive calls.
        int[] at = {0};
        return or(frame, text, at);
    }

    private boolean or(Scope frame, String text, int[] at) {
        boolean value = and(frame, text, at);
        while (skip(text, at, "||")) {
            // && binds tighter than ||; the right side is always evaluated since the call comes
            // before the ||, so identifiers in it run even when the left side was true.
            value = and(frame, text, at) || value;
        }
        return value;
    }

    private boolean and(Scope frame, String text, int[] at) {
        boolean value = unary(frame, text, at);
        while (skip(text, at, "&&")) {
            // Likewise both sides of && are always evaluated.
            value = unary(frame, text, at) && value;
        }
        return value;
    }

    private static boolean skip(String text, int[] at, String token) {
        // Blanks before the token are skipped even when the token is absent.
        while (at[0] < text.length() && text.charAt(at[0]) == ' ') {
            at[0]++;
        }
        if (text.startsWith(token, at[0])) {
            at[0] += token.length();
            return true;
        }
        return false;
    }

    private static final String[] OPERATORS = {"==", "!=", "<=", ">=", "<", ">", "isnum"};

    private boolean unary(Scope frame, String text, int[] at) {
        // A '!' negates what follows, unless it begins "!=".
        if (skip(text, at, "!") && !text.startsWith("=", at[0])) {
            return !unary(frame, text, at);
        }
        // A group in parentheses is a sub-condition parsed from its own text.
        if (at[0] < text.length() && text.charAt(at[0]) == '(') {
            int end = close(text, at[0]);
            boolean value = condition(frame, text.substring(at[0] + 1, Math.min(end, text.length())));
            at[0] = end + 1;
            return value;
        }
        // The left operand runs up to the next operator, && or ||.
        String left = evaluate(frame, operand(text, at));
        // The two-character operators are tried before '<' and '>', so "<=" is not read as "<"
        // then "="; the index picks the result from the array below.
        for (int i = 0; i < OPERATORS.length; i++) {
            if (skip(text, at, OPERATORS[i])) {
                // "x isnum" needs no right side.
                if (i == 6) {
                    return isNum(left);
                }
                String right = evaluate(frame, operand(text, at));
                // Numbers compare by value and other text ignoring case. Example: "10 > 9" is true
                // by value, while "abc < abd" compares as text.
                int order = isNum(left) && isNum(right) ? Double.compare(dbl(left), dbl(right)) : left.compareToIgnoreCase(right);
                return new boolean[] {order == 0, order != 0, order <= 0, order >= 0, order < 0, order > 0}[i];
            }
        }
        // Without an operator the value is true unless it is empty, "0", "$false" or "$null".
        return !(left.length() == 0 || left.equals("0") || left.equalsIgnoreCase("$false") || left.equalsIgnoreCase("$null"));
    }

    /** Text up to an operator, && or || outside parentheses. */
    private static String operand(String text, int[] at) {
        // Stops at && or ||, at '=', '<' or '>', at "!=", or at an "isnum" word after a blank, all
        // outside parentheses. Example: in "%a == 1 && %b" the first operand is "%a".
        int start = at[0];
        int depth = 0;
        for (; at[0] < text.length(); at[0]++) {
            char c = text.charAt(at[0]);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth > 0) {
                continue;
            }
            if (text.startsWith("&&", at[0]) || text.startsWith("||", at[0]) || "=<>".indexOf(c) != -1 || text.startsWith("!=", at[0])
                    || at[0] > start && text.charAt(at[0] - 1) == ' ' && findWord(text.substring(at[0]), "isnum") == 0) {
                break;
            }
        }
        return StringUtil.trimSpaces(text.substring(start, at[0]));
    }

    // ---- identifiers

    private static final Object UNKNOWN = new Object();

    /** $iif, $eval, $( ) and $var read their arguments unevaluated. */
    private String call(Scope frame, String name, String[] raw, String property) {
        String[] args = raw;
        // $iif, $eval, $() and $var get raw arguments, so only the branch $iif picks is ever
        // evaluated.
        if (raw != null && !name.equals("iif") && !name.equals("eval") && !name.equals("") && !name.equals("var")) {
            args = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                args[i] = evaluate(frame, raw[i]);
            }
        }
        Object value;
        try {
            // A runtime exception from an identifier, such as bad digits in $base, gives empty
            // text; the stack trace is printed only in verbose mode.
            value = identifier(frame, name, args == null ? new String[0] : args, property);
        } catch (RuntimeException e) {
            if (Log.verbose) {
                e.printStackTrace();
            }
            value = "";
        }
        // A name that is not built in runs an alias as an identifier with the evaluated arguments
        // as $1 onward; its return value is the result, and with no such alias the result is "".
        if (value == UNKNOWN) {
            Alias alias = findAlias(frame, name, true);
            if (alias == null) {
                return "";
            }
            MutableString result = new MutableString();
            IdentifierArgs callArgs = new IdentifierArgs(frame.args, args == null ? new String[0] : args);
            callArgs.data = frame;
            alias.runAt(callArgs, frame.depth + 1, result, false);
            value = result.value == null ? "" : result.value;
        }
        // Only these name.property pairs keep their value; for any other pair ".len" gives the
        // value's length and other properties give "". Example: $upper(ab).len gives "2", and
        // $upper(ab).x gives "".
        if (property != null && " cos.deg sin.deg tan.deg acos.deg asin.deg atan.deg bytes.suf color.hex isalias.fname isalias.alias var.value dccport.first dccport.last dccport.count ".indexOf(" " + name + "." + property + " ") == -1) {
            value = property.equals("len") ? Integer.toString(((String) value).length()) : "";
        }
        return (String) value;
    }

    private static String arg(String[] args, int index) {
        return index < args.length ? args[index] : "";
    }

    private static boolean isNum(String text) {
        // Examples: "12", " -3." and ".5" pass; "1e3", "0x1" and "" fail.
        return text != null && text.trim().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)");
    }

    private static double dbl(String text) {
        // Text that is not a number counts as 0.
        return isNum(text) ? Double.parseDouble(text.trim()) : 0;
    }

    private static long lng(String text) {
        // The cast drops any fraction toward zero, so "-2.7" gives -2.
        return (long) dbl(text);
    }

    /** Up to six decimals, trailing zeros dropped. */
    private static String num(double value) {
        // Not-a-number and infinity become empty text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        // Rounded half up to six places, then trailing zeros dropped: 2.5 gives "2.5", 1/3 gives
        // "0.333333", 10 gives "10".
        return new BigDecimal(value).setScale(6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String bool(boolean value) {
        // These are the tokens unary reads: "$false" is false and "$true" true.
        return value ? "$true" : "$false";
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private Object identifier(Scope frame, String name, String[] a, String property) {
        // s is the session of the run; a is never null, and missing arguments read as "".
        IrcSession s = frame.args.parent;
        String a0 = arg(a, 0);
        boolean degrees = "deg".equals(property);
        switch (name) {
        case "true":
        case "false":
            // Gives the literal text "$true" or "$false".
            return "$" + name;
        case "null":
            return "";
        case "cr":
            return "\r";
        case "lf":
            return "\n";
        case "crlf":
            return "\r\n";
        case "+":
            // Joins every argument with no separator.
            return String.join("", a);
        case "":
        case "eval":
            String value = a0;
            // The second argument, evaluated, sets how many passes the first gets, default 1.
            // Example: with %a holding "%b" and %b "x", $eval(%a, 2) gives "x".
            for (int i = a.length > 1 && isNum(evaluate(frame, a[1])) ? (int) lng(evaluate(frame, a[1])) : 1; i > 0; i--) {
                value = evaluate(frame, value);
            }
            return value;
        case "iif":
            // The condition is parsed from the raw first argument; only the chosen branch is
            // evaluated, and a missing else gives "".
            return evaluate(frame, condition(frame, a0) ? arg(a, 1) : arg(a, 2));
        case "var":
            // The mask is used raw. No index or 0 gives the number of matches; index N gives the
            // Nth name in name order, or its value with .value. Example: with %a1 and %a2 set,
            // $var(%a*) gives "2" and $var(%a*, 2) gives "%a2".
            Vector found = matchVariables(frame, a0);
            int n = a.length > 1 ? (int) lng(evaluate(frame, a[1])) : 0;
            if (n <= 0) {
                return Integer.toString(found.size());
            }
            ValueLookup v = n <= found.size() ? (ValueLookup) found.elementAt(n - 1) : null;
            return v == null ? "" : "value".equals(property) ? v.getValue() : v.key;
        case "calc":
            // A null result from StringUtil.evaluate gives "".
            Double result = StringUtil.evaluate(a0, new MutableString());
            return result == null ? "" : num(result.doubleValue());
        case "abs":
            return num(Math.abs(dbl(a0)));
        case "int":
            return Long.toString(lng(a0));
        case "round":
            // The second argument sets the decimal places, rounded half up. Example: $round(1.25,
            // 1) gives "1.3".
            return new BigDecimal(dbl(a0)).setScale((int) lng(arg(a, 1)), BigDecimal.ROUND_HALF_UP).toPlainString();
        case "sqrt":
            return num(Math.sqrt(dbl(a0)));
        case "log":
            return num(Math.log(dbl(a0)));
        case "cos":
            // With .deg the angle is read in degrees.
            return num(Math.cos(degrees ? Math.toRadians(dbl(a0)) : dbl(a0)));
        case "sin":
            return num(Math.sin(degrees ? Math.toRadians(dbl(a0)) : dbl(a0)));
        case "tan":
            return num(Math.tan(degrees ? Math.toRadians(dbl(a0)) : dbl(a0)));
        case "acos":
            // With .deg the result comes out in degrees.
            return num(degrees ? Math.toDegrees(Math.acos(dbl(a0))) : Math.acos(dbl(a0)));
        case "asin":
            return num(degrees ? Math.toDegrees(Math.asin(dbl(a0))) : Math.asin(dbl(a0)));
        case "atan":
            return num(degrees ? Math.toDegrees(Math.atan(dbl(a0))) : Math.atan(dbl(a0)));
        case "and":
            // Bitwise on whole numbers; fractions are dropped first.
            return Long.toString(lng(a0) & lng(arg(a, 1)));
        case "or":
            return Long.toString(lng(a0) | lng(arg(a, 1)));
        case "xor":
            return Long.toString(lng(a0) ^ lng(arg(a, 1)));
        case "not":
            // Complement within 32 bits: $not(0) gives "4294967295".
            return Long.toString(~lng(a0) & 0xFFFFFFFFL);
        case "biton":
            // Bits count from 1, and the shift binds looser than '-': $biton(0, 3) gives "4", and
            // $isbit(4, 3) is $true.
            return Long.toString(lng(a0) | 1L << lng(arg(a, 1)) - 1);
        case "bitoff":
            return Long.toString(lng(a0) & ~(1L << lng(arg(a, 1)) - 1));
        case "isbit":
            return bool((lng(a0) & 1L << lng(arg(a, 1)) - 1) != 0);
        case "asc":
            // The code of the first character; empty text gives "".
            return a0.length() == 0 ? "" : Integer.toString(a0.charAt(0));
        case "chr":
            return String.valueOf((char) lng(a0));
        case "base":
            return base(a0, (int) lng(arg(a, 1)), (int) lng(arg(a, 2)), (int) lng(arg(a, 3)));
        case "bytes":
            return bytes(dbl(a0), arg(a, 1), "suf".equals(property));
        case "len":
            return Integer.toString(a0.length());
        case "lower":
            return a0.toLowerCase();
        case "upper":
            return a0.toUpperCase();
        case "islower":
            return bool(a0.equals(a0.toLowerCase()));
        case "isupper":
            return bool(a0.equals(a0.toUpperCase()));
        case "str":
            // A null result from StringUtil.repeat gives "".
            return StringUtil.repeat(a0, (int) lng(arg(a, 1))) == null ? "" : StringUtil.repeat(a0, (int) lng(arg(a, 1)));
        case "left":
            n = (int) lng(arg(a, 1));
            // Example with "hello": a count of 2 gives "he", and -2 keeps all but the last two,
            // "hel".
            return a0.substring(0, Math.max(0, Math.min(a0.length(), n < 0 ? a0.length() + n : n)));
        case "right":
            n = (int) lng(arg(a, 1));
            // Example: $right(hello, 2) gives "lo", and -2 drops the first two, giving "llo".
            return a0.substring(Math.min(a0.length(), Math.max(0, n < 0 ? -n : a0.length() - n)));
        case "mid":
            int start = (int) lng(arg(a, 1));
            // The start counts from 1, or from the end when negative. Example: $mid(hello, 2, 3)
            // gives "ell" and $mid(hello, -2) gives "lo"; a length of 0 gives the count of
            // characters from the start instead.
            start = Math.max(0, Math.min(a0.length(), start < 0 ? a0.length() + start : start - 1));
            if (a.length < 3) {
                return a0.substring(start);
            }
            n = (int) lng(a[2]);
            if (n == 0) {
                return Integer.toString(a0.length() - start);
            }
            return a0.substring(start, Math.max(start, Math.min(a0.length(), n < 0 ? a0.length() + n : start + n)));
        case "pos":
        case "count":
            int total = 0;
            int found0 = 0;
            // Matches ignore case and do not overlap. $count adds the matches of every further
            // argument: $count(abab, a, b) gives "4".
            for (int k = 1; k < a.length; k++) {
                // $pos looks only at the second argument and returns in the first pass: the
                // 1-based index of the Nth match, N default 1, or with N 0 the count. Example:
                // $pos(abcabc, bc, 2) gives "5".
                n = name.equals("pos") ? (a.length > 2 ? (int) lng(a[2]) : 1) : -1;
                for (int at = 0; a[k].length() > 0 && (at = a0.toLowerCase().indexOf(a[k].toLowerCase(), at)) != -1; at += a[k].length()) {
                    if (++total == n && found0 == 0) {
                        found0 = at + 1;
                    }
                }
                if (name.equals("pos")) {
                    return n == 0 ? Integer.toString(total) : found0 == 0 ? "" : Integer.toString(found0);
                }
            }
            return Integer.toString(total);
        case "remove":
        case "removecs":
        case "replace":
        case "replacecs":
            boolean remove = name.startsWith("remove");
            // Search texts are literal; the "cs" forms match case.
            int flags = name.endsWith("cs") ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            // $remove drops each further argument; $replace takes them in pairs, search then
            // replacement. Example: $replace(aXbx, x, -) gives "a-b-". Empty search texts are
            // skipped.
            for (int k = 1; k < a.length - (remove ? 0 : 1); k += remove ? 1 : 2) {
                if (a[k].length() > 0) {
                    a0 = Pattern.compile(Pattern.quote(a[k]), flags).matcher(a0).replaceAll(remove ? "" : Matcher.quoteReplacement(a[k + 1]));
                }
            }
            return a0;
        case "ord":
            int tail = (int) (Math.abs(lng(a0)) % 100);
            // Example: $ord(12) gives "12th", $ord(22) "22nd" and $ord(101) "101st".
            return lng(a0) + (tail >= 11 && tail <= 13 ? "th" : new String[] {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"}[tail % 10]);
        case "rand":
            String b = arg(a, 1);
            if (isNum(a0) && isNum(b)) {
                // For numbers the step comes from the most decimals among the two bounds, and
                // every step between them, ends included, is equally likely. Example: $rand(0.5,
                // 1) gives one of 0.5, 0.6, ..., 1.0.
                int places = Math.max(a0.indexOf('.') == -1 ? 0 : a0.length() - a0.indexOf('.') - 1, b.indexOf('.') == -1 ? 0 : b.length() - b.indexOf('.') - 1);
                double low = Math.min(dbl(a0), dbl(b));
                double range = Math.abs(dbl(b) - dbl(a0)) * Math.pow(10, places);
                return new BigDecimal(low + this.random.nextInt((int) Math.round(range) + 1) / Math.pow(10, places)).setScale(places, BigDecimal.ROUND_HALF_UP).toPlainString();
            }
            // Otherwise a character between the first characters of the two, ends included:
            // $rand(a, c) gives a, b or c.
            return a0.length() == 0 || b.length() == 0 ? "" : String.valueOf((char) (Math.min(a0.charAt(0), b.charAt(0)) + this.random.nextInt(Math.abs(b.charAt(0) - a0.charAt(0)) + 1)));
        case "longip":
            if (a0.indexOf('.') == -1) {
                // A plain number is turned into dotted form by StringUtil.formatIp.
                return isNum(a0) ? StringUtil.formatIp(lng(a0)) : "";
            }
            String[] parts = a0.split("\\.");
            long ip = 0;
            for (int k = 0; k < parts.length; k++) {
                int part = Integer.parseInt(parts[k]);
                ip = part < 0 || part > 255 || parts.length != 4 ? -1 : ip < 0 ? ip : ip * 256 + part;
            }
            return ip < 0 ? "" : Long.toString(ip);
        case "md5":
            return Md5Digest.md5Hex(a0, "UTF-8");
        case "hash":
            int bits = a.length > 1 ? (int) lng(a[1]) : 32;
            // String.hashCode taken as an unsigned 32-bit number, then cut to its lowest bits when
            // a width from 1 to 31 is given.
            return Long.toString(a0.hashCode() & 0xFFFFFFFFL & (bits > 0 && bits < 32 ? (1L << bits) - 1 : 0xFFFFFFFFL));
        case "encode":
        case "decode":
            // An 'm' in the second argument picks Base64, otherwise UU encoding through UUCodec.
            boolean mime = arg(a, 1).indexOf('m') != -1;
            if (name.equals("decode")) {
                return mime ? new String(Base64.getMimeDecoder().decode(a0), java.nio.charset.StandardCharsets.UTF_8) : text(UUCodec.decodeString(a0, "UTF-8"));
            }
            Vector lines = new Vector();
            if (mime) {
                lines.addElement(Base64.getEncoder().encodeToString(a0.getBytes(java.nio.charset.StandardCharsets.UTF_8)).getBytes());
            } else {
                UUCodec.encodeString(a0, "UTF-8", lines);
            }
            n = a.length > 2 ? (int) lng(a[2]) : 1;
            // The third argument picks one line of the encoded output, default 1, with 0 giving
            // the line count; Base64 output is always a single line.
            return n == 0 ? Integer.toString(lines.size()) : n <= lines.size() ? new String((byte[]) lines.elementAt(n - 1)) : "";
        case "ansi2mirc":
            return Message.convertAnsiCodes(a0);
        case "isid":
            return bool(frame.isId);
        case "isalias":
            Alias alias = findAlias(frame, a0, true);
            if ("fname".equals(property)) {
                return alias == null || alias.context == null ? "" : text(alias.context.getFilePath());
            }
            // With .fname the path of the alias's file, with .alias its name, otherwise $true or
            // $false.
            return "alias".equals(property) ? (alias == null ? "" : text(alias.name)) : bool(alias != null);
        case "show":
            // $true unless args.getItalicCode() reports true.
            return bool(!frame.args.getItalicCode());
        case "cmdbox":
            // $true when bit 4 of the run's flags is set.
            return bool((frame.args.getFlags() & 4) == 4);
        case "cb":
            String clip;
            try {
                // Any clipboard failure gives "".
                clip = text(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } catch (Exception e) {
                clip = "";
            }
            return lines(clip, a, "\n");
        case "cmdline":
        case "editbox":
            Object owner = frame.args.owner;
            if (name.equals("editbox") && a0.length() > 0) {
                // The window is the last word of the argument: "main" means the main input, a
                // channel name looks up a channel, anything else a query, and a window that is not
                // found gives "".
                String window = a0.substring(a0.lastIndexOf(' ') + 1);
                owner = a0.equalsIgnoreCase("main") ? null : s.isChannelName(window) ? s.findChannel(window) : s.findQuery(window);
                if (owner == null && !a0.equalsIgnoreCase("main")) {
                    return "";
                }
            }
            WindowManager.FrameOwner main = mainFrame();
            String input = main == null ? "" : text(main.getInputText(owner));
            // $cmdline can pick one blank-separated word of the input.
            return name.equals("cmdline") ? lines(input, a, " ") : input;
        case "titlebar":
            return mainFrame() == null ? "" : text(mainFrame().getTitle());
        case "os":
            return System.getProperty("os.name");
        case "version":
            return text(ScriptEngine.class.getPackage().getImplementationVersion());
        case "applet":
            return bool(s.server.hasApplet());
        case "appletparam":
            return text(s.server.getParameter(a0));
        case "emailaddr":
            return text(s.server.emailAddress);
        case "fullname":
            return text(s.server.realName);
        case "me":
            return text(s.nick);
        case "server":
            return text(s.getServerName());
        case "serverip":
            return text(s.getHostAddress());
        case "port":
            return text(s.port);
        case "network":
            return text(s.getNetworkName());
        case "status":
            return text(s.getStatus());
        case "usermode":
            return text(s.getModeString());
        case "prefix":
            return s.prefixChars2 == null ? "" : new String(s.prefixChars2);
        case "chantypes":
            return text(s.chanTypes);
        case "chanmodes":
            return text(s.getChanModes());
        case "modespl":
            return Integer.toString(s.getMaxModes());
        case "host":
            return text(s.getLocalHostName());
        case "ip":
            return s.getLocalAddress() == null ? "" : s.getLocalAddress().getHostAddress();
        case "url":
            return text(s.getDescription());
        case "away":
            return bool(s.isAway());
        case "awaymsg":
            return text(s.getAwayMessage());
        case "awaytime":
        case "awaytimems":
            long since = s.isAway() ? System.currentTimeMillis() - s.getAwayTime() : 0;
            // Time since going away, in seconds or milliseconds, or 0 when not away.
            return Long.toString(name.equals("awaytime") ? since / 1000 : since);
        case "creq":
            return ConnectionConfig.reqModeName(s.settings.chatReqMode);
        case "sreq":
            return ConnectionConfig.reqModeName(s.settings.sendReqMode);
        case "dccignore":
            return bool(!s.settings.ctcpDccUse);
        case "dccport":
            int base = ConnectionHandler.getBasePort();
            int range = ConnectionHandler.getPortRange();
            // The base port; .last the highest port of the range and .count its size.
            return Integer.toString("last".equals(property) ? base + range - 1 : "count".equals(property) ? range : base);
        case "color":
            for (int k = 0; k < IrcDocument.styles.length; k++) {
                IrcDocument.StyleHolder style = IrcDocument.styles[k];
                // Styles match by name or label ignoring case; the result is the style's index, or
                // with .hex its color in hex, the background color for background styles.
                if (a0.equalsIgnoreCase(style.getName()) || a0.equalsIgnoreCase(style.getLabel())) {
                    Color color = style.isBackgroundStyle() ? style.getBackground() : style.getForeground();
                    return "hex".equals(property) ? StringUtil.toHex(color) : Integer.toString(k);
                }
            }
            return "";
        case "rgb":
            // The word's position picks the UIManager key by counting the words before it.
            // Example: "shadow" is found at 5, " face".split(" ") gives two parts, and index 1 is
            // controlShadow.
            int key = " face shadow hilight 3dlight frame text ".indexOf(" " + a0.toLowerCase() + " ");
            Color system = key == -1 ? null : UIManager.getColor(new String[] {"control", "controlShadow", "controlHighlight", "controlLtHighlight", "windowBorder", "controlText"}[" face shadow hilight 3dlight frame text ".substring(0, key).split(" ").length - 1]);
            // Only the 24 color bits are returned, as a decimal number.
            return system == null ? "" : Integer.toString(system.getRGB() & 0xFFFFFF);
        case "nick":
            // $nick, $address and $event are empty unless the run's arguments are an event
            // message.
            return frame.args instanceof IrcMessage ? text(((IrcMessage) frame.args).getSourceName()) : "";
        case "address":
            return frame.args instanceof IrcMessage ? text(((IrcMessage) frame.args).getSourceUser()) : "";
        case "chan":
            return text(frame.args.getCeName());
        case "event":
            return frame.args instanceof IrcMessage ? text(((IrcMessage) frame.args).getNumericName()) : "";
        default:
            return UNKNOWN;
        }
    }

    /** Without argument the text; 0 the number of parts; N the Nth part. */
    private static String lines(String text, String[] a, String separator) {
        // An empty first argument counts as none.
        if (a.length == 0 || a[0].length() == 0) {
            return text;
        }
        Vector parts = new Vector();
        // StringTokenizer skips empty parts, so repeated separators count once. Example: with "a b
        // c" and blanks, $cmdline(2) gives "b" and $cmdline(0) gives "3".
        StringTokenizer tokens = new StringTokenizer(text, separator);
        while (tokens.hasMoreTokens()) {
            parts.addElement(tokens.nextToken());
        }
        int n = (int) lng(a[0]);
        return n == 0 ? Integer.toString(parts.size()) : n <= parts.size() ? (String) parts.elementAt(n - 1) : "";
    }

    /** $base(N, from, to, width): digits of N, with up to six fraction digits. */
    private static String base(String value, int from, int to, int width) {
        String text = value.trim();
        boolean negative = text.startsWith("-");
        int dot = text.indexOf('.');
        String whole = text.substring(negative ? 1 : 0, dot == -1 ? text.length() : dot);
        // The whole part is read in base from, written in base to and padded with zeros to width;
        // the sign is added after padding, so it is not counted. Example: $base(255, 10, 16) gives
        // "FF" and $base(ff, 16, 10, 5) gives "00255".
        StringBuffer out = new StringBuffer(Long.toString(Long.parseLong(whole.length() == 0 ? "0" : whole, from), to));
        while (out.length() < width) {
            out.insert(0, '0');
        }
        double fraction = 0;
        for (int i = dot + 1; dot != -1 && i < text.length(); i++) {
            // Fraction digits are read in base from and summed as a value.
            fraction += Character.digit(text.charAt(i), from) / Math.pow(from, i - dot);
        }
        for (int i = 0; i < 6 && fraction > 0; i++) {
            // Each round multiplies by the target base, takes the whole part as the next digit and
            // keeps the rest, at most six rounds. Example: $base(0.5, 10, 2): 0.5 times 2 is 1,
            // digit 1, nothing left, so "0.1".
            out.append(i == 0 ? "." : "").append(Character.forDigit((int) (fraction *= to), to));
            fraction -= (int) fraction;
        }
        return (negative ? "-" : "") + out.toString().toUpperCase();
    }

    /** $bytes(N, b|k|m|g|t): b groups the digits, no unit picks the largest that fits. */
    private static String bytes(double value, String unit, boolean suffix) {
        // A given unit letter sets the power directly; an unknown letter counts as b.
        int power = unit.length() == 0 ? 0 : Math.max(0, "bkmgt".indexOf(Character.toLowerCase(unit.charAt(0))));
        // With no unit the value is divided by 1024 until it is below 1024 or the power reaches t.
        while (unit.length() == 0 && power < 4 && value >= 1024) {
            value /= 1024;
            power++;
        }
        if (unit.length() > 0) {
            value /= Math.pow(1024, power);
        }
        // A given b unit groups thousands with commas; everything else gets up to two decimals,
        // trailing zeros dropped. Example: $bytes(1536) gives "1.5", $bytes(1234567, b)
        // "1,234,567" and $bytes(2097152, m) "2".
        String text = power == 0 && unit.length() > 0 ? String.format(Locale.US, "%,d", (long) value)
                : new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
        // .suf adds the unit, B for bytes and KB to TB above, so 1536 gives "1.5KB".
        return suffix ? text + (power == 0 ? "B" : "KMGT".charAt(power - 1) + "B") : text;
    }
}
