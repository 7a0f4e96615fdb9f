/*
 * Represents a script alias: a named command item whose name can also encode a function-key hotkey
 * (an optional "c" and/or "s" prefix, then f1 to f24), with an int of bit flags for the parsed,
 * disabled and silent states. The constructor stores the name, comment and flags, then parses the
 * hotkey once from the name. canRun refuses disabled aliases before deferring to the inherited
 * check. fromXml builds an alias from an element's name, use and comment attributes and its text,
 * and writeXml prints that same element shape back, skipping silent aliases and those with a
 * non-null context. Static helpers tokenize multi-line scripts, supply a shared case-insensitive
 * name comparator and build a fixed list of demo aliases.
 */
package app.irc;

import app.filter.level.CommandItem;

import app.filter.level.ScriptEngine;

import app.net.ParentElement;

import app.net.XmlParser;

import app.util.MutableString;

import app.util.StringUtil;

import app.Log;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.KeyStroke;

public final class Alias extends CommandItem {

  /**
   * Alias name as typed; hotkey parsing, sorting, toString and XML output all read it. It must be
   * non-null and non-empty when parseHotkey runs, because charAt(0) is read without a length
   * check.
   */
  public String name2;


  /**
   * setEnabled changes only bit 2; bits 1 and 4 come only from the flags passed to the constructor
   * or fromXml.
   */
  private int flags; // 1=parsed; 2=disabled; 4=silent
  public String comment; // per user alias comments
  /**
   * Stays null unless parseHotkey accepts the whole name as a hotkey spec, e.g. "csf2" sets it and
   * "cat" does not.
   */
  public KeyStroke hotkey;

  /**
   * Constructs a script alias.
   */
  private Alias(String name, String script, int lineNumber, String comment, int flags, ScriptEngine scriptEngine) {
    // The script goes to the superclass; name2 and flags must be assigned before parseHotkey
    // below, because it reads both.
    super(1, script, lineNumber, scriptEngine);
    this.name2 = name;
    this.comment = comment;
    this.flags = flags;
    parseHotkey();
  }

  /**
   * Constructs a script alias.
   */
  public Alias(String name, String script, int lineNumber, int flags, ScriptEngine scriptEngine) {
    // Same as the full constructor with no comment, so writeXml emits no comment attribute for
    // aliases built here.
    this(name, script, lineNumber, null, flags, scriptEngine);
  }

