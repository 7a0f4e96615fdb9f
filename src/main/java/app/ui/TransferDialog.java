/*
 * Progress window for a transfer. It builds status, progress bar, elapsed time and size rows, with
 * subclass rows inserted after the status row. After startTransfer, a Swing timer calls
 * updateProgress every refreshDelay ms. That method computes percentage, time estimate and rate
 * from transferred, startBytes and totalSize, pushes them to the owner window, and updates the
 * labels on the event thread. finishTransfer stops the timer, records the final state and switches
 * Cancel to a close button. State 0 means transferring; 1, 2 and 3 map to the done, aborted and
 * error texts in describeState. Closing while in state 0 only sets aborted and shows an aborting
 * status.
 */
package app.ui;

import app.irc.WindowManager;
import app.lang.Lang;
import app.util.MutableInt;
import app.util.StringUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public abstract class TransferDialog extends BaseDialog implements Runnable, ActionListener {
    private String title;
    protected WindowManager.FrameOwner window;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JLabel timeLabel;
    private JLabel sizeLabel;
    private JCheckBox closeCheck;
    private JButton cancelButton;
    private boolean firstUpdate = true;
    private Thread thread;
    private Timer timer;
    /**
     * 0 while transferring; describeState maps 1 to done, 2 to aborted and 3 to error.
     */
    protected int state = 0;
    /**
     * Set by handleClose or getCeObject when the window is closed during state 0. It is public so
     * code outside the dialog can read it.
     */
    public boolean aborted = false;
    protected boolean finished = false;
    public TransferRecord transfer = null;
    protected long startTime;
    /**
     * Bytes already present when the transfer starts, taken from record.startSize. They are
     * subtracted out of the rate and the time estimate.
     */
    protected long startBytes;
    /**
     * Progress counter for subclasses to advance; updateProgress reads it on each timer tick.
     */
    protected long transferred;
    /**
     * -1 means the size is unknown, which hides percentages, the total and the estimate.
     */
    protected long totalSize;
    /**
     * Timer period in milliseconds. It is read only when startTransfer creates the timer, so it
     * must be set before then.
     */
    protected int refreshDelay = 500;

    public TransferDialog(Dialog dialog, String title, WindowManager.FrameOwner window, int mode, boolean start) {
        super(dialog, title, mode);
        this.title = title;
        this.window = window;
        setResizable(true);
        if (start) {
            init();
        }
    }

    public TransferDialog(Frame frame, String title, WindowManager.FrameOwner window, int mode, boolean start) {
        super(frame, title, mode);
        this.title = title;
        this.window = window;
        // The Frame-owned variant is fixed-size, while the Dialog-owned one above is resizable.
        setResizable(false);
        if (start) {
            init();
        }
    }

    protected final void init() {
        buildUI(true);
    }

    protected final void buildUI(boolean start) {
        addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                handleClose();
            }
        });

        Container contentPane = getContentPane();
        GridPanel2 grid = new GridPanel2();
        addToLayout(grid, new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.transfer.status")).append(": ").toString()), 0, 0, 1, 1, 0.0, 0.0);
        statusLabel = new JLabel(getStatusText());
        addToLayout(grid, statusLabel, 1, 0, 1, 1, 1.0, 0.0);

        // Subclasses add their own rows and advance the row counter
        MutableInt counter = new MutableInt(1);
        addExtraRows(grid, counter);
        // Example: if addExtraRows adds two rows and leaves the counter at 3, the progress bar
        // goes on row 3, time on 4, size on 5 and the close checkbox on 6.
        int row = counter.value;

        progressBar = new JProgressBar();
        progressBar.setBorderPainted(true);
        progressBar.setStringPainted(true);
        addToLayout(grid, progressBar, 0, row, 2, 1, 1.0, 0.0);

        addToLayout(grid, new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.transfer.time")).append(": ").toString()), 0, ++row, 1, 1, 0.0, 0.0);
        timeLabel = new JLabel(initialTimeText());
        addToLayout(grid, timeLabel, 1, row, 1, 1, 1.0, 0.0);

        addToLayout(grid, new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.transfer.transfered")).append(": ").toString()), 0, ++row, 1, 1, 0.0, 0.0);
        sizeLabel = new JLabel(initialSizeText());
        addToLayout(grid, sizeLabel, 1, row, 1, 1, 1.0, 0.0);

        closeCheck = new JCheckBox(Lang.getEscapedString("ui.transfer.endClose"));
        closeCheck.setMnemonic(Lang.getChar("ui.transfer.endCloseChar"));
        // Auto-close defaults on when there is no window or the window is set to close transfer windows when done.
        closeCheck.setSelected(window == null || window != null && window.isAutoClose());
        addToLayout(grid, closeCheck, 0, ++row, 2, 1, 0.0, 0.0);

        contentPane.add("Center", grid);
        JPanel panel = new JPanel();
        cancelButton = new JButton(Lang.getStringOrEmpty("ui.button.cancel"));
        cancelButton.setMnemonic(Lang.getChar("ui.button.cancelChar"));
        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                handleClose();
            }
        });
        panel.add(cancelButton);
        contentPane.add("South", panel);
        setDefaultButton(cancelButton);
        if (start) {
            // run is not final, so a subclass's run can carry the work on this thread. The base
            // run only sets state 1 and closes the dialog if the checkbox is ticked.
            thread = new Thread(this);
            thread.start();
        }
        pack();
        centerOnParent();
        setVisible(true);
    }

    protected abstract void addExtraRows(JPanel panel, MutableInt counter);

    public void run() {
        // Marks the dialog done without calling finishTransfer, so finished stays false and
        // handleClose will not dispose it.
        state = 1;
        if (closeCheck.isSelected()) {
            getCeObject();
        }
    }

    public final String getStatusText() {
        return describeState(state, false);
    }

    public static String describeState(int i, boolean z) {
        // z picks the plain strings; otherwise the escaped "2" variants are used. Any code outside
        // 0–3 yields the ui.unknown text.
        if (z) {
            switch (i) {
                case 0:
                    return Lang.getStringOrEmpty("ui.transfer.stTransfer");
                case 1:
                    return Lang.getStringOrEmpty("ui.transfer.stDone");
                case 2:
                    return Lang.getStringOrEmpty("ui.transfer.stAbort");
                case 3:
                    return Lang.getStringOrEmpty("ui.transfer.stError");
                default:
                    return Lang.getStringOrEmpty("ui.unknown");
            }
        }
        switch (i) {
            case 0:
                return Lang.getEscapedString("ui.transfer.stTransfer2");
            case 1:
                return Lang.getEscapedString("ui.transfer.stDone2");
            case 2:
                return Lang.getEscapedString("ui.transfer.stAbort2");
            case 3:
                return Lang.getEscapedString("ui.transfer.stError2");
            default:
                return Lang.getEscapedString("ui.unknown");
        }
    }

    public final void releaseTransfer() {
        if (transfer != null) {
            // Detaches this dialog from the record before dropping the reference. The UI code that
            // runs later reads transfer.name, so this must not run while updates are still
            // pending.
            transfer.detachOwner();
            transfer = null;
        }
    }

    protected final void startTransfer(TransferRecord record) {
        transfer = record;
        // A negative size is treated as unknown: the progress bar is hidden on the event thread
        // and the dialog is repacked to close the gap.
        if (record.totalSize < 0L) {
            totalSize = -1L;
            UiUtils.runOnEdt(new Runnable() {
                public final void run() {
                    progressBar.setVisible(false);
                    pack();
                }
            });
        }
        // startTime is wall-clock milliseconds, and every elapsed value is measured from it.
        startTime = new Date().getTime();
        transferred = 0L;
        startBytes = record.startSize;
        totalSize = record.totalSize;
        if (window != null) {
            window.onNewMessage(record);
        }
        // One update before the timer starts, so the labels show real values at once rather than
        // after the first period.
        updateProgress();
        // A Swing Timer fires on the event thread, and each tick comes back through
        // actionPerformed.
        timer = new Timer(refreshDelay, this);
        timer.start();
    }

    public void actionPerformed(ActionEvent event) {
        // finishTransfer clears the timer, so a tick already queued after it stops changes
        // nothing.
        if (timer == null) {
            return;
        }
        updateProgress();
    }

    private static String initialSizeText() {
        String s = StringUtil.formatSize(0L);
        // Uses the zero size in all three slots, so the label starts in the same layout as the
        // full format.
        return Lang.formatThree("ui.transfer.fmSize2", s, s, s);
    }

    private String transferSizeText(long bytes, long elapsed) {
        String s = StringUtil.formatSize(bytes);
        String s1 = null;
        String s2 = null;
        if (totalSize != -1L) {
            s1 = StringUtil.formatSize(totalSize);
        }
        if (elapsed != 0L) {
            // Rate in bytes per second from bytes moved since start: with startBytes 0, 50000
            // bytes in 2000 ms gives 25000.
            double d = ((double) (bytes - startBytes) / (double) elapsed) * 1000D;
            s2 = StringUtil.formatSize((long) d);
        }
        // An unknown total shows only the byte count, even when a rate is available. An elapsed
        // time of 0 shows bytes and total without a rate.
        if (s1 == null) {
            return s;
        }
        if (s2 == null) {
            return Lang.formatTwo("ui.transfer.fmSize", s, s1);
        }
        return Lang.formatThree("ui.transfer.fmSize2", s, s1, s2);
    }

    private static String initialTimeText() {
        String s = StringUtil.formatDuration(0L);
        return Lang.formatTwo("ui.transfer.fmTime", s, s);
    }

    private static String timeText(long elapsed, long remaining) {
        String s = StringUtil.formatDuration(elapsed);
        String s1 = null;
        // A negative estimate means none is available, and only the elapsed time is shown.
        if (remaining >= 0L) {
            s1 = StringUtil.formatDuration(remaining);
        }
        if (s1 == null) {
            return s;
        }
        return Lang.formatTwo("ui.transfer.fmTime", s, s1);
    }

    private static String captionText(String s, String s1, int i) {
        // A percentage of 0 or more adds it to the window title; -1 leaves it out.
        if (i >= 0) {
            return Lang.formatThree("ui.transfer.fmCaption2", s, s1, Integer.toString(i));
        }
        return Lang.formatTwo("ui.transfer.fmCaption", s, s1);
    }

    protected final void updateProgress() {
        // Values are copied into final locals so the event-thread runnable shows this tick's
        // numbers.
        final long done = transferred;
        long now = (new Date()).getTime();
        final long timeDiff = now - startTime;
        long timeEstimated = -1L;
        int percent = -1;
        if (totalSize != -1L) {
            double fraction = (double) done / (double) totalSize;
            double percentDone = fraction * 100D;
            percent = (int) Math.round(percentDone);
            if (done != startBytes) {
                // Scales elapsed time by total over bytes moved since start. With total 1000, done
                // 250, startBytes 0 and 4000 ms elapsed, percent is 25 and the estimate is 16000
                // ms. Equal done and startBytes leave the estimate at -1 instead of dividing by
                // zero.
                double ratio = ((double) totalSize / (double) (done - startBytes)) * timeDiff;
                timeEstimated = (long) ratio;
            }
            if (window != null) {
                window.updateProgress(this, percentDone, done);
            }
        } else if (window != null) {
            // With an unknown size the owner window receives -1 as its percentage.
            window.updateProgress(this, -1D, done);
        }
        final int finalPercent = percent;
        final long finalTimeEstimated = timeEstimated;
        UiUtils.runOnEdt(new Runnable() {
            public final void run() {
                if (finalPercent != -1) {
                    progressBar.setValue(finalPercent);
                }
                // Requires transfer to be set, which startTransfer guarantees.
                setTitle(captionText(title, transfer.name, finalPercent));
                sizeLabel.setText(transferSizeText(done, timeDiff));
                timeLabel.setText(timeText(timeDiff, finalTimeEstimated));
                // Packs only once, so the window fits the first real texts and does not jump on
                // later ticks.
                if (firstUpdate) {
                    firstUpdate = false;
                    pack();
                }
            }
        });
    }

    protected final void finishTransfer(int newState) {
        // Must follow startTransfer, because it stops the timer and reads transfer. Stopping first
        // keeps a tick from running between the final update and the state change.
        timer.stop();
        timer = null;
        // The final update runs while state still holds its old value; the new state is stored
        // afterward.
        updateProgress();
        state = newState;
        finished = true;
        transfer.updateProgress(transferred, newState);
        if (window != null) {
            window.closeWindow(this);
        }
        UiUtils.runOnEdt(new Runnable() {
            public final void run() {
                statusLabel.setText(getStatusText());
                closeCheck.setEnabled(false);
                cancelButton.setText(Lang.getEscapedString("ui.transfer.closeWindow"));
                cancelButton.setMnemonic(Lang.getChar("ui.transfer.closeWindowChar"));
            }
        });
        // With auto-close ticked, the dialog disposes itself as soon as the final state is
        // recorded.
        if (closeCheck.isSelected()) {
            getCeObject();
        }
    }

    protected final void deleteTempFile(File file) {
        // Deletes the file when there is no owner window or the window reports that it is logging.
        if (window == null || window != null && window.isLogging()) {
            file.delete();
        }
    }

    public final boolean isDone() {
        // Only state 1 counts as done. Aborted and error states return false.
        if (state == 1) {
            return true;
        }
        return false;
    }

    public final void cancel() {
        handleClose();
    }

    public final void updateStatusText(final String text) {
        UiUtils.runOnEdt(new Runnable() {
            public final void run() {
                statusLabel.setText(text);
            }
        });
    }

    public final void handleClose() {
        // Not in state 0 and not finished, as after the base run, closing does nothing. Once
        // finished, it disposes the dialog.
        if (state != 0) {
            if (finished) {
                getCeObject();
            }
            return;
        } else {
            UiUtils.runOnEdt(new Runnable() {
                public final void run() {
                    statusLabel.setText(Lang.getEscapedString("ui.transfer.stAborting"));
                }
            });
            // In state 0 the window stays open; it only flags the abort and shows the aborting
            // status.
            aborted = true;
            return;
        }
    }

    public final boolean getCeObject() {
        // Disposing during state 0 also flags an abort. The result is always true.
        if (state == 0) {
            aborted = true;
        }
        setVisible(false);
        dispose();
        return true;
    }
}
