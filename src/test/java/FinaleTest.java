/*
 * Plays from a new game to the last stage's boss, beats it and follows the exit script through the
 * credits back to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 9 and 18: the boss of the last stage, then its exit script rolls the credits back to the title. */
public class FinaleTest {
    @Test
    public void beatingTheBossOpensTheWayToTheCreditsAndTheTitle() {
        GameDriver.play();
        // Large attack and defence bonuses keep the fights short and the player alive.
        GameDriver.set("Actor.bonusAtk", 400);
        GameDriver.set("Actor.bonusDef", 1000);
        // Script command 8, run directly with arguments 9 and 0, moves the game through loading
        // (scene 0) into play.
        GameDriver.call("GameCanvas.runScript", 8, new short[] {9, 0});
        GameDriver.waitScene(0, 5);
        GameDriver.waitScene(3, 30);
        GameDriver.walkTo(130);
        Object boss = GameDriver.call("Actor.findActor", 1, false);
        GameDriver.clearZone(1);
        assertTrue(GameDriver.num(boss, "hpCurrent") <= 0);
        GameDriver.walkTo(480);
        GameDriver.toLane(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.followScript(13, 30);
        assertTrue(GameDriver.is("GameCanvas.storyComplete"));
        GameDriver.waitScene(2, 150);
        GameDriver.waitScene(1, 10);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
    }
}
