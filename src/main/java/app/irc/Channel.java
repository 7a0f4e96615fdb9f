package app.irc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;
import javax.swing.event.UndoableEditListener;

import app.Log;
import app.lang.Lang;
import app.ui.UiUtils;
import app.util.MutableChar;

public final class Channel {
    public IrcSession connection;
    public IrcCollator caseMapping;
    public String name;
    public String displayName;
    public IrcDocument document;
    private String foldedName;
    private String pendingMessage = null;
    public boolean pendingSilent = false;
    private boolean namesFresh = true;
    private Date lastReset = new Date();
    public DefaultListModel nickList = new DefaultListModel();
    private Hashtable nickTable = new Hashtable();
    private DefaultListModel banList;
    private DefaultListModel exceptList;
    private DefaultListModel inviteList;
    private Vector activeTimers;
    /**
     * prefixModeChars and prefixSymbols are paired by index: 'o' with '@', 'h' with '%', 'v' with
     * '+'.
     */
    public static final char[] prefixModeChars;
    public static final char[] prefixSymbols;
    public Hashtable channelModes;
    private static Hashtable modeTypes;
    private static Vector modeList;
    public static final String[] modeGroups;

    static {
        prefixModeChars = new char[]{
            'o', 'h', 'v'
        };
        prefixSymbols = new char[]{
            '@', '%', '+'
        };
        modeGroups = new String[]{
            "beI", "k", "l", "imnpstaqr"
        };
    }

    static final class ChannelMode extends IrcSession.ModeEntry {

        public ChannelMode(char mode, String description) {
            super(mode, description);
        }
    }

    /**
     * The task classes below carry arguments to the event thread and hand back the result in their
     * result field. The caller reads it only after the task has run.
     */
    final class ChangeNickTask implements Runnable {

        private String oldNick;
        private String newNick;
        private String userHost;
        public boolean result;

        public ChangeNickTask(String oldNick, String newNick, String userHost) {
            this.oldNick = oldNick;
            this.newNick = newNick;
            this.userHost = userHost;
        }

        public final void run() {
            result = renameNick(oldNick, newNick);
        }

    }

    final class NickModeTask implements Runnable {

        private String nick;
        private char mode;
        private boolean adding;
        private MutableChar listener;
        public boolean result;

        public NickModeTask(String nick, char mode, boolean adding, MutableChar listener) {
            this.nick = nick;
            this.mode = mode;
            this.adding = adding;
            this.listener = listener;
        }

        public final void run() {
            result = applyNickMode(nick, mode, adding, listener);
        }

    }

    final class RemoveNickTask implements Runnable {

        private String nick;
        public boolean result;

        public RemoveNickTask(String nick) {
            this.nick = nick;
        }

        public final void run() {
            result = removeNickInternal(nick);
        }

    }

    final class AddNickTask implements Runnable {

        private String nick;
        public boolean result;

        public AddNickTask(String nick) {
            this.nick = nick;
        }

        public final void run() {
            result = addNickInternal(nick);
        }
    }

    final class AddNicksTask implements Runnable {

        private String[] nicks;
        public boolean result;

        public AddNicksTask(String nicks[]) {
            result = false;
            this.nicks = nicks;
        }

        public final void run() {
            for (int i = 0; i < nicks.length; i++) {
                // This already runs on the event thread, so false skips the invokeAndWait hop.
                // result is true if any nick was added or changed.
                result |= addNick(nicks[i], false);
            }

        }
    }

    final class InviteTask implements Runnable {

        private String nick;
        private boolean flag;
        public boolean result;

        public InviteTask(String nick, boolean flag) {
            this.nick = nick;
            this.flag = flag;
        }

        public final void run() {
            result = updateInvite(nick, flag);
        }

    }

    final class ExceptTask implements Runnable {

        private String nick;
        private boolean flag;
        public boolean result;

        public ExceptTask(String nick, boolean flag) {
            this.nick = nick;
            this.flag = flag;
        }

        public final void run() {
            result = updateExcept(nick, flag);
        }

    }

    final class BanTask implements Runnable {

        private String nick;
        private boolean flag;
        public boolean result;

        public BanTask(String nick, boolean flag) {
            this.nick = nick;
            this.flag = flag;
        }

        public final void run() {
            result = updateBan(nick, flag);
        }
    }

    final class ModeTimer extends TimedAction {


        private Nick nick;
        private char mode;
        private boolean adding;

        public ModeTimer(Nick nick, int interval, char mode, boolean adding) {
            // Passes false so the base constructor does not call start(). The overridden start()
            // below dereferences nick, which stays null until this constructor assigns it. start()
            // runs only once the fields are set.
            super(interval, false);
            this.nick = nick;
            this.mode = mode;
            this.adding = adding;
            start();
        }

