package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeaveTest {
	@Test
	public void quitFromThePauseMenuReleasesTheScreenAndEndsTheMidlet() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0" });
		race.toRace();
		// Back opens the pause menu; its last entry quits (120), which asks the host for screen 6.
		race.game.onExitRequest();
		// 400 ms lets the pause menu's transition end, since taps during it are ignored.
		race.run(400);
		// Five DOWN taps reach the last entry. Extra taps would stop there, since focus does not
		// wrap.
		for (int i = 0; i < 5; i++) {
			race.tap(Race.DOWN);
		}
		race.tap(Race.FIRE);
		assertEquals(6, race.screen.requestedScreen);
		// Resumed, the MIDlet's own loop reads the hook, releases the screen (destroyApp) and ends the MIDlet.
		synchronized (race.midlet) {
			race.midlet.startApp();
		}
		// This waits up to about 2 s for the MIDlet's own loop to end it.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == race.midlet; i++) {
			Thread.sleep(10);
		}
		assertNotSame(race.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(race.midlet.gameScreen);
	}
}
