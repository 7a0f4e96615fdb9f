/*
 * Decides whether a message passes a script entry's mode condition: the stored spec, or the value
 * it resolves to through the engine, is read as marker characters, and each marker is tested
 * against the message's flag bits.
 */
package app.filter.level;

public final class ChannelModeCondition extends ConditionalAction
{
private String modeSpec;
private boolean resolvable;

public ChannelModeCondition(ScriptEngine engine, ScriptFile script, int index, String prefix, int line,
	LevelSpec entry, String modeSpec)
	{
	super(engine, script, index, prefix, line, entry);

	this.modeSpec = modeSpec;
	// Worked out once here, so accepts only asks the engine for a lookup when the spec names a
	// variable.
	resolvable = ScriptEngine.NameChecks.isVariable(modeSpec);
	}

/* check channel status */
public final boolean accepts(IrcMessage data)
	{
	String value = modeSpec;
	ScriptEngine.ValueLookup result;

	if (resolvable)
		{
		// A failed lookup rejects the message.
		if ((result = engine.lookupValue(data.data, modeSpec)) == null) return false;
		value = result.getValue();
		}

	if (value == null) return false;

	char type;
	int mask = data.flags2;

	// Scans left to right and stops at the first marker that settles the result: '*' accepts at
	// once and an unknown character rejects; with "#?" and only bit 4 set, '#' fails its test and
	// '?' accepts.
	for (int i = 0; i < value.length(); i++)
		{
		switch (type = value.charAt(i))
			{
			case '#':
				if ((mask & 2) == 2) return true;
				break;
			case '*':
				return true;
			case '=':
				if ((mask & 8) == 8) return true;
				break;
			case '?':
				if ((mask & 4) == 4) return true;
				break;
			case '@':
				if ((mask & 0x10) == 16) return true;
				break;
			default:
				return false;
			}
		}

	return false;
	}
}
