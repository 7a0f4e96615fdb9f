package app.irc;

import app.irc.util.Wildcard;
import app.lang.Lang;
import app.util.MutableBoolean;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.Timer;

// Notify list, scheduled tasks, ignore, auto-op, auto-voice and protect lists,
// nick renaming in those lists, channel parting and the DCC chat and send starters.
// Members declared in other parts of this class and used here:
//   public AccessList accessList
//   private Vector listeners
//   private void cancelChats()
//   private void partChannelWithReason(Channel channel, String reason)
//   private synchronized boolean sendLine(String line, int level)
//   private void notifyBanListChange(String name, DefaultListModel model)
//   public final Channel findChannel(String name)
//   public final void openQuery(String nick)
//   public final boolean isConnected()
//   public final void reportChannelOnly(Command command, CommandArgs args)
//   public final void sendMessage(String text, CommandArgs args)
//   public final void dispatchMessage(Message message, ChatDocument doc)
//   public final void sendTextTo(String text, ChatDocument doc)
//   private boolean queueDccSend(String nick, Component component, File file, URL url, String label, boolean z1, boolean z2, boolean z3, ChatDocument doc)
public final class IrcSession implements Runnable, ActionListener {
    public ConnectionConfig settings;

    public IrcCollator ignoreList = new IrcCollator();
    public String host;
    public String networkName;
    public String server2;
    private Timer reconnectTimer = null;
    private Vector channelList = null;
    public Hashtable activeTasks = null;

    private int retryCount = 4;
    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    private BufferedReader reader = null;
    private PrintWriter logWriter = null;
    private long lastActivity3;
    private Vector channelList3;
    private Hashtable channels = null;
    private Vector dccTransfers = null;

    private Object lock = new Object();
    private Object dccLock = new Object();
    private boolean connected2 = false;
    private boolean commandsLoaded = false;


    public final NotifyRule findNotify(String nick) {
        Vector<NotifyRule> notifies;
        if ((notifies = settings.notifies) == null) return null;

        for (int i = 0; i < notifies.size(); i++) {
            NotifyRule rule = notifies.elementAt(i);
            if (ignoreList.compare2(rule.nick, nick) == 0) return rule;
        }
        return null;
    }
    public final void addNotifyNick(String nick) { addNotify(nick, false); }
    public final void addNotify(String nick, boolean enabled) {
        // Duplicates, judged by ignoreList.compare2 on the nick, are not added.
        if (findNotify(nick) == null) {
            settings.addNotify(new NotifyRule(nick, enabled));
            startNotifyTimer();
        }
    }
    public final void removeNotify(String nick) {
        NotifyRule existing;
        if ((existing = findNotify(nick)) != null) {
            Vector<NotifyRule> notifies;
            (notifies = settings.notifies).removeElement(existing);
            // The timer stops when the last rule goes, but rule state is left as is because clear
            // is false.
            if (notifies.size() == 0) stopNotifyTimer(false);
        }
    }
    public final void toggleNotify(String nick) {
        if (findNotify(nick) == null)
            addNotifyNick(nick);
        else removeNotify(nick);
    }


    /**
     * The flag is stored even when offline. The timer is only touched while connected. Disabling
     * also resets every rule's state.
     */
    public final void setNotifyEnabled(boolean enabled) {
        settings.notifiesUse = enabled;
        if (!isConnected()) return;
        if (enabled) startNotifyTimer();
        else stopNotifyTimer(true);
    }
    /**
     * If either list is null, the new list is taken as is. Otherwise each new rule copies state
     * from every old rule whose target compares equal, so with duplicates the last old match wins.
     */
    public final void replaceNotifies(Vector notifies) {
        Vector prev;
        if ((prev = settings.notifies) == null || notifies == null) {
            settings.notifies = notifies;
            return;
        }
        for (int i = 0; i < notifies.size(); i++) {
            NotifyRule candidate = (NotifyRule) notifies.elementAt(i);
            for (int j = 0; j < prev.size(); j++) {
                NotifyRule old = (NotifyRule) prev.elementAt(j);
                if (ignoreList.compare2(candidate.target, old.target) == 0)
                    candidate.copyFrom(old);
            }
        }
        settings.notifies = notifies;
    }
    private void startNotifyTimer() {
        // The timer does not start while notify is disabled or the list is null or empty.
        if (!settings.notifiesUse) return;
        Vector notifies;
        if ((notifies = settings.notifies) == null || notifies.size() == 0)
            return;
        // The timer is built once with the notifyDelay current at that time. Later changes to
        // notifyDelay do not reach an existing timer.
        if (reconnectTimer == null)
            reconnectTimer = new Timer(settings.notifyDelay, this);
        reconnectTimer.start();
    }

