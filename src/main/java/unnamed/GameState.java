/** The race setup, the player's profile, the game's data tables, sound and the static geometry helpers. */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The sound, vibration, marker and tutorial settings and the display are static, so every
 * GameState shares them.
 */
final class GameState {
	// Pairs {resource id, mask}: 165 road texture, 166 far backdrop, 167 near backdrop, 168 sprite bank.
	static final long[] resourceTable = { 165L, 0x4L, 166L, 0x24L, 167L, 0x44L, 168L, 0x4L };
	private static final int[] commonIds = {};
	/**
	 * One shared array serves every id. getFrameBounds hands it out, so a caller that writes into
	 * it changes the bounds for all ids.
	 */
	private static final int[] frameBounds = { -22937, -16384, 22937, 16384 };
	// Track slots (getTrackSlot): track file, flags (1 closed circuit, 2 open with regions 18/19), reversed, mirrored.
	private static final short[] slotTracks = { 200, 201, 202, 203, 200, 203 };
	private static final byte[] slotFlags = { 1, 1, 2, 1, 1, 1 };
	private static final int[] slotReversed = { 0, 0, 0, 0, 1, 0 };
	private static final int[] slotMirrored = { 0, 0, 0, 0, 0, 1 };
	// Tile geometry: points {x lateral, y, z forward, curve} along the road, and the box {minX, minZ, maxX, maxZ}.
	// The curve is positive in a turn to the right (towards +lateral), as the road is drawn.
	private static final int[][][] tiles = {
		// 0: 90 degree arc of radius 64.0, points every 15 degrees, turning left
		{ { 0, 0, 0, -2 }, { 142917, 0, 1085566, -2 }, { 561930, 0, 2097152, -2 }, { 1228483, 0, 2965821, -2 },
			{ 2097152, 0, 3632374, -2 }, { 3108738, 0, 4051387, -2 } },
		// 1: straight of 64.0
		{ { 0, 0, 0, 0 }, { 0, 0, 1048576, 0 }, { 0, 0, 2097152, 0 }, { 0, 0, 3145728, 0 } } };
	/**
	 * Each box is the tile's extent widened by 4.0 (262144) on every side. The arc spans 64.0 by
	 * 64.0, giving -4.0..68.0 on both axes; the straight gives x -4.0..4.0 and z -4.0..68.0. The
	 * last listed point of a tile lies one step short of its end (75 degrees, 48.0).
	 */
	private static final int[][] tileCorners = { { -262144, -262144, 4456448, 4456448 }, { -262144, -262144, 262144, 4456448 } };
	/**
	 * This is the level index of the quick race. The per-level tables need 26 entries, and career
	 * events are 0..24.
	 */
	private static final int QUICK_RACE = 25;

	private static boolean soundOn = true;
	private static boolean vibrationOn;
	private static boolean markersOn = true;
	private static boolean tutorialDone;
	private static Display display;

	/**
	 * There are two longs per resource, so the count is 4 here.
	 */
	final int resourceCount = resourceTable.length >> 1;
	final Image[] indicatorImages = new Image[5];
	int ceiling = Integer.MAX_VALUE;
	int floor = Integer.MIN_VALUE;

	private final MIDlet midlet;
	private final int width;
	private final int height;
	private final Random random = new Random(System.currentTimeMillis());
	private final ResourceLoader loader = new ResourceLoader();
	private final Audio audio = new Audio();
	private Environment environment;

	// race setup
	private int mode;
	private int slot;
	private int car;
	private boolean pursuit;
	private int[] opponents;
	private byte laps;
	private byte theme;
	private byte level;
	private int obstacles;
	private int events;
	private int specialEvents;
	private int traffic;
	private int[] spawnTypes;
	private int charges;
	private int timeLimit;
	private int upgrades;
	private boolean career;
	private boolean championship;
	private boolean strict;
	private boolean autoStart;
	private boolean demo;
	private boolean replay;
	private int[] activeIds = {};

	// per-car tables (index 0..8, 8 = pursuit car), resource 198
	private short[][] carParts;
	private short[][] carWheels;
	private short[] carSpinA;
	private short[] carSpinB;
	private long[] carMasks;
	private int[] carVariants;
	private int[] carSkins;
	private int[][] carStats;
	private int[] carHandling;
	private int[] carGearSpan;
	private int[] carGears;

	// per-level tables (index 0..25, 25 = quick race), resource 197
	private int[][] levelThresholds;
	private int[] levelTime;
	private int[] levelChase;
	private boolean[] levelSpecial;
	private int[][] levelRewards;
	private int[][] quickThresholds;

	// session state
	private boolean paused;
	private boolean inMenu;
	private boolean hudVisible = true;
	private boolean raceActive;
	private boolean active;
	private boolean resume;
	private int screenRequest = -1;
	private int music = -1;
	private int status;
	private final int[] indicators = { -1, -1, -1 };
	private final Text[] renderers = new Text[4];