  /**
   * Parses a hotkey from the name.
   */
  private void parseHotkey() {
    // With bit 1 set the name is not examined and hotkey keeps its current value.
    if (isParsed()) {
      return;
    }

    Alias aliasRef = this;
    char ch = 0;
    int index = 0;
    boolean ctl = false;
    boolean shift = false;
    int keymod = 0;
    int keycode = 0;
    // index counts the characters consumed so far; ch is the current character lower-cased, so
    // "CSF2" parses like "csf2". The prefixes may come in either order, "cs" or "sc", and each may
    // appear at most once.
    ch = Character.toLowerCase(aliasRef.name2.charAt(index));
    // Find ctrl and/or shift hotkey modifiers
    if ('c' == ch) {
      ctl = true;
      index++;
      // A name that is exactly "c" stops here with no hotkey, so it stays a plain alias.
      if (1 == aliasRef.name2.length()) {
        // don't allow single name 'c' or 's' as alias
        return;
      }
      ch = Character.toLowerCase(aliasRef.name2.charAt(1));
      if ('s' == ch) {
        shift = true;
        index++;
        // A name that is exactly "cs" stops here; after this, ch is the third character and index
        // is 2.
        if (2 == aliasRef.name2.length()) {
          // don't allow single name ...
          return;
        }
        ch = Character.toLowerCase(aliasRef.name2.charAt(2));
      }
    } else if ('s' == ch) {
      shift = true;
      index++;
      if (1 == aliasRef.name2.length()) {
        // don't allow single name 'c' or 's' as alias
        return;
      }
      ch = Character.toLowerCase(aliasRef.name2.charAt(1));
      if ('c' == ch) {
        ctl = true;
        index++;
        if (2 == aliasRef.name2.length()) {
          // don't allow single name ...
          return;
        }
        ch = Character.toLowerCase(aliasRef.name2.charAt(2));
      }
    }

    // Convert f1-f24 to KeyStroke
    if ('f' != ch) {
      return;
    }
    index++;
    // A name that ends right after the 'f', such as "f" or "cf", has no key number and gets no
    // hotkey.
    if (index == aliasRef.name2.length()) {
      return;
    }
    ch = aliasRef.name2.charAt(index);
    // Subtracting '0' gives 0 to 9 only for ASCII digits; any other character falls outside that
    // range and is rejected below.
    int fkey = ch - '0';
    // the character after 'f' must be a digit
    if (fkey < 0 || fkey > 9) {
      return;
    }
    // check for two digits (f10-f24)
    index++;
    // A second character after the first digit must also be a digit, so "f1x" is rejected. Trace
    // "sf12": 's' gives index 1, 'f' gives index 2, '1' gives fkey 1 and index 3, '2' gives fkey
    // 12 and index 4, which equals the length, so it passes.
    if (index < aliasRef.name2.length()) {
      char xch;
      // if the second character is another digit, alias
      // is valid and has two digits
      if ((xch = aliasRef.name2.charAt(index)) >= '0'
          && xch <= '9') { // yeah, that's right, two digits
        fkey *= 10;
        fkey += xch - '0';
        index++;
      } else {
        return;
      }
    }
    // must be no more character at end! f123 is
    // invalid and e.g. f1_ but f1 is valid
    if (index < aliasRef.name2.length()) {
      return;
    }

    // Two digits allow 0 to 99, but only 1 to 24 have key codes, so "f0" and "f25" are rejected
    // here.
    if (fkey < 1 || fkey > 24) {
      return;
    }

    // map fkey to keycode
    keycode = 0;
    // Maps each accepted number to its KeyEvent constant one by one rather than by arithmetic on
    // VK_F1, so no order of the constants is assumed.
    switch (fkey) {
      case 1: keycode = KeyEvent.VK_F1; break;
      case 2: keycode = KeyEvent.VK_F2; break;
      case 3: keycode = KeyEvent.VK_F3; break;
      case 4: keycode = KeyEvent.VK_F4; break;
      case 5: keycode = KeyEvent.VK_F5; break;
      case 6: keycode = KeyEvent.VK_F6; break;
      case 7: keycode = KeyEvent.VK_F7; break;
      case 8: keycode = KeyEvent.VK_F8; break;
      case 9: keycode = KeyEvent.VK_F9; break;
      case 10: keycode = KeyEvent.VK_F10; break;
      case 11: keycode = KeyEvent.VK_F11; break;
      case 12: keycode = KeyEvent.VK_F12; break;
      case 13: keycode = KeyEvent.VK_F13; break;
      case 14: keycode = KeyEvent.VK_F14; break;
      case 15: keycode = KeyEvent.VK_F15; break;
      case 16: keycode = KeyEvent.VK_F16; break;
      case 17: keycode = KeyEvent.VK_F17; break;
      case 18: keycode = KeyEvent.VK_F18; break;
      case 19: keycode = KeyEvent.VK_F19; break;
      case 20: keycode = KeyEvent.VK_F20; break;
      case 21: keycode = KeyEvent.VK_F21; break;
      case 22: keycode = KeyEvent.VK_F22; break;
      case 23: keycode = KeyEvent.VK_F23; break;
      case 24: keycode = KeyEvent.VK_F24; break;
      default: return;
    }

    // Builds the modifier mask from the prefixes; "csf2" yields VK_F2 with both CTRL_MASK and
    // SHIFT_MASK, and a bare "f2" yields VK_F2 with no modifiers.
    if (ctl) keymod |= InputEvent.CTRL_MASK;
    if (shift) keymod |= InputEvent.SHIFT_MASK;

    // Create KeyStroke
    hotkey = KeyStroke.getKeyStroke(keycode, keymod);
    // Logs the parsed keystroke only in verbose mode.
    if (Log.verbose && hotkey != null) {
      Log.log("Alias with hotkey: " + hotkey);
    }

  }

