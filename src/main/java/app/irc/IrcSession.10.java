package app.irc;

import app.Log;
import app.lang.Lang;
import app.util.MutableInt;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;

public final class IrcSession implements Runnable, ActionListener {
    public WindowManager server;
    public ConnectionConfig settings;
    public String host;
    public String label = Channel.modeGroups[3];
    public Hashtable userModes = new Hashtable();
    public IrcDocument window;
    public IrcDocument activeTarget;
    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    public int selectedIndex = -1;
    private Hashtable channels = null;

    private String realName;
    private String commandLabel = Channel.modeGroups[2];
    private static Vector instances;

    private long lastActivity = -1;
    private Vector listeners = null;
    private PrintWriter logWriter = null;

    private Object lock = new Object();
    private Vector channelList2;
    private String channelName = null;
    private long lastActivity4 = -1;
    private Vector pending = null;
    // documents that already received the message being routed
    private Hashtable aliasMap = new Hashtable();

    private final class HelpCommand extends CommandBase4 {
        public HelpCommand() {
            super("HELP");
            setRange(0, -1, false);
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[1] = addUrl("[command]");
            parts[2] = connModeValue("Show command syntax or list all commands.");
        }

        /**
         * With no arguments the base command's behaviour is used. Otherwise each named command
         * runs in order, and an unknown name stops the loop with 8 after earlier names have
         * already run.
         */
        public final int execute(CommandArgs args) {
            int c = args.getTokenCount();
            if (c == 0) return super.execute(args);
            for (int i = 0; i < c; ++i) {
                String name = args.unknownMsgIndexOf(i);
                Command cmd = IrcSession.this.findCommand(name);
                if (cmd == null) {
                    IrcSession.this.sendMessage(Lang.formatOne("irc.errCommand", name), args);
                    return 8;
                }
                IrcSession.this.runCommand(cmd, args);
            }
            return 0;
        }
    }

    private final class AutoOpCommand extends AutoCommand {
        public AutoOpCommand() {
            super("AOP");
        }

        public final String getTextOrEmpty(boolean up) {
            return up ? "Auto op" : "auto op";
        }

        public final boolean isEnabled() {
            return IrcSession.this.settings.autoOpsUse;
        }

        public final void setEnabled(boolean v) {
            IrcSession.this.settings.autoOpsUse = v;
        }

        public final Vector getEntries() {
            return IrcSession.this.settings.autoOps;
        }

        public final AutoRule findEntry(String name) {
            return IrcSession.this.findAutoOp(name);
        }

        public final void addEntry(AutoRule rule) {
            // The cast throws if a rule other than an AutoOpList is passed.
            IrcSession.this.addAutoOp((AutoOpList) rule);
        }

        public final void applyEntries(String name, Vector entries, boolean flag) {
            IrcSession.this.applyAutoOps(name, entries, flag);
        }
    }

    private final class BanListCommand extends ListCommand {
        public BanListCommand() {
            super("GBAN", 367);
        }

        public final String getListName() {
            return "ban list";
        }

        public final char getDisplayOptionChars() {
            return 'b';
        }

        public final DefaultListModel getBanList(String name) {
            // Null when the channel is unknown or has no ban list yet.
            Channel ch = IrcSession.this.findChannel(name);
            return (ch == null || !ch.hasBanList()) ? null : ch.getBanList();
        }

        public final ListHandler createEntry(String mask) {
            return new BanListEntry(mask, 30000);
        }

        public final boolean acceptsEntry(String mask) {
            return IrcSession.this.allowCommand(mask);
        }

        public final void saveList(DefaultListModel model, String name) {
            IrcSession.this.notifyBanListChange(name, model);
        }
    }

    private final class IUserCommand extends Command {
        public IUserCommand() {
            super("IUSER");
            setRange(1, -1, false);
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[1] = addUrl("iuser nick|address [info]");
            parts[2] = connModeValue("Set or remove script event user info.");
        }

