package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 16.16 rules of FixedMath that the track, the cars and the view rest on. */
public class MathTest {
	// CORDIC results may be off by a unit or two in the last place.
	private static void near(int expected, int actual) {
		// The ints widen to the double overload of assertEquals, so 2 is an absolute tolerance in
		// raw 16.16 units.
		assertEquals(expected, actual, 2);
	}

	@Test
	public void multiplyAndDivideKeepSixteenFractionBits() {
		// 131 is about 0.002 and 4194304 is 64.0. (131 * 4194304) >> 16 = 8384, about 0.128.
		assertEquals(8384, FixedMath.multiply(131, 4194304));
		assertEquals(-98304, FixedMath.multiply(-65536, 98304));
		// a product above 2^31 before the shift must not overflow
		assertEquals(6553600, FixedMath.multiply(655360, 655360));
		// 65536 * 65536 / 8384 = 512281.4, so 1.0 / 0.128 is about 7.817. The fraction is cut off.
		assertEquals(512281, FixedMath.divide(65536, 8384));
		assertEquals(419430, FixedMath.divide(4194304, 655360));
		assertEquals(-32768, FixedMath.divide(65536, -131072));
		// Division by zero saturates to plus or minus Integer.MAX_VALUE, taking the sign of the
		// dividend.
		assertEquals(Integer.MAX_VALUE, FixedMath.divide(5, 0));
		assertEquals(-Integer.MAX_VALUE, FixedMath.divide(-5, 0));
	}

	@Test
	public void atan2CoversAllFourQuadrants() {
		// The arguments are (y, x). 51472 is pi/4, 102944 is pi/2 and 205887 is pi in 16.16
		// radians.
		near(51472, FixedMath.atan2(65536, 65536));
		near(102944, FixedMath.atan2(65536, 0));
		near(205887, FixedMath.atan2(0, -65536));
		near(154415, FixedMath.atan2(65536, -65536));
		near(-154415, FixedMath.atan2(-65536, -65536));
		near(-51472, FixedMath.atan2(-65536, 65536));
		// A slope of 13 (851968 / 65536): atan(13) is about 1.494 rad.
		near(97912, FixedMath.atan2(851968, 65536));
		// The origin is pinned to exactly 0 and is not held to the CORDIC tolerance.
		assertEquals(0, FixedMath.atan2(0, 0));
	}

	@Test
	public void sinAndCosFollowTheUnitCircle() {
		// 17157 is 15 degrees in radians. Its sine is 0.2588 and its cosine 0.9659.
		near(16962, FixedMath.sin(17157));
		near(63303, FixedMath.cos(17157));
		near(65536, FixedMath.sin(102944));
		near(0, FixedMath.cos(102944));
		near(-65536, FixedMath.cos(205887));
		near(-16962, FixedMath.sin(-17157));
		// second quadrant: sine positive, cosine negative; a full turn more changes nothing
		near(16962, FixedMath.sin(205887 - 17157));
		near(-63303, FixedMath.cos(205887 - 17157));
		near(16962, FixedMath.sin(17157 + 411775));
	}

	@Test
	public void anglesAndRatiosAreBroughtIntoRange() {
		// Results lie in (-pi, pi]. 300000 - 411775 = -111775, and pi itself stays pi.
		assertEquals(-111775, FixedMath.normalizeAngle(300000));
		assertEquals(111775, FixedMath.normalizeAngle(-300000));
		assertEquals(100, FixedMath.normalizeAngle(411775 + 100));
		assertEquals(205887, FixedMath.normalizeAngle(205887));
		// interpolate(a, b, x) is (x - a) / (b - a), clamped to 0..1.0. 1500 of 3000 gives 0.5.
		assertEquals(32768, FixedMath.interpolate(0, 3000, 1500));
		assertEquals(65536, FixedMath.interpolate(0, 1250, 5000));
		assertEquals(0, FixedMath.interpolate(1000, 2000, 500));
		// 90 degrees in 16.16 degrees, to a thousandth of a degree
		assertEquals(5898240, FixedMath.toAngle(102944), 64);
		// (3, 0, 4) has length 5, so normalizing it gives (0.6, 0, 0.8).
		int[] v = { 196608, 0, 262144 };
		FixedMath.normalize(v);
		assertArrayEquals(new int[] { 39322, 0, 52429 }, v);
		// A zero vector must stay zero rather than divide by its zero length.
		int[] zero = new int[3];
		FixedMath.normalize(zero);
		assertArrayEquals(new int[3], zero);
	}
}
