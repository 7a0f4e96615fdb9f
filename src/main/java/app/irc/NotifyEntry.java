/*
 * A HostMask that also carries an enabled flag and three timestamps: created, modified and sent.
 * clone and copyFrom carry the flag and the timestamps across. equals adds them to the superclass
 * comparison. The stamp methods set each timestamp to the current moment. writeXml saves only the
 * name, and parse builds a disabled entry with no timestamps from the name and an autorename
 * attribute.
 */
package app.irc;

import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Date;

public final class NotifyEntry extends HostMask
{
	public boolean enabled;
	private Date createdAt;
	private Date modifiedAt;
	public Date sentAt;

	/**
	 * allowRename goes to HostMask; the public constructors always pass true.
	 */
	private NotifyEntry(String name, boolean allowRename, boolean enabled)
	{
		super(name, allowRename);
		this.createdAt = this.modifiedAt = this.sentAt = null;
		this.enabled = enabled;
	}

	public NotifyEntry(String name, boolean enabled)
	{
		this(name, true, enabled);
	}

	public NotifyEntry(String name)
	{
		this(name, false);
	}

	public final Object clone()
	{
		// After construction, copyFrom overwrites enabled and all three timestamps with this
		// entry's values.
		NotifyEntry e = new NotifyEntry(this.address, this.inverted, this.enabled);
		e.copyFrom(this);
		return e;
	}

	public final boolean equals(Object other)
	{
		// Superclass equality is checked before the type test, so a plain HostMask argument is
		// first compared by the superclass.
		if(!super.equals(other))
			return false;

		if(!(other instanceof NotifyEntry))
			return false;

		NotifyEntry notify;
		// Timestamps are compared null-safely, so two unset dates count as equal.
		if((notify = (NotifyEntry)other).enabled != this.enabled)
			return false;
		else if(!StringUtil.equalsNullSafe(notify.createdAt, this.createdAt))
			return false;
		else if(!StringUtil.equalsNullSafe(notify.modifiedAt, this.modifiedAt))
			return false;
		else if(!StringUtil.equalsNullSafe(notify.sentAt, this.sentAt))
			return false;
		else
			return true;
	}

	public final void copyFrom(NotifyEntry other)
	{
		this.enabled = other.enabled;
		this.createdAt = other.createdAt;
		this.modifiedAt = other.modifiedAt;
		this.sentAt = other.sentAt;
	}

	public final void toggle()
	{
		this.enabled = !this.enabled;
	}

	public final void stampCreated()
	{
		this.createdAt = new Date();
	}

	public final void stampModified()
	{
		this.modifiedAt = new Date();
	}

	public final void stampSent()
	{
		this.sentAt = new Date();
	}

	public final void reset()
	{
		this.enabled = false;
		this.createdAt = this.modifiedAt = this.sentAt = null;
	}

	public final boolean matches(String nick, IrcCollator comparison)
	{
		return super.matches(nick, comparison);
	}

	/**
	 * Only the address is written. enabled, the timestamps and autorename are dropped, so an entry
	 * read back through parse is disabled and has no dates.
	 */
	public final void writeXml(PrintWriter stream, int indent)
	{
		//<notify name="..."/>
		StringUtil.writeIndent(stream, indent);
		stream.print(new StringBuffer("<notify name=\"")
			.append(StringUtil.escapeXml(this.address)).append("\"/>")
			.toString());
	}

	public static NotifyEntry parse(XmlParser parser, ParentElement node)
	{
		String name = parser.getAttributeValue(node, "name");
		// autorename defaults to true when the attribute is absent.
		boolean autorename = parser.getBoolAttributeOr(node, "autorename", true);
		return new NotifyEntry(name, autorename, false);
	}
}
