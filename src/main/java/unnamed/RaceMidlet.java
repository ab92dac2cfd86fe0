/*
 * Builds the race objects on the first startApp and runs a frame loop on its own thread that feeds
 * input to GameScreen, updates it with the elapsed wall time and repaints. Key events, commands
 * and painting all synchronize on the midlet, so none of them runs at the same time as the loop's
 * input and update step. The loop ends the midlet as soon as Screen or GameState requests a
 * screen. The Listener callbacks do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Starts the race screen on a full-screen Canvas and runs its frame loop. */
public final class RaceMidlet extends MIDlet implements CommandListener, Runnable, Listener {
	GameState gameState;
	Screen screen;
	GameScreen gameScreen;
	private RaceCanvas canvas;
	/**
	 * Written by lifecycle callbacks and read by the loop thread, hence volatile.
	 */
	private volatile boolean running;

	protected final void startApp() {
		// Only the first start builds the objects; a resume after pauseApp reuses them and just
		// starts a new loop thread.
		if (gameScreen == null) {
			canvas = new RaceCanvas();
			canvas.addCommand(new Command("Back", Command.BACK, 1));
			canvas.setCommandListener(this);
			gameState = new GameState(this, canvas.getWidth(), canvas.getHeight());
			Environment environment = new Environment();
			gameState.setEnvironment(environment);
			screen = new Screen();
			gameScreen = new GameScreen(gameState, environment, screen, this);
			gameScreen.startLoading();
			Display.getDisplay(this).setCurrent(canvas);
		}
		running = true;
		new Thread(this).start();
	}

	protected final void pauseApp() {
		running = false;
		gameScreen.onPause();
	}

	protected final void destroyApp(boolean unconditional) {
		running = false;
		if (gameScreen != null) {
			gameScreen.releaseResources();
			// Cleared so that paint and hideNotify, which check for null, stop using it.
			gameScreen = null;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		synchronized (this) {
			gameScreen.onExitRequest();
		}
	}

	public final void update(int ms) {
	}

	public final void setActive(boolean active) {
	}

	// The frame loop: input, update with the real elapsed time, then paint.
	public final void run() {
		final int[] keys = new int[2];
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// Example: frames at 1000 and 1043 ms give update(43); when the clock has not moved,
			// ms is 0 and both update and paint are skipped.
			int ms = (int) (now - last);
			if (ms > 0) {
				last = now;
				synchronized (this) {
					gameScreen.handleKeyInput(0, keys);
					gameScreen.update(ms);
				}
				// Any requested screen of 0 or more ends the midlet.
				if (screen.requestedScreen >= 0 || gameState.requestedScreen() >= 0) {
					destroyApp(true);
					notifyDestroyed();
					return;
				}
				canvas.repaint();
				// serviceRepaints waits for the pending paint, so each frame is painted before the
				// loop sleeps.
				canvas.serviceRepaints();
			}
			try {
				// The 30 ms pause limits the frame rate; its time still counts in the next ms.
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	// Key bits: 0..9 the digits, 10 '*', 11 '#', 12 FIRE, 13 UP, 14 DOWN, 15 LEFT, 16 RIGHT, 17/18 soft keys.
	final int keyBits(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 1 << (keyCode - Canvas.KEY_NUM0);
		}
		if (keyCode == Canvas.KEY_STAR) {
			return 1 << 10;
		}
		if (keyCode == Canvas.KEY_POUND) {
			return 1 << 11;
		}
		if (keyCode == -6 || keyCode == -7) {
			// Maps -6 to bit 17 and -7 to bit 18.
			return 1 << (11 - keyCode);
		}
		// Any other key falls back to its game action; keys with none give 0.
		switch (canvas.getGameAction(keyCode)) {
		case Canvas.FIRE:
			return 1 << 12;
		case Canvas.UP:
			return 1 << 13;
		case Canvas.DOWN:
			return 1 << 14;
		case Canvas.LEFT:
			return 1 << 15;
		case Canvas.RIGHT:
			return 1 << 16;
		}
		return 0;
	}

	private final class RaceCanvas extends Canvas {
		RaceCanvas() {
			setFullScreenMode(true);
		}

		protected final void paint(Graphics g) {
			synchronized (RaceMidlet.this) {
				if (gameScreen != null) {
					gameScreen.paintScene(g);
				}
			}
		}

		protected final void keyPressed(int keyCode) {
			synchronized (RaceMidlet.this) {
				// The clear key (-8) is the phone's back key: a full-screen Canvas shows no Back command.
				if (keyCode == -8) {
					gameScreen.onExitRequest();
					return;
				}
				// Screen records the key bit before GameScreen reacts to the press.
				screen.keyPressed(keyBits(keyCode));
				gameScreen.handleKeyPress();
			}
		}

		protected final void keyReleased(int keyCode) {
			synchronized (RaceMidlet.this) {
				screen.keyReleased(keyBits(keyCode));
			}
		}

		protected final void hideNotify() {
			// Hiding the canvas is handled like an exit request.
			synchronized (RaceMidlet.this) {
				if (gameScreen != null) {
					gameScreen.onExitRequest();
				}
			}
		}
	}
}
