/*
 * Carries a menu condition's invocation context and collects what the condition reports back: the
 * entry flags and a list of dynamic entries, each with a label and flag bits.
 */
package app.filter.level;

import app.irc.CommandArgs;
import app.irc.IrcDocument;
import app.irc.IrcSession;
import app.util.MutableInt;

import java.util.Vector;

/**
 * Menu conditions run with this spec. entryFlags is read back as the entry's flags (1 disabled, 2 checked),
 * and items holds the dynamic entries. The five-argument constructor uses flags 64 plus 1 when
 * connected.
 */
public final class MenuSpec extends CommandArgs {
   public String name;
   public int entryFlags;
   public Vector items;

   private MenuSpec(IrcSession session, Object source, IrcDocument destination, String name, String[] args, MutableInt ignored) {
      super(session, source, destination, args, 64 | (session.isConnected() ? 1 : 0));
      this.name = name;
   }

   public MenuSpec(IrcSession session, Object source, IrcDocument destination, String name, String[] args) {
      this(session, source, destination, name, args, (MutableInt)null);
   }

   /**
    * Lets the caller choose the flags in place of 64 and the connected bit.
    */
   public MenuSpec(IrcSession session, Object source, IrcDocument destination, String name, String[] args, int flags) {
      super(session, source, destination, args, flags);
      this.name = name;
   }

   /**
    * Items keep insertion order, and MenuBuilder expands them in that order.
    */
   public final void addItem(String label, int flags) {
      if(this.items == null) {
         this.items = new Vector();
      }

      this.items.addElement(new ItemSpec(label, flags));
   }

   public final class ItemSpec {
      public String label;
      private int flags;

      /**
       * The label may be "-" for a separator or "label:command", which MenuBuilder splits at the
       * first colon.
       */
      public ItemSpec(String label, int flags) {
         this.label = label;
         this.flags = flags;
      }

      /**
       * Only bit 1 (disabled) and bit 2 (checked) are read; any other bits are ignored.
       */
      public final boolean isDisabled() {
         return (this.flags & 1) == 1;
      }

      public final boolean isChecked() {
         return (this.flags & 2) == 2;
      }
   }
}
