/*
 * Drives the pause menu through the emulator and checks each option by scene number and by the
 * state of the current music Player. The blocks run in order on one game, and every block but the
 * last ends back in scene 3, so the next one can pause again. pause() opens most blocks and
 * insists on scene 1 with submenu state 1 first, so a wrong key mapping fails at once rather than
 * in a later check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 14 and 19: the pause menu, the music option, and hiding the app in play. */
public class PauseTest {
    /**
     * Goes through java.lang.reflect.Array, so it works whatever element type midiPlayers has; a
     * null here is what the tests take as no music playing.
     */
    static Object track() {
        return Array.get(GameDriver.get("GameCanvas.midiPlayers"), GameDriver.num("GameCanvas.currentMusic"));
    }

    static void pause() {
        GameDriver.press(GameDriver.MENU);
        assertEquals(1, GameDriver.scene());
        assertEquals(1, GameDriver.num("GameCanvas.submenuState"));
    }

    @Test
    public void pauseMenuContinuesTogglesMusicLoadsAndLeaves() throws Exception {
        GameDriver.play();
        pause();
        GameDriver.choose(0);
        assertEquals(3, GameDriver.scene());
        assertEquals(Player.STARTED, ((Player) track()).getState());

        pause();
        GameDriver.choose(1);
        assertFalse(GameDriver.is("GameCanvas.soundEnabled"));
        assertNull(track());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.is("GameCanvas.soundEnabled"));
        assertEquals(Player.STARTED, ((Player) track()).getState());
        GameDriver.press(GameDriver.BACK);
        assertEquals(3, GameDriver.scene());

        // Hidden and back as the emulator does it when its window is minimised and restored.
        MIDletBridge.getMIDletAccess().pauseApp();
        // pauseApp alone, with no key press, must bring up scene 1 and release the track.
        GameDriver.waitScene(1, 5);
        assertNull(track());
        MIDletBridge.getMIDletAccess().startApp();
        GameDriver.frames(2);
        GameDriver.choose(0);
        assertEquals(3, GameDriver.scene());

        pause();
        GameDriver.choose(2);
        GameDriver.waitScene(0, 5);
        GameDriver.waitScene(3, 30);

        pause();
        GameDriver.choose(3);
        GameDriver.waitScene(1, 10);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
    }
}
