/*
 * Holds one named network with an optional description, a list of IrcServer objects and a
 * Hashtable from upper-case host to server that mirrors the list. Adding, removing and clearing
 * keep the list and the index in step, and tell each server which networks it belongs to through
 * addNetwork and removeNetwork. The methods here keep servers and serverIndex null together while
 * there is no server list, and lookups test servers before touching the index. The class writes
 * itself as a network XML element and is rebuilt from one by parse.
 */
package app.irc;

import app.Log;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public final class NetworkConfig implements Cloneable
{
  public String name;
  // guaranteed not to contain duplicate servers
  public Vector servers; // list of IrcServer
  public String description; // may be null
  
  // a Hashtable of network members, using their host as key
  // maps Hostname to Server
  private Hashtable serverIndex;
  
  /**
   * servers may be null; rebuildIndex links every given server to this network.
   */
  private NetworkConfig( String name, String description, Vector servers)
  {
    this.name = name;
    this.description = description;
    this.servers = servers;
    rebuildIndex();
  }
  private NetworkConfig( String name, String description) {
    this( name, description, null);
  }
  public NetworkConfig( String name) { this( name, null); }
  
  /**
   * Deep: the copy gets copies of the servers, not the same objects.
   */
  public final Object clone() { return copy(); }
  
  /**
   * Equality uses only the name, ignoring case. A config named "Net" equals the String "net" and
   * any config named "NET", whatever their servers.
   */
  public final boolean equals( Object obj)
  {
    if (obj instanceof String)
      return nameEquals( (String) obj);
    if (obj instanceof NetworkConfig)
      return matches( (NetworkConfig) obj, false);
    return false;
  }
  
  private boolean nameEquals( String text) {
    return name.equalsIgnoreCase( text);
  }
  /**
   * With all set, the description and the server lists must match as well; equals passes false.
   */
  private boolean matches( NetworkConfig netConfig, boolean all) {
    if (!netConfig.name.equalsIgnoreCase( name))
      return false;
    if (all) {
      if (!StringUtil.equalsNullSafe( description, netConfig.description))
        return false;
      if (!StringUtil.equalsVectors( servers, netConfig.servers))
        return false;
    }
    return true;
  }
  
  private void rebuildIndex()
  {
    // No list means no index, which keeps findServer and removeServer behind their null check on
    // servers.
    if (servers == null) {
      serverIndex = null;
      return;
    }
    if (serverIndex == null) {
      // create new index
      serverIndex = new Hashtable();
    }
    else {
      // reuse existing index object
      serverIndex.clear();
    }
    for (int i = 0; i < servers.size(); i++) {
      IrcServer server = (IrcServer) servers.elementAt( i);
      // add entry, using upper-case host name
      serverIndex.put( server.getHostUpper(), server);
      // this network now belongs to server
      server.addNetwork( this);
    }
  }
  
  public final NetworkConfig copy()
  {
    Vector vector = null;
    // An empty list copies to null, so the copy reports no servers and writes as a self-closing
    // element.
    if (servers != null && servers.size() > 0) {
      vector = new Vector( servers.size());
      for (int i = 0; i < servers.size(); i++) {
        IrcServer server = (IrcServer) servers.elementAt( i);
        vector.addElement( server.copy());
      }
    }
    // The constructor's rebuildIndex links each copied server to the new config.
    return new NetworkConfig( name, description, vector);
  }
  
  public final boolean isValid()
  {
    // A null server list still counts as valid. Only a missing or empty name, or an invalid
    // server, fails.
    if (name == null || name.length() == 0)
      return false;
    if (servers != null) {
      for (int i = 0; i < servers.size(); i++) {
        IrcServer server = (IrcServer) servers.elementAt( i);
        if (!server.isValid())
          return false;
      }
    }
    return true;
  }
  
  ////////////////////////////////////////////////////////
  
  // upper-case form of the name
  public final String getCeObject() { return toUpper( name); }
  public static String toUpper( String text)
  {
    return text.toUpperCase();
  }
  
  /**
   * Renames the network and passes the old and new names to each server. It returns false with
   * nothing changed when the name is the same, compared case-sensitively, so "net" to "Net" does
   * count as a change.
   */
  public final boolean wrapText( String name)
  {
    if (StringUtil.equalsNullSafe( this.name, name)) { return false; }
    String oldName = this.name;
    this.name = name;
    if (servers != null) {
      for (int i = 0; i < servers.size(); i++) {
        IrcServer server = (IrcServer) servers.elementAt( i);
        server.renameNetwork( oldName, name);
      }
    }    
    return true;
  }
  
  ////////////////////////////////////////////////////////
  
  // returns true if the server was added to this network,
  // false if it was already there
  public final boolean addServer( IrcServer server)
  {
    // Null or invalid servers are refused with false.
    if (server == null || !server.isValid()) { return false; }
    boolean changes = false;
    if (servers == null) {
      servers = new Vector();
      serverIndex = new Hashtable();
    }
    IrcServer prev;
    // put returns the server already stored under that host, which is taken out of the list and
    // unlinked; the new server goes to the end of the list. Replacing gives false, so true means
    // the host was new.
    if ((prev = (IrcServer) serverIndex.put( server.getHostUpper(), server)) != null) {
      // remove previous object with the same host as this one
      servers.removeElement( prev);
      prev.removeNetwork( this);
    }
    servers.addElement( server);
    // this network now belongs to server
    server.addNetwork( this);
    if (prev == null) { changes = true; }
    
    return changes;
  }

  /**
   * Unlinks each server from this network before dropping both the list and the index.
   */
  public final void clearServers()
  {
    if (servers != null) {
      for (int i = 0; i < servers.size(); i++) {
        IrcServer server = (IrcServer) servers.elementAt( i);
        server.removeNetwork( this);
      }
    }
    servers = null;
    serverIndex = null;
  }
  
  protected final void notifyServers( ServerList list) {
    if (servers != null) {
      for (int i = 0; i < servers.size(); i++) {
        IrcServer server = (IrcServer) servers.elementAt( i);
        server.resolveNetworks( list);
      }
    }
  }

  public final boolean removeServer( IrcServer server)
  {
    // Matching is by host only. The stored server with that host is removed and unlinked even if
    // it is a different object from the argument; the result is false when no server has that
    // host.
    if (server == null || !server.isValid()) { return false; }
    // note: we don't check if server instances are actually the same, 
    // only if the host names are
    if (servers == null) { return false; }
    IrcServer prev;
    
    if ((prev = (IrcServer) serverIndex.remove( server.getHostUpper())) != null) {
      servers.removeElement( prev);
      prev.removeNetwork( this);
      return true;
    }
    else { return false; }
  }
  
  public final boolean containsServer( IrcServer server)
  {
    if (server == null) { return false; }
    // Also matches by host only, through findServer.
    if (findServer( server.host) != null) {
      return true;
    }
    return false;
  }
  
  public final IrcServer findServer( String host)
  {
    if (servers == null) { return null; }
    // The host is upper-cased with IrcServer.toUpper to match the keys stored from getHostUpper.
    return (IrcServer) serverIndex.get( IrcServer.toUpper( host));
  }  
  
  public final int getServerCount()
  {
    if (servers == null) { return 0; }
    return servers.size();
  }
  
  /**
   * Writes a network element with each server nested inside and a closing tag, or a self-closing
   * element when there is no server list. An empty but non-null list still gets both tags, and
   * includePasswords is passed on to each server.
   */
  public final void write( PrintWriter pw, int tabLevel, boolean includePasswords)
  {
    StringUtil.writeIndent( pw, tabLevel);
    pw.print( "<network name=\"" + StringUtil.escapeXml( name) + '"');
    if (description != null)
      pw.print( " description=\"" + StringUtil.escapeXml( description) + '"');
    if (servers != null) {
      pw.println( '>');
      for (int i = 0; i < servers.size(); i++) {
        IrcServer server = (IrcServer) servers.elementAt( i);
        server.writeXml( pw, tabLevel + 1, this, includePasswords);
      }
      StringUtil.writeIndent( pw, tabLevel);
      pw.println( "</network>");
    }
    else  {
      if (Log.verbose) Log.log( "empty network: " + name);
      pw.println( "/>");
    }
  }
  
  /**
   * Returns null when the name attribute is missing or empty. Only child elements tagged server
   * are read; each is parsed with this network and added through addServer, so invalid servers are
   * skipped and a later server with the same host replaces an earlier one.
   */
  public static NetworkConfig parse( XmlParser xmlParser, ParentElement parent)
  {
    String netname = xmlParser.getAttributeValue( parent, "name");
    if (netname != null && netname.length() != 0) {
      String description = xmlParser.getAttributeValue( parent, "description");
      NetworkConfig network = new NetworkConfig( netname, description);
      Vector v = parent.children;
      if (v != null) {
        for (int i = 0; i < v.size(); i++) {
          Element2 elem = (Element2) v.elementAt( i);
          IrcServer server = null;
          if (elem.isParent()) {
            ParentElement elem2 = (ParentElement) elem;
            if (elem2.tagName.equals( "server")) {
              if ((server = IrcServer.parseServer( xmlParser, elem2, network)) != null) {
                network.addServer( server);
              }
            }
          }
        }
      }
      // An invalid or empty network is still returned; it is only logged, and only in verbose
      // mode.
      if (Log.verbose && (!network.isValid() || network.getServerCount() == 0)) {
        Log.log( "Invalid or empty network: " + netname);
      }
      return network;
    }
    return null;
  }
}
