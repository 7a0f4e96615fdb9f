package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.Accumulator;
import app.util.MutableChar;
import app.util.MutableString;
import app.util.TimeFormat;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class IrcSession implements Runnable, ActionListener {
    public IrcSettings settings;
    public ScriptEngine scriptEngine;
    // Channel mode letters grouped by how they take a parameter.
    private String listModeChars = Channel.modeClasses[0];
    private String paramModeChars = Channel.modeClasses[1];
    private String setOnlyParamModeChars = Channel.modeClasses[2];
    public UserList userList;
    private static Vector instances;
    private Vector queue = new Vector<>();
    private boolean initialized;
    private Vector handlers;
    private long lastActivityTime = -1L;
    private Hashtable aliasMap = new Hashtable<>();

    private final class DefaultSwitchCommand extends SwitchCommand {
        public DefaultSwitchCommand() {
            super(true, false);
        }
    }

    private final class DefaultOptionCommand extends OptionCommand {
        public DefaultOptionCommand() {
            super(true, false);
        }
    }

    private final class AutoVoiceCommand extends AutoListCommand {
        public AutoVoiceCommand() {
            super("AVOICE");
        }

        public final String label(boolean capitalized) {
            if (capitalized) {
                return "Auto voice";
            }
            return "auto voice";
        }

        public final boolean isEnabled() {
            return IrcSession.this.settings.autoVoice;
        }

        public final void setEnabled(boolean enabled) {
            IrcSession.this.settings.autoVoice = enabled;
        }

        public final Vector entries() {
            return IrcSession.this.settings.autoVoiceMasks;
        }

        public final ListEntry createEntry(String mask) {
            return IrcSession.this.createAutoVoiceEntry(mask);
        }

        public final void addEntry(ListEntry entry) {
            IrcSession.this.addListEntry((MaskEntry) entry);
        }

        public final void apply(String channelName, Vector masks, boolean adding) {
            IrcSession.this.applyAutoList(channelName, masks, adding);
        }
    }

    private final class RepeatCommand extends Command {
        public RepeatCommand() {
            super("");
        }

        public final void describe(String[] lines) {
            super.describe(lines);
            lines[2] = localize("Repeat the last line entered in this window.");
        }

        public final int execute(CommandContext context) {
            MutableString lastLine = new MutableString();
            if (IrcSession.this.fetchLastLine(lastLine, context.target, false)) {
                IrcSession.this.sendInput(context.target, context.window, lastLine.value);
            } else {
                SoundPlayer.play("error");
            }
            return 0;
        }
    }

    static class ModeSpec {
        public char letter;
        public String name;
        public Character key;
        public Vector values;

        public ModeSpec(char letter, String name) {
            this.letter = letter;
            this.name = name;
            key = new Character(letter);
        }

        public final void addValue(String value) {
            if (values == null) {
                values = new Vector<>();
            }
            values.addElement(value);
        }

        public final boolean hasValues() {
            if (values != null) {
                return true;
            }
            return false;
        }
    }

    private void playPrivMsgSound() {
        if (settings.privMsgSound) {
            SoundPlayer.play("privMsg");
        }
    }

    // Formats a topic time given in seconds; returns null if it is not a number.
    private static String formatTopicTime(String seconds) {
        long unusedTime = 0L;
        long parseLong;
        try {
            parseLong = Long.parseLong(seconds);
        } catch (Exception ex) {
            return null;
        }
        long time = parseLong * 1000L;
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat format;
        String text = (format = new SimpleDateFormat()).format(date);
        if (currentTimeMillis > time) {
            text = Lang.formatTwo("irc.msgTimeRel", text, TimeFormat.formatDuration(currentTimeMillis - time, 3));
        }
        return text;
    }

    private void onTopic(IrcMessage message, int code, String line, boolean quiet) {
        if (code == 333) {
            String[] params;
            if ((params = message.params()) != null && params.length == 4) {
                String channelName = params[1];
                String setter = IrcMessage.nickFromMask(params[2]);
                String time;
                String text = (time = formatTopicTime(params[3])) == null ? Lang.formatOne("irc.msgTopic", setter)
                        : Lang.formatTwo("irc.msgTopic2", setter, time);
                Channel channel = findChannel(channelName);
                ChannelEvent event = new ChannelEvent(code, line, this, channel, channelName, text, 27);
                if (channel == null || !scriptEngine.hasTopicInfoHook()) {
                    if (!quiet) {
                        deliver(event);
                    }
                    return;
                }
                scriptEngine.onTopicInfo(message.origin, line, event, channel, message.prefix);
            } else if (!quiet) {
                deliver(new RawEvent(code, line, this));
            }
            return;
        }
        String channelName = message.target();
        Channel channel;
        if ((channel = findChannel(channelName)) != null) {
            boolean joining = channel.isJoining();
            String topic = code == 331 ? null : message.trailing();
            boolean decrypted = false;
            if (topic != null) {
                String plain;
                try {
                    plain = decrypt(channelName, topic);
                } catch (DecryptException ex) {
                    plain = null;
                }
                if (plain != null) {
                    topic = plain;
                    decrypted = true;
                }
            }
            channel.setTopic(topic, decrypted);
            refreshTopic(channel);
            ChannelEvent event = null;
            ChannelEvent created;
            if (joining) {
                String text = code == 331 ? Lang.getString("irc.msgNoTopic") : Lang.formatOne("irc.msgTopicIs", topic);
                created = new ChannelEvent(code, line, this, channel, channelName, text, 27);
                event = created;
            } else {
                String nick = message.nick();
                String prefix = message.prefix;
                userList.markActive(prefix, channel);
                if (!isIgnored(prefix, 1024)) {
                    String text = code == 331 ? Lang.getString("irc.msgNoTopic") : Lang.formatTwo("irc.msgTopicChange", nick, topic);
                    created = new ChannelEvent(code, line, this, channel, channelName, text, 27);
                    event = created;
                }
            }
            if (!scriptEngine.hasTopicHook()) {
                if (event != null) {
                    deliver(event);
                }
                return;
            }
            scriptEngine.onTopic(message.origin, line, event, channel, message.prefix, topic);
        } else {
            if (Log.verbose) {
                Log.log(new StringBuffer().append("Unknown channel [6] ").append(channelName).toString());
            }
            String topic = message.trailing();
            String text = code == 331 ? Lang.formatOne("irc.msgNoTopic2", channelName) : Lang.formatTwo("irc.msgTopicIs2", channelName, topic);
            deliver(new ChannelEvent(code, line, this, channel, channelName, text, 27));
        }
    }

    private void onTargetReply(IrcMessage message, int code, String line, boolean quiet) {
        handleTargetReply(message, code, line, false, quiet);
    }

    private void onFlaggedTargetReply(IrcMessage message, int code, String line, boolean quiet) {
        handleTargetReply(message, code, line, true, quiet);
    }

    private void handleTargetReply(IrcMessage message, int code, String line, boolean flagged, boolean quiet) {
        String target = message.param(1);
        if (interceptTargetReply(target, flagged, message)) {
            return;
        }
        if (!quiet) {
            int type = flagged ? 26 : 25;
            String text = message.paramsFrom(1);
            deliver(new TargetEvent(code, line, this, target, text, type));
        }
    }

    private void onChannelMode(IrcMessage message, int code, String line, String[] params, String modeText) {
        int isModeReply;
        int offset = (isModeReply = code == 324 ? 1 : 0) != 0 ? 1 : 0;
        String channelName = params[offset];
        String modes = params[offset + 1];
        Channel channel;
        if ((channel = findChannel(channelName)) != null) {
            userList.markActive(message.prefix, channel);
            Hashtable modeTable = Channel.modeTable();
            boolean adding = true;
            boolean usersChanged = false;
            int modesChanged = 0;
            int paramIndex = offset + 2;
            Accumulator accumulator = null;
            Hashtable currentModes = channel.modes;
            Hashtable previousModes = new Hashtable<>();
            Hashtable addedModes = null;
            Hashtable removedModes = null;
            previousModes.putAll(currentModes);
            if (isModeReply != 0) {
                currentModes.clear();
            }
            StringBuffer modeChars = null;
            StringBuffer modeSigns = null;
            Vector modeParams = null;
            boolean perModeHook;
            if (perModeHook = scriptEngine.hasModeHook()) {
                modeChars = new StringBuffer();
                modeSigns = new StringBuffer();
            }
            for (int i = 0; i < modes.length(); i++) {
                char mode;
                if ((mode = modes.charAt(i)) == '+') {
                    adding = true;
                } else if (mode == '-') {
                    adding = false;
                } else if (isUserMode(mode)) {
                    if (params.length > paramIndex) {
                        String nick = params[paramIndex];
                        if (perModeHook) {
                            modeChars.append(mode);
                            modeSigns.append(adding ? '+' : '-');
                            if (modeParams == null) {
                                modeParams = new Vector<>();
                            }
                            modeParams.addElement(nick);
                        }
                        MutableChar prefix = new MutableChar();
                        boolean changed = channel.setUserMode(nick, mode, adding, prefix);
                        usersChanged |= changed;
                        char prefixChar;
                        if (changed && !isOwnNick(nick) && (prefixChar = prefix.value) != ' ' && isPrivilegedPrefix(prefixChar, true)
                                && (mode == ' ' || !isPrivilegedMode(mode, true))) {
                            if (accumulator == null) {
                                accumulator = new Accumulator(false);
                            }
                            notifyUserModeChange(message.nick(), nick, channel, 1, accumulator);
                        }
                    } else if (Log.verbose) {
                        Log.log(new StringBuffer().append("User mode name is missing: ").append(message.raw).toString());
                    }
                    paramIndex++;
                } else {
                    // 0: no parameter, 1: always a parameter, 2: a parameter only when set
                    int paramKind = 0;
                    int known = 0;
                    if (listModeChars.indexOf(mode) != -1) {
                        paramKind = 1;
                        known = 1;
                    }
                    if (paramModeChars.indexOf(mode) != -1) {
                        paramKind = 1;
                        known = 1;
                    }
                    if (setOnlyParamModeChars.indexOf(mode) != -1) {
                        paramKind = 2;
                        known = 1;
                    }
                    if (paramKind == 0) {
                        ModeSpec spec;
                        if ((spec = (Channel.ModeInfo) modeTable.get(new Character(mode))) != null) {
                            if (adding) {
                                currentModes.put(spec.key, spec);
                                if (addedModes == null) {
                                    addedModes = new Hashtable<>();
                                }
                                addedModes.put(spec.key, spec);
                            } else {
                                currentModes.remove(spec.key);
                                if (removedModes == null) {
                                    removedModes = new Hashtable<>();
                                }
                                removedModes.put(spec.key, spec);
                            }
                            modesChanged = 1;
                        } else if (Log.verbose) {
                            Log.log(new StringBuffer().append("Unknown channel mode: ").append(mode).toString());
                        }
                    } else {
                        StringBuffer logText;
                        String detail;
                        switch (mode) {
                            case 'I':
                                if (paramKind == 1 && params.length > paramIndex) {
                                    if (channel.hasInviteList()) {
                                        channel.updateInviteList(params[paramIndex], adding);
                                    }
                                    break;
                                }
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Invite list error: ").append(message.raw).toString());
                                }
                                break;
                            case 'b':
                                if (paramKind == 1 && params.length > paramIndex) {
                                    if (channel.hasBanList()) {
                                        String mask = params[paramIndex];
                                        if (perModeHook) {
                                            modeChars.append("b");
                                            modeSigns.append(adding ? '+' : '-');
                                            if (modeParams == null) {
                                                modeParams = new Vector<>();
                                            }
                                            modeParams.addElement(mask);
                                        }
                                        channel.updateBanList(mask, adding);
                                    }
                                    break;
                                }
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Ban list error: ").append(message.raw).toString());
                                }
                                break;
                            case 'e':
                                if (paramKind == 1 && params.length > paramIndex) {
                                    if (channel.hasExceptList()) {
                                        String mask = params[paramIndex];
                                        if (perModeHook) {
                                            modeChars.append("e");
                                            modeSigns.append(adding ? '+' : '-');
                                            if (modeParams == null) {
                                                modeParams = new Vector<>();
                                            }
                                            modeParams.addElement(mask);
                                        }
                                        channel.updateExceptList(mask, adding);
                                    }
                                    break;
                                }
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Exception list error: ").append(message.raw)
                                            .toString());
                                }
                                break;
                            case 'k':
                                if (paramKind == 2 && (!adding || adding && params.length > paramIndex) || !Log.verbose) {
                                    break;
                                }
                                Log.log(new StringBuffer().append("Channel password without password: ").append(message.raw)
                                        .toString());
                                break;
                            case 'l':
                                if (paramKind == 2 && (!adding || adding && params.length > paramIndex)) {
                                    if (!adding) {
                                        break;
                                    }
                                    try {
                                        Integer.parseInt(params[paramIndex]);
                                        int limitOk = 0;
                                        break;
                                    } catch (Exception ex) {
                                        if (Log.verbose) {
                                            Log.log(new StringBuffer().append("Wrong user limit: ").append(params[paramIndex])
                                                    .toString());
                                        }
                                        break;
                                    }
                                }
                                if (Log.verbose) {
                                    logText = new StringBuffer().append("User limit without limit: ");
                                    detail = message.raw;
                                    Log.log(logText.append(detail).toString());
                                }
                                break;
                            default:
                                if (known == 0 && Log.verbose) {
                                    logText = new StringBuffer().append("Unknown channel mode: ").append(mode)
                                            .append(" ");
                                    detail = modes;
                                    Log.log(logText.append(detail).toString());
                                }
                                break;
                        }
                        if (paramKind == 1 || paramKind == 2 && adding) {
                            paramIndex++;
                        }
                    }
                }
            }
            if (perModeHook) {
                int length = modeChars.length();
                String allModes = modeChars.toString();
                String allSigns = modeSigns.toString();
                for (int i = 0; i < length; i++) {
                    char mode = modeChars.charAt(i);
                    boolean set = modeSigns.charAt(i) == '+';
                    String param = (String) modeParams.elementAt(i);
                    scriptEngine.onMode(channel, mode, set, message.prefix, param, allModes, modeParams, allSigns, i == 0, i == length - 1, i);
                }
            }
            ChannelEvent event = null;
            ChannelEvent created;
            if (isModeReply != 0) {
                String text = Lang.formatTwo("irc.msgChanMode", channelName, message.paramsFrom(offset + 1));
                created = new ChannelEvent(code, line, this, channel, channelName, text, 31);
                event = created;
            } else {
                String nick = message.nick();
                if (!isIgnored(message.prefix, 128)) {
                    String text = Lang.formatTwo("irc.msgChanMode2", nick, message.paramsFrom(offset + 1));
                    created = new ChannelEvent(-16, line, this, channel, channel.name, text, 31);
                    event = created;
                }
            }
            boolean modesHook = scriptEngine.hasModesHook();
            boolean rawModesHook = scriptEngine.hasRawModesHook();
            if (!modesHook && !rawModesHook) {
                if (event != null) {
                    deliver(event);
                }
            } else {
                String hookModes = null;
                Vector hookParams = null;
                String hookSigns = null;
                if (modeChars != null && modeChars.length() > 0) {
                    hookModes = modeChars.toString();
                    hookParams = modeParams;
                    hookSigns = modeSigns.toString();
                }
                scriptEngine.onModes(channel, message.prefix, modeText, event, hookModes, hookParams, hookSigns, modesHook, rawModesHook);
            }
            if (usersChanged) {
                refreshUsers(channel, 0);
            }
            if (modesChanged != 0) {
                channelModesChanged(channel, previousModes, addedModes, removedModes);
            }
            return;
        }
        if (isModeReply != 0) {
            String text = Lang.formatTwo("irc.msgChanMode", channelName, message.paramsFrom(2));
            deliver(new ChannelEvent(code, line, this, channel, channelName, text, 31));
            return;
        }
        if (Log.verbose) {
            Log.log(new StringBuffer().append("Unknown channel [5]: ").append(channelName).toString());
        }
    }

    private void onChannelUrl(int code, String line, String channelName, String url, boolean quiet) {
        Channel channel;
        if ((channel = findChannel(channelName)) != null) {
            refreshChannelInfo(channel);
            if (!quiet) {
                String text = Lang.formatOne("irc.msgChanURL", url);
                deliver(new ChannelEvent(code, line, this, channel, channelName, text, 28));
                return;
            }
        } else if (Log.verbose) {
            Log.log(new StringBuffer().append("Unknown channel [1]").append(channelName).toString());
        }
    }

    private void onInvite(IrcMessage message, int code, String line, String prefix, String inviter, String invited) {
        String channelName = message.trailing();
        if (!isOwnNick(invited)) {
            String text = Lang.formatThree("irc.msgInvite", inviter, invited, channelName);
            deliver(new TargetEvent(code, line, this, inviter, text, 13));
            return;
        }
        String text = Lang.formatTwo("irc.msgInviteMe", inviter, channelName);
        TargetEvent event = new TargetEvent(code, line, this, inviter, text, 13);
        if (scriptEngine.hasInviteHook()) {
            scriptEngine.onInvite(message.origin, line, event, this, channelName, prefix);
        } else {
            deliver(event);
        }
        int inviteMode;
        switch (inviteMode = settings.inviteMode) {
            case 1:
                return;
            case 2:
                if (askJoin(channelName, inviter)) {
                    break;
                }
                return;
            case 3:
                break;
            default:
                return;
        }
        join(channelName);
    }

    private boolean sendCtcp(String target, String request, boolean trailingSpace) {
        return sendLine(new StringBuffer().append("PRIVMSG ").append(target).append(" :\u0001").append(request)
                .append(trailingSpace ? " " : "").append("\u0001").toString(), 0);
    }

    private boolean sendCtcpPing(String target) {
        return sendCtcp(target, new StringBuffer().append("PING ").append(System.currentTimeMillis()).toString(), true);
    }

    private boolean sendCtcpReply(String target, String reply) {
        return sendLine(new StringBuffer().append("NOTICE ").append(target).append(" :\u0001").append(reply).append("\u0001")
                .toString(), 1);
    }

    private boolean sendCtcpError(String target, String error) {
        return sendCtcpReply(target, new StringBuffer().append("ERRMSG ").append(error).toString());
    }

    private boolean sendDcc2CannotAccept(String target, String sessionId, String errorTokens, String errorMessage) {
        String text = new StringBuffer().append("CannotAccept SID=").append(DccCodec.quote(sessionId)).append(" ErrorTokens=")
                .append(errorTokens).toString();
        if (errorMessage != null) {
            text = new StringBuffer().append(text).append(" ErrorMessage=").append(DccCodec.quote(errorMessage)).toString();
        }
        return sendDcc2(target, text);
    }

    private boolean sendDcc2Refused(String target, String sessionId, String errorMessage) {
        String text = new StringBuffer().append("Refused SID=").append(DccCodec.quote(sessionId)).toString();
        if (errorMessage != null) {
            text = new StringBuffer().append(text).append(" ErrorMessage=").append(DccCodec.quote(errorMessage)).toString();
        }
        return sendDcc2(target, text);
    }

    private boolean sendDcc2(String target, String text) {
        return sendCtcp(target, new StringBuffer().append("DCC2 ").append(text).toString(), true);
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Splits on spaces, honouring double quotes for the listed argument indexes
    // (or all of them). Returns the offset where the second argument starts, or -1.
    public static int splitArgs(String text, Vector args, Vector offsets, int[] quotedArgs, boolean quoteAll) {
        if (text == null) {
            return -1;
        }
        int pos = 0;
        int count = 0;
        int secondStart = -1;
        while (true) {
            if (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
                continue;
            }
            int start = pos;
            if (pos >= text.length()) {
                return secondStart;
            }
            if (args.size() == 1) {
                secondStart = start;
            }
            if ((quoteAll || contains(quotedArgs, count)) && text.charAt(start) == '"') {
                start++;
                int end;
                if ((end = text.indexOf(34, start)) != -1) {
                    args.addElement(text.substring(start, end));
                    count++;
                    if (offsets != null) {
                        offsets.addElement(new Integer(start - 1));
                    }
                    pos = end + 1;
                    continue;
                }
            }
            for (; pos < text.length() && text.charAt(pos) != ' '; pos++) {}
            args.addElement(text.substring(start, pos));
            count++;
            if (offsets != null) {
                offsets.addElement(new Integer(start));
            }
        }
    }

    // Collects leading "-option" words (upper-cased) and returns the remaining text.
    public static String stripOptions(String text, Vector options) {
        if (options != null) {
            options.removeAllElements();
        }
        if (text == null) {
            return null;
        }
        int pos = 0;
        int length = text.length();
        while (true) {
            if (pos < length && text.charAt(pos) == ' ') {
                pos++;
                continue;
            }
            if (pos == length || text.charAt(pos) != '-' || ++pos == length) {
                if (pos == length) {
                    return null;
                }
                return text.substring(pos);
            }
            int start = pos;
            for (; pos < length && text.charAt(pos) != ' '; pos++) {}
            if (pos > start && options != null) {
                options.addElement(text.substring(start, pos).toUpperCase());
            }
        }
    }
}
