/*
 * Holds a catalogue of IRC networks plus servers that belong to no network. Both are kept as
 * ordered Vectors, each mirrored by a Hashtable index, and every change has to keep the Vector and
 * its index in step. Data comes in from a line-based ini feed (loadFromUrl) or an XML document
 * (loadFromXml and parse), and write produces the XML form that parse reads back. Ini server
 * entries go through addServerOrMerge, which finds an existing server by host and merges into it.
 * A lazy linking pass, ensureLoaded, has servers resolve their networks and networks notify their
 * servers; the loaded flag records that it ran, the setters and clear reset it, and later
 * additions repeat the per-item step.
 */
package app.irc;

import app.Log;
import app.net.Element2;
import app.net.ParentElement;
import app.net.UrlSource;
import app.net.XmlParser;
import app.util.MutableBoolean;
import app.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
*	A complete list of several IRC networks.
*
*	Loads ini data with these sections:
*	[servers]
*	[timestamp]
*	[networks]
*/
public final class ServerList implements Cloneable {

    /**
     * Taken from the "date" key of the [timestamp] ini section or the XML "timestamp" attribute,
     * and written back as that attribute; equals ignores it and copy leaves it null.
     */
    private String timestamp;
    /**
     * Display order matters: write emits networks in this order, and loadFromUrl moves the
     * networks listed in [networks] to the front.
     */
    public Vector networks;
    // Servers that are not assigned to any network
    public Vector servers;

    /**
     * Keyed by NetworkConfig.getCeObject, while getNetwork, moveTopNetworks and
     * removeNetworkByName look up with NetworkConfig.toUpper of a name, so the two key forms must
     * agree; rebuildNetworkIndex sets it null whenever networks is null.
     */
    private Hashtable networkMap;
    /**
     * Indexes only the orphan servers vector, so servers reachable only through a network are not
     * in it and findServer has to scan the networks for them.
     */
    private Hashtable serverMap;

    /**
     * True once ensureLoaded has run its linking pass over the current vectors; setNetworks,
     * setServers and clear reset it so the pass runs again.
     */
    private boolean loaded = false;

    /**
     * Starts with no vectors or indexes; loaders and add methods create them on first use, so
     * every reader checks for null first.
     */
    public ServerList() {
        networks = null;
        servers = null;
        networkMap = null;
        serverMap = null;
    }

    /**
     * Used by copy: takes over the given vectors (either may be null) and builds both indexes, so
     * the new list can be searched at once. loaded stays false.
     */
    private ServerList(Vector nets, Vector srvs) {
        this.networks = nets;
        this.servers = srvs;
        rebuildNetworkIndex();
        rebuildServerIndex();
    }

    /**
     * Equality covers the networks and the orphan servers only; two lists that differ only in
     * timestamp compare equal.
     */
    public final boolean equals(Object obj) {
        return matches(obj, false);
    }

    /**
     * Returns false for anything that is not a ServerList; otherwise it checks the timestamps
     * first when asked to, then the network vectors, then the server vectors.
     */
    private boolean matches(Object obj, boolean compareTimestamp) {
        if (obj instanceof ServerList) {
            ServerList serverList = (ServerList)obj;
            if (compareTimestamp) {
                String otherStamp = serverList.timestamp;
                String ownStamp = this.timestamp;
                if (!StringUtil.equalsNullSafe(otherStamp, ownStamp)) {
                    return false;
                }
            }
            if (!StringUtil.equalsVectors(serverList.networks, this.networks)) {
                return false;
            }
            return StringUtil.equalsVectors(serverList.servers, this.servers);
        }
        return false;
    }

    public final Object clone() {
        return copy();
    }

    /**
     * Deep copy: each NetworkConfig and IrcServer is copied through its own copy method. A null or
     * empty vector becomes null in the result. The timestamp is not carried over, and the copy
     * starts unlinked (loaded false).
     */
    public final ServerList copy() {
        Vector nets = null;
        if ((this.networks != null) && (this.networks.size() > 0)) {
            nets = new Vector();
            for (int i = 0; i < this.networks.size(); ++i) {
                nets.addElement(((NetworkConfig)this.networks.elementAt(i)).copy());
            }
        }
        Vector svrs = null;
        if ((this.servers != null) && (this.servers.size() > 0)) {
            svrs = new Vector();
            for (int i = 0; i < this.servers.size(); ++i) {
                svrs.addElement(((IrcServer)this.servers.elementAt(i)).copy());
            }
        }
        return new ServerList(nets, svrs);
    }

