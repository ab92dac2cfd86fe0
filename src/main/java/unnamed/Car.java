package unnamed;

/** One pooled car or track object of the race: motion along the track, AI, laps, hits and its projection. */
final class Car {
	// steering: lateral speed at full lock (2.5 per 1024 ms), reached from speed 2.5 up, a quarter of it at a
	// standstill (to get round a stopped car); steerInput 1024 = full lock
	private static final int STEER_RATE = 163840;
	/**
	 * At speed 1.25 the steering factor is 0.5. Below 0.625 the 0.25 floor applies.
	 */
	private static final int FULL_STEER_SPEED = 163840;
	private static final int STEER_FLOOR = 16384;
	private static final int FULL_LOCK = 1024;
	// AI lane change speed (1.0)
	private static final int LANE_RATE = 65536;
	// decelerations per 1024 ms: stop after a hit 8.0, coasting 2.0, lateral impulses 24.0
	private static final int BRAKE = 524288;
	private static final int COAST = 131072;
	/**
	 * A lateral impulse of 1.0 dies out in about 43 ms (1024 / 24).
	 */
	private static final int LATERAL_DRAG = 1572864;
	// road edge 1.25 (half the road stripe)
	private static final int EDGE = 81920;
	/**
	 * With gravity 4.0 a jump at 2.0 peaks after 512 ms at height 0.5 and lands after about 1024
	 * ms.
	 */
	private static final int JUMP_SPEED = 131072;
	private static final int GRAVITY = 262144;
	// yaw at full lock 0.2 rad, spin one turn per 1024 ms
	private static final int MAX_YAW = 13107;
	private static final int SPIN_RATE = 411775;
	/**
	 * Milliseconds a crash lasts, counted from the last setState call.
	 */
	private static final int CRASH_TIME = 1500;
	private static final int KNOCK_TIME = 500;
	// a blocked AI car moves 0.8 over to pass; cars keep 0.6 away from a special target
	private static final int PASS = 52428;
	private static final int DODGE = 39321;
	// a chaser gives up 18.0 behind the player; a busted car leaves 20.0 behind
	private static final int GIVE_UP = -1179648;
	private static final int LEAVE = -1310720;
	/**
	 * Scratch shared by every car; it is only valid within one locate call.
	 */
	private static final int[] point = new int[3];
	private static final int[] dir = new int[3];

	private final GameScreen owner;
	private final RandomGenerator track;
	private final Indicator effect = new Indicator();
	private final TrackData mapNode = new TrackData();
	private boolean active;

	private int kind;
	private int subType;
	private int variant;
	private short spawnIndex;
	private short behavior;
	private int startOffset;
	private int cruiseSpeed;
	private int acceleration;
	private int brake;
	private int handling;
	private int weight;

	private int flags;
	private int stateBits;

	private int position;
	private int prevPosition;
	private int lateral;
	private int targetLateral;
	private int lateralSpeed;
	private int sideImpulse;
	private int speed;
	private int maxSpeed;
	private int steerInput;
	private boolean braking;

	private boolean jumping;
	private int height;
	private int vSpeed;

	private int motionState;
	private int motionParam;
	private int motionTimer;
	private int knockTimer;
	private int phase;
	private int spin;
	private int turn;

	private boolean autoDrive;
	private boolean enabled;
	private boolean visible;
	private boolean ghost;
	private boolean hit;
	private boolean nearCenter;
	private boolean laneOverride;

	private int lap;
	private boolean lapArmed;
	private int lapDistance;
	private int lapTime;
	private int totalTime;
	private int mainTime;
	private boolean finished;
	private int place;

	private int screenX;
	private int screenY;
	private int depth;
	private int clipHeight;
	private boolean onScreen;
	private int cameraSpeed = -1;
	private int yawView;
	private int lastDt;

	private int segment;
	private int dirX;
	private int dirZ;
	private int worldX;
	private int worldZ;

	private boolean regRacer;
	private boolean regChaser;
	private boolean regToken;
	private boolean regTakedown;

	Car(GameScreen owner) {
		this.owner = owner;
		this.track = owner.getTrack();
		mapNode.setVisible(false);
	}

	// ---- pool and life cycle

