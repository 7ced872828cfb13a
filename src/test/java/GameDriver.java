import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game as MicroEmulator starts it (Headless, the shipped device, the shipped data) in
 * the test JVM, presses the device's buttons through its input method and waits on the game's
 * frames. One game per JVM: Surefire forks a new JVM for each test class. The game's classes are
 * loaded by MicroEmulator's MIDlet class loader, so the game's state is read and set by name
 * ("GameCanvas.currentScene"). The test classes come first on that loader's class path, so the
 * game calls the test double of LicenseCheck.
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
            Headless.main(new String[] {"--logCallLocation", "false", "--appclasspath", "target/test-classes", "--device",
                    "org/microemu/device/default/game.xml", "Game"});
        }
    }

    public static Class<?> type(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String path) throws NoSuchFieldException {
        int dot = path.indexOf('.');
        Field f = type(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game, such as "Actor.hp". */
    public static Object get(String path) {
        try {
            return field(path).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String path) {
        return ((Number) get(path)).intValue();
    }

    public static boolean is(String path) {
        return ((Boolean) get(path)).booleanValue();
    }

    public static int num(String path, int index) {
        return ((Number) Array.get(get(path), index)).intValue();
    }

    /** A field of a game object, such as the player's "posX". */
    public static Object member(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(Object target, String name) {
        return ((Number) member(target, name)).intValue();
    }

    public static void set(String path, Object value) {
        try {
            field(path).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int scene() {
        return num("GameCanvas.currentScene");
    }

    /** A static method of the game, found by name and argument count. */
    public static Object call(String path, Object... args) {
        int dot = path.indexOf('.');
        for (Method m : type(path.substring(0, dot)).getDeclaredMethods()) {
            if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + path);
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
        long end = ((Long) get("GameCanvas.frameCount")).longValue() + n;
        waitFor("frame " + end, () -> ((Long) get("GameCanvas.frameCount")).longValue() >= end, 5 + n / 5);
    }

    public static void waitFor(String what, Condition c, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + scene() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitScene(int scene, int seconds) {
        waitFor("scene " + scene, () -> scene() == scene, seconds);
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

    /** Moves a menu cursor down to item, then fires. */
    public static void choose(int item) {
        for (int i = 0; num("GameCanvas.menuCursor") != item; i++) {
            if (i == 8) {
                throw new AssertionError("menu item " + item + " not reached (scene " + scene() + ")");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Plays a story script as a player does: fire pages its text and answers yes to its
     * questions, until the game reaches scene.
     */
    public static void followScript(int scene, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (scene() != scene) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out following the script to scene " + scene + " (scene " + scene()
                        + ", dialogState " + num("GameCanvas.dialogState") + ")");
            }
            int state = num("GameCanvas.dialogState");
            if (scene() == 8 && (state == 4 || state == 7)) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** (Start-up to the title on the first call.) Title "start", normal difficulty, the intro skipped, the tutorial prompt answered. */
    public static void newGame(boolean tutorial) {
        if (!started) {
            toTitle();
        }
        choose(0);
        waitScene(12, 5);
        press(RIGHT);
        press(FIRE);
        waitScene(15, 5);
        frames(2);
        press(MENU);
        waitScene(16, 5);
        frames(2);
        press(tutorial ? MENU : BACK);
    }

    /** A new game played up to stage 0 in play. */
    public static void play() {
        newGame(false);
        followScript(3, 90);
    }

    public static Object player() {
        return get("Actor.player");
    }

    /**
     * Walks the player (holding the direction, so it is no double tap) until it stands within 6 px
     * of x, playing any script it walks into.
     */
    public static void walkTo(int x) {
        for (int tries = 0; tries < 6 && Math.abs(num(player(), "posX") - x) > 6; tries++) {
            boolean right = num(player(), "posX") < x;
            String way = right ? RIGHT : LEFT;
            down(way);
            for (int i = 0; i < 150 && (right ? num(player(), "posX") < x - 6 : num(player(), "posX") > x + 6); i++) {
                frames(1);
                if (scene() == 8) {
                    up(way);
                    followScript(3, 30);
                    frames(6);
                    down(way);
                }
            }
            up(way);
            frames(6);
        }
    }

    /** The bag entry (a triple index) holding item id, or -1. */
    public static int bagSlot(int id) {
        for (int i = 0; i < 50; i++) {
            if (num("Actor.inventory", i * 3) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the bag grid's cursor to entry slot. */
    public static void bagCursor(int slot) {
        for (int i = 0; i < 60 && num("GameCanvas.inventoryCursor") != slot; i++) {
            press(RIGHT);
        }
    }

    /** Opens the bag from play on its item grid. */
    public static void openBag() {
        press(BACK);
        if (scene() != 9) {
            throw new AssertionError("the bag did not open (scene " + scene() + ")");
        }
        choose(2);
    }

    /** The saved record, or null. */
    public static byte[] record() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("temp", true);
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Hits enemy (an actor) with fire until its hp is gone, walking up to it and facing it. */
    public static void beat(Object enemy) {
        for (int i = 0; i < 60 && num(enemy, "hpCurrent") > 0; i++) {
            set("Actor.hp", num("Actor.maxHp"));
            int dx = num(enemy, "posX") - num(player(), "posX");
            if (Math.abs(dx) > 30) {
                walkTo(num(enemy, "posX") - (dx > 0 ? 20 : -20));
            }
            toLane(num(enemy, "lane"));
            dx = num(enemy, "posX") - num(player(), "posX");
            if ((dx < 0) != (Boolean) member(player(), "facingLeft")) {
                press(dx < 0 ? LEFT : RIGHT);
            }
            press(FIRE);
            frames(2);
        }
        if (num(enemy, "hpCurrent") > 0) {
            throw new AssertionError("enemy of kind " + num(enemy, "kind") + " not beaten");
        }
    }

    /** Double taps up or down until the player stands on lane. */
    public static void toLane(int lane) {
        for (int i = 0; i < 4 && num(player(), "lane") != lane; i++) {
            doubleTap(lane < num(player(), "lane") ? UP : DOWN);
            waitFor("the player to land", () -> num("Actor.phase") == 2, 10);
        }
    }

    /** Beats the living enemies of group until none is left inside the scroll limits. */
    public static void clearZone(int group) {
        for (int i = 0; i < 10 && (Integer) call("Actor.countEnemies", true) > 0; i++) {
            for (Object a : (Object[]) get("Actor.actors")) {
                if (a != null && (Boolean) member(a, "active") && num(a, "groupId") == group && num(a, "hpCurrent") > 0) {
                    beat(a);
                }
            }
            frames(10);
        }
    }
}
