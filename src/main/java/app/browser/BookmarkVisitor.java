/*
 * Callback that receives one Bookmark per visit call.
 */
package app.browser;

public interface BookmarkVisitor {
   
   void visit(Bookmark bm);
}
