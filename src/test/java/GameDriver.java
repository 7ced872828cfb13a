import java.util.Enumeration;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game as MicroEmulator starts it (Headless, the shipped device, the shipped data) in
 * the test JVM, presses the device's buttons through its input method and waits on the game's
 * frames. One game per JVM: Surefire forks a new JVM for each test class.
 */
public final class GameDriver {
    public static final String UP = "UP", DOWN = "DOWN", LEFT = "LEFT", RIGHT = "RIGHT", FIRE = "SELECT",
            BACK = "SOFT1", MENU = "SOFT2", STAR = "ASTERISK", POUND = "POUND";

    public interface Condition {
        boolean holds();
    }

    private static boolean started;

    private GameDriver() {}

    public static void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/game.xml", "Game"});
        }
    }

    private static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void down(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
    }

    public static void up(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
    }

    /** A tap: down for one game frame, then released and one more frame passes. */
    public static void press(String name) {
        down(name);
        frames(1);
        up(name);
        frames(1);
    }

    /** Held down for n frames. */
    public static void hold(String name, int n) {
        down(name);
        frames(n);
        up(name);
        frames(1);
    }

    /** Two taps one frame apart: the double tap that runs and changes lane. */
    public static void doubleTap(String name) {
        press(name);
        press(name);
    }

    /** Waits until n more game frames have been drawn. */
    public static void frames(int n) {
        long end = GameCanvas.frameCount + n;
        waitFor("frame " + end, () -> GameCanvas.frameCount >= end, 5 + n / 5);
    }

    public static void waitFor(String what, Condition c, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + GameCanvas.currentScene + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitScene(int scene, int seconds) {
        waitFor("scene " + scene, () -> GameCanvas.currentScene == scene, seconds);
    }

    /** Start-up: splash and logo, the sound prompt answered "yes" by the confirm soft key, loading, the title. */
    public static void toTitle() {
        start();
        waitScene(6, 20);
        frames(2);
        press(MENU);
        waitScene(1, 30);
        frames(2);
    }
}
