package app.ui;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import app.Log;
import app.lang.Lang;

// Most generic dialog. 
//   - used for creation tracking (verbose mode only)
//
public abstract class BaseDialog extends JDialog {

  // mode: 2 = modal through own event loop, 3 = modal JDialog
  private int mode;
  // true if the dialog was created without owner
  public boolean noParent;

  /**
   * Read and written only while holding the tree lock.
   */
  private boolean waiting = false;      // if a non-event thread is waiting for dialog to become invisible
  public  boolean autoDispose = true;   // disable auto resource releasing (dispose)


  // chooses correct superclass constructor depending on owner type
  public BaseDialog(Frame f, String title, int type) {
    // Only type 3 makes the JDialog itself modal. Type 2 stays non-modal and blocks in
    // setVisible() instead.
    super(f,title,(type==3));
    mode = type;
    // Swing gives a null owner a shared hidden frame, so getParent() is not null. noParent lets
    // centerOnParent() still centre on the screen.
    noParent = f==null;
    trackDialog(this,title);
  }
  public BaseDialog(Dialog d, String title, int type) {
    super(d,title,(type==3));
    mode = type;
    noParent = d==null;
    trackDialog(this,title);
  }


  // only override to have automatic release support
  public void dispose() {
    super.dispose();
    // Runs after super.dispose(). It refreshes every Refreshable component in the tree.
    if (autoDispose) releaseAll(this);
  }


  protected void finalize() throws Throwable {
    // Reports collection in verbose mode.
    untrackDialog(this);
    super.finalize();
  }


  // in mode 2 the parent is disabled and the caller blocks until the dialog is hidden
  public void setVisible(boolean show) {
    Component parent = getParent();

    if (parent != null && mode == 2) {

      // On hide, the parent is re-enabled before the dialog disappears, so focus can return to it.
      parent.setEnabled(!show);

      super.setVisible(show);

      if (show) {
        try {

          // if we're shown from event thread ...
          if (SwingUtilities.isEventDispatchThread()) {
            // read doc for EventQueue 
            EventQueue systemQueue = getToolkit().getSystemEventQueue();
            // getNextEvent() blocks. This loop keeps the UI running while the caller stays inside
            // setVisible(true) until something hides the dialog.
            while (isVisible()) {
              AWTEvent event = systemQueue.getNextEvent();
              Object source = event.getSource();
              boolean owned = isOwnedBy(source);

              // note: event source not necessarily a component (f.e. Timer)
              if (event instanceof ActiveEvent) { 
                ((ActiveEvent)event).dispatch();
                continue;
              }

              // mouse and key events for owner windows are dropped
              if (event instanceof PaintEvent
                  || source instanceof Component
                     && (!(event instanceof MouseEvent) && !(event instanceof KeyEvent) || !owned)) {
                ((Component)source).dispatchEvent(event);
              }
            } // END while
          }
          // otherwise wait in given thread ...
          else {
            // Off the event thread, the caller waits on the tree lock. setVisible(false) clears
            // waiting and wakes the single waiter, and isVisible() is rechecked after each wakeup.
            synchronized(getTreeLock()) {
              waiting = true;
              while(isVisible() && waiting) 
                getTreeLock().wait();
              waiting = false;
            }
          }
        } catch (Exception ex) { ex.printStackTrace(); }
      } else if (waiting) {

        synchronized (getTreeLock()) {
          waiting = false; 
          getTreeLock().notify();
        }

      }

    } else super.setVisible(show);
  }


  // determines if a source object is within our owner hierarchy
  private boolean isOwnedBy(Object source) {
    boolean ret = false;
    if (!(source instanceof Window)) return false;
    Window w = (Window)source;
    Window pw = getOwner();
    // True if the source is the direct owner or any owner further up the chain.
    while (pw != null && ret == false) {
      ret = w==pw;
      pw = pw.getOwner();
    }
    return ret;
  }



  // called when the dialog is closed by the window or by ESCAPE
  public abstract boolean getCeObject();



  public final void disableAutoDispose() { autoDispose = false; }



  // centers the dialog over its parent, or on the screen if there is none
  protected final void centerOnParent() {
    // Must be called after pack(), since it centres using getBounds(). Example: a parent at x=100
    // with width 800 and a dialog 300 wide give x = (800-300)/2+100 = 350.
    Component parent = noParent ? null : getParent();
    Rectangle deviceBounds = getGraphicsConfiguration().getBounds();
    int x, y;

    if (parent != null) {

      // determine position of dialog
      Rectangle size = getBounds();
      Point pLoc = parent.getLocationOnScreen();
      Dimension pSize = parent.getSize();

      // try to draw dialog into parent center
      x = (pSize.width-size.width)/2+pLoc.x;
      y = (pSize.height-size.height)/2+pLoc.y;
      // cover special cases (crop if necessary)
      if (x<0) x = 0;
      else if (x+size.width>=deviceBounds.width) x = Math.max(0, deviceBounds.width-size.width);
      if (y<0) y = 0;
      else if (y+size.height>=deviceBounds.height) y = Math.max(0, deviceBounds.height-size.height);
    }

    // no parent; draw in center of device screen
    else {
      Rectangle size = getBounds();
      x = (deviceBounds.width-size.width)/2;
      y = (deviceBounds.height-size.height)/2;
    }

    setLocation(x,y);
  }