    /**
     * Timer tick for the notify list. While an earlier ISON batch is still queued in channelList,
     * no new ISON is sent, so at most one batch waits for a reply at a time.
     */
    public final void actionPerformed(ActionEvent ev) {
        Vector<NotifyRule> _notifies;
        if ((_notifies = settings.notifies) == null) return;
        if (channelList != null && channelList.size() > 0) return;

        long _now = System.currentTimeMillis();
        Vector batch = null;
        StringBuffer sb = null;
        int gap = settings.notifyInterval;
        for (int i = 0; i < _notifies.size(); i++) {
            NotifyRule NotifyRule;
            Date sent;
            // A nick is due if it was never sent or was last sent more than notifyInterval ms ago.
            // It is stamped now, so it will not be due again until that gap has passed.
            if ((sent = (NotifyRule = _notifies.elementAt(i)).sentAt) == null
                    || (_now - sent.getTime()) > gap) {
                NotifyRule.stampSent();
                String target = NotifyRule.nick;
                if (batch == null) {
                    batch = new Vector();
                    sb = new StringBuffer(target);
                } else {
                    sb.append(' ');
                    sb.append(target);
                }
                batch.addElement(NotifyRule);
            }
        }
        // All due nicks share one line. For example, due nicks alice and bob give "ISON alice
        // bob". The batch of rules is queued in channelList in send order, so each reply can be
        // matched to its batch.
        if (sb != null) {
            if (channelList == null)
                channelList = new Vector();
            channelList.addElement(batch);
            sendLine(new StringBuffer("ISON ")
                    .append(sb.toString()).toString(), 0);
        }
    }


    /**
     * Stopping keeps the timer object, so startNotifyTimer reuses it.
     */
    private void stopNotifyTimer(boolean clear) {
        if (reconnectTimer != null)
            reconnectTimer.stop();

        Vector notifies;
        if (clear && (notifies = settings.notifies) != null)
            for (int i = 0; i < notifies.size(); i++) {
                NotifyRule rule = (NotifyRule) notifies.elementAt(i);
                rule.reset();
            }
    }
    public static String toUpperKey(String key) {
        // task keys are compared case-insensitively
        return key.toUpperCase();
    }
    private void addTask(ScheduledTask task) {
        if (activeTasks == null)
            activeTasks = new Hashtable();
        else stopTask(task);

        // put replaces any entry already stored under the same key.
        activeTasks.put(task.key(), task);
        task.start();
    }

    private int forEachTask(String name, boolean wildcard, TaskMatcher matcher) {
        return forEachTask(name, wildcard, matcher, null);
    }

    // Counts the tasks the matcher accepts: the named task, or every task matching the pattern (all if none given).
    private int forEachTask(String name, boolean wildcard, TaskMatcher matcher, Object arg) {
        int total = 0;
        if (activeTasks == null) return 0;

        // For an exact name the matcher is called even when no task has that key, so accept can
        // receive null.
        if (name != null && !wildcard) {
            ScheduledTask t = findTask(name);
            if (name != null && matcher.accept(t, arg)) total++;
        } else {
            Enumeration elements = activeTasks.elements();
            while (elements.hasMoreElements()) {
                ScheduledTask t = (ScheduledTask) elements.nextElement();
                // With no name, every task is offered to the matcher. With a name, only tasks
                // whose taskName matches the wildcard pattern are offered.
                if (name != null && !Wildcard.matches(t.taskName, name) || !matcher.accept(t, arg)) continue;
                total++;
            }
        }
        return total;
    }

