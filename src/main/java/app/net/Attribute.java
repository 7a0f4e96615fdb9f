/*
 * Holds the fields of one attribute record: kind, name and scheme are set at construction, and
 * host, user, data, realm and label start unset until their setters run. Each optional field has a
 * matching has-flag.
 */
package app.net;

public final class Attribute {
	public int kind;

	public String name;

	public String host;

	public boolean hasHost;

	public String user;

	public boolean hasUser;

	public String scheme;

	public char[] data;

	public boolean hasData;

	public String realm;

	public boolean hasRealm;

	public String label;

	public boolean hasLabel;

	public Attribute(String id, int kind, String name, String type, String scheme, String extra) {

		this.kind = kind;
		this.name = name;
		host = null;
		hasHost = false;
		user = null;
		hasUser = false;
		this.scheme = scheme;
		data = null;
		hasData = false;
		realm = null;
		hasRealm = false;
		label = null;
		hasLabel = false;
	}

	/**
	 * Each setter also raises its has-flag, so the flag shows that the setter ran even when it
	 * stored null.
	 */
	public final void setHost(String value) {

		host = value;

		hasHost = true;
	}

	public final void setUser(String value) {

		user = value;

		hasUser = true;
	}

	public final void setData(char[] value) {

		data = value;

		hasData = true;
	}

	public final void setRealm(String value) {

		realm = value;

		hasRealm = true;
	}

	public final void setLabel(String value) {

		label = value;

		hasLabel = true;
	}
}
