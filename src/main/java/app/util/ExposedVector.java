/*
 * Makes Vector's protected removeRange public so callers can drop a span of elements.
 */
package app.util;

import java.util.Vector;

public final class ExposedVector extends Vector<Object> {
  public final void removeRange(int from, int to) {
    super.removeRange(from, to);
  }

}
