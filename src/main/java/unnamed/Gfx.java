package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Sprite registry and frame drawing: id -> frames cut from a sheet image. */
final class Gfx {
	// Sprite ids of the banks stay below this.
	private static final int CAPACITY = 512;
	// frames[id][frame] = {sx, sy, w, h, ox, oy, durationMs, ax0, ay0, ax1, ay1, ...}: sheet region,
	// top-left offset from the anchor, duration and attach points relative to the anchor.
	private static final int[][][] frames = new int[CAPACITY][][];
	/**
	 * Sprite ids of one group share the same sheet and frame list.
	 */
	private static final Image[] sheets = new Image[CAPACITY];

	static final void register(final int id, final Image sheet, final int[][] frameList) {
		frames[id] = frameList;
		sheets[id] = sheet;
	}

	/**
	 * The id must be registered. A frame out of range or a missing sheet draws nothing.
	 */
	public static final void drawFrame(final Graphics g, final int id, final int frame, final int x, final int y) {
		final int[][] list = frames[id];
		if (frame < 0 || frame >= list.length || sheets[id] == null) {
			return;
		}
		final int[] f = list[frame];
		g.drawRegion(sheets[id], f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	// Nearest-neighbour scaling by sx/sy (16.16) of the frame and its anchor offset.
	public static final void drawScaledFrame(final Graphics g, final int id, final int frame, final int x, final int y, final int sx, final int sy, final boolean mirror) {
		final int[][] list = frames[id];
		final Image sheet = sheets[id];
		if (frame < 0 || frame >= list.length || sheet == null) {
			return;
		}
		final int[] f = list[frame];
		final int srcW = f[2];
		final int srcH = f[3];
		// A 40-pixel frame with sx 98304 (1.5) becomes 60 pixels. The long product keeps size
		// times scale from overflowing.
		final int w = (int) ((long) srcW * sx >> 16);
		final int h = (int) ((long) srcH * sy >> 16);
		if (w <= 0 || h <= 0) {
			return;
		}
		// A new image is built on every call. createRGBImage with true keeps the sheet's alpha.
		final int[] src = new int[srcW * srcH];
		sheet.getRGB(src, 0, srcW, f[0], f[1], srcW, srcH);
		final int[] dst = new int[w * h];
		for (int j = 0; j < h; ++j) {
			// This is the source row for destination row j. With srcH 40 and h 60, row 59 reads
			// source row 39.
			final int row = j * srcH / h * srcW;
			for (int i = 0; i < w; ++i) {
				dst[j * w + i] = src[row + i * srcW / w];
			}
		}
		final Image scaled = Image.createRGBImage(dst, w, h, true);
		int ox = (int) ((long) f[4] * sx >> 16);
		if (mirror) {
			// The mirrored frame lies on the other side of the anchor.
			ox = -ox - w;
		}
		final int oy = (int) ((long) f[5] * sy >> 16);
		g.drawRegion(scaled, 0, 0, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
	}

	public static final boolean anchorPoint(final int[] out, final int id, final int frame, final int index) {
		final int[][] list = frames[id];
		// Attach point k lies at indices 7 + 2k and 8 + 2k, so it exists only when 8 + 2k is below
		// the frame length.
		if (frame < 0 || frame >= list.length || 8 + 2 * index >= list[frame].length) {
			return false;
		}
		out[0] = list[frame][7 + 2 * index];
		out[1] = list[frame][8 + 2 * index];
		return true;
	}

	public static final int height(final int id, final int frame) {
		return frames[id][frame][3];
	}

	public static final int frameTop(final int id, final int frame) {
		return frames[id][frame][5];
	}

	public static final int frameCount(final int id) {
		return frames[id].length;
	}

	static final int frameDuration(final int id, final int frame) {
		return frames[id][frame][6];
	}
}
