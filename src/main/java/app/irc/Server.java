/*
 * Pairs an IrcServer connection with a port and adds identity, naming and XML helpers that
 * delegate to that connection. Two instances are equal only when both connections are valid, the
 * ports match and the connections report sameAs. load builds an instance only when the element
 * parses as a server and has an integer "prefport" attribute.
 */
package app.irc;

import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableInt;

import java.io.PrintWriter;
import java.util.Hashtable;

public final class Server {
    public IrcServer connection;
    public int port;

    public Server(IrcServer com, int i) {
        connection = com;
        port = i;
    }

    private Server(IrcServer ircserver, MutableInt mutableint) {
        // A null MutableInt falls back to port 6667. load never passes null, because it calls this
        // only after getIntAttribute succeeds.
        this(ircserver, mutableint != null ? mutableint.value : 6667);
    }

    private boolean hasValidConnection() {
        if (connection != null && connection.isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An invalid or null connection on either side makes the result false before the ports are
     * compared.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof Server) {
            Server server = (Server) obj;
            if (hasValidConnection() && server.hasValidConnection()) {
                if (server.port != port) {
                    return false;
                }
                if (!server.connection.sameAs(connection)) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public final String getName() {
        return connection.host;
    }

    public final Hashtable getNetworks() {
        return connection.networks;
    }

    public final boolean accepts(NetworkConfig networkConfig) {
        return connection.hasNetwork(networkConfig);
    }

    /**
     * Compares host names without regard to case and ignores ports. Both connections must be
     * non-null, because getName dereferences them.
     */
    public final boolean sameNameAs(Server server) {
        String s1 = getName();
        String s2 = server.getName();
        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Joins the host and the port with a colon, so a host h on port 7000 gives "h:7000".
     */
    public final String toKey() {
        return (new StringBuffer()).append(connection.host).append(":").append(port).toString();
    }

    /**
     * Both writers pass this port to the connection's writer; this overload also passes the string
     * s through.
     */
    public final void writeXml(PrintWriter printwriter, String s, int i, NetworkConfig networkconfig, boolean flag) {
        connection.writeXml(printwriter, s, port, i, networkconfig, flag);
    }

    public final void writeFor(PrintWriter printwriter, int i, NetworkConfig networkconfig, boolean flag) {
        connection.writeXml(printwriter, port, i, networkconfig, flag);
    }

    /**
     * Returns null when server parsing fails or when "prefport" is missing or does not read as an
     * integer.
     */
    public static Server load(XmlParser parser, ParentElement parent) {
        IrcServer ircServer = IrcServer.parseServer(parser, parent, null);
        Server server = null;
        MutableInt value = new MutableInt();
        if (ircServer != null && parser.getIntAttribute(parent, "prefport", value)) {
            server = new Server(ircServer, value);
        }
        return server;
    }
}
