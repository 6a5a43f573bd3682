/*
 * In level 3, pauses with the right soft key and resumes with Continue. It then calls pauseApp as
 * an incoming call would and checks the menu and the sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The soft key pauses to the menu and Continue returns; an incoming call pauses too. */
public class PauseTest {
    @Test
    public void softKeyAndIncomingCallPauseTheLevel() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(3);
        GameDriver.walkTo(4);
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        assertEquals(GameDriver.MENU, GameDriver.state());
        // The pause menu's first entry must be string 2, which this test presses as Continue.
        assertEquals(GameDriver.text(2), GameDriver.text(((byte[]) GameDriver.get(GameDriver.canvas(), "currentMenu"))[0]));
        GameDriver.tap(GameDriver.FIRE); // Continue
        assertEquals(GameDriver.GAME, GameDriver.state());
        assertEquals(3, GameDriver.num("GameCanvas", "level"));
        // Continue returns to the same level, and the player is still at column 4.
        assertEquals(4, GameDriver.column());

        // pauseApp is how the platform suspends the MIDlet. The game must show the menu, set
        // currentSound to -1 and turn soundEnabled off.
        MIDletBridge.getMIDletAccess(GameDriver.midlet).pauseApp();
        assertEquals(GameDriver.MENU, GameDriver.state());
        assertEquals(-1, GameDriver.num("Assets", "currentSound"));
        assertFalse((Boolean) GameDriver.get("Assets", "soundEnabled"));
    }
}
