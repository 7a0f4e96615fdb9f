package app.irc;

import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.MutableBoolean;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.JFrame;

public final class IrcSession
implements Runnable, ActionListener
{
	private long lastActivity3;
	private Vector channelList2;
	private Object lock = new Object();
	private long lastActivity4 = -1L;
	private Hashtable keys = null;
	private Vector pending = null;
	public ConnectionConfig settings;
	public ScriptEngine scriptEngine;
	public String networkName;
	public String encoding;
	public String server2;
	public String label = Channel.modeGroups[3];
	public Hashtable userModes = new Hashtable();
	private static Vector instances;
	public IrcDocument window;
	public Hashtable activeTasks = null;
	public Object clientInfo = null;
	private SocketConnector connection = null;
	public IrcServer currentServer = null;
	private boolean connected;
	private PrintWriter logWriter = null;
	private Vector commands;
	private final class ServerCommand extends Command
	{
		public ServerCommand() {
			super("SERVER");
			setRange(0, 3, true);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax("[address [port] [password]]");
			parts[2] = formatDescription("Reconnect to the previous server or connect to a new server.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			int tokenCount = args.getTokenCount();
			if (tokenCount == 0) {
				if (IrcSession.this.isConnected()) {
					IrcSession.this.connectToServerEntry(IrcSession.this.currentServer);
				} else {
					Server entry = IrcSession.this.settings.server;
					if (entry == null) {
						IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.serverErrHost"), args);
						return 8;
					}
					IrcSession.this.connectToRequest(entry);
				}
			} else {
				String address = args.getToken(0);
				int port = -1;
				String fallbackPassword = null;
				if (tokenCount > 1) {
					try {
						port = Integer.parseInt(args.getToken(1));
					} catch (Exception exn1) {
						// a second token that is no port is taken as the password
						fallbackPassword = args.getToken(1);
						if (tokenCount != 2) {
							IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.serverErrPort"), args);
							return 8;
						}
					}
					if (tokenCount > 2)
						fallbackPassword = args.getToken(2);
				}
				if (port != -1) {
					if (fallbackPassword != null)
						IrcSession.this.connectWithPassword(address, port, fallbackPassword);
					else
						IrcSession.this.connectHostPort(address, port);
				} else if (fallbackPassword != null)
					IrcSession.this.connectHostPassword(address, fallbackPassword);
				else
					IrcSession.this.connectHost(address);
			}
			return 0;
		}
	}
	
	private final class SetVariableCommand extends Command
	implements Command.RowSource
	{
		public SetVariableCommand() {
			super("SET", 8);
			setRange(1, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax("%variable [-znuN] [value]");
			parts[2] = formatDescription("Set a variable.");
		}
		
		@Override
		public final int countRows(int rows) {
			return 3;
		}
		
		@Override
		public final void fillRows(String[][] parts, int row) {
			parts[0][0] = "";
			parts[0][1] = null;
			parts[0][2] = formatDescription("Decrease the variable after each call until its value is zero.");
			parts[1][0] = "";
			parts[1][1] = null;
			parts[1][2] = formatDescription("Force a plain text variable.");
			parts[2][0] = "";
			parts[2][1] = formatSyntax("lifetime");
			parts[2][2] = formatDescription("Lifetime of the variable in seconds.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String name = args.getToken(0);
			String value = null;
			if (args.getTokenCount() > 1)
				value = args.getTokenRest(1);
			int type = 0;
			if (args.hasFlag('z'))
				type = 1;
			if (args.hasFlag('n'))
				type |= 4;
			long lifeTime = args.getFlagValue('u', -1);
			if (lifeTime != 0L) {
				long finishTime = 0L;
				if (lifeTime > 0L) {
					type |= 8;
					finishTime = System.currentTimeMillis() + lifeTime * 1000L;
				}
				String errMsg
				= IrcSession.this.scriptEngine.setVariable(args.data, name, value, type, finishTime);
				if (errMsg != null) {
					IrcSession.this.sendMessage(Lang.formatTwo("irc.cmd.setErr", name, errMsg), args);
					return 1;
				}
			}
			return 0;
		}
	}
	
	private class SetKeyCommand extends Command
	{
		private boolean channel;
		
		public SetKeyCommand(boolean isChannel) {
			super(isChannel ? "SETNAMEKEY" : "SETKEY", 1);
			channel = isChannel;
			if (isChannel)
				setRange(1, -1, false);
			else
				setMode(1, true);
		}
		
		public SetKeyCommand() {
			this(false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax(((channel ? "#channel|user" : "")) + "[key]");
			parts[2] = formatDescription("Set the Blowfish key for " + (channel ? "" : "the current") + " channel, query or DCC chat.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String target = null;
			if (channel)
				target = args.getToken(0);
			else {
				Object source = args.owner;
				target = IrcSession.this.getSourceName(source);
				if (source == null || target == null) {
					IrcSession.this.reportChanQueryDccOnly(this, args);
					return 10;
				}
			}
			if (!IrcSession.this.authenticate(args))
				return 0;
			String key = null;
			if (channel) {
				if (args.getTokenCount() > 1 &&
				(key = args.getTokenRest(1).trim()).length() == 0)
					key = null;
			} else
				key = args.getText();
			if (key == null || key.length() == 0) {
				String text = Lang.getStringOrEmpty("irc.blowfish.askKey");
				String title = Lang.getDecodedString("irc.blowfish.askKeyTitle");
				if ((key = IrcSession.this.formatMessage(text, title, "", args.owner, false)) == null || key.length() == 0)
					return 0;
			}
			if (IrcSession.this.setKey(target, key))
				IrcSession.this.sendNoticeWithLevel(Lang.formatOne("irc.blowfish.keySet", target), args, 56);
			else
				IrcSession.this.sendMessage(Lang.formatOne("irc.blowfish.errKey", target), args);
			return 0;
		}
	}
	
	private final class SetNameKeyCommand extends SetKeyCommand
	{
		public SetNameKeyCommand() {
			super(true);
		}
	}
	
	private final class StopCommand extends Command
	{
		public StopCommand() {
			super("STOP");
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[2] = formatDescription("Stop all running scripts.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			IrcSession.this.scriptEngine.stop();
			return 0;
		}
	}
	
	private final class StyleDemoCommand extends Command
	{
		public StyleDemoCommand() {
			super("STYLEDEMO");
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[2] = formatDescription("Display some formatted text with supported CBIRC features.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			IrcSession.this.showDemo(new TextMessage(), args.listener);
			return 0;
		}
	}
	
	private final class TimeCommand extends Command
	{
		public TimeCommand() {
			super("TIME");
			setMode(1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[2] = formatDescription("Display the time on the IRC server.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String serverName;
			if ((serverName = args.getText()) == null)
				IrcSession.this.sendLine("TIME", 0);
			else
				IrcSession.this.sendLine("TIME " + serverName, 0);
			return 0;
		}
	}
	
	private final class TimerCommand extends Command
	implements Command.RowSource
	{
		public TimerCommand() {
			super("TIMER", 4);
			setRange(0, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			new StringBuffer().append(displayName).append(formatArgument("[name]")).toString();
			parts[0] = usageLine();
			parts[1] = formatSyntax("[-omh] [time] count interval command [| command]");
			parts[2] = formatDescription("Add a new timer.");
		}
		
		@Override
		public final Vector getVariants() {
			Vector names = new Vector();
			String[] nameArray = { "", "Execute, pause or resume the matching timers.", "off", "Remove all matching timers." };
			for (int i = 0; i < nameArray.length; i += 2) {
				new StringBuffer().append(displayName).append(formatArgument("[name]")).toString();
				names.addElement(usageLine());
				names.addElement(formatSyntax(nameArray[i]));
				names.addElement(formatDescription(nameArray[i + 1]));
			}
			return names;
		}
		
		@Override
		public final int countRows(int group) {
			switch (group) {
			case -1:
				return 3;
			case 0:
				return 3;
			default:
				return 0;
			}
		}
		
		@Override
		public final void fillRows(String[][] parts, int group) {
			switch (group) {
			case -1:
				parts[0][0] = "";
				parts[0][1] = null;
				parts[0][2] = formatDescription("Start an offline timer.");
				parts[1][0] = "";
				parts[1][1] = null;
				parts[1][2] = formatDescription("Time in milliseconds.");
				parts[2][0] = "";
				parts[2][1] = null;
				parts[2][2]
				= formatDescription("High resolution timer in milliseconds.");
				break;
			case 0:
				parts[0][0] = "";
				parts[0][1] = null;
				parts[0][2] = formatDescription("Execute the timer event.");
				parts[1][0] = "";
				parts[1][1] = null;
				parts[1][2] = formatDescription("Pause the timer.");
				parts[2][0] = "";
				parts[2][1] = null;
				parts[2][2] = formatDescription("Resume the timer.");
			}
		}
		
		@Override
		public final int execute(CommandArgs args) {
			return executeTimer(args, null);
		}
		
		public final int executeTimer(CommandArgs args, String name) {
			int length = args.getTokenCount();
			boolean wildcard = ScriptEngine.isWildcard(name);
			boolean execute = args.hasFlag('e');
			boolean pause = args.hasFlag('p');
			boolean resume = args.hasFlag('r');
			int found;
			int hour;
			int minute;
			int count;
			int interval;
			String commands;
			int ref;
			if (execute || pause || resume) {
				if (length != 0) {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
					return 8;
				}
				if (execute) {
					IrcSession.this.applyToTimers(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							task.execute();
							return true;
						}
					});
				} else if (pause) {
					IrcSession.this.applyToTimers(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							task.cancel();
							return true;
						}
					});
				} else if (resume) {
					IrcSession.this.applyToTimers(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							task.restart();
							return true;
						}
					});
				}
				return 0;
			}
			if (length == 1) {
				String arg;
				if ((arg = args.getToken(0)).equalsIgnoreCase("off")) {
					Vector timers = new Vector();
					found = IrcSession.this.collectTimers(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							((Vector)userData).addElement(task);
							return true;
						}
					}, timers);
					for (int i = 0; i < timers.size(); i++)
						((ScheduledTask)timers.elementAt(i)).stop(true);
					IrcSession.this.sendMessageCommand(Lang.formatInteger("irc.cmd.timerStopped2", new Integer(found)), args);
				} else {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
					return 8;
				}
			} else if (length == 0) {
				TreeMap timers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
				found = IrcSession.this.collectTimers(name, wildcard, new TaskMatcher() {
					@Override
					public boolean accept(ScheduledTask task, Object userData) {
						((TreeMap)userData).put(task.taskName, task);
						return true;
					}
				}, timers);
				if (found > 0) {
					IrcSession.this.sendMessageCommand(wrapRaw(Lang.getStringOrEmpty("irc.cmd.timerList")), args);
					for (Iterator iter = timers.values().iterator(); iter.hasNext();) {
						ScheduledTask task = (ScheduledTask)iter.next();
						IrcSession.this.sendMessageCommand(" " + task.taskName, args);
					}
				}
			} else {
				hour = -1;
				minute = -1;
				commands = null;
				try {
					if (wildcard)
						throw new Exception();
					ref = 0;
					String value = args.getToken(ref);
					// an optional leading time is given as two numbers joined by a colon
					int n = value.indexOf(':');
					if (n != -1) {
						hour = Integer.parseInt(value.substring(0, n));
						minute = Integer.parseInt(value.substring(n + 1));
						ref++;
						value = args.getToken(ref);
						if (ref >= length)
							throw new Exception();
					}
					count = Integer.parseInt(value);
					ref++;
					if (ref >= length)
						throw new Exception();
					interval = Integer.parseInt(args.getToken(ref));
					if (interval < 0)
						throw new Exception();
					ref++;
					if (ref < length)
						commands = args.getTokenRest(ref);
				} catch (Exception exn) {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
					return 8;
				}
				boolean active = IrcSession.this.isConnected() && !args.hasFlag('o');
				// the interval is given in seconds unless -m or -h asks for milliseconds
				boolean milliseconds = args.hasFlag('m') || args.hasFlag('h');
				if (!milliseconds)
					interval *= 1000;
				if (name != null && IrcSession.this.timerExists(name))
					IrcSession.this.sendMessageCommand(Lang.formatOne("irc.cmd.timerStopped", name), args);
				if (name == null)
					name = IrcSession.this.nextTimerName();
				Object data = args.data;
				IrcSession.this.startTimer(new ScheduledTask(name, hour, minute, count, interval, commands, IrcSession.this.scriptEngine, active, ScriptEngine.contextOf(data)));
				IrcSession.this.sendMessageCommand(Lang.formatOne("irc.cmd.timerStarted", name), args);
				ScriptEngine.logEvent(data, "timer", (Object) name);
			}
			return 0;
		}
	}
	
	private final class AutoSetCommand extends CalcCommand
	{
		public AutoSetCommand() {
			super(true);
		}
	}
	
	private final class GlobalTopicCommand extends TopicCommand
	{
		public GlobalTopicCommand() {
			super(true, false);
		}
	}
	
	private final class AutoOpCommand extends AutoCommand
	{
		public AutoOpCommand() {
			super("");
		}
		
		@Override
		public final String getTextOrEmpty(boolean capitalized) {
			return capitalized ? "Auto op" : "auto op";
		}
		
		@Override
		public final boolean isEnabled() {
			return IrcSession.this.settings.autoOpsUse;
		}
		
		@Override
		public final void setEnabled(boolean enabled) {
			IrcSession.this.settings.autoOpsUse = enabled;
		}
		
		@Override
		public final Vector getEntries() {
			return IrcSession.this.settings.autoOps;
		}
		
		@Override
		public final AutoRule findEntry(String id) {
			return IrcSession.this.findAutoEntry(id);
		}
		
		@Override
		public final void addEntry(AutoRule entry) {
			IrcSession.this.addOpEntry((OpEntry)entry);
		}
		
		@Override
		public final void applyEntries
		(String id, Vector entries, boolean removeBelow) {
			IrcSession.this.applyOpEntries(id, entries, removeBelow);
		}
	}
	
	private final class ChannelCommand extends BanCommand
	{
		public ChannelCommand() {
			super(false);
		}
	}
	
	private final class QuietCommand extends CtcpRequestCommand
	{
		public QuietCommand() {
			super(false);
		}
	}
	
	private final class InviteCommand extends Command
	{
		public InviteCommand() {
			super("INVITE", 1);
			setRange(1, 2, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax("nick [channel]");
			parts[2] = formatDescription("Invite a user to a channel.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String nickname = args.getToken(0);
			if (args.getTokenCount() == 2) {
				String channelName = args.getToken(1);
				IrcSession.this.sendLine("INVITE " + nickname + " " + channelName, 0);
			} else {
				Channel channel;
				if ((channel = args.getChannel()) == null) {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
					return 8;
				}
				IrcSession.this.sendLine("INVITE " + nickname + " " + channel.name, 0);
			}
			return 0;
		}
	}
	
	private class TopicCommand extends Command
	{
		private boolean global;
		private boolean encrypted;
		
		public TopicCommand(boolean global, boolean encrypted) {
			super(global ? "GTOPIC" : encrypted ? "ETOPIC" : "TOPIC", 1);
			this.global = global;
			this.encrypted = encrypted;
			setRange(0, -1, false);
		}
		
		public TopicCommand() {
			this(false, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax(global ? "[#channel] [text]" : "[#channel] text");
			parts[2] = formatDescription("Change the " + (encrypted ? "encrypted " : "") + "topic of a channel.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			int length = args.getTokenCount();
			String channelName = null;
			String value = null;
			if (length > 0) {
				channelName = args.getToken(0);
				if (!IrcSession.this.isChannelName(channelName)) {
					channelName = null;
					if (length > 0)
						value = args.getTokenRest(0);
				} else if (length > 1)
					value = args.getTokenRest(1);
			}
			if (channelName == null) {
				Channel channel;
				if ((channel = args.getChannel()) == null) {
					IrcSession.this.reportChannelOnly(this, args);
					return 6;
				}
				channelName = channel.name;
			}
			if (global) {
				Channel channel = IrcSession.this.findChannel(channelName);
				String key = IrcSession.this.getKey(channelName);
				IrcSession.this.editTopic(channel, channelName, value, key != null);
			} else {
				if (value == null)
					IrcSession.this.sendLine("TOPIC " + channelName, 0);
				else
					IrcSession.this.setTopic(channelName, value, encrypted ? 2 : 1);
			}
			return 0;
		}
	}
	
	private final class ToggleKeyCommand extends Command
	{
		public ToggleKeyCommand() {
			super("TOGGLEKEY", 1);
			setRange(0, 1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax("[#channel|user]");
			parts[2] = formatDescription("Toggle a Blowfish key.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			if (!IrcSession.this.authenticate(args))
				return 0;
			int length = args.getTokenCount();
			String target;
			if (length > 0)
				target = args.getToken(0);
			else {
				Object source = args.owner;
				target = IrcSession.this.getSourceName(source);
				if (source == null || target == null) {
					IrcSession.this.reportChanQueryDccOnly(this, args);
					return 10;
				}
			}
			MutableBoolean out = new MutableBoolean();
			if (!IrcSession.this.applyKeyOptions(target, out))
				IrcSession.this.sendMessage(Lang.formatOne("irc.blowfish.errNoKey", target), args);
			else
				IrcSession.this.sendNoticeWithLevel(Lang.formatOne(out.value ? "irc.blowfish.enableKey" : "irc.blowfish.disableKey", target), args, 56);
			return 0;
		}
	}
	
	private final class TitlebarCommand extends Command
	{
		public TitlebarCommand() {
			super("TITLEBAR");
			setRange(0, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax("[@window] text");
			parts[2] = formatDescription("Set main window title.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			int length = args.getTokenCount();
			String targetName = null;
			String value = null;
			if (length > 0) {
				targetName = args.getToken(0);
				if (!ScriptEngine.isWindowName(targetName)) {
					targetName = null;
					if (length > 0)
						value = args.getTokenRest(0);
				} else if (length > 1)
					value = args.getTokenRest(1);
			}
			Object result;
			if (targetName != null) {
				JFrame frame;
				if ((frame = ScriptEngine.findFrame()) == null) {
					IrcSession.this.sendMessage(Lang.formatOne("irc.cmd.titlebarErrWin", targetName), args);
					return 1;
				}
			} else if ((result
			= IrcSession.this.queryObject((Object) null, 4, (Object) value)) == null) {
				IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.titlebarErr"), args);
				return 1;
			}
			return 0;
		}
	}
	
	private final class ShowQuitCommentCommand extends Command
	{
		public ShowQuitCommentCommand() {
			super("SHOWQUITCOMMENT");
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[2] = formatDescription("Show the comment sent on quit.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			IrcSession.this.sendMessageCommand("", args);
			return 0;
		}
	}
	
	private final class SignalCommand extends Command
	{
		public SignalCommand() {
			super("SIGNAL");
			setRange(1, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = formatSyntax("name [parameters]");
			parts[2] = formatDescription("Fire a script event signal.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String name = args.getToken(0);
			String data = null;
			if (args.getTokenCount() > 1)
				data = args.getTokenRest(1);
			if (IrcSession.this.scriptEngine.isRunning())
				IrcSession.this.scriptEngine
				.raiseSignal(IrcSession.this, args.owner, args.listener, name, data);
			return 0;
		}
	}
	
	private interface TaskMatcher {
		boolean accept(ScheduledTask task, Object userData);
	}
}
