package unnamed;

import java.util.Vector;

/** The track: centre-line points (16.16 world) grouped into file segments, with track positions along it. */
final class RandomGenerator {
	//points as added: {x, y, z, weight, flags, seg}
	private final Vector added = new Vector();
	private int count;
	private int[] xs;
	private int[] ys;
	private int[] zs;
	private int[] weights;
	private byte[] pointFlags;
	private int[] segs;
	//track position of each point and x/z length of the edge to the next point
	private int[] starts;
	private int[] edges;
	private int length;
	private boolean closed;
	//track position of the first point (in travel order) of each file segment
	private int[] sectionStarts;
	private final int[] unit = new int[3];

	public final void reset() {
		this.added.removeAllElements();
	}

	public final void addPoint(final int x, final int y, final int z, final int weight, final byte flags, final int seg) {
		this.added.addElement(new int[] { x, y, z, weight, flags, seg });
	}

	/**
	 * reversed stores the points in reverse order, and every later lookup uses that order. Segment
	 * ids must be 0 or more.
	 */
	public final void build(final boolean closed, final boolean reversed) {
		final int n = this.added.size();
		this.count = n;
		this.closed = closed;
		this.xs = new int[n];
		this.ys = new int[n];
		this.zs = new int[n];
		this.weights = new int[n];
		this.pointFlags = new byte[n];
		this.segs = new int[n];
		this.starts = new int[n];
		this.edges = new int[n];
		int segCount = 0;
		for (int i = 0; i < n; ++i) {
			final int[] p = (int[]) this.added.elementAt(reversed ? n - 1 - i : i);
			this.xs[i] = p[0];
			this.ys[i] = p[1];
			this.zs[i] = p[2];
			this.weights[i] = p[3];
			this.pointFlags[i] = (byte) p[4];
			this.segs[i] = p[5];
			// The number of sections is the largest seg + 1. An id that never occurs keeps section
			// start 0.
			if (p[5] >= segCount) {
				segCount = p[5] + 1;
			}
		}
		this.sectionStarts = new int[segCount];
		final boolean[] seen = new boolean[segCount];
		final int[] v = this.unit;
		int position = 0;
		for (int i = 0; i < n; ++i) {
			this.starts[i] = position;
			// Only a segment's first point in travel order sets its section start.
			if (!seen[this.segs[i]]) {
				seen[this.segs[i]] = true;
				this.sectionStarts[this.segs[i]] = position;
			}
			// An open track has no edge after its last point.
			if (i < n - 1 || closed) {
				final int j = (i + 1) % n;
				v[0] = this.xs[j] - this.xs[i];
				// y is dropped, so track positions measure x/z distance only and slopes do not
				// lengthen the track.
				v[1] = 0;
				v[2] = this.zs[j] - this.zs[i];
				final int dx = v[0];
				final int dz = v[2];
				// x/z length = the edge vector dotted with its unit vector
				FixedMath.normalize(v);
				// Example: an edge (3, 4) in x/z has unit vector (0.6, 0.8), and 3 * 0.6 + 4 * 0.8
				// = 5.
				this.edges[i] = FixedMath.multiply(dx, v[0]) + FixedMath.multiply(dz, v[2]);
				position += this.edges[i];
			}
		}
		// An open track ends at its last point. A closed track adds the edge back to point 0.
		this.length = position;
	}

	public final int segmentCount() {
		return this.count;
	}

	public final int lastIndex() {
		return this.count - 1;
	}

	public final int getLength() {
		return this.length;
	}

	public final int wrap(final int pos) {
		// Java's % keeps the sign of pos. Example: length 1000 and pos -250 give 750.
		final int p = pos % this.length;
		return p < 0 ? p + this.length : p;
	}

	public final int segmentAt(final int pos) {
		return edgeAt(wrap(pos));
	}

