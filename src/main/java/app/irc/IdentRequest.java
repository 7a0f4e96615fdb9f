/*
 * Records one pending ident exchange: the session to report to, the remote address it belongs to,
 * the lowercased username and the start time. The notify and sendRequest methods print localized
 * status lines through the session and do nothing when the session is null.
 */
package app.irc;

import app.lang.Lang;

import java.net.InetAddress;
import java.util.Date;

public final class IdentRequest {

    private IrcSession session;
    private InetAddress remoteAddress;
    public String username;
    private Date startTime;

    /**
     * user must not be null, since it is lowercased right away.
     */
    public IdentRequest(IrcSession session1, InetAddress remoteAddress1, String user) {
        startTime = new Date();
        session = session1;
        remoteAddress = remoteAddress1;
        username = user;
        lowercaseUsername();
    }

    private void lowercaseUsername() {
        username = username.toLowerCase();
    }

    public final long getStartTime() {
        return startTime.getTime();
    }

    /**
     * InetAddress.equals compares the IP addresses, so host names play no part in the match.
     */
    public final boolean matchesAddress(InetAddress address) {
        return remoteAddress.equals(address);
    }

    public final void notifyStopped() {
        if (session != null) {
            session.say(Lang.getStringOrEmpty("ident.stopped"));
        }
    }

    public final void notifyTimeout() {
        if (session != null) {
            session.say(Lang.getStringOrEmpty("ident.timeout"));
        }
    }

    public final void notifyFailed() {
        if (session != null) {
            session.say(Lang.getStringOrEmpty("ident.failed"));
        }
    }

    public final void sendRequest(String line) {
        if (session != null) {
            session.say(Lang.formatOne("ident.request", line));
        }
    }
}
