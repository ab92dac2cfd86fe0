package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameScreen extends BaseScreen {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static int globalTimer;
    private static short[] layoutValues;
    private static short[] layoutExtras;
    private static int globalState;
    private static final short[] carFrames = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] carShadowFrames = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private static final short[] carLightFrames = {241, 234, 227, 220, 276, 248, 255, 262, 269};
    private static final short[] smokeFrames = {282, 281, 280, 279, 287, 283, 284, 285, 286};
    private static final short[] digitFrames = {122, 121, 120, 119, 118, 117, 116, 115};
    private int phase;
    private int[] offsets;
    private int[] positions;
    private int timer;
    private int lastTick;
    private int selection = -1;
    private int scroll = 0;
    private Effect effect;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private int targetX;
    private int targetY;
    private int bonusCount = 0;
    private boolean started = false;
    private Effect banner;
    private Effect overlay;
    private Effect badge;
    private short levelNumber;
    private short trackNumber;
    private static int viewWidth;
    private int state;
    private boolean autoDrive;
    private Sprite frontCar;
    private Sprite blockingCar;
    private Sprite activeTarget;
    private boolean introPending;
    private int mode;
    private byte regionCount;
    private byte trackFlags;
    private int startPoint;
    private int finishPoint;
    private MapLayer miniMap;
    private MapView mapView;
    private boolean mapVisible;
    private int[] weights;
    private int baseTime;
    private int extraTime;
    private Sprite playerCar;
    private Sprite[] cars;
    private Sprite trackedCar;
    private Sprite rivalCar;
    private byte checkpointCount;
    private boolean noCrash;
    private int bestTime;
    private Track track;
    private Frame[] regions;
    private short crashCount;
    private Effect marker;
    private int lapCount;
    private int delayTimer = -1;
    private int bombCount;
    private int timeLimit;
    private int bombLimit;
    private final int width = game.getWidth();
    private final int height = game.getHeight();
    private int[] clipRect = new int[4];
    private int cycleMs = 4000;
    private int inputMask;
    private int extraMask;
    private boolean soundsStopped;
    private final TextBuffer eventQueue = new TextBuffer(32);
    private int levelTimer;
    private final TextBuffer eventQueue2 = new TextBuffer(32);
    private int crashTimer;
    private int scrollStep;
    private int scrollLimit;
    private int seekTarget;
    private int kindCode;
    private boolean ended;
    private int delay;
    private int totalBonus;

    // Places two overlapping cars one behind the other and keeps them apart sideways.
    private static void pushApart(Sprite first, int position, int firstHalf, Sprite second, int secondHalf, boolean secondAhead) {
        // The second car is placed so the two half lengths just touch. Example: position 100 with
        // halves 10 and 12 gives 122 when the second car is ahead and 78 when it is behind.
        int secondPosition = secondAhead ? position + firstHalf + secondHalf : position - firstHalf - secondHalf;
        // The impulse is 10.0 (655360, with 65536 as 1.0) times a factor capped at 1.0. The factor
        // is about 0.205 (13429) per unit of speed difference, so it saturates at a difference of
        // about 4.88. Example: a difference of 2.0 gives about 0.41, so the impulse is about 4.1.
        int impulse = MathUtil.mul(655360, Math.min(65536, MathUtil.mul(Math.abs(first.velocity() - second.velocity()), 13429)));
        if (secondAhead) {
            first.stopBehind(position);
            second.stopAhead(secondPosition);
            // The sideways impulse points away from the side the second car was pushed to, so its
            // sign follows secondAhead.
            second.setSideImpulse(impulse);
        } else {
            first.stopAhead(position);
            second.stopBehind(secondPosition);
            second.setSideImpulse(-impulse);
        }
        // The shift applies to the sum, because + binds tighter than >>. Cars count as still
        // overlapping while their distance is under a quarter of their combined length.
        if (first.distanceTo(second) < first.length() + second.length() >> 2) {
            int lateral = first.lateral();
            int otherLateral = second.targetLateral();
            // Sideways clearance is 1.5 (98304) times each half size.
            int firstWidth = MathUtil.mul(firstHalf, 98304);
            int secondWidth = MathUtil.mul(secondHalf, 98304);
            if (secondAhead && lateral + firstWidth > otherLateral - secondWidth) {
                second.setLateral(lateral + firstWidth + secondWidth);
                return;
            }
            if (!secondAhead && lateral - firstWidth < otherLateral + secondWidth) {
                second.setLateral(lateral - firstWidth - secondWidth);
            }
        }
    }

    private static boolean isTouching(Sprite first, Sprite second) {
        if (!first.isCollidable() && !second.isCollidable()) {
            return false;
        }
        // The thresholds are about 1.2 (78643) along the track and 0.7 (45875) across it. The pair
        // still counts when only one of the cars is collidable. Neither argument is checked for
        // null here, unlike isNear.
        if (Math.abs(first.distanceTo(second)) > 78643) {
            return false;
        }
        if (Math.abs(first.lateralDistanceTo(second)) > 45875) {
            return false;
        }
        return true;
    }

    private static boolean isNear(Sprite first, Sprite second) {
        if (first != null && second != null) {
            if (!first.isCollidable() && !second.isCollidable()) {
                return false;
            }
            // The limits are 3.0 along the track and 2.0 across it, a wider box than isTouching.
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
    private static void deflect(Sprite first, Sprite second) {
        int lateral = first.lateral();
        int otherLateral = second.lateral();
        int speed = second.speed();
        // Oncoming cars use the second car's full speed, while same-direction cars use the speed
        // difference.
        if (!Sprite.isOncoming(first, second)) {
            speed -= first.speed();
        }
        // The push is at most 3.5 (229376), reached at a speed of 9.375 (614400) or more. Example:
        // a speed of 4.6875 gives 1.75.
        int push = MathUtil.mul(229376, MathUtil.div(Math.min(speed, 614400), 614400));
        // When both cars have equal lateral positions no side speed is set, but the state is still
        // reset.
        if (lateral > otherLateral) {
            first.setLateralSpeed(-push);
        } else if (lateral < otherLateral) {
            first.setLateralSpeed(push);
        }
        first.setState(0, 0);
    }

    // Rear-end hit: the first car loses speed, part of it goes to the second car.
    private void collide(Sprite first, Sprite second) {
        first.setHit(true);
        second.setHit(true);
        // The share is read as a fraction with 65536 as 1.0. The first car keeps 1 - share of its
        // speed, and the second gets 1.1 times (72089) the first car's new speed, or nothing when
        // the share is 0. Example: speed 10.0 and share 0.25 give 7.5 and 8.25.
        int share = game.impactShare(second.weight());
        int keep = 65536 - share;
        int pass = share > 0 ? 72089 : 0;
        Sprite playerCar = this.playerCar;
        if (first == playerCar) {
            resetCombo();
            noCrash = false;
        }
        int speed = first.speed();
        // The player keeps full speed on hitting a car whose top bit flag (Integer.MIN_VALUE) is
        // set.
        int firstSpeed = first == playerCar && second.hasFlag(Integer.MIN_VALUE) ? speed : Math.max(0, MathUtil.mul(speed, keep));
        int secondSpeed = Math.max(0, MathUtil.mul(firstSpeed, pass));
        first.setSpeed(firstSpeed);
        second.setSpeed(secondSpeed);
        // The extra state change happens only when more than half of the speed is lost.
        if (share > 32768) {
            first.setState(6, 1);
        }
        if (share > 0) {
            second.knockBack();
        }
    }

    private void addBonus(int amount) {
        if (amount != 0) {
            // While a seek of kind 4 is still running, the amount is added to its current target
            // instead of starting over from the amount alone.
            if (4 == kindCode && scrollStep != 0) {
                startSeek(seekTarget + amount);
            } else {
                startSeek(amount);
            }
            totalBonus += amount;
        }
    }

    private final void resetClip() {
        int width = this.width;
        int height = this.height;
        int[] rect = clipRect;
        rect[2] = this.width;
        // rect[3] is zeroed before rect[1] reads it, so rect[1] always ends up equal to height.
        rect[3] = 0;
        rect[0] = width;
        rect[1] = height - clipRect[3];
        renderer.refresh(3);
    }

    private final void setInput(int bits) {
        if (bits == -1) {
            // For -1 this clears bits 0x200 and 0x200000, unless extraMask lets them through.
            // extraMask is 512 (0x200) outside mode 7.
            bits &= 0xffdffdff | extraMask;
        }
        inputMask |= bits;
    }

    private final void clearInput(int bits) {
        inputMask &= ~bits;
    }

    private final void updateState(int elapsed) {
        // States 97, 99, 103 and 120 replace the whole mask and return early. State 100 adds its
        // bit and falls through to the common bits below.
        switch (states.current) {
            case 97:
                inputMask = 0;
                setInput(262144);
                return;
            case 99:
                inputMask = 0;
                setInput(393216);
                return;
            case 100:
                setInput(131072);
                break;
            case 103:
                inputMask = 0;
                setInput(131072);
                return;
            case 120:
                inputMask = 0;
                return;
            default:
                break;
        }
        setInput(16);
        if ((states.current == 102 || states.current == 100) && mode != 7) {
            setInput(1);
        }
        if (!isPaused()) {
            // The timer wraps once into the range 0..4000. Example: 100 left with 250 elapsed
            // gives 3850.
            cycleMs -= elapsed;
            if (cycleMs < 0) {
                cycleMs += 4000;
            }
            if (scrollStep != 0) {
                if (scrollStep == 2) {
                    int current = scrollLimit;
                    int target;
                    int next;
                    // scrollLimit moves forward by elapsed each update. It snaps to the curve
                    // value once it would reach it, which also ends the step. This only happens
                    // while not paused.
                    if ((target = config.curveValue(36, current)) <= current + elapsed) {
                        next = target;
                        scrollStep = 0;
                    } else {
                        next = current + elapsed;
                    }
                    scrollLimit = next;
                }
            }
        }
        switch (mode) {
            case 7:
                extraMask = 0;
                // In mode 7, bit 524288 mirrors whether state is positive.
                if (state > 0) {
                    setInput(524288);
                } else {
                    clearInput(524288);
                }
                if (mode == 7) {
                    clearInput(1048576);
                }
                break;
            default:
                extraMask = 512;
                setInput(extraMask);
                break;
        }
        clearInput(2);
        if (playerCar != null) {
            setInput(4);
        }
    }

    private TextBuffer lapText() {
        TextRenderer renderer;
        TextBuffer buffer = (renderer = this.renderer).buffer();
        int lap = playerCar.lap() + 1;
        int lapCount = this.lapCount;
        // lap() is zero based. The shown lap is clamped to 1..lapCount so it never exceeds the
        // total after the finish.
        int shown = Math.min(Math.max(lap, 1), lapCount);
        int[] args;
        (args = IntPool.get().obtain(2))[0] = shown;
        args[1] = lapCount;
        renderer.format(buffer, renderer.textRef(393), args);
        // Each obtain is paired with this release once format has used the array.
        IntPool.get().release();
        return buffer;
    }

    private TextBuffer checkpointText() {
        TextRenderer renderer;
        TextBuffer buffer = (renderer = this.renderer).buffer();
        int checkpoint = playerCar.checkpoint() + 1;
        byte checkpointCount = this.checkpointCount;
        // The shown checkpoint is clamped to 1..checkpointCount in the same way as lapText.
        int shown = Math.min(Math.max(checkpoint, 1), checkpointCount);
        int[] args;
        (args = IntPool.get().obtain(2))[0] = shown;
        args[1] = checkpointCount;
        renderer.format(buffer, renderer.textRef(392), args);
        IntPool.get().release();
        return buffer;
    }

    private boolean isPaused() {
        switch (states.current) {
            case 106:
            case 107:
            case 108:
            case 122:
            case 123:
            case 124:
            case 125:
                // Sounds are stopped once on entering these states, and the flag stops repeated
                // calls. State 117 pauses without stopping sounds.
                if (!soundsStopped) {
                    game.stopSounds();
                    soundsStopped = true;
                }
                return true;
            case 117:
                return true;
            default:
                return false;
        }
    }

    private void showHint(TextBuffer message, boolean quick) {
        // Hints are dropped while a primary message is still showing.
        if (levelTimer <= 0) {
            eventQueue2.setLength(0);
            eventQueue2.append(message);
            crashTimer = quick ? 750 : 3000;
        }
    }

    public final void showMessage(int textId) {
        showMessage(textId, false, false);
    }

    private void showMessage(int textId, boolean primary, boolean quick) {
        TextBuffer buffer = renderer.buffer();
        // loadText fills the renderer's shared buffer, so the text is copied into a queue before
        // that buffer is reused.
        renderer.loadText(textId);
        if (primary) {
            eventQueue.setLength(0);
            eventQueue.append(buffer);
            // A primary message cancels any pending hint by zeroing its timer.
            levelTimer = quick ? 750 : 3000;
            crashTimer = 0;
            return;
        }
        showHint(buffer, quick);
    }

    private final int totalWeight() {
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            // Negative weights count as zero.
            total += weights[i] > 0 ? weights[i] : 0;
        }
        return total;
    }

    private final void startSeek(int seekTarget) {
        this.seekTarget = seekTarget;
        kindCode = 4;
        scrollStep = 2;
        // scrollStep 2 makes updateState raise scrollLimit from 0 on the following updates.
        scrollLimit = 0;
    }

    // Builds the mini map: the track outline plus the start and finish lines.
    private void buildMiniMap() {
        boolean openTrack = (trackFlags & 2) != 0;
        Track track = this.track;
        // Line 0 is the outline, then the start line unless mode 6, then a finish line only on
        // open tracks.
        int lineCount = openTrack ? 3 : 2;
        if (mode == 6) {
            lineCount--;
        }
        short[][] lines = new short[lineCount][];
        int[] colors = new int[lineCount];
        int[] point = scratchA;
        int[] direction = scratchB;
        int line = 0;
        int pointCount;
        // A closed track gets one extra point repeating the first one, so the outline loops back.
        lines[0] = new short[((pointCount = track.pointCount()) + (openTrack ? 0 : 1)) << 1];
        colors[0] = 13421772;
        int index = 0;
        for (int i = 0; i < pointCount; i++) {
            track.sample(track.pointAt(i), point, null, null);
            // The map uses the x and z coordinates, keeping only the integer part (>> 16).
            lines[0][index] = (short) (point[0] >> 16);
            lines[0][index + 1] = (short) (point[2] >> 16);
            index += 2;
        }
        if (!openTrack) {
            lines[0][index] = lines[0][0];
            lines[0][index + 1] = lines[0][1];
        }
        line++;
        if (mode != 6) {
            lines[1] = new short[4];
            colors[1] = 16777215;
            track.sample(startPoint, point, direction, null);
            // The direction is normalised so that the offset (z, -x) times ±3.5 gives a line 7
            // units long across the track.
            MathUtil.normalize(direction);
            lines[1][0] = (short) ((point[0] + MathUtil.mul(direction[2], -229376)) >> 16);
            lines[1][1] = (short) ((point[2] - MathUtil.mul(direction[0], -229376)) >> 16);
            lines[1][2] = (short) ((point[0] + MathUtil.mul(direction[2], 229376)) >> 16);
            lines[1][3] = (short) ((point[2] - MathUtil.mul(direction[0], 229376)) >> 16);
            line++;
        }
        if (openTrack) {
            lines[line] = new short[4];
            colors[line] = 16777215;
            track.sample(finishPoint, point, direction, null);
            MathUtil.normalize(direction);
            lines[line][0] = (short) ((point[0] + MathUtil.mul(direction[2], -229376)) >> 16);
            lines[line][1] = (short) ((point[2] - MathUtil.mul(direction[0], -229376)) >> 16);
            lines[line][2] = (short) ((point[0] + MathUtil.mul(direction[2], 229376)) >> 16);
            lines[line][3] = (short) ((point[2] - MathUtil.mul(direction[0], 229376)) >> 16);
        }
        miniMap = new MapLayer();
        miniMap.setLines(lines, colors);
        mapView = new MapView();
        Sprite[] cars = this.cars;
        // Each car's map node is added hidden.
        for (int i = 0; i < cars.length; i++) {
            MapLayer carNode = cars[i].mapNode();
            miniMap.add(carNode);
            carNode.prepare();
            carNode.setVisible(false);
        }
    }

    private void setMapVisible(boolean mapVisible) {
        if (this.mapVisible != mapVisible) {
            this.mapVisible = mapVisible;
        }
    }

    // Position of a label drawn just above the car.
    private final void labelPosition(int[] position, Sprite car) {
        position[0] = car.screenX();
        int type = car.carType();
        // The label sits 3 pixels above the car image for its current angle.
        int offset = Images.height(game.carSpriteId(type), spriteFrame(car.angle())) + 3;
        position[1] = car.screenY() - offset;
    }

    private final void drawLapLabel(Graphics graphics, Sprite car) {
        int[] position = scratchA;
        if (car == rivalCar) {
            edgeLabelPosition(position, car);
        } else {
            labelPosition(position, car);
        }
        int x = position[0];
        int y = position[1];
        Images.draw(graphics, 299, 0, x, y);
        if (mode != 7) {
            int lap = car.lap() + 1;
            TextBuffer buffer = renderer.buffer();
            game.formatNumber(lap, false, buffer);
            renderer.draw(buffer, 2, x, y - 2, 33);
        }
    }

    // Keeps the label of a car far behind the player at the bottom edge of the screen.
    private void edgeLabelPosition(int[] position, Sprite car) {
        int y = height - Images.height(299, 0);
        int dx = car.lateral() - playerCar.lateral();
        // The offset is dx times half of layoutValues[63], rounded to the nearest integer by the
        // +32768.
        int offset = (MathUtil.mul(layoutValues[63] << 15, dx) + 32768) >> 16;
        int x;
        if ((x = (viewWidth >> 1) + offset) < 0) {
            x = 0;
        } else if (x >= viewWidth) {
            x = viewWidth - 1;
        }
        // Cars less than about 0.8 (52428) behind the player use the normal label position. Only
        // cars further back are pinned to the clamped bottom edge.
        if (playerCar.progress() - car.progress() < 52428) {
            labelPosition(position, car);
            return;
        }
        position[0] = x;
        position[1] = y;
    }

    private void drawSpeedLabel(Graphics graphics, Sprite car) {
        int[] position = scratchA;
        if (car == rivalCar) {
            edgeLabelPosition(position, car);
        } else {
            labelPosition(position, car);
        }
        int x = position[0];
        int y = position[1];
        Images.draw(graphics, 299, 0, x, y);
        // Speed is shown with its low 12 bits dropped.
        int speed = car.displaySpeed() >> 12;
        TextBuffer buffer = renderer.buffer();
        game.formatNumber(speed, false, buffer);
        buffer.append(" ");
        buffer.append(getString(173));
        renderer.draw(buffer, 2, x, y - 2, 33);
    }

    private void drawMarker(Graphics graphics, Sprite car) {
        int[] position = scratchC;
        if (car != rivalCar && car != trackedCar) {
            labelPosition(position, car);
        } else {
            edgeLabelPosition(position, car);
        }
        int x = position[0];
        int y = position[1];
        // The marker image is loaded lazily. The call that loads it draws nothing, and drawing
        // starts on a later call.
        if (marker.isLoaded()) {
            marker.draw(graphics, x, y);
            return;
        }
        marker.load(330, 4);
    }

    private byte findRegion(int x, int y, int unused) {
        for (byte i = 0; i < regionCount; i++) {
            Frame region = regions[i];
            // Bounds are inclusive and the first matching region wins. The result is -1 when none
            // matches.
            if (x >= region.left && x <= region.right && y >= region.top && y <= region.bottom) {
                return i;
            }
        }
        return -1;
    }

    public final Sprite getPlayerCar() {
        return playerCar;
    }

    public final Track getTrack() {
        return track;
    }

    public final void onCrash() {
        crashCount++;
        triggerEvent(5, 0);
    }

    public final void onRaceOver() {
        triggerEvent(7, 0);
        // Mode 6 does not end here. It waits 1500 and draws a random count between 1000 and 5000.
        if (mode == 6) {
            delayTimer = 1500;
            bombCount = game.randomBetween(1000, 5000);
            bombLimit++;
            return;
        }
        if (mode == 7) {
            endRace();
            return;
        }
        states.goTo(103);
    }

    private void showEndMenu() {
        if (states.isIdle()) {
            game.stopSounds();
            states.open(0, 6);
        }
    }

    private void finishRace() {
        if (isWin()) {
            states.goTo(103);
        } else {
            states.goTo(104);
        }
        if (mode != 7) {
            if (noCrash) {
                game.unlock(16384);
            }
            int record;
            // Record 64 is set only once, by a third place finish against a rival, from the
            // rival's gap divided by its speed, shifted right by 6.
            if (rivalCar != null && !game.hasRecord(64) && finishPlace() == 3 && (record = MathUtil.div(Math.abs(rivalCar.gap()), rivalCar.speed()) >> 6) > 0) {
                game.setRecord(64, record);
            }
            switch (finishPlace()) {
                case 1:
                    showMessage(439, true, false);
                    return;
                case 2:
                    showMessage(438, true, false);
                    return;
                case 3:
                    showMessage(437, true, false);
                    return;
                default:
                    showMessage(429, true, false);
                    break;
            }
        }
    }

    private final void advanceState() {
        switch (states.current) {
            case 97:
                states.enter(101);
                introPending = false;
                return;
            case 99:
                // Modes 4 to 7 skip state 100 and go straight to 102.
                if (mode != 7 && mode != 5 && mode != 4 && mode != 6) {
                    states.goTo(100);
                    return;
                }
                if (mode == 6) {
                    // The per-level limit is in seconds and becomes milliseconds here. A limit of
                    // 0 falls back to 240000 (four minutes).
                    timeLimit = game.timeLimitFor(game.getLevel()) * 1000;
                    if (timeLimit == 0) {
                        timeLimit = 240000;
                    }
                }
                states.goTo(102);
                return;
            case 100:
                states.goTo(102);
                return;
            case 103:
            case 104:
            case 105:
                if (mode == 7) {
                    if (game.hasNext()) {
                        showEndMenu();
                        return;
                    }
                    game.stopSounds();
                    game.setResume(true);
                    game.showScreen(24);
                    return;
                }
                if (game.isFinalRace()) {
                    states.goTo(108);
                    return;
                }
                states.goTo(107);
                break;
            default:
                break;
        }
    }

    public final void checkWin() {
        if (mode == 7 && state == 11 && autoDrive) {
            endRace();
        }
    }

    public final boolean isFinishing() {
        if (mode == 7 && state >= 31 && state < 35) {
            return true;
        }
        return false;
    }

    public final int getCameraDistance() {
        // Integer.MIN_VALUE means no target is active.
        if (activeTarget != null) {
            return activeTarget.lateral();
        }
        return Integer.MIN_VALUE;
    }

    public final boolean isStalled() {
        if (mode == 7 && state == 32) {
            return true;
        }
        return false;
    }

    public final boolean isCrashed() {
        if (mode == 7 && state == 34) {
            return true;
        }
        return false;
    }

    public final void endRace() {
        // Only the first call has an effect. The 2000 delay applies only when ending from state 5
        // or 11.
        if (ended) {
            return;
        }
        switch (state) {
            case 5:
            case 11:
                delay = 2000;
                break;
            default:
                break;
        }
        ended = true;
    }
}