	// Edge i with starts[i] <= p (binary search); never past the last edge.
	private final int edgeAt(final int p) {
		int lo = 0;
		// On an open track the last point has no edge, so the search stops at count - 2.
		int hi = this.closed ? this.count - 1 : this.count - 2;
		while (lo < hi) {
			// mid rounds up, so lo = mid always moves the search forward.
			final int mid = (lo + hi + 1) >> 1;
			if (this.starts[mid] <= p) {
				lo = mid;
			}
			else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	public final int segmentStart(final int i) {
		// The modulo lets i == count address point 0.
		return this.starts[i % this.count];
	}

	public final int segmentOf(final int i) {
		return this.segs[i];
	}

	public final int sectionOf(final int s) {
		// Sections and file segments share the same ids.
		return s;
	}

	public final int sectionStart(final int s) {
		return this.sectionStarts[s];
	}

	public final int flags(final int i) {
		return this.pointFlags[i];
	}

	public final int weightAt(final int i) {
		return this.weights[i % this.count];
	}

	// Nearest point on the edges of file segment seg: out[0] = lateral (right +, normal (-dz, dx)),
	// out[1] = track position. The built order already holds the reversal, so flipped is not needed.
	public final void project(final int[] out, final int x, final int z, final int seg, final boolean flipped) {
		long best = Long.MAX_VALUE;
		final int last = this.closed ? this.count : this.count - 1;
		for (int i = 0; i < last; ++i) {
			// Zero-length edges are skipped because edge is a divisor below.
			if (this.segs[i] != seg || this.edges[i] == 0) {
				continue;
			}
			final int j = (i + 1) % this.count;
			final long dx = this.xs[j] - this.xs[i];
			final long dz = this.zs[j] - this.zs[i];
			final long px = x - this.xs[i];
			final long pz = z - this.zs[i];
			final int edge = this.edges[i];
			// distance along the edge and signed distance from it, both 16.16
			final long along = (px * dx + pz * dz) / edge;
			final long lateral = (pz * dx - px * dz) / edge;
			// over is the distance past either end of the edge, so ends are compared by their real
			// distance.
			long over = 0;
			long clamped = along;
			if (along < 0) {
				over = along;
				clamped = 0;
			}
			else if (along > edge) {
				over = along - edge;
				clamped = edge;
			}
			// Squared distances are compared directly, with no square root needed.
			final long distance = lateral * lateral + over * over;
			if (distance < best) {
				best = distance;
				out[0] = (int) lateral;
				out[1] = this.starts[i] + (int) clamped;
			}
		}
	}

	public final void sample(final int pos, final int[] xyz, final int[] dir, final int[] extra) {
		// pos = length is the end of the last edge, so the last point of an open track can be sampled.
		final int p = pos == this.length ? pos : wrap(pos);
		final int i = edgeAt(p);
		final int j = (i + 1) % this.count;
		final int dx = this.xs[j] - this.xs[i];
		final int dy = this.ys[j] - this.ys[i];
		final int dz = this.zs[j] - this.zs[i];
		final int f = p - this.starts[i];
		final int edge = this.edges[i];
		// A zero-length edge yields its start point instead of dividing by zero.
		if (edge == 0) {
			xyz[0] = this.xs[i];
			xyz[1] = this.ys[i];
			xyz[2] = this.zs[i];
		}
		else {
			// y is interpolated too, although positions count only x/z length.
			xyz[0] = this.xs[i] + (int) ((long) dx * f / edge);
			xyz[1] = this.ys[i] + (int) ((long) dy * f / edge);
			xyz[2] = this.zs[i] + (int) ((long) dz * f / edge);
		}
		if (dir != null) {
			// The direction is the raw edge vector, not normalised.
			dir[0] = dx;
			dir[1] = dy;
			dir[2] = dz;
		}
		if (extra != null) {
			// The horizontal normal (-dz, 0, dx), not normalised, points to the same side as
			// project's positive lateral.
			extra[0] = -dz;
			extra[1] = 0;
			extra[2] = dx;
		}
	}
}
