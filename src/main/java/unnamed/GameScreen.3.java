package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen
{
    //states of the crash sequence
    private static final byte MODE_FRAMES = 0;
    private static final byte MODE_FADEIN = 1;
    private static final byte MODE_SEQUENCE = 2;
    //fade-in alpha time
    private static final short TIME_FADEIN = 1250;

    private static final int BLINK_AMP = 32768;
    private static final int SKY_SPEED = 81920;
    private static final int SHAKE_MAX = 6553600;
    private static final int SHAKE_TIME = 3000;

    private static final int[] scratchA = new int[4];
    private static final int[] scratchC = new int[2];
    //transform used to place the sprite models
    private static Clock carPool = new Clock();

    private static int frameCounter2;

    private int collisionTimer3;
    private static short[] scaleTable;

    /**
     * 131 times 4194304 in 16.16 is 131*64 = 8384, so this is 65536 + 8384 = 73920, about 1.128.
     */
    private static final int baseLimit = FixedMath.add(65536, FixedMath.multiply(131, 4194304));

    private static int tickCounter;
    private static int cachedB;
    private static final short[] downKeys = {240, 233, 226, 219, 275, 247, 254, 261, 268};
    private static final short[] keyFire = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] dropKeys = {238, 231, 224, 217, 273, 245, 252, 259, 266};
    private static final int[][] colorRamps = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
            {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
            {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
    private int baseline;
    private int cameraY;
    //the horizontal offset of each ground row
    private int[] cellGrid;
    private int currentGear;
    private Image carImage;
    private int boostTimer2 = 0;
    private Image background;
    private int pauseTimer = 0;
    private int comboCount = 0;
    private int eventHead = 0;
    private Effect cameraTarget;
    private int accumulatedDistance;
    private int boardLeft;
    private int boardColor;
    private int camX;
    private int comboReward;
    private int hitCount = 0;
    private int frameCounter = 0;
    private Effect layerBack;
    private Effect buttonLabelC;
    private Effect backEffect;
    private static int frameSkew;
    private int stage;
    private int mode;
    private int[] offs;
    private int rowFirst;
    private int rowLast;
    //the shake offsets
    private int[] counts = {0, 0, 0};
    private Sprite playerCar;
    private int bossX;
    private int bossY;
    private int bossState;
    private Sprite pendingEvent;
    //the track of the player
    private Track randomSource;
    private int cameraBias;
    //the four corner points of the model being placed
    private static int[][] model = new int[4][4];
    private int activeSprites;
    private int bias = 0;
    private int collisionTimer = 0;
    //the current state of the crash sequence, -1 if none is running
    private byte lastKey = -1;
    private Effect effectA;
    //the alpha of the layer shown when fading in and out
    private int alpha;
    //model box extents for kinds 23 and 24
    private static final int[] rotateCos = {-29491, -22937, 29491, 42598};
    //model box extents for all other kinds
    private static final int[] rotateSin = {-22937, -16384, 22937, 16384};

    private int boostTimer;
    private int bestScore;

    private int comboTimer;
    private int comboBest;
    private int multiplier;
    private int bonusScore;
    private boolean animating;
    private int collisionTimer2;
    private int minGap;
    private int maxGap;
    private int traffic;
    private int carsAhead;
    private int carsBehind;
    private int difficultyTable;
    private int bombCount;
    private int dropAccum;
    private boolean ended;

    /**
     * For example 8000000 becomes 6553600 and -8000000 becomes -6553600; every call restarts the
     * timer, even with amount 0.
     */
    private void setSteer(int amount) {
        //limit the shake to a maximum
        bias = Math.min(amount, SHAKE_MAX);
        //negative shake is to the left
        bias = Math.max(bias, -SHAKE_MAX);
        //set the timer
        collisionTimer = SHAKE_TIME;
    }

    private void updateFrame(int dt) {
        //special crash mode
        if (lastKey != -1)
        {
            switch (lastKey)
            {
                //fade in
                case MODE_FRAMES:
                    alpha += dt;
                    if (alpha > TIME_FADEIN) {
                        alpha = TIME_FADEIN;
                        lastKey = MODE_FADEIN;
                    }
                    break;
                case MODE_FADEIN:
                    if (effectA.isRunning()) {
                        effectA.advance(dt);
                        break;
                    }
                    lastKey = MODE_SEQUENCE;
                    // Key 102 is one of the two codes that let the traffic, token and sprite
                    // updates run.
                    input.sendKey(102);
                    break;
                case MODE_SEQUENCE:
                    //fade out
                    alpha -= dt;
                    if (alpha < 0) {
                        alpha = 0;
                        lastKey = -1;
                    }
                    break;
                default:
                    break;
            }
            // The normal update only runs alongside the fade-out, and the call that ends the
            // sequence still returns here.
            if (lastKey != MODE_SEQUENCE) return;
        }
        if (dropAccum > 0) {
            dropAccum -= dt;
        }
        // bossX holds the time spent in the current direction, positive for direction 0 and
        // negative otherwise, reset to 0 when it flips.
        if (playerCar.direction() == 0) {
            if (bossX < 0) {
                bossX = 0;
            }
            bossX += dt;
        } else {
            if (bossX > 0) {
                bossX = 0;
            }
            bossX -= dt;
        }
        // Everything below, including the sprite, background and shake updates, is skipped unless
        // the key code is 102 or 118.
        if (input.keyCode != 102 && input.keyCode != 118) {
            return;
        }
        if (mode == 6) {
            if (difficultyTable == 1) {
                if (bombCount > 0) {
                    bombCount -= dt;
                } else {
                    Sprite player = playerCar;
                    int position = player.trackPos();
                    // While bombCount is not positive, a piece is spawned on every call, 10.0 to
                    // 40.0 ahead of the player.
                    spawnWeightedPiece(player.track().findIndex(position + state.randomIn(655360, 2621440)));
                }
            }
        }
        if (mode != 7)
        {
            //update the traffic
            int timePassed = (dt << 6);
            // dt << 6 is dt/1024 in 16.16 with 65536 as 1.0, e.g. 16 gives 1024 or 1/64, so
            // travelled is speed times that step.
            GameState state2 = state;
            Sprite player = playerCar;
            int position = player.trackPos();
            int speed = player.speed();
            int travelled = FixedMath.multiply(speed, timePassed);
            Track track = player.track();
            // Spawns go 10.0 (655360) ahead of the player, and flag 2 on that segment suppresses
            // them.
            int adjustedPos = track.findIndex(position + 655360);
            int segmentFlags = track.flags(track.segment(adjustedPos));
            boolean normalSpeed = (!animating)
                    && ((segmentFlags & 2) == 0);
            //reduce the timers
            collisionTimer2 -= travelled;
            //add traffic
            if ((normalSpeed) && (speed > 409600) && (!state2.isPaused())) {
                int difference = carsBehind + carsAhead;
                // The relation below is a 16.16 share, e.g. 2 behind out of 4 cars gives 32768;
                // with no cars it is 0.
                int maxLines = state2.maxBehind() + state2.maxAhead();
                //share of the cars that are behind the player
                int relation = difference > 0 ? (carsBehind << 16) / difference : 0;
                boolean updated = false;
                // Without a spawn collisionTimer2 stays at or below zero, so a spawn is tried
                // again on the next update.
                if (collisionTimer2 <= 0) {
                    // Only the low 16 bits of activeSprites are tested, read as a signed value.
                    if ((difference < maxLines) && ((short) activeSprites > 0)) {
                        if (state2.activeCount() < 60) {
                            // With bias 0 both sides are about equally likely; the closer bias
                            // gets to SHAKE_MAX, the likelier left becomes.
                            int maxCars = bias;
                            //choose the side at random, weighted by the current shake
                            boolean left = state2.randomIn(-SHAKE_MAX, SHAKE_MAX) < maxCars;
                            int obj = 23;
                            // Kind 24 needs difficulty 7 or more and a bias above 1638400 (25.0),
                            // and gets likelier as bias nears SHAKE_MAX.
                            if ((state2.getDifficulty() >= 7) && (maxCars > 1638400)) {
                                obj = state2.randomIn(1638400, SHAKE_MAX) < maxCars ? 24 : 23;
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
                            && (relation <= 65536 - traffic)) {
                        //release a sprite behind the player
                        if ((comboBest < 2000) || (bonusScore < 393216)) {
                            spawnKindFour(adjustedPos);
                            updated = true;
                        }
                    } else if (carsAhead < state2.maxAhead()) {
                        spawnKindFive(adjustedPos);
                        updated = true;
                    }
                    //a car was added, restart the timers
                    if (updated) {
                        // comboBest and bonusScore are also the kind 6 token timers, so a traffic
                        // spawn restarts them as well.
                        comboBest = randomDelay();
                        bonusScore = randomScaled(786432, 5324800);
                        collisionTimer2 = randomRange(minGap, maxGap);
                        sortSpritesByRank();
                    }
                }
            }

            //spawn the fuel and bonus tokens
            int tokenTime = (dt << 6);
            GameState tokenState = state;
            Sprite tokenPlayer = playerCar;
            // Tokens only spawn while bit 0 of bestScore is clear.
            boolean rendered = (bestScore & 1) != 0;
            int tokenPosition = tokenPlayer.trackPos();
            int tokenSpeed = tokenPlayer.speed();
            int tokenTravelled = FixedMath.multiply(tokenSpeed, tokenTime);
            Track tokenTrack = tokenPlayer.track();
            int tokenIndex = tokenTrack.findIndex(tokenPosition + 655360);
            int tokenFlags = tokenTrack.flags(tokenTrack.segment(tokenIndex));
            boolean tokenNormal = (!animating)
                    && ((tokenFlags & 2) == 0);
            if ((!rendered) && (tokenNormal)) {
                //at slow speed the timers count time instead of distance
                if (tokenSpeed < 163840) {
                    comboTimer -= dt;
                } else {
                    multiplier -= tokenTravelled;
                }
                if ((comboTimer <= 0) || (multiplier <= 0)) {
                    // Kind 7 goes at a lateral offset of about -1.1 to -0.3, kind 6 on the other
                    // side at about +0.3 to +1.1.
                    acquireCar(7, -1, tokenIndex, -72089 + tokenState.randomIn(0, 52428));
                    comboTimer = randomDelay();
                    multiplier = randomScaled(786432, 5324800);
                }
                if (tokenSpeed > 409600) {
                    if (tokenSpeed < 163840) {
                        comboBest -= dt;
                    } else {
                        bonusScore -= tokenTravelled;
                    }
                    if ((comboBest <= 0) || (bonusScore <= 0)) {
                        acquireCar(6, -1, tokenIndex, 72089 - tokenState.randomIn(0, 52428));
                        comboBest = randomDelay();
                        bonusScore = randomScaled(786432, 5324800);
                    }
                }
                sortSpritesByRank();
            }
        }
        //update the sprites
        update2(dt);
        //scroll the background if the player is moving
        int timeStep2 = FixedMath.multiply(dt << 16, 65);
        // This scroll still uses currentGear from the previous update; it is resampled right
        // after.
        if ((currentGear != 0) && (playerCar.speed() > 0)) {
            scrollBackground(FixedMath.multiply(
                    FixedMath.multiply(currentGear << 12, playerCar.tilt()),
                    timeStep2));
        }
        currentGear = sampleHeight();
        buildRowOffsets();
        cameraY = findTrackOffset();
        updateEffects(dt);
        int timePassed = dt << 6;
        //apply the shake
        if (boostTimer > 0) {
            boostTimer -= timePassed;
            boostTimer = Math.max(0, boostTimer);
            //the shake amplitude
            int amp = FixedMath.interpolate(0, BLINK_AMP, boostTimer);
            for (int index = 0; index < 3; index++) {
                // amp is at most 32768, and 32768 >> 13 is 4, so each offset lies within -4..4,
                // scaled by the remaining boostTimer.
                counts[index] = state.randomIn(-amp >> 13, amp >> 13);
            }
        }
        refreshTiles();
        if (bossState > 0)
        {
            bossState -= dt;
            // Only overshooting below zero clears pendingEvent; a countdown landing exactly on 0
            // stops without doing so.
            if (bossState < 0) {
                pendingEvent = null;
                bossState = 0;
                bossY = 1;
            }
        }
    }

    /**
     * Sampling starts 52428 (0.8) behind the player, wrapped by the track length when that is
     * negative.
     */
    private void resetCamera() {
        Track track = randomSource;
        hitCount = playerCar.trackPos() - 52428;
        if (hitCount < 0)
            hitCount += track.totalLength();
        frameCounter = playerCar.segmentIndex();
    }

    private void scrollBackground(int dt) {
        boostTimer2 += dt;
        int widthBack = carImage.getWidth() << 16;
        // The loops bring the offset into 0..width<<16 whatever the size or sign of dt.
        while (boostTimer2 < 0) {
            boostTimer2 += widthBack;
        }
        while (boostTimer2 >= widthBack) {
            boostTimer2 -= widthBack;
        }
        //the sky scrolls 1.25 times as fast
        pauseTimer += FixedMath.multiply(dt, SKY_SPEED);
        int widthSky = background.getWidth() << 16;
        while (pauseTimer < 0) {
            pauseTimer += widthSky;
        }
        while (pauseTimer >= widthSky) {
            pauseTimer -= widthSky;
        }
    }

    /**
     * Fills the first 64 entries of cellGrid, so it needs at least 64 of them, and scaleTable
     * needs at least 33.
     */
    private void buildRowOffsets() {
        int rowPos = currentGear;
        int mod = FixedMath.multiply(FixedMath.multiply(playerCar.heading(),
                scaleTable[32] << 15) + 32768, 52428) >> 16;
        int i;
        int index;
        int offset = frameSkew * mod;
        i = 0;
        //loop over all slices of the ground
        for (index = 0; index < 64; index++) {
            //for rows with higher depth the offset is smaller
            int extra = 0;
            if (mod != 0) {
                // Row 0 gets 64 times the skew and row 63 gets it once; with mod 0 no row gets
                // any.
                extra = FixedMath.multiply((64 - index) * offset, baseLimit) >> 16;
            }
            // Each following row keeps 7/8 of the previous value, e.g. 1024, 896, 784, truncated
            // at each shift.
            cellGrid[i] = (rowPos >> 4) + extra;
            //calculate the next row
            rowPos = (rowPos >> 1) + (rowPos >> 2) + (rowPos >> 3);
            i += 1;
        }
    }

    /**
     * Sums weightAt over the 10.0 (655360) of track ahead of hitCount, each weight times the
     * length covered >> 11, so a full 10.0 counts as 320.
     */
    private int sampleHeight() {
        int slope = 0;
        Track track = randomSource;
        int distance = 0;
        int segmentIndex = hitCount;
        int index = frameCounter;
        int total = track.lastIndex();
        int left = 655360;

        distance = track.posAt(index + 1) - segmentIndex;
        if (distance < 0) {
            distance += track.totalLength();
        }
        //sum the weights of the segments ahead, each by the length covered
        while (distance < left)
        {
            distance = track.posAt(index + 1) - segmentIndex;
            if (distance < 0) {
                distance += track.totalLength();
            }
            int curve = track.weightAt(index);
            left -= distance;
            slope += curve * (distance >> 11);
            segmentIndex += distance;
            //advance to the next segment
            index += 1;
            if (index > total) {
                index -= total;
                // segmentIndex moves back by the track length so distances stay measured within
                // one lap.
                segmentIndex -= track.totalLength();
            }

            distance = track.posAt(index + 1) - segmentIndex;
            if (distance < 0) {
                distance += track.totalLength();
            }
        }
        //add the rest of the distance in the last segment
        int last = track.weightAt(index);
        slope += last * (left >> 11);
        return slope;
    }

    private void updateEffects(int dt) {
        // The camera and back effects stay frozen while the car is airborne at zero speed, and
        // while it is neither grounded nor moving.
        if (!((playerCar.isAirborne())
                && (playerCar.speed() == 0))) {
            if ((playerCar.isGrounded()) || (playerCar.speed() > 0)) {
                cameraTarget.advance(dt);
                backEffect.advance(dt);
            }
        }
        if (layerBack.isRunning()) {
            layerBack.advance(dt);
        }
        if (buttonLabelC.isRunning()) {
            buttonLabelC.advance(dt);
        }
    }

    /**
     * Returns a new array each call; drawRoad reads entries 0 and 2 as x extents and 1 and 3 as z
     * extents.
     */
    private static int[] getPalette(int kind) {
        int[] values = new int[4];
        switch (kind) {
            case 23:
            case 24:
                values[0] = rotateCos[0];
                values[1] = rotateCos[1];
                values[2] = rotateCos[2];
                values[3] = rotateCos[3];
                break;
            default:
                values[0] = rotateSin[0];
                values[1] = rotateSin[1];
                values[2] = rotateSin[2];
                values[3] = rotateSin[3];
                break;
        }
        return values;
    }

    /**
     * model and carPool are static and rewritten on every call, so calls must not overlap, and
     * emit gets rows that the next call overwrites.
     */
    private void drawRoad(Sprite sprite, Accumulator accumulator) {
        int turn;
        int angle = FixedMath.angleBetween(sprite.posX(), sprite.posY());
        //the extents of the sprite model
        int[] palette;
        Sprite target = sprite;
        BaseScreen base = this;
        if (target.hasFlag(1)) {
            palette = base.state.pieceShape(target.kind());
        } else {
            palette = getPalette(target.frame());
        }
        //the model is formed into a box
        model[0][0] = palette[0];
        model[0][1] = 0;
        model[0][2] = palette[3];
        model[0][3] = 65536;
        model[1][0] = palette[2];
        model[1][1] = 0;
        model[1][2] = palette[3];
        model[1][3] = 65536;
        model[2][0] = palette[2];
        model[2][1] = 0;
        model[2][2] = palette[1];
        model[2][3] = 65536;
        model[3][0] = palette[0];
        model[3][1] = 0;
        model[3][2] = palette[1];
        model[3][3] = 65536;
        if (sprite == playerCar) {
            turn = cameraBias + sprite.turn();
        } else {
            turn = sprite.baseTurn() + sprite.turn();
            if (sprite.hasFlag(16)) {
                turn -= FixedMath.baseAngle(0);
            }
        }
        //turned sprites are drawn a little narrower
        int scaleFactor = 65536;
        // 6553 is about 0.1 and 55705 about 0.85 of 65536.
        if (Math.abs(turn) > 6553) {
            scaleFactor = 55705;
        }
        Clock clock;
        (clock = carPool).reset();
        GameState.scale(clock, scaleFactor, 65536, 65536);
        GameState.rotate(clock, FixedMath.toAngle(turn), 65536);
        for (byte part = 0; part < 4; part++) {
            GameState.apply(clock, model[part]);
        }
        //find the bounding box of the turned model
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (int k = 0; k < 4; k++) {
            if (model[k][0] < minX) {
                minX = model[k][0];
            }
            if (model[k][0] > maxX) {
                maxX = model[k][0];
            }
            if (model[k][2] < minZ) {
                minZ = model[k][2];
            }
            if (model[k][2] > maxZ) {
                maxZ = model[k][2];
            }
        }

        // The turned corners are replaced by the axis-aligned box around them, so a rectangle is
        // placed before the second rotation.
        model[0][0] = minX;
        model[0][1] = 0;
        model[0][2] = maxZ;
        model[0][3] = 65536;
        model[1][0] = maxX;
        model[1][1] = 0;
        model[1][2] = maxZ;
        model[1][3] = 65536;
        model[2][0] = maxX;
        model[2][1] = 0;
        model[2][2] = minZ;
        model[2][3] = 65536;
        model[3][0] = minX;
        model[3][1] = 0;
        model[3][2] = minZ;
        model[3][3] = 65536;
        //place the box at the sprite's position
        clock.reset();
        GameState.translate(clock, sprite.centerX(), sprite.centerY());
        GameState.rotate(clock, FixedMath.toAngle(angle), 65536);

        for (byte part = 0; part < 4; part++) {
            GameState.apply(clock, model[part]);
            accumulator.emit(part, model[part]);
        }
    }

    private void triggerBoost() {
        // A running boost is never restarted; 32768 lasts 512 dt, since each update takes dt << 6
        // off it.
        if (boostTimer > 0) return;
        boostTimer = BLINK_AMP;
    }
}
