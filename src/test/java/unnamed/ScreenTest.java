package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenTest {
	private static final int FIRE = 1 << 12;

	private final Screen screen = new Screen();
	// The callbacks the Screen made, as "a97 r97 " (a = onStateEntered, r = onStateLeft).
	private final StringBuffer calls = new StringBuffer();

	public ScreenTest() {
		// Nothing keeps this reference. The test relies on the Screen calling these methods once a
		// BaseScreen is built with it.
		new BaseScreen(null, null, screen, null) {
			public void onStateEntered(int state) {
				calls.append("a" + state + " ");
			}

			public void onStateLeft(int state) {
				calls.append("r" + state + " ");
			}
		};
	}

	@Test
	public void theStateStack() {
		screen.enter(102);
		screen.push(122);
		screen.push(123);
		assertTrue(screen.isOpen(102) && screen.isOpen(122));
		// enter clears the stack, releasing every state from the top down
		calls.setLength(0);
		screen.enter(97);
		assertEquals("r123 r122 r102 a97 ", calls.toString());
		assertFalse(screen.isOpen(102));
		// setState replaces the top, closeDialog reveals the state below
		screen.enter(102);
		screen.push(110);
		screen.setState(113);
		assertFalse(screen.isOpen(110));
		calls.setLength(0);
		screen.closeDialog();
		assertEquals(102, screen.state);
		// only closing the pause overlay 122 enters the revealed state again
		assertEquals("r113 ", calls.toString());
		screen.push(122);
		calls.setLength(0);
		screen.closeDialog();
		assertEquals("r122 a102 ", calls.toString());
		// the last state stays
		screen.closeDialog();
		assertEquals(102, screen.state);
	}

	@Test
	public void pollReportsPressedHeldAndRepeat() {
		screen.enter(102);
		int[] keys = new int[2];
		// a tap between two polls is still seen once
		screen.keyPressed(FIRE);
		screen.keyReleased(FIRE);
		screen.poll(0, keys);
		// keys[1] & ~keys[0] is the set of keys newly down at this poll.
		assertEquals(FIRE, keys[1] & ~keys[0]);
		screen.poll(0, keys);
		// The first poll consumed the tap.
		assertEquals(0, keys[1]);
		// held: pressed on the first poll, then down at both polls
		screen.keyPressed(FIRE);
		screen.poll(0, keys);
		assertEquals(FIRE, keys[1] & ~keys[0]);
		screen.poll(0, keys);
		// Held across both polls, so it is down in both and not a new press.
		assertEquals(FIRE, keys[1] & keys[0]);
		// held 400 ms with repeat on: pressed again, then every 150 ms
		screen.repeatEnabled = true;
		screen.update(400);
		// update advances the hold time. 400 ms is past the repeat delay, so the key reports as
		// newly pressed.
		screen.poll(0, keys);
		assertEquals(FIRE, keys[1] & ~keys[0]);
		screen.poll(0, keys);
		// A repeat is reported once. A poll with no time passing sees no press.
		assertEquals(0, keys[1] & ~keys[0]);
		screen.update(150);
		screen.poll(0, keys);
		assertEquals(FIRE, keys[1] & ~keys[0]);
		// repeat off: only held
		screen.repeatEnabled = false;
		screen.update(150);
		screen.poll(0, keys);
		assertEquals(0, keys[1] & ~keys[0]);
	}
}
