/*
 * Runs one race on a 16.16 fixed-point pseudo-3D road. update dispatches on stateManager.state: a
 * stepped loader (97) reads the track into raceTrack and the object tables, the intro (99) and
 * start sequence (100) lead into the race states 102 and 118, and states 103 to 105 play out the
 * finish. During the race, updateFrame spawns traffic and tokens from the 30-car pool,
 * updateSprites moves the cars and scores laps, places and the chase meter, and refreshTiles fills
 * eventQueue with roadside objects. paintItem 31 then draws the backdrop and the road rows, fixing
 * each car's and object's screen position as it goes, and draws them farthest first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-race screen: it rasterizes the backdrop, road and objects into a view viewWidth wide and
 * viewHeight high, paints HUD items by id, and handles the race menu commands. It keeps the
 * sprite pool, laps and checkpoints, the view angle and the chase meter; spawns traffic and track
 * decorations, keeps the sprite draw order and race places up to date, and handles key input.
 * It builds HUD texts by numeric code, reports which actions are enabled and paints the map overlay.
 */
final class GameScreen extends BaseScreen {
	//states of the start sequence
	private static final byte MODE_FADE_IN = 0;
	/**
	 * In this mode updateFrame advances startAnim each frame; once the animation stops, the mode
	 * moves on and the state becomes 102.
	 */
	private static final byte MODE_EFFECT = 1;
	/**
	 * Unlike the two earlier modes, this one lets the rest of updateFrame run while alpha counts
	 * back down to 0, after which sequenceMode returns to -1.
	 */
	private static final byte MODE_FADE_OUT = 2;
	//fade-in alpha time
	private static final short TIME_FADEIN = 1250;
	/**
	 * Starting value of shakeTimer and also the upper bound handed to FixedMath.interpolate, so
	 * the shake amplitude follows the remaining timer down to zero.
	 */
	private static final int SHAKE_AMP = 32768;
	/**
	 * 16.16 factor applied to the step passed to scrollBackground before it is added to
	 * frontBackdropScroll.
	 */
	private static final int SKY_SPEED = 81920;
	/**
	 * Limit of chaseMeter on both sides: 6553600 is 100.0 in 16.16. computeTier, the meter HUD and
	 * the traffic side weighting all measure against it.
	 */
	private static final int METER_MAX = 6553600;
	/**
	 * Milliseconds put into meterShowTimer on every setChaseMeter call; paintItem 61 keeps the
	 * meter on screen while that timer is positive.
	 */
	private static final int METER_TIME = 3000;
	/**
	 * Static scratch vectors shared by the track loader, buildMiniMap and the label placement
	 * code; their contents last only until the next user writes them.
	 */
	private static final int[] scratchA = new int[4];
	/**
	 * Receives the track direction in buildMiniMap.
	 */
	private static final int[] scratchB = new int[4];
	/**
	 * Receives the label position in drawMarker.
	 */
	private static final int[] scratchC = new int[2];
	//transform used to place the sprite models
	private static Clock modelTransform = new Clock();
	/**
	 * Height of the road view in pixels, set to the canvas height in the constructor; road rows
	 * and the horizon are measured up from its bottom edge.
	 */
	private static int viewHeight;
	/**
	 * Unpaused play time in milliseconds, added to in update.
	 */
	private int unpausedTime;
	/**
	 * Milliseconds since the player last rear-ended a car, reset by collide; passing a special
	 * obstacle records an event only once this is above 250.
	 */
	private int timeSinceHit;
	/**
	 * Per-row road widths from resource 163, 64 entries indexed by screen row. drawSpan takes
	 * stripe widths and source offsets from it, and lateral positions are scaled to pixels by half
	 * of an entry.
	 */
	private static short[] scaleTable;
	/**
	 * Per-row amount subtracted from the span x when drawSpan draws an even stripe.
	 */
	private static short[] evenDrawOffsets;
	/**
	 * Per-row width of the odd stripe drawn by drawSpan; the rasterizer also clamps its row index
	 * to this table's last entry.
	 */
	private static short[] oddRowWidths;
	/**
	 * Per-row amount subtracted from the span x when drawSpan draws an odd stripe.
	 */
	private static short[] oddDrawOffsets;
	/**
	 * Fixed factor used by buildRowOffsets when it scales the player's screen shift for each
	 * ground row.
	 */
	private static final int baseLimit = FixedMath.divide(65536, FixedMath.multiply(131, 4194304));
	/**
	 * Rows per track unit: 64 rows spread over the 10.0 of track that is drawn ahead (4194304 and
	 * 655360 are 64.0 and 10.0), so 6.4 rows per unit.
	 */
	private static final int rowsPerUnit = FixedMath.divide(4194304, 655360);
	/**
	 * Scale of a kind-1 roadside object on row 0; each later row adds scaleStep, so row 63 reaches
	 * 1.0.
	 */
	private static int farScale;
	private static int scaleStep;
	/**
	 * Nine animation ids, one per car frame 0..8, shared by the light overlay and airborneFlag.
	 */
	private static final short[] lightFrames = { 293, 292, 291, 290, 288, 294, 295, 296, 297 };
	/**
	 * Skin overlay animation per car frame for the default car; paintItem picks one of the tables
	 * below from the selected car instead.
	 */
	private static final short[] skinFramesDefault = { 237, 230, 223, 216, 272, 244, 251, 258, 265 };
	private static final short[] skinFramesCar6 = { 243, 236, 229, 222, 278, 250, 257, 264, 271 };
	private static final short[] skinFramesCar7 = { 240, 233, 226, 219, 275, 247, 254, 261, 268 };
	private static final short[] skinFramesCar2 = { 242, 235, 228, 221, 277, 249, 256, 263, 270 };
	private static final short[] skinFramesCar3 = { 238, 231, 224, 217, 273, 245, 252, 259, 266 };
	private static final short[] skinFramesCar5 = { 239, 232, 225, 218, 274, 246, 253, 260, 267 };
	private static final short[] skinFramesCar4 = { 241, 234, 227, 220, 276, 248, 255, 262, 269 };
	/**
	 * Overlay animations per car frame; paintItem draws an overlay only for entries that are not
	 * negative.
	 */
	private static final short[] carOverlayFrames = { 209, 208, 207, 206, 214, 210, 211, 212, 213 };
	private static final short[] secondCarOverlayFrames = { 282, 281, 280, 279, 287, 283, 284, 285, 286 };
	/**
	 * Effect animation per distance tier, used for the attached effect of variant-8 cars.
	 */
	private static final short[] fadeTable = { 122, 121, 120, 119, 118, 117, 116, 115 };
	/**
	 * Three sky palettes of six colours. paintItem picks one by skyPalette() and fills bands 3, 6,
	 * 12, 24, 48 and 96 pixels tall upward from the top of the back image, then one more 192-pixel
	 * band in the last colour.
	 */
	private static final int[][] paletteTable = { { 7708660, 7052529, 6133742, 5870828, 5738467, 5474519 }, { 7183592, 6723040, 6656224, 5867226, 4815573, 3828937 }, { 15705993, 15048327, 14062983, 12880775, 11436680, 10518150 } };
	/**
	 * Intro length in milliseconds, set to 3000 each time state 99 runs.
	 */
	private int introDuration;
	/**
	 * Road texture from resource 165, drawn one pixel row at a time by drawSpan.
	 */
	private Image roadImage;
	/**
	 * Colour runs recorded by drawSpan as triples of colour, first row and row count; paintItem
	 * fills them as full-width bands at the start of the next paint and then resets the buffer.
	 */
	private int[] spanBuffer;
	/**
	 * Number of runs closed in spanBuffer during the current paint.
	 */
	private int spanCount;
	/**
	 * Rows drawn since the last run closed.
	 */
	private int spanRowCount;
	/**
	 * Ground colours for odd and even stripes, set per theme in loadFeatures.
	 */
	private int oddStripeColor;
	private int evenStripeColor;
	/**
	 * Colour of the stripe drawn by the previous drawSpan call, compared to detect the start of a
	 * new run.
	 */
	private int spanColor;
	/**
	 * Track length of each road piece within the 10.0 look-ahead, built by paintItem; each piece
	 * ends at a segment start.
	 */
	private int[] pieceLengths;
	/**
	 * Height of each piece relative to the camera: 1.0 for the first piece, then the segment's
	 * rowOffsets value minus (cameraY - 1.0).
	 */
	private int[] pieceSlopes;
	/**
	 * Screen rows covered by each piece, rounded.
	 */
	private int[] pieceRows;
	/**
	 * Screen height of the far end of each piece, accumulated outward from the nearest piece and
	 * rounded.
	 */
	private int[] pieceHeights;
	/**
	 * Number of valid entries in the four piece arrays.
	 */
	private int pieceCount;
	/**
	 * Height offset at the player's position from findTrackOffset; it moves the horizon and shifts
	 * the piece heights.
	 */
	private int cameraY;
	//the horizontal offset of each ground row
	private int[] rowShifts;
	/**
	 * Curvature of the next 10.0 of track from sampleCurveAhead; buildRowOffsets turns it into row
	 * shifts and updateFrame scrolls the backdrop by it.
	 */
	private int curveAhead;
	/**
	 * Height offset of each section, read from the track file and interpolated into rowOffsets.
	 */
	private int[] segmentOffsets;
	/**
	 * Decoration bits per section; refreshTiles queues roadside objects from them when the section
	 * comes into view.
	 */
	private short[] decorationFlags;
	/**
	 * Tile id per section, after the Lookup.values mapping.
	 */
	private int[] segmentTextureIds;
	/**
	 * Count of filled eventQueue slots; queueEvent writes the next entry counting down from the
	 * top of the queue.
	 */
	private int eventCount;
	/**
	 * Height offset per track point, interpolated between the offsets of its section and the next.
	 */
	private int[] rowOffsets;
	/**
	 * Sections last handled by refreshTiles; -1 makes the first call of a race treat both as
	 * changed.
	 */
	private int lastNearRow = -1;
	private int lastFarRow = -1;
	private Image background;
	/**
	 * Scroll of the back image in 16.16 pixels, kept within the image width.
	 */
	private int backdropScroll = 0;
	private Image frontBackdrop;
	private int frontBackdropScroll = 0;
	/**
	 * drawOrder slot of the farthest car within slopeTable[0], or -1; the back-to-front pass
	 * starts there.
	 */
	private int farSpriteSlot = 0;
	/**
	 * Next drawOrder slot placeSprites looks at; it walks down from farSpriteSlot as rows are
	 * rasterized.
	 */
	private int spriteCursor = 0;
	/**
	 * Next eventQueue slot advanceEvents looks at; it walks down from farEventSlot.
	 */
	private int eventCursor = 0;
	private int farEventSlot = 0;
	/**
	 * 64 distance bounds from buildSlopeTable: row r of the rasterizer places things whose
	 * distance lies in (slopeTable[r + 1], slopeTable[r]], and slopeTable[0] is the farthest
	 * distance anything is placed at.
	 */
	private int[] slopeTable = null;
	private Indicator carBodySprite;
	/**
	 * Nine body animation ids of the chosen car, indexed by carFrame.
	 */
	private short[] carFrameIds;
	/**
	 * Nine wheel overlay animation ids, indexed the same way.
	 */
	private short[] wheelFrameIds;
	/**
	 * Frame 0..8 from zoneOf, picking the body, wheel and overlay animations of the player car.
	 */
	private int carFrame;
	/**
	 * Zone bounds for zoneOf, built from gearSpan >> 5 with steps of 1, 2, 4 and 4: a step of 1.0
	 * gives limits 1.0, 3.0, 7.0 and 11.0.
	 */
	private int zoneLimit1;
	private int zoneLimit2;
	private int zoneLimit3;
	private int zoneLimit4;
	/**
	 * Milliseconds into the intro; paintItem draws the single intro road piece until this reaches
	 * introDuration.
	 */
	private int introElapsed;
	/**
	 * Milliseconds since a finish state began; at 4000 advanceState moves on.
	 */
	private int finishElapsed;
	/**
	 * Height of the intro road piece in 16.16, grown during state 99.
	 */
	private int introProgress;
	/**
	 * Camera position along the track, 0.8 behind the player and wrapped into the lap.
	 */
	private int cameraPos = 0;
	/**
	 * Segment index used with cameraPos by sampleCurveAhead.
	 */
	private int cameraSegment = 0;
	/**
	 * When true, layerBack frames below 3 are painted before the car body instead of after it.
	 */
	private boolean finished = false;
	/**
	 * Screen position where layerBack is painted.
	 */
	private int impactPaintX = 0;
	private int impactPaintY = 0;
	private Indicator layerBack;
	private Indicator carOverlay;
	private Indicator secondCarOverlay;
	private Indicator airborneFlag;
	private Indicator buttonLabelC;
	private Indicator lightOverlay;
	private Indicator wheelOverlay;
	private Indicator skinOverlay;
	/**
	 * Spin animations played on a wreck, chosen by which way the car faces the view; each is
	 * followed by its own settle animation.
	 */
	private short spinAnimA;
	private short spinAnimB;
	/**
	 * Road view width, and further down half of it, set from the canvas in the constructor.
	 */
	private static int viewWidth;
	private static int screenHeight;
	private static int viewCenterX;
	/**
	 * Current tutorial step in mode 7, set only by setPhase; 0 before the first step.
	 */
	private int tutorialStep;
	/**
	 * Set when a jump starts during lesson step 11; checkJumpLesson then ends the step.
	 */
	private boolean targetLocked;
	/**
	 * Car spawned for tutorial step 14, whose distance ends that step.
	 */
	private Car currentTarget;
	/**
	 * Piece spawned for tutorial step 24, whose distance drives steps 26 to 31.
	 */
	private Car currentEntry;
	/**
	 * Last special obstacle spawned by spawnLinkedPair; nextSpawnPosition keeps new ones at least
	 * 7.0 beyond it.
	 */
	private Car lastTarget;
	/**
	 * Track position tutorial step 21 asks the player to reach.
	 */
	private int goalPosition;
	/**
	 * Boost tutorial step 13 still expects; applyAction subtracts every boost from it.
	 */
	private int boostBudget;
	/**
	 * Lesson number shown by displayText 143 in mode 7.
	 */
	private int lessonNumber;
	private boolean modeLessonShown;
	/**
	 * Text id for state 119, either a fixed text or one of messageIds.
	 */
	private int tipTextId;
	/**
	 * Index into messageIds of the last tip shown, -1 before the first.
	 */
	private int tipIndex = -1;
	private static final int[] messageIds = { 379, 380, 381, 382, 383, 384, 385, 386 };
	/**
	 * Race mode from gameState; modes 0 to 7 each select their own rules, and mode 7 runs the
	 * tutorial.
	 */
	private int gameMode;
	private byte trackSectionCount;
	/**
	 * Track bits: bit 0 counts a lap when a car wraps past the line, bit 1 marks an open track
	 * whose start and finish come from type 18 and 19 records.
	 */
	private byte trackFlags;
	/**
	 * Track positions of the start and finish lines; a closed track uses 0 and the full track
	 * length.
	 */
	private int startPosition;
	/**
	 * Section of the start line, for the marker queued by refreshTiles.
	 */
	private int startSection;
	private int finishDistance;
	private int finishSection;
	/**
	 * Mini map holding the track outline, the start and finish lines and one node per car.
	 */
	private TrackData miniMap;
	/**
	 * Transform rebuilt on every overlay paint for the mini map.
	 */
	private Hud hud;
	/**
	 * Whether a chaser or target is within reach this frame; paintOverlay swaps the map frame on
	 * it.
	 */
	private boolean targetNear;
	/**
	 * Record indices of the type-21 objects used as checkpoints in mode 3; null in other modes.
	 */
	private int[] checkpointRegions;
	/**
	 * Speed recorded at each checkpoint, speed >> 12 and at least 1; 0 means not passed yet.
	 */
	private int[] checkpointSpeeds;
	/**
	 * Recorded speeds in the order the checkpoints were passed.
	 */
	private int[] checkpointLog;
	/**
	 * Number of checkpoints passed so far, also the HUD frame for item 46.
	 */
	private int checkpointsPassed;
	private int checkpointBlink = 0;
	/**
	 * Heading of the player car from its direction vector.
	 */
	private int carHeading;
	/**
	 * Heading the view faces: carHeading plus the eased view offset and the car's yaw offset.
	 */
	private int viewHeading;
	private Motion playerMotion = new Motion();
	private Motion targetMotion = new Motion();
	//the shake offsets
	private int[] shakeOffsets = { 0, 0, 0 };
	private Car playerCar;
	/**
	 * Pool of 30 cars reused for every sprite; a car is free while isActive is false.
	 */
	private Car[] cars;
	/**
	 * 100 queued roadside objects of 10 ints: sprite id (or -1), draw mode, track position,
	 * lateral, then row, clip, distance, x and y filled by advanceEvents, and the section (or -1).
	 */
	private int[][] eventQueue;
	/**
	 * All 30 cars ordered by track position; the rasterizer walks it as a ring.
	 */
	private Car[] drawOrder;
	/**
	 * The racing cars, sorted into race order by sortRacersByPlace.
	 */
	private Car[] carSlots;
	/**
	 * Nearest chaser and racer ahead and behind from the last updateSprites, used for labels and
	 * markers.
	 */
	private Car nearestChaserAhead;
	private Car nearestChaserBehind;
	private Car nearestRacerAhead;
	private Car nearestRacerBehind;
	/**
	 * Boost between 0 and 6553600 (100.0); a jump needs more than 20.0, and the HUD bar shows it
	 * in tenths.
	 */
	private int boostGauge;
	/**
	 * While true, indicator value 4 blinks and item 38 shows the jump as not ready.
	 */
	private boolean airborne;
	/**
	 * Blink time for the boost bar, set to 1000 when the gauge changes.
	 */
	private int gaugeBlinkTimer;
	/**
	 * Fastest player lap in milliseconds, 0 until a lap is done.
	 */
	private int fastestLap;
	private int driftScore;
	/**
	 * Lap count; an open track forces 1.
	 */
	private byte raceLaps;
	private int bossState;
	/**
	 * Cleared when the player rear-ends a car; a clean finish unlocks bit 16384.
	 */
	private boolean cleanRace;
	private int directionTime;
	private int impactY;
	/**
	 * Milliseconds until pendingEvent is cleared and impactY returns to 1.
	 */
	private int impactTimer;
	private Car pendingEvent;
	//the track of the player
	private RandomGenerator raceTrack;
	/**
	 * World-space bounding box of each section, used by findRegion to assign track objects to
	 * sections.
	 */
	private Segment[] segmentBounds;
	/**
	 * Object records from the track file, one per index across these arrays: lateral, position
	 * along the track, section, kind and whether a one-time kind has spawned.
	 */
	private int[] objectLaterals;
	private int[] objectPositions;
	private short[] objectSegments;
	private byte[] objectKinds;
	private boolean[] objectSpawned;
	private int flashCount;
	private int points;
	private int bonusPoints;
	private int topSpeed;
	private int inverseTopSpeed;
	private int playerAcceleration;
	private int viewOffsetTarget;
	private int gearSpan;
	private int playerHandling;
	private int[] thresholds;
	private int viewOffset;
	/**
	 * Steering bits from the keys: 1 for left, 2 for right.
	 */
	private int inputFlags;
	/**
	 * Receives anchor offsets from Gfx.anchorPoint.
	 */
	private int[] pairBuffer = new int[2];
	//the four corner points of the model being placed
	private static int[][] cornerTable = new int[4][4];
	/**
	 * Number of occupied chaserSlots.
	 */
	private int chaserCount;
	private short crashCount;
	/**
	 * Chase meter in 16.16 between -100.0 and 100.0; how it fills and what a full or empty meter
	 * does depends on the mode.
	 */
	private int chaseMeter = 0;
	/**
	 * Blink phase of the meter, running roughly from -300 to 300.
	 */
	private int meterBlinkPhase = 0;
	/**
	 * While positive, the meter is shown even without chasers.
	 */
	private int meterShowTimer = 0;
	private Text messageText;
	/**
	 * Set to Integer.MAX_VALUE when resources finish loading and to 0 on race setup.
	 */
	private int messageTimer;
	/**
	 * Four chaser slots, null when free.
	 */
	private Car[] chaserSlots = new Car[4];
	/**
	 * Platform type from getPlatformType; -1 until first chosen, then fixed.
	 */
	private int platformType = -1;
	/**
	 * Resource bit mask built by loadFeatures; a resource loads when its mask shares a bit with
	 * this one.
	 */
	private long featureFlags;
	private int loadStep;
	/**
	 * Milliseconds until the next resource batch.
	 */
	private int loadDelay;
	/**
	 * Next entry of GameState.resourceTable to load.
	 */
	private int loadIndex;
	private int fadeLevel;
	/**
	 * -1 while loading and 1 once load step 6 runs; jumps and the boost bar need it positive.
	 */
	private int fadeTarget;
	/**
	 * Set when the exit state 122 was pushed; cleared when music starts again.
	 */
	private boolean exitRequested;
	/**
	 * Forces paintItem 31 to redraw the scene even under states 122 to 124; cleared after that
	 * redraw.
	 */
	private boolean actionRequested;
	/**
	 * Makes the finish states call advanceState only once after 4000 ms.
	 */
	private boolean finishAdvanced = false;
	//the current state of the crash sequence, -1 if none is running
	private byte sequenceMode = -1;
	/**
	 * Start animation shown during the start sequence; loaded on entering state 100.
	 */
	private Indicator startAnim;
	private Indicator bottomBar;
	private Indicator markerAnim;
	//the alpha of the layer shown when fading in and out
	private int alpha;
	//model box extents for kinds 23 and 24
	private static final int[] specialBoxExtents = { -29491, -22937, 29491, 42598 };
	//model box extents for all other kinds
	private static final int[] defaultBoxExtents = { -22937, -16384, 22937, 16384 };
	/**
	 * Remaining shake in 16.16 time, decreased by dt << 6 per frame.
	 */
	private int shakeTimer;
	private boolean fadeOut;
	/**
	 * Whether steer sound 7 has played since the last resetInput.
	 */
	private boolean steerSoundPlayed = false;
	private int blinkTimer = 0;
	private boolean blinkOn;
	private static final int[] speedFactors = { 0, 65536, 78643, 91750 };
	/**
	 * Token setting of the race; 0 disables token spawning altogether.
	 */
	private int obstacleCount;
	/**
	 * 1.0 / obstacleCount in 16.16; scales the token and spawn timers.
	 */
	private int tokenSpawnScale;
	/**
	 * Token block bits at race start; tokenBlockBits returns to them when no token is left.
	 */
	private int initialTokenBlockBits;
	private int tokenBlockBits;
	/**
	 * Timers for kind 7 and kind 6 token spawns: the delays count milliseconds at low speed, the
	 * distances count track travelled.
	 */
	private int kind7Delay;
	private int kind6Delay;
	private int kind7Distance;
	private int kind6Distance;
	/**
	 * Set when a kind-1 car is between 8.0 and 12.0 ahead of the player, where spawns are placed.
	 */
	private boolean spawnAreaOccupied;
	/**
	 * Track left to drive before the next traffic spawn.
	 */
	private int trafficCountdown;
	/**
	 * Range for trafficCountdown, a quarter of the even spacing either side of it.
	 */
	private int minGap;
	private int maxGap;
	/**
	 * Count of kind 4 and 5 records plus four counts from gameState; when positive, loadFeatures
	 * adds resource mask 8.
	 */
	private int bonusStage;
	/**
	 * Share of special events among all events in 16.16; limits when a car behind may be added.
	 */
	private int specialEventShare;
	/**
	 * Takedowns in progress.
	 */
	private int activeTakedowns;
	/**
	 * Racers on the road, counted by addRacer and removeRacer.
	 */
	private int racerCount;
	/**
	 * Traffic counts ahead and behind, compared to the race's maxima.
	 */
	private int carsAhead;
	private int carsBehind;
	/**
	 * Racer the player has grabbed; nextSpawnPosition places obstacles ahead of it.
	 */
	private Car chaseTarget;
	/**
	 * Live tokens; while any exist, bit 0 of tokenBlockBits blocks more.
	 */
	private int activeTokens;
	/**
	 * Lap count shown in the lap text and lap rows.
	 */
	private int lapLimit;
	private int collisionTimer;
	private int lastLapIndex = -1;
	/**
	 * Milliseconds until the player may grab again in modes 6 and 7; -1 when no cooldown runs.
	 */
	private int grabCooldown = -1;
	/**
	 * Delay before the next piece spawns in mode 6 when the player is alone.
	 */
	private int nextGrabDelay;
	/**
	 * Remaining uses of the two specials in pursuit races.
	 */
	private int firstChargesLeft;
	private int secondChargesLeft;
	/**
	 * Subtype of the last spawned piece, so the next draw can differ; -1 for none.
	 */
	private int lastPieceId = -1;
	/**
	 * Milliseconds left in mode 6.
	 */
	private int timeLeft;
	private int overtakeCount;
	private int bustCount;
	private final int canvasWidth = gameState.getWidth();
	private final int canvasHeight = gameState.getHeight();
	/**
	 * Bits passed to setInput when the player's place changes.
	 */
	private int delayTimer;
	private int bombCount;
	private int shiftTimer;
	private int[] viewportRect = new int[4];
	/**
	 * Counts down from 4000 in milliseconds while unpaused and wraps back up.
	 */
	private int countdownMs = 4000;
	/**
	 * Status bits rebuilt by updateState each frame.
	 */
	private int statusMask;
	/**
	 * 512 outside mode 7 and 0 in it; setInput(-1) lets bit 0x200 through only while it is 512.
	 */
	private int nonTutorialBit;
	/**
	 * Set by beginRace; update starts music once the state is one that allows it.
	 */
	private boolean musicPending;
	/**
	 * Whether the last frame was paused; isPaused stops sounds only on the first paused frame.
	 */
	private boolean wasPaused = false;
	/**
	 * Primary message and its milliseconds left; while it shows, new hints are not taken.
	 */
	private final Text primaryText = new Text(32);
	private int primaryTimer;
	/**
	 * Hint message and its milliseconds left.
	 */
	private final Text hintText = new Text(32);
	private int hintTimer;
	/**
	 * Tier the badge showed last time; a change starts the badge blink.
	 */
	private int lastTier;
	/**
	 * Points popup state: 0 off, 2 counting popupTime up.
	 */
	private int popupPhase;
	private int popupTime;
	/**
	 * Points shown by the popup, accumulated while it runs.
	 */
	private int popupPoints;
	private int popupKind;
	/**
	 * Set by endRace; several tutorial steps wait for it, and setPhase clears it for the next
	 * lesson.
	 */
	private boolean ended;
	/**
	 * Tutorial step delay in milliseconds.
	 */
	private int stepDelay;
	private static int tierBlinkMillis = 1000;
	/**
	 * Money paid for the race, computed in the result states.
	 */
	private int prizeMoney;
	/**
	 * All bonus points of the race, added to the prize.
	 */
	private int bonusTotal;
	private int kindCode;
	private Text popupMessage;
	private int tierBlinkTimer;
	private int dialogLength;
	private int dialogCount;
	/**
	 * Set on state 105; keeps the best time and drift from being recorded.
	 */
	private boolean raceRetired;
	/**
	 * Text returned by displayText 153 in states with nothing else to show.
	 */
	private static final Text placeholderText = new Text("XXX");
	private Text labelText;
	private Text titleText;
	/**
	 * State to return to after a save or send dialog.
	 */
	private int returnState;
	/**
	 * Text id for the failure label; a negative value picks a default.
	 */
	private int labelTextId;
	/**
	 * Milliseconds of the close blink; set to 600 by setClosePending.
	 */
	private int closeTimer;
	private boolean closePending;

	static {
		new Text(" ");
		new Text("/");
	}

	/**
	 * Reads resource 163: a count byte, then that many tables of 64 shorts each.
	 */
	private final void loadTables() {
		try {
			final InputStream stream = this.gameState.getLoader().open(163);
			final DataInputStream dataInputStream = new DataInputStream(stream);
			final byte tableCount = dataInputStream.readByte();
			for (int i = 0; i < tableCount; ++i) {
				final short[] array = new short[64];
				for (int j = 0; j < 64; ++j) {
					array[j] = dataInputStream.readShort();
				}
				// Only tables 0 to 3 are kept; any further table is read and dropped. A read error
				// leaves the tables as they were before the call.
				switch (i) {
				case 0: {
					scaleTable = array;
					break;
				}
				case 1: {
					evenDrawOffsets = array;
					break;
				}
				case 2: {
					oddRowWidths = array;
					break;
				}
				case 3: {
					oddDrawOffsets = array;
					break;
				}
				}
			}
		}
		catch (IOException ex) {}
	}

	public final int getGameMode() {
		return this.gameMode;
	}

	public final int getChaserCount() {
		return this.chaserCount;
	}

	public final byte getTrackFlags() {
		return this.trackFlags;
	}

	public final int getPoints() {
		return this.points;
	}

	/**
	 * True only when bit n is set and the opposite steering bit is clear, so holding left and
	 * right together counts as neither. Any n other than 1 is checked against bit 1.
	 */
	private boolean hasInputFlag(final int n) {
		return (this.inputFlags & n) != 0x0 && (this.inputFlags & ((n == 1) ? 2 : 1)) == 0x0;
	}

	/**
	 * Goes through setChaseMeter, which also restarts meterShowTimer, so even a change of 0 keeps
	 * the meter on screen.
	 */
	private void addToChaseMeter(final int meterChange) {
		// The added amount accumulates in chaseMeter, and setChaseMeter receives the running total, not
		// the increment.
		this.setChaseMeter(this.chaseMeter += meterChange);
	}

	public final int getChaseMeter() {
		return this.chaseMeter;
	}

	/**
	 * Locks onto a racer: the player's state is reset and its state bit 2097152 set, the target
	 * gets flag 32, and the meter restarts at 0.
	 */
	private void grabTarget(final Car chaseTarget) {
		this.playerCar.resetState();
		this.playerCar.setFlag(2097152);
		chaseTarget.setFlag(32);
		this.chaseTarget = chaseTarget;
		this.setChaseMeter(0);
		this.meterBlinkPhase = 0;
	}

	/**
	 * Stores the car in the first free of four slots; with all four taken the car is not recorded
	 * and nothing else changes.
	 */
	public final void addChaser(final Car car) {
		boolean b = false;
		if (this.chaserCount < 4) {
			for (int i = 0; i < 4; ++i) {
				if (this.chaserSlots[i] == null) {
					this.chaserSlots[i] = car;
					++this.chaserCount;
					b = true;
					break;
				}
			}
		}
		if (!b) {
			return;
		}
		// The chase meter and meterBlinkPhase are reset only when chaseMeter is negative or this car is the
		// first active one.
		if (this.chaseMeter >= 0 && this.chaserCount != 1) {
			return;
		}
		this.setChaseMeter(0);
		this.meterBlinkPhase = 0;
	}

	public final void removeChaser(final Car car) {
		for (int i = 0; i < 4; ++i) {
			// Only the first matching slot is cleared. If the car is not present, this does
			// nothing and chaserCount is unchanged.
			if (this.chaserSlots[i] == car) {
				this.chaserSlots[i] = null;
				--this.chaserCount;
				return;
			}
		}
	}

