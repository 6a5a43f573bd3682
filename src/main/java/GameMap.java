/*
 * Keeps one loaded level as static state shared with GameCanvas, and draws it. loadTiles and
 * loadLevels read the floor frame table and the sprite animation tables from entries 32 and 31 of
 * the pack file. load reads a level's entry: the floor map into tiles, the wall map into items,
 * then sprite records, which it places into pools through addSprite. Each frame, drawBackground
 * paints the gradient backdrop and scroll strip through drawBar, then the floor cells;
 * drawForeground then paints wall cells and nearby entities. Drawing needs loadTiles and load to
 * have run first, because it indexes frameTable for each non-empty floor cell and divides by
 * pixelHeight.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameMap {

// ===== Map data arrays =====

    public static byte[] tiles;

    /**
     * Wall map, one byte per cell; drawForeground passes positive values to drawShadedPath as a
     * shape type, and zero or negative draws nothing.
     */
    public static byte[] items;

    /**
     * Map width in pixels, stored doubled: a stored 400 gives 800 px and 20 floor columns.
     */
    public static short pixelWidth;

    /**
     * Map height in pixels, also doubled on load; drawBackground divides by it, so it must be
     * nonzero before any drawing.
     */
    public static short pixelHeight;

    /**
     * Byte length of tiles, read as given in the level header rather than derived from width and
     * height.
     */
    public static short floorMapSize;
    public static short columns;     // floor columns = pixelWidth / 40

    /**
     * Doubled like pixelWidth, and only used to derive wallCols.
     */
    public static short wallPixelWidth;

    /**
     * Byte length of items, read from the wall header.
     */
    public static short wallMapSize;
    public static short wallCols;      // wall columns = wallPixelWidth / 40

// Frame data table for animated floor tiles — [index-1][frameCount, frameY, frameX]

    public static byte[] frameTable;

// ===== Background gradient colors =====
// Format: [0] = top of the upper gradient in percent of the screen height,
//         [1..3] = RGB start, [4..6] = RGB end of the upper gradient,
//         [7] = unused, [8..10] = RGB start, [11..13] = RGB end of the lower gradient

    // Palette A
    public static int[] gradientColorsA = {
        0x00, 0xFF, 0xFF, 0xFF,   // start color (white)
        0xFF, 0xFF, 0xFF,          // end color (white)
        0x50,                      // unused
        0xFF, 0xFF, 0xFF,          // start color
        0xFF, 0xFF, 0xFF           // end color
    };

    // Palette B
    public static int[] gradientColorsB = {
        0x00, 0x66, 0xCC, 0xFF,   // start color (light blue)
        0xFF, 0xCC, 0xFF,          // end color (pink)
        0x50,                      // unused
        0x99, 0x66, 0x99,          // start color (purple/pink)
        0x66, 0x99, 0xCC           // end color (blue)
    };

    // Palette C (dark), one gradient over the whole screen
    public static int[] gradientColorsC = {
        0x00, 0x24, 0x24, 0x24,   // start color (dark gray)
        0x3F, 0x11, 0x11           // end color (dark red)
    };

    /**
     * Passed as bandSize to every drawGradient call in drawBar, so the automatic band size is not
     * used there.
     */
    public static int gradientSteps = 10;  // height in pixels of one gradient band

// ===== Scroll overlay state =====

    public static byte[] scrollPattern = {
        0, 1, 0, 2, 0, 0, 2, 1, 0, 0, 1, 2,
        0, 1, 0, 2, 1, 2, 1, 0, 1, 2, 1, 0,
        2, 0, 1, 2, 1, 0, 1, 0, 2, 0, 1, 2, 1, 0
    };
    public static byte scrollSpeed = 4;   // pixels per scroll update

    /**
     * Screen x of the first strip piece; load sets it to minus the player's start x, and
     * updateScroll shifts it as the view moves.
     */
    public static short scrollOffset;

    /**
     * Width of each strip piece, and of each column in the overlay image.
     */
    public static short scrollTileWidth = 40;

    public static short scrollStripHeight = 40;
    /**
     * Set once from scrollPattern; drawScrollStrip draws nothing for pieces at or past this index.
     */
    public static short scrollPatternLength = (short) scrollPattern.length;

