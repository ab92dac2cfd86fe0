package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/** Preloads a sprite bank resource and registers its sprites in Gfx. */
final class Preloader {
	// Bank layout (big-endian shorts): sheetId (image "/" + sheetId + ".png"), groupCount; per group:
	// firstId, lastId, frameCount; per frame: anchorCount, sx, sy, w, h, ox, oy, durationMs, then
	// anchorCount pairs ax, ay. Every id firstId..lastId gets the group's frames.
	public static final boolean load(final ResourceLoader loader, final int id) {
		try {
			final DataInputStream in = new DataInputStream(loader.open(id));
			// A missing sheet leaves the frames drawing nothing, with their metadata intact.
			final Image sheet = ResourceLoader.loadImage(in.readShort());
			final int groupCount = in.readShort();
			for (int i = 0; i < groupCount; ++i) {
				final int firstId = in.readShort();
				final int lastId = in.readShort();
				final int[][] frames = new int[in.readShort()][];
				for (int f = 0; f < frames.length; ++f) {
					// 7 fixed fields plus 2 per anchor. For example, 2 anchors make 11 shorts.
					final int[] frame = new int[7 + 2 * in.readShort()];
					for (int k = 0; k < frame.length; ++k) {
						frame[k] = in.readShort();
					}
					frames[f] = frame;
				}
				for (int spriteId = firstId; spriteId <= lastId; ++spriteId) {
					// Every id in the range gets the same frames array, not a copy.
					Gfx.register(spriteId, sheet, frames);
				}
			}
			in.close();
			return true;
		}
		catch (IOException ex) {
			// Groups registered before the error stay registered.
			return false;
		}
	}
}
