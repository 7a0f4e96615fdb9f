/*
 * Holds a boolean in a public field that callers change in place. equals matches another
 * MutableBoolean with the same value, and clone copies the field. hashCode throws, so instances
 * cannot serve as hash keys.
 */
package app.util;

public final class MutableBoolean implements Cloneable {
  public boolean value = false;

  public MutableBoolean(boolean value) {
    this.value = value;
  }

  public MutableBoolean() {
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
    if (obj instanceof MutableBoolean) return matchesOther((MutableBoolean) obj);
    return false;
  }

  private boolean matchesOther(MutableBoolean o) {
    if (o == null) return false;
    if (value == o.value) return true;
    return false;
  }

  public final boolean matchesValue(boolean val) {
    if (value == val) return true;
    return false;
  }

  public final String toString() {
    return Boolean.toString(value);
  }

}
