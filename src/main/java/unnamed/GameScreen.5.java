package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay scene. Spawns traffic and track decorations, keeps the sprite
 * draw order and race places up to date, and handles key input.
 */
final class GameScreen extends BaseScreen {

    private static final int[] scratchA = new int[4];

    private static final int[] scratchB = new int[4];

    private static final int[] scratchC = new int[2];

    private static Clock carPool = new Clock();

    private static int frameCounter2;

    private static short[] scaleTable;

    private static short[] frameTable;

    private static final int baseLimit =
            FixedMath.div(65536, FixedMath.mul(131, 4194304));

    private static int tickCounter;

    private static int cachedB;

    private static final short[] keyLeft = { 293, 292, 291, 290, 288, 294, 295, 296, 297 };

    private static final short[] keyUp = { 243, 236, 229, 222, 278, 250, 257, 264, 271 };

    private static final short[] downKeys = { 240, 233, 226, 219, 275, 247, 254, 261, 268 };

    private static final short[] keyFire = { 242, 235, 228, 221, 277, 249, 256, 263, 270 };

    private static final short[] keyMenu = { 282, 281, 280, 279, 287, 283, 284, 285, 286 };

    private static final short[] fadeTable = { 122, 121, 120, 119, 118, 117, 116, 115 };

    private static final int[][] paletteTable = new int[][] { { 7708660,
            7052529, 6133742, 5870828, 5738467, 5474519 }, { 7183592, 6723040,
                    6656224, 5867226, 4815573, 3828937 }, { 15705993,
                            15048327, 14062983, 12880775, 11436680,
                            10518150 } };

    private int currentSpeed;

    private Image backgroundImage;

    private int[] rowOffsets;

    private int[] rowColors;

    private int bonusTimer;

    private short[] cellFlags;

    private int eventCount;

    private int lastRowKey = -1;

    private int nextRowKey = -1;

    private Image background;

    private Image foregroundImage;

    private int hitCount = 0;

    private int eventHead = 0;

    private int[] cachedOffsets = null;

    private int boardLeft;

    private int boardTop;

    private int boardRight;

    private int boardBottom;

    private int comboCount = 0;

    private Effect bottomBar;

    private Effect backEffect;

    private int currentState;

    private boolean autoDrive;

    private Sprite activeTarget;

    private int finishDistance;

    private int mode;

    private byte byteA;

    private byte byteB;

    private int baseX;

    private int baseSection;

    private int markerX;

    private int markerSection;

    private int stageCounter;

    private Sprite playerCar;

    private Sprite[] cars;

    private int[][] eventQueue;

    private Sprite[] drawOrderA;

    private Sprite[] carSlots;

    private int gravity;

    private int lapLength;

    private Table trackTable;

    private int[] spawnOffsets;

    private int[] spawnLanes;

    private short[] spawnSections;

    private byte[] spawnKinds;

    private boolean[] spawnUsed;

    private int inputFlags;

    private int jumpCredit;

    private boolean animating;

    private Effect airborneFlag;

    private boolean exitRequested;

    private int carsAhead;

    private int carsBehind;

    private int extraLivesA;

    private int extraLivesB;

    private int lastPieceId = -1;

    private final int screenWidth = state.getScreenWidth();

    private final int screenHeight = state.getScreenHeight();

    private int clearCount;

    private Sprite spawnWeightedPiece(int lane) {
        // Returns null when no spawn types exist or no car is free.
        var pieceTypes =
                state.getSpawnTypes();
        var len = pieceTypes.length;
        Sprite newSprite;
        if (len > 0) {
            var pieceType = pieceTypes[0];
            // With more than one type, the draw repeats until it differs from the last spawned
            // type; a single type may repeat. lastPieceId changes only when a car was actually
            // acquired.
            if (len > 1) {
                // pick again until the type differs from the previous spawn
                do {
                    pieceType =
                            pieceTypes[state
                                    .randomInt(0, len - 1)];
                } while (pieceType == lastPieceId && lastPieceId != -1);
            }

            newSprite = acquireCar(3, pieceType, lane,
                    state.randomInt(0, 52428));
            if (newSprite != null) {
                int minSpeed = state.getMinSpeed();
                int maxSpeed =
                        state.getMaxSpeed();
                newSprite.setSpeed(state.randomInt(minSpeed, maxSpeed));
                newSprite.start();
                lastPieceId = pieceType;
            }
        } else {
            newSprite = null;
        }

        return newSprite;
    }