// ===== Sprite pools, selected by the type argument of addSprite (1..5) =====
    public static Sprite[] obstacles;

    /**
     * Pool counts are high-water marks: addSprite raises them only when it creates a new Sprite,
     * and reusing an inactive slot leaves them unchanged, so they count filled slots, active or
     * not.
     */
    public static short obstacleCount = 0;

    /**
     * Pool 2; load allocates it but places no sprites in it.
     */
    public static Sprite[] sprites2;

    public static short activeCount2 = 0;

    /**
     * Pool 3, allocated three slots larger than the header count.
     */
    public static Sprite[] sprites3;

    public static short activeCount3 = 0;

    /**
     * Pool 4, filled by load from records with codes 12 and 13.
     */
    public static Sprite[] actors;

    public static short actorCount = 0;

    /**
     * Pool 5, allocated by load with 4 slots.
     */
    public static Sprite[] sprites5;

    public static short activeCount5 = 0;

    // Counts 0..3, advanced once per drawBackground call
    static byte animationTick = 0;

// ===== Tile index of a pixel position =====
    public static final short cellAt(int pixelX, int pixelY) {
        // Truncating division snaps a pixel to its cell; e.g. (95, 130) with 20 columns is column
        // 2, row 3, index 62.
        short tileCol = (short)(pixelX / 40);
        short tileRow = (short)(pixelY / 40);
        return (short)(tileCol + tileRow * columns);
    }

// ===== Map data accessors =====
    public static final byte tileAt(int pixelX, int pixelY) {
        // tileIndex does not divide by 40, so despite the parameter names the arguments are the
        // cell column and row; cellAt is the pixel version.
        return tiles[tileIndex(pixelX, pixelY)];
    }

    public static final byte itemAt(int pixelX, int pixelY) {
        // Like tileAt, the arguments go straight to itemIndex, which uses wallCols as the row
        // width.
        return items[itemIndex(pixelX, pixelY)];
    }

    public static final short itemIndex(int pixelX, int pixelY) {
        return (short)(pixelX + pixelY * wallCols);
    }

    public static final short columnOf(short index) {
        // Inverse of itemIndex: recovers the column and row of a wall-map index.
        return (short)(index % wallCols);
    }

    public static final short rowOf(short index) {
        return (short)(index / wallCols);
    }

    public static final short tileIndex(int pixelX, int pixelY) {
        // Row-major index from column and row; column 3, row 2 with 20 columns gives 43.
        return (short)(pixelX + pixelY * columns);
    }

    public static final short cellX(short index) {
        // Top-left pixel of a cell: index 62 with 20 columns gives x = 2*40 = 80, and cellY gives
        // 3*40 = 120.
        return (short)(index % columns * 40);
    }

    public static final short cellY(short index) {
        return (short)(index / columns * 40);
    }

    // Frame table: [count, frameY, frameX] per tile type, indexed by tile-1

    public static final byte tileKind(int tileType) {
        // Returns the frame count from the tile's entry; tile values of zero or less have no entry
        // and yield 3.
        return (tileType > 0) ? frameTable[(tileType - 1) * 3] : 3;
    }

// ===== Load animated floor tile frame table =====
    public static final void loadTiles() throws Exception {
        // Entry 32 holds a count byte followed by three bytes for each animated tile type, copied
        // straight into frameTable.
        byte[] data = Assets.readPack("/d.pak", 32);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte count = in.readByte();
        // count is a signed byte, so a stored count above 127 reads as negative and this
        // allocation throws to the caller.
        frameTable = new byte[count * 3];

        for (short index = 0; index < count; index++) {
            frameTable[index * 3] = in.readByte();
            frameTable[index * 3 + 1] = in.readByte();
            frameTable[index * 3 + 2] = in.readByte();
        }

        in.close();
    }