    /**
     * Reuses the existing table when there is one. If two networks share a key, the later one
     * replaces the earlier in the map while both stay in the vector.
     */
    private void rebuildNetworkIndex() {
        if (this.networks == null) {
            this.networkMap = null;
            return;
        }
        if (this.networkMap == null) {
            this.networkMap = new Hashtable();
        } else {
            this.networkMap.clear();
        }
        for (int i = 0; i < this.networks.size(); ++i) {
            NetworkConfig network = (NetworkConfig)this.networks.elementAt(i);
            Object key = network.getCeObject();
            this.networkMap.put(key, network);
        }
    }

    /**
     * Keyed by getHostUpper, while findServer and removeServerByName look up with
     * IrcServer.toUpper of the host. The two forms must agree.
     */
    private void rebuildServerIndex() {
        if (this.servers == null) {
            this.serverMap = null;
            return;
        }
        if (this.serverMap == null) {
            this.serverMap = new Hashtable();
        } else {
            this.serverMap.clear();
        }
        for (int i = 0; i < this.servers.size(); ++i) {
            IrcServer server = (IrcServer)this.servers.elementAt(i);
            // Later servers with the same uppercase host replace earlier ones in the map; the
            // vector keeps both.
            Object key = server.getHostUpper();
            this.serverMap.put(key, server);
        }
    }

    /**
     * Runs once per load: each orphan server resolves its networks against this list, and then
     * each network notifies its servers. Only removeNetworkByName calls it, just before a network
     * is dropped.
     */
    private void ensureLoaded() {
        if (this.loaded) {
            return;
        }
        // The flag is set before the loops, so a call back into this list from resolveNetworks or
        // notifyServers returns at once instead of running the pass again.
        this.loaded = true;
        if (this.servers != null) {
            for (int i = 0; i < this.servers.size(); ++i) {
                IrcServer server = (IrcServer)this.servers.elementAt(i);
                server.resolveNetworks(this);
            }
        }
        if (this.networks != null) {
            for (int i = 0; i < this.networks.size(); ++i) {
                NetworkConfig network = (NetworkConfig)this.networks.elementAt(i);
                network.notifyServers(this);
            }
        }
    }

    /**
     * Replaces the vector wholesale, rebuilds the index from it and marks the list unlinked so the
     * next ensureLoaded runs again.
     */
    private void setNetworks(Vector nets) {
        this.networks = nets;
        rebuildNetworkIndex();
        this.loaded = false;
    }

    /**
     * Counts only orphan servers; servers held inside networks are not included. Returns 0 when
     * nothing has been loaded.
     */
    public final int getServerCount() {
        if (this.servers != null) {
            return this.servers.size();
        }
        return 0;
    }

    private void setServers(Vector svrs) {
        this.servers = svrs;
        rebuildServerIndex();
        this.loaded = false;
    }

    /**
     * Returns null for a null name or when no networks exist; otherwise it looks up the index with
     * the uppercased name, so the lookup ignores case as far as NetworkConfig.toUpper does.
     */
    public final NetworkConfig getNetwork(String name) {
        if ((this.networks == null) || (name == null)) {
            return null;
        }
        Object key = NetworkConfig.toUpper(name);
        return (NetworkConfig)this.networkMap.get(key);
    }

    /**
     * Needs networks to be non-null and i to lie in 0..size-1; otherwise the Vector access throws.
     */
    public final NetworkConfig getNetworkAt(int i) {
        return (NetworkConfig)this.networks.elementAt(i);
    }

    /**
     * Rejects a null or invalid network. If a network with the same name exists, the incoming one
     * is not stored: each of its servers is added under that name through addServer, and the
     * method stops with false at the first server that fails. Otherwise the network is appended
     * and indexed, and it is linked at once if the list is already loaded.
     */
    private boolean addNetworkInternal(NetworkConfig network) {
        if ((network == null) || !network.isValid()) {
            return false;
        }
        NetworkConfig myNet = getNetwork(network.name);
        if (myNet != null) {
            Vector newSrvs = network.servers;
            if (newSrvs != null) {
                for (int i = 0; i < newSrvs.size(); ++i) {
                    IrcServer newSrv = (IrcServer)newSrvs.elementAt(i);
                    if (!addServer(network.name, newSrv)) {
                        return false;
                    }
                }
            }
        } else {
            // Creates both the vector and the index together, keeping the rule that they are null
            // or non-null as a pair.
            if (this.networks == null) {
                this.networks = new Vector();
                this.networkMap = new Hashtable();
            }
            this.networks.addElement(network);
            Object key = network.getCeObject();
            this.networkMap.put(key, network);
            if (this.loaded) {
                network.notifyServers(this);
            }
        }
        return true;
    }

