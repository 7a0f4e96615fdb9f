/*
 * Runs one direct peer connection for a session on its own thread, then hands the open streams to
 * a subclass. run() can ask the hooks for approval first. It then either reserves a port from a
 * shared static pool, listens and announces that port, or connects out to a known address and
 * port. Next it opens only the streams the subclass asks for and calls onStart. Every path ends in
 * fail or terminate, which close the sockets, return the port to the pool and report to the
 * session and hooks once.
 */
package app.irc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.MutableBoolean;

public abstract
class ConnectionHandler
 implements Runnable
{
	/**
	 * Taken from the static idCounter, which each construction increments, so the first handler
	 * gets 1 and the next gets 2.
	 */
	public int			serialNumber;
	public IrcSession	context;

	private Vector		hooks;
	public String		network;
	public String		target;
	public InetAddress	address;
	public int			port;
	public boolean		secure;
	private boolean		runHooksFirst;
	private int			timeout;
	/**
	 * Set to MODE_SOCKET by the constructor that takes an address and port, and to MODE_SERVER by
	 * the other; run returns at once on MODE_UNKNOWN.
	 */
	protected int		mode;

	public boolean		reconnect;
	protected boolean	cancelled = false;
	/**
	 * Lets fail run its cleanup and reporting only once, even if fail, terminate or both are
	 * reached again later.
	 */
	private boolean		finished = false;
	/**
	 * Becomes true only after streams are obtained and setupStreams accepts them; fail uses it to
	 * route errors to onError rather than context.dccFailed.
	 */
	private boolean		ready = false;
	public Socket		socket;
	private ServerSocket	serverSocket;
	private Integer		listenPort;
	protected InputStream	input;
	protected OutputStream	output;

	protected int		state = TRANSFER_STOPPED;
	private static int	basePort = 4990;
	private static int	portRange = 40;
	/**
	 * Holds the Integer listen ports reserved by server-mode handlers on every thread; each read
	 * and write synchronizes on the vector itself.
	 */
	public static final Vector
						usedPorts = new Vector ();
	public static int	idCounter = 1;

	private static final int
						MODE_UNKNOWN = 0,
						MODE_SERVER = 1,
						MODE_SOCKET = 2;
	public static final int
						TRANSFER_INITIALIZING = 1,
						TRANSFER_NEGOTIATING = 2,
						TRANSFER_IN_PROGRESS = 3,
						TRANSFER_STOPPED = 4;

	public ConnectionHandler (IrcSession context, Vector hooks, String network, String target,
		InetAddress address, int port, boolean secure, boolean runHooksFirst, int timeout,
		String fileName, boolean resume)
	{
		this.serialNumber = idCounter++;
		this.context = context;
		this.hooks = hooks;
		this.network = network;
		this.target = target;
		this.address = address;
		this.port = port;
		this.secure = secure;
		this.runHooksFirst = runHooksFirst;
		this.timeout = timeout;
		this.reconnect = resume;
		mode = MODE_SOCKET;
	}

	public ConnectionHandler (IrcSession context, Vector hooks, String network, String target,
		boolean secure, boolean runHooksFirst, int timeout, String fileName, boolean resume)
	{
		this.serialNumber = idCounter++;
		this.context = context;
		this.hooks = hooks;
		this.network = network;
		this.target = target;
		this.secure = secure;
		this.runHooksFirst = runHooksFirst;
		this.timeout = timeout;
		this.reconnect = resume;
		mode = MODE_SERVER;
	}

	public static int getBasePort ()
	{
		return basePort;
	}

	public static void setBasePort (int start)
	{
		basePort = start;
	}

	public static int getPortRange ()
	{
		return portRange;
	}

	public static void setPortRange (int range)
	{
		portRange = range;
	}

	public final boolean isServer ()
	{
		if (mode == MODE_SERVER)
			return true;
		else
			return false;
	}

	public final String getSslInfo ()
	{
		if (socket != null)
			return SocketConnector.describeCipher ((SSLSocket)socket);
		else
			return null;
	}

	/**
	 * The daemon flag keeps an open transfer from holding the JVM alive; the thread is returned to
	 * the caller.
	 */
	public final Thread start2 ()
	{
		Thread thread = new Thread (this);
		thread.setDaemon (true);
		thread.start ();
		return thread;
	}

	public void run ()
	{
		Socket peer;
		
		if (mode == MODE_UNKNOWN)
			return;

		// Hooks are asked before any network activity, and one refusal rejects the whole request.
		if (runHooksFirst)
		{
			state = TRANSFER_INITIALIZING;
			if (!approveHooks ())
			{
				context.announceDccRejected (this);
				fail (Lang.getStringOrEmpty ("irc.errRejected"));
				return;
			}
		}
		// disconnect may have been called from another thread while hooks were running, so this
		// stops quietly before opening any socket.
		if (cancelled)
		{ // cancelled while invoking hooks
			terminate ();
			return;
		}

		state = TRANSFER_NEGOTIATING;
		if (isServer ())
		{
			synchronized (usedPorts)
			{
				// take the first free port starting at basePort
				for (listenPort = new Integer (basePort); ; listenPort = new Integer (listenPort.intValue () + 1))
				{
					boolean used = false;
					for (int i = 0; i < usedPorts.size (); ++i)
						if (((Integer)usedPorts.elementAt (i)).equals (listenPort))
						{
							used = true;
							break;
						}
					if (!used)
					{
						// The port is checked against the limit only once a free candidate is
						// found; with 4990 and 40, ports 4990 through 5030 can be used (41 ports),
						// and the first free port above 5030 gives errNoPort.
						if (listenPort.intValue () > basePort + portRange)
						{
							fail (Lang.getStringOrEmpty ("irc.errNoPort"));
							return;
						}
						// Reserving the port inside the lock, before the socket opens, makes other
						// handler threads skip it; closeResources gives it back.
						usedPorts.addElement (listenPort);
						break;
					}
				}
			}
			try
			{
				ListenSocket listener = new ListenSocket (listenPort, context.getServerTimeout (), secure);
				if (listener.sslError)
				{
					fail (listener.getErrorMessage ());
					return;
				}
				serverSocket = listener.socket;
				// A null socket without an SSL error rethrows the stored error, or a plain one, so
				// the catch below reports errNoServSocket.
				if (serverSocket == null)
				{
					Exception ex = listener.error;
					if (ex != null)
						throw ex;
					throw new Exception ();
				}
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace ();
				fail (Lang.getStringOrEmpty ("irc.errNoServSocket"));
				return;
			}
			port = listenPort.intValue ();
			// Delayer sends the announcement 200 ms later on its own thread, by which time this
			// thread is normally blocked in accept, so the peer learns the port only after the
			// listener exists.
			new Delayer (this, context, context.getLocalAddress (), listenPort.intValue ());
			try
			{
				peer = serverSocket.accept ();
				socket = peer;
				peer.setSoTimeout (timeout);
				onSocket (peer);
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace ();
				fail (Lang.getStringOrEmpty ("irc.errTimeoutFailed"));
				return;
			}
			// From here on, port and address describe the remote end of the accepted peer, not the
			// listen port.
			port = peer.getPort ();
			address = peer.getInetAddress ();
		}
		else
		{
			try
			{
				// If the peer's address is our own local address, getLocalHost is used instead;
				// any exception leaves the address unchanged.
				if (context.getLocalAddress ().equals (address))
					address = InetAddress.getLocalHost ();
			}
			catch (Exception e)
			{}
			try
			{
				SocketConnector connector = new SocketConnector (address, port, secure, context.getClientTimeout (), timeout);
				// The SSL error and timeout flags are checked before the socket, so each gets its
				// own message instead of the generic errConnect3.
				if (connector.sslError)
				{
					fail (connector.getErrorMessage ());
					return;
				}
				if (connector.timedOut)
				{
					fail (Lang.getStringOrEmpty ("irc.errConnTimeout"));
					return;
				}
				peer = connector.socket;
				socket = peer;
				if (peer == null)
				{
					Exception ex = connector.error;
					if (ex != null)
						throw ex;
					throw new Exception ();
				}
				onSocket (peer);
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace ();
				fail (Lang.getStringOrEmpty ("irc.errConnect3"));
				return;
			}
		}

		if (HostMask2.hostOf (target) == null)
			target = target + "@" + address.getHostAddress ();
		ScriptEngine engine;
		// Only server-mode transfers go to the script engine; if the script sets stop, the
		// transfer ends through terminate with no error message.
		if (isServer () && (engine = context.scriptEngine).isDccServerHooked ())
		{
			MutableBoolean stop = new MutableBoolean (false);
			engine.onConnect (this, getRemoteName (), target, getProtocol (), stop);
			if (stop.value)
			{
				terminate ();
				return;
			}
		}

		if (needsInput ())
		{
			try
			{
				input = socket.getInputStream ();
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace ();
				fail (Lang.getStringOrEmpty ("irc.errInStream"));
				return;
			}
		}
		if (needsOutput ())
		{
			try
			{
				output = socket.getOutputStream ();
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace ();
				fail (Lang.getStringOrEmpty ("irc.errOutStream"));
				return;
			}
		}
		// A stream the subclass did not ask for is passed as null.
		if (!setupStreams (input, output))
		{
			fail (Lang.getStringOrEmpty ("irc.errStream"));
			return;
		}

		// ready is set before hooks and onStart so that failures from here on go to onError.
		// terminate then closes everything once onStart returns, and does nothing if onStart
		// already failed.
		ready = true;
		state = TRANSFER_IN_PROGRESS;
		notifyHooks ();
		onStart ();
		terminate ();
	}

	protected void onSocket (Socket socket)
	{}

	protected boolean setupStreams (InputStream in, OutputStream out)
	{
		return true;
	}

	protected abstract boolean needsInput ();
	protected abstract boolean needsOutput ();

	public abstract String getLocalName ();
	public abstract String getRemoteName ();
	public abstract String getProtocol ();

	protected abstract void onStart ();
	protected abstract void onError (String message);

	/**
	 * Returns true when there are no hooks, and stops at the first refusal, so later hooks are not
	 * asked.
	 */
	private boolean approveHooks ()
	{
		boolean res = true;
		WindowManager.FrameOwner hook;

		if (hooks != null)
			for (int i = 0; i < hooks.size (); ++i)
			{
				hook = (WindowManager.FrameOwner)hooks.elementAt (i);
				if (!hook.notifyRequest (context, this))
				{
					res = false;
					break;
				}
			}
		return res;
	}

	protected void notifyHooks ()
	{
		WindowManager.FrameOwner hook;

		if (hooks != null)
			for (int i = 0; i < hooks.size (); ++i)
			{
				hook = (WindowManager.FrameOwner)hooks.elementAt (i);
				hook.notifyRequestAdd (context, this);
			}
	}

	protected void notifyHooksStopped (boolean completed, String message, int oldState, int newState)
	{
		WindowManager.FrameOwner hook;

		if (hooks != null)
			for (int i = 0; i < hooks.size (); ++i)
			{
				hook = (WindowManager.FrameOwner)hooks.elementAt (i);
				hook.notifyRequestFlag (context, this, completed);
			}
	}

	/**
	 * Each close has its own try so one failure does not skip the rest; nulling the fields means a
	 * second call finds nothing left to close.
	 */
	private void closeResources ()
	{
		if (socket != null)
			try
			{
				socket.close ();
			}
			catch (Exception e)
			{}
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close ();
			}
			catch (Exception e)
			{}
			serverSocket = null;
		}
		if (input != null)
			try
			{
				input.close ();
			}
			catch (Exception e)
			{}
		if (output != null)
			try
			{
				output.close ();
			}
			catch (Exception e)
			{}
		socket = null;
		serverSocket = null;
		input = null;
		output = null;
		synchronized (usedPorts)
		{
			if (listenPort != null)
				usedPorts.removeElement (listenPort);
		}
		listenPort = null;
	}

	/**
	 * Meant to be called from another thread: closing the server socket makes a blocked accept
	 * throw, which sends run into fail with its own message.
	 */
	public final void disconnect ()
	{
		cancelled = true;
		state = TRANSFER_STOPPED;
		closeResources ();
	}

	protected final void terminate ()
	{
		fail (null);
	}

	/**
	 * A null message, as from terminate, stops without reporting an error. Otherwise the message
	 * goes to onError once the transfer is ready, or to context.dccFailed before that; hooks are
	 * told in both cases.
	 */
	protected final void fail (String message)
	{
		if (finished)
			return;
		finished = true;
		int oldState = state;
		state = TRANSFER_STOPPED;

		closeResources ();
		context.removeTransfer (this);
		if (ready)
		{
			if (message != null)
				onError (message);
		}
		else
		if (message != null)
			context.dccFailed (this, message);

		notifyHooksStopped (ready, message, oldState, state);
	}

	/**
	 * Separate thread that waits 200 ms before announcing the listen port; a sleep interruption is
	 * ignored and the announcement is still sent.
	 */
	private static final class Delayer
	 extends Thread
	{
		private ConnectionHandler owner;
		private IrcSession handler;
		private InetAddress address;
		private int port;

		public Delayer (ConnectionHandler owner, IrcSession handler, InetAddress address, int port)
		{
			this.owner = owner;
			this.handler = handler;
			this.address = address;
			this.port = port;
			start ();
		}

		public final void run ()
		{
			try
			{
				Thread.sleep (200);
			}
			catch (Exception e)
			{}
			handler.sendDccAnnouncement (owner, address, port);
		}
	}

}
