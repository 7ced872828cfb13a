/*
 * Checks game rules by calling the game's static classes in-process. @Before clears game state and
 * the on-screen message, so each test starts from a fresh player. The interpreter test writes its
 * own tiny resource file and loads it through ResourceStore; the other tests set Actor fields
 * directly and read back the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's classes directly (no emulator): the script
 * interpreter, animation timing, the bag's items, experience and levels.
 */
public class RulesTest {
    @Before
    public void freshPlayer() {
        GameCanvas.resetGameState();
        GameCanvas.messageText = null;
        GameCanvas.messageTimer = 0;
    }

    @Test
    public void interpreterSetsBranchesJumpsWaitsAndEnds() throws IOException {
        // Same header as DataGen.scripts writes: one string, a flag count of 4, no animation
        // entries and one script. Each command is an op byte, an argument-count byte, then that
        // many shorts.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/flow.bin"))) {
            out.writeShort(1);
            out.writeUTF("x");
            out.writeShort(4);
            out.writeShort(0);
            out.writeShort(1);
            // Trace: set flag 0 to 5; flag 0 is 5, so jump to 4; op 1 with 7 starts a wait and
            // stops the step. Next step: goto 7 skips the op 3 at 6. Flag 0 is not 4, so the
            // script runs off its end, which the asserts expect to leave scene 3.
            short[][] script = {{11, 0, 5}, {10, 0, 5, 4}, {3, 0, 1}, {0}, {1, 7}, {9, 7}, {3, 0, 0}, {10, 0, 4, 2}};
            out.writeShort(script.length);
            for (short[] c : script) {
                out.writeByte(c[0]);
                out.writeByte(c.length - 1);
                for (int i = 1; i < c.length; i++) {
                    out.writeShort(c[i]);
                }
            }
        }
        ResourceStore.load("/flow.bin");
        assertEquals(4, ResourceStore.flags.length);
        ResourceStore.loadScript(0);
        GameCanvas.currentScene = 8;
        GameCanvas.dialogState = 0;
        ResourceStore.runStep();
        assertEquals(5, ResourceStore.flags[0]);
        assertEquals(6, GameCanvas.dialogState);
        assertEquals(7, GameCanvas.waitTimer);
        assertNull(GameCanvas.messageText);
        GameCanvas.dialogState = 0;
        ResourceStore.runStep();
        assertNull(GameCanvas.messageText);
        assertEquals(3, GameCanvas.currentScene);
        ResourceStore.flags[0] = 9;
        ResourceStore.load("/flow.bin");
        // Loading the file again must reset the flags, not keep the 9.
        assertEquals(0, ResourceStore.flags[0]);
    }

    @Test
    public void framesLastTheirTicksAndAPassEndsTheAnimation() {
        Actor actor = new Actor();
        actor.animation = new Animation();
        // A frame packs its tick count above bit 10 and its frame value below, as DataGen writes
        // them: frame 5 lasts 3 ticks, and frame 6 has 0.
        actor.animation.frames = new short[][] {{(short) (3 << 10 | 5), 6}};
        actor.loop = false;
        actor.setAnimation(0, true);
        assertEquals(5, actor.frameValue);
        actor.advanceFrame();
        actor.advanceFrame();
        assertEquals(5, actor.frameValue);
        actor.advanceFrame();
        assertEquals(6, actor.frameValue);
        assertFalse(actor.animDone);
        // With loop off, the tick after the last frame ends the animation and leaves that frame's
        // value in place.
        actor.advanceFrame();
        assertTrue(actor.animDone);
        assertEquals(6, actor.frameValue);
    }

    @Test
    public void itemsStackUntilTheBagIsFull() {
        Actor.addItem(18, (short) 0, 1, false);
        Actor.addItem(18, (short) 0, 2, false);
        Actor.addItem(18, (short) 1, 1, false);
        assertEquals(2, Actor.itemCount);
        // Bag slots are three entries wide. Index 1 is slot 0's count, 1 + 2 = 3, while sub 1 took
        // a second slot.
        assertEquals(3, Actor.inventory[1]);
        Actor.itemCount = 30;
        assertFalse(Actor.addItem(19, (short) 0, 1, false));
        assertEquals("物品栏已满", GameCanvas.messageText);
        // With its last argument true, addItem lets an item in even at the full-bag count.
        assertTrue(Actor.addItem(19, (short) 0, 1, true));
    }

    @Test
    public void usingEquippingAndDecomposing() {
        Actor.addItem(18, (short) 0, 1, false);
        Actor.hp = Actor.maxHp + 50;
        Actor.useItem(0, false);
        assertEquals(1, Actor.bonusAtk);
        assertEquals(Actor.maxHp, Actor.hp);
        assertEquals(0, Actor.itemCount);

        Actor.addItem(1, (short) 2, 1, false);
        Actor.useItem(0, false);
        assertEquals(1, Actor.equipSlots[8]);
        assertEquals(2, Actor.equipSlots[9]);
        assertEquals(0, Actor.inventory[0]);

        Actor.addItem(2, (short) 0, 1, false);
        Actor.decomposeItem(1);
        assertEquals(0, Actor.inventory[0]);
        assertEquals(18, Actor.inventory[3]);
        assertEquals(3, Actor.inventory[4]);
    }

    @Test
    public void aLevelNeedsItsExperienceAndComesOneAtATime() {
        Actor.exp = 1399;
        Actor.checkLevelUp();
        assertEquals(1, Actor.level);
        Actor.exp = 9000;
        Actor.hp = 1;
        Actor.checkLevelUp();
        assertEquals(2, Actor.level);
        assertEquals(0, Actor.exp);
        assertEquals(Actor.maxHp, Actor.hp);
        assertEquals("升级！", GameCanvas.messageText);
    }
}
