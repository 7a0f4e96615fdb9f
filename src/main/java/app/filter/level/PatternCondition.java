/*
 * Event condition that matches the message's channel field against a pattern. The pattern is
 * either literal or the value of a variable. A fixed entry treats it as a regular expression that
 * must match the whole text; other entries use a wildcard match. On success the matched pattern
 * and the fixed flag are recorded on the message.
 */
package app.filter.level;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternCondition extends ConditionalAction {
   private String pattern;
   private Pattern compiledPattern;

   public PatternCondition(ScriptEngine engine, ScriptFile file, int depth, String name, int kind, LevelSpec level, String pattern) {
      super(engine, file, depth, name, kind, level);
      this.pattern = pattern;
   }

   public boolean accepts(IrcMessage message) {
      // No pattern accepts every message.
      if (this.pattern == null) {
         return true;
      } else {
         boolean resolved = false;
         Object value = this.pattern;
         Pattern compiled;
         // The variable is resolved on every call; an unknown, null or "$null" value rejects the
         // message.
         if(ScriptEngine.NameChecks.isVariable( this.pattern)) {
            ScriptEngine.ValueLookup lookup = this.engine.lookupValue(message.data, this.pattern);
            if(lookup == null) {
               return false;
            }

            value = lookup.getValue();
            if(value == null || ((String)value).equalsIgnoreCase("$null")) {
               return false;
            }

            resolved = true;
         }

         boolean fixed = this.entry.isFixed();
         if(fixed) {
            compiled = this.compiledPattern;
            if(compiled == null) {
               try {
                  // A pattern that does not compile rejects the message instead of throwing.
                  compiled = Pattern.compile((String)value);
               } catch (Exception e) {
                  return false;
               }

               // patterns taken from a variable may change, so only the literal one is cached
               if(!resolved) {
                  this.compiledPattern = compiled;
               }
            }

            // matches() needs the whole channel text to match, e.g. "ab" matches "a.*" but not
            // "b".
            Matcher matcher = compiled.matcher(message.channel);
            if(!matcher.matches()) {
               return false;
            }
         } else {
            // A lone "&" is treated as "*", so it matches any channel.
            if("&".equals(value)) {
               value = "*";
            }

            if(!ScriptEngine.wildcardMatch(message.channel, (String)value)) {
               return false;
            }
         }

         message.setCredentials((String)value, fixed);
         return true;
      }
   }
}
