/*
 * Runs a line-based direct chat over a socket on top of ConnectionHandler. setupStreams wraps the
 * socket streams in a reader and a writer using the charset. onStart then loops: it reads one
 * line, offers it to context.decryptIncoming, wraps it in a DccChatEntry, and hands it either to
 * the script engine or to messageSink. sendMessage does the reverse, enqueueing the local entry
 * and writing the line with a CRLF ending. Script hooks can veto the connection in notifyHooks and
 * are told when the chat starts through onStart2.
 */
package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.MutableBoolean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public final class DccChat extends ConnectionHandler {

    /**
     * Document that receives every entry and error this chat enqueues; both constructors take it
     * from the session's root state.
     */
    public IrcDocument messageSink;
    public IrcCollator handler;
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * Charset for both streams; either constructor sets ISO-8859-1, and it must be in place before
     * setupStreams runs.
     */
    private String charset;
    /**
     * onSocket turns on TCP keep-alive only when this flag is true.
     */
    private boolean keepAlive;

    public DccChat(IrcSession session, Vector state, String network, String serverName, InetAddress address, int port, boolean server, boolean inPlace, String dccChatListener, boolean privateMode) {
        super(session, state, network, serverName, address, port, server, inPlace, session.getChatTimeout(), dccChatListener, privateMode);
        keepAlive = false;
        messageSink = session.createRootState();
        handler = session.ignoreList;
        charset = "ISO-8859-1";
    }

    public DccChat(IrcSession session, Vector v, String s, String s1, boolean privateMode, String s2, boolean allowManual) {
        super(session, v, s, s1, privateMode, false, session.getChatTimeout(), s2, allowManual);
        keepAlive = false;
        messageSink = session.createRootState();
        handler = session.ignoreList;
        charset = "ISO-8859-1";
    }

    public final String getNickname() {
        return context.nick;
    }

    @Override
    protected final void onSocket(Socket socket) {
        if (!keepAlive) return;
        try {
            // Failing to set keep-alive is not fatal; the trace is printed only in verbose mode.
            socket.setKeepAlive(true);
        } catch (Exception e) {
            if (Log.verbose) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final boolean setupStreams(InputStream inputstream, OutputStream outputstream) {
        try {
            // An unsupported charset makes this throw, and returning false reports the stream
            // setup as failed.
            reader = new BufferedReader(new InputStreamReader(inputstream, charset));
        } catch (Exception e) {
            return false;
        }
        try {
            writer = new PrintWriter(new OutputStreamWriter(outputstream, charset));
        } catch (Exception ex) {
            try {
                // Closes the reader that was already built, so a failed setup leaves neither
                // stream open.
                reader.close();
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }

    @Override
    protected final boolean needsInput() {
        return true;
    }

    @Override
    protected final boolean needsOutput() {
        return true;
    }

    public final String getLocalName() {
        return Lang.getStringOrEmpty("irc.dccChat");
    }

    public final String getRemoteName() {
        return "Chat";
    }

    public final String getProtocol() {
        return null;
    }

    @Override
    protected final void onStart() {
        String s;
        do {
            // Checked before every read, so an interrupted thread leaves the loop.
            if (Thread.interrupted()) {
                return;
            }
            try {
                s = reader.readLine();
            } catch (SocketTimeoutException e) {
                if (Log.verbose) {
                    Log.log("DCC chat timeout");
                }
                fail(Lang.getStringOrEmpty("irc.errConnLost"));
                return;
            } catch (Exception ex) {
                fail(Lang.getStringOrEmpty("irc.errConnLost"));
                return;
            }
            // Checked after the read returns, so a line that arrives after cancellation is
            // dropped.
            if (cancelled) {
                return;
            }
            // A null line means end of stream, which is reported the same way as a lost
            // connection.
            if (s == null) {
                fail(Lang.getStringOrEmpty("irc.errConnLost"));
                return;
            }
            String s1 = null;
            try {
                // A decryption failure is swallowed, and the line is shown as it was received.
                s1 = context.decryptIncoming(network, s);
            } catch (IrcSession.MeowException ignored) {
            }
            String s2 = null;
            if (s1 != null) {
                // When decryption succeeds, the decrypted text is shown and the line as received
                // is kept in the entry's address field.
                s2 = s;
                s = s1;
            }
            DccChatEntry dccchatentry = new DccChatEntry(this, network, s, false);
            if (s2 != null) {
                dccchatentry.address = s2;
            }
            ScriptEngine scriptengine;
            // A script engine that handles chat messages gets the line instead of the default
            // display, so the line is not enqueued here.
            if ((scriptengine = context.scriptEngine).handlesChatMessages()) {
                scriptengine.onChatMessage(s, dccchatentry, this, target, context.getOwnMask());
            } else {
                enqueue(dccchatentry);
            }
        }
        while (true);
    }

    @Override
    protected final void onError(String s) {
        enqueue(new ServerErrorMessage(0, null, this, s));
    }

    public final boolean sendMessage(String s, int i) {
        // Sending works only while the transfer is in progress; otherwise an error entry is shown
        // and nothing is written.
        if (state != TRANSFER_IN_PROGRESS) {
            String s1 = Lang.getStringOrEmpty("irc.errNotConn");
            enqueue(new ServerErrorMessage(0, null, this, s1));
            return false;
        }
        // The entry keeps the text as typed; if the context returns a transformed form, that form
        // goes into address and replaces s for writing.
        DccChatEntry x = new DccChatEntry(this, context.nick, s, true);
        if (s != null) {
            try {
                String temp;
                // The caller's flags are passed with bit 0x10 added.
                if ((temp = context.decryptMessage(network, s, i | 0x10, this)) != null) {
                    x.address = temp;
                    s = temp;
                }
            } catch (IrcSession.EncryptionException meow) {
                // On an EncryptionException, the entry is updated through removeItem with the
                // exception's message and the line still goes out. Any other exception returns
                // false before anything is enqueued or written.
                x.removeItem(meow.message);
            } catch (Exception e) {
                return false;
            }
        }
        // A null message is written as an empty line.
        s = s != null ? s : "";
        enqueue(x);
        writer.print(s + "\r\n");
        writer.flush();
        // checkError flushes and reports whether the writer has met an error at any time, not only
        // during this write.
        if (writer.checkError()) {
            return false;
        } else {
            return true;
        }
    }

    public final void enqueue(Message message) {
        messageSink.applyUpdate(message);
    }

    public final int getMode() {
        return context.getStyles();
    }

    @Override
    protected final void notifyHooks() {
        boolean hooks;
        ScriptEngine scriptengine;
        String s = null;
        // With chat hooks, the first call may set the flag to veto; a veto disconnects and skips
        // the base notification. Without a veto, the base runs and the hooks are called again with
        // a null flag.
        if (hooks = (scriptengine = context.scriptEngine).hasChatHooks()) {
            s = network;
            MutableBoolean mutableboolean = new MutableBoolean(false);
            scriptengine.onChatEvent(this, s, target, mutableboolean);
            if (mutableboolean.value) {
                disconnect();
                return;
            }
        }
        super.notifyHooks();
        if (hooks) {
            scriptengine.onChatEvent(this, s, target, null);
        }
    }

    public final void onStart2() {
        ScriptEngine scriptengine;
        // Fires the start hook only when the script engine has one.
        if ((scriptengine = context.scriptEngine).hasChatStartHooks()) {
            scriptengine.onChatStart(this, network, target);
        }
    }
}
