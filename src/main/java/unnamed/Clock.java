package unnamed;

/** A 4x4 16.16 matrix, row-major; GameState's translate/scale/rotate/multiply work on it. */
final class Clock {
	final int[] m = new int[16];

	Clock() {
		reset();
	}

	public final void reset() {
		for (int i = 0; i < 16; ++i) {
			// i % 5 == 0 hits 0, 5, 10 and 15, the diagonal, so this gives the identity.
			this.m[i] = (i % 5 == 0) ? 65536 : 0;
		}
	}
}
