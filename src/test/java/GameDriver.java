import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator with no window and drives it as a player would: keys on the
 * canvas, and the game's own state read through the MIDlet's class loader. One MIDlet at a time.
 */
public final class GameDriver {
    /**
     * Negative codes for arrows, fire and soft keys; digit keys go as their char codes instead,
     * e.g. '9' as 57.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** GameCanvas states. */
    public static final int GAME = 0, MENU = 2, TRY_AGAIN = 8, WIN = 11, ENDING = 12;

    static ClassLoader loader;
    static MIDlet midlet;

    private GameDriver() {
    }

    /** Starts the MIDlet with nothing saved and waits for the sound question. */
    public static void start() throws Exception {
        // Clears the record store of the "tests" id so no progress or settings carry over; a
        // missing folder gives null and is skipped.
        File[] saved = new File(System.getProperty("user.home"), ".microemulator/tests/suite-null").listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            file.delete();
        }
        restart();
    }

    /** Starts the MIDlet again, as the phone would the next time, and waits for the sound question. */
    public static void restart() throws Exception {
        // Kept so the wait below can't take the previous MIDlet for the new one.
        final MIDlet last = midlet;
        // Set before Headless starts, so AWT runs with no display.
        System.setProperty("java.awt.headless", "true");
        // The id "tests" matches the folder cleared in start; 240 x 320 is the size screenPixel
        // paints.
        Headless.main(new String[] {"--id", "tests", "--rms", "file", "--resizableDevice", "240", "320", "Game"});
        waitUntil("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != last
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game"));
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // State 1 with logoFrame at splashEndFrame: the splash is over and the sound question
        // awaits a key.
        waitUntil("the sound question", () -> state() == 1
                && num("GameCanvas", "logoFrame") == num("GameCanvas", "splashEndFrame"));
    }

    /** Starts the game, answers Yes to sound and waits for the main menu. */
    public static void startToMenu() throws Exception {
        start();
        // The right soft key answers Yes.
        tap(SOFT_RIGHT);
        waitUntil("the main menu", () -> state() == MENU);
    }

    // ==================== the game's state ====================

    public static Object get(String className, String field) throws Exception {
        // Game classes come from the MIDlet's loader; the test's own loader would give other
        // classes with separate statics.
        return field(Class.forName(className, true, loader), field).get(null);
    }

    public static Object get(Object object, String field) throws Exception {
        return field(object.getClass(), field).get(object);
    }

    public static void set(String className, String field, Object value) throws Exception {
        field(Class.forName(className, true, loader), field).set(null, value);
    }

    public static void set(Object object, String field, Object value) throws Exception {
        field(object.getClass(), field).set(object, value);
    }

    public static int num(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    public static int num(Object object, String field) throws Exception {
        return ((Number) get(object, field)).intValue();
    }

    /**
     * Superclasses are searched too, and the field is made accessible even if private.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of a game class, on the canvas where it isn't static. */
    public static Object call(String className, String method, Object... args) throws Exception {
        // Matches by name and argument count only, taking the first declared match; arguments need
        // the exact boxed types, e.g. (short) or (byte).
        for (Method m : Class.forName(className, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Instance methods run on the canvas held in Game.canvas.
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object canvas() throws Exception {
        return get("Game", "canvas");
    }

    public static int state() throws Exception {
        return num("GameCanvas", "state");
    }

    public static int menuState() throws Exception {
        return num(canvas(), "menuState");
    }

    public static Object player() throws Exception {
        return get("GameCanvas", "player");
    }

    public static int column() throws Exception {
        // Cells are 40 pixels wide: posX 95 is column 2.
        return num(player(), "posX") / 40;
    }

    public static boolean message() throws Exception {
        return (Boolean) get(canvas(), "messageBoxOpen");
    }

    public static String text(int number) throws Exception {
        return (String) call("Assets", "getString", (short) number);
    }

    /** The item (domino type) standing on the floor cell (column, row). */
    public static int item(int column, int row) throws Exception {
        return ((byte[]) get("GameMap", "items"))[row * num("GameMap", "columns") + column];
    }

    /** Paints the canvas into an image and reads one pixel of it (RGB). */
    public static int screenPixel(int x, int y) throws Exception {
        Image screen = Image.createImage(240, 320);
        call("GameCanvas", "paint", screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return pixel[0] & 0xFFFFFF;
    }

    // ==================== keys ====================

    /** Presses a key as the phone does: an event on the display's queue, which also runs the game loop. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Presses a key for a few game frames, and waits until the game has handled it. */
    public static void tap(int key) throws Exception {
        // Held 120 ms so the game's frames see the key down.
        press(key);
        Thread.sleep(120);
        release(key);
        final CountDownLatch handled = new CountDownLatch(1);
        ((Display) get("Game", "display")).callSerially(handled::countDown);
        // The result is ignored: once the MIDlet quits nothing runs the callback, and the wait
        // ends after 5 s.
        handled.await(5, TimeUnit.SECONDS); // not at all once the MIDlet has quit
        Thread.sleep(80);
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s with an AssertionError naming what was awaited; checks every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // ==================== playing ====================

    /** From a menu or a level, goes to the level select (unlocking every level if need be) and starts level n. */
    public static void playLevel(final int n) throws Exception {
        waitUntil("a menu or a level", () -> state() == MENU || state() == GAME);
        if (state() == GAME) {
            // The right soft key leaves a level for the menu.
            tap(SOFT_RIGHT);
        }
        if (menuState() != 3) {
            // Moves down until the highlighted entry is 1, then opens it.
            while (((byte[]) get(canvas(), "currentMenu"))[num(canvas(), "menuIndex")] != 1) {
                tap(DOWN);
            }
            tap(FIRE);
            waitUntil("the level select", () -> menuState() == 3);
        }
        if (n > num("GameCanvas", "maxLevel")) {
            // A level above maxLevel can't be chosen until this key sequence unlocks every level;
            // each char goes as its code.
            for (char key : "7031379".toCharArray()) {
                tap(key);
            }
        }
        // UP raises the level and DOWN lowers it.
        while (num("GameCanvas", "level") != n) {
            tap(num("GameCanvas", "level") < n ? UP : DOWN);
        }
        tap(FIRE);
        waitUntil("level " + n, () -> state() == GAME && num("GameCanvas", "level") == n);
        // Lets the level settle before the test acts.
        Thread.sleep(200);
    }

    /** Holds a direction until the player has walked a cell (or turned), then waits until he stands. */
    public static void step(int key) throws Exception {
        final Object player = player();
        final int x = num(player, "posX"), facing = num(player, "lastFacing");
        press(key);
        // Any of these ends the step: moved, left state 0, turned, or a message opened.
        waitUntil("a step", () -> num(player, "posX") != x || num(player, "state") != 0
                || num(player, "lastFacing") != facing || message());
        release(key);
        waitUntil("the player standing", () -> state() != GAME || message()
                || num(player, "state") == 0 && num(player, "timer") == 0);
    }

    public static void walkTo(int column) throws Exception {
        // Stops early once the level ends or a message shows.
        while (column() != column && state() == GAME && !message()) {
            step(column() < column ? RIGHT : LEFT);
        }
    }

    /** Walks to the cell left of a domino, steps behind it and pushes it to the right. */
    public static void pushRightFrom(int column) throws Exception {
        walkTo(column);
        // lastFacing 1 is right; a RIGHT step when facing left may only turn the player.
        if (num(player(), "lastFacing") != 1) {
            step(RIGHT);
        }
        press(UP);
        // State 10 means the player stands behind the domino.
        waitUntil("the player behind the domino", () -> num(player(), "state") == 10);
        release(UP);
        press(FIRE);
        // hasSpawned shows the push took effect.
        waitUntil("the push", () -> (Boolean) get("GameCanvas", "hasSpawned"));
        release(FIRE);
    }

    /** The level's exit door. */
    public static Object door() throws Exception {
        return ((Object[]) get("GameMap", "actors"))[num("GameCanvas", "doorIndex")];
    }

    /** Waits until the chain has ended: the door open, or the try-again screen. */
    public static void waitForChain() throws Exception {
        final Object door = door();
        // Door animation 2 means open; leaving the GAME state covers a failed chain.
        waitUntil("the end of the chain", () -> state() != GAME || num(door, "animation") == 2);
    }

    /** Walks into the open door and waits for the level's end. */
    public static void enterDoor() throws Exception {
        // posX / 40 gives the door's column.
        walkTo(num(door(), "posX") / 40);
        press(UP);
        waitUntil("the level's end", () -> state() == WIN);
        release(UP);
    }
}
