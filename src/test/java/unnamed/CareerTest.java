package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
	@Test
	public void careerResultIsRecordedAnd113WaitsForTheSave() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Laps: 1", "Race-Opponents: 0", "Race-Career: true", "Race-Level: 0", "Player-Name: P1" });
		race.toRace();
		assertTrue(race.runUntil(107, 90000));
		// The status is 0 until the result is booked and 2 once the leaderboard is saved.
		assertEquals(0, GameUtil.saveStatus());
		race.run(400);
		// The first entry (52) of a won career race books the result: win recorded, leaderboard saved, 113 shown.
		race.press(Race.FIRE);
		assertEquals(113, race.screen.state);
		assertEquals("win", GameUtil.resultText().toString());
		assertEquals(2, GameUtil.saveStatus());
		assertTrue(GameUtil.ownRank() > 0);
		assertEquals("P1", GameUtil.nameAt(GameUtil.ownRank() - 1));
		// 113 leaves for 109 once saveStatus reports the save done.
		race.frame(40);
		race.release(Race.FIRE);
		assertEquals(109, race.screen.state);
		// its entry starts the next race, which holds no rank until it is booked
		race.run(400);
		race.tap(Race.FIRE);
		assertTrue(race.runUntil(99, 20000));
		assertEquals(0, GameUtil.ownRank());
	}
}
