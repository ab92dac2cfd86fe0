package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Driving in the race state 102 with the keys as Screen polls them: braking, steering, jumping. */
public class DrivingTest {
	/**
	 * 1.25 in 16.16, the road edge where steering stops.
	 */
	private static final int EDGE = 81920;

	@Test
	public void steeringBrakingAndJumping() throws Exception {
		// one rival, beside the player at the start, and no traffic: nothing bumps the player
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Opponents: 0" });
		race.toRace();
		Car player = race.game.getPlayerCar();
		// the player speeds up on its own
		race.run(3000);
		// 327680 is speed 5.0.
		assertTrue(player.speed() > 327680);

		// the road ahead is drawn bent (curveAhead) the way the track turns: positive in a turn to +lateral
		int dx = player.getDirectionX();
		int dz = player.getDirectionY();
		race.run(2000);
		// The cross product of the old and new heading gives the turn's sign.
		long turn = (long) player.getDirectionY() * dx - (long) player.getDirectionX() * dz;
		assertTrue(turn != 0 && race.intField("curveAhead") != 0);
		assertEquals(turn > 0, race.intField("curveAhead") > 0);

		// braking slows the player down, letting go speeds it up again
		int speed = player.speed();
		race.press(Race.DOWN);
		race.run(1000);
		race.release(Race.DOWN);
		int braked = player.speed();
		// 131072 is 2.0, the least drop braking must cause.
		assertTrue(braked < speed - 131072);
		race.run(1000);
		assertTrue(player.speed() > braked);

		// a held steer key moves the player across to the road edge, where it stops
		int lateral = player.lateral();
		race.press(Race.RIGHT);
		race.run(200);
		assertTrue(player.lateral() > lateral);
		race.run(3000);
		// Lateral position clamps exactly at the edge.
		assertEquals(EDGE, player.lateral());
		race.release(Race.RIGHT);
		race.press(Race.LEFT);
		race.run(200);
		assertTrue(player.lateral() < EDGE);
		race.run(4000);
		assertEquals(-EDGE, player.lateral());
		race.release(Race.LEFT);

		// a jump lifts the player off the road, and it lands again
		race.tap(Race.UP);
		// tap presses and releases the key; the jump starts on the press.
		assertTrue(player.isJumping() && player.isAirborne());
		for (int t = 0; t < 3000 && player.isJumping(); t += 40) {
			race.frame(40);
		}
		assertFalse(player.isJumping() || player.isAirborne());
		assertEquals(102, race.screen.state);
	}
}
