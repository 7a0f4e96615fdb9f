/*
 * Gates the inherited handler behind accepts: a rejected message returns 0 without running
 * anything, and an accepted one returns CommandEvent.handle's status.
 */
package app.filter.level;

public abstract class ConditionalAction extends CommandEvent {
   public ConditionalAction(ScriptEngine engine, ScriptFile file, int depth, String name, int kind, LevelSpec level) {
      super(engine, file, depth, name, kind, level);
   }

   public abstract boolean accepts(IrcMessage message);

   public final int handle(IrcMessage message) {
      return this.accepts(message) ? super.handle(message) : 0;
   }
}