    /**
     * Adds a server with no network name, so it lands in the orphan list, merging with any
     * existing server of the same host.
     */
    private boolean addServerInternal(IrcServer server) {
        return addServer(null, server);
    }

    private boolean addServer(String netName, IrcServer server) {
        return addServerOrMerge(netName, server, true);
    }

    /**
     * Returns false for a null or invalid server, or for a duplicate host when merge is false.
     * With merge true, a duplicate's data is merged into the stored instance, and that instance,
     * not the argument, is what gets placed. A non-empty netName puts the server into that
     * network, creating the network if needed; otherwise it goes into the orphan list.
     */
    public final boolean addServerOrMerge(String netName, IrcServer server, boolean merge) {
        if ((server == null) || !server.isValid()) {
            return false;
        }
        // Searches the orphan index first and then every network, so a host already held by any
        // network counts as a duplicate.
        IrcServer myServer = findServer(server.host, true);
        if (myServer != null) {
            if (merge) {
                myServer.mergeFrom(server);
            } else {
                return false;
            }
        }
        // When a network name is given, the server is not added to the orphan vector or its index.
        if ((netName != null) && (netName.length() != 0)) {
            NetworkConfig net = getNetwork(netName);
            if (net != null) {
                if (myServer != null) {
                    if (!net.containsServer(myServer)) {
                        net.addServer(myServer);
                    }
                } else {
                    net.addServer(server);
                }
            } else {
                NetworkConfig newNet;
                newNet = new NetworkConfig(netName);
                newNet.addServer(myServer != null ? myServer : server);
                if (this.networks == null) {
                    this.networks = new Vector();
                    this.networkMap = new Hashtable();
                }
                this.networks.addElement(newNet);
                Object key = newNet.getCeObject();
                this.networkMap.put(key, newNet);
            }
        } else {
            // Orphan path: the key is the argument's uppercase host. A merged server is added only
            // if its key is missing, which is the case when the match was found inside a network
            // rather than among the orphans.
            if (this.servers == null) {
                this.servers = new Vector();
                this.serverMap = new Hashtable();
            }
            Object key = server.getHostUpper();
            if (myServer != null) {
                if (!this.serverMap.containsKey(key)) {
                    this.servers.addElement(myServer);
                    this.serverMap.put(key, myServer);
                }
            } else {
                this.servers.addElement(server);
                this.serverMap.put(key, server);
            }
        }
        // Only a newly stored server is linked here; a merged server was already linked when it
        // was first added.
        if (this.loaded) {
            if (myServer == null) {
                IrcServer ts = myServer != null ? myServer : server;
                ts.resolveNetworks(this);
            }
        }
        return true;
    }

    /**
     * Moves each named network, in list order, to the next front slot. Example: networks [A,B,C]
     * and list [C,A] give [C,A,B] after C, and A is then reinserted at slot 1, leaving [C,A,B].
     * Unknown names are only logged. Returns how many front slots were filled.
     */
    private int moveTopNetworks(Vector topNetList) {
        if (topNetList == null || this.networkMap == null) {
            return 0;
        }
        int topCount = 0;
        for (int i = 0; i < topNetList.size(); ++i) {
            String topNet = (String)topNetList.elementAt(i);
            Object key = NetworkConfig.toUpper(topNet);
            NetworkConfig net = (NetworkConfig)this.networkMap.get(key);
            if (net != null) {
                this.networks.removeElement(net);
                this.networks.insertElementAt(net, topCount++);
            } else {
                if (Log.verbose) {
                    Log.log(new StringBuffer().append("Unknown top network: ").append(topNet).toString());
                }
            }
        }
        return topCount;
    }

    /**
     * Empties the existing vectors and indexes instead of dropping them, so callers holding the
     * public vectors see them cleared. Also forgets the timestamp and the linked state.
     */
    public final void clear() {
        this.timestamp = null;
        if (this.networks != null) {
            this.networks.removeAllElements();
            this.networkMap.clear();
        }
        if (this.servers != null) {
            this.servers.removeAllElements();
            this.serverMap.clear();
        }
        this.loaded = false;
    }