    // Lowest positive number not yet used as a task key.
    private String nextTaskKey() {
        // For example, with keys 1, 2 and 4 in use this returns "3". With no table yet it returns
        // "1".
        int n = 1;
        if (activeTasks == null) return Integer.toString(1);
        while (true) {
            String key = Integer.toString(n);
            if (findTask(key) == null) return key;
            n++;
        }
    }


    private ScheduledTask findTask(String key) {
        if (activeTasks == null) return null;
        return (ScheduledTask) activeTasks.get(toUpperKey(key));
    }
    public final boolean stopTaskNamed(String name) {
        ScheduledTask t = findTask(name);
        return stopTask(t);
    }

    /**
     * Returns false only for a null task.
     */
    private static final boolean stopTask(ScheduledTask time) {
        if (time != null) {
            time.stop(true);
            return true;
        }
        return false;
    }
    /**
     * With savedOnly set, tasks whose enabled2 is false are skipped. Returns how many tasks were
     * stopped and removed.
     */
    private int stopAllTasks(boolean savedOnly) {
        if (activeTasks == null) return 0;

        Enumeration elements = activeTasks.elements();

        int total = 0;

        Vector stopped = null;

        while (elements.hasMoreElements()) {
            ScheduledTask t = (ScheduledTask) elements.nextElement();
            if (savedOnly && !t.enabled2) continue;
            t.stop(false);

            if (stopped == null) stopped = new Vector();
            stopped.addElement(t);
            total++;
        }

        // Tasks are removed only after the walk ends, so the table is not changed while its
        // enumeration is in use.
        if (stopped != null) {
            for (int i = 0; i < stopped.size(); i++) {
                ScheduledTask t = (ScheduledTask) stopped.elementAt(i);
                // Removal uses toUpperKey(taskName), and findTask looks keys up the same way.
                // task.key() must therefore produce that same form, or stopped tasks stay in the
                // table.
                activeTasks.remove(toUpperKey(t.taskName));
            }
        }

        return total;
    }
    private int countDccTransfers() {
        synchronized (dccLock) {
            if (dccTransfers == null) return 0;

            int n = 0;

            for (int i = 0; i < dccTransfers.size(); i++) {
                Object cci;
                if ((cci = dccTransfers.elementAt(i)) instanceof DccTransfer)
                    n++;
            }
            return n;
        }
    }

