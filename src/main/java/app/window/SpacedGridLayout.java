/*
 * Spaces grid cells by rewriting each component's constraints as it is added: cells after the
 * first column get gap pixels on the left, cells below the first row vgap pixels above.
 */
package app.window;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * GridBagLayout that keeps cells apart: gap pixels between columns, vgap pixels between rows.
 */
public class SpacedGridLayout extends GridBagLayout {
	public int gap;
	public int vgap;

	public SpacedGridLayout(int gap, int vgap) {
		this.gap = gap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof GridBagConstraints) {
			// A clone is changed, so a constraints object the caller reuses keeps its own insets;
			// insets set there are replaced.
			GridBagConstraints c = (GridBagConstraints)((GridBagConstraints)constraints).clone();
			c.insets = new Insets(c.gridy > 0 ? vgap : 0, c.gridx > 0 ? gap : 0, 0, 0);
			constraints = c;
		}
		super.addLayoutComponent(comp, constraints);
	}
}
