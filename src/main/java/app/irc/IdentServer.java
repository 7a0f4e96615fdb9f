/*
 * Answers ident queries for pending requests from a background daemon thread. Callers add
 * requests, and the first add with no running thread starts run(). That loop accepts one
 * connection at a time, reads a single query line and replies with the username of the request
 * whose address matches the client, then removes that request. accept times out after
 * timeoutMillis, letting the loop drop expired requests and check stopping even when no client
 * connects. The loop ends when no requests are left, which lets the next addRequest start a new
 * thread; the requests Vector is shared between callers and the server thread.
 */
package app.irc;

import app.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

// answers ident requests on a ServerSocket. The server thread
// is started when the first request is added.
public final class IdentServer implements Runnable
{
  private int port;
  // maximum millisecs in blocking state
  private long timeoutMillis;
  // millisecs a request is allowed to wait in list
  private long maxAgeMillis;
  private Vector requests;
  // non-decreasing number of requests completed
  private int servedCount;
  // Thread in which requests are being served
  private Thread serverThread;
  // initialized by server thread only
  private ServerSocket serverSocket;
  private Socket clientSocket;
  private BufferedReader requestReader;
  private PrintWriter responseWriter;
  // only modified by calling threads. True if
  // stopping background thread
  private boolean stopping;
  
  public IdentServer( int port, long timeoutMillis, long maxAgeMillis)
  {
    requests = new Vector();
    servedCount = 0;
    serverThread = null;
    serverSocket = null;
    clientSocket = null;
    requestReader = null;
    responseWriter = null;
    stopping = false;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
    this.maxAgeMillis = maxAgeMillis;
  }

  ////////////////////////////////////////////////////////////////////////
  
  public final synchronized void addRequest( IdentRequest p_request)
  {
    requests.addElement( p_request);
    // A finishing thread sets serverThread to null, so a later request starts a fresh one.
    if( serverThread == null )
    {
      serverThread = new Thread( this);
      // Daemon, so a waiting ident thread does not keep the JVM running.
      serverThread.setDaemon( true);
      serverThread.start();
    }
  }

  public final synchronized void removeRequest( IdentRequest p_request)
  {
    requests.removeElement( p_request);
  }

  private void clearRequests()
  {
    Object[] list = requests.toArray();
    for( int i=0; i<list.length; i++)
    {
      IdentRequest ir = (IdentRequest) list[ i];
      // Each pending request is told the server stopped before the list is emptied.
      ir.notifyStopped();
    }
    requests.removeAllElements();
  }

  private void expireRequests()
  {
    Vector rm = null;
    Date now = new Date();
    // A copy, as other threads add and remove requests while this runs
    Object[] list = requests.toArray();
    for( int i=0; i<list.length; i++)
    {
      IdentRequest ir = (IdentRequest) list[ i];
      // Age in ms since the request started: one started 4000 ms ago with maxAgeMillis 3000 is
      // told it timed out and is removed.
      long ms = now.getTime() - ir.getStartTime();
      if( ms > maxAgeMillis )
      {
        if( rm == null )
          rm = new Vector();
        rm.addElement( ir);
        ir.notifyTimeout();
      }
    }
    if( rm != null )
      requests.removeAll( rm);
  }
  
  /**
   * Returns the first request whose address matches the connecting client, or null.
   */
  private IdentRequest findRequest( InetAddress addr)
  {
    Object[] list = requests.toArray();
    for( int i=0; i<list.length; i++)
    {
      IdentRequest ir = (IdentRequest) list[ i];
      if( ir.matchesAddress( addr))
        return ir;
    }
    return null;
  }

  /**
   * Stops any running thread and drops pending requests; the new port takes effect when the next
   * addRequest starts a thread.
   */
  public final synchronized void restart( int port)
  {
    stopThread();
    requests.removeAllElements();
    serverThread = null;
    this.port = port;
  }

  ////////////////////////////////////////////////////////////////
  // ident server
  
  private void closeStreams()
  {
    if( requestReader != null )
    {
      try
      { requestReader.close();
      }
      catch( Exception e) {}
      requestReader = null;
    }
    if( responseWriter != null )
    {
      try
      { responseWriter.close();
      }
      catch( Exception e) {}
      responseWriter = null;
    }
  }

