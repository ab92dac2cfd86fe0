package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Track positions of RandomGenerator: length, wrap, segment search, sampling and projection, closed and open. */
public class TrackTest {
	/**
	 * 10.0 in 16.16.
	 */
	private static final int TEN = 655360;

	// The square (0,0),(0,10),(10,10),(10,0) in x/z, one file segment per point.
	private static RandomGenerator square(boolean closed, boolean reversed) {
		RandomGenerator track = new RandomGenerator();
		track.addPoint(0, 0, 0, 0, (byte) 0, 0);
		track.addPoint(0, 0, TEN, 0, (byte) 0, 1);
		track.addPoint(TEN, 0, TEN, 0, (byte) 0, 2);
		track.addPoint(TEN, 0, 0, 0, (byte) 0, 3);
		track.build(closed, reversed);
		return track;
	}

	@Test
	public void closedTrackWrapsAroundItsLength() {
		RandomGenerator track = square(true, false);
		assertEquals(4, track.segmentCount());
		assertEquals(4 * TEN, track.getLength());
		// wrap keeps positions in [0, length). -1.0 becomes 39.0, and 41.0 becomes 1.0.
		assertEquals(4 * TEN - 65536, track.wrap(-65536));
		assertEquals(65536, track.wrap(4 * TEN + 65536));
		// 983040 is 15.0, inside edge 1, which spans 10.0 to 20.0.
		assertEquals(1, track.segmentAt(983040));
		// the last edge runs back to point 0, and positions past the length wrap to edge 0
		assertEquals(3, track.segmentAt(4 * TEN - 1));
		assertEquals(0, track.segmentAt(4 * TEN + 5));
		assertEquals(2 * TEN, track.segmentStart(2));
		// On a closed track, a segment index equal to the count wraps to start 0.
		assertEquals(0, track.segmentStart(4));
		int[] xyz = new int[3];
		int[] dir = new int[3];
		track.sample(327680, xyz, dir, null);
		// 5.0 along edge 0 from (0,0) to (0,10). dir is the unscaled edge vector, 10.0 long.
		assertArrayEquals(new int[] { 0, 0, 327680 }, xyz);
		assertArrayEquals(new int[] { 0, 0, TEN }, dir);
		track.sample(3 * TEN + TEN / 2, xyz, null, null);
		// 35.0 is halfway along the closing edge from (10,0) to (0,0).
		assertArrayEquals(new int[] { TEN / 2, 0, 0 }, xyz);
	}

	@Test
	public void projectionGivesPositionAndSignedRightLateral() {
		RandomGenerator track = square(true, false);
		int[] out = new int[2];
		// edge 0 runs along +z, so its right-hand normal (-dz, dx) points to -x
		track.project(out, 65536, 327680, 0, false);
		// out is {signed lateral, track position}.
		assertArrayEquals(new int[] { -65536, 327680 }, out);
		track.project(out, -65536, 327680, 0, false);
		assertArrayEquals(new int[] { 65536, 327680 }, out);
		// edge 3 is the closing edge (10,0) -> (0,0)
		track.project(out, TEN / 2, 131072, 3, false);
		// Edge 3 runs along -x, so its right normal points to -z. z = 2.0 gives lateral -2.0, and
		// x = 5.0 lies 5.0 along it, which is 35.0.
		assertArrayEquals(new int[] { -131072, 3 * TEN + TEN / 2 }, out);
	}

	@Test
	public void openTrackHasNoClosingEdge() {
		RandomGenerator track = square(false, false);
		// Three edges, 30.0 in all, without the closing one.
		assertEquals(3 * TEN, track.getLength());
		assertEquals(2, track.segmentAt(3 * TEN - 1));
		int[] xyz = new int[3];
		// the very end of the last edge can be sampled
		track.sample(3 * TEN, xyz, null, null);
		assertArrayEquals(new int[] { TEN, 0, 0 }, xyz);
		// where the closing edge would be, the projection stops at the end of edge 2
		int[] out = new int[2];
		track.project(out, TEN / 2, 0, 2, false);
		assertEquals(3 * TEN, out[1]);
	}

	@Test
	public void reversedTrackRunsThePointsBackwards() {
		RandomGenerator track = square(false, true);
		// Reversed, the run starts at file segment 3 and ends at 0, so the edge order is mirrored.
		assertEquals(3, track.segmentOf(0));
		assertEquals(0, track.segmentOf(3));
		assertEquals(0, track.sectionStart(3));
		assertEquals(3 * TEN, track.sectionStart(0));
		int[] xyz = new int[3];
		track.sample(TEN / 2, xyz, null, null);
		// 5.0 from point 3 (10,0) toward point 2 (10,10).
		assertArrayEquals(new int[] { TEN, 0, TEN / 2 }, xyz);
	}
}
