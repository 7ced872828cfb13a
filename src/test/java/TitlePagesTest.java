/*
 * Opens the help, about and exit entries of the title menu in name order, after one shared trip to
 * the title. Each test returns to submenu state 0 for the next one, and c_ ends the app, so it has
 * to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6 and 7: the help page, the about page and leaving the app from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitlePagesTest {
    @BeforeClass
    public static void title() {
        GameDriver.toTitle();
    }

    @Test
    public void a_helpShowsTheThreeBarIconsAndPages() {
        GameDriver.choose(2);
        assertEquals(4, GameDriver.num("GameCanvas.submenuState"));
        GameDriver.frames(2);
        String[] lines = (String[]) GameDriver.get("GameCanvas.textLines");
        int icons = 0;
        // Each '$' line must sit at the next index stored in helpIconLines; DataGen's help text
        // has exactly three '$' lines.
        for (int i = 0; i < lines.length; i++) {
            if ("$".equals(lines[i])) {
                assertEquals(GameDriver.num("GameCanvas.helpIconLines", icons++), i);
            }
        }
        assertEquals(3, icons);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, GameDriver.num("GameCanvas.helpScroll"));
        GameDriver.press(GameDriver.LEFT);
        // One LEFT from 4 reaches 0, and the second must stop there, so the scroll clamps at 0
        // rather than going below it.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.num("GameCanvas.helpScroll"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
    }

    @Test
    public void b_aboutShowsAndReturns() {
        GameDriver.choose(3);
        assertEquals(5, GameDriver.num("GameCanvas.submenuState"));
        GameDriver.frames(2);
        assertEquals(2, ((String[]) GameDriver.get("GameCanvas.textLines")).length);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
        assertEquals(1, GameDriver.scene());
    }

    @Test
    public void c_exitAsksThenEndsTheApp() {
        GameDriver.choose(4);
        assertEquals(2, GameDriver.num("GameCanvas.submenuState"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
        GameDriver.choose(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(18, GameDriver.scene());
        assertNotNull(GameDriver.get("Game.instance"));
        // Holding BACK in scene 18 must end the app and clear Game.instance, without setting
        // openWapOnExit.
        GameDriver.down(GameDriver.BACK);
        GameDriver.waitFor("the app to end", () -> GameDriver.get("Game.instance") == null, 5);
        assertFalse(GameDriver.is("GameCanvas.openWapOnExit"));
    }
}
