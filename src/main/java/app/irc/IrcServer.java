package app.irc;

import app.Log;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 An IRC server entry: host name, port numbers and ranges, location,
 description, password, connection count and networks.
 */

public final class IrcServer implements Cloneable
{
	/** Host name (domain name or IP number); never null for a valid server */
	public String host;

	/** Whether or not to connect over SSL. */
	public boolean ssl = false;

	/** Port numbers and ranges; each element is an IntRange or an Integer. */
	public Vector ports = new Vector();

	public String continent = null;
	public String country = null;
	public String city = null;

	/**
	 An optional description; null means none.
	 */
	public String description = null;


	/**
	 A password to be sent to the server; null means none.
	 */
	public String password = null;

	/**
	 Number of connections made to this server.
	 */
	public int connects = 0;

	/**
	 Networks this server belongs to, keyed by upper-case network name.
	 Values are network names (String) or NetworkConfig objects.
	 */
	public Hashtable networks = null;


	/**
	 * Stores the given vector and table as they are, without sorting or merging. Callers must pass
	 * ports that are already in order.
	 */
	private
        IrcServer(String host, boolean ssl, Vector ports, String continent,
            String country, String city, String description, String password,
                int connects, Hashtable networks)
	{
		this.host = host;
		this.ssl = ssl;
		this.ports = ports;
		this.continent = continent;
		this.country = country;
		this.city = city;
		this.description = description;
		this.password = password;
		this.connects = connects;
		this.networks = networks;
	}


	/**
	 * Ports come from their text form and go through setPorts. Entries that fail to parse or
	 * validate are dropped.
	 */
	private
        IrcServer(String host, boolean ssl, String ports, String continent,
            String country, String city, String description, String password,
                int connects, Hashtable networks)
	{
		this.host = host;
		this.ssl = ssl;
		this.continent = continent;
		this.country = country;
		this.city = city;
		this.description = description;
		this.password = password;
		this.connects = connects;
		this.networks = networks;
		setPorts(ports);
	}

	public IrcServer(String host, String ports, String continent, String country, String city)
	{
		this.host = host;
		this.continent = continent;
		this.country = country;
		this.city = city;
		setPorts(ports);
	}


	/**
	 * Each element is added through addRange or addPortObject, so the list ends up sorted and
	 * merged.
	 */
	public IrcServer(String host, Vector ports)
	{
		this.host = host;
		addPorts(ports);
	}

	public IrcServer(String host, int specifiedPort, String password, boolean ssl)
	{
		this(host, specifiedPort, ssl);
		this.password = password;
	}

	public IrcServer(String host, int specifiedPort, boolean ssl)
	{
		this(host, specifiedPort);
		this.ssl = ssl;
	}

	public IrcServer(String host, int specifiedPort)
	{
		this.host = host;
		addPort(specifiedPort);
	}

	public IrcServer(String host)
	{
		// 6667 is the default port when none is given.
		this(host, 6667);
	}


	/**
	 Returns whether this entry has valid non-empty host and port fields.
	 */
	public boolean
        isValid()
	{
		if ((host != null && host.length() > 0)
		    && (ports != null && ports.size() > 0))
		{
			return true;
		}
		return false;
	}


	public Object
        clone()
	{
		return copy();
	}


	/**
	 Creates a copy of this entry.
	 Copies of any port ranges are generated.
	 */
	public IrcServer
        copy()
	{
		// Ranges are copied so that later merges in one entry don't change the other. Integer
		// elements are immutable and are shared.
		Vector ports2 = new Vector();
		for (int i=0; i<ports.size(); ++i)
		{
			Object obj = ports.elementAt(i);
			if (obj instanceof IntRange) {
				obj = ((IntRange)obj).copy();
			}
			ports2.addElement(obj);
		}
		Hashtable networks2 = null;
		if (networks != null && networks.size() > 0)
		{
			networks2 = new Hashtable();
			Enumeration e = networks.elements();
			while (e.hasMoreElements()) {
				Object obj = e.nextElement();
				if (obj instanceof String) {
					String s = (String) obj;
					networks2.put(NetworkConfig.toUpper(s), s);
				} else {
					NetworkConfig config = (NetworkConfig)obj;
					networks2.put(config.getCeObject(), config.name);
				}
			}
		}
		IrcServer ircServer = new IrcServer(host, ssl, ports2, continent, country, city, description, password, connects, networks2);
		return ircServer;
	}


