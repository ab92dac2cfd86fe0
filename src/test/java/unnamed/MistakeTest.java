package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MistakeTest {
	// FIRE pressed while the pause menu still slides in (Screen busy) is ignored: no entry is chosen unseen.
	@Test
	public void aKeyPressedWhileAMenuSlidesInIsIgnored() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		race.toRace();
		// A null command acts as Back and pushes the pause overlay 122.
		race.midlet.commandAction(null, null);
		race.tap(Race.FIRE);
		assertEquals(122, race.screen.state);
		// After 400 ms the menu has finished sliding in, so FIRE now picks continue.
		race.run(400);
		race.tap(Race.FIRE);
		assertEquals(102, race.screen.state);
	}
}
