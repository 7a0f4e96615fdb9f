/*
 * An AutoRule whose label comes from the "irc.autoOp" string and which writes itself as an
 * "autoop" XML element. clone keeps copies independent, and equals tells it apart from other
 * AutoRule kinds.
 */
package app.irc;

import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;

import java.io.PrintWriter;
import java.util.Vector;

public final class AutoOpList extends AutoRule {

  private AutoOpList(String text, boolean flag, Vector channels, boolean allChannels) {
    super(text, flag, channels, allChannels);
  }

  public AutoOpList(String text, Vector channels, boolean allChannels) {
    super(text, channels, allChannels);
  }

  public final Object clone() {
    // Vector.clone is shallow: the copy gets its own channel list holding the same channel
    // objects.
    Vector copy = channels != null ? (Vector)channels.clone() : null;
    return new AutoOpList(address, inverted, copy, allChannels);
  }

  public final boolean equals(Object object) {
    // Beyond the shared fields compared by the superclass, the other object must also be an
    // AutoOpList.
    if (!super.equals(object)) return false;
    if (object instanceof AutoOpList) {
      return true;
    } else {
      return false;
    }
  }

  public final String getLabel(boolean escaped) {
    if (escaped) return Lang.getEscapedString("irc.autoOp");
    return Lang.getStringOrEmpty("irc.autoOp");
  }

  public final void write(PrintWriter pw, int indent) {
    writeXml(pw, indent, "autoop");
  }

  public final static AutoOpList load(XmlParser parser, ParentElement element) {
    return (AutoOpList)loadAuto(parser, element, 1);
  }

  protected final static AutoOpList create(String text, boolean flag, Vector channels, boolean allChannels) {
    return new AutoOpList(text, flag, channels, allChannels);
  }
};
