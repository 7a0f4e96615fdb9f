package app.util;

import app.Log;
import app.lang.Lang;
import app.net.XmlParser;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements various functions for strings, times, URLs ...
 */
public final class StringUtil
{
    /** Conversion factors for the different time units. */
    private static int unitFactors[] = {1000, 60, 60, 24, 365};

    /** Suffixes used for the different time units. */
    private static String shortSuffixes[] = {"ms", "s", "m", "h", "d"};
    /**
     * The arrays shortSuffixes, abbreviatedUnits and unitNames run parallel to unitFactors: index
     * 0 is milliseconds, then seconds, minutes, hours and days. unitFactors[i] is how many of unit
     * i make one of the next unit, so the running product gives milliseconds per unit. The last
     * factor, 365, caps the search for the largest unit at days.
     */
    private static String abbreviatedUnits[] = {"msec", "sec", "min",
                                                "hrs", "days"};
    /**
     * These are key fragments: unitName() prefixes "base." and may append "Short" before the
     * localized lookup.
     */
    private static String unitNames[] = {"ms", "sec", "min", "hour", "day"};

    /**
     * Converts the given byte to a two character hexadecimal string in
     * uppercase.
     *
     * @param b  the byte
     *
     * @return a two character string
     */
    public static String toHex(byte b)
    {
        return toHex(b, true);
    }

    /**
     * Converts the given byte to a two character hexadecimal string.
     *
     * @param b        the byte
     * @param toUpper  true for uppercase characters, false for lowercase
     *
     * @return a two character string
     */
    private static String toHex(byte b, boolean toUpper)
    {
        char chars[] = new char[2];
        String s = toUpper ? "0123456789ABCDEF" : "0123456789abcdef";
        // The shift keeps the sign of a negative byte, so the mask is needed to pick the high
        // nibble. (byte)0xA5 is -91, -91 >> 4 is -6, and -6 & 0xF is 10, giving 'A'; the low
        // nibble 5 gives '5'.
        chars[0] = s.charAt((b >> 4) & 0xF);
        chars[1] = s.charAt(b & 0xF);
        return new String(chars);
    }

    /**
     * Converts the given byte to a two character hexadecimal uppercase string
     * and writes it to the char array.
     *
     * @param b      the byte
     * @param chars  the output array
     * @param index  the array index to start writing at, which must be at
     *               least zero and at most chars.length - 2
     */
    public static void writeHex(byte b, char chars[], int index)
    {
        writeHex(b, chars, index, true);
    }

    /**
     * Converts the given byte to a two character hexadecimal string and
     * writes it to the char array.
     *
     * @param b        the byte
     * @param chars    the output array
     * @param index    the array index to start writing at, which must be at
     *                 least zero and at most chars.length - 2
     * @param toUpper  true for uppercase characters, false for lowercase
     */
    private static void writeHex(byte b, char chars[], int index, boolean toUpper)
    {
        String s = toUpper ? "0123456789ABCDEF" : "0123456789abcdef";
        // This writes chars[index] and chars[index + 1]. If index is chars.length - 1, the second
        // write throws after the first has already changed the array.
        chars[index] = s.charAt((b >> 4) & 0xF);
        chars[index + 1] = s.charAt(b & 0xF);
    }

