package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {
	// GameScreen's collision pass on two rivals placed away from the field.
	@Test
	public void rearEndHitsNeedOverlapAndSkipGhosts() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		race.toRace();
		Car[] slots = (Car[]) race.field("carSlots");
		Car rear = slots[0] == race.game.getPlayerCar() ? slots[1] : slots[0];
		Car front = slots[2] == race.game.getPlayerCar() ? slots[3] : slots[2];
		int at = race.game.getPlayerCar().getTrack().wrap(race.game.getPlayerCar().getPosition() + 100 * 65536);
		// Footprints overlap (0.3 apart, length 0.5): the faster rear car loses its share, the car ahead
		// gets 1.1 times that and is pushed to just touching.
		place(rear, at, 524288, front, at + 19660, 262144);
		race.call("collideCars");
		int kept = FixedMath.multiply(524288, 65536 - race.gameState.impactShare(front.weight()));
		assertEquals(kept, rear.speed());
		// 72089 is about 1.1 in 16.16.
		assertEquals(FixedMath.multiply(kept, 72089), front.speed());
		// The pair is pushed apart to half the summed lengths, so they just touch.
		assertEquals(rear.length() + front.length() >> 1, rear.distanceTo(front));
		// Left just touching, the pair is not hit again.
		rear.setSpeed(524288);
		race.call("collideCars");
		assertEquals(524288, rear.speed());
		// Within the 1.2 touching box but 0.8 apart: no hit.
		place(rear, at, 524288, front, at + 52428, 262144);
		race.call("collideCars");
		assertEquals(524288, rear.speed());
		// A ghost ahead is driven through.
		front.setGhost();
		assertFalse(front.isCollidable());
		place(rear, at, 524288, front, at + 19660, 262144);
		race.call("collideCars");
		assertEquals(524288, rear.speed());
		// The distance is unchanged, so the ghost caused no push.
		assertTrue(rear.distanceTo(front) == 19660);
	}

	private static void place(Car rear, int rearAt, int rearSpeed, Car front, int frontAt, int frontSpeed) {
		rear.setPosition(rearAt, 0);
		rear.setSpeed(rearSpeed);
		// Only front's position is wrapped, since at is already wrapped and front is placed ahead
		// of it.
		front.setPosition(front.getTrack().wrap(frontAt), 0);
		front.setSpeed(frontSpeed);
	}
}
