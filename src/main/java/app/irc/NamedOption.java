package app.irc;

/**
 * ServerErrorMessage subtype that keeps its own label and reports true from getCeObject.
 */
public final class NamedOption extends ServerErrorMessage implements Labeled
{
	private String label;

	public NamedOption(int type, String name, Object value, String label, String help)
	{
		super(type, name, value, label, help);
		this.label = label;
	}

	/**
	 * This form passes groupKey and helpKey to the superclass and stores labelKey only here.
	 */
	public NamedOption(int type, String name, Object value, String labelKey, String groupKey,
		String helpKey)
	{
		super(type, name, value, groupKey, helpKey);
		this.label = labelKey;
	}

	public final boolean getCeObject()
	{
		return true;
	}

	public final String getLabel()
	{
		return this.label;
	}
}
