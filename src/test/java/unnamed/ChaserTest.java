package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaserTest {
	// Mode 4: the chaser car joins the chase slots at the start; the player stops on the line, the chaser
	// closes in, the chase meter fills and a full meter ends the race as busted (105). One rival only, which
	// starts alongside and drives away, so no car rams the chaser past the player. Pausing in the finish and
	// continuing counts the bust once: the finish goes on to the result. Back over the start lesson (117)
	// pushes no pause menu, so it pauses nothing.
	@Test
	public void theChaserJoinsAndAFullMeterBustsThePlayer() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 4", "Race-Opponents: 0" });
		assertTrue(race.runUntil(117, 30000));
		// In the lesson 117 the host's back command leaves the state unchanged and pushes no
		// pause.
		race.midlet.commandAction(null, null);
		assertEquals(117, race.screen.state);
		race.toRace();
		assertFalse(race.gameState.isPaused());
		Car chaser = ((Car[]) race.field("chaserSlots"))[0];
		assertEquals(1, race.intField("chaserCount"));
		assertEquals(4, chaser.type());
		race.press(Race.DOWN);
		int best = 0;
		// 102 is the race state, and the loop ends as soon as the race leaves it.
		for (int t = 0; t < 30000 && race.screen.state == 102; t += 40) {
			race.frame(40);
			best = Math.max(best, race.intField("chaseMeter"));
		}
		// 6553600 is 100.0 in 16.16, a full meter.
		assertEquals(6553600, best);
		assertEquals(105, race.screen.state);
		assertSame(chaser, ((Car[]) race.field("chaserSlots"))[0]);
		java.lang.reflect.Field progress = GameState.class.getDeclaredField("progress");
		progress.setAccessible(true);
		// The busted count is read before pausing, so it can be compared after continuing.
		int busted = ((int[]) progress.get(race.gameState))[21];
		race.midlet.commandAction(null, null);
		assertEquals(122, race.screen.state);
		// This waits out the pause overlay's transition, during which FIRE would be ignored.
		race.run(400);
		race.tap(Race.FIRE);
		assertEquals(105, race.screen.state);
		assertEquals(busted, ((int[]) progress.get(race.gameState))[21]);
		assertTrue(race.runUntil(107, 20000));
	}
}
