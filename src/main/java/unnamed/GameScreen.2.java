package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GameScreen extends BaseScreen {
    /**
     * Static scratch buffers are shared by all instances. Each call fills and uses them in turn,
     * and their contents do not survive between uses.
     */
    private static final int[] tmpVector = new int[4];
    private static final int[] scratchVector = new int[4];
    private static final int[] scratchPair = new int[2];
    private static Clock tmpMatrix = new Clock();
    private static int sharedCounter;
    private int elapsedTime;
    private int totalTime;
    private static short[] scaleTable;
    private static short[] depthTable;
    private static int scaleRatio;
    private static int scaleStep;
    private static final short[] primaryFrames = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] secondaryFrames = {238, 231, 224, 217, 273, 245, 252, 259, 266};
    private static final short[] tertiaryFrames = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private int introDuration;
    private int introOffset;
    private int[] columnStarts;
    private int[] columnEnds;
    private int[] rowStarts;
    private int[] rowEnds;
    private int introTarget;
    private int[] cellGrid;
    private int selectedIndex;
    private int[] segmentDistances;
    private short[] segmentParams;
    private int[] segmentTiles;
    private int rowCount;
    private int[] pointDistances;
    private int selectedRegion = -1;
    private int viewOffsetX = 0;
    private int viewOffsetY = 0;
    private int viewAngle = 0;
    private Effect partsEffect;
    private short[] partsTable;
    private short[] levelTable;
    private int drawOffset;
    private int raceTime;
    private int introTimer;
    private int finishTimer;
    private int introProgress;
    private int bonusCount = 0;
    private boolean paused = false;
    private Effect backgroundEffect;
    private Effect noticeEffect;
    private Effect messageEffect;
    private Effect spareEffect;
    private Effect titleEffect;
    private Effect hintEffect;
    private Effect levelEffect;
    private Effect bonusEffect;
    private short carConfig;
    private short maxPosition;
    private int tutorialStep;
    private Sprite targetCar;
    private Sprite rivalCar;
    private int targetPosition;
    private int remainingCount;
    private int mode;
    private byte segmentCount;
    private byte trackFlags;
    private int startLine;
    private int finishLine;
    private int[] checkpointRegions;
    private int[] checkpointX;
    private int[] checkpointZ;
    private int comboCount;
    private int comboTimer;
    private Sprite playerCar;
    private int powerLevel;
    private byte trackMode;
    private int cooldown;
    private int lapIndex;
    private Track track;
    private BBox[] segmentBounds;
    private int[] regionX;
    private int[] regionZ;
    private short[] regionSegments;
    private byte[] regionTypes;
    private boolean[] regionVisited;
    private static int[][] corners = new int[4][4];
    private int activeSprites;
    private int travelDistance = 0;
    private int blinkPhase = 0;
    private int pauseTimer = 0;
    private TextBlock loadingText;
    private int bestTime;
    private int loadStep;
    private int readyFlag;
    private boolean keyPressed;
    private boolean finishHandled = false;
    private Effect overlayEffect;
    private Effect flashEffect;
    private Effect popupEffect;
    private static final int[] sideOffsets = {-29491, -22937, 29491, 42598};
    private int regionItemCount;
    private int nitroFuel;
    private boolean keyReleasePending;
    private boolean pauseShown = false;
    private final TextBlock textBuffer = new TextBlock(32);
    private int blinkCountdown;
    private int flashCountdown;
    private int flashState;
    private boolean stepConfirmed;
    private int stepDelay;
    private int hintTimer;
    private TextBlock messageText;
    private TextBlock promptText;
    private int returnState;
    private int messageId;
    private int dialogTimer;
    private boolean dialogPending;

    /**
     * This runs once per frame with the elapsed milliseconds. The controller updates first, then
     * the dialog timer, key shortcuts, the pending key release, the per-state work, and last the
     * timers.
     */
    public final void update(int milli) {
        GameState game = this.game;
        this.controller.update(milli);
        // The dialog closes once, on the frame the timer runs out, and only if one is pending.
        if (dialogTimer > 0) {
            dialogTimer -= milli;
            if (dialogTimer <= 0 && dialogPending) {
                controller.closeDialog();
                dialogPending = false;
            }
        }
        // Key 4 is checked first, so it wins when both keys are held.
        if (this.controller.state == 102 || this.controller.state == 118) {
            if (game.isKeyHeld(4)) {
                this.controller.setState(103);
            } else if (game.isKeyHeld(5)) {
                this.controller.setState(mode == 4 ? 105 : 104);
            }
        }
        // The pending release waits until the controller reaches one of the listed states; in any
        // other state the flag stays set and is retried next frame.
        if (keyReleasePending) {
            switch (this.controller.state) {
                case 99:
                case 102:
                case 103:
                case 104:
                case 105:
                case 118:
                    this.game.releaseKey(getActiveKey());
                    keyReleasePending = false;
                    keyPressed = false;
                    break;
                default:
                    break;
            }
        }
        switch (this.controller.state) {
            case 97:
                // Steps run only while stage is below 100 and the controller is idle, and each one
                // is preceded by a garbage collection.
                if (stage < 100) {
                    if (!this.controller.isBusy()) {
                        collectGarbage();
                        // Loading runs one step per frame; stage is the progress in percent
                        switch (loadStep) {
                            case 0:
                                loadingText = assets.newText();
                                stage = 3;
                                loadStep++;
                                break;
                            case 1:
                                stage = 10;
                                loadStep++;
                                break;
                            case 2:
                                try {
                                    short trackId = game.getTrackId();
                                    ResourceLoader loader = game.getLoader();
                                    track.reset();
                                    InputStream stream = loader.open(trackId);
                                    DataInputStream in = new DataInputStream(stream);
                                    int[] vector = tmpVector;
                                    int[][] box = corners;
                                    // The count is one signed byte in the stream, so a track holds
                                    // at most 127 segments. The stream is read strictly in order:
                                    // segments, then regions.
                                    segmentCount = in.readByte();
                                    segmentDistances = new int[segmentCount];
                                    segmentParams = new short[segmentCount];
                                    segmentTiles = new int[segmentCount];
                                    boolean flipped = game.getFlipFlag(game.getSlotId()) == 1;
                                    boolean mirroredTrack = game.getMirrorFlag(game.getSlotId()) == 1;
                                    segmentBounds = new BBox[segmentCount];
                                    Clock matrix = tmpMatrix;
                                    for (int seg = 0; seg < segmentCount; seg++) {
                                        int x = in.readInt();
                                        int z = in.readInt();
                                        short angle = in.readShort();
                                        byte flags = in.readByte();
                                        boolean mirrored = (flags & 1) != 0;
                                        short tile = Lookup.values[in.readShort()];
                                        segmentTiles[seg] = tile;
                                        // The matrix is rebuilt for every segment, and the order
                                        // translate, optional X mirror, rotate decides where the
                                        // tile lands. Reordering the calls moves every point and
                                        // bound.
                                        matrix.reset();
                                        GameState.translate(matrix, x, z);
                                        if (mirrored) {
                                            GameState.scale(matrix, -65536, 65536, 65536);
                                        }
                                        // The integer angle is shifted into 16.16 and negated, so
                                        // 90 becomes -5898240.
                                        GameState.rotate(matrix, -(angle << 16), 65536);
                                        segmentDistances[seg] = in.readInt();
                                        segmentParams[seg] = in.readShort();
                                        int[][] tiles = game.getTiles(tile);
                                        for (int t = 0; t < tiles.length; t++) {
                                            // Only x, y and z are copied from the tile; w is
                                            // forced to 1.0 so the translation applies.
                                            System.arraycopy(tiles[t], 0, vector, 0, 3);
                                            vector[3] = 65536;
                                            GameState.multiply(matrix, vector);
                                            int height = tiles[t][3];
                                            // The height sign flips once for each of mirrored
                                            // segment, mirrored track and flipped track, so any
                                            // two of them cancel. A mirrored segment on a flipped
                                            // track keeps the height as stored.
                                            if (mirrored) {
                                                height = -height;
                                            }
                                            if (mirroredTrack) {
                                                // Track mirroring negates X after the transform, in
                                                // world space, unlike per-segment mirroring, which
                                                // is part of the matrix.
                                                vector[0] = -vector[0];
                                                height = -height;
                                            }
                                            if (flipped) {
                                                height = -height;
                                            }
                                            track.addPoint(vector[0], vector[1], vector[2], height, flags, seg);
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
                                        // Bounds get the same world-space X mirror as the points
                                        // so the two stay aligned.
                                        if (mirroredTrack) {
                                            box[0][0] = -box[0][0];
                                            box[1][0] = -box[1][0];
                                            box[2][0] = -box[2][0];
                                            box[3][0] = -box[3][0];
                                        }
                                        segmentBounds[seg] = new BBox();
                                        // Min and max over the four transformed corners give an
                                        // axis-aligned box that encloses the rotated tile.
                                        int minX = Math.min(Math.min(box[0][0], box[1][0]),
                                                Math.min(box[2][0], box[3][0]));
                                        int minZ = Math.min(Math.min(box[0][2], box[1][2]),
                                                Math.min(box[2][2], box[3][2]));
                                        int maxX = Math.max(Math.max(box[0][0], box[1][0]),
                                                Math.max(box[2][0], box[3][0]));
                                        int maxZ = Math.max(Math.max(box[0][2], box[1][2]),
                                                Math.max(box[2][2], box[3][2]));
                                        BBox bounds = segmentBounds[seg];
                                        bounds.minX = minX;
                                        bounds.minZ = minZ;
                                        bounds.maxX = maxX;
                                        bounds.maxZ = maxZ;
                                    }
                                    collectGarbage();
                                    track.build((trackFlags & 2) == 0, flipped);
                                    int pointCount = track.size();
                                    pointDistances = new int[pointCount];
                                    int segment = -1;
                                    int nextSegment = -1;
                                    int pointsInSegment = 0;
                                    int pointIndex = 0;
                                    // Interpolate the distance of each point between its segment and the next one
                                    for (int p = 0; p < pointCount; p++) {
                                        if (segment != track.segmentOf(p)) {
                                            segment = track.segmentOf(p);
                                            nextSegment = (segment + 1) % segmentCount;
                                            pointIndex = 0;
                                            pointsInSegment = 0;
                                            int k = p;
                                            while (k < pointCount && segment == track.segmentOf(k)) {
                                                k++;
                                                pointsInSegment++;
                                            }
                                        }
                                        // The point count is shifted into 16.16 so the quotient is
                                        // the per-point step. A gap of 400 over 4 points gives a
                                        // step of 100, so the points get 1000, 1100, 1200 and
                                        // 1300.
                                        int step = FixedMath.divide(segmentDistances[nextSegment] - segmentDistances[segment],
                                                pointsInSegment << 16);
                                        pointDistances[p] = segmentDistances[segment] + step * pointIndex;
                                        pointIndex++;
                                    }
                                    short regionCount = in.readShort();
                                    int[] point = tmpVector;
                                    int[] xs = new int[regionCount];
                                    int[] zs = new int[regionCount];
                                    byte[] types = new byte[regionCount];
                                    short[] points = new short[regionCount];
                                    boolean[] visited = new boolean[regionCount];
                                    for (int i = 0; i < regionCount; i++) {
                                        int x = in.readInt();
                                        int z = in.readInt();
                                        types[i] = (byte) Lookup.values[in.readShort()];
                                        // A mirrored track swaps types 11 and 12 and types 13 and
                                        // 14. A flipped track swaps 13 and 14 again, so with both
                                        // flags set 13 and 14 end up as read.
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
                                        if ((region = findRegion(x, z, -1)) != -1) {
                                            points[i] = (short) region;
                                            track.project(point, x, z, region, flipped);
                                            xs[i] = point[0];
                                            zs[i] = point[1];
                                            // Types 11 and 12 get X negated once more after
                                            // projection; other types keep the projected X.
                                            if (mirroredTrack && (types[i] == 11 || types[i] == 12)) {
                                                xs[i] = -xs[i];
                                            }
                                            visited[i] = false;
                                        }
                                    }
                                    regionX = xs;
                                    regionZ = zs;
                                    regionSegments = points;
                                    regionTypes = types;
                                    regionVisited = visited;
                                    int start = 0;
                                    int finish = track.length();
                                    // With flag bit 2 the start and finish come from the regions
                                    // of type 18 and 19. Otherwise the race spans the whole track
                                    // length. trackMode is set only here.
                                    if ((trackFlags & 2) != 0) {
                                        int startIndex = GameState.indexOf(18, regionTypes);
                                        start = regionZ[startIndex];
                                        int finishIndex = GameState.indexOf(19, regionTypes);
                                        finish = regionZ[finishIndex];
                                        trackMode = 1;
                                    }
                                    startLine = start;
                                    finishLine = finish;
                                    int checkpoints;
                                    // Checkpoints exist only in mode 3. Each search starts after
                                    // the previous hit, so the type-21 regions are collected once
                                    // each, in stream order.
                                    if (mode == 3 && (checkpoints = GameState.count(21, regionTypes)) > 0) {
                                        checkpointRegions = new int[checkpoints];
                                        int index = -1;
                                        for (int i = 0; i < checkpoints; i++) {
                                            index = GameState.indexOf(21, regionTypes, index + 1);
                                            checkpointRegions[i] = index;
                                        }
                                        checkpointX = new int[checkpoints];
                                        checkpointZ = new int[checkpoints];
                                    }
                                    // The total counts regions of types 4 and 5 plus the four
                                    // counts kept by the game state.
                                    regionItemCount = 0;
                                    for (int i = 0; i < regionTypes.length; i++) {
                                        if (regionTypes[i] == 4 || regionTypes[i] == 5) {
                                            regionItemCount++;
                                        }
                                    }
                                    regionItemCount += this.game.countA();
                                    regionItemCount += this.game.countB();
                                    regionItemCount += this.game.countC();
                                    regionItemCount += this.game.countD();
                                } catch (IOException e) {}
                                loadTables();
                                // loadTables must run first so scaleTable is filled. scaleRatio is
                                // entry 0 over entry 63 in 16.16, and scaleStep spreads the
                                // remaining (1.0 - ratio) over 63 steps (4128768 is 63 << 16).
                                // Entries 32 and 64 give a ratio of 32768 and a step of about 520.
                                scaleRatio = FixedMath.divide(scaleTable[0] << 16, scaleTable[63] << 16);
                                scaleStep = FixedMath.divide(65536 - scaleRatio, 4128768);
                                cellGrid = new int[64];
                                columnStarts = new int[16];
                                columnEnds = new int[16];
                                rowEnds = new int[16];
                                rowStarts = new int[16];
                                buildSineTable();
                                loadFeatures();
                                stage = 35;
                                loadStep++;
                                break;
                            case 3:
                                stage = 40;
                                loadStep++;
                                break;
                            case 4:
                                // This step repeats every frame until loadNextAsset reports done;
                                // the stage stays at 40 meanwhile.
                                if (loadNextAsset(milli)) {
                                    bestTime = Integer.MAX_VALUE;
                                    loadStep++;
                                }
                                break;
                            // Step 5 falls through into step 6, so both finish in the same frame
                            // and the stage goes straight to 75.
                            case 5:
                                this.game.addKey(4);
                                stage = 60;
                                loadStep++;
                                // falls through
                            case 6:
                                readyFlag = 1;
                                stage = 75;
                                loadStep++;
                                break;
                            case 7:
                                stage = 80;
                                loadStep++;
                                break;
                            case 8:
                                stage = 85;
                                loadStep++;
                                break;
                            case 9:
                                stage = 88;
                                loadStep++;
                                break;
                            case 10:
                                {
                                    GameState current = this.game;
                                    // Index 8 is used for the special game; otherwise the key
                                    // count selects the parts, level, car config and max position.
                                    int table = current.isSpecial() ? 8 : current.countKeys();
                                    partsTable = current.getParts(table);
                                    levelTable = current.getLevelTable(table);
                                    carConfig = current.getCarConfig(table);
                                    maxPosition = current.getMaxPosition(table);
                                    backgroundEffect = new Effect();
                                    backgroundEffect.load(215, 16);
                                    backgroundEffect.setVisible(false);
                                    partsEffect = new Effect();
                                    partsEffect.load(partsTable[4], 20);
                                    levelEffect = new Effect();
                                    levelEffect.load(levelTable[4], 20);
                                    // bonusEffect is always non-null after this step; it is loaded
                                    // and hidden only when bonuses exist.
                                    if (game.getBonusCount() > 0) {
                                        bonusEffect = new Effect();
                                        bonusEffect.load(272, 20);
                                        bonusEffect.setVisible(false);
                                    } else {
                                        bonusEffect = new Effect();
                                    }
                                    noticeEffect = new Effect();
                                    noticeEffect.load(214, 4);
                                    noticeEffect.setVisible(false);
                                    messageEffect = new Effect();
                                    messageEffect.load(287, 4);
                                    messageEffect.setVisible(false);
                                    hintEffect = new Effect();
                                    hintEffect.load(288, 4);
                                    hintEffect.setVisible(false);
                                    spareEffect = new Effect();
                                    titleEffect = new Effect();
                                    titleEffect.load(289, 4);
                                    titleEffect.setVisible(false);
                                    overlayEffect = new Effect();
                                    flashEffect = new Effect();
                                    popupEffect = new Effect();
                                    buildRegions();
                                    stage = 90;
                                    loadStep++;
                                    break;
                                }
                            case 11:
                                {
                                    this.game.setKey(getActiveKey());
                                    this.game.setKey(7);
                                    this.game.setKey(8);
                                    this.game.setKey(9);
                                    this.game.setKey(10);
                                    this.game.setKey(11);
                                    stage = 93;
                                    loadStep++;
                                    break;
                                }
                            case 12:
                                stage = 99;
                                loadStep++;
                                break;
                            // Step 13 leaves loadStep as is. Stage 100 fails the outer check, so
                            // no further step runs.
                            case 13:
                                stage = 100;
                                advanceScreen();
                                break;
                            default:
                                loadStep = 0;
                                stage = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
                    }
                }
                // The scene keeps updating every frame in this state, even while loading waits.
                scene.update(milli);
                break;
            case 98:
                this.controller.setState(99);
                break;
            case 99:
                {
                    // The intro lasts 3000 ms, and progress ramps linearly to 52.0 in 16.16
                    // (3407872). At 1500 ms it is 1703936.
                    introDuration = 3000;
                    introTarget = getIntroTarget();
                    introTimer += milli;
                    if (introTimer < introDuration) {
                        introProgress = FixedMath.multiply(FixedMath.ratio(0, introDuration, introTimer), 3407872);
                    } else {
                        advanceScreen();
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
                if (mode == 7) {
                    if (tutorialStep != 0) {
                        updateFrame(milli);
                    }
                    Sprite car = this.playerCar;
                    // stepDelay counts down only while non-negative, so it stops at its first
                    // negative value. A "< 0" test therefore needs at least one frame more than a
                    // "<= 0" test when the delay ends exactly on zero.
                    if (stepDelay >= 0) {
                        stepDelay -= milli;
                    }
                    // Step 0 picks the path: the special game runs steps 24 to 38, the other game
                    // runs steps 1 to 23.
                    if (mode == 7 && tutorialStep == 0) {
                        runStep(this.game.isSpecial() ? 24 : 1);
                    }
                    switch (tutorialStep) {
                        case 1:
                            if (car.getSpeed() >= 409600) {
                                runStep(3);
                            }
                            break;
                        case 2:
                            if (stepDelay <= 0) {
                                runStep(3);
                            }
                            break;
                        case 3:
                            if (car.isSlowing() && car.getSpeed() < 245760) {
                                runStep(4);
                            }
                            break;
                        case 4:
                            if (stepDelay <= 0) {
                                runStep(5);
                            }
                            break;
                        case 5:
                            if (stepConfirmed && stepDelay < 0) {
                                runStep(6);
                            }
                            break;
                        case 6:
                            if (stepDelay <= 0) {
                                runStep(7);
                            }
                            break;
                        case 7:
                            if (nitroFuel == 0) {
                                runStep(8);
                            }
                            break;
                        // Step 8 continues at step 11; no branch of this switch moves to step 9.
                        case 8:
                            if (stepDelay <= 0) {
                                runStep(11);
                            }
                            break;
                        case 9:
                            if (stepConfirmed && stepDelay < 0) {
                                runStep(10);
                            }
                            break;
                        case 10:
                            if (stepDelay <= 0) {
                                runStep(11);
                            }
                            break;
                        case 11:
                            if (stepConfirmed && stepDelay < 0) {
                                runStep(12);
                            }
                            break;
                        case 12:
                            if (stepDelay <= 0) {
                                runStep(13);
                            }
                            break;
                        case 13:
                            // Step 13 waits until nothing remains or powerLevel is exactly 6553600
                            // (100.0 in 16.16).
                            if (remainingCount > 0 && powerLevel != 6553600) {
                                break;
                            }
                            runStep(14);
                            break;
                        case 14:
                            if (targetCar.getOffset() < 589824) {
                                runStep(15);
                            }
                            break;
                        case 15:
                            if (activeSprites > 0) {
                                runStep(16);
                            }
                            break;
                        case 16:
                            if (stepDelay <= 0) {
                                runStep(17);
                            }
                            break;
                        case 17:
                            if (stepDelay < 0) {
                                runStep(18);
                            }
                            break;
                        case 18:
                            if (stepDelay <= 0) {
                                runStep(19);
                            }
                            break;
                        case 19:
                            if (stepDelay < 0) {
                                runStep(20);
                            }
                            break;
                        case 20:
                            if (stepDelay <= 0) {
                                runStep(21);
                            }
                            break;
                        case 21:
                            // The player must be within 327680 (5.0) of the target position along
                            // the track.
                            if (Math.abs(targetPosition - playerCar.getTrackPosition()) <= 327680) {
                                runStep(22);
                            }
                            break;
                        case 22:
                            if (stepDelay <= 0) {
                                runStep(23);
                            }
                            break;
                        case 23:
                            // The last step of each path finishes only while the controller is in
                            // state 102 or 118. The special path also marks the tutorial done.
                            if (controller.state != 102 && controller.state != 118) {
                                break;
                            }
                            finishTutorial();
                            break;
                        case 24:
                            if (stepDelay < 0) {
                                runStep(25);
                            }
                            break;
                        case 25:
                            if (stepDelay <= 0) {
                                runStep(26);
                            }
                            break;
                        case 26:
                            if (Math.abs(rivalCar.getOffset()) < 524288) {
                                runStep(28);
                            }
                            break;
                        case 28:
                            // 87381 is about 1.333 in 16.16.
                            if (Math.abs(rivalCar.getOffset()) < 87381) {
                                runStep(30);
                            }
                            break;
                        case 30:
                            if (travelDistance > 1310720) {
                                runStep(31);
                            }
                            break;
                        case 31:
                            if (rivalCar.getOffset() >= 131072) {
                                runStep(32);
                            }
                            break;
                        case 32:
                            if (stepConfirmed && stepDelay < 0) {
                                runStep(33);
                            }
                            break;
                        case 33:
                            if (stepDelay <= 0) {
                                runStep(34);
                            }
                            break;
                        case 34:
                            if (stepConfirmed && stepDelay < 0) {
                                runStep(35);
                            }
                            break;
                        case 35:
                            if (stepDelay <= 0) {
                                runStep(36);
                            }
                            break;
                        case 36:
                            if (stepConfirmed && stepDelay < 0) {
                                runStep(37);
                            }
                            break;
                        case 37:
                            if (stepDelay <= 0) {
                                runStep(38);
                            }
                            break;
                        case 38:
                            if (controller.state != 102 && controller.state != 118) {
                                break;
                            }
                            finishTutorial();
                            GameState.markTutorialDone();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                updateFrame(milli);
                break;
            case 103:
            case 104:
            case 105:
                {
                    // Finish states run 4000 ms of scripted driving. The draw offset is fed
                    // milliseconds times 64, so 1000 ms passes 64000.
                    finishTimer += milli;
                    if (finishTimer < 4000) {
                        drawOffset = getDrawOffset(finishTimer << 6);
                        // The car steers left only in mode 4 with state 103; every other mode and
                        // finish state steers right.
                        if (mode == 4 && controller.state == 103) {
                            playerCar.steerLeft(1024);
                        } else {
                            playerCar.steerRight(1024);
                        }
                        updateCars(milli);
                        updateEffects(milli);
                        // The flag is cleared on every frame under 4000 ms, so advanceScreen runs
                        // once when the time runs out.
                        finishHandled = false;
                        break;
                    }
                    if (!finishHandled) {
                        finishHandled = true;
                        advanceScreen();
                    }
                    break;
                }
            case 113:
                if (!this.controller.isBusy()) {
                    switch (GameUtil.poll()) {
                        case -5:
                            messageText = assets.newText(assets.getString(131).toString());
                            promptText = assets.newText(assets.getString(116).toString());
                            controller.changeState(114);
                            break;
                        case -1:
                            // The default message id applies only when none was set (negative); a
                            // preset id is kept.
                            if (messageId < 0) {
                                messageId = 126;
                            }
                            messageText = assets.newText(assets.getString(messageId).toString());
                            promptText = assets.newText(assets.getString(116).toString());
                            controller.changeState(114);
                            break;
                        case 2:
                            controller.changeState(returnState);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 115:
                if (!this.controller.isBusy()) {
                    switch (Prefs.read()) {
                        case -1:
                            // The default message id here is 129 and is likewise used only when
                            // none was set.
                            if (messageId < 0) {
                                messageId = 129;
                            }
                            messageText = assets.newText(assets.getString(messageId).toString());
                            promptText = assets.newText(assets.getString(116).toString());
                            controller.changeState(116);
                            break;
                        case 4:
                            controller.changeState(returnState);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 120:
                game.reset();
                this.controller.showScreen(0, 6);
                break;
            default:
                scene.setActive(true);
                break;
        }
        // The state is updated after the per-state work. The timers below advance only while the
        // game is not paused.
        updateState(milli);
        if (!isPaused()) {
            if (pauseShown) {
                pauseShown = false;
            }
            elapsedTime += milli;
            totalTime += milli;
            // hintTimer stops at its first negative value.
            if (hintTimer >= 0) {
                hintTimer -= milli;
            }
            // These two countdowns are clamped at 0. Cooldown and pauseTimer may end slightly
            // below zero.
            if (flashCountdown > 0) {
                flashCountdown -= milli;
                if (flashCountdown < 0) {
                    flashCountdown = 0;
                }
            }
            if (blinkCountdown > 0) {
                blinkCountdown -= milli;
                if (blinkCountdown < 0) {
                    blinkCountdown = 0;
                }
            }
            if (cooldown > 0) {
                cooldown -= milli;
            }
            // blinkPhase climbs by the frame time until it passes 300 and then drops by 600,
            // cycling roughly between -300 and 300. At 310 it becomes -290.
            if (blinkPhase > 300) {
                blinkPhase -= 600;
            } else {
                blinkPhase += milli;
            }
            if (pauseTimer > 0) {
                pauseTimer -= milli;
            }
            return;
        }
        // pauseShown is set on the first paused frame and cleared on the first unpaused one.
        if (!pauseShown) {
            pauseShown = true;
        }
    }
}
