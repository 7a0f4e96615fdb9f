package app.irc;

import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableString;
import app.util.ValueHolder;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;

/**
 * Manages a single connection to a server.
 */
public final class IrcSession implements Runnable,ActionListener 
{
	/* ---------------------------------- data ----------------------------------- */
	public ConnectionConfig   settings;
	public ScriptEngine        scriptEngine;
	public IrcCollator       ignoreList     = new IrcCollator();
	public String                 server2;
	public AccessList          accessList;
	public Vector             channels2;
	public int                accessLevel	= 9;
	
	private static Vector instances;
	
	private String defaultPrefix = Channel.modeGroups[0];
	public String label         = Channel.modeGroups[3];
	
	public ChatDocument label4;
	
	private Vector queue       = new Vector();
	private SocketConnector connection    = null;
	private boolean connected;
	private BufferedReader reader     = null;
	private PrintWriter     lineWriter    = null;
		
	private long lastActivity3;

	private Vector channelList3;
	private Vector channelList2;

	private Vector handlers;
	private Object handlerLock  = new Object();
		
	private Hashtable aliases  = null;
	private Vector pending = null;
	private Vector commands;
	private boolean shuttingDown = false;
	private Hashtable extraData = new Hashtable();

	/* --- nested classes --- nested classes --- nested classes --- nested classes --- */

	private final class AllChannelsActionCommand extends Command {

		public AllChannelsActionCommand() {
			super("", 1);
			setMode(1, true);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("text");
			args[2] = connModeValue("Send the action text to all active channels.");
		}

		public final int execute(CommandArgs args) {
			String text = args.getTextOrEmpty(false);

			String target;
			if ((target = getNicksList()) == null) {
				sendMessage(Lang.getStringOrEmpty("irc.errNoChans"), args);
				return 6;
			}

			sendQueryAction(target, text);

			return 0;
		}
	}

	private final class AllChannelsMessageCommand extends Command {

		public AllChannelsMessageCommand() {
			super("AMSG", 1);
			setMode(1, true);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("text");
			args[2] = connModeValue("Send the message to all active channels.");
		}

		public final int execute(CommandArgs args) {
			String text = args.getTextOrEmpty(false);

			String target;
			if ((target = getNicksList()) == null) {
				sendMessage(Lang.getStringOrEmpty("irc.errNoChans"), args);
				return 6;
			}

			sendMessageTo(target, text);

			return 0;
		}
	}

	private final class AliasCheckCommand extends Command {

		private boolean checked = false;

		public AliasCheckCommand() {
			super("ALIASCHECK");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Check the alias command.");
		}

		public final int execute(CommandArgs args) {
			// if we didn't test this command yet, enter a couple
			// of demo aliases for testing purposes
			if (!checked) {
				checked = true;

				String[][] additional = Alias.getDemoScripts();
				for (int i = 0; i < additional.length; i++) {
					scriptEngine.addAlias(additional[i][0], additional[i][1], 4);
				}
			}

			// insert the /democode command
			submitInput(args.owner, args.listener, "/democode", 0, false, 2);

			return 0;
		}
	}

	private final class AliasCommand extends Command {

		public AliasCommand() {
			super("ALIAS");
			setRange(1, -1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("command [code]");
			args[2] = connModeValue("Add an alias script.");
		}

		public final int execute(CommandArgs args) {
			String command;
			if ((command = args.getToken(0)).length() == 0) {
				sendMessage(Lang.getStringOrEmpty("irc.cmd.aliasEmpty"), args);
				return 8;
			}
			if (command.charAt(0) == '/') command = command.substring(1);

			String code = null;
			if (args.getTokenCount() > 1) code = args.getTokenRest(1);

			String text;
			if (code == null) {
				if (scriptEngine.removeAlias(command)) {
					text = Lang.formatOne("irc.cmd.aliasRemoved", args.getToken(0));
					sendMessageCommand(text, args);
					return 0;
				}

				text = Lang.getStringOrEmpty("irc.cmd.aliasNoCode");
			} else {
				ValueHolder resultReference = new ValueHolder();
				if (scriptEngine.defineAlias(command, code, 1, 0, resultReference)) {
					final Alias alias = (Alias)resultReference.value;
					text = Lang.formatOne((alias == null) ? "irc.cmd.aliasAdded" : "irc.cmd.aliasReplaced", args.getToken(0));
					sendMessageCommand(text, args);
					return 0;
				}

				text = Lang.getStringOrEmpty("irc.cmd.aliasInvName");
			}

			sendMessage(text, args);
			return 0;
		}
	}

