/*
 * Event condition that first checks the message sender against an expected mask, which may come
 * from a variable, and then applies the inherited pattern check.
 */
package app.filter.level;

public final class StringCondition extends PatternCondition {
   private String expected;

   public StringCondition(ScriptEngine engine, ScriptFile file, int depth, String name, int kind, LevelSpec level, String expected, String pattern) {
      super(engine, file, depth, name, kind, level, pattern);
      this.expected = expected;
   }

   public final boolean accepts(IrcMessage message) {
      ScriptEngine engine = this.engine;
      LevelSpec entry;
      // A negated entry rejects messages whose source is the session's own nick.
      if((entry = this.entry).isNegated() && message.parent.isNick(message.source)) {
         return false;
      } else {
         String expected = this.expected;
         // A variable that is unknown, null or "$null" rejects the message.
         if(ScriptEngine.NameChecks.isVariable(expected)) {
            ScriptEngine.ValueLookup lookup;
            if((lookup = engine.lookupValue(message.data, expected)) == null) {
               return false;
            }

            String value;
            if((value = lookup.getValue()) == null || value.equalsIgnoreCase("$null")) {
               return false;
            }

            expected = value;
         }

         // The sender is compared with the session's ignore-list collator, by mask or by equality.
         if(!message.parent.ignoreList
               .matchesOrEquals(message.sender, expected)) {
            return false;
         } else {
            return super.accepts(message);
         }
      }
   }
}
