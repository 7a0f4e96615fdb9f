package app.irc;

import app.filter.level.ScriptEngine;
import app.lang.Lang;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

//************************************************************************
public final class IrcSession implements Runnable, ActionListener
{
    public WindowManager server;
    public ConnectionConfig settings;
    public ScriptEngine scriptEngine;
    public String nick;
    public IrcCollator ignoreList = new IrcCollator();

    private String defaultPrefix = Channel.modeGroups[0];
    public String label = Channel.modeGroups[3];
    public Hashtable userModes = new Hashtable();
    private static Vector instances = null;
    public IrcDocument window;
    private Vector errorCodes = null;

    public Hashtable activeTasks = null;
    private Vector listeners = null;
    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    private BufferedReader reader = null;
    private long lastActivity3 = 0;
    private static InetAddress localAddress = null;
    private Vector channelList3 = null;
    private Vector channelList2 = null;

    private Object lock = new Object();
    private boolean connected2 = false;
    private Hashtable aliases = null;
    private Vector commands = null;
    private boolean commandsLoaded = false;

//------------------------------------------------------------------------
private final class InviteCommand extends Command
{
//------------------------------------------------------------------------
public InviteCommand()
{
    super("INVITE", 1);
    setRange(1, 2, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick [channel]");
    parts[2] = connModeValue("Invite a user to a channel.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String nick = args.getParam(0);
    String channel;

    // An explicit channel is sent as given; with only the nick, the active channel is used.
    if (args.getParamCount() == 2)
    {
        channel = args.getParam(1);
        sendLine("INVITE " + nick + " " + channel, 0);
    }
    else
    {
        Channel schannel = args.getChannel();

        // Without an active channel there is nothing to invite to, so the error returns 8.
        if (schannel == null)
        {
            sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
            return 8;
        }
        else
            sendLine("INVITE " + nick + " " + schannel.name, 0);
    }

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class AccessEntry extends CommandBase2
{

//------------------------------------------------------------------------
public AccessEntry()
{
    super(true, false);
}

}//end class

//------------------------------------------------------------------------
private final class ChannelCommand extends QueryModel
{

//------------------------------------------------------------------------
public ChannelCommand()
{
    super(false);
}

}//end class

//------------------------------------------------------------------------
private final class AutoVoiceCommand extends AutoCommand
{

//------------------------------------------------------------------------
public AutoVoiceCommand()
{
    super("AVOICE");
}

//------------------------------------------------------------------------
public final String getLabel(boolean upper)
{
    return upper ? "Auto voice" : "auto voice";
}

//------------------------------------------------------------------------
public final boolean isEnabled()
{
    // Enabled state and entries live in settings, so each session's ConnectionConfig holds its own
    // auto voice rules.
    return settings.autoVoiceEnabled;
}

//------------------------------------------------------------------------
public final void setEnabled(boolean enable)
{
    settings.autoVoiceEnabled = enable;
}

//------------------------------------------------------------------------
public final Vector getEntries()
{
    return settings.autoVoiceEntries;
}

//------------------------------------------------------------------------
public final AutoRule findEntry(String userMask)
{
    return findAutoVoiceRule(userMask);
}

//------------------------------------------------------------------------
public final void addEntry(AutoRule rule)
{
    // The cast requires an AutoVoiceMode; a rule of any other AutoRule type throws
    // ClassCastException.
    addAutoVoiceEntry((AutoVoiceMode) rule);
}

//------------------------------------------------------------------------
public final void applyEntries(String channel, Vector entries,
    boolean simulate)
{
    applyVoiceEntries(channel, entries, simulate);
}

}//end class

//------------------------------------------------------------------------
private final class AutoOpCommand extends AutoCommand
{

//------------------------------------------------------------------------
public AutoOpCommand()
{
    super("AOP");
}

//------------------------------------------------------------------------
public final String getLabel(boolean upper)
{
    return upper ? "Auto op" : "auto op";
}

//------------------------------------------------------------------------
public final boolean isEnabled()
{
    // Enabled state and entries live in settings, so each session's ConnectionConfig holds its own
    // auto op rules.
    return settings.autoOpEnabled;
}

//------------------------------------------------------------------------
public final void setEnabled(boolean enable)
{
    settings.autoOpEnabled = enable;
}

//------------------------------------------------------------------------
public final Vector getEntries()
{
    return settings.autoOpEntries;
}

//------------------------------------------------------------------------
public final AutoRule findEntry(String userMask)
{
    return findAutoOp(userMask);
}

//------------------------------------------------------------------------
public final void addEntry(AutoRule rule)
{
    // The cast requires an AutoOpList; a rule of any other AutoRule type throws
    // ClassCastException.
    addAutoOpEntry((AutoOpList) rule);
}

//------------------------------------------------------------------------
public final void applyEntries(String channel, Vector entries,
    boolean simulate)
{
    applyOpEntries(channel, entries, simulate);
}

}//end class

//------------------------------------------------------------------------
private final class ScriptCommand extends Command
{
//------------------------------------------------------------------------
public ScriptCommand()
{
    super("SCRIPT");
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[on|off]");
    parts[2] = connModeValue("Activate/deactivate general script handling.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Without a parameter the current script state is only reported and nothing changes.
    if (args.getParamCount() == 0)
    {
        sendMessageCommand(Lang.formatOne("irc.cmd.script",
            Lang.getStringOrEmpty(scriptEngine.enabled ? "irc.enabled" :
            "irc.disabled")), args);

        return 0;
    }

    String status = args.getParam(0);

    // on/off are case-insensitive; any other word is rejected with 8 and leaves the state as it
    // was.
    if (status.equalsIgnoreCase("on"))
        scriptEngine.enabled = true;
    else
        if (status.equalsIgnoreCase("off"))
            scriptEngine.enabled = false;
        else
        {
            sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
            return 8;
        }

    return 0;
}

}//end class

//------------------------------------------------------------------------
private class SayCommand extends Command
{
    boolean dcc;
    int encryption;

//------------------------------------------------------------------------
public SayCommand(String name, boolean dcc, int encryption)
{
    super(name);
    this.dcc = dcc;
    this.encryption = encryption;

    // A DCC variant needs at least the nick; the others take the rest of the line as text, which
    // may be empty.
    if (dcc)
        setRange(1, -1, false);
    else
        setMode(1, false);
}

//------------------------------------------------------------------------
public SayCommand()
{
    // SAY uses encryption mode 2; PLAIN passes 1, matching the "not encrypted" help text in
    // fillParts.
    this("SAY", false, 2);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);

    String value;

    if (dcc)
    {
        parts[1] = addUrl("nick [text]");
        value = "Send a DCC chat message. A connection has to exist.";
    }
    else
    {
        parts[1] = addUrl("[text]");

        // Only modes 1 and 4 get their own help text; any other mode, including the 2 of SAY,
        // shows the generic one.
        switch (encryption)
        {
            case 1:
                value = "Send a not encrypted message in the active window.";
                break;
            case 4:
                value = "Send a encrypted message in the active window.";
                break;
            default:
                value = "Send a message in the active window.";
                break;
        }
    }

    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    DccChat chat;
    String nick, text;

    if (dcc)
    {
        int parcount = args.getParamCount();

        nick = args.getParam(0);

        // The DCC chat must already exist; it is not opened here.
        if ((chat = findDccChat(nick, true)) == null)
        {
            sendMessage(Lang.getStringOrEmpty("irc.cmd.sayErrChat"), args);
            return 0;
        }

        // With only the nick given, an empty text is submitted to the chat.
        text = (parcount == 1) ? "" : args.getTextFrom(1);
        submitOptional(chat, chat.messageSink, text, false, encryption);
    }
    else
    {
        // A missing text becomes an empty string so submitOptional never receives null.
        if ((text = args.getText()) == null)
            text = "";

        // Non-DCC text goes to the window the command came from, through that command's listener.
        submitOptional(args.origin, args.listener, text, false, encryption);
    }

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class PlainCommand extends SayCommand
{

//------------------------------------------------------------------------
public PlainCommand()
{
    // PLAIN differs from SAY only in its name and encryption mode 1.
    super("PLAIN", false, 1);
}

}//end class

//------------------------------------------------------------------------
private final class RunCommand extends Command
{
//------------------------------------------------------------------------
public RunCommand()
{
    super("RUN");
    setMode(1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("program [parameters]");
    parts[2] = connModeValue("Execute a program.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String program;
    
    if ((program = args.getText()) == null)
    {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.runErrProg"), args);
        return 8;
    }
    
    try
    {
        // The text is passed to Runtime.exec as one string, so the runtime, not a shell, splits it
        // into program and arguments.
        Runtime.getRuntime().exec(program);
    }
    catch (Exception e)
    {
        sendMessage(Lang.formatOne("irc.cmd.runErr", program), args);
    }
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class AutoSetCommand extends TextMessage
{

//------------------------------------------------------------------------
public AutoSetCommand()
{
    super(true);
}

}//end class

//------------------------------------------------------------------------
private final class RemoveKeysCommand extends Command
{

//------------------------------------------------------------------------
public RemoveKeysCommand()
{
    super("REMOVEKEYS", 1);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[2] = connModeValue("Remove all Blowfish keys.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // All keys are removed only after authenticate passes; a failed check returns 0 without any
    // output here.
    if (!authenticate(args))
        return 0;

    removeAllKeys();
    sendNoticeWithLevel(wrapRaw(Lang.getStringOrEmpty("irc.blowfish.remAll")),
        args, 56);

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class RawEventsCommand extends Command
{
//------------------------------------------------------------------------
public RawEventsCommand()
{
    super("RAWEVENTS");
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[on|off]");
    parts[2] = connModeValue("Activate/deactivate script raw event handling.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Without a parameter the raw event state is only reported and nothing changes.
    if (args.getParamCount() == 0)
    {
        sendMessageCommand(Lang.formatOne("irc.cmd.rawEvents",
            Lang.getStringOrEmpty(scriptEngine.rawEvents ?
            "irc.enabled" : "irc.disabled")), args);

        return 0;
    }

    String status = args.getParam(0);

    // Raw events switch through ScriptEngine methods rather than a field, unlike SCRIPT, which
    // sets scriptEngine.enabled directly.
    if (status.equalsIgnoreCase("on"))
        scriptEngine.enableRawEvents();
    else
        if (status.equalsIgnoreCase("off"))
            scriptEngine.disableRawEvents();
        else
        {
            sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
            return 8;
        }

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class RawCommand extends Command
{
//------------------------------------------------------------------------
public RawCommand()
{
    super("RAW", 1);
    setMode(1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("command");
    parts[2] = connModeValue("Send a command directly to the server.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String command;

    if ((command = args.getText()) == null)
        command = "";

    // The text goes to the server unchanged, with no prefix; without text an empty line is sent.
    sendLine(command, 0);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class QuitCommand extends Command
{
//------------------------------------------------------------------------
public QuitCommand()
{
    super("QUIT", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[reason]");
    parts[2] = connModeValue("Disconnect from the IRC server and close the " +
        "tab/window.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String reason;

    // Both paths pass 3 as the disconnect code; only the quit reason differs.
    if ((reason = args.getText()) != null)
        disconnectWithMessage(3, reason);
    else
        disconnect(3);

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class QueryCommand extends Command
{
//------------------------------------------------------------------------
public QueryCommand()
{
    super("QUERY", 1);
    // Exactly one nick; openQuery gets it as typed.
    setRange(1, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick");
    parts[2] = connModeValue("Open a query window.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String nick = args.getParam(0);

    openQuery(nick);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class ProtectCommand extends AutoCommand
{

//------------------------------------------------------------------------
public ProtectCommand()
{
    super("PROTECT");
}

//------------------------------------------------------------------------
public final String getLabel(boolean upper)
{
    return upper ? "Protect" : "protect";
}

//------------------------------------------------------------------------
public final boolean isEnabled()
{
    // Enabled state and entries live in settings, so each session's ConnectionConfig holds its own
    // protect rules.
    return settings.protectEnabled;
}

//------------------------------------------------------------------------
public final void setEnabled(boolean enable)
{
    settings.protectEnabled = enable;
}

//------------------------------------------------------------------------
public final Vector getEntries()
{
    return settings.protectEntries;
}

//------------------------------------------------------------------------
public final AutoRule findEntry(String userMask)
{
    return findProtect(userMask);
}

//------------------------------------------------------------------------
public final void addEntry(AutoRule rule)
{
    // The cast requires a ProtectEntry; a rule of any other AutoRule type throws
    // ClassCastException.
    addProtectEntry((ProtectEntry) rule);
}

//------------------------------------------------------------------------
public final void applyEntries(String channel, Vector entries,
    boolean simulate)
{
    applyProtectEntries(channel, entries, simulate);
}

}//end class

//------------------------------------------------------------------------
private final class PingCommand extends Command
{
//------------------------------------------------------------------------
public PingCommand()
{
    super("PING", 1);
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick");
    parts[2] = connModeValue("Ping a user.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // without a parameter the own nick is pinged
    String target = args.getParamCount() == 1 ? args.getParam(0) : nick;

    ping(target);
    return 0;
}

}//end class

//------------------------------------------------------------------------
public class ModeDelayCommand extends Command
{
    private char modeChar;

//------------------------------------------------------------------------
public ModeDelayCommand(String name, char modeChar)
{
    super(name, 1);
    this.modeChar = modeChar;
    setRange(2, 3, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);

    // Example: the 'o' subclass shows "Delay a +o mode change several seconds."
    String value = new StringBuffer("Delay a +").append(modeChar).
        append(" mode change several seconds.").toString();

    parts[1] = addUrl("delay [#channel] nick");
    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String parameter, channelName, userName;
    Channel schannel;
    int parcount = args.getParamCount();
    int delay;
    double idelay;

    try
    {
        parameter = args.getParam(0);
        // The delay is given in seconds and may have a fraction; anything Double.parseDouble
        // rejects lands in the catch below and returns 8, like a negative value.
        idelay = Double.parseDouble(parameter);

        if (idelay < 0)
            throw new Exception("delay < 0");

        // delay is given in seconds, stored in milliseconds
        delay = (int) (idelay * 1000);
    }
    catch (Exception e)
    {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.pOpErrDelay"), args);
        return 8;
    }

    // With three parameters the channel must be one findChannel knows; with two, the active
    // channel is used, and lacking one the command reports channel-only and returns 6.
    if (parcount == 3)
    {
        channelName = args.getParam(1);
        if ((schannel = findChannel(channelName)) == null)
        {
            sendMessage(Lang.getStringOrEmpty("irc.cmd.pOpErrChan"), args);
            return 8;
        }
    }
    else
        if ((schannel = args.getChannel()) == null)
        {
            reportChannelOnly(this, args);
            return 6;
        }

    // The nick is always the last parameter, so one lookup covers both the two-parameter form
    // "delay nick" and the three-parameter form "delay #channel nick".
    userName = args.getParam(parcount - 1);

    // startModeTimer gets the delay in milliseconds (2.5 s becomes 2500) and the mode letter of
    // this subclass; a false result is reported as a nick error and returns 1.
    if (!schannel.startModeTimer(userName, delay, modeChar, true))
    {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.pOpErrNick"), args);
        return 1;
    }

    return 0;
}

}//end class

//------------------------------------------------------------------------
public final class PlainVoiceCommand extends ModeDelayCommand
{
//------------------------------------------------------------------------
public PlainVoiceCommand()
{
    // PVOICE delays +v.
    super("PVOICE", 'v');
}

}//end class

//------------------------------------------------------------------------
public final class PlainHalfOpCommand extends ModeDelayCommand
{
//------------------------------------------------------------------------
public PlainHalfOpCommand()
{
    // PHOP delays +h.
    super("PHOP", 'h');
}

}//end class

//------------------------------------------------------------------------
public final class PopCommand extends ModeDelayCommand
{
//------------------------------------------------------------------------
public PopCommand()
{
    // POP delays +o.
    super("POP", 'o');
}

}//end class

//------------------------------------------------------------------------
private final class PartAllCommand extends Command
{
//------------------------------------------------------------------------
public PartAllCommand()
{
    super("PARTALL", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[message]");
    parts[2] = connModeValue("Leave all joined channels.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String message;

    // An empty message counts as none, so partAllChannels is used instead of parting with an empty
    // reason.
    if ((message = args.getText()) != null && message.length() > 0)
        partChannels(message, false);
    else
        partAllChannels(false);

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class NoticeCommand2 extends MessageBase
{

//------------------------------------------------------------------------
public NoticeCommand2()
{
    super(false);
}

}//end class

//------------------------------------------------------------------------
private final class AwayCommand2 extends OutputCommand
{

//------------------------------------------------------------------------
public AwayCommand2()
{
    // This subclass registers the OUTP variant of OutputCommand.
    super(true);
}

}//end class

//------------------------------------------------------------------------
private class OutputCommand extends Command
{
    private boolean pureText;

//------------------------------------------------------------------------
public OutputCommand(boolean pureText)
{
    // pureText picks both the command name, OUTP or OUT, and the flag passed to sendWithFlag.
    super(pureText ? "OUTP" : "OUT");
    this.pureText = pureText;
    setMode(1, false);
}

//------------------------------------------------------------------------
public OutputCommand()
{
    this(false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);

    String kind = pureText ? "pure, unparsed " : "";

    parts[1] = addUrl("text");

    String value = new StringBuffer().append("Output a ").append(kind).
        append("text line in this window. Nothing is sent.").toString();

    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Output stays in the local window; sendWithFlag is given the text and the flag, and nothing
    // here sends it to the server.
    String text = args.getTextOrEmpty(false);

    sendWithFlag(text, args, pureText);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class OpCommand extends Command
{

//------------------------------------------------------------------------
public OpCommand()
{
    super("OP", 1);
    setRange(1, 2, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel] nick");
    parts[2] = connModeValue("Add a new operator.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String nick;
    String channel;
    Channel schannel;

    // With two parameters the channel comes first and the nick second; the channel is used as
    // typed, not looked up.
    if (args.getParamCount() == 2)
    {
        channel = args.getParam(0);
        nick = args.getParam(1);
        sendLine("MODE " + channel + " +o " + nick, 0);
    }
    else
    {
        // With one parameter the active channel is required; without it the command returns 6.
        if ((schannel = args.getChannel()) == null)
        {
            reportChannelOnly(this, args);
            return 6;
        }

        nick = args.getParam(0);
        sendLine("MODE " + schannel.name + " +o " + nick, 0);
    }

    return 0;
}

}//end class

//------------------------------------------------------------------------
private class NoticeOpsCommand extends Command
{
    private boolean notice;

//------------------------------------------------------------------------
public NoticeOpsCommand(boolean notice)
{
    super(notice ? "ONOTICE" : "OMSG", 1);
    this.notice = notice;
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public NoticeOpsCommand()
{
    this(true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    String value = new StringBuffer().append("Send a ").
        append(notice ? "notice" : "message").
        append(" to all channel operators.").toString();

    super.fillParts(parts);
    parts[1] = addUrl("[#channel] message");
    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String query, text = "";
    Channel schannel;

    query = args.getParam(0);
    // The first parameter is taken as a channel only if findChannel knows it. A message whose
    // first word matches a known channel name therefore loses that word to the channel choice.
    schannel = findChannel(query);

    if (schannel != null)
    {
        // A known channel with no further parameters sends an empty text.
        if (args.getParamCount() > 1)
            text = args.getTextFrom(1);
    }
    else
    {
        // the first parameter is no channel, so it belongs to the text
        if ((schannel = args.getChannel()) == null)
        {
            reportChannelOnly(this, args);
            return 6;
        }
        else
            text = args.getTextFrom(0);
    }

    // The notice flag picks between notice and message; ONOTICE comes from the no-argument
    // constructor and OMSG from NoticeOpsSecureCommand.
    sendToChannelMembers(schannel, text, notice, args.listener);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class NoticeOpsSecureCommand extends NoticeOpsCommand
{
//------------------------------------------------------------------------
public NoticeOpsSecureCommand()
{
    // false selects the OMSG name and message sending instead of notices.
    super(false);
}

}//end class

//------------------------------------------------------------------------
private final class NotifyCommand extends Command
{
//------------------------------------------------------------------------
public NotifyCommand()
{
    super("NOTIFY", 1);
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("on|off|nick");
    parts[2] = connModeValue("Notify if nick connects/disconnects to this" +
        " network.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    int parcount;
    String command;

    command = args.getParam(0);
    parcount = args.getParamCount();

    // ON and OFF are matched case-insensitively. Alone they switch notification for everyone;
    // followed by nicks they add or remove just those nicks.
    if (command.equalsIgnoreCase("ON"))
    {
        if (parcount == 1)
            setNotifyAll(true);
        else
            for (int i = 1; i < parcount; i++)
                addNotifyNick(args.getParam(i));
    }
    else
        if (command.equalsIgnoreCase("OFF"))
        {
            if (parcount == 1)
                setNotifyAll(false);
            else
                for (int i = 1; i < parcount; i++)
                    removeNotifyNick(args.getParam(i));
        }
        else
        {
            // Any other first word is itself a nick, so every parameter, the first included, goes
            // to changeNotifyNick.
            changeNotifyNick(command);
            for (int i = 1; i < parcount; i++)
                changeNotifyNick(args.getParam(i));
        }

    return 0;
}

}//end class

//------------------------------------------------------------------------
private class NoticeCommand extends Command
{
    private boolean encrypted;

//------------------------------------------------------------------------
public NoticeCommand(boolean encrypted)
{
    super(encrypted ? "ENOTICE" : "NOTICE", 1);
    this.encrypted = encrypted;
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public NoticeCommand()
{
    this(false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("#channel|nick message");
    // Example: the encrypted variant reads "Send an encrypted notice to another user or channel."
    parts[2] = connModeValue("Send a" + (encrypted ? "n encrypted" : "") +
        " notice to another user or channel.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String text = "", target = args.getParam(0);

    if (args.getParamCount() > 1)
        text = args.getTextFrom(1);

    // Mode 2 marks the encrypted ENOTICE, 1 the plain NOTICE; a target without text sends an empty
    // notice.
    sendNotice(target, text, args.listener, encrypted ? 2 : 1);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class NickCommand extends Command
{
//------------------------------------------------------------------------
public NickCommand()
{
    super("NICK", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nickname");
    parts[2] = connModeValue("Change your nick name.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String newNick;

    // The whole remaining text becomes the new nick; only its absence is rejected here, and the
    // server decides whether it is valid.
    if ((newNick = args.getText()) == null)
    {
        sendMessage(Lang.getStringOrEmpty("irc.errNick"), args);
        return 8;
    }

    sendLine("NICK " + newNick, 0);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class NamesCommand extends Command
{
//------------------------------------------------------------------------
public NamesCommand()
{
    super("NAMES", 1);
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel]");
    parts[2] = connModeValue("List users in a channel.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String channel = null;
    Channel schannel;

    // An explicit channel is sent as given, without checking that it is joined; otherwise the
    // active channel is used.
    if (args.getParamCount() == 1)
        channel = args.getParam(0);
    else
        if ((schannel = args.getChannel()) != null)
            channel = schannel.name;

    // Neither an explicit nor an active channel: report channel-only and return 6, as the other
    // channel-bound commands do.
    if (channel == null)
    {
        reportChannelOnly(this, args);
        return 6;
    }

    sendLine("NAMES " + channel, 0);
    return 0;
}

}//end class

//------------------------------------------------------------------------
private class MessageCommand extends Command
{
    private boolean encrypted;

//------------------------------------------------------------------------
public MessageCommand(boolean encrypted)
{
    super(encrypted ? "EMSG" : "MSG", 1);
    this.encrypted = encrypted;
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public MessageCommand()
{
    this(false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick [text]");
    parts[2] = connModeValue(encrypted ? "Send an encrypted private message." :
        "Send a private message.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String target = args.getParam(0), text = "";

    if (args.getParamCount() > 1)
        text = args.getTextFrom(1);

    // The target decides the route: a channel name goes to sendChannelText, anything else to
    // sendPrivateMessage; mode 2 marks the encrypted EMSG and 1 the plain MSG.
    if (isChannelName(target))
        sendChannelText(target, text, args.listener, encrypted ? 2 : 1);
    else
        sendPrivateMessage(target, text, args.listener, encrypted ? 2 : 1);

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class ModeCommand extends Command
{

//------------------------------------------------------------------------
public ModeCommand()
{
    super("MODE", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel|nick] [params]");
    parts[2] = connModeValue("Change channel, user and server modes.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String parameter;

    // Without parameters a bare MODE line is sent; otherwise the text is appended as typed.
    if ((parameter = args.getText()) == null)
        sendLine("MODE", 0);
    else
        sendLine("MODE " + parameter, 0);

    return 0;
}

}//end class

//------------------------------------------------------------------------
private final class MigrateKeyCommand extends Command
{

//------------------------------------------------------------------------
public MigrateKeyCommand()
{
    super("MIGRATEKEY", 1);
    setRange(1, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel|user]");
    parts[2] = connModeValue("Copy an existing key from the given channel.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Nothing is read or changed unless authenticate passes, and the command still returns 0 when
    // it does not.
    if (!authenticate(args))
        return 0;

    // The key is read from the named source before the destination is checked, so a missing key is
    // reported even when the destination check then fails.
    String source = args.getParam(0);
    String key = getKey(source);

    if (key == null)
        sendMessage(Lang.formatOne("irc.blowfish.errNoKey", source), args);

    Object origin = args.origin;
    // The destination is whatever window the command came from; a null origin or one without a
    // name gets return code 10 after the channel/query/DCC-only report.
    String name = getSourceName(origin);

    if (origin == null || name == null)
    {
        reportChanQueryDccOnly(this, args);
        return 10;
    }

    // Success is shown as a notice with level 56, the same level RemoveKeysCommand uses; failure
    // is a plain message.
    if (setKey(name, key))
        sendNoticeWithLevel(Lang.formatOne("irc.blowfish.keySet", name),
            args, 56);
    else
        sendMessage(Lang.formatOne("irc.blowfish.errKey", name), args);

    return 0;
}

}//end class

}//end class IrcSession
