package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaserLeavesTest {
	// A traffic chaser (kind 4) joins the chase slots when it is spawned; once it is more than 18.0 away
	// (here: it drives away from the stopped player) the chase meter runs out, the chase ends as escaped and
	// the chaser leaves the slots and is removed. A chaser left more than 18.0 behind stays in the slots, so that
	// the meter runs out the same way.
	@Test
	public void aTrafficChaserJoinsAndLeaves() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Opponents: 0", "Race-Traffic: 2" });
		race.toRace();
		// The traffic chaser spawns by itself, so this waits up to 20 s in 40 ms frames.
		for (int t = 0; t < 20000 && race.intField("chaserCount") == 0; t += 40) {
			race.frame(40);
		}
		assertEquals(1, race.intField("chaserCount"));
		Car chaser = ((Car[]) race.field("chaserSlots"))[0];
		assertEquals(4, chaser.type());
		// Holding DOWN brakes the player to a stop, so the chaser drives away.
		race.press(Race.DOWN);
		for (int t = 0; t < 30000 && race.intField("chaserCount") > 0; t += 40) {
			race.frame(40);
		}
		assertEquals(0, race.intField("chaserCount"));
		assertFalse(chaser.isActive());
		// the player and the rival still race
		assertEquals(2, race.intField("racerCount"));

		// Letting go lets the player drive on until another chaser is spawned.
		race.release(Race.DOWN);
		Car second = null;
		for (int t = 0; t < 30000 && second == null; t += 40) {
			race.frame(40);
			second = ((Car[]) race.field("chaserSlots"))[0];
		}
		// held back 19.0 behind the player (as after a crash), it stays in the chase slots, and the chase
		// meter, not the car, ends the chase
		Car player = race.game.getPlayerCar();
		second.setMaxSpeed(0);
		second.setSpeed(0);
		// 1245184 is 19 << 16, that is 19.0 behind. wrap keeps the position on the closed track.
		second.setPosition(player.getTrack().wrap(player.getPosition() - 1245184), second.lateral());
		// A single frame shows that the stranded chaser is still counted.
		race.frame(40);
		assertEquals(1, race.intField("chaserCount"));
		for (int t = 0; t < 10000 && race.intField("chaserCount") > 0; t += 40) {
			race.frame(40);
		}
		// -6553600 is -100.0 in 16.16, the meter's run-out end.
		assertEquals(-6553600, race.intField("chaseMeter"));
		assertFalse(second.isActive());
	}
}
