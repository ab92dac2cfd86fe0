package unnamed;

/** Axis-aligned x/z box (16.16 world, inclusive) of one track file segment. */
final class Segment {
	/**
	 * The bounds are inclusive, so a point at maxX or maxZ lies inside.
	 */
	int minX;
	int minZ;
	int maxX;
	int maxZ;
}
