package app.irc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Test helper: the program started as a user starts it (CBIRC.main with its flags) against an
 * ngircd on loopback, and the means to type into its input lines and read its panes.
 */
public class ProgramFixture
{
	public final IrcTestServer server;
	public final WindowManager.FrameOwner frame;

	/** Starts ngircd and the program; {0} in an argument stands for the server's port. */
	public ProgramFixture(String... args) throws Exception
	{
		this(new IrcTestServer(), args);
	}

	/** Starts the program against an ngircd the test started first (e.g. to write its port into a file). */
	public ProgramFixture(IrcTestServer server, String... args) throws Exception
	{
		this.server = server;
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = args[i].replace("{0}", String.valueOf(server.port));
		Class.forName("CBIRC").getMethod("main", String[].class).invoke(null, (Object)a);
		frame = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof WindowManager.FrameOwner && f.isShowing())
					return (WindowManager.FrameOwner)f;
			return null;
		});
	}

	/** Polls on the event thread until the condition gives a non-null, non-false value (15 s). */
	public static <T> T waitFor(Callable<T> condition) throws Exception
	{
		for (int i = 0; i < 150; i++)
		{
			Object[] box = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try { box[0] = condition.call(); }
				catch (Exception e) { box[0] = null; }
			});
			if (box[0] != null && !Boolean.FALSE.equals(box[0]))
				return (T)box[0];
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Every component of the given type in the program's open windows. */
	public static <T> List<T> find(Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				collect(w, type, found);
		return found;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found)
	{
		if (type.isInstance(c) && c.isShowing())
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collect(child, type, found);
	}

	/** Types a line into the input of the pane whose window or tab shows the title, and sends it. */
	public void type(String title, String line) throws Exception
	{
		InputPane input = waitFor(() -> {
			for (InputPane p : find(InputPane.class))
			{
				Window w = SwingUtilities.getWindowAncestor(p);
				if (title == null || (w instanceof Frame && ((Frame)w).getTitle().contains(title))
						|| tabTitle(p).contains(title))
					return p;
			}
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			input.setText(line);
			input.submit();
		});
	}

	private static String tabTitle(Component c)
	{
		for (Component p = c; p != null; p = p.getParent())
			if (p.getParent() instanceof javax.swing.JTabbedPane)
			{
				javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane)p.getParent();
				return tabs.getTitleAt(tabs.indexOfComponent(p));
			}
		return "";
	}

	/** The text of every chat pane that is showing, one after the other. */
	public static String shownText() throws Exception
	{
		return waitFor(() -> {
			StringBuilder b = new StringBuilder();
			for (LinkTextPane p : find(LinkTextPane.class))
				b.append(p.getDocument().getText(0, p.getDocument().getLength())).append('\n');
			return b.toString();
		});
	}

	/** Waits until a showing chat pane holds the text. */
	public static void waitForText(String text) throws Exception
	{
		waitFor(() -> {
			for (LinkTextPane p : find(LinkTextPane.class))
				if (p.getDocument().getText(0, p.getDocument().getLength()).contains(text))
					return true;
			return false;
		});
	}

	public void close()
	{
		for (Window w : Window.getWindows())
			w.dispose();
		server.stop();
	}
}
