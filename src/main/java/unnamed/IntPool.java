package unnamed;

import java.util.Vector;

/** Stack of scratch int arrays, used for format arguments. */
final class IntPool {
	private static final IntPool instance = new IntPool();
	private final Vector arrays = new Vector();
	/**
	 * The number of arrays handed out. Calls to obtain and release must pair in last-in, first-out
	 * order.
	 */
	private int depth;

	private IntPool() {
	}

	public static IntPool get() {
		return instance;
	}

	/**
	 * The array may be longer than n and still hold earlier contents.
	 */
	public final int[] obtain(final int n) {
		int[] array = null;
		if (this.depth < this.arrays.size()) {
			array = (int[]) this.arrays.elementAt(this.depth);
		}
		else {
			this.arrays.addElement(null);
		}
		// An array that is too short is replaced by a new one in its slot.
		if (array == null || array.length < n) {
			array = new int[n];
			this.arrays.setElementAt(array, this.depth);
		}
		++this.depth;
		return array;
	}

	public final void release() {
		--this.depth;
	}
}
