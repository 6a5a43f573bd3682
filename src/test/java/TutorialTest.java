/*
 * Plays the tutorial level through the game driver, recording each message as it opens. It walks
 * right across the signs and dominoes and back, then checks that each sign's text came exactly
 * once and that each domino's name-and-rule text appeared. It then pushes the chain, walks to the
 * door and checks that entering it returns to the menu with level 1 reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The tutorial's signs show their text once and each domino its description. */
public class TutorialTest {
    /**
     * Holds every recorded message text in order, with duplicates kept, so that
     * Collections.frequency can count repeats.
     */
    final List<String> seen = new ArrayList<>();

    /** Walks to a column, reading and closing (with Down) each message on the way. */
    void walkThrough(int column) throws Exception {
        while (GameDriver.column() != column) {
            GameDriver.walkTo(column);
            Thread.sleep(100);
            // Only the text open after a walk step is recorded; any message still open after it is
            // closed with Down without being recorded.
            if (GameDriver.message()) {
                seen.add((String) GameDriver.get(GameDriver.canvas(), "inputText"));
            }
            while (GameDriver.message()) {
                GameDriver.tap(GameDriver.DOWN);
            }
        }
    }

    @Test
    public void signsAndDominoesExplainThemselves() throws Exception {
        GameDriver.startToMenu();
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE); // Help
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.FIRE); // Tutorial
        GameDriver.waitUntil("the tutorial", () -> GameDriver.state() == GameDriver.GAME);
        assertEquals(0, GameDriver.num("GameCanvas", "level"));

        walkThrough(11); // over three signs and the dominoes
        walkThrough(1); // and back
        for (int sign : new int[] {5, 9, 56}) {
            assertEquals(1, Collections.frequency(seen, GameDriver.text(sign)));
        }
        for (int type : new int[] {1, 2, 5, 10}) {
            // A domino's message is its name followed by its rule; type 5, for example, gives text
            // 40 followed by text 50.
            assertTrue(seen.contains(GameDriver.text(35 + type) + GameDriver.text(45 + type)));
        }

        walkThrough(4);
        GameDriver.pushRightFrom(4);
        GameDriver.waitForChain();
        walkThrough(13);
        assertEquals(GameDriver.text(58), seen.get(seen.size() - 1));
        GameDriver.enterDoor();
        GameDriver.waitUntil("the menu", () -> GameDriver.state() == GameDriver.MENU);
        assertEquals(1, GameDriver.num("GameCanvas", "level"));
    }
}
