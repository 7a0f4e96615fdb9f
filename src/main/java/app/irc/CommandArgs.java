package app.irc;

import app.Log;
import app.util.MutableString;

import java.util.Vector;

/** contains information used for various command-lines. */
public class CommandArgs {
  
    /** parent connection */
  public IrcSession parent;
  /** owner object, or null */
  public Object owner;
  /** the chat document that this command was issued for */
  public IrcDocument listener;
  /** text of command */
  private String text;
  /** flags */
  private int flags;
  
  /** token list, first dimension; Strings */
  protected Vector tokens=new Vector();
  /** start indexes (in text) of each token; Integers */
  protected Vector offsets=new Vector();
  /** flag token list, second dimension; Strings */
  private Vector flagTokens=null;
  
  /** optional data; used for various purposes */
  public Object data;
  /** optional label, or null */
  public String label;
  
    /** creates object and fills in text */
  public CommandArgs(IrcSession parent,Object owner,IrcDocument listener,String text_,int flags) {
    this.parent=parent;
    this.owner=owner;
    this.listener=listener;
    text=text_;
    this.flags=flags;
  }
  
    /** creates object with no text */
  public CommandArgs(IrcSession parent,Object owner,IrcDocument listener,int flags) {
    // The cast selects the String constructor; a bare null would be ambiguous with the String[]
    // constructor.
    this(parent,owner,listener,(String)null,flags);
  }
  
    /** builds object from list of strings */
  public CommandArgs(IrcSession parent,Object owner,IrcDocument listener,String[] tokens_,int flags) {
    this.parent=parent;
    this.owner=owner;
    this.listener=listener;
    this.flags=flags;
    setTokens(tokens_);
  }
  
    /** adds tokens from an array */
  private void setTokens(String[] tokens_) {
    // Tokens are joined with single spaces, and each offset is where that token starts in the
    // joined text. Example: {"msg","nick","hi"} gives "msg nick hi" with offsets 0, 5, 10.
    text=null;
    
    // An empty array leaves text null and no tokens.
    for(int i=0;i<tokens_.length;i++) {
      int os;
      
      if(text==null) {
        os=0;
        text=tokens_[i];
      } else {
        os=text.length()+1;
        text+=" "+tokens_[i];
      }
      tokens.addElement(tokens_[i]);
      offsets.addElement(new Integer(os));
    }
  }
  
    /** returns channel object if owner is a channel, or null */
  public final Channel getCeObject() {
    if(owner instanceof Channel) return (Channel)owner;
    else return null;
  }
  
    /** returns name of channel object if owner is a channel, or null */
  public String getCeName() {
    Channel c;
    
    if((c=getCeObject())!=null) return c.name;
    else return null;
  }
  
    /** returns conversation object if owner is a conversation, or null */
  public final QueryModel getCnObject() {
    if(owner instanceof QueryModel) return (QueryModel)owner;
    else return null;
  }
  
    /** returns flags */
  public final int getFlags() {
    return flags;
  }
  
    /** returns true if command is hidden */
  public final boolean isHidden() {
    // Flag bits are tested independently: 2 italic code, 4 hidden, 0x80 secret.
    if((flags&4)==4) return true;
    else return false;
  }
  
    /** returns true if command is secret */
  public final boolean isSecret() {
    if((flags&0x80)==128) return true;
    else return false;
  }
  
    /** parses command */
  public final boolean parse(Command cmd) {
    // Flag tokens exist only for prefixed commands. Otherwise hasFlag returns false and
    // getFlagValue returns its default.
    if(cmd.isPrefixed()) flagTokens=new Vector();
    
    MutableString raw=new MutableString(text);
    
    // process may rewrite the text through the MutableString. The rewritten value is kept only
    // when it reports success.
    if(cmd.process(raw,tokens,offsets,flagTokens)) {
      text=raw.value;
      return true;
    }
    else return false;
  }
  
