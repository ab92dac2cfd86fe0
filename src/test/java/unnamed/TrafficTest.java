package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Traffic: with Race-Traffic set, traffic cars appear about 10.0 ahead of the player once it is fast. */
public class TrafficTest {
	@Test
	public void trafficSpawnsAhead() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Opponents: 0", "Race-Traffic: 2" });
		race.toRace();
		Car player = race.game.getPlayerCar();
		Car[] cars = (Car[]) race.field("cars");
		Car traffic = null;
		for (int t = 0; t < 10000 && traffic == null; t += 40) {
			race.frame(40);
			for (int i = 0; i < cars.length; i++) {
				// Any active car that is not a racer is traffic. With no opponents, only traffic
				// qualifies.
				if (cars[i].isActive() && !cars[i].isRacer()) {
					traffic = cars[i];
				}
			}
		}
		assertTrue("no traffic", traffic != null);
		// spawned only above speed 6.25, 10.0 ahead (less the one frame it has driven since)
		assertTrue(player.speed() > 409600);
		int ahead = player.distanceTo(traffic);
		// 589824 is 9.0 and 720896 is 11.0, the band around the 10.0 spawn distance.
		assertTrue("traffic at " + ahead, ahead > 589824 && ahead <= 720896);
	}
}
