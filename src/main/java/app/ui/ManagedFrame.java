package app.ui;

import app.Log;
import app.irc.WindowManager.FrameOwner;
import app.lang.Lang;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Frame that notifies its owners of frame events and, in debug mode,
 * keeps track of frames that have not been garbage collected.
 */
public class ManagedFrame extends JFrame {
	/** Owners that are notified of frame events */
	private Vector listeners;
	private boolean visible;
	/** When false, hideWindow() only hides the frame instead of disposing it */
	public boolean disposeOnClose = true;
	/** Will only be created if debug is set */
	private static WeakHashMap tracked;
	private static boolean swingChecked = false;
	/** Tracking entry of this frame, kept here because the weak map key is cleared before finalize */
	private TrackedFrame trackedEntry;

	public ManagedFrame(String name, FrameOwner owner) {
		super(name);
		// Closing the window does nothing by itself; hiding or disposing is left to code such as
		// hideWindow().
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Seeds the cached state so the first setVisible call notifies owners only on a real
		// change.
		visible = isVisible();
		if (owner != null) {
			listeners = new Vector();
			listeners.addElement(owner);
		}
		registerTracking(this, name);
	}

	public ManagedFrame(String name) {
		this(name, null);
	}

	/**
	 * Only the first owner is told about a close, whether it came from the constructor or the
	 * first addListener call.
	 */
	public final void fireClose() {
		if (listeners != null && listeners.size() > 0) {
			FrameOwner owner = (FrameOwner)listeners.elementAt(0);
			owner.onFrameClose(this);
		}
	}

	public static final void addToGrid(JPanel p,
		JComponent comp, int x, int y, int w, int h, double wx, double wy) {
		UiUtils.addToGrid(p, comp, x, y, w, h, wx, wy);
	}

	/**
	 * Centres on the screen at the current size. For example, a 400x300 frame on a 1920x1080
	 * screen moves to 760, 390.
	 */
	public final void center() {
		Rectangle buttonfield = getBounds();
		Dimension screen = UiUtils.screenSize();
		int x = (screen.width - buttonfield.width) / 2;
		int y = (screen.height - buttonfield.height) / 2;
		setBounds(new Rectangle(x, y, buttonfield.width, buttonfield.height));
	}

	public void hideWindow() {
		setVisible(false);
		if (disposeOnClose) {
			dispose();
		}
	}

	/**
	 * Dropping the listeners means later visibility changes and window events reach nobody. A
	 * later addListener starts a fresh list.
	 */
	public void dispose() {
		super.dispose();
		listeners = null;
		disposeTree(this);
	}

	/**
	 * Runs when the frame is collected; in debug mode it logs the title and removes the tracking
	 * entry.
	 */
	protected void finalize() throws Throwable {
		unregisterTracking(this);
		super.finalize();
	}

	public void setVisible(boolean isShowing) {
		super.setVisible(isShowing);
		// Owners hear only about actual changes, not repeated calls with the same state.
		if (visible != isShowing) {
			visible = isShowing;
			fireVisibility(visible);
		}
	}

