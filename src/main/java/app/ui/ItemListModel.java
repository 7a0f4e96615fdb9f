package app.ui;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataListener;

/**
 * Simple ListModel which is implemented as a sorted set
 * for fast lookups and inserts.
 */
public final class ItemListModel extends AbstractListModel {
	private SortedSet items;
	/**
	 * Array snapshot of items in sorted order. It is built lazily on the first index lookup after
	 * any change, so positional access does not walk the set each time.
	 */
	private Object[] cachedItems;
	private int listenerCount = 0;

	public ItemListModel() {
		items = new TreeSet();
	}

	public ItemListModel(Comparator cmp) {
		items = new TreeSet(cmp);
	}

	private void clearCache() {
		cachedItems = null;
	}

	private void buildCache() {
		if (cachedItems == null)
			cachedItems = items.toArray();
	}

	private boolean sameKey(Object a, Object b) {
		Comparator cmp = items.comparator();
		return cmp != null ? cmp.compare(a, b) == 0 : ((Comparable) a).compareTo(b) == 0;
	}

	public final void addListDataListener(ListDataListener l) {
		super.addListDataListener(l);
		// The count is re-read from the registered array rather than incremented, so it always
		// matches what the superclass holds.
		listenerCount = getListDataListeners().length;
	}

	public final void removeListDataListener(ListDataListener l) {
		super.removeListDataListener(l);
		listenerCount = getListDataListeners().length;
	}

	public final boolean hasListeners() {
		if (listenerCount > 0) {
			return true;
		}
		return false;
	}

	public final int getSize() {
		return items.size();
	}

	public final int getItemCount() {
		return getSize();
	}

	public final Object getElementAt(int i) {
		buildCache();
		return cachedItems[i];
	}

	public final Object itemAt(int i) {
		return getElementAt(i);
	}

	/**
	 * Events fire only when the set really changed. An item equal to an existing one under the
	 * set's ordering is ignored. Its position is found by identity in the freshly rebuilt
	 * snapshot.
	 */
	private void addItemInternal(Object o) {
		if (items.add(o)) {
			clearCache();
			if (listenerCount > 0) {
				// determine position in list and fire a delta
				buildCache();
				for (int i = 0; i < cachedItems.length; i++) {
					if (cachedItems[i] == o) {
						fireIntervalAdded(this, i, i);
						return;
					}
				}
				// this should never happen
			}
		}
	}

	/** Will keep sorted */
	public final void addItem(Object o) {
		addItemInternal(o);
	}

	/**
	 * Removes the item and, if anyone listens, fires a removal event
	 * for its former position.
	 */
	public final boolean removeItem(Object o) {
		// The index has to be found before removal, because afterwards the item is gone from the
		// snapshot. The search is skipped when nobody listens.
		int index = -1;
		if (listenerCount > 0) {
			// determine position in list before removing
			buildCache();
			for (int i = 0; i < cachedItems.length; i++) {
				if (cachedItems[i] == o || sameKey(o, cachedItems[i])) {
					index = i;
					break;
				}
			}
		}
		boolean removed;
		if ((removed = items.remove(o))) {
			clearCache();
			if (index != -1) {
				fireIntervalRemoved(this, index, index);
			}
		}
		return removed;
	}
}
