package app.filter.level;

import app.Log;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public final class LevelSpec {

    public ScriptEngine context;

    public boolean valid = false;

    // prefix

    public String prefix;

    // info text

    public String info;

    // flags

    private int flags = 0;

    // item list

    public Vector items = null;

    // comparison operator mode

    public int mode = 0;

    /**
     * Shared parser. inMode is the default mode for a lone plain item: 1 (value or lower) with a
     * prefix, 3 (value or higher) for the two-argument form, or the caller's choice. With a prefix
     * only '=' and '*' are flag characters, and an unparsable token aborts with valid left false.
     * Without a prefix, unknown tokens are skipped.
     */
    private LevelSpec(ScriptEngine context, String spec, String prefix, String info, int inMode) {
        this.context = context;

        // initialize

        int mode = inMode;
        this.prefix = prefix;
        this.info = info;

        // process

        if (spec == null)
            return;
        int len = spec.length();
        int index = 0;
        char ch;

        // read flags and operators up to the item list

        while (true) {

            // skip blanks

            if (index < len && spec.charAt(index) == ' ') {
                ++index;
                continue;
            }
            // The text ended before any item, so a spec of only flags and blanks is valid just
            // when the wildcard was seen.
            if (index == len) {
                if ((this.flags & 1) == 1)
                    this.valid = true;
                return;
            }

            ch = spec.charAt(index);

            // handle flags

            if (prefix != null) {

                // op

                if (ch == '=') {
                    // '=' under a prefix keeps the first item in equal mode instead of the prefix
                    // default of 1.
                    mode = 2;
                    ++index;
                    continue;
                }

                // or wildcard

                if (ch == '*') {
                    this.flags |= 1;
                    ++index;
                    continue;
                }
            } else {
                // Each flag character sets one bit. '+' instead keeps the first item in equal
                // mode.
                boolean isFlag = true;

                // get character
                if (ch == '+') // op
                    mode = 2;

                // or optional
                else if (ch == '@')
                    this.flags |= 2;

                // or wildcard
                else if (ch == '*')
                    this.flags |= 1;

                // or negated
                else if (ch == '!')
                    this.flags |= 4;

                // or strict
                else if (ch == '&')
                    this.flags |= 8;

                // or pre-event, queried by isPreEvent
                else if (ch == '^')
                    this.flags |= 16;

                // or fixed
                else if (ch == '$')
                    this.flags |= 32;

                // or ordered
                else if (ch == '|')
                    this.flags |= 64;
                else
                    isFlag = false;

                // advance

                if (isFlag) {
                    ++index;
                    continue;
                }
            }

            // get operator

            if (ch == '<') {
                ++index;
                if (index < len) {
                    ch = spec.charAt(index);
                    if (ch == '=') {
                        this.mode = 3;
                        ++index;
                        continue;
                    }
                    if (ch == '>') {
                        this.mode = 6;
                        ++index;
                        continue;
                    }
                }
                this.mode = 1;
            } else if (ch == '>') {
                ++index;
                if (index < len && spec.charAt(index) == '=') {
                    this.mode = 4;
                    ++index;
                    continue;
                }
                this.mode = 2;
            } else if (ch == '=') {
                ++index;
                if (index < len && spec.charAt(index) == '>') {
                    this.mode = 4;
                    ++index;
                    continue;
                }
                this.mode = 5;
            }

            // no operator character: item list follows

            else {
                // The first character that is neither blank, flag nor operator starts the item
                // list. If the wildcard is already set the list is never read and the spec is
                // valid, so "*3,5" is a plain wildcard.
                if ((this.flags & 1) == 1) {
                    this.valid = true;
                    return;
                }
                break;
            }
        }

        // parse list

        StringTokenizer st = new StringTokenizer(spec.substring(index), ",");
        for (index = 0; st.hasMoreTokens(); ++index) {
            String item = st.nextToken();
            int pos;

            // try to parse range

            if ((pos = item.indexOf('-')) != -1 && pos != item.length() - 1) {
                // Range bounds are trimmed, so "3 - 7" is accepted; single items below are not
                // trimmed.
                String parsedLow = StringUtil.trimSpaces(item.substring(0, pos));
                String parsedHigh = StringUtil.trimSpaces(item.substring(pos + 1));
                Object low = null;
                Object high = null;

                // get low value

                boolean gotLow = false;

                // A non-numeric bound is kept as a name string and resolved only at match time.
                // Under a prefix it ends parsing instead.
                try {
                    int val = Integer.parseInt(parsedLow);
                    low = new Integer(val);
                    gotLow = true;
                } catch (Exception e) {

                    // with prefix: stop parsing

                    if (prefix != null)
                        return;

                    // defined names: accept item

                    if (ScriptEngine.NameChecks.isVariable(parsedLow)) {
                        low = parsedLow;
                        gotLow = true;
                    }

                    // else ignored unknown token
                }

                if (!gotLow)
                    continue;

                // get high value

                boolean gotHigh = false;

                try {
                    int val = Integer.parseInt(parsedHigh);
                    high = new Integer(val);
                    gotHigh = true;
                } catch (Exception e) {

                    // with prefix: stop parsing

                    if (prefix != null)
                        return;

                    // defined names: accept item

                    if (ScriptEngine.NameChecks.isVariable(parsedHigh)) {
                        high = parsedHigh;
                        gotHigh = true;
                    }

                    // else ignored unknown token
                }

                if (!gotHigh)
                    continue;

                // try to canonicalize as single number or range

                RangeItem range = new RangeItem(this.context, low, high);
                // "7-7" collapses to the equal single 7. A numeric range with low above high, such
                // as "9-3", is dropped. Ranges with named bounds always pass isValidRange.
                if (range.isPoint()) {

                    // add single item

                    this.addItem(new SingleItem(range.lowValue, 2));
                } else if (range.isValidRange()) {

                    // add range

                    this.addItem(range);
                }
            }

            // single item

            else {

                // ignore empty

                int len2 = item.length();
                if (len2 == 0)
                    continue;

                // try to parse modifier

                int itemMode = 2;

                // A trailing '+' gives mode 3 and a trailing '-' gives mode 1; with no suffix the
                // mode is 2. So "5+" keeps 5 and above, and "5-" keeps 5 and below.
                ch = item.charAt(len2 - 1);
                if (ch == '+') {
                    itemMode = 3;
                    item = item.substring(0, len2 - 1);
                } else if (ch == '-') {
                    itemMode = 1;
                    item = item.substring(0, len2 - 1);
                }

                // try to parse number

                try {
                    // Tokens are not trimmed, so " 5" fails parseInt and is tried as a name, then
                    // as a group label. Without a prefix a valid name wins over a label.
                    int val = Integer.parseInt(item);
                    this.addItem(new SingleItem(val, itemMode));
                } catch (Exception e) {

                    // error: check for label or group name

                    if (prefix == null && ScriptEngine.NameChecks.isVariable(item))
                        this.addItem(new NamedItem(this.context, item, itemMode));
                    else {
                        LabelItem linfo = new LabelItem(item);
                        if (linfo.isDefined())
                            this.addItem(linfo);
                        else {

                            // with prefix: stop parsing

                            if (prefix != null)
                                return;

                            // else unknown token, ignore
                        }
                    }
                }
            }
        }

        // check if valid

        if (this.items == null || this.items.size() == 0) {
            // items merged into a wildcard (addItem case 5) leave a valid spec
            this.valid = this.isWildcard();
            return;
        }

        // more than one item: first item keeps equal mode

        if (index > 1)
            mode = 2;
        // With exactly one token the default mode replaces equal on the first item. So a plain "5"
        // means 5 or higher for LevelSpec(context, spec) and 5 or lower under a prefix. An
        // explicit '+' or '-' suffix is kept. With two or more tokens the local mode was reset to
        // 2 just above, so nothing changes.
        if (mode != 2 && (this.items.elementAt(0) instanceof LevelSpec.ModeItem) && ((LevelSpec.ModeItem) (this.items.elementAt(0))).mode == 2)
            ((LevelSpec.ModeItem) (this.items.elementAt(0))).mode = mode;
        this.valid = true;
    }

    // build char prefix levels

    private String buildLevels() {
        // Writes the spec back in the prefix syntax; returns null without a prefix or when not
        // valid.
        if (this.prefix == null)
            return null;
        if (!this.valid)
            return null;

        // wildcard

        if (this.isWildcard())
            return "*";
        if (this.items == null)
            return null;

        // distribute parts

        StringBuffer buf = new StringBuffer();
        for (int index = 0; index < this.items.size(); ++index) {
            if (index > 0)
                buf.append(',');
            Item item = (Item) this.items.elementAt(index);

            // single item

            if (item instanceof SingleItem) {
                int val = ((LevelSpec.SingleItem) item).value;

                // check item mode

                switch (((LevelSpec.SingleItem) item).mode) {

                    // less than

                    case 1:
                        // Only a lone value-or-lower item is written bare, which a single-item
                        // prefix spec reads back with its default mode 1. With more items it needs
                        // the '-' suffix, since the first of several items is read as exact.
                        buf.append(val);
                        if (this.items.size() > 1)
                            buf.append('-');
                        break;

                    // equal

                    case 2:
                        // An equal first item gets '=' so it is not read back with the prefix
                        // default of mode 1.
                        if (index == 0)
                            buf.append('=');
                        buf.append(val);
                        break;

                    // greater than

                    case 3:
                        buf.append(val);
                        buf.append('+');
                        break;
                }
            }

            // range

            else if (item instanceof RangeItem) {
                RangeItem range = (RangeItem) item;

                // append range

                buf.append("" + range.low + "-" + range.high);
            }

            // label

            else if (item instanceof LabelItem)
                buf.append(((LabelItem) item).label);

            // named

            else if (item instanceof NamedItem) {
                NamedItem named = (NamedItem) item;

                // check item mode

                switch (named.mode) {

                    // less than

                    case 1:
                        buf.append(named.name);
                        if (index > 0)
                            buf.append('-');
                        break;

                    // equal

                    case 2:
                        if (index == 0)
                            buf.append('=');
                        buf.append(named.name);
                        break;

                    // greater than

                    case 3:
                        buf.append(named.name);
                        buf.append('+');
                        break;
                }
            }

            // unknown

            else if (Log.verbose)
                Log.log("unknown level: " + item);
        }

        // return string

        return buf.toString();
    }

    // create with prefix and info

    public LevelSpec(ScriptEngine context, String spec, String prefix, String info) {
        this(context, spec, prefix, info, 1);
    }

    // create with greater-or-equal default mode

    public LevelSpec(ScriptEngine context, String spec) {
        this(context, spec, null, null, 3);
    }

    // create from levels with initial mode

    public LevelSpec(ScriptEngine context, String spec, int initialMode) {
        this(context, spec, null, null, initialMode);
    }

    // add item to list

    private boolean addItem(Item addItem) {
        // Adds an item and keeps the list free of overlap. relate reports how the new item stands
        // to each existing one: 1 unrelated; 2 already covered, so it is not added and false is
        // returned; 3 the existing item is covered by the new one and is removed; 4 the new range
        // was narrowed to one value; 5 together they cover every level, so the spec becomes a
        // wildcard with a null list. relate may narrow a RangeItem argument in place, so the item
        // finally appended can be smaller than the one passed in.
        boolean r = true;

        if (this.items == null)
            this.items = new Vector();

        // merge with existing elements

        Vector removals = null;
        boolean added = false;

        for (int index = 0; index < this.items.size(); ++index) {
            Item item = (Item) this.items.elementAt(index);

            // compare items

            int rel = item.relate(addItem);
            switch (rel) {
                case 1:

                    // unrelated: nothing to do

                    break;

                case 2:

                    // already included: do not add

                    added = true;
                    r = false;
                    break;

                case 3:

                    // newly included: subtract

                    if (removals == null)
                        removals = new Vector();
                    removals.addElement(item);
                    break;

                // Only relate with a RangeItem argument returns 4, so the cast holds; the
                // one-value range becomes an equal single.
                case 4:

                    // point: fix as single item

                    addItem = new SingleItem(((RangeItem) addItem).lowValue, 2);
                    break;

                // From here items is null, as every wildcard spec must have.
                case 5:

                    // all: optimize as wildcard item

                    this.flags |= 1;
                    this.items = null;
                    return true;
            }
        }

        // remove subset items

        if (removals != null)
            this.items.removeAll(removals);

        // add item

        if (!added)
            this.items.addElement(addItem);
        return r;
    }

    // remove items from list

    private boolean subtract(Item removeItem) {
        // Removes one item from this spec. Each existing item adds what is left of it to buf, and
        // buf becomes the list; if nothing is left the spec turns invalid. A wildcard is replaced
        // by the complement of the removed item, so wildcard minus =5 gives 1-4 and >=6. Names and
        // labels have no complement, so a wildcard stays unchanged when one of those is removed.
        Vector buf = new Vector();
        ScriptEngine context = this.context;

        // substract wildcard

        if (this.isWildcard()) {
            if (!removeItem.splitInto(buf, context))
                return true;
            // Clears the wildcard bit; the complement pieces in buf become the list below.
            this.flags &= -2;
        }

        // for each item

        else
            for (int index = 0; index < this.items.size(); ++index) {
                Item item = (Item) this.items.elementAt(index);

                // substract from item

                item.subtract(removeItem, buf, context);
            }

        // construct new list

        if (buf.size() == 0) {
            this.items = null;
            this.valid = false;
        } else
            this.items = buf;
        return true;
    }

    // subtract level spec from this one

    public final boolean subtractFrom(LevelSpec other) {
        // Both specs must be valid, or false is returned; otherwise the result is true however
        // much was removed. A wildcard other empties this spec. The loop stops once nothing is
        // left, since items is null then.
        if (!this.valid)
            return false;
        if (other == null || !other.valid)
            return false;

        // wildcard other

        if (other.isWildcard()) {
            this.items = null;
            this.valid = false;
            return true;
        }

        // each item in other spec

        Vector otherItems = other.items;
        if (otherItems == null)
            return true;
        for (int index = 0; index < otherItems.size(); ++index) {
            Item item = (Item) otherItems.elementAt(index);

            // substract item

            this.subtract(item);
            if (!this.valid)
                break;
        }
        return true;
    }

    // merge in level spec from other one

    public final boolean mergeFrom(LevelSpec other) {
        // Unions other into this spec. Each item is rebound first, and rebind builds a fresh item
        // bound to this spec's engine. So the in-place narrowing done by relate never alters
        // other's list.
        if (!this.valid)
            return false;
        if (other == null || !other.valid)
            return false;

        // wildcard this

        if (this.isWildcard())
            return true;

        // wildcard other

        if (other.isWildcard()) {
            this.flags |= 1;
            this.items = null;
            return true;
        }

        // each item in other spec

        Vector otherItems = other.items;
        if (otherItems == null)
            return true;
        for (int index = 0; index < otherItems.size(); ++index) {
            Item item = (Item) otherItems.elementAt(index);

            // merge in item with this context

            this.addItem(item.rebind(this));
        }
        return true;
    }

    // append range to vector

    private static void addRange(ScriptEngine context, Vector buf, int lowValue, int highValue) {
        // Appends low..high as the smallest item. For example, (4,3) adds nothing, (4,4) adds =4
        // and (4,6) adds the range 4-6.
        if (lowValue > highValue)
            return;

        // single

        if (lowValue == highValue)
            buf.addElement(new SingleItem(lowValue, 2));

        // add new range

        else
            buf.addElement(new RangeItem(context, lowValue, highValue));
    }

    // check if level is in range

    public final boolean matches(int level, LevelSpec levels, IrcMessage result) {
        // opMode 0 tests containment: true when some item holds the level, or holds some level of
        // levels. When result is given, it records the matched value.
        return this.check(level, levels, result, 0);
    }

    // compare with explicit level

    private boolean matchAgainst(int level, LevelSpec levels, int opMode) {
        return this.check(level, levels, null, opMode);
    }

    // check against one or multiple levels

    private boolean check(int level, LevelSpec levels, IrcMessage result, int opMode) {
        // A wildcard on either side counts as holding every level. So containment, <=, >= and =
        // succeed, while <, > and <> fail.
        boolean matched;
        if (!this.valid)
            return false;

        // wildcard

        if (this.isWildcard() || (levels != null && levels.isWildcard())) {
            if (result != null)
                result.attachment = null;
            switch (opMode) {
                case 0:
                case 3:
                case 4:
                case 5:
                    return true;
            }
            return false;
        }

        // check strict flag

        if (opMode == 0 && (matched = result != null ? result.dispatched : false) && (this.flags & 8) == 8)
            return false;

        // against parsed levels

        if (levels != null) {
            Vector litems = levels.items;

            // compare with all of levels

            for (int index = 0; index < litems.size(); ++index) {
                Item item = (Item) litems.elementAt(index);

                if (this.matchOne(item, result, opMode))
                    return true;
            }
            return false;
        }

        // against explicit level value

        return this.matchValue(level, result, opMode);
    }

    // check wildcard flag

    private boolean isWildcard() {
        if ((this.flags & 1) == 1)
            return true;
        return false;
    }

    // test against matching value

    private boolean matchValue(int match, IrcMessage result, int opMode) {
        return this.matchItems(match, null, result, opMode);
    }

    // match item agains a value

    private boolean matchOne(Item withItem, IrcMessage result, int opMode) {
        // A name is resolved to a spec of its current value, and each item of that spec is tried.
        // Names inside that value are skipped, so resolution goes only one level deep and a name
        // cannot recurse into itself.
        if (withItem == null)
            return false;

        // resolve named

        if (withItem instanceof NamedItem) {
            NamedItem named = (NamedItem) withItem;
            LevelSpec parsed = named.resolve();
            if (parsed == null)
                return false;

            if (parsed.isWildcard()) {
                if (result != null)
                    result.attachment = null;
                switch (opMode) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                        return true;
                }
                return false;
            }

            Vector pitems = parsed.items;

            for (int index = 0; index < pitems.size(); ++index) {
                Item pitem = (Item) pitems.elementAt(index);

                // nested named items are skipped

                if (!(pitem instanceof NamedItem) && this.matchOne(pitem, result, opMode))
                    return true;
            }
            return false;
        }

        // unresolvable range

        if (withItem instanceof RangeItem) {
            RangeItem range = (RangeItem) withItem;
            // A range whose names do not resolve, or that resolves reversed or below 1, never
            // matches.
            if (!range.resolve())
                return false;
        }

        // get value of item

        return this.matchItems(1, withItem, result, opMode);
    }

    // item matcher

    private boolean matchItems(int match, Item withItem, IrcMessage result, int opMode) {
        // Item answers: 2 decides a match, 3 decides a failure, 1 passes without deciding, and 4
        // means no opinion (an unresolved name, a label against a number). resultFor never gives 3
        // for containment and never gives 2 for a comparison. So containment needs some item
        // answering 2, while a comparison needs at least one 1 and no 3. With withItem null the
        // level is tested; otherwise every item type ignores the level argument. For example, spec
        // "3,8" compared with opMode 1 (<) against level 5: item 3 sees the level above it and
        // answers 3, so the comparison fails before 8 is looked at.
        int rel = 4;

        // look for match

        for (int index = 0; index < this.items.size(); ++index) {
            Item item = (Item) this.items.elementAt(index);

            switch (item.matchItem(match, withItem, result, opMode)) {
                case 1:
                    rel = 1;
                    break;

                case 2:
                    return true;

                case 3:
                    return false;
            }
        }
        if (opMode == 0)
            return false;
        if (rel != 4)
            return true;
        return false;
    }

    // check for optional flag

    public final boolean isOptional() {
        if ((this.flags & 2) == 2)
            return true;
        return false;
    }

    // check for negation flag

    public final boolean isNegated() {
        if ((this.flags & 4) == 4)
            return true;
        return false;
    }

    // check for the pre-event flag

    public final boolean isPreEvent() {
        if ((this.flags & 16) == 16)
            return true;
        return false;
    }

    // check for fix flag

    public final boolean isFixed() {
        if ((this.flags & 32) == 32)
            return true;
        return false;
    }

    // check for ordered flag

    public final boolean isOrdered() {
        if ((this.flags & 64) == 64)
            return true;
        return false;
    }

    // compare level specs

    public static boolean compare(int inLevel, LevelSpec inLevels, int cmpLevel, LevelSpec cmpLevels, int opMode) {
        // Decides inLevel opMode cmpLevel using the level spec on whichever side has one. With
        // neither spec it is a plain integer comparison.
        if (cmpLevels != null)
            return cmpLevels.matchAgainst(inLevel, inLevels, opMode);
        else if (inLevels != null)
            return inLevels.matchAgainst(cmpLevel, cmpLevels, opMode == 1 ? 2 : opMode == 2 ? 1 : opMode == 3 ? 4 : opMode == 4 ? 3 : opMode);
        else {
            switch (opMode) {

                case 1: // <
                    if (inLevel < cmpLevel)
                        return true;
                    break;

                case 2: // >
                    if (inLevel > cmpLevel)
                        return true;
                    break;

                case 3: // <=
                    if (inLevel <= cmpLevel)
                        return true;
                    break;

                case 4: // >=
                    if (inLevel >= cmpLevel)
                        return true;
                    break;

                case 5: // =
                    if (inLevel == cmpLevel)
                        return true;
                    break;

                case 6: // <>
                    if (inLevel != cmpLevel)
                        return true;
                    break;

            }
            return false;
        }
    }

    // get result for range relation

    private static int resultFor(int rangeResult, int opMode, boolean matched) {
        // Maps where the compared input lies against one item (1 below it, 2 above it, 5
        // overlapping it, 4 unknown) to an answer for matchItems. Containment (0) gives 2 when
        // matched and 1 otherwise. Each comparison gives 1 when the relation allows it and 3 when
        // it rules it out. For example, <= with the input above (2) gives 3. An unknown relation
        // (4) also gives 3 under every comparison except <>, which gives 1.
        switch (opMode) {

            // contains: 2 if matched, else 1

            case 0:
                if (matched)
                    return 2;
                return 1;

            // <failure if not lt

            case 1:
                if (rangeResult != 1)
                    return 3;
                return 1;

            // >failure if not gt

            case 2:
                if (rangeResult != 2)
                    return 3;
                return 1;

            // <=failure if gt

            case 3:
                switch (rangeResult) {
                    case 1:
                    case 5:
                        return 1;
                    default:
                        return 3;
                }

            // >=failure if lt

            case 4:
                switch (rangeResult) {
                    case 2:
                    case 5:
                        return 1;
                    default:
                        return 3;
                }

            // = failure if not equal

            case 5: // =
                if (rangeResult != 5)
                    return 3;
                return 1;

            // <> failure if =

            case 6: // <>
                if (rangeResult == 5)
                    return 3;
                return 1;
        }
        return 3;
    }

    // write to XML

    public final void writeXml(PrintWriter pw, int indent) {
        String levels = this.buildLevels();
        StringUtil.writeIndent(pw, indent);
        pw.print("<level prefix=\"" + StringUtil.escapeXml(this.prefix) + "\" levels=\"" + StringUtil.escapeXml(levels) + "\"");
        if (this.info != null)
            pw.print(" info=\"" + StringUtil.escapeXml(this.info) + "\"");
        pw.println("/>");
    }

    // read from XML

    public static LevelSpec fromXml(XmlParser xp, ParentElement cur, ScriptEngine context) {

        // extract prefix

        String prefix = xp.getAttributeValue(cur, "prefix");
        // Returns null when the prefix attribute is absent or the parsed spec is not valid.
        if (prefix == null)
            return null;

        // extract levels

        String levels = xp.getAttributeValue(cur, "levels");

        // extract info

        String info = xp.getAttributeValue(cur, "info");

        // build and check

        LevelSpec ls = new LevelSpec(context, levels, prefix, info);
        if (!ls.valid)
            return null;
        return ls;
    }

    // simple item

    interface Item {

        // relate another item to this one

        public int relate(Item relItem);

        // split a range or wildcard: if irreversible, return false

        public boolean splitInto(Vector buf, ScriptEngine context);

        // match item against another

        public int matchItem(int inLevel, Item cmpItem, IrcMessage result, int opMode);

        // substract item, adding the remaining parts to the buffer

        public boolean subtract(Item remItem, Vector buf, ScriptEngine context);

        // clone item into the context of the given spec

        public Item rebind(LevelSpec context);
    }

    // mode item

    private static abstract class ModeItem {

        // result mode

        public int mode;

        // create mode item

        public ModeItem(int mode) {
            // Modes: 1 the value or lower, 2 exactly the value, 3 the value or higher. Modes 1 and
            // 3 include the value itself.
            this.mode = mode;
        }
    }

    // range item

    static final class RangeItem implements Item {

        // context

        private ScriptEngine context;

        // absolute range components: values may refer
        // to named values explicitly

        public Object low;
        public Object high;

        // intermediate range values

        public int lowValue;
        public int highValue;

        // recorded ranges

        public RangeItem(ScriptEngine context, Object low, Object high) {
            // lowValue and highValue are ready at once for numeric bounds. A String bound leaves
            // its value at 0 until resolve() looks it up.
            this.context = context;
            this.low = low;
            this.high = high;

            // resolve explicit values

            if (low instanceof Integer)
                this.lowValue = ((Integer) (low)).intValue();
            if (high instanceof Integer)
                this.highValue = ((Integer) (high)).intValue();
        }

        // create explicit range -- no checks

        public RangeItem(ScriptEngine context, int low, int high) {
            this(context, new Integer(low), new Integer(high));
        }

        // set low value -- no checks

        public final void setLow(Object low) {
            this.low = low;

            // resolve explicit value

            if (low instanceof Integer)
                this.lowValue = ((Integer) (low)).intValue();
        }

        // set high value -- no checks

        public final void setHigh(Object high) {
            this.high = high;

            // resolve explicit value

            if (high instanceof Integer)
                this.highValue = ((Integer) (high)).intValue();
        }

        // check whether range is a point

        public final boolean isPoint() {

            // resolve explicit value

            if (!(this.low instanceof Integer))
                return false;
            if (!(this.high instanceof Integer))
                return false;
            return this.lowValue == this.highValue;
        }

        // check whether range is valid:

        public final boolean isValidRange() {

            // other forms valid by definition

            if (!(this.low instanceof Integer))
                return true;
            if (!(this.high instanceof Integer))
                return true;

            // range otherwise

            return this.lowValue <= this.highValue;
        }

        // resolve values: -1 if error

        private int lookupValue(String name) {
            // An unknown name, a missing value, "$null" in any letter case or a non-number all
            // give -1, and so does a stored -1. resolve treats -1 as failure.
            ScriptEngine.ValueLookup lookup;

            // get value

            if ((lookup = this.context.lookupValue(null, name)) == null)
                return -1;
            String val;
            if ((val = lookup.getValue()) == null || val.equalsIgnoreCase("$null"))
                return -1;

            // resolve to integer

            try {
                return Integer.parseInt(val);
            } catch (Exception e) {
                return -1;
            }
        }

        // resolve if indirect

        public final boolean resolve() {

            // resolve symbolic values

            if (this.low instanceof String) {
                // The cached values are overwritten on every call, so a named bound follows its
                // current value.
                this.lowValue = this.lookupValue((String) this.low);
                if (this.lowValue == -1)
                    return false;
            }
            if (this.high instanceof String) {
                this.highValue = this.lookupValue((String) this.high);
                if (this.highValue == -1)
                    return false;
            }

            // check resolved range validity

            if (this.lowValue > this.highValue)
                return false;
            // Levels start at 1, so a range starting below 1, such as 0-3, never resolves and
            // never matches.
            if (this.lowValue < 1)
                return false;
            return true;
        }

        // clone into new context

        public final Item rebind(LevelSpec context) {
            return new RangeItem(context.context, this.low, this.high);
        }

        // match against level or other item

        public final int matchItem(int inLevel, Item cmpItem, IrcMessage result, int opMode) {

            // delayed resolve values

            if (!this.resolve())
                return 4;

            // against other item

            if (cmpItem != null) {
                if (cmpItem instanceof SingleItem)
                    return this.matchSingle((SingleItem) cmpItem, result, opMode);
                if (cmpItem instanceof RangeItem)
                    return this.matchRange((RangeItem) cmpItem, result, opMode);
                return 4;
            }

            // against level value

            int matchLevel = 4;
            // For example, with range 3-7, level 2 is below (1), 5 is within (5) and 9 is above
            // (2).
            boolean matched = inLevel >= this.lowValue && inLevel <= this.highValue;
            if (matched)
                matchLevel = 5;
            else if (inLevel < this.lowValue)
                matchLevel = 1;
            else
                matchLevel = 2;
            return LevelSpec.resultFor(matchLevel, opMode, matched);
        }

        // single item against range

        private int matchSingle(SingleItem single, IrcMessage result, int opMode) {
            int match = 4;
            int level = single.value;

            // compare with thresholds

            boolean matched = false;
            switch (single.mode) {

                // less than: match if range > item

                case 1:
                    // The input single stands for an interval. "v or lower" overlaps the range
                    // when low <= v, and "v or higher" when v <= high. So range 3-7 meets <=4 and
                    // >=6 but not >=8.
                    if (this.lowValue <= level) {
                        matched = true;
                        match = 5;
                    } else
                        match = 1;
                    break;

                // equal: match if item within range

                case 2:
                    if (level >= this.lowValue && level <= this.highValue) {
                        matched = true;
                        match = 5;
                    } else if (level < this.lowValue)
                        match = 1;
                    else
                        match = 2;
                    break;

                // more than: match if range < item

                case 3:
                    if (level <= this.highValue) {
                        matched = true;
                        match = 5;
                    } else
                        match = 2;
                    break;
            }
            if (matched && result != null)
                result.record(level);
            return LevelSpec.resultFor(match, opMode, matched);
        }

        // compare against a given range with sub-set rules

        private int matchRange(RangeItem range, IrcMessage result, int opMode) {
            // Overlap test that records one shared level. If the input spans this range its low is
            // recorded; otherwise the input's low or high that falls inside is. For example, this
            // 3-8 against 1-10 records 3, against 5-12 records 5, and against 1-4 records 4.
            int lLevel = range.lowValue;
            int hLevel = range.highValue;

            // this item lower and range item higher

            if (lLevel < this.lowValue && hLevel > this.highValue) {
                if (result != null)
                    result.record(this.lowValue);
                return LevelSpec.resultFor(5, opMode, true);
            }

            // range include this item's lower value

            else if (lLevel >= this.lowValue && lLevel <= this.highValue) {
                if (result != null)
                    result.record(lLevel);
                return LevelSpec.resultFor(5, opMode, true);
            }

            // range include this item's upper value

            else if (hLevel >= this.lowValue && hLevel <= this.highValue) {
                if (result != null)
                    result.record(hLevel);
                return LevelSpec.resultFor(5, opMode, true);
            }

            // no overlap: below or above this item

            if (hLevel < this.lowValue)
                return LevelSpec.resultFor(1, opMode, false);
            return LevelSpec.resultFor(2, opMode, false);
        }

        // implementation of Item interface

        public final int relate(Item relItem) {

            // resolve explicit value

            if (!(this.low instanceof Integer))
                return 1;
            if (!(this.high instanceof Integer))
                return 1;

            // range otherwise

            if (this.lowValue > this.highValue)
                return 1;

            // special case single item

            if (relItem instanceof SingleItem) {
                int r = this.matchSingle((SingleItem) relItem, null, 0);
                switch (r) {
                    case 2:
                        return ((SingleItem) relItem).mode == 2 ? 2 : 1;
                }
                return 1;
            }

            // special case range item

            else if (relItem instanceof RangeItem) {
                // A numeric range wholly inside this one is already covered (2). One that contains
                // this one replaces it (3). Ranges with named bounds are never merged.
                RangeItem ritem = (RangeItem) relItem;
                Object olow = ritem.low;
                Object ohigh = ritem.high;
                if (!(olow instanceof Integer))
                    return 1;
                if (!(ohigh instanceof Integer))
                    return 1;
                int lowValue = ((Integer) (olow)).intValue();
                int highValue = ((Integer) (ohigh)).intValue();
                if (lowValue > highValue)
                    return 1;

                // range item included in this item

                if (lowValue >= this.lowValue && highValue <= this.highValue)
                    return 2;

                // this item included in range item

                if (this.lowValue >= lowValue && this.highValue <= highValue)
                    return 3;

                // range item's low value in this item

                if (lowValue >= this.lowValue && lowValue <= this.highValue)
                    ritem.setLow(new Integer(this.highValue + 1));
                else
                // range item's high value in this item

                if (highValue >= this.lowValue && highValue <= this.highValue)
                    ritem.setHigh(new Integer(this.lowValue - 1));
                if (ritem.isPoint())
                    return 4;
                return 1;
            }

            // return complete mismatch

            return 1;
        }

        // split method: causes addition of singles or
        // ranges to buffer

        public final boolean splitInto(Vector buf, ScriptEngine context) {

            // resolve explicit value

            if (!(this.low instanceof Integer))
                return false;
            // Only a numeric range has a complement. 3-7 splits into <=2 and >=8, and 1-7 splits
            // into >=8 alone, since levels start at 1.
            if (!(this.high instanceof Integer))
                return false;

            // range otherwise

            if (this.lowValue > this.highValue)
                return false;

            // add singles on either side

            if (this.lowValue - 1 > 0)
                buf.addElement(new SingleItem(this.lowValue - 1, this.lowValue != 1 ? 1 : 2));
            buf.addElement(new SingleItem(this.highValue + 1, 3));
            return true;
        }

        // subtract method

        public final boolean subtract(Item remItem, Vector buf, ScriptEngine context) {
            // added true means this range was consumed and only the pieces added here remain;
            // false keeps it whole. Named or reversed ranges are always kept. For example, 3-8
            // minus <=5 gives 6-8, minus <=8 drops it, minus =5 gives 3-4 and 6-8, minus =3 gives
            // 4-8, and minus >=5 gives 3-4.
            boolean added = false;

            // resolve explicit value

            if (!(this.low instanceof Integer))
                added = false;
            else if (!(this.high instanceof Integer))
                added = false;

            // range otherwise

            else if (this.lowValue > this.highValue)
                added = false;

            // try subtract single item

            else if (remItem instanceof SingleItem) {
                int remLevel = ((SingleItem) remItem).value;

                // switch relation of item and single and
                // subtract value if in range

                switch (((SingleItem) remItem).mode) {

                    // single is lower than this range: remove up to
                    // have range higher than single item

                    case 1:
                        if (this.lowValue <= remLevel) {
                            added = true;
                            if (remLevel != this.highValue)
                                LevelSpec.addRange(context, buf, remLevel + 1, this.highValue);
                        }
                        break;

                    // single is within this item

                    case 2:
                        int lLevel = this.lowValue;
                        int hLevel = this.highValue;
                        if (remLevel >= this.lowValue && remLevel <= this.highValue) {
                            added = true;

                            // outer values: shrink the range

                            if (remLevel == lLevel || remLevel == hLevel) {

                                // exclude lower value

                                if (remLevel == lLevel)
                                    ++lLevel;

                                // exclude higher value

                                else if (remLevel == hLevel)
                                    --hLevel;

                                // add non-empty range

                                if (lLevel <= hLevel)
                                    LevelSpec.addRange(context, buf, lLevel, hLevel);
                            } else {

                                // add pre item range

                                LevelSpec.addRange(context, buf, lLevel, remLevel - 1);

                                // add post item range

                                LevelSpec.addRange(context, buf, remLevel + 1, hLevel);
                            }
                        }
                        break;

                    // single is higher than this range: remove down to
                    // have range lower than single item

                    case 3:
                        if (remLevel <= this.highValue) {
                            added = true;
                            if (remLevel != this.lowValue)
                                LevelSpec.addRange(context, buf, this.lowValue, remLevel - 1);
                        }
                        break;
                }
            }

            // try subtract another range

            else if (remItem instanceof RangeItem) {
                RangeItem range = (RangeItem) remItem;
                Object olow = range.low;
                Object ohigh = range.high;
                if (!(olow instanceof Integer))
                    added = false;
                else if (!(ohigh instanceof Integer))
                    added = false;
                else if (((Integer) olow).intValue() > ((Integer) ohigh).intValue())
                    added = false;
                else {
                    // 3-8 minus 4-6 gives =3 and 7-8. An identical range leaves added true with no
                    // pieces, so this item is dropped.
                    added = true;
                    int lowValue = ((Integer) (olow)).intValue();
                    int highValue = ((Integer) (ohigh)).intValue();

                    // exactly this item: drop it

                    if (lowValue == this.lowValue && highValue == this.highValue) {

                    }

                    // remove range inside this item

                    else if (lowValue >= this.lowValue && highValue <= this.highValue) {
                        if (lowValue > this.lowValue)
                            LevelSpec.addRange(context, buf, this.lowValue, lowValue - 1);
                        if (highValue < this.highValue)
                            LevelSpec.addRange(context, buf, highValue + 1, this.highValue);
                    }

                    // this item inside the range: drop it

                    else if (this.lowValue >= lowValue && this.highValue <= highValue)
                        added = true;

                    // range low value in this item

                    else if (lowValue >= this.lowValue && lowValue <= this.highValue) {
                        LevelSpec.addRange(context, buf, this.lowValue, lowValue - 1);
                    }

                    // range high value in this item

                    else if (highValue >= this.lowValue && highValue <= this.highValue) {
                        LevelSpec.addRange(context, buf, highValue + 1, this.highValue);
                    }
                }
            }

            // keep this item

            if (!added)
                buf.addElement(this);
            return true;
        }
    }

    // named item

    static final class NamedItem extends ModeItem implements Item {

        // context for value

        private ScriptEngine context;

        // referenced object

        public String name;

        // named: context, name

        public NamedItem(ScriptEngine context, String name, int mode) {
            super(mode);
            this.context = context;
            this.name = name;
        }

        // parse level value

        public final LevelSpec resolve() {

            // lookup value

            ScriptEngine.ValueLookup lookup;
            // The value is parsed as a spec of its own, with this item's mode as the default for a
            // lone value. So name "lim+" whose value is "5" means 5 or higher. A fresh spec is
            // built on every call.
            if ((lookup = this.context.lookupValue(null, this.name)) == null)
                return null;
            String val;
            if ((val = lookup.getValue()) == null || val.equalsIgnoreCase("$null"))
                return null;

            // create new item for parsed levels

            LevelSpec parsed = new LevelSpec(this.context, val, this.mode);
            if (!parsed.valid)
                return null;
            return parsed;
        }

        // clone into new context

        public final Item rebind(LevelSpec dstContext) {
            return new NamedItem(dstContext.context, this.name, this.mode);
        }

        // match against the resolved levels

        public final int matchItem(int inLevel, Item cmpItem, IrcMessage result, int opMode) {
            // Combines the resolved items like matchItems does, but returns 4 rather than false
            // when none decides. The caller's other items then settle the result.
            int match = 4;

            // resolve value

            LevelSpec resolved = this.resolve();
            if (resolved == null)
                return 4;

            // check wildcard

            if (resolved.isWildcard()) {
                if (result != null)
                    result.attachment = null;
                return LevelSpec.resultFor(5, opMode, true);
            }

            // resolve value list

            Vector ritems = resolved.items;

            // match with each

            for (int index = 0; index < ritems.size(); ++index) {
                Item ritem = (Item) ritems.elementAt(index);

                // nested named items are skipped

                if (ritem instanceof NamedItem)
                    continue;

                // check item against single value

                switch (ritem.matchItem(inLevel, cmpItem, result, opMode)) {
                    case 1:
                        match = 1;
                        break;

                    case 2:
                        return 2;

                    case 3:
                        return 3;
                }
            }

            // positive if positive

            return match;
        }

        // implement item interface

        public final int relate(Item relItem) {

            // same name with compatible mode: already included

            if (relItem instanceof NamedItem) {
                NamedItem nitem = (NamedItem) relItem;
                // The same name in any letter case is covered when the modes agree or either side
                // is exact.
                if (nitem.name.equalsIgnoreCase(this.name))
                    if (this.mode == nitem.mode || this.mode == 2 || nitem.mode == 2)
                        return 2;
                return 1;
            }

            // leave entry as it is

            return 1;
        }

        // cut entry

        public final boolean splitInto(Vector buf, ScriptEngine context) {
            // A name has no complement, so a wildcard spec stays unchanged when a name is
            // subtracted.
            return false;
        }

        // check for same name

        private boolean sameName(Item remItem) {
            if (remItem instanceof NamedItem) {
                NamedItem named = (NamedItem) remItem;
                return named.name.equalsIgnoreCase(this.name);
            }
            return false;
        }

        // keep unless same name

        public final boolean subtract(Item remItem, Vector buf, ScriptEngine context) {
            // Only the same name, in any letter case, removes a named item; its value is not
            // looked at.
            if (!this.sameName(remItem))
                buf.addElement(this);
            return true;
        }
    }

    // label item

    static final class LabelItem implements Item {

        // stored label string

        public String label;

        // create label item

        public LabelItem(String label) {
            this.label = label;
        }

        // check for valid group name

        public final boolean isDefined() {
            return ScriptFile.isValidGroupName(this.label);
        }

        // needs new context as no internals

        public final Item rebind(LevelSpec dstContext) {
            return new LabelItem(this.label);
        }

        // matching: only with matching group name

        public final int matchItem(int inLevel, Item cmpItem, IrcMessage result, int opMode) {

            // compare labels

            if (cmpItem instanceof LabelItem)
                return this.matchLabel((LabelItem) cmpItem, result, opMode);
            return 4;
        }

        // compare labels

        private int matchLabel(LabelItem other, IrcMessage result, int opMode) {
            String lhs = other.label;
            // Labels compare without regard to case and only against other labels. On a match,
            // result keeps the compared label.
            boolean matched = lhs.equalsIgnoreCase(this.label);

            if (matched && result != null)
                result.attachment = lhs;
            if (!matched)
                return 4;
            return LevelSpec.resultFor(5, opMode, true);
        }

        // have same group name

        private boolean sameLabel(Item relItem) {
            if (relItem instanceof LabelItem) {
                LabelItem info = (LabelItem) relItem;
                if (info.label.equalsIgnoreCase(this.label))
                    return true;
            }
            return false;
        }

        // relate items: only complete equality

        public final int relate(Item relItem) {
            if (this.sameLabel(relItem))
                return 2;
            return 1;
        }

        // cut in pieces to split range

        public final boolean splitInto(Vector buf, ScriptEngine context) {
            return false;
        }

        // subtract items

        public final boolean subtract(Item remItem, Vector buf, ScriptEngine context) {
            if (!this.sameLabel(remItem))
                buf.addElement(this);
            return true;
        }
    }

    // simple item with mode

    private final static class SingleItem extends ModeItem implements Item {

        // stored value

        public int value;

        // simple: value

        public SingleItem(int value, int mode) {
            super(mode);
            this.value = value;
        }

        // needs new context as no internals

        public final Item rebind(LevelSpec dstContext) {
            return new SingleItem(this.value, this.mode);
        }

        // matching: data, val

        public final int matchItem(int inLevel, Item cmpItem, IrcMessage result, int opMode) {

            // compare with level or other item

            if (cmpItem != null) {
                if (cmpItem instanceof SingleItem)
                    return this.matchSingle((SingleItem) cmpItem, result, opMode);
                if (cmpItem instanceof RangeItem)
                    return this.matchRange((RangeItem) cmpItem, result, opMode);
                return 4;
            }

            // match against level

            int matchLevel;
            boolean matched;

            matched = false;
            // For example, <=5 against level 7 is above (2), =5 against 3 is below (1), and >=5
            // against 7 matches.
            switch (this.mode) {
                case 1:
                    if (inLevel <= this.value) {
                        matched = true;
                        matchLevel = 5;
                    } else
                        matchLevel = 2;
                    break;
                case 2:
                    if (inLevel == this.value) {
                        matched = true;
                        matchLevel = 5;
                    } else if (inLevel < this.value)
                        matchLevel = 1;
                    else
                        matchLevel = 2;
                    break;
                case 3:
                    if (inLevel >= this.value) {
                        matched = true;
                        matchLevel = 5;
                    } else
                        matchLevel = 1;
                    break;
                default:
                    matchLevel = 4;
            }
            if (matched && result != null)
                result.record(inLevel);
            return LevelSpec.resultFor(matchLevel, opMode, matched);
        }

        // compare single with single

        private int matchSingle(SingleItem single, IrcMessage result, int opMode) {

            // matching operators

            int val = single.value;
            int mdl = single.mode;
            boolean oklt = false;
            // An exact single must lie in the input's interval. For an open single, the input's
            // value must lie in this one. Codes describe the input, so this =5 against input >=7
            // is "input above" (2).
            int result2 = 0;

            // this single is equal: compare against other's mode

            if (this.mode == 2) {
                switch (mdl) {
                    case 1:
                        oklt = this.value <= val;
                        result2 = oklt ? 5 : 1;
                        break;
                    case 2:
                        oklt = this.value == val;
                        result2 = oklt ? 5 : val < this.value ? 1 : 2;
                        break;
                    case 3:
                        oklt = this.value >= val;
                        result2 = oklt ? 5 : 2;
                        break;
                }
                if (oklt && result != null)
                    result.record(this.value);
            }

            // this single is equal or less

            else if (this.mode == 1) {
                oklt = val <= this.value;
                result2 = oklt ? 5 : 2;
                if (oklt && result != null)
                    result.record(val);
            }

            // this single is equal or higher

            else if (this.mode == 3) {
                oklt = val >= this.value;
                result2 = oklt ? 5 : 1;
                if (oklt && result != null)
                    result.record(val);
            }

            // get final result

            return LevelSpec.resultFor(result2, opMode, oklt);
        }

        // check if single is in range

        private int matchRange(RangeItem range, IrcMessage result, int opMode) {
            int lvalue = range.lowValue;
            int rvalue = range.highValue;

            // resolve

            return this.matchBounds(lvalue, rvalue, result, opMode);
        }

        // compare single to range in context

        private int matchBounds(int lvalue, int rvalue, IrcMessage result, int opMode) {

            // compare range with this single

            int result2 = 4;
            // For example, this =5 against range 6-9 is "input above" (2), and this >=5 against
            // 1-4 is "input below" (1).
            boolean oklt = false;
            switch (this.mode) {

                // less than

                case 1:
                    if (lvalue <= this.value) {
                        oklt = true;
                        result2 = 5;
                        break;
                    }
                    result2 = 2;
                    break;

                // within

                case 2:
                    if (this.value >= lvalue && this.value <= rvalue) {
                        oklt = true;
                        result2 = 5;
                        break;
                    }
                    if (this.value < lvalue)
                        result2 = 2;
                    else
                        result2 = 1;
                    break;

                // greater than

                case 3:
                    if (rvalue >= this.value) {
                        oklt = true;
                        result2 = 5;
                        break;
                    }
                    result2 = 1;
                    break;

            }

            // record value if matching

            if (oklt && result != null)
                result.record(this.value);

            // return result

            return LevelSpec.resultFor(result2, opMode, oklt);
        }

        // relate another item to this single

        public final int relate(Item relItem) {

            // single or range otherwise

            if (relItem instanceof SingleItem) {
                SingleItem single = (SingleItem) relItem;
                int level = single.value;
                int mode1 = single.mode;
                int mode2 = this.mode;
                switch (mode1) {

                    // is less than: compare against mode

                    case 1:
                        switch (mode2) {
                            case 1:
                                return level <= this.value ? 2 : 3;
                            case 3:
                                return level >= this.value - 1 ? 5 : 1;

                            case 2:
                                if (this.value <= level)
                                    return 3;
                                break;
                        }
                        return 1;

                    // is equal: compare against mode

                    case 2:
                        switch (mode2) {
                            case 3:
                                return level >= this.value ? 2 : 1;
                            case 1:
                                return level <= this.value ? 2 : 1;

                            case 2:
                                if (this.value == level)
                                    return 2;
                                return 1;
                        }
                        return 1;

                    // greater or equal: compare against mode

                    case 3:
                        switch (mode2) {
                            case 3:
                                return level >= this.value ? 2 : 3;
                            case 1:
                                return level <= this.value + 1 ? 5 : 1;

                            case 2:
                                if (this.value >= level)
                                    return 3;
                                break;
                        }
                        return 1;
                }
            }

            // split range for range relation...

            else if (relItem instanceof RangeItem) {
                RangeItem range = (RangeItem) relItem;
                Object olow = range.low;
                Object ohigh = range.high;

                // must be numeric range

                if (!(olow instanceof Integer))
                    return 1;
                if (!(ohigh instanceof Integer))
                    return 1;

                // valid range

                int lowValue = ((Integer) (olow)).intValue();
                int highValue = ((Integer) (ohigh)).intValue();
                if (lowValue > highValue)
                    return 1;

                // relate against only mode

                switch (this.mode) {

                    // single level is less than: split if within range

                    case 1:

                        // range completely less than

                        if (highValue <= this.value)
                            return 2;

                        // range overlaps: raise range start above level

                        if (lowValue <= this.value) {
                            // Narrows the range being added to the part above this single. For
                            // example, an existing <=5 turns an added 3-9 into 6-9, and a range
                            // left with one value is reported as 4.
                            range.setLow(new Integer(this.value + 1));
                            if (range.isPoint())
                                return 4;
                        }
                        break;

                    // single level is equal: point value included

                    case 2:
                        if (this.value >= lowValue && this.value <= highValue)
                            return 3;
                        break;

                    // single level is higher: split if within range

                    case 3:

                        // range completely greater than

                        if (lowValue >= this.value)
                            return 2;

                        // range overlaps: lower range end below level

                        if (highValue >= this.value) {
                            // For example, an existing >=7 turns an added 3-9 into 3-6.
                            range.setHigh(new Integer(this.value - 1));
                            if (range.isPoint())
                                return 4;
                        }
                        break;
                }
            }

            // no match by default

            return 1;
        }

        // split into the complement of this single

        public final boolean splitInto(Vector buf, ScriptEngine context) {

            // split in way depending on mode

            switch (this.mode) {
                // single is less than: all greater than single

                case 1:
                    // <=5 leaves >=6.
                    buf.addElement(new SingleItem(this.value + 1, 3));
                    break;

                // single is equal: two pieces around value

                case 2:

                    // values below the single, if any

                    if (this.value > 1) {
                        // =5 leaves 1-4 and >=6, =2 leaves =1 and >=3, and =1 leaves only >=2.
                        if (this.value == 2)
                            buf.addElement(new SingleItem(1, 2));
                        else
                            buf.addElement(new RangeItem(context, 1, this.value - 1));
                    }
                    buf.addElement(new SingleItem(this.value + 1, 3));
                    break;

                // single is greater than: all less than single

                case 3:
                    // >=1 holds every level, so nothing is left. >=2 leaves =1, and >=5 leaves
                    // <=4.
                    if (this.value <= 1)
                        return true;

                    // all values below the single

                    if (this.value == 2)
                        buf.addElement(new SingleItem(1, 2));
                    else
                        buf.addElement(new SingleItem(this.value - 1, 1));
                    break;

                default:
                    return true;
            }
            return true;
        }

        // subtract method

        public final boolean subtract(Item remItem, Vector buf, ScriptEngine context) {
            // added true means this item was consumed and replaced by the pieces it adds; false
            // keeps it unchanged.
            boolean added = false;

            // try subtract single item

            if (remItem instanceof SingleItem) {
                SingleItem single = (SingleItem) remItem;
                int remValue = single.value;
                int remMode = single.mode;
                switch (remMode) {
                    // single is lower. subtract and adapt mode

                    case 1:
                        switch (this.mode) {

                            // equal mode

                            case 2:
                                if (remValue < this.value)
                                    added = false;
                                else
                                    added = true;
                                break;

                            // greater-than mode: keep values above

                            case 3:
                                added = true;
                                // >=3 minus <=5 keeps >=6. >=7 minus <=5 keeps >=7.
                                remValue = Math.max(remValue + 1, this.value);
                                buf.addElement(new SingleItem(remValue, 3));
                                break;

                            // lower-than mode: keep single range

                            case 1:
                                added = true;
                                // <=7 minus <=3 keeps 4-7. Nothing is kept when the removed part
                                // reaches this value.
                                if (this.value > remValue)
                                    LevelSpec.addRange(context, buf, remValue + 1, this.value);
                                break;
                        }
                        break;

                    // single item is equal

                    case 2:
                        switch (this.mode) {

                            // equal mode: match only if same

                            case 2:
                                if (this.value == remValue)
                                    added = true;
                                break;

                            // greater-than mode: keep range below and values above

                            case 3:
                                if (remValue < this.value)
                                    added = false;
                                else {
                                    added = true;
                                    // >=3 minus =5 keeps 3-4 and >=6. Minus =3 keeps only >=4,
                                    // since the range part is empty.
                                    LevelSpec.addRange(context, buf, this.value, remValue - 1);
                                    buf.addElement(new SingleItem(remValue + 1, 3));
                                }
                                break;

                            // less-than mode: keep values around the removed one

                            case 1:
                                if (remValue > this.value)
                                    added = false;
                                else if (remValue == this.value) {
                                    // <=1 minus =1 leaves nothing, <=2 minus =2 leaves =1, and <=7
                                    // minus =7 leaves <=6.
                                    added = true;

                                    // nothing left below 1

                                    if (this.value == 1)
                                        return added;

                                    // keep values below

                                    if (this.value == 2)
                                        buf.addElement(new SingleItem(1, 2));
                                    else
                                        buf.addElement(new SingleItem(this.value - 1, 1));
                                } else {
                                    added = true;
                                    // <=7 minus =3 keeps 1-2 and 4-7. Minus =1 keeps 2-7.
                                    if (remValue == 1)
                                        LevelSpec.addRange(context, buf, remValue + 1, this.value);
                                    else {
                                        LevelSpec.addRange(context, buf, 1, remValue - 1);
                                        LevelSpec.addRange(context, buf, remValue + 1, this.value);
                                    }
                                }
                                break;
                        }
                        break;

                    // single item is higher

                    case 3:
                        switch (this.mode) {

                            // less-than mode: keep values below

                            case 1:
                                added = true;
                                // <=7 minus >=5 keeps <=4. <=3 minus >=5 keeps <=3.
                                remValue = Math.min(remValue - 1, this.value);
                                if (remValue >= 1)
                                    buf.addElement(new SingleItem(remValue, 1));
                                break;

                            // equal mode

                            case 2:
                                if (remValue > this.value)
                                    added = false;
                                else
                                    added = true;
                                break;

                            // greater-than mode: keep range below removed values

                            case 3:
                                added = true;
                                // >=3 minus >=5 keeps 3-4. When this starts at or above the
                                // removed bound, nothing is left.
                                if (this.value >= remValue)
                                    break;
                                LevelSpec.addRange(context, buf, this.value, remValue - 1);
                                break;
                        }
                        break;
                }
            }

            // try subtract a range

            else if (remItem instanceof RangeItem) {
                RangeItem range = (RangeItem) remItem;
                Object olow = range.low;
                Object ohigh = range.high;
                if (!(olow instanceof Integer) || !(ohigh instanceof Integer))
                    added = false;
                else {
                    int lowValue = ((Integer) (olow)).intValue();
                    int highValue = ((Integer) (ohigh)).intValue();

                    // invalid range

                    if (lowValue > highValue)
                        added = false;
                    else
                        switch (this.mode) {
                            // equal mode

                            case 2:
                                if (this.value < lowValue || this.value > highValue)
                                    added = false;
                                else
                                    added = true;
                                break;

                            // greater-than mode

                            case 3:
                                if (highValue < this.value)
                                    added = false;
                                else {
                                    added = true;
                                    // >=3 minus 5-8 keeps 3-4 and >=9. When the range starts at or
                                    // below this value, only >=9 is left.
                                    LevelSpec.addRange(context, buf, this.value, lowValue - 1);
                                    buf.addElement(new SingleItem(highValue + 1, 3));
                                }
                                break;

                            // lesser-than mode

                            case 1:
                                if (lowValue > this.value)
                                    added = false;
                                else {
                                    added = true;

                                    // keep the parts below and above the range

                                    if (lowValue == 2)
                                        buf.addElement(new SingleItem(1, 2));
                                    else if (lowValue != 1)
                                        buf.addElement(new SingleItem(lowValue - 1, 1));
                                    LevelSpec.addRange(context, buf, highValue + 1, this.value);
                                }
                                break;
                        }
                }
            }

            // keep this item

            if (!added)
                buf.addElement(this);
            return true;
        }
    }
}

// EOF
