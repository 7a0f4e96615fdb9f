package app.filter.level;

import app.Log;
import app.irc.Alias;
import app.irc.IrcDocument;
import app.irc.IrcSession;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableInt;
import app.util.MutableString;
import app.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Built with a URL and an engine, then filled by load. The public groups and aliases fields stay
 * null until load stores the first entry, and classPath is never assigned in this class, so
 * readers of all three must allow null.
 */
public final class ScriptFile {
    /**
     * Handed to every alias, event, level spec and menu reply created while parsing.
     */
    private ScriptEngine engine;

    /**
     * Wraps the declared URL and, for archives, the entry URL that is actually read.
     */
    private ScriptUrl source;

    /**
     * Keyed by declared URL, holding the main script and every include opened so far; openInclude
     * refuses any URL already present, which also covers a script that includes itself.
     */
    private Hashtable loadedUrls = new Hashtable();

    /**
     * NameList entries in declaration order, one per distinct group name regardless of case;
     * created by the first addGroup.
     */
    public Vector groups;

    /**
     * Maps the alias's upper-case name to the Alias, so lookups ignore case.
     */
    public Hashtable aliases;

    /**
     * CommandEvents in file order; prepareEvents reads this list once to build eventTable.
     */
    private Vector events;

    /**
     * Indexed by command index; each row lists that command's events in file order, rows for
     * unused commands are null, and the whole table stays null when the script has no events.
     */
    private CommandEvent[][] eventTable;

    /**
     * Set by the first prepareEvents call; after that the table is never rebuilt.
     */
    private boolean eventsReady = false;

    /**
     * One MenuBuilder per menu statement, in file order; runMenus walks them in that order.
     */
    private Vector menus;

    /**
     * When non-null, each element is cast to URL and searched, in order, after the script's own
     * folder for class files.
     */
    public Vector classPath;

    /**
     * Created on first request by getClassLoader and then reused for the life of this script.
     */
    private ScriptClassLoader classLoader;

    /**
     * Only records the source; nothing is read until load is called.
     */
    public ScriptFile(URL url, ScriptEngine engine) {
        super();

        this.engine = engine;

        this.source = new ScriptUrl(url);
        // Registering the main URL first is what makes an include of the script itself fail as a
        // repeated URL.
        this.loadedUrls.put(this.source.url, this.source);
    }

    public final URL getUrl() {
        return this.source.url;
    }

    public final String getFileName() {
        return this.source.getFileName();
    }

    public final String getDirectory() {
        return this.source.getDirPath();
    }

    public final String getParentPath() {
        return this.source.getParentPath();
    }

    public final String getUrlString() {
        return this.source.getUrlString();
    }

    public final String getFilePath() {
        return this.source.getFilePath();
    }

