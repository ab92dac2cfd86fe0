package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** State 97 loads table 163, the track, the resources and the cars, then the intro 99 begins. */
public class LoadingTest {
	@Test
	public void loadsTheRaceAndReachesTheIntro() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Opponents: 0,1,2" });
		assertEquals(97, race.screen.state);
		assertTrue(race.runUntil(99, 20000));
		// loadProgress reaches 100 only once loading is complete.
		assertEquals(100, race.game.loadProgress);
		// table 163: its four 64-entry tables, the first one already turned into the depth ratio
		short[] scale = (short[]) race.field("scaleTable");
		assertEquals(64, scale.length);
		assertEquals(64, ((short[]) race.field("oddDrawOffsets")).length);
		// farScale is scale[0] / scale[63] in 16.16. For example 64 and 16 give 4.0 (262144).
		assertEquals(FixedMath.divide(scale[0] << 16, scale[63] << 16), race.intField("farScale"));
		// the track file: one bounding box per file segment, points built into a closed track
		int segments = race.intField("trackSectionCount");
		assertTrue(segments > 0);
		assertEquals(segments, ((Segment[]) race.field("segmentBounds")).length);
		RandomGenerator track = race.game.getTrack();
		// The track built from the file may have more segments than the file's sections, so only
		// >= holds.
		assertTrue(track.segmentCount() >= segments);
		// The finish distance is one track length.
		assertEquals(track.getLength(), race.intField("finishDistance"));
		// every resource table entry passed: road texture, both backdrops, and the sprite bank
		assertEquals(race.gameState.resourceCount, race.intField("loadIndex"));
		assertNotNull(race.field("roadImage"));
		assertNotNull(race.field("background"));
		assertNotNull(race.field("frontBackdrop"));
		// the cars: the player and three rivals, active and placed on the road
		Car player = race.game.getPlayerCar();
		assertTrue(player.isActive() && player.isPlayer());
		Car[] cars = (Car[]) race.field("cars");
		int racers = 0;
		for (int i = 0; i < cars.length; i++) {
			if (cars[i].isActive() && cars[i].isRacer()) {
				racers++;
				// 81920 is 1.25 in 16.16; every racer starts inside that edge.
				assertTrue(Math.abs(cars[i].lateral()) < 81920);
			}
		}
		// This counts the player and the three rivals named by "0,1,2".
		assertEquals(4, racers);
	}
}
