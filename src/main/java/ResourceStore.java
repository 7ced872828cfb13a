import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The story scripts of /r.bin and their interpreter. The file holds u2 string count and the
 * strings (UTF), u2 flag count, u2 portrait count and per portrait s2 size and an Animation entry,
 * u2 script count and per script u2 command count and per command u1 op, u1 argument count and
 * that many s2 arguments.
 */
public class ResourceStore {
    public static Vector strings;
    /**
     * Story flags, saved with the record. Script commands 13, 17, 23 and 25 write them; the
     * interpreter's own commands read them.
     */
    public static byte[] flags;
    private static byte[][] portraits;
    private static short[][][] scripts;
    private static short[][] script;
    private static int pc;

    public static void load(String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceStore.class.getResourceAsStream(path));
            strings = new Vector();
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                strings.addElement(in.readUTF());
            }
            flags = new byte[in.readUnsignedShort()];
            portraits = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < portraits.length; i++) {
                portraits[i] = new byte[in.readShort()];
                in.readFully(portraits[i]);
            }
            scripts = new short[in.readUnsignedShort()][][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = new short[in.readUnsignedShort()][];
                for (int j = 0; j < scripts[i].length; j++) {
                    // element 0 is the op, the rest its arguments
                    int op = in.readUnsignedByte();
                    short[] command = new short[in.readUnsignedByte() + 1];
                    command[0] = (short) op;
                    for (int k = 1; k < command.length; k++) {
                        command[k] = in.readShort();
                    }
                    scripts[i][j] = command;
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadChapter(int chapter) {
        loadScript(chapter);
    }

    /**
     * Selects script id and puts the speaker portraits into Actor.slots, which a stage load
     * releases.
     */
    public static void loadScript(int id) {
        script = scripts[id];
        pc = 0;
        for (int i = 0; i < portraits.length && i < Actor.slots.length; i++) {
            try {
                Actor.slots[i] = new Actor();
                Actor.slots[i].animation = new Animation();
                Actor.slots[i].animation.load(new DataInputStream(new ByteArrayInputStream(portraits[i])));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One interpreter step: runs commands until one holds the script (dialogState), changes the
     * scene, or the script ends, which resumes play. Op 0 ends, 9 jumps to command args[0], 10
     * jumps to args[2] when flags[args[0]] == args[1], 11 sets flags[args[0]] = args[1]; every
     * other op is a GameCanvas.runScript command.
     */
    public static void runStep() {
        int scene = GameCanvas.currentScene;
        while (GameCanvas.dialogState == 0 && GameCanvas.currentScene == scene) {
            if (script == null || pc >= script.length || script[pc][0] == 0) {
                script = null;
                GameCanvas.setScene(3);
                return;
            }
            short[] command = script[pc++];
            short[] args = new short[command.length - 1];
            System.arraycopy(command, 1, args, 0, args.length);
            switch (command[0]) {
                case 9:
                    pc = args[0];
                    break;
                case 10:
                    if (flags[args[0]] == args[1]) {
                        pc = args[2];
                    }
                    break;
                case 11:
                    flags[args[0]] = (byte) args[1];
                    break;
                default:
                    GameCanvas.runScript(command[0], args);
                    break;
            }
        }
    }
}
