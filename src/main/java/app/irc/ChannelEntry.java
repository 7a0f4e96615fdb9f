package app.irc;

/**
 * A text node that belongs to a channel.
 */

public final class ChannelEntry extends TextNode implements ConnectionInfo {

    // the channel of this entry
    private Channel channel;

    public ChannelEntry(int nameIndex, String groupName, Object repository,
        Channel channel, String name1, String name2, int flags) {

        super(nameIndex, groupName, repository, name2, flags);
        this.channel = channel;
    }

    public final boolean isOpen() {
        return true;
    }

    public final Channel getSession() {
        return channel;
    }

    public final boolean isReady() {
        return false;
    }

}
