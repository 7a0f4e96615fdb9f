/*
 * Parses XML text by recursive descent over a char array that a subclass supplies through
 * loadInput, building a tree of ParentElement and TextElement nodes under rootElement along with
 * tables of entity, element, attribute-list and notation declarations. parse() resets all per-run
 * state, loads the input and hands control to readDocument, which reads the prolog, the DOCTYPE
 * with its internal and external subsets, the root element and any trailing comments or PIs. All
 * readers share one cursor, the input buffer and pos. Entity and parameter-entity text is read by
 * pushing it as a temporary buffer with pushInput and restoring the caller's buffer with popInput,
 * so the two calls must always pair. Problems that do not stop parsing go into an error list,
 * unread snippets are kept for getText, and after a parse the public getters resolve entities and
 * apply declared attribute defaults.
 */
package app.net;

import app.lang.Lang;
import app.util.MutableBoolean;
import app.util.MutableInt;
import app.util.MutableLong;
import app.util.MutableString;
import app.util.ValueHolder;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Subclasses provide the input text, a base directory for relative file paths and a base URL for
 * relative DTD references; every other step is private to this class. The constructor has no
 * access modifier, so subclasses must be in the same package.
 */
public abstract class XmlParser {

  /**
   * Buffer currently being read and the index of the next unread char in it. While entity or DTD
   * text is being expanded, both point into that pushed text, and the document buffer and its
   * position wait on inputStack.
   */
  private char[] input = null;
  private int pos = 0;

  // Error messages collected while parsing.
  private java.util.Vector errors = null;

  // Snippets of input at the positions where parsing stopped.
  private java.util.Vector textParts = null;

  // Assembled processing instructions.
  private java.util.Vector instructions = null;

  // Saved input buffers while reading entity or external text.
  private java.util.Vector inputStack = null;
  /**
   * One saved buffer and cursor; pushInput creates it and popInput restores from it in last-in,
   * first-out order.
   */
  private static final class ParseState {
    char[] chars;
    int position;
    ParseState(char[] chars, int position)
    { this.chars = chars;
      this.position = position; }
  }

  // Various declarations from DTDs or the internal subset (elements,
  // attributes, entities etc.)
  private Hashtable elementDecls = null;
  /**
   * General entities by name, holding the five predefined ones from the start of each parse;
   * parameter entities and notations below are also keyed by name and their tables are created on
   * the first declaration.
   */
  private Hashtable generalEntities = null;
  private Hashtable parameterEntities = null;
  private Hashtable notations = null;

  /**
   * PARSE_NOTYET until a parse succeeds, then PARSE_DIDIT; if loadInput returns any other code,
   * that code is stored here instead.
   */
  public int state = 0;
  /**
   * Set by readDoctype, or made from the root element's name when the document has no DOCTYPE;
   * when a DOCTYPE exists, its key must equal the root tag.
   */
  public Record doctype = null;
  /**
   * XML declaration of the current document, taken by claimXmlDecl; only the first one is
   * accepted.
   */
  private Toggle xmlDecl = null;
  /**
   * Document root; readElement refuses a second root once this is set.
   */
  public ParentElement rootElement = null;
  /**
   * When true, parseCharRef turns the &illegalchar;N; form written by illegalCharEntity back into
   * the char with code N.
   */
  private boolean lenient = true;

  // ---------------------------
  // Error handling and settings
  // ---------------------------

  // The current state.
  private static final int PARSE_NOTYET = 2;
  /**
   * Value of state after a successful parse, and the code loadInput must return for parsing to go
   * on.
   */
  private static final int PARSE_DIDIT = 1;

  // Character classes for matchesType().
  private static final int DEF_CHAR = 1;
  /**
   * DEF_CHAR accepts any text char including lone surrogate halves; DEF_NAME and DEF_XML_NAME end
   * up testing the same set of name chars.
   */
  private static final int DEF_SPACE = 2;
  private static final int DEF_NAME = 3;
  private static final int DEF_PUBLIC_ID = 4;
  private static final int DEF_LATIN1 = 5;
  private static final int DEF_NMTOKEN = 6;
  private static final int DEF_ENC_NAME = 7;
  private static final int DEF_XML_NAME = 8;
  /**
   * These classes test single separators or ASCII digit sets; matchesType maps every code here to
   * one predicate, and an unknown code matches no char.
   */
  private static final int DEF_NAME_CHOICE_SEP = 20;
  private static final int DEF_NAME_SEQ_SEP = 21;
  private static final int DEF_DECIMAL_DIGIT = 22;
  private static final int DEF_HEX_DIGIT = 23;
  private static final int DEF_ATTR_VALUE = 24;

  // Modes of readLiteral(): where the literal ends.
  private static final int LIT_TO_NUL = 1;
  /**
   * The literal opens with a single or double quote at pos and must end with the same quote, which
   * readLiteral then steps over; LIT_TO_NUL stops only at a char with code 0 and fails at the end
   * of input.
   */
  private static final int LIT_QUOTED = 2;
  /**
   * Stops before '<' and fails when the input ends first; LIT_TO_LT_OR_END also accepts the end,
   * and LIT_TO_END reads everything that is left.
   */
  private static final int LIT_TO_LT = 4;
  private static final int LIT_TO_LT_OR_END = 8;
  private static final int LIT_TO_END = 16;
  // Flags of readLiteral().
  private static final int LIT_GENERAL_REFS = 0x20;
  /**
   * Expand %name; parameter references; without this flag '%' is an ordinary char.
   */
  private static final int LIT_PARAM_REFS = 0x40;
  /**
   * Keep markup-significant results escaped: a character reference to '<' becomes the text &lt;,
   * and &lt; and &amp; themselves are left unexpanded.
   */
  private static final int LIT_KEEP_LT = 0x80;
  /**
   * All three flag bits together; readLiteral clears them so that only the mode is left for its
   * switch.
   */
  private static final int LIT_FLAGS = 0xe0;

  // Entity without external id.
  private static final int ENTITY_INTERNAL = 0;

  /**
   * A new parser starts in the not-yet-parsed state.
   */
  XmlParser() { state = PARSE_NOTYET; }

  /**
   * Must place the whole document as a char[] in outParam.value and return PARSE_DIDIT; any other
   * result is copied into state and parse() fails.
   */
  protected abstract int loadInput(ValueHolder outParam);
  /**
   * Fills ioPath with a directory that loadFile puts in front of a relative DTD path; returning
   * false or leaving the value null uses the path unchanged.
   */
  protected abstract boolean resolveBaseDir(MutableString ioPath);
  /**
   * Base for resolving DTD URIs in loadUrl; null means the URI must be absolute.
   */
  public abstract URL getBaseUrl();

  /**
   * Longest snippet, in chars, that appendChunk saves from unread input.
   */
  private static int getChunkSize() { return 100; }

  private static
  Record newDoctype(String name, int code, String public_id, String system_id)
  { return new Record(name, code, public_id, system_id); }

  /**
   * Returns true, so every check on it in readDoctype and readElement passes.
   */
  private static boolean isDoctypeValid() { return true; }

  /**
   * Only the first call stores its declaration and returns true; any later call returns false,
   * which makes readDocument fail on a second XML declaration.
   */
  private boolean claimXmlDecl(Toggle novel) {
    if (xmlDecl != null) return false;
    else { xmlDecl = novel; return true; }
  }

  /**
   * Returns true, so readDocument never rejects a declaration at this step.
   */
  private static boolean isXmlDeclValid() { return true; }

  // -----------------------------------------------
  // External loading of files/resources for entities
  // -----------------------------------------------

  private boolean loadFile(String path, ValueHolder outParam) {
    // Reads a whole file into a char[] for the external DTD subset. It refuses to run when no
    // document is being parsed, since input is null outside parse().
    if (path == null || input == null) return false;
    else {
      BufferedReader reader = null;
      try {
        MutableString baseDir = new MutableString();
        String fullPath = null;
        // A base dir d from the subclass is joined as d + File.separator + path; without one the
        // path is used as given.
        if (resolveBaseDir(baseDir) && baseDir.value != null) {
          fullPath = (baseDir.value + File.separator + path);
          new File(fullPath);
        } else fullPath = path;
        File file = new File(fullPath);
        // File.length() is 0 both for an empty file and for one that does not exist, so both
        // return true after outParam.copyFrom(null) without reading anything, and readDoctype then
        // reports an empty DTD when no chars arrive.
        long entryCount = file.length();
        if (entryCount == 0) {
          outParam.copyFrom(null);
          return true;
        }
        // InputStreamReader without a charset decodes with the platform default charset.
        reader = new BufferedReader
          (new InputStreamReader(new FileInputStream(file)));
        int total = 0;
        // The 8192-char read buffer is reused, so each read is copied into an array of exactly the
        // count read before the next read overwrites it; the pieces are joined once the total is
        // known.
        char[] group = new char[8192];
        java.util.Vector groups = new java.util.Vector();
        int count;
        while ((count = reader.read(group)) > 0) {
          total += count;
          char[] copy = new char[count];
          System.arraycopy(group, 0, copy, 0, count);
          groups.addElement(copy);
        }
        // The char count must not exceed the file's byte count: a 500-byte file that decodes to
        // 500 chars passes, while more chars than bytes fails the load.
        if (entryCount != -1L && total > entryCount) return false;
        char[] results = new char[total];
        int pos = 0;
        for (int loop = 0; loop < groups.size(); loop += 1) {
          char[] current = (char[]) groups.elementAt(loop);
          int len = current.length;
          System.arraycopy(current, 0, results, pos, len);
          pos += len;
        }
        outParam.value = results;
      } catch (Exception e) { return false; }
      finally { if (reader != null) { try { reader.close(); } catch (Exception e) {} } }
      // The finally block closes the reader on every path, including failures.
      return true;
    }
  }

  /**
   * Same reading scheme as loadFile but over a URL connection. A relative uri is resolved against
   * getBaseUrl() when that is set; otherwise it must be absolute, or new URL throws and false is
   * returned.
   */
  private boolean loadUrl(String uri, ValueHolder outParam) {
    if (uri == null || input == null) return false;
    else {
      BufferedReader reader = null;
      URL baseUrl = getBaseUrl();
      try {
        URL givenUrl = baseUrl != null ? (new URL(baseUrl, uri)) : (new URL(uri));
        URLConnection connect = givenUrl.openConnection();
        // getContentLength() is -1 when no length is known, and the size check below is then
        // skipped; a length of 0 means an empty result without reading.
        long entryCount = connect.getContentLength();
        if (entryCount == 0) {
          outParam.copyFrom(null);
          return true;
        }
        reader = new BufferedReader
          (new InputStreamReader(new DataInputStream(connect.getInputStream())));
        int total = 0;
        char[] group = new char[8192];
        java.util.Vector groups = new java.util.Vector();
        int count;
        while ((count = reader.read(group)) > 0) {
          total += count;
          char[] copy = new char[count];
          System.arraycopy(group, 0, copy, 0, count);
          groups.addElement(copy);
        }
        if (entryCount != -1L && total > entryCount) return false;
        char[] results = new char[total];
        int pos = 0;
        for (int loop = 0; loop < groups.size(); loop += 1) {
          char[] current = (char[]) groups.elementAt(loop);
          int len = current.length;
          System.arraycopy(current, 0, results, pos, len);
          pos += len;
        }
        outParam.value = results;
      } catch (Exception e) { return false; }
      finally { if (reader != null) { try { reader.close(); } catch (Exception e) {} } }
      return true;
    }
  }

  /**
   * Chooses the file path in doctype.unit over the URL in doctype.value; with neither set the load
   * fails and readDoctype reports a DTD error.
   */
  private boolean loadExternalSubset(ValueHolder outParam) {
    if (doctype.unit != null) {
      return loadFile(doctype.unit, outParam);
    } else if (doctype.value != null) {
      return loadUrl(doctype.value, outParam);
    } else return false;
  }

  // -----------------------------------------------------------------------
  // Helper functions for recording entities, elements, and attribute defs.
  // -----------------------------------------------------------------------

  private static
  Stub newName(String str) { return new Stub(str); }

  /**
   * Content-model node; readContentParticles gives groups a null name and single element names a
   * non-null one.
   */
  private static
  TreeNode newContentGroup(String elementName)
  { return new TreeNode(elementName); }

  private static
  Registry newElementDecl(String tag) {
    return new Registry(tag); }

  /**
   * Records an <!ELEMENT> content model. contentSpecType carries the kind set while parsing: 1
   * EMPTY, 2 ANY, 3 #PCDATA mixed content with legalNames holding the allowed child names, 4 a
   * child content model in contentGroup.
   */
  private
  boolean declareElement(String tag, int contentSpecType,
                         java.util.Vector legalNames, TreeNode contentGroup) {
    Registry decl;
    if (elementDecls == null) {
      elementDecls = new Hashtable();
      decl = null;
    } else decl = (Registry) elementDecls.get(tag);
    // A new Registry is stored only if attach accepts the model; an existing one, for example
    // created earlier by an <!ATTLIST>, gets the model attached in place.
    if (decl == null) {
      decl = newElementDecl(tag);
      if (decl.attach(contentSpecType, legalNames, contentGroup) == false) return false;
      else { elementDecls.put(tag, decl); return true; }
    } else return decl.attach(contentSpecType, legalNames, contentGroup);
  }

  private static
  Entry newAttributeDef(String attrName, int attrType, java.util.Vector enumValues, int priority, String defaultValue) {
    return new Entry(attrName, attrType, enumValues, priority, defaultValue); }

  /**
   * Adds the definitions of one <!ATTLIST> to the element's Registry, creating and storing one
   * when the element has none yet; whether repeated lists combine is decided by merge.
   */
  private
  boolean declareAttributes(String tag, java.util.Vector attrs) {
    Registry decl = null;
    if (elementDecls != null) decl = (Registry) elementDecls.get(tag);
    if (decl != null) return decl.merge(attrs);
    else {
      decl = newElementDecl(tag);
      if (decl.merge(attrs)) {
        if (elementDecls == null) elementDecls = new Hashtable();
        elementDecls.put(tag, decl);
        return true;
      } else return false;
    }
  }

  private static
  Marker newPI(String target, String content) {
    return new Marker(target, content); }

  /**
   * Keeps processing instructions from the DTD and from the document in reading order; it never
   * fails.
   */
  private
  boolean addPI(String target, String content) {
    if (instructions == null) {
      instructions = new java.util.Vector();
    }
    instructions.addElement(newPI(target, content));
    return true;
  }

  private static
  Attribute newGeneralEntity(String name, int code, String value, String public_id, String system_id, String ndata) {
    return new Attribute(name, code, value, public_id, system_id, ndata); }

  /** The first declaration of an entity is kept; later declarations
   of the same name are only reported.
  */
  private
  boolean declareGeneralEntity(String name, int code, String value, String public_id, String system_id, String ndata) {
    // The table is created with its first entry. Since parse() installs lt, gt, amp, apos and quot
    // first, redeclaring one of those only adds a duplicate message, and because the result is
    // always true duplicates never stop parsing.
    if (generalEntities == null) {
      generalEntities = new Hashtable();
      generalEntities.put(name, newGeneralEntity(name, code, value, public_id, system_id, ndata));
    } else {
      Attribute entry = (Attribute) generalEntities.get(name);
      if (entry == null) {
        generalEntities.put(name, newGeneralEntity(name, code, value, public_id, system_id, ndata));
      } else addError(Lang.formatOne("xml.dupEntity", name));
    }
    return true;
  }