    /**
     * Creates a string containing the hexadecimal representation of each byte.
     * The byte with the lowest index is the first byte in the output string.
     *
     * @param data     the input data
     * @param toUpper  true for uppercase characters, false for lowercase
     *
     * @return the hexadecimal representation of the data, or null if "data" is
     *      null
     */
    public static String toHex(byte data[], boolean toUpper)
    {
        if(data == null)
            return null;
        // Each byte gives two characters, lowest index first; an empty array yields the empty
        // string.
        String s = toUpper ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < data.length; i++)
        {
            byte b = data[i];
            buf.append(s.charAt((b >> 4) & 0xF));
            buf.append(s.charAt(b & 0xF));
        }
        return buf.toString();
    }

    /**
     * Converts a color to a RGB value, in the order red-green-blue, each value
     * is one byte. The format used for each byte is two character hexadecimal
     * uppercase string.
     *
     * @param c  the color
     *
     * @return the RGB value
     */
    public static String toHex(Color c)
    {
        return toHex(c, true);
    }

    /**
     * Converts a color to a RGB value, in the order red-green-blue, each value
     * is one byte. The format used for each byte is two character hexadecimal
     * string.
     *
     * @param c        the color
     * @param toUpper  true for uppercase characters, false for lowercase
     *
     * @return a six character hexadecimal string, or null if "c" is null
     */
    private static String toHex(Color c, boolean toUpper)
    {
        if(c == null)
            return null;
        // Color components are 0..255. Casting to byte makes values above 127 negative, which
        // toHex(byte, boolean) masks back, so 200 still becomes "C8".
        return toHex((byte)c.getRed(), toUpper) +
               toHex((byte)c.getGreen(), toUpper) +
               toHex((byte)c.getBlue(), toUpper);
    }

    /**
     * Escapes the given string so it can be used inside XML.
     *
     * @param str  the original string
     *
     * @return the escaped string
     */
    public static String escapeXml(String str)
    {
        if(str == null)
            return null;
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            // All five predefined XML entities are produced, so the result can be used in element
            // text and in single- or double-quoted attribute values.
            switch(c)
            {
            case '\'':  buf.append("&apos;"); break;
            case '"': buf.append("&quot;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '&': buf.append("&amp;"); break;
            default:
                // Characters that XML does not allow are not copied; they are replaced by whatever
                // XmlParser.illegalCharEntity() returns.
                if(XmlParser.isChar(c))
                    buf.append(c);
                else
                    buf.append(XmlParser.illegalCharEntity(c));
                break;
            } // switch
        } // for
        return buf.toString();
    }

    /**
     * Writes a specified number of spaces to the PrintWriter. No newline is
     * printed.
     *
     * @param out        the writer
     * @param numSpaces  the number of spaces to print
     */
    public static void writeIndent(PrintWriter out, int numSpaces)
    {
        // numSpaces must not be negative, because new char[] throws NegativeArraySizeException for
        // it. Zero prints nothing.
        char spaces[] = new char[numSpaces];
        Arrays.fill(spaces, ' ');
        out.print(spaces);
    }

    /**
     * Performs URLDecoding of a string. In contrast to the method
     * java.net.URLDecoder.decode(), in this method the character '+' will
     * *not* be converted to a space.
     *
     * @param str  the URL encoded string
     *
     * @return the decoded string
     */
    public static String urlDecode(String str)
    {
        if(str == null)
            return null;
        int i = 0;
        StringBuffer buf = null;
        int last = 0;
        // Only '%' is special; '+' and all other characters are copied as they are. buf stays null
        // until the first sequence decodes, so an input without any is returned as the same
        // instance.
        while((i = str.indexOf('%', i)) != -1)
        {
            try
            {
                // Each "%XY" becomes one char with value 0xXY, so "%41" gives 'A'. Multi-byte
                // sequences such as "%C3%A4" become two separate chars. Fewer than two characters
                // after '%', or non-hex digits, throw, and the catch below leaves that '%' as
                // literal text.
                char c = (char)
                    Integer.parseInt(str.substring(i + 1, i + 3), 16);
                if(buf == null)
                    buf = new StringBuffer();
                if(i > last)
                    buf.append(str.substring(last, i));
                buf.append(c);
                last = i = i + 3;
            }
            catch(Exception e)
            {
                if(Log.verbose)
                    e.printStackTrace();
                // Only the '%' is skipped, so the following characters are still scanned; they are
                // copied later from last.
                i++;
            }
            if(i >= str.length())
                break;
        }
        if(buf == null)
            return str;
        if(last < str.length())
            buf.append(str.substring(last));
        return buf.toString();
    }

    /**
     * Formats a number to a decimal string.
     *
     * @param num        the number
     * @param minDigits  the minimum number of digits after the period
     * @param maxDigits  the maximum number of digits after the period
     *
     * @return the string representation of the number
     */
    private static String formatDecimal(double num, int minDigits, int maxDigits)
    {
        // NaN and infinities have no digits to pad or cut, so they are returned as
        // Double.toString() spells them.
        if(Double.isInfinite(num) || Double.isNaN(num))
            return Double.toString(num);
        // This works on the text of Double.toString(), which may use scientific notation such as
        // "1.2345678E-5". The digits after the period end at the first non-digit.
        StringBuffer buf = new StringBuffer(Double.toString(num));
        int periodPos = -1;
        for(int i = 0; i < buf.length(); i++)
        {
            if(buf.charAt(i) == '.')
            {
                periodPos = i;
                break;
            }
        }
        if(periodPos == -1)
        {
            // there is no period, but as we need one, we add it:
            if(minDigits <= 0)
                return buf.toString();
            int offset = 0;
            // skip the leading digits:
            while((offset < buf.length()) &&
                  (buf.charAt(offset) >= '0') &&
                  (buf.charAt(offset) <= '9'))
            {
                offset++;
            } // while
            buf.insert(offset, '.');
            offset++;
            for(int i = 0; i < minDigits; i++)
                buf.insert(offset, '0');
            return buf.toString();
        }
        // now count the number of digits after the period:
        int startPos = periodPos;
        int offset = startPos + 1;
        while((offset < buf.length()) &&
              (buf.charAt(offset) >= '0') &&
              (buf.charAt(offset) <= '9'))
        {
            offset++;
        }
        int num_digits = offset - startPos - 1;
        // Excess digits are cut off, not rounded: 1.23456 with maxDigits 3 gives "1.234".
        if(num_digits > maxDigits)
        {
            // we have too many digits! so we remove the excess digits:
            int excess = num_digits - maxDigits;
            // Everything after the kept digits is shifted left by excess, so an exponent survives.
            // "1.2345678E-5" with maxDigits 3 has 7 digits and excess 4, and "E-5" moves up to
            // give "1.234E-5".
            for(int i = offset - excess; i < (buf.length() - excess); i++)
            {
                buf.setCharAt(i, buf.charAt(i + excess));
            }
            buf.setLength(buf.length() - excess);
            return buf.toString();
        }
        else if(num_digits < minDigits)
        {
            // too little digits! so we add some '0's:
            int numMissing = minDigits - num_digits;
            // The zeros go directly after the last digit, before any exponent, so 1.5 with
            // minDigits 3 becomes "1.500".
            for(int i = 0; i < numMissing; i++)
                buf.insert(offset, '0');
            return buf.toString();
        }
        else
            return buf.toString(); // done, everything is ok
    }

    /**
     * Converts a size to a string and inserts the unit afterwards.
     *
     * @param bytes  the size, in byte
     *
     * @return the string containing a value inclusive the unit
     */
    public static String formatSize(long bytes)
    {
        if(bytes < 0)
        {
            // this indicates an unknown size:
            return Lang.getStringOrEmpty("base.unknownSize");
        }
        String num, unit;
        // Units step by 1024, and each branch after bytes prints exactly three decimals. For
        // example, 1536 bytes gives "1.500" followed by the localized kilobyte name.
        if(bytes < 1024)
        {
            num = Long.toString(bytes);
            unit = "base.bytes";
        }
        else if(bytes < 1024 * 1024)
        {
            num = formatDecimal((double)bytes / 1024, 3, 3);
            unit = "base.kbytes";
        }
        else if(bytes < 1024 * 1024 * 1024)
        {
            num = formatDecimal((double)bytes / 1024 / 1024, 3, 3);
            unit = "base.mbytes";
        }
        else if(bytes < 1024L * 1024 * 1024 * 1024)
        {
            num = formatDecimal((double)bytes / 1024 / 1024 / 1024, 3, 3);
            unit = "base.gbytes";
        }
        else
        {
            // Terabytes is the largest unit, so very large sizes give values of 1024 and above.
            num = formatDecimal((double)bytes / 1024 / 1024 / 1024 / 1024,
                                3, 3);
            unit = "base.tbytes";
        }
        return num + " " + Lang.getStringOrEmpty(unit);
    }

    /**
     * Formats a number of milliseconds to a string, containing a
     * human-readable value and units.
     *
     * @param msecs  the number of milliseconds
     *
     * @return the number of milliseconds, formatted
     */
    public static String formatDuration(long msecs)
    {
        return formatDuration(msecs, 0);
    }

    /**
     * Returns the name of a time unit.
     *
     * @param unit         the number of the unit (0..4)
     * @param abbreviated  whether you want the built-in abbreviated name
     *                     instead of the localized one
     * @param singular     whether you want the short form of the name
     *
     * @return the name of the unit
     */
    private static String unitName(int unit, boolean abbreviated,
                                   boolean singular)
    {
        // singular selects the short form. With abbreviated set that is "s" rather than "sec";
        // otherwise it is the "...Short" key.
        if(abbreviated)
            return singular ? shortSuffixes[unit] : abbreviatedUnits[unit];
        else
            return Lang.getStringOrEmpty(
                "base." + (singular ? unitNames[unit] + "Short" : unitNames[unit]));
    }

    /**
     * Formats a number of milliseconds to a string, containing a
     * human-readable value and units.
     *
     * @param time      the time, in milliseconds
     * @param fmtflags  the format flags
     *
     * @return the formatted time
     */
    public static String formatDuration(long time, int fmtflags)
    {
        // Negative durations are rejected; flag 0x10 makes the result null instead of the
        // localized invalid-time text.
        if(time < 0)
        {
            if((fmtflags & 0x10) == 0x10)
                return null;
            else
                return Lang.getStringOrEmpty("base.invalidTime");
        }
        StringBuffer buf = new StringBuffer();

        int maxUnit = unitFactors.length - 1;
        long factor = 1;
        // This finds the largest unit with at least one whole unit in time, and factor ends one
        // step above it. For 90061000 ms (1 day, 1 hour, 1 minute, 1 second) no product up to
        // 86400000 exceeds it. The loop stops at 31536000000 with maxUnit 4, and the first
        // division below brings factor back to 86400000. Times of 365 days or more also stay at
        // days.
        for(int i = 0; i < unitFactors.length; i++)
        {
            factor *= unitFactors[i];
            if(time < factor)
            {
                maxUnit = i;
                break;
            }
        } // for

        // 0x01 selects short unit names, 0x08 built-in abbreviations instead of localized names,
        // 0x20 no space between number and unit, and 0x80 also prints units whose count is zero.
        // 0x02, 0x04 and 0x40 are read inside the loop.
        boolean singular = (fmtflags & 0x01) == 0x01;
        boolean abbreviated = (fmtflags & 0x08) == 0x08;
        boolean spaces  = (fmtflags & 0x20) != 0x20;
        boolean zeroMinutes = (fmtflags & 0x80) == 0x80;

        // start at the highest unit and for each unit, determine the number
        // of that units that fit into time and display them:

        long remainder = time;
        boolean firstItem = true;
        int currentUnit = maxUnit;
        while(currentUnit >= 0)
        {
            // factor becomes the length of currentUnit in milliseconds before it is used below.
            factor /= unitFactors[currentUnit];

            // With flag 0x40, once the loop reaches minutes or below, the whole remainder is
            // printed as rounded minutes and the loop ends. factor is first scaled up to 60000,
            // from 1 at the milliseconds step or from 1000 at the seconds step. So 45000 ms alone
            // gives 1 minute.
            if(currentUnit <= 2 && (fmtflags & 0x40) == 0x40)
            {
                // the rest is expressed in minutes:
                if(!firstItem)
                    buf.append(' ');
                switch(currentUnit)
                {
                case 0:
                    factor *= unitFactors[0] * unitFactors[1];
                    break;
                case 1:
                    factor *= unitFactors[1];
                    break;
                default:
                    break;
                } // switch
                buf.append((int)Math.round((double)remainder / factor));
                if(spaces)
                    buf.append(' ');
                buf.append(unitName(2, abbreviated, singular));
                break;
            }

            // Without flag 0x04, milliseconds are never printed as such. 1500 ms alone gives 2
            // seconds by rounding, and after larger units the leftover milliseconds are dropped.
            if(currentUnit == 0 && (fmtflags & 0x04) != 0x04)
            {
                // milliseconds are shown as rounded seconds, and only if
                // nothing else was shown:
                if(firstItem)
                {
                    buf.append((int)Math.round((double)remainder / unitFactors[0]));
                    if(spaces)
                        buf.append(' ');
                    buf.append(unitName(1, abbreviated, singular));
                }
                break;
            }

            // The default mode prints every nonzero unit from largest down. A zero count is
            // printed only with flag 0x80, or as 0 milliseconds when time is 0 and flag 0x04 is
            // set. With flags 0x29, 90061000 ms gives "1d 1h 1m 1s".
            if((fmtflags & 0x02) != 0x02)
            {
                int value = (int)(remainder / factor);
                if((value != 0) || (currentUnit <= 0 && firstItem) || zeroMinutes)
                {
                    if(!firstItem)
                        buf.append(' ');
                    else
                        firstItem = false;
                    buf.append(value);
                    if(spaces)
                        buf.append(' ');
                    buf.append(unitName(currentUnit, abbreviated, singular));

                    // value * factor is computed in long, since factor is long.
                    remainder -= value * factor;
                }
                currentUnit--;
                continue;
            }

            // only the most significant unit is shown, rounded:
            if(!firstItem)
                buf.append(' ');
            buf.append((int)Math.round((double)remainder / factor));
            if(spaces)
                buf.append(' ');
            buf.append(unitName(currentUnit, abbreviated, singular));
            break;
        }
        return buf.toString();
    }

    /**
     * Formats a number of milliseconds to a string using the common notation
     * "hours:minutes:seconds".
     *
     * @param secs       the time, in milliseconds
     * @param keepZeros  whether to pad the parts with a leading zero
     *
     * @return the formatted time
     */
    public static String formatClock(long secs, boolean keepZeros)
    {
        // secs holds milliseconds, rounded to whole seconds first. So 3725400 gives 3725 s,
        // printed as "1:2:5", or "01:02:05" with keepZeros. Hours are not wrapped at 24.
        int isecs = (int)Math.round((double)secs / 1000);
        int minutes = isecs / 60;
        isecs -= minutes * 60;
        int hours = minutes / 60;
        minutes -= hours * 60;

        boolean firstItem = true;
        StringBuffer buf = new StringBuffer();
        if(hours > 0)
        {
            firstItem = false;
            if(keepZeros && (hours < 10))
                buf.append('0');
            buf.append(hours);
            buf.append(':');
        }
        // Minutes are printed when nonzero or whenever hours were, so exactly one hour gives
        // "1:0:0".
        if((!firstItem) || (minutes > 0))
        {
            if(keepZeros && (minutes < 10))
                buf.append('0');
            buf.append(minutes);
            buf.append(':');
        }
        if(keepZeros && (isecs < 10))
            buf.append('0');
        buf.append(isecs);
        return buf.toString();
    }

    /**
     * Converts an IP address to its numerical form.
     *
     * @param addr  the address to convert
     *
     * @return the converted address
     */
    public static long toLong(InetAddress addr)
    {
        byte b[] = addr.getAddress();
        long ret = 0;
        for(int i = 0; i < b.length; i++)
            ret |= (long)(b[i] & 0xff) << (8 * (b.length - 1 - i));
        return ret;
    }

    /**
     * Formats a numerical IP address to IPv4 notation "127.0.0.1".
     *
     * @param addr  the numerical address to format
     *
     * @return the formatted address
     */
    public static String formatIp(long addr)
    {
        return formatIp(addr, 0);
    }

    /**
     * Formats a numerical IP address to IPv4 notation "127.0.0.1", or, if it
     * does not fit into 32 bits or the flags are 2, to eight colon-separated
     * decimal bytes.
     *
     * @param addr   the numerical address to format
     * @param flags  the format flags
     *
     * @return the formatted address
     */
    private static String formatIp(long addr, int flags)
    {
        // A value that needs more than 32 bits, or flags 2, is printed as eight decimal bytes from
        // most to least significant, e.g. "1:2:3:4:5:6:7:8". Otherwise only the low four bytes are
        // used.
        if((flags == 2) || ((addr & 0xffffffff00000000L) != 0))
        {
            StringBuffer buffer = new StringBuffer();
            for(int i = 7; i >= 0; i--)
            {
                buffer.append(Long.toString((addr >> (i * 8)) & 0xff));
                if(i != 0)
                    buffer.append(':');
            }
            return buffer.toString();
        }
        else
        {
            int a = (int)((addr >> 24) & 0xff);
            int b = (int)((addr >> 16) & 0xff);
            int c = (int)((addr >> 8) & 0xff);
            int d = (int)(addr & 0xff);
            return "" + a + "." + b + "." + c + "." + d;
        }
    }

    /**
     * Parses a string containing a term like "e" or "PI" and converts it to
     * a value.
     *
     * @param term  the term to parse
     *
     * @return the value, or null if the term was not recognized as a constant
     */
    private static Double parseConstant(String term)
    {
        if(term == null)
            return null;
        if(term.equalsIgnoreCase("e"))
            return new Double(Math.E);
        if(term.equalsIgnoreCase("pi"))
            return new Double(Math.PI);
        return null;
    }

    /**
     * Applies a unary function on a value and returns the result.
     *
     * @param x     the value
     * @param func  the function name
     *
     * @return the result, or null if the function was not recognized
     */
    private static Double applyUnaryFunction(double x, String func)
    {
        if(func == null)
            return null;
        double result = 0;
        // Names match in any case. log is the natural logarithm, sqr squares and sqrt takes the
        // square root. round yields a long that is widened back to double.
        if(func.equalsIgnoreCase("abs"))
            result = Math.abs(x);
        else if(func.equalsIgnoreCase("acos"))
            result = Math.acos(x);
        else if(func.equalsIgnoreCase("asin"))
            result = Math.asin(x);
        else if(func.equalsIgnoreCase("atan"))
            result = Math.atan(x);
        else if(func.equalsIgnoreCase("ceil"))
            result = Math.ceil(x);
        else if(func.equalsIgnoreCase("cos"))
            result = Math.cos(x);
        else if(func.equalsIgnoreCase("exp"))
            result = Math.exp(x);
        else if(func.equalsIgnoreCase("floor"))
            result = Math.floor(x);
        else if(func.equalsIgnoreCase("log"))
            result = Math.log(x);
        else if(func.equalsIgnoreCase("rint"))
            result = Math.rint(x);
        else if(func.equalsIgnoreCase("round"))
            result = Math.round(x);
        else if(func.equalsIgnoreCase("sin"))
            result = Math.sin(x);
        else if(func.equalsIgnoreCase("sqr"))
            result = x * x;
        else if(func.equalsIgnoreCase("sqrt"))
            result = Math.sqrt(x);
        else if(func.equalsIgnoreCase("tan"))
            result = Math.tan(x);
        else
            return null;
        return new Double(result);
    }

    /**
     * Applies a binary operator on two values and returns the result.
     *
     * @param a   the first value
     * @param b   the second value
     * @param op  the operator
     *
     * @return the result, or null if the operator was not recognized
     */
    private static Double applyBinaryOperator(double a, double b, String op)
    {
        if(op == null)
            return null;
        double result = 0;
        // Division follows double arithmetic, so dividing by zero gives an infinity or NaN instead
        // of throwing.
        if(op.equalsIgnoreCase("+"))
            result = a + b;
        else if(op.equalsIgnoreCase("-"))
            result = a - b;
        else if(op.equalsIgnoreCase("*"))
            result = a * b;
        else if(op.equalsIgnoreCase("/"))
            result = a / b;
        else if(op.equalsIgnoreCase("max"))
            result = Math.max(a, b);
        else if(op.equalsIgnoreCase("min"))
            result = Math.min(a, b);
        else if(op.equalsIgnoreCase("pow"))
            result = Math.pow(a, b);
        else
            return null;
        return new Double(result);
    }

    /**
     * Evaluates a string with a simple mathematic formula in the reverse
     * Polish notation.
     *
     * @param term  the term, an arithmetic expression in reverse Polish
     *              notation
     * @param ctx   an optional context
     *
     * @return the result
     */
    public static Double evaluateRpn(String term, MutableString ctx)
    {
        // The error is cleared before anything else, so a reused context never shows a previous
        // failure.
        if(ctx != null)
            ctx.clear(); // set error to null
        if(term == null)
            return null;
        Stack stack = new Stack();
        int parserPos = 0;
        int termLen = term.length();

        while(true)
        {
            // skip spaces:
            while((parserPos < termLen) && (term.charAt(parserPos) == ' '))
                parserPos++;

            // check whether term ended:
            if(parserPos == termLen)
            {
                // Only the top value is returned, and any values left beneath it are ignored, so
                // "1 2" yields 2. An empty or all-space term yields null without an error.
                if(stack.isEmpty())
                    return null;
                return (Double)stack.pop(); // one result value should remain
            }
            // get a term delimited with spaces:
            int end = parserPos;
            while((end < termLen) && (term.charAt(end) != ' '))
                end++;
            String strValue = term.substring(parserPos, end);
            // try to parse a double value from the string:
            try
            {
                // Double's string constructor also accepts forms such as "1e3", "NaN" and
                // "Infinity", so those are taken as numbers.
                stack.push(new Double(strValue));
                parserPos = end;
                continue; // skip the rest of the loop body
            }
            catch(Exception e)
            {
                // no numerical value; check for constant, function or operator
            }
            try
            {
                // is a named constant?
                Double constantValue = parseConstant(strValue);
                if(constantValue != null)
                {
                    stack.push(constantValue);
                    parserPos = end;
                    continue; // skip the rest of the loop body
                }
                if(stack.isEmpty())
                {
                    // we have a function or operator, but no value, so we
                    // cannot compute anything
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.stackUnderflow");
                    return null;
                }
                // it could be an unary function:
                Double inputValue = (Double)stack.pop();
                Double result = null;
                // dup is checked before the unary functions so the popped value can be pushed back
                // twice.
                if(strValue.equalsIgnoreCase("dup"))
                {
                    // duplicate the top stack value:
                    stack.push(inputValue);
                    stack.push(inputValue);
                    parserPos = end;
                    continue; // skip the rest of the loop body
                }
                // A unary function replaces the top value. Only if the name is not one does the
                // code pop a second value for a binary operator.
                result = applyUnaryFunction(inputValue.doubleValue(), strValue);
                if(result != null)
                {
                    stack.push(result);
                    parserPos = end;
                    continue; // skip the rest of the loop body
                }
                if(stack.isEmpty())
                {
                    // we have a binary operator, but only one value, so we
                    // cannot compute anything
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.stackUnderflow");
                    return null;
                }
                // The value just below the top is the left operand: "2 3 -" gives -1 and "2 3 pow"
                // gives 8.
                Double leftValue = (Double)stack.pop();
                // perhaps it is a binary operator?
                result = applyBinaryOperator(leftValue.doubleValue(),
                                             inputValue.doubleValue(), strValue);
                if(result != null)
                {
                    stack.push(result);
                    parserPos = end;
                    continue; // skip the rest of the loop body
                }

                // found unknown expression:
                if(ctx != null)
                    ctx.value = Lang.formatOne("math.unknownExpression", strValue);
                return null;
            }
            catch(Exception e)
            {
                if(Log.verbose)
                    e.printStackTrace();
                ctx.value = e.toString();
                return null;
            }
        } // while
    }

    /**
     * Evaluates a string containing a simple inline arithmetic expression.
     *
     * @param formula  the term, an arithmetic expression in a simple syntax
     * @param ctx      an optional context
     *
     * @return the result
     */
    public static Double evaluate(String formula, MutableString ctx)
    {
        return evaluate(formula, ctx, null);
    }

    /**
     * Evaluates a string containing a simple inline arithmetic expression.
     *
     * @param formula  the term, an arithmetic expression in a simple syntax
     * @param ctx      an optional context
     * @param pRes     the description for a sub expression
     *
     * @return the result
     */
    private static Double evaluate(String formula, MutableString ctx, MutableInt pRes)
    {
        if(ctx != null)
            ctx.clear(); // set error string to null
        if(formula == null)
            return null;
        Stack stack = new Stack();
        // Parser state: lValue is the running left operand, rValue a pending right operand, and
        // lOperator the operator between them. Pending '+' and '-' are kept on stack as
        // value/operator pairs.
        double lValue = 0;
        double rValue = 0;
        boolean lValueAvailable = false;
        boolean rValueAvailable = false;
        String lOperator = null;

        int parserPos = 0;
        int formulaLen = formula.length();
        while(true)
        {
            // skip spaces:
            while((parserPos < formulaLen) && (formula.charAt(parserPos) == ' '))
                parserPos++;

            // check whether formula ended:
            if(parserPos >= formulaLen)
            {
                // a sub-expression must end with its ')':
                if(pRes != null)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.syntaxError");
                    return null;
                }
                break;
            }

            boolean valueAvailable = false;
            double value = 0;
            String operator = null;
            int newPos;

            if(formula.charAt(parserPos) == '(')
            {
                // this string begins with a bracket, which may enclose a
                // sub-expression:
                if(rValueAvailable || (lValueAvailable && (lOperator == null)))
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.unexpectedBracket");
                    return null;
                }
                parserPos++;
                MutableString subCtx = new MutableString();
                MutableInt res = new MutableInt();
                // The nested call parses the rest of the formula and stops at its matching ')'. It
                // reports in res.value how many characters come before that bracket.
                Double subResult = evaluate(formula.substring(parserPos),
                                            subCtx, res);
                if(subResult == null)
                {
                    // The nested error is copied into the caller's context because each level
                    // works on its own context.
                    if(ctx != null)
                        ctx.assign(subCtx);
                    return null;
                }
                value = subResult.doubleValue();
                valueAvailable = true;
                // This skips the sub-expression and its ')'. For "2*(3+4)" the nested call gets
                // "3+4)" and reports 3, so parsing resumes at 3 + 3 + 1 = 7, the end.
                newPos = parserPos + res.value + 1;
                parserPos = newPos;
            }
            else if(formula.charAt(parserPos) == ')')
            {
                // at the top level a closing bracket is an error; inside a
                // sub-expression, parsed by a nested call of this function,
                // it ends the sub-expression.
                if(pRes == null)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.invalidBracket");
                    return null;
                }
                if(!lValueAvailable)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.emptyBracket");
                    return null;
                }
                if((lOperator != null) || rValueAvailable)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.InvalidBracketOp");
                    return null;
                }
                // if no operator is missing anymore, this ')' closes the
                // sub-expression:
                newPos = parserPos;
                // The index of ')' in this substring tells the caller how far to skip. The break
                // lets the deferred '+' and '-' inside the bracket be finished before the value is
                // returned.
                pRes.value = newPos;
                break;
            }
            else if(lValueAvailable && (lOperator == null))
            {
                // only an operator can follow the left value:
                // try to parse the operation:
                String opValue = null;
                char c = formula.charAt(parserPos);
                // ... a single character:
                if((c == '+') || (c == '-') || (c == '*') || (c == '/'))
                {
                    opValue = Character.toString(c);
                    newPos = parserPos + 1;
                }
                else
                {
                    // ... or a name:
                    int i;
                    for(i = parserPos; i < formulaLen; i++)
                    {
                        c = Character.toUpperCase(formula.charAt(i));
                        if((c == ' ') || (c < 'A') || (c > 'Z'))
                            break;
                    } // for
                    if(i > parserPos)
                        opValue = formula.substring(parserPos, i);
                    newPos = i;
                }
                parserPos = newPos;
                if(opValue == null)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.missingOp");
                    return null;
                }
                operator = opValue;
            }
            else
            {
                // a value or an unary term can follow the operator.
                // try to parse a numerical value at the current position:
                MutableInt pResult = new MutableInt();
                // In value position a leading sign belongs to the number, so "2 * -3" gives -6.
                // After a value, a '-' is always read as the operator.
                Double result = parseNumber(formula, parserPos, pResult);
                if(result != null)
                {
                    value = result.doubleValue();
                    valueAvailable = true;
                    newPos = parserPos + pResult.value;
                    parserPos = newPos;
                }
                else
                {
                    // not a number, try to parse a name:
                    int i;
                    for(i = parserPos; i < formulaLen; i++)
                    {
                        char c = Character.toUpperCase(formula.charAt(i));
                        if((c == ' ') || (c < 'A') || (c > 'Z'))
                            break;
                    } // for
                    String name = null;
                    // Names in value position can only be the constants e and pi; function names
                    // are accepted only after a value.
                    if(i > parserPos)
                        name = formula.substring(parserPos, i);
                    // check for recognized names:
                    if(name != null)
                        result = parseConstant(name); // i.e. "pi"
                    if(result != null)
                    {
                        value = result.doubleValue();
                        valueAvailable = true;
                        newPos = i;
                        parserPos = newPos;
                    }
                }
                if(result == null)
                {
                    // still no result:
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.missingNumber");
                    return null;
                }
            }
            // try to assign the value:
            if(valueAvailable)
            {
                if(lValueAvailable)
                {
                    if(rValueAvailable)
                    {
                        if(ctx != null)
                            ctx.value = Lang.getStringOrEmpty("math.syntaxError");
                        return null;
                    }
                    rValue = value;
                    rValueAvailable = true;
                }
                else
                {
                    lValue = value;
                    lValueAvailable = true;
                }
            }
            else
            {
                if(lOperator != null)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.syntaxError");
                    return null;
                }
                lOperator = operator;
            }

            if(lOperator != null)
            {
                if(!lValueAvailable)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.syntaxError");
                    return null;
                }
                // Functions are postfix here, so "9 sqrt + 1" applies sqrt to 9 and gives 4. A
                // binary name such as "max" is no unary function, so it stays in lOperator until
                // its right operand arrives: "2 max 5" gives 5.
                if(!rValueAvailable)
                {
                    // try to apply an unary function on lValue. This may be
                    // overwritten by a binary operator.
                    Double result = applyUnaryFunction(lValue, lOperator);
                    if(result != null)
                    {
                        lValue = result.doubleValue();
                        lOperator = null;
                    }
                    continue; // onto next while-loop iteration
                }
                double newLValue;
                // multiplication and division bind more strongly than
                // addition and subtraction, so '+' and '-' are deferred:
                // the left value and the operator are pushed onto the stack
                // and evaluated at the end.
                if(lOperator.equals("+") || lOperator.equals("-"))
                {
                    // a pending '+' or '-' is done first, so they group from
                    // the left: "1-2-3" is (1-2)-3
                    if(!stack.isEmpty())
                    {
                        String prevOperator = (String)stack.pop();
                        lValue = applyBinaryOperator(((Double)stack.pop()).doubleValue(),
                                                     lValue, prevOperator).doubleValue();
                    }
                    // don't calculate yet, just push value and operator:
                    stack.push(new Double(lValue));
                    stack.push(lOperator);
                    newLValue = rValue;
                }
                else
                {
                    // calculate the result:
                    Double result = applyBinaryOperator(lValue, rValue, lOperator);
                    if(result == null)
                    {
                        if(ctx != null)
                            ctx.value = Lang.formatOne("math.unknownOp", lOperator);
                        return null;
                    }
                    newLValue = result.doubleValue();
                }
                lValue = newLValue;
                rValueAvailable = false;
                lOperator = null;
                continue; // onto next while-loop iteration
            } // if(lOperator != null)
            else
            {
               if(rValueAvailable)
               {
                   if(ctx != null)
                       ctx.value = Lang.getStringOrEmpty("math.missingOp");
                   return null;
               }
            }
        } // while

        // The formula must end on a complete value, so a trailing operator or an empty formula is
        // a syntax error.
        if((lOperator != null) || (rValueAvailable) || (!lValueAvailable))
        {
            if(ctx != null)
                ctx.value = Lang.getStringOrEmpty("math.syntaxError");
            return null;
        }
        // The stack holds pairs pushed as value then operator, so each pop yields the operator
        // first and its left operand second. For "2 + 3 * 4", 2 and "+" are pushed, 3 * 4 becomes
        // 12 in lValue, and unwinding computes 2 + 12 = 14.
        if(!stack.isEmpty())
        {
            // we have pushed some values with operators onto the stack.
            // to finish the calculation, we evaluate this stack now:
            while(!stack.isEmpty())
            {
                String operator = (String)stack.pop();
                Double leftValue = (Double)stack.pop();
                // we are from the left, so the operand is the second param:
                Double result =
                    applyBinaryOperator(leftValue.doubleValue(), lValue, operator);
                if(result == null)
                {
                    if(ctx != null)
                        ctx.value = Lang.getStringOrEmpty("math.internalError");
                    return null;
                }
                lValue = result.doubleValue();
            } // while
            return new Double(lValue);
        }
        // if no stack were needed, we already calculated the final result:
        return new Double(lValue);
    }

    /**
     * Parses a numerical expression inside a string.
     *
     * @param str    the string containing the expression
     * @param start  the start index of the expression
     * @param pRes   the description of the result
     *
     * @return the parsed number
     */
    private static Double parseNumber(String str, int start, MutableInt pRes)
    {
        int parserPos = start;
        // start must be inside str. The method accepts an optional sign or a leading period, then
        // digits, at most one period, and one exponent with an optional sign, such as "-.5" or
        // "1e-5".
        char c = str.charAt(start);
        boolean wasPeriod = false;
        if(c == '.')
        {
            wasPeriod = true;
            parserPos++;
        }
        else if((c == '-') || (c == '+'))
        {
            // always allow negative numbers
            parserPos++;
        }
        boolean wasE = false;
        int formulaLen = str.length();
        while(parserPos < formulaLen)
        {
            c = str.charAt(parserPos);
            if((c >= '0') && (c <= '9'))
            {
                parserPos++;
                continue;
            }
            if(!wasPeriod)
            {
                if(c == '.')
                {
                    parserPos++;
                    wasPeriod = true;
                    continue;
                }
            }
            if(wasE)
                break; // stop at "1e10e", for instance
            if((c == 'e') || (c == 'E'))
            {
                parserPos++;
                wasE = true;
                if(parserPos < formulaLen)
                {
                    c = str.charAt(parserPos);
                    if((c == '-') || (c == '+'))
                        parserPos++; // allow sth. like "1e-5"
                }
                continue;
            }
            else
                break;
        } // while

        // try to parse:
        if(start == parserPos)
            return null; // no valid number
        else
        {
            try
            {
                Double value = new Double(str.substring(start, parserPos));
                // consumed is set only on success.
                pRes.value = parserPos - start;
                return value;
            }
            catch(Exception e)
            {
            }
        }
        return null; // something went wrong
    }

    /**
     * Sorts an array of integers with Bubblesort.
     *
     * @param arr        the array, will be sorted
     * @param ascending  whether to sort ascending (true) or descending (false)
     *
     * @return the array, now sorted
     */
    public static int[] sortInts(int arr[], boolean ascending)
    {
        if(arr == null)
            return arr;
        // The array is sorted in place and the same array is returned. Each pass i swaps any later
        // value that belongs before arr[i] into position i. After the pass, arr[i] holds the
        // smallest (or largest) remaining value. Equal values are never swapped.
        for(int i = 0; i < (arr.length - 1); i++)
        {
            int myValue = arr[i];
            for(int j = i + 1; j < arr.length; j++)
            {
                int tmp = arr[j];
                if(ascending && (tmp < myValue) ||
                   !ascending && (tmp > myValue))
                {
                    arr[i] = tmp;
                    arr[j] = myValue;
                    myValue = tmp;
                }
            }
        }
        return arr;
    }

    /**
     * Converts the newlines in a string to the specified kind of newlines
     * (1 for "\r\n", 2 for "\r", 3 for "\n"). The input string may be null,
     * this method will then return null. If no newlines have to be
     * converted, the input string itself is returned.
     *
     * @param str         the input string
     * @param kind        the kind of newlines
     *
     * @return the converted string
     */
    public static String convertNewlines(String str, int kind)
    {
        return convertNewlines(str, kind, null);
    }

    /**
     * Converts the newlines in a string to the specified kind of newlines
     * (0 for "nullString", 1 for "\r\n", 2 for "\r", 3 for "\n"). The input
     * string may be null, this method will then return null. If no newlines
     * have to be converted, the input string itself is returned.
     *
     * @param str         the input string
     * @param kind        the kind of newlines
     * @param nullString  the string to insert for newlines of kind 0
     *
     * @return the converted string
     */
    private static String convertNewlines(String str, int kind, String nullString)
    {
        if(str == null)
            return null;
        int strLen = str.length();
        StringBuffer buf = null;
        int offset = 0;
        // "\r\n" counts as one newline, while "\r" or "\n" alone each count as another kind.
        // Newlines already of the requested kind are not copied here; they stay inside the next
        // chunk copied from offset. A kind outside 0..3 drops every newline.
        for(int i = 0; i < strLen; i++)
        {
            char c = str.charAt(i);
            // determine the kind of the newline:
            int nlType = -1;
            if(c == '\n')
                nlType = 3;
            else if(c == '\r')
            {
                nlType = 2;
                if(((i + 1) < strLen) && (str.charAt(i + 1) == '\n'))
                    nlType = 1;
            }
            if(nlType != -1)
            {
                // found a newline here:
                if(nlType != kind)
                {
                    if(buf == null)
                        buf = new StringBuffer();
                    // append beginning of string:
                    if(offset < i)
                        buf.append(str.substring(offset, i));
                    // append the converted (!) newline:
                    switch(kind)
                    {
                    case 0:
                        buf.append(nullString);
                        break;
                    case 1:
                        buf.append("\r\n");
                        break;
                    case 2:
                        buf.append('\r');
                        break;
                    case 3:
                        buf.append('\n');
                        break;
                    default:
                        break;
                    } // switch
                }
                // skip the rest of the newline:
                if(nlType == 1)
                    i++;
                if(nlType != kind)
                    offset = i + 1;
            }
        } // for
        // check whether something has changed:
        if(buf == null)
            return str;
        // append last part of string:
        if(offset < strLen)
            buf.append(str.substring(offset));
        return buf.toString();
    }

    /**
     * Splits a string into its lines. No newlines will be returned.
     *
     * @param str              the original string, may be null
     * @param nullReturnsNull  whether splitting a null string returns
     *                         null or an array containing the empty
     *                         string
     *
     * @return an array containing all lines of the string, or null if "str"
     *         is null and "nullReturnsNull" is true
     */
    public static String[] splitLines(String str, boolean nullReturnsNull)
    {
        if(str == null)
        {
            if(nullReturnsNull)
                return null;
            else
                return new String[]{""};
        }
        int strLen = str.length();
        int offset = 0;
        Vector lines = null;
        // Each of "\r\n", "\r" and "\n" ends one line. A trailing newline yields a final empty
        // string, so "a\n" gives {"a", ""}. A string without newlines, including "", gives a
        // one-element array holding str itself.
        while(true)
        {
            // parse until end of string or until we have found a newline:
            int i = offset;
            char c = 0;
            for( ; i < strLen; i++)
            {
                c = str.charAt(i);
                if((c == '\r') || (c == '\n'))
                    break;
            } // for
            if(i == strLen)
            {
                // we have reached the end of the string; the rest is the
                // last line:
                if(lines != null)
                    lines.addElement(str.substring(offset));
                break;
            }
            String line = null;
            if(c == '\n')
            {
                // we have found a newline "\n" here:
                line = str.substring(offset, i);
                offset = i + 1;
            }
            else
            {
                // we have found a carriage return "\r" here, which may be part
                // of a "\r\n" sequence:
                boolean foundCRLF = false;
                // A "\r\n" pair consumes two characters and yields one line.
                if(((i + 1) < strLen) && (str.charAt(i + 1) == '\n'))
                {
                    foundCRLF = true;
                    line = str.substring(offset, i);
                    offset = i + 2;
                }
                // now we have found a plain carriage return "\r"
                if(!foundCRLF)
                {
                    line = str.substring(offset, i);
                    offset = i + 1;
                }
            }
            if(lines == null)
                lines = new Vector();
            lines.addElement(line);
        } // while
        if(lines == null)
        {
            String arr[] = new String[1];
            arr[0] = str;
            return arr;
        }
        else
        {
            // convert the vector with all lines into an array:
            String arr[] = new String[lines.size()];
            for(int i = 0; i < arr.length; i++)
                arr[i] = (String)lines.elementAt(i);
            return arr;
        }
    }

    /**
     * Compares two strings and returns true if they are equal, ignoring
     * differences in the line ends. Null and the empty string are equal.
     *
     * @param first   the first string
     * @param second  the second string
     *
     * @return true if both strings are equal
     */
    public static boolean equalsIgnoreLineEnds(String first, String second)
    {
        return equalsIgnoreLineEnds(first, second, false);
    }

    /**
     * Compares two strings and returns true if they are equal, ignoring
     * differences in the line ends. If ignoreCase is specified, differences
     * in the case are ignored as well.
     *
     * @param s1          the first string
     * @param s2          the second string
     * @param ignoreCase  whether differences in the case are ignored
     *
     * @return true if both strings are equal
     */
    private static boolean equalsIgnoreLineEnds(String s1, String s2,
                                                boolean ignoreCase)
    {
        // Null counts as the empty string.
        if(s1 == null)
        {
            if((s2 != null) && (s2.length() != 0))
                return false;
            else
                return true;
        }
        if(s2 == null)
        {
            if(s1.length() == 0)
                return true;
            else
                return false;
        }
        int s1Len = s1.length();
        int s2Len = s2.length();
        int i1 = 0;
        int i2 = 0;
        while(true)
        {
            if(i1 >= s1Len)
            {
                if(i2 >= s2Len)
                    return true;
                else
                    return false;
            }
            else if(i2 >= s2Len)
                return false;
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            // Any newline kind matches any other, but one newline only matches one. "a\r\nb"
            // equals "a\nb", while "\n\n" does not equal "\r\n".
            if(((c1 == '\r') || (c1 == '\n')) &&
               ((c2 == '\r') || (c2 == '\n')))
            {
                // found newline in both strings. now skip this newline:
                if(c1 == '\r')
                {
                    if(((i1 + 1) < s1Len) && (s1.charAt(i1 + 1) == '\n'))
                        i1++;
                }
                if(c2 == '\r')
                {
                    if(((i2 + 1) < s2Len) && (s2.charAt(i2 + 1) == '\n'))
                        i2++;
                }
            }
            else
            {
                if(!ignoreCase)
                {
                    if(c1 != c2)
                        return false;
                }
                else
                {
                    if(Character.toUpperCase(c1) != Character.toUpperCase(c2))
                        return false;
                }
            }
            i1++;
            i2++;
        } // while
    }

    /**
     * Removes leading and trailing plain space characters (' ') from the
     * string. In contrast to String.trim(), this method does not trim other
     * characters than 0x20 and will not remove newlines, for instance.
     *
     * @param str  the string to trim
     *
     * @return the trimmed string, or null if "str" was null
     */
    public static String trimSpaces(String str)
    {
        if(str == null)
            return str;
        int len = str.length();
        int first = 0;
        while((first < len) && (str.charAt(first) == ' '))
            first++;
        if(first >= len)
            return ""; // only spaces in the string
        int last = len - 1;
        while((last >= 0) && (str.charAt(last) == ' '))
            last--;
        last++;
        // note: first < last is guaranteed
        if((first == 0) && (last == len))
            return str; // nothing to do
        else
            return str.substring(first, last);
    }

    /**
     * Removes all space characters (' ') from this string.
     *
     * @param str  the string, may be null
     *
     * @return the string, without spaces, or null if "str" was null
     */
    public static String removeSpaces(String str)
    {
        if(str == null)
            return str;
        StringBuffer buf = new StringBuffer();
        int len = str.length();
        for(int i = 0; i < len; i++)
        {
            char c = str.charAt(i);
            if(c != ' ')
                buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Returns the first word of a string: the text up to the first space or
     * tab, or the whole string if it has none.
     *
     * @param str  the string, not null
     *
     * @return the first word
     */
    public static String firstToken(String str)
    {
        int end = 0;
        while((end < str.length()) && (str.charAt(end) != ' ') && (str.charAt(end) != '\t'))
            end++;
        return str.substring(0, end);
    }

    /**
     * Compares two strings and determines the length of their common prefix,
     * ignoring the case.
     *
     * @param s1  the first string
     * @param s2  the second string
     *
     * @return the number of leading characters this string has in common
     *         with "s2", or 0 if either string is null
     */
    public static int commonPrefixLength(String s1, String s2)
    {
        if((s1 == null) || (s2 == null))
            return 0;
        int maxLen = Math.min(s1.length(), s2.length());
        // Characters are compared after Character.toUpperCase, so "Abc" and "aBd" share a prefix
        // of 2.
        for(int i = 0; i < maxLen; i++)
        {
            if(Character.toUpperCase(s1.charAt(i)) !=
               Character.toUpperCase(s2.charAt(i)))
            {
                return i;
            }
        }
        return maxLen;
    }

    /**
     * Tests whether two character sequences are equal, ignoring the case of the
     * characters.
     *
     * @param sequence      the sequence, may be null
     * @param offset        the start offset
     * @param end           the end offset (exclusive)
     * @param refSequence   the reference sequence, may be null
     *
     * @return true if the characters from "offset" to "end" in "sequence"
     *         are equal to the reference sequence, ignoring the case of the
     *         characters
     */
    public static boolean regionMatchesIgnoreCase(char sequence[],
                                                  int offset, int end,
                                                  char refSequence[])
    {
        // A null reference matches a null or empty sequence whatever offset and end are. Otherwise
        // offset..end must lie within sequence, and end - offset has to equal refSequence.length.
        if(refSequence == null)
        {
            if((sequence != null) && (sequence.length != 0))
                return false;
            else
                return true;
        }
        if(sequence == null)
        {
            if(refSequence.length == 0)
                return true;
            else
                return false;
        }
        int count = end - offset;
        if((count != refSequence.length))
            return false;
        for(int i = 0; i < count; i++)
        {
            if(Character.toUpperCase(sequence[offset + i]) !=
               Character.toUpperCase(refSequence[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two objects for equality, having null pointers as valid values.
     *
     * @param s1  the first object
     * @param s2  the second object
     *
     * @return true if s1 and s2 are equal
     */
    public static boolean equalsNullSafe(Object s1, Object s2)
    {
        // With null first the result is s2.equals(null). Calls whose static argument types are
        // both String bind to the String overload instead, where null equals "". Through this
        // overload, null and "" differ.
        if(s1 == null)
        {
            if(s2 != null)
            {
                return s2.equals(s1);
            }
            else
                return true;
        }
        else
        {
            return s1.equals(s2);
        }
    }

    /**
     * Compares two vectors for equality, having null pointers as valid values.
     * Empty vectors are assumed to be equivalent to null pointers.
     *
     * @param v1  the first vector
     * @param v2  the second vector
     *
     * @return true if v1 and v2 are equal
     */
    public static boolean equalsVectors(Vector v1, Vector v2)
    {
        if(v1 == null)
        {
            if(v2 != null)
            {
                // an empty vector is equivalent to a null vector:
                return v2.size() == 0;
            }
            else
                return true;
        }
        else
        {
            if(v2 == null)
            {
                return v1.size() == 0;
            }
            else
            {
                // Vector.equals compares element by element with equals(), so order matters.
                return v1.equals(v2);
            }
        }
    }

    /**
     * Compares two byte arrays for equality, having null pointers as valid
     * values.
     *
     * @param b1  the first byte array
     * @param b2  the second byte array
     *
     * @return true if b1 and b2 are equal
     */
    public static boolean equalsBytes(byte b1[], byte b2[])
    {
        // Unlike the string comparisons, null equals only null, not an empty array.
        if(b1 == null)
        {
            if(b2 == null)
                return true;
            else
                return false;
        }
        else if(b2 == null)
        {
            return false;
        }
        else
        {
            if(b1.length != b2.length)
                return false;
            for(int i = 0; i < b1.length; i++)
            {
                if(b1[i] != b2[i])
                    return false;
            }
            return true;
        }
    }

    /**
     * Escapes a string: every '%' is doubled, and every occurrence of the
     * escape char is replaced by '%' followed by '?' (if the escape char is
     * '!') or by '!' (otherwise).
     *
     * @param str   the input string
     * @param esc   the escape character to replace
     *
     * @return the escaped string
     */
    public static String percentEncode(String str, char esc)
    {
        if(str == null)
            return str;
        StringBuffer buf = null;
        int offset = 0;
        // The replacement character always differs from esc, so the output contains no esc and can
        // be split on it. With esc '/', "a%b/c" becomes "a%%b%!c"; with esc '!', the sequence "%?"
        // is used instead.
        char esc2 = esc == '!' ? '?' : '!';

        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            // '%' is checked first, so an esc of '%' is simply doubled.
            if(c == '%')
            {
                // duplicate all '%' characters:
                if(buf == null)
                    buf = new StringBuffer();
                if(offset < i)
                    buf.append(str.substring(offset, i));
                buf.append('%');
                buf.append('%');
                offset = i + 1;
            }
            else if(c == esc)
            {
                if(buf == null)
                    buf = new StringBuffer();
                if(offset < i)
                    buf.append(str.substring(offset, i));
                buf.append('%');
                buf.append(esc2);
                offset = i + 1;
            }
        } // for

        // The same instance is returned when nothing needed escaping.
        if(buf == null)
            return str;
        if(offset < str.length())
            buf.append(str.substring(offset));
        return buf.toString();
    }

    /**
     * Reverses percentEncode(): replaces "%%" by '%' and the escape sequence
     * for "esc" by the character specified via "esc".
     *
     * @param str   the input string
     * @param esc   the escape character to replace the escaped substrings with
     *
     * @return the unescaped string
     */
    private static String percentDecode(String str, char esc)
    {
        if(str == null)
            return str;
        int i1 = str.indexOf('%');
        if(i1 == -1)
            return str; // nothing to do

        StringBuffer buf = new StringBuffer();
        int offset = 0;
        char esc2 = esc == '!' ? '?' : '!';

        for( ; i1 != -1; i1 = str.indexOf('%', offset))
        {
            // A '%' at the very end cannot start a sequence. Decoding stops here and the rest from
            // offset is appended unchanged.
            if((i1 + 1) >= str.length())
            {
                // trailing '%'
                if(Log.verbose)
                    Log.log("unquote failed!!!");
                break;
            }
            buf.append(str.substring(offset, i1));
            char cNext = str.charAt(i1 + 1);
            // "%%" is handled before esc2, so "%%!" decodes to "%!" rather than to '%' followed by
            // esc.
            if(cNext == '%')
                buf.append('%');
            // decode '%' followed by esc2 to esc:
            else if(cNext == esc2)
                buf.append(esc);
            else
            {
                // unknown escape sequence
                if(Log.verbose)
                    Log.log("unquote failed!!!");
                break;
            }
            offset = i1 + 2;
            if(i1 >= str.length())
                break;
        } // for

        if(offset < str.length())
            buf.append(str.substring(offset));
        return buf.toString();
    }

    /**
     * Splits a string on a specifiable char.
     *
     * @param str   the string to split
     * @param esc   the split char
     *
     * @return a vector with all parts of the string, or null,
     *         if there are no parts
     */
    public static Vector split(String str, char esc)
    {
        // StringTokenizer skips empty tokens, so leading, trailing and repeated separators produce
        // no empty parts. If nothing but separators is present, the result is null rather than an
        // empty vector. Each part is decoded with percentDecode, the inverse of percentEncode with
        // the same esc.
        StringTokenizer tok = new StringTokenizer(str, Character.toString(esc));
        Vector v = null;
        while(tok.hasMoreTokens())
        {
            String s = tok.nextToken();
            if(v == null)
                v = new Vector();
            v.addElement(percentDecode(s, esc));
        } // while
        return v;
    }

    /**
     * Compares two strings for equality, having null pointers as valid values.
     * Null is equal to the empty string.
     *
     * @param s1  the first string
     * @param s2  the second string
     *
     * @return true if s1 and s2 are equal
     */
    public static boolean equalsNullSafe(String s1, String s2)
    {
        if(s1 == null)
        {
            if((s2 != null) && (s2.length() != 0))
                return false;
            else
                return true;
        }
        if(s2 == null)
        {
            if(s1.length() == 0)
                return true;
            else
                return false;
        }
        return s1.equals(s2);
    }

    /**
     * Compares two strings for equality ignoring the case, having null
     * pointers as valid values. Null is equal to the empty string.
     *
     * @param s1  the first string
     * @param s2  the second string
     *
     * @return true if s1 and s2 are equal
     */
    public static boolean equalsIgnoreCaseNullSafe(String s1, String s2)
    {
        if(s1 == null)
        {
            if(s2 == null)
                return true;
            else if(s2.length() == 0)
                return true;
            else
                return false;
        }
        if(s2 == null)
        {
            if(s1.length() == 0)
                return true;
            else
                return false;
        }
        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Tests a string for null pointer or empty string. Returns true
     * if it is null or empty.
     *
     * @param s   the string, may be null
     *
     * @return true if the string is null or empty
     */
    public static boolean isEmpty(String s)
    {
        if(null == s || s.length()==0)
            return true;
        else
            return false;
    }

    /**
     * Searches for the first occurence of one string in another without
     * regard to the case.
     *
     * @param str        the original string, may be null
     * @param substring  the string to search, may be null
     *
     * @return index of the first occurence, or -1
     */
    public static int indexOfIgnoreCase(String str, String substring)
    {
        return indexOfIgnoreCase(str, substring, 0);
    }

    /**
     * Searches for the first occurence of one string in another without
     * regard to the case, starting at the specified index. Always returns -1
     * if either string was null.
     *
     * @param str        the original string, may be null
     * @param substring  the string to search, may be null
     * @param fromIndex  the start index
     *
     * @return index of the first occurence, or -1
     */
    private static int indexOfIgnoreCase(String str, String substring, int fromIndex)
    {
        if((substring == null) || (str == null))
            return -1;
        int substrLen = substring.length();
        // An empty substring gives -1, unlike String.indexOf(), which returns the start index for
        // it.
        if(substrLen == 0)
            return -1;
        int strLen = str.length();
        if(substrLen > (strLen - fromIndex))
            return -1;
        if(substrLen == (strLen - fromIndex))
            return str.substring(fromIndex).equalsIgnoreCase(substring) ? 0 : -1;
        // compare each possible start position character by character:
        int lastStart = strLen - substrLen;
        for(int startPos = fromIndex; startPos <= lastStart; startPos++)
        {
            boolean found = true;
            for(int i = startPos, j = 0; i < (startPos + substrLen); i++, j++)
            {
                char c1 = Character.toUpperCase(str.charAt(i));
                char c2 = Character.toUpperCase(substring.charAt(j));
                if(c1 != c2)
                {
                    found = false;
                    break;
                }
            }
            if(found)
                return startPos;
        }
        return -1;
    }

    /**
     * Repeats a string several times.
     *
     * @param s       the original string, may be null
     * @param amount  the amount of times the string pattern is repeated
     *
     * @return the string, or null if "s" is null or "amount" is not positive
     */
    public static String repeat(String s, int amount)
    {
        if(amount <= 0 || (s == null))
            return null; // invalid
        // The same instance is returned for amount 1 or an empty s; otherwise s is copied amount
        // times into one array.
        if(amount == 1 || (s.length() == 0))
            return s;
        int len = s.length();
        char chars[] = s.toCharArray();
        char all[] = new char[len * amount];
        int offset = 0;
        for(int i = 0; i < amount; i++)
        {
            System.arraycopy(chars, 0, all, offset, len);
            offset += len;
        }
        return new String(all);
    }

    /**
     * Makes the first character of a string uppercase.
     *
     * @param str  the original string, may be null
     *
     * @return the original string, with the first character uppercase
     */
    public static String capitalize(String str)
    {
        if(str == null)
            return str;
        if(str.length() > 0)
            return Character.toUpperCase(str.charAt(0)) + str.substring(1);
        else
            return str;
    }

    /**
     * Makes the first character of each word in the string uppercase.
     *
     * @param str  the original string, may be null
     *
     * @return the original string, with the first character of each word
     *         uppercase
     */
    public static String capitalizeWords(String str)
    {
        if(str == null)
            return null;
        StringBuffer buf = new StringBuffer(str);
        boolean firstChar = true;
        for(int i = 0; i < buf.length(); i++)
        {
            char c = buf.charAt(i);
            // Only ' ' separates words, so after a tab or newline the next letter is not
            // capitalized. Letters other than the first of a word keep their case.
            if(c == ' ')
            {
                firstChar = true;
                continue;
            }
            if(firstChar)
            {
                firstChar = false;
                buf.setCharAt(i, Character.toUpperCase(c));
            }
        } // for
        return buf.toString();
    }

    /**
     * Removes some keys out of a hastable. The keys are contained in an
     * vector.
     *
     * @param ht    the hashtable to remove keys from
     * @param keys  the vector containing all keys to remove
     */
    public static void removeKeys(Hashtable ht, Vector keys)
    {
        if(keys == null)
            return;
        // ht must be non-null whenever keys holds any element. Keys absent from ht are simply not
        // found by Hashtable.remove.
        for(int i = 0; i < keys.size(); i++)
            ht.remove(keys.elementAt(i));
    }

    /**
     * Swaps two element of a vector.
     *
     * @param v  the vector containing the elements
     * @param i  the first element's position
     * @param j  the second element's position
     */
    public static void swapElements(Vector v, int i, int j)
    {
        if(i == j)
            return;

        int numElements = v.size();
        // An index equal to size() means the end of the vector. The element at the other index is
        // moved to the end rather than swapped, so for [A, B, C], i = 3 and j = 0 give [B, C, A].
        if(i == numElements)
        {
            // make the element the last one:
            Object eI = v.elementAt(j);
            v.removeElementAt(j);
            v.addElement(eI);
            return;
        }
        else if(j == numElements)
        {
            // make the element the last one:
            Object eI = v.elementAt(i);
            v.removeElementAt(i);
            v.addElement(eI);
            return;
        }
        else
        {
            // swap the two elements directly:
            Object eI = v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(eI, j);
        }
    }

    /**
     * Gives the day number of the current time, see dayNumber(long).
     *
     * @return the number for the current time
     */
    public static int currentDayNumber()
    {
        return dayNumber(System.currentTimeMillis());
    }

    /**
     * Gives the position of the given time within its day (shifted by one
     * hour), in thousandths of a day.
     *
     * @param msecs  the number of milliseconds
     *
     * @return a number from 0 to 999
     */
    public static int dayNumber(long msecs)
    {
        // 86400 ms is one thousandth of a day. The time is shifted by one hour before taking it
        // modulo a day, so 43200000 ms becomes 46800000 and gives 541. 1000 * 3600 * 24 = 86400000
        // still fits in an int.
        int num = (int)((msecs + (3600 * 1000)) % (1000 * 3600 * 24) / 86400);
        if(num >= 1000)
            num = 0; // just in case...
        return num;
    }

    /**
     * Gives the time of day of the current time, see timeOfDay(long).
     *
     * @return the time of day
     */
    public static int currentTimeOfDay()
    {
        return timeOfDay(System.currentTimeMillis());
    }

    /**
     * Gives the position of the given time within its day (shifted by one
     * hour), in millionths of a day.
     *
     * @param msecs  the time, in milliseconds
     *
     * @return the time of day
     */
    public static int timeOfDay(long msecs)
    {
        // Dividing by 86.4 gives millionths of a day, so the same 46800000 ms gives 541666.
        int num = (int)((msecs + (3600 * 1000)) % (1000 * 3600 * 24) / 86.4);
        if(num >= 1000000)
            num -= 1000000;
        return num;
    }

    /**
     * Gives the current day number as tag, see formatIndexTag(int).
     *
     * @return the tag for the current time
     */
    public static String currentTimestamp()
    {
        return formatIndexTag(currentDayNumber());
    }

    /**
     * Converts a number into the "@XXX" form, padded with zeros to at least
     * three digits.
     *
     * @param number  the number to convert
     *
     * @return the corresponding string
     */
    public static String formatIndexTag(int number)
    {
        String s = String.valueOf(number);
        // Numbers under 100 get leading zeros: 5 gives "@005" and 541 gives "@541". Longer numbers
        // are kept as they are.
        switch(s.length())
        {
        case 1:
            s = "00" + s;
            break;
        case 2:
            s = "0" + s;
            break;
        default:
            break;
        }
        return "@" + s;
    }

    /**
     * Converts an URL which refers to a local file to a File object. If the
     * protocol of the URL is not "file", null will be returned.
     *
     * @param url  the URL
     *
     * @return the File, or null
     */
    public static File toFile(URL url)
    {
        // url must not be null.
        String protocol = url.getProtocol();
        if(protocol.equalsIgnoreCase("file"))
        {
            try
            {
                // Going through URI turns percent escapes such as "%20" back into characters.
                // File(URI) rejects URIs with a query, fragment or authority part. That exception,
                // like a URL that is not a valid URI, yields null.
                return new File(new URI(url.toString()));
            }
            catch(Exception e)
            {
            }
        }
        return null;
    }

    /**
     * Seeks exactly the given number of bytes from the RandomAccessFile.
     *
     * @param file    the file
     * @param amount  the number of bytes to skip
     *
     * @throws IOException on error during seek
     */
    public static void skipFully(RandomAccessFile file, long amount)
        throws IOException
    {
        // Zero and negative amounts are both rejected with an IOException.
        if(amount <= 0)
            throw new IOException("negative seek");
        // skipBytes() may skip less bytes than requested, so we try several
        // times as long as enough bytes remain in the file:
        while(amount > 0)
        {
            // skipBytes takes an int, so at most Integer.MAX_VALUE bytes are requested per call.
            int skipped = file.skipBytes((amount > Integer.MAX_VALUE) ?
                                         Integer.MAX_VALUE : (int)amount);
            if(skipped > 0)
            {
                amount -= skipped;
                continue;
            }
            if(skipped < 0)
                break;
            // A zero skip is retried while the file still has at least amount bytes beyond the
            // pointer. Otherwise the loop ends and the exception below reports the shortfall.
            if(file.length() - file.getFilePointer() < amount)
                break; // seek failed because of eof
        }
        if(amount != 0)
            throw new IOException("skip failed");
    }

    /**
     * Skips exactly the given number of bytes from the InputStream.
     *
     * @param stream  the stream
     * @param amount  the number of bytes to skip
     *
     * @throws IOException on error during seek
     */
    public static void skipFully(InputStream stream, long amount)
        throws IOException
    {
        if(amount <= 0)
            throw new IOException("negative seek");
        // skip() may skip less bytes than requested, so we try several times
        // until it skips nothing:
        while(amount > 0)
        {
            // The first call that skips nothing ends the loop, even if the stream is not at its
            // end, and the exception below is then thrown.
            long skipped = stream.skip(amount);
            if(skipped > 0)
            {
                amount -= skipped;
                continue;
            }
            break; // seek failed.
        }
        if(amount != 0)
            throw new IOException("skip failed");
    }
}
