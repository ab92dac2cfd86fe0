package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** Mini-map node: polylines in whole world units plus child nodes drawn as dots, painted through a Hud. */
final class TrackData {
	private short[][] lines;
	private int[] colors;
	private final Vector children = new Vector();
	private boolean visible = true;
	private Hud hud;
	//position (16.16 world) and colour of the dot a child node draws
	private int x;
	private int z;
	private int color;
	//transformed points, in screen pixels
	private int[] points;

	public final void setLines(final short[][] lines, final int[] colors) {
		this.lines = lines;
		this.colors = colors;
		prepare();
	}

	public final void add(final TrackData child) {
		this.children.addElement(child);
	}

	// Sizes the screen point buffer: the longest polyline, at least one point (the dot).
	public final void prepare() {
		// The minimum of 2 leaves room for the x and y of a child's dot.
		int size = 2;
		if (this.lines != null) {
			for (int k = 0; k < this.lines.length; ++k) {
				if (this.lines[k].length > size) {
					size = this.lines[k].length;
				}
			}
		}
		this.points = new int[size];
	}

	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public final void setTransform(final Hud hud) {
		this.hud = hud;
	}

	public final void setPosition(final int x, final int z) {
		this.x = x;
		this.z = z;
	}

	public final void setColor(final int rgb) {
		this.color = rgb;
	}

	public final void paint(final Graphics g, final Object unused) {
		if (!this.visible) {
			return;
		}
		final Hud hud = this.hud;
		final int[] p = this.points;
		// paint needs setLines called first; lines is used without a null check.
		for (int k = 0; k < this.lines.length; ++k) {
			final short[] line = this.lines[k];
			for (int i = 0; i < line.length; i += 2) {
				// The shorts are whole units and << 16 makes them 16.16. 32767 << 16 still fits an
				// int.
				transform(hud, line[i] << 16, line[i + 1] << 16, p, i);
			}
			g.setColor(this.colors[k]);
			// A polyline of n points draws n - 1 segments, each from the previous point to this
			// one.
			for (int i = 2; i < line.length; i += 2) {
				g.drawLine(p[i - 2], p[i - 1], p[i], p[i + 1]);
			}
		}
		for (int i = 0; i < this.children.size(); ++i) {
			final TrackData child = (TrackData) this.children.elementAt(i);
			if (child.visible) {
				final int[] c = child.points;
				// Each child draws into its own buffer, which prepare must have created.
				transform(hud, child.x, child.z, c, 0);
				g.setColor(child.color);
				// This is a 3x3 square centred on the point.
				g.fillRect(c[0] - 1, c[1] - 1, 3, 3);
			}
		}
	}

	// Screen pixel of the 16.16 point (px, pz); long products, since px reaches 32767 << 16.
	private static void transform(final Hud h, final int px, final int pz, final int[] out, final int i) {
		// a..d are 16.16, so the first >> 16 gives a 16.16 world value. Adding tx and shifting
		// again gives pixels. For example a = 65536, px = 10 << 16, tx = 0 gives 10.
		out[i] = (int) (((long) h.a * px + (long) h.b * pz >> 16) + h.tx >> 16);
		out[i + 1] = (int) (((long) h.c * px + (long) h.d * pz >> 16) + h.ty >> 16);
	}
}
