/*
 * Two ordered tests share one running game. The first sees continue ask for a difficulty when no
 * record exists. The second starts a game, saves, walks on, returns to the title and continues,
 * checking that stage, position and difficulty come from the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: "continue" on the title asks for a difficulty with no record, else plays the saved stage at the saved place. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    @Test
    public void a_continueWithoutARecordAsksTheDifficulty() {
        GameDriver.toTitle();
        GameDriver.choose(1);
        assertEquals(12, GameDriver.scene());
        // Back from the difficulty prompt returns to the title, where the next test starts.
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.scene());
    }

    @Test
    public void b_continueLoadsTheSavedStageAtTheSavedPlace() {
        GameDriver.choose(0);
        GameDriver.waitScene(12, 5);
        // Firing without pressing RIGHT first, as newGame does for normal, keeps the first
        // difficulty; the last assertion finds hard mode.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(15, 5);
        GameDriver.frames(2);
        GameDriver.press(GameDriver.MENU);
        GameDriver.waitScene(16, 5);
        GameDriver.frames(2);
        GameDriver.press(GameDriver.BACK);
        GameDriver.followScript(3, 90);
        GameDriver.hold(GameDriver.RIGHT, 12);
        GameDriver.followScript(3, 30);
        GameDriver.frames(5);
        Object player = GameDriver.get("Actor.player");
        int savedX = GameDriver.num(player, "posX");
        GameDriver.call("GameCanvas.saveRecord");
        // Moving on after the save makes the live position differ from the saved one.
        GameDriver.hold(GameDriver.RIGHT, 5);
        GameDriver.press(GameDriver.MENU);
        GameDriver.choose(3);
        GameDriver.waitScene(1, 10);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
        GameDriver.frames(2);
        GameDriver.choose(1);
        GameDriver.waitScene(0, 5);
        GameDriver.waitScene(3, 30);
        assertEquals(0, GameDriver.num("GameCanvas.stageIndex"));
        assertEquals(savedX, GameDriver.num(GameDriver.get("Actor.player"), "posX"));
        assertEquals(true, GameDriver.is("Actor.hardMode"));
    }
}
