package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** State machine of the race screen: a stack of state ids, key polling, soft keys and menus. */
final class Screen {
	// Element kinds of a panel; element record: kind, x, y, w, h, code, font, anchor, action, do, arg.
	static final int ITEM = 0;
	static final int TEXT = 1;
	static final int PAGE = 2;
	static final int BOX = 3;
	static final int MENU = 4;
	// What a menu entry or soft key does: nothing, handleCommand(arg), push(arg), back, quit, activate the focused entry.
	private static final int DO_NONE = 0;
	private static final int DO_CMD = 1;
	private static final int DO_PUSH = 2;
	private static final int DO_BACK = 3;
	private static final int DO_QUIT = 4;
	private static final int DO_SELECT = 5;
	private static final String[] KINDS = { "item", "text", "page", "box", "menu" };
	private static final String[] DOS = { "none", "cmd", "push", "back", "quit", "select" };
	private static final int TRANSITION_MS = 200;
	// Key bits (RaceMidlet.keyBits): soft keys, FIRE|5, UP|2, DOWN|8.
	private static final int SOFT_LEFT = 1 << 17;
	private static final int SOFT_RIGHT = 1 << 18;
	private static final int SELECT = 4128;
	private static final int PREVIOUS = 8196;
	private static final int NEXT = 16640;

	public int state;
	public boolean repeatEnabled;
	// Host hook: set by showScreen to the screen id the host must show; -1 while the race screen stays.
	public int requestedScreen = -1;

	// Per state: panel, overlay (1 = the states below show through), action, gameAction,
	// left soft key label, do, arg, right soft key label, do, arg.
	final int[][] rows = new int[126][];
	// Per panel: its elements, and its show-animation length in ms.
	final int[][][] panels = new int[126][][];
	final int[] showTimes = new int[126];

	private BaseScreen screen;
	private final int[] stack = new int[16];
	private final int[] times = new int[16];
	private int depth;
	private int transition;
	// Key bits down now, pressed since the last poll, reported by the last poll.
	private int down;
	private int latched;
	private int last;
	private int heldTime;
	private int repeatAt;
	private boolean repeat;
	// Focused menu element of the top panel, -1 = the first enabled one.
	private int focus = -1;

