import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A chain that leaves a domino standing ends in "try again" and the level select. */
public class FailLevelTest {
    @Test
    public void aDominoLeftStandingMeansTryAgain() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(1);
        // Pushing right from column 3 knocks the domino beyond it, so the one at column 3 stays at
        // item 1.
        GameDriver.pushRightFrom(3); // the second domino: the first stays up
        GameDriver.waitUntil("try again", () -> GameDriver.state() == GameDriver.TRY_AGAIN);
        assertEquals(1, GameDriver.item(3, 7));
        GameDriver.waitUntil("the level select", () -> GameDriver.state() == GameDriver.MENU);
        assertEquals(3, GameDriver.menuState());
        // The level select keeps level 1 chosen.
        assertEquals(1, GameDriver.num("GameCanvas", "level"));
    }
}