// ===== Load sprite definitions from asset file index 31 =====

    public static final void loadLevels() throws Exception {
        // Any exception, including a truncated stream, is swallowed below, leaving the Sprite
        // tables filled only as far as reading got.
        try {
            byte[] data = Assets.readPack("/d.pak", 31);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            byte setCount = in.readByte();       // animation set count
            Sprite.animations = new byte[setCount][][];

// Read animation data
            for (short set = 0; set < setCount; set++) {
                byte animCount = in.readByte();   // animation count in this set
                Sprite.animations[set] = new byte[animCount][];
                for (short anim = 0; anim < animCount; anim++) {
                    byte length = in.readByte();
                    Sprite.animations[set][anim] = new byte[length];
                    for (short pos = 0; pos < length; pos++) {
                        byte value = in.readByte();
                        // Negative bytes are not stored, so those positions keep the array default
                        // of 0.
                        if (value > -1) {
                            Sprite.animations[set][anim][pos] = value;
                        }
                    }
                }
            }

// Read frame data table
            short total = in.readShort();           // total entries
            // total - setCount fits exactly when total counts each set's count short as well as
            // its frame shorts: two sets of 3 and 1 frames have 20 frame shorts and a total of 22.
            Sprite.frameData = new short[total - setCount];
            Sprite.frameOffsets = new short[setCount];

            short offset = 0;                  // offset counter
            short writeIndex = 0;              // frame write index
            for (short set = 0; set < setCount; set++) {
                Sprite.frameOffsets[set] = offset;
                // The count is stored as a short but narrowed to a byte.
                byte frameCount = (byte)in.readShort();   // frame count for this set
                // frameOffsets[set] is where the set's frames start in frameData; with 3 frames in
                // set 0, set 1 starts at 15.
                offset += frameCount * 5;                 // 5 shorts per frame
                for (int frame = 0; frame < frameCount; frame++) {
                    // Each of the five values per frame is doubled, as load does with map
                    // coordinates.
                    Sprite.frameData[writeIndex++] = (short)(in.readShort() * 2);
                    Sprite.frameData[writeIndex++] = (short)(in.readShort() * 2);
                    Sprite.frameData[writeIndex++] = (short)(in.readShort() * 2);
                    Sprite.frameData[writeIndex++] = (short)(in.readShort() * 2);
                    Sprite.frameData[writeIndex++] = (short)(in.readShort() * 2);
                }
            }

            in.close();
        } catch (Exception e) {
            return;
        }
    }

