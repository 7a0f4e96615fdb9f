/*
 * Holds one channel-list row (name, user count, topic) and caches forms derived from its topic.
 * The name is the sort key. formatTopic strips control codes once and keeps the result. Two
 * element arrays hold rendered specs for plain and styled display, and each has its own ready flag
 * that setElements sets. setTopic clears every cache so the next reads rebuild from the new topic.
 */
package app.irc;

import app.lang.Lang;

import javax.swing.text.DefaultStyledDocument;

public final class ChannelEntry2 implements IrcCollator.Keyed
{
	public String name;
	public int userCount;
	public String topic;
	/**
	 * Topic with control codes removed; null means it is not yet computed or the topic itself is
	 * null.
	 */
	private String cachedTopic;
	private DefaultStyledDocument.ElementSpec[] plainElements;
	private DefaultStyledDocument.ElementSpec[] styledElements;
	private boolean plainReady;
	private boolean styledReady;

	public ChannelEntry2(String name, int userCount, String topic)
	{
		this.plainReady = false;
		this.styledReady = false;
		this.name = name;
		this.userCount = userCount;
		this.topic = topic;
	}

	public final String getSortKey()
	{
		return this.name;
	}

	public final void setTopic(String topic)
	{
		this.plainElements = (this.styledElements = null);
		this.topic = topic;
		this.cachedTopic = null;
		this.plainReady = (this.styledReady = false);
	}

	public final String formatTopic()
	{
		// A cached value is returned even if the public topic field was later assigned directly,
		// since only setTopic clears it.
		if(this.cachedTopic != null)
			return this.cachedTopic;

		// A null topic is never cached, so each call checks it again.
		if(this.topic == null)
			return null;

		this.cachedTopic = Message.stripControlCodes(this.topic);
		return this.cachedTopic;
	}

	/**
	 * The flag separates "not yet rendered" from a stored null array, because setElements marks
	 * the kind ready even when given null.
	 */
	public final boolean isReady(boolean styled)
	{
		return styled ? this.styledReady : this.plainReady;
	}

	public final DefaultStyledDocument.ElementSpec[] getElements(boolean styled)
	{
		return styled ? this.styledElements : this.plainElements;
	}

	public final void setElements(DefaultStyledDocument.ElementSpec[] elements, boolean styled)
	{
		if(styled)
		{
			this.styledElements = elements;
			this.styledReady = true;
		}
		else
		{
			this.plainElements = elements;
			this.plainReady = true;
		}
	}

	/**
	 * Column headers in table order: channel, users, topic, each looked up through Lang.
	 */
	public static Object[] getHeaders()
	{
		Object[] headers;

		(headers = new Object[3])[0] = Lang.getDecodedString("ui.channellist.hdrChannel");
		headers[1] = Lang.getDecodedString("ui.channellist.hdrUsers");
		headers[2] = Lang.getDecodedString("ui.channellist.hdrTopic");

		return headers;
	}
}