  // root pane does support default keyboard actions mechanisms
  //   in particular, we want the keyboard ESCAPE to close dialog
  //
  protected JRootPane createRootPane() {
    ActionListener escListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) { getCeObject(); }
    };
    JRootPane rp = super.createRootPane();
    // ESC anywhere in the focused window calls getCeObject(), which OkCancelDialog maps to Cancel.
    rp.registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), 
                                   JComponent.WHEN_IN_FOCUSED_WINDOW);
    return rp;
  }



  // Handy method for putting an end to all those "gridBag.???" lines.
  //
  public static final void addToLayout(JPanel gp, JComponent c, int x, int y, int w, 
         int h, double rx, double ry) {
    UiUtils.addToGrid(gp,c,x,y,w,h,rx,ry);
  }
  public static final void addToLayout(JPanel gp,JComponent c,int x,int y,int w,int h,
                                              double rx, double ry, int fill) {
    UiUtils.addToGrid(gp,c,x,y,w,h,rx,ry,fill);
  }



  // shows an error message
  //
  public final void showError(String errString) {
    UiUtils.showErrorDialog(this,errString,
        Lang.formatWithEscaping("ui.errorTitle",getTitle()));
  }


  public final void showInfo(String message) {
    UiUtils.showInfoDialog(this,message,getTitle());
  }


  public final int showConfirm(String message) {
    return UiUtils.confirmDialog(this,message,getTitle());
  }


  public final void setDefaultButton(JButton defButton) {
    getRootPane().setDefaultButton(defButton);
  }



  // 
  // DIALOG TRACKING (only enabled by debug/verbose mode)
  //

  // stuff used for dialog-tracking and releasing
  //
  private static WeakHashMap openDialogs;
  // tracking entry of this dialog, kept so it can still be reported after the weak key is cleared
  private DialogRef trackRef;


  private static final class DialogRef {
    private WeakReference ref;
    private String title;

    public DialogRef(BaseDialog wnd, String title) {
      this.title = title;
      ref = new WeakReference(wnd);
    }

    public final void reportCollected() { 
      String refInfo = "Garbage collected: "+title;
      Log.log(refInfo);
    }

    /**
     * Returns false once the dialog has been collected, and nothing is printed then.
     */
    public final boolean dumpTo(PrintStream console) {
      Object o = ref.get();
      if (o == null) return false;

      console.println( " title = "+title);
      return true;
    }

  } // inner class DialogRef

  
  private static synchronized void trackDialog(BaseDialog wnd, String title) {
    // Tracking runs only when verbose is on at construction time.
    if (!Log.verbose) return;
    if (openDialogs == null) openDialogs = new WeakHashMap();

    // add dialog to dialog container
    DialogRef wwr = new DialogRef(wnd,title);
    // Keyed weakly by the dialog. DialogRef holds only a WeakReference, so the map value does not
    // keep its own key alive.
    openDialogs.put(wnd,wwr);
    wnd.trackRef = wwr;
  }

  
  private static synchronized boolean untrackDialog(BaseDialog wnd) {
    if (!Log.verbose) return false;

    if (openDialogs != null) {

      openDialogs.remove(wnd);
      DialogRef wwr = wnd.trackRef;
      wnd.trackRef = null;
      if (wwr != null) wwr.reportCollected();

      openDialogs.size(); // size() expunges stale entries
      if (wwr != null) return true;
    } 

    return false;
  }


  private static void releaseAll(BaseDialog wnd) { releaseTree(wnd,wnd); }


  private static void releaseTree(BaseDialog wnd, Container c) {

    // Depth-first. Containers are released before their children.
    if (c instanceof Refreshable) {
      ((Refreshable)c).release();
    }

    Component[] children = c.getComponents();

    for (int i=0;i<children.length;i++) {
      Component child = children[i];
      if (child == null) continue;

      // release on descent ...
      if (child instanceof Container) releaseTree(wnd,(Container)child);
      // release component itself
      else {
        if (child instanceof Refreshable) ((Refreshable)child).release();
      }
    }
  }


  public static synchronized void dumpUntracked(PrintStream console) {

    // Lists tracked dialogs that are still reachable.
    if (openDialogs == null) return;
    console.println("Not garbage collected TDialog references:");

    Collection drs = openDialogs.values();
    for (Iterator it = drs.iterator();it.hasNext();) {
      DialogRef wwr = (DialogRef)it.next();
      wwr.dumpTo(console);
    }
  }

}