	/** Adds an owner to be notified of frame events */
	public final void addListener(FrameOwner owner) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(owner);
	}

	private void fireVisibility(boolean visible) {
		if (listeners == null)
			return;
		for (int i = 0; i < listeners.size(); i++) {
			FrameOwner owner = (FrameOwner)listeners.elementAt(i);
			owner.onChildClosed(this, visible);
		}
	}

	protected final void fireWindowEvent(WindowEvent e, boolean added) {
		if (listeners == null)
			return;
		for (int i = 0; i < listeners.size(); i++) {
			FrameOwner owner = (FrameOwner)listeners.elementAt(i);
			e.getOppositeWindow();
			owner.trackWindow(this, added);
		}
	}

	// -- These methods make it easy to issue dialog messages
	// in response to frame events

	/** Show an error message in response to a frame-related event. */
	public final void showError(String message) {
		UiUtils.showErrorDialog(this, message,
			Lang.formatWithEscaping("ui.errorTitle", getTitle()));
	}

	public final void showMessage(String message, String messageTitle) {
		UiUtils.showErrorDialog(this, message, messageTitle);
	}

	public final static void showMessageFor(Component f, String message, String messageTitle) {
		UiUtils.showErrorDialog(f, message, messageTitle);
	}

	/** Convenience method for confirming choices from a frame. */
	public final int showOption(String message) {
		return UiUtils.confirmDialog(this, message, getTitle());
	}

	public final int showOptionWith(String message, String messageTitle) {
		return UiUtils.confirmDialog(this, message, messageTitle);
	}

	/** Adds window to a table of registered windows */
	private static synchronized void registerTracking(ManagedFrame f,
		String title) {
		if (!Log.verbose) {
			tracked = null;
			return;
		}
		if (tracked == null)
			tracked = new WeakHashMap();
		f.trackedEntry = new TrackedFrame(f, title);
		tracked.put(f, f.trackedEntry);
		if (!swingChecked) {
			installSwingCheck();
		}
	}

	/**
	 * The thread checker is installed once per process, when the first frame is tracked in debug
	 * mode.
	 */
	private static synchronized void installSwingCheck() {
		if (!swingChecked) {
			swingChecked = true;
			RepaintManager.setCurrentManager(new SwingThreadChecker());
			System.out.println("Checking Swing thread usage.");
		}
	}

	/** Removes window from a table of registered windows.
	 * Does nothing unless debug mode is on. */
	private static synchronized boolean unregisterTracking(
		ManagedFrame f) {
		if (!Log.verbose)
			return false;
		if (tracked != null) {
			TrackedFrame tf = f.trackedEntry;
			tracked.remove(f);
			if (tf != null) {
				tf.reportCollected();
			}
			tracked.size();
			return tf != null;
		}
		return false;
	}

	private static final class TrackedFrame {
		private WeakReference ref;
		private String title;

		public TrackedFrame(ManagedFrame f, String title) {
			this.title = title;
			ref = new WeakReference(f);
		}

		public final void reportCollected() {
			Log.log("Garbage collected: " + title);
		}

		public final boolean dumpTitle(PrintStream out) {
			// Frames that were already collected print nothing here.
			if (ref.get() != null) {
				out.println(" title = " + title);
				return true;
			}
			return false;
		}
	}

	/**
	 * Debug routine.  Prints the titles of tracked frames
	 * that are still reachable.
	 */
	public static synchronized void dumpLeaks(PrintStream buf) {
		if (tracked == null)
			return;
		buf.println("Not garbage collected TFrame references:");
		Iterator iter = tracked.values().iterator();
		while (iter.hasNext()) {
			TrackedFrame wr = (TrackedFrame)iter.next();
			wr.dumpTitle(buf);
		}
	}

	// === Some static helper methods that are related to frame work ===

	/** Refreshes every Refreshable component within the frame. */
	private static void disposeTree(ManagedFrame top) {
		disposeRecursive(top, top);
	}

	/** Refreshes every Refreshable component within the container tree. */
	public static void disposeAll(Container top) {
		disposeRecursive(null, top);
	}

	private static void disposeRecursive(ManagedFrame top,
		Container child) {
		if (child instanceof Refreshable) {
			Refreshable cb = (Refreshable)child;
			cb.release();
		}
		// Depth first, with each container handled before its children. Null children are skipped.
		Component[] children = child.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] == null)
				continue;
			if (children[i] instanceof Container) {
				disposeRecursive(top, (Container)children[i]);
			} else if (children[i] instanceof Refreshable) {
				Refreshable rf = (Refreshable)children[i];
				rf.release();
			}
		}
	}

	/**
	 * Debug repaint manager that checks every repaint request made off the event dispatch thread.
	 */
	final static class SwingThreadChecker extends RepaintManager {
		public final synchronized void addInvalidComponent(JComponent jComponent) {
			checkThread();
			super.addInvalidComponent(jComponent);
		}

		private static void checkThread() {
			if (!SwingUtilities.isEventDispatchThread()) {
				Exception x = new Exception();
				StackTraceElement[] trace = x.getStackTrace();
				// The last stack element is the outermost caller, so this matches on the class
				// that started the thread. The two listed callers are let through, and any other
				// ends the program.
				String caller = trace[trace.length - 1].getClassName();
				if (caller.equals("sun.awt.image.ImageFetcher")) {
					System.out.println(
						"Ignoring sun.awt.image.ImageFetcher thread bug.");
					return;
				}
				if (caller.equals("app.browser.PageBrowser$PageLoader")) {
					System.out.println(
						"Ignoring JEditorPane$PageLoader thread bug.");
				} else {
					System.out.println("Wrong Thread");
					Thread.dumpStack();
					// Exits the whole application, with status 0.
					System.exit(0);
				}
			}
		}

		public final synchronized void addDirtyRegion(JComponent c,
			int x, int y, int w, int h) {
			checkThread();
			super.addDirtyRegion(c, x, y, w, h);
		}
	}
}
