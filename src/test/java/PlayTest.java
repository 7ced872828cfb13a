/*
 * Plays stage 0 through the emulator. One @BeforeClass start walks the player to x 80, and the
 * three tests then run in name order on that same game, so each starts where the last one left the
 * player. phase() and settle() read the shared Actor.phase. Most steps press keys, then wait for
 * phase 2 before the next move, so no check sees a motion still under way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8-10 in stage 0: moving, attacking and skills, a pickup, beating an enemy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void stageZero() {
        GameDriver.play();
        GameDriver.walkTo(80);
    }

    static int phase() {
        return GameDriver.num("Actor.phase");
    }

    static void settle() {
        GameDriver.waitFor("the player to stand", () -> phase() == 2, 10);
    }

    @Test
    public void a_walkRunJumpChangeLaneAttackAndSkills() {
        Object player = GameDriver.player();
        int x = GameDriver.num(player, "posX");
        GameDriver.hold(GameDriver.RIGHT, 4);
        assertTrue(GameDriver.num(player, "posX") > x);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.down(GameDriver.LEFT);
        GameDriver.frames(1);
        // A tap and then a hold on the very next frame count as a double tap, giving phase 7; the
        // 6-frame gap below is the case that must not.
        assertEquals(7, phase());
        GameDriver.up(GameDriver.LEFT);
        settle();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(6);
        GameDriver.down(GameDriver.RIGHT);
        GameDriver.frames(1);
        assertNotEquals("taps 7 frames apart are no double tap", 7, phase());
        GameDriver.up(GameDriver.RIGHT);
        settle();

        int y = GameDriver.num(player, "posY");
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("the jump", () -> GameDriver.num(player, "posY") < y, 2);
        settle();
        assertEquals(y, GameDriver.num(player, "posY"));

        GameDriver.doubleTap(GameDriver.DOWN);
        settle();
        assertEquals(2, GameDriver.num(player, "lane"));
        // 144 is lane 2's y in DataGen's LY table, so the double tap moved the actor's position,
        // not just its lane number.
        assertEquals(144, GameDriver.num(player, "posY"));

        GameDriver.press(GameDriver.FIRE);
        assertTrue(phase() >= 18);
        settle();

        GameDriver.set("Actor.stamina", GameDriver.num("Actor.maxStamina"));
        int stamina = GameDriver.num("Actor.stamina");
        GameDriver.press("7");
        assertEquals(11, phase());
        assertTrue(GameDriver.num("Actor.stamina") < stamina);
        settle();
        // With no stamina, key 7 must show the first entry of Actor.messages instead of entering
        // phase 11.
        GameDriver.set("Actor.stamina", 0);
        GameDriver.press("7");
        assertEquals(((String[]) GameDriver.get("Actor.messages"))[0], GameDriver.get("GameCanvas.messageText"));
        assertNotEquals(11, phase());
    }

    @Test
    public void b_fireOnAPickupPutsItInTheBagUnlessFull() {
        GameDriver.doubleTap(GameDriver.UP);
        settle();
        assertEquals(1, GameDriver.num(GameDriver.player(), "lane"));
        GameDriver.walkTo(130);
        int count = GameDriver.num("Actor.itemCount");
        // 30 is the full-bag count, as in RulesTest, so the first FIRE on the stage-0 pickup at x
        // 130 must be refused.
        GameDriver.set("Actor.itemCount", (short) 30);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("物品栏已满", GameDriver.get("GameCanvas.messageText"));
        assertEquals(-1, GameDriver.bagSlot(1));
        GameDriver.set("Actor.itemCount", (short) count);
        settle();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.bagSlot(1) >= 0);
        assertEquals(count + 1, GameDriver.num("Actor.itemCount"));
    }

    @Test
    public void c_beatingAnEnemyGivesExperienceALevelAndADrop() {
        Object enemy = GameDriver.call("Actor.findActor", 2, false);
        // nextInt() on this Random always returns 0, so every call the game makes to it gives the
        // same result on each run.
        GameDriver.set("GameCanvas.random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        // DataGen gives stage 0's kind-2 enemy 150 experience, so 1390 + 150 = 1540 passes the
        // level-2 mark that 1399 misses in RulesTest. The large bonus attack keeps the fight
        // short.
        GameDriver.set("Actor.exp", 1390);
        GameDriver.set("Actor.bonusAtk", 400);
        GameDriver.walkTo(GameDriver.num(enemy, "posX") - 30);
        GameDriver.set("Actor.hp", GameDriver.num("Actor.maxHp"));
        // Up to 40 swings, stepping right whenever the enemy is more than 25 px ahead so that it
        // stays in reach.
        for (int i = 0; i < 40 && GameDriver.num(enemy, "hpCurrent") > 0; i++) {
            GameDriver.press(GameDriver.FIRE);
            if (GameDriver.num(enemy, "posX") > GameDriver.num(GameDriver.player(), "posX") + 25) {
                GameDriver.press(GameDriver.RIGHT);
            }
        }
        assertTrue(GameDriver.num(enemy, "hpCurrent") <= 0);
        GameDriver.waitFor("the level-up", () -> GameDriver.num("Actor.level") == 2, 5);
        assertEquals("升级！", GameDriver.get("GameCanvas.messageText"));
        Object drop = GameDriver.call("Actor.findActor", 16, false);
        assertTrue((Boolean) GameDriver.member(drop, "active"));
        GameDriver.waitFor("the enemy to go", () -> !(Boolean) GameDriver.member(enemy, "active"), 10);
        assertFalse((Boolean) GameDriver.member(enemy, "active"));
    }
}
