/*
 * Mutable holder for one object reference that can be cloned, copied from another holder, compared
 * by its held value and printed, with "null" shown for an empty holder.
 */
package app.util;

public final class ValueHolder implements Cloneable {
	// Data
	public Object value;

	// Constructor Methods
	public ValueHolder() {
		value = null;
	}

	public final Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
		}

		throw new InternalError();
	}

	/**
	 * Always throws, so holders cannot serve as hash keys, since equals matches both raw values
	 * and other holders.
	 */
	public final int hashCode() {
		throw new UnsupportedOperationException();
	}

	public final boolean equals(Object obj) {
		if (obj instanceof ValueHolder)
			obj = ((ValueHolder) obj).value;

		return (value == null ? obj == null : value.equals(obj));
	}

	// Public Methods
	/**
	 * Copies the value of the target instance
	 * 
	 * @param target
	 *            Target instance
	 */
	public final void copyFrom(ValueHolder target) {
		if (target != null)
			this.value = target.value;
	}

	public final String toString() {
		return (value != null ? value.toString() : "null");
	}
}
