package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TargetsTest {
	// The speeder to bust next: a racer that can be grabbed (state 32) ahead of the player, or null.
	private static Car target(Race race) throws Exception {
		Car[] cars = (Car[]) race.field("cars");
		for (int i = 0; i < cars.length; i++) {
			if (cars[i].isActive() && cars[i].type() == 3 && cars[i].hasState(32)) {
				return cars[i];
			}
		}
		return null;
	}

	// Mode 6: one speeder at a time is spawned ahead; busting it (rubbing it until the meter is full)
	// scores, and the next one arrives after it, also when the list names one car twice. A speeder that
	// crashes into a dropped special is taken down and counted once. The time limit of Race-Time (in seconds)
	// ends the run in 103; the result (107) books the player, alone and so first, and its retry entry loads
	// a new run.
	@Test(timeout = 120000)
	public void targetsArriveOneAfterAnotherUntilTheTimeLimit() throws Exception {
		// Targets 1,1 names one car twice, yet a second target must still arrive after the first
		// is busted.
		Race race = Race.start(new String[] { "Race-Mode: 6", "Race-Time: 150", "Race-Targets: 1,1" });
		race.toRace();
		// Race-Time 150 gives 150000 ms. One 40 ms frame has already counted down when toRace
		// returns.
		assertEquals(150000, race.intField("timeLeft") + 40);
		race.frame(40);
		Car first = target(race);
		assertTrue(first != null && first.getRelativePosition() > 0);
		Car player = race.game.getPlayerCar();
		Car next = null;
		for (int t = 0; t < 80000 && next == null; t += 40) {
			// 8000 is about 0.12 in 16.16, the lateral margin kept while rubbing the speeder.
			int key = race.steerTo(first, 8000);
			// 131072 is 2.0. Beyond it along the track no key is held; nearer, the car steers away
			// from the busted car's side.
			if (race.intField("bustCount") > 0) {
				// busted: steer round it and wait for the next one
				key = Math.abs(first.getRelativePosition()) > 131072 ? 0 : first.lateral() > player.lateral() ? Race.LEFT : Race.RIGHT;
				next = target(race);
			}
			race.hold(key);
			race.frame(40);
		}
		race.hold(0);
		assertEquals(1, race.intField("bustCount"));
		assertEquals(102, race.screen.state);
		// the busted car is no target any more, so this one is new
		assertTrue(next != null && next.getRelativePosition() > 0);
		// 196608 is 3.0. The player closes to within it before dropping the special.
		for (int t = 0; t < 60000 && next.getRelativePosition() > 196608; t += 40) {
			race.hold(race.steerTo(next, 6553));
			race.frame(40);
		}
		race.hold(0);
		// a special dropped ahead of it: it crashes, is taken down and counted once, and is no target any more
		race.tap(Race.NUM1);
		race.run(4000);
		assertEquals(2, race.intField("bustCount"));
		assertTrue(!next.hasState(32));
		race.run(4000);
		// Four more seconds pass, and the takedown is still counted only once.
		assertEquals(2, race.intField("bustCount"));
		assertTrue(race.runUntil(103, 150000));
		assertEquals(0, race.intField("timeLeft"));
		assertTrue(race.runUntil(107, 20000));
		assertEquals(0, player.getPlace());
		race.run(400);
		race.tap(Race.DOWN);
		race.tap(Race.FIRE);
		assertTrue(race.runUntil(99, 20000));
	}
}