        public final int execute(CommandArgs args) {
            int count = args.getTokenCount();
            String mask = args.unknownMsgIndexOf(0);
            // data stays null when only the mask is given, and that null is passed on to
            // setUserInfo.
            String data = null;
            if (count > 1) data = args.getTokenRest(1);
            int result = IrcSession.this.scriptEngine.setUserInfo(mask, data, IrcSession.this.ignoreList);
            IrcSession.this.sendMessageCommand(Lang.formatInteger("irc.cmd.iUser", new Integer(result)), args);
            return 0;
        }
    }

    private final class StyleDemoCommand extends Command {
        public StyleDemoCommand() {
            super("STYLEDEMO");
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[2] = connModeValue("Display some formatted text with supported CBIRC features.");
        }

        public final int execute(CommandArgs args) {
            // Goes through dispatchMessage, so the demo is suppressed whenever a listener reports
            // isNotifiable.
            IrcSession.this.dispatchMessage(new TextMessage(), args.listener);
            return 0;
        }
    }

    private final class CalcBaseCommand extends CalcCommand {
        public CalcBaseCommand() {
            super(true);
        }
    }

    /**
     * A null message is ignored. If any listener reports isNotifiable, the message is not routed
     * at all, not even to doc.
     */
    private void dispatchMessage(Message message, IrcDocument doc) {
        if (message == null) return;
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isNotifiable()) return;
            }
        }
        this.routeMessage(message, doc);
    }

    private void notifyOpened() {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyClose(this);
            }
        }
    }

    private void notifyChannelChange(Channel ch) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyChannelMessage(this, ch);
            }
        }
    }

    private void notifyChannelEvent(Channel ch, int type) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyChannelStat(this, ch, type);
            }
        }
    }

    private void notifyTableUpdate(Hashtable table) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.elementAt(i);
            }
        }
    }

    private void notifyChannelTables(Channel ch, Hashtable first, Hashtable second, Hashtable third) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyChannelTables(this, ch, first, second, third);
            }
        }
    }

    private void touchChannel(Channel ch) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.elementAt(i);
            }
        }
    }

    /**
     * True when there are no listeners; otherwise every listener must be a private window.
     */
    private boolean allowAction(Object owner, String first, String second, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (!win.isPrivateWindow()) return false;
            }
        }
        return true;
    }

    private void notifyWindowState(QueryModel model, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyUserChange(this, model, flag);
            }
        }
    }

    private void notifyWindowClosed(QueryModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyUserLeave(this, model);
            }
        }
    }

    private void notifyNamesList(Vector list, String topic, boolean update) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyVectorUpdate(this, list, topic, update);
            }
        }
    }

    private void notifyListChange(Vector list, Object item, boolean added, boolean secondary) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyObjectUpdate(this, list, item, added, secondary);
            }
        }
    }

    private void notifyObject(Object obj) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyObject(this, obj);
            }
        }
    }

    private void notifyChannelMessage(Channel ch, String topic, String address, boolean action) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyChannelText(this, ch, topic, address, action);
            }
        }
    }

    private void notifyModeChange(String name, String text) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.updateTitleText(this, name, text);
            }
        }
    }

    private void notifyBanListChange(String channel, DefaultListModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.setListModel(this, channel, model);
            }
        }
    }

    /**
     * Every listener can veto; with no listeners the command is allowed.
     */
    private boolean allowCommand(String name) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (!win.askUser(this, name)) return false;
            }
        }
        return true;
    }

    private void notifyListUpdate(String channel, DefaultListModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.updateListModel(this, channel, model);
            }
        }
    }

    /**
     * Every listener must confirm; with no listeners the nick is allowed.
     */
    private boolean allowNick(String name) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (!win.confirmAction(this, name)) return false;
            }
        }
        return true;
    }

    private void notifyMaskList(String channel, DefaultListModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.addToListModel(this, channel, model);
            }
        }
    }

    /**
     * Every listener must confirm; with no listeners the mask is allowed.
     */
    private boolean allowMask(String name) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (!win.confirmQuit(this, name)) return false;
            }
        }
        return true;
    }

    /**
     * Listeners are asked in order and the first non-null file wins; null means no listener chose
     * one.
     */
    private File chooseFile(Component parent) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                File f = win.chooseFile(this, parent);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void notifyFileEvent(DccTransfer transfer, String text) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyTargetText(this, transfer, text);
            }
        }
    }

    private void notifyRefresh() {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                win.notifyNew(this);
            }
        }
    }

    private File findFile(Object source) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                File f = win.chooseSaveFile(this, source);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Only the first listener that is the default owner is asked. With none, 1 is returned.
     */
    private int resolveAction(String text, Object source) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.askWithObject(this, text, source);
            }
        }
        return 1;
    }

    /**
     * True only when the prompt writes 2 into out. If no listener is the default owner, out keeps
     * its initial value.
     */
    private boolean isConfirmed(String title, String message, Object owner) {
        MutableInt out = new MutableInt();
        renderText(owner, message, 72, title, null, null, out, false);
        return out.value == 2;
    }

    private String formatMessage(String message, String title, String value, Object owner, boolean flag) {
        int flags = flag ? 1 : 2049;
        return renderText(owner, message, flags, title, null, value, null, false);
    }

    private boolean handleInput(String first, String second) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                // The first listener that accepts the invite ends the search; false when none
                // accept or there are no listeners.
                if (win.confirmInvite(this, first, second)) return true;
            }
        }
        return false;
    }

    public final File findFileFor(Object source) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                File f = win.chooseOpenFile(this, source);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Only the first default-owner listener renders the prompt; null is returned when there is
     * none, and result is left untouched.
     */
    public final String renderText(Object owner, String message, int flags, String title, String text, String value, MutableInt result, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.askWithPrompt(this, owner, message, flags, title, text, value, result, flag);
            }
        }
        return null;
    }

    public final Object queryObject(Object target, int command, Object arg) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.dispatchWindowCommand(this, target, command, arg);
            }
        }
        return null;
    }

    /**
     * Only the first default-owner listener is told; later ones are skipped.
     */
    public final void selectTimeText(boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) { win.showChannelWindow(this, flag); return; }
            }
        }
    }

    public final void setStringFlag(String text, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) { win.notifyStringFlag(this, text, flag); return; }
            }
        }
    }

    public final String getDescription() {
        return lookupBrowserUrl();
    }

    private String lookupBrowserUrl() {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.ChatWindow win = (WindowManager.ChatWindow) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.getBrowserUrl(this);
            }
        }
        return null;
    }

    /**
     * Routes one message to every document that should show it. The map is emptied on entry and
     * before each return, so the dedupe only ever covers the current message. The early returns
     * above the query step happen while the map is still empty.
     */
    private void routeMessage(Message msg, IrcDocument explicitDoc) {
        this.aliasMap.clear();

        // Ignore reports are dropped before any document sees them when skipIgnored is set, even
        // if a caller named an explicit document.
        if (msg instanceof IgnoreReport && this.settings.skipIgnored) return;

        // Unrecognised lines are always logged in verbose mode. Mode 1 hides only lines without
        // text, mode 3 hides all of them, and any other mode shows them. Verbose mode overrides
        // both hiding modes.
        if (msg instanceof MessageLine) {
            if (Log.verbose) {
                Log.log("Unknown message: " + msg.getRawText());
            }
            MessageLine lm = (MessageLine) msg;
            switch (this.settings.unknownMsgs) {
                case 1:
                    if (!lm.hasText() && !Log.verbose) return;
                    break;
                case 3:
                    if (!Log.verbose) return;
                    break;
                default:
                    break;
            }
        }

        QueryModel query = null;
        if (msg instanceof NoticeOrPrivmsgLine) {
            String id = ((NoticeOrPrivmsgLine) msg).target;
            query = this.findQuery(id);
        } else if (msg instanceof PrivateMessage) {
            PrivateMessage pm = (PrivateMessage) msg;
            query = this.findQuery(pm.target);
        } else if (msg instanceof ActionMessage) {
            ActionMessage am = (ActionMessage) msg;
            query = am.sender;
        }

        // The query's own document receives the message first. With skipQueries set, only that
        // document and the explicit one are updated; channels, the main window and the fallback
        // are skipped.
        if (query != null) {
            IrcDocument queryDoc = query.state;
            if (this.aliasMap.get(queryDoc) == null) {
                query.attach(msg);
                this.aliasMap.put(queryDoc, queryDoc);
            }
            if (this.settings.skipQueries) {
                if (explicitDoc != null && this.aliasMap.get(explicitDoc) == null) {
                    explicitDoc.applyUpdate(msg);
                }
                this.aliasMap.clear();
                return;
            }
        }

        int messageId = msg.messageId;
        // Only messageId -3 and -4 take the broadcast branch below. Every other id is matched by
        // type, and ids with no matching type reach only the fallback document.
        if (messageId != -3 && messageId != -4) {
            if (msg instanceof ConnectionInfo) {
                ConnectionInfo ci = (ConnectionInfo) msg;
                if (ci.isOpen()) {
                    // A ready connection event goes to every channel and to the explicit document,
                    // then returns, so the active target and main window fallback are not used.
                    if (ci.isReady()) {
                        // The channel table is read under this lock. The explicit and fallback
                        // document updates run outside it.
                        synchronized (this.lock) {
                            if (this.channels != null) {
                                Enumeration e2 = this.channels.elements();
                                while (e2.hasMoreElements()) {
                                    Channel ch2 = (Channel) e2.nextElement();
                                    IrcDocument doc = ch2.document;
                                    if (this.aliasMap.get(doc) != null) continue;
                                    ch2.appendLine(msg);
                                    this.aliasMap.put(doc, doc);
                                }
                            }
                        }
                        if (explicitDoc != null && this.aliasMap.get(explicitDoc) == null) {
                            explicitDoc.applyUpdate(msg);
                        }
                        this.aliasMap.clear();
                        return;
                    } else if (ci.isOpen()) {
                        Channel ch3 = ci.getSession();
                        // A channel event reaches only its own channel, and only if that channel
                        // is still joined. Otherwise it is logged in verbose mode and falls
                        // through to the fallback document.
                        if (ch3 != null && this.isChannelJoined(ch3, false)) {
                            IrcDocument doc = ch3.document;
                            if (this.aliasMap.get(doc) == null) {
                                ch3.appendLine(msg);
                                this.aliasMap.put(doc, doc);
                            }
                            if (explicitDoc != null && this.aliasMap.get(explicitDoc) == null) {
                                explicitDoc.applyUpdate(msg);
                            }
                            this.aliasMap.clear();
                            return;
                        }
                        if (Log.verbose) {
                            Log.log("Unknown channel [7]: " + (ch3 != null ? ch3.name : null));
                            Log.log(" Message: " + msg.getRawText());
                        }
                    }
                }
            } else if (msg instanceof Labeled) {
                Labeled labeled = (Labeled) msg;
                if (labeled.getCeObject()) {
                    synchronized (this.lock) {
                        // With forwardNicks set, a labelled event is copied to each channel whose
                        // nick list holds that label. A document shared by several channels still
                        // gets one copy.
                        if (this.settings.forwardNicks && this.channels != null) {
                            String target2 = labeled.getLabel();
                            Enumeration e3 = this.channels.elements();
                            while (e3.hasMoreElements()) {
                                Channel ch4 = (Channel) e3.nextElement();
                                IrcDocument doc = ch4.document;
                                if (this.aliasMap.get(doc) != null) continue;
                                if (!ch4.hasNick(target2)) continue;
                                ch4.appendLine(msg);
                                this.aliasMap.put(doc, doc);
                            }
                        }
                    }
                }
            }
        } else {
            // these messages go to every channel and to the main window
            synchronized (this.lock) {
                if (this.channels != null) {
                    Enumeration e = this.channels.elements();
                    while (e.hasMoreElements()) {
                        Channel ch = (Channel) e.nextElement();
                        IrcDocument doc = ch.document;
                        if (this.aliasMap.get(doc) != null) continue;
                        ch.appendLine(msg);
                        this.aliasMap.put(doc, doc);
                    }
                }
            }
            if (this.aliasMap.get(this.window) == null) {
                this.window.applyUpdate(msg);
                this.aliasMap.put(this.window, this.window);
            }
        }

        // The fallback is the explicit document, else the active target when forwardDefDoc is set,
        // else the main window. It is skipped if it already received the message above.
        IrcDocument fallback;
        if (explicitDoc != null) {
            fallback = explicitDoc;
        } else {
            fallback = this.settings.forwardDefDoc ? this.activeTarget : null;
            if (fallback == null) fallback = this.window;
        }
        if (this.aliasMap.get(fallback) == null) {
            fallback.applyUpdate(msg);
        }
        this.aliasMap.clear();
    }

    private boolean authenticate(CommandArgs ctx) {
        // Never forces a reset, so an already unlocked store returns true without prompting.
        return this.authenticateKey(ctx, null, false);
    }

    /**
     * Unlocks the Blowfish settings. The key is taken from masterKey if it is non-empty, then from
     * the server's stored key, then from a prompt. It returns whether the settings end up
     * unlocked.
     */
    private boolean authenticateKey(CommandArgs ctx, String masterKey, boolean forceReset) {
        boolean ok;
        BlowfishSettings bf = this.server.getSettings();
        if (bf == null) {
            this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errInit"), ctx);
            return false;
        }
        boolean wasUnlocked = bf.isUnlocked();
        // Without forceReset, an unlocked store returns true at once and no key is asked for.
        if (wasUnlocked && !forceReset) {
            return true;
        }
        String key = masterKey;
        if (key == null || key.length() == 0) {
            key = this.server.masterKey;
            if (key == null) {
                key = this.promptMasterKey(bf, ctx);
            }
            // A cancelled prompt is not an error; the current state is returned, which is true
            // only under forceReset on an already unlocked store.
            if (key == null) {
                return bf.isUnlocked();
            }
        }

        // When the store is already unlocked, setKey acts as a master key change. A failure leaves
        // it unlocked and is reported only as a message.
        if (bf.isUnlocked()) {
            if (!bf.setKey(key)) {
                this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errKey2"), ctx);
            } else {
                this.sendNoticeWithLevel(Lang.getStringOrEmpty("irc.blowfish.mkChanged"), ctx, 56);
            }
        } else if (!bf.setKey(key)) {
            // After too many failed tries the user must confirm. The store is then locked and one
            // fresh key is asked for, with no further retry if that key also fails.
            if (bf.isLockedOut()) {
                if (!this.isConfirmed(Lang.getDecodedString("irc.blowfish.mkTitle"), Lang.getStringOrEmpty("irc.blowfish.errTries"), ctx.owner)) {
                    return false;
                }
                bf.lock();
                key = this.promptMasterKey(bf, ctx);
                if (key == null) {
                    return false;
                }
                if (!bf.setKey(key)) {
                    this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errKey2"), ctx);
                }
            } else {
                this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errMKey"), ctx);
            }
        } else {
            this.sendNoticeWithLevel(Lang.getStringOrEmpty("irc.blowfish.unlocked"), ctx, 56);
        }
        // Tabs are stopped only on a locked-to-unlocked change, not when a key is re-set on a
        // store that was already open.
        if ((ok = bf.isUnlocked()) && !wasUnlocked) {
            this.server.stopAllTabs();
        }
        return ok;
    }

}
