package app.irc;

import app.Log;
import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Vector;

/** base class for auto rules (auto-op, auto-voice, auto-mode) */
public abstract class AutoRule extends HostMask {
  
  /** channels this rule applies to, or null */
  public Vector channels;
  /** true if this rule applies to all channels */
  public boolean allChannels;
  
  public AutoRule(String mask,boolean autoRename,Vector channels,boolean allChannels) {
    super(mask,autoRename);
    
    this.channels=channels;
    this.allChannels=allChannels;
  }
  
  public AutoRule(String mask,Vector channels,boolean allChannels) {
    this(mask,true,channels,allChannels);
  }
  
    /** compares this rule with another rule */
  public boolean equals(Object o) {
    // The parent comparison runs first, so mask and rename flag must match before any channel
    // field is compared.
    if(!super.equals(o)) return false;
    
    if(o instanceof AutoRule) {
      AutoRule ar=(AutoRule)o;
      
      // A null channel list here skips the list comparison. A non-null list must equal the other
      // rule's list element by element, in the same order.
      if(channels!=null&&!channels.equals(ar.channels)) return false;
      if(allChannels!=ar.allChannels) return false;
      
      return true;
    }
    
    return false;
  }
  
    /** gets the list of channel names as a single string */
  public final String channelList() {
    return WindowManager.joinStrings(channels);
  }
  
    /** checks whether this rule applies to a specific channel */
  public final boolean appliesTo(String channelName,IrcCollator compare) {
    // allChannels overrides the list. With allChannels false, a null list matches no channel.
    if(allChannels) return true;
    if(channels==null) return false;
    
    for(int i=0;i<channels.size();i++) {
      String currentName=(String)channels.elementAt(i);
      // Names are compared under the given case mapping, so names that differ only by case under
      // it count as the same channel.
      if(compare.compare2(channelName,currentName)==0) return true;
    }
    
    return false;
  }
  
    /** returns the rule type */
  public abstract String getLabel(boolean caps);
  
  /** provides a description of the autorule, for all channels
    * or for a list of specific channels
    */
  public final String getDescription() {
    String op=getLabel(true);
    String subject=address;
    
    // Three wordings: all channels, an explicit non-empty list, or neither (a null or empty list).
    if(allChannels) return Lang.formatTwo("irc.autoDesc2",op,subject);
    else if(channels!=null&&channels.size()>0) {
      String channelList=WindowManager.joinStrings(channels);
      return Lang.formatThree("irc.autoDesc3",op,subject,channelList);
    }
    else return Lang.formatTwo("irc.autoDesc",op,subject);
  }
  
    /** writes an autorule entry in XML format */
  protected final void writeXml(PrintWriter pw,int level,String tagName) {
    writeXml(pw,level,tagName,null);
  }
  
    /** writes an autorule entry in XML format,
      * adding extra attributes if necessary
      */
  protected final void writeXml(PrintWriter pw,int level,String tagName,String extraAttrs) {
    String name=this.address;
    // The inherited inverted flag is what is stored as the autorename attribute, and loadAuto
    // reads it back as autoRename.
    boolean autoRename=this.inverted;
    StringUtil.writeIndent(pw,level);
    
    pw.print("<"+tagName);
    
    if(name!=null) {
      pw.print(" name=\""+StringUtil.escapeXml(name)+"\"");
    }
    
    pw.print(" autorename=\""+autoRename+"\"");
    
    String c=WindowManager.joinStrings(channels);
    // The channels attribute is left out when joinStrings gives null. On load its absence leaves
    // channels null, and that makes allchannels default to true.
    if(c!=null) {
      pw.print(" channels=\""+StringUtil.escapeXml(c)+"\"");
    }
    pw.print(" allchannels=\""+allChannels+"\"");
    
    if(extraAttrs!=null) pw.print(" "+extraAttrs);
    pw.println("/>");
  }
  
    /** creates an autorule of the given type from an XML element */
  public static AutoRule loadAuto(XmlParser p,ParentElement qe,int type) {
    String name=p.getAttributeValue(qe,"name");
    boolean autoRename=p.getBoolAttributeOr(qe,"autorename",true);
    
    Vector channels=null;
    String channelsStr=p.getAttributeValue(qe,"channels");
    if(channelsStr!=null) channels=WindowManager.parseServerList(channelsStr);
    
    // A missing allchannels attribute defaults to true only when no channels attribute was
    // present.
    boolean allChannels=p.getBoolAttributeOr(qe,"allchannels",channels==null);
    
    // Types 1, 2 and 3 select the AutoOpList, AutoVoiceMode and ProtectEntry factories. Any other
    // value is logged and yields null, so callers must handle null.
    switch(type) {
      case 1:
        return AutoOpList.create(name,autoRename,channels,allChannels);
      case 2:
        return AutoVoiceMode.create(name,autoRename,channels,allChannels);
      case 3:
        return ProtectEntry.create(p,qe,name,autoRename,channels,allChannels);
      default:
        if(Log.verbose) Log.log("wrong auto type");
        return null;
    }
  }
  
} /* end class AutoRule */
