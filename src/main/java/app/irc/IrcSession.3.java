package app.irc;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.swing.DefaultListModel;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableBoolean;
import app.util.MutableString;
import app.util.StringUtil;

public final class IrcSession implements Runnable, ActionListener {
  public IrcClient client;
  public IrcSettings settings;
  public ScriptEngine scriptEngine;
  public IgnoreList ignoreList = new IgnoreList();
  public String hostName;
  public String defaultText = Channel.DEFAULTS[3];
  public AccessList accessList;
  private boolean sseCheck = false;
  private Vector waiting = null;
  private Vector dccListeners = null;
  private SocketConnector connector = null;
  public IrcServer currentServer = null;
  public int selectedIndex = -1;
  private Socket socket = null;
  private BufferedReader reader = null;
  private PrintWriter writer = null;
  private Thread readerThread = null;
  private Vector entries;
  private Hashtable channels = null;
  // DCC transfers and chats.
  private Vector dccTransfers = null;
  // Open queries keyed by normalized nick.
  private Hashtable openQueries = null;
  private Object channelLock = new Object();
  private Object dccLock = new Object();
  private Object queryLock = new Object();
  private boolean cleanLock = false;
  private String channelName = null;
  // Channels kept for reuse after the session closed them.
  private Hashtable keys = null;
  // Queries kept for reuse after they were closed.
  private Hashtable aliases = null;
  private Object stateLock = new Object();

  private final class StyleDemoCommand extends Command {
    public StyleDemoCommand() {
      super("STYLEDEMO");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);

      parts[2] = describe("Display some formatted text with supported CBIRC features.");
    }

