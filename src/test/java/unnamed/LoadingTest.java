package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {
	@Test
	public void loadsTheRaceAndReachesTheIntro() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		assertTrue(race.runUntil(99, 20000));
		assertEquals(100, race.game.loadProgress);
	}
}
