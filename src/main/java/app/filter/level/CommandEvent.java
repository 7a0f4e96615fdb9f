/*
 * Turns a script's event entry into an event object and runs it for incoming messages. Event
 * numbers are positions in NAMES. create uses the number to choose a condition subclass and reads
 * that subclass's strings from the parsed data, and categoryOf reports, for the same numbers, how
 * many strings create reads. matches2 filters by phase and by level entry, then handle records the
 * event number on the message and runs the body.
 */
package app.filter.level;

import app.irc.IrcSession;
import app.util.MutableString;

import java.util.Vector;

public class CommandEvent extends CommandItem
{
public int commandIndex;
public LevelSpec entry;

/**
 * Position is the event number used by create, categoryOf and IrcMessage.numeric, so inserting a
 * name renumbers all that follow; RAW is 17 and TEXT is 27.
 */
public static final String[] NAMES =
	{
	"LOAD", "UNLOAD", "START", "EXIT", "EXITREQ",
	"TABINIT", "TABCLOSE", "TABEXIT", "CONNECT", "CONNECTFAIL",
	"DISCONNECT", "LOGON", "NOTIFY", "UNOTIFY", "PING", "PONG",
	"USERMODE", "RAW", "SIGNAL", "ACTIVE", "TABACTIVE", "DCCSERVER",
	"FILESENT", "FILERCVD", "SENDFAIL", "GETFAIL", "DNS", "TEXT",
	"ACTION", "NOTICE", "SNOTICE", "DCCCHAT", "CTCP", "CTCPREPLY",
	"ERROR", "INPUT", "WALLOPS", "BAN", "UNBAN", "BANEXC", "UNBANEXC", "OP", "VOICE", "HELP",
	"DEOP", "DEVOICE", "DEHELP", "SERVEROP", "RAWMODE", "MODE", "SERVERMODE", "JOIN", "PART", "QUIT",
	"INVITE", "KICK", "NICK", "TOPIC", "TOPICTIME", "OPEN", "CLOSE"
	};


public CommandEvent(ScriptEngine engine, ScriptFile script, int index, String prefix, int line, LevelSpec entry)
	{
	// Passes item kind 2 and keeps the script file as the context the body runs in.
	super(2, prefix, line, engine);
	commandIndex = index;
	this.entry = entry;
	context = script;
	}

/* return name string */
public final String getName()
	{
	return NAMES[commandIndex];
	}

/* return command text */
public final String commandText()
	{
	return getName();
	}

/* return command name index */
public static int indexOfCommand(String command)
	{
	// Case is ignored, so "text" gives 27; an unknown name gives -1.
	for (int i = 0; i < NAMES.length; i++)
		{
		if (NAMES[i].equalsIgnoreCase(command)) return i;
		}

	return -1;
	}

public static String nameOf(int c)
	{
	if (c < 0 || c >= NAMES.length) return null;
	else return NAMES[c];
	}

/* return category of event index */
public static int categoryOf(int command)
	{
	// Returns 1 for exactly the numbers create builds from one string, 2 for those built from two,
	// and 0 for plain events, so this switch must change together with create's.
	switch (command)
		{
		case 11:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 31:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
			return 1;

		case 17:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
			return 2;
		}

	return 0;
	}

/* create command event */
public static CommandEvent create(ScriptEngine engine, ScriptFile script, int index, String prefix, int line, LevelSpec entry, Vector data, String[] contexts)
	{
	CommandEvent event;

	// Each branch reads only as many elements of data as it needs, so a shorter vector makes
	// elementAt throw. For BAN through TOPICTIME the single string goes in as the second argument,
	// with null as the first.
	switch (index)
		{
		case 11:
		case 18:
		case 19:
		case 20:
		case 21:
		case 31:
		case 33:
		case 34:
		case 36:
			{
			String s1 = (String)data.elementAt(0);
			event = new PatternCondition(engine, script, index, prefix, line, entry, s1);
			}
			break;

		case 17:
			{
			String s1 = (String)data.elementAt(0);
			String s2 = (String)data.elementAt(1);
			event = new StringCondition(engine, script, index, prefix, line, entry, s1, s2);
			}
			break;

		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
			{
			String s1 = (String)data.elementAt(0);
			String s2 = (String)data.elementAt(1);
			event = new FlaggedListCondition(engine, script, index, prefix, line, entry, s1, s2);
			}
			break;

		case 22:
		case 23:
		case 24:
		case 25:
			{
			String s1 = (String)data.elementAt(0);
			event = new ListCondition(engine, script, index, prefix, line, entry, s1);
			}
			break;

		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
			{
			String s1 = (String)data.elementAt(0);
			event = new FlaggedListCondition(engine, script, index, prefix, line, entry, null, s1);
			}
			break;

		case 35:
		case 59:
		case 60:
			{
			String s1 = (String)data.elementAt(0);
			event = new ChannelModeCondition(engine, script, index, prefix, line, entry, s1);
			}
			break;

		default:
			event = new CommandEvent(engine, script, index, prefix, line, entry);
			break;
		}

	event.args = contexts;

	return event;
	}

/* check access */
public boolean matches2(int command, LevelSpec test, IrcMessage data)
	{
	// For messages fired in two phases, a pre-event entry runs in the pre phase only, the others after it.
	if (data.hasPrePhase() && entry.isPreEvent() != data.isPrePhase()) return false;

	if (canRun() && entry.matches(command, test, data))
		{
		// The matched entry's prefix becomes the message target for the running body; a failed
		// match clears it so no earlier value carries over.
		data.target = test != null ? test.prefix : null;
		return true;
		}

	data.target = null;
	return false;
	}

/* run action */
public int handle(IrcMessage data)
	{
	// Marked before the disabled check, so a disabled event still counts as dispatched and returns
	// 1 without running.
	data.markDispatched();
	if (disabled) return 1;
	else
		{
		// Stored so IrcMessage.getNumericName can report which event ran.
		data.numeric = commandIndex;
		return runAt(data, 0, null, entry.isOrdered());
		}
	}

/* tokenize string into vector */
public static void reloadInto(MutableString source, Vector dest, Vector offsets)
	{
	// Emptied first so the new tokens replace earlier ones rather than being appended.
	dest.removeAllElements();
	IrcSession.tokenize(source.value, dest, offsets, null, true);
	}
}
