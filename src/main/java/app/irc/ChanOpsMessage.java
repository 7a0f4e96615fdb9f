/*
 * Holds one message or notice sent to a channel's operators and renders it three ways:
 * writeContent draws it into a chat document, writeLine writes it to a log stream, and getRawText
 * rebuilds the equivalent IRC line. All fields are set once by the constructor and are only read
 * afterwards.
 */
package app.irc;

import app.lang.Lang;

import java.io.PrintWriter;
import java.util.Vector;

/** message or notice to the operators of a channel */
public final class ChanOpsMessage extends Message {
  
  private boolean notice;
  private String source;
  private Vector nicks;
  private String channel;
  private String text;
  private int autoRenameFlag;
  
  public ChanOpsMessage(int msgId,String time,Object owner,boolean isNotice,
                        String from,Vector nicks_,
                        String channel_,String text_,
                        int autoRenameFlag) {
    super(msgId,time,owner);
    
    notice=isNotice;
    source=from;
    nicks=nicks_;
    channel=channel_;
    text=text_;
    this.autoRenameFlag=autoRenameFlag;
  }
  
  /**
   * The document shows a localized target built from the channel, while text-mode logs use the
   * plain form "<channel> ops", e.g. "#dev ops".
   */
  private String getOpsTarget() {
    return Lang.formatOne("irc.msgChanOps",channel);
  }
  
    /** writes contents of message to document */
  public final void writeContent(IrcDocument doc) {
    // The third argument is false here, whereas PrivateMessage passes whether it carries a tag; a
    // channel-ops message never has one.
    if(notice) writeSystemReply(doc,getOpsTarget(),false);
    else writeMarkedAction(doc,getOpsTarget(),false);
    
    if(text!=null) {
      writeText(doc,text,autoRenameFlag);
    }
    
    writeEnd(doc);
  }
  
    /** writes contents of message to stream in specified log mode */
  public final boolean writeLine(PrintWriter pw,int mode) {
    // The base class handles any mode it knows and returns true; only mode 2 (plain text) is
    // written here, and every other mode returns false.
    if(writeLogLine(pw,mode)) return true;
    
    if(mode==2) {
      if(notice) writeSystemReply(pw,channel+" ops",false);
      else writeMarkedActionPlain(pw,channel+" ops",false);
      
      if(text!=null) {
        pw.print(text);
      }
      
      pw.println();
    }
    else return false;
    
    return true;
  }
  
    /** returns the RAW equivalent of this action */
  public final String getRawText() {
    String base;
    
    // A raw line kept by the base class takes precedence over rebuilding one.
    if((base=super.getRawText())!=null) return base;
    
    boolean first=true;
    StringBuffer targets=new StringBuffer();
    // Joins the nicks with commas; nicks must be non-null. For example, nicks [a, b], source x,
    // text "hi", not a notice gives ":x PRIVMSG a,b :hi".
    for(int i=0;i<nicks.size();i++) {
      String nick=(String)nicks.elementAt(i);
      if(!first) targets.append(",");
      else first=false;
      targets.append(nick);
    }
    
    return ":"+source+" "+(notice?"NOTICE":"PRIVMSG")+" "+targets.toString()+" :"+(text!=null?text:"");
  }
  
} /* end class ChanOpsMessage */
