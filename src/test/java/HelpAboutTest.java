/*
 * Walks the main menu into Help's Controls and Dominoes texts and into About. It compares the
 * shown text with the game's own strings through GameDriver.text. It also checks that More pages
 * on and that Back climbs out again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About show their texts, More pages on, Back returns. */
public class HelpAboutTest {
    /**
     * inputText holds the text the screen is showing.
     */
    static String shownText() throws Exception {
        return (String) GameDriver.get(GameDriver.canvas(), "inputText");
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        GameDriver.startToMenu();
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE); // Help
        assertEquals(4, GameDriver.menuState());
        GameDriver.tap(GameDriver.FIRE); // Controls
        assertEquals(6, GameDriver.state());
        assertEquals(GameDriver.text(24), shownText());
        // inputEnd marks where the first page stops; it must lie inside the text, so a second page
        // exists for More to reach.
        final int pageEnd = GameDriver.num(GameDriver.canvas(), "inputEnd");
        assertTrue(pageEnd > 0 && pageEnd < shownText().length());
        GameDriver.tap(GameDriver.SOFT_RIGHT); // More
        // More moves inputCursor to the old page end, so the next page starts exactly where the
        // first stopped.
        assertEquals(pageEnd, GameDriver.num(GameDriver.canvas(), "inputCursor"));
        GameDriver.tap(GameDriver.SOFT_LEFT); // Back
        assertEquals(GameDriver.MENU, GameDriver.state());

        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE); // Dominoes
        assertEquals(GameDriver.text(33), shownText());
        // The first Back leaves the text for the Help menu, and the second goes on to the main
        // menu (menuState 0).
        GameDriver.tap(GameDriver.SOFT_LEFT);
        GameDriver.tap(GameDriver.SOFT_LEFT); // back to the main menu
        assertEquals(0, GameDriver.menuState());

        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE); // About
        // The About text must start with string 0 and a version line, and end with string 21.
        assertTrue(shownText().startsWith(GameDriver.text(0) + "\nVersion 1.1.3\n"));
        assertTrue(shownText().endsWith(GameDriver.text(21)));
        GameDriver.tap(GameDriver.SOFT_LEFT);
        assertEquals(GameDriver.MENU, GameDriver.state());
    }
}
