/*
 * Holds a char in a public field. equals matches a MutableChar or Character with the same char, or
 * a String or MutableString made of exactly that one char. compareTo orders by char value against
 * a Character or MutableChar, and hashCode throws.
 */
package app.util;

public final class MutableChar implements Cloneable, Comparable {
  public char value = 0;

  public final Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public final int hashCode() {
    throw new UnsupportedOperationException();
  }

  public final boolean equals(Object obj) {
    if (obj instanceof MutableChar) return matchesChar(((MutableChar) obj).value);
    if (obj instanceof Character) return matchesChar(((Character) obj).charValue());
    if (obj instanceof String) return matchesString((String) obj);
    if (obj instanceof MutableString) return matchesString(((MutableString) obj).value);
    return false;
  }

  private boolean matchesChar(char c) {
    if (value == c) return true;
    return false;
  }

  private boolean matchesString(String s) {
    // if the string isn't exactly this one character, return false
    if ((s == null) || (s.length() != 1) || (s.charAt(0) != value)) return false;
    return true;
  }

  public final int compareTo(Object o) {
    // Any argument other than a Character is cast to MutableChar, so another type throws
    // ClassCastException and null throws NullPointerException.
    char other = (o instanceof Character) ? ((Character) o).charValue() : ((MutableChar) o).value;
    if (value > other) return 1;
    else if (value < other) return -1;
    return 0;
  }

  public final String toString() {
    return Character.toString(value);
  }

}
