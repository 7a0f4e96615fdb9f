package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableString;
import app.util.StringUtil;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * One session's command routing, outgoing text, recent-input history and listener notification.
 * Route and submit methods return 0 on success, 1 when nothing handled the input, 4 when it was
 * refused or the command is inactive, 5 when a server connection is required, and 8 on bad
 * parameters.
 */
public final class IrcSession
  implements Runnable, ActionListener
{
  public ScriptEngine scriptEngine;
  public String nick;
  public String server2;
  private String defaultPrefix = Channel.modeGroups[0];

  private static Vector instances;
  public IrcDocument window;
  private Vector notifyList = null;
  private Vector errorCodes = null;
  private long lastActivity2 = -1L;
  private long lastActivity = -1L;
  private int retryCount = 4;
  private Vector listeners = null;
  private SocketConnector connection = null;
  private PrintWriter logWriter = null;
  private Vector channelList2;
  private String channelName = null;

  /**
   * The superclass message is always "Not encrypted!". The text to send in its place travels in
   * the message field, and the send paths use it as the fallback line.
   */
  public final class EncryptionException extends Exception
  {
    public String message;

    public EncryptionException(String paramString)
    {
      super("Not encrypted!");
      this.message = paramString;
    }
  }

  private final class StyleDemoCommand extends Command
  {
    public StyleDemoCommand()
    {
      super("STYLEDEMO");
    }
    public final void fillParts(String[] paramArrayOfString) {
      super.fillParts(paramArrayOfString);
      paramArrayOfString[2] = connModeValue("Display some formatted text with supported CBIRC features.");
    }
    /**
     * Takes no arguments and always returns 0. The formatted sample goes to the router of the
     * invoking context.
     */
    public final int execute(CommandArgs paramCommandArgs) {
      TextMessage localTextMessage = new TextMessage();
      IrcSession.this.dispatchMessage(localTextMessage, paramCommandArgs.router);
      return 0;
    }
  }

  private final class InviteCommand extends Command
  {
    public InviteCommand()
    {
      super("INVITE", 1);

      setRange(1, 2, false);
    }
    public final void fillParts(String[] paramArrayOfString) {
      super.fillParts(paramArrayOfString);
      paramArrayOfString[1] = addUrl("nick [channel]");
      paramArrayOfString[2] = connModeValue("Invite a user to a channel."); } 
	/**
	 * Takes one or two tokens. With two, the second is the channel. With one, the channel comes
	 * from the invoking context.
	 */
	public final int execute(CommandArgs paramCommandArgs) { String str = paramCommandArgs.unknownMsgIndexOf(0);
      Channel localChannel;
      if (paramCommandArgs.getTokenCount() == 2)
      {
        String channelArg = paramCommandArgs.unknownMsgIndexOf(1);
        IrcSession.this.sendLine("INVITE " + str + " " + channelArg, 0);
      }
      else {
        // A one-argument invite from outside a channel cannot pick a target, so it reports an
        // error and returns 8 without sending anything.
        if ((localChannel = paramCommandArgs.getChannel()) == null) {
          IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), paramCommandArgs);
          return 8;
        }
        IrcSession.this.sendLine("INVITE " + str + " " + localChannel.name, 0); } 
      return 0; } 
  }

  private final class HelpCommand extends CommandBase4 {
    public HelpCommand() {
      super("HELP");

      setRange(0, -1, false);
    }
    public final void fillParts(String[] paramArrayOfString) {
      super.fillParts(paramArrayOfString);
      paramArrayOfString[1] = addUrl("[command]");
      paramArrayOfString[2] = connModeValue("Show command syntax or list all commands."); }

	public final int execute(CommandArgs paramCommandArgs) {
      int k;
      // With no names, the base class lists everything. Otherwise each name is shown in order.
      if ((k = paramCommandArgs.getTokenCount()) == 0)
      {
        return super.execute(paramCommandArgs);
      }
      for (int m = 0; m < k; m++) {
        String str;
        Command localCommand;
        // Stops at the first unknown name and returns 8. Help for the names before it has already
        // been sent.
        if ((localCommand = IrcSession.this.findCommand(str = paramCommandArgs.unknownMsgIndexOf(m))) == null)
        {
          String msg = Lang.formatOne("irc.errCommand", str);
          IrcSession.this.sendMessage(msg, paramCommandArgs);
          return 8;
        }
        IrcSession.this.runCommand(localCommand, paramCommandArgs);
      }
      return 0;
    }
  }

  private final class AutoVoiceCommand extends IrcSession.AutoCommand
  {
    public AutoVoiceCommand()
    {
      super("AVOICE");
    }
    /**
     * True gives the capitalised form for the start of a sentence.
     */
    public final String getTextOrEmpty(boolean paramBoolean) {
      return paramBoolean ? "Auto voice" : "auto voice";
    }
    public final boolean isEnabled() {
      return IrcSession.this.settings.autoVoicesUse;
    }
    public final void setEnabled(boolean paramBoolean) {
      IrcSession.this.settings.autoVoicesUse = paramBoolean;
    }
    public final Vector getEntries()
    {
      return IrcSession.this.settings.autoVoices;
    }
    public final AutoRule findEntry(String paramString)
    {
      return IrcSession.this.getAutoVoice(paramString);
    }
    public final void addEntry(AutoRule paramAutoRule)
    {
      IrcSession.this.addAutoVoice((AutoVoiceMode)paramAutoRule);
    }
    public final void applyEntries(String paramString, Vector paramVector, boolean paramBoolean) {
      IrcSession.this.applyAutoVoices(paramString, paramVector, paramBoolean);
    }
  }

  private final class AutoOpCommand extends IrcSession.AutoCommand
  {
    public AutoOpCommand()
    {
      super("AOP");
    }
    /**
     * True gives the capitalised form for the start of a sentence.
     */
    public final String getTextOrEmpty(boolean paramBoolean) {
      return paramBoolean ? "Auto op" : "auto op";
    }
    public final boolean isEnabled() {
      return IrcSession.this.settings.autoOpsUse;
    }
    public final void setEnabled(boolean paramBoolean) {
      IrcSession.this.settings.autoOpsUse = paramBoolean;
    }
    public final Vector getEntries()
    {
      return IrcSession.this.settings.autoOps;
    }
    public final AutoRule findEntry(String paramString)
    {
      return IrcSession.this.getAutoOp(paramString);
    }
    public final void addEntry(AutoRule paramAutoRule)
    {
      IrcSession.this.addAutoOp((AutoOpList)paramAutoRule);
    }
    public final void applyEntries(String paramString, Vector paramVector, boolean paramBoolean) {
      IrcSession.this.applyAutoOps(paramString, paramVector, paramBoolean);
    }
  }

  // Entry keyed by a single character, with a name and an optional list of values
  static class ModeEntry {
    public char key;
    public String name;
    public Character boxedKey; // boxed copy of key
    public Vector values;    // null until the first value is added
    public ModeEntry(char key, String name) {
      this.key = key;
      this.name = name;
      this.boxedKey = new Character(key);
    }
    public final void addValue(String value) {
      if (values == null) {
        values = new Vector();
      }
      values.addElement(value);
    }
    public final boolean hasValues() {
      return values != null;
    }
  }

  // Leading '.' sets flag 2, '/' hands the line to the script engine, '!' skips alias lookup
  private int routeCommand(Object paramObject1, IrcDocument paramIrcDocument, String paramString1, String paramString2, int paramInt1, MutableString paramMutableString, boolean paramBoolean1, Object paramObject2, int paramInt2)
  {
    boolean bool;
    // Bit 0 always reflects the live connection, whatever the caller passed. For example, 4
    // becomes 5 when connected and 4 becomes 4 when not.
    int k = (bool = isConnected()) ? paramInt2 | 0x1 : paramInt2 & 0xFFFFFFFE;
    // Cleared up front so a caller never reads a stale label. Only the built-in command path below
    // sets it again.
    if (paramMutableString != null) {
      paramMutableString.value = null;
    }
    Object localObject = null;
    int n = 0;
    int m = 0;
    // The prefixes are stripped in the fixed order '.', '/', '!'. So "./!x" loses all three, but
    // "!/x" loses only the '!'.
    if ((paramString1.length() > 0) && (paramString1.charAt(0) == '.'))
    {
      k |= 2;
      paramString1 = paramString1.substring(1);
    }
    if ((paramString1.length() > 0) && (paramString1.charAt(0) == '/'))
    {
      n = 1;
      paramString1 = paramString1.substring(1);
    }
    if ((paramString1.length() > 0) && (paramString1.charAt(0) == '!'))
    {
      m = 1;
      paramString1 = paramString1.substring(1);
    }
    // Script input skips the allowAction check and the alias and command lookups. The arguments
    // are rejoined with one space before the engine sees them.
    if (n != 0) {
      if (paramString2 != null) paramString1 = paramString1 + " " + paramString2;
      localObject = new CommandArgs(this, paramObject1, paramIrcDocument, k);
      if (paramObject2 != null) ((CommandArgs)localObject).data = paramObject2;
      return scriptEngine.runCommand(paramString1, (CommandArgs)localObject, paramInt1, paramMutableString, paramInt1 == 0);
    }
    if (!allowAction(paramObject1, paramString1, paramString2, bool))
    {
      String str1 = Lang.formatOne("irc.errNotAllowed", new StringBuffer().append("/").append(paramString1).toString());
      sendMessageTo(str1, paramIrcDocument);
      return 4;
    }
    Alias localAlias;
    // Aliases take precedence over built-in commands with the same name, unless the input began
    // with '!'.
    if ((m == 0) && ((localAlias = scriptEngine.findAlias(paramObject2, paramString1, true)) != null))
    {
      localObject = new CommandArgs(this, paramObject1, paramIrcDocument, paramString2, k);
      if (paramObject2 != null) ((CommandArgs)localObject).data = paramObject2;
      ((CommandArgs)localObject).setAlias(localAlias);
      int result = localAlias.executeAt((CommandArgs)localObject, paramInt1, paramMutableString, paramInt1 == 0); return result;
    }
    ensureLoaded();
    Command localCommand = null; TimerCommand localTimerCommand = null; String str3 = null;
    // Any name starting with "timer" in any case goes to the timer command, and the rest becomes
    // its suffix. "timer5" gives "5", and "TIMERx" gives "x". The registered "timer" command must
    // be a TimerCommand, or the cast throws.
    if ((paramString1.length() >= 5) && (paramString1.substring(0, 5).equalsIgnoreCase("timer")))
    {
      localTimerCommand = (TimerCommand)(localCommand = findCommand("timer"));
      if (paramString1.length() > 5) str3 = paramString1.substring(5);
    }
    else
    {
      localCommand = findCommand(paramString1);
    }
    if (localCommand != null)
    {
      if (!localCommand.active)
        return 4;
      if ((localCommand.getItalicCode()) && (!bool))
      {
        String str2 = Lang.formatOne("irc.errNeedsConn", localCommand.name3);
        sendMessageTo(str2, paramIrcDocument);
        return 5;
      }
      // "/?" is checked before parsing, so help still works when the arguments would not parse.
      if ((paramString2 != null) && (StringUtil.trimSpaces(paramString2).equals("/?"))) {
        sendCommandHelp(localCommand, paramIrcDocument);
        return 0;
      }
      CommandArgs localCommandArgs;
      if (!(localCommandArgs = new CommandArgs(this, paramObject1, paramIrcDocument, paramString2, k)).parse(localCommand))
      {
        String str4 = Lang.formatOne("irc.errWrongParam2", paramString1);
        sendMessage(str4, localCommandArgs);
        str4 = Lang.formatOne("irc.syntax", localCommand.getSummary());
        sendMessageCommand(str4, localCommandArgs);
        return 8;
      }
      if (paramObject2 != null) localCommandArgs.data = paramObject2;
      int i = localTimerCommand != null ? localTimerCommand.executeTimer(localCommandArgs, str3) : localCommand.execute(localCommandArgs);
      if (paramMutableString != null) paramMutableString.value = localCommandArgs.label;
      return i;
    }

    // Unknown names are sent to the server raw as "name args". This needs a connection, and
    // paramString2 must be non-null, or the word "null" is sent. submitInput always passes a
    // non-null substring.
    if (paramBoolean1) {
      if (!bool) {
        SoundPlayer.play("errNoConn");
        return 5;
      }
      paramString1 = paramString1 + " " + paramString2;
      sendLine(paramString1, 0);
      return 0;
    }
    return 1;
  }

  public final int submit(Object paramObject, IrcDocument paramIrcDocument, String paramString){
    // Logs the line and uses flag 2 for outgoing text.
    return submitWithFlags(paramObject, paramIrcDocument, paramString, 2);
  }

  private int submitWithFlags(Object paramObject, IrcDocument paramIrcDocument, String paramString, int paramInt){
    return submitInput(paramObject, paramIrcDocument, paramString, 0, true, paramInt);
  }

  public final int submitOptional(Object paramObject, IrcDocument paramIrcDocument, String paramString, boolean paramBoolean, int paramInt){
    return submitInput(paramObject, paramIrcDocument, paramString, 0, paramBoolean, paramInt);
  }

  public final int submitInput(Object source, IrcDocument paramIrcDocument, String line, int paramInt1, boolean paramBoolean, int paramInt2)
  {
    DccChat localDccChat;
    boolean bool;
    // Only input typed while connected refreshes lastActivity, which getUptime measures from.
    if (bool = isConnected()) this.lastActivity = System.currentTimeMillis();
    boolean idChar = (line == null) || (line.length() == 0);
    if (idChar) return 0;
    if (line == null) line = "";
    char firstChar = line.charAt(0);
    // Plain text is logged before the DCC and connection checks, so it is recorded even when
    // sending then fails.
    if (firstChar != '/')
    {
      String cmdName;

      if (paramBoolean)
        logLine(line, source, false);
      // DCC chats are served before the server connection test, because they do not use the server
      // link.
      if ((source instanceof DccChat))
      {
        (localDccChat = (DccChat)source).sendMessage(line, paramInt2);
        return 0;
      }

      if (!bool)
      {
        cmdName = Lang.getStringOrEmpty("irc.errNotConn");
        sendMessageTo(cmdName, paramIrcDocument);
        SoundPlayer.play("errNoConn");
        return 5;
      }

      if ((source instanceof Binding))
      {
        cmdName = ((Binding)source).label;
        sendPrivateMessage(cmdName, line, paramIrcDocument, paramInt2);
        return 0;
      }

      if ((source instanceof Channel))
      {
        Channel localChannel = (Channel)source;
        sendToChannelFull(localChannel, line, null, paramInt2);
        return 0;
      }

      // With no source, the text goes to the server as a raw line.
      if (source == null)
      {
        sendLine(line, 0);
        return 0;
      }

      String str1 = Lang.formatOne("irc.errCommand", line);
      sendMessageTo(str1, paramIrcDocument);
      return 1;
    }
    // Splits at the first run of spaces. "/msg  bob hi" gives name "msg" and args "bob hi". "/"
    // alone gives an empty name and empty args. "//x" gives name "/x", which routeCommand then
    // hands to the script engine.
    int i = 1;
    while ((i < line.length()) && (line.charAt(i) != ' ')) i++;
    int j = i;
    while ((j < line.length()) && (line.charAt(j) == ' ')) j++;
    String cmdName = line.substring(1, i);
    String str3 = line.substring(j);
    // The four special names run here before logging, so they never enter the recent-input
    // history.
    Integer returnVal = tryBuiltinCommand(source, paramIrcDocument, cmdName, str3);
    if (returnVal != null) return returnVal.intValue();
    if (paramBoolean) logLine(line, source, true);
    return routeCommand(source, paramIrcDocument, cmdName, str3, paramInt1, null, true, null, 4);
  }

  public final long getIdleTime(){
    if (isConnected()) {
      long l;
      // Clamped to zero if the system clock moves backwards. Disconnected sessions always report
      // 0.
      if ( (l = System.currentTimeMillis() - this.lastActivity2) < 0L) l = 0L;
      return l;
    }
    return 0L;
  }

  public final long getUptime(){
    if (this.lastActivity == -1L) return 0L;
    long l;
    if ((l = System.currentTimeMillis() - this.lastActivity) < 0L) l = 0L;
    return l;
  }

  private boolean sendTextMessage(ListListener paramListListener, String paramString1, String paramString2, String paramString3, int paramInt1, IrcDocument paramIrcDocument, int paramInt2)
  {
    // Without text, only the prefix is sent. For example, "PRIVMSG bob :" goes out as it is.
    if (paramString2 == null) {
      dispatchMessage((Message)paramListListener, paramIrcDocument);
      sendLine(paramString1, paramInt1);
      return true;
    }
    String str1 = paramString1;
    String str3 = null;
    try
    {
      // Bit 0x10 is added on top of the caller's flags for this call.
      str3 = decryptMessage(paramString3, paramString2, paramInt2 | 0x10, paramIrcDocument);
    }
    catch (EncryptionException localEncryptionException) {
      str3 = null;
      paramString2 = localEncryptionException.message;
      paramListListener.removeItem(paramString2);
    }
    catch (Exception localException)
    {
      // Any other failure sends nothing, and neither the message nor the line is dispatched.
      return false;
    }
    if (str3 != null) {
      paramListListener.addItem(str3);
      str1 = str1 + str3;
    }
    else if (paramString2 != null) {
      str1 = str1 + paramString2;
    }
    dispatchMessage((Message)paramListListener, paramIrcDocument);
    sendLine(str1, paramInt1);
    return true;
  }

  private void sendPrivateMessage(String paramString1, String paramString2, IrcDocument paramIrcDocument, int paramInt)
  {
    // Each line of multi-line text becomes its own PRIVMSG.
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++) {
      String str1 = "PRIVMSG " + paramString1 + " :";
      PrivateMessage localPrivateMessage = new PrivateMessage(-10, null, this, false, this.nick, paramString1, arrayOfString[j], 4);
      sendTextMessage(localPrivateMessage, str1, arrayOfString[j], paramString1, 0, paramIrcDocument, paramInt);
    }
  }

  private void sendNotice(String paramString1, String paramString2, IrcDocument paramIrcDocument, int paramInt) {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++) {
      String str1 = "NOTICE " + paramString1 + " :";
      PrivateMessage localPrivateMessage = new PrivateMessage(-10, null, this, true, this.nick, paramString1, arrayOfString[j], 4);
      sendTextMessage(localPrivateMessage, str1, arrayOfString[j], paramString1, 0, paramIrcDocument, paramInt);
    }
  }

  private void sendToChannel(Channel paramChannel, String paramString){
    sendToChannelFull(paramChannel, paramString, null, 2);
  }

  private void sendToChannelFull(Channel paramChannel, String paramString1, IrcDocument paramIrcDocument, int paramInt)
  {
    String str1 = paramChannel.name;
    String[] arrayOfString = StringUtil.splitLines(paramString1, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      IrcMessage localIrcMessage = new IrcMessage(-14, null, this, false, paramChannel, str1, this.nick, arrayOfString[j], 4);
      String str2 = "PRIVMSG " + str1 + " :";
      sendTextMessage(localIrcMessage, str2, arrayOfString[j], str1, 0, paramIrcDocument, paramInt);
    }
  }

  private void sendTo(String paramString1, String paramString2){
    sendToNick(paramString1, paramString2, 2);
  }

  private void sendToNick(String paramString1, String paramString2, int paramInt)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      Channel localChannel = findChannel(paramString1);
      IrcMessage localIrcMessage = new IrcMessage(-14, null, this, false, localChannel, paramString1, this.nick, paramString2, 4);
      String str1 = "PRIVMSG " + paramString1 + " :";
      sendTextMessage(localIrcMessage, str1, arrayOfString[j], paramString1, 0, null, paramInt);
    }
  }

  private void sendPlainMessage(String paramString1, String paramString2)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      IrcMessage localIrcMessage = new IrcMessage(-9, null, this, false, paramString1, this.nick, paramString2, 4);
      sendResponse(localIrcMessage);

      String str1 = "PRIVMSG " + paramString1 + " :";
      if (arrayOfString[j] != null) str1 = str1 + arrayOfString[j];
      sendLine(str1, 0);
    }
  }

  private void sendToChannelMembers(Channel paramChannel, String paramString, boolean paramBoolean, IrcDocument paramIrcDocument)
  {
    String str1 = paramChannel.name;
    Vector localVector;
    // Nothing is sent when the channel has no active nicks.
    if ((localVector = paramChannel.getActiveNicks()).size() > 0) {
      String[] arrayOfString = StringUtil.splitLines(paramString, false);
      for (int j = 0; j < arrayOfString.length; j++)
      {
        ChanOpsMessage localChanOpsMessage = new ChanOpsMessage(-10, null, this, paramBoolean, this.nick, localVector, str1, paramString, 4);
        dispatchMessage(localChanOpsMessage, paramIrcDocument);

        // One line goes to each nick individually. For example, 3 active nicks and 2 lines make 6
        // server lines. The boolean picks NOTICE over PRIVMSG.
        for (int k = 0; k < localVector.size(); k++) {
          String str2 = (String)localVector.elementAt(k);
          String str3 = "PRIVMSG ";
          if (paramBoolean) str3 = "NOTICE ";
          str3 = str3 + str2 + " :";
          if (arrayOfString[j] != null) str3 = str3 + arrayOfString[j];
          sendLine(str3, 0);
        }
      }
    }
  }

  private boolean sendAction(String paramString1, ListListener paramListListener, String paramString2, IrcDocument paramIrcDocument, int paramInt)
  {
    // Text is only transformed when present. With a null text the CTCP body is just "ACTION".
    if (paramString2 != null) {
      String str1 = null;
      try {
        str1 = decryptMessage(paramString1, paramString2, paramInt | 0x10, paramIrcDocument);
      }
      catch (EncryptionException localEncryptionException) {
        str1 = null;
        paramString2 = localEncryptionException.message;
        paramListListener.removeItem(paramString2);
      }
      catch (Exception localException) {
        return false;
      }
      if (str1 != null) {
        paramListListener.addItem(str1);
        paramString2 = str1;
      }
    }

    dispatchMessage((Message)paramListListener, paramIrcDocument);
    // The CTCP body is "ACTION" plus a space and the text. For example, "waves" becomes "ACTION
    // waves".
    paramString2 = "ACTION" + (paramString2 != null ? " " + paramString2 : "");
    sendCtcp(paramString1, paramString2, false);
    return true;
  }

  private void sendEmote(String paramString1, String paramString2)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      Channel localChannel = findChannel(paramString1);
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, localChannel, paramString1, this.nick, paramString2);
      sendAction(paramString1, localActionMessage, paramString2, null, 2);
    }
  }

  private void sendChannelEmote(Channel paramChannel, String paramString)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString, false);
    String str1 = paramChannel.name;
    for (int j = 0; j < arrayOfString.length; j++) {
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, paramChannel, str1, this.nick, paramString);
      sendAction(str1, localActionMessage, paramString, null, 2);
    }
  }

  private void sendQueryMessage(Binding paramBinding, String paramString)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString, false);
    String str1 = paramBinding.label;
    for (int j = 0; j < arrayOfString.length; j++) {
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, paramBinding, this.nick, paramBinding.label, paramString);
      sendAction(str1, localActionMessage, paramString, null, 2);
    }
  }

  private void sendQueryAction(String paramString1, String paramString2)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, this.nick, arrayOfString[j]);
      sendResponse(localActionMessage);

      String str1 = "ACTION";
      if (arrayOfString[j] != null) str1 = str1 + " " + arrayOfString[j];
      sendCtcp(paramString1, str1, false);
    }
  }

  private Integer tryBuiltinCommand(Object paramObject, IrcDocument paramIrcDocument, String paramString1, String paramString2)
  {
    Command localCommand = null;
    IrcSession localIrcSession;
    String str1;
    String str2;
    // Only the names "", "/", "!" and "!!" are looked up here. Any other name, or one with no
    // registered command, returns null so the caller falls through to routeCommand.
    if ((paramString1 == null) || (paramString1.length() == 0)) {
      ensureLoaded(); localIrcSession = this; str1 = "";
      localCommand = localIrcSession.findCommand(str1);
    }
    else if (paramString1.equals("/")) {
      ensureLoaded(); localIrcSession = this; str1 = "/";
      localCommand = localIrcSession.findCommand(str1);
    }
    else if (paramString1.equals("!")) {
      ensureLoaded(); localIrcSession = this; str1 = "!";
      localCommand = localIrcSession.findCommand(str1);
    }
    else if (paramString1.equals("!!")) {
      ensureLoaded(); localIrcSession = this; str1 = "!!";
      localCommand = localIrcSession.findCommand(str1);
    }


    if (localCommand != null) {
      if ((paramString2 != null) && (StringUtil.trimSpaces(paramString2).equals("/?"))) {
        sendTextTo(localCommand.getSummary(), paramIrcDocument);
        return new Integer(0);
      }

      CommandArgs localCommandArgs;
      int i = 4;
      // Flags are 4, plus bit 0 when connected.
      if (isConnected()) i = 5;
      // A parse failure here returns 0 rather than 8, after showing the error and the syntax.
      if (!(localCommandArgs = new CommandArgs(this, paramObject, paramIrcDocument, paramString2, i)).parse(localCommand)) {
        str2 = Lang.formatOne("irc.errWrongParam2", paramString1);
        sendMessageTo(str2, paramIrcDocument);
        str2 = Lang.formatOne("irc.syntax", localCommand.getSummary());
        sendTextTo(str2, paramIrcDocument);
        return new Integer(0);
      }

      return new Integer(localCommand.execute(localCommandArgs));
    }

    return null;
  }
  
  private IrcDocument getSourceRouter(Object paramObject){
    IrcDocument localIrcDocument;
    // A null source means the session's own window. An unrecognised source type gives null, and
    // the line is then kept only in the recent-input history.
    if (paramObject == null) {
      localIrcDocument = this.window;
    }
    else if ((paramObject instanceof Channel))
      localIrcDocument = ((Channel)paramObject).document;
    else if ((paramObject instanceof DccChat))
      localIrcDocument = ((DccChat)paramObject).messageSink;
    else if ((paramObject instanceof Binding))
      localIrcDocument = ((Binding)paramObject).state;
    else {
      localIrcDocument = null;
      if (Log.verbose) Log.log("Wrong source document!");
    }
    return localIrcDocument;
  }

  private static String getSourceName(Object paramObject) {
    String str = null;
    if ((paramObject instanceof Channel))
      str = ((Channel)paramObject).name;
    else if ((paramObject instanceof DccChat))
      str = ((DccChat)paramObject).peerName;
    else if ((paramObject instanceof Binding))
      str = ((Binding)paramObject).label;
    else {
      if (Log.verbose) Log.log("Wrong source document!");
      return null;
    }
    return str;
  }

  public static String describeSource(Object paramObject){
    String str;
    if ((paramObject instanceof Channel))
      str = "channel " + ((Channel)paramObject).name;
    else if ((paramObject instanceof DccChat))
      str = "DCC chat " + ((DccChat)paramObject).peerName;
    else if ((paramObject instanceof Binding))
      str = "query " + ((Binding)paramObject).label;
    else {
      if (Log.verbose) Log.log("Wrong source document!");
      return null;
    }
    return str;
  }
  private void logLine(String line, Object paramObject, boolean paramBoolean){
    IrcDocument localIrcDocument;
    TextFlag localTextFlag;
    if ((localIrcDocument = getSourceRouter(paramObject)) != null) {
      localTextFlag = new TextFlag(line, paramBoolean);
      localIrcDocument.pushLine(localTextFlag);
    }
    // The history entry keeps the source even when no document was found.
    localTextFlag = new TextFlag(line, paramBoolean, paramObject);
    if (this.notifyList == null) this.notifyList = new Vector();
    // The newest entry is at index 0.
    this.notifyList.insertElementAt(localTextFlag, 0);
    // keeps only the five most recent lines
    while (this.notifyList.size() > 5)
      this.notifyList.removeElementAt(this.notifyList.size() - 1);
  }

  public final boolean searchLogFor(MutableString paramMutableString, Object paramObject, boolean paramBoolean){
    IrcDocument localIrcDocument;
    if ((localIrcDocument = getSourceRouter(paramObject)) == null) return false;
    return localIrcDocument.lookupRecent(paramMutableString, paramBoolean);
  }

  /**
   * Returns the newest entry whose flag matches. True marks slash-command input and false marks
   * plain text, as logged by submitInput.
   */
  public final boolean findLogEntry(MutableString paramMutableString, boolean paramBoolean){
    if (this.notifyList == null) return false;
    for (int j = 0; j < this.notifyList.size(); j++) {
      TextFlag localTextFlag;
      if ((localTextFlag = (TextFlag)this.notifyList.elementAt(j)).flag == paramBoolean) {
        paramMutableString.value = localTextFlag.text;
        return true;
      }
    }
    return false;
  }

  private void notifyListeners(IrcServer paramIrcServer, int paramInt){
    // Stays null until a listener is added, so the null case is no listeners.
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.ChatWindow localObject;
      (localObject = (WindowManager.ChatWindow)this.listeners.elementAt(j)).notifyUserEvent(this, paramIrcServer, paramInt);
    }
  }
  
  private void notifyListenersRange(IrcServer paramIrcServer, int paramInt1, int paramInt2){
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.ChatWindow localObject;
      (localObject = (WindowManager.ChatWindow)this.listeners.elementAt(j)).notifyUserEvent2(this, paramIrcServer, paramInt1, paramInt2);
    }
  }
  
  private void notifyChannelListeners(Channel paramChannel, boolean paramBoolean){
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.ChatWindow localChatWindow;
      (localChatWindow = (WindowManager.ChatWindow)this.listeners.elementAt(j)).notifyChannelOpen(this, paramChannel, paramBoolean);
    }
  }
  
  private void notifyChannelEvent(Channel paramChannel, boolean paramBoolean){
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.ChatWindow localChatWindow;
      (localChatWindow = (WindowManager.ChatWindow)this.listeners.elementAt(j)).notifyChannelChange(this, paramChannel, paramBoolean);
    }
  }
  
  public final void say(String paramString){
    if (Log.verbose) Log.log(paramString);
    TextNode localTextNode = new TextNode(-100, null, this, paramString);
    sendResponse(localTextNode);
  }
  
  public final void sendToSource(Message paramMessage){
    Object localObject;
    // DCC messages are queued on their own chat. Everything else is dispatched with no target
    // document.
    if ((localObject = paramMessage.source) instanceof DccChat) {
      DccChat localDccChat;
      (localDccChat = (DccChat)localObject).enqueue(paramMessage);
    }
    else {
      sendResponse(paramMessage);
    }
  }
  private void sendResponse(Message paramMessage) {
    dispatchMessage(paramMessage, null);
  }
}
