package unnamed;

import javax.microedition.lcdui.Graphics;

/** Superclass of the race screen: holds the shared services and declares the framework callbacks. */
abstract class BaseScreen {
	protected final GameState gameState;
	protected final Screen stateManager;
	protected final Environment environment;
	protected final Layout layout;
	protected final Listener scene;
	protected final Clock sharedMatrix;
	protected int loadProgress;

	BaseScreen(final GameState gameState, final Environment environment, final Screen stateManager, final Listener listener) {
		this.gameState = gameState;
		this.environment = environment;
		this.stateManager = stateManager;
		this.scene = listener;
		// Layout is handed this screen so it can call the Layout callbacks declared below.
		this.layout = new Layout(this, environment);
		this.sharedMatrix = new Clock();
		this.loadProgress = 0;
		// The Screen calls its state callbacks on the screen that attached itself last.
		stateManager.attach(this);
	}

	// Host: once per frame, after handleKeyInput.
	public void update(int ms) {
	}

	// Host: once per frame, before update; keys is a caller-owned int[2].
	public void handleKeyInput(int source, int[] keys) {
	}

	// Host: Canvas.paint.
	public void paintScene(Graphics g) {
	}

	// Host: when the race screen starts.
	public void startLoading() {
	}

	// Host: Back/Exit command and Canvas.hideNotify.
	public void onExitRequest() {
	}

	// Host: every Canvas.keyPressed.
	public void handleKeyPress() {
	}

	// Screen: the user dismisses the top dialog.
	public void onHide() {
	}

	// Host: MIDlet.pauseApp.
	public void onPause() {
	}

	// Screen: a dialog close is pending.
	public boolean isClosePending() {
		return false;
	}

	// Host: once, when Screen.showScreen asked to leave the race screen.
	public void releaseResources() {
	}

	// Screen: state entered.
	public void onStateEntered(int state) {
	}

	// Screen: state left the stack.
	public void onStateLeft(int state) {
	}

	// Screen: state became the top.
	public void onStateOnTop(int state) {
	}

	// Screen: left soft key of state (>= 0 command, -2 the table's default, else none).
	public int leftSoftKey(int state) {
		// -2 defers to the table's default left soft key.
		return -2;
	}

	// Screen: right soft key of state (>= 0 command, -3 the table's default, else none).
	public int rightSoftKey(int state) {
		// -3 defers to the table's default right soft key.
		return -3;
	}

	// Screen: a soft key or menu entry carrying this command was activated.
	public void handleCommand(int command, short param) {
	}

	// Layout/Screen: -1 hides the element or entry of this action.
	public int checkActionEnabled(int action) {
		// 0 leaves every element and entry shown.
		return 0;
	}

	// Layout: the text of a text element with this display code.
	public Text displayText(int code) {
		return null;
	}

	// Layout: an item element.
	public void paintItem(Graphics g, int type, int x, int y) {
	}

	// Layout: a box element given by its corners.
	public void paintOverlay(Graphics g, int what, int x0, int y0, int x1, int y1) {
	}

	// Layout: hook before a text element is drawn.
	public void drawLabel(Graphics g, Text text, short panelId, short code, int y, int x, int time) {
	}

	protected final Text getString(int id) {
		// The table text is shared, so it must not be modified.
		return environment.text(id);
	}

	protected final void triggerEvent(int event, int arg) {
		// Goes through GameState's static sender, not through this screen's gameState field.
		GameState.sendEvent(event, arg);
	}

	// mode 0: a key of mask newly pressed; mode 1: a key of mask released.
	protected static boolean isKeyPressed(int pressed, int held, int mask, int mode) {
		// Example: pressed 0b011, held 0b001, mask 0b010 gives true, because bit 1 is pressed and
		// was not held.
		if (mode == 0) {
			return (pressed & ~held & mask) != 0;
		}
		// A key counts as released when it is in held but no longer in pressed.
		return (held & ~pressed & mask) != 0;
	}
}
