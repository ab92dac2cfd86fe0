package unnamed;

/** Receives the four footprint corners of a sprite. */
interface Accumulator {
	/**
	 * index says which of the four footprint corners the corner array holds.
	 */
	void emit(byte index, int[] corner);
}