  /**
   * Tells whether the alias may run: it is enabled and its groups are on.
   */
  public final boolean canRun() {
    // The disabled bit is tested first, so a disabled alias never runs whatever the inherited
    // check would return.
    if (isDisabled()) {
      return false;
    }
    return super.canRun();
  }

  /**
   * Returns the name of this alias in upper case.
   */
  public final String getNameUpper() {
    // Returns a new upper-cased copy on each call; name2 itself is left unchanged.
    return name2.toUpperCase();
  }

  /**
   * returns name of Alias
   */
  public final String commandText() {
    return name2;
  }

  /**
   * returns name of Alias
   */
  public final String toString() {
    return name2;
  }

  public final boolean isParsed() {
    // True only when bit 1 is set; parseHotkey reads this to skip parsing.
    return (flags & 1) == 1;
  }

  public final boolean isEnabled() {
    // isEnabled and isDisabled are exact complements on bit 2; the other bits do not affect them.
    return (flags & 2) != 2;
  }

  public final boolean isDisabled() {
    return (flags & 2) == 2;
  }

  public final void setEnabled(boolean value) {
    // Disabling sets bit 2 and enabling clears it; the other bits and the already parsed hotkey
    // are left unchanged.
    setFlag(2, !value);
  }

  /**
   * Bit 4 is read only by writeXml, which then writes nothing for this alias.
   */
  private boolean isSilent() {
    return (flags & 4) == 4;
  }

  private void setFlag(int flag, boolean value) {
    Alias aliasRef;
    aliasRef = this;
    // ORing in the flag sets its bits; ANDing with its complement clears only those bits.
    if (value) {
      aliasRef.flags |= flag;
    } else {
      aliasRef.flags &= ~flag;
    }
  }

  /**
   * Puts lines from multi line scripts in line vector.
   */
  public static boolean listInto(MutableString script, Vector lines, Vector cb) {
    // The vector is emptied first, so afterwards it holds only the pieces tokenized from this
    // script. The method always returns true.
    lines.removeAllElements();
    IrcSession.tokenize(script.value, lines, cb, null, true);
    return true;
  }

  /**
   * Public and shared by all callers; getComparator creates it on the first call and returns the
   * same instance afterwards.
   */
  public static Comparator sorter = null;

  public static Comparator getComparator() {
    if (sorter == null) {
      sorter = new Comparator() {

        public final int compare(Object o1, Object o2) {
          Alias a1, a2;
          a1 = (Alias) o1;
          a2 = (Alias) o2;
          // Orders aliases by name2 ignoring case, so "CF2" and "cf2" compare equal. Passing
          // objects that are not Alias instances throws ClassCastException.
          return String.CASE_INSENSITIVE_ORDER.compare(a1.name2, a2.name2);
        }
      };
    }
    return sorter;
  }

