import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource file the game opens into src/main/resources: run `java tools/DataGen.java`
 * from the project root. Layouts: ../shared/DATA.md (sections 1-5) and the Animation / r.bin
 * entry formats of Animation.java and ResourceStore.java. The images are placeholders (plain
 * filled shapes); there is no art.
 */
public class DataGen {
    static final String OUT = "src/main/resources/";
    static final int[] LY = {104, 120, 144, 100, 150};
    static final int W = 512, COLS = W / 8, ROWS = 20;

    /** A byte buffer with big-endian writers. */
    static class B extends DataOutputStream {
        B() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        B s(int... v) throws IOException {
            for (int x : v) writeShort(x);
            return this;
        }

        B b(int... v) throws IOException {
            for (int x : v) writeByte(x);
            return this;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new File(OUT).mkdirs();
        startupImages();
        save("z", textTable());
        save("s.bin", music());
        save("a", animations());
        stages();
        save("r.bin", scripts());
        System.out.println("DataGen: resources written to " + OUT);
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }

    // ---------------------------------------------------------------- images

    static BufferedImage im;
    static Graphics2D g;

    static void img(int w, int h, int bg) {
        im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        g = im.createGraphics();
        if (bg != 0) fill(bg, 0, 0, w, h);
    }

    static void png(String name) throws IOException {
        g.dispose();
        ImageIO.write(im, "png", new File(OUT + name));
    }

