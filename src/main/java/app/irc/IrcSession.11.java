package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableBoolean;
import app.util.MutableInt;
import app.util.MutableString;
import app.util.StringUtil;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;
import javax.swing.DefaultListModel;

// A single connection to an IRC server.
public final class IrcSession implements Runnable, ActionListener {

    public WindowManager server;

    // User settings for this connection
    public ConnectionConfig settings;

    public ScriptEngine scriptEngine;
    // current nick
    public String nick;
    public IrcCollator ignoreList = new IrcCollator();

    public String server2;
    public String label = Channel.modeGroups[3];

    // status' window
    public IrcDocument window;

    private boolean started = false;

    private int retryCount = 4;
    private Vector queue = null;
    private IrcState state = null;

    public int selectedIndex = -1;
    // log file
    private PrintWriter logWriter = null;
    private Thread readerThread = null;
    private long timestamp;

    private Vector channelList3;
    private Vector channelList2;
    private Vector handlers;     // Logs attached to single windows.
    private Object lock = new Object();
    private long lastActivity4 = -1L;

    // Close all log files and set var to null.
    public final void closeAllLogs() {
        // Each field is cleared before its writers are closed, so findLogFile and addLogFile see
        // no list while the closing runs.
        if (channelList3 != null) {
            final Vector temp = channelList3;
            channelList3 = null;
            closeLogs(temp);
        }
        if (channelList2 != null) {
            final Vector temp = channelList2;
            channelList2 = null;
            closeLogs(temp);
        }
        // closeLogs never touches handlers, so handlers is iterated safely here and dropped only
        // afterwards.
        if (handlers != null) {
            closeLogs(handlers);
            handlers = null;
        }

    }

    private void closeLogs(final Vector v) {
        closeWindowLogs(v, false);
    }

    /**
     * When removeFromMembers is true, v must be a different Vector from handlers and handlers must
     * be non-null. Removing from the Vector being iterated would shift the indices and skip every
     * other writer.
     */
    private void closeWindowLogs(final Vector v, final boolean removeFromMembers) {
        for (int i = 0; i < v.size(); i++) {
            final LogWriter w = (LogWriter) v.elementAt(i);
            w.close();
            if (removeFromMembers) {
                handlers.remove(w);
            }
        }
    }

    private void clearWindowLog(final IrcDocument doc) {
        // The handlers will also be removed from handlers by closeWindowLogs().
        final Vector v = doc.observers;
        if (v == null) {
            return;
        }
        // The observers are detached first, so a second call for the same document returns early
        // instead of closing the writers twice.
        doc.observers = null;
        closeWindowLogs(v, true);
        // This assumes every writer in doc.observers is also listed in handlers, so handlers is
        // non-null here.
        if (handlers.size() == 0) {
            handlers = null;
        }
    }

    private void onDocumentClosed(final IrcDocument doc) {
        clearWindowLog(doc);
    }

    private final class StyleDemoCommand extends Command {

        public StyleDemoCommand() {
            super("STYLEDEMO");
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[2] = describe("Display some formatted text with supported CBIRC features.");
        }

        @Override
        public final int execute(final CommandArgs ca) {
            final TextMessage tm = new TextMessage();
            dispatchMessage(tm, ca.listener);
            return 0;
        }
    }

    private final class DeopCommand extends Command {
        public DeopCommand() {
            super("DEOP", 1);
            setRange(1, 2, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = usage("[#channel] nick");
            parts[2] = describe("Remove operator status.");
        }

        public final int execute(final CommandArgs ca) {
            // With two tokens the first is the channel and the second the nick. With one token the
            // channel of the current window is used, and code 6 is returned outside a channel.
            if (ca.getTokenCount() == 2) {
                final String nick = ca.getToken(1);
                final String chname = ca.getToken(0);
                sendLine("MODE " + chname + " -o " + nick, 0);
                return 0;
            }
            final Channel ch = ca.getChannel();
            if (ch == null) {
                reportChannelOnly(this, ca);
                return 6;
            }
            final String nick = ca.getToken(0);
            sendLine("MODE " + ch.name + " -o " + nick, 0);
            return 0;
        }
    }

    private class WhowasCommand extends CommandBase {
        public WhowasCommand() {
            this(false);
        }

