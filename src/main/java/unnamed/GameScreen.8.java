package unnamed;

import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen
{
    private static final int[] scratchA = new int[4];

    private static final int[] scratchB = new int[4];

    private static final int[] scratchC = new int[2];

    private static Clock carPool = new Clock();

    private int comboCount;

    private static short[] dstOffsets;

    private static short[] frameTable;

    private static int tickCounter;

    private static int cachedB;

    private static final short[] keyLeft = {293, 292, 291, 290, 288, 294, 295, 296, 297};

    private static final short[] keyUp = {243, 236, 229, 222, 278, 250, 257, 264, 271};

    private static final short[] downKeys = {240, 233, 226, 219, 275, 247, 254, 261, 268};

    private static final short[] keyFire = {242, 235, 228, 221, 277, 249, 256, 263, 270};

    private static final short[] dropKeys = {238, 231, 224, 217, 273, 245, 252, 259, 266};

    private static final short[] holdKeys = {239, 232, 225, 218, 274, 246, 253, 260, 267};

    private static final short[] keySelect = {241, 234, 227, 220, 276, 248, 255, 262, 269};

    private static final short[] keyMenu = {282, 281, 280, 279, 287, 283, 284, 285, 286};
    private static final short[] fadeTable = {122, 121, 120, 119, 118, 117, 116, 115};

    private int frameIndex;
    private Image hudImage;
    private int viewX;
    private int viewY;
    private int viewHeight;

    private int[] blockCoeffsA;
    private int[] blockCoeffsB;
    private int[] blockCoeffsC;
    private int[] blockCoeffsD;
    private int[] cellGrid;

    private int startIndex;
    private int eventCount;
    private int selectedIndex = -1;

    private Image carImage;

    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollStep = 0;

    private Indicator speedBar;

    private short[] levelTable;
    private short[] messageIds;

    private int gearStep1;
    private int gearStep2;
    private int gearStep3;
    private int gearStep4;

    private int raceClock;

    private int shakeX = 0;
    private int shakeY = 0;

    private Indicator barSpeed;
    private Indicator barAngle;
    private Indicator barGear;
    private Indicator labelGear;
    private Indicator dialogLabel;
    private Indicator barEffect;

    private int stageStep;

    private Sprite lastHitCar;

    private int mode;

    private byte optionFlags;

    private int startDistance;
    private int startSegment;
    private int finishDistance;
    private int finishSegment;

    private boolean finishReached;

    private int[] splitTimes;
    private int[] splitPositions;
    private int splitIndex;

    private int defaultBoost;
    private int boost;

    private Sprite playerCar;

    private Sprite[] cars;
    private int[][] eventQueue;
    private Sprite[] drawOrderA;
    private Sprite[] carSlots;

    private int health;
    private boolean damaged;
    private int damageTimer;
    private int driftScore;
    private boolean firstFrame;
    private int comboTimer;
    private int multiplier;
    private int bonusTimer;

    private Track randomSource;

    private int[] trailX;
    private int[] trailY;
    private boolean[] checkpointsPassed;

    private int checkpointIndex;
    private int passCount;
    private int airTime;

    private int topSpeed;
    private int inverseTopSpeed;
    private int acceleration;
    private int gearSpan;
    private int handling;

    private int[] gearStarts;
    private int gearIndex;

    private int[] pairBuffer = new int[2];

    private int driftOffset = 0;
    private int collisionTimer = 0;

    private Drawer dataMain;

    private int frameCounter;
    private int loadStep;
    private int loadProgress;
    private int loadTarget;

    private boolean exitRequested;
    private boolean actionRequested;

    private byte lastKey = -1;

    private Indicator buttonLabelA;
    private Indicator buttonLabelD;

    private int alpha;

    private boolean countdownDone;
    private boolean finishShown;

    private int obstacleCount;
    private int obstacleSpacing;
    private int obstacleType;
    private int nextObstacleType;
    private int obstacleOffsetA;
    private int obstacleOffsetB;
    private int obstacleDistanceA;
    private int obstacleDistanceB;
    private boolean obstacleActive;

    private int nextEventDistance;
    private int eventSpacingMin;
    private int eventSpacingMax;
    private int specialEventChance;
    private int eventsSpawned;
    private int extraCars;

    private Sprite targetCar;

    private int obstacleIndex;
    private int leftEdge;
    private int rightEdge;
    private int bestPosition = -1;
    private int overtakeCount;
    private int stuntScore;
    private int crashCount;
    private int perfectShifts;
    private int shiftTimer;

    private boolean boostActive;
    private boolean slowMotion = false;

    private int nearMisses;
    private int jumps;
    private int startPosition;

    private boolean ghostEnabled;

    private int reward;
    private int bonusReward;

    private boolean retired;
    private boolean finished2;

    /**
     * Dispatches screen event codes. 97 tears down and leaves the game, 101 sets up a whole new
     * race, 100 and 102 start it, 103 to 105 end it, and 106 to 108 settle rewards and statistics.
     */
    @Override
    public final void onKeyAction(final int code) {
        final GameState session = this.state;
        // Every event restarts the shared timer before it is handled.
        timer.reset();
        switch (code) {
            case 97: {
                // Drops the large per-race arrays and the renderer data before returning to the
                // menu.
                this.loadTarget = -1;
                this.currentState = 0;
                this.loadProgress = 0;
                this.loadStep = 0;
                this.cellGrid = null;
                this.blockCoeffsA = null;
                this.blockCoeffsB = null;
                this.blockCoeffsD = null;
                this.blockCoeffsC = null;

                if (this.dataMain != null) {
                    this.dataMain = null;
                }

                this.state.setInMenu(true);
                session.leaveGame();
                return;
            }
            case 98:
                return;
            case 99:
                return;
            case 100:
                // All cars are hidden before the race begins again.
                for (int index = this.cars.length - 1; index >= 0; index--) {
                    this.cars[index].setVisible(false);
                }
                this.lastKey = 0;
                this.alpha = 0;
                this.buttonLabelA.show(298, 16);
                this.beginRace();
                return;
            case 101: {
                input.reset(98);
                this.state.setHudVisible(!this.state.isReplay() && !this.state.isDemo());
                if (this.state.isCareer()) {
                    GameUtil.prepareCareer();
                }

                this.clearWorkingSet();
                this.setSteer(0);
                this.driftOffset = 0;
                this.collisionTimer = 0;
                this.bestPosition = -1;
                this.overtakeCount = 0;
                this.stuntScore = 0;
                this.eventsSpawned = 0;
                this.extraCars = 0;
                this.crashCount = 0;
                this.bonusReward = 0;

                GameState race = this.state;
                Sprite[] allCars = this.cars;
                // Releases every active car from the previous race. Assumes cars holds at least 30
                // entries.
                for (int index = 0; index < 30; index++) {
                    if (allCars[index].isActive()) {
                        allCars[index].release();
                    }
                }

                int raceMode = this.mode;
                this.obstacleCount = race.getObstacleCount();
                this.obstacleType = this.nextObstacleType = race.getObstacleType();
                this.obstacleIndex = 0;
                int[] opponents = race.opponentIds();
                int opponentCount = opponents.length;
                int start = this.startDistance;
                // Four start places. Even slots sit at +26214 (about 0.4) sideways and odd slots
                // at -26214. Slots 2 and 3 start 78643 (about 1.2) behind the front row.
                int[] laneOffsets = {26214, -26214, 26214, -26214};
                int[] laneDistances = {start, start, start - 78643, start - 78643};
                // The player always starts in the front row, in slot 0 or slot 1.
                int playerSlot = this.state.startsOnLeft() ? 0 : 1;
                int playerLane = laneOffsets[playerSlot];
                int playerDistance = laneDistances[playerSlot];
                // Mode 5 puts the player one unit (65536) further ahead and against a single
                // rival. Modes 6 and 7 run with no opponents.
                switch (raceMode) {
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

                this.playerCar = this.acquireCar(0, -1, playerDistance, playerLane);
                race.resetPlayer();
                if ((this.optionFlags & 2) != 0) {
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
                        // Shift binds looser than subtraction, so this divides by (opponentCount -
                        // 1) in 16.16 form. This branch has at least two opponents, so the divisor
                        // is never zero. Example: gridStart 0, gridEnd 196608 (3.0) and four
                        // opponents give a step of 65536 (1.0), so the offsets are 0, 1.0, 2.0 and
                        // 3.0.
                        int step = FixedMath.div(race.gridEnd() - offset, opponentCount - 1 << 16);
                        for (int slot = 0; slot < opponentCount; slot++) {
                            // Linear probe with wrap-around from a random slot. It always finds a
                            // free slot, because each pass has filled fewer than opponentCount
                            // entries. Each grid offset goes to exactly one opponent.
                            int pick = race.randomInt(0, opponentCount - 1);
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

                    int lane = 0;
                    int opponent = 0;
                    // Opponents take the lanes in order and skip the player's slot. With four
                    // lanes, at most three opponents can be placed.
                    while (opponent < opponentCount) {
                        if (lane == playerSlot) {
                            lane++;
                        }

                        Sprite rival = this.acquireCar(3, ids[opponent], laneDistances[lane], laneOffsets[lane]);
                        if (rival != null) {
                            rival.setStartOffset(offsets[opponent]);
                            if (this.mode == 5) {
                                rival.setMaxSpeed(409600);
                                rival.setSpeed(409600);
                            }
                        }

                        if ((this.optionFlags & 2) != 0) {
                            rival.setGhost();
                        }

                        opponent++;
                        lane++;
                    }

                    // Allocated only once, with room for the opponents plus one, sized by the
                    // first race that has opponents.
                    if (this.carSlots == null) {
                        this.carSlots = new Sprite[opponentCount + 1];
                    }
                }

                if (raceMode == 4) {
                    // Mode 4 adds one more car 131072 (2.0) behind the player, offset 52428 (about
                    // 0.8) sideways, already at a speed of 655360.
                    Sprite extra = this.acquireCar(4, -1, playerDistance - 131072, 52428);
                    this.extraCars++;
                    extra.setBehavior((short) 3);
                    extra.setMaxSpeed(655360);
                    extra.setSpeed(655360);
                }

                Track track = this.randomSource;
                this.startSegment = track.segmentStart(track.segmentAt(this.startDistance));
                this.finishSegment = track.segmentStart(track.segmentAt(this.finishDistance));
                if (this.obstacleCount > 0) {
                    // One over obstacleCount in 16.16. The enclosing check keeps the count above
                    // zero.
                    this.obstacleSpacing = FixedMath.div(65536, this.obstacleCount);
                    this.obstacleOffsetA = this.randomOffset();
                    this.obstacleDistanceA = this.randomFixed(786432, 5324800);
                    this.obstacleOffsetB = this.randomOffset();
                    this.obstacleDistanceB = this.randomFixed(786432, 5324800);
                } else {
                    this.nextObstacleType = 3;
                    this.obstacleType = 3;
                }

                int length = this.finishDistance - this.startDistance;
                int eventTotal = race.normalEventCount() + race.specialEventCount();
                if (eventTotal > 0) {
                    // Events are spaced over the race length with plus or minus a quarter of
                    // jitter. Example: length 1000000 with three events gives spacing 200000,
                    // jitter 50000, and gaps drawn from 150000 to 250000.
                    int spacing = length / (eventTotal + 2);
                    int jitter = spacing >> 2;
                    this.eventSpacingMin = spacing - jitter;
                    this.eventSpacingMax = spacing + jitter;
                    this.nextEventDistance = this.randomInRange(this.eventSpacingMin, this.eventSpacingMax);
                    if (eventTotal > 0) {
                        // Share of special events as a 16.16 fraction. Example: one special out of
                        // four events gives 16384 (0.25).
                        this.specialEventChance = (race.specialEventCount() << 16) / eventTotal;
                    } else {
                        this.specialEventChance = 0;
                    }
                }

                int[][] queue = this.eventQueue;
                if (queue == null) {
                    queue = new int[100][10];
                    this.eventQueue = queue;
                }
                // The queue is reused across races. Marking columns 0 and 9 with -1 flags all 100
                // entries as empty.
                for (int index = 0; index < 100; index++) {
                    queue[index][0] = -1;
                    queue[index][9] = -1;
                }
                this.eventCount = 0;

                this.resetEffects();
                this.comboCount = 0;
                this.lastHitCar = null;
                this.stageStep = 0;
                if (this.splitTimes != null) {
                    GameState.fillInts(this.splitTimes, 0);
                    GameState.fillInts(this.splitPositions, 0);
                }
                this.splitIndex = 0;
                this.leftEdge = this.state.trackLeftEdge();
                this.rightEdge = this.state.trackRightEdge();
                this.targetCar = null;
                this.lastKey = -1;
                // Full health is 100.0 in 16.16.
                this.health = 6553600;
                this.damaged = false;
                this.damageTimer = 0;
                this.firstFrame = true;
                this.countdownDone = false;
                this.comboTimer = 0;
                this.multiplier = 1;
                GameState.fillFlags(this.checkpointsPassed, false);
                this.checkpointIndex = 0;
                this.passCount = 0;
                this.airTime = 0;
                this.boost = 0;
                this.gearIndex = 0;
                this.frameCounter = 0;
                this.state.attachRenderer(0, this.dataMain);
                this.barSpeed.setVisible(false);
                this.dialogLabel.show(this.messageIds[4], 20);
                this.barEffect.setVisible(false);
                this.barAngle.setVisible(false);
                this.barGear.setVisible(false);
                this.labelGear.setVisible(false);
                if (this.mode == 7 && this.stageStep == 9) {
                    this.startSpecialMode();
                }

                Sprite player = this.playerCar;
                this.topSpeed = race.getTopSpeed();
                int upgrade = GameUtil.upgradeFactor(2, 2, 78643);
                if (this.state.hasSpeedUpgrade()) {
                    this.topSpeed = FixedMath.mul(this.topSpeed, upgrade);
                }
                // Computed after the optional upgrade, so the reciprocal matches the top speed
                // actually used.
                this.inverseTopSpeed = FixedMath.div(65536, this.topSpeed);
                this.acceleration = race.getAcceleration();
                this.gearSpan = race.getGearSpan();
                if (this.state.hasSpeedUpgrade()) {
                    this.gearSpan = FixedMath.mul(this.gearSpan, upgrade);
                }
                this.handling = race.getHandling();
                // Scales acceleration by 45875/65536, about 0.7.
                this.acceleration = FixedMath.mul(this.acceleration, 45875);
                // Gear thresholds are cumulative multiples of gearSpan/32, at 1, 3, 7 and 11
                // steps. Example: gearSpan 2097152 (32.0) gives step 65536, so the thresholds are
                // 1.0, 3.0, 7.0 and 11.0.
                int gearStep = this.gearSpan >> 5;
                this.gearStep1 = gearStep;
                this.gearStep2 = this.gearStep1 + (gearStep << 1);
                this.gearStep3 = this.gearStep2 + (gearStep << 2);
                this.gearStep4 = this.gearStep3 + (gearStep << 2);

                // Gears 0 and 1 both start at zero, and gear g starts at the ratio of gear g - 2.
                // The race must report at least two gears, or the fixed writes to index 1 fail.
                int[] starts = new int[race.getGearCount()];
                starts[0] = 0;
                starts[1] = 0;
                for (int gear = 2; gear < starts.length; gear++) {
                    starts[gear] = player.gearRatio(gear - 2);
                }
                this.gearStarts = starts;
                int[] inverseWidths = new int[race.getGearCount()];
                for (int gear = 0; gear < inverseWidths.length; gear++) {
                    // The divisor is the width of each gear's band. A gear whose ratio equals its
                    // start would make it zero.
                    inverseWidths[gear] = FixedMath.div(65536, player.gearRatio(gear) - this.gearStarts[gear]);
                }

                this.updateProgress(0);
                int rivalCount = 0;
                // drawOrderA is filled in reverse order of cars. Rivals are collected into
                // carSlots in that same reversed order.
                for (int index = 0; index < this.cars.length; index++) {
                    Sprite car = this.cars[this.cars.length - index - 1];
                    this.drawOrderA[index] = car;
                    if (this.carSlots != null && car.isRival()) {
                        this.carSlots[rivalCount] = car;
                        rivalCount++;
                    }
                }

                this.initDrawOrder();
                if (this.carSlots != null) {
                    this.initCarSlots();
                }

                for (int index = 0; index < this.cars.length; index++) {
                    Sprite car = this.cars[index];
                    if (car.isActive()) {
                        car.resetState(0);
                    }
                }

                // boost was zeroed above and takes its default value only here, after the cars are
                // reset.
                this.boost = this.defaultBoost;
                this.finishShown = false;
                this.perfectShifts = 0;
                this.jumps = 0;
                this.nearMisses = 0;
                this.resetCamera();
                this.shiftTimer = 0;
                this.setCameraSpeed(-1);
                this.setPhase(0);
                this.updateHud();
                this.playerCar.resetPhysics();
                this.finishReached = false;
                this.resetInput();
                this.startIndex = this.computeStartIndex();
                this.resetTimers();
                this.raceClock = 0;
                if (this.currentState == 100 && !this.exitRequested) {
                    this.state.submitScore(this.currentScore());
                }
                this.state.stopSound(5);
                this.state.stopSound(4);
                this.startPosition = this.currentPosition();
                if (this.state.isAutoStart()) {
                    this.playerCar.enableAutoDrive();
                    return;
                }
                break;
            }
            case 102:
                this.setCameraSpeed(131072);
                this.beginRace();
                return;
            case 103:
                this.retired = false;
                this.stopEffects();
                this.updateHud();
                if (this.mode == 6) {
                    if (!this.state.isCareer()) {
                        this.showMessage(434, true, false);
                        return;
                    }
                    if (this.isNewRecord()) {
                        this.showMessage(366, true, false);
                        return;
                    }
                    this.showMessage(365, true, false);
                    return;
                }
                break;
            case 104:
                this.retired = false;
                this.stopEffects();
                this.updateHud();
                if (this.mode == 5) {
                    this.showMessage(433, true, false);
                    return;
                }
                if (this.mode == 2) {
                    this.showMessage(426, true, false);
                    return;
                }
                break;
            case 105: {
                // Setting retired here is what later keeps the best time and drift from being
                // recorded.
                this.retired = true;
                this.stopEffects();
                this.updateHud();
                this.showMessage(421, true, false);
                this.state.startEffect(2097152, 1);
                return;
            }
            case 106:
            case 107:
            case 108: {
                GameState results = this.state;
                this.state.setRaceActive(false);
                if (results.isChampionship()) {
                    byte trackId = results.currentTrackId();
                    byte position = this.currentPosition();
                    // Clamped at zero, so a negative bonusReward never takes money away.
                    this.reward = Math.max(0, results.rewardFor(trackId, position) + this.bonusReward);
                    if (this.state.hasMoneyBonus()) {
                        int bonus = GameUtil.upgradeFactor(3, 2, 131072);
                        this.reward = FixedMath.mul(this.reward, bonus);
                    }
                    results.addMoney(this.reward);
                    if (this.isNewRecord()) {
                        results.setRecordTrack(this.state.currentTrackId());
                    }
                    results.recordPosition(position);
                    results.recordResult(trackId, this.resultGrade());
                    results.updateRanking(position);
                    results.updateStats(position);
                    // A retired race still records its race time, but not its best time or drift
                    // score.
                    if (!this.retired) {
                        results.recordBestTime(this.raceTime());
                        results.recordDrift(this.driftScore);
                    }
                    results.recordRaceTime(this.raceTime());
                    switch (this.mode) {
                        case 3:
                            results.recordLapTime(this.bestLapTime());
                            break;
                        case 6:
                            results.recordScore(this.stuntScore);
                            break;
                        default:
                            break;
                    }
                } else if (!this.state.isReplay()) {
                    byte trackId = 25;
                    if (this.state.isCareer()) {
                        trackId = results.currentTrackId();
                    }
                    this.reward = Math.max(0, results.rewardFor(trackId, this.currentPosition()) + this.bonusReward);
                    if (this.state.hasMoneyBonus()) {
                        int bonus = GameUtil.upgradeFactor(3, 2, 131072);
                        this.reward = FixedMath.mul(this.reward, bonus);
                    }
                    results.addMoney(this.reward);
                }
                results.saveState();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Actions 19, 24 and 34 turn key repeat off. Every other action turns it back on.
     */
    public final void setKeyState(int keyState) {
        switch (input.actionFor(keyState)) {
            case 19:
            case 24:
            case 34:
                input.repeatEnabled = false;
                return;
            default:
                input.repeatEnabled = true;
                return;
        }
    }

    /**
     * Releasing any key that maps to a game action clears the modal state. Key 122 additionally
     * requests the pending action.
     */
    public final void onKeyReleased(int keyCode) {
        if (input.gameActionOf(keyCode) != -1) {
            this.setModal(false);
        }

        if (keyCode == 122) {
            this.actionRequested = true;
        }
    }

    public final void onPause() {
    }

    public final int getKeyPriority(int keyCode) {
        switch (keyCode) {
            case 97:
                return -4;
            case 98:
            case 100:
            case 102:
                return -1;
            // Key 122 gets priority -1 only while an exit is requested. Otherwise it falls through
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

    public final int getKeyBlocked(int position) {
        // While input is locked, every key reports -5, whatever its code.
        if (input.isLocked()) {
            return -5;
        }
        switch (position) {
            case 98:
            case 100:
            case 102:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean handleKeyRelease() {
        return this.finished2;
    }

    /**
     * Hiding the screen sets it modal. Releasing a game key clears it again.
     */
    public final void onHide() {
        this.setModal(true);
    }
}
