package unnamed;
import javax.microedition.lcdui.Image;

// Race screen: sprite pool, lap and checkpoint handling, view angle and the chase meter.
final class GameScreen extends BaseScreen {
    private static final int[] scratchX = new int[4];
    private static final int[] scratchY = new int[4];
    private static final int[] scratchPair = new int[2];
    private static Clock clock = new Clock();
    private static int globalTick;
    private int lastTime;
    private int elapsedTime;
    private static short[] layoutTable;
    private static short[] frameTable;
    private static short[] offsetTable;
    private static final int BASE_VIEW = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static int screenWidth;
    private static int screenHeight;
    private static final short[] DRIVE_KEYS = new short[] { 293, 292, 291, 290, 288, 294, 295, 296, 297 };
    private static final short[] TRAIL_KEYS = new short[] { 237, 230, 223, 216, 272, 244, 251, 258, 265 };
    private static final short[] TURN_KEYS = new short[] { 243, 236, 229, 222, 278, 250, 257, 264, 271 };
    private static final short[] INCAR_KEYS = new short[] { 240, 233, 226, 219, 275, 247, 254, 261, 268 };
    private static final short[] CAP_KEYS = new short[] { 242, 235, 228, 221, 277, 249, 256, 263, 270 };
    private static final short[] YAI_KEYS = new short[] { 238, 231, 224, 217, 273, 245, 252, 259, 266 };
    private static final short[] NAMI_KEYS = new short[] { 239, 232, 225, 218, 274, 246, 253, 260, 267 };
    private static final short[] SANJ_KEYS = new short[] { 241, 234, 227, 220, 276, 248, 255, 262, 269 };
    private int[] layoutValues;
    private int mapCenterX;
    private int mapCenterY;
    private int[] gridOffsets;
    private int gridColumns;
    private int gridRows;
    private int[] gridValues;
    private int animPhase = -1;
    private Image backgroundImage;
    private int backgroundScroll = 0;
    private Image itemImage;
    private int itemX = 0;
    private int itemY = 0;
    private int[] itemFrames = null;
    private Effect mainEffect;
    private short[] effectSlots;
    private int viewAngleDelta;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private Effect hudEffect;
    private short hudSlot;
    private int levelNumber;
    private boolean introShown;
    private Sprite lastSpawned;
    private int roundIndex;
    private int gameMode;
    // Bit 1: lap counts when a sprite wraps past the start; bit 2: lap counts at lapLinePos.
    private byte lapRules;
    private int lapLinePos;
    private boolean chaseActive;
    private int[] checkpoints;
    private int[] checkpointTimes;
    private int[] checkpointLog;
    private int checkpointLogCount;
    private int blinkTimer = 0;
    private int playerHeading;
    private int viewAngle;
    private Sprite player;
    private Sprite[] sprites;
    private Sprite[] racerOrder;
    private Sprite nearestAhead;
    private Sprite nearestBehind;
    private Sprite nearestRacerAhead;
    private Sprite nearestRacerBehind;
    private int bestLapTime;
    private byte lapCount;
    private boolean hudVisible;
    private int raceTime;
    private int[] checkpointKinds;
    private int[] checkpointPositions;
    private int targetAngleOffset;
    private int angleOffset;
    private static int[][] tempMatrix = new int[4][4];
    private int chaseLevel;
    private short messageId;
    private int chaseMeter = 0;
    private int displayTimer = 0;
    private byte selectedIndex = -1;
    private Effect flashEffect;
    private boolean edgeWarningPlayed = false;
    private boolean redrawRequested;
    private int timeScale;
    private int defaultFlags;
    private int activeFlags;
    private boolean rivalAlongside;
    private int pauseDepth;
    private int racerCount;
    private Sprite spawnAnchor;
    private int overrideDepth;
    private int grabCooldown = -1;
    private int nextGrabDelay;
    private int timeLeft;
    private int messageTimer;
    private int finishTimer;
    private TextBuffer textBuffer;
    private static final TextBuffer STRING_BUFFER = new TextBuffer("XXX");

