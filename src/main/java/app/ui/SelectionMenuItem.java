package app.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Menu Item that shows the selected state of an internal variable.
 */
public final class SelectionMenuItem extends JCheckBoxMenuItem implements ChangeListener {
	private boolean selected;	// internal buffer that tracks the actual state

	public SelectionMenuItem(String label, boolean selected) {
		super(label);
		this.selected = selected;
		super.setSelected(selected);
		addChangeListener(this);
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
		super.setSelected(selected);
	}

	/**
	 * Reverts any toggle made by a click or by the button model, so the check mark changes only
	 * through setSelected().
	 */
	public final void stateChanged(ChangeEvent e) {
		if (super.isSelected() != selected) {
			super.setSelected(selected);
		}
	}
}
