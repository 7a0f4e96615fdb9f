package app.irc;

/**
 * Message that also carries a Channel and exposes it through ConnectionInfo. It counts as open
 * whenever that Channel is non-null, and it never reports itself ready.
 */
public final class GroupedItem extends ServerErrorMessage
implements ConnectionInfo
{
  private Channel group;
  
  public GroupedItem( int messageType, String sender, Object object, Channel group, String text, String extra)
  {
    super( messageType, sender, object, text, extra);
    this.group = group;
  }

  public GroupedItem( int messageType, String sender, Object object, Channel group, String text, String extra, String channel)
  {
    super( messageType, sender, object, extra, channel);
    this.group = group;
  }
  
  // ConnectionInfo interface methods
  public final boolean isOpen() { return (group != null); }
  public final Channel getSession() { return group; };
  public final boolean isReady() { return false; }
}
