package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the game in the headless emulator, stops its frame loop and drives the frames itself. */
final class Race {
	// Key bits as the Canvas maps them (RaceMidlet.keyBits).
	static final int LEFT = 1 << 15, RIGHT = 1 << 16, UP = 1 << 13, DOWN = 1 << 14, FIRE = 1 << 12;
	static final int NUM1 = 1 << 1, NUM3 = 1 << 3, SOFT_LEFT = 1 << 17, SOFT_RIGHT = 1 << 18;

	final RaceMidlet midlet;
	final GameScreen game;
	final Screen screen;
	final GameState gameState;
	/**
	 * keys[0] holds the bits of the previous poll and keys[1] those of the current one, so keys[1]
	 * & ~keys[0] are the new presses.
	 */
	final int[] keys = new int[2];
	private int held;
	/**
	 * An off-screen 240x320 target for paintScene, so that every frame also paints.
	 */
	final Graphics g = Image.createImage(240, 320).getGraphics();

	private Race(RaceMidlet midlet) {
		this.midlet = midlet;
		this.game = midlet.gameScreen;
		this.screen = midlet.screen;
		this.gameState = midlet.gameState;
	}

	// Starts RaceMidlet with the given application properties ("Race-Mode: 3", ...), once per JVM.
	static Race start(String[] properties) throws Exception {
		// The properties reach the MIDlet through a temporary JAD. The first lines are the
		// attributes a MIDlet suite needs.
		File jad = File.createTempFile("race", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Race, , unnamed.RaceMidlet\nMIDlet-Name: Race\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
		for (int i = 0; i < properties.length; i++) {
			w.write(properties[i] + "\n");
		}
		w.close();
		// --impl: the messaging stand-in (sharing a result sends through it; system property sms.outbox = its file)
		Headless.main(new String[] { "--appclassloader", "system", "--impl", "unnamed.stubs.SmsService", "unnamed.RaceMidlet", "--propertiesjad", jad.getAbsolutePath() });
		RaceMidlet midlet = null;
		// Polls every 10 ms, up to 500 times, until the MIDlet and its GameScreen exist.
		for (int i = 0; i < 500 && (midlet == null || midlet.gameScreen == null); i++) {
			Thread.sleep(10);
			midlet = (RaceMidlet) MIDletBridge.getCurrentMIDlet();
		}
		// This stops the MIDlet's own frame loop so that frames run only from this helper. The
		// sleep gives a frame already in progress time to end.
		synchronized (midlet) {
			midlet.pauseApp();
		}
		Thread.sleep(100);
		return new Race(midlet);
	}

	// A private GameScreen field by name, for tests that check the game's own state.
	Object field(String name) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	int intField(String name) throws Exception {
		return ((Number) field(name)).intValue();
	}

	// Calls a private no-argument GameScreen method by name (e.g. computeTier); 0 for a void one.
	int call(String name) throws Exception {
		java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		Object r = m.invoke(game);
		return r == null ? 0 : ((Number) r).intValue();
	}

	// True when an event of this kind (e.g. 320, the start/finish gate) is in GameScreen's event queue.
	boolean queued(int kind) throws Exception {
		int[][] queue = (int[][]) field("eventQueue");
		for (int i = 0; i < queue.length; i++) {
			if (queue[i][0] == kind) {
				return true;
			}
		}
		return false;
	}

	// One frame as the Canvas loop runs it.
	void frame(int ms) {
		// Keys are read before update, so a press and release made between frames is still seen
		// once.
		game.handleKeyInput(0, keys);
		game.update(ms);
		game.paintScene(g);
	}

	// Runs frames of 40 ms until the top state is s; false after maxMs.
	boolean runUntil(int s, int maxMs) {
		// The state is checked before each frame, so a state already on top returns without
		// running a frame.
		for (int t = 0; t < maxMs; t += 40) {
			if (screen.state == s) {
				return true;
			}
			frame(40);
		}
		// One last check covers a state that the final frame reached.
		return screen.state == s;
	}

	void run(int ms) {
		for (int t = 0; t < ms; t += 40) {
			frame(40);
		}
	}

	void press(int bits) {
		// The game acts on the press at once, outside a frame. ShareTest sees the new state before
		// any frame runs.
		screen.keyPressed(bits);
		game.handleKeyPress();
	}

	void release(int bits) {
		screen.keyReleased(bits);
	}

	// Keeps just this key held (0: none), as a player moves from one key to another.
	void hold(int key) {
		if (key != held) {
			release(held);
			if (key != 0) {
				press(key);
			}
			held = key;
		}
	}

	// The steer key that brings the player within margin of the car's lateral position, or 0.
	int steerTo(Car car, int margin) {
		int lateral = game.getPlayerCar().lateral();
		// margin is a dead zone in 16.16 (6553 is about 0.1). Within it no steer key is held.
		return car.lateral() < lateral - margin ? LEFT : car.lateral() > lateral + margin ? RIGHT : 0;
	}

	// A key tapped for one frame.
	void tap(int bits) {
		press(bits);
		// One frame with the key down and one with it up, so the press and the release fall in
		// different polls.
		frame(40);
		release(bits);
		frame(40);
	}

	// Loads the race and runs the intro and start until the race state 102, closing the lesson overlay 117.
	void toRace() {
		// This gives up after 30 s of game time without failing. Callers check the state
		// themselves.
		for (int t = 0; t < 30000 && screen.state != 102; t += 40) {
			if (screen.state == 117) {
				tap(FIRE);
			}
			frame(40);
		}
	}
}
