package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChaserLeavesTest {
	// A traffic chaser (kind 4) joins the chase slots when it is spawned; once it is more than 18.0 away
	// (here: it drives away from the stopped player) the chase meter runs out, the chase ends as escaped and
	// the chaser leaves the slots and is removed. The same holds for a chaser that falls behind the player.
	@Test
	public void aTrafficChaserJoinsAndLeaves() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Opponents: 0", "Race-Traffic: 2" });
		race.toRace();
		for (int t = 0; t < 20000 && race.intField("activeSprites") == 0; t += 40) {
			race.frame(40);
		}
		assertEquals(1, race.intField("activeSprites"));
		Car chaser = ((Car[]) race.field("collidingKarts"))[0];
		assertEquals(4, chaser.type());
		race.press(Race.DOWN);
		for (int t = 0; t < 30000 && race.intField("activeSprites") > 0; t += 40) {
			race.frame(40);
		}
		assertEquals(0, race.intField("activeSprites"));
		assertFalse(chaser.isActive());
		// the player and the rival still race
		assertEquals(2, race.intField("bossY"));

		race.release(Race.DOWN);
		Car second = null;
		for (int t = 0; t < 30000 && second == null; t += 40) {
			race.frame(40);
			second = ((Car[]) race.field("collidingKarts"))[0];
		}
		// held back (as after a crash), it falls behind the player
		second.setMaxSpeed(0);
		Car player = race.game.getPlayerCar();
		for (int t = 0; t < 60000 && race.intField("activeSprites") > 0; t += 40) {
			// overtake it on the other side
			race.hold(Math.abs(second.getRelativePosition()) > 196608 ? 0 : second.lateral() > player.lateral() ? Race.LEFT : Race.RIGHT);
			race.frame(40);
		}
		race.hold(0);
		assertEquals(-6553600, race.intField("idleTimer"));
		assertFalse(second.isActive());
	}
}
