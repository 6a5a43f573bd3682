/*
 * Plays level 30 through its chain and door, then checks the ending screen, its image and sound,
 * and the soft key's way back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Finishing level 30 shows the ending; the right soft key returns to the level select. */
public class EndingTest {
    @Test
    public void theLastLevelEndsTheGame() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(30);
        GameDriver.pushRightFrom(2);
        GameDriver.waitForChain();
        GameDriver.enterDoor();
        GameDriver.waitUntil("the ending", () -> GameDriver.state() == GameDriver.ENDING);
        assertNotNull(GameDriver.get("Assets", "endingImage"));
        // Waits for currentSound to reach 6, the sound this test treats as the ending music.
        GameDriver.waitUntil("the ending music", () -> GameDriver.num("Assets", "currentSound") == 6);
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the level select", () -> GameDriver.state() == GameDriver.MENU);
        // menuState 3 is the level select, which the other tests reach after Play.
        assertEquals(3, GameDriver.menuState());
    }
}
