/*
 * Holds one transfer's name, sizes, start and end times, progress and status, either created live
 * for a TransferDialog or rebuilt from XML attributes. updateProgress stores each step, and cancel
 * forwards to the owning dialog until detachOwner clears it. toAttributes writes the fields in the
 * form the XML constructor reads back.
 */
package app.ui;

import java.util.Date;

import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

public abstract class TransferRecord {
  public String name;
  public String comment;
  public Date startTime;
  public Date endTime;
  public long startSize;
  public long totalSize; // negative sizes are stored as -1
  public long transferred = -1;
  public int status = 0;
  private TransferDialog owner;

  public TransferRecord(TransferDialog owner, long startSize, long totalSize, String name) {
    this.owner = owner;
    this.startSize = startSize;
    this.totalSize = totalSize;
    this.name = name;
    if (this.totalSize < 0) this.totalSize = -1;
    startTime = new Date();
  }

  public TransferRecord(TransferDialog owner, long totalSize, String name) {
    this(owner, 0, totalSize, name);
  }

  /**
   * Missing attributes fall back to defaults: the localized ui.unknown text, sizes 0, start time
   * now, no end time, transferred -1 and status 3. When error is set, a stored status of 0 also
   * becomes 3. No owner is attached, so cancel does nothing.
   */
  public TransferRecord(XmlParser p, ParentElement parent, boolean error) {
    this.owner = null;
    name = p.getAttributeValue(parent, "name");
    if (name == null) name = Lang.getEscapedString("ui.unknown");
    startSize = p.getLongAttributeOr(parent, "startsize", 0);
    totalSize = p.getLongAttributeOr(parent, "totalsize", 0);
    long time = p.getLongAttributeOr(parent, "starttime", 0);
    startTime = (time == 0 ? new Date() : new Date(time));
    time = p.getLongAttributeOr(parent, "endtime", 0);
    endTime = (time == 0 ? null : new Date(time));
    // The attribute is spelled "transfered" both here and in toAttributes, so the two must change
    // together.
    transferred = p.getLongAttributeOr(parent, "transfered", -1);
    comment = p.getAttributeValue(parent, "comment");
    status = p.getIntAttributeOr(parent, "status", 3);
    if (error && status == 0) status = 3;
  }

  /**
   * Detaches the owner, so cancel does nothing afterwards.
   */
  public final void detachOwner() {
    owner = null;
  }

  public final void updateProgress(long transferred, int status) {
    this.transferred = transferred;
    this.status = status;
    // endTime moves to now on every update, so it records the latest progress step.
    this.endTime = new Date();
  }

  public abstract String getLabel();

  public abstract String getDetail();

  public final void cancel() {
    if (owner != null) owner.cancel();
  }

  /**
   * Produces space-separated name="value" pairs with no trailing space; endtime and comment are
   * left out when null, and the XML constructor reads their absence back as null.
   */
  public final String toAttributes() {
    String a = "";
    a += "name" + "=\"" + StringUtil.escapeXml(name) + "\" ";
    a += "startsize" + "=\"" + startSize + "\" ";
    a += "totalsize" + "=\"" + totalSize + "\" ";
    a += "starttime" + "=\"" + startTime.getTime() + "\" ";
    if (endTime != null) a += "endtime" + "=\"" + endTime.getTime() + "\" ";
    a += "transfered" + "=\"" + transferred + "\" ";
    if (comment != null) a += "comment" + "=\"" + StringUtil.escapeXml(comment) + "\" ";
    a += "status" + "=\"" + status + "\"";
    return a;
  }
}
