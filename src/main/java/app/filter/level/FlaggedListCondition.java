/*
 * Event condition limited by a comma-separated flag list: "#" allows channel messages, "?" allows
 * private ones, "*" allows both, and any other entry is a channel mask or a variable that holds
 * such a list. accepts checks the sender, then the list, then the inherited pattern. matches2 adds
 * a level comparison for messages whose destination is not a channel. parseFlags runs only from
 * the constructor, so the parsed list stays the same for the object's whole life.
 */
package app.filter.level;

import app.irc.Channel;
import app.irc.HostMask2;
import app.irc.IrcCollator;
import app.irc.IrcSession;

import java.util.StringTokenizer;
import java.util.Vector;

public final class FlaggedListCondition extends PatternCondition {
   private String flagList;
   private boolean channelAllowed;
   private boolean privateAllowed;
   /**
    * Entries other than "#", "?" and "*", in list order; null when the list has no other entries.
    */
   private Vector tokens;

   public FlaggedListCondition(ScriptEngine engine, ScriptFile file, int depth, String name, int kind, LevelSpec level, String pattern, String flagList) {
      super(engine, file, depth, name, kind, level, pattern);
      this.flagList = flagList;
      this.parseFlags();
   }

   private void parseFlags() {
      this.channelAllowed = false;
      StringTokenizer tokenizer = new StringTokenizer(this.flagList, ",");
      Vector values = null;

      while(tokenizer.hasMoreTokens()) {
         String token;
         if((token = tokenizer.nextToken()).equals("#")) {
            this.channelAllowed = true;
         } else if(token.equals("?")) {
            this.privateAllowed = true;
         } else if(token.equals("*")) {
            this.channelAllowed = true;
            this.privateAllowed = true;
         } else {
            if(ScriptEngine.NameChecks.isVariable(token)) {
               ;
            }

            if(values == null) {
               values = new Vector();
            }

            values.addElement(token);
         }
      }

      this.tokens = values;
   }

   public final boolean matches2(int level, LevelSpec spec, IrcMessage message) {
      if(!super.matches2(level, spec, message)) {
         return false;
      } else {
         int mode;
         // Mode 0 skips the level comparison entirely.
         if((mode = this.entry.mode) != 0) {
            String dest = message.reason;
            IrcSession ses;
            // A destination that is a channel name skips the comparison and passes.
            if(!(ses = message.parent).isChannelName(dest)) {
               String nick = null;
               LevelSpec to = null;
               // For a wildcard mask, the nick part is used only when it is not itself a wildcard.
               // Otherwise no nick is found and the comparison gets a null target.
               if(ScriptEngine.isWildcard(dest)) {
                  String maskNick;
                  if(!ScriptEngine.isWildcard(maskNick = HostMask2.nickOf(dest))) {
                     nick = maskNick;
                  }
               } else {
                  nick = dest;
               }

               ScriptEngine engine;
               // The engine's default level serves as the threshold for LevelSpec.compare in every
               // case.
               int threshold = (engine = this.engine).getDefaultLevel();
               
               if(nick != null) {
                  to = engine.findLevel(dest, ses.ignoreList);
               }
               
               return LevelSpec.compare(level, spec, threshold, to, mode);
            }
         }

         return true;
      }
   }

   public final boolean accepts(IrcMessage message) {
      ScriptEngine engine = this.engine;
      LevelSpec entry;
      // A negated entry rejects any message whose source is the session's own nick.
      if((entry = this.entry).isNegated() && message.parent.isNick(message.source)) {
         return false;
      } else {
    	 boolean isPrivate = message.isPrivate();
         if(this.tokens != null) {
            String channelName = null;
            IrcCollator ic = null;
            if(!isPrivate) {
               // For channel messages, the owner is the Channel; its name and the session's
               // collator are used for the mask comparisons below.
               Channel channel = (Channel)message.owner;
               channelName = channel.name;
               ic = message.parent.ignoreList;
               // An optional entry also requires the session to be an operator in that channel.
               if(entry.isOptional() && !channel.isSelfOperator()) {
                  return false;
               }
            }

            // Starts from the static flags, which variable entries can widen but never narrow.
            boolean privateOk = this.privateAllowed;
            boolean match = this.channelAllowed;
            int index = 0;

            while(true) {
               if(index < this.tokens.size()) {
                  String token;
                  if(ScriptEngine.NameChecks.isVariable(token = (String)this.tokens.elementAt(index))) {
                     ScriptEngine.ValueLookup lookup;
                     String value;
                     // A variable that is unknown, null or "$null" is skipped, as if it were
                     // absent.
                     if((lookup = engine.lookupValue(message.data, token)) == null
                           || (value = lookup.getValue()) == null || value.equalsIgnoreCase("$null")) {
                        ++index;
                        continue;
                     }

                     StringTokenizer flags = new StringTokenizer(value, ",");
                     while(flags.hasMoreTokens()) {
                        String flag = flags.nextToken();
                        // "#" inside a variable counts only for channel messages; for a private
                        // message the scan moves on to the next flag.
                        if(!isPrivate && flag.equals("#")) {
                           match = true;
                           break;
                        }
                        if(flag.equals("*")) {
                           privateOk = match = true;
                           break;
                        }
                        // "?" always grants private access, but it ends the scan only for a
                        // private message; for a channel message the scan continues with the next
                        // flag.
                        if(flag.equals("?")) {
                           privateOk = true;
                           if(!isPrivate) {
                              continue;
                           }
                           match = true;
                        } else {
                           // Other flags are channel masks; private messages have no channel name,
                           // so these never match them.
                           if(channelName == null || !ic.matchesOrEquals(channelName, flag)) {
                              continue;
                           }
                           match = true;
                        }
                        break;
                     }

                     // A variable without a matching flag moves on to the next entry; a match
                     // falls through to the decision below.
                     if(!match) {
                        ++index;
                        continue;
                     }
                  } else {
                     // A literal entry is compared against the channel name in the same way, e.g.
                     // "#chan*" against "#chanx" through the collator.
                     if(channelName == null || !ic.matchesOrEquals(channelName, token)) {
                        ++index;
                        continue;
                     }

                     match = true;
                  }
               }

               // Channel messages need "#" or "*" or a matching entry. Private messages need "?" or
               // "*", given directly or through a variable.
               if(!isPrivate) {
                  if(!match) {
                     return false;
                  }
                  break;
               }

               if(!privateOk) {
                  return false;
               }
               break;
            }
         } else if(isPrivate) {
            if(!this.privateAllowed) {
               return false;
            }
         } else if(!this.channelAllowed) {
            return false;
         }

         // Last comes the pattern check in PatternCondition, which also records the matched value
         // on the message.
         return super.accepts(message);
      }
   }
}