	public final boolean init(int type) {
		// Types outside 0..24 are refused without touching any field.
		if (type < 0 || type > 24) {
			return false;
		}
		active = true;
		kind = type;
		subType = -1;
		spawnIndex = -1;
		// Type 4 gets variant 8, the only variant whose effect is exposed, and behavior 3, the
		// chase in drive.
		variant = type == 4 ? 8 : 0;
		behavior = (short) (type == 4 ? 3 : 0);
		startOffset = 0;
		acceleration = COAST;
		brake = BRAKE;
		handling = 65536;
		// Types 23 and 24 weigh 4.0; all others weigh 1.0.
		weight = type == 23 || type == 24 ? 262144 : 65536;

		flags = 0;
		// Bit 1 makes length() take the footprint from the frame bounds.
		if (type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 9) {
			flags |= 1;
		}
		if (type == 4) {
			flags |= 4;
		}
		// Bit 16 makes the car run against the track: update subtracts its distance, velocity is
		// negative, and isOncoming compares this bit.
		if (type == 7 || type == 9) {
			flags |= 16;
		}
		if (type == 5 || type == 6 || type == 7 || type == 23 || type == 24) {
			flags |= Integer.MIN_VALUE;
		}
		int mode = owner.getGameMode();
		stateBits = 0;
		// Bit 32 is cleared again when a takedown ends.
		if (type == 3 && (mode == 6 || mode == 7)) {
			stateBits |= 32;
		}
		if (type == 0 && mode >= 5 && mode <= 7) {
			stateBits |= 2097152;
		}
		if (type == 23 || type == 24) {
			stateBits |= 536870912;
		}

		position = prevPosition = 0;
		lateral = targetLateral = 0;
		lateralSpeed = sideImpulse = 0;
		height = vSpeed = 0;
		jumping = braking = false;
		steerInput = 0;
		// traffic drives at a random pace; racers start from rest, objects stand still
		if (type == 4 || type == 5 || type == 6 || type == 7 || type == 9) {
			GameState gs = owner.gameState;
			speed = gs.randomInt(gs.getMinSpeed(), gs.getMaxSpeed());
		} else {
			speed = 0;
		}
		// Cruise and top speed both equal the spawn pace, so traffic holds it. Racers get theirs
		// from setStats.
		cruiseSpeed = maxSpeed = speed;

		motionState = motionParam = motionTimer = knockTimer = 0;
		phase = 0;
		turn = yawView = 0;
		lap = 0;
		lapArmed = false;
		lapDistance = lapTime = totalTime = mainTime = 0;
		finished = false;
		// the player alone (no rivals, so carSlots is never sorted) is first
		place = type == 0 ? 0 : -1;
		enabled = visible = true;
		ghost = hit = autoDrive = laneOverride = false;
		nearCenter = true;
		onScreen = false;
		mapNode.setColor(type == 0 ? 0xFF0000 : isRacer() ? 0xFFFF00 : 0x00C000);

		// Each reg flag marks a count on the owner that release or remove must undo once.
		if (isRacer()) {
			owner.addRacer();
			regRacer = true;
		}
		if (type == 6 || type == 7) {
			owner.addToken();
			regToken = true;
		}
		if (type == 4) {
			owner.addChaser(this);
			regChaser = true;
		}
		return true;
	}

	public final boolean isActive() {
		return active;
	}

	public final void release() {
		if (regChaser) {
			owner.removeChaser(this);
		}
		if (regToken) {
			owner.removeToken();
		}
		regRacer = regChaser = regToken = regTakedown = false;
		active = visible = false;
		mapNode.setVisible(false);
		effect.setVisible(false);
	}

	public final void remove() {
		// remove undoes the racer count and a running takedown before release; release alone
		// leaves those counts as they are.
		if (regRacer) {
			owner.removeRacer();
		}
		if (regTakedown) {
			owner.endTakedown();
		}
		release();
	}

	public final void start() {
		cruiseSpeed = speed;
		phase = 0;
	}

	public final void setEnabled(boolean on) {
		enabled = on;
	}

	public final boolean isDisabled() {
		return !enabled;
	}

	public final void setVisible(boolean v) {
		visible = v;
	}

	public final boolean isVisible() {
		return active && visible;
	}