	/**
	 * Releases every chaser and zeroes the chaser, takedown and racer counts, then shows message
	 * 432 as a primary message. updateSprites restores racerCount after calling it.
	 */
	private void clearChasers() {
		for (int i = 0; i < 4; ++i) {
			if (this.chaserSlots[i] != null) {
				this.chaserSlots[i].release();
				this.chaserSlots[i] = null;
			}
		}
		this.chaserCount = 0;
		this.activeTakedowns = 0;
		this.racerCount = 0;
		// The token block bits go back to the value they started with.
		this.tokenBlockBits = this.initialTokenBlockBits;
		this.showMessageFor(432, true, false);
	}

	/**
	 * cars is still null here, so the 30-car pool and a drawOrder of the same size are created for
	 * every new screen.
	 */
	public GameScreen(final GameState gameState, final Environment environment, final Screen screen, final Listener listener) {
		super(gameState, environment, screen, listener);
		new Text(32);
		this.gameMode = gameState.getRaceMode();
		this.raceLaps = gameState.getLapCount();
		this.trackFlags = gameState.getTrackFlags(gameState.getTrackSlot());
		this.raceTrack = new RandomGenerator();
		if (this.cars == null) {
			final Car[] cars = new Car[30];
			for (int i = 0; i < 30; ++i) {
				cars[i] = new Car(this);
			}
			this.cars = cars;
			this.drawOrder = new Car[30];
		}
		// Starts the meter at 0, which also arms meterShowTimer.
		this.setChaseMeter(0);
		GameScreen.viewWidth = this.canvasWidth;
		GameScreen.screenHeight = this.canvasHeight;
		// viewCenterX is half the screen width. For example, a width of 240 gives 120.
		GameScreen.viewCenterX = GameScreen.viewWidth >> 1;
		this.setupViewport();
		GameScreen.viewHeight = GameScreen.screenHeight;
	}

	/**
	 * Entering state 97 resets the loader in onStateEntered, and update then runs the load steps.
	 */
	public final void startLoading() {
		stateManager.enter(97);
	}

