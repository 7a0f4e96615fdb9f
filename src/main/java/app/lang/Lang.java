/*
 * Supplies localized strings from a ResourceBundle named lang in this package, loaded lazily for
 * the current locale. loadBundle builds the bundle name, fetches the bundle and creates one shared
 * MessageFormat. getString and the getters and formatters built on it load on first use and turn
 * missing keys into null, which the wrappers replace with an empty string or a given default.
 * setLocale changes the JVM default locale and reloads the bundle if it was already loaded.
 * Methods that use the shared formatter are synchronized because its pattern is replaced on every
 * call.
 */
package app.lang;

import app.Log;
import app.util.StringUtil;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public  class Lang
{

  /**
   * Chosen locale; it stays null until first read, when it becomes the JVM default.
   */
  private static Locale locale;
  /**
   * JVM default locale captured before setLocale first changes it.
   */
  private static Locale defaultLocale;
  /**
   * Set at the start of every load attempt, including one that fails.
   */
  private static boolean loaded = false;
  private static ResourceBundle bundle;
  private static MessageFormat formatter;
  private static String bundleBaseName = "lang";

  public static Locale[] getSupportedLocales() {
    Locale[] locales = new Locale[4];
    locales[0] = new Locale("en");
    locales[1] = new Locale("de");
    locales[2] = new Locale("de", "CH");
    locales[3] = new Locale("es");
    return locales;
  }

  public static synchronized void loadBundle()
  {
    loaded = true;
    try {
      // The bundle lives in the same package as this class.
      String baseName = Lang.class.getName();
      int dot = baseName.lastIndexOf('.');
      if (dot != -1) {
        baseName = baseName.substring(0, dot + 1);
        baseName = new StringBuffer().append(baseName).append(bundleBaseName).toString();
      } else {
        baseName = bundleBaseName;
      }

      if (Log.verbose) {
        Log.log(new StringBuffer().append("Loading language stem file: ").append(baseName).toString());
      }

      if (locale == null) {
        locale = Locale.getDefault();
      }
      bundle = ResourceBundle.getBundle(baseName, locale);

      // The formatter uses the locale the bundle actually resolved to, which can differ from the
      // requested one when a fallback bundle is chosen.
      formatter = new MessageFormat("", bundle.getLocale());

      if (Log.verbose)
        Log.log(new StringBuffer().append("Using locale: ").append(bundle.getLocale()).toString());
    }
    catch (Exception e) {
      if (Log.verbose) {
        e.printStackTrace();
        Log.log("Couldn't load language files!");
      }
    }
  }

  public static synchronized Locale getLocale() {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    return locale;
  }

  public static synchronized Locale getBundleLocale() {
    if (!loaded) {
      loadBundle();
    }
    return bundle.getLocale();
  }

  public static synchronized Locale getDefaultLocale() {
    if (defaultLocale == null) {
      defaultLocale = Locale.getDefault();
    }
    return defaultLocale;
  }

  /**
   * Returns false when the requested locale already matches, with null meaning the JVM default.
   * Otherwise the new locale also becomes the JVM-wide default.
   */
  public static synchronized boolean setLocale(Locale newLocale)
  {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    if (newLocale == null) {
      newLocale = Locale.getDefault();
    }
    if (locale.equals(newLocale)) {
      return false;
    }

    locale = newLocale;

    // The prior default is captured only on the first change, so getDefaultLocale keeps returning
    // the locale that was in effect before it.
    if (defaultLocale == null) {
      defaultLocale = Locale.getDefault();
    }
    Locale.setDefault(locale);

    // An unloaded bundle is left for getString to load lazily with the new locale.
    if (loaded) {
      loadBundle();
    }

    return true;
  }

  public static synchronized String getString(String key)
  {
    // Each call makes one load attempt while the bundle is null, so a failing load is retried on
    // every lookup.
    if (bundle == null) {
      loadBundle();
      if (bundle == null)
        return null;
    }
    try
    {
      return bundle.getString(key);
    } catch (Exception e) {
      // A missing key gives null instead of an exception, and callers choose the fallback.
      if (Log.verbose) {
        e.printStackTrace();
        Log.log(new StringBuffer().append("Unknown lang resource: ").append(key).toString());
      }
      return null;
    }
  }

  public static String getStringOrEmpty(String key)
  {
    String value;
    return (value = getString(key)) != null ? value : "";
  }

  public static String getStringOrDefault(String key, String defaultValue)
  {
    String value;
    return (value = getString(key)) != null ? value : defaultValue;
  }

  /**
   * A missing key and non-numeric text both yield defaultValue; for example "12a" gives
   * defaultValue and "12" gives 12.
   */
  public static int getInt(String key, int defaultValue) {
    String value;
    if ((value = getString(key)) == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value); } catch (Exception e) {
    }
    return defaultValue;
  }

  public static String getEscapedString(String key) {
    String value;
    return (value = getString(key)) == null ? "" : StringUtil.capitalize(value);
  }

  public static String getDecodedString(String key) {
    String value;
    return (value = getString(key)) == null ? "" : StringUtil.capitalizeWords(value);
  }

  public static String getLabel(String key) {
    return getDecodedString(key);
  }

  public static char getChar(String key) {
    String value;
    // A missing or empty value gives a space. A longer value uses its first character, so "Sx"
    // gives 'S', and is logged.
    if (((value = getString(key)) == null) || (value.length() < 1)) {
      return ' ';
    }
    if ((Log.verbose) && (value.length() > 1)) {
      Log.log(new StringBuffer().append("lang char too long: ").append(key).toString());
    }
    return value.charAt(0);
  }

  /**
   * applyPattern changes the shared formatter, so the method is synchronized to keep another
   * thread from replacing the pattern between apply and format.
   */
  public static synchronized String format(String key, Object[] args)
  {
    String pattern;
    if ((pattern = getString(key)) == null) {
      return null;
    }
    try {
      formatter.applyPattern(pattern);
      return formatter.format(args);
    } catch (Exception e) {
      if (Log.verbose) {
        e.printStackTrace();
      }
      return null;
    }
  }

  public static String formatOrEmpty(String key, Object[] args)
  {
    String value;
    return (value = format(key, args)) != null ? value : "";
  }

  public static String formatOne(String key, String arg) {
    Object[] args = new Object[1];
    args[0] = arg;
    return formatOrEmpty(key, args);
  }

  public static String formatInteger(String key, Integer number) {
    Object[] args = new Object[1];
    args[0] = number;
    return formatOrEmpty(key, args);
  }

  public static String formatDate(String key, Date date) {
    Object[] args = new Object[1];
    args[0] = date;
    return formatOrEmpty(key, args);
  }

  public static String formatTwo(String key, String arg1, String arg2) {
    Object[] args = new Object[2];
    args[0] = arg1;
    args[1] = arg2;
    return formatOrEmpty(key, args);
  }

  public static String formatStringInteger(String key, String arg, Integer number) {
    Object[] args = new Object[2];
    args[0] = arg;
    args[1] = number;
    return formatOrEmpty(key, args);
  }

  public static String formatThree(String key, String arg1, String arg2, String arg3) {
    Object[] args = new Object[3];
    args[0] = arg1;
    args[1] = arg2;
    args[2] = arg3;
    return formatOrEmpty(key, args);
  }

  public static String formatFour(String key, String arg1, String arg2, String arg3, String arg4)
  {
    Object[] args = new Object[4];
    args[0] = arg1;
    args[1] = arg2;
    args[2] = arg3;
    args[3] = arg4;
    return formatOrEmpty(key, args);
  }

  public static String formatEscapedOne(String key, String arg)
  {
    return StringUtil.capitalize(formatOne(key, arg));
  }

  public static String formatEscapedTwo(String key, String arg1, String arg2) {
    return StringUtil.capitalize(formatTwo(key, arg1, arg2));
  }

  // The transform runs on the result when escapeResult is set, otherwise on the pattern.
  private static synchronized String formatInternal(String key, Object[] args, boolean escapeResult) {
    // With escapeResult false the arguments reach the output unchanged, while with true they are
    // transformed along with the pattern text.
    String text;
    if ((text = getString(key)) == null) {
      return "";
    }
    if (!escapeResult) {
      text = StringUtil.capitalizeWords(text);
    }
    try {
      formatter.applyPattern(text);
      if ((text = formatter.format(args)) == null)
        return ""; 
    	return (escapeResult) ? StringUtil.capitalizeWords(text) : text;
    }
    catch (Exception e) {
      if (Log.verbose) {
        e.printStackTrace();
      }
    }
    // Unlike format, a failure here gives an empty string, never null.
    return "";
  }

  public static String formatWithEscaping(String key, String arg)
  {
    return formatMaybeEscaped(key, arg, true);
  }

  public static String formatMaybeEscaped(String key, String arg, boolean escapeResult) {
    Object[] args = new Object[1];
    args[0] = arg;
    return formatInternal(key, args, escapeResult);
  }

  public static String formatIntegerMaybeEscaped(String key, Integer number, boolean escapeResult) {
    Object[] args = new Object[1];
    args[0] = number;
    return formatInternal(key, args, escapeResult);
  }

 
}
