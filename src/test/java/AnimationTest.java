/*
 * Reads every entry of the /a resource through the game's own Animation class, reached by
 * reflection from the MIDlet class loader, and checks three things: that load consumes each entry
 * exactly, that the entry has enough states, and that every frame of every state draws both plain
 * and mirrored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every entry of /a loads through Animation, uses exactly its size, has the states its kind enters and draws inside its image. */
public class AnimationTest {
    /**
     * Lowest state count per entry index; entries past the end of this table need at least one.
     */
    static final int[] STATES = {27, 20, 16, 1, 1, 2, 3, 16, 16, 16, 16, 16, 16, 16, 4, 2, 42, 42};

    @Test
    public void everyEntryLoadsExactlyAndDrawsEachFrame() throws Exception {
        GameDriver.start();
        // Waiting for scene 6 makes sure the MIDlet is running, which GameDriver.type needs to
        // reach its class loader.
        GameDriver.waitScene(6, 20);
        DataInputStream in = new DataInputStream(GameDriver.class.getResourceAsStream("/a"));
        int count = in.readUnsignedShort();
        assertTrue(count >= 34 && count <= 60);
        Graphics g = Image.createImage(128, 116).getGraphics();
        for (int k = 0; k < count; k++) {
            byte[] entry = new byte[in.readShort()];
            in.readFully(entry);
            ByteArrayInputStream bytes = new ByteArrayInputStream(entry);
            Object animation = GameDriver.type("Animation").newInstance();
            animation.getClass().getMethod("load", DataInputStream.class).invoke(animation, new DataInputStream(bytes));
            // Bytes left over mean load read fewer fields than the entry holds.
            assertEquals("unread bytes in entry " + k, 0, bytes.available());
            short[][] frames = (short[][]) GameDriver.member(animation, "frames");
            assertTrue("states of " + k, frames.length >= (k < STATES.length ? STATES[k] : 1));
            for (short[] state : frames) {
                assertTrue(state.length > 0);
                for (short frame : state) {
                    for (int flip = 0; flip < 2; flip++) {
                        // frame & 0x3ff strips the ticks from a (ticks << 10 | frame) entry, and
                        // flip 1 sets facingLeft so the mirrored branch runs too; a frame past the
                        // rectangles, or a region outside the image, makes the draw throw.
                        animation.getClass().getMethod("draw", Graphics.class, int.class, int.class, boolean.class, boolean.class, int.class)
                                .invoke(animation, g, 64, 100, flip == 1, false, frame & 0x3ff);
                    }
                }
            }
            // Calling release a second time shows that releasing an already released animation
            // does not fail.
            animation.getClass().getMethod("release").invoke(animation);
            animation.getClass().getMethod("release").invoke(animation);
        }
        assertNotNull(GameDriver.get("Animation.animCache"));
    }
}
