/*
 * Starts ngircd on a free loopback port from a temporary config and waits until it accepts
 * connections. client registers a raw socket with NICK and USER, and Client.waitFor reads lines
 * until an expected one arrives.
 */
package app.irc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/** Test helper: Debian's ngircd on a free loopback port, and a raw client to talk to it. */
public class IrcTestServer
{
	public final int port;
	private final Process process;

	public IrcTestServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and the probe is closed so ngircd can bind it.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		File conf = File.createTempFile("ngircd", ".conf");
		conf.deleteOnExit();
		PrintWriter w = new PrintWriter(new FileWriter(conf));
		w.println("[Global]\nName = irc.test\nInfo = test\nListen = 127.0.0.1\nPorts = " + port + "\nMotdPhrase = hello");
		w.println("[Options]\nPAM = no\nIdent = no\nDNS = no");
		w.close();
		// The -n flag keeps ngircd in the foreground so destroy stops it, and its output is
		// discarded.
		process = new ProcessBuilder("ngircd", "-n", "-f", conf.getPath()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Makes up to 100 tries 100 ms apart, about 10 s in all, and returns once a connection is
		// accepted.
		for (int i = 0; i < 100; i++)
		{
			try { new Socket("127.0.0.1", port).close(); return; }
			catch (Exception e) { Thread.sleep(100); }
		}
		throw new IllegalStateException("ngircd did not start");
	}

	public void stop()
	{
		process.destroy();
	}

	/** A raw IRC client, registered under the given nick. */
	public Client client(String nick) throws Exception
	{
		Client c = new Client(new Socket("127.0.0.1", port));
		c.send("NICK " + nick);
		c.send("USER " + nick + " 0 * :" + nick);
		// Reply 001 marks the registration as done.
		c.waitFor(" 001 ");
		return c;
	}

	public static class Client
	{
		public final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		Client(Socket socket) throws Exception
		{
			this.socket = socket;
			// A read that waits over 15 s throws, so waitFor fails instead of hanging.
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		public void send(String line)
		{
			// IRC lines end in CR LF whatever the platform's line separator is.
			out.print(line + "\r\n");
			out.flush();
		}

		/** Reads lines until one contains the text; answers PINGs on the way. */
		public String waitFor(String text) throws Exception
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.startsWith("PING "))
					send("PONG " + line.substring(5));
				// This check comes after the PONG, so a PING line holding the text is also
				// returned.
				if (line.contains(text))
					return line;
			}
			throw new IllegalStateException("closed before " + text);
		}
	}
}
