package unnamed;

import javax.microedition.lcdui.Graphics;

/** Panel painter: paints the elements of a panel of the state table through the screen's callbacks. */
final class Layout {
	private final BaseScreen owner;
	private final Environment env;

	Layout(BaseScreen owner, Environment env) {
		this.owner = owner;
		this.env = env;
	}

	// time = ms since the panel appeared; its elements slide in from the right until its show time.
	public final void paintPanel(Graphics g, int panelId, int x, int y, int w, int h, int time) {
		Screen screen = owner.stateManager;
		int[][] panel = screen.panels[panelId];
		int show = screen.showTimes[panelId];
		// Example: w 100, show 300 and time 100 give a shift of 200 * 100 / 300 = 66 pixels. From
		// the show time on, the shift is 0.
		int shift = time < show ? (show - time) * w / show : 0;
		// Only the panel listed first in the current state's row draws the focus. -1 matches no
		// element.
		int focus = panelId == screen.rows[screen.state][0] ? screen.focus() : -1;
		env.setGraphics(g);
		for (int i = 0; i < panel.length; i++) {
			int[] e = panel[i];
			// e[8] is an action id. A negative id always shows the element, and a disabled action
			// (-1) hides it.
			if (e[8] >= 0 && owner.checkActionEnabled(e[8]) == -1) {
				continue;
			}
			int ex = x + e[1] + shift;
			int ey = y + e[2];
			// Element fields: e[0] type, e[1] and e[2] offset, e[3] and e[4] box size, e[5]
			// content id, e[6] passed on to the environment, e[7] anchor.
			switch (e[0]) {
			case Screen.ITEM:
				owner.paintItem(g, e[5], ex, ey);
				break;
			case Screen.BOX:
				owner.paintOverlay(g, e[5], ex, ey, ex + e[3], ey + e[4]);
				break;
			case Screen.MENU:
				if (i == focus) {
					g.setColor(0x4060A0);
					g.fillRect(ex, ey, e[3], e[4]);
				}
				drawText(env.text(e[5]), e, ex, ey);
				break;
			default: {
				Text t = owner.displayText(e[5]);
				if (t != null) {
					owner.drawLabel(g, t, (short) panelId, (short) e[5], ey, ex, time);
					if (e[0] == Screen.PAGE) {
						env.drawPage(t, e[6], ex, ey, e[3], e[4]);
					} else {
						drawText(t, e, ex, ey);
					}
				}
				break;
			}
			}
		}
	}

	// The anchor places the text inside the element's box.
	private void drawText(Text t, int[] e, int x, int y) {
		int anchor = e[7];
		// Only HCENTER, RIGHT and BOTTOM move the point. Other anchors use the box's left or top
		// edge.
		if ((anchor & Graphics.HCENTER) != 0) {
			x += e[3] / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += e[3];
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y += e[4];
		}
		env.draw(t, e[6], x, y, anchor);
	}

	// The panel's show-animation length in ms (time is not used).
	public final int showTime(int panelId, int time) {
		return owner.stateManager.showTimes[panelId];
	}
}
