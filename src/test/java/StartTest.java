/*
 * Starts the game from scratch twice. The first run answers the sound question with the right soft
 * key and expects the menu with the player at index 7 started. The second run exits, restarts and
 * answers with the left soft key, and expects sound off with no player started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** The splash, the sound question and the main menu. */
public class StartTest {
    @Test
    public void yesStartsTheThemeInTheMenuAndNoKeepsItQuiet() throws Exception {
        GameDriver.start();
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the main menu", () -> GameDriver.state() == GameDriver.MENU);
        assertEquals(0, GameDriver.menuState());
        // The current sound is the index into the players array that the next two lines check.
        assertEquals(7, GameDriver.num("Assets", "currentSound"));
        Player[] players = (Player[]) GameDriver.get("Assets", "players");
        assertEquals(Player.STARTED, players[7].getState());

        // a pack entry that its stream hands over in two reads is read whole
        byte[] pack = {1, 2, 3, 4, 5, 6};
        // A read on this SequenceInputStream stops at the end of its first part. So offset 1,
        // length 4 gets bytes 2 and 3 from one read, and 4 and 5 only from a second.
        InputStream source = new SequenceInputStream(new ByteArrayInputStream(pack, 0, 3), new ByteArrayInputStream(pack, 3, 3));
        assertArrayEquals(new byte[] {2, 3, 4, 5}, (byte[]) GameDriver.call("Assets", "readChunk", source, 1, 4));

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
