/*
 * Frame that forwards its public operations to a BrowserWindow2 view built in the private
 * constructor. The public constructors open it at 600 by 400 with a localized title and call
 * markLoadOnShow on the view. A URL argument is converted to its string form, and null stays null.
 * The static helpers hand bookmark menus and lists straight to BrowserWindow2.
 */
package app.browser;

import app.irc.WindowManager;
import app.lang.Lang;
import app.ui.ManagedFrame;

import java.net.URL;
import java.util.Vector;

import javax.swing.JMenu;

public final class BrowserWindow extends ManagedFrame
{
  private BrowserWindow2 view;

  private BrowserWindow(String title, WindowManager.FrameOwner owner, String url, int width, int height)
  {
    super(title);

    view = new BrowserWindow2(this,  title, owner, url, width, height);
  }

  public BrowserWindow(String url, WindowManager.FrameOwner owner)
  {
    this(  Lang.getDecodedString("ui.browser.title2"), owner, url, 600, 400);

    // Called after the view exists, because the chained private constructor creates it.
    view.markLoadOnShow();
  }

  public BrowserWindow(URL url, WindowManager.FrameOwner owner)
  {
    this(url != null ? url.toString() : null, owner);
  }

  public final void setUrl(String url)
  {
    view.navigate(url);
  }

  public final void hideWindow()
  {
    view.closeWindow();
  }

  public static void populateMenu(JMenu menu, Vector bookmarks, BookmarkVisitor listener) {
    BrowserWindow2.buildBookmarksMenu(menu, bookmarks, listener);
  }

  public static Vector normalizeUrls(Vector bookmarks) {
    return BrowserWindow2.flattenBookmarks(bookmarks);
  }

  public final void reload()
  {
    view.onShow();
  }

  /**
   * Despite its name, this only calls sizeWindow on the view.
   */
  public final void goHome()
  {
    view.sizeWindow();
  }

  public final String getUrl()
  {
    return view.getPageUrl();
  }
}
