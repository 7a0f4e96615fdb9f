package app.irc;

/**
 * A tool window that the main frame looks up again for a request (accepts) and resets.
 */
public interface EventSink
{
	public abstract void reset();

	public abstract String getWindowKey();

	public abstract boolean accepts(String type, String detail);
}
