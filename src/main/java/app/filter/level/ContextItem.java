/*
 * Command arguments built from a scheduled task: the task name serves as the command text, is
 * tokenized into the inherited tokens and offsets, and is returned as the title.
 */
package app.filter.level;

import app.irc.CommandArgs;
import app.irc.IrcDocument;
import app.irc.IrcSession;

public final class ContextItem extends CommandArgs {
   private IrcSession.ScheduledTask template;

   public ContextItem(IrcSession session, IrcSession.ScheduledTask command, Object source, IrcDocument destination) {
      // The flags are 32, plus 1 while the session is connected.
      super(session, source, destination, command.taskName, 32 | (session.isConnected()? 1 : 0));
      this.template = command;
      IrcSession.tokenize(command.taskName, this.tokens, this.offsets, null, true);
   }

   public final String getTitle() {
      return this.template.taskName;
   }
}