	public boolean
        equals(Object other)
	{
		// A String is matched against the host only, ignoring case.
		if (other instanceof String) {
			return hostEquals((String) other);
		}
		if (other instanceof IrcServer) {
			return sameAs((IrcServer) other);
		}
		return false;
	}


	public boolean
        hostEquals(String otherHost)
	{
		// host must not be null here.
		return host.equalsIgnoreCase(otherHost);
	}


	/**
	 Returns whether the two entries have the same host (ignoring case), SSL flag,
	 ports, location, description, password and networks.
	 */
	public boolean
        sameAs(IrcServer other)
	{
		if (!other.host.equalsIgnoreCase(host)) {
			return false;
		}
		if (other.ssl != ssl) {
			return false;
		}
		// Coverage is checked both ways, so entries that hold the same ports count as equal even
		// if the ports are split into elements differently.
		if (!other.coversAllPorts(ports)) {
			return false;
		}
		if (!coversAllPorts(other.ports)) {
			return false;
		}
		if (!StringUtil.equalsNullSafe(other.continent, continent)) {
			return false;
		}
		if (!StringUtil.equalsNullSafe(other.country, country)) {
			return false;
		}
		if (!StringUtil.equalsNullSafe(other.city, city)) {
			return false;
		}
		if (!StringUtil.equalsNullSafe(other.description, description)) {
			return false;
		}
		if (!StringUtil.equalsNullSafe(other.password, password)) {
			return false;
		}
		if (!other.containsAllNetworks(networks)) {
			return false;
		}
		if (!this.containsAllNetworks(other.networks)) {
			return false;
		}
		return true;
	}



	/**
	 Returns whether port is between 0 and 65535.
	 */
	public static boolean
        isValidPort(int port)
	{
		// Port 0 counts as valid.
		if (port < 0 || port > 65535) {
			return false;
		}
		return true;
	}


	/**
	 Merges neighbouring port ranges into one single range.
	 */
	private void
        mergePorts()
	{
		// Assumes the list is sorted ascending, as addPort and addRange keep it. Each element is
		// compared with the end of the run before it; for example 6660-6669 followed by 6670
		// becomes the single range 6660-6670.
		int portStart = -1;
		int portEnd = -1;
		Object previousRange = null;
		for (int i=0; i<ports.size(); ++i)
		{
			int start; // inclusive
			int end; // inclusive

			Object current = ports.elementAt(i);
			if (current instanceof IntRange) {
				IntRange c = (IntRange)current;
				start = c.start;
				end = c.end;
			} else {
				start = ((Integer)current).intValue();
				end = start;
			}

			// previousRange only marks that a run exists, so the first element never merges. After
			// a merge the next element has moved into index i, hence the decrement below.
			if (previousRange != null && portEnd == start - 1) {
				// Found a neighbour; the current range
				// should be merged into the previous one.
				portEnd = end;
				IntRange merged = new IntRange(portStart, portEnd);
				ports.removeElementAt(i);
				ports.setElementAt(merged, i-1);
				previousRange = merged;
				--i; // the next element has moved to index i
			} else {
				portStart = start;
				portEnd = end;
				previousRange = current;
			}
		}
	}



	private boolean
        addPortObject(Integer specificPort) // may be null
	{
		// A null element is rejected and not added.
		if (specificPort == null) {
			return false;
		}
		return addPort(specificPort.intValue());
	}


