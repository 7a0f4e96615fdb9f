package app.irc;

/**
 * Sees every message that an IrcDocument shows (IrcDocument.addObserver); LogWriter is one.
 */
public interface DocumentObserver
{
	public abstract boolean write(Message update);
}
