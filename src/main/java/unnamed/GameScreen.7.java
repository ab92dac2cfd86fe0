package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen {
   /**
    * Scratch arrays are static, so every GameScreen instance shares them.
    */
   private static final int[] rectBuffer = new int[4];
   private static final int[] clipBuffer = new int[4];
   private static final int[] pointBuffer = new int[2];
   private static Clock carPool;
   private static short[] scaleTable;
   private static short[] dstOffsets;
   private static short[] frameTableC;
   private static short[] frameTable;
   private static int sharedCounter;
   private static final short[] zoneFrames = {242, 235, 228, 221, 277, 249, 256, 263, 270};
   private static final short[] tierFrames = {122, 121, 120, 119, 118, 117, 116, 115};
   /**
    * Three rows of six packed 0xRRGGBB colours each.
    */
   private static final int[][] gradientColors = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
           {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
           {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
   private int drawIndex;
   private int[] spanBuffer;       // colour runs, three ints per run; slot 1 of each run holds its first row
   private int engineLoad;
   private int brakeForce;
   private int colorPrimary;
   private int bonusValue;
   private int cursor;
   private int[] lineBuffer;
   private int[] rowOffsets;
   private Image background;
   private int moveTimer = 0;
   private int[] cachedOffsets = null;
   private int zoneNear;
   private int zoneMid;
   private int zoneFar;
   private int zoneFarthest;
   private int frameCounter = 0;
   private Effect buttonLabelA;
   private Effect airborneFlag;
   private Effect brakeLightFlag;
   private int currentState;
   private boolean autoDrive;
   private Sprite currentTarget;
   private Sprite currentEntry;
   private Sprite activeTarget;
   private int pendingAction;
   private int remainder;
   private int level;
   private boolean levelDone;
   private int mode;
   private byte gearState;
   private Chunk chunkMain;
   private int scoreValue;
   private Sprite playerCar;
   private Sprite[] drawOrderA;
   private int gravity;
   private int delayCounter;
   private int timerValue;
   private Table randomSource;
   private int bias = 0;
   private int actionCount;
   private int bombLimit;
   private int scrollStep;
   private boolean ended;
   private int delay;
   private TextBuffer cachedText;

   /**
    * Odd steps call trigger(117) and mostly advance level. Even steps only arm a delay, in
    * milliseconds judging by the 2000 and 5000 values. currentState is recorded even for values
    * with no case.
    */
   private final void runStep(int current) {
      Screen input = this.input;
      switch(current) {
      case 1:
         this.level = 1;
         input.trigger(117);
         this.gravity = 6553600;
         break;
      case 2:
         this.delay = 2000;
         break;
      case 3:
         input.trigger(117);
         ++this.level;
         break;
      case 4:
         this.delay = 2000;
         break;
      case 5:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         break;
      case 6:
         this.delay = 2000;
         break;
      case 7:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         Sprite car = this.playerCar;
         int cx = car.getPosition();
         Table table = car.getTrack();
         int p = 3;
         // Positions are 16.16 fixed point, so 655360 is 10.0 ahead of the car.
         int y = table.wrap(cx + 655360);

         // The loop runs three times, spawning at +10.0, +8.0 and +6.0, each with dy of about -0.8
         // (52428).
         for(int dy = -52428; --p >= 0; y -= 131072) {
            this.spawnSprite(7, -1, y, dy);
         }

         // The draw order is rebuilt after spawning so the new sprites are walked by fillSpans.
         this.updateDrawOrder();
         break;
      case 8:
         this.delay = 2000;
         break;
      case 9:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         break;
      case 10:
         this.delay = 2000;
         break;
      case 11:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         this.autoDrive = false;
         this.gravity = 6553600;
         this.delayCounter = 1000;
         break;
      case 12:
         this.delay = 2000;
         break;
      case 13:
         input.trigger(117);
         ++this.level;
         this.remainder = 786432;
         break;
      case 14:
         this.delay = 2000;
         car = this.playerCar;
         cx = car.getPosition();
         this.currentTarget = this.findTarget(car.getTrack().wrap(cx + 655360));
         break;
      case 15:
         input.trigger(117);
         ++this.level;
         break;
      case 16:
         this.delay = 4000;
         break;
      case 17:
         input.trigger(117);
         ++this.level;
         this.delay = 5000;
         break;
      case 18:
         this.delay = 2000;
         break;
      case 19:
         input.trigger(117);
         ++this.level;
         this.delay = 5000;
         break;
      case 20:
         this.delay = 2000;
         break;
      case 21:
         input.trigger(117);
         ++this.level;
         car = this.playerCar;
         cx = car.getPosition();
         table = car.getTrack();
         y = table.wrap(cx + 655360);
         this.addTrackObject(y, 23, false);
         // This lies 10.0 beyond the placed object, so 20.0 ahead of the car.
         this.pendingAction = table.wrap(y + 655360);
         break;
      case 22:
         this.delay = 2000;
         break;
      case 23:
         input.trigger(117);
         break;
      case 24:
         input.trigger(117);
         this.level = 1;
         this.delay = 5000;
         this.gravity = 0;
         car = this.playerCar;
         cx = car.getPosition();
         // The search starts 40.0 ahead (2621440).
         this.currentEntry = this.findEntry(car.getTrack().wrap(cx + 2621440));
         this.activeTarget = null;
         break;
      case 25:
         this.delay = 2000;
         break;
      case 26:
         input.trigger(117);
         ++this.level;
         break;
      case 27:
         this.delay = 2000;
         break;
      case 28:
         input.trigger(117);
         ++this.level;
         break;
      case 29:
         this.delay = 2000;
         break;
      case 30:
         input.trigger(117);
         ++this.level;
         break;
      case 31:
         this.delay = 2000;
         break;
      case 32:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         break;
      case 33:
         this.delay = 2000;
         this.activeTarget = null;
         break;
      case 34:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         break;
      case 35:
         this.delay = 2000;
         this.activeTarget = null;
         break;
      case 36:
         input.trigger(117);
         ++this.level;
         this.ended = false;
         break;
      case 37:
         this.delay = 2000;
         break;
      case 38:
         input.trigger(117);
         this.delay = 5000;
      }

      this.currentState = current;
   }

   /**
    * In mode 7 an odd step and the delay step after it share one frame. Steps 23 and 38 have no
    * delay partner. Unmatched values return -1.
    */
   private final int getStepFrame() {
      if (this.mode == 7) {
         switch(this.currentState) {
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
         switch(this.mode) {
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
    * Each tier sets one more low bit: tier 1 gives 1, tier 2 gives 3, tier 3 gives 7. No tier (-1)
    * gives 0.
    */
   private byte gearFromTarget() {
      int gear = 0;
      switch(this.computeTier()) {
      case 1:
         gear = 1;
         break;
      case 2:
         gear = 3;
         break;
      case 3:
         gear = 7;
      }

      return (byte)gear;
   }

   /**
    * Flag 5 blocks advancing even when flag 4 is also set. In strict mode, mode 6 needs the top
    * tier.
    */
   private boolean canAdvance() {
      if (this.platform.hasFlag(5)) {
         return false;
      } else if (this.platform.hasFlag(4)) {
         return true;
      } else if (this.computeTier() != -1) {
         return this.platform.isStrictMode() && this.mode == 6 && this.computeTier() < 3 ? false : true;
      } else {
         return false;
      }
   }

   /**
    * Returns 1..3, higher being better, or -1 when bias is out of range or the mode has no rule
    * (mode 7).
    */
   private byte computeTier() {
      int currentMode = this.mode;
      int state = this.playerCar.getPlace();
      byte levelId = this.platform.currentLevel();
      boolean special = this.platform.isSpecialLevel(levelId);
      byte tier = -1;
      // Special levels need bias above -100.0 unless in mode 6. Other levels need it below 100.0.
      if (special && (this.bias > -6553600 || currentMode == 6) || !special && this.bias < 6553600) {
         switch(currentMode) {
         case 0:
         case 1:
         case 2:
            // Place 0 is first and earns tier 3. Places beyond 2 earn nothing.
            tier = (byte)(state == 0 ? 3 : (state == 1 ? 2 : (state == 2 ? 1 : tier)));
            break;
         case 3:
            state = this.totalWeight();
            int[] data;
            // The >> 16 keeps only the whole part of each 16.16 threshold.
            int low = (data = this.platform.getThresholds(this.platform.currentLevel()))[0] >> 16;
            int mid = data[1] >> 16;
            int high = data[2] >> 16;
            tier = (byte)(state >= high ? 3 : (state >= mid ? 2 : (state >= low ? 1 : tier)));
            break;
         case 4:
         case 5:
            // Time is truncated to whole thousands and lower is better. For example, 12345 becomes
            // 12000, which reaches tier 3 against a high threshold of 12.0.
            state = this.getRemaining() / 1000 * 1000;
            low = (data = this.platform.getThresholds(this.platform.currentLevel()))[0] >> 16;
            mid = data[1] >> 16;
            high = data[2] >> 16;
            tier = (byte)(state <= high * 1000 ? 3 : (state <= mid * 1000 ? 2 : (state <= low * 1000 ? 1 : tier)));
            break;
         case 6:
            low = (data = this.platform.getThresholds(this.platform.currentLevel()))[0] >> 16;
            mid = data[1] >> 16;
            high = data[2] >> 16;
            tier = (byte)(this.bombLimit >= high ? 3 : (this.bombLimit >= mid ? 2 : (this.bombLimit >= low ? 1 : tier)));
         }
      }

      return tier;
   }

   public final void startBrake() {
      this.applyAction(3, 0);
   }

   /**
    * break scoring skips the hit scoring below. Only action 6, and action 4 while the car is not
    * disabled, fall through to it.
    */
   public final void applyAction(int action, int param) {
      int points = 0;
      int boost = 0;
      int messageId = 0;
      boolean byHit = false;
      scoring: {
         switch(action) {
         case 1:
            if (this.platform.isPenaltyActive()) {
               boost = 0;
               points -= 10;
               messageId = 424;
               break scoring;
            }
            // Boosts are 16.16 speed gains: 10.0 here, 5.0 for action 2, 20.0 for 3, 50.0 for 5.
            boost = 655360;
            points += 10;
            messageId = 424;
            break scoring;
         case 2: {
            int bonus = this.platform.getBonusPoints(param);
            if (this.platform.isPenaltyActive()) {
               boost = 0;
               points = 0 - bonus;
               messageId = 443;
            } else {
               boost = 327680;
               points = bonus;
               messageId = 444;
            }

            ++this.actionCount;
            this.platform.recordEvent(8388608, 1);
            break scoring;
         }
         case 3:
            if (!this.platform.isPenaltyActive()) {
               boost = 1310720;
               points += 50;
               messageId = 428;
               break scoring;
            }
            boost = 0;
            points -= 50;
            messageId = 446;
            break scoring;
         case 4:
            if (!this.playerCar.isDisabled()) {
               if (this.platform.isPenaltyActive()) {
                  // Under penalty this -20 survives, because the hit scoring below only runs
                  // without penalty.
                  points -= 20;
                  boost = 0;
                  messageId = 446;
               }

               this.platform.recordEvent(4, 1);
               break;
            }
            break scoring;
         case 5:
            if (!this.platform.isPenaltyActive()) {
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
         case 7:
            if (this.platform.isPenaltyActive()) {
               points = 0;
               // Under penalty action 7 gives a full 100.0 boost but no points.
               boost = 0 + 6553600;
               messageId = 421;
            }

            this.platform.recordEvent(1024, 1);
            break scoring;
         default:
            break scoring;
         }

         // actions 4 and 6 score by the kind of hit given in param
         if (!this.platform.isPenaltyActive()) {
            switch(param) {
            case 0:
            case 1:
            case 2:
            case 6:
               points += 20;
               break;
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
         if (this.platform.hasBoost()) {
            // The boost is scaled by a tuning factor that defaults to 1.5 (98304).
            boost = FixedMath.mul(boost, Tuning.value(1, 2, 98304));
         }

         if (!this.isInputAllowed()) {
            boost = 0;
         }

         // remainder drops by the whole boost even when the cap below clips the speed.
         int speed = this.gravity + boost;
         this.remainder -= boost;
         if (speed > 6553600) {
            speed = 6553600;
         }

         // delayCounter is reset only when the speed actually changes, so a boost at the 100.0 cap
         // leaves it running.
         if (speed != this.gravity) {
            this.delayCounter = 1000;
            this.gravity = speed;
         }

         // A message is shown directly only for point-free boosts. Scored actions report through
         // cachedText instead.
         if (points == 0) {
            this.showMessageFor(messageId, true, false);
         }
      }

      if (points != 0) {
         // With scrollStep 2, hit points are added without building the text.
         if (this.scrollStep == 2 && byHit) {
            this.addDistance(points);
            return;
         }

         this.addDistance(points);
         if (messageId != 0) {
            this.cachedText = new TextBuffer("\\0");
            this.cachedText = this.cachedText.append(this.texts.getText(messageId));
         }
      }
   }

   /**
    * In mode 2 the first stage counts main time only. A later stage counts extra time only if
    * there is some; otherwise it falls through to the sum.
    */
   private final int getRemaining() {
      Sprite car = this.playerCar;
      int time;
      switch(this.mode) {
      case 2:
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

   private void drawSpan(Graphics g, Image image, int index,
                         int y, int screenX, int left, int wrapLen,
                         int offset, int[] baseOffsets) {
      // screenX is wrapped once, so offset plus screenX must stay below twice wrapLen.
      if ((screenX += offset) > wrapLen) {
         screenX -= wrapLen;
      }

      int spanX = left + baseOffsets[index];
      short srcX = 0;
      ++this.brakeForce;
      int previousColor = this.cursor;
      int color;
      int drawX;
      short width;
      // odd stripes are taken from the mirrored image row
      if ((screenX >> 16 & 1) == 0) {
         color = this.bonusValue;
         drawX = spanX - dstOffsets[index];
         width = scaleTable[index];
      } else {
         // Rows run 0..63, and the mirror of row i is row 63 - i.
         int mirrored = 63 - index;
         color = this.colorPrimary;
         drawX = spanX - frameTable[index];
         srcX = scaleTable[mirrored];
         width = frameTableC[index];
         index = mirrored;
      }

      if (width > 0) {
         // Anchor 20 is TOP | LEFT. Each call draws a single image row.
         g.drawRegion(image, srcX, index, width, 1, 0, drawX, y, 20);
      }

      int[] spans;
      // A -1 in slot 1 means no run has started yet; this row opens the first run.
      if ((spans = this.spanBuffer)[1] == -1) {
         spans[1] = y;
      } else if (color != previousColor) {
         // Closing run n writes its colour and call count, then the start row of run n + 1 into
         // slot 1 of the next triple. The buffer therefore needs engineLoad * 3 + 5 ints.
         int base = this.engineLoad * 3;
         spans[base] = previousColor;
         spans[base + 2] = this.brakeForce;
         spans[base + 1 + 3] = y;
         this.brakeForce = 0;
         ++this.engineLoad;
      }

      this.cursor = color;
   }

   /**
    * Walks drawOrderA backwards in a circle from moveTimer. It places sprites whose distance ahead
    * of xMax lies in (kpStart, kpEnd]. It stops at the first sprite outside that range, or after
    * one full lap. moveTimer keeps the stop point so the next row resumes there.
    */
   private void fillSpans(int index, int y, int screenX, int kpStart, int kpEnd, int depth, int xMax, int[] baseOffsets) {
      int start = this.moveTimer;
      int slot = start;
      Sprite[] sprites = this.drawOrderA;
      // scaleTable[index] << 15 is half the table value in 16.16.
      int scale = scaleTable[index] << 15;
      int baseOffset = baseOffsets[index];
      int distance;
      if ((distance = this.wrapDiff(xMax, sprites[start].getPosition())) < this.cachedOffsets[0]) {
         while(distance > kpStart && distance <= kpEnd) {
            Sprite sprite;
            if ((sprite = sprites[slot]).isVisible()) {
               int spriteX = sprite.getOffset();
               spriteX = FixedMath.mul(spriteX, scale);
               // For example, offset 1.0 with table value 100 gives scale 50.0, then 40.0 after
               // the 0.8 factor, then 40 pixels after >> 16.
               spriteX = FixedMath.mul(spriteX, 52428) >> 16;
               spriteX += screenX;
               spriteX += baseOffset;
               sprite.setX(spriteX);
               sprite.setY(y);
               sprite.setDistance(distance);
               sprite.setDepth(depth);
            }

            if (--slot < 0) {
               slot += sprites.length;
            }

            if (start == slot) {
               break;
            }

            distance = this.wrapDiff(xMax, sprites[slot].getPosition());
         }
      }

      this.moveTimer = slot;
   }

   /**
    * Returns zones 0..8 symmetric about 4. This needs zoneNear <= zoneMid <= zoneFar <=
    * zoneFarthest. Both -zoneNear and +zoneNear fall in zone 4.
    */
   private int zoneOf(int offset) {
      return offset < -this.zoneFarthest ? 0 : (offset < -this.zoneFar ? 1 : (offset < -this.zoneMid ? 2 : (offset < -this.zoneNear ? 3 : (offset <= this.zoneNear ? 4 : (offset <= this.zoneMid ? 5 : (offset <= this.zoneFar ? 6 : (offset <= this.zoneFarthest ? 7 : 8)))))));
   }

   /**
    * Returns 0..7; larger values give lower tiers.
    */
   private static int distanceTier(int value) {
      return value > 394723 ? 0 : (value > 274006 ? 1 : (value > 202309 ? 2 : (value > 153288 ? 3 : (value > 116523 ? 4 : (value > 86966 ? 5 : (value > 61800 ? 6 : 7))))));
   }

   // blends toward the next segment's offset over the last 5.0 units of the current one
   private int findTrackOffset() {
      Table table = this.randomSource;
      int car = this.playerCar.getPosition();
      int segment = table.segmentAt(car);
      int[] offsets = this.rowOffsets;
      int next = segment + 1;
      // The last segment ends at the track length.
      int toEnd = next == table.segmentCount() ? table.getLength() : table.segmentStart(next);
      toEnd -= car;
      if (toEnd <= 327680) {
         // The last segment blends toward offsets[0] because the track loops. With 2.5 left, the
         // factor is 0.5, halfway between the two offsets.
         int delta = segment == table.segmentCount() - 1 ? offsets[0] - offsets[segment] : offsets[next] - offsets[segment];
         return offsets[segment] + FixedMath.mul(delta, FixedMath.div(327680 - toEnd, 327680));
      } else {
         return offsets[segment];
      }
   }

   /**
    * Forward distance from a to b on the looped track. It stays in [0, length) when both inputs
    * do.
    */
   private int wrapDiff(int a, int b) {
      int diff = b - a;
      if (diff < 0) {
         diff += this.randomSource.getLength();
      }

      return diff;
   }

   private void markUnsafe() {
      // levelDone makes this fire at most once. It is skipped in mode 7, in completed modes, and
      // in strict mode 6.
      if (this.mode != 7 && !this.platform.isModeCompleted(this.mode) && !this.levelDone && (this.mode != 6 || !this.platform.isStrictMode())) {
         this.levelDone = true;
         this.input.trigger(117);
      }
   }

   static {
      carPool = new Clock();
   }
}
