package app.filter.level;

import java.util.StringTokenizer;
import java.util.Vector;

public final class ListCondition extends CommandEvent {
   private String value;

   public ListCondition(ScriptEngine engine, ScriptFile file, int depth, String name, int kind, LevelSpec level, String value) {
      super(engine, file, depth, name, kind, level);
      this.value = value;
      this.parseValues();
   }

   /**
    * The value must not be null, since StringTokenizer needs a string. Entries are
    * comma-separated, and "*" entries are dropped.
    */
   private void parseValues() {
      StringTokenizer tokenizer = new StringTokenizer(this.value, ",");
      Vector values = null;

      while(tokenizer.hasMoreTokens()) {
         String token;
         if(!(token = tokenizer.nextToken()).equals("*")) {
            if(ScriptEngine.NameChecks.isVariable(token)) {
               ;
            }

            if(values == null) {
               values = new Vector();
            }

            values.addElement(token);
         }
      }

   }
}
