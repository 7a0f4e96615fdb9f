/*
 * Stores a key, value and unit for one record.
 */
package app.net;

public final class Record {
	public String key;

	public String value;

	public String unit;

	public Record(String key, int type, String value, String unit) {

		this.key = key;
		this.value = value;
		this.unit = unit;
	}
}
