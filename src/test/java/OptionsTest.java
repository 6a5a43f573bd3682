import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Options turns the music and the hints off and on, and Exit saves them. */
public class OptionsTest {
    /** Tells whether the domino name box is on the screen (its frame's second line). */
    static boolean nameBoxShown() throws Exception {
        return GameDriver.screenPixel(GameDriver.num("GameCanvas", "hintX") + 1, GameDriver.num("GameCanvas", "hintTopY") + 1) == 0xFFEC15;
    }

    static void openOptions() throws Exception {
        GameDriver.tap(GameDriver.UP); // the menu wraps round to Options
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(2, GameDriver.menuState());
    }

    @Test
    public void musicAndHintsToggleAndComeBackAtTheNextStart() throws Exception {
        GameDriver.startToMenu();
        // Player 7 is the theme that plays in the main menu, as StartTest checks.
        Player theme = ((Player[]) GameDriver.get("Assets", "players"))[7];
        openOptions();
        GameDriver.tap(GameDriver.FIRE); // Music off
        assertFalse((Boolean) GameDriver.get("Assets", "soundEnabled"));
        // Music off stops the playing theme, not only the flag.
        assertTrue(theme.getState() != Player.STARTED);
        GameDriver.tap(GameDriver.FIRE); // Music on
        assertEquals(Player.STARTED, theme.getState());
        GameDriver.tap(GameDriver.FIRE); // Music off again
        // Music stays off, so the restart can show that the setting was saved.
        GameDriver.tap(GameDriver.SOFT_LEFT); // Back

        GameDriver.playLevel(1);
        // Column 3 holds level 1's first domino, where the name box shows while hints are on.
        GameDriver.walkTo(3);
        assertTrue(nameBoxShown());
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        openOptions();
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE); // Hints off
        GameDriver.tap(GameDriver.SOFT_LEFT);
        GameDriver.tap(GameDriver.FIRE); // Continue
        // Wait for the level before reading the screen.
        GameDriver.waitUntil("the level", () -> GameDriver.state() == GameDriver.GAME);
        assertFalse(nameBoxShown());

        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.tap(GameDriver.SOFT_LEFT); // Exit
        GameDriver.restart();
        assertFalse((Boolean) GameDriver.get("Assets", "soundEnabled"));
        assertFalse((Boolean) GameDriver.get("Assets", "hintsEnabled"));
    }
}