	public final void resetState(int phase) {
		this.phase = phase;
		motionState = motionParam = motionTimer = knockTimer = 0;
		hit = braking = jumping = false;
		steerInput = height = vSpeed = turn = 0;
		lap = 0;
		lapArmed = false;
		lapDistance = lapTime = totalTime = mainTime = 0;
		finished = false;
	}

	public final void resetPhysics() {
		speed = lateralSpeed = sideImpulse = height = vSpeed = steerInput = 0;
		braking = jumping = false;
	}

	public final void enableAutoDrive() {
		autoDrive = true;
	}

	public final void update(int dt) {
		if (!active) {
			return;
		}
		visible = true;
		lastDt = dt;
		// step is dt in 16.16 units of 1024 ms, so dt 16 gives 1024, that is 1/64.
		int step = dt << 6;
		Car player = owner.getPlayerCar();

		// motion-state timers
		motionTimer += dt;
		// After 1500 ms the car leaves the crash and its spin yaw is cleared.
		if (motionState == 6 && motionTimer >= CRASH_TIME) {
			motionState = 0;
			turn = 0;
		}
		if (knockTimer > 0) {
			knockTimer -= dt;
		}
		boolean stunned = isStunned();

		// input or AI: target speed and steering (-65536..65536 of full lock)
		int target;
		int steer = 0;
		if (kind != 0 || autoDrive) {
			target = autoDrive ? maxSpeed : drive(player);
		} else {
			target = maxSpeed;
			if (!isInputLocked()) {
				if (braking) {
					target = 0;
				}
				// steerInput ±1024 becomes ±65536, a full lock in 16.16.
				steer = Math.max(-FULL_LOCK, Math.min(FULL_LOCK, steerInput)) << 6;
			}
		}
		// Steering only lasts one frame, so steerLeft and steerRight must be called again before
		// every update.
		steerInput = 0;

		// speed
		if (stunned) {
			target = 0;
		}
		// A knock or a hit stops acceleration only; slowing down still applies.
		if (speed < target && knockTimer <= 0 && !hit) {
			speed = Math.min(target, speed + FixedMath.multiply(acceleration, step));
		} else if (speed > target) {
			int decel = stunned ? BRAKE : braking ? brake : COAST;
			// Example: coasting at dt 16 removes 2.0/64 = 0.03125 speed a frame.
			speed = Math.max(target, speed - FixedMath.multiply(decel, step));
		}
		// Keeps speed in 0..maxSpeed, so a setSpeed above the top speed is cut here.
		speed = Math.max(0, Math.min(speed, maxSpeed));

		// along the track
		int d = FixedMath.multiply(speed, step);
		position = track.wrap((flags & 16) != 0 ? position - d : position + d);
		// lapDistance is not wrapped; it counts distance since markLapStart and feeds getSector
		// and isInSecondHalf.
		lapDistance += d;

		// across the track: impulses, then steering or the AI lane
		lateral += FixedMath.multiply(lateralSpeed + sideImpulse, step);
		int drag = FixedMath.multiply(LATERAL_DRAG, step);
		lateralSpeed = decay(lateralSpeed, drag);
		sideImpulse = decay(sideImpulse, drag);
		if (kind != 0 || autoDrive) {
			int diff = targetLateral - lateral;
			int move = FixedMath.multiply(LANE_RATE, step);
			// The AI snaps onto its lane when it is within one step, which also ends a lane
			// override.
			if (Math.abs(diff) <= move) {
				lateral = targetLateral;
				laneOverride = false;
			} else {
				lateral += diff > 0 ? move : -move;
				// Half lock here only drives the yaw; the lane move itself is the fixed LANE_RATE.
				steer = diff > 0 ? 32768 : -32768;
			}
		} else {
			// rate = 2.5 * handling * clamp(speed / 2.5, 0.25, 1.0). Example: speed 1.25 and
			// handling 1.0 give 1.25 per 1024 ms at full lock.
			int rate = FixedMath.multiply(FixedMath.multiply(STEER_RATE, handling), Math.max(STEER_FLOOR, Math.min(65536, FixedMath.divide(speed, FULL_STEER_SPEED))));
			lateral += FixedMath.multiply(FixedMath.multiply(steer, rate), step);
		}
		// The clamp comes after impulses and steering, so no push takes the car past the road
		// edge.
		lateral = Math.max(-EDGE, Math.min(EDGE, lateral));

		// yaw: steering, or a spin while stunned
		if (stunned) {
			// spin is ±1, set by setState or startTakedown, so a stunned car turns a full circle
			// every 1024 ms.
			turn = FixedMath.normalizeAngle(turn + spin * FixedMath.multiply(SPIN_RATE, step));
		} else {
			// Yaw is opposite to steer: -0.2 rad at full right lock.
			turn = -FixedMath.multiply(steer, MAX_YAW);
		}

		// jump
		if (jumping) {
			// Height moves before gravity is applied, so the first step climbs at the full
			// JUMP_SPEED.
			height += FixedMath.multiply(vSpeed, step);
			vSpeed -= FixedMath.multiply(GRAVITY, step);
			if (height <= 0) {
				height = vSpeed = 0;
				jumping = false;
				if (kind == 0) {
					owner.checkJumpLesson();
				}
			}
		}

		// Lap and main times freeze once the car has finished.
		if (!finished) {
			lapTime += dt;
			mainTime += dt;
		}

		locate();
		mapNode.setVisible(true);
		if (variant == 8 && effect.isActive()) {
			effect.advance(dt);
		}

		// a takedown ends once the car stands still
		if ((motionState == 13 || motionState == 14) && motionParam == 0 && speed == 0) {
			// motionParam 1 marks the takedown as done, so this block runs once.
			motionParam = 1;
			phase = 2;
			stateBits &= ~32;
			if (regTakedown) {
				regTakedown = false;
				owner.endTakedown();
			}
			owner.applyAction(7, 0);
			owner.onTargetDown();
		}
		// rel is taken after this frame's move.
		int rel = getRelativePosition();
		// mode 4 keeps its chaser (GameScreen never drops chasers there), and so does the last chaser: the
		// chase meter then runs out and GameScreen ends the chase as escaped
		if (regChaser && rel < GIVE_UP && owner.getGameMode() != 4 && owner.getChaserCount() > 1) {
			phase = 1;
			regChaser = false;
			owner.removeChaser(this);
		}
		// setDistance sets this again while painting, so isOnScreen is false between an update and
		// the next paint.
		onScreen = false;
		// From here until the car next moves, prevPosition equals position.
		prevPosition = position;
		// a busted car is left behind for good
		if (motionParam != 0 && (motionState == 13 || motionState == 14) && rel < LEAVE) {
			remove();
		}
	}