	// profile
	private int money;
	private int achievements;
	private final int[] progress = new int[32];
	private long hints;
	private int modesDone;
	private final Hashtable records = new Hashtable();
	private byte recordTrack = -1;
	private byte lastPosition = -1;
	private int rankPoints;
	private int races;
	private int wins;
	private int bestDrift;
	private int totalTime;
	private int lastScore;
	private final byte[] grades = new byte[26];
	private final int[] bestTimes = new int[26];
	private final int[] bestLaps = new int[26];
	private final int[] bestScores = new int[26];

	// The race setup comes from the MIDlet's application properties (Race-Mode, Race-Track, ...); without a MIDlet
	// or a property the default applies. Without a MIDlet there is no display and no record store (profile not kept).
	// width/height: the Canvas size.
	GameState(final MIDlet midlet, final int width, final int height) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		if (midlet != null) {
			display = Display.getDisplay(midlet);
		}
		// Both tables must be loaded before setup, which reads levelTime for its default time
		// limit.
		try {
			this.loadCars();
			this.loadLevels();
		}
		catch (final IOException e) {
			// resources 197 and 198 ship with the game
		}
		this.setup();
		// The record store exists only with a MIDlet. The saved profile and settings are read
		// last, so they override the static defaults.
		if (midlet != null) {
			this.loadProfile();
		}
	}

	private final String property(final String name) {
		return this.midlet == null ? null : this.midlet.getAppProperty(name);
	}

	/**
	 * A value that is not an int makes Integer.parseInt throw NumberFormatException, and nothing
	 * here catches it.
	 */
	private final int property(final String name, final int def) {
		final String value = this.property(name);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	/**
	 * Only "true" or "1" count as true (trimmed, case matters). A missing property is false.
	 */
	private final boolean flag(final String name) {
		final String value = this.property(name);
		return value != null && (value.trim().equals("true") || value.trim().equals("1"));
	}

	// A comma-separated list of ints, e.g. "1,2,3".
	private final int[] list(final String name, final int[] def) {
		final String value = this.property(name);
		if (value == null) {
			return def;
		}
		// There is one entry per comma plus one. An empty entry, as in "1,,2" or a trailing comma,
		// throws NumberFormatException.
		int n = 1;
		for (int i = 0; i < value.length(); ++i) {
			if (value.charAt(i) == ',') {
				++n;
			}
		}
		final int[] result = new int[n];
		int start = 0;
		for (int k = 0; k < n; ++k) {
			int end = value.indexOf(',', start);
			if (end < 0) {
				end = value.length();
			}
			result[k] = Integer.parseInt(value.substring(start, end).trim());
			start = end + 1;
		}
		return result;
	}

	private final void setup() {
		// mode is read first because the defaults of the track, pursuit, opponents and laps depend
		// on it.
		this.mode = this.property("Race-Mode", 0);
		this.slot = this.property("Race-Track", this.mode == 3 ? 1 : 0);
		this.car = this.property("Race-Car", 0);
		// && binds tighter than ||, so Race-Pursuit matters only in mode 7. Modes 5 and 6 are
		// always pursuit.
		this.pursuit = this.mode == 5 || this.mode == 6 || this.mode == 7 && this.flag("Race-Pursuit");
		this.opponents = this.list("Race-Opponents", this.mode == 5 ? new int[] { 0 } : new int[] { 0, 1, 2 });
		// Laps are read after the opponents: mode 2 defaults to one lap per opponent plus one,
		// e.g. 4 laps with three opponents. The byte cast wraps values above 127.
		this.laps = (byte) this.property("Race-Laps", this.mode == 2 ? this.opponents.length + 1 : 2);
		this.theme = (byte) this.property("Race-Theme", 0);
		this.level = (byte) this.property("Race-Level", QUICK_RACE);
		this.obstacles = this.property("Race-Obstacles", 0);
		this.events = this.property("Race-Events", 0);
		this.specialEvents = this.property("Race-Special-Events", 0);
		this.traffic = this.property("Race-Traffic", 0);
		this.spawnTypes = this.list("Race-Targets", new int[] { 0 });
		// Outside a pursuit, Race-Charges is ignored and both specials get 0.
		this.charges = this.pursuit ? this.property("Race-Charges", 3) : 0;
		// The default is the quick race's time from resource 197.
		this.timeLimit = this.property("Race-Time", this.levelTime[QUICK_RACE]);
		this.upgrades = this.property("Race-Upgrades", 0);
		this.career = this.flag("Race-Career");
		this.championship = this.flag("Race-Championship");
		this.strict = this.flag("Race-Strict");
		this.autoStart = this.flag("Race-AutoStart");
		this.demo = this.flag("Race-Demo");
		this.replay = this.flag("Race-Replay");
		Prefs.destination = this.property("Share-To");
		final String name = this.property("Player-Name");
		// Without Player-Name the name stays as it was ("YOU" at first). reset does not restore
		// it.
		if (name != null) {
			EventQueue.playerName = name;
		}
	}

	/**
	 * Resource 198 layout: a signed count byte, then per car 9 part shorts, 9 wheel shorts, two
	 * spin shorts, a long resource mask, variant and skin bytes, 4 stat ints, handling and gear
	 * span ints, and a gear count byte. The reads must keep this order. A pursuit needs at least 9
	 * cars, since it uses index 8.
	 */
	private final void loadCars() throws IOException {
		final DataInputStream in = new DataInputStream(this.loader.open(198));
		final int n = in.readByte();
		this.carParts = new short[n][9];
		this.carWheels = new short[n][9];
		this.carSpinA = new short[n];
		this.carSpinB = new short[n];
		this.carMasks = new long[n];
		this.carVariants = new int[n];
		this.carSkins = new int[n];
		this.carStats = new int[n][4];
		this.carHandling = new int[n];
		this.carGearSpan = new int[n];
		this.carGears = new int[n];
		for (int c = 0; c < n; ++c) {
			for (int f = 0; f < 9; ++f) {
				this.carParts[c][f] = in.readShort();
			}
			for (int f = 0; f < 9; ++f) {
				this.carWheels[c][f] = in.readShort();
			}
			this.carSpinA[c] = in.readShort();
			this.carSpinB[c] = in.readShort();
			this.carMasks[c] = in.readLong();
			this.carVariants[c] = in.readByte();
			this.carSkins[c] = in.readByte();
			// stats: {acceleration, braking, top speed, weight}, all 16.16
			for (int s = 0; s < 4; ++s) {
				this.carStats[c][s] = in.readInt();
			}
			this.carHandling[c] = in.readInt();
			this.carGearSpan[c] = in.readInt();
			this.carGears[c] = in.readByte();
		}
		in.close();
	}

	/**
	 * Resource 197 layout: a signed count byte, then per level 3 threshold ints, a time short, a
	 * chase int, a special byte (non-zero is true) and 4 reward shorts. After that come 8 x 3
	 * quick race threshold ints. QUICK_RACE needs at least 26 levels.
	 */
	private final void loadLevels() throws IOException {
		final DataInputStream in = new DataInputStream(this.loader.open(197));
		final int n = in.readByte();
		this.levelThresholds = new int[n][3];
		this.levelTime = new int[n];
		this.levelChase = new int[n];
		this.levelSpecial = new boolean[n];
		this.levelRewards = new int[n][4];
		for (int l = 0; l < n; ++l) {
			for (int t = 0; t < 3; ++t) {
				this.levelThresholds[l][t] = in.readInt();
			}
			this.levelTime[l] = in.readShort();
			this.levelChase[l] = in.readInt();
			this.levelSpecial[l] = in.readByte() != 0;
			for (int p = 0; p < 4; ++p) {
				this.levelRewards[l][p] = in.readShort();
			}
		}
		// the quick race's thresholds by race mode 0..7
		this.quickThresholds = new int[8][3];
		for (int m = 0; m < 8; ++m) {
			for (int t = 0; t < 3; ++t) {
				this.quickThresholds[m][t] = in.readInt();
			}
		}
		in.close();
	}

	// Needed by appendTier: the MIDlet hands over the Environment once it is built.
	final void setEnvironment(final Environment environment) {
		this.environment = environment;
	}

	// The application screen asked for by showScreen, or -1; the MIDlet polls it once per frame.
	final int requestedScreen() {
		// This is read-and-clear. Each request is returned once, and later polls see -1 until
		// showScreen is called again.
		final int id = this.screenRequest;
		this.screenRequest = -1;
		return id;
	}

	// ---- screen size, random ----

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * Both ends are included: randomInt(1, 3) gives 1, 2 or 3. hi <= lo always gives lo.
	 */
	public final int randomInt(final int lo, final int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + this.random.nextInt(hi - lo + 1);
	}

	public final int randomPercent() {
		return this.random.nextInt(100);
	}

	// ---- race setup ----

	public final int getRaceMode() {
		return this.mode;
	}

	public final byte getLapCount() {
		return this.laps;
	}

	public final int getTrackSlot() {
		return this.slot;
	}

	/**
	 * These three take the slot as an argument; getTrackId uses the race's own slot.
	 */
	public final byte getTrackFlags(final int slot) {
		return slotFlags[slot];
	}

	public final int getTrackDirection(final int slot) {
		return slotReversed[slot];
	}

	public final int getMirrorFlag(final int slot) {
		return slotMirrored[slot];
	}

	public final short getTrackId() {
		return slotTracks[this.slot];
	}

	public final byte getTheme() {
		return this.theme;
	}

	public final boolean isPursuit() {
		return this.pursuit;
	}

	public final int getSelectedCar() {
		return this.car;
	}

	public final int[] opponentIds() {
		return this.opponents;
	}

	public final boolean startsOnLeft() {
		return true;
	}

	public final int gridStart() {
		return 0;
	}

	public final int gridEnd() {
		return 196608;
	}

	public final int getObstacleCount() {
		return this.obstacles;
	}

	// Bit value 1 = no kind-6/7 token spawns; 3 = none.
	public final int getObstacleType() {
		return this.obstacles > 0 ? 0 : 3;
	}

	public final int normalEventCount() {
		return this.events;
	}

	public final int specialEventCount() {
		return this.specialEvents;
	}

	// The initial charges of the two pursuit specials (kind 23 and kind 24).
	public final int firstSpecialCharges() {
		return this.charges;
	}

	public final int secondSpecialCharges() {
		return this.charges;
	}

	public final byte currentLevel() {
		return this.level;
	}

	/**
	 * The quick race is special only when it is a pursuit. Other levels use the flag from resource
	 * 197.
	 */
	public final boolean isSpecialLevel(final byte level) {
		return level == QUICK_RACE ? this.pursuit : this.levelSpecial[level];
	}

	public final int[] getThresholds(final byte level) {
		// Quick race thresholds depend on the race mode, which must be 0..7. The stored array
		// itself is returned, not a copy.
		return level == QUICK_RACE ? this.quickThresholds[this.mode] : this.levelThresholds[level];
	}

	public final int timeLimitFor(final int level) {
		return level == QUICK_RACE ? this.timeLimit : this.levelTime[level];
	}

	/**
	 * There is no quick race case here: level 25 reads its own entry from resource 197.
	 */
	public final int getChaseRate(final int level) {
		return this.levelChase[level];
	}

	public final int getBonusPoints(final int kind) {
		return 100;
	}

	public final boolean isStrictMode() {
		return this.strict;
	}

	// Debug "force result" input (4 = win, 5 = lose): never held in play.
	public final boolean isKeyHeld(final int n) {
		return false;
	}

	public final boolean isAutoStart() {
		return this.autoStart;
	}

	public final boolean isDemo() {
		return this.demo;
	}

	public final boolean isReplay() {
		return this.replay;
	}

	// Bit 0x10: never spawned from a track record (start and finish regions).
	public final int getKindFlags(final int kind) {
		return kind == 18 || kind == 19 ? 0x10 : 0;
	}

	public final int maxBehind() {
		return this.traffic;
	}

	public final int maxAhead() {
		return this.traffic;
	}

	public final int[] getSpawnTypes() {
		return this.spawnTypes;
	}

	public final int getMinSpeed() {
		return 262144;
	}

	public final int getMaxSpeed() {
		return 393216;
	}

	public final int countA() {
		return 0;
	}

	public final int countB() {
		return 0;
	}

	public final int countC() {
		return 0;
	}

	public final int countD() {
		return 0;
	}

	// > 0 puts the skin overlay on the player car.
	public final int getOverlaySkin() {
		return this.carSkins[this.playerCar()];
	}

	// ---- car tables, stats, sprite ids ----

	private final int playerCar() {
		return this.pursuit ? 8 : this.car;
	}

	public final short[] getParts(final int car) {
		return this.carParts[car];
	}

	public final short[] getWheels(final int car) {
		return this.carWheels[car];
	}

	public final short getFirstSpinAnim(final int car) {
		return this.carSpinA[car];
	}

	public final short getSecondSpinAnim(final int car) {
		return this.carSpinB[car];
	}

	// model = the sprite variant of the car
	public final int getPlayerModel() {
		return this.carVariants[this.playerCar()];
	}

	public final int getPlayerSkin() {
		return this.carSkins[this.playerCar()];
	}

	public final int[] getPlayerStats() {
		return this.carStats[this.playerCar()];
	}

	public final int getPlayerHandling() {
		return this.carHandling[this.playerCar()];
	}

	public final int getEnemyModel(final int i) {
		return this.carVariants[i];
	}

	public final int getEnemySkin(final int i) {
		return this.carSkins[i];
	}

	public final int[] getEnemyStats(final int i) {
		return this.carStats[i];
	}

	public final int getEnemyHandling(final int i) {
		return this.carHandling[i];
	}

	public final int getTopSpeed() {
		return this.carStats[this.playerCar()][2];
	}

	public final int getAcceleration() {
		return this.carStats[this.playerCar()][0];
	}

	public final int getGearSpan() {
		return this.carGearSpan[this.playerCar()];
	}

	public final int getGearCount() {
		return this.carGears[this.playerCar()];
	}

	public final int[] statsFor(final int id) {
		return this.carStats[id];
	}

	public final int currentId() {
		return this.playerCar();
	}

	public final int[] getFrameBounds(final int id) {
		return frameBounds;
	}

	// Share of its speed a car loses when it runs into one of this weight: w / (w + 3.0); 1.0 gives 0.25,
	// the pursuit car (4.0) 0.57, a hard hit.
	public final int impactShare(final int weight) {
		return (int) (((long) weight << 16) / (weight + 196608));
	}

	/**
	 * Variant 3 gives 403 here and 413 in carSpriteAlt.
	 */
	public final short carSpriteId(final int variant) {
		return (short) (400 + variant);
	}

	public final short carSpriteAlt(final int variant) {
		return (short) (410 + variant);
	}

	// 420 + 2 * k (+1 mirrored) for the kinds 6, 7, 21, 23, 24 (k = 0..4); 430 (+1) for any other kind.
	public static final int objectSprite(final int type, final boolean flipped) {
		int base;
		switch (type) {
		case 6:
			base = 420;
			break;
		case 7:
			base = 422;
			break;
		case 21:
			base = 424;
			break;
		case 23:
			base = 426;
			break;
		case 24:
			base = 428;
			break;
		default:
			base = 430;
			break;
		}
		return flipped ? base + 1 : base;
	}

	public final int indicatorAt(final int slot) {
		return this.indicators[slot];
	}

	public final boolean hidesIndicators() {
		return !this.hudVisible;
	}

	public final int skyPalette() {
		return this.theme;
	}

	// ---- resources, loading ----

	public final ResourceLoader getLoader() {
		return this.loader;
	}

	public final void prepareLoad() {
		// the setup is fixed when GameState is built
	}

	public final long getCarResources(final int car) {
		return this.carMasks[car];
	}

	// Every resource of the table carries bit 4, so no group needs a mask of its own.
	public final long getResourceMask(final int id) {
		return 0L;
	}

	// The groups of this race are the rivals' car models.
	public final void prepareResources() {
		// Mode 6 loads the spawn types' models instead of the rivals'. activeIds shares that
		// array.
		this.activeIds = this.mode == 6 ? this.spawnTypes : this.opponents;
	}

	public final int[] getActiveIds() {
		return this.activeIds;
	}

	public static final int[] getCommonIds() {
		return commonIds;
	}

	public static final void resetFlags(final long mask, final int mode) {
		// GameState caches no resource; the images and sprite banks belong to GameScreen and Gfx.
	}

	public final int[][] getTiles(final int tile) {
		return tiles[tile];
	}

	public final int[] getCorners(final int tile) {
		return tileCorners[tile];
	}

	// ---- geometry on Clock matrices (row-major 4x4, 16.16; each op post-multiplies) ----

	private static final void postMultiply(final Clock clock, final int[] op) {
		// m becomes m x op. Row r of the product needs only row r of m, so each row is written
		// back before the next is computed. The 16.16 products are summed in long and shifted
		// once.
		final int[] m = clock.m;
		final int[] row = new int[4];
		for (int r = 0; r < 4; ++r) {
			for (int c = 0; c < 4; ++c) {
				long sum = 0L;
				for (int k = 0; k < 4; ++k) {
					sum += (long) m[(r << 2) + k] * op[(k << 2) + c];
				}
				row[c] = (int) (sum >> 16);
			}
			System.arraycopy(row, 0, m, r << 2, 4);
		}
	}

	public static final void translate(final Clock m, final int x, final int z) {
		// The translation sits in the last column; y is never moved.
		postMultiply(m, new int[] { 65536, 0, 0, x, 0, 65536, 0, 0, 0, 0, 65536, z, 0, 0, 0, 65536 });
	}

	public static final void scale(final Clock m, final int sx, final int sy, final int sz) {
		postMultiply(m, new int[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 65536 });
	}

	// Rotation about the vertical axis by degF (16.16 degrees): x' = x cos + z sin, z' = -x sin + z cos; k scales it.
	public static final void rotate(final Clock m, final int degF, final int k) {
		// degrees to radians: pi/180 = 73205 / 2^22
		final int angle = FixedMath.normalizeAngle((int) ((long) degF * 73205 >> 22));
		// k = 65536 leaves the rotation unscaled.
		final int c = FixedMath.multiply(FixedMath.cos(angle), k);
		final int s = FixedMath.multiply(FixedMath.sin(angle), k);
		postMultiply(m, new int[] { c, 0, s, 0, 0, 65536, 0, 0, -s, 0, c, 0, 0, 0, 0, 65536 });
	}

	// v <- m v in place, v = {x, y, z, w}.
	public static final void multiply(final Clock clock, final int[] v) {
		final int[] m = clock.m;
		final long x = v[0];
		final long y = v[1];
		final long z = v[2];
		final long w = v[3];
		for (int r = 0; r < 4; ++r) {
			// With w = 65536 the translation column is added; with w = 0, as for a direction, it
			// is not.
			v[r] = (int) ((m[r << 2] * x + m[(r << 2) + 1] * y + m[(r << 2) + 2] * z + m[(r << 2) + 3] * w) >> 16);
		}
	}

	// ---- array helpers ----

	public static final int indexOf(final int value, final byte[] a) {
		return indexOf(value, a, 0);
	}

	public static final int indexOf(final int value, final byte[] a, final int from) {
		for (int i = from; i < a.length; ++i) {
			// value is compared with signed bytes, so 128..255 never match; indexOf(200, a) is
			// always -1.
			if (a[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static final int count(final int value, final byte[] a) {
		int n = 0;
		for (int i = 0; i < a.length; ++i) {
			if (a[i] == value) {
				++n;
			}
		}
		return n;
	}

	public static final void fill(final int[] a, final int v) {
		// A null array is ignored.
		if (a == null) {
			return;
		}
		for (int i = 0; i < a.length; ++i) {
			a[i] = v;
		}
	}

	public static final void fillFlags(final boolean[] a, final boolean v) {
		if (a == null) {
			return;
		}
		for (int i = 0; i < a.length; ++i) {
			a[i] = v;
		}
	}

	// ---- settings ----

	public static final boolean isSoundEnabled() {
		return soundOn;
	}

	public final void setSoundEnabled(final boolean on) {
		soundOn = on;
		// Switching sound on restarts the remembered music only if one is set and the game is not
		// paused.
		if (!on) {
			this.audio.stop();
		}
		else if (this.music >= 0 && !this.paused) {
			this.audio.play(this.music, -1);
		}
	}

	public final void setVibrationEnabled(final boolean on) {
		vibrationOn = on;
	}

	public static final boolean showsMarkers() {
		return markersOn;
	}

	public final void setShowsMarkers(final boolean on) {
		markersOn = on;
	}

	// ---- sound (slots 0..11) ----

	public final void playSound(final int id) {
		if (soundOn) {
			this.audio.play(id, 1);
		}
	}

	public final void stopSound(final int id) {
		this.audio.stop(id);
	}

	public final void stopSounds() {
		this.audio.stop();
	}

	public final Audio getAudio() {
		return this.audio;
	}

	public final void loadSound(final int id) {
		this.audio.load(id);
	}

	public final void unloadSound(final int id) {
		this.audio.close(id);
	}

	public final void loadAndPlaySound(final int id) {
		// The sound is loaded before it plays. playSound still skips it while sound is off.
		this.audio.load(id);
		this.playSound(id);
	}

	// (Re)starts the music id, looping.
	public final void playMusic(final int id) {
		this.music = id;
		if (soundOn) {
			this.audio.play(id, -1);
		}
	}

	// Remembers the music id; it plays again when sound is switched back on.
	public final void setMusic(final int id) {
		this.music = id;
	}

	// ---- career, profile ----

	public final boolean isCareer() {
		return this.career;
	}

	public final boolean isChampionship() {
		return this.championship;
	}

	public final boolean isModeCompleted(final int mode) {
		return (this.modesDone & 1 << mode) != 0;
	}

	public static final void markTutorialDone() {
		tutorialDone = true;
	}

	// A next career event exists.
	public final boolean hasNext() {
		// Level 24 is the last career event, so it has no next.
		return this.career && this.level < QUICK_RACE - 1;
	}

	public final boolean isFinalRace() {
		return this.level == QUICK_RACE - 1;
	}

	public final void unlock(final int mask) {
		this.achievements |= mask;
	}

	// Adds n to the progress counter of the achievement bit mask.
	public final void recordEvent(final int mask, final int n) {
		// Only the lowest set bit of mask counts: 0x14 adds n to progress[2]. mask must not be 0.
		int bit = 0;
		while ((mask >>> bit & 1) == 0) {
			++bit;
		}
		this.progress[bit] += n;
	}

	public final boolean hasRecord(final int id) {
		return this.records.containsKey(new Integer(id));
	}

	public final void setRecord(final int id, final int value) {
		this.records.put(new Integer(id), new Integer(value));
	}

	public final boolean isHintShown(final int id) {
		// Hint ids are 0..63; 1L << id uses id modulo 64.
		return (this.hints & 1L << id) != 0L;
	}

	public final void showHint(final int id) {
		this.hints |= 1L << id;
	}

	public final boolean hasBoost() {
		// Race-Upgrades bits: 1 is the boost, 2 the speed upgrade, 4 the money bonus.
		return (this.upgrades & 1) != 0;
	}

	public final boolean hasSpeedUpgrade() {
		return (this.upgrades & 2) != 0;
	}

	public final boolean hasMoneyBonus() {
		return (this.upgrades & 4) != 0;
	}

	public final void addMoney(final int amount) {
		this.money += amount;
	}

	public final int rewardFor(final byte level, final byte place) {
		// place is the index 0..3 into the level's four rewards.
		return this.levelRewards[level][place];
	}

	public final void setRecordTrack(final byte level) {
		this.recordTrack = level;
	}

	public final void recordPosition(final byte place) {
		this.lastPosition = place;
	}

	// Keeps the grade bits (medals) won in the event and marks the race mode done.
	public final void recordResult(final byte level, final byte grade) {
		// The OR keeps grades from earlier runs. A grade of 0 changes nothing and does not mark
		// the mode.
		this.grades[level] |= grade;
		if (grade != 0) {
			this.modesDone |= 1 << this.mode;
		}
	}

	// Ranking points: 4 for first place .. 1 for fourth.
	public final void updateRanking(final byte place) {
		// place 0..3 gives 4..1; place 4 adds nothing.
		this.rankPoints += 4 - place;
	}

	public final void updateStats(final byte place) {
		++this.races;
		if (place == 0) {
			++this.wins;
		}
	}

	public final void recordBestTime(final int ms) {
		// 0 means no time yet, so the first finish is always kept.
		if (this.bestTimes[this.level] == 0 || ms < this.bestTimes[this.level]) {
			this.bestTimes[this.level] = ms;
		}
	}

	public final void recordDrift(final int score) {
		if (score > this.bestDrift) {
			this.bestDrift = score;
		}
	}

	public final void recordRaceTime(final int ms) {
		this.totalTime += ms;
	}

	public final void recordLapTime(final int ms) {
		// Times of 0 or less are ignored.
		if (ms > 0 && (this.bestLaps[this.level] == 0 || ms < this.bestLaps[this.level])) {
			this.bestLaps[this.level] = ms;
		}
	}

	public final void recordScore(final int score) {
		// Scores start at 0, so a score of 0 or less is never kept.
		if (score > this.bestScores[this.level]) {
			this.bestScores[this.level] = score;
		}
	}

	public final void submitScore(final int score) {
		this.lastScore = score;
	}

	public final void resetPlayer() {
		// GameState keeps no per-race player stats beyond the setup
	}

	public final boolean hasBonusMode() {
		return false;
	}

	public final boolean bonusState() {
		return false;
	}

	public final void setStatus(final int mask, final boolean on) {
		if (on) {
			this.status |= mask;
		}
		else {
			this.status &= ~mask;
		}
	}

	public final boolean isRemote() {
		return false;
	}

	public final boolean hideDetails() {
		return false;
	}

	// Writes the profile and the settings to the record store "profile".
	public final void saveState() {
		if (this.midlet == null) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			// The field order must match loadProfile exactly. Any error is dropped and leaves the
			// previous record in place.
			out.writeBoolean(soundOn);
			out.writeBoolean(vibrationOn);
			out.writeBoolean(markersOn);
			out.writeBoolean(tutorialDone);
			out.writeInt(this.money);
			out.writeInt(this.achievements);
			for (int i = 0; i < 32; ++i) {
				out.writeInt(this.progress[i]);
			}
			out.writeLong(this.hints);
			out.writeInt(this.modesDone);
			out.writeByte(this.recordTrack);
			out.writeByte(this.lastPosition);
			out.writeInt(this.rankPoints);
			out.writeInt(this.races);
			out.writeInt(this.wins);
			out.writeInt(this.bestDrift);
			out.writeInt(this.totalTime);
			out.writeInt(this.lastScore);
			for (int l = 0; l < 26; ++l) {
				out.writeByte(this.grades[l]);
				out.writeInt(this.bestTimes[l]);
				out.writeInt(this.bestLaps[l]);
				out.writeInt(this.bestScores[l]);
			}
			// The count comes first so loadProfile knows how many key/value pairs follow.
			out.writeInt(this.records.size());
			final Enumeration keys = this.records.keys();
			while (keys.hasMoreElements()) {
				final Integer key = (Integer) keys.nextElement();
				out.writeInt(key.intValue());
				out.writeInt(((Integer) this.records.get(key)).intValue());
			}
			writeRecord("profile", bytes.toByteArray());
		}
		catch (final IOException e) {
		}
		catch (final RecordStoreException e) {
		}
	}

	// The one record of record store `name`, written over or read back (null while the store is empty).
	static final void writeRecord(final String name, final byte[] data) throws RecordStoreException {
		// The store is created on first use. Its first record gets id 1, which setRecord then
		// writes over.
		final RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		}
		else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	static final byte[] readRecord(final String name) throws RecordStoreException {
		// Reading also creates the store, empty, if it does not exist.
		final RecordStore store = RecordStore.openRecordStore(name, true);
		final byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	private final void loadProfile() {
		try {
			final byte[] data = readRecord("profile");
			if (data == null) {
				return;
			}
			// A record shorter than this layout ends in an IOException that is dropped. Fields
			// read up to then keep their new values.
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			soundOn = in.readBoolean();
			vibrationOn = in.readBoolean();
			markersOn = in.readBoolean();
			tutorialDone = in.readBoolean();
			this.money = in.readInt();
			this.achievements = in.readInt();
			for (int i = 0; i < 32; ++i) {
				this.progress[i] = in.readInt();
			}
			this.hints = in.readLong();
			this.modesDone = in.readInt();
			this.recordTrack = in.readByte();
			this.lastPosition = in.readByte();
			this.rankPoints = in.readInt();
			this.races = in.readInt();
			this.wins = in.readInt();
			this.bestDrift = in.readInt();
			this.totalTime = in.readInt();
			this.lastScore = in.readInt();
			for (int l = 0; l < 26; ++l) {
				this.grades[l] = in.readByte();
				this.bestTimes[l] = in.readInt();
				this.bestLaps[l] = in.readInt();
				this.bestScores[l] = in.readInt();
			}
			// Entries are added to records, not swapped in; a key already present is written over.
			for (int n = in.readInt(); n > 0; --n) {
				final int key = in.readInt();
				this.records.put(new Integer(key), new Integer(in.readInt()));
			}
		}
		catch (final IOException e) {
		}
		catch (final RecordStoreException e) {
		}
	}

	// ---- text formatting ----

	// style 0: m:ss.cc, style 2: mm:ss.cc
	public final void formatValue(final int ms, final int style, final Text out) {
		// 83456 ms gives "1:23.45", or "01:23.45" with style 2. Hundredths are cut, not rounded.
		// Any style other than 2 formats as style 0.
		final int minutes = ms / 60000;
		final int seconds = ms / 1000 % 60;
		final int hundredths = ms / 10 % 100;
		if (style == 2 && minutes < 10) {
			out.append(0);
		}
		out.append(minutes).append(":");
		if (seconds < 10) {
			out.append(0);
		}
		out.append(seconds).append(".");
		if (hundredths < 10) {
			out.append(0);
		}
		out.append(hundredths);
	}

	// flag is false at every call site
	public final void formatNumber(final int v, final boolean flag, final Text out) {
		out.append(v);
	}

	public final void formatCount(final int n, final Text out) {
		out.append(n);
	}

	public final void formatPlace(final int place, final Text out) {
		out.append(place);
	}

	// Tier 1..3 -> texts 288..290, tier 0 -> text 6, -1 -> nothing.
	public final Text appendTier(final byte tier, final Text out) {
		if (tier > 0) {
			// setEnvironment must have been called first. Any negative tier appends nothing.
			out.append(this.environment.text(287 + tier));
		}
		else if (tier == 0) {
			out.append(this.environment.text(6));
		}
		return out;
	}

	// Display codes that GameScreen does not handle show nothing.
	public final Text resolveText(final int code, final Text out) {
		return out;
	}

	// ---- menus, state flow ----

	public final void setPaused(final boolean paused) {
		this.paused = paused;
		// Pausing stops every sound. Unpausing starts nothing; the music returns through
		// setSoundEnabled or playMusic.
		if (paused) {
			this.audio.stop();
		}
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final void setInMenu(final boolean inMenu) {
		this.inMenu = inMenu;
	}

	// Stops the menu music on the way into a race.
	public final void leaveGame() {
		this.audio.stop();
		this.music = -1;
	}

	public final void setHudVisible(final boolean visible) {
		this.hudVisible = visible;
	}

	public final void setRaceActive(final boolean active) {
		this.raceActive = active;
	}

	public final void setActive(final boolean active) {
		this.active = active;
	}

	// Asks the MIDlet (requestedScreen) to show application screen id.
	public final void showScreen(final int id) {
		this.screenRequest = id;
	}

	public final void setResume(final boolean resume) {
		this.resume = resume;
	}

	// Quit to the menu: the setup goes back to the application properties, nothing stays paused.
	public final void reset() {
		// Re-reading the application properties undoes any change made to the setup since.
		this.setup();
		this.paused = false;
		this.raceActive = false;
		this.screenRequest = -1;
	}

	// Restart: the setup stays.
	public final void resetRace() {
		this.paused = false;
		this.raceActive = false;
		this.hudVisible = true;
	}

	// Event 5 (crash) vibrates when vibration is on; the other events (1 key while loading, 7 race over) need nothing.
	public static final void sendEvent(final int event, final int arg) {
		// There is a display to vibrate only with a MIDlet; each crash vibrates for 200 ms.
		if (event == 5 && vibrationOn && display != null) {
			display.vibrate(200);
		}
	}

	public final void paintOverlay(final Graphics g, final boolean b) {
		// HUD item 33: nothing to paint over the race
	}

	public final void attachRenderer(final int slot, final Text t) {
		// slot is 0..3.
		this.renderers[slot] = t;
	}
}