    private Sprite spawnKindFour(int carIdx) {
        var xPos = state.randomInt(0, 52428);
        ++carsBehind;
        return acquireCar(4, -1, carIdx, xPos);
    }

    private Sprite spawnKindFive(int carIdx) {
        var onRight =
                state.randomInt(0, 1) == 1;
        // Kind 5 always sits at a fixed offset of 72089 to the left or right, picked at random.
        var xPos = onRight ? 72089 : -72089;
        var car = acquireCar(5, -1, carIdx,
                xPos);
        car.setVariant((short) 1);
        ++carsAhead;
        return car;
    }

    /**
     * Places a kind-5 leader on the chosen side and the target of the given kind one gap inward
     * from it. The optional escort goes one more gap inward, after which xPos is restored, so the
     * target ends up between leader and escort.
     */
    private void spawnLinkedPair(int lane, int kind, boolean withEscort) {
        var onRight =
                state.randomInt(0, 1) == 1;
        int xPos;
        // Kind 23 is placed 32768 to 52428 out from the centre; other kinds 16384 to 32768.
        if (kind == 23) {
            xPos = onRight ? state.randomInt(32768, 52428)
                    : -state.randomInt(32768, 52428);
        } else {
            xPos = onRight ? state.randomInt(16384, 32768)
                    : -state.randomInt(16384, 32768);
        }

        // The escort is dropped when two more cars would exceed the combined traffic limits.
        if (carsBehind + carsAhead + 2 > state.getTrafficLimit() +
                state.getExtraTrafficLimit()) {
            withEscort = false;
        }

        var leader = acquireCar(5, -1, lane, xPos);
        leader.setVariant((short) 1);
        var leaderBounds =
                state.getFrameBounds(leader.getFrame());
        int[] kindBounds = getPalette(kind);
        int leaderWidth = leaderBounds[3] - leaderBounds[1];
        // With a leader 20 wide and a target 10 wide, the gap is 20 + 5 = 25.
        int gap = leaderWidth +
                (kindBounds[2] - kindBounds[0] >> 1);
        int leaderX;
        if (onRight) {
            leaderX = xPos + (leaderWidth >> 1);
            leader.setX(leaderX);
            xPos = leaderX - gap;
        } else {
            leaderX = xPos - (leaderWidth >> 1);
            leader.setX(leaderX);
            xPos = leaderX + gap;
        }

        if (withEscort) {
            leaderX = xPos +
                    (onRight ? -gap : gap);
            var escort = acquireCar(5, -1, lane,
                    leaderX);
            escort.setVariant((short) 1);
            ++carsAhead;
            xPos = leaderX +
                    (onRight ? gap : -gap);
        }

        ++carsAhead;
        if (kind == 24) {
            showMessageFor(441, true, true);
        } else if (kind == 23) {
            showMessageFor(440, true, true);
        }

        activeTarget = acquireCar(kind, -1, lane, xPos);
        sortSpritesByRank();
    }

