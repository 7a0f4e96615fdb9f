package app.irc;

import app.Log;

import java.net.ServerSocket;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 *  A class that contains a server listen socket.
 */
public final class ListenSocket
{
    /**  The port we're using. */
    private int port;
    /**  The socket timeout. */
    private int timeout;
    /**  Whether a secure connection should be created. */
    private boolean useSsl;

    /**  The created server socket. */
    public ServerSocket socket = null;
    /**  Any error that occurred while creating the socket. */
    public Exception error = null;
    /**  true if the error had to do with SSL. */
    public boolean sslError = false;


    /**
     *  Creates a new ListenSocket object.
     *
     * @param  port     The port to use
     * @param  timeout  The accept timeout
     * @param  useSsl   true for SSL connection
     */
    public ListenSocket(int port, int timeout, boolean useSsl)
    {
        this.port = port;
        this.timeout = timeout;
        this.useSsl = useSsl;

        open();
    }


    /**
     *  Creates a server socket or records the fact that we can't.
     */
    private void open()
    {
        if (Log.verbose)
        {
        	Log.log("Creating server socket: " + this.port);
        }

        if (!useSsl)
        {
            // create normal socket
            try
            {
                socket = new ServerSocket(port);
                socket.setSoTimeout(timeout);
            }
            catch (Exception e)
            {
                // remember the error
                error = e;

                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (Exception e2)
                {
                }

                socket = null;
            }
        }
        else
        {
            // create SSL socket
            SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();

            try
            {
                // Create and initialize the socket
                socket = factory.createServerSocket(port);
                socket.setSoTimeout(timeout);

                SSLServerSocket sss = (SSLServerSocket)socket;

                // Enable only the anonymous cipher suites
                String[] suites = sss.getSupportedCipherSuites();
                Vector enabledSuites = new Vector();

                for (int i = 0; i < suites.length; i++)
                {
                    if (suites[i].indexOf("anon") != -1)
                    {
                        enabledSuites.addElement(suites[i]);
                    }
                }

                // Create the list and set it.
                String[] list = new String[enabledSuites.size()];

                for (int i = 0; i < enabledSuites.size(); i++)
                {
                    list[i] = (String)enabledSuites.elementAt(i);
                }

                sss.setEnabledCipherSuites(list);
            }
            catch (Exception e)
            {
                if (Log.verbose && useSsl && e instanceof SSLException)
                {
                    e.printStackTrace();
                }

                error = e;

                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (Exception e2)
                {
                }

                socket = null;

                // detect SSL errors and flag them
                sslError = e instanceof SSLException;
            }
        }
    }


    /**
     *  Returns the message associated with any error we encountered. Use
     *  the <code>sslError</code> flag to detect SSL errors.
     */
    public String getErrorMessage()
    {
        return "SSL failed: " + error;
    }
}
