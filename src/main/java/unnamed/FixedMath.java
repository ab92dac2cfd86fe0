package unnamed;

/** Static 16.16 fixed point arithmetic; angles are 16.16 radians. */
final class FixedMath {
	//pi and pi/2 with 30 fraction bits, the unit of the CORDIC loops
	private static final long PI = 3373259426L;
	private static final long HALF_PI = 1686629713L;
	//1 / CORDIC gain, 30 fraction bits
	private static final int GAIN = 652032874;
	//atan(2^-i), 30 fraction bits
	private static final int[] ATAN = { 843314857, 497837829, 263043837, 133525159, 67021687, 33543516, 16775851, 8388437, 4194283, 2097149, 1048576, 524288, 262144, 131072, 65536, 32768, 16384, 8192, 4096, 2048, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2 };

	public static int multiply(final int a, final int b) {
		// The product is formed in long, so only the result must fit an int. The >> 16 rounds
		// toward negative infinity.
		return (int) ((long) a * b >> 16);
	}

	public static int divide(final int a, final int b) {
		if (b == 0) {
			// Division by zero saturates instead of throwing; 0 / 0 gives Integer.MAX_VALUE.
			return a < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
		}
		return (int) (((long) a << 16) / b);
	}

	public static int atan2(final int y, final int x) {
		// Without this return the scaling loop below would never end for the zero vector.
		if (x == 0 && y == 0) {
			return 0;
		}
		long vx = x;
		long vy = y;
		long angle = 0;
		// A vector in the left half plane is turned by a quarter turn first, so the
		// loop below only sees angles within +-pi/2.
		if (vx < 0) {
			if (vy >= 0) {
				vx = y;
				vy = -(long) x;
				angle = HALF_PI;
			}
			else {
				vx = -(long) y;
				vy = x;
				angle = -HALF_PI;
			}
		}
		// Both parts are shifted up until one reaches 2^29, which keeps the bits cut by the >> i
		// steps small. The angle does not change.
		while (Math.abs(vx) < 536870912L && Math.abs(vy) < 536870912L) {
			vx <<= 1;
			vy <<= 1;
		}
		// CORDIC vectoring: rotate the vector onto the x axis and add up the steps.
		for (int i = 0; i < ATAN.length; ++i) {
			final long nx;
			if (vy > 0) {
				nx = vx + (vy >> i);
				vy -= vx >> i;
				angle += ATAN[i];
			}
			else {
				nx = vx - (vy >> i);
				vy += vx >> i;
				angle -= ATAN[i];
			}
			vx = nx;
		}
		// angle has 30 fraction bits; + 8192 >> 14 rounds it to 16.16.
		return (int) (angle + 8192 >> 14);
	}

	public static int sin(final int a) {
		return rotate(a, true);
	}

	public static int cos(final int a) {
		return rotate(a, false);
	}

	// CORDIC rotation of (1, 0) by angle a; returns the y (sine) or x (cosine) result.
	private static int rotate(final int a, final boolean sine) {
		long angle = (long) normalizeAngle(a) << 14;
		boolean negate = false;
		// Beyond +-pi/2 the mirrored angle gives the same sine and the negated cosine.
		if (angle > HALF_PI) {
			angle = PI - angle;
			negate = true;
		}
		else if (angle < -HALF_PI) {
			angle = -PI - angle;
			negate = true;
		}
		// Starting at GAIN instead of 1.0 cancels the growth of the rotations, so x and y end as
		// cos and sin.
		long x = GAIN;
		long y = 0;
		for (int i = 0; i < ATAN.length; ++i) {
			final long nx;
			if (angle >= 0) {
				nx = x - (y >> i);
				y += x >> i;
				angle -= ATAN[i];
			}
			else {
				nx = x + (y >> i);
				y -= x >> i;
				angle += ATAN[i];
			}
			x = nx;
		}
		if (sine) {
			return (int) (y + 8192 >> 14);
		}
		return (int) ((negate ? -x : x) + 8192 >> 14);
	}

	public static int normalizeAngle(int a) {
		// Wraps into (-205887, 205887], which is pi in 16.16, using 2 pi (411775). For example,
		// 300000 becomes -111775.
		a %= 411775;
		if (a > 205887) {
			a -= 411775;
		}
		else if (a <= -205887) {
			a += 411775;
		}
		return a;
	}

	public static int interpolate(final int lo, final int hi, final int v) {
		// The result is clamped to 0..65536. When hi == lo the divide is by zero: v >= lo gives
		// 65536 and v < lo gives 0.
		final int f = divide(v - lo, hi - lo);
		if (f < 0) {
			return 0;
		}
		return f > 65536 ? 65536 : f;
	}

	public static int toAngle(final int rad) {
		return multiply(rad, 3754936);
	}

	public static int baseAngle(final int k) {
		return 205887 + k * 102944;
	}

	public static void normalize(final int[] v) {
		final long length = sqrt((long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2]);
		if (length == 0) {
			return;
		}
		for (int i = 0; i < 3; ++i) {
			// rounded quotient, symmetric for negative components
			final long q = ((Math.abs((long) v[i]) << 17) / length + 1) >> 1;
			v[i] = (int) (v[i] < 0 ? -q : q);
		}
	}

	// integer square root (bit by bit)
	private static long sqrt(long v) {
		long root = 0;
		long bit = 1L << 62;
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= root + bit) {
				v -= root + bit;
				root = (root >> 1) + bit;
			}
			else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}
}
