package app.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** The bundle holds every key that a Lang call in src/main/java names as a literal. */
public class LangKeysTest {

  private static final Pattern CALL = Pattern.compile("\\bLang\\s*\\.\\s*\\w+\\s*\\(");
  // A char literal is matched too, so that '"' does not open a string.
  private static final Pattern LITERAL = Pattern.compile("'(?:[^'\\\\]|\\\\.)+'|\"((?:[^\"\\\\]|\\\\.)*)\"");
  // Blank keys ("") and keys in a broken form (not a dotted name) are not looked up.
  private static final Pattern KEY = Pattern.compile("[\\w.]+");

  /** Blanks the comments, and with inner also the insides of string and char literals. */
  private static String blank(String s, boolean inner) {
    StringBuilder b = new StringBuilder(s);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int end;
      if (c == '"' || c == '\'') {
        for (end = i + 1; s.charAt(end) != c; end++)
          if (s.charAt(end) == '\\') end++;
        for (int j = i + 1; inner && j < end; j++) b.setCharAt(j, ' ');
        i = end;
        continue;
      } else if (s.startsWith("//", i)) {
        end = s.indexOf('\n', i);
      } else if (s.startsWith("/*", i)) {
        end = s.indexOf("*/", i + 2);
        end = end < 0 ? -1 : end + 2;
      } else {
        continue;
      }
      if (end < 0) end = s.length();
      for (int j = i; j < end; j++)
        if (b.charAt(j) != '\n') b.setCharAt(j, ' ');
      i = end - 1;
    }
    return b.toString();
  }

  /** The literal keys of the first argument of each Lang call; a key built with + is skipped. */
  static Set<String> keysOf(String source) {
    String code = blank(source, true), text = blank(source, false);
    Set<String> keys = new TreeSet<>();
    Matcher call = CALL.matcher(code);
    while (call.find()) {
      int depth = 0, i = call.end();
      for (; i < code.length(); i++) {
        char c = code.charAt(i);
        if (c == '(' || c == '[' || c == '{') depth++;
        else if ((c == ')' || c == ']' || c == '}') && depth-- == 0 || c == ',' && depth == 0) break;
      }
      if (code.substring(call.end(), i).indexOf('+') >= 0) continue;
      Matcher lit = LITERAL.matcher(text.substring(call.end(), i));
      while (lit.find())
        if (lit.group(1) != null && KEY.matcher(lit.group(1)).matches()) keys.add(lit.group(1));
    }
    return keys;
  }

  @Test
  public void bundleHoldsEveryLiteralKey() throws IOException {
    Set<String> keys = new TreeSet<>();
    try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
      for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
        keys.addAll(keysOf(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
    }
    assertTrue("keys found: " + keys.size(), keys.size() > 1000);
    Set<String> missing = new TreeSet<>();
    for (String key : keys)
      if (Lang.getString(key) == null) missing.add(key);
    assertEquals("keys missing from lang.properties", "[]", missing.toString());
    // The base bundle serves every supported locale.
    for (Locale locale : Lang.getSupportedLocales())
      assertTrue(locale.toString(), ResourceBundle.getBundle("app.lang.lang", locale).keySet().containsAll(keys));
  }

  @Test
  public void scanSkipsCommentsBuiltAndBlankKeys() {
    String src = "a(Lang.getChar(\"x.oneChar\"), Lang.formatOne(ok ? \"x.a\" : \"x.b\", \"arg\"));\n"
        + "// Lang.getString(\"x.comment\")\n char q = '\"'; Lang.getString(\"x.\" + n); Lang.getString(\"\");\n"
        + "Lang\n  .getStringOrEmpty(\"x.split\"); Lang.formatOne(\"f.g()\", s);";
    assertEquals("[x.a, x.b, x.oneChar, x.split]", keysOf(src).toString());
  }
}
