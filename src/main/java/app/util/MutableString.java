/*
 * Holds a possibly null String in a public field. equals uses StringUtil.equalsNullSafe for null,
 * a String or a MutableString. A Character or MutableChar matches only a one-character value.
 * compareTo puts null first and clamps results to -1, 0 or 1, and hashCode throws.
 */
package app.util;

public final class MutableString implements Cloneable, Comparable {
  public String value = null;

  public MutableString(String value) {
    this.value = value;
  }

  public MutableString() {
  }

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
    if (obj instanceof MutableString) return matchesString(((MutableString) obj).value);
    // A null argument is compared as a null string, so equals(null) is true when value is null.
    if ((obj instanceof String) || (obj == null)) return matchesString((String) obj);
    if (obj instanceof MutableChar) return matchesChar(((MutableChar) obj).value);
    if (obj instanceof Character) return matchesChar(((Character) obj).charValue());
    return false;
  }

  private boolean matchesString(String s) {
    if (StringUtil.equalsNullSafe(value, s)) return true;
    return false;
  }

  private boolean matchesChar(char c) {
    if ((value != null) && (value.length() == 1) && (value.charAt(0) == c)) return true;
    return false;
  }

  public final int compareTo(Object obj) {
    // A non-String argument is cast to MutableString, and a null argument counts as a null string.
    // For example, value "a" against null returns 1.
    String other = (obj instanceof String) ? (String) obj : ((obj != null) ? ((MutableString) obj).value : null);
    if (value == null) {
      if (other == null) return 0;
      else return -1;
    }
    else {
      if (other == null) {
        return 1;
      }
    }
    // String.compareTo can return any magnitude; "a" against "c" gives -2, which is clamped to -1.
    int result = value.compareTo(other);
    if (result < 0) {
      result = -1;
    }
    else if (result > 0) {
      result = 1;
    }
    return result;
  }

  public final void assign(MutableString other) {
    if (other == null) return;
    value = other.value;
  }

  public final void clear() {
    value = null;
  }

  public final char[] toCharArray() {
    // Both a null and an empty value give null, not an empty array.
    if ((value == null) || (value.length() == 0)) return null;
    int len = value.length();
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      chars[i] = value.charAt(i);
    }
    return chars;
  }

  public final void append(String s) {
    // A null value takes s as-is, even when s is null. Otherwise a null s is ignored; for example,
    // "ab" with null appended stays "ab".
    if (value == null) {
      value = s;
    }
    else {
      if (s == null) return;
      value = new StringBuffer().append(value).append(s).toString();
    }
  }

  public final boolean isSet() {
    if (value != null) return true;
    return false;
  }

  public final String toString() {
    return value;
  }

}