	private boolean
        addPort(int specificPort)
	{
		if (!isValidPort(specificPort)) {
			return false;
		}
		// Keeps the list sorted ascending and without duplicates. Returns false for a port outside
		// 0..65535 or one already covered. Example: adding 6670 to 6660-6669,7000 inserts it
		// before 7000, and mergePorts then joins it to 6660-6670.
		boolean insertedPort = false;
		{
			for (int i=0; i<ports.size(); ++i)
			{
				Object o = ports.elementAt(i);
				if (o instanceof IntRange) {
					IntRange range = (IntRange) o;
					if (specificPort >= range.start
					    && specificPort <= range.end) {
						return false;
					}
					if (range.start > specificPort) {
						// Here's where it should be inserted.
						// Then exit, since insertion index should be increasing.
						insertedPort = true;
						ports.insertElementAt(new Integer(specificPort), i);
						break;
					}
				} else {
					Integer n = (Integer)o;
					int nInt = n.intValue();
					if (nInt == specificPort) {
						return false;
					}
					if (nInt > specificPort) {
						// Here's where it should be inserted.
						// Then exit, since insertion index should be increasing.
						insertedPort = true;
						ports.insertElementAt(new Integer(specificPort), i);
						break;
					}
				}
			}
		}
		if (!insertedPort) {
			ports.addElement(new Integer(specificPort));
		}
		mergePorts();
		return true;
	}


	/**
	 Adds a port range to this server entry.
	 */
	private boolean
        addRange(IntRange newRange)
	{
		if (newRange == null || !newRange.isValid()) {
			return false;
		}
		// A range of one port goes through addPort. Single ports inside the new range are removed
		// once the range is inserted. Example: with 6665 present, adding 6660-6670 leaves only
		// 6660-6670.
		int start = newRange.start;
		int end = newRange.end;
		if (start == end) {
			return addPort(start);
		}
		Vector overlapping = new Vector();
		int insIndex = -1;
		for (int i=0; i<ports.size(); ++i) {
			Object o = ports.elementAt(i);
			if (o instanceof IntRange) {
				IntRange range = (IntRange) o;
				int portStart = range.start;
				int portEnd = range.end;
				if (start == portStart && end == portEnd) {
					return false; // duplicate
				}
				if (start >= portStart && start <= portEnd) {
					start = portEnd + 1;
				}
				if (end >= portStart && end <= portEnd) {
					end = portStart - 1;
				}
				if (start > end) {
					return false; // overlapping ranges; no sensible way to add
				}
				if (start <= portStart && insIndex == -1) {
					// since range list should be sorted,
					// this is the first insertion point
					// that would make sense:
					insIndex = i;
				}
			} else {
				Integer n = (Integer)o;
				int nInt = n.intValue();
				if (nInt >= start && nInt <= end) {
					overlapping.addElement(o);
				} else if (nInt <= start) {
					continue;
				}
				if (insIndex == -1)
					insIndex = i;
			}
		}
		IntRange range = new IntRange(start, end);
		if (insIndex != -1 && insIndex < ports.size()) {
			ports.insertElementAt(range, insIndex);
		} else {
			ports.addElement(range);
		}
		if (overlapping.size() > 0) {
			ports.removeAll(overlapping);
		}
		mergePorts();
		return true;
	}


	/**
	 Returns whether every port and range in otherPorts is covered by this entry's ports.
	 */
	private boolean
        coversAllPorts(Vector otherPorts)
	{
		for (int i=0; i<otherPorts.size(); ++i)
		{
			Object o = otherPorts.elementAt(i);
			if (o instanceof IntRange) {
				IntRange range = (IntRange) o;
				if (!isRangeCovered(range.start, range.end)) {
					return false;
				}
			} else {
				Integer n = (Integer)o;
				int nInt = n.intValue();
				if (!isPortCovered(nInt)) {
					return false;
				}
			}
		}
		return true;
	}


	private boolean
        isPortCovered(int port)
	{
		return isRangeCovered(port, port);
	}


