/*
 * Paints a black strip showing a text tag built from the current day number. Under the text runs
 * an optional bar whose blue part grows across each second with the current millisecond. start
 * launches a daemon thread that wakes every 500 ms and posts a repaint to the event thread, on
 * every tick while showProgress is set and otherwise only when the day number changes. The thread
 * field is also the loop's run flag. Font size and bar rectangle are cached and recomputed only
 * when the painting area changes size.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;

import app.util.StringUtil;

public final class ProgressStrip extends JComponent implements Runnable {
    private boolean showProgress = true;
    /**
     * Sentinel -1 forces the first paint to measure, and lastValue's -1 forces the first repaint
     * post.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int lastValue = -1;
    private Font font;
    private FontMetrics metrics;
    /**
     * Despite its name, this holds the progress bar's rectangle under the text, not the text's own
     * bounds.
     */
    private Rectangle textBounds;
    private Thread thread;

    public static final Color foregroundColor = Color.white;
    public static final Color backgroundColor = Color.black;
    public static final Color progressColor = Color.blue;
    public static final Color trackColor = Color.white;

    public ProgressStrip() {
        setBackground(backgroundColor);
        setForeground(foregroundColor);
        setOpaque(true);
    }

    private void paintProgress(Graphics g, int x, int y, int width, int height) {
        long now = System.currentTimeMillis();
        int timeOfDayMs = StringUtil.timeOfDay(now);
        int dayNumber = StringUtil.dayNumber(now);
        String idxText = StringUtil.formatIndexTag(dayNumber);

        if (g != null) {
            // Recompute the font size and bar position only when the area changes
            if (font == null || textBounds == null || lastWidth != width || lastHeight != height) {
                lastWidth = width;
                lastHeight = height;
                // Measures "@@@@" in 20 pt bold to get a height-to-width ratio. Height is then
                // used as the point size unless four characters at that size would be wider than
                // the area. For example, with ratio 0.5 and a 74×36 area, scaledSize is 72 and
                // size stays 36; at width 60, 72 > 60, so size becomes 30.
                font = new Font("SansSerif", Font.BOLD, 20);
                metrics = g.getFontMetrics(font);
                int textWidth = metrics.stringWidth("@@@@");
                int lineHeight = metrics.getMaxAscent() + metrics.getMaxDescent();
                double ratio = (double) lineHeight / (double) textWidth;
                int size = height;
                int scaledSize = (int) Math.round((double) height / ratio);
                if (scaledSize > width) {
                    size = (int) ((double) width * ratio);
                }
                font = new Font("SansSerif", Font.PLAIN, size);
                metrics = g.getFontMetrics(font);
                if (textBounds == null) {
                    textBounds = new Rectangle();
                }
                int idxWidth = metrics.stringWidth(idxText);
                // The bar starts one '@' width to the right of the centred text and is that much
                // narrower. It is a third of the descent tall, sits inside the descent below the
                // baseline, and is clamped to the bottom of the area.
                int startX = x + (width - idxWidth) / 2;
                int startY = y + (height - (metrics.getMaxAscent() + metrics.getMaxDescent())) / 2 + metrics.getAscent();
                int atWidth = metrics.stringWidth("@");
                int descent = metrics.getDescent();
                int barHeight = descent / 3;
                textBounds.height = barHeight;
                startX += atWidth;
                textBounds.x = startX;
                textBounds.y = Math.min(startY + descent - ((descent - barHeight) / 2), y + height);
                textBounds.width = idxWidth - atWidth;
            }
            if (showProgress) {
                g.setColor(trackColor);
                g.fillRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
                int msInSecond = timeOfDayMs % 1000;
                // The bar fills in proportion to the milliseconds into the current second: a 60 px
                // bar at 250 ms gets 15 px of blue.
                double progress = ((double) textBounds.width / 1000.0) * (double) msInSecond;
                g.setColor(progressColor);
                g.fillRect(textBounds.x, textBounds.y, (int) Math.round(progress), textBounds.height);
            }
            g.setColor(foregroundColor);
            g.setFont(font);
            // The text is recentred on every paint with the cached metrics, so a tag of a
            // different width still stays centred.
            int textWidth = metrics.stringWidth(idxText);
            int startX = x + (width - textWidth) / 2;
            int startY = y + (height - (metrics.getMaxAscent() + metrics.getMaxDescent())) / 2 + metrics.getAscent();
            g.drawString(idxText, startX, startY);
        }
    }

    public final Dimension getPreferredSize() {
        return new Dimension(78, 40);
    }

    public final void start() {
        // Calling start again while a thread is set does nothing.
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public final void stop() {
        if (thread == null) {
            return;
        }
        // stop only clears the field and does not interrupt, so the loop ends after its current
        // sleep, up to 500 ms later.
        thread = null;
    }

    public final void run() {
        RepaintTask repaint = new RepaintTask();
        // Because the check is by reference, a thread left over from an earlier start exits once a
        // newer one replaces the field.
        while (Thread.currentThread() == thread) {
            int value = StringUtil.currentDayNumber();
            if (showProgress || lastValue != value) {
                lastValue = value;
                UiUtils.postToEdt(repaint);
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // An interrupt clears the field, which ends this loop at the next check.
                thread = null;
            }
        }
    }

    protected final void paintComponent(Graphics g) {
        Dimension size = getSize();
        Insets insets = getInsets();
        int width = size.width - insets.left - insets.right;
        int height = size.height - insets.top - insets.bottom;
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(insets.left, insets.top, width, height);
        }
        g.setColor(getForeground());
        // Leaves a 2 px margin on every side inside the insets, which is why width and height
        // shrink by 4.
        paintProgress(g, 2 + insets.left, 2 + insets.top, width - 4, height - 4);
    }

    /**
     * A single instance is created per run loop and posted again on every tick.
     */
    private final class RepaintTask implements Runnable {
        public final void run() {
            ProgressStrip.this.repaint();
        }
    }
}
