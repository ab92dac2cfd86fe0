package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpenTrackTest {
	// The open track 2 runs from its start region to its finish region in one lap: the finish gate (event 320)
	// is queued as the finish comes in sight, and the finish ends the run. Here in mode 3, on a track without a
	// checkpoint, which the checkpoint display and the result then count as none.
	@Test
	public void theFinishGateShowsAndTheFinishEndsTheRun() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 3", "Race-Track: 2" });
		race.toRace();
		assertEquals(0, ((int[]) race.field("checkpointSpeeds")).length);
		boolean gate = false;
		// The loop ends as soon as state 102 is left, so the finish was reached within the 120 s
		// limit.
		for (int t = 0; t < 120000 && race.screen.state == 102; t += 40) {
			race.frame(40);
			gate |= race.queued(320);
		}
		assertTrue(gate);
		// A single lap covers the whole open run.
		assertEquals(1, race.game.getPlayerCar().getLap());
		// The finish leads on to the result state 107.
		assertTrue(race.runUntil(107, 20000));
	}
}