  private void closeSockets()
  {
    if( serverSocket != null )
    {
      try { serverSocket.close(); } catch( Exception e) {}
      serverSocket = null;
    }
    if( clientSocket != null )
    {
      try { clientSocket.close(); } catch( Exception e) {}
      clientSocket = null;
    }
    closeStreams();
  }

  /**
   * Runs on the server thread as it exits: it clears serverThread, closes everything and tells the
   * remaining requests they stopped. Code 3 is the normal end with an empty list and logs nothing
   * unless stopping. Other codes mark where run failed, such as 4 when the ServerSocket could not
   * be opened.
   */
  private void finish( int exception)
  {
    serverThread = null;
    closeSockets();
    clearRequests();
    if( Log.verbose )
    {
      String c;
      if( stopping )
        c = "Closed ident server";
      else if( exception == 3 )
        return;
      else
        c = "Ident finished with error: "+ exception;
      Log.log( c);
    }
  }

  /**
   * Closing the sockets makes a blocked accept fail so run reaches finish, and join waits for
   * that. run and finish do not take this lock, so the join can complete while it is held.
   * stopping is set first so the exit logs as a close, and cleared afterwards so a later thread
   * runs normally.
   */
  private synchronized void stopThread()
  {
    Thread st = serverThread;
    if (st == null) { return; }
    stopping = true;
    serverThread = null;
    closeSockets();
    try { st.join(); } catch( Exception e) {}
    stopping = false;
  }
  
  // ident server loop
  public final void run()
  {
    try { serverSocket = new ServerSocket( port); }
    catch( Exception e) { finish( 4); return; }
    // timeoutMillis must fit in an int. After that long, accept throws InterruptedIOException,
    // which the loop below treats as a cue to go round again.
    try { serverSocket.setSoTimeout( (int) timeoutMillis); }
    catch( Exception e) { closeSockets(); finish( 5); return; }
    for( ;; )
    {
      expireRequests();
      if( stopping ) { finish( 13); break; }
      // With no pending requests the thread ends, and the next addRequest starts another.
      if( requests.size() == 0 ) { finish( 3); break; }
      try { clientSocket = serverSocket.accept(); }
      catch( InterruptedIOException ie ) { continue; }
      catch( Exception e) { finish( 6); break; }
      InetAddress addr = clientSocket.getInetAddress();
      IdentRequest request = findRequest( addr);
      
      // Any failure before the reply closes the streams, marks the matched request failed, and
      // goes back to waiting for the next connection.
      try { requestReader = new BufferedReader( new InputStreamReader( clientSocket.getInputStream())); }
      catch( Exception e) { closeStreams(); if( request != null ) { request.notifyFailed(); } continue; }
      try { responseWriter = new PrintWriter( new OutputStreamWriter( clientSocket.getOutputStream())); }
      catch( Exception e) { closeStreams(); if( request != null ) { request.notifyFailed(); } continue; }
      
      String pt = null;
      try { pt = requestReader.readLine(); }
      catch( Exception e) { closeStreams(); if( request != null ) { request.notifyFailed(); } continue; }
      // null means the client closed the connection without sending a query.
      if( pt == null ) { closeStreams(); if( request != null ) { request.notifyFailed(); } continue; }
      
      if( request != null )
        request.sendRequest( pt);
        
      if (Log.verbose && request == null) Log.log( "Couldn't find ident request!");
      
      String user = null;
      // Without an address match, the oldest pending request answers instead; like a matched one,
      // it is removed after a successful reply.
      if( request != null )
        user = request.username;
      else if( requests.size() > 0 )
      {
        if (Log.verbose) Log.log( "Used first request");
        request = (IdentRequest) requests.elementAt( 0);
        user = request.username;
      }
      else
      {
        if (Log.verbose) Log.log( "Empty request list!");
        user = "unkown";
      }

      // The reply echoes the query: for "6193, 23" and username nick it is "6193, 23 : USERID :
      // UNIX : nick", followed by CRLF.
      String result = pt +" : USERID : UNIX : "+ user;
      responseWriter.print( result +'\r'+'\n');
      responseWriter.flush();
      // PrintWriter does not throw on write errors, so checkError is the only sign the reply was
      // not sent.
      boolean fail = responseWriter.checkError();
      if( fail )
      {
        closeStreams();
        if( request != null )
          request.notifyFailed();
        continue;
      }
      servedCount++;
      // Closing the socket's streams also closes clientSocket.
      closeStreams();
      if( request != null )
        requests.removeElement( request);
    }
  }
}