        public final void actionPerformed(ActionEvent evt) {
            // Check whether the mode change is still valid
            boolean valid;
            // The MODE command is always sent when connection.isPrefixMode(mode) is false. When it is
            // true, it is sent only if this client counts as operator and the nick does not
            // already show that mode's prefix symbol. nick.nick is read at firing time, so a
            // rename between scheduling and firing targets the new name.
            if (!(valid = connection.isPrefixMode(mode)) ||
                        valid && isSelfOperator() && !hasModeChar(nick, mode)) {
                // Construct mode message
                String msg = "MODE";
                String params = name + " " +
                                (adding ? "+" : "-") + mode + " " + nick.nick;

                // Queue the mode
                connection.sendCommandForced(this, document, msg, params);
            }

            // Removes the timer from both the nick's list and the channel's activeTimers, so a
            // fired timer is not kept in either.
            stop();
        }

        public final void start() {
            // While pending, the timer is held twice: in the nick's list here and in the channel's
            // activeTimers through super.start(). stop() undoes both.
            nick.addTimer(this);
            super.start();
        }

        public final void stop() {
            nick.removeTimer(this);
            super.stop();
        }

    }

    private abstract class TimedAction extends Timer implements ActionListener {

        public TimedAction(int interval, boolean start) {
            // The listener is null here because this cannot be referenced before super() returns.
            // The timer registers itself as listener on the next line.
            super(interval, null);
            addActionListener(this);
            // One-shot: each timer fires at most once, and actionPerformed unregisters it
            // afterwards.
            setRepeats(false);
            if (start) start();
        }

        // Registers the timer with the channel and starts it
        public void start() {
            addTimer(this);
            super.start();
        }

        // Unregisters the timer from the channel and stops it
        public void stop() {
            removeTimer(this);
            super.stop();
        }

    }


    final class Nick {

        public String nick;
        public char prefix;
        public String displayName;
        private Vector timers;

        public Nick(String nick, char prefix) {
            this.nick = nick;
            this.prefix = prefix;
            updateDisplayName();
        }

        private void updateDisplayName() {
            // Creating the nick with the prefix character
            displayName = new StringBuffer().append(prefix).append(nick).toString();
        }

        public final String getFoldedName() {
            return caseMapping.normalize(nick);
        }

        public final void setNick(String nick) {
            this.nick = nick;
            updateDisplayName();
        }

        public final void setPrefix(char prefix) {
            this.prefix = prefix;
            updateDisplayName();
        }

        public final void setNickAndPrefix(String nick, char prefix) {
            this.nick = nick;
            this.prefix = prefix;
            updateDisplayName();
        }

        public final void addTimer(TimedAction timer) {
            if (timers == null) timers = new Vector();
            timers.addElement(timer);
        }

        public final void removeTimer(TimedAction timer) {
            if (timers != null) timers.removeElement(timer);
        }

        private void stopTimers() {
            if (timers != null) {
                // Iterates over a copy because each timer's stop() calls removeTimer on this same
                // vector. That would shift elements under a live index.
                Object os[] = timers.toArray();
                TimedAction timer;
                for (int i = 0; i < os.length; i++) {
                    timer = (TimedAction) os[i];
                    timer.stop();
                }
                // Dropped entirely, so a later addTimer starts a fresh vector.
                timers = null;
            }
        }

        public final void cancelTimers() {
            stopTimers();
        }


    }

    public Channel(IrcSession connection, String name, String displayName) {
        this.connection = connection;
        this.name = name;
        this.displayName = displayName;
        document = connection.createRootState();
        // Nick and channel name comparisons use connection.ignoreList as the case mapping.
        // setConnection replaces it.
        caseMapping = connection.ignoreList;
        initModes();
        channelModes = new Hashtable();
    }

    private static ChannelMode addMode(char mode, int param) {
        // Construct keyname
        String key = new StringBuffer().append("irc.chanMode.").append(mode).toString();
        if (param > 0) {
            // The key suffix is param + 1. For example, addMode('A', 1) reads the string for
            // "irc.chanMode.A2".
            key += ( Integer.toString(param + 1));

            // Adding mode parameter info
            String param2;
            param2 = Lang.getEscapedString(key);

            // Retrieve current ChannelMode instance
            ChannelMode m;
            // Parameter info can only be attached to a mode already registered with param 0.
            // Otherwise null is returned and nothing is added.
            if ((m = (ChannelMode) modeTypes.get(new Character(mode))) == null) {
                if (Log.verbose) Log.log("Invalid channel mode id!");
                return null;
            }

            // Add value info
            m.addValue(param2);
            return m;
        }
        String description = Lang.getEscapedString(key);
        ChannelMode m;
        // A duplicate letter replaces the earlier entry in modeTypes, but both entries stay in
        // modeList. Only a log line marks it.
        if (((m = new ChannelMode(mode, description))) != null &&
                    (modeTypes.put(m.boxedKey, m) != null)) {
            if (Log.verbose) Log.log("Duplicate channel mode!");
        }
        modeList.addElement(m);
        return m;
    }

