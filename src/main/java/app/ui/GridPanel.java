package app.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Helpers for classes that layout
 * Grid components within a Panel.
 */
public class GridPanel extends JPanel {
	/** Layout helper */
	protected static void addGridItem(JPanel p, JComponent comp,
		int x, int y, int w, int h, double wx, double wy) {
		// Uses the same helper as ManagedFrame.addToGrid, so both lay grids out alike.
		UiUtils.addToGrid(p, comp, x, y, w, h, wx, wy);
	}
}
