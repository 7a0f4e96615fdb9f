/*
 * One contact in the address book, with public fields that may each be null. writeXml writes an
 * address element that carries only the non-null fields as escaped attributes. read builds an
 * entry back from the same attribute names, so writing and reading an entry gives it back. A
 * homepage that is not a valid URL is dropped as null.
 */
package app.browser;

import java.io.PrintWriter;
import java.net.URL;

import app.Log;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

public final class AddressEntry
{
	public String firstName;
	public String name;
	public String address;
	public String shortName;
	public URL homepage;
	public String notes;


	public AddressEntry(String firstName, String name, String address,
		String shortName, URL homepage, String notes)
	{
		this.firstName = firstName;
		this.name = name;
		this.address = address;
		this.shortName = shortName;
		this.homepage = homepage;
		this.notes = notes;
	}


	public static boolean isEmail(String address)
	{
		// Only checks that an '@' appears somewhere. Example: "x@" passes, while null or "abc"
		// fail.
		if(address == null || address.indexOf('@') == -1) return false;
		return true;
	}


	public final void writeXml(PrintWriter writer, int indent)
	{
		StringUtil.writeIndent(writer, indent);
		writer.print("<address");

		// Null fields are left out entirely, so read later gets null for them again.
		if(firstName != null)
		{
			writer.print(" firstname=\"" + StringUtil.escapeXml(firstName)
				+ '\"');
		}

		if(name != null)
		{
			writer.print(" name=\"" + StringUtil.escapeXml(name)
				+ '\"');
		}

		if(address != null)
		{
			writer.print(" address=\"" + StringUtil.escapeXml(address)
				+ '\"');
		}

		if(shortName != null)
		{
			writer.print(" shortname=\"" + StringUtil.escapeXml(shortName)
				+ '\"');
		}

		if(homepage != null)
		{
			writer.print(" homepage=\"" + StringUtil.escapeXml(homepage
				.toString()) + '\"');
		}

		if(notes != null)
		{
			writer.print(" notes=\"" + StringUtil.escapeXml(notes)
				+ '\"');
		}

		writer.println("/>");
	}


	public static AddressEntry read(XmlParser parser, ParentElement parent)
	{
		String firstName = parser.getAttributeValue(parent, "firstname");
		String name = parser.getAttributeValue(parent, "name");
		String address = parser.getAttributeValue(parent, "address");
		String shortName = parser.getAttributeValue(parent, "shortname");
		String homepage = parser.getAttributeValue(parent, "homepage");
		String notes = parser.getAttributeValue(parent, "notes");
		URL homepageURL = null;

		// A homepage string that cannot be parsed as a URL leaves homepageURL null; the stack
		// trace is printed only when Log.verbose is set.
		if(homepage != null)
		{
			try
			{
				homepageURL = new URL(homepage);
			}
			catch(Exception e)
			{
				if(Log.verbose)	e.printStackTrace();
			}
		}

		return new AddressEntry(firstName, name, address, shortName,
			homepageURL, notes);
	}
}
