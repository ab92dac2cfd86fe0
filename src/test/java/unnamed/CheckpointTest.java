/*
 * Reads the race's private checkpoint arrays by reflection and steps 40 ms frames until the single
 * reading turns positive. It then steps on until the race leaves state 102 and checks the finish
 * state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest {
	// Mode 3 on track 1: crossing the checkpoint logs the speed reading once, the readings are the score, the lap ends the run.
	@Test
	public void passingTheCheckpointCountsItAndScores() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 3" });
		race.toRace();
		Car player = race.game.getPlayerCar();
		int[] readings = (int[]) race.field("checkpointSpeeds");
		int[] log = (int[]) race.field("checkpointLog");
		assertEquals(1, readings.length);
		assertEquals(0, race.call("checkpointSpeedTotal"));
		for (int t = 0; t < 60000 && readings[0] <= 0; t += 40) {
			race.frame(40);
		}
		// The reading is the player's speed shifted right by 12, with 1 as the floor, so even a
		// crawl registers.
		assertEquals(Math.max(1, player.speed() >> 12), readings[0]);
		assertEquals(1, race.intField("checkpointsPassed"));
		assertEquals(readings[0], log[0]);
		assertEquals(readings[0], race.call("checkpointSpeedTotal"));
		assertEquals(102, race.screen.state);
		for (int t = 0; t < 60000 && race.screen.state == 102; t += 40) {
			race.frame(40);
		}
		assertEquals(1, player.getLap());
		assertEquals(1, race.intField("checkpointsPassed"));
		// If computeTier returns -1 the test expects 104, and for any other tier it expects 103.
		assertEquals(race.call("computeTier") == -1 ? 104 : 103, race.screen.state);
	}
}