  /**
   * Predefined entities are internal ones whose value is the single replacement char.
   */
  private
  Attribute newPredefinedEntity(String name, String value) {
    return newGeneralEntity(name, ENTITY_INTERNAL, value, null, null, null); }

  /**
   * Reinstalls the five predefined entities and drops any earlier declarations.
   */
  private void initPredefinedEntities() {
    if (generalEntities == null) generalEntities = new Hashtable();
    else generalEntities.clear();
    generalEntities.put("lt", newPredefinedEntity("lt", "<"));
    generalEntities.put("gt", newPredefinedEntity("gt", ">"));
    generalEntities.put("amp", newPredefinedEntity("amp", "&"));
    generalEntities.put("apos", newPredefinedEntity("apos", "'"));
    generalEntities.put("quot", newPredefinedEntity("quot", "\""));
  }

  /**
   * Same first-wins rule as general entities but in a separate table, so a parameter entity and a
   * general entity may share a name; the Attribute record is reused with no NDATA name.
   */
  private
  boolean declareParameterEntity(String name, int code, String value, String public_id, String system_id) {
    if (parameterEntities == null) {
      parameterEntities = new Hashtable();
      parameterEntities.put(name, newGeneralEntity(name, code, value, public_id, system_id, null));
    } else {
      Attribute entry = (Attribute) parameterEntities.get(name);
      if (entry == null) {
        parameterEntities.put(name, newGeneralEntity(name, code, value, public_id, system_id, null));
      } else addError(Lang.formatOne("xml.dupParamEntity", name));
    }
    return true;
  }

  private static
  Token newNotation(String name, int code, String public_id, String system_id) {
    return new Token(name, code, public_id, system_id); }

  /**
   * The first declaration of a notation name wins; repeats add a message and still return true.
   */
  private
  boolean declareNotation(String name, int code, String public_id, String system_id) {
    if (notations == null) {
      notations = new Hashtable();
      notations.put(name, newNotation(name, code, public_id, system_id));
    } else {
      Token n = (Token) notations.get(name);
      if (n == null) {
        notations.put(name, newNotation(name, code, public_id, system_id));
      } else addError(Lang.formatOne("xml.dupNotation", name));
    }
    return true;
  }

  private static
  Label newAttribute(String name, String value) {
    return new Label(name, value); }

  private static
  ParentElement newElement(String tag, Hashtable attributes) {
    return new ParentElement(tag, attributes); }

  private static
  TextElement newCharData(String value) { return new TextElement(value); }

  // -----------------------------------------------------------------------
  // Text/character data buffer management and string handling.
  // -----------------------------------------------------------------------

  private void pushString(String str, int start) {
    // A null or empty string pushes a null buffer instead of a char array.
    char[] data = (str == null || str.length() == 0 ? null : str.toCharArray());
    pushInput(data, start);
  }

  /**
   * Saves the current buffer and cursor, then reads from data starting at start. Every push must
   * be matched by one popInput, or later reads continue in the wrong buffer.
   */
  private void pushInput(char[] data, int start) {
    if (inputStack == null) inputStack = new java.util.Vector();
    inputStack.addElement(new ParseState(input, pos));
    input = data;
    pos = start;
  }

  /**
   * Saves up to getChunkSize() chars from pos into textParts: with 30 chars left, all 30 are
   * saved, and at the very end nothing is.
   */
  private void appendChunk() {
    int size = getChunkSize();
    if (size <= 0) return;
    int count = Math.min(size, (input.length - pos));
    if (count == 0) return;
    String chunk = new String(input, pos, count);
    if (textParts == null) textParts = new java.util.Vector();
    textParts.addElement(chunk);
  }

  /**
   * Restores the buffer saved by the last pushInput and reports whether the pushed text was read
   * to its end; if not, its unread part is first saved for getText. Most callers treat false as
   * failure, so pushed text must be consumed completely. The stack must not be empty.
   */
  private boolean popInput() {
    boolean result = (pos >= input.length);
    if (!result) appendChunk();
    int index = (inputStack.size() - 1);
    ParseState old = (ParseState) inputStack.elementAt(index);
    input = old.chars;
    pos = old.position;
    inputStack.removeElementAt(index);
    return result;
  }

  /**
   * Returns true only when a non-space char is left at pos, so callers use it both to skip blanks
   * and as a guard before reading input[pos].
   */
  private boolean skipWhitespace() {
    while (pos < input.length && isSpace(input[pos])) pos += 1;
    return (pos < input.length) ? true : false;
  }

  /**
   * An empty or reversed range yields null rather than an empty string, and callers test for null
   * to mean no text.
   */
  private String textBetween(int begin, int end) {
    int count = (end - begin);
    if (count <= 0) return null;
    else return new String(input, begin, count);
  }

  /**
   * Matches target at pos without moving; a null target always matches. With 5 chars and pos 3, a
   * 2-char target fits because 3+2-1 = 4 < 5, while a 3-char target does not.
   */
  private boolean lookingAt(String target) {
    if (target == null) return true;
    int len = target.length();
    if ((pos + len - 1) >= input.length) return false;
    for (int pass = 0; pass < len; pass += 1) {
      if (input[pos + pass] != target.charAt(pass)) return false;
    }
    return true;
  }

  // ---------------------------
  // Definition/content matching
  // ---------------------------

  private String readName(int defKind) {
    // Reads the longest run of defKind chars. It returns null when the run is empty and also when
    // the run reaches the end of input, so a name must be followed by some other char: for input
    // abc this gives null, where readChars gives abc.
    int begin = pos;
    while (pos < input.length) {
      if (!matchesType(input[pos], defKind)) break;
      else pos += 1;
    }
    if (pos >= input.length) return null;
    else return textBetween(begin, pos);
  }

  /**
   * Like readName, but a run that ends with the input still counts, which matters in pushed entity
   * text that ends right after a name.
   */
  private String readChars(int defKind) {
    int begin = pos;
    while (pos < input.length) {
      if (!matchesType(input[pos], defKind)) break;
      else pos += 1;
    }
    return textBetween(begin, pos);
  }

  /**
   * pos must be on a quote. Reads until the same kind of quote, accepting only defKind chars in
   * between; an unclosed literal, an empty one or one with a disallowed char gives null. On
   * success pos is past the closing quote, so 'UTF-8' yields UTF-8.
   */
  private String readQuoted(int defKind) {
    int begin = 0;
    int end = 0;
    if (input[pos] == '"') {
      pos += 1;
      if (pos >= input.length) return null;
      begin = pos;
      while (pos < input.length && matchesType(input[pos], defKind) && input[pos] != '"') pos += 1;
      if (pos >= input.length || input[pos] != '"') return null;
      end = pos;
      pos += 1;
    } else if (input[pos] == '\'') {
      pos += 1;
      if (pos >= input.length) return null;
      begin = pos;
      while (pos < input.length && matchesType(input[pos], defKind) && input[pos] != '\'') pos += 1;
      if (pos >= input.length || input[pos] != '\'') return null;
      end = pos;
      pos += 1;
    } else return null;
    return textBetween(begin, end);
  }

  /**
   * Maps a DEF_ code to its char test; unknown codes match nothing, so a scan under them stops at
   * once.
   */
  private boolean matchesType(char chr, int defKind) {
    switch (defKind) {
    case DEF_CHAR: return isTextChar(chr);
    case DEF_SPACE: return isSpace(chr);
    case DEF_NAME: return isNcNameStartChar(chr);
    case DEF_PUBLIC_ID: return isPubidChar(chr);
    case DEF_LATIN1: return isLatin1Char(chr);
    case DEF_NMTOKEN: return isNmtokenChar(chr);
    case DEF_ENC_NAME: return isEncNameChar(chr);
    case DEF_XML_NAME: return isXmlNameChar(chr);
    case DEF_NAME_CHOICE_SEP: return isChoiceSep(chr);
    case DEF_NAME_SEQ_SEP: return isSeqSep(chr);
    case DEF_DECIMAL_DIGIT: return isDecimalDigit(chr);
    case DEF_HEX_DIGIT: return isHexDigit(chr);
    case DEF_ATTR_VALUE: return isAttrValueChar(chr);
    default: return false;
    }
  }

  // ---------------------------------------------------------------------
  // Character type tests.
  // ---------------------------------------------------------------------

  public static boolean isChar(char c) {
    // Accepts tab, LF, CR and the code units from 0x20 upward except the surrogate block and
    // 0xFFFE and 0xFFFF.
    if      (c >= 0x20   && c <= 0xD7FF  ) return true;
    else if (c >= 0xE000 && c <= 0xFFFD  ) return true;
    else if (c >= 0x10000  && c <= 0x10FFFF) return true;
    else if (c ==0x9||c==0xA||c==0xD        ) return true;
    else return false;
  }

  // in parsed text, the halves of a surrogate pair are characters too
  private static boolean isTextChar(char c) {
    return isChar(c) || (c >= 0xD800 && c <= 0xDFFF);
  }

  /**
   * Checks the value of a numeric character reference as an int: values from 0x10000 to 0x10FFFF
   * pass, surrogate values fail, and smaller values go through isChar, so &#9; passes while &#1;
   * or a negative value fails.
   */
  private static boolean isCharCode(int code) {
    if (code >= 0x10000) return code <= 0x10FFFF;
    else if (code >= 0xD800 && code <= 0xDFFF) return false;
    else return code >= 0 && isChar((char) code);
  }

  /**
   * Only space, tab, CR and LF count as whitespace.
   */
  private static boolean isSpace(char c) {
    if (c == 0x20 || c == 0x09 || c == 0x0d || c == 0x0a) return true;
    else return false; }