    /** parses alias */
  public final boolean parse(Alias alias) {
    MutableString raw=new MutableString(text);
    
    if(Alias.listInto(raw,tokens,offsets)) {
      text=raw.value;
      return true;
    }
    else return false;
  }
  
    /** returns text */
  public final String getText() {
    return getTextOrEmpty(true);
  }
  
    /** returns text, or empty string if there's no text */
  public final String getTextOrEmpty(boolean def) {
    String t=text;
    // With def false, null text becomes "". With def true, null is returned as is.
    if(!def&&t==null) t="";
    return t;
  }
  
    /** returns a token */
  public final String getToken(int index) {
    // index must be below getTokenCount(), or Vector.elementAt throws.
    return (String)tokens.elementAt(index);
  }
  
    /** returns remainder, starting from a token */
  public final String getTokenRest(int index) {
    int offset=((Integer)offsets.elementAt(index)).intValue();
    // Keeps the original spacing of the rest. Example: "kick nick  bye now" with index 2 gives
    // "bye now".
    return text.substring(offset);
  }
  
    /** returns a range of tokens, not including trailing spaces */
  public final String getTokenRange(int startToken,int endToken) {
    int startOffset=((Integer)offsets.elementAt(startToken)).intValue();
    
    // When endToken is the last token, the range runs to the end of the text.
    if(endToken+1 == tokens.size()) return text.substring(startOffset);
    
    // Otherwise the range ends just before the next token's start, with spaces trimmed back.
    // Example: "a  b c", offsets 0, 3, 5, range(0,0) gives "a".
    int endOffset=((Integer)offsets.elementAt(endToken+1)).intValue()-1;
    while(text.charAt(endOffset)==' ') endOffset--;
    endOffset++;
    return text.substring(startOffset,endOffset);
  }
  
    /** returns number of tokens */
  public final int getTokenCount() {
    return tokens.size();
  }
  
    /** returns true if user entered a command with the italic code. */
  public final boolean getItalicCode() {
    if((flags&2)==2) return true;
    else return false;
  }
  
    /** returns true if the specified flag was set */
  public final boolean hasFlag(char f) {
    return hasFlag(Character.toString(f));
  }
  
    /** returns true if the specified flag was set */
  public final boolean hasFlag(String flag) {
    if(flagTokens==null) return false;
    
    // Only the query is upper-cased, and it matches anywhere inside a stored flag token, so "n"
    // matches the token "XN5".
    flag=flag.toUpperCase();
    
    for(int i=0;i<flagTokens.size();i++) {
      String ft=(String)flagTokens.elementAt(i);
      if(ft.indexOf(flag)!=-1) return true;
    }
    
    return false;
  }
  
    /** gets a positive integer value associated with the specified flag;
      * returns default if flag was not set
      */
  public final int getFlagValue(char f,int def) {
    return getFlagValue(Character.toString(f),def);
  }
  
    /** gets a positive integer value associated with the specified flag;
      * returns default if flag was not set
      */
  public final int getFlagValue(String flag,int def) {
    if(flagTokens==null) return def;
    
    flag=flag.toUpperCase();
    
    for(int i=0;i<flagTokens.size();i++) {
      String ft=(String)flagTokens.elementAt(i);
      int index;
      
      if((index=ft.indexOf(flag))!=-1) {
        // The digits right after the flag form the value: flag "t" with token "T30" gives 30. A
        // token with no digits, or with digits too large for parseInt, moves the search on to the
        // next token.
        int start=index+flag.length();
        int end=start;
        while(end<ft.length()&&Character.isDigit(ft.charAt(end))) end++;
        
        if(end>start) {
          try {
            return Integer.parseInt(ft.substring(start,end));
          }
          catch(Exception e) {
            if(Log.isActive) e.printStackTrace();
          }
        }
      }
    }
    
    return def;
  }
  
} /* end class CommandArgs */
