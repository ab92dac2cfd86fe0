package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LapRaceTest {
	// Mode 0, two laps: each crossing adds one lap, places follow the cars, the progress display counts over
	// both laps, the last lap ends the race by place.
	@Test
	public void lapsCountPlacesChangeAndTheFinishEndsTheRace() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Laps: 2" });
		race.toRace();
		Car player = race.game.getPlayerCar();
		int gridPlace = player.getPlace();
		boolean placeChanged = false;
		int stateAfterLap1 = -1;
		String progressAfterLap1 = null;
		for (int t = 0; t < 200000 && race.screen.state == 102; t += 40) {
			int lap = player.getLap();
			race.frame(40);
			// A jump of two laps in one frame would mean a crossing was counted twice.
			assertTrue(player.getLap() - lap <= 1);
			placeChanged |= player.getPlace() != gridPlace;
			// This captures the state and display 208 in the frame lap 1 completes.
			if (lap == 0 && player.getLap() == 1) {
				stateAfterLap1 = race.screen.state;
				progressAfterLap1 = race.game.displayText(208).toString();
			}
		}
		assertEquals(102, stateAfterLap1);
		// One of two laps gives 50%.
		assertEquals("50%", progressAfterLap1);
		assertEquals(2, player.getLap());
		assertTrue(player.isFinished());
		assertTrue(placeChanged);
		// Places 1 and 2 end in 103, any lower place in 104.
		assertEquals(player.getPlace() <= 2 ? 103 : 104, race.screen.state);
	}
}
