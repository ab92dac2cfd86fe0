/** Units and number formatting helpers (speed units, percentages, grade marks, the player's name). */
package unnamed;

/**
 * A null locale counts as non-US, so speeds stay in km/h.
 */
final class EventQueue {
	// km/h unless the phone's locale is a US one
	private static final boolean metric = !isUs(System.getProperty("microedition.locale"));
	// set by GameState from the application property Player-Name
	static String playerName = "YOU";

	private EventQueue() {
	}

	private static final boolean isUs(final String locale) {
		return locale != null && locale.endsWith("US");
	}

	static final boolean isMetric() {
		return metric;
	}

	static final String formatNumber(final int v) {
		return String.valueOf(v);
	}

	// km/h to mph (x0.6214) when not metric; the scale of v is kept.
	static final int convertSpeed(final int v) {
		return metric ? v : FixedMath.multiply(v, 40722);
	}

	// No item has a requirement range.
	static final int minimumFor(final int id) {
		return Integer.MIN_VALUE;
	}

	static final int maximumFor(final int id) {
		return Integer.MAX_VALUE;
	}

	static final String ownName() {
		return playerName;
	}

	static final Text appendPercent(final int v, final Text out) {
		return out.append(v).append("%");
	}

	// One mark per grade bit 0..2: set '*', clear '.'.
	static final void appendGradeMarks(final byte mask, final Text out) {
		for (int bit = 0; bit < 3; ++bit) {
			// Bit 0 comes first: mask 5 gives "*.*". Bits above 2 are not shown.
			out.append((mask & 1 << bit) != 0 ? "*" : ".");
		}
	}
}