    private int countDccChats() {
        synchronized (dccLock) {
            if (dccTransfers == null) return 0;

            int n = 0;

            for (int i = 0; i < dccTransfers.size(); i++) {
                Object cci;
                if ((cci = dccTransfers.elementAt(i)) instanceof DccChat)
                    n++;
            }
            return n;
        }
    }
    public final DccChat findDccChat(String nick) {
        return findDccChatMatching(nick, true);
    }
    private DccChat findDccChatMatching(String str, boolean includeOutgoing) {
        synchronized (dccLock) {
            if (dccTransfers == null) return null;

            for (int i = 0; i < dccTransfers.size(); i++) {
                Object cci;
                if ((cci = dccTransfers.elementAt(i)) instanceof DccChat) {
                    DccChat chat = (DccChat) cci;
                    // When includeOutgoing is false, chats with outgoing set are skipped. The
                    // first match in list order is returned.
                    if ((includeOutgoing || !chat.outgoing)
                            && ignoreList.compare2(chat.nick, str) == 0)
                        return chat;
                }
            }
            return null;
        }
    }
    public final void openDccChat(String str, ChatDocument docIrc) {
        startDccChat(str, false, false, docIrc);
    }
    private boolean startDccChat(String dest, boolean bypassSpamCheck, boolean stealth, ChatDocument doc) {
        return startDccChat(dest, null, bypassSpamCheck, stealth, doc);
    }
    public final boolean startDccChat(String target, String label, boolean bypassSpamCheck, boolean stealth, ChatDocument doc) {
        synchronized (dccLock) {
            if (dccTransfers == null) dccTransfers = new Vector();

            // The error -82 is reported to doc and no chat is created. countDccChats takes dccLock
            // again, which is fine because Java monitors are reentrant.
            if (countDccChats() > settings.maxChats) {
                dispatchMessage(new ServerErrorMessage(-82, null, this,
                        Lang.getStringOrEmpty("irc.errMaxDCCChat")), doc);
                return false;
            }

            // The label is the explicit label if given, else the access list mask for the target,
            // else the target itself.
            if (label == null)
                label = accessList.getMask(target);
            if (label == null) label = target;

            // With bypassSpamCheck set, no chat is created or started, yet true is still returned.
            if (!bypassSpamCheck) {
                DccChat nfo = new DccChat(this, listeners, target, label, stealth, null, false);
                dccTransfers.addElement(nfo);
                nfo.start();
            }
            return true;
        }

    }
    public final boolean offerFile(String nick, Component fileName, ChatDocument doc) {
        return queueDccSendFlags(nick, fileName, settings.defuseTurbo,
                settings.dccAutoAccept, false, doc);
    }
    private boolean queueDccSendFlags(String dest, Component selected, boolean turbo, boolean addToDatabase, boolean logToDisk, ChatDocument doc) {
        return queueDccSend(dest, selected, null, null, null, turbo, addToDatabase, logToDisk, doc);
    }
    public final boolean queueDccFile(String target, File localFile, String label, boolean turbo, boolean addToDatabase, boolean logToDisk, ChatDocument doc) {
        return queueDccSend(target, null, localFile, null, label, turbo, addToDatabase, logToDisk, doc);
    }
    private boolean queueDccUrl(String dest, URL url, String fileName, boolean turbo, boolean addToDatabase, boolean logToDisk, ChatDocument doc) {
        return queueDccSend(dest, null, null, url, fileName, turbo, addToDatabase, logToDisk, doc);
    }
    /**
     * Returns the first matching entry regardless of ignoresUse.
     */
    public final IgnoreEntry findIgnore(String string) {
        Vector patterns;
        if ((patterns = settings.ignores) == null) return null;

        IgnoreEntry nfo;
        for (int i = 0; i < patterns.size(); i++)
            if ((nfo = (IgnoreEntry) patterns.elementAt(i)).matches(string, ignoreList))
                return nfo;
        return null;
    }
    private void applyIgnores(ChatDocument doc) {
        Vector patterns;
        if ((patterns = settings.ignores) == null) return;

        // Each entry's code is sent to doc in list order.
        for (int i = 0; i < patterns.size(); i++)
            sendTextTo(((IgnoreEntry) patterns.elementAt(i)).getItalicCode(), doc);

    }
    /**
     * Unlike findIgnore, this honors ignoresUse and also checks the event mask.
     */
    private boolean isIgnored(String origin, int mask) {
        if (!settings.ignoresUse) return false;

        Vector patterns;
        if ((patterns = settings.ignores) == null) return false;

        IgnoreEntry ignr;
        for (int i = 0; i < patterns.size(); i++)
            if ((ignr = (IgnoreEntry) patterns.elementAt(i)).matches(origin, mask, ignoreList))
                return true;
        return false;
    }
    public final void addIgnore(String string) {
        if (findIgnore(string) == null)
            settings.addIgnore(new IgnoreEntry(string));
    }
    public final void removeIgnore(IgnoreEntry mask) {
        // A non-null entry is assumed to come from settings.ignores, so that list is not null
        // here.
        if (mask != null) {
            Vector x;
            (x = settings.ignores).removeElement(mask);
        }
    }


