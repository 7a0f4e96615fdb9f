/*
 * Carries one IRC event through the scripting layer: the session, target and channel go to the
 * inherited argument state, and public fields hold whatever the event supplies, such as sender,
 * ident, reason, password, limit or endpoint. Every constructor ends in the first one, which also
 * splits the channel text into the inherited tokens and offsets. flags2 holds bits read by the
 * predicate methods and by ChannelModeCondition, and numeric and dispatched are written by
 * CommandEvent.handle while a script runs.
 */
package app.filter.level;

import app.irc.CommandArgs;
import app.irc.Channel;
import app.irc.DccChat;
import app.irc.HostMask2;
import app.irc.IrcDocument;
import app.irc.IrcServer;
import app.irc.IrcSession;
import app.util.MutableBoolean;
import app.util.MutableString;

import java.net.InetAddress;
import java.util.Vector;

public final class IrcMessage extends CommandArgs
{
/* IRC state value */
public MutableBoolean state;

/* IRC flag values */
public int flags2;

/* IRC string values */
public String channel;
public String prefix;
public String sender;
public String ident;
public String source;
public String reason;
public String target;
public String password;
public boolean secure;
public String label2;
public String realName;
public String hostname;
public String userName;
public String topic;
public String extra;
public Vector arguments;
public String text2;
public Integer limit;
public Boolean op;
public Boolean voice;
public String[] params;
public Object[] values;
public String note;
public IrcServer channelState;
public Integer port;
public InetAddress address;
public Object attachment;
/**
 * Starts at -1, which getNumericName treats as no event having run; handle sets it to the event
 * number.
 */
public int numeric = -1;
public boolean dispatched = false;

public IrcMessage(IrcSession conn, Object target, IrcDocument data, String channel, MutableBoolean state, int flags)
    {
    // Sends 0x100 to the base, with 1 added when the session is connected at creation time.
    super(conn, target, data, channel, 0x100 | (conn.isConnected() ? 1 : 0));
    this.state = state;
    flags2 = flags;
    this.channel = channel;

    MutableString s = new MutableString(channel);
    // Wraps the channel so the shared tokenizer can fill the tokens and offsets held by the base
    // class.
    CommandEvent.reloadInto(s, tokens, offsets);
    }

public IrcMessage(IrcSession conn, Object target, IrcDocument data, MutableBoolean state, int flags)
    {
    this(conn, target, data, null, state, flags);
    }

public IrcMessage(String sender, String ident, Channel target, String source, String reason, String channel, MutableBoolean state, int flags)
    {
    // Takes the session and document from the channel and keeps the channel itself as target.
    this(target.connection, target, target.document, channel, state, flags);
    this.sender = sender;
    this.ident = ident;
    this.source = source;
    this.reason = reason;
    }

public IrcMessage(String nick, String name, IrcSession conn, String target, String label, String channel, MutableBoolean state, int flags)
    {
    // No target object; the session's own window serves as the document.
    this(conn, null, conn.window, channel, state, flags);
    this.sender = nick;
    this.ident = name;
    this.source = target;
    this.reason = label;
    }

public IrcMessage(String nick, String name, DccChat dcc, String target, String label, String channel, MutableBoolean state, int flags)
    {
    this(dcc.context, dcc, dcc.messageSink, channel, state, flags);
    this.sender = nick;
    this.ident = name;
    this.source = target;
    this.reason = label;
    }

/* return prefix if set, else the inherited name */
public final String getCeName()
    {
    if (prefix != null) return prefix;
    return super.getCeName();
    }

/**
 * This and getSourceNick both return the nick part of the source mask.
 */
public final String getSourceName()
    {
    return HostMask2.nickOf(source);
    }

public final String getSourceNick()
    {
    return HostMask2.nickOf(source);
    }

public final String getSourceUser()
    {
    return HostMask2.userAndHostOf(source);
    }

/* return status value */
public final boolean isListening()
    {
    // The state object belongs to whoever built the message, so activate and deactivate change it
    // for that caller too; with no state the message reads as not listening and both setters do
    // nothing.
    if (state != null) return state.value;
    return false;
    }

/* set status on */
public final void activate()
    {
    if (state != null) state.value = true;
    }

/* set status off */
public final void deactivate()
    {
    if (state != null) state.value = false;
    }

/* check private flag */
public final boolean isPrivate()
    {
    if ((flags2 & 1) == 1) return true;
    else return false;
    }

/* check two-phase flag */
public final boolean hasPrePhase()
    {
    // Bit 0x20 marks a message fired in two phases. CommandEvent.matches2 then compares the pre-phase bit.
    if ((flags2 & 0x20) == 32) return true;
    else return false;
    }

/* check pre-phase flag */
public final boolean isPrePhase()
    {
    if ((flags2 & 0x40) == 64) return true;
    else return false;
    }

/* clear flags */
public final void clearFlags(int flags)
    {
    // Clears only the given bits; for example flags 0x60 with clearFlags(0x40) leaves 0x20.
    flags2 &= ~flags;
    }

/* store an integer attachment */
public final void record(int n)
    {
    // Replaces any earlier attachment with the boxed number.
    attachment = new Integer(n);
    }

/* return event name for the stored index */
public final String getNumericName()
    {
    if (numeric == -1) return null;
    return CommandEvent.nameOf(numeric);
    }

/* set password values */
public final void setCredentials(String password, boolean secure)
    {
    this.password = password;
    this.secure = secure;
    }

public final boolean hasPassword()
    {
    if (password != null) return true;
    return false;
    }

/* set limit value */
public final void setLimit(int n)
    {
    // Boxed into a field that stays null until a limit is set.
    limit = new Integer(n);
    }

/* set op/voice values */
public final void setOp(boolean op)
    {
    this.op = op;
    }

public final void setVoice(boolean voice)
    {
    this.voice = voice;
    }

/* set event arguments */
public final void setParams(String[] multi, Object[] values)
    {
    params = multi;
    this.values = values;
    }

/* set endpoint values */
public final void setEndpoint(IrcServer channelState, int port, InetAddress address)
    {
    this.channelState = channelState;
    this.port = new Integer(port);
    this.address = address;
    }

/* mark as dispatched if not */
public final void markDispatched()
    {
    // Repeated calls leave it true; nothing here sets it back.
    if (!dispatched) dispatched = true;
    }
}
