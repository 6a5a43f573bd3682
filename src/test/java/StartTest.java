import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: the splash, the sound question and the main menu. */
public class StartTest {
    @Test
    public void yesStartsTheThemeInTheMenuAndNoKeepsItQuiet() throws Exception {
        GameDriver.start();
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.state() == GameDriver.MENU);
        assertEquals(0, GameDriver.menuState());
        assertEquals(7, GameDriver.num("Assets", "currentSound"));
        Player[] players = (Player[]) GameDriver.get("Assets", "players");
        assertEquals(Player.STARTED, players[7].getState());

        GameDriver.tap(GameDriver.SOFT_LEFT); // Exit
        GameDriver.restart();
        GameDriver.tap(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.state() == GameDriver.MENU);
        assertFalse((Boolean) GameDriver.get("Assets", "soundEnabled"));
        assertEquals(-1, GameDriver.num("Assets", "currentSound"));
        for (Player player : (Player[]) GameDriver.get("Assets", "players")) {
            assertTrue(player.getState() != Player.STARTED);
        }
    }
}
