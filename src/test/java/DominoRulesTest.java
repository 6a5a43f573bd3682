import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The domino rules of GameCanvas.advanceEntity, one test a domino type: a level where the rule
 * matters is pushed, and the map and the falling dominoes are read after the chain.
 */
public class DominoRulesTest {
    /**
     * One MIDlet serves every test; playLevel works from the menu or from a level, so test order
     * doesn't matter.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startToMenu();
    }

    /** Plays a level, pushes the domino right of the given column and waits for the chain's end. */
    static void push(int level, int column) throws Exception {
        GameDriver.playLevel(level);
        GameDriver.pushRightFrom(column);
        GameDriver.waitForChain();
    }

    static void assertSolved() throws Exception {
        assertEquals(GameDriver.GAME, GameDriver.state());
        assertEquals(10, GameDriver.num("GameCanvas", "lastToppledType"));
    }

    /** The fallen dominoes, each as {x, y, type, motion, direction}. */
    static List<int[]> fallen() throws Exception {
        List<int[]> list = new ArrayList<>();
        for (Object event : (Vector<?>) GameDriver.get("GameCanvas", "entities")) {
            list.add(new int[] {GameDriver.num(event, "x"), GameDriver.num(event, "y"), GameDriver.num(event, "type"),
                GameDriver.num(event, "motion"), GameDriver.num(event, "direction")});
        }
        return list;
    }

    /**
     * The first fallen domino of that type, or null when none fell or it vanished.
     */
    static int[] fallenOfType(int type) throws Exception {
        for (int[] event : fallen()) {
            if (event[2] == type) {
                return event;
            }
        }
        return null;
    }

    /**
     * Map tiles, not items; the index is row * columns + column.
     */
    static int tile(int column, int row) throws Exception {
        return ((byte[]) GameDriver.get("GameMap", "tiles"))[row * GameDriver.num("GameMap", "columns") + column];
    }

    @Test
    public void standardDominoesKnockTheNextAndLeanOnIt() throws Exception {
        push(1, 2);
        assertSolved();
        for (int column = 3; column <= 6; column++) {
            assertEquals(0, GameDriver.item(column, 7));
        }
        for (int[] event : fallen()) {
            // Only the trigger (type 10) ends flat at motion 2; all others lean at motion 1, and
            // all fell right.
            assertEquals(event[2] == 10 ? 2 : 1, event[3]); // leaning, the last one flat
            assertEquals(1, event[4]);
        }
    }

    @Test
    public void aStopperStaysAndThePushBouncesBackOffIt() throws Exception {
        push(3, 5); // T 1 1 1 [stopper]: the last standard one is pushed
        assertSolved();
        assertEquals(2, GameDriver.item(7, 7));
        for (int[] event : fallen()) {
            // Every domino fell left, back off the stopper at column 7.
            assertEquals(-1, event[4]);
        }
        // The trigger ends at column 3.
        assertEquals(3, fallenOfType(10)[0]);
    }

    @Test
    public void theTriggerFallingFirstFailsTheLevel() throws Exception {
        push(3, 2); // the trigger itself, into the chain
        // The stopper still stands, and lastToppledType is 1, not the trigger's 10.
        assertEquals(GameDriver.TRY_AGAIN, GameDriver.state());
        assertEquals(2, GameDriver.item(7, 7));
        assertEquals(1, GameDriver.num("GameCanvas", "lastToppledType"));
    }

    @Test
    public void aDominoDroppingOntoASplitterSendsTheChainBothWays() throws Exception {
        push(7, 2);
        assertSolved();
        int left = 0, right = 0;
        for (int[] event : fallen()) {
            // Only dominoes on row 7 are counted.
            if (event[1] == 7) {
                left += event[4] == -1 ? 1 : 0;
                right += event[4] == 1 ? 1 : 0;
            }
        }
        assertEquals(2, left); // the splitter and a standard one; the vanisher beyond them is gone
        assertEquals(4, right); // the dropped domino, two standard ones and the trigger
        assertEquals(null, fallenOfType(8));
        assertEquals(3, fallenOfType(3)[2]);
    }

    @Test
    public void anExploderBlowsAHoleAndTheDominoBehindDropsThrough() throws Exception {
        push(6, 2);
        assertSolved();
        // Tile (5, 4) becomes 27 after the blast, and the exploder (type 4) is not among the
        // fallen.
        assertEquals(27, tile(5, 4));
        assertEquals(null, fallenOfType(4));
        boolean dropped = false;
        for (int[] event : fallen()) {
            // Some domino ends at (5, 7), below the blasted tile.
            dropped |= event[0] == 5 && event[1] == 7;
        }
        assertTrue(dropped);
    }

    @Test
    public void aDelayWaitsWhileTheDominoBehindLeansOnIt() throws Exception {
        GameDriver.playLevel(2);
        GameDriver.pushRightFrom(2);
        // Checked while the chain still runs: the delay (type 5) waits at motion 24, and a domino
        // in column 4 leans at motion 15.
        GameDriver.waitUntil("the delay", () -> fallenOfType(5) != null);
        assertEquals(24, fallenOfType(5)[3]);
        for (int[] event : fallen()) {
            assertTrue(event[0] != 4 || event[3] == 15); // leaning on the waiting delay
        }
        GameDriver.waitForChain();
        assertSolved();
    }

    @Test
    public void aTumblerRollsOnToTheNextDomino() throws Exception {
        push(5, 2); // 1 tumbler . . . 1 T
        assertSolved();
        assertEquals(7, fallenOfType(6)[0]);
    }

    @Test
    public void aBridgerLaysABridgeForTheTumbler() throws Exception {
        push(8, 2); // 1 tumbler bridger [gap] 1 T
        assertSolved();
        // The bridger leaves tile 17 at (6, 7) and is not itself among the fallen.
        assertEquals(17, tile(6, 7));
        assertEquals(null, fallenOfType(7));
        assertEquals(6, fallenOfType(6)[0]);
    }

    @Test
    public void aVanisherVanishesAndLetsTheTumblerThrough() throws Exception {
        push(10, 2); // 1 tumbler vanisher . . 1 T
        assertSolved();
        assertEquals(null, fallenOfType(8));
        assertEquals(7, fallenOfType(6)[0]);
    }

    @Test
    public void anAscenderRisesToTheCeilingAndKnocksTheLedgeChain() throws Exception {
        push(9, 2);
        assertSolved();
        int[] ascender = fallenOfType(9);
        assertEquals(6, ascender[0]);
        assertEquals(3, ascender[1]);
        // The ascender ends at row 3 with motion 31; the trigger falls on row 4.
        assertEquals(31, ascender[3]);
        assertEquals(4, fallenOfType(10)[1]);
    }
}
