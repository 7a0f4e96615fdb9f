/*
 * Inclusive range of port numbers. isValid needs start ≤ end and both ends to pass the server's
 * port check. equals compares only valid ranges, against another range or against an Integer taken
 * as a one-value range.
 */
package app.irc;

public final class IntRange implements Cloneable
{
	public int start;
	public int end;

	public IntRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public final boolean isValid()
	{
		return this.end >= this.start && IrcServer.isValidPort(this.start) &&
			IrcServer.isValidPort(this.end);
	}

	public final Object clone()
	{
		return copy();
	}

	public final IntRange copy()
	{
		return new IntRange(this.start, this.end);
	}

	public final boolean equals(Object other)
	{
		if(other instanceof IntRange)
			return equalsRange((IntRange)other);
		else if(other instanceof Integer)
			return equalsValue((Integer)other);
		else
			return false;
	}

	private boolean equalsRange(IntRange other)
	{
		// Two invalid ranges are unequal even when their bounds match.
		if(other == null || !other.isValid() || !isValid())
			return false;

		return other.start == this.start && other.end == this.end;
	}

	private boolean equalsValue(Integer other)
	{
		if(other == null || !isValid())
			return false;

		int value = other.intValue();
		// For example, Integer 6667 equals only the range 6667-6667.
		return this.start == value && this.end == value;
	}

	public final int length()
	{
		// Counts both ends: 6660-6669 gives 10, while a reversed 10-5 gives -4 and is clamped to
		// 0.
		return Math.max(this.end - this.start + 1, 0);
	}

	public final boolean contains(int value)
	{
		// Checks the bounds only and does not require isValid.
		return value >= this.start && value <= this.end;
	}

	public final String toString()
	{
		return new StringBuffer().append(this.start).append("-")
			.append(this.end).toString();
	}
}
