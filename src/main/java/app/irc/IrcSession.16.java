package app.irc;

import app.Log;
import app.debug.Diagnostics;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;

/**
 * A connection to one IRC server, together with the commands that act on it.
 */
public final class IrcSession implements Runnable, ActionListener {

   public IrcSettings settings;
   /** The engine to generate scripting events */
   public ScriptEngine scriptEngine;

   /** The current nick the session is using */
   public String nick;
   public String host;
   public String serverName;
   public Vector entries;
   private String altNick = Channel.modeGroups[1];
   public String label = Channel.modeGroups[3];
   public Hashtable userModes = new Hashtable();

   private static Vector instances;

   private Vector notifyList = null;

   private long lastActivity = -1L;

   private SocketConnector connection = null;
   public IrcServer currentServer = null;

   public int selectedIndex = -1;

   private long lastActivity3;

   private static InetAddress localAddress = null;

   private Vector channelList2;
   private Vector dccTransfers = null;

   private Object lock = new Object();
   private Object stateLock = new Object();

	private final class ForcedFlags extends DefaultFlags {
		public ForcedFlags() {
			super(true);
		}
	}

   private final class AutoOpCommand extends AutoOpList2 {
      public AutoOpCommand() {
         super("AOP");
      }

      /**
       * c selects the capitalised form for the start of a sentence.
       */
      public final String getTextOrEmpty(boolean c) {
         return c ? "Auto op" : "auto op";
      }

      public final boolean isEnabled() {
         return IrcSession.this.settings.autoOpsUse;
      }

      public final void setEnabled(boolean flag) {
         IrcSession.this.settings.autoOpsUse = flag;
      }

      /**
       * This returns the settings vector itself, so changes made through it change the stored
       * auto-op list.
       */
      public final Vector getEntries() {
         return IrcSession.this.settings.autoOps;
      }

      public final AutoRule findEntry(String p1) {
         return IrcSession.this.findAutoEntry(p1);
      }

      public final void addEntry(AutoRule entry) {
         IrcSession.this.addAutoOp((AutoOpList)entry);
      }

      public final void applyEntries(String channel, Vector entries, boolean b) {
         IrcSession.this.applyAutoEntries(channel, entries, b);
      }
   }

	private final class AutoSetCommand extends CalcCommand {
		public AutoSetCommand() {
			super(true);
		}
	}

	private final class InviteCommand extends Command {
		public InviteCommand() {
			super("INVITE", 1);
			setRange(1, 2, false);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("nick [channel]");
   		parts[2] = connModeValue("Invite a user to a channel.");
      }

