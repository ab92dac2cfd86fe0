package unnamed;

/** Track file index to tile id / region type (identity table). */
final class Lookup {
	/**
	 * values[i] == i for every index from 0 to 63.
	 */
	static final short[] values = new short[64];

	static {
		for (int i = 0; i < 64; ++i) {
			values[i] = (short) i;
		}
	}
}