	// AI target speed and lane of a non-player car
	private final int drive(Car player) {
		int target = cruiseSpeed;
		int rel = getRelativePosition();
		// The chase only runs while the car is behind the player (rel < 0) in phase 0.
		if (behavior == 3 && phase == 0 && player != null && rel < 0) {
			// chase: close in on the player and take its lane when near
			target = Math.min(maxSpeed, player.speed + 65536);
			// Within 3.0 behind the player the chaser takes the player's lane.
			if (rel > -196608) {
				targetLateral = player.lateral;
			}
		}
		if (kind == 3) {
			// a pursued target flees, except in the tutorial lessons on specials
			if ((flags & 32) != 0 && !owner.isSpecialsLesson()) {
				target = Math.min(maxSpeed, cruiseSpeed + 65536);
			}
			int special = owner.getSpecialLateral();
			// Integer.MIN_VALUE means there is no special target.
			if (special != Integer.MIN_VALUE) {
				if (owner.isFirstSpecialLesson() || owner.isSecondSpecialLesson()) {
					targetLateral = special;
				} else if (Math.abs(targetLateral - special) < DODGE) {
					// Example: targetLateral 0.2 and special 0 are closer than 0.6, so the lane
					// moves to 0.6, clamped to ±1.25.
					targetLateral = Math.max(-EDGE, Math.min(EDGE, targetLateral >= special ? special + DODGE : special - DODGE));
					laneOverride = true;
				}
			}
		}
		return target;
	}

	private static int decay(int v, int amount) {
		// Moves v toward zero by amount without crossing it.
		return v > 0 ? Math.max(0, v - amount) : Math.min(0, v + amount);
	}

