/*
 * Starts the app in the emulator and follows it from the splash to the title menu, waiting on
 * scene numbers and GameCanvas fields rather than on fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** Job 1: splash and logo, the sound prompt, loading, the title menu. */
public class StartupTest {
    @Test
    public void startsThroughSplashAndSoundPromptToTheTitle() {
        GameDriver.start();
        assertEquals(128, DeviceFactory.getDevice().getDeviceDisplay().getFullWidth());
        assertEquals(116, DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        GameDriver.waitFor("the splash image", () -> GameDriver.get("GameCanvas.splashImage") != null, 10);
        GameDriver.waitFor("the logo", () -> GameDriver.scene() == 7 && GameDriver.num("GameCanvas.sceneFrame") > 20, 10);
        GameDriver.waitScene(6, 10);
        GameDriver.frames(2);
        // Answers the prompt shown in scene 6; the next line checks that this answer turned sound
        // on.
        GameDriver.press(GameDriver.MENU);
        assertTrue(GameDriver.is("GameCanvas.soundEnabled"));
        GameDriver.waitScene(1, 20);
        assertEquals(0, GameDriver.num("GameCanvas.submenuState"));
        assertNotNull(GameDriver.get("GameCanvas.textTable"));
        GameDriver.frames(2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num("GameCanvas.menuCursor"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        // From cursor 1, UP goes to 0 and then wraps to 4, the last of the title entries 0 to 4
        // that TitlePagesTest chooses from.
        assertEquals(4, GameDriver.num("GameCanvas.menuCursor"));
    }
}