  /**
   * Each branch tests one range or single code unit of the letter table and the first match
   * returns true; since c is a char, only code units up to 0xFFFF can match.
   */
  private static boolean isLetter(char c) {
    if      (c >= 0x41   && c <= 0x5a   ) return true;
    else if (c >= 0x61   && c <= 0x7a   ) return true;
    else if (c >= 0xc0   && c <= 0xd6   ) return true;
    else if (c >= 0xd8   && c <= 0xf6   ) return true;
    else if (c >= 0xf8   && c <= 0xff   ) return true;
    else if (c >= 0x100  && c <= 0x131  ) return true;
    else if (c >= 0x134  && c <= 0x13e  ) return true;
    else if (c >= 0x141  && c <= 0x148  ) return true;
    else if (c >= 0x1fa  && c <= 0x217  ) return true;
    else if (c >= 0x250  && c <= 0x2a8  ) return true;
    else if (c >= 0x2bb  && c <= 0x2c1  ) return true;
    else if (c ==  0x386                ) return true;
    else if (c >= 0x388  && c <= 0x38a  ) return true;
    else if (c ==  0x38c                ) return true;
    else if (c >= 0x38e  && c <= 0x3a1  ) return true;
    else if (c >= 0x3a3  && c <= 0x3ce  ) return true;
    else if (c >= 0x3d0  && c <= 0x3d6  ) return true;
    else if (c ==  0x3da                ) return true;
    else if (c ==  0x3dc                ) return true;
    else if (c ==  0x3de                ) return true;
    else if (c ==  0x3e0                ) return true;
    else if (c >= 0x3e2  && c <= 0x3f3  ) return true;
    else if (c >= 0x401  && c <= 0x40c  ) return true;
    else if (c >= 0x40e  && c <= 0x44f  ) return true;
    else if (c >= 0x451  && c <= 0x45c  ) return true;
    else if (c >= 0x45e  && c <= 0x481  ) return true;
    else if (c >= 0x490  && c <= 0x4c4  ) return true;
    else if (c >= 0x4c7  && c <= 0x4c8  ) return true;
    else if (c >= 0x4cb  && c <= 0x4cc  ) return true;
    else if (c >= 0x4d0  && c <= 0x4eb  ) return true;
    else if (c >= 0x4ee  && c <= 0x4f5  ) return true;
    else if (c >= 0x4f8  && c <= 0x4f9  ) return true;
    else if (c >= 0x531  && c <= 0x556  ) return true;
    else if (c ==  0x559                ) return true;
    else if (c >= 0x561  && c <= 0x586  ) return true;
    else if (c >= 0x5d0  && c <= 0x5ea  ) return true;
    else if (c >= 0x5f0  && c <= 0x5f2  ) return true;
    else if (c >= 0x621  && c <= 0x63a  ) return true;
    else if (c >= 0x641  && c <= 0x64a  ) return true;
    else if (c >= 0x671  && c <= 0x6b7  ) return true;
    else if (c >= 0x6ba  && c <= 0x6be  ) return true;
    else if (c >= 0x6c0  && c <= 0x6ce  ) return true;
    else if (c >= 0x6d0  && c <= 0x6d3  ) return true;
    else if (c ==  0x6d5                ) return true;
    else if (c >=0x6e5&&c<=0x6e6)return true;
    else if (c >= 0x905  && c <= 0x939  ) return true;
    else if (c ==  0x93d                ) return true;
    else if (c >= 0x958  && c <= 0x961  ) return true;
    else if (c >= 0x985  && c <= 0x98c  ) return true;
    else if (c >= 0x98f  && c <= 0x990  ) return true;
    else if (c >= 0x993  && c <= 0x9a8  ) return true;
    else if (c >= 0x9aa  && c <= 0x9b0  ) return true;
    else if (c ==  0x9b2                ) return true;
    else if (c >= 0x9b6  && c <= 0x9b9  ) return true;
    else if (c >= 0x9dc  && c <= 0x9dd  ) return true;
    else if (c >= 0x9df  && c <= 0x9e1  ) return true;
    else if (c >= 0x9f0  && c <= 0x9f1  ) return true;
    else if (c >= 0xa05  && c <= 0xa0a  ) return true;
    else if (c >= 0xa0f  && c <= 0xa10  ) return true;
    else if (c >= 0xa13  && c <= 0xa28  ) return true;
    else if (c >= 0xa2a  && c <= 0xa30  ) return true;
    else if (c >= 0xa32  && c <= 0xa33  ) return true;
    else if (c >= 0xa35  && c <= 0xa36  ) return true;
    else if (c >= 0xa38  && c <= 0xa39  ) return true;
    else if (c >= 0xa59  && c <= 0xa5c  ) return true;
    else if (c ==  0xa5e                ) return true;
    else if (c >= 0xa72  && c <= 0xa74  ) return true;
    else if (c >= 0xa85  && c <= 0xa8b  ) return true;
    else if (c ==  0xa8d                ) return true;
    else if (c >= 0xa8f  && c <= 0xa91  ) return true;
    else if (c >= 0xa93  && c <= 0xaa8  ) return true;
    else if (c >= 0xaaa  && c <= 0xab0  ) return true;
    else if (c >= 0xab2  && c <= 0xab3  ) return true;
    else if (c >= 0xab5  && c <= 0xab9  ) return true;
    else if (c ==  0xabd                ) return true;
    else if (c ==  0xae0                ) return true;
    else if (c >= 0xb05  && c <= 0xb0c  ) return true;
    else if (c >= 0xb0f  && c <= 0xb10  ) return true;
    else if (c >= 0xb13  && c <= 0xb28  ) return true;
    else if (c >= 0xb2a  && c <= 0xb30  ) return true;
    else if (c >= 0xb32  && c <= 0xb33  ) return true;
    else if (c >= 0xb36  && c <= 0xb39  ) return true;
    else if (c ==  0xb3d                ) return true;
    else if (c >= 0xb5c  && c <= 0xb5d  ) return true;
    else if (c >= 0xb5f  && c <= 0xb61  ) return true;
    else if (c >= 0xb85  && c <= 0xb8a  ) return true;
    else if (c >= 0xb8e  && c <= 0xb90  ) return true;
    else if (c >= 0xb92  && c <= 0xb95  ) return true;
    else if (c >= 0xb99  && c <= 0xb9a  ) return true;
    else if (c ==  0xb9c                ) return true;
    else if (c >= 0xb9e  && c <= 0xb9f  ) return true;
    else if (c >= 0xba3  && c <= 0xba4  ) return true;
    else if (c >= 0xba8  && c <= 0xbaa  ) return true;
    else if (c >= 0xbae  && c <= 0xbb5  ) return true;
    else if (c >= 0xbb7  && c <= 0xbb9  ) return true;
    else if (c >= 0xc05  && c <= 0xc0c  ) return true;
    else if (c >= 0xc0e  && c <= 0xc10  ) return true;
    else if (c >= 0xc12  && c <= 0xc28  ) return true;
    else if (c >= 0xc2a  && c <= 0xc33  ) return true;
    else if (c >= 0xc35  && c <= 0xc39  ) return true;
    else if (c >= 0xc60  && c <= 0xc61  ) return true;
    else if (c >= 0xc85  && c <= 0xc8c  ) return true;
    else if (c >= 0xc8e  && c <= 0xc90  ) return true;
    else if (c >= 0xc92  && c <= 0xca8  ) return true;
    else if (c >= 0xcaa  && c <= 0xcb3  ) return true;
    else if (c >= 0xcb5  && c <= 0xcb9  ) return true;
    else if (c ==  0xcde                ) return true;
    else if (c >= 0xce0  && c <= 0xce1  ) return true;
    else if (c >= 0xd05  && c <= 0xd0c  ) return true;
    else if (c >= 0xd0e  && c <= 0xd10  ) return true;
    else if (c >= 0xd12  && c <= 0xd28  ) return true;
    else if (c >= 0xd2a  && c <= 0xd39  ) return true;
    else if (c >= 0xd60  && c <= 0xd61  ) return true;
    else if (c >= 0xe01  && c <= 0xe2e  ) return true;
    else if (c ==  0xe30                ) return true;
    else if (c >= 0xe32  && c <= 0xe33  ) return true;
    else if (c >= 0xe40  && c <= 0xe45  ) return true;
    else if (c >= 0xe81  && c <= 0xe82  ) return true;
    else if (c ==  0xe84                ) return true;
    else if (c >= 0xe87  && c <= 0xe88  ) return true;
    else if (c ==  0xe8a                ) return true;
    else if (c ==  0xe8d                ) return true;
    else if (c >= 0xe94  && c <= 0xe97  ) return true;
    else if (c >= 0xe99  && c <= 0xe9f  ) return true;
    else if (c >= 0xea1  && c <= 0xea3  ) return true;
    else if (c ==  0xea5                ) return true;
    else if (c ==  0xea7                ) return true;
    else if (c >= 0xeaa  && c <= 0xeab  ) return true;
    else if (c >= 0xead  && c <= 0xeae  ) return true;
    else if (c ==  0xeb0                ) return true;
    else if (c >= 0xeb2  && c <= 0xeb3  ) return true;
    else if (c ==  0xebd                ) return true;
    else if (c >= 0xec0  && c <= 0xec4  ) return true;
    else if (c >= 0xf40  && c <= 0xf47  ) return true;
    else if (c >= 0xf49  && c <= 0xf69  ) return true;
    else if (c >= 0x10a0 && c <= 0x10c5 ) return true;
    else if (c >= 0x10d0 && c <= 0x10f6 ) return true;
    else if (c == 0x1100) return true;
    else if (c >= 0x1102 && c <= 0x1103) return true;
    else if (c >= 0x1105 && c <= 0x1107) return true;
    else if (c == 0x1109) return true;
    else if (c >= 0x110b && c <= 0x110c) return true;
    else if (c >= 0x110e && c <= 0x1112) return true;
    else if (c == 0x113c) return true;
    else if (c == 0x113e) return true;
    else if (c == 0x1140) return true;
    else if (c == 0x114c) return true;
    else if (c == 0x114e) return true;
    else if (c == 0x1150) return true;
    else if (c >= 0x1154 && c <= 0x1155) return true;
    else if (c == 0x1159) return true;
    else if (c >= 0x115f && c <= 0x1161) return true;
    else if (c == 0x1163) return true;
    else if (c == 0x1165) return true;
    else if (c == 0x1167) return true;
    else if (c == 0x1169) return true;
    else if (c >= 0x116d && c <= 0x116e) return true;
    else if (c >= 0x1172 && c <= 0x1173) return true;
    else if (c == 0x1175) return true;
    else if (c == 0x119e) return true;
    else if (c == 0x11a8) return true;
    else if (c == 0x11ab) return true;
    else if (c >= 0x11ae && c <= 0x11af) return true;
    else if (c >= 0x11b7 && c <= 0x11b8) return true;
    else if (c == 0x11ba) return true;
    else if (c >= 0x11bc && c <= 0x11c2) return true;
    else if (c == 0x11eb) return true;
    else if (c == 0x11f0) return true;
    else if (c == 0x11f9) return true;
    else if (c >= 0x1e00 && c <= 0x1e9b) return true;
    else if (c >= 0x1ea0 && c <= 0x1ef9) return true;
    else if (c >= 0x1f00 && c <= 0x1f15) return true;
    else if (c >= 0x1f18 && c <= 0x1f1d) return true;
    else if (c >= 0x1f20 && c <= 0x1f45) return true;
    else if (c >= 0x1f48 && c <= 0x1f4d) return true;
    else if (c >= 0x1f50 && c <= 0x1f57) return true;
    else if (c == 0x1f59) return true;
    else if (c == 0x1f5b) return true;
    else if (c == 0x1f5d) return true;
    else if (c >= 0x1f5f && c <= 0x1f7d) return true;
    else if (c >= 0x1f80 && c <= 0x1fb4) return true;
    else if (c >= 0x1fb6 && c <= 0x1fbc) return true;
    else if (c == 0x1fbe) return true;
    else if (c >= 0x1fc2 && c <= 0x1fc4) return true;
    else if (c >= 0x1fc6 && c <= 0x1fcc) return true;
    else if (c >= 0x1fd0 && c <= 0x1fd3) return true;
    else if (c >= 0x1fd6 && c <= 0x1fdb) return true;
    else if (c >= 0x1fe0 && c <= 0x1fec) return true;
    else if (c >= 0x1ff2 && c <= 0x1ff4) return true;
    else if (c >= 0x1ff6 && c <= 0x1ffc) return true;
    else if (c == 0x2126) return true;
    else if (c >= 0x212a && c <= 0x212b) return true;
    else if (c == 0x212e) return true;
    else if (c >= 0x2180 && c <= 0x2182) return true;
    else if (c >= 0x3041 && c <= 0x3094) return true;
    else if (c >= 0x30a1 && c <= 0x30fa) return true;
    else if (c >= 0x3105 && c <= 0x312c) return true;
    else if (c >= 0xac00 && c <= 0xd7a3) return true;
    else return false;
  }

  /**
   * Ideographic chars, which isNameStartChar accepts alongside letters.
   */
  private static boolean isIdeographic(char c) {
    if (c == 0x3007) return true;
    else if (c >= 0x3021 && c <= 0x3029) return true;
    else if (c == 0x3029) return true;
    else if (c >= 0x4e00 && c <= 0x9fa5) return true;
    else if (c == 0x9fa5) return true;
    else return false;
  }

  /**
   * Letters and ideographs only; '_' and ':' are added by isNcNameStartChar.
   */
  private boolean isNameStartChar(char c) {
    if (isLetter(c)) return true;
    else if (isIdeographic(c)) return true;
    else return false; }

  /**
   * Unlike isDecimalDigit, this accepts digits of other scripts too; only name scanning uses it.
   */
  private static boolean isDigit(char c) {
    if (c >= 0x30 && c <= 0x39) return true;
    else if (c >= 0x660 && c <= 0x669) return true;
    else if (c >= 0x6f0 && c <= 0x6f9) return true;
    else if (c >= 0x966 && c <= 0x96f) return true;
    else if (c >= 0x9e6 && c <= 0x9ef) return true;
    else if (c >= 0xa66 && c <= 0xa6f) return true;
    else if (c >= 0xae6 && c <= 0xaef) return true;
    else if (c >= 0xb66 && c <= 0xb6f) return true;
    else if (c >= 0xbe7 && c <= 0xbef) return true;
    else if (c >= 0xc66 && c <= 0xc6f) return true;
    else if (c >= 0xce6 && c <= 0xcef) return true;
    else if (c >= 0xd66 && c <= 0xd6f) return true;
    else if (c >= 0xe50 && c <= 0xe59) return true;
    else if (c >= 0xed0 && c <= 0xed9) return true;
    else if (c >= 0xf20 && c <= 0xf29) return true;
    else return false;
  }

  /**
   * Combining marks, accepted inside names through isNameChar.
   */
  private static boolean isCombiningChar(char c) {
    if (c >= 0x300 && c <= 0x345) return true;
    else if (c >= 0x360 && c <= 0x361) return true;
    else if (c >= 0x483 && c <= 0x486) return true;
    else if (c >= 0x591 && c <= 0x5a1) return true;
    else if (c >= 0x5a3 && c <= 0x5b9) return true;
    else if (c >= 0x5bb && c <= 0x5bd) return true;
    else if (c == 0x5bf) return true;
    else if (c >= 0x5c1 && c <= 0x5c2) return true;
    else if (c == 0x5c4) return true;
    else if (c >= 0x64b && c <= 0x652) return true;
    else if (c == 0x670) return true;
    else if (c >= 0x6d6 && c <= 0x6dc) return true;
    else if (c >= 0x6dd && c <= 0x6df) return true;
    else if (c >= 0x6e0 && c <= 0x6e4) return true;
    else if (c >= 0x6e7 && c <= 0x6e8) return true;
    else if (c >= 0x6ea && c <= 0x6ed) return true;
    else if (c >= 0x901 && c <= 0x903) return true;
    else if (c == 0x93c) return true;
    else if (c >= 0x93e && c <= 0x94c) return true;
    else if (c == 0x94d) return true;
    else if (c >= 0x951 && c <= 0x954) return true;
    else if (c >= 0x962 && c <= 0x963) return true;
    else if (c >= 0x981 && c <= 0x983) return true;
    else if (c == 0x9bc) return true;
    else if (c == 0x9be) return true;
    else if (c == 0x9bf) return true;
    else if (c >= 0x9c0 && c <= 0x9c4) return true;
    else if (c >= 0x9c7 && c <= 0x9c8) return true;
    else if (c >= 0x9cb && c <= 0x9cd) return true;
    else if (c == 0x9d7) return true;
    else if (c >= 0x9e2 && c <= 0x9e3) return true;
    else if (c == 0xa02) return true;
    else if (c == 0xa3c) return true;
    else if (c == 0xa3e) return true;
    else if (c == 0xa3f) return true;
    else if (c >= 0xa40 && c <= 0xa42) return true;
    else if (c >= 0xa47 && c <= 0xa48) return true;
    else if (c >= 0xa4b && c <= 0xa4d) return true;
    else if (c >= 0xa70 && c <= 0xa71) return true;
    else if (c >= 0xa81 && c <= 0xa83) return true;
    else if (c == 0xabc) return true;
    else if (c >= 0xabe && c <= 0xac5) return true;
    else if (c >= 0xac7 && c <= 0xac9) return true;
    else if (c >= 0xacb && c <= 0xacd) return true;
    else if (c >= 0xb01 && c <= 0xb03) return true;
    else if (c == 0xb3c) return true;
    else if (c >= 0xb3e && c <= 0xb43) return true;
    else if (c >= 0xb47 && c <= 0xb48) return true;
    else if (c >= 0xb4b && c <= 0xb4d) return true;
    else if (c >= 0xb56 && c <= 0xb57) return true;
    else if (c >= 0xb82 && c <= 0xb83) return true;
    else if (c >= 0xbbe && c <= 0xbc2) return true;
    else if (c >= 0xbc6 && c <= 0xbc8) return true;
    else if (c >= 0xbca && c <= 0xbcd) return true;
    else if (c == 0xbd7) return true;
    else if (c >= 0xc01 && c <= 0xc03) return true;
    else if (c >= 0xc3e && c <= 0xc44) return true;
    else if (c >= 0xc46 && c <= 0xc48) return true;
    else if (c >= 0xc4a && c <= 0xc4d) return true;
    else if (c >= 0xc55 && c <= 0xc56) return true;
    else if (c >= 0xc82 && c <= 0xc83) return true;
    else if (c >= 0xcbe && c <= 0xcc4) return true;
    else if (c >= 0xcc6 && c <= 0xcc8) return true;
    else if (c >= 0xcca && c <= 0xccd) return true;
    else if (c >= 0xcd5 && c <= 0xcd6) return true;
    else if (c >= 0xd02 && c <= 0xd03) return true;
    else if (c >= 0xd3e && c <= 0xd43) return true;
    else if (c >= 0xd46 && c <= 0xd48) return true;
    else if (c >= 0xd4a && c <= 0xd4d) return true;
    else if (c == 0xd57) return true;
    else if (c == 0xe31) return true;
    else if (c >= 0xe34 && c <= 0xe3a) return true;
    else if (c >= 0xe47 && c <= 0xe4e) return true;
    else if (c == 0xeb1) return true;
    else if (c >= 0xeb4 && c <= 0xeb9) return true;
    else if (c >= 0xebb && c <= 0xebc) return true;
    else if (c >= 0xec8 && c <= 0xecd) return true;
    else if (c >= 0xf18 && c <= 0xf19) return true;
    else if (c == 0xf35) return true;
    else if (c == 0xf37) return true;
    else if (c == 0xf39) return true;
    else if (c == 0xf3e) return true;
    else if (c == 0xf3f) return true;
    else if (c >= 0xf71 && c <= 0xf84) return true;
    else if (c >= 0xf86 && c <= 0xf8b) return true;
    else if (c >= 0xf90 && c <= 0xf95) return true;
    else if (c == 0xf97) return true;
    else if (c >= 0xf99 && c <= 0xfad) return true;
    else if (c >= 0xfb1 && c <= 0xfb7) return true;
    else if (c == 0xfb9) return true;
    else if (c >= 0x20d0 && c <= 0x20dc) return true;
    else if (c == 0x20e1) return true;
    else if (c >= 0x302a && c <= 0x302f) return true;
    else if (c == 0x3099) return true;
    else if (c == 0x309a) return true;
    else return false;
  }