    /**
     * Parses the whole script top to bottom, dispatching on the first word of each line; returns
     * true when the input ended cleanly, or false with the first error text stored in error.value,
     * leaving everything parsed before that point in place.
     */
    public final boolean load(MutableString error) {
        UrlLineReader reader;
        try {
            // The reader opens its stream at once, so a bad URL or unreadable file fails here; the
            // second argument makes the first line number 1.
            reader = new UrlLineReader(this.source, 1);
        } catch (Exception ex) {
            error.value = "couldn't load script " + getUrlString();
            return false;
        }

        // read it in
        Vector groupNames = new Vector();
        String line;
        boolean errors = false;
        // Each pass handles one statement. groupNames is the list of currently open groups, in
        // opening order; every alias and event parsed while it is non-empty gets an upper-cased
        // copy of its names.
        while (true) {
            // nextLine returns null both at normal end of input and on a reader error; only the
            // error path sets finished, so a clean end simply leaves the loop with errors still
            // false.
            if ((line = reader.nextLine()) == null) {
                if (reader.finished) {
                    errors = true;
                    error.value = reader.error;
                }
                break;
            }

            // nextLine leaves pos on the first non-blank character of a non-empty line, so this
            // word is never null.
            String word = reader.readWord();

            // Form: alias [-flags ...] name code, where code is a brace block or the rest of the
            // line.
            if (word.equalsIgnoreCase("alias")) {
                int flags = 0;

                reader.skipSpaces();
                String fstring = "";
                // Each '-' starts a flag word and the words are joined, so "-ld" and "-l -d" give
                // the same flags.
                while (!reader.atEnd() && reader.currentChar() == '-') {
                    reader.advance();

                    String flagPart;
                    // This break leaves only the flag loop; the name read below starts at the same
                    // position, so it also finds nothing and load stops with the same message.
                    if ((flagPart = reader.readWord()) == null) {
                        errors = true;
                        error.value = "missing alias name";
                        break;
                    }
                    fstring += flagPart;

                    reader.skipSpaces();
                }

                // Letters are case-insensitive: l sets 1, d sets 2, t sets 4. For "-Lt" the bits
                // are 1|4 = 5. Any other letter is ignored, logged only in verbose mode.
                for (int i = 0; i < fstring.length(); i++) {
                    char ch = Character.toLowerCase(fstring.charAt(i));
                    switch (ch) {
                        case 'l':
                            flags |= 1;
                            break;

                        case 'd':
                            flags |= 2;
                            break;

                        case 't':
                            flags |= 4;
                            break;

                        default:
                            if (Log.verbose) {
                                Log.log("Unknown alias parameter: " + ch);
                            }
                    }
                }

                String aliasName = reader.readWord();
                if (aliasName == null) {
                    errors = true;
                    error.value = "missing alias name";
                    break;
                }

                if (!ScriptEngine.isValidName(aliasName)) {
                    errors = true;
                    error.value = "invalid alias name: " + aliasName;
                    break;
                }

                // parseBlock returns the block text and stores its first line in line2; it returns
                // null when the code is not on this line and the next code line has no '{', after
                // pushing that line back for the loop to read.
                reader.skipSpaces();
                String print = null;
                int lnum;

                try {
                    MutableInt line2 = new MutableInt();
                    print = parseBlock(reader, line2);
                    lnum = line2.value;
                } catch (ScriptException ex) {
                    errors = true;
                    error.value = ex.message;
                    break;
                }

                Alias newAlias = new Alias(aliasName, print, lnum, flags,
                        this.engine);
                String[] groupArgs;
                // toStringArray returns null when no group is open, so args keeps whatever the
                // Alias constructor set.
                if ((groupArgs = toStringArray(groupNames)) != null) {
                    newAlias.args = groupArgs;
                }

                // addAlias returns the alias previously stored under the same case-insensitive
                // name; by then the new alias has already taken its place in the table.
                if (addAlias(newAlias) != null) {
                    errors = true;
                    error.value = "duplicate alias: " + aliasName;
                    break;
                }
            } else {
                // Form: on level:event:param1:...:code, each field ended by the next ':' searched
                // from the current position.
                if (word.equalsIgnoreCase("on")) {
                    // event script
                    reader.skipSpaces();
                    // 1st param is level
                    int param_len;
                    if ((param_len = reader.indexOfChar(':')) == -1) {
                        errors = true;
                        error.value = "missing level";
                        break;
                    }

                    // The level text runs from the current position up to the first ':'; LevelSpec
                    // decides validity.
                    String slevel = reader.substringTo(param_len);
                    LevelSpec lvl = new LevelSpec(this.engine, slevel);
                    if (!lvl.valid) {
                        errors = true;
                        error.value = "invalid level";
                        break;
                    }

                    // Moving pos past the colon makes the next indexOfChar search start in the
                    // following field.
                    reader.pos = param_len + 1;
                    // get 2nd param, event name
                    if ((param_len = reader.indexOfChar(':')) == -1) {
                        errors = true;
                        error.value = "expected event";
                        break;
                    }

                    // The event name is trimmed before lookup; indexOfCommand gives -1 for an
                    // unknown name.
                    String sevent = StringUtil.trimSpaces(reader
                            .substringTo(param_len));
                    int cmdIndex;
                    if ((cmdIndex = CommandEvent.indexOfCommand(sevent)) != -1) {
                        // The value returned here is used as the number of extra colon-ended
                        // fields; for 2, "on 1:EV:a:b: code" collects "a" and "b" and the code
                        // starts after the fourth colon.
                        int pcount = CommandEvent.categoryOf(cmdIndex);
                        Vector args = null;

                        // eat params
                        reader.pos = param_len + 1;
                        // A break inside the for loop would only leave that loop, so this flag
                        // carries the failure out to stop load.
                        boolean popped = false;
                        for (int i = 0; i < pcount; i++) {
                            if ((param_len = reader.indexOfChar(':')) == -1) {
                                errors = true;
                                error.value = "expected event";
                                popped = true;
                                break;
                            }

                            if (args == null) {
                                args = new Vector();
                            }
                            // Parameters are stored untrimmed, exactly as written between the
                            // colons.
                            args.addElement(reader.substringTo(param_len));
                            reader.pos = param_len + 1;
                        }

                        if (popped) {
                            break;
                        }

                        // parse code
                        String print = null;
                        int lnum;

                        try {
                            MutableInt line2 = new MutableInt();
                            print = parseBlock(reader, line2);
                            lnum = line2.value;
                        } catch (ScriptException ex) {
                            errors = true;
                            error.value = ex.message;
                            break;
                        }

                        // Events carry the open group names the same way aliases do; null when no
                        // group is open.
                        String[] ather = toStringArray(groupNames);
                        addEvent(CommandEvent.create(this.engine, this,
                                cmdIndex, print, lnum, lvl, args, ather));
                    } else {
                        errors = true;
                        error.value = "invalid script event: " + sevent;
                        break;
                    }
                } else {
                    // Form: menu name[,name...] followed by a menu body; each name is read up to a
                    // comma or blank.
                    if (word.equalsIgnoreCase("menu")) {
                        Hashtable levels = new Hashtable();
                        boolean menuError = false;
                        do {
                            reader.skipSpaces();
                            String level2 = reader.readUntil(",");
                            if (level2 == null) {
                                error.value = "missing menu name at "
                                        + reader.getLineNumber();
                                errors = true;
                                menuError = true;
                                break;
                            }

                            // Keyed by lower-case name, so names differing only in case collapse
                            // into one entry keeping the later spelling.
                            levels.put(level2.toLowerCase(), level2);
                            reader.skipSpaces();
                            // The list ends at the first name not followed by a comma; whatever
                            // remains on the line is left for parseMenu.
                            if (reader.atEnd() || reader.currentChar() != ',') {
                                break;
                            }
                            reader.advance();
                        } while (true);

                        if (menuError) {
                            break;
                        }

                        MenuBuilder newb = new MenuBuilder(levels);
                        String error2;
                        // parseMenu returns null on success or the error text.
                        if ((error2 = parseMenu(reader, newb)) != null) {
                            errors = true;
                            error.value = error2;
                            break;
                        }

                        addMenu(newb);
                    } else if (word.startsWith("#")) {
                        String gname = word.substring(1);
                        // group declaration
                        if (!isValidGroupName(gname)) {
                            errors = true;
                            error.value = "invalid group name: " + gname;
                            break;
                        }

                        reader.skipSpaces();
                        // With nothing after the name the state is the empty string, which only a
                        // group defined earlier accepts.
                        String state = reader.remainder();
                        if (state != null) {
                            state = StringUtil.trimSpaces(state);
                        } else {
                            state = "";
                        }

                        // "end" removes the open group of that name, compared case-insensitively;
                        // closing a group that is not open is an error.
                        if (state.equalsIgnoreCase("end")) {
                            // cut from list
                            if (!removeGroup(groupNames, gname)) {
                                errors = true;
                                error.value = "unknown group: " + gname;
                                break;
                            }

                            // Skips the open-group handling below, since an end line opens
                            // nothing.
                            continue;
                        }

                        // Opening a group that is still open, without an end in between, is
                        // refused.
                        if (containsGroup(groupNames, gname)) {
                            errors = true;
                            error.value = "already in group: " + gname;
                            break;
                        }

                        // The name is added before the state is checked; an invalid state stops
                        // load anyway, so the list is not used afterwards.
                        groupNames.addElement(gname);
                        NameList gl;
                        // Only the first declaration of a name sets its on/off state; later
                        // openings must give no state at all.
                        if ((gl = findGroup(gname)) == null) {
                            // new group
                            boolean enabled;

                            if (state.equalsIgnoreCase("on")) {
                                enabled = true;
                            } else {
                                if (state.equalsIgnoreCase("off")) {
                                    enabled = false;
                                } else {
                                    errors = true;
                                    error.value = "invalid group state: "
                                            + state;
                                    break;
                                }
                            }

                            gl = new NameList(gname, enabled);
                            addGroup(gl);
                        } else {
                            if (state.length() != 0) {
                                errors = true;
                                error.value = "continued group with invalid state: "
                                        + gname;
                                break;
                            }
                        }
                    } else {
                        errors = true;
                        error.value = "unknown script line "
                                + reader.getLineNumber() + ": " + line;
                        break;
                    }
                }
            }
        }

        // close also closes any include reader still open, so stopping early does not leave nested
        // streams open.
        reader.close();

        if (!errors) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a missing or empty list, so callers can keep their defaults; otherwise each
     * name is converted with NameList.toUpper in list order.
     */
    private static String[] toStringArray(Vector strings) {
        if (strings == null) {
            return null;
        }

        int size;
        if ((size = strings.size()) == 0) {
            return null;
        }
        String[] array = new String[size];
        for (int i = 0; i < array.length; i++) {
            array[i] = NameList.toUpper((String) strings.elementAt(i));
        }
        return array;
    }

    /**
     * Removes only the first case-insensitive match and reports whether one was found.
     */
    private static boolean removeGroup(Vector groups2, String gname) {
        if (groups2 == null) {
            return false;
        }

        String curr;
        for (int i = 0; i < groups2.size(); i++) {
            if ((curr = (String) groups2.elementAt(i))
                    .equalsIgnoreCase(gname)) {
                groups2.removeElementAt(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive membership test over the open-group list; false for a null list.
     */
    private static boolean containsGroup(Vector groups2, String gname) {
        if (groups2 == null) {
            return false;
        }

        String curr;
        for (int i = 0; i < groups2.size(); i++) {
            if ((curr = (String) groups2.elementAt(i))
                    .equalsIgnoreCase(gname)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear, case-insensitive search over all groups declared so far; null when none match or no
     * group exists yet.
     */
    private NameList findGroup(String gname) {
        if (this.groups == null) {
            return null;
        }

        NameList curr;
        for (int i = 0; i < this.groups.size(); i++) {
            if ((curr = (NameList) this.groups.elementAt(i)).name
                    .equalsIgnoreCase(gname)) {
                return curr;
            }
        }

        return null;
    }

    private void addGroup(NameList gl) {
        if (this.groups == null) {
            this.groups = new Vector();
        }
        this.groups.addElement(gl);
    }

    /**
     * Only the first character is checked: "a-1" passes, "1a" and the empty name fail.
     */
    public static final boolean isValidGroupName(String name) {
        if (name == null || name.length() <= 0
                || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        return true;
    }

    /**
     * Reads one code block starting at the current position. Code on the header line, with or
     * without braces, is captured from there; code starting on a later line must open with '{' and
     * is captured from that line's start. Lines are taken until the brace count returns to zero,
     * and the whole closing line is included.
     */
    private String parseBlock(LineReader reader, MutableInt line)
    throws ScriptException {
        boolean first = true;

        // line.value starts at the header line and is moved to the block's first line once a block
        // is found.
        int snum = reader.getLineNumber();
        line.value = snum;

        String sline;

        // Skips to the first line with text; since nextLine already drops blank and comment lines,
        // this loops past the header only when nothing follows the keyword and its arguments.
        do {
            if (!first) {
                if ((sline = reader.nextLine()) == null) {
                    if (reader.finished) {
                        throw new ScriptException(reader.error);
                    }
                    return null;
                }
            } else {
                first = false;
                reader.skipSpaces();
            }
        } while (reader.atEnd());

        // A block is taken when the text starts with '{' or is still on the header line, so "alias
        // x echo hi" gives "echo hi".
        int bracketplace = 0;
        char ch;
        if (((ch = reader.currentChar()) == '{')
                || reader.getLineNumber() == snum) {
            // Net count of braces that stand alone: a brace counts only at the line start or after
            // a blank, and only when followed by a blank, a brace or the line end.
            int lambdas = 0;
            bracketplace = reader.getLineNumber();
            line.value = bracketplace;
            // capture from the current position when the block starts on the same line
            reader.pushCapture(bracketplace == snum ? 1 : 2);

            boolean f2 = true;

            // The first pass scans the rest of the current line; later passes read new lines, each
            // of which nextLine also appends to the open capture.
            do {
                if (!f2) {
                    if ((sline = reader.nextLine()) == null) {
                        if (reader.finished) {
                            throw new ScriptException(reader.error);
                        }
                        // unbalanced {}
                        throw new ScriptException(
                                "unbalanced {} brackets at "
                                + reader.getLineNumber());
                    }
                } else {
                    f2 = false;
                }

                reader.skipSpaces();

                // Scans every character of the line, so text after the closing brace stays in the
                // block.
                while (!reader.atEnd()) {
                    if ((ch = reader.currentChar()) == '{') {
                        if (reader.atWordStart()) {
                            if (reader.followedBy("{}")) {
                                lambdas++;
                            }
                        }
                    } else {
                        if (ch == '}') {
                            if (reader.atWordStart()) {
                                if (reader.followedBy("{}")) {
                                    // A standalone '}' with no open brace means the block closed
                                    // something it did not open; parseMenu uses this exception to
                                    // spot a menu's closing brace.
                                    if (--lambdas < 0) {
                                        // Pops the capture pushed above so the capture stack stays
                                        // balanced when the exception leaves.
                                        String part = reader.popCapture(8);
                                        throw new UnbalancedBracketException(
                                                "unbalanced {} brackets at "
                                                + reader.getLineNumber(),
                                                part);
                                    }
                                }
                            }
                        }
                    }
                    reader.advance();
                }
            } while (lambdas != 0);

            // Flag 4 ends the capture at the end of the current line. For the lines "alias x {",
            // "echo", "}" this yields "{\necho\n}".
            return reader.popCapture(4);
        } else {
            // no braces and on next line
            reader.pushLine();
            // The line was pushed back so load or parseMenu reads it again as the next statement;
            // the caller gets null as the code.
            return null;
        }
    }

    /**
     * Parses a menu body into builder and returns null on success or an error message. A body is
     * either a single item with no braces, or items between one '{' and the matching '}'; leading
     * dots give each item's nesting level and "-" marks a separator.
     */
    private String parseMenu(LineReader reader, MenuBuilder builder) {
        boolean firstLine = true;
        boolean bracket = true;
        int bracketLevel = 0;
        int items = 0;

        // bracket stays true only until the first '{' or the first item, so a '{' is accepted once
        // and only before any item; bracketLevel is therefore 0 or 1.
        do {
            // Without braces the menu ends after its first item; resetPos marks the rest of the
            // current line as consumed.
            if (items > 0 && bracketLevel == 0) {
                reader.resetPos();
                return null;
            }

            String sline;
            // The first pass uses the rest of the menu line itself; when it is empty the body
            // starts on the next line.
            if (!firstLine) {
                if ((sline = reader.nextLine()) == null) {
                    if (reader.finished) {
                        return reader.error;
                    }
                    break;
                }
            } else {
                firstLine = false;
                reader.skipSpaces();
                if (reader.atEnd()) {
                    continue;
                }
            }

            char ch;
            if ((ch = reader.currentChar()) == '{') {
                // After the '{' the next pass reads a new line, so text after the '{' on its line
                // is not examined.
                if (bracket) {
                    bracket = false;
                    reader.advance();
                    bracketLevel++;
                    continue;
                }

                return "unexpected { at " + reader.getLineNumber();
            }

            // A '}' ends the menu; on the closing brace the rest of the line must be empty.
            if (ch == '}') {
                // end menu
                if (--bracketLevel < 0) {
                    return "unexpected }";
                }
                if (bracketLevel == 0) {
                    reader.advance();
                    reader.skipSpaces();
                    if (!reader.atEnd()) {
                        return "unexpected }";
                    }
                }
                return null;
            }

            // Counting the item here ends a braceless menu on the next pass.
            items++;
            bracket = false;
            int level;
            // The number of leading dots is the item's nesting level: "..Sub: code" has level 2
            // and name "Sub".
            for (level = 0; !reader.atEnd(); level++) {
                if (reader.currentChar() != '.') {
                    break;
                }
                reader.advance();
            }

            int ns = reader.pos;
            char ch2;
            // The name runs to the first ':' or to a '{' that starts a word, so "Open {" stops
            // before the brace.
            while (!reader.atEnd()) {
                if ((ch2 = reader.currentChar()) == ':'
                        || (ch2 == '{' && reader.atWordStart())) {
                    break;
                }

                reader.advance();
            }

            int ne;
            if ((ne = reader.pos) == ns) {
                return "missing menu name at " + reader.getLineNumber();
            }

            String mname;
            if ((mname = StringUtil.trimSpaces(reader
                            .textBetween(ns, ne))).length() == 0) {
                return "missing menu name at " + reader.getLineNumber();
            }

            // A separator line must contain nothing but the dots and "-".
            if (mname.equals("-")) {
                // we have a separator
                reader.skipSpaces();
                if (!reader.atEnd()) {
                    return "invalid separator at " + reader.getLineNumber();
                }
                builder.addSeparator(level);
                continue;
            }

            // The ':' is optional; the code block starts right after it or after the name.
            if (!reader.atEnd() && reader.currentChar() == ':') {
                reader.advance();
            }
            reader.skipSpaces();

            // read menu name, now read code block
            int ml = reader.getLineNumber();
            // A null block means the code line was pushed back, so the item gets no code and that
            // line is read as the next menu line.
            String block = null;
            MutableInt line2 = new MutableInt();

            // UnbalancedBracketException means the item line itself held the menu's closing '}',
            // as in "Item: code }".
            try {
                block = parseBlock(reader, line2);
            } catch (UnbalancedBracketException e) {
                // we have this case:
                // ~menu
                // {
                // }
                // at this point, the caller thinks that we are inside a menu
                // so we reduce 1 from our bracketLevel
                bracketLevel--;
                // consume the bracket
                reader.advance();
                // Only a brace alone at the end of a braced menu ends the menu successfully; the
                // item on that line is not added.
                reader.skipSpaces();
                // make sure there's only the bracket in the line
                if (bracketLevel == 0 && reader.atEnd()) {
                    break;
                }
                // now we have an error
                return e.message;
            } catch (ScriptException e) {
                // normal exception... just pass the error
                return e.message;
            }
            int line = line2.value;

            // The item's caption and its code are both held as ReplyEvents, the caption numbered
            // at its name line and the code at its block line.
            ReplyEvent cname = new ReplyEvent(mname, ml, this.engine, this);
            ReplyEvent ccode = (block != null) ? new ReplyEvent(block, line, this.engine, this) : null;

            // addItem returns false when the dot level does not fit under the items before it.
            if (!builder.addItem(cname, ccode, level)) {
                return "invalid menu level at " + ml;
            }
        } while (true);

        // Reached at end of input; a '{' without its '}' is an error.
        if (bracketLevel > 0) {
            return "unbalanced brackets {} at " + reader.getLineNumber();
        }

        return null;
    }

    /**
     * Returns the alias previously stored under the same upper-case name, or null.
     */
    private Alias addAlias(Alias alias) {
        if (this.aliases == null) {
            this.aliases = new Hashtable();
        }
        // Points the alias back at this script before it is stored.
        alias.context = this;
        String name = alias.getNameUpper();
        return (Alias) this.aliases.put(name, alias);
    }

    /**
     * Upper-cases the name with String.toUpperCase before looking it up; null when no alias exists
     * yet or none matches.
     */
    public final Alias getAlias(String name) {
        if (this.aliases == null) {
            return null;
        }
        return (Alias) this.aliases.get(name.toUpperCase());
    }

    private void addEvent(CommandEvent e) {
        if (this.events == null) {
            this.events = new Vector();
        }
        this.events.addElement(e);
    }

    /**
     * Groups events by command index. With events whose indices are 3, 5, 3 in file order, row 3
     * becomes {e0, e2} and row 5 {e1}. A row is filled at the first event for its command,
     * scanning forward for the rest, so later events of that command skip the rebuild.
     */
    private void prepareEvents() {
        if (this.eventsReady) {
            return;
        }
        // Set before the empty checks, so a script without events is also prepared only once and
        // eventTable stays null.
        this.eventsReady = true;

        if (this.events == null) {
            return;
        }
        if (this.events.size() == 0) {
            return;
        }

        // Each event's commandIndex must be below CommandEvent.NAMES.length or indexing the table
        // throws.
        int commands = CommandEvent.NAMES.length;
        this.eventTable = new CommandEvent[commands][];

        CommandEvent curr;
        Vector same = new Vector();
        int cmd;
        for (int i = 0; i < this.events.size(); i++) {
            // get event
            curr = (CommandEvent) this.events.elementAt(i);
            if (this.eventTable[(cmd = curr.commandIndex)] == null) {
                // fill vector
                same.removeAllElements();
                same.addElement(curr);

                for (int j = i + 1; j < this.events.size(); j++) {
                    CommandEvent check = (CommandEvent) this.events.elementAt(j);
                    if (check.commandIndex == cmd) {
                        same.addElement(check);
                    }
                }

                // copy
                this.eventTable[cmd] = new CommandEvent[same.size()];
                // copyInto keeps file order inside each row.
                same.copyInto(this.eventTable[cmd]);
            }
        }
    }

    /**
     * Builds the table on first call; may return null when the script has no events.
     */
    public final CommandEvent[][] getEvents() {
        this.prepareEvents();
        return this.eventTable;
    }

    /**
     * Runs the events for command cmd in file order, handing only those for which matches2 accepts
     * the parameter value, sender level and message to handle. The first non-zero result is
     * returned and later events are skipped; 0 means no event matched or every matching event
     * returned 0.
     */
    public final int dispatch(int cmd, IrcMessage inmsg, int params,
            LevelSpec sender_level) {
        this.prepareEvents();
        // cmd must be within the table bounds once any event exists; a null row means no event for
        // that command.
        if (this.eventTable == null || this.eventTable[cmd] == null) {
            return 0;
        }

        CommandEvent curr;
        int res;

        for (int i = 0; i < this.eventTable[cmd].length; i++) {
            curr = this.eventTable[cmd][i];
            if (curr.matches2(params, sender_level, inmsg)) {
                res = curr.handle(inmsg);

                // Results -1 and -2 also mark the message with activate before being returned.
                if (res == -2 || res == -1) {
                    inmsg.activate();
                }

                if (res != 0) {
                    return res;
                }
            }
        }

        return 0;
    }

    /**
     * These pass fixed command indices with user level 1 and no sender level. Each index must be
     * below CommandEvent.NAMES.length once any event exists.
     */
    public final int fireLoad(IrcMessage inmsg) {
        return dispatch(0, inmsg, 1, null);
    }

    public final int fireUnload(IrcMessage inmsg) {
        return dispatch(1, inmsg, 1, null);
    }

    public final int fireStart(IrcMessage inmsg) {
        return dispatch(2, inmsg, 1, null);
    }

    public final int fireExit(IrcMessage inmsg) {
        return dispatch(3, inmsg, 1, null);
    }

    public final int fireTabInit(IrcMessage omsg) {
        return dispatch(5, omsg, 1, null);
    }

    public final int fireTabExit(IrcMessage omsg) {
        return dispatch(7, omsg, 1, null);
    }

    private void addMenu(MenuBuilder b) {
        if (this.menus == null) {
            this.menus = new Vector();
        }
        this.menus.addElement(b);
    }

    /**
     * Calls build on each menu in file order, passing the level each returned to the next, and
     * returns the last level; with no menus the given level comes back unchanged.
     */
    public final int runMenus(IrcSession component, Object eventSource,
            IrcDocument doc, String field, JPopupMenu jpopupMenu,
            JMenu m, int level,
            String[] set_args) {

        if (this.menus != null) {
            for (int i = 0; i < this.menus.size(); i++) {
                level = ((MenuBuilder) this.menus.elementAt(i)).build(
                            component,
                            eventSource, doc,
                            field,
                            jpopupMenu,
                            m, set_args,
                            level);
            }
        }

        return level;
    }

    /**
     * Synchronized so concurrent callers share one loader per script.
     */
    public final synchronized ScriptClassLoader getClassLoader() {
        if (this.classLoader == null) {
            this.classLoader = new ScriptClassLoader();
        }
        return this.classLoader;
    }

    /**
     * Checks the last four characters case-insensitively: "x.JAR" and "a.zip" pass, while anything
     * shorter than four characters, or with text after the extension, fails.
     */
    private static boolean isArchive(String url) {
        int length;
        if ((length = url.length()) < 4) {
            return false;
        }

        String post = url.substring(length - 4, length);
        if (!post.equalsIgnoreCase(".ZIP")
                && !post.equalsIgnoreCase(".JAR")) {
            return false;
        }
        return true;
    }

    /**
     * Writes the declared URL, not the archive entry, so loadFromElement can recreate the script
     * from it.
     */
    public final void writeXml(PrintWriter out, int tabIndex) {
        StringUtil.writeIndent(out, tabIndex);
        out.println("<scriptfile url=\"" + StringUtil.escapeXml(getUrlString())
                + "\"/>");
    }

    /**
     * Returns null when the url attribute is missing or malformed or the script fails to load;
     * details are printed only in verbose mode.
     */
    public static ScriptFile loadFromElement(XmlParser source,
            ParentElement parent, ScriptEngine engine) {
        String surl = source.getAttributeValue(parent, "url");
        URL url;
        try {
            url = new URL(surl);
        } catch (Exception ex) {
            if (Log.verbose) {
                ex.printStackTrace();
            }
            return null;
        }

        ScriptFile script = new ScriptFile(url, engine);
        MutableString error = new MutableString();
        if (!script.load(error)) {
            if (Log.verbose) {
                Log.log("Script load error: " + error);
            }
            return null;
        }

        return script;
    }

    /**
     * Defines classes from raw class-file bytes found beside the script or on classPath; as an
     * inner class it always searches for the script that created it.
     */
    public final class ScriptClassLoader extends ClassLoader {
        /**
         * Classes defined by this loader, keyed by binary name.
         */
        private Hashtable classCache;

        public ScriptClassLoader() {
            super();

            this.classCache = new Hashtable();
        }

        /**
         * Turns the dotted name into a path and tries the script's parent location first, then
         * each classPath entry in order; "a.b.C" is looked up as "a/b/C.class". Returns null when
         * no source yields bytes.
         */
        private byte[] findClassBytes(ScriptFile versus,
                String name) {
            String path = toResourcePath(name);
            if (path == null) {
                return null;
            }
            String fname = path + ".class";

            byte[] res;

            // try near file
            if ((res = readClassBytes(versus.source.getParentUrl(),
                                      fname)) != null) {
                return res;
            }

            // try class path
            Vector cp;
            if ((cp = versus.classPath) == null) {
                return null;
            }

            for (int i = 0; i < cp.size(); i++) {
                if ((res = readClassBytes((URL) cp.elementAt(i),
                                          fname)) != null) {
                    return res;
                }
            }

            return null;
        }

        /**
         * For an archive source the entry is opened as "jar:<archive>!/<path>". If that connection is
         * not a JarURLConnection, the source is read as a folder with "/<path>" appended.
         */
        private byte[] readClassBytes(URL src, String path) {
            if (Log.verbose) {
                Log.log("Class loader: " + src + " " + path);
            }

            String s;
            URL url;
            URLConnection uc = null;

            // An archive source is read through a "jar:" URL naming the entry inside it.
            if (isArchive((s = src.toString()))) {
                try {
                    // entry inside the archive, "jar:archive!/entry"
                    url = new URL("jar:" + s + "!/" + path);
                    uc = url.openConnection();
                } catch (Exception ex) {
                    if (Log.verbose) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                // Nulling url sends an archive whose connection is not a jar connection down the
                // folder path below.
                if (!(uc instanceof JarURLConnection)) {
                    url = null;
                }
            } else {
                url = null;
            }

            if (url == null) {
                // plain URL, a class file in a normal folder
                try {
                    url = new URL(s + "/" + path);
                    uc = url.openConnection();
                } catch (Exception ex) {
                    if (Log.verbose) {
                        ex.printStackTrace();
                    }
                    return null;
                }
            }

            // read
            BufferedInputStream bin;

            try {
                bin = new BufferedInputStream(uc.getInputStream());
            } catch (Exception ex2) {
                if (Log.verbose) {
                    ex2.printStackTrace();
                }
                return null;
            }

            // getContentLength gives -1 when the size is unknown, which selects the chunked read.
            int len = uc.getContentLength();
            byte[] bin2 = null;
            boolean error = false;

            if (len != -1) { // only read full content
                bin2 = new byte[len];
                int i = 0;
                int nb;

                try {
                    // Once i reaches len the requested count is 0 and read returns 0, ending the
                    // loop; a stream ending early leaves i below len and is treated as an error.
                    while ((nb = bin.read(bin2, i, len - i)) > 0) {
                        i += nb;
                    }
                    if (i != len) {
                        error = true;
                    }
                } catch (Exception ex) {
                    if (Log.verbose) {
                        ex.printStackTrace();
                    }
                    error = true;
                }
            } else { // read all
                // Unknown size: chunks of up to 8192 bytes are kept and joined at the end, so
                // reads of 8192, 8192 and 3616 bytes give a 20000-byte array.
                Vector vec = new Vector();
                byte[] tmp = new byte[8192];
                len = 0;
                int read;

                try {
                    while ((read = bin.read(tmp)) > 0) {
                        len += read;
                        byte[] local = new byte[read];
                        System.arraycopy(tmp, 0, local, 0, read);
                        vec.addElement(local);
                    }

                    bin2 = new byte[len];
                    int offset = 0;
                    for (int i = 0; i < vec.size(); i++) {
                        byte[] local = (byte[]) vec.elementAt(i);
                        int ll = local.length;
                        System.arraycopy(local, 0, bin2,
                                         offset, ll);
                        offset += ll;
                    }

                } catch (Exception ex) {
                    if (Log.verbose) {
                        ex.printStackTrace();
                    }
                    error = true;
                }
            }

            // Close failures are ignored because the bytes have already been read.
            try {
                bin.close();
            } catch (Exception ex) {
            }

            // Any read error returns null, so the caller goes on to the next location or reports
            // the class as not found.
            if (error) {
                return null;
            }

            return bin2;
        }

        /**
         * Only the dots change: "a.b.C" becomes "a/b/C".
         */
        private static String toResourcePath(String name) {
            return name.replace('.', '/');
        }

        /**
         * Returns a class already defined under this name, otherwise reads and defines it; the
         * method is synchronized, so two threads asking for the same new name cannot both reach
         * defineClass.
         */
        public final synchronized Class findClass(String name)
        throws ClassNotFoundException {
            Class theClass;
            if (((theClass = findLoadedClass(name)) != null)
                    || ((theClass = (Class) this.classCache.get(name)) != null)) {
                return theClass;
            }

            byte[] bin;
            // ScriptFile.this ties the search to this loader's own script and its classPath.
            if ((bin = findClassBytes(ScriptFile.this, name)) == null) {
                throw new ClassNotFoundException(name);
            }

            try {
                // An exception from defineClass is reported as the class not being found.
                theClass = defineClass(name, bin, 0, bin.length);
            } catch (Exception ex) {
                throw new ClassNotFoundException(name);
            }

            // Cached so later calls return the same Class object.
            this.classCache.put(name, theClass);
            return theClass;
        }
    }

    // script url handler
    private final class ScriptUrl {
        /**
         * The URL as declared; used for identity in loadedUrls, for writeXml and for getDirPath,
         * while reading uses getActiveUrl.
         */
        public URL url;

        /**
         * True only when detectJar built a valid entry URL for an archive; jarUrl is null
         * otherwise.
         */
        private boolean useJar = false;

        private URL jarUrl;

        /**
         * detectJar runs here, so every ScriptUrl, including each resolved include, reads an
         * archive from its .cbs entry.
         */
        public ScriptUrl(URL url) {
            super();

            this.url = url;
            detectJar();
        }

        /**
         * For a .zip or .jar URL the script is read from inside it at "jar:<archive>!/<base>.cbs", so
         * ".../tools.jar" gives "jar:.../tools.jar!/tools.cbs". An archive named only ".jar", or a URL
         * without '/', is read directly.
         */
        private void detectJar() {
            boolean arch;
            String url;
            int cut;
            URL u;
            String jarName;

            // check for ZIP/JAR file
            // make jar URL
            if ((arch = isArchive(url = this.url.toString()))) {
                // The archive's base name comes after the last '/', so a URL without one stays a
                // plain URL.
                if ((cut = url.lastIndexOf('/')) == -1) {
                    return;
                }

                // archive name without extension
                if ((jarName = url.substring(
                         cut + 1, url.length() - 4)).length() == 0) {
                    return;
                }

                try {
                    // script inside the archive, "jar:archive!/name.cbs"
                    u = new URL("jar:" + url + "!/" + jarName + ".cbs");
                } catch (Exception ex) {
                    // malformed URL, ignored
                    if (Log.verbose) {
                        ex.printStackTrace();
                    }
                    return;
                }

                this.useJar = true;
                this.jarUrl = u;
            }
        }

        /**
         * The URL actually opened for reading.
         */
        public final URL getActiveUrl() {
            return (this.useJar) ? this.jarUrl : this.url;
        }

        public final String getUrlString() {
            return this.url.toString();
        }

        /**
         * Returns a File only for file: URLs; a jar entry has protocol "jar", so archived scripts
         * and network URLs give null, as does a URL the URI constructor rejects.
         */
        private File toFile() {
            URL url = this.useJar ? this.jarUrl : this.url;
            String proto;

            if ((proto = url.getProtocol()).equalsIgnoreCase(
                        "file")) {
                try {
                    File f = new File(new URI(url
                                              .toString()));
                    return f;
                } catch (Exception ex) {
                    // could be malformed URL
                    return null;
                }
            }
            return null;
        }

        public final String getFilePath() {
            File f;
            return (f = toFile()) != null ? f.toString() : null;
        }

        /**
         * The last path segment of the active URL; for an archive this is the entry's name, such
         * as "tools.cbs".
         */
        public final String getFileName() {
            URL url = this.useJar ? this.jarUrl : this.url;
            String path = url.getPath();
            int pos;

            return ((pos = path.lastIndexOf('/')) != -1) ? path.substring(pos + 1)
                   : path;
        }

        /**
         * Null whenever toFile is null.
         */
        public final String getParentPath() {
            return (toFile() != null) ? toFile().getParent() : null;
        }

        /**
         * Uses the declared URL's path: "/a/b/s.cbs" gives "/a/b"; a path without '/' is returned
         * whole.
         */
        public final String getDirPath() {
            String path;
            int pos = (path = this.url.getPath()).lastIndexOf('/');

            return (pos == -1) ? path : path.substring(0, pos);
        }

        /**
         * The active URL cut at its last '/'. With no '/', or for an archive (whose entries are
         * read as "jar:<archive>!/<path>"), the declared URL is returned, and a malformed result
         * gives null.
         */
        public final URL getParentUrl() {
            String path;
            int p = (path = (this.useJar ? this.jarUrl
                .toString() : this.url.toString())).lastIndexOf('/');
            // For archives the declared archive URL is returned so readClassBytes looks inside the
            // archive.
            if (p == -1 || this.useJar) {
                return this.url;
            }

            try {
                return new URL(path.substring(0, p));
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Gives the folder used to resolve include names that cannot be parsed as URLs; null for
         * non-file URLs.
         */
        private File getParentFile() {
            return (toFile() != null) ? toFile().getParentFile() : null;
        }

        /**
         * Resolves an include name against the active URL; when that throws, the name is taken as
         * a file relative to the script's folder, or as given when there is no folder. Returns
         * null only when both attempts fail.
         */
        public final ScriptUrl resolve(String name) {
            URL url = null;

            try {
                // Relative names are resolved against the active URL, which for an archive is its
                // .cbs entry.
                url = new URL(getActiveUrl(), name);
            } catch (Exception ex) {
                // bad URL
                try {
                    // try filename
                    url = new File(getParentFile(),
                                   name).toURL();
                } catch (Exception ex2) {
                    if (Log.verbose) {
                        ex2.printStackTrace();
                    }
                }
            }

            // The result is wrapped in a new ScriptUrl, so an included archive is itself read from
            // its own .cbs entry.
            if (url == null) {
                return null;
            }

            ScriptUrl su = new ScriptUrl(url);
            return su;
        }
    }

    // handles the reading of lines
    // handles include and keeps track of line numbers
    private abstract class LineReader {
        /**
         * Source of this reader's lines and the base for resolving include names.
         */
        protected ScriptUrl urlSource;

        /**
         * Lines counted so far; the count given at construction is the first line's number. Captures also use
         * it to tell lines apart.
         */
        private int depth;

        /**
         * Set only on an error: a failed include, an input error or a comment left open at end of
         * input. Once set, nextLine always returns null and error holds the text.
         */
        public boolean finished = false;

        /**
         * Error text for load to show when finished is set.
         */
        public String error;

        // if set handle an include file and return
        private LineReader include;

        // lines scheduled to be read
        private Stack pushed;

        /**
         * The current line; pos, lineLength and every scanning method work on it, including lines
         * taken from an include.
         */
        private String line;

        boolean inComment = false;

        /**
         * Cached length of line; atEnd and the scanning methods compare pos against it.
         */
        public int lineLength;

        /**
         * Column in line; callers move it directly, as load does after finding a ':'.
         */
        public int pos;

        /**
         * Open TextCaptures in push order; popCapture removes the newest, and notifyCaptures
         * appends every line handled to all of them.
         */
        private Vector captures;

        /**
         * linesRead is the number the first returned line will have.
         */
        public LineReader(ScriptUrl urlSource, int linesRead) {
            super();

            this.urlSource = urlSource;
            this.depth = linesRead - 1; // nextLine counts each line before returning it
        }

        /**
         * Returns the next line with code and pos on its first non-blank character, or null at end
         * or on error. Pushed-back lines come first, then an open include, then this reader's own
         * stream. Blank, ';' and comment-only lines are skipped but still passed to open captures.
         */
        public final String nextLine() {
            if (this.finished) {
                return null;
            }

            for (;;) {
                this.pos = 0;

                // get line
                if (this.pushed == null || this.pushed.empty()) {
                    // An included reader has already removed its comments and nested includes, so
                    // its line is returned directly with its position copied over.
                    if (this.include != null) {
                        // include overrides line reading
                        // and can only be active if nothing is pushed
                        if ((line = this.include.nextLine()) == null) {
                            // Not finished means the included file simply ended; reading carries
                            // on with this reader's own lines.
                            if (!this.include.finished) {
                                ((UrlLineReader) this.include).close();
                                this.include = null; // no more into the file
                                continue;
                            }

                            // A failure inside the include becomes this reader's failure, with the
                            // included reader's message.
                            line = null;
                            this.finished = true;
                            this.error = this.include.error;
                            ((UrlLineReader) this.include).close();
                            this.include = null;
                            return null;
                        }
                        this.pos = this.include.pos;
                        this.lineLength = this.include.lineLength;
                        // Included lines also advance this reader's count.
                        this.depth++;
                        notifyCaptures();
                        return line;
                    } else {
                        // next line from "stream"
                        line = readRawLine();
                        // Only real lines are counted; end of input leaves the count alone.
                        if (line != null) {
                            this.depth++;
                        }
                    }
                } else {
                    // line was pushed
                    line = (String) this.pushed.pop();
                    // already counted when it was first read
                }

                // comment management
                if (line == null || this.finished) {
                    // finished here means readRawLine reported an input error.
                    break;
                }

                this.pos = 0;
                this.lineLength = line.length();

                if (this.inComment) {
                    int comEnd;
                    if ((comEnd = line.indexOf("*/",
                                               this.pos)) == -1) {
                        notifyCaptures();
                        continue;
                    }

                    this.pos = comEnd + 2;
                    this.inComment = false;
                }

                // skip spaces
                skipSpaces();

                // Only a comment opening at the line's first non-blank character is recognized;
                // after it closes, the rest of the line is treated as code.
                if (line.startsWith("/*", this.pos)) {
                    this.pos += 2;
                    int cend;

                    if ((cend = line.indexOf("*/",
                                             this.pos)) == -1) {
                        // comment started here
                        this.inComment = true;
                        notifyCaptures();
                        continue;
                    }

                    this.pos = cend + 2;
                    skipSpaces();
                }

                // skip empty and comment lines
                if (atEnd() || line.charAt(this.pos) == ';') {
                    // Skipped lines still go to open captures, so block text keeps its blank and
                    // comment lines.
                    notifyCaptures();
                    continue;
                }

                // include directive
                if (this.pos + 7 <= this.lineLength
                        && line.substring(this.pos, this.pos + 7).equalsIgnoreCase("include")) {
                    // "include" followed by a blank and a path switches reading to that file;
                    // "include" alone or joined to other letters, as in "includes", is returned as
                    // an ordinary line.
                    int start = this.pos;
                    boolean included = false;
                    this.pos += 7;
                    if (!atEnd() && isSpaceNext()) {
                        included = true;
                        this.pos++;
                        skipSpaces();
                        String path;
                        // remainder is null when only blanks follow the keyword, which is reported
                        // as a missing file.
                        if ((path = remainder()) != null) {
                            if ((path = StringUtil.trimSpaces(path)).length() > 0) {
                                this.include = openInclude(path);
                            } else {
                                path = null;
                            }
                        }

                        if (path == null) {
                            this.finished = true;
                            this.error = "missing include file or URL";
                            return null;
                        }

                        // openInclude may already have stored a more precise message, which is
                        // kept.
                        if (this.include == null) {
                            this.finished = true;
                            if (this.error == null) {
                                this.error = "could not load include " + path;
                            }
                            return null;
                        }
                    }

                    // The include line is not counted, and the loop goes on to read the include's
                    // first line.
                    if (included) {
                        // the include line itself is not counted
                        this.depth--;
                        continue;
                    }
                    // Not an include: restore the start so the caller sees the whole word.
                    this.pos = start;
                }

                notifyCaptures();
                return line;
            }

            if (!this.finished && this.inComment) {
                this.finished = true;
                this.error = "expected */";
            }
            return null;
        }

        /**
         * The rest of the line from pos, or null when nothing remains.
         */
        public final String remainder() {
            if (atEnd()) {
                return null;
            }
            return line.substring(this.pos);
        }

        /**
         * The pushed line is returned by the next nextLine without being counted again, keeping
         * line numbers unchanged.
         */
        public final void pushLine() {
            if (this.pushed == null) {
                this.pushed = new Stack();
            }
            this.pushed.push(line);
        }

        /**
         * Text from pos up to, not including, the absolute index; used with indexOfChar results.
         */
        public final String substringTo(int pos) {
            return line.substring(this.pos, pos);
        }

        /**
         * While an include is active its numbering is reported, so errors point into the included
         * file.
         */
        public final int getLineNumber() {
            return this.include != null ? this.include.getLineNumber() : this.depth;
        }

        /**
         * Marks the rest of the line as consumed.
         */
        public final void resetPos() {
            this.pos = this.lineLength;
        }

        public final void advance() {
            this.pos++;
        }

        /**
         * Returns the next raw line, or null at end of input or on error.
         */
        protected abstract String readRawLine();

        /**
         * Appends the current line to every open capture, so each capture sees each line handled
         * while it is open.
         */
        private void notifyCaptures() {
            if (this.captures == null) {
                return;
            }

            for (int i = 0; i < this.captures.size(); i++) {
                TextCapture tc = (TextCapture) this.captures.elementAt(i);
                tc.addPending(this.line);
            }
        }

        /**
         * Flag 2 starts the capture at column 0 of the current line and flag 1 at pos; with
         * neither, the capture begins with the next line.
         */
        public final void pushCapture(int flags) {
            TextCapture tc = new TextCapture();
            if (this.captures == null) {
                this.captures = new Vector();
            }
            this.captures.addElement(tc);

            if ((flags & 2) == 2) {
                tc.setBase(this.line, 0, this.depth);
            } else if ((flags & 1) == 1) {
                tc.setBase(this.line, this.pos, this.depth);
            }
        }

        /**
         * Must follow a pushCapture. Flag 4 ends the text at the end of the current line and flag
         * 8 at a column capped at the line length; otherwise no tail line is kept.
         */
        public final String popCapture(int flags) {
            int size = this.captures.size() - 1;
            TextCapture tc = (TextCapture) this.captures.elementAt(size);
            this.captures.removeElementAt(size);

            if ((flags & 4) == 4) {
                tc.setTail(this.lineLength, this.depth);
            } else {
                if ((flags & 8) == 8) {
                    tc.setTail(Math.min(this.lineLength, size + 1),
                               this.depth);
                } else {
                    tc.setTail(0, -1);
                }
            }

            return tc.getText();
        }

        // handles an include
        private LineReader openInclude(String path) {
            // Resolution failure gives null, which nextLine reports as an unloadable include.
            ScriptUrl resolved;
            if ((resolved = this.urlSource.resolve(path)) == null) {
                return null;
            }
            URL url = resolved.url;

            // Any URL already read by this script, including a second include of the same file, is
            // refused.
            if (ScriptFile.this.loadedUrls.containsKey(url)) {
                this.error = "recursive include not allowed";
                return null;
            }
            ScriptFile.this.loadedUrls.put(url, resolved);

            // The included file's first line is numbered one above the include line's own number.
            try {
                return new UrlLineReader(resolved,
                                         this.depth + 1);
            } catch (Exception ex) {
                this.error = "IO error while loading "
                             + resolved.getActiveUrl().toString();
            }
            return null;
        }

        /**
         * Only space and tab count as blank.
         */
        public final boolean isSpaceNext() {
            if (this.pos < this.lineLength && isBlank(line.charAt(this.pos))) {
                return true;
            }
            return false;
        }

        public static boolean isBlank(char ch) {
            if (" \t".indexOf(ch) != -1) {
                return true;
            }
            return false;
        }

        public final void skipSpaces() {
            while (isSpaceNext()) {
                this.pos++;
            }
        }

        /**
         * True when pos is inside the line and not on a space or tab.
         */
        public final boolean hasNonSpace() {
            if (this.pos < this.lineLength) {
                if (" \t".indexOf(line.charAt(this.pos)) == -1) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the run of non-blank characters from pos, or null when pos is on a blank or at
         * the end.
         */
        public final String readWord() {
            int start = this.pos;
            while (hasNonSpace()) {
                this.pos++;
            }

            return (this.pos > start) ? line.substring(start, this.pos)
                   : null;
        }

        // read until stop char is encountered
        public final String readUntil(String stopChars) {
            // Stops at a blank as well as at any stop character; returns null when nothing was
            // read.
            int start = this.pos;
            while (hasNonSpace()) {
                if (stopChars.indexOf(line.charAt(this.pos)) != -1) {
                    break;
                }
                this.pos++;
            }

            return (this.pos > start) ? line.substring(start, this.pos)
                   : null;
        }

        /**
         * Callers must check atEnd first; at the line end charAt throws.
         */
        public final char currentChar() {
            return line.charAt(this.pos);
        }

        /**
         * Absolute index of c at or after pos, or -1.
         */
        public final int indexOfChar(char c) {
            return line.indexOf(c, this.pos);
        }

        /**
         * True at column 0 or right after a space or tab.
         */
        public final boolean atWordStart() {
            if (this.pos == 0) {
                return true;
            }
            if (isBlank(line.charAt(this.pos - 1))) {
                return true;
            }
            return false;
        }

        /**
         * True when pos is on the last character, or the next character is a blank or one of
         * nextChars.
         */
        public final boolean followedBy(String nextChars) {
            if (this.pos + 1 < this.lineLength) {
                char nch;
                if (isBlank(nch = line.charAt(this.pos + 1))
                        || (nextChars != null && nextChars.indexOf(nch) != -1)) {
                    return true;
                }
            } else {
                // at line end
                return true;
            }
            return false;
        }

        /**
         * Absolute indices into the current line.
         */
        public final String textBetween(int start, int end) {
            return line.substring(start, end);
        }

        public final boolean atEnd() {
            if (this.pos >= this.lineLength) {
                return true;
            }
            return false;
        }

        // helper to get text for braces
        private final class TextCapture {
            /**
             * Lines passed by notifyCaptures after the base line, in reading order; the last one
             * may later become the tail.
             */
            private Vector pending;

            /**
             * The line the capture started on and the column it starts from.
             */
            private String baseText;

            private int baseStart;

            /**
             * Line count of the base line, or -1 when the capture has no base line.
             */
            private int baseDepth = -1;

            /**
             * The line the capture ends on, cut at tailEnd; tailDepth is -1 when there is none.
             */
            private String tailText;

            private int tailEnd;

            private int tailDepth = -1;

            public TextCapture() {
                super();
            }

            /**
             * Records where the captured text begins.
             */
            public final void setBase(String str, int start,
                                      int atDepth) {
                this.baseText = str;
                this.baseStart = start;
                this.baseDepth = atDepth;
            }

            /**
             * When the tail is on the base line its text is the base line; otherwise the tail line
             * is the last pending line, which is removed so it is not emitted twice.
             */
            public final void setTail(int end, int atDepth) {
                this.tailEnd = end;
                this.tailDepth = atDepth;

                if (this.baseDepth == atDepth) {
                    this.tailText = this.baseText;
                } else {
                    // the tail line is the last pending one
                    int size = this.pending.size() - 1;
                    // notifyCaptures added the current line when it was returned, so it is the
                    // last pending entry.
                    this.tailText = (String) this.pending.elementAt(size);
                    this.pending.removeElementAt(size);
                }

                // A tail depth of -1 means no tail text.
                if (atDepth == -1) {
                    this.tailText = null;
                }
            }

            public final void addPending(String str) {
                if (this.pending == null) {
                    this.pending = new Vector();
                }
                this.pending.addElement(str);
            }

            /**
             * Joins base remainder, pending lines and tail prefix with '\n'. For "alias x { a }"
             * captured from the '{' with the tail at line end, base and tail are the same line, so
             * the result is "{ a }".
             */
            public final String getText() {
                if (this.baseText == null && this.pending == null
                        && this.tailText == null) {
                    return null;
                }

                boolean first = true;
                StringBuffer res = new StringBuffer();
                if (this.baseDepth != -1) { // have base?
                    if (this.baseDepth == this.tailDepth) {
                        // same depth
                        return this.baseText.substring(
                                   this.baseStart, this.tailEnd);
                    }

                    first = false;
                    res.append(this.baseText.substring(this.baseStart));
                }

                for (int i = 0; i < this.pending.size(); i++) {
                    if (first) {
                        first = false;
                    } else {
                        res.append('\n');
                    }
                    res.append((String) this.pending.elementAt(i));
                }

                // add tail
                if (this.tailDepth != -1) {
                    // A newline goes before the tail only when something was already written.
                    if (!first) {
                        res.append('\n');
                    }
                    res.append(this.tailText.substring(0,
                                                       this.tailEnd));
                }

                return res.toString();
            }
        }
    }

    /**
     * Reads lines from the active URL of its ScriptUrl with the platform default character set.
     */
    private final class UrlLineReader extends LineReader {
        private URL fileUrl;

        private BufferedReader reader;

        /**
         * The stream is opened here, so a missing file or bad URL throws to load or openInclude.
         */
        public UrlLineReader(ScriptUrl urlSource, int lineNumber)
        throws Exception {
            super(urlSource, lineNumber);

            // For an archive this is the .cbs entry inside it.
            this.fileUrl = urlSource.getActiveUrl();
            this.reader = new BufferedReader(new InputStreamReader(
                                                 this.fileUrl.openStream()));
        }

        public final void close() {
            // an include still open when reading stops is closed with its file
            if (((LineReader) this).include != null) ((UrlLineReader) ((LineReader) this).include).close();
            // Close errors are logged only in verbose mode; the reader is done either way.
            try {
                this.reader.close();
            } catch (Exception ex) {
                if (Log.verbose) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * An IOException ends reading with finished set and "input error" as the message.
         */
        protected final String readRawLine() {
            try {
                return this.reader.readLine();
            } catch (Exception ex) {
                this.error = "input error";
                this.finished = true;
                return null;
            }
        }
    }

    /**
     * Lets parseMenu tell a closing brace beyond the block's own braces apart from other parse
     * errors.
     */
    private final class UnbalancedBracketException extends ScriptException {
        public UnbalancedBracketException(String message, String part) {
            super(message);
        }
    }

    private class ScriptException extends Exception {
        /**
         * Read directly by load and parseMenu as the text to report.
         */
        public String message;

        public ScriptException(String message) {
            super(message);

            this.message = message;
        }
    }
}