    // Eases the view angle offset towards its target and plays a warning once at the edge.
    private void updateView(int dt) {
        Sprite player;
        playerHeading = FixedMath.normalizeAngle(FixedMath.atan2((player = this.player).getDirectionX(), player.getDirectionY()));
        int remaining = targetAngleOffset - angleOffset;
        int rate;
        // The offset moves faster (200) when leaving zero than when already offset (80). The sign
        // follows the remaining distance.
        if (angleOffset != 0) {
            rate = 80;
        } else {
            rate = 200;
        }
        if (remaining < 0) {
            rate = -rate;
        }
        int step = FixedMath.mul(rate, dt << 16);
        // The step is clamped so the offset lands exactly on the target instead of overshooting.
        // When remaining is 0 the step becomes 0.
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }
        angleOffset += step;
        int offset = angleOffset + player.getYawOffset();
        viewAngle = FixedMath.normalizeAngle(playerHeading + offset);
        viewAngleDelta = toScreenOffset(FixedMath.normalizeAngle(playerHeading - viewAngle));
        // Edge 1 returns early, so edge 2 is checked only when edge 1 is not reached. The sound
        // plays only while the flag is still false.
        if (isAtEdge(1)) {
            if (!edgeWarningPlayed) {
                game.playSound(7);
            }
            edgeWarningPlayed = true;
            return;
        }
        if (isAtEdge(2)) {
            if (!edgeWarningPlayed) {
                game.playSound(7);
            }
            edgeWarningPlayed = true;
        }
    }

    public final void clearRedrawRequest() {
        redrawRequested = false;
    }

    // Takes the first free sprite of the pool and sets it up; returns null when none could be used.
    private Sprite spawnSprite(int type, int subType, int x, int y) {
        Sprite sprite = null;
        int index = 0;
        int freeIndex;
        // This is a linear scan for the first inactive slot. freeIndex is -1 when the pool is
        // full.
        while (true) {
            if (index >= sprites.length) {
                freeIndex = -1;
                break;
            }
            if (!sprites[index].isActive()) {
                freeIndex = index;
                break;
            }
            index++;
        }
        // init() may refuse the type, and then null is returned even though a slot is free.
        if (freeIndex != -1 && sprites[freeIndex].init(type)) {
            sprite = sprites[freeIndex];
            // A subType of -1 keeps whatever init() set.
            if (subType != -1) {
                sprite.setSubType(subType);
            }
            if (sprite.isPlayer()) {
                sprite.setModel(game.getPlayerModel());
                sprite.setSkin(game.getPlayerSkin());
                sprite.setStats(game.getPlayerStats());
                sprite.setHandling(game.getPlayerHandling());
            } else if (sprite.hasAttribute(1)) {
                int enemyIndex = sprite.getEnemyIndex();
                sprite.setModel(game.getEnemyModel(enemyIndex));
                sprite.setSkin(game.getEnemySkin(enemyIndex));
                sprite.setStats(game.getEnemyStats(enemyIndex));
                sprite.setHandling(game.getEnemyHandling(enemyIndex));
            }
            sprite.setPosition(x, y);
            switch (type) {
                case 5:
                    sprite.setColorIndex((short) 1);
                    break;
                default:
                    break;
            }
            // A negative x skips marking the lap start.
            if (sprite.isRacer() && x >= 0) {
                sprite.markLapStart();
            }
        }
        return sprite;
    }

    private final int randomSpawnDelay() {
        // The 4000–15000 range is scaled by timeScale in fixed point, so 32768 halves it.
        return FixedMath.mul(game.random(4000, 15000), timeScale);
    }

    private final int randomScaled(int min, int max) {
        return FixedMath.mul(game.random(min, max), timeScale);
    }

    private int randomBetween(int min, int max) {
        return game.random(min, max);
    }

    // Updates every active sprite, handles laps and checkpoints, tracks the nearest
    // sprites around the player and drives the chase meter for the current mode.
    private final void updateSprites(int dt) {
        Sprite closestAhead = null;
        Sprite closestBehind = null;
        Sprite closestRacerAhead = null;
        Sprite closestRacerBehind = null;
        int aheadDist = Integer.MAX_VALUE;
        int behindDist = Integer.MIN_VALUE;
        int racerAheadDist = Integer.MAX_VALUE;
        int racerBehindDist = Integer.MIN_VALUE;
        rivalAlongside = false;
        for (int index = 0; index < sprites.length; index++) {
            Sprite sprite;
            if ((sprite = sprites[index]).isActive()) {
                // This is read before update() so that lap and checkpoint crossings compare this
                // frame's start and end positions.
                int prevPos = sprite.getPreviousTrackPosition();
                // Once the player has finished, sprites more than about 0.8 units behind (below
                // -52428) are frozen.
                if (!this.player.isFinished() || sprite == this.player || sprite.getRelativePosition() >= -52428) {
                    sprite.update(dt);
                    // update() may deactivate the sprite, so it is checked again before use.
                    if (sprite.isActive()) {
                        int pos = sprite.getTrackPosition();
                        if (screen.state == 102) {
                            if (lapCount > 0 && sprite.isRacer() && !sprite.isFinished()
                                    && ((lapRules & 1) != 0 && sprite.isLapArmed() && prevPos > pos || (lapRules & 2) != 0 && pos >= lapLinePos)) {
                                sprite.completeLap();
                                // Disarming right after the lap counts stops the same wrap from
                                // counting twice.
                                sprite.setLapArmed(false);
                                int mode = gameMode;
                                int lap = sprite.getLap();
                                int isPlayer = sprite == player ? 1 : 0;
                                if (mode == 2 && lap > 0) {
                                    // Elimination: the last racer drops out each lap.
                                    int remaining = racerOrder.length - lap;
                                    if (sprite.getRank() == remaining - 1) {
                                        Sprite eliminated;
                                        if ((eliminated = racerOrder[lap - 1]).isPlayer()) {
                                            endRace();
                                        } else {
                                            eliminated.remove();
                                            if (racerCount > 1) {
                                                TextBuffer message = texts.getBuffer();
                                                int[] args;
                                                (args = IntPool.getInstance().obtain(1))[0] = racerCount;
                                                TextBuffer format = texts.getString(436);
                                                texts.format(message, format, args);
                                                IntPool.getInstance().release();
                                                showMessage(message, false);
                                            }
                                        }
                                    }
                                }
                                // The lap time is read before the reset below. On lap 0 nothing is
                                // added to the total.
                                int lapTime = sprite.getLapTime();
                                if (lap > 0) {
                                    sprite.setTotalTime(sprite.getTotalTime() + lapTime);
                                    sprite.resetLapTime();
                                }
                                // Mode 6 never finishes a sprite by lap count.
                                if (gameMode != 6 && lap >= lapCount) {
                                    sprite.finish();
                                }
                                if (isPlayer != 0 && lap != 0 && mode != 5) {
                                    // A best lap of zero or less means none has been recorded yet.
                                    if (bestLapTime <= 0 || lapTime < bestLapTime) {
                                        bestLapTime = lapTime;
                                    }
                                    if (sprite.isFinished()) {
                                        finishTimer = 0;
                                        saveResults();
                                        endRace();
                                    }
                                    if (mode == 1) {
                                        TextBuffer message = texts.getBuffer();
                                        if (lap == lapCount - 1) {
                                            texts.loadString(364);
                                        } else {
                                            message = buildLapText();
                                        }
                                        if (!sprite.isFinished()) {
                                            showMessage(message, false);
                                        }
                                    } else if (mode == 3) {
                                        if (getPlayerPlace() == -1) {
                                            screen.setState(104);
                                        } else {
                                            screen.setState(103);
                                        }
                                    } else if (mode == 4) {
                                        if (getPlayerPlace() == -1) {
                                            showStringMessage(429, true, false);
                                        } else {
                                            showStringMessage(432, true, false);
                                        }
                                    }
                                }
                                // In mode 5, any other racer completing a lap drops the meter to
                                // -100 and ends with state 104.
                                if (isPlayer == 0 && mode == 5) {
                                    setChaseMeter(-6553600);
                                    screen.setState(104);
                                }
                            }
                            // A drop to less than half the previous position is treated as a wrap
                            // past the start, e.g. prevPos 50.0 and pos 1.0. Under lap rule bit 2
                            // the lap start is marked every frame.
                            if (prevPos > pos << 1 || (lapRules & 2) != 0) {
                                sprite.markLapStart();
                            }
                            // The sprite is re-armed only once it is past the second half and
                            // beyond sector 2. This stops rocking back and forth over the start
                            // line from counting extra laps.
                            if (!sprite.isLapArmed() && sprite.isInSecondHalf() && sprite.getSector() > 2) {
                                sprite.setLapArmed(true);
                            }
                        }
                        if (sprite.isPlayer()) {
                            if (checkpoints != null) {
                                blinkTimer += dt;
                                // blinkTimer cycles from -200 up to 200 and back to -200.
                                blinkTimer = blinkTimer > 200 ? -200 : blinkTimer;
                                int[] checkpointTimes = this.checkpointTimes;
                                for (int cp = 0; cp < checkpoints.length; cp++) {
                                    // A time of zero or less means the checkpoint is not reached
                                    // yet. Each checkpoint is logged at most once.
                                    if (checkpointTimes[cp] <= 0) {
                                        // The warning fires 20 units before the checkpoint and the
                                        // reading 2 units before it. The test only fires on the
                                        // frame that crosses the mark.
                                        int warnPos = checkpointPositions[checkpoints[cp]] - 1310720;
                                        if (prevPos < warnPos && pos >= warnPos) {
                                            showStringMessage(447, true, false);
                                        }
                                        int reachPos = checkpointPositions[checkpoints[cp]] - 131072;
                                        if (prevPos < reachPos && pos >= reachPos) {
                                            int speed = sprite.getSpeed();
                                            int shifted;
                                            // The recorded value is speed >> 12 with a floor of 1,
                                            // e.g. 655360 >> 12 = 160. Keeping it positive is what
                                            // marks the checkpoint as reached in the test above.
                                            int value = (shifted = speed >> 12) > 0 ? shifted : 1;
                                            this.checkpointTimes[cp] = value;
                                            checkpointLog[checkpointLogCount] = value;
                                            checkpointLogCount++;
                                            TextBuffer message = texts.getBuffer();
                                            texts.setText(Game.formatNumber(value));
                                            texts.append(new TextBuffer(" "));
                                            if (Game.isMetric()) {
                                                texts.append(texts.getString(410));
                                            } else {
                                                texts.append(texts.getString(411));
                                            }
                                            messageTimer = 0;
                                            showMessage(message, false);
                                            if (!game.isHintShown(8) && cp < checkpoints.length - 1 && getPlayerPlace() == 3) {
                                                game.showHint(8);
                                            }
                                        }
                                    }
                                }
                            }
                            // The view is updated after the player's own update so it uses this
                            // frame's direction.
                            updateView(dt);
                            sprite.updateCamera();
                        } else {
                            int rel = sprite.getRelativePosition();
                            int lateral = Math.abs(sprite.getLateralOffset());
                            if (!sprite.hasLaneOverride()) {
                                // Near-center means less than 10 units of lateral offset. It is
                                // not touched while a lane override is set.
                                sprite.setNearCenter(lateral < 655360);
                            }
                            if (sprite.hasAttribute(4)) {
                                // Ahead keeps the smallest rel of zero or more and behind keeps
                                // the largest negative rel. The null checks make the first
                                // candidate win even against the sentinels.
                                if (rel >= 0 && (rel < aheadDist || closestAhead == null)) {
                                    closestAhead = sprite;
                                    aheadDist = rel;
                                } else if (rel < 0 && (rel > behindDist || closestBehind == null)) {
                                    closestBehind = sprite;
                                    behindDist = rel;
                                }
                            }
                            if (sprite.isRacer()) {
                                if (rel >= 0 && (rel < racerAheadDist || closestRacerAhead == null)) {
                                    closestRacerAhead = sprite;
                                    racerAheadDist = rel;
                                } else if (rel < 0 && (rel > racerBehindDist || closestRacerBehind == null)) {
                                    closestRacerBehind = sprite;
                                    racerBehindDist = rel;
                                }
                            }
                            // This is true when a sprite with attribute 1 is between 8 and 12
                            // units ahead (10 ± 2, exclusive).
                            if (sprite.hasAttribute(1) && rel > 0 && Math.abs(rel - 655360) < 131072) {
                                rivalAlongside = true;
                            }
                            // Sprites 20 units behind are removed. lastSpawned is cleared first so
                            // nextSpawnPosition does not space against a removed sprite.
                            if ((sprite.hasAttribute(Integer.MIN_VALUE) || sprite.getKind() == 4 && sprite.getPhase() == 1) && rel < -1310720) {
                                if (lastSpawned == sprite) {
                                    lastSpawned = null;
                                }
                                sprite.remove();
                            }
                            if (!this.player.isStunned() && !game.isChallengeMode() && sprite.hasAttribute(Integer.MIN_VALUE) && rel < 0 && sprite.hasState(536870912)) {
                                // The state bit is cleared whether or not progress was added, so
                                // each sprite counts at most once. Progress only counts after 250
                                // of elapsedTime.
                                if (elapsedTime > 250) {
                                    if (sprite.getKind() == 24) {
                                        game.addAchievementProgress(33554432, 1);
                                    } else if (sprite.getKind() == 23) {
                                        game.addAchievementProgress(16777216, 1);
                                    }
                                }
                                sprite.removeState(536870912);
                            }
                        }
                        // The touched flag is cleared every frame after the sprite has been
                        // handled.
                        sprite.setTouched(false);
                    }
                }
            }
        }
        if (screen.state == 102) {
            if (!game.isChallengeMode()) {
                if (chaseLevel <= 0) {
                    if (chaseActive) {
                        chaseActive = false;
                    }
                } else {
                    int tuned;
                    // A chase rate of zero from the level means the default of 6.0 per second.
                    // Gains below are rate * dt / 1000, e.g. 393216 * 50 / 1000 = 19660 (0.3).
                    int rate = (tuned = game.getChaseRate(game.getLevel())) != 0 ? tuned : 393216;
                    Sprite target;
                    if (closestBehind != null && closestAhead != null) {
                        // The closer sprite by absolute distance is chosen. Ties go to the sprite
                        // ahead.
                        target = Math.abs(closestBehind.getRelativePosition()) < Math.abs(closestAhead.getRelativePosition()) ? closestBehind : closestAhead;
                    } else if (closestBehind != null) {
                        target = closestBehind;
                    } else {
                        target = closestAhead;
                    }
                    if (target != null) {
                        nearCheck: {
                            if (target != null) {
                                Sprite player = this.player;
                                int near;
                                if (!player.isPlayer() && !target.isPlayer()) {
                                    near = 0;
                                } else {
                                    Sprite controlled = player.isPlayer() ? player : target;
                                    // Near means within 1.5 units along the track and, unless the
                                    // controlled sprite has attribute 2048, within 1.0 unit
                                    // sideways.
                                    near = Math.abs(player.getDistanceTo(target)) > 98304 ? 0
                                            : !controlled.hasAttribute(2048) && Math.abs(player.getLateralDistanceTo(target)) > 65536 ? 0 : 1;
                                }
                                if (near != 0) {
                                    addChase(dt * rate / 1000);
                                    break nearCheck;
                                }
                            }
                            if (gameMode != 4) {
                                int max;
                                // Values are 16.16 fixed point, so 524288 is 8.0. Within 8 units a
                                // negative meter is lifted back to zero and a positive one is left
                                // alone.
                                if ((max = Math.max(closestAhead != null ? aheadDist : 0, closestBehind != null ? -behindDist : 0)) < 524288) {
                                    addChase(-Math.min(0, chaseMeter));
                                } else {
                                    // Beyond 8 units the meter drains at a rate rising linearly
                                    // from 0 to 16.0 per second at 12 units and capped there. For
                                    // example, max = 10 units gives 2/4 = 0.5, so 8.0 per second,
                                    // and dt = 50 removes 0.4 (26214).
                                    addChase(-(dt * (0 + FixedMath.mul(Math.min(65536, FixedMath.div(max -= 524288, 262144)), 1048576))
                                            / 1000));
                                }
                                // While the chaser is still within 18 units, the meter is held at
                                // -90 so the -100 failure below cannot trigger.
                                if (chaseMeter < -5898240 && max < 1179648) {
                                    addChase(-5898240 - chaseMeter);
                                }
                            }
                        }
                        setApproaching(isApproaching(player, target));
                        // Mode 7 clamps the meter to ±90 before the slow-speed gain below is
                        // added.
                        if (gameMode == 7) {
                            setChaseMeter(Math.min(chaseMeter, 5898240));
                            setChaseMeter(Math.max(chaseMeter, -5898240));
                        }
                        // Below speed 2.5 with the target within 8 units, the meter gains at twice
                        // the normal rate.
                        if (player.getSpeed() < 163840 && Math.abs(target.getRelativePosition()) < 524288) {
                            addChase(dt * rate / 500);
                        }
                        if (chaseMeter >= 6553600) {
                            screen.setState(105);
                        } else if (chaseMeter <= -6553600) {
                            failChase();
                        }
                        // From chase level 2, chasers more than 18 units behind are removed. The
                        // nearest one behind is kept when nothing is ahead, and none are removed
                        // in mode 4.
                        if (chaseLevel >= 2) {
                            for (int index = 0; index < sprites.length; index++) {
                                Sprite other;
                                if ((other = sprites[index]).isActive() && other.hasAttribute(4) && other.getRelativePosition() < -1179648
                                        && (other != closestBehind || closestAhead != null) && gameMode != 4) {
                                    onEnemyDropped(other);
                                    other.remove();
                                }
                            }
                        }
                    }
                }
            } else if (gameMode == 5) {
                // nearestRacerAhead still holds last frame's value, so the grab only happens on
                // the frame a racer ahead first appears.
                if (this.player.hasState(2097152) && closestRacerAhead != null && nearestRacerAhead == null) {
                    grabTarget(closestRacerAhead);
                }
                int tuned;
                // The default rate here is 20.0 per second.
                int rate = (tuned = game.getChaseRate(game.getLevel())) != 0 ? tuned : 1310720;
                if (closestRacerBehind != null && isClose(player, closestRacerBehind)) {
                    addChase(dt * rate / 1000);
                } else if (closestRacerAhead != null && isClose(player, closestRacerAhead)) {
                    addChase(dt * rate / 1000);
                } else {
                    int max;
                    if ((max = Math.max(closestRacerAhead != null ? racerAheadDist : 0, closestRacerBehind != null ? -racerBehindDist : 0)) < 262144) {
                        addChase(-(dt * 6553 / 1000));
                    } else {
                        // The drain is 0.1 per second (6553) inside 4 units. It rises linearly to
                        // about 4.0 per second at 10 units (4 + 6) and stays there.
                        addChase(-(dt * (6553 + FixedMath.mul(Math.min(65536, FixedMath.div(max - 262144, 393216)), 255591)) / 1000));
                    }
                }
                setApproaching(isApproaching(player, closestRacerBehind != null ? closestRacerBehind : closestRacerAhead));
                if (chaseMeter >= 6553600) {
                    winChase();
                } else if (chaseMeter <= -6553600) {
                    showStringMessage(433, true, false);
                    screen.setState(104);
                }
            } else if (gameMode == 6 || gameMode == 7) {
                if (this.player.hasState(2097152)) {
                    if (closestRacerAhead != null && closestRacerAhead.hasState(32) && Math.abs(closestRacerAhead.getRelativePosition()) < 262144) {
                        grabTarget(closestRacerAhead);
                    }
                } else if (grabCooldown >= 0 && (grabCooldown -= dt) < 0) {
                    grabCooldown = -1;
                    this.player.addState(2097152);
                    this.player.applyState();
                    if (messageTimer > 0) {
                        displayTimer = messageTimer;
                    }
                }
                boolean closing = false;
                if (player.hasAttribute(2097152)) {
                    int tuned;
                    // The default rate here is 35.0 per second.
                    int rate = (tuned = game.getChaseRate(game.getLevel())) != 0 ? tuned : 2293760;
                    if (closestRacerBehind != null && isClose(player, closestRacerBehind)) {
                        addChase(dt * rate / 1000);
                        closing = true;
                    } else if (closestRacerAhead != null && isClose(player, closestRacerAhead)) {
                        addChase(dt * rate / 1000);
                        closing = true;
                    } else {
                        int max;
                        if ((max = Math.max(closestRacerAhead != null ? racerAheadDist : 0, closestRacerBehind != null ? -racerBehindDist : 0)) < 655360) {
                            addChase(0);
                        } else {
                            // Beyond 10 units the drain rises from 0 to 15.0 per second at 20
                            // units. Inside 10 units the meter does not change.
                            addChase(-(dt * (0 + FixedMath.mul(Math.min(65536, FixedMath.div(max - 655360, 655360)), 983040)) / 1000));
                        }
                    }
                    if (gameMode == 7) {
                        // From level 36 on, only the lower clamp applies.
                        if (levelNumber < 36) {
                            setChaseMeter(Math.min(chaseMeter, 5898240));
                        }
                        setChaseMeter(Math.max(chaseMeter, -5898240));
                    }
                    if (chaseMeter >= 6553600) {
                        Sprite target;
                        if ((target = closestRacerAhead != null ? closestRacerAhead : closestRacerBehind) != null && !target.isStunned()) {
                            target.startAction(game.randomPercent() < 50 ? 13 : 14);
                        }
                    } else if (chaseMeter <= -6553600) {
                        // A cooldown of 1 lets the player regain the state on the next frame in
                        // which it is missing.
                        grabCooldown = 1;
                        Sprite target;
                        if ((target = closestRacerAhead != null ? closestRacerAhead : closestRacerBehind) != null) {
                            target.addState(32);
                            showStringMessage(432, true, false);
                            target.remove();
                            nextGrabDelay = game.random(1000, 5000);
                        }
                    }
                }
                setApproaching(closing);
                // The timer does not run in mode 7. It also ends early at place 3 or worse when
                // skipping is enabled.
                if (screen.state == 102 && gameMode != 7) {
                    timeLeft -= dt;
                    if (timeLeft <= 0 || getPlayerPlace() >= 3 && game.isSkipEnabled()) {
                        System.out.println("time up");
                        timeLeft = 0;
                        player.addState(2097152);
                        player.applyState();
                        screen.setState(103);
                    }
                }
            }
        }
        // These are kept for the next frame, where the mode 5 grab check reads them.
        nearestAhead = closestAhead;
        nearestBehind = closestBehind;
        nearestRacerAhead = closestRacerAhead;
        nearestRacerBehind = closestRacerBehind;
    }

    // Track position ten units ahead of the anchor, pushed to at least seven units past the last spawn.
    private int nextSpawnPosition() {
        int anchorPos = spawnAnchor.getTrackPosition();
        Track track;
        int spawnPos = (track = spawnAnchor.getTrack()).wrap(anchorPos + 655360);
        if (lastSpawned != null && lastSpawned.isActive()) {
            int length = track.getLength();
            int lastPos = lastSpawned.getTrackPosition();
            int gap;
            // The gap is folded into the shortest signed distance around the loop. For example,
            // with length 100, spawn 2 and last 98, the gap -96 becomes 4, so the spawn moves to
            // wrap(105) = 5.
            if ((gap = spawnPos - lastPos) > length / 2) {
                gap -= length;
            } else if (gap < -length / 2) {
                gap += length;
            }
            // This keeps at least 7 units between consecutive spawns.
            if (gap < 458752) {
                spawnPos = track.wrap(lastPos + 458752);
            }
        }
        return spawnPos;
    }

    public final void beginPause() {
        pauseDepth++;
    }

    public final void endPause() {
        pauseDepth--;
    }

    public final void addRacer() {
        racerCount++;
    }

    public final void removeRacer() {
        racerCount--;
    }

    public final void pushOverride() {
        overrideDepth++;
        // Every push forces bit 1 on. It stays on until the matching pops bring the depth back to
        // zero.
        activeFlags |= 1;
    }

    public final void popOverride() {
        overrideDepth--;
        // defaultFlags is restored only at depth zero or below, so nested overrides keep bit 1.
        if (overrideDepth <= 0) {
            activeFlags = defaultFlags;
        }
    }
}
