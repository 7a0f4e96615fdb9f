package app.irc;

import java.awt.Frame;
import java.util.Hashtable;

import app.lang.Lang;

/**
 * This class renders the channel mode dialog for each channel.
 */

public final class ChanModeDialog extends ModeSelectDialog {

    // information about the Session and channel
    private IrcSession session;
    private Channel channel;

    public ChanModeDialog(Frame parent, IrcSession session, Channel channel) {
        super(parent, Lang.getDecodedString("ui.chanmode.title"));

        this.session = session;
        this.channel = channel;
        super.init(session.flagModes, channel.channelModes, Channel.getModeList(),
            Channel.getModes());
    }

    protected final boolean applySelection(Hashtable modes) {
        // send the command indicating the changed modes
        session.sendChannelModes(channel, modes);

        // finished successfully
        return true;
    }

    protected final String getModeName() {
        return Lang.getStringOrEmpty("ui.chanmode.channel");
    }

}