	// caches segment, unit direction and world point (lateral scaled by 2.0 along the right normal)
	private final void locate() {
		segment = track.segmentAt(position);
		track.sample(position, point, dir, null);
		// The direction is normalized so the lateral offset is in track units.
		FixedMath.normalize(dir);
		dirX = dir[0];
		dirZ = dir[2];
		int offset = lateral << 1;
		worldX = point[0] - FixedMath.multiply(offset, dirZ);
		worldZ = point[2] + FixedMath.multiply(offset, dirX);
		mapNode.setPosition(worldX, worldZ);
	}

	public final void updateCamera() {
		int aim = isStunned() ? 0 : turn;
		// A negative camera speed makes the view follow the yaw at once.
		if (cameraSpeed < 0) {
			yawView = aim;
		} else {
			// The factor is capped at 1.0, so the view never overshoots. Example: speed 4.0 at dt
			// 16 closes 1/16 of the gap per frame.
			yawView += FixedMath.multiply(aim - yawView, Math.min(65536, FixedMath.multiply(cameraSpeed, lastDt << 6)));
		}
	}

	public final void setCameraSpeed(int s) {
		cameraSpeed = s;
	}

	// ---- identity, kind, flags, state bits, setup

	public final int type() {
		return kind;
	}

	public final boolean isPlayer() {
		return kind == 0;
	}

	public final boolean isRacer() {
		return active && (kind == 0 || kind == 3);
	}

	public final boolean isRacing() {
		return isRacer() && !finished;
	}

	public final void setSubType(int t) {
		subType = t;
	}

	public final int getEnemyIndex() {
		if (subType != -1) {
			return subType;
		}
		return kind == 4 ? 8 : 0;
	}

	public final void setModel(int m) {
		variant = m;
	}

	public final void setSkin(int s) {
		// the skin only selects GameScreen's own overlay tables; the car keeps nothing
	}

	// stats (GameState): {acceleration, braking, top speed, weight}, 16.16
	public final void setStats(int[] s) {
		acceleration = s[0];
		brake = s[1];
		maxSpeed = s[2];
		weight = s[3];
		if (isRacer()) {
			cruiseSpeed = maxSpeed - startOffset;
		}
	}

	// 16.16 factor on the steering rate
	public final void setHandling(int h) {
		handling = h;
	}

	public final void setVariant(short v) {
		variant = v;
	}

	public final int variant() {
		return variant;
	}

	public final int getFrame() {
		return kind;
	}

	public final void setFlag(int mask) {
		flags |= mask;
	}

	public final boolean hasAttribute(int mask) {
		return (flags & mask) != 0;
	}

	public final boolean hasState(int mask) {
		return (stateBits & mask) != 0;
	}

	public final void addState(int mask) {
		stateBits |= mask;
	}

	public final void removeState(int mask) {
		stateBits &= ~mask;
	}

	// ends the pursuit: clears the flag GameScreen sets when the player grabs a target
	public final void endPursuit() {
		flags &= ~2097152;
	}

	public final void resetState() {
		stateBits = 0;
	}

	public final void setBehavior(short b) {
		behavior = b;
	}

	public final void setStartOffset(int o) {
		startOffset = o;
		cruiseSpeed = maxSpeed - o;
	}

	public final void setGhost() {
		ghost = true;
	}

	public final short getSpawnIndex() {
		return spawnIndex;
	}

	public final void setSpawnIndex(short i) {
		spawnIndex = i;
	}

	public final int getPhase() {
		return phase;
	}

	public final void setNearCenter(boolean b) {
		nearCenter = b;
	}

	public final boolean hasLaneOverride() {
		return laneOverride;
	}

	// ---- track position and motion

	public final int getPosition() {
		return position;
	}

	public final int getPreviousTrackPosition() {
		return prevPosition;
	}

	public final void setPosition(int trackPos, int lat) {
		position = prevPosition = track.wrap(trackPos);
		lateral = targetLateral = lat;
		locate();
	}

	public final RandomGenerator getTrack() {
		return track;
	}

	public final int segmentIndex() {
		return segment;
	}

	// signed gap from the player, + = ahead
	public final int getRelativePosition() {
		Car player = owner.getPlayerCar();
		// The player itself, or no player at all, counts as gap 0.
		if (player == null || player == this) {
			return 0;
		}
		return wrapDiff(position - player.position);
	}

	public final int distanceBehind() {
		return -getRelativePosition();
	}

