/*
 * Opens the options from the pause menu and fires each entry in turn, checking that each changes
 * its setting; one DOWN tap moves one entry, so the checks follow the entry order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SettingsTest {
	// Pause menu -> options (123): its entries send commands 17-20 (vibration on/off, sound and markers toggles).
	@Test
	public void theOptionsEntriesChangeTheSettings() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		race.toRace();
		race.midlet.commandAction(null, null);
		// The menu gets time to slide in, as a key pressed while it slides is ignored.
		race.run(240);
		race.tap(Race.DOWN);
		race.tap(Race.FIRE);
		assertEquals(123, race.screen.state);
		race.run(240);
		Field vibration = GameState.class.getDeclaredField("vibrationOn");
		vibration.setAccessible(true);
		// Sound and markers are toggles, so their values are taken first and compared after.
		boolean sound = GameState.isSoundEnabled();
		boolean markers = GameState.showsMarkers();
		race.tap(Race.FIRE);
		assertTrue(vibration.getBoolean(null));
		race.tap(Race.DOWN);
		race.tap(Race.FIRE);
		assertTrue(!vibration.getBoolean(null));
		race.tap(Race.DOWN);
		race.tap(Race.FIRE);
		assertTrue(sound != GameState.isSoundEnabled());
		race.tap(Race.DOWN);
		race.tap(Race.FIRE);
		assertTrue(markers != GameState.showsMarkers());
		// the back entry closes the options over the pause menu
		race.tap(Race.DOWN);
		race.tap(Race.FIRE);
		assertTrue(race.runUntil(122, 1000));
	}
}