	// Reads the state and panel table, resource "states".
	Screen() {
		Vector lines = Environment.lines("/states");
		Vector elements = null;
		int panel = -1;
		// The loop runs one step past the last line with a bare "panel" line, so the last panel's
		// elements are stored too.
		for (int i = 0; i <= lines.size(); i++) {
			String[] t = i < lines.size() ? split((String) lines.elementAt(i)) : new String[] { "panel" };
			if (t[0].equals("panel")) {
				// A panel is only stored when the next "panel" line or the end of the file closes
				// it.
				if (panel >= 0) {
					panels[panel] = new int[elements.size()][];
					elements.copyInto(panels[panel]);
				}
				// A "panel" line with an id also needs its show time in t[2].
				if (t.length > 1) {
					panel = Integer.parseInt(t[1]);
					showTimes[panel] = Integer.parseInt(t[2]);
					elements = new Vector();
				}
			} else if (t[0].equals("state")) {
				// The soft key labels start at -1, which hides them, and their action starts as
				// none.
				rows[Integer.parseInt(t[1])] = new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]), -1, DO_NONE, 0, -1, DO_NONE, 0 };
			} else if (t[0].equals("soft")) {
				int[] row = rows[Integer.parseInt(t[1])];
				// Any word other than "left" sets the right soft key: label at 7, do at 8, arg at
				// 9.
				int at = t[2].equals("left") ? 4 : 7;
				row[at] = Integer.parseInt(t[3]);
				parseDo(t, 4, row, at + 1);
			} else {
				int[] e = new int[11];
				e[0] = indexOf(KINDS, t[0]);
				// Fields 1 to 8 must be numbers. Fields 9 and 10 stay 0 (DO_NONE) unless a do word
				// follows.
				for (int k = 1; k < 9; k++) {
					e[k] = Integer.parseInt(t[k]);
				}
				parseDo(t, 9, e, 9);
				elements.addElement(e);
			}
		}
	}

	private static int indexOf(String[] names, String word) {
		int i = 0;
		// The word must be one of the names. An unknown word runs past the end and throws
		// ArrayIndexOutOfBoundsException.
		while (!names[i].equals(word)) {
			i++;
		}
		return i;
	}

	private static String[] split(String line) {
		Vector words = new Vector();
		int start = 0;
		// Index line.length() closes the last word. Runs of blanks or tabs produce no empty words.
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
				if (i > start) {
					words.addElement(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] t = new String[words.size()];
		words.copyInto(t);
		return t;
	}

	// "cmd N", "push N", "back", "quit", "select" (or nothing) at t[at] into out[to] (what) and out[to + 1] (arg).
	private static void parseDo(String[] t, int at, int[] out, int to) {
		if (at >= t.length) {
			return;
		}
		out[to] = indexOf(DOS, t[at]);
		// Only cmd and push read an argument. For the others out[to + 1] keeps its value.
		if (out[to] == DO_CMD || out[to] == DO_PUSH) {
			out[to + 1] = Integer.parseInt(t[at + 1]);
		}
	}

	// The screen whose callbacks this Screen calls (BaseScreen's constructor).
	final void attach(BaseScreen screen) {
		this.screen = screen;
	}

	public final void enter(int s) {
		// Every stacked state is left, top first, before the stack is reset to s alone.
		while (depth > 0) {
			screen.onStateLeft(stack[--depth]);
		}
		depth = 1;
		stack[0] = s;
		// No transition here, so keys act at once.
		transition = 0;
		top(s);
		screen.onStateEntered(s);
	}

	public final void setState(int s) {
		// Starts the 200 ms transition. Keys only update their state during it and trigger no
		// action (isBusy).
		transition = TRANSITION_MS;
		changeState(s);
	}

	public final void changeState(int s) {
		// Replaces the top state in place. It needs at least one state on the stack.
		screen.onStateLeft(stack[depth - 1]);
		stack[depth - 1] = s;
		top(s);
		screen.onStateEntered(s);
	}

	public final void push(int s) {
		transition = TRANSITION_MS;
		// The stack holds 16 states, and a 17th push throws.
		stack[depth++] = s;
		top(s);
		screen.onStateEntered(s);
	}

	// Pops the top state; the revealed state is entered again only when 122 (the pause overlay) closes,
	// and not over a finish state (103-105): its entry is the finish, booked once.
	public final void closeDialog() {
		if (depth > 1) {
			int popped = stack[--depth];
			screen.onStateLeft(popped);
			state = stack[depth - 1];
			focus = -1;
			screen.onStateOnTop(state);
			if (popped == 122 && (state < 103 || state > 105)) {
				screen.onStateEntered(state);
			}
		}
	}

	private void top(int s) {
		state = s;
		// The timer restarts, so the panel's show animation plays again.
		times[depth - 1] = 0;
		focus = -1;
		screen.onStateOnTop(s);
	}

	// Leave the race screen: the host shows screen id of group (both callers pass 0, 6).
	public final void showScreen(int group, int id) {
		// group is not read; only id reaches the host.
		requestedScreen = id;
	}

	public final void update(int ms) {
		if (transition > 0) {
			// This may go below zero; isBusy only tests for > 0.
			transition -= ms;
		}
		for (int i = 0; i < depth; i++) {
			times[i] += ms;
		}
		// While a key is held, repeat first fires at 400 ms, then every 150 ms (at 550, 700, ...).
		if (down != 0) {
			heldTime += ms;
			if (heldTime >= repeatAt) {
				repeat = true;
				repeatAt += 150;
			}
		}
	}

	public final boolean isBusy() {
		return transition > 0;
	}

	public final boolean isIdle() {
		return !isBusy();
	}

	public final boolean isOpen(int s) {
		for (int i = 0; i < depth; i++) {
			if (stack[i] == s) {
				return true;
			}
		}
		return false;
	}

	// Paints the states from the highest non-overlay one up to the top, then the soft key labels.
	public final void paint(Graphics g, int x, int y, int w, int h) {
		int from = depth - 1;
		// Moves down while the state is an overlay. The bottom state is always painted.
		while (from > 0 && rows[stack[from]][1] != 0) {
			from--;
		}
		for (int i = from; i < depth; i++) {
			screen.layout.paintPanel(g, rows[stack[i]][0], x, y, w, h, times[i]);
		}
		softLabel(screen.leftSoftKey(state), -2, 4, x + 2, y + h - 2, Graphics.BOTTOM | Graphics.LEFT);
		softLabel(screen.rightSoftKey(state), -3, 7, x + w - 2, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void softLabel(int code, int tableCode, int at, int x, int y, int anchor) {
		int label = rows[state][at];
		// A label shows when the screen's code is a command (>= 0) or the table code (-2 left, -3
		// right). Any other negative code hides it.
		if ((code >= 0 || code == tableCode) && label >= 0) {
			screen.environment.draw(screen.environment.text(label), 0, x, y, anchor);
		}
	}

	// keys[1] = bits down now or pressed since the last poll, keys[0] = keys[1] of the previous poll.
	public final void poll(int source, int[] keys) {
		// latched keeps a press released before this poll visible for one poll.
		int now = down | latched;
		latched = 0;
		keys[0] = last;
		if (repeat && repeatEnabled) {
			// a held key shows as pressed again
			keys[0] &= ~down;
		}
		repeat = false;
		keys[1] = now;
		last = now;
	}

	public final int actionFor(int id) {
		return rows[id][2];
	}

	public final int gameActionOf(int id) {
		return rows[id][3];
	}

	public final boolean isLocked() {
		return isBusy();
	}

	public final boolean isEnabled() {
		return !isLocked();
	}

	// Host: game key bits (RaceMidlet.keyBits) went down.
	public final void keyPressed(int bits) {
		down |= bits;
		latched |= bits;
		// A new press restarts the repeat delay at 400 ms.
		heldTime = 0;
		repeatAt = 400;
		repeat = false;
		if (isBusy()) {
			return;
		}
		// One press triggers one action, checked in order: soft keys, previous, next, select.
		if ((bits & SOFT_LEFT) != 0) {
			softKey(screen.leftSoftKey(state), -2, 4);
		} else if ((bits & SOFT_RIGHT) != 0) {
			softKey(screen.rightSoftKey(state), -3, 7);
		} else if ((bits & PREVIOUS) != 0) {
			moveFocus(-1);
		} else if ((bits & NEXT) != 0) {
			moveFocus(1);
		} else if ((bits & SELECT) != 0) {
			run(DO_SELECT, 0);
		}
	}

	// Host: game key bits went up.
	public final void keyReleased(int bits) {
		down &= ~bits;
	}

	private void softKey(int code, int tableCode, int at) {
		if (code >= 0) {
			screen.handleCommand(code, (short) 0);
		} else if (code == tableCode) {
			run(rows[state][at + 1], rows[state][at + 2]);
		}
	}

	private void run(int what, int arg) {
		switch (what) {
		case DO_CMD:
			screen.handleCommand(arg, (short) 0);
			break;
		case DO_PUSH:
			push(arg);
			break;
		case DO_BACK:
			// In 122, back closes the pause overlay. Elsewhere it asks the screen to hide unless a
			// close is already pending.
			if (state == 122) {
				closeDialog();
			} else if (!screen.isClosePending()) {
				screen.onHide();
			}
			break;
		case DO_QUIT:
			setState(120);
			break;
		case DO_SELECT: {
			int f = focus();
			if (f >= 0) {
				int[] e = panels[rows[state][0]][f];
				run(e[9], e[10]);
			}
			break;
		}
		}
	}

	// The focused menu element of the top panel, -1 if it has no enabled one.
	final int focus() {
		int[][] panel = panels[rows[state][0]];
		// The stored focus holds while its element is enabled. Otherwise the first enabled menu
		// element gets it.
		if (focus >= 0 && enabled(panel[focus])) {
			return focus;
		}
		for (int i = 0; i < panel.length; i++) {
			if (panel[i][0] == MENU && enabled(panel[i])) {
				return i;
			}
		}
		return -1;
	}

	private void moveFocus(int dir) {
		int[][] panel = panels[rows[state][0]];
		// There is no wrap-around: at the first or last enabled entry the focus stays.
		for (int i = focus() + dir; i >= 0 && i < panel.length; i += dir) {
			if (panel[i][0] == MENU && enabled(panel[i])) {
				focus = i;
				return;
			}
		}
	}

	private boolean enabled(int[] e) {
		// An element with e[8] < 0 is always enabled.
		return e[8] < 0 || screen.checkActionEnabled(e[8]) != -1;
	}
}