    /**
     * The two kinds alternate across sides at each of the three positions, so each side gets near,
     * mid and far entries in alternating order.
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
        if (eventCount < 100) {
            var newEntry = eventQueue[99 - eventCount];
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

    private void advanceEvents(int eventType, int value, int baseOffset, int minDistance,
            int maxDistance, int limit, int origin, int[] offsets) {
        // The head walks backward through the ring and wraps from 0 to 99. It stops on the first
        // entry outside (minDistance, maxDistance], or after a full lap back to the starting head,
        // so a full queue cannot loop forever.
        var head = eventHead;
        var queue = eventQueue;
        var entry = queue[head];
        var scale =
                scaleTable[eventType];
        var scaled = scale << 15;
        var offset = offsets[eventType];
        int distance;
        // Nothing is advanced unless the entry at the head is already closer than
        // cachedOffsets[0].
        if ((distance = wrapDiff(origin, entry[2])) < cachedOffsets[0]) {
            for (; distance > minDistance && distance <= maxDistance; distance = wrapDiff(origin,
                    (entry = queue[head])[2])) {
                // Screen offset is baseOffset, plus the lateral offset scaled by the per-type
                // scale (shifted left 15) and by 52428, shifted down 16, plus the per-type offset.
                int screenOffset =
                        baseOffset +
                                (FixedMath.mul(FixedMath
                                        .mul(entry[3], scaled),
                                        52428) >>
                                        16)
                                + offset;
                entry[7] = screenOffset;
                entry[8] = value;
                entry[6] = distance;
                entry[5] = limit;
                entry[4] = eventType;
                --head;
                if (head < 0) {
                    head += 100;
                }

                if (head == eventHead) {
                    break;
                }
            }
        }

        eventHead = head;
    }

    /**
     * Bubble sort by ascending distance. Each pass fixes the largest remaining element at the end,
     * so the range shrinks. Every element of drawOrderA must be non-null.
     */
    private void sortSpritesByRank() {
        var sprites = drawOrderA;
        var last = sprites.length - 1;
        int sorted = 0;

        do {
            sorted = 1;

            for (var index = 0; index < last; ++index) {
                var current = sprites[index].getDistance();
                var next = sprites[index + 1]
                        .getDistance();
                if (next < current) {
                    var swap = sprites[index];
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
     * Bubble sort of carSlots followed by place assignment. Bit 0 of byteB switches the comparison
     * from distance alone to lap first, then distance.
     */
    private void sortSpritesByLayer() {
        var sprites = carSlots;
        var count = sprites.length;
        var sorted = 0;

        int last;
        for (last = count - 1; sorted == 0; --last) {
            sorted = 1;

            for (var nIdx = 0; nIdx < last; ++nIdx) {
                var distanceA = sprites[nIdx].getDistance();
                var distanceB =
                        sprites[nIdx + 1].getDistance();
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
                        : ((((byteB) & 0x1) != 0)
                                ? (lapB < lapA
                                        || (lapA == lapB &&
                                                distanceB < distanceA))
                                : distanceB <
                                        distanceA)) {
                    var swap = sprites[nIdx];
                    sprites[nIdx] = sprites[nIdx + 1];
                    sprites[nIdx + 1] = swap;
                    sorted = 0;
                }
            }
        }

        int previousPlace = playerCar.getPlace();

        for (last = 0; last < count; ++last) {
            sprites[last].setPlace(count - last - 1);
        }

        // The state flag is set only when the player's place actually changes, not on every sort.
        if (previousPlace != playerCar.getPlace()) {
            setStateFlag(clearCount);
        }

    }

    /**
     * Two windows are tracked: a near row at distance - 52428 and a far row 655360 further ahead.
     * Both keys start at -1, so the first call runs both branches. When the near row changes, what
     * belonged to the old row is released; when the far row changes, the new row is populated.
     */
    private void refreshTiles() {
        Table table = this.trackTable;
        int distance = playerCar.getDistance();
        int nearSegment = table.segmentAt(distance - 52428);
        int farSegment = table.segmentAt(distance - 52428 + 655360);
        int nearTile = table.tileOf(nearSegment);
        int farTile = table.tileOf(farSegment);
        int nearRow = table.sectionOf(nearTile);
        int farRow = table.sectionOf(farTile);
        boolean changed = false;
        if (nearRow != this.lastRowKey) {
            int oldRow = this.lastRowKey;
            Sprite[] allCars = this.cars;
            for (int index = 0; index < allCars.length; index++) {
                Sprite car = allCars[index];
                short spawnIndex = car.getSpawnIndex();
                // Only cars with flag 16 that came from a spawn record of the old row are
                // released. Cars without a spawn index (negative) are never released here.
                if (car.isActive() && car.hasFlag(16) && spawnIndex >= 0
                        && spawnSections[spawnIndex] == oldRow) {
                    car.release();
                }
            }

            if (oldRow >= 0) {
                int[][] queue = this.eventQueue;
                int count = this.eventCount;
                for (int index = 0; index < 100; index++) {
                    int[] entry;
                    // A cleared entry gets kind -1, position 0 and section -1, so it sorts to the
                    // front and can never match a real row again.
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

        this.lastRowKey = nearRow;
        if (farRow != nextRowKey) {
            int length = spawnOffsets.length;
            for (int index = 0; index < length; index++) {
                Sprite car;
                // A record spawns only if its kind lacks kind flag 0x10. Kinds 4 and 5 spawn only
                // once, tracked in spawnUsed. Kinds 11 and 12 spawn only at a non-negative offset.
                // A record is marked used only when acquireCar returns a car.
                if (spawnSections[index] == farRow && (state.getKindFlags(spawnKinds[index]) & 0x10) == 0
                        && (spawnKinds[index] != 4 && spawnKinds[index] != 5 || !spawnUsed[index])
                        && (spawnKinds[index] != 11 && spawnKinds[index] != 12 || spawnOffsets[index] >= 0)
                        && (car = acquireCar(spawnKinds[index], -1, spawnLanes[index],
                                spawnOffsets[index])) != null) {
                    car.setSpawnIndex((short) index);
                    spawnUsed[index] = true;
                }
            }

            if (drawOrderA != null && drawOrderA[0] != null) {
                sortSpritesByRank();
            }

            Table sectionTable = this.trackTable;
            byte sectionCount = this.byteA;
            short[] flagsTable = this.cellFlags;
            int halfWidth;
            // halfWidth and edge share the factor 91749. Both side offsets are used as mirrored
            // pairs (negated for the left side).
            int negHalfWidth = -(halfWidth = FixedMath.mul(91749, 91750));
            int edge;
            int negEdge = -(edge = FixedMath.mul(91749, 131072));
            boolean reversed = 1 == state.getTrackDirection(state.getCurrentTrack());
            int start = sectionTable.sectionStart(farRow);
            int span;
            // The section's span runs to the next section start, or to the previous one on
            // reversed tracks. (farRow + count - 1) % count avoids a negative modulo at row 0. A
            // negative span means the section wraps past the track end, so it is cut at the track
            // length.
            if ((span = (reversed
                    ? sectionTable.sectionStart((farRow + sectionCount - 1) % sectionCount)
                    : sectionTable.sectionStart((farRow + 1) % sectionCount)) - start) < 0) {
                span = sectionTable.getLength() - start;
            }

            // With start 0 and span 1310720, this gives quarter 327680, mid 655360 and
            // threeQuarter 983040.
            int mid = start + (span >> 1);
            int quarter = start + (span >> 2);
            int threeQuarter = mid + (span >> 2);
            short flags;
            // Each bit of the section flags adds one decoration set. Theme picks the kinds. The
            // parity of farRow alternates which side gets which kind, so neighbouring sections
            // differ.
            if (((flags = flagsTable[farRow]) & 1) != 0) {
                switch (state.getTheme()) {
                    case 1:
                        queueEvent(302, true, quarter, negEdge, farRow);
                        queueEvent(302, true, threeQuarter, edge, farRow);
                        break;

                    case 2: {
                        int midKind = 302;
                        int farKind = 303;
                        queueEvent(302, true, start, edge, farRow);
                        queueEvent(303, true, quarter, negEdge, farRow);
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
                switch (state.getTheme()) {
                    case 0: {
                        int side = negHalfWidth;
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
            if ((flags & 4) != 0 && ((theme = state.getTheme()) == 2 || theme == 1)) {
                // The first of the 8 events sits at start + 65536, not at start. All of them are
                // on the left side.
                int position = start;
                for (int step = 0; step < 8; step++) {
                    position += 65536;
                    queueEvent(312, true, position, negHalfWidth, farRow);
                }
            }

            if ((flags & 8) != 0) {
                // 301 is kept only for themes other than 0, 1 and 2. These events are queued
                // disabled.
                int kind = 301;
                switch (state.getTheme()) {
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

                queueEvent(kind, false, start, negHalfWidth, farRow);
                queueEvent(kind, false, threeQuarter, halfWidth, farRow);
                if ((farRow & 1) == 0) {
                    queueEvent(kind, false, quarter, halfWidth, farRow);
                    queueEvent(kind, false, mid, negHalfWidth, farRow);
                }

                if ((farRow & 3) != 0) {
                    queueEvent(kind, false, mid, negHalfWidth, farRow);
                }
            }

            if ((flags & 0x10) != 0) {
                if (state.getTheme() == 0) {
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

            // The base marker takes priority, but only while bit 1 of byteB is clear and the
            // player is racing. markerX equal to the track length counts as no marker. -1 means
            // nothing is queued.
            if (mode != 6) {
                int markerPos = -1;
                if (baseSection == farRow && (byteB & 2) == 0 && playerCar.isRacing()) {
                    markerPos = baseX;
                } else if (markerSection == farRow && markerX != trackTable.getLength()) {
                    markerPos = markerX;
                }

                if (markerPos != -1) {
                    queueEvent(320, true, markerPos, 0, farRow);
                }
            }
            changed = true;
        }

        nextRowKey = farRow;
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
        // drawCount is below 100.
        if ((input.phase) != 101 &&
                input.phase != 98) {
            int left = 0;
            int top = 0;
            input.paint(graphics, left, top, screenWidth, screenHeight);
            if (drawCount < 100) {
                renderer.drawRegion(graphics, 67, 0, 0, screenWidth, screenHeight, 0);
            }

        }
    }

    public final void handleKeyInput(int source, int[] keys) {
        input.poll(0, keys);
        // Keys are ignored while input reports busy. keys[1] holds the pressed bits and keys[0]
        // the held bits.
        if (!input.isBusy()) {
            int pressed = keys[1];
            int held = keys[0];
            switch (input.phase) {
                case 97:
                case 98:
                    return;

                case 102:
                case 118: {
                    var player = this.playerCar;
                    if (!player.isInputLocked()) {
                        // Controls and inputFlags are rebuilt from scratch on every poll. Steering
                        // and braking therefore last only while the keys stay down.
                        player.resetControls();
                        player.setBraking(false);
                        this.inputFlags = 0;
                        if (testFlag(32784, pressed)) {
                            this.inputFlags |= 1;
                        }

                        if (testFlag(65600, pressed)) {
                            this.inputFlags |= 2;
                        }

                        // A jump needs gravity above 1310720, at least one jump credit, no jump in
                        // progress, and isInputAllowed. In mode 7 state 11, a jump also turns on
                        // autoDrive.
                        if (isKeyPressed(pressed, held, 8196, 0) && gravity > 1310720
                                && jumpCredit > 0
                                && (input.phase == 102 || input.phase == 118)
                                && !player.isJumping() && isInputAllowed()) {
                            player.setJumping(true);
                            if (mode == 7 && currentState == 11) {
                                autoDrive = true;
                            }
                        }

                        if (testFlag(16640, pressed)) {
                            int speed = player.getSpeed();
                            // The brake sound plays only at speed 4096 or more, since speed >> 12
                            // must be nonzero. Braking itself is applied at any speed.
                            if (speed >> 12 > 0) {
                                state.playSound(7);
                            }

                            player.setBraking(true);
                        }

                        if (state.areSpecialsEnabled() && (playerCar
                                .hasFlag(2097152))) {
                            // Each special uses one charge from its own counter and does nothing
                            // at zero. In mode 7, the first is allowed only in state 32 and the
                            // second only in state 34.
                            if (isKeyPressed(pressed, held, 2, 0) && (mode != 7 ||
                                    currentState == 32)) {
                                if (extraLivesA > 0) {
                                    extraLivesA--;
                                    spawnLinkedPair(findTargetPosition(), 23, false);
                                }
                            }

                            if (isKeyPressed(pressed, held, 8, 0) && (mode != 7 ||
                                    currentState == 34)) {
                                if (extraLivesB > 0) {
                                    extraLivesB--;
                                    spawnLinkedPair(findTargetPosition(), 24, false);
                                }
                            }
                        }
                    }

                    // Mode 7 always returns here, even when the player's input was locked. In
                    // state 5, any key in the mask ends the race.
                    if (mode == 7) {
                        switch (currentState) {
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

                case 108:
                    if (isKeyPressed(pressed, held, 4128, 1)) {
                        handleActionKey();
                    }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * True when any bit of mask is set in keys, not only when all of them are.
     */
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
     * In mode 7, gameplay input is allowed only for states 11 through 23. Every other mode always
     * allows it.
     */
    private boolean isInputAllowed() {
        boolean allowed;
        if (mode == 7 &&
                (currentState < 11 || currentState >= 24)) {
            allowed = false;
        } else {
            allowed = true;
        }

        return allowed;
    }
}
