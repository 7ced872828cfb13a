import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15 and 16: an exit trigger's script over the world changes the stage; a zone locks the scroll limits until its enemies are beaten. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @Test
    public void a_theExitTriggerRunsItsScriptOverTheWorldAndChangesStage() {
        GameDriver.play();
        // The intro event's first text ends in a line break, so its wrap leaves an unfilled line:
        // the dialog still pages on and the walk below plays the event through.
        java.util.Vector strings = (java.util.Vector) GameDriver.get("ResourceStore.strings");
        int intro = strings.indexOf("\u524d\u9762\u5c31\u662f|\u6751\u5916\u7684\u8def");
        strings.setElementAt(strings.elementAt(intro) + "|", intro);
        GameDriver.set("Actor.bonusAtk", 400);
        GameDriver.set("Actor.bonusDef", 1000);
        GameDriver.walkTo(440);
        GameDriver.down(GameDriver.RIGHT);
        GameDriver.waitScene(8, 20);
        GameDriver.up(GameDriver.RIGHT);
        assertTrue(GameDriver.is("GameCanvas.dialogOverWorld"));
        GameDriver.followScript(3, 60);
        assertEquals(1, GameDriver.num("GameCanvas.stageIndex"));
        assertEquals(1, GameDriver.num("Actor.storyProgress"));
    }

    @Test
    public void b_aZoneHoldsTheScrollLimitsUntilItsEnemiesAreBeaten() {
        GameDriver.walkTo(180);
        assertEquals(150, GameDriver.num("GameCanvas.mapMinX"));
        assertEquals(330, GameDriver.num("GameCanvas.mapMaxX"));
        assertEquals(1, GameDriver.num("Actor.currentGroup"));
        GameDriver.walkTo(400);
        assertTrue(GameDriver.num(GameDriver.player(), "posX") < 330);
        GameDriver.clearZone(1);
        GameDriver.waitFor("the zone to open", () -> GameDriver.num("GameCanvas.mapMaxX") == GameDriver.num("GameCanvas.mapLimitX"), 10);
        assertTrue((Boolean) GameDriver.member(GameDriver.get("Actor.treasure"), "active"));
    }
}
