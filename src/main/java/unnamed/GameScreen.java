package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen {
	private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] scratchC = new int[2];
	private static Clock carPool = new Clock();
	private static int frameCounter2;
	private int collisionTimer3;
	private int lapTime;
	private static short[] scaleTable;
	private static short[] dstOffsets;
	private static short[] frameTableC;
	private static short[] frameTable;
	private static final int baseLimit = FixedMath.divide(65536, FixedMath.multiply(131, 4194304));
	private static final int minDepth = FixedMath.divide(4194304, 655360);
	private static int tickCounter;
	private static int cachedB;
	private static final short[] keyLeft = { 293, 292, 291, 290, 288, 294, 295, 296, 297 };
	private static final short[] keyRight = { 237, 230, 223, 216, 272, 244, 251, 258, 265 };
	private static final short[] keyUp = { 243, 236, 229, 222, 278, 250, 257, 264, 271 };
	private static final short[] downKeys = { 240, 233, 226, 219, 275, 247, 254, 261, 268 };
	private static final short[] keyFire = { 242, 235, 228, 221, 277, 249, 256, 263, 270 };
	private static final short[] dropKeys = { 238, 231, 224, 217, 273, 245, 252, 259, 266 };
	private static final short[] holdKeys = { 239, 232, 225, 218, 274, 246, 253, 260, 267 };
	private static final short[] keySelect = { 241, 234, 227, 220, 276, 248, 255, 262, 269 };
	private static final short[] keyStart = { 209, 208, 207, 206, 214, 210, 211, 212, 213 };
	private static final short[] keyMenu = { 282, 281, 280, 279, 287, 283, 284, 285, 286 };
	private static final short[] fadeTable = { 122, 121, 120, 119, 118, 117, 116, 115 };
	private static final int[][] paletteTable = { { 7708660, 7052529, 6133742, 5870828, 5738467, 5474519 }, { 7183592, 6723040, 6656224, 5867226, 4815573, 3828937 }, { 15705993, 15048327, 14062983, 12880775, 11436680, 10518150 } };
	private int currentSpeed;
	private Image backgroundImage;
	private int[] spanBuffer;
	private int engineLoad;
	private int brakeForce;
	private int colorPrimary;
	private int bonusValue;
	private int cursor;
	private int[] blockCoeffsA;
	private int[] blockCoeffsB;
	private int[] blockCoeffsC;
	private int[] blockCoeffsD;
	private int steerInput;
	private int cameraY;
	private int[] cellGrid;
	private int currentGear;
	private int[] queueItems;
	private short[] cellFlags;
	private int[] segmentTextureIds;
	private int eventCount;
	private int[] rowOffsets;
	private int boostTimer2 = -1;
	private int pauseTimer = -1;
	private Image background;
	private int comboCount = 0;
	private Image carImage;
	private int moveTimer = 0;
	private int lockTimer = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int scrollSpeed = 0;
	private int[] slopeTable = null;
	private Indicator cameraTarget;
	private short[] partIdsA;
	private short[] partIdsB;
	private int accumulatedDistance;
	private int boardRight;
	private int finishTime;
	private int bestLapTime;
	private int hitCount;
	private int frameCounter;
	private int bonusCount;
	private int bonusTimer;
	private int shakeX = 0;
	private int shakeY = 0;
	private boolean finished = false;
	private int warningTimer = 0;
	private int warningType = 0;
	private Indicator layerBack;
	private Indicator dialogLabel;
	private Indicator buttonLabelA;
	private Indicator airborneFlag;
	private Indicator buttonLabelC;
	private Indicator buttonLabelD;
	private Indicator backEffect;
	private Indicator brakeLightFlag;
	private short maxPosition;
	private short minPosition;
	private static int mapWidth;
	private static int screenHeight;
	private static int frameSkew;
	private int currentState;
	private boolean targetLocked;
	private Car currentTarget;
	private Car currentEntry;
	private Car previousEntry;
	private int pendingAction;
	private int level;
	private int laneOffset;
	private boolean laneChanging;
	private int lastEvent;
	private int eventHead = -1;
	private static final int[] messageIds = { 379, 380, 381, 382, 383, 384, 385, 386 };
	private int horde;
	private byte trackVariant;
	private byte byteB;
	private int baseX;
	private int baseY;
	private int finishDistance;
	private int startDistance;
	private TrackData chunkMain;
	private Hud hud;
	private boolean dirty;
	private int[] markersX;
	private int[] markersY;
	private int[] markersZ;
	private int bonusTimer2;
	private int stageIndex = 0;
	private int initialEnergy;
	private int energy;
	private Motion playerMotion = new Motion();
	private Motion targetMotion = new Motion();
	private int[] counts = { 0, 0, 0 };
	private Car playerCar;
	private Car[] cars;
	private int[][] eventQueue;
	private Car[] drawOrderA;
	private Car[] carSlots;
	private Car lastCar;
	private Car spriteC;
	private Car nearestCar;
	private Car leadCar;
	private int phaseCount;
	private boolean airborne;
	private int phaseTimer;
	private int gripLevel;
	private int slideTimer;
	private byte byteA;
	private int bossState;
	private boolean collisionFlag;
	private int impactX;
	private int impactY;
	private int impactTimer;
	private Car pendingEvent;
	private RandomGenerator randomSource;
	private Segment[] queueMain;
	private int[] rowBuffer;
	private int[] colOrder;
	private short[] shortsMain;
	private byte[] bytesMain;
	private boolean[] flagsMain;
	private int flashCount;
	private int points;
	private int bonusPoints;
	private int distance;
	private int brakeBase;
	private int gripOffset;
	private int driftAngle;
	private int driftTimer;
	private int driftSpeed;
	private int[] thresholds;
	private int bias;
	private int inputFlags;
	private int[] pairBuffer = new int[2];
	private static int[][] cornerTable = new int[4][4];
	private int activeSprites;
	private short restartCount;
	private int idleTimer = 0;
	private int autoDrive = 0;
	private int actionCount = 0;
	private Text messageText;
	private int messageTimer;
	private Car[] collidingKarts = new Car[4];
	private int platformType = -1;
	private long featureFlags;
	private int loadDelay;
	private int loadIndex;
	private int fadeLevel;
	private int fadeTarget;
	private boolean exitRequested;
	private boolean actionRequested;
	private boolean suspended = false;
	private byte lastKey = -1;
	private Indicator effectA;
	private Indicator bottomBar;
	private Indicator effectB;
	private int alpha;
	private static final int[] steerCurveA = { -29491, -22937, 29491, 42598 };
	private static final int[] steerCurveB = { -22937, -16384, 22937, 16384 };
	private int boostTimer;
	private boolean fadeOut;
	private boolean fadeIn = false;
	private int blinkTimer = 0;
	private boolean blinkOn;
	private static final int[] speedFactors = { 0, 65536, 78643, 91750 };
	private int barWidth;
	private int barHeight;
	private int initialBottomLimit;
	private int bottomLimit;
	private int bestScore;
	private int comboBest;
	private int multiplier;
	private int bonusScore;
	private boolean animating;
	private int collisionTimer2;
	private int minGap;
	private int maxGap;
	private int bonusStage;
	private int traffic;
	private int bossX;
	private int bossY;
	private int carsAhead;
	private int carsBehind;
	private Car lastPiece;
	private int nitroFuel;
	private int lapLimit;
	private int collisionTimer;
	private int lastLapIndex = -1;
	private int lastPosition = -1;
	private int extraLivesA;
	private int extraLivesB;
	private int lastPieceId;
	private final int screenTicks = gameState.getWidth();
	private final int screenFrames = gameState.getHeight();
	private int delayTimer;
	private int bombCount;
	private int[] slotTimers = new int[4];
	private int countdownMs = 4000;
	private int dropAccum;
	private int driftBoost;
	private boolean hasHold;
	private boolean showPreview = false;
	private final Text timeText = new Text(32);
	private int timeValue;
	private final Text bestText = new Text(32);
	private int bestValue;
	private int spawnTimer;
	private int elapsedTicks;
	private int clearCount;
	private int levelTimer;
	private int crashTimer;
	private boolean ended;
	private int ghostY;
	private static int tickMillis = 1000;
	private int scrollLimit;
	private int menuIndex;
	private int kindCode;
	private Text cachedText;
	private int dialogTimer;
	private int dialogLength;
	private int dialogCount;
	private boolean demoMode;
	private static final Text placeholderText = new Text("XXX");
	private Text labelText;
	private Text titleText;
	private int lastDirection;
	private int menuCount;
	private int menuTimer;
	private boolean dismissed;

	static {
		new Text(" ");
		new Text("/");
	}

	private final void loadTables() {
		try {
			final InputStream stream = this.gameState.getLoader().open(163);
			final DataInputStream dataInputStream = new DataInputStream(stream);
			// The data is a count byte followed by that many blocks of 64 big-endian shorts.
			// Blocks after the fourth are still read, which keeps the stream position consistent,
			// and are then discarded.
			final byte tableCount = dataInputStream.readByte();
			for (int i = 0; i < tableCount; ++i) {
				final short[] array = new short[64];
				for (int j = 0; j < 64; ++j) {
					array[j] = dataInputStream.readShort();
				}
				switch (i) {
				case 0: {
					scaleTable = array;
					break;
				}
				case 1: {
					dstOffsets = array;
					break;
				}
				case 2: {
					frameTableC = array;
					break;
				}
				case 3: {
					frameTable = array;
					break;
				}
				}
			}
		}
		catch (IOException ex) {}
	}

	public final int getHorde() {
		return this.horde;
	}

	public final byte getColorIndex() {
		return this.byteB;
	}

	public final int getPoints() {
		return this.points;
	}

	private boolean hasInputFlag(final int n) {
		// This is true only when bit n is set and the opposite bit is clear. Holding both 1 and 2
		// therefore reports neither. For any n other than 1, the opposite bit is 1.
		return (this.inputFlags & n) != 0x0 && (this.inputFlags & ((n == 1) ? 2 : 1)) == 0x0;
	}

	private void addScore(final int idleTimer) {
		// The added amount accumulates in idleTimer, and setSteer receives the running total, not
		// the increment.
		this.setSteer(this.idleTimer += idleTimer);
	}

	public final int getElapsed() {
		return this.idleTimer;
	}

	private void enterSprite(final Car lastPiece) {
		this.playerCar.resetState();
		this.playerCar.setFlag(2097152);
		lastPiece.setFlag(32);
		this.lastPiece = lastPiece;
		this.setSteer(0);
		this.autoDrive = 0;
	}

	public final void addSprite(final Car car) {
		boolean b = false;
		// There are only four slots. When they are all occupied, the car is dropped without any
		// signal to the caller.
		if (this.activeSprites < 4) {
			for (int i = 0; i < 4; ++i) {
				if (this.collidingKarts[i] == null) {
					this.collidingKarts[i] = car;
					++this.activeSprites;
					b = true;
					break;
				}
			}
		}
		if (!b) {
			return;
		}
		// Steering and autoDrive are reset only when idleTimer is negative or this car is the
		// first active one.
		if (this.idleTimer >= 0 && this.activeSprites != 1) {
			return;
		}
		this.setSteer(0);
		this.autoDrive = 0;
	}

	public final void removeSprite(final Car car) {
		for (int i = 0; i < 4; ++i) {
			// Only the first matching slot is cleared. If the car is not present, this does
			// nothing and activeSprites is unchanged.
			if (this.collidingKarts[i] == car) {
				this.collidingKarts[i] = null;
				--this.activeSprites;
				return;
			}
		}
	}

	private void clearWorkingSet() {
		for (int i = 0; i < 4; ++i) {
			if (this.collidingKarts[i] != null) {
				// Each car is released before its slot is cleared. The counter is then reset
				// directly, because every slot is now empty.
				this.collidingKarts[i].release();
				this.collidingKarts[i] = null;
			}
		}
		this.activeSprites = 0;
		this.bossX = 0;
		this.bossY = 0;
		// The bottom limit goes back to the value it started with.
		this.bottomLimit = this.initialBottomLimit;
		this.showMessageFor(432, true, false);
	}

	public GameScreen(final GameState gameState, final Environment environment, final Screen screen, final Listener listener) {
		super(gameState, environment, screen, listener);
		new Text(32);
		this.horde = gameState.getRaceMode();
		this.byteA = gameState.getDifficulty();
		this.byteB = gameState.getColorIndex(gameState.getSelection());
		this.randomSource = new RandomGenerator();
		if (this.cars == null) {
			// All 30 cars are created up front so no Car objects need to be allocated during a
			// race.
			final Car[] cars = new Car[30];
			for (int i = 0; i < 30; ++i) {
				cars[i] = new Car(this);
			}
			this.cars = cars;
			this.drawOrderA = new Car[30];
		}
		this.setSteer(0);
		final GameScreen gameScreen = this;
		GameScreen.mapWidth = gameScreen.screenTicks;
		GameScreen.screenHeight = gameScreen.screenFrames;
		// frameSkew is half the screen width. For example, a width of 240 gives 120.
		GameScreen.frameSkew = 0 + (GameScreen.mapWidth >> 1);
		gameScreen.setupViewport();
		GameScreen.frameCounter2 = GameScreen.screenHeight;
	}

	public final void handleEvent() {
		stateManager.enter(97);
	}

	// Picks the platform type once at random and keeps it for later calls.
	private final int getPlatformType() {
		if (this.platformType != -1) {
			return this.platformType;
		}
		final int choice = this.gameState.randomInt(0, 2);
		switch (choice) {
		case 0: {
			// Choice 1 maps to type 3, so this method never returns type 1.
			this.platformType = 0;
			break;
		}
		case 1: {
			this.platformType = 3;
			break;
		}
		case 2: {
			this.platformType = 2;
			break;
		}
		default: {
			this.platformType = 0;
			break;
		}
		}
		return this.platformType;
	}

	private static void collectGarbage() {
		System.gc();
		try {
			// The short sleep gives the collector time to run. An interrupt only cuts the wait
			// short.
			Thread.sleep(100L);
		}
		catch (InterruptedException ex) {}
	}

	private void loadFeatures() {
		// Bit 4 is always requested, whatever the theme or track.
		this.featureFlags = 4L;
		this.gameState.prepareLoad();
		final GameState gameState;
		final byte theme = (gameState = this.gameState).getTheme();
		this.spanBuffer = new int[48];
		switch (theme) {
		case 0: {
			// A theme outside 0 to 2 adds no bit and leaves colorPrimary and bonusValue unchanged.
			this.featureFlags |= 0x800L;
			this.colorPrimary = 14922121;
			this.bonusValue = 13804414;
			break;
		}
		case 1: {
			this.featureFlags |= 0x200L;
			this.colorPrimary = 6850074;
			this.bonusValue = 6389271;
			break;
		}
		case 2: {
			this.featureFlags |= 0x1000L;
			this.colorPrimary = 11633507;
			this.bonusValue = 9990486;
			break;
		}
		}
		// Special tracks take their resource mask from index 8 instead of the track index.
		final int n = gameState.isSpecialTrack() ? 8 : gameState.getTrackIndex();
		this.featureFlags |= gameState.getTrackResources(n);
		if (this.bonusStage > 0) {
			this.featureFlags |= gameState.getResourceMask(8);
		}
		gameState.prepareResources();
		final int[] activeIds = gameState.getActiveIds();
		final int[] commonIds = GameState.getCommonIds();
		// All masks are OR-ed together, so loadNextResources loads any entry that shares at least
		// one bit with any of them.
		for (int i = 0; i < activeIds.length; ++i) {
			this.featureFlags |= gameState.getResourceMask(activeIds[i]);
		}
		for (int j = 0; j < commonIds.length; ++j) {
			this.featureFlags |= gameState.getResourceMask(commonIds[j]);
		}
		if (this.horde == 7) {
			this.featureFlags |= gameState.getResourceMask(3);
		}
	}

	// Loads resources whose mask matches the feature flags, a few per call, and moves load progress from 40 to 50.
	private boolean loadNextResources(final int elapsed) {
		final ResourceLoader loader = this.gameState.getLoader();
		if (this.loadDelay <= 0) {
			int loaded = 0;
			while (loaded <= 0 && this.loadIndex < this.gameState.resourceCount) {
				// resourceTable holds two entries per resource, the id followed by its mask, so
				// resource k is read from indices 2k and 2k+1.
				final int entry = this.loadIndex << 1;
				final int resourceId = (int) GameState.resourceTable[entry];
				final long mask = GameState.resourceTable[entry + 1];
				boolean failed = false;
				if ((mask & this.featureFlags) != 0L) {
					// Id 165 is checked before any mask bit, so it always goes to backgroundImage.
					// After that, bit 0x20 takes precedence over 0x40. A later entry with the same
					// bit overwrites the image loaded earlier.
					if (resourceId == 165) {
						this.backgroundImage = ResourceLoader.loadImage(resourceId);
						if (this.backgroundImage != null) {
							++loaded;
						}
						else {
							failed = true;
						}
					}
					else if ((mask & 0x20L) != 0L) {
						this.background = ResourceLoader.loadImage(resourceId);
						if (this.background != null) {
							++loaded;
						}
						else {
							failed = true;
						}
					}
					else if ((mask & 0x40L) != 0L) {
						this.carImage = ResourceLoader.loadImage(resourceId);
						if (this.carImage != null) {
							++loaded;
						}
						else {
							failed = true;
						}
					}
					else if (Preloader.load(loader, resourceId)) {
						++loaded;
					}
					else {
						failed = true;
					}
				}
				// A failed load leaves loadIndex unchanged, so the loop tries the same entry
				// again.
				if (!failed) {
					++this.loadIndex;
				}
				// Integer division keeps progress below 50 until every entry is passed. For
				// example, with 20 resources and loadIndex 7 this gives 40 + 70 / 20 = 43.
				loadProgress = 40 + 10 * this.loadIndex / this.gameState.resourceCount;
			}
			// After a batch, nothing more loads until the elapsed values passed in add up to more
			// than 64.
			this.loadDelay = 64;
		}
		else {
			this.loadDelay -= elapsed;
		}
		return loadProgress == 50;
	}

	private void buildSlopeTable() {
		final int step = FixedMath.atan2(851968, 65536) - 17157;
		final int[] table = new int[64];
		for (int i = 0; i < 64; ++i) {
			// i * step is divided by 64 after multiplying, so intermediate steps keep their
			// precision. Every angle stays below the end angle.
			final int angle = 17157 + i * step / 64;
			// The table is filled in reverse, so index 0 holds the tangent of the largest angle
			// and index 63 holds the tangent of 17157.
			table[63 - i] = FixedMath.divide(FixedMath.sin(angle), FixedMath.cos(angle));
		}
		this.slopeTable = table;
	}

	private void resetRaceState() {
		this.elapsedTicks = 0;
		GameState.fill(this.counts, 0);
		this.boostTimer = 0;
		this.points = 0;
		this.bonusPoints = 0;
		// Energy is restored from initialEnergy rather than from a fixed value.
		this.energy = this.initialEnergy;
		this.inputFlags = 0;
		this.setPhase(0);
		this.playerCar.setEnabled(false);
		this.brakeLightFlag.setVisible(false);
		this.dialogLabel.setVisible(false);
		this.buttonLabelA.setVisible(false);
		this.buttonLabelD.setVisible(false);
		this.airborneFlag.setVisible(false);
		this.buttonLabelC.setVisible(false);
	}

	public final void onExitRequest() {
		if (this.exitRequested) {
			return;
		}
		// The game is paused in every state, but the exit state 122 is pushed only from the listed
		// states. exitRequested stops it from being pushed a second time.
		this.gameState.setPaused(true);
		switch (stateManager.state) {
		case 99:
		case 100:
		case 102:
		case 103:
		case 104:
		case 105:
		case 118: {
			this.exitRequested = true;
			stateManager.push(122);
			break;
		}
		}
	}

	public final void handleKeyPress() {
		// This flag is set in every state, including those with no case below.
		this.actionRequested = true;
		switch (stateManager.state) {
		case 97: {
			GameState.sendEvent(1, 97);
			break;
		}
		case 117: {
			this.gameState.saveChoice(this.platformType);
			break;
		}
		}
	}

	public final void releaseResources() {
		final GameState gameState;
		(gameState = this.gameState).getAudio().stop();
		GameState.resetFlags(-4L, 0);
		// If no platform type has been picked yet, calling getPlatformType here picks one at
		// random just to release it.
		this.gameState.release(this.getPlatformType());
		this.gameState.release(7);
		this.gameState.release(8);
		this.gameState.release(9);
		this.gameState.release(10);
		this.gameState.release(11);
		gameState.setActive(false);
	}
}