        /**
         * Always a WHOWAS command, so this reuses CommandBase with whowas set.
         */
        public WhowasCommand(final boolean gui) {
            super(true, gui);
        }
    }

    private class CommandBase extends Command {
        private boolean whowas;
        private boolean gui;

        public CommandBase() {
            this(false, false);
        }

        public CommandBase(final boolean gui) {
            this(false, gui);
        }

        public CommandBase(final boolean whowas, final boolean gui) {
            // The flags pick the command name: whowas=true with gui=false gives "WHOWAS", and both
            // true give "GWHOWAS".
            super(whowas ? (gui ? "GWHOWAS" : "WHOWAS") : (gui ? "GWHOIS" : "WHOIS"));
            this.gui = gui;
            this.whowas = whowas;
            setMode(1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            String sh = "Display information about a user";
            if (whowas) {
                sh += " who left IRC";
            }
            if (gui) {
                sh += "in a GUI window";
            }
            sh += ".";

            super.fillParts(parts);
            parts[1] = usage("nick");
            parts[2] = describe(sh);
        }

        @Override
        public final int execute(final CommandArgs ca) {
            String str;
            if ((str = ca.getText()) == null) {
                sendMessage(Lang.getStringOrEmpty("irc.errParamMissing"), ca);
                return 8;
            }
            if (gui) {
                final int timeout = 30000;

                // Trim nickname first.
                {
                    str = StringUtil.trimSpaces(str);
                    // The GUI variant accepts exactly one nick. Empty text or text with inner
                    // spaces is rejected with code 8.
                    if (str.length() == 0 || str.indexOf(' ') != -1) {
                        sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), ca);
                        return 8;
                    }
                    // If a matching handler is already waiting, the command returns 0 without
                    // sending a second request, so repeated GWHOIS calls within the 30000 timeout
                    // give one server query.
                    final WhoisHandler wh = new WhoisHandler(str, !whowas, timeout);
                    final WhoisHandler other = (WhoisHandler) findMatchingHandler(wh);
                    if (other != null) {
                        return 0;
                    }
                    enqueueHandler(wh);
                }
            }
            final String cmd = whowas ? "WHOWAS" : "WHOIS";
            sendLine(cmd + " " + str, 0);
            return 0;
        }
    }

    private final class WhoCommand extends Command {
        public WhoCommand() {
            super("WHO");
            setMode(1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = usage("#channel|address");
            parts[2] = describe("Display users on a channel or matching nicks.");
        }

        @Override
        public final int execute(final CommandArgs ca) {
            String str = null;
            if ((str = ca.getText()) == null) {
                sendMessage(Lang.getStringOrEmpty("irc.errParamMissing"), ca);
                return 8;
            }
            sendLine("WHO " + str, 0);
            return 0;
        }
    }

    private final class VersionCommand extends Command {
        public VersionCommand() {
            super("VERSION", 1);
            setRange(0, 1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = usage("nick");
            parts[2] = describe("Get the client version.");
        }

        public final int execute(final CommandArgs ca) {
            int count;
            // With no argument the request goes to the session's own nick.
            final String to = (count = ca.getTokenCount()) == 1 ? ca.getToken(0) : nick;
            sendAction(to, "VERSION", false);
            return 0;
        }
    }

    private final class UrlCommand extends Command {
        public UrlCommand() {
            super("URL");
            setMode(1, true);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = usage("[show|hide|address]");
            parts[2] = describe("Open a url in a browser window or show/hide the window.");
        }

        public final int execute(final CommandArgs ca) {
            String str;
            // Only "show" and "hide" (in any case) toggle the browser. Any other text, including
            // null, is passed to openUrl.
            if ((str = ca.getText()) != null) {
                if (str.equalsIgnoreCase("show")) {
                    setBrowserVisible(true);
                    return 0;
                } else if (str.equalsIgnoreCase("hide")) {
                    setBrowserVisible(false);
                    return 0;
                }
            }
            openUrl(str, false);
            return 0;
        }
    }

    private final class UnsetAllCommand extends Command {
        public UnsetAllCommand() {
            super("UNSETALL", 8);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[2] = describe("Remove all variables.");
        }

        @Override
        public final int execute(final CommandArgs ca) {
            scriptEngine.clearVariables(ca.data);
            return 0;
        }
    }