	// Picks the platform type once at random and keeps it for later calls.
	private final int getPlatformType() {
		if (this.platformType != -1) {
			return this.platformType;
		}
		// Draws 0, 1 and 2 map to platform types 0, 3 and 2; any other value falls back to 0.
		final int choice = this.gameState.randomInt(0, 2);
		switch (choice) {
		case 0: {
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

	/**
	 * Asks for a collection and sleeps 100 ms; an interrupt during the sleep is ignored.
	 */
	private static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(100L);
		}
		catch (InterruptedException ex) {}
	}

	/**
	 * Builds featureFlags, the mask loadNextResources matches against: bit value 4 always, one
	 * theme bit with its stripe colours, the car's resource mask, resource mask 8 when bonusStage
	 * is positive, every active and common id, and mask 3 in mode 7.
	 */
	private void loadFeatures() {
		this.featureFlags = 4L;
		this.gameState.prepareLoad();
		final byte theme = this.gameState.getTheme();
		// 48 ints, read as triples of colour, start row and row count.
		this.spanBuffer = new int[48];
		switch (theme) {
		case 0: {
			// A theme outside 0 to 2 adds no bit and leaves oddStripeColor and evenStripeColor unchanged.
			this.featureFlags |= 0x800L;
			this.oddStripeColor = 14922121;
			this.evenStripeColor = 13804414;
			break;
		}
		case 1: {
			this.featureFlags |= 0x200L;
			this.oddStripeColor = 6850074;
			this.evenStripeColor = 6389271;
			break;
		}
		case 2: {
			this.featureFlags |= 0x1000L;
			this.oddStripeColor = 11633507;
			this.evenStripeColor = 9990486;
			break;
		}
		}
		// In pursuit races car set 8 is used instead of the selected car, as in load step 10.
		final int n = gameState.isPursuit() ? 8 : gameState.getSelectedCar();
		this.featureFlags |= gameState.getCarResources(n);
		if (this.bonusStage > 0) {
			this.featureFlags |= gameState.getResourceMask(8);
		}
		gameState.prepareResources();
		final int[] activeIds = gameState.getActiveIds();
		final int[] commonIds = GameState.getCommonIds();
		for (int i = 0; i < activeIds.length; ++i) {
			this.featureFlags |= gameState.getResourceMask(activeIds[i]);
		}
		for (int j = 0; j < commonIds.length; ++j) {
			this.featureFlags |= gameState.getResourceMask(commonIds[j]);
		}
		if (this.gameMode == 7) {
			this.featureFlags |= gameState.getResourceMask(3);
		}
	}

	// Loads resources whose mask matches the feature flags, a few per call, and moves load progress from 40 to 50.
	private boolean loadNextResources(final int elapsed) {
		final ResourceLoader loader = this.gameState.getLoader();
		// Resources load in batches at most once every 64 ms; between batches the elapsed time is
		// taken off loadDelay.
		if (this.loadDelay <= 0) {
			int loaded = 0;
			// The loop leaves once one resource has loaded or the table ends; entries whose mask
			// does not match advance loadIndex within the same batch.
			while (loaded <= 0 && this.loadIndex < this.gameState.resourceCount) {
				// resourceTable holds pairs: the id at the even index and its mask at the odd one.
				final int entry = this.loadIndex << 1;
				final int resourceId = (int) GameState.resourceTable[entry];
				final long mask = GameState.resourceTable[entry + 1];
				boolean failed = false;
				if ((mask & this.featureFlags) != 0L) {
					// Id 165 is checked before any mask bit, so it always goes to roadImage.
					// After that, bit 0x20 takes precedence over 0x40. A later entry with the same
					// bit overwrites the image loaded earlier.
					if (resourceId == 165) {
						this.roadImage = ResourceLoader.loadImage(resourceId);
						if (this.roadImage != null) {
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
						this.frontBackdrop = ResourceLoader.loadImage(resourceId);
						if (this.frontBackdrop != null) {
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
				// A failed load leaves loadIndex in place, so the same entry is tried again in the
				// next batch.
				if (!failed) {
					++this.loadIndex;
				}
				// Progress maps loadIndex linearly onto 40..50: with 20 resources and loadIndex 10
				// it reads 40 + 100 / 20 = 45.
				loadProgress = 40 + 10 * this.loadIndex / this.gameState.resourceCount;
			}
			this.loadDelay = 64;
		}
		else {
			this.loadDelay -= elapsed;
		}
		// Integer division reaches 50 only when loadIndex equals resourceCount.
		return loadProgress == 50;
	}

	/**
	 * Fills slopeTable with 64 tangent values: table[63 - i] is taken at an angle that starts at
	 * 17157 and moves by i / 64 of the gap to atan2(851968, 65536), so index 0 holds the value for
	 * the largest angle.
	 */
	private void buildSlopeTable() {
		final int step = FixedMath.atan2(851968, 65536) - 17157;
		final int[] table = new int[64];
		for (int i = 0; i < 64; ++i) {
			final int angle = 17157 + i * step / 64;
			table[63 - i] = FixedMath.divide(FixedMath.sin(angle), FixedMath.cos(angle));
		}
		this.slopeTable = table;
	}

	/**
	 * Zeroes shake, score and steering input, calls setPhase(0), disables the player car and hides
	 * the overlay indicators; it needs playerCar and the indicators from load step 10.
	 */
	private void resetRaceState() {
		this.popupPhase = 0;
		GameState.fill(this.shakeOffsets, 0);
		this.shakeTimer = 0;
		this.points = 0;
		this.bonusPoints = 0;
		// viewHeading is restored from carHeading rather than from a fixed value.
		this.viewHeading = this.carHeading;
		this.inputFlags = 0;
		this.setPhase(0);
		this.playerCar.setEnabled(false);
		this.skinOverlay.setVisible(false);
		this.carOverlay.setVisible(false);
		this.secondCarOverlay.setVisible(false);
		this.lightOverlay.setVisible(false);
		this.airborneFlag.setVisible(false);
		this.buttonLabelC.setVisible(false);
	}

	public final void onExitRequest() {
		if (this.exitRequested) {
			return;
		}
		// The game is paused, and the exit state 122 pushed, only from the listed states: closing
		// 122 is what resumes it. exitRequested stops it from being pushed a second time.
		switch (stateManager.state) {
		case 99:
		case 100:
		case 102:
		case 103:
		case 104:
		case 105:
		case 118: {
			this.gameState.setPaused(true);
			this.exitRequested = true;
			stateManager.push(122);
			break;
		}
		}
	}

	/**
	 * Any key marks actionRequested, so the next scene paint runs even under the pause states.
	 * During loading it sends event 1, and in state 117 it restarts music for platformType.
	 */
	public final void handleKeyPress() {
		this.actionRequested = true;
		switch (stateManager.state) {
		case 97: {
			GameState.sendEvent(1, 97);
			break;
		}
		case 117: {
			this.gameState.setMusic(this.platformType);
			break;
		}
		}
	}

	/**
	 * Unloads the same sounds load step 11 loaded; getPlatformType returns the type kept from that
	 * step.
	 */
	public final void releaseResources() {
		this.gameState.getAudio().stop();
		GameState.resetFlags(-4L, 0);
		this.gameState.unloadSound(this.getPlatformType());
		this.gameState.unloadSound(7);
		this.gameState.unloadSound(8);
		this.gameState.unloadSound(9);
		this.gameState.unloadSound(10);
		this.gameState.unloadSound(11);
		gameState.setActive(false);
	}

	/**
	 * During the intro the curve, row offsets and roadside queue are refreshed, but no car moves.
	 */
	private final void updateIntro() {
		curveAhead = sampleCurveAhead();
		buildRowOffsets();
		refreshTiles();
	}

	/**
	 * Unpauses, enables the player and sets musicPending so update starts music once the state
	 * allows it; markUnsafe may then push the mode lesson 117.
	 */
	private final void beginRace() {
		gameState.setPaused(false);
		gameState.setRaceActive(true);
		playerCar.setEnabled(true);
		musicPending = true;
		markUnsafe();
	}

	private final void setCameraSpeed(int speed) {
		playerCar.setCameraSpeed(speed);
	}

	private final void setInputFlags(int inputBits) {
		inputFlags = inputBits;
	}

	/**
	 * Clears the steering bits, the car's controls and brake, and lets steer sound 7 play again.
	 */
	private final void resetInput() {
		inputFlags = 0;
		playerCar.resetControls();
		playerCar.setBraking(false);
		steerSoundPlayed = false;
	}

	/**
	 * Puts every race timer back to its start value; grabCooldown -1 means no grab cooldown and
	 * countdownMs restarts at 4000.
	 */
	private final void resetTimers() {
		primaryTimer = 0;
		hintTimer = 0;
		finishElapsed = 0;
		stepDelay = 0;
		tierBlinkTimer = 0;
		impactTimer = 0;
		pendingEvent = null;
		grabCooldown = -1;
		countdownMs = 4000;
		popupPhase = 0;
		popupTime = 0;
		fastestLap = 0;
	}

	/**
	 * Stops sounds 4 and 5 and ends any screen shake; called on entering the finish states.
	 */
	private final void stopEffects() {
		gameState.stopSound(4);
		gameState.stopSound(5);
		shakeTimer = 0;
		GameState.fill(shakeOffsets, 0);
		layerBack.setVisible(false);
		buttonLabelC.setVisible(false);
	}

	/**
	 * Place 0 is first, as computeTier maps it to the best tier.
	 */
	private final byte currentPosition() {
		return (byte) playerCar.getPlace();
	}

	private final int bestLapTime() {
		return fastestLap;
	}

	private final int checkpointSpeedTotal() {
		return checkpointSpeedSum();
	}

	private final void resetTimeSinceHit() {
		timeSinceHit = 0;
	}

	private final void startSpecialMode() {
	}

	/**
	 * This runs once per frame with the elapsed milliseconds. The stateManager updates first, then
	 * the dialog timer, key shortcuts, the pending music start, the per-state work, and last the
	 * timers.
	 */
	public final void update(int milli) {
		GameState game = this.gameState;
		this.stateManager.update(milli);
		// closeTimer runs down every frame; closeDialog is called once when it expires with
		// closePending set, as onHide leaves it.
		if (closeTimer > 0) {
			closeTimer -= milli;
			if (closeTimer <= 0 && closePending) {
				stateManager.closeDialog();
				closePending = false;
			}
		}
		// During the race, held key 4 sends the game to state 103 and key 5 to 104, or 105 in mode
		// 4.
		if (this.stateManager.state == 102 || this.stateManager.state == 118) {
			if (game.isKeyHeld(4)) {
				this.stateManager.setState(103);
			} else if (game.isKeyHeld(5)) {
				this.stateManager.setState(gameMode == 4 ? 105 : 104);
			}
		}
		// The pending music start waits until the stateManager reaches one of the listed states; in any
		// other state the flag stays set and is retried next frame.
		if (musicPending) {
			switch (this.stateManager.state) {
				case 99:
				case 102:
				case 103:
				case 104:
				case 105:
				case 118:
					this.gameState.playMusic(getPlatformType());
					musicPending = false;
					exitRequested = false;
					break;
				default:
					break;
			}
		}
		switch (this.stateManager.state) {
			case 97:
				// Steps run only while loadProgress is below 100 and the stateManager is idle, and each one
				// is preceded by a garbage collection.
				if (loadProgress < 100) {
					if (!this.stateManager.isBusy()) {
						collectGarbage();
						// Loading runs one step per frame; loadProgress is the progress in percent
						switch (loadStep) {
							case 0:
								// Step 0 only creates the message text; the heavy track read is
								// step 2.
								messageText = environment.newText();
								loadProgress = 3;
								loadStep++;
								break;
							case 1:
								loadProgress = 10;
								loadStep++;
								break;
							case 2:
								try {
									short trackId = game.getTrackId();
									ResourceLoader loader = game.getLoader();
									raceTrack.reset();
									InputStream stream = loader.open(trackId);
									DataInputStream in = new DataInputStream(stream);
									int[] vector = scratchA;
									int[][] box = cornerTable;
									// The track file starts with the section count, then per
									// section: x, z, angle, flags, tile index, height offset and
									// decoration flags.
									trackSectionCount = in.readByte();
									segmentOffsets = new int[trackSectionCount];
									decorationFlags = new short[trackSectionCount];
									segmentTextureIds = new int[trackSectionCount];
									// A reversed track (direction 1) flips the sign of every point
									// height; a mirrored track also negates x.
									boolean flipped = game.getTrackDirection(game.getTrackSlot()) == 1;
									boolean mirroredTrack = game.getMirrorFlag(game.getTrackSlot()) == 1;
									segmentBounds = new Segment[trackSectionCount];
									// Each section's transform is a translation to (x, z), an x
									// mirror when flag bit 0 is set, then the rotation by angle <<
									// 16.
									Clock matrix = modelTransform;
									for (int seg = 0; seg < trackSectionCount; seg++) {
										int x = in.readInt();
										int z = in.readInt();
										short angle = in.readShort();
										byte flags = in.readByte();
										boolean mirrored = (flags & 1) != 0;
										// The stored index goes through Lookup.values to get the
										// tile id.
										short tile = Lookup.values[in.readShort()];
										segmentTextureIds[seg] = tile;
										matrix.reset();
										GameState.translate(matrix, x, z);
										if (mirrored) {
											GameState.scale(matrix, -65536, 65536, 65536);
										}
										GameState.rotate(matrix, -(angle << 16), 65536);
										segmentOffsets[seg] = in.readInt();
										decorationFlags[seg] = in.readShort();
										int[][] tiles = game.getTiles(tile);
										// Each tile point becomes a track point in world space
										// with its height. The three sign flips combine, so a
										// mirrored tile on a mirrored, forward track keeps its
										// original height sign.
										for (int t = 0; t < tiles.length; t++) {
											System.arraycopy(tiles[t], 0, vector, 0, 3);
											// w = 1.0 so the translation applies to the point.
											vector[3] = 65536;
											GameState.multiply(matrix, vector);
											int height = tiles[t][3];
											if (mirrored) {
												height = -height;
											}
											if (mirroredTrack) {
												vector[0] = -vector[0];
												height = -height;
											}
											if (flipped) {
												height = -height;
											}
											raceTrack.addPoint(vector[0], vector[1], vector[2], height, flags, seg);
										}
										// Transform the four corners of the tile to get the segment's bounds
										int[] tileCorners = game.getCorners(tile);
										box[0][0] = tileCorners[0];
										box[0][1] = 0;
										box[0][2] = tileCorners[1];
										box[0][3] = 65536;
										box[1][0] = tileCorners[0];
										box[1][1] = 0;
										box[1][2] = tileCorners[3];
										box[1][3] = 65536;
										box[2][0] = tileCorners[2];
										box[2][1] = 0;
										box[2][2] = tileCorners[1];
										box[2][3] = 65536;
										box[3][0] = tileCorners[2];
										box[3][1] = 0;
										box[3][2] = tileCorners[3];
										box[3][3] = 65536;
										GameState.multiply(matrix, box[0]);
										GameState.multiply(matrix, box[1]);
										GameState.multiply(matrix, box[2]);
										GameState.multiply(matrix, box[3]);
										if (mirroredTrack) {
											box[0][0] = -box[0][0];
											box[1][0] = -box[1][0];
											box[2][0] = -box[2][0];
											box[3][0] = -box[3][0];
										}
										segmentBounds[seg] = new Segment();
										int minX = Math.min(Math.min(box[0][0], box[1][0]),
												Math.min(box[2][0], box[3][0]));
										int minZ = Math.min(Math.min(box[0][2], box[1][2]),
												Math.min(box[2][2], box[3][2]));
										int maxX = Math.max(Math.max(box[0][0], box[1][0]),
												Math.max(box[2][0], box[3][0]));
										int maxZ = Math.max(Math.max(box[0][2], box[1][2]),
												Math.max(box[2][2], box[3][2]));
										Segment bounds = segmentBounds[seg];
										bounds.minX = minX;
										bounds.minZ = minZ;
										bounds.maxX = maxX;
										bounds.maxZ = maxZ;
									}
									collectGarbage();
									// build gets whether the track is closed (trackFlags bit 1
									// clear) and the reverse flag; afterwards segmentCount gives
									// the number of track points.
									raceTrack.build((trackFlags & 2) == 0, flipped);
									int pointCount = raceTrack.segmentCount();
									rowOffsets = new int[pointCount];
									int segment = -1;
									int nextSegment = -1;
									int pointsInSegment = 0;
									int pointIndex = 0;
									// Interpolate the distance of each point between its segment and the next one
									for (int p = 0; p < pointCount; p++) {
										if (segment != raceTrack.segmentOf(p)) {
											segment = raceTrack.segmentOf(p);
											nextSegment = (segment + 1) % trackSectionCount;
											pointIndex = 0;
											pointsInSegment = 0;
											int k = p;
											while (k < pointCount && segment == raceTrack.segmentOf(k)) {
												k++;
												pointsInSegment++;
											}
										}
										// Each point of a section takes an equal share of the
										// offset change to the next section: offsets 0 and 10.0
										// over 4 points give 0, 2.5, 5.0 and 7.5. The last section
										// blends toward section 0.
										int step = FixedMath.divide(segmentOffsets[nextSegment] - segmentOffsets[segment],
												pointsInSegment << 16);
										rowOffsets[p] = segmentOffsets[segment] + step * pointIndex;
										pointIndex++;
									}
									// Then come the object records: x, z and a kind index per
									// record.
									short regionCount = in.readShort();
									int[] point = scratchA;
									int[] xs = new int[regionCount];
									int[] zs = new int[regionCount];
									byte[] types = new byte[regionCount];
									short[] recordRegions = new short[regionCount];
									boolean[] visited = new boolean[regionCount];
									for (int i = 0; i < regionCount; i++) {
										int x = in.readInt();
										int z = in.readInt();
										types[i] = (byte) Lookup.values[in.readShort()];
										// On a mirrored track x is negated and the side pairs
										// 11/12 and 13/14 swap; a reversed track swaps 13/14
										// again, so both together leave 13/14 as read.
										if (mirroredTrack) {
											x = -x;
											if (types[i] == 11) {
												types[i] = 12;
											} else if (types[i] == 12) {
												types[i] = 11;
											}
											if (types[i] == 13) {
												types[i] = 14;
											} else if (types[i] == 14) {
												types[i] = 13;
											}
										}
										if (flipped) {
											if (types[i] == 13) {
												types[i] = 14;
											} else if (types[i] == 14) {
												types[i] = 13;
											}
										}
										byte region;
										// A record that falls in no section's box keeps section 0,
										// position 0 and lateral 0 from the fresh arrays.
										if ((region = findRegion(x, z, -1)) != -1) {
											recordRegions[i] = region;
											// project turns world x/z into track coordinates:
											// point[0] is the lateral offset and point[1] the
											// distance along the track.
											raceTrack.project(point, x, z, region, flipped);
											xs[i] = point[0];
											zs[i] = point[1];
											// Side objects 11 and 12 get their lateral negated
											// once more on mirrored tracks.
											if (mirroredTrack && (types[i] == 11 || types[i] == 12)) {
												xs[i] = -xs[i];
											}
											visited[i] = false;
										}
									}
									objectLaterals = xs;
									objectPositions = zs;
									objectSegments = recordRegions;
									objectKinds = types;
									objectSpawned = visited;
									int start = 0;
									int finish = raceTrack.getLength();
									// With flag bit 2 the start and finish come from the regions
									// of type 18 and 19. Otherwise the race spans the whole track
									// length.
									if ((trackFlags & 2) != 0) {
										int startIndex = GameState.indexOf(18, objectKinds);
										start = objectPositions[startIndex];
										int finishIndex = GameState.indexOf(19, objectKinds);
										finish = objectPositions[finishIndex];
										raceLaps = 1;
									}
									// The lap text and lap rows count to the race's laps.
									lapLimit = raceLaps;
									startPosition = start;
									finishDistance = finish;
									int checkpoints;
									// In mode 3 the indices of all kind-21 records become
									// checkpoints, in record order, with matching speed and log
									// arrays.
									if (gameMode == 3 && (checkpoints = GameState.count(21, objectKinds)) >= 0) {
										checkpointRegions = new int[checkpoints];
										int index = -1;
										for (int i = 0; i < checkpoints; i++) {
											index = GameState.indexOf(21, objectKinds, index + 1);
											checkpointRegions[i] = index;
										}
										checkpointSpeeds = new int[checkpoints];
										checkpointLog = new int[checkpoints];
									}
									// bonusStage must be final before loadFeatures runs below,
									// since it decides whether resource mask 8 is added.
									bonusStage = 0;
									for (int i = 0; i < objectKinds.length; i++) {
										if (objectKinds[i] == 4 || objectKinds[i] == 5) {
											bonusStage++;
										}
									}
									bonusStage += this.gameState.countA();
									bonusStage += this.gameState.countB();
									bonusStage += this.gameState.countC();
									bonusStage += this.gameState.countD();
								} catch (IOException e) {}
								loadTables();
								// loadTables must run first so scaleTable is filled. farScale is
								// entry 0 over entry 63 in 16.16, and scaleStep spreads the
								// remaining (1.0 - ratio) over 63 steps (4128768 is 63 << 16).
								// Entries 32 and 64 give a ratio of 32768 and a step of about 520.
								farScale = FixedMath.divide(scaleTable[0] << 16, scaleTable[63] << 16);
								scaleStep = FixedMath.divide(65536 - farScale, 4128768);
								// Row and piece arrays are sized for 64 rows and 16 pieces.
								rowShifts = new int[64];
								pieceLengths = new int[16];
								pieceSlopes = new int[16];
								pieceHeights = new int[16];
								pieceRows = new int[16];
								buildSlopeTable();
								loadFeatures();
								loadProgress = 35;
								loadStep++;
								break;
							case 3:
								loadProgress = 40;
								loadStep++;
								break;
							case 4:
								// This step repeats every frame until loadNextResources reports done;
								// loadProgress stays at 40 meanwhile.
								if (loadNextResources(milli)) {
									// Load step 4 is the only step that can take several frames.
									messageTimer = Integer.MAX_VALUE;
									loadStep++;
								}
								break;
							// Step 5 falls through into step 6, so both finish in the same frame
							// and loadProgress goes straight to 75.
							case 5:
								this.gameState.loadAndPlaySound(4);
								loadProgress = 60;
								loadStep++;
								// falls through
							case 6:
								fadeTarget = 1;
								loadProgress = 75;
								loadStep++;
								break;
							case 7:
								loadProgress = 80;
								loadStep++;
								break;
							case 8:
								loadProgress = 85;
								loadStep++;
								break;
							case 9:
								loadProgress = 88;
								loadStep++;
								break;
							case 10:
								{
									GameState current = this.gameState;
									// Table 8 is used for the pursuit game; otherwise the selected car
									// picks the car and wheel frame ids and the two spin animations.
									int table = current.isPursuit() ? 8 : current.getSelectedCar();
									carFrameIds = current.getParts(table);
									wheelFrameIds = current.getWheels(table);
									spinAnimA = current.getFirstSpinAnim(table);
									spinAnimB = current.getSecondSpinAnim(table);
									layerBack = new Indicator();
									layerBack.load(215, 16);
									layerBack.setVisible(false);
									carBodySprite = new Indicator();
									carBodySprite.load(carFrameIds[4], 20);
									wheelOverlay = new Indicator();
									wheelOverlay.load(wheelFrameIds[4], 20);
									// skinOverlay is always non-null after this step; it is loaded
									// and hidden only when the car has an overlay skin.
									if (game.getOverlaySkin() > 0) {
										skinOverlay = new Indicator();
										skinOverlay.load(272, 20);
										skinOverlay.setVisible(false);
									} else {
										skinOverlay = new Indicator();
									}
									carOverlay = new Indicator();
									carOverlay.load(214, 4);
									carOverlay.setVisible(false);
									secondCarOverlay = new Indicator();
									secondCarOverlay.load(287, 4);
									secondCarOverlay.setVisible(false);
									lightOverlay = new Indicator();
									lightOverlay.load(288, 4);
									lightOverlay.setVisible(false);
									airborneFlag = new Indicator();
									// airborneFlag, startAnim, bottomBar and markerAnim start
									// empty; bottomBar and markerAnim load themselves the first
									// time they are painted.
									buttonLabelC = new Indicator();
									buttonLabelC.load(289, 4);
									buttonLabelC.setVisible(false);
									startAnim = new Indicator();
									bottomBar = new Indicator();
									markerAnim = new Indicator();
									// buildMiniMap needs raceTrack, startPosition and
									// finishDistance from step 2 and the car pool from the
									// constructor.
									buildMiniMap();
									loadProgress = 90;
									loadStep++;
									break;
								}
							case 11:
								{
									// These sounds are the ones releaseResources unloads.
									this.gameState.loadSound(getPlatformType());
									this.gameState.loadSound(7);
									this.gameState.loadSound(8);
									this.gameState.loadSound(9);
									this.gameState.loadSound(10);
									this.gameState.loadSound(11);
									loadProgress = 93;
									loadStep++;
									break;
								}
							case 12:
								loadProgress = 99;
								loadStep++;
								break;
							// Step 13 leaves loadStep as is. loadProgress 100 fails the outer check, so
							// no further step runs.
							case 13:
								loadProgress = 100;
								advanceState();
								break;
							default:
								// Any step number outside 0..13 restarts loading from scratch.
								loadStep = 0;
								loadProgress = 0;
								break;
						}
						new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
					}
				}
				// The scene updates every frame in state 97, even on frames where no load step
				// ran.
				scene.update(milli);
				break;
			// State 98 passes straight on to the intro.
			case 98:
				this.stateManager.setState(99);
				break;
			case 99:
				{
					// The intro lasts 3000 ms, and cameraY is recomputed each frame so the horizon
					// follows the track.
					introDuration = 3000;
					cameraY = findTrackOffset();
					introElapsed += milli;
					if (introElapsed < introDuration) {
						// The interpolated share of the intro time is multiplied by 52.0, and
						// paintItem uses the result for the height of the single intro road piece.
						introProgress = FixedMath.multiply(FixedMath.interpolate(0, introDuration, introElapsed), 3407872);
					} else {
						advanceState();
					}
					updateIntro();
					break;
				}
			case 100:
				updateFrame(milli);
				break;
			case 102:
			case 118:
				// Mode 7 runs the tutorial: each step waits for its condition, then moves on
				if (gameMode == 7) {
					if (tutorialStep != 0) {
						updateFrame(milli);
					}
					Car car = this.playerCar;
					// stepDelay counts down while not negative and may end slightly below zero.
					// Steps waiting on stepDelay < 0 need it to have crossed zero; steps waiting
					// on <= 0 also accept exactly 0.
					if (stepDelay >= 0) {
						stepDelay -= milli;
					}
					// On the first tutorial frame the pursuit path starts at step 24 and the
					// racing path at step 1.
					if (gameMode == 7 && tutorialStep == 0) {
						setPhase(this.gameState.isPursuit() ? 24 : 1);
					}
					switch (tutorialStep) {
						case 1:
							// Step 1 waits for a speed of 6.25 (409600).
							if (car.speed() >= 409600) {
								setPhase(3);
							}
							break;
						case 2:
							if (stepDelay <= 0) {
								setPhase(3);
							}
							break;
						case 3:
							// Step 3 waits for the car to be slowing below 3.75 (245760).
							if (car.isSlowing() && car.speed() < 245760) {
								setPhase(4);
							}
							break;
						case 4:
							if (stepDelay <= 0) {
								setPhase(5);
							}
							break;
						case 5:
							if (ended && stepDelay < 0) {
								setPhase(6);
							}
							break;
						case 6:
							if (stepDelay <= 0) {
								setPhase(7);
							}
							break;
						case 7:
							// Step 7 spawned three tokens; the step ends once removeToken has
							// brought activeTokens back to 0.
							if (activeTokens == 0) {
								setPhase(8);
							}
							break;
						case 8:
							if (stepDelay <= 0) {
								setPhase(11);
							}
							break;
						case 9:
							if (ended && stepDelay < 0) {
								setPhase(10);
							}
							break;
						case 10:
							if (stepDelay <= 0) {
								setPhase(11);
							}
							break;
						case 11:
							if (ended && stepDelay < 0) {
								setPhase(12);
							}
							break;
						case 12:
							if (stepDelay <= 0) {
								setPhase(13);
							}
							break;
						case 13:
							// Step 13 waits until nothing remains or boostGauge is exactly 6553600
							// (100.0 in 16.16).
							if (boostBudget > 0 && boostGauge != 6553600) {
								break;
							}
							setPhase(14);
							break;
						case 14:
							// Step 14 waits until the car spawned for it is less than 9.0 ahead.
							if (currentTarget.getRelativePosition() < 589824) {
								setPhase(15);
							}
							break;
						case 15:
							if (chaserCount > 0) {
								setPhase(16);
							}
							break;
						case 16:
							if (stepDelay <= 0) {
								setPhase(17);
							}
							break;
						case 17:
							if (stepDelay < 0) {
								setPhase(18);
							}
							break;
						case 18:
							if (stepDelay <= 0) {
								setPhase(19);
							}
							break;
						case 19:
							if (stepDelay < 0) {
								setPhase(20);
							}
							break;
						case 20:
							if (stepDelay <= 0) {
								setPhase(21);
							}
							break;
						case 21:
							// Step 21 waits until the player is within 5.0 of goalPosition, which
							// setPhase placed 10.0 past the obstacle pair it spawned.
							if (Math.abs(goalPosition - playerCar.getPosition()) <= 327680) {
								setPhase(22);
							}
							break;
						case 22:
							if (stepDelay <= 0) {
								setPhase(23);
							}
							break;
						case 23:
							// The last step of each path finishes only while the stateManager is in
							// state 102 or 118. The special path also marks the tutorial done.
							if (stateManager.state != 102 && stateManager.state != 118) {
								break;
							}
							finishRace();
							break;
						case 24:
							if (stepDelay < 0) {
								setPhase(25);
							}
							break;
						case 25:
							if (stepDelay <= 0) {
								setPhase(26);
							}
							break;
						case 26:
							// Step 26 waits until the piece is within 8.0, step 28 until it is
							// within about 1.33.
							if (Math.abs(currentEntry.getRelativePosition()) < 524288) {
								setPhase(28);
							}
							break;
						case 28:
							if (Math.abs(currentEntry.getRelativePosition()) < 87381) {
								setPhase(30);
							}
							break;
						case 30:
							// Step 30 waits for the chase meter to pass 20.0.
							if (chaseMeter > 1310720) {
								setPhase(31);
							}
							break;
						case 31:
							// Step 31 waits for the piece to lead by 2.0 or more.
							if (currentEntry.getRelativePosition() >= 131072) {
								setPhase(32);
							}
							break;
						case 32:
							if (ended && stepDelay < 0) {
								setPhase(33);
							}
							break;
						case 33:
							if (stepDelay <= 0) {
								setPhase(34);
							}
							break;
						case 34:
							if (ended && stepDelay < 0) {
								setPhase(35);
							}
							break;
						case 35:
							if (stepDelay <= 0) {
								setPhase(36);
							}
							break;
						case 36:
							if (ended && stepDelay < 0) {
								setPhase(37);
							}
							break;
						case 37:
							if (stepDelay <= 0) {
								setPhase(38);
							}
							break;
						case 38:
							if (stateManager.state != 102 && stateManager.state != 118) {
								break;
							}
							finishRace();
							GameState.markTutorialDone();
							break;
						default:
							break;
					}
					// In mode 7 this break skips the updateFrame call below; updateFrame already
					// ran above once tutorialStep was non-zero.
					break;
				}
				updateFrame(milli);
				break;
			case 103:
			case 104:
			case 105:
				{
					finishElapsed += milli;
					if (finishElapsed < 4000) {
						// For 4000 ms after the finish the car keeps steering, the cars and
						// effects still update, and carFrame comes from the elapsed time.
						carFrame = zoneOf(finishElapsed << 6);
						if (gameMode == 4 && stateManager.state == 103) {
							// The car steers left in mode 4 state 103 and right in every other
							// case.
							playerCar.steerLeft(1024);
						} else {
							playerCar.steerRight(1024);
						}
						updateSprites(milli);
						updateEffects(milli);
						// The flag is cleared on every frame under 4000 ms, so advanceState runs
						// once when the time runs out.
						finishAdvanced = false;
						break;
					}
					if (!finishAdvanced) {
						finishAdvanced = true;
						advanceState();
					}
					break;
				}
			case 113:
				if (!this.stateManager.isBusy()) {
					// Waits for the save to report: -5 and -1 open the dialog state 114 with
					// labelText and titleText, 2 returns to returnState, and any other status is
					// polled again next frame.
					switch (GameUtil.saveStatus()) {
						case -5:
							labelText = environment.newText(environment.text(131).toString());
							titleText = environment.newText(environment.text(116).toString());
							stateManager.changeState(114);
							break;
						case -1:
							// A negative labelTextId defaults to 126 here and to 129 for the send
							// dialog below.
							if (labelTextId < 0) {
								labelTextId = 126;
							}
							labelText = environment.newText(environment.text(labelTextId).toString());
							titleText = environment.newText(environment.text(116).toString());
							stateManager.changeState(114);
							break;
						case 2:
							stateManager.changeState(returnState);
							break;
						default:
							break;
					}
				}
				break;
			case 115:
				if (!this.stateManager.isBusy()) {
					switch (Prefs.sendStatus()) {
						case -1:
							if (labelTextId < 0) {
								labelTextId = 129;
							}
							labelText = environment.newText(environment.text(labelTextId).toString());
							titleText = environment.newText(environment.text(116).toString());
							stateManager.changeState(116);
							break;
						case 4:
							stateManager.changeState(returnState);
							break;
						default:
							break;
					}
				}
				break;
			case 120:
				// State 120 resets the game and shows screen 0 with code 6.
				game.reset();
				this.stateManager.showScreen(0, 6);
				break;
			default:
				scene.setActive(true);
				break;
		}
		// updateState runs in every state, after the per-state work.
		updateState(milli);
		if (!isPaused()) {
			if (wasPaused) {
				wasPaused = false;
			}
			// unpausedTime and timeSinceHit count only unpaused time.
			unpausedTime += milli;
			timeSinceHit += milli;
			// tierBlinkTimer stops at its first negative value.
			if (tierBlinkTimer >= 0) {
				tierBlinkTimer -= milli;
			}
			// These two countdowns are clamped at 0. bossState and meterShowTimer may end slightly
			// below zero.
			if (hintTimer > 0) {
				hintTimer -= milli;
				if (hintTimer < 0) {
					hintTimer = 0;
				}
			}
			if (primaryTimer > 0) {
				primaryTimer -= milli;
				if (primaryTimer < 0) {
					primaryTimer = 0;
				}
			}
			if (bossState > 0) {
				bossState -= milli;
			}
			// meterBlinkPhase climbs by the frame time until it passes 300 and then drops by 600,
			// cycling roughly between -300 and 300. At 310 it becomes -290.
			if (meterBlinkPhase > 300) {
				meterBlinkPhase -= 600;
			} else {
				meterBlinkPhase += milli;
			}
			if (meterShowTimer > 0) {
				meterShowTimer -= milli;
			}
			return;
		}
		// wasPaused is set on the first paused frame and cleared on the first unpaused one.
		if (!wasPaused) {
			wasPaused = true;
		}
	}

	private void setChaseMeter(int amount) {
		//limit the meter to a maximum
		chaseMeter = Math.min(amount, METER_MAX);
		//and to the same limit below zero
		chaseMeter = Math.max(chaseMeter, -METER_MAX);
		//set the timer
		meterShowTimer = METER_TIME;
	}

	/**
	 * One race frame in this order: start sequence, direction time, mode-6 piece spawns, traffic
	 * and token spawns, cars, backdrop scroll, road geometry, effects, shake, roadside queue and
	 * impact timer.
	 */
	private void updateFrame(int dt) {
		//the start sequence
		if (sequenceMode != -1)
		{
			switch (sequenceMode)
			{
				//fade in
				case MODE_FADE_IN:
					alpha += dt;
					if (alpha > TIME_FADEIN) {
						alpha = TIME_FADEIN;
						sequenceMode = MODE_EFFECT;
					}
					break;
				case MODE_EFFECT:
					if (startAnim.isActive()) {
						startAnim.advance(dt);
						break;
					}
					sequenceMode = MODE_FADE_OUT;
					// State 102 is one of the two states that let the traffic, token and sprite
					// updates run.
					stateManager.setState(102);
					break;
				case MODE_FADE_OUT:
					//fade out
					alpha -= dt;
					if (alpha < 0) {
						alpha = 0;
						sequenceMode = -1;
					}
					break;
				default:
					break;
			}
			// The rest of the frame runs only while fading out, including the frame on which the
			// effect ends; the frame on which the fade-out finishes returns here as well.
			if (sequenceMode != MODE_FADE_OUT) return;
		}
		// shiftTimer only counts down here.
		if (shiftTimer > 0) {
			shiftTimer -= dt;
		}
		// directionTime holds the time spent in the current direction, positive for direction 0 and
		// negative otherwise, reset to 0 when it flips.
		if (playerCar.direction() == 0) {
			if (directionTime < 0) {
				directionTime = 0;
			}
			directionTime += dt;
		} else {
			if (directionTime > 0) {
				directionTime = 0;
			}
			directionTime -= dt;
		}
		// Everything below, including the sprite, background and shake updates, is skipped unless
		// the state is 102 or 118.
		if (stateManager.state != 102 && stateManager.state != 118) {
			return;
		}
		if (gameMode == 6) {
			// racerCount counts the racers: 1 is the player alone, with no target on the road.
			if (racerCount == 1) {
				if (nextGrabDelay > 0) {
					nextGrabDelay -= dt;
				} else {
					Car player = playerCar;
					int position = player.getPosition();
					// While nextGrabDelay is not positive, a piece is spawned on every call, 10.0 to
					// 40.0 ahead of the player.
					spawnWeightedPiece(player.getTrack().wrap(position + gameState.randomInt(655360, 2621440)));
				}
			}
		}
		if (gameMode != 7)
		{
			//update the traffic
			int timePassed = (dt << 6);
			GameState state2 = gameState;
			Car player = playerCar;
			int position = player.getPosition();
			int speed = player.speed();
			int travelled = FixedMath.multiply(speed, timePassed);
			RandomGenerator track = player.getTrack();
			// Spawns are placed 10.0 ahead of the player, and nothing spawns while the segment
			// there carries flag bit 2.
			int adjustedPos = track.wrap(position + 655360);
			int segmentFlags = track.flags(track.segmentAt(adjustedPos));
			boolean normalSpeed = (!spawnAreaOccupied)
					&& ((segmentFlags & 2) == 0);
			//reduce the timers
			trafficCountdown -= travelled;
			//add traffic
			if ((normalSpeed) && (speed > 409600) && (!state2.isPaused())) {
				int trafficCount = carsBehind + carsAhead;
				int trafficLimit = state2.maxBehind() + state2.maxAhead();
				//share of the cars that are behind the player
				int relation = trafficCount > 0 ? (carsBehind << 16) / trafficCount : 0;
				boolean updated = false;
				// Without a spawn trafficCountdown stays at or below zero, so a spawn is tried
				// again on the next update.
				if (trafficCountdown <= 0) {
					// Only the low 16 bits of chaserCount are tested, read as a signed value.
					if ((trafficCount < trafficLimit) && ((short) chaserCount > 0)) {
						// Six in ten attempts with chasers place an obstacle pair; the rest add a
						// car ahead, or behind, where there is room.
						if (state2.randomPercent() < 60) {
							// With chaseMeter 0 both sides are about equally likely; the closer chaseMeter
							// gets to METER_MAX, the likelier left becomes.
							int meterValue = chaseMeter;
							//choose the side at random, weighted by the current shake
							boolean left = state2.randomInt(-METER_MAX, METER_MAX) < meterValue;
							int obj = 23;
							// Kind 24 needs difficulty 7 or more and a chaseMeter above 1638400 (25.0),
							// and gets likelier as chaseMeter nears METER_MAX.
							if ((state2.currentLevel() >= 7) && (meterValue > 1638400)) {
								obj = state2.randomInt(1638400, METER_MAX) < meterValue ? 24 : 23;
							}
							spawnLinkedPair(adjustedPos, obj, left);
							updated = true;
						} else if (carsAhead < state2.maxAhead()) {
							spawnKindFive(adjustedPos);
							updated = true;
						} else if (carsBehind < state2.maxBehind()) {
							spawnKindFour(adjustedPos);
							updated = true;
						}
					} else if ((carsBehind < state2.maxBehind())
							&& (relation <= 65536 - specialEventShare)) {
						//release a sprite behind the player
						if ((kind6Delay < 2000) || (kind6Distance < 393216)) {
							// Without chasers, a car behind is added only while the behind share
							// is at most 1.0 minus specialEventShare and a kind 6 token timer is
							// near its end, under 2000 ms or 6.0 of travel.
							spawnKindFour(adjustedPos);
							updated = true;
						}
					} else if (carsAhead < state2.maxAhead()) {
						spawnKindFive(adjustedPos);
						updated = true;
					}
					//a car was added, restart the timers
					if (updated) {
						// kind6Delay and kind6Distance are also the kind 6 token timers, so a traffic
						// spawn restarts them as well.
						kind6Delay = randomSpawnDelay();
						kind6Distance = randomScaled(786432, 5324800);
						// trafficCountdown restarts between minGap and maxGap, which state 101 set
						// from the race length.
						trafficCountdown = randomBetween(minGap, maxGap);
						sortDrawOrder();
					}
				}
			}

			//spawn the fuel and bonus tokens
			int tokenTime = (dt << 6);
			GameState tokenState = gameState;
			Car tokenPlayer = playerCar;
			// Tokens only spawn while bit 0 of tokenBlockBits is clear.
			boolean tokensBlocked = (tokenBlockBits & 1) != 0;
			int tokenPosition = tokenPlayer.getPosition();
			int tokenSpeed = tokenPlayer.speed();
			int tokenTravelled = FixedMath.multiply(tokenSpeed, tokenTime);
			RandomGenerator tokenTrack = tokenPlayer.getTrack();
			int tokenIndex = tokenTrack.wrap(tokenPosition + 655360);
			int tokenFlags = tokenTrack.flags(tokenTrack.segmentAt(tokenIndex));
			boolean tokenNormal = (!spawnAreaOccupied)
					&& ((tokenFlags & 2) == 0);
			if ((!tokensBlocked) && (tokenNormal)) {
				//at slow speed the timers count time instead of distance
				if (tokenSpeed < 163840) {
					kind7Delay -= dt;
				} else {
					kind7Distance -= tokenTravelled;
				}
				if ((kind7Delay <= 0) || (kind7Distance <= 0)) {
					// Kind 7 tokens go on the left, lateral -1.1 to -0.3; kind 6 tokens below go
					// on the right, 1.1 down to 0.3.
					spawnSprite(7, -1, tokenIndex, -72089 + tokenState.randomInt(0, 52428));
					kind7Delay = randomSpawnDelay();
					kind7Distance = randomScaled(786432, 5324800);
				}
				// Kind 6 tokens need a speed above 6.25.
				if (tokenSpeed > 409600) {
					if (tokenSpeed < 163840) {
						kind6Delay -= dt;
					} else {
						kind6Distance -= tokenTravelled;
					}
					if ((kind6Delay <= 0) || (kind6Distance <= 0)) {
						spawnSprite(6, -1, tokenIndex, 72089 - tokenState.randomInt(0, 52428));
						kind6Delay = randomSpawnDelay();
						kind6Distance = randomScaled(786432, 5324800);
					}
				}
				// The draw order is re-sorted on every frame that tokens are allowed, whether or
				// not one spawned.
				sortDrawOrder();
			}
		}
		//update the sprites
		updateSprites(dt);
		//scroll the background if the player is moving
		int timeStep2 = FixedMath.multiply(dt << 16, 65);
		// This scroll still uses curveAhead from the previous update; it is resampled right
		// after.
		if ((curveAhead != 0) && (playerCar.speed() > 0)) {
			// The step is curveAhead << 12 times the speed ratio times the time step, so sharper
			// curves and higher speeds scroll the backdrop faster and the sign of curveAhead picks
			// the direction.
			scrollBackground(FixedMath.multiply(
					FixedMath.multiply(curveAhead << 12, playerCar.speedRatio()),
					timeStep2));
		}
		curveAhead = sampleCurveAhead();
		buildRowOffsets();
		// The row offsets and cameraY follow the player's new position before the effects and
		// tiles.
		cameraY = findTrackOffset();
		updateEffects(dt);
		int timePassed = dt << 6;
		//apply the shake
		if (shakeTimer > 0) {
			shakeTimer -= timePassed;
			shakeTimer = Math.max(0, shakeTimer);
			//the shake amplitude
			int amp = FixedMath.interpolate(0, SHAKE_AMP, shakeTimer);
			for (int index = 0; index < 3; index++) {
				// amp is at most 32768, and 32768 >> 13 is 4, so each offset lies within -4..4,
				// scaled by the remaining shakeTimer.
				shakeOffsets[index] = gameState.randomInt(-amp >> 13, amp >> 13);
			}
		}
		refreshTiles();
		if (impactTimer > 0)
		{
			// When the timer runs out, pendingEvent is dropped and impactY goes back to 1.
			impactTimer -= dt;
			if (impactTimer < 0) {
				pendingEvent = null;
				impactTimer = 0;
				impactY = 1;
			}
		}
	}

	/**
	 * cameraSegment is the player's own segment even when the camera point 0.8 behind lies in the
	 * previous one.
	 */
	private void resetCamera() {
		RandomGenerator track = raceTrack;
		cameraPos = playerCar.getPosition() - 52428;
		if (cameraPos < 0)
			cameraPos += track.getLength();
		cameraSegment = playerCar.segmentIndex();
	}

	/**
	 * Both offsets are 16.16 pixels kept within [0, image width) by adding or subtracting whole
	 * widths.
	 */
	private void scrollBackground(int dt) {
		backdropScroll += dt;
		int widthBack = background.getWidth() << 16;
		while (backdropScroll < 0) {
			backdropScroll += widthBack;
		}
		while (backdropScroll >= widthBack) {
			backdropScroll -= widthBack;
		}
		//the sky scrolls 1.25 times as fast
		frontBackdropScroll += FixedMath.multiply(dt, SKY_SPEED);
		int widthSky = frontBackdrop.getWidth() << 16;
		while (frontBackdropScroll < 0) {
			frontBackdropScroll += widthSky;
		}
		while (frontBackdropScroll >= widthSky) {
			frontBackdropScroll -= widthSky;
		}
	}

	/**
	 * Fills the first 64 entries of rowShifts, so it needs at least 64 of them, and scaleTable
	 * needs at least 33.
	 */
	private void buildRowOffsets() {
		int rowPos = curveAhead;
		// mod is the player's lateral offset times half of scaleTable[32] times 0.8, rounded to
		// whole pixels; paintItem computes the same value as curveBias.
		int mod = FixedMath.multiply(FixedMath.multiply(playerCar.lateral(),
				scaleTable[32] << 15) + 32768, 52428) >> 16;
		int i;
		int index;
		int offset = viewCenterX * mod;
		i = 0;
		//loop over all slices of the ground
		for (index = 0; index < 64; index++) {
			//for rows with higher depth the offset is smaller
			int extra = 0;
			if (mod != 0) {
				// extra is largest at row 0 and shrinks toward row 63: row 0 gets 64 parts of the
				// offset, row 63 one part.
				extra = FixedMath.multiply((64 - index) * offset, baseLimit) >> 16;
			}
			rowShifts[i] = (rowPos >> 4) + extra;
			//calculate the next row
			rowPos = (rowPos >> 1) + (rowPos >> 2) + (rowPos >> 3);
			i += 1;
		}
	}

	/**
	 * Sums weightAt over the 10.0 (655360) of track ahead of cameraPos, each weight times the
	 * length covered >> 11, so a full 10.0 counts as 320.
	 */
	private int sampleCurveAhead() {
		int slope = 0;
		RandomGenerator track = raceTrack;
		int distance = 0;
		int segmentPos = cameraPos;
		int index = cameraSegment;
		int total = track.lastIndex();
		int left = 655360;

		// distance is what is left of the camera's segment; when the next segment start lies
		// behind cameraPos across the lap wrap, the track length is added.
		distance = track.segmentStart(index + 1) - segmentPos;
		if (distance < 0) {
			distance += track.getLength();
		}
		//sum the weights of the segments ahead, each by the length covered
		while (distance < left)
		{
			distance = track.segmentStart(index + 1) - segmentPos;
			if (distance < 0) {
				distance += track.getLength();
			}
			int curve = track.weightAt(index);
			// The loop only runs while a whole segment fits in what is left, so left stays
			// positive and the final partial segment adds the rest below.
			left -= distance;
			slope += curve * (distance >> 11);
			segmentPos += distance;
			//advance to the next segment
			index += 1;
			if (index > total) {
				index -= total;
				// segmentPos moves back by the track length so distances stay measured within
				// one lap.
				segmentPos -= track.getLength();
			}

			distance = track.segmentStart(index + 1) - segmentPos;
			if (distance < 0) {
				distance += track.getLength();
			}
		}
		//add the rest of the distance in the last segment
		int last = track.weightAt(index);
		slope += last * (left >> 11);
		return slope;
	}

	/**
	 * The car body and wheel animations advance unless the car is airborne and stopped, and only
	 * while it is grounded or moving.
	 */
	private void updateEffects(int dt) {
		if (!((playerCar.isAirborne())
				&& (playerCar.speed() == 0))) {
			if ((playerCar.isGrounded()) || (playerCar.speed() > 0)) {
				carBodySprite.advance(dt);
				wheelOverlay.advance(dt);
			}
		}
		if (layerBack.isActive()) {
			layerBack.advance(dt);
		}
		if (buttonLabelC.isActive()) {
			buttonLabelC.advance(dt);
		}
	}

	/**
	 * Returns a new array each call; emitFootprint reads entries 0 and 2 as x extents and 1 and 3 as z
	 * extents.
	 */
	private static int[] footprintExtents(int kind) {
		int[] values = new int[4];
		switch (kind) {
			case 23:
			case 24:
				values[0] = specialBoxExtents[0];
				values[1] = specialBoxExtents[1];
				values[2] = specialBoxExtents[2];
				values[3] = specialBoxExtents[3];
				break;
			default:
				values[0] = defaultBoxExtents[0];
				values[1] = defaultBoxExtents[1];
				values[2] = defaultBoxExtents[2];
				values[3] = defaultBoxExtents[3];
				break;
		}
		return values;
	}

	/**
	 * cornerTable and modelTransform are static and rewritten on every call, so calls must not overlap, and
	 * emit gets rows that the next call overwrites.
	 */
	private void emitFootprint(Car sprite, Accumulator accumulator) {
		int turn;
		int angle = FixedMath.atan2(sprite.getDirectionX(), sprite.getDirectionY());
		//the extents of the sprite model
		int[] modelBounds;
		// Cars with attribute 1 use their type's frame bounds; everything else uses the fixed
		// boxes chosen by frame.
		if (sprite.hasAttribute(1)) {
			modelBounds = gameState.getFrameBounds(sprite.type());
		} else {
			modelBounds = footprintExtents(sprite.getFrame());
		}
		//the model is formed into a box
		cornerTable[0][0] = modelBounds[0];
		cornerTable[0][1] = 0;
		cornerTable[0][2] = modelBounds[3];
		cornerTable[0][3] = 65536;
		cornerTable[1][0] = modelBounds[2];
		cornerTable[1][1] = 0;
		cornerTable[1][2] = modelBounds[3];
		cornerTable[1][3] = 65536;
		cornerTable[2][0] = modelBounds[2];
		cornerTable[2][1] = 0;
		cornerTable[2][2] = modelBounds[1];
		cornerTable[2][3] = 65536;
		cornerTable[3][0] = modelBounds[0];
		cornerTable[3][1] = 0;
		cornerTable[3][2] = modelBounds[1];
		cornerTable[3][3] = 65536;
		// The player car turns by the view offset; others by their base turn, less the base angle
		// for attribute 16.
		if (sprite == playerCar) {
			turn = viewOffset + sprite.turn();
		} else {
			turn = sprite.baseTurn() + sprite.turn();
			if (sprite.hasAttribute(16)) {
				turn -= FixedMath.baseAngle(0);
			}
		}
		//turned sprites are drawn a little narrower
		int scaleFactor = 65536;
		// A turn beyond 6553 (about 0.1) narrows the box to 0.85 of its width.
		if (Math.abs(turn) > 6553) {
			scaleFactor = 55705;
		}
		// First pass: scale and turn the box about its own centre.
		Clock clock = modelTransform;
		clock.reset();
		GameState.scale(clock, scaleFactor, 65536, 65536);
		GameState.rotate(clock, FixedMath.toAngle(turn), 65536);
		for (byte part = 0; part < 4; part++) {
			GameState.multiply(clock, cornerTable[part]);
		}
		//find the bounding box of the turned model
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxZ = Integer.MIN_VALUE;

		for (int k = 0; k < 4; k++) {
			if (cornerTable[k][0] < minX) {
				minX = cornerTable[k][0];
			}
			if (cornerTable[k][0] > maxX) {
				maxX = cornerTable[k][0];
			}
			if (cornerTable[k][2] < minZ) {
				minZ = cornerTable[k][2];
			}
			if (cornerTable[k][2] > maxZ) {
				maxZ = cornerTable[k][2];
			}
		}

		cornerTable[0][0] = minX;
		cornerTable[0][1] = 0;
		cornerTable[0][2] = maxZ;
		cornerTable[0][3] = 65536;
		cornerTable[1][0] = maxX;
		cornerTable[1][1] = 0;
		cornerTable[1][2] = maxZ;
		cornerTable[1][3] = 65536;
		cornerTable[2][0] = maxX;
		cornerTable[2][1] = 0;
		cornerTable[2][2] = minZ;
		cornerTable[2][3] = 65536;
		cornerTable[3][0] = minX;
		cornerTable[3][1] = 0;
		cornerTable[3][2] = minZ;
		cornerTable[3][3] = 65536;
		//place the box at the sprite's position
		clock.reset();
		GameState.translate(clock, sprite.centerX(), sprite.centerY());
		GameState.rotate(clock, FixedMath.toAngle(angle), 65536);

		for (byte part = 0; part < 4; part++) {
			GameState.multiply(clock, cornerTable[part]);
			accumulator.emit(part, cornerTable[part]);
		}
	}

	private void startShake() {
		// A running shake is never restarted; 32768 lasts 512 dt, since each update takes dt << 6
		// off it.
		if (shakeTimer > 0) return;
		shakeTimer = SHAKE_AMP;
	}

	// Eases the view angle offset towards its target and plays sound 7 once when the car is first steered.
	private void updateView(int dt) {
		Car player = playerCar;
		carHeading = FixedMath.normalizeAngle(FixedMath.atan2(player.getDirectionX(), player.getDirectionY()));
		int remaining = viewOffsetTarget - viewOffset;
		int rate;
		// step is the rate times dt in raw units, 80 while off centre and 200 from zero: 16 ms at
		// rate 80 moves 1280. The step is clipped so it never passes the target.
		if (viewOffset != 0) {
			rate = 80;
		} else {
			rate = 200;
		}
		if (remaining < 0) {
			rate = -rate;
		}
		int step = FixedMath.multiply(rate, dt << 16);
		if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
			step = remaining;
		}
		viewOffset += step;
		int offset = viewOffset + player.getYawOffset();
		viewHeading = FixedMath.normalizeAngle(carHeading + offset);
		// carFrame comes from the angle between the car and the view, so a car turned away from
		// the view shows a side frame.
		carFrame = zoneOf(FixedMath.normalizeAngle(carHeading - viewHeading));
		// Steering flag 1 returns early, so flag 2 is checked only when flag 1 is not set. The sound
		// plays only while the flag is still false.
		if (hasInputFlag(1)) {
			if (!steerSoundPlayed) {
				gameState.playSound(7);
			}
			steerSoundPlayed = true;
			return;
		}
		if (hasInputFlag(2)) {
			if (!steerSoundPlayed) {
				gameState.playSound(7);
			}
			steerSoundPlayed = true;
		}
	}

	public final void clearRedrawRequest() {
		blinkOn = false;
	}

	// Takes the first free sprite of the pool and sets it up; returns null when none could be used.
	private Car spawnSprite(int type, int subType, int x, int y) {
		Car sprite = null;
		int index = 0;
		int freeIndex;
		while (true) {
			if (index >= cars.length) {
				freeIndex = -1;
				break;
			}
			if (!cars[index].isActive()) {
				freeIndex = index;
				break;
			}
			index++;
		}
		// init may refuse the type; then nothing is set up and null is returned even though a free
		// car existed.
		if (freeIndex != -1 && cars[freeIndex].init(type)) {
			sprite = cars[freeIndex];
			// -1 keeps the subtype init chose.
			if (subType != -1) {
				sprite.setSubType(subType);
			}
			if (sprite.isPlayer()) {
				sprite.setModel(gameState.getPlayerModel());
				sprite.setSkin(gameState.getPlayerSkin());
				sprite.setStats(gameState.getPlayerStats());
				sprite.setHandling(gameState.getPlayerHandling());
			} else if (sprite.hasAttribute(1)) {
				int enemyIndex = sprite.getEnemyIndex();
				sprite.setModel(gameState.getEnemyModel(enemyIndex));
				sprite.setSkin(gameState.getEnemySkin(enemyIndex));
				sprite.setStats(gameState.getEnemyStats(enemyIndex));
				sprite.setHandling(gameState.getEnemyHandling(enemyIndex));
			}
			sprite.setPosition(x, y);
			switch (type) {
				case 5:
					sprite.setVariant((short) 1);
					break;
				default:
					break;
			}
			// Racers start their lap at spawn only when the track position given is not negative.
			if (sprite.isRacer() && x >= 0) {
				sprite.markLapStart();
			}
		}
		return sprite;
	}

	private final int randomSpawnDelay() {
		// The 4000–15000 range is scaled by tokenSpawnScale in fixed point, so 32768 halves it.
		return FixedMath.multiply(gameState.randomInt(4000, 15000), tokenSpawnScale);
	}

	/**
	 * Like randomSpawnDelay, the range is divided by obstacleCount through tokenSpawnScale: with 2
	 * obstacles, 12.0..81.25 becomes 6.0..40.625.
	 */
	private final int randomScaled(int min, int max) {
		return FixedMath.multiply(gameState.randomInt(min, max), tokenSpawnScale);
	}

	private int randomBetween(int min, int max) {
		return gameState.randomInt(min, max);
	}

	// Updates every active sprite, handles laps and checkpoints, tracks the nearest
	// sprites around the player and drives the chase meter for the current mode.
	private final void updateSprites(int dt) {
		Car closestAhead = null;
		Car closestBehind = null;
		Car closestRacerAhead = null;
		Car closestRacerBehind = null;
		int aheadDist = Integer.MAX_VALUE;
		int behindDist = Integer.MIN_VALUE;
		int racerAheadDist = Integer.MAX_VALUE;
		int racerBehindDist = Integer.MIN_VALUE;
		// spawnAreaOccupied is rebuilt each frame from the kind-1 cars near the spawn point.
		spawnAreaOccupied = false;
		for (int index = 0; index < cars.length; index++) {
			Car sprite;
			if ((sprite = cars[index]).isActive()) {
				int prevPos = sprite.getPreviousTrackPosition();
				// After the player finishes, other cars more than 0.8 behind stop updating.
				if (!this.playerCar.isFinished() || sprite == this.playerCar || sprite.getRelativePosition() >= -52428) {
					sprite.update(dt);
					if (sprite.isActive()) {
						int pos = sprite.getPosition();
						if (stateManager.state == 102) {
							// A lap counts only in state 102: with trackFlags bit 0, an armed car
							// whose position drops across the line completes it; with bit 1,
							// reaching finishDistance does.
							if (raceLaps > 0 && sprite.isRacer() && !sprite.isFinished()
									&& ((trackFlags & 1) != 0 && sprite.isLapArmed() && prevPos > pos || (trackFlags & 2) != 0 && pos >= finishDistance)) {
								sprite.completeLap();
								sprite.setLapArmed(false);
								int mode = gameMode;
								int lap = sprite.getLap();
								int isPlayer = sprite == playerCar ? 1 : 0;
								if (mode == 2 && lap > 0) {
									// Elimination: the last racer drops out each lap.
									int remaining = carSlots.length - lap;
									if (sprite.getPlace() == remaining - 1) {
										Car eliminated;
										if ((eliminated = carSlots[lap - 1]).isPlayer()) {
											endRace();
										} else {
											eliminated.remove();
											if (racerCount > 1) {
												Text message = environment.scratchBuffer();
												int[] args = IntPool.get().obtain(1);
												args[0] = racerCount;
												Text format = environment.text(436);
												environment.format(message, format, args);
												IntPool.get().release();
												showHint(message, false);
											}
										}
									}
								}
								// Lap time is added to the total only for laps above 0, and the
								// lap clock restarts.
								int lapTime = sprite.getLapTime();
								if (lap > 0) {
									sprite.setTotalTime(sprite.getTotalTime() + lapTime);
									sprite.resetLapTime();
								}
								// Mode 6 never finishes by laps.
								if (gameMode != 6 && lap >= raceLaps) {
									sprite.finish();
								}
								if (isPlayer != 0 && lap != 0 && mode != 5) {
									// fastestLap 0 means no lap yet, so the first lap always sets
									// it.
									if (fastestLap <= 0 || lapTime < fastestLap) {
										fastestLap = lapTime;
									}
									if (sprite.isFinished()) {
										kindCode = 0;
										finishRace();
										endRace();
									}
									if (mode == 1) {
										Text message = environment.scratchBuffer();
										// Before the last lap message 364 is appended to the
										// shared buffer; otherwise the lap text is built.
										if (lap == raceLaps - 1) {
											environment.appendTextId(364);
										} else {
											message = lapText();
										}
										if (!sprite.isFinished()) {
											showHint(message, false);
										}
									} else if (mode == 3) {
										if (computeTier() == -1) {
											stateManager.setState(104);
										} else {
											stateManager.setState(103);
										}
									} else if (mode == 4) {
										if (computeTier() == -1) {
											showMessageFor(429, true, false);
										} else {
											showMessageFor(432, true, false);
										}
									}
								}
								// In mode 5 any other racer completing a lap empties the meter and
								// sends the race to state 104.
								if (isPlayer == 0 && mode == 5) {
									setChaseMeter(-6553600);
									stateManager.setState(104);
								}
							}
							// The lap start is set again when the position falls below half its
							// previous value, which a wrap does, or every frame on open tracks.
							if (prevPos > pos << 1 || (trackFlags & 2) != 0) {
								sprite.markLapStart();
							}
							// The lap arms again only past the second half and after sector 2, so
							// a wrap counts once most of the lap is driven.
							if (!sprite.isLapArmed() && sprite.isInSecondHalf() && sprite.getSector() > 2) {
								sprite.setLapArmed(true);
							}
						}
						if (sprite.isPlayer()) {
							if (checkpointRegions != null) {
								checkpointBlink += dt;
								// checkpointBlink cycles from -200 up to 200 and back to -200.
								checkpointBlink = checkpointBlink > 200 ? -200 : checkpointBlink;
								for (int cp = 0; cp < checkpointRegions.length; cp++) {
									// A reading of zero or less means the checkpoint is not reached
									// yet. Each checkpoint is logged at most once.
									if (checkpointSpeeds[cp] <= 0) {
										// A warning shows when the player crosses 20.0 before a
										// checkpoint, and the speed is taken at 2.0 before it.
										int warnPos = objectPositions[checkpointRegions[cp]] - 1310720;
										if (prevPos < warnPos && pos >= warnPos) {
											showMessageFor(447, true, false);
										}
										int reachPos = objectPositions[checkpointRegions[cp]] - 131072;
										if (prevPos < reachPos && pos >= reachPos) {
											int speed = sprite.speed();
											int shifted;
											// speed >> 12 is stored, at least 1 so a passed
											// checkpoint never reads 0: speed 409600 stores 100.
											int value = (shifted = speed >> 12) > 0 ? shifted : 1;
											this.checkpointSpeeds[cp] = value;
											checkpointLog[checkpointsPassed] = value;
											checkpointsPassed++;
											Text message = environment.scratchBuffer();
											environment.setText(EventQueue.formatNumber(value));
											environment.append(new Text(" "));
											if (EventQueue.isMetric()) {
												environment.append(environment.text(410));
											} else {
												environment.append(environment.text(411));
											}
											primaryTimer = 0;
											showHint(message, false);
											// Hint 8 shows once, before the last checkpoint, when
											// the player is on course for tier 3.
											if (!gameState.isHintShown(8) && cp < checkpointRegions.length - 1 && computeTier() == 3) {
												gameState.showHint(8);
											}
										}
									}
								}
							}
							// Only the player drives the view and the camera.
							updateView(dt);
							sprite.updateCamera();
						} else {
							int rel = sprite.getRelativePosition();
							int lateral = Math.abs(sprite.lateral());
							if (!sprite.hasLaneOverride()) {
								// A car counts as near the centre within 10.0 of it, unless it
								// overrides its lane.
								sprite.setNearCenter(lateral < 655360);
							}
							// Attribute 4 marks chasers; the nearest ahead and behind are tracked
							// for the meter and markers.
							if (sprite.hasAttribute(4)) {
								if (rel >= 0 && (rel < aheadDist || closestAhead == null)) {
									closestAhead = sprite;
									aheadDist = rel;
								} else if (rel < 0 && (rel > behindDist || closestBehind == null)) {
									closestBehind = sprite;
									behindDist = rel;
								}
							}
							// Racers are tracked the same way for labels and the mode 5 to 7
							// meters.
							if (sprite.isRacer()) {
								if (rel >= 0 && (rel < racerAheadDist || closestRacerAhead == null)) {
									closestRacerAhead = sprite;
									racerAheadDist = rel;
								} else if (rel < 0 && (rel > racerBehindDist || closestRacerBehind == null)) {
									closestRacerBehind = sprite;
									racerBehindDist = rel;
								}
							}
							// Kind-1 cars between 8.0 and 12.0 ahead mark the spawn area taken,
							// which blocks traffic and token spawns.
							if (sprite.hasAttribute(1) && rel > 0 && Math.abs(rel - 655360) < 131072) {
								spawnAreaOccupied = true;
							}
							// Sprites 20 units behind are removed. lastTarget is cleared first so
							// nextSpawnPosition does not space against a removed sprite.
							if ((sprite.hasAttribute(Integer.MIN_VALUE) || sprite.type() == 4 && sprite.getPhase() == 1) && rel < -1310720) {
								if (lastTarget == sprite) {
									lastTarget = null;
								}
								sprite.remove();
							}
							if (!this.playerCar.isStunned() && !gameState.isPursuit() && sprite.hasAttribute(Integer.MIN_VALUE) && rel < 0 && sprite.hasState(536870912)) {
								// The state bit is cleared whether or not progress was added, so
								// each sprite counts at most once. Progress only counts after 250
								// of timeSinceHit.
								if (timeSinceHit > 250) {
									if (sprite.type() == 24) {
										gameState.recordEvent(33554432, 1);
									} else if (sprite.type() == 23) {
										gameState.recordEvent(16777216, 1);
									}
								}
								sprite.removeState(536870912);
							}
						}
						// The hit flag set by collide lasts only until the car's next update.
						sprite.setHit(false);
					}
				}
			}
		}
		// Places follow the cars as they pass each other.
		if (carSlots != null) {
			sortRacersByPlace();
		}
		// Collisions run after all moves and after the places are sorted.
		collideCars();
		if (stateManager.state == 102) {
			if (!gameState.isPursuit()) {
				if (chaserCount <= 0) {
					if (targetNear) {
						targetNear = false;
					}
				} else {
					int tuned;
					// dt * rate / 1000 makes rate an amount per second: the default 6.0 per second
					// over 16 ms adds 6291.
					int rate = (tuned = gameState.getChaseRate(gameState.currentLevel())) != 0 ? tuned : 393216;
					Car target;
					if (closestBehind != null && closestAhead != null) {
						// The target is whichever of the nearest chasers ahead and behind is
						// closer.
						target = Math.abs(closestBehind.getRelativePosition()) < Math.abs(closestAhead.getRelativePosition()) ? closestBehind : closestAhead;
					} else if (closestBehind != null) {
						target = closestBehind;
					} else {
						target = closestAhead;
					}
					if (target != null) {
						nearCheck: {
							if (target != null) {
								Car player = this.playerCar;
								int near;
								if (!player.isPlayer() && !target.isPlayer()) {
									near = 0;
								} else {
									Car controlled = player.isPlayer() ? player : target;
									// Near means within 1.5 along the track and, unless the
									// player-controlled car has attribute 2048, within 1.0
									// sideways.
									near = Math.abs(player.distanceTo(target)) > 98304 ? 0
											: !controlled.hasAttribute(2048) && Math.abs(player.lateralDistanceTo(target)) > 65536 ? 0 : 1;
								}
								if (near != 0) {
									addToChaseMeter(dt * rate / 1000);
									break nearCheck;
								}
							}
							if (gameMode != 4) {
								int max;
								// Otherwise, with every chaser within 8.0 a negative meter returns
								// to 0; beyond that the meter drains by up to 16.0 per second, at
								// the full rate once the farther chaser is 12.0 away.
								if ((max = Math.max(closestAhead != null ? aheadDist : 0, closestBehind != null ? -behindDist : 0)) < 524288) {
									addToChaseMeter(-Math.min(0, chaseMeter));
								} else {
									addToChaseMeter(-(dt * FixedMath.multiply(Math.min(65536, FixedMath.divide(max -= 524288, 262144)), 1048576)
											/ 1000));
								}
								// A meter below -90.0 while a chaser is within 18.0 is held at
								// -90.0.
								if (chaseMeter < -5898240 && max < 1179648) {
									addToChaseMeter(-5898240 - chaseMeter);
								}
							}
						}
						setTargetNear(isNear(playerCar, target));
						// The tutorial keeps the meter within ±90.0, so it never ends the chase
						// there.
						if (gameMode == 7) {
							setChaseMeter(Math.min(chaseMeter, 5898240));
							setChaseMeter(Math.max(chaseMeter, -5898240));
						}
						// A player slower than 2.5 with a chaser within 8.0 gets an extra 2 × rate
						// per second.
						if (playerCar.speed() < 163840 && Math.abs(target.getRelativePosition()) < 524288) {
							addToChaseMeter(dt * rate / 500);
						}
						// A full meter ends the race in state 105; an empty one ends only the
						// chase.
						if (chaseMeter >= 6553600) {
							stateManager.setState(105);
						} else if (chaseMeter <= -6553600) {
							// the racers still drive on: only the chase ends
							int racers = racerCount;
							clearChasers();
							racerCount = racers;
						}
						// With two or more chasers, any chaser more than 18.0 behind is dropped,
						// except the nearest one behind when none is ahead; mode 4 keeps them all.
						if (chaserCount >= 2) {
							for (int index = 0; index < cars.length; index++) {
								Car other;
								if ((other = cars[index]).isActive() && other.hasAttribute(4) && other.getRelativePosition() < -1179648
										&& (other != closestBehind || closestAhead != null) && gameMode != 4) {
									removeChaser(other);
									other.remove();
								}
							}
						}
					}
				}
			} else if (gameMode == 5) {
				// In mode 5 the player grabs the nearest racer ahead when none was ahead on the
				// last frame.
				if (this.playerCar.hasState(2097152) && closestRacerAhead != null && nearestRacerAhead == null) {
					grabTarget(closestRacerAhead);
				}
				int tuned;
				// Mode 5 fills at 20.0 per second by default while touching a racer.
				int rate = (tuned = gameState.getChaseRate(gameState.currentLevel())) != 0 ? tuned : 1310720;
				if (closestRacerBehind != null && isTouching(playerCar, closestRacerBehind)) {
					addToChaseMeter(dt * rate / 1000);
				} else if (closestRacerAhead != null && isTouching(playerCar, closestRacerAhead)) {
					addToChaseMeter(dt * rate / 1000);
				} else {
					int max;
					// Beyond 4.0 the drain grows from 0.1 per second to 4.0 per second at 10.0.
					if ((max = Math.max(closestRacerAhead != null ? racerAheadDist : 0, closestRacerBehind != null ? -racerBehindDist : 0)) < 262144) {
						addToChaseMeter(-(dt * 6553 / 1000));
					} else {
						addToChaseMeter(-(dt * (6553 + FixedMath.multiply(Math.min(65536, FixedMath.divide(max - 262144, 393216)), 255591)) / 1000));
					}
				}
				setTargetNear(isNear(playerCar, closestRacerBehind != null ? closestRacerBehind : closestRacerAhead));
				if (chaseMeter >= 6553600) {
					finishRace();
				} else if (chaseMeter <= -6553600) {
					showMessageFor(433, true, false);
					stateManager.setState(104);
				}
			} else if (gameMode == 6 || gameMode == 7) {
				if (this.playerCar.hasState(2097152)) {
					if (closestRacerAhead != null && closestRacerAhead.hasState(32) && Math.abs(closestRacerAhead.getRelativePosition()) < 262144) {
						grabTarget(closestRacerAhead);
					}
				} else if (grabCooldown >= 0 && (grabCooldown -= dt) < 0) {
					// When the cooldown crosses zero the player may grab again and the pursuit
					// ends.
					grabCooldown = -1;
					this.playerCar.addState(2097152);
					this.playerCar.endPursuit();
					if (primaryTimer > 0) {
						meterShowTimer = primaryTimer;
					}
				}
				boolean closing = false;
				if (playerCar.hasAttribute(2097152)) {
					int tuned;
					// Modes 6 and 7 fill at 35.0 per second by default while touching the grabbed
					// racer.
					int rate = (tuned = gameState.getChaseRate(gameState.currentLevel())) != 0 ? tuned : 2293760;
					if (closestRacerBehind != null && isTouching(playerCar, closestRacerBehind)) {
						addToChaseMeter(dt * rate / 1000);
						closing = true;
					} else if (closestRacerAhead != null && isTouching(playerCar, closestRacerAhead)) {
						addToChaseMeter(dt * rate / 1000);
						closing = true;
					} else {
						int max;
						// Within 10.0 the meter only restarts its show timer; past it the drain
						// reaches 15.0 per second at 20.0.
						if ((max = Math.max(closestRacerAhead != null ? racerAheadDist : 0, closestRacerBehind != null ? -racerBehindDist : 0)) < 655360) {
							addToChaseMeter(0);
						} else {
							addToChaseMeter(-(dt * FixedMath.multiply(Math.min(65536, FixedMath.divide(max - 655360, 655360)), 983040) / 1000));
						}
					}
					if (gameMode == 7) {
						// From tutorial step 36 on, only the lower clamp applies.
						if (tutorialStep < 36) {
							setChaseMeter(Math.min(chaseMeter, 5898240));
						}
						setChaseMeter(Math.max(chaseMeter, -5898240));
					}
					// A full meter starts a takedown of the target, picking 13 or 14 at even odds.
					if (chaseMeter >= 6553600) {
						Car target;
						if ((target = closestRacerAhead != null ? closestRacerAhead : closestRacerBehind) != null && !target.isStunned()) {
							target.startTakedown(gameState.randomPercent() < 50 ? 13 : 14);
						}
					} else if (chaseMeter <= -6553600) {
						// An empty meter frees the target: it is marked and removed, and the next
						// piece comes 1 to 5 seconds later.
						grabCooldown = 1;
						Car target;
						if ((target = closestRacerAhead != null ? closestRacerAhead : closestRacerBehind) != null) {
							target.addState(32);
							showMessageFor(432, true, false);
							target.remove();
							nextGrabDelay = gameState.randomInt(1000, 5000);
						}
					}
				}
				setTargetNear(closing);
				if (stateManager.state == 102 && gameMode != 7) {
					timeLeft -= dt;
					// Mode 6 ends in state 103 when time runs out, or early at tier 3 in strict
					// mode.
					if (timeLeft <= 0 || computeTier() >= 3 && gameState.isStrictMode()) {
						System.out.println("time up");
						timeLeft = 0;
						playerCar.addState(2097152);
						playerCar.endPursuit();
						stateManager.setState(103);
					}
				}
			}
		}
		// Stored for painting and for the next frame's grab check.
		nearestChaserAhead = closestAhead;
		nearestChaserBehind = closestBehind;
		nearestRacerAhead = closestRacerAhead;
		nearestRacerBehind = closestRacerBehind;
	}

	// Track position ten units ahead of the anchor, pushed to at least seven units past the last spawn.
	private int nextSpawnPosition() {
		int anchorPos = chaseTarget.getPosition();
		RandomGenerator track = chaseTarget.getTrack();
		int spawnPos = track.wrap(anchorPos + 655360);
		if (lastTarget != null && lastTarget.isActive()) {
			int length = track.getLength();
			int lastPos = lastTarget.getPosition();
			int gap;
			// gap is wrapped into half a lap either way, so the check works across the lap line.
			if ((gap = spawnPos - lastPos) > length / 2) {
				gap -= length;
			} else if (gap < -length / 2) {
				gap += length;
			}
			// A spot closer than 7.0 to the last obstacle moves to 7.0 past it.
			if (gap < 458752) {
				spawnPos = track.wrap(lastPos + 458752);
			}
		}
		return spawnPos;
	}

	public final void beginTakedown() {
		activeTakedowns++;
	}

	public final void endTakedown() {
		activeTakedowns--;
	}

	public final void addRacer() {
		racerCount++;
	}

	public final void removeRacer() {
		racerCount--;
	}

	public final void addToken() {
		activeTokens++;
		// Every live token sets bit 0. It stays set until removeToken brings activeTokens back to
		// zero.
		tokenBlockBits |= 1;
	}

	public final void removeToken() {
		activeTokens--;
		// initialTokenBlockBits is restored only at zero tokens or below, so bit 0 stays set while any token lives.
		if (activeTokens <= 0) {
			tokenBlockBits = initialTokenBlockBits;
		}
	}

	private Car spawnWeightedPiece(int trackPosition) {
		int[] pieceTypes =
				gameState.getSpawnTypes();
		int len = pieceTypes.length;
		Car newSprite;
		if (len > 0) {
			int pieceType = pieceTypes[0];
			// With more than one type, the draw repeats until it differs from the last spawned
			// type; a single type may repeat, and so may a list that names one type only, after
			// 64 draws. lastPieceId changes only when a car was actually acquired.
			if (len > 1) {
				// pick again until the type differs from the previous spawn
				int draws = 0;
				do {
					pieceType =
							pieceTypes[gameState
									.randomInt(0, len - 1)];
				} while (pieceType == lastPieceId && lastPieceId != -1 && ++draws < 64);
			}

			// Pieces are racers of type 3 placed at lateral 0 to 0.8.
			newSprite = spawnSprite(3, pieceType, trackPosition,
					gameState.randomInt(0, 52428));
			if (newSprite != null) {
				int minSpeed = gameState.getMinSpeed();
				int maxSpeed =
						gameState.getMaxSpeed();
				// Each piece gets a random speed between the race's minimum and maximum.
				newSprite.setSpeed(gameState.randomInt(minSpeed, maxSpeed));
				newSprite.start();
				lastPieceId = pieceType;
			}
		} else {
			newSprite = null;
		}

		return newSprite;
	}

	private Car spawnKindFour(int trackPosition) {
		// Cars behind go at lateral 0 to 0.8, and carsBehind grows by one per call.
		int xPos = gameState.randomInt(0, 52428);
		++carsBehind;
		return spawnSprite(4, -1, trackPosition, xPos);
	}

	private Car spawnKindFive(int trackPosition) {
		boolean onRight =
				gameState.randomInt(0, 1) == 1;
		// Cars ahead go at lateral ±1.1, side picked at random.
		int xPos = onRight ? 72089 : -72089;
		Car car = spawnSprite(5, -1, trackPosition,
				xPos);
		car.setVariant((short) 1);
		++carsAhead;
		return car;
	}

	/**
	 * Places an obstacle of kind 23 or 24 beside a kind-5 car at the same track position,
	 * optionally with a second kind-5 car on its other side.
	 */
	private void spawnLinkedPair(int trackPosition, int kind, boolean withEscort) {
		boolean onRight =
				gameState.randomInt(0, 1) == 1;
		int xPos;
		// Kind 23 starts 0.5 to 0.8 from centre, kind 24 0.25 to 0.5.
		if (kind == 23) {
			xPos = onRight ? gameState.randomInt(32768, 52428)
					: -gameState.randomInt(32768, 52428);
		} else {
			xPos = onRight ? gameState.randomInt(16384, 32768)
					: -gameState.randomInt(16384, 32768);
		}

		// The second car is dropped when two more cars would exceed the traffic limit.
		if (carsBehind + carsAhead + 2 > gameState.maxBehind() +
				gameState.maxAhead()) {
			withEscort = false;
		}

		Car leader = spawnSprite(5, -1, trackPosition, xPos);
		leader.setVariant((short) 1);
		int[] leaderBounds =
				gameState.getFrameBounds(leader.getFrame());
		int[] kindBounds = footprintExtents(kind);
		// The leader's width comes from entries 1 and 3 of its frame bounds, and gap adds half the
		// obstacle's x width: 29491 for kind 23.
		int leaderWidth = leaderBounds[3] - leaderBounds[1];
		int gap = leaderWidth +
				(kindBounds[2] - kindBounds[0] >> 1);
		int leaderX;
		if (onRight) {
			leaderX = xPos + (leaderWidth >> 1);
			leader.setLateral(leaderX);
			xPos = leaderX - gap;
		} else {
			leaderX = xPos - (leaderWidth >> 1);
			leader.setLateral(leaderX);
			xPos = leaderX + gap;
		}

		// The escort sits one gap beyond the obstacle's spot, so the obstacle ends up between the
		// two cars.
		if (withEscort) {
			leaderX = xPos +
					(onRight ? -gap : gap);
			Car escort = spawnSprite(5, -1, trackPosition,
					leaderX);
			escort.setVariant((short) 1);
			++carsAhead;
			xPos = leaderX +
					(onRight ? gap : -gap);
		}

		// The leader counts as a car ahead.
		++carsAhead;
		if (kind == 24) {
			showMessageFor(441, true, true);
		} else if (kind == 23) {
			showMessageFor(440, true, true);
		}

		// The obstacle itself is the last spawn and is kept for spacing the next one.
		lastTarget = spawnSprite(kind, -1, trackPosition, xPos);
		sortDrawOrder();
	}

	/**
	 * Six objects at three positions, alternating sides so each position gets one on each side.
	 */
	private void queueAreaEffects(int firstKind, int secondKind, int nearPos, int midPos,
			int farPos, int leftSide, int rightSide, int section) {
		queueEvent(firstKind, true, nearPos, leftSide, section);
		queueEvent(secondKind, true, nearPos, rightSide, section);
		queueEvent(secondKind, true, midPos, leftSide, section);
		queueEvent(firstKind, true, midPos, rightSide, section);
		queueEvent(firstKind, true, farPos, leftSide, section);
		queueEvent(secondKind, true, farPos, rightSide, section);
	}

	// Fills the next free slot, counting down from the end of the queue.
	private void queueEvent(int kind, boolean enabled, int position, int lateral,
			int section) {
		// Once 100 entries are filled, further objects are dropped.
		if (eventCount < 100) {
			int[] newEntry = eventQueue[99 - eventCount];
			newEntry[0] = kind;
			newEntry[1] = enabled ? 1 : 0;
			newEntry[2] = position;
			newEntry[3] = lateral;
			newEntry[4] = 0;
			newEntry[5] = 0;
			newEntry[6] = 0;
			newEntry[7] = 0;
			newEntry[8] = 0;
			newEntry[9] = section;
			++eventCount;
		}

	}

	/**
	 * Walks eventQueue downward from eventCursor, as placeSprites walks drawOrder, giving each
	 * entry whose distance lies in (minDistance, maxDistance] its row, clip limit, distance and
	 * screen position.
	 */
	private void advanceEvents(int rowIndex, int spanY, int baseOffset, int minDistance,
			int maxDistance, int limit, int origin, int[] offsets) {
		int head = eventCursor;
		int[][] queue = eventQueue;
		int[] entry = queue[head];
		short scale =
				scaleTable[rowIndex];
		int scaled = scale << 15;
		int offset = offsets[rowIndex];
		int distance;
		// Nothing is advanced unless the entry at the head is already closer than
		// slopeTable[0].
		if ((distance = wrapDiff(origin, entry[2])) < slopeTable[0]) {
			for (; distance > minDistance && distance <= maxDistance; distance = wrapDiff(origin,
					(entry = queue[head])[2])) {
				// x is the base plus the lateral times half of scaleTable[row] times 0.8, plus
				// this row's curve shift.
				int screenOffset =
						baseOffset +
								(FixedMath.multiply(FixedMath
										.multiply(entry[3], scaled),
										52428) >>
										16)
								+ offset;
				entry[7] = screenOffset;
				entry[8] = spanY;
				entry[6] = distance;
				entry[5] = limit;
				entry[4] = rowIndex;
				--head;
				if (head < 0) {
					head += 100;
				}

				// The walk stops after one full lap of 100 slots.
				if (head == eventCursor) {
					break;
				}
			}
		}

		eventCursor = head;
	}

	/**
	 * Bubble sort by ascending distance. Each pass fixes the largest remaining element at the end,
	 * so the range shrinks. Every element of drawOrder must be non-null.
	 */
	private void sortDrawOrder() {
		Car[] sprites = drawOrder;
		int last = sprites.length - 1;
		int sorted = 0;

		do {
			sorted = 1;

			for (int index = 0; index < last; ++index) {
				int current = sprites[index].getPosition();
				int next = sprites[index + 1]
						.getPosition();
				if (next < current) {
					Car swap = sprites[index];
					sprites[index] =
							sprites[index + 1];
					sprites[index + 1] = swap;
					sorted = 0;
				}
			}

			--last;
		} while (sorted == 0);

	}

	/**
	 * Bubble sort of carSlots followed by place assignment. Bit 0 of trackFlags switches the comparison
	 * from distance alone to lap first, then distance.
	 */
	private void sortRacersByPlace() {
		Car[] sprites = carSlots;
		int count = sprites.length;
		int sorted = 0;

		int last;
		for (last = count - 1; sorted == 0; --last) {
			sorted = 1;

			for (int nIdx = 0; nIdx < last; ++nIdx) {
				int distanceA = sprites[nIdx].getPosition();
				int distanceB =
						sprites[nIdx + 1].getPosition();
				int lapA = sprites[nIdx].getLap();
				int lapB =
						sprites[nIdx + 1].getLap();
				boolean finishedB;
				// finished cars go behind the others; otherwise order by lap and distance
				if (sprites[nIdx].isFinished()
						!= (finishedB =
								sprites[nIdx + 1]
										.isFinished())
						? !finishedB
						: ((((trackFlags) & 0x1) != 0)
								? (lapB < lapA
										|| (lapA == lapB &&
												distanceB < distanceA))
								: distanceB <
										distanceA)) {
					Car swap = sprites[nIdx];
					sprites[nIdx] = sprites[nIdx + 1];
					sprites[nIdx + 1] = swap;
					sorted = 0;
				}
			}
		}

		// The place before sorting is kept to detect a change.
		int previousPlace = playerCar.getPlace();

		for (last = 0; last < count; ++last) {
			// Places count down the sorted order, so the last slot gets place 0. Since a finished
			// car sorts after every running one, finished cars take the best places.
			sprites[last].setPlace(count - last - 1);
		}

		// A change of the player's place sets the delayTimer bits.
		if (previousPlace != playerCar.getPlace()) {
			setInput(delayTimer);
		}

	}

	/**
	 * Keeps the roadside content around two sections, the one 0.8 behind the player and the one
	 * 9.2 ahead. Leaving a near section releases its objects and queued events; reaching a far
	 * section spawns its objects and queues its decorations.
	 */
	private void refreshTiles() {
		RandomGenerator table = this.raceTrack;
		int distance = playerCar.getPosition();
		int nearSegment = table.segmentAt(distance - 52428);
		int farSegment = table.segmentAt(distance - 52428 + 655360);
		int nearTile = table.segmentOf(nearSegment);
		int farTile = table.segmentOf(farSegment);
		int nearRow = table.sectionOf(nearTile);
		int farRow = table.sectionOf(farTile);
		boolean changed = false;
		if (nearRow != this.lastNearRow) {
			int oldRow = this.lastNearRow;
			Car[] allCars = this.cars;
			for (int index = 0; index < allCars.length; index++) {
				Car car = allCars[index];
				// Attribute-16 objects spawned from a record of the section just left are
				// released.
				short spawnIndex = car.getSpawnIndex();
				if (car.isActive() && car.hasAttribute(16) && spawnIndex >= 0
						&& objectSegments[spawnIndex] == oldRow) {
					car.release();
				}
			}

			if (oldRow >= 0) {
				int[][] queue = this.eventQueue;
				int count = this.eventCount;
				for (int index = 0; index < 100; index++) {
					int[] entry;
					// Freed slots get kind -1, position 0 and section -1.
					if ((entry = queue[index])[9] == oldRow) {
						entry[0] = -1;
						entry[2] = 0;
						entry[9] = -1;
						count--;
					}
				}
				this.eventCount = count;
			}
			changed = true;
		}

		this.lastNearRow = nearRow;
		if (farRow != lastFarRow) {
			int length = objectLaterals.length;
			for (int index = 0; index < length; index++) {
				Car car;
				// A record spawns only if its kind lacks kind flag 0x10. Kinds 4 and 5 spawn only
				// once, tracked in objectSpawned. Kinds 11 and 12 spawn only at a non-negative offset.
				// A record is marked used only when spawnSprite returns a car.
				if (objectSegments[index] == farRow && (gameState.getKindFlags(objectKinds[index]) & 0x10) == 0
						&& (objectKinds[index] != 4 && objectKinds[index] != 5 || !objectSpawned[index])
						&& (objectKinds[index] != 11 && objectKinds[index] != 12 || objectLaterals[index] >= 0)
						&& (car = spawnSprite(objectKinds[index], -1, objectPositions[index],
								objectLaterals[index])) != null) {
					car.setSpawnIndex((short) index);
					objectSpawned[index] = true;
				}
			}

			if (drawOrder != null && drawOrder[0] != null) {
				sortDrawOrder();
			}

			RandomGenerator sectionTable = this.raceTrack;
			byte sectionCount = this.trackSectionCount;
			short[] flagsTable = this.decorationFlags;
			int halfWidth;
			// Decorations sit at ±1.96 (halfWidth, 1.4 × 1.4) or ±2.8 (edge, 1.4 × 2.0) lateral.
			int negHalfWidth = -(halfWidth = FixedMath.multiply(91749, 91750));
			int edge;
			int negEdge = -(edge = FixedMath.multiply(91749, 131072));
			boolean reversed = 1 == gameState.getTrackDirection(gameState.getTrackSlot());
			int start = sectionTable.sectionStart(farRow);
			int span;
			// span is the section length, toward the previous section on reversed tracks; a
			// negative difference across the lap wrap uses the distance to the track end instead.
			if ((span = (reversed
					? sectionTable.sectionStart((farRow + sectionCount - 1) % sectionCount)
					: sectionTable.sectionStart((farRow + 1) % sectionCount)) - start) < 0) {
				span = sectionTable.getLength() - start;
			}

			// mid, quarter and threeQuarter split the section for placing decorations.
			int mid = start + (span >> 1);
			int quarter = start + (span >> 2);
			int threeQuarter = mid + (span >> 2);
			short flags;
			if (((flags = flagsTable[farRow]) & 1) != 0) {
				switch (gameState.getTheme()) {
					case 1:
						queueEvent(302, true, quarter, negEdge, farRow);
						queueEvent(302, true, threeQuarter, edge, farRow);
						break;

					case 2: {
						int midKind = 302;
						int farKind = 303;
						queueEvent(302, true, start, edge, farRow);
						queueEvent(303, true, quarter, negEdge, farRow);
						// Odd sections swap the kinds at mid and three quarters.
						if ((farRow & 1) != 0) {
							midKind = 304;
							farKind = 302;
						}
						queueEvent(midKind, true, mid, edge, farRow);
						queueEvent(farKind, true, threeQuarter, negEdge, farRow);
						break;
					}

					default:
						break;
				}
			}

			if ((flags & 2) != 0) {
				switch (gameState.getTheme()) {
					case 0: {
						int side = negHalfWidth;
						// Theme 0 puts all four on one side, alternating with section parity.
						if ((farRow & 1) == 0) {
							side = halfWidth;
						}
						queueEvent(315, true, start, side, farRow);
						queueEvent(315, true, quarter, side, farRow);
						queueEvent(315, true, mid, side, farRow);
						queueEvent(315, true, threeQuarter, side, farRow);
						break;
					}

					case 1:
						queueAreaEffects(315, 315, quarter - 78643, mid - 78643,
								threeQuarter - 78643, negHalfWidth, halfWidth, farRow);
						break;

					case 2:
						queueAreaEffects(305, 305, quarter - 78643, mid - 78643,
								threeQuarter - 78643, negHalfWidth, halfWidth, farRow);
						break;

					default:
						break;
				}
			}

			byte theme;
			if ((flags & 4) != 0 && ((theme = gameState.getTheme()) == 2 || theme == 1)) {
				int position = start;
				// Eight objects at 1.0 spacing on the left side.
				for (int step = 0; step < 8; step++) {
					position += 65536;
					queueEvent(312, true, position, negHalfWidth, farRow);
				}
			}

			if ((flags & 8) != 0) {
				int kind = 301;
				switch (gameState.getTheme()) {
					case 0:
						kind = 318;
						break;

					case 1:
						kind = 319;
						break;

					case 2:
						kind = 317;
						break;

					default:
						break;
				}

				// Queued with draw mode 0, so paintItem picks their frame by depth instead of
				// scaling them.
				queueEvent(kind, false, start, negHalfWidth, farRow);
				queueEvent(kind, false, threeQuarter, halfWidth, farRow);
				if ((farRow & 1) == 0) {
					queueEvent(kind, false, quarter, halfWidth, farRow);
					queueEvent(kind, false, mid, negHalfWidth, farRow);
				}

				// Sections that are not a multiple of 4 get one more at mid.
				if ((farRow & 3) != 0) {
					queueEvent(kind, false, mid, negHalfWidth, farRow);
				}
			}

			if ((flags & 0x10) != 0) {
				if (gameState.getTheme() == 0) {
					if ((farRow & 1) == 0) {
						queueEvent(309, true, quarter, negHalfWidth, farRow);
						queueEvent(310, true, threeQuarter, halfWidth, farRow);
					} else {
						queueEvent(309, true, quarter, halfWidth, farRow);
						queueEvent(310, true, threeQuarter, negHalfWidth, farRow);
					}
				} else if ((farRow & 1) == 0) {
					queueEvent(313, true, quarter, negHalfWidth, farRow);
					queueEvent(314, true, threeQuarter, halfWidth, farRow);
				} else {
					queueEvent(313, true, quarter, halfWidth, farRow);
					queueEvent(314, true, threeQuarter, negHalfWidth, farRow);
				}
			}

			if ((flags & 0x20) != 0) {
				if ((farRow & 1) == 0) {
					queueEvent(308, true, quarter, negHalfWidth, farRow);
					queueEvent(308, true, threeQuarter, halfWidth, farRow);
				} else {
					queueEvent(308, true, quarter, halfWidth, farRow);
					queueEvent(308, true, threeQuarter, negHalfWidth, farRow);
				}
			}

			if ((flags & 0x40) != 0) {
				queueAreaEffects(329, 329, quarter - 78643, mid - 78643,
						threeQuarter - 78643, negHalfWidth, halfWidth, farRow);
			}

			// The base marker takes priority, but only while bit 1 of trackFlags is clear and the
			// player is racing. finishDistance equal to the track length counts as no marker. -1
			// means nothing is queued.
			if (gameMode != 6) {
				int markerPos = -1;
				if (startSection == farRow && (trackFlags & 2) == 0 && playerCar.isRacing()) {
					markerPos = startPosition;
				} else if (finishSection == farRow && finishDistance != raceTrack.getLength()) {
					markerPos = finishDistance;
				}

				if (markerPos != -1) {
					queueEvent(320, true, markerPos, 0, farRow);
				}
			}
			changed = true;
		}

		lastFarRow = farRow;
		// A bubble sort of all 100 slots by position, free slots included, keeps the queue in
		// track order for advanceEvents and the farthest-object search.
		if (changed) {
			// keep the event queue ordered by track position
			int[][] queue = this.eventQueue;
			boolean sorted = false;
			while (!sorted) {
				sorted = true;
				for (int index = 0; index < 99; index++) {
					int[] current = queue[index];
					int[] next = queue[index + 1];
					if (current[2] > next[2]) {
						queue[index] = next;
						queue[index + 1] = current;
						sorted = false;
					}
				}
			}
		}
	}

	public final void paintScene(Graphics graphics) {
		// Nothing is painted in phases 101 and 98. The overlay region is drawn only while
		// loadProgress is below 100.
		if ((stateManager.state) != 101 &&
				stateManager.state != 98) {
			stateManager.paint(graphics, 0, 0, canvasWidth, canvasHeight);
			if (loadProgress < 100) {
				layout.paintPanel(graphics, 67, 0, 0, canvasWidth, canvasHeight, 0);
			}

		}
	}

	public final void handleKeyInput(int source, int[] keys) {
		stateManager.poll(0, keys);
		// Keys are ignored while stateManager reports busy. keys[1] holds the pressed bits and
		// keys[0] the held bits.
		if (!stateManager.isBusy()) {
			int pressed = keys[1];
			int held = keys[0];
			switch (stateManager.state) {
				case 97:
				case 98:
					return;

				case 102:
				case 118: {
					Car player = this.playerCar;
					// While input is locked the controls keep their last state.
					if (!player.isInputLocked()) {
						player.resetControls();
						player.setBraking(false);
						this.inputFlags = 0;
						// Mask 32784 sets steering bit 1 and 65600 bit 2; hasInputFlag then
						// ignores both when both are set.
						if (testFlag(32784, pressed)) {
							this.inputFlags |= 1;
						}

						if (testFlag(65600, pressed)) {
							this.inputFlags |= 2;
						}
						if (hasInputFlag(1)) {
							player.steerLeft(1024);
						}
						if (hasInputFlag(2)) {
							player.steerRight(1024);
						}

						// A jump needs boostGauge above 1310720, fadeTarget above 0, no jump in
						// progress, and isInputAllowed. In mode 7 state 11, a jump also turns on
						// targetLocked.
						if (isKeyPressed(pressed, held, 8196, 0) && boostGauge > 1310720
								&& fadeTarget > 0
								&& (stateManager.state == 102 || stateManager.state == 118)
								&& !player.isJumping() && isInputAllowed()) {
							player.setJumping(true);
							if (gameMode == 7 && tutorialStep == 11) {
								targetLocked = true;
							}
						}

						// Mask 16640 brakes; sound 7 plays only when speed >> 12 is above 0.
						if (testFlag(16640, pressed)) {
							int speed = player.speed();
							if (speed >> 12 > 0) {
								gameState.playSound(7);
							}

							player.setBraking(true);
						}

						// The specials need a grab in pursuit races, and in mode 7 only during
						// their lesson steps.
						if (gameState.isPursuit() && (playerCar
								.hasAttribute(2097152))) {
							if (isKeyPressed(pressed, held, 2, 0) && (gameMode != 7 ||
									tutorialStep == 32)) {
								if (firstChargesLeft > 0) {
									firstChargesLeft--;
									spawnLinkedPair(nextSpawnPosition(), 23, false);
								}
							}

							if (isKeyPressed(pressed, held, 8, 0) && (gameMode != 7 ||
									tutorialStep == 34)) {
								if (secondChargesLeft > 0) {
									secondChargesLeft--;
									spawnLinkedPair(nextSpawnPosition(), 24, false);
								}
							}
						}
					}

					// In tutorial step 5, mask 98640 ends the step.
					if (gameMode == 7) {
						switch (tutorialStep) {
							case 5:
								if (testFlag(98640, pressed)) {
									endRace();
								}
								break;

							default:
								break;
						}
						return;
					}
					break;
				}

				// In state 108, mask 4128 opens the end menu.
				case 108:
					if (isKeyPressed(pressed, held, 4128, 1)) {
						showEndMenu();
					}
					break;

				default:
					break;
			}

		}
	}

	private static boolean testFlag(int mask, int keys) {
		boolean result;
		if ((mask & keys) != 0) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * In mode 7 only steps 11 to 23 allow jumps, and applyAction withholds boosts outside them.
	 */
	private boolean isInputAllowed() {
		boolean allowed;
		if (gameMode == 7 &&
				(tutorialStep < 11 || tutorialStep >= 24)) {
			allowed = false;
		} else {
			allowed = true;
		}

		return allowed;
	}

	// Places two overlapping cars one behind the other and keeps them apart sideways.
	private static void pushApart(Car first, int position, int firstHalf, Car second, int secondHalf, boolean secondAhead) {
		// The second car is placed the two half lengths ahead of or behind the first.
		int secondPosition = secondAhead ? position + firstHalf + secondHalf : position - firstHalf - secondHalf;
		// The side impulse is 10.0 times the speed difference times 0.205, capped at 10.0: a
		// difference of 2.0 gives 4.1.
		int impulse = FixedMath.multiply(655360, Math.min(65536, FixedMath.multiply(Math.abs(first.velocity() - second.velocity()), 13429)));
		if (secondAhead) {
			first.stopBehind(position);
			second.stopAhead(secondPosition);
			second.addSideImpulse(impulse);
		} else {
			first.stopAhead(position);
			second.stopBehind(secondPosition);
			second.addSideImpulse(-impulse);
		}
		// Closer than a quarter of the combined lengths, the second car is moved sideways clear of
		// the first, using 1.5 times each half length as widths.
		if (first.distanceTo(second) < first.length() + second.length() >> 2) {
			int lateral = first.lateral();
			int otherLateral = second.targetLateral();
			int firstWidth = FixedMath.multiply(firstHalf, 98304);
			int secondWidth = FixedMath.multiply(secondHalf, 98304);
			if (secondAhead && lateral + firstWidth > otherLateral - secondWidth) {
				second.setLateral(lateral + firstWidth + secondWidth);
				return;
			}
			if (!secondAhead && lateral - firstWidth < otherLateral + secondWidth) {
				second.setLateral(lateral - firstWidth - secondWidth);
			}
		}
	}

	/**
	 * Touching means within 1.2 along and 0.7 sideways, with at least one car collidable.
	 */
	private static boolean isTouching(Car first, Car second) {
		if (!first.isCollidable() && !second.isCollidable()) {
			return false;
		}
		if (Math.abs(first.distanceTo(second)) > 78643) {
			return false;
		}
		if (Math.abs(first.lateralDistanceTo(second)) > 45875) {
			return false;
		}
		return true;
	}

	/**
	 * Near uses the wider 3.0 along and 2.0 sideways; null cars are never near.
	 */
	private static boolean isNear(Car first, Car second) {
		if (first != null && second != null) {
			if (!first.isCollidable() && !second.isCollidable()) {
				return false;
			}
			if (Math.abs(first.distanceTo(second)) > 196608) {
				return false;
			}
			if (Math.abs(first.lateralDistanceTo(second)) > 131072) {
				return false;
			}
			return true;
		}
		return false;
	}

	// Pushes the first car sideways away from the second one.
	private static void deflect(Car first, Car second) {
		int lateral = first.lateral();
		int otherLateral = second.lateral();
		int speed = second.speed();
		// Same-direction cars push by their speed difference; oncoming cars use the other car's
		// full speed.
		if (!Car.isOncoming(first, second)) {
			speed -= first.speed();
		}
		// The push grows linearly up to 3.5 at a speed of 9.375.
		int push = FixedMath.multiply(229376, FixedMath.divide(Math.min(speed, 614400), 614400));
		if (lateral > otherLateral) {
			first.setLateralSpeed(-push);
		} else if (lateral < otherLateral) {
			first.setLateralSpeed(push);
		}
		first.setState(0, 0);
	}

	// The collision pass: of two touching cars the rear one hits the front one while it is
	// faster, and they are pushed apart; oncoming cars deflect each other.
	private final void collideCars() {
		for (int i = 0; i < cars.length; i++) {
			for (int j = i + 1; j < cars.length; j++) {
				Car rear = cars[i];
				Car front = cars[j];
				// Ghosts and regions (not collidable) are driven through.
				if (!rear.isCollidable() || !front.isCollidable() || !isTouching(rear, front)) {
					continue;
				}
				// The pair is swapped so rear is the car behind.
				if (rear.distanceTo(front) < 0) {
					rear = front;
					front = cars[i];
				}
				if (Car.isOncoming(rear, front)) {
					deflect(rear, front);
					deflect(front, rear);
				} else if (rear.speed() > front.speed() && rear.distanceTo(front) < rear.length() + front.length() >> 1) {
					// A rear-end hit needs the two footprints to overlap; pushApart leaves them just touching.
					collide(rear, front);
					pushApart(rear, rear.getPosition(), rear.length() >> 1, front, front.length() >> 1, true);
				} else {
					continue;
				}
				// A contact involving the player reports action 4 with the other car's type.
				if (rear == playerCar || front == playerCar) {
					applyAction(4, (rear == playerCar ? front : rear).type());
				}
			}
		}
	}

	// Rear-end hit: the first car loses speed, part of it goes to the second car.
	private void collide(Car first, Car second) {
		first.setHit(true);
		second.setHit(true);
		// share is the part of the hit taken by the second car, from its weight.
		int share = gameState.impactShare(second.weight());
		int keep = 65536 - share;
		int pass = share > 0 ? 72089 : 0;
		Car playerCar = this.playerCar;
		if (first == playerCar) {
			resetTimeSinceHit();
			cleanRace = false;
		}
		int speed = first.speed();
		// The player hitting a car with attribute MIN_VALUE keeps its full speed.
		int firstSpeed = first == playerCar && second.hasAttribute(Integer.MIN_VALUE) ? speed : Math.max(0, FixedMath.multiply(speed, keep));
		// The second car gets 1.1 times the first car's new speed when share is positive: share
		// 0.25 at speed 10.0 leaves 7.5 and 8.25.
		int secondSpeed = Math.max(0, FixedMath.multiply(firstSpeed, pass));
		first.setSpeed(firstSpeed);
		second.setSpeed(secondSpeed);
		// A share above 0.5 puts the first car in state 6.
		if (share > 32768) {
			first.setState(6, 1);
		}
		if (share > 0) {
			second.knockBack();
		}
	}

	/**
	 * While a points popup runs, the amount is added to the shown total and the count-up restarts;
	 * bonusTotal keeps the race sum.
	 */
	private void addBonus(int amount) {
		if (amount != 0) {
			if (4 == popupKind && popupPhase != 0) {
				startSeek(popupPoints + amount);
			} else {
				startSeek(amount);
			}
			bonusTotal += amount;
		}
	}

	private final void setupViewport() {
		int width = this.canvasWidth;
		int height = this.canvasHeight;
		int[] rect = viewportRect;
		rect[2] = this.canvasWidth;
		rect[3] = 0;
		rect[0] = width;
		// rect[3] is 0, so rect[1] is the full canvas height.
		rect[1] = height - viewportRect[3];
		environment.refresh(3);
	}

	private final void setInput(int bits) {
		if (bits == -1) {
			// For -1 this clears bits 0x200 and 0x200000, unless nonTutorialBit lets them through.
			// nonTutorialBit is 512 (0x200) outside mode 7.
			bits &= 0xffdffdff | nonTutorialBit;
		}
		statusMask |= bits;
	}

	private final void clearInput(int bits) {
		statusMask &= ~bits;
	}

	/**
	 * Rebuilds statusMask each frame: loading, intro, state 103 and 120 set a fixed mask and
	 * return, and other states add bit 16, bit 1 in race states outside mode 7, popup timing,
	 * tutorial bits and bit 4 once the player exists.
	 */
	private final void updateState(int elapsed) {
		switch (stateManager.state) {
			case 97:
				statusMask = 0;
				setInput(262144);
				return;
			case 99:
				statusMask = 0;
				setInput(393216);
				return;
			case 100:
				setInput(131072);
				break;
			case 103:
				statusMask = 0;
				setInput(131072);
				return;
			case 120:
				statusMask = 0;
				return;
			default:
				break;
		}
		setInput(16);
		if ((stateManager.state == 102 || stateManager.state == 100) && gameMode != 7) {
			setInput(1);
		}
		if (!isPaused()) {
			// countdownMs wraps back up by 4000 whenever it falls below 0.
			countdownMs -= elapsed;
			if (countdownMs < 0) {
				countdownMs += 4000;
			}
			if (popupPhase != 0) {
				if (popupPhase == 2) {
					int current = popupTime;
					int target;
					int next;
					// popupTime moves forward by elapsed each update. It snaps to the curve
					// value once it would reach it, which also ends the step. This only happens
					// while not paused.
					if ((target = layout.showTime(36, current)) <= current + elapsed) {
						next = target;
						popupPhase = 0;
					} else {
						next = current + elapsed;
					}
					popupTime = next;
				}
			}
		}
		switch (gameMode) {
			case 7:
				nonTutorialBit = 0;
				// In mode 7, bit 524288 mirrors whether tutorialStep is positive.
				if (tutorialStep > 0) {
					setInput(524288);
				} else {
					clearInput(524288);
				}
				if (gameMode == 7) {
					clearInput(1048576);
				}
				break;
			default:
				nonTutorialBit = 512;
				setInput(nonTutorialBit);
				break;
		}
		clearInput(2);
		if (playerCar != null) {
			setInput(4);
		}
	}

	private Text lapText() {
		Environment renderer;
		Text buffer = (renderer = this.environment).scratchBuffer();
		int lap = playerCar.getLap() + 1;
		int lapCount = this.lapLimit;
		// getLap() is zero based. The shown lap is clamped to 1..lapCount so it never exceeds the
		// total after the finish.
		int shown = Math.min(Math.max(lap, 1), lapCount);
		int[] args;
		(args = IntPool.get().obtain(2))[0] = shown;
		args[1] = lapCount;
		renderer.format(buffer, renderer.text(393), args);
		IntPool.get().release();
		return buffer;
	}

	/**
	 * Like lapText, but counts the player's checkpoint against raceLaps, with text 392.
	 */
	private Text checkpointText() {
		Environment renderer;
		Text buffer = (renderer = this.environment).scratchBuffer();
		int checkpoint = playerCar.checkpoint() + 1;
		byte checkpointCount = this.raceLaps;
		int shown = Math.min(Math.max(checkpoint, 1), checkpointCount);
		int[] args;
		(args = IntPool.get().obtain(2))[0] = shown;
		args[1] = checkpointCount;
		renderer.format(buffer, renderer.text(392), args);
		IntPool.get().release();
		return buffer;
	}

	private boolean isPaused() {
		switch (stateManager.state) {
			case 106:
			case 107:
			case 108:
			case 122:
			case 123:
			case 124:
			case 125:
				// The first paused frame in these states stops all sounds; state 117 pauses
				// without stopping them.
				if (!wasPaused) {
					gameState.stopSounds();
					wasPaused = true;
				}
				return true;
			case 117:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Hints are dropped while a primary message shows; quick ones last 750 ms, others 3000.
	 */
	private void showHint(Text message, boolean quick) {
		if (primaryTimer <= 0) {
			hintText.setLength(0);
			hintText.append(message);
			hintTimer = quick ? 750 : 3000;
		}
	}

	public final void showMessage(int textId) {
		showMessageFor(textId, false, false);
	}

	private void showMessageFor(int textId, boolean primary, boolean quick) {
		Text buffer = environment.scratchBuffer();
		// appendTextId fills the environment's shared buffer, so the text is copied into a queue
		// before that buffer is reused.
		environment.appendTextId(textId);
		if (primary) {
			primaryText.setLength(0);
			primaryText.append(buffer);
			primaryTimer = quick ? 750 : 3000;
			// The hint is cleared so the primary message shows alone.
			hintTimer = 0;
			return;
		}
		showHint(buffer, quick);
	}

	private final int checkpointSpeedSum() {
		int total = 0;
		for (int i = 0; i < checkpointSpeeds.length; i++) {
			// Negative readings count as zero.
			total += checkpointSpeeds[i] > 0 ? checkpointSpeeds[i] : 0;
		}
		return total;
	}

	private final void startSeek(int seekTarget) {
		this.popupPoints = seekTarget;
		popupKind = 4;
		popupPhase = 2;
		// popupPhase 2 makes updateState raise popupTime from 0 on the following updates.
		popupTime = 0;
	}

	// Builds the mini map: the track outline plus the start and finish lines.
	private void buildMiniMap() {
		boolean openTrack = (trackFlags & 2) != 0;
		RandomGenerator track = this.raceTrack;
		int lineCount = openTrack ? 3 : 2;
		if (gameMode == 6) {
			lineCount--;
		}
		short[][] lines = new short[lineCount][];
		int[] colors = new int[lineCount];
		int[] point = scratchA;
		int[] direction = scratchB;
		int line = 0;
		int pointCount;
		// Closed tracks repeat the first point at the end to close the loop.
		lines[0] = new short[((pointCount = track.segmentCount()) + (openTrack ? 0 : 1)) << 1];
		colors[0] = 13421772;
		int index = 0;
		for (int i = 0; i < pointCount; i++) {
			track.sample(track.segmentStart(i), point, null, null);
			// Map points are whole world units of x and z.
			lines[0][index] = (short) (point[0] >> 16);
			lines[0][index + 1] = (short) (point[2] >> 16);
			index += 2;
		}
		if (!openTrack) {
			lines[0][index] = lines[0][0];
			lines[0][index + 1] = lines[0][1];
		}
		line++;
		if (gameMode != 6) {
			lines[1] = new short[4];
			colors[1] = 16777215;
			track.sample(startPosition, point, direction, null);
			FixedMath.normalize(direction);
			// The start line runs 3.5 to each side of the track, across its direction.
			lines[1][0] = (short) ((point[0] + FixedMath.multiply(direction[2], -229376)) >> 16);
			lines[1][1] = (short) ((point[2] - FixedMath.multiply(direction[0], -229376)) >> 16);
			lines[1][2] = (short) ((point[0] + FixedMath.multiply(direction[2], 229376)) >> 16);
			lines[1][3] = (short) ((point[2] - FixedMath.multiply(direction[0], 229376)) >> 16);
			line++;
		}
		if (openTrack) {
			lines[line] = new short[4];
			colors[line] = 16777215;
			track.sample(finishDistance, point, direction, null);
			FixedMath.normalize(direction);
			lines[line][0] = (short) ((point[0] + FixedMath.multiply(direction[2], -229376)) >> 16);
			lines[line][1] = (short) ((point[2] - FixedMath.multiply(direction[0], -229376)) >> 16);
			lines[line][2] = (short) ((point[0] + FixedMath.multiply(direction[2], 229376)) >> 16);
			lines[line][3] = (short) ((point[2] - FixedMath.multiply(direction[0], 229376)) >> 16);
		}
		miniMap = new TrackData();
		miniMap.setLines(lines, colors);
		// hud is the transform paintOverlay fills each paint.
		hud = new Hud();
		Car[] cars = this.cars;
		for (int i = 0; i < cars.length; i++) {
			// Each car's map node starts hidden.
			TrackData carNode = cars[i].mapNode();
			miniMap.add(carNode);
			carNode.prepare();
			carNode.setVisible(false);
		}
	}

	private void setTargetNear(boolean nowNear) {
		if (this.targetNear != nowNear) {
			this.targetNear = nowNear;
		}
	}

	// Position of a label drawn just above the car.
	private final void labelPosition(int[] position, Car car) {
		position[0] = car.screenX();
		int type = car.variant();
		// The label sits 3 px above the car's sprite at its distance tier.
		int offset = Gfx.height(gameState.carSpriteId(type), distanceTier(car.depth())) + 3;
		position[1] = car.screenY() - offset;
	}

	private final void drawLapLabel(Graphics graphics, Car car) {
		int[] position = scratchA;
		if (car == nearestRacerBehind) {
			edgeLabelPosition(position, car);
		} else {
			labelPosition(position, car);
		}
		int x = position[0];
		int y = position[1];
		// Frame 299 is the label background for every label.
		Gfx.drawFrame(graphics, 299, 0, x, y);
		if (gameMode != 7) {
			int lap = car.getLap() + 1;
			Text buffer = environment.scratchBuffer();
			gameState.formatNumber(lap, false, buffer);
			environment.draw(buffer, 2, x, y - 2, 33);
		}
	}

	// Keeps the label of a car far behind the player at the bottom edge of the screen.
	private void edgeLabelPosition(int[] position, Car car) {
		int y = canvasHeight - Gfx.height(299, 0);
		int dx = car.lateral() - playerCar.lateral();
		// The offset is dx times half of scaleTable[63], rounded to the nearest integer by the
		// +32768.
		int offset = (FixedMath.multiply(scaleTable[63] << 15, dx) + 32768) >> 16;
		int x;
		if ((x = (viewWidth >> 1) + offset) < 0) {
			x = 0;
		} else if (x >= viewWidth) {
			x = viewWidth - 1;
		}
		// A car within 0.8 of the player's progress gets the normal position above it.
		if (playerCar.progress() - car.progress() < 52428) {
			labelPosition(position, car);
			return;
		}
		position[0] = x;
		position[1] = y;
	}

	private void drawSpeedLabel(Graphics graphics, Car car) {
		int[] position = scratchA;
		if (car == nearestRacerBehind) {
			edgeLabelPosition(position, car);
		} else {
			labelPosition(position, car);
		}
		int x = position[0];
		int y = position[1];
		Gfx.drawFrame(graphics, 299, 0, x, y);
		// The shown speed is displaySpeed >> 12, followed by text 173.
		int speed = car.displaySpeed() >> 12;
		Text buffer = environment.scratchBuffer();
		gameState.formatNumber(speed, false, buffer);
		buffer.append(" ");
		buffer.append(getString(173));
		environment.draw(buffer, 2, x, y - 2, 33);
	}

	private void drawMarker(Graphics graphics, Car car) {
		int[] position = scratchC;
		if (car != nearestRacerBehind && car != nearestChaserBehind) {
			labelPosition(position, car);
		} else {
			edgeLabelPosition(position, car);
		}
		int x = position[0];
		int y = position[1];
		if (markerAnim.isLoaded()) {
			markerAnim.paint(graphics, x, y);
			return;
		}
		// The first call only loads the animation; painting starts on the next paint.
		markerAnim.load(330, 4);
	}

	/**
	 * Returns the first section whose box holds the point, or -1.
	 */
	private byte findRegion(int x, int y, int unused) {
		for (byte i = 0; i < trackSectionCount; i++) {
			Segment region = segmentBounds[i];
			if (x >= region.minX && x <= region.maxX && y >= region.minZ && y <= region.maxZ) {
				return i;
			}
		}
		return -1;
	}

	public final Car getPlayerCar() {
		return playerCar;
	}

	public final RandomGenerator getTrack() {
		return raceTrack;
	}

	public final void onCrash() {
		crashCount++;
		triggerEvent(5, 0);
	}

	public final void onTargetDown() {
		triggerEvent(7, 0);
		// In mode 6 a takedown counts a bust, blocks grabs for 1500 ms and schedules the next
		// piece in 1 to 5 seconds.
		if (gameMode == 6) {
			grabCooldown = 1500;
			nextGrabDelay = gameState.randomInt(1000, 5000);
			bustCount++;
			return;
		}
		if (gameMode == 7) {
			endRace();
			return;
		}
		stateManager.setState(103);
	}

	/**
	 * Does nothing unless the state manager is idle.
	 */
	private void showEndMenu() {
		if (stateManager.isIdle()) {
			gameState.stopSounds();
			stateManager.showScreen(0, 6);
		}
	}

	private void finishRace() {
		// canAdvance picks state 103 or 104.
		if (canAdvance()) {
			stateManager.setState(103);
		} else {
			stateManager.setState(104);
		}
		if (gameMode != 7) {
			if (cleanRace) {
				gameState.unlock(16384);
			}
			int record;
			// At tier 3 the first record 64 is the gap to the car behind over its speed, >> 6.
			if (nearestRacerBehind != null && !gameState.hasRecord(64) && computeTier() == 3 && (record = FixedMath.divide(Math.abs(nearestRacerBehind.getRelativePosition()), nearestRacerBehind.speed()) >> 6) > 0) {
				gameState.setRecord(64, record);
			}
			// Each tier has its own finish message; tier -1 shows 429.
			switch (computeTier()) {
				case 1:
					showMessageFor(439, true, false);
					return;
				case 2:
					showMessageFor(438, true, false);
					return;
				case 3:
					showMessageFor(437, true, false);
					return;
				default:
					showMessageFor(429, true, false);
					break;
			}
		}
	}

	private final void advanceState() {
		switch (stateManager.state) {
			// Loading done leads to race setup in state 101.
			case 97:
				stateManager.enter(101);
				modeLessonShown = false;
				return;
			case 99:
				// Modes 4 to 7 skip the start sequence state 100; mode 6 also sets its time limit,
				// 240 seconds when the level gives none.
				if (gameMode != 7 && gameMode != 5 && gameMode != 4 && gameMode != 6) {
					stateManager.setState(100);
					return;
				}
				if (gameMode == 6) {
					timeLeft = gameState.timeLimitFor(gameState.currentLevel()) * 1000;
					if (timeLeft == 0) {
						timeLeft = 240000;
					}
				}
				stateManager.setState(102);
				return;
			case 100:
				stateManager.setState(102);
				return;
			case 103:
			case 104:
			case 105:
				// The tutorial shows the end menu if there is more to play and otherwise resumes
				// at screen 24.
				if (gameMode == 7) {
					if (gameState.hasNext()) {
						showEndMenu();
						return;
					}
					gameState.stopSounds();
					gameState.setResume(true);
					gameState.showScreen(24);
					return;
				}
				// The final race goes to 108, others to 107.
				if (gameState.isFinalRace()) {
					stateManager.setState(108);
					return;
				}
				stateManager.setState(107);
				break;
			default:
				break;
		}
	}

	public final void checkJumpLesson() {
		if (gameMode == 7 && tutorialStep == 11 && targetLocked) {
			endRace();
		}
	}

	public final boolean isSpecialsLesson() {
		if (gameMode == 7 && tutorialStep >= 31 && tutorialStep < 35) {
			return true;
		}
		return false;
	}

	/**
	 * Integer.MIN_VALUE when no obstacle has been spawned.
	 */
	public final int getSpecialLateral() {
		if (lastTarget != null) {
			return lastTarget.lateral();
		}
		return Integer.MIN_VALUE;
	}

	public final boolean isFirstSpecialLesson() {
		if (gameMode == 7 && tutorialStep == 32) {
			return true;
		}
		return false;
	}

	public final boolean isSecondSpecialLesson() {
		if (gameMode == 7 && tutorialStep == 34) {
			return true;
		}
		return false;
	}

	/**
	 * Sets ended once; steps 5 and 11 also arm a 2000 ms delay, which the tutorial loop waits on
	 * before moving on.
	 */
	public final void endRace() {
		if (ended) {
			return;
		}
		switch (tutorialStep) {
			case 5:
			case 11:
				stepDelay = 2000;
				break;
			default:
				break;
		}
		ended = true;
	}

	/**
	 * Odd steps call push(117) and mostly advance lessonNumber. Even steps only arm a delay, in
	 * milliseconds judging by the 2000 and 5000 values. tutorialStep is recorded even for values
	 * with no case.
	 */
	private final void setPhase(int current) {
		Screen input = this.stateManager;
		switch(current) {
		case 1:
			this.lessonNumber = 1;
			input.push(117);
			this.boostGauge = 6553600;
			break;
		case 2:
			this.stepDelay = 2000;
			break;
		case 3:
			input.push(117);
			++this.lessonNumber;
			break;
		case 4:
			this.stepDelay = 2000;
			break;
		case 5:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			break;
		case 6:
			this.stepDelay = 2000;
			break;
		case 7:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			Car car = this.playerCar;
			int cx = car.getPosition();
			RandomGenerator table = car.getTrack();
			int p = 3;
			int y = table.wrap(cx + 655360);

			// Three kind-7 sprites at lateral -0.8, at 10.0, 8.0 and 6.0 ahead of the player.
			for(int dy = -52428; --p >= 0; y -= 131072) {
				this.spawnSprite(7, -1, y, dy);
			}

			// The draw order is rebuilt after spawning so the new sprites are walked by placeSprites.
			this.sortDrawOrder();
			break;
		case 8:
			this.stepDelay = 2000;
			break;
		case 9:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			break;
		case 10:
			this.stepDelay = 2000;
			break;
		case 11:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			this.targetLocked = false;
			this.boostGauge = 6553600;
			this.gaugeBlinkTimer = 1000;
			break;
		case 12:
			this.stepDelay = 2000;
			break;
		case 13:
			input.push(117);
			++this.lessonNumber;
			// Step 13 expects 12.0 of boost.
			this.boostBudget = 786432;
			break;
		case 14:
			this.stepDelay = 2000;
			car = this.playerCar;
			cx = car.getPosition();
			// The step 14 car is placed 10.0 ahead.
			this.currentTarget = this.spawnKindFour(car.getTrack().wrap(cx + 655360));
			break;
		case 15:
			input.push(117);
			++this.lessonNumber;
			break;
		case 16:
			this.stepDelay = 4000;
			break;
		case 17:
			input.push(117);
			++this.lessonNumber;
			this.stepDelay = 5000;
			break;
		case 18:
			this.stepDelay = 2000;
			break;
		case 19:
			input.push(117);
			++this.lessonNumber;
			this.stepDelay = 5000;
			break;
		case 20:
			this.stepDelay = 2000;
			break;
		case 21:
			input.push(117);
			++this.lessonNumber;
			car = this.playerCar;
			cx = car.getPosition();
			table = car.getTrack();
			y = table.wrap(cx + 655360);
			// The obstacle pair goes 10.0 ahead and the goal 10.0 beyond it.
			this.spawnLinkedPair(y, 23, false);
			this.goalPosition = table.wrap(y + 655360);
			break;
		case 22:
			this.stepDelay = 2000;
			break;
		case 23:
			input.push(117);
			break;
		case 24:
			input.push(117);
			this.lessonNumber = 1;
			this.stepDelay = 5000;
			this.boostGauge = 0;
			car = this.playerCar;
			cx = car.getPosition();
			// The step 24 piece is placed 40.0 ahead.
			this.currentEntry = this.spawnWeightedPiece(car.getTrack().wrap(cx + 2621440));
			this.lastTarget = null;
			break;
		case 25:
			this.stepDelay = 2000;
			break;
		case 26:
			input.push(117);
			++this.lessonNumber;
			break;
		case 27:
			this.stepDelay = 2000;
			break;
		case 28:
			input.push(117);
			++this.lessonNumber;
			break;
		case 29:
			this.stepDelay = 2000;
			break;
		case 30:
			input.push(117);
			++this.lessonNumber;
			break;
		case 31:
			this.stepDelay = 2000;
			break;
		case 32:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			break;
		case 33:
			this.stepDelay = 2000;
			this.lastTarget = null;
			break;
		case 34:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			break;
		case 35:
			this.stepDelay = 2000;
			this.lastTarget = null;
			break;
		case 36:
			input.push(117);
			++this.lessonNumber;
			this.ended = false;
			break;
		case 37:
			this.stepDelay = 2000;
			break;
		case 38:
			input.push(117);
			this.stepDelay = 5000;
		}

		this.tutorialStep = current;
	}

	/**
	 * In mode 7 an odd step and the delay step after it share one text. Steps 23 and 38 have no
	 * delay partner. Unmatched values return -1.
	 */
	private final int getStepTextId() {
		if (this.gameMode == 7) {
			switch(this.tutorialStep) {
			case 1:
			case 2:
				return 250;
			case 3:
			case 4:
				return 251;
			case 5:
			case 6:
				return 252;
			case 7:
			case 8:
				return 253;
			case 9:
			case 10:
				return 254;
			case 11:
			case 12:
				return 255;
			case 13:
			case 14:
				return 256;
			case 15:
			case 16:
				return 257;
			case 17:
			case 18:
				return 258;
			case 19:
			case 20:
				return 259;
			case 21:
			case 22:
				return 260;
			case 23:
				return 261;
			case 24:
			case 25:
				return 262;
			case 26:
			case 27:
				return 263;
			case 28:
			case 29:
				return 264;
			case 30:
			case 31:
				return 265;
			case 32:
			case 33:
				return 266;
			case 34:
			case 35:
				return 267;
			case 36:
			case 37:
				return 268;
			case 38:
				return 269;
			}
		} else {
			switch(this.gameMode) {
			case 0:
				return 272;
			case 1:
				return 273;
			case 2:
				return 277;
			case 3:
				return 278;
			case 4:
				return 275;
			case 5:
				return 274;
			case 6:
				return 276;
			}
		}

		return -1;
	}

	/**
	 * Tiers 1, 2 and 3 give masks 1, 3 and 7, one bit per grade reached; -1 gives 0.
	 */
	private byte getGradeMask() {
		int gradeBits = 0;
		switch(this.computeTier()) {
		case 1:
			gradeBits = 1;
			break;
		case 2:
			gradeBits = 3;
			break;
		case 3:
			gradeBits = 7;
		}

		return (byte)gradeBits;
	}

	/**
	 * Held key 5 forces a fail and key 4 a pass; otherwise a tier is needed, and strict mode 6
	 * demands tier 3.
	 */
	private boolean canAdvance() {
		if (this.gameState.isKeyHeld(5)) {
			return false;
		} else if (this.gameState.isKeyHeld(4)) {
			return true;
		} else if (this.computeTier() != -1) {
			return this.gameState.isStrictMode() && this.gameMode == 6 && this.computeTier() < 3 ? false : true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 1..3, higher being better, or -1 when chaseMeter is out of range or the mode has no
	 * rule (mode 7).
	 */
	private byte computeTier() {
		int currentMode = this.gameMode;
		int achieved = this.playerCar.getPlace();
		byte levelId = this.gameState.currentLevel();
		boolean special = this.gameState.isSpecialLevel(levelId);
		byte tier = -1;
		// Special levels need chaseMeter above -100.0 unless in mode 6. Other levels need it below
		// 100.0.
		if (special && (this.chaseMeter > -METER_MAX || currentMode == 6) || !special && this.chaseMeter < METER_MAX) {
			switch(currentMode) {
			case 0:
			case 1:
			case 2:
				// Places 0, 1 and 2 give tiers 3, 2 and 1.
				tier = achieved == 0 ? 3 : (achieved == 1 ? 2 : (achieved == 2 ? 1 : tier));
				break;
			case 3:
				achieved = this.checkpointSpeedSum();
				int[] data;
				// Thresholds are 16.16; only their whole parts are compared.
				int low = (data = this.gameState.getThresholds(this.gameState.currentLevel()))[0] >> 16;
				int mid = data[1] >> 16;
				int high = data[2] >> 16;
				tier = achieved >= high ? 3 : (achieved >= mid ? 2 : (achieved >= low ? 1 : tier));
				break;
			case 4:
			case 5:
				// Time is cut to whole seconds: 61500 ms counts as 61000 and needs high of at
				// least 61 for tier 3.
				achieved = this.getRaceTime() / 1000 * 1000;
				low = (data = this.gameState.getThresholds(this.gameState.currentLevel()))[0] >> 16;
				mid = data[1] >> 16;
				high = data[2] >> 16;
				tier = achieved <= high * 1000 ? 3 : (achieved <= mid * 1000 ? 2 : (achieved <= low * 1000 ? 1 : tier));
				break;
			case 6:
				low = (data = this.gameState.getThresholds(this.gameState.currentLevel()))[0] >> 16;
				mid = data[1] >> 16;
				high = data[2] >> 16;
				// Mode 6 grades by bustCount.
				tier = this.bustCount >= high ? 3 : (this.bustCount >= mid ? 2 : (this.bustCount >= low ? 1 : tier));
			}
		}

		return tier;
	}

	public final void startBrake() {
		this.applyAction(3, 0);
	}

	/**
	 * Turns a game event into points, a boost and a message; in pursuit races most rewards become
	 * penalties.
	 */
	public final void applyAction(int action, int param) {
		int points = 0;
		int boost = 0;
		int messageId = 0;
		boolean byHit = false;
		scoring: {
			switch(action) {
			// Action 1: 10 points and 10.0 boost, or a 10 point penalty.
			case 1:
				if (this.gameState.isPursuit()) {
					boost = 0;
					points -= 10;
					messageId = 424;
					break scoring;
				}
				boost = 655360;
				points += 10;
				messageId = 424;
				break scoring;
			// Action 2: points from getBonusPoints with 5.0 boost, counted as an overtake in every
			// race.
			case 2: {
				int bonus = this.gameState.getBonusPoints(param);
				if (this.gameState.isPursuit()) {
					boost = 0;
					points = -bonus;
					messageId = 443;
				} else {
					boost = 327680;
					points = bonus;
					messageId = 444;
				}

				++this.overtakeCount;
				this.gameState.recordEvent(8388608, 1);
				break scoring;
			}
			// Action 3: 50 points and 20.0 boost.
			case 3:
				if (!this.gameState.isPursuit()) {
					boost = 1310720;
					points += 50;
					messageId = 428;
					break scoring;
				}
				boost = 0;
				points -= 50;
				messageId = 446;
				break scoring;
			// Action 4 scores a hit only while the player is not disabled.
			case 4:
				if (!this.playerCar.isDisabled()) {
					if (this.gameState.isPursuit()) {
						points -= 20;
						boost = 0;
						messageId = 446;
					}

					this.gameState.recordEvent(4, 1);
					break;
				}
				break scoring;
			case 5:
				if (!this.gameState.isPursuit()) {
					boost = 3276800;
					points += 500;
					messageId = 430;
					break scoring;
				}
				boost = 0;
				points -= 500;
				messageId = 446;
				break scoring;
			case 6:
				break;
			// Action 7 fills the boost in pursuit races only, and always records event 1024.
			case 7:
				if (this.gameState.isPursuit()) {
					points = 0;
					boost = 6553600;
					messageId = 421;
				}

				this.gameState.recordEvent(1024, 1);
				break scoring;
			default:
				break scoring;
			}

			// actions 4 and 6 score by the kind of hit given in param
			if (!this.gameState.isPursuit()) {
				switch(param) {
				case 0:
				case 1:
				case 2:
				case 6:
					points += 20;
					break;
				// Param 7 clears the points of a hit.
				case 7:
					points = 0;
					break;
				default:
					break;
				}

				messageId = 442;
				byHit = true;
			}
		}

		if (boost != 0) {
			if (this.gameState.hasBoost()) {
				// With the boost upgrade the amount is scaled by the upgrade factor.
				boost = FixedMath.multiply(boost, GameUtil.upgradeFactor(1, 2, 98304));
			}

			// Outside the allowed tutorial steps no boost is given.
			if (!this.isInputAllowed()) {
				boost = 0;
			}

			// boostBudget drops by the whole boost even when the cap below clips the gauge.
			int gauge = this.boostGauge + boost;
			this.boostBudget -= boost;
			if (gauge > 6553600) {
				gauge = 6553600;
			}

			// gaugeBlinkTimer is reset only when the gauge actually changes, so a boost at the 100.0 cap
			// leaves it running.
			if (gauge != this.boostGauge) {
				this.gaugeBlinkTimer = 1000;
				this.boostGauge = gauge;
			}

			// A message is shown directly only for point-free boosts. Scored actions report through
			// popupMessage instead.
			if (points == 0) {
				this.showMessageFor(messageId, true, false);
			}
		}

		if (points != 0) {
			// With popupPhase 2, hit points are added without building the text.
			if (this.popupPhase == 2 && byHit) {
				this.addBonus(points);
				return;
			}

			this.addBonus(points);
			if (messageId != 0) {
				// The popup text is a fresh Text made from the message.
				this.popupMessage = new Text("\\0");
				this.popupMessage = this.popupMessage.append(this.environment.text(messageId));
			}
		}
	}

	private final int getRaceTime() {
		Car car = this.playerCar;
		int time;
		switch(this.gameMode) {
		case 2:
			// Mode 2 uses the main time on stage 0, the extra time later if present, and otherwise
			// the sum like other modes.
			if (car.getStage() == 0) {
				time = car.getMainTime();
				break;
			} else if (car.hasExtraTime()) {
				time = car.getExtraTime();
				break;
			}
		default:
			time = car.getExtraTime() + car.getMainTime();
		}

		return time;
	}

	/**
	 * Draws one road row from roadImage and records its colour run; paintItem paints those runs as
	 * ground bands at the start of the next paint.
	 */
	private void drawSpan(Graphics g, Image image, int index,
			int y, int screenX, int left, int wrapLen,
			int offset, int[] baseOffsets) {
		// The row's distance plus 1.2 times the camera position is wrapped once at the track
		// length; its whole part's parity picks the stripe.
		if ((screenX += offset) > wrapLen) {
			screenX -= wrapLen;
		}

		// The span starts at the view's left offset plus this row's curve shift.
		int spanX = left + baseOffsets[index];
		short srcX = 0;
		++this.spanRowCount;
		int previousColor = this.spanColor;
		int color;
		int drawX;
		short width;
		// odd stripes are taken from the mirrored image row
		if ((screenX >> 16 & 1) == 0) {
			color = this.evenStripeColor;
			drawX = spanX - evenDrawOffsets[index];
			width = scaleTable[index];
		} else {
			int mirrored = 63 - index;
			color = this.oddStripeColor;
			drawX = spanX - oddDrawOffsets[index];
			srcX = scaleTable[mirrored];
			width = oddRowWidths[index];
			index = mirrored;
		}

		if (width > 0) {
			g.drawRegion(image, srcX, index, width, 1, 0, drawX, y, 20);
		}

		int[] spans;
		// spans[1] == -1 marks that no run has started this paint.
		if ((spans = this.spanBuffer)[1] == -1) {
			spans[1] = y;
		} else if (color != previousColor) {
			// Closing run n writes its colour and call count, then the start row of run n + 1 into
			// slot 1 of the next triple. The buffer therefore needs spanCount * 3 + 5 ints.
			int base = this.spanCount * 3;
			spans[base] = previousColor;
			spans[base + 2] = this.spanRowCount;
			spans[base + 1 + 3] = y;
			this.spanRowCount = 0;
			++this.spanCount;
		}

		this.spanColor = color;
	}

	/**
	 * Walks drawOrder backwards in a circle from spriteCursor. It places sprites whose distance ahead
	 * of viewPosition lies in (windowStart, windowEnd]. It stops at the first sprite outside that range, or after
	 * one full lap. spriteCursor keeps the stop point so the next row resumes there.
	 */
	private void placeSprites(int index, int y, int screenX, int windowStart, int windowEnd, int spriteClip, int viewPosition, int[] baseOffsets) {
		int start = this.spriteCursor;
		int slot = start;
		Car[] sprites = this.drawOrder;
		int scale = scaleTable[index] << 15;
		int baseOffset = baseOffsets[index];
		int distance;
		if ((distance = this.wrapDiff(viewPosition, sprites[start].getPosition())) < this.slopeTable[0]) {
			while(distance > windowStart && distance <= windowEnd) {
				Car sprite;
				if ((sprite = sprites[slot]).isVisible()) {
					int spriteX = sprite.lateral();
					// Lateral offset to pixels: lateral times half of scaleTable[index], times
					// 0.8.
					spriteX = FixedMath.multiply(spriteX, scale);
					spriteX = FixedMath.multiply(spriteX, 52428) >> 16;
					spriteX += screenX;
					spriteX += baseOffset;
					sprite.setX(spriteX);
					sprite.setY(y);
					sprite.setDistance(distance);
					sprite.setClipHeight(spriteClip);
				}

				if (--slot < 0) {
					slot += sprites.length;
				}

				if (start == slot) {
					break;
				}

				distance = this.wrapDiff(viewPosition, sprites[slot].getPosition());
			}
		}

		this.spriteCursor = slot;
	}

	/**
	 * Returns zones 0..8 symmetric about 4. This needs zoneLimit1 <= zoneLimit2 <= zoneLimit3 <=
	 * zoneLimit4. Both -zoneLimit1 and +zoneLimit1 fall in zone 4.
	 */
	private int zoneOf(int offset) {
		return offset < -this.zoneLimit4 ? 0 : (offset < -this.zoneLimit3 ? 1 : (offset < -this.zoneLimit2 ? 2 : (offset < -this.zoneLimit1 ? 3 : (offset <= this.zoneLimit1 ? 4 : (offset <= this.zoneLimit2 ? 5 : (offset <= this.zoneLimit3 ? 6 : (offset <= this.zoneLimit4 ? 7 : 8)))))));
	}

	/**
	 * Eight size tiers by distance, 0 for the farthest (above 394723) to 7 for the nearest (61800
	 * or less).
	 */
	private static int distanceTier(int value) {
		return value > 394723 ? 0 : (value > 274006 ? 1 : (value > 202309 ? 2 : (value > 153288 ? 3 : (value > 116523 ? 4 : (value > 86966 ? 5 : (value > 61800 ? 6 : 7))))));
	}

	// blends toward the next segment's offset over the last 5.0 units of the current one
	private int findTrackOffset() {
		RandomGenerator table = this.raceTrack;
		int carPosition = this.playerCar.getPosition();
		int segment = table.segmentAt(carPosition);
		int[] offsets = this.rowOffsets;
		int next = segment + 1;
		int toEnd = next == table.segmentCount() ? table.getLength() : table.segmentStart(next);
		toEnd -= carPosition;
		// The blend is linear: 2.5 before the segment end it is halfway.
		if (toEnd <= 327680) {
			// The last segment blends toward offset 0 of the first.
			int delta = segment == table.segmentCount() - 1 ? offsets[0] - offsets[segment] : offsets[next] - offsets[segment];
			return offsets[segment] + FixedMath.multiply(delta, FixedMath.divide(327680 - toEnd, 327680));
		} else {
			return offsets[segment];
		}
	}

	/**
	 * Distance from a forward to b within one lap, for values within one lap of each other.
	 */
	private int wrapDiff(int a, int b) {
		int diff = b - a;
		if (diff < 0) {
			diff += this.raceTrack.getLength();
		}

		return diff;
	}

	private void markUnsafe() {
		// modeLessonShown makes this fire at most once. It is skipped in mode 7, in completed modes,
		// and in strict mode 6.
		if (this.gameMode != 7 && !this.gameState.isModeCompleted(this.gameMode) && !this.modeLessonShown && (this.gameMode != 6 || !this.gameState.isStrictMode())) {
			this.modeLessonShown = true;
			this.stateManager.push(117);
		}
	}

	@Override
	public final void onStateEntered(final int code) {
		// Every event resets the shared matrix before it is handled.
		sharedMatrix.reset();
		switch (code) {
			// Resets the loader and frees the row arrays before loading starts again.
			case 97: {
				this.fadeTarget = -1;
				this.loadProgress = 0;
				this.loadIndex = 0;
				this.loadStep = 0;
				this.rowShifts = null;
				this.pieceLengths = null;
				this.pieceSlopes = null;
				this.pieceHeights = null;
				this.pieceRows = null;

				if (this.messageText != null) {
					this.messageText = null;
				}

				this.gameState.setInMenu(true);
				this.gameState.leaveGame();
				return;
			}
			case 98:
				return;
			case 99:
				return;
			// Hides every car, starts the fade-in, loads the start animation and begins the race.
			case 100:
				for (int index = this.cars.length - 1; index >= 0; index--) {
					this.cars[index].setVisible(false);
				}
				this.sequenceMode = MODE_FADE_IN;
				this.alpha = 0;
				this.startAnim.load(298, 16);
				this.beginRace();
				return;
			// Race setup, run once loading is done and again on restart.
			case 101: {
				// State 98 follows right away and passes on to the intro.
				stateManager.enter(98);
				this.gameState.setHudVisible(!this.gameState.isReplay() && !this.gameState.isDemo());
				if (this.gameState.isCareer()) {
					GameUtil.prepareCareer();
				}

				this.clearChasers();
				this.setChaseMeter(0);
				this.meterBlinkPhase = 0;
				this.meterShowTimer = 0;
				this.lastPieceId = -1;
				this.overtakeCount = 0;
				this.bustCount = 0;
				this.carsAhead = 0;
				this.carsBehind = 0;
				this.delayTimer = 0;
				this.bonusTotal = 0;

				GameState race = this.gameState;
				Car[] allCars = this.cars;
				// All cars left from an earlier race are released first.
				for (int index = 0; index < 30; index++) {
					if (allCars[index].isActive()) {
						allCars[index].release();
					}
				}

				int raceMode = this.gameMode;
				this.obstacleCount = race.getObstacleCount();
				this.initialTokenBlockBits = this.tokenBlockBits = race.getObstacleType();
				this.activeTokens = 0;
				int[] opponents = race.opponentIds();
				int opponentCount = opponents.length;
				int start = this.startPosition;
				// Grid: two slots abreast at the start line and two 1.2 behind, at lateral ±0.4.
				int[] laneOffsets = {26214, -26214, 26214, -26214};
				int[] laneDistances = {start, start, start - 78643, start - 78643};
				// startsOnLeft picks grid slot 0 or 1 for the player.
				int playerSlot = this.gameState.startsOnLeft() ? 0 : 1;
				int playerLane = laneOffsets[playerSlot];
				int playerDistance = laneDistances[playerSlot];
				switch (raceMode) {
					// Mode 5 starts the player 1.0 ahead with one opponent; modes 6 and 7 have
					// none.
					case 5:
						playerDistance += 65536;
						opponentCount = 1;
						break;
					case 6:
					case 7:
						opponentCount = 0;
						break;
					default:
						break;
				}

				this.playerCar = this.spawnSprite(0, -1, playerDistance, playerLane);
				race.resetPlayer();
				if ((this.trackFlags & 2) != 0) {
					this.playerCar.setGhost();
				}

				if (opponentCount > 0) {
					int[] offsets = new int[opponentCount];
					int[] ids = new int[opponentCount];
					if (opponentCount > 1) {
						for (int slot = 0; slot < opponentCount; slot++) {
							offsets[slot] = -1;
						}

						// spread the opponents evenly over the grid, in random order
						int offset = race.gridStart();
						// The opponents' start offsets are spread evenly from gridStart to
						// gridEnd: 0 to 3.0 with 4 opponents gives 0, 1.0, 2.0 and 3.0, in random
						// order.
						int step = FixedMath.divide(race.gridEnd() - offset, opponentCount - 1 << 16);
						for (int slot = 0; slot < opponentCount; slot++) {
							int pick = race.randomInt(0, opponentCount - 1);
							// A taken pick moves to the next free slot, wrapping at the end.
							while (offsets[pick] != -1) {
								if (++pick == opponentCount) {
									pick = 0;
								}
							}
							offsets[pick] = offset;
							ids[pick] = opponents[slot];
							offset += step;
						}
					} else {
						offsets[0] = race.gridEnd();
						ids[0] = opponents[0];
					}

					// Opponents fill the grid slots in order, skipping the player's slot.
					int lane = 0;
					int opponent = 0;
					while (opponent < opponentCount) {
						if (lane == playerSlot) {
							lane++;
						}

						Car rival = this.spawnSprite(3, ids[opponent], laneDistances[lane], laneOffsets[lane]);
						if (rival != null) {
							rival.setStartOffset(offsets[opponent]);
							if (this.gameMode == 5) {
								// In mode 5 the opponent is held at 6.25.
								rival.setMaxSpeed(409600);
								rival.setSpeed(409600);
							}
						}

						if ((this.trackFlags & 2) != 0) {
							rival.setGhost();
						}

						opponent++;
						lane++;
					}

					// carSlots is allocated only when still null.
					if (this.carSlots == null) {
						this.carSlots = new Car[opponentCount + 1];
					}
				}

				// Mode 4 adds a car 2.0 behind the player at lateral 0.8 with behaviour 3 and
				// speed 10.0.
				if (raceMode == 4) {
					Car extra = this.spawnSprite(4, -1, playerDistance - 131072, 52428);
					this.carsBehind++;
					extra.setBehavior((short) 3);
					extra.setMaxSpeed(655360);
					extra.setSpeed(655360);
				}

				RandomGenerator track = this.raceTrack;
				// Sections of the start and finish, for the markers queued by refreshTiles.
				this.startSection = track.segmentOf(track.segmentAt(this.startPosition));
				this.finishSection = track.segmentOf(track.segmentAt(this.finishDistance));
				if (this.obstacleCount > 0) {
					this.tokenSpawnScale = FixedMath.divide(65536, this.obstacleCount);
					this.kind7Delay = this.randomSpawnDelay();
					this.kind7Distance = this.randomScaled(786432, 5324800);
					this.kind6Delay = this.randomSpawnDelay();
					this.kind6Distance = this.randomScaled(786432, 5324800);
				} else {
					// Without obstacles the block bits are 3, so bit 0 stays set and tokens never
					// spawn.
					this.tokenBlockBits = 3;
					this.initialTokenBlockBits = 3;
				}

				// Traffic comes at even spacing over the race: 100.0 with 8 events gives 10.0, so
				// spawns every 7.5 to 12.5 of travel.
				int length = this.finishDistance - this.startPosition;
				int eventTotal = race.normalEventCount() + race.specialEventCount();
				if (eventTotal > 0) {
					int spacing = length / (eventTotal + 2);
					int jitter = spacing >> 2;
					this.minGap = spacing - jitter;
					this.maxGap = spacing + jitter;
					this.trafficCountdown = this.randomBetween(this.minGap, this.maxGap);
					if (eventTotal > 0) {
						this.specialEventShare = (race.specialEventCount() << 16) / eventTotal;
					} else {
						this.specialEventShare = 0;
					}
				}

				// eventQueue is created once and cleared each race.
				int[][] queue = this.eventQueue;
				if (queue == null) {
					queue = new int[100][10];
					this.eventQueue = queue;
				}
				for (int index = 0; index < 100; index++) {
					queue[index][0] = -1;
					queue[index][9] = -1;
				}
				this.eventCount = 0;
				// The row keys start again at -1, so the first rows of the new race are filled.
				this.lastNearRow = -1;
				this.lastFarRow = -1;

				this.resetRaceState();
				this.timeSinceHit = 0;
				this.lastTarget = null;
				this.tutorialStep = 0;
				if (this.checkpointSpeeds != null) {
					GameState.fill(this.checkpointSpeeds, 0);
					GameState.fill(this.checkpointLog, 0);
				}
				this.checkpointsPassed = 0;
				this.firstChargesLeft = this.gameState.firstSpecialCharges();
				this.secondChargesLeft = this.gameState.secondSpecialCharges();
				this.chaseTarget = null;
				this.sequenceMode = -1;
				// Full boostGauge is 100.0 in 16.16.
				this.boostGauge = 6553600;
				this.airborne = false;
				this.gaugeBlinkTimer = 0;
				this.cleanRace = true;
				this.fadeOut = false;
				this.directionTime = 0;
				this.impactY = 1;
				GameState.fillFlags(this.objectSpawned, false);
				this.flashCount = 0;
				this.points = 0;
				this.bonusPoints = 0;
				this.viewHeading = 0;
				this.inputFlags = 0;
				this.messageTimer = 0;
				this.gameState.attachRenderer(0, this.messageText);
				this.carOverlay.setVisible(false);
				this.wheelOverlay.load(this.wheelFrameIds[4], 20);
				this.skinOverlay.setVisible(false);
				this.secondCarOverlay.setVisible(false);
				this.buttonLabelC.setVisible(false);
				this.lightOverlay.setVisible(false);
				if (this.gameMode == 7 && this.tutorialStep == 9) {
					this.startSpecialMode();
				}

				Car player = this.playerCar;
				// The speed upgrade scales the top speed and gear span by the same factor.
				this.topSpeed = race.getTopSpeed();
				int upgrade = GameUtil.upgradeFactor(2, 2, 78643);
				if (this.gameState.hasSpeedUpgrade()) {
					this.topSpeed = FixedMath.multiply(this.topSpeed, upgrade);
				}
				this.inverseTopSpeed = FixedMath.divide(65536, this.topSpeed);
				this.playerAcceleration = race.getAcceleration();
				this.gearSpan = race.getGearSpan();
				if (this.gameState.hasSpeedUpgrade()) {
					this.gearSpan = FixedMath.multiply(this.gearSpan, upgrade);
				}
				this.playerHandling = race.getPlayerHandling();
				// Scales playerAcceleration by 45875/65536, about 0.7.
				this.playerAcceleration = FixedMath.multiply(this.playerAcceleration, 45875);
				// With a gear span of 32.0 the step is 1.0, giving zone limits 1.0, 3.0, 7.0 and
				// 11.0.
				int gearStep = this.gearSpan >> 5;
				this.zoneLimit1 = gearStep;
				this.zoneLimit2 = this.zoneLimit1 + (gearStep << 1);
				this.zoneLimit3 = this.zoneLimit2 + (gearStep << 2);
				this.zoneLimit4 = this.zoneLimit3 + (gearStep << 2);

				// Gears 0 and 1 start at 0; each later gear starts at the ratio of the gear two
				// below.
				int[] starts = new int[race.getGearCount()];
				starts[0] = 0;
				starts[1] = 0;
				for (int gear = 2; gear < starts.length; gear++) {
					starts[gear] = player.gearRatio(gear - 2);
				}
				this.thresholds = starts;
				int[] inverseWidths = new int[race.getGearCount()];
				for (int gear = 0; gear < inverseWidths.length; gear++) {
					inverseWidths[gear] = FixedMath.divide(65536, player.gearRatio(gear) - this.thresholds[gear]);
				}

				this.setInputFlags(0);
				int rivalCount = 0;
				// drawOrder is filled in reverse order of cars. Rivals are collected into
				// carSlots in that same reversed order.
				for (int index = 0; index < this.cars.length; index++) {
					Car car = this.cars[this.cars.length - index - 1];
					this.drawOrder[index] = car;
					if (this.carSlots != null && car.isRacer()) {
						this.carSlots[rivalCount] = car;
						rivalCount++;
					}
				}

				this.sortDrawOrder();
				if (this.carSlots != null) {
					this.sortRacersByPlace();
				}

				for (int index = 0; index < this.cars.length; index++) {
					Car car = this.cars[index];
					if (car.isActive()) {
						car.resetState(0);
					}
				}

				// viewHeading was zeroed above and takes its default value only here, after the cars are
				// reset.
				this.viewHeading = this.carHeading;
				this.blinkOn = false;
				this.bombCount = 0;
				this.hintTimer = 0;
				this.primaryTimer = 0;
				this.resetCamera();
				this.shiftTimer = 0;
				this.setCameraSpeed(-1);
				this.setPhase(0);
				this.applyStatusFlags();
				this.playerCar.resetPhysics();
				this.targetNear = false;
				this.resetInput();
				this.curveAhead = this.sampleCurveAhead();
				this.resetTimers();
				this.introElapsed = 0;
				// A finished load that was not left for exit submits the last race time.
				if (this.loadProgress == 100 && !this.exitRequested) {
					this.gameState.submitScore(this.getRaceTime());
				}
				this.gameState.stopSound(5);
				this.gameState.stopSound(4);
				this.lastTier = this.currentPosition();
				// Auto-start hands the car to auto drive and skips the rest.
				if (this.gameState.isAutoStart()) {
					this.playerCar.enableAutoDrive();
					return;
				}
				break;
			}
			// The race starts at camera speed 2.0.
			case 102:
				this.setCameraSpeed(131072);
				this.beginRace();
				return;
			// Mode 6 shows its own result message: 434 outside career, 366 on a pass and 365 on a
			// fail.
			case 103:
				this.raceRetired = false;
				this.stopEffects();
				this.applyStatusFlags();
				if (this.gameMode == 6) {
					if (!this.gameState.isCareer()) {
						this.showMessageFor(434, true, false);
						return;
					}
					if (this.canAdvance()) {
						this.showMessageFor(366, true, false);
						return;
					}
					this.showMessageFor(365, true, false);
					return;
				}
				break;
			// Modes 5 and 2 show their own loss messages.
			case 104:
				this.raceRetired = false;
				this.stopEffects();
				this.applyStatusFlags();
				if (this.gameMode == 5) {
					this.showMessageFor(433, true, false);
					return;
				}
				if (this.gameMode == 2) {
					this.showMessageFor(426, true, false);
					return;
				}
				break;
			case 105: {
				// Setting raceRetired here is what later keeps the best time and drift from being
				// recorded.
				this.raceRetired = true;
				this.stopEffects();
				this.applyStatusFlags();
				this.showMessageFor(421, true, false);
				this.gameState.recordEvent(2097152, 1);
				return;
			}
			// Results: prize money, records and stats are stored, then the state is saved.
			case 106:
			case 107:
			case 108: {
				GameState results = this.gameState;
				this.gameState.setRaceActive(false);
				// Championship races record position, grade, ranking and times; mode 3 also
				// records the best lap and mode 6 the busts.
				if (results.isChampionship()) {
					byte trackId = results.currentLevel();
					byte position = this.currentPosition();
					// Clamped at zero, so a negative bonusTotal never takes money away.
					this.prizeMoney = Math.max(0, results.rewardFor(trackId, position) + this.bonusTotal);
					if (this.gameState.hasMoneyBonus()) {
						int bonus = GameUtil.upgradeFactor(3, 2, 131072);
						this.prizeMoney = FixedMath.multiply(this.prizeMoney, bonus);
					}
					results.addMoney(this.prizeMoney);
					if (this.canAdvance()) {
						results.setRecordTrack(this.gameState.currentLevel());
					}
					results.recordPosition(position);
					results.recordResult(trackId, this.getGradeMask());
					results.updateRanking(position);
					results.updateStats(position);
					if (!this.raceRetired) {
						results.recordBestTime(this.getRaceTime());
						results.recordDrift(this.driftScore);
					}
					results.recordRaceTime(this.getRaceTime());
					switch (this.gameMode) {
						case 3:
							results.recordLapTime(this.bestLapTime());
							break;
						case 6:
							results.recordScore(this.bustCount);
							break;
						default:
							break;
					}
				} else if (!this.gameState.isReplay()) {
					// Outside career, rewards use track id 25.
					byte trackId = 25;
					if (this.gameState.isCareer()) {
						trackId = results.currentLevel();
					}
					this.prizeMoney = Math.max(0, results.rewardFor(trackId, this.currentPosition()) + this.bonusTotal);
					if (this.gameState.hasMoneyBonus()) {
						int bonus = GameUtil.upgradeFactor(3, 2, 131072);
						this.prizeMoney = FixedMath.multiply(this.prizeMoney, bonus);
					}
					results.addMoney(this.prizeMoney);
				}
				results.saveState();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Key repeat is off while the top state's action is 19, 24 or 34.
	 */
	public final void onStateOnTop(int stateId) {
		switch (stateManager.actionFor(stateId)) {
			case 19:
			case 24:
			case 34:
				stateManager.repeatEnabled = false;
				return;
			default:
				stateManager.repeatEnabled = true;
				return;
		}
	}

	/**
	 * Leaving a state that maps to a game action clears closePending. Leaving state 122 also
	 * requests the pending action.
	 */
	public final void onStateLeft(int stateId) {
		if (stateManager.gameActionOf(stateId) != -1) {
			this.setClosePending(false);
		}

		if (stateId == 122) {
			this.actionRequested = true;
		}
	}

	public final void onPause() {
	}

	public final int leftSoftKey(int stateId) {
		switch (stateId) {
			case 97:
				return -4;
			case 98:
			case 100:
			case 102:
				return -1;
			// State 122 has no left soft key (-1) only while an exit is requested. Otherwise it falls through
			// to -2.
			case 122:
				if (this.exitRequested) {
					return -1;
				}
				break;
			default:
				break;
		}
		return -2;
	}

	public final int rightSoftKey(int stateId) {
		// While input is locked, every state reports -5.
		if (stateManager.isLocked()) {
			return -5;
		}
		switch (stateId) {
			case 98:
			case 100:
			case 102:
				return -1;
			default:
				return -3;
		}
	}

	public final boolean isClosePending() {
		return this.closePending;
	}

	/**
	 * Hiding the screen sets closePending. Leaving a state with a game action clears it again.
	 */
	public final void onHide() {
		this.setClosePending(true);
	}

	/**
	 * Builds the text shown for a display code. Most codes write into a scratch buffer and return
	 * it. Some return a stored buffer or text itself (hintText, primaryText, popupMessage,
	 * labelText, titleText, environment texts), so a caller changing the result changes that
	 * shared object.
	 */
	public final Text displayText(int code) {
		Environment env = this.environment;
		Text out = env.scratchBuffer();
		// Code 141 is the player's speed with the unit text.
		if(code == 141) {
			env.appendNumber(this.playerCar.displaySpeed() >> 12);
			out.append(" ");
			if(EventQueue.isMetric()) {
				env.append(this.environment.text(410));
			} else {
				env.append(this.environment.text(411));
			}
		} else {
			// Code 143 builds the status line for the current mode.
			if(code == 143) {
				// status line for the current mode
				Text line = out;
				int[] stats = this.gameState.statsFor(this.gameState.currentId());
				switch(this.gameMode) {
					case 0: {
						Text value = env.scratchBuffer();
						line = env.scratchBuffer();
						line.append(env.text(368));
						line.append(" ");
						this.gameState.formatValue(this.getRaceTime(), 0, value);
						line.append(value);
						line.append(" ");
						line.append(this.lapText());
						line.append(" ");
						line.append(env.text(416));
						break;
					}
					case 1:
					case 2: {
						Text value = env.scratchBuffer();
						line = env.scratchBuffer();
						line.append(env.text(368));
						line.append(" ");
						this.gameState.formatValue(this.getRaceTime(), 0, value);
						line.append(value);
						line.append(" ");
						line.append(this.lapText());
						line.append(" ");
						line.append(this.checkpointText());
						break;
					}
					case 3: {
						line = env.scratchBuffer();
						line.append(env.text(369));
						line.append(" ");
						line.append(EventQueue.convertSpeed(stats[2]) >> 16);
						line.append(" ");
						line.append(env.text(47));
						line.append(" ");
						Text value = env.scratchBuffer();
						int speed = EventQueue.convertSpeed(this.checkpointSpeedTotal());
						this.gameState.formatNumber(speed, false, value);
						line.append(value);
						break;
					}
					case 4:
					case 5: {
						Text value = env.scratchBuffer();
						line = env.scratchBuffer();
						line.append(env.text(368));
						line.append(" ");
						this.gameState.formatValue(this.getRaceTime(), 0, value);
						line.append(value);
						break;
					}
					case 6: {
						Text value = env.scratchBuffer();
						line = env.scratchBuffer();
						line.append(env.text(368));
						line.append(" ");
						this.gameState.formatValue(this.timeLeft, 0, value);
						line.append(value);
						line.append(" ");
						line.append(env.text(362));
						line.append(" ");
						line.append(this.bustCount);
						line.append(" ");
						break;
					}
					case 7:
						if(this.lessonNumber > 0) {
							int[] args = IntPool.get().obtain(2);
							args[0] = this.lessonNumber;
							// Mode 7 shows lesson n of 10 on the racing path and of 7 on the
							// pursuit path (steps above 23); the racing path skips steps 9 and 10.
							args[1] = this.tutorialStep > 23 ? 7 : 10;
							env.format(line, env.text(418), args);
							IntPool.get().release();
						} else {
							// With no lessonNumber above 0 the line stays empty.
							line.append("");
						}
						return line;
					default:
						break;
				}
				return line;
			}
			if(code == 208) {
				switch(this.gameMode) {
					case 0:
						// The progress ratio over all laps is 16.16 fixed point, and multiplying by 6553600
						// (100.0) then shifting by 16 gives a whole percent. Half the race distance gives
						// 32768, which becomes 50. A completed car is forced to 65536, which is 100%. A missing
						// car shows 0%.
						out.append(FixedMath.multiply(this.playerCar == null ? 0 : (this.playerCar.isFinished() ? 65536 : FixedMath.divide(this.playerCar.progress(), this.playerCar.getTrack().getLength() * this.lapLimit)), 6553600) >> 16);
						out.append("%");
						return out;
					default:
						return out.append("");
				}
			}
			// Code 194 is the tier text, empty at tier -1.
			if(code == 194) {
				if(this.computeTier() != -1) {
					out = this.gameState.appendTier(this.computeTier(), out);
				}
				return out;
			}
			// Code 144 falls through to the number 0 at the end.
			if(code != 144) {
				if(code == 146) {
					// Code 146 returns the popup message only for popup kinds 3 and 4.
					switch(this.popupKind) {
						case 3:
						case 4:
							return this.popupMessage;
						default:
							return out;
					}
				}
				if(code == 145) {
					return this.environment.text(396).format(this.popupPoints);
				}
				if(code == 147) {
					return this.hintText;
				}
				if(code == 209) {
					return this.primaryText;
				}
				// Codes 197 and 198 show the remaining specials as "x" and a count.
				if(code == 197) {
					if(this.gameMode != 7 && this.gameState.isPursuit() || this.gameMode == 7 && this.tutorialStep > 23) {
						if(this.secondChargesLeft > 0) {
							out.append("x");
							out.append(this.secondChargesLeft);
						} else {
							out.append("");
						}
					} else {
						out.append("");
					}
					return out;
				}
				if(code == 198) {
					if(this.gameMode != 7 && this.gameState.isPursuit() || this.gameMode == 7 && this.tutorialStep > 23) {
						if(this.firstChargesLeft > 0) {
							out.append("x");
							out.append(this.firstChargesLeft);
						} else {
							out.append("");
						}
					} else {
						out.append("");
					}
					return out;
				}
				if(code == 181) {
					return out.append(this.environment.text(368));
				}
				if(code == 188) {
					this.gameState.formatValue(this.getRaceTime(), 2, out);
					return out;
				}
				if(code == 182) {
					return out.append(this.environment.text(367));
				}
				// Code 189 picks a text per tier, text 6 for none.
				if(code == 189) {
					byte tier = this.computeTier();
					if(tier == 3) {
						return this.environment.text(290);
					}
					if(tier == 2) {
						return this.environment.text(289);
					}
					if(tier == 1) {
						return this.environment.text(288);
					}
					return this.environment.text(6);
				}
				if(code == 183) {
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
							out.append(this.environment.text(376));
							break;
						case 3:
							out.append(this.environment.text(377));
							break;
						default:
							break;
					}
					return out;
				}
				if(code == 190) {
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
							env.appendNumber(EventQueue.convertSpeed(this.playerCar.maxSpeed() >> 12));
							env.appendString(" ");
							if(EventQueue.isMetric()) {
								out.append(this.environment.text(410));
								break;
							}
							out.append(this.environment.text(411));
							break;
						case 3: {
							Text value = this.environment.scratchBuffer();
							int speed = EventQueue.convertSpeed(this.checkpointSpeedTotal());
							this.gameState.formatNumber(speed, false, value);
							out.append(value);
							out.append(" ");
							if(EventQueue.isMetric()) {
								out.append(this.environment.text(410));
								break;
							}
							out.append(this.environment.text(411));
							break;
						}
						default:
							break;
					}
					return out;
				}
				if(code == 184) {
					switch(this.gameMode) {
						case 1:
						case 2:
							out.append(this.environment.text(356));
							break;
						default:
							out.append("");
							break;
					}
					return out;
				}
				if(code == 191) {
					switch(this.gameMode) {
						case 1:
						case 2:
							this.gameState.formatValue(this.fastestLap, 2, out);
							break;
						default:
							out.append("");
							break;
					}
					return out;
				}
				if(code == 185) {
					if(this.gameState.hideDetails()) {
						return out;
					}
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							out.append(this.environment.text(374));
							break;
						case 5:
						case 6:
							out.append(this.environment.text(375));
							break;
						default:
							break;
					}
					return out;
				}
				if(code == 192) {
					if(this.gameState.hideDetails()) {
						return out;
					}
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							this.gameState.formatCount(this.bonusTotal, out);
							break;
						default:
							break;
					}
					return out;
				}
				if(code == 186) {
					if(this.gameState.hideDetails()) {
						return out;
					}
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							out.append(this.environment.text(372));
							break;
						default:
							break;
					}
					return out;
				}
				if(code == 193) {
					if(this.gameState.hideDetails()) {
						return out;
					}
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							this.gameState.formatCount(this.prizeMoney, out);
							break;
						default:
							break;
					}
					return out;
				}
				// Code 187 is empty after a retirement and shows text 371 when the current id's
				// limits are outside the game's floor and ceiling.
				if(code == 187) {
					if(this.raceRetired) {
						return out.append("");
					}
					switch(this.gameMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 5:
							if(EventQueue.minimumFor(this.gameState.currentId()) > this.gameState.ceiling) {
								return out.append(this.environment.text(371));
							}
							if(EventQueue.maximumFor(this.gameState.currentId()) < this.gameState.floor) {
								return out.append(this.environment.text(371));
							}
							break;
						case 4:
						case 6:
							if(EventQueue.minimumFor(this.gameState.currentId()) > this.gameState.ceiling) {
								return out.append(this.environment.text(371));
							}
							break;
						default:
							break;
					}
					return out.append("");
				}
				// Code 199 shows the pass or fail text.
				if(code == 199) {
					if(this.gameState.isCareer()) {
						if(!this.canAdvance()) {
							out.append(this.environment.text(365));
						} else {
							out.append(this.environment.text(366));
						}
					} else if(this.computeTier() == -1) {
						out.append(this.environment.text(365));
					} else {
						out.append(this.environment.text(366));
					}
					return out;
				}
				// Codes 16 to 23 are leaderboard rows.
				switch(code) {
					case 16:
						if(GameUtil.entryCount() > 0) {
							out.append(GameUtil.rankAt(0) + ". " + GameUtil.nameAt(0));
						}
						return out;
					case 17:
						out.append(GameUtil.scoreAt(0));
						break;
					case 18:
						if(GameUtil.entryCount() > 1) {
							out.append(GameUtil.rankAt(1) + ". " + GameUtil.nameAt(1));
						}
						return out;
					case 19:
						out.append(GameUtil.scoreAt(1));
						break;
					case 20:
						if(GameUtil.entryCount() > 2) {
							out.append(GameUtil.rankAt(2) + ". " + GameUtil.nameAt(2));
						}
						return out;
					case 21:
						out.append(GameUtil.scoreAt(2));
						break;
					case 22:
						if(GameUtil.ownRank() > 2) {
							out.append(GameUtil.ownRank() + ". " + EventQueue.ownName());
						}
						return out;
					case 23:
						if(GameUtil.ownRank() > 2) {
							out.append(GameUtil.formatScore(this.getRaceTime()));
						}
						return out;
					case 24:
						return this.titleText;
					case 25:
						return this.labelText;
					case 26:
						out.append(this.environment.text(112));
						// cycles through three texts every 500 ms
						switch((int)((System.currentTimeMillis() / 500L & 0x7fffffffL) % 3L)) {
							case 0:
								out.append(this.environment.text(113));
								break;
							case 1:
								out.append(this.environment.text(114));
								break;
							case 2:
								out.append(this.environment.text(115));
								break;
							default:
								break;
						}
						return out;
					case 106:
						return this.environment.appendPageNumber(out);
					case 107:
						return EventQueue.appendPercent(this.loadProgress, out);
					case 126: {
						int position;
						// Places 0 to 2 have their own texts; later ones show the number.
						switch(position = this.playerCar.getPlace()) {
							case 0:
								this.environment.appendTextId(358);
								break;
							case 1:
								this.environment.appendTextId(359);
								break;
							case 2:
								this.environment.appendTextId(360);
								break;
							default:
								this.environment.appendNumber(position + 1);
								break;
						}
						break;
					}
					case 128:
						return this.environment.text(368);
					case 129:
						if(this.gameState.hasBonusMode()) {
							this.gameState.formatCount(this.prizeMoney, out);
						}
						break;
					case 132:
						this.environment.appendNumber(0);
						break;
					case 133:
						this.gameState.formatPlace(this.fastestLap, out);
						break;
					case 136:
					case 150:
						if(this.tutorialStep != 0) {
							this.environment.appendTextId(this.getStepTextId());
						}
						break;
					case 137:
					case 149:
						if(this.tutorialStep != 0) {
							this.environment.appendTextId(248);
						}
						break;
					case 140:
						EventQueue.appendGradeMarks(this.getGradeMask(), out);
						break;
					case 148:
						if(this.gameMode == 7) {
							return this.environment.text(405);
						}
						return this.environment.text(215);
					// Code 152 depends on the state: tip, lesson, pause or dialog text.
					case 152:
						if(this.stateManager.state == 119) {
							return this.environment.text(this.tipTextId);
						}
						if(this.stateManager.state == 117) {
							this.environment.appendTextId(this.getStepTextId());
							break;
						}
						if(this.stateManager.state == 125) {
							int textId = -1;
							switch(this.stateManager.state) {
								case 125:
									if(!this.gameState.hideDetails() && !this.gameState.isRemote()) {
										textId = 219;
										break;
									}
									textId = 220;
									break;
								default:
									break;
							}
							return env.text(textId);
						}
						switch(this.stateManager.state) {
							case 110:
								return this.environment.text(179);
							case 111:
								return this.environment.text(180);
							case 112:
								return this.environment.text(178);
							default:
								break;
						}
						break;
					case 153:
						if(this.stateManager.state != 119) {
							if(this.stateManager.state == 117) {
								this.environment.appendTextId(248);
								break;
							}
							switch(this.stateManager.state) {
								case 110:
								case 111:
								case 112:
									return out;
								case 125:
									return env.text(215);
								default:
									return placeholderText;
							}
						}
						break;
					// Any other code is left to gameState.
					default:
						return this.gameState.resolveText(code, out);
				}
				return out;
			}
			env.appendNumber(0);
		}
		return out;
	}

	/**
	 * Copies the bonus state and the player's two status values into gameState; the player values
	 * are skipped for remote games.
	 */
	private void applyStatusFlags() {
		if(this.gameState.hasBonusMode()) {
			this.gameState.setStatus(1048576, this.gameState.bonusState());
		}

		if(!this.gameState.isRemote()) {
			this.gameState.setStatus(128, this.playerCar.firstStatus());
			this.gameState.setStatus(262144, this.playerCar.secondStatus());
		}

	}

	/**
	 * Every call restarts the 600 ms close blink, both when setting and clearing.
	 */
	private void setClosePending(boolean closeRequested) {
		this.closeTimer = 600;
		this.closePending = closeRequested;
	}

	/**
	 * Returns -1 to disable an action and 0 to allow it.
	 */
	public final int checkActionEnabled(int what) {
		int state = this.stateManager.state;
		switch(what) {
		case 3:
			return -1;
		case 18:
			if(!this.environment.canScroll(-1)) {
				return -1;
			}
			break;
		case 19:
			if(!this.environment.canScroll(1)) {
				return -1;
			}
			break;
		case 21:
			if(state != 102 && state != 100 && state != 118) {
				return -1;
			}
			break;
		case 22: {
			// blinks while the dismiss timer runs
			int visible;
			if(this.closeTimer > 0) {
				// Odd hundreds of the timer hide the element and even hundreds show it. For example,
				// 150 gives 1 (hidden) and 250 gives 2 (shown). From the 600 set by setClosePending, it
				// blinks through three hidden phases before the timer runs out.
				if(this.closeTimer / 100 % 2 != 0) {
					visible = 0;
				} else {
					visible = 1;
				}
			} else {
				// With no blink running, the element hides when the top state has an enabled
				// action.
				int current = this.stateManager.state;
				if(this.stateManager.actionFor(current) != -1 && this.stateManager.isEnabled()) {
					visible = 0;
				} else {
					visible = 1;
				}
			}
			if(visible == 0) {
				return -1;
			}
			break;
		}
		case 25:
			if(this.gameMode == 7) {
				return -1;
			}
			break;
		case 26:
			if(this.gameMode != 7 && this.gameState.hasBonusMode()) {
				break;
			}
			return -1;
		default:
			break;
		}

		return 0;
	}

	/**
	 * x0 and y0 are the top-left corner and rightX and bottomY the opposite corner, so the size is their
	 * difference.
	 */
	public final void paintOverlay(Graphics g, int what, int x0, int y0, int rightX, int bottomY) {
		switch(what) {
		case 2: {
			int height = bottomY - y0;
			int width = rightX - x0;
			int top = y0;
			int left = x0;
			// When targetNear, the prepared bar is painted only once it is ready. Until then it is loaded
			// and nothing is drawn this frame.
			if(this.targetNear) {
				if(this.bottomBar.isLoaded()) {
					this.bottomBar.paint(g, left - 6, top - 6);
				} else {
					this.bottomBar.load(338, 4);
				}
			} else {
				Gfx.drawFrame(g, 337, 0, left - 6, top - 6);
			}

			// map zoom shrinks with speed, fixed above a threshold
			int speed;
			int scale;
			// Zoom runs from 1.5 at rest down to 0.8 at speed 7.5 and above.
			if((speed = this.playerCar.speed()) < 491520) {
				scale = 98304 + FixedMath.multiply(FixedMath.multiply(speed, 8738), -45876);
			} else {
				scale = 52428;
			}

			int carX = this.playerCar.centerX();
			int carY = this.playerCar.centerY();
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			this.hud.reset();
			// Moves to the panel centre, turns by carHeading, offsets by the scaled car position
			// and flips both axes, so the player sits in the middle.
			this.hud.translate((left << 16) + (width >> 1 << 16), (top << 16) + (height >> 1 << 16));
			this.hud.rotate(this.carHeading);
			this.hud.translate(FixedMath.multiply(carX, scale), FixedMath.multiply(carY, scale));
			this.hud.scale(-scale, -scale);
			this.miniMap.setTransform(this.hud);
			// The map is clipped to the panel and the old clip restored after.
			g.setClip(left, top, width, height);
			this.miniMap.paint(g, null);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.setColor(16776960);
			// A 3 by 3 marker shows the player at the centre.
			g.fillRect(left + (width >> 1) - 1, top + (height >> 1) - 1, 3, 3);
			return;
		}
		case 6:
			this.environment.drawFrame(x0, y0, rightX, bottomY, 44);
			break;
		default:
			break;
		}

	}

	@Override
	public final void paintItem(Graphics g, int type, int x, int y) {
		switch (type) {
			// Indicator slots 0 to 2; value 4 while airborne is shown only when the clock's low 9
			// bits are above 256, about half of each 512 ms.
			case 28:
				if (!this.gameState.hidesIndicators()) {
					if (this.gameState.indicatorAt(0) != -1) {
						boolean visible = true;
						if (this.gameState.indicatorAt(0) == 4 && this.airborne) {
							visible = false;
						}
						if (!visible) {
							visible = (System.currentTimeMillis() & 511L) > 256L;
						}
						if (!visible) break;
						g.drawImage(this.gameState.indicatorImages[this.gameState.indicatorAt(0)], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				break;
			case 29:
				if (!this.gameState.hidesIndicators()) {
					if (this.gameState.indicatorAt(1) != -1) {
						boolean visible = true;
						if (this.gameState.indicatorAt(1) == 4 && this.airborne) {
							visible = false;
						}
						if (!visible) {
							visible = (System.currentTimeMillis() & 511L) > 256L;
						}
						if (!visible) break;
						g.drawImage(this.gameState.indicatorImages[this.gameState.indicatorAt(1)], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				break;
			case 30:
				if (!this.gameState.hidesIndicators()) {
					if (this.gameState.indicatorAt(2) != -1) {
						boolean visible = true;
						if (this.gameState.indicatorAt(2) == 4 && this.airborne) {
							visible = false;
						}
						if (!visible) {
							visible = (System.currentTimeMillis() & 511L) > 256L;
						}
						if (!visible) break;
						g.drawImage(this.gameState.indicatorImages[this.gameState.indicatorAt(2)], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
				break;
			case 31:
				{
				// screenId and showStatusPanel are taken before the scene is drawn and are used for the
				// overlays after it.
				int screenId = this.stateManager.state;
				// Taken before painting, since the scene code changes the state flags.
				boolean showStatusPanel = !this.stateManager.isOpen(102);
				// The scene is painted unless a pause menu (122 to 124) covers it without a
				// pending action.
				if (this.stateManager.isBusy() || this.actionRequested || screenId != 122 && screenId != 124 && screenId != 123) {
					g.setClip(0, 0, viewWidth, viewHeight);
					this.resetCamera();

					Image image = this.background;
					int width = image.getWidth();
					int height = image.getHeight();
					// The horizon moves by (cameraY - 1.0) times 32 px, rounded: cameraY 1.5 moves
					// it 16 px down.
					int horizonY = viewHeight - 64 + (FixedMath.multiply(this.cameraY - 65536, 2097152) + 32768 >> 16);

					// Keep the horizon above the highest road row
					int maxY = 0;
					int[] yPositions = this.pieceHeights;
					for (int counter = 0; counter < this.pieceCount; counter++) {
						if (yPositions[counter] > maxY) {
							maxY = yPositions[counter];
						}
					}
					// This clamp reads pieceHeights and pieceCount as the previous paint left
					// them, because the road rows are rebuilt further down. It keeps the
					// backdrop's bottom edge at or below the topmost road row, so no gap shows
					// between them.
					if (horizonY < viewHeight - maxY) {
						horizonY = viewHeight - maxY;
					}

					// Draw sky gradient
					int skyHeight = horizonY - height;
					if (skyHeight > 0) {
						int[] skyColors = paletteTable[this.gameState.skyPalette()];
						int bandHeight = 3;
						int currentY = skyHeight - 3;
						for (int color : skyColors) {
							g.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255);
							g.fillRect(0, currentY, viewWidth, bandHeight);
							bandHeight <<= 1;  // Double for next band
							currentY -= bandHeight;
						}
						g.fillRect(0, currentY, viewWidth, bandHeight);
					}

					// Draw first scrolling background layer
					int bgOffset = (this.backdropScroll >> 16) - this.shakeOffsets[0];
					while (bgOffset < 0) {
						bgOffset += width;
					}
					while (bgOffset >= width) {
						bgOffset -= width;
					}
					int screenPos = 0;
					// The first piece shows the image from the offset to its right edge, and later
					// pieces show the whole image, all bottom-aligned at horizonY, until the
					// screen width is covered. With width 200 and offset 150 that is 50 px, then
					// 200 px pieces.
					do {
						g.drawRegion(image, bgOffset, 0, width - bgOffset, height, 0, screenPos, horizonY, Graphics.BOTTOM | Graphics.LEFT);
						screenPos += width - bgOffset;
						bgOffset = 0; // Start from 0 for next segment if wrapped
					} while (screenPos < viewWidth);

					// Draw second scrolling background layer
					Image bg2Image = this.frontBackdrop;
					int bg2Width = bg2Image.getWidth();
					int bg2Height = bg2Image.getHeight();
					int bg2Offset = (this.frontBackdropScroll >> 16) - this.shakeOffsets[0];
					while (bg2Offset < 0) {
						bg2Offset += bg2Width;
					}
					while (bg2Offset >= bg2Width) {
						bg2Offset -= bg2Width;
					}
					screenPos = 0;
					do {
						g.drawRegion(bg2Image, bg2Offset, 0, bg2Width - bg2Offset, bg2Height, 0, screenPos, horizonY, Graphics.BOTTOM | Graphics.LEFT);
						screenPos += bg2Width - bg2Offset;
						bg2Offset = 0; // Start from 0 for next segment if wrapped
					} while (screenPos < viewWidth);

					// Build road rows from track geometry
					if (this.introElapsed < this.introDuration) {
						// Here the road is a single piece 64 rows deep whose height is 12 plus the
						// rounded introProgress; the track is not walked.
						this.pieceRows[0] = 64;
						this.pieceHeights[0] = 12 + (this.introProgress + 32768 >> 16);
						this.pieceCount = 1;
					} else {
						// Pieces split the 10.0 ahead at segment starts.
						RandomGenerator table = this.raceTrack;
						int segmentLength = table.getLength();
						int segmentCount = table.segmentCount();
						// The first piece runs from the camera to the start of the segment after
						// the player's.
						int dz = this.cameraPos;
						int nextI = table.segmentAt(this.playerCar.getPosition());
						int zOffset = 655360;
						int baseY = 65536;
						int yOffset = this.cameraY - 65536;
						int idx = 0;
						int dist;
						if (nextI + 1 == segmentCount) {
							dist = segmentLength - dz;
						} else if ((dist = table.segmentStart(nextI + 1) - dz) < 0) {
							dist += segmentLength;
						}
						int[] coeffsA = this.pieceLengths;
						int[] coeffsB = this.pieceSlopes;
						int[] offsets = this.rowOffsets;
						// Whole segments are added while they fit in what is left; the last piece
						// takes the rest.
						while (dist <= zOffset) {
							coeffsA[idx] = dist;
							coeffsB[idx] = baseY;
							idx++;
							zOffset -= dist;
							dz += dist;
							if (++nextI >= segmentCount) {
								nextI -= segmentCount;
								dz -= segmentLength;
							}
							if (nextI + 1 == segmentCount) {
								dist = segmentLength - dz;
							} else if ((dist = table.segmentStart(nextI + 1) - dz) < 0) {
								dist += segmentLength;
							}
							// Later pieces use the segment's height offset minus (cameraY - 1.0).
							baseY = offsets[nextI] - yOffset;
						}
						coeffsA[idx] = zOffset;
						coeffsB[idx] = baseY;
						idx++;
						this.pieceCount = idx;

						int accumulated = 0;
						int n = this.pieceCount;
						int[] depths = this.pieceRows;
						int[] heights = this.pieceHeights;
						for (int k = 0; k < n; k++) {
							int slope = coeffsB[k];
							// Depth in rows, rounded: 2.5 of track gives 16 rows.
							int depth = FixedMath.multiply(coeffsA[k], rowsPerUnit);
							depths[k] = depth + 32768 >> 16;
							// Each piece's height is added to the heights before it.
							accumulated += FixedMath.multiply(depth, slope);
							heights[k] = accumulated + 32768 >> 16;
						}
					}

					// Draw queued colour bands
					int count = this.spanCount;
					int[] spanQueue = this.spanBuffer;
					for (int stride = 0; stride < count; stride++) {
						int i = stride * 3;
						int colorVal = spanQueue[i];
						int yPos = spanQueue[i + 1];
						// The second-to-last run is stretched to the bottom of the view.
						int rowHeight = stride != count - 2 ? spanQueue[i + 2] : viewHeight - yPos;
						g.setColor(colorVal);
						g.fillRect(0, yPos, viewWidth, rowHeight);
					}
					// Runs are cleared for this paint's drawSpan calls.
					this.spanCount = 0;
					this.spanRowCount = 0;
					spanQueue[1] = -1;

					// Find the farthest visible sprite
					int cameraDistance = this.cameraPos;
					Car[] orderedCars = this.drawOrder;
					int bestDiff = -1;
					int bestSprite = -1;
					int leadSlope = this.slopeTable[0];
					// This picks the slot with the largest wrapped distance still within
					// slopeTable[0]. On equal distances the later slot wins, and -1 means none
					// is in range. The scan assumes drawOrder has at least 30 entries, and the
					// next one assumes eventQueue has 100.
					for (int k = 0; k < 30; k++) {
						int dy = this.wrapDiff(cameraDistance, orderedCars[k].getPosition());
						if (dy <= leadSlope && dy >= bestDiff) {
							bestDiff = dy;
							bestSprite = k;
						}
					}
					this.farSpriteSlot = bestSprite;
					this.spriteCursor = this.farSpriteSlot;

					// Find the farthest visible roadside object
					int depthHint = this.cameraPos;
					int[][] eventQueue = this.eventQueue;
					int leadEvent = -1;
					int maxOffset = -1;
					int eventLimit = this.slopeTable[0];
					for (int k = 0; k < 100; k++) {
						int dz2 = this.wrapDiff(depthHint, eventQueue[k][2]);
						if (dz2 <= eventLimit && dz2 >= maxOffset) {
							maxOffset = dz2;
							leadEvent = k;
						}
					}
					this.farEventSlot = leadEvent;
					this.eventCursor = this.farEventSlot;

					// Shifts the road by the player's lateral offset, the same value
					// buildRowOffsets uses.
					int curveBias = FixedMath.multiply(FixedMath.multiply(this.playerCar.lateral(), scaleTable[32] << 15) + 32768, 52428) >> 16;
					// x origin: view centre plus the shake, less the player's shift.
					int baseYOffset = this.shakeOffsets[0] - curveBias + viewCenterX;

					// Rasterize the road segments from far to near
					int drawnRows = 0;
					int row = 0;
					int[] baseOffset = this.slopeTable;
					int[] heights = this.pieceHeights;
					int[] depths = this.pieceRows;
					int trackLength = this.raceTrack.getLength();
					Image tiles = this.roadImage;
					int distance = this.cameraPos;
					// 1.2 times the camera position sets the stripe phase.
					int scaledDistance = FixedMath.multiply(distance, 78643);
					int[] grid = this.rowShifts;
					for (int seg = this.pieceCount - 1; seg >= 0; seg--) {
						int rows = depths[seg];
						if (rows > 0) {
							int currentOffset = baseOffset[row];
							int nextOffsetValue = 0;
							// baseOffset is read only up to index 63; past that the next offset is
							// 0. slopeTable must have at least 64 entries.
							if (row < 63) {
								nextOffsetValue = baseOffset[row + 1];
							}
							int top = heights[seg];
							// occluder ends as the height of the nearest piece that rises above
							// this one, and clips the cars on these rows.
							int occluder = 0;
							if (seg > 0) {
								for (int k = seg - 1; k >= 0; k--) {
									if (heights[k] > heights[seg]) {
										occluder = heights[k];
									}
								}
							}
							row = drawnRows;
							int prevTop = 0;
							if (seg > 0) {
								prevTop = heights[seg - 1];
							}
							// rise is this piece's screen height: rows of track are spread over
							// rise pixels with error stepping.
							int rise = top - prevTop;
							int error = rows;
							int rows2 = rows << 1;
							int rise2 = rise << 1;
							int yStart = viewHeight - top;
							int yEnd = yStart + rise;
							if (rise > 0) {
								// Fewer rows than pixels: each pixel gets a span, and the row
								// advances whenever the error passes.
								if (rows < rise) {
									for (; yStart < yEnd; yStart++) {
										this.drawSpan(g, tiles, row, yStart, nextOffsetValue, baseYOffset, trackLength, scaledDistance, grid);
										if ((error += rows2) >= rise2) {
											if (this.spriteCursor >= 0) {
												this.placeSprites(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
											}
											if (this.eventCursor >= 0) {
												this.advanceEvents(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
											}
											error -= rise2;
											row++;
											currentOffset = nextOffsetValue;
											if (row < 63) {
												nextOffsetValue = baseOffset[row + 1];
											} else {
												nextOffsetValue = 0;
											}
										}
									}
								} else {
									// More rows than pixels: spans are drawn only when the error
									// allows, and every row still places cars and objects.
									while (yStart < yEnd) {
										// Only this branch clamps row to the last oddRowWidths
										// entry.
										if (row >= oddRowWidths.length) {
											row = oddRowWidths.length - 1;
										}
										if ((error += rise2) > rows2) {
											this.drawSpan(g, tiles, row, yStart, nextOffsetValue, baseYOffset, trackLength, scaledDistance, grid);
											yStart++;
											error -= rows2;
										}
										if (this.spriteCursor >= 0) {
											this.placeSprites(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
										}
										if (this.eventCursor >= 0) {
											this.advanceEvents(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
										}
										row++;
										currentOffset = nextOffsetValue;
										if (row < 63) {
											nextOffsetValue = baseOffset[row + 1];
											continue;
										}
										nextOffsetValue = 0;
									}
								}
							} else if (rise < 0) {
								// A falling piece is hidden behind nearer road, so no spans are
								// drawn. Rows are still stepped so that placeSprites and
								// advanceEvents can place the sprites and roadside objects on it.
								int fall = -rise;
								int fall2 = fall << 1;
								if (rows < fall) {
									for (; yStart > yEnd; yStart--) {
										if ((error += rows2) >= fall2) {
											if (this.spriteCursor >= 0) {
												this.placeSprites(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
											}
											if (this.eventCursor >= 0) {
												this.advanceEvents(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
											}
											error -= fall2;
											row++;
											currentOffset = nextOffsetValue;
											if (row < 63) {
												nextOffsetValue = baseOffset[row + 1];
											} else {
												nextOffsetValue = 0;
											}
										}
									}
								} else {
									while (yStart > yEnd) {
										if ((error += fall2) > rows2) {
											if (this.spriteCursor >= 0) {
												this.placeSprites(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
											}
											if (this.eventCursor >= 0) {
												this.advanceEvents(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
											}
											yStart--;
											error -= rows2;
										}
										row++;
										currentOffset = nextOffsetValue;
										if (row < 63) {
											nextOffsetValue = baseOffset[row + 1];
											continue;
										}
										nextOffsetValue = 0;
									}
								}
							} else if (rise == 0) {
								// A flat piece draws no spans; its rows are skipped and cars and
								// objects are placed once at its top.
								int end = row + rows;
								for (; row < end; row++) {
									nextOffsetValue = 0;
									if (row < 63) {
										nextOffsetValue = baseOffset[row + 1];
									}
								}
								if (this.spriteCursor >= 0) {
									this.placeSprites(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
								}
								if (this.eventCursor >= 0) {
									this.advanceEvents(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
								}
							}
							// drawnRows gives the next piece its first row.
							drawnRows += rows;
						}
					}

					// Draw sprites and roadside objects back to front
					int spritesLeft = 0;
					int spriteIndex = this.farSpriteSlot;
					int eventsLeft = 0;
					int eventIndex = this.farEventSlot;
					int depthValue = 0;
					Car[] drawRing = this.drawOrder;
					g.setClip(0, 0, viewWidth, viewHeight);
					// spriteCursor was set equal to farSpriteSlot above. Unless placeSprites or
					// advanceEvents changed it, the difference is 0 and the whole ring is walked.
					// With no sprite in range, farSpriteSlot is -1 and nothing is counted. The event
					// ring works the same way with 100 slots.
					if (this.farSpriteSlot >= 0 && (spritesLeft = this.farSpriteSlot - this.spriteCursor) <= 0) {
						spritesLeft += drawRing.length;
					}
					if (this.farEventSlot >= 0 && (eventsLeft = this.farEventSlot - this.eventCursor) <= 0) {
						eventsLeft += 100;
					}
					while (spritesLeft > 0 || eventsLeft > 0) {
						Car obj = null;
						int event = -1;
						boolean drawSprite = true;
						// Whichever of the next car and next object is farther is drawn first; on
						// equal depth the object goes first.
						if (spritesLeft > 0 && eventsLeft > 0) {
							int eventDepth = this.eventQueue[eventIndex][6];
							if (drawRing[spriteIndex].depth() <= eventDepth) {
								drawSprite = false;
							}
						} else if (eventsLeft > 0) {
							drawSprite = false;
						}
						if (drawSprite) {
							obj = drawRing[spriteIndex];
							spritesLeft--;
							if (--spriteIndex < 0) {
								spriteIndex += drawRing.length;
							}
						} else {
							event = eventIndex;
							eventsLeft--;
							if (--eventIndex < 0) {
								eventIndex += 100;
							}
						}
						if (obj != null) {
							// The clip shrinks for cars behind rising road.
							if (depthValue != obj.clipHeight()) {
								depthValue = obj.clipHeight();
								g.setClip(0, 0, viewWidth, viewHeight - depthValue);
							}
							if (drawSprite && obj.isVisible() && obj.isOnScreen()) {
								// Type 0 is the player car, drawn with its layered overlays.
								if (obj.type() == 0) {
									int sx = obj.screenX();
									int sy = obj.screenY();
									// While wrecked, the car first plays one of two spin
									// animations, picked by the sign of the wrapped angle
									// difference. When that finishes it switches to the matching
									// settle animation, 136 or 137, and stays there. spinAnimA and
									// spinAnimB are used here as animation ids. No overlays are
									// drawn in this state.
									if (this.playerCar.isWrecked()) {
										int anim;
										if ((anim = this.carBodySprite.animId) != 136 && anim != 137) {
											if (anim != this.spinAnimA && anim != this.spinAnimB) {
												short spinAnim;
												if (FixedMath.normalizeAngle(this.carHeading - this.viewHeading) < 0) {
													spinAnim = this.spinAnimA;
												} else {
													spinAnim = this.spinAnimB;
												}
												this.carBodySprite.load(spinAnim, 16);
											} else if (!this.carBodySprite.isActive()) {
												int settleAnim;
												if (anim == this.spinAnimA) {
													settleAnim = 136;
												} else {
													settleAnim = 137;
												}
												this.carBodySprite.load(settleAnim, 16);
											}
										}
										this.carBodySprite.paint(g, sx, sy);
										continue;
									}
									// carFrame indexes the nine-entry frame tables, so it must
									// be 0..8. Frames 0 and 8 get no wheel overlay.
									int frame = this.carFrame;
									if (this.layerBack.isActive() && this.finished && this.layerBack.frame < 3) {
										this.layerBack.paint(g, this.impactPaintX, this.impactPaintY);
									}
									this.carBodySprite.load(this.carFrameIds[frame], 4);
									this.carBodySprite.paint(g, sx, sy);
									if (frame != 0 && frame != 8) {
										this.wheelOverlay.load(this.wheelFrameIds[frame], 4);
										if (this.playerCar.showsWheels()) {
											this.wheelOverlay.paint(g, sx, sy);
										}
									}
									// airborneFlag uses the light animation for the frame.
									if (this.airborneFlag.isActive()) {
										short lightAnim;
										if ((lightAnim = lightFrames[frame]) == -1) {
											this.airborneFlag.setVisible(false);
										} else {
											this.airborneFlag.load(lightAnim, 4);
											this.airborneFlag.paint(g, sx, sy);
										}
									}
									if (this.buttonLabelC.isActive()) {
										this.buttonLabelC.paint(g, sx, sy);
									}
									if (this.lightOverlay.isActive()) {
										short lightAnim = lightFrames[frame];
										this.lightOverlay.load(lightAnim, 4);
										this.lightOverlay.paint(g, sx, sy);
									}
									if (this.skinOverlay != null && this.skinOverlay.isActive()) {
										short[] skinFrames = skinFramesDefault;
										// Pursuit mode forces the default table. Classes 0, 1 and
										// anything outside 2..7 also use skinFramesDefault.
										switch (this.gameState.isPursuit() ? 8 : this.gameState.getSelectedCar()) {
											case 2:
												skinFrames = skinFramesCar2;
												break;
											case 3:
												skinFrames = skinFramesCar3;
												break;
											case 4:
												skinFrames = skinFramesCar4;
												break;
											case 5:
												skinFrames = skinFramesCar5;
												break;
											case 6:
												skinFrames = skinFramesCar6;
												break;
											case 7:
												skinFrames = skinFramesCar7;
												break;
											default:
												break;
										}
										this.skinOverlay.load(skinFrames[frame], 4);
										this.skinOverlay.paint(g, sx, sy);
									}
									short overlayAnim;
									if (this.carOverlay.isActive() && (overlayAnim = carOverlayFrames[frame]) >= 0) {
										this.carOverlay.load(overlayAnim, 4);
										this.carOverlay.paint(g, sx, sy);
									}
									short secondAnim;
									if (this.secondCarOverlay.isActive() && (secondAnim = secondCarOverlayFrames[frame]) >= 0) {
										this.secondCarOverlay.load(secondAnim, 4);
										this.secondCarOverlay.paint(g, sx, sy);
									}
									if (this.layerBack.isActive() && !this.finished || this.layerBack.frame >= 3 && this.layerBack.isActive()) {
										this.layerBack.paint(g, this.impactPaintX, this.impactPaintY);
									}
									Indicator attached;
									// The effect attaches at the body frame's anchor point.
									if ((attached = this.playerCar.effect()) != null && attached.isActive()
											&& Gfx.anchorPoint(this.pairBuffer, this.carBodySprite.animId, this.carBodySprite.frame, 0)) {
										attached.paint(g, this.playerCar.screenX() + this.pairBuffer[0], this.playerCar.screenY() + this.pairBuffer[1]);
									}
									continue;
								}
								// Attribute-1 cars draw at their distance tier; types 7 and 9 use
								// the other sprite set.
								if (obj.hasAttribute(1)) {
									int variant = obj.variant();
									int frameIdx = distanceTier(obj.depth());
									short spriteId;
									if (obj.type() != 7 && obj.type() != 9) {
										spriteId = this.gameState.carSpriteId(variant);
									} else {
										spriteId = this.gameState.carSpriteAlt(variant);
									}
									Gfx.drawFrame(g, spriteId, frameIdx, obj.screenX(), obj.screenY());
									Indicator attached;
									// The variant-8 effect shows unless the car is in phase 1 or
									// 2.
									if ((attached = obj.effect()) != null && variant == 8) {
										// fadeTable has eight entries, so distanceTier must return
										// 0..7 here.
										short fadeAnim = fadeTable[frameIdx];
										int status;
										if ((status = obj.getPhase()) != 1 && status != 2) {
											attached.load(fadeAnim, 4);
											Gfx.anchorPoint(this.pairBuffer, spriteId, frameIdx, 0);
											attached.paint(g, obj.screenX() + this.pairBuffer[0], obj.screenY() + this.pairBuffer[1]);
										}
									}
									continue;
								}
								// Other objects draw flipped or not at their distance tier.
								boolean flipped = obj.isFlipped();
								Gfx.drawFrame(g, GameState.objectSprite(obj.type(), flipped), distanceTier(obj.depth()), obj.screenX(), obj.screenY());
							}
							continue;
						}
						if (event != -1) {
							int[] entry = this.eventQueue[event];
							int spriteId = entry[0];
							int kind = entry[1];
							int depth = entry[6];
							int size = entry[4];
							int ex = entry[7];
							int ey = entry[8];
							int mirrored = entry[3];
							if (spriteId >= 0) {
								if (kind == 1) {
									// Scaled objects grow by row, from farScale at row 0 to 1.0 at
									// row 63.
									int scale = farScale + FixedMath.multiply(size << 16, scaleStep);
									Gfx.drawScaledFrame(g, spriteId, 0, ex, ey, scale, scale, mirrored > 0);
									continue;
								}
								// Pick a smaller frame the farther away the object is
								Gfx.drawFrame(g, spriteId,
										depth > 537591 ? 0
										: depth > 458752 ? 1
										: depth > 393216 ? 2
										: depth > 327680 ? 3
										: depth > 262144 ? 4 : depth > 196608 ? 5 : depth > 65536 ? 6 : 7, ex, ey);
							}
						}
					}

					if (this.stateManager.state == 102 || this.stateManager.state == 118) {
						if (GameState.showsMarkers()) {
							// Labels show for racers within 9.2 ahead or 4.6 behind, and markers
							// for chasers within 4.6.
							if (this.nearestRacerAhead != null && Math.abs(this.nearestRacerAhead.getRelativePosition()) < 602932) {
								if (!this.gameState.isPursuit()) {
									this.drawLapLabel(g, this.nearestRacerAhead);
								} else {
									this.drawSpeedLabel(g, this.nearestRacerAhead);
								}
							}
							if (this.nearestRacerBehind != null && Math.abs(this.nearestRacerBehind.getRelativePosition()) < 301466) {
								if (!this.gameState.isPursuit()) {
									this.drawLapLabel(g, this.nearestRacerBehind);
								} else {
									this.drawSpeedLabel(g, this.nearestRacerBehind);
								}
							}
							if (this.nearestChaserAhead != null && Math.abs(this.nearestChaserAhead.getRelativePosition()) < 301466 && !this.gameState.isPursuit()) {
								this.drawMarker(g, this.nearestChaserAhead);
							}
							if (this.nearestChaserBehind != null && Math.abs(this.nearestChaserBehind.getRelativePosition()) < 301466 && !this.gameState.isPursuit()) {
								this.drawMarker(g, this.nearestChaserBehind);
							}
						}
					}
					g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
					// The forced redraw is done.
					this.actionRequested = false;
				}
				// The start animation slides from above the screen down to the top as alpha
				// reaches TIME_FADEIN.
				if (screenId == 100) {
					int introHeight = Gfx.height(298, 0);
					int introStartY = -(Gfx.frameTop(298, 0) + (introHeight >> 1) + introHeight << 16);
					int fadeProgress = FixedMath.interpolate(0, TIME_FADEIN, this.alpha);
					int targetY = introStartY + FixedMath.multiply(fadeProgress, -introStartY) >> 16;
					this.startAnim.paint(g, viewCenterX, targetY);
				}
				// The status panel shows unless state 102 is open.
				if (showStatusPanel) {
					this.layout.paintPanel(g, 24, 0, 0, this.canvasWidth, this.canvasHeight, this.layout.showTime(24, 0));
				}
				// The points popup runs on popupTime.
				switch (this.popupPhase) {
					case 1:
					case 2:
						this.layout.paintPanel(g, 36, 0, 0, this.canvasWidth, this.canvasHeight, this.popupTime);
						break;
					default:
						break;
				}
				// Hint and primary message panels show while their timers are positive.
				if (this.hintTimer > 0) {
					this.layout.paintPanel(g, 35, 0, 0, this.canvasWidth, this.canvasHeight, 0);
				}
				if (this.primaryTimer > 0) {
					this.layout.paintPanel(g, 88, 0, 0, this.canvasWidth, this.canvasHeight, 0);
				}
				return;
				}
			case 33:
				this.gameState.paintOverlay(g, true);
				return;
			case 34:
				{
				int gaugeSpeed = this.playerCar.speed() << 4;
				int gaugeMax = this.playerCar.maxSpeed() << 4;
				int lastGaugeFrame = Gfx.frameCount(348) - 1;
				int gaugeFrame = 0;
				if (gaugeSpeed != 0) {
					// Speed over the maximum picks the frame; any speed shows at least frame 1:
					// with 21 frames, half speed gives 10 + 1 = frame 11.
					gaugeFrame = FixedMath.multiply(FixedMath.divide(gaugeSpeed, gaugeMax), lastGaugeFrame << 16) >> 16;
					gaugeFrame += 1;
					if (gaugeFrame > lastGaugeFrame) {
						gaugeFrame = lastGaugeFrame;
					}
				}
				Gfx.drawFrame(g, 348, gaugeFrame, x, y);
				return;
				}
			case 37:
				{
				// Hidden while gaugeBlinkTimer/200 is even, so 150 hides the bar and 250 shows it. At
				// 0 or below the bar is steady.
				if (this.gaugeBlinkTimer > 0 && (this.gaugeBlinkTimer / 200) % 2 == 0) {
					break;
				}
				if (this.fadeTarget <= 0) {
					break;
				}
				// litSegments of the ten segments are lit and the rest are drawn unlit. Each segment is 5
				// by 3 px at a 6 px pitch. A negative count draws nothing.
				int litSegments = FixedMath.multiply(655360, FixedMath.divide(this.boostGauge, 6553600)) >> 16;
				if (litSegments < 0) {
					break;
				}
				for (int i8 = 0; i8 < litSegments; i8++) {
					g.setColor(16746564);
					g.fillRect(x + i8 * 6, y, 5, 3);
				}
				for (int i9 = litSegments; i9 < 10; i9++) {
					g.setColor(4473924);
					g.fillRect(x + i9 * 6, y, 5, 3);
				}
				break;
				}
			// The jump is ready above 20.0 boost and not airborne, as handleKeyInput requires.
			case 38:
				if (this.boostGauge > 1310720 && !this.airborne) {
					Gfx.drawFrame(g, 340, 1, x, y);
					return;
				}
				Gfx.drawFrame(g, 340, 0, x, y);
				return;
			case 46:
				if (this.gameMode == 3) {
					// This is the frame of sprite 349. It moves up by one when the nearest visible
					// type-21 sprite is between 131072 and 655360 away, so frames up to
					// checkpointRegions.length can be asked for.
					int index = this.checkpointsPassed;
					if (index < this.checkpointRegions.length && this.checkpointBlink > 0) {
						int minDist = Integer.MAX_VALUE;
						Car[] sprites = this.cars;
						for (int i6 = 0; i6 < sprites.length; i6++) {
							Car sprite;
							if ((sprite = sprites[i6]).isVisible() && sprite.type() == 21) {
								int dist = -sprite.distanceBehind();
								if (i6 == 0 || Math.abs(dist) < Math.abs(minDist)) {
									minDist = dist;
								}
							}
						}
						if (minDist > 131072 && minDist < 655360) {
							index++;
						}
					}
					Gfx.drawFrame(g, 349, index, x, y);
					return;
				}
				break;
			case 47:
				switch (this.gameMode) {
					case 2:
						// Lap rows are 10 px apart, and the current lap uses frame i+4, so sprite
						// 334 needs lapLimit + 4 frames.
						for (int i10 = 0; i10 < this.lapLimit; i10++) {
							if (i10 == this.playerCar.getLap()) {
								Gfx.drawFrame(g, 334, i10 + 4, x, y + i10 * 10);
							} else {
								Gfx.drawFrame(g, 334, i10, x, y + i10 * 10);
							}
						}
						return;
					default:
						return;
				}
			case 48:
				{
				if (this.tierBlinkTimer > 0 && (this.tierBlinkTimer / 200) % 2 == 0) {
					break;
				}
				// Tiers 1..3 map to frames 2..0; other values draw nothing. A change of tier sets
				// tierBlinkTimer to tierBlinkMillis. With 1000, the badge is hidden for values 800..999,
				// shown for 600..799, hidden for 400..599, and so on.
				byte badgeTier = this.computeTier();
				switch (badgeTier) {
					case 1:
						Gfx.drawFrame(g, 339, 2, x, y);
						break;
					case 2:
						Gfx.drawFrame(g, 339, 1, x, y);
						break;
					case 3:
						Gfx.drawFrame(g, 339, 0, x, y);
						break;
					default:
						break;
				}
				if (this.lastTier != badgeTier) {
					this.tierBlinkTimer = tierBlinkMillis;
					this.lastTier = badgeTier;
				}
				break;
				}
			case 50:
				// && binds tighter than ||. The item is shown in pursuit mode outside mode 7, or
				// in mode 7 once tutorialStep passes 23.
				if (this.gameMode != 7 && this.gameState.isPursuit() || this.gameMode == 7 && this.tutorialStep > 23) {
					Gfx.drawFrame(g, 350, 0, x, y);
					return;
				}
				break;
			// Same rule as item 50.
			case 51:
				if (this.gameMode != 7 && this.gameState.isPursuit() || this.gameMode == 7 && this.tutorialStep > 23) {
					Gfx.drawFrame(g, 333, 0, x, y);
					return;
				}
				break;
			// Item 53 shows only in mode 0.
			case 53:
				switch (this.gameMode) {
					case 0:
						Gfx.drawFrame(g, 351, 0, x, y);
						break;
					default:
						break;
				}
				return;
			case 61:
				{
				// |chaseMeter| over 6553600, capped at 65536, picks the frame of sprite 341. Negative
				// chaseMeter counts down from 3 to 0; positive chaseMeter counts up from 4 to the last frame.
				// With 12 frames and chaseMeter 3276800 this gives 4 + 3 = 7, or 8 while meterBlinkPhase is
				// positive.
				if ((this.gameState.isPursuit() && this.playerCar.hasAttribute(2097152) || this.chaserCount > 0 || this.meterShowTimer > 0)
						&& this.stateManager.state == 102) {
					int meterFrames = Gfx.frameCount(341);
					int value = this.chaseMeter;
					int meterSteps = meterFrames - 3 - 2;
					int meterRatio;
					if (value < 0) {
						meterRatio = FixedMath.divide(value, -METER_MAX);
					} else {
						meterRatio = FixedMath.divide(value, METER_MAX);
					}
					meterRatio = Math.min(meterRatio, 65536);
					int meterFrame = (value < 0) ? 3 - ((meterRatio * 3) >> 16) : 4 + ((meterRatio * meterSteps) >> 16);
					meterFrame = (meterFrame > 0 && meterFrame < meterFrames - 1 && this.meterBlinkPhase > 0) ? meterFrame + 1 : meterFrame;
					Gfx.drawFrame(g, 341, meterFrame, x, y);
					meterFrame = 0;
					// The second sprite blinks frame 1 above 75.0 while the blink phase is
					// positive.
					if (this.chaseMeter > 4915200 && this.meterBlinkPhase > 0) {
						meterFrame++;
					}
					Gfx.drawFrame(g, 342, meterFrame, x, y);
				}
				return;
				}
			case 62:
				return;
			default:
				break;
		}
	}

	public final void handleCommand(int command, short param) {
		switch (command) {
			case 7:
				this.environment.turnPage(1);
				return;
			case 8:
				this.environment.turnPage(-1);
				return;
			case 17:
				this.gameState.setVibrationEnabled(true);
				return;
			case 18:
				this.gameState.setVibrationEnabled(false);
				return;
			// Commands 19 and 20 toggle sound and markers.
			case 19:
				this.gameState.setSoundEnabled(!GameState.isSoundEnabled());
				return;
			case 20:
				this.gameState.setShowsMarkers(!GameState.showsMarkers());
				return;
			case 51:
				if (GameUtil.savedCount() > 0) {
					this.stateManager.push(101);
					return;
				}
				return;
			// Without canAdvance, tips rotate through messageIds. The first call seeds from the clock
			// and each call moves one on, so the same tip never shows twice in a row.
			case 52:
				if (this.canAdvance()) {
					if (!this.gameState.isCareer()) {
						this.tipTextId = 387;
						this.stateManager.push(119);
						return;
					}
					break;
				}
				if (this.tipIndex < 0) {
					this.tipIndex = (int) (System.currentTimeMillis() & 0x7F_FF_FF_FFL) % messageIds.length;
				}
				this.tipIndex = ++this.tipIndex % messageIds.length;
				this.tipTextId = messageIds[this.tipIndex];
				this.stateManager.push(119);
				return;
			// Command 53 resets the race and reloads.
			case 53:
				this.gameState.resetRace();
				this.startLoading();
				return;
			case 86:
			case 87:
				this.startLoading();
				return;
			// Command 113 falls to the result recording below.
			case 113:
				break;
			case 133:
			case 134:
				this.startLoading();
				return;
			// Sends go to state 110 when supported and state 112 otherwise.
			case 141:
				if (Prefs.isSupported()) {
					this.stateManager.push(110);
					return;
				}
				this.stateManager.push(112);
				return;
			// Command 142 sends the race time, rank and result, then waits in state 115.
			case 142:
				{
					this.returnState = 111;
					this.labelTextId = 129;
					int rankNameId = Profile.rankTextId();
					Text[] params = {
							this.environment.newText(GameUtil.formatScore(this.getRaceTime())),
							this.environment.newText(this.environment.text(rankNameId).toString()),
							GameUtil.resultText(),
							new Text("NFSHPMTX")
					};
					Prefs.sendMessage(this.environment.text(181).format(params).toString());
					this.stateManager.changeState(115);
					return;
				}
			default:
				return;
		}
		// Career races record the result; a pass saves through state 113 and returns to 109, and a
		// fail reloads the race.
		if (this.gameState.isCareer()) {
			GameUtil.recordResult(this.getRaceTime(), this.canAdvance() ? "win" : "lose");
			if (this.canAdvance()) {
				this.returnState = 109;
				this.labelTextId = 130;
				GameUtil.recordWin(this.getRaceTime());
				this.stateManager.changeState(113);
				return;
			}
			this.startLoading();
			return;
		}
		this.startLoading();
	}

	public final void drawLabel(Graphics g, Text text, short panelCode, short elementCode, int offsetY, int offsetX, int panelTime) {}
}
