package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that builds HUD texts by numeric code, reports which actions are enabled and paints
 * the map overlay.
 */
final class GameScreen extends BaseScreen {
   private static final int[] scratchA = new int[4];
   private static final int[] scratchB = new int[4];
   private static final int[] scratchC = new int[2];
   private static int frameCounter2;
   private static short[] scaleTable;
   private static int tickCounter;
   /**
    * keyRight and holdKeys are parallel arrays of nine entries, and each holdKeys value sits 2
    * above its keyRight partner.
    */
   private static final short[] keyRight = new short[]{237, 230, 223, 216, 272, 244, 251, 258, 265};
   private static final short[] holdKeys = new short[]{239, 232, 225, 218, 274, 246, 253, 260, 267};
   /**
    * Three rows of six packed colour values.
    */
   private static final int[][] paletteTable = new int[][]{{7708660, 7052529, 6133742, 5870828, 5738467, 5474519}, {7183592, 6723040, 6656224, 5867226, 4815573, 3828937}, {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
   private int currentSpeed;
   private Image backgroundImage;
   private int engineLoad;
   private int brakeForce;
   private int[] blockCoeffsB;
   private int currentGear;
   private int comboCount = 0;
   private int moveTimer = 0;
   private Effect cameraTarget;
   private short[] levelTable;
   private int accumulatedDistance;
   private int bestLapTime;
   private boolean finished = false;
   private int bonusCount = 0;
   private Effect layerBack;
   private Effect dialogLabel;
   private short maxLaps;
   private short maxPosition;
   private int currentState;
   private Sprite currentEntry;
   private Sprite activeTarget;
   private int resultCode;
   private int level;
   private int tabIndex;
   private int mode;
   private byte next2;
   private Chunk chunkMain;
   private HudState hud;
   private boolean dirty;
   private int[] angleBuffer;
   private int bonusTimer2;
   private int bottomLimit;
   private Sprite playerCar;
   private Sprite[] carSlots;
   private int holdCount;
   private int pause;
   private int[] rowBuffer;
   private int[] colOrder;
   private byte[] bytesMain;
   private Effect effectB;
   private Effect bottomBar;
   private int extraLivesA;
   private int extraLivesB;
   private int bombTimer;
   private int bombLimit;
   private final TextBuffer eventQueue2 = new TextBuffer(32);
   private final TextBuffer messageBuffer = new TextBuffer(32);
   private int menuIndex;
   private int kindCode;
   private int dialogLength;
   private int dialogCount;
   private TextBuffer cachedText;
   private boolean demoMode;
   private static final TextBuffer emptyText = new TextBuffer("XXX");
   private TextBuffer headerText;
   private TextBuffer footerText;
   private int dismissTimer;
   private boolean finished2;

   /**
    * Builds the text shown for a display code. Most codes write into a scratch buffer and return
    * it. Some return a stored buffer or text itself (messageBuffer, eventQueue2, cachedText,
    * headerText, footerText, environment texts), so a caller changing the result changes that
    * shared object.
    */
   public final TextBuffer advanceTicks(int code) {
      Environment env = this.environment;
      TextBuffer out = env.scratchBuffer();
      if(code == 141) {
         env.appendNumber(this.playerCar.totalDistance() >> 12);
         out.append(" ");
         if(EventQueue.isMetric()) {
            env.appendText(this.environment.text(410));
         } else {
            env.appendText(this.environment.text(411));
         }
      } else {
         if(code == 143) {
            // status line for the current mode
            TextBuffer line = out;
            int[] stats = this.platform.statsFor(this.platform.currentId());
            switch(this.mode) {
               case 0: {
                  TextBuffer value = env.scratchBuffer();
                  line = env.scratchBuffer();
                  line.append(env.text(368));
                  line.append(" ");
                  this.platform.formatValue(this.getRemaining(), 0, value);
                  line.append(value);
                  line.append(" ");
                  line.append(this.primaryLabel());
                  line.append(" ");
                  line.append(env.text(416));
                  break;
               }
               case 1:
               case 2: {
                  TextBuffer value = env.scratchBuffer();
                  line = env.scratchBuffer();
                  line.append(env.text(368));
                  line.append(" ");
                  this.platform.formatValue(this.getRemaining(), 0, value);
                  line.append(value);
                  line.append(" ");
                  line.append(this.primaryLabel());
                  line.append(" ");
                  line.append(this.secondaryLabel());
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
                  TextBuffer value = env.scratchBuffer();
                  int speed = EventQueue.convertSpeed(this.currentSpeed());
                  this.platform.formatAmount(speed, false, value);
                  line.append(value);
                  break;
               }
               case 4:
               case 5: {
                  TextBuffer value = env.scratchBuffer();
                  line = env.scratchBuffer();
                  line.append(env.text(368));
                  line.append(" ");
                  this.platform.formatValue(this.getRemaining(), 0, value);
                  line.append(value);
                  break;
               }
               case 6: {
                  TextBuffer value = env.scratchBuffer();
                  line = env.scratchBuffer();
                  line.append(env.text(368));
                  line.append(" ");
                  this.platform.formatValue(this.bombTimer, 0, value);
                  line.append(value);
                  line.append(" ");
                  line.append(env.text(362));
                  line.append(" ");
                  line.append(this.bombLimit);
                  line.append(" ");
                  break;
               }
               case 7:
                  if(this.level > 0) {
                     // Every obtain here is matched by the release after formatting. Returning
                     // between the two would leave the pool unbalanced.
                     int[] args = Pool.instance().obtain(2);
                     args[0] = this.level;
                     // The second format argument is 7 once the state is past 23, and 10 before
                     // that.
                     args[1] = this.currentState > 23 ? 7 : 10;
                     env.formatInto(line, env.text(418), args);
                     Pool.instance().release();
                  } else {
                     // With no level above 0 the line stays empty.
                     line.append("");
                  }
                  return line;
               default:
                  break;
            }
            return line;
         }
         if(code == 208) {
            switch(this.mode) {
               case 0:
                  // The progress ratio is 16.16 fixed point, and multiplying by 6553600 (100.0)
                  // then shifting by 16 gives a whole percent. Half the route length gives 32768,
                  // which becomes 50. A completed car is forced to 65536, which is 100%. A missing
                  // car shows 0%.
                  out.append(FixedMath.mul(this.playerCar == null ? 0 : (this.playerCar.isComplete() ? 65536 : FixedMath.div(this.playerCar.progress(), this.playerCar.route().length())), 6553600) >> 16);
                  out.append("%");
                  return out;
               default:
                  return out.append("");
            }
         }
         if(code == 194) {
            // computeTier is called a second time for the value, so both calls must give the same
            // result within one frame.
            if(this.computeTier() != -1) {
               out = this.platform.appendTier(this.computeTier(), out);
            }
            return out;
         }
         // Code 144 skips every branch below and gets only the number 0 appended at the end.
         if(code != 144) {
            if(code == 146) {
               switch(this.kindCode) {
                  case 3:
                  case 4:
                     return this.cachedText;
                  default:
                     return out;
               }
            }
            if(code == 145) {
               return this.environment.text(396).format(this.menuIndex);
            }
            if(code == 147) {
               return this.messageBuffer;
            }
            if(code == 209) {
               return this.eventQueue2;
            }
            if(code == 197) {
               // The && binds before the ||. Outside mode 7 the extra lives show only when the
               // platform allows them. In mode 7 they show only once the state is past 23. A count
               // of 0 also gives an empty text.
               if(this.mode != 7 && this.platform.showsExtras() || this.mode == 7 && this.currentState > 23) {
                  if(this.extraLivesB > 0) {
                     out.append("x");
                     out.append(this.extraLivesB);
                  } else {
                     out.append("");
                  }
               } else {
                  out.append("");
               }
               return out;
            }
            if(code == 198) {
               if(this.mode != 7 && this.platform.showsExtras() || this.mode == 7 && this.currentState > 23) {
                  if(this.extraLivesA > 0) {
                     out.append("x");
                     out.append(this.extraLivesA);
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
               this.platform.formatValue(this.getRemaining(), 2, out);
               return out;
            }
            if(code == 182) {
               return out.append(this.environment.text(367));
            }
            if(code == 189) {
               // Only tiers 1 to 3 have their own text. Any other value, including -1 for no tier,
               // falls back to text 6.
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
               switch(this.mode) {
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
               switch(this.mode) {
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
                     TextBuffer value = this.environment.scratchBuffer();
                     int speed = EventQueue.convertSpeed(this.currentSpeed());
                     this.platform.formatAmount(speed, false, value);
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
               switch(this.mode) {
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
               switch(this.mode) {
                  case 1:
                  case 2:
                     this.platform.formatValue(this.holdCount, 2, out);
                     break;
                  default:
                     out.append("");
                     break;
               }
               return out;
            }
            if(code == 185) {
               if(this.platform.hideDetails()) {
                  return out;
               }
               switch(this.mode) {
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
               if(this.platform.hideDetails()) {
                  return out;
               }
               switch(this.mode) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     this.platform.formatCount(this.dialogCount, out);
                     break;
                  default:
                     break;
               }
               return out;
            }
            if(code == 186) {
               if(this.platform.hideDetails()) {
                  return out;
               }
               switch(this.mode) {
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
               if(this.platform.hideDetails()) {
                  return out;
               }
               switch(this.mode) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     this.platform.formatCount(this.dialogLength, out);
                     break;
                  default:
                     break;
               }
               return out;
            }
            if(code == 187) {
               if(this.demoMode) {
                  return out.append("");
               }
               switch(this.mode) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 5:
                     // Modes 0 to 3 and 5 check both bounds against the platform ceiling and
                     // floor, while modes 4 and 6 check only the minimum. A passing check leaves
                     // the text empty.
                     if(EventQueue.minimumFor(this.platform.currentId()) > this.platform.ceiling) {
                        return out.append(this.environment.text(371));
                     }
                     if(EventQueue.maximumFor(this.platform.currentId()) < this.platform.floor) {
                        return out.append(this.environment.text(371));
                     }
                     break;
                  case 4:
                  case 6:
                     if(EventQueue.minimumFor(this.platform.currentId()) > this.platform.ceiling) {
                        return out.append(this.environment.text(371));
                     }
                     break;
                  default:
                     break;
               }
               return out.append("");
            }
            if(code == 199) {
               if(this.platform.isChallenge()) {
                  // In a challenge only canAdvance decides the text. Otherwise having no tier (-1)
                  // selects text 365.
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
            // Codes 16 to 21 come in pairs for the first three leaderboard entries: a rank and
            // name line, then a score. A name line stays empty when the board has fewer entries.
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
                  // The player's own rank and score lines are filled only when ownRank is above 2.
                  if(GameUtil.ownRank() > 2) {
                     out.append(GameUtil.ownRank() + ". " + EventQueue.ownName());
                  }
                  return out;
               case 23:
                  if(GameUtil.ownRank() > 2) {
                     out.append(GameUtil.formatScore(this.getRemaining()));
                  }
                  return out;
               case 24:
                  return this.footerText;
               case 25:
                  return this.headerText;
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
                  return this.environment.appendInfo(out);
               case 107:
                  return EventQueue.appendValue(this.displayValue, out);
               case 126: {
                  int position;
                  // Position is counted from 0. The first three places use their own texts, and
                  // later places print position + 1, so 3 shows as 4.
                  switch(position = this.playerCar.position()) {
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
                  if(this.platform.hasBonusMode()) {
                     this.platform.formatCount(this.dialogLength, out);
                  }
                  break;
               case 132:
                  this.environment.appendNumber(0);
                  break;
               case 133:
                  this.platform.formatPlace(this.holdCount, out);
                  break;
               case 136:
               case 150:
                  if(this.currentState != 0) {
                     this.environment.appendTextId(this.getStepFrame());
                  }
                  break;
               case 137:
               case 149:
                  if(this.currentState != 0) {
                     this.environment.appendTextId(248);
                  }
                  break;
               case 140:
                  EventQueue.appendGear(this.gearFromTarget(), out);
                  break;
               case 148:
                  if(this.mode == 7) {
                     return this.environment.text(405);
                  }
                  return this.environment.text(215);
               case 152:
                  if(this.input.state == 119) {
                     return this.environment.text(this.tabIndex);
                  }
                  if(this.input.state == 117) {
                     this.environment.appendTextId(this.getStepFrame());
                     break;
                  }
                  if(this.input.state == 125) {
                     int textId = -1;
                     // This inner switch can only see state 125. Text 219 is used only when
                     // details are shown and the platform is not remote, otherwise 220.
                     switch(this.input.state) {
                        case 125:
                           if(!this.platform.hideDetails() && !this.platform.isRemote()) {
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
                  switch(this.input.state) {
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
                  if(this.input.state != 119) {
                     if(this.input.state == 117) {
                        this.environment.appendTextId(248);
                        break;
                     }
                     switch(this.input.state) {
                        case 110:
                        case 111:
                        case 112:
                           return out;
                        case 125:
                           return env.text(215);
                        default:
                           // Any state not listed returns the shared static placeholder buffer
                           // rather than out.
                           return emptyText;
                     }
                  }
                  break;
               default:
                  return this.platform.resolveText(code, out);
            }
            return out;
         }
         env.appendNumber(0);
      }
      return out;
   }

   /**
    * Bonus status is set whenever the platform has a bonus mode. The two player car flags are
    * skipped on a remote platform.
    */
   private void applyStatusFlags() {
      if(this.platform.hasBonusMode()) {
         this.platform.setStatus(1048576, this.platform.bonusState());
      }

      if(!this.platform.isRemote()) {
         this.platform.setStatus(128, this.playerCar.firstStatus());
         this.platform.setStatus(262144, this.playerCar.secondStatus());
      }

   }

   private void setModal(boolean modal) {
      // Every call restarts the 600-tick blink used by action 22, whether the flag is set or
      // cleared.
      this.dismissTimer = 600;
      this.finished2 = modal;
   }

   /**
    * Returns -1 when the action is disabled and 0 when it is enabled. Codes not listed are always
    * enabled.
    */
   public final int checkActionEnabled(int what) {
      int state = this.input.state;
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
         // Action 21 is enabled only in input states 100, 102 and 118.
         if(state != 102 && state != 100 && state != 118) {
            return -1;
         }
         break;
      case 22: {
         // blinks while the dismiss timer runs
         int visible;
         if(this.dismissTimer > 0) {
            // Odd hundreds of the timer hide the element and even hundreds show it. For example,
            // 150 gives 1 (hidden) and 250 gives 2 (shown). From the 600 set by setModal, it
            // blinks through three hidden phases before the timer runs out.
            if(this.dismissTimer / 100 % 2 != 0) {
               visible = 0;
            } else {
               visible = 1;
            }
         } else {
            int current = this.input.state;
            // Once the timer has run out, the element is hidden while the current input state has
            // an action and input is enabled.
            if(this.input.actionFor(current) != -1 && this.input.isEnabled()) {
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
         if(this.mode == 7) {
            return -1;
         }
         break;
      case 26:
         // Action 26 needs both a mode other than 7 and a platform bonus mode.
         if(this.mode != 7 && this.platform.hasBonusMode()) {
            break;
         }
         return -1;
      default:
         break;
      }

      return 0;
   }

   /**
    * x0 and y0 are the top-left corner and dx and dy the opposite corner, so the size is their
    * difference.
    */
   public final void paintOverlay(Graphics g, int what, int x0, int y0, int dx, int dy) {
      switch(what) {
      case 2: {
         int height = dy - y0;
         int width = dx - x0;
         int top = y0;
         int left = x0;
         // When dirty, the prepared bar is painted only once it is ready. Until then it is loaded
         // and nothing is drawn this frame.
         if(this.dirty) {
            if(this.bottomBar.isReady()) {
               this.bottomBar.paint(g, left - 6, top - 6);
            } else {
               this.bottomBar.load(338, 4);
            }
         } else {
            Gfx.drawImage(g, 337, 0, left - 6, top - 6);
         }

         // map zoom shrinks with speed, fixed above a threshold
         int speed;
         int scale;
         // Scale is in 16.16 fixed point and falls linearly from 98304 (1.5) at speed 0 to 52428
         // (0.8) at 491520 (7.5). 8738 is about 2/15 and -45876 is about -0.7, so at 7.5 the
         // formula gives 1.5 - 1.0 * 0.7 = 0.8. The two branches meet there, and the zoom does not
         // jump at the threshold.
         if((speed = this.playerCar.speed()) < 491520) {
            scale = 98304 + FixedMath.mul(FixedMath.mul(speed, 8738), -45876);
         } else {
            scale = 52428;
         }

         int dirX = this.playerCar.direction().dx();
         int dirY = this.playerCar.direction().dy();
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         this.hud.reset();
         // Moves the origin to the centre of the box in 16.16 units: half the width and height are
         // shifted left by 16 like the corner.
         this.hud.translate((left << 16) + (width >> 1 << 16), (top << 16) + (height >> 1 << 16));
         this.hud.rotate(this.bottomLimit);
         this.hud.translate(FixedMath.mul(dirX, scale), FixedMath.mul(dirY, scale));
         // A negative scale on both axes flips the map through the centre as well as zooming it.
         // The sign must stay in step with the rotation and direction offset above.
         this.hud.scale(-scale, -scale);
         this.chunkMain.setTransform(this.hud);
         // The caller's clip is saved above and restored after painting, so later drawing is not
         // confined to the map box.
         g.setClip(left, top, width, height);
         this.chunkMain.paint(g, null);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         g.setColor(16776960);
         // Draws a 3x3 marker whose middle pixel is the box centre, which is why it starts one
         // pixel up and left.
         g.fillRect(left + (width >> 1) - 1, top + (height >> 1) - 1, 3, 3);
         return;
      }
      case 6:
         this.environment.drawFrame(x0, y0, dx, dy, 44);
         break;
      default:
         break;
      }

   }
}