	private final class AutoInviteCommand extends Command {

		public AutoInviteCommand() {
			super("AJINVITE");
			setRange(0, 1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("");
			args[2] = connModeValue("Set the default auto invite handling.");
		}

		public final int execute(CommandArgs args) {
			if (args.getTokenCount() == 0) {
				String report = Lang.formatEscapedOne("irc.cmd.ajInvite", levelName(settings.inviteMode));
				sendMessageCommand(report, args);
				return 0;
			}

			String level = args.getToken(0);

			if (level.equalsIgnoreCase("")) {
				settings.inviteMode = 3;
			} else if (level.equalsIgnoreCase("")) {
				settings.inviteMode = 2;
			} else if (level.equalsIgnoreCase("off")) {
				settings.inviteMode = 1;
			} else return 8;
			return 0;
		}

		private static String levelName(int mode) {
			switch (mode) {
			case 1:
				return "off";
			case 2:
				return "";
			case 3:
				return "";
			}

			return "unknown";
		}
	}

	private class ActionCommand2 extends Command {
		private boolean hasTarget;

		public ActionCommand2() {
			this("ACTION", false);
		}

		public ActionCommand2(String command, boolean hasTarget) {
			super(command, 1);
			this.hasTarget = hasTarget;
			setRange(-1, -1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl((hasTarget) ? "" : "");
			args[2] = connModeValue("Send an action text to the channel or query.");
		}

		public final int execute(CommandArgs args) {
			String text = null;
			String target = null;
			Channel channel = null;
			QueryModel mpWindow = null;

			int tokens = args.getTokenCount();

			if (hasTarget && (tokens > 0)) {
				target = args.getToken(0);
				if (isChannelName(target)) {
					if (tokens > 1) text = args.getTokenRest(1);
				} else {
					target = null;
					text = args.getTokenRest(0);
				}
			} else if (tokens > 0) {
				text = args.getTokenRest(0);
			}

			if (target == null) {
				channel = args.getChannel();
				mpWindow = args.getQuery();
				if ((channel == null) && (mpWindow == null)) {
					reportChanQueryOnly(this, args);
					return 6;
				}
			}
			if (text == null) text = "";

			if (target != null) {
				sendEmote(target, text);
			} else if (channel != null) {
				sendChannelEmote(channel, text);
			} else if (mpWindow != null) {
				sendQueryMessage(mpWindow, text);
			}

			return 0;
		}
	}

	private final class ActShortCommand extends ActionCommand2 {

		public ActShortCommand() {
			super("ACT", false);
		}
	}

	/**
	 * Repeats the last command entered in the window of the caller.
	 */
	private final class RepeatAllCommand extends Command {