  /**
   * Extender chars, also accepted inside names through isNameChar.
   */
  private static boolean isExtender(char c) {
    if (c == 0xb7) return true;
    else if (c == 0x2d0) return true;
    else if (c == 0x2d1) return true;
    else if (c == 0x387) return true;
    else if (c == 0x640) return true;
    else if (c == 0xe46) return true;
    else if (c == 0xec6) return true;
    else if (c == 0x3005) return true;
    else if (c >= 0x3031 && c <= 0x3035) return true;
    else if (c >= 0x309d && c <= 0x309e) return true;
    else if (c >= 0x30fc && c <= 0x30fe) return true;
    else return false;
  }

  /**
   * Any char allowed inside a name: start chars, digits, '-', '.', ':', '_', combining marks and
   * extenders.
   */
  private boolean isNameChar(char c) {
    if (isNameStartChar(c)) return true;
    else if (isDigit(c)) return true;
    else if (c == '-') return true;
    else if (c == '.') return true;
    else if (c == ':') return true;
    else if (c == '_') return true;
    else if (isCombiningChar(c)) return true;
    else if (isExtender(c)) return true;
    else return false;
  }

  /**
   * The last test falls back to isNameChar, which covers the earlier ones, so this accepts exactly
   * the name chars and a name read with DEF_NAME may begin with a digit, '-' or '.'.
   */
  private boolean isNcNameStartChar(char c) {
    if (isNameStartChar(c)) return true;
    else if (c == '_') return true;
    else if (c == ':') return true;
    else if (isNameChar(c)) return true;
    else return false;
  }

  /**
   * Chars allowed in a public-id literal: ASCII letters and digits, space, CR, LF and the listed
   * punctuation; tab, the double quote, '<' and '&' are not among them.
   */
  private static boolean isPubidChar(char c) {
    if (c >= 0x61 && c <= 0x7a) return true;
    else if (c >= 0x41 && c <= 0x5a) return true;
    else if (c >= 0x30 && c <= 0x39) return true;
    else switch (c) {
    case 0xd:
    case 0xa:
    case 0x20:
    case '!':
    case '#':
    case '$':
    case '%':
    case 0x27:
    case '(':
    case ')':
    case '*':
    case '+':
    case ',':
    case '-':
    case '.':
    case '/':
    case ':':
    case ';':
    case '=':
    case '?':
    case '@':
    case '_':
      return true;
    default:
      return false; }
  }

  /**
   * Latin-1 range plus tab, LF and CR; used for the system literal that follows a public id.
   */
  private static boolean isLatin1Char(char c) {
    if (c >= 0x20 && c <= 0xff) return true;
    else switch (c) {
    case 9:
    case 0xa:
    case 0xd: return true;
    default: return false; }
  }

  /**
   * ASCII-only token chars; readPI reads the version number with this class, so 1.0 passes.
   */
  private static boolean isNmtokenChar(char c) {
    if (c >= 0x61 && c <= 0x7a) return true;
    else if (c >= 0x41 && c <= 0x5a) return true;
    else if (c >= 0x30 && c <= 0x39) return true;
    else if (c == '-') return true;
    else if (c == '.') return true;
    else if (c == ':') return true;
    else if (c == '_') return true;
    else return false;
  }

  /**
   * ASCII letters, digits, '-', '_' and '.', the chars of the encoding name in an XML declaration.
   */
  private static boolean isEncNameChar(char c) {
    if (c >= 0x61 && c <= 0x7a) return true;
    else if (c >= 0x41 && c <= 0x5a) return true;
    else if (c >= 0x30 && c <= 0x39) return true;
    else if (c == '-') return true;
    else if (c == '_') return true;
    else if (c == '.') return true;
    else return false;
  }

  private boolean isXmlNameChar(char c) { return isNameChar(c); }

  private static boolean isChoiceSep(char c) {
    if (c == '|') return true;
    else return false;
  }

  private static boolean isSeqSep(char c) {
    if (c == ',') return true;
    else return false;
  }

  private static boolean isDecimalDigit(char c) {
    if (c >= 0x30 && c <= 0x39) return true;
    else return false;
  }

  private static boolean isHexDigit(char c) {
    if (c >= 0x30 && c <= 0x39) return true;
    else if (c >= 0x41 && c <= 0x46) return true;
    else if (c >= 0x61 && c <= 0x66) return true;
    else return false;
  }

  /**
   * Text chars except '<', so a raw '<' inside a quoted attribute value makes readLiteral fail.
   */
  private static boolean isAttrValueChar(char c) {
    if (c == 0x3c) return false;
    else return isTextChar(c);
  }

  // ---------------------------
  // Parsing XML section headers
  // ---------------------------

  private boolean atXmlDecl() {
    // Peeks past <? for a target named xml in any letter case and always restores pos. Because the
    // whole name run is read, <?xml-stylesheet gives xml-stylesheet and does not match.
    if (lookingAt("<?")) {
      boolean result = false;
      int checkpoint = pos;
      pos += 2;
      String name;
      if (skipWhitespace() && (name = readName(DEF_NAME)) != null) result = name.equalsIgnoreCase("xml");
      pos = checkpoint;
      return result;
    } else return false;
  }

  /**
   * When no XML declaration starts the text, nothing is consumed and the result is true.
   */
  private boolean parseOptionalXmlDecl() {
    if (atXmlDecl()) return readPI(true, null);
    else return true;
  }

  /**
   * Expands the loaded text of an external entity, held in entry.data, and caches it. With
   * quoteLooking true, general and parameter references are expanded with '<' kept escaped and the
   * result is cached in label; with false, only parameter references are expanded and the result
   * goes to realm. Later calls return the cached string, and an entity without data caches null.
   */
  private
  String resolveEntityValue(Attribute entry,
                            boolean quoteLooking) {
    String res = null;
    if (quoteLooking) {
      if (entry.hasLabel) return entry.label;
      else if (entry.data != null && entry.data.length > 0) {
        pushInput(entry.data, 0);
        if (!parseOptionalXmlDecl()) {
          popInput();
          return null;
        }
        MutableString value = new MutableString();
        if (readLiteral((LIT_TO_END | LIT_GENERAL_REFS | LIT_PARAM_REFS | LIT_KEEP_LT), DEF_CHAR, value)) {
          entry.setLabel(value.value);
          res = value.value;
        }
        popInput();
      } else {
        entry.setLabel(null);
        return null;
      }
      return res;
    } else {
      if (entry.hasRealm) return entry.realm;
      else if (entry.data != null && entry.data.length > 0) {
        pushInput(entry.data, 0);
        if (!parseOptionalXmlDecl()) {
          popInput();
          return null;
        }
        MutableString value = new MutableString();
        if (readLiteral((LIT_TO_END | LIT_PARAM_REFS), DEF_CHAR, value)) {
          entry.setRealm(value.value);
          res = value.value;
        }
        popInput();
      } else {
        entry.setRealm(null);
        return null;
      }
      return res;
    }
  }

  /**
   * Returns an entity's replacement text, expanded on first use and cached. For internal entities
   * the text in attribute.name is read as a pushed buffer: valueLooking true expands general and
   * parameter references with '<' kept escaped and caches in user, false expands only parameter
   * references and caches in host. External entities need a scheme and loaded data and go through
   * resolveEntityValue; otherwise the result is null.
   */
  private
  String resolveEntityText(Attribute attribute, boolean valueLooking) {
    String result = null;
    if (attribute.kind == ENTITY_INTERNAL) {
      if (valueLooking) {
        if (attribute.hasUser) return attribute.user;
        else if (attribute.name == null) return null;
        else {
          pushString(attribute.name, 0);
          MutableString value = new MutableString();
          if (readLiteral((LIT_TO_END | LIT_GENERAL_REFS | LIT_PARAM_REFS | LIT_KEEP_LT), DEF_CHAR, value)) {
            attribute.setUser(value.value);
            result = value.value;
          }
          popInput();
        }
      } else {
        if (attribute.hasHost) return attribute.host;
        else if (attribute.name == null) return null;
        else {
          pushString(attribute.name, 0);
          MutableString value = new MutableString();
          if (readLiteral((LIT_TO_END | LIT_PARAM_REFS), DEF_CHAR, value)) {
            attribute.setHost(value.value);
            result = value.value;
          }
          popInput();
        }
      }
      return result;
    } else {
      if (attribute.scheme == null) return null;
      else if (attribute.hasData) {
        return resolveEntityValue(attribute, valueLooking);
      } else return null;
    }
  }

  /**
   * Appends input[from, to) to buffer, then moves both markers to pos. Reference handlers set to
   * at the '&' or '%' and call this after consuming the reference: for a&lt;b with from 0 and to 1
   * it appends a and moves both markers to 5.
   */
  private
  void flushSegment(MutableInt from,
                    MutableInt to,
                    MutableString buffer) {
    String text = textBetween(from.value, to.value);
    from.value = pos;
    to.set(from);
    if (text != null) buffer.append(text);
  }

  /**
   * A null replacement, for example from an entity that failed to expand, appends nothing.
   */
  private
  void flushSegmentWith(MutableInt from, MutableInt to, MutableString buffer, String text) {
    flushSegment(from, to, buffer);
    if (text != null) buffer.append(text);
  }

  private
  void reportUnknownEntity(boolean isGeneral,
                           String entityName) {
    if (entityName == null) {
      addError(Lang.getStringOrEmpty(isGeneral ? "xml.emptyGeneralEntity" : "xml.emptyParamEntity"));
    } else addError(Lang.formatOne(isGeneral ? "xml.unknownGenEntity" : "xml.unknownParamEntity", entityName));
  }

  /**
   * Reports the rejected code in character-reference form, such as &#1;.
   */
  private void reportIllegalChar(int code) {
    addError(Lang.formatOne("xml.errCharacter", ("&#" + code + ";")));
  }

  /**
   * With no digits this reports a bare '&' problem; otherwise the message names the digits.
   */
  private void reportBadCharRef(String digits) {
    if (digits == null) {
      addError(Lang.getStringOrEmpty("xml.errAmp"));
    } else addError(Lang.formatOne("xml.errCharRef", digits));
  }

  /**
   * Decodes hex digits by prefixing 0x, so 41 gives 65; values beyond the int range throw and
   * return false.
   */
  private static
  boolean parseHex(String str, MutableInt outParam) {
    try {
      outParam.value = Integer.decode("0x" + str);
      return true;
    } catch (Exception e) { return false; }
  }

  /**
   * Decimal counterpart: 65 gives 65, and too many digits return false.
   */
  private static
  boolean parseDecimal(String str, MutableInt outParam) {
    try {
      outParam.value = Integer.parseInt(str);
      return true;
    } catch (Exception e) { return false; }
  }

  /**
   * Handles an '&' at pos inside readLiteral. &#xH; and &#D; become the char with that code, or a
   * surrogate pair above 0xFFFF, so &#65; gives A; &name; is replaced by the general entity's text
   * when text_allowed is set; with lenient set, &illegalchar;N; becomes char N. An out-of-range
   * code becomes '?' with an error. When nothing replaces the reference, pos goes back to just
   * after the '&', so the '&' and what follows stay literal text.
   */
  private
  void parseCharRef(MutableInt from,
                    MutableInt to,
                    MutableString buffer,
                    boolean valueQuoted,
                    boolean text_allowed) {
    // Mark the '&' as end of the pending segment and parse the reference.
    to.value = pos;
    pos += 1;
    if (pos >= input.length) return;
    else {
      int old = pos;
      // Hex form; both the digits and the closing ';' are required, otherwise a bare '&' problem
      // is reported and the text is kept.
      if (lookingAt("#x")) {
        pos += 2;
        String digits;
        if ((digits = readName(DEF_HEX_DIGIT)) != null && lookingAt(";")) {
          pos += 1;
          MutableInt value = new MutableInt(0);
          if (parseHex(digits, value)) {
            char c = (char) value.value;
            if (isCharCode(value.value)) {
              // With valueQuoted, a reference to '<' is written as the text &lt;, so the result
              // still reads as escaped text, which decodeEntities in readContent later turns into
              // '<'.
              if (!valueQuoted || value.value != '<') {
                char[] data = new char[1];
                data[0] = c;
                flushSegmentWith(from, to, buffer, new String(Character.toChars(value.value)));
              } else flushSegmentWith(from, to, buffer, "&lt;");
              return;
            } else {
              // A code outside the XML char range is replaced by '?' and reported; the reference
              // is still consumed.
              flushSegmentWith(from, to, buffer, "?");
              reportIllegalChar(value.value);
            }
          } else {
            reportBadCharRef(digits);
            flushSegmentWith(from, to, buffer, "?");
          }
          return;
        } else reportBadCharRef(null);
      } else if (lookingAt("#")) {
        pos += 1;
        String digits;
        // Decimal form; a reference without digits or without ';' falls through to the restore at
        // the end and stays literal, and no message is added.
        if ((digits = readName(DEF_DECIMAL_DIGIT)) != null && lookingAt(";")) {
          pos += 1;
          MutableInt value = new MutableInt(0);
          if (parseDecimal(digits, value)) {
            char c = (char) value.value;
            if (isCharCode(value.value)) {
              if (!valueQuoted || value.value != '<') {
                char[] a = new char[1];
                a[0] = c;
                flushSegmentWith(from, to, buffer, new String(Character.toChars(value.value)));
              } else flushSegmentWith(from, to, buffer, "&lt;");
              return;
            } else {
              flushSegmentWith(from, to, buffer, "?");
              reportIllegalChar(value.value);
            }
          } else {
            flushSegmentWith(from, to, buffer, "?");
            reportBadCharRef(digits);
          }
          return;
        }
      } else if (matchesType(input[pos], DEF_NAME) && text_allowed) {
        // Named reference; reached only when general references are enabled and the char after '&'
        // is a name char.
        String name = readName(DEF_NAME);
        String str = null;
        if (name != null && lookingAt(";")) {
          pos += 1;
          // With valueQuoted, &lt; and &amp; skip this block and fall to the restore below, so
          // they remain in the text unexpanded.
          if (!valueQuoted || (!name.equals("lt") && !name.equals("amp"))) {
            boolean done = false;
            // Only digits and a second ';' complete this form; otherwise pos returns to just after
            // illegalchar; and the name is looked up like any other entity. The parsed int is
            // narrowed to a char, so 65601 becomes 65, the char A.
            if (name.equals("illegalchar") && lenient) {
              int tempPos = pos;
              String digits;
              if ((digits = readName(DEF_DECIMAL_DIGIT)) != null && lookingAt(";")) {
                pos += 1;
                try {
                  int value = Integer.parseInt(digits);
                  char[] a = new char[1];
                  a[0] = (char) value;
                  str = new String(a);
                  flushSegmentWith(from, to, buffer, str);
                  done = true;
                } catch (Exception e) {}
              }
              if (!done) pos = tempPos;
            }
            if (!done) {
              Attribute entry;
              // Known entities are expanded through resolveEntityText with the same text_allowed
              // setting, so references inside the entity text are expanded too.
              if ((entry = getGeneralEntity(name)) != null) {
                str = resolveEntityText(entry, text_allowed);
                flushSegmentWith(from, to, buffer, str);
                return;
              } else reportUnknownEntity(true, name);
            }
          }
        } else reportUnknownEntity(true, null);
      }
      // Back to just after the '&', which remains part of the pending literal segment.
      pos = old;
    }
  }

