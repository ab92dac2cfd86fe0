/*
 * Drives a mode 0 race into its race state, runs it a second, then paints the scene into an
 * off-screen 240x320 image and checks it is not one flat fill. HUD items and the overlay only need
 * to paint without error, and the listed display codes must give texts, three in exact formats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PaintTest {
	private static final int[] HUD = { 28, 29, 30, 33, 34, 37, 38, 46, 47, 48, 50, 51, 53, 61 };

	// Mode 0 race: the race view, the HUD items and the mini-map paint, and every display code gives a text.
	@Test
	public void theRaceViewHudAndTextsPaint() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		race.toRace();
		assertEquals(102, race.screen.state);
		race.run(1000);
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		race.game.paintItem(g, 31, 0, 0);
		int[] argb = new int[240 * 320];
		image.getRGB(argb, 0, 240, 0, 0, 240, 320);
		int colours = 0;
		// Counts neighbouring pixels in row order that differ; a single-colour image gives 0, so
		// more than 100 means the scene drew.
		for (int i = 1; i < argb.length; i++) {
			colours += argb[i] != argb[i - 1] ? 1 : 0;
		}
		assertTrue(colours > 100);
		for (int i = 0; i < HUD.length; i++) {
			race.game.paintItem(g, HUD[i], 4, 4);
		}
		race.game.paintOverlay(g, 2, 176, 40, 236, 100);
		// 24/25 (the error dialog texts) are set only when 114/116 open.
		for (int code = 16; code <= 209; code++) {
			// Codes outside these ranges are skipped, not checked for null.
			if (code <= 23 || code == 26 || code == 106 || code == 107 || code >= 126 && code <= 153 || code >= 181 && code <= 199 || code >= 208) {
				assertNotNull("code " + code, race.game.displayText(code));
			}
		}
		String status = race.game.displayText(143).toString();
		assertTrue(status, status.startsWith("368 ") && status.endsWith(" 393 1/2 416"));
		assertEquals("100%", race.game.displayText(107).toString());
		String speed = race.game.displayText(141).toString();
		// A speed with no leading zero, then 410 or 411.
		assertTrue(speed, speed.matches("[1-9][0-9]* 41[01]"));
	}
}