		public RepeatAllCommand() {
			super("!!");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last command entered in this window.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (searchLogFor(resultBuffer, args.owner, true)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	/**
	 * Repeats the last command entered.
	 */
	private final class RepeatCommand extends Command {

		public RepeatCommand() {
			super("!");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last command entered.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (findLogEntry(resultBuffer, true)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	/**
	 * Repeats the last line entered.
	 */
	private final class RepeatLineCommand extends Command {

		public RepeatLineCommand() {
			super("/");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last line entered.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (findLogEntry(resultBuffer, false)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	/**
	 * Repeats the last line entered in the window of the caller.
	 */
	private final class RepeatCommand2 extends Command {

		public RepeatCommand2() {
			super("");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last line entered in this window.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (searchLogFor(resultBuffer, args.owner, false)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	/* ---------------------------------- commands ----------------------------------- */

	private final class AutoOpCommand extends AutoCommand 
	{
		public AutoOpCommand() {
			super("");
		}

		public final String getListName(boolean first) {
			if (first) return "Auto op";
			return "auto op";
		}

		public final boolean isEnabled() {
			return settings.autoOpsUse;
		}

		public final void setEnabled(boolean enabled) {
			settings.autoOpsUse = enabled;
		}

		public final Vector getEntries() {
			return settings.autoOps;
		}

		public final AutoRule findEntry(String id) {
			return findAutoOp(id);
		}

		public final void addEntry(AutoRule mask) {
			addAutoOp((AutoOpList)mask);
		}

		public final void applyEntries(String params, Vector entries, boolean update) {
			applyAutoOps(params, entries, update);
		}
	}

	private final class AutoVoiceCommand extends AutoCommand {

		public AutoVoiceCommand() {
			super("AVOICE");
		}

		public final String getListName(boolean upperCase) {
			if (upperCase) return "Auto voice";
			return "auto voice";
		}

		public final boolean isEnabled() {
			return settings.autoVoicesUse;
		}

		public final void setEnabled(boolean enabled) {
			settings.autoVoicesUse = enabled;
		}

		public final Vector getEntries() {
			return settings.autoVoices;
		}

		public final AutoRule findEntry(String id) {
			return findAutoVoice(id);
		}

		public final void addEntry(AutoRule mask) {
			addAutoVoice((AutoVoiceMode)mask);
		}

		public final void applyEntries(String params, Vector entries, boolean update) {
			applyAutoVoices(params, entries, update);
		}
	}

	private final class ChannelCommand extends ChannelCommandBase {

		public ChannelCommand() {
			super(false);
		}
	}

	private final class ClearCommand extends Command {

		public ClearCommand() {
			super("CLEAR");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Clear this display.");
		}

		public final int execute(CommandArgs args) {
			Object owner = args.owner;
			ChatDocument document;
			if ((document = getSourceRouter(owner)) != null)    document.clear();
			return 0;
		}
	}

	private final class DnsCommand extends Command implements Command.RowSource {

		public DnsCommand() {
			super("DNS", 8);
			setRange(1, -1, false);
		}

		public final void fillParts(String[] params) {
			super.fillParts(params);
			params[1] = addUrl("[-ch] nick|IP|host");
			params[2] = connModeValue("Execute a DNS look-up.");
		}

		public final int countRows(int element) {
			return 2;
		}

		public final void fillRows(String[][] rows, int element) {
			rows[0][0] = "";
			rows[0][1] = null;
			rows[0][2] = connModeValue("Clear previous DNS look-ups.");
			rows[1][0] = "";
			rows[1][1] = null;
			rows[1][2] = connModeValue("The parameter is a host name.");
		}

		public final int execute(CommandArgs args) {
			int tokens = args.getTokenCount();

			boolean notify;
			if (notify = args.hasFlag('c')) {
				// drop earlier look-ups that still wait for a reply
				removeHandlers(this);
			}
			boolean usego = args.hasFlag('h');

			String[] inputs = new String[tokens];
			Object[] output      = new Object[tokens];
			int valid   = 0;
			for (int i = 0; i < tokens; i++) {
				String input = args.getToken(i);
				inputs[i] = input;
				if (usego || (input.indexOf('.') != -1)) {
					try {
						output[i] = InetAddress.getByName(input);
						valid++;
					} catch (Exception ex) {}
				}
			}

			// not all resolved: ask the server for the remaining nicks
			if (!usego && (valid != tokens)) {
				if (!isConnected()) {
					sendMessage(Lang.getStringOrEmpty(""), args);

					reportResults(inputs, output, args);

					return 5;
				}

				enqueueHandler(new UserhostHandler(inputs, output, args, 30000));

				return 0;
			}

			// all known?
			reportResults(inputs, output, args);

			return 0;
		}

		public final boolean accepts(ResponseHandler toq) {
			return toq instanceof UserhostHandler;
		}

		public final void reportResults(String[] nicks, Object[] inetAddress2s, CommandArgs args) {
			for (int i = 0; i < nicks.length; i++) {
				String s;
				Object o;
				if ((o = inetAddress2s[i]) == null) {
					s = Lang.getStringOrEmpty("irc.cmd.dnsErrNick");
					sendMessage((nicks[i] + ": " + s), args);
				} else if (o instanceof InetAddress) {
					sendMessageCommand((nicks[i] + ": " + (InetAddress)o), args);
				} else {
					s = HostMask2.hostOf((String)o);
					try {
						InetAddress address = InetAddress.getByName(s);
						sendMessageCommand((nicks[i] + ": " + address), args);
					} catch (Exception ex) {
						sendMessageCommand((nicks[i] + ": " + s), args);
					}
				}
			}

			if (scriptEngine.hasDnsListeners()) {
				scriptEngine.fireDnsResult(IrcSession.this, nicks, inetAddress2s);
			}
		}
	}

	public final class ExceptListEntry extends ListHandler {

		public ExceptListEntry(String listName, int replies) {
			super(listName, replies);
		}

		public final boolean accepts(int reply, Object param) {
			if ((reply != 348) && (reply != 349)) return false;
			return super.accepts(reply, param);
		}

		public final boolean isEndReply(int reply) {
			// 349 :End channel Exception List
			return (reply == 349);
		}

		public final DefaultListModel createModel() {
			final Channel channel;
			if ((channel = findChannel(listName)) != null) {
				return channel.getExceptList();
			}

			return new DefaultListModel();
		}

		public final void populate(String param, DefaultListModel exceptList) {
			notifyListUpdate(param, exceptList);
		}
	}

	public final class ChannelUserList extends ListHandler {

		public ChannelUserList(String listName, int channelMsgs) {
			super(listName, channelMsgs);
		}

		public final boolean accepts(int reply, Object param) {
			if ((reply != 346) && (reply != 347)) return false;
			return super.accepts(reply, param);
		}

		public final boolean isEndReply(int reply) {
			// 347 :End channel I-List
			return (reply == 347);
		}

		public final DefaultListModel createModel() {
			final Channel channel;
			if ((channel = findChannel(listName)) != null) {
				return channel.getInviteList();
			}

			return new DefaultListModel();
		}

		public final void populate(String param, DefaultListModel inviteList) {
			notifyMaskList(param, inviteList);
		}
	}

	private final class InviteCommand extends Command {

		public InviteCommand() {
			super("INVITE", 1);
			setRange(1, 2, false);
		}

		public final void fillParts(String[] p) {
			super.fillParts(p);
			p[1] = addUrl("nick [channel]");
			p[2] = connModeValue("Invite a user to a channel.");
		}

		public final int execute(CommandArgs args) {
			String nick = args.getToken(0);

			if (args.getTokenCount() == 2) {
				String chan = args.getToken(1);
				sendLine(("INVITE " + nick + " " + chan), 0);
			} else {
				final Channel channel;
				if ((channel = args.getChannel()) == null) {
					sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
					return 8;
				}

				sendLine(("INVITE " + nick + " " + channel.name), 0);
			}

			return 0;
		}
	}

	private final class NamesCommand extends Command {

		public NamesCommand() {
			super("NAMES", 1);
			setRange(0, 1, false);
		}

		public final void fillParts(String[] params) {
			super.fillParts(params);
			params[1] = addUrl("[#channel]");
			params[2] = connModeValue("List users in a channel.");
		}

		public final int execute(CommandArgs args) {
			String channelNames = null;

			if (args.getTokenCount() == 1) {
				channelNames = args.getToken(0);
			} else {
				final Channel channel;
				if ((channel = args.getChannel()) != null) channelNames = channel.name;
			}

			if (channelNames == null) {
				reportChannelOnly(this, args);
				return 6;
			}

			sendLine("NAMES " + channelNames, 0);
			return 0;
		}
	}

	private final class RemoveKeysCommand extends Command {

		public RemoveKeysCommand() {
			super("REMOVEKEYS", 1);
		}

		public final void fillParts(String[] params) {
			super.fillParts(params);
			params[2] = connModeValue("Remove all Blowfish keys.");
		}

		public final int execute(CommandArgs args) {
			if (!authenticate(args)) return 0;

			removeAllKeys();
			sendNoticeWithLevel(wrapRaw(Lang.getStringOrEmpty("irc.blowfish.remAll")), args, 56);
			return 0;
		}
	}

	private final class ShowQuitCommentCommand extends Command {

		public ShowQuitCommentCommand() {
			super("SHOWQUITCOMMENT");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Show the comment sent on quit.");
		}

		public final int execute(CommandArgs args) {
			sendMessageCommand("", args);
			return 0;
		}
	}

	private final class StyleDemoCommand extends Command {

		public StyleDemoCommand() {
			super("STYLEDEMO");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Display some formatted text with supported CBIRC features.");
		}

		public final int execute(CommandArgs args) {
			dispatchMessage(new TextMessage(), args.listener);
			return 0;
		}
	}

	private class UserLevelCommand extends Command implements Command.RowSource {

		private boolean guser;

		public UserLevelCommand() {
			this(false);
		}

		public UserLevelCommand(boolean guser) {
			super((guser) ? "GUSER" : "AUSER", 8);
			this.guser = guser;
			setRange(2, -1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl((guser) ? "" : "");
			args[2] = connModeValue("Add a user level for script event handling.");
		}

		public final int countRows(int element) {
			return 1;
		}

		public final void fillRows(String[][] rows, int element) {
			rows[0][0] = "";
			rows[0][1] = null;
			rows[0][2] = connModeValue("Append an additional level.");
		}

		public final int execute(CommandArgs args) {
			int tokens = args.getTokenCount();

			boolean ignoreCoverage = args.hasFlag('a');

			String event = args.getToken(0);

			String userLevel;
			String command = null;
			if (guser) {
				userLevel = args.getToken(1);
				final String hostMask = accessList.getMask(userLevel);
				String levelStr = (tokens > 2) ? args.getToken(2) : null;

				boolean ok = false;
				int level = -1;
				if (levelStr != null) {
					try {
						level = Integer.parseInt(levelStr);
						ok = true;
					} catch (Exception ex) {}

					if (!ok) {
						command = args.getTokenRest(2);
					} else if (tokens > 3) {
						command = args.getTokenRest(3);
					}
				}
				if (!ok) level = 6;

				if (hostMask == null) {
					if (!isConnected()) {
						// the host mask has to be asked from the server
						sendMessage(Lang.getStringOrEmpty(""), args);
							return 5;
					}

					enqueueHandler(new UserhostHandler(userLevel, args, 30000, ignoreCoverage, event, command));
					return 0;
				}

				userLevel = HostMask2.formatMask(hostMask, level);
				if (userLevel == null) {
					sendMessage(Lang.getStringOrEmpty("irc.errType"), args);
					return 8;
				}
			} else {
				userLevel = args.getToken(1);
				if (tokens > 2) command = args.getTokenRest(2);
			}

			return scriptEngine.addUserLevel(IrcSession.this, args, ignoreCoverage, event, userLevel, command);
		}

		public final void runScript(String identifier, boolean plural, String command,
													String subject, CommandArgs args) {
			scriptEngine.addUserLevel(IrcSession.this, args, plural, command, identifier, subject);
		}
	}

	private class HelpCommand extends Command {

		public HelpCommand() {
			super("?");
		}

		public HelpCommand(String command) {
			super(command);
		}

		public void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Displays all supported commands.");
		}

		public int execute(CommandArgs args) {
			String description = Lang.getEscapedString("irc.cmd.helpTitle") + ":";
			sendMessageCommand(wrapRaw(description), args);
			sendMessageCommand("", args);
			for (int i = 0; i < commands.size(); i++) {
				Command cmd = (Command)commands.elementAt(i);
				runCommand(cmd, args);
			}

			return 0;
		}
	}

}//class