	public final int progress() {
		return lap * track.getLength() + position;
	}

	public final int lateral() {
		return lateral;
	}

	public final void setLateral(int v) {
		lateral = targetLateral = v;
		laneOverride = true;
	}

	public final int targetLateral() {
		return targetLateral;
	}

	public final int speed() {
		return speed;
	}

	public final void setSpeed(int s) {
		speed = s;
	}

	public final int maxSpeed() {
		return maxSpeed;
	}

	public final void setMaxSpeed(int s) {
		maxSpeed = cruiseSpeed = s;
	}

	public final int velocity() {
		return (flags & 16) != 0 ? -speed : speed;
	}

	public final int displaySpeed() {
		return speed;
	}

	public final int speedRatio() {
		return FixedMath.divide(speed, maxSpeed);
	}

	public final void steerLeft(int a) {
		steerInput -= a;
	}

	public final void steerRight(int a) {
		steerInput += a;
	}

	public final void resetControls() {
		steerInput = 0;
	}

	public final void setBraking(boolean b) {
		braking = b;
	}

	public final boolean isSlowing() {
		return braking;
	}

	public final void setJumping(boolean b) {
		if (b && enabled && !jumping && height == 0) {
			jumping = true;
			vSpeed = JUMP_SPEED;
		}
	}

	public final boolean isJumping() {
		return jumping;
	}

	public final boolean isAirborne() {
		return height > 0;
	}

	public final boolean isGrounded() {
		return !isAirborne() && !isWrecked();
	}

	public final boolean isInputLocked() {
		return !enabled || autoDrive || isStunned();
	}

	public final int getDirectionX() {
		return dirX;
	}

	public final int getDirectionY() {
		return dirZ;
	}

	public final int direction() {
		return (flags & 16) != 0 ? 1 : 0;
	}

	public final int turn() {
		return turn;
	}

	public final int baseTurn() {
		// no spawn gives a car a fixed yaw
		return 0;
	}

	public final int getYawOffset() {
		return yawView;
	}

	public final int centerX() {
		return worldX;
	}

	public final int centerY() {
		return worldZ;
	}

	public final boolean isFlipped() {
		return lateral > 0;
	}

	public final int gearRatio(int gear) {
		// The long math avoids overflow; the gear count must not be 0. Example: maxSpeed 8.0, gear
		// 0 of 4 gives 2.0.
		return (int) ((long) maxSpeed * (gear + 1) / owner.gameState.getGearCount());
	}

	// ---- laps, checkpoints, times, place

	public final void completeLap() {
		lap++;
	}

	public final int getLap() {
		return lap;
	}

	public final boolean isLapArmed() {
		return lapArmed;
	}

	public final void setLapArmed(boolean b) {
		lapArmed = b;
	}

	public final void markLapStart() {
		lapDistance = 0;
	}

	public final boolean isInSecondHalf() {
		return lapDistance > track.getLength() / 2;
	}

	public final int getSector() {
		// Gives 0..3 while lapDistance < length. Example: length 400.0 and lapDistance 250.0 give
		// sector 2.
		return (int) ((long) lapDistance * 4 / track.getLength());
	}

	public final int checkpoint() {
		return lap;
	}

	public final int getLapTime() {
		return lapTime;
	}

	public final void resetLapTime() {
		lapTime = 0;
	}

	public final int getTotalTime() {
		return totalTime;
	}

	public final void setTotalTime(int t) {
		totalTime = t;
	}

	public final int getMainTime() {
		return mainTime;
	}

	public final int getExtraTime() {
		// nothing adds bonus or penalty time
		return 0;
	}

	public final boolean hasExtraTime() {
		return false;
	}

	public final int getStage() {
		return lap;
	}