    /**
     * Removal is by host, so a different IrcServer object with the same host removes the stored
     * one.
     */
    public final boolean removeServer(IrcServer server) {
        if (server == null) {
            return false;
        }
        return removeServerByName(server.host);
    }

    /**
     * Affects only the orphan list: a server stored only inside a network is not found and the
     * method returns false. The index entry and the vector element are removed together.
     */
    private boolean removeServerByName(String hostPort) {
        if (hostPort == null) {
            return false;
        }
        if (this.servers != null) {
            IrcServer server;
            Object key = IrcServer.toUpper(hostPort);
            server = (IrcServer)this.serverMap.remove(key);
            if (server != null) {
                this.servers.removeElement(server);
            }
            return server != null;
        }
        return false;
    }

    public final boolean removeNetwork(NetworkConfig network) {
        if (network == null) {
            return false;
        }
        return removeNetworkByName(network.name);
    }

    /**
     * Looks the network up by its uppercased name, removes it from the index and the vector, and
     * calls clearServers on the removed network. Returns whether a network was found.
     */
    private boolean removeNetworkByName(String name) {
        if (name == null) {
            return false;
        }
        if (this.networks != null) {
            NetworkConfig net;
            Object key = NetworkConfig.toUpper(name);
            net = (NetworkConfig)this.networkMap.remove(key);
            if (net != null) {
                // The linking pass runs before the network leaves the vector, so it still covers
                // that network when the list was not yet loaded.
                ensureLoaded();
                this.networks.removeElement(net);
                net.clearServers();
            }
            return net != null;
        }
        return false;
    }

    /**
     * Tries the orphan index first with the uppercased host. When checkUrls is true it then asks
     * each network in order, and the first match wins. Returns null for a null host or when
     * nothing matches.
     */
    public final IrcServer findServer(String hostPort, boolean checkUrls) {
        if (hostPort == null) {
            return null;
        }
        IrcServer serv;
        if (this.servers != null) {
            Object key = IrcServer.toUpper(hostPort);
            serv = (IrcServer)this.serverMap.get(key);
            if (serv != null) {
                return serv;
            }
        }
        if (checkUrls && this.networks != null) {
            for (int i = 0; i < this.networks.size(); ++i) {
                NetworkConfig net = (NetworkConfig)this.networks.elementAt(i);
                serv = net.findServer(hostPort);
                if (serv != null) {
                    return serv;
                }
            }
        }
        return null;
    }

