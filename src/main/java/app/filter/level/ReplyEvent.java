/*
 * Wraps a script body as an item of kind 4 with no command text, run against a MenuSpec built from
 * session, target, document, prefix and arguments.
 */
package app.filter.level;

import app.irc.IrcDocument;
import app.irc.IrcSession;

public final class ReplyEvent extends CommandItem
{
public ReplyEvent(String id, int line, ScriptEngine engine, ScriptFile context)
    {
    super(4, id, line, engine);
    this.context = context;
    }

/* return command text */
public final String commandText()
    {
    return null;
    }

public static MenuSpec createEvent(IrcSession conn, Object target, IrcDocument data, String prefix, String[] args)
    {
    return new MenuSpec(conn, target, data, prefix, args);
    }

/**
 * Runs the body into the caller's buffer; dispatch instead runs it ordered from the start.
 */
public final int writeTo(StringBuffer buffer, MenuSpec s) { return run2(s, buffer); }

public final int dispatch(IrcSession conn, Object target, IrcDocument data, String prefix, String[] args)
    {
    MenuSpec s = new MenuSpec(conn, target, data, prefix, args);
    return runAt(s, 0, null, true);
    }
}
