import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet's frames and states. An entry is: u1 image number (image "/p<n>.png"), u1 frame
 * count, per frame the source rectangle (s2 x, s2 y, u1 w, u1 h) and its offset from the anchor
 * (s1 dx, s1 dy), u1 state count, per state u1 entry count and that many u2 entries of
 * (ticks << 10 | frame).
 */
public class Animation {
    /**
     * Indexed by actor kind; entries not in the stage's mask stay null.
     */
    public static Animation[] animations;
    /**
     * Images by number, shared by every animation that draws from the same sheet.
     */
    public static Image[] animCache = new Image[64];
    public int index;
    public short[][] frames;
    private Image image;
    private short[][] rects;

    public void load(DataInputStream in) throws Exception {
        int imageId = in.readUnsignedByte();
        if (animCache[imageId] == null) {
            animCache[imageId] = Image.createImage("/p" + imageId + ".png");
        }
        image = animCache[imageId];
        rects = new short[in.readUnsignedByte()][];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new short[] {in.readShort(), in.readShort(), (short) in.readUnsignedByte(),
                    (short) in.readUnsignedByte(), in.readByte(), in.readByte()};
        }
        frames = new short[in.readUnsignedByte()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[in.readUnsignedByte()];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = in.readShort();
            }
        }
    }

    /**
     * (x, y) is the anchor; the frame is mirrored when exactly one of the two flags is set.
     */
    public void draw(Graphics g, int x, int y, boolean facingLeft, boolean mirrored, int frame) {
        short[] r = rects[frame];
        if (facingLeft != mirrored) {
            g.drawRegion(image, r[0], r[1], r[2], r[3], Sprite.TRANS_MIRROR, x - r[4] - r[2], y + r[5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, r[0], r[1], r[2], r[3], Sprite.TRANS_NONE, x + r[4], y + r[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void release() {
        image = null;
    }
}
