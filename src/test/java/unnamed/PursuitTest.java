package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PursuitTest {
	// Mode 5: the rival is grabbed as target, rubbing it moves the chase meter, each special key spends its own
	// charges, and the rival crashing into a special is a takedown that ends the pursuit.
	@Test
	public void theMeterMovesAndASpecialTakesTheRivalDown() throws Exception {
		// With one charge per special, the second NUM1 tap spends nothing, so the count below is
		// 2.
		Race race = Race.start(new String[] { "Race-Mode: 5", "Race-Charges: 1" });
		race.toRace();
		Car player = race.game.getPlayerCar();
		race.run(400);
		assertTrue(player.hasAttribute(2097152));
		Car rival = (Car) race.field("chaseTarget");
		// 655360 is 10.0 in 16.16. Rubbing stops once the meter reaches it, or after 60 s.
		for (int t = 0; t < 60000 && race.intField("chaseMeter") < 655360; t += 40) {
			race.hold(race.steerTo(rival, 6553));
			race.frame(40);
		}
		race.hold(0);
		assertTrue(race.intField("chaseMeter") >= 655360);
		race.tap(Race.NUM1);
		race.tap(Race.NUM1);
		race.tap(Race.NUM3);
		assertEquals(0, race.intField("firstChargesLeft"));
		assertEquals(0, race.intField("secondChargesLeft"));
		Car[] cars = (Car[]) race.field("cars");
		int items = 0;
		for (int i = 0; i < cars.length; i++) {
			// Types 23 and 24 are the specials, one for each key.
			items += cars[i].isActive() && (cars[i].type() == 23 || cars[i].type() == 24) ? 1 : 0;
		}
		assertEquals(2, items);
		assertTrue(race.runUntil(103, 20000));
		// 6553600 is 100.0. The takedown ends the pursuit before the meter reaches it.
		assertTrue(race.intField("chaseMeter") < 6553600);
	}
}
