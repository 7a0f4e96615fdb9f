package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import app.util.StringUtil;
import app.window.WindowState;

/** XmlParser on text written the way the settings writers write it (StringUtil.escapeXml, writeIndent). */
public class XmlParserTest {

  private static XmlParser parse(String xml) {
    XmlParser parser = new ReaderSource(new StringReader(xml), false, true);
    assertTrue(xml, parser.parse());
    return parser;
  }

  @Test
  public void readsBackEscapedTextAndAttributes() {
    String name = "\u0416\u0443\u043a \ud83d\ude00 #\u00e9 <a> & 'b' \"c\"";
    String text = "a &lt; b \u20ac\u0001 > c";
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    pw.println("<settings>");
    StringUtil.writeIndent(pw, 2);
    pw.println("<entry name=\"" + StringUtil.escapeXml(name) + "\">" + StringUtil.escapeXml(text) + "</entry>");
    pw.println("</settings>");
    pw.flush();

    XmlParser parser = parse(sw.toString());
    assertEquals("settings", parser.doctype.key);
    ParentElement entry = null;
    for (int i = 0; i < parser.rootElement.children.size(); i++) {
      Element2 e = (Element2)parser.rootElement.children.elementAt(i);
      if (e.isParent() && e.nameEquals("entry")) entry = (ParentElement)e;
    }
    assertEquals(name, parser.getAttributeValue(entry, "name"));
    assertEquals(text, entry.getText());
  }

  @Test
  public void hexCharacterReferencesInEitherCase() {
    XmlParser parser = parse("<r a=\"&#xe9;&#xE9;&#233;\">&#xe9;&#xE9;&#x416;&#x1F600;</r>");
    assertEquals("\u00e9\u00e9\u00e9", parser.getAttributeValue(parser.rootElement, "a"));
    assertEquals("\u00e9\u00e9\u0416\ud83d\ude00", parser.rootElement.getText());
  }

  @Test
  public void windowStateRoundTrip() {
    String line = "<window name=\"\u0416 &amp; list\" type=\"6\" subtype=\"2\" x=\"10\" y=\"20\" width=\"300\" height=\"200\" state=\"0\"/>";
    XmlParser parser = parse(line);
    WindowState ws = WindowState.readXml(parser, parser.rootElement);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ws.writeXml(pw, 0);
    pw.flush();
    assertEquals(line, sw.toString().trim());
  }
}
