/*
 * Holds an int in a public field and exposes it as a Number. equals and compareTo accept any
 * Number through its intValue, so a Long of 4294967301 truncates to 5 and equals a MutableInt of
 * 5. hashCode throws.
 */
package app.util;

public final class MutableInt extends Number implements Cloneable, Comparable {
  public int value = 0;

  public MutableInt(int value) {
    this.value = value;
  }

  public MutableInt(MutableInt o) {
    // A null source leaves the value at 0.
    if (o != null) value = o.value;
  }

  public MutableInt() {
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
    if (obj instanceof Number) {
      if (value == ((Number) obj).intValue()) return true;
      return false;
    }
    return false;
  }

  public final int intValue() {
    return value;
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
    int other = ((Number) o).intValue();
    if (value > other) return 1;
    else if (value < other) return -1;
    return 0;
  }

  public final void set(MutableInt other) {
    if (other != null) {
      value = other.value;
    }
  }

  public final int increment() {
    // Returns the new value; Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
    return (++value);
  }

  public final int or(int other) {
    // Stores the OR result and also returns it.
    return (value |= other);
  }

  public final String toString() {
    return Integer.toString(value);
  }

}