    /**
     * Only entries that are inverted, literal and match the old nick are renamed. Every element of
     * each list is cast to HostMask, so all four lists must hold HostMask instances.
     */
    private void renameNickIn(Vector mylist, String fm, String to) {
        if (mylist == null) return;
        HostMask hm;
        for (int i = 0; i < mylist.size(); i++)
            if ((hm = (HostMask) mylist.elementAt(i)).inverted && hm.matches(fm, ignoreList)
                    && hm.isLiteral()) hm.setNick(to);
    }
    private void renameEverywhere(String fm, String to) {
        renameNickIn(settings.ignores, fm, to);
        renameNickIn(settings.autoOps, fm, to);
        renameNickIn(settings.autoVoices, fm, to);
        renameNickIn(settings.notifies, fm, to);
    }
    public final AutoOpList findAutoOp(String md) {
        return findAutoOpFor(md, null);
    }
    public final AutoOpList findAutoOpFor(String md, String channelName) {
        Vector automatic;
        if ((automatic = settings.autoOps) == null) return null;

        AutoOpList nfo;

        // The first entry matching the mask decides. If that entry does not apply to channelName,
        // null is returned without looking at later entries.
        for (int i = 0; i < automatic.size(); i++)
            if ((nfo = (AutoOpList) automatic.elementAt(i)).matches(md, ignoreList)) {
                if (channelName != null && !nfo.appliesTo(channelName, ignoreList))
                    return null;
                return nfo;
            }
        return null;
    }
    public final void addAutoOpEntry(String targetNick, Vector validChan, boolean on) {
        if (findAutoOp(targetNick) == null)
            settings.addAutoOp(new AutoOpList(targetNick, validChan, on));
    }
    public final void removeAutoOp(AutoOpList AutoOpList) {
        // A non-null entry is assumed to come from settings.autoOps, so that list is not null
        // here.
        if (AutoOpList != null) {
            Vector x;
            (x = settings.autoOps).removeElement(AutoOpList);
        }
    }
    private boolean autoOpIfMatches(String tar, String md, Channel where) {
        // Nothing is sent unless we are operator in the channel.
        if (!where.isSelfOperator()) return false;

        AutoOpList nfo;
        // For example, channel #c and nick bob give "MODE #c +o bob".
        if ((nfo = findAutoOp(md)) != null && nfo.appliesTo(where.name, ignoreList)) {
            sendLine(new StringBuffer("MODE ")
                    .append(where.name).append(" +o ")
                    .append(tar).toString(), 0);
            return true;
        }
        return false;
    }
    public final AutoVoiceMode findAutoVoice(String md) {
        return findAutoVoiceFor(md, null);
    }
    public final AutoVoiceMode findAutoVoiceFor(String md, String channelName) {
        Vector automatic;
        if ((automatic = settings.autoVoices) == null) return null;

        AutoVoiceMode nfo;
        // The first matching entry decides, the same way as in findAutoOpFor.
        for (int i = 0; i < automatic.size(); i++)
            if ((nfo = (AutoVoiceMode) automatic.elementAt(i)).matches(md, ignoreList)) {
                if (channelName != null && !nfo.appliesTo(channelName, ignoreList))
                    return null;
                return nfo;
            }
        return null;
    }
    public final void addAutoVoice(String md, Vector mask, boolean bypassSpamCheck) {
        if (findAutoVoice(md) == null)
            settings.addAutoVoice(new AutoVoiceMode(md, mask, bypassSpamCheck));
    }
    public final void removeAutoVoice(AutoVoiceMode a) {
        // A non-null entry is assumed to come from settings.autoVoices, so that list is not null
        // here.
        if (a != null) {
            Vector x;
            (x = settings.autoVoices).removeElement(a);
        }
    }
    private boolean autoVoiceIfMatches(String tar, String md, Channel where) {
        // Nothing is sent unless we are operator in the channel.
        if (!where.isSelfOperator()) return false;

        AutoVoiceMode nfo;
        if ((nfo = findAutoVoice(md)) != null && nfo.appliesTo(where.name, ignoreList)) {
            sendLine(new StringBuffer("MODE ")
                    .append(where.name).append(" +v ")
                    .append(tar).toString(), 0);
            return true;
        }
        return false;
    }
    public final ProtectEntry findProtect(String md) {
        return findProtectFor(md, null);
    }
    public final ProtectEntry findProtectFor(String md, String channelName) {
        Vector automatic;
        if ((automatic = settings.protects) == null) return null;

        ProtectEntry nfo;

        // The first matching entry decides, the same way as in findAutoOpFor.
        for (int i = 0; i < automatic.size(); i++)
            if ((nfo = (ProtectEntry) automatic.elementAt(i)).matches(md, ignoreList)) {
                if (channelName != null && !nfo.appliesTo(channelName, ignoreList))
                    return null;
                return nfo;
            }
        return null;
    }
    public final void addProtect(String md, Vector mask, boolean bypassSpamCheck) {
        if (findProtect(md) == null)
            settings.addProtect(new ProtectEntry(md, mask, bypassSpamCheck));
    }
    public final void removeProtect(ProtectEntry a) {
        // A non-null entry is assumed to come from settings.protects, so that list is not null
        // here.
        if (a != null) {
            Vector x;
            (x = settings.protects).removeElement(a);
        }
    }
    private boolean applyProtectOne(String tar, String md, Channel where, int fx, MutableBoolean mb) {
        String t[];
        (t = new String[1])[0] = md;
        return applyProtects(tar, t, where, fx, mb);
    }
    // fx 1 re-ops a deopped protected user, fx 2 re-invites a kicked one
    private boolean applyProtects(String tar, String md[], Channel where, int fx, MutableBoolean mb) {
        if (!where.isSelfOperator()) return false;

        String name = where.name;
        ProtectEntry nfo;
        // A protected target is never deopped or kicked in return.
        if (findProtectFor(tar, name) != null)
            return true;

        for (int i = 0; i < md.length; i++)
            if ((nfo = findProtectFor(md[i], name)) != null)
                switch (fx) {
                    case 1:
                        // fx 1 deops tar once, then re-ops the protected nick md[i].
                        if (!mb.value) {
                            sendLine(new StringBuffer("MODE ")
                                    .append(name).append(" -o ")
                                    .append(tar).toString(), 0);
                        }
                        sendLine(new StringBuffer("MODE ")
                                .append(name).append(" +o ")
                                .append(md[i]).toString(), 0);
                        mb.value = true;
                        break;
                    case 2:
                        // fx 2 kicks tar once with the entry's kick reason, then re-invites md[i].
                        if (!mb.value) {
                            String s = nfo.getKickReason();
                            sendLine(new StringBuffer("KICK ")
                                    .append(name).append(" ")
                                    .append(tar).append(" :")
                                    .append(s).toString(), 0);
                        }

                        sendLine(new StringBuffer("INVITE ")
                                .append(md[i]).append(" ")
                                .append(name).toString(), 0);
                        mb.value = true;
                        break;
                }
        return true;
    }