      /**
       * With two tokens the second one is the channel. With one token the channel of the current
       * window is used, and without such a window the command fails with 8.
       */
      public final int execute(CommandArgs p1) {
         String s = p1.unknownMsgIndexOf(0);
         if(p1.getTokenCount() == 2) {
	  	   sendLine("INVITE " + s + " " + p1.unknownMsgIndexOf(1), 0);
         } else {
            Channel chan = p1.getCeObject();
            if (chan == null) {
  		         sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), p1);
	            return 8;
            }
	  	   sendLine("INVITE " + s + " " + chan.name, 0);
         }
         return 0;
      }
	}

   static class ModeEntry {
      public char key;
      public String name;
      public Vector values;
      public Character boxedKey;
      /**
       * The boxed key is made once so that lookups can reuse it without boxing again.
       */
      public ModeEntry(char k, String n) {
         key = k;
         name = n;
         boxedKey = new Character(key);
      }

      /**
       * values stays null until the first value is added, so hasValues means at least one addValue
       * call has been made.
       */
      public final void addValue(String v) {
         if (values == null) values = new Vector();
         values.addElement(v);
      }

      public final boolean hasValues() {
         return (values != null);
      }

   }

	public final class ChannelUserList extends ListHandler {

   public ChannelUserList(String channel, int timeout) {
      super(channel, timeout);
   }

   /**
    * Only the entry numeric 346 and the end numeric 347 are passed on to the base check; every
    * other reply is refused here.
    */
   public final boolean accepts(int reply, Object p2) {
   	if (reply != 346 && reply != 347) return false;
   	return super.accepts(reply, p2);
   }

   public final boolean isEndReply(int reply) {
   	return (reply == 347) ? true : false;
   }

   public final DefaultListModel createModel() {
      // A channel that is not found gets a fresh model that no channel holds, so its entries are
      // not kept with any channel.
      Channel chan = findChannel(listName);
      return (chan != null) ? chan.getInviteList() : new DefaultListModel();
   }

   public final void populate(String channel, DefaultListModel model) {
     notifyMaskList(channel, model);
  }

}

	public final class ExceptListEntry extends ListHandler {

   public ExceptListEntry(String channel, int timeout) {
      super(channel, timeout);
   }

   /**
    * Only 348 (entry) and 349 (end) are passed on to the base check.
    */
   public final boolean accepts(int reply, Object p2) {
   	if (reply != 348 && reply != 349) return false;
   	return super.accepts(reply, p2);
   }

   public final boolean isEndReply(int reply) {
   	return (reply == 349) ? true : false;
   }

   public final DefaultListModel createModel() {
      Channel chan = findChannel(listName);
      return (chan != null) ? chan.getExceptList() : new DefaultListModel();
   }

   public final void populate(String channel, DefaultListModel model) {
     notifyListUpdate(channel, model);
  }

}

   public final class BanListEntry extends ListHandler {
   public BanListEntry(String channel, int timeout) {
      super(channel, timeout);
   }

   /**
    * Only 367 (entry) and 368 (end) are passed on to the base check.
    */
   public final boolean accepts(int reply, Object p2) {
   	if (reply != 367 && reply != 368) return false;
   	return super.accepts(reply, p2);
   }

   public final boolean isEndReply(int reply) {
   	return (reply == 368) ? true : false;
   }

   public final DefaultListModel createModel() {
      Channel chan = findChannel(listName);
      return (chan != null) ? chan.getBanList() : new DefaultListModel();
   }

   public final void populate(String channel, DefaultListModel model) {
     notifyBanListChange(channel, model);
  }

}

	private final class InviteListCommand extends ListCommand {
		public InviteListCommand() {
			super("GINVITE", 346);
		}

   	public final String getListName() {
         return "invite list";
      }

   	public final char getDisplayOptionChars() {
 	      return 'I';
    	}

   	public final DefaultListModel getBanList(String p1) {
   		Channel chan = findChannel(p1);
   		return (chan != null && chan.hasInviteList()) ? chan.getInviteList() : null;
   	}

	public final ListHandler createEntry(String channel) {
         // All three list commands create their handlers with the same 30000 timeout.
         return new ChannelUserList(channel, 30000);
   	}

   	public final boolean acceptsEntry(String p1) {
         return allowMask(p1);
    	}

   	public final void saveList(DefaultListModel model, String channel) {
         notifyMaskList(channel, model);
      }

	}

	private final class ChannelCommand extends BanCommand {
		public ChannelCommand() {
			super(false);
		}
	}

	private final class BanListCommand extends ListCommand {
		public BanListCommand() {
			super("GBAN", 367);
		}

   	public final String getListName() {
         return "ban list";
      }

   	public final char getDisplayOptionChars() {
 	      return 'b';
    	}

   	public final DefaultListModel getBanList(String p1) {
   		Channel chan = findChannel(p1);
   		return (chan != null && chan.hasBanList()) ? chan.getBanList() : null;
   	}

   	public final ListHandler createEntry(String p1) {
   		return new BanListEntry(p1, 30000);
   	}

   	public final boolean acceptsEntry(String p1) {
         return allowCommand(p1);
    	}

      public final void saveList(DefaultListModel model, String channel) {
         notifyBanListChange(channel, model);
      }
	}

	private final class ExceptListCommand extends ListCommand {
		public ExceptListCommand() {
			super("GEXCEPT", 348);
		}

   	public final String getListName() {
         return "exception list";
      }

   	public final char getDisplayOptionChars() {
 	      return 'e';
    	}

   	public final DefaultListModel getBanList(String channel) {
   		Channel chan = findChannel(channel);
   		return (chan != null && chan.hasExceptList()) ? chan.getExceptList() : null;
   	}

   	public final ListHandler createEntry(String p1) {
   		return new ExceptListEntry(p1, 30000);
   	}

   	public final boolean acceptsEntry(String e) {
         return allowNick(e);
    	}

   	public final void saveList(DefaultListModel model, String channel) {
         notifyListUpdate(channel, model);
      }
	}

	private abstract class ListCommand extends Command {

   	private int modeValue;

   	public ListCommand(String name, int value) {
   		super(name, 1);
   		modeValue = value;
         setRange(0, 1, false);
   	}

   	public abstract String getListName();
   	public abstract char getDisplayOptionChars();

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[#channel]");
   		parts[2] = connModeValue("Manage the " + getListName() + " of a channel.");
      }

   	/** Creates the handler that collects the list from the server replies */
   	public abstract ListHandler createEntry(String p1);
   	/** Returns the list already received for the channel, or null */
   	public abstract DefaultListModel getBanList(String p1);
   	public abstract void saveList(DefaultListModel model, String channel);
   	public abstract boolean acceptsEntry(String p1);

      /**
       * Only one request per list type and channel is sent. A list that is already held is shown
       * from memory, and a second call made while a request is pending sends nothing.
       */
      public final int execute(CommandArgs args) {
         String chan;
         if(args.getTokenCount() > 0) {
            chan = args.unknownMsgIndexOf(0);
         }
         else {
            Channel channel = args.getCeObject();
            if(channel == null) {
               reportChannelOnly(this, args);
               return 6;
            }
            chan = channel.name;
         }
         String p1 = chan;
    	   // When acceptsEntry is true the command ends here with 0: it shows no list and sends no
    	   // MODE query.
    	   if (acceptsEntry(p1)) {
            return 0;
         }
    		DefaultListModel model = getBanList(p1);
    		if (model != null) {
    			saveList(model, p1);
    			return 0;
    		}

    		// The handler is built before the pending check, so it is dropped unused when a
    		// request for this channel is already queued.
    		ListHandler handler = createEntry(p1);
         // modeValue is the first reply numeric of the list (346, 367 or 348), which is the key
         // for finding a pending handler.
         ListHandler existing = (ListHandler)findHandler(modeValue, p1);
         // a request for this list is already pending
	      if (existing != null) {
            return 0;
         }
         // The handler must be queued before the MODE line goes out so that it is in place when
         // the server's list replies arrive.
         enqueueHandler(handler);
	  		sendLine("MODE " + chan + " +" + getDisplayOptionChars(), 0);

			return 0;
   	}

	}

	private final class WhoCommand2 extends ListCommand2 {
		public WhoCommand2() {
			super(true);
		}
	}

   private final class GcCommand extends Command {
      public GcCommand() {
         super("GC");
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = connModeValue("Run Java garbage collector.");
      }

      /**
       * The memory dump goes to standard output only when Log.verbose is set; the confirmation
       * message is always sent.
       */
      public final int execute(CommandArgs p1) {
         System.gc();
  	      if(Log.verbose) {
   			Diagnostics.dump(System.out);
         }
    		sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.gcDone"), p1);
         return 0;
   	}
	}

   // repeatedly joins and parts a channel, then collects garbage
   private final class GcTestCommand extends Command {
      public GcTestCommand() {
         super("GCTEST");
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = connModeValue("Run garbage collection checks.");
      }

      /**
       * The first collection clears older garbage, so the final dump mostly shows what is left
       * after ten join and part cycles on one channel. The dump is printed only in verbose mode.
       */
      public final int execute(CommandArgs p1) {
         System.gc();
         for (int i = 0; i < 10; i++) {
            joinChannelByName("#CBIRC");
            part("#CBIRC");
         }
         System.gc();
  	      if(Log.verbose) {
   			Diagnostics.dump(System.out);
         }
         return 0;
   	}

	}

	private final class DumpCommand extends Command {
		public DumpCommand() {
			super("DUMP");
		}
      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = connModeValue("Dump.");
      }

      public final int execute(CommandArgs args) {
			// Without a listener the command does nothing and still returns 0.
			IrcDocument doc = args.listener;
			if (doc != null) {
            doc.dump();
         }
			return 0;
		}
	}

   private final class DccSendCommand extends Command {
      public DccSendCommand() {
         super("FSEND");
         setRange(0, 1, false);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = addUrl("[on|off]");
         parts[2] = connModeValue("Set default DCC turbo send mode.");
      }

      /**
       * Without an argument the current mode is only reported. "on" and "off" are matched without
       * regard to case, and any other word fails with 8 and leaves the setting unchanged.
       */
      public final int execute(CommandArgs args) {
         boolean turbo = settings.defuseTurbo;
         if (args.getTokenCount() == 0) {
            String val = (turbo) ? "irc.enabled" : "irc.disabled";
       		String fsend = Lang.formatOne("irc.cmd.fSend", val);
       		sendMessageCommand(fsend, args);
      	} else {
            String p1 = args.unknownMsgIndexOf(0);
            if (p1.equalsIgnoreCase("on")) {
                settings.defuseTurbo = true;
            }
            else if(p1.equalsIgnoreCase("off")) {
               settings.defuseTurbo = false;
            }
            else {
        		sendMessage(Lang.formatOne("irc.errMode", p1), args);
         		return 8;
            }
      	}
         return 0;
      }
   }

   private class EchoCommand extends Command {
		private boolean encrypted;
		private boolean decrypted;
		public EchoCommand() {
			this(false, false);
		}

		/**
		 * The command name depends only on createEncrypted, so the decrypting variant is still
		 * registered as "ECHO".
		 */
		public EchoCommand(boolean createEncrypted, final boolean createDecrypted) {
         	super(createEncrypted ? "ENCRYPTECHO" : "ECHO");
			encrypted = createEncrypted;
			decrypted = createDecrypted;
         	setMode(1, false);
		}

      	public final void fillParts(String[] parts) {
         	super.fillParts(parts);
         	parts[1] = addUrl("text");
         	String s = "Display a";
         	if (encrypted) s += "n encrypted";
         	else if (decrypted) s += " decrypted";
         	parts[2] = connModeValue(s + " text in this window. Nothing is sent.");
      	}

      /**
       * If there is no source name, or if decrypting throws or gives null, the text is echoed
       * unchanged by the last step. Exceptions are swallowed on purpose so that the echo still
       * happens.
       */
      public final int execute(CommandArgs args) {
			String echoText = args.getTextOrEmpty(false);
			if (encrypted) {
				String key = getSourceName(args);
				if (key != null) {
					try {
						echoText = decryptMessage(key, echoText, 18, args);
						// Level 56 is the notice level used by all the key and encrypted-echo
						// output in this class.
						sendNoticeWithLevel(echoText, args, 56);
						return 0;
					}
					catch(Exception ex) {
					}
				}
			}
			else if (decrypted) {
				String key = getSourceName(args);
				if(key != null) {
					try {
						String newMsg = decryptIncoming(key, echoText);
						if(newMsg != null) {
							sendNoticeWithLevel(echoText, args, 56);
							return 0;
						}
					}
					catch(Exception ex) {
					}
				}
			}
			sendMessageCommand(echoText, args);
			return 0;
      	}
	}

	private class KeyToggleCommand extends Command {

	   boolean enable;

   	public KeyToggleCommand(boolean enableKey) {
   		super(enableKey ? "ENABLEKEY" : "DISABLEKEY", 1);
   		enable = enableKey;
         setRange(0, 1, false);
   	}

   	public KeyToggleCommand() {
   		this(false);
   	}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[#channel|user]");
         String s = (enable) ? "Enable" : "Disable";
   		parts[2] = connModeValue(s + " Blowfish key.");
      }

      /**
       * A failed authenticate ends the command with 0 and no message. Without an argument, the
       * target is the name of the window's owner, and both must be non-null or the command fails
       * with 10.
       */
      public final int execute(CommandArgs args) {
         if (!authenticate(args)) return 0;
         Object source = null;
         String target;
		   if(args.getTokenCount() > 0) {
            target = args.unknownMsgIndexOf(0);
         }
         else {
		   	source = args.owner;
			   target = getSourceName(source);
			   if(source == null || target == null) {
  				   reportChanQueryDccOnly(this, args);
				   return 10;
            }
         }
         // A missing key is reported to the user, but the command still returns 0.
         boolean found = renewKey(target, enable);
         if (!found) {
             sendMessage(Lang.formatOne("irc.blowfish.errNoKey", target), args);
             return 0;
		   }
			sendNoticeWithLevel(Lang.formatOne(enable ?
               "irc.blowfish.enableKey" : "irc.blowfish.disableKey", target), args, 56);
			return 0;
      }
   }

	private final class DisplayKeyCommand extends Command {
		public DisplayKeyCommand() {
			super("DISPLAYKEY", 1);
			setRange(0, 1, false);
		}

      	public final void fillParts(String[] parts) {
         	super.fillParts(parts);
   			parts[1] = addUrl("[#channel|user]");
   			parts[2] = connModeValue("Display Blowfish key.");
      	}

	   	/**
	   	 * The same rules apply here as for ENABLEKEY/DISABLEKEY: silent 0 on failed
	   	 * authentication, the owner's name as the default target, and 10 when there is none.
	   	 */
	   	public final int execute(CommandArgs args) {
			if (!authenticate(args)) return 0;
			String target;
			String key;
			if (args.getTokenCount() > 0) {
            	target = args.unknownMsgIndexOf(0);
        	} else {
		   		Object source = args.owner;
		   		target = getSourceName(source);
		   		if (source == null || target == null) {
                    reportChanQueryDccOnly(this, args);
                    return 10;
                }
         	}
         	key = getKey(target);
         	if (key == null) {
            	sendMessage(Lang.formatOne("irc.blowfish.errNoKey", target), args);
			} else {
		   		sendNoticeWithLevel(Lang.formatTwo("irc.blowfish.showKey", target, key), args, 56);
			}
			return 0;
   	}

	}

	private final class ChannelTab extends EchoCommand {
		public ChannelTab() {
			super(true, false);
		}
	}

   private final class MessageEncryptedCommand extends MessageCommand {
	  public MessageEncryptedCommand() {
		  super(true);
	  }
   }

	private final class NoticeEncryptedCommand extends NoticeCommand {
		public NoticeEncryptedCommand() {
			super(true);
		}
	}

	private final class SayEncryptedCommand extends SayCommand {
		public SayEncryptedCommand() {
			super("ETEXT", false, 4);
		}
	}

	private final class ChannelHelpCommand extends CommandBase2 {
		public ChannelHelpCommand() {
			super(false, true);
		}

	}

	private final class DisableCommand2 extends DisableCommand {
		public DisableCommand2() {
			super(false);
		}
	}

	private final class EnableKeyCommand extends KeyToggleCommand {
		public EnableKeyCommand() {
			super(true);
		}
	}

	private final class DisconnectCommand extends Command {
		public DisconnectCommand() {
			super("DISCONNECT", 1);
		}

		public final void fillParts(String[] parts) {
         		super.fillParts(parts);
   			parts[2] = connModeValue("Close the connect to this server.");
      	}

	   	public final int execute(CommandArgs args) {
	   		disconnectNow();
			return 0;
		}
	}

   private final class ExitCommand extends Command {
		public ExitCommand() {
			super("EXIT");
		}

		public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[2] = connModeValue("Exit CBIRC.");
      }

      public final int execute(CommandArgs p1) {
         notifyRefresh();
  	      return 0;
  	   }
	}

	private final class EventsCommand extends Command {
		public EventsCommand() {
			super("EVENTS");
			setRange(0, 1, false);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[on|off]");
   		parts[2] = connModeValue("Activate/deactivate script event handling.");
      }

      /**
       * With no argument the command only reports the current state; "on" and "off" are matched
       * without regard to case.
       */
      public final int execute(CommandArgs args) {
         if (args.getTokenCount() == 0) {
         	String msg = scriptEngine.enabled ? "irc.cmd.eventsOn" : "irc.cmd.eventsOff";
   			sendMessageCommand(Lang.getStringOrEmpty(msg), args);
      	   return 0;
      	}
         String p1 = args.unknownMsgIndexOf(0);
         if(p1.equalsIgnoreCase("on")) {
            scriptEngine.enable();
         }
         else if(p1.equalsIgnoreCase("off")) {
            scriptEngine.disable();
         }
         else {
         	sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
         	return 8;
         }
         return 0;
      }
   }

	private final class FloodCommand extends Command {
		public FloodCommand() {
			super("FLOOD");
			setRange(0, 3, false);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[messages time delay]");
   		parts[2] = connModeValue("Change the flood protection parameters ([time] = s, [delay] = ms).");
      }

      /**
       * Every given value is parsed and checked before any setting is written, so one bad value
       * leaves all settings unchanged. The message count and time must be above 0 and the delay at
       * least 0. For example, "FLOOD 5 10 500" sets maxMsgs 5, maxTime 10 and floodDelay 500, and
       * turns doDelay on.
       */
      public final int execute(CommandArgs args) {
         int tokens;
      	if((tokens = args.getTokenCount()) == 0) {
   			sendMessageCommand(currentSettings(), args);
      	}
         else {
         	int nw = -1;
         	int minutes = -1;
         	int d = -1;
         	if(tokens >= 1) {
	  	   		try {
			   	   nw = Integer.parseInt(args.unknownMsgIndexOf(0));
						// A value out of range and a value that is not a number both reach the
						// same catch and give the same message.
						if (nw <= 0) throw new Exception();
		   		}
         		catch(Exception  ex) {
	      	   	sendMessage(Lang.getStringOrEmpty("irc.cmd.floodErrNr"), args);
      		   	return 8;
            	}
         	}

  	   		try {
	   	      if(tokens >= 2) {
   	   		   minutes = Integer.parseInt(args.unknownMsgIndexOf(1));
						if (minutes <= 0) throw new Exception();
	   		   }
   		   }
	         catch (Exception ex) {
   	   	   sendMessage(Lang.getStringOrEmpty("irc.cmd.floodErrTime"), args);
      	   	return 8;
      		}

    		   try {
	      	   if(tokens >= 3) {
   	   	   	d = Integer.parseInt(args.unknownMsgIndexOf(2));
						if (d < 0) throw new Exception();
	   			}
   			}
	   		catch (Exception ex) {
   	   		sendMessage(Lang.getStringOrEmpty("irc.cmd.floodErrDelay"), args);
      	   	return 8;
      		}
      		if(tokens >= 1) settings.maxMsgs = nw;
      		if(tokens >= 2) settings.maxTime = minutes;
      		// Giving a delay always turns doDelay on; this command never turns it off again.
      		if(tokens >= 3) {
           		settings.doDelay = true;
        	  		settings.floodDelay = d;
      		}
  	    		sendMessageCommand(currentSettings(), args);
         }
	      return 0;
  	   }

      /**
       * The delay part is added only while doDelay is set.
       */
      private String currentSettings() {
			String result =  Lang.formatTwo("irc.cmd.flood", Integer.toString(settings.maxMsgs),
   		         Integer.toString(settings.maxTime));

   		if (settings.doDelay) {
				result += ", " + Lang.formatOne("irc.cmd.flood2", Integer.toString(settings.floodDelay));
			}
   		return result;
   	}
	}

	private final class FloodFlushCommand extends Command {
		public FloodFlushCommand() {
			super("FLUSH", 8);
			setMode(1,true);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = addUrl("[-lf] [levels]");
   		parts[2] = connModeValue("Remove unknown nicks with these levels (params: l = only remove levels, f = force to this connection).");
      }

      /**
       * The script engine decides the return code and reads the flags and levels itself.
       */
      public final int execute(CommandArgs p1) {
         return scriptEngine.flushUnknownNicks(IrcSession.this, p1);
      }
   }

	private final class FingerCommand extends Command {
		public FingerCommand() {
			super("FINGER", 1);
			setRange(0, 1, false);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = addUrl("[nick]");
   		parts[2] = connModeValue("Get CTCP finger information.");
      }

      public final int execute(CommandArgs p1) {
         String nick;
         // Without an argument the session's own current nick is queried.
         if(p1.getTokenCount() == 0) nick = IrcSession.this.nick;
         else nick = p1.unknownMsgIndexOf(0);
         sendAction(nick, "FINGER", false);
         return 0;
      }
	}

   private final class DLevelCommand extends Command {
      public DLevelCommand() {
         super("DLEVEL");
         setRange(0, 1, false);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[level]");
   		parts[2] = connModeValue("Set the default user level for script events.");
      }

      /**
       * A level that is not a number gives errExpNumber. A number that setDefaultLevel refuses
       * gives errWrongParam. Both return 8.
       */
      public final int execute(CommandArgs p1) {
         if (p1.getTokenCount() == 0) {
         	String level = Integer.toString(scriptEngine.getDefaultLevel());
  				sendMessageCommand(Lang.formatOne("irc.cmd.dLevel", level), p1);
  				return 0;
      	}
         String p2 = p1.unknownMsgIndexOf(0);
         try {
		   	int level = Integer.parseInt(p2);
		   	if(scriptEngine.setDefaultLevel(level)) return 0;
            sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), p1);
            return 8;
		   }
         catch (Exception ex) {
   	   	sendMessage(Lang.getStringOrEmpty("irc.errExpNumber"), p1);
		   	return 8;
		   }
   	}

   }

   private final class AccessEntry extends CommandBase2 {
    	public AccessEntry() {
      		super(true, false);
    	}
	}

}
