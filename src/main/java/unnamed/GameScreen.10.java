package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-race screen: it rasterizes the backdrop, road and objects into a view mapWidth wide and
 * frameCounter2 high, paints HUD items by id, and handles the race menu commands.
 */
final class GameScreen extends BaseScreen {

    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static int frameCounter2;
    private int currentGear;
    private static short[] scaleTable;
    private static short[] frameTable;
    private static short[] frameOffsets;
    /**
     * 4194304 and 655360 are 64 and 10 shifted left by 16. As a 16.16 ratio this is 6.4, so the
     * 655360 of track walked per paint maps to about 64 road rows, the count the row indices 0..63
     * below allow.
     */
    private static final int minDepth = FixedMath.div(4194304, 655360);
    private static int objectScaleBase;
    private static int objectScaleStep;
    /**
     * Each of these tables has nine entries, indexed by steerFrame 0..8.
     */
    private static final short[] keyLeft = {293, 292, 291, 290, 288, 294, 295, 296, 297};
    private static final short[] keyRight = {237, 230, 223, 216, 272, 244, 251, 258, 265};
    private static final short[] keyUp = {243, 236, 229, 222, 278, 250, 257, 264, 271};
    private static final short[] downKeys = {240, 233, 226, 219, 275, 247, 254, 261, 268};
    private static final short[] keyFire = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] dropKeys = {238, 231, 224, 217, 273, 245, 252, 259, 266};
    private static final short[] holdKeys = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private static final short[] keySelect = {241, 234, 227, 220, 276, 248, 255, 262, 269};
    private static final short[] keyStart = {209, 208, 207, 206, 214, 210, 211, 212, 213};
    private static final short[] keyMenu = {282, 281, 280, 279, 287, 283, 284, 285, 286};
    private static final short[] fadeTable = {122, 121, 120, 119, 118, 117, 116, 115};

    /**
     * Rows are selected by skyPalette(). Entries are packed RGB, ordered from the band nearest the
     * backdrop upward.
     */
    private static final int[][] paletteTable = {
            {7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
            {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
            {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}
    };

    private int currentSpeed;
    private Image backgroundImage;
    private int[] spanBuffer;
    private int engineLoad;
    private int brakeForce;
    private int labelTicks;
    private int[] blockCoeffsA;
    private int[] blockCoeffsB;
    private int[] blockCoeffsC;
    private int[] blockCoeffsD;
    private int steerInput;
    private int cameraY;
    private int[] cellGrid;
    private int levelTimer2;
    private int[] queueItems;
    private short[] cellFlags;
    private int[] rowOffsets;
    private Image carImage;
    private int boostTimer2 = 0;
    private Image background;
    private int pauseTimer = 0;
    private int comboCount = 0;
    private int moveTimer = 0;
    private int eventHead = 0;
    private int lockTimer = 0;
    private int[] cachedOffsets = null;
    private Effect cameraTarget;
    private short[] carFrames;
    private short[] wheelFrames;
    private int steerFrame;
    private int rightLimit;
    private int scrollStep;
    private int camX;
    private int finishTime;
    private int bonusValue;
    private int bestLapTime;
    private int hitCount = 0;
    private boolean impactBehind = false;
    private int impactX = 0;
    private int impactY = 0;
    private Effect impactEffect;
    private Effect overlayEffect;
    private Effect secondOverlayEffect;
    private Effect brakeLightEffect;
    private Effect staticOverlay;
    private Effect lightEffect;
    private Effect wheelEffect;
    private Effect skinEffect;
    private short maxLaps;
    private short maxPosition;
    private static int mapWidth;
    private static int frameSkew;
    private int currentState;
    private Sprite activeTarget;
    private int lastSlot;
    private int tabIndex;
    private int lastEvent = -1;
    private static final int[] itemIds = {379, 380, 381, 382, 383, 384, 385, 386};
    private int mode;
    private byte byteA;
    private int[] arrayB;
    private int[] angleBuffer;
    private int bonusTimer2;
    private int idleTimer = 0;
    private int bottomLimit;
    private int boardRight;
    private int[] counts = {0, 0, 0};
    private Sprite playerCar;
    private Sprite[] cars;
    private int[][] eventQueue;
    private Sprite[] drawOrderA;
    private Sprite sideCar;
    private Sprite otherSideCar;
    private Sprite farCar;
    private Sprite nearCar;
    private int gravity;
    private boolean airborne;
    private int delayCounter;
    private byte colorIndex;
    private int accumulatedDistance;
    private Table randomSource;
    private Frame[] queueMain;
    private int[] rowBuffer;
    private int[] pairBuffer = new int[2];
    private int activeSprites;
    private int bias = 0;
    private int driftOffset = 0;
    private int collisionTimer = 0;
    private int jumpCredit;
    private boolean actionRequested;
    private Effect effectA;
    private int alpha;
    private int maxLaps2;
    private final int screenTicks = state.screenWidth();
    private final int screenFrames = state.screenHeight();
    private int levelTimer;
    private int crashTimer;
    private int ghostY;
    private int bossState;
    private int scrollLimit;
    private static int maxTicks = 1000;
    private int dialogTimer;
    private int defaultState;
    private int labelTimer;

    /**
     * Draws the HUD item of the given type at x, y. Types not handled draw nothing.
     */
    @Override
    public final void paintItem(Graphics g, int type, int x, int y) {
        switch (type) {
            case 28:
                if (!this.state.hidesIndicators()) {
                    if (this.state.indicatorAt(0) != -1) {
                        boolean visible = true;
                        // Indicator 4 blinks while airborne; any other indicator is drawn
                        // steadily. -1 marks an empty slot.
                        if (this.state.indicatorAt(0) == 4 && this.airborne) {
                            visible = false;
                        }
                        if (!visible) {
                            // True only for millisecond values 257..511 of each 512 ms cycle, so
                            // the indicator shows for 255 of every 512 ms.
                            visible = (System.currentTimeMillis() & 511L) > 256L;
                        }
                        if (!visible) break;
                        g.drawImage(this.state.indicatorImages[this.state.indicatorAt(0)], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 29:
                if (!this.state.hidesIndicators()) {
                    if (this.state.indicatorAt(1) != -1) {
                        boolean visible = true;
                        if (this.state.indicatorAt(1) == 4 && this.airborne) {
                            visible = false;
                        }
                        if (!visible) {
                            visible = (System.currentTimeMillis() & 511L) > 256L;
                        }
                        if (!visible) break;
                        g.drawImage(this.state.indicatorImages[this.state.indicatorAt(1)], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 30:
                if (!this.state.hidesIndicators()) {
                    if (this.state.indicatorAt(2) != -1) {
                        boolean visible = true;
                        if (this.state.indicatorAt(2) == 4 && this.airborne) {
                            visible = false;
                        }
                        if (!visible) {
                            visible = (System.currentTimeMillis() & 511L) > 256L;
                        }
                        if (!visible) break;
                        g.drawImage(this.state.indicatorImages[this.state.indicatorAt(2)], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 31:
                {
                // screenId and zero are taken before the scene is drawn and are used for the
                // overlays after it.
                int screenId = this.screens.currentId;
                boolean zero = !this.screens.isOpen((short) 102);
                // The scene is repainted only on screens other than 122, 123 and 124, unless the
                // screen stack is busy or actionRequested forces one pass. That flag is cleared at
                // the end.
                if (this.screens.isBusy() || this.actionRequested || screenId != 122 && screenId != 124 && screenId != 123) {
                    g.setClip(0, 0, mapWidth, frameCounter2);
                    this.resetCamera();

                    Image image = this.carImage;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int carRearY = 0 + frameCounter2 - 64 + (FixedMath.mul(this.cameraY - 65536, 2097152) + 32768 >> 16);

                    // Keep the horizon above the highest road row
                    int maxY = 0;
                    int[] yPositions = this.blockCoeffsD;
                    for (int counter = 0; counter < this.steerInput; counter++) {
                        if (yPositions[counter] > maxY) {
                            maxY = yPositions[counter];
                        }
                    }
                    // This clamp reads blockCoeffsD and steerInput as the previous paint left
                    // them, because the road rows are rebuilt further down. It keeps the
                    // backdrop's bottom edge at or below the topmost road row, so no gap shows
                    // between them.
                    if (carRearY < frameCounter2 - maxY) {
                        carRearY = frameCounter2 - maxY;
                    }

                    // Draw sky gradient
                    int skyHeight = carRearY - height;
                    // Bands stack upward from the top of the backdrop, each twice the previous
                    // height: 3, 6, 12, 24, 48 and 96. The last colour also fills a further 192,
                    // covering 381 px above skyHeight.
                    if (skyHeight > 0) {
                        int[] skyColors = paletteTable[this.state.skyPalette()];
                        int bandHeight = 3;
                        int currentY = skyHeight - 3;
                        // One band per palette entry; each row of paletteTable has six.
                        for (int color : skyColors) {
                            // Splits a packed 0xRRGGBB value into its three channels.
                            g.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255);
                            g.fillRect(0, currentY, mapWidth, bandHeight);
                            bandHeight <<= 1;  // Double for next band
                            currentY -= bandHeight;
                        }
                        g.fillRect(0, currentY, mapWidth, bandHeight);
                    }

                    // Draw first scrolling background layer
                    int bgOffset = (this.boostTimer2 >> 16) - this.counts[0];
                    // Wraps the offset into 0..width-1 with loops, which also handles negatives:
                    // width 200 and offset -50 give 150. The image width must be above 0, or this
                    // never ends.
                    while (bgOffset < 0) {
                        bgOffset += width;
                    }
                    while (bgOffset >= width) {
                        bgOffset -= width;
                    }
                    int screenPos = 0;
                    // The first piece shows the image from the offset to its right edge, and later
                    // pieces show the whole image, all bottom-aligned at carRearY, until the
                    // screen width is covered. With width 200 and offset 150 that is 50 px, then
                    // 200 px pieces.
                    do {
                        g.drawRegion(image, bgOffset, 0, width - bgOffset, height, 0, screenPos, carRearY, Graphics.BOTTOM | Graphics.LEFT);
                        screenPos += width - bgOffset;
                        bgOffset = 0; // Start from 0 for next segment if wrapped
                    } while (screenPos < mapWidth);

                    // Draw second scrolling background layer
                    Image bg2Image = this.background;
                    int bg2Width = bg2Image.getWidth();
                    int bg2Height = bg2Image.getHeight();
                    int bg2Offset = (this.pauseTimer >> 16) - this.counts[0];
                    while (bg2Offset < 0) {
                        bg2Offset += bg2Width;
                    }
                    while (bg2Offset >= bg2Width) {
                        bg2Offset -= bg2Width;
                    }
                    screenPos = 0;
                    do {
                        g.drawRegion(bg2Image, bg2Offset, 0, bg2Width - bg2Offset, bg2Height, 0, screenPos, carRearY, Graphics.BOTTOM | Graphics.LEFT);
                        screenPos += bg2Width - bg2Offset;
                        bg2Offset = 0; // Start from 0 for next segment if wrapped
                    } while (screenPos < mapWidth);

                    // Build road rows from track geometry
                    if (this.finishTime < this.currentSpeed) {
                        // Here the road is a single piece 64 rows deep whose height is 12 plus the
                        // rounded bestLapTime; the track is not walked.
                        this.blockCoeffsC[0] = 64;
                        this.blockCoeffsD[0] = 12 + (this.bestLapTime + 32768 >> 16);
                        this.steerInput = 1;
                    } else {
                        Table table = this.randomSource;
                        int segmentLength = table.length();
                        int segmentCount = table.segmentCount();
                        int dz = this.hitCount;
                        int nextI = table.segmentAt(this.playerCar.trackPosition());
                        int zOffset = 655360;
                        int baseY = 65536;
                        int yOffset = this.cameraY - 65536;
                        int idx = 0;
                        int dist;
                        // Distance from the camera to the next segment start. The last segment
                        // runs to the end of the track, and a start that lies behind the camera
                        // means the track has looped, so one track length is added.
                        if (nextI + 1 == segmentCount) {
                            dist = segmentLength - dz;
                        } else if ((dist = table.segmentStart(nextI + 1) - dz) < 0) {
                            dist += segmentLength;
                        }
                        int[] coeffsA = this.blockCoeffsA;
                        int[] coeffsB = this.blockCoeffsB;
                        int[] offsets = this.rowOffsets;
                        // This walks forward from the camera over exactly 655360 of track, cutting
                        // at every segment boundary. Each full piece stores its length in coeffsA
                        // and its height term in coeffsB, and the leftover after the loop becomes
                        // the last piece, so the stored lengths always add up to 655360. The
                        // arrays need one slot per boundary crossed plus one.
                        while (dist <= zOffset) {
                            coeffsA[idx] = dist;
                            coeffsB[idx] = baseY;
                            idx++;
                            zOffset -= dist;
                            dz += dist;
                            // Passing the last segment wraps the index to 0 and pulls dz back by
                            // one track length, so later distances stay within the track.
                            if (++nextI >= segmentCount) {
                                nextI -= segmentCount;
                                dz -= segmentLength;
                            }
                            if (nextI + 1 == segmentCount) {
                                dist = segmentLength - dz;
                            } else if ((dist = table.segmentStart(nextI + 1) - dz) < 0) {
                                dist += segmentLength;
                            }
                            baseY = offsets[nextI] - yOffset;
                        }
                        coeffsA[idx] = zOffset;
                        coeffsB[idx] = baseY;
                        idx++;
                        this.steerInput = idx;

                        int accumulated = 0;
                        int n = this.steerInput;
                        int[] depths = this.blockCoeffsC;
                        int[] heights = this.blockCoeffsD;
                        // Each piece's length becomes a row count and its height term is added to
                        // a running total, so heights[k] is the total up to the far end of piece
                        // k; a negative term makes it drop. "x + 32768 >> 16" parses as (x +
                        // 32768) >> 16 and rounds to the nearest integer: 98304 gives 2 and 90112
                        // gives 1.
                        for (int k = 0; k < n; k++) {
                            int slope = coeffsB[k];
                            int depth = FixedMath.mul(coeffsA[k], minDepth);
                            depths[k] = depth + 32768 >> 16;
                            accumulated += FixedMath.mul(depth, slope);
                            heights[k] = accumulated + 32768 >> 16;
                        }
                    }

                    // Draw queued colour bands
                    int count = this.engineLoad;
                    // spanBuffer holds triples of colour, y and height. The entry at index count-2
                    // stretches to the bottom of the view instead of using its height. The queue
                    // is consumed on each paint: the count is reset and the first y is set to -1.
                    int[] ptr = this.spanBuffer;
                    for (int stride = 0; stride < count; stride++) {
                        int i = stride * 3;
                        int colorVal = ptr[i];
                        int yPos = ptr[i + 1];
                        int rowHeight = stride != count - 2 ? ptr[i + 2] : frameCounter2 - yPos;
                        g.setColor(colorVal);
                        g.fillRect(0, yPos, mapWidth, rowHeight);
                    }
                    this.engineLoad = 0;
                    this.brakeForce = 0;
                    ptr[1] = -1;

                    // Find the farthest visible sprite
                    int cameraDistance = this.hitCount;
                    Sprite[] spriteRetainedArray = this.drawOrderA;
                    int bestDiff = -1;
                    int bestSprite = -1;
                    int leadSlope = this.cachedOffsets[0];
                    // This picks the slot with the largest wrapped distance still within
                    // cachedOffsets[0]. On equal distances the later slot wins, and -1 means none
                    // is in range. The scan assumes drawOrderA has at least 30 entries, and the
                    // next one assumes eventQueue has 100.
                    for (int k = 0; k < 30; k++) {
                        int dy = this.wrapDiff(cameraDistance, spriteRetainedArray[k].trackPosition());
                        if (dy <= leadSlope && dy >= bestDiff) {
                            bestDiff = dy;
                            bestSprite = k;
                        }
                    }
                    this.comboCount = bestSprite;
                    this.moveTimer = this.comboCount;

                    // Find the farthest visible roadside object
                    int depthHint = this.hitCount;
                    int[][] eventQueue = this.eventQueue;
                    int leadEvent = -1;
                    int maxOffset = -1;
                    int eventLimit = this.cachedOffsets[0];
                    for (int k = 0; k < 100; k++) {
                        int dz2 = this.wrapDiff(depthHint, eventQueue[k][2]);
                        if (dz2 <= eventLimit && dz2 >= maxOffset) {
                            maxOffset = dz2;
                            leadEvent = k;
                        }
                    }
                    this.lockTimer = leadEvent;
                    this.eventHead = this.lockTimer;

                    int curveBias = FixedMath.mul(FixedMath.mul(this.playerCar.lateralOffset(), scaleTable[32] << 15) + 32768, 52428) >> 16;
                    int baseYOffset = this.counts[0] - curveBias + frameSkew;

                    // Rasterize the road segments from far to near
                    int drawnRows = 0;
                    int row = 0;
                    int[] baseOffset = this.cachedOffsets;
                    int[] heights = this.blockCoeffsD;
                    int[] depths = this.blockCoeffsC;
                    int trackLength = this.randomSource.length();
                    Image tiles = this.backgroundImage;
                    int distance = this.hitCount;
                    int scaledDistance = FixedMath.mul(distance, 78643);
                    int[] grid = this.cellGrid;
                    // Pieces are drawn far to near. rows is the piece's depth in road rows, and
                    // rise is its screen height against the next nearer piece. error, rows2 and
                    // rise2 drive a Bresenham-style stepping so that rows and screen lines advance
                    // together.
                    for (int seg = this.steerInput - 1; seg >= 0; seg--) {
                        int rows = depths[seg];
                        if (rows > 0) {
                            int currentOffset = baseOffset[row];
                            int nextOffsetValue = 0;
                            // baseOffset is read only up to index 63; past that the next offset is
                            // 0. cachedOffsets must have at least 64 entries.
                            if (row < 63) {
                                nextOffsetValue = baseOffset[row + 1];
                            }
                            int top = heights[seg];
                            // This ends holding the height of the nearest piece in front (lowest
                            // index) that rises above this one, or 0 when none does. Pieces are
                            // indexed from the camera outward.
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
                            int rise = top - prevTop;
                            int error = rows;
                            int rows2 = rows << 1;
                            int rise2 = rise << 1;
                            int yStart = 0 + frameCounter2 - top;
                            int yEnd = yStart + rise;
                            // When the piece spans more screen lines than rows, one span is drawn
                            // per line and the row advances when the error crosses. Otherwise the
                            // loop runs once per row and draws a span only when the error crosses,
                            // so no line is drawn twice.
                            if (rise > 0) {
                                if (rows < rise) {
                                    for (; yStart < yEnd; yStart++) {
                                        this.drawSpan(g, tiles, row, yStart, nextOffsetValue, baseYOffset, trackLength, scaledDistance, grid);
                                        if ((error += rows2) >= rise2) {
                                            if (this.moveTimer >= 0) {
                                                this.fillSpans(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
                                            }
                                            if (this.eventHead >= 0) {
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
                                    while (yStart < yEnd) {
                                        // Only this branch clamps row to the last frameTable
                                        // entry.
                                        if (row >= frameTable.length) {
                                            row = frameTable.length - 1;
                                        }
                                        if ((error += rise2) > rows2) {
                                            this.drawSpan(g, tiles, row, yStart, nextOffsetValue, baseYOffset, trackLength, scaledDistance, grid);
                                            yStart++;
                                            error -= rows2;
                                        }
                                        if (this.moveTimer >= 0) {
                                            this.fillSpans(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
                                        }
                                        if (this.eventHead >= 0) {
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
                                // drawn. Rows are still stepped so that fillSpans and
                                // advanceEvents can place the sprites and roadside objects on it.
                                int fall = -rise;
                                int fall2 = fall << 1;
                                if (rows < fall) {
                                    for (; yStart > yEnd; yStart--) {
                                        if ((error += rows2) >= fall2) {
                                            if (this.moveTimer >= 0) {
                                                this.fillSpans(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
                                            }
                                            if (this.eventHead >= 0) {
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
                                            if (this.moveTimer >= 0) {
                                                this.fillSpans(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
                                            }
                                            if (this.eventHead >= 0) {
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
                                // A flat piece has no screen height. Its rows are skipped in one
                                // go, and objects are placed once after that.
                                int end = row + rows;
                                for (; row < end; row++) {
                                    nextOffsetValue = 0;
                                    if (row < 63) {
                                        nextOffsetValue = baseOffset[row + 1];
                                    }
                                }
                                if (this.moveTimer >= 0) {
                                    this.fillSpans(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
                                }
                                if (this.eventHead >= 0) {
                                    this.advanceEvents(row, yStart, baseYOffset, nextOffsetValue, currentOffset, occluder, distance, grid);
                                }
                            }
                            drawnRows += rows;
                        }
                    }

                    // Draw sprites and roadside objects back to front
                    int spritesLeft = 0;
                    int spriteIndex = this.comboCount;
                    int eventsLeft = 0;
                    int eventIndex = this.lockTimer;
                    int depthValue = 0;
                    Sprite[] spriteRetainedArray2 = this.drawOrderA;
                    g.setClip(0, 0, mapWidth, frameCounter2);
                    // moveTimer was set equal to comboCount above. Unless fillSpans or
                    // advanceEvents changed it, the difference is 0 and the whole ring is walked.
                    // With no sprite in range, comboCount is -1 and nothing is counted. The event
                    // ring works the same way with 100 slots.
                    if (this.comboCount >= 0 && (spritesLeft = this.comboCount - this.moveTimer) <= 0) {
                        spritesLeft += spriteRetainedArray2.length;
                    }
                    if (this.lockTimer >= 0 && (eventsLeft = this.lockTimer - this.eventHead) <= 0) {
                        eventsLeft += 100;
                    }
                    // Both rings are merged back to front, each walked backwards from its farthest
                    // entry with wrap-around. Each step draws whichever candidate has the larger
                    // depth value; on a tie the roadside object goes first.
                    while (spritesLeft > 0 || eventsLeft > 0) {
                        Sprite obj = null;
                        int event = -1;
                        boolean drawSprite = true;
                        if (spritesLeft > 0 && eventsLeft > 0) {
                            int eventDepth = this.eventQueue[eventIndex][6];
                            if (spriteRetainedArray2[spriteIndex].depth() <= eventDepth) {
                                drawSprite = false;
                            }
                        } else if (eventsLeft > 0) {
                            drawSprite = false;
                        }
                        if (drawSprite) {
                            obj = spriteRetainedArray2[spriteIndex];
                            spritesLeft--;
                            if (--spriteIndex < 0) {
                                spriteIndex += spriteRetainedArray2.length;
                            }
                        } else {
                            event = eventIndex;
                            eventsLeft--;
                            if (--eventIndex < 0) {
                                eventIndex += 100;
                            }
                        }
                        if (obj != null) {
                            // The clip is lowered by the sprite's clipHeight and reset only when
                            // that changes. Roadside objects are drawn under whatever clip the
                            // last sprite left.
                            if (depthValue != obj.clipHeight()) {
                                depthValue = obj.clipHeight();
                                g.setClip(0, 0, mapWidth, frameCounter2 - depthValue);
                            }
                            if (drawSprite && obj.isVisible() && obj.isOnScreen()) {
                                if (obj.type() == 0) {
                                    int sx = obj.screenX();
                                    int sy = obj.screenY();
                                    // While wrecked, the car first plays one of two spin
                                    // animations, picked by the sign of the wrapped angle
                                    // difference. When that finishes it switches to the matching
                                    // settle animation, 136 or 137, and stays there. maxLaps and
                                    // maxPosition are used here as animation ids. No overlays are
                                    // drawn in this state.
                                    if (this.playerCar.isWrecked()) {
                                        int anim;
                                        if ((anim = this.cameraTarget.animId) != 136 && anim != 137) {
                                            if (anim != this.maxLaps && anim != this.maxPosition) {
                                                short spinAnim;
                                                if (FixedMath.wrapAngle(this.bottomLimit - this.boardRight) < 0) {
                                                    spinAnim = this.maxLaps;
                                                } else {
                                                    spinAnim = this.maxPosition;
                                                }
                                                this.cameraTarget.setAnimation(spinAnim, 16);
                                            } else if (!this.cameraTarget.isActive()) {
                                                int settleAnim;
                                                if (anim == this.maxLaps) {
                                                    settleAnim = 136;
                                                } else {
                                                    settleAnim = 137;
                                                }
                                                this.cameraTarget.setAnimation(settleAnim, 16);
                                            }
                                        }
                                        this.cameraTarget.paint(g, sx, sy);
                                        continue;
                                    }
                                    // steerFrame indexes the nine-entry frame tables, so it must
                                    // be 0..8. Frames 0 and 8 get no wheel overlay.
                                    int frame = this.steerFrame;
                                    // Together with the later check, this paints the impact effect
                                    // exactly once: before the car when the impact is behind and
                                    // on frame 0..2, after the car otherwise.
                                    if (this.impactEffect.isActive() && this.impactBehind && this.impactEffect.frame < 3) {
                                        this.impactEffect.paint(g, this.impactX, this.impactY);
                                    }
                                    this.cameraTarget.setAnimation(this.carFrames[frame], 4);
                                    this.cameraTarget.paint(g, sx, sy);
                                    if (frame != 0 && frame != 8) {
                                        this.wheelEffect.setAnimation(this.wheelFrames[frame], 4);
                                        if (this.playerCar.showsWheels()) {
                                            this.wheelEffect.paint(g, sx, sy);
                                        }
                                    }
                                    if (this.brakeLightEffect.isActive()) {
                                        short lightAnim;
                                        if ((lightAnim = keyLeft[frame]) == -1) {
                                            this.brakeLightEffect.setActive(false);
                                        } else {
                                            this.brakeLightEffect.setAnimation(lightAnim, 4);
                                            this.brakeLightEffect.paint(g, sx, sy);
                                        }
                                    }
                                    if (this.staticOverlay.isActive()) {
                                        this.staticOverlay.paint(g, sx, sy);
                                    }
                                    if (this.lightEffect.isActive()) {
                                        short lightAnim = keyLeft[frame];
                                        this.lightEffect.setAnimation(lightAnim, 4);
                                        this.lightEffect.paint(g, sx, sy);
                                    }
                                    if (this.skinEffect != null && this.skinEffect.isActive()) {
                                        short[] skinFrames = keyRight;
                                        // Pursuit mode forces the default table. Classes 0, 1 and
                                        // anything outside 2..7 also use keyRight.
                                        switch (this.state.isPursuitMode() ? 8 : this.state.carClass()) {
                                            case 2:
                                                skinFrames = keyFire;
                                                break;
                                            case 3:
                                                skinFrames = dropKeys;
                                                break;
                                            case 4:
                                                skinFrames = keySelect;
                                                break;
                                            case 5:
                                                skinFrames = holdKeys;
                                                break;
                                            case 6:
                                                skinFrames = keyUp;
                                                break;
                                            case 7:
                                                skinFrames = downKeys;
                                                break;
                                            default:
                                                break;
                                        }
                                        this.skinEffect.setAnimation(skinFrames[frame], 4);
                                        this.skinEffect.paint(g, sx, sy);
                                    }
                                    short overlayAnim;
                                    if (this.overlayEffect.isActive() && (overlayAnim = keyStart[frame]) >= 0) {
                                        this.overlayEffect.setAnimation(overlayAnim, 4);
                                        this.overlayEffect.paint(g, sx, sy);
                                    }
                                    short secondAnim;
                                    if (this.secondOverlayEffect.isActive() && (secondAnim = keyMenu[frame]) >= 0) {
                                        this.secondOverlayEffect.setAnimation(secondAnim, 4);
                                        this.secondOverlayEffect.paint(g, sx, sy);
                                    }
                                    if (this.impactEffect.isActive() && !this.impactBehind || this.impactEffect.frame >= 3 && this.impactEffect.isActive()) {
                                        this.impactEffect.paint(g, this.impactX, this.impactY);
                                    }
                                    Effect attached;
                                    if ((attached = this.playerCar.effect()) != null && attached.isActive()
                                            && Gfx.anchorPoint(this.pairBuffer, this.cameraTarget.animId, this.cameraTarget.frame, 0)) {
                                        attached.paint(g, this.playerCar.screenX() + this.pairBuffer[0], this.playerCar.screenY() + this.pairBuffer[1]);
                                    }
                                    continue;
                                }
                                if (obj.hasFlag(1)) {
                                    int variant = obj.variant();
                                    int frameIdx = this.depthFrame(obj.depth());
                                    short spriteId;
                                    if (obj.type() != 7 && obj.type() != 9) {
                                        spriteId = this.state.carSprite(variant);
                                    } else {
                                        spriteId = this.state.carSpriteAlt(variant);
                                    }
                                    Gfx.drawFrame(g, spriteId, frameIdx, obj.screenX(), obj.screenY());
                                    Effect attached;
                                    if ((attached = obj.effect()) != null && variant == 8) {
                                        // fadeTable has eight entries, so depthFrame must return
                                        // 0..7 here.
                                        short fadeAnim = fadeTable[frameIdx];
                                        int status;
                                        if ((status = obj.status()) != 1 && status != 2) {
                                            attached.setAnimation(fadeAnim, 4);
                                            Gfx.anchorPoint(this.pairBuffer, spriteId, frameIdx, 0);
                                            attached.paint(g, obj.screenX() + this.pairBuffer[0], obj.screenY() + this.pairBuffer[1]);
                                        }
                                    }
                                    continue;
                                }
                                boolean flipped = obj.isFlipped();
                                Gfx.drawFrame(g, GameState.objectSprite(obj.type(), flipped), this.depthFrame(obj.depth()), obj.screenX(), obj.screenY());
                            }
                            continue;
                        }
                        if (event != -1) {
                            // Entry layout as used here: 0 sprite id (negative draws nothing), 1
                            // kind (1 draws scaled), 2 track position, 3 mirror flag, 4 size, 6
                            // depth, 7 and 8 screen x and y.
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
                                    int scale = objectScaleBase + FixedMath.mul(size << 16, objectScaleStep);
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

                    if (this.screens.currentId == 102 || this.screens.currentId == 118) {
                        if (GameState.showsMarkers()) {
                            // The far car's marker has twice the range of the others. Side markers
                            // are never drawn in pursuit mode.
                            if (this.farCar != null && Math.abs(this.farCar.relativeDistance()) < 602932) {
                                if (!this.state.isPursuitMode()) {
                                    this.drawProximityMarker(g, this.farCar);
                                } else {
                                    this.drawProximityMarkerAlt(g, this.farCar);
                                }
                            }
                            if (this.nearCar != null && Math.abs(this.nearCar.relativeDistance()) < 301466) {
                                if (!this.state.isPursuitMode()) {
                                    this.drawProximityMarker(g, this.nearCar);
                                } else {
                                    this.drawProximityMarkerAlt(g, this.nearCar);
                                }
                            }
                            if (this.sideCar != null && Math.abs(this.sideCar.relativeDistance()) < 301466 && !this.state.isPursuitMode()) {
                                this.drawSideMarker(g, this.sideCar);
                            }
                            if (this.otherSideCar != null && Math.abs(this.otherSideCar.relativeDistance()) < 301466 && !this.state.isPursuitMode()) {
                                this.drawSideMarker(g, this.otherSideCar);
                            }
                        }
                    }
                    // Restores the full-screen clip changed above.
                    g.setClip(0, 0, this.screenTicks, this.screenFrames);
                    this.actionRequested = false;
                }
                if (screenId == 100) {
                    int x4 = Gfx.frameHeight(298, 0);
                    // << binds looser than +, so the whole sum is shifted. The start position is
                    // minus (top + half height + height) in 16.16.
                    int yPos = -(Gfx.frameTop(298, 0) + (x4 >> 1) + x4 << 16);
                    int anim = FixedMath.interpolate(0, 1250, this.alpha);
                    int targetX = frameSkew;
                    // The sum is shifted, not only the product, so both terms stay 16.16 until the
                    // pixel result.
                    int targetY = yPos + FixedMath.mul(anim, 0 - yPos) >> 16;
                    this.effectA.paint(g, targetX, targetY);
                }
                // Panel 24 is drawn when screen 102 was not open at the start of this paint.
                if (zero) {
                    int s7 = this.layout.scrollOffset(24, 0);
                    this.layout.paintPanel(g, 24, 0, 0, this.screenTicks, this.screenFrames, s7);
                }
                switch (this.bossState) {
                    case 1:
                    case 2:
                        this.layout.paintPanel(g, 36, 0, 0, this.screenTicks, this.screenFrames, this.scrollLimit);
                        break;
                    default:
                        break;
                }
                if (this.crashTimer > 0) {
                    this.layout.paintPanel(g, 35, 0, 0, this.screenTicks, this.screenFrames, 0);
                }
                if (this.levelTimer > 0) {
                    this.layout.paintPanel(g, 88, 0, 0, this.screenTicks, this.screenFrames, 0);
                }
                return;
                }
            case 33:
                this.state.paintOverlay(g, true);
                return;
            case 34:
                {
                // Frame 0 is used only at zero speed. Any other speed maps speed/maxSpeed onto
                // frames 1..last; for example, 11 frames at half of maxSpeed give 5 + 1 = frame 6.
                // The shift by 4 on both sides cancels in the ratio.
                int i2 = this.playerCar.speed() << 4;
                int i3 = this.playerCar.maxSpeed() << 4;
                int i4 = Gfx.frameCount(348) - 1;
                int i5 = 0;
                if (i2 != 0) {
                    int i6 = FixedMath.div(i2, i3);
                    i5 = FixedMath.mul(i6, i4 << 16) >> 16;
                    i5 += 1;
                    if (i5 > i4) {
                        i5 = i4;
                    }
                }
                Gfx.drawFrame(g, 348, i5, x, y);
                return;
                }
            case 37:
                {
                // Hidden while delayCounter/200 is even, so 150 hides the bar and 250 shows it. At
                // 0 or below the bar is steady.
                if (this.delayCounter > 0 && (this.delayCounter / 200) % 2 == 0) {
                    break;
                }
                int i7 = this.jumpCredit;
                if (i7 <= 0) {
                    break;
                }
                // num9 of the ten segments are lit and the rest are drawn unlit. Each segment is 5
                // by 3 px at a 6 px pitch. A negative count draws nothing.
                int num9 = FixedMath.mul(655360, FixedMath.div(this.gravity, 6553600)) >> 16;
                if (num9 < 0) {
                    break;
                }
                for (int i8 = 0; i8 < num9; i8++) {
                    g.setColor(16746564);
                    g.fillRect(x + i8 * 6, y, 5, 3);
                }
                for (int i9 = num9; i9 < 10; i9++) {
                    g.setColor(4473924);
                    g.fillRect(x + i9 * 6, y, 5, 3);
                }
                break;
                }
            case 38:
                if (this.gravity > 1310720 && !this.airborne) {
                    Gfx.drawFrame(g, 340, 1, x, y);
                    return;
                }
                Gfx.drawFrame(g, 340, 0, x, y);
                return;
            case 46:
                if (this.mode == 3) {
                    // This is the frame of sprite 349. It moves up by one when the nearest visible
                    // type-21 sprite is between 131072 and 655360 away, so frames up to
                    // arrayB.length can be asked for.
                    int index = this.bonusTimer2;
                    if (index < this.arrayB.length && this.idleTimer > 0) {
                        int minDist = Integer.MAX_VALUE;
                        Sprite[] sprites = this.cars;
                        for (int i6 = 0; i6 < sprites.length; i6++) {
                            Sprite sprite;
                            if ((sprite = sprites[i6]).isVisible() && sprite.type() == 21) {
                                int dist = -sprite.distanceAhead();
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
                switch (this.mode) {
                    case 2:
                        // Lap rows are 10 px apart, and the current lap uses frame i+4, so sprite
                        // 334 needs maxLaps2 + 4 frames.
                        for (int i10 = 0; i10 < this.maxLaps2; i10++) {
                            if (i10 == this.playerCar.currentLap()) {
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
                if (this.dialogTimer > 0 && (this.dialogTimer / 200) % 2 == 0) {
                    break;
                }
                // Tiers 1..3 map to frames 2..0; other values draw nothing. A change of tier sets
                // dialogTimer to maxTicks. With 1000, the badge is hidden for values 800..999,
                // shown for 600..799, hidden for 400..599, and so on.
                byte b79 = this.computeTier();
                switch (b79) {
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
                if (this.ghostY != b79) {
                    this.dialogTimer = maxTicks;
                    this.ghostY = b79;
                }
                break;
                }
            case 50:
                // && binds tighter than ||. The item is shown in pursuit mode outside mode 7, or
                // in mode 7 once currentState passes 23.
                if (this.mode != 7 && this.state.isPursuitMode() || this.mode == 7 && this.currentState > 23) {
                    Gfx.drawFrame(g, 350, 0, x, y);
                    return;
                }
                break;
            case 51:
                if (this.mode != 7 && this.state.isPursuitMode() || this.mode == 7 && this.currentState > 23) {
                    Gfx.drawFrame(g, 333, 0, x, y);
                    return;
                }
                break;
            case 53:
                switch (this.mode) {
                    case 0:
                        Gfx.drawFrame(g, 351, 0, x, y);
                        break;
                    default:
                        break;
                }
                return;
            case 61:
                {
                // |bias| over 6553600, capped at 65536, picks the frame of sprite 341. Negative
                // bias counts down from 3 to 0; positive bias counts up from 4 to the last frame.
                // With 12 frames and bias 3276800 this gives 4 + 3 = 7, or 8 while driftOffset is
                // positive.
                if ((this.state.isPursuitMode() && this.playerCar.hasFlag(2097152) || this.activeSprites > 0 || this.collisionTimer > 0)
                        && this.screens.currentId == 102) {
                    int m4 = Gfx.frameCount(341);
                    int value = this.bias;
                    int l3 = m4 - 3 - 2;
                    int i8;
                    if (value < 0) {
                        i8 = FixedMath.div(value, -6553600);
                    } else {
                        i8 = FixedMath.div(value, 6553600);
                    }
                    i8 = Math.min(i8, 65536);
                    int yi = (value < 0) ? 3 - ((i8 * 3) >> 16) : 4 + ((i8 * l3) >> 16);
                    yi = (yi > 0 && yi < m4 - 1 && this.driftOffset > 0) ? yi + 1 : yi;
                    Gfx.drawFrame(g, 341, yi, x, y);
                    yi = 0;
                    // 4915200 is three quarters of 6553600.
                    if (this.bias > 4915200 && this.driftOffset > 0) {
                        yi++;
                    }
                    Gfx.drawFrame(g, 342, yi, x, y);
                }
                return;
                }
            case 62:
                return;
            default:
                break;
        }
    }

    /**
     * Most commands return directly. Only 113, and 52 when it can advance in career mode, reach
     * the result handling after the switch.
     */
    public final void handleCommand(int command, short param) {
        GameState p1 = this.state;
        switch (command) {
            case 7:
                this.texts.cycle(1);
                return;
            case 8:
                this.texts.cycle(-1);
                return;
            case 17:
                p1.setVibrationEnabled(true);
                return;
            case 18:
                p1.setVibrationEnabled(false);
                return;
            case 19:
                p1.setSoundEnabled(!GameState.isSoundEnabled());
                return;
            case 20:
                p1.setShowsMarkers(!GameState.showsMarkers());
                return;
            case 51:
                if (GameUtil.savedCount() > 0) {
                    this.screens.push(101);
                    return;
                }
                return;
            // Without canAdvance, tips rotate through itemIds. The first call seeds from the clock
            // and each call moves one on, so the same tip never shows twice in a row.
            case 52:
                if (this.canAdvance()) {
                    if (!p1.isCareerMode()) {
                        this.tabIndex = 387;
                        this.screens.push(119);
                        return;
                    }
                    break;
                }
                if (this.lastEvent < 0) {
                    // The mask keeps the value non-negative, so the remainder is 0..7.
                    this.lastEvent = (int) (System.currentTimeMillis() & 0x7F_FF_FF_FFL) % itemIds.length;
                }
                this.lastEvent = ++this.lastEvent % itemIds.length;
                this.tabIndex = itemIds[this.lastEvent];
                this.screens.push(119);
                return;
            case 53:
                this.state.resetRace();
                this.tryStartAction();
                return;
            case 86:
            case 87:
                this.tryStartAction();
                return;
            case 113:
                break;
            case 133:
            case 134:
                this.tryStartAction();
                return;
            case 141:
                if (Prefs.isSupported()) {
                    this.screens.push(110);
                    return;
                }
                this.screens.push(112);
                return;
            case 142:
                {
                    this.defaultState = 111;
                    this.labelTimer = 129;
                    int profileSize = Profile.bestScore();
                    TextBuffer[] params = {
                            this.texts.wrap(GameUtil.trackName(this.getRemaining())),
                            this.texts.wrap(this.texts.get(profileSize).toString()),
                            GameUtil.resultText(),
                            new TextBuffer("NFSHPMTX")
                    };
                    Prefs.setMessage(this.texts.get(181).format(params).toString());
                    this.screens.show(115);
                    return;
                }
            default:
                return;
        }
        // canAdvance is called again here and must give the same answer it gave in case 52.
        if (p1.isCareerMode()) {
            GameUtil.recordResult(this.getRemaining(), this.canAdvance() ? "win" : "lose");
            if (this.canAdvance()) {
                this.defaultState = 109;
                this.labelTimer = 130;
                GameUtil.recordWin(this.getRemaining());
                this.screens.show(113);
                return;
            }
            this.tryStartAction();
            return;
        }
        this.tryStartAction();
    }

    public final void drawLabel(Graphics g, TextBuffer text, short codeA, short codeB, int offsetY, int offsetX, int depth) {}

}
