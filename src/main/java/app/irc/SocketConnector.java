/*
 * Opens a TCP socket to a host name or an InetAddress, either plain or over TLS, and does all of
 * it inside the constructor. Afterwards the caller reads the public fields: socket is non-null on
 * success, timedOut marks a connect timeout, and error holds any other failure. sslError flags
 * failures that come from TLS setup or an SSLException.
 */
package app.irc;

import app.Log;
import app.lang.Lang;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** this class opens a socket to a host and port, optionally over SSL */
public final class SocketConnector {
  
  /** connection parameters */
  private String host;
  /**
   * Exactly one of host and address is non-null, depending on which constructor ran.
   */
  private InetAddress address;
  /**
   * connectTimeout bounds Socket.connect and soTimeout is the read timeout set afterwards, both in
   * milliseconds; in Java, 0 means wait indefinitely.
   */
  private int port,connectTimeout,soTimeout;
  /** whether to use SSL */
  public boolean useSsl;
  
  /** if connecting succeeded, the socket */
  public Socket socket=null;
  /** if connecting timed out */
  public boolean timedOut=false;
  /** an error object if socket failed */
  public Exception error=null;
  /** if error was SSL-related */
  public boolean sslError=false;
  
    /** creates object and connects socket */
  public SocketConnector(String hostName,int port,boolean useSsl,
                         int connectTimeout,int soTimeout) {
    
    host=hostName;
    address=null;
    this.port=port;
    this.useSsl=useSsl;
    this.connectTimeout=connectTimeout;
    this.soTimeout=soTimeout;
    
    // Connecting is synchronous, so construction can block for up to connectTimeout.
    connect();
  }
  
    /** creates object and connects socket */
  public SocketConnector(InetAddress hostAddr,int port,boolean useSsl,
                         int connectTimeout,int soTimeout) {
    
    host=null;
    address=hostAddr;
    this.port=port;
    this.useSsl=useSsl;
    this.connectTimeout=connectTimeout;
    this.soTimeout=soTimeout;
    
    connect();
  }
  
    /** connects socket */
  private void connect() {
    if(Log.verbose) Log.log((host!=null?"Opening socket: "+host:"Opening socket: "+address)+" "+port);
    
    InetSocketAddress sAddr;
    
    // A host name is resolved when the InetSocketAddress is built. If the name cannot be resolved,
    // connect throws, and the exception lands in error.
    if(host!=null) sAddr=new InetSocketAddress(host,port);
    else sAddr=new InetSocketAddress(address,port);
    
    if(!useSsl) {
      socket=new Socket();
      try {
        // The SocketTimeoutException handler must come before the general catch so that timeouts
        // set timedOut instead of error.
        socket.connect(sAddr,connectTimeout);
        socket.setSoTimeout(soTimeout);
      }
      catch(SocketTimeoutException e) {
        if(Log.verbose) e.printStackTrace();
        
        if(socket!=null) {
          // Closing and nulling the socket on failure makes socket==null the failure signal the
          // caller checks.
          try { socket.close(); } catch(Exception _e) {}
          socket=null;
        }
        
        timedOut=true;
        return;
      }
      catch(Exception e) {
        if(Log.verbose) e.printStackTrace();
        
        if(socket!=null) {
          try { socket.close(); } catch(Exception _e) {}
          socket=null;
        }
        
        error=e;
        return;
      }
      
      // Returning here keeps the plain path out of the TLS setup below.
      return;
    }
    
    SSLSocketFactory factory=null;
    try {
      // use the default trust managers, which validate certificate chains
      SSLContext sc = SSLContext.getInstance("TLS");
      // The null arguments also select the default key managers and the default SecureRandom.
      sc.init(null, null, null);
      factory=sc.getSocketFactory();
    }
    catch(Exception e) {
      if(Log.verbose) e.printStackTrace();
      error=e;
      sslError=true;
    }
    
    try {
      socket=factory.createSocket();
      SSLParameters params=((SSLSocket)socket).getSSLParameters();
      // The "HTTPS" algorithm makes the handshake check that the server certificate matches the
      // host connected to. The handshake, and so this check, runs on the first read or write, not
      // inside connect.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ((SSLSocket)socket).setSSLParameters(params);
      socket.connect(sAddr,connectTimeout);
      socket.setSoTimeout(soTimeout);
    }
    catch(SSLException e) {
      if(Log.verbose) e.printStackTrace();
      
      if(socket!=null) {
        try { socket.close(); } catch(Exception _e) {}
        socket=null;
      }
      
      error=e;
      sslError=true;
    }
    catch(SocketTimeoutException e) {
      if(Log.verbose) e.printStackTrace();
      
      if(socket!=null) {
        try { socket.close(); } catch(Exception _e) {}
        socket=null;
      }
      
      timedOut=true;
    }
    catch(Exception e) {
      if(Log.verbose) e.printStackTrace();
      
      if(socket!=null) {
        try { socket.close(); } catch(Exception _e) {}
        socket=null;
      }
      
      error=e;
      return;
    }
  }
  
    /** returns error message when SSL socket creation fails */
  public final String getErrorMessage() {
    // Concatenation renders a null error as "null" rather than throwing.
    return Lang.formatOne("irc.errSSLFailed",""+error);
  }
  
    /** describes cipher used in ssl socket */
  public static String describeCipher(SSLSocket sock) {
    SSLSession s=sock.getSession();
    // getSession starts the handshake if it has not run yet, so this call can block. It returns
    // text such as "TLS_AES_128_GCM_SHA256 (TLSv1.3)".
    return s.getCipherSuite()+" ("+s.getProtocol()+")";
  }
  
} /* end class SocketConnector */
