/*
 * A server ERROR message with an optional source shown before the text. The message can be written
 * into an IrcDocument, written as a log line, or rebuilt as raw protocol text.
 */
package app.irc;

import java.io.PrintWriter;

public class ServerErrorMessage extends Message
{
  private String prefix;
  private String message;

  //===========================================================================
  public ServerErrorMessage(int flags, String prefix, Object data,
    String who, String message)
  {
    super(flags, prefix, data);
    // The who argument is kept as this class's prefix, while the constructor's own prefix argument
    // goes only to the superclass.
    this.prefix = who;
    this.message = message;
  }

  public ServerErrorMessage(int flags, String prefix, Object data,
    String message)
  {
    this(flags, prefix, data, null, message);
  }

  //---------------------------------------------------------------------------
  public final void writeContent(IrcDocument doc)
  {
    writeError(doc);
    if (prefix != null)
    {
      writeText(doc, prefix, 2);
      doc.append2(": ");
    }
    writeText(doc, message, 3);
    writeEnd(doc);
  }

  //---------------------------------------------------------------------------
  public final boolean writeLine(PrintWriter out, int fsFlags)
  {
    // A line that writeLogLine has already handled is not written a second time.
    if (writeLogLine(out, fsFlags)) return true;

    if (fsFlags == 2)
    {
      writeError(out);
      if (prefix != null)
        out.print(prefix+": ");
      out.println(message);
      return true;
    }

    return false;
  }

  //---------------------------------------------------------------------------
  public final String getRawText()
  {
    String prefix, text;

    text = super.getRawText();
    // Raw text from the superclass wins. Otherwise the text is rebuilt, for example "ERROR :who:
    // msg", or "ERROR :msg" when there is no source.
    if (text != null) return text;

    prefix = this.prefix;
    if (prefix != null) prefix += ": ";
    else prefix = "";
    prefix += message;

    return "ERROR :"+prefix;
  }
}