	/**
	 Returns whether all ports from start to end, inclusive, are part of this entry's ports.
	 */
	private boolean
        isRangeCovered(int start, int end)
	{
		if (start > end) {
			return false;
		}

		// Walks the sorted list once, moving nextNeeded past each element that covers it. Any gap
		// leaves nextNeeded unchanged, so the result is false. Example: ports 6660-6665,6666 and
		// query 6660-6666 give nextNeeded 6666 and then 6667, which is past the end, so the result
		// is true.
		int nextNeeded = start;
		for (int i=0; i<ports.size(); ++i)
		{
			Object o = ports.elementAt(i);

			if (o instanceof IntRange) {
				IntRange range = (IntRange) o;
				int portStart = range.start;
				int portEnd = range.end;
				if (nextNeeded >= portStart && nextNeeded <= portEnd) {
					nextNeeded = portEnd + 1;
					if (nextNeeded > end) {
						return true;
					}
				}
			} else {
				Integer n = (Integer)o;
				int nInt = n.intValue();
				if (nInt == nextNeeded) {
					nextNeeded = nInt + 1;
				}
				if (nextNeeded > end) {
					return true;
				}
			}
		}
		return false;
	}


	private static boolean
        isDigit(char c)
	{
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}


	/**
	 Parses a string of comma-separated ports and port ranges, like "6660-7000,8000,8010-8020".
	 Spaces around numbers are allowed. Ranges whose start is greater than
	 their end are skipped.
	 @param spec the port string to parse; if null, it always parses successfully
	 and adds nothing to specifiedPorts.
	 @param specifiedPorts the vector to add parsed ports to.
	 @return true if the string was parsed successfully, and false if
	 it couldn't be parsed or specifiedPorts is null.
	 */
	public static boolean
        parsePorts(String spec, Vector specifiedPorts)
	{
		if (spec == null) {
			return true;
		}
		if (specifiedPorts == null) {
			return false;
		}
		int len = spec.length();
		// Each pass reads one number, an optional "-number", and then a comma or the end. A
		// trailing comma is accepted and so is an empty or blank string; both add nothing. Port
		// limits aren't checked here but in addPort and addRange.
		for (int i=0; i<len;)
		{
			while (i<len && spec.charAt(i) == ' ') {
				++i;
			}
			if (i == len) {
				// Finished successfully
				return true;
			}
			int start = i;
			char c;
			while (i<len && isDigit(spec.charAt(i))) {
				++i;
			}
			int end = i; // exclusive
			if (start == end) {
				// No digits
				return false;
			}
			int port1;
			// A digit run too long for an int makes parseInt throw, and the whole string is then
			// rejected.
			try {
				port1 = Integer.parseInt(spec.substring(start, end));
			} catch (Exception e) {
				return false;
			}
			while (i<len && spec.charAt(i) == ' ') {
				++i;
			}
			if (i == len) {
				specifiedPorts.addElement(new Integer(port1));
				return true;
			}
			c = spec.charAt(i);
			if (c == '-')
			{
				// A range, not just one port
				++i;
				while (i<len && spec.charAt(i) == ' ') {
					++i;
				}
				start = i;
				while (i<len && isDigit(spec.charAt(i))) {
					++i;
				}
				end = i; // exclusive
				if (start == end) {
					// No digits
					return false;
				}
				int port2;
				try {
					port2 = Integer.parseInt(spec.substring(start, end));
				} catch (Exception e) {
					return false;
				}
				// A reversed range such as "7000-6660" adds nothing, but parsing goes on.
				// "8000-8000" is stored as the single port 8000.
				if (port1 == port2) {
					specifiedPorts.addElement(new Integer(port1));
				} else if (port1 < port2) {
					specifiedPorts.addElement(new IntRange(port1, port2));
				}
				while (i<len && spec.charAt(i) == ' ') {
					++i;
				}
				if (i == len) {
					// Finished successfully
					return true;
				}
				c = spec.charAt(i);
				if (c == ',') {
					++i;
					continue;
				}
				return false;
			} else if (c == ',') {
				specifiedPorts.addElement(new Integer(port1));
				i = i+1;
				continue;
			}
			return false;
		}
		return true;
	}