    private static void initModes() {
        // Built once; every later call returns here.
        if (modeTypes != null)
            return;

        modeTypes = new Hashtable();
        modeList = new Vector();

        addMode('a', 0);
        addMode('A', 0);
        // Must follow addMode('A', 0), since the parameter form extends the existing 'A' entry.
        addMode('A', 1);
        addMode('c', 0);
        addMode('C', 0);
        addMode('d', 0);
        addMode('D', 0);
        addMode('e', 0);
        addMode('H', 0);
        addMode('i', 0);
        addMode('j', 0);
        addMode('J', 0);
        addMode('K', 0);
        addMode('L', 0);
        addMode('m', 0);
        addMode('M', 0);
        addMode('n', 0);
        addMode('N', 0);
        addMode('O', 0);
        addMode('p', 0);
        addMode('q', 0);
        addMode('Q', 0);
        addMode('r', 0);
        addMode('R', 0);
        addMode('s', 0);
        addMode('S', 0);
        addMode('t', 0);
        addMode('u', 0);
        addMode('U', 0);
        addMode('V', 0);
        addMode('W', 0);
        addMode('Y', 0);
        addMode('z', 0);
    }

    public static Hashtable getModes() {
        initModes();
        return modeTypes;
    }

    public static Vector getModeList() {
        initModes();
        return modeList;
    }

    public final String getFoldedName() {
        if (foldedName != null) return foldedName;
        // Computed once with the case mapping in place at the first call. Later changes to
        // caseMapping do not refresh the cached value.
        return foldedName = caseMapping.normalize(name);
    }

    private boolean hasChannelMode(char mode) {
        // Look up whether the mode is set on this channel
        Character c = new Character(mode);
        // The key is boxed as Character to match the keys held in channelModes.
        return channelModes.containsKey(c);
    }

    /**
     * Anyone may set the topic unless 't' is among channelModes; with 't' set, only an operator
     * may.
     */
    public final boolean canSetTopic() {
        // Look up if channel is topic protected
        return !hasChannelMode('t') || isSelfOperator();
    }

    public final boolean isSameName(String name) {
        if (caseMapping.compare2(this.name, name) == 0) return true;
        return false;
    }

    public static boolean isValidMask(String prefixMode, String mask) {
        // A mask needs at least two characters, and its first one must appear in prefixMode. With
        // prefixMode "#&", "#a" passes while "#" and "a#" fail.
        if (mask == null || mask.length() < 2)
            return false;

        // Check whether it starts with a correct prefix char
        if (prefixMode.indexOf(mask.charAt(0)) == -1)
            return false;

        char ch;
        // No later character may be a space or character code 7.
        for (int i = 1; i < mask.length(); i++)
            if ((ch = mask.charAt(i)) == ' ' || (ch == 7))
                return false;

        return true;
    }

    public final void reset(boolean checkOrphans) {
        if (activeTimers != null) {
            // Copied for the same reason: TimedAction.stop() removes the timer from activeTimers
            // while this loop runs.
            Object os[] = activeTimers.toArray();
            TimedAction timer;
            for (int i = 0; i < os.length; i++) {
                timer = (TimedAction) os[i];
                timer.stop();
            }
            activeTimers = null;
        }

        pendingMessage = null;
        pendingSilent = false;
        namesFresh = true;
        // namesFresh plus a new lastReset open the 20-second window that isNamesRecent checks.
        lastReset = new Date();

        // The listener report runs only in verbose mode and only when checkOrphans is false.
        if (Log.verbose && !checkOrphans) {
            reportOrphanListeners(nickList, document);
        }

        // nickList is a Swing list model, so it is emptied on the event thread. nickTable is
        // cleared on the calling thread.
        UiUtils.runOnEdt(new Runnable() {

            public final void run() {
                nickList.removeAllElements();
            }

        });
        nickTable.clear();

        banList = null;
        exceptList = null;
        inviteList = null;
        // From here on, connection and caseMapping are null. Methods that normalize nicks need
        // setConnection() first. The send and show methods and isSelfOperator check for null
        // instead.
        connection = null;
        caseMapping = null;
        channelModes.clear();
    }

