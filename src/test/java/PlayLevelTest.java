/*
 * Plays level 1 to its door and checks that the player is drawn, that the chain solves the level
 * and that level 2 unlocks. It then restarts the MIDlet to check that level and maxLevel were
 * saved.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level played through to the door unlocks the next, whose number is saved. */
public class PlayLevelTest {
    @Test
    public void pushingTheFirstDominoOpensTheDoorAndUnlocksTheNextLevel() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(1);
        Object player = GameDriver.player();
        // Reads the player sprite's top-left pixel. That colour must appear on the painted screen
        // at the player's position minus the view offset, 20 further right in x.
        int[] color = new int[1];
        ((Image) GameDriver.get(player, "image")).getRGB(color, 0, 1, 0, 0, 1, 1);
        assertEquals(color[0] & 0xFFFFFF, GameDriver.screenPixel(GameDriver.num(player, "posX") - GameDriver.num("GameCanvas", "viewX") + 20,
                GameDriver.num(player, "posY") - GameDriver.num("GameCanvas", "viewY"))); // the player is drawn
        GameDriver.pushRightFrom(2);
        GameDriver.waitForChain();
        // Still in GAME with lastToppledType 10 means the chain solved the level rather than
        // failing it.
        assertEquals(GameDriver.GAME, GameDriver.state());
        assertEquals(10, GameDriver.num("GameCanvas", "lastToppledType"));
        GameDriver.enterDoor();
        GameDriver.waitUntil("the level select", () -> GameDriver.state() == GameDriver.MENU);
        assertEquals(3, GameDriver.menuState());
        // Entering the door moves level and maxLevel from 1 to 2 and returns to the level select.
        assertEquals(2, GameDriver.num("GameCanvas", "level"));
        assertEquals(2, GameDriver.num("GameCanvas", "maxLevel"));

        GameDriver.tap(GameDriver.FIRE); // start level 2, which saves its number
        GameDriver.waitUntil("level 2", () -> GameDriver.state() == GameDriver.GAME);
        GameDriver.tap(GameDriver.SOFT_RIGHT);
        GameDriver.tap(GameDriver.SOFT_LEFT); // Exit
        // Unlike start, restart keeps the saved records, so level 2 and maxLevel 2 must come back
        // after Exit.
        GameDriver.restart();
        assertEquals(2, GameDriver.num("GameCanvas", "level"));
        assertEquals(2, GameDriver.num("GameCanvas", "maxLevel"));
    }
}