  /**
   * Handles '%' inside readLiteral: %name; is replaced by the parameter entity's text, while
   * unknown names and malformed references are reported and pos returns to just after the '%', so
   * it stays literal.
   */
  private
    void parseParamEntityRef(MutableInt from,
                             MutableInt to,
                             MutableString buffer,
                             boolean literalText,
                             boolean text_allowed) {
    // Without expansion a '%' is taken literally.
    if (!literalText) { pos += 1; return; }
    to.value = pos;
    pos += 1;
    int old = pos;
    String name;
    if ((name = readName(DEF_NAME)) != null && lookingAt(";")) {
      pos += 1;
      Attribute entry;
      if ((entry = getParameterEntity(name)) != null) {
        String str = resolveEntityText(entry, text_allowed);
        flushSegmentWith(from, to, buffer, str);
        return;
      } else reportUnknownEntity(false, name);
    } else reportUnknownEntity(false, null);
    pos = old;
  }

  /**
   * Reads a literal from pos in the mode given by the low bits of flags, expands references as the
   * flag bits allow, and puts the result in outParam; each char before the terminator must match
   * defKind. Text without replaced references is returned as one slice of the input, otherwise the
   * pieces gathered by the reference handlers are joined with the tail. For "a&#65;b" in
   * LIT_QUOTED mode the result is aAb and pos ends past the closing quote; an empty literal gives
   * true with a null value.
   */
  private boolean
  readLiteral(int flags, int defKind, MutableString outParam)
  {
    // Determine state.
    outParam.clear();
    if (pos >= input.length) return false;
    boolean literal_text = ((flags & LIT_PARAM_REFS) == LIT_PARAM_REFS);
    boolean text_allowed = ((flags & LIT_GENERAL_REFS) == LIT_GENERAL_REFS);
    boolean escape_lt = ((flags & LIT_KEEP_LT) == LIT_KEEP_LT);
    flags = (flags & ~LIT_FLAGS);
    int quote = 0;
    switch (flags) {
    case LIT_TO_NUL:
    case LIT_TO_END: quote = 0; break;
    case LIT_QUOTED:
      if (input[pos] == '"') quote = '"';
      else if (input[pos] == 0x27) quote = 0x27;
      else return false;
      pos += 1;
      if (pos >= input.length) return false; break;
    case LIT_TO_LT:
    case LIT_TO_LT_OR_END: quote = '<'; break; }

    // Parse literal.
    MutableString value = new MutableString();
    MutableInt from = new MutableInt(pos);
    MutableInt to = new MutableInt(from);
    // The terminator is checked before the char class, so a quote or '<' that the class would
    // reject still ends the literal normally.
    while (true) {
      if (pos >= input.length) {
        if (flags != LIT_TO_END && flags != LIT_TO_LT_OR_END) {
          return false;
        } else break;
      } else if (input[pos] == quote) break;
      else if (!matchesType(input[pos], defKind)) return false;
      else switch (input[pos]) {
        case '%': parseParamEntityRef(from, to, value, literal_text, text_allowed); break;
        case '&': parseCharRef(from, to, value, escape_lt, text_allowed); break;
        default: pos += 1; } }
    to.value = pos;
    boolean result = false;
    // value stays null while no reference handler has appended anything.
    if (value.value == null) {
      result = true;
      outParam.value = textBetween(from.value, to.value);
    } else {
      flushSegment(from, to, value);
      if (value.value != null) {
        result = true;
        outParam.value = value.value;
      }
    }
    // Steps over the closing quote at which the loop stopped.
    if (flags == LIT_QUOTED) pos += 1;
    return result;
  }

  /**
   * Same as flushSegment, but moves the markers to a given position; decodeEntities uses it
   * because it walks a string with its own local pos.
   */
  private
  void flushSegmentAt(MutableInt from,
                      MutableInt to,
                      MutableString buffer,
                      int position) {
    String text = textBetween(from.value, to.value);
    from.value = position;
    to.set(from);
    buffer.append(text);
  }

  private
    void flushSegmentAtWith(MutableInt from,
                            MutableInt to,
                            MutableString buffer,
                            int position,
                            String text) {
    flushSegmentAt(from, to, buffer, position);
    buffer.append(text);
  }

  /**
   * Replaces &lt; and &amp; in raw with '<' and '&', leaving other references alone, and returns
   * null when raw has neither so callers keep raw. The pieces between replacements are read with
   * textBetween from the current input buffer at raw's offsets, so raw must match that buffer from
   * offset 0. For a&lt;b&amp;c the pieces a, <, b, & and c give a<b&c.
   */
  private String decodeEntities(String raw) {
    String result = null;
    MutableInt from = new MutableInt();
    MutableInt to = new MutableInt();
    MutableString buffer = new MutableString();
    int pos = 0;
    while (pos < raw.length()) {
      char c = raw.charAt(pos);
      if      (c == '&' && raw.startsWith
               ("lt;", pos + 1)) { to.value=pos;flushSegmentAtWith(from,to,buffer,pos,"<");pos+=4;from.value=pos;}
      else if (c == '&' && raw.startsWith
               ("amp;", pos + 1)) { to.value=pos;flushSegmentAtWith(from,to,buffer,pos,"&");pos+=5;from.value=pos;}
      else    pos += 1; }
    // A null buffer means no replacement happened.
    if      (buffer.value == null) return null;
    to.value = pos; flushSegmentAt(from, to, buffer, pos);
    if      (buffer.value != null) result = buffer.value;
    return result;
  }

  /**
   * Reads a name, or a %name; reference whose parameter-entity text is returned in place of a name
   * after checking that every char of it matches defKind. An unknown entity, a missing ';' or text
   * with other chars gives null; for %n; whose text is item, the result is item.
   */
  private String readNameOrPeRef(int defKind) {
     if   (pos >= input.length) return null;
     else if (input[pos] == '%') {
       pos += 1; String name;
       if   ((name = readName(DEF_NAME)) == null) return null;
       else if (pos >= input.length || (input[pos] != ';')) return null;
       else {
         pos += 1; Attribute entry;
         if ((entry = getParameterEntity(name)) == null) return null;
         else {
           String content;
           if ((content = resolveEntityText(entry, false)) == null) return null;
           else {
             String stuff = content;
             int loop = 0;
             while (loop < stuff.length() && matchesType(stuff.charAt(loop), defKind)) loop += 1;
             if (loop < stuff.length()) return null;
             else return content; } } }
      } else return readName(defKind); }

  /**
   * pos is just past <![CDATA[. Scans text chars up to ]]> and returns what lies between; a lone
   * ']' is kept as text, and a non-text char or the end of input fails with outParam cleared.
   */
  private boolean readCDataSection(MutableString outParam) {
    int pass = pos;
    while (true) {
      while (pos < input.length && matchesType(input[pos], DEF_CHAR) && input[pos] != ']') pos += 1;
      if (pos >= input.length || !matchesType(input[pos], DEF_CHAR)) {
        outParam.clear(); return false;
      } else if (lookingAt("]]>")) {
        outParam.value = textBetween(pass, pos);
        pos += 3;
        return true;
      } else pos += 1; } }

  private boolean atComment() { return lookingAt("<!--"); }

  /**
   * pos is on <!--. Scans for '-': --> ends the comment, while -- anywhere else fails, as XML
   * forbids it; a single '-' is text, and so is a non-text char, which only stops the inner scan.
   * The comment text is dropped.
   */
  private boolean readComment() {
    int pass = pos + 4;
    while (true) {
      pos = pass;
      while (pos < input.length && isTextChar(input[pos]) && input[pos] != '-') pos += 1;
      if (pos >= input.length) return false;
      else if (lookingAt("-->")) { pos += 3; return true; }
      else if (lookingAt("--")) return false;
      pass = pos + 1; } }

  private boolean atCData() { return lookingAt("<![CDATA["); }

  /**
   * Skips the nine chars of <![CDATA[ and adds the section's text to the element.
   */
  private boolean readCDataSectionInto(ParentElement inParam) {
    pos += 9;
    MutableString outParam = new MutableString();
    if (readCDataSection(outParam)) { inParam.addText(outParam.value); return true; }
    else return false; }

  /**
   * Optional encoding part; when it is absent, true is returned with no value. The keyword must be
   * followed by a space or '=', so encodingX is treated as absent, and the quoted name may use
   * only encoding-name chars, as in 'UTF-8'.
   */
  private boolean readEncodingDecl(MutableString outParam)
  {
    boolean result = true;
    outParam.clear();
    if (!lookingAt("encoding")) return result;
    else if (pos + 8 >= input.length) return result;
    else if (!isSpace(input[pos + 8]) && (input[pos + 8] != '=')) return result;
    else {
      pos += 8;
      if (!skipWhitespace()) return false;
      else if (input[pos] != '=') return false;
      else pos += 1;
      if (!skipWhitespace()) return false;
      else if ((outParam.value = readQuoted(DEF_ENC_NAME)) == null) return false;
      else return true; } }

  /**
   * Optional standalone part; only yes and no are accepted, and when the part is absent the
   * caller's value stays unchanged.
   */
  private boolean readStandaloneDecl(MutableBoolean outParam) {
    boolean result = true; String value;
    if      (!lookingAt("standalone")) return result;
    else if (pos + 10 >= input.length) return result;
    else if (!isSpace(input[pos + 10]) && (input[pos + 10] != '=')) return result;
    else {
      pos += 10;
      if      (!skipWhitespace())   return false;
      else if (input[pos] != '=')   return false;
      else                          pos += 1;
      if      (!skipWhitespace())   return false;
      else if ((value = readQuoted(DEF_CHAR)) == null) return false;
      else if (value.equals("no"))  outParam.value = false;
      else if (value.equals("yes")) outParam.value = true;
      else                          return false;
      return true; } }

  private boolean atPI() { return lookingAt("<?"); }

  /**
   * pos is on <?. A target of xml in any case is an XML declaration and is accepted only when
   * isDecl is set and outParam is given: version comes first, then optional encoding and
   * standalone, then ?>, and a Toggle built from them goes into outParam. For <?xml version='1.0'
   * standalone='yes'?> the Toggle gets version 1.0, no encoding and standalone true. Any other
   * target's text, from after the blanks that follow the target up to ?>, is stored through addPI.
   */
  private boolean readPI(boolean isDecl, ValueHolder outParam) {
    pos += 2; String target;
    if ((target = readName(DEF_NAME)) == null) return false;
    else if (!skipWhitespace()) return false;
    else if (target.equalsIgnoreCase("XML")) {
      if      (!isDecl)              return false;
      else if (outParam == null)     return false;
      else if (!lookingAt("version")) return false;
      else pos += 7;
      if      (!skipWhitespace())    return false;
      else if (input[pos] != '=')    return false;
      else pos += 1;
      if      (!skipWhitespace())    return false;
      String version, encoding; version = encoding = null;
      if ((version = readQuoted(DEF_NMTOKEN)) == null) return false;
      else if (!skipWhitespace())    return false;
      MutableString outParam2 = new MutableString();
      if      (!readEncodingDecl(outParam2))  return false;
      else encoding = outParam2.value;
      if (!skipWhitespace())         return false;
      MutableBoolean outParam3 = new MutableBoolean(false);
      if (!readStandaloneDecl(outParam3)) return false;
      if      (!skipWhitespace())         return false;
      else if (input[pos] != '?')         return false;
      else if ((pos + 1) >= input.length || input[pos + 1] != '>')
      {
        return false;
      }
      else {
        outParam.value =
          new Toggle(target, version, encoding, outParam3.value);
        pos += 2;
        return true;
      }
    } else {
      // A '?' not followed by '>' is part of the text; a non-text char or the end of input fails.
      int pass = pos;
      while (true) {
        while (pos < input.length && isTextChar(input[pos]) && input[pos] != '?') pos += 1;
        if      (pos + 1 >= input.length || input[pos] != '?') return false;
        else if (input[pos + 1] == '>') {
          if (addPI(target, textBetween(pass, pos)) == false) return false;
          else { pos += 2; return true; }
        } else pos += 1; } } }

  private boolean atElementDecl() { return lookingAt("<!ELEMENT"); }

  /**
   * Reads the particles of one content-model group up to its ')', adding each name, and each
   * nested group read recursively, as a child of the node in nameGroup. kindPtr records the
   * separator: 0 before any, 1 for '|', 2 for ','; mixing them fails. The suffixes ?, * and + are
   * consumed but not recorded. A %name; reference is expanded and its text read recursively with
   * text_allowed set, where running out of text is success. For a, b)* the group gets children a
   * and b, kind 2, and pos ends after the *.
   */
  private boolean readContentParticles(ValueHolder nameGroup,
                                       boolean skipParen,
                                       ValueHolder tempGroup,
                                       MutableInt kindPtr,
                                       boolean mixedContent,
                                       boolean text_allowed) {
    while (true) {
      if (!skipWhitespace()) {
        if (skipParen && mixedContent) return true;
        else if (text_allowed) return true;
        else return false;
      } else tempGroup.copyFrom(null);
      // ')' closes the group; a group with no particles fails.
      if (input[pos] == ')') {
        pos += 1;
        if (nameGroup.value == null) return false;
        else if (pos >= input.length) {
          if (skipParen && mixedContent) return true;
          else if (text_allowed) return true;
          else return false;
        } else switch (input[pos]) {
          case '+': pos += 1; break;
          case '*': pos += 1; break;
          case '?': pos += 1; break; }
        return true;
      } else if (input[pos] == '(') {
        // Nested group: it is read with its own separator tracking and attached as one child.
        pos += 1;
        tempGroup.value = readContentGroup(false, mixedContent);
        if (tempGroup.value == null) return false;
        else {
          if (nameGroup.value == null) {
            nameGroup.value = newContentGroup(null);
          }
          ((TreeNode) nameGroup.value).addChild((TreeNode) tempGroup.value);
        }
      } else if (input[pos] == '%') {
        // readNameOrPeRef returns the expanded text here, which is pushed and read as more
        // particles of this same group; the whole text must be consumed.
        String name;
        if ((name = readNameOrPeRef(DEF_CHAR)) == null) return false;
        pushString(name, 0);
        if (!readContentParticles(nameGroup,
                                  skipParen,
                                  tempGroup,
                                  kindPtr,
                                  mixedContent,
                                  true))
        {
          popInput();
          return false;
        } 
        if      (!popInput()) return false;
        else if (tempGroup.value == null) return false;
      } else {
        // In expanded text a name may end the buffer, so readChars is used there.
        String name;
        if (text_allowed) name = readChars(DEF_NAME);
        else name = readName(DEF_NAME);
        if (name == null) return false;
        else {
          if (nameGroup.value == null) {
            nameGroup.value = newContentGroup(null);
          }
          tempGroup.value = newContentGroup(name);
          ((TreeNode) nameGroup.value).addChild((TreeNode) tempGroup.value);
        }
        if (pos >= input.length) {
          if (mixedContent && skipParen) return true;
          else if (text_allowed) return true;
          else return false;
        } else switch (input[pos]) {
          case '*': pos += 1; break;
          case '?': pos += 1; break;
          case '+': pos += 1; break; } }
      // After a particle only '|', ',' or ')' may follow; ')' goes back to the loop top, which
      // closes the group.
      if      (!skipWhitespace()) break;
      else if (isChoiceSep(input[pos])) {
        if      (kindPtr.value == 0) kindPtr.value = 1;
        else if (kindPtr.value != 1) return false;
      } else if (isSeqSep(input[pos])) {
        if      (kindPtr.value == 0) kindPtr.value = 2;
        else if (kindPtr.value != 2) return false;
      } else if (input[pos] == ')') continue;
      else return false;
      pos += 1; }
    // The loop ends here when input runs out; that counts as success only in expanded text or when
    // both skipParen and mixedContent are set.
    if      (skipParen && mixedContent)  return true;
    else if (text_allowed) return true;
    else                 return false; }

