import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The explosion plays once and ends; critters and the companion move by their tasks. */
public class CrittersTest {
    /**
     * Returns the first projectile whose set is 16, or null; null slots in the array are skipped.
     */
    static Object explosion() throws Exception {
        for (Object sprite : (Object[]) GameDriver.get("Physics", "projectiles")) {
            if (sprite != null && GameDriver.num(sprite, "set") == 16) {
                return sprite;
            }
        }
        return null;
    }

    @Test
    public void explosionCrittersAndCompanion() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playLevel(6); // an exploder, a pursuing critter on the floor below
        GameDriver.pushRightFrom(2);
        GameDriver.waitUntil("the explosion", () -> explosion() != null);
        final Object explosion = explosion();
        // 5 * 40 - 20 = 180.
        assertEquals(5 * 40 - 20, GameDriver.num(explosion, "startX")); // at the exploder's cell
        GameDriver.waitUntil("the explosion's end", () -> !(Boolean) GameDriver.get(explosion, "active"));
        GameDriver.waitForChain();

        GameDriver.walkTo(8); // drops to the floor below, near the critter
        Object critter = ((Object[]) GameDriver.get("GameMap", "obstacles"))[0];
        Object companion = GameDriver.get("GameCanvas", "companion");
        assertEquals(1, GameDriver.num(critter, "kind")); // pursue
        int[] seen = new int[4];
        boolean critterMoved = false, companionMoved = false;
        // Polls up to 50 times, 40 ms apart (about 2 s), stopping once both have moved; i > 0
        // keeps the zeroed first sample from counting as movement.
        for (int i = 0; i < 50 && !(critterMoved && companionMoved); i++) {
            int[] now = {GameDriver.num(critter, "posX"), GameDriver.num(critter, "posY"),
                GameDriver.num(companion, "posX"), GameDriver.num(companion, "posY")};
            critterMoved |= i > 0 && now[0] != seen[0];
            companionMoved |= i > 0 && (now[2] != seen[2] || now[3] != seen[3]);
            seen = now;
            Thread.sleep(40);
        }
        assertTrue(critterMoved);
        assertTrue(companionMoved);
        assertEquals(280, seen[1]); // walks on its floor
        int startX = GameDriver.num(critter, "startX");
        // The critter stays within its range of its start, with 8 pixels of slack.
        assertTrue(Math.abs(seen[0] - startX) <= GameDriver.num(critter, "range") + 8);

        // an attack chance of 1 in 100 seldom attacks
        int attacks = 0;
        for (int i = 0; i < 200; i++) {
            attacks += (Boolean) GameDriver.call("Physics", "rollAttack", critter, (byte) 1) ? 1 : 0;
        }
        // At 1 in 100, 200 rolls expect about 2 attacks; the bound of 100 leaves wide room for
        // chance.
        assertTrue(attacks < 100);
        // a dying critter does not start an attack
        GameDriver.set(critter, "kind", (byte) 100);
        GameDriver.set(critter, "attackCooldown", (byte) 0);
        GameDriver.set(critter, "variant", (byte) 100);
        Thread.sleep(300);
        assertEquals(100, GameDriver.num(critter, "kind"));
    }
}
