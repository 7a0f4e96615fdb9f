/*
 * Bookmark-tree node holding a name, an optional description, a creation date and a list of
 * bookmarks, subfolders and separators. clone and deepCopy both copy the whole subtree by
 * recursing into subfolders. writeXml and fromXml convert a folder and its descendants to and from
 * nested folder elements, storing the creation time as milliseconds.
 */
package app.browser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableLong;
import app.util.StringUtil;

/**
 * children holds Bookmark, Folder and SeparatorBookmark objects and is null when the folder was built
 * without any.
 */
public final class Folder extends AbstractBookmark implements Serializable, Cloneable {

   public String name;
   public String description;
   public Vector children;
   /**
    * Defaults to the construction time; the copying and XML-reading paths replace it through the
    * private constructor.
    */
   public Date creation = new Date();

   public Folder(String name, String description) {
      this.name = name;
      this.description = description;
   }
   
   private Folder(String name) {
      this.name = name;
   }
   
   /**
    * Sets every field at once for the copying and reading paths; the children vector is stored as
    * given, not copied.
    */
   private Folder(String name, String desc, Vector children, Date creation) {
      this(name);
      description = desc;
      this.children = children;
      this.creation = creation;
   }
   
   public final Object clone() {
      // Null children stay null and an empty vector becomes a new empty one, so the copy keeps the
      // original's shape. Every child must be an AbstractBookmark, or the cast throws
      // ClassCastException.
      Vector _children = null;
      if (children != null) {
         _children = new Vector();
         for (int i = 0; i < children.size(); ++i) {
            _children.addElement(((AbstractBookmark)children.elementAt(i)).clone());
         }
      }
      // The creation Date is cloned, so changing one folder's date leaves the other's alone.
      return new Folder(name, description, _children, (Date)creation.clone());
   }
   
   /**
    * Unlike clone, this copies only Bookmark, Folder and separator children and silently drops any
    * others.
    * The copy shares the same creation Date object as the original.
    */
   public final Folder deepCopy() {
      Vector _children = null;
      if (children != null) {
         _children = new Vector();
         for (int i = 0; i < children.size(); ++i) {
            Object o = children.elementAt(i);
            if (o instanceof Bookmark) {
               // Bookmarks are copied with copy() and subfolders recurse through deepCopy, so
               // nested folders follow the same rules.
               _children.addElement(((Bookmark)o).copy());
            }
            else if (o instanceof Folder) {
               _children.addElement(((Folder)o).deepCopy());
            }
            else if (o instanceof SeparatorBookmark) {
               _children.addElement(((SeparatorBookmark)o).clone());
            }
         }
      }
      return new Folder(name, description, _children, creation);
   }
   
   public final void writeXml(PrintWriter writer, int indent) {
      StringUtil.writeIndent(writer, indent);
      writer.print("<folder name=\"" + StringUtil.escapeXml(name) + "\"");
      
      if (description != null) {
         writer.print(" description=\"" + StringUtil.escapeXml(description) + "\"");
      }
      // Written as epoch milliseconds, the same number fromXml turns back into a Date.
      writer.print(" creation=\"" + creation.getTime() + "\"");

      // A null and an empty child list both produce a self-closing element, e.g. <folder name="A"
      // creation="0"/> for a folder with no description.
      if ((children == null) || (children.size() == 0)) {
         writer.println("/>");
      }
      else {
         writer.println(">");
         // Each child is written one indent level deeper. Objects of any other type are skipped,
         // so they do not survive a write and read cycle.
         for (int i = 0; i < children.size(); ++i) {
            Object o = children.elementAt(i);
            if (o instanceof Bookmark) {
               ((Bookmark)o).writeXml(writer, indent + 1);
            }
            else if (o instanceof Folder) {
               ((Folder)o).writeXml(writer, indent + 1);
            }
            else if (o instanceof SeparatorBookmark) {
               // The separator instance itself is not passed; only its position among the children
               // is written.
               SeparatorBookmark.writeSeparator(writer, indent + 1);
            }
         }
         StringUtil.writeIndent(writer, indent);
         writer.println("</folder>");
      }
   }
   
   public static Folder fromXml(XmlParser parser, ParentElement elem) {

      String name = parser.getAttributeValue(elem, "name");
      String desc = parser.getAttributeValue(elem, "description");
      
      MutableLong mcreation = new MutableLong();
      // When getLongAttribute returns false, the creation time falls back to the moment of
      // reading.
      Date creation = parser.getLongAttribute(elem, "creation", mcreation) ?
                         new Date(mcreation.value) : new Date();
      
      Vector children = null;
      // Only child elements tagged bookmark, folder or separator are kept, and nested folders are read
      // recursively. Other tags, non-parent children and entries whose read returns null are
      // skipped.
      Vector childElems = elem.children;
      if (childElems != null) {
         // A child list that exists but has no matching tags becomes an empty vector rather than
         // null; writeXml treats both the same way.
         children = new Vector();
         for (int i = 0; i < childElems.size(); ++i) {
            Element2 child = (Element2)childElems.elementAt(i);
            if (child.isParent()) {
               ParentElement pel = (ParentElement)child;
               String tag = pel.tagName;
               if (tag.equals("bookmark")) {
                  Bookmark bookmark;
                  if ((bookmark = Bookmark.read(parser, pel)) != null) {
                     children.addElement(bookmark);
                  }
               }
               else if (tag.equals("folder")) {
                  Folder folder;
                  if ((folder = Folder.fromXml(parser, pel)) != null) {
                     children.addElement(folder);
                  }
               }
               else if (tag.equals("separator")) {
                  children.addElement(SeparatorBookmark.create());
               }
            }
         }
      }
      return new Folder(name, desc, children, creation);
   }
}
