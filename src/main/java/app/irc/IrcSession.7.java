package app.irc;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.MutableBoolean;
import app.util.StringUtil;

public final class IrcSession
   implements Runnable, ActionListener
{
  public WindowManager server;
  public IrcSettings settings;
  public ScriptEngine scriptEngine;
  public String nick;
  private String realName;
  public IrcCollator ignoreList = new IrcCollator();
  public String host;
  public String encoding;
  public String server2;
  public Vector channels2;
  private char[] prefixChars = Channel.prefixModeChars;
  private String alternateNick = Channel.modeGroups[1];
  private String commandLabel = Channel.modeGroups[2];
  public String label = Channel.modeGroups[3];

  private static Vector instances;

  private long lastActivity2 = -1;

  private long lastActivity = -1;

  private Vector commands = new Vector();
  private Vector listeners = null;
  private Connection connection = null;
  public ServerEntry currentServer = null;
  private boolean active;
  private BufferedReader reader = null;
  private PrintWriter writer = null;
  private Thread readerThread = null;
  private long connectTime;
  private long lastInput;
  private Hashtable chatTable = null;
  private Vector dccTransfers = null;
  private Object writeLock = new Object();
  private Object dccLock = new Object();
  private boolean closing = false;
  private long lastPing = -1L;
  private Hashtable optionTable = null;
  private String awayMessage = "";
  private Vector pendingList;

  private final class UrlCommand extends Command
  {
    public UrlCommand()
    {
      super("URL");
      setMode(1, true);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] = addUrl("[show|hide|address]");
      help[2] =
        connModeValue("Open a url in a browser window or show/hide the window.");
    }

    public final int execute(CommandArgs args)
    {
      String text;
      if ((text = args.getText()) != null) {
        if (text.equalsIgnoreCase("show")) {
          selectTimeText(true);
          return 0;
        }

        if (text.equalsIgnoreCase("hide")) {
          selectTimeText(false);
          return 0;
        }
      }
      setStringFlag(text, false);
      return 0;
    }
  }
  private final class StyleDemoCommand extends Command
  {
    public StyleDemoCommand()
    {
      super("STYLEDEMO");
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[2] =
        connModeValue("Display some formatted text with supported ExampleChat features.");
    }
    public final int execute(CommandArgs args)
    {
      dispatchMessage(new TextMessage(), args.listener);
      return 0;
    }
  }
  private final class StopCommand extends Command
  {
    public StopCommand()
    {
      super("STOP");
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[2] =
        connModeValue("Stop all running scripts.");
    }
    public final int execute(CommandArgs args)
    {
      scriptEngine.stopAll();
      return 0;
    }
  }
  private final class AutoSetCommand extends SettingCommand
  {
    public AutoSetCommand()
    {
      super(true);
    }
  }
  private final class QuitCommand extends Command
  {
    public QuitCommand()
    {
      super("QUIT", 1);
      setMode(1, true);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] = addUrl("[reason]");
      help[2] =
        connModeValue("Disconnect from the IRC server and close the tab/window.");
    }
    public final int execute(CommandArgs args)
    {
      String text;
      if ((text = args.getText()) != null)
        disconnectWithMessage(3, text);
      else unknownMsgIndexOf(3);
      return 0;
    }
  }
  private final class QueryCommand extends Command
  {
    public QueryCommand()
    {
      super("QUERY", 1);
      setRange(1, 1, false);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] = addUrl("nick");
      help[2] =
        connModeValue("Open a query window.");
    }
    public final int execute(CommandArgs args)
    {
      String text = args.unknownMsgIndexOf(0);
      openQuery(text);
      return 0;
    }
  }

  private final class NickCommand extends Command
  {
    public NickCommand()
    {
      super("NICK", 1);
      setMode(1, true);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] = addUrl("nickname");
      help[2] =
        connModeValue("Change your nick name.");
    }
    public final int execute(CommandArgs args)
    {
      String text;
      if ((text = args.getText()) == null) {
        sendMessage(Lang.getStringOrEmpty("irc.errNick"), args);
        return 8;
      }
      sendLine(new StringBuffer("NICK ").append(text).toString(), 0);
      return 0;
    }
  }

  private final class JoinCommand extends Command
  {
    public JoinCommand()
    {
      super("JOIN", 1);
      setMode(1, true);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] =
        addUrl("#channel [key]");
      help[2] =
        connModeValue("Join a channel.");
    }

    public final int execute(CommandArgs args)
    {
      String text;
      if ((text = args.getText()) == null) return 8;
      sendLine(new StringBuffer("JOIN ").append(text).toString(), 0);
      return 0;
    }
  }
  private final class AccessEntry extends ModeSelectDialog
  {
    public AccessEntry()
    {
      super(true, false);
    }
  }
  private final class ChannelTab extends CommandGroup
  {
    public ChannelTab()
    {
      super(true, false);
    }
  }

  private final class ChannelCommand extends Binding
  {
    public ChannelCommand()
    {
      super(false);
    }
  }

  // Handles an incoming CTCP request, or a CTCP reply when isReply is set.
  private void handleCtcp(HostMask2 parsed, String nick, String host, String target, boolean isReply, String text, String rawLine)
  {
    if (!settings.ctcpUse) {
      return;
    }

    Vector parts = new Vector();
    int spaceIndex = tokenize(text, parts, new Vector(), null, true);
    if (parts.size() == 0) {
      String errText = Lang.getStringOrEmpty("");
      sendResponse(new ServerErrorMessage(-50, rawLine, this, errText));
      return;
    }

    if (!isReply) {
      String command = (String)parts.elementAt(0);
      boolean hookSuppressed = false;
      if (scriptEngine.hasRequestHooks()) {
        MutableBoolean stopFlag = new MutableBoolean(false);
        MutableBoolean suppressFlag = new MutableBoolean(false);
        Object runner = null;
        if (isChannelName(target))
          runner = findChannel(target);
        if (runner == null) runner = this;
        scriptEngine.runRequestHook(parsed.command, parsed.raw, runner, host, target, text, command, stopFlag, suppressFlag);
        if (stopFlag.value) return;
        hookSuppressed = suppressFlag.value;
      }
      if (command.equalsIgnoreCase("VERSION")) {
        String osInfo =
          new StringBuffer(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" ").append(System.getProperty("os.arch")).toString();
        String versionText =
          new StringBuffer().append("").append(osInfo).append(" ").append("").toString();

        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-51, rawLine, this, nick, prefix, 9));

        sendNotice(nick, new StringBuffer().append("").append(versionText).toString());
      }
      else if (command.equalsIgnoreCase("PING")) {
        String pingText = "PING";
        if (spaceIndex != -1)
          pingText = pingText + " " + text.substring(spaceIndex);
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-54, rawLine, this, nick, prefix, 9));

        sendNotice(nick, pingText);
      }
      else if (command.equalsIgnoreCase("USERINFO")) {
        String userInfo = new StringBuffer().append("USERINFO ").append(awayMessage).toString();
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-56, rawLine, this, nick, prefix, 9));

        sendNotice(nick, userInfo);
      }
      else if (command.equalsIgnoreCase("CLIENTINFO")) {
        String clientInfo = new StringBuffer().append("CLIENTINFO").append(" supported commands: VERSION PING USERINFO CLIENTINFO FINGER SOURCE ACTION TIME DCC DCC2").toString();
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-58, rawLine, this, nick, prefix, 9));

        sendNotice(nick, clientInfo);
      }
      else if (command.equalsIgnoreCase("ACTION")) {
        String actionText;
        if (spaceIndex != -1)
          actionText = text.substring(spaceIndex);
        else
          actionText = "";
        String decrypted;
        try { decrypted = decryptIncoming(target, actionText); }
        catch (DecryptException ex) {
          decrypted = null;
        }
        String plainText = null;
        if (decrypted != null) {
          plainText = actionText;
          actionText = decrypted;
        }
        if (!isChannelName(target)) {
          ActionMessage action = new ActionMessage(-59, rawLine, this, nick, target, actionText);
          if (plainText != null) action.extra = plainText;
          int hooked = 0;
          if (scriptEngine.hasActionHooks()) {
            scriptEngine.runActionHook(parsed.command, parsed.raw, action, this, host, target, actionText);
            hooked = 1;
          }
          if (hooked == 0) sendResponse(action);
          return;
        }
        Channel channel = findChannel(target);
        ActionMessage action = new ActionMessage(-59, rawLine, this, channel, target, nick, actionText);
        if (plainText != null) action.extra = plainText;
        int hooked = 0;
        if (channel != null) {
          if (scriptEngine.hasActionHooks()) {
            scriptEngine.runChannelActionHook(parsed.command, parsed.raw, action, channel, host, target, actionText);
            hooked = 1;
          }
        }
        if (hooked == 0) sendResponse(action);
      }
      else if (command.equalsIgnoreCase("FINGER")) {
        String idle = StringUtil.formatDuration(getUptime(), 8);
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-63, rawLine, this, nick, prefix, 9));

        sendNotice(nick,
                    new StringBuffer().append("FINGER ").append(realName).append(", idle time: ").append(idle).toString());
      }
      else if (command.equalsIgnoreCase("SOURCE")) {
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-61, rawLine, this, nick, prefix, 9));

        sendNotice(nick, "");
      }
      else if (command.equalsIgnoreCase("TIME")) {
        SimpleDateFormat dateFormat;
        String time = (dateFormat = new SimpleDateFormat("yyyy.MM." + "dd 'at' HH:mm:ss z")).format(new Date());
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-65, rawLine, this, nick, prefix, 9));

        sendNotice(nick, new StringBuffer().append("TIME ").append(time).toString());
      }
      else if (command.equalsIgnoreCase("")) {
        if (!settings.ctcpDccUse) return;
        if (parts.size() < 2) {
          String userPrefix = appendWithSpace(nick, host, false);
          String errText = Lang.formatOne("", text);
          sendResponse(new NamedOption(-80, rawLine, this, nick, userPrefix, errText));

          sendErrorMessage(nick, new StringBuffer().append("unknown DCC request: ").append(text).toString());
          return;
        }
        String dccType = (String)parts.elementAt(1);
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), dccType);
        sendResponse(new TextItem(-65, rawLine, this, nick, prefix, 10));

        if ((dccType.equalsIgnoreCase("CHAT")) || (dccType.equalsIgnoreCase("SCHAT"))) {
          if (settings.chatReqMode == 3) return;
          if (parts.size() >= 5) {
            boolean secure = dccType.equalsIgnoreCase("SCHAT");
            InetAddress address;
            int port;
            try
            {
              long unusedValue = 0L;
              long size;
              try {
                size = Long.parseLong((String)parts.elementAt(3));
              }
              catch (Exception ex) {
                size = -1L;
              }

              address = InetAddress.getByName(size > 0L ? StringUtil.formatIp(size) : (String)parts.elementAt(3));

              port = Integer.parseInt((String)parts.elementAt(4));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("").append(dccType.toUpperCase()).append(" error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", dccType.toUpperCase());
              sendResponse(new NamedOption(-81, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, new StringBuffer().append("wrong DCC ").append(dccType.toUpperCase()).append(" port or address").toString());
              return;
            }
            synchronized (dccLock) {
              if (dccTransfers == null)
                dccTransfers = new Vector();
              if (countChatTransfers() > settings.maxChats) {
                String userPrefix = appendWithSpace(nick, host, false);
                String errText = Lang.formatOne("", dccType.toUpperCase());
                sendResponse(new NamedOption(-81, rawLine, this, nick, userPrefix, errText));

                sendErrorMessage(nick, new StringBuffer().append("too many DCC ").append(dccType.toUpperCase()).append(" connections").toString());
                return;
              }

              DccChat chat = new DccChat(this, listeners, nick, host, address, port, secure, settings.chatReqMode == 1, null, false);
              dccTransfers.addElement(chat);
              chat.start2();
            }
          }
          else
          {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", dccType.toUpperCase());
            sendResponse(new NamedOption(-81, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, new StringBuffer().append("wrong DCC ").append(dccType.toUpperCase()).append(" request").toString());
          }
        }
        else if ((dccType.equalsIgnoreCase("SEND")) || (dccType.equalsIgnoreCase("SSEND")) || (dccType.equalsIgnoreCase("TSEND")) || (dccType.equalsIgnoreCase("TSSEND")) || (dccType.equalsIgnoreCase("STSEND")))
        {
          if (settings.sendReqMode == 3) return;
          if (parts.size() >= 6) {
            boolean turbo = (dccType.equalsIgnoreCase("TSEND")) || (dccType.equalsIgnoreCase("TSSEND")) || (dccType.equalsIgnoreCase("STSEND"));

            boolean secure = (dccType.equalsIgnoreCase("SSEND")) || (dccType.equalsIgnoreCase("TSSEND")) || (dccType.equalsIgnoreCase("STSEND"));

            String fileName;
            String remoteUrl = fileName = (String)parts.elementAt(2);
            InetAddress address;
            int port;
            long size;
            try {
              long unusedValue = 0L;
              long numericAddress;
              try {
                numericAddress = Long.parseLong((String)parts.elementAt(3));
              }
              catch (Exception ex) {
                numericAddress = -1L;
              }

              address = InetAddress.getByName(numericAddress > 0L ? StringUtil.formatIp(numericAddress) : (String)parts.elementAt(3));

              port = Integer.parseInt((String)parts.elementAt(4));
              size = Long.parseLong((String)parts.elementAt(5));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC SEND error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "SEND");
              sendResponse(new NamedOption(-83, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "wrong DCC SEND port or address");
              return;
            }
            synchronized (dccLock) {
              if (dccTransfers == null)
                dccTransfers = new Vector();
              if (countSendTransfers() > settings.maxSends) {
                String userPrefix = appendWithSpace(nick, host, false);
                String errText = Lang.getStringOrEmpty("irc.errMaxDCCSend");
                sendResponse(new NamedOption(-83, rawLine, this, nick, userPrefix, errText));

                sendErrorMessage(nick, "too many DCC SEND connections");
                return;
              }
              String localAddress = currentServer != null ? currentServer.host : null;
              DccTransfer transfer = new DccTransfer(this, listeners, nick, host, fileName, remoteUrl, size, address, port, turbo, secure, localAddress, settings.sendReqMode == 1, null, false);

              dccTransfers.addElement(transfer);
              transfer.start2();
            }
          }
          else
          {
            String userPrefix = appendFormatted(nick, host);
            String errText = Lang.formatOne("", "SEND");
            sendResponse(new NamedOption(-83, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, "wrong DCC SEND request");
          }
        }
        else if ((dccType.equalsIgnoreCase("RSEND")) || (dccType.equalsIgnoreCase("SRSEND")) || (dccType.equalsIgnoreCase("TRSEND")) || (dccType.equalsIgnoreCase("STRSEND")) || (dccType.equalsIgnoreCase("TSRSEND")))
        {
          if (settings.sendReqMode == 3) return;
          if (parts.size() >= 4) {
            boolean turbo = (dccType.equalsIgnoreCase("TRSEND")) || (dccType.equalsIgnoreCase("TSRSEND")) || (dccType.equalsIgnoreCase("STRSEND"));

            boolean secure = (dccType.equalsIgnoreCase("SRSEND")) || (dccType.equalsIgnoreCase("TSRSEND")) || (dccType.equalsIgnoreCase("STRSEND"));

            String remoteUrl;
            String fileName = remoteUrl = (String)parts.elementAt(2);
            long size;
            try {
              size = Long.parseLong((String)parts.elementAt(3));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC RSEND error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RSEND");
              sendResponse(new NamedOption(-87, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "wrong DCC RSEND port or address");
              return;
            }
            synchronized (dccLock) {
              if (dccTransfers == null)
                dccTransfers = new Vector();
              if (countSendTransfers() > settings.maxSends) {
                String userPrefix = appendWithSpace(nick, host, false);
                String errText = Lang.getStringOrEmpty("irc.errMaxDCCSend");
                sendResponse(new NamedOption(-87, rawLine, this, nick, userPrefix, errText));

                sendErrorMessage(nick, "too many DCC SEND connections");
                return;
              }
              String localAddress = currentServer != null ? currentServer.host : null;
              DccTransfer transfer = new DccTransfer(this, listeners, nick, host, fileName, remoteUrl, size, turbo, secure, localAddress, settings.sendReqMode == 1, null, false);

              dccTransfers.addElement(transfer);
              transfer.start2();
            }
          }
          else
          {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "RSEND");
            sendResponse(new NamedOption(-87, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, "wrong DCC RSEND request");
          }
        }
        else if ((dccType.equalsIgnoreCase("RECV")) || (dccType.equalsIgnoreCase("")) || (dccType.equalsIgnoreCase("TRECV")) || (dccType.equalsIgnoreCase("STRECV")) || (dccType.equalsIgnoreCase("")))
        {
          if (parts.size() >= 6) {
            boolean turbo = (dccType.equalsIgnoreCase("TRECV")) || (dccType.equalsIgnoreCase("")) || (dccType.equalsIgnoreCase("STRECV"));

            boolean secure = (dccType.equalsIgnoreCase("")) || (dccType.equalsIgnoreCase("")) || (dccType.equalsIgnoreCase("STRECV"));

            String fileName = (String)parts.elementAt(2);
            InetAddress address;
            int port;
            long size;
            try {
              long unusedValue = 0L;
              long numericAddress;
              try {
                numericAddress = Long.parseLong((String)parts.elementAt(3));
              }
              catch (Exception ex) {
                numericAddress = -1L;
              }

              address = InetAddress.getByName(numericAddress > 0L ? StringUtil.formatIp(numericAddress) : (String)parts.elementAt(3));

              port = Integer.parseInt((String)parts.elementAt(4));
              size = Long.parseLong((String)parts.elementAt(5));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC RECV error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RECV");
              sendResponse(new NamedOption(-88, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "wrong DCC RECV port or address");
              return;
            }
            DccTransfer transfer = null;
            synchronized (dccLock) {
              if (dccTransfers != null)
                for (int i = 0; i < dccTransfers.size(); i++) {
                  Object item = dccTransfers.elementAt(i);
                  if ((item instanceof DccTransfer)) {
                    DccTransfer candidate = (DccTransfer)item;
                    if ((candidate.mode3 == 2) && (fileName.equals(candidate.fileName))) {
                      if (ignoreList.compare2(nick, candidate.host) == 0) {
                        transfer = candidate;
                        break;
                      }
                    }
                  }
                }
            }
            if ((transfer == null) || (!transfer.connectTo(address, port, size, secure, turbo))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RECV");
              sendResponse(new NamedOption(-88, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "unknown DCC RECV transfer");
            }
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "RECV");
            sendResponse(new NamedOption(-88, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, "wrong DCC RECV request");
          }
        }
        else if ((dccType.equalsIgnoreCase("GET")) || (dccType.equalsIgnoreCase("SGET")) || (dccType.equalsIgnoreCase("TGET")) || (dccType.equalsIgnoreCase("STGET")) || (dccType.equalsIgnoreCase("TSGET")))
        {
          if (parts.size() >= 3) {
            boolean turbo = (dccType.equalsIgnoreCase("TGET")) || (dccType.equalsIgnoreCase("TSGET")) || (dccType.equalsIgnoreCase("STGET"));

            boolean secure = (dccType.equalsIgnoreCase("SGET")) || (dccType.equalsIgnoreCase("TSGET")) || (dccType.equalsIgnoreCase("STGET"));

            String fileName = (String)parts.elementAt(2);

            FileOffer offer = null;
            Vector offers;
            if ((server.useOffers) && ((offers = server.dccOffers) != null)) {
              for (int i = 0; i < offers.size(); i++) {
                FileOffer candidateOffer = (FileOffer)offers.elementAt(i);
                if (candidateOffer.isAllowed(fileName, host, ignoreList, settings.id)) {
                  offer = candidateOffer;
                  break;
                }
              }
            }
            if ((offer == null) || (!queueDccGet(nick, offer.url, fileName, turbo, secure, false, null))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "GET");
              sendResponse(new NamedOption(-89, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "wrong DCC GET request");
            }
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "GET");
            sendResponse(new NamedOption(-89, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, "wrong DCC GET request");
          }
        }
        else if (dccType.equalsIgnoreCase("ACCEPT"))
        {
          if (parts.size() >= 5) {
            String fileName = (String)parts.elementAt(2);
            int port;
            long size;
            try {
              port = Integer.parseInt((String)parts.elementAt(3));
              size = Long.parseLong((String)parts.elementAt(4));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC ACCEPT error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.getStringOrEmpty("irc.errDCCAccept");
              sendResponse(new NamedOption(-85, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "wrong DCC ACCEPT port or file size");
              return;
            }
            DccTransfer transfer = null;
            synchronized (dccLock) {
              if (dccTransfers != null)
                for (int i = 0; i < dccTransfers.size(); i++) {
                  Object item = dccTransfers.elementAt(i);
                  if ((item instanceof DccTransfer)) {
                    DccTransfer candidate = (DccTransfer)item;
                    long size2 = candidate.mode3;
                    if ((size2 == 3) && (fileName.equals(candidate.fileName))) {
                      if ((candidate.awaitingResume) && ((port == candidate.port) || (ignoreList.compare2(nick, candidate.host) == 0))) {
                        transfer = candidate;
                        break;
                      }
                    }
                  }
                }
            }
            if ((transfer == null) || (!transfer.acceptResume(port, size))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.getStringOrDefault("", "ACCEPT");
              sendResponse(new NamedOption(-85, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "unknown DCC ACCEPT transfer");
            }
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "ACCEPT");
            sendResponse(new NamedOption(-85, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, "wrong DCC ACCEPT request");
          }
        }
        else if (dccType.equalsIgnoreCase("RESUME")) {
          if (parts.size() >= 5) {
            String fileName = (String)parts.elementAt(2);
            int port;
            long size;
            try {
              port = Integer.parseInt((String)parts.elementAt(3));
              size = Long.parseLong((String)parts.elementAt(4));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC RESUME error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.getStringOrEmpty("irc.errDCCResume");
              sendResponse(new NamedOption(-86, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "wrong DCC RESUME port or file size");
              return;
            }
            DccTransfer transfer = null;
            synchronized (dccLock) {
              if (dccTransfers != null)
                for (int i = 0; i < dccTransfers.size(); i++) {
                  Object item = dccTransfers.elementAt(i);
                  if ((item instanceof DccTransfer)) {
                    DccTransfer candidate = (DccTransfer)item;
                    long size2 = candidate.mode3;
                    if ((size2 == 1) && (fileName.equals(candidate.fileName)))
                    {
                      if ((port == candidate.port) && (ignoreList.compare2(nick, candidate.host) == 0))
                      {
                        transfer = candidate;
                        break;
                      }
                    }
                  }
                }
            }
            if ((transfer == null) || (!transfer.setResumeOffset(size))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RESUME");
              sendResponse(new NamedOption(-86, rawLine, this, nick, userPrefix, errText));

              sendErrorMessage(nick, "unknown DCC RESUME transfer");
              return;
            }
            sendDccAccept(transfer, size);
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "RESUME");
            sendResponse(new NamedOption(-86, rawLine, this, nick, userPrefix, errText));

            sendErrorMessage(nick, "wrong DCC RESUME request");
          }
        }
        else {
          String userPrefix = appendWithSpace(nick, host, false);
          String errText = Lang.formatOne("", dccType);
          sendResponse(new NamedOption(-80, rawLine, this, nick, userPrefix, errText));

          sendErrorMessage(nick, new StringBuffer().append("unknown DCC request: ").append(dccType).toString());
          return;
        }
      }
      else if (command.equalsIgnoreCase("")) {
        if (!settings.ctcpDccUse) return;
        String attrText = spaceIndex != -1 ? text.substring(spaceIndex) : null;
        AttributeParser attrs = new AttributeParser(attrText);
        String sid;
        if ((sid = attrs.getSid()) == null) {
          sendDccCannotAccept(nick, "", "", "Missing SID!");
          return;
        }
        if (attrs.isIrcChat()) {
          if (settings.chatReqMode == 3) return;

          attrs.getTransportSecurity();
          Object transfer = null;
          int count = 0;

          int networkFlags;
          if ((networkFlags = attrs.getNetworkFlags()) == 0) {
            sendDccCannotAccept(nick, sid, "Network", "Unknown network!");
            return;
          }
          attrs.getTransportFlags();
          int transportCount = 0;
          attrs.hasNat();
        }
        else if (!attrs.isIrcFile() && !attrs.hasAccept() && !attrs.hasCannotAccept() && !attrs.isRefused())
        {
          attrs.getApplication();
          Object transfer = null;
          sendDccRefused(nick, sid, "Unknown request.");
          return;
        }
      }
      else {
        if (((command.equalsIgnoreCase("SLOTS")) ||
            (command.equalsIgnoreCase(""))) && (settings.ctcpIgnoreSlotsMp3))
          return;
        if (hookSuppressed) return;
        String userPrefix = appendWithSpace(nick, host, false);
        String errText = Lang.formatOne("", command);
        sendResponse(new NamedOption(-50, rawLine, this, nick, userPrefix, errText));

        if (settings.ctcpAnswerUnknown)
          sendErrorMessage(nick, new StringBuffer().append("unknown request: ").append(command).toString());
      }
    } else {
      String command = (String)parts.elementAt(0);
      boolean hookSuppressed = false;
      if (scriptEngine.hasReplyHooks()) {
        MutableBoolean stopFlag = new MutableBoolean(false);
        MutableBoolean suppressFlag = new MutableBoolean(false);
        scriptEngine.runReplyHook(parsed.command, parsed.raw, this, host, target, text, command, stopFlag, suppressFlag);
        if (stopFlag.value) return;
        hookSuppressed = suppressFlag.value;
      }
      if (command.equalsIgnoreCase("VERSION")) {
        String detail = "version: ";
        if (spaceIndex != -1)
          detail = detail + text.substring(spaceIndex);
        String replyText = appendFormatted(nick, host) + detail;
        sendResponse(new TextItem(-52, rawLine, this, nick, replyText, 9));
      } else {
        Message message;
        if (command.equalsIgnoreCase("PING")) {
          long sentTime = -1L;
          if (parts.size() >= 2) {
            String sentText = (String)parts.elementAt(1);
            try {
              sentTime = Long.parseLong(sentText);
            } catch (Exception ex) {
              sentTime = -1L;
            }
          }
          String pingLabel = "ping: ";
          String pingResult;
          if (sentTime < 0L) {
            pingResult = new StringBuffer().append(pingLabel).append(Lang.getStringOrEmpty("")).toString();
          }
          else {
            String duration = StringUtil.formatElapsed(System.currentTimeMillis() - sentTime);
            pingResult = new StringBuffer().append(pingLabel).append(duration).toString();
          }
          String pingReply = appendFormatted(nick, host) + pingResult;
          message = new TextItem(-53, rawLine, this, nick, pingReply, 9);
        }
        else if (command.equalsIgnoreCase("USERINFO")) {
          String userInfo = appendFormatted(nick, host) + "user info: " + (spaceIndex == -1 ? new StringBuffer().append("(").append(Lang.getStringOrEmpty("")).append(")").toString() : text.substring(spaceIndex));

          message = new TextItem(-55, rawLine, this, nick, userInfo, 9);
        }
        else if (command.equalsIgnoreCase("CLIENTINFO")) {
          if (spaceIndex != -1) {
            String clientText = Lang.formatTwo("", appendWithSpace(nick, host, false), text.substring(spaceIndex));
            message = new TextItem(-57, rawLine, this, nick, clientText, 9);
          }
          else
          {
            String clientText = Lang.formatOne("", appendWithSpace(nick, host, false));
            message = new TextItem(-57, rawLine, this, nick, clientText, 9);
          }
        }
        else if (command.equalsIgnoreCase("FINGER")) {
          String fingerLabel = "finger: ";
          if (spaceIndex != -1) {
            fingerLabel = fingerLabel + text.substring(spaceIndex);
          }
          String fingerReply = appendFormatted(nick, host) + fingerLabel;
          message = new TextItem(-62, rawLine, this, nick, fingerReply, 9);
        }
        else if (command.equalsIgnoreCase("SOURCE")) {
          String sourceLabel = "source: ";
          String sourceResult;
          sourceResult = spaceIndex != -1 ? sourceLabel + text.substring(spaceIndex) : new StringBuffer().append(sourceLabel).append(Lang.getStringOrEmpty("")).toString();

          String sourceReply = appendFormatted(nick, host) + sourceResult;
          message = new TextItem(-60, rawLine, this, nick, sourceReply, 9);
        }
        else if (command.equalsIgnoreCase("TIME")) {
          String timeLabel = "time: ";
          if (spaceIndex != -1) {
            timeLabel = timeLabel + text.substring(spaceIndex);
          }
          String timeReply = appendFormatted(nick, host) + timeLabel;
          message = new TextItem(-64, rawLine, this, nick, timeReply, 9);
        }
        else if (command.equalsIgnoreCase("ERRMSG")) {
          String errorText = spaceIndex != -1 ? text.substring(spaceIndex) : "";

          String userPrefix = appendWithSpace(nick, host, false);
          String errorReply = new StringBuffer().append("").append(errorText).toString();
          message = new NamedOption(-50, rawLine, this, nick, userPrefix, errorReply);
        }
        else {
          if (hookSuppressed) return;
          String userPrefix = appendWithSpace(nick, host, false);
          String errText = Lang.formatOne("", command);
          message = new NamedOption(-50, rawLine, this, nick, userPrefix, errText);
        }

        sendResponse(message);
      }
    }
  }
}
