/*
 * In level 1, opens the domino legend with key 9 and look-around with key 0. It checks that each
 * mode closes back to normal play with the player and the view where they were.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The domino legend (9) and looking around (0) show and return to play. */
public class LegendLookAroundTest {
    @Test
    public void legendAndLookAroundReturnToPlay() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(1);
        // Key 9 switches to state 10, the legend, where RIGHT advances selectedTile from 0 to 1.
        GameDriver.tap('9');
        assertEquals(10, GameDriver.state());
        GameDriver.tap(GameDriver.RIGHT); // next page
        assertEquals(1, GameDriver.num("GameCanvas", "selectedTile"));
        GameDriver.tap('9');
        assertEquals(GameDriver.GAME, GameDriver.state());

        final int viewX = GameDriver.num("GameCanvas", "viewX");
        // Key 0 sets cursorMode 1: the arrows then scroll viewX by more than 100 while posX stays
        // 40.
        GameDriver.tap('0');
        assertEquals(1, GameDriver.num("GameCanvas", "cursorMode"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitUntil("the view moving", () -> GameDriver.num("GameCanvas", "viewX") > viewX + 100);
        GameDriver.release(GameDriver.RIGHT);
        assertEquals(40, GameDriver.num(GameDriver.player(), "posX")); // the player stays
        GameDriver.tap('0');
        GameDriver.waitUntil("play again", () -> GameDriver.num("GameCanvas", "cursorMode") == 0);
        // Leaving look-around restores viewX, and walking works again: posX 40 is column 1, and
        // one step right gives column 2.
        assertEquals(viewX, GameDriver.num("GameCanvas", "viewX"));
        GameDriver.step(GameDriver.RIGHT);
        assertTrue(GameDriver.column() == 2);
    }
}
