import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 2 and 19: a new game to stage 0 in play, the stage's music track, and a new game over a record. */
public class NewGameTest {
    @Test
    public void newGameRunsTheChapterScriptThenPlaysStageZeroWithItsTrack() throws Exception {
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

        // A record saved further on, on hard, then left for the title: the next new game is normal,
        // starts at stage 0's start and with no story progress.
        GameDriver.set("Actor.hardMode", true);
        Object player = GameDriver.player();
        player.getClass().getField("posX").setInt(player, 300);
        GameDriver.call("GameCanvas.saveRecord");
        GameDriver.press(GameDriver.MENU);
        GameDriver.choose(3);
        GameDriver.waitScene(1, 10);
        GameDriver.newGame(false);
        GameDriver.waitScene(8, 10);
        assertEquals(0, GameDriver.num("Actor.storyProgress"));
        GameDriver.followScript(3, 90);
        assertFalse(GameDriver.is("Actor.hardMode"));
        assertEquals(24, GameDriver.num(GameDriver.player(), "posX"));
    }
}
