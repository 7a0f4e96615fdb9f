/*
 * Event condition that accepts a message when its file name, carried in message.channel, matches
 * one entry of a comma-separated list. Each entry is a wildcard or a variable holding a
 * comma-separated list of wildcards. parseValues drops every "*" entry, and when nothing else
 * remains it leaves values null, so accepts passes everything.
 */
package app.filter.level;

import java.util.StringTokenizer;
import java.util.Vector;

public final class ListCondition extends ConditionalAction {
   private String value;
   private Vector values;

   public ListCondition(ScriptEngine engine, ScriptFile file, int depth, String name, int kind, LevelSpec level, String value) {
      super(engine, file, depth, name, kind, level);
      this.value = value;
      this.parseValues();
   }

   private void parseValues() {
      StringTokenizer tokenizer = new StringTokenizer(this.value, ",");
      Vector values = null;

      while(tokenizer.hasMoreTokens()) {
         String token;
         if(!(token = tokenizer.nextToken()).equals("*")) {
            // Variable entries are kept by name and resolved on each accepts call, so a change to
            // the variable takes effect without rebuilding the condition.
            if(ScriptEngine.NameChecks.isVariable(token)) {
               ;
            }

            if(values == null) {
               values = new Vector();
            }

            values.addElement(token);
         }
      }

      this.values = values;
   }

   /**
    * The file name, held in message.channel, must match an entry as a wildcard; a variable entry
    * holds a comma list. With no entries left (only "*") every file is accepted.
    */
   public final boolean accepts(IrcMessage message) {
      if(this.values == null) {
         return true;
      }

      for(int i = 0; i < this.values.size(); ++i) {
         String token = (String)this.values.elementAt(i);
         if(ScriptEngine.NameChecks.isVariable(token)) {
            ScriptEngine.ValueLookup lookup = this.engine.lookupValue(message.data, token);
            // An unknown variable, or one whose value is null, is skipped. Unlike the other
            // conditions, "$null" is not special here and is matched as a wildcard.
            if(lookup == null || (token = lookup.getValue()) == null) {
               continue;
            }
         }

         StringTokenizer entries = new StringTokenizer(token, ",");
         while(entries.hasMoreTokens()) {
            if(ScriptEngine.wildcardMatch(message.channel, entries.nextToken())) {
               return true;
            }
         }
      }

      // No entry matched, e.g. "*.ini,*.txt" against "a.log".
      return false;
   }
}
