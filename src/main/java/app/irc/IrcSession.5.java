package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.MutableBoolean;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IrcSession implements Runnable, ActionListener {
   public WindowManager server;
   public ConnectionConfig settings;
   public ScriptEngine scriptEngine;
   private String lastMessage;
   public String nick;
   public IrcCollator ignoreList = new IrcCollator();
   public String host;
   public String networkName;
   public String encoding;
   public String server2;
   public Vector channels2;
   private char[] prefixChars = Channel.prefixModeChars;
   public char[] prefixChars2 = Channel.prefixSymbols;
   public String chanTypes = "#&+!";
   public int accessLevel = 9;
   private String defaultPrefix = Channel.modeGroups[0];
   private String alternateNick = Channel.modeGroups[1];
   private String commandLabel = Channel.modeGroups[2];
   public String label = Channel.modeGroups[3];
   public AccessList accessList;
   public Hashtable userModes = new Hashtable();
   private static Hashtable commandTable;
   private static Vector instances;
   public ChatDocument activeTarget;
   private Vector errorCodes = null;
   private boolean welcomed = false;
   private Vector channelList = null;
   private int retryCount = 4;
   private Vector listeners = null;
   private SocketConnector connection = null;
   private boolean connected;
   public int selectedIndex = -1;
   private BufferedReader reader = null;
   private PrintWriter logWriter = null;
   private Thread readerThread = null;
   private long lastActivity3;
   private long idleSince;
   private String gatewayHost = null;
   private InetAddress gatewayAddress = null;
   private static InetAddress localAddress = null;
   private Vector channelList3;
   private Vector channelList2;
   private Vector handlers;
   private Hashtable channels = null;
   private Object lock = new Object();
   private String channelName = null;
   private long lastActivity4 = -1L;
   private Hashtable keys = null;
   private Vector pending = null;
   private Object stateLock = new Object();
   private Hashtable aliasMap = new Hashtable();

   private void processLine(HostMask2 line) {
      String command;
      if((command = line.command) == null) {
         if(Log.verbose) {
            Log.log("Empty IRC command!");
         }
         return;
      }

      String raw = line.raw;
      int code;
      if((code = line.getNumericCode()) != -1) {
         Message result = null;
         MutableBoolean hookResult = null;
         boolean handled = false;
         if(this.scriptEngine.isActive()) {
            hookResult = new MutableBoolean(false);
            this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, true);
            if(hookResult.value) {
               handled = true;
            }
         }

         // numeric error replies
         boolean isError = true;
         switch(code) {
         case 401: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new NickErrorMessage(code, raw, this, target, text);
            break;
         }
         case 402:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 403:
         case 404:
         case 405: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 406: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new NickErrorMessage(code, raw, this, target, text);
            break;
         }
         case 407:
         case 408:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 409:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 410:
         case 411:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 412:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 413:
         case 414:
         case 415:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 416:
            if(this.skipNumeric(code, line)) {
               return;
            }
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 420:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 421:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 422:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 423:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 424:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 425:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 426:
         case 427:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(3), line.getTrailing());
            break;
         case 428:
         case 430:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 431:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 432:
         case 433:
         case 436: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new NickErrorMessage(code, raw, this, target, text);
            break;
         }
         case 437: {
            String target = line.getLastWord();
            ServerErrorMessage errorMessage;
            if(this.isChannelName(target)) {
               String chan = target;
               errorMessage = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            } else {
               String text = line.getTrailing();
               errorMessage = new NickErrorMessage(code, raw, this, target, text);
            }
            result = errorMessage;
            break;
         }
         case 438:
         case 439:
         case 440:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 441: {
            String chan = line.getLastWords(0);
            String target = line.getLastWords(1) + " " + chan;
            String text = line.getTrailing();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, target, text);
            break;
         }
         case 442: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 443: {
            String chan = line.getLastWords(0);
            String target = line.getLastWords(1) + " " + chan;
            String text = line.getTrailing();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, target, text);
            break;
         }
         case 444:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 445:
         case 446:
         case 447:
         case 451:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 452:
         case 453:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 455:
         case 457:
            result = new ServerErrorMessage(code, raw, this, line.getParamsFrom(1));
            break;
         case 458:
         case 459:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 460:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 461:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 462:
         case 463:
         case 464:
         case 465:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 466:
            result = new NumericReply(code, raw, this, line.getTrailing());
            break;
         case 467: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 468:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 471: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 472:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 473:
         case 474:
         case 475: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 476:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 477: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 478: {
            String chan = line.getLastWords(1);
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getWordsReplaced(1, ": "));
            break;
         }
         case 481:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 482: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 483:
         case 484:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 485: {
            String chan = line.getWord(1);
            if(this.isChannelName(chan)) {
               result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
               break;
            }
            result = new ServerErrorMessage(code, raw, this, line.getParamsFrom(1));
            break;
         }
         case 486:
         case 491:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 492:
         case 493: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new NickErrorMessage(code, raw, this, target, text);
            break;
         }
         case 494:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 495:
         case 496:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 501:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 502:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 503: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 505:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 511:
         case 512:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 513:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         default:
            isError = false;
            break;
         }

         if(isError) {
            ++this.lastActivity3;
            if(result != null && !handled) {
               this.sendResponse(result);
            }

            if(this.retryCount == 1) {
               this.errorCodes.addElement(new Integer(code));
            }

            if(hookResult != null) {
               this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, false);
            }
            return;
         }

         boolean isReply = true;
         switch(code) {
         case 1:
         case 2:
         case 3:
            this.welcomed = true;
            this.retryCount = 2;
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 4: {
            String[] words;
            if((words = line.getParamWords()) != null && words.length >= 5) {
               this.host = words[1];
               this.networkName = words[2];
               // the version may span two words when the next one contains a dot
               if(words[3].indexOf('.') != -1 && words.length >= 6) {
                  this.networkName = this.networkName + " " + words[3];
                  this.encoding = words[4];
                  this.server2 = words[5];
               } else {
                  this.encoding = words[3];
                  this.server2 = words[4];
               }
            } else if(Log.verbose) {
               Log.log("Unknown RPL_MYINFO: " + line.params);
            }

            this.welcomed = true;
            this.retryCount = 2;
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         }
         case 5: {
            String[] tokens;
            if((tokens = line.getWordsFrom(2)) != null && tokens.length > 1) {
               for(int i = 1; i < tokens.length; ++i) {
                  String name = tokens[i];
                  String value = null;
                  int equalsAt;
                  if((equalsAt = name.indexOf('=')) != -1) {
                     if((value = name.substring(equalsAt + 1)).length() == 0) {
                        value = null;
                     }
                     name = name.substring(0, equalsAt);
                  }

                  if(this.channels2 == null) {
                     this.channels2 = new Vector();
                  }
                  this.channels2.addElement(new ServerFeature(name, value));

                  if(name.equals("PREFIX") && value != null && value.charAt(0) == '(') {
                     int closeAt;
                     if((closeAt = value.indexOf(')')) != -1 && value.length() >= closeAt * 2) {
                        this.prefixChars = new char[closeAt - 1];
                        this.prefixChars2 = new char[this.prefixChars.length];
                        for(int j = 1; j < closeAt; ++j) {
                           this.prefixChars[j - 1] = value.charAt(j);
                           this.prefixChars2[j - 1] = value.charAt(closeAt + j);
                        }
                     }
                  } else if(name.equals("CHANTYPES")) {
                     this.chanTypes = value;
                     Log.log("Channel types: " + value);
                  } else if(name.equals("NICKLEN")) {
                     try {
                        this.accessLevel = Integer.parseInt(value);
                     } catch (Exception e) {
                        if(Log.verbose) {
                           Log.log("Wrong NICKLEN!");
                        }
                     }
                  } else if(name.equals("TOPICLEN")) {
                     try {
                        Integer.parseInt(value);
                     } catch (Exception e) {
                        if(Log.verbose) {
                           Log.log("Wrong TOPICLEN!");
                        }
                     }
                  } else if(name.equals("CASEMAPPING") && value != null) {
                     if(value.equalsIgnoreCase("ascii")) {
                        this.ignoreList.caseMapping = 1;
                     } else if(value.equalsIgnoreCase("rfc1459")) {
                        this.ignoreList.caseMapping = 2;
                     } else if(value.equalsIgnoreCase("strict-rfc1459")) {
                        this.ignoreList.caseMapping = 3;
                     } else if(Log.verbose) {
                        Log.log("Unknown CASEMAPPING: " + value);
                     }
                  } else if(name.equals("CHARSET")) {
                     if(Log.verbose) {
                        Log.log("Unknown CHARSET: " + value);
                     }
                  } else if(name.equals("CHANMODES") && value != null) {
                     int firstComma = value.indexOf(',');
                     int secondComma = value.indexOf(',', firstComma + 1);
                     int thirdComma = value.indexOf(',', secondComma + 1);
                     if(firstComma != -1 && secondComma > firstComma && thirdComma > secondComma) {
                        this.defaultPrefix = value.substring(0, firstComma);
                        this.alternateNick = value.substring(firstComma + 1, secondComma);
                        this.commandLabel = value.substring(secondComma + 1, thirdComma);
                        this.label = value.substring(thirdComma + 1);
                     } else if(Log.verbose) {
                        Log.log("Unknown CHANMODES: " + value);
                     }
                  }
               }
            }

            result = new IgnoreReport(code, raw, this);
            break;
         }
         case 6:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 7:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 8:
            result = new TextNode(code, raw, this, line.getTrailing() + ": " + line.getLastWords(1) + " " + line.getLastWords(0));
            break;
         case 9:
            result = new IgnoreReport(code, raw, this);
            break;
         case 10:
            result = new TextNode(code, raw, this, line.getTrailing() + ": " + line.getLastWords(1) + " " + line.getLastWords(0));
            break;
         case 11:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 14: {
            String text = Lang.formatOne("irc.msgCookie", line.getWord(1));
            result = new TextNode(code, raw, this, text);
            break;
         }
         case 15:
         case 16:
         case 17:
         case 18:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 20:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 42: {
            String text = Lang.formatOne("irc.msgID", line.getWord(1));
            result = new TextNode(code, raw, this, text);
            break;
         }
         case 200:
         case 201:
         case 202:
         case 203:
         case 204:
         case 205:
         case 206:
         case 207:
         case 208:
         case 209:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 210:
            result = new IgnoreReport(code, raw, this);
            break;
         case 211:
         case 212:
         case 213:
         case 214:
         case 215:
         case 216:
         case 217:
         case 218:
         case 219:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 221:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 222:
         case 223:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 231:
         case 233:
         case 316:
         case 361:
         case 384:
            result = new NumericReply(code, raw, this, line.getTrailing());
            break;
         case 232:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 234:
         case 235:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 240:
         case 241:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 242:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 243:
         case 244:
         case 245:
         case 246:
         case 247:
         case 248:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 250:
         case 251:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 252:
         case 253:
         case 254:
            result = new TextNode(code, raw, this, line.getWordsReplaced(1, " "));
            break;
         case 255:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 256:
         case 257:
         case 258:
         case 259:
         case 260:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 261:
         case 262:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 263:
            result = new TextNode(code, raw, this, line.getWordsReplaced(1, ": "));
            break;
         case 265:
         case 266:
         case 267:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 271:
         case 272:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 290:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 292:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 300:
            result = new IgnoreReport(code, raw, this);
            break;
         case 301: {
            String awayNick = line.getLastWord();
            if(this.handleAway(awayNick, false, line)) {
               return;
            }
            int color = this.isNickMatch(awayNick)?5:7;
            String text = Lang.formatTwo("irc.msgAway", awayNick, line.getTrailing());
            result = new NickMessage(code, raw, this, awayNick, text, color);
            break;
         }
         case 302:
            if(this.skipNumeric(302, line)) {
               return;
            }
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 303:
            // notify list: the oldest pending ISON query is answered by this reply
            if(this.channelList != null && this.channelList.size() > 0) {
               Vector pendingNotify = (Vector)this.channelList.elementAt(0);
               String[] onlineNicks;
               if((onlineNicks = line.getTrailingWords()) != null) {
                  boolean notifyOnHooked = this.scriptEngine.isNotifyOnHooked();
                  for(int i = 0; i < onlineNicks.length; ++i) {
                     int j = 0;
                     while(j < pendingNotify.size()) {
                        NotifyEntry entry = (NotifyEntry)pendingNotify.elementAt(j);
                        if(this.ignoreList.compare(entry.nick, onlineNicks[i]) != 0) {
                           ++j;
                           continue;
                        }
                        if(!entry.online) {
                           entry.setOnline();
                           entry.update();
                           String text = Lang.formatOne("irc.msgIsOn", onlineNicks[i]);
                           NickMessage notifyMessage = new NickMessage(code, raw, this, onlineNicks[i], text, 15);
                           if(notifyOnHooked) {
                              this.scriptEngine.fireNotify(this, notifyMessage, onlineNicks[i], true);
                           } else {
                              this.sendResponse(notifyMessage);
                           }
                        }
                        pendingNotify.removeElementAt(j);
                        break;
                     }
                  }
               }

               boolean notifyOffHooked = this.scriptEngine.isNotifyOffHooked();
               for(int i = 0; i < pendingNotify.size(); ++i) {
                  NotifyEntry entry;
                  if((entry = (NotifyEntry)pendingNotify.elementAt(i)).online) {
                     entry.setOffline();
                     entry.update();
                     String offlineNick = entry.nick;
                     String text = Lang.formatOne("irc.msgIsOff", offlineNick);
                     NickMessage notifyMessage = new NickMessage(code, raw, this, offlineNick, text, 15);
                     if(notifyOffHooked) {
                        this.scriptEngine.fireNotify(this, notifyMessage, offlineNick, false);
                     } else {
                        this.sendResponse(notifyMessage);
                     }
                  }
               }
               this.channelList.removeElementAt(0);
               break;
            }
            result = new TextNode(code, raw, this, line.getTrailing(), 15);
            break;
         case 305:
         case 306:
            if(this.isNickMatch(line.getLastWord())) {
               this.setAway(code == 306, null);
            }
            result = new ConfigItem(code, raw, this, line.getTrailing(), 7);
            break;
         case 307:
         case 308:
         case 309:
         case 310:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         case 311:
         case 312:
         case 313:
            this.handleMessage(line, code, raw, handled);
            break;
         case 314:
            this.handleReply(line, code, raw, handled);
            break;
         case 315: {
            String target = line.getWord(1);
            String text = line.getParamsFrom(1);
            result = new NickMessage(code, raw, this, target, text, 24);
            break;
         }
         case 317:
         case 318:
         case 319:
            this.handleMessage(line, code, raw, handled);
            break;
         case 320:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         case 321:
         case 322:
            if(this.skipNumeric(code, line)) {
               return;
            }
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 16);
            break;
         case 323:
            if(this.skipNumeric(code, line)) {
               return;
            }
            result = new TextNode(code, raw, this, line.getTrailing(), 16);
            break;
         case 324: {
            String[] words;
            if((words = line.getParamWords()) != null && words.length >= 3) {
               this.handleChannelMode(line, code, raw, words, line.getParamsFrom(2));
               break;
            }
            if(Log.verbose) {
               Log.log("Invalid channel mode is message!");
            }
            String chan = line.getWord(1);
            String text = line.getParamsFrom(2);
            Channel channel = this.findChannel(chan);
            result = new ChannelEntry(code, raw, this, channel, chan, text, 31);
            break;
         }
         case 325:
            if(Log.verbose) {
               Log.log("RPL_UNIQOPIS: " + raw);
            }
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 326:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 327:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         case 328: {
            String chan = line.getLastWord();
            if(this.isChannelName(chan)) {
               this.handleChannelInfo(code, raw, chan, line.getTrailing(), handled);
               break;
            }
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         }
         case 329: {
            String chan = line.getWord(1);
            String created = line.getWord(2);
            Channel channel = this.findChannel(chan);
            String text = Lang.formatTwo("irc.msgChanCreated", chan, created != null?this.formatTimestamp(created):line.getParamsFrom(2));
            result = new ChannelEntry(code, raw, this, channel, chan, text, 31);
            break;
         }
         case 330: {
            String chan = line.getWord(1);
            if(this.isChannelName(chan)) {
               this.handleChannelInfo(code, raw, chan, line.getWord(2), handled);
               break;
            }
            this.handleMessage(line, code, raw, handled);
            break;
         }
         case 331:
            this.handleTopicReply(line, 331, raw, handled);
            break;
         case 332:
            this.handleTopicReply(line, 332, raw, handled);
            break;
         case 333:
            this.handleTopicReply(line, 333, raw, handled);
            break;
         case 334:
         case 335:
         case 336:
         case 337:
         case 338:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 341: {
            String invited = line.getWord(1);
            String chan = line.getWord(2);
            Channel channel = this.findChannel(chan);
            String text = Lang.formatTwo("irc.msgInviting", invited, chan);
            result = new ChannelEntry(code, raw, this, channel, chan, text, 13);
            break;
         }
         case 342: {
            String target = line.getLastWord();
            String text = line.getParamsFrom(1);
            result = new NickMessage(code, raw, this, target, text);
            break;
         }
         case 343:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 55);
            break;
         case 346: {
            String chan = line.getWord(1);
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getParamsFrom(1), 14);
            }
            break;
         }
         case 347: {
            String chan = line.getLastWord();
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getLastWord() + ": " + line.getTrailing(), 14);
            }
            break;
         }
         case 348: {
            String chan = line.getWord(1);
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getParamsFrom(1), 11);
            }
            break;
         }
         case 349: {
            String chan = line.getLastWord();
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getLastWord() + ": " + line.getTrailing(), 11);
            }
            break;
         }
         case 351:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 352:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 24);
            break;
         case 353: {
            String chan = line.getLastWord();
            Channel channel;
            if((channel = this.findChannel(chan)) != null) {
               String[] names = line.getTrailingWords();
               if(channel.addNicks(names)) {
                  this.notifyChannelEvent(channel, names.length);
               }
               break;
            }
            String text = Lang.formatTwo("irc.msgNames", chan, line.getTrailing());
            result = new TextNode(code, raw, this, text);
            break;
         }
         case 354:
         case 355:
         case 356:
         case 357:
         case 362:
         case 363:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 364:
         case 365:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 366:
            result = new IgnoreReport(code, raw, this);
            break;
         case 367: {
            String chan = line.getWord(1);
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getParamsFrom(1), 8);
            }
            break;
         }
         case 368: {
            String chan = line.getLastWord();
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getLastWord() + ": " + line.getTrailing(), 8);
            }
            break;
         }
         case 369:
            this.handleReply(line, code, raw, handled);
            break;
         case 371:
         case 373:
         case 374:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 372:
         case 375:
         case 376:
         case 377:
         case 378:
            result = new TextNode(code, raw, this, line.getTrailing(), 18);
            break;
         case 381:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 382:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 383:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 385:
         case 386:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 391:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 392:
         case 393:
         case 394:
         case 395:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         default:
            isReply = false;
            break;
         }

         if(isReply) {
            ++this.idleSince;
            if(result != null && !handled) {
               this.sendResponse(result);
            }

            if(hookResult != null) {
               this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, false);
            }
            return;
         }

         if(!handled) {
            this.sendResponse(new MessageLine(code, raw, this, line.getTrailing()));
         }

         if(Log.verbose) {
            Log.log("Unknown numeric command: " + code);
            Log.log(line.raw);
         }

         if(hookResult != null) {
            this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, false);
         }
         return;
      }

      Message result = null;
      boolean known = true;
      if(command.equalsIgnoreCase("PING")) {
         String params = line.params;
         String senderNick = line.getNick();
         String prefix = line.prefix;
         String reply = "PONG";
         if(params != null) {
            reply = reply + " " + params;
         }

         this.sendLine(reply, 0);
         Message pingMessage = null;
         if(senderNick != null) {
            String text = this.formatSource(senderNick, prefix) + "PING";
            pingMessage = new NickMessage(-5, raw, this, senderNick, text, 22);
         } else if(this.settings.serverPings) {
            String text = "Ping";
            if(params != null) {
               text = text + " " + params;
            }
            pingMessage = new TextNode(-5, raw, this, text, 22);
         }

         if(this.scriptEngine.isPingHooked()) {
            this.scriptEngine.firePing(command, raw, pingMessage, this, prefix, params);
         } else if(pingMessage != null) {
            this.sendResponse(pingMessage);
         }
      } else if(command.equalsIgnoreCase("PONG")) {
         String params = line.params;
         String senderNick = line.getNick();
         String prefix = line.prefix;
         String text = this.formatSource(senderNick, prefix) + "PONG";
         if(params != null) {
            text = text + " " + params;
         }

         NickMessage pongMessage = new NickMessage(-6, raw, this, senderNick, text, 22);
         if(this.scriptEngine.isPongHooked()) {
            this.scriptEngine.firePong(command, raw, pongMessage, this, prefix, params);
         } else {
            this.sendResponse(pongMessage);
         }
      } else if(command.equalsIgnoreCase("JOIN")) {
         String[] joinedChannels = line.getListParam(0);
         String[] channelKeys = line.getListParam(1);
         String senderNick = line.getNick();
         boolean self = this.isNickMatch(senderNick);
         String prefix = line.prefix;
         if(joinedChannels != null) {
            for(int i = 0; i < joinedChannels.length; ++i) {
               String key = null;
               if(channelKeys != null && i < channelKeys.length) {
                  key = channelKeys[i];
               }

               Channel channel = this.findChannel(joinedChannels[i]);
               ChannelEntry joinMessage = null;
               if(channel == null) {
                  if(self) {
                     if((channel = this.recycleChannel(joinedChannels[i], true)) != null) {
                        this.keys.remove(channel.getFoldedName());
                        channel.displayName = key;
                     } else {
                        channel = new Channel(this, joinedChannels[i], key);
                     }

                     this.registerChannel(channel);
                     this.server.addServer(joinedChannels[i], key);
                     this.accessList.addToGroup(prefix, channel);
                     this.notifyChannelListeners(channel, true);
                     this.sendLine("MODE " + joinedChannels[i], 0);
                     String joinMsg;
                     if(this.settings.sendJoinMsg && (joinMsg = this.settings.joinMsg) != null && joinMsg.length() > 0) {
                        this.sendToChannel(channel, joinMsg);
                     }

                     this.dispatchToHandler(-7, channel);
                  } else if(Log.verbose) {
                     Log.log("Unknown channel [2]: " + joinedChannels[i]);
                  }
               } else if(self) {
                  this.notifyChannelListeners(channel, false);
               } else {
                  if(channel.addNickSafely(senderNick)) {
                     this.accessList.addToGroup(prefix, channel);
                     this.notifyChannelEvent(channel, 1);
                     if(!this.shouldSuppress(prefix, 1)) {
                        String text = Lang.formatOne("irc.msgJoin", this.appendWithSpace(senderNick, prefix, false));
                        joinMessage = new ChannelEntry(-7, raw, this, channel, channel.name, text, 29);
                     }
                  }

                  if(!this.isKnownNick(senderNick, prefix, channel)) {
                     this.isConfirmed(senderNick, prefix, channel);
                  }
               }

               if(channel != null && this.scriptEngine.isJoinHooked()) {
                  this.scriptEngine.fireJoin(command, line.raw, joinMessage, channel, prefix);
               } else if(joinMessage != null) {
                  this.sendResponse(joinMessage);
               }
            }
         }
      } else if(command.equalsIgnoreCase("ERROR")) {
         ++this.lastActivity3;
         if(this.retryCount == 1) {
            this.errorCodes.addElement(new Integer(-2));
         }

         String text = line.getTrailing();
         ServerErrorMessage errorMessage = new ServerErrorMessage(-2, raw, this, text);
         if(this.scriptEngine.isErrorHooked()) {
            this.scriptEngine.fireError(command, line.raw, this, text, errorMessage);
         } else {
            this.sendResponse(errorMessage);
         }
      } else if(command.equalsIgnoreCase("QUIT")) {
         String senderNick = line.getNick();
         String prefix = line.prefix;
         if(this.isNickMatch(senderNick)) {
            this.disconnect(3);
         } else {
            boolean shown = false;
            boolean suppressed = this.shouldSuppress(prefix, 2048);
            String reason;
            if((reason = line.getTrailing()) != null && reason.length() == 0) {
               reason = null;
            }

            String text = reason != null?Lang.formatTwo("irc.msgQuit", this.appendWithSpace(senderNick, prefix, false), reason):Lang.formatOne("irc.msgQuit2", this.appendWithSpace(senderNick, prefix, false));
            synchronized(this.lock) {
               if(this.channels != null) {
                  Enumeration elements = this.channels.elements();
                  while(elements.hasMoreElements()) {
                     Channel channel;
                     if((channel = (Channel)elements.nextElement()).removeNickSafely(senderNick)) {
                        this.accessList.removeFromGroup(prefix, channel);
                        this.notifyChannelEvent(channel, -1);
                        ChannelEntry quitMessage = null;
                        if(!suppressed) {
                           quitMessage = new ChannelEntry(-13, raw, this, channel, channel.name, text, 34);
                           shown = true;
                        }

                        if(this.scriptEngine.isQuitHooked()) {
                           this.scriptEngine.fireQuit(command, line.raw, quitMessage, channel, prefix, reason);
                        } else if(quitMessage != null) {
                           this.sendResponse(quitMessage);
                        }
                     }
                  }
               }
            }

            if(!shown && !suppressed) {
               result = new TextNode(-13, raw, this, text, 34);
            }
         }
      } else if(!command.equalsIgnoreCase("PRIVMSG") && !command.equalsIgnoreCase("NOTICE")) {
         if(command.equalsIgnoreCase("PART")) {
            String[] partedChannels = line.getListParam(0);
            String senderNick = line.getNick();
            boolean self = this.isNickMatch(senderNick);
            String prefix = line.prefix;
            String reason;
            if((reason = line.getTrailing()) != null && reason.length() == 0) {
               reason = null;
            }

            if(partedChannels != null) {
               for(int i = 0; i < partedChannels.length; ++i) {
                  Channel channel = this.findChannel(partedChannels[i]);
                  ChannelEntry partMessage = null;
                  if(channel == null) {
                     if(Log.verbose) {
                        Log.log("Unknown channel [3]: " + partedChannels[i]);
                     }

                     String text = reason != null?Lang.formatThree("irc.msgPart", this.appendWithSpace(senderNick, prefix, false), partedChannels[i], reason):Lang.formatTwo("irc.msgPart2", this.appendWithSpace(senderNick, prefix, false), partedChannels[i]);
                     partMessage = new ChannelEntry(-8, raw, this, (Channel)null, partedChannels[i], text, 30);
                  } else if(self) {
                     synchronized(this.lock) {
                        this.accessList.removeGroup(channel);
                        this.channels.remove(channel.getFoldedName());
                        if(this.settings.recycleChannels) {
                           if(this.keys == null) {
                              this.keys = new Hashtable();
                           }

                           this.keys.put(channel.getFoldedName(), channel);
                        }

                        this.onChannelLeft(channel, false);
                        channel.reset(false);
                     }

                     String text = reason != null?Lang.formatThree("irc.msgPart", this.appendWithSpace(senderNick, prefix, false), channel.name, reason):Lang.formatTwo("irc.msgPart2", this.appendWithSpace(senderNick, prefix, false), partedChannels[i]);
                     partMessage = new ChannelEntry(-8, raw, this, channel, channel.name, text, 30);
                     this.writeEllipsis(channel.document);
                  } else {
                     this.accessList.removeFromGroup(prefix, channel);
                     if(channel.removeNickSafely(senderNick)) {
                        if(!this.shouldSuppress(prefix, 2)) {
                           String text = reason != null?Lang.formatTwo("irc.msgPart3", this.appendWithSpace(senderNick, prefix, false), reason):Lang.formatOne("irc.msgPart4", this.appendWithSpace(senderNick, prefix, false));
                           partMessage = new ChannelEntry(-8, raw, this, channel, channel.name, text, 30);
                        }

                        this.notifyChannelEvent(channel, -1);
                     }
                  }

                  if(channel != null && this.scriptEngine.isPartHooked()) {
                     this.scriptEngine.firePart(command, raw, partMessage, channel, prefix, reason);
                  } else if(partMessage != null) {
                     this.sendResponse(partMessage);
                  }
               }
            }
         } else if(command.equalsIgnoreCase("NICK")) {
            String oldNick = line.getNick();
            String prefix = line.prefix;
            String newNick = line.getTrailing();
            boolean self;
            if(self = this.isNickMatch(oldNick)) {
               this.nick = newNick;
            }

            boolean shown = false;
            synchronized(this.lock) {
               if(this.channels != null) {
                  Enumeration elements = this.channels.elements();
                  while(elements.hasMoreElements()) {
                     Channel channel;
                     if((channel = (Channel)elements.nextElement()).changeNick(oldNick, newNick, prefix)) {
                        ChannelEntry nickMessage = null;
                        this.accessList.rename(prefix, newNick);
                        this.notifyChannelEvent(channel, 0);
                        if(!this.shouldSuppress(prefix, 64)) {
                           String text = Lang.formatTwo("irc.msgNick", oldNick, newNick);
                           nickMessage = new ChannelEntry(-11, raw, this, channel, channel.name, text, 21);
                        }

                        shown = true;
                        if(this.scriptEngine.isNickHooked()) {
                           this.scriptEngine.fireNickChange(command, raw, nickMessage, channel, prefix, newNick);
                        } else if(nickMessage != null) {
                           this.sendResponse(nickMessage);
                        }
                     }
                  }
               }
            }

            this.updateNickInChannels(prefix, newNick);
            if(self) {
               this.notifyOpened();
               String text = Lang.formatTwo("irc.msgNick2", oldNick, newNick);
               result = new TextNode(-11, raw, this, text, 21);
            } else if(!shown && !this.shouldSuppress(prefix, 64)) {
               String text = Lang.formatTwo("irc.msgNick", oldNick, newNick);
               result = new TextNode(-11, raw, this, text, 21);
            }
         } else if(command.equalsIgnoreCase("KICK")) {
            String[] kickChannels = line.getListParam(0);
            String kicked = line.getWord(1);
            String[] kickedNicks = line.getListParam(1);
            String reason = line.getTrailing();
            String kicker = line.getNick();
            String prefix = line.prefix;
            boolean kickerIsSelf = this.isNickMatch(kicker);
            boolean selfKicked = false;
            MutableBoolean kickResult = null;
            if(kickChannels != null && kickedNicks != null) {
               if(kickerIsSelf) {
                  kicker = this.nick;
               }

               for(int i = 0; i < kickedNicks.length; ++i) {
                  if(this.isNickMatch(kickedNicks[i])) {
                     selfKicked = true;
                     break;
                  }
               }

               for(int i = 0; i < kickChannels.length; ++i) {
                  Channel channel;
                  if((channel = this.findChannel(kickChannels[i])) != null) {
                     TextNode kickMessage = null;
                     this.accessList.removeAllFromGroup(kickedNicks, channel);
                     if(selfKicked) {
                        synchronized(this.lock) {
                           this.channels.remove(channel.getFoldedName());
                           if(this.settings.recycleChannels) {
                              if(this.keys == null) {
                                 this.keys = new Hashtable();
                              }

                              this.keys.put(channel.getFoldedName(), channel);
                           }

                           channel.reset(false);
                        }

                        this.onChannelLeft(channel, true);
                        String text = Lang.formatFour("irc.msgKick", kicked, channel.name, kicker, reason);
                        kickMessage = new TextNode(-12, raw, this, text, 33);
                        this.writeEllipsis(channel.document);
                        if(this.settings.kickRejoin) {
                           this.joinChannelWithKey(channel.name, channel.displayName);
                        }
                     } else {
                        channel.removeNicks(kickedNicks);
                        if(!this.shouldSuppress(prefix, 4)) {
                           String text = Lang.formatThree("irc.msgKick2", kicked, kicker, reason);
                           kickMessage = new ChannelEntry(-12, raw, this, channel, channel.name, text, 33);
                        }
                     }

                     if(this.scriptEngine.isKickHooked()) {
                        for(int j = 0; j < kickedNicks.length; ++j) {
                           this.scriptEngine.fireKick(command, raw, kickMessage, channel, prefix, kickedNicks[j], reason);
                        }
                     } else if(kickMessage != null) {
                        this.sendResponse(kickMessage);
                     }
                  } else if(Log.verbose) {
                     Log.log("Unknown channel [4]: " + kickChannels[i]);
                  }

                  if(!selfKicked) {
                     if(kickResult == null) {
                        kickResult = new MutableBoolean(false);
                     }

                     this.handleKickNicks(kicker, kickedNicks, channel, 2, kickResult);
                  }
               }
            }
         } else if(command.equalsIgnoreCase("MODE")) {
            String[] words;
            if((words = line.getParamWords()) != null && words.length >= 2) {
               if(this.isChannelName(words[0])) {
                  this.handleChannelMode(line, -16, raw, words, line.getParamsFrom(1));
               } else {
                  this.accessList.addEntry(line.prefix);
                  if(words.length > 2 && Log.verbose) {
                     Log.log("More than 2 parameters: " + line.raw);
                  }

                  this.isNickMatch(words[0]);
                  boolean adding = true;
                  Hashtable previousModes = new Hashtable();
                  previousModes.putAll(this.userModes);
                  boolean changed = false;

                  for(int i = 0; i < words[1].length(); ++i) {
                     char modeChar;
                     if((modeChar = words[1].charAt(i)) == '+') {
                        adding = true;
                     } else if(modeChar == '-') {
                        adding = false;
                     } else {
                        Character boxedMode = new Character(modeChar);
                        ModeEntry entry;
                        if((entry = (ModeEntry)commandTable.get(boxedMode)) != null) {
                           if(adding) {
                              if(this.userModes.put(entry.boxedKey, entry) == null) {
                                 changed = true;
                              }
                           } else if(this.userModes.remove(entry.boxedKey) != null) {
                              changed = true;
                           }
                        } else if(Log.verbose) {
                           Log.log("Unknown user mode: " + modeChar + " (" + line.raw + ")");
                        }
                     }
                  }

                  if(changed) {
                     String setter = line.getNick();
                     ConfigItem modeMessage = null;
                     if(!this.shouldSuppress(line.prefix, 256)) {
                        String modes;
                        if((modes = this.getModeString()) == null || modes.equals("+")) {
                           modes = Lang.getStringOrEmpty("irc.msgModeNo");
                        }

                        String text = Lang.formatThree("irc.msgMode", words[1], setter, modes);
                        modeMessage = new ConfigItem(-16, raw, this, text, 17);
                     }

                     this.notifyTableUpdate(previousModes);
                     if(this.scriptEngine.isModeHooked()) {
                        this.scriptEngine.fireMode(command, raw, modeMessage, this, this.getDisplayOptionChars(), this.getModeString());
                     } else if(modeMessage != null) {
                        this.sendResponse(modeMessage);
                     }
                  }
               }
            } else {
               result = new MessageLine(-16, raw, this, line.getTrailing());
            }
         } else if(command.equalsIgnoreCase("TOPIC")) {
            this.handleTopicReply(line, -15, raw, false);
         } else if(command.equalsIgnoreCase("INVITE")) {
            String prefix = line.prefix;
            this.accessList.addEntry(prefix);
            if(!this.shouldSuppress(prefix, 512)) {
               this.handleInvite(line, -19, raw, prefix, line.getNick(), line.getLastWord());
            }
         } else if(command.equalsIgnoreCase("WALLOPS")) {
            String prefix = line.prefix;
            String sender = line.getNick();
            String text = line.getTrailing();
            TextEntry wallopsMessage = new TextEntry(-22, raw, this, sender, text, 20);
            if(this.scriptEngine.isWallopsHooked()) {
               this.scriptEngine.fireWallops(command, raw, wallopsMessage, this, prefix, text);
            } else {
               this.sendResponse(wallopsMessage);
            }
         } else {
            known = false;
            MessageLine unknownMessage = new MessageLine(-1, raw, this, line.getTrailing());
            if(this.scriptEngine.isActive()) {
               this.scriptEngine.fireUnknown(command, raw, unknownMessage, this, line.prefix, line.params);
            } else {
               this.sendResponse(unknownMessage);
            }
         }
      } else {
         String text = line.getTrailing();
         boolean isNotice = command.equalsIgnoreCase("NOTICE");
         // CTCP requests are delimited by \u0001; the text around them is kept as plain text
         int ctcpStart = text.indexOf(1);
         boolean hasText = true;
         String plainText;
         if(ctcpStart != -1) {
            int position = 0;
            plainText = "";
            while(true) {
               if(ctcpStart > position) {
                  plainText = plainText + text.substring(position, ctcpStart);
               }

               ++ctcpStart;
               int ctcpEnd;
               String ctcp = (ctcpEnd = text.indexOf(1, ctcpStart)) == -1?text.substring(ctcpStart):text.substring(ctcpStart, ctcpEnd);
               String sender = line.getNick();
               String prefix = line.prefix;
               String target = line.getWord(0);
               if(!this.shouldSuppress(prefix, 8)) {
                  this.handleCtcp(line, sender, prefix, target, isNotice, ctcp, raw);
               }

               if(ctcpEnd != -1) {
                  position = ctcpEnd + 1;
                  if((ctcpStart = text.indexOf(1, position)) != -1) {
                     continue;
                  }

                  if(position < text.length()) {
                     plainText = plainText + text.substring(position);
                  }
               }

               if(plainText.length() == 0) {
                  plainText = null;
                  hasText = false;
               }
               break;
            }
         } else {
            plainText = text;
         }

         if(hasText) {
            String target = line.getWord(0);
            String decrypted;
            try {
               decrypted = this.decryptIncoming(target, plainText);
            } catch (DccTransfer failure) {
               ChatDocument document = null;
               Channel channel;
               if((channel = this.findChannel(target)) != null) {
                  document = channel.document;
               }

               failure.reportTo(raw, line.getNick(), document);
               return;
            }

            String encryptedText = null;
            if(decrypted != null) {
               encryptedText = plainText;
               plainText = decrypted;
            }

            if(this.isChannelName(target)) {
               Channel channel = this.findChannel(target);
               String sender = line.getNick();
               String prefix = line.prefix;
               this.accessList.addToGroup(prefix, channel);
               if(!this.shouldSuppress(prefix, 16)) {
                  int color = this.isNickMatch(sender)?4:32;
                  IrcMessage message = new IrcMessage(-9, raw, this, isNotice, channel, target, sender, plainText, color);
                  if(encryptedText != null) {
                     message.extra = encryptedText;
                  }

                  boolean hooked = false;
                  if(channel != null) {
                     if(isNotice) {
                        if(this.scriptEngine.isNoticeHooked()) {
                           this.scriptEngine.fireNoticeChannel(command, line.raw, message, channel, line.prefix, target, plainText);
                           hooked = true;
                        }
                     } else if(this.scriptEngine.isPrivmsgHooked()) {
                        this.scriptEngine.firePrivmsgChannel(command, line.raw, message, channel, line.prefix, target, plainText);
                        hooked = true;
                     }
                  }

                  if(!hooked) {
                     this.sendResponse(message);
                  }
               }
            } else {
               String sender = line.getNick();
               String prefix = line.prefix;
               boolean self = this.isNickMatch(sender);
               this.accessList.addEntry(prefix);
               // a message sent to ourselves reveals the address the server sees
               if(self && plainText != null && plainText.equals("CBIRC-GETHOSTNAME-THROUGHFIREWALL-CBIRC")) {
                  this.gatewayHost = line.getHost();
                  this.gatewayAddress = null;
                  if(this.gatewayHost != null) {
                     try {
                        this.gatewayAddress = InetAddress.getByName(this.gatewayHost);
                        if(localAddress == null) {
                           localAddress = this.gatewayAddress;
                        }
                     } catch (Exception e) {
                        this.gatewayHost = null;
                        this.gatewayAddress = null;
                     }
                  }
                  return;
               }

               if(!this.shouldSuppress(prefix, 32)) {
                  this.logPrivMsg();
                  int color = self?4:19;
                  NoticeOrPrivmsgLine message = new NoticeOrPrivmsgLine(-10, raw, this, isNotice, sender, plainText, color);
                  if(encryptedText != null) {
                     message.account = encryptedText;
                  }

                  boolean hooked = false;
                  if(isNotice) {
                     if(this.scriptEngine.isNoticeHooked()) {
                        this.scriptEngine.fireNoticeUser(command, raw, message, this, line.prefix, target, plainText);
                        hooked = true;
                     }
                  } else if(this.scriptEngine.isPrivmsgHooked()) {
                     this.scriptEngine.firePrivmsgUser(command, raw, message, this, line.prefix, target, plainText);
                     hooked = true;
                  }

                  if(!hooked) {
                     this.sendResponse(message);
                  }
               }
            }
         }
      }

      if(known) {
         ++this.idleSince;
      }

      if(result != null) {
         this.sendResponse(result);
      }
   }

   private final class StyleDemoCommand extends Command {
      public StyleDemoCommand() {
         super("STYLEDEMO");
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = this.connModeValue("Display some formatted text with supported CBIRC features.");
      }

      public final int execute(CommandArgs args) {
         IrcSession.this.showTextMessage(new TextMessage(), args.listener);
         return 0;
      }
   }

   private final class StopCommand extends Command {
      public StopCommand() {
         super("STOP");
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = this.connModeValue("Stop all running scripts.");
      }

      public final int execute(CommandArgs args) {
         IrcSession.this.scriptEngine.stopAll();
         return 0;
      }
   }

   private final class QuitCommand extends Command {
      public QuitCommand() {
         super("QUIT", 1);
         this.setMode(1, true);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = this.addUrl("[reason]");
         parts[2] = this.connModeValue("Disconnect from the IRC server and close the tab/window.");
      }

      public final int execute(CommandArgs args) {
         String reason;
         if((reason = args.getText()) != null) {
            IrcSession.this.disconnectWithMessage(3, reason);
         } else {
            IrcSession.this.disconnect(3);
         }

         return 0;
      }
   }

   private final class AwayCommand2 extends OutputCommand {
      public AwayCommand2() {
         super(true);
      }
   }

   private class NoticeCommand extends Command {
      private boolean encrypted;

      public NoticeCommand(boolean encrypted) {
         super(encrypted?"ENOTICE":"NOTICE", 1);
         this.encrypted = encrypted;
         this.setRange(1, -1, false);
      }

      public NoticeCommand() {
         this(false);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = this.addUrl("#channel|nick message");
         parts[2] = this.connModeValue("Send a" + (this.encrypted?"n encrypted":"") + " notice to another user or channel.");
      }

      public final int execute(CommandArgs args) {
         IrcSession.this.sendNotice(args.getToken(0), args.getTokenCount() > 1?args.getTokenRest(1):"", args.listener, this.encrypted?2:1);
         return 0;
      }
   }

   private final class MasterKeyCommand extends TextFlag {
      public MasterKeyCommand() {
         super("MASTERKEY");
      }
   }

   private final class JoinCommand extends Command {
      public JoinCommand() {
         super("JOIN", 1);
         this.setMode(1, true);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = this.addUrl("#channel [key]");
         parts[2] = this.connModeValue("Join a channel.");
      }

      public final int execute(CommandArgs args) {
         String target;
         if((target = args.getText()) == null) {
            return 8;
         } else {
            IrcSession.this.sendLine("JOIN " + target, 0);
            return 0;
         }
      }
   }

   private final class ForcedFlags extends WhoisInfo {
      public ForcedFlags() {
         super(true);
      }
   }

   private final class AccessEntry extends ModeSelectDialog {
      public AccessEntry() {
         super(true, false);
      }
   }

   private final class WhoCommand2 extends WindowIconizer {
      public WhoCommand2() {
         super(true);
      }
   }

   private final class ChannelTab extends CommandGroup {
      public ChannelTab() {
         super(true, false);
      }
   }

   private final class DisconnectCommand extends Command {
      public DisconnectCommand() {
         super("DISCONNECT", 1);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = this.connModeValue("Close the connect to this server.");
      }

      public final int execute(CommandArgs args) {
         IrcSession.this.disconnectNow();
         return 0;
      }
   }

   private final class ChannelCommand extends Binding {
      public ChannelCommand() {
         super(false);
      }
   }
}