// ===== Load tile map and sprite data from level file =====
    public static final boolean load(GameCanvas canvas, byte level) {
        // maxLevel only ever rises, so it holds the highest level number passed here.
        if (level > GameCanvas.maxLevel) {
            GameCanvas.maxLevel = level;
        }

        // Old resources are freed before the new image set and pack entry are loaded.
        Assets.freeResources();
        boolean success = false;

        try {
            Assets.setImageSet(level);

            byte[] data = Assets.readPack("/d.pak", level);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            floorMapSize = in.readShort();
            pixelWidth = (short)(in.readShort() * 2);
            pixelHeight = (short)(in.readShort() * 2);
            // Floor row width in cells; cellAt, tileIndex, cellX and cellY all depend on it.
            columns = (short)(pixelWidth / 40);
            GameCanvas.mapWidth = pixelWidth / 40;
            GameCanvas.mapHeight = pixelHeight / 40;
            tiles = new byte[floorMapSize];

// Read floor map bytes (handle partial reads)
            int read;
            int offset = 0;
            do {
                // read may return fewer bytes than asked, so this loops until the array is full;
                // at end of stream read gives -1 and the loop stops, leaving the rest of tiles
                // zero.
                read = in.read(tiles, offset, floorMapSize - offset);
                offset += read;
            } while (read != -1 && offset < floorMapSize);

            wallMapSize = in.readShort();
            wallPixelWidth = (short)(in.readShort() * 2);
            // The third short of the wall header is read and discarded so the stream stays
            // aligned.
            in.readShort();
            wallCols = (short)(wallPixelWidth / 40);
            items = new byte[wallMapSize];

// Read wall map bytes
            offset = 0;
            do {
                read = in.read(items, offset, wallMapSize - offset);
                offset += read;
            } while (read != -1 && offset < wallMapSize);

// Sprite counts per pool
            byte spriteCount = in.readByte();   // total sprites
            byte obstacleSlots = in.readByte();  // pool 1 size
            byte slots2 = in.readByte();         // pool 2 size
            byte slots3 = in.readByte();         // pool 3 size (plus 3)
            byte actorSlots = in.readByte();     // pool 4 size

// Reset sprite pools
            obstacleCount = 0;
            activeCount2 = 0;
            activeCount3 = 0;
            actorCount = 0;

// Allocate pool arrays (+3 extra entries in pool 3, 4 entries in pool 5)
            actors = new Sprite[actorSlots];
            obstacles = new Sprite[obstacleSlots];
            sprites2 = new Sprite[slots2];
            sprites3 = new Sprite[slots3 + 3];
            sprites5 = new Sprite[4];

// Place sprites
            for (short i = 0; i < spriteCount; i++) {
                // Each record starts with a code byte and a doubled x and y. Codes 18 to 20 carry
                // 11 more bytes and codes 12 and 13 carry one. Any other code consumes only these
                // five bytes, so a payload under another code would misalign every later read.
                byte tileCode = in.readByte();
                short xPos = (short)(in.readShort() * 2);
                short yPos = (short)(in.readShort() * 2);
                if (tileCode == 0) {
                    GameCanvas.player.setPosition(xPos, yPos);
                    // A player starting at x 600 puts the strip origin at -600.
                    scrollOffset = (short)(-xPos);
                } else if (tileCode >= 18 && tileCode <= 20) {
                    byte task = in.readByte();
                    short range = (short)(40 * in.readByte());
                    byte chance = in.readByte();
                    byte speed = in.readByte();
                    in.readByte();
                    // The three shorts arrive as param5, param3, param4 and are passed to
                    // addSprite in its own order.
                    short param5 = in.readShort();
                    short param3 = in.readShort();
                    short param4 = in.readShort();
                    byte slot = addSprite((byte)1, tileCode,
                            Assets.loadImageByCode(tileCode, level),
                            xPos, yPos, task, range, chance, param3, param4, param5, speed);
                    // If pool 1 is full, addSprite returns -1 and obstacles[-1] throws; the catch
                    // below then treats the load as failed.
                    Sprite.setAnimation(obstacles[slot], (byte)2, true, (byte)-1);
                } else if (tileCode == 12) {
                    byte variant = in.readByte();
                    byte slot = addSprite((byte)4, tileCode, (byte)1,
                            xPos, yPos, (byte)0, (short)0, variant, (short)0,
                            (short)0, (short)0, (byte)0);
                    Sprite.setAnimation(actors[slot], (byte)0, true, (byte)-1);
                    // Only code 12 records its slot in doorIndex, and a later code-12 record
                    // overwrites it.
                    GameCanvas.doorIndex = slot;
                } else if (tileCode == 13) {
                    byte variant = in.readByte();
                    byte slot = addSprite((byte)4, tileCode, (byte)1,
                            xPos, yPos, (byte)0, (short)0, variant, (short)0,
                            (short)0, (short)0, (byte)0);
                    Sprite.setAnimation(actors[slot], (byte)0, true, (byte)-1);
                }
            }

            in.close();
            success = true;
        } catch (Exception e) {
            // On any read or placement failure the level number resets to 1 and false is returned;
            // fields already assigned keep their new values.
            GameCanvas.level = 1;
        } finally {
            System.gc();
        }

        return success;
    }

