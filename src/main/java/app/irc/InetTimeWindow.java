package app.irc;

import app.lang.Lang;
import app.ui.ManagedFrame;
import app.ui.ProgressStrip;
import app.util.StringUtil;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** this window shows the inet time */
public final class InetTimeWindow extends ManagedFrame implements EventSink {
  
  private WindowManager window;
  private ProgressStrip panel;
  
  /** creates window */
  public InetTimeWindow(WindowManager parent_,WindowManager.FrameOwner m) {
    super(Lang.getDecodedString("ui.inettime.title"),m);
    
    window=parent_;
    
    initLayout();
    // Placement is set before the first setVisible, so the window appears at its restored or
    // default bounds.
    reset();
    setVisible(true);
  }
  
    /** starts or stops the panel along with the window's visibility */
  public final void setVisible(boolean b) {
    // panel is null until initLayout runs. The panel runs only while the window is visible.
    if(panel!=null) {
      if(b) panel.start();
      else panel.stop();
    }
    super.setVisible(b);
  }
  
    /** restores window position, or sets a default size and centers it */
  public final void reset() {
    // When openWindow reports false, the window falls back to 300x150 and is centered.
    if(!window.restoreWindowState(this,"inettime",12)) {
      setSize(300,150);
      center();
    }
  }
  
    /** returns window key */
  public final String getWindowKey() {
    return "inettime";
  }
  
    /** returns true if window can accept a specific event, depending
      * on event origin and filters */
  public final boolean accepts(String source,String filters) {
    // Only events whose source is "inettime", compared ignoring case, and that carry no filters
    // are accepted.
    if(StringUtil.equalsIgnoreCaseNullSafe(source,"inettime")&&StringUtil.isEmpty(filters)) {
      return true;
    } else return false;
  }
  
    /** creates layout */
  private void initLayout() {
    addWindowListener(new WindowAdapter() {
      // Closing the frame only hides it through hideWindow, which also stops the panel.
      public final void windowClosing(WindowEvent ev) { hideWindow(); }
      public final void windowActivated(WindowEvent ev) { fireWindowEvent(ev,true); }
      public final void windowDeactivated(WindowEvent ev) { fireWindowEvent(ev,false); }
    });
    
    fireClose();
    
    Container pane=getContentPane();
    
    panel=new ProgressStrip();
    pane.add("Center",panel);
  }
  
    /** hides window */
  public final void hideWindow() {
    window.saveWindowState(this,"inettime",12);
    
    // Stopping the panel here keeps it from running while the window is hidden.
    if(panel!=null) panel.stop();
    
    super.hideWindow();
  }
  
} /* end class InetTimeWindow */
