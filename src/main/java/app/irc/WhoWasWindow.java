package app.irc;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.ManagedFrame;
import app.ui.UiUtils;
import app.util.StringUtil;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 *  A who is/was window frame that holds the list of WhoisInfos returned by a call to WHOIS.
 */
public final class WhoWasWindow extends ManagedFrame implements EventSink, ItemSource
{
    /**  The items to show in this window. */
    private Vector entries;
    /**  The nickname to display and use to match this window. */
    private String nick;
    /**  The window manager used to manage service windows. */
    private WindowManager frameManager;
    /**  The server we're from. */
    public IrcSession server;

    /**
     *  The table model used for display.
     */
    private DefaultTableModel tableModel;

    /**
     *  The table to display.
     */
    private JTable table;


    /**
     *  Creates a who is/was window with the specified properties.
     *
     * @param  entries       The entries that were returned from WHOIS
     * @param  nick          The nickname that was queried
     * @param  online        true to use the "is" title rather than the "was" title
     * @param  frameManager  The window manager used to manage service windows
     * @param  server        The server we're connected to
     * @param  parent        The parent window
     */
    public WhoWasWindow(Vector entries, String nick, boolean online, WindowManager frameManager, IrcSession server, WindowManager.FrameOwner parent)
    {
        super(Lang.formatMaybeEscaped(online ? "ui.whois.titleIs" : "ui.whois.titleWas", nick, false), parent);

        this.entries = entries;
        this.nick = nick;
        this.frameManager = frameManager;
        this.server = server;

        buildUi();
        reset();
        setVisible(true);
    }


    /**
     *  Resets this window to its original size.
     */
    public void reset()
    {
        // restore the saved window or use the default size
        if (!frameManager.restoreWindowState(this, "whoiswas", 6))
        {
            this.setSize(480, 200);
            this.center();
        }
    }


    /**
     *  Returns the key used to represent this window.
     */
    public String getWindowKey()
    {
        return "whoiswas " + nick;
    }


    /**
     *  Tests to see if this window accepts an event.
     *
     * @param  type  The type of the event
     * @param  target  The name of the event
     * @return  true if the specified event is one that this window accepts
     */
    public boolean accepts(String type, String target)
    {
        if (StringUtil.equalsIgnoreCaseNullSafe(type, "whoiswas") && StringUtil.equalsIgnoreCaseNullSafe(target, nick))
        {
            return true;
        }

        return false;
    }


    /**
     *  Returns the server we're supposed to be using.
     */
    public IrcSession getTarget()
    {
        return server;
    }


    /**
     * Constructs the dialog view of this object.
     */
    private void buildUi()
    {
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                hideWindow();
            }


            public void windowActivated(WindowEvent e)
            {
                fireWindowEvent(e, true);
            }


            public void windowDeactivated(WindowEvent e)
            {
                fireWindowEvent(e, false);
            }
        });

        fireClose();

        Container cp = getContentPane();

        // build gui
        GridPanel2 gp = new GridPanel2();

        addToGrid(gp, new FormLabel(Lang.getEscapedString("ui.whois.numNicks") + ": "), 0, 0, 1, 1, 0.0, 0.0);
        addToGrid(gp, new JLabel("" + entries.size()), 1, 0, 1, 1, 1.0, 0.0);

        // set up table data
        WhoisInfo info = (WhoisInfo)entries.elementAt(0);

        Object[] obj = info.getRowLabels();

        Object[][] data = new Object[entries.size()][obj.length];

        for (int i = 0; i < entries.size(); i++)
        {
            info = (WhoisInfo)entries.elementAt(i);

            info.fillValues(data[i]);
        }

        // make table
        tableModel = new DefaultTableModel(data, obj)
        {
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                handlePopup(e);
            }


            public void mousePressed(MouseEvent e)
            {
                handlePopup(e);
            }


            public void mouseReleased(MouseEvent e)
            {
                handlePopup(e);
            }
        });

        cp.add("North", gp);
        cp.add("Center", new JScrollPane(table));

        UiUtils.packColumns(table);
    }


    /**
     * Called when this window is hidden.
     */
    public void hideWindow()
    {
        frameManager.saveWindowState(this, "whoiswas", 6);
        super.hideWindow();
    }


    /**
     *  Handles popup menu actions.
     */
    private void handlePopup(MouseEvent e)
    {
        // bring up menu
        if (e.isPopupTrigger())
        {
            // make sure click is in a valid location
            int row = table.rowAtPoint(e.getPoint());
            int col = table.columnAtPoint(e.getPoint());

            if ((row == -1) || (col == -1))
                return;

            table.changeSelection(row, col, false, false);

            // only show menu if appropriate
            if (col == 9)
            {
                // show popup menu
                JPopupMenu popup = new JPopupMenu();

                addJoinItems(popup, row);

                if (popup.getComponentCount() == 0)
                {
                    return;
                }

                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }


    /**
     *  Adds join menu items that allow joining channels.
     */
    private void addJoinItems(JPopupMenu popup, int row)
    {
        WhoisInfo info = (WhoisInfo)entries.elementAt(row);

        Vector channels = info.channels;

        if ((channels == null) || (channels.size() == 0))
        {
            return;
        }

        for (int i = 0; i < channels.size(); i++)
        {
            String channel = server.stripPrefix2((String)channels.elementAt(i));
            JMenuItem item = new JMenuItem(Lang.formatEscapedOne("ui.whois.menuJoin", channel));

            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    server.joinChannelByName(channel);
                }
            });
            popup.add(item);
        }
    }
}