// ===== Fill a rectangle with a banded color gradient (direction 1 = horizontal, else vertical) =====
    public static final void drawGradient(Graphics g, int left, int top, int right, int bottom,
            int startR, int startG, int startB, int endR, int endG, int endB, int direction, int bandSize) {
        // Equal start and end colours need only one fill, and this also skips the step computation
        // below.
        if (startR == endR && startG == endG && startB == endB) {
            g.setColor(startR, startG, startB);
            g.fillRect(left, top, right - left, bottom - top);
            return;
        }
        int length = direction == 1 ? right - left : bottom - top;
        if (length > 0) {
            // Per-pixel color steps in 1/8 units
            int stepR = (endR - startR << 3) / length;
            int stepG = (endG - startG << 3) / length;
            int stepB = (endB - startB << 3) / length;
            int pos = 0;
            int band;
            if (bandSize > 0) {
                band = bandSize;
            } else {
                // With no band size given, each band is a third of the largest step, with a
                // minimum of 1 pixel.
                band = Math.max(Math.max(Math.abs(stepR), Math.abs(stepG)), Math.abs(stepB)) / 3;
            }
            if (band <= 0) {
                band = 1;
            }
            // Each band takes the colour of its first pixel. Truncation can leave the last band
            // short of the end colour: at 190 px the example above gives 244, not 255. The last
            // band can also run up to band - 1 pixels past the far edge.
            for (; pos < length; pos += band) {
                g.setColor(startR + (pos * stepR >> 3), startG + (pos * stepG >> 3), startB + (pos * stepB >> 3));
                if (direction == 1) {
                    g.fillRect(left + pos, top, band, bottom - top);
                } else {
                    g.fillRect(left, top + pos, right - left, band);
                }
            }
        }
    }

// ===== Draw background gradients =====

    private static void drawBar(Graphics g, int fillPercent, byte colorIndex) {
        // Values up to 10, including negatives, pick palette A, 11 to 20 palette B, and 21 to 30
        // palette C; higher values draw nothing.
        if (colorIndex <= 10) {
            // Entry 0 is a percent of canvas height; both palettes here store 0, so the upper
            // gradient starts at the top of the screen.
            int top = GameCanvas.canvasHeight * gradientColorsA[0] / 100;
            // drawBackground computes fillPercent as 65 + (100 - view percent of map height) * 34
            // / 100. It is 99 at the map top, 65 + 50*34/100 = 82 with the view halfway down, and
            // 65 at the bottom, so the split rises as the view descends.
            int split = GameCanvas.canvasHeight * fillPercent / 100;
            drawGradient(g, 0, top, GameCanvas.canvasWidth, split, gradientColorsA[1], gradientColorsA[2],
                    gradientColorsA[3], gradientColorsA[4], gradientColorsA[5], gradientColorsA[6], 2, gradientSteps);
            int stripY = split;
            int bottom = GameCanvas.canvasHeight;
            drawGradient(g, 0, stripY, GameCanvas.canvasWidth, bottom, gradientColorsA[8], gradientColorsA[9],
                    gradientColorsA[10], gradientColorsA[11], gradientColorsA[12], gradientColorsA[13], 2, gradientSteps);
            // The strip goes 40 px above the split, over the bottom of the upper gradient, and is
            // drawn after both gradients so it stays on top.
            stripY -= 40;

            drawScrollStrip(g, stripY);
        } else if (colorIndex > 10 && colorIndex <= 20) {
            int top = GameCanvas.canvasHeight * gradientColorsB[0] / 100;
            int split = GameCanvas.canvasHeight * fillPercent / 100;
            drawGradient(g, 0, top, GameCanvas.canvasWidth, split, gradientColorsB[1], gradientColorsB[2],
                    gradientColorsB[3], gradientColorsB[4], gradientColorsB[5], gradientColorsB[6], 2, gradientSteps);
            int stripY = split;
            int bottom = GameCanvas.canvasHeight;
            drawGradient(g, 0, stripY, GameCanvas.canvasWidth, bottom, gradientColorsB[8], gradientColorsB[9],
                    gradientColorsB[10], gradientColorsB[11], gradientColorsB[12], gradientColorsB[13], 2, gradientSteps);
            stripY -= 40;

            drawScrollStrip(g, stripY);
        } else if (colorIndex > 20 && colorIndex <= 30) {
            // Palette C has only seven entries: a single gradient over the whole canvas, with no
            // scroll strip.
            drawGradient(g, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, gradientColorsC[1],
                    gradientColorsC[2], gradientColorsC[3], gradientColorsC[4], gradientColorsC[5],
                    gradientColorsC[6], 2, gradientSteps);
        }

    }

