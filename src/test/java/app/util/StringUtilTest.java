/*
 * calc and calcFails wrap StringUtil.evaluate; one success gives a non-null result and a null
 * error, one failure gives a null result and a set error. evaluateRpn follows the same rule.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The /CALC and /RPN evaluators, called as IrcSession's CalcCommand calls them. */
public class StringUtilTest {

  private static double calc(String expr) {
    MutableString error = new MutableString();
    Double res = StringUtil.evaluate(expr, error);
    assertNotNull(expr + ": " + error.value, res);
    assertNull(error.value);
    return res.doubleValue();
  }

  private static void calcFails(String expr) {
    MutableString error = new MutableString();
    assertNull(expr, StringUtil.evaluate(expr, error));
    assertNotNull(expr, error.value);
  }

  @Test
  public void calcGroupsFromTheLeftAndBindsProductsFirst() {
    // Grouping from the left gives (1-2)-3 = -4, where grouping from the right would give 1-(2-3)
    // = 2.
    assertEquals(-4, calc("1-2-3"), 0);
    assertEquals(2, calc("1-2+3"), 0);
    assertEquals(3, calc("10-2*3-1"), 0);
    assertEquals(14, calc("2 + 3 * 4"), 0);
    assertEquals(-6, calc("2 * -3"), 0);
    assertEquals(14, calc("2*(3+4)"), 0);
    assertEquals(-1, calc("(1-2)-(3-3)"), 0);
    assertEquals(0, calc("8/(2*2)-2"), 0);
  }

  @Test
  public void calcReportsSyntaxErrors() {
    calcFails("(3+4");
    calcFails("2*(3+(4)");
    calcFails("3+4)");
    calcFails("()");
    calcFails("1+");
    calcFails("");
  }

  @Test
  public void rpn() {
    // The error starts as "old", so assertNull shows that a successful evaluation clears it.
    MutableString error = new MutableString("old");
    assertEquals(-1, StringUtil.evaluateRpn("2 3 -", error).doubleValue(), 0);
    assertNull(error.value);
    // 1 2 + gives 3, 4 dup + gives 8, 8 2 / gives 4, and 3 4 * gives 12.
    assertEquals(12, StringUtil.evaluateRpn("1 2 + 4 dup + 2 / *", error).doubleValue(), 0);
    // The minus has only one operand on the stack.
    assertNull(StringUtil.evaluateRpn("1 -", error));
    assertNotNull(error.value);
    assertNull(StringUtil.evaluateRpn("1 2 nosuchop", error));
    assertNotNull(error.value);
  }
}
