/*
 * A JPanel laid out by SpacedGridLayout, with helpers that place components at grid cells through
 * UiUtils. It also shows error and info dialogs whose default title comes from the enclosing frame
 * or dialog. That title is looked up each time a message is shown, so it reflects the window that
 * holds the panel at that moment.
 */
package app.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;

import app.lang.Lang;
import app.window.SpacedGridLayout;

public class GridPanel2 extends JPanel {
    public GridPanel2() {
        // The no-argument form uses a gap of 10 and a vertical gap of 5.
        this(10, true);
    }

    public GridPanel2(int gap) {
        this(gap, true);
    }

    public GridPanel2(boolean vgap) {
        this(10, vgap);
    }

    public GridPanel2(int gap, boolean vgap) {
        // vgap true passes 5 as the layout's vertical gap, false passes 0.
        super(new SpacedGridLayout(gap, vgap ? 5 : 0));
    }

    public final int getGap() {
        // Requires that setLayout has not replaced the SpacedGridLayout; any other layout makes
        // this cast throw ClassCastException.
        SpacedGridLayout layout = (SpacedGridLayout) getLayout();
        return layout.gap;
    }

    public final void addComponent(JComponent comp, int x, int y, int width, int height, double weightX, double weightY) {
        UiUtils.addToGrid(this, comp, x, y, width, height, weightX, weightY);
    }

    public final void addComponent(JComponent comp, int x, int y, int width, int height, double weightX, double weightY, int fill) {
        UiUtils.addToGrid(this, comp, x, y, width, height, weightX, weightY, fill);
    }

    public static void addComponentTo(JPanel panel, JComponent comp, int x, int y, int width, int height, double weightX, double weightY) {
        UiUtils.addToGrid(panel, comp, x, y, width, height, weightX, weightY);
    }

    // Title of the enclosing frame or dialog, optionally wrapped as an error title
    private String ownerTitle(boolean hasError) {
        // With no enclosing window, the error title is the literal "Error" and the info title is
        // empty.
        Component owner = UiUtils.findFrameOrDialog(this);
        if (owner == null) {
            if (hasError) {
                return "Error";
            }
            return "";
        }
        if (owner instanceof Dialog) {
            Dialog dialog = (Dialog) owner;
            if (hasError) {
                // Error titles insert the owner's title into the ui.errorTitle format. Info titles
                // use the owner's title unchanged.
                return Lang.formatWithEscaping("ui.errorTitle", dialog.getTitle());
            }
            return dialog.getTitle();
        }
        if (owner instanceof Frame) {
            Frame frame = (Frame) owner;
            if (hasError) {
                return Lang.formatWithEscaping("ui.errorTitle", frame.getTitle());
            }
            return frame.getTitle();
        }
        // An owner that is neither a Dialog nor a Frame gets the localized ui.error text, or an
        // empty title for info.
        if (hasError) {
            return Lang.getEscapedString("ui.error");
        }
        return "";
    }

    public final void showError(String message) {
        UiUtils.showErrorDialog(this, message, ownerTitle(true));
    }

    public final void showError(String message, String title) {
        // An explicit title bypasses the owner lookup.
        UiUtils.showErrorDialog(this, message, title);
    }

    public final void showInfo(String message) {
        UiUtils.showInfoDialog(this, message, ownerTitle(false));
    }

    public final void showTitledMessage(String message, String title) {
        UiUtils.showInfoDialog(this, message, title);
    }
}