  /**
   * Returns the built-in demo aliases, each as a pair of name and code.
   */
  public static String[][] getDemoScripts() {
    // Each demo entry is a two-element array holding the alias name, then its script. The first
    // four names parse to F2 with no modifier, shift, ctrl and ctrl plus shift, so the constructor
    // turns each one into a hotkey alias.
    StringBuffer buffer;
    String nl = "\n";
    Vector dest = new Vector();
    String[] demo;

    demo = new String[2];
    demo[0] = "f2";
    demo[1] = "echo hotkey f2";
    dest.addElement(demo);

    demo = new String[2];
    demo[0] = "sf2";
    demo[1] = "echo hotkey shift-f2";
    dest.addElement(demo);

    demo = new String[2];
    demo[0] = "cf2";
    demo[1] = "echo hotkey ctrl-f2";
    dest.addElement(demo);

    demo = new String[2];
    demo[0] = "csf2";
    demo[1] = "echo hotkey ctrl-shift-f2";
    dest.addElement(demo);

    // aliases
    buffer = new StringBuffer();
    // Multi-line scripts are joined with "\n" and the last line gets no separator, so the script
    // does not end in an empty line.
    demo = new String[2];
    demo[0] = "demoparam";
    buffer.append("var %x = function result param1+2 $1 $2").append(nl);
    buffer.append("  ; comment").append(nl);
    buffer.append("return %x");
    demo[1] = buffer.toString();
    dest.addElement(demo);

    // The buffer is cleared with setLength(0) before each new script, so text from the previous
    // demo does not carry over.
    buffer.setLength(0);
    demo = new String[2];
    demo[0] = "democalc";
    buffer.append("return $calc($1 + $2)");
    demo[1] = buffer.toString();
    dest.addElement(demo);

    demo = new String[2];
    demo[0] = "google";
    demo[1] = "url http://www.google.com/search?q= $+ $replace($1-,$chr(32),+)";
    dest.addElement(demo);


    // Built in the same cleared buffer: one statement or "|"-separated statement group per line,
    // stored at the end under the name "democode". It calls demoparam and democalc, so it expects
    // those demos to be defined as well.
    buffer.setLength(0);
    buffer.append("echo param check: $demoparam(param1,and 2)").append(nl);
    buffer.append("echo param calc: $democalc(4,5)").append(nl);
    buffer.append("echo abs 5 = $abs(5) $+ , abs -1 = $abs(-1) $+, abs -4.5 = $abs(-4.5)").append(nl);
    buffer.append("echo invalid property: $abs(-5).notthere").append(nl);
    buffer.append("echo 1 and 2 = $and(1,2)").append(nl);
    buffer.append("echo asc(A) = $asc(A) = 65, asc(*) = $asc(*) = 42").append(nl);
    buffer.append("echo 255 = hex $base(255,10,16)").append(nl);
    buffer.append("echo 15 = hex $base(15,10,16) $+ , 1.5 = hex $base(1.5,10,16) $+ , 2 = $base(2,10,16,3) $+ , 100 base 3 = $base(100,3,10)").append(nl);
    buffer.append("echo $biton(0,4) $biton(1,2)").append(nl);
    buffer.append("echo $bitoff(3,1)").append(nl);
    buffer.append("echo $bytes(512000) = 500").append(nl);
    buffer.append("echo $bytes(512000,b) = 512,000").append(nl);
    buffer.append("echo $bytes(512000,k) = 500").append(nl);
    buffer.append("echo $bytes(512000,k).suf = 500KB").append(nl);
    buffer.append("echo $bytes(512000,m) = 0.49").append(nl);
    buffer.append("echo calc: 2/3 = $calc(2 / 3) $+ , 2./3 = $calc(2. / 3)").append(nl);
    buffer.append("echo chr: $chr(65) = A, $chr(42) = *").append(nl);
    buffer.append("echo cos(0) = $cos(0) $+ ,cos(90\u00b0) = $cos(90).deg $+ ,acos(1) = $acos(1)").append(nl);
    buffer.append("echo count: $count(aaa,a) = 3, $count(aaa,a,a) = 6, $count(aaa,a,aa) = 4, $count(aaa,A) = 3, $count(aaa,aa) = 1").append(nl);
    buffer.append("echo encode: a = $encode(a) = $encode(a,u) = $encode(a,u,1) $+ , lines = $encode(a,u,0) $+ , mime = $encode(a,m)").append(nl);
    buffer.append("echo $encode(a) $encode(ab) $encode(abc) $encode(abcd)").append(nl);
    buffer.append("echo $decode($encode(a)) $decode($encode(ab)) $decode($encode(abc)) $decode($encode(abcd))").append(nl);
    buffer.append("echo int pi = $int(3.14159)").append(nl);
    buffer.append("echo isbit $isbit(3,1) $isbit(3,2) $isbit(3,3)").append(nl);
    buffer.append("echo islower $islower(hiho) $islower(hiHo) $isupper(HIHO)").append(nl);
    buffer.append("echo $left(goodbye,4) $left(goodbye,-4)").append(nl);
    buffer.append("echo 6 = $len(#CBIRC)").append(nl);
    buffer.append("echo log(10) = $log(10)").append(nl);
    buffer.append("echo $longip(158.152.50.239) = 2660774639 $+ , $longip(2660774639)").append(nl);
    buffer.append("echo $longip(1.2.3.4) $longip(www.ibm.com) $longip($longip(www.ibm.com))").append(nl);
    buffer.append("echo $lower(HELLO)").append(nl);
    buffer.append("echo $mid(othello,3,4) = hell $+ , $mid(othello,3,0) = 5 $+ , $mid(othello,3) = hello").append(nl);
    buffer.append("echo $mid(othello,3,-1) = hell $+ , $mid(othello,3,-2) = hel $+ , $mid(othello,3,-6) =").append(nl);
    buffer.append("echo $mid(othello,0) = othello $+ , $mid(othello,-1) = o $+ , $mid(othello,-2) = lo").append(nl);
    buffer.append("echo $mid(othello,-2,0) = 2 $+ , $mid(othello,-2,-1) = l").append(nl);
    buffer.append("echo not: $not(0) $not(99)").append(nl);
    buffer.append("echo or: $or(1,1) $or(1,3)").append(nl);
    buffer.append("echo $ord(0) $ord(1) $ord(2) $ord(3) $ord(100) $ord(31) $ord(32) $ord(33)").append(nl);
    // pos
    buffer.append("echo $pos(hello there,e,1)  returns 2").append(nl);
    buffer.append("echo $pos(hello there,e)  returns 2").append(nl);
    buffer.append("echo $pos(hello there,e,2)  returns 9").append(nl);
    buffer.append("echo $pos(hello there,a,1)  returns $null").append(nl);
    buffer.append("echo $pos(aaa,a) = 1 $+ , $pos(aaa,a,0) = 3 $+ , $pos(aaa,aa,0) = 1").append(nl);

    buffer.append("echo rand: $rand(a,z) $rand(A,Z) $rand(0,100) $rand(10,20) $rand(1.5,1.7)").append(nl);
    buffer.append("echo $remove(abcdefg,cd)  returns abefg").append(nl);
    buffer.append("echo $remove(abcdefg,a,c,e,g)  returns bdf").append(nl);
    buffer.append("echo $remove(baab,a,bb) returns").append(nl);
    buffer.append("echo $removecs(abcdefgABCDEFG,a,c,e,g)  returns bdfABCDEFG").append(nl);
    buffer.append("echo $replace(abcdefg,cd,xyz)  returns abxyzefg").append(nl);
    buffer.append("echo $replace(abcdefg,a,A,b,B,c,C,d,D)  returns ABCDefg").append(nl);
    buffer.append("echo $replacecs(abcdefgABCDEFG,a,A,b,B,c,C,d,D)  returns ABCDefgABCDEFG").append(nl);
    buffer.append("echo $right(othello,5)  returns hello").append(nl);
    buffer.append("echo $right(othello,0)  returns").append(nl);
    buffer.append("echo $right(othello,-1)  returns thello").append(nl);
    buffer.append("echo $right(othello,-5)  returns lo").append(nl);
    buffer.append("echo round: $round(3.1415927) $+ , $round(3.14159,2)  returns 3.14").append(nl);
    buffer.append("echo sqrt: $sqrt(3) $sqrt(4)").append(nl);
    buffer.append("echo $str(ho,3)  returns hohoho").append(nl);
    buffer.append("echo $upper(HiHo \u00e4\u00f6\u00fc)").append(nl);
    buffer.append("echo xor: $xor(3,3) $xor(1,3)").append(nl);
    buffer.append("echo $+(a,b,c,d)").append(nl);
    buffer.append("echo $(a,b,c,   hello world)").append(nl);


    buffer.append("echo \u001b[31;44m " + "\u001b[40m" + "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\u001b[34m\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u001b[30m\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u001b[34m\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u001b[31;44m                 \u001b[34;40m\u2588\u2588\u001b[37m").append(nl);
    // The same literal text as the previous line, this time passed through $ansi2mirc, so the raw
    // and converted output are echoed one after the other.
    buffer.append("echo $ansi2mirc(\u001b[31;44m " + "\u001b[40m" + "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\u001b[34m\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u001b[30m\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u001b[34m\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u001b[31;44m                 \u001b[34;40m\u2588\u2588\u001b[37m)").append(nl);
    buffer.append("echo applet: $applet $appletparam(host)").append(nl);
    buffer.append("echo away: $away $awaymsg $awaytime $awaytimems").append(nl);
    buffer.append("echo clipboard: $cb").append(nl);
    buffer.append("echo cb: total len = $cb.len $+ ,lines = $cb(0) $+ , lines len = $cb(0).len $+ , first line = $cb(1)").append(nl);
    buffer.append("echo chanmodes/types: $chanmodes $chantypes").append(nl);
    buffer.append("echo cmdbox: $cmdbox").append(nl);
    buffer.append("echo cmdline: $cmdline len = $cmdline(0) $+ , first = $cmdline(1)").append(nl);
    buffer.append("echo color: $color(text) $+ , $color(nick me).hex").append(nl);
    buffer.append("echo creq: $creq").append(nl);
    buffer.append("echo cr: $cr crlf: $crlf").append(nl);
    buffer.append("echo dccignore: $dccignore").append(nl);
    buffer.append("echo dccport: $dccport $dccport.first $dccport.last $dccport.count").append(nl);
    buffer.append("echo dll: $dll(test.dll,func,value)").append(nl);
    buffer.append("echo editbox: $editbox() $editbox(channel #cbirc) $editbox(main)").append(nl);
    buffer.append("echo e-mail: $emailaddr()").append(nl);
    buffer.append("echo eval: $eval(test) $eval(test,10) $eval(1 + 2)").append(nl);
    buffer.append("echo fullname: $fullname()").append(nl);
    buffer.append("echo hash: $hash(test) $hash(test) $hash(Test) $hash(test,1) $hash(test,8)").append(nl);
    buffer.append("echo local host: $host").append(nl);
    buffer.append("echo iif: $iif(1 == 2, yes, no)  returns \"no\"").append(nl);
    buffer.append("echo ip: $ip").append(nl);
    buffer.append("echo isalias: $iif($isalias(democalc),ja,nein)").append(nl);
    buffer.append("echo isalias: file = $isalias(democalc).fname $+ , code = $isalias(democalc).alias").append(nl);
    buffer.append("echo isid: $isid").append(nl);
    buffer.append("echo lf: a $lf b").append(nl);
    buffer.append("echo MD5: $md5(hello world) $md5(text,0)").append(nl);
    buffer.append("echo max channel modes parameter: $modespl").append(nl);
    buffer.append("echo network: $network").append(nl);
    buffer.append("echo os: $os").append(nl);
    buffer.append("echo port: $port").append(nl);
    buffer.append("echo prefix: $prefix").append(nl);
    buffer.append("echo rgb: $rgb(face) $+ , $rgb(shadow) $+ , $rgb(hilight) $+ , $rgb(3dlight) $+ , $rgb(frame) $+ , $rgb(text)").append(nl);
    buffer.append("echo server: $server $serverip").append(nl);
    buffer.append("echo show: $show").append(nl);
    buffer.append("echo sreq: $sreq").append(nl);
    buffer.append("echo status: $status").append(nl);
    buffer.append("echo titlebar: this = $titlebar $+ , main = $titlebar(main)").append(nl);
    buffer.append("echo url: $url").append(nl);
    buffer.append("echo usermode: $usermode").append(nl);
    buffer.append("echo version: $version").append(nl);
    buffer.append("echo me = $me $me()").append(nl);

    buffer.append("var %x1 = var1,%x2 = var2").append(nl);
    buffer.append("echo %x1 %x2").append(nl);
    buffer.append("unset %x*").append(nl);
    buffer.append("echo unset %x1 %x2").append(nl);

    // extended variables
    buffer.append("set %a [ $+ b ] 1").append(nl);
    buffer.append("set %a [ $+ c ] 2").append(nl);
    buffer.append("set %a [ $+ d ] 3").append(nl);
    buffer.append("echo ab = %ab").append(nl);
    buffer.append("echo ac = %ac").append(nl);
    buffer.append("echo ad = %ad").append(nl);
    buffer.append("echo matching a* = $var(%a*) $+ , 2nd var $var(%a*,2) = $var(%a*,2).value").append(nl);
    buffer.append("unset %a [ $+ b ] %a [ $+ c ] %a [ $+ d ]").append(nl);
    buffer.append("echo unset %ab %ac %ad").append(nl);

    buffer.append("unsetall").append(nl);
    buffer.append("/var %x = hiho").append(nl);
    buffer.append("echo x = %x").append(nl);

    buffer.append("set -z %x 3 | echo countdown 3 to 1 | echo %x | echo %x | echo %x | echo %x").append(nl);
    buffer.append("set %x 10 | dec -z %x 3 | echo %x %x %x %x").append(nl);

    buffer.append("var %x = 1").append(nl);
    buffer.append("echo local variable x is %x").append(nl);
    buffer.append("set %xy = %x + 1").append(nl);
    buffer.append("echo xy is %xy").append(nl);
    buffer.append("%xy = %x + 1").append(nl);
    buffer.append("echo xy is %xy").append(nl);
    buffer.append("inc %x | echo inc x = %x").append(nl);
    buffer.append("dec %x | echo dec x = %x").append(nl);
    buffer.append("/set %y Hiya!").append(nl);
    buffer.append("/echo [ [ %y ] ]").append(nl);

    // conditionals
    buffer.append("if ($true) echo hiho").append(nl);
    buffer.append("if (! $false) echo hiho").append(nl);
    buffer.append("if (!$false) echo hiho").append(nl);

    // The condition is constant, so the lines in this block are always part of the democode
    // script.
    if (true) {

      // if (...) command else command
      buffer.append("if ($1 == 1) echo one").append(nl);
      buffer.append("elseif ($1 == 2) echo two").append(nl);
      buffer.append("else echo Unknown number!").append(nl);

      // if (...) {}
      buffer.append("if ($1 != $null) echo has parameter 1").append(nl);
      buffer.append("if ($1 isnum) echo parameter 1 is a number").append(nl);

      buffer.append("if ($1 isnum)").append(nl);
      buffer.append("{").append(nl);
      buffer.append(" if (($1 > 0) && ($1 < 10)) {").append(nl);
      buffer.append("  if ($1 < 5) echo Number is less than five").append(nl);
      buffer.append("  else echo Number is greater than five").append(nl);
      buffer.append(" }").append(nl);
      buffer.append(" else echo Number is out of bounds").append(nl);
      buffer.append("} else echo parameter 1 is not a number!").append(nl);

      // labels + goto
      buffer.append("if ($1 == 1) goto one").append(nl);
      buffer.append("elseif ($1 == 2) goto two").append(nl);
      buffer.append("else goto unknown").append(nl);
      buffer.append(":one echo one | goto end").append(nl);
      buffer.append(":two").append(nl);
      buffer.append("echo two | goto end").append(nl);
      buffer.append(":unknown echo unknown").append(nl);
      buffer.append(":end").append(nl);

      buffer.append("var %count = 1").append(nl);
      buffer.append(":loop if (%count == 100) goto abc").append(nl);
      buffer.append("inc %count").append(nl);
      buffer.append("goto loop").append(nl);
      buffer.append(":abc echo done %count iterations").append(nl);

      buffer.append("; this is a comment line").append(nl);

      buffer.append("var %i = 1").append(nl);
      buffer.append("while (%i <= 10) {").append(nl);
      buffer.append("echo %i").append(nl);
      buffer.append("inc %i").append(nl);
      buffer.append("}").append(nl);

      // while statement
      buffer.append("%i = 1").append(nl);
      buffer.append("while (%i <= 5) echo %i | inc %i").append(nl);

      buffer.append("%i = 1").append(nl);
      buffer.append("while ($true)").append(nl);
      buffer.append("{").append(nl);
      buffer.append("  if (%i == 5) break else").append(nl);
      buffer.append("  {").append(nl);
      buffer.append("    inc %i").append(nl);
      buffer.append("").append(nl);
      buffer.append("    continue").append(nl);
      buffer.append("  }").append(nl);
      buffer.append("").append(nl);
      buffer.append("  echo not reached").append(nl);
      buffer.append("}").append(nl);

      buffer.append("/echo line 1").append(nl);
      buffer.append("  /echo line 2  ").append(nl);
      buffer.append("  ; comment line  ").append(nl);
    }

    buffer.append("/echo This is the first line | /echo This is the second line | /echo This is the last line").append(nl);

    buffer.append("/echo param1: $1").append(nl);
    buffer.append("/echo param2: $2").append(nl);
    buffer.append("/echo param3: $3").append(nl);
    buffer.append("/echo param1-2: $1-2").append(nl);
    buffer.append("/echo param1-x: $1-").append(nl);

    buffer.append("/echo Hel $+ lo th $+ ere $+ !").append(nl);
    // The final line is appended without a newline, so the script ends without a trailing line
    // break.
    buffer.append("/echo channel: #");
    demo = new String[2];
    demo[0] = "democode";
    demo[1] = buffer.toString();
    dest.addElement(demo);

    // create array, array = alias + code
    String[][] demos;
    // The inner dimension of 0 is only a placeholder; each row is then replaced by the stored
    // pair, so every row has length 2.
    demos = new String[dest.size()][0];
    for (int i = 0; i < dest.size(); i++) {
      demos[i] = (String[]) dest.elementAt(i);
    }

    return demos;
  }