  /**
   * Reads one group body from just after its '(' with fresh separator tracking, returning the
   * built node or null on failure.
   */
  private TreeNode readContentGroup(boolean skipParen, boolean mixedContent) {
    MutableInt kindPtr = new MutableInt(0);
    ValueHolder nameGroup = new ValueHolder();
    ValueHolder tempGroup = new ValueHolder();
    if (!readContentParticles
        (nameGroup, skipParen, tempGroup, kindPtr, mixedContent, false)
        )
    { return null; }
    else return (TreeNode) nameGroup.value; }

  /**
   * Reads the element names of a mixed-content model after #PCDATA |, adding each as a Stub to a
   * Vector in outParam, until )*. With skipParen, used for expanded parameter text, the end of
   * input ends the list instead. For a | b)* the list holds a and b and pos ends after the *.
   */
  private
  boolean readNameAlternatives(ValueHolder outParam,
                               boolean skipParen) {
    while (true) {
      if (!skipWhitespace()) {
        if (skipParen && pos >= input.length) return true;
        else return false;
      } else if (!skipParen && lookingAt(")*")) {
        pos += 2; return true;
      } else if (input[pos] == '%') {
        // An unresolvable reference is skipped and the loop goes on; in expanded text, reaching
        // the end counts as done.
        String name;
        if ((name = readNameOrPeRef(DEF_CHAR)) == null) {
          if (pos >= input.length) {
            if (skipParen) return true;
            else return false;
          }
          continue;
        } else {
          pushString(name, 0);
          if (!readNameAlternatives(outParam, true)) { popInput(); return false; }
          else if (!popInput()) return false; } }
      else {
        String name;
        if ((name = readName(DEF_NAME)) == null) return false;
        if (outParam.value == null) outParam.value = new java.util.Vector();
        ((java.util.Vector) outParam.value).addElement(newName(name)); }
      if (!skipWhitespace()) break;
      else if (input[pos] == '|') pos += 1;
      else {
        if (lookingAt(")*")) continue;
        else return false; } }
    if      (skipParen && pos >= input.length) return true;
    else return false; }

  /**
   * Reads after a group's '('. #PCDATA gives kind 3, either alone with ')' or followed by '|' and
   * the allowed names collected in tempGroup; anything else gives kind 4, a child model in
   * nameGroup that must have at least one child.
   */
  private boolean
  readMixedContent
  (MutableInt kindPtr, ValueHolder nameGroup, ValueHolder tempGroup,
   boolean text_allowed
   ) {
    if (lookingAt("#PCDATA")) {
      kindPtr.value = 3;
      pos += 7;
      if (!skipWhitespace()) return false;
      else if (input[pos] == ')') {
        pos += 1; return true; }
      else if (input[pos] == '|') {
        pos += 1;
        if (pos >= input.length) return false;
        else if (!readNameAlternatives(tempGroup, false)) return false;
      } else return false;
    } else { kindPtr.value = 4;
             nameGroup.value = readContentGroup(true, text_allowed);
             if      (nameGroup.value == null)
             {
               return false;
             }
      else if (((TreeNode) nameGroup.value).childCount() == 0)
      { return false; }
    }
    return true; }

  /**
   * Used when a group starts with a parameter reference: returns that reference's text followed by
   * the raw input up to the ')' closing the group plus one ?, + or * suffix, so the whole group
   * can be reparsed as one string. Nested parens are counted. With %p; holding #PCDATA and the
   * input %p; | x)*, the result is #PCDATA | x)*.
   */
  private String readGroupText() {
    String name;
    if ((name = readNameOrPeRef(DEF_CHAR)) == null) return null;
    else {
      String str = null;
      int countb = 0;
      int pass = pos;
      while (true) {
        while (pos < input.length && input[pos] != '(' && input[pos] != ')') pos += 1;
        if      (pos >= input.length) return null;
        else if (input[pos] == '(') { countb += 1; pos += 1; }
        else if ((countb -= 1) >= 0) pos += 1;
        else {
          pos += 1;
          if (pos < input.length) switch (input[pos]) {
            case '?': pos += 1; break;
            case '+': pos += 1; break;
            case '*': pos += 1; break; }
          if ((str = textBetween(pass, pos)) != null) return (name + str);
          else return null; } } } }

  /**
   * Requires '(' at pos; a group opening with a parameter reference is rebuilt by readGroupText
   * and read from a pushed buffer that must be used up completely.
   */
  private boolean
  readGroup(MutableInt kindPtr, ValueHolder nameGroup,
            ValueHolder tempGroup)
  {
    if (input[pos] == '(') {
      pos += 1;
      if      (!skipWhitespace()) return false;
      else if (input[pos] == '%') {
        String group;
        if ((group = readGroupText()) == null) return false;
        else {
          pushString(group, 0);
          if (!readMixedContent(kindPtr, nameGroup, tempGroup, true)) {
            popInput(); return false;
          }
          if (!popInput()) return false; } }
      else if (!readMixedContent(kindPtr,
                                 nameGroup,
                                 tempGroup,
                                 false)) {
        return false; }
      return true; }
    else return false; }

  /**
   * Sets kindPtr to 1 for EMPTY and 2 for ANY, or leaves it to readGroup for a parenthesised
   * model.
   */
  private boolean
  readContentSpec(MutableInt kindPtr, ValueHolder nameGroup,
                  ValueHolder tempGroup
                  ) {
    if      (lookingAt("EMPTY")) { kindPtr.value = 1; pos += 5; }
    else if (lookingAt("ANY")) { kindPtr.value = 2; pos += 3; }
    else if (!readGroup(kindPtr,
                        nameGroup,
                        tempGroup))
    { return false; }
    return true; }

  /**
   * pos is on <!ELEMENT. Reads the element name, which may come from a parameter reference, then a
   * content spec either directly or from a reference's text, then '>', and records the result with
   * declareElement. A '>' right after the name fails, since a content spec is required.
   */
  private boolean readElementDecl() {
    pos += 9; String name;
    if (!skipWhitespace()) return false;
    else if ((name = readNameOrPeRef(DEF_NAME)) == null) return false;
    else if (!skipWhitespace()) return false;
    else if (input[pos] == '>') return false;
    ValueHolder nameGroup = new ValueHolder();
    ValueHolder tempGroup = new ValueHolder();
    MutableInt kindPtr = new MutableInt();
    if (input[pos] == '%') {
      String stuff;
      if ((stuff = readNameOrPeRef(DEF_CHAR)) == null) return false;
      else {
        pushString(stuff, 0);
        if (!readContentSpec(kindPtr, nameGroup, tempGroup)) {
          popInput(); return false; } }
      if (!popInput()) return false; }
    else if (!readContentSpec(kindPtr,
                              nameGroup,
                              tempGroup))
    { return false; }
    // declareElement gets the mixed-content names from tempGroup and the child model from
    // nameGroup; either may be null.
    if      (!skipWhitespace()) return false;
    else if (input[pos] != '>') return false;
    else if (declareElement
             (name, kindPtr.value,
              (java.util.Vector) tempGroup.value,
              (TreeNode) nameGroup.value
              ) == false
             )
    { return false; }
    else { pos += 1; return true; } }

  private boolean
  atAttlist() { return lookingAt("<!ATTLIST"); }

  /**
   * Reads an attribute type and sets kindPtr: CDATA 1, ID 2, IDREF 3, IDREFS 4, ENTITY 5, ENTITIES
   * 6, NMTOKEN 7, NMTOKENS 8, NOTATION with a name list 20, a plain enumeration 21. The names
   * listed for the last two go into outParam as a Vector of strings. Since lookingAt matches
   * prefixes, longer keywords are tested before their prefixes: IDREFS before IDREF before ID.
   */
  private boolean
  readAttType(ValueHolder outParam, MutableInt kindPtr)
  {
    outParam.copyFrom(null);
    if (lookingAt("CDATA")) {
      kindPtr.value = 1; pos += 5; }
    else if (lookingAt("IDREFS")) {
      kindPtr.value = 4; pos += 6; }
    else if (lookingAt("IDREF")) {
      kindPtr.value = 3; pos += 5; }
    else if (lookingAt("ID")) {
      kindPtr.value = 2; pos += 2; }
    else if (lookingAt("ENTITY")) {
      kindPtr.value = 5; pos += 6; }
    else if (lookingAt("ENTITIES")) {
      kindPtr.value = 6; pos += 8; }
    else if (lookingAt("NMTOKENS")) {
      kindPtr.value = 8; pos += 8; }
    else if (lookingAt("NMTOKEN")) {
      kindPtr.value = 7; pos += 7; }
    else if (lookingAt("NOTATION")) {
      // NOTATION must be followed by a parenthesised list of names separated by '|'; the list ends
      // at the first ')'.
      kindPtr.value = 20; pos += 8;
      if      (!skipWhitespace()) return false;
      else if (input[pos] != '(') return false;
      else pos += 1;
      java.util.Vector choices = (java.util.Vector) outParam.value;
      String name;
      while (true) {
        if      (!skipWhitespace()) return false;
        else if ((name = readName(DEF_NAME)) == null) return false;
        else {
          if (choices == null) {
            choices = new java.util.Vector();
            outParam.value = choices;
          }
          choices.addElement(name);
        }
        if      (!skipWhitespace()) return false;
        else if (input[pos] == ')') { pos += 1; }
        else if (input[pos] == '|') { pos += 1; continue; }
        else return false;
        if      (choices == null) return false;
        else return true;
      }
    } else if (input[pos] == '(') {
      // Enumerated values are read with DEF_XML_NAME; for (red | green) the Vector holds red and
      // green.
      kindPtr.value = 21;
      pos += 1;
      java.util.Vector choices = (java.util.Vector) outParam.value;
      while (true) {
        if (!skipWhitespace()) return false;
        else {
          String name;
          if ((name = readName(DEF_XML_NAME)) == null) return false;
          else {
            if (choices == null) {
              choices = new java.util.Vector();
              outParam.value = choices;
            }
            choices.addElement(name);
          }
        }
        if      (!skipWhitespace()) return false;
        else if (input[pos] == ')') { pos += 1; }
        else if (input[pos] == '|') { pos += 1; continue; }
        else return false;
        if      (choices == null) return false;
        else return true;
      }
    } else return false;
    return true; }

  /**
   * Reads the default part and sets defaultPtr: 1 #REQUIRED, 2 #IMPLIED, 3 #FIXED with a value, 0
   * a plain default value. An ID attribute, kind 2, accepts only #REQUIRED or #IMPLIED. Default
   * values are quoted literals with parameter references expanded and must not be empty; for
   * NOTATION and enumerated types the value must be one of the listed names, so (yes|no) with
   * "maybe" fails.
   */
  private boolean
  readDefaultDecl(MutableInt kindPtr, ValueHolder values,
                  MutableInt defaultPtr, MutableString value)
  {
    if (lookingAt("#REQUIRED")) {
      defaultPtr.value = 1; value.clear(); pos += 9; }
    else if (lookingAt("#IMPLIED")) {
      defaultPtr.value = 2; value.clear(); pos += 8; }
    else if (kindPtr.value == 2) return false;
    else {
      if      (lookingAt("#FIXED")) { defaultPtr.value = 3; pos += 6;
                                      if (!skipWhitespace()) return false; }
      else defaultPtr.value = 0;
      // The literal may come from a parameter reference; it is read from the pushed text, which
      // must then be used up.
      if      (input[pos]    == '%') {
        String part;
        if   ((part = readNameOrPeRef(DEF_CHAR)) == null) return false;
        else pushString(part, 0);
        if   (!skipWhitespace()) { popInput(); return false; }
        else if (!readLiteral(LIT_QUOTED | LIT_PARAM_REFS, DEF_CHAR, value)) return false;
        else if (!popInput()) return false; } 
      else if (!readLiteral(LIT_QUOTED | LIT_PARAM_REFS, DEF_CHAR, value)) return false;
      if      (value.value == null) return false;
      else if (kindPtr.value == 20 || kindPtr.value == 21) {
        if   (values.value == null) return false;
        else {
          boolean found = false; String str;
          for (int loop = 0; loop < ((java.util.Vector)values.value).size(); loop += 1) {
            if ((str = (String) ((java.util.Vector)values.value).elementAt(loop)).equals(value.value)) {
              found = true; break; }
          } 
          if   (!found) return false; } } }
    return true; }

  private void reportDupAttribute(String name) {
    addError(Lang.formatOne("xml.dupAttribute", name)); }

  /**
   * Reads name, type and default triples until '>' or '%', adding each new definition to the
   * Vector in ptrList; a repeated attribute name keeps the first definition and reports the
   * element. It stops at '%' without reading it so readAttlistDecl can expand the reference, and
   * in expanded text, with skipParen set, the end of input is success.
   */
  private
  boolean readAttDefs(String elementName, MutableString attrName,
                      ValueHolder ptrList, MutableInt defaultPtr,
                      MutableString value,
                      MutableInt kindPtr, ValueHolder values,
                      boolean skipParen)
  {
    boolean found = false;
    java.util.Vector attrs = (java.util.Vector) ptrList.value;
    while (true) {
      if      (!skipWhitespace()) {
        if      (skipParen && pos < input.length) return false;
        else if (skipParen) return true;
        else return false;
      }
      else if (input[pos] == '>') break;
      else if (input[pos] == '%') return true;
      else if ((attrName.value = readName(DEF_NAME)) == null) return false;
      else if (!skipWhitespace())    return false;
      else if (!readAttType(values, kindPtr))   return false;
      else if (!skipWhitespace())    return false;
      else if (!readDefaultDecl
               (kindPtr,
                values,
                defaultPtr, value))
      { return false; }
      if (attrs == null) {
        attrs = new java.util.Vector();
        ptrList.value = attrs;
      } found = false;
      // Definitions keep declaration order; duplicates are found by a linear scan over the names
      // collected so far.
      for (int loop = 0; loop < attrs.size(); loop += 1) {
        Entry entry = (Entry) attrs.elementAt(loop);
        if (entry.name.equals(attrName.value)) { found = true; break; } }
      if (!found) {
        attrs.addElement
          (newAttributeDef
           (attrName.value, kindPtr.value, (java.util.Vector) values.value, defaultPtr.value, value.value
            ));
      } else reportDupAttribute(elementName); } return true; }