    private final class UnsetCommand extends Command {
        public UnsetCommand() {
            super("UNSET", 8);
            setRange(1, -1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = usage("%var [%var]");
            parts[2] = describe("Remove variable(s).");
        }

        public final int execute(final CommandArgs ca) {
            final Object data = ca.data;
            final int count = ca.getTokenCount();
            // This stops at the first name that cannot be unset and returns 1. Names earlier in
            // the list stay removed.
            for (int i = 0; i < count; i++) {
                final String name = ca.getToken(i);
                if (!scriptEngine.unsetVariable(data, name)) {
                    sendMessage(Lang.formatOne("irc.cmd.unsetErrVar", name), ca);
                    return 1;
                }
            }
            return 0;
        }
    }

    private final class DefaultFlagCommand extends LoadCommand {
        public DefaultFlagCommand() {
            super(false);
        }
    }

    private interface ResultListener {
        void apply(final IrcDocument w, final Object value);
    }

    // Re-announces the current key for the source of every window.
    public final void refreshAllKeys() {
        forEachDocument(new ResultListener() {
            public final void apply(final IrcDocument w, final Object value) {
                // Windows without a value are skipped.
                if (value == null) {
                    return;
                }
                final String n;
                if ((n = getSourceName(value)) != null) {
                    final String key = getKey(n);
                    notifyModeChange(n, key);
                }
            }
        });
    }

    private String promptForKey(final BlowfishSettings bs, final CommandArgs ca) {
        final String prompt = Lang.getStringOrEmpty("irc.blowfish.keyPrompt");
        final String title = Lang.getText("irc.blowfish.mkTitle");
        String fieldLabel = null;
        int flags = 2114;
        // Without a master key, or while the settings are locked, the dialog uses other flags and
        // shows a key field label.
        if (!bs.hasMasterKey() || bs.isLocked()) {
            flags = 3138;
            fieldLabel = Lang.getString("irc.blowfish.key") + ": ";
        }
        final MutableInt result = new MutableInt();
        final String key = showInputDialog(ca.owner, prompt, flags, title, fieldLabel, "", result, false);
        // Any non-zero dialog result yields null rather than the entered text.
        if (result.value != 0) {
            return null;
        }
        return key;
    }

    /**
     * Returns true if key added.
     */
    final private boolean setKey(final String n, final String keyPass) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        // Listeners are notified only when addKey reports success, so a rejected key leaves
        // windows unchanged.
        final boolean r = bs.addKey(settings, n, keyPass);
        if (r) {
            notifyModeChange(n, keyPass);
        }
        return r;
    }

    public final String getKey(final String n) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return null;
        }
        return bs.getKey(settings, n);
    }