    public final int execute(CommandArgs args) {
      IrcSession.this.showSample(new StyleSample(), args.source);
      return 0;
    }
  }

  private final class QuietStyleSample extends StyleSample {
    public QuietStyleSample() {
      super(true);
    }
  }

  private final class QueryCommand extends Command {
    public QueryCommand() {
      super("QUERY", 1);
      setRange(1, 1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);

      parts[1] = syntax("nick");
      parts[2] = describe("Open a query window.");
    }

    public final int execute(CommandArgs args) {
      String target = args.getArg(0);
      IrcSession.this.openQuery(target);
      return 0;
    }
  }

  private final class ModeCommand extends Command {
    public ModeCommand() {
      super("MODE", 1);
      setFlag(1, true);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);

      parts[1] = syntax("[#channel|nick] [params]");
      parts[2] = describe("Change channel, user and server modes.");
    }

    public final int execute(CommandArgs args) {
      String rest;
      if((rest = args.getRest()) == null)
        IrcSession.this.sendLine("MODE", 0);
      else
        IrcSession.this.sendLine("MODE " + rest, 0);
      return 0;
    }
  }

  private final class HelpCommand extends ListingCommand {
    public HelpCommand() {
      super("HELP");
      setRange(0, -1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);

      parts[1] = syntax("[command]");
      parts[2] = describe("Show command syntax or list all commands.");
    }

    // Without arguments the inherited listing of all commands is shown.
    public final int execute(CommandArgs args) {
      int tokenCount;
      if((tokenCount = args.getTokenCount()) == 0)
        return super.execute(args);

      for(int i = 0; i < tokenCount; i++) {
        String token = args.getArg(i);
        Command command;
        if((command = IrcSession.this.findCommand(token)) == null) {
          String err = Lang.formatOne("irc.errCommand", token);
          IrcSession.this.sendMessage(err, args);
          return 8;
        }
        IrcSession.this.showCommandHelp(command, args);
      }

      return 0;
    }
  }

  private final class AutoSetCommand extends CalcCommand {
    public AutoSetCommand() {
      super(true);
    }
  }

  private final class AccessEntry extends FlagCommand {
    public AccessEntry() {
      super(true, false);
    }
  }

  private final class RepeatCommand extends Command {
    public RepeatCommand() {
      super("");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);

      parts[2] = describe("Repeat the last line entered in this window.");
    }

    // Get the last line entered for this source and submit it again.
    public final int execute(CommandArgs args) {
      MutableString alias = new MutableString();
      if(IrcSession.this.resolveOwner(alias, args.owner, false))
        IrcSession.this.submit(args.owner, args.source, alias.value);
      else
        SoundPlayer.play("error");
      return 0;
    }
  }

  public final class BanListEntry extends ListHandler {
    public BanListEntry(String listName0, int aMode) {
      super(listName0, aMode);
    }

    // Only ban list items (367) and the end of the ban list (368) are handled.
    public final boolean accepts(int reply, Object result) {
      if(reply != 367 && reply != 368)
        return false;
      return super.accepts(reply, result);
    }

    public final boolean isEndReply(int reply) {
      if(reply == 368)
        return true;
      return false;
    }

    public final DefaultListModel createModel() {
      Channel target;
      if((target = IrcSession.this.findChannel(listName)) != null)
        return target.getBanList();
      return new DefaultListModel<>();
    }

    public final void populate(String channel, DefaultListModel model) {
      IrcSession.this.notifyBanListChange(channel, model);
    }
  }

  static class ModeEntry {
    public char key;
    public String name;
    // An immutable boxed type that wraps the key.
    public Character boxedKey;
    // A vector of String.
    public Vector values;

    public ModeEntry(char key, String name) {
      this.key = key;
      this.name = name;
      boxedKey = new Character(key);
    }

    public final void addValue(String value) {
      if(values == null)
        values = new Vector<>();
      values.addElement(value);
    }

    public final boolean hasValues() {
      if(values != null)
        return true;
      return false;
    }
  }

  // Offers a file (or URL) to a nick over DCC SEND; a reverse send only
  // announces the offer and waits for the peer to connect.
  private boolean sendFile(String nick, Component parent, File file, URL url, String description,
                           boolean noAck, boolean secure, boolean reverse, ReplyTarget target) {
    synchronized(dccLock) {
      if(dccTransfers == null)
        dccTransfers = new Vector<>();
      if(countDccSends() > settings.maxDccSends) {
        sendResponse(new ServerErrorMessage(-84, null, this, Lang.getStringOrEmpty("irc.errMaxDCCSend")), target);
        return false;
      }

      if(url == null && file == null && (file = chooseFile(parent)) == null)
        return false;

      String name;
      String fileName;
      if(file != null) {
        name = file.getName();
        fileName = name;
      } else {
        int lastIndexOf;
        if((fileName = url.getFile()) != null && (lastIndexOf = fileName.lastIndexOf(47)) != -1)
          fileName = fileName.substring(lastIndexOf + 1);
        if(fileName != null && fileName.length() == 0) {
          name = null;
          fileName = name;
        }
      }

      if(fileName == null)
        return false;

      long size;
      if((size = DccTransfer.getSize(file, url)) < 0L)
        return false;

      if(reverse) {
        String command = "RSEND";
        if(noAck)
          command = "" + command;
        if(secure)
          command = "" + command;

        if(fileName.indexOf(32) != -1)
          fileName = AttributeParser.quote(fileName);
        if(!sendAction(nick, "" + command + " " + fileName + " " + size, true))
          return false;
      }

      String path = fileName;
      String parentDir;
      if(file != null && (parentDir = file.getParent()) != null) {
        if(!parentDir.endsWith(File.separator))
          parentDir = parentDir + File.separator;
        path = parentDir + fileName;
      }

      if(description == null)
        description = fileName;

      String mask;
      if((mask = accessList.getMask(nick)) == null)
        mask = nick;

      String charset = currentServer != null ? currentServer.charset : null;
      DccTransfer transfer = new DccTransfer(this, dccListeners, nick, mask, file, url, size, fileName, description,
                                             path, noAck, secure, reverse, charset, null, false);
      dccTransfers.addElement(transfer);
      if(!reverse)
        transfer.start();

      return true;
    }
  }

  // Asks the user for a file name and requests it from the nick with DCC GET.
  public final boolean requestFile(String nick, ReplyTarget target, Object parent) {
    String input;
    if((input = promptInput(Lang.getString(""), Lang.getLabel("irc.dccGetFileTitle"), "", parent, false)) == null)
      return false;

    String fileName;
    if((fileName = StringUtil.trim(input)).length() == 0) {
      showError(Lang.getString("irc.errDCCGetFile"), target);
      return false;
    }

    return requestFileByName(nick, fileName);
  }

  private boolean requestFileByName(String nick, String fileName) {
    return sendGetRequest(nick, fileName, settings.dccNoAck, settings.dccSecure);
  }

  public final boolean sendGetRequest(String username, String parametersAfterGet,
                                      boolean noAutoAccept, boolean secure) {
    if(parametersAfterGet == null)
      return false;

    String cs = "GET";
    if(noAutoAccept)
      cs = "" + cs;
    if(secure)
      cs = "" + cs;

    if(parametersAfterGet.indexOf(32) != -1)
      parametersAfterGet = AttributeParser.quote(parametersAfterGet);
    if(!sendAction(username, "" + cs + " " + parametersAfterGet, true))
      return false;

    return true;
  }

  public final void setChannelTopic(Channel channel, String string, int parsedMode) {
    setTopic(channel.name, string, parsedMode);
  }

  public final boolean setTopic(String channel, String newTopic, int settings0) {
    String encoded;
    if(newTopic == null)
      encoded = "";
    else {
      try {
        encoded = encodeMessage(channel, newTopic, settings0, null);
      } catch(Exception ex) {
        return false;
      }
    }

    sendLine("TOPIC " + channel + " :" + encoded, 0);
    return true;
  }

  public final QueryModel findQuery(String target) {
    synchronized(queryLock) {
      if(openQueries == null)
        return null;
      return (QueryModel)openQueries.get(ignoreList.normalize(target));
    }
  }

  // Returns a recycled query for the target, or null if there's none.
  private QueryModel getRecycledQuery(String target, boolean reattach) {
    synchronized(queryLock) {
      if(aliases == null)
        return null;

      QueryModel found;
      if((found = (QueryModel)aliases.get(ignoreList.normalize(target))) != null && reattach) {
        String recycledText = Lang.getStringOrEmpty("irc.recycledText");
        found.setSession(this);
        found.attach(new TextNode(-18, null, this, recycledText));
      }

      return found;
    }
  }

  public final void openQuery(String target) {
    openQueryInternal(target, null, null);
  }

  public final void openQueryWithText(String target, String text) {
    openQueryInternal(target, text, null);
  }

  private void openQueryInternal(String target, String text, ReplyTarget replyTarget) {
    synchronized(queryLock) {
      QueryModel query;
      if((query = findQuery(target)) != null) {
        notifyWindowState(query, false);
        if(text != null)
          sendPrivateMessage(target, text, replyTarget, 2);
        return;
      }

      if(openQueries == null)
        openQueries = new Hashtable<>();
      QueryModel created = getRecycledQuery(target, true);
      String link = ignoreList.normalize(target);

      if(created != null)
        aliases.remove(link);
      else
        created = new QueryModel(this, target);

      openQueries.put(link, created);

      boolean scripted = scriptEngine.isEnabled();
      String nick = null;
      String handle = null;

      if(scripted) {
        if((handle = accessList.getMask(target)) == null)
          handle = target;
        nick = target;

        // Scripts may cancel the opening of the query.
        MutableBoolean cancel = new MutableBoolean(false);
        scriptEngine.notifyQueryOpen(created, nick, handle, cancel);
        if(cancel.value) {
          openQueries.remove(link);
          return;
        }
      }

      notifyWindowState(created, true);
      if(scripted)
        scriptEngine.notifyQueryOpen(created, nick, handle, null);

      if(text != null)
        sendPrivateMessage(target, text, replyTarget, 2);
    }
  }

  public final void closeQuery(QueryModel query) {
    synchronized(queryLock) {
      notifyWindowClosed(query);

      String target = query.label;
      if(scriptEngine.hasListeners()) {
        String actual = target;
        String handle;
        if((handle = accessList.getMask(target)) == null)
          handle = target;

        scriptEngine.notifyQueryClose(query, actual, handle);
      }

      String link = ignoreList.normalize(target);
      openQueries.remove(link);
      if(settings.recycleQueries) {
        if(aliases == null)
          aliases = new Hashtable<>();
        aliases.put(link, query);
      }

      removeTransfer(query.connection);
    }
  }

  // Tells the peer where to connect for a DCC chat or transfer.
  protected final void announceDccOffer(ConnectionHandler handler, InetAddress address, int port) {
    if(handler instanceof DccChat) {
      long ip = StringUtil.toLong(address);
      if(Log.debug)
        Log.log("DCC chat server: " + address);
      sendAction(handler.peer, "" + (handler.secure ? "SCHAT" : "CHAT") + " chat " + ip + " " + port, true);
      return;
    }

    if(handler instanceof DccTransfer) {
      DccTransfer transfer = (DccTransfer)handler;
      long ip = StringUtil.toLong(address);
      String file;
      if((file = transfer.fileName).indexOf(32) != -1)
        file = AttributeParser.quote(file);

      int mode;
      if((mode = transfer.mode) == 1) {
        long size = transfer.size;
        String command = "SEND";
        if(transfer.noAck)
          command = "" + command;
        if(transfer.secure)
          command = "" + command;
        sendAction(handler.peer, "" + command + " " + file + " " + ip + " " + port + " " + size, true);
        return;
      }

      if(mode == 4) {
        long position = transfer.position;
        String command = "RECV";
        if(transfer.noAck)
          command = "" + command;
        if(transfer.secure)
          command = "" + command;
        sendAction(handler.peer, "" + command + " " + file + " " + ip + " " + port + " " + position, true);
      }
    }
  }

  public final boolean sendDccResume(DccTransfer transfer, long offset) {
    String file = transfer.fileName;
    int port = transfer.port;

    if(file.indexOf(32) != -1)
      file = AttributeParser.quote(file);
    return sendAction(transfer.peer, "DCC RESUME " + file + " " + port + " " + offset, true);
  }

  private boolean sendDccAccept(DccTransfer transfer, long offset) {
    String file = transfer.fileName;
    int port = transfer.port;

    if(file.indexOf(32) != -1)
      file = AttributeParser.quote(file);
    return sendAction(transfer.peer, "DCC ACCEPT " + file + " " + port + " " + offset, true);
  }

  protected final void announceDccRejected(ConnectionHandler handler) {
    if(!isConnected())
      return;

    sendErrorMessage(handler.peer, handler.getTypeName().toUpperCase() + " rejected");
  }

  protected final void dccFailed(ConnectionHandler handler, String reason) {
    IrcSession session;
    ServerErrorMessage message;

    if(handler instanceof DccChat) {
      String note = Lang.formatOne("irc.errDCCChatFailed", reason);
      session = this;
      message = new ServerErrorMessage(-82, null, this, note);
    } else {
      String note = Lang.formatTwo("irc.errDCCFailed", handler.getTypeName(), reason);
      session = this;
      message = new ServerErrorMessage(-90, null, this, note);
    }

    session.sendResponse(message);
  }

  protected final void dccSendFailed(DccTransfer transfer, String reason) {
    String note = Lang.formatOne("irc.errDCCSendFailed", reason);
    sendResponse(new ServerErrorMessage(-84, null, this, note));
    notifyFileEvent(transfer, reason);
  }

  private static void stopAll(Vector handlers) {
    for(int i = 0; i < handlers.size(); i++)
      ((ConnectionHandler)handlers.elementAt(i)).close();
  }

  public final void stopAllTransfers() {
    synchronized(dccLock) {
      if(dccTransfers == null)
        return;
      Vector duplicate;
      stopAll(duplicate = new Vector<>(dccTransfers));
    }
  }

  private void cancelChats() {
    synchronized(dccLock) {
      if(dccTransfers != null) {
        Vector chats = new Vector<>();
        for(int i = 0; i < dccTransfers.size(); i++) {
          Object obj;
          if((obj = dccTransfers.elementAt(i)) instanceof DccChat)
            chats.addElement(obj);
        }

        for(int i = 0; i < chats.size(); i++)
          ((DccChat)chats.elementAt(i)).close();

        dccTransfers.removeAll(chats);
        closeWindowLogs(chats, true);
      }
    }
  }

  protected final void removeTransfer(ConnectionHandler handler) {
    synchronized(dccLock) {
      if(dccTransfers == null)
        return;

      dccTransfers.removeElement(handler);
      if(handler instanceof DccChat)
        removeWindowLog(((DccChat)handler).messageSink);
    }
  }

  public final void partChannel(Channel channel) {
    sendPart(channel.name, null);
  }

  private void partChannelWithReason(Channel channel, String reason) {
    sendPart(channel.name, reason);
  }

  public final void part(String channelName) {
    sendPart(channelName, null);
  }

  private void sendPart(String channelName, String reason) {
    if(!isConnected())
      return;

    String output = "PART " + channelName;
    if(reason != null)
      output += " :" + reason;

    sendLine(output, 0);
  }

  private void joinChannel(Channel channel) {
    joinChannelWithKeys(channel, (String)null, (String)null);
  }

  private void joinChannelWithKeys(Channel channel, String key, String topic) {
    if(!isConnected())
      return;

    if(topic != null)
      enqueueHandler(new ChannelPartHandler(channel.name, topic, 30000));

    if(key != null) {
      sendLine("JOIN " + channel.name + " " + key, 0);
      return;
    }
    sendLine("JOIN " + channel.name, 0);
  }

  public final void joinChannelByName(String channelName) {
    joinChannelWithKeyAndTopic(channelName, (String)null, (String)null);
  }

  public final void joinChannelWithKey(String channelName, String key) {
    joinChannelWithKeyAndTopic(channelName, key, (String)null);
  }

  public final void joinChannelWithKeyAndTopic(String channelName, String key, String topic) {
    if(!isConnected())
      return;

    if(topic != null)
      enqueueHandler(new ChannelPartHandler(channelName, topic, 20000));

    if(key != null) {
      sendLine("JOIN " + channelName + " " + key, 0);
      return;
    }
    sendLine("JOIN " + channelName, 0);
  }

  // Shuts down and closes the server connection; optionally waits for the
  // reader thread to finish.
  private void closeSocket(boolean wait) {
    Socket live = this.socket;
    BufferedReader input = this.reader;
    PrintWriter output = writer;
    if(live != null) {
      try {
        if(!live.isInputShutdown())
          live.shutdownInput();
      } catch(UnsupportedOperationException ex) {
      } catch(Exception ex) {
        if(Log.debug)
          ex.printStackTrace();
      }

      try {
        if(!live.isOutputShutdown())
          live.shutdownOutput();
      } catch(UnsupportedOperationException ex) {
      } catch(Exception ex) {
        if(Log.debug)
          ex.printStackTrace();
      }
    }

    try {
      if(input != null)
        input.close();
    } catch(Exception ex) {
      if(Log.debug)
        ex.printStackTrace();
    }

    if(output != null) {
      output.close();
      if(output.checkError() && Log.debug)
        Log.log("Output stream error!");
    }

    try {
      // While still connecting, the socket is only known to the connector.
      Socket toClose = live;
      if(live == null && connector != null)
        toClose = connector.socket;
      if(toClose != null)
        toClose.close();
    } catch(Exception ex) {
      if(Log.debug)
        ex.printStackTrace();
    }

    try {
      if(wait && (readerThread != null && !Thread.currentThread().equals(readerThread)))
        readerThread.join();
    } catch(Exception ex) {
      if(Log.debug)
        ex.printStackTrace();
    }

    this.socket = null;
    this.reader = null;
    writer = null;
    readerThread = null;
    currentServer = null;
    selectedIndex = -1;
  }

  private void closeChannels(boolean echo) {
    synchronized(channelLock) {
      if(channels == null)
        return;

      if(settings.recycleChannels) {
        if(keys == null)
          keys = new Hashtable<>();
        keys.putAll(channels);
      }

      Enumeration e = channels.elements();
      while(e.hasMoreElements())
        ((Channel)e.nextElement()).reset(echo);

      channels.clear();
      clearSession();
    }
  }

  public final String getStatus() {
    switch(retryCount) {
    case 1:
      return "connecting";
    case 2:
      return "connected";
    case 3:
      return "disconnecting";
    case 4:
      return "disconnected";
    default:
      if(Log.debug)
        Log.log("Unknown status!");
      return "unknown";
    }
  }

  public final boolean isConnected() {
    if(retryCount == 2)
      return true;
    return false;
  }

  public final boolean isConnectedTo(Server server) {
    if(isConnected())
      return currentServer.hostEquals(server.getName());
    return false;
  }

  public final boolean isSslConnected() {
    if(isConnected() && connected2)
      return true;
    return false;
  }

  public final String getSslCipher() {
    if(!isSslConnected())
      return null;
    return SocketConnector.describeCipher((SSLSocket)socket);
  }

  private boolean isChannelOpen(String target) {
    if(findChannel(target) != null)
      return true;
    return false;
  }

  private boolean isChannelJoined(Channel channel, boolean internal) {
    if(internal) {
      boolean joined;
      synchronized(channelLock) {
        joined = channels != null && channels.contains(channel);
      }
      return joined;
    }
    return isChannelOpen(channel.name);
  }

  public final void disconnectIfConnecting() {
    if(retryCount == 1)
      closeSocket(true);
  }

  public final void disconnect(boolean clean) {
    disconnectInternal(1, null, clean);
  }

  private void disconnectNow() {
    disconnectInternal(1, null, false);
  }

  private void disconnectWithMode(int mode) {
    disconnectInternal(mode, null, false);
  }

  private void disconnectWithMessage(int mode, String quitMessage) {
    disconnectInternal(mode, quitMessage, false);
  }

  private void disconnectInternal(int mode, String quitMessage, boolean clean) {
    if(clean)
      clean = true;
    if(retryCount == 1) {
      disconnectIfConnecting();
      return;
    }

    if(retryCount == 2 && readerThread != null) {
      IrcServer server = currentServer;
      int position = selectedIndex;
      retryCount = 3;
      if(quitMessage != null && quitMessage.length() != 0)
        sendLine("QUIT :" + quitMessage, 0);
      else
        sendLine("", 0);
      retryCount = 4;

      closeSocket(false);
      sendResponse(new ServerErrorMessage(-4, null, this, Lang.getStringOrEmpty("irc.errConnClosed")));
      closeChannels(clean);
      resetState();
      notifyListenersRange(server, position, mode);
      scriptEngine.notifyDisconnected(this);
    }
  }
}
