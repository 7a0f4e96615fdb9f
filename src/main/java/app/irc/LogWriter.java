package app.irc;

import app.Log;
import app.lang.Lang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

/** output class used to write to log file. */
public final class LogWriter implements DocumentObserver {
  
    /** output object */
  private PrintWriter pw;
  /** output mode */
  private int mode;
  /** underlying file */
  public File file;
  /** true if writes failed */
  private boolean failed=false;
  /** owner */
  public Object owner;
  /** listener */
  public IrcDocument listener;
  
    /** creates object and opens file */
  public LogWriter(File f,boolean append,int mode_,Object owner_,IrcDocument listener_) throws Exception {
    file=f;
    mode=mode_;
    owner=owner_;
    listener=listener_;
    
    // An open failure propagates out of the constructor and no writer exists. With append false,
    // an existing file is truncated.
    pw=new PrintWriter(new FileOutputStream(file,append));
  }
  
    /** creates object and opens file in raw mode */
  public LogWriter(File f,boolean append) throws Exception {
    // Mode 1 is raw (see getModeName). With no listener, writeHeader prints nothing and registers
    // no observer.
    this(f,append,1,null,null);
  }
  
    /** writes file header */
  public final void writeHeader() {
    // Modes are 1 raw, 2 text and 3 xml, and raw has no header. Registration with the listener
    // happens only after the header is printed.
    if(mode==3) {
      WindowManager.writeHeader(pw,"irclog");
      pw.println("<irclog version=\"1.0\">");
    }
    else if(mode==2) {
      Date now=new Date();
      String stamp=Lang.formatDate("irc.log.start",now);
      pw.println(stamp);
    }
    
    if(listener!=null) listener.addObserver(this);
  }
  
    /** writes file footer */
  private void writeFooter() {
    if(pw==null) return;
    
    if(mode==3) {
      pw.println("</irclog>");
    }
    else if(mode==2) {
      Date now=new Date();
      String stamp=Lang.formatDate("irc.log.stop",now);
      pw.println(stamp);
    }
    else return;
  }
  
    /** returns an identifier indicating the current file mode */
  public final String getModeName() {
    switch(mode) {
      case 1: return "raw";
      case 2: return "text";
      case 3: return "xml";
      default: if(Log.verbose) Log.log("Unknown log mode: "+mode);
               return "unknown";
    }
  }
  
    /** closes file */
  public final boolean close() {
    // The footer must be written while pw is still open. After close, pw is null, so writeLine,
    // write and a second close must not follow.
    writeFooter();
    
    if(listener!=null) listener.removeObserver(this);
    pw.close();
    // PrintWriter does not throw on I/O failure. checkError reports whether any write or the final
    // flush failed, and that becomes the return value.
    failed=pw.checkError();
    pw=null;
    
    if(!failed) return true;
    else return false;
  }
  
    /** writes a line in log file */
  public final void writeLine(String line) {
    pw.println(line);
  }
  
    /** writes a message in log file */
  public final boolean write(Message msg) {
    return msg.writeLine(pw,mode);
  }
  
} /* end class LogWriter */
