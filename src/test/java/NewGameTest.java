import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 2 and 19: a new game to stage 0 in play, and the stage's music track. */
public class NewGameTest {
    @Test
    public void newGameRunsTheChapterScriptThenPlaysStageZeroWithItsTrack() {
        GameDriver.newGame(false);
        GameDriver.waitScene(8, 10);
        assertFalse(GameDriver.is("GameCanvas.dialogOverWorld"));
        assertFalse(GameDriver.is("Actor.hardMode"));
        assertTrue((Boolean) GameDriver.call("GameCanvas.hasSaveRecord"));
        GameDriver.followScript(14, 90);
        assertEquals(0, GameDriver.num("GameCanvas.stageIndex"));
        assertNotNull(GameDriver.get("Actor.player"));
        GameDriver.waitScene(3, 10);
        assertEquals(0, GameDriver.num("GameCanvas.currentMusic"));
        Player track = (Player) Array.get(GameDriver.get("GameCanvas.midiPlayers"), 0);
        assertEquals(Player.STARTED, track.getState());
    }
}