	public final void finish() {
		finished = true;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final int getPlace() {
		return place;
	}

	public final void setPlace(int p) {
		place = p;
	}

	// ---- collisions, hits, crash

	public final boolean isCollidable() {
		return active && !ghost && kind != 21;
	}

	public final int distanceTo(Car o) {
		return wrapDiff(o.position - position);
	}

	public final int lateralDistanceTo(Car o) {
		return o.lateral - lateral;
	}

	// footprint length along the track
	public final int length() {
		if ((flags & 1) != 0) {
			int[] box = owner.gameState.getFrameBounds(getFrame());
			return box[3] - box[1];
		}
		// Types 23 and 24 are just under 1.0 long; other plain objects are 0.5.
		return kind == 23 || kind == 24 ? 65535 : 32768;
	}

	public final int weight() {
		return weight;
	}

	public static boolean isOncoming(Car a, Car b) {
		return a.hasAttribute(16) != b.hasAttribute(16);
	}

	public final void setHit(boolean h) {
		hit = h;
	}

	public final void knockBack() {
		knockTimer = KNOCK_TIME;
	}

	// rear car of an overlapping pair: an AI car moves over to pass
	public final void stopBehind(int pos) {
		position = track.wrap(pos);
		if (kind != 0) {
			// a pass already under way keeps its side
			int side = laneOverride ? (targetLateral >= lateral ? PASS : -PASS) : lateral >= 0 == nearCenter ? -PASS : PASS;
			targetLateral = Math.max(-EDGE, Math.min(EDGE, lateral + side));
			laneOverride = true;
		}
	}

	public final void stopAhead(int pos) {
		position = track.wrap(pos);
	}

	public final void addSideImpulse(int v) {
		sideImpulse += v;
	}

	public final void setLateralSpeed(int v) {
		lateralSpeed = v;
	}

	public final void setState(int s, int p) {
		// a running takedown is not interrupted
		if (motionState == 13 || motionState == 14) {
			return;
		}
		// Only entering a crash rolls a spin and notifies; a repeated crash just restarts the
		// timer below.
		if (s == 6 && motionState != 6) {
			spin = owner.gameState.randomInt(0, 1) == 0 ? -1 : 1;
			if (kind == 0) {
				owner.onCrash();
			} else if ((flags & 32) != 0) {
				// the pursued car crashing (into a special) ends the pursuit: tutorial steps 32/34 wait for it;
				// a mode-6 target is taken down instead, and so counted once, when it stands still
				if (owner.getGameMode() == 6) {
					startTakedown(spin > 0 ? 13 : 14);
					return;
				}
				owner.onTargetDown();
			}
		}
		motionState = s;
		motionParam = p;
		motionTimer = 0;
	}

	// takedown: 13 spins left, 14 right, until the car stands still at that side of the road
	public final void startTakedown(int a) {
		motionState = a;
		motionParam = motionTimer = 0;
		spin = a == 13 ? 1 : -1;
		// 13 ends at -1.25 and 14 at +1.25.
		targetLateral = -spin * EDGE;
		// Registered once, however often startTakedown is called.
		if (!regTakedown) {
			regTakedown = true;
			owner.beginTakedown();
		}
	}

	public final boolean isStunned() {
		return motionState == 6 || motionState == 13 || motionState == 14;
	}

	public final boolean isWrecked() {
		return motionState == 6;
	}

	// ---- screen projection (written by GameScreen while painting)

	public final void setX(int x) {
		screenX = x;
	}

	public final int screenX() {
		return screenX;
	}

	public final void setY(int y) {
		screenY = y;
	}

	public final int screenY() {
		return screenY;
	}

	public final void setDistance(int d) {
		depth = d;
		onScreen = true;
	}

	public final int depth() {
		return depth;
	}

	public final void setClipHeight(int h) {
		clipHeight = h;
	}

	public final int clipHeight() {
		return clipHeight;
	}

	public final boolean isOnScreen() {
		// Allows 64 pixels beyond each side of the screen.
		return onScreen && screenX >= -64 && screenX <= owner.gameState.getWidth() + 64;
	}

	// ---- display

	public final Indicator effect() {
		return variant == 8 ? effect : null;
	}

	public final boolean showsWheels() {
		return !isAirborne() && speed > 0;
	}

	public final TrackData mapNode() {
		return mapNode;
	}

	public final boolean firstStatus() {
		return false;
	}

	public final boolean secondStatus() {
		return false;
	}

	// wraps a track distance into (-L/2, L/2]
	private final int wrapDiff(int d) {
		int length = track.getLength();
		if (d > length / 2) {
			// Example with length 100.0: 70 becomes -30 and -50 becomes +50.
			d -= length;
		} else if (d <= -length / 2) {
			d += length;
		}
		return d;
	}
}
