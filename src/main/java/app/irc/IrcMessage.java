/*
 * Holds one chat line or notice shown in an IRC window: its sender, text, an int code, and either
 * a Channel or a plain target name, depending on the constructor. It renders itself into an
 * IrcDocument or a PrintWriter log, using the system style for notices and the chat style
 * otherwise, and passes whether extra is set to the header writer. When the base class has no raw
 * text, it rebuilds a NOTICE or PRIVMSG protocol line. addItem stores into extra, and removeItem
 * replaces the text.
 */
package app.irc;

import java.io.PrintWriter;

public final class IrcMessage extends Message implements ConnectionInfo, Labeled, ListListener
{
  private boolean notice;
  private Channel channel;
  private boolean hasTarget = false;
  private String target;    // notice or msg
  private String from;
  private String text;
  private int code;
  public String extra;

  // create user message
  public IrcMessage (int level, String ts, Object senderObject, boolean notice,
      Channel channel, String ignoreMask, String from, String text, int code)
  {
    super(level, ts, senderObject);
    this.notice = notice;
    this.channel = channel;
    this.from = from;
    this.text = text;
    this.code = code;
  }

  // create with target
  public IrcMessage (int level, String ts, Object senderObject, boolean notice,
      String target, String from, String text, int code)
  {
    super(level, ts, senderObject);
    this.notice = notice;
    this.hasTarget = true;
    this.target = target;
    this.from = from;
    this.text = text;
    this.code = code;
  }

  public final boolean isOpen ()
  {
    return true;
  }

  public final Channel getSession ()
  {
    return this.channel;
  }

  /**
   * True only for messages built with the target constructor.
   */
  public final boolean isReady ()
  {
    return this.hasTarget;
  }

  public final boolean getCeObject ()
  {
    return true;
  }

  public final String getLabel ()
  {
    return this.from;
  }

  private boolean hasExtra ()
  {
    return (this.extra != null);
  }

  public final void addItem (String item)
  {
    this.extra = item;
  }

  public final void removeItem (String item)
  {
    this.text = item;
  }

  public final void writeContent (IrcDocument doc)
  {
    if (this.notice)
      writeSystem(doc, this.from, hasExtra());
    else
      writeChat(doc, this.from, hasExtra());
    if (this.text != null)
      writeText(doc, this.text, this.code);
    writeEnd(doc);
  }

  public final boolean writeLine (PrintWriter writer, int indent)
  {
// The base class's log line takes precedence; when it writes nothing, only indent 2 produces this
// message's own line.
if (writeLogLine(writer, indent))
  return true;
    // must be at indent==2
    if (indent == 2)
    {
      if (this.notice)
        writeSystem(writer, this.from, hasExtra());
      else
        writeChat(writer, this.from, hasExtra());
      if (this.text != null)
        writer.print(this.text);
      writer.println();
      return true;
    }
    return false;
  }

  public final String getRawText ()
  {
    String s = super.getRawText();
    if (s != null)
      return s;
    // The channel name is preferred over target. For example, sender "bob", target "#x" and text
    // "hi" give ":bob PRIVMSG #x :hi"; null text leaves the trailing part empty.
    s = this.channel != null ? this.channel.name : this.target;
    return ":" + this.from + " " + (this.notice ? "NOTICE" : "PRIVMSG") + " " + s
        + " :" + (this.text != null ? this.text : "");
  }
}