    private void reportOrphanListeners(final DefaultListModel names, final IrcDocument document) {
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                ListDataListener stray[];
                int i;
                if ((stray = names.getListDataListeners()) != null)
                    for (i = 0; i < stray.length; i++) {
                        Log.log(new StringBuffer().append("Orphan channel listener: ").append(stray[i]).toString());
                    }

                DocumentListener dstray[];
                if ((dstray = document.getDocumentListeners()) != null) {
                    for (i = 0; i < dstray.length; i++)
                        Log.log(new StringBuffer().append("Orphan document listener: ").append(dstray[i]).toString());
                }

                UndoableEditListener ustray[];
                if ((ustray = document.getUndoableEditListeners()) != null) {
                    for (i = 0; i < ustray.length; i++)
                        Log.log(new StringBuffer().append("Orphan undoable edit listener: ").append(ustray[i]).toString());
                }
            }

        });
    }

    public final void setConnection(IrcSession connection) {
        this.connection = connection;
        caseMapping = connection.ignoreList;

        connection.applyState(document);
    }


    // --- appendLine ---
    // Passes the message on to the channel document
    public final void appendLine(Message line) {
        document.applyUpdate(line);
    }

    // --- isNamesRecent ---
    // Returns whether the channel was reset less than 20 seconds ago
    // and nothing has been set pending since.
    public final boolean isNamesRecent() {
        // Example: after a reset at time T this is true up to and including T + 20000 ms, unless
        // setPending ran in between.
        if (namesFresh && lastReset.getTime() + 20000L >= (new Date()).getTime()) return true;
        return false;
    }

    public final void setPending(String message, boolean silent) {
        pendingMessage = message;
        pendingSilent = silent;
        // Any pending message ends the isNamesRecent window early.
        namesFresh = false;
    }

    public final String getPending(boolean strip) {
        if (strip) return Message.stripControlCodes(pendingMessage);
        return pendingMessage;
    }

    public final boolean addNickList(String nicks[]) {
        if (nicks == null)
            return false;

        AddNicksTask task;
        if (UiUtils.runOnEdt(task = new AddNicksTask(nicks)))
            return task.result;

        return false;
    }

    public final boolean addNickSafely(String nick) {
        return addNick(nick, true);
    }

    /**
     * With unsafe true off the event thread, the call blocks until the event thread has applied
     * the update. Any exception there, including interruption, yields false. With unsafe false the
     * update runs on the caller's thread, which must then be the event thread.
     */
    public final boolean addNick(String nick0, boolean unsafe) {
        if (nick0 == null)
            return false;
        else if (unsafe && !SwingUtilities.isEventDispatchThread()) {
            AddNickTask task = new AddNickTask(nick0);
            try {
                SwingUtilities.invokeAndWait(task);
                return task.result;
            } catch (Exception nick) {
                if (Log.verbose) nick.printStackTrace();
                return false;
            }
        }
        else return addNickInternal(nick0);
    }

    private boolean addNickInternal(String nick0) {
        // Extract nick prefix mode char
        char prefix;
        String nick;
        // nick0 must be non-empty, since charAt(0) throws on "". A leading prefix symbol is split
        // off; without one the prefix is ' '. "@Bob" displays as "@Bob", "Bob" as " Bob", and a
        // bare "@" leaves an empty nick and returns false.
        if (!connection.isPrefixSymbol(prefix = nick0.charAt(0))) {
            prefix = ' ';
            nick = nick0;
        }
        else nick = nick0.substring(1);

        // Make sure we have a valid nick
        if (nick.length() == 0)
            return false;

        // Check if the nick already exists
        Nick tmp;
        // Keyed by the folded name, so a case-only difference updates the existing entry instead
        // of adding a second one. The entry counts as unchanged only if both prefix and exact case
        // match.
        if (nickTable != null && (tmp = (Nick) nickTable.get(caseMapping.normalize(nick))) != null) {
            // See whether we need to change anything
            if (tmp.prefix == prefix && tmp.nick.equals(nick)) return false;

            // Obtain current nick pos
            String current = tmp.displayName;
            // The index is looked up with the current display string, before setNickAndPrefix
            // rebuilds it. The updated entry keeps that index.
            int idx = nickList.indexOf(current);

            // Update nick
            tmp.setNickAndPrefix(nick, prefix);

            // Replace old nick
            nickList.setElementAt(tmp.displayName, idx);
        }
        else {
            // Find the sorted position, taking prefixes into account
            int idx = findNickInsertIndex(new StringBuffer().append("").append(prefix).append(nick).toString(), prefix);

            // Create nick object
            tmp = new Nick(nick, prefix);
            // The display string is built like Nick.displayName, leading ' ' included. List
            // lookups and removals compare these exact strings.
            nickTable.put(tmp.getFoldedName(), tmp);
            nickList.insertElementAt(tmp.displayName, idx);
        }

        return true;
    }

    private int findNickInsertIndex(String nick, char prefix) {
        // nickList is grouped by prefix symbol in the order of connection.prefixChars2 and sorted
        // with compare2 inside each group. Example: with prefixChars2 "@+" and a list "@Al",
        // "@Zed", "+Bo", " Cy", inserting "+Ann" first skips the two '@' entries (index 2).
        char prefixes[] = connection.prefixChars2;
        int count = nickList.size();
        int idx = 0;
        for (int i = 0; i < prefixes.length; i++) {
            char pf;
            if ((pf = prefixes[i]) == prefix) {
                for (; idx < count; idx++)
                    if (((String) nickList.elementAt(idx)).charAt(0) != pf ||
                                caseMapping.compare2(nick, (String) nickList.elementAt(idx)) <= 0)
                        break;

                // Stops at the first entry that leaves the group or does not sort before the new
                // name. Equal names therefore go in front of existing ones.
                return idx;
            }

            // Skips the whole group of a prefix that ranks above the new nick's prefix.
            for (; idx < count && ((String) nickList.elementAt(idx)).charAt(0) == pf; idx++);
        }

        // A prefix not in prefixChars2, including ' ' unless it is listed, falls through to here.
        // It is placed among the entries that follow all listed groups.
        if (prefix != ' ' && Log.verbose) Log.log(new StringBuffer().append("Unknown nick prefix: ").append(prefix).toString());

        for (; idx < count && caseMapping.compare2(nick, (String) nickList.elementAt(idx)) > 0; idx++);
        return idx;
    }

    public final boolean removeNickSafely(String nick) {
        return removeNick(nick, true);
    }

    private boolean removeNick(String nick0, boolean unsafe) {
        if (unsafe && !SwingUtilities.isEventDispatchThread()) {
            RemoveNickTask task = new RemoveNickTask(nick0);
            try {
                SwingUtilities.invokeAndWait(task);
                return task.result;
            } catch (Exception nick) {
                if (Log.verbose) nick.printStackTrace();
                return false;
            }
        } else return removeNickInternal(nick0);
    }

    private boolean removeNickInternal(String nick) {
        Nick entry;
        // Any case of the nick finds the entry through its folded key. The list entry is then
        // removed by its exact display string.
        if ((entry = (Nick) nickTable.remove(caseMapping.normalize(nick))) != null) {
            // Remove nick from nick list and hash table
            nickList.removeElement(entry.displayName);

            // Kill all timer responsibilities
            entry.cancelTimers();
            return true;
        }
        return false;
    }

    public final void removeNicks(final String nicks[]) {
        if (nicks == null)
            return;

        // All names are removed in one event-thread pass; an exception while waiting is only
        // logged.
        if (SwingUtilities.isEventDispatchThread()) {
            removeNicksNow(nicks);
            return;
        }

        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                public final void run() {
                    removeNicksNow(nicks);
                }

            });
            return;
        } catch (Exception ex) {
            if (Log.verbose) ex.printStackTrace();
        }
    }

    /**
     * Already on the event thread, so each name goes straight to removeNickInternal.
     */
    private void removeNicksNow(String nicks[]) {
        for (int i = 0; i < nicks.length; i++)
            removeNick(nicks[i], false);

    }

    public final boolean setNickMode(String nick, char mode, boolean adding, MutableChar previous) {
        NickModeTask task;
        if (UiUtils.runOnEdt(task = new NickModeTask(nick, mode, adding, previous)))
            return task.result;
        else
            return false;
    }

    /**
     * Each nick holds one prefix symbol. Adding a mode replaces the current symbol with that
     * mode's symbol, and removing any mode sets ' '. The entry is taken out and reinserted because
     * its group in nickList changes. The old display name is read before setPrefix rebuilds it, so
     * the removal still matches. previous receives the old symbol.
     */
    private boolean applyNickMode(String nick, char mode, boolean adding, MutableChar previous) {
        Nick tmp;
        if ((tmp = (Nick) nickTable.get(caseMapping.normalize(nick))) == null) {
            if (Log.verbose) Log.log(new StringBuffer().append("Couldn't find nick: ").append(nick).toString());
            return false;
        }

        // Obtain current prefix char
        char old = tmp.prefix;

        // Convert mode to symbol
        char symbol = adding ? connection.getPrefixSymbol(mode) : ' ';

        // See if there is a change
        if (old == symbol)
            return false;

        // Obtain current display name
        String oldName = tmp.displayName;

        // Remove existing item
        nickList.removeElement(oldName);

        // Update mode char and display name
        tmp.setPrefix(symbol);

        // Obtain new display name
        String item = tmp.displayName;

        // Insert at the correct pos
        nickList.insertElementAt(item, findNickInsertIndex(item, symbol));

        // Report on the previous mode
        if (previous != null)
            previous.value = old;

        return true;
    }

    public final boolean changeNick(String nick0, String newNick, String userHost) {
        // The comparison is exact, so case-only renames still proceed and refresh the stored
        // spelling.
        if (nick0.equals(newNick))
            return false;

        ChangeNickTask task;
        if (UiUtils.runOnEdt(task = new ChangeNickTask(nick0, newNick, userHost)))
            return task.result;
        else
            return false;
    }

    private boolean renameNick(String nick, String newNick) {
        String key = caseMapping.normalize(nick);
        Nick tmp;
        if ((tmp = (Nick) nickTable.get(key)) == null)
            return false;

        // The old list entry and old key go before setNick changes displayName. The new key is put
        // afterwards, so a case-only rename with an unchanged key still ends with one entry.
        String displayName = tmp.displayName;
        nickList.removeElement(displayName);
        nickTable.remove(key);

        tmp.setNick(newNick);

        key = caseMapping.normalize(newNick);
        String newDisplayName = tmp.displayName;

        nickTable.put(key, tmp);
        // Reinserted in sorted order within its unchanged prefix group.
        nickList.insertElementAt(newDisplayName, findNickInsertIndex(newDisplayName, tmp.prefix));
        return true;
    }

    // --- getNicks ---
    // Fetches a list of all nicks in the hash table
    public final Vector getNicks() {
        // The order follows the hashtable, not the display order of nickList.
        Vector nicks = new Vector(nickTable.size());
        Enumeration enumeration = nickTable.elements();
        while (enumeration.hasMoreElements())
            nicks.addElement(((Nick) enumeration.nextElement()).nick);

        return nicks;
    }

    // --- getActiveNicks ---
    // Fetches all nicks in the hash table whose prefix counts as an op prefix
    public final Vector getActiveNicks() {
        return collectNicks(true);
    }

    private Vector collectNicks(boolean active) {
        Vector nicks = new Vector();
        Nick curNick;

        Enumeration enumeration = nickTable.elements();
        while (enumeration.hasMoreElements()) {
            curNick = (Nick) enumeration.nextElement();
            if (hasPrefixMode(curNick.nick, active))
                nicks.addElement(curNick.nick);
        }

        return nicks;
    }

    // --- getNickPrivilege ---
    // Fetches the privilege group currently associated with the passed prefixed nickname.
    // It's in the usual order of most privileged to less with regular users last.
    public final int getNickPrivilege(String nick0) {
        int prefixMode = 0;
        char prefixChar = nick0.charAt(0);
        String nick = nick0.substring(1);

        // Find matching priv group
        if (prefixChar != ' ') {
            // nick0 must be at least one character, with a prefix symbol or ' ' first. Symbols map
            // to q=2, a=4, o=8, h=0x10 and v=0x20, checked in that order so the first match wins.
            // Any other symbol gives 1 if the nick has an op prefix, else 0x80, and ' ' gives 0.
            // 0x40 is OR'ed in for our own nick, so "@me" as own nick with '@' for 'o' gives 0x48.
            if (connection.getPrefixSymbol('q') == prefixChar)
                prefixMode = 2;
            else if (connection.getPrefixSymbol('a') == prefixChar)
                prefixMode = 4;
            else if (connection.getPrefixSymbol('o') == prefixChar)
                prefixMode = 8;
            else if (connection.getPrefixSymbol('h') == prefixChar)
                prefixMode = 0x10;
            else if (connection.getPrefixSymbol('v') == prefixChar)
                prefixMode = 0x20;
            else if (hasAnyPrefix(nick))
                prefixMode = 1;
            else
                prefixMode = 0x80;
        }

        // Check whether we are referring to myself
        if (caseMapping.compare2(connection.nick, nick) == 0)
            prefixMode |= 0x40;	// own nick

        // Return the result
        return prefixMode;
    }

    // --- hasNick ---
    // Returns whether the provided nickname is located in the nickname hashtable
    public final boolean hasNick(String nick) {
        if (nickTable.get(caseMapping.normalize(nick)) != null)
            return true;
        return false;
    }

    // --- hasAnyPrefix ---
    // If the provided nickname is known and has a prefix mode, return true:
    // Otherwise return false:
    public final boolean hasAnyPrefix(String nick) {
        return hasPrefixMode(nick, true);
    }

    // --- hasPrefixMode ---
    // If the provided nickname is known and has a prefix mode, return true
    // Otherwise return false
    private boolean hasPrefixMode(String nick, boolean unknownmode) {
        // Look nick up in the nicklist
        Nick tmp;
        // unknownmode is passed through to isOpPrefix. getActiveNicks and hasAnyPrefix both pass
        // true.
        if ((tmp = (Nick) nickTable.get(caseMapping.normalize(nick))) == null)
            return false;

        // Did we get a prefix char
        char prefix;
        if ((prefix = tmp.prefix) == ' ')
            return false;

        // We did, see if it is an op prefix
        return connection.isOpPrefix(prefix, unknownmode);
    }

    // --- isHalfOp ---
    // If the provided nickname is known and has a +h char in front of it, then return true:
    // Otherwise return false:
    public final boolean isHalfOp(String nick) {
        return hasMode(nick, 'h');
    }

    // --- isVoice ---
    // If the provided nickname is known and has a +v char in front of it, then return true:
    // Otherwise return false:
    public final boolean isVoice(String nick) {
        return hasMode(nick, 'v');
    }

    private boolean hasMode(String nick, char mode) {
        return hasModeChar((Nick) nickTable.get(caseMapping.normalize(nick)), mode);
    }

    private boolean hasModeChar(Nick tmp, char mode) {
        if (tmp == null)
            return false;

        // Get prefix char
        char prefix;
        if ((prefix = tmp.prefix) == ' ') {
            // Asking with mode ' ' tests whether the nick is a regular user.
            if (mode == ' ')
                return true;
            else
                return false;
        }

        // Compare channel prefix symbol
        if (prefix == connection.getPrefixSymbol(mode))
            return true;
        return false;
    }


    public final boolean isRegularNick(String nick) {
        // Look nick up in the nicklist
        Nick tmp;
        if ((tmp = (Nick) nickTable.get(caseMapping.normalize(nick))) != null) {
            // Did we get a prefix char
            if (tmp.prefix == ' ')
                return true;
        }

        return false;
    }

    // --- isSelfOperator ---
    // Checks whether the user is a channel operator:
    public final boolean isSelfOperator() {
        // Also false after reset() until setConnection runs.
        if (connection == null)
            return false;

        // Look my nick up in the nicklist
        String nick = connection.nick;
        Nick tmp;
        if ((tmp = (Nick) nickTable.get(caseMapping.normalize(nick))) != null) {
            // Get prefix mode character
            char prefix;
            if ((prefix = tmp.prefix) == ' ')
                return false;

            // Return the result of a check
            return connection.isOpPrefix(prefix, true);
        }

        // Own nick is not in the nick list, so return true:
        return true;
    }

    // --- getServerLimit ---
    // Returns the connection's access level
    public final int getServerLimit() {
        return connection.accessLevel;
    }

    // --- getBanList ---
    // Returns the current ban list
    public final DefaultListModel getBanList() {
        if (banList == null)
            banList = new DefaultListModel();

        return banList;
    }

    // --- getExceptList ---
    // Returns the channel mode exception list
    public final DefaultListModel getExceptList() {
        if (exceptList == null)
            exceptList = new DefaultListModel();

        return exceptList;
    }

    // --- getInviteList ---
    // Returns the current channel mode +I invite list
    public final DefaultListModel getInviteList() {
        if (inviteList == null)
            inviteList = new DefaultListModel();

        return inviteList;
    }

    // --- hasBanList ---
    // Returns whether the ban list is currently set
    public final boolean hasBanList() {
        if (banList != null) return true;
        else return false;
    }

    // --- hasExceptList ---
    // Returns whether the exception list is currently set:
    public final boolean hasExceptList() {
        if (exceptList != null) return true;
        else return false;
    }

    // --- hasInviteList ---
    // Returns whether the invite list is currently set:
    public final boolean hasInviteList() {
        if (inviteList != null) return true;
        else return false;
    }

    public final boolean setBan(String nick, boolean adding) {
        // Returns false until getBanList() has created the list, so bans are tracked only from
        // then on. setExcept and setInvite follow the same rule.
        if (banList == null) return false;

        BanTask task;
        if (UiUtils.runOnEdt(task = new BanTask(nick, adding)))
            return task.result;
        else
            return false;
    }

    private boolean updateBan(String nick, boolean adding) {
        // Check whether we need to add the entry
        if (adding) {
            // Add an entry in the ban list
            banList.addElement(nick);
            return true;
        }

        // Else we are to delete it. Walk the list to see if it is currently up there
        String tmp;
        for (int i = 0; i < banList.size(); i++) {
            tmp = (String) banList.elementAt(i);

            // Removes only the first entry that matchesMask accepts, so later duplicates stay.
            if (caseMapping.matchesMask(nick, tmp, false)) {
                // Delete item
                banList.removeElementAt(i);
                return true;
            }
        }

        // Not found
        if (Log.verbose) Log.log(new StringBuffer().append("Ban list item not found: ").append(nick).toString());
        return false;
    }

    public final boolean isBanned(String nick) {
        if (banList == null) return false;

        String mask;
        // True on the first mask that caseMapping.matches accepts for the nick.
        synchronized (banList) {
            for (int i = 0; i < banList.size(); i++) {
                mask = (String) banList.elementAt(i);
                if (caseMapping.matches(nick, mask))
                    return true;
            }
        }
        return false;
    }

    public final boolean setExcept(String pattern, boolean adding) {
        if (exceptList == null) return false;

        ExceptTask task;
        if (UiUtils.runOnEdt(task = new ExceptTask(pattern, adding)))
            return task.result;
        else
            return false;
    }

    public final boolean updateExcept(String pattern, boolean adding) {
        if (adding) {
            exceptList.addElement(pattern);
            return true;
        }

        String tmp;
        for (int i = 0; i < exceptList.size(); i++) {
            tmp = (String) exceptList.elementAt(i);
            if (caseMapping.matchesMask(pattern, tmp, false)) {
                exceptList.removeElementAt(i);
                return true;
            }
        }

        if (Log.verbose) Log.log(new StringBuffer().append("Except list item not found: ").append(pattern).toString());
        return false;
    }

    public final boolean setInvite(String pattern, boolean adding) {
        if (inviteList == null) return false;

        InviteTask task;
        if (UiUtils.runOnEdt(task = new InviteTask(pattern, adding)))
            return task.result;
        else
            return false;
    }

    public final boolean updateInvite(String pattern, boolean adding) {
        if (adding) {
            inviteList.addElement(pattern);
            return true;
        }

        String tmp;
        for (int i = 0; i < inviteList.size(); i++) {
            tmp = (String) inviteList.elementAt(i);
            // Invite entries are removed by compare2 equality, not by mask matching as for bans
            // and exceptions.
            if (caseMapping.compare2(pattern, tmp) == 0) {
                inviteList.removeElementAt(i);
                return true;
            }
        }

        if (Log.verbose) Log.log(new StringBuffer().append("Invite list item not found: ").append(pattern).toString());
        return false;
    }

    private void addTimer(TimedAction action) {
        if (activeTimers == null) activeTimers = new Vector();
        activeTimers.addElement(action);
    }

    private void removeTimer(TimedAction action) {
        if (activeTimers != null) activeTimers.removeElement(action);
    }

    // Creates a delayed mode change for a known nick
    public final boolean startModeTimer(String nick, int interval, char mode, boolean adding) {
        String key = caseMapping.normalize(nick);
        Nick tmp;
        if ((tmp = (Nick) nickTable.get(key)) == null)
            return false;

        // The timer registers itself with the nick and the channel in its constructor, so no
        // reference needs to be kept here.
        new ModeTimer(tmp, interval, mode, adding);
        return true;
    }

    // --- runCommand ---
    // Hands the command and its arguments to the connection together with this channel and its document
    public final int runCommand(String command, String args) {
        return connection.sendCommandWithTarget(this, document, command, args);
    }

    // --- addNotify ---
    // Adds the nick to the connection's notify list
    public final void addNotify(String nick) {
        if (connection != null) connection.addNotify(nick, true);
    }

    // --- addIgnore ---
    // Adds the nick to the connection's ignore list
    public final void addIgnore(String nick) {
        if (connection != null) connection.addIgnore(nick);
    }

    public final void openDccChat(String nick) {
        if (connection != null) connection.openDccChat(nick, document);
    }

    // --- offerFile ---
    // Offers the nick a file, with the component as the parent of the file chooser
    public final void offerFile(String nick, Component parent) {
        if (connection != null) connection.offerFile(nick, parent, document);
    }

    // --- requestFile ---
    // Asks the connection to request a file from the nick, for this channel and its document
    public final void requestFile(String nick) {
        if (connection != null) connection.requestFile(nick, document, this);
    }



}