    static void fill(int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb | 0xff000000, true));
        g.fillRect(x, y, w, h);
    }

    /** A filled box with a one-pixel darker edge. */
    static void box(int rgb, int x, int y, int w, int h) {
        fill(new Color(rgb).darker().darker().getRGB(), x, y, w, h);
        if (w > 2 && h > 2) fill(rgb, x + 1, y + 1, w - 2, h - 2);
    }

    static void tri(int rgb, int... xy) {
        g.setColor(new Color(rgb));
        g.fillPolygon(new int[] {xy[0], xy[2], xy[4]}, new int[] {xy[1], xy[3], xy[5]}, 3);
    }

    /** 3x5 digit marks, one 15-bit row-major mask per digit. */
    static final int[] DIG = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7292, 0x7bef, 0x7bcf};

    /** Digit d drawn in the cell at d * cell, offset (ox, oy), scaled by sc. */
    static void digits(int rgb, int cell, int ox, int oy, int sc) {
        for (int d = 0; d < 10; d++)
            for (int i = 0; i < 15; i++)
                if ((DIG[d] >> (14 - i) & 1) != 0) fill(rgb, d * cell + ox + i % 3 * sc, oy + i / 3 * sc, sc, sc);
    }

    static void startupImages() throws IOException {
        img(96, 40, 0x203060);
        box(0x6080d0, 8, 8, 80, 24);
        png("yidong.png");
        img(96, 40, 0x603010);
        box(0xe09030, 8, 8, 80, 24);
        png("logo.png");
        // confirm (x 0) and back (x 17) soft key glyphs
        img(34, 14, 0);
        box(0x30b030, 0, 0, 17, 14);
        box(0xc03030, 17, 0, 17, 14);
        png("confirm.png");
        // HUD frame, bar strips, list arrow, dialog ornament, window corner
        img(106, 61, 0);
        box(0x505868, 0, 0, 82, 33);
        box(0x6080c0, 3, 3, 20, 27);
        fill(0, 27, 8, 52, 6);
        fill(0, 31, 14, 42, 4);
        fill(0, 26, 23, 44, 5);
        fill(0xe02020, 56, 35, 50, 4);
        fill(0x3060ff, 60, 41, 40, 2);
        fill(0xe0c020, 55, 50, 42, 3);
        fill(0xd0a040, 0, 46, 54, 3); // dialog ornament: a bar with a knob (the rest is clear)
        box(0xd0a040, 21, 41, 12, 12);
        fill(0x303030, 41, 32, 9, 9);
        tri(0xffffff, 41, 40, 49, 40, 45, 33);
        fill(0xd0a040, 83, 3, 20, 3);
        fill(0xd0a040, 83, 3, 3, 12);
        png("ui.png");
        img(128, 116, 0x4060a0);
        fill(0x305030, 0, 80, 128, 36);
        box(0xa08040, 14, 18, 100, 40);
        box(0xd0b060, 24, 28, 80, 20);
        png("beijing.png");
        // menu arrows: right-pointing at x 0..6, left-pointing at x 8..14
        img(15, 13, 0);
        tri(0xf0e060, 0, 0, 0, 12, 6, 6);
        tri(0xf0e060, 14, 0, 14, 12, 8, 6);
        png("caidan1.png");
        img(150, 26, 0);
        digits(0xffffff, 4, 0, 1, 1);
        digits(0xffff80, 15, 3, 9, 3);
        png("shuzi.png");
        img(210, 26, 0);
        digits(0xff4020, 21, 4, 3, 4);
        png("shuzida.png");
        img(250, 21, 0);
        digits(0xffa020, 25, 6, 0, 4);
        png("number.png");
        img(40, 16, 0);
        box(0xffa020, 0, 0, 40, 16);
        png("zhan.png");
        int[] sky = {0x80b0e0, 0x60a070, 0x403050};
        for (int l = 0; l < 3; l++) {
            img(128, 116, sky[l]);
            for (int i = 0; i < 4; i++) box(sky[l] - 0x202020, i * 32 + 4, 20 + (i * 7 + l * 5) % 20, 24, 96);
            png("level" + (l + 1) + "_bj2.png");
        }
        ground("level1_lumian.png", 73, 0x907050, 0x609040);
        ground("level3_lumian.png", 99, 0x707080, 0x404050);
    }

    /** Road band with the three lane lines (screen y 61, 77, 101) and posts every 32 px. */
    static void ground(String name, int h, int road, int top) throws IOException {
        img(128, h, road);
        int y0 = h - 55;
        fill(top, 0, 0, 128, y0 - 8);
        for (int l = 0; l < 3; l++) fill(road - 0x181818, 0, LY[l] - 160 + h, 128, 2);
        for (int x = 0; x < 128; x += 32) fill(road + 0x202020, x, y0 - 8, 4, 8);
        png(name);
    }

    // ---------------------------------------------------------------- text table /z

    static byte[] textTable() throws IOException {
        String[] t = {
            // 0-23 intro pages
            "很久以前|大陆一片|和平安宁", "人们在村庄|耕作生活", "某天夜里|天空裂开|一道缝隙", "魔物从中|涌出|袭击村庄",
            "村民们|四处逃散", "年轻的剑士|拿起了剑", "他发誓要|找到魔王", "并将它|彻底打败", "村长交给他|一把旧剑",
            "这是祖先|留下的剑", "带上它|你会更强", "剑士告别|了家人", "踏上了|漫长的旅途", "前方是|森林和山谷",
            "还有古老|的城堡", "魔物越来|越多", "但他|没有退缩", "每一战|都让他|成长", "传说魔王|住在城堡|深处",
            "那里|无人生还", "剑士握紧|了剑柄", "命运的|齿轮开始|转动", "冒险|就此开始", "序章|完",
            "-",
            // 25-42 credits pages, 43 closing line
            "制作人员", "策划|示例工作室", "程序|示例工作室", "美术|占位图形", "音乐|示例工作室", "测试|示例工作室",
            "剧本|示例工作室", "关卡设计|示例工作室", "特别鸣谢|所有玩家", "魔王|被打败了", "大陆|恢复了和平",
            "村民们|回到家园", "剑士|回到村庄", "人们为他|欢呼", "但新的|冒险", "也许正在|等待", "谢谢|你的陪伴",
            "全剧终", "感谢游玩", "-",
            // 45 help: the three '$' lines become the HP, MP and EXP strips
            "生命值:|$|魔法值:|$|经验值:|$|方向键:移动|双击左右:跑|上键:跳跃|双击上下:换道|5键:攻击|7,9,0键:技能"
                + "|*键:蓄力|#键:选目标|1,3键:斜跳|左软键:背包|右软键:暂停",
            // 46-69 loading tips
            "小心敌人的攻击", "双击方向键跑动", "按上键可以跳跃", "双击上下换道", "5键普通攻击", "7键冲刺斩", "0键升龙斩",
            "9键下劈斩", "*键蓄力技", "#键选择目标", "存档点可存档", "打败敌人得经验", "升级会恢复生命", "拾取物品按5键",
            "背包里可装备", "分解装备得水晶", "反向键可以格挡", "连击越多越强", "每5击双倍伤害", "区域锁定需清敌",
            "魔王会召唤援军", "小心冲锋的敌人", "换道躲避攻击", "储存水晶可存档"};
        if (t.length != 70) throw new IllegalStateException("text table " + t.length);
        B o = new B();
        o.s(t.length);
        for (String s : t) o.writeUTF(s);
        return o.bytes();
    }

    // ---------------------------------------------------------------- music /s.bin

    /** A format-0 MIDI file: one program, then the notes as eighth notes (96 ticks a beat). */
    static byte[] midi(int prog, int... notes) throws IOException {
        B t = new B();
        t.b(0, 0xc0, prog);
        for (int n : notes) t.b(0, 0x90, n, 80, 48, 0x80, n, 0);
        t.b(0, 0xff, 0x2f, 0);
        byte[] tb = t.bytes();
        B m = new B();
        m.writeBytes("MThd");
        m.writeInt(6);
        m.s(0, 1, 96);
        m.writeBytes("MTrk");
        m.writeInt(tb.length);
        m.write(tb);
        return m.bytes();
    }

    static byte[] music() throws IOException {
        byte[][] tr = {midi(0, 60, 64, 67, 72, 67, 64, 62, 60), midi(48, 57, 60, 64, 69, 64, 60, 59, 57),
                midi(19, 50, 53, 57, 62, 61, 57, 53, 50)};
        B o = new B();
        o.writeInt(4);
        int off = 0;
        o.writeInt(0);
        for (byte[] t : tr) o.writeInt(off += t.length);
        for (byte[] t : tr) o.write(t);
        return o.bytes();
    }

    // ---------------------------------------------------------------- animations /a

    /** Per kind: frame box {w, h, dx, dy} from the anchor (the feet), colour. */
    static final int[][] BOX = {{16, 40, -8, -40, 0x3070ff}, {24, 48, -12, -48, 0xa02020}, {16, 36, -8, -36, 0x40a040},
            {4, 4, 0, -46, 0x40e0e0}, {6, 10, -3, -70, 0xffff40}, {8, 8, -4, -4, 0xffffa0}, {12, 6, -6, -6, 0xc040c0},
            {16, 36, -8, -36, 0x70c030}, {16, 36, -8, -36, 0x30a090}, {16, 36, -8, -36, 0x8080a0},
            {16, 36, -8, -36, 0xa07030}, {16, 36, -8, -36, 0x7050c0}, {16, 36, -8, -36, 0xc05080},
            {16, 36, -8, -36, 0x50c0c0}, {16, 30, -8, -30, 0x9040d0}, {24, 24, -12, -24, 0x805020},
            {12, 12, -6, -14, 0xe08040}, {12, 12, -6, -14, 0xe08040}, {16, 32, -8, -32, 0x806040},
            {12, 36, -6, -36, 0xd0c080}, {10, 10, -5, -10, 0xffffff}, {14, 6, -7, -6, 0xffe000},
            {24, 12, -12, -12, 0xff3030}, {2, 2, -1, -2, 0x808080}, {20, 14, -10, -14, 0xffd040},
            {16, 24, -8, -24, 0x40d0ff}, {16, 32, -8, -32, 0x604080}, {6, 5, -3, -5, 0xff2020},
            {12, 12, -6, -6, 0xa0ffff}, {16, 16, -8, -16, 0x60ff60}, {20, 20, -10, -20, 0xc0c0c0},
            {12, 32, -6, -32, 0xa060ff}, {16, 30, -8, -30, 0xff6060}, {8, 8, -4, -12, 0xff8000}};
    static final String ENEMY_F = "2223122122233232", ENEMY_T = "3323122122222222";

    /** Frames per state and ticks per frame (one digit per state). */
    static String[] states(int k) {
        switch (k) {
            case 0: return new String[] {"422342323124731344333331333", "213232111121112111111111111"};
            case 1: return new String[] {"22431221222332333623", "33231221222222222121"};
            case 2: case 7: case 8: case 9: case 10: case 11: case 12: case 13: return new String[] {ENEMY_F, ENEMY_T};
            case 3: return new String[] {"6", "2"};
            case 5: return new String[] {"22", "11"};
            case 6: return new String[] {"222", "333"};
            case 14: return new String[] {"3222", "2322"};
            case 15: return new String[] {"32", "21"};
            case 16: case 17: return new String[] {"1".repeat(42), "1".repeat(42)};
            case 19: return new String[] {"22", "24"};
            case 20: return new String[] {"2222", "2222"};
            case 23: return new String[] {"11", "11"};
            case 28: case 29: case 30: case 31: return new String[] {"3", "1"};
            case 32: return new String[] {"4", "1"};
            case 33: return new String[] {"32", "11"};
            case 18: case 25: case 26: return new String[] {"2", "4"};
            default: return new String[] {"2", "3"}; // 4, 21, 22, 24, 27
        }
    }

    /** Attack states get a frame 8 px longer at the front. */
    static boolean attack(int k, int s) {
        if (k == 0) return s >= 11 && s != 14 && s != 23;
        return (k == 2 || k >= 7 && k <= 13) && s == 15 || k == 1 && (s == 17 || s == 19);
    }

    static byte[] animations() throws IOException {
        B o = new B();
        o.s(34);
        byte[] e16 = null;
        for (int k = 0; k < 34; k++) {
            byte[] e = k == 17 ? e16 : anim(k);
            if (k == 16) e16 = e;
            o.s(e.length);
            o.write(e);
        }
        return o.bytes();
    }

    /** One /a entry for kind k, with its sheet /p<k>.png: one shaded rectangle per frame. */
    static byte[] anim(int k) throws IOException {
        String[] st = states(k);
        int[] bx = BOX[k];
        List<int[]> rects = new ArrayList<>();
        B fr = new B();
        fr.b(st[0].length());
        for (int s = 0; s < st[0].length(); s++) {
            int n = st[0].charAt(s) - '0', ticks = st[1].charAt(s) - '0';
            fr.b(n);
            for (int f = 0; f < n; f++) {
                int w = bx[0], dx = bx[2];
                if (attack(k, s)) {
                    w += 8;
                    if (k != 0) dx -= 8;
                }
                if (k == 3) {
                    w = 8 + 6 * f;
                    dx = -w / 2;
                }
                float[] hsb = Color.RGBtoHSB(bx[4] >> 16 & 255, bx[4] >> 8 & 255, bx[4] & 255, null);
                float hue = k == 16 ? s / 42f : hsb[0] + s * 0.03f;
                int rgb = Color.HSBtoRGB(hue, k == 16 ? 0.7f : hsb[1], 0.55f + 0.45f * (f + 1) / n);
                fr.s(ticks << 10 | rects.size());
                rects.add(new int[] {w, bx[1], dx, bx[3], rgb});
            }
        }
        return sheet(k, k, rects, fr.bytes(), k <= 2 || k >= 7 && k <= 15 || k == 19);
    }

    /** Lays the rectangles side by side in /p<img>.png and writes the entry header before frames. */
    static byte[] sheet(int img, int k, List<int[]> rects, byte[] frames, boolean front) throws IOException {
        int w = 0, h = 1;
        for (int[] r : rects) {
            w += r[0];
            h = Math.max(h, r[1]);
        }
        img(w, h, 0);
        B o = new B();
        o.b(img, rects.size());
        int x = 0;
        for (int[] r : rects) {
            box(r[4] & 0xffffff, x, 0, r[0], r[1]);
            if (front) fill(new Color(r[4]).brighter().getRGB() & 0xffffff, k == 0 ? x + r[0] - 4 : x + 1, 1, 3, r[1] - 2);
            if (k >= 40) fill(0xf0d0b0, x + 12, 4, 16, 16);
            o.s(x, 0).b(r[0], r[1], r[2], r[3]);
            x += r[0];
        }
        png("p" + img + ".png");
        o.write(frames);
        return o.bytes();
    }

    // ---------------------------------------------------------------- stages /m and /s

    static B sec;
    static int cnt;

    /** One actor record; the box is relative to (x, y) and stored as absolute corners. */
    static int rec(int kind, int state, int flags, int x, int y, int[] box, int... d) throws IOException {
        sec.s(16 + 2 * d.length).b(kind, state, flags, 0).s(x, y, x + box[0], y + box[1], x + box[2], y + box[3]).s(d);
        return cnt++;
    }

    static int[] hit(int k) {
        if (k == 23) return new int[] {-4, -60, 4, 30};
        int[] b = BOX[k];
        return new int[] {b[2], b[3], b[2] + b[0], b[3] + b[1]};
    }

    /** A non-enemy record: data is the lane then d, except kinds 6 and 23 (no lane short). */
    static int obj(int kind, int state, int flags, int x, int lane, int... d) throws IOException {
        int[] data = d;
        if (kind != 6 && kind != 23) {
            data = new int[d.length + 1];
            data[0] = lane;
            System.arraycopy(d, 0, data, 1, d.length);
        }
        return rec(kind, state, flags, x, LY[lane], hit(kind), data);
    }

    static int pickup(int x, int lane, int item, int sub) throws IOException {
        return obj(16, item, 8, x, lane, sub);
    }

    /** A trigger: state 0 runs script id on contact; state 1 locks the scroll limits to a zone. */
    static int trig(int x, int script, int... zone) throws IOException {
        int[] d = new int[zone.length + 1];
        d[0] = script;
        System.arraycopy(zone, 0, d, 1, zone.length);
        return rec(23, zone.length > 0 ? 1 : 0, 8, x, 120, hit(23), d);
    }

    /**
     * An enemy (21 data shorts + params). ai: 0 chase close, 1 chase far, 2 chase mid; aig: lane
     * teleport group; s0/s3: summoned actor indices (left / right of the view), -1 none.
     */
    static int en(int kind, int x, int lane, int grp, int ai, int aig, int hp, int dmg, int exp, int flags, int s0, int s3,
            int... params) throws IOException {
        int spd = kind == 15 ? 5 : kind == 1 || kind == 9 || kind == 11 ? 2 : 1;
        int sight = kind == 15 ? 90 : kind == 13 ? 130 : kind == 1 ? 160 : 110;
        int chase = kind == 13 ? 70 : kind == 1 ? 30 : kind == 2 ? 26 : 20;
        int think = kind == 14 ? 25 : kind == 1 ? 22 : 18;
        int[] d = new int[21 + params.length];
        int[] f = {hp, 0, spd, sight, 0, chase, think, ai, 4, dmg, exp, kind % 3, grp, lane, aig, s0, -1, -1, s3, -1, -1};
        System.arraycopy(f, 0, d, 0, 21);
        System.arraycopy(params, 0, d, 21, params.length);
        return rec(kind, 0, flags, x, LY[lane], hit(kind), d);
    }

    static final int ON = 8, OFF = 0, N = -1;

    /** The fixed block every stage starts with (indices 0-18). */
    static void prefix(int st) throws IOException {
        obj(0, 2, 0, st == 7 ? 60 : 24, 1); // 0 player
        obj(0, 2, 1, W - 24, 1); // 1 player when the stage is entered mirrored
        obj(20, 0, 0, 0, 4); // 2 hint icon: block hint / talk prompt / stun
        obj(3, 0, 0, 0, 1); // 3 caster effect ('*')
        obj(4, 0, 0, 0, 1); // 4 enemy action effect
        obj(5, 0, 0, 0, 1); // 5 hit spark
        obj(16, 0, 0, 0, 1, 0); // 6 pickup template
        obj(17, 0, 0, 0, 4); // 7 item icon holder (state = item id)
        obj(27, 0, 0, 0, 4); // 8 target marker
        obj(24, 0, 0, 0, 4, 0); // 9 chest sign
        obj(28, 0, 0, 0, 1); // 10 block effect
        obj(29, 0, 0, 0, 1); // 11 boss heal effect
        obj(30, 0, 0, 0, 1); // 12 death effect
        obj(31, 0, 0, 0, 1); // 13 teleport effect
        obj(32, 0, 0, 0, 1, 20); // 14 kind 13's strike, contact damage 20
        obj(33, 0, 0, 0, 1, 15); // 15 boss projectile, contact damage 15
        obj(22, 0, 0, 0, 4); // 16 charge warning
        obj(6, 2, 0, 0, 4, 0); // 17 power indicator
        obj(21, 0, 0, 0, 4); // 18 stun mark
    }

    static final int[] PATROL = {24, 0, -24, 0, 1};

    /** Stage content after the prefix; indices are noted where scripts or summons use them. */
    static void content(int st) throws IOException {
        switch (st) {
            case 0:
                trig(70, 7); // 19 intro event
                obj(25, 0, ON, 100, 1); // 20 save point
                pickup(130, 1, 1, 0); // 21
                en(2, 220, 1, 0, 0, 0, 120, 12, 150, ON, N, N, PATROL); // 22
                en(7, 320, 0, 0, 1, 0, 140, 14, 160, ON, N, N); // 23
                trig(490, 8); // 24 exit
                break;
            case 1:
                en(10, 110, 2, 0, 2, 0, 140, 14, 160, ON, N, N); // 19
                trig(170, 0, 150, 330, 1); // 20 zone 150-330, group 1
                int s = en(9, 250, 0, 1, 0, 0, 140, 14, 160, OFF, N, N); // 21 summoned by 22
                en(8, 260, 1, 1, 0, 0, 160, 15, 180, ON, s, N); // 22
                en(7, 300, 2, 1, 2, 0, 140, 14, 160, ON, N, N); // 23
                pickup(400, 1, 20, 1); // 24
                obj(18, 0, ON, 480, 1, 9); // 25 exit sign
                break;
            case 2:
                obj(19, 0, ON, 120, 1, 10); // 19 traveller (script 10 walks it)
                en(11, 240, 1, 0, 0, 1, 150, 15, 170, ON, N, N); // 20
                en(12, 340, 2, 0, 1, 0, 150, 15, 170, ON, N, N, 30, 0, -30, 0, 1); // 21
                pickup(300, 0, 34, 0); // 22
                trig(490, 11); // 23 exit
                break;
            case 3:
                obj(25, 0, ON, 90, 1); // 19
                en(13, 230, 1, 0, 2, 0, 150, 16, 180, ON, N, N); // 20
                en(7, 300, 0, 0, 0, 2, 160, 16, 180, ON, N, N); // 21
                en(15, 430, 1, 0, 0, 0, 100, 18, 0, ON, N, N); // 22 charger
                pickup(380, 1, 41, 0); // 23
                obj(26, 0, ON, 480, 1, 12); // 24 exit door
                break;
            case 4:
                trig(150, 0, 130, 300, 1); // 19 zone 130-300
                int a = en(10, 200, 2, 1, 1, 0, 150, 15, 170, OFF, N, N); // 20 summoned left
                int b = en(12, 210, 0, 1, 2, 0, 150, 15, 170, OFF, N, N); // 21 summoned right
                en(9, 240, 1, 1, 0, 0, 180, 16, 200, ON, a, b); // 22
                en(14, 280, 1, 1, 0, 0, 150, 12, 120, ON, N, N); // 23 stunner
                pickup(100, 1, 11, 0); // 24
                trig(490, 13); // 25 exit
                break;
            case 5:
                obj(25, 0, ON, 90, 1); // 19
                trig(200, 14); // 20 gift event
                en(2, 300, 1, 0, 1, 0, 170, 16, 190, ON, N, N); // 21
                en(12, 400, 0, 0, 2, 0, 170, 16, 190, ON, N, N); // 22
                obj(18, 0, ON, 480, 1, 15); // 23 exit sign
                break;
            case 6:
                en(10, 180, 1, 0, 0, 0, 170, 16, 190, ON, N, N, 32, 0, -32, 0, 2); // 19
                int c = en(11, 260, 2, 0, 2, 0, 170, 16, 190, OFF, N, N); // 20 summoned by 21
                en(8, 280, 1, 0, 1, 0, 190, 17, 210, ON, c, N); // 21
                en(13, 360, 0, 0, 0, 0, 170, 17, 200, ON, N, N); // 22
                obj(25, 0, ON, 100, 1); // 23
                pickup(140, 0, 2, 1); // 24
                obj(26, 0, ON, 480, 1, 16); // 25 exit door
                break;
            case 7: // entered mirrored: the player starts at the right end
                trig(430, 17); // 19 event
                en(7, 330, 1, 0, 2, 0, 180, 17, 200, ON, N, N); // 20
                en(11, 250, 0, 0, 1, 2, 180, 17, 200, ON, N, N); // 21
                en(13, 170, 2, 0, 2, 0, 180, 18, 210, ON, N, N); // 22
                pickup(300, 2, 28, 0); // 23
                obj(26, 0, ON, 20, 1, 18); // 24 exit door
                break;
            case 8:
                trig(150, 0, 130, 330, 1); // 19 zone 130-330
                en(2, 200, 0, 1, 2, 0, 190, 18, 210, ON, N, N); // 20
                en(9, 250, 1, 1, 1, 0, 190, 18, 210, ON, N, N); // 21
                en(12, 300, 2, 1, 0, 1, 190, 18, 210, ON, N, N); // 22
                en(15, 450, 1, 1, 0, 0, 100, 20, 0, ON, N, N); // 23 charger
                pickup(380, 1, 35, 1); // 24
                trig(495, 19); // 25 exit
                break;
            case 9:
                obj(25, 0, ON, 60, 1); // 19
                trig(110, 0, 90, W, 1); // 20 boss arena
                int l = en(7, 200, 0, 1, 0, 0, 160, 16, 150, OFF, N, N); // 21 boss summons
                int r = en(10, 220, 2, 1, 2, 0, 160, 16, 150, OFF, N, N); // 22
                en(1, 320, 1, 1, 0, 0, 2000, 30, 800, ON, l, r, 0); // 23 boss
                obj(26, 0, ON, 480, 1, 20); // 24 exit door
                break;
            default: // 10: tutorial
                trig(50, 4); // 19 intro (script 4 walks the player)
                obj(18, 0, ON, 140, 1, 5); // 20 help sign
                pickup(180, 1, 18, 0); // 21
                en(2, 250, 1, 0, 0, 0, 100, 10, 150, ON, N, N, PATROL); // 22
                en(14, 340, 1, 0, 0, 0, 100, 10, 120, ON, N, N); // 23 stunner
                obj(25, 0, ON, 410, 1); // 24
                obj(26, 0, ON, 480, 1, 6); // 25 exit door
                break;
        }
    }

    static void stages() throws IOException {
        B m = new B(), a = new B();
        int[] mEnd = new int[11], aEnd = new int[11];
        for (int st = 0; st < 11; st++) {
            // map: every column has lane 0 floor in rows 13-14, lane 1 in 15-17, lane 2 in 18-19
            m.writeLong(-1L);
            m.b(0).s(COLS, ROWS).b(8, 8);
            for (int row = 0; row < ROWS; row++)
                for (int col = 0; col < COLS; col++) m.b(row < 13 ? -1 : row < 15 ? 0 : row < 18 ? 1 : 2);
            mEnd[st] = m.size();
            sec = new B();
            cnt = 0;
            prefix(st);
            content(st);
            a.s(cnt);
            a.write(sec.bytes());
            aEnd[st] = a.size();
        }
        save("m", table(mEnd, m));
        save("s", table(aEnd, a));
    }

    /** u2 count, s4 end offsets, then the sections. */
    static byte[] table(int[] ends, B body) throws IOException {
        B o = new B();
        o.s(ends.length);
        for (int e : ends) o.writeInt(e);
        o.write(body.bytes());
        return o.bytes();
    }

    // ---------------------------------------------------------------- scripts /r.bin

    static final List<String> STR = new ArrayList<>();

    static int t(String s) {
        if (!STR.contains(s)) STR.add(s);
        return STR.indexOf(s);
    }

    /**
     * Script id = index: 0-3 chapter openings (run over black), then the trigger scripts. A command
     * is {op, args...}: 0 end, 9 goto, 10 if flag == v goto, 11 set flag; others go to runScript.
     * Flags: 1 gift answer, 2 progress copy, 3 licence, 4/5 tutorial answers, 6/9 enemies left,
     * 7 traveller met, 8 save answer. Speakers: 0 hero, 1 village chief, 2 traveller, 3 castle
     * guard, 4 demon king.
     */
    static int[][][] scriptList() {
        return new int[][][] {
            { // 0: chapter 0, stage 0
                {20, t("第一章 启程")}, {1, 20}, {2, t("我是剑士|今天起程|去打倒魔王"), 0}, {2, t("孩子|路上小心"), 1},
                {13, 1, t("要带上|村长的礼物吗?")}, {10, 1, 1, 9}, {14, 18, 0, 1}, {3, t("获得攻击水晶"), 2}, {1, 20},
                {24, 1}, {8, 0, 0}},
            { // 1: chapter 1, stage 3
                {20, t("第二章 森林")}, {1, 20}, {2, t("穿过村庄|来到了森林"), 0}, {15, 300}, {3, t("获得300经验"), 2},
                {1, 20}, {23, 2}, {10, 2, 0, 9}, {24, 2}, {8, 3, 0}},
            { // 2: chapter 2, stage 6 (the fade comes first, over black)
                {6}, {20, t("第三章 城堡")}, {1, 20}, {25, 3}, {10, 3, 1, 8}, {14, 41, 0, 1}, {3, t("获得储存水晶"), 2},
                {1, 20}, {2, t("城堡就在|眼前了"), 0}, {8, 6, 0}},
            { // 3: chapter 3, stage 9
                {7}, {20, t("终章 决战")}, {1, 20}, {2, t("魔王|就在前方"), 0}, {8, 9, 0}},
            { // 4: tutorial intro: the player walks and swings
                {2, t("欢迎来到|训练场"), 1}, {4, 0, 100, 120, 2, 1}, {21, 0, 24}, {2, t("方向键移动|5键攻击"), 1},
                {3, t("试试看吧"), 2}, {26}},
            { // 5: tutorial sign, repeats on "yes"
                {2, t("7,9,0键|施放技能"), 1}, {2, t("*键蓄力|#键选目标"), 1}, {2, t("双击上下|可以换道"), 1},
                {13, 4, t("再看一遍?")}, {10, 4, 0, 0}, {26}},
            { // 6: tutorial exit: "yes" starts chapter 0, "no" stays
                {13, 5, t("教程结束|开始冒险?")}, {10, 5, 1, 3}, {22, 0}, {3, t("继续练习"), 2}, {26}},
            { // 7: stage 0 intro, camera pan
                {2, t("前面就是|村外的路"), 1}, {5, 200, 43, 0}, {1, 10}, {2, t("有怪物!|小心应战"), 0}, {26}},
            {{3, t("前往下一区"), 0}, {1, 10}, {24, 1}, {8, 1, 0}}, // 8: stage 0 exit
            {{17, 6}, {10, 6, 0, 4}, {3, t("还有敌人!"), 1}, {0}, {8, 2, 0}}, // 9: stage 1 exit
            { // 10: stage 2 traveller (actor 19): gift once, then walks away
                {10, 7, 1, 8}, {2, t("勇士请留步|送你一件|宝物"), 2}, {14, 41, 0, 1}, {15, 500}, {11, 7, 1},
                {21, 19, 1}, {4, 19, 40, 120, 2, 0}, {26}, {2, t("一路小心"), 2}, {9, 7}},
            {{2, t("第一章|完"), 0}, {22, 3}}, // 11: stage 2 exit, chapter 1
            {{8, 4, 0}}, // 12: stage 3 exit
            {{3, t("继续前进"), 0}, {1, 10}, {8, 5, 0}}, // 13: stage 4 exit
            {{3, t("发现宝物!"), 2}, {18, 16, 27, 260, 100, 1}, {1, 10}, {26}}, // 14: stage 5 gift drop
            {{13, 8, t("保存进度?")}, {10, 8, 1, 3}, {24, 3}, {22, 6}}, // 15: stage 5 exit, chapter 2
            {{8, 7, 1}}, // 16: stage 6 exit: stage 7 mirrored
            {{2, t("来者何人|快快退下"), 3}, {2, t("我要打倒|魔王"), 0}, {26}}, // 17: stage 7 event
            {{8, 8, 0}}, // 18: stage 7 exit
            {{2, t("哈哈哈|来送死吗"), 4}, {22, 9}}, // 19: stage 8 exit, chapter 3
            { // 20: stage 9 exit: boss must be beaten, then the credits
                {17, 9}, {10, 9, 0, 4}, {3, t("先打败魔王"), 1}, {0}, {2, t("魔王终于|被打败了"), 0}, {15, 1000},
                {24, 100}, {19}}};
    }

    static byte[] scripts() throws IOException {
        int[][][] list = scriptList();
        B o = new B();
        o.s(STR.size());
        for (String s : STR) o.writeUTF(s);
        o.s(16);
        int[] col = {0x3070ff, 0xc0a060, 0x60a060, 0x808090, 0x900030};
        o.s(5);
        for (int i = 0; i < 5; i++) {
            List<int[]> r = new ArrayList<>();
            r.add(new int[] {40, 50, i == 0 ? 0 : -40, -50, col[i]});
            byte[] e = sheet(40 + i, 40 + i, r, new byte[] {1, 1, 0, 0}, false);
            o.s(e.length);
            o.write(e);
        }
        o.s(list.length);
        for (int[][] sc : list) {
            o.s(sc.length);
            for (int[] c : sc) {
                o.b(c[0], c.length - 1);
                for (int i = 1; i < c.length; i++) o.s(c[i]);
            }
        }
        return o.bytes();
    }
}
