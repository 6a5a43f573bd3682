/*
 * Plays level 1 and checks that FIRE picks up and drops a domino but leaves the trigger in place.
 * The test reads held() and the floor items after each press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A domino is picked up and dropped in an empty cell; the trigger stays put. */
public class CarryTest {
    /**
     * Reads GameCanvas.heldTileType, the type in the player's hands; the asserts expect 0 when the
     * hands are empty.
     */
    static int held() throws Exception {
        return GameDriver.num("GameCanvas", "heldTileType");
    }

    @Test
    public void aDominoIsCarriedButTheTriggerIsNot() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(1);
        GameDriver.walkTo(3);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(1, held());
        assertEquals(0, GameDriver.item(3, 7));
        GameDriver.walkTo(2);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(0, held());
        assertEquals(1, GameDriver.item(2, 7));

        // Type 10 stands at column 6, and FIRE here leaves it in its cell with the hands still
        // empty.
        GameDriver.walkTo(6);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(0, held());
        assertEquals(10, GameDriver.item(6, 7));
    }
}
