/*
 * Shows web pages, local files, generated directory listings and handler-supplied content in a
 * read-only editor pane, keeping a back/forward history of DocumentLink entries. The loadUrl, load
 * and hyperlink paths choose what to do from the location's form and its connection's content
 * type. Text and HTML streams go through openStream, which follows redirects by hand and gathers
 * headers, and then loadFromConnection, which either reads the document at once or hands it to a
 * PageLoader thread. The loading field holds the CancelableStream of that thread, guarded by this
 * object's lock, so Stop and any newer load can abort it. Outcomes go to the BrowserWindow2
 * listener as status codes and callbacks, and each listener use is skipped when it is null.
 */
package app.browser;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import app.Log;
import app.lang.Lang;
import app.ui.UiUtils;
import app.util.MutableBoolean;
import app.util.MutableString;
import app.util.StringUtil;

/**
 * File and web browser component.
 */
public final class PageBrowser extends JEditorPane implements MouseListener,
                                                             HyperlinkListener {

  /* Event listener. */
  private BrowserWindow2 listener;

  /* History. */
  private Vector history = new Vector();
  /**
   * Index of the shown entry in history, or -1 when history is empty; pushEntry, popEntry, goBack
   * and goForward keep it at -1 or a valid index.
   */
  private int historyIndex = -1;

  /* True if content should be saved before changing pages. */
  private boolean keepContent = false;

  /* Currently hovered link. */
  private URL hoveredLink = null;

  /* Scroll pane that contains us. */
  public JScrollPane scrollPane;

  /* User agent name sent with web requests. */
  private String userAgent =
    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; CBIRC)";

  /**
   * Response headers gathered by openStream and copied into the next document created by
   * loadFromConnection, which then clears the table, so the two calls must run in that order.
   */
  private Hashtable headers;
  /**
   * Stream of the running asynchronous load, or null; read and written only under this object's
   * lock, by loadFromConnection, cancelLoad and the PageLoader that owns it.
   */
  private CancelableStream loading;

  /**
   * Creates a new PageBrowser.
   */
  public PageBrowser(BrowserWindow2 listener) {
    // Starts as an empty plain-text page so the pane has a valid kit and document before the first
    // load.
    super("text/plain", "");

    this.listener = listener;
    // JEditorPane only fires hyperlink activation events while not editable, which hyperlinkUpdate
    // relies on.
    super.setEditable(false);
    super.addMouseListener(this);
    super.addHyperlinkListener(this);
  }

  /**
   * Returns the current page URL.
   */
  public final String getCurrentUrl() {
    DocumentLink entry;

    // An empty history (historyIndex -1) yields null rather than a location.
    if((entry = currentEntry()) == null)
      return null;

    return entry.location;
  }

  /**
   * Returns true if a page is loaded.
   */
  public final boolean hasCurrent() {
    DocumentLink entry;

    if((entry = currentEntry()) != null)
      return true;

    return false;
  }

  /**
   * Returns the title of the current page.
   */
  public final String getTitle() {
    // The title lives as a property of the current document, so replacing the document replaces
    // the title too.
    return (String)super.getDocument().getProperty("title");
  }

  /**
   * Sets the page title.
   */
  private void setTitle(String title) {
    super.getDocument().putProperty("title", title);
  }

  /**
   * Returns the current history entry.
   */
  private DocumentLink currentEntry() {
    // Guards elementAt against the -1 "no entry" index.
    if(this.historyIndex < 0)
      return null;

    return(DocumentLink)this.history.elementAt(this.historyIndex);
  }

  /**
   * Empties the history.
   */
  private void clearHistory() {
    // Resetting the index together with the vector keeps the -1 meaning "nothing loaded".
    this.history.removeAllElements();
    this.historyIndex = -1;

    // The listener hears about a cleared history as the end of a load.
    if(this.listener != null)
      this.listener.onLoadEnd();
  }

  /**
   * Adds the given content as a page and displays it.
   */
  private boolean pushPage(String content, String contentType, String location,
                           String name, boolean clear) {

    // Clearing and saving are exclusive: a cleared history has no current entry whose scroll
    // position would need keeping.
    if(clear)
      clearHistory();
    else
      saveCurrentEntry();

    DocumentLink entry;

    // Kind 3 marks an entry whose content is kept in the entry itself, so restoreEntry redisplays
    // it without fetching anything.
    entry = new DocumentLink(location, name, 3);
    entry.setTitles(content, contentType);
    pushEntry(entry);

    if(this.listener != null)
      this.listener.visit(this);

    // Handler content is shown directly; no connection is opened for it.
    setContentLater(contentType, content);
    setTitle(name);

    if(this.listener != null)
      this.listener.onStatusChange(0);

    return true;
  }

  /**
   * Compared case-insensitively, so "FILE:" and "file:" both count as local.
   */
  private static boolean isFileUrl(URL url) {
    String protocol;

    if(((protocol = url.getProtocol()) != null) &&
       protocol.equalsIgnoreCase("file"))
      return true;

    return false;
  }

  /**
   * Error page text comes from the language table, with the path inserted already escaped.
   */
  private static String directoryErrorPage(File file) {
    return Lang.formatEscapedOne("ui.browser.errDir", file.toString());
  }

  /**
   * Builds an HTML table of the directory's entries, and writes the canonical path into title for
   * the caller to use as page title and entry target.
   */
  private String buildDirectoryListing(File file, MutableString title) {

    if(!file.exists())
      return directoryErrorPage(file);

    StringBuffer buffer = new StringBuffer();

    try {
      // Resolving to the canonical path makes the heading, the title and each link show one
      // normalized path; a failure here yields the error page instead.
      file = file.getCanonicalFile();
    } catch(Exception e) {
      return directoryErrorPage(file);
    }

    title.value = file.toString();

    /* Start the page. */
    buffer.append(                    "<html>\n");
    buffer.append(                    "<body>\n");
    buffer.append("<h1>");
    buffer.append(HtmlWriter.escape(Lang.formatEscapedOne("ui.browser.files",
                                                          file.toString())));
    buffer.append("</h1>\n");
    buffer.append(                    "<table border=0 cellspacing=0>\n");

    File[] files;
    String path, name;

    // listFiles returns null for an unreadable directory, which yields a page with an empty table
    // instead of an exception.
    if((files = file.listFiles()) != null) {
      for(int i = 0; i < files.length; i++) {
        path = files[i].getPath();
        name = files[i].getName();
        buffer.append("<tr>\n");
        // Each name links back through a file URL, so clicking it goes through loadLink and lists
        // subdirectories again.
        buffer.append(" <td><a href=\"file://" + HtmlWriter.escape(path) + "\">" +
                      HtmlWriter.escape(name) + "</a></td>\n");

        // Directories show a literal DIR marker instead of a byte size.
        if(files[i].isDirectory())
          buffer.append(" <td>" + "&lt;DIR&gt;" + "</td>\n");
        else
          buffer.append(" <td>" + StringUtil.formatSize(files[i].length()) +
                        "</td>\n");

        // Date.toString gives the modification time in the default zone and format.
        buffer.append(" <td>" + new Date(files[i].lastModified()) + "</td>\n");
        buffer.append("</tr>\n");
      }
    }

    /* End the page. */
    buffer.append(                      "</table>\n");
    buffer.append(                    "</body>\n");
    buffer.append(                    "</html>");

    return buffer.toString();
  }

  /**
   * Loads a URL is a new page.
   */
  public final boolean loadUrl(URL url) {
    // Passing false keeps the history, so the new page is pushed after the current one.
    return loadUrlMode(url, false);
  }

  /**
   * Loads a URL.
   * @param keep true to clear the history first
   */
  private boolean loadUrlMode(URL url, boolean keep) {
    // A null event marks the load as not user-triggered, so the busy check in loadLink does not
    // apply.
    return loadLink(null, url, keep);
  }

  /**
   * Loads a URL.
   * @param event event causing the load, null for initial load
   * @param keep true to clear the history first
   */
  private boolean loadLink(HyperlinkEvent event, URL url, boolean keep) {
    // A null URL is treated as nothing to do and reported as success.
    if(url == null)
      return true;

    /* Ignore clicks while busy. */
    if((this.listener != null) && (event != null)) {
      // Link clicks are dropped, still reporting success, while the listener says it is busy.
      if(this.listener.isBusy())
        return true;

      if(this.listener.isBusy())
        return true;
    }

    /* List directories, load other URLs. */
    boolean isDir = false;
    File dirFile = null;

    // Only file URLs that resolve to existing directories get a generated listing; plain files
    // take the connection path below.
    if(isFileUrl(url)) {
      String path = url.toString();
      File file;
      // Everything after the first colon is tried as the path: "file:/home/x" gives "/home/x".
      int start = path.indexOf(':') + 1;

      if(!(file = new File(path.substring(start))).exists()) {
        /* File not found, try without slashes. */
        for(;(start < path.length()) && (path.charAt(start) == '/');
            start++) {
        }

        file = new File(path.substring(start));
      }

      if(file.exists() && file.isDirectory()) {
        isDir = true;
        dirFile = file;
      }
    }

    DocumentLink entry;
    String content, contentType;

    entry = currentEntry();

    // The keep flag clears the history; otherwise the current entry's scroll position is saved
    // before a new entry is pushed.
    if(keep)
      clearHistory();
    else
      saveCurrentEntry();

    // Kind 2 marks a directory listing and kind 1 a fetched URL; restoreEntry branches on this
    // number.
    entry = new DocumentLink(url, isDir ? 2 : 1);

    pushEntry(entry);

    if(this.listener != null)
      this.listener.visit(this);

    // Directory listings are built in memory and stored in the entry, so Back and Reload can show
    // or rebuild them without a connection.
    if(isDir) {
      MutableString title = new MutableString();

      content = buildDirectoryListing(dirFile, title);
      contentType = "text/html";
      setTitle(title.value);
      entry.subtitle = contentType;
      entry.file = dirFile;
      entry.target = title.value;
      entry.setTitles(content, contentType);
      setContentLater(contentType, content);

      if(this.listener != null)
        this.listener.onStatusChange(0);

      return true;
    }

    try {
      // The entry is pushed before connecting so that every failure branch below can drop it again
      // with popEntry.
      URLConnection connection = url.openConnection();

      // Every connection this class opens sends the same User-Agent.
      connection.setRequestProperty("User-Agent", this.userAgent);

      /* Show content of known types. */
      if((contentType = connection.getContentType()) == null) {
        // Without a content type the page cannot be shown, so its entry is removed and the
        // listener gets a load error.
        popEntry();

        if(Log.verbose)
          Log.log("Browser error: content type == null");

        if(this.listener != null) {
          this.listener.onStatusChange(3);
          this.listener.showLoadError(this, url.toString());
        }

        return false;
      }

      int semicolon;

      // Parameters are stripped before comparing, so "text/html; charset=UTF-8" becomes
      // "text/html".
      if((semicolon = contentType.indexOf(';')) != -1)
        contentType = contentType.substring(0, semicolon);

      // HTML and plain text are switched to the matching type with no text, then filled from the
      // same connection by loadFromConnection.
      if((contentType = contentType.trim()).equals("text/html")) {
        /* HTML. */
        entry.subtitle = "text/html";
        setContentLater("text/html", null);
        loadFromConnection(url, connection, null);
      } else if(contentType.equals("text/plain")) {
        /* Text. */
        entry.subtitle = "text/plain";
        setContentLater("text/plain", null);
        loadFromConnection(url, connection, null);
      } else if(contentType.equals("image/gif") ||
                contentType.equals("image/jpeg") ||
                contentType.equals("image/png")) {
        /* Image. */
        String urlName = url.toString();

        // Images are wrapped in a small HTML page whose img tag points at the image URL, so the
        // HTML kit fetches and draws it.
        content = "<html>\n<body>\n<img src=\"" + HtmlWriter.escape(urlName) +
          "\">\n" +
          "</body>\n" + "</html>";
        contentType = "text/html";
        // Kept as given content, so Back and Reload show the page again instead of the image bytes.
        entry.index = 3;
        entry.setTitles(content, contentType);
        setContentLater(contentType, content);

        if(this.listener != null)
          this.listener.onStatusChange(0);
      } else {
        // Other types are not shown: the entry is dropped and the open connection is handed to the
        // listener as a download.
        popEntry();

        if(this.listener != null) {
          this.listener.onStatusChange(1);
          this.listener.onDownload(url, connection);
        }
      }

      return true;
    } catch(Throwable t) {
      // Any failure, including errors thrown while reading a synchronous page, removes the pushed
      // entry and reports a load error.
      if(Log.verbose) {
        Log.log("Exception in loadURL!");
        t.printStackTrace();
      }

      popEntry();

      if(this.listener != null) {
        this.listener.onStatusChange(2);
        this.listener.showLoadError(this, url.toString());
      }

      return false;
    }
  }

  /* Sets the content type and text later in the event thread. */
  private final class ContentUpdater implements Runnable {
    private String contentType;
    private String content;

    public ContentUpdater(String contentType, String content) {
      this.contentType = contentType;
      this.content     = content;
    }

    /**
     * The type is set before the text so the text is parsed by the kit for that type.
     */
    public final void run() {
      setContentType(this.contentType);
      setText(this.content);
    }
  }

  /**
   * Executes a content updater in the event thread.
   */
  private void setContentLater(String contentType, String content) {
    // Funnels every content change through the event thread, since these methods also run from
    // load threads.
    UiUtils.runOnEdt(new ContentUpdater(contentType, content));
  }

  /**
   * Sets the page.
   */
  public final void setPage(URL url) throws IOException {
    // Overrides JEditorPane.setPage so external callers load through this class's own connection
    // and redirect handling, with no scroll position to restore.
    loadPageAt(url, (Point)null);
  }

  /**
   * Loads the page at the given URL.
   */
  private void loadPageAt(URL url, Point pos) throws IOException {
    // The position is passed on so a history entry reopens where the user left it.
    URLConnection connection = url.openConnection();

    connection.setRequestProperty("User-Agent", this.userAgent);
    loadFromConnection(url, connection, pos);
  }

  /**
   * Loads the page using the given connection.
   */
  private void loadFromConnection(final URL url, URLConnection connection,
                                  final Point pos) throws IOException {

    // Rejecting a null URL or connection here turns it into an IOException that callers already
    // catch.
    if((url == null) || (connection == null))
      throw new IOException("invalid url");

    // The old page URL is captured before any change so the "page" property event can report old
    // and new.
    final URL page = getPage();
    InputStream stream;

    /* Reset scrolling. */
    UiUtils.runOnEdt(new Runnable() {
      public final void run() {
        // Scrolls to the top so the new page does not open at the old scroll offset.
        scrollRectToVisible(new Rectangle(0, 0, 1, 1));
      }
    });

    /* Get the stream. */
    stream = openStream(url, connection);

    // openStream has just run setContentType with the response's type, so the kit fetched here
    // matches the incoming data.
    final EditorKit kit = getEditorKit();

    if(kit != null) {
      // A fresh document is filled, leaving the current one untouched until setDocument swaps it
      // in.
      final Document doc = kit.createDefaultDocument();

      // Headers collected by openStream become document properties, including "stream" set to the
      // final URL after redirects.
      if(this.headers != null) {
        Enumeration e = this.headers.keys();

        while(e.hasMoreElements()) {
          Object key = e.nextElement();

          doc.putProperty(key, this.headers.get(key));
        }

        // Clearing keeps one page's headers from leaking into the next document.
        this.headers.clear();
      }

      /* Record the source URL in the document. */
      if(doc.getProperty("stream") == null)
        doc.putProperty("stream", url);

      /* Stop previous load. */
      synchronized(this) {
        // Canceling makes the old PageLoader's next read throw, so only the newest load keeps
        // filling a document.
        if(this.loading != null) {
          this.loading.cancel();
          this.loading = null;
        }
      }

      // Documents whose asynchronous load priority is zero or more are filled on a PageLoader
      // thread at that priority; others are read here.
      int p = 0;

      if(doc instanceof AbstractDocument &&
         (p = ((AbstractDocument)doc).getAsynchronousLoadPriority()) >= 0) {
       /* Set the document in the event thread before loading. */
       UiUtils.runOnEdt(new Runnable() {
         public final void run() {
           setDocument(doc);
         }
       });

        /* Load asynchronously. */
        synchronized(this) {
          // The stream is wrapped so cancelLoad and later loads can stop it; PageLoader compares
          // loading with this wrapper to tell whether it is still current.
          this.loading = new CancelableStream(stream);
          // Starting the thread under the lock means a concurrent cancel sees either no load or
          // this one, never a half-set field.
          new PageLoader(doc, this.loading, p, page, url, pos).start();
        }

        // Anchor scrolling, the "page" event and the status update are left to PageLoader once
        // reading finishes.
        return;
      } else {
        /* Load synchronously. */
        try {
          // The stream is closed even when reading fails; read may also reopen the URL when the
          // document declares another charset.
          read(stream, doc);
        } finally {
          stream.close();
        }

        /* Update document in the AWT thread. */
        UiUtils.runOnEdt(new Runnable() {
          public final void run() {
            setDocument(doc);
          }
        });
      }
    }

    /* Scroll to anchor after page and document are loaded and visible. */
    final String reference = url.getRef();

    // A fragment such as "#top" is scrolled to only after queued event-thread work, so the new
    // document is shown first.
    if(reference != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public final void run() {
          scrollToReference(reference);
        }
      });

      // Records the full URL, fragment included, on whichever document is showing.
      getDocument().putProperty("stream", url);
    }

    // Fires JEditorPane's "page" property so observers see the old and new URL.
    firePropertyChange("page", page, url);

    if(this.listener != null)
      this.listener.onStatusChange(0);
  }

  /**
   * Returns a stream to the URL.
   */
  public final InputStream getStream(URL url) throws IOException {
    // Opens a fresh connection with this browser's User-Agent; redirects are followed through
    // openStream.
    URLConnection connection = url.openConnection();

    connection.setRequestProperty("User-Agent", this.userAgent);
    return openStream(url, connection);
  }

  /**
   * Returns the body stream for the connection, following HTTP redirects manually and recording
   * content type, encoding and final URL into headers.
   */
  private InputStream openStream(URL url, URLConnection connection)
    throws IOException {

    if(connection instanceof HttpURLConnection) {
      HttpURLConnection c = (HttpURLConnection)connection;

      // Automatic redirects are disabled so the final URL can be recorded and only http or https
      // targets followed.
      c.setInstanceFollowRedirects(false);

      int response = c.getResponseCode();
      // Any 3xx code counts as a redirect, read from the Location header.
      boolean redirect = (response >= 300 && response <= 399);

      /* In the case of a redirect, we want to actually change
         the URL that was input to the new url. */

      if(redirect) {
        String loc = connection.getHeaderField("Location");

        if(loc.startsWith("http", 0))
          url = new URL(loc);
        else
          url = new URL(url, loc);

        String target = url.getProtocol();

        // Redirects to any other protocol, such as file, are refused with an IOException.
        if(!"http".equalsIgnoreCase(target) && !"https".equalsIgnoreCase(target))
          throw new IOException("unsupported redirect: " + url);

        // Recursing through getStream opens the target and follows further redirects, and its
        // openStream call records the target as the "stream" header.
        return getStream(url);
      }
    }

    if(this.headers == null)
      this.headers = new Hashtable();

    String type = connection.getContentType();

    if(type != null) {
      // Switching the pane's content type here installs the matching editor kit before
      // loadFromConnection asks for it.
      setContentType(type);
      this.headers.put("content-type", type);
    }

    // Stored so read can reopen the same URL on a charset change and PageLoader can find the
    // fragment.
    this.headers.put("stream", url);

    String enc = connection.getContentEncoding();

    if(enc != null)
      this.headers.put("content-encoding", enc);

    // Only reached for non-redirect responses, so the returned body belongs to the URL just
    // recorded.
    return connection.getInputStream();
  }

  /**
   * Reads the stream into the document, reloading it when the charset
   * changes.
   */
  final void read(InputStream stream, Document doc) throws IOException {
    // Fills doc from stream using the kit, decoding with the "charset" client property when set
    // and the platform default otherwise.
    try {
      InputStreamReader reader;
      String charset;

      // A charset found by a previous attempt is used for decoding.
      if((charset = (String)getClientProperty("charset")) != null)
        reader = new InputStreamReader(stream, charset);
      else
        reader = new InputStreamReader(stream);

      EditorKit kit;

      /* Do the actual reading. */
      (kit = getEditorKit()).read(reader, doc, 0);
    } catch(BadLocationException e) {
      // Kit position errors are rethrown as IOException so callers handle one failure type.
      throw new IOException(e.getMessage());
    } catch(ChangedCharSetException e) {
      // The kit threw because the page declares a charset; the declaration is recorded and the
      // page is fetched and parsed again.
      String charSetSpec = e.getCharSetSpec();

      // A plain charset name is stored directly; a full content type value is parsed for its
      // charset parameter.
      if(e.keyEqualsCharSet())
        putClientProperty("charset", charSetSpec);
      else
        setCharsetFromContentType(charSetSpec);

      // The first stream is abandoned because its bytes were decoded with the wrong charset.
      stream.close();

      /* Fetch modified stream. */
      URL url = (URL)doc.getProperty("stream");
      // The URL comes from the document's "stream" property, set in loadFromConnection before any
      // read.
      URLConnection connection = url.openConnection();

      connection.setRequestProperty("User-Agent", this.userAgent);
      stream = connection.getInputStream();

      /* Remove all content. */
      try {
        // Anything already inserted is removed so the second parse does not append to text decoded
        // with the old charset.
        doc.remove(0, doc.getLength());
      } catch(BadLocationException e1) {
        if(Log.verbose)
          e1.printStackTrace();
      }

      /* Try again. */
      doc.putProperty("IgnoreCharsetDirective", Boolean.valueOf(true));
      // IgnoreCharsetDirective makes the next parse skip the charset declaration, so this retry
      // happens at most once.
      try {
        read(stream, doc);
      } finally {
        stream.close();
      }
    }
  }

  /**
   * Pulls the charset parameter from a content type value and stores it as the "charset" client
   * property.
   */
  private void setCharsetFromContentType(String type) {
    TagAttributes attr = null;
    String charSet = null;

    try {
      int idx;

      // Only the part after the first semicolon is parsed: "text/html; charset=utf-8" leaves "
      // charset=utf-8".
      if(((idx = type.indexOf(';')) > -1) && (idx < type.length() - 1))
        type = type.substring(idx + 1);

      if(type.length() > 0) {
        // For that example, TagAttributes yields name "charset" and value "utf-8".
        attr = new TagAttributes(type);

        // Without a charset parameter the client property stays unchanged.
        if((charSet = attr.getAttribute("charset")) != null)
          putClientProperty("charset", charSet);
      }
    } catch(IndexOutOfBoundsException e) {
      /* there's nothing wrong, do nothing */
    } catch(NullPointerException e) {
      /* there's nothing wrong, do nothing */
    } catch(Exception e) {
      System.err.println("JEditorPane.getCharsetFromContentTypeParameters failed " +
        "on: " + type);
      e.printStackTrace();
    }
  }

  /**
   * Malformed strings count as unreachable, since URL construction errors are swallowed.
   */
  private boolean isUrlReachable(String url) {
    boolean ok = false;

    try {
      ok = isReachable(new URL(url));
    } catch(Exception e) {}

    return ok;
  }

  /**
   * A URL counts as reachable when its connection reports a content type; asking for it opens the
   * connection, and any failure means false.
   */
  private boolean isReachable(URL url) {
    URLConnection connection = null;

    try {
      connection = url.openConnection();

      connection.setRequestProperty("User-Agent", this.userAgent);

      String contentType;

      if((contentType = connection.getContentType()) == null)
        return false;
    } catch(Exception e) {
      return false;
    } finally {
      // HTTP connections are disconnected because this is only a probe and no body is read.
      if(connection instanceof HttpURLConnection)
        ((HttpURLConnection)connection).disconnect();
    }

    return true;
  }

  /**
   * Loads pages locations represented as strings.
   */
  public final boolean load(String location) {
    // String locations loaded from outside keep the existing history.
    return loadWithFallback(location, false);
  }

  /**
   * These four protocols are opened by URL; any other prefix is offered to the listener's handlers
   * instead.
   */
  private static boolean isSupportedProtocol(String protocol) {
    if(protocol.equalsIgnoreCase("http"))
      return true;

    if(protocol.equalsIgnoreCase("https"))
      return true;

    if(protocol.equalsIgnoreCase("ftp"))
      return true;

    if(protocol.equalsIgnoreCase("file"))
      return true;

    /* Not supported. */
    return false;
  }

  /**
   * Loads a location given as a string. Locations that are no valid URL
   * are tried as files, with an http prefix, with common domain endings
   * and finally through the listener's protocol handlers.
   */
  private boolean loadWithFallback(String location, boolean keep) {
    // A null location is ignored and reported as success.
    if(location == null)
      return true;

    URL url;

    try {
      // Well-formed URLs skip every fallback and load directly.
      url = new URL(location);
    } catch(Exception e) {
      if(location.indexOf(':') == -1) {
        /* Try file. */
        File file = new File(location);

        // An existing file or directory is loaded through its file URL.
        if(file.exists()) {
          try {
            return loadUrlMode(file.toURL(), keep);
          } catch(Exception e1) {
            if(this.listener != null)
              this.listener.showLoadError(this, location);

            return false;
          }
        }

        /* Assume it is an HTTP address. */
        location = "http://" + location;

        // Recursion runs only when the probe succeeds, and the new string parses as a URL, so it
        // cannot loop.
        if(isUrlReachable(location))
          return loadWithFallback(location, keep);
      } else {
        /* Try file. */
        File file = new File(location);

        if(file.exists()) {
          try {
            return loadUrlMode(file.toURL(), keep);
          } catch(Exception e1) {
            if(this.listener != null)
              this.listener.showLoadError(this, location);

            return false;
          }
        }
      }

      String protocol = location.substring(0, location.indexOf(':'));

      if(isSupportedProtocol(protocol)) {
        if(location.indexOf('.') == -1) {
          String s;

          s = location + ".com";

          if(isUrlReachable(s))
            return loadWithFallback(s, keep);

          s = location + ".net";

          if(isUrlReachable(s))
            return loadWithFallback(s, keep);

          s = location + ".org";

          if(isUrlReachable(s))
            return loadWithFallback(s, keep);
        }

        if(this.listener != null)
          this.listener.showLoadError(this, location);

        return false;
      }

      // Everything after the first colon goes to the handler: "irc:server" gives protocol "irc"
      // and rest "server".
      String path = location.substring(protocol.length() + 1);
      boolean ok;

      // A load error is shown only when the handler also fails.
      if(!(ok = loadViaHandler(location, keep, protocol, path)) &&
         (this.listener != null))
        this.listener.showLoadError(this, location);

      return ok;
    }

    // The normal path once the string parsed as a URL.
    return loadUrlMode(url, keep);
  }

  /**
   * Resolves location via protocol handlers.
   */
  private boolean loadViaHandler(String location, boolean keep,
                                 String protocol, String rest) {

    // Without a listener there are no handlers, so the location fails.
    if(this.listener != null) {
      MutableString content = new MutableString();
      MutableString contentType = new MutableString();
      MutableBoolean draw = new MutableBoolean();
      MutableString title = new MutableString();

      // The handler fills content, type, title and a draw flag through the mutable holders.
      if(this.listener.resolveLocation(protocol, rest, content, contentType,
                                       draw, title)) {
        // A resolved location that asks not to be drawn counts as success without touching the
        // page or history.
        if(!draw.value)
          return true;

        return pushPage(content.value, contentType.value, location, title.value,
                        keep);
      }
    }

    return false;
  }

  /* Add entry to history. */
  private void pushEntry(DocumentLink entry) {
    // The first entry starts the history at index 0.
    if(this.historyIndex == -1) {
      this.history.addElement(entry);
      this.historyIndex = 0;
    } else {
      // Entries ahead of the current one are discarded: [A,B,C] at index 0, pushing D, gives [A,D]
      // at index 1.
      while(this.historyIndex + 1 < history.size())
        this.history.removeElementAt(this.historyIndex + 1);

      this.history.addElement(entry);
      this.historyIndex++;
    }
  }

  /**
   * Removes the current entry and steps back, undoing a pushEntry whose load failed; after a
   * cleared history this returns the index to -1.
   */
  private void popEntry() {
    this.history.removeElementAt(this.historyIndex);
    this.historyIndex--;
  }

  /**
   * Back needs an entry before the current one.
   */
  public final boolean canGoBack() {
    if(this.historyIndex > 0)
      return true;

    return false;
  }

  /**
   * Returns true if the browser history allows forward.
   */
  public final boolean canGoForward() {
    // Forward needs a current entry with at least one after it.
    if((this.historyIndex != -1) && (this.historyIndex < this.history.size() - 1))
      return true;

    return false;
  }

  /* Displays the history entry. */
  private boolean showEntry(DocumentLink entry) {
    return restoreEntry(entry, false);
  }

  /**
   * Shows an entry by its kind; with reload true, URLs are fetched again and directory listings
   * rebuilt.
   */
  private boolean restoreEntry(DocumentLink entry, boolean reload) {
    if(entry == null)
      return false;

    // Unknown kinds return true and leave page and title untouched.
    switch(entry.index) {
      case 1:
        /* URL. */
        if(!entry.dirty || reload) {
          // The stored type is applied first so the matching kit reads the refetched stream.
          super.setContentType(entry.subtitle);

          try {
            // The saved scroll position goes to loadPageAt, and PageLoader restores it after an
            // asynchronous read.
            loadPageAt(new URL(entry.location), entry.position);
            return true;
          } catch(Exception e) {
            this.listener.showLoadError(this, entry.location);
            return false;
          }
        } else
          setContentLater(entry.subtitle, entry.title);

        break;
      case 2:
        /* Directory listing. */
        if(reload) {
          // Rebuilding picks up files added or removed since the listing was made.
          MutableString title = new MutableString();

          entry.setTitles(buildDirectoryListing(entry.file, title), "text/html");
          entry.target = title.value;
        }

        // The listing is kept in the entry, so it is shown without touching the file system unless
        // reloading.
        setContentLater("text/html", entry.title);
        break;
      case 3:
        /* Given content. */
        setContentLater(entry.subtitle, entry.title);
        break;
      default:
        return true;
    }

    setTitle(entry.target);

    return true;
  }

  /**
   * Records the current scroll position, and the page text when keepContent is set, so returning
   * to this entry restores them.
   */
  private void saveCurrentEntry() {
    DocumentLink entry;

    if((entry = currentEntry()) == null)
      return;

    // Without a scroll pane no position is recorded and the entry reopens at the top.
    entry.position = (this.scrollPane != null) ?
      this.scrollPane.getViewport().getViewPosition() : null;

    if(this.keepContent) {
      getParent();
      entry.setTitles(super.getText(), super.getContentType());
    }
  }

  /**
   * Loads previous page in browser history.
   */
  public final boolean goBack() {
    // Returns false only when there is nothing to go back to; the display result goes to the
    // listener.
    if(!canGoBack())
      return false;

    // The position is saved before the index moves, so it belongs to the page being left.
    saveCurrentEntry();
    this.historyIndex--;

    // Later entries stay in history, so Forward can return to them.
    boolean ok = showEntry(currentEntry());

    if(this.listener != null)
      this.listener.onBackChanged(ok);

    return true;
  }

  /**
   * Loads next page in browser history.
   */
  public final boolean goForward() {
    if(!canGoForward())
      return false;

    // Mirrors goBack, moving one entry forward.
    saveCurrentEntry();
    this.historyIndex++;

    boolean ok = showEntry(currentEntry());

    if(this.listener != null)
      this.listener.onForwardChanged(ok);

    return true;
  }

  /**
   * Returns true if the browser can reload
   * the page.
   */
  public final boolean hasHistory() {
    if(this.historyIndex != -1)
      return true;

    return false;
  }

  /**
   * Reloads the current page.
   */
  public final boolean reload() {
    // Reload needs a current entry; its result goes to the listener, while the return value only
    // says one existed.
    if(!hasHistory())
      return false;

    /* Show or reload current entry. */
    boolean ok = restoreEntry(currentEntry(), true);

    // The listener gets whether the entry was shown or refetched.
    if(this.listener != null)
      this.listener.onReload(ok);

    return true;
  }

  /**
   * Returns true if the page is being loaded.
   */
  public final boolean isLoading() {
    // Locked because PageLoader clears the field from its own thread.
    synchronized(this) {
      return this.loading != null;
    }
  }

  /**
   * Cancels load at current page.
   */
  public final boolean cancelLoad() {
    // Canceling the stream makes the loader's next read throw, and it then reports the canceled
    // status.
    synchronized(this) {
      if(this.loading != null) {
        this.loading.cancel();
        this.loading = null;
        return true;
      } else
        return false;
    }
  }

  /**
   * Open the popup menu, if a mouse event has been triggered.
   */
  private void showPopupMenu(MouseEvent mouseEvent) {
    // The popup trigger fires on press, release or click depending on the platform, so all three
    // mouse handlers call here.
    if(mouseEvent.isPopupTrigger()) {
      JPopupMenu menu = new JPopupMenu();
      JMenuItem item;
      final PageBrowser browser = this;
      boolean noSeparator = false;

      // Link items only appear while the pointer is over a link, tracked by hyperlinkUpdate.
      if(this.hoveredLink != null) {
        final URL link = this.hoveredLink;

        // Opening in a new window is offered only when the listener says it is frame based.
        if((this.listener != null) && this.listener.isFrameBased()) {
          item = new JMenuItem(Lang.getEscapedString("ui.browser.menuOpenNew") +
                               "...",
                               Lang.getChar("ui.browser.menuOpenNewChar"));

          menu.add(item);

          item.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
              if(listener != null)
                listener.openInNewWindow(browser, link);
            }
          });
        }

        item = new JMenuItem(Lang.getEscapedString("ui.browser.menuOpen"),
                             Lang.getChar("ui.browser.menuOpenChar"));

        menu.add(item);
        item.addActionListener(new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            loadUrl(link);
          }
        });

        // Marks that link items were added, so the first navigation item gets a separator before
        // it.
        noSeparator = true;
      }

      if(canGoBack()) {
        // The flag is cleared after the first separator so Forward does not add a second one.
        if(noSeparator) {
          noSeparator = false;
          menu.addSeparator();
        }

        item = new JMenuItem(Lang.getEscapedString("ui.browser.menuBack"),
                             Lang.getChar("ui.browser.menuBackChar"));

        menu.add(item);
        item.addActionListener(new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            goBack();
          }
        });
      }

      if(canGoForward()) {
        // Reached with the flag still set only when Back was absent, so exactly one separator
        // separates links from navigation.
        if(noSeparator)
          menu.addSeparator();

        item = new JMenuItem(Lang.getEscapedString("ui.browser.menuForward"),
                             Lang.getChar("ui.browser.menuForwardChar"));

        menu.add(item);

        item.addActionListener(new ActionListener() {
          public final void actionPerformed(ActionEvent e) {
            goForward();
          }
        });
      }

      // Nothing is shown when no item applied.
      if(menu.getComponentCount() != 0)
        menu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
    }
  }

  /**
   * Clicks also call the popup check, since some platforms flag the trigger on them.
   */
  public final void mouseClicked(MouseEvent mouseEvent) {
    showPopupMenu(mouseEvent);
  }

  public final void mouseEntered(MouseEvent mouseEvent) {
  }

  public final void mouseExited(MouseEvent mouseEvent) {
  }

  /**
   * Presses are checked because some platforms flag the popup trigger there.
   */
  public final void mousePressed(MouseEvent mouseEvent) {
    showPopupMenu(mouseEvent);
  }

  public final void mouseReleased(MouseEvent mouseEvent) {
    showPopupMenu(mouseEvent);
  }

  /**
   * Loads page if a link has been hit by the user.
   */
  public final void hyperlinkUpdate(HyperlinkEvent event) {
    // Entering and leaving links update hoveredLink for the popup menu and are passed on to the
    // listener.
    if(event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
      this.hoveredLink = event.getURL();

      if(this.listener != null)
        this.listener.onHyperlinkEntered(this, event);
    } else if(event.getEventType() == HyperlinkEvent.EventType.EXITED) {
      this.hoveredLink = null;

      if(this.listener != null)
        this.listener.onHyperlinkExited(this, event);
    } else if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // Links targeting frames are applied by the HTML document inside its frameset instead of
      // replacing the page.
      if(event instanceof HTMLFrameHyperlinkEvent) {
        HTMLFrameHyperlinkEvent e = (HTMLFrameHyperlinkEvent)event;
        HTMLDocument doc = (HTMLDocument)super.getDocument();

        doc.processHTMLFrameHyperlinkEvent(e);
      } else {
        URL url;

        // A link with no URL, such as one naming a handler protocol, has its raw href text sent
        // through the string fallback so handlers can resolve it.
        if((url = event.getURL()) == null) {
          loadWithFallback(event.getDescription(), false);
          return;
        }

        loadLink(event, url, false);
      }
    }
  }

  /**
   * Stores and parses attributes.
   */
  static final class TagAttributes {

    /* String that contains the source code of the attributes. */
    String source;

    /* Array that stores name/value data. */
    String[][] attributes;

    /**
     * Constructs a new Object from a string.
     */
    public TagAttributes(String data) {
      // Holds parsed name/value pairs from a string like "charset=utf-8"; the array has ten rows,
      // and more tokens overflow it with ArrayIndexOutOfBoundsException.
      this.source = data;
      this.attributes = new String[10][2];
      parseAttributes();
    }

    /**
     * Parses tag attributes from string.
     */
    private void parseAttributes() {
      // A null source leaves every pair empty, so lookups return their default.
      if(this.source == null)
        return;

      this.source = this.source.trim();

      char[] s = this.source.toCharArray();
      /* Start string position. */
      int spos = 0;
      /* Current position. */
      int pos = 0;
      // token indexes the current pair; name says whether text collected since spos is a name or a
      // value.
      int token = 0;
      boolean name = true;
      boolean quoted = false;
      int len = s.length;

      while(pos < len) {
        char c = s[pos];

        // An equals sign ends a lowercased name; the same pair's value follows.
        if(c == '=') {
          this.attributes[token][0] = new String(s, spos, pos-spos).toLowerCase();
          name = false;
          pos++;
          spos = pos;
        } else if(c == '"') {
          // A closing quote stores the value with the quotes left out and moves to the next pair,
          // skipping spaces and commas.
          if(quoted) {
            this.attributes[token++][1] = new String(s, spos, pos-spos);
            pos++;
            quoted = false;
            /* Skip to next name. */
            while((pos < len) && ((s[pos] == ' ') || (s[pos] == ',')))
              pos++;
            name = true;
            spos = pos;
          } else {
            pos++;
            spos = pos;
            quoted = true;
          }
        } else if((c == ' ') || (c == ',')) {
          // Spaces and commas inside quotes are part of the value; outside they end the current
          // name or value.
          if(quoted) {
            pos++;
	  } else {
            if(name)
              this.attributes[token++][0] = new String(s, spos, pos-spos).toLowerCase();
            else
              this.attributes[token++][1] = new String(s, spos, pos-spos);

            // Runs of separators are skipped, so "a=1, b=2" yields two pairs.
            while((pos < len) && ((s[pos] == ' ') || (s[pos] == ',')))
              pos++;

            name = true;
            spos = pos;
          }
        } else {
          pos++;
        }
      }

      /* Parsing of the tag is finished, this adds
         the last item, if there is one. */
      if(--pos > spos) {
        // After the loop pos points at the last character; "charset=utf-8" stores value "utf-8"
        // from spos 8 through index 12.
        if(!name) {
          if(s[pos] == '"')
            this.attributes[token][1] = new String(s, spos, pos-spos);
          else
            this.attributes[token][1] = new String(s, spos, pos-spos+1);
        } else
          this.attributes[token][0] = new String(s, spos, pos-spos+1).toLowerCase();
      } else if(pos != spos)
        return;
      else {
        // A single trailing character is stored alone, as name or value; a closing quote already
        // handled makes pos differ from spos and returns.
        if(!name) {
          if(s[pos] == '"')
            this.attributes[token][1] = String.valueOf(s[pos-1]);
          else
            this.attributes[token][1] = String.valueOf(s[pos]);
        } else
          this.attributes[token][0] = String.valueOf(s[pos]).toLowerCase();
      }
    }

    /**
     * Returns a attribute specified by the key.
     */
    public final String getAttribute(String key) {
      // Returns null when the key is absent.
      return lookupAttribute(key, null);
    }

    /**
     * Lookup a specific attribute name/value pair.
     */
    private String lookupAttribute(String name, String def) {
      // A null name returns the default without searching.
      if(name == null)
        return def;

      // Names are stored lowercased, so lookup is case-insensitive.
      name = name.toLowerCase();

      /* Search the whole list. */
      for(int i = 0; i < 10; i++) {
        /* We return the default value if no attributes are left to check in the list
           or if all attributes are checked without finding the name. */
        if(this.attributes[i][0] == null)
          return def;

        /* Return the value of the name. */
        if(name.equals(this.attributes[i][0]))
          return this.attributes[i][1];
      }

      /* Return the default value if nothing was found. */
      return def;
    }
  }

  /**
   * Cancelable stream.
   */
  static final class CancelableStream extends FilterInputStream {

    /* True if the stream has been canceled. */
    public boolean canceled = false;

    /**
     * Creates a new CancelableStream.
     */
    public CancelableStream(InputStream in)  {
      // Wraps the page stream so another thread can end a read in progress by setting canceled.
      super(in);
    }

    /**
     * Stops the stream.
     */
    public final synchronized void cancel() {
      // Synchronized with checkCanceled so the flag set by the cancelling thread is seen by the
      // loader thread.
      this.canceled = true;
    }

    /**
     * Every read, skip, available and reset checks first, so the loader fails at its next call
     * into the stream.
     */
    private synchronized void checkCanceled() throws IOException {
      if(this.canceled)
        throw new IOException("page canceled");
    }

    /**
     * The single-byte read is guarded the same way.
     */
    public final int read() throws IOException {
      checkCanceled();
      return super.read();
    }

    // The readers of the page read blocks, so Stop must end these reads too.
    public final int read(byte[] b, int off, int len) throws IOException {
      checkCanceled();
      return super.read(b, off, len);
    }

    public final long skip(long n) throws IOException {
      checkCanceled();
      return super.skip(n);
    }

    public final int available() throws IOException {
      checkCanceled();
      return super.available();
    }

    public final void reset() throws IOException  {
      checkCanceled();
      super.reset();
    }
  }

  /**
   * Asynchronous page loader.
   */
  final class PageLoader extends Thread {

    /**
     * The CancelableStream created by loadFromConnection; the final status cast relies on it.
     */
    private InputStream in;
    private URL oldUrl, url;
    private Document doc;
    private Point pos;

    PageLoader(Document doc, InputStream in, int pri, URL oldUrl, URL url,
               Point pos) {

      // Runs at the document's asynchronous load priority.
      setPriority(pri);
      this.doc = doc;
      this.in = in;
      this.oldUrl = oldUrl;
      this.url = url;
      this.pos = pos;
    }

    public final void run() {
      boolean ok = false;

      // Reads the whole document on this thread, then clears loading only if it still names this
      // stream, leaving a newer load's stream alone.
      try {
        read(this.in, this.doc);
        synchronized(PageBrowser.this) {
          if(PageBrowser.this.loading == this.in)
            PageBrowser.this.loading = null;
        }

        // The document's "stream" property holds the final URL after redirects, so its fragment
        // decides where to scroll.
        URL url = (URL)this.doc.getProperty("stream");

        String reference = url.getRef();

        // A fragment scrolls to its anchor on the event thread; otherwise a saved history position
        // is restored.
        if(reference != null) {
          final Runnable o = new Runnable() {
            public final void run() {
              URL url = (URL)PageBrowser.this.getDocument().getProperty("stream");
              String reference = url.getRef();

              scrollToReference(reference);
            }
          };

          SwingUtilities.invokeLater(o);
        } else if((PageBrowser.this.scrollPane != null) && (this.pos != null))
          PageBrowser.this.scrollPane.getViewport().setViewPosition(this.pos);

        ok = true;
      } catch(IOException e) {
        if(Log.verbose)
          e.printStackTrace();

        // Read failures, including cancellation, produce the look and feel's error feedback.
        UIManager.getLookAndFeel().provideErrorFeedback(PageBrowser.this);
      } finally {
        // Repeated in finally so a failed or canceled load also releases the field.
        synchronized(PageBrowser.this) {
          if(PageBrowser.this.loading == this.in)
            PageBrowser.this.loading = null;
        }

        // The stream is always closed here, since this thread owns it.
        try {
          this.in.close();
        } catch(IOException e) {
          if(Log.verbose)
            e.printStackTrace();
        }

        // Copied into a final local so the event-thread task can read the result.
        final boolean oOk = ok;

        // The "page" event and status update run on the event thread after reading, as
        // loadFromConnection does for synchronous loads.
        SwingUtilities.invokeLater(new Runnable() {
          public final void run() {
            firePropertyChange("page", PageLoader.this.oldUrl,
                               PageLoader.this.url);

            if(PageBrowser.this.listener != null) {
              // Status is 0 on success, -1 when the stream was canceled, and 2 for other failures.
              PageBrowser.this.listener.onStatusChange(oOk ? 0 :
                                   ((CancelableStream)PageLoader.this.in).canceled ?
                                   -1 : 2);
            }
          }
        });
      }
    }
  }
}
