package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start sequence, intro 99 for 3000 ms, start banner 100, then the race 102 where the cars drive off. */
public class StartTest {
	// Frames of 40 ms while s is the top state, checking that the player stands still; returns the time spent.
	private static int timeIn(Race race, int s) {
		Car player = race.game.getPlayerCar();
		int at = player.getPosition();
		int t = 0;
		while (race.screen.state == s && t < 20000) {
			// Neither the intro nor the banner may move the player.
			assertEquals(0, player.speed());
			assertEquals(at, player.getPosition());
			race.frame(40);
			t += 40;
		}
		return t;
	}

	@Test
	public void introThenBannerThenRace() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		assertTrue(race.runUntil(99, 20000));
		int intro = timeIn(race, 99);
		// the mode's lesson text 117 opens over the banner state once; FIRE closes it
		assertEquals(117, race.screen.state);
		assertTrue(race.screen.isOpen(100));
		// 3000 ms of intro, at most three 40 ms frames late, because the state is only checked
		// between frames.
		assertTrue("intro took " + intro, intro >= 3000 && intro <= 3120);
		assertEquals(298, ((Indicator) race.field("startAnim")).animId);
		// Each tap runs two frames (80 ms). Tapping continues until the lesson overlay closes.
		for (int t = 0; t < 5000 && race.screen.state == 117; t += 80) {
			race.tap(Race.FIRE);
		}
		assertEquals(100, race.screen.state);
		int banner = timeIn(race, 100);
		assertEquals(102, race.screen.state);
		// The banner shows for at least one frame.
		assertTrue(banner > 0);
		// the race state lets the player drive off
		Car player = race.game.getPlayerCar();
		int start = player.progress();
		race.run(2000);
		assertEquals(102, race.screen.state);
		assertTrue(player.speed() > 0);
		assertTrue(player.progress() > start);
	}
}