    /**
     * Parts every channel with a null reason.
     */
    private void partAllChannels(boolean cancelDccChat) {
        partChannels(null, cancelDccChat);
    }
    private void partChannels(String why, boolean cancelDccChat) {
        synchronized (lock) {
            if (channels != null) {
                // Parting works from a copy of the channel values, so the loop does not depend on
                // channels changing while it runs.
                Vector goAway = new Vector(channels.values());
                for (int i = 0; i < goAway.size(); i++)  {
                    partChannelWithReason((Channel) goAway.elementAt(i), why);
                }
            }
        }
        // DCC chats are cancelled after lock is released.
        if (cancelDccChat) cancelChats();
    }


    private final class AutoSetCommand extends CalcCommand {
        public AutoSetCommand() {
            super(true);
        }
    }

    private final class AccessEntry extends CommandBase2 {
        public AccessEntry() {
            super(true, false);
        }
    }
    private final class QueryCommand extends Command {
        public QueryCommand() {
            super("QUERY", 1);
            // Exactly one argument, the nick, is required.
            setRange(1, 1, false);
        }
        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("nick");
            parts[2] = connModeValue("Open a query window.");
        }
        public final int execute(CommandArgs _cj) {
            String loginName = _cj.unknownMsgIndexOf(0);
            openQuery(loginName);
            return 0;
        }
    }

    private final class StyleDemoCommand extends Command {
        public StyleDemoCommand() {
            super("STYLEDEMO");
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[2] = connModeValue("Display some formatted text with supported CBIRC features.");
        }

        public final int execute(CommandArgs xo) {
            dispatchMessage(new TextMessage(), xo.listener);
            return 0;
        }
    }

    private final class NamesCommand extends Command {
        public NamesCommand() {
            super("NAMES", 1);
            setRange(0, 1, false);
        }
        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[#channel]");
            parts[2] = connModeValue("List users in a channel.");
        }
        public final int execute(CommandArgs cj) {
            String name = null;

            // One argument names the channel. With none, the current channel is used, and 6 is
            // returned if there is none.
            if (cj.getTokenCount() == 1) name = cj.unknownMsgIndexOf(0);
            else {
                Channel ce;
                if ((ce = cj.getCeObject()) != null)
                    name = ce.name;
            }

            if (name == null) {
                reportChannelOnly(this, cj);
                return 6;
            }

            sendLine(new StringBuffer("NAMES ").append(name).toString(), 0);
            return 0;
        }
    }

    private final class InviteCommand extends Command {
        public InviteCommand() {
            super("INVITE", 1);
            setRange(1, 2, false);
        }
        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("nick [channel]");
            parts[2] = connModeValue("Invite a user to a channel.");
        }
        public final int execute(CommandArgs xg) {
            String tar = xg.unknownMsgIndexOf(0);

            // With two arguments the second is the channel. Otherwise the current channel is used,
            // and 8 is returned if there is none.
            if (xg.getTokenCount() == 2) {
                String name = xg.unknownMsgIndexOf(1);
                sendLine(new StringBuffer("INVITE ").append(tar)
                        .append(" ").append(name).toString(), 0);
            } else {
                Channel ce;
                if ((ce = xg.getCeObject()) == null) {
                    sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), xg);
                    return 8;
                }

                sendLine(new StringBuffer("INVITE ").append(tar).append(" ").append(ce.name).toString(), 0);
            }
            return 0;
        }
    }

    private final class DeopCommand extends Command {
        public DeopCommand() {
            super("DEOP", 1);
            setRange(1, 2, false);
        }
        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[#channel] nick");
            parts[2] = connModeValue("Remove operator status.");
        }
        public final int execute(CommandArgs xy) {
            Channel ce;
            String name = null, op = null;

            // With two arguments the first is the channel and the second the nick. For example,
            // "#c bob" sends "MODE #c -o bob" without needing a current channel.
            if (xy.getTokenCount() == 2) {
                op = xy.unknownMsgIndexOf(1);
                name = xy.unknownMsgIndexOf(0);
                sendLine(new StringBuffer("MODE ")
                        .append(name).append(" -o ")
                        .append(op).toString(), 0);
                return 0;
            }

            if ((ce = xy.getCeObject()) == null) {
                reportChannelOnly(this, xy);
                return 6;
            }

            op = xy.unknownMsgIndexOf(0);
            sendLine(new StringBuffer("MODE ")
                    .append(ce.name).append(" -o ")
                    .append(op).toString(), 0);
            return 0;
        }
    }

    public final class BanListEntry extends ListHandler {
        public BanListEntry(String n, int idle) {
            super(n, idle);
        }
        // only ban list replies (367) and the end of the ban list (368)
        public final boolean accepts(int code, Object parm) {
            switch (code) {
                case 367:
                case 368:
                    return super.accepts(code, parm);
                default:
                    return false;
            }
        }
        public final boolean isEndReply(int code) {
            switch (code) {
                case 368:
                    return true;
                default:
                    return false;
            }
        }
        /**
         * A joined channel supplies its own ban list. Otherwise a fresh model is used that is tied
         * to no channel.
         */
        public final DefaultListModel createModel() {
            Channel ce;
            return (ce = findChannel(listName)) != null
                    ? ce.getBanList()
                    : new DefaultListModel();
        }
        public final void populate(String content, DefaultListModel listModel) {
            notifyBanListChange(content, listModel);
        }
    }
    /**
     * accept may receive null when an exact name has no task.
     */
    private interface TaskMatcher {
        /**
         * @return true if the task is counted.
         */
        boolean accept(ScheduledTask task, Object _secondParm);
    }
}
