package app.irc;

import app.ui.GridPanel2;
import app.ui.UiUtils;
import app.util.MutableString;
import app.util.ValueHolder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 *  A tab panel with some common methods shared by all tabs.
 */
public abstract class TabPanel
{
    /**
     *  The top GUI component of the tab. This component should be set by subclasses when the
     *  <code>buildComponent()</code> is called.
     */
    public JComponent component = null;

    /**
     *  The original component before it was wrapped in a scroll pane, or null if it was one
     *  already.
     */
    protected JComponent innerComponent = null;

    /**
     *  An item used to represent this panel within the tree.
     */
    protected TreeItemNode helper = null;

    /**
     *  Set to true if the tab requires a refresh because information in it has changed.
     */
    public boolean dirty = false;

    /**
     *  The preferred width of the panel.
     */
    public int preferredWidth = 600;

    /**
     *  The preferred height of the panel.
     */
    public int preferredHeight = 400;


    /**
     * A default sizing panel.
     */
    protected final class SizedPanel extends GridPanel2
    {
        public SizedPanel(boolean compact)
        {
            super(compact ? 18 : 10);
        }


        public SizedPanel()
        {
            this(true);
        }


        // -=- Size Methods -=-

        /**
         * Returns the minimum size of this panel.
         */
        public Dimension getMinimumSize()
        {
            return new Dimension(preferredWidth, preferredHeight);
        }


        public Dimension getPreferredSize()
        {
            Dimension size = super.getPreferredSize();

            return new Dimension(Math.max(size.width, preferredWidth), Math.max(size.height, preferredHeight));
        }
    }


    /**
     * Returns the title for this tab.
     */
    public abstract String getTitle();


    /**
     * Called to build the GUI for this tab.
     */
    public abstract void buildComponent();


    /**
     * Called when this tab is refreshed.
     */
    public abstract void refresh();


    /**
     *  Returns a one-sentence description of this tab, or null if none.
     */
    public String getHint()
    {
        return null;
    }


    /**
     *  Returns the GUI component used to display this panel. This component may be part of
     *  a <code>JScrollPane</code> within the dialog.
     */
    public final JComponent getView()
    {
        return buildView(true);
    }


    /**
     *  Returns the GUI component used to display this panel.
     *
     * @param  scroller  true to add a titled border to the resulting component
     * @return           The build view value
     */
    public final JComponent buildView(boolean scroller)
    {
        if (component == null)
        {
            buildComponent();

            // Make sure that all components are wrapped in a scroll pane
            if (!(component instanceof JScrollPane))
            {
                // Store the original component so we can refresh it later
                innerComponent = component;

                // Build the outer, scroll pane container
                component = new JScrollPane(component);
            }

            // Wrap the component in a titled border
            if (scroller)
            {
                // add a titled border
                setTitledBorder(component, getTitle());
            }

            dirty = false;
        }
        else if (dirty)
        {
            refresh();
            dirty = false;
        }

        return component;
    }


    /**
     * Sets a titled border with an enlarged font on a component.
     */
    public static void setTitledBorder(JComponent c, String title)
    {
        Font font = c.getFont();
        Font headFont = new Font(font.getName(), font.getStyle(), font.getSize() + 4);

        c.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title, TitledBorder.CENTER, TitledBorder.ABOVE_TOP, headFont, Color.blue));
    }


    /**
     *  Returns an item that can be used to represent this panel in the dialog. Only one such
     *  object is created per panel.
     */
    public final TreeItemNode getHelper()
    {
        if (helper == null)
        {
            helper = new TreeItemNode(this);
        }

        return helper;
    }


    /**
     * Marks this panel as dirty so it will be updated when it is eventually shown.
     */
    public final void markDirty()
    {
        dirty = true;
    }


    /**
     * Receives events from the rest of the program.
     */
    public abstract boolean handleEvent(MutableString eventId, ValueHolder result);


    /**
     * Resets the state of this tab.
     */
    public abstract void reset();


    /**
     * Helper that adds a component to a particular gridbag position.
     */
    public static void addToGrid(JPanel grid, JComponent item, int x, int y, int w, int h, double wx, double wy)
    {
        UiUtils.addToGrid(grid, item, x, y, w, h, wx, wy);
    }


    /**
     * Helper that adds a component to a particular gridbag position with an alignment.
     */
    public static void addToGridAligned(JPanel grid, JComponent item, int x, int y, int w, int h, double wx, double wy, int align)
    {
        UiUtils.addToGrid(grid, item, x, y, w, h, wx, wy, align);
    }
}