	/**
	 Adds ports given as a comma-separated string.
	 @param portsSpec the ports field in easily editable text format.
	 @return true if the string was parsed, and false otherwise;
	     nothing is added on failure.
	 */
	private boolean
        setPorts(String portsSpec)
	{
		Vector allPorts = new Vector();
		boolean parsed;
		parsed = parsePorts(portsSpec, allPorts);

		if (!parsed) {
			return false;
		}

		for (int i=0; i<allPorts.size(); ++i)
		{
			Object o = allPorts.elementAt(i);
			if (o instanceof IntRange) {
				IntRange p = (IntRange) o;
				// Entries rejected one by one are skipped, and still the method returns true. Only
				// a parse failure returns false.
				if (!addRange(p) && Log.verbose) {
					Log.log("Invalid port: " + p + " " + host);
				}
			} else {
				Integer n = (Integer)o;
				if (!addPortObject(n) && Log.verbose) {
					Log.log("Invalid port: " + n + " " + host);
				}
			}
		}
		return true;
	}


	/**
	 Adds port numbers and ranges to this server entry; null adds nothing.
	 */
	private boolean
        addPorts(Vector ports)
	{
		if (ports == null) {
			return true;
		}
		for (int i=0; i<ports.size(); ++i)
		{
			Object o = ports.elementAt(i);
			if (o instanceof IntRange) {
				addRange((IntRange) o);
			} else {
				addPortObject((Integer)o);
			}
		}
		return true;
	}


	/**
	 Deletes all old port ranges and adds the new ones supplied.
	 */
	public boolean
        replacePorts(Vector ports)
	{
		// The old ports are cleared before the new ones are added, so rejected new entries leave
		// fewer ports than before.
		this.ports.removeAllElements();
		return addPorts(ports);
	}


	public String
        getHostUpper()
	{
		return toUpper(host);
	}


	/**
	 Converts a String to the uppercase form used when looking up server entries.
	 */
	public static String
        toUpper(String s)
	{
		// String.toUpperCase uses the default locale.
		return s.toUpperCase();
	}


	/**
	 Returns port 6667 if included in this server entry, or the first
	 port otherwise.
	 */
	public int
	// get 6667 (-1 if no entries)
	getPort()
	{
		// Stays -1 only when there are no ports. Otherwise it is the first element's lowest port,
		// unless 6667 is covered anywhere.
		int port = -1;
		for (int i=0; i<ports.size(); ++i)
		{
			Object o = ports.elementAt(i);
			if (o instanceof IntRange)
			{
				IntRange range = (IntRange) o;
				if (range.contains(6667))
				{
					return 6667;
				}
				if (i == 0) {
					port = range.start;
				}
			} else {
				Integer n = (Integer)o;
				int nInt = n.intValue();
				if (nInt == 6667) {
					return 6667;
				}
				if (i == 0) {
					port = nInt;
				}
			}
		}
		return port;
	}


	/**
	 Returns the port ranges as a comma-separated string.
	 Works with the constructor taking ports as a string as input.
	 @return all port numbers and ranges as a string; never null.
	 */
	public String
        getPortsString()
	{
		// Produces "6660-7000,8000" with no spaces, which parsePorts reads back.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<ports.size(); ++i)
		{
			Object o = ports.elementAt(i);
			if (i > 0) {
				sb.append(',');
			}
			if (o instanceof IntRange) {
				IntRange range = (IntRange) o;
				sb.append(range.start);
				sb.append("-");
				sb.append(range.end);
			} else {
				sb.append(o);
			}
		}
		return sb.toString();
	}


	public boolean
        passwordMatches(String password2)
	{
		return StringUtil.equalsNullSafe(password, password2);
	}


	/**
	 Adds other's ports, enables SSL if other uses it, takes other's non-null
	 continent, country and city, and takes other's description and password
	 where this entry's are null or empty.
	 */
	public void
        mergeFrom(IrcServer other)
	{
		addPorts(other.ports);
		// SSL can only be turned on by a merge, never off. Location fields take other's values
		// wherever they are non-null. Description and password are only filled in when this entry
		// has none.
		ssl = ssl || other.ssl;
		if (other.continent != null) {
			continent = other.continent;
		}
		if (other.country != null) {
			country = other.country;
		}
		if (other.city != null) {
			city = other.city;
		}
		if (description == null || description.length() == 0) {
			description = other.description;
		}
		if (password == null || password.length() == 0) {
			password = other.password;
		}
	}


