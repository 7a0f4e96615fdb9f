package app.irc;

import java.io.PrintWriter;

/** private message or notice, with an optional tag */
public final class PrivateMessage extends Message implements Labeled,ListListener {
  
  private boolean notice;
  private String source;
  public String target;
  private String text;
  private int autoRenameFlag;
  
  private String tag;
  
  public PrivateMessage(int msgId,String time,Object owner,boolean isNotice,
                        String from,String to,String text_,
                        int autoRenameFlag) {
    super(msgId,time,owner);
    
    notice=isNotice;
    source=from;
    target=to;
    text=text_;
    this.autoRenameFlag=autoRenameFlag;
  }
  
  private boolean hasTag() {
    if(tag!=null) return true;
    else return false;
  }
  
    /** sets optional tag */
  public final void addItem(String ctcpTag) {
    // The tag only changes how the header is written, through the flag passed to writeSystemReply
    // or writeMarkedAction.
    tag=ctcpTag;
  }
  
    /** replaces text object */
  public final void removeItem(String replacementText) {
    // Replaces the body used by writeContent, writeLine and getRawText.
    text=replacementText;
  }
  
    /** writes contents of message to document */
  public final void writeContent(IrcDocument doc) {
    // Notices use the system-reply form and other messages the marked-action form. Both are told
    // whether a tag is set.
    if(notice) writeSystemReply(doc,target,hasTag());
    else writeMarkedAction(doc,target,hasTag());
    
    if(text!=null) {
      writeText(doc,text,autoRenameFlag);
    }
    
    writeEnd(doc);
  }
  
    /** writes contents of message to stream in specified log mode */
  public final boolean writeLine(PrintWriter pw,int mode) {
    // If writeLogLine handles the mode, nothing more is written. Only mode 2 (text) is written
    // here; other modes return false.
    if(writeLogLine(pw,mode)) return true;
    
    if(mode==2) {
      if(notice) writeSystemReply(pw,target,hasTag());
      else writeMarkedActionPlain(pw,target,hasTag());
      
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
    
    if((base=super.getRawText())!=null) return base;
    
    // Rebuilt IRC line, for example ":nick PRIVMSG #chan :hello". A null text gives an empty
    // trailing parameter.
    return ":"+source+" "+(notice?"NOTICE":"PRIVMSG")+" "+target+" :"+(text!=null?text:"");
  }
  
    /** always returns true for this message type */
  public final boolean getCeObject() {
    return true;
  }
  
    /** implements method in Labeled */
  public final String getLabel() {
    return source;
  }
  
} /* end class PrivateMessage */
