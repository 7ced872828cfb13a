/*
 * Runs the two save paths in the emulator, in name order on one game. a_ starts play and saves at
 * the stage-0 save point, b_ uses the save crystal first unpaid and then paid, and c_ saves and
 * loads directly. savedX() reads the player's x back from the stored record, which is how each
 * save is checked against the live position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12 and 13: the save point, and the save crystal's paid save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static int savedX() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.record()));
        // The x is the int after the record's first six bytes.
        in.skipBytes(6);
        return in.readInt();
    }

    @Test
    public void a_fireAtTheSavePointSavesAfterTheQuestion() throws IOException {
        GameDriver.play();
        GameDriver.walkTo(100);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.scene());
        assertFalse(GameDriver.is("GameCanvas.paidSave"));
        GameDriver.press(GameDriver.MENU);
        assertEquals(3, GameDriver.scene());
        assertEquals(GameDriver.num(GameDriver.player(), "posX"), savedX());
        assertEquals("储存完毕", GameDriver.get("GameCanvas.messageText"));
    }

    /**
     * Selects the crystal in the open bag, then FIRE, DOWN, FIRE to use it. MENU at the question
     * ends in scene 9, not the scene 3 of the save point.
     */
    static void useCrystal() {
        GameDriver.bagCursor(GameDriver.bagSlot(41));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.scene());
        assertTrue(GameDriver.is("GameCanvas.paidSave"));
        GameDriver.press(GameDriver.MENU);
        assertEquals(9, GameDriver.scene());
    }

    @Test
    public void b_theCrystalSavesOnlyWhenPaid() throws IOException {
        GameDriver.walkTo(60);
        GameDriver.call("Actor.addItem", 41, (short) 0, 1, true);
        byte[] before = GameDriver.record();
        GameDriver.openBag();
        useCrystal();
        // Unpaid, the record must stay the same byte for byte and the crystal must stay in the
        // bag.
        assertArrayEquals(before, GameDriver.record());
        assertTrue(GameDriver.bagSlot(41) >= 0);

        GameDriver.set("LicenseCheck.paid", true);
        useCrystal();
        assertEquals(-1, GameDriver.bagSlot(41));
        assertEquals(GameDriver.num(GameDriver.player(), "posX"), savedX());
    }

    @Test
    public void c_theRecordRestoresStatsBagAndFlags() {
        GameDriver.set("Actor.level", 3);
        GameDriver.set("Actor.exp", 77);
        GameDriver.set("Actor.bonusAtk", 5);
        GameDriver.set("Actor.storyProgress", (byte) 4);
        ((byte[]) GameDriver.get("ResourceStore.flags"))[2] = 7;
        // Forced add, so the item goes in even if the bag is full.
        GameDriver.call("Actor.addItem", 33, (short) 1, 2, true);
        GameDriver.call("GameCanvas.saveRecord");
        GameDriver.set("Actor.level", 1);
        GameDriver.set("Actor.exp", 0);
        GameDriver.set("Actor.bonusAtk", 0);
        GameDriver.set("Actor.storyProgress", (byte) 0);
        ((byte[]) GameDriver.get("ResourceStore.flags"))[2] = 0;
        int slot = GameDriver.bagSlot(33);
        ((byte[]) GameDriver.get("Actor.inventory"))[slot * 3] = -1;
        GameDriver.call("GameCanvas.loadRecord");
        assertEquals(3, GameDriver.num("Actor.level"));
        assertEquals(77, GameDriver.num("Actor.exp"));
        assertEquals(5, GameDriver.num("Actor.bonusAtk"));
        assertEquals(4, GameDriver.num("Actor.storyProgress"));
        assertEquals(7, GameDriver.num("ResourceStore.flags", 2));
        assertEquals(slot, GameDriver.bagSlot(33));
        assertEquals(2, GameDriver.num("Actor.inventory", slot * 3 + 1));
    }
}
