package unnamed;

import javax.microedition.lcdui.Graphics;

/** One animated sprite instance: a Gfx animation id, its current frame and timing. */
final class Indicator {
	/**
	 * -1 means nothing is loaded, so advance and paint do nothing.
	 */
	public int animId = -1;
	public int frame;
	// ms spent in the current frame
	private int time;
	private boolean visible;
	private boolean looping;
	private boolean finished;

	// flags: 4 = loop (else play once), 16 = restart at frame 0 (else keep frame and time).
	public final void load(final int animId, final int flags) {
		this.animId = animId;
		this.looping = (flags & 4) != 0;
		this.visible = true;
		if ((flags & 16) != 0) {
			this.frame = 0;
			this.time = 0;
			this.finished = false;
		}
		else {
			// Keeping the frame across a switch clamps it to the last frame of the new animation.
			final int count = Gfx.frameCount(animId);
			if (this.frame >= count) {
				this.frame = count - 1;
			}
			// A finished one-shot stays finished unless it is reloaded with flag 16.
			if (this.looping) {
				this.finished = false;
			}
		}
	}

	public final void setVisible(final boolean v) {
		// Showing the indicator again restarts it at frame 0. Hiding it keeps its position.
		if (v && !this.visible) {
			this.frame = 0;
			this.time = 0;
			this.finished = false;
		}
		this.visible = v;
	}

	public final boolean isActive() {
		return this.visible && this.animId >= 0 && !this.finished;
	}

	public final boolean isLoaded() {
		return this.animId >= 0;
	}

	public final void advance(final int ms) {
		if (this.animId < 0 || this.finished) {
			return;
		}
		this.time += ms;
		int duration;
		// Leftover time carries into the next frame, so one large step can pass several frames.
		while (this.time >= (duration = Gfx.frameDuration(this.animId, this.frame))) {
			this.time -= duration;
			if (this.frame + 1 < Gfx.frameCount(this.animId)) {
				++this.frame;
			}
			else if (this.looping) {
				this.frame = 0;
			}
			else {
				// A one-shot stays on its last frame.
				this.time = 0;
				this.finished = true;
				return;
			}
		}
	}

	public final void paint(final Graphics g, final int x, final int y) {
		if (this.visible && this.animId >= 0) {
			Gfx.drawFrame(g, this.animId, this.frame, x, y);
		}
	}
}
