import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Climbing a ladder up and down; a fall too deep ends in "try again". */
public class ClimbFallTest {
    /**
     * Holds the key until posY reaches y, then waits for state 0, so the next move starts from a
     * standing player.
     */
    static void climb(int key, final int y) throws Exception {
        GameDriver.press(key);
        GameDriver.waitUntil("the climb", () -> GameDriver.num(GameDriver.player(), "posY") == y);
        GameDriver.release(key);
        GameDriver.waitUntil("the player off the ladder", () -> GameDriver.num(GameDriver.player(), "state") == 0);
    }

    @Test
    public void theLadderIsClimbedAndTheBottomlessGapKills() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(9);
        GameDriver.walkTo(13); // the ladder's foot
        climb(GameDriver.UP, 160);
        GameDriver.step(GameDriver.LEFT);
        GameDriver.step(GameDriver.LEFT);
        assertEquals(160, GameDriver.num(GameDriver.player(), "posY")); // walks on the ledge
        GameDriver.walkTo(13);
        climb(GameDriver.DOWN, 280);

        // half over a ladder's top, with the floor under his middle, the player stands
        Object player = GameDriver.player();
        // 13 * 40 - 24 = 496, so the player is 24 pixels short of column 13's left edge and
        // straddles that edge.
        GameDriver.set(player, "posX", 13 * 40 - 24);
        ((byte[]) GameDriver.get("GameMap", "tiles"))[7 * GameDriver.num("GameMap", "columns") + 13] = 2;
        // No wait condition exists for "nothing happened", so a fixed pause gives a fall time to
        // start.
        Thread.sleep(300);
        assertEquals(GameDriver.GAME, GameDriver.state());
        assertEquals(0, GameDriver.num(player, "state"));
        assertEquals(280, GameDriver.num(player, "posY"));

        GameDriver.playLevel(8);
        GameDriver.walkTo(6); // the gap the bridger would close
        GameDriver.waitUntil("try again", () -> GameDriver.state() == GameDriver.TRY_AGAIN);
    }
}
