package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
	// Mode 7: step 1 (text 250) waits for speed, its lesson done the next step's overlay 117 shows text 251.
	@Test
	public void aStepAdvancesWhenItsLessonIsDone() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 7" });
		assertTrue(race.runUntil(102, 20000));
		assertTrue(race.runUntil(117, 400));
		assertEquals("250", race.game.displayText(152).toString());
		race.run(240);
		race.tap(Race.FIRE);
		assertTrue(race.runUntil(102, 2000));
		// Still under the speed threshold here, so the step must not have advanced yet.
		assertTrue(race.game.getPlayerCar().speed() < 409600);
		assertTrue(race.runUntil(117, 20000));
		assertTrue(race.game.getPlayerCar().speed() >= 409600);
		assertEquals("251", race.game.displayText(152).toString());
		// The pursued car crashing (steps 32/34: into a dropped special) confirms the step.
		Car[] cars = (Car[]) race.field("cars");
		Car c = cars[cars.length - 1];
		assertTrue(!c.isActive() && c.init(3));
		c.setFlag(32);
		// The flag alone must not end the race; only the state change after it does.
		assertEquals(Boolean.FALSE, race.field("ended"));
		c.setState(6, 1);
		assertEquals(Boolean.TRUE, race.field("ended"));
	}
}
