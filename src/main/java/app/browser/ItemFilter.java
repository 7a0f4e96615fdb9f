/*
 * BookmarkContainer that also reports whether it is read-only, a folder or a bookmark.
 */
package app.browser;

public interface ItemFilter extends BookmarkContainer {
      
   boolean isReadOnly();
   boolean isFolder();
   boolean isBookmark();
}