// ===== Draw wall tiles and map objects =====
    public static final void drawForeground(Graphics g) {
        // Starting from the top-left pixel of the cell that holds the view origin means partly
        // visible cells at the top and left are drawn too.
        short startIndex = cellAt(GameCanvas.viewX, GameCanvas.viewY);
        int tileX = cellX(startIndex);
        short rowStartX = (short) tileX;
        int tileY = cellY(startIndex);

        // Walls are drawn under a full-canvas clip, not under per-cell clips like the floor.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

// Iterate visible tiles (one extra row below) and draw wall tiles
        for (; tileY < GameCanvas.viewBottom + 40; tileY += 40) {
            for (; tileX < GameCanvas.viewRight; tileX += 40) {
                short index = cellAt(tileX, tileY);
                byte wall;
                try {
                    // The index uses floor columns through cellAt; an index outside items counts
                    // as no wall instead of aborting the frame.
                    wall = items[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    wall = -1;
                }

                if (wall > 0) {
                    short screenX = (short)(tileX - GameCanvas.viewX);
                    // With the -50 + 10 here and the +50 and +20 - 4 in the call, each shape is
                    // placed 10 px below and 16 px right of its cell's top-left corner on screen.
                    short screenY = (short)(tileY - GameCanvas.viewY + GameCanvas.viewOffsetY - 50 + 10);
                    GameCanvas.drawShadedPath(g, screenX + 20 - 4, screenY + 50, items[index], 0, 1, 0);
                }
            }

            tileX = rowStartX;
        }

// Draw map objects near the view, in reverse list order
        for (int i = GameCanvas.entities.size() - 1; i >= 0; i--) {
            DmeEvent obj = (DmeEvent) GameCanvas.entities.elementAt(i);
            // tileIndex reads obj.x and obj.y as column and row, so each entity snaps to a cell: x
            // 3, y 2 with 20 columns gives index 43, drawn at (120, 80).
            short objIndex = tileIndex(obj.x, obj.y);
            short objX = cellX(objIndex);
            short objY = cellY(objIndex);
            // Only entities within 80 px (two cells) of the view edges are drawn.
            if (objX >= GameCanvas.viewX - 80 && objX <= GameCanvas.viewRight + 80
                    && objY >= GameCanvas.viewY - 80 && objY <= GameCanvas.viewBottom + 80) {
                short screenX = (short)(objX - GameCanvas.viewX);
                short screenY = (short)(objY - GameCanvas.viewY + GameCanvas.viewOffsetY - 50 + 10);
                if (obj.type == 9) {
                    // Type 9 is drawn 10 px lower than other entities.
                    screenY += 10;
                }
                GameCanvas.drawShadedPath(g, screenX + 20 - 4, screenY + 50, obj.type, obj.motion, obj.direction, obj.frame);
            }
        }
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }


// ===== Advance scroll overlay based on viewpoint movement =====
    public static final void updateScroll(int prevX, int prevY, int curX, int curY) {
        // Only horizontal movement is used, and only when the view x differs from lastViewX.
        if (GameCanvas.viewX != GameCanvas.lastViewX) {
            if (curX < prevX) {
                // The offset moves scrollSpeed px for each whole 8 px of movement: moving 20 px
                // right adds 4 * 2 = 8, while a 5 px move changes nothing.
                scrollOffset = (short)(scrollOffset - scrollSpeed * ((prevX - curX) / 8));
            } else if (curX > prevX) {
                scrollOffset = (short)(scrollOffset + scrollSpeed * ((curX - prevX) / 8));
            }
        }
    }

// ===== Draw scroll overlay strip at screen position y =====
    public static final void drawScrollStrip(Graphics g, int screenY) {
        // patternIndex advances on every 40 px step from scrollOffset, including steps skipped off
        // the left, so the piece at x uses entry (x - scrollOffset) / 40.
        short patternIndex = 0;
        int x = scrollOffset;

        for (; x < GameCanvas.viewRight; x += scrollTileWidth) {
            // Pieces wholly left of the screen are skipped; x = -40 still passes but gets a
            // zero-width clip.
            if (x >= -scrollTileWidth) {
// Read pattern digit (column in the overlay image)
                byte column;
                // Nothing is drawn past the end of the pattern, so the strip spans pattern length
                // × 40 px from scrollOffset.
                if (patternIndex < scrollPatternLength && patternIndex >= 0) {
                    column = scrollPattern[patternIndex];
                } else {
                    column = -1;
                }

                if (column >= 0) {
                    short tileX = (short)x;
                    short tileY = (short)screenY;
                    short clipWidth = scrollTileWidth;
                    short clipX;
                    if (tileX < 0) {
                        clipX = 0;
                        // A piece cut by the left edge is clipped from 0 with a reduced width; x
                        // -15 gives a clip 25 px wide.
                        clipWidth = (short)(clipWidth + tileX);
                    } else {
                        clipX = tileX;
                    }

// Draw scroll strip from overlayImage
                    if (clipX < GameCanvas.canvasWidth) {
                        g.setClip(clipX, tileY, clipWidth, scrollStripHeight);
                        // Shifting the image left by column × 40 shows that column of overlayImage
                        // in the clip: column 2 at x 100 places the image at 20, so image pixels
                        // 80 to 119 are shown.
                        short imageX = (short)(tileX - column * scrollTileWidth);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so imageX and tileY give the
                        // image's top-left corner.
                        g.drawImage(Assets.overlayImage, imageX, tileY, 20);
                    }
                }
            }

            patternIndex++;
        }

        // Later drawing must not inherit the last piece's clip.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

// ===== Draw background and floor tiles — main tile renderer called by GameCanvas =====
    public static final void drawBackground(Graphics g, byte colorIndex) {
// Draw background gradients based on the view Y position
        drawBar(g, 65 + (100 - ((GameCanvas.viewY + GameCanvas.viewCenterY) * 100) / pixelHeight) * 34 / 100, colorIndex);

// Advance animation frame
        animationTick++;
        // animationTick cycles through 0, 1, 2, 3 across calls; the floor loop below takes frameX
        // and frameY straight from frameTable.
        if (animationTick >= 4) {
            animationTick = 0;
        }

        short startIndex = cellAt(GameCanvas.viewX, GameCanvas.viewY);
        int tileX = cellX(startIndex);
        short rowStartX = (short) tileX;
        int tileY = cellY(startIndex);

// Iterate visible floor tiles and draw them
        for (; tileY < GameCanvas.viewBottom; tileY += 40) {
            for (; tileX < GameCanvas.viewRight; tileX += 40) {
                short index = cellAt(tileX, tileY);
                byte tile;
                try {
                    // Indices outside tiles are treated as empty instead of aborting the frame.
                    tile = tiles[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    tile = -1;
                }
                if (tile > 0) {
                    // A tile value t uses entry (t - 1) * 3, so values must not exceed the count
                    // loaded by loadTiles; entry + 1 is the sheet row and entry + 2 the sheet
                    // column.
                    int entry = (tile - 1) * 3;
                    byte frameY = frameTable[entry + 1];
                    byte frameX = frameTable[entry + 2];
                    short screenX = (short)(tileX - GameCanvas.viewX);
                    short screenY = (short)(tileY - GameCanvas.viewY + GameCanvas.viewOffsetY);
                    short clipWidth = 40;
                    short clipX;
                    if (screenX < 0) {
                        clipX = 0;
                        // Only the left edge is clamped: screenX -15 gives clip x 0 and a width of
                        // 25.
                        clipWidth = (short)(40 + screenX);
                    } else {
                        clipX = screenX;
                    }
// Set clip rect for the tile cell
                    g.setClip(clipX, screenY, clipWidth, 40);
                    // Offsetting by the frame cell brings sheet cell (frameX, frameY) into the
                    // clip: frameX 2, frameY 1 at screen (40, 60) places the sheet at (-40, 20).
                    short imageX = (short)(screenX - frameX * 40);
                    short imageY = (short)(screenY - frameY * 40);

// Tile types 1-25 from tileImage, 26+ from backdropImage
                    if (tile <= 25) {
                        g.drawImage(Assets.tileImage, imageX, imageY, 20);
                    } else {
                        g.drawImage(Assets.backdropImage, imageX, imageY, 20);
                    }
                }
            }

// Reset x for next row of tiles
            tileX = rowStartX;
        }

// Restore full-screen clip
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

// ===== Place a sprite in pool spriteType, reusing an inactive slot if possible; returns slot or -1 =====

    public static final byte addSprite(byte spriteType, byte tileCode, byte imgIndex, int xPos, int yPos, byte task, short range, byte variant, short param3, short param4, short param5, byte speed) {
        // Types 1 to 5 select a pool; any other type leaves pool null and returns -1.
        short slot = 0;
        boolean placed = false;
        short count = 0;
        Sprite[] pool = null;
        if (spriteType == 1) {
            count = obstacleCount;
            pool = obstacles;
        } else if (spriteType == 2) {
            count = activeCount2;
            pool = sprites2;
        } else if (spriteType == 3) {
            count = activeCount3;
            pool = sprites3;
        } else if (spriteType == 4) {
            count = actorCount;
            pool = actors;
        } else if (spriteType == 5) {
            count = activeCount5;
            pool = sprites5;
        }

        if (pool != null) {
            // The filled slots are scanned first for an inactive sprite, which is re-initialised
            // in place; these slots are filled in order, so none below count is null.
            while (slot < count && !placed) {
                if (!pool[slot].active) {
                    pool[slot].init(tileCode, imgIndex, xPos, yPos, task, range, variant, param3, param4, param5, speed);
                    placed = true;
                }
                if (!placed) {
                    slot++;
                }
            }

            // Otherwise a new Sprite goes into slot count if the array has room: count 3 in a
            // 5-slot pool with all sprites active gives slot 3 and count 4, while a 3-slot pool
            // returns -1.
            if (!placed && count < pool.length) {
                short next = count;
                count++;
                slot = next;
                pool[slot] = new Sprite(tileCode, imgIndex, xPos, yPos, task, range, variant, param3, param4, param5, speed);
                placed = true;
            }
        }

        // The pool's count is written back only when a sprite was placed.
        if (placed) {
            if (spriteType == 1) {
                obstacleCount = count;
            } else if (spriteType == 2) {
                activeCount2 = count;
            } else if (spriteType == 3) {
                activeCount3 = count;
            } else if (spriteType == 4) {
                actorCount = count;
            } else if (spriteType == 5) {
                activeCount5 = count;
            }

            return (byte) slot;
        }

        return -1;
    }

}
