/*
 * Drives the in-play menu with button presses through its attribute, equipment and item pages,
 * checking the game's fields after each step. The steps cover scrolling, unequipping and
 * re-equipping, using, dropping and removing bag items, and opening an item on a later page of a
 * full bag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the bag's attributes, equipment and item pages. */
public class BagTest {
    static int menuAction() {
        return GameDriver.num("GameCanvas.menuAction");
    }

    /**
     * Selects the bag entry holding item id and fires to open its action list (menuAction 0). It
     * then steps the list cursor down, at most five times, to row and fires it.
     */
    static void itemAction(int id, int row) {
        GameDriver.bagCursor(GameDriver.bagSlot(id));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, menuAction());
        for (int i = 0; i < 5 && GameDriver.num("GameCanvas.menuCursor") != row; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void attributesEquipmentAndBag() {
        GameDriver.play();
        GameDriver.press(GameDriver.BACK);
        assertEquals(9, GameDriver.scene());
        GameDriver.choose(0);
        assertEquals(1, GameDriver.num("GameCanvas.inventoryMode"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.num("GameCanvas.listScroll"));
        GameDriver.press(GameDriver.BACK);

        GameDriver.choose(1);
        assertEquals(2, GameDriver.num("GameCanvas.inventoryMode"));
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        // The second fire leaves the equipment page in menuAction 1. After back, the next row down
        // unequips: slot 8 empties, atkMin drops and item 0 returns to the bag.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, menuAction());
        GameDriver.press(GameDriver.BACK);
        GameDriver.press(GameDriver.DOWN);
        int armed = GameDriver.num("Actor.atkMin");
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-1, GameDriver.num("Actor.equipSlots", 8));
        assertTrue(GameDriver.num("Actor.atkMin") < armed);
        assertTrue(GameDriver.bagSlot(0) >= 0);
        GameDriver.press(GameDriver.BACK);

        GameDriver.choose(2);
        assertEquals(3, GameDriver.num("GameCanvas.inventoryMode"));
        int atk = GameDriver.num("Actor.bonusAtk");
        // Row 1 uses item 18: its entry leaves the bag and bonusAtk rises by one.
        itemAction(18, 1);
        assertEquals(atk + 1, GameDriver.num("Actor.bonusAtk"));
        assertEquals(-1, GameDriver.bagSlot(18));

        // Item 0 goes back on from the bag through the same confirm steps, filling slot 8 again.
        itemAction(0, 0);
        assertEquals(1, menuAction());
        GameDriver.press(GameDriver.BACK);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.num("Actor.equipSlots", 8));
        assertEquals(-1, GameDriver.bagSlot(0));

        // Item 20 is added with 2 as its third argument. Dropping one with row 2 leaves 1 in the
        // entry's second field and puts an active actor of kind 16 in animState 20 among
        // Actor.actors.
        GameDriver.call("Actor.addItem", 20, (short) 0, 2, true);
        itemAction(20, 2);
        assertEquals(1, GameDriver.num("Actor.inventory", GameDriver.bagSlot(20) * 3 + 1));
        boolean dropped = false;
        for (Object a : (Object[]) GameDriver.get("Actor.actors")) {
            dropped |= a != null && GameDriver.num(a, "kind") == 16 && GameDriver.num(a, "animState") == 20
                    && (Boolean) GameDriver.member(a, "active");
        }
        assertTrue(dropped);
        // Row 3 takes the remaining item 20 out of the bag, after which an entry holds item 19.
        itemAction(20, 3);
        assertEquals(-1, GameDriver.bagSlot(20));
        assertTrue(GameDriver.bagSlot(19) >= 0);

        // A bag of 25: entry 21 stands on the second page, and fire there opens its actions.
        for (int id = 1; GameDriver.num("Actor.itemCount") < 25; id++) {
            GameDriver.call("Actor.addItem", id, (short) 0, 1, true);
        }
        GameDriver.bagCursor(21);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, menuAction());
    }
}