  /**
   * pos is on <!ATTLIST. Reads the element name, then definitions, switching to a pushed buffer
   * for each parameter reference, and at '>' hands the collected list to declareAttributes. A list
   * with no definitions, or input that ends before '>', fails.
   */
  private boolean readAttlistDecl() {
    pos += 9; String name;
    if (!skipWhitespace()) return false;
    else if ((name = readNameOrPeRef(DEF_NAME)) == null) return false;
    else {
      MutableString attrName = new MutableString();
      MutableInt kindPtr = new MutableInt();
      ValueHolder values = new ValueHolder();
      ValueHolder ptrList = new ValueHolder();
      MutableInt defaultPtr = new MutableInt();
      MutableString value = new MutableString();
      // Each round starts at a non-blank char: '>' finishes the list, '%' expands a reference's
      // text as more definitions, anything else is read as definitions directly.
      while (skipWhitespace()) {
        if      (input[pos]    == '>') {
          if      (ptrList.value == null) return false;
          else if (!declareAttributes
                   (name, (java.util.Vector) ptrList.value
                    ))
          { return false; }
          else if (!skipWhitespace()) return false;
          else if (input[pos] != '>') return false;
          else pos += 1; return true;
        } else if (input[pos] == '%') {
          String part;
          if      ((part = readNameOrPeRef(DEF_CHAR)) == null) return false;
          else    pushString(part, 0);
          if      (!readAttDefs(name, attrName,
                                ptrList,
                                defaultPtr, value,
                                kindPtr,
                                values, true)) {
            popInput(); return false;
          }
          if      (!popInput()) return false; }
        else if (!readAttDefs(name, attrName,
                              ptrList, defaultPtr,
                              value,
                              kindPtr,
                              values, false)) {
          return false; } } return false; } }

  /**
   * Returns 2 for PUBLIC, 1 for SYSTEM and 0, the internal-entity code, for neither; pos is not
   * moved.
   */
  private int readExternalIdKind() {
         if (lookingAt("PUBLIC")) return 2;
    else if (lookingAt("SYSTEM")) return 1;
    else return 0; }

  /**
   * SYSTEM needs one quoted literal; PUBLIC needs a literal in the public-id char set and then a
   * system literal in Latin-1. Any other kind fails.
   */
  private boolean readExternalId(int kind, MutableString public_id, MutableString system_id) {
    if      (kind == 1) {
      pos += 6;
      public_id.clear();
      if   (pos >= input.length) return false;
      else if (!skipWhitespace()) return false;
      else if ((system_id.value = readQuoted(DEF_CHAR)) == null) return false;
    }
    else if (kind != 2) return false;
    else {
      pos += 6;
      if   (pos >= input.length) return false;
      else if (!skipWhitespace()) return false;
      else if ((public_id.value = readQuoted(DEF_PUBLIC_ID)) == null) return false;
      else if (!skipWhitespace()) return false;
      else if ((system_id.value = readQuoted(DEF_LATIN1)) == null) return false;
    } return true; }

  private boolean atEntity() { return lookingAt("<!ENTITY"); }

  /**
   * pos is on <!ENTITY. After '%' a parameter entity is declared, otherwise a general one; either
   * takes an external id or a quoted value in which parameter references are expanded at
   * declaration time. Only an external general entity may add NDATA with a notation name. The kind
   * from readExternalIdKind is stored with the entity, so <!ENTITY c "(c)"> declares internal
   * entity c with the value (c).
   */
  private boolean readEntityDecl() {
    MutableString public_id, value, system_id;
    pos += 8; int kind; String name;
    if (!skipWhitespace()) return false;
    else if (input[pos] == '%') {
      pos += 1;
      if   (!skipWhitespace()) return false;
      else if ((name = readName(DEF_NAME)) == null) return false;
      else if (!skipWhitespace()) return false;
      else if ((kind = readExternalIdKind()) != ENTITY_INTERNAL) {
        public_id = new MutableString();
        value = new MutableString();
        system_id = new MutableString();
        if   (!readExternalId(kind, public_id, system_id)) return false;
      } else {
        public_id = new MutableString();
        system_id = new MutableString();
        value = new MutableString();
        if   (!readLiteral(LIT_QUOTED | LIT_PARAM_REFS, DEF_CHAR, value)) return false; }
      if    (!declareParameterEntity(name, kind, value.value, public_id.value, system_id.value)) return false; } 
    else {
      if    ((name = readName(DEF_NAME)) == null) return false;
      else if (!skipWhitespace()) return false;
      else if ((kind = readExternalIdKind()) != ENTITY_INTERNAL) {
        public_id = new MutableString();
        value = new MutableString();
        system_id = new MutableString();
        String ndata = null;
        if   (!readExternalId(kind, public_id, system_id)) return false;
        else if (!skipWhitespace()) return false;
        else if (lookingAt("NDATA")) {
          pos += 5;
          if  (!skipWhitespace()) return false;
          else if ((ndata = readName(DEF_NAME)) == null) return false;
        }
        if    (!declareGeneralEntity(name, kind, value.value, public_id.value, system_id.value, ndata)) return false;
      } else {
        public_id = new MutableString();
        system_id = new MutableString();
        value = new MutableString();
        if   (!readLiteral(LIT_QUOTED | LIT_PARAM_REFS, DEF_CHAR, value)) return false;
        if    (!declareGeneralEntity(name, kind, value.value, public_id.value, system_id.value, null)) return false;
      } }
    // Every form must end with optional blanks and '>'.
    if (!skipWhitespace()) return false;
    else if (input[pos] != '>') return false;
    else { pos += 1; }
    return true; }

  private boolean atNotation() { return lookingAt("<!NOTATION"); }

  /**
   * pos is on <!NOTATION. SYSTEM takes a literal; PUBLIC takes a public id, and the system literal
   * after it may be left out when '>' follows.
   */
  private boolean readNotationDecl() {
    pos += 10;
    if      (!skipWhitespace()) return false;
    String name, public_id, system_id;
    if      ((name = readName(DEF_NAME)) == null) return false;
    else if (!skipWhitespace()) return false;
    int kind;
    if      (lookingAt("SYSTEM")) {
      kind = 1; pos += 6;
      public_id = null;
      if      (pos >= input.length) return false;
      else if (!skipWhitespace()) return false;
      if      ((system_id = readQuoted(DEF_CHAR)) == null) return false;
    } else if (lookingAt("PUBLIC")) {
      kind = 2; pos += 6;
      if      (pos >= input.length) return false;
      else if (!skipWhitespace()) return false;
      else if ((public_id =
                readQuoted
                (DEF_PUBLIC_ID)
                ) == null)
      { return false; }
      else if (!skipWhitespace()) return false;
      if      (input[pos] == '>') { system_id = null; }
      else if ((system_id = readQuoted(DEF_LATIN1)) == null) return false;
    } else return false;
    if      (!skipWhitespace()) return false;
    else if (input[pos] != '>') return false;
    else pos += 1;
    if      (declareNotation(name, kind, public_id, system_id) == false) return false;
    return true; }

  /**
   * Reads one declaration, PI or comment when pos starts one and sets outParam; when none matches,
   * outParam is false and nothing is consumed, so callers can try conditional sections or
   * parameter references.
   */
  private boolean readMarkupDecl(MutableBoolean outParam) {
    outParam.value = true;
         if (atElementDecl())    { if (!readElementDecl())  return false; }
    else if (atAttlist())        { if (!readAttlistDecl())  return false; }
    else if (atEntity())         { if (!readEntityDecl())   return false; }
    else if (atNotation())       { if (!readNotationDecl()) return false; }
    else if (atPI())             { if (!readPI(false, null))    return false; }
    else if (atComment())        { if (!readComment())      return false; }
    else                         { outParam.value = false; return true; }
    return true; }

  private boolean atPERef() { return lookingAt("%"); }

  /**
   * A %name; between declarations; an unknown entity fails here, and the text, expanded with
   * parameter references only, may still be null.
   */
  private boolean readPERef(MutableString outParam) {
    pos += 1; String name;
    if       ((name = readName(DEF_NAME)) == null) return false;
    else if  (!lookingAt(";")) return false;
    else pos += 1; Attribute entry;
    if       ((entry = getParameterEntity(name)) == null) return false;
    else {
      outParam.value = resolveEntityText(entry, false);
      return true; }
  }

  private boolean atConditional() { return lookingAt("<!["); }

  /**
   * Skips to the ]]> that ends an ignored section; nested <![ sections, which must name INCLUDE or
   * IGNORE, are skipped the same way, so their own ]]> does not end this one. Any other '<' or ']'
   * is stepped over.
   */
  private boolean skipIgnoreSection() {
    while (true) {
      while (pos < input.length && input[pos] != ']' && input[pos] != '<')
      {
        pos += 1;
      } 
           if (pos >= input.length)     return false;
      else if (atConditional())   { if (!readConditionalSection(true)) return false; }
      else if (lookingAt("]]>"))  { pos += 3; return true; }
      else                             pos += 1; } }

  /**
   * Reads declarations inside an INCLUDE section until ]]>, then steps past it. With text_allowed,
   * for text pushed from a parameter reference, ]]> is not looked for and the end of the text ends
   * the body.
   */
  private boolean readIncludeBody(boolean text_allowed) {
    while (true) {
      if (!skipWhitespace()) {
        if (text_allowed && pos < input.length) return false;
        else if (text_allowed) return true;
        else return false;
      } else if (text_allowed) {
      } else if (lookingAt("]]>")) break;
      MutableBoolean outParam = new MutableBoolean(false);
      if   (!readMarkupDecl(outParam)) return false;
           else if (outParam.value) { }
      else if (atConditional())   { if (!readConditionalSection(false)) return false; }
      else if (!atPERef()) return false;
      else {
        MutableString part = new MutableString();
        if   (!readPERef(part)) return false;
        else if (part.value != null) {
          pushString(part.value, 0);
          if (!readIncludeBody(true)) {
            popInput();
            return false;
          }
          if (!popInput()) return false; } } }
    pos += 3; return true; }

  /**
   * pos is on <![. The keyword, possibly from a parameter reference, picks the mode: INCLUDE needs
   * '[' and reads the body as declarations, IGNORE skips to the matching ]]>. When ignore is set,
   * as for sections nested in an ignored one, an INCLUDE body is skipped too.
   */
  private boolean readConditionalSection(boolean ignore)
  {
    pos += 3;
    if (!skipWhitespace()) return false;
    String name;
    if ((name = readNameOrPeRef(DEF_NAME)) == null) return false;
    else if (name.equals("INCLUDE")) {
      if   (!skipWhitespace()) return false;
      else if (!lookingAt("[")) return false;
      else { pos += 1;
             if (ignore) { if (!skipIgnoreSection()) return false; }
             else if (!readIncludeBody(false)) return false; } }
    else if (name.equals("IGNORE")) {
      if   (!skipWhitespace()) return false;
      else if (!skipIgnoreSection()) return false; }
    else return false;
    return true; }

  /**
   * With subset true, for the external subset or parameter text, reads declarations to the end of
   * the buffer and allows conditional sections; a char with code 0x1A also ends it, with an error
   * added. With subset false, for the internal subset, it reads until ']' and steps past it, and
   * running out of input fails. Parameter references between declarations are expanded and parsed
   * as a nested subset.
   */
  private boolean readDeclarations(boolean subset) {
    while (true) {
      if      (subset) {
        while (pos < input.length && isSpace(input[pos]))
        {
          pos += 1;
        } 
        if      (pos >= input.length) return true;
        else if (input[pos] == '\u001a' && subset) {
          addError(Lang.getStringOrEmpty("xml.errDTDEOF"));
          return true; }
      } else {
        if (!skipWhitespace()) return false;
        else if (input[pos] == ']') { pos += 1; return true; } }
      MutableBoolean outParam = new MutableBoolean(false);
      if      (!readMarkupDecl(outParam))  return false;
      else if (outParam.value) { }
      else if (subset && atConditional()) {
        if (!readConditionalSection(false)) return false;
      }
      else if (!atPERef()) return false; 
      else { MutableString stuff = new MutableString();
             if      (!readPERef(stuff)) return false;
             else if (!parseDtdText(stuff.toCharArray())) return false; } } }

  /**
   * Reads text as a DTD subset from a pushed buffer and restores the caller's buffer whatever the
   * result.
   */
  private boolean parseDtdText(char[] input)
  {
    pushInput(input, 0);
    boolean result = readDeclarations(true);
    popInput();
    return result;
  }

  private boolean atDoctype() { return lookingAt("<!DOCTYPE"); }

  private void reportDtdError() {
    addError(Lang.formatOne("xml.errDTD", doctype.unit)); }

  private void reportEmptyDtd() {
    addError(Lang.formatOne("xml.emptyDTD", doctype.unit)); }

  /**
   * pos is on <!DOCTYPE, and a second DOCTYPE fails. The root name is followed by an optional
   * external id, an optional internal subset in brackets and '>'. The internal subset is read
   * before the external one is loaded, and entity and notation declarations keep their first
   * definition, so internal ones take precedence. The external subset is skipped when
   * isStandalone() is true, and a failed or empty load only adds a message.
   */
  private boolean readDoctype() {
    pos += 9;
    if (doctype != null) return false;
    else if (!skipWhitespace()) return false;
    String name;
    if ((name = readName(DEF_NAME)) == null) return false;
    else if (!skipWhitespace()) return false;
    // A DOCTYPE with just a name creates a doctype without ids.
    if (input[pos]  == '>') {
      doctype = newDoctype(name, 0, null, null);
      if(isDoctypeValid())
      {
        pos += 1;
        return true;
      }
      return false;
    }
    // Keywords "SYSTEM" and "PUBLIC" followed by the external id.
    int current = readExternalIdKind();
    MutableString public_id = new MutableString();
    MutableString system_id = new MutableString();
    if (current != ENTITY_INTERNAL && readExternalId
          (current,
           public_id,
           system_id)
          == false)
    {
      return false;
    }
    if      (!skipWhitespace()) return false;
    else if (input[pos] == '[') {
      pos += 1;
      if (!readDeclarations(false)) return false;
    }
    if      (!skipWhitespace()) return false;
    else if (input[pos] != '>') return false;
    pos += 1;
    // The record must exist before loadExternalSubset, which reads its unit and value.
    doctype = newDoctype(name, current, public_id.value, system_id.value);
    if (isDoctypeValid() && current != ENTITY_INTERNAL && isStandalone() == false) {
      ValueHolder outParam2 = new ValueHolder();
      if   (loadExternalSubset(outParam2)) {
        if   (outParam2.value != null && ((char[]) outParam2.value).length > 0) {
          if (parseDtdText((char[]) outParam2.value) == false) return false; }
        else               reportEmptyDtd();
      } else               reportDtdError(); 
    }
    return true; }

  /**
   * Any '<' counts; readDocument tests it only after PIs, comments and the DOCTYPE.
   */
  private boolean atStartTag() { return lookingAt("<"); }

