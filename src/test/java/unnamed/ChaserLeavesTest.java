package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChaserLeavesTest {
	// A traffic chaser (kind 4) joins the chase slots when it is spawned; once it is more than 18.0 behind
	// the stopped player (here: half a lap ahead, where the wrap puts it behind), it leaves the slots and
	// is removed.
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
	}
}
