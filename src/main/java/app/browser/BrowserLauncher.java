/*
 * Opens a URL in a browser and returns the launched process when one is started. The constructor
 * records the host OS from os.name. The first call to isSupported or openUrl runs probe, which
 * caches in initialized and available whether any launch path exists. openUrl then takes the first
 * path that applies: the applet's showDocument, rundll32 on Windows, the custom command with the
 * URL formatted by commandPattern, and, when fallbackEnabled is set, each name in browsers,
 * remembering the index that started.
 */
package app.browser;

import app.Log;

import java.applet.Applet;
import java.net.URL;
import java.text.MessageFormat;

public final class BrowserLauncher
{
  /**
   * OS bit flag set by detectOs; it stays 0 when os.name is missing or unmatched, and only the
   * value 1 (Windows) changes behaviour in probe and openUrl.
   */
  private int osType = 0;

  private boolean initialized = false;
  private boolean available = false;
  private Applet applet;
  private boolean fallbackEnabled = false;

  private String[] browsers = { "mozilla", "netscape", 
    "firefox", "mozilla-firefox" };

  /**
   * Index into browsers of the last command that started a process; -1 means none is known.
   */
  private int cachedBrowserIndex = -1;
  private boolean preferNewWindow = false;
  private String customCommand = null;
  private String commandPattern = "{0}";

  public BrowserLauncher(Applet applet, String customCommand, String commandPattern)
  {
    this.applet = applet;
    this.customCommand = customCommand;
    this.commandPattern = commandPattern;

    detectOs();
  }

  public BrowserLauncher() {
    this(null, null, null); } 
  /**
   * Matches os.name by prefix, so any name starting with "Windows" gives 1 and "Mac OS X" gives
   * 16; the first matching prefix wins.
   */
  private void detectOs() { String osName;
    if ((osName = System.getProperty("os.name")) == null) {
      return;
    }
    if (osName.startsWith("Windows")) {
      osType = 1;
    } else if (osName.startsWith("Linux")) {
      osType = 2;
    } else if (osName.startsWith("Solaris")) {
      osType = 4;
    } else if (osName.startsWith("AIX")) {
      osType = 8;
    } else if (osName.startsWith("Mac")) {
      osType = 16;
    } else if (osName.startsWith("OS/2")) {
      osType = 32;
    }
  }

  /**
   * Checks paths in the same order as openUrl: an applet, then Windows, then a custom command. The
   * browser-list fallback is not counted, so without these three it reports false.
   */
  private boolean probe() {
    initialized = true;
    available = false;
    if (applet != null) {
      return available = true;
    }
    switch (osType) {
    case 1:
      return available = true;
    }
    if (customCommand != null) {
      return available = true;
    }
    return false;
  }

  public final boolean isSupported()
  {
    if (!initialized)
      probe();
    return available;
  }

  public final Process openUrl(String url, boolean newWindow)
  {
    if (!initialized) {
      probe();
    }
    newWindow |= preferNewWindow;

    // This path returns null both after showing the page and on a malformed URL, because no
    // process is started.
    if (applet != null) {
      URL target;
      try {
        target = new URL(url);
      } catch (Exception e) {
        if (Log.verbose)
          e.printStackTrace();
        return null;
      }
      applet.getAppletContext().showDocument(target, "_blank");

      return null;
    }
    String command;
    switch (osType)
    {
    // A null url runs the handler with no argument.
    case 1:
      if (url == null)
        command = "rundll32 url.dll,FileProtocolHandler";
      else {
        if (newWindow)
          command = new StringBuffer().append("rundll32 url.dll,FileProtocolHandler ").append(url).toString();
        else
          command = new StringBuffer().append("rundll32 url.dll,FileProtocolHandler ").append(url).toString();
      }
      try {
        return Runtime.getRuntime().exec(command);
      } catch (Exception e) {
        if (Log.verbose) {
          e.printStackTrace();
        }
        return null;
      }
    }

    // Example: customCommand "run" with pattern "{0}" and url U gives the command "run U". If
    // MessageFormat fails, the method returns null instead of launching the bare command.
    if (customCommand != null)
    {
      Object[] args = { url };
      String formatted;
      try {
        formatted = MessageFormat.format(commandPattern, args);
      } catch (Exception e) {
        if (Log.verbose) {
          e.printStackTrace();
        }
        return null;
      }
      command = customCommand;
      if (formatted != null)
        command = new StringBuffer().append(command).append(" ").append(formatted).toString();
      try
      {
        return Runtime.getRuntime().exec(command);
      } catch (Exception e) {
        if (Log.verbose) {
          e.printStackTrace();
        }
        return null;
      }
    }
    if (!fallbackEnabled) {
      return null;
    }
    Process process;
    // Try the browser that worked last time first.
    if (cachedBrowserIndex != -1)
    {
      // A launch counts as success when exec returns a process; exec failures are only logged.
      command = browsers[cachedBrowserIndex];
      if (url != null)
        command = new StringBuffer().append(command).append(" ").append(url).toString();
      try
      {
        if ((process = Runtime.getRuntime().exec(command)) != null) {
          return process;
        }
      } catch (Exception e) {
        if (Log.verbose) {
          e.printStackTrace();
        }
      }
      // Reached only when the cached command failed, so the full scan below starts again at index
      // 0 and includes that same entry.
      cachedBrowserIndex = -1;
    }

    for (int i = 0; i < browsers.length; i++)
    {
      command = browsers[i];
      if (url != null)
        command = new StringBuffer().append(command).append(" ").append(url).toString();
      try
      {
        if ((process = Runtime.getRuntime().exec(command)) != null) {
          // Remembers the working entry so the next call tries it first.
          cachedBrowserIndex = i;
          return process;
        }
      } catch (Exception e) {
        if (Log.verbose) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }
}
