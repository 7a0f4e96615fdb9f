package app.irc;

import app.Log;
import app.browser.BrowserWindow;
import app.ui.UiUtils;
import app.window.ComponentOwner;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.Hashtable;

/**
 *  Contains all of the functionality for icons.
 */
public final class WindowIconizer implements ComponentOwner
{
    /** Colors to icons. */
    private Hashtable iconCache;
    /**
     *  The default icon to use.
     */
    private Image defaultIcon;


    /**
     *  Applies the correct icon to the specified frame.
     *
     * @param  window  The frame to set an icon on
     */
    public void applyIcon(Frame window)
    {
        if (window == null)
        {
            return;
        }

        // Chat windows get special treatment
        if (window instanceof WindowManager.FrameOwner)
        {
            WindowManager.FrameOwner cw = (WindowManager.FrameOwner)window;
            int type = cw.kind;

            loadDefaultIcon(cw);

            Image img = (type == 1 ? defaultIcon : iconFor(window, cw.session));

            cw.setIconImage(img);

            return;
        }

        // other windows get an icon depending on their type
        Image img;

        if (window instanceof ChannelListWindow)
        {
            ChannelListWindow cl = (ChannelListWindow)window;

            img = iconFor(window, cl.network);

            cl.setIconImage(img);
        }
        else if (window instanceof WhoWasWindow)
        {
            WhoWasWindow ww = (WhoWasWindow)window;

            img = iconFor(window, ww.server);

            ww.setIconImage(img);
        }
        else if (window instanceof ListEditDialog)
        {
            ListEditDialog le = (ListEditDialog)window;

            img = iconFor(window, le.session);

            le.setIconImage(img);
        }
        else
        {
            // general dialogs that we care less about
            if (Log.verbose && !(window instanceof TransferManagerFrame) && !(window instanceof ScriptCenter) && !(window instanceof MailComposerWindow) && !(window instanceof BrowserWindow) && !(window instanceof UrlCollectorWindow) && !(window instanceof InetTimeWindow))
            {
                Log.log("Unknown icon window: " + window);
            }

            loadDefaultIcon(window);

            img = defaultIcon;
            window.setIconImage(img);
        }
    }


    /**
     *  Loads the default icon used by the application.
     */
    private void loadDefaultIcon(Frame parent)
    {
        if (defaultIcon == null)
        {
            defaultIcon = UiUtils.loadIcon("cbirc16x16.gif", parent);
        }
    }


    /**
     *  Gets an icon for the specified component.
     */
    private Image iconFor(Frame parent, IrcSession session)
    {
        return tintedIcon(parent, (ServerConfig)session.settings);
    }


    /**
     *  Gets a tinted version of the default icon.
     */
    private Image tintedIcon(Frame parent, ServerConfig settings)
    {
        // look up color in cache
        Color newColor = settings.getColor();
        Image img;

        // a connection without a colour gets the plain icon
        if (newColor == null) { loadDefaultIcon(parent); return defaultIcon; }

        if ((iconCache != null) && ((img = (Image)iconCache.get(newColor)) != null))
        {
            return img;
        }

        // make the icon to be cached
        loadDefaultIcon(parent);
        img = recolor(defaultIcon, Color.white, newColor, 2);

        if (iconCache == null)
        {
            iconCache = new Hashtable();
        }

        iconCache.put(newColor, img);

        return img;
    }


    /**
     * Replaces one color in an image with another color.
     *
     * @param  img          The image to filter
     * @param  fromColor    The old color
     * @param  toColor      The new color
     * @param  onConflict   How to resolve the conflict
     * @return              The new image
     */
    private static Image recolor(final Image img, final Color fromColor, final Color toColor, final int onConflict)
    {
        RGBImageFilter f = new RGBImageFilter()
        {
            public int fromRgb = fromColor.getRGB();
            public int toRgb = toColor.getRGB();

            public int filterRGB(int x, int y, int rgb)
            {
                int mask;

                if ((mask = (rgb & fromRgb)) == fromRgb)
                {
                    return toRgb;
                }
                else
                if (mask == toRgb)  // handle conflict
                {
                    switch (onConflict)
                    {
                        case 2:
                            Color newColor = new Color(toRgb);

                            newColor = newColor.brighter();

                            if (newColor.getRGB() == toRgb)
                            {
                                newColor = newColor.darker();
                            }

                            return newColor.getRGB();

                        case 3:
                            Color newColor2 = new Color(toRgb);

                            newColor2 = newColor2.darker();

                            if (newColor2.getRGB() == toRgb)
                            {
                                newColor2 = newColor2.brighter();
                            }

                            return newColor2.getRGB();

                        default:
                            return rgb;
                    }
                }

                return rgb;
            }
        };

        ImageProducer ip = new FilteredImageSource(img.getSource(), f);

        return Toolkit.getDefaultToolkit().createImage(ip);
    }
}
