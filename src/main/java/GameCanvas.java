/*
 * Runs a grid puzzle in which each item, once set moving, turns the item ahead of it into another
 * moving entity, so one push spreads across the board as a chain. A single full-screen canvas is
 * both the screen and the game loop, and nearly all of its state lives in static fields. The
 * constructor lays out the screen and calls run() once. run() asks for a repaint, and paint() ends
 * by handing this object to callSerially, so updates and draws alternate. The static byte state
 * decides what both sides do: splash loading, menus, messages, play, the hint board, the exit
 * animation and result screens. During play the moving entities are DmeEvent objects on a
 * column/row grid; their motion code selects a trajectory for drawing and a step in the state
 * machine of advanceEntity.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas gives the whole display and passes the soft keys as raw negative codes. Runnable lets
 * the canvas hand itself to callSerially, so each finished paint queues the next update.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Only read by drawSoftKeyLabels. When it is false the two label arguments swap sides, so the
     * leftLabel argument ends up at the right edge.
     */
    public static boolean leftHanded = false;
    /**
     * Background colours for splash frames 1 to 4; paint indexes this with logoFrame - 1.
     */
    public static int flashColors[] = {0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF};
    /**
     * One row per item type, one colour per path segment (colorSteps of them). Row 0 is never
     * drawn, because drawPath and drawShadedPath return early for type 0. The drawing loops merge
     * neighbouring equal colours into a single line.
     */
    public static int lightColors[][] = {
        {0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000},
        {0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00},
        {0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000},
        {0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFF0000, 0xFF0000, 0xFF0000},
        {0xFFFF00, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFFFF00},
        {0xFF0000, 0xFF0000, 0xFFFF00, 0xFFFF00, 0xFF0000, 0xFF0000},
        {0xFFFF00, 0xFFFF00, 0xFF0000, 0xFF0000, 0xFFFF00, 0xFFFF00},
        {0x404040, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0x404040},
        {0xFFFF00, 0x404040, 0x404040, 0x404040, 0x404040, 0xFFFF00},
        {0xFFFF00, 0x404040, 0xFFFF00, 0xFFFF00, 0x404040, 0xFFFF00},
        {0x404040, 0xFF0000, 0x404040, 0xFF0000, 0x404040, 0xFF0000}
    };
    /**
     * Shadow colours that match lightColors cell for cell. drawShadedPath draws five offset copies
     * in these colours under the light line, so both tables must keep the same shape.
     */
    public static int darkColors[][] = {
        {0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000},
        {0xE4AC00, 0xE4AC00, 0xE4AC00, 0xE4AC00, 0xE4AC00, 0xE4AC00},
        {0xA60000, 0xA60000, 0xA60000, 0xA60000, 0xA60000, 0xA60000},
        {0xE4AC00, 0xE4AC00, 0xE4AC00, 0xA60000, 0xA60000, 0xA60000},
        {0xE4AC00, 0xA60000, 0xA60000, 0xA60000, 0xA60000, 0xE4AC00},
        {0xA60000, 0xA60000, 0xE4AC00, 0xE4AC00, 0xA60000, 0xA60000},
        {0xE4AC00, 0xE4AC00, 0xA60000, 0xA60000, 0xE4AC00, 0xE4AC00},
        {0x000000, 0xE4AC00, 0xE4AC00, 0xE4AC00, 0xE4AC00, 0x000000},
        {0xE4AC00, 0x000000, 0x000000, 0x000000, 0x000000, 0xE4AC00},
        {0xE4AC00, 0x000000, 0xE4AC00, 0xE4AC00, 0x000000, 0xE4AC00},
        {0x000000, 0xA60000, 0x000000, 0xA60000, 0x000000, 0xA60000}
    };

    /**
     * Index into GameMap.actors of the exit actor. Its animation number marks the level as
     * finished, and the player must stand at it and press Up to leave.
     */
    public static byte doorIndex = 0;
    /**
     * Grid bounds used by advanceEntity. Any entity whose column is outside 1..mapWidth, or whose
     * row is outside 1..mapHeight, is marked removed with motion 23.
     */
    public static int mapWidth = 8;

    public static int mapHeight = 6;

    public static boolean levelComplete = false;

    /**
     * Type of the last entity that entered motion 3 or 29. updateEntities finishes the level only
     * when this is 10 once everything has settled.
     */
    public static int lastToppledType = 0;
    /**
     * Grid cell the player acts on when picking up, dropping and showing hints. startLevel sets it
     * from the player's position.
     */
    public static int cursorX = 0;
    public static int cursorY = 4;
    /**
     * Item type the player is carrying, or 0 when empty. A non-zero value makes drawSprite draw
     * the item over the player and makes a settled board count as a failure.
     */
    public static byte heldTileType = 0;
    /**
     * Recomputed by every updateEntities call after removals: true while any entity is left in the
     * list.
     */
    public static boolean dominoesInMotion = false;
    /**
     * Set by the first spawnEntity of an attempt, which also restarts sound 0. Together with
     * dominoesInMotion it arms the end-of-attempt check.
     */
    public static boolean hasSpawned = false;
    /**
     * Drawn length of a path in pixels. Trajectory directions are in thousandths, so a direction
     * of 1000 gives 1000 * 50 / 1000 = 50 px. It also sets the height of a hint-board cell.
     */
    public static int pathLength = 50;

    /**
     * Passed to drawThickLine, which draws 1, 2, 3 or 5 parallel lines. Any value above 4 gives
     * all five.
     */
    public static int lineWidth = 8;

    /**
     * Number of consecutive updateEntities calls in which no entity was moving. It drops back to 0
     * as soon as one moves.
     */
    public static int idleTicks = 0;
    /**
     * Segments per path, taken from the width of the colour tables (6).
     */
    public static final int colorSteps = lightColors[0].length;
    /**
     * One Vector of frames per motion code; each frame is an int[4] of start x, start y, direction
     * x and direction y. initTrajectories fills it, and it must run before any path is drawn or
     * updateEntities runs.
     */
    public static Vector[] trajectories;
    /**
     * The DmeEvent objects currently on the grid. resetEntities recreates the list, and each
     * update first drops the entries in motion 23.
     */
    public static Vector entities;
    /**
     * Item drawn over the player while carrying. pickUpTile creates it in motion 3, and drawSprite
     * rewrites its direction and frame every time it is drawn.
     */
    public static DmeEvent heldEntity;
    /**
     * Set at the end of layout in the constructor. paint and run do nothing until it is true, and
     * paint schedules the next run only inside that check.
     */
    public static boolean ready = false;
    /**
     * Set by keyReleased and cleared only by keyPressed. Because of this, the release handling in
     * run repeats on every update until another key goes down.
     */
    boolean keyWasReleased = false;

    /**
     * Time at which the last game-view paint began. run subtracts it to pace play at gameLoopDelay
     * milliseconds per frame.
     */
    private static long frameStartTime = 0;

    /**
     * A menu is an array of string ids. Each entry is both the text index passed to
     * Assets.getString and the action code matched in keyPressed.
     */
    public final byte[] mainMenu =
            {
                1, 4, 3, 7
            };

    public byte[] optionsMenu =
            {
                2, 1, 4, 3, 7
            };

    public byte[] soundMenu =
            {
                8, 10
            };

    public byte[] helpMenu =
            {
                23, 32, 34
            };

    /**
     * Its single entry is the level screen's title, drawn followed by the level number. On this
     * screen, up and down change the level rather than the selection.
     */
    public byte[] levelMenu =
            {
                28
            };

    /**
     * Menu currently shown. previousMenu and savedMenuState hold the single step of history that
     * the back soft key (-6) restores.
     */
    public byte[] currentMenu;
    public byte[] previousMenu;
    public byte savedMenuState = 0;
    /**
     * Which menu screen is active, as set in keyPressed and run: 0 main, 1 options, 2 sound, 3
     * level select, 4 help.
     */
    public byte menuState = 0;
    /**
     * Cleared by startLevel and set again after a level is finished or failed. While it is true,
     * the help entry 34 starts the tutorial at once instead of asking first.
     */
    public static boolean firstRun = true;
    /**
     * Must stay above colorTextDim and colorTextBright, because static fields are initialised in
     * source order and those two copy entries 1 and 2 from it.
     */
    public static final int[] palette =
            {
                0x3366,
                0x3366,
                0xFF9900,
                0x3366,
                0x3366
            };

    private static int colorSky = 0x66FF;

    private static int colorHighlight = 0x3366;

    private static int colorTextDim = palette[1];

    private static int colorTextBright = palette[2];

    private static int colorWhite = 0xFFFFFF;

    private static int colorShadow = 0x000000;

    private static int colorPanel = 0x66CC;

    /**
     * ARGB value with alpha 0xDD. It gives the translucent fill of framed images and of the hint
     * board.
     */
    private static int colorTransparent = 0xDD333333;

    private static int colorFallbackGray = 0x333333;

    private static int colorLine = 0xFFFFFF;

    private static int colorLineSoft = 0x3366;

    private static int colorFrame3 = 0xD69200;

    private static int colorFrame2 = 0xFFEC15;

    private static int colorFrame1 = 0x9C5800;

    private static int colorFrame0 = 0x000000;

    /**
     * The border colours include an opaque alpha byte because createFrameImage writes them into an
     * ARGB pixel array. The colorFrame values without alpha feed setColor in the fallback drawing
     * path.
     */
    private static int colorBorderLight = 0xFFD69200;

    private static int colorBorderMid = 0xFFFFEC15;

    private static int colorBorderDark = 0xFF9C5800;

    /**
     * Target length of one play frame in milliseconds, kept by the sleep at the end of the game
     * branch in run.
     */
    public static short gameLoopDelay = 20;

    public static short lineHeight = 18;

    /**
     * Number of rows the menu list area is sized for. It is also the cut-off above which a menu
     * scrolls, showing two rows on each side of the selection.
     */
    public static byte visibleItems = 5;

    /**
     * Lines per page of the full-screen message. It is also passed to Assets.openStore during
     * loading.
     */
    public static byte messageLines = 5;

    public static int textX = 3;

    public static int textMaxWidth = 89;

    public static int textYOffset = 5;

    /**
     * Lines per page of the in-game message box; it also sets the height of the box's frame image.
     */
    public static byte inputLines = 3;

    public static short titleGap = 2;

    public static short subtitleGap = 5;

    public static short footerY = 5;

    public static byte borderWidth = 4;

    /**
     * Number of paints between colour changes of the flashing border.
     */
    public static short colorCycleInterval = 20;

    public static byte menuInputDelay = 50;

    public static byte inputPollDelay = 50;

    public static short splashDelay = 1500;

    /**
     * Splash frames 1 to logoFrameCount - 1 show the logo images loaded one by one. At
     * logoFrameCount the packed images load, and one frame later the remaining assets load.
     */
    public static byte logoFrameCount = 5;

    /**
     * The splash stops advancing at this frame and waits for a key. keyPressed then sets logoFrame
     * one higher, and the next run opens the menu.
     */
    public static byte splashEndFrame = 11;

    public static short titleHeight = 36;

    /**
     * Extra pixels around the view. Actors, obstacles and projectiles inside this margin stay
     * visible and keep updating.
     */
    public static short collisionMargin = 160;

    public static short scrollOffset = 0;

    private static short textWidth;

    private static short listTop = 0;

    private static short boardLeft = 0;

    private static short boardTop = 0;

    private static short boardWidth = 0;

    private static short boardHeight = 0;

    /**
     * Hint-board page currently shown, from 0 to pageCount - 1. Left and right wrap it around.
     */
    private static byte selectedTile = 0;

    private static int maxCharWidth = 0;

    private static int cellWidth = 0;

    private static int cellHeight = 0;

    private static int cols = 0;

    private static int rows = 0;

    /**
     * Items per hint-board page, computed as cols * rows - 3. With 4 columns and 2 rows that gives
     * 5, so the 10 items fill 2 pages.
     */
    private static int itemsPerPage = 0;

    private static int pageCount = 0;

    /**
     * Number of item types. It is also the distance from an item's name string (36 + type - 1) to
     * its description string.
     */
    private static int totalItems = 10;

    private static int hintX = 0;

    private static int hintTopY = 0;

    private static int hintBottomY = 0;

    private static int hintWidth = 0;

    private static int hintHeight = 0;
    private static Image hintImage;
    private static Image messageImage = null;

    private static short logoY = 0;

    private static short bottomLineOffset = 0;

    private static short logoBottomY = 0;

    /**
     * Recomputed in the constructor. The static initialiser works because footerY and lineHeight
     * are declared above it.
     */
    private static int menuStartY = footerY + lineHeight;
    public byte menuIndex = 0;
    /**
     * State codes that paint, run and keyPressed compare against state.
     */
    public static byte stateGame = 0;
    public static byte stateSplash = 1;
    public static byte stateMenu = 2;
    public static byte stateDialog = 3;
    public static byte stateOverlay = 4;
    public static byte stateMessage = 6;
    public static byte stateTryAgain = 8;
    public static byte stateGameOver = 9;
    public static byte stateHintPick = 10;
    public static byte stateWinAnim = 11;
    public static byte stateEnding = 12;
    /**
     * Paints left for the blinking centre message. paint shows messageText on two paints out of
     * every four and counts this down.
     */
    public static byte messageTicks = 0;
    public static String messageText;

    /**
     * Splash progress counter stepped by run; logoFrameCount and splashEndFrame mark what happens
     * at each value.
     */
    public static byte logoFrame = 0;
    /**
     * Tick counter of the exit animation. keyPressed also requires it to be 0 before an exit can
     * begin.
     */
    public static byte animTick = 0;
    /**
     * During the exit animation a caption shows up to this tick; after it, the panels around the
     * exit close in.
     */
    public static byte animStartTick = 10;
    public static boolean flashing = false;
    public static int flashR = 0xFF;
    public static int flashG = 0xFF;
    public static int flashB = 0xFF;
    public static short flashTick = 0;
    /**
     * Number of steps the closing panels take to reach the exit point; each edge moves its
     * distance divided by this per step.
     */
    public static byte cellScale = 15;
    /**
     * Inward movement of each panel edge per step, never less than 1 px.
     */
    public static int dxLeft = 0;
    public static int dyTop = 0;
    public static int dxRight = 0;
    public static int dyBottom = 0;
    /**
     * Current inner edges of the closing panels; paint fills everything outside this rectangle.
     */
    public static int clipLeft = 0;
    public static int clipRight = 0;
    public static int clipTop = 0;
    public static int clipBottom = 0;
    /**
     * Handshake between paint and run. Result screens and the hint board set it once drawn, and
     * run or keyPressed act on it, so each screen appears before a long sleep or load starts.
     */
    boolean redrawn = false;
    public static byte state = 0;
    private boolean animating;
    public static int viewWidth;

    public static int viewHeight;

    public static int viewX;

    public static int viewY;
    public static int viewRight;
    public static int viewBottom;

    /**
     * Screen x at which the camera keeps its target when player.lastFacing is -1: width/2 +
     * width/8, which is 110 on a 176 px view. viewMarginX (width/4, here 44) is used otherwise, so
     * the free room on screen depends on facing.
     */
    public static int viewCenterX;

    public static int viewMarginX;

    public static int viewCenterY;

    public static int viewOffsetY;

    /**
     * Non-zero while the free camera is active; the view then follows cursorPosX and cursorPosY
     * instead of the player.
     */
    public static byte cursorMode = 0;

    /**
     * Free-camera target in map pixels. It starts at the player's position and moveCursor keeps it
     * inside the map.
     */
    public static int cursorPosX;

    public static int cursorPosY;

    /**
     * Key code of the direction held in free-camera mode. -1 means none yet; a key release sets 0,
     * which matches no case in moveCursor, so movement stops.
     */
    public static int cursorDirection = -1;

    /**
     * Free-camera movement per update: a tenth of the shorter view side.
     */
    public static short cursorStep = 0;

    /**
     * Set by key 0 in free-camera mode. run then leaves the mode and recentres the view on the
     * player.
     */
    public static boolean cursorStopped = false;

    /**
     * View position from before this update's scroll, passed to GameMap.updateScroll together with
     * the new position.
     */
    public static int lastViewX;

    public static int lastViewY;

    public static byte level = 1;

    /**
     * Highest level selectable on the level screen. advanceLevel raises it, and so does the digit
     * sequence entered on that screen.
     */
    public static byte maxLevel = level;

    public static int canvasWidth;

    public static int canvasHeight;

    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Line advance used for wrapped text and for the soft-key labels.
     */
    private static int lineFontSpacing = boldFont.getHeight() + 2;

    /**
     * Start index in inputText of the page being shown.
     */
    private static int inputCursor;

    /**
     * Index just after the last character drawn, as returned by drawWrappedText. When it equals
     * inputCursor or the text length, there is no further page.
     */
    private static int inputEnd;

    public static Player2 player;

    public static Sprite companion;
    private boolean messageBoxOpen = false;
    String inputText;

    /**
     * Bottom loading bar shown during the splash; run steps it as assets load.
     */
    private static ProgressBar progressBar = null;
    private static boolean needsRestart = false;
    /**
     * True while the full-screen message is asking for confirmation. Fire then starts the
     * tutorial, and -6 cancels.
     */
    public static boolean awaitingConfirm = false;
    public static boolean inTutorial = false;
    /**
     * Level to restore when leaving the tutorial, which runs as level 0.
     */
    public static byte previousLevel = 1;

    /**
     * Player cell where the tutorial last opened an item message, so standing on the same cell
     * does not reopen it every frame.
     */
    public static short lastHintPos = -1;

    /**
     * Digit key codes checked on the level screen. Canvas.KEY_NUM0..KEY_NUM9 equal the character
     * codes of '0'..'9', so these char literals match keyPressed codes directly.
     */
    public static int[] cheatCode = new int[]
            {
                '7', '0', '3', '1', '3', '7', '9'
            };

    /**
     * How many leading entries of cheatCode have been matched so far.
     */
    public static int cheatIndex = 0;

    /**
     * Lays out everything derived from the screen size, then calls run() once to start the
     * update/paint cycle. Item-name strings 36..44 must be readable here already, because the hint
     * board's cell width is measured from them.
     */
    public GameCanvas() {
        menuStartY = footerY + lineHeight;
        viewOffsetY = 0;
        viewWidth = canvasWidth = getWidth();
        canvasHeight = getHeight();
        viewHeight = canvasHeight - viewOffsetY;
        viewX = 0;
        viewY = viewOffsetY;
        viewRight = viewX + viewWidth;
        viewBottom = viewY + viewHeight;
        // Camera anchors. On a 176 px wide view, viewCenterX = 88 + 22 = 110 and viewMarginX = 44;
        // a 176x208 view gives a cursorStep of 17.
        viewCenterX = (viewWidth >> 1) + (viewWidth >> 3);
        viewMarginX = viewWidth >> 2;
        viewCenterY = viewHeight >> 1;
        cursorStep = (short) (Math.min(viewHeight, viewWidth) / 10);
        textWidth = (short) (viewWidth - 10);
        ready = true;

        state = stateSplash;
        logoFrame = 0;
        // 4 px loading bar along the bottom edge.
        progressBar = new ProgressBar(0, canvasHeight - 4, canvasWidth, 4);
        // The hint board is inset by a tenth of the width on each side. Its height also reserves
        // 20 px plus max(height/10, titleHeight) at both top and bottom.
        boardLeft = (short) (canvasWidth / 10);
        boardTop = (short) (canvasHeight / 10);
        boardWidth = (short) (canvasWidth - 2 * (canvasWidth / 10));
        boardHeight = (short) (canvasHeight - 20 - 2 * Math.max(canvasHeight / 10, titleHeight));
        maxCharWidth = 0;
        // The widest of the names 36..44 in the plain font sets the minimum cell width.
        for (int i = 36; i < 45; i++) {
            if (plainFont.stringWidth(Assets.getString((short) i)) > maxCharWidth) {
                maxCharWidth = plainFont.stringWidth(Assets.getString((short) i));
            }
        }
        // First pass: a cell must hold the widest name plus 4 px, and a pathLength-high path plus
        // one text line and padding. Counting the whole cells that fit gives cols, rows,
        // itemsPerPage and pageCount. The second pass then stretches the cells so they fill the
        // board evenly.
        cellWidth = maxCharWidth + 4;
        cellHeight = pathLength + 4 + plainFont.getHeight() + 4;
        cols = boardWidth / cellWidth;
        rows = (boardHeight + 20) / cellHeight;
        itemsPerPage = (cols * rows) - 3;
        // Ceiling division: 10 items at 4 per page give 2 pages, plus 1 for the remainder, so 3.
        pageCount = totalItems / itemsPerPage + (totalItems % itemsPerPage > 0 ? 1 : 0);
        cellWidth = boardWidth / cols;
        cellHeight = (boardHeight + 20) / rows;
        hintWidth = maxCharWidth + 8 + 4;
        hintHeight = plainFont.getHeight() + 8 + 4;
        // The item-name box is centred horizontally. It sits either at the top of the board area
        // or flush with its bottom.
        hintX = (canvasWidth >> 1) - (hintWidth >> 1);
        hintTopY = boardTop;
        hintBottomY = boardTop + boardHeight - hintHeight;

        // Starts the cycle: run() asks for a repaint, and paint() queues run() again through
        // callSerially.
        run();

    }

    /**
     * Loads the current level and places the player, cursor cell and camera at their start. The
     * cursor cell is taken 20 px right of the player's position. centerView jumps the camera
     * there, and lastViewX/Y record that spot before one scrollView step. Progress is saved for
     * every level except the tutorial (level 0), and save failures are ignored.
     */
    public final void startLevel() {
        GameMap.load(this, level);
        resetEntities();
        player.reset();
        cursorX = GameMap.columnOf(GameMap.cellAt(player.posX + 20, player.posY));
        cursorY = GameMap.rowOf(GameMap.cellAt(player.posX + 20, player.posY));

        centerView(player.posX, player.posY);
        lastViewX = viewX;
        lastViewY = viewY;
        scrollView(player.posX, player.posY, (byte) 24);
        cursorMode = 0;
        animTick = 0;
        flashing = false;
        flashTick = 0;

        // Cleared here; startTutorial sets it back to true right after calling this method.
        firstRun = false;
        if (level != 0) {
            try {
                Assets.saveProgress();
            } catch (Exception err) {
            }
        }
    }

    /**
     * Runs the tutorial as level 0 and keeps the current level in previousLevel for returnToMenu.
     * The message-box image is built only on first use, sized for inputLines lines plus 17 px of
     * frame and padding.
     */
    public final void startTutorial() {
        awaitingConfirm = false;
        previousLevel = (byte) level;
        level = 0;
        if (messageImage == null) {
            messageImage = createFrameImage(canvasWidth, lineFontSpacing * inputLines + 17);
        }
        sleep(100);
        startLevel();
        firstRun = true;

        state = stateGame;
        menuIndex = 0;
        Assets.stopSound();
        Assets.selectLevelMusic();
        Assets.playSound(Assets.levelMusic);
        inTutorial = true;
    }

    /**
     * Puts progress back to level 1, resets the player and saves; a failed save is ignored.
     */
    public final void resetProgress() {

        level = 1;
        player.reset();
        try {
            Assets.saveProgress();
        } catch (Exception err) {
        }
    }

    /**
     * Moves to the next level, up to level 30, and raises maxLevel when a new level is reached. At
     * level 30 it sets the game-over state instead.
     */
    private void advanceLevel() {

        if (level < 30) {
            level++;
            if (level > maxLevel) {
                maxLevel = level;
            }
        } else {
            state = stateGameOver;
        }
    }

    /**
     * Leaves play for the menus. From the tutorial it restores the saved level and the main-menu
     * history. Otherwise it opens menuState 1; when the level was started from the level screen,
     * currentMenu is optionsMenu there, whose item 2 resumes play. Music restarts only when asked,
     * so hideNotify can call this without sound.
     */
    public final void returnToMenu(boolean playMenuMusic) {

        messageBoxOpen = false;
        if (playMenuMusic) {
            Assets.stopSound();
            Assets.playSound(7);
        }
        if (inTutorial) {
            inTutorial = false;

            state = stateMenu;

            savedMenuState = 0;
            previousMenu = mainMenu;
            menuIndex = 0;
            level = previousLevel;
        } else {
            state = stateMenu;

            menuIndex = 0;
            menuState = 1;
        }
        awaitingConfirm = false;
    }

    /**
     * Handles a key according to the current state. Result screens ignore keys entirely. Raw
     * negative codes other than the soft and select codes -5, -6 and -7 are turned into game
     * actions, so handlers can test both action constants (UP, FIRE and so on) and digit codes.
     * The splash handling at the end runs after the state switch.
     */
    public final void keyPressed(int keyCode) {

        // Every key press resets the player's queue timer.
        Player2.queueTimer = 0;

        keyWasReleased = false;
        if (state == stateDialog || state == stateTryAgain || state == stateOverlay || state == stateGameOver) {
            return;
        }

        if (keyCode < 0
                && keyCode != -6
                && keyCode != -7
                && keyCode != -5) {
            keyCode = getGameAction(keyCode);
        }

        if (state == stateGame) {

            player.idleTime = 0;

            // Checked before the branch below. Key 0 then falls through to the normal key switch
            // instead of becoming a camera direction.
            if (cursorMode != 0
                    && keyCode == Canvas.KEY_NUM0) {
                cursorStopped = true;
            }

            if (cursorMode != 0
                    && !cursorStopped) {

                // While the free camera is moving, key 9 still opens the hint board. Every other
                // key becomes the camera direction, which moveCursor applies on each update until
                // release.
                if (keyCode == Canvas.KEY_NUM9) {
                    state = stateHintPick;

                    selectedTile = 0;
                    redrawn = false;
                } else {
                    cursorDirection = keyCode;
                }
            } else {

                // Most play keys only set player.pendingAction, which Player2 acts on in its own
                // update.
                switch (keyCode) {

                    // Either soft key leaves play for the menus and restarts the menu music.
                    case -7:
                    case -6:
                        returnToMenu(true);
                        break;

                    case KEY_NUM1:
                        player.pendingAction = 5;
                        break;

                    case FIRE:
                    case KEY_NUM5:
                    case -5:

                        // Fire pushes only when no message box is open, but it sets action 10 in
                        // every case.
                        if (!messageBoxOpen) {
                            player.pushBlock();
                        }
                        player.pendingAction = 10;
                        break;

                    case Canvas.KEY_NUM9:
                        state = stateHintPick;

                        selectedTile = 0;
                        redrawn = false;
                        break;

                    case UP:
                    case KEY_NUM2: {
                        player.pendingAction = 2;

                        // Up also tries to leave through the exit actor. The player's box is
                        // tested against a rectangle 10 px wider than the exit on each side, from
                        // 20 px above its top to 20 px below its bottom. The exit must also be in
                        // animation 2, and the animation must not have started.
                        Sprite target = GameMap.actors[doorIndex];

                        if (target.active && target.visible
                                && isInsideRect(player, target.posX - 10, target.posY - target.height - 20, target.posX + target.width + 10, target.posY + 20)
                                && target.animation == 2 && animTick == 0) {
                            animTick = 0;
                            state = stateWinAnim;

                            Sprite.setAnimation(player, (byte) 12, true, (byte) 1);
                            Sprite.advanceFrame(player);

                            // The exit point on screen sets each panel's step. With a 176 px
                            // screen and the player at screen x 60, dxLeft = 60/15 = 4 and dxRight
                            // = 116/15 = 7, so both edges meet near x 60 after about 15 steps.
                            int dx = player.posX - viewX + 20;
                            int dy = target.posY + 20 - viewY + viewOffsetY - 20;
                            clipLeft = 0;
                            clipRight = canvasWidth;
                            clipTop = 0;
                            clipBottom = canvasHeight;
                            dxLeft = Math.max(dx / cellScale, 1);
                            dxRight = Math.max((canvasWidth - dx) / cellScale, 1);
                            dyTop = Math.max(dy / cellScale, 1);
                            dyBottom = Math.max((canvasHeight - dy) / cellScale, 1);
                        }
                    }
                    break;

                    case DOWN:
                    case KEY_NUM8:

                        // With a message box open, down pages through it. It closes on the last
                        // page and otherwise moves to the next page.
                        if (messageBoxOpen) {

                            if (inputCursor == inputEnd || inputEnd == inputText.length()) {
                                messageBoxOpen = false;
                            } else {
                                inputCursor = inputEnd;
                            }
                        } else {
                            player.pendingAction = 3;
                        }
                        break;

                    case LEFT:
                    case KEY_NUM4:
                        player.pendingAction = 1;
                        break;

                    case RIGHT:
                    case KEY_NUM6:
                        player.pendingAction = 0;
                        break;

                    case KEY_NUM0:

                        if (!messageBoxOpen) {
                            // Key 0 enters free-camera mode at the player's position, or asks to
                            // leave it if already active; it does nothing while a message box is
                            // open.
                            if (cursorMode == 0) {

                                cursorMode = 1;

                                cursorPosX = player.posX;
                                cursorPosY = player.posY;
                            } else {
                                cursorStopped = true;
                            }
                        }
                        break;
                    case KEY_NUM3:
                        player.pendingAction = 6;
                        break;
                }
            }
        } else if (state == stateMenu) {

            try {

                // On the level screen each key is compared with the next entry of cheatCode. A
                // wrong key restarts the match, and a full match unlocks all 30 levels.
                if (menuState == 3) {
                    if (keyCode == cheatCode[cheatIndex]) {
                        cheatIndex++;
                    } else {
                        cheatIndex = 0;
                    }

                    if (cheatIndex >= cheatCode.length) {
                        maxLevel = 30;
                        cheatIndex = 0;
                    }
                }

            } catch (Exception ex) {
            }

            // -7, -5, FIRE and 5 all select; -6 goes back; up and down move.
            switch (keyCode) {

                case -7:
                case -5:
                case FIRE:
                case KEY_NUM5: {

                    // The length check matters on the level screen, where menuIndex holds level -
                    // 1 and can be past the end of the one-entry levelMenu. Item 1 opens the level
                    // screen at the current level.
                    if (menuIndex < currentMenu.length && currentMenu[menuIndex] == 1) {

                        savedMenuState = menuState;
                        previousMenu = currentMenu;
                        currentMenu = levelMenu;
                        menuState = 3;

                        menuIndex = (byte) (level - 1);
                    } else if (menuState == 3) {
                        // Selecting on the level screen switches to the overlay state; run starts
                        // the chosen level once paint has drawn it. optionsMenu is left as the
                        // menu to come back to.
                        savedMenuState = menuState;

                        previousMenu = currentMenu;
                        state = stateOverlay;

                        currentMenu = optionsMenu;
                        menuState = 1;

                    } else if (currentMenu[menuIndex] == 2) {
                        // Item 2 resumes play only with lives left and a level of at most 30;
                        // otherwise it shows game over.
                        if (player.lives > 0 && level <= 30) {
                            state = stateGame;
                            Assets.stopSound();
                            Assets.playSound(Assets.levelMusic);
                        } else {
                            state = stateGameOver;
                        }
                    } else if (currentMenu[menuIndex] == 6) {
                        Assets.stopSound();

                        Game.instance.quit();
                    } else if (currentMenu[menuIndex] == 7) {
                        // Item 7 opens the sound submenu and remembers where it came from.
                        savedMenuState = menuState;

                        previousMenu = currentMenu;
                        currentMenu = soundMenu;

                        menuState = 2;
                        menuIndex = 0;
                    } else if (currentMenu[menuIndex] == 8) {
                        // Item 8 toggles sound, stopping playback or restarting sound 7 to match.
                        Assets.soundEnabled = !Assets.soundEnabled;

                        if (Assets.soundEnabled == false) {
                            Assets.stopSound();
                        } else {
                            Assets.playSound(7);
                        }
                    } else if (currentMenu[menuIndex] == 10) {
                        Assets.hintsEnabled = !Assets.hintsEnabled;
                    } else if (currentMenu[menuIndex] == 4) {
                        savedMenuState = menuState;

                        previousMenu = currentMenu;
                        currentMenu = helpMenu;

                        menuState = 4;
                        menuIndex = 0;
                    } else if (currentMenu[menuIndex] == 3) {
                        // Builds the about text from several strings. substitute inserts
                        // versionText in place of the '$' in string 57.
                        setMessage(Assets.getString((short) 0) + "\n"
                                + substitute(Assets.getString((short) 57), Assets.versionText) + "\n"
                                + Assets.getString((short) 16) + Assets.infoText + "\n"
                                + Assets.getString((short) 20) + "\n"
                                + Assets.getString((short) 22) + "\n"
                                + Assets.getString((short) 21));
                        state = stateMessage;
                    } else if (currentMenu[menuIndex] == 23) {
                        setMessage(Assets.getString((short) 24));
                        state = stateMessage;
                    } else if (currentMenu[menuIndex] == 32) {
                        setMessage(Assets.getString((short) 33));
                        state = stateMessage;
                    } else if (currentMenu[menuIndex] == 34) {
                        // Help entry 34 asks for confirmation once a level has been played;
                        // otherwise it starts the tutorial at once.
                        if (!firstRun) {
                            awaitingConfirm = true;
                            setMessage(Assets.getString((short) 35));
                            state = stateMessage;
                        } else {
                            startTutorial();
                        }
                    }
                }
                break;

                case -6: {
                    // Back soft key: quits from the main or options menu, and steps back one level
                    // of history from the other screens.
                    if (menuState == 1
                            || menuState == 0) {
                        Assets.stopSound();

                        Game.instance.quit();
                    } else if (menuState == 3
                            || menuState == 2
                            || menuState == 4) {

                        menuState = savedMenuState;
                        currentMenu = previousMenu;

                        menuIndex = 0;
                    }
                }
                break;

                case UP:
                case KEY_NUM2: {

                    // Selection wraps at both ends. On the level screen, up raises the level but
                    // never past maxLevel or 30.
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = (byte) (currentMenu.length - 1);
                    }

                    if (currentMenu == levelMenu) {
                        if (level < maxLevel) {
                            level++;
                        }

                        if (level > 30) {
                            level = 30;
                        }
                    }
                }
                break;

                case DOWN:
                case KEY_NUM8: {

                    menuIndex++;
                    if (menuIndex > currentMenu.length - 1) {
                        menuIndex = 0;
                    }

                    // On the level screen, down lowers the level, but never below 1.
                    if (currentMenu == levelMenu) {
                        level--;

                        if (level <= 0) {
                            level = 1;
                        }
                    }
                }
                break;
            }
        } else if (state == stateHintPick) {
            // On the hint board, fire, 9 or any soft key returns to play. Left and right turn
            // pages with wrap-around and clear redrawn, so paint draws the new page.
            switch (keyCode) {

                case -7:
                case -6:
                case -5:
                case FIRE:
                case KEY_NUM5:
                case Canvas.KEY_NUM9:
                    state = stateGame;
                    break;

                case LEFT:
                case KEY_NUM4:
                    selectedTile--;
                    if (selectedTile < 0) {
                        selectedTile = (byte) (pageCount - 1);
                    }
                    redrawn = false;
                    break;

                case RIGHT:
                case KEY_NUM6:
                    redrawn = false;

                    selectedTile++;
                    if (selectedTile >= pageCount) {
                        selectedTile = 0;
                    }
                    break;

            }
        } else if (state == stateEnding) {
            // On the ending screen only -7 moves on, to the dialog state, which run then turns
            // into the level screen or the menu.
            switch (keyCode) {
                case -7:
                    state = stateDialog;
                    break;
            }
        } else if (state == stateMessage) {
            switch (keyCode) {
                case -6:
                    // -6 leaves the message for the menu, resetting progress first when
                    // needsRestart is set.
                    if (needsRestart) {
                        resetProgress();
                    }
                    state = stateMenu;
                    awaitingConfirm = false;
                    break;
                case -7:
                case FIRE:
                case KEY_NUM5:

                    // Fire confirms a pending tutorial request. Otherwise it pages forward, and
                    // after the last page it wraps back to page 0.
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                        startTutorial();
                    } else if (inputCursor == inputEnd || inputEnd == inputText.length()) {
                        inputCursor = 0;
                    } else {
                        inputCursor = inputEnd;
                    }
                    break;
                case DOWN:
                case KEY_NUM8:

                    // Down pages the same way as fire but never confirms.
                    if (inputCursor == inputEnd || inputEnd == inputText.length()) {
                        inputCursor = 0;
                    } else {
                        inputCursor = inputEnd;
                    }
                    break;
            }
        }

        // While the splash waits at its last frame, -6 continues with sound off, and -7, 5 or fire
        // continue with sound on. Either way logoFrame moves one past splashEndFrame, so the next
        // run opens the menu.
        if (state == stateSplash
                && logoFrame == splashEndFrame) {
            if (keyCode == -6) {
                Assets.soundEnabled = false;
                logoFrame = (byte) (splashEndFrame + 1);
            }

            if (keyCode == -7
                    || keyCode == KEY_NUM5
                    || keyCode == FIRE) {
                GameCanvas.sleep(200);
                Assets.soundEnabled = true;

                logoFrame = (byte) (splashEndFrame + 1);
            }
        }
    }

    /**
     * Only records the release; run() acts on it in its next update.
     */
    public final void keyReleased(int keyCode) {

        keyWasReleased = true;
    }

    /**
     * Draws both soft-key labels on the bottom line with a one-pixel outline. Four copies go down
     * in colorTextDim, shifted left, right, up and down, then the text in colorTextBright on top.
     * The right label is placed 4 px from the edge using its bold-font width; anchor 20 is
     * TOP|LEFT.
     */
    public static final void drawSoftKeyLabels(Graphics graphicRef, String leftLabel, String rightLabel) {

        graphicRef.setColor(colorTextBright);
        String leftText;
        String rightText;

        if (leftHanded) {
            leftText = leftLabel;
            rightText = rightLabel;
        } else {
            leftText = rightLabel;
            rightText = leftLabel;
        }

        short offsetX = (short) boldFont.stringWidth(rightText);
        graphicRef.setColor(colorTextDim);

        graphicRef.drawString(rightText, canvasWidth - offsetX - 4 - 1, canvasHeight - lineFontSpacing, 20);
        graphicRef.drawString(rightText, canvasWidth - offsetX - 4 + 1, canvasHeight - lineFontSpacing, 20);
        graphicRef.drawString(rightText, canvasWidth - offsetX - 4, canvasHeight - lineFontSpacing - 1, 20);
        graphicRef.drawString(rightText, canvasWidth - offsetX - 4, canvasHeight - lineFontSpacing + 1, 20);
        graphicRef.setColor(colorTextBright);

        graphicRef.drawString(rightText, canvasWidth - offsetX - 4, canvasHeight - lineFontSpacing, 20);
        graphicRef.setColor(colorTextDim);
        graphicRef.drawString(leftText, 3, canvasHeight - lineFontSpacing, 20);
        graphicRef.drawString(leftText, 5, canvasHeight - lineFontSpacing, 20);
        graphicRef.drawString(leftText, 4, canvasHeight - lineFontSpacing - 1, 20);
        graphicRef.drawString(leftText, 4, canvasHeight - lineFontSpacing + 1, 20);
        graphicRef.setColor(colorTextBright);
        graphicRef.drawString(leftText, 4, canvasHeight - lineFontSpacing, 20);
    }

    /**
     * Draws the frame for the current state, then queues run() through callSerially. States other
     * than play go through the first branch. Play, the hint board before it has been drawn, and
     * the first two exit-animation ticks draw the game view instead. Once the hint board has been
     * drawn (redrawn true), nothing in the first branch matches, so the board stays on screen
     * untouched.
     */
    public final synchronized void paint(Graphics g) {

        // DirectGraphics is needed to draw horizontally flipped sprite frames in drawSprite.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        g.setFont(boldFont);

        if (ready) {

            if (state != stateGame && (state != stateHintPick || redrawn) && (state != stateWinAnim || animTick >= 2)) {

                if (state == stateWinAnim) {
                    // Exit animation: first a shadowed caption, then only the panels outside the
                    // shrinking clip rectangle are filled, over the last game frame, so the view
                    // closes in on the exit.
                    if (animTick <= animStartTick) {

                        g.setColor(colorShadow);
                        g.drawString(Assets.getString((short) 18), (canvasWidth >> 1) + 1, (canvasHeight >> 1) - 30 + 1, 17);
                        g.setColor(colorWhite);

                        g.drawString(Assets.getString((short) 18), canvasWidth >> 1, (canvasHeight >> 1) - 30, 17);
                    } else if (animTick >= animStartTick + 1) {

                        g.setColor(colorPanel);

                        g.fillRect(0, 0, clipLeft, canvasHeight);
                        g.fillRect(clipRight, 0, canvasWidth, canvasHeight);
                        g.fillRect(0, 0, canvasWidth, clipTop);
                        g.fillRect(0, clipBottom, canvasWidth, canvasHeight);
                    }
                } else if (state == stateSplash) {
                    // Splash: frames 1 to 4 fill the screen with flashColors and centre the logo.
                    // From frame 6 the gradient screen appears, with the loading bar and caption
                    // until splashEndFrame and the prompt with soft keys after. Frame 5 draws
                    // nothing new.
                    if (logoFrame > 0 && logoFrame < logoFrameCount) {

                        g.setColor(flashColors[logoFrame - 1]);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        g.drawImage(Assets.logoImage, (canvasWidth >> 1) - (Assets.logoImage.getWidth() >> 1), (canvasHeight / 2) - (Assets.logoImage.getHeight() / 2), 20);
                    } else if (logoFrame > logoFrameCount) {

                        g.setColor(colorSky);
                        GameMap.drawGradient(g, 0, 0, canvasWidth, canvasHeight >> 1, 0, 0x66, 0xCC, 0xCC, 0xFF, 0xFF, 2, 6);

                        GameMap.drawGradient(g, 0, canvasHeight >> 1, canvasWidth, canvasHeight, 0xCC, 0xFF, 0xFF, 0, 0x66, 0xCC, 2, 6);
                        g.drawImage(Assets.logoImage, (canvasWidth >> 1) - (Assets.logoImage.getWidth() >> 1), 0, 20);
                        g.drawImage(Assets.splashImage, (canvasWidth >> 1) - (Assets.splashImage.getWidth() >> 1), logoBottomY, 20);

                        if (logoFrame > logoFrameCount && logoFrame < splashEndFrame) {

                            progressBar.paint(g);

                            // Shadowed text: four copies in black offset by one pixel, then white
                            // on top.
                            g.setColor(colorShadow);
                            drawWrappedText(g, Assets.getString((short) 17), 0, 2, textWidth, textX - 1, canvasHeight - 52, 1);
                            drawWrappedText(g, Assets.getString((short) 17), 0, 2, textWidth, textX + 1, canvasHeight - 52, 1);
                            drawWrappedText(g, Assets.getString((short) 17), 0, 2, textWidth, textX, canvasHeight - 53, 1);
                            drawWrappedText(g, Assets.getString((short) 17), 0, 2, textWidth, textX, canvasHeight - 51, 1);
                            g.setColor(colorWhite);
                            drawWrappedText(g, Assets.getString((short) 17), 0, 2, textWidth, textX, canvasHeight - 52, 1);
                        } else {

                            g.setColor(colorShadow);
                            drawWrappedText(g, Assets.getString((short) 27), 0, 2, textWidth, textX - 1, canvasHeight - 52 - 22, 1);
                            drawWrappedText(g, Assets.getString((short) 27), 0, 2, textWidth, textX + 1, canvasHeight - 52 - 22, 1);
                            drawWrappedText(g, Assets.getString((short) 27), 0, 2, textWidth, textX, canvasHeight - 53 - 22, 1);
                            drawWrappedText(g, Assets.getString((short) 27), 0, 2, textWidth, textX, canvasHeight - 51 - 22, 1);
                            g.setColor(colorWhite);
                            drawWrappedText(g, Assets.getString((short) 27), 0, 2, textWidth, textX, canvasHeight - 52 - 22, 1);
                            drawSoftKeyLabels(g, Assets.getString((short) 25), Assets.getString((short) 26));
                        }
                    }
                } else if (state == stateMenu && menuState == 3) {

                    g.setColor(colorPanel);

                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    int dx = (canvasWidth >> 1) - ((Assets.levelSelectImage.getWidth() >> 1));
                    g.drawImage(Assets.levelSelectImage, dx, menuStartY, 20);

                    // One icon per unlocked level. Set 14 gives the icon's position inside the
                    // level image, halved. Set 15 frame 0 marks the current level and frame 1 the
                    // others. Each icon is clipped to its frame rectangle, and the icon sheet is
                    // placed so that frame shows through.
                    for (int i = 1; i <= maxLevel; i++) {
                        int xx = Sprite.lookupFrame(14, i - 1, 0) / 2;

                        int yy = Sprite.lookupFrame(14, i - 1, 1) / 2;
                        int fr = 1;

                        if (i == level) {
                            fr = 0;
                        }

                        int xd = dx + xx;
                        int yd = menuStartY + yy;

                        short w = Sprite.lookupFrame(15, fr, 2);

                        short h = Sprite.lookupFrame(15, fr, 3);
                        g.setClip(xd, yd - h, w, h);
                        g.drawImage(Assets.levelIconsImage, xd - Sprite.lookupFrame(15, fr, 0), yd + (Assets.levelIconsImage.getHeight() - Sprite.lookupFrame(15, fr, 1)), 36);
                    }
                    g.setClip(0, 0, canvasWidth, canvasHeight);

                    String text = Assets.getString((short) currentMenu[0]) + " " + level;
                    g.setColor(colorTextBright);
                    g.drawString(text, (canvasWidth >> 1) - (boldFont.stringWidth(text) >> 1), footerY, 20);
                    drawSoftKeyLabels(g, Assets.getString((short) 29), Assets.getString((short) 13));

                    // The clip reveals only part of the arrows sheet, centred above the bottom
                    // edge.
                    g.setClip(canvasWidth / 2 - 6, canvasHeight - 30, 14, 28);
                    g.drawImage(Assets.arrowsImage, canvasWidth / 2 - 6, canvasHeight - 30, 20);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                } else if (state == stateMenu) {
                    drawMenuBackground(g);
                    short lyy = 0;
                    int item = 0;
                    int current_item = 0;
                    // Works out which rows to draw around the selection. A menu that fits in
                    // visibleItems is drawn whole: menuIndex rows above and the rest below, so
                    // index 2 of 4 gives rows 0..3. Longer menus show visibleItems/2 rows on each
                    // side and wrap indices past either end.
                    byte lines = (byte) (currentMenu.length > 4 ? visibleItems / 2 : 1);
                    byte blines = (byte) (currentMenu.length > 4 ? visibleItems / 2 : 1);

                    if (currentMenu.length <= visibleItems) {
                        lines = menuIndex;
                        blines = (byte) (currentMenu.length - menuIndex - 1);
                    }

                    for (byte i = (byte) (menuIndex - lines); i <= (byte) (menuIndex + blines); i++) {
                        byte j = i;
                        if (i < 0) {
                            j = (byte) (currentMenu.length + i);
                        } else if (i > currentMenu.length - 1) {
                            j = (byte) (i - currentMenu.length);
                        }

                        String text = Assets.getString((short) currentMenu[j]);
                        // Toggle entries 8 and 10 get string 11 or 12 appended, according to
                        // soundEnabled and hintsEnabled.
                        if (currentMenu[j] == 8) {
                            if (Assets.soundEnabled) {
                                text = Assets.getString((short) currentMenu[j]) + Assets.getString((short) 11);
                            } else {
                                text = Assets.getString((short) currentMenu[j]) + Assets.getString((short) 12);
                            }
                        } else if (currentMenu[j] == 10) {
                            if (Assets.hintsEnabled) {
                                text = Assets.getString((short) currentMenu[j]) + Assets.getString((short) 11);
                            } else {
                                text = Assets.getString((short) currentMenu[j]) + Assets.getString((short) 12);
                            }
                        }

                        // The selected row gets a filled bar with a line above and below it, and
                        // bright text; the other rows use the dim colour.
                        if (j == menuIndex) {

                            g.setColor(colorHighlight);

                            g.fillRect(0, listTop + lyy - 3 + scrollOffset, canvasWidth, lineHeight);
                            g.setColor(colorLine);
                            g.drawLine(0, listTop + lyy - 3 + scrollOffset, canvasWidth, listTop + lyy - 3 + scrollOffset);
                            g.drawLine(0, listTop + lyy - 3 + lineHeight + scrollOffset, canvasWidth, listTop + lyy - 3 + lineHeight + scrollOffset);
                        }

                        if (j == menuIndex) {
                            g.setColor(colorTextBright);
                        } else {
                            g.setColor(colorTextDim);
                        }

                        g.drawString(text, canvasWidth >> 1, listTop + lyy, 17);
                        lyy += lineHeight;
                    }

                    String ly = null;
                    // Right soft-key label: string 6 on the main and options menus, string 13 on
                    // the sound and help menus.
                    if (menuState == 1
                            || menuState == 0) {
                        ly = Assets.getString((short) 6);
                    }
                    if (menuState == 2
                            || menuState == 4) {
                        ly = Assets.getString((short) 13);
                    }
                    drawSoftKeyLabels(g, Assets.getString((short) 14), ly);

                    g.setClip(canvasWidth / 2 - 6, canvasHeight - 30, 14, 28);
                    g.drawImage(Assets.arrowsImage, canvasWidth / 2 - 6, canvasHeight - 30, 20);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                } else if (state == stateOverlay
                        || state == stateDialog
                        || state == stateTryAgain
                        || state == stateGameOver) {

                    // Result screens: caption 30 for try again, 19 for game over, 17 for the
                    // overlay and dialog. Setting redrawn afterwards lets run move on.
                    if (state == stateTryAgain) {
                        g.setColor(colorShadow);
                        g.drawString(Assets.getString((short) 30), (canvasWidth >> 1) + 1, (canvasHeight >> 1) - 30 + 1, 17);
                        g.setColor(colorWhite);

                        g.drawString(Assets.getString((short) 30), canvasWidth >> 1, (canvasHeight >> 1) - 30, 17);
                    } else if (state != stateGameOver) {
                        g.setColor(colorShadow);
                        g.drawString(Assets.getString((short) 17), (canvasWidth >> 1) + 1, (canvasHeight >> 1) + 1, 17);
                        g.setColor(colorWhite);
                        g.drawString(Assets.getString((short) 17), canvasWidth >> 1, canvasHeight >> 1, 17);
                    } else {
                        g.setColor(colorShadow);
                        g.drawString(Assets.getString((short) 19), (canvasWidth >> 1) + 1, (canvasHeight >> 1) - 30 + 1, 17);

                        g.setColor(colorWhite);
                        g.drawString(Assets.getString((short) 19), canvasWidth >> 1, (canvasHeight >> 1) - 30, 17);
                    }

                    redrawn = true;
                } else if (state == stateMessage) {

                    drawMenuBackground(g);

                    g.setColor(colorTextDim);
                    // Draws one page starting at inputCursor and records where it stopped;
                    // keyPressed uses that to page.
                    inputEnd = drawMessageText(g, inputCursor, textX, textMaxWidth);

                    // Arrows appear when there is a page after this one or before it.
                    if (inputEnd != inputText.length() || inputCursor != 0) {
                        g.setClip(canvasWidth / 2 - 6, canvasHeight - 16, 14, 14);
                        g.drawImage(Assets.arrowsImage, canvasWidth / 2 - 6, canvasHeight - 30, 20);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }

                    if (awaitingConfirm) {
                        drawSoftKeyLabels(g, Assets.getString((short) 25), Assets.getString((short) 26));
                    } else {
                        drawSoftKeyLabels(g, Assets.getString((short) 15), Assets.getString((short) 13));
                    }
                } else if (state == stateEnding) {
                    g.setColor(colorSky);
                    GameMap.drawGradient(g, 0, 0, canvasWidth, canvasHeight >> 1, 0, 0x66, 0xCC, 0xCC, 0xFF, 0xFF, 2, 3);
                    GameMap.drawGradient(g, 0, canvasHeight >> 1, canvasWidth, canvasHeight, 0xCC, 0xFF, 0xFF, 0, 0x66, 0xCC, 2, 3);
                    g.drawImage(Assets.endingImage, (canvasWidth >> 1) - (Assets.endingImage.getWidth() >> 1), (canvasHeight >> 1) - (Assets.endingImage.getHeight() >> 1), 20);
                    g.setColor(colorTextBright);

                    drawWrappedText(g, Assets.getString((short) 31), 0, 2, canvasWidth - 4, textX - 1, footerY, 1);
                    drawSoftKeyLabels(g, Assets.getString((short) 29), "");
                }
            } else {

                // Game view. The start time recorded here feeds the frame pacing in run.
                frameStartTime = System.currentTimeMillis();
                g.setClip(0, 0, canvasWidth, canvasHeight);
                GameMap.drawBackground(g, level);

                // Draw order sets the overlap: background, actors, foreground layer, player and
                // companion, obstacles, projectiles, then the overlays. Set-13 actors are never
                // drawn; they only trigger messages in run.
                for (short i = 0; i < GameMap.actorCount; i++) {
                    Sprite actor = GameMap.actors[i];
                    if (actor.active && actor.visible && actor.set != 13) {
                        drawSprite(g, dg, actor);
                    }
                }
                GameMap.drawForeground(g);

                if (player.visible) {
                    drawSprite(g, dg, player);
                    drawSprite(g, dg, companion);
                }

                for (short i = 0; i < GameMap.obstacleCount; i++) {
                    Sprite actor = GameMap.obstacles[i];
                    if (actor.active && actor.visible) {
                        drawSprite(g, dg, actor);
                    }
                }

                for (int i = 0; i < Physics.projectiles.length; i++) {
                    Sprite actor = Physics.projectiles[i];
                    if (actor != null) {
                        if (actor.active && actor.visible) {
                            drawSprite(g, dg, actor);
                        }
                    }
                }

                // drawHint may draw an item name here or, in the tutorial, open the message box
                // drawn further down.
                drawHint(g);
                // A 14x14 piece of the arrows sheet goes in the bottom-right corner.
                g.setClip(canvasWidth - 16, canvasHeight - 16, 14, 14);
                g.drawImage(Assets.arrowsImage, canvasWidth - 16, canvasHeight - 30, 20);
                g.setClip(0, 0, canvasWidth, canvasHeight);

                if (messageBoxOpen) {
                    inputEnd = drawMessageBox(g, inputCursor, 0, inputLines);
                }

                if (messageTicks > 0) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(colorWhite);
                    // messageTicks % 4 <= 1 shows the text on two paints out of four, so it blinks
                    // while counting down.
                    if ((messageTicks % 4) <= 1) {
                        drawWrappedText(g, messageText, 0, 5, textWidth, textX, (viewHeight >> 1) - textYOffset, 1);
                    }

                    messageTicks--;
                }

                // Free camera: four arrow frames (set 11, frames 0 to 3) at the top, right, bottom
                // and left edges of the view. Each is clipped to its frame size, and the sheet is
                // positioned with anchor 36 so only that frame shows.
                if (cursorMode != 0) {

                    int topX = ((viewWidth / 2) - (Sprite.lookupFrame(11, 0, 2) / 2));
                    short topY = Sprite.lookupFrame(11, 0, 3);

                    short w = Sprite.lookupFrame(11, 0, 2);
                    short h = Sprite.lookupFrame(11, 0, 3);
                    g.setClip(topX, topY - h, w, h);
                    g.drawImage(Assets.cursorArrowsImage, topX - Sprite.lookupFrame(11, 0, 0), topY + (Assets.cursorArrowsImage.getHeight() - Sprite.lookupFrame(11, 0, 1)), 36);

                    int rightX = viewWidth - Sprite.lookupFrame(11, 1, 2);

                    int rightY = (viewHeight / 2) + (Sprite.lookupFrame(11, 1, 3) / 2);

                    short w1 = Sprite.lookupFrame(11, 1, 2);

                    short h1 = Sprite.lookupFrame(11, 1, 3);
                    g.setClip(rightX, rightY - h1, w1, h1);
                    g.drawImage(Assets.cursorArrowsImage, rightX - Sprite.lookupFrame(11, 1, 0), rightY + (Assets.cursorArrowsImage.getHeight() - Sprite.lookupFrame(11, 1, 1)), 36);

                    int bottomX = (viewWidth / 2) - (Sprite.lookupFrame(11, 2, 2) / 2);
                    int bottomY = viewHeight;
                    short w2 = Sprite.lookupFrame(11, 2, 2);
                    short h2 = Sprite.lookupFrame(11, 2, 3);
                    g.setClip(bottomX, bottomY - h2, w2, h2);

                    g.drawImage(Assets.cursorArrowsImage, bottomX - Sprite.lookupFrame(11, 2, 0), bottomY + (Assets.cursorArrowsImage.getHeight() - Sprite.lookupFrame(11, 2, 1)), 36);

                    int leftY = (viewHeight / 2) + (Sprite.lookupFrame(11, 3, 3) / 2);

                    short w3 = Sprite.lookupFrame(11, 3, 2);
                    short h3 = Sprite.lookupFrame(11, 3, 3);
                    g.setClip(0, leftY - h3, w3, h3);
                    g.drawImage(Assets.cursorArrowsImage, -Sprite.lookupFrame(11, 3, 0), leftY + (Assets.cursorArrowsImage.getHeight() - Sprite.lookupFrame(11, 3, 1)), 36);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                }

                // Hint board, drawn once per page: arrows below the centre, a translucent board, a
                // frame and corners, then each item's path and name.
                if (state == stateHintPick && !redrawn) {
                    int nextX = (viewWidth / 2) + 2;
                    int nextY = viewHeight - 2;

                    short nextW = Sprite.lookupFrame(11, 1, 2);

                    short nextH = Sprite.lookupFrame(11, 1, 3);
                    g.setClip(nextX, nextY - nextH, nextW, nextH);

                    g.drawImage(Assets.cursorArrowsImage, nextX - Sprite.lookupFrame(11, 1, 0), nextY + (Assets.cursorArrowsImage.getHeight() - Sprite.lookupFrame(11, 1, 1)), 36);
                    int prevX = ((viewWidth / 2) - (Sprite.lookupFrame(11, 3, 2))) - 2;

                    int prevY = viewHeight - 2;
                    short prevW = Sprite.lookupFrame(11, 3, 2);
                    short prevH = Sprite.lookupFrame(11, 3, 3);
                    g.setClip(prevX, prevY - prevH, prevW, prevH);
                    g.drawImage(Assets.cursorArrowsImage, prevX - Sprite.lookupFrame(11, 3, 0), prevY + (Assets.cursorArrowsImage.getHeight() - Sprite.lookupFrame(11, 3, 1)), 36);
                    g.setClip(0, 0, canvasWidth, canvasHeight);

                    g.setColor(colorSky);

                    // translucent board background, plain fill where drawRGB is unavailable
                    try {
                        // One row of translucent ARGB pixels is drawn boardHeight times with alpha
                        // processing. If drawRGB throws, a plain grey fill is used instead.
                        int[] row = new int[boardWidth];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = colorTransparent;
                        }
                        for (int i = 0; i < boardHeight; i++) {
                            g.drawRGB(row, 0, boardWidth, boardLeft, boardTop + i, boardWidth, 1, true);
                        }
                    } catch (Exception err) {
                        g.setColor(colorFallbackGray);
                        g.fillRect(boardLeft, boardTop, boardWidth, boardHeight);
                    }

                    // Four nested one-pixel rectangles form the board's frame.
                    g.setColor(colorFrame1);
                    g.drawRect(boardLeft - 1, boardTop - 1, boardWidth + 1, boardHeight + 1);
                    g.setColor(colorFrame2);
                    g.drawRect(boardLeft - 2, boardTop - 2, boardWidth + 3, boardHeight + 3);
                    g.setColor(colorFrame3);
                    g.drawRect(boardLeft - 3, boardTop - 3, boardWidth + 5, boardHeight + 5);
                    g.setColor(colorFrame0);
                    g.drawRect(boardLeft - 4, boardTop - 4, boardWidth + 7, boardHeight + 7);
                    // cornerImage holds four 30x30 corners in a 2x2 grid. Each corner is clipped
                    // to 30x30, and the sheet is shifted by 0 or 30 px on each axis so the right
                    // quadrant lands there.
                    int cornerX = boardLeft - 5;
                    int cornerY = boardTop - 5;
                    g.setClip(cornerX, cornerY, 30, 30);
                    g.drawImage(Assets.cornerImage, cornerX, cornerY, 20);
                    cornerX = (boardLeft - 4 + boardWidth + 9) - 30;
                    cornerY = boardTop - 5;
                    g.setClip(cornerX, cornerY, 30, 30);
                    g.drawImage(Assets.cornerImage, cornerX - 30, cornerY, 20);
                    cornerX = boardLeft - 5;
                    cornerY = (boardTop - 4 + boardHeight + 9) - 30;
                    g.setClip(cornerX, cornerY, 30, 30);
                    g.drawImage(Assets.cornerImage, cornerX, cornerY - 30, 20);
                    cornerX = (boardLeft - 4 + boardWidth + 9) - 30;
                    cornerY = (boardTop - 4 + boardHeight + 9) - 30;
                    g.setClip(cornerX, cornerY, 30, 30);
                    g.drawImage(Assets.cornerImage, cornerX - 30, cornerY - 30, 20);
                    g.setClip(0, 0, canvasWidth, canvasHeight);

                    g.setFont(plainFont);
                    // Items are laid out left to right, cols per row. column counts from 1 to cols
                    // and resets when a row is full.
                    int itemX = boardLeft + (cellWidth >> 1);
                    int rowStartX = itemX;
                    int itemY = boardTop + cellHeight;
                    int column = 1;
                    // Page p shows items from p * itemsPerPage up to the next page start or
                    // totalItems. With 5 per page, page 1 shows items 5 to 9.
                    int firstItem = itemsPerPage * selectedTile;
                    int lastItem = Math.min(firstItem + itemsPerPage, totalItems);
                    for (int item = firstItem; item < lastItem; item++) {
                        // Item i is type i + 1: its colour row is i + 1, motion 0 draws it
                        // upright, and its name is string 36 + i.
                        drawShadedPath(g, itemX - (lineWidth >> 1), itemY - 4 - plainFont.getHeight(), item + 1, 0, 1, 0);
                        g.setColor(colorTextBright);
                        g.drawString(Assets.getString((short) (36 + item)), itemX - (plainFont.stringWidth(Assets.getString((short) (36 + item))) >> 1), itemY - 2 - plainFont.getHeight(), 20);
                        column++;
                        if (column > cols) {
                            itemX = rowStartX;
                            itemY += cellHeight;
                            column = 1;
                        } else {
                            itemX += cellWidth;
                        }
                    }

                    // Marks the page as drawn, so later paints skip the game view until a page
                    // change clears the flag.
                    redrawn = true;
                }

                // Flashing border: a new random colour every colorCycleInterval paints, on four
                // bands borderWidth wide.
                if (flashing) {

                    g.setColor(flashR, flashG, flashB);
                    if (flashTick == colorCycleInterval) {
                        flashTick = 0;

                        flashR = Math.abs(Assets.random.nextInt()) % 255;
                        flashG = Math.abs(Assets.random.nextInt()) % 255;
                        flashB = Math.abs(Assets.random.nextInt()) % 255;
                    }

                    flashTick++;

                    g.fillRect(0, 0, borderWidth, canvasHeight);

                    g.fillRect(canvasWidth - borderWidth, 0, canvasWidth, canvasHeight);

                    g.fillRect(0, 0, canvasWidth, borderWidth);

                    g.fillRect(0, canvasHeight - borderWidth, canvasWidth, canvasHeight);
                }
            }
            // Queues run() after this paint; it sits inside the ready check, so nothing is
            // scheduled before the constructor has finished.
            Game.display.callSerially(this);
        }
    }

    /**
     * Replaces the first '$' in s1 with s2. s1 must contain a '$': with none, indexOf gives -1 and
     * substring throws.
     */
    private String substitute(String s1, String s2) {

        int i = s1.indexOf('$');
        return s1.substring(0, i) + s2 + s1.substring(i + 1, s1.length());
    }

    /**
     * Shared backdrop for menus and messages: two vertical gradients, the logo at the top, the
     * title image at logoBottomY, and three-line rules under the logo and above the soft-key line.
     * It relies on logoY, bottomLineOffset and logoBottomY, which are computed during the splash.
     */
    private void drawMenuBackground(Graphics g) {

        g.setColor(colorSky);
        GameMap.drawGradient(g, 0, 0, canvasWidth, canvasHeight >> 1, 0, 0x66, 0xCC, 0xCC, 0xFF, 0xFF, 2, 6);
        GameMap.drawGradient(g, 0, canvasHeight >> 1, canvasWidth, canvasHeight, 0xCC, 0xFF, 0xFF, 0, 0x66, 0xCC, 2, 6);
        g.drawImage(Assets.logoImage, (canvasWidth >> 1) - (Assets.logoImage.getWidth() >> 1), 0, 20);
        g.drawImage(Assets.titleImage, (canvasWidth >> 1) - (Assets.titleImage.getWidth() >> 1), logoBottomY, 20);
        g.setColor(colorLine);
        g.drawLine(0, logoY, canvasWidth, logoY);
        g.setColor(colorLineSoft);
        g.drawLine(0, logoY + 1, canvasWidth, logoY + 1);
        g.setColor(colorLine);
        g.drawLine(0, logoY + 2, canvasWidth, logoY + 2);
        g.setColor(colorLine);
        g.drawLine(0, canvasHeight - bottomLineOffset - 2, canvasWidth, canvasHeight - bottomLineOffset - 2);
        g.setColor(colorLineSoft);
        g.drawLine(0, canvasHeight - bottomLineOffset - 1, canvasWidth, canvasHeight - bottomLineOffset - 1);
        g.setColor(colorLine);
        g.drawLine(0, canvasHeight - bottomLineOffset, canvasWidth, canvasHeight - bottomLineOffset);
    }

    /**
     * Shows the item under the cursor cell. Outside the tutorial, with hints on and player.state
     * 0, its name goes in the hint box. In the tutorial it instead opens the message box with name
     * and description, once per player cell. Type t uses name string 36 + t - 1 and description 36
     * + t - 1 + totalItems, so type 3 gives strings 38 and 48.
     */
    private void drawHint(Graphics graphics) {

        if (GameMap.itemAt(cursorX, cursorY) != 0
                && Assets.hintsEnabled
                && !inTutorial
                && player.state == 0) {

            int hintY = hintTopY;
            // posY + 20 - viewY + viewOffsetY is the player's screen y. At or above mid-screen,
            // the box moves to the bottom so it does not cover the player.
            if (player.posY + 20 - viewY + viewOffsetY <= canvasHeight >> 1) {
                hintY = hintBottomY;
            }
            graphics.drawImage(hintImage, hintX, hintY, 20);
            graphics.setColor(colorTextBright);
            graphics.setFont(plainFont);
            graphics.drawString(Assets.getString((short) (36 + GameMap.itemAt(cursorX, cursorY) - 1)), hintX + (hintWidth >> 1) - (plainFont.stringWidth(Assets.getString((short) (36 + GameMap.itemAt(cursorX, cursorY) - 1))) >> 1), hintY + (hintHeight >> 1) - (plainFont.getHeight() >> 1) + 5, 20);
        } else if (GameMap.itemAt(cursorX, cursorY) != 0
                && inTutorial && !messageBoxOpen
                && lastHintPos != GameMap.cellAt(player.posX, player.posY)
                && player.state == 0) {
            // Setting lastHintPos to the player's cell stops this branch from reopening the same
            // message until the player moves to another cell.
            setMessage(Assets.getString((short) (36 + GameMap.itemAt(cursorX, cursorY) - 1)) + Assets.getString((short) (36 + GameMap.itemAt(cursorX, cursorY) - 1 + totalItems)));
            messageBoxOpen = true;
            lastHintPos = GameMap.cellAt(player.posX, player.posY);
        }
    }

    /**
     * Draws the in-game message box at the top, or at the bottom when the player is in the upper
     * half. It then draws one page of inputText from curr and returns the index where the page
     * ended.
     */
    private int drawMessageBox(Graphics graphics, int curr, int yOffset, byte maxLines) {
        int boxTop = 0;
        if (player.posY + 20 - viewY + viewOffsetY <= canvasHeight >> 1) {
            boxTop = canvasHeight - messageImage.getHeight();
        }
        graphics.drawImage(messageImage, 0, boxTop, 20);
        // Clip and offset show a 14x14 piece of the arrows sheet in the box's lower-right corner.
        graphics.setClip((messageImage.getWidth() - 18), (messageImage.getHeight() - 16) + boxTop, 14, 14);
        graphics.drawImage(Assets.arrowsImage, (messageImage.getWidth() - 18), messageImage.getHeight() + boxTop - 32, 20);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(colorWhite);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);

        // Text starts 3 px inside the frame and wraps 20 px short of the view width.
        return drawWrappedText(graphics, inputText, curr, maxLines, viewWidth - 20, textX + 3, yOffset + textYOffset + 3 + boxTop, Graphics.LEFT);
    }

    /**
     * Draws up to lines lines of text from index begin, wrapping at textWidth using bold-font
     * character widths. It returns the index where the next page should start. A line breaks when
     * its width reaches textWidth, at '\n', or where a control character changes the alignment.
     * Width breaks move back to the last space in the line if there is one. Each line is drawn
     * with the alignment in force before the character that broke it.
     */
    private int drawWrappedText(Graphics g, String text, int begin, int lines, int textWidth, int x, int y, int anchor) {

        int i = begin;

        int lineStart = begin;
        int lineCount = 0;
        int lineWidth = 0;
        int align = anchor;
        int align2 = anchor;
        // lastWordStart is the index of the last space seen. lineStart2 is one past the line's
        // start, so a space at the very start of a line is not used as a break point.
        int lastWordStart = begin;
        int lineStart2 = begin;
        while (i < text.length() && lineCount < lines) {

            char ch = text.charAt(i);
            // Running width of the current line in bold-font pixels, whatever font g currently
            // has.
            int widthAfter = lineWidth += boldFont.charWidth(ch);
            // Keeps the alignment from before this character; it is used to draw the text that
            // precedes it.
            align2 = align;
            lastWordStart = ch == ' ' ? i : lastWordStart;
            // '\n' restores the default alignment, \003 - right, \002 - centre, \001 - left
            align = ch == '\n'
                    ? anchor
                    : ch == '\003'
                    ? Graphics.RIGHT
                    : ch == '\002'
                    ? Graphics.HCENTER
                    : ch == '\001'
                    ? Graphics.LEFT
                    : align;

            // Too wide: go back to the last space if it lies in this line; otherwise break right
            // here, in the middle of the word.
            if (lineWidth >= textWidth) {
                i = lineStart2 <= lastWordStart ? lastWordStart : i;

                // A leading space left over from the previous break is skipped.
                if (text.charAt(lineStart) == ' ') {
                    lineStart++;
                }

                if (lineStart < i) {
                    g.drawString(text.substring(lineStart, i), align2 == Graphics.HCENTER
                            ? x + (textWidth >> 1)
                            : align2 == Graphics.RIGHT
                            ? x + textWidth
                            : x, y, Graphics.TOP | align2);
                    // After a width break at a space, the index moves past that space. When the
                    // break fell back to an earlier space (ch not a space), the index stays on it,
                    // and the next line's leading-space check drops it.
                    i = (lineWidth >= textWidth && ch != ' ') || widthAfter != lineWidth ? i : ++i;
                    lineStart = i;
                    lineStart2 = i + 1;
                    y += lineFontSpacing;
                    lineCount++;
                    lineWidth = 0;
                } else {
                    g.drawString(text.substring(i, lineStart), align2 == Graphics.HCENTER
                            ? x + (textWidth >> 1)
                            : align2 == Graphics.RIGHT
                            ? x + textWidth
                            : x, y, Graphics.TOP | align2);
                    lineStart2 = lineStart + 1;
                    i = lineStart;
                    y += lineFontSpacing;
                    lineCount++;
                    lineWidth = 0;
                }

            } else if (ch == '\n'
                    || align2 != align) {

                if (text.charAt(lineStart) == ' ') {
                    lineStart++;
                }
                // Hard break at '\n' or an alignment change. It draws up to the breaking character
                // and then steps past it, so neither the newline nor the control character is
                // drawn.
                g.drawString(text.substring(lineStart, i), align2 == Graphics.HCENTER
                        ? x + (textWidth >> 1)
                        : align2 == Graphics.RIGHT
                        ? x + textWidth
                        : x, y, Graphics.TOP | align2);
                i = (lineWidth >= textWidth && ch != ' ') || widthAfter != lineWidth ? i : ++i;
                lineStart = i;
                lineStart2 = i + 1;
                y += lineFontSpacing;
                lineCount++;
                lineWidth = 0;
            } else {
                i++;
            }
        }

        // The text ran out before the line limit, so the rest is drawn as the last line. lineStart
        // then moves to the end, which makes inputEnd equal the text length.
        if (i == text.length()
                && lineStart < i) {

            if (text.charAt(lineStart) == ' ') {
                lineStart++;
            }
            g.drawString(text.substring(lineStart, i), align2 == Graphics.HCENTER
                    ? x + (textWidth >> 1)
                    : align2 == Graphics.RIGHT
                    ? x + textWidth
                    : x, y, Graphics.TOP | align2);
            lineStart = i;
        }
        // The return value is the first character not drawn; it equals text.length() when
        // everything fitted.
        return lineStart;
    }

    /**
     * Full-screen message page: messageLines lines of inputText, centred on a textWidth-wide
     * column.
     */
    private int drawMessageText(Graphics g, int begin, int x, int y) {
        return drawWrappedText(g, inputText, begin, messageLines, textWidth, x, y, Graphics.HCENTER);
    }

    /**
     * Replaces the message text and rewinds paging to the first page.
     */
    private void setMessage(String s) {

        inputText = s;
        inputEnd = 0;
        inputCursor = 0;
    }

    /**
     * Draws one sprite frame from its sheet through a clip rectangle, in view coordinates where
     * posY + 20 is the sprite's bottom on screen. Sprite.lookupFrame fields 0 and 1 give the
     * frame's left and bottom inside the sheet, 2 and 3 its size, and 4 an x offset. The clip is
     * trimmed at the screen edges, and afterwards the caller's clip size is restored at origin
     * 0,0.
     */
    private void drawSprite(Graphics g, DirectGraphics dg, Sprite sp) {
        byte frame = sp.frameId;

        // The player (set 0) uses its alternate frame while carrying an item, except in player
        // state 5.
        if (sp.set == 0 && heldTileType != 0 && player.state != 5) {
            frame = sp.frameAlt;
        }
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int x = sp.posX - viewX + Sprite.lookupFrame(sp.set, frame, 4);
        int y = sp.posY + 20 - viewY + viewOffsetY;
        // Player animations 14 and 15 are shifted by fixed pixel amounts; set-12 sprites are drawn
        // 20 px higher.
        if (sp.set == 0 && sp.animation == 14) {
            x -= 18;
            y -= 10;
        } else if (sp.set == 0 && sp.animation == 15) {
            x += 20;
            y -= 10;
        }
        if (sp.set == 12) {
            y -= 20;
        }
        int dx = x;

        int dy = y;

        int pixelWidth = Sprite.lookupFrame(sp.set, frame, 2);
        int pixelHeight = Sprite.lookupFrame(sp.set, frame, 3);

        if (sp.set == 0 && heldTileType != 0 && player.state != 5) {

            // The carried item faces against the player's facing, flipped again for frames 16 and
            // 41. The listed frames use frame 0 of motion 3 (upright, 0/1000); the rest use frame
            // 1 (tilted, 173/984). It is drawn before the sprite, so the player covers it.
            heldEntity.direction = -1 * player.facing;
            if (frame == 16
                    || frame == 41) {
                heldEntity.direction *= -1;
            }

            if (frame != 15
                    && frame != 18
                    && frame != 19
                    && frame != 40
                    && frame != 43
                    && frame != 44) {
                heldEntity.frame = 1;
            } else {
                heldEntity.frame = 0;
            }
            // setCategory picks the row of Sprite.upOffsets and downOffsets used to place the
            // carried item for this frame.
            Sprite.setCategory(frame);
            drawPath(g, dx + Sprite.upOffsets[Sprite.category], dy + Sprite.downOffsets[Sprite.category], heldEntity.type, heldEntity.motion, heldEntity.direction, heldEntity.frame);
        }

        // Clip trimming: the left and top edges shrink the clip. A frame crossing the right edge
        // is cut to canvasWidth - dx; one below the bottom is cut, and its bottom moved to
        // canvasHeight.
        if (x < 0) {
            pixelWidth += x;
            x = 0;
        }

        if (y - pixelHeight < 0) {
            pixelHeight = y;
        }

        if (dx + pixelWidth > canvasWidth) {
            pixelWidth = (short) (canvasWidth - dx);
        }

        if (dy > canvasHeight) {
            pixelHeight -= (short) (dy - canvasHeight);
            y = canvasHeight;
        }
        g.setClip(x, y - pixelHeight, pixelWidth, pixelHeight);
        // A bottom coordinate beyond the sheet height marks a mirrored frame: the sheet is drawn
        // flipped horizontally and placed using only the excess over its height. Otherwise anchor
        // 36 (BOTTOM|LEFT) places the sheet so its point (left, bottom) lands on (dx, dy), inside
        // the clip.
        if (Sprite.lookupFrame(sp.set, frame, 1) > sp.image.getHeight() + 1) {
            int overflow = Sprite.lookupFrame(sp.set, frame, 1) - sp.image.getHeight();
            dg.drawImage(sp.image, dx - Sprite.lookupFrame(sp.set, frame, 0), dy + (sp.image.getHeight() - (overflow)), 36, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(sp.image, dx - Sprite.lookupFrame(sp.set, frame, 0), dy + (sp.image.getHeight() - Sprite.lookupFrame(sp.set, frame, 1)), 36);
        }

        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Overlap test with no extra margin.
     */
    public static final boolean collides(Sprite sp1, Sprite sp2) {
        return collidesWithMargin(sp1, sp2, (short) 0);
    }

    /**
     * Axis-aligned overlap test in which posX is the left edge and posY the bottom edge of each
     * box. margin widens second on both sides horizontally. Every comparison is strict, so boxes
     * that only touch do not count.
     */
    public static final boolean collidesWithMargin(Sprite first, Sprite second, short margin) {
        if (((second.posX + second.width) + margin) > first.posX
                && second.posY > (first.posY - first.height)
                && (second.posX - margin) < (first.posX + first.width)
                && (second.posY - second.height) < first.posY) {
            return true;
        }
        return false;
    }

    /**
     * Tests actor against a rectangle. Horizontally its whole width must lie within left..right.
     * Vertically it only needs its bottom at or below top and its top (posY - height) at or above
     * bottom, so a sprite reaching past either edge still passes.
     */
    public static final boolean isInsideRect(Sprite actor, int left, int top, int right, int bottom) {
        if (actor.posX >= left
                && (actor.posX + actor.width) <= right
                && actor.posY >= top
                && (actor.posY - actor.height) <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Jumps the view so (xc, yc) sits at the anchor point: x at viewCenterX when player.lastFacing
     * is -1, otherwise at viewMarginX, and y at mid-height. The result is clamped to the map in
     * pixels. With a 176 px view on a 400 px map, xc 380 and facing +1, viewX = 336 is clamped to
     * 224.
     */
    public static final void centerView(int xc, int yc) {

        if (player.lastFacing == -1) {
            viewX = xc - viewCenterX;
        } else {
            viewX = xc - viewMarginX;
        }

        if (viewX < 0) {
            viewX = 0;
        }

        if (viewX + viewWidth > GameMap.pixelWidth) {
            viewX = GameMap.pixelWidth - viewWidth;
        }
        viewRight = viewX + viewWidth;
        viewY = yc - viewCenterY;

        if (viewY < 0) {
            viewY = 0;
        }
        viewBottom = viewY + viewHeight;

        // The bottom clamp goes through viewBottom, so viewBottom and viewY stay consistent.
        if (viewBottom > GameMap.pixelHeight) {
            viewBottom = GameMap.pixelHeight;
            viewY = viewBottom - viewHeight;
        }
    }

    /**
     * Moves the view toward the same anchor as centerView, at most step px per axis, snapping
     * exactly once within step. For example, facing +1 with target x 300 gives goal 256; from
     * viewX 0 at step 24 the view goes 24, 48, ... 240, then snaps to 256. It then clamps to the
     * map and updates viewRight and viewBottom.
     */
    private void scrollView(int targetX, int targetY, byte step) {

        if (player.lastFacing == -1) {
            if (viewX > targetX - viewCenterX + step) {
                viewX -= step;
            } else if (viewX < targetX - viewCenterX - step) {
                viewX += step;
            } else {
                viewX = targetX - viewCenterX;
            }
        } else if (viewX < targetX - viewMarginX - step) {
            viewX += step;
        } else if (viewX > targetX - viewMarginX + step) {
            viewX -= step;
        } else {
            viewX = targetX - viewMarginX;
        }

        if (viewY > targetY - viewCenterY + step) {
            viewY -= step;
        } else if (viewY < targetY - viewCenterY - step) {
            viewY += step;
        } else {
            viewY = targetY - viewCenterY;
        }

        if (viewX < 0) {
            viewX = 0;
        }

        viewRight = viewX + viewWidth;

        if (viewRight > GameMap.pixelWidth) {
            viewRight = GameMap.pixelWidth;
            viewX = viewRight - viewWidth;
        }

        if (viewY < 0) {
            viewY = 0;
        }

        viewBottom = viewY + viewHeight;

        if (viewBottom > GameMap.pixelHeight) {
            viewBottom = GameMap.pixelHeight;
            viewY = viewBottom - viewHeight;
        }
    }

    /**
     * Called when the canvas is hidden. Outside the splash it stops sound, turns sound off, and
     * leaves play for the menus unless already in the exit animation, a menu, the level screen or
     * a message.
     */
    public final void hideNotify() {
        if (state != stateSplash) {

            Assets.stopSound();

            Assets.soundEnabled = false;
            if (!(state == stateWinAnim
                    || state == stateMenu
                    || menuState == 3
                    || state == stateMessage)) {
                returnToMenu(false);
            }
        }
    }

    /**
     * Thread.sleep; an interruption is ignored.
     */
    public static final void sleep(int millis) {

        try {
            Thread.sleep(millis);
        } catch (Exception err) {
        }
    }

    /**
     * Moves the free camera by cursorStep in the held direction. Going below 0 puts it at half a
     * step; near the far edges it is pulled back inside the map.
     */
    public static final void moveCursor() {

        if (cursorDirection == -1) {
            return;
        }

        switch (cursorDirection) {
            case UP:
            case KEY_NUM2:
                cursorPosY -= cursorStep;
                break;

            case DOWN:
            case KEY_NUM8:
                cursorPosY += cursorStep;
                break;

            case LEFT:
            case KEY_NUM4:
                cursorPosX -= cursorStep;
                break;

            case RIGHT:
            case KEY_NUM6:
                cursorPosX += cursorStep;
                break;
        }

        if (cursorPosX < 0) {
            cursorPosX = cursorStep / 2;
        }

        if (cursorPosY < 0) {
            cursorPosY = cursorStep / 2;
        }

        if (cursorPosX > GameMap.pixelWidth - cursorStep / 2) {
            cursorPosX = GameMap.pixelWidth - cursorStep;
        }

        if (cursorPosY > GameMap.pixelHeight - cursorStep / 2) {
            cursorPosY = GameMap.pixelHeight - cursorStep / 2;
        }
    }

    /**
     * One update of the loop, called by callSerially after each paint. It asks for the next paint,
     * restarts the current music once it has played past that track's time limit, applies
     * key-release handling, then runs the branch for the current state. An exception in the state
     * work frees resources and restarts from the splash.
     */
    public final void run() {

        // The paint queued here runs after this method returns, and it in turn queues the next
        // run.
        repaint();

        // Music looping for tracks 0 and 3 to 7: once the time since Assets.soundStartTime passes
        // the track's limit, the track is played again with replayRequested set.
        switch (Assets.currentSound) {
            case 0:
                if (System.currentTimeMillis() - Assets.soundStartTime > 28500L) {
                    Assets.replayRequested = true;
                    Assets.playSound(Assets.currentSound);
                }

                break;

            case 3:
                if (System.currentTimeMillis() - Assets.soundStartTime > 45500L) {
                    Assets.replayRequested = true;
                    Assets.playSound(Assets.currentSound);
                }

                break;

            case 4:
                if (System.currentTimeMillis() - Assets.soundStartTime > 29500L) {
                    Assets.replayRequested = true;
                    Assets.playSound(Assets.currentSound);
                }

                break;

            case 5:
                if (System.currentTimeMillis() - Assets.soundStartTime > 44500L) {
                    Assets.replayRequested = true;
                    Assets.playSound(Assets.currentSound);
                }

                break;

            case 6:
                if (System.currentTimeMillis() - Assets.soundStartTime > 31500L) {
                    Assets.replayRequested = true;
                    Assets.playSound(Assets.currentSound);
                }

                break;

            case 7:
                if (System.currentTimeMillis() - Assets.soundStartTime > 35500L) {
                    Assets.replayRequested = true;
                    Assets.playSound(Assets.currentSound);
                }

                break;
        }

        if (cursorMode != 0
                && !cursorStopped
                && cursorDirection != -1) {

            moveCursor();
        }

        // Release handling repeats on every update until the next key press. It stops the free
        // camera and, during play, sets the pending action to 10. A player in state 7 or 8 with
        // timer 0 goes to state 6. One whose state is outside 0 and 3..10, also with timer 0, goes
        // back to state 0.
        if (keyWasReleased) {

            cursorDirection = 0;

            if (state == stateGame) {
                player.pendingAction = 10;

                if ((player.state != 7
                        && player.state != 8)
                        || player.timer != 0) {

                    if (player.state != 3
                            && player.state != 4
                            && player.state != 5
                            && player.state != 0
                            && player.state != 7
                            && player.state != 8
                            && player.state != 6
                            && player.state != 9
                            && player.state != 10
                            && player.timer == 0) {
                        player.setState((byte) 0);
                    }
                } else {
                    player.setState((byte) 6);
                }
            }
        }

        try {
            if (ready) {
                if (state == stateGame) {
                    // Entities keep advancing while a message box is open; the player, actors and
                    // camera below update only when none is open.
                    updateEntities();

                    if (!messageBoxOpen) {

                        // checkStuck runs before update when the player is flagged finished.
                        if (player.finished) {
                            player.checkStuck();
                        }
                        player.update();

                        // When the companion is beyond the view plus collisionMargin, it is moved
                        // to the view's anchor point, except while the free camera is active.
                        if (!isInsideRect(companion, viewX - collisionMargin, viewY - collisionMargin, viewRight + collisionMargin, viewBottom + collisionMargin) && cursorMode == 0) {
                            companion.moveTo(viewX + viewCenterX, viewY + viewCenterY);
                        }

                        Physics.update(companion);

                        for (short i = 0; i < GameMap.actorCount; i++) {
                            Sprite actor = GameMap.actors[i];
                            if (actor.active) {
                                boolean hit = Physics.update(actor);

                                // A set-12 actor in animation 1 whose physics step reports a hit
                                // switches the exit actor to animation 2, which allows leaving
                                // with Up. It also starts the border flash.
                                if (hit && actor.set == 12 && actor.animation == 1) {
                                    Sprite.setAnimation(GameMap.actors[doorIndex], (byte) 2, true, (byte) -1);
                                    flashing = true;
                                }

                                // Set-13 actors are one-shot message triggers: touching one opens
                                // the box with string variant and marks it triggered.
                                if (actor.set == 13
                                        && !actor.triggered && collides(player, actor)) {

                                    setMessage(Assets.getString((short) actor.variant));
                                    messageBoxOpen = true;

                                    actor.triggered = true;
                                }

                                // Actors beyond the margin keep updating but are hidden. Obstacles
                                // outside it are not stepped at all, and their step is reset to 0.
                                if (isInsideRect(actor, viewX - collisionMargin, viewY - collisionMargin, viewRight + collisionMargin, viewBottom
                                        + collisionMargin)) {
                                    actor.visible = true;
                                } else {
                                    actor.visible = false;
                                }
                            }
                        }

                        for (short i = 0; i < GameMap.obstacleCount; i++) {
                            Sprite obstacle = GameMap.obstacles[i];
                            if (obstacle.active) {
                                if (isInsideRect(obstacle, viewX - collisionMargin, viewY - collisionMargin, viewRight + collisionMargin, viewBottom + collisionMargin)) {
                                    obstacle.visible = true;
                                    obstacle.finished = Physics.update(obstacle);
                                } else {
                                    obstacle.visible = false;
                                    obstacle.step = 0;
                                }
                            }
                        }

                        // Projectiles are deactivated when they leave the margin or when their
                        // physics step returns true.
                        for (int i = 0; i < Physics.projectiles.length; i++) {
                            if (Physics.projectiles[i] != null
                                    && !isInsideRect(Physics.projectiles[i], viewX - collisionMargin, viewY - collisionMargin, viewRight + collisionMargin, viewBottom + collisionMargin)) {
                                Physics.projectiles[i].visible = false;
                                Physics.projectiles[i].active = false;
                            }
                            if (Physics.projectiles[i] != null
                                    && Physics.projectiles[i].active
                                    && Physics.update(Physics.projectiles[i])) {
                                Physics.projectiles[i].visible = false;
                                Physics.projectiles[i].active = false;
                            }
                        }

                        // Saved before this update's scroll, so GameMap.updateScroll gets both the
                        // old and the new view position.
                        lastViewX = viewX;
                        lastViewY = viewY;

                        // Free camera: a stop request ends the mode and jumps back to the player.
                        // Otherwise the view chases the cursor at 48 px per update, twice the 24
                        // px used when following the player.
                        if (cursorStopped && cursorMode != 0) {

                            cursorStopped = false;
                            cursorMode = 0;
                            centerView(player.posX, player.posY);
                        } else if (cursorMode != 0) {
                            scrollView(cursorPosX, cursorPosY, (byte) 48);
                        } else {
                            scrollView(player.posX, player.posY, (byte) 24);
                        }
                        GameMap.updateScroll(viewX, viewY, lastViewX, lastViewY);
                    }
                    // Frame pacing: if paint began 12 ms ago, remaining = 20 - 12 = 8 ms of sleep;
                    // when the frame ran over, the thread only yields.
                    long elapsed = System.currentTimeMillis() - frameStartTime;
                    long remaining = gameLoopDelay - elapsed;
                    if (remaining > 0L) {
                        sleep((int) remaining);
                    } else {
                        Thread.yield();
                    }
                    // Losing the last life switches to game over with sound 1.
                    if (player.lives == 0) {
                        state = stateGameOver;
                        Assets.stopSound();
                        Assets.playSound(1);
                    }
                } else if (state == stateHintPick) {
                    sleep(menuInputDelay);
                } else if (state == stateSplash) {

                    // Splash sequence: frames 1 to logoFrameCount are held for splashDelay each.
                    // Frames below logoFrameCount load the next /logoN.png.
                    if (logoFrame <= logoFrameCount && logoFrame > 0) {
                        sleep(splashDelay);
                    }

                    if (logoFrame < logoFrameCount) {
                        try {

                            Assets.logoImage = Image.createImage("/logo" + String.valueOf(logoFrame + 1) + ".png");
                        } catch (Exception err) {
                            // A failed logo load jumps straight to logoFrameCount, skipping the
                            // rest of the logos.
                            logoFrame = logoFrameCount;
                        }
                    }

                    // At logoFrameCount the packed splash and logo images load, and the menu
                    // layout is derived from the logo height.
                    if (logoFrame == logoFrameCount) {
                        byte[] splashData;
                        Assets.splashImage = Image.createImage(splashData = Assets.readPack("/i.pak", 10), 0, splashData.length);
                        byte[] logoData;
                        Assets.logoImage = Image.createImage(logoData = Assets.readPack("/i.pak", 11), 0, logoData.length);

                        logoY = (short) (Assets.logoImage.getHeight() + titleGap);

                        bottomLineOffset = (short) (boldFont.getHeight() + subtitleGap);

                        // logoBottomY centres the splash image between the rule under the logo
                        // (logoY + 2) and the bottom rule, and listTop centres visibleItems rows
                        // in the same band. With logoY 40, canvas 208 and offset 20, the band is
                        // 42..188 with centre 115, so 5 rows of 18 start at 115 - 45 = 70.
                        logoBottomY = (short) ((logoY + 2) + ((canvasHeight - bottomLineOffset - (logoY + 2)) >> 1) - (Assets.splashImage.getHeight() >> 1));
                        listTop = (short) ((logoY + 2) + ((canvasHeight - bottomLineOffset - (logoY + 2)) >> 1) - ((lineHeight * visibleItems) >> 1));
                    } else if (logoFrame == logoFrameCount + 1) {
                        // The frame after that loads everything else and steps the progress bar.
                        // Any exception here is discarded and the splash carries on.
                        try {
                            Assets.openStore("EPtsbase", messageLines);
                            progressBar.increase(10);
                            GameMap.loadTiles();
                            progressBar.increase(10);
                            GameMap.loadLevels();
                            progressBar.increase(5);

                            Assets.loadImages(progressBar);
                            Assets.loadSounds(progressBar);
                            hintImage = GameCanvas.createFrameImage(hintWidth, hintHeight);

                            player = new Player2((byte) 0);
                            companion = new Sprite((byte) 17, (byte) 3, 0, 0, (byte) 5, (short) 120, (byte) 0, (short) 0, (short) 0, (short) 0, player.speed);
                            progressBar.increase(5);
                            byte[] levelSelectData;
                            Assets.levelSelectImage = Image.createImage(levelSelectData = Assets.readPack("/i.pak", 12), 0, levelSelectData.length);
                            byte[] titleData;
                            Assets.titleImage = Image.createImage(titleData = Assets.readPack("/i.pak", 13), 0, titleData.length);
                            byte[] iconsData;
                            Assets.levelIconsImage = Image.createImage(iconsData = Assets.readPack("/i.pak", 5), 0, iconsData.length);
                            byte[] arrowsData;
                            Assets.arrowsImage = Image.createImage(arrowsData = Assets.readPack("/i.pak", 15), 0, arrowsData.length);
                            byte[] cornerData;
                            Assets.cornerImage = Image.createImage(cornerData = Assets.readPack("/i.pak", 1), 0, cornerData.length);

                            // The saved level, at least 1, also becomes maxLevel, so every level
                            // up to it can be chosen.
                            level = Assets.loadProgress();

                            if (level < 1) {
                                level = 1;
                            }

                            maxLevel = level;

                            // initTrajectories must run before any entity update or path drawing,
                            // and resetEntities creates the entity list that updateEntities reads.
                            initTrajectories();
                            resetEntities();
                        } catch (Exception err) {
                        }
                    } else if (logoFrame == splashEndFrame + 1) {
                        // Runs after the player answers the splash prompt: drops the splash image
                        // and opens the main menu with sound 7.
                        Assets.splashImage = null;
                        currentMenu = mainMenu;
                        menuState = 0;
                        state = stateMenu;
                        Assets.playSound(7);
                    }

                    // logoFrame stops at splashEndFrame; only keyPressed moves it past.
                    if (logoFrame < splashEndFrame) {
                        logoFrame++;
                    }
                } else if (state == stateMenu) {
                    sleep(menuInputDelay);
                } else if (state == stateWinAnim) {
                    // From animStartTick on, each update moves the four panel edges inward by
                    // their step. At cellScale + animStartTick + 1 the animation ends: on the
                    // ending screen after level 30, otherwise in the dialog state.
                    if (animTick >= animStartTick) {
                        clipLeft += dxLeft;
                        clipRight -= dxRight;
                        clipTop += dyTop;
                        clipBottom -= dyBottom;
                    }

                    if (animTick == cellScale + animStartTick + 1) {
                        if (level == 30) {
                            byte[] endingData;
                            Assets.endingImage = Image.createImage(endingData = Assets.readPack("/i.pak", 14), 0, endingData.length);
                            state = stateEnding;
                            Assets.stopSound();
                            Assets.playSound(6);
                        } else {
                            animating = false;
                            state = stateDialog;
                        }
                    }

                    // inputPollDelay ms per animation tick.
                    sleep(inputPollDelay);
                    animTick++;
                } else if (state == stateOverlay) {
                    // Overlay: once its caption is on screen, the chosen level is loaded and
                    // started with the level music.
                    if (redrawn) {
                        resetEntities();
                        sleep(100);
                        startLevel();

                        state = stateGame;
                        menuIndex = 0;
                        Assets.stopSound();
                        Assets.selectLevelMusic();
                        Assets.playSound(Assets.levelMusic);
                    }
                } else if (state == stateDialog) {
                    // Level finished, once its screen has been drawn. The tutorial returns to the
                    // menu. Otherwise the next level is selected and the level screen opens with
                    // sound 7.
                    if (redrawn && !animating) {
                        if (inTutorial) {
                            returnToMenu(true);
                        } else {
                            advanceLevel();
                            state = stateMenu;
                            menuState = 3;
                            menuIndex = (byte) level;
                            currentMenu = levelMenu;
                            previousMenu = mainMenu;
                            savedMenuState = 0;
                            Assets.stopSound();
                            Assets.playSound(7);

                            firstRun = true;
                        }
                    }
                } else if (state == stateTryAgain) {
                    // Try again: after drawing and a 3 s pause, the level screen opens at the same
                    // level, or the tutorial returns to the menu.
                    if (redrawn) {
                        if (inTutorial) {
                            returnToMenu(true);
                        } else {
                            sleep(3000);
                            state = stateMenu;
                            menuState = 3;
                            menuIndex = (byte) level;
                            currentMenu = levelMenu;
                            previousMenu = mainMenu;
                            savedMenuState = 0;
                            Assets.stopSound();
                            Assets.playSound(7);

                            firstRun = true;
                        }
                    }
                } else if (state == stateGameOver
                        && redrawn) {
                    // Game over: after drawing and a 1 s pause, the main menu is restored and
                    // level set back to 1.
                    sleep(1000);

                    currentMenu = mainMenu;
                    menuState = 0;

                    level = 1;
                    Assets.stopSound();
                    Assets.playSound(7);
                }
            }
        } catch (Exception e) {
            // Any failure in the state work prints the trace, frees assets and restarts from
            // splash frame 0, which loads everything again.
            e.printStackTrace();

            try {
                Assets.freeResources();
                state = stateSplash;
                logoFrame = 0;
            } catch (Exception err) {
            }
        }
    }

    /**
     * Builds a translucent ARGB image with a three-pixel border: the outer ring in
     * colorBorderLight, then colorBorderMid, then colorBorderDark, each one pixel further in.
     * Pixel (x, y) is at index y * width + x. If createRGBImage or the array allocation fails, an
     * opaque mutable image with three drawn rectangles is returned instead.
     */
    public static final Image createFrameImage(int width, int height) {
        Image img;
        try {
            int size = width * height;
            int[] pixels = new int[size];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = colorTransparent;
            }
            // Top rows: row 0 is all light, row 1 is mid from x 1 to width - 2, and row 2 is dark
            // from x 2 to width - 3. The three bottom rows mirror this.
            for (int i = 0; i < width; i++) {
                pixels[i] = colorBorderLight;
            }

            for (int i = 1; i < width - 1; i++) {
                pixels[i + width] = colorBorderMid;
            }

            for (int i = 2; i < width - 2; i++) {
                pixels[i + (2 * width)] = colorBorderDark;
            }

            for (int i = size - width; i < size; i++) {
                pixels[i] = colorBorderLight;
            }

            for (int i = (size - width) + 1; i < size - 1; i++) {
                pixels[i - width] = colorBorderMid;
            }

            for (int i = (size - width) + 2; i < size - 2; i++) {
                pixels[i - (2 * width)] = colorBorderDark;
            }

            // Side columns: i walks the first pixel of each row, and after the step i - 1 is the
            // last pixel of that same row. With width 10, row 0 sets indices 0 and 9.
            int i = 0;
            for (int j = 0; j < height; j++) {
                pixels[i] = colorBorderLight;
                i += width;
                pixels[i - 1] = colorBorderLight;
            }

            // Second ring: index k + 1, and the pixel two before the next row's start, for rows 1
            // to height - 2.
            int k = width;
            for (int j = 1; j < height - 1; j++) {
                pixels[k + 1] = colorBorderMid;
                k += width;
                pixels[k - 2] = colorBorderMid;
            }

            int m = 2 * width;
            for (int j = 2; j < height - 2; j++) {
                pixels[m + 2] = colorBorderDark;
                m += width;
                pixels[m - 3] = colorBorderDark;
            }

            // The last argument keeps the alpha channel.
            img = Image.createRGBImage(pixels, width, height, true);
        } catch (Exception err) {
            img = Image.createImage(width, height);

            Graphics g = img.getGraphics();
            g.setColor(0x00);
            g.fillRect(0, 0, width, height);
            g.setColor(colorFrame1);
            g.drawRect(0, 0, width - 1, height - 1);
            g.setColor(colorFrame2);
            g.drawRect(1, 1, width - 3, height - 3);
            g.setColor(colorFrame3);
            g.drawRect(2, 2, width - 5, height - 5);
        }

        return img;
    }

    /**
     * Clears the carried item and the entity list and resets the end-of-attempt flags. It must run
     * before updateEntities, which needs a non-null list.
     */
    public final void resetEntities() {

        heldTileType = 0;
        entities = new Vector();

        levelComplete = false;
        lastToppledType = 0;
        dominoesInMotion = false;
        hasSpawned = false;
    }

    // each entry: start x offset, start y offset, x and y direction in thousandths of pathLength
    public final void initTrajectories() {

        // Indexed by motion code. Each Vector's size is how many updates that motion lasts before
        // advanceEntity picks the next one.
        trajectories = new Vector[35];
        for (int i = 0; i < 34; i++) {
            trajectories[i] = new Vector();
        }

        {
            int points[][] = {
                {0, 0, 0, 1000}
            };

            for (int i = 0; i < points.length; i++) {
                trajectories[0].addElement(points[i]);
            }
        }

        {
            // Motion 24 holds one upright frame 18 times, so it lasts 18 updates before advancing.
            int points[][] = {
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000},
                {0, 0, 0, 1000}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[24].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 996, 87}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[1].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 1000, 0}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[2].addElement(points[i]);
            }
        }
        {

            // Motion 25 starts pathLength px along x (mirrored by direction) and swings from the
            // back over three frames: -996/87, -819/573, -499/866.
            int points[][] = {
                {pathLength, 0, -996, 87}, {pathLength, 0, -819, 573}, {pathLength, 0, -499, 866}
            };

            for (int i = 0; i < points.length; i++) {
                trajectories[25].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, -342, 939}, {0, 0, -173, 984}, {0, 0, -87, 996}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[26].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 0, 1000}, {0, 0, 173, 984}, {0, 0, 342, 939}, {0, 0, 573, 819}, {0, 0, 866, 499}
            };
            // Motion 3 tilts from upright (0, 1000) through 173/984, 342/939 and 573/819 to
            // 866/499, which makes five frames.
            for (int i = 0; i < points.length; i++) {
                trajectories[3].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 951, 309}, {0, 0, 987, 156}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[4].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 906, 422}, {0, 0, 996, 87}
            };

            for (int i = 0; i < points.length; i++) {
                trajectories[5].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 1000, 0}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[6].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {2, 0, 987, -156}, {15, 5, 707, -707}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[7].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, -5, 0, 1000}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[8].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 15, 0, 1000}, {0, 5, 0, 1000}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[9].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 13, 0, 1000}, {-3, 0, 0, 500}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[10].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 13, 0, 1000}, {3, 0, -100, 500}, {5, 0, -150, 300}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[11].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {-2, 0, 0, 500}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[12].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {4, 0, -150, 300}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[13].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 0, 0}
            };
            for (int i = 0; i < points.length; i++) {
                // Motions 14 and 23 have a zero-length frame, so their entities draw nothing.
                trajectories[14].addElement(points[i]);
                trajectories[23].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 866, 499}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[15].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 0, 0, 1000}, {0, 10, 0, 1000}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[27].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, -10, 0, 1000}, {0, -5, 0, 1000}
            };

            for (int i = 0; i < points.length; i++) {
                trajectories[28].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 40, 173, -984}, {0, 40, 422, -906}
            };

            for (int i = 0; i < points.length; i++) {
                trajectories[29].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 40, 866, -499}, {0, 40, 1000, 0}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[30].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 40, 422, -906},
                {0, 40, 173, -984}
            };

            for (int i = 0; i < points.length; i++) {
                trajectories[33].addElement(points[i]);
            }
        }
        {

            int points[][] = {
                {0, 39, 1000, 0}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[31].addElement(points[i]);
            }
        }

        {
            // Motion 32 starts 40 px back (mirrored by direction) and turns from horizontal to
            // upright over four frames.
            int points[][] = {
                {-40, 0, 1000, 0},
                {-35, 0, 906, 422},
                {-35, 0, 422, 906},
                {0, 0, 0, 1000}
            };
            for (int i = 0; i < points.length; i++) {
                trajectories[32].addElement(points[i]);
            }
        }
    }

    /**
     * One step of the chain reaction. It drops entities in motion 23 and advances each remaining
     * one's trajectory frame. When a motion runs out of frames it calls advanceEntity to choose
     * the next one, and drops the entity if that throws. Once something has moved and more than 20
     * consecutive updates pass with nothing moving, it decides the attempt: leftover items other
     * than type 2, a carried item, or any entity held in motions 12 to 14 fail it. Success also
     * needs the last toppled type to be 10, which opens the exit.
     */
    public final void updateEntities() {

        for (int i = 0; i < entities.size(); i++) {

            DmeEvent event = (DmeEvent) entities.elementAt(i);
            if (event.motion == 23) {
                // i-- so the element that shifts into slot i is not skipped.
                entities.removeElementAt(i--);
            }
        }

        dominoesInMotion = entities.size() > 0;

        int blockedCount = 0;
        int movingCount = 0;

        for (int i = 0; i < entities.size(); i++) {
            DmeEvent event = (DmeEvent) entities.elementAt(i);
            // Motions 1, 2, 15, 23 and 31 count as neither moving nor blocked. Motions 12, 13 and
            // 14 count as blocked. Every other motion counts as moving and keeps the attempt
            // going.
            if (event.motion != 1
                    && event.motion != 2
                    && event.motion != 23
                    && event.motion != 31
                    && event.motion != 15) {

                if (event.motion == 14
                        || event.motion == 12
                        || event.motion == 13) {
                    blockedCount++;
                } else {
                    movingCount++;
                }
            }

            // The frame wraps to 0 after the motion's last frame. Motion 3 has five frames, so
            // such an entity advances every fifth update.
            event.frame++;
            if (event.frame > trajectories[event.motion].size() - 1) {
                event.frame = 0;

                try {
                    advanceEntity(event);
                } catch (Exception ex) {
                    entities.removeElementAt(i--);
                }
            }
        }

        // Counts consecutive idle updates; a single moving entity resets the count.
        idleTicks = movingCount == 0
                ? ++idleTicks
                : 0;

        if ((dominoesInMotion
                || hasSpawned)
                && idleTicks > 20
                && !levelComplete) {

            // Items of type 2 may remain; any other item left on the map means failure. Items {2,
            // 5, 0} give 2 non-zero entries minus 1 of type 2, which is 1, so the attempt fails.
            if (countNonZero(GameMap.items) - countByte(GameMap.items, (byte) 2) > 0) {
                if (movingCount == 0) {
                    state = stateTryAgain;
                    Assets.stopSound();
                    Assets.playSound(1);
                    return;
                }
            } else if (movingCount == 0) {
                // With the board cleared, carrying an item or having an entity held in motions 12
                // to 14 still fails the attempt.
                if (heldTileType > 0) {
                    state = stateTryAgain;
                    Assets.stopSound();
                    Assets.playSound(1);
                    return;
                }
                if (blockedCount > 0) {
                    state = stateTryAgain;
                    Assets.stopSound();
                    Assets.playSound(1);

                    return;
                }

                // Success only when the last entity to enter motion 3 or 29 was type 10. The exit
                // actor then starts animation 1, and levelComplete stops any further checks.
                if (lastToppledType == 10) {
                    levelComplete = true;

                    Sprite.setAnimation(GameMap.actors[doorIndex], (byte) 1, true, (byte) 1);
                    Assets.stopSound();
                    Assets.playSound(2);
                } else {
                    state = stateTryAgain;
                    Assets.stopSound();
                    Assets.playSound(1);
                }
                return;
            }
        }
    }

    /**
     * Runs when an entity's motion has played all its frames. It picks the next motion from the
     * map and neighbouring entities, moves the entity across the grid, rewrites tiles, and spawns
     * further entities from the items ahead. Cases that return have already set the next motion;
     * cases that break fall to the end with the motion already chosen. An entity off the grid is
     * first marked removed (motion 23).
     */
    public final void advanceEntity(DmeEvent event) {

        if (event.x <= 0
                || event.x >= mapWidth + 1
                || event.y <= 0
                || event.y >= mapHeight + 1) {

            event.motion = 23;
        }
        // Motions 14 and 23 lose their direction, so the ahead and behind lookups below both check
        // the entity's own cell.
        if (event.motion == 14
                || event.motion == 23) {
            event.direction = 0;
        }

        // Records the type of each entity entering motion 3 or 29 for the success check.
        if (event.motion == 3
                || event.motion == 29) {
            lastToppledType = event.type;
        }

        // ahead and behind are the first entities found one cell forward and one cell back along
        // direction; itemAhead is the map item one cell forward.
        DmeEvent ahead = findEntity(event.x + event.direction, event.y);
        DmeEvent behind = findEntity(event.x - event.direction, event.y);
        byte itemAhead = GameMap.itemAt(event.x + event.direction, event.y);
        byte tile;
        switch (event.motion) {

            // Motion 1 waits while an entity that is not in motion 23 or 14 sits ahead, then
            // becomes 6.
            case 1:

                if (ahead != null
                        && ahead.motion != 23) {
                    if (ahead.motion != 14) {
                        break;
                    }
                }
                event.motion = 6;
                return;

            // Motion 2: when the tile ahead is of kind 2 or 3 the entity moves on (7); otherwise a
            // type-6 entity goes to 25. A type-8 entity is removed in either case.
            case 2:
                tile = GameMap.tileAt(event.x + event.direction, event.y);
                if (GameMap.tileKind(tile) == 3
                        || GameMap.tileKind(tile) == 2) {
                    event.motion = 7;
                } else if (event.type == 6) {
                    event.motion = 25;
                }
                if (event.type == 8) {
                    event.motion = 23;
                    return;
                }
                break;

            // Motion 3 is where an entity acts on its neighbours, depending on its type.
            case 3:
                switch (event.type) {

                    // Type 4 rewrites the tile it stands on: 11 to 26, 13 to 28, anything other
                    // than 22 to 27. It then removes itself, spawns a set-16 physics sprite at the
                    // cell, and deactivates every obstacle whose left, centre or right point falls
                    // in that cell.
                    case 4: {
                        short tileIndex = GameMap.tileIndex(event.x, event.y);
                        byte oldTile = GameMap.tiles[tileIndex];
                        if (oldTile == 11) {
                            GameMap.tiles[tileIndex] = 26;
                        } else if (oldTile == 13) {
                            GameMap.tiles[tileIndex] = 28;
                        } else if (oldTile != 22) {
                            GameMap.tiles[tileIndex] = 27;
                        }
                        event.motion = 23;
                        event.type = 0;
                        Physics.spawn((byte) 16,
                                (byte) 16,
                                (byte) 2,
                                GameMap.cellX(GameMap.tileIndex(event.x, event.y)) - 20, GameMap.cellY(GameMap.tileIndex(event.x, event.y)) + 20,
                                (byte) 0,
                                (short) 1000,
                                (short) 0,
                                (byte) 0,
                                (byte) 0);
                        for (int i = 0; i < GameMap.obstacles.length; i++) {
                            Sprite obstacle = GameMap.obstacles[i];
                            short cell = GameMap.cellAt(obstacle.posX, obstacle.posY);
                            short cellRight = GameMap.cellAt(obstacle.posX + obstacle.width, obstacle.posY);
                            short cellLeft = GameMap.cellAt(obstacle.posX - obstacle.width, obstacle.posY);
                            if (cell == tileIndex
                                    || cellRight == tileIndex
                                    || cellLeft == tileIndex) {
                                GameMap.obstacles[i].active = false;
                            }
                        }
                    }
                    break;
                    // Other types react to the item ahead. No item gives motion 5. Item 2 gives
                    // 15. Item 5 is spawned and this entity goes to 15. Any other item is spawned
                    // moving the same way, and this entity goes to 4.
                    default:

                        switch (itemAhead) {
                            case 0:
                                event.motion = 5;
                                break;

                            case 2:
                                event.motion = 15;
                                // It stays in 15 only when there is an entity behind it that is
                                // not a removed type-8 entity and that faces another way or is in
                                // motion 4 or 1, and this entity is not type 6. Otherwise it
                                // bounces: motion 26, with the direction reversed.
                                if (behind != null
                                        && (behind.motion != 23
                                        || behind.type != 8)
                                        && (behind.direction != event.direction
                                        || behind.motion == 4
                                        || behind.motion == 1)
                                        && event.type != 6) {
                                    break;
                                }
                                event.motion = 26;
                                event.direction *= -1;
                                break;

                            case 5:
                                event.motion = 15;
                                spawnEntity(event.x + event.direction, event.y, event.direction);
                                if (behind != null
                                        && (behind.motion != 23
                                        || behind.type != 8)
                                        && (behind.direction != event.direction
                                        || behind.motion == 4
                                        || behind.motion == 1)
                                        && event.type != 6) {
                                    break;
                                }
                                event.motion = 26;
                                event.direction *= -1;
                                break;

                            default:
                                event.motion = 4;
                                spawnEntity(event.x + event.direction, event.y, event.direction);
                                break;
                        }
                        break;
                }
                return;

            // Single fixed steps: 4 to 1, 10 to 12, 11 to 13, 24 to 3, 26 to 3, 28 to 27 and 32 to
            // 27.
            case 4:
                event.motion = 1;
                return;

            // Motion 5 goes to 6, unless an entity ahead that is not in motion 31 or 23 makes it
            // wait as 1.
            case 5:
                event.motion = 6;

                if (ahead != null
                        && ahead.motion != 31
                        && ahead.motion != 23) {
                    event.motion = 1;
                    return;
                }
                break;
            case 6:
                switch (event.type) {

                    // Type 7 restores the tile ahead when that cell is inside the map and of
                    // non-zero kind: 26 to 11, 28 to 13, 27 to 12, anything other than 21 and 22
                    // to 17. It then removes itself; otherwise it carries on as motion 2.
                    case 7: {
                        byte targetTile = GameMap.tiles[GameMap.tileIndex(event.x + event.direction, event.y)];
                        if (event.x + event.direction < GameMap.columns
                                && event.x + event.direction >= 0
                                && GameMap.tileKind(GameMap.tiles[GameMap.tileIndex(event.x + event.direction, event.y)]) != 0) {
                            if (targetTile == 26) {
                                GameMap.tiles[GameMap.tileIndex(event.x + event.direction, event.y)] = 11;
                            } else if (targetTile == 28) {
                                GameMap.tiles[GameMap.tileIndex(event.x + event.direction, event.y)] = 13;
                            } else if (targetTile == 27) {
                                GameMap.tiles[GameMap.tileIndex(event.x + event.direction, event.y)] = 12;
                            } else if (targetTile != 21 && targetTile != 22) {
                                GameMap.tiles[GameMap.tileIndex(event.x + event.direction, event.y)] = 17;
                            }
                            event.motion = 23;
                        } else {
                            event.motion = 2;
                        }
                    }
                    break;

                    default: {
                        event.motion = 2;
                    }
                    break;
                }
                return;

            // Motions 7, 8 and 9 form a fall: step one column forward, then move down a row at a
            // time while the tile there is of kind 2 or 3.
            case 7:
                event.x += event.direction;
                event.motion = 8;
                return;

            // Landing on an item other than type 3 breaks it into a separate entity and stops this
            // one as 10; landing on another live entity also stops it as 10. findEntity can return
            // this entity itself, since it now occupies that cell, hence the below != event check.
            case 8: {
                event.y++;
                DmeEvent below = findEntity(event.x, event.y);
                if (GameMap.itemAt(event.x, event.y) > 0 && GameMap.itemAt(event.x, event.y) != 3) {
                    event.motion = 10;
                    breakItem(event.x, event.y);
                    return;
                }
                if (below != null
                        && below != event
                        && below.motion != 23) {
                    event.motion = 10;
                    return;
                }
                event.motion = 9;
            }
            return;
            // On a tile not of kind 2 or 3 the entity stands up again as motion 3. If item 3 is in
            // that cell, the entity becomes type 3, and the item is spawned as a second entity
            // moving the opposite way.
            case 9:
                tile = GameMap.tileAt(event.x, event.y);
                if (GameMap.tileKind(tile) != 3
                        && GameMap.tileKind(tile) != 2) {
                    event.motion = 3;
                    if (GameMap.itemAt(event.x, event.y) == 3) {
                        event.type = 3;
                        spawnEntity(event.x, event.y, -event.direction);
                        return;
                    }
                    break;
                }
                event.motion = 8;
                return;
            case 10:
                event.motion = 12;
                return;

            case 11:
                event.motion = 13;
                return;

            // Motion 15 resumes as 4 once there is no item 2 ahead and no entity in motion 24
            // ahead.
            case 15:
                if (itemAhead != 2
                        && (ahead == null
                        || ahead.motion != 24)) {
                    event.motion = 4;
                    return;
                }
                break;

            case 24:
                event.motion = 3;
                return;

            case 25:
                event.x += event.direction;
                event.motion = 26;
                return;

            case 26:
                event.motion = 3;
                return;

            // Motions 27 and 28 climb: while the tile above is of kind 2 or 3, the entity moves up
            // a row and loops 28 then 27; otherwise it goes to 29.
            case 27:
                event.motion = 29;
                tile = GameMap.tileAt(event.x, event.y - 1);
                if (GameMap.tileKind(tile) != 3
                        && GameMap.tileKind(tile) != 2) {
                    break;
                }
                event.y--;
                event.motion = 28;
                return;
            case 28:
                event.motion = 27;
                return;
            // Motion 29 spawns the item one cell ahead and one row down, then moves to 30. If item
            // 2 or 5, or an entity in motion 24, is ahead or down-ahead, it goes to 33 instead,
            // which reverses the direction and retries 29.
            case 29: {
                spawnEntity(event.x + event.direction, event.y + 1, event.direction);
                event.motion = 30;
                byte itemBelowAhead = GameMap.itemAt(event.x + event.direction, event.y + 1);
                DmeEvent belowAhead = findEntity(event.x + event.direction, event.y + 1);
                if (itemAhead != 2
                        && itemAhead != 5
                        && itemBelowAhead != 2
                        && itemBelowAhead != 5
                        && (ahead == null
                        || ahead.motion != 24)
                        && (belowAhead == null
                        || belowAhead.motion != 24)) {
                    break;
                }
                event.motion = 33;
                return;
            }
            // Motion 30 steps one cell forward and one row up when that tile is of kind 2 or 3
            // (then 32 and back to 27); otherwise it settles as 31.
            case 30:
                event.motion = 31;
                tile = GameMap.tileAt(event.x + event.direction, event.y - 1);
                if (GameMap.tileKind(tile) != 3
                        && GameMap.tileKind(tile) != 2) {
                    break;
                }
                event.x += event.direction;
                event.y--;
                event.motion = 32;
                return;

            // Motion 31 waits until the tile above is of kind 2 or 3, then climbs into it and
            // resumes 27.
            case 31:
                tile = GameMap.tileAt(event.x, event.y - 1);
                if (GameMap.tileKind(tile) != 3
                        && GameMap.tileKind(tile) != 2) {
                    break;
                }
                event.y--;
                event.motion = 27;
                return;

            case 32:
                event.motion = 27;
                break;

            case 33:
                event.direction *= -1;
                event.motion = 29;
                return;
        }
    }

    /**
     * Takes the item at the cursor cell into the player's hands; type 10 cannot be taken. On an
     * empty cell it can take a moving entity instead, unless that entity is type 10 or in motion
     * 1, 2, 12 to 15, 23 or 31; a taken entity is marked removed. The map cell is cleared, and
     * heldEntity is built for drawing, facing against the player's facing.
     */
    public static final void pickUpTile() {

        byte tileType = GameMap.itemAt(cursorX, cursorY);

        if (tileType == 10) {
            return;
        }

        if (tileType == 0) {
            DmeEvent event = GameCanvas.findEntity(cursorX, cursorY);

            if (event == null
                    || event.type == 10
                    || event.motion == 23
                    || event.motion == 12
                    || event.motion == 1
                    || event.motion == 2
                    || event.motion == 31
                    || event.motion == 15
                    || event.motion == 14
                    || event.motion == 13) {
                return;
            }

            tileType = (byte) event.type;
            event.motion = 23;
            event.type = 0;
        }

        heldTileType = tileType;
        GameMap.items[GameMap.itemIndex(cursorX, cursorY)] = 0;

        heldEntity = new DmeEvent(cursorX, cursorY, tileType, 3, -1 * player.facing);

        heldEntity.frame = 1;
    }

    /**
     * Puts the carried item back only into an empty cell; otherwise nothing changes and the item
     * stays carried.
     */
    public static final void dropTile() {

        if (GameMap.itemAt(cursorX, cursorY) == 0) {
            GameMap.items[GameMap.itemIndex(cursorX, cursorY)] = heldTileType;
            heldTileType = 0;
        }
    }

    /**
     * Turns the map item at (column, row) into a moving entity and clears the cell; empty cells
     * and type 2 are skipped. Type 5 starts in motion 24 (an 18-update pause), type 9 in 27, and
     * every other type in 3. The first spawn of an attempt restarts sound 0.
     */
    public static final void spawnEntity(int column, int row, int direction) {

        byte itemType = GameMap.itemAt(column, row);

        if (itemType == 0
                || itemType == 2) {
            return;
        }
        if (!hasSpawned) {
            Assets.stopSound();
            Assets.playSound(0);
        }

        hasSpawned = true;
        DmeEvent event;

        switch (itemType) {

            case 5:
                event = new DmeEvent(column, row, itemType, 24, direction);
                break;
            case 9:
                event = new DmeEvent(column, row, itemType, 27, direction);
                break;
            default:
                event = new DmeEvent(column, row, itemType, 3, direction);
                break;
        }

        entities.addElement(event);
        GameMap.items[GameMap.itemIndex(column, row)] = 0;
    }

    /**
     * Turns the item at the cell into an entity in motion 11 (then 13, which counts as blocked),
     * with direction 1, and clears the cell.
     */
    public final void breakItem(int column, int row) {

        if (GameMap.itemAt(column, row) == 0) {
            return;
        }

        DmeEvent event = new DmeEvent(column, row, GameMap.itemAt(column, row), 11, 1);
        entities.addElement(event);
        GameMap.items[GameMap.itemIndex(column, row)] = 0;
    }

    /**
     * Draws a line from (x1, y1) by (dx, dy), with positive dy pointing up the screen, thickened
     * by parallel copies one and two pixels to the side. slopeSide chooses the offset axis:
     * sideways for steep lines, vertical for shallow and 45-degree lines. With dx 0 and dy 50,
     * dx_2 is 1 and dy_2 is 0, so width 8 draws lines at x - 2 through x + 2.
     */
    public static final void drawThickLine(Graphics g, int x1, int y1, int dx, int dy, int color, int lineWidth) {

        // Zero-length lines are skipped.
        if (dx == 0
                && dy == 0) {
            return;
        }
        g.setColor(color);
        g.drawLine(x1, y1, x1 + dx, y1 - dy);

        if (lineWidth > 1) {
            int dx_2 = slopeSide(dx, dy, false);
            int dy_2 = slopeSide(dy, dx, true);

            g.drawLine(x1 + dx_2, y1 - dy_2, (x1 + dx) + dx_2, (y1 - dy) - dy_2);

            if (lineWidth > 2) {
                g.drawLine(x1 - dx_2, y1 + dy_2, (x1 + dx) - dx_2, (y1 - dy) + dy_2);
            }

            if (lineWidth > 4) {
                int dx3 = dx_2 * 2;
                int dy3 = dy_2 * 2;
                g.drawLine(x1 + dx3, y1 - dy3, (x1 + dx) + dx3, (y1 - dy) - dy3);
                g.drawLine(x1 - dx3, y1 + dy3, (x1 + dx) - dx3, (y1 - dy) + dy3);
            }
        }

    }

    /**
     * Draws one item as a path. A trajectory frame gives its start offset and direction; the path
     * is pathLength long and split into colorSteps coloured segments. Five shadow copies in
     * darkColors, offset 1 to 5 px right and up, go under the lightColors line. Working in
     * thousandths of a pixel keeps the segment ends exact. For an upright type 3, extentY = 1000 *
     * 50 = 50000: the three yellow cells merge into one line up to 25000 (25 px), and the three
     * red cells into a second line up to 50000.
     */
    public static final void drawShadedPath(Graphics g, int x1, int y1, int s, int motion, int direction, int frame) {

        if (s == 0) {
            return;
        }

        // frame must be below the motion's frame count, or elementAt throws.
        int[] points = (int[]) trajectories[motion].elementAt(frame);
        int baseX = x1 * 1000;
        int baseY = y1 * 1000;

        // direction mirrors only the x offset and the x extent.
        int startX = points[0] * direction * 1000;
        int startY = points[1] * 1000;

        // Extent in thousandths of a pixel: the direction thousandths times pathLength, so 996 *
        // 50 = 49800, about 49 px.
        int extentX = points[2] * direction * pathLength;
        int extentY = points[3] * pathLength;

        int doneX = 0;
        int doneY = 0;

        int i = 1;
        while (true) {

            // segments of one colour are drawn as a single line
            if (i < colorSteps
                    && lightColors[s][i - 1] == lightColors[s][i]) {
                i++;
                continue;
            }

            // Segment end after i of the colorSteps cells. doneX and doneY carry the previous end,
            // so consecutive segments meet.
            int endX = extentX * i / colorSteps;
            int endY = extentY * i / colorSteps;

            drawThickLine(g, ((baseX + startX + doneX) / 1000) + 5, ((baseY - startY - doneY) / 1000) - 5, (endX - doneX) / 1000, (endY - doneY) / 1000, darkColors[s][i - 1], lineWidth);
            drawThickLine(g, ((baseX + startX + doneX) / 1000) + 4, ((baseY - startY - doneY) / 1000) - 4, (endX - doneX) / 1000, (endY - doneY) / 1000, darkColors[s][i - 1], lineWidth);
            drawThickLine(g, ((baseX + startX + doneX) / 1000) + 3, ((baseY - startY - doneY) / 1000) - 3, (endX - doneX) / 1000, (endY - doneY) / 1000, darkColors[s][i - 1], lineWidth);
            drawThickLine(g, ((baseX + startX + doneX) / 1000) + 2, ((baseY - startY - doneY) / 1000) - 2, (endX - doneX) / 1000, (endY - doneY) / 1000, darkColors[s][i - 1], lineWidth);
            drawThickLine(g, ((baseX + startX + doneX) / 1000) + 1, ((baseY - startY - doneY) / 1000) - 1, (endX - doneX) / 1000, (endY - doneY) / 1000, darkColors[s][i - 1], lineWidth);
            drawThickLine(g, ((baseX + startX + doneX) / 1000), ((baseY - startY - doneY) / 1000), (endX - doneX) / 1000, (endY - doneY) / 1000, lightColors[s][i - 1], lineWidth);

            doneX = endX;
            doneY = endY;

            if (i >= colorSteps) {
                return;
            }

            i++;
        }
    }

    /**
     * Same geometry as drawShadedPath but draws only the light line; drawSprite uses it for the
     * carried item.
     */
    public static final void drawPath(Graphics g, int x1, int y1, int s, int motion, int direction, int frame) {

        if (s == 0) {
            return;
        }

        int[] points = (int[]) trajectories[motion].elementAt(frame);
        int baseX = x1 * 1000;
        int baseY = y1 * 1000;

        int startX = points[0] * direction * 1000;
        int startY = points[1] * 1000;

        int extentX = points[2] * direction * pathLength;
        int extentY = points[3] * pathLength;

        int doneX = 0;
        int doneY = 0;

        int i = 1;
        while (true) {

            if (i < colorSteps
                    && lightColors[s][i - 1] == lightColors[s][i]) {
                i++;
                continue;
            }

            int endX = extentX * i / colorSteps;
            int endY = extentY * i / colorSteps;

            drawThickLine(g, ((baseX + startX + doneX) / 1000), ((baseY - startY - doneY) / 1000), (endX - doneX) / 1000, (endY - doneY) / 1000, lightColors[s][i - 1], lineWidth);

            doneX = endX;
            doneY = endY;

            if (i >= colorSteps) {
                return;
            }

            i++;
        }
    }

    /**
     * Linear search that returns the first entity at the cell, or null. More than one entity can
     * share a cell.
     */
    public static final DmeEvent findEntity(int column, int row) {
        for (int i = 0; i < entities.size(); i++) {
            DmeEvent event = (DmeEvent) entities.elementAt(i);
            if (event.x == column
                    && event.y == row) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns 1 when |dy2| is larger than |dx2| and 0 when it is smaller, comparing the slope
     * scaled by 1000. Equal magnitudes return steepOnEqual as 1 or 0. A zero dx2 with non-zero dy2
     * counts as steep, and both zero give 0. drawThickLine calls it with the arguments swapped for
     * y, so for any non-zero line exactly one offset is 1.
     */
    public static final int slopeSide(int dx2, int dy2, boolean steepOnEqual) {

        int side = 0;
        int slope = 0;

        dx2 = Math.abs(dx2);
        dy2 = Math.abs(dy2);

        if (dx2 != 0) {
            slope = (1000 * dy2) / dx2;
        } else if (dy2 != 0) {
            slope = 1000000;
        }

        if (slope > 1000) {
            side = 1;
        } else if (slope == 1000) {
            side = steepOnEqual ? 1 : 0;
        } else if (slope < 1000) {
            side = 0;
        }

        return side;
    }

    /**
     * Number of entries equal to value.
     */
    public final int countByte(byte[] values, byte value) {
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                count++;
            }
        }

        return count;
    }

    /**
     * Number of non-zero entries; an empty array gives 0.
     */
    public final int countNonZero(byte[] values) {
        if (values.length > 0) {
            return values.length - countByte(values, (byte) 0);
        }

        return 0;
    }

}