    /**
     * Remove key.
     */
    final private boolean removeKey(final String n) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        final boolean r = bs.removeKey(settings, n);
        if (r) {
            notifyModeChange(n, null);
        }
        return r;
    }

    /**
     * Returns total keys removed.
     */
    private int removeAllKeys() {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return 0;
        }
        int i = 0;
        // Only successful removals are counted. No settings or no enumerator gives 0.
        final KeyStore.KeyEnumerator e = bs.getKeySnapshot(settings);
        if (e != null) {
            while (e.hasMoreElements()) {
                if (removeKey(e.nextEntry().getNick())) {
                    i++;
                }
            }
        }
        return i;
    }

    private boolean renewKey(final String user, final boolean shared) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        final MutableBoolean e = new MutableBoolean();
        final MutableBoolean o = new MutableBoolean();
        final String src = bs.getKeyWithFlags(settings, user, shared, e, o);
        if (src == null) {
            return false;
        }
        // Listeners are told only when o is set and e differs from shared. The key is passed when
        // shared is true, and null otherwise.
        if (o.value && !e.matchesValue(shared)) {
            notifyModeChange(user, shared ? src : null);
        }
        return true;
    }

    private boolean applyKeyOptions(final String user, MutableBoolean e) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        // Callers may pass null when they don't need the status back.
        if (e == null) {
            e = new MutableBoolean();
        }
        final MutableBoolean changed = new MutableBoolean();
        final String src = bs.getKeyWithStatus(settings, user, e, changed);
        if (src == null) {
            return false;
        }
        if (changed.value) {
            notifyModeChange(user, e.value ? src : null);
        }
        return true;
    }

    /**
     * Returns encrypted text, or the original text where it is sent unencrypted.
     * Bit 0 of security sends the text unencrypted, bit 4 reports unencrypted text
     * by throwing EncryptionException; security 4 fails when no key is usable.
     */
    public final String encryptMessage(final String recipient, final String text, final int security, final Object refToGetOwnerTarget) throws Exception {
        // Bit 0 is tested before the null check, so null text with bit 0 set comes back as null,
        // or is thrown inside an EncryptionException when bit 4 is set.
        if ((security & 1) == 1) {
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        if (text == null) {
            return null;
        }
        // A leading backtick forces plain text and the backtick is dropped, e.g. "`hi" is sent as
        // "hi". Bit 4 still turns this into an EncryptionException carrying "hi".
        if (text.length() > 0 && text.charAt(0) == '`') {
            final String s = text.substring(1);
            if ((security & 0x10) == 16) {
                throw new EncryptionException(s);
            }
            return s;
        }
        if (recipient == null) {
            // Only a security value of exactly 4 takes the failing path. A value with bit 2 and
            // other bits set falls through to the bit 4 check.
            if (security == 4) {
                reportKeyError(recipient, text, true, refToGetOwnerTarget);
                throw new Exception("No key!");
            }
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        final KeyStore cc = settings.listener;
        if (cc == null) {
            if (security == 4) {
                reportKeyError(recipient, text, true, refToGetOwnerTarget);
                throw new Exception("No key!");
            }
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        try {
            return cc.encrypt(recipient, text);
        } catch (final Exception e) {
            // With security 4 the error is reported and the original exception is rethrown, so the
            // caller sends nothing.
            if (security == 4) {
                reportKeyError(recipient, text, false, refToGetOwnerTarget);
                throw e;
            }
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
    }

    /**
     * Returns decrypted text or null.
     */
    public final String decryptIncoming(final String nametarget, final String message) throws MeowException {
        // Returns null for lines that are not Blowfish messages and when no key store is set; meow
        // requests and replies are raised as MeowException rather than decrypted.
        if (!BlowfishCipher.isBlowfishMessage(message)) {
            return null;
        }
        if (message.startsWith("mcps meow meowreply")) {
            throw new MeowException(nametarget, message, true);
        }
        // "mcps meow meowreply" is tested before "mcps meow meow" because the request prefix is
        // also a prefix of the reply, so swapping the two checks would turn every reply into a
        // request.
        if (message.startsWith("mcps meow meow")) {
            throw new MeowException(nametarget, message, false);
        }
        final KeyStore cc = settings.listener;
        if (cc == null) {
            return null;
        }
        return cc.decrypt(nametarget, message);
    }

    private void reportKeyError(final String nametarget, final String message, final boolean fKey, final Object refToGetOwnerTarget) {
        // With fKey the report names the target, otherwise it quotes the message.
        final String k = fKey ? "irc.blowfish.errNoKey" : "irc.blowfish.errEncrypt";
        final String a = fKey ? nametarget : message;
        final String s = Lang.formatOne(k, a);
        // A null target is passed on as a null document. Other unknown types are only logged when
        // verbose.
        if (refToGetOwnerTarget == null || refToGetOwnerTarget instanceof IrcDocument) {
            sendMessageTo(s, (IrcDocument) refToGetOwnerTarget);
        } else if (refToGetOwnerTarget instanceof DccChat) {
            sendMessageTo(s, ((DccChat) refToGetOwnerTarget).messageSink);
        } else if (refToGetOwnerTarget instanceof CommandArgs) {
            sendMessage(s, (CommandArgs) refToGetOwnerTarget);
        } else {
            if (Log.verbose) {
                Log.log("Invalid target: " + refToGetOwnerTarget);
            }
        }
    }

    public final LogWriter findLogFile(final File file, final boolean fMainLog) {
        // fMainLog selects channelList3, otherwise channelList2. A null list means there are no
        // writers of that kind.
        if (fMainLog) {
            if (channelList3 == null) {
                return null;
            }
            for (int i = 0; i < channelList3.size(); i++) {
                final LogWriter w = (LogWriter) channelList3.elementAt(i);
                if (w.file.equals(file)) {
                    return w;
                }
            }
        } else {
            if (channelList2 == null) {
                return null;
            }
            for (int i = 0; i < channelList2.size(); i++) {
                final LogWriter w = (LogWriter) channelList2.elementAt(i);
                if (w.file.equals(file)) {
                    return w;
                }

            }
        }
        return null;
    }

    public final void addLogFile(final LogWriter lw, final boolean fMainLog) {
        // The header is written before the writer is listed. The lists are created on first use.
        lw.writeHeader();
        Vector list;
        if (fMainLog) {
            if (channelList3 == null) {
                channelList3 = new Vector();
            }
            list = channelList3;
        } else {
            if (channelList2 == null) {
                channelList2 = new Vector();
            }
            list = channelList2;
        }
        list.addElement(lw);
    }

    public final void removeLogFile(final LogWriter lw, final boolean fMainLog) {
        // The list must exist. It is set back to null once empty, so null keeps meaning "none".
        if (fMainLog) {
            channelList3.remove(lw);
            if (channelList3.size() == 0) {
                channelList3 = null;
            }
        } else {
            channelList2.remove(lw);
            if (channelList2.size() == 0) {
                channelList2 = null;
            }
        }
        lw.close();
    }

    public final LogWriter findWindowLog(final File file, final IrcDocument doc) {
        if (handlers == null) {
            return null;
        }
        for (int i = 0; i < handlers.size(); i++) {
            final LogWriter w = (LogWriter) handlers.elementAt(i);
            // Both the document and the file must match, so one file can be attached to several
            // windows.
            if (w.listener == doc && w.file.equals(file)) {
                return w;
            }
        }
        return null;
    }

    public final void addWindowLog(final LogWriter lw) {
        if (handlers == null) {
            handlers = new Vector();
        }
        handlers.addElement(lw);
        lw.writeHeader();
    }

    public final void removeWindowLog(final LogWriter lw) {
        // handlers must be non-null here. It returns to null once the last window writer is gone.
        handlers.remove(lw);
        lw.close();
        if (handlers.size() == 0) {
            handlers = null;
        }
    }

    /**
     * Channel writers are first gathered into a separate Vector, because closeWindowLogs removes
     * each one from handlers while it loops.
     */
    private void closeChannelLogs() {
        if (handlers == null) {
            return;
        }
        Vector v = null;
        for (int i = 0; i < handlers.size(); i++) {
            final LogWriter w = (LogWriter) handlers.elementAt(i);
            if (w.owner instanceof Channel) {
                if (v == null) {
                    v = new Vector();
                }
                v.addElement(w);
            }
        }
        if (v != null) {
            closeWindowLogs(v, true);
            if (handlers.size() == 0) {
                handlers = null;

            }
        }
    }

    private final class BanListCommand extends ListCommand {
        public BanListCommand() {
            // 367 is the IRC numeric that carries ban-list entries.
            super("GBAN", 367);
        }

        public final String getListName() {
            return "ban list";
        }

        public final char getDisplayOptionChars() {
            return 'b';
        }

        public final DefaultListModel getBanList(final String name) {
            final Channel ch = findChannel(name);
            // Returns null for an unknown channel or one whose ban list has not been filled.
            if (ch != null && ch.hasBanList()) {
                return ch.getBanList();
            }
            return null;
        }

        public final EntryListHandler createEntry(final String name) {
            return new BanListEntry(name, 30000);
        }

        public final boolean acceptsEntry(final String name) {
            return allowCommand(name);
        }

        public final void saveList(final DefaultListModel model, final String channel) {
            notifyBanListChange(channel, model);
        }
    }

    private final class AutoOpCommand extends NickListCommand {
        public AutoOpCommand() {
            super("AOP");
        }

        public final String getTitle(final boolean capitalized) {
            if (capitalized) {
                return "Auto op";
            }
            return "auto op";
        }

        public final boolean isEnabled() {
            return settings.autoOp;
        }

        public final void setEnabled(final boolean enabled) {
            settings.autoOp = enabled;
        }

        public final Vector getEntries() {
            return settings.autoOpList;
        }

        public final UserEntry createEntry(final String mask) {
            return createAutoOp(mask);
        }

        public final void addEntry(final UserEntry entry) {
            addAutoOp((AutoOpEntry) entry);
        }

        public final void updateEntries(final String name, final Vector entries, final boolean notify) {
            updateAutoOps(name, entries, notify);
        }
    }

    private final class InviteCommand extends Command {
        public InviteCommand() {
            super("INVITE", 1);
            setRange(1, 2, false);
        }

        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = usage("nick [channel]");
            parts[2] = describe("Invite a user to a channel.");
        }

        public final int execute(final CommandArgs ca) {
            final String nn = ca.getToken(0);
            // Token order is nick then channel, which is the reverse of DEOP.
            if (ca.getTokenCount() == 2) {
                final String chname = ca.getToken(1);
                sendLine("INVITE " + nn + " " + chname, 0);
            } else {
                final Channel ch;
                if ((ch = ca.getChannel()) == null) {
                    sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), ca);
                    return 8;
                }
                sendLine("INVITE " + nn + " " + ch.name, 0);
            }
            return 0;
        }
    }

    private final class RepeatCommand2 extends Command {

        public RepeatCommand2() {
            super("");
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[2] = describe("Repeat the last line entered in this window.");
        }

        public final int execute(final CommandArgs ca) {
            final MutableString mutableInput = new MutableString();
            // When no earlier line is found, an error sound plays and the command still returns 0.
            if (searchLogFor(mutableInput, ca.owner, false)) {
                submit(ca.owner, ca.listener, mutableInput.value);
            } else {
                SoundPlayer.play("error");
            }
            return 0;
        }
    }

    public final class EncryptionException extends Exception {
        /**
         * The text that was not encrypted, with any leading backtick already removed.
         */
        public String message;

        public EncryptionException(final String s) {
            super("Not encrypted!");
            message = s;
        }
    }

    public final class MeowException extends Exception {
        private String target;
        private String line;
        private boolean isReply;

        public MeowException(final String nt, final String line, final boolean reply) {
            super("Meow request.");
            target = nt;
            this.line = line;
            isReply = reply;
        }

        public final void respond(final String source, final String name, final IrcDocument doc) {
            final BlowfishSettings bs = server.getSettings();
            // Meow lines are ignored entirely when there are no Blowfish settings or handleMeow is
            // off.
            if (bs == null || !bs.handleMeow) {
                return;
            }
            String msg;
            final String[] toks;
            if (isReply) {
                // A reply has the form built below: "mcps meow meowreply <id> <target> [<ver>]
                // <nick> -> <status>". Token 4 is the target, and the status is everything after
                // "->".
                if ((toks = line.split("\\s+")) == null || toks.length < 5) {
                    return;
                }
                final String peer = toks[4];
                final int i;
                if ((i = line.indexOf('[')) == -1) {
                    return;
                }
                final int j;
                if ((j = line.indexOf(']', i + 1)) == -1) {
                    return;
                }
                line.substring(i + 1, j);
                final int k;
                if ((k = line.indexOf("->", j + 1)) == -1) {
                    return;
                }
                final String status = line.substring(k + 2).trim();

                msg = " " + Lang.formatThree("irc.blowfish.meowAns", name, peer, status);
                dispatchMessage(new TextItem(-121, source, this, name, msg, 56), doc);
            } else {
                // The request is shown before its tokens are checked, so even malformed requests
                // appear in the window.
                msg = Lang.formatTwo("irc.blowfish.meowReq", name, target);
                dispatchMessage(new TextItem(-120, source, this, name, msg, 56), doc);

                if ((toks = line.split("\\s+")) == null || toks.length < 6) {
                    return;
                }
                // Token 3 is the request id that gets echoed back. Token 5 is the encrypted probe,
                // which gets "mcps " put back in front so it decrypts like a normal message.
                final String reqid = toks[3];
                final String meowMsg = "mcps " + toks[5];
                String decMeow;
                // A probe that itself looks like a meow line throws MeowException here. It is
                // treated like a missing key.
                try {
                    decMeow = decryptIncoming(target, meowMsg);
                } catch (final MeowException e2) {
                    if (Log.verbose) {
                        e2.printStackTrace();
                    }
                    decMeow = null;
                }
                // Only a probe that decrypts to exactly "meow" counts as success. Any other result
                // means the key is present but wrong.
                final String status = decMeow == null ? "no key set or encryption deactivated" : (!decMeow.equals("meow") ? "key set but decryption fails" : "successful decryption");

                msg = "mcps meow meowreply " + reqid + " " + target + " [" + "1.12" + "] " + nick + " -> " + status;
                sendLine(new StringBuffer().append("NOTICE ").append(name).append(" :").append(msg).toString(), 0);
            }
        }
    }
}
