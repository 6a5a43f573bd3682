/*
 * Opens the level select and checks that UP and DOWN keep the level within the unlocked range. It
 * then taps the key code and checks that maxLevel becomes 30.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level select moves within the unlocked levels; the code unlocks them all. */
public class LevelSelectTest {
    static int level() throws Exception {
        return GameDriver.num("GameCanvas", "level");
    }

    @Test
    public void upAndDownStayWithinTheUnlockedLevels() throws Exception {
        GameDriver.startToMenu();
        GameDriver.tap(GameDriver.FIRE); // Play
        assertEquals(3, GameDriver.menuState());
        // With only level 1 unlocked, both UP and DOWN leave the level at 1.
        GameDriver.tap(GameDriver.UP);
        assertEquals(1, level());
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(1, level());

        for (char key : "7031379".toCharArray()) {
            GameDriver.tap(key);
        }
        assertEquals(30, GameDriver.num("GameCanvas", "maxLevel"));
        // UP raises the level and DOWN lowers it: 1, 3, then 2. Thirty more UPs would give 32, but
        // the level stops at 30.
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.UP);
        assertEquals(3, level());
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(2, level());
        for (int i = 0; i < 30; i++) {
            GameDriver.tap(GameDriver.UP);
        }
        assertEquals(30, level());
    }
}
