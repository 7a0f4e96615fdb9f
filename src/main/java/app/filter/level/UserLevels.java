/*
 * Holds the ordered list of level entries plus a global user level, with each access to the list
 * taken under one lock object. Lookups compare a mask with each entry's prefix through the
 * caller's collator, so list order decides which of several matching entries wins. Entries are
 * added one at a time, pruned against the access lists of open sessions, and written to or read
 * from a levels XML element.
 */
package app.filter.level;

import app.irc.HostMask2;
import app.irc.IrcCollator;
import app.irc.IrcSession;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Vector;

public final class UserLevels
{
/**
 * Defaults to 1; setUserLevel refuses values below 1, while read takes the attribute as given.
 */
public int userLevel = 1;

private Vector entries;
private Object lock = new Object();

/* find entry */
public final LevelSpec findEntry(String mask, IrcCollator collator)
	{
	if (mask == null) return null;

	synchronized (lock)
		{
		if (entries == null) return null;

		for (int i = 0; i < entries.size(); i++)
			{
			LevelSpec entry = (LevelSpec)entries.elementAt(i);
			// Returns the first match, so an earlier entry hides later ones with overlapping
			// prefixes.
			if (collator.matches(mask, entry.prefix)) return entry;
			}

		return null;
		}
	}

/* set info on all matching entries */
public final int updateEntries(String mask, String info, IrcCollator collator)
	{
	if (mask == null) return 0;

	synchronized (lock)
		{
		int count = 0;

		if (entries == null) return 0;

		for (int i = 0; i < entries.size(); i++)
			{
			LevelSpec entry = (LevelSpec)entries.elementAt(i);
			if (collator.matches(mask, entry.prefix))
				{
				entry.info = info;
				count++;
				}
			}

		return count;
		}
	}

/* set user level */
public final boolean setUserLevel(int n)
	{
	if (n < 1) return false;
	userLevel = n;
	return true;
	}

/* add entry, merge or replace */
public final boolean addEntry(LevelSpec entry, boolean merge, IrcCollator collator)
	{
	if (entry == null) return false;

	synchronized (lock)
		{
		// Java locks are reentrant, so findEntry may take the lock again here. A replaced entry is
		// removed and the new one goes to the end, which can change which entry findEntry returns
		// first.
		LevelSpec match = findEntry(entry.prefix, collator);

		if (merge && match != null) return match.mergeFrom(entry);
		else
			{
			if (match != null) removeEntry(match);
			appendEntry(entry);
			}
		}

	return true;
	}

/* append entry */
private void appendEntry(LevelSpec entry)
	{
	// Not locked here; each caller already holds lock.
	if (entries == null) entries = new Vector();
	entries.addElement(entry);
	}

/* remove entry */
private boolean removeEntry(LevelSpec entry)
	{
	if (entries == null) return false;
	return entries.removeElement(entry);
	}

/* remove matching entries if not present in access list */
public final int removeMatching(IrcSession[] connections, LevelSpec template, boolean trim)
	{
	synchronized (lock)
		{
		int removed = 0;

		if (entries == null) return 0;

		Vector matches = null;

		for (int i = 0; i < entries.size(); i++)
			{
			LevelSpec entry = (LevelSpec)entries.elementAt(i);
			// Only entries the template matches as command 1 are candidates, and entries whose
			// nick is empty or a wildcard are never removed.
			if (entry.matches(1, template, null) == false) continue;

			String n;
			if ((n = HostMask2.nickOf(entry.prefix)) == null || n.length() == 0) continue;
			if (ScriptEngine.isWildcard(n)) continue;

			boolean found = false;

			for (int j = 0; j < connections.length; j++)
				{
				if (connections[j].accessList.contains(n))
					{
					found = true;
					break;
					}
				}

			// With no connections nothing is found, so every candidate counts; the count also
			// includes trimmed entries kept because they stay valid.
			if (found == false)
				{
				removed++;

				if (trim)
					{
					entry.subtractFrom(template);
					if (entry.valid) continue;
					}

				if (matches == null) matches = new Vector();
				matches.addElement(entry);
				}
			}

		// Removal waits until the scan ends so the loop indices stay valid.
		if (matches != null) entries.removeAll(matches);
		return removed;
		}
	}

/* write XML levels section */
public final void write(PrintWriter out, int tl)
	{
	synchronized (lock)
		{
		StringUtil.writeIndent(out, tl);
		out.println("<levels userlevel=\"" + userLevel + "\">");

		if (entries != null)
			{
			for (int i = 0; i < entries.size(); i++)
				{
				LevelSpec q = (LevelSpec)entries.elementAt(i);
				q.writeXml(out, tl + 1);
				}
			}

		StringUtil.writeIndent(out, tl);
		out.println("</levels>");
		}
	}

/* read XML levels section */
public final boolean read(XmlParser parser, ParentElement root, ScriptEngine engine)
	{
	synchronized (lock)
		{
		// A missing attribute keeps the current level. Loaded entries are appended after any
		// already held, without the merge or replace that addEntry does.
		userLevel = parser.getIntAttributeOr(root, "userlevel", userLevel);

		Vector children;

		if ((children = root.children) != null)
			{
			for (int i = 0; i < children.size(); i++)
				{
				Element2 child;
				if ((child = (Element2)children.elementAt(i)).isParent() == false) continue;

				String tag;
				if ((tag = ((ParentElement)child).tagName).equals("level") == false) continue;

				LevelSpec q;
				if ((q = LevelSpec.fromXml(parser, (ParentElement)child, engine)) != null) appendEntry(q);
				}
			}

		return true;
		}
	}
}
