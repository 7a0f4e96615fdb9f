/*
 * Builds Swing menu entries from script-defined nodes. addItem and addSeparator append nodes in
 * definition order, placing each deeper node under the most recent chain of submenus according to
 * its level. build then walks the top-level nodes, and each node adds itself and its children to a
 * parent menu, a popup or a menu, returning a running count of the entries added. Each ActionNode
 * runs its condition script at build time to get its label, mnemonic, disabled and checked flags
 * and any dynamic entries, and it dispatches its action script when clicked.
 */
package app.filter.level;

import app.irc.IrcDocument;
import app.irc.IrcSession;
import app.util.MutableInt;
import app.util.MutableString;
import app.util.StringUtil;
import app.util.ValueHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class MenuBuilder {
   /**
    * Menu names this builder contributes to, keyed lowercase.
    */
   private Hashtable names;
   /**
    * Top-level nodes in definition order; stays null until the first node is added.
    */
   private Vector items;

   public MenuBuilder(Hashtable names) {
      this.names = names;
   }

   /**
    * The table is keyed by the lowercased menu names.
    */
   private boolean isNameEnabled(String name) {
      return this.names.containsKey(name.toLowerCase());
   }

   public final void addSeparator(int level) {
      // A separator with level 0 goes to the top level; otherwise it nests like any other node.
      this.addNode(this.new SeparatorNode(level));
   }

   public final boolean addItem(ReplyEvent condition, ReplyEvent action, int level) {
      // A node without an action becomes a submenu. The result is false when the node cannot be
      // placed.
      return this.addNode(this.new ActionNode(level, condition, action));
   }

   private boolean addNode(Node node) {
      if(this.items == null) {
         this.items = new Vector();
      }

      int level;
      // Level 0 is always appended at the top level.
      if((level = node.level) == 0) {
         this.items.addElement(node);
         return true;
      } else {
         Node candidate;
         // A deeper node is handed only to the last top-level submenu. For example, with top-level
         // nodes [submenu A, item B], a level-1 node goes under A; with no top-level submenu it is
         // rejected.
         for(int index = this.items.size(); index > 0; index = index) {
            --index;
            if((candidate = (Node)this.items.elementAt(index)).isSubmenu()) {
               return candidate.attach(node);
            }
         }

         return false;
      }
   }

   public final int build(IrcSession session, Object source, IrcDocument destination, String name, JPopupMenu popup, JMenu menu, String[] args, int count) {
      // When the name is not enabled or nothing has been added, count comes back unchanged.
      if(this.isNameEnabled(name) && this.items != null) {
         for(int index = 0; index < this.items.size(); count = count) {
            Node node = (Node)this.items.elementAt(index);
            // Each node returns the updated total, so count accumulates across all nodes and their
            // children.
            count = node.addTo(session, source, destination, name, popup, menu, args, count);
            ++index;
         }

         return count;
      } else {
         return count;
      }
   }

   private abstract class Node {
      /**
       * Set by attach; a non-null parent tells ActionNode.addTo to expand dynamic entries in place
       * of its own item.
       */
      public Node parent;
      public int level;
      public Vector children;

      public Node(Node parent, int level) {
         this.parent = parent;
         this.level = level;
      }

      public Node(int level) {
         this(null, level);
      }

      public final boolean attach(Node node) {
         int level;
         // A node is placed only under a submenu that is shallower than it. A node exactly one
         // level deeper becomes a child; a node deeper still recurses into the last child that is
         // a submenu. For example, a level-2 node under a level-0 submenu goes into that submenu's
         // last level-1 submenu, and without one it is refused.
         if((level = node.level) > this.level && this.isSubmenu()) {
            if(this.level == level - 1) {
               if(this.children == null) {
                  this.children = new Vector();
               }

               node.parent = this;
               this.children.addElement(node);
               return true;
            }

            if(this.children == null) {
               return false;
            }

            for(int index = this.children.size(); index > 0; index = index) {
               --index;
               Node child;
               if((child = (Node)this.children.elementAt(index)).isSubmenu()) {
                  return child.attach(node);
               }
            }
         }

         return false;
      }

      public abstract boolean isSubmenu();

      public abstract int addTo(IrcSession session, Object source, IrcDocument destination, JMenu parentMenu, String name, JPopupMenu popup, JMenu menu, String[] args, int count);

      public final int addTo(IrcSession session, Object source, IrcDocument destination, String name, JPopupMenu popup, JMenu menu, String[] args, int count) {
         // Top-level entry point: there is no enclosing submenu, so parentMenu is null.
         return this.addTo(session, source, destination, null, name, popup, menu, args, count);
      }
   }

   private final class ActionNode extends Node {
      private ReplyEvent condition;
      private ReplyEvent action;

      public ActionNode(int level, ReplyEvent condition, ReplyEvent action) {
         super(level);
         this.condition = condition;
         this.action = action;
      }

      public final boolean isSubmenu() {
         // A node with no action is a submenu whose children come from attach.
         return this.action == null;
      }

      /**
       * A "&&" collapses to "&", and the first single "&" is removed, with its position returned
       * as the mnemonic. For example, "Save &As" gives "Save As" with mnemonic 5, and "A&&B" gives
       * "A&B" with mnemonic -1. A label left empty, such as "&", gives null.
       */
      private static String stripMnemonic(String result, MutableInt mnemonic) {
         int index = 0;
         for(; (index = result.indexOf('&', index)) != -1;
        		 result = result.substring(0, index) + result.substring(index + 1),
        		 index += 1) {
            // A lone "&", or one at the end, is the mnemonic marker. A doubled one is shortened by
            // the loop's update clause, and the search resumes after the kept "&".
            if(index + 1 >= result.length() || result.charAt(index + 1) != '&') {
            	result = result.substring(0, index) + result.substring(index + 1);
            	break;
            }
         }

         if(result.length() == 0) {
        	 return null;
         } else {
        	 mnemonic.value = index;// "&"
        	 return result;// "&&" risolti e 1 "&" tolto
         }
      }

      private boolean evaluate(IrcSession session, Object source, IrcDocument
     		 destination, String name, String[] args, MutableString label,
     		 MutableInt mnemonic, MutableInt flags, ValueHolder items) {
         // With no condition, the entry is hidden.
         if(this.condition == null) {
            return false;
         } else {
            StringBuffer buffer = new StringBuffer();
            MenuSpec spec = ReplyEvent.createEvent(session, source, destination, name, args);
            int status;
            // A nonzero status from the condition script hides the entry.
            if((status = this.condition.writeTo(buffer, spec)) != 0) {
               return false;
            } else {
               // Flags and items are copied before the label is checked, so dynamic entries
               // survive even when the label is empty.
               flags.value = spec.entryFlags;
               items.value = spec.items;
               String text;
               // An empty label or "$null" hides the entry.
               if((text = buffer.toString()).length() == 0 || text.equalsIgnoreCase("$null")) {
               	  return false;
               }
               String stripped;
               if((stripped = stripMnemonic(text, mnemonic)) == null) {
                  return false;
               } else {
                  label.value = stripped;
                  return true;
               }
            }
         }
      }

      public final int addTo(final IrcSession session, final Object
       source, final IrcDocument destination, JMenu parentMenu, final String name, JPopupMenu popup, JMenu menu, String[] args, int count) {
         MutableString label = new MutableString();
         MutableInt mnemonic = new MutableInt(-1);
         MutableInt flags = new MutableInt(0);
         ValueHolder items = new ValueHolder();
         // A hidden node is not returned from yet, because the dynamic-entry branch below ignores
         // hidden.
         boolean hidden = !this.evaluate(session, source,
        		 destination, name, args, label, mnemonic, flags, items);

         // Lista di elenco [attributi "label:item"] da aggiungere
         Vector v = (Vector)items.value;
         JMenuItem item;// (sub)menu item
         int flag;
         // Dynamic entries are expanded only for a nested node, and they replace the node's own
         // item. They go into parentMenu, else menu, else popup.
         if(v != null && this.parent != null) {
            // expand submenu items
            for(int index = 0; index < v.size(); index++) {
               MenuSpec.ItemSpec itemSpec = (MenuSpec.ItemSpec)v.elementAt(index);
               String label1 = itemSpec.label;
               String text = null;

               // se contiene ":" o dev'essere senza text
               if((flag = label1.indexOf(':')) != -1) {
                  String spec = label1;
                  label1 = label1.substring(0, flag);
                  text = StringUtil.trimSpaces(spec.substring(flag + 1));
               }

               // "-" always adds a separator. Other entries need a non-empty label and a command,
               // and those without both are skipped silently.
               if(label1.length() != 0) {
                  if(label1.equals("-")) {// separatore
                     if(parentMenu != null) {
                        parentMenu.addSeparator();
                     } else if(menu != null) {
                        menu.addSeparator();
                     } else {
                        popup.addSeparator();
                     }

                     ++count;
                  } else if(text != null && text.length() != 0) {
                     MutableInt mnemonic1 = new MutableInt(-1);

                     if((label1 = stripMnemonic(label1, mnemonic1)) != null) {
                        item = itemSpec.isChecked()? new JCheckBoxMenuItem(label1) : new JMenuItem(label1);

                        if((flag = mnemonic1.value) != -1) {
                           item.setDisplayedMnemonicIndex(flag);
                        }

                        // Each dynamic entry gets its own ReplyEvent of kind 1, built from the
                        // condition's engine and context, and a click dispatches it with the same
                        // session, destination, name and args.
                        final ReplyEvent itemAction = new ReplyEvent(text, 1, this.condition.engine, this.condition.context);
                        if(itemSpec.isDisabled()) {
                           item.setEnabled(false);
                        }

                        if(itemSpec.isChecked()) {
                           item.setSelected(true);
                        }

                        item.addActionListener(new ActionListener() {
                           public final void actionPerformed(ActionEvent event) {
                              itemAction.dispatch(session, source, destination, name, args);
                           }
                        });
                        if(parentMenu != null) {
                           parentMenu.add(item);
                        } else if(menu != null) {
                           menu.add(item);
                        } else {
                           popup.add(item);
                        }

                        ++count;
                     }
                  }
               }
            }

            // One is added per separator or item actually placed.
            return count;
         } else if(hidden) {
        	 return count;
         } else {
            int attrs;
            // Bit 1 marks the entry disabled and bit 2 marks it checked, as read from the
            // condition's entryFlags.
            boolean disabled = ((attrs = flags.value) & 1) == 1;
            boolean checked = (attrs & 2) == 2;

            // The submenu counts as one entry, and its children are built into it and add their
            // own counts.
            if(this.isSubmenu()) {
               JMenu submenu = new JMenu(label.value);

               ++count;
               v = this.children;

               if(v != null) {
            	   for(int index1 = 0; index1 < v.size(); index1++) {
            		   Node childNode = (Node)v.elementAt(index1);
            		   count = childNode.addTo(session, source, destination, submenu, name,
                         popup, menu, args, count);
                  }
               }
               item = submenu;
            } else {
               ActionListener actionListener = new ActionListener() {
                  public final void actionPerformed(ActionEvent event) {
                     ActionNode.this.action.dispatch(session, source, destination, name, args);
                  }
               };
               // A checked action entry becomes a checkbox item; for a submenu, checked only calls
               // setSelected.
               if(checked) {
            	   item = new JCheckBoxMenuItem(label.value);
               } else {
            	   item = new JMenuItem(label.value);
               }
               item.addActionListener(actionListener);

               ++count;
            }

            if((flag = mnemonic.value) != -1) {
            	item.setDisplayedMnemonicIndex(flag);
            }
            if(disabled) {
            	item.setEnabled(false);
            }
            if(checked) {
            	item.setSelected(true);
            }
            // Entries go into parentMenu, else popup, else menu.
            if(parentMenu != null) {
               parentMenu.add(item);
            } else if(popup != null) {
               popup.add(item);
            } else {
               menu.add(item);
            }
            return count;
        }
      }
   }

   /**
    * Never a submenu, so attach can place nothing under a separator.
    */
   private final class SeparatorNode extends Node {
      public SeparatorNode(int level) {
         super(level);
      }

      public final boolean isSubmenu() {
         return false;
      }

      /**
       * Uses the same placement order as ActionNode and adds one to the count.
       */
      public final int addTo(IrcSession session, Object source, IrcDocument destination, JMenu parentMenu, String name, JPopupMenu popup, JMenu menu, String[] args, int count) {
         if(parentMenu != null) {
            parentMenu.addSeparator();
         } else if(popup != null) {
            popup.addSeparator();
         } else {
            menu.addSeparator();
         }

         ++count;
         return count;
      }
   }
}