  /**
   * Reads name="value" pairs from pos until '>' or />, which are left for the caller. Values are
   * quoted literals with character and general entity references expanded and no raw '<'. The
   * Hashtable is made on the first attribute, so an element without attributes puts none in
   * outParam, and a repeated name replaces the earlier value.
   */
  private boolean readAttributes(ValueHolder outParam) {
    outParam.copyFrom(null); String name; Hashtable attrs = null;
    // this is `null` when still unintialized
    while (true) {
      // A '/' not followed by '>' falls through to readName, which finds no name and fails.
      if      (input[pos] == '/') {
                if  (pos + 1 < input.length && input[pos + 1] == '>') return true; }
      else if (input[pos] == '>') return true;
      if      ((name = readName(DEF_NAME)) == null) return false;
      else if (!skipWhitespace())    return false;
      else if (input[pos] != '=')    return false;
      else pos += 1;
      if      (!skipWhitespace())    return false;
      MutableString value = new MutableString();
      if      (!readLiteral(LIT_QUOTED | LIT_GENERAL_REFS, DEF_ATTR_VALUE, value)) return false;
      else if (!skipWhitespace())    return false;
      // Add entry to current attributes.
      if (attrs == null) {
        attrs = new Hashtable();
        outParam.value = attrs; } attrs.put(name, newAttribute(name, value.value)); } }

  private static boolean isElementValid() { return true; }

  /**
   * Compares len chars of input from pos with str; it does not check bounds, so the caller must.
   */
  private boolean matchesAt(int pos, String str, int len) {
    int loop = 0;
    for (loop = pos; loop < (pos + len); loop += 1) {
      if (input[loop] != str.charAt(loop - pos)) return false; }
    return true; }

  /**
   * Reads an element's content up to its end tag and checks that tag; on success pos is on the end
   * tag's '>', which readElement steps over. With text_allowed false, text up to the next '<' is
   * read with all references expanded and '<' kept escaped, and the expanded text is pushed so
   * markup produced by entities is read as content by a recursive call with text_allowed true. In
   * that mode text is taken as is, only &lt; and &amp; are decoded, and the end of the buffer ends
   * the content.
   */
  private boolean readContent(ParentElement element, String tag, boolean text_allowed) {
    while (true) {
      if (!text_allowed) {
        MutableString text = new MutableString();
        if (!readLiteral(LIT_TO_LT | LIT_GENERAL_REFS | LIT_PARAM_REFS | LIT_KEEP_LT, DEF_CHAR, text)) return false;
        else if (text.value != null) {
          pushString(text.value, 0);
          int pass = pos; String s;
          while (pos < input.length && input[pos] != '<') pos += 1;
          if ((s = textBetween(pass, pos)) != null) {
            // decodeEntities gives null when there is nothing to decode, and the text is then kept
            // as read.
            String decoded = decodeEntities(s);
            if   (decoded != null)      s = decoded;
            if   (!element.addTextNode(newCharData(s))) { popInput(); return false; } }
          // Markup left in the pushed text is read as content of the same element.
          if (pos < input.length && !readContent(element, tag, true)) {
            popInput();
            return false; }
          popInput(); } }
      else {
        if   (pos >= input.length) return true;
        int pass = pos;
        while (pos < input.length && input[pos] != '<') pos += 1;
        String s, decoded;
        if   ((s = textBetween(pass, pos)) != null) {
          if ((decoded = decodeEntities(s)) != null) s = decoded;
          if (!element.addTextNode(newCharData(s))) {
            return false; } }
        if   (pos >= input.length) return true; }
           // </ ends the loop and the end tag is checked below; otherwise the next markup is a
           // CDATA section, a PI, a comment or a child element.
           if (pos + 1 < input.length && input[pos + 1] == '/') break;
      else if (atCData()) { if (!readCDataSectionInto(element)) return false; }
      else if (atPI()) { if (!readPI(false, null)) return false; }
      else if (atComment()) { if (!readComment()) return false; }
      else if (!readElement(false, element, text_allowed)) return false; }
    // At this point the '</'-combo of the end tag is recognized and
    // it remains to determine if the right tag has been encountered.
    pos += 2;
    // The tag must match exactly and be followed by at least one more char; for </item> the four
    // chars of item are compared.
    int count = tag.length();
    if (pos + count >= input.length) return false;
    else if (!matchesAt(pos, tag, count)) return false;
    else pos += count;
    if (!skipWhitespace()) return false;
    else if (input[pos] != '>') return false;
    return true; }

  /**
   * pos is on '<'. The root must be the only one and its name must equal the DOCTYPE name; without
   * a DOCTYPE an error is added and one is made from the root name. /> ends an element with no
   * content; otherwise its content is read and the element is attached to the parent with addTag
   * or stored as rootElement. For <a x='1'/> the result is element a with attribute x set to 1 and
   * no children.
   */
  private boolean
  readElement(boolean isDocRoot, ParentElement element, boolean text_allowed)
    {
      pos += 1;
      if (isDocRoot && rootElement != null) return false;
      String name;
      if ((name = readName(DEF_NAME)) == null) return false;
      else if (isDocRoot) {
        if      (doctype == null) {
          addError(Lang.getStringOrEmpty("xml.errNoDoctype"));
          doctype = newDoctype(name, 0, null, null);
          if (!isDoctypeValid()) return false; }
        else if (doctype.key == null || !doctype.key.equals(name)) return false; }
      if (!skipWhitespace()) return false;
      ValueHolder outParam = new ValueHolder();
      if (!readAttributes(outParam)) return false;
           if (input[pos] == '/') { pos += 2; }
      else {
        pos += 1;
        if (pos >= input.length) return false;
        ParentElement local = newElement(name, (Hashtable) outParam.value);
        if   (!readContent(local, name, text_allowed  
              )
               ) return false;
        else if    (!isElementValid())  return false;
        else if    (isDocRoot) { rootElement = local; } 
        else if    (element.addTag(local) == false)
        {
          return false;
        }
        // Steps over the end tag's '>', where readContent left pos.
        pos += 1; return true; }
    if   (isDocRoot) {
      rootElement = newElement(name, (Hashtable) outParam.value); }
    else if   (element.addTag(newElement(name, (Hashtable) outParam.value)) == false)
    {
      return false;
    }
    return true; }

  /**
   * Before the root, blanks, PIs, comments and one DOCTYPE may appear, and the first PI whose
   * target is xml becomes the XML declaration through claimXmlDecl; after the root only blanks,
   * comments and PIs may follow. The local state shadows the public field of the same name. Input
   * that ends before a root fails, and any other char after the root fails unless it has code
   * 0x1A, which adds an error but succeeds.
   */
  private boolean readDocument() {
    // `state` is true while still before the root element.
    boolean state = true;
    ValueHolder outParam2 = null;
    while (true) {
      if (pos < input.length && isSpace(input[pos])) { pos += 1; continue; }
      else if (pos >= input.length) {
        if      (state) { return false; }
        else return true; }
      if (state) {
        if (atPI()) {
          outParam2 = new ValueHolder();
          if   (!readPI(true, outParam2)) return false;
          else if (outParam2.value != null) {
            if (claimXmlDecl((Toggle) outParam2.value) == false) return false;
            else if (!isXmlDeclValid()) return false; } }
        else if (atComment()) { if (!readComment()) return false; }
        else if (atDoctype()) { if (!readDoctype()) return false; }
        else if (atStartTag()) {
          // From here on only comments and PIs may follow the root.
          state = false;
          if (!readElement(true, null, false  
                           )
              ) return false;
        } else return false; }
      else { if (atComment()) { if (!readComment()) return false; }
             else if (atPI()) { if (!readPI(false, null)) return false; }
             else break; } }
    if      (input[pos] == '\u001a') {
      addError(Lang.getStringOrEmpty("xml.errEOF"));
      return true; }
    return false; }

  /**Parses the text supplied by loadInput().*/
  public final boolean parse() {
    // Resets every per-document field so one instance can parse again, then loads the text and
    // reads it; the five predefined entities are reinstalled before anything is read.
    pos = 0;
    state = PARSE_NOTYET;
    errors = null;
    textParts = null;
    // Initialize containers for resulting DOM.
    doctype = null;
    xmlDecl = null;
    elementDecls = null;
    generalEntities = null;
    initPredefinedEntities();
    parameterEntities = null;
    notations = null;
    instructions = null;
    rootElement = null;
    // Retrieve text to read.
    input = null;
    ValueHolder request = new ValueHolder();
    // Any code but PARSE_DIDIT is copied into state and parsing stops; null or empty input also
    // fails, with state left at PARSE_NOTYET.
    int code = loadInput(request);
    if      (code != PARSE_DIDIT) { state = code; return false; }
    else input = (char[]) request.value;
    if      (input == null) return false;
    else if (input.length == 0) return false;
    pos = 0;
    // Reset the entity input stack.
    inputStack = null;
    boolean result = readDocument();
         // On success state becomes PARSE_DIDIT; on failure up to 100 chars from where reading
         // stopped are saved for getText. The entity stack is dropped either way.
         if (result) state = PARSE_DIDIT;
    else if (pos < input.length) appendChunk();
    inputStack = null; return result; }

  /**
   * Null messages are dropped; the list is made on the first message and cleared by parse().
   */
  private void addError(String msg) {
    if (msg == null) return;
    if (errors == null) errors = new java.util.Vector();
    errors.addElement(msg); }

  // --------------------------------------------------------
  // Document access and element operations after parsing the
  // input beyond this point.
  // --------------------------------------------------------

  public final Attribute getGeneralEntity(String name) {
    // Includes the predefined entities once parse() has started.
    if(generalEntities == null) return null;
    return ((Attribute) generalEntities.get(name));
  }

  public final Attribute getParameterEntity(String name) {
    if(parameterEntities == null) return null;
    return ((Attribute) parameterEntities.get(name));
  }

  public final Registry getElementDecl(String name) {
    if (elementDecls == null) return null;
    else return (Registry) elementDecls.get(name);
  }

  /**
   * Returns the element's value for name, applying the DTD only when the element and the attribute
   * are declared. For a plain default, priority 0, the declared value fills in a missing
   * attribute; for #FIXED, priority 3, the declared value is returned even if the element gives
   * another; otherwise only the element's own value counts. With an ATTLIST giving item a size
   * default of 10, an item element without size yields 10.
   */
  public final String getAttributeValue(ParentElement element,
                                        String name) {
    Label attrib = null;
    if (element == null) return null;
    else if (elementDecls == null || name == null) {
      if ((attrib = element.getAttribute(name)) == null) return null;
      else return attrib.value; }
    else { Registry decl;
           if      ((decl = getElementDecl(element.tagName)) == null) {
             if      ((attrib = element.getAttribute(name)) == null) return null;
             else return attrib.value; }
      else { Entry entry;
             if      ((entry = decl.find(name)) == null) {
               if    ((attrib = element.getAttribute(name)) == null) return null;
               else return attrib.value; }
             else { switch (entry.priority) {
                    case 0: // declared default value
                      if ((attrib = element.getAttribute(name)) == null) return entry.label;
                      else return attrib.value;
                    case 3: // #FIXED
                      return entry.label;
                    default:
                      if ((attrib = element.getAttribute(name)) == null) return null;
                      else return attrib.value; } } } } }

  /**
   * parseInt does not trim, so " 42" fails; on failure or a missing attribute false is returned
   * and outParam is unchanged.
   */
  public final boolean getIntAttribute(ParentElement element,
                                       String name,
                                       MutableInt outParam)
  {
    String value = getAttributeValue(element, name);
    if (value != null) try {
      outParam.value = Integer.parseInt(value);
      return true;
    } catch (Exception e) { return false; }
    return false;
  }

  /**
   * Returns defValue when the attribute is missing or not an int.
   */
  public final
  int getIntAttributeOr(ParentElement element,
                            String name, int defValue)
  {
    MutableInt outParam = new MutableInt();
    if (!getIntAttribute(element, name, outParam)) return defValue;
    else return outParam.value;
  }

  /**
   * Long version of getIntAttribute with the same rules.
   */
  public final boolean getLongAttribute(ParentElement element,
                                        String name,
                                        MutableLong outParam)
  {
    String value = getAttributeValue(element, name);
    if (value != null) try {
      outParam.value = Long.parseLong(value);
      return true;
    } catch (Exception e) { return false; }
    return false;
  }

  /**
   * Returns defValue when the attribute is missing or not a long.
   */
  public final
  long getLongAttributeOr(ParentElement element,
                             String name, long defValue)
  {
    MutableLong outParam = new MutableLong();
    if (!getLongAttribute(element, name, outParam)) return defValue;
    else return outParam.value;
  }

  /**
   * Recognises eight exact, case-sensitive words for true and eight for false; any other text,
   * such as True, returns false with outParam unchanged.
   */
  public final boolean getBoolAttribute(ParentElement element,
                                        String name,
                                        MutableBoolean outParam)
  {
    String value = getAttributeValue(element, name);
    if (value != null) {
           if (value.equals("1")) { outParam.value = true; return true; }
      else if (value.equals("true")) { outParam.value = true; return true; }
      else if (value.equals("yes")) { outParam.value = true; return true; }
      else if (value.equals("ja")) { outParam.value = true; return true; }
      else if (value.equals("enabled")) { outParam.value = true; return true; }
      else if (value.equals("activated")) { outParam.value = true; return true; }
      else if (value.equals("ok")) { outParam.value = true; return true; }
      else if (value.equals("on")) { outParam.value = true; return true; }
      else if (value.equals("0")) { outParam.value = false; return true; }
      else if (value.equals("false")) { outParam.value = false; return true; }
      else if (value.equals("no")) { outParam.value = false; return true; }
      else if (value.equals("nein")) { outParam.value = false; return true; }
      else if (value.equals("disabled")) { outParam.value = false; return true; }
      else if (value.equals("deactivated")) { outParam.value = false; return true; }
      else if (value.equals("canceled")) { outParam.value = false; return true; }
      else if (value.equals("off")) { outParam.value = false; return true; }
      else return false; }
    else return false; }

  /**
   * Falls back to defValue for missing or unrecognised values.
   */
  public final
  boolean getBoolAttributeOr(ParentElement element,
                             String name, boolean defValue)
  {
    MutableBoolean outParam = new MutableBoolean();
    if (!getBoolAttribute(element, name, outParam)) return defValue;
    else return outParam.value;
  }

  /**
   * False without an XML declaration; otherwise the Toggle's enabled flag, which readPI fills from
   * the standalone part.
   */
  public final boolean isStandalone() {
    if(xmlDecl == null) return false;
    return xmlDecl.enabled;
  }

  /**
   * Joins, in order, the snippets saved when pushed text was left unfinished or parsing stopped
   * early; null when there are none.
   */
  public final String getText() {
    if(textParts == null || textParts.size() == 0) return null;
    String res = null;
    for(int cnt=0;cnt < textParts.size();cnt += 1)
    {
      String cur;
      cur = (String) textParts.elementAt(cnt);
      res = (res == null ? cur : (res+cur));
    }
    return res;
  }

  /**
   * Writes c as &illegalchar;N; with N its decimal code, so char 1 gives &illegalchar;1;, a form
   * parseCharRef turns back into c when lenient is set.
   */
  public static final String illegalCharEntity(char c) {
    return "&illegalchar;"+((int)c)+";";
  }
}