	public int
        countPorts()
	{
		int count = 0;
		if (ports == null) {
			return 0;
		}
		for (int i=0; i<ports.size(); ++i)
		{
			Object o = ports.elementAt(i);
			if (o instanceof IntRange) {
				IntRange range = (IntRange) o;
				count += range.length();
			} else {
				++count;
			}
		}
		return count;
	}


	/**
	 Returns the port at the given index when all ports are listed in order,
	 or -1 if there is none.
	 */
	public int
        getPortAt(int index)
	{
		// Ports are counted in list order. An index that falls inside a range is counted from that
		// range's start.
		int portsBefore = 0;
		for (int i=0; i<ports.size(); ++i)
		{
			Object o = ports.elementAt(i);
			if (o instanceof IntRange) {
				IntRange range = (IntRange) o;
				int rangeLen = range.length();
				if (index >= portsBefore && index < portsBefore+rangeLen) {
					return range.start+index-portsBefore;
				}
				portsBefore += rangeLen;
			} else {
				if (portsBefore == index) {
					Integer n = (Integer)o;
					return n.intValue();
				}
				++portsBefore;
			}
		}
		return -1;
	}


	/**
	 Replaces String network names with the matching NetworkConfig objects
	 from the supplied list; names that can't be resolved are removed.
	 @param list the list to look networks up in.
	 */
	protected void
        resolveNetworks(ServerList list)
	{
		if (networks == null) {
			return;
		}
		// Results are collected first and written back after the enumeration, so the table is not
		// changed while it is being enumerated. Names with no matching network are dropped.
		Enumeration e = networks.elements();
		// Resolved configs, or the names that couldn't be resolved:
		Vector resolvedStrings = null;
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (obj instanceof String) {
				String name = (String) obj;
				NetworkConfig config = list.getNetwork(name);

				if (resolvedStrings == null) {
					resolvedStrings = new Vector();
				}
				resolvedStrings.addElement(config != null ? config : name);
			}
		}
		if (resolvedStrings != null) {
			for (int i=0; i<resolvedStrings.size(); ++i) {
				Object obj = resolvedStrings.elementAt(i);
				if (obj instanceof String) {
					String name = (String) obj;
					networks.remove(NetworkConfig.toUpper(name));
				} else {
					NetworkConfig config = (NetworkConfig) obj;
					networks.put(config.getCeObject(), config);
				}
			}
		}
	}


	private TreeMap
        sortedNetworkNames()
	{
		if (networks == null || networks.size() == 0) {
			return null;
		}
		Enumeration e = networks.elements();
		// network name -> network name, sorted case-insensitively
		TreeMap entries = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (obj instanceof String) {
				String name = (String) obj;
				entries.put(name, name);
			} else {
				NetworkConfig config = (NetworkConfig) obj;
				String name = config.name;
				entries.put(name, name);
			}
		}
		return entries;
	}


	/**
	 Returns the first network name in case-insensitive order, or null if networks is null or empty.
	 */
	public String
        getFirstNetworkName()
	{
		TreeMap entries = sortedNetworkNames();
		if (entries == null) {
			return null;
		}
		return (String) entries.firstKey();
	}


	public boolean
        addNetwork(NetworkConfig network)
	{
		if (network == null || !network.isValid()) {
			return false;
		}
		if (networks == null) {
			networks = new Hashtable();
		}
		// The new config always replaces any entry under the same key. False only signals that one
		// was already there.
		Object replaced = networks.put(network.getCeObject(), network);
		if (replaced != null) {
			return false;
		}
		return true;
	}


	public boolean
        removeNetwork(NetworkConfig network)
	{
		if (networks == null || network == null || !network.isValid()) {
			return false;
		}
		Object removed = networks.remove(network.getCeObject());
		if (removed != null) {
			return true;
		}
		return false;
	}


	public boolean
        renameNetwork(String oldName, String newName)
	{
		if (networks == null || oldName == null || newName == null) {
			return false;
		}
		// Only the key changes. The stored value, a name or a config, is moved as it is.
		Object put = networks.remove(NetworkConfig.toUpper(oldName));
		if (put == null) {
			return false;
		}
		networks.put(NetworkConfig.toUpper(newName), put);
		return true;
	}


	/**
	 Returns whether this server has added a network to its networks list.
	 */
	public boolean
        hasNetwork(NetworkConfig network)
	{
		// network must not be null.
		return hasNetworkName(network.name);
	}


	/**
	 Returns whether this server has added a network to its networks list, identified by name.
	 @param networkName a network name.
         @return whether a network name with the same name is configured.
	 */
	public boolean
        hasNetworkName(String networkName)
	{
		if (networks == null || networkName == null) {
			return false;
		}
		Object put = networks.get(NetworkConfig.toUpper(networkName));
		if (put != null) {
			return true;
		}
		return false;
	}


	/**
	 Returns whether two servers have a common network.
	 */
	public boolean
        sharesNetwork(IrcServer otherEntry)
	{
		return sharesAnyNetwork(otherEntry.networks);
	}


	private boolean
        sharesAnyNetwork(Hashtable otherNetworks)
	{
		if (networks == null || otherNetworks == null) {
			return false;
		}
		Enumeration others = otherNetworks.keys();
		while (others.hasMoreElements()) {
			Object other = others.nextElement();
			// Networks are matched by key, that is by upper-case name.
			if (networks.containsKey(other)) {
				return true;
			}
		}
		return false;
	}


	private boolean
        containsAllNetworks(Hashtable otherNetworks)
	{
		// Null and empty network tables count as the same. Only the keys are compared.
		if (networks == null || networks.size() == 0) {
			if (otherNetworks != null && otherNetworks.size() != 0) {
				return false;
			} else {
				return true;
			}
		}
		if (otherNetworks == null || otherNetworks.size() == 0) {
			return false;
		}
		Enumeration others = otherNetworks.keys();
		while (others.hasMoreElements()) {
			Object o = others.nextElement();
			if (!networks.containsKey(o)) {
				return false;
			}
		}
		return true;
	}


	public void
        incrementConnects()
	{
		++connects;
	}


	/**
	 Writes this entry as an XML server tag with attributes,
	 followed by a slash and a line break.
	 */
	public void
        writeXml(PrintWriter writer, int indent, NetworkConfig currentNetwork, boolean writeComments)
	{
		writeXml(writer, "server", -1, indent, currentNetwork, writeComments);
	}


	/**
	 Writes this entry as an XML server tag with attributes,
	 followed by a slash and a line break.
	 @param preferredPort if not -1, writes attribute prefport with this value.
	 */
	public void
        writeXml(PrintWriter writer, int preferredPort, int indent, NetworkConfig currentNetwork, boolean writeComments)
	{
		writeXml(writer, "server", preferredPort, indent, currentNetwork, writeComments);
	}


	/**
	 @param tagName the tag name to use, x in <x ...>...</x>.
	 @param preferredPort if not -1, writes attribute prefport with this value.
	 @param currentNetwork if not null, this network isn't listed in the networks attribute.
	 @param writeComments whether to write the networks attribute.
	 */
	public void
        writeXml(PrintWriter writer,
	         String tagName,
	         int preferredPort,
	         int indent,
	         NetworkConfig currentNetwork,
	         boolean writeComments)
	{
		StringUtil.writeIndent(writer, indent);
		writer.print("<"+tagName+" host=\""+StringUtil.escapeXml(host)+"\"");

		if (preferredPort != -1) {
			writer.print(" prefport=\""+preferredPort+"\"");
		}

		writer.print(" ports=\""+StringUtil.escapeXml(getPortsString())+"\"");

		if (description != null) {
			writer.print(" description=\""+StringUtil.escapeXml(description)+"\"");
		}

		if (continent != null) {
			writer.print(" continent=\""+StringUtil.escapeXml(continent)+"\"");
		}
		if (country != null) {
			writer.print(" country=\""+StringUtil.escapeXml(country)+"\"");
		}
		if (city != null) {
			writer.print(" city=\""+StringUtil.escapeXml(city)+"\"");
		}

		if (password != null) {
			writer.print(" password=\""+StringUtil.escapeXml(password)+"\"");
		}

		// connects and ssl are written only when they differ from the defaults that parseServer
		// uses.
		if (connects > 0) {
			writer.print(" connects=\""+connects+"\"");
		}

		if (ssl) {
			writer.print(" ssl=\""+ssl+"\"");
		}

		if (writeComments && networks != null && networks.size() > 0)
		{
			// Commas inside names are percent-encoded so they aren't read as separators. The
			// current network is left out because parseServer adds it back from the enclosing
			// context.
			StringBuffer value = new StringBuffer();
			boolean networksEmpty = true;
			Enumeration e = networks.elements();
			while (e.hasMoreElements()) {
				String name;
				Object obj = e.nextElement();
				if (obj instanceof String) {
					name = (String)obj;
				} else {
					NetworkConfig config = (NetworkConfig) obj;
					name = config.name;
				}
				if (currentNetwork != null && name.equalsIgnoreCase(currentNetwork.name)) {
					continue;
				}
				if (networksEmpty) {
					networksEmpty = false; // set for later
				} else {
					value.append(',');
				}
				value.append(StringUtil.percentEncode(name, ','));
			}
			// The attribute is omitted when the current network was the only one.
			if (!networksEmpty) {
				writer.print(" networks=\""+StringUtil.escapeXml(value.toString())+"\"");
			}
		}

		writer.println("/>");
	}


	/**
	 @param currentNetwork if not null, this is added to the list of networks for the new server tag.
	 */
	public static IrcServer
        parseServer(XmlParser p, ParentElement parent, NetworkConfig currentNetwork)
	{
		String host = p.getAttributeValue(parent, "host");
		String ports = p.getAttributeValue(parent, "ports");
		// Without a host or ports attribute no entry is made. A ports string that yields no usable
		// port still gives an entry, which is logged as invalid when verbose.
		if (host == null || host.length() == 0 || ports == null || ports.length() == 0) {
			return null;
		}
		String description = p.getAttributeValue(parent, "description");
		String continent = p.getAttributeValue(parent, "continent");
		String country = p.getAttributeValue(parent, "country");
		String city = p.getAttributeValue(parent, "city");
		String password = p.getAttributeValue(parent, "password");
		int connects = p.getIntAttributeOr(parent, "connects", 0);
		boolean ssl = p.getBoolAttributeOr(parent, "ssl", false);
		String networksStr = p.getAttributeValue(parent, "networks");

		Hashtable _networks = null;
		Vector networksVector; // Vector of String (network names)
		// A null split result means the entry has no listed networks.
		if (networksStr != null && (networksVector = StringUtil.split(networksStr, ',')) != null) {
			if (networksVector.size() > 0) {
				_networks = new Hashtable();
				for (int i=0; i<networksVector.size(); ++i) {
					Object obj = networksVector.elementAt(i);
					String networkName = (String) obj;
					// Keys are upper case to match the lookups in hasNetworkName, renameNetwork
					// and resolveNetworks.
					_networks.put(NetworkConfig.toUpper(networkName), networkName);
				}
			}
		}

		if (currentNetwork != null) {
			if (_networks == null) {
				_networks = new Hashtable();
			}
			// The current network is stored as a config object, not as a name, so it needs no
			// resolving.
			_networks.put(currentNetwork.getCeObject(), currentNetwork);
		}

		IrcServer parsed = new IrcServer(host,
		                                 ssl,
		                                 ports,
		                                 continent,
		                                 country,
		                                 city,
		                                 description,
		                                 password,
		                                 connects,
		                                 _networks);
		if (Log.verbose && !parsed.isValid()) {
			Log.log("Invalid server: "+host);
		}
		return parsed;
	}
}
