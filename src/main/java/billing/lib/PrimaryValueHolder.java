/*
 * Holds two integers as decimal strings, both starting at "0". The setters parse with radix 10, so
 * "007" is stored as "7", and any text that fails to parse, null included, leaves the previous
 * value in place.
 */
package billing.lib;

public final class PrimaryValueHolder {
	String primary = "0";
	String secondary = "0";

	public final void setPrimary(String primary) {
		try {
			this.primary = String.valueOf(Integer.parseInt(primary, 10));
		} catch (NumberFormatException ignored) {
		}
	}

	public final String getPrimary() {
		return primary;
	}

	public final int getPrimaryInt() {
		return Integer.parseInt(primary);
	}

	public final String getSecondary() {
		return secondary;
	}

	public final int getSecondaryInt() {
		return Integer.parseInt(secondary);
	}

	public final void setSecondary(String secondary) {
		try {
			this.secondary = String.valueOf(Integer.parseInt(secondary, 10));
		} catch (NumberFormatException ignored) {
		}
	}
}
