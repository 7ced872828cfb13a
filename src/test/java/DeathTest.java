/*
 * Kills the player next to an enemy and answers the revive prompt, first unpaid and then paid
 * through the LicenseCheck test double, in name order on one running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: death opens the revive prompt; unpaid, the round restarts from the record; paid, the player revives in place. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    /**
     * Walks 15 px short of the kind-2 actor and sets hp to 1 so its next hit kills. Returns where
     * the player stood at death (phase 4), once scene 19 shows the prompt.
     */
    static int dieNearTheEnemy() {
        Object enemy = GameDriver.call("Actor.findActor", 2, false);
        GameDriver.walkTo(GameDriver.num(enemy, "posX") - 15);
        GameDriver.set("Actor.hp", 1);
        GameDriver.waitFor("the player's death", () -> GameDriver.num("Actor.phase") == 4, 60);
        int x = GameDriver.num(GameDriver.player(), "posX");
        GameDriver.waitScene(19, 10);
        GameDriver.frames(2);
        return x;
    }

    @Test
    public void a_anUnpaidReviveRestartsTheRoundFromTheRecord() {
        GameDriver.play();
        int start = GameDriver.num(GameDriver.player(), "posX");
        dieNearTheEnemy();
        // Unpaid, fire reloads through scene 0 into play at the position held since play began.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(0, 5);
        GameDriver.waitScene(3, 30);
        assertEquals(0, GameDriver.num("GameCanvas.stageIndex"));
        assertEquals(start, GameDriver.num(GameDriver.player(), "posX"));
        assertNotEquals(4, GameDriver.num("Actor.phase"));
    }

    @Test
    public void b_aPaidReviveRevivesInPlace() {
        GameDriver.set("LicenseCheck.paid", true);
        // Paid, the same fire keeps the game in play with full hp, close to where the player fell.
        int x = dieNearTheEnemy();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameDriver.scene());
        assertEquals(GameDriver.num("Actor.maxHp"), GameDriver.num("Actor.hp"));
        assertTrue(Math.abs(GameDriver.num(GameDriver.player(), "posX") - x) < 30);
        assertNotEquals(4, GameDriver.num("Actor.phase"));
    }
}