  public final void writeXml(PrintWriter dest, int indent) {
    // Silent aliases and aliases whose inherited context field is non-null produce no output at
    // all.
    if (isSilent() || context != null) return;
    String name;
    // The boolean is written as "true" or "false", which fromXml reads back through
    // getBoolAttributeOr.
    boolean use = !isDisabled();
    name = super.name;
    StringUtil.writeIndent(dest, indent);
    // The name and comment are XML-escaped; the element text written below comes from the
    // inherited name field, the same place fromXml reads the script text from.
    dest.print("<alias name=\"" + StringUtil.escapeXml(name2) + "\"" + " use=\"" + use + "\"");
    // The comment attribute is written only when the comment is non-empty, so a null or empty
    // comment leaves no trace in the XML.
    if (comment != null && comment.length() > 0) {
      dest.print(" comment=\"" + StringUtil.escapeXml(comment) + "\"");
    }
    dest.print(">");
    // A null inherited name still produces an element, with empty content.
    if (name != null) {
      dest.print(StringUtil.escapeXml(name));
    }
    dest.println("</alias>");
  }

  /**
   * Builds an alias from one element, the inverse of writeXml. The caller's flags receive bit 2
   * only when use is false, and an element without a use attribute counts as enabled. The line
   * number is always 1. The constructor then parses the hotkey from the name attribute, which
   * therefore must be present and non-empty.
   */
  public static Alias fromXml(XmlParser parser, ParentElement nodeElement, int flags, ScriptEngine engine) {
    Alias alias;
    String text;
    String name;
    boolean use;
    String comment;
    name = parser.getAttributeValue(nodeElement, "name");
    use = parser.getBoolAttributeOr(nodeElement, "use", true);
    comment = parser.getAttributeValue(nodeElement, "comment");
    if (!use) flags |= 2;
    text = nodeElement.getText();
    alias = new Alias(name, text, 1, comment, flags, engine);
    return alias;
  }
}