    /**
     * Case-sensitive exact match against a fixed set of seven codes; it is used only to log
     * unknown continents in verbose mode.
     */
    private static boolean isContinentCode(String t) {
        final String codes[] = { "EU", "AU", "AS", "AF", "US", "CA", "BR" };
        for (int i = 0; i < codes.length; ++i) {
            if (codes[i].equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as loadFromUrl with no outputs for the new-data and error flags.
     */
    public final boolean load(URL url) {
        return loadFromUrl(url, null, null);
    }

    /**
     * Reads the ini text line by line and adds entries to this list; anything loaded earlier stays
     * and is merged into. Returns false when opening, reading or closing the stream throws, but
     * servers added before a read failure are kept. hasNew reports whether any server line was
     * stored, and error is set only for stream failures, not for bad lines.
     */
    public final boolean loadFromUrl(URL url, MutableBoolean hasNew, MutableBoolean error) {
        if (hasNew != null) {
            hasNew.value = false;
        }
        if (error != null) {
            error.value = false;
        }
        // Section codes; -1 means outside any known section, and lines there, including those
        // before the first header, are ignored.
        int sectionServer = 2;
        int sectionTimeStamp = 3;
        int sectionNetwork = 4;
        int section = -1;
        Vector toTop = null;
        String timeStamp = null;
        boolean added = false;
        BufferedReader br;
        boolean caughtException = false;
        int bufferSize = 64 * 1024;
        try {
            br = new BufferedReader(new InputStreamReader(url.openStream()), bufferSize);
        } catch (Exception e) {
            if (Log.verbose) {
                e.printStackTrace();
            }
            if (error != null) {
                error.value = true;
            }
            return false;
        }
        while (true) {
            String line;
            try {
                line = br.readLine();
            } catch (Exception e) {
                if (Log.verbose) {
                    e.printStackTrace();
                }
                caughtException = true;
                if (error != null) {
                    error.value = true;
                }
                break;
            }
            if (line == null) {
                break;
            }
            int lineLength = line.length();
            if (lineLength == 0) {
                continue;
            }
            char c1 = line.charAt(0);
            if (c1 == ';') {
                continue;
            }
            // Headers are matched with startsWith, so text after the bracket is tolerated; any
            // other bracketed line switches to the ignored state.
            if (c1 == '[') {
                if (line.startsWith("[servers]")) {
                    section = sectionServer;
                } else if (line.startsWith("[timestamp]")) {
                    section = sectionTimeStamp;
                } else if (line.startsWith("[networks]")) {
                    section = sectionNetwork;
                } else {
                    section = -1;
                }
                continue;
            }
            // A line needs an '=' after a non-empty key. The key is used only for "date" in
            // [timestamp]; [networks] and [servers] take only the value.
            int equalsAt = line.indexOf('=');
            if ((equalsAt == -1) || (equalsAt == 0)) {
                if (Log.verbose) {
                    Log.log(new StringBuffer().append("Wrong ini line: ").append(line).toString());
                }
                continue;
            }
            String key = line.substring(0, equalsAt);
            ++equalsAt;
            // Leading spaces of the value are skipped; a value that is empty after this is skipped
            // without logging.
            while ((equalsAt < lineLength) && (line.charAt(equalsAt) == ' ')) {
                ++equalsAt;
            }
            String str = (equalsAt < lineLength) ? line.substring(equalsAt) : null;
            int sl = (str != null) ? str.length() : 0;
            if (sl == 0) {
                continue;
            }
            if (section == sectionTimeStamp) {
                if (key.equalsIgnoreCase("date")) {
                    timeStamp = str;
                }
            } else if (section == sectionNetwork) {
                // Each [networks] value is a network name; they are collected in file order and
                // applied by moveTopNetworks only after the whole file has been read.
                if (toTop == null) {
                    toTop = new Vector();
                }
                toTop.addElement(str);
            } else if (section == sectionServer) {
                // Server values start either with "Random continent network ..." or with "network:
                // ...". In both forms the host and ports follow the next ':' after the parsed
                // prefix, in the shape "...:host:portsG...". The first token runs from index 0 to
                // the first space, and it is at least one character long.
                int nameLen = 1;
                while ((nameLen < sl) && (str.charAt(nameLen) != ' ')) {
                    ++nameLen;
                }
                String tname = str.substring(0, nameLen);
                String netContinent = null;
                String netCountry = null;
                String netCity = null;
                String netInfo = null;
                int serverPortStart;
                String netName;
                // Random form: the continent and the network name are the next two space-separated
                // tokens, and the host search starts right after the network name. A missing token
                // skips the line.
                if (tname.equalsIgnoreCase("Random")) { //"Random EU Europe
                    int netPos = nameLen + 1;
                    while ((netPos < sl) && (str.charAt(netPos) == ' ')) {
                        ++netPos;
                    }
                    netPos = nameLen = netPos;
                    while ((nameLen < sl) && (str.charAt(nameLen) != ' ')) {
                        ++nameLen;
                    }
                    if (netPos == nameLen) {
                        if (Log.verbose) {
                            Log.log(new StringBuffer().append("Wrong random line continent: ").append(line).toString());
                        }
                        continue;
                    }
                    netContinent = str.substring(netPos, nameLen);
                    ++nameLen;
                    while ((nameLen < sl) && (str.charAt(nameLen) == ' ')) {
                        ++nameLen;
                    }
                    netPos = nameLen;
                    while ((nameLen < sl) && (str.charAt(nameLen) != ' ')) {
                        ++nameLen;
                    }
                    if (netPos == nameLen) {
                        if (Log.verbose) {
                            Log.log(new StringBuffer().append("Wrong random line network: ").append(line).toString());
                        }
                        continue;
                    }
                    netName = str.substring(netPos, nameLen);
                    serverPortStart = nameLen;
                } else if ((nameLen = str.indexOf(':')) == -1 || (0 == nameLen)) {
                    if (Log.verbose) {
                        Log.log(new StringBuffer().append("Wrong line network: ").append(line).toString());
                    }
                    continue;
                } else {
                    netName = str.substring(0, nameLen);
                    ++nameLen;
                    while ((nameLen < sl) && (str.charAt(nameLen) == ' ')) {
                        ++nameLen;
                    }
                    int tstart = nameLen;
                    while ((nameLen < sl) && (str.charAt(nameLen) != ' ')) {
                        ++nameLen;
                    }
                    if (tstart == nameLen) {
                        if (Log.verbose) {
                            Log.log(new StringBuffer().append("Wrong line: ").append(line).toString());
                        }
                        continue;
                    }
                    tname = str.substring(tstart, nameLen);
                    // "network: Random ..." has no location data, and the host search starts after
                    // that token.
                    if (tname.equalsIgnoreCase("Random")) {
                        serverPortStart = nameLen;
                    } else if ((nameLen = str.indexOf("SERVER:", tstart)) == -1) {
                        if (Log.verbose) {
                            Log.log(new StringBuffer().append("Wrong line: ").append(line).toString());
                        }
                        continue;
                    } else {
                        int serverAt = nameLen;
                        tname = str.substring(tstart, serverAt);
                        int tlen = tname.length();
                        nameLen = tname.indexOf(',');
                        if (nameLen != -1) {
                            netContinent = tname.substring(0, nameLen);
                            ++nameLen;
                            while ((nameLen < tlen) && (tname.charAt(nameLen) == ' ')) {
                                ++nameLen;
                            }
                            tstart = nameLen;
                            nameLen = tname.indexOf(',', tstart);
                            if ((nameLen == -1) || (tstart == nameLen)) {
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Wrong line: ").append(line).toString());
                                }
                                continue;
                            }
                            netCountry = tname.substring(tstart, nameLen);
                            ++nameLen;
                            while ((nameLen < tlen) && (tname.charAt(nameLen) == ' ')) {
                                ++nameLen;
                            }
                            // The city must not be empty. A city equal to "Random", ignoring case,
                            // is stored as null.
                            if (nameLen < tlen) {
                                netCity = tname.substring(nameLen);
                                if (netCity.equalsIgnoreCase("Random")) {
                                    netCity = null;
                                }
                            } else {
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Wrong line city: ").append(line).toString());
                                }
                                continue;
                            }
                        } else {
                            netInfo = tname;
                        }
                        serverPortStart = serverAt;
                    }
                }
                // The host lies between the next two colons. In the example above the first colon
                // is the one in "SERVER:", so the host is "h". An empty host skips the line.
                nameLen = str.indexOf(':', serverPortStart);
                if (nameLen == -1) {
                    if (Log.verbose) {
                        Log.log(new StringBuffer().append("Wrong line host: ").append(line).toString());
                    }
                    continue;
                }
                ++nameLen;
                int portStart = str.indexOf(':', nameLen);
                if ((portStart == -1) || (portStart == nameLen)) {
                    if (Log.verbose) {
                        Log.log(new StringBuffer().append("Wrong line host: ").append(line).toString());
                    }
                    continue;
                }
                String hostName = str.substring(nameLen, portStart);
                int portEndFlag = portStart + 1;
                int portEnd = portStart + 1;
                // The port text runs from after the host's closing colon up to the first 'G' or
                // 'g', or to the end of the line; in the example it is "6667". It must not be
                // empty.
                while ((portEnd < sl) && (Character.toUpperCase(str.charAt(portEnd)) != 'G')) {
                    ++portEnd;
                }
                if (portEnd == portEndFlag) {
                    if (Log.verbose) {
                        Log.log(new StringBuffer().append("Wrong line ports: ").append(line).toString());
                    }
                    continue;
                }
                String proxies = str.substring(portEndFlag, portEnd);
                if ((netContinent != null) && Log.verbose && !isContinentCode(netContinent)) {
                    Log.log(new StringBuffer().append("Unknown continent: ").append(line).toString());
                }
                IrcServer host = new IrcServer(hostName, proxies, netContinent, netCountry, netCity);
                if (netInfo != null) {
                    host.description = netInfo;
                }
                // Duplicate hosts are merged rather than rejected. Only a false return, such as an
                // invalid server, is logged, and that line does not count toward hasNew.
                if (!addServer(netName, host)) {
                    if (Log.verbose) {
                        Log.log(new StringBuffer().append("Invalid data: ").append(line).toString());
                    }
                } else {
                    added = true;
                }
            } //section servers
        } //while true
        // A close failure makes the method return false, but the parsed data is still applied
        // below.
        try {
            br.close();
        } catch (Exception e) {
            if (Log.verbose) {
                e.printStackTrace();
            }
            caughtException = true;
        }
        // The reordering and the timestamp are applied after reading, so [networks] and
        // [timestamp] may come before or after [servers]. An earlier timestamp is kept when the
        // file has none.
        if (toTop != null) {
            moveTopNetworks(toTop);
        }
        if (timeStamp != null) {
            this.timestamp = timeStamp;
        }
        if (hasNew != null) {
            hasNew.value = added;
        }
        return !caughtException;
    }

    /**
     * Matches the root element that write emits and that parse requires.
     */
    public static String getRootTag() {
        return "serverlist";
    }

    /**
     * Parses the document at url into this list through parse with ready set to this, so its
     * entries are merged into the existing data. error is set only when the fetch or XML parse
     * fails; a wrong root tag returns false with error still false.
     */
    public final boolean loadFromXml(URL url, String realm, MutableBoolean error) {
        UrlSource source = new UrlSource(url, false, realm);
        if (error != null) {
            error.value = false;
        }
        if (!source.parse()) {
            if (error != null) {
                error.value = true;
            }
            return false;
        }
        return parse(source, this) != null;
    }

    /**
     * Emits the root with its version and the escaped timestamp, then the orphan servers, then the
     * networks in their current order, all at indent level 1. This is the layout parse reads back.
     */
    public final void write(PrintWriter pw) {
        //write list version
        pw.print("<serverlist version=\"1.0\"");
        if (this.timestamp != null) {
            pw.print(new StringBuffer().append(" timestamp=\"").append(StringUtil.escapeXml(this.timestamp)).append("\"").toString());
        }
        pw.println(">");

        // write the "orphan" servers that do not belong to a <network> element
        if (this.servers != null) {
            for (int i = 0; i < servers.size(); ++i) {
                IrcServer host = (IrcServer) servers.elementAt(i);
                host.writeXml(pw, 1, null, true);
            }
        }

        // write <network>
        if (this.networks != null) {
            for (int i = 0; i < this.networks.size(); ++i) {
                NetworkConfig net = (NetworkConfig)this.networks.elementAt(i);
                net.write(pw, 1, true);
            }
        }

        pw.println("</serverlist>");
    }

    /**
     * Returns null unless the doctype is serverlist. Only direct children of the root named
     * "network" or "server" are read, and entries that fail to parse are skipped. The timestamp
     * attribute, when present, replaces the list's timestamp.
     */
    public static ServerList parse(XmlParser e, ServerList ready) {
        if (!e.doctype.key.equals("serverlist")) {
            return null;
        }
        Vector srvs = null;
        Vector nets = null;
        // With no target list, entries are gathered in fresh vectors and installed at the end
        // through the setters, which build the indexes; an empty vector is not installed, so that
        // part stays null. With a target list, each entry is merged in at once through the add
        // methods.
        if (ready == null) {
            ready = new ServerList();
            srvs = new Vector();
            nets = new Vector();
        }
        //add entries
        ParentElement re = e.rootElement;
        if (re.children != null) {
            for (int i = 0; i < re.children.size(); ++i) {
                Element2 x = (Element2)re.children.elementAt(i);
                if (x.isParent()) {
                    ParentElement px = (ParentElement)x;
                    if (px.tagName.equals("network")) {
                        NetworkConfig net = NetworkConfig.parse(e, px);
                        if (net != null) {
                            if (nets != null) {
                                nets.addElement(net);
                            } else {
                                // A network with an existing name is not stored itself; its
                                // servers are merged into the existing one.
                                ready.addNetworkInternal(net);
                            }
                        }
                    } else if (px.tagName.equals("server")) {
                        IrcServer host = IrcServer.parseServer(e, px, null);
                        if (host != null) {
                            if (srvs != null) {
                                srvs.addElement(host);
                            } else {
                                ready.addServerInternal(host);
                            }
                        }
                    }
                }
            }
        }
        if (srvs != null && srvs.size() > 0) {
            ready.setServers(srvs);
        }
        if ((nets != null) && (nets.size() > 0)) {
            ready.setNetworks(nets);
        }
        String ts = e.getAttributeValue(re, "timestamp");
        if (ts != null) {
            ready.timestamp = ts;
        }
        return ready;
    }
}
