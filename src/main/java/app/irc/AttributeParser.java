/*
 * Parses a line of blank-separated attribute entries (a bare name, name=value or name+=value,
 * where a value may be quoted) into a table keyed by the lowercased name. The constructor does all
 * the parsing once. The getters then look names up case-insensitively: some return raw values,
 * some only test whether a name is present, and the flag getters split a comma list into tokens on
 * first use. The static quote helpers wrap values so that this parser reads them back as a single
 * value.
 */
package app.irc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class AttributeParser {
	/**
	 * Maps each lowercased name to its ParsedAttribute; when a name appears twice, Hashtable.put
	 * keeps only the later entry.
	 */
	private Hashtable attributes = new Hashtable();

	public AttributeParser(String word) {

		// With null input the table stays empty, so every getter reports the attribute as absent.
		if (word == null) {
			return;
		}

		char ch = ' ';

		int pos = 0;

		int length = word.length();

		// Reads whitespace-separated name, name=value and name+=value entries; values may be quoted
		while (pos < length) {
			for (; pos < length && isSpace(ch = word.charAt(pos)); pos++) {
			}

			if (pos >= length) {
				return;
			}

			int nameStart = pos;

			// The first non-blank character always belongs to the name, even '=' or '+', so "=x"
			// yields the name "=x" with no value.
			pos++;

			int nameEnd = pos;

			boolean append = false;

			while (pos < length && !isSpace(ch = word.charAt(pos))) {
				// Only '+' directly followed by '=' marks an append entry and stops at the '='; a
				// lone '+' stays in the name, so "a+b=1" gives name "a+b" and value "1", while
				// "x+=5" gives name "x" and value "5".
				if (ch == '+') {
					if (++pos >= length || (ch = word.charAt(pos)) != '=') {
						nameEnd = pos;

						continue;
					}

					append = true;

					break;
				} else {
					if (ch == '=') {
						break;
					}

					pos++;
					nameEnd++;
				}
			}

			String name = word.substring(nameStart, nameEnd);

			String value = null;

			boolean quoted = false;

			// A value is read only when some character follows '='; "a=" at the end leaves the
			// value null, and "a= b" gives a with no value plus a separate entry b.
			if (pos < length && ch == '=' && ++pos < length) {
				char first;

				// A quoted value runs to the closing delimiter, or to the end of the input when
				// none is found, and keeps any blanks inside it.
				if ((first = word.charAt(pos)) == '"') {
					pos++;

					int valueStart = pos;

					int valueEnd;

					if ((valueEnd = word.indexOf(34, pos)) == -1) {
						valueEnd = length;

						pos = length;
					} else {
						// Resumes just past the closing delimiter, so text glued to it, as in
						// a="x"y, starts a new name "y".
						pos = valueEnd + 1;
					}

					value = word.substring(valueStart, valueEnd);

					quoted = true;
				} else {
					int valueStart = pos;

					for (; pos < length && !isSpace(word.charAt(pos)); pos++) {
					}

					if (pos > valueStart) {
						value = word.substring(valueStart, pos);
					}
				}

			}

			ParsedAttribute attribute = new ParsedAttribute(name, append, value, quoted);

			attributes.put(attribute.getKey(), attribute);
		}
	}

	private static boolean isSpace(char value) {
		if (" \t".indexOf(value) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Lowercasing both at storage and at lookup makes "Network", "network" and "NETWORK" the same
	 * key.
	 */
	private static String toKey(String value) {
		return value.toLowerCase();
	}

	private ParsedAttribute lookup(String value) {
		return (ParsedAttribute) attributes.get(toKey(value));
	}

	private String valueOf(String value) {
		ParsedAttribute attribute;

		if ((attribute = lookup(value)) != null) {
			return attribute.value;
		}

		return null;
	}

	/**
	 * Sets bit 1 for an IPv4 token and bit 2 for IPv6, or returns 0 when the attribute is missing;
	 * "Network=ipv6,IPv4" gives 3.
	 */
	public final int getNetworkFlags() {
		ParsedAttribute attribute;

		if ((attribute = lookup("Network")) == null) {
			return 0;
		}

		int flags = 0;

		if (attribute.containsToken("IPv4")) {
			flags = 1;
		}

		if (attribute.containsToken("IPv6")) {
			flags |= 2;
		}

		return flags;
	}

	/**
	 * TCP sets 1, SCTP 2 and UDP 4; "Transport=UDP,TCP" gives 5, and 0 when the attribute is
	 * missing.
	 */
	public final int getTransportFlags() {
		ParsedAttribute attribute;

		if ((attribute = lookup("Transport")) == null) {
			return 0;
		}

		int flags = 0;

		if (attribute.containsToken("TCP")) {
			flags = 1;
		}

		if (attribute.containsToken("SCTP")) {
			flags |= 2;
		}

		if (attribute.containsToken("UDP")) {
			flags |= 4;
		}

		return flags;
	}

	public final String getTransportSecurity() {
		return valueOf("TransportSecurity");
	}

	public final String getApplication() {
		return valueOf("Application");
	}

	/**
	 * Compares the whole value, not tokens, so a quoted "IRCChat" matches as well.
	 */
	public final boolean isIrcChat() {
		String application;

		if ((application = getApplication()) != null
				&& application.equalsIgnoreCase("IRCChat")) {
			return true;
		}

		return false;
	}

	public final boolean isIrcFile() {
		String application;

		if ((application = getApplication()) != null
				&& application.equalsIgnoreCase("IRCFile")) {
			return true;
		}

		return false;
	}

	/**
	 * This and the presence tests below ignore the value: a bare "NAT" or "NAT=no" both count as
	 * present.
	 */
	public final boolean hasNat() {
		if (lookup("NAT") != null) {
			return true;
		}

		return false;
	}

	public final String getSid() {
		return valueOf("SID");
	}

	public final boolean hasAccept() {
		if (lookup("Accept") != null) {
			return true;
		}

		return false;
	}

	public final boolean hasCannotAccept() {
		if (lookup("CannotAccept") != null) {
			return true;
		}

		return false;
	}

	public final boolean isRefused() {
		if (lookup("Refused") != null) {
			return true;
		}

		return false;
	}

	/**
	 * Null becomes an empty string; a value that contains neither of the two characters tested
	 * here is returned unchanged, and anything else goes through quote.
	 */
	public static String quoteIfNeeded(String value) {
		if (value == null) {
			return "";
		}

		if (value.indexOf(32) == -1 && value.indexOf('\t') == -1) {
			return value;
		}

		return quote(value);
	}

	/**
	 * Double quotes inside the value are turned into single quotes so they cannot end the quoted
	 * value early when parsed back; value must not be null.
	 */
	public static String quote(String value) {
		return "\"" + value.replace('"', '\'') + "\"";
	}

	private final class ParsedAttribute {
		private String name;

		public String value;

		private boolean quoted;

		/**
		 * Marks tokenizing as done even when tokens stays null, so the work runs at most once per
		 * attribute.
		 */
		private boolean parsed = false;

		private Hashtable tokens = null;

		public ParsedAttribute(String name, boolean append, String value, boolean quoted) {
			this.name = name;

			this.value = value;

			this.quoted = quoted;
		}

		public final String getKey() {
			return AttributeParser.toKey(name);
		}

		private void parseTokens() {
			if (parsed) {
				return;
			}

			// Quoted or valueless attributes get no tokens, so containsToken is false for them:
			// Network="IPv4" yields flags 0.
			if (!quoted && value != null) {
				tokens = new Hashtable();

				// StringTokenizer skips empty pieces, so "IPv4,,IPv6" yields two tokens; spellings
				// that differ only in case share one lowercase key, and the last spelling is the
				// one kept.
				StringTokenizer tokenizer = new StringTokenizer(value, ",");

				while (tokenizer.hasMoreElements()) {
					String token;

					tokens.put((token = (String) tokenizer.nextElement()).toLowerCase(), token);
				}
			}

			parsed = true;
		}

		public final boolean containsToken(String value) {
			parseTokens();

			if (tokens != null) {
				Enumeration enumeration = tokens.elements();

				while (enumeration.hasMoreElements()) {
					String token;

					if ((token = (String) enumeration.nextElement()).equalsIgnoreCase(value)) {
						return true;
					}
				}
			}

			return false;
		}
	}
}
