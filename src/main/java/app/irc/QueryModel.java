/*
 * Pairs a label and a session with a document state that the session creates. setTarget switches
 * the session and applies the kept state to it, and attach feeds message updates into that state.
 */
package app.irc;

public final class QueryModel
{
	public String label;
	public IrcSession target;
	public IrcDocument state;

	public QueryModel(IrcSession target, String label)
	{
		this.target = target;
		this.label = label;
		this.state = target.createRootState();
	}

	public final void setTarget(IrcSession target)
	{
		this.target = target;
		target.applyState(this.state);
	}

	public final void attach(Message codes)
	{
		this.state.applyUpdate(codes);
	}
}
