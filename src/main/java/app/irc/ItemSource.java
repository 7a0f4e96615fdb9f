/*
 * Exposes the session an item belongs to through getTarget.
 */
package app.irc;

public interface ItemSource
{
	public abstract IrcSession getTarget();
}
