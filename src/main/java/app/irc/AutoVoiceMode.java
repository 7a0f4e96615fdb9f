/*
 * Defines the autovoice kind of AutoRule: it adds a localized label and writes itself as an
 * "autovoice" XML element. It is read back through AutoRule.loadAuto, and the result is cast to
 * this type.
 */
package app.irc;

import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Auto rule written as the "autovoice" XML element; all other behavior comes from AutoRule.
 */
public final class AutoVoiceMode extends AutoRule {

  private AutoVoiceMode(String text, boolean flag, Vector channels, boolean allChannels) {
    super(text, flag, channels, allChannels);
  }

  public AutoVoiceMode(String text, Vector channels, boolean allChannels) {
    super(text, channels, allChannels);
  }

  public final Object clone() {
    // Vector.clone makes a shallow copy, so changing the copy's channel list leaves this rule's
    // list alone. A null list stays null.
    Vector copy = channels != null ? (Vector)channels.clone() : null;
    return new AutoVoiceMode(address, inverted, copy, allChannels);
  }

  public final boolean equals(Object object) {
    // Equality needs both AutoRule's checks and this exact type, so another rule kind with equal
    // fields is never equal.
    return super.equals(object) && object instanceof AutoVoiceMode;
  }

  public final String getLabel(boolean escaped) {
    if (escaped) return Lang.getEscapedString("irc.autoVoice");
    return Lang.getStringOrEmpty("irc.autoVoice");
  }

  public final void write(PrintWriter pw, int indent) {
    writeXml(pw, indent, "autovoice");
  }

  public final static AutoVoiceMode load(XmlParser parser, ParentElement element) {
    return (AutoVoiceMode)loadAuto(parser, element, 2);
  }

  protected final static AutoVoiceMode create(String text, boolean flag, Vector channels, boolean allChannels) {
    return new AutoVoiceMode(text, flag, channels, allChannels);
  }
}
