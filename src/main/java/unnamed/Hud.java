package unnamed;

/** 2-D 16.16 affine transform of the mini-map; each operation post-multiplies. */
final class Hud {
	//screen = [a b; c d] * point + (tx, ty), all 16.16
	int a;
	int b;
	int c;
	int d;
	int tx;
	int ty;

	Hud() {
		reset();
	}

	public final void reset() {
		this.a = 65536;
		this.b = 0;
		this.c = 0;
		this.d = 65536;
		this.tx = 0;
		this.ty = 0;
	}

	public final void translate(final int x, final int y) {
		// The offset goes through the current matrix before it is added, so it moves in the
		// transformed, local axes.
		this.tx += FixedMath.multiply(this.a, x) + FixedMath.multiply(this.b, y);
		this.ty += FixedMath.multiply(this.c, x) + FixedMath.multiply(this.d, y);
	}

	// M = M * [cos -sin; sin cos], angle in 16.16 radians
	public final void rotate(final int angle) {
		final int sin = FixedMath.sin(angle);
		final int cos = FixedMath.cos(angle);
		// The old a and c are kept because the new b and d need them after a and c are
		// overwritten.
		final int a = this.a;
		final int c = this.c;
		this.a = FixedMath.multiply(a, cos) + FixedMath.multiply(this.b, sin);
		this.b = FixedMath.multiply(this.b, cos) - FixedMath.multiply(a, sin);
		this.c = FixedMath.multiply(c, cos) + FixedMath.multiply(this.d, sin);
		this.d = FixedMath.multiply(this.d, cos) - FixedMath.multiply(c, sin);
	}

	/**
	 * Scales the local axes: the first column by sx and the second by sy.
	 */
	public final void scale(final int sx, final int sy) {
		this.a = FixedMath.multiply(this.a, sx);
		this.c = FixedMath.multiply(this.c, sx);
		this.b = FixedMath.multiply(this.b, sy);
		this.d = FixedMath.multiply(this.d, sy);
	}
}
