package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	// Back pushes the pause overlay 122 and freezes the race; its continue entry (FIRE) resumes it.
	@Test
	public void backPausesAndContinueResumes() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		race.toRace();
		race.run(1000);
		race.midlet.commandAction(null, null);
		assertEquals(122, race.screen.state);
		assertTrue(race.gameState.isPaused());
		// The overlay settles first, and only then is the position taken.
		race.run(400);
		Car car = race.game.getPlayerCar();
		int at = car.getPosition();
		race.run(1000);
		// While paused, no frame moves the car.
		assertEquals(at, car.getPosition());
		race.tap(Race.FIRE);
		assertEquals(102, race.screen.state);
		assertFalse(race.gameState.isPaused());
		race.run(500);
		// After continue, the frames drive the car again.
		assertTrue(car.getPosition() != at);
		// the race can be paused again
		race.midlet.commandAction(null, null);
		assertEquals(122, race.screen.state);
	}
}
