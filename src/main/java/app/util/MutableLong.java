/*
 * Holds a long in a public field and exposes it as a Number. equals and compareTo read any other
 * Number through longValue, and hashCode throws.
 */
package app.util;

public final class MutableLong extends Number implements Cloneable, Comparable {
  public long value = 0;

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
    if (obj instanceof Number) {
      if (value == ((Number) obj).longValue()) return true;
      return false;
    }
    return false;
  }

  public final int intValue() {
    // Keeps only the low 32 bits; for example, 4294967303 gives 7.
    return (int) value;
  }

  public final long longValue() {
    return value;
  }

  public final float floatValue() {
    return value;
  }

  public final double doubleValue() {
    return value;
  }

  public final int compareTo(Object o) {
    long other = ((Number) o).longValue();
    if (value > other) return 1;
    else if (value < other) return -1;
    return 0;
  }

  public final String toString() {
    return Long.toString(value);
  }

}
